import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Opens resources by path, and holds the client id sent with error reports.
 */
final class ColourMaker {
	static int clientId;

	/**
	 * Opens path under the applet's code base, or as a local file when there is no code base.
	 */
	static final InputStream openResource(String path, int check) throws IOException {
		// With no applet info, applet or code base, path is a local file relative to the working
		// directory.
		if (Tables.appletInfo != null && Tables.appletInfo.applet != null
				&& Tables.appletInfo.applet.getCodeBase() != null)
			return new URL(Tables.appletInfo.applet.getCodeBase(), path).openStream();
		return new FileInputStream(path);
	}
}
