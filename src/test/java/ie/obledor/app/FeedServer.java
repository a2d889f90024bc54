package ie.obledor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test helper: serves stubs/feed on the port R.string.jsonFeed names, as the README's
 * python3 http.server does, runs the app's AsyncTasks in order on the calling thread, and
 * stands in for the user's taps and the other apps of a device.
 */
public class FeedServer {
	static final int PORT = 8917;
	private static HttpServer server;
	private static boolean thumbnails = true;

	static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", exchange -> {
			File file = new File("stubs/feed", exchange.getRequestURI().getPath());
			if (file.isFile() && (thumbnails || !file.getName().endsWith(".png"))) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}

	static void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		if (!thumbnails) {
			// the next test's application sets the image loader up again
			ImageLoader.getInstance().destroy();
			thumbnails = true;
		}
	}

	/** Serves the feed without its thumbnails; image loads that nobody waits for never end. */
	static void dropThumbnails() {
		thumbnails = false;
		ImageLoader.getInstance().destroy();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(RuntimeEnvironment.getApplication())
				.taskExecutor(task -> { }).taskExecutorForCachedImages(task -> { }).build());
		ImageLoader.getInstance().clearDiskCache();
	}

	static void runTasksInline() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Loads the sample feed through the app's own first-run download. */
	static void download() throws Exception {
		runTasksInline();
		if (server == null) {
			start();
		}
		InitialDownloadActivity activity = Robolectric.setupActivity(InitialDownloadActivity.class);
		activity.findViewById(R.id.initialDownLoadButton).performClick();
		idle();
		// Home, opened by the download
		shadowOf(activity).getNextStartedActivity();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the images loaded on other threads have arrived. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
	}

	/** Lets the intent resolve, as an installed dialer or browser would. */
	static void installViewerFor(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "viewer";
		info.activityInfo.name = "viewer.Viewer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	/** Clicks a list row as a tap does, header and footer rows included. */
	static void clickRow(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		idle();
	}
}
