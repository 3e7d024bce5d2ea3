/*
 * Runs the MyPhoto wallpaper engine on a 320 by 480 bitmap surface from WallpaperHost and checks
 * what it draws and how its sprites behave. The main looper clock is advanced in steps of 50 ms,
 * one per frame, and the drawn frame is checked by counting pixels that pass a colour test.
 * Private state of the service, the sprite lists, is read through reflection by field name, so
 * renaming those fields breaks these tests.
 */
package com.cydanor.myphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.IntPredicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyPhotoTest {
	/**
	 * Colours the tests expect from the bg1 background and from the default photo.
	 */
	private static final int BG1 = 0xFF1A237E, DEFAULT_PHOTO = 0xFFFB8C00;
	private MyPhoto service;
	private WallpaperHost host;

	@Before
	public void showWallpaper() throws Exception {
		service = Robolectric.setupService(MyPhoto.class);
		// Creating the host already runs the engine's onCreate; becoming visible then draws the
		// first frame.
		host = new WallpaperHost(service, 320, 480);
		host.engine.onVisibilityChanged(true);
	}

	private static void frames(int count) {
		// Each frame is 50 ms, so for example frames(10) moves the clock on by 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50L * count));
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name) throws Exception {
		Field field = MyPhoto.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(service);
	}

	private int pixels(IntPredicate test) {
		int[] all = new int[host.frame.getWidth() * host.frame.getHeight()];
		host.frame.getPixels(all, 0, host.frame.getWidth(), 0, 0, host.frame.getWidth(), host.frame.getHeight());
		int count = 0;
		for (int pixel : all) {
			if (test.test(pixel)) count++;
		}
		return count;
	}

	@Test
	public void drawsBackgroundAndSpritesEvery50ms() {
		// The first frame is drawn as soon as the wallpaper becomes visible, before any time
		// passes.
		assertEquals(1, host.frames);
		frames(1);
		// bg1 fills the screen (no black left): ten sprites at alpha 12 at most over one pixel leave
		// over half of its colour; a quarter is asked for, to leave room for rounding
		assertEquals(320 * 480, pixels(pixel -> Color.blue(pixel) > Color.blue(BG1) / 4));
		frames(10);
		// One frame on becoming visible, one after 50 ms and ten more after 500 ms make 12.
		assertEquals(12, host.frames);
		// the photo's sprites fade in over the background
		assertTrue(pixels(pixel -> Color.red(pixel) > Color.red(BG1) + 16) > 1000);
	}

	@Test
	public void rereadsChoicesWhenShownAgain() throws Exception {
		service.getSharedPreferences("com.cydanor.myphoto", Context.MODE_PRIVATE).edit()
				.putBoolean("isdefaultphotobg", false).putString("photobgpath", MyPhotoSettingsTest.picture("bg.png", Color.GREEN, 100, 100).getPath())
				.putBoolean("isdefaultphoto", false).putString("photopath", MyPhotoSettingsTest.picture("photo.png", Color.MAGENTA, 50, 50).getPath())
				.commit();
		// Hiding and showing the wallpaper again makes it read the newly committed preferences.
		host.engine.onVisibilityChanged(false);
		host.engine.onVisibilityChanged(true);
		assertEquals(320 * 480, pixels(pixel -> Color.green(pixel) > 255 / 4));
		List<Particle> sprites = field("sprites");
		assertEquals(10, sprites.size());
		// A 50-pixel photo plus the 8-pixel frame seen in spritesAreFramedEvenly gives 58.
		assertEquals(58, sprites.get(0).getBitmap().getWidth());
	}

	@Test
	public void spritesAreFramedEvenly() throws Exception {
		List<Particle> sprites = field("sprites");
		for (Bitmap sprite : new Bitmap[] {sprites.get(0).getBitmap(), sprites.get(1).getBitmap()}) {
			int side = sprite.getWidth(), mid = side / 2;
			// A default photo 96 pixels wide plus a border of 4 on each side gives 104.
			assertEquals(96 + 8, side);
			assertEquals(DEFAULT_PHOTO, sprite.getPixel(mid, mid));
			// Four pixels in from each edge lies on the white frame; side - 5 is the same distance
			// in from the far edge.
			for (int[] xy : new int[][] {{4, mid}, {side - 5, mid}, {mid, 4}, {mid, side - 5}}) {
				assertEquals(Color.WHITE, sprite.getPixel(xy[0], xy[1]));
			}
			// One pixel in from each edge must be fully transparent, so the frame does not touch
			// the bitmap's edge.
			for (int[] xy : new int[][] {{1, mid}, {side - 2, mid}, {mid, 1}, {mid, side - 2}}) {
				assertEquals(0, Color.alpha(sprite.getPixel(xy[0], xy[1])));
			}
		}
	}

	@Test
	public void spritesOffAnEdgeRespawnFadedOut() throws Exception {
		Particle sprite = this.<List<Particle>>field("sprites").get(0);
		// Puts the sprite at the right edge and wholly above the top, so it is off screen.
		sprite.setX(320);
		sprite.setY(-sprite.getBitmap().getHeight());
		frames(1);
		// After one frame the sprite must be back on the 320 by 480 screen, with a 4-pixel margin
		// allowed on each side.
		assertTrue(sprite.getX() >= -4 && sprite.getX() < 320 + 4);
		assertTrue(sprite.getY() >= -4 && sprite.getY() < 480 + 4);
		// A respawned sprite starts nearly transparent; one frame later the test accepts an alpha
		// from 8 to 12.
		assertTrue(sprite.getAlpha() >= 5 + 3 && sprite.getAlpha() <= 5 + 7);
	}

	@Test
	public void touchShowsPhotoThatFadesOutInAboutASecond() throws Exception {
		host.engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		frames(1);
		// 17 is about half the 35-pixel width checked below; the test expects the photo's own
		// colour at that offset from the touch point.
		assertEquals(DEFAULT_PHOTO, host.frame.getPixel(100 + 17, 200 + 17));
		List<Particle> touchSprites = field("touchSprites");
		assertEquals(35, touchSprites.get(0).getBitmap().getWidth());
		frames(8);
		// After 9 frames, or 450 ms, the touch sprite is still there; after 29 frames, or 1.45 s,
		// it is gone.
		assertEquals(1, touchSprites.size());
		frames(20);
		assertEquals(0, touchSprites.size());
	}
}
