/*
 * Reads a word list one line at a time and writes each word, lowercased, to an output file. For
 * each word it builds candidate plurals (and "-ion" forms) from suffix rules, sends each candidate
 * to a remote spellcheck service, and writes it only if the reply has no non-blank line. The
 * shared Hashtable map lets each word be written at most once, and processed makes a repeated
 * input word be skipped. The static helpers work on their own, not with this flow: one merges two
 * lists, one drops lines with certain characters, and one keeps lines a MacSpellDictionary
 * accepts.
 */
package com.t4l.spell;

import com.t4l.io.MeasuredInputStream;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.mac.MacSpellDictionary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JProgressBar;

/** Takes a list of words, generates candidate plural forms and keeps those the spellcheck service accepts. */
public class Pluralizer {
	PrintStream out;

	MeasuredInputStream in;

	/**
	 * The whole run happens in the constructor. The finally block closes both streams even when a
	 * service request throws.
	 */
	public Pluralizer(File src, File dst, JProgressBar progressBar) throws IOException {
		try {
			dst.createNewFile();
			// Autoflush is on and the charset matches the reader's, so written words keep the same
			// byte encoding as the input.
			out = new PrintStream(new FileOutputStream(dst), true, "ISO-8859-1");

			in = new MeasuredInputStream(new FileInputStream(src));
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));

