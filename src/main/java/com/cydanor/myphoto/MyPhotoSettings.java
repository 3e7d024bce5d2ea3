/*
 * Lets the user pick the photo and the background, each from a bundled default, a gallery image or
 * a camera capture, and shows both choices in preview views. Request codes chain the steps: code 0
 * sends a picked or captured photo to a crop activity whose result comes back as code 1, where it
 * is shrunk and saved as PNG, and code 2 scales a background to the screen and saves it as JPEG.
 * Each save stores the file path in preferences, which onCreate reads back to rebuild the
 * previews, falling back to the bundled images.
 */
package com.cydanor.myphoto;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Settings screen for choosing the photo and the background. Choices are stored in the
 * "com.cydanor.myphoto" preferences as "isdefaultphoto"/"photopath" and
 * "isdefaultphotobg"/"photobgpath".
 */
public class MyPhotoSettings extends Activity {
	private SharedPreferences prefs;
	private ImageView selectedBgView,selectedPhotoView;
	private LinearLayout bgSelectLayout,photoSelectLayout;
	private Dialog dialog;
	/**
	 * Reused in onCreate, first for the background preview and then for the photo preview.
	 */
	private Bitmap currentBitmap;
	/**
	 * Filled in onCreate from the default display; the photo branch of onActivityResult caps the
	 * photo's size at a quarter of screenWidth.
	 */
	private int screenWidth,screenHeight;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is swallowed, leaving the rest of the screen unset, and
		// super.onCreate still runs after the block.
		try{
			setContentView(R.layout.settings);
			prefs = getSharedPreferences("com.cydanor.myphoto", Context.MODE_PRIVATE);
			
			selectedBgView = findViewById(R.id.selectedbg);
			selectedPhotoView = findViewById(R.id.selectedPhoto);
			
			photoSelectLayout = findViewById(R.id.selectphoto);
			photoSelectLayout.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					// Each click builds a fresh dialog into the shared field, and the listeners
					// below dismiss through that field, so they close the latest dialog.
					dialog = new Dialog(MyPhotoSettings.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.selectphotodialog_layout);
					dialog.show();
					LinearLayout defaultPhotoLayout = dialog.findViewById(R.id.defalutphoto);
					LinearLayout galleryPhotoLayout = dialog.findViewById(R.id.galleryphoto);
					LinearLayout cameraPhotoLayout = dialog.findViewById(R.id.cameraphoto);
					ImageView dialogCloseBtn = dialog.findViewById(R.id.dialogclose);
					
					dialogCloseBtn.setOnClickListener(new View.OnClickListener(){

						public final void onClick(View v) {
							dialog.dismiss();
						}
					});
					
					defaultPhotoLayout.setOnClickListener(new View.OnClickListener(){

						public final void onClick(View v) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("isdefaultphoto", true);
							editor.commit();
							selectedPhotoView.setImageResource(R.drawable.defaultphoto);
							dialog.dismiss();
						}
					});

