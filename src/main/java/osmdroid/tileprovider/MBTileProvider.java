/*
 * Builds an osmdroid tile provider whose one module reads tiles from a single MBTiles archive
 * file.
 */
package osmdroid.tileprovider;

import java.io.File;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MBTilesFileArchive;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * Serves 256-pixel tiles from one MBTiles file, with no network source.
 */
public class MBTileProvider extends MapTileProviderArray {

	public MBTileProvider(IRegisterReceiver receiverRegistrar, File file) {
		// The source covers zoom 0 to 22 with 256-pixel PNG tiles and an empty base URL array, so
		// it names no server.
		super(new XYTileSource("mbtiles", ResourceProxy.string.offline_mode,
				0, 22, 256, ".png", new String[0]), receiverRegistrar);

		IArchiveFile[] archives = { MBTilesFileArchive.getDatabaseFileArchive(file) };
		// The archive provider is added as the provider list's only module, reading from the one
		// file opened above.
		mTileProviderList.add(new MapTileFileArchiveProvider(receiverRegistrar,
				getTileSource(), archives));
	}
}
