import java.net.URL;

/**
 * The content base URL that ResourceUtil.checkContentCrc sets.
 */
final class ServerConfig {
	/**
	 * Null until checkContentCrc sets it.
	 */
	static URL baseUrl;
}
