/*
 * Fills in pixels of a Bitmap by growing a front outward, in the style of fast marching. The
 * constructor seeds a band from the NARROW_BAND pixels of a shared Flags grid, setvariable
 * supplies the image, gradient and distance arrays and weighting options, and execute repeats
 * diffuse until the band empties. Each diffuse step freezes the band's first entry as ALIVE and
 * pulls its free 4-neighbours into the band, colouring newly added ones from nearby ALIVE pixels.
 * It then recomputes their arrival values with a quadratic solve. The FLAG and VALUE arrays of the
 * Flags object are changed in place, and Coord_list and value_list must stay aligned index by
 * index.
 */
package ncnu.viplab.funpic;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ModifiedFastMarchingMethod {

	/**
	 * Shared with the caller: diffuse and tag_nbs write its FLAG and VALUE arrays directly.
	 */
	private Flags flags;
	/**
	 * Arrival value of each band entry, at the same index as its coordinate in Coord_list; every
	 * add or remove is done on both lists together.
	 */
	private List<Float> value_list = new ArrayList<Float>();
	/**
	 * Band entries in insertion order; diffuse always takes index 0, not the smallest value.
	 */
	private List<Coord> Coord_list = new ArrayList<Coord>();
	private int iteration;
	
	// This class holds x and y of a coodinate
	public class Coord {
		int x, y;
	}

	/**
	 * A neighbour's recomputed value, held until all neighbours of the current point are solved.
	 */
	public class NewValue {
		int i, j;
		float value;
	}
	

	private boolean lev_weighting;
	private boolean dst_weighting;
	private int B_radius;

	/**
	 * Indexed [x][y]; read at the pixel being filled and at each sampled neighbour to compare
	 * their distances.
	 */
	private float[][] dist;

	/**
	 * Indexed [x][y]; with grad_y it gives the direction at the filled pixel, and neighbours lying
	 * along it get more weight.
	 */
	private float[][] grad_x;

	private float[][] grad_y;

	private Bitmap img;

	static int cb_step = 100; // callback after each cb_step iterations

	/**
	 * With cb_step at 100 this is 100, so the per-step log in execute is on.
	 */
	static int cb = ((cb_step == 0) ? 0 : 100); // callback to run intermediate views

	public int nx = 0, ny = 0; // image dimensions

	private float INFINITY = Flags.INFINITY;

	/**
	 * Running minimum that solve lowers; diffuse resets it to INFINITY before each neighbour.
	 */
	private float sol = INFINITY; // new value for node

	static final int N = 1000000; // maximum number of interations

	/**
	 * Set by execute(int); a point taken from the band with a value at or above this is frozen but
	 * does not spread.
	 */
	private int maxf = N; // fast marching will stop narrow band greater than
											// this value

	private int nn = 0; // number of neighbours

	/**
	 * Seeds the band by scanning x-major, so the first entries taken are those with the smallest
	 * x, then the smallest y.
	 */
	public ModifiedFastMarchingMethod(Flags flagsin) {

		Coord_list.clear();
		value_list.clear();
		nx = flagsin.nx;
		ny = flagsin.ny;
		this.flags = flagsin;

		for (int x = 0; x < nx; x++) {
			for (int y = 0; y < ny; y++) {
				if (flagsin.FLAG[x][y].equals(Flags.FLAG_TYPE.NARROW_BAND)) {
					Coord coord = new Coord();
					coord.x = x;
					coord.y = y;
					Coord_list.add(coord);
					value_list.add(flagsin.value(x, y));
				}
			}
		}

	}

	public ModifiedFastMarchingMethod(Flags fin, Flags flagsin) {
	};

	public void addcallback() {

	};
	
	/**
	 * execute modified fast marching method
	 * 
	 * @return iteration number
	 */
	public int execute() {
		iteration = 0;
		int cc = 0;

		// Counts successful steps: on an empty band diffuse returns false before iteration is
		// incremented, so the result is the number of points taken, capped at N. cc equals
		// iteration until its first reset, so logging happens at iterations 100, 200 and so on.
		while (iteration < N) {
			if (!diffuse())
				break;
			if (cb != 0 && cc == cb_step) {
				addcallback(iteration);
				cc = 0;
			}
			iteration++;
			cc++;

		}

		return iteration;
	}

	/**
	 * Same loop as execute(), but with a freeze threshold; for example, with i = 5, a point whose
	 * value is 5.0 or more becomes ALIVE without growing the band.
	 */
	public int execute(int i) {
		maxf = i;
		iteration = 0;
		int cc = 0;

		while (iteration < N) {
			if (!diffuse())
				break;
			if (cb != 0 && cc == cb_step) {
				addcallback(iteration);
				cc = 0;
			}
			iteration++;
			cc++;

		}

		return iteration;
	}

	private void addcallback(int iteration) {
		Log.i("Iteration","Iteration done"+String.valueOf(iteration));	
	}

	/**
	 * Returns false only when the band is empty; otherwise it processes one band point and returns
	 * true.
	 */
	private boolean diffuse() {

		List<NewValue> newp = new ArrayList<NewValue>();
		int newp_index = 0;

		// Take the first point of the Narrow Band
		int min_i;
		int min_j;
		Log.i("iii",String.valueOf(Coord_list.size()));
		if (Coord_list.isEmpty()) {
			return false;
		}
		Coord coord = Coord_list.get(0);
		Coord_list.remove(0);
		value_list.remove(0);
		min_i = coord.x;
		min_j = coord.y;
	
		// Marked ALIVE before the neighbours are tagged, so tag_nbs and solve treat this point as
		// known.
		flags.FLAG[min_i][min_j] = Flags.FLAG_TYPE.ALIVE;
		
		// points at or beyond maxf are frozen without spreading to neighbours
		if (flags.value(min_i, min_j) >= maxf) {
			return true;
		}

		/* TAG neighbours */
		List<Coord> nbs = new ArrayList<Coord>();

		nn = 0;
		int i = min_i;
		int j = min_j;
		tag_nbs(i - 1, j, min_i, min_j, nbs);
		tag_nbs(i + 1, j, min_i, min_j, nbs);
		tag_nbs(i, j - 1, min_i, min_j, nbs);
		tag_nbs(i, j + 1, min_i, min_j, nbs);

		// With no free neighbour the point is marked EXTREMUM, which solve and tag_nbs treat like
		// ALIVE.
		if (nn == 0) {
			flags.FLAG[min_i][min_j] = Flags.FLAG_TYPE.EXTREMUM;
			return true;
		}

		float vi_1j, vijx1, vix1j, vij_1;
		Flags.FLAG_TYPE fi_1j, fijx1, fix1j, fij_1;

		// Neighbours are walked in reverse order of tagging, down from nn - 1.
		for (nn--; nn >= 0; nn--) {
			// calculate new value at this pixel
			// fetch neighbours
			Coord coord_tmp = nbs.get(nn);
			i = coord_tmp.x;
			j = coord_tmp.y;

			vi_1j = flags.value(i - 1, j);
			vijx1 = flags.value(i, j + 1);
			vix1j = flags.value(i + 1, j);
			vij_1 = flags.value(i, j - 1);

			fi_1j = flags.flag(i - 1, j);
			fijx1 = flags.flag(i, j + 1);
			fix1j = flags.flag(i + 1, j);
			fij_1 = flags.flag(i, j - 1);

			// calculate sol
			sol = INFINITY;

			// Each call pairs one horizontal and one vertical neighbour, covering all four
			// quadrants around (i, j); only known pairs lower sol.
			solve(fi_1j, fij_1, vi_1j, vij_1);
			solve(fix1j, fij_1, vix1j, vij_1);
			solve(fi_1j, fijx1, vi_1j, vijx1);
			solve(fix1j, fijx1, vix1j, vijx1);

			// A value is kept only if at least one quadrant had a known neighbour; otherwise sol
			// stays at INFINITY.
			if (sol < INFINITY / 2) {

				NewValue newvalue = new NewValue();
				newvalue.i = i;
				newvalue.j = j;
				newvalue.value = sol;

				newp.add(newvalue);
				newp_index++;
			}

		}

		/* We have collected all new values now copy them into the flow */
		for (newp_index--; newp_index >= 0; newp_index--) {
			// Remove point which is found in new_value

			Coord coord_remove = new Coord();
			coord_remove.x = newp.get(newp_index).i;
			coord_remove.y = newp.get(newp_index).j;

			// Drops any earlier band entry for this pixel from both lists, so the pixel is
			// re-queued once at the end with its new value.
			for (i = 0; i < Coord_list.size(); i++) {
				int x = Coord_list.get(i).x;
				int y = Coord_list.get(i).y;
				if (x == coord_remove.x && y == coord_remove.y) {
					Coord_list.remove(i);
					value_list.remove(i);
				}
			}
			// add this new point in heap
			Coord_list.add(coord_remove);
			value_list.add(newp.get(newp_index).value);

			// save this value in flow
			flags.VALUE[coord_remove.x][coord_remove.y] = newp.get(newp_index).value;
		}

		
		return true;
	}

	/**
	 * Solves (s - a)^2 + (s - b)^2 = 1 when both neighbours are known, else takes 1 plus the one
	 * known value. For a = b = 0: r = sqrt(2) = 1.414, the lower root -0.707 is below both, so s =
	 * 0.707. For a = 3, b = 3.5: r = sqrt(1.75) = 1.323, giving 3.911.
	 */
	private void solve(Flags.FLAG_TYPE fi_1j, Flags.FLAG_TYPE fij_1,
			float vi_1j, float vij_1) {

		float r;
		// if either Aij_1 or Ai_1j are ALIVE, we are ALIVE
		if (fi_1j == Flags.FLAG_TYPE.ALIVE || fi_1j == Flags.FLAG_TYPE.EXTREMUM) {
			if (fij_1 == Flags.FLAG_TYPE.ALIVE || fij_1 == Flags.FLAG_TYPE.EXTREMUM) {
				// Solve the quadratic equation
				r = 2.0f - SQR(vi_1j - vij_1);
				// When |a - b| > sqrt(2) there is no real root and this pair does not change sol.
				if (r >= 0) {
					r = (float) Math.sqrt(r);
				} else {
					return;
				}

				float ss;
				ss = (vi_1j + vij_1 - r) / 2.0f;
				if (ss >= vi_1j && ss >= vij_1) {
				} else {
					ss += r;
				}

				// A root is kept only if it is not below either known value.
				if (ss >= vi_1j && ss >= vij_1) {
					sol = MIN(sol, ss);
				}

			} else {
				sol = MIN(sol, 1 + vi_1j);
			}
		} else if (fij_1 == Flags.FLAG_TYPE.ALIVE || fij_1 == Flags.FLAG_TYPE.EXTREMUM) {
			sol = MIN(sol, 1 + vij_1);
		} else {
			return;
		}

	}

	/*
	 * 
	 * Return the square of a float
	 * 
	 */
	private float SQR(float f) {
		return f * f;
	}

	/*
	 * 
	 * Return the minimum of 2 floats
	 * 
	 */
	private float MIN(float x, float y) {
		return x < y ? x : y;
	}

	/**
	 * Skips pixels outside nx by ny and pixels that are ALIVE, EXTREMUM or foreground. Each
	 * accepted pixel is appended to nbs and counted in nn.
	 */
	private void tag_nbs(int i, int j, int min_i, int min_j,
			List<Coord> nbs) {
		if (i < 0 || i >= nx || j < 0 || j >= ny
				|| flags.alive(i, j) || flags.extremum(i, j)
				|| flags.fore(i, j))
			return;

		Coord coord = new Coord();
		coord.x = i;
		coord.y = j;
		nbs.add(coord);
		nn++;
		// Only pixels not yet in the band are coloured and added; existing band pixels just get
		// their value recomputed.
		if (!flags.FLAG[i][j].equals(Flags.FLAG_TYPE.NARROW_BAND)) {
			add_to_narrowband(i, j, min_i, min_j);
		}
	}

	/*
	 * 
	 * Fills pixel (i, j) from the ALIVE pixels within B_radius around it,
	 * 
	 * weighted along the gradient, and then adds it to the narrow band.
	 * 
	 */
	private void add_to_narrowband(int i, int j, int active_i, int active_j) {
		// Bounds come from the bitmap, not nx and ny. Colours (i, j) as a weighted mean of the
		// ALIVE pixels within a disc of radius B_radius, plus a small gradient term, and then adds
		// the pixel to the band.
		int w = img.getWidth();
		int h = img.getHeight();
		if (i < 0 || i >= w || j < 0 || j >= h) {
			return;
		}
		int ii, jj;
		float gx_r = 0, gy_r = 0, im_r = 0, cnt = 0, cntx = 0, cnty = 0;
		float gx_g = 0, gy_g = 0, im_g = 0;
		float gx_b = 0, gy_b = 0, im_b = 0;
		float dst0 = dist[i][j];
		int N = B_radius;
		for (ii = -N; ii <= N; ii++) {
			for (jj = -N; jj <= N; jj++) {
				// A sample needs its own left, right, upper and lower pixels inside the image,
				// since central differences read them. Offsets with ii or jj equal to zero are not
				// sampled.
				if ((i + ii + 1 >= 0) && (i + ii + 1 < w) && (i + ii - 1 >= 0)
						&& (i + ii - 1 < w) && (j + jj + 1 >= 0)
						&& (j + jj + 1 < h) && (j + jj - 1 >= 0)
						&& (j + jj - 1 < h) && (i >= 0) && (i < w) && (j >= 0)
						&& (j < h) && flags.alive(i + ii, j + jj) && ii != 0
						&& jj != 0) {
					float dirx, diry, dd, ndirx, ndiry, r, dst;
					// Unit vector from the sample toward (i, j); for offset (1, 1) it is (-0.707,
					// -0.707), and with gradient (1, 0) the weight is 0.707, or 0.354 after
					// dividing by dd squared.
					dirx = -ii;
					diry = -jj;
					dd = (float) Math.sqrt(dirx * dirx + diry * diry);
					if (dd > N) {
						continue;
					}
					ndirx = dirx / dd;
					ndiry = diry / dd;
					dst = dist[i + ii][j + jj];

					r = (grad_x[i][j] * ndirx + grad_y[i][j] * ndiry);
					r = Math.abs(r);

					if (dst_weighting) {
						r = r / (dd * dd);
					}
					if (lev_weighting) {
						r = r / (1 + (dst - dst0) * (dst - dst0));
					}
					int color_r = img.getPixel(i + ii, j + jj) >> 16 & 0xff;
					int color_g = img.getPixel(i + ii, j + jj) >> 8 & 0xff;
					int color_b = img.getPixel(i + ii, j + jj) & 0xff;
					im_r += color_r * r;
					im_g += color_g * r;
					im_b += color_b * r;
					cnt += r;
					// The x colour gradient at the sample is added only when both horizontal
					// neighbours are neither far away nor foreground.
					if (!flags.faraway(i + ii + 1, j + jj)
							&& !flags.faraway(i + ii - 1, j + jj)
							&& !flags.fore(i + ii + 1, j + jj)
							&& !flags.fore(i + ii - 1, j + jj)) {
						gx_r += (dirx * r * ((img.getPixel(i + ii + 1, j + jj) >> 16 & 0xff) - (img
								.getPixel(i + ii - 1, j + jj) >> 16 & 0xff)));
						gx_g += (dirx * r * ((img.getPixel(i + ii + 1, j + jj) >> 8 & 0xff) - (img
								.getPixel(i + ii - 1, j + jj) >> 8 & 0xff)));
						gx_b += (dirx * r * ((img.getPixel(i + ii + 1, j + jj) & 0xff) - (img
								.getPixel(i + ii - 1, j + jj) & 0xff)));
						cntx += r;
					}
					if (!flags.faraway(i + ii, j + jj + 1)
							&& !flags.faraway(i + ii, j + jj - 1)
							&& !flags.fore(i + ii, j + jj + 1)
							&& !flags.fore(i + ii, j + jj - 1)) {
						gy_r += (diry * r * ((img.getPixel(i + ii, j + jj + 1) >> 16 & 0xff) - (img
								.getPixel(i + ii, j + jj - 1) >> 16 & 0xff)));
						gy_g += (diry * r * ((img.getPixel(i + ii, j + jj + 1) >> 8 & 0xff) - (img
								.getPixel(i + ii, j + jj - 1) >> 8 & 0xff)));
						gy_b += (diry * r * ((img.getPixel(i + ii, j + jj + 1) & 0xff) - (img
								.getPixel(i + ii, j + jj - 1) & 0xff)));
						cnty = cnty + r;
					}
				}
			}
		}
		float c_r = 0, c_g = 0, c_b = 0;
		// If any weight sum is zero, the weighted result is replaced by a plain mean of the
		// non-far-away, non-foreground pixels in the 5 by 5 window.
		if (cnt == 0 || cntx == 0 || cnty == 0) {
			im_r = im_g = im_b = 0;
			cnt = 0;
			for (ii = (i - 2); ii <= (i + 2); ii++) {
				for (jj = (j - 2); jj <= (j + 2); jj++) {
					if (ii < 0 || ii >= w || jj < 0 || jj >= h) {
						continue;
					}
					if (!flags.faraway(ii, jj) && !flags.fore(ii, jj)) {
						im_r += (img.getPixel(ii, jj) >> 16 & 0xff);
						im_g += (img.getPixel(ii, jj) >> 8 & 0xff);
						im_b += (img.getPixel(ii, jj) & 0xff);
						cnt += 1;
					}
				}
			}
		} else {
			gx_r /= (cntx);
			gy_r /= (cnty);
			gx_g /= (cntx);
			gy_g /= (cnty);
			gx_b /= (cntx);
			gy_b /= (cnty);

			float r = (float) Math.sqrt(gx_r * gx_r + gy_r * gy_r);
			// Each channel gradient is scaled to unit length unless nearly zero, so the added gx +
			// gy stays within about ±1.41 levels; the sum is then held within 0..255.
			if (r > 0.00001) {
				gx_r /= r;
				gy_r /= r;
			}
			r = (float) Math.sqrt(gx_g * gx_g + gy_g * gy_g);
			if (r > 0.00001) {
				gx_g /= r;
				gy_g /= r;
			}
			r = (float) Math.sqrt(gx_b * gx_b + gy_b * gy_b);
			if (r > 0.00001) {
				gx_b /= r;
				gy_b /= r;
			}
			c_r = (gx_r + gy_r);
			c_g = (gx_g + gy_g);
			c_b = (gx_b + gy_b);
		}
		// setPixel needs a mutable Bitmap; each channel is truncated to int and clamped to 0..255.
		img.setPixel(i, j, Color.rgb(Math.max(0, Math.min(255, (int) (im_r / cnt + c_r))),
				Math.max(0, Math.min(255, (int) (im_g / cnt + c_g))),
				Math.max(0, Math.min(255, (int) (im_b / cnt + c_b)))));

		// Queued with the value currently in flags; diffuse then replaces it if the solve gives a
		// finite value.
		add_to_narrowband(i, j);
	}

	private void add_to_narrowband(int i, int j) {

		flags.FLAG[i][j] = Flags.FLAG_TYPE.NARROW_BAND;
		Coord coord = new Coord();
		coord.x = i;
		coord.y = j;
		Coord_list.add(coord);
		value_list.add(flags.value(i, j));	
		
	}

	/**
	 * Writes the bitmap as JPEG at quality 80; any exception is only logged.
	 */
	private void save_img(String path, Bitmap mBitmap) {
		try {

			File myCaptureFile = new File(path);
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(myCaptureFile));
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
			bos.close();

		} catch (Exception e) {
			Log.e("TAG", e.getMessage());
		}
	}
	/**
	 * Must be called before execute, because add_to_narrowband reads the image and all three
	 * arrays, which are indexed [x][y] and must cover the bitmap.
	 */
	public void setvariable(Bitmap combine_img, float[][] grad_x, float[][] grad_y, float[][] dist, int b_radius, boolean dst_weighting, boolean lev_weighting) {

		img = combine_img;
		this.grad_x = grad_x;
		this.grad_y = grad_y;
		this.dist = dist;
		B_radius = b_radius;
		this.dst_weighting = dst_weighting;
		this.lev_weighting = lev_weighting;
		
	}

}
