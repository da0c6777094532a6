/*
 * Shows, full-screen and in landscape, a grid of the image templates kept in a fixed SD card
 * folder, and returns the template the user confirms. On create it scans the folder, keeps only
 * images that have a matching contour file, and gives their paths to the inner adapter, which
 * draws each one into a 160-pixel cell. A tap sends that path to SelectTemplateControl and waits
 * for its result. On OK the path is handed back to this activity's caller; on cancel the folder is
 * rescanned and the grid rebuilt.
 */
package ncnu.viplab.funpic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TemplateGridView extends Activity {
	private ImageAdapter imageAdapter = null;
	private GridView gridView = null;
	private ProgressDialog myDialog;
	/**
	 * Marks the SelectTemplateControl launch so onActivityResult can match its result.
	 */
	private int SELECT_TEMPLATE_ACTIVITY_REQUEST_CODE = 111;
    
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 設定全螢幕且沒有標題
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		// Must run before setContentView below, because requesting a window feature after content
		// is set throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// 固定目前螢幕方向為橫向
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.gridview);
		// 指定GridView
		gridView = (GridView) findViewById(R.id.PhoneImageGrid);
		// 指定ImageAdapter出來的一些效果參數餃給GridView
		imageAdapter = new ImageAdapter(this,getSDTemplate());
		gridView.setAdapter(imageAdapter);
		//設定監聽事件
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
   	        public void onItemClick(AdapterView<?> parent, View v, int position, long id){
   	        	Intent intent = new Intent();  
   	        	Bundle bundle = new Bundle(); 
				// Gets the path from the adapter by position; the Uri.parse and String.valueOf
				// pair gives back a path string.
				bundle.putString("img_path", String.valueOf(Uri.parse(imageAdapter.getPath(position))));
				intent.putExtras(bundle);  
			    intent.setClass(TemplateGridView.this, SelectTemplateControl.class);  
			    startActivityForResult(intent, SELECT_TEMPLATE_ACTIVITY_REQUEST_CODE);  
   	        }

   	    });
	}
	
	/**
	 * 取得特定目錄底下的所有圖片
	 */
	private List<String> getSDTemplate(){
		List<String> list = new ArrayList<String>();
        File file = new File("/sdcard/FunPic/template/");
        // listFiles gives null when the path is not a readable directory and an empty array when
        // it is empty; both cases lead to the warning dialog.
        File[] files = file.listFiles();
		//判斷目錄中是否有檔案，如果有將檔案路徑廢到List裡面
        if(files != null && files.length > 0){
	        for (int i = 0; i < files.length; i++) {
	        	File f = files[i];
	        	String s = f.getPath();
	        	if(getImageFile(s)){
	        		// Skips the folder's "template/" (9 chars), e.g.
	        		// "/sdcard/FunPic/template/Cat.PNG" gives "cat.png".
	        		String tempstr = s.substring(s.lastIndexOf("template/") + 9 , s.length()).toLowerCase();
	        		// Cuts at the first dot, so "cat.png" gives "cat" and "cat.v2.png" also gives
	        		// "cat"; getImageFile has already made sure a dot exists.
	        		tempstr = tempstr.substring(0 , tempstr.indexOf("."));
	        		// The string resource prefix joined with the base name forms the path of the
	        		// contour file that must exist for this template.
	        		tempstr = this.getString(R.string.str_combine_template_contour1) + tempstr;
	        		// A template is kept only with its contour file.
	        		if(new File(tempstr).exists()){
	        			list.add(f.getPath());
	        		}else{
	        			// An image with no contour file is deleted from the card, while a
	        			// non-image file is skipped and left in place.
	        			f.delete();
	        		}
	        	}
			}
        }else{
   		 	// The dialog appears while onCreate still builds the grid from the empty list;
   		 	// pressing OK finishes the activity.
   		 	new AlertDialog.Builder(TemplateGridView.this)
            .setTitle(R.string.str_warning)
            .setMessage(R.string.str_msg_file_not_found)
            .setIcon(R.drawable.photo_album)
            .setPositiveButton(R.string.str_sure, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialoginterface, int i) {
            		TemplateGridView.this.finish();
            	}
            })
            .show();
   	 	}
        return list;
    }
	
	/**
	 * 判斷該路徑是不是指向符合的檔案類型
	 * 這邊只判斷jpg/gif/png/jpeg/bmp
	 */
	private boolean getImageFile(String s){
		boolean isok = false;
		// Takes the text after the last dot in lower case, so "photo.JPEG" gives "jpeg"; a path
		// with no dot yields the whole path, which matches no extension.
		String tempstr = s.substring(s.lastIndexOf(".") + 1 , s.length()).toLowerCase();
		if(tempstr.equals("jpg") || tempstr.equals("gif") || tempstr.equals("png") || tempstr.equals("jpeg") || tempstr.equals("bmp")){
			isok = true;
		}
		return isok;
	}
	
	/**
	 * 繼承BaseAdapter
	 */
	public class ImageAdapter extends BaseAdapter{
		int mGalleryItemBackground;
		private Context mContext;
		private LayoutInflater mInflater=(LayoutInflater)TemplateGridView.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private List<String> paths; 

		public ImageAdapter(Context context,List<String> list) {
			mContext = context;
			paths = list;
			TypedArray a = TemplateGridView.this.obtainStyledAttributes(R.styleable.Gallery);
			// Resource id of the styleable's first attribute, or 0 if it is unset; it is used as
			// every cell's background.
			mGalleryItemBackground = a.getResourceId(0, 0);
			a.recycle();
		}
		
		public int getCount() {
            return paths.size();
        }

        public Object getItem(int position) {
            // Returns the boxed position, not the path, so callers use getPath for the file.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        public String getPath(int position){
        	return paths.get(position);
        }
		
        public View getView(int position, View convertView, ViewGroup parent) {
        	 //重複使用可收拾布局
        	if (convertView == null) {
    			// Uses the activity's inflater, which shadows the field of the same name.
    			LayoutInflater mInflater = getLayoutInflater();
    			convertView = mInflater.inflate(R.layout.imageview, null);
            }
        	ImageView iv = (ImageView) convertView.findViewById(R.id.grid_item_image);
      		// Each call decodes the file again at full size, including when the view is recycled.
      		Bitmap bm = BitmapFactory.decodeFile(paths.get(position)); 
       		iv.setImageBitmap(bm);  	
       		iv.setScaleType(ImageView.ScaleType.FIT_CENTER); //圖片等比例縮放並置中
       		// Fixes every cell at 160 by 160 pixels, and FIT_CENTER keeps the aspect ratio inside
       		// it.
       		iv.setLayoutParams(new AbsListView.LayoutParams(160, 160)); 
       		iv.setBackgroundResource(mGalleryItemBackground);
       		return iv;
        }
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == SELECT_TEMPLATE_ACTIVITY_REQUEST_CODE) {  
			Intent intent = new Intent();  
			Bundle bundle=new Bundle(); 
			// Forwards the path from SelectTemplateControl's result to this activity's caller.
			bundle.putString("img_path", data.getExtras().getString("img_path"));
			intent.putExtras(bundle); 
		    setResult(RESULT_OK,intent);  
			finish();
	    }else if(resultCode == RESULT_CANCELED && requestCode == SELECT_TEMPLATE_ACTIVITY_REQUEST_CODE){
	    	// On cancel, rescans the template folder on the UI thread, which shows its dialogs, and
	    	// shows what is left; the finally block closes the progress dialog on both paths.
	    	myDialog = ProgressDialog.show(this, "",  this.getString(R.string.str_wait), true);
			// onActivityResult already runs on the UI thread, so runOnUiThread runs this at once
			// and not later.
			runOnUiThread(new Runnable(){
				public void run() {
					try{
				    	imageAdapter = new ImageAdapter(TemplateGridView.this,getSDTemplate());
				    	gridView.setAdapter(imageAdapter);
					}catch(Exception e){
				  		 new AlertDialog.Builder(TemplateGridView.this)
						 .setTitle(R.string.str_warning)
						 .setMessage(R.string.str_template_not_found)
						 .setPositiveButton(R.string.str_template_built, new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog, int which) {
								 TemplateGridView.this.finish();
							 }
						 })
						 .show();
				  		 // The finally block still runs after this return, so the progress dialog
				  		 // is closed.
				  		 return;
				  	}finally{
				  		myDialog.dismiss(); 
				  	}
				}
			});
	    }
	}
	
	/**
	 * 連接螢幕上的實體按鍵事件
	 */
	// 接住實體的按鍵值
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back finishes the activity here and is still passed to super below.
				finish();
			    break;
		}
		return super.onKeyDown(keyCode, event);
	}	
}
