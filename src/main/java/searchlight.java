import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

public class searchlight extends Applet implements Runnable {

	private MediaTracker tracker;
	private Image orimage;		//original image
	private Image dbimage;		//double buffering
	private Image spotlight;		//spotlight image
	private Graphics dbgraphics;
	private volatile Thread thread = null;
	
	private int diameter = 50;		//searchlight diameter
	private float radius;				//searchlight radius
	private float opacity;			//final opacity
	private int[] pixels;			//array of pixels
	private float mask[];			//pixels' forground transparency
	private int curX, curY;		//current searchlight location
	private int delay = 10; 		//delay between loop (ms)
	private int counter = 0;		//unmoved loop counter
	private boolean random = true;	//when is on, the spotlight moves randomly
	private int lastX = 0, lastY = 0;

	//*****follow the mouse while it is inside the applet*****
	public boolean mouseEnter(Event evt, int x, int y) {
		showStatus("Visit Example Applets at http://applets.example for more freeware applets");
		random = false;
		counter = 0;
		return true;
	}

	public void stop() {
		thread = null;
	}

	private void createMask() {
		int index = 0;
		for (int y = 0; y < diameter; y++)
			for (int x = 0; x < diameter; x++) {
				// This is 1 at the centre (x = y = radius) and 0 at distance radius from it.
				// Raising the floor to opacity makes the corners match the faded background.
				float trans =
						1f
								- ((x / radius - 1f) * (x / radius - 1f)
										+ ((y / radius - 1f) * (y / radius - 1f)));
				if (trans < opacity) {
					mask[index] = opacity;
				} else {
					mask[index] = trans;
				}
				index++;
			}
	}
	
	//*****keep move to the given location randomly*****
	public boolean mouseExit(Event evt, int x, int y) {
		random = true;
		return true;
	}

	//*****paint background image & spotlight*****
	public void paint(Graphics g) {
	
		// This shares the lock with createEffect, so spotlight, lastX and lastY are read as one
		// set.
		synchronized (this) {
			//double buffering
			dbgraphics.drawImage(orimage, 0, 0, this);
			if (spotlight != null)
				dbgraphics.drawImage(spotlight, lastX, lastY, this);
			g.drawImage(dbimage, 0, 0, this);
		}
	}

	private synchronized void createEffect(int x, int y) {
		int cursor = 0;
		int pixels_new[] = new int[diameter * diameter];

		//make spotlight
		for (int Y = y; Y < diameter + y; Y++)
			for (int X = x; X < diameter + x; X++) {
				// Pixels off the applet stay 0, which is fully transparent in the default ARGB
				// model. The cursor still advances so that mask stays aligned.
				if (X < 0 || X >= this.size().width || Y < 0 || Y >= this.size().height) {
					cursor++;
					continue;
				}
				int pixel = pixels[Y * this.size().width + X];
				// Alpha is kept, and each colour channel is scaled by the mask value.
				int color =
						((pixel & 0xff000000) >> 24 << 24)
								| (((int) (((pixel & 0xff0000) >> 16) * mask[cursor])) << 16)
								| (((int) (((pixel & 0xff00) >> 8) * mask[cursor])) << 8)
								| ((int) ((pixel & 0xff) * mask[cursor]));
				pixels_new[cursor++] = color;
			}
		spotlight =
				createImage(new MemoryImageSource(
						diameter,
						diameter,
						pixels_new,
						0,
						diameter));
		lastX = x;
		lastY = y;
	}

