/*
 * Replaces each run of delimiter characters with a replacement string; any character in delims
 * counts.
 */
package edu.stanford.netevents;

import java.util.StringTokenizer;

class StringTools {

	/**
	 * Each token gets the replacement appended, e.g. ("a,,b", ",", ";") gives "a;b;". Null
	 * arguments or empty delims return orig unchanged.
	 */
	public static String replaceAll(String orig, String delims, String replacement)
	{
		if(orig == null || delims == null || delims.equals("") || replacement == null)
			return orig;
		StringBuilder sb = new StringBuilder(orig.length());
		StringTokenizer st = new StringTokenizer(orig, delims);
		while(st.hasMoreTokens())
			sb.append(st.nextToken()).append(replacement);
		return sb.toString();
	}
}