					galleryPhotoLayout.setOnClickListener(new View.OnClickListener(){

						public final void onClick(View v) {
							SharedPreferences.Editor editor = prefs.edit();
							// The flag is committed before anything is picked, so cancelling the
							// picker leaves isdefaultphoto false with the old photopath; onCreate
							// then shows that old file, or the default if the path is empty or
							// undecodable.
							editor.putBoolean("isdefaultphoto", false);
							editor.commit();
							try{
								Intent photoPickerIntent = new Intent();
								photoPickerIntent.setType("image/*");
								photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);    
								// Request code 0 routes the chosen image to the crop step in
								// onActivityResult.
								startActivityForResult(Intent.createChooser(photoPickerIntent, "Complete action using"), 0);
							}catch(Exception e){
								
							}
							dialog.dismiss();
						}
					});
					
					cameraPhotoLayout.setOnClickListener(new View.OnClickListener(){

						public final void onClick(View v) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("isdefaultphoto", false);
							editor.commit();
							try{
								Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// The camera shares request code 0, so a result that carries a data Uri is
								// also cropped; one with only a thumbnail is saved as it is.
								startActivityForResult(cameraIntent, 0);
							}catch(Exception e){
								
							}
							dialog.dismiss();
						}
					});
				}
				
			});

			bgSelectLayout = findViewById(R.id.selectbg);
			bgSelectLayout.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					dialog = new Dialog(MyPhotoSettings.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.selectphotobgdialog_layout);
					dialog.show();
					LinearLayout defaultPhotoLayout = dialog.findViewById(R.id.defalutphoto);
					LinearLayout galleryPhotoLayout = dialog.findViewById(R.id.galleryphoto);
					LinearLayout cameraPhotoLayout = dialog.findViewById(R.id.cameraphoto);
					ImageView dialogCloseBtn = dialog.findViewById(R.id.dialogclose);
					
					dialogCloseBtn.setOnClickListener(new View.OnClickListener(){

						public final void onClick(View v) {
							dialog.dismiss();
						}
					});
					
					defaultPhotoLayout.setOnClickListener(new View.OnClickListener(){

						public final void onClick(View v) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("isdefaultphotobg", true);
							editor.commit();
							selectedBgView.setImageResource(R.drawable.bg1);
							dialog.dismiss();
						}
					});

					galleryPhotoLayout.setOnClickListener(new View.OnClickListener(){

						public final void onClick(View v) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("isdefaultphotobg", false);
							editor.commit();
							try{
								Intent photoPickerIntent = new Intent();
								photoPickerIntent.setType("image/*");
								photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);    
								// Request code 2 sends the result to the background branch, which
								// decodes, scales and saves it without cropping.
								startActivityForResult(Intent.createChooser(photoPickerIntent, "Complete action using"), 2);
							}catch(Exception e){
								
							}
							dialog.dismiss();
						}
					});
					
					cameraPhotoLayout.setOnClickListener(new View.OnClickListener(){

						public final void onClick(View v) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("isdefaultphotobg", false);
							editor.commit();
							try{
								Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// Also code 2; a capture that returns only a thumbnail is handled
								// by the null-Uri case in that branch.
								startActivityForResult(cameraIntent, 2);
							}catch(Exception e){
								
							}
							dialog.dismiss();
						}
					});
				}
				
			});

			DisplayMetrics dm = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(dm);
	        screenHeight = dm.heightPixels;
	        screenWidth = dm.widthPixels;
			
			// With no stored key the flag defaults to true, so a first run shows the bundled
			// images.
			boolean isDefaultPhotoBg = prefs.getBoolean("isdefaultphotobg", true);
			if(isDefaultPhotoBg){
				currentBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.bg1);
			}else {
				String photoBgPath = prefs.getString("photobgpath", "");
				if(!photoBgPath.equals("")){
					// decodeFile returns null for a missing or unreadable file, which falls back
					// to the bundled background.
					currentBitmap = BitmapFactory.decodeFile(photoBgPath);
					if(currentBitmap == null){
						currentBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.bg1);
					}
				}else {
					currentBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.bg1);
				}
			}
			if (currentBitmap != null) {
				selectedBgView.setImageBitmap(currentBitmap);
			} else {
				// Reached only when even the bundled resource failed to decode.
				selectedBgView.setBackgroundResource(R.drawable.bg1);
			}
			
			boolean isDefaultPhoto = prefs.getBoolean("isdefaultphoto", true);
			if(isDefaultPhoto){
				currentBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.defaultphoto);
			}else {
				String photoPath = prefs.getString("photopath", "");
				if(!photoPath.equals("")){
					currentBitmap = BitmapFactory.decodeFile(photoPath);
					if(currentBitmap == null){
						currentBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.defaultphoto);
					}
				}else {
					currentBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.defaultphoto);
				}
			}
			if (currentBitmap != null) {
				selectedPhotoView.setImageBitmap(currentBitmap);
			} else {
				selectedPhotoView.setBackgroundResource(R.drawable.defaultphoto);
			}
		}catch(Exception e){
			
		}
        super.onCreate(savedInstanceState);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results skip every branch and only reach super.
        if (resultCode == RESULT_OK) {
	
            if (requestCode == 0 && data != null && data.getData() == null) {
            	// A camera given no output target returns no Uri, only a thumbnail in "data", as
            	// the crop step does, so the thumbnail is saved as the crop would be.
            	requestCode = 1;
            }
            if (requestCode == 0) {
        		try{
        			Uri imageCaptured = data.getData();
                    // If no activity handles the crop action, startActivityForResult throws and
                    // the empty catch drops the photo without saving it.
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(imageCaptured, "image/*");
                    // Asks for a square 256 by 256 crop returned inline in the "data" extra, which
                    // the code 1 branch reads.
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("outputX", 256);
                    intent.putExtra("outputY", 256);
                    intent.putExtra("return-data", true);
                    startActivityForResult(intent, 1);
        		}catch(Exception e){
        			
        		}
            }else if (requestCode == 1) {
            	try{
            		Bundle bundle = data.getExtras();
                    Bitmap croppedImage = bundle.getParcelable("data");
	        		// Caps both sides at screenWidth/4: on a 720-pixel-wide screen the limit is
	        		// 180, so a 256x256 crop becomes 180x180, while a 1440-wide screen keeps it at
	        		// 256. A 320x240 thumbnail on the 720 screen is squeezed to a 180x180 square,
	        		// since both sides get the same value.
	        		if(croppedImage.getWidth()>(screenWidth/4)||croppedImage.getHeight()>(screenWidth/4)){
	        			croppedImage = Bitmap.createScaledBitmap(croppedImage, (screenWidth/4), (screenWidth/4),true);
	        		}
	        		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+getPackageName());
	        		if(!dir.exists()){
	        			dir.mkdirs();
	        		}
	        		// A fixed file name, so each saved photo replaces the previous one.
	        		File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+getPackageName()+"/myphoto.png");
	        		FileOutputStream fo = new FileOutputStream(f);
					// PNG is lossless, so the quality value 100 has no effect here.
					croppedImage.compress(Bitmap.CompressFormat.PNG, 100, fo);
					fo.close();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("photopath", f.getAbsolutePath());
					editor.commit();
	    			// The bitmap is recycled after writing, and the preview is decoded again from
	    			// the saved file so the view never holds the recycled bitmap.
	    			croppedImage.recycle();
	    			selectedPhotoView.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
	            }catch(Exception e){
	            	
	            }
            }else if (requestCode == 2) {

            	try{
                	// Locals shadow the screenWidth and screenHeight fields, so the background
                	// uses the display size at the time the result arrives.
                	DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int screenHeight = dm.heightPixels;
                    int screenWidth = dm.widthPixels;
                    File f;
                    
                    BitmapFactory.Options options=new BitmapFactory.Options();
        		    // RGB_565 stores two bytes per pixel instead of four, halving memory for a
        		    // full-size gallery image; it applies only to the stream decode, not the
        		    // camera thumbnail.
        		    options.inPreferredConfig=Bitmap.Config.RGB_565;
        		    Bitmap bgBitmap;
        		    if (data.getData() == null) {
        		    	// A camera given no output target returns no Uri, only a thumbnail in "data".
        		    	bgBitmap = data.getExtras().getParcelable("data");
        		    } else {
        		    	InputStream stream = getContentResolver().openInputStream( data.getData() );
        		    	bgBitmap = BitmapFactory.decodeStream(stream,null,options);
        		    	stream.close();
        		    }
    	            // Scales to exactly the screen size without keeping the aspect ratio: a
    	            // 4000x3000 photo on a 1080x1920 screen is stretched to 1080x1920, and a small
    	            // camera thumbnail is enlarged to that size.
    	            bgBitmap = Bitmap.createScaledBitmap(bgBitmap, screenWidth,screenHeight,true);
	        		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+getPackageName());
	        		if(!dir.exists()){
	        			dir.mkdirs();
	        		}
	        		f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+getPackageName()+"/myphotobg.jpg");
    	            
		            FileOutputStream fo = new FileOutputStream(f);
					// JPEG at quality 75 is lossy, unlike the PNG used for the small photo.
					bgBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fo);
					fo.close();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("photobgpath", f.getAbsolutePath());
					editor.commit();
	    			// Recycled after writing, with the preview reloaded from the file as in the
	    			// photo branch.
	    			bgBitmap.recycle();
	    			selectedBgView.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
            	}catch(Exception e){
            		
            	}
            }
        }
        // requestCode may have been rewritten from 0 to 1 above, so super receives the rewritten
        // value.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
