/*
 * Checks the MongoDB filter that MongoDBERP builds from a search description, one test per JSON
 * input file under tests/inputs. Each test parses a file into a JsonNode, builds a MongoDBERP from
 * it, takes the first IndexConfig and compares the string form of its DBObject query with an
 * expected string. Because the check is on toString output, the key order, spacing and escaping in
 * each expected string must match the driver's serialization exactly. The cases cover no filter,
 * exact string and number terms, wildcard terms, not-equal terms and time ranges on ObjectId, date
 * and epoch fields.
 */
package com.splunk.erp.mongodb;

import com.mongodb.DBObject;
import com.splunk.erp.mongodb.commons.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.junit.Assert;
import org.junit.ComparisonFailure;
import org.junit.Test;

@SuppressWarnings("resource")
public class MongoDBERPConfigTest {

    /**
     * Paths are relative, so they resolve against the JVM's working directory; a missing file
     * raises FileNotFoundException, an IOException, which the try blocks in the tests turn into a
     * failure.
     */
    private MongoDBERP createMongoDBERPInstance(String filename) throws IOException {

        JsonNode argsForERP = Utils.createJsonNodeFromStream(new FileInputStream(new File(filename)));
        // Constructing MongoDBERP is enough to produce the queries; the tests make no other setup
        // call before getIndexConfigs.
        return new MongoDBERP(argsForERP);
    }

    @Test
    public void parseQuery_allTimeEntireIndexSearch_expectNullQuery() {
        String filename = "tests/inputs/all_time_full_index.json";
        try {
            MongoDBERP mongoDBERP = createMongoDBERPInstance(filename);
            // Index 0 assumes the input yields at least one index config; an empty array throws
            // ArrayIndexOutOfBoundsException, which this catch does not handle.
            IndexConfig indexConfig = mongoDBERP.getIndexConfigs()[0];
            DBObject actualQuery = indexConfig.getQuery();
            // For an all-time search over the whole index no filter is expected, so getQuery must
            // return null rather than an empty object.
            Assert.assertTrue(actualQuery == null);
            
        } catch (IOException ioe) {
            // The message goes both to stderr and into the failure text, so the cause shows in the
            // console and in the JUnit report.
            System.err.println("Exception raised in parseQuery_allTimeEntireIndexSearch_expectNullQuery Test :" + ioe.getMessage());
            Assert.fail("Exception raised : " + ioe.getMessage());
        }
    }
    
    @Test
    public void parseQuery_allTimeStringFieldSearch_expectRequiredQuery() {

        String filename = "tests/inputs/all_time_String_field.json";
        try {
            MongoDBERP mongoDBERP = createMongoDBERPInstance(filename);
            IndexConfig indexConfig = mongoDBERP.getIndexConfigs()[0];
            DBObject actualQuery = indexConfig.getQuery();
            // An exact term becomes a case-insensitive regex anchored by ^ and $, with the value
            // wrapped in \Q...\E so regex characters in it are taken literally; each backslash is
            // doubled once for Java and once for JSON, which gives four in the source.
            String expectedQuery = "{ \"$and\" : [ { \"name\" : { \"$regex\" : \"^\\\\Qrobin\\\\E$\" , \"$options\" : \"i\"}}]}";
            Assert.assertEquals("Actual query differs", expectedQuery, actualQuery.toString());
            
        } catch (IOException ioe) {
            System.err.println("Exception raised in parseQuery_allTimeStringFieldSearch_expectRequiredQuery Test :" + ioe.getMessage());
            Assert.fail("Exception raised : " + ioe.getMessage());
        }
    }
    
    @Test
    public void parseQuery_allTimeNumberFieldSearch_expectRequiredQuery() {
        String filename = "tests/inputs/all_time_Number_field.json";
        try {
            MongoDBERP mongoDBERP = createMongoDBERPInstance(filename);
            IndexConfig indexConfig = mongoDBERP.getIndexConfigs()[0];
            DBObject actualQuery = indexConfig.getQuery();
            // A numeric term is matched by plain equality instead of a regex, and the value is
            // rendered as a double, 30000.0, not as the integer 30000.
            String expectedQuery = "{ \"$and\" : [ { \"price\" : 30000.0}]}";
            Assert.assertEquals("Actual query differs", expectedQuery, actualQuery.toString());
            
        } catch (IOException ioe) {
            System.err.println("Exception raised in parseQuery_allTimeNumberFieldSearch_expectRequiredQuery Test :" + ioe.getMessage());
            Assert.fail("Exception raised : " + ioe.getMessage());
        }
    }

