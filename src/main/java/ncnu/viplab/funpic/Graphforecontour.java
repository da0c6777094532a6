/*
 * Lets the user outline a region of a foreground photo with a finger, then pastes that region onto
 * a background photo and runs an inpainting step over the result. Creation and each resume decode
 * the foreground, choose portrait or landscape from its aspect, and build a MyView that stretches
 * the photo over the whole screen. Each stroke goes both to a visible red path and to an offscreen
 * white-on-black mask. The Next menu item, on a worker thread, saves that mask scaled back to
 * photo size, composites the two photos through it in combine_img, computes a signed distance map
 * and its gradient, and passes them to the inpainting march before opening Showresult with the
 * saved file. Any exception on that thread is routed through maphandler to a dialog that returns
 * to Funpic.
 */
package ncnu.viplab.funpic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class Graphforecontour extends Activity{
	private String resultpath = null;
	/**
	 * Pixel size of the foreground photo, set on each decode; saveImg scales the screen-sized mask
	 * to this size so that mask pixels line up with photo pixels in combine_img.
	 */
	private int image_w = 800, image_h = 480;
	private String imgurl = null;
	/**
	 * These two switches and B_radius are passed straight to the inpainting march; B_radius also
	 * limits the outer distance march in inpaint_img to 2*B_radius.
	 */
	private boolean dst_wt = true;
	private boolean lev_wt = true;
	private int B_radius = 5;
	/**
	 * Half-width of the gradient window; at 0, compute_gradient calls gradient rather than
	 * gradient_filter.
	 */
	private int N = 0;
	/**
	 * Until Next builds it with a time suffix, this holds only the bare folder path.
	 */
	private String uploadFilepath = null;
	private int intScreenY;
	private int intScreenX;
	private MyView graph = null;
	/**
	 * Set by Next's worker thread when the pipeline throws; its finally block reads and clears it
	 * to decide whether to post the error message.
	 */
	private boolean Iserror = false;
	private final Handler handler = new Handler();
	public static final int COLORTRANSFER_ERROR = 9521;
	private ProgressDialog myDialog;
	
	private String type = null;
	private Time time = new Time();
	private String foregroundPath=null;
	private String combine_img_path=null;
	private String combine_contour_path=null;

	private Paint mPaint1;
	private Paint mPaint;
	/**
	 * des covers the whole screen and source the whole photo, so onDraw stretches the photo to
	 * fill the screen whatever its aspect, and touch coordinates are screen pixels.
	 */
	private Rect des;
	private Rect source;

	//監聽退出按鈕
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch(keyCode){
			// Back to Takepic2
			case (KeyEvent.KEYCODE_BACK):
				// Reuses the incoming extras so Takepic2 gets back the same paths, with type put
				// back in.
				Intent intent = new Intent();
				intent.setClass(this, Takepic2.class);
				Bundle bundle = getIntent().getExtras();
	    		bundle.putString("type", type);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;   
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Item ids 0, 1 and 2 must match the cases in onOptionsItemSelected: reset, retake and next.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//建立Menu的Item		
		menu.add(0, 0, 0, R.string.str_resetgraph).setIcon(R.drawable.repaint);// Reset graph
		menu.add(1, 1, 1, R.string.str_back_Takepic1).setIcon(R.drawable.rephoto);// Back to take photo
		menu.add(2,2,2,R.string.str_next).setIcon(R.drawable.next); // Next
		return super.onCreateOptionsMenu(menu);
	}
	//callback handler
	Handler maphandler = new Handler()
	{  
		// maphandler is created with the activity on the main thread, so this runs there; the
		// worker thread sends COLORTRANSFER_ERROR here because the dialog has to be built on the
		// UI thread.
		@Override  
	    public void handleMessage(Message msg)
	    {  
	    	 try{
					switch (msg.what){
					case COLORTRANSFER_ERROR://Inpaint found some problems
						handler.post(mTasks);
						break;
					}
				}catch(Exception e){
					
				}
	        super.handleMessage(msg);  
	    }  
	};
	//Inpaint found some problems
	final Runnable mTasks=new Runnable(){
		@Override
		public void run()
		{
			// OK leaves for Funpic and finishes this activity, so the failed run is dropped rather
			// than retried.
			AlertDialog.Builder build=new AlertDialog.Builder(Graphforecontour.this);
			build.setTitle(R.string.str_inpaint_error);
			build.setMessage(R.string.str_inpaint_error);
			build.setPositiveButton("OK", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					Intent intent = new Intent();
					intent.setClass(Graphforecontour.this,Funpic.class);
					startActivity(intent);
					finish();
				}
			});
			build.show();
		}
	};
	@Override
	protected void onPause() {
		// onResume builds a new MyView with fresh bitmaps, so any strokes drawn before a pause are
		// lost. The bitmaps are recycled at destroy, as Next's thread may still read them.
		super.onPause();
	}
	@Override
	protected void onResume() {
		// Because onResume always follows onCreate, this view replaces the one onCreate built, and
		// it takes the decoded bitmap itself rather than a copy.
		Bitmap orgbitmap = BitmapFactory.decodeFile(foregroundPath);
		image_w = orgbitmap.getWidth();
		image_h = orgbitmap.getHeight();
		source = new Rect(0, 0, orgbitmap.getWidth(),orgbitmap.getHeight());
		
		// Only a width strictly below the height gives portrait; a square photo gets landscape.
		if(orgbitmap.getWidth()<orgbitmap.getHeight()){
			image_w = orgbitmap.getWidth();
			image_h = orgbitmap.getHeight();
			setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			intScreenX = dm.widthPixels; // 螢幕X    
			intScreenY = dm.heightPixels; // 螢幕Y
			
			des = new Rect(0, 0, intScreenX,intScreenY);
			Log.i("PORTRAIT", "PORTRAIT");
		}
		else{
			setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			intScreenX = dm.widthPixels; // 螢幕X    
			intScreenY = dm.heightPixels; // 螢幕Y
			
			des = new Rect(0, 0, intScreenX, intScreenY);
			Log.i("LANDSCAPE", "LANDSCAPE");
		}
		setpaint();
		graph = new MyView(this);	
		graph.bm = orgbitmap;
		setContentView(graph);
		super.onResume();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (graph != null) {
			switch (item.getItemId()) {
			case 0:// repaint
				// Resetting mPath clears the red strokes on screen and makes Next refuse to run;
				// painting mCanvas1 black wipes the mask that saveImg writes.
				graph.mPath.reset();
				graph.mCanvas1.drawARGB(255, 0, 0, 0);
				graph.invalidate();
				break;
			case 1:// ReTakephoto
				Intent intent = new Intent();
				intent.setClass(Graphforecontour.this,Takepic2.class);
				Bundle bundle = getIntent().getExtras();
	    		bundle.putString("type", type);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
			case 2:
				// Combine and inpaint the images in the background
				if (!graph.mPath.isEmpty()) {
						Iserror = false;
						myDialog = ProgressDialog.show(Graphforecontour.this,"", getString(R.string.str_colortransfer),true);
						time.setToNow();
						// All four paths get the same time suffix so the files of one run share a
						// stem, and only resultpath gets ".jpg". Hour, minute and second are not
						// zero-padded, so 9:05:07 becomes "957". Each tap of Next builds them anew
						// from their folders.
						resultpath=getString(R.string.str_save_result)+time.format3339(true)+"_"+time.hour+time.minute+time.second+".jpg";
						uploadFilepath=getString(R.string.str_combine_template_contour2)+time.format3339(true)+"_"+time.hour+time.minute+time.second;
						combine_img_path=getString(R.string.str_combine_image)+time.format3339(true)+"_"+time.hour+time.minute+time.second;
						combine_contour_path=getString(R.string.str_combine_image_contour)+time.format3339(true)+"_"+time.hour+time.minute+time.second;
						// The pipeline scans whole bitmaps pixel by pixel, so it runs off the UI
						// thread behind the progress dialog.
						new Thread() {
							@Override
							public void run() {
								try {
									// saveImg has to finish first, because combine_img decodes the
									// mask back from uploadFilepath; saveImg only logs its own
									// failures, so a missing mask shows up later as a null bitmap
									// and an exception here.
									graph.saveImg();	//Save drawn foreground contour
									combine_img(graph);
									Log.i("test", "inpaint ok");
									Log.i("test", "colortransfer ok");
									Intent intent = new Intent();
									Bundle bundle = new Bundle();
									bundle.putString("result", resultpath);
									intent.putExtras(bundle);

									intent.setClass(Graphforecontour.this, Showresult.class);
									startActivity(intent);
									finish();
								} catch (Exception e) {
									// Any exception, including the RuntimeException from save_img,
									// ends up here and leads to the error dialog instead of
									// Showresult.
									Iserror = true;
									e.printStackTrace();

								} finally {
									if (Iserror) {
										Iserror = false;
										Message m = new Message();
										m.what = COLORTRANSFER_ERROR;
										maphandler.sendMessage(m);
									}
									// exit dialog
									myDialog.dismiss();
								}
							}
						}.start();
						
							
				} else {
					Toast.makeText(Graphforecontour.this,
							getString(R.string.str_nopaint),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds the signed distance map: the inner march's value everywhere, replaced by the negated
	 * outer value where fcopy reports alive, and by zero where the outer march leaves a pixel
	 * faraway. fcopy is built from flagsin before the inner march runs.
	 */
	public float[][] inpaint_img(Bitmap combine_contour,Bitmap foreground_contour){
		float[][] values = new float[combine_contour.getWidth()][combine_contour.getHeight()];
		Flags flagsin = new Flags(combine_contour,foreground_contour,-1);//倒三角
		Flags fcopy = new Flags(flagsin);
		FastMarchingMethod fmm = new FastMarchingMethod(flagsin);
		fmm.execute();
		
		Flags flagsout = new Flags(combine_contour,foreground_contour,1);//正三角
		FastMarchingMethod fmmo = new FastMarchingMethod(flagsout);
		fmmo.execute(2*B_radius);
		
		// Later tests overwrite earlier ones, so a pixel that is both alive in fcopy and faraway
		// ends at 0.
		for(int i=0;i<values.length;i++){
			for(int j=0;j<values[0].length;j++){
				values[i][j]=flagsin.value(i, j);
				
				if(fcopy.alive(i, j))
					values[i][j]=-flagsout.value(i, j);
				if(flagsout.faraway(i, j))
					values[i][j]=0;
				
			}
		}
		return values;
	}
	
	/**
	 * Every loop index runs over background's size and is also used on background_contour, the
	 * mask and bm, so all four must be at least that large or getPixel throws.
	 */
	public void combine_img(Graphforecontour.MyView myview)
	{	
		int r=0,g=0,b=0;
		int tmp=0;
		Bundle b2 = getIntent().getExtras();
		Bitmap background = BitmapFactory.decodeFile(b2.getString("img_path")); 
		Bitmap background_contour = BitmapFactory.decodeFile(b2.getString("combine")); 
		Bitmap foreground_contour = BitmapFactory.decodeFile(uploadFilepath); 
		Bitmap combine_contour = Bitmap.createBitmap(background_contour.getWidth(), background_contour.getHeight(), Bitmap.Config.ARGB_8888);
		Bitmap combine_img = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
		
		for(int i=0;i<background.getWidth() ;i++){
			for(int j=0;j<background.getHeight() ;j++){				
				//get contour
				tmp = background_contour.getPixel(i, j) & 0x000000ff;
				if(tmp <= 100)
				{
					combine_contour.setPixel(i, j, Color.rgb(255, 255, 255));
				}
				else
				{
					combine_contour.setPixel(i, j, Color.rgb(0, 0, 0));
				}
				
				tmp = foreground_contour.getPixel(i, j);
				b = tmp & 0x000000ff;
				g = (tmp >> 8) & 0x000000ff;
				r = (tmp >> 16) & 0x000000ff;
				// The mask went through JPEG at quality 80, so its white need not stay at exactly
				// 255; any pixel with all three channels at 200 or above counts as inside the
				// outline.
				if(r>=200 && g>=200 && b>=200)
				{					
					// Inside the outline the pixel comes from the foreground photo, and the
					// contour map is forced white there, overriding the value just set from the
					// background contour.
					tmp=myview.bm.getPixel(i,j);
					combine_contour.setPixel(i, j, Color.rgb(255, 255, 255));
					r = (tmp >> 16) & 0x000000ff;
					g = (tmp >> 8) & 0x000000ff;
					b = tmp & 0x000000ff;
					// Color.rgb rebuilds the pixel fully opaque, dropping any alpha of the source.
					combine_img.setPixel(i, j, Color.rgb(r, g, b));
				}
				else
				{
					tmp = background.getPixel(i, j);
					r = (tmp >> 16) & 0x000000ff;
					g = (tmp >> 8) & 0x000000ff;
					b = tmp & 0x000000ff;
					combine_img.setPixel(i, j, Color.rgb(r, g, b));
				}
			}
		}
	
		// The composite and the contour map are saved before inpainting changes combine_img.
		save_img(combine_img_path,combine_img);
		save_img(combine_contour_path,combine_contour);

		float[][] grad_x;
		float[][] grad_y;
		float[][] dist;
		dist = compute_distance(combine_contour,foreground_contour);
		Log.i("step", "compute_distance ok");
		grad_x = new float[dist.length][dist[0].length];
		grad_y = new float[dist.length][dist[0].length];
		

		// grad_x and grad_y start at zero, and compute_gradient writes only their interior.
		compute_gradient(dist,grad_x,grad_y);
		Log.i("step", "compute_gradient ok");
		Flags flags=new Flags(combine_contour,foreground_contour,-1);
		// The march is handed combine_img, which is saved to resultpath next, so whatever it
		// writes there ends up in the result file.
		inpaint(flags,combine_img,grad_x,grad_y,dist,B_radius,dst_wt,lev_wt);
		Log.i("step", "inpaint ok");
		save_img(resultpath,combine_img);
    	// Recycling comes last, after every save has read the bitmaps.
    	background.recycle();
    	combine_img.recycle();
    	background_contour.recycle();
    	foreground_contour.recycle();
    	combine_contour.recycle();
	}
	
	
	private void inpaint(Flags flags, Bitmap combine_img, float[][] grad_x,
			float[][] grad_y, float[][] dist, int b_radius, boolean dst_wt,
			boolean lev_wt) {
		ModifiedFastMarchingMethod mfmm=new ModifiedFastMarchingMethod(flags);
		mfmm.setvariable(combine_img,grad_x,grad_y,dist,b_radius,dst_wt,lev_wt);
		
		mfmm.execute();
	}
	/**
	 * Only the interior is filled: i and j run from N+1 up to size-2-N, so the i+p+1 and j+q+1
	 * reads in gradient stay inside the array, and the border keeps its zero.
	 */
	private void compute_gradient(float[][] dist, float[][] grad_x,
			float[][] grad_y) {
		int width = dist.length;
		int height = dist[0].length;
		int i,j;
		
		
		if(N!=0)
		for(i=N+1;i<width-1-N;i++)
			for(j=N+1;j<height-1-N;j++){
				gradient_filter(dist,i,j,grad_x,grad_y);
			}
		else
			for(i=N+1;i<width-1-N;i++)
				for(j=N+1;j<height-1-N;j++){
					gradient(dist,i,j,grad_x,grad_y);
				}
				
	}
	private void gradient_filter(float[][] dist, int i, int j,
			float[][] grad_x, float[][] grad_y) {
		
	}
	/**
	 * Sums forward differences of dist over the window, divides the sums by SZ = 2N+1, and scales
	 * the vector to unit length when its length exceeds 1e-5: for gx 3 and gy 4, r is 5 and the
	 * stored gradient is 0.6, 0.8. Below that threshold the vector is stored unscaled, which
	 * avoids dividing by a value near zero.
	 */
	private void gradient(float[][] dist, int i, int j, float[][] grad_x,
			float[][] grad_y) {
		
		int p,q;
		float ci=0,cj=0,gx,gy,r,SZ;
		
		for(p=-N/2;p<=N/2;p++)
			for(q=-N/2;q<N/2;q++){
				ci+=dist[i+p+1][j+q]-dist[i+p][j+q];
				cj+=dist[i+p][j+q+1]-dist[i+p][j+q];
			}
		SZ=(N*2+1);
		gx=ci/SZ;
		gy=cj/SZ;
		r=(float) Math.sqrt(gx*gx+gy*gy);
		if(r>1e-5){
			gx/=r;
			gy/=r;
		}
		grad_x[i][j]=gx;
		grad_y[i][j]=gy;
	}
	/**
	 * Builds the same map as inpaint_img, but its local B_radius of 5 shadows the field, so
	 * changing the field does not change the outer march limit here.
	 */
	private float[][] compute_distance(Bitmap combine_contour ,Bitmap foreground_contour) {
		int B_radius=5;
		float[][] values = new float[combine_contour.getWidth()][combine_contour.getHeight()];
		Flags flagsin = new Flags(combine_contour,foreground_contour,-1);//倒三角
		Flags fcopy = new Flags(flagsin);
		FastMarchingMethod fmm = new FastMarchingMethod(flagsin);
		fmm.execute();
		Log.i("step", "FastMarchingMethod 1 ok");
		Flags flagsout = new Flags(combine_contour,foreground_contour,1);//正三角
		FastMarchingMethod fmmo = new FastMarchingMethod(flagsout);
		fmmo.execute(2*B_radius);
		Log.i("step", "FastMarchingMethod 2 ok");
		
		for(int i=0;i<values.length;i++){
			for(int j=0;j<values[0].length;j++){
				values[i][j]=flagsin.value(i, j);
				
				if(fcopy.alive(i, j))
					values[i][j]=-flagsout.value(i, j);
				if(flagsout.faraway(i, j))
					values[i][j]=0;
				
			}
		}
		return values;
	}

	/**
	 * Writes JPEG at quality 80 whatever the extension, so the stems without an extension hold
	 * JPEG data too.
	 */
	public void save_img(String path, Bitmap mBitmap)
    {
    	try
    	{
    		File myCaptureFile = new File(path); // 檔案完整路徑  
    		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));  
    		mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos); // 畫質
    		bos.flush();  
    		bos.close();
    	}
    	catch(Exception e)
    	{
    		Log.e("TAG", e.getMessage());
    		// Next's thread shows the inpaint error rather than a result without its file.
    		throw new RuntimeException(e);
    	}
    	
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestFeature has to come before any content is set, which setContentView does further
        // down.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
		
		Bundle b = this.getIntent().getExtras();
		type = b.getString("type"); 
		
		// These are bare folder paths; Next replaces each one with a time-stamped file path before
		// anything is written.
		uploadFilepath = getString(R.string.str_combine_template_contour2);	
		combine_img_path = getString(R.string.str_combine_image);
		combine_contour_path = getString(R.string.str_combine_image_contour);
		foregroundPath= getIntent().getExtras().getString("foreground");
		//建立存結果圖的資料夾
		File f = new File(getString(R.string.str_save_result));
		// Creates the result folder so that save_img can open resultpath inside it.
		if(!f.exists()){
			f.mkdirs();
		}
		resultpath = getString(R.string.str_save_result);
		Bitmap orgbitmap = BitmapFactory.decodeFile(foregroundPath);
		image_w = orgbitmap.getWidth();
		image_h = orgbitmap.getHeight();
		source = new Rect(0, 0, orgbitmap.getWidth(),orgbitmap.getHeight());
		
		if(orgbitmap.getWidth()<orgbitmap.getHeight()){
			image_w = orgbitmap.getWidth();
			image_h = orgbitmap.getHeight();
			setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			intScreenX = dm.widthPixels; // 螢幕X    
			intScreenY = dm.heightPixels; // 螢幕Y
			
			des = new Rect(0, 0, intScreenX,intScreenY);
			Log.i("PORTRAIT", "PORTRAIT");
		}
		else{
			setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			intScreenX = dm.widthPixels; // 螢幕X    
			intScreenY = dm.heightPixels; // 螢幕Y
			
			des = new Rect(0, 0, intScreenX, intScreenY);
			Log.i("LANDSCAPE", "LANDSCAPE");
		}
		setpaint();
		graph = new MyView(this);	
		// Here the view gets a copy of the decoded bitmap, not the decoded bitmap itself.
		graph.bm = Bitmap.createBitmap(orgbitmap); 
		setContentView(graph);
		
		Toast.makeText(Graphforecontour.this,	getString(R.string.str_note_graphcontour),Toast.LENGTH_SHORT).show();
	}
			
	
	//紀錄筆觸
	private void setpaint(){
		// mPaint1 fills, so on the black mask an outline becomes a solid white region; mPaint
		// draws the thin red stroke shown on screen.
		mPaint1 = new Paint();
		mPaint1.setColor(Color.WHITE);   // for imgedpen
		mPaint1.setStyle(Paint.Style.FILL);
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.RED);   // for penRED
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(5);
	}
	@Override
	protected void onDestroy() {
		//通知 Gallery 掃描資料夾
		sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
				Uri.parse("file://"+Environment.getExternalStorageDirectory()+"/Funpic/") 
		));	
		// bm, mBitmap and mBitmap1 are recycled only here, after the broadcast asking the media
		// scanner to index the Funpic folder.
		graph.bm.recycle();
		graph.mBitmap.recycle();
		graph.mBitmap1.recycle();
		super.onDestroy();
	}
	
	@SuppressWarnings("unused")
	public class MyView extends View{
		private Bitmap bm;
		private static final float TOUCH_TOLERANCE = 4;
		private Context current;
		private Bitmap  mBitmap;
		private Bitmap  mBitmap1;
		private Canvas  mCanvas;//編輯畫布
		private Canvas  mCanvas1;
		private Path    mPath;
		private Paint   mBitmapPaint;
		private float mX, mY;
		
		public MyView(Context c) {
			super(c);
			current = c;		
			// Both offscreen bitmaps take the screen size read just before the view is built, so
			// intScreenX and intScreenY must already be set.
			mBitmap = Bitmap.createBitmap(intScreenX, intScreenY, Bitmap.Config.ARGB_8888);
			mBitmap1 = Bitmap.createBitmap(intScreenX, intScreenY, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			mCanvas1 = new Canvas(mBitmap1);
			mCanvas1.drawARGB(255, 0, 0, 0);
			mPath = new Path();
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);		
			
		}
		
	
		
		@Override   
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		    super.onSizeChanged(w, h, oldw, oldh);
		}
		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(0xFFAAAAAA);
			if(bm !=null)
			{//畫編輯時的背景圖片
				canvas.drawBitmap(bm, source, des,mBitmapPaint);
				//畫筆觸紅線
				
				canvas.drawPath(mPath, mPaint);
			}
		}
		
		private void touch_start(float x, float y) {
		    mPath.moveTo(x, y);
		    mX = x;
		    mY = y;
		}
		private void touch_move(float x, float y) {
		    float dx = Math.abs(x - mX);
		    float dy = Math.abs(y - mY);
		    // Moves under 4 pixels on both axes are ignored; otherwise the curve is drawn to the
		    // midpoint with the last point as control. From (10,10) to (20,12), dx is 10, so
		    // quadTo(10,10,15,11) runs and the last point becomes (20,12).
		    if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
		        mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
		        mX = x;
		        mY = y;
		    }
		}
		private void touch_up() {
		    // mPath is never reset here, so it holds every stroke since the last reset, and each
		    // release redraws all of them onto both canvases.
		    mPath.lineTo(mX, mY);
		    // commit the path to our offscreen
		    mCanvas.drawPath(mPath, mPaint);
		    mCanvas1.drawPath(mPath, mPaint1);
			Toast.makeText(current,	getString(R.string.str_note_graphok),Toast.LENGTH_SHORT).show();
		}
		//save draw surface
		private void saveImg()
	    {
	    	try
	    	{
	    		File myCaptureFile = new File(uploadFilepath); // 檔案完整路徑  
	    		//調整bitmap 大小 image_w , image_h			 
				Matrix matrix = new Matrix();   
				// Scales screen pixels back to photo pixels: an 800x480 mask for a 1600x960 photo
				// gets factors 2 and 2.
				int resizeWidth = image_w;   
				int resizeHeight = image_h;     
				float scaleWidth = ((float)resizeWidth) / mBitmap1.getWidth();     
				float scaleHeight = ((float)resizeHeight) / mBitmap1.getHeight();     
				matrix.postScale(scaleWidth,scaleHeight);    
				Bitmap resizedBitmap = Bitmap.createBitmap(mBitmap1, 0, 0, mBitmap1.getWidth(), mBitmap1.getHeight(),matrix, true);
				
	    		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));  
	    		resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos); // 畫質
	    		bos.flush();  
	    		bos.close();
	    	}
	    	catch(Exception e)
	    	{
	    		Log.e("TAG", e.getMessage());
	    	}
	    	
	    }
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
		    float x = event.getX();
		    float y = event.getY();
		    switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		            touch_start(x, y);
		            invalidate();
		            break;
		        case MotionEvent.ACTION_MOVE:
		            touch_move(x, y);
		            invalidate();
		            break;
		        case MotionEvent.ACTION_UP:
		            touch_up();
		            invalidate();
		            break;
		    }
		    // Returning true keeps the MOVE and UP events of each gesture coming to this view.
		    return true;
		}
	}

}
