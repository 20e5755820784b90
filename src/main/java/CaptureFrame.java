import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class CaptureFrame extends JFrame {
	public static final int PORT = 10101;
	private String server_ip = "";

	private CapturePanel jp1;
	private JScrollPane js1;
	private JButton jb1;
	private JButton jb2;
	private JButton jb3;
	private JButton jb4;
	private JTextField jt1;
	private JLabel jl1;

	private volatile boolean b_posting = false;
	private volatile Thread t_posting;

	public CaptureFrame() {
		jp1 = new CapturePanel();
		getContentPane().setLayout(new BorderLayout());
		js1 = new JScrollPane(jp1);
		jt1 = new JTextField(10);
		jb1 = new JButton("取込み");
		jb2 = new JButton("送信");
		jb3 = new JButton("連続送信");
		jb4 = new JButton("保存");
		jb1.addActionListener(new BAL());
		jb2.addActionListener(new BAL());
		jb3.addActionListener(new BAL());
		jb4.addActionListener(new BAL());
		try {
			jl1 = new JLabel(InetAddress.getLocalHost().toString());
		} catch (UnknownHostException e) {
			System.err.println(e);
			jl1 = new JLabel();
		}
		getContentPane().add(jl1, BorderLayout.PAGE_END);

		JPanel p = new JPanel();
		p.add(new JLabel("Server:"));
		p.add(jt1);
		p.add(jb1);
		p.add(jb2);
		p.add(jb3);
		p.add(jb4);
		getContentPane().add(p, BorderLayout.PAGE_START);
		getContentPane().add(js1,BorderLayout.CENTER);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) { System.exit(0); }
		});
	}

	// ボタンを押した時のリスナ
	class BAL implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent ae) {
			if(ae.getSource() == jb1) {
				// getCapture
				jp1.getCapture();
			}
			if(ae.getSource() == jb2) {
				// Sending runs off the event thread so the window keeps responding while it
				// connects and waits for the server.
				Thread t = new Thread() {
					@Override
					public void run() {
						try {
							jb2.setText("送信中");
							jb2.setEnabled(false);
							// post
							doPost();
							jb2.setText("送信");
							jb2.setEnabled(true);
						} catch(Exception e) { }
					}
				};
				t.start();
			}
			if(ae.getSource() == jb3) {
				// The same button toggles: one press starts the loop thread, the next clears the
				// flag and the loop ends after its current sleep. Only the latest thread loops.
				b_posting = !b_posting;
				if(b_posting) {
					jb3.setText("停止");
					Thread t = new Thread() {
						@Override
						public void run() {
							try {
								for(;b_posting && t_posting == this;) {
									// getCapture
									jp1.getCapture();
									// post
									doPost();
									// Waits 1500 ms between cycles, so there is at most about one
									// capture and send every 1.5 seconds plus the time the work
									// itself takes.
									sleep(1500);
								}
							} catch(Exception e) { }
							if(t_posting == this) jb3.setText("連続送信");
						}
					};
					t_posting = t;
					t.start();
				}
			}
			if(ae.getSource() == jb4) {
				// save
				jp1.saveJPEG();
			}
		}// ActionPerformed()
	}

	// メッセージダイアログ表示
	public void eMsg(String t, String s) {
		JOptionPane.showMessageDialog(null, s, t, JOptionPane.ERROR_MESSAGE);
	}

	// submits image data to server
	public void doPost() {
		// check ip address
		if(jt1.getText().isEmpty()) return;
		// server_ip set
		server_ip = jt1.getText();
		// connect to server
		// The constructor either connects or throws, so connection failures are reported by
		// the catch below; the socket is closed however the exchange ends.
		try (final Socket socket = new Socket(server_ip, PORT)) {
			if(socket == null) {
				eMsg("connection", "接続できません");
				return;
			}

			// ストリームを取得
			OutputStream out = socket.getOutputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket
					.getInputStream()));
			// Blocks until the server sends one line; the line's content is ignored, and the image
			// is only written after it arrives, so the server starts each exchange.
			in.readLine();
			// The stream carries only the JPEG bytes with no length prefix, so the server can only
			// know the image has ended when the socket closes.
			ImageIO.write(jp1.getImage(), "jpeg", out);
			// 切断
			in.close();
			socket.close();
		} catch (Exception e) {
			eMsg("client error", e.toString());
		}
	}
}