    /**
     * expected=ComparisonFailure makes this test pass only when assertEquals fails, that is, when
     * the built query's string differs from the one given for age; any other exception, including
     * an IOException from reading the file, fails the test because nothing here catches it.
     */
    @Test(expected=ComparisonFailure.class)
    public void parseQuery_allTimeFloatFieldSearch_expectRequiredQuery() throws Exception {
        
            String filename = "tests/inputs/all_time_Float_field.json";
            MongoDBERP mongoDBERP = createMongoDBERPInstance(filename);
            IndexConfig indexConfig = mongoDBERP.getIndexConfigs()[0];
            DBObject actualQuery = indexConfig.getQuery();
            String expectedQuery = "{ \"$and\" : [ { \"age\" : 23.1}]}";
            Assert.assertEquals("Actual query differs", expectedQuery, actualQuery.toString());
            
    }

    @Test
    public void parseQuery_allTimeWildcardStringSearch_expectRequiredQuery() {
        String filename = "tests/inputs/all_time_WildcardString_field.json";
        try {
            MongoDBERP mongoDBERP = createMongoDBERPInstance(filename);
            IndexConfig indexConfig = mongoDBERP.getIndexConfigs()[0];
            DBObject actualQuery = indexConfig.getQuery();
            // Wildcard searches use $where with a JavaScript regex. Each * becomes .*?, and
            // ''+this["name"] turns the field into a string so numbers can be matched too. The
            // $exists clause limits $where to documents that have the field.
            String expectedQuery = "{ \"$and\" : [ { \"name\" : { \"$exists\" : \"true\"} , \"$where\" : \"/^rob.*?$/i.test(''+this[\\\"name\\\"])\"}]}";
            Assert.assertEquals("Actual query differs", expectedQuery, actualQuery.toString());
            
        } catch (IOException ioe) {
            System.err.println("Exception raised in parseQuery_allTimeWildcardStringSearch_expectRequiredQuery Test :" + ioe.getMessage());
            Assert.fail("Exception raised : " + ioe.getMessage());
        }
    }
    
	@Test
	public void parseQuery_allTimeWildcardNumberSearch_expectRequiredQuery() {
		String filename = "tests/inputs/all_time_WildcardNumber_field.json";
		try {
			MongoDBERP mongoDBERP = createMongoDBERPInstance(filename);
			IndexConfig indexConfig = mongoDBERP.getIndexConfigs()[0];
			DBObject actualQuery = indexConfig.getQuery();
			// With ''+this["price"], the number 30000 is tested as the text "30000", so the pattern
			// ^3.*?$ matches it.
			String expectedQuery = "{ \"$and\" : [ { \"price\" : { \"$exists\" : \"true\"} , \"$where\" : \"/^3.*?$/i.test(''+this[\\\"price\\\"])\"}]}";
			Assert.assertEquals("Actual query differs", expectedQuery,actualQuery.toString());
		} catch (IOException ioe) {
			System.err.println("Exception raised in parseQuery_allTimeWildcardNumberSearch_expectRequiredQuery Test :" + ioe.getMessage());
			Assert.fail("Exception raised : " + ioe.getMessage());
		}
	}

	@Test
	public void parseQuery_allTimeWildcardFloatSearch_expectRequiredQuery() {
		String filename = "tests/inputs/all_time_WildcardFloat_field.json";
		try {
			MongoDBERP mongoDBERP = createMongoDBERPInstance(filename);
			IndexConfig indexConfig = mongoDBERP.getIndexConfigs()[0];
			DBObject actualQuery = indexConfig.getQuery();
			// The decimal point of the value is escaped as \. so it matches only a literal dot,
			// while the trailing * still becomes .*?; the backslashes are doubled for Java and
			// again for JSON.
			String expectedQuery = "{ \"$and\" : [ { \"salary\" : { \"$exists\" : \"true\"} , \"$where\" : \"/^138967\\\\..*?$/i.test(''+this[\\\"salary\\\"])\"}]}";
			Assert.assertEquals("Actual query differs", expectedQuery, actualQuery.toString());
		} catch (IOException ioe) {
			System.err.println("Exception raised in parseQuery_allTimeWildcardFloatSearch_expectRequiredQuery Test :" + ioe.getMessage());
			Assert.fail("Exception raised : " + ioe.getMessage());
		}
	}
	
