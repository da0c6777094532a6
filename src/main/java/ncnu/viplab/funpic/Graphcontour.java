/*
 * Shows a photo, whose path comes in the "img_path" extra, stretched over the whole screen and
 * lets the user trace regions on it with a finger. Each stroke is drawn red on screen and, scaled
 * by factorx and factory into photo coordinates, filled white into a black mask the size of the
 * photo. The Next menu item saves that mask as a JPEG, then combine makes photo pixels under the
 * white mask transparent, saves the rest as a PNG, and both file names go to Takepic2. onCreate
 * and onResume each decode the photo, set orientation, rectangles and scale factors, call setpaint
 * and then build a MyView, in that order because the MyView constructor sizes its bitmaps from
 * source. MyView also holds an edge-following routine that snaps stroke points to strong luma
 * gradients, links them into a boundary and flood-fills it, and the activity holds an HTTP upload
 * helper that keeps the server's reply in pid.
 */
package ncnu.viplab.funpic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images.ImageColumns;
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
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class Graphcontour extends Activity {
	/**
	 * mPaint strokes the red outline shown on screen; mPaint1 fills strokes white into the mask.
	 * Both are built by setpaint.
	 */
	private Paint    mPaint,mPaint1;
	/**
	 * source spans the whole decoded photo and des the whole display, so onDraw stretches the
	 * photo to the screen without keeping its aspect ratio.
	 */
	private Rect source,des;
	private int intScreenX, intScreenY;
    private String phototype=null;
    private final CharSequence[] items = {"拍照","取消"};
	private ProgressDialog myDialog;
	/**
	 * Request code that onActivityResult checks for.
	 */
	private int SELECT_IMAGE_ACTIVITY_REQUEST_CODE=0;
	/**
	 * Resource path used as the file-name prefix of the saved mask; onCreate also passes it to
	 * mkdirs.
	 */
	private String save_contour_name=null;
	private MyView graph=null;
	/**
	 * Photo pixels per screen pixel on each axis, used to map touch coordinates into mask and
	 * photo coordinates. For a 2048x1536 photo on a 1280x800 screen, factorx is 1.6 and factory
	 * 1.92, so a touch at (640,400) lands on photo pixel (1024,768).
	 */
	private float factorx=1,factory=1;
	/**
	 * pid stays "-1" until uploadfile gets a reply other than "error". uploadFileName prefixes the
	 * saved template name; the URL strings are read from resources in onCreate and photoPath is
	 * set in onActivityResult.
	 */
	private String str_url="",str_reference_url="",pid="-1",photoPath=null,uploadFileName=null,uploadFileName_background_img=null,str_mask_url;
	/**
	 * Read from the "isKusoMode" extra in onCreate and passed on to each activity this one starts.
	 */
	private Boolean isKusoMode=true;
	/**
	 * Reused by the Next thread to build the timestamp in saved file names.
	 */
	private Time time=new Time();
	private String img_path=null;
	
	@Override
	protected void onPause() {
		// onResume decodes the photo again and builds a new MyView, so strokes drawn before a
		// pause are lost. The bitmaps are recycled at destroy, as Next's save thread may still read
		// them.
		super.onPause();
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back returns to Takepic1 when the "type" extra was "0" and to Funpic otherwise,
			// handing back isKusoMode and finishing this activity; phototype must already be set
			// by onCreate.
			if(phototype.equals("0"))
			{
				Intent intent=new Intent();
				intent.setClass(Graphcontour.this,Takepic1.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("isKusoMode", isKusoMode);
				intent.putExtras(bundle);
				startActivity(intent);	
				finish();	
			}
			else
			{
				Intent intent=new Intent();
				intent.setClass(Graphcontour.this,Funpic.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("isKusoMode", isKusoMode);
				intent.putExtras(bundle);
				startActivity(intent);	
				finish();	
			}			
			break;
		}
		return super.onKeyDown(keyCode, event); 
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{			
		// Item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected: reset the drawing,
		// retake the photo, go on.
		menu.add(0, 0, 0, R.string.str_resetgraph).setIcon(R.drawable.repaint);
		menu.add(1, 1, 1, R.string.str_back_Takepic1).setIcon(R.drawable.rephoto);
		menu.add(2, 2, 2, R.string.str_next).setIcon(R.drawable.next);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}	
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Cursor cursor = null;

		// Only a successful reply to request code 0 is handled: the returned content Uri is
		// queried for its DATA column, and a non-null file path is kept in photoPath.
		if ((resultCode == RESULT_OK)&&(requestCode == SELECT_IMAGE_ACTIVITY_REQUEST_CODE)) 
		{
			try {			
					cursor = getContentResolver().query(data.getData(), null, null, null, null);
					if (cursor.moveToFirst()) {
						int idx = cursor.getColumnIndex(ImageColumns.DATA);
						String absoluteFilePath = cursor.getString(idx);
						if (absoluteFilePath != null) {
							photoPath= absoluteFilePath;
						}
					}
				} finally {
					if (cursor != null) 
					{
						cursor.close();
						// The progress dialog opened here is dismissed at once by a thread that
						// does nothing else.
						myDialog = ProgressDialog.show(Graphcontour.this, "", getString(R.string.str_colortransfer), true);
						new Thread() 
						{
							public void run() 
							{						
							    myDialog.dismiss();							    
							}						
						}.start();
					}
				}
		}
        super.onActivityResult(requestCode, resultCode, data);
    }   	
	
	@Override
	protected void onResume() {	
		Log.i("123","onResume Graph ");
        // Repeats the photo setup of onCreate, and it also runs right after onCreate, so at start
        // the photo is decoded and a MyView built twice; the last one is the one on screen. If
        // decoding returns null, graph, the rectangles and the factors keep their earlier values.
        Bitmap bitmap=BitmapFactory.decodeFile(getIntent().getExtras().getString("img_path")); 
        if(bitmap!=null)
        {
    		source=new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
            // Portrait is requested for photos taller than wide; square and wider photos get
            // landscape.
            if (bitmap.getWidth()<bitmap.getHeight())
            {
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		    DisplayMetrics dm = new DisplayMetrics(); 
    	    	getWindowManager().getDefaultDisplay().getMetrics(dm);    		    
    	    	intScreenX=dm.widthPixels;
    	    	intScreenY=dm.heightPixels;    		    
    	    	des=new Rect(0,0,intScreenX,intScreenY);    	  	    
    	    	Log.i("PORTRAIT","PORTRAIT");
            }
            else
            {
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	
    		    DisplayMetrics dm = new DisplayMetrics(); 
    	    	getWindowManager().getDefaultDisplay().getMetrics(dm);    		    
    	    	intScreenX=dm.widthPixels;
    	    	intScreenY=dm.heightPixels;		        	    	    	    
    	    	des=new Rect(0,0,intScreenX,intScreenY);	        	    	
    	    	Log.i("LANDSCAPE","LANDSCAPE");
            }            
    	    // Both factors divide the photo size by the display size read just above, matching the
    	    // des rectangle that onDraw stretches the photo into.
    	    factorx=(float)bitmap.getWidth()/intScreenX;    
    	    Log.i("LANDSCAPE",String.valueOf(factorx));
    	    factory=(float)bitmap.getHeight()/intScreenY;
    	    // The paints and source must be ready before MyView is built: its constructor sizes
    	    // the mask and contour bitmaps from source, and drawing uses both paints.
    	    setpaint();
        	graph=new MyView(this); 	 	        
        	// bm is assigned before setContentView so the first onDraw already has the photo;
        	// onDraw skips the photo and strokes while bm is null.
        	graph.bm=bitmap;
    	    setContentView(graph);
        }      	
       	super.onResume();    
	}	
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
			// Menu actions do nothing while no photo could be decoded and graph is still null.
			if(graph!=null)
			{
				switch (item.getItemId()) 
				{
				// Clears both stroke paths and the mask that they filled.
				case 0:
					graph.mPath.reset();
					graph.mPath1.reset();
					// Repainting opaque black restores the mask to the state the MyView
					// constructor gives it, so a later Next sees no region from the cleared
					// strokes.
					graph.mCanvas1.drawARGB(255, 0, 0, 0);
					graph.invalidate();
					break;	
				case 1:
					// Goes back to Takepic1 to take a new photo, keeping isKusoMode.
					Intent intent=new Intent();
					intent.setClass(Graphcontour.this,Takepic1.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("isKusoMode", isKusoMode);
					intent.putExtras(bundle);
					startActivity(intent);	
					finish();	
					break;	
				case 2:					
					// Next needs at least one stroke in photo coordinates; otherwise a toast asks
					// the user to draw.
					if(graph.mPath1.isEmpty()==false)
					{
						myDialog = ProgressDialog.show(Graphcontour.this, "", getString(R.string.str_wait), true);
						// Saving and compositing walk every photo pixel, so they run on a worker
						// thread behind the progress dialog, which the finally block closes
						// whether the work succeeds or throws.
						new Thread() 
						{
							public void run() 
							{
								try 
								{										
									time.setToNow();									
									// format3339(true) gives only the date; hour, minute and
									// second follow without padding, so 9:05:07 appends "957".
									String timeAndDate=time.format3339(true)+"_"+time.hour+time.minute+time.second;									
									String saveTemplateName=uploadFileName+timeAndDate+".png";				
									String saveUseOnCombinePhotoName=save_contour_name+timeAndDate;								
									// The mask is saved first, as JPEG under a name without
									// extension, and that name goes to Takepic2 as "combine"; the
									// PNG template name goes as "template".
									graph.saveImg(saveUseOnCombinePhotoName, graph.mBitmap1, Bitmap.CompressFormat.JPEG);
									// With false, combine writes the template file and returns
									// null, so its result is not kept; it overwrites contour pixel
									// by pixel from the mask and the photo.
									graph.combine(false,saveTemplateName);
									Log.i("123","case 2");
									Intent intent=new Intent();
									intent.setClass(Graphcontour.this,Takepic2.class);
									Bundle bundle = new Bundle();
									bundle.putString("type", phototype);
									bundle.putBoolean("isKusoMode", isKusoMode);
									bundle.putString("combine", saveUseOnCombinePhotoName);
									bundle.putString("template", saveTemplateName);	
									bundle.putString("img_path", img_path);
									intent.putExtras(bundle);
									// Takepic2 starts only after both files were written; an
									// exception while saving jumps to the catch block and the user
									// stays on this screen.
									startActivity(intent);
							    	finish();
								} 
						        catch (Exception e) 
						        {
							        e.printStackTrace();
						        }
								finally
								{
									myDialog.dismiss();		
								}																	
							}									
						}.start();																			
					}
					else
						Toast.makeText(Graphcontour.this, getString(R.string.str_nopaint), Toast.LENGTH_SHORT).show();
					break;								
				} 
			}
	    	return super.onOptionsItemSelected(item);		
	}

	private void showerror()
	{
		// Error dialog whose OK button moves on to Takepic2 with the type, mode and photo path,
		// but without the "combine" and "template" names that Next sends.
		AlertDialog.Builder build=new AlertDialog.Builder(Graphcontour.this);
		build.setTitle(R.string.str_upload_error);
		build.setMessage(R.string.str_upload_error);
		build.setPositiveButton("OK",new DialogInterface.OnClickListener() 
		{					
			public void onClick(DialogInterface dialog, int which) 
			{
				Intent intent=new Intent();
				intent.setClass(Graphcontour.this,Takepic2.class);
				Bundle bundle = new Bundle();
				bundle.putString("type", phototype);
				bundle.putBoolean("isKusoMode", isKusoMode);
				bundle.putString("img_path", img_path);
				intent.putExtras(bundle);
				startActivity(intent); 
				finish();
			}

		});	
		build.show();
	}	
	
	private boolean uploadfile(String actionUrl,String uploadfilename)
	{
		// Returns true and stores the reply in pid when the POST succeeds and the reply is not
		// "error"; any exception on the way yields false.
		boolean status=false;		
		try
		{
			Log.i("message",actionUrl);		
			String boundary = "*****";		
				URL url=new URL(actionUrl);							
				HttpURLConnection con=(HttpURLConnection)url.openConnection();		
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setUseCaches(false);
				con.setRequestMethod("POST");	
				con.setRequestProperty("Connection", "Keep-Alive");
				con.setRequestProperty("Charset", "UTF-8");
				con.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
				Log.i("message","1");
				con.getOutputStream();
				DataOutputStream ds = new DataOutputStream(con.getOutputStream());	
				FileInputStream fStream = new FileInputStream(uploadfilename);
				Log.i("message","2");
				// The file at uploadfilename is copied into the request body in chunks of up to
				// 1024 bytes.
				int bufferSize = 1024;
				byte[] buffer = new byte[bufferSize];
				int length = -1;
				while((length = fStream.read(buffer)) != -1)
				{
				  ds.write(buffer, 0 , length);
				}
				fStream.close();
				ds.flush();
				Log.i("message","3");
				// Asking for the input stream completes the request and waits for the reply, which
				// is then gathered in 1024-byte reads.
				InputStream is = con.getInputStream();
				StringBuffer b = new StringBuffer();
				
				byte [] bb = new byte [1024];
				while(is.read(bb)!=-1)
				{
					b.append(new String(bb));
				}				
				String message=new String(b);
				// the server reply is wrapped between these two markers
				int start=message.indexOf("乂");
				int end=message.indexOf("囧");
				// Keeps the text after the first start marker up to the first end marker, so a
				// reply holding 42 between them sets pid to "42". Without the end marker indexOf
				// gives -1 and substring throws, which the catch turns into false; without the
				// start marker the text runs from the beginning.
				message=message.substring(start+1, end);
				is.close();
				Log.i("message",message);
				ds.close();
				
				if(message.equals("error"))
					status=false;
				else
				{
					pid=message;
					status=true;
				}
		}
		catch (Exception e) 
		{			
			Log.i("message","error");
			status=false;
		}
		return status;
	}	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,  
			    WindowManager.LayoutParams.FLAG_FULLSCREEN);//隱藏狀態列
		// requestFeature must run before any content view is set, which is why it comes before the
		// setContentView further down; Android throws otherwise.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE); //隱藏標題列				
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);			
		
		// The two resource paths are created as folders when absent; the same strings later serve
		// as prefixes of the saved file names.
		File templateFile= new File(getString(R.string.str_photo_contour));		
        if(!templateFile.exists()) 
        {
        	templateFile.mkdirs();				        	
        }
		File combine_templateFile= new File(getString(R.string.str_combine_template_contour1));		
        if(!combine_templateFile.exists()) 
        {
        	combine_templateFile.mkdirs();				        	
        }			
        
		// The starting intent must carry extras: img_path, type and isKusoMode are all read from
		// them.
		img_path=getIntent().getExtras().getString("img_path");     		
		save_contour_name=getString(R.string.str_combine_template_contour1);		
		uploadFileName=getString(R.string.str_photo_contour);
		uploadFileName_background_img=getString(R.string.str_sub_background);
		str_url=getResources().getString(R.string.str_uploadurl);
		str_reference_url=getResources().getString(R.string.str_reference_uploadurl);
		str_mask_url=getString(R.string.str_mask_url);
	    phototype=getIntent().getExtras().getString("type");    
        // If decoding fails no view is set, graph stays null, and only the toast below appears.
        Bitmap bitmap=BitmapFactory.decodeFile(img_path); 
        if(bitmap!=null)
        {
    		source=new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());        	        
            if (bitmap.getWidth()<bitmap.getHeight())
            {
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		    DisplayMetrics dm = new DisplayMetrics(); 
    	    	getWindowManager().getDefaultDisplay().getMetrics(dm);    		    
    	    	intScreenX=dm.widthPixels;
    	    	intScreenY=dm.heightPixels;    		    
    	    	des=new Rect(0,0,intScreenX,intScreenY);    	  	    
    	    	Log.i("PORTRAIT","PORTRAIT");
            }
            else
            {
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	
    		    DisplayMetrics dm = new DisplayMetrics(); 
    	    	getWindowManager().getDefaultDisplay().getMetrics(dm);    		    
    	    	intScreenX=dm.widthPixels;
    	    	intScreenY=dm.heightPixels;		        	    	    	    
    	    	des=new Rect(0,0,intScreenX,intScreenY);	        	    	
    	    	Log.i("LANDSCAPE","LANDSCAPE");
            }            
    	    factorx=(float)bitmap.getWidth()/intScreenX;    
    	    Log.i("LANDSCAPE",String.valueOf(factorx));
    	    factory=(float)bitmap.getHeight()/intScreenY;
    	    setpaint();
        	graph=new MyView(this); 	 	        
        	graph.bm=bitmap;
    	    setContentView(graph);
        }    
	    Toast.makeText(Graphcontour.this, getString(R.string.str_note_graphcontour), Toast.LENGTH_SHORT).show();	        	   
	    isKusoMode=getIntent().getExtras().getBoolean("isKusoMode");
	}
		
	private void setpaint()
	{
		// mPaint1 fills, so each stroke path is filled as a closed region on the mask instead of
		// being outlined.
		mPaint1 = new Paint();		
		mPaint1.setColor(Color.WHITE);
		mPaint1.setStyle(Paint.Style.FILL);
		
        mPaint = new Paint();
        // Red 5-pixel round-capped stroke with anti-aliasing for the line the user sees; it works
        // in screen coordinates and only draws on the view.
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(5);		
	}	
	
	@Override
	protected void onDestroy() {		    
	    // Asks the media scanner to scan the Funpic folder on external storage so newly saved
	    // images get indexed.
	    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
	    		Uri.parse("file://"+Environment.getExternalStorageDirectory()+"/Funpic/"))); 
		// graph is null when the photo could not be decoded.
		if(graph!=null)
		{
			graph.bm.recycle();
			graph.contour.recycle();
		}
		super.onDestroy();
	}	
	
	/**
	 * View that draws the stretched photo with the on-screen strokes and records each stroke
	 * twice, in screen space for display and scaled into photo space for the mask. It owns the
	 * mask, the contour bitmap and the point lists used by contourextraction.
	 */
	public class MyView extends View {
		/**
		 * Minimum move in screen pixels, on either axis, before touch_move adds a segment.
		 */
		private  final static  float TOUCH_TOLERANCE = 4;        
        private Context current;
        private float mX, mY;  
        private Path mPath;
        /**
         * mPath is in screen coordinates and drawn by onDraw; mPath1 holds the same strokes in
         * photo coordinates and is what touch_up fills into the mask.
         */
        private Path mPath1;
        private Paint mBitmapPaint;
        /**
         * Mask the size of the photo: opaque black, with every finished stroke filled white.
         * combine treats only pure white pixels as inside.
         */
        private Bitmap mBitmap1;
        private Canvas mCanvas1;
        private Bitmap bm;
        /**
         * Same size as the photo; contourextraction marks boundary and filled pixels white in it,
         * and combine overwrites each of its pixels with the cut-out.
         */
        private Bitmap contour;
        private boolean IsDraw=false;
        /**
         * Stroke points in photo coordinates, one per accepted touch event, truncated to whole
         * pixels; contourextraction reads and then clears them.
         */
        private List<Integer> pointx_user = new ArrayList<Integer>();
        private List<Integer> pointy_user = new ArrayList<Integer>();        
        /**
         * Stroke points after snapping to the strongest nearby gradient; contourextraction links
         * and averages them.
         */
        private List<Integer> contourx_user = new ArrayList<Integer>();
        private List<Integer> contoury_user = new ArrayList<Integer>();
               
        public MyView(Context c) 
        { 
            super(c); 
            current=c;     
            // Both bitmaps take the photo's size from source, which the activity must set before
            // constructing the view.
            mBitmap1 = Bitmap.createBitmap(source.width(), source.height(), Bitmap.Config.ARGB_8888);  
            contour = Bitmap.createBitmap(source.width(), source.height(), Bitmap.Config.ARGB_8888);  
            mCanvas1 = new Canvas(mBitmap1);
            // The mask starts opaque black, and combine keeps the photo's colour for every
            // non-white pixel, so everything outside the strokes stays in the template.
            mCanvas1.drawARGB(255, 0, 0, 0);             
            mPath = new Path();
            mPath1 = new Path();
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        }
                
        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) 
        {
            super.onSizeChanged(w, h, oldw, oldh);                   
        }         
               
        @Override 
        protected void onDraw(Canvas canvas) 
        { 
        	// The grey fill shows only where nothing is drawn over it; the photo is stretched from
        	// source to des and the screen-space stroke drawn on top.
        	canvas.drawColor(0xFFAAAAAA);
            if(bm!=null)
            {
                canvas.drawBitmap(bm, source,des , mBitmapPaint);      
                canvas.drawPath(mPath, mPaint);
            }            
        } 
               
        private void touch_start(float x, float y) {            
            // Starts a new sub-path in both paths, scaled for mPath1, and records the first point
            // in photo coordinates.
            mPath.moveTo(x, y);  
            mPath1.moveTo(x*factorx, y*factory); 
            mX = x;
            mY = y;
            pointx_user.add((int) (x*factorx));
            pointy_user.add((int) (y*factory));
        }
               
        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            // Moves shorter than TOUCH_TOLERANCE on both axes are dropped without updating mX and
            // mY, so the next event is measured from the last accepted point: from (100,100) a
            // move to (103,102) is ignored, one to (104,102) is taken.
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) 
            {
                // The last accepted point is the control point and the midpoint to the new point
                // the end, which smooths the line; mPath1 repeats this with every coordinate
                // scaled.
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                mPath1.quadTo(mX*factorx, mY*factory, (x*factorx+ mX*factorx)/2, (y*factory + mY*factory)/2);
                mX = x;
                mY = y;              
                // Records the new touch point, not the curve's midpoint, in photo coordinates.
                pointx_user.add((int) (mX*factorx));
                pointy_user.add((int) (mY*factory));                                  
            }                       
        }           
               
        private void touch_up() 
        {
            // Ends the stroke at the last accepted point, not at the lift-off position.
            mPath.lineTo(mX, mY);  
            mPath1.lineTo(mX*factorx, mY*factory); 
            // All of mPath1 is filled again on each lift, earlier strokes included; the fill style
            // closes every stroke, so its enclosed area turns white in the mask.
            mCanvas1.drawPath(mPath1, mPaint1);
            Toast.makeText(current, getString(R.string.str_note_graphok), Toast.LENGTH_SHORT).show();
        }
                
        private void contourextraction()
        {        	       
        	// Snaps each stroke point to the strongest luma gradient within range pixels across
        	// the stroke, links neighbouring snapped points by a pixel walk that prefers strong
        	// gradients, then flood-fills from their average. It needs at least two recorded
        	// points, and every pixel examined, up to range plus one away from a point, must lie
        	// inside bm, as getPixel throws otherwise.
        	double mn=0;
        	int gradient_x=0,gradient_y=0,range=10;
        	int pointsize=pointx_user.size();      	
    		double[ ]  mask=new double[9];    						
        	//find every adapt point
    		for(int i=0;i<pointsize;i++)
        	{        		
        		int avgx_tmp=pointx_user.get(i),avgy_tmp=pointy_user.get(i);
        		double max=0,tmp_gradient=0;
        		int flag=0,index_x=-1,index_y=-1;
        		if(i==0)
        		{
        			if(Math.abs(pointx_user.get(i+1)-pointx_user.get(pointsize-1))<=1)
                		flag=0;//x的方向疊合(直線的切線斜率不存在）****
        			else if(Math.abs(pointy_user.get(i+1)-pointy_user.get(pointsize-1))<=1)
                		flag=1;//y的方向沒變
           			else
           			{
           				// mn is the slope perpendicular to the neighbour chord: if the neighbours
           				// differ by dx=4 and dy=2, the chord slope is 0.5 and mn is -2. Flags 0
           				// and 1 cover chords within one pixel of vertical or horizontal, where
           				// this slope would be zero or infinite.
           				flag=2;
           				mn=-1/((double)(pointy_user.get(i+1)-pointy_user.get(pointsize-1))
   						/(pointx_user.get(i+1)-pointx_user.get(pointsize-1)));           				           			        	                		
           			}                		
        		}
        		else if(i==pointsize-1)
        		{
        			if(Math.abs(pointx_user.get(0)-pointx_user.get(i-1))<=1)
                		flag=0;//x的方向疊合(直線的切線斜率不存在）****
        			else if(Math.abs(pointy_user.get(0)-pointy_user.get(i-1))<=1)
                		flag=1;//y的方向沒變
           			else
           			{
           				flag=2;
           				mn=-1/((double)(pointy_user.get(0)-pointy_user.get(i-1))
   						/(pointx_user.get(0)-pointx_user.get(i-1)));           				           			        	                		
           			}                		                			
        		}
        		else
        		{
        			if(Math.abs(pointx_user.get(i+1)-pointx_user.get(i-1))<=1)
                		flag=0;//x的方向疊合(直線的切線斜率不存在）****
        			else if(Math.abs(pointy_user.get(i+1)-pointy_user.get(i-1))<=1)
                		flag=1;//y的方向沒變
           			else
           			{
           				flag=2;
           				mn=-1/((double)(pointy_user.get(i+1)-pointy_user.get(i-1))
   						/(pointx_user.get(i+1)-pointx_user.get(i-1)));           				           			        	                		
           			}                		                			
        		}      			        		    		
        		//1.select 2*range+1 pixels perpendicular to the point
        		//go user_point find gradient
        		switch(flag)
        		{
        			case 0:
        				// Chord almost vertical: candidates lie on the point's row, from range
        				// pixels left to range pixels right.
        				for(int k=-range;k<=range;k++)
        				{		        						
            				//get gradient        					
        					for(int p=-1;p<=1;p++)
        						for(int q=-1;q<=1;q++)
        						{
        							// Each pixel of the 3x3 block is turned into luma with weights
        							// 0.3, 0.59 and 0.11; mask is filled with q as row and p as
        							// column.
        							int r= (bm.getPixel(avgx_tmp+k+p, avgy_tmp+q)>>(16))&0xFF;
        	                        int g= (bm.getPixel(avgx_tmp+k+p, avgy_tmp+q)>>(8))&0xFF;
        	                        int b= bm.getPixel(avgx_tmp+k+p, avgy_tmp+q)&0xFF;
        	                        mask[(q+1)*3+(p+1)]=r*0.3+g*0.59+b*0.11;
        						}            					
        					// The gradient strength is the root of the summed squares of two
        					// weighted differences over the 3x3 luma block, the same formula as
        					// findgradient.
        					tmp_gradient=Math.sqrt(Math.pow(-mask[0*3+0]-2*mask[0*3+2]-mask[1*3+0]+mask[2*3+0]+2*mask[2*3+1]+mask[2*3+2],2)+
        				    		   		Math.pow((-mask[0*3+0]+mask[0*3+2]-2*mask[1*3+0]+2*mask[1*3+2]-mask[2*3+0]+mask[2*3+2]),2));
        					// With <=, a later candidate wins a tie; since strengths are never
        					// negative and max starts at 0, the first candidate is always taken,
        					// so index_x cannot stay -1 here.
        					if(max<=tmp_gradient)
        					{
        						max=tmp_gradient;
        						index_x=avgx_tmp+k;
        						index_y=avgy_tmp;
        					}        					
        				} 
        				break;
        			case 1:
        				// Chord almost horizontal: candidates lie on the point's column, up to
        				// range pixels above and below.
        				for(int k=-range;k<=range;k++)
        				{		        						
            				//get gradient        					
        					for(int p=-1;p<=1;p++)
        						for(int q=-1;q<=1;q++)
        						{
        							int r= (bm.getPixel(avgx_tmp+p, avgy_tmp+k+q)>>(16))&0xFF;
        	                        int g= (bm.getPixel(avgx_tmp+p, avgy_tmp+k+q)>>(8))&0xFF;
        	                        int b= bm.getPixel(avgx_tmp+p, avgy_tmp+k+q)&0xFF;
        	                        mask[(q+1)*3+(p+1)]=r*0.3+g*0.59+b*0.11;
        						}            					
        					tmp_gradient=Math.sqrt(Math.pow(-mask[0*3+0]-2*mask[0*3+2]-mask[1*3+0]+mask[2*3+0]+2*mask[2*3+1]+mask[2*3+2],2)+
        				    		   		Math.pow((-mask[0*3+0]+mask[0*3+2]-2*mask[1*3+0]+2*mask[1*3+2]-mask[2*3+0]+mask[2*3+2]),2));
        					if(max<=tmp_gradient)
        					{
        						max=tmp_gradient;
        						index_x=avgx_tmp;
        						index_y=avgy_tmp+k;
        					}        					
        				} 
        				break;
        			case 2:
        				// General case: of the 21 by 21 offsets, only those within one pixel
        				// vertically of the line l = k*mn are tested. With mn=-2 and k=1, l runs
        				// from -3 to -1; k=0 always admits l from -1 to 1, so a candidate is
        				// always found.
        				for(int k=-range;k<=range;k++)
        				{ 
        					for(int l=-range;l<=range;l++)
        					{
        						if(avgy_tmp+l<=(k*mn+avgy_tmp+1)&&avgy_tmp+l>=(k*mn+avgy_tmp-1))
        						{    					
            				//get gradient        					
        							for(int p=-1;p<=1;p++)
        								for(int q=-1;q<=1;q++)
        								{
        									int r= (bm.getPixel(avgx_tmp+k+p, avgy_tmp+l+q)>>(16))&0xFF;
        	                                int g= (bm.getPixel(avgx_tmp+k+p, avgy_tmp+l+q)>>(8))&0xFF;
        	                                int b= bm.getPixel(avgx_tmp+k+p, avgy_tmp+l+q)&0xFF;
        	                                mask[(q+1)*3+(p+1)]=r*0.3+g*0.59+b*0.11;
        								}            								        								            							
        							tmp_gradient=Math.sqrt(Math.pow(-mask[0*3+0]-2*mask[0*3+2]-mask[1*3+0]+mask[2*3+0]+2*mask[2*3+1]+mask[2*3+2],2)+
     				    		   		Math.pow((-mask[0*3+0]+mask[0*3+2]-2*mask[1*3+0]+2*mask[1*3+2]-mask[2*3+0]+mask[2*3+2]),2)); 
        							if(max<=tmp_gradient)
        							{
        								max=tmp_gradient;
        								index_x=avgx_tmp+k;
        								index_y=avgy_tmp+l;
        							}        							
        						}
        					}
        				}
        				break;
        		}        		
        		if(index_x!=-1)
        		{
                	contourx_user.add(index_x);
                	contoury_user.add(index_y);
        		}
           		
        	} 
        	Log.i("step","find point ok");     
        	//contour find
    		for(int i=0;i<contourx_user.size();i++)
    		{ 
    			// Each snapped point is walked to the next and the last one back to the first, so
    			// the marked boundary closes. start holds the x and end the y of the walking
    			// pixel; gradient_x and gradient_y hold the target.
    			int start=0,end=0; 		
    			double max=0,tmp_gradient=0,tmp_gradient_1=0,tmp_gradient_2=0;
    			if(i!=contourx_user.size()-1)
    			{
	    			start=contourx_user.get(i);
	    			end=contoury_user.get(i);
	    			gradient_x=contourx_user.get(i+1);
	    			gradient_y=contoury_user.get(i+1);	    			
    			}
    			else
    			{
	    			start=contourx_user.get(i);
	    			end=contoury_user.get(i);
	    			gradient_x=contourx_user.get(0);
	    			gradient_y=contoury_user.get(0);    				
    			}
    			// The walk stops once the pixel is within one pixel of the target on both axes.
    			while(start<gradient_x-1||start>gradient_x+1||end>gradient_y+1||end<gradient_y-1)
    			{
    				// The signs of change and change1 pick a branch that compares three neighbours
    				// stepping toward the target and moves to the strongest; for a pixel 5 right
    				// of and 3 below the target, the left, up-left and up neighbours are compared.
    				int change=start-gradient_x,change1=end-gradient_y;
    				int start_1=start,end_1=end;
    				if(change>0&&change1>0)
    				{
	    				tmp_gradient=findgradient(start-1,end);
	    				tmp_gradient_1=findgradient(start-1,end-1);
	    				tmp_gradient_2=findgradient(start,end-1);
	    				// The first candidate beats the second only when strictly greater; the
	    				// third then replaces the winner only when strictly greater than it.
	    				if(tmp_gradient>tmp_gradient_1)
	    				{
	    					max=tmp_gradient;
	    					start=start_1-1;
	    					end=end_1;
	    				}
	    				else
	    				{
	    					max=tmp_gradient_1;
	    					start=start_1-1;
	    					end=end_1-1;
	    				}
	    				if(max<tmp_gradient_2)
	    				{
	    					start=start_1;
	    					end=end_1=end_1-1;			
	    				}    					
    				}
    				else if(change>0&&change1==0)
    				{
	    				// Same row as the target: all three candidates step left, with y staying
	    				// or moving one pixel up or down.
	    				tmp_gradient=findgradient(start-1,end);
	    				tmp_gradient_1=findgradient(start-1,end-1);
	    				tmp_gradient_2=findgradient(start-1,end+1);
	    				if(tmp_gradient>tmp_gradient_1)
	    				{
	    					max=tmp_gradient;
	    					start=start_1-1;
	    					end=end;
	    				}
	    				else
	    				{
	    					max=tmp_gradient_1;
	    					start=start_1-1;
	    					end=end_1-1;
	    				}
	    				if(max<tmp_gradient_2)
	    				{
	    					start=start_1-1;
	    					end=end_1=end_1+1;			
	    				}    					
    				}
    				else if(change>0&&change1<0)
    				{
	    				tmp_gradient=findgradient(start-1,end);
	    				tmp_gradient_1=findgradient(start,end+1);
	    				tmp_gradient_2=findgradient(start-1,end+1);
	    				if(tmp_gradient>tmp_gradient_1)
	    				{
	    					max=tmp_gradient;
	    					start=start_1-1;
	    					end=end;
	    				}
	    				else
	    				{
	    					max=tmp_gradient_1;
	    					start=start_1;
	    					end=end+1;
	    				}
	    				if(max<tmp_gradient_2)
	    				{
	    					start=start_1-1;
	    					end=end_1+1;			
	    				}    					
    				}
    				else if(change==0&&change1>0)
    				{
	    				tmp_gradient=findgradient(start-1,end-1);
	    				tmp_gradient_1=findgradient(start,end-1);
	    				tmp_gradient_2=findgradient(start+1,end-1);
	    				if(tmp_gradient>tmp_gradient_1)
	    				{
	    					max=tmp_gradient;
	    					start=start_1-1;
	    					end=end_1-1;
	    				}
	    				else
	    				{
	    					max=tmp_gradient_1;
	    					start=start_1;
	    					end=end_1-1;
	    				}
	    				if(max<tmp_gradient_2)
	    				{
	    					start=start_1+1;
	    					end=end_1-1;			
	    				}    					
    				}
    				else if(change==0&&change1<0)
    				{
	    				tmp_gradient=findgradient(start+1,end+1);
	    				tmp_gradient_1=findgradient(start,end+1);
	    				tmp_gradient_2=findgradient(start-1,end+1);
	    				if(tmp_gradient>tmp_gradient_1)
	    				{
	    					max=tmp_gradient;
	    					start=start_1+1;
	    					end=end_1+1;
	    				}
	    				else
	    				{
	    					max=tmp_gradient_1;
	    					start=start_1;
	    					end=end_1+1;
	    				}
	    				if(max<tmp_gradient_2)
	    				{
	    					start=start_1-1;
	    					end=end_1+1;			
	    				}    					
    				}
    				else if(change<0&&change1>0)
    				{
	    				tmp_gradient=findgradient(start+1,end-1);
	    				tmp_gradient_1=findgradient(start+1,end);
	    				tmp_gradient_2=findgradient(start,end-1);
	    				if(tmp_gradient>tmp_gradient_1)
	    				{
	    					max=tmp_gradient;
	    					start=start_1+1;
	    					end=end_1-1;
	    				}
	    				else
	    				{
	    					max=tmp_gradient_1;
	    					start=start_1+1;
	    					end=end_1;
	    				}
	    				if(max<tmp_gradient_2)
	    				{
	    					start=start_1;
	    					end=end_1-1;			
	    				}    					
    				}
    				else if(change<0&&change1==0)
    				{
	    				tmp_gradient=findgradient(start+1,end-1);
	    				tmp_gradient_1=findgradient(start+1,end);
	    				tmp_gradient_2=findgradient(start+1,end+1);
	    				if(tmp_gradient>tmp_gradient_1)
	    				{
	    					max=tmp_gradient;
	    					start=start_1+1;
	    					end=end_1-1;
	    				}
	    				else
	    				{
	    					max=tmp_gradient_1;
	    					start=start_1+1;
	    					end=end_1;
	    				}
	    				if(max<tmp_gradient_2)
	    				{
	    					start=start_1+1;
	    					end=end_1+1;			
	    				}    					
    				}
    				else if(change<0&&change1<0)
    				{
	    				tmp_gradient=findgradient(start,end+1);
	    				tmp_gradient_1=findgradient(start+1,end);
	    				tmp_gradient_2=findgradient(start+1,end+1);
	    				if(tmp_gradient>tmp_gradient_1)
	    				{
	    					max=tmp_gradient;
	    					start=start_1;
	    					end=end_1+1;
	    				}
	    				else
	    				{
	    					max=tmp_gradient_1;
	    					start=start_1+1;
	    					end=end_1;
	    				}
	    				if(max<tmp_gradient_2)
	    				{
	    					start=start_1+1;
	    					end=end_1+1;			
	    				}    					
    				}    
    				// Every pixel stepped onto is marked white; the snapped points themselves are
    				// not marked by this loop.
    				contour.setPixel(start, end, Color.WHITE);
    			}
    		}
    		//fill region from the centroid of the contour points
    		int start=0,end=0;
    		// start and end now sum the snapped coordinates, and integer division gives the fill
    		// seed: (10,20), (30,40) and (20,60) give (20,40).
    		for(int i=0;i<contourx_user.size();i++)
    		{
    			start+=contourx_user.get(i);
    			end+=contoury_user.get(i);    				
    		}    			
    		// The recorded stroke points are cleared before filling; the snapped lists are kept.
    		pointx_user.clear();
    		pointy_user.clear();
    		fillregion(start/contourx_user.size(), end/contourx_user.size());
        }
                
        private void fillregion(int wx,int wy)
        {
            // Breadth-first 4-neighbour fill over contour with parallel x and y queues. A pixel
            // counts as unfilled when its low (blue) byte is 0 and is set white as it is queued,
            // so it is not queued again and the white boundary stops the spread; an open boundary
            // lets the fill reach the bitmap edge, where getPixel throws.
            Queue<Integer> qx = new LinkedList<Integer>();
            Queue<Integer> qy = new LinkedList<Integer>();
            qx.add(wx);
            qy.add(wy);
            while (qx.size()!=0)
            {
            	int x=qx.poll(),y=qy.poll();         
            	if((contour.getPixel(x-1, y)&0xFF)==0)
            	{
            		qx.add(x-1);
            		qy.add(y);
            		contour.setPixel(x-1, y, Color.WHITE);
             	}             		
            	if((contour.getPixel(x+1, y)&0xFF)==0)
            	{
            		qx.add(x+1);
            		qy.add(y);
            		contour.setPixel(x+1, y, Color.WHITE);
            	}             		
            	if((contour.getPixel(x, y-1)&0xFF)==0)
            	{
            		qx.add(x);
            		qy.add(y-1);
            		contour.setPixel(x, y-1, Color.WHITE);
            	}
            	if((contour.getPixel(x, y+1)&0xFF)==0)
            	{
            		qx.add(x);
            		qy.add(y+1);
            		contour.setPixel(x, y+1, Color.WHITE);
            	} 
            }  
            // The filled contour is written as a JPEG to a fixed path on external storage; saveImg
            // throws if that fails.
            saveImg("/sdcard/FunPic/test.jpg", contour, Bitmap.CompressFormat.JPEG);
        } 
               
        private double findgradient(int x,int y)
        {
    		// Gradient strength at (x,y) from the 3x3 luma block around it, by the formula used
    		// inline in contourextraction; x and y must be at least one pixel inside bm.
    		double[ ]  mask=new double[9];   
				for(int p=-1;p<=1;p++)
    				for(int q=-1;q<=1;q++)
    				{
    					int r= (bm.getPixel(x+p, y+q)>>(16))&0xFF;
                        int g= (bm.getPixel(x+p, y+q)>>(8))&0xFF;
                        int b= bm.getPixel(x+p, y+q)&0xFF;
                        mask[(q+1)*3+(p+1)]=r*0.3+g*0.59+b*0.11;
    				}            					
				return Math.sqrt(Math.pow(-mask[0*3+0]-2*mask[0*3+2]-mask[1*3+0]+mask[2*3+0]+2*mask[2*3+1]+mask[2*3+2],2)+
		        				    		   		Math.pow((-mask[0*3+0]+mask[0*3+2]-2*mask[1*3+0]+2*mask[1*3+2]-mask[2*3+0]+mask[2*3+2]),2));
        }         	        
        	           
        private void findpoint()
        {
        }  
        	            	        
        private Bitmap combine(boolean Isweb,String saveFileName)
        {
                // Both branches rebuild contour from the mask and the photo: a pure white mask
                // pixel becomes fully transparent, any other takes the photo's colour at full
                // opacity. bm, mBitmap1 and contour share the photo's size because all come from
                // source.
                if(Isweb)
                {
                    // With Isweb, background_bm is built as the inverse: the photo's colour inside
                    // the strokes, opaque black outside, and it is returned to the caller.
                    Bitmap background_bm=Bitmap.createBitmap(contour);
                    int b,g,r,s_rgb,argb;                       
                    for(int i=0;i<contour.getWidth();i++)
                    {
                        for(int j=0;j<contour.getHeight();j++)
                        {
                            argb=mBitmap1.getPixel(i, j);     
                            s_rgb=bm.getPixel(i, j);     
                            b=argb&0xFF;
                            g=(argb>>8)&0xFF;
                            r=(argb>>16)&0xFF;
                            if ((r==255)&&(g==255)&&(b==255))
                            {
                                contour.setPixel(i,j,Color.argb(0, 255, 255, 255));
                                background_bm.setPixel(i,j,Color.argb(255,(s_rgb>>16)&0xFF,(s_rgb>>8)&0xFF,s_rgb&0xFF));
                            }
                            else
                            {
                                contour.setPixel(i,j,Color.argb(255,(s_rgb>>16)&0xFF,(s_rgb>>8)&0xFF,s_rgb&0xFF));
                                background_bm.setPixel(i,j,Color.argb(255,0,0,0));
                            }
                        }
                    }      
                    
                    // PNG keeps the alpha channel that marks the cut-out; the quality value 80 in
                    // saveImg has no effect on PNG.
                    saveImg(saveFileName, contour, Bitmap.CompressFormat.PNG);                     
                    return background_bm;                 	                    		
                }
                else
                {
                    int b,g,r,s_rgb,argb;                       
                    for(int i=0;i<contour.getWidth();i++)
                    {
                        for(int j=0;j<contour.getHeight();j++)
                        {
                            argb=mBitmap1.getPixel(i, j);     
                            s_rgb=bm.getPixel(i, j);     
                            b=argb&0xFF;
                            g=(argb>>8)&0xFF;
                            r=(argb>>16)&0xFF;
                            if ((r==255)&&(g==255)&&(b==255))
                                contour.setPixel(i,j,Color.argb(0, 255, 255, 255));
                            else
                                contour.setPixel(i,j,Color.argb(255,(s_rgb>>16)&0xFF,(s_rgb>>8)&0xFF,s_rgb&0xFF));
                        }
                    }      
                    // Without Isweb only the PNG file carries the result.
                    saveImg(saveFileName, contour, Bitmap.CompressFormat.PNG);                     
                    return null;                   	
                }
        }
        
        private void saveImg(String savefilename,Bitmap savebm,Bitmap.CompressFormat format)
        {
            try
            {
                    // Compresses savebm into the named file at quality 80; the format argument
                    // decides the encoding, whatever the file name says.
                    File myCaptureFile = new File(savefilename);
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));    
                    savebm.compress(format, 80, bos);
                    bos.flush();
                    bos.close();
            }
            catch(Exception e)
            {
                    Log.e("TAG", e.getMessage());
                    // Next must not go on without the file.
                    throw new RuntimeException(e);
            }           	
        }        
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            
            // Down, move and up drive touch_start, touch_move and touch_up, each followed by a
            // redraw; other actions only return true.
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
            // Returning true for every event, the down event included, keeps the rest of the
            // gesture's events coming to this view.
            return true;
        }     
    } 
}