			String s = br.readLine();
			while (s != null) {
				if (s.length() > 0) {
					process(s, true);
				}
				s = br.readLine();

				// Progress is bytes consumed over file size. With 500 of 2000 bytes read and a
				// maximum of 100, the bar is set to 25.
				float progress = (float) in.getBytesRead() / src.length();
				progressBar.setValue((int) (progressBar.getMaximum() * progress));
			}

		} finally {
			try {
				out.close();
			} catch (Exception e) {
				//ignore
			}
			try {
				in.close();
			} catch (Exception e) {
				//ignore
			}
		}

	}

	/**
	 * Holds the words whose expansion is under way. process returns early once it holds more than
	 * 8 entries.
	 */
	Vector processing = new Vector();

	/**
	 * Holds every word process has finished. The LinkedList lookup is linear, so each call gets
	 * slower as the list grows.
	 */
	LinkedList processed = new LinkedList();

	/**
	 * The characters check() looks for.
	 */
	char[] badChars = new char[] { 'Ã', 'á', '©', '­', '±', '¡', '³', 'º', '¼', 'ó', 'é', 'á', 'í', 'ñ', 'ú', 'ü' };

	/**
	 * Writes the word and tries the possible plural forms of it.
	 * 
	 * @param s
	 *            the word to pluralize
	 * @param includeThisWordNow
	 *            whether to write the word itself without asking the spellcheck service
	 * @throws IOException
	 *             if the spellcheck service can't be read
	 */
	public void process(String s, boolean includeThisWordNow) throws IOException {
		// Lowercasing comes before every lookup, so "Cat" and "cat" share one entry in processed
		// and map.
		s = s.toLowerCase();
		// skip words already in progress or done, and limit the nesting
		if (processing.contains(s) || processing.size() > 8)
			return;
		if( processed.contains(s))
			return;

		// The word is added before the try so that the finally block removes it and marks it
		// processed on every exit path.
		processing.add(s);

		try {
			if (s.length() == 0)
				return;

			// When true, the word itself is written without a service request. When false, it must
			// pass output() like any candidate.
			if (includeThisWordNow) {
				if (!map.containsKey(s)) {
					map.put(s, s);
					check(s);
					out.println(s);
				}
			} else {
				output(s);
			}
			output(s + "s");

			// "box" gives "boxes" and "bus" gives "buses". Words ending in "ss" already match the
			// "s" test.
			if (s.endsWith("ch") || s.endsWith("x") || s.endsWith("s") || s.endsWith("ss") || s.endsWith("sh"))
				output(s + "es");

			// "city" gives "cities". "boy" also sends "boies", which is written only if the
			// service returns nothing for it.
			if (s.endsWith("y")) {
				// things like bunch to bunches are already taken care of
				output(s.substring(0, s.length() - 1) + "ies");
			}

			if (s.endsWith("o")) {
				output(s + "es"); // tomatoes, potatoes
			}

			if (s.endsWith("f")) {
				output(s.substring(0, s.length() - 1) + "ves");
			}

			// "knife" gives "knives". Words ending in "fe" never match the "f" test above, so only
			// this branch applies to them.
			if (s.endsWith("fe")) {
				output(s.substring(0, s.length() - 2) + "ves");
			}

			if (s.endsWith("us") && s.length() > 2) {
				// cactus -> cacti
				output(s.substring(0, s.length() - 2) + "i");
			}

			if (s.endsWith("is") && s.length() > 2) {
				// crisis -> crises
				output(s.substring(0, s.length() - 2) + "es");
			}

			// criterion -> criteria, phenomenon -> phenomena
			if (s.endsWith("on") && s.length() > 2) {
				output(s.substring(0, s.length() - 2) + "a");
			}

			// index -> indices
			if (s.endsWith("ex") && s.length() > 2) {
				output(s.substring(0, s.length() - 2) + "ices");
			}

			// matrix -> matrices
			if (s.endsWith("x") && s.length() > 1) {
				// This also fires for "index", sending "indeces" alongside "indices" and
				// "indexes"; only replies with no suggestions lead to a write.
				output(s.substring(0, s.length() - 1) + "ces");
			}

			// create -> creation
			if (s.endsWith("e") && s.length() > 1) {
				// This is not a plural: "create" gives "creation".
				output(s.substring(0, s.length() - 1) + "ion");
			}

		} finally {
			processing.remove(s);
			processed.add(s);
		}

	}

	/**
	 * Prints one warning per word, however many listed characters it contains. The word is still
	 * written.
	 */
	private void check(String s) {
		boolean firstBad = true;
		for (int i = 0; i < badChars.length; i++) {
			if (s.indexOf(badChars[i]) != -1) {
				if (firstBad) {
					firstBad = false;
					System.out.println("\tbad string \"" + s + "\"");
				}

			}
		}

	}

	/**
	 * Holds every word written so far, keyed by itself, so both writing paths skip duplicates.
	 */
	Map map = new Hashtable();

	/**
	 * Asks the spellcheck service about the word and writes it out if no suggestions come back.
	 * 
	 * @throws IOException
	 *             if the spellcheck service can't be read
	 */
	private void output(String s) throws IOException {
		// Each candidate costs one network request, with the word URL-encoded into the query.
		URL url = new URL("http://spellcheck.example/spellcheck.php?language=en_uk&word="
				+ URLEncoder.encode(s));
		InputStream in = null;

		try {
			in = url.openStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));

			String s2;
			// Leading blank lines are skipped. Stopping at a non-blank line means the service sent
			// suggestions.
			for (s2 = br.readLine(); s2 != null; s2 = br.readLine()) {
				if (s2.trim().length() != 0)
					break;
			}
			// A null here means the reply held only blank lines or nothing at all, which counts as
			// a correct spelling.
			if (s2 == null) {
				// no suggestions, so the word is spelled correctly
				if (!map.containsKey(s)) {
					map.put(s, s);
					check(s);
					out.println(s);

					// Below 10000 entries this logs at sizes 1, 101, 201 and so on. From then on
					// it logs at 10001, 11001 and so on.
					if ((map.size() < 10000 && (map.size() % 100) == 1) || (map.size() % 1000) == 1)
						System.out.println(map.size() + " " + s);
				}
				return;
			}

			// the suggestions are read but not used
			int ctr = 1;
			while (s2 != null) {
				if (s2.indexOf(' ') == -1) {
					s2.indexOf('-');
				}
				s2 = br.readLine();
				ctr++;
			}

		} finally {
			if (in != null)
				in.close();
		}

	}

	/**
	 * Writes the lines of file1, then the lines of file2, keeping only the first copy of any
	 * exact, case-sensitive match, including repeats within one file.
	 */
	private static void merge(File file1, File file2, File dest) {
		BufferedReader br = null;
		PrintStream out = null;

		LinkedList seen = new LinkedList();

		try {
			dest.createNewFile();
			out = new PrintStream(new FileOutputStream(dest));

			br = new BufferedReader(new InputStreamReader(new FileInputStream(file1)));

			String s;
			for (s = br.readLine(); s != null; s = br.readLine()) {
				if (!seen.contains(s)) {
					out.println(s);
					seen.add(s);
				}
			}
			// The first reader is closed here, before br is reused, because the finally block only
			// closes whatever br refers to last.
			br.close();

			br = new BufferedReader(new InputStreamReader(new FileInputStream(file2)));
			for (s = br.readLine(); s != null; s = br.readLine()) {
				if (!seen.contains(s)) {
					out.println(s);
					seen.add(s);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e1) {
					//ignore;
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					//ignore
				}
			}
		}

	}

	/**
	 * Kept lines go to the file returned by MiscIO.getUniqueFile(f), not to f. Lines with any of
	 * the three tested characters are printed and dropped.
	 */
	private static void stripBadCharacters(File f) {

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(f);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			File f2 = MiscIO.getUniqueFile(f);
			f2.createNewFile();
			out = new FileOutputStream(f2);
			String s = br.readLine();
			PrintStream printer = new PrintStream(out);

			while (s != null) {

				if (s.indexOf('á') != -1 || s.indexOf('ü') != -1 || s.indexOf('ú') != -1) {
					System.out.println("Omitting \"" + s + "\"");
				} else {
					printer.println(s);
				}

				s = br.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				//ignore
			}

			try {
				out.close();
			} catch (IOException e) {
				//ignore
			}
		}

	}

	public static void stripValidWords(File fIn, File fOut, String locale) {
		InputStream in = null;
		PrintStream out = null;

		MacSpellDictionary dict = new MacSpellDictionary(locale);

		try {
			fOut.createNewFile();
			out = new PrintStream(new FileOutputStream(fOut), true, "ISO-8859-1");

			in = new MeasuredInputStream(new FileInputStream(fIn));
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));

			for (String s = br.readLine(); s != null; s = br.readLine()) {

				String s2 = s;
				
				// The possessive is stripped only for the check. "dog's" is looked up as "dog",
				// but the full original line is written.
				if( s2.endsWith("'s"))
					s2 = s2.substring( 0, s2.length() - 2);
				
				// Capitalised words are kept without a dictionary check; an empty word is
				// omitted.
				if( s2.length() > 0 && ( Character.isUpperCase( s2.charAt( 0)) || dict.isCorrect(s2 ))) {
					out.println(s );	
				} else {
					System.out.println("Omitting \"" + s + "\"");
					
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (Exception e) {
				//ignore;
			}
			try {
				out.close();
			} catch (Exception e) {
				//ignore
			}
		}
	}

	/**
	 * System.exit ends the program once the constructor returns or fails, which also disposes of
	 * the progress frame.
	 */
	public static void main(String[] args) {
		JFrame f = new JFrame();

		JProgressBar progressBar = new JProgressBar();
		f.getContentPane().add(progressBar);
		f.pack();
		f.show();

		File file = MiscIO.openFileDialog(null, f, new SuffixFileFilter("txt"), "A list of words.");

		File dest = MiscIO.saveFileDialog(null, f, file.getName(), "txt");
		try {
			new Pluralizer(file, dest, progressBar);

		} catch (IOException e) {
			e.printStackTrace();
		}
		System.exit(0);
	}
}
