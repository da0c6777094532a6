/*
 * Displays a finished result image read from the file named in the "result" extra. Touching the
 * image opens an options menu that can save a JPEG copy, post the image to Facebook, or restart at
 * Funpic. The bitmap is decoded in onCreate and onResume and recycled in onStop. A Facebook post
 * runs on a background thread that records success in Isok, then sends SHOW_OK to maphandler,
 * which posts mTasks to show a success or error dialog on the main thread. The Back key and the
 * restart item both start Funpic and finish this screen.
 */
package ncnu.viplab.funpic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;

public class Showresult extends Activity {
	/**
	 * Message code the upload thread sends to maphandler; only its identity is compared.
	 */
	public static final int SHOW_OK = 9988;
	private ImageView mImageview;

	private Facebook mfacebook;
	/**
	 * Set once authorization completes; the upload thread logs out only when this is true.
	 */
	private boolean IsComplete = false;
	/**
	 * Directory prefix, including its trailing slash, for saved copies.
	 */
	private String SaveFilePath = null;

	/**
	 * Bitmap that is shown and saved. It is replaced in onResume and recycled in onStop, so it is
	 * only usable between those two calls.
	 */
	private Bitmap bm = null;
	private boolean login = false;
	/**
	 * Upload outcome: reset to true when each upload starts and cleared by any failure, then read
	 * by mTasks.
	 */
	private boolean Isok = true;
	private ProgressDialog myDialog;
	private final Handler handler = new Handler();
	private String resultPath = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 match the cases in onMenuItemSelected.
		menu.add(0, 0, 0, R.string.str_storeimage).setIcon(R.drawable.save);
		menu.add(1, 1, 1, R.string.str_menu_facebook).setIcon(
				R.drawable.facebook);
		menu.add(2, 2, 2, R.string.str_restart).setIcon(R.drawable.cycle);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mfacebook.authorizeCallback(requestCode, resultCode, data);
		if (!mfacebook.isSessionValid()) {
			Log.i("FB", "isSessionValid");
			uploadtoFB();
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Date currentTime = new Date();
		switch (item.getItemId()) {
		case 0: {
			// getYear counts from 1900 and getMonth from 0, hence the corrections. Fields are not
			// zero-padded, so minute 5 appears as "5". Two saves within the same second produce
			// the same name, and the second overwrites the first.
			String filePath = SaveFilePath + "FunPic-"
					+ String.valueOf(currentTime.getYear() + 1900) + "-"
					+ String.valueOf(currentTime.getMonth() + 1) + "-"
					+ currentTime.getDate() + "-" + currentTime.getHours()
					+ "-" + currentTime.getMinutes() + "-"
					+ currentTime.getSeconds() + ".jpg";
			if (saveImg(filePath, bm, Bitmap.CompressFormat.JPEG))
			Toast
					.makeText(Showresult.this, getString(R.string.str_saveok),
							Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(Showresult.this, getString(R.string.str_err_ocu),
						Toast.LENGTH_SHORT).show();
		}
			break;
		case 1: {
			Log.i("FB", "in");
			login = false;
			// Each tap creates a fresh Facebook instance from the app id resource and asks for
			// publish and read permissions; a successful authorization starts the upload from
			// onComplete.
			mfacebook = new Facebook(
					getString(R.string.str_funpic_facebook_appid));
			mfacebook.authorize(Showresult.this, new String[] {
					"publish_stream", "read_stream" }, new Facebook.DialogListener() {
				public void onComplete(Bundle values) {
					Log.i("FB", "1" );
					IsComplete = true;
					uploadtoFB();
					login = true;

				}

				public void onFacebookError(FacebookError e) {
					login = false;
					Log.i("FB", "onFacebookError");
					Log.i("FB", e.toString());
				}

				public void onError(DialogError e) {
					login = false;
					Log.i("FB", "onError");
					Log.i("FB", e.toString());
				}

				public void onCancel() {
					login = false;
					Log.i("FB", "onCancel");
				}
			});
		}
			break;
		case 2: {
			Intent it = new Intent();
			it.setClass(Showresult.this, Funpic.class);
			startActivity(it);
			Showresult.this.finish();
		}
			break;

		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Shows a modal progress dialog, then uploads on a new thread. The outcome reaches the user
	 * through maphandler and mTasks, not through this method's return value.
	 */
	private boolean uploadtoFB() {
		Isok = true;
		myDialog = ProgressDialog.show(Showresult.this, "",
				getString(R.string.str_note_uploadfacebook), true);
		new Thread() {
			public void run() {
				try {

					Bundle params = new Bundle();
					params.putString("message", "This is FunPic!!!");

					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// Decodes the saved result file again rather than using bm, re-encodes it as
					// JPEG at quality 80, and sends it as the "source" bytes with the message to
					// me/photos.
					Bitmap icon = BitmapFactory.decodeFile(resultPath);
					icon.compress(Bitmap.CompressFormat.JPEG, 80, out);
					params.putByteArray("source", out.toByteArray());
					try {
						String response = mfacebook.request("me/photos",
								params, "POST");
						// Reading "id" makes a response without one throw into the catch below,
						// which marks the upload as failed.
						Util.parseJson(response).getString(
								"id");

					} catch (FacebookError e) {
						e.printStackTrace();
						Isok = false;
						Log.i("FB", "FacebookError:" + e.toString());
					} catch (Exception e) {
						Isok = false;
						Log.i("FB", "Exception:" + e.toString());
					}

				} catch (Exception e) {
					Isok = false;
					e.printStackTrace();
				} finally {
					// Logs out only after a completed authorization, then always signals
					// maphandler and dismisses the progress dialog, whatever the outcome.
					try {
						if (IsComplete == true) {
							mfacebook.logout(Showresult.this);
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
						Log.i("FB", "MalformedURLException:" + e.toString());
					} catch (IOException e) {
						e.printStackTrace();
						Log.i("FB", "IOException:" + e.toString());
					}
					Message m = new Message();
					m.what = SHOW_OK;
					maphandler.sendMessage(m);
					myDialog.dismiss();
				}
			}

		}.start();
		return Isok;
	}

	/**
	 * This Handler is created with the activity on the main thread, so handleMessage runs there
	 * and passes SHOW_OK on to handler to show the result dialog.
	 */
	Handler maphandler = new Handler() {

		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case SHOW_OK: {
					handler.post(mTasks);
				}
					break;
				}
			} catch (Exception e) {
			}
			super.handleMessage(msg);

		}
	};
	final Runnable mTasks = new Runnable() {

		public void run() {
			AlertDialog.Builder build = new AlertDialog.Builder(Showresult.this);
			// The upload thread sets Isok before it sends SHOW_OK.
			if (Isok) {
				build.setTitle(R.string.str_facebook_ok);
				build.setMessage(R.string.str_facebook_ok);
			} else {
				build.setTitle(R.string.str_upload_error);
				build.setMessage(R.string.str_upload_error);
			}
			build.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			build.show();
		}
	};

	/**
	 * Writes b at quality 80 to fileName. Any exception, such as a missing directory, is logged
	 * and turns the result into false.
	 */
	private boolean saveImg(String fileName, Bitmap b,
			Bitmap.CompressFormat format) {
		boolean ret = true;

		try {
			File f = new File(fileName);
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(f));

			b.compress(format, 80, bos); // compressed quality (0=compress the
											// most
											// 100=compress the least)
			bos.flush();
			bos.close();
		} catch (Exception e) {
			Log.e("TAG", e.getMessage());
			ret = false;
		}

		return ret;
	}

