/*
 * Robolectric tests of the template grid: TemplateGridView lists saved templates, opening one
 * starts SelectTemplateControl, and deleting there removes the template and its contour file. The
 * template helper copies one picture into the str_photo_contour folder and, if asked, into the
 * str_combine_template_contour1 folder under the name without .png. The open helper clicks the
 * grid's first item and takes the activity it started. The delete helper presses button3, confirms
 * the dialog and returns the result to the grid.
 */
package ncnu.viplab.funpic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** TemplateGridView and SelectTemplateControl on two saved templates. */
public class TemplateTest extends Host {

	@Test
	public void deletedTemplatesLeaveTheGridAndTheLastShowsTheWarning() throws Exception {
		template("2026-12-17_101", true);
		template("2026-12-17_102", true);
		File contours = new File(string(R.string.str_combine_template_contour1));
		ActivityController<TemplateGridView> grid = start(TemplateGridView.class, new Intent());
		GridView view = grid.get().findViewById(R.id.PhoneImageGrid);
		// Both templates have contour files, so both are listed.
		assertEquals(2, view.getAdapter().getCount());

		ActivityController<SelectTemplateControl> select = open(grid, view);
		select.get().findViewById(R.id.button2).performClick(); // Back
		returnResult(select, grid);
		// Leaving by Back must change nothing: the grid still lists two.
		assertEquals(2, view.getAdapter().getCount());

		select = open(grid, view);
		// The img_path extra names the template being opened, so the checks below know which file
		// must go.
		String deleted = select.getIntent().getStringExtra("img_path");
		delete(select, grid);
		assertFalse(new File(deleted).exists());
		// The contour file has the template's name without .png.
		assertFalse(new File(contours, new File(deleted).getName().replace(".png", "")).exists());
		assertEquals(1, view.getAdapter().getCount());
		assertEquals(1, contours.list().length);

		// Deleting the last template empties the grid, which then shows the file-not-found
		// warning; its positive button must finish the grid.
		delete(open(grid, view), grid);
		AlertDialog warning = dialog();
		assertEquals(string(R.string.str_msg_file_not_found), shadowOf(warning).getMessage().toString());
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs work queued on the main thread before isFinishing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(grid.get().isFinishing());
	}

	/** A template is listed only with its contour file, whatever its name. */
	@Test
	public void theGridListsTemplatesWithTheirContour() throws Exception {
		File named = template("mytemplate", true);
		// This template has no contour file, so it must not be listed; mytemplate must be, so the
		// listing goes by contour and not by name.
		template("2026-12-17_103", false);
		GridView view = start(TemplateGridView.class, new Intent()).get().findViewById(R.id.PhoneImageGrid);
		assertEquals(1, view.getAdapter().getCount());
		assertEquals(named.getPath(), ((TemplateGridView.ImageAdapter) view.getAdapter()).getPath(0));
	}

	/** A template as Graphcontour saves it, with its contour file or without. */
	private File template(String name, boolean withContour) throws Exception {
		File templates = new File(string(R.string.str_photo_contour));
		File contours = new File(string(R.string.str_combine_template_contour1));
		templates.mkdirs();
		contours.mkdirs();
		File picture = picture("a", 320, 240, RED, OLD, YELLOW);
		File template = new File(templates, name + ".png");
		// Files.copy throws if the target exists, so each name can be made only once per test.
		Files.copy(picture.toPath(), template.toPath());
		if (withContour)
			Files.copy(picture.toPath(), new File(contours, name).toPath());
		return template;
	}

	private static ActivityController<SelectTemplateControl> open(ActivityController<TemplateGridView> grid, GridView view) {
		// Item 0 is whichever template the adapter lists first.
		view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
		return next(grid, SelectTemplateControl.class);
	}

	private static void delete(ActivityController<SelectTemplateControl> select, ActivityController<TemplateGridView> grid) {
		select.get().findViewById(R.id.button3).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		returnResult(select, grid);
	}
}
