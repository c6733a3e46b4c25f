/*
 * Sends real HTTP requests from KTNetDefaultDispatcher to an in-process HttpServer on the loopback
 * address and checks what arrives and what the listener gets back. The handler answer() echoes the
 * method, raw query, Content-Type, body and a per-path hit count as JSON, which lets each test
 * assert on the wire format. run() attaches the JSON parser, a model parser that accepts code 0,
 * and a listener that records the outcome; it then dispatches the request and pumps the main
 * looper until completion or a 10 s limit. The cache tests use KTNetDownloadRequest and read the
 * hit count to tell a cached answer from a fresh fetch.
 */
package com.lanvotec.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/** The request path end to end against a loopback HTTP server, and NetCache on that path. */
@RunWith(RobolectricTestRunner.class)
public class KTNetDefaultDispatcherTest {
    /**
     * Started once for the whole class, so every test shares one server and one port.
     */
    private static HttpServer server;
    private static String root;
    /**
     * Hit counts per path are never reset between tests, so each cache test uses its own paths and
     * expects the first fetch of a path to report 1.
     */
    private static final Map<String, Integer> hits = new HashMap<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the default; the real
        // port is read back below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", KTNetDefaultDispatcherTest::answer);
        server.start();
        root = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** Echoes the request as JSON; /fail answers 500 and /gzip answers gzipped. */
    private static void answer(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        // The count is raised before the answer is built, so the answer to the n-th request for a
        // path reports hits n.
        synchronized (hits) {
            hits.merge(path, 1, Integer::sum);
        }
        // The request body is read fully before any response is sent, including for /fail.
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.equals("/fail")) {
            // A length of -1 sends the 500 with no body.
            ex.sendResponseHeaders(500, -1);
            ex.close();
            return;
        }
        byte[] out;
        try {
            out = new JSONObject().put("code", 0).put("method", ex.getRequestMethod())
                    .put("query", String.valueOf(ex.getRequestURI().getRawQuery()))
                    .put("type", String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")))
                    .put("body", new String(body, "UTF-8")).put("hits", hits.get(path))
                    .toString().getBytes("UTF-8");
        } catch (org.json.JSONException e) {
            // The handler may only throw IOException, so the JSONException is wrapped.
            throw new java.io.IOException(e);
        }
        if (path.equals("/gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(out);
            }
            out = zipped.toByteArray();
            // Content-Encoding tells the client to unpack the body; the header must be added
            // before sendResponseHeaders.
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
        }
        // For /gzip, out now holds the compressed bytes, so the declared length is the compressed
        // length.
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * Filled in by the listener and read by the test thread once done is true.
     */
    private static class Result {
        boolean done, success, onMain;
        JSONObject json;
    }

    /**
     * Success requires the parsed body to be a JSONObject whose "code" is 0; a missing code reads
     * as -1 and fails. Both model methods return the parsed body, so Result.json holds the echo on
     * either outcome.
     */
    private static KTNetModelParser codeParser() {
        return new KTNetModelParser() {
            public boolean checkSuccess(KTNetRequest r, KTNetResponse rsp, Object mime) {
                return mime instanceof JSONObject && ((JSONObject) mime).optInt("code", -1) == 0;
            }

            public Object parseSuccessModel(KTNetRequest r, KTNetResponse rsp, Object mime) {
                return mime;
            }

            public Object parseFailureModel(KTNetRequest r, KTNetResponse rsp, Object mime) {
                return mime;
            }
        };
    }

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh dispatcher.
     */
    private final KTNetDefaultDispatcher dispatcher = new KTNetDefaultDispatcher();

    /**
     * Sets the parsers and the listener before dispatching, so no completion can arrive
     * unobserved.
     */
    private Result run(KTNetRequest request) throws InterruptedException {
        final Result result = new Result();
        request.setMIMEDataParser(KTNetJSONParser.getInstance());
        request.setModelParser(codeParser());
        request.addListener(new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest r, boolean success, Object ok, Object fail) {
                result.done = true;
                result.success = success;
                // Records whether completion was delivered on the main thread, which the tests
                // assert.
                result.onMain = Looper.myLooper() == Looper.getMainLooper();
                // The success model or the failure model, whichever applies; for /fail this may be
                // null.
                result.json = (JSONObject) (success ? ok : fail);
            }
        });
        dispatcher.dispatchRequest(request);
        long end = System.currentTimeMillis() + 10000;
        // Callbacks posted to the main looper run only when the test idles it, so the loop idles
        // it every 5 ms until the listener fires or 10 s pass.
        while (!result.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Fails here, instead of on a null json, when nothing completed in time.
        assertTrue("request completed", result.done);
        return result;
    }

    private static KTNetRequest request(String path) {
        KTNetRequest request = new KTNetRequest();
        request.setURL(root + path);
        return request;
    }

    @Test
    public void getSendsUrlQueryAndParametersAndCompletesOnMainLooper() throws Exception {
        KTNetRequest get = request("/echo?a=1");
        get.addParameter("b", "x y");
        Result r = run(get);
        assertTrue(r.success);
        assertTrue(r.onMain);
        assertEquals("GET", r.json.getString("method"));
        // The URL's own query a=1 is kept, and the added parameter follows it form-encoded, with
        // its space as "+".
        assertEquals("a=1&b=x+y", r.json.getString("query"));
    }

