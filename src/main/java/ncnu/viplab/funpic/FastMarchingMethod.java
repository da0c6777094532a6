/*
 * Computes arrival values that spread outward, one pixel step at a time, from the narrow band of a
 * Flags grid in the style of a fast marching method. The constructor fills a queue from the
 * NARROW_BAND pixels. Each diffuse step takes the first queued pixel and freezes it as ALIVE. It
 * then pulls that pixel's unfrozen 4-neighbours into the band, gives each one a value from its
 * frozen neighbours via solve, and queues it again at the end. The Flags object passed in is
 * changed in place, so callers read the results from its VALUE and FLAG grids after execute.
 */
package ncnu.viplab.funpic;

import java.util.ArrayList;
import java.util.List;

/*
 * This class uses FastMarchingMethod to linear image
 */

public class FastMarchingMethod{

    public int nx; // image size
    public int ny;

    private Flags flags; // flag information

    /**
     * Shared accumulator for solve: diffuse resets it to INFINITY for each neighbour, and each
     * solve call can only lower it.
     */
    private float sol = Flags.INFINITY;
    public class Coord{ // pixel position
        int x;
        int y;

        Coord()
        {
            x = 0;
            y = 0;
        }
    }
    
    public class NewValue{ // solution from adjoining pixel
        int i;
        int j;
        float value;
    }
    
    private int iteration;
    private float INFINITY = Flags.INFINITY;
    /**
     * Runs parallel to Coord_list: every add and remove is done on both lists at the same index,
     * so entry k of each describes the same pixel.
     */
    private List<Float> value_list = new ArrayList<Float>();
    private List<Coord> Coord_list = new ArrayList<Coord>();

    /**
     * Cut-off value: a pixel taken from the queue with a value at or above this is frozen but does
     * not spread to its neighbours; execute(int) overrides it.
     */
    private int maxf = 1000000;

    final int N = 100000; // maximum number of iterations

    /**
     * Count of neighbours collected by tag_nbs during the current diffuse step; diffuse then
     * counts it back down to index into nbs.
     */
    private int nn = 0;

    final int cb_step = 0;
    final int cb = 0;
    
    /**
     * Seeds the queue with every NARROW_BAND pixel in scan order, x in the outer loop, together
     * with its current value.
     */
    public FastMarchingMethod(Flags flagsin) {
        nx = flagsin.nx;
        ny = flagsin.ny;    
        flags = flagsin; 
        
        for (int x=0; x<nx; x++)
        {
        for (int y=0; y<ny; y++)
        {
        	if(flagsin.FLAG[x][y].equals(Flags.FLAG_TYPE.NARROW_BAND))
        	{
        		Coord c = new Coord();
        		c.x = x;
        		c.y = y;
        		Coord_list.add(c);
        		value_list.add(flagsin.value(x,y));
        	}
        }
        }
    }
    
    public FastMarchingMethod(Flags fin, Flags flagsin){
    	nx = 0;
    	ny = 0;
    }
    
    /**
     * Returns the number of successful diffuse steps: it stops when the queue is empty or when N
     * steps have run.
     */
    public int execute() 
    {
        iteration = 0;
        while (iteration < N) {
        	addcallback (iteration);
            if (!diffuse()) break;
            iteration++;
        }
	    
	    return iteration;
    }

    private void addcallback(int iteration)
    {
    	;
    }

