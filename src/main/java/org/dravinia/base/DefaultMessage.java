/*
 * A message: the header line, then one command per line. Builds the wire text and parses it back;
 * a line that does not follow the syntax makes the whole text an MBusParsingException.
 */
package org.dravinia.base;

import java.util.Enumeration;
import java.util.Vector;

public class DefaultMessage implements Message {

	private DefaultHeader header;
	private Vector<Command> commands = new Vector<Command>();
	/**
	 * Raw bytes kept beside the message for callers; neither the wire text nor getSize uses them.
	 */
	private byte[] byteData;

	public DefaultMessage(DefaultHeader header, Command[] commands) {
		this.header = header;
		for (int i = 0; i < commands.length; i++)
			this.commands.addElement(commands[i]);
	}

	/**
	 * Parses received message text.
	 * @param text the message without its digest line
	 * @param digest the digest it arrived with
	 */
	public static DefaultMessage parse(String text, String digest) {
		// String.split drops trailing empty strings, so the final newline of getWithoutDigest adds
		// no empty command line; an empty line between commands still fails in token().
		String[] lines = text.split("\n");
		MDataType[] h = new Line(lines[0]).values();
		// The seven values are version, sequence number, time stamp, type, source list,
		// destination list and acknowledgement list.
		if (h.length != 7 || !"mbus/1.0".equals(h[0].toString()))
			throw new MBusParsingException("Not an mbus/1.0 header: " + lines[0]);
		String type = h[3].toString();
		if (!type.equals("R") && !type.equals("U"))
			throw new MBusParsingException("Message type must be R or U: " + type);
		MDataType[] acks = list(h[6]).toArray();
		int[] ackList = new int[acks.length];
		for (int i = 0; i < acks.length; i++)
			ackList[i] = (int) number(acks[i]);
		// Each address is rebuilt from its list's printed form, e.g. the symbols app:demo and
		// module:ui give "(app:demo module:ui)", which Address then checks element by element.
		DefaultHeader header = new DefaultHeader((int) number(h[1]), number(h[2]), type.equals("R"),
				new Address(list(h[4]).toString()), new Address(list(h[5]).toString()), ackList);
		header.setDigest(digest);
		// A text of the header line alone gives no commands, and getFirstCommandName then returns
		// null.
		Command[] commands = new Command[lines.length - 1];
		for (int i = 1; i < lines.length; i++) {
			Line line = new Line(lines[i]);
			// token() skips no blanks, so the command name must start at the line's first
			// character.
			String name = line.token();
			MDataType[] args = line.values();
			// E.g. "mbus.hello ()" gives the name mbus.hello and one empty argument list; two
			// lists, or one value that is not a list, fail.
			if (args.length != 1)
				throw new MBusParsingException("Command needs one argument list: " + lines[i]);
			commands[i - 1] = new Command(name, list(args[0]).toArray());
		}
		return new DefaultMessage(header, commands);
	}

	private static MList list(MDataType value) {
		if (!(value instanceof MList))
			throw new MBusParsingException("List expected: " + value);
		return (MList) value;
	}

	private static long number(MDataType value) {
		try {
			// Only a bare token counts, so a quoted "5" fails; a token that Long.parseLong rejects
			// falls through to the same exception.
			if (value instanceof MSymbol)
				return Long.parseLong(value.toString());
		} catch (NumberFormatException e) {
		}
		throw new MBusParsingException("Number expected: " + value);
	}

	/**
	 * Reads the values of one line: strings, lists and bare tokens.
	 */
	private static class Line {
		private String s;
		/**
		 * Read position shared by all reads of the line; it only moves forward.
		 */
		private int pos;

		Line(String s) {
			this.s = s;
		}

		/**
		 * Also skips spaces and tabs, so the next read starts at a non-blank.
		 */
		private boolean atEnd() {
			while (pos < s.length() && (s.charAt(pos) == ' ' || s.charAt(pos) == '\t'))
				pos++;
			return pos >= s.length();
		}

		private boolean next(char c) {
			if (!atEnd() && s.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		String token() {
			int start = pos;
			// A token ends at a blank, parenthesis or quote, so "a(b" yields a and leaves "(b" for
			// the next read.
			while (pos < s.length() && " \t()\"".indexOf(s.charAt(pos)) < 0)
				pos++;
			if (start == pos)
				throw new MBusParsingException("Token expected at " + pos + ": " + s);
			return s.substring(start, pos);
		}

		MDataType[] values() {
			MList values = new MList();
			while (!atEnd())
				values.add(value());
			return values.toArray();
		}

		private MDataType value() {
			if (next('(')) {
				MList list = new MList();
				// The closing parenthesis is tried before atEnd, so "()" is an empty list; "(1 (2
				// 3))" nests by recursion into a list holding 1 and the list (2 3).
				while (!next(')')) {
					if (atEnd())
						throw new MBusParsingException("Unterminated list: " + s);
					list.add(value());
				}
				return list;
			}
			if (next('"')) {
				StringBuffer b = new StringBuffer();
				while (pos < s.length()) {
					char c = s.charAt(pos++);
					if (c == '"')
						return new MString(b.toString());
					// Undoes MString's escaping: \n becomes a newline, \" and \\ stand for
					// themselves; a backslash at the line's end is kept and the string then counts
					// as unterminated.
					if (c == '\\' && pos < s.length()) {
						c = s.charAt(pos++);
						if (c == 'n')
							c = '\n';
						else if (c != '"' && c != '\\')
							throw new MBusParsingException("Unknown escape \\" + c + ": " + s);
					}
					b.append(c);
				}
				throw new MBusParsingException("Unterminated string: " + s);
			}
			return new MSymbol(token());
		}
	}

	public String getDigest() {
		return header.getDigest();
	}

	public boolean isReliable() {
		return header.isReliable();
	}

	/**
	 * The same text, the header plus one line per command, each ending in a newline, that parse
	 * reads back.
	 */
	public String getWithoutDigest() {
		StringBuffer s = new StringBuffer(header.toString()).append('\n');
		for (int i = 0; i < commands.size(); i++)
			s.append(commands.elementAt(i)).append('\n');
		return s.toString();
	}

	public Header getHeader() {
		return header;
	}

	public Enumeration getCommands() {
		return commands.elements();
	}

	public int getSize() {
		// Counts bytes in the platform's default charset and rebuilds the text on every call.
		return getWithoutDigest().getBytes().length;
	}

	public String getFirstCommandName() {
		return commands.isEmpty() ? null : commands.firstElement().getCommand();
	}

	public boolean isHello() {
		return Command.HELLO.getCommand().equals(getFirstCommandName());
	}

	public boolean isBye() {
		return Command.BYE.getCommand().equals(getFirstCommandName());
	}

	public boolean isPing() {
		return Command.PING.getCommand().equals(getFirstCommandName());
	}

	public boolean isQuit() {
		return Command.QUIT.getCommand().equals(getFirstCommandName());
	}

	public int size() {
		return getSize();
	}

	public void setByteData(byte[] newByteData) {
		byteData = newByteData;
	}

	public byte[] getByteData() {
		return byteData;
	}

	public String toString() {
		return getWithoutDigest();
	}
}
