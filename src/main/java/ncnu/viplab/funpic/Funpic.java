package ncnu.viplab.funpic;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

/**
 * The main screen. Its menu takes a background photo, picks one from the gallery or picks a saved
 * template, and switches between kuso mode and funny camera mode; the photo screens that it
 * opens get isKusoMode.
 */
public class Funpic extends Activity {
	private int SELECT_IMAGE_ACTIVITY_REQUEST_CODE=0;
	private int SELECT_TEMPLATE_ACTIVITY_REQUEST_CODE=1;
	private Boolean isKusoMode=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// The other screens hand isKusoMode back; without extras the app starts in kuso mode.
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null)
			isKusoMode=bundle.getBoolean("isKusoMode",true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction()==MotionEvent.ACTION_DOWN)
			openOptionsMenu();
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, 0, 0, R.string.str_item_take).setIcon(R.drawable.rephoto);
		menu.add(1, 1, 1, R.string.str_item_choose).setIcon(R.drawable.gallery);
		menu.add(2, 2, 2, R.string.str_item_template).setIcon(R.drawable.photo_album);
		menu.add(3, 3, 3, isKusoMode ? R.string.str_item_funnyCamera : R.string.str_item_kusoMode).setIcon(R.drawable.system_mode);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		case 0:
			Intent intent=new Intent();
			intent.setClass(Funpic.this,Takepic1.class);
			intent.putExtra("isKusoMode", isKusoMode);
			startActivity(intent);
			finish();
			break;
		case 1:
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
					SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
			break;
		case 2:
			startActivityForResult(new Intent(Funpic.this,TemplateGridView.class), SELECT_TEMPLATE_ACTIVITY_REQUEST_CODE);
			break;
		// The item names the mode that it switches to.
		case 3:
			isKusoMode=!isKusoMode;
			item.setTitle(isKusoMode ? R.string.str_item_funnyCamera : R.string.str_item_kusoMode);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode!=RESULT_OK)
			return;
		Bundle bundle=new Bundle();
		bundle.putString("type", "1");
		bundle.putBoolean("isKusoMode", isKusoMode);
		Intent intent=new Intent();
		if(requestCode==SELECT_IMAGE_ACTIVITY_REQUEST_CODE)
		{
			Cursor cursor=getContentResolver().query(data.getData(), null, null, null, null);
			if(cursor.moveToFirst())
				bundle.putString("img_path", cursor.getString(cursor.getColumnIndex(ImageColumns.DATA)));
			cursor.close();
			intent.setClass(Funpic.this,Graphcontour.class);
		}
		else
		{
			// The template holds the background outside its transparent region, and its contour
			// file is named after it, as SelectTemplateControl's Delete finds it.
			String template=data.getExtras().getString("img_path");
			String name=template.substring(template.lastIndexOf("/")+1);
			bundle.putString("template", template);
			bundle.putString("img_path", template);
			bundle.putString("combine", getString(R.string.str_combine_template_contour1)+name.substring(0,name.indexOf(".")));
			intent.setClass(Funpic.this,Takepic2.class);
		}
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
}
