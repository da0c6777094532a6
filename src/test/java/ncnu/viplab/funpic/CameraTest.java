/*
 * Drives the camera screens, Takepic1 and Takepic2, through Host's helpers. A touch takes the
 * picture named by the camera.picture system property and hands the saved file to the next screen,
 * so each test that captures sets that picture first and then follows the started intent. Failures
 * come from a removed SD card, deleted save folders or a deleted contour file, which are then put
 * back so the same screen can go on to a result. Zoom is read from the Camera.Parameters of
 * Camera.open(), which the volume keys are expected to change on both screens.
 */
package ncnu.viplab.funpic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.CameraStandIn;

public class CameraTest extends Host {

	@Test
	public void touchSavesThePictureScaledAndOpensGraphcontour() throws Exception {
		// Picture A is 640x480 with its yellow patch at twice OLD's coordinates, so the saved
		// file's size and colour show how it was scaled.
		cameraSeesA();
		// false is passed, not the default true, so the extra on Graphcontour's intent proves
		// Takepic1 forwards the mode.
		ActivityController<Takepic1> takepic1 = start(Takepic1.class, new Intent().putExtra("isKusoMode", false));
		touch(takepic1.get());
		ActivityController<Graphcontour> graph = next(takepic1, Graphcontour.class);
		// "0" marks a photo from the camera, where Funpic's gallery path sends "1".
		assertEquals("0", graph.getIntent().getStringExtra("type"));
		assertFalse(graph.getIntent().getBooleanExtra("isKusoMode", true));
		// the largest picture size that the camera offers within the 470x320 screen
		Bitmap saved = decode(graph.getIntent().getStringExtra("img_path"));
		// 640x480 halved gives 320x240, and the pixel at OLD's centre must be the yellow that sat
		// at twice those coordinates in picture A.
		assertEquals(320, saved.getWidth());
		assertEquals(240, saved.getHeight());
		assertColour("the picture", YELLOW, saved.getPixel(OLD.centerX(), OLD.centerY()));
	}

	@Test
	public void withoutSdCardATouchTakesNoPicture() throws Exception {
		cameraSeesA();
		// Overrides the mounted state that Host's @Before sets, before Takepic1 starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ActivityController<Takepic1> takepic1 = start(Takepic1.class, new Intent().putExtra("isKusoMode", true));
		touch(takepic1.get());
		// Runs posted work so the error text is set before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(string(R.string.str_err_nosd), ((TextView) takepic1.get().findViewById(R.id.myTextView1)).getText().toString());
		assertNull(shadowOf(takepic1.get()).getNextStartedActivity());
		// The count needs the save folder to exist, since File.list returns null for a missing
		// folder.
		assertEquals(0, new File(string(R.string.str_take_picture1_save_path)).list().length);
	}

	/** A picture that cannot be saved, or merged, shows the error, and a touch takes it again. */
	@Test
	public void failedCaptureShowsTheErrorAndATouchRetakes() throws Exception {
		cameraSeesA();
		ActivityController<Takepic1> takepic1 = start(Takepic1.class, new Intent().putExtra("isKusoMode", true));
		// With the background folder gone the first save fails; mkdirs puts it back before the
		// second touch.
		File backgrounds = new File(string(R.string.str_take_picture1_save_path));
		backgrounds.delete();
		touch(takepic1.get());
		assertRetake(takepic1.get());
		backgrounds.mkdirs();
		touch(takepic1.get());
		// toTakepic2 draws REGION in Graphcontour and presses Next, so Takepic2 gets the template
		// and contour for picture A.
		ActivityController<Takepic2> takepic2 = toTakepic2(next(takepic1, Graphcontour.class));

		cameraSeesB();
		File foregrounds = new File(string(R.string.str_take_picture2_save_path));
		foregrounds.delete();
		touch(takepic2.get());
		assertRetake(takepic2.get());
		foregrounds.mkdirs();
		// The contour named in combine is read, deleted and written back, so the merge fails once
		// and then finds its input again.
		File contour = new File(takepic2.getIntent().getStringExtra("combine"));
		byte[] kept = Files.readAllBytes(contour.toPath());
		contour.delete();
		touch(takepic2.get());
		assertRetake(takepic2.get());
		Files.write(contour.toPath(), kept);
		// With both folders and the contour restored, picture B gives the normal kuso result.
		assertKusoResult(takepic2);
	}

