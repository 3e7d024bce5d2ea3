/*
 * Provides a live wallpaper that paints a background scaled to the screen, ten copies of a chosen
 * photo that drift and fade in and out, and small thumbnails that appear where the user touches
 * and then fade away. loadBitmaps reads the shared preferences for the background and photo,
 * falling back to bundled drawables, crops the photo into a circle and a rounded rectangle, and
 * creates or rebinds the ten particles. The inner engine redraws every 50 ms through a Handler.
 * Each frame measures the canvas into the shared screenWidth and screenHeight fields, which later
 * loadBitmaps calls use for scaling. Surface, visibility and offset events restart drawing, and
 * most of them also reload the bitmaps so preference changes show up.
 */
package com.cydanor.myphoto;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MyPhoto extends WallpaperService {
	/**
	 * Static, so one scaled background is shared by every PhotoEngine this service creates.
	 */
	private static Bitmap background;
	private Bitmap thumbnail,photo,circlePhoto, roundRectPhoto;
	private SharedPreferences prefs;
	private List<Particle> sprites;
	private List<Particle> touchSprites;
	/**
	 * Until drawFrame measures a canvas, loadBitmaps scales the background to, and scatters
	 * particles within, 200 by 200.
	 */
	private int counter =0,screenWidth= 200,screenHeight=200;
	private Particle tempSprite;
	private Random random = new Random();
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		prefs = getSharedPreferences("com.cydanor.myphoto", Context.MODE_PRIVATE);
		sprites = new ArrayList<Particle>();
		touchSprites = new ArrayList<Particle>();
		loadBitmaps();
	}
	
	/**
	 * Each image follows the same fallback: it uses the bundled drawable when the default flag is
	 * true (also its value when unset), when the saved path is empty, or when decodeFile returns
	 * null for that path.
	 */
	private void loadBitmaps() {
		if(prefs.getBoolean("isdefaultphotobg", true)){
			background = BitmapFactory.decodeResource(getResources(), R.drawable.bg1);
		}else{
			String s = prefs.getString("photobgpath", "");
			if(s.equals("")){
				background = BitmapFactory.decodeResource(getResources(), R.drawable.bg1); 
			}else{
				background = BitmapFactory.decodeFile(s);
				if(background == null){
					background = BitmapFactory.decodeResource(getResources(), R.drawable.bg1);
				}
			}
		}
		if(background != null){
			// Scaled to the current screenWidth and screenHeight, so the result depends on whether
			// a frame has been drawn yet.
			background = Bitmap.createScaledBitmap(background, screenWidth, screenHeight, true);
		}
		if(prefs.getBoolean("isdefaultphoto", true)){
			photo = BitmapFactory.decodeResource(getResources(), R.drawable.defaultphoto);
		}else{
			String s = prefs.getString("photopath", "");
			if(s.equals("")){
				photo = BitmapFactory.decodeResource(getResources(),R.drawable.defaultphoto);
			}else{
				photo = BitmapFactory.decodeFile(s);
				if(photo == null){
					photo = BitmapFactory.decodeResource(getResources(), R.drawable.defaultphoto);
				}
			}
		}
		// Both crops add a 4 px margin on every side, and the touch thumbnail is the circle crop
		// shrunk to 35 by 35.
		circlePhoto = makeCircle(photo);
		roundRectPhoto = makeRoundRect(photo);
		thumbnail = Bitmap.createScaledBitmap(circlePhoto, 35, 35, true);
		// Particles are created only on the first call, or if fewer than ten exist. Later calls
		// keep positions and alpha and just swap in the new crops: circles at even indexes,
		// rounded rectangles at odd ones.
		if(sprites == null || sprites.size()<10){
			sprites = new ArrayList<Particle>();
			for(int i = 0; i< 10; i++){
				tempSprite = new Particle();
				if(i%2 ==0){
					tempSprite.setBitmap(circlePhoto);
				}else{
					tempSprite.setBitmap(roundRectPhoto);
				}
				// Each particle starts at a random point, nearly transparent at alpha 5. It fades
				// in by 3 to 7 per frame and moves 2 to 4 px per frame on each axis, in a random
				// direction.
				tempSprite.setX(random.nextInt(screenWidth));
				tempSprite.setY(random.nextInt(screenHeight));
				tempSprite.setAlpha(5);
				tempSprite.setAlpha_inc(random.nextInt(5) + 3);
				if(random.nextBoolean()){
					tempSprite.setX_inc( random.nextInt(3) + 2);
				}else{
					tempSprite.setX_inc( (random.nextInt(3) + 2)*-1);
				}
				if(random.nextBoolean()){
					tempSprite.setY_inc( random.nextInt(3) + 2);
				}else{
					tempSprite.setY_inc( (random.nextInt(3) + 2)*-1);
				}
				sprites.add(tempSprite);
			}
		}else{
			for(int i = 0; i < 10; i++){
				if(i%2 ==0){
					sprites.get(i).setBitmap(circlePhoto);
				}else{
					sprites.get(i).setBitmap(roundRectPhoto);
				}
			}
		}
	}
	
	@Override
	public Engine onCreateEngine() {
		try{
			return new PhotoEngine();
		}catch(Exception ex){
			return new PhotoEngine();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
/**
 * One engine per wallpaper instance; it holds the paint, surface holder and Handler loop, while
 * the particle lists and bitmaps live on the enclosing service.
 */
final class PhotoEngine extends Engine {
		
		private Paint paint = new Paint();
		private final SurfaceHolder holder = getSurfaceHolder();
		/**
		 * drawFrame posts this back onto the handler itself, so one run keeps the loop going.
		 */
		private final Runnable drawRunnable = new Runnable() {
			@Override
			public void run() {
				drawFrame();
			}
		};
		// schedules the periodic redraws
		private final Handler handler = new Handler();

		PhotoEngine() {
			super();
		}

		@Override
		public void onCreate(SurfaceHolder holder) {
			try{
				super.onCreate(holder);
				// By default we don't get touch events, so enable them.
				setTouchEventsEnabled(true);
			}catch(Exception ex){}
		}

		@Override
		public void onDestroy() {
			try{
				super.onDestroy();
				// stop the redraw loop
				handler.removeCallbacks(drawRunnable);
			}catch(Exception ex){}
		}
		
		@Override
		public Bundle onCommand(String action, int x, int y, int z,
				Bundle extras, boolean resultRequested) {
			return super.onCommand(action, x, y, z, extras, resultRequested);
		}
		
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
					int yPixelOffset) {
			try{ 
				// Redraws immediately when the home screen is scrolled, which also restarts the 50
				// ms timer.
				drawFrame();
			}catch(Exception ex){}
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			try{
				super.onSurfaceChanged(holder, format, width, height);
				// Drawing first lets drawFrame record the canvas size, so the following
				// loadBitmaps scales the background to the actual surface.
				drawFrame();
				loadBitmaps();
			}catch(Exception ex){}
		}
		
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {	
			try{
				super.onSurfaceCreated(holder);
				// Same order as onSurfaceChanged, for the same reason.
				drawFrame();
				loadBitmaps();
			}catch(Exception ex){}
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			try{
				super.onSurfaceDestroyed(holder);
				// stop the redraw loop
				handler.removeCallbacks(drawRunnable);
			}catch(Exception ex){}
		}
		
		@Override
		public void onTouchEvent(MotionEvent event) {
			try{
				/*adding touched sprites*/
				tempSprite = new Particle();
				// Touch particles use the 35 px thumbnail with its top-left corner at the touch
				// point. They start fully opaque and lose 10 to 14 alpha per frame, so at 12 they
				// last about 21 frames, roughly a second at 50 ms.
				tempSprite.setBitmap(thumbnail);
				tempSprite.setX(event.getX());
				tempSprite.setY(event.getY());
				tempSprite.setAlpha(255);
				tempSprite.setAlpha_inc(-(random.nextInt(5) +10));
				touchSprites.add(tempSprite);
			}catch(Exception ex){}
			super.onTouchEvent(event);
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			try{
				if (visible) {
					// draw immediately and start animation
					drawFrame();
				}else {
					// stop drawing wall paper
					handler.removeCallbacks(drawRunnable);
				}
				// Reloading on each visibility change picks up any changes made to the stored
				// preferences while the wallpaper was hidden.
				loadBitmaps();
			}catch(Exception ex){}
			
		}

		void drawFrame() {
			Canvas canvas = null;
			try {
				canvas = holder.lockCanvas();
				if (canvas != null) {
					try{
						// The measured size feeds the wrap checks below and the next loadBitmaps
						// call.
						screenHeight = canvas.getHeight();
						screenWidth = canvas.getWidth();
						canvas.save();
						canvas.drawColor(Color.BLACK);
						paint.setAlpha(255);
						canvas.drawBitmap(background, 0, 0, paint);
						for(int i=0; i< sprites.size();i++){
							paint.setAlpha(sprites.get(i).getAlpha());
							canvas.drawBitmap(sprites.get(i).getBitmap(), sprites.get(i).getX(), sprites.get(i).getY(), paint);
							// Alpha cycle: at 250 the direction flips; from 200 up the step is 1
							// either way, and below 200 it is a random 3 to 7 keeping its sign.
							// The flip comes first so the step of 1 keeps the new sign. For
							// example, 198 with +6 reaches 204, creeps up by 1 to 250, then falls
							// by 1 to 199 and by 3 to 7 after that.
							if(sprites.get(i).getAlpha()>=250){
								sprites.get(i).setAlpha_inc(sprites.get(i).getAlpha_inc()*-1);
							}
							if(sprites.get(i).getAlpha()>=200){
								if(sprites.get(i).getAlpha_inc() < 0){
									sprites.get(i).setAlpha_inc( -1);
								}else{
									sprites.get(i).setAlpha_inc( 1);
								}
							}else{
								if(sprites.get(i).getAlpha_inc() < 0){
									sprites.get(i).setAlpha_inc( -(random.nextInt(5) +3));
								}else{
									sprites.get(i).setAlpha_inc( random.nextInt(5) +3);
								}
							}
							// Once alpha drops under 5, the step is forced upward again so the
							// particle fades back in.
							if(sprites.get(i).getAlpha()<5){
								sprites.get(i).setAlpha_inc( random.nextInt(5) +3);
							}
							// A particle that has left the screen entirely (x at or past minus its
							// width, or at or past the right edge) reappears at a random x and
							// fades in again from alpha 5. The y check below does the same
							// vertically.
							if(sprites.get(i).getX()<=-sprites.get(i).getBitmap().getWidth() || sprites.get(i).getX()>=screenWidth){
								sprites.get(i).setX(random.nextInt(screenWidth));
								sprites.get(i).setAlpha(5);
								sprites.get(i).setAlpha_inc(random.nextInt(5) + 3);
							}
							if(sprites.get(i).getY()<=-sprites.get(i).getBitmap().getHeight() || sprites.get(i).getY()>=screenHeight){
								sprites.get(i).setY(random.nextInt(screenHeight));
								sprites.get(i).setAlpha(5);
								sprites.get(i).setAlpha_inc(random.nextInt(5) + 3);
							}
							// Movement and alpha changes are applied after drawing, so they show
							// on the next frame.
							sprites.get(i).setX(sprites.get(i).getX() + sprites.get(i).getX_inc());
							sprites.get(i).setY(sprites.get(i).getY() + sprites.get(i).getY_inc());
							sprites.get(i).setAlpha(sprites.get(i).getAlpha() + sprites.get(i).getAlpha_inc());
						}
						// Walking backwards lets remove(i) drop faded touch particles without
						// skipping the one that shifts into slot i.
						for(int i= touchSprites.size()-1 ; i>=0; i--){
							paint.setAlpha(touchSprites.get(i).getAlpha());
							canvas.drawBitmap(touchSprites.get(i).getBitmap(), touchSprites.get(i).getX(), touchSprites.get(i).getY(), paint);
							touchSprites.get(i).setAlpha(touchSprites.get(i).getAlpha() + touchSprites.get(i).getAlpha_inc());
							if(touchSprites.get(i).getAlpha()<= 5){
								touchSprites.remove(i);
							}
						}
						canvas.restore();
					}catch(Exception ex){
						Log.e("Exception in drawPattern()", ex.getMessage());
					}
				}
			} finally {
				if (canvas != null)
					holder.unlockCanvasAndPost(canvas);
				// Reschedule the next redraw
				handler.removeCallbacks(drawRunnable);
				handler.postDelayed(drawRunnable, 50);
			}
		}
		
	} // End of Engine class
	/**
	 * Crops bmp to a centred circle of radius min(w/2, h/2) with a 3 px white outline, on a canvas
	 * 8 px larger so the stroke is not clipped. A 200 by 150 photo gives a 208 by 158 bitmap with
	 * centre (104, 79) and radius 75. If bmp is null, getWidth throws and null is returned.
	 */
	private static Bitmap makeCircle(Bitmap bmp){
		Bitmap output = null;
		try{
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			int radius = Math.min(h/2, w/2);
			output = Bitmap.createBitmap(w+8, h+8, Bitmap.Config.ARGB_8888);
			Paint p = new Paint();
			p.setAntiAlias(true);
			Canvas c = new Canvas(output);
			c.drawARGB(0, 0, 0, 0);
			p.setStyle(Paint.Style.FILL);
			c.drawCircle((w/2)+4, (h/2)+4, radius, p);
			// SRC_IN keeps photo pixels only where the filled circle was already painted, leaving
			// the rest transparent.
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			c.drawBitmap(bmp, 4, 4, p);
			p.setXfermode(null);
			p.setStyle(Paint.Style.STROKE);
			p.setColor(Color.WHITE);
			p.setStrokeWidth(3);
			c.drawCircle((w/2)+4, (h/2)+4, radius, p);
		}catch(Exception ex){
			return output;
		}
		return output;
	}

	/**
	 * Same scheme as makeCircle, but the mask and outline are a rectangle from (4, 4) to (w+4,
	 * h+4) with 10 px corner radii.
	 */
	private static Bitmap makeRoundRect(Bitmap bmp){
		Bitmap output = null;
		try{
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			output = Bitmap.createBitmap(w+8, h+8, Bitmap.Config.ARGB_8888);
			Paint p = new Paint();
			p.setAntiAlias(true);
			Canvas c = new Canvas(output);
			c.drawARGB(0, 0, 0, 0);
			p.setStyle(Paint.Style.FILL);
			c.drawRoundRect(new RectF(4,4, w+4, h+4), 10, 10, p);
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			c.drawBitmap(bmp, 4, 4, p);
			p.setXfermode(null);
			p.setStyle(Paint.Style.STROKE);
			p.setColor(Color.WHITE);
			p.setStrokeWidth(3);
			c.drawRoundRect(new RectF(4,4, w+4, h+4), 10, 10, p);
		}catch(Exception ex){
			return output;
		}
		return output;
	}
}
