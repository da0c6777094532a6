/*
 * Checks that launch starts Funpic with its menu text inflated, and that every resource the app
 * defines keeps the id the committed R class gives it.
 */
package ncnu.viplab.funpic;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

public class StartTest extends Host {

	@Test
	public void startLaunchesFunpicAndItsScreenInflates() throws Exception {
		Funpic funpic = launch().get();
		assertEquals(string(R.string.str_funpic_menu), ((TextView) drawing(funpic)).getText().toString());
	}

	/** public.xml pins each resource to the committed R's id; an unpinned one takes another's. */
	@Test
	public void everyDefinedResourceHasTheIdThatRGivesIt() throws Exception {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		int defined = 0;
		// Walks each of R's nested classes field by field. Ids the resources don't know throw
		// NotFoundException and are skipped, so only defined resources are counted. The fixed
		// total of 77 fails the test if a resource stops being defined.
		for (Class<?> type : R.class.getClasses())
			for (Field field : type.getFields()) {
				if (field.getType() != int.class)
					continue;
				try {
					// The entry name for a field's id must equal the field's name; the class's
					// simple name is the failure message.
					assertEquals(type.getSimpleName(), field.getName(), resources.getResourceEntryName(field.getInt(null)));
					defined++;
				} catch (Resources.NotFoundException undefined) {
				}
			}
		assertEquals(77, defined);
	}
}
