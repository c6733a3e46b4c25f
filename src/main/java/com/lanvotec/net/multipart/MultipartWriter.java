/*
 * Builds a request body in two passes that must match byte for byte. The count methods add up the
 * same header strings and payload sizes that the write methods later send, so getLength can be
 * declared as the content length before anything is written. Callers count every part, read
 * getLength, call writeTo, then add the same parts in the same order and end with finish. Each
 * write adds to the running total written and reports it against the counted length to the
 * request.
 */
package com.lanvotec.net.multipart;

import com.lanvotec.net.KTNetRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Random;

/**
 * Writes a request body: raw bytes, a query string or multipart/form-data parts. The count
 * methods add up the length of a body before it is written, for fixed-length streaming; the write
 * methods then send it to the stream given to writeTo and report upload progress to the request.
 */
public class MultipartWriter {
	/**
	 * CRLF is plain ASCII, so CRLF.length() equals its byte count, which countFile relies on.
	 */
	private static final String CRLF = "\r\n";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final String boundary;
	private final KTNetRequest request;
	private OutputStream out;
	private int length;
	private int written;

	public MultipartWriter(String boundary, KTNetRequest request) {
		this.boundary = boundary;
		this.request = request;
	}

	public static String createBoundary() {
		// The mask clears the sign bit so the hex string never starts with a minus sign; it is at
		// most 16 hex digits.
		return "----ElmeTiaBoundary" + Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
	}

	public static String contentTypeFor(String boundary) {
		return "multipart/form-data; boundary=" + boundary;
	}

	private String fieldHeader(String name) {
		return "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF;
	}

	private String fileHeader(String name, String contentType, String fileName) {
		if (contentType == null) {
			// The guess comes from the file name's extension; when that also fails the header
			// falls back to application/octet-stream.
			contentType = URLConnection.guessContentTypeFromName(fileName);
		}
		return "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
				+ fileName + "\"" + CRLF + "Content-Type: "
				+ (contentType == null ? "application/octet-stream" : contentType) + CRLF + CRLF;
	}

	private String closing() {
		return "--" + boundary + "--" + CRLF;
	}

	//// counting

	public void countBytes(int count) {
		length += count;
	}

	public void countQuery(String query) {
		// Counts UTF-8 bytes, not chars, to match write(String): a one-char "é" adds 2.
		length += query.getBytes(UTF8).length;
	}

	public void countField(String name, String value) {
		countQuery(fieldHeader(name) + value + CRLF);
	}

	public void countFile(String name, String contentType, String fileName, byte[] data) {
		countQuery(fileHeader(name, contentType, fileName));
		countBytes(data.length + CRLF.length());
	}

	public void countFile(String name, String contentType, File file) {
		countQuery(fileHeader(name, contentType, file.getName()));
		// The file's size is taken now; if the file changes before addFile, the bytes sent differ
		// from the declared length.
		countBytes((int) file.length() + CRLF.length());
	}

	public void countFinish() {
		countQuery(closing());
	}

	public int getLength() {
		return length;
	}

	//// writing

	public void writeTo(OutputStream os) {
		out = os;
	}

	public void write(byte[] data) throws IOException {
		out.write(data);
		written += data.length;
		// The total passed is the counted length, so it is 0 when nothing was counted.
		request.dispatchProgress(length, written, 0, 0);
	}

	public void write(String text) throws IOException {
		write(text.getBytes(UTF8));
	}

	public void addField(String name, String value) throws IOException {
		write(fieldHeader(name) + value + CRLF);
	}

	public void addFile(String name, String contentType, String fileName, byte[] data) throws IOException {
		write(fileHeader(name, contentType, fileName));
		write(data);
		write(CRLF);
	}

	public void addFile(String name, String contentType, File file) throws IOException {
		// The whole file is read into memory first; the loop repeats because read may return fewer
		// bytes than asked, and an early end of file leaves the rest of the array as zeros.
		byte[] data = new byte[(int) file.length()];
		InputStream is = new FileInputStream(file);
		try {
			int read = 0;
			while (read < data.length) {
				int n = is.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
		} finally {
			is.close();
		}
		addFile(name, contentType, file.getName(), data);
	}

	public void finish() throws IOException {
		write(closing());
		// The stream is flushed but not closed; whoever passed it to writeTo closes it.
		out.flush();
	}
}
