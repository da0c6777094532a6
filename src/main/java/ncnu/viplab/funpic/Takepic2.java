/*
 * Runs a camera screen that lays a template image over the live preview and takes one photo when
 * the screen is touched or the centre D-pad key is pressed. onCreate reads only the background
 * photo's dimensions and loads the template, and the camera is opened and previewed from
 * surfaceCreated and onResume. The display rotation picks one of three autofocus callbacks, and
 * each starts a JPEG capture whose callback scales the photo to the background's size and saves
 * it. In kuso mode the photo is then merged pixel by pixel with the background on a worker thread
 * before Showresult opens; otherwise Graphforecontour opens directly. The flag first allows one
 * capture at a time, and mRetake reopens the preview and sets the flag again after a failure.
 */
package ncnu.viplab.funpic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Camera screen that draws the "template" outline over the preview, takes one photo, scales it to
 * the background's size and writes it to the uploadFile directory. In kuso mode it then merges it
 * into the background photo and opens Showresult; otherwise it opens Graphforecontour. It expects
 * the extras img_path, combine, type, template and isKusoMode.
 */
public class Takepic2 extends Activity implements SurfaceHolder.Callback{
    /**
     * True while a new capture may start. Touch and D-pad clear it before starting one; mRetake
     * and the touch handler's catch set it again.
     */
    private boolean first = true;
    /**
     * Template overlay decoded from the "template" extra, drawn by DrawPic and recycled in
     * onDestroy. combine_img declares a local of the same name, which shadows this field there.
     */
    private Bitmap background_contour=null;
	private SurfaceView mSurfaceView01;
	private SurfaceHolder mSurfaceHolder01;
	private Camera mCamera01;
	 private ProgressDialog myDialog;
	/**
	 * True only between startPreview in initCamera and release in resetCamera. Both methods test
	 * it, so it decides whether a call opens or releases the camera.
	 */
	private boolean bIfPreview=false;
	private TextView mTextView01;
    /**
     * source covers the whole template and des the whole screen, so the overlay is stretched to
     * fill the screen whatever its aspect ratio.
     */
    private Rect source, des;
	private int intScreenX, intScreenY;
     /**
      * Path of the saved, scaled photo, rebuilt at each capture and passed on as "foreground".
      */
     private String uploadFile = null;
     private int image_w=640;
     private int image_h=480;
     private String type=null;
     /**
      * Replaced in onCreate by the "isKusoMode" extra; Bundle.getBoolean gives false when that key
      * is absent.
      */
     private Boolean isKusoMode =true;
     /**
      * Stepped by 2 with the volume keys and kept within 0 to max_zoom.
      */
     private int current_zoom = 0;
    private static int size = 0;
    private Display dp;
    public int screenOri;
    private DrawPic mDrawpic;
	/**
	 * Static, set in initCamera to the camera's maximum zoom, or 20 when zoom is unsupported.
	 */
	private static int max_zoom =0;
	private String img_path=null;
	/**
	 * Filled by a bounds-only decode in onCreate, so only outWidth and outHeight are meaningful;
	 * every capture callback scales to these.
	 */
	private BitmapFactory.Options background_size=new BitmapFactory.Options();
	/**
	 * Path from the "combine" extra; combine_img decodes it as the mask that decides, pixel by
	 * pixel, between photo and background.
	 */
	private String useOnCombine=null;
	/**
	 * Set once per capture, so the saved photo and the merged result get the same timestamp
	 * suffix.
	 */
	private Time time = new Time();
	/**
	 * Where combine_img writes the merged image; passed on as "result".
	 */
	private String saveResultPath=null;
	private int sampleX;
	private int sampleY;


  ///////////////////////////////縮放///////////////////////////////////////////////////////////
    private final Camera.OnZoomChangeListener onzoom = 
    	new Camera.OnZoomChangeListener() {
		@Override
		public void onZoomChange(int zoomValue, boolean stopped,
				Camera camera) {
		      // Called by the camera and also directly from onKeyDown with the clamped
		      // current_zoom. It reads parameters from mCamera01 but applies them through the
		      // camera argument, and it prefers smooth zoom, then setZoom, then a toast.
		      Camera.Parameters params = mCamera01.getParameters();
		      params.getZoom();
		      Log.i("zoom","on"+String.valueOf(zoomValue)+" "+params.get("max-taking-picture-zoom"));
		         if(params.isSmoothZoomSupported()){
		        	 // A smooth zoom request above the reported maximum is ignored silently.
		        	 if ( zoomValue <= params.getMaxZoom()){
		        	 camera.startSmoothZoom(zoomValue);
		        	 }
		        	 
		           } else if (params.isZoomSupported()) {
		        	   try{
		        	    params.setZoom(zoomValue);
		                camera.setParameters(params);
		        	   }catch(Exception e){
		        		   // If setZoom is rejected, it re-reads the parameters and sets the raw
		        		   // "taking-picture-zoom" key to the same value.
		        		   params = camera.getParameters() ;
		        		   params.set("taking-picture-zoom", zoomValue);
		        	       camera.setParameters(params) ;  
		        	   }
		          } else {
		            Toast.makeText(Takepic2.this, R.string.str_no_zoom_change, Toast.LENGTH_SHORT).show();
		          }

		}
    };