    @Test
    public void postSendsFormEncodedBody() throws Exception {
        KTNetRequest post = request("/echo");
        // The lower-case "post" still goes out as POST.
        post.setHttpMethod("post");
        post.addParameter("name", "a&b");
        post.addParameter("n", 2);
        Result r = run(post);
        assertTrue(r.success);
        assertEquals("POST", r.json.getString("method"));
        assertEquals("application/x-www-form-urlencoded", r.json.getString("type"));
        // The '&' in the value is escaped as %26 so it does not split the field, and the int 2 is
        // sent as its decimal text.
        assertEquals("name=a%26b&n=2", r.json.getString("body"));
    }

    @Test
    public void postWithFileSendsMultipartBodyOfTheCountedLength() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write("file content".getBytes("UTF-8"));
        }
        KTNetRequest upload = request("/echo");
        upload.setHttpMethod(KTNetRequest.HTTPMETHOD_POST);
        upload.addParameter("title", "hello");
        upload.addFile("image", file.getAbsolutePath());
        // A byte-array part has no file name of its own; it is sent with filename "f", as asserted
        // below.
        upload.addFile("raw", new byte[] {'r', 'a', 'w'});
        Result r = run(upload);
        assertTrue(r.success);
        String type = r.json.getString("type");
        assertTrue(type, type.startsWith("multipart/form-data; boundary="));
        String body = r.json.getString("body");
        // Everything after the '=' of the Content-Type header is the boundary, which closes the
        // body as "--boundary--\r\n".
        String boundary = type.substring(type.indexOf('=') + 1);
        assertTrue(body.contains("name=\"title\"\r\n\r\nhello\r\n"));
        assertTrue(body.contains("filename=\"" + file.getName() + "\""));
        assertTrue(body.contains("\r\n\r\nfile content\r\n"));
        assertTrue(body.contains("name=\"raw\"; filename=\"f\""));
        assertTrue(body.endsWith("--" + boundary + "--\r\n"));
    }

    @Test
    public void octetStreamPostSendsRawPostData() throws Exception {
        KTNetRequest post = request("/echo");
        post.setHttpMethod(KTNetRequest.HTTPMETHOD_POST);
        post.setContentType("application/octet-stream");
        post.setPostData("raw bytes".getBytes("UTF-8"));
        Result r = run(post);
        assertTrue(r.success);
        assertEquals("raw bytes", r.json.getString("body"));
    }

    @Test
    public void octetStreamPostOfAMissingFileFails() throws Exception {
        KTNetRequest post = request("/echo");
        post.setHttpMethod(KTNetRequest.HTTPMETHOD_POST);
        post.setContentType("application/octet-stream");
        // The nanoTime suffix makes a file name that does not exist.
        post.addFile("video", new File(System.getProperty("java.io.tmpdir"), "gone-" + System.nanoTime() + ".mp4").getAbsolutePath());
        Result r = run(post);
        assertFalse(r.success);
    }

    @Test
    public void gzipBodyIsUnpacked() throws Exception {
        Result r = run(request("/gzip"));
        // Success here shows the gzipped reply was unpacked before JSON parsing, since codeParser
        // needs a JSONObject.
        assertTrue(r.success);
        assertEquals("GET", r.json.getString("method"));
    }

    @Test
    public void non200AnswerReachesFailureCallback() throws Exception {
        Result r = run(request("/fail"));
        assertTrue(r.done);
        assertFalse(r.success);
        // Failure is delivered on the main looper too.
        assertTrue(r.onMain);
    }

    private static KTNetDownloadRequest cached(String path, long ttl) {
        KTNetDownloadRequest request = new KTNetDownloadRequest();
        request.setURL(root + path);
        // The lifetime test treats ttl as milliseconds: a 600 ms sleep outlasts a ttl of 400.
        request.setCacheTimeout(ttl);
        return request;
    }

    @Test
    public void cachedGetIsServedWithinItsLifetimeAndRefetchedAfter() throws Exception {
        // The first fetch reaches the server (hits 1); the second is served from the cache and so
        // still shows hits 1; after the sleep the server sees a second hit and reports 2.
        assertEquals(1, run(cached("/cached", 400)).json.getInt("hits"));
        KTNetDownloadRequest second = cached("/cached", 400);
        assertEquals(1, run(second).json.getInt("hits"));
        assertTrue("served from cache", second.isFromCache());
        Thread.sleep(600);
        assertEquals(2, run(cached("/cached", 400)).json.getInt("hits"));
    }

    @Test
    public void fullMemoryCacheEvictsOnlyTheOldestHalf() throws Exception {
        // Runs one fetch more than the capacity (i from 0 to the maximum inclusive), so the last
        // store overflows the memory cache.
        for (int i = 0; i <= NetCache.LRU_CACHE_MAX_SIZE; i++) {
            run(cached("/lru" + i, 60000));
        }
        // the newest entries stay in memory (no database here), the oldest went out
        assertEquals(1, run(cached("/lru" + (NetCache.LRU_CACHE_MAX_SIZE / 2 + 1), 60000)).json.getInt("hits"));
        // /lru0 was among the oldest entries dropped, so it goes back to the server and reports
        // hits 2.
        assertEquals(2, run(cached("/lru0", 60000)).json.getInt("hits"));
    }
}
