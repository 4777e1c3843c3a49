package com.splunk.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the class that the search host supplies at run time; it holds only what
 * MongoDBERP calls. After addHeader, the next write sends a header line (the stream type and the
 * header's key=value pairs) before its data, in the same write.
 */
public class SearchOutputStream {

	private final OutputStream out;
	private String streamType;
	private Map<String, Object> header;

	public SearchOutputStream(OutputStream out) {
		this.out = out;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public void addHeader(Map<String, Object> header) {
		this.header = new TreeMap<String, Object>(header);
	}

	public void write(ByteArrayOutputStream data) throws IOException {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		if (header != null) {
			StringBuilder line = new StringBuilder(String.valueOf(streamType));
			for (Map.Entry<String, Object> entry : header.entrySet()) {
				line.append(' ').append(entry.getKey()).append('=').append(entry.getValue());
			}
			message.write(line.append('\n').toString().getBytes(StandardCharsets.UTF_8));
			header = null;
		}
		data.writeTo(message);
		message.writeTo(out);
		out.flush();
	}
}
