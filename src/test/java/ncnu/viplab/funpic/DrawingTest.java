/*
 * Starts Graphcontour and Graphforecontour directly with the extras the camera screens would send,
 * draws through Host.drawRound on the content view and clicks menu items by id: 0 resets, 1 goes
 * back to the camera, 2 is Next. Each test then reads the toast, the next started intent, the
 * saved template's alpha or the error dialog.
 */
package ncnu.viplab.funpic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Graphcontour's and Graphforecontour's menus: reset, back to the camera, Next, and Next's failure. */
public class DrawingTest extends Host {

	/**
	 * Picture A at 320x240 with yellow at OLD, the size Takepic1 saves; isKusoMode false lets the
	 * back tests see the mode carried over.
	 */
	private ActivityController<Graphcontour> graphcontour() throws Exception {
		String a = picture("a", 320, 240, RED, OLD, YELLOW).getPath();
		return start(Graphcontour.class, new Intent().putExtra("type", "0").putExtra("isKusoMode", false).putExtra("img_path", a));
	}

	/**
	 * The tests pass a combine path under /sdcard/FunPic/contour with no file behind it, so a
	 * merge has no contour to read.
	 */
	private ActivityController<Graphforecontour> graphforecontour(String combine) throws Exception {
		String a = picture("a", 320, 240, RED, OLD, YELLOW).getPath();
		String b = picture("b", 320, 240, BLUE, FOREGROUND, GREEN).getPath();
		return start(Graphforecontour.class, new Intent().putExtra("type", "0").putExtra("img_path", a)
				.putExtra("combine", combine).putExtra("foreground", b));
	}

	/** A photo that cannot be decoded leaves the screen empty, and leaving it does not crash. */
	@Test
	public void undecodablePhotoLeavesWithoutACrash() throws Exception {
		// An empty file with a .jpg name cannot be decoded; type "1" is the gallery path.
		String notAPhoto = folder.newFile("not-a-photo.jpg").getPath();
		start(Graphcontour.class, new Intent().putExtra("type", "1").putExtra("isKusoMode", true).putExtra("img_path", notAPhoto))
				.pause().stop().destroy();
	}

	@Test
	public void nextWithNothingDrawnShowsTheToast() throws Exception {
		// Next with no stroke must show the nopaint toast and start nothing, on both screens.
		for (Activity screen : new Activity[] {graphcontour().get(), graphforecontour("/sdcard/FunPic/contour/none").get()}) {
			shadowOf(screen).clickMenuItem(2);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(string(R.string.str_nopaint), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(screen).getNextStartedActivity());
		}
	}

	@Test
	public void resetClearsTheStrokes() throws Exception {
		ActivityController<Graphcontour> graph = graphcontour();
		// Reset (item 0) clears this stroke before the second one, so the template Next saves must
		// be clear only inside other and opaque at OLD.
		drawRound(drawing(graph.get()), OLD);
		shadowOf(graph.get()).clickMenuItem(0);
		Rect other = new Rect(20, 20, 80, 80);
		drawRound(drawing(graph.get()), other);
		shadowOf(graph.get()).clickMenuItem(2);
		Bitmap template = decode(startedFrom(graph.get()).getStringExtra("template"));
		assertEquals("the region drawn after the reset", 0, Color.alpha(template.getPixel(other.centerX(), other.centerY())));
		assertEquals("the region drawn before the reset", 255, Color.alpha(template.getPixel(OLD.centerX(), OLD.centerY())));

		// On Graphforecontour a reset leaves no stroke, so Next falls back to the nopaint toast.
		ActivityController<Graphforecontour> fore = graphforecontour("/sdcard/FunPic/contour/none");
		drawRound(drawing(fore.get()), FOREGROUND);
		shadowOf(fore.get()).clickMenuItem(0);
		shadowOf(fore.get()).clickMenuItem(2);
		assertEquals(string(R.string.str_nopaint), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backToTheCameraKeepsTheMode() throws Exception {
		ActivityController<Graphcontour> graph = graphcontour();
		shadowOf(graph.get()).clickMenuItem(1);
		// Both item 1 and the back key must open Takepic1 with false, the mode this screen was
		// given.
		assertEquals(false, next(graph, Takepic1.class).getIntent().getBooleanExtra("isKusoMode", true));
		graph = graphcontour();
		graph.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(false, next(graph, Takepic1.class).getIntent().getBooleanExtra("isKusoMode", true));
	}

	@Test
	public void failedMergeShowsTheInpaintErrorAndOkOpensFunpic() throws Exception {
		// The contour path has no file, so the merge after Next fails and the inpaint error dialog
		// appears.
		ActivityController<Graphforecontour> fore = graphforecontour("/sdcard/FunPic/contour/none");
		drawRound(drawing(fore.get()), FOREGROUND);
		shadowOf(fore.get()).clickMenuItem(2);
		AlertDialog error = dialog();
		assertEquals(string(R.string.str_inpaint_error), shadowOf(error).getTitle().toString());
		// OK must open Funpic and finish this screen; next destroys it because it is finishing.
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		next(fore, Funpic.class);
		assertTrue(fore.get().isDestroyed());
	}
}
