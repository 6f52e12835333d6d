import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches content over HTTP; dataFile is the cache's data file once it is open.
 */
final class HttpFetcher {
	static FileBuffer dataFile;

	/** Returns all the bytes at the URL. */
	static final byte[] fetch(int check, boolean flag, URL url) throws IOException {
		InputStream input = url.openStream();
		try {
			// Reads to the end of the stream. The finally block closes the stream even when the
			// read fails.
			return input.readAllBytes();
		} finally {
			input.close();
		}
	}
}
