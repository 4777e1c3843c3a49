package com.splunk.util;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Stand-in for the class that the search host supplies at run time; it holds only what
 * MongoDBERP calls. A star in a name matches any run of characters.
 */
public class WildcardList {

	private final List<String> names;

	public WildcardList(List<String> names) {
		this.names = names;
	}

	public List<String> getWildcardList() {
		return names;
	}

	/**
	 * True when some name is only stars.
	 */
	public boolean matchesAll() {
		for (String name : names) {
			if (!name.isEmpty() && name.replace("*", "").isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when a name matches the path, or matches a longer path that begins with the path
	 * followed by "." or "{}": "a" passes for "a.b" and "tags" for "tags{}.k".
	 */
	public boolean isPrefixMatch(String path) {
		for (String name : names) {
			if (toRegex(name).matcher(path).matches() || canStartWith(name, 0, path + ".", 0)
					|| canStartWith(name, 0, path + "{}", 0)) {
				return true;
			}
		}
		return false;
	}

	private static Pattern toRegex(String name) {
		StringBuilder regex = new StringBuilder();
		for (String part : name.split("\\*", -1)) {
			if (regex.length() > 0) {
				regex.append(".*");
			}
			regex.append(Pattern.quote(part));
		}
		return Pattern.compile(regex.toString());
	}

	// Whether the name from position i can match some text that begins with prefix from position j
	private static boolean canStartWith(String name, int i, String prefix, int j) {
		if (j == prefix.length()) {
			return true;
		}
		if (i == name.length()) {
			return false;
		}
		if (name.charAt(i) == '*') {
			return canStartWith(name, i + 1, prefix, j) || canStartWith(name, i, prefix, j + 1);
		}
		return name.charAt(i) == prefix.charAt(j) && canStartWith(name, i + 1, prefix, j + 1);
	}
}