	/**
	 * Waits for the error text, then clears it so a later failure has to set it again; nothing may
	 * have started and no progress dialog may still show.
	 */
	private static void assertRetake(Activity screen) {
		TextView text = screen.findViewById(R.id.myTextView1);
		await(() -> string(R.string.str_takepicerror).equals(text.getText().toString()) ? text : null, "no error shown").setText("");
		assertNull(shadowOf(screen).getNextStartedActivity());
		Dialog progress = ShadowDialog.getLatestDialog();
		// A null latest dialog passes too, for a screen that showed none.
		assertTrue(progress == null || !progress.isShowing());
	}

	/** Back from the home screen, Takepic2 still draws its template over the preview. */
	@Test
	public void takepic2DrawsTheTemplateAfterTheHomeKey() throws Exception {
		ActivityController<Takepic2> takepic2 = takepic2();
		// Pause through resume is leaving with the home key and coming back; drawing the content's
		// second child on a small canvas must then not throw, the test's only check.
		takepic2.pause().stop().restart().start().resume();
		((ViewGroup) takepic2.get().findViewById(android.R.id.content)).getChildAt(1)
				.draw(new Canvas(Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888)));
	}

	private ActivityController<Takepic2> takepic2() throws Exception {
		// Picture A serves as background, template and contour at once, which is enough for
		// Takepic2 to start.
		String a = picture("a", 320, 240, RED, OLD, YELLOW).getPath();
		return start(Takepic2.class, new Intent().putExtra("isKusoMode", true).putExtra("type", "0").putExtra("img_path", a)
				.putExtra("template", a).putExtra("combine", a));
	}

	@Test
	public void volumeKeysZoomInStepsOfTwo() throws Exception {
		// Both screens are started first; each is then checked from a zoom reset to 0.
		Activity[] screens = {start(Takepic1.class, new Intent().putExtra("isKusoMode", true)).get(), takepic2().get()};
		for (Activity screen : screens) {
			Camera.Parameters camera = Camera.open().getParameters();
			camera.setZoom(0);
			// One press moves two steps; twenty presses run past either end and stop at the
			// maximum or at 0, so the zoom stays within that range.
			press(screen, KeyEvent.KEYCODE_VOLUME_UP, 1);
			assertEquals(2, camera.getZoom());
			press(screen, KeyEvent.KEYCODE_VOLUME_UP, 20);
			assertEquals(CameraStandIn.MAX_ZOOM, camera.getZoom());
			press(screen, KeyEvent.KEYCODE_VOLUME_DOWN, 1);
			assertEquals(CameraStandIn.MAX_ZOOM - 2, camera.getZoom());
			press(screen, KeyEvent.KEYCODE_VOLUME_DOWN, 20);
			assertEquals(0, camera.getZoom());

			// With zoom-supported off a press shows the no-zoom toast and leaves the zoom at 0;
			// the flag goes back on for the next screen.
			camera.set("zoom-supported", "false");
			press(screen, KeyEvent.KEYCODE_VOLUME_UP, 1);
			assertEquals(string(R.string.str_no_zoom_change), ShadowToast.getTextOfLatestToast());
			assertEquals(0, camera.getZoom());
			camera.set("zoom-supported", "true");
		}
	}

	/**
	 * Sends only ACTION_DOWN events, one per press.
	 */
	private static void press(Activity screen, int key, int times) {
		for (int i = 0; i < times; i++)
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
	}
}
