package ie.obledor.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a map tile database from the assets into the given directory.
 */
public class MapDataBaseHelper {
	private final Context myContext;
	private final String dbName;
	private final String dbPath;

	public MapDataBaseHelper(Context context, String name, String path) {
		this.myContext = context;
		this.dbName = name;
		this.dbPath = path;
	}

	/**
	 * Copies the asset database of that name unless the file is already there.
	 */
	public void createDataBase() throws IOException {
		File dir = new File(dbPath);
		File dbFile = new File(dir, dbName);
		if (dbFile.exists()) {
			return;
		}
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		InputStream in = myContext.getAssets().open(dbName);
		OutputStream out = new FileOutputStream(dbFile);
		try {
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