	@Test
	public void parseQuery_allTimeMultipleWildcardStringSearch_expectRequiredQuery() {
		String filename = "tests/inputs/all_time_MultipleWildcardString.json";
		try {
			MongoDBERP mongoDBERP = createMongoDBERPInstance(filename);
			IndexConfig indexConfig = mongoDBERP.getIndexConfigs()[0];
			DBObject actualQuery = indexConfig.getQuery();
			// A leading * gives ^.*? and each further * becomes its own .*?, so with the i flag
			// the pattern accepts any text, then met, then any text, and must end in robin.
			String expectedQuery = "{ \"$and\" : [ { \"name\" : { \"$exists\" : \"true\"} , \"$where\" : \"/^.*?met.*?robin$/i.test(''+this[\\\"name\\\"])\"}]}";
			Assert.assertEquals("Actual query differs", expectedQuery,actualQuery.toString());
		} catch (IOException ioe) {
			System.err.println("Exception raised in parseQuery_allTimeMultipleWildcardStringSearch_expectRequiredQuery Test :" + ioe.getMessage());
			Assert.fail("Exception raised : " + ioe.getMessage());
		}
	}

	
	@Test
	public void parseQuery_allTimeMultipleWildcardNumberSearch_expectRequiredQuery() {
		String filename = "tests/inputs/all_time_MultipleWildcardNumber.json";
		try {
			MongoDBERP mongoDBERP = createMongoDBERPInstance(filename);
			IndexConfig indexConfig = mongoDBERP.getIndexConfigs()[0];
			DBObject actualQuery = indexConfig.getQuery();
			// Two wildcards in a number term give two .*? pieces; the value is still tested as
			// text via ''+this[...], so a 3 and a later 0 must appear in that order.
			String expectedQuery = "{ \"$and\" : [ { \"price\" : { \"$exists\" : \"true\"} , \"$where\" : \"/^3.*?0.*?$/i.test(''+this[\\\"price\\\"])\"}]}";
			Assert.assertEquals("Actual query differs", expectedQuery,actualQuery.toString());
		} catch (IOException ioe) {
			System.err.println("Exception raised in parseQuery_allTimeMultipleWildcardNumberSearch_expectRequiredQuery Test :" + ioe.getMessage());
			Assert.fail("Exception raised : " + ioe.getMessage());
		}
	}
	
	@Test
	public void parseQuery_NotEqualOperator_expectRequiredQuery() {
		String filename = "tests/inputs/NotEqualOperator.json";
		try {
			MongoDBERP mongoDBERP = createMongoDBERPInstance(filename);
			IndexConfig indexConfig = mongoDBERP.getIndexConfigs()[0];
			DBObject actualQuery = indexConfig.getQuery();
			// A not-equal exact term keeps the same anchored, quoted regex and wraps it in $not,
			// so a document matches when its field fails that regex.
			String expectedQuery = "{ \"$and\" : [ { \"name\" : { \"$not\" : { \"$regex\" : \"^\\\\Qrobin\\\\E$\" , \"$options\" : \"i\"}}}]}";
			Assert.assertEquals("Actual query differs", expectedQuery,actualQuery.toString());
		} catch (Exception ioe) {
			System.err.println("Exception raised in parseQuery_NotEqualOperator_expectRequiredQuery Test :" + ioe.getMessage());
			Assert.fail("Exception raised : " + ioe.getMessage());
		}
	}
	
	@Test
	public void parseQuery_MultipleWildcardNotEqualOperator_expectRequiredQuery() {
		String filename = "tests/inputs/MultipleWildcardNotEqualOperator.json";
		try {
			MongoDBERP mongoDBERP = createMongoDBERPInstance(filename);
			IndexConfig indexConfig = mongoDBERP.getIndexConfigs()[0];
			DBObject actualQuery = indexConfig.getQuery();
			// A not-equal wildcard is written as a negative lookahead: ^(?!^3000.*?$) matches at
			// the start only when the whole text does not fit the wildcard pattern, and the
			// $exists clause still limits it to documents that have the field.
			String expectedQuery = "{ \"$and\" : [ { \"price\" : { \"$exists\" : \"true\"} , \"$where\" : \"/^(?!^3000.*?$)/i.test(''+this[\\\"price\\\"])\"}]}";
			Assert.assertEquals("Actual query differs", expectedQuery,actualQuery.toString());
		} catch (Exception ioe) {
			System.err.println("Exception raised in parseQuery_MultipleWildcardNotEqualOperator_expectRequiredQuery Test :" + ioe.getMessage());
			Assert.fail("Exception raised : " + ioe.getMessage());
		}
	}
	
