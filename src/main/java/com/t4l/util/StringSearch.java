package com.t4l.util;

import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Matching a search query against text, for the library searches.
 */
public class StringSearch {

	/**
	 * Returns -1 when some word of the query is found in no word of text. Otherwise returns a
	 * weight, lower for a better match: each query word adds 0 when it equals a word of text, 1
	 * when it starts one, and 2 when it only appears inside one.
	 */
	public static int weightedSearch(String query, String text, boolean ignoreCase) {
		// A null query or text never matches.
		if (query == null || text == null)
			return -1;
		if (ignoreCase) {
			query = query.toLowerCase();
			text = text.toLowerCase();
		}
		StringTokenizer q = new StringTokenizer(query);
		// A query of only whitespace matches nothing.
		if (!q.hasMoreTokens())
			return -1;
		int total = 0;
		while (q.hasMoreTokens()) {
			String word = q.nextToken();
			int best = -1;
			// The text is split on punctuation as well, but the query only on whitespace. For the
			// text "The cat's dog" and the query "cat do", "cat" equals a word (0) and "do" starts
			// "dog" (1), so the weight is 1.
			StringTokenizer t = new StringTokenizer(text, " \t\n\r\f_-.,;:()[]\"'/\\");
			// Scanning stops at an exact match, since nothing can weigh less.
			while (t.hasMoreTokens() && best != 0) {
				String s = t.nextToken();
				int w = s.equals(word) ? 0 : s.startsWith(word) ? 1 : (s.indexOf(word) != -1) ? 2 : -1;
				if (w != -1 && (best == -1 || w < best))
					best = w;
			}
			// A query word holding a delimiter, such as "spell-check", is in no single text word.
			// It still counts as 2 if it appears in the text as a whole.
			if (best == -1) {
				if (text.indexOf(word) == -1)
					return -1;
				best = 2;
			}
			total += best;
		}
		return total;
	}

	/** As weightedSearch(String, String, boolean), with the texts taken together. */
	public static int weightedSearch(String query, List texts, boolean ignoreCase) {
		StringBuffer sb = new StringBuffer();
		for (Iterator i = texts.iterator(); i.hasNext();) {
			Object o = i.next();
			// Null texts are skipped. The space keeps the last word of one text from joining the
			// first word of the next.
			if (o != null)
				sb.append(o).append(' ');
		}
		return weightedSearch(query, sb.toString(), ignoreCase);
	}

	/** Whether every word of query appears in text. */
	public static boolean search(String query, String text, boolean ignoreCase) {
		return weightedSearch(query, text, ignoreCase) >= 0;
	}

	/** Whether query matches any of the parts of text between the delimiter characters. */
	public static boolean search(String query, String text, String delimiters, boolean ignoreCase) {
		if (text == null)
			return false;
		StringTokenizer st = new StringTokenizer(text, delimiters);
		while (st.hasMoreTokens()) {
			// Each part is trimmed before it is searched.
			if (search(query, st.nextToken().trim(), ignoreCase))
				return true;
		}
		return false;
	}
}
