package ncnu.viplab.funpic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Supplier;

/**
 * The host's part for the tests: the SD card mounted, an empty /sdcard/FunPic before each test
 * and nothing left behind after it, pictures for the camera stand-in, touches, and the hand-over
 * from one screen to the next as Android does it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land") // held as the camera screens ask
public abstract class Host {
	static final File SDCARD = new File("/sdcard");
	static final File FUNPIC = new File(SDCARD, "FunPic");
	static final int RED = Color.rgb(200, 30, 30), YELLOW = Color.rgb(230, 230, 40),
			BLUE = Color.rgb(30, 30, 200), GREEN = Color.rgb(30, 200, 30);
	// In the pictures' pixels, as Takepic1 and Takepic2 save them (320x240; twice these on a
	// 640x480 photo): the region drawn in Graphcontour, a patch of picture A inside it, and the
	// foreground of picture B.
	static final Rect REGION = new Rect(100, 60, 220, 180), OLD = new Rect(120, 80, 200, 160),
			FOREGROUND = new Rect(140, 100, 180, 140);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void mountSdCard() {
		clean();
		SDCARD.mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void clean() {
		delete(FUNPIC);
		File[] saved = SDCARD.listFiles((dir, name) -> name.startsWith("FunPic-"));
		if (saved != null)
			for (File f : saved)
				f.delete();
		SDCARD.delete(); // only when empty
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	/** A w x h JPEG of one colour with a rectangle of another, as the camera stand-in's picture. */
	File picture(String name, int w, int h, int colour, Rect rect, int rectColour) throws Exception {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(colour);
		Paint paint = new Paint();
		paint.setColor(rectColour);
		canvas.drawRect(rect, paint);
		File file = new File(folder.getRoot(), name + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}

	void cameraSees(File picture) {
		System.setProperty("camera.picture", picture.getPath());
	}

	/** The camera's pictures are 640x480, twice the size that the camera screens save. */
	File pictureA() throws Exception {
		return picture("a", 640, 480, RED, scaled(OLD), YELLOW);
	}

	void cameraSeesA() throws Exception {
		cameraSees(pictureA());
	}

	void cameraSeesB() throws Exception {
		cameraSees(picture("b", 640, 480, BLUE, scaled(FOREGROUND), GREEN));
	}

	private static Rect scaled(Rect r) {
		return new Rect(r.left * 2, r.top * 2, r.right * 2, r.bottom * 2);
	}

	@SuppressWarnings("unchecked")
	static ActivityController<Funpic> launch() throws Exception {
		return (ActivityController<Funpic>) Start.launch();
	}

	/** Funpic, Takepic1 with picture A, Graphcontour with REGION drawn, then Next. */
	ActivityController<Takepic2> toTakepic2(boolean kusoMode) throws Exception {
		return toTakepic2(toGraphcontour(kusoMode));
	}

	/** Funpic, then Takepic1 with picture A. */
	ActivityController<Graphcontour> toGraphcontour(boolean kusoMode) throws Exception {
		ActivityController<Funpic> main = launch();
		if (!kusoMode)
			shadowOf(main.get()).clickMenuItem(3);
		shadowOf(main.get()).clickMenuItem(0);
		ActivityController<Takepic1> takepic1 = next(main, Takepic1.class);
		cameraSeesA();
		touch(takepic1.get());
		return next(takepic1, Graphcontour.class);
	}

	ActivityController<Takepic2> toTakepic2(ActivityController<Graphcontour> graph) {
		drawRound(drawing(graph.get()), REGION);
		shadowOf(graph.get()).clickMenuItem(2);
		return next(graph, Takepic2.class);
	}

	/** Takes picture B in kuso mode and checks the result that Showresult shows. */
	ActivityController<Showresult> assertKusoResult(ActivityController<Takepic2> takepic2) throws Exception {
		cameraSeesB();
		touch(takepic2.get());
		ActivityController<Showresult> show = next(takepic2, Showresult.class);
		Bitmap result = ((BitmapDrawable) ((ImageView) show.get().findViewById(R.id.ImageView01)).getDrawable()).getBitmap();
		assertColour("region, from B", BLUE, pixel(result, OLD.left + 5, OLD.top + 5));
		assertColour("region, from B", GREEN, pixel(result, FOREGROUND.centerX(), FOREGROUND.centerY()));
		assertColour("outside, from A", RED, pixel(result, 20, 20));
		assertColour("outside, from A", RED, pixel(result, REGION.right + 10, REGION.bottom + 10));
		return show;
	}

	/** Picture B, then the foreground drawn round in Graphforecontour. */
	ActivityController<Graphforecontour> toForeground(ActivityController<Takepic2> takepic2) throws Exception {
		cameraSeesB();
		touch(takepic2.get());
		ActivityController<Graphforecontour> fore = next(takepic2, Graphforecontour.class);
		drawRound(drawing(fore.get()), new Rect(FOREGROUND.left - 4, FOREGROUND.top - 4, FOREGROUND.right + 4, FOREGROUND.bottom + 4));
		return fore;
	}

	void assertFunnyResult(ActivityController<Graphforecontour> fore) {
		shadowOf(fore.get()).clickMenuItem(2);
		ActivityController<Showresult> show = next(fore, Showresult.class);
		Bitmap result = decode(show.getIntent().getStringExtra("result"));
		assertColour("foreground, from B", GREEN, pixel(result, FOREGROUND.centerX(), FOREGROUND.centerY()));
		int inpainted = pixel(result, OLD.left + 5, OLD.top + 5);
		assertTrue("inpainted, not the region's old pixels", distance(YELLOW, inpainted) > 150);
		assertTrue("inpainted, not black", distance(Color.BLACK, inpainted) > 150);
		assertColour("inpainted from round the region", RED, inpainted);
		assertColour("outside, from A", RED, pixel(result, 20, 20));
	}

	/** The pixel at x, y of the 320x240 pictures, in a picture of that size or twice it. */
	static int pixel(Bitmap picture, int x, int y) {
		int s = picture.getWidth() / 320;
		return picture.getPixel(x * s, y * s);
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Runs the main looper, and lets worker threads run, until what comes is there. */
	static <T> T await(Supplier<T> what, String none) {
		long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			T t = what.get();
			if (t != null)
				return t;
			SystemClock.sleep(20);
		}
		throw new AssertionError(none);
	}

	/** Waits for a dialog other than a progress dialog. */
	static AlertDialog dialog() {
		return await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && !(d instanceof ProgressDialog) && d.isShowing() ? d : null;
		}, "no dialog");
	}

	static Bitmap decode(String path) {
		Bitmap bm = BitmapFactory.decodeFile(path);
		assertNotNull(path, bm);
		return bm;
	}

	static int distance(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b));
	}

	static void assertColour(String what, int expected, int actual) {
		if (distance(expected, actual) > 60)
			throw new AssertionError(what + ": expected " + Integer.toHexString(expected) + " but was " + Integer.toHexString(actual));
	}

	static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** Waits until the screen has started another one, which may come from a worker thread. */
	static Intent startedFrom(Activity from) {
		return await(() -> shadowOf(from).getNextStartedActivity(), from.getClass().getSimpleName() + " started no screen");
	}

	/** Follows the screen that from started, as Android does: from pauses, the next one comes up, and from, finished, goes. */
	static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> screen) {
		Intent intent = startedFrom(from.get());
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		from.pause();
		ActivityController<T> to = start(screen, intent);
		from.stop();
		if (from.get().isFinishing())
			from.destroy();
		return to;
	}

	/** Hands the result of a finished screen to the one that started it for a result. */
	static void returnResult(ActivityController<?> from, ActivityController<?> to) {
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(from.get().isFinishing());
		shadowOf(to.get()).receiveResult(from.getIntent(), shadowOf(from.get()).getResultCode(), shadowOf(from.get()).getResultIntent());
	}

	static void touch(Activity screen) {
		long now = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	/** The drawing view that Graphcontour and Graphforecontour set as their content. */
	static View drawing(Activity screen) {
		return ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Draws one stroke round r, given in a 320x240 picture's pixels, on a view that shows the picture stretched over the screen. */
	static void drawRound(View view, Rect r) {
		float fx = view.getResources().getDisplayMetrics().widthPixels / 320f;
		float fy = view.getResources().getDisplayMetrics().heightPixels / 240f;
		int[][] corners = {{r.left, r.top}, {r.right, r.top}, {r.right, r.bottom}, {r.left, r.bottom}, {r.left, r.top}};
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, r.left * fx, r.top * fy, 0));
		for (int c = 1; c < corners.length; c++)
			for (int s = 1; s <= 10; s++) {
				float x = corners[c - 1][0] + (corners[c][0] - corners[c - 1][0]) * s / 10f;
				float y = corners[c - 1][1] + (corners[c][1] - corners[c - 1][1]) * s / 10f;
				view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x * fx, y * fy, 0));
			}
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, r.left * fx, r.top * fy, 0));
	}
}
