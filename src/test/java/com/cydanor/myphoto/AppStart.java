/*
 * Launches the app's launcher activity and its first live wallpaper service inside Robolectric's
 * emulated device, and saves a picture of each. The activity is resolved and fully set up, and its
 * decor view is drawn into a bitmap of the same size. That size is then reused for the wallpaper's
 * surface. The wallpaper is made visible and the main looper clock is run forward so its drawing
 * can happen before the last frame is saved.
 */
package com.cydanor.myphoto;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would, with Robolectric as the host: the launcher activity and the live
 * wallpaper service are found from the manifest; what each shows is written to a PNG under target/.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager packages = app.getPackageManager();
		// If the manifest declares no launcher activity for this package, resolveActivity gives
		// null and the test stops here with an exception.
		String launcher = packages.resolveActivity(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0).activityInfo.name;
		Activity activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class)).setup().get();
		View screen = activity.getWindow().getDecorView();
		// The decor view must have a nonzero size after setup(), since createBitmap rejects a zero
		// width or height.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		System.out.println("Started " + launcher + ": " + write(shot, "mainactivity.png"));

		String wallpaper = packages.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE)
				.setPackage(app.getPackageName()), 0).get(0).serviceInfo.name;
		WallpaperService service = Robolectric.setupService(Class.forName(wallpaper).asSubclass(WallpaperService.class));
		WallpaperHost host = new WallpaperHost(service, screen.getWidth(), screen.getHeight());
		host.engine.onVisibilityChanged(true);
		// Moves the main looper's clock on by two seconds, running every task posted for that
		// span. host.frames then counts how many times the engine locked the canvas.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		System.out.println("Started " + wallpaper + ", visible, " + host.frames + " frames: " + write(host.frame, "wallpaper.png"));
	}

	private static String write(Bitmap bitmap, String name) throws Exception {
		// The path is relative to the working directory, so the target folder must already exist
		// or FileOutputStream throws.
		File file = new File("target", name).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}
}
