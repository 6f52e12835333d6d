/*
 * Builds compact stack-trace strings, stores a chat codec, renders a Helvetica font's glyph data
 * into a font table, and finds entries in a name-hashed archive index; ChainedException itself
 * pairs a message with a cause. buildTrace unwraps one ChainedException level, putting its message
 * first and tracing its cause. loadFont parses a descriptor into style and size, packs each glyph
 * through PolygonModel.packGlyph, copies the shared scratch bytes into FontCache.fontData, and may
 * recurse with derived descriptors for the same slot.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.ColorModel;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

final class ChainedException extends RuntimeException {
	static ColorModel colorModel;
	String message;
	private Throwable cause;
	static int hashCalls;
	static int setCalls;
	static int fontCalls;
	static int cacheBlockCount = 0;
	static int traceCalls;
	static final String buildTrace(Throwable throwable, byte check) throws IOException {
		int cl = client.cl;
		try {
			if (check < 99) {
				setChatCodec(null, 72);
			}
			traceCalls++;
			String trace = "";
			if (throwable instanceof ChainedException) {
				// A ChainedException contributes its message, and the trace is then taken from its
				// cause instead of from itself.
				ChainedException chainedexception = (ChainedException) throwable;
				trace = chainedexception.message + " | ";
				throwable = chainedexception.cause;
				if (cl != 0)
					trace = "";
			}
			StringWriter stringwriter = new StringWriter();
			java.io.PrintWriter printwriter = new java.io.PrintWriter(stringwriter);
			throwable.printStackTrace(printwriter);
			printwriter.close();
			String printed = stringwriter.toString();
			java.io.BufferedReader bufferedreader = new java.io.BufferedReader(new StringReader(printed));
			// The first printed line is the exception's own text; it goes last in the result.
			String header = bufferedreader.readLine();
			for (;;) {
				String line = bufferedreader.readLine();
				if (line == null)
					break;
				int openIdx = line.indexOf('(');
				int closeIdx = line.indexOf(')', openIdx + 1);
				// Keeps the last word before '(', so '\tat a.b(a.java:12)' yields 'a.b'; a line
				// without '(' is used whole.
				String frame = openIdx != -1 || cl != 0 ? line.substring(0, openIdx) : line;
				frame = frame.trim();
				frame = frame.substring(frame.lastIndexOf(' ') + 1);
				frame = frame.substring(frame.lastIndexOf('\t') + 1);
				trace += frame;
				if (openIdx != -1 && ~closeIdx != 0) {
					// javaIdx + 5 lands on the ':' of '.java:', so ':12' is appended, giving
					// 'a.b:12 '.
					int javaIdx = line.indexOf(".java:", openIdx);
					if (~javaIdx <= -1)
						trace += line.substring(javaIdx + 5, closeIdx);
				}
				trace += ' ';
				if (cl != 0)
					break;
			}
			// The frames come first, then '| ' and the header line.
			return trace + "| " + header;
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}
	static final void setChatCodec(HuffmanCodec codec, int check) {
		try {
			// Only 255 stores the codec; any other value returns with no effect.
			if (check != 255)
				return;
			setCalls++;
			Globals.chatCodec = codec;
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "a.C(" + (codec != null ? "{...}" : "null") + ',' + check + ')');
		}
	}
	static final boolean loadFont(int destIdx, GameApplet gfx, String fontDesc, int i) {
		int cl = client.cl;
		try {
			fontCalls++;
			boolean forceFixed = false;
			boolean outline = false;
			if (i != -7570)
				cacheBlockCount = -57;
			// The descriptor is peeled in order: an optional 'helvetica' or 'h'; 'f' sets
			// forceFixed; 'd' sets outline; '.jf' is dropped; a trailing 'b' means bold (style 1);
			// a trailing 'p' is dropped; the rest is the size. For example, 'helvetica12b.jf'
			// gives bold 12.
			fontDesc = fontDesc.toLowerCase();
			if (fontDesc.startsWith("helvetica"))
				fontDesc = fontDesc.substring(9);
			if (fontDesc.startsWith("h"))
				fontDesc = fontDesc.substring(1);
			if (fontDesc.startsWith("f")) {
				fontDesc = fontDesc.substring(1);
				forceFixed = true;
			}
			if (fontDesc.startsWith("d")) {
				outline = true;
				fontDesc = fontDesc.substring(1);
			}
			if (fontDesc.endsWith(".jf"))
				fontDesc = fontDesc.substring(0, -3 + fontDesc.length());
			int style = 0;
			if (fontDesc.endsWith("b")) {
				style = 1;
				fontDesc = fontDesc.substring(0, fontDesc.length() - 1);
			}
			if (fontDesc.endsWith("p"))
				fontDesc = fontDesc.substring(0, -1 + fontDesc.length());
			// A non-numeric remainder throws NumberFormatException, which is wrapped below.
			int fontSize = Integer.parseInt(fontDesc);
			Font font = new Font("Helvetica", style, fontSize);
			FontMetrics fontmetrics = gfx.getFontMetrics(font);
			String glyphs = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"\u00a3$%^&*()-_=+[{]};:'@#~,<.>/?\\| ";
			Util.glyphDataSize = 855;
			// render every glyph of the character set into the shared scratch buffer
			for (int glyphIdx = 0; glyphIdx < glyphs.length(); glyphIdx++) {
				// Any glyph that fails to pack aborts the load with false before fontData is
				// touched.
				if (!PolygonModel.packGlyph(font, false, glyphs.charAt(glyphIdx), fontmetrics, destIdx, gfx, glyphIdx, outline))
					return false;
			}
			// The slot receives exactly Util.glyphDataSize bytes of whatever the glyph packing
			// left in the scratch buffer.
			FontCache.fontData[destIdx] = new byte[Util.glyphDataSize];
			for (int pixIdx = 0; pixIdx < Util.glyphDataSize; pixIdx++)
				FontCache.fontData[destIdx][pixIdx] = HuffmanCodec.scratchBuffer[pixIdx];
			// -2 == ~style means bold. A flagged bold slot clears its flag and reloads as 'f' +
			// size + 'p', replacing the data just stored.
			if (-2 == ~style && GameApplet.flaggedPages[destIdx]) {
				GameApplet.flaggedPages[destIdx] = false;
				if (!loadFont(destIdx, gfx, "f" + fontSize + "p", -7570))
					return false;
			}
			// That recursive 'f' load arrives here with the flag cleared and chains a further 'd'
			// (outline) load into the same slot.
			if (forceFixed && !GameApplet.flaggedPages[destIdx]) {
				GameApplet.flaggedPages[destIdx] = false;
				if (!loadFont(destIdx, gfx, "d" + fontSize + "p", -7570))
					return false;
			}
			return true;
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "a.B(" + destIdx + ',' + (gfx != null ? "{...}" : "null") + ','
					+ (fontDesc != null ? "{...}" : "null") + ',' + i + ')');
		}
	}
	static final int hashLookup(String name, int i, byte[] data) {
		int cl = client.cl;
		try {
			hashCalls++;
			// Index layout: an entry count at offset 0, then ten bytes per entry, with a
			// big-endian hash in entry bytes 0..3 and a 24-bit size in entry bytes 7..9; the file
			// data follows the table.
			int count = ByteBuffer.readUnsignedShort(data, 0, true);
			name = name.toUpperCase();
			int nameHash = 0;
			// Case-insensitive hash, hash*61 + (char - 32), over the uppercased name, wrapping on
			// overflow: 'AB' gives 33, then 33*61 + 34 = 2047.
			for (int idx = 0; ~name.length() < ~idx; idx++) {
				nameHash = (-32 - -name.charAt(idx)) + 61 * nameHash;
			}
			if (i >= -35)
				cacheBlockCount = -4;
			// The first entry's data starts right after the table, and each miss adds that entry's
			// size. With count 2, the first data offset is 22.
			int offset = 2 + count * 10;
			for (int entry = 0; count > entry; entry++) {
				int hash = (data[5 + entry * 10] & 0xff)
						+ (16777216 * (data[entry * 10 + 2] & 0xff) - -(65536 * (data[10 * entry + 3] & 0xff)) - -((data[4 + 10 * entry] & 0xff) * 256));
				int size = ((data[entry * 10 - -10] & 0xff) * 256 + (data[entry * 10 + 11] & 0xff) + (data[10 * entry + 9] & 0xff) * 65536);
				if (hash == nameHash)
					return offset;
				offset += size;
			}
			// A real offset is at least 2, so 0 signals that no entry matched.
			return 0;
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "a.D(" + (name != null ? "{...}" : "null") + ',' + i + ','
					+ (data != null ? "{...}" : "null") + ')');
		}
	}
	ChainedException(Throwable cause, String message) {
		try {
			this.cause = cause;
			this.message = message;
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}
}
