/*
 * Holds the per-pixel value and state grids used by the marching. It builds them by thresholding
 * the red channel of two bitmaps of equal size. ALIVE pixels that touch a FAR_AWAY pixel become
 * the starting NARROW_BAND with value 1. The value and flag accessors mirror coordinates that fall
 * just outside the grid.
 */
package ncnu.viplab.funpic;

import android.graphics.Bitmap;
import android.util.Log;

/*
 * This class use to find contour
 */
public class Flags{

	public static float INFINITY = 10000000; 
	public int nx, ny; // flag field dimensions
	public float[][] VALUE; // field for pixel values
	public FLAG_TYPE[][] FLAG;
	
	enum FLAG_TYPE
	{
		NARROW_BAND,
		ALIVE,
		FAR_AWAY,
		EXTREMUM,
		FORE
	};
	
	public Flags(Bitmap combine_contour)
	{

	}
	
	/**
	 * Copies element by element into newly allocated arrays, so changes to the copy leave fin
	 * unchanged.
	 */
	public Flags(Flags fin)
	{
		nx = fin.nx;
		ny = fin.ny;
		
		VALUE = new float[nx][ny];
		FLAG = new FLAG_TYPE[nx][ny];
		
		for (int x=0; x<nx; x++)
    	for (int y=0; y<ny; y++)
    	{
    		VALUE[x][y] = fin.VALUE[x][y];
    		FLAG[x][y] = fin.FLAG[x][y];
    	}		
	}

	public Flags(Bitmap combine_contour, Bitmap foreground_contour, int low) {
		nx = combine_contour.getWidth();
		ny = combine_contour.getHeight();
		
		VALUE = new float[nx][ny];
		FLAG = new FLAG_TYPE[nx][ny];
	    
	    int count_alive=0, count_far=0, count_fore=0;
	    
	    for (int x=0; x<nx; x++)
	    {
	    for (int y=0; y<ny; y++)
	    {
	    	// Reads bits 16 to 23 of the packed ARGB pixel, which is the red channel, in the range
	    	// 0..255.
	    	int c =  (combine_contour.getPixel(x,y)>>16) & 0xff;
	    	int c2 =  (foreground_contour.getPixel(x,y)>>16) & 0xff;

	    	// The sign of low picks which side of 125 counts as inside; when low is 0, no pixel
	    	// passes this test and all fall to the else branch.
	    	if ((low > 0 && c < 125) || ((low < 0 && c >= 125)))
	    	{
	    		// A foreground red value of 200 or more marks the pixel FORE on either branch,
	    		// which blocks it from being reached.
	    		if(c2 < 200)
	    		{
	    			FLAG[x][y] = FLAG_TYPE.ALIVE;
		    		VALUE[x][y] = 0;
		    		count_alive++;
	    		}
	    		else
	    		{
	    			FLAG[x][y] = FLAG_TYPE.FORE;
	    			VALUE[x][y] = INFINITY;
	    			count_fore++;
	    		}
	    	}
	    	else
	    	{
	    		if(c2 < 200)
	            {
	    			FLAG[x][y] = FLAG_TYPE.FAR_AWAY;
		    		VALUE[x][y] = INFINITY;
		    		count_far++;
	            }
	    		else
	    		{
	    			FLAG[x][y] = FLAG_TYPE.FORE;
	    			VALUE[x][y] = INFINITY;
	    			count_fore++;
	    		}	        		
	    	}
	    }
	    }
	    
	    Log.i("count",String.valueOf(count_alive)+" "+String.valueOf(count_far)+" "+String.valueOf(count_fore));
	    
	    for (int x=0; x<nx; x++)
	    	for (int y=0; y<ny; y++)
	    		if (alive(x,y))
	    			if (faraway(x+1,y) || faraway(x-1,y) || faraway(x,y+1) || faraway(x,y-1)) {
	    				FLAG[x][y] = FLAG_TYPE.NARROW_BAND;
	    				VALUE[x][y] = 1.0f;
	    			}
	}

	public boolean alive(int x, int y)
	{
		return flag(x,y).equals(FLAG_TYPE.ALIVE);
	}
	
	public boolean narrowband(int x, int y)
	{
		return flag(x,y).equals(FLAG_TYPE.NARROW_BAND);
	}
	
	public boolean faraway(int x, int y)
	{
		return flag(x,y).equals(FLAG_TYPE.FAR_AWAY);
	}

	public boolean extremum(int x, int y)
	{
		return flag(x,y).equals(FLAG_TYPE.EXTREMUM);
	}
	
	public boolean fore(int x, int y)
	{
		return flag(x,y).equals(FLAG_TYPE.FORE);
	}
	
	// positions out of bounds are mirrored at the boundary
	public float value(int x, int y)
	{
	    if (x < 0) {
		    x = -x;
	    }
	    else {
	    	if (x >= nx) x = 2*nx - x - 1;
	    }
	    if (y < 0) {
	    	y = -y;
	    }
	    else {
	    	if (y >= ny) y = 2*ny - y - 1;
	    }
	
	    return VALUE[x][y];
	}
	
	public FLAG_TYPE flag(int x, int y) {
		 if (x < 0) {
			    x = -x;
		    }
		    else {
		    	if (x >= nx) x = 2*nx - x - 1;
		    }
		    if (y < 0) {
		    	y = -y;
		    }
		    else {
		    	if (y >= ny) y = 2*ny - y - 1;
		    }
	    return FLAG[x][y];
	}
}
