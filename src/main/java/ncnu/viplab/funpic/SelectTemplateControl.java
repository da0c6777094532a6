/*
 * Shows one template image whose path arrives in the "img_path" extra, and lets the user select
 * it, go back, or delete it. Selecting returns the same path to the caller with RESULT_OK.
 * Deleting asks for confirmation, removes the image and a matching contour file, and returns
 * RESULT_CANCELED. Going back returns no result. When the extra is absent, a placeholder image and
 * a toast are shown and no click listeners are attached, so the buttons do nothing.
 */
package ncnu.viplab.funpic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

public class SelectTemplateControl extends Activity implements View.OnClickListener {

	/**
	 * Path taken from the launching intent; both the select handler and the delete handler read
	 * it.
	 */
	private String template_path = null;

	private ImageView imageView = null;
	private Button checkButton = null;
	private Button backButton = null;
	private Button deleteButton = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView adds content, so this stays
		// above that call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.templateselect);
		findViews();

		checkButton.setText(R.string.str_select);
		backButton.setText(R.string.str_back);
		deleteButton.setText(R.string.str_delete);

		Bundle bundle = getIntent().getExtras();
		template_path = bundle.getString("img_path");
		if (template_path != null) {
			imageView.setImageURI(Uri.parse(template_path));
			checkButton.setOnClickListener(this);
			backButton.setOnClickListener(this);
			deleteButton.setOnClickListener(this);
		} else {
			imageView.setImageResource(R.drawable.photo_album);
			Toast.makeText(getApplicationContext(),
					R.string.str_msg_file_not_found, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Must run after setContentView, because the ids are looked up in the templateselect layout
	 * that call installs.
	 */
	private void findViews() {
		imageView = (ImageView) findViewById(R.id.imageView1);
		checkButton = (Button) findViewById(R.id.button1);
		backButton = (Button) findViewById(R.id.button2);
		deleteButton = (Button) findViewById(R.id.button3);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:

			// return the selected template image path to the caller
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("img_path", template_path);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.button2:
			finish();
			break;
		case R.id.button3:
			new AlertDialog.Builder(SelectTemplateControl.this)
					.setTitle(R.string.str_warning)
					.setMessage(R.string.str_msg_delete_template)
					.setPositiveButton(R.string.str_sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									File thisFile;
									// Any exception is swallowed here, including one from
									// substring when the name has no "." after the prefix and
									// indexOf returns -1; the finally block still closes the
									// screen.
									try {
										thisFile = new File(template_path);
										if (thisFile.exists()) {
											thisFile.delete();

											// extract the part of the file name
											// after the "template" prefix
											String t2 = template_path.substring(
													template_path
															.lastIndexOf("template") + 9,
													template_path.length()).toLowerCase();
											// strip the file extension
											String t3 = t2.substring(0,
													t2.indexOf("."));
											// delete the matching contour file
											String t4 = getString(R.string.str_combine_template_contour1)
													+ t3;
										// The +9 skips the eight letters of "template" plus one
										// more character. For example, "/x/template_01.PNG" gives
										// t2 "01.png" and t3 "01", so t4 is the contour string
										// resource followed by "01".
										File f4 = new File(t4);
										if (f4.exists()) {
											f4.delete();
										}
										}
									} catch (Exception e) {
										// ignore, the dialog closes anyway
									}finally{
										// Because this sits in finally, the caller gets
										// RESULT_CANCELED whether or not the deletion succeeded.
										Intent intent = new Intent();
										setResult(RESULT_CANCELED, intent);
										finish();
									}
									
								}
							})
					.setNegativeButton(R.string.str_item_cancel,
							new DialogInterface.OnClickListener() {
								// Cancel only closes the dialog, and the template screen stays
								// open.
								public void onClick(DialogInterface dialog,
										int which) {
								}

							}).show();

			break;
		}

	}

	@Override
	// "Back" key closes this screen
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes without calling setResult, so the caller receives the default
		// RESULT_CANCELED.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
