import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Drives the program as a user would: started through main, used through its own buttons.
class CaptureFrameTest {
	private Frame frame;
	private CapturePanel panel;

	@BeforeEach
	void start() throws Exception {
		EdbCaptureCL.main(new String[0]);
		// main keeps no reference: take the frame it showed
		for (Frame f : Frame.getFrames())
			if (f instanceof CaptureFrame && f.isShowing()) frame = f;
		panel = find(frame, CapturePanel.class, null);
		// the capture that showing the frame starts
		waitFor(() -> panel.getImage() != null);
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	void captureButtonTakesScreenCapture() throws Exception {
		BufferedImage before = panel.getImage();
		press("取込み");
		BufferedImage img = panel.getImage();
		assertNotSame(before, img);
		assertEquals(screen(), new Dimension(img.getWidth(), img.getHeight()));
	}

	@Test
	void firstCaptureIsDrawnWithoutPressing() throws Exception {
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

	@Test
	void sendDeliversJpegOfScreen() throws Exception {
		try (ServerSocket server = server()) {
			type("127.0.0.1");
			JButton send = press("送信");
			assertEquals(screen(), receive(server));
			waitFor(() -> send.getText().equals("送信") && send.isEnabled());
		}
	}

	@Test
	void continuousSendRepeatsUntilPressedAgain() throws Exception {
		try (ServerSocket server = server()) {
			type("127.0.0.1");
			JButton loop = press("連続送信");
			assertEquals("停止", loop.getText());
			assertEquals(screen(), receive(server));
			assertEquals(screen(), receive(server));
			// stopped and started again within the sleep: the old loop must end
			SwingUtilities.invokeAndWait(() -> { loop.doClick(); loop.doClick(); });
			Thread.sleep(2000);
			assertEquals(screen(), receive(server));
			assertEquals("停止", loop.getText());
			SwingUtilities.invokeAndWait(loop::doClick);
			server.setSoTimeout(3000);
			assertThrows(SocketTimeoutException.class, server::accept);
			waitFor(() -> loop.getText().equals("連続送信"));
		}
	}

	@Test
	void sendErrors() throws Exception {
		// an empty Server field sends nothing
		try (ServerSocket server = server()) {
			server.setSoTimeout(2000);
			press("送信");
			assertThrows(SocketTimeoutException.class, server::accept);
		}
		// nothing listening: the error dialog
		type("127.0.0.1");
		press("送信");
		SwingUtilities.invokeAndWait(dialog(d -> "client error".equals(d.getTitle()))::dispose);
	}

	@Test
	void saveWritesChosenFileAndCancelWritesNone(@TempDir File dir) throws Exception {
		File file = new File(dir, "shot.jpg");
		choose(chooser -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		BufferedImage img = ImageIO.read(file);
		assertEquals(screen(), new Dimension(img.getWidth(), img.getHeight()));

		File cancelled = new File(dir, "cancelled.jpg");
		choose(chooser -> {
			chooser.setSelectedFile(cancelled);
			chooser.cancelSelection();
		});
		assertFalse(cancelled.exists());
	}

	// presses 保存 and answers its modal chooser
	void choose(Consumer<JFileChooser> answer) throws Exception {
		SwingUtilities.invokeLater(find(frame, JButton.class, "保存")::doClick);
		Dialog d = dialog(w -> find(w, JFileChooser.class, null) != null);
		SwingUtilities.invokeAndWait(() -> answer.accept(find(d, JFileChooser.class, null)));
		// the press ends once the chooser has closed and the file is written
		SwingUtilities.invokeAndWait(() -> { });
	}

	// waits for a showing dialog that passes the check
	static Dialog dialog(Predicate<Dialog> check) throws InterruptedException {
		Dialog[] found = new Dialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof Dialog && check.test((Dialog) w)) found[0] = (Dialog) w;
			return found[0] != null;
		});
		return found[0];
	}

	static ServerSocket server() throws Exception {
		ServerSocket server = new ServerSocket(CaptureFrame.PORT, 50, InetAddress.getLoopbackAddress());
		server.setSoTimeout(10000);
		return server;
	}

	// plays the capture server: one line, then the JPEG until the client closes
	static Dimension receive(ServerSocket server) throws Exception {
		try (Socket s = server.accept()) {
			s.setSoTimeout(10000);
			s.getOutputStream().write("ready\n".getBytes());
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(s.getInputStream().readAllBytes()));
			return new Dimension(img.getWidth(), img.getHeight());
		}
	}

	void type(String text) throws Exception {
		JTextField field = find(frame, JTextField.class, null);
		SwingUtilities.invokeAndWait(() -> field.setText(text));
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
