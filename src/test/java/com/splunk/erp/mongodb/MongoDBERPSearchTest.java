/*
 * Drives MongoDBERP end to end against an in-memory MongoDB server that is started once for the
 * whole class on a free local port, with documents inserted through the driver. Each test builds a
 * JSON request from index, cmp and group fragments. It then runs every index config through
 * readEventsFromDB into a chunked stream over one buffer and strips the chunk lengths, so the
 * exact header lines and JSON events can be compared. Tests write to distinct collections because
 * the server and its data outlive each test.
 */
package com.splunk.erp.mongodb;

import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.util.JSON;
import com.splunk.io.ChunkedOutputStream;
import com.splunk.io.SearchOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import mongodb.standin.MongoDBStandIn;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import de.bwaldvogel.mongo.MongoServer;

/**
 * End-to-end searches through MongoDBERP against the MongoDB stand-in. Requests and documents are
 * written with single quotes, which stand for double quotes.
 */
public class MongoDBERPSearchTest {

    /**
     * JUnit builds one instance per test, so each test gets its own buffer; search resets it
     * anyway, and the login test reads its size after a search throws.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Server, client and host are shared by all tests; the client is closed before the server is
     * shut down.
     */
    private static MongoServer server;
    private static MongoClient client;
    private static String host;

    @BeforeClass
    public static void startStandIn() throws IOException {
        // Port 0 lets the system pick a free port, and the bound port is read back so that host,
        // and every request built from it, points at that port.
        server = MongoDBStandIn.start(0);
        host = "127.0.0.1:" + server.getLocalAddress().getPort();
        client = new MongoClient(host);
    }

    @AfterClass
    public static void stopStandIn() {
        client.close();
        server.shutdownNow();
    }

    // Each test inserts into collections of its own
    private static void insert(String collection, String... documents) {
        DBCollection coll = client.getDB("test").getCollection(collection);
        for (String document : documents) {
            // The quote swap turns the test's single-quoted text into JSON, so a document can hold
            // no literal single quote.
            coll.insert((DBObject) JSON.parse(document.replace('\'', '"')));
        }
    }

    // One index entry of a request; extra holds more members of it, each starting with a comma
    static String index(String name, String collection, String timeField, String format, String search,
            String expr, String extra) {
        // search_expr is spliced in unquoted because it is already a JSON object, and extra lands
        // just before the closing brace; the text stays single-quoted until search swaps the
        // quotes.
        return "{'name':'" + name + "','mongodb.db':'test','mongodb.collection':'" + collection
                + "','mongodb.field.time':'" + timeField + "','mongodb.field.time.format':'" + format
                + "','search':'" + search + "','search_expr':" + expr + extra + "}";
    }

    /**
     * extra carries flags such as ,'is_numeric':true or ,'is_case_sensitive':true inside the
     * comparison object.
     */
    static String cmp(String lhs, String op, String rhs, String extra) {
        return "{'type':'cmp','op':'" + op + "','lhs':'" + lhs + "','rhs':'" + rhs + "'" + extra + "}";
    }

    /**
     * group("AND") with no children gives an empty AND, which the tests use to match every
     * document.
     */
    static String group(String op, String... children) {
        return "{'type':'group','op':'" + op + "','children':[" + String.join(",", children) + "]}";
    }

    // Runs the request as getEvents does and returns what the chunks carry, less their byte counts
    private String search(String requiredFields, String timeInfo, String... indexes) throws IOException {
        // requiredFields and timeInfo are spliced in raw, so callers pass quoted names and a JSON
        // object such as {} or one with _search_et and _search_lt.
        String request = "{'conf':{'provider':{'mongodb.host':'" + host + "'},'indexes':["
                + String.join(",", indexes) + "]},'args':{'search':{'required_fields':[" + requiredFields
                + "],'info':[" + timeInfo + "]}}}";
        MongoDBERP erp = new MongoDBERP(new ObjectMapper().readTree(request.replace('\'', '"')));
        // Clears what an earlier search left behind; this happens only after the MongoDBERP is
        // built, so bytes from the previous search remain if the constructor throws.
        out.reset();
        SearchOutputStream searchResults = new SearchOutputStream(new ChunkedOutputStream(out));
        // Indexes are searched in the order of the request, so the events come out grouped by
        // index.
        for (IndexConfig idx : erp.getIndexConfigs()) {
            erp.readEventsFromDB(idx, searchResults);
        }
        String chunks = out.toString("UTF-8");
        StringBuilder payload = new StringBuilder();
        // Each chunk is a decimal byte count, a newline, then that many bytes: for "5\nhello", at
        // is 0, newline is 1, end is 7, and chars 2 to 7 give hello. Counts are in bytes while the
        // loop steps through chars, so payloads must stay ASCII.
        for (int at = 0; at < chunks.length();) {
            int newline = chunks.indexOf('\n', at);
            int end = newline + 1 + Integer.parseInt(chunks.substring(at, newline));
            payload.append(chunks, newline + 1, end);
            at = end;
        }
        return payload.toString();
    }