	@Override
	// "Back" key returns to the main screen
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always opens a fresh Funpic screen instead of returning to the previous activity.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent it = new Intent();
			it.setClass(Showresult.this, Funpic.class);
			startActivity(it);
			Showresult.this.finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		// Paired with onResume, which decodes the file again, because a recycled bitmap can no
		// longer be drawn.
		bm.recycle();
		super.onStop();
	}

	@Override
	protected void onResume() {

		// onResume also runs right after onCreate, so the file is decoded twice the first time the
		// screen is shown.
		bm = BitmapFactory.decodeFile(resultPath);
		mImageview.setImageBitmap(bm);

		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The title feature must be requested before setContentView adds content.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showresult);
		SaveFilePath = "/sdcard/";
		findviews();

		Bundle bundle = getIntent().getExtras();

		resultPath = bundle.getString("result");
		bm = BitmapFactory.decodeFile(resultPath);
		
		// Orientation follows the image's shape: wider than tall goes landscape, and square or
		// taller goes portrait.
		if(bm.getWidth()>bm.getHeight())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		mImageview.setImageBitmap(bm);
		mImageview.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch unconsumed; any touch on the image opens the
				// options menu.
				Showresult.this.openOptionsMenu();
				return false;
			}
		});

		Toast.makeText(Showresult.this, getString(R.string.str_note_resultisok),
				Toast.LENGTH_SHORT).show();

	}

	public void findviews() {
		mImageview = (ImageView) findViewById(R.id.ImageView01);
	}

	@Override
	protected void onDestroy() {
		// Asks the media scanner to scan the Funpic folder on external storage, so that files
		// there show up in media listings.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
				.parse("file://" + Environment.getExternalStorageDirectory()
						+ "/Funpic/")));
		super.onDestroy();
	}

}