	/**
	 * Takes the picture once focusing ends, whether or not focus succeeded. The three autofocus
	 * callbacks differ only in the JPEG callback they pass.
	 */
	private final AutoFocusCallback autoFocusCallback = 
		new AutoFocusCallback(){
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			Log.d("CameraManager", "On autofocus called");
			camera.takePicture(shutterCallback, rawCallback, jpegCallback);
			
		}
	};

	private final AutoFocusCallback autoFocusCallback2 = 
		new AutoFocusCallback(){
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			Log.d("CameraManager", "On autofocus called");
			camera.takePicture(shutterCallback, rawCallback, jpegCallback2);
			
		}
	};

	private final AutoFocusCallback autoFocusCallback3 = 
		new AutoFocusCallback(){
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			Log.d("CameraManager", "On autofocus called");
			camera.takePicture(shutterCallback, rawCallback, jpegCallback3);
			
		}
	};
	

	/**
	 * The shutter and raw callbacks do nothing; only the JPEG data passed to the third callback is
	 * used.
	 */
	private ShutterCallback shutterCallback= new ShutterCallback() {
		
		@Override
		public void onShutter() {
		}
	};
	
	private PictureCallback rawCallback = new PictureCallback() {
		
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

		}
		
		
	};
	
	/**
	 * JPEG handler for ROTATION_90. It decodes the capture, scales it to the background without
	 * rotating, saves it as JPEG at quality 80, releases the camera, and then forwards the
	 * incoming extras with five keys added or replaced.
	 */
	private PictureCallback jpegCallback = new PictureCallback() {
		
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			time.setToNow();
			// uploadFile is the save directory with the date and time appended directly to it. The
			// time fields are not zero-padded: at 9:05:07 the suffix after the date is "_957.jpg".
			uploadFile = getString(R.string.str_take_picture2_save_path) + time.format3339(true) + "_" + time.hour + time.minute + time.second + ".jpg";
            File myCaptureFile = new File(uploadFile);
            
             		    
			try
	    	{
			    int newWidth = background_size.outWidth;
			    int newHeight = background_size.outHeight;
			    // Width and height are scaled independently, so the output is always the
			    // background's size even if the aspect ratio changes. For example, 2048x1536 to
			    // 640x480 gives 0.3125 on both axes.
			    float scaleWidth = ((float) newWidth) / bm.getWidth();
			    float scaleHeight = ((float) newHeight) / bm.getHeight();
			    // CREATE A MATRIX FOR THE MANIPULATION
			    Matrix matrix = new Matrix();
			    // RESIZE THE BIT MAP
			    matrix.postScale(scaleWidth, scaleHeight);
			    // Filtering is on, so downscaling smooths pixels instead of dropping them.
			    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);        	        			
			    
				
				
				BufferedOutputStream bos;
				bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));       				
				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				bos.flush();
				bos.close();		    		

				// The camera is released only after the file is written. From here on, a retake
				// has to reopen it through mRetake.
				resetCamera();

				// Uses the same time values as uploadFile, so a photo and its merged result share
				// a suffix.
				saveResultPath=getString(R.string.str_save_result)+time.format3339(true)+ "_" + time.hour + time.minute + time.second + ".jpg";
				Intent intent = new Intent();
				// Starts from the incoming extras so keys such as template and isKusoMode reach
				// the next screen unchanged.
				Bundle bundle = getIntent().getExtras();
				bundle.putString("type", type);
				bundle.putString("combine", useOnCombine);
				bundle.putString("result", saveResultPath);
				bundle.putString("foreground", uploadFile);
				bundle.putString("img_path",img_path);
				intent.putExtras(bundle);

					// Shown before the branch; the worker's finally block or the non-kuso branch
					// dismisses it.
					myDialog = ProgressDialog.show(Takepic2.this, "", 
			                getString(R.string.str_colortransfer), true);		
				
				// The merge visits every pixel, so it runs off the main thread. The worker itself
				// starts Showresult and finishes, but posts mRetake to the UI thread on failure
				// because mRetake touches views.
				if(isKusoMode==true){
					new Thread() {
	                    public void run() {
	                        try{		              	             	
	              	     		  combine_img(resizedBitmap);
	              	     		  intent.setClass(Takepic2.this, Showresult.class);
	              	     		  startActivity(intent);            	            	                       
	              	     		  finish();                                              	                        
	                        } catch (Exception e) {
	                            e.printStackTrace();
	                            runOnUiThread(mRetake);
	                        } finally {
	                            myDialog.dismiss();
	                        }
	                    }
					}.start();
					}else{
						// The scaled copy is already on disk and Graphforecontour reads the file,
						// so the bitmap is freed here.
						resizedBitmap.recycle();
						myDialog.dismiss();
					    intent.setClass(Takepic2.this, Graphforecontour.class);
					    startActivity(intent);
					    finish();
					}
				}catch (Exception ex) {
					// A decode, scale or write failure runs mRetake directly on this callback's
					// thread.
					mRetake.run();
	    		}				
		}
		
	};
	
		/**
		 * JPEG handler for ROTATION_0 (portrait display). It scales the capture to the background
		 * with width and height swapped, then turns it 90 degrees; everything after the write
		 * matches jpegCallback.
		 */
		private PictureCallback jpegCallback2 = new PictureCallback() {
			
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
				time.setToNow();
				uploadFile=getString(R.string.str_take_picture2_save_path)+ time.format3339(true) + "_" + time.hour + time.minute + time.second + ".jpg";
	            File myCaptureFile = new File(uploadFile);

	            try
		    	{
	    		    
	    		    // Example: with a 640x480 background and a 2048x1536 capture, scaleWidth is
	    		    // 480/2048 = 0.234 and scaleHeight is 640/1536 = 0.417. That gives 480x640,
	    		    // and the rotation below makes it 640x480.
	    		    int newWidth = background_size.outHeight;
	    		    int newHeight = background_size.outWidth;
	    		    float scaleWidth = ((float) newWidth) / bm.getWidth();
	    		    float scaleHeight = ((float) newHeight) / bm.getHeight();
	    		    // CREATE A MATRIX FOR THE MANIPULATION
	    		    Matrix matrix = new Matrix();
	    		    // RESIZE THE BIT MAP
	    		    matrix.postScale(scaleWidth, scaleHeight);         		    	           		    
	    		    // Rotating after scaling swaps the output's dimensions, so the picture is scaled
	    		    // to the background's height by its width and saved at the background's size.
	    		    matrix.postRotate(90);
	    		    Bitmap 	resizedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);        	        			
	    		    
	    			
	    			// Write to SD Card
	    				BufferedOutputStream bos;
	    				bos = new BufferedOutputStream(new FileOutputStream(
	    						myCaptureFile));
	    				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80,
	    						bos);
	    				bos.flush();
	    				bos.close();		    		

				    	resetCamera();
						saveResultPath=getString(R.string.str_save_result)+time.format3339(true) + "_" + time.hour + time.minute + time.second + ".jpg";
						Intent intent = new Intent();
						Bundle bundle = getIntent().getExtras();
						bundle.putString("type", type);
						bundle.putString("combine", useOnCombine);
						bundle.putString("result", saveResultPath);
						bundle.putString("foreground", uploadFile);
						bundle.putString("img_path",img_path);
						intent.putExtras(bundle);
						myDialog = ProgressDialog.show(Takepic2.this, "", 
				                getString(R.string.str_colortransfer), true);	
						if(isKusoMode==true){
							new Thread() {
			                    public void run() {
			                        try{	

			              	     		  combine_img(resizedBitmap);
			              	     		  
			           		  
			              	     		  intent.setClass(Takepic2.this, Showresult.class);
			               				  startActivity(intent); 
			               			      finish();                           
			              
			                           
			                        } catch (Exception e) {
			                            e.printStackTrace();
			                            runOnUiThread(mRetake);
			                        } finally {
			                            myDialog.dismiss();
			                        }
			                    }
							}.start();
							}else{
							resizedBitmap.recycle();
							myDialog.dismiss();
							intent.setClass(Takepic2.this, Graphforecontour.class);
							startActivity(intent);
							finish();
					    }					
	    				}catch (Exception ex) {
	    					mRetake.run();
	    	    		}
	    		
			}
			
		};
		
		/**
		 * JPEG handler for ROTATION_270, the same as jpegCallback apart from its log lines and a
		 * zero rotation.
		 */
		private PictureCallback jpegCallback3 = new PictureCallback() {
			
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
				time.setToNow();
				uploadFile=getString(R.string.str_take_picture2_save_path)+ time.format3339(true) + "_" + time.hour + time.minute + time.second + ".jpg";
	            File myCaptureFile = new File(uploadFile);

	            try
		    	{
	    		    Log.i("123","In camera takepic3  1");
	    		    int newWidth = background_size.outWidth;
	    		    int newHeight = background_size.outHeight;
	    		    float scaleWidth = ((float) newWidth) / bm.getWidth();
	    		    float scaleHeight = ((float) newHeight) / bm.getHeight();
	    		    // CREATE A MATRIX FOR THE MANIPULATION
	    		    Matrix matrix = new Matrix();
	    		    // RESIZE THE BIT MAP
	    		    matrix.postScale(scaleWidth, scaleHeight);         		    	           		    
	    		    // A zero-degree rotation leaves the matrix as a pure scale.
	    		    matrix.postRotate(0);
	    		    Bitmap 	resizedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);        	        			
	    		    	               			    
	    			// Write to SD Card
	    				BufferedOutputStream bos;
	    				bos = new BufferedOutputStream(new FileOutputStream(
	    						myCaptureFile));
	    				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80,
	    						bos);
	    				bos.flush();
	    				bos.close();		    		

				    	resetCamera();
						saveResultPath=getString(R.string.str_save_result)+time.format3339(true) + "_" + time.hour + time.minute + time.second + ".jpg";
						Intent intent = new Intent();
						Bundle bundle = getIntent().getExtras();
						bundle.putString("type", type);
						bundle.putString("combine", useOnCombine);
						bundle.putString("result", saveResultPath);
						bundle.putString("foreground", uploadFile);
						bundle.putString("img_path",img_path);
						intent.putExtras(bundle);
						myDialog = ProgressDialog.show(Takepic2.this, "", 
				                getString(R.string.str_colortransfer), true);	
						if(isKusoMode==true){
							new Thread() {
			                    public void run() {
			                        try{	

			              	     		  combine_img(resizedBitmap);
			              	     		  
			           		  
			              	     		  intent.setClass(Takepic2.this, Showresult.class);
			               				  startActivity(intent); 
			               			      finish();                           
			              
			                           
			                        } catch (Exception e) {
			                            e.printStackTrace();
			                            runOnUiThread(mRetake);
			                        } finally {
			                            myDialog.dismiss();
			                        }
			                    }
							}.start();
							}else{
							resizedBitmap.recycle();
							myDialog.dismiss();
							intent.setClass(Takepic2.this, Graphforecontour.class);
							startActivity(intent);
							finish();
					    }					
	    				}catch (Exception ex) {
	    					 Log.i("123","In camera takepic2 Error: "+ex.toString());
	    					 mRetake.run();
	    	    		}
	    		
			}
			
		};
		

	    @Override  
	    public boolean onTouchEvent(MotionEvent event) { 
	    	 // Only the press starts a capture, so a single touch gesture cannot trigger several.
	    	 if (event.getAction() == MotionEvent.ACTION_DOWN) {
	            		// Photos are written to external storage, so nothing starts unless it is
	            		// mounted.
	            		if(checkSDCard() )
	        			{
	        			dp =((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		        		// getOrientation returns the display's Surface.ROTATION_* value, which the
		        		// branches below compare against.
		        		screenOri = dp.getOrientation();
		        		Log.i("screenOri : ",String.valueOf(screenOri));
	        			try
	            		{	        
	            			// Only the first touch starts a capture. The flag is set again when
	            			// starting the capture throws, or when the capture or merge fails
	            			// (mRetake), so the user can retry.
	            			if(first == true)
	            			{
	            				first = false;
		            			// The display rotation picks the callback. ROTATION_90 saves
		            			// unrotated, ROTATION_0 saves turned 90 degrees, ROTATION_270 saves
		            			// unrotated, and ROTATION_180 takes no picture.
		            			if(screenOri == Surface.ROTATION_90)
		            		    	takePicture();
				            	else if(screenOri == Surface.ROTATION_0)
				            		takePicture2();
				            	else if(screenOri == Surface.ROTATION_270)
				            		takePicture3();				            			            			
	            			}        			             		
	            		}catch(Exception ex)
	            		{
	            			// Reached only when starting the capture throws; failures inside the
	            			// callbacks are handled by mRetake instead.
	            			first = true;
	            			mTextView01.setText(getResources().getText(R.string.str_takepicerror).toString());
	            		}             
	    			}
	    			else
	    			{
	    				mTextView01.setText(getResources().getText(R.string.str_err_nosd).toString());
	    			}
	    		}
	            // The touch is always passed on to the default handling.
	            return super.onTouchEvent(event); 
	        } 

	    
	    @Override   
	    protected void onDestroy() {  
	    	// Frees the template bitmap once the screen is gone; the overlay draws it until then.
	    	if(background_contour != null)
	    	{
	    		background_contour.recycle();
	    	}
	    	super.onDestroy();  
	        }
	
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) 
		{
		    switch(keyCode)
		    {
		    // Back returns to Graphcontour with the same type, mode and img_path.
		    case KeyEvent.KEYCODE_BACK:
		         Intent intent = new Intent();
		         intent.setClass(Takepic2.this, Graphcontour.class);        
		         Bundle bundle = new Bundle();       
		         bundle.putString("type", type);    
		         bundle.putBoolean("isKusoMode", isKusoMode);
		         bundle.putString("img_path", img_path);
		         intent.putExtras(bundle);   
		         startActivity(intent);     
		         finish(); 
		    	break;
		    case KeyEvent.KEYCODE_VOLUME_UP:
		         // Example: with max_zoom 30 and current_zoom 29, 29 <= 28 fails, so the zoom
		         // becomes 30 instead of 31.
		         if(current_zoom<=max_zoom-2)
	        	 { 
	        	     current_zoom+=2;
	        	 }
	             else
	        	 { 
	        	     current_zoom=max_zoom;	
	        	 }
		         onzoom.onZoomChange(current_zoom, true, mCamera01) ;
		         // Returning true consumes the key, so the volume keys zoom instead of changing
		         // the volume.
		         return true;

		             
		    case KeyEvent.KEYCODE_VOLUME_DOWN:
		         // Steps down by 2 and stops at 0; for example, 1 becomes 0 rather than -1.
		         if(current_zoom>=2)
	        	 { 
	        	     current_zoom-=2;
	        	 }
	             else
	        	 { 
	        	     current_zoom=0;	
	        	 }
		         onzoom.onZoomChange(current_zoom, true, mCamera01) ;
		         return true;
		             
		    case KeyEvent.KEYCODE_DPAD_CENTER://拍攝按鈕
		    	// Same rotation dispatch as a touch. Here first is cleared before checking whether
		    	// any branch applies.
		    	if(checkSDCard() )
		    	{
		    		// As a touch, only the first press starts a capture.
		    		if(first == false)
		    			break;
		    		first = false;
		    		dp =((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	        		screenOri = dp.getOrientation();
	        	    Log.i("screenOri : ",String.valueOf(screenOri));
	        		if(screenOri == Surface.ROTATION_90)
		        	    takePicture();
			        else if(screenOri == Surface.ROTATION_0)
			        	takePicture2();	
			        else if(screenOri == Surface.ROTATION_270)
			        	takePicture3();						        	
			        
		    	}
		    	else
		    	{
		    		mTextView01.setText(getResources().getText(R.string.str_err_nosd).toString());
		    	}
		    	break;     
		    }
		    return super.onKeyDown(keyCode, event);
		}

	    
		@Override
		public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.i("123","Takepic2");
    		resetCamera();
			getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN ,
			WindowManager.LayoutParams.FLAG_FULLSCREEN );
			// Window features have to be requested before setContentView, which is why this step
			// comes first.
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			// Landscape by default; the template's shape below may switch the screen to portrait.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);			    			    			    			   
	        setContentView(R.layout.takepic1);
	        Bundle bundle = this.getIntent().getExtras();
	        
	        img_path=bundle.getString("img_path"); 
	        // The merges read the new picture at the background's pixels, so it is scaled to the
	        // background's size, whatever size the camera takes.
	        background_size.inJustDecodeBounds=true;
	        // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills
	        // background_size's dimensions, which avoids loading the full photo.
	        BitmapFactory.decodeFile(img_path, background_size);
	        useOnCombine = bundle.getString("combine"); 
	        type = bundle.getString("type");	   	   	        
	        
	        
	        // Creates the photo directory, including missing parents, before any capture writes
	        // into it.
	        File file_temp = new File(getString(R.string.str_take_picture2_save_path));//路徑
	        if(!file_temp.exists()) {//如果目錄不存在
	        	file_temp.mkdirs();//建立目錄
	        	}
	        
	        // Holds the bare directory until a capture appends a file name.
	        uploadFile=getString(R.string.str_take_picture2_save_path);

	        //儲存結果的路徑


	        File file_temp2 = new File(getString(R.string.str_save_result));//路徑
	        if(!file_temp2.exists()) {//如果目錄不存在
	        	file_temp2.mkdirs();//建立目錄
	        	}

	        saveResultPath=getString(R.string.str_save_result);

			Log.i("PORTRAIT", "background_contour" );
			// Missing storage only warns here; the capture handlers check again and refuse to
			// start.
			if(!checkSDCard())
			{
				mMakeTextToast(getResources().getText(R.string.str_err_nosd).toString(),true);	
			}
			DisplayMetrics dm = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(dm);
			// The screen size becomes the overlay's destination rectangle.
			intScreenX  = dm.widthPixels;
			intScreenY  = dm.heightPixels;		
	        dp =((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	        screenOri = dp.getOrientation();
	        // If the template cannot be decoded, there is no overlay and the orientation stays
	        // landscape.
	        background_contour=BitmapFactory.decodeFile(getIntent().getExtras().getString("template"));
	        if(background_contour != null)
	        {
	        sampleX=background_contour.getWidth();  //獲得圖片的寬
	        sampleY=background_contour.getHeight();  //獲得圖片的高
	        }
        
			
			if(background_contour != null)
			{
				source = new Rect( 0,  0, background_contour.getWidth(), background_contour.getHeight());
				// A template taller than it is wide asks for portrait; otherwise landscape. Either
				// way, des is the screen size measured before the request.
				if(background_contour.getWidth()<background_contour.getHeight())
				{
					Takepic2.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					des = new Rect( 0, 0, intScreenX, intScreenY);						
					Log.i("PORTRAIT", "PORTRAIT" );
				}				
				else
	       		{	
					Takepic2.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					des = new Rect( 0, 0, intScreenX, intScreenY);						
					Log.i("LANDSCAPE", "LANDSCAPE" );
				}
				// Added on top of the layout, so the template covers the camera preview.
				mDrawpic = new DrawPic(this, true);
				addContentView(mDrawpic, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	
			}
			
	    	findviews();
	    	
			// The camera is opened from surfaceCreated, once the surface exists to receive the
			// preview.
			mSurfaceHolder01 = mSurfaceView01.getHolder();
			mSurfaceHolder01.addCallback(this);
			// Push buffers are the surface type that older platform versions need for camera
			// preview.
			mSurfaceHolder01.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			
			// Read after the overlay setup; only the capture callbacks and the Back key use it.
			isKusoMode = bundle.getBoolean("isKusoMode"); 

			resetCamera();
			Toast.makeText(Takepic2.this,getString(R.string.str_note_takepic),Toast.LENGTH_SHORT).show();

		}	    	    	

		private void findviews(){
			mTextView01 = (TextView) findViewById(R.id.myTextView1);
			mSurfaceView01 = (SurfaceView) findViewById(R.id.mSurfaceView1);
		}
		
		@Override
		protected void onResume() {
			// Releases any previewing camera and opens a fresh one. surfaceCreated does the same,
			// so whichever runs later reopens it.
			resetCamera();
			initCamera(screenOri);
			super.onResume();
		}
		
		@Override
		protected void onPause() {
			// The camera is released whenever the screen leaves the foreground.
			if (mCamera01 != null) 
			{
				resetCamera();
			}
			super.onPause();
		}
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}
		
		public void surfaceCreated(SurfaceHolder holder) {
			resetCamera();
			initCamera(screenOri);
		}
		
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
		
		private void resetCamera() {
			// Releases only a camera that is previewing, then clears both fields so the next
			// initCamera opens a new one.
			if (mCamera01 != null && bIfPreview) {
				mCamera01.stopPreview();
				mCamera01.release();
				mCamera01 = null;
				bIfPreview = false;
			}
			
		}
		
		private void initCamera(int currentOri) {
			// Opens the default camera only when no preview is running; a camera that is already
			// previewing is left untouched.
			if (!bIfPreview) {
				mCamera01 = Camera.open();//open 這個method 預設是打開後置鏡頭(0)
			}
			if (mCamera01 != null && !bIfPreview) 
			{
			  try {
				Camera.Parameters parameters = mCamera01.getParameters();
				if( parameters.isZoomSupported())//測試是否支援縮放
				{
					max_zoom=parameters.getMaxZoom();
				}
			    else 
			    {
					// With no zoom support, the volume keys still step current_zoom up to 20, but
					// onZoomChange only shows a toast.
					max_zoom=20;
				}
				int rotation = getWindowManager().getDefaultDisplay().getRotation();
				Log.i("rotation", String.valueOf(rotation));
				parameters.setPictureFormat(PixelFormat.JPEG);

				List<Camera.Size> listSize_p = parameters.getSupportedPictureSizes();
				List<Camera.Size> listSize = parameters.getSupportedPreviewSizes();

                DisplayMetrics dm = new DisplayMetrics();
			    getWindowManager().getDefaultDisplay().getMetrics(dm);
				
			    // 設定適合螢幕大小的size
			    for ( int i = 0 ; i < listSize_p.size() ; i++ ) 
			    { 
	        		if((listSize_p.get(i).height==dm.heightPixels)&&(listSize_p.get(i).width==dm.widthPixels)){
	        			image_w=listSize_p.get(i).width;
	        			image_h=listSize_p.get(i).height;
		        		parameters.setPictureSize(listSize_p.get(i).width,listSize_p.get(i).height);	
		        		break;
	        		}	
					if((listSize_p.get(i).height<=dm.heightPixels)&&(listSize_p.get(i).width<=dm.widthPixels)){
	        			image_w=listSize_p.get(i).width;
	        			image_h=listSize_p.get(i).height;
		        		parameters.setPictureSize(listSize_p.get(i).width,listSize_p.get(i).height);	
					  //判斷下一個值是否適合，若不適合則使用現在的
			         if(i+1<listSize_p.size())
			         { 
					   if(!((listSize_p.get(i).height>=listSize_p.get(i+1).height)&&(listSize_p.get(i).width >= listSize_p.get(i+1).width)))
					   {
				           continue; 
					   }
			         }
					 break;
					}	
			    }

			    // 設定適合螢幕大小的預覽 size			    
			    for ( int i = 0 ; i < listSize.size() ; i++ ) 
			    { 
	        		if((listSize.get(i).height==dm.heightPixels)&&(listSize.get(i).width==dm.widthPixels)){				        		
		        		parameters.setPreviewSize(listSize.get(i).width,listSize.get(i).height);	
		        		break;
	        		}	
					if((listSize.get(i).height<=dm.heightPixels)&&(listSize.get(i).width<=dm.widthPixels)){				        		
		        		parameters.setPreviewSize(listSize.get(i).width,listSize.get(i).height);	
					  //判斷下一個值是否適合，若不適合則使用現在的
			         if(i+1<listSize.size())
			         { 
					   if(!((listSize.get(i).height>=listSize.get(i+1).height)&&(listSize.get(i).width >= listSize.get(i+1).width)))
					   {
				           continue; 
					   }
			         }
					 break;
					}	
			    }
			    	
				
			    // All parameters are applied together before the preview surface is attached.
			    mCamera01.setParameters(parameters);
			    
			    mCamera01.setPreviewDisplay(mSurfaceHolder01);
			  } catch(IOException e) {
                    e.printStackTrace();
              }
			    
				mCamera01.startPreview();
				bIfPreview = true;
				
			}
		}

				
		
		/**
		 * Sets JPEG again, then starts autofocus; the capture continues in autoFocusCallback.
		 * Nothing happens without a running preview.
		 */
		private void takePicture() 
		{
		if (mCamera01 != null && bIfPreview) 
		{
			Log.d("CameraManager", "On keydown called with KeyEvent.Keycode_dpad_center");
		    Camera.Parameters params = mCamera01.getParameters();
		    params.setPictureFormat(PixelFormat.JPEG);
		    mCamera01.setParameters(params);			
			mCamera01.autoFocus(autoFocusCallback);

		}
	}
	private void takePicture2() 
	{
	if (mCamera01 != null && bIfPreview) 
		{   	
		Log.d("CameraManager", "On keydown called with KeyEvent.Keycode_dpad_center");
		Camera.Parameters params = mCamera01.getParameters();
		params.setPictureFormat(PixelFormat.JPEG);
		mCamera01.setParameters(params);
		mCamera01.autoFocus(autoFocusCallback2);
		}
	}
	
	/**
	 * Does not set the format itself and relies on the JPEG format initCamera set.
	 */
	private void takePicture3() 
	{
	if (mCamera01 != null && bIfPreview) 
		{   	
		mCamera01.autoFocus(autoFocusCallback3);
		}
	}
	
		
		
	/**
	 * Overlay view that paints the template stretched from source to des. It is created only when
	 * the template decoded, so the bitmap is non-null whenever show is true.
	 */
	class DrawPic extends View{
		private boolean show;
		public DrawPic(Context context,boolean show) {
			super(context);
			this.show=show;
		}
		
	    protected void onDraw(Canvas canvas)
	    {
    		Paint  mPaint01;
    	    mPaint01 = new Paint();
    	    mPaint01.setStyle(Style.STROKE);
    	    mPaint01.setColor(Color.BLACK);
    	    mPaint01.setStrokeWidth(3);
	    		if(show == true)
				{
				canvas.drawBitmap(background_contour, source, des, mPaint01); 
				}
	        super.onDraw(canvas);
	    }
	}


	

	////使用照相的結果與輪廓圖比較 results combine_img////
	public void combine_img(Bitmap bm)
	{
		// Visits every pixel of the background, so bm and the mask must be at least as large as
		// it; the capture callbacks scale bm to exactly that size. A mask pixel with all three
		// channels at 200 or more takes the photo's colour, and any other pixel takes the
		// background's. Example: mask (250,250,250) gives the photo and (250,100,250) gives the
		// background.
		Bitmap 	background_photo = BitmapFactory.decodeFile(img_path);//背景圖片
		// Local mask from the "combine" path; it shadows the template field and is the one
		// recycled at the end.
		Bitmap 	background_contour = BitmapFactory.decodeFile(useOnCombine);//輪廓圖
		Bitmap  result = Bitmap.createBitmap(background_photo.getWidth(), background_photo.getHeight(), Bitmap.Config.ARGB_8888);	
		////合成圖片
        for(int x=0;x<background_photo.getWidth();x++){
       	    for(int y=0;y<background_photo.getHeight();y++){
       	    int Blue=background_contour.getPixel(x, y)&0xFF;
			int Green=(background_contour.getPixel(x, y)>> 8)&0xFF;
			int red=(background_contour.getPixel(x, y)>>16)&0xFF;
       	    if ((Green<200) || (red<200) || (Blue<200)) //不是白色的點的RGB值為輪廓的方框
       	    {
       	    	int tempcolor=background_photo.getPixel(x, y);
       	    	// Color.rgb builds an opaque colour, so any alpha in either source is dropped.
       	    	result.setPixel(x, y,Color.rgb(tempcolor>>16&0xFF,tempcolor>>8&0xFF,tempcolor&0xFF));
			}	
       	 else//為白色的點
       	    {
				int tempcolor=bm.getPixel(x, y);
				int Red=tempcolor>>16&0xFF;
				int Green2=tempcolor>>8&0xFF;
				int Blue2=tempcolor&0xFF;
       	    	result.setPixel(x, y,Color.rgb(Red, Green2, Blue2));
			}	

             }
	    }

        
		// Saved before the bitmaps are freed. If save_img throws, the recycles and the Showresult
		// launch are skipped and the worker schedules mRetake.
		save_img(saveResultPath, result);


        background_photo.recycle();
        result.recycle();
        background_contour.recycle();
	}
	

	//儲存Bitmap
	public void save_img(String path, Bitmap mBitmap)
	{
	// A failed save throws, so the caller does not open Showresult.
	    try{
	        // Writes JPEG at quality 80; FileOutputStream replaces any file already at the path.
	        File myCaptureFile = new File(path);
	        BufferedOutputStream bos;
	        bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
	        mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
	        bos.flush();
	        bos.close();

	    }catch(Exception e){
	        //儲存失敗
	        Log.e("TAG", e.getMessage());
	        throw new RuntimeException(e);
	    }

	}
	
	
	/** After a failed capture or merge: the preview again, the error, and a touch takes a new picture. */
	private final Runnable mRetake = new Runnable(){
		// Touches views, so it must run on the UI thread, which is why the worker posts it with
		// runOnUiThread. It reopens the preview, re-enables capture and shows the error text.
		public void run(){
			resetCamera();
			initCamera(screenOri);
			first = true;
			mTextView01.setText(getResources().getText(R.string.str_takepicerror).toString());
		}
	};
	
	private boolean checkSDCard()
	{
		// Only MEDIA_MOUNTED counts; a read-only mount reports a different state and fails this
		// check.
		String state = Environment.getExternalStorageState();
		return (state.equals(Environment.MEDIA_MOUNTED));
	}
	public void mMakeTextToast(String str, boolean isLong)
	{
		// isLong picks LENGTH_LONG; otherwise LENGTH_SHORT.
		if(isLong == true)
		{
			Toast.makeText(this, str, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
		}
	}
}
