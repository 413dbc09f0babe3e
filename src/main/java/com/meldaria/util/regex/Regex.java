package com.meldaria.util.regex;

import java.util.regex.Pattern;

/**
 * Expressão regular compilada com as flags de java.util.regex.Pattern.
 */
public class Regex {
	private Pattern pattern;

	private Regex(Pattern pattern) {
		this.pattern = pattern;
	}

	public static Regex compile(String regex, int flags) {
		return new Regex(Pattern.compile(regex, flags));
	}

	public RegexMatcher matcher(CharSequence input) {
		return new RegexMatcher(pattern.matcher(input));
	}
}
