/*
 * Runs a full-screen landscape camera screen. It keeps a preview on a SurfaceView, and a touch or
 * a D-pad center press autofocuses and takes one picture. The picture is scaled, rotated by the
 * display orientation, saved as a JPEG and handed to Graphcontour by its path. initCamera opens
 * the camera and resetCamera releases it, both keyed on bIfPreview, and the lifecycle and surface
 * callbacks call them in pairs. The first flag admits one capture at a time, and mRetake brings
 * back the preview and the flag when saving fails; volume keys step the zoom through onzoom, and
 * back returns to Funpic.
 */
package ncnu.viplab.funpic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.OnZoomChangeListener;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.net.Uri;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class Takepic1 extends Activity implements SurfaceHolder.Callback{
	private SurfaceView mSurfaceView01;
	private SurfaceHolder mSurfaceHolder01;
	private Camera mCamera01;
	private TextView mTextView01;
	//------------------------------------------------------
	//螢幕解析度設定區
	private int image_w = 640;
	/**
	 * image_w and image_h start at 640x480 and are replaced by the picture size initCamera picks;
	 * each JPEG callback scales its decoded bitmap to them.
	 */
	private int image_h = 480;
	//------------------------------------------------------
	private static int size = 0;
	/**
	 * max_zoom is static, so the bound read in initCamera is shared by every instance of this
	 * activity; it caps the volume-key zoom.
	 */
	private static int max_zoom = 0;
	/**
	 * The zoom step the volume keys last requested, kept within 0 to max_zoom.
	 */
	private int current_zoom = 0;
	/**
	 * True from startPreview in initCamera until resetCamera releases the camera; initCamera,
	 * resetCamera and each takePicture variant check it.
	 */
	private boolean bIfPreview = false;
	/**
	 * Holds the save directory path from resources; file names are appended to it with no
	 * separator added.
	 */
	private String uploadFile = null;
	public int screenOri;
	private Display dp;
	/**
	 * True while no capture is running; the touch and D-pad handlers set it false before starting
	 * one.
	 */
	private boolean first = true;
	/**
	 * Overwritten in onCreate from the launching intent's extras and forwarded unchanged to
	 * Graphcontour.
	 */
	private boolean isKusoMode = true;
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			if (checkSDCard()){
				dp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				// A Surface.ROTATION_* value that selects the capture variant and so its rotation:
				// ROTATION_90 none, ROTATION_0 90 degrees, ROTATION_270 180 degrees.
				screenOri = dp.getOrientation();
				Log.i("screenOri : ",String.valueOf(screenOri));
				try{
					// Only the first touch starts a capture. The flag goes back to true if starting
					// the capture throws here, or if its picture cannot be saved (mRetake).
					if(first==true){
						first=false;
						if(screenOri==Surface.ROTATION_90)
							takePicture();
						else if(screenOri==Surface.ROTATION_0)
							takePicture2();
						else if(screenOri==Surface.ROTATION_270)
							takePicture3();
					}
				}
				catch(Exception e){
					first=true;
					mTextView01.setText(getResources().getText(R.string.str_takepicerror).toString());
				}
			}else{
				mTextView01.setText(getResources().getText(R.string.str_err_nosd).toString());
			}
		}
		return super.onTouchEvent(event);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key ends in return true, so default handling of all keys, including search, camera
		// and volume, is suppressed.
		switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH: 
				break;
			// Back opens Funpic and finishes this activity instead of the default back handling.
			case KeyEvent.KEYCODE_BACK:
				Intent intent = new Intent();
				intent.setClass(Takepic1.this,Funpic.class);
				startActivity(intent);
				Takepic1.this.finish();
				break;
			case KeyEvent.KEYCODE_VOLUME_UP: 
				
				// Steps of 2, clamped at max_zoom: with max_zoom 30 and current_zoom 29, the test
				// 29 <= 28 fails and the value becomes 30. The listener is called with stopped
				// true, so the value is applied at once.
				if (current_zoom <= max_zoom-2)
					current_zoom += 2;
				else
					current_zoom = max_zoom;
				onzoom.onZoomChange(current_zoom, true, mCamera01);
				break;
			
			case KeyEvent.KEYCODE_VOLUME_DOWN: 
				
				// Same step downward, floored at 0: a current_zoom of 1 becomes 0.
				if (current_zoom >= 2)
					current_zoom -= 2;
				else
					current_zoom = 0;
				onzoom.onZoomChange(current_zoom, true, mCamera01);
				break;
			
			case KeyEvent.KEYCODE_CAMERA: 
				
				break;
			case KeyEvent.KEYCODE_SYM:
				
				break;
				
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (checkSDCard()){
					// As a touch, only the first press starts a capture.
					if(first==false)
						break;
					first=false;
					dp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					screenOri = dp.getOrientation();
					Log.i("screenOri : ",String.valueOf(screenOri));
					if(screenOri==Surface.ROTATION_90)
						takePicture();
					else if(screenOri==Surface.ROTATION_0)
						takePicture2();
					else if(screenOri==Surface.ROTATION_270)
						takePicture3();
				}else{
					mTextView01.setText(getResources().getText(R.string.str_err_nosd).toString());
				}
				break;


		}
		return true;
	} 
	    
	private Time time = new Time();
    /**
     * Sets up the window before setContentView, which requestFeature requires, creates the picture
     * directories, wires the surface callback and reads isKusoMode from the intent extras.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetCamera();
		//取消標題及狀態列
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        //固定為橫向螢幕
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		setContentView(R.layout.takepic1);
		// mkdirs also creates any missing parent directories.
		File imagedir = new File(getString(R.string.str_Funpic_dir));
		if(!imagedir.exists())
			imagedir.mkdirs();
		File filedir = new File(getString(R.string.str_take_picture1_save_path));
		if(!filedir.exists())
			filedir.mkdirs();
			
		uploadFile = getString(R.string.str_take_picture1_save_path);
		if (!checkSDCard()) mMakeTextToast(getResources().getText(R.string.str_err_nosd).toString(), true);
        
		dp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenOri = dp.getOrientation();

		findviews();

		mSurfaceHolder01 = mSurfaceView01.getHolder();
		mSurfaceHolder01.addCallback(this);
		// SURFACE_TYPE_PUSH_BUFFERS is the surface type that camera previews on older platform
		// versions require.
		mSurfaceHolder01.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		// The camera is not opened here; onResume and surfaceCreated open it.
		resetCamera();
		
		Toast.makeText(this, getString(R.string.str_note_takepic), Toast.LENGTH_SHORT).show();
		
		isKusoMode = getIntent().getExtras().getBoolean("isKusoMode");
    }
	
	private void findviews(){
		mTextView01 = (TextView)findViewById(R.id.myTextView1);
		mSurfaceView01 = (SurfaceView)findViewById(R.id.mSurfaceView1);
	}
	
	@Override
	protected void onResume(){
		// Releases any running preview, then reopens the camera; surfaceCreated repeats this pair
		// once the surface exists, so the preview ends up attached to a created surface.
		resetCamera();
		initCamera(screenOri);
		super.onResume();
	}
	
	@Override
	protected void onPause(){
		// resetCamera itself does nothing unless a preview is running.
		if(mCamera01 != null){
			resetCamera();
		}
		super.onPause();
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){}
	/**
	 * The camera opened in onResume is released first, because initCamera only opens a camera when
	 * bIfPreview is false.
	 */
	public void surfaceCreated(SurfaceHolder holder){
		resetCamera();
		initCamera(screenOri);
	}
	public void surfaceDestroyed(SurfaceHolder holder){}
	
	/**
	 * Releases only a camera that is previewing; with bIfPreview false it does nothing, even if
	 * mCamera01 is set. Afterwards mCamera01 is null, so repeated calls do nothing until
	 * initCamera runs again.
	 */
	private void resetCamera(){
		if (mCamera01 != null && bIfPreview == true){
			mCamera01.stopPreview();
			mCamera01.release();
			mCamera01 = null;
			bIfPreview = false;
		}
	}
	
	/**
	 * Opens the camera, picks picture and preview sizes from the screen size, sets the display
	 * rotation and the preview surface, then starts the preview. currentOri is not read; the
	 * rotation is taken from the display again.
	 */
	private void initCamera(int currentOri){
		int rotate_tmp=0;
		// When a preview is already running, nothing is opened and the whole body is skipped.
		if(bIfPreview == false)
			mCamera01 = Camera.open();
		
		if(mCamera01 != null && bIfPreview == false)
		{
			try
			{	
					Camera.Parameters parameters = mCamera01.getParameters();
					//設定變焦範圍及監聽
					
					if(parameters.isZoomSupported()){
						max_zoom = parameters.getMaxZoom(); 
					}else{
						// Without zoom support the bound is 20, which still lets the volume keys
						// move current_zoom; onzoom then only shows a toast.
						max_zoom = 20; 
					}
					Log.i("zoom", String.valueOf(parameters.isSmoothZoomSupported())+" "+String.valueOf(parameters.getZoom())+" "+String.valueOf(parameters.getMaxZoom())+" "+String.valueOf(parameters.isZoomSupported()));
					mCamera01.setZoomChangeListener(onzoom);
					
					int rotation = getWindowManager().getDefaultDisplay().getRotation();
					Log.i("rotation", String.valueOf(rotation));
					parameters.setPictureFormat(PixelFormat.JPEG);

					List<Camera.Size> pSize = parameters.getSupportedPictureSizes(); 
					List<Camera.Size> vSize = parameters.getSupportedPreviewSizes(); 

					//取得系統預設螢幕大小
					DisplayMetrics dm = new DisplayMetrics();
			        getWindowManager().getDefaultDisplay().getMetrics(dm);
			        
					//設定照片解析度
					//直到找到設備中最適合大小的解析度
					for(int i=0;i<pSize.size();i++){
						// An exact match to the screen pixels wins at once. Otherwise each size
						// that fits within the screen replaces the previous choice, and the loop
						// stops when the next size is no larger in both dimensions. With an
						// 800x480 screen and sizes 2048x1536, 640x480, 320x240, the first does not
						// fit, and 640x480 is kept because 320x240 is smaller in both. If no size
						// fits, image_w and image_h keep their previous values.
						if(pSize.get(i).height == dm.heightPixels && pSize.get(i).width == dm.widthPixels){
							image_w = pSize.get(i).width;
							image_h = pSize.get(i).height;
							parameters.setPictureSize(pSize.get(i).width, pSize.get(i).height);
							break;
						}else if(pSize.get(i).height <= dm.heightPixels && pSize.get(i).width <= dm.widthPixels){
							image_w = pSize.get(i).width;
							image_h = pSize.get(i).height;
							parameters.setPictureSize(pSize.get(i).width, pSize.get(i).height);
							
							if(i+1<pSize.size() && pSize.get(i).height >= pSize.get(i+1).height && pSize.get(i).width >= pSize.get(i+1).width)
								break;
						}
					}
					//設定預覽解析度（預覽的控制項會自動變形）
					for(int i=0;i<vSize.size();i++){
						// The preview size follows the same rule, chosen independently of the
						// picture size.
						if(vSize.get(i).height == dm.heightPixels && vSize.get(i).width == dm.widthPixels){
							parameters.setPreviewSize(vSize.get(i).width, vSize.get(i).height);
							break;
						}else if(vSize.get(i).height <= dm.heightPixels && vSize.get(i).width <= dm.widthPixels){
							parameters.setPreviewSize(vSize.get(i).width, vSize.get(i).height);
							
							if(i+1<vSize.size() && vSize.get(i).height >= vSize.get(i+1).height && vSize.get(i).width >= vSize.get(i+1).width)
								break;
						}
					}
					// All size and format choices reach the camera only here, in one call.
					mCamera01.setParameters(parameters);
					//照片顯示旋轉角度
					switch(rotation){
						case Surface.ROTATION_0:
							rotate_tmp = 90;
							break;
						case Surface.ROTATION_90:
							rotate_tmp = 0;
							break;
						case Surface.ROTATION_270:
							rotate_tmp = 180;
							break;
						case Surface.ROTATION_180:
							rotate_tmp = 180;
							break;
					}
					// Preview rotation by display rotation: ROTATION_0 gives 90 degrees,
					// ROTATION_90 none, ROTATION_180 and ROTATION_270 both 180.
					mCamera01.setDisplayOrientation(rotate_tmp);
					
					mCamera01.setPreviewDisplay(mSurfaceHolder01); 
				}
				catch(IOException e){e.printStackTrace();}
					
				// Runs after the try, so the preview starts and bIfPreview becomes true even when
				// setPreviewDisplay threw an IOException.
				mCamera01.startPreview();
				bIfPreview = true;
			}
	}
	
	/**
	 * The three takePicture variants differ only in the focus callback, and through it in the JPEG
	 * callback and rotation they end in; each does nothing unless a preview is running.
	 */
	private void takePicture(){
		if(mCamera01 != null && bIfPreview == true)
			mCamera01.autoFocus(autoFocusCallback);
	}
	
	private void takePicture2(){
		if(mCamera01 != null && bIfPreview == true){
			Log.i("123", "In takePicture2  1");
			mCamera01.autoFocus(autoFocusCallback2);
			Log.i("123", "In takePicture2  2");
		}
	}
	
	private void takePicture3(){
		if(mCamera01 != null && bIfPreview == true){
			mCamera01.autoFocus(autoFocusCallback3);
		}
	}
	
    /**
     * The picture is taken whether or not focusing succeeded; success is not read.
     */
    private final AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {
		// 這邊想要handle 對焦完成後的動作，自動拍照是標準作法
		public void onAutoFocus(boolean success, Camera camera) {
			Log.d("CameraManager", "On autofocus called");
			camera.takePicture(shutterCallback, rawCallback, jpegCallback);
		}
    };
	
    private final AutoFocusCallback autoFocusCallback2 = new AutoFocusCallback() {
		// 這邊想要handle 對焦完成後的動作，自動拍照是標準作法
		public void onAutoFocus(boolean success, Camera camera) {
			Log.d("CameraManager", "On autofocus called");
			camera.takePicture(shutterCallback, rawCallback, jpegCallback2);
		}
    };
	
    private final AutoFocusCallback autoFocusCallback3 = new AutoFocusCallback() {
		// 這邊想要handle 對焦完成後的動作，自動拍照是標準作法
		public void onAutoFocus(boolean success, Camera camera) {
			Log.d("CameraManager", "On autofocus called");
			camera.takePicture(shutterCallback, rawCallback, jpegCallback3);
		}
    };
	
	private final OnZoomChangeListener onzoom = new OnZoomChangeListener(){
		public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
			// Parameters are read from mCamera01 but applied to the camera argument. The key
			// handler also calls this directly, not only the camera, whose reports during a smooth
			// zoom (stopped false) start no new one.
			Camera.Parameters params = mCamera01.getParameters();
			params.getZoom();
			Log.i("zoom", "on" +String.valueOf(zoomValue)+" "+params.get("max-taking-picture-zoom"));
			// With smooth zoom, only a call with stopped true starts one, and only for values up
			// to the camera's maximum.
			if(params.isSmoothZoomSupported()){
				if(stopped && zoomValue<=params.getMaxZoom())camera.startSmoothZoom(zoomValue);
			}else{
				// Otherwise the zoom is set directly along with the taking-picture-zoom key; if
				// that set fails, only the key is retried on fresh parameters from the camera.
				if(params.isZoomSupported()){
					try{
						params.setZoom(zoomValue);
						params.set("taking-picture-zoom",zoomValue);
						camera.setParameters(params);
					}catch(Exception e){
						params = camera.getParameters();
						params.set("taking-picture-zoom",zoomValue);
						camera.setParameters(params);
					}
				}else{
					Toast.makeText(Takepic1.this, R.string.str_no_zoom_change, Toast.LENGTH_SHORT).show();
				}
			}
		}
    };

	private ShutterCallback shutterCallback = new ShutterCallback(){
		public void onShutter() {}
	};
	
	private PictureCallback rawCallback = new PictureCallback(){
		public void onPictureTaken(byte[] _data, Camera _camera) {}
	};
	
	/**
	 * Handles ROTATION_90: the JPEG is scaled to image_w x image_h without rotation, saved, and
	 * passed to Graphcontour.
	 */
	private PictureCallback jpegCallback = new PictureCallback() 
	{ 
		public void onPictureTaken(byte[] _data, Camera _camera) 
		{ 
				// Only this variant releases the camera before decoding; the later resetCamera
				// then finds mCamera01 null and does nothing.
				resetCamera();
				Bitmap bm = BitmapFactory.decodeByteArray(_data, 0, _data.length);
				time.setToNow();
				// The name is the save path, the date from format3339(true), an underscore, then
				// hour, minute and second joined without padding: 9:05:07 gives 957.
				String fileName = uploadFile + time.format3339(true) + "_" + time.hour+""+time.minute+""+time.second + ".jpg";
				File myCaptureFile = new File(fileName);
				
				BufferedOutputStream bos;
				try 
				{ 		
					Log.i("123", "In camera takepic1  1");
					int resizeWidth = image_w;
					int resizeHeight = image_h;
					// The factors map the decoded size onto image_w x image_h: a 1280x960 capture
					// with 640x480 gives 0.5 on both axes.
					float scaleWidth = ((float)resizeWidth / bm.getWidth());
					float scaleHeight = ((float)resizeHeight / bm.getHeight());
					Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth, scaleHeight);
					Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0,bm.getWidth(), bm.getHeight(), matrix, true);
					// If anything from here on throws, no file, activity start or finish happens,
					// and the catch lets the user take the picture again.
					bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile)); 
					resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
					bos.flush();
					bos.close();
					resizedBitmap.recycle();
					resetCamera();
					Log.i("123", "In camera takepic1  2");
					Intent intent_send_pic = new Intent(); 
					Bundle bundle = new Bundle(); 
					// Graphcontour receives type "0", isKusoMode and the saved file's path; this
					// activity finishes after starting it.
					bundle.putString("type", "0"); 
					bundle.putBoolean("isKusoMode", isKusoMode); 
					bundle.putString("img_path",fileName); 
					intent_send_pic.putExtras(bundle); 
					intent_send_pic.setClass(Takepic1.this, Graphcontour.class);
					startActivity(intent_send_pic); 
					Takepic1.this.finish();
				} 
				catch (Exception e) 
				{
					mRetake.run();
				}
		}
	}; 
	
	/**
	 * Handles ROTATION_0; unlike jpegCallback it keeps the camera until the file is written.
	 */
	private PictureCallback jpegCallback2 = new PictureCallback() 
	{ 
		public void onPictureTaken(byte[] _data, Camera _camera) 
		{ 
				Bitmap bm = BitmapFactory.decodeByteArray(_data, 0, _data.length);
				time.setToNow();
				String fileName = uploadFile + time.format3339(true) + "_" + time.hour+""+time.minute+""+time.second + ".jpg";
				File myCaptureFile = new File(fileName);
				BufferedOutputStream bos;
				try 
				{ 		
					Log.i("123", "In camera takepic2  1");
					int resizeWidth = image_w;
					int resizeHeight = image_h;
					float scaleWidth = ((float)resizeWidth / bm.getWidth());
					float scaleHeight = ((float)resizeHeight / bm.getHeight());
					Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth, scaleHeight);
					// Rotating after scaling turns a 640x480 result into a 480x640 portrait image;
					// createBitmap's filter flag smooths the scaling.
					matrix.postRotate(90);
					Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0,bm.getWidth(), bm.getHeight(), matrix, true);
					bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile)); 
					resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
					bos.flush();
					bos.close();
					resizedBitmap.recycle();
					
					resetCamera();
					Log.i("123", "In camera takepic2  2");
					Intent intent_send_pic = new Intent(); 
					Bundle bundle = new Bundle(); 
					bundle.putString("type", "0"); 
					bundle.putBoolean("isKusoMode", isKusoMode); 
					bundle.putString("img_path",fileName); 
					intent_send_pic.putExtras(bundle); 
					intent_send_pic.setClass(Takepic1.this, Graphcontour.class);
					startActivity(intent_send_pic); 
					Takepic1.this.finish();
				} 
				catch (Exception e) 
				{ Log.i("123", "In camera takepic2 Error: "+e.toString()); mRetake.run(); }
		}
	}; 
	
	/**
	 * Handles ROTATION_270 by turning the scaled image 180 degrees, which keeps its width and
	 * height.
	 */
	private PictureCallback jpegCallback3 = new PictureCallback() 
	{ 
		public void onPictureTaken(byte[] _data, Camera _camera) 
		{ 
				Bitmap bm = BitmapFactory.decodeByteArray(_data, 0, _data.length);
				time.setToNow();
				String fileName = uploadFile + time.format3339(true) + "_" + time.hour+""+time.minute+""+time.second + ".jpg";
				File myCaptureFile = new File(fileName);
				BufferedOutputStream bos;
				try 
				{ 		
					Log.i("123", "In camera takepic3  1");
					int resizeWidth = image_w;
					int resizeHeight = image_h;
					float scaleWidth = ((float)resizeWidth / bm.getWidth());
					float scaleHeight = ((float)resizeHeight / bm.getHeight());
					Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth, scaleHeight);
					matrix.postRotate(180);
					Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0,bm.getWidth(), bm.getHeight(), matrix, true);
					bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile)); 
					resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
					bos.flush();
					bos.close();
					resizedBitmap.recycle();
					
					resetCamera();
					Log.i("123", "In camera takepic3  2");
					Intent intent_send_pic = new Intent(); 
					Bundle bundle = new Bundle(); 
					bundle.putString("type", "0"); 
					bundle.putBoolean("isKusoMode", isKusoMode); 
					bundle.putString("img_path",fileName); 
					intent_send_pic.putExtras(bundle); 
					intent_send_pic.setClass(Takepic1.this, Graphcontour.class);
					startActivity(intent_send_pic); 
					Takepic1.this.finish();
				} 
				catch (Exception e) 
				{ Log.i("123", "In camera takepic2 Error: "+e.toString()); mRetake.run(); }
		}
	}; 
	
	/** After a failed capture: the preview again, the error, and a touch takes a new picture. */
	private final Runnable mRetake = new Runnable(){
		// resetCamera always leaves bIfPreview false, so initCamera opens the camera again here.
		public void run(){
			resetCamera();
			initCamera(screenOri);
			first=true;
			mTextView01.setText(getResources().getText(R.string.str_takepicerror).toString());
		}
	};
	
	/**
	 * True only when external storage is mounted; onCreate and both capture triggers check it.
	 */
	private boolean checkSDCard(){
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			return true;//有SD卡
		}else{
			return false;//無SD卡
		}
	}
	/**
	 * isLong picks LENGTH_LONG over LENGTH_SHORT.
	 */
	public void mMakeTextToast(String str, boolean isLong){
		if(isLong==true){
			Toast.makeText(this, str, Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Asks the media scanner to scan the Funpic folder on external storage so saved pictures can
	 * appear in the gallery.
	 */
	protected void onDestroy(){
		//通知媒體庫掃描 Funpic 目錄
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + Environment.getExternalStorageDirectory()+"/Funpic/")));
		super.onDestroy();
	}
}
