package com.t4l.io;

import java.io.IOException;
import java.io.InputStream;

// Reads the underlying stream one tag at a time. When an "<integer>" element
//  contains only digits and whitespace but Integer.parseInt() rejects it
//  (for example because it is empty or too large), its value is replaced
//  with 999999.
class IntegerRepairInputStream extends InputStream {
	InputStream in;
	/**
	 * A word never holds more than 100 ints, which is this buffer's length.
	 */
	int[] buffer = new int[100];
	int bufferLength = 0;
	int bufferCtr = 0;
	boolean finished = false;
	int value;
	int result;
	
	public IntegerRepairInputStream(InputStream in) {
		this.in = in;
	}

	StringBuffer sb = new StringBuffer();

	/**
	 * Hands out the current word one int at a time and reads the next word only when the current
	 * one is used up.
	 */
	public int read() throws IOException {
		if (bufferCtr < bufferLength) {
			result = buffer[bufferCtr];
			bufferCtr++;
			return result;
		} else {
			bufferLength = readNextWord(buffer, 0);
			// A zero-length word comes only from a read that hit end of stream with nothing
			// pending, so -1 follows once finished is set.
			while (bufferLength == 0) {
				if (finished)
					return -1;
				else
					bufferLength = readNextWord(buffer, 0);
			}
			bufferCtr = 0;

			// Requires more than 9 ints, so at least one character follows the 9-character
			// "<integer>" tag.
			if ((bufferLength > 9) &&
			(buffer[0] == 60) && // <
			(buffer[1] == 105) && // i
			(buffer[2] == 110) && // n
			(buffer[3] == 116) && // t
			(buffer[4] == 101) && // e
			(buffer[5] == 103) && // g
			(buffer[6] == 101) && // e
			(buffer[7] == 114) && // r
			(buffer[8] == 62) ) // >
			{
				sb.delete(0, sb.length());
				char c;
				for (int i = 9; i<bufferLength; i++) {
					// Each int is one byte taken as a char below 256. In that range only '0' to
					// '9' count as digits.
					c = (char) buffer[i];
					if (Character.isDigit(c))
						sb.append(c);
					else if (Character.isWhitespace(c) == false)
						return read();
					else {
						// Do nothing: This is whitespace just ignore it.
					}
				}
				
				try {
					// A run of digits only, which may be empty, fails here when it is empty or
					// above 2147483647, and is then replaced.
					Integer.parseInt(sb.toString());
				} catch (NumberFormatException nfe) {
					//-- Replace the contents of the buffer with an integer
					buffer[9] = 57; // 9
					buffer[10] = 57; // 9
					buffer[11] = 57; // 9
					buffer[12] = 57; // 9
					buffer[13] = 57; // 9
					buffer[14] = 57; // 9
					// Include 15 elements in the buffer
					bufferLength = 15;
					
				}
				
			}
			// Serves the first int of the word just loaded.
			return read();
		}

	}

	/**
	 * -2 means no '<' is held back.
	 */
	int nextByte = -2;

	private int readNextWord(int[] dest, int offset) throws IOException {
		if (finished) {
			return offset;
		}

		if (offset == dest.length) {
			return dest.length;
		}

		// A '<' held back by the previous call opens this word, so every word after the first
		// starts with '<'.
		if (nextByte >= 0) {
			dest[offset] = nextByte;
			nextByte = -2;
			offset++;
		}

		// A word ends just before the next '<', at end of stream, or at 100 ints, so a longer run
		// is split across several words.
		for (; (offset < dest.length); offset++) {

			value = in.read();

			if (value == -1) {
				finished = true;
				return offset;
			}

			// A '<' starts the next word; keep it for the next call
			if (value == '<') {
				nextByte = value;
				return offset;
			}

			dest[offset] = value;
		}

		// The buffer filled with no '<' and no end of stream. The rest goes to the next word,
		// which does not start with '<' and so is never checked as an integer tag.
		return dest.length;
	}
}
