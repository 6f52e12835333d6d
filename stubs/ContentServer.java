import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's content server, on loopback only. It serves "contentcrcs..." (the CRC-32
 * of content files 0 to 11, then the CRC-32 of those 48 bytes), "content<id>_..." (the file), and
 * records each "clienterror.ws?..." request, answering one byte. It holds the sample config archive
 * as content 0; the other ids are empty files. Every request is recorded in requests and printed.
 */
final class ContentServer {
	final byte[][] files = new byte[12][];
	/** Each request's path and query, in order. */
	final List<String> requests = new ArrayList<String>();
	private final HttpServer server;

	ContentServer(int port) throws IOException {
		for (int id = 0; id < 12; id++)
			files[id] = new byte[0];
		files[0] = SampleContent.configFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Returns the port the server listens on. */
	int port() {
		return server.getAddress().getPort();
	}

	void stop() {
		server.stop(0);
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

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		String request = query == null ? path : path + "?" + query;
		synchronized (requests) {
			requests.add(request);
		}
		System.out.println("content server: " + request);
		String name = path.substring(path.lastIndexOf('/') + 1);
		byte[] body = null;
		if (name.startsWith("contentcrcs")) {
			body = crcList();
		} else if (name.startsWith("content") && name.indexOf('_') > 7) {
			try {
				int id = Integer.parseInt(name.substring(7, name.indexOf('_')));
				if (id >= 0 && id < 12)
					body = files[id];
			} catch (NumberFormatException e) {
				body = null;
			}
		} else if (name.equals("clienterror.ws")) {
			body = new byte[] { 1 };
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream output = exchange.getResponseBody();
		output.write(body);
		output.close();
	}

	/** Serves on the port given as the first argument, 43595 by default, until stopped. */
	public static void main(String[] args) throws IOException {
		ContentServer server = new ContentServer(args.length > 0 ? Integer.parseInt(args[0]) : 43595);
		System.out.println("content server: listening on 127.0.0.1:" + server.port());
	}
}
