/*
 * Robolectric tests of Showresult's menu: item 1 shares the result picture, item 0 saves a copy,
 * and item 2 or the Back key leads to Funpic. Each test builds the activity through showResult.
 * That method points the facebook.photos property at a folder under the test's root, so the
 * Facebook class writes each upload there. It then writes a 320 by 240 result picture and starts
 * Showresult with its path in the "result" extra. Outcomes are read from the last dialog's title,
 * the latest toast and the files left behind.
 */
package ncnu.viplab.funpic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class ShowresultTest extends Host {

	/**
	 * Set by showResult: result is the picture Showresult was started on, and photos is the folder
	 * whose files count the uploads.
	 */
	private File result, photos;

	/** Showresult for a result picture; the Facebook stand-in keeps its uploads in photos. */
	private ActivityController<Showresult> showResult() throws Exception {
		photos = new File(folder.getRoot(), "facebook");
		// Set before the activity starts, so the Facebook class writes uploads where
		// photos.listFiles can count them.
		System.setProperty("facebook.photos", photos.getPath());
		result = picture("result", 320, 240, RED, OLD, YELLOW);
		return start(Showresult.class, new Intent().putExtra("result", result.getPath()));
	}

	@Test
	public void shareUploadsTheResultThatIsShown() throws Exception {
		ActivityController<Showresult> show = showResult();
		shadowOf(show.get()).clickMenuItem(1);
		assertEquals(string(R.string.str_facebook_ok), shadowOf(dialog()).getTitle().toString());
		File[] uploaded = photos.listFiles();
		assertEquals(1, uploaded.length);
		Bitmap photo = decode(uploaded[0].getPath());
		assertEquals(320, photo.getWidth());
		assertEquals(240, photo.getHeight());
	}

	/** A failed upload shows the error; a later share that works says so. */
	@Test
	public void eachShareReportsItsOwnOutcome() throws Exception {
		ActivityController<Showresult> show = showResult();
		// With the result file gone, sharing must end in the upload-error dialog.
		result.delete();
		shadowOf(show.get()).clickMenuItem(1);
		AlertDialog failed = dialog();
		assertEquals(string(R.string.str_upload_error), shadowOf(failed).getTitle().toString());
		failed.dismiss();
		// Writing the result picture again lets the next share on the same activity succeed. The
		// count of 1 below shows that the failed share left no file.
		picture("result", 320, 240, RED, OLD, YELLOW);
		shadowOf(show.get()).clickMenuItem(1);
		assertEquals(string(R.string.str_facebook_ok), shadowOf(dialog()).getTitle().toString());
		assertEquals(1, photos.listFiles().length);
	}

	@Test
	public void aSaveThatFailsSaysSo() throws Exception {
		ActivityController<Showresult> show = showResult();
		clean(); // no /sdcard to save in
		shadowOf(show.get()).clickMenuItem(0);
		assertEquals(string(R.string.str_err_ocu), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveKeepsACopyAndRestartAndBackOpenFunpic() throws Exception {
		ActivityController<Showresult> show = showResult();
		shadowOf(show.get()).clickMenuItem(0);
		assertEquals(string(R.string.str_saveok), ShadowToast.getTextOfLatestToast());
		// Saved copies are found by name, with the FunPic- prefix and the .jpg suffix; exactly one
		// match means one save made one file.
		File[] saved = SDCARD.listFiles((dir, name) -> name.startsWith("FunPic-") && name.endsWith(".jpg"));
		assertEquals(1, saved.length);
		// The centre of OLD must be YELLOW, so the copy holds the result's content and not just a
		// file with the right name.
		assertColour("saved copy", YELLOW, decode(saved[0].getPath()).getPixel(OLD.centerX(), OLD.centerY()));

		// Item 2 must open Funpic. A fresh Showresult is then built so that Back is checked on an
		// activity that has not already left.
		shadowOf(show.get()).clickMenuItem(2);
		next(show, Funpic.class);
		show = showResult();
		show.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		next(show, Funpic.class);
	}
}
