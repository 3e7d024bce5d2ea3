/*
 * Creates a wallpaper engine from the service and hands it a SurfaceHolder built as a dynamic
 * proxy. On that proxy, lockCanvas returns a canvas over one shared bitmap and counts frames,
 * while every other method returns null. The holder is placed in the engine's "holder" field
 * before onCreate, so the engine draws into frame.
 */
package com.cydanor.myphoto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

/**
 * The phone's part for a wallpaper engine: its surface is a Bitmap, which Robolectric can lock.
 */
final class WallpaperHost {
	final Bitmap frame;
	int frames;
	final WallpaperService.Engine engine;

	WallpaperHost(WallpaperService service, int width, int height) throws Exception {
		frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		engine = service.onCreateEngine();
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
					// Each lockCanvas counts as one drawn frame; the canvas always wraps the same
					// bitmap, so frame holds the latest drawing.
					if (method.getName().equals("lockCanvas")) {
						frames++;
						return new Canvas(frame);
					}
					return null;
				});
		// getDeclaredField searches only the engine's own class, so that class must itself declare
		// a field named holder, or this throws NoSuchFieldException.
		Field field = engine.getClass().getDeclaredField("holder");
		field.setAccessible(true);
		field.set(engine, holder);
		engine.onCreate(holder);
	}
}
