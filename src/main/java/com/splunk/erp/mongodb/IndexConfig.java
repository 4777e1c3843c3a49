/*
 * Holds one index's settings read from a JSON node and turns that node's search expression tree
 * into a MongoDB query document. The constructor reads the database, the collection, a
 * comma-separated list of time fields, the time format, whether the search text mentions _time,
 * and any authentication entries. getQuery walks the tree through parseQuery: "group" nodes become
 * $and or $or lists and "cmp" nodes become field comparisons. Comparisons on _time expand over
 * every time field, and values containing '*' become $where JavaScript clauses built with
 * jsFieldAccess and escapeJsRegex. parseQuery reads timestampFormat and timestampFieldList, so it
 * relies on the JSON constructor having set them.
 */
package com.splunk.erp.mongodb;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.splunk.erp.mongodb.commons.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;

public class IndexConfig {

	String name;
	String db;
	String collection;
	JsonNode searchExpr;
	/**
	 * Time field names in configured order; "ts,created" gives [ts, created], and the reader uses
	 * the first one a document contains.
	 */
	ArrayList<String> timestampFieldList;
	String timestampFormat;
	/**
	 * True when the search string contains "_time"; MongoDBERP then skips adding its own time
	 * range, leaving time filtering to the query.
	 */
	boolean timeFieldInSearch;
	Map<String, String> authenticationInfo;

	/**
	 * Leaves every field null or false; getQuery then returns null.
	 */
	public IndexConfig() {

	}

	public IndexConfig(JsonNode idxNode) {
		this.name = Utils.getStringParameter(idxNode, "name");
		this.db = Utils.getStringParameter(idxNode, "mongodb.db");
		this.collection = Utils.getStringParameter(idxNode,
				"mongodb.collection");
		this.searchExpr = idxNode.get("search_expr");
		// split(",") drops trailing empty strings but keeps empty middle ones, so "a,,b" yields
		// [a, "", b]; spaces are not trimmed.
		this.timestampFieldList = new ArrayList<String>(
				Arrays.asList(Utils.getStringParameter(idxNode,
						"mongodb.field.time").split(",")));
		this.timestampFormat = Utils.getStringParameter(idxNode,
				"mongodb.field.time.format");
		this.timeFieldInSearch = Utils.getStringParameter(idxNode, "search")
				.contains("_time");
		this.authenticationInfo = this.getAuthenticationInfo(idxNode);
	}

	public String getName() {
		return name;
	}

	public String getDb() {
		return db;
	}

	public String getCollection() {
		return collection;
	}

	/**
	 * With db "logs" and collection "app" this gives "logs/app", which MongoDBERP sends as the
	 * event source.
	 */
	public String getNamespace() {
		return this.db + "/" + this.collection;
	}

	public JsonNode getSearchExpr() {
		return searchExpr;
	}

	/**
	 * Parses the stored tree again on each call, so every call returns a newly built query object.
	 */
	public DBObject getQuery() {
		if (this.searchExpr != null) {
			return parseQuery(this.searchExpr);
		}
		return null;
	}

	public ArrayList<String> getTimestampField() {
		return this.timestampFieldList;
	}
	
	public String getTimestampFormat() {
		return this.timestampFormat;
	}

	public boolean isTimeFieldInSearch() {
		return this.timeFieldInSearch;
	}

