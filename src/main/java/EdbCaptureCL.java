import java.awt.Toolkit;

public class EdbCaptureCL {
	// Capture Frame
	public static void main(String[] args) {
		EdbCaptureCL fc1 = new EdbCaptureCL();
		fc1.doCapture();
	}

	// do capture
	public void doCapture() {
		// The returned size is not used.
		Toolkit.getDefaultToolkit().getScreenSize();
		try {
			CaptureFrame jf1 = new CaptureFrame();
			jf1.setTitle("Capture screen");
			jf1.setSize(500,480);
			jf1.setLocation(50,50);
			// Showing the frame lets the panel's waiting thread take its first capture.
			jf1.setVisible(true);
		} catch (Exception e) {
			System.err.println(e);
		}
	}
}
