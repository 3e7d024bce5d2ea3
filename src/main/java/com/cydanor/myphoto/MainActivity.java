/*
 * Runs the launcher screen for a live wallpaper app. Four image buttons open the store listing,
 * the system live wallpaper chooser, a publisher search and the settings screen, and the last two
 * also show an interstitial ad. On creation the activity measures the display. When a network
 * connection is present, it also starts a background task that runs a parser over a remote app
 * list. Pressing back does not leave directly: it builds an exit dialog, sized from the stored
 * screen dimensions, that promotes two entries from the static apps list and only finishes the
 * activity from its exit button.
 */
package com.cydanor.myphoto;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.util.Collections;
import java.util.List;

public class MainActivity extends Activity{
	private Dialog exitDialog;
	private ConnectionChecker connectionChecker;
	private ImageView wallpaperButton, moreAppsButton, settingsButton, rateButton;
	private Animation scaleAnimation;
	private int screenWidth, screenHeight;
	/**
	 * Sampled once in onCreate and not refreshed, so the exit dialog's promo icons and click
	 * targets reflect the connection state seen at launch.
	 */
	private Boolean connected =false;
	/**
	 * Shared static list that the exit dialog reads; it is used only when non-null with at least
	 * two entries, and onBackPressed reorders it in place.
	 */
	public static List<AppInfo> apps;
	private StartAppAd startAppAd = new StartAppAd(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The ad SDK is initialised before the layout is set and before showSlider or any
		// StartAppAd call below.
		StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", true);
		setContentView(R.layout.mainactivity);
		StartAppAd.showSlider(this);
		rateButton = findViewById(R.id.mainrate);
		settingsButton = findViewById(R.id.settingsbutton);
		wallpaperButton = findViewById(R.id.setwallpaper);
		moreAppsButton = findViewById(R.id.moreapps);
		rateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=com.cydanor.myphoto"));
				startActivity(i);
			}
		});
		wallpaperButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Opens the system picker for live wallpapers; the toast shown after it tells the
				// user which entry to pick.
				intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
				MainActivity.this.startActivity(intent);
				Toast.makeText(MainActivity.this, "Select My photo live wallpaper from list", Toast.LENGTH_LONG).show();
			}
		});	
		moreAppsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://search?q=pub:Sample+Publisher"));
				startActivity(i);
				// Shows the interstitial, then starts loading the next one so a later click has an
				// ad ready.
				startAppAd.showAd();
				startAppAd.loadAd();
			}
		});
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(MainActivity.this,MyPhotoSettings.class);
				startActivity(i);
				startAppAd.showAd();
				startAppAd.loadAd();
			}
		});
		// Pixel size of the default display; the exit dialog scales its fixed 480 by 800 layout
		// numbers from these.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
		// Shrinks to 90% and back around the view's centre, 300 ms each way, repeating forever,
		// which makes the exit dialog's app icons pulse.
		scaleAnimation =new ScaleAnimation(1f, .9f, 1f, .9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(300);
		scaleAnimation.setInterpolator(new LinearInterpolator());
		scaleAnimation.setRepeatCount(Animation.INFINITE);
		scaleAnimation.setRepeatMode(Animation.REVERSE);
		connectionChecker = new ConnectionChecker(getApplicationContext());
		connected = connectionChecker.isConnectingToInternet();
		// The app list is only fetched when online; offline, apps is left as it is and the dialog
		// skips its promo click handlers.
		if(connected){
			new AppListTask().execute("");
		}
			
	}
	@Override
	public void onResume() {
		super.onResume();
		// Forwards the activity lifecycle to the ad object.
		startAppAd.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
		startAppAd.onPause();
	}
	/**
	 * Replaces the default back behaviour: a new dialog is built on each press, and the activity
	 * only finishes through the dialog's exit button.
	 */
	@Override
	public void onBackPressed() {
		try{
			exitDialog = new Dialog(this);
			exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			exitDialog.setContentView(R.layout.exit_layout);
			// Back presses and outside taps do not dismiss it, so the cancel and exit buttons are
			// the only ways out.
			exitDialog.setCancelable(false);
			exitDialog.show();
			RelativeLayout rootLayout = exitDialog.findViewById(R.id.rootLayout);
			LinearLayout appsLayout = exitDialog.findViewById(R.id.appsbg);
			ImageView cancelButton = exitDialog.findViewById(R.id.cancel);
			ImageView exitButton = exitDialog.findViewById(R.id.exit);
			ImageView app1Image = exitDialog.findViewById(R.id.app1);
			ImageView app2Image = exitDialog.findViewById(R.id.app2);
			TextView app1Name = exitDialog.findViewById(R.id.app1name);
			TextView app2Name = exitDialog.findViewById(R.id.app2name);
			// Shuffling the shared list in place means each press shows a random pair taken from
			// the first two slots; lists of size zero or one are left alone.
			if(apps != null && apps.size() > 1){
				Collections.shuffle(apps);
			}
			if(apps != null && apps.size() >= 2){
				app1Name.setText(apps.get(0).getAppName());
				app2Name.setText(apps.get(1).getAppName());
			}
			// Sizes are scaled from a 480 by 800 reference layout, multiplying before dividing so
			// integer division loses less; on a 1080 by 1920 screen the root becomes 1012 by 1800.
			rootLayout.setLayoutParams(new FrameLayout.LayoutParams(screenWidth*450/480, screenHeight*750/800));
			// Exit and cancel share one size (675 by 276 on 1080 by 1920) and a left margin of
			// 135. Their top margins are 1260 and 1500, so cancel sits below exit.
			RelativeLayout.LayoutParams exitParams = new RelativeLayout.LayoutParams(300*screenWidth/480, 115*screenHeight/800);
			exitParams.setMargins(60*screenWidth/480, 525*screenHeight/800, 0, 0);
			exitButton.setLayoutParams(exitParams);
			RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(300*screenWidth/480, 115*screenHeight/800);
			cancelParams.setMargins(60*screenWidth/480, 625*screenHeight/800, 0, 0);
			cancelButton.setLayoutParams(cancelParams);
			// Width is the full screen width and height is that width over 1.1, so 1080 gives 981.
			RelativeLayout.LayoutParams appsLayoutParams = new RelativeLayout.LayoutParams(screenWidth, (int)(screenWidth/1.1));
			appsLayoutParams.setMargins(screenWidth/50, 0, screenWidth/50, 0);
			appsLayout.setLayoutParams(appsLayoutParams);
			if(connected){
				// Square icons of screen height over 4.5 (426 px at 1920 high); the second is
				// pushed down by a further height over 3.5 (about 548 px) so the two stack.
				// Offline, the icons keep their XML sizes.
				RelativeLayout.LayoutParams app1ImageParams = new RelativeLayout.LayoutParams( (int)(screenHeight/4.5), (int)(screenHeight/4.5));
				app1ImageParams.setMargins(screenWidth/20, screenWidth/9, 0, 0);
				app1Image.setLayoutParams(app1ImageParams);
				RelativeLayout.LayoutParams app2ImageParams = new RelativeLayout.LayoutParams( (int)(screenHeight/4.5), (int)(screenHeight/4.5));
				app2ImageParams.setMargins(screenWidth/20, (int)(screenWidth/9 + screenHeight/3.5), 0, 0);
				app2Image.setLayoutParams(app2ImageParams);
			}				
			RelativeLayout.LayoutParams app1NameParams = new RelativeLayout.LayoutParams(screenWidth/3, screenHeight/5);
			// Each name sits to the right of its icon, at a left margin of width/20 plus icon size
			// (54 + 426 gives 480 on 1080 by 1920), and height/20 below the icon's top.
			app1NameParams.setMargins((int)(screenWidth/20 + screenHeight/4.5), screenWidth/9 + screenHeight/20, 0, 0);
			app1Name.setLayoutParams(app1NameParams);
			RelativeLayout.LayoutParams app2NameParams = new RelativeLayout.LayoutParams(screenWidth/3, screenHeight/5);
			app2NameParams.setMargins((int)(screenWidth/20 + screenHeight/4.5), (int)(screenWidth/9 + screenHeight/3.5 + screenHeight/20), 0, 0);
			app2Name.setLayoutParams(app2NameParams);
			if(apps!= null && apps.size()>= 2){
				app1Image.setImageBitmap(apps.get(0).getImage());
				app2Image.setImageBitmap(apps.get(1).getImage());
			}				
			// Both icons start the same Animation instance, so they pulse in step.
			app1Image.startAnimation(scaleAnimation);
			app2Image.startAnimation(scaleAnimation);
			// Click targets are set only with a connection and at least two apps; each listener
			// checks again at click time because the shared list can change after the dialog is
			// built.
			if(connected && apps != null && apps.size()>=2){
				app1Image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if(connected && apps != null && apps.size() > 0){
							startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(apps.get(0).getAppUrl())));
						}
					}
				});
				app2Image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if(connected && apps != null && apps.size() >= 2){
							startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(apps.get(1).getAppUrl())));
						}
					}
				});
				app1Name.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if(connected && apps != null && apps.size() > 0){
							startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(apps.get(0).getAppUrl())));
						}
					}
				});
				app2Name.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if(connected && apps != null && apps.size() >= 2){
							startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(apps.get(1).getAppUrl())));
						}
					}
				});
			}
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					exitDialog.dismiss();
				}
			});
			exitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismisses the dialog before finishing, so its window is removed while the
					// activity still exists.
					exitDialog.dismiss();
					MainActivity.this.finish();
				}
			});
			
		}catch(Exception ex){}
	}
	/**
	 * Runs the parser on a background thread because it reads from a network URL; the result is
	 * true when parsing completes and false when it throws.
	 */
	final class AppListTask extends AsyncTask<String, Void, Boolean> {
		@Override
			protected Boolean doInBackground(String... params) {
			try{
				AppXmlParser parser = new AppXmlParser();
				parser.parseXmlData("http://publisher.example/app.xml");
			}catch(Exception ex){
				return false;
			}
			return true;
		}
	}
}
