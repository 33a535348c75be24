package util;

import com.sun.j3d.utils.applet.MainFrame;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.util.Vector;

import javax.swing.UIManager;

// create sort algorithm demo as an applet
public class SortAlgorithm extends Applet {
public boolean debug = false;
	protected SortListener listener;
	public void setSortListener(SortListener l) {
		listener = l;
	}
    // create flag to support stopping
    protected boolean stopRequested = false;

    /**
     * paint reads this list directly; each entry's key sets the length of its bar.
     */
    Vector<SortItem> arr;	// items to draw
    
    
    /**
     * Only sets a flag; sorting code has to poll stopRequested itself.
     */
    public void stop() {
	stopRequested = true;
    }

    
    //===============================================================
    //| Create a MainFrame to run the applet
    //===============================================================
    public void initFrame() {
    	System.out.println("SortAlgorithm.initFrame");
    	// Clears any stop request left from an earlier run.
    	stopRequested = false;
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			MainFrame mainframe = new MainFrame(this, 500, 500);  // creates Frame
			mainframe.setTitle("SortAlgorithm");
			mainframe.setVisible(true);
			setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while building the frame ends the whole JVM.
			System.exit(0);
		}
	  	resize(500, 500);
    }
    
    
    //===============================================================
    //| Here are some method stubs you can override in subclasses to
    //| implement new algorithms
    //===============================================================
    public void sort(Vector<SortItem> a) throws Exception     {}
    /**
     * Default no-op; subclasses override these to supply an algorithm.
     */
    public void insert(Vector<SortItem> a, SortItem item) throws Exception    {}
    public void remove(Vector<SortItem> a, int index) throws Exception     {}

    
    //===============================================================
    //| The following are some useful utility methods 
    //| for subclasses to use....
    //===============================================================
    int h1 = -1;
    int h2 = -1;
    

    /**
     * An index of -1 means no highlight line, since paint draws only indices >= 0.
     */
    public void pause() { pause(-1, -1); }

    public void pause(int H1) { pause(H1, -1); }

    /**
     * Records the highlighted indices and requests a repaint; it does not wait for drawing.
     */
    public void pause(int H1, int H2) {
		h1 = H1; h2 = H2;
		repaint();
    }
    
    public void paint(Graphics g) {
		double scale = 5;
		int height = size().height-1;
		g.setColor(Color.lightGray);
	    int arr_size = arr.size()-1;
	    g.fillRect (0,0,size().width, size().height);
		g.setColor (Color.black);
		for (int y = height; y >= 0 && arr_size >= 0; y--) {
			// Maps each pixel row to an item index: with height 499 and 100 items, row 499 gives
			// 99 and row 0 gives 0. An empty list draws no bars.
			int i = (int) (((double)y) / height * arr_size);
			if (arr.get(i) == null) continue;
			// Bar length is key times 5 pixels, clipped to the width; key 20 draws 100 pixels.
			int value = (int) (arr.get(i).key * scale);
			if (value > size().width) value = size().width;
			g.drawLine (0, y, value, y);
		}	  
		if (h1 >= 0) {
			g.setColor (Color.red);
			// The first row of the item's bar, the inverse of the mapping above.
			int y = (int) (((double)h1) / arr_size * height);
			g.drawLine (0, y, size().width, y);
		}
		if (h2 >= 0) {
			g.setColor (Color.blue);
			int y = (int) (((double)h2) / arr_size * height);
			g.drawLine (0, y, size().width, y);
		}
    }
    
    /**
     * Skips the default background clear, since paint fills the whole area itself.
     */
    public void update(Graphics g) {
		paint(g);
    }
}
