/*
 * Reports client errors to the server, loads resource bytes and encodes text as Windows-1252
 * bytes. report joins a throwable's trace and the given text, logs the result through
 * GameApplet.logError and escapes a few URL characters. It then sends the result as the e
 * parameter of a clienterror.ws request relative to the applet's code base and polls the request
 * node until it completes. Exceptions raised while building or sending the report are swallowed.
 * readResource fills part of a caller's buffer from a named resource, and encodeCp1252 maps each
 * char to one byte.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

final class ErrorReporter {
	static final void report(Throwable throwable, String text, byte check) {
		try {
			reportCount++;
			try {
				// With neither a throwable nor text the message is empty; with both it reads
				// trace, then " | ", then text.
				String message = "";
				if (throwable != null)
					message = ChainedException.buildTrace(throwable, (byte) 111);
				if (text != null) {
					if (throwable != null)
						message = new StringBuffer(String.valueOf(message))
								.append(" | ").toString();
					message = new StringBuffer(String.valueOf(message)).append(text)
							.toString();
				}
				GameApplet.logError((byte) 124, message);
				// The four replacements pair ':', '@', '&' and '#' with their percent escapes,
				// since a raw '&' or '#' in the e value would end the parameter or start a URL
				// fragment.
				String encoded = StringUtil.replace(StringUtil.replace(
						StringUtil.replace(StringUtil.replace(message, (byte) 117,
								"%3a", ":"), (byte) 119, "%40", "@"), (byte) 126,
								"%26", "&"), (byte) 124, "%23", "#");
				// Without an applet the message is only logged, not sent.
				if (Tables.appletInfo.applet == null)
					return;
				LinkNode linknode = Tables.appletInfo
						.openRequest(
								new URL(
										Tables.appletInfo.applet.getCodeBase(),
										new StringBuffer(
												"clienterror.ws?c=")
												.append(ColourMaker.clientId)
												.append("&u=")
												.append(Config.userId)
												.append("&v1=")
												.append(AppletInfo.clientVersion)
												.append("&v2=")
												.append(AppletInfo.buildVersion)
												.append("&e=").append(encoded)
												.toString()), 0);
				boolean done = false;
				// wait until the request has completed
				while (!done) {
					// Tag 0 means still pending, and the else branch pauses through sleepMillis(1,
					// 1) between polls. Tag 1 carries a stream in next, which is read once and
					// closed. Any other non-zero tag ends the wait without reading.
					if (linknode.tag != 0) {
						if (~linknode.tag == -2) {
							DataInputStream datainputstream = ((DataInputStream) linknode.next);
							try {
								datainputstream.read();
							} finally {
								datainputstream.close();
							}
						}
						done = true;
					} else
						SeedSourceBase.sleepMillis(1L, 1);
				}
			} catch (Exception exception) {
			}
			// A check of 65 or less triggers one more report with null throwable and text. That
			// call passes 89, so the recursion stops after one level.
			if (check <= 65)
				report(null, null, (byte) 89);
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}

	static final void readResource(byte[] buffer, int offset, int length,
			String resourceName) throws IOException {
		try {
			readResourceCount++;
			InputStream inputstream = ColourMaker.openResource(resourceName,
					127);
			DataInputStream datainputstream = new DataInputStream(inputstream);
			try {
				// A resource shorter than length fills only part of the range and is not treated
				// as an error; the stream is closed in every case.
				datainputstream.readFully(buffer, offset, length);
			} catch (EOFException eofexception) {
			} finally {
				datainputstream.close();
			}
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception,
					new StringBuffer("sa.B(")
							.append(buffer != null ? "{...}" : "null")
							.append(',').append(offset).append(',')
							.append(length).append(',')
							.append(resourceName != null ? "{...}" : "null")
							.append(')').toString());
		}
	}

	static final byte[] encodeCp1252(String s, boolean clearMessages) {
		try {
			if (clearMessages)
				messages = null;
			encodeCount++;
			int i = s.length();
			byte[] bytes = new byte[i];
			for (int index = 0; index < i; index++) {
				char ch = s.charAt(index);
				// ~ch < -1 means ch > 0, so 1..127 and 160..255 copy straight through, while 0
				// falls through every test and becomes '?' (63). The branches below cover bytes
				// 0x80-0x9F: for example 8364 (~ch == -8365) becomes -128, so "a" followed by that
				// char gives {97, -128}.
				if ((~ch < -1 && ch < 128) || (ch >= 160 && ch <= 255))
					bytes[index] = (byte) ch;
				else if (~ch == -8365)
					bytes[index] = -128;
				else if (ch == 8218)
					bytes[index] = -126;
				else if (ch == 402)
					bytes[index] = -125;
				else if (~ch == -8223)
					bytes[index] = -124;
				else if (ch == 8230)
					bytes[index] = -123;
				else if (ch == 8224)
					bytes[index] = -122;
				else if (~ch == -8226)
					bytes[index] = -121;
				else if (ch == 710)
					bytes[index] = -120;
				else if (~ch == -8241)
					bytes[index] = -119;
				else if (~ch == -353)
					bytes[index] = -118;
				else if (~ch == -8250)
					bytes[index] = -117;
				else if (ch == 338)
					bytes[index] = -116;
				else if (ch == 381)
					bytes[index] = -114;
				else if (ch == 8216)
					bytes[index] = -111;
				else if (ch == 8217)
					bytes[index] = -110;
				else if (ch == 8220)
					bytes[index] = -109;
				else if (~ch == -8222)
					bytes[index] = -108;
				else if (ch == 8226)
					bytes[index] = -107;
				else if (~ch == -8212)
					bytes[index] = -106;
				else if (~ch == -8213)
					bytes[index] = -105;
				else if (ch == 732)
					bytes[index] = -104;
				else if (ch == 8482)
					bytes[index] = -103;
				else if (~ch == -354)
					bytes[index] = -102;
				else if (ch == 8250)
					bytes[index] = -101;
				else if (~ch == -340)
					bytes[index] = -100;
				else if (ch == 382)
					bytes[index] = -98;
				else if (~ch == -377)
					bytes[index] = -97;
				else
					bytes[index] = 63;
			}
			// Each char yields exactly one byte, so the length equals s.length(). Chars outside
			// the direct ranges and the listed ones, such as each half of a surrogate pair, become
			// '?'.
			return bytes;
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception,
					new StringBuffer("sa.C(")
							.append(s != null ? "{...}" : "null").append(',')
							.append(clearMessages).append(')').toString());
		}
	}

	static int readResourceCount;
	static int encodeCount;
	static String[] messages = { "Enter number of items to stake and press enter" };
	static int reportCount;
	static String[] names;
	static int[] tables;
	static int[] itemSprites;

}
