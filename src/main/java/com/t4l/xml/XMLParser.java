package com.t4l.xml;

import com.t4l.reflect.Reflection;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Tolerant parser that builds an <code>XMLTag</code> tree from XML text.
 * Parse errors are reported on <code>System.out</code>.
 */

public class	XMLParser {
	private static final int debugLevel = 0;
	private XMLTag main = new XMLTag("main",null);
	private static final int t_eof = 9,
		t_lt = 10,
		t_ltSlash = 11,
		t_ltBang = 12,
		t_gt = 13,
		t_slash = 14,
		t_eq = 15,
		t_name = 16,
		t_string = 17;
	private char ch;
	private static final char eofCh = (char) -1;
	private static class Token {
		String name;
		int		kind;

		Token(int k)			{kind = k;}
		public String toString() {
			switch (kind) {
				case t_eof:
					return "eof";
				case t_lt:
					return "<";
				case t_ltSlash:
					return "</";
				case t_ltBang:
					return "<!";
				case t_gt:
					return ">";
				case t_slash:
					return "/";
				case t_eq:
					return "=";
				case t_name:
					return name;
				case t_string:
					return ("\"" + name + "\"");
				default:
					return "Unknown token type: " + kind;
			}
		}
	}


	private boolean lastWasGT = false;
	private boolean lastWasLT = false;
	private int offset;
	private Token token;
	private Token prevToken;
	private InputStreamReader inputStreamReader;
	private BufferedReader bufferedReader;

	public XMLParser(InputStream inputStream) throws IOException {
		parse(inputStream);
	}

	public XMLParser(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		parse(in);
	}
	public XMLParser(String str) throws IOException {
		InputStream in = new ByteArrayInputStream(str.getBytes());
		parse(in);
	}

	/**
	 * Note: compileTag may be called recursively
	 */
	private void compileTag(XMLTag tagInfo) throws IOException {
		try {
			inside++;

			XMLTag tag = null;

			boolean gotTag = false;
			boolean gotValue = false;

			for (;;) {
				switch (token.kind) {
					case t_eof:
					case t_ltSlash:


						return;
					case t_lt: {
						nextToken();
						if (token.kind == t_name) {
							String name = token.name;
							tag = new XMLTag(token.name, tagInfo);
							nextToken();

							// a name containing a space followed by '=' holds the tag name and the first attribute name
							int i = name.indexOf(" ");
							if (token.kind == t_eq && i != -1) {
								tag.setName(name.substring(0, i));
								name = name.substring(i + 1);
								nextToken();
								if (token.kind == t_string || token.kind == t_name) {
									if (tag != null) {
										tag.addAttribute(new XMLAttribute(name, token.name));
									}
									nextToken();
								} else {
									System.out.println("*** Error: Expected attribute value at offset = " + offset);
								}
							}
						} else {
							tag = new XMLTag(null, tagInfo);
							System.out.println("*** Error: Missing tag name at offset = " + offset);
							skip(t_gt);
						}
						// compile attributes
						boolean stop = false;
						while (!stop) {
							switch (token.kind) {
								case t_name:
									String name = token.name;
									nextToken();
									if (token.kind == t_eq) {
										nextToken();

									} else {
										System.out.println("*** Error: Expected '=' at offset = " + offset + ".  The name \"" + name + "\" needs a '=' after it.");
									}
									if ( token.kind == t_string || token.kind == t_name) {
										if (tag != null) {
											tag.addAttribute(new XMLAttribute(name, token.name));
										}
										nextToken();
									} else {
										System.out.println("*** Error: Expected attribute value at offset = " + offset);
									}
									break;
								case t_gt:
									stop = true;
									break;
								case t_eof:
									stop = true;

									System.out.println("*** Error: Missing '>' for '<" + tag.getName() + "' tag at offset = " + offset);
									break;
								default:
									System.out.println("*** Error: Expected attribute at offset = " + offset + " but got a " + Reflection.nameStaticField(XMLParser.class, new Integer(token.kind)) + ": " + token);
									skip(t_gt);
									break;
							}
						}
						//compile subtrees
						if (token.kind == t_slash) {
							nextToken();
							if (token.kind == t_gt) {
								nextToken();
							}
						} else {
							nextToken();
							boolean specialCase = ("true/".equals(tag.getName()) || "false/".equals(tag.getName()));

							if (!specialCase) {
								if (tag != null) {
									compileTag(tag);
								}
								if (token.kind == t_ltSlash) {
									nextToken();

									if (token.kind == t_name) {
										if (tag != null)
											if (!token.name.equals(tag.getName())) {
											}
										nextToken();
										if (token.kind == t_gt) {
											nextToken();
										}  else {
											skip(t_gt);
										}
									}
								} else {
									tagInfo.stealChildren(tag);
								}

							}
						}
						// finally add the child to the tree
						if (tag != null) {
							tagInfo.addTag(tag);
						}
						gotTag = true;
						break;


					} // case t_lt:
					case t_ltBang:
						// the tokenizer has already skipped the <! declaration up to its '>',
						// so only that '>' is left to skip
						nextToken();
						if (token.kind == t_gt) {
							nextToken();
						}
						gotTag = true;
						break;
					case t_eq:
						tagInfo.addValue(token.toString());
						nextToken();
						break;
					case t_name:
						gotValue = true;
						tagInfo.addValue(token.name);
						nextToken();
						break;
					case t_string:
						gotValue = true;
						tagInfo.addValue("\"" + token.name + "\"");
						nextToken();
						break;
					default:
						nextToken();

						break;
				}
			}
		} finally {
			inside--;
		}
	}
	private int inside = 0;

