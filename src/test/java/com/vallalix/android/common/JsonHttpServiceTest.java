/*
 * Runs JsonHttpService's file-based request queue against a real HTTP server on the loopback
 * address. Tests write request JSON files into the app's Requests folder, trigger the queue and
 * poll until the expected number of request files is left and no deadman alarm remains, then read
 * the response files by request name. The bridge's notifyResponsesAvailable is shadowed to count
 * how often the engine is told. Alarm helpers find the RTC wake-up alarm and the ELAPSED_REALTIME
 * deadman alarm in ShadowAlarmManager, and runQueue fires the deadman alarm itself.
 */
package com.vallalix.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.drarovex.activity.VerdeActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vallalix.android.pgcommon.PGDHttpServiceBridge;
import com.vallalix.android.pgcommon.PGDJavaUtility;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The engine's side: it writes request files, triggers the queue and is told of responses. The
 * server is a real one on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vallalix.android.pgcommon.PGDHttpServiceBridge", shadows = JsonHttpServiceTest.Engine.class)
public class JsonHttpServiceTest {
    @Implements(PGDHttpServiceBridge.class)
    public static class Engine {
        /**
         * An atomic counter, because the notice may come from a thread other than the test's.
         */
        static final AtomicInteger told = new AtomicInteger();

        @Implementation
        public static void notifyResponsesAvailable() {
            told.incrementAndGet();
        }
    }

    /**
     * One byte over 4 MiB, 4,194,305 bytes; both large responses are expected to fail with -40.
     */
    private static final int OVER_4_MB = 4 * 1024 * 1024 + 1;

    /**
     * Each exchange is recorded as method, path and any body, in arrival order, from the server's
     * pool threads.
     */
    private final List<String> served = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;
    private Context context;
    private File requests;
    private File responses;
    private long now;

    @Before
    public void startTheServerAndTheApp() throws IOException {
        // Port 0 lets the system choose a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        context = Robolectric.buildActivity(VerdeActivity.class).setup().get();
        // The queue reads requests from, and writes responses to, these folders under the app's
        // files directory; only the requests folder is created here.
        requests = new File(context.getFilesDir(), "JsonHttpService/Requests");
        responses = new File(context.getFilesDir(), "JsonHttpService/Responses");
        requests.mkdirs();
        Engine.told.set(0);
        // Seconds, the unit of requestTime; alarm times are compared in milliseconds, as (now +
        // 120) * 1000.
        now = System.currentTimeMillis() / 1000;
    }