    private static String header(String index, String collection) {
        // Builds the header line as SearchOutputStream writes it: stream type raw, then the header
        // keys in sorted order, then a newline.
        return "raw field.host=" + host + " field.index=" + index + " field.source=test/" + collection
                + " field.sourcetype=" + collection
                + " props.KV_MODE=json props.SHOULD_LINEMERGE=0 props.TRUNCATE=1234567\n";
    }

    @Test
    public void searchByExpression_returnsMatchingEventsUnderHeader() throws IOException {
        // Only documents 1 and 4 match. Equality ignores case but not length, so robin matches
        // Robin but not Robinson, and document 2 fails age>25 under the AND. Each event carries
        // _timestamp, taken from ts, ahead of the stored fields.
        insert("people", "{'_id':1,'name':'Robin','age':30,'ts':1500000001}",
                "{'_id':2,'name':'robin','age':20,'ts':1500000002}",
                "{'_id':3,'name':'Robinson','age':40,'ts':1500000003}",
                "{'_id':4,'name':'Bob','age':50,'ts':1500000004}");
        String expr = group("OR", group("AND", cmp("name", "=", "robin", ""), cmp("age", ">", "25", ",'is_numeric':true")),
                cmp("name", "=", "bob", ""));
        String events = search("'*'", "{}", index("people", "people", "ts", "epoch", "name=robin age>25 OR name=bob", expr, ""));
        Assert.assertEquals(header("people", "people")
                + "{ \"_timestamp\" : 1500000001 , \"_id\" : 1 , \"name\" : \"Robin\" , \"age\" : 30}\n"
                + "{ \"_timestamp\" : 1500000004 , \"_id\" : 4 , \"name\" : \"Bob\" , \"age\" : 50}\n", events);
    }

    @Test
    public void wildcardSearch_matchesThroughWhere() throws IOException {
        // Document 4 has no name and drops out, robert is removed by !=*ert, and bob fails rob*;
        // ROBBIE passes while the comparison ignores case.
        insert("wild", "{'_id':1,'name':'robin','ts':1}", "{'_id':2,'name':'robert','ts':2}",
                "{'_id':3,'name':'bob','ts':3}", "{'_id':4,'ts':4}", "{'_id':5,'name':'ROBBIE','ts':5}");
        String expr = group("AND", cmp("name", "=", "rob*", ""), cmp("name", "!=", "*ert", ""));
        String events = search("'*'", "{}", index("wild", "wild", "ts", "epoch", "name=rob* name!=*ert", expr, ""));
        String robin = header("wild", "wild") + "{ \"_timestamp\" : 1 , \"_id\" : 1 , \"name\" : \"robin\"}\n";
        Assert.assertEquals(robin + "{ \"_timestamp\" : 5 , \"_id\" : 5 , \"name\" : \"ROBBIE\"}\n", events);
        // Only a case-sensitive search tells the cases apart
        expr = group("AND", cmp("name", "=", "rob*", ",'is_case_sensitive':true"), cmp("name", "!=", "*ert", ""));
        Assert.assertEquals(robin, search("'*'", "{}", index("wild", "wild", "ts", "epoch", "name=rob* name!=*ert", expr, "")));
    }

