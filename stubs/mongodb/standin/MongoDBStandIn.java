package mongodb.standin;

import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.util.JSON;

import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.CollectionOptions;
import de.bwaldvogel.mongo.backend.CursorRegistry;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.backend.memory.MemoryCollection;
import de.bwaldvogel.mongo.backend.memory.MemoryDatabase;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.BsonJavaScript;
import de.bwaldvogel.mongo.bson.Document;

import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Stand-in for a MongoDB server, which cannot be had here. It hands on to mongo-java-server's
 * in-memory backend and adds the $where operator that the provider's wildcard searches send,
 * evaluated as JavaScript with this bound to the document, and accepts the logins that the
 * provider's credentials make (sign-in is not rebuilt).
 *
 * Usage: MongoDBStandIn [port] [db.collection=FILE ...], FILE holding one document a line in
 * MongoDB's extended JSON. It binds to 127.0.0.1; the port defaults to 27017.
 */
public class MongoDBStandIn extends MemoryBackend {

	private final ScriptEngine javaScript = new NashornScriptEngineFactory().getScriptEngine();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		start(port);
		MongoClient client = new MongoClient("127.0.0.1", port);
		for (int i = 1; i < args.length; i++) {
			String namespace = args[i].substring(0, args[i].indexOf('='));
			int dot = namespace.indexOf('.');
			DBCollection coll = client.getDB(namespace.substring(0, dot)).getCollection(
					namespace.substring(dot + 1));
			for (String line : Files.readAllLines(Paths.get(args[i].substring(namespace.length() + 1)))) {
				if (!line.trim().isEmpty()) {
					coll.insert((DBObject) JSON.parse(line));
				}
			}
		}
		client.close();
		System.err.println("MongoDB stand-in listening on 127.0.0.1:" + port);
	}

	public static MongoServer start(int port) {
		MongoServer server = new MongoServer(new MongoDBStandIn());
		server.bind("127.0.0.1", port);
		return server;
	}

	// A plain sign-in stand-in: each login that driver 2.14.3 sends is accepted and printed
	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		// Every saslStart is answered at once as finished and successful, and every authenticate
		// as well, without checking any password. A MongoDB server verifies the credentials and
		// rejects a wrong one.
		if ("saslStart".equals(command)) {
			if (query.get("payload") instanceof BinData && "PLAIN".equals(query.get("mechanism"))) {
				String[] plain = new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8).split("\0");
				logLogin("PLAIN", plain[1], databaseName);
			}
			return new Document("conversationId", 1).append("done", true).append("payload", new BinData(new byte[0]))
					.append("ok", 1);
		} else if ("getnonce".equals(command)) {
			return new Document("nonce", Long.toHexString(System.nanoTime())).append("ok", 1);
		} else if ("authenticate".equals(command)) {
			logLogin(query.containsKey("mechanism") ? query.get("mechanism") : "MONGODB-CR", query.get("user"), databaseName);
			return new Document("dbname", databaseName).append("user", query.get("user")).append("ok", 1);
		}
		return super.handleCommand(channel, databaseName, command, query);
	}

	private static void logLogin(Object mechanism, Object user, String databaseName) {
		System.err.println("MongoDB stand-in: " + mechanism + " login of " + user + " on " + databaseName);
	}

	@Override
	public MemoryDatabase openOrCreateDatabase(String databaseName) {
		return new MemoryDatabase(databaseName, getCursorRegistry()) {
			@Override
			protected MemoryCollection openOrCreateCollection(String collectionName, CollectionOptions options) {
				return new StandInCollection(this, collectionName, options, cursorRegistry);
			}
		};
	}

	private class StandInCollection extends MemoryCollection {

		StandInCollection(MongoDatabase database, String name, CollectionOptions options, CursorRegistry registry) {
			super(database, name, options, registry);
		}

		// Takes $where, $and and $or apart here and hands the other conditions to the backend
		@Override
		protected boolean documentMatchesQuery(Document document, Document query) {
			Document rest = new Document();
			for (String key : query.keySet()) {
				Object value = query.get(key);
				if ("$where".equals(key)) {
					String code = value instanceof BsonJavaScript ? ((BsonJavaScript) value).getCode() : String.valueOf(value);
					if (!evaluateWhere(document, code)) {
						return false;
					}
				} else if ("$and".equals(key) || "$or".equals(key)) {
					boolean or = "$or".equals(key);
					boolean matched = !or;
					for (Object part : (List<?>) value) {
						if (documentMatchesQuery(document, (Document) part) == or) {
							matched = or;
							break;
						}
					}
					if (!matched) {
						return false;
					}
				} else {
					rest.put(key, value);
				}
			}
			return rest.isEmpty() || super.documentMatchesQuery(document, rest);
		}
	}

	private synchronized boolean evaluateWhere(Document document, String code) {
		try {
			ScriptObjectMirror function = (ScriptObjectMirror) javaScript.eval("(function() { return (" + code + "); })");
			return Boolean.TRUE.equals(function.call(document));
		} catch (ScriptException e) {
			throw new IllegalArgumentException("$where failed: " + e.getMessage(), e);
		}
	}
}
