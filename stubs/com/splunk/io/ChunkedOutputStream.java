package com.splunk.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the class that the search host supplies at run time. Each write goes out as one
 * chunk: its byte count in decimal and a newline, then the bytes.
 */
public class ChunkedOutputStream extends FilterOutputStream {

	public ChunkedOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write((len + "\n").getBytes(StandardCharsets.US_ASCII));
		out.write(b, off, len);
	}
}
