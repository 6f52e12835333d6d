import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Stand-in for the game's content server, on loopback only. It serves "contentcrcs..." (the CRC-32
 * of content files 0 to 11, then the CRC-32 of those 48 bytes), "content<id>_..." (the file), and
 * records each "clienterror.ws?..." request, answering one byte. It holds the sample config archive
 * as content 0; the other ids are empty files. Every request is recorded in requests and printed.
 * It reads the request line itself, so a report whose text holds spaces (the client sends them as
 * they are) is recorded whole: the request is everything between the method and " HTTP/".
 */
final class ContentServer {
	final byte[][] files = new byte[12][];
	/** Each request's path and query, in order. */
	final List<String> requests = new ArrayList<String>();
	private final ServerSocket socket;
	private final Thread thread;

	ContentServer(int port) throws IOException {
		for (int id = 0; id < 12; id++)
			files[id] = new byte[0];
		files[0] = SampleContent.configFile();
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		thread = new Thread(this::accept, "content server");
		thread.setDaemon(true);
		thread.start();
	}

	/** Returns the port the server listens on. */
	int port() {
		return socket.getLocalPort();
	}

	void stop() throws IOException {
		socket.close();
	}

	private static int crc(byte[] data, int length) {
		CRC32 crc = new CRC32();
		crc.update(data, 0, length);
		return (int) crc.getValue();
	}

	/** Returns the CRC list for the files held now. */
	byte[] crcList() {
		ByteBuffer list = ByteBuffer.allocate(52);
		for (int id = 0; id < 12; id++)
			list.putInt(crc(files[id], files[id].length));
		list.putInt(crc(list.array(), 48));
		return list.array();
	}

	private void accept() {
		while (!socket.isClosed()) {
			try {
				final Socket connection = socket.accept();
				Thread handler = new Thread(() -> handle(connection), "content request");
				handler.setDaemon(true);
				handler.start();
			} catch (IOException e) {
				// closed by stop
			}
		}
	}

	/** Reads one line ending in CR LF (or LF) as ISO-8859-1, null at the end of the stream. */
	private static String readLine(InputStream input) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (;;) {
			int value = input.read();
			if (value < 0 && line.size() == 0)
				return null;
			if (value < 0 || value == '\n')
				break;
			if (value != '\r')
				line.write(value);
		}
		return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private void handle(Socket connection) {
		try (Socket open = connection) {
			InputStream input = open.getInputStream();
			String line = readLine(input);
			if (line == null)
				return;
			for (String header = readLine(input); header != null && !header.isEmpty(); header = readLine(input))
				;
			int start = line.indexOf(' ') + 1;
			int end = line.lastIndexOf(" HTTP/");
			String request = end > start ? line.substring(start, end) : line.substring(start);
			synchronized (requests) {
				requests.add(request);
			}
			System.out.println("content server: " + request);
			String path = request.indexOf('?') < 0 ? request : request.substring(0, request.indexOf('?'));
			byte[] body = answer(path.substring(path.lastIndexOf('/') + 1));
			String status = body == null ? "404 Not Found" : "200 OK";
			if (body == null)
				body = new byte[0];
			OutputStream output = open.getOutputStream();
			output.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length
					+ "\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			output.write(body);
			output.flush();
		} catch (IOException e) {
			System.out.println("content server: " + e);
		}
	}

	/** Returns the body for the file name asked for, null when there is none. */
	private byte[] answer(String name) {
		if (name.startsWith("contentcrcs"))
			return crcList();
		if (name.startsWith("content") && name.indexOf('_') > 7) {
			try {
				int id = Integer.parseInt(name.substring(7, name.indexOf('_')));
				if (id >= 0 && id < 12)
					return files[id];
			} catch (NumberFormatException e) {
				return null;
			}
		}
		if (name.equals("clienterror.ws"))
			return new byte[] { 1 };
		return null;
	}

	/** Serves on the port given as the first argument, 43595 by default, until stopped. */
	public static void main(String[] args) throws Exception {
		ContentServer server = new ContentServer(args.length > 0 ? Integer.parseInt(args[0]) : 43595);
		System.out.println("content server: listening on 127.0.0.1:" + server.port());
		server.thread.join();
	}
}
