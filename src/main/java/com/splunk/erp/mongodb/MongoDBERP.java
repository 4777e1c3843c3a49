/*
 * Runs as a search process: main reads a JSON request from stdin, the constructor parses provider,
 * index, required-field and time-range settings, and getEvents writes each index's matching
 * MongoDB documents to stdout as newline-delimited JSON. For every index, readEventsFromDB opens a
 * client, combines the IndexConfig query with the search time range, and projects the required
 * fields. Each document's time is rewritten into _timestamp and unrequested fields are removed
 * before the document is buffered. Buffers are flushed through a SearchOutputStream whose header
 * is sent again only when index, source, sourcetype or host change. streamHeader is shared across
 * all indexes, and getTimeInfo must run in the constructor before readEventsFromDB reads the
 * search times.
 */
package com.splunk.erp.mongodb;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.util.JSONSerializers;
import com.splunk.erp.mongodb.commons.Utils;
import com.splunk.io.ChunkedOutputStream;
import com.splunk.io.SearchOutputStream;
import com.splunk.util.WildcardList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.bson.types.ObjectId;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class MongoDBERP {

	private static Logger logger = Logger.getLogger(MongoDBERP.class);
	/**
	 * Entries are lowercase; getMongoClient lowercases the configured mechanism before checking
	 * it, so "PLAIN" is accepted.
	 */
	private static HashSet<String> VALID_MECHANISM = new HashSet<String>();
	static {
		VALID_MECHANISM.add("plain");
		VALID_MECHANISM.add("kerberos");
		VALID_MECHANISM.add("cr");
		VALID_MECHANISM.add("x509");

		// Logging goes to stderr because stdout carries the result stream.
		ConsoleAppender console = new ConsoleAppender();
		console.setTarget("System.err");
		String PATTERN = "%p %C{1} - %m%n";
		console.setLayout(new PatternLayout(PATTERN));
		console.activateOptions();
		console.setThreshold(Level.DEBUG);
		logger.addAppender(console);
	}

	static final String HOSTNAME;
	static {
		// Falls back from host name to IP address to "localhost", moving on only when a lookup
		// throws.
		String s = "localhost";
		try {
			s = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			logger.info("Could not get HostName, defaulting to IP address");
			try {
				s = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e1) {
				logger.info("Could not get HostName, defaulting localhost");
			}
		}
		HOSTNAME = s;
	}

	static final String NEWLINE = System.getProperty("line.separator");
	final static String TIMESTAMP_FIELD = "_timestamp";
	private JsonNode argsInJson;
	/**
	 * Shared by every index and updated in place, so only keys whose values change cause the
	 * header to be sent again.
	 */
	private Map<String, Object> streamHeader = new HashMap<String, Object>();

    MongoClient mclient;
	ProviderConfig provConfig;
	IndexConfig[] indexConfigs;
	WildcardList requiredFields;
	String searchStartTime;
	String searchEndTime;

	public MongoDBERP(JsonNode args) throws IOException {
		this.argsInJson = args;
		provConfig = new ProviderConfig(getProviderNode());
		logger.info("Got provider config");
		JsonNode indexesNode = getIndexesNode();
		if (indexesNode.isArray()) {
			// If "indexes" is not an array, indexConfigs stays null.
			this.indexConfigs = new IndexConfig[indexesNode.size()];
			Iterator<JsonNode> iter = indexesNode.getElements();
			int i = 0;
			while (iter.hasNext()) {
				JsonNode idxNode = iter.next();
				indexConfigs[i++] = new IndexConfig(idxNode);
			}
		}
		logger.info("Got index config");
		// required_fields must be an array; the two reserved wildcard names are left out of the
		// field list.
		ArrayNode requiredFieldsJsonNode = (ArrayNode) getSearchNode().get(
				"required_fields");
		ArrayList<String> requiredFieldsList = new ArrayList<String>();
		for (int i = 0; i < requiredFieldsJsonNode.size(); i++) {
			String text = requiredFieldsJsonNode.get(i).getTextValue();
			if (!"prestats_reserved_*".equals(text)
					&& !"psrsvd_*".equals(text)) {
				requiredFieldsList.add(text);
			}
		}

		// Adding _timestamp guarantees that the converted time survives filterRequiredFields and
		// the projection.
		requiredFieldsList.add(TIMESTAMP_FIELD);
		requiredFields = new WildcardList(requiredFieldsList);
		logger.info("required_fields="
				+ Arrays.toString(requiredFieldsList.toArray()));

		getTimeInfo();
		buildHeader();
		ObjectMapper mapper = new ObjectMapper();
		// mask index passwords before logging the arguments
		JsonNode loggedArgs = mapper.readTree(mapper.writeValueAsString(args));
		for (JsonNode loggedIdx : loggedArgs.get("conf").get("indexes")) {
			if (loggedIdx.isObject() && loggedIdx.get("mongodb.auth.password") != null) {
				((ObjectNode) loggedIdx).put("mongodb.auth.password", "********");
			}
		}
		String argsString = mapper.writeValueAsString(loggedArgs);
		logger.info(argsString);
	}

	public ProviderConfig getProvConfig() {
		return provConfig;
	}

	public IndexConfig[] getIndexConfigs() {
		return indexConfigs;
	}

	public WildcardList getRequiredFields() {
		return requiredFields;
	}

	public JsonNode getArgsInJson() {
		return argsInJson;
	}

	private void buildHeader() {
		streamHeader.put("field.host", HOSTNAME);
		streamHeader.put("props.TRUNCATE", "1234567");
		streamHeader.put("props.SHOULD_LINEMERGE", "0");
		streamHeader.put("props.KV_MODE", "json");
	}

	/**
	 * Null or empty values leave the existing entry in place; the method returns true only when a
	 * new value differs, so sending the same index twice returns false.
	 */
	private boolean updateHeader(String key, String value) {
		boolean updated = false;
		if (value != null && value.length() != 0) {
			Object orig = streamHeader.get(key);
			if (orig == null || !orig.equals(value)) {
				updated = true;
				streamHeader.put(key, value);
			}
		}
		return updated;
	}

	private boolean isNewHeaderReqd(String index, String source,
			String sourcetype, String host) {
		// The non-short-circuit | runs every updateHeader call; with ||, later keys would not be
		// stored once an earlier key had changed.
		return false | updateHeader("field.index", index)
				| updateHeader("field.source", source)
				| updateHeader("field.sourcetype", sourcetype)
				| updateHeader("field.host", host);
	}

	public void stream(ByteArrayOutputStream baos,
			SearchOutputStream searchResults, String index, String source,
			String sourcetype, String host) throws IOException {
		// The header is attached only after a change, and the buffered data is written in both
		// branches.
		if (isNewHeaderReqd(index, source, sourcetype, host)) {
			searchResults.addHeader(streamHeader);
			searchResults.write(baos);
		} else {
			searchResults.write(baos);
		}
	}

	/**
	 * Drops keys whose path fails isPrefixMatch, recursing with "a." for subdocuments and "a{}."
	 * for the elements of arrays, so {a: {b: 1}} checks "a" and then "a.b".
	 */
	private void filterRequiredFields(DBObject resultDoc, String parentName) {
		// When every field is required, nothing is removed and the recursion is skipped.
		if (requiredFields.matchesAll())
			return;
		Iterator<String> iter = resultDoc.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			String requiredName = parentName + key;
			if (!requiredFields.isPrefixMatch(requiredName)) {
				// Removing through the iterator lets keys be dropped while the key set is being
				// walked.
				iter.remove();
			} else {
				Object val = resultDoc.get(key);
				if (val instanceof DBObject) {
					// A BasicDBList is both a DBObject and a List, so the List check must come
					// first for arrays to get the "{}." prefix.
					if (val instanceof List) {
						for (Object element : (List<?>) val) {
							if (element instanceof DBObject) {
								filterRequiredFields((DBObject) element, requiredName + "{}.");
							}
						}
					} else {
						filterRequiredFields((DBObject) val,
								requiredName + ".");
					}
				}
			}
		}
	}

	/**
	 * Returns a MongoDB projection, or null to fetch whole documents. _time expands to the index's
	 * time fields, and index, source, sourcetype and host are skipped because they come from the
	 * header. Any wildcard entry drops the projection, leaving filtering to filterRequiredFields.
	 * With required fields [_time, status, _timestamp] and time fields [ts], the result is {ts:1,
	 * status:1, _timestamp:1}.
	 */
	private BasicDBObject getMongoRequiredFields(IndexConfig idx) {
		BasicDBObject requiredFieldsDbObj = null;
		if (!requiredFields.matchesAll()) {
			requiredFieldsDbObj = new BasicDBObject();
			Iterator<String> iter = ((List<String>) (List) this.requiredFields.getWildcardList())
					.iterator();
			while (iter.hasNext()) {
				String field = iter.next();
				if ("_time".equals(field)) {
					Iterator<String> timeFieldIter = idx.getTimestampField()
							.iterator();
					while (timeFieldIter.hasNext()) {
						requiredFieldsDbObj.append(timeFieldIter.next(), 1);
					}
				} else if ("source".equals(field)
						|| "sourcetype".equals(field) || "host".equals(field)
						|| "index".equals(field)) {
					continue;
				} else {
					if (field.indexOf('*') > -1) {
						requiredFieldsDbObj = null;
						break;
					}
					requiredFieldsDbObj.append(field, 1);
				}
			}
		}
		return requiredFieldsDbObj;
	}

	private void serializeDoc(DBObject doc, OutputStream ofStream)
			throws IOException {
		filterRequiredFields(doc, "");
		// Strict mode writes extended types in their JSON object forms, and each document is
		// followed by a separator so there is one per line.
		String json = JSONSerializers.getStrict().serialize(doc);
		ofStream.write(json.getBytes());
		ofStream.write(NEWLINE.getBytes());
	}

	public void readEventsFromDB(IndexConfig idx, SearchOutputStream searchResults)
			throws IOException, UnknownHostException, IllegalArgumentException {
		searchResults.setStreamType("raw");
		// mclient is replaced for each index and closed in the finally block below.
		mclient = getMongoClient(idx);
		logger.info("Initiated connection to mongodb at "
				+ mclient.getConnectPoint());
		DB mdb = mclient.getDB(idx.getDb());
		DBCollection coll = mdb.getCollection(idx.getCollection());
		ArrayList<String> tsField = idx.getTimestampField();
		String timestampFormat = idx.getTimestampFormat();
		BasicDBObject requiredFieldsDbObj = getMongoRequiredFields(idx);
		BasicDBObject queryDbObj = (BasicDBObject) idx.getQuery();
		// If the search already refers to _time, no range is added, on the assumption that the
		// query covers time itself.
		if (!idx.isTimeFieldInSearch()){
			queryDbObj = appendTimeRangeQuery(queryDbObj, idx);			
		}
		logger.info("About to execute query " + queryDbObj + " using keys="
				+ requiredFieldsDbObj + " on ns " + mdb.getName() + "/"
				+ coll.getName());
		// flushThreshold starts at 1024 bytes and doubles after each flush up to 0.9 × 32768 =
		// 29491. The batch size starts at 10 and doubles once docCount passes twice the current
		// size: 20 after 21 documents, 40 after 41, and the cursor never asks for more than 5000.
		int initialSize = 32 * 1024;
		int flushThreshold = 1024;
		int flushWatermark = (int) (initialSize * 0.9);
		int initialBatchSize = 10;
		int batchSizeLimit = 5000;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(initialSize);
		DBCursor cursor = coll.find(queryDbObj, requiredFieldsDbObj);
		int incrementalBatchSize = initialBatchSize;
		int docCount = 0;
		cursor.batchSize(incrementalBatchSize);
		try {
			while (cursor.hasNext()) {
				DBObject resultDoc = cursor.next();
				// Documents with no keys are neither written nor counted.
				if (resultDoc.keySet().size() == 0) {
					continue;
				}
				boolean tsFound = false;
				// The first listed time field that the document contains is converted; any other
				// time fields stay in the document.
				Iterator<String> iter = tsField.iterator();
				while (iter.hasNext()) {
					String f = iter.next();
					if (resultDoc.containsField(f)) {
						resultDoc = appendTimestampInfo(resultDoc, f, timestampFormat);
						tsFound = true;
						break;
					}
				}
				// When the search has an end time, documents without any time field are dropped;
				// with no end time, they are written without _timestamp.
				if (tsFound || searchEndTime == null) {
					serializeDoc(resultDoc, baos);
					if (baos.size() > flushThreshold) {
						stream(baos, searchResults, idx.getName(),
								idx.getNamespace(), idx.getCollection(), provConfig.getHost());
						baos.reset();
						flushThreshold *= 2;
						if (flushThreshold > flushWatermark) {
							flushThreshold = flushWatermark;
						}
					}
					docCount++;
					if (docCount > 2 * incrementalBatchSize) {
						incrementalBatchSize *= 2;
						cursor.batchSize(incrementalBatchSize < batchSizeLimit ? incrementalBatchSize
								: batchSizeLimit);
					}
				}
			}
		} finally {
			// Closing the client as well ends the connections and threads it opened for this index.
			cursor.close();
			mclient.close();
		}
		// Writes whatever stayed below the threshold after the loop, once the cursor and client
		// are closed.
		if (baos != null && baos.size() > 0) {
			stream(baos, searchResults, idx.getName(), idx.getNamespace(), idx.getCollection(),
					provConfig.getHost());
		}
		logger.info("Returned " + docCount + " documents");
	}

	public void getEvents() throws IOException, UnknownHostException,
			IllegalArgumentException {
		// The real stdout is captured before System.out is pointed at stderr, so stray prints
		// cannot mix into the result stream.
		FileOutputStream stdoutStream = new FileOutputStream(FileDescriptor.out);
		SearchOutputStream searchResults = new SearchOutputStream(
				new ChunkedOutputStream(stdoutStream));
		System.setOut(System.err);
		for (IndexConfig idx : indexConfigs) {
			readEventsFromDB(idx, searchResults);
		}
	}

	private JsonNode getIndexesNode() {
		if (argsInJson != null) {
			JsonNode conf = argsInJson.get("conf");
			JsonNode indexes = conf.get("indexes");
			if (indexes.isArray()) {
				return indexes;
			} else {
				return indexes;
			}
		}
		return null;
	}

	private JsonNode getSearchNode() {
		if (argsInJson != null) {
			JsonNode args = argsInJson.get("args");
			return args.get("search");
		}
		return null;
	}

	private JsonNode getProviderNode() {
		if (argsInJson != null) {
			JsonNode conf = argsInJson.get("conf");
			return conf.get("provider");
		}
		return null;
	}

	/**
	 * If info holds several entries, the values from the last one win; either value may come back
	 * unset.
	 */
	private void getTimeInfo() {
		if (argsInJson != null) {
			JsonNode args = argsInJson.get("args");
			JsonNode search = args.get("search");
			JsonNode searchInfo = search.get("info");
			if (searchInfo.isArray()) {
				Iterator<JsonNode> iter = searchInfo.iterator();
				while (iter.hasNext()) {
					JsonNode infoEntry = iter.next();
					searchStartTime = Utils.getStringParameter(infoEntry,
							"_search_et");
					searchEndTime = Utils.getStringParameter(infoEntry,
							"_search_lt");
				}
			}
		}
	}
	
	/**
	 * Example: query Q, time fields [ts], start "100" and end "200" give {$and: [Q, {$or: [{ts:
	 * {$gte: …, $lt: …}}]}]}, a half-open range. With neither time set, or an unsupported format,
	 * the query is returned unchanged and may be null.
	 */
	private BasicDBObject appendTimeRangeQuery(BasicDBObject queryDbObj, IndexConfig idx){
		String tsFormat = idx.getTimestampFormat();
        if (!(tsFormat.equalsIgnoreCase("objectid") ||
        		tsFormat.equalsIgnoreCase("date") ||
        		tsFormat.equalsIgnoreCase("epoch"))){
        	return queryDbObj;
        }
		BasicDBList queryList = new BasicDBList();
		if (queryDbObj != null){
			queryList.add(queryDbObj);
		}
        BasicDBList orList = new BasicDBList();
		ArrayList<String> timeFields = idx.getTimestampField();
        for (String tsfield : timeFields){
        	BasicDBObject timeRangeQuery = new BasicDBObject();
			if (this.searchStartTime != null){
				timeRangeQuery.append("$gte", Utils.getTimestampObject(tsfield, this.searchStartTime, tsFormat));
			}
			if (this.searchEndTime != null){
				timeRangeQuery.append("$lt", Utils.getTimestampObject(tsfield, this.searchEndTime, tsFormat));
			}
			if (!timeRangeQuery.isEmpty()){
				BasicDBObject actualTimeRangeQuery = new BasicDBObject(tsfield, timeRangeQuery);
				orList.add(actualTimeRangeQuery);
			}
        }
		if (!orList.isEmpty()){
			queryList.add(new BasicDBObject("$or", orList));
			queryDbObj = new BasicDBObject("$and", queryList);
		}
		return queryDbObj;
	}

	/**
	 * Stores the time in seconds as _timestamp, removes the source time field and returns a new
	 * document with _timestamp first. Date: 1700000000999 ms gives 1700000000; epoch doubles and
	 * longs become ints; other formats are SimpleDateFormat patterns, and the raw value is kept when
	 * parsing fails.
	 */
	private DBObject appendTimestampInfo(DBObject doc, String tsField,
			String tsFormat) {
		Object tsVal = doc.get(tsField);
		// ObjectId timestamps are already in seconds, and Date milliseconds are divided by 1000
		// and cast to int. An epoch value of any other type stores nothing, so _timestamp is null
		// in the returned document.
		if (tsFormat.equalsIgnoreCase("objectid") && tsVal instanceof ObjectId) {
			doc.put(TIMESTAMP_FIELD,
					((ObjectId) tsVal).getTimestamp());
		} else if (tsFormat.equalsIgnoreCase("date") && tsVal instanceof Date) {
			doc.put(TIMESTAMP_FIELD, (int) (((Date) tsVal).getTime() / 1000));

		} else if (tsFormat.equalsIgnoreCase("epoch")) {
			if (tsVal instanceof Double || tsVal instanceof Long) {
				doc.put(TIMESTAMP_FIELD, ((Number) tsVal).intValue());
			} else if (tsVal instanceof Integer) {
				doc.put(TIMESTAMP_FIELD, tsVal);
			}
		} else {
			try {
				doc.put(TIMESTAMP_FIELD,
						(new SimpleDateFormat(tsFormat).parse((String) tsVal)
								.getTime()) / 1000);
			} catch (Exception e) {
				doc.put(TIMESTAMP_FIELD, tsVal);
			}
		}
		// Skipped when the source field is _timestamp itself, since removing it would delete the
		// value just stored.
		if (!tsField.equals(TIMESTAMP_FIELD)){
			doc.removeField(tsField);
		}
		// Copying into a fresh insertion-ordered BasicDBObject puts _timestamp first in the
		// serialized JSON.
		BasicDBObject newDoc = new BasicDBObject();
		newDoc.put(TIMESTAMP_FIELD, doc.get(TIMESTAMP_FIELD));
		doc.removeField(TIMESTAMP_FIELD);
		newDoc.putAll(doc.toMap());
		return newDoc;
	}

	private MongoClient getMongoClient(IndexConfig idx)
			throws UnknownHostException, IllegalArgumentException {
		MongoClient client;
		MongoCredential credentials = null;
		String mechanism = idx.getAuthenticationMechanism();
		// plain uses source, falling back to the database; cr always uses the index database;
		// kerberos and x509 use only the username.
		if (mechanism != null) {
			mechanism = mechanism.toLowerCase();
			if (!VALID_MECHANISM.contains(mechanism)){
				throw new IllegalArgumentException("Invalid authentication mechanism for MongoDB");
			}
			String username = idx.getUsername();
			String password = idx.getPassword();
			String source = idx.getSource();
			
			if (mechanism.equalsIgnoreCase("plain")){
				credentials = MongoCredential.createPlainCredential(username, (source != null ? source : idx.getDb()), (password != null ? password.toCharArray() : null));
			} else if (mechanism.equalsIgnoreCase("cr")){
				 credentials = MongoCredential.createMongoCRCredential(username, idx.getDb(), (password != null ? password.toCharArray() : null));
			} else if (mechanism.equalsIgnoreCase("kerberos")){
				 credentials = MongoCredential.createGSSAPICredential(username);
			} else if (mechanism.equalsIgnoreCase("x509")){
				 credentials = MongoCredential.createMongoX509Credential(username);
			}			
		}
		List<MongoCredential> credList = null;
		if (credentials != null){
			credList = Arrays.asList(credentials);
		}
		// Connects only to the provider host; credList stays null when no mechanism is configured.
		client = new MongoClient(new ServerAddress(provConfig.getHost()), credList);
		return client;
	}

	/**
	 * Any failure is logged to stderr and thrown on, so the process exits with a non-zero status.
	 */
	public static void main(String[] args) throws Exception {
		logger.info("MongoDB ERP called");
		// Each classpath entry is logged at debug level before the request is read.
		for (String classpathEntry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			logger.debug("classpath entry : " + classpathEntry);
		}
		try {
			JsonNode request = Utils
					.createJsonNodeFromStream(System.in);
			MongoDBERP erpinstance = new MongoDBERP(request);
			erpinstance.getEvents();
		} catch (Exception e) {
			logger.error("Exception while executing search process.", e);
			throw e;
		}
	}

}
