// Stand-in for the capture server, which is another program that cannot be had here.
// Listens on port 10101; for each connection it sends one line, reads the JPEG until the
// client closes, stores it as a numbered .jpg in the given folder and prints its size.
// Start: java stubs/CaptureServer.java FOLDER
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.imageio.ImageIO;

public class CaptureServer {
	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "received");
		dir.mkdirs();
		try (ServerSocket server = new ServerSocket(10101)) {
			System.out.println("listening on port 10101, saving to " + dir);
			for (int n = 1;; n++) {
				try (Socket socket = server.accept()) {
					new PrintWriter(socket.getOutputStream(), true).println("ready");
					InputStream in = socket.getInputStream();
					File file = new File(dir, n + ".jpg");
					Files.write(file.toPath(), in.readAllBytes());
					BufferedImage img = ImageIO.read(file);
					System.out.println(file + ": " + (img == null ? "not a picture"
							: img.getWidth() + "x" + img.getHeight()));
				}
			}
		}
	}
}