	private DBObject parseQuery(JsonNode searchExpr) {
		if (searchExpr == null)
			return null;
		BasicDBObject resultDBObj = null;
		String type = Utils.getStringParameter(searchExpr, "type");
		String op = Utils.getStringParameter(searchExpr, "op");
		// type is compared ignoring case but op is not, so a group whose op is anything other than
		// exactly "AND" or "OR" yields null.
		if (type.equalsIgnoreCase("group")) {
			BasicDBList children = new BasicDBList();
			Iterator<JsonNode> iter = searchExpr.get("children").getElements();
			while (iter.hasNext()) {
				DBObject child = parseQuery(iter.next());
				if (child != null) {
					children.add(child);
				}
			}
			// A group whose children all come back null returns null, so its parent leaves it out;
			// nested empty groups vanish entirely.
			if (children.isEmpty()) {
				return resultDBObj;
			}
			if ("AND".equals(op)) {
				resultDBObj = new BasicDBObject("$and", children);
			} else if ("OR".equals(op)) {
				resultDBObj = new BasicDBObject("$or", children);
			}
		} else if (type.equalsIgnoreCase("cmp")) {
			String lhs = Utils.getStringParameter(searchExpr, "lhs");
			String rhs = Utils.getStringParameter(searchExpr, "rhs");
			boolean isNegated = Utils.getBooleanParameter(searchExpr,
					"is_negated", false);
			// "!=" flips the negation flag, so "!=" combined with is_negated true ends up as a
			// plain equality test.
			if ("!=".equals(op))
				isNegated = !isNegated;
			Object rhsValue = rhs;
			if (Utils.getBooleanParameter(searchExpr, "is_numeric", false)) {
				// "42" becomes 42.0; a non-numeric rhs throws NumberFormatException out of
				// getQuery.
				rhsValue = Double.parseDouble(rhs);
			} else {
				if (lhs.equalsIgnoreCase("_time")) {
					// For any other time format the comparison returns null and so drops out of
					// its enclosing group.
					if (this.timestampFormat.equalsIgnoreCase("objectid")
							|| this.timestampFormat.equalsIgnoreCase("date")
							|| this.timestampFormat.equalsIgnoreCase("epoch")) {
						BasicDBList tsComparator = new BasicDBList();
						Iterator<String> iter = this.timestampFieldList
								.iterator();
						while (iter.hasNext()) {
							String name = iter.next();
							if (">".equals(op)) {
								tsComparator
										.add(new BasicDBObject(
												name,
												new BasicDBObject(
														"$gt",
														Utils.getTimestampObject(
																name, rhs,
																this.timestampFormat))));
							} else if ("<".equals(op)) {
								tsComparator
										.add(new BasicDBObject(
												name,
												new BasicDBObject(
														"$lt",
														Utils.getTimestampObject(
																name, rhs,
																this.timestampFormat))));
							} else if ("<=".equals(op)) {
								tsComparator
										.add(new BasicDBObject(
												name,
												new BasicDBObject(
														"$lte",
														Utils.getTimestampObject(
																name, rhs,
																this.timestampFormat))));

							} else if (">=".equals(op)) {
								tsComparator
										.add(new BasicDBObject(
												name,
												new BasicDBObject(
														"$gte",
														Utils.getTimestampObject(
																name, rhs,
																this.timestampFormat))));
							} else if ("=".equals(op) || "!=".equals(op)) {
								tsComparator.add(new BasicDBObject(name,
										Utils.getTimestampObject(name, rhs,
												this.timestampFormat)));
							}
						}
						// A negated comparison holds when no time field matches.
						return new BasicDBObject(isNegated ? "$nor" : "$or", tsComparator);
					} else {
						return null;
					}
				} else if (rhs.indexOf('*') > -1) {
					return generateWildcardQuery(lhs, rhs, isNegated,
							Utils.getBooleanParameter(searchExpr, "is_case_sensitive", false));
				} else {
					if (Utils.getBooleanParameter(searchExpr,
							"is_case_sensitive", false)) {
						// Plain strings become anchored regexes and Pattern.quote makes "a.b"
						// match only literally; without the flag, "Error" also matches "ERROR".
						rhsValue = Pattern.compile("^" + Pattern.quote(rhs)
								+ "$");
					} else {
						rhsValue = Pattern.compile("^" + Pattern.quote(rhs)
								+ "$", Pattern.CASE_INSENSITIVE);
					}
				}
			}
			// Example: op ">" on numeric rhs "5" gives {$gt: 5.0}.
			if (">".equals(op)) {
				rhsValue = new BasicDBObject("$gt", rhsValue);
			} else if ("<".equals(op)) {
				rhsValue = new BasicDBObject("$lt", rhsValue);
			} else if ("<=".equals(op)) {
				rhsValue = new BasicDBObject("$lte", rhsValue);
			} else if (">=".equals(op)) {
				rhsValue = new BasicDBObject("$gte", rhsValue);
			}
			// Operator documents and regexes are wrapped in $not, while plain values such as a
			// Double use $ne; numeric "!=" 5 gives {$ne: 5.0}.
			if (isNegated) {
				if (rhsValue instanceof Pattern
						|| rhsValue instanceof DBObject) {
					rhsValue = new BasicDBObject("$not", rhsValue);
				} else {
					rhsValue = new BasicDBObject("$ne", rhsValue);
				}
			}
			resultDBObj = new BasicDBObject(lhs, rhsValue);
		}
		return resultDBObj;
	}

