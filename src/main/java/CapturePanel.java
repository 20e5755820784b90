import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class CapturePanel extends JPanel {
	private BufferedImage img;

	private Image dimg;

	private JFileChooser chooser;

	private Dimension psize;

	private JPanel parent = this;

	public CapturePanel() {
		chooser = new JFileChooser();

		// get Capture maybe needs to wait visible
		final Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// Polls every 100 ms until the panel is showing, so the first capture is
					// scaled to a laid-out panel size.
					while (!parent.isShowing())
						sleep(100);
					getCapture();
					return;
				} catch (InterruptedException e) {
				}
			}
		};
		t.start();
	}

	// Error Message Box /////
	public void eMsg(String t, String s) {
		JOptionPane.showMessageDialog(null, s, t, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * drawing
	 */
	@Override
	public void paint(Graphics g) {

		// Nothing is drawn until the first capture has succeeded.
		if (img != null) {
			g.drawImage(dimg, 0, 0, this);
		}
	}

	/**
	 * getting Capture
	 * 
	 */

	public void getCapture() {

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		try {

			final Robot r2d2 = new Robot();
			// capture screen
			// Keeps the unscaled screen image, which getImage returns and saveJPEG writes.
			img = r2d2.createScreenCapture(new Rectangle(
					screenSize));

			// size
			final ImageFilter imgfilter = new AreaAveragingScaleFilter(
					getWidth(), getHeight());
			// create new size image
			dimg = createImage(new FilteredImageSource(img.getSource(),
					imgfilter));
			repaint();
		} catch (Exception e) {
			eMsg("capture error", e.toString());
		}
	}

	public BufferedImage getImage() {
		return img;
	}

	/**
	 * saving image data to file
	 */
	public void saveJPEG() {
		final int result = chooser.showSaveDialog(this);
		final File file = chooser.getSelectedFile();
		// Writes only when the user approves; a cancelled dialog writes nothing.
		if (result == JFileChooser.APPROVE_OPTION) {
			try {
				ImageIO.write(img, "jpeg", file);
			} catch (Exception e) {
				eMsg("save error", e.toString());
			}
		}
	}
}
