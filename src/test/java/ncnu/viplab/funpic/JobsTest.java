/*
 * Runs whole jobs from Funpic through Host's helpers: picture A taken, REGION drawn in
 * Graphcontour, then picture B in Takepic2. Kuso mode ends at Showresult, and funny camera mode at
 * Graphforecontour's merge and inpaint. The tests also check the template and contour files
 * between steps, the retake path, leaving the app during Next and reusing a saved template.
 */
package ncnu.viplab.funpic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The jobs end to end, from the start, on pictures A and B that the camera stand-in sees. */
public class JobsTest extends Host {

	@Test
	public void kusoModeFillsTheRegionFromTheSecondPhoto() throws Exception {
		// The template must be transparent inside REGION and keep A's opaque red outside it; the
		// contour is white inside and black outside.
		ActivityController<Takepic2> takepic2 = toTakepic2(true);
		Bitmap template = decode(takepic2.getIntent().getStringExtra("template"));
		assertEquals(0, Color.alpha(template.getPixel(REGION.centerX(), REGION.centerY())));
		assertColour("template outside the region", RED, template.getPixel(20, 20));
		assertEquals(255, Color.alpha(template.getPixel(20, 20)));
		Bitmap contour = decode(takepic2.getIntent().getStringExtra("combine"));
		assertColour("contour inside", Color.WHITE, contour.getPixel(REGION.centerX(), REGION.centerY()));
		assertColour("contour outside", Color.BLACK, contour.getPixel(20, 20));
		assertKusoResult(takepic2);
	}

	@Test
	public void funnyCameraMergesTheForegroundAndInpaintsTheRest() throws Exception {
		assertFunnyResult(toForeground(toTakepic2(false)));
	}

	/** Graphforecontour's "back to take photo" retakes the second photo for the same background. */
	@Test
	public void funnyCameraRetakeKeepsTheBackground() throws Exception {
		// Item 1 goes back to Takepic2, and the retake must keep img_path and combine, so only
		// picture B changes.
		ActivityController<Graphforecontour> first = toForeground(toTakepic2(false));
		shadowOf(first.get()).clickMenuItem(1);
		ActivityController<Takepic2> retake = next(first, Takepic2.class);
		ActivityController<Graphforecontour> second = toForeground(retake);
		assertEquals(first.getIntent().getStringExtra("img_path"), second.getIntent().getStringExtra("img_path"));
		assertEquals(first.getIntent().getStringExtra("combine"), second.getIntent().getStringExtra("combine"));
		assertFunnyResult(second);
	}

	/** Leaving the app while Next's thread saves the template, or merges and inpaints, loses neither. */
	@Test
	public void leavingWhileNextWorksLosesNothing() throws Exception {
		ActivityController<Graphcontour> graph = toGraphcontour(false);
		drawRound(drawing(graph.get()), REGION);
		// The screen is paused and stopped while Next's thread works; the started intent is then
		// awaited and started by hand, since next would pause it again.
		shadowOf(graph.get()).clickMenuItem(2);
		graph.pause().stop();
		ActivityController<Graphforecontour> fore = toForeground(start(Takepic2.class, startedFrom(graph.get())));
		shadowOf(fore.get()).clickMenuItem(2);
		// Same for the merge and inpaint: the Showresult intent must still come and hold the
		// foreground.
		fore.pause().stop();
		Intent shown = startedFrom(fore.get());
		assertEquals(Showresult.class.getName(), shown.getComponent().getClassName());
		assertColour("foreground, from B", GREEN, pixel(decode(shown.getStringExtra("result")), FOREGROUND.centerX(), FOREGROUND.centerY()));
	}

	@Test
	public void savedTemplateIsUsedAgain() throws Exception {
		// Saves one template; Host empties the FunPic folder before each test, so the grid must
		// show only this one.
		toTakepic2(true);
		ActivityController<Funpic> main = launch();
		shadowOf(main.get()).clickMenuItem(2);
		ActivityController<TemplateGridView> grid = next(main, TemplateGridView.class);
		GridView gridView = grid.get().findViewById(R.id.PhoneImageGrid);
		assertEquals(1, gridView.getAdapter().getCount());
		// Item 0 opens SelectTemplateControl, whose button1 sends the template back to the grid.
		gridView.performItemClick(gridView.getAdapter().getView(0, null, gridView), 0, 0);
		ActivityController<SelectTemplateControl> select = next(grid, SelectTemplateControl.class);
		select.get().findViewById(R.id.button1).performClick();
		// Results pass up in order, select to grid and then grid to Funpic, which opens Takepic2
		// with the template.
		returnResult(select, grid);
		returnResult(grid, main);
		assertKusoResult(next(main, Takepic2.class));
	}
}
