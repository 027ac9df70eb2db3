import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.Supplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;

/** Runs the applet in a Frame, with a host that gives its parameters and loads its image. */
public class SearchlightTest {
	static final int W = 200, H = 100, RGB = 0xc87828; // the image: red 200, green 120, blue 40

	Frame frame;
	searchlight applet;

	@After
	public void close() throws Exception {
		EventQueue.invokeAndWait(() -> { applet.stop(); frame.dispose(); });
	}

	void open(Map<String, String> params) throws Exception {
		File base = Files.createTempDirectory("searchlight").toFile();
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				image.setRGB(x, y, RGB);
		ImageIO.write(image, "gif", new File(base, "default.gif"));
		URL codebase = base.toURI().toURL();
		// One proxy serves as both stub and context: getAppletContext returns the proxy itself,
		// and the handler gives null for any other method.
		Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {AppletStub.class, AppletContext.class}, (self, method, args) -> {
					switch (method.getName()) {
						case "getParameter": return params.get(args[0]);
						case "getCodeBase": return codebase;
						case "getAppletContext": return self;
						case "getImage": return Toolkit.getDefaultToolkit().getImage((URL) args[0]);
						default: return null;
					}
				});
		EventQueue.invokeAndWait(() -> {
			applet = new searchlight();
			applet.setStub((AppletStub) host);
			frame = new Frame();
			frame.setLayout(null);
			frame.setSize(W + 40, H + 60);
			frame.add(applet);
			applet.setBounds(20, 40, W, H);
			frame.setVisible(true);
		});
		EventQueue.invokeAndWait(() -> { applet.init(); applet.start(); });
	}

	/** What paint() draws now. */
	BufferedImage shot() {
		BufferedImage shot = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		// Painting into an off-screen image reads the pixels without capturing the screen.
		applet.paint(shot.getGraphics());
		return shot;
	}

	/** The spot's centre: the one pixel at the image's full brightness, or null. */
	static Point spot(BufferedImage shot) {
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				if ((shot.getRGB(x, y) & 0xffffff) == RGB)
					return new Point(x, y);
		return null;
	}

	static <T> T await(Supplier<T> value) throws InterruptedException {
		// Polls every 20 ms for up to 15 seconds; null means not yet.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			T found = value.get();
			if (found != null)
				return found;
		}
		throw new AssertionError("timed out");
	}

	void mouse(int id, int x, int y) {
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
				new MouseEvent(applet, id, System.currentTimeMillis(), 0, x, y, 0, false));
	}

	/** Follows the pointer to (x, y) and waits until the spot rests centred on it. */
	void follow(int x, int y) throws InterruptedException {
		mouse(MouseEvent.MOUSE_ENTERED, x, y);
		mouse(MouseEvent.MOUSE_MOVED, x, y);
		await(() -> {
			Point p = spot(shot());
			// Accepts a centre up to 3 pixels off the pointer on each axis.
			return p != null && p.distance(x, y) <= 3 * Math.sqrt(2) ? p : null;
		});
	}

	@Test
	public void showsTheFadedImageWithAFullBrightSpot() throws Exception {
		// delay under 10 must become 10: a negative one would end the animation at its first sleep
		open(Map.of("opacity", "0.5", "diameter", "60", "delay", "-1"));
		BufferedImage shot = await(() -> { BufferedImage s = shot(); return spot(s) != null ? s : null; });
		Point p = spot(shot);
		int faded = 0x643c14; // each channel times 0.5
		// The corner diagonally across from the spot lies farthest from it, so it shows the plain
		// background.
		assertEquals(faded, shot.getRGB(p.x < W / 2 ? W - 1 : 0, p.y < H / 2 ? H - 1 : 0) & 0xffffff);
		// The mask's floor is opacity: nothing around the spot is darker than the background.
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				assertTrue((shot.getRGB(x, y) & 0xffffff) >= faded);
		// The diameter shrinks to 60 * (1 - 0.5) = 30; a radius of 15 brightens 10 pixels beside the centre
		// above the floor, where 30 would brighten 21.
		int step = p.x < W / 2 ? 1 : -1, bright = 0;
		// The walk goes toward the image's farther side from the centre, so it never leaves the
		// image.
		while ((shot.getRGB(p.x + (bright + 1) * step, p.y) & 0xffffff) != faded)
			bright++;
		assertEquals(10, bright);
	}

	@Test
	public void followsTheMouseUpToTheAppletsEdge() throws Exception {
		open(Map.of("opacity", "0.5", "diameter", "60"));
		follow(150, 50);
		// Off the applet, the spot's pixels are skipped and its mask stays aligned.
		follow(2, 97);
	}

	@Test
	public void wandersAgainWhenTheMouseLeaves() throws Exception {
		open(Map.of("opacity", "0.5", "diameter", "60"));
		follow(100, 50);
		mouse(MouseEvent.MOUSE_EXITED, 100, 50);
		// await keeps waiting on null, so the wait ends only once the spot is gone or more than 10
		// pixels away.
		await(() -> { Point p = spot(shot()); return p == null || p.distance(100, 50) > 10 ? true : null; });
	}

	@Test
	public void stopsAndStartsWithTheHost() throws Exception {
		open(Map.of("opacity", "0.5", "diameter", "60", "delay", "20"));
		follow(20, 20);
		mouse(MouseEvent.MOUSE_MOVED, 180, 80);
		// With a 20 ms delay the spot is on its way to (180, 80) but has not reached it when
		// stopped; after stopping it must not move at all.
		Thread.sleep(100);
		EventQueue.invokeAndWait(applet::stop);
		// This wait lets a step already under way finish before the reference shot.
		Thread.sleep(100);
		Point stopped = spot(shot());
		Thread.sleep(400);
		assertEquals(stopped, spot(shot()));
		assertNotEquals(new Point(180, 80), stopped);
		EventQueue.invokeAndWait(applet::start);
		follow(180, 80);
	}
}
