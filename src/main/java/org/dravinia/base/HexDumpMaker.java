/*
 * Each output line is the hex offset, up to sixteen byte values in hex and their text column; the
 * two-argument form dumps only the first length bytes.
 */
package org.dravinia.base;

/**
 * Formats bytes for the logs: 16 a line, in hex and as printable characters.
 */
public class HexDumpMaker {

	public static String makeHexDump(byte[] data) {
		return makeHexDump(data, data.length);
	}

	public static String makeHexDump(byte[] data, int length) {
		StringBuffer s = new StringBuffer();
		for (int line = 0; line < length; line += 16) {
			StringBuffer text = new StringBuffer();
			s.append(String.format("%04x ", line));
			for (int i = line; i < line + 16; i++) {
				if (i < length) {
					s.append(String.format(" %02x", data[i] & 0xff));
					text.append(data[i] >= 32 && data[i] < 127 ? (char) data[i] : '.');
				} else {
					// Three blanks stand for each missing byte, so the text column of a short last
					// line stays aligned.
					s.append("   ");
				}
			}
			s.append("  ").append(text).append('\n');
		}
		return s.toString();
	}
}