	// Builds a $where clause testing the field against a JavaScript regex made from the wildcard
	// pattern, with the i flag unless the search asks for case sensitivity, as plain strings do
	private BasicDBObject generateWildcardQuery(String lhs, String rhs,
			boolean isNegated, boolean isCaseSensitive) {
		// Trace for "a*b*": parts is [a, b] and wildcardTotal is 2. After "a" the loop adds ".*?";
		// after "b" it breaks because wildcardCount is 1, and the trailing star adds ".*?", giving
		// /^a.*?b.*?$/i.
		BasicDBObject query = new BasicDBObject();
		int index = 0;
		int wildcardCount = 0;
		boolean startsWithStar = rhs.startsWith("*");
		boolean endsWithStar = rhs.endsWith("*");
		int wildcardTotal = Utils.getCharacterCount(rhs, '*');
		String[] parts = rhs.split("\\*");
		// Documents that lack the field fail this $exists clause, whatever the $where expression
		// would return.
		query.put(lhs, new BasicDBObject("$exists", "true"));

		StringBuilder builder = new StringBuilder();
		builder.append("/");
		if (isNegated) {
			// The negative lookahead wraps the whole anchored pattern, so a value matches only
			// when the positive pattern fails on it.
			builder.append("^(?!");
		}
		builder.append("^");
		if (startsWithStar) {
			builder.append(".*?");
			index++;
			wildcardCount++;
		}
		while (index < parts.length) {
			builder.append(escapeJsRegex(parts[index++]));
			if ((endsWithStar && wildcardCount == (wildcardTotal - 1))
					|| index == parts.length) {
				break;
			}
			builder.append(".*?");
			wildcardCount++;
		}
		if (endsWithStar) {
			builder.append(".*?");
		}
		builder.append("$");
		if (isNegated)
			builder.append(")");
		// ''+ turns the field value into a string, so numbers are tested as their text; lhs
		// "user.name" reads this["user"]["name"].
		builder.append("/" + (isCaseSensitive ? "" : "i") + ".test(''+" + jsFieldAccess(lhs) + ")");

		query.append("$where", builder.toString());
		return query;
	}

	// Builds a JavaScript property access on 'this' for a dotted field path, quoting each name
	private static String jsFieldAccess(String path) {
		// Splitting with -1 keeps empty segments, so "a..b" gives this["a"][""]["b"]; escaping
		// quotes, backslashes, control and non-ASCII characters keeps each name inside its string
		// literal.
		StringBuilder access = new StringBuilder("this");
		for (String part : path.split("\\.", -1)) {
			access.append("[\"");
			for (char c : part.toCharArray()) {
				if (c == '"' || c == '\\') {
					access.append('\\').append(c);
				} else if (c < 0x20 || c > 0x7e) {
					access.append(String.format("\\u%04x", (int) c));
				} else {
					access.append(c);
				}
			}
			access.append("\"]");
		}
		return access.toString();
	}

	// Makes the text match literally inside a JavaScript regex literal
	private static String escapeJsRegex(String text) {
		StringBuilder escaped = new StringBuilder();
		for (char c : text.toCharArray()) {
			// '/' is escaped too, so text such as "a/b" cannot close the surrounding /.../ literal
			// early.
			if ("\\^$.|?*+()[]{}/".indexOf(c) > -1) {
				escaped.append('\\');
			}
			escaped.append(c);
		}
		return escaped.toString();
	}

	/**
	 * Only keys present in the node are stored, so the getters return null for absent settings;
	 * MongoDBERP connects without credentials when the mechanism is null.
	 */
	private Map<String, String> getAuthenticationInfo(JsonNode idxNode) {
		Map<String, String> authMap = new HashMap<String, String>();
		JsonNode child = null;
		if ((child = idxNode.get("mongodb.auth.mechanism")) != null) {
			authMap.put("mechanism", child.getValueAsText());
		}
		if ((child = idxNode.get("mongodb.auth.username")) != null) {
			authMap.put("username", child.getValueAsText());
		}
		if ((child = idxNode.get("mongodb.auth.password")) != null) {
			authMap.put("password", child.getValueAsText());
		}
		if ((child = idxNode.get("mongodb.auth.source")) != null) {
			authMap.put("source", child.getValueAsText());
		}
		return authMap;
	}
	
	public String getAuthenticationMechanism() {
		return this.authenticationInfo.get("mechanism");
	}

	public String getUsername() {
		return this.authenticationInfo.get("username");
	}

	public String getPassword() {
		return this.authenticationInfo.get("password");
	}
	
	public String getSource() {
		return this.authenticationInfo.get("source");
	}
}
