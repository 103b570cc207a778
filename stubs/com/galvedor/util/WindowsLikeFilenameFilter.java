// Stand-in for the runtime library type com.galvedor.util.WindowsLikeFilenameFilter (no registry serves it).
package com.galvedor.util;

/**
 * Wild card matching as in Windows file names: '*' matches any characters, '?' any one character.
 */
public class WindowsLikeFilenameFilter {

	private WindowsLikeFilenameFilter() {
	}

	/**
	 * @param ignoreCase true to compare ignoring case.
	 * @param separatorsStop true if '*' and '?' do not match '/' or '\'.
	 */
	public static boolean isMatching(String name, String pattern, boolean ignoreCase, boolean separatorsStop) {
		int n = name.length();
		int m = pattern.length();
		int i = 0;
		int j = 0;
		int starJ = -1;
		int starI = 0;
		while (i < n) {
			char c = name.charAt(i);
			boolean separator = separatorsStop && (c == '/' || c == '\\');
			if (j < m && (pattern.charAt(j) == '?' && !separator || same(pattern.charAt(j), c, ignoreCase))) {
				i++;
				j++;
			} else if (j < m && pattern.charAt(j) == '*') {
				starJ = j++;
				starI = i;
			} else if (starJ >= 0 && !(separatorsStop && (name.charAt(starI) == '/' || name.charAt(starI) == '\\'))) {
				j = starJ + 1;
				i = ++starI;
			} else {
				return false;
			}
		}
		while (j < m && pattern.charAt(j) == '*') {
			j++;
		}
		return j == m;
	}

	private static boolean same(char a, char b, boolean ignoreCase) {
		return a == b || ignoreCase
			&& (Character.toUpperCase(a) == Character.toUpperCase(b) || Character.toLowerCase(a) == Character.toLowerCase(b));
	}

}
