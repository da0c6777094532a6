/*
 * Covers Funpic's menu: taking a photo, the mode switch and picking from the gallery. For the
 * gallery, Gallery is registered under MediaStore.AUTHORITY so Funpic's query on the picked URI
 * returns picture A's file path in the DATA column. The picker's result is handed back with
 * receiveResult, and the flow goes on through Graphcontour and Takepic2 to a result in either
 * mode.
 */
package ncnu.viplab.funpic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

public class FunpicTest extends Host {

	/** The host's gallery: the media provider answers the picked image's file path. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by the test after registration; query answers it for every URI.
		 */
		String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Funpic reads ImageColumns.DATA from the first row only, so one row with the URI's id
			// and this path is enough.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA});
			cursor.addRow(new Object[] {ContentUris.parseId(uri), path});
			return cursor;
		}

		/**
		 * Funpic's pick calls only query; the other members return empty answers.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void takeOpensTakepic1InTheModeThatTheSwitchSets() throws Exception {
		Funpic funpic = launch().get();
		shadowOf(funpic).clickMenuItem(0);
		Intent take = startedFrom(funpic);
		assertEquals(Takepic1.class.getName(), take.getComponent().getClassName());
		// Launched with no extras, Funpic is in kuso mode.
		assertTrue(take.getBooleanExtra("isKusoMode", false));

		touch(funpic); // opens the menu
		// Idling lets the menu open so getOptionsMenu has it.
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = shadowOf(funpic).getOptionsMenu();
		// In kuso mode item 3 names funny camera, the mode it switches to; selecting it flips the
		// title, and the next Take carries false.
		assertEquals(string(R.string.str_item_funnyCamera), menu.findItem(3).getTitle().toString());
		funpic.onOptionsItemSelected(menu.findItem(3));
		assertEquals(string(R.string.str_item_kusoMode), menu.findItem(3).getTitle().toString());
		shadowOf(funpic).clickMenuItem(0);
		assertFalse(startedFrom(funpic).getBooleanExtra("isKusoMode", true));
	}

	/** Funpic's menu in the mode given, then picture A, larger than the camera screens save, picked from the gallery. */
	private ActivityController<Graphcontour> pickA(boolean kusoMode) throws Exception {
		File photo = pictureA();
		// setupContentProvider returns the provider instance, so its path is set before Funpic
		// queries it.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY).path = photo.getPath();
		ActivityController<Funpic> main = launch();
		if (!kusoMode)
			shadowOf(main.get()).clickMenuItem(3);
		shadowOf(main.get()).clickMenuItem(1);
		Intent pick = startedFrom(main.get());
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The id in the URI does not matter, since Gallery answers the same path for any URI.
		shadowOf(main.get()).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7)));
		ActivityController<Graphcontour> graph = next(main, Graphcontour.class);
		assertEquals(photo.getPath(), graph.getIntent().getStringExtra("img_path"));
		// Funpic sets type "1" for a picked photo, unlike the "0" that comes from the camera.
		assertNotEquals("0", graph.getIntent().getStringExtra("type"));
		return graph;
	}

	/** Graphcontour's Back, for a photo from the gallery, returns to Funpic in the same mode. */
	@Test
	public void galleryPhotoBackReturnsToFunpic() throws Exception {
		// Funny camera mode is set before the pick, and the Funpic that Back opens must still be
		// in it.
		ActivityController<Graphcontour> graph = pickA(false);
		graph.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ActivityController<Funpic> back = next(graph, Funpic.class);
		shadowOf(back.get()).clickMenuItem(0);
		assertFalse(startedFrom(back.get()).getBooleanExtra("isKusoMode", true));
	}

	/** The second photo lines up with the picked one, whatever the camera's picture size. */
	@Test
	public void galleryPhotoGivesAResultInBothModes() throws Exception {
		// Picture A here is 640x480, twice what the camera screens save, so the second photo must
		// still line up with it.
		assertKusoResult(toTakepic2(pickA(true)));
		// clean and mountSdCard reset the SD card between the two runs, as @After and @Before do
		// between tests.
		clean();
		mountSdCard();
		assertFunnyResult(toForeground(toTakepic2(pickA(false))));
	}
}
