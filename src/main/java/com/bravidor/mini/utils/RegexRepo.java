package com.bravidor.mini.utils;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Patterns are tried in insertion order, and the first full match wins.
 */
public class RegexRepo {
	
	private ArrayList<Pattern> patterns = new ArrayList<Pattern>();

	/**
	 * Adds a single literal to the repository.
	 * 
	 * @param pattern
	 *            the literal to add
	 * @return a self-reference for chained calls
	 */
	public RegexRepo addLiteral(String pattern) {
		// LITERAL makes metacharacters plain text, so "a.b" matches only "a.b".
		patterns.add(Pattern.compile(pattern, Pattern.LITERAL));
		return this;
	}

	/**
	 * Adds a single regular expression to the repository.
	 * 
	 * @param pattern
	 *            the regular expression to add
	 * @return a self-reference for chained calls
	 */
	public RegexRepo addRegex(String pattern) {
		patterns.add(Pattern.compile(pattern));
		return this;
	}

	/**
	 * Checks if a String matches any pattern from the repository.
	 * 
	 * @param str
	 *            the String to check
	 * @return true if any pattern from the repository matches str
	 */
	public boolean matches(String str) {
		// matches() needs the whole string to match, not a substring. An empty repository returns
		// false, and a null str throws.
		for (Pattern p : patterns) {
			if (p.matcher(str).matches())
				return true;
		}
		return false;
	}
}