    /**
     * Returns false only when the queue is empty; every other path returns true, including the
     * early exits for a pixel at or above maxf and for a pixel with no eligible neighbour.
     */
    private boolean diffuse() 
    {
	    List<NewValue> newp = new ArrayList<NewValue>();

	    int newp_index = 0;
	
	    if (Coord_list.isEmpty() ) return false;
	    
	    // Takes the head of the queue in insertion order; nothing in the code sorts the list by
	    // value.
	    Coord coord = Coord_list.get(0);
	    Coord_list.remove(0);
	    value_list.remove(0);
	    
	    int min_i = coord.x;
	    int min_j = coord.y;

	    flags.FLAG[min_i][min_j] = Flags.FLAG_TYPE.ALIVE;
	
	    if (flags.value(min_i, min_j) >= maxf) return true; // finished
	    List<Coord> nbs = new ArrayList<Coord>();
	    nn = 0;

	    // tag surrounding pixels
	    tag_nbs(min_i-1, min_j+0, min_i, min_j, nbs);
	    tag_nbs(min_i+1, min_j+0, min_i, min_j, nbs);
	    tag_nbs(min_i+0, min_j-1, min_i, min_j, nbs);
	    tag_nbs(min_i+0, min_j+1, min_i, min_j, nbs);
	
	    // No neighbour could be updated, so the pixel is marked EXTREMUM, and solve treats it like
	    // ALIVE from then on.
	    if (nn == 0) { flags.FLAG[min_i][min_j]=Flags.FLAG_TYPE.EXTREMUM; return true; }

	 // second order finite differences
	    for (nn--; nn >= 0;  nn--) {
		    Coord coord_tmp = nbs.get(nn);
		    int i = coord_tmp.x;
		    int j = coord_tmp.y;

		    float vi_1j = flags.value(i-1, j);
		    float vijx1 = flags.value(i, j+1);
		    float vix1j = flags.value(i+1, j);
		    float vij_1 = flags.value(i, j-1);
		    
		    Flags.FLAG_TYPE fi_1j = flags.flag(i-1, j);
		    Flags.FLAG_TYPE fijx1 = flags.flag(i, j+1);
		    Flags.FLAG_TYPE fix1j = flags.flag(i+1, j);
		    Flags.FLAG_TYPE fij_1 = flags.flag(i, j-1);
	
		    // Each neighbour is tried against the four quadrants formed by one horizontal and one
		    // vertical neighbour, and the smallest result is kept.
		    sol = INFINITY;
		    
		    solve(fi_1j, fij_1, vi_1j, vij_1);
		    solve(fix1j, fij_1, vix1j, vij_1);
		    solve(fi_1j, fijx1, vi_1j, vijx1);
		    solve(fix1j, fijx1, vix1j, vijx1);
		    
		    // sol stays near INFINITY only when no solve branch found a frozen ALIVE or EXTREMUM
		    // neighbour, so no value is stored.
		    if (sol < INFINITY/2) {
		    	NewValue newvalue = new NewValue();
		    	newvalue.i = i;
		    	newvalue.j = j;
		    	newvalue.value = sol;
		        // add solution to temporary list
			    newp.add(newvalue);
			    newp_index++;
		    }
	    }
	
	    // insert from newp into narrowband list
	    for (newp_index--; newp_index >= 0; newp_index--) 
	    {
		    Coord coord_remove = new Coord();
		    
		    coord_remove.x = newp.get(newp_index).i;
		    coord_remove.y = newp.get(newp_index).j;
		    
		    // Drops any existing queue entry for this pixel so that it is re-queued once, at the
		    // tail, with its new value.
		    for(int i = 0; i < Coord_list.size();i++)
		    {
		    	int x = Coord_list.get(i).x;
		    	int y = Coord_list.get(i).y;   	
		    	
		    	if(x == coord_remove.x && y == coord_remove.y)
		    	{
		    		Coord_list.remove(i);
		    		value_list.remove(i);		    		
		    	}
		    }
		
		    Coord_list.add(coord_remove);
		    value_list.add(newp.get(newp_index).value);
		    
		    // Writing into the shared grid lets later solve calls and the caller see this value.
		    flags.VALUE[coord_remove.x][coord_remove.y] = newp.get(newp_index).value;

	    }
	
	    return true;
    }

    /**
     * Solves (u-a)^2+(u-b)^2=1 when both neighbours are frozen, keeping a root that is at least
     * both a and b; with only one frozen neighbour it uses u=1+a. Example: a=b=1 gives d=2,
     * r≈1.414, ss≈0.293, which is below 1, so ss+r≈1.707 is used. If d<0, sol is left unchanged.
     */
    private void solve(Flags.FLAG_TYPE fi_1j, Flags.FLAG_TYPE fij_1, float vi_1j, float vij_1)
    {
	    if (fi_1j == Flags.FLAG_TYPE.ALIVE || 
	    	fi_1j == Flags.FLAG_TYPE.EXTREMUM) {
		    
		    if (fij_1 == Flags.FLAG_TYPE.ALIVE || 
		    	fij_1 == Flags.FLAG_TYPE.EXTREMUM) {
			    
			    float d = 2 - SQR(vi_1j - vij_1);
			    if (d >= 0) {
			    float r = (float)Math.sqrt(d);
			    float ss = (vi_1j + vij_1  - r) * 0.5f;
			    if (ss >= vi_1j && ss >= vij_1) sol = MIN(sol, ss);
			    else {
				    ss += r;
				    if (ss >= vi_1j && ss >= vij_1) sol = MIN(sol, ss);
				    }
				}
		    }
		    else {
			    sol = MIN(sol, 1.0f + vi_1j);
		    }
	    } else {
		    if (fij_1 == Flags.FLAG_TYPE.ALIVE || 
		    	fij_1 == Flags.FLAG_TYPE.EXTREMUM) {
			    sol = MIN(sol, 1.0f + vij_1);
			    }
		    }
    }    

    private float SQR(float f)
    {
	    return f * f;
    }
    
    private float MIN(float x, float y)
    {
	    return (x < y ? x : y);
    }
    
    private void tag_nbs(int i, int j, int min_i, int min_j, List<Coord> nbs)
    {
	    // Accepts only in-bounds pixels that are NARROW_BAND or FAR_AWAY; FAR_AWAY ones are also
	    // queued here with their current value.
	    if (i >= 0 && i < nx && j >= 0 && j < ny && !flags.alive(i, j) && !flags.extremum(i, j) && !flags.fore(i, j)) {
		    Coord coord = new Coord();
		    coord.x = i;
		    coord.y = j;
		    nbs.add(coord);
		    nn++;
		    
		    
		    if (!flags.FLAG[i][j].equals(Flags.FLAG_TYPE.NARROW_BAND)) {
				  add_to_narrowband(i, j);
		    }
	    }
    }


    private void add_to_narrowband(int i, int j)
    {
	    flags.FLAG[i][j] = Flags.FLAG_TYPE.NARROW_BAND;	   
	    
	    Coord coord = new Coord();
	    coord.x = i;
	    coord.y = j;
	    	    
	    Coord_list.add(coord);
	    value_list.add(flags.value(i, j));
    }

    public void addcallback()
    {
 
    }

    /**
     * Same loop as execute() but with the maxf cut-off set first, so spreading stops at pixels
     * whose value reaches i.
     */
    public int execute(int i)
    {
    	maxf = i;
        iteration = 0;
        while (iteration<N ) {

            if (!diffuse()) break;
            iteration++;
            
        }
	    return iteration;
    }
}
