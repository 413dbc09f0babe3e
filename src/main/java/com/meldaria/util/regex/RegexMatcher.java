package com.meldaria.util.regex;

import java.util.regex.Matcher;

/**
 * Busca de uma Regex sobre um texto. Após alterar o texto, reset() volta ao início e passa a ver
 * o texto novo.
 */
public class RegexMatcher {
	private Matcher matcher;

	RegexMatcher(Matcher matcher) {
		this.matcher = matcher;
	}

	public boolean find() {
		return matcher.find();
	}

	public int start() {
		return matcher.start();
	}

	public int end() {
		return matcher.end();
	}

	public int start(int group) {
		return matcher.start(group);
	}

	public int end(int group) {
		return matcher.end(group);
	}

	public void reset() {
		matcher.reset();
	}
}