	/**
	 * Skipping the default background clear avoids flicker.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	public void start() {
		thread = new Thread(this);
		thread.start();
	}

	//*****update spotlight location*****
	public void run() { 

		int X = (int) (Math.random() * this.size().width);
		int Y = (int) (Math.random() * this.size().height);

		//runs until stop() clears or start() replaces the thread
		while (thread == Thread.currentThread()) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {}
			
			//get new spotlight location which is closer to the expected location
			int x_distance = curX - diameter / 2 - X;
			// Each step moves half the square root of the remaining distance, so the spot slows as
			// it nears. For example, 100 px away it moves 5 px. Subtracting diameter / 2 centres
			// the spot on the target.
			if (x_distance > 0)
				X = (int) (X + Math.sqrt(x_distance) / 2.0);
			else
				X = (int) (X - Math.sqrt(-x_distance) / 2.0);
			int y_distance = curY - diameter / 2 - Y;
			if (y_distance > 0)
				Y = (int) (Y + Math.sqrt(y_distance) / 2.0);
			else
				Y = (int) (Y - Math.sqrt(-y_distance) / 2.0);

			//move
			createEffect(X, Y);
			repaint();
			
			//keep moving or choose new location
			if (random) {
				counter++;
				// A new random target is chosen after a random number of frames, at most the
				// larger applet side.
				if (counter > Math.random() * (Math.max(this.size().width, this.size().height))) {
					curX = (int) (Math.random() * this.size().width);
					curY = (int) (Math.random() * this.size().height);
					counter = 0;
				}
			}
		}
	}

	//*****get parameter from applet HTML page*****
	public void init() {
		String filename = "default.gif";
		String str_diameter = getParameter("diameter");
		if (str_diameter != null)
			diameter = Integer.parseInt(str_diameter);
		String str_delay = getParameter("delay");
		if (str_delay != null)
			delay = Integer.parseInt(str_delay);
		if (delay < 10)
			delay = 10;
		String str_opacity = getParameter("opacity");
		if (str_opacity != null)
			opacity = (Float.valueOf(str_opacity)).floatValue();
		String str_filename = getParameter("filename");
		if (str_filename != null)
			filename = str_filename;

		// The compound assignment casts back to int, so the spot shrinks as opacity rises:
		// diameter 50 and opacity 0.4 give 30. With no opacity parameter it stays 50.
		diameter *= (1 - opacity);

		// Integer division happens before the float conversion, so a diameter of 31 gives a radius
		// of 15.0.
		radius = diameter / 2;
		int pixels_new[] = new int[this.size().width * this.size().height];
		pixels = new int[this.size().width * this.size().height];
		mask = new float[diameter * diameter];

		tracker = new MediaTracker(this); // wait until image is loaded
		orimage = getImage(getCodeBase(), filename);
		tracker.addImage(orimage, 0);
		try {
			tracker.waitForAll();
		} catch (InterruptedException e) {}

		createMask();
		
		//initialize double buffering
		dbimage = createImage(this.size().width, this.size().height);
		dbgraphics = dbimage.getGraphics();
		
		//set black background
		this.setBackground(Color.black);
		
		//pick initial target location
		curX = (int) (Math.random() * this.size().width);
		curY = (int) (Math.random() * this.size().height);

		//generate faded background in a new image
		PixelGrabber pg =
				new PixelGrabber(orimage, 0, 0, this.size().width, this.size().height, pixels, 0, this.size().width);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {}

		int index = 0;
		for (int i = 0; i < this.size().height; i++)
			for (int j = 0; j < this.size().width; j++) {
				int pixel = pixels[i * this.size().width + j];
				int color =
						((pixel & 0xff000000) >> 24 << 24)
								| (((int) (((pixel & 0xff0000) >> 16) * opacity)) << 16)
								| (((int) (((pixel & 0xff00) >> 8) * opacity)) << 8)
								| ((int) ((pixel & 0xff) * opacity));
				pixels_new[index++] = color;
			}
		orimage =
				createImage(new MemoryImageSource(
						this.size().width,
						this.size().height,
						pixels_new,
						0,
						this.size().width));

	}

	//*****move to a new location with the mouse*****
	public boolean mouseMove(Event evt, int x, int y) {
		curX = evt.x;
		curY = evt.y;
		return true;
	}
}