	/**
	 *Returns the tree (main tag) for the constructed document
	 */
	public XMLTag getTags() {
		return main;
	}



	private boolean nameStopChar(char ch, boolean spaceOK) {
		if (ch == '>' || ch == '=' || ch == '<'
			|| (ch == '/' && !spaceOK)
			|| (isWhitespace(ch) && !spaceOK)
			|| ch == eofCh) {
			return true;
		} else {
			return false;
		}
	}

	private char nextCh() throws IOException {
		char result = readChar();
		if (result == -1) {
			this.ch = eofCh;
		} else {
			this.ch = result;
		}
		return this.ch;
	}
	char[] buffer = new char[2];


	private char readChar() throws IOException {
		offset++;
		char read = (char) bufferedReader.read();

		buffer[1] = buffer[0];
		buffer[0] = read;
		return read;
	}

	private boolean isWhitespace(char ch) {
		if ((ch == ' ') || (ch == '\t') || (ch == '\n') || (ch == '\r')) {
			return true;
		} else {
			return false;
		}
	}

	private Token nextToken() throws IOException {
		prevToken = token;
		while (ch != eofCh && isWhitespace(ch)) {
			nextCh();
		}

		switch (ch) {
			case '<':
				nextCh();
				if (ch == '/') {
					token = new Token(t_ltSlash);
					nextCh();
				} else if (ch == '!') {
					token = new Token(t_ltBang);
					nextCh();
					while (ch != eofCh && ch != '>') {
						nextCh();
					}
				} else {
					token = new Token(t_lt);
				}
				break;
			case '>':
				token = new Token(t_gt);
				nextCh();
				break;
			case '"':
				token = new Token(t_string);
				int ctr = 0;
				nextCh();
				boolean stop = ch == eofCh || (ch == '"' && buffer[1] != '\\');
				if (!stop) {
					charArray[ctr++] = buffer[0];
				}
				while (!stop) {
					nextCh();
					stop = ch == eofCh || (ch == '"' && buffer[1] != '\\');
					if (!stop) {
						if (ctr == charArray.length) {
							char[] newArray = new char[charArray.length + 4096];
							System.arraycopy(charArray, 0, newArray, 0, charArray.length);
							charArray = newArray;
						}
						charArray[ctr++] = buffer[0];

					}
				}
				token.name = new String(charArray, 0, ctr);
				if (ch == '"') {
					nextCh();
				}

				break;
			case '=':
				token = new Token(t_eq);
				nextCh();
				break;
			case '/':
				token = new Token(t_slash);
				nextCh();
				if (ch != eofCh && ch != '<' && ch != '/' && ch != '>' && ch != '"') {
					token = readNameToken(true);
				}
				break;
			case eofCh:
				token = new Token(t_eof);
				break;
			default:
				token = readNameToken(false);
				break;
		}
		lastWasGT = token.kind == t_gt;
		lastWasLT = token.kind == t_lt;
		if (token.kind == t_name && token.name.equals("")) {
			return nextToken();
		}
		return token;
	}
	char[] charArray = new char[4096];
	private Token readNameToken( boolean spaceOK) throws IOException {
		Token t = new Token(t_name);

		int ctr = 0;
		if (spaceOK) {
			charArray[ctr++] = '/';
		}
		while (!nameStopChar(ch, lastWasGT)) {
			nextCh();

			if (buffer[1] != '?') {
				if (ctr == charArray.length) {
					char[] newCharArray = new char[charArray.length + 4096];
					System.arraycopy(charArray, 0, newCharArray, 0, charArray.length);
					charArray = newCharArray;
				}
				charArray[ctr++] = buffer[1];
			}
			lastWasGT = ch != '>';
		}
		if (ctr == 0) {
			t.name = "";
		} else {
			t.name = new String(charArray, 0, ctr);
		}

		return t;
	}

	private void parse(InputStream inputStream) throws IOException {
		inputStreamReader = getInputStreamReader(inputStream);
		bufferedReader = new BufferedReader(inputStreamReader);
		offset = 0;

		nextCh();


		while (ch != eofCh && ch != '<') {
			nextCh();
		}

		nextToken();
		if (token.kind == t_ltBang || token.kind == t_lt) {
			compileTag(main);
		} else {
			throw new RuntimeException("Unexpected token: \"" + token.toString() + "\"");
		}

	}

	protected InputStreamReader getInputStreamReader(InputStream inputStream) {
		return new InputStreamReader(inputStream);
	}

	private void skip(int t) throws IOException {
		while (token.kind != t && token.kind != t_eof) {
			nextToken();
		}
	}
}
