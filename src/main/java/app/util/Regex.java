/*
 * Wraps java.util.regex. The static helpers compile their pattern on each call, while an instance
 * compiles its pattern once and reuses it.
 */
package app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Deprecated
@Marker
public class Regex {

	@Marker
	public Regex(final String pattern) {

		this.pattern = Pattern.compile(pattern);
	}

	@Marker
	public static List<String> findAll(final String text, final String regex) {

		final Pattern pattern = Pattern.compile(regex);
		final Matcher matcher = pattern.matcher(text);

		final List<String> matches = new ArrayList<>();

		// Each find resumes after the previous match, and group() returns the whole match. The
		// list is empty when nothing matches.
		while (matcher.find()) {

			matches.add(matcher.group());
		}

		return matches;
	}

	@Marker
	public static Matcher matcherOf(final String str, final String regex) {

		final Pattern pattern = Pattern.compile(regex);

		return pattern.matcher(str);
	}

	@Marker
	public Matcher matcher(final String str) {

		return pattern.matcher(str);
	}

	@Marker
	public static String[] splitBy(final String text, final String regex) {

		// Pattern.split drops trailing empty strings, so "a,b,," split on "," gives two elements.
		return Pattern.compile(regex).split(text);
	}

	public String[] split(final String str) {

		return pattern.split(str);
	}

	@Marker
	public boolean containsMatch(final String str) {

		// find looks for a match anywhere in the string, whereas a full match over the whole
		// string is not required.
		return pattern.matcher(str).find();
	}

	private Pattern pattern;
}
