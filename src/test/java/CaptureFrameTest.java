import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Drives the program as a user would: started through main, used through its own buttons.
class CaptureFrameTest {
	private Frame frame;

	@BeforeEach
	void start() {
		EdbCaptureCL.main(new String[0]);
		// main keeps no reference: take the frame it showed
		for (Frame f : Frame.getFrames())
			if (f instanceof CaptureFrame && f.isShowing()) frame = f;
		assertNotNull(frame);
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	void captureButtonTakesScreenCapture() throws Exception {
		CapturePanel panel = find(frame, CapturePanel.class, null);
		waitFor(() -> panel.getImage() != null);
		BufferedImage before = panel.getImage();
		press("取込み");
		BufferedImage img = panel.getImage();
		assertNotSame(before, img);
		assertEquals(screen(), new Dimension(img.getWidth(), img.getHeight()));
	}

	@Test
	void firstCaptureIsDrawnWithoutPressing() throws Exception {
		CapturePanel panel = find(frame, CapturePanel.class, null);
		int magenta = Color.MAGENTA.getRGB();
		waitFor(() -> {
			BufferedImage out = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics g = out.getGraphics();
			g.setColor(Color.MAGENTA);
			g.fillRect(0, 0, out.getWidth(), out.getHeight());
			panel.paint(g);
			g.dispose();
			for (int x = 0; x < out.getWidth(); x++)
				for (int y = 0; y < out.getHeight(); y++)
					if (out.getRGB(x, y) != magenta) return true;
			return false;
		});
	}

	static Dimension screen() {
		return Toolkit.getDefaultToolkit().getScreenSize();
	}

	JButton press(String label) throws Exception {
		JButton b = find(frame, JButton.class, label);
		SwingUtilities.invokeAndWait(b::doClick);
		return b;
	}

	// the first component of the type, with that text when one is given
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && (text == null || text.equals(((JButton) k).getText())))
				return type.cast(k);
			if (k instanceof Container) {
				T t = find((Container) k, type, text);
				if (t != null) return t;
			}
		}
		return null;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(50))
			assertTrue(System.currentTimeMillis() < end, "timed out");
	}
}