	@Test
	public void parseQuery_timeRangeObjectIdSearch_expectRequiredQuery() {
		String filename = "tests/inputs/TimeRangeObjectIdSearch.json";
		try {
			MongoDBERP mongoDBERP = createMongoDBERPInstance(filename);
			IndexConfig indexConfig = mongoDBERP.getIndexConfigs()[0];
			DBObject actualQuery = indexConfig.getQuery();
			// A time range on _id is expressed with an $oid bound; the term clause comes first in
			// $and, then each time bound in its own $or, and here only a $gte bound appears, with
			// no $lt clause.
			String expectedQuery = "{ \"$and\" : [ { \"name\" : { \"$regex\" : \"^\\\\Qrobin\\\\E$\" , \"$options\" : \"i\"}} , { \"$or\" : [ { \"_id\" : { \"$gte\" : { \"$oid\" : \"53955b700000000000000000\"}}}]}]}";
			Assert.assertEquals("Actual query differs", expectedQuery,actualQuery.toString());
		} catch (Exception ioe) {
			System.err.println("Exception raised in parseQuery_timeRangeObjectIdSearch_expectRequiredQuery Test :" + ioe.getMessage());
			Assert.fail("Exception raised : " + ioe.getMessage());
		}
	}
	
	@Test
	public void parseQuery_timeRangeDateSearch_expectRequiredQuery() {
		String filename = "tests/inputs/TimeRangeDateSearch.json";
		try {
			MongoDBERP mongoDBERP = createMongoDBERPInstance(filename);
			IndexConfig indexConfig = mongoDBERP.getIndexConfigs()[0];
			DBObject actualQuery = indexConfig.getQuery();
			// Date fields get $date bounds; the lower one uses $gte and the upper one $lt, so the
			// range includes its start and excludes its end, and each bound sits in a separate $or
			// inside the top-level $and.
			String expectedQuery = "{ \"$and\" : [ { \"$or\" : [ { \"created_at\" : { \"$gte\" : { \"$date\" : \"2012-01-10T08:00:00.000Z\"}}}]} , { \"$or\" : [ { \"created_at\" : { \"$lt\" : { \"$date\" : \"2014-03-10T07:00:00.000Z\"}}}]}]}";
			Assert.assertEquals("Actual query differs", expectedQuery,actualQuery.toString());
		} catch (Exception ioe) {
			System.err.println("Exception raised in parseQuery_timeRangeDateSearch_expectRequiredQuery Test :" + ioe.getMessage());
			Assert.fail("Exception raised : " + ioe.getMessage());
		}
	}
	
	@Test
	public void parseQuery_timeRangeEpochSearch_expectRequiredQuery() {
		String filename = "tests/inputs/TimeRangeEpochSearch.json";
		try {
			MongoDBERP mongoDBERP = createMongoDBERPInstance(filename);
			IndexConfig indexConfig = mongoDBERP.getIndexConfigs()[0];
			DBObject actualQuery = indexConfig.getQuery();
			// Epoch time fields are compared with plain numbers rather than $date or $oid values,
			// in the same $gte and $lt layout as the date case.
			String expectedQuery = "{ \"$and\" : [ { \"$or\" : [ { \"time\" : { \"$gte\" : 1402642800}}]} , { \"$or\" : [ { \"time\" : { \"$lt\" : 1402901700}}]}]}";
			Assert.assertEquals("Actual query differs", expectedQuery,actualQuery.toString());
		} catch (Exception ioe) {
			System.err.println("Exception raised in parseQuery_timeRangeEpochSearch_expectRequiredQuery Test :" + ioe.getMessage());
			Assert.fail("Exception raised : " + ioe.getMessage());
		}
	}
	
	@Test
	public void parseQuery_timeRangeDateAsStringSearch_expectRequiredQuery() {
		String filename = "tests/inputs/TimeRangeDateAsStringSearch.json";
		try {
			MongoDBERP mongoDBERP = createMongoDBERPInstance(filename);
			IndexConfig indexConfig = mongoDBERP.getIndexConfigs()[0];
			DBObject actualQuery = indexConfig.getQuery();
			// The expected query holds only the uri wildcard clause and no $gte or $lt bound; a *
			// at both ends of the term gives .*? after ^ and before $.
			String expectedQuery = "{ \"$and\" : [ { \"uri\" : { \"$exists\" : \"true\"} , \"$where\" : \"/^.*?splunk.*?$/i.test(''+this[\\\"uri\\\"])\"}]}";
			Assert.assertEquals("Actual query differs", expectedQuery,actualQuery.toString());
		} catch (Exception ioe) {
			System.err.println("Exception raised in parseQuery_timeRangeDateAsStringSearch_expectRequiredQuery Test :" + ioe.getMessage());
			Assert.fail("Exception raised : " + ioe.getMessage());
		}
	}
}
