/*
 * Sends a KTNetRequest as an HTTP GET or POST over HttpURLConnection and turns the reply into a
 * KTNetResponse. For a POST, writeLength first runs the same branches as writeBody but only counts
 * bytes on the MultipartWriter. That total goes to setFixedLengthStreamingMode, the writer is
 * given the connection's output stream, and then writeBody writes the body, so the two methods
 * must stay in step branch for branch. execute starts doRequest with three attempts; EOF and
 * socket errors retry with a fresh connection, and other errors end in a response that carries the
 * exception.
 */
package com.lanvotec.net;

import android.text.TextUtils;

import com.lanvotec.net.multipart.MultipartWriter;
import com.lanvotec.util.KTLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class ApacheConnector implements NetConnector {
	/**
	 * Package-private, so only code in com.lanvotec.net can create a connector.
	 */
	ApacheConnector() {

	}

	/**
	 * Picks one of three body forms: the raw post data when there are no parameters and no files,
	 * one file's bytes for application/octet-stream, and otherwise multipart parts or the query
	 * string.
	 */
	private void writeBody(KTNetRequest request,
			MultipartWriter multipartWriter)
			throws IOException {
		Set<String> names = request.getParameterNames();
		Set<String> fileNames = request.getFileNames();

		// Raw post data is used only when both the parameter set and the file set are null or
		// empty; if getPostData() is null here, the body is empty.
		if ((names == null || names.isEmpty())
				&& (fileNames == null || fileNames.isEmpty())) {
			byte[] postData = request.getPostData();
			if (postData != null) {
				multipartWriter.write(postData);
			}
		} else if ("application/octet-stream"
				.equalsIgnoreCase(request.getContentTpye())) {
			if (fileNames != null && !fileNames.isEmpty()) {
				// Only the first file in the set's iteration order is sent; any further files are
				// not written in this branch.
				String fileName = fileNames.iterator().next();
				Object data = request.getFile(fileName);
				// A file value is either a byte array or a String path; a value of any other type
				// writes nothing.
				if (data instanceof byte[]) {
					multipartWriter.write((byte[]) data);
				} else if (data instanceof String) {
					try {
						InputStream is = new FileInputStream((String) data);
						try {
							byte[] buffer = new byte[is.available()];
							is.read(buffer);
							multipartWriter.write(buffer);
						} finally {
							is.close();
						}
					} catch (FileNotFoundException e) {
						KTLog.d("KTNetConnectorApache", "", e);
						throw e;
					}
				}
			}
		} else {
			// needPostAsMultiPart decides between form-data parts and the plain query string as
			// the body.
			if (request.needPostAsMultiPart()) {

				if (names != null) {
					for (String name : names) {
						multipartWriter.addField(name, request.getParameter(
								name).toString());
					}
				}

				if (fileNames != null) {
					for (String name : fileNames) {
						Object data = request.getFile(name);
						if (data instanceof byte[]) {
							multipartWriter.addFile(name,
									"application/octet-stream; charset=ISO-8859-1",
									"f", (byte[]) data);
						} else {
							try {
								multipartWriter.addFile(name, null, new File(
										(String) data));
							} catch (FileNotFoundException e) {
								KTLog.d("KTNetConnectorApache", "", e);
								throw e;
							}
						}
					}
				}

				// Called once, after every field and file has been added.
				multipartWriter.finish();
			} else {
				multipartWriter.write(request.getQueryString());
			}
		}
	}

	/**
	 * Mirrors writeBody's branches with count calls, so getLength() equals the number of bytes
	 * writeBody later sends; a branch added to one must be added to the other.
	 */
	private void writeLength(KTNetRequest request, MultipartWriter writer) {
		Set<String> names = request.getParameterNames();
		Set<String> fileNames = request.getFileNames();
		if ((names == null || names.isEmpty())
				&& (fileNames == null || fileNames.isEmpty())) {
			if (request.getPostData() != null) {
				writer.countBytes(request.getPostData().length);
			}
		} else if ("application/octet-stream".equalsIgnoreCase(request.getContentTpye())) {
		    if (fileNames != null && !fileNames.isEmpty()) {
				String fileName = fileNames.iterator().next();
				Object data = request.getFile(fileName);
				if (data instanceof byte[]) {
					writer.countBytes(((byte[]) data).length);
				} else if (data instanceof String) {
					try {
						File file = new File((String) data);
						writer.countBytes((int) file.length());
					} catch (Exception e) {
						KTLog.d("KTNetConnectorApache", "", e);
					}
				}
			}
		} else {
			if (request.needPostAsMultiPart()) {
				if (names != null) {
					for (String name : names) {
						writer.countField(name, request.getParameter(name)
								.toString());
					}
				}

				if (fileNames != null) {
					for (String name : fileNames) {
						Object data = request.getFile(name);
						if (data instanceof byte[]) {
							writer.countFile(name,
									"application/octet-stream; charset=ISO-8859-1",
									"f", (byte[]) data);
						} else {
							writer.countFile(name, null, new File((String) data));
						}
					}
				}

				writer.countFinish();
			} else {
				writer.countQuery(request.getQueryString());
			}
		}
	}

	@Override
	public KTNetResponse execute(KTNetRequest request) {
		try {
			return doRequest(request, 3, null);
		} catch (IOException e) {
			KTLog.d("KTNetConnectorApache", "", e);
			return new KTNetResponse();
		}
	}

	// retries on EOF and socket errors until times runs out
	private KTNetResponse doRequest(KTNetRequest request, int times,
			Exception exception) throws IOException {
		// With times = 3, attempts run at 3, 2 and 1; a failure at 1 recurses with 0, which
		// returns a response holding that last exception.
		if (times <= 0) {
			KTNetResponse response = new KTNetResponse();
			response.exception = exception;
			return response;
		}

		HttpURLConnection conn = null;
		try {
			// Method code 1 means POST and every other value means GET; a POST uses mURL because
			// its parameters go in the body, while a GET puts them in the URL through
			// buildFullURL.
			boolean post = (request.getHttpMethod() == 1);
			String url = post ? request.mURL : request.buildFullURL();
			URL u = new URL(url);
			conn = (HttpURLConnection) u.openConnection();
			conn.setInstanceFollowRedirects(true);

			conn.setRequestMethod(post ? "POST" : "GET");
			if (KTLog.isLogOn()) {
				String tag = post ? "[post]" : "[get]";
				KTLog.v("KTNetConnectorApache", tag + url);
				if (post) {
					KTLog.v("KTNetConnectorApache",
							tag + request.getQueryString());
				}
			}

			Set<String> header_names = request.getHttpHeaderNames();
			if (header_names != null) {
				for (String item : header_names) {
					conn.addRequestProperty(item,
							request.getHttpHeader(item));
				}
			}
			// The reply is decompressed further down only when the server's Content-Encoding is
			// exactly "gzip".
			conn.addRequestProperty("Accept-Encoding", "gzip");

			final int timeout = 30 * 1000;
			// 30 seconds, applied to connecting and to each read.
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);

			if (post) {
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				// A boundary is made for every POST, but it reaches the headers only on the
				// multipart paths.
				String boundary = MultipartWriter
						.createBoundary();

				// An explicit content type wins; one starting with multipart/form-data is rebuilt
				// with this boundary so that it matches the boundary the body is written with.
				if (!TextUtils.isEmpty(request.getContentTpye())) {
					if (request.getContentTpye().startsWith("multipart/form-data")) {
						conn.addRequestProperty("Content-Type",
								MultipartWriter.contentTypeFor(boundary));
					} else {
						conn.addRequestProperty("Content-Type",
								request.getContentTpye());
					}
				} else if (request.needPostAsMultiPart()) {
					conn.addRequestProperty("Content-Type",
							MultipartWriter.contentTypeFor(boundary));
					conn.addRequestProperty("Content-Encoding",
							"text/html; charset=UTF-8");
				} else {
					conn.addRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
				}

				MultipartWriter multipartWriter = new MultipartWriter(boundary,
						request);
				writeLength(request, multipartWriter);
				// HttpURLConnection requires this before getOutputStream is called, and the bytes
				// written afterwards must total exactly this length.
				conn.setFixedLengthStreamingMode(multipartWriter.getLength());
				multipartWriter.writeTo(conn.getOutputStream());
				writeBody(request, multipartWriter);
			}

			conn.connect();
			// For error status codes HttpURLConnection throws from getInputStream, so those
			// replies end in the general catch rather than in the non-200 branch.
			InputStream is = conn.getInputStream();
			int responseCode = conn.getResponseCode();
			// Only a 200 reply reads the body; any other code returns headers and status with no
			// raw data.
			if (responseCode == 200) {
				if ("gzip".equals(conn.getContentEncoding())) {
					is = new GZIPInputStream(new BufferedInputStream(is));
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024 * 2];

				while (true) {
					int read = is.read(buffer);
					if (read == -1) {
						break;
					}
					baos.write(buffer, 0, read);

				}
				is.close();

				byte[] rawData = baos.toByteArray();
				baos.close();

				KTNetResponse response = new KTNetResponse();
				response.setRawData(rawData);
				response.headers = conn.getHeaderFields();
				response.statusCode = responseCode;

				return response;
			} else {
				KTNetResponse response = new KTNetResponse();
				response.headers = conn.getHeaderFields();
				response.statusCode = responseCode;
				return response;
			}

		} catch (EOFException e) {
			KTLog.d("Net", "", e);
			return doRequest(request, --times, e);
		} catch (SocketException e) {
			KTLog.d("Net", "", e);
			return doRequest(request, --times, e);
		} catch (Exception e) {
			KTLog.d("Net", "", e);
			KTNetResponse response = new KTNetResponse();
			response.exception = e;
			return response;
		} finally {
			// For a retry, this runs only after the nested doRequest has returned, because the
			// recursion happens inside the catch.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
