/*
 * Exercises MyPhotoSettings, the screen that picks the wallpaper's photo and background, under
 * Robolectric. Each choice goes through a dialog row. The tests then answer the activity's camera,
 * gallery or crop request with a made-up result and read back the SharedPreferences the activity
 * writes, the saved file and the bitmap it shows. Helpers build the results: a one-colour PNG in
 * the cache dir for a gallery pick and a bare "data" bitmap for a camera shot. picture() is also
 * used by MyPhotoTest to set up saved choices.
 */
package com.cydanor.myphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyPhotoSettingsTest {
	/**
	 * The preferences file the settings screen writes and the wallpaper reads; the tests set keys
	 * here and check them after each choice.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences("com.cydanor.myphoto", Context.MODE_PRIVATE);

	private static Bitmap shown(Activity activity, int id) {
		// Fails with a ClassCastException if the view shows a drawable that is not a
		// BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
	}

	private static Bitmap resource(int id) {
		return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), id);
	}

	/** Taps a row of the settings screen, then a choice of the dialog that it opens. */
	private static void choose(Activity activity, int row, int choice) {
		activity.findViewById(row).performClick();
		// The latest dialog is the one the row just opened.
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
	}

	/** A picture of one colour, saved as a PNG in the app's cache dir, as a gallery or camera leaves one. */
	static File picture(String name, int color, int width, int height) throws Exception {
		// Files go to the cache dir, so they stay inside the app's own storage during a test.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The result of a camera given no output target: no Uri, only a thumbnail in "data". */
	private static Intent thumbnail(int color) {
		// A 160 by 120 bitmap, smaller than any size the app saves, so the saved image's size
		// shows the app's own scaling.
		Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return new Intent().putExtra("data", bitmap);
	}

	private static void assertDefaultsShown() {
		MyPhotoSettings activity = Robolectric.buildActivity(MyPhotoSettings.class).setup().get();
		// sameAs compares size, config and every pixel, so the shown image must equal the decoded
		// resource exactly.
		assertTrue(shown(activity, R.id.selectedPhoto).sameAs(resource(R.drawable.defaultphoto)));
		assertTrue(shown(activity, R.id.selectedbg).sameAs(resource(R.drawable.bg1)));
	}

	@Test
	public void showsDefaultsWhenNothingIsChosen() {
		assertDefaultsShown();
	}

	@Test
	public void fallsBackToDefaultsWhenSavedFilesAreGone() {
		// Both saved paths point into a folder that does not exist, so the activity must fall back
		// to the defaults rather than fail.
		prefs.edit().putBoolean("isdefaultphoto", false).putString("photopath", "/gone/myphoto.png")
				.putBoolean("isdefaultphotobg", false).putString("photobgpath", "/gone/myphotobg.jpg").commit();
		assertDefaultsShown();
	}

	@Test
	public void choosePhotoCropsAndSavesIt() throws Exception {
		MyPhotoSettings activity = Robolectric.buildActivity(MyPhotoSettings.class).setup().get();
		choose(activity, R.id.selectphoto, R.id.cameraphoto);
		IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(0, camera.requestCode);
		// A camera result is saved at once with no crop step, which the yellow pixel read from the
		// saved file shows.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, thumbnail(Color.YELLOW));
		assertEquals(Color.YELLOW, BitmapFactory.decodeFile(prefs.getString("photopath", "")).getPixel(0, 0));

		choose(activity, R.id.selectphoto, R.id.galleryphoto);
		IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(0, gallery.requestCode);
		// Choosing in the dialog also closes it.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("picked.png", Color.RED, 600, 900))));

		// A gallery pick for the photo starts a crop, and the photo is saved only after the crop
		// returns.
		IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop is asked for 256 pixels wide; the returned 256 by 256 bitmap is then rescaled
		// when it is saved.
		assertEquals(256, crop.intent.getIntExtra("outputX", 0));
		Bitmap cropped = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.GREEN);
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

		String path = prefs.getString("photopath", "");
		assertTrue(path.endsWith("/myphoto.png"));
		assertFalse(prefs.getBoolean("isdefaultphoto", true));
		// The saved photo is a square a quarter of the screen width; for example, a 480-pixel-wide
		// screen gives 120 by 120.
		int side = activity.getResources().getDisplayMetrics().widthPixels / 4;
		Bitmap saved = BitmapFactory.decodeFile(path);
		assertEquals(side, saved.getWidth());
		assertEquals(side, saved.getHeight());
		assertTrue(shown(activity, R.id.selectedPhoto).sameAs(saved));

		// defalutphoto is the dialog's default choice; it sets the flag back and shows the bundled
		// image again.
		choose(activity, R.id.selectphoto, R.id.defalutphoto);
		assertTrue(prefs.getBoolean("isdefaultphoto", false));
		assertTrue(shown(activity, R.id.selectedPhoto).sameAs(resource(R.drawable.defaultphoto)));
	}

	@Test
	public void chooseBackgroundScalesItToTheScreen() throws Exception {
		MyPhotoSettings activity = Robolectric.buildActivity(MyPhotoSettings.class).setup().get();
		choose(activity, R.id.selectbg, R.id.cameraphoto);
		IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		// The background uses request code 2, unlike the photo's 0, so the activity can tell the
		// two results apart.
		assertEquals(2, camera.requestCode);
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, thumbnail(Color.RED));
		// The background is saved as JPEG, which can shift colours, so only a high red channel is
		// required rather than exact red.
		assertTrue(Color.red(BitmapFactory.decodeFile(prefs.getString("photobgpath", "")).getPixel(0, 0)) > 200);

		choose(activity, R.id.selectbg, R.id.galleryphoto);
		IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(2, gallery.requestCode);
		// A gallery pick for the background is not cropped; no crop request is checked before the
		// saved file is read.
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("picked.png", Color.BLUE, 600, 900))));

		String path = prefs.getString("photobgpath", "");
		assertTrue(path.endsWith("/myphotobg.jpg"));
		assertFalse(prefs.getBoolean("isdefaultphotobg", true));
		Bitmap saved = BitmapFactory.decodeFile(path);
		// The background is scaled to exactly the screen's width and height, whatever the picked
		// picture's 600 by 900 size.
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, saved.getWidth());
		assertEquals(activity.getResources().getDisplayMetrics().heightPixels, saved.getHeight());
		assertTrue(shown(activity, R.id.selectedbg).sameAs(saved));

		// After the default is chosen, the bundled bg1 image is shown again and the flag is set.
		choose(activity, R.id.selectbg, R.id.defalutphoto);
		assertTrue(prefs.getBoolean("isdefaultphotobg", false));
		assertTrue(shown(activity, R.id.selectedbg).sameAs(resource(R.drawable.bg1)));
	}
}
