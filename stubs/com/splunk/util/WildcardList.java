package com.splunk.util;

import java.util.List;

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
			if (matches(name, 0, path, 0, false) || matches(name, 0, path + ".", 0, true)
					|| matches(name, 0, path + "{}", 0, true)) {
				return true;
			}
		}
		return false;
	}

	// Whether the name from position i matches the text from position j; with open, the text need
	// only be the start of what the name matches
	private static boolean matches(String name, int i, String text, int j, boolean open) {
		if (j == text.length()) {
			return open || name.substring(i).replace("*", "").isEmpty();
		}
		if (i == name.length()) {
			return false;
		}
		if (name.charAt(i) == '*') {
			return matches(name, i + 1, text, j, open) || matches(name, i, text, j + 1, open);
		}
		return name.charAt(i) == text.charAt(j) && matches(name, i + 1, text, j + 1, open);
	}
}