    @After
    public void stopTheServer() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        served.add(exchange.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body));
        if (path.equals("/empty")) {
            // 204 with a length of -1 sends no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        // Both /huge paths answer with zero-filled bytes of that size.
        byte[] answer = path.startsWith("/huge") ? new byte[OVER_4_MB] : ("answer to " + path).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("X-Siege", "on");
        // /huge-stream gives no length, so its size is known only once it has been read.
        exchange.sendResponseHeaders(path.equals("/down") ? 503 : 200, path.equals("/huge-stream") ? 0 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private void request(String name, long requestTime, String options, String request) throws Exception {
        // The response object is given back with the answer, so user_info.slot names the request
        // it came from.
        String json = "{\"requestTime\":" + requestTime + ",\"options\":" + options + ",\"request\":" + request
                + ",\"response\":{\"user_info\":{\"slot\":\"" + name + "\"}}}";
        FileUtils.writeStringToFile(new File(requests, name + ".json"), json, StandardCharsets.UTF_8);
    }

    private String get(String path) {
        return "{\"method\":\"GET\",\"url\":\"" + base + path + "\"}";
    }

    /** The response files by request name. */
    private Map<String, JSONObject> responses() throws Exception {
        Map<String, JSONObject> byName = new TreeMap<>();
        File[] files = responses.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().endsWith(".json")) {
                // The pattern strips a leading run of digits with its underscore and the .json
                // suffix, so "12_get.json" becomes "get"; the TreeMap sorts the names.
                byName.put(file.getName().replaceAll("^\\d+_|\\.json$", ""), new JSONObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8)));
            }
        }
        return byName;
    }

    /**
     * Triggers the queue as the engine does and waits until it is done with all but the given
     * number of requests. A trigger that comes while a request is still being finished is dropped;
     * the deadman alarm then picks the queue up again, which the test does at once.
     */
    private Map<String, JSONObject> runQueue(int requestsLeft) throws Exception {
        PGDJavaUtility.triggerHttpService();
        // Up to about 2000 rounds of 10 ms, some 20 seconds, ending once the right number of
        // request files is left and the deadman alarm is cleared.
        for (int i = 1; i < 2000 && !(requests.list().length == requestsLeft && deadman() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            // About every half second, a waiting deadman alarm is fired to pick up a trigger that
            // was dropped.
            if (i % 50 == 0 && deadman() != null) {
                alarms().fireAlarm(deadman());
            }
        }
        // This fails if the loop gave up before enough requests were done.
        assertEquals(requestsLeft, requests.list().length);
        return responses();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(int type) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (alarm.getType() == type) {
                return alarm;
            }
        }
        return null;
    }

    /** The time of the alarm that the queue sets to wake up for its next waiting request. */
    private long wakeUpTime() throws InterruptedException {
        // Polls for up to about 5 seconds, since the alarm is set from the queue's own thread.
        for (int i = 0; i < 500 && alarm(AlarmManager.RTC) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return alarm(AlarmManager.RTC).getTriggerAtMs();
    }

    private ShadowAlarmManager.ScheduledAlarm deadman() {
        return alarm(AlarmManager.ELAPSED_REALTIME);
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void sendsGetAndPostRequestsAndWritesTheirResponsesForTheEngine() throws Exception {
        request("get", now, "{}", "{\"method\":\"GET\",\"url\":\"" + base + "/castle\",\"headers\":{\"X-Player\":\"7\"}}");
        request("post", now, "{}", "{\"method\":\"post\",\"url\":\"" + base + "/attack\",\"body\":\"" + base64("tower=3") + "\"}");
        request("empty", now, "{}", get("/empty"));
        PGDJavaUtility.triggerHttpService();
        // The trigger sets the deadman alarm at once; runQueue triggers a second time.
        assertTrue(deadman() != null);
        Map<String, JSONObject> answers = runQueue(0);

        // The TreeMap orders the names alphabetically.
        assertEquals(List.of("empty", "get", "post"), new ArrayList<>(answers.keySet()));
        JSONObject get = answers.get("get");
        assertEquals(200, get.getInt("statusCode"));
        assertEquals(base64("answer to /castle"), get.getString("data"));
        // The response stores the header under the name "X-siege", and JSONObject lookups are
        // case-sensitive.
        assertEquals("on", get.getJSONObject("headers").getString("X-siege"));
        JSONObject sent = get.getJSONObject("request");
        assertEquals("GET", sent.getString("method"));
        assertEquals(base + "/castle", sent.getString("url"));
        assertEquals("7", sent.getJSONObject("headers").getString("X-Player"));
        String userAgent = sent.getJSONObject("headers").getString("User-Agent");
        assertTrue(userAgent, userAgent.matches("JsonHttpService; com\\.vallalix\\.dragonsdroid/1 android_id=\\S+ android_serial=\\S+; gzip"));
        assertEquals("get", get.getJSONObject("user_info").getString("slot"));
        assertEquals(now, get.getLong("requestTime"));
        assertTrue(get.isNull("error"));

        assertEquals("POST", answers.get("post").getJSONObject("request").getString("method"));
        assertEquals(base64("answer to /attack"), answers.get("post").getString("data"));
        // The base64 body is decoded before it is sent, so the server saw "tower=3".
        assertTrue(served.contains("POST /attack tower=3"));
        assertEquals(204, answers.get("empty").getInt("statusCode"));
        assertEquals("", answers.get("empty").getString("data"));
        // At least two notices are expected, not an exact count.
        assertTrue(Engine.told.get() >= 2);
    }

    @Test
    public void aServerErrorIsWrittenAsItCameAndRefusedRequestsAreRetriedWithBackOff() throws Exception {
        int closedPort;
        // The socket is bound to a free port and closed, so connections to that port are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String refused = "{\"method\":\"GET\",\"url\":\"http://127.0.0.1:" + closedPort + "/gone\"}";
        request("down", now, "{}", get("/down"));
        request("retried", now, "{\"maxRetries\":3,\"retryDelay\":60}", refused);
        // The retry file gives a retry count of 1 and a retry time already past, so the retry is
        // due now.
        FileUtils.writeStringToFile(new File(requests, "retried.json.jretry"), "{\"retryCount\":1,\"retryTime\":" + (now - 1) + "}", StandardCharsets.UTF_8);
        // With one retry allowed and no delay, this request gives up and gets an error response.
        request("exhausted", now, "{\"maxRetries\":1,\"retryDelay\":0}", refused);
        // The retried request stays, and its retry file with it.
        Map<String, JSONObject> answers = runQueue(2);

        assertEquals(503, answers.get("down").getInt("statusCode"));
        assertEquals(base64("answer to /down"), answers.get("down").getString("data"));
        // The retry waits twice the retry delay, and the queue with it, on an alarm at its time.
        assertFalse(answers.containsKey("retried"));
        // The next retry comes 120 seconds, twice the 60-second delay, from now, checked to within
        // two seconds.
        assertEquals((now + 120) * 1000, wakeUpTime(), 2000);
        assertEquals(-30, answers.get("exhausted").getInt("statusCode"));
        assertTrue(answers.get("exhausted").getString("error").startsWith("-30: Failed when executing request"));

        // The app's process is killed and started again: the retry keeps its count and its time.
        ReflectionHelpers.setStaticField(JsonHttpService.class, "pendingRequestCache", new HashMap<>());
        // The retried request and its retry file are still the two files left.
        runQueue(2);
        assertEquals((now + 120) * 1000, wakeUpTime(), 2000);
    }

    @Test
    public void expiredDelayedPrioritisedAndSequencedRequestsGoInTheirTurn() throws Exception {
        // It was made 100 seconds ago with a 10-second life, so it expires, answers -1 and is
        // never sent.
        request("expired", now - 100, "{\"timeToLive\":10}", get("/expired"));
        request("delayed", now, "{\"deliveryDelay\":3600}", get("/delayed"));
        request("low", now - 20, "{}", get("/low"));
        request("high", now - 10, "{\"priority\":5}", get("/high"));
        request("earlier", now - 30, "{}", get("/earlier"));
        request("second", now - 5, "{\"sequenceName\":\"build\",\"priority\":9}", get("/second"));
        request("first", now - 8, "{\"sequenceName\":\"build\"}", get("/first"));
        Map<String, JSONObject> answers = runQueue(1);

        assertEquals(-1, answers.get("expired").getInt("statusCode"));
        // Priority 5 goes first, then the others go oldest first; within the "build" sequence the
        // older "first" goes before "second", despite its priority 9.
        assertEquals(List.of("GET /high", "GET /earlier", "GET /low", "GET /first", "GET /second"), served);
        assertFalse(answers.containsKey("delayed"));
        // The delayed request stays, and the wake-up alarm is set for its delivery time.
        assertEquals((now + 3600) * 1000, wakeUpTime());
    }

    @Test
    public void malformedRequestsAndOversizedResponsesGetErrorResponses() throws Exception {
        // Truncated JSON that cannot be parsed.
        FileUtils.writeStringToFile(new File(requests, "notjson.json"), "{requestTime", StandardCharsets.UTF_8);
        request("nourl", now, "{}", "{\"method\":\"GET\"}");
        request("nomethod", now, "{}", "{\"url\":\"" + base + "/x\"}");
        request("put", now, "{}", "{\"method\":\"PUT\",\"url\":\"" + base + "/x\"}");
        request("nobody", now, "{}", "{\"method\":\"POST\",\"url\":\"" + base + "/x\"}");
        request("badbody", now, "{}", "{\"method\":\"POST\",\"url\":\"" + base + "/x\",\"body\":\"Q\"}");
        request("getbody", now, "{}", "{\"method\":\"GET\",\"url\":\"" + base + "/x\",\"body\":\"\"}");
        request("huge", now, "{}", get("/huge"));
        request("hugestream", now, "{}", get("/huge-stream"));
        Map<String, JSONObject> answers = runQueue(0);

        Map<String, Integer> codes = new TreeMap<>();
        for (Map.Entry<String, JSONObject> answer : answers.entrySet()) {
            codes.put(answer.getKey(), answer.getValue().getInt("statusCode"));
        }
        // Each malformed case has its own code: "Q" is not valid base64 and gets -22, and a GET
        // with a body gets -23.
        assertEquals(Map.of("notjson", -10, "nourl", -15, "nomethod", -16, "put", -20, "nobody", -21,
                "badbody", -22, "getbody", -23, "huge", -40, "hugestream", -40), codes);
        // Only the two large requests reached the server; the others were refused before sending.
        assertEquals(Set.of("GET /huge", "GET /huge-stream"), Set.copyOf(served));
    }
}
