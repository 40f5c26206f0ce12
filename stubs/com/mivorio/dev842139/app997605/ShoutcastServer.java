// Stand-in for a Shoutcast (v1) radio server, which can't be had here: the audio tabs' live-stream
// items point at it (http://localhost:8000/). It serves an audio file in a loop as the stream, the
// stats page /7.html computed from its own state, and the playlist /listen.m3u of its stream. See README.
// Run: java stubs/com/mivorio/dev842139/app997605/ShoutcastServer.java [port] [audio file] [song title]
package com.mivorio.dev842139.app997605;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

/**
 * Serves one looped audio buffer on the loopback interface: an acceptor thread gives each
 * connection its own daemon thread, which reads the request head and answers /7.html with a stats
 * line, /listen.m3u with a playlist, and any other path with an endless stream, while listener
 * counts are guarded by the server's lock.
 */
public final class ShoutcastServer implements Closeable {

	private static final int BITRATE_KBPS = 64;
	private static final int MAX_LISTENERS = 32;

	private final ServerSocket serverSocket;
	private final byte[] audio;
	private final String songTitle;
	private final Set<String> uniqueListeners = new HashSet<>();
	private int currentListeners;
	private int peakListeners;

	public ShoutcastServer(int port, byte[] audio, String songTitle) throws IOException {
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.audio = audio;
		this.songTitle = songTitle;
		final Thread acceptor = new Thread(this::accept, "shoutcast-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				final Thread client = new Thread(() -> serve(socket), "shoutcast-client");
				client.setDaemon(true);
				client.start();
			} catch (IOException closed) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			final String request = readHead(in);
			final String path = request.split(" ").length > 1 ? request.split(" ")[1] : "/";
			if (path.startsWith("/7.html")) {
				page(out, "text/html", statsPage());
			} else if (path.startsWith("/listen.m3u")) {
				page(out, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + songTitle + "\nhttp://localhost:"
						+ getPort() + "/\n");
			} else {
				stream(s, out);
			}
		} catch (IOException | InterruptedException gone) {
			// the client went away
		}
	}

	private void stream(Socket socket, OutputStream out) throws IOException, InterruptedException {
		synchronized (this) {
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(socket.getInetAddress().getHostAddress());
		}
		try {
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + songTitle + "\r\nicy-br: "
					+ BITRATE_KBPS + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			final int chunk = BITRATE_KBPS * 1000 / 8 / 10;
			for (int offset = 0; ; offset = (offset + chunk) % audio.length) {
				out.write(audio, offset, Math.min(chunk, audio.length - offset));
				out.flush();
				Thread.sleep(100);
			}
		} finally {
			synchronized (this) {
				currentListeners--;
			}
		}
	}

	private static void page(OutputStream out, String type, String text) throws IOException {
		final byte[] body = text.getBytes(StandardCharsets.ISO_8859_1);
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
	}

	/** The v1 stats line: current listeners, status, peak, max, unique, bitrate, song title. */
	private synchronized String statsPage() {
		// The stream status is fixed at 1 and the maximum at 32 here, whereas a real server
		// reports whether a source is connected and its configured listener limit.
		return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
				+ uniqueListeners.size() + "," + BITRATE_KBPS + "," + songTitle + "</body></html>";
	}

	private static String readHead(InputStream in) throws IOException {
		final StringBuilder head = new StringBuilder();
		int c;
		while (head.indexOf("\r\n\r\n") < 0 && (c = in.read()) != -1) {
			head.append((char) c);
		}
		return head.toString();
	}

	public static void main(String[] args) throws Exception {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		final byte[] audio = args.length > 1 ? Files.readAllBytes(Paths.get(args[1])) : new byte[4096];
		final String title = args.length > 2 ? args[2] : "Live on the stand-in";
		new ShoutcastServer(port, audio, title);
		System.out.println("Shoutcast stand-in on http://localhost:" + port + "/ (stats at /7.html)");
		Thread.currentThread().join();
	}
}