    @Test
    public void timeRange_boundsTheSearchByTimeField() throws IOException {
        // The first document's time fields all fall inside 1500000000 to 1500000100 and the
        // second's fall outside it, as the expected results show; 'none' has no time field, and
        // 'long' has only t.
        insert("times", "{'_id':{'$oid':'59682f1a0000000000000000'},'created':{'$date':1500000026000},'t':1500000026,"
                + "'when':'2017-07-14 02:40:26 +0000'}",
                "{'_id':{'$oid':'5000000000000000000000ff'},'created':{'$date':1342177280000},'t':1342177280}",
                "{'_id':'none'}", "{'_id':'long','t':{'$numberLong':'1500000027'}}");
        String inRange = "{'_search_et':'1500000000','_search_lt':'1500000100'}";
        String all = group("AND");
        String recent = header("times", "times") + "{ \"_timestamp\" : 1500000026}\n";
        // With only _time required, each event holds just _timestamp, taken from whichever field
        // the index names.
        Assert.assertEquals(recent, search("'_time'", inRange, index("times", "times", "_id", "objectid", "", all, "")));
        Assert.assertEquals(recent, search("'_time'", inRange, index("times", "times", "created", "date", "", all, "")));
        // An epoch time stored as a 64-bit integer counts as well
        String longEpoch = "{ \"_timestamp\" : 1500000027}\n";
        Assert.assertEquals(recent + longEpoch, search("'_time'", inRange, index("times", "times", "t", "epoch", "", all, "")));
        // The search's own _time condition replaces the range, so the older document comes back too
        String since = group("AND", cmp("_time", ">=", "1342177280", ""));
        Assert.assertEquals(recent + "{ \"_timestamp\" : 1342177280}\n" + longEpoch,
                search("'_time'", inRange, index("times", "times", "t", "epoch", "_time>=1342177280", since, "")));
        // A string time is parsed with the given pattern; only the first document has a when
        // field, and it yields 1500000026.
        Assert.assertEquals(recent,
                search("'_time'", inRange, index("times", "times", "when", "yyyy-MM-dd HH:mm:ss Z", "", all, "")));
    }

    @Test
    public void severalIndexes_searchedInTurnWithAHeaderEach() throws IOException {
        // Each index gets its own header line ahead of its events, in request order.
        insert("staff", "{'_id':1,'name':'robin','ts':1}");
        insert("pets", "{'_id':2,'name':'rex','ts':2}");
        String all = group("AND");
        String events = search("'*'", "{}", index("staff", "staff", "ts", "epoch", "", all, ""),
                index("pets", "pets", "ts", "epoch", "", all, ""));
        Assert.assertEquals(header("staff", "staff") + "{ \"_timestamp\" : 1 , \"_id\" : 1 , \"name\" : \"robin\"}\n"
                + header("pets", "pets") + "{ \"_timestamp\" : 2 , \"_id\" : 2 , \"name\" : \"rex\"}\n", events);
    }

    @Test
    public void requiredFields_keepOnlyWhatTheSearchNeeds() throws IOException {
        // The first run keeps name and _timestamp and drops _id, age and ts. In the second,
        // addr.city keeps only city inside addr, tags{}.k keeps k in each array element, and nam*
        // matches name by wildcard; _timestamp still appears although _time is not asked for.
        insert("profiles", "{'_id':1,'name':'Robin','age':30,'ts':5,'addr':{'city':'Oslo','zip':'0150'},'tags':[{'k':'a','v':1}]}");
        String all = group("AND");
        Assert.assertEquals(header("profiles", "profiles") + "{ \"_timestamp\" : 5 , \"name\" : \"Robin\"}\n",
                search("'name','_time'", "{}", index("profiles", "profiles", "ts", "epoch", "", all, "")));
        Assert.assertEquals(header("profiles", "profiles") + "{ \"_timestamp\" : 5 , \"name\" : \"Robin\" , "
                + "\"addr\" : { \"city\" : \"Oslo\"} , \"tags\" : [ { \"k\" : \"a\"}]}\n",
                search("'addr.city','tags{}.k','nam*'", "{}", index("profiles", "profiles", "ts", "epoch", "", all, "")));
    }

    @Test
    public void logins_searchWithEachMechanism() throws IOException {
        insert("secure", "{'_id':1,'ts':7}");
        String all = group("AND");
        // Opens with a quote and a comma, so it closes the mechanism value before it adds the
        // username and password members.
        String login = "','mongodb.auth.username':'robin','mongodb.auth.password':'secret'";
        // Mechanism names are accepted in lower case too, and the second entry adds an auth source
        // of $external to the same index entry through its embedded quotes.
        for (String auth : new String[] { "PLAIN", "plain','mongodb.auth.source':'$external", "cr", "X509" }) {
            Assert.assertEquals(header("secure", "secure") + "{ \"_timestamp\" : 7 , \"_id\" : 1}\n", search("'*'", "{}",
                    index("secure", "secure", "ts", "epoch", "", all, ",'mongodb.auth.mechanism':'" + auth + login)));
        }
        try {
            search("'*'", "{}", index("secure", "secure", "ts", "epoch", "", all, ",'mongodb.auth.mechanism':'scram" + login));
            Assert.fail("an unknown mechanism must throw");
        } catch (IllegalArgumentException e) {
            // A size of 0 holds only if the failure comes after search resets out and before any
            // chunk is written.
            Assert.assertEquals(0, out.size());
        }
    }
}
