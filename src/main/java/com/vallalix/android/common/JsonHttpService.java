package com.vallalix.android.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.util.Base64;

import com.vallalix.android.pgcommon.ContextHolder;
import com.vallalix.android.pgcommon.Identifiers;
import com.vallalix.android.pgcommon.PGDHttpServiceBridge;
import com.vallalix.android.pgcommon.PGLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends HTTP requests that are queued as JSON files in
 * "JsonHttpService/Requests" and writes each result as a JSON file to
 * "JsonHttpService/Responses". Responses are encoded along the lines of:
 *
 * <code>
 * {
 *     "version" : 1,
 *     "requestTime" : 1234,
 *     "finishTime" : 1234,
 *     "statusCode" : 200,
 *     "error" : null,
 *     "data" : "asdfasdfbase64",
 *     "headers" : {"key" : "value"},
 *     "request" : {"headers" : {...}, "method" : "GET", "url" : "..."}
 * }
 * </code>
 *
 * Processing is driven by broadcasts of ACTION_TRIGGER and by alarms.
 */
public class JsonHttpService extends BroadcastReceiver {
    public final static String ACTION_TRIGGER =
        "com.vallalix.android.TriggerHttpService";

    public final static String LOG_TAG = "JsonHttpService";

    // thrown during HTTP processing to bail on the request early
    private static class HttpRequestException extends Exception {
        private int errorCode;
        public HttpRequestException(int eCode, String msg, Throwable th) {
            super(eCode + ": " + msg, th);
            errorCode = eCode;
        }

        public HttpRequestException(int eCode, String msg) {
            super(eCode + ": " + msg);
            errorCode = eCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    // ERROR CODES (negative, generated on the device itself)
    public final static int ERROR_REQUEST_EXPIRED = -1;
    public final static int ERROR_MALFORMED_REQUEST_FILE = -10;
    public final static int ERROR_REREADING_REQUEST_FILE = -11;
    public final static int ERROR_MALFORMED_HEADERS = -12;
    public final static int ERROR_MISSING_URL = -15;
    public final static int ERROR_MISSING_METHOD = -16;
    public final static int ERROR_INVALID_METHOD = -20;
    public final static int ERROR_POST_BODY_MISSING = -21;
    public final static int ERROR_POST_BODY_MALFORMED = -22;
    public final static int ERROR_POST_BODY_UNEXPECTED = -23;
    public final static int ERROR_HTTP_FAILURE = -30;
    public final static int ERROR_RESPONSE_TOO_LARGE = -40;
    // /ERROR CODES

    private final static Lock runLock = new ReentrantLock();
    private static Map<String, PendingRequest> pendingRequestCache =
        new HashMap<String, PendingRequest>();

    // Largest response we can handle in memory. Right now we limit ourselves to 4MB
    private final static long MAX_RESPONSE_LENGTH = 4 * 1024 * 1024;

    private static int tempId = 0; 

    /**
     * Used for exchanging data between HTTP request and HTTP response
     */
    private static class RequestData {
        public final static String LOG_TAG =
            JsonHttpService.LOG_TAG + ".RequestData";

        public final String method; // "GET" or "POST"
        public final String url;
        public final byte[] body; // null for GET
        public final Map<String, String> headers;
        public final JSONObject response; // the request file's optional "response" object
        public final PendingRequest pendingRequest;

        private RequestData(PendingRequest pendingRequest)
                throws IOException, JSONException, HttpRequestException {
            this.pendingRequest = pendingRequest;
            // The request file is read a second time here because PendingRequest keeps only the
            // scheduling options and not the request body.
            JSONObject request = new JSONObject(FileUtils.readFileToString(pendingRequest.file));
            JSONObject req = request.getJSONObject("request");

            try {
                method = req.getString("method");
            } catch (JSONException e) {
                throw new HttpRequestException(ERROR_MISSING_METHOD, 
                        "Missing method", e);
            }
            try {
                url = req.getString("url");
            } catch (JSONException e) {
                throw new HttpRequestException(ERROR_MISSING_URL, 
                        "Missing url", e);
            }

            // Matching the method ignores case. The recorded response still shows the method
            // upper-cased, and GET versus POST is later decided only by whether body is null.
            if ("POST".equalsIgnoreCase(method)) {
                if (!req.has("body")) {
                    throw new HttpRequestException(ERROR_POST_BODY_MISSING,
                                      "POST request must contain 'body'");
                }
                try {
                    body = Base64.decode(req.getString("body"), Base64.DEFAULT);
                } catch (Throwable e) {
                    throw new HttpRequestException(ERROR_POST_BODY_MALFORMED,
                            "Malformed body: " + e);
                }

                if (body == null) {
                    throw new HttpRequestException(ERROR_POST_BODY_MALFORMED,
                            "Malformed body resulted in null");
                }
            } else if ("GET".equalsIgnoreCase(method)) {
                body = null;
                if (req.has("body")) {
                    throw new HttpRequestException(ERROR_POST_BODY_UNEXPECTED,
                            "GET request should not contain 'body'");
                }
            } else {
                // The final field has to be assigned before the throw so the constructor still
                // compiles.
                body = null;
                throw new HttpRequestException(ERROR_INVALID_METHOD,
                                "Unknown HTTP method: " + method);
            }

            try {
                headers = parseHeaders(req.optJSONObject("headers"));
            } catch (HttpRequestException ex) {
                // already wrapped, bubble
                throw ex;
            } catch (Exception e) {
                throw new HttpRequestException(ERROR_MALFORMED_HEADERS, 
                        "Malformed headers", e);
            }

            response = parseResponse(request.optJSONObject("response"));
        }

        private JSONObject parseResponse(JSONObject resp) {
            if (resp == null) {
                return new JSONObject();
            } else {
                return resp;
            }
        }

        private Map<String, String> parseHeaders(JSONObject headerJson)
                throws HttpRequestException {
            if (headerJson == null) {
                return new HashMap<String, String>(0);
            }
            Map<String, String> headers = 
                new HashMap<String, String>(headerJson.length());
            @SuppressWarnings("unchecked")
            Iterator<String> keyIt = headerJson.keys();
            while (keyIt.hasNext()) {
                String key = keyIt.next();
                try {
                    headers.put(key, headerJson.getString(key));
                } catch (JSONException e) {
                    throw new HttpRequestException(ERROR_MALFORMED_HEADERS,
                            "Invalid value for header key: " + key, e);
                }
            }
            // An empty or missing "headers" object gives an empty map, never null.
            return Collections.unmodifiableMap(headers);
        }
    }

    /**
     * A request file found in the requests directory, together with its
     * options and retry state.
     */
    private static class PendingRequest {
        public static final String LOG_TAG =
            JsonHttpService.LOG_TAG + ".PendingRequest";

        // generated request options
        private final int deliveryDelay; // don't send the request until after this many extra seconds
        private final int timeToLive; // If "timeToLive" seconds is passed after requestTime, and the request can't complete, write a timeout response instead
        private final boolean retryOnExpire; // not supported yet
        private final int maxRetries; // if non-zero, the request will be re-queued instead of writing an error response on failure. No more than this many retries will be attempted
        private final int retryDelay; // base number of seconds to wait before retrying the same request after a failure
        private final String sequenceName; // requests sharing this name are sent one at a time, earliest first
        private final boolean shouldBlockStartup;
        private final int priority; // Higher priority requests are serviced before others

        // Retry state
        public final int retryCount; // number of retries (initial request is 0)
        public final long retryTime; // (unix time, seconds) don't try again before this time

        // the time (in seconds since epoch) that the request was made
        public final long requestTime; 

        // stat the file when we first init. Check if it is has changed out from
        // under us
        public final long lastModified; 
        public final File file; // the json file. null for a placeholder that only carries the next wake-up time

        /**
         * This builds the placeholder with no file. Only requestTime matters here, and it holds
         * the next wake-up time in seconds.
         */
        private PendingRequest(long time) {
            this.file = null;
            this.lastModified = 0;
            this.requestTime = time;
            deliveryDelay = 0;
            timeToLive = 0;
            retryOnExpire = false;
            maxRetries = 0;
            retryDelay = 300;
            sequenceName = null;
            shouldBlockStartup = false;

            priority = 0;

            retryCount = 0;
            retryTime = -1;
        }

        private PendingRequest(File file) throws IOException, JSONException {
            this.file = file;
            this.lastModified = file.lastModified();

            JSONObject request = new JSONObject(FileUtils.readFileToString(file));

            requestTime = request.getLong("requestTime");
            // optional fields
            JSONObject opts = request.optJSONObject("options");
            if (opts == null) {
                opts = new JSONObject();
            }

            deliveryDelay = opts.optInt("deliveryDelay", 0);
            timeToLive = opts.optInt("timeToLive", 0);
            retryOnExpire = opts.optBoolean("retryOnExpire", false);
            maxRetries = opts.optInt("maxRetries", 0);
            retryDelay = opts.optInt("retryDelay", 300);
            sequenceName = opts.optString("sequenceName", null);
            shouldBlockStartup = opts.optBoolean("shouldBlockStartup", false);
            priority = opts.optInt("priority", 0);

            // unsupported options
            if (retryOnExpire) {
                PGLog.logf(LOG_TAG, "attempting to use retry on expire functionality which is not yet supported! Someone should write it!");
            }

            // load up the Retry information.
            RetryData retryData = null;
            // Retry files are only read when retries are allowed. A request with maxRetries 0
            // always starts at retryCount 0 and retryTime -1.
            if (maxRetries > 0) {
                retryData = readRetryData();
            }

            if (retryData != null) {
                retryCount = retryData.retryCount;
                retryTime = retryData.retryTime;
            } else {
                retryCount = 0;
                retryTime = -1;
            }
        }

        public static PendingRequest fromFile(File file) {
            PendingRequest ret = null;
            try {
                ret = new PendingRequest(file);
            } catch (IOException e) {
                PGLog.logx(LOG_TAG, "PendingRequest.fromFile()", e);
                // going to return the null, nothing to record there
            } catch (JSONException e) {
                PGLog.logx(LOG_TAG, "PendingRequest.fromFile() got a jsonException", e);

                // A file that cannot be parsed as JSON is answered with an error response. That
                // also deletes the file, so it is not parsed again on every refresh. IO errors
                // just return null and the file is read again next time.
                writeResponse(file, -1, ERROR_MALFORMED_REQUEST_FILE,
                        "Malformed request: " + e, null, null, null);
            }
            return ret;
        }

        public RequestData readRequestData() throws HttpRequestException {
            try {
                return new RequestData(this);
            } catch (IOException ioe) {
                PGLog.logx(LOG_TAG, "PendingRequest.readRequestData()", ioe);
                throw new HttpRequestException(
                        ERROR_REREADING_REQUEST_FILE, 
                        "IO Error when re-reading request", 
                        ioe);
            } catch (JSONException e) {
                throw new HttpRequestException(
                        ERROR_MALFORMED_REQUEST_FILE, 
                        "Malformed request: JSON Parse error", e);
            }
        }

        private static File getRetryFile(File file) {
            return new File(file.getParentFile(), 
                    file.getName() + ".jretry");
        }

        /**
         * The retry file stays until the request's response is written, so a process that is
         * killed between retries keeps the count and the time.
         */
        private RetryData readRetryData() {
            File retryFile = getRetryFile(file);
            if (!retryFile.exists()) {
                return null;
            }
            return RetryData.fromFile(retryFile);
        }

        /**
         * Returns false when the retry file could not be written, and the caller then writes an
         * error response instead.
         */
        public boolean writeRetryData() {
            int newRetryCount = retryCount + 1;
                
            // Exponential backoff: retryDelay times 1, 2, 4, 8, ... with the exponent capped at 32
            long multiplier = (long)Math.pow(2, Math.min(retryCount, 32));  
            long currentTime = System.currentTimeMillis() / 1000;
            long newRetryTime = currentTime + retryDelay * multiplier;

            PGLog.logf(LOG_TAG, "RETRY request queued: '%s' count: %d time: %d", file.getName(), newRetryCount, newRetryTime);

            // remove ourselves from the cache so the retry data gets re-read on the next refresh
            pendingRequestCache.remove(file.getName());
            return new RetryData(newRetryCount,newRetryTime).toFile(getRetryFile(file));
        }
    }

    private static class RetryData {
        public static final String LOG_TAG =
            JsonHttpService.LOG_TAG + ".RetryData";
        public final int retryCount; // number of retries in a row
        public final long retryTime; // don't try again before this time

        private RetryData(int retryCount, long retryTime) {
            this.retryCount = retryCount;
            this.retryTime = retryTime;
        }

        private boolean toFile(File file) {
            boolean status = false;
            JSONObject json = new JSONObject();
            
            try {
                json.put("retryCount", retryCount);
                json.put("retryTime", retryTime);
            } catch (JSONException e) {
                PGLog.logx(LOG_TAG, "RetryData.toFile() got a jsonException", e);
                return false;
            }

            try {
                FileUtils.writeStringToFile(file, json.toString());
                status = true;
            } catch (IOException e) {
                // Some unexpected write error. The file may have been left half written, so lets delete it.
                PGLog.logx(LOG_TAG, "RetryData.toFile("+file.getAbsolutePath()+")", e);
                FileUtils.deleteQuietly(file); // returns a boolean (we can't do anything about it so ignore).
            }
            return status;
        }

        private RetryData(File file) throws IOException, JSONException {
            JSONObject retryObj = new JSONObject(FileUtils.readFileToString(file));

            this.retryCount = retryObj.getInt("retryCount");
            this.retryTime = retryObj.getLong("retryTime");
        }

        private static RetryData fromFile(File file) {
            RetryData ret = null;
            try {
                ret = new RetryData(file);
            } catch (IOException e) {
                // Couldn't read the retry data; return null.
                PGLog.logx(LOG_TAG, "RetryData.fromFile("+file.getAbsolutePath()+")", e);
            } catch (JSONException e) {
                PGLog.logx(LOG_TAG, "RetryData.fromFile() got a jsonException", e);
            }
            return ret;
        }
    }

    private static class ResponseData {
        public static final String LOG_TAG =
                JsonHttpService.LOG_TAG + ".ResponseData";
        // hold it in encoded buffer until it's written to disk
        public final Object data; 
        public final Object error; // a JSON_NULL or a String
        public final Object headers; // a JSON_NULL or a string map
        public final int statusCode;
        public final long requestTime;
        public final long finishTime;
        public final JSONObject extras;

        private ResponseData(long requestTime, long finishTime, int statusCode,
                String errorMsg, byte[] data, Map<String, String> resHeaders,
                JSONObject extras) {
            this.requestTime = requestTime;
            this.finishTime = finishTime;
            this.statusCode = statusCode;

            // JSONObject.NULL is used so that missing values are written as explicit JSON nulls
            // rather than left out of the object.
            this.error = errorMsg == null ? JSONObject.NULL : errorMsg;
            this.data = data == null ? JSONObject.NULL : 
                Base64.encodeToString(data, Base64.NO_WRAP);
            this.headers = resHeaders == null ? JSONObject.NULL :
                new JSONObject(resHeaders);
            this.extras = extras;
        }

        private void toFile(File file) {
            JSONObject json;
        
            try {
                if (extras == null) {
                    json = new JSONObject();
                } else {
                    // The extras are copied by a round trip through a string, so the fixed fields
                    // put after this cannot change the caller's object. Fixed fields override keys
                    // in extras that have the same name.
                    json = new JSONObject(extras.toString());
                }
                json.put("version", 1);
                json.put("requestTime", requestTime);
                json.put("finishTime", finishTime);
                json.put("statusCode", statusCode);
                json.put("error", error);
                json.put("data", data);
                json.put("headers", headers);
                if (!json.has("request")) {
                    json.put("request", JSONObject.NULL);
                }
            } catch (JSONException e) {
                PGLog.logx(LOG_TAG, "ResponseData.toFile() got a jsonException", e);
                // fall back to writing an empty object
                json = new JSONObject();
            }
            // write to a temp file, then move it into place
            File tempFile = new File(file.getParentFile(), 
                    file.getName() + ".jtemp" + ++tempId);
            try {
                FileUtils.writeStringToFile(tempFile, json.toString());
                FileUtils.moveFile(tempFile, file);
            } catch (IOException e) {
                // there's some unexpected error. The file may have been left half written, so lets delete it.
                PGLog.logx(LOG_TAG, "ResponseData.toFile("+file.getAbsolutePath()+")", e);
                FileUtils.deleteQuietly(tempFile);
            }
        }
    }

    /**
     * On ACTION_TRIGGER, handles the next pending request on a background
     * thread.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        ContextHolder.setContext(context);

        PGLog.logf(LOG_TAG, "onReceive: %s", intent);

        if (ACTION_TRIGGER.equals(intent.getAction())) {
            new Thread() {
                public void run() {
                    handleTrigger();
                }
            }.start();
        }
    }

    /**
     * Refreshes our caches. Files that are new or have changed get re-read,
     * and entries for files that are gone are dropped.
     *
     * Only supports .json and .jhs formats.
     */
    private static void refreshPendingRequestCache() {
        Map<String, PendingRequest> newCache = new HashMap<String, PendingRequest>();

        for(File file : getRequestsDir().listFiles()) {
            if(file.isFile()) {
                String name = file.getName();
                if(name.endsWith(".json") || name.endsWith(".jhs")) {
                    PendingRequest request = pendingRequestCache.get(name);
                    // An entry is reused only while the file's modification time is unchanged, so
                    // editing a request file makes it get read again.
                    if(request == null || request.lastModified != file.lastModified()) {
                        // re-read it
                        request = PendingRequest.fromFile(file);
                    }
                    if (request != null) {
                        newCache.put(name, request);
                    }
                }
            }
        }
        // The map is rebuilt on every refresh, so entries for deleted files drop out. Files that
        // failed to parse are left out entirely.
        pendingRequestCache = newCache;
    }

    /**
     * Writes error responses for expired requests and returns the ready
     * request with the highest priority (earliest on ties). If nothing is
     * ready but a request is waiting, a pending request with a File of null is
     * returned whose requestTime is the earliest time (in seconds) a request
     * becomes ready. Otherwise null is returned.
     */
    private static PendingRequest getNextPendingRequest() {
        Map<String, PendingRequest> sequences = new HashMap<String, PendingRequest>();
        List<PendingRequest> timeouts = new ArrayList<PendingRequest>();
        List<PendingRequest> requests = new ArrayList<PendingRequest>(pendingRequestCache.size());

        long now = System.currentTimeMillis();
        
        // Process all the requests. If it hasn't expired put it in the default bucket or keep track of it if it's part of a sequence
        for(PendingRequest request : pendingRequestCache.values()) {
            // timeToLive is a relative time so we have to do some math to see if it's expired
            if( request.timeToLive != 0 &&
                 (request.timeToLive + request.requestTime) * 1000 < now) {
                timeouts.add(request);
                continue;
            }

            // If there's no sequence name it's in the default bucket
            if(request.sequenceName == null) {
                requests.add(request);
                continue;
            }

            // If it has a sequence name it's collected into the sequence and only the earliest one is included
            if(!sequences.containsKey(request.sequenceName) || 
                    request.requestTime < sequences.get(request.sequenceName).requestTime) {
                sequences.put(request.sequenceName, request);
            }
        }

        // The sequence requests can all be queued up in the same batch
        requests.addAll(sequences.values());

        // Quickly process all expired requests and write error responses for them.
        for(PendingRequest expiredRequest : timeouts) {
            JsonHttpService.writeErrorResponse(expiredRequest,
                    new HttpRequestException(ERROR_REQUEST_EXPIRED, "Request Expired"));
        }

        PendingRequest ret = null;
        // We'll return the highest priority request in the default bucket
        long nextActionableTime = 0; // keep track of the next pending time
        for(PendingRequest request : requests) {
            long requestActionableTime;

            // Determine the next queued time for the request
            if(request.retryCount > 0) {
                // if the request is being retried go by the retryTime
                requestActionableTime = request.retryTime;
            } else {
                // by default, or if the deliveryDelay has passed return right away
                requestActionableTime = request.requestTime + request.deliveryDelay;
            }

            // Times in the request files are in seconds and now is in milliseconds, hence the
            // multiplication by 1000. A request at requestTime 100 with deliveryDelay 30 becomes
            // ready once now passes 130000 ms.
            if(requestActionableTime * 1000 > now) {
                // The requestActionableTime hasn't passed so it's not yet requestable.
                // Keep whichever time is sooner.
                if(nextActionableTime == 0 || requestActionableTime < nextActionableTime) {
                    nextActionableTime = requestActionableTime;
                }
                // keep iterating
                continue;
            }
    
            // We have a priority to work with so lets figure out where it lies
            if(ret == null) {
                // No comparisons necessary. Return and iterate.
                ret = request;
            } else if (request.priority > ret.priority) {
                // Found a higher priority request. return and iterate.
                ret = request;
            } else if (ret.priority == request.priority && request.requestTime < ret.requestTime) {
                // Found an earlier request with a similar priority. return and iterate.
                ret = request;
            }
        }

        if(ret == null) {
            // Didn't find one to return. So either we return the next actionable time, or nothing at all.
            return nextActionableTime != 0 ? new PendingRequest(nextActionableTime) : null;
        }

        return ret;
    }

    private static File getRequestsDir() {
        return new File(getContext().getFilesDir(),
                "JsonHttpService/Requests");
    }

    private static File getResponsesDir() {
        return new File(getContext().getFilesDir(),
                "JsonHttpService/Responses");
    }

    private static Context getContext() {
        return ContextHolder.getContext();
    }

    private static void handleTrigger() {
        // tryLock makes overlapping triggers return at once instead of queuing, so only one
        // request is processed at a time across all threads.
        if(!runLock.tryLock()) {
            // another run is already in progress
            return;
        }

        try {
            // cache the next pending request
            refreshPendingRequestCache();
            PendingRequest request = JsonHttpService.getNextPendingRequest();

            if (request == null) {
                // nothing to do
                PGLog.log(LOG_TAG, "No request to handle!");
                // With nothing left to do, the pending deadman alarm is cancelled.
                setDeadmanSwitch(-1);
                return;
            }
    
            // handle the files that are without a request file
            if(request.file == null) {
                PGLog.logf(LOG_TAG, "delay until %d",
                        request.requestTime * 1000);
                setDeadmanSwitch(-1);
                // delay the remaining until we have something to do
                JsonHttpService.requestTriggerAtTime(request.requestTime * 1000);
                return;
            }

            PGLog.logf(LOG_TAG, "sendRequest(%s)",
                    request.file.getName());
            sendRequest(request);

            // check for more requests
            trigger();
        } catch (Throwable th) {
            // fallback to try again in 5 minutes
            PGLog.logx(LOG_TAG, "handleTrigger() error", th);
            
            // Any unexpected failure reschedules processing for 5 minutes later, so the queue is
            // never left without a future wake-up.
            requestTriggerAtTime(System.currentTimeMillis() + 300 * 1000);
        } finally {
            // The unlock runs in finally so an exception cannot leave the lock held and block
            // every later trigger.
            runLock.unlock();
        }

    }

    private static void sendRequest(PendingRequest pendingRequest) {
        RequestData request;
        Map<String, String> responseHeaders = null;
        Map<String, String> requestHeaders = null;

        // Read failures are written straight away as an error response with no retry, because a
        // malformed request file would fail the same way on every attempt.
        try {
            request = pendingRequest.readRequestData();
        } catch (HttpRequestException ex) {
            JsonHttpService.writeErrorResponse(pendingRequest, ex);
            return;
        }

        try {
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(
                CoreProtocolPNames.PROTOCOL_VERSION,
                HttpVersion.HTTP_1_1);

            HttpUriRequest httpRequest;

            if (request.body == null) {
                httpRequest = new HttpGet(request.url);
            } else {
                HttpPost post = new HttpPost(request.url);
                post.setEntity(new ByteArrayEntity(request.body));
                httpRequest = post;
            }

            httpRequest.setHeader("User-Agent", getDefaultUserAgent());
            for (Entry<String, String> header : request.headers.entrySet()) {
                // Content-Length is taken from the entity, so skip it here
                if("Content-Length".equalsIgnoreCase(header.getKey())) {
                    PGLog.logf(LOG_TAG,
                            "Ignoring header: %s: %s",
                            header.getKey(), header.getValue());
                } else {
                    httpRequest.setHeader(header.getKey(), header.getValue());
                }
            }

            // This captures the headers as sent, including the User-Agent, and they are recorded
            // in the response's "request" object.
            requestHeaders = convertHeaders(httpRequest.getAllHeaders());

            HttpResponse httpResponse;
            try {
                httpResponse = httpClient.execute(httpRequest);
                PGLog.logf(LOG_TAG, "RESPONSE: %s",
                        httpResponse.getStatusLine());
            } catch (IOException e) {
                throw new HttpRequestException(
                        ERROR_HTTP_FAILURE, 
                        "Failed when executing request: " + e,
                        e);
            }

            try {
                responseHeaders = convertHeaders(httpResponse.getAllHeaders());
                int resStatus = httpResponse.getStatusLine().getStatusCode();
                // A response without a body, such as a 204, has no entity and reads as empty.
                HttpEntity entity = httpResponse.getEntity();
                InputStream instream = entity == null ? new ByteArrayInputStream(new byte[0]) : entity.getContent();
                long contentLength = entity == null ? 0 : entity.getContentLength();
                byte[] resBody;

                // A negative length means the size is unknown. The whole body is buffered first
                // and only then checked against the 4 MB limit.
                if (contentLength < 0) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    long resLength = IOUtils.copyLarge(instream, baos);
                    if (resLength > MAX_RESPONSE_LENGTH) {
                        throw new HttpRequestException(
                                ERROR_RESPONSE_TOO_LARGE, 
                                "Response was too large: " + resLength);
                    }
                    resBody = baos.toByteArray();

                } else {
                    // With a known length, the check happens before the buffer is allocated, which
                    // also keeps the int cast below the 4 MB limit.
                    if (contentLength > MAX_RESPONSE_LENGTH) {
                        throw new HttpRequestException(
                                ERROR_RESPONSE_TOO_LARGE, 
                                "Response was too large: " + contentLength);
                    }

                    resBody = new byte[(int)contentLength];
                    IOUtils.read(instream, resBody);
                }
            
                writeSuccessResponse(
                        request, resStatus, resBody,
                        requestHeaders, responseHeaders);
            } catch (IOException e) {
                throw new HttpRequestException(
                        ERROR_HTTP_FAILURE, 
                        "Failed when executing request: " + e,
                        e);
            } finally {
                // Closes the response's connection, read or not.
                httpClient.getConnectionManager().shutdown();
            }
        } catch (HttpRequestException ex) {
            // If there are retries available then write them and abort
            if (pendingRequest.retryCount >= pendingRequest.maxRetries || !pendingRequest.writeRetryData()) {
                // We have exhausted our retry chances or we could not queue up another retry so write an actual error response instead
                JsonHttpService.writeErrorResponse(request,ex, requestHeaders, responseHeaders);
            }
            return;
        }
    }

    private static String getDefaultUserAgent() {
        String defaultUA = "JsonHttpService; gzip";
        try {
            // "JsonHttpService; {package_name}/{app_version} android_id={android_id} android_serial={android_serial}; gzip":
            String packageName = getContext().getPackageName();
            long appVersion = 0;
            try {
                PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(
                        getContext().getPackageName(), 0);
                appVersion = packageInfo.versionCode;
            } catch (Exception e) {
            }
            // Any RuntimeException while gathering identifiers falls back to the plain user agent.
            // A failure to read the version only leaves it at 0.
            String androidID = new Identifiers(getContext()).getAndroidID();
            String androidSerial = new Identifiers(getContext()).getAndroidSerial();
            defaultUA = String.format("JsonHttpService; %s/%s android_id=%s android_serial=%s; gzip",
                    packageName, appVersion, androidID, androidSerial);
        } catch (RuntimeException e) {
            // If something fails, fall back on the default user agent.
        }
        return defaultUA;
    }

    private static Map<String,String> convertHeaders(Header[] headers) {
        HashMap<String,String> ret = new HashMap<String,String>();
        for (Header h : headers) {
            ret.put(h.getName(), h.getValue());
        }
        return ret;
    }

    private static void writeSuccessResponse(RequestData request, int resStatus, byte[] resBody,
            Map<String, String> requestHeaders, Map<String, String> responseHeaders) {
        JSONObject extras = getResponseExtras(request, requestHeaders);
        writeResponse(request.pendingRequest.file, 
                request.pendingRequest.requestTime, resStatus, null, 
                resBody, responseHeaders, extras);
    }
    
    private static void writeErrorResponse(RequestData request, HttpRequestException ex, 
            Map<String, String> requestHeaders, Map<String, String> responseHeaders) {
        JSONObject extras = getResponseExtras(request, requestHeaders);
        PGLog.logx(LOG_TAG, "writeErrorResponse", ex);
        writeResponse(request.pendingRequest.file, 
                request.pendingRequest.requestTime, ex.getErrorCode(), 
                ex.getMessage(), null, responseHeaders, extras);
    }
    
    private static void writeErrorResponse(PendingRequest request, HttpRequestException ex) {
        PGLog.logx(LOG_TAG, "writeErrorResponse", ex);
        writeResponse(request.file, request.requestTime, ex.getErrorCode(), 
                ex.getMessage(), null, null, null);
    }

    private static JSONObject getResponseExtras(RequestData request, 
            Map<String, String> requestHeaders) {
        JSONObject extras = new JSONObject();
        try {
            if (requestHeaders == null) {
                requestHeaders = request.headers;
            }

            JSONObject extrasObj = new JSONObject();
            extrasObj.put("headers", requestHeaders == null ? JSONObject.NULL :
                new JSONObject(requestHeaders));

            extrasObj.put("method", request.method.toUpperCase());
            extrasObj.put("url", request.url);
            extras.put("request", extrasObj);
        } catch (JSONException e) {
            PGLog.logx(LOG_TAG, "Failed adding request to extras", e);
        }
    
        try {
            Object userInfo = request.response.opt("user_info");
            if (userInfo != null) {
                extras.put("user_info", userInfo);
            }
        } catch (JSONException e) {
            PGLog.logx(LOG_TAG, "Failed adding user_info to extras", e);
        }
        return extras;
    }

    private static void writeResponse(File file, long requestTime, 
            int resStatus, String errorMsg, byte[] resBody, 
            Map<String,String> headers, JSONObject extras) {
        long currentTime = System.currentTimeMillis();
        long resFinishTime = currentTime / 1000;
        ResponseData resData = new ResponseData(requestTime,
                resFinishTime, resStatus, errorMsg, resBody, headers, extras);
        // The millisecond prefix keeps response files for the same request file name from
        // overwriting each other.
        File resFile = new File(getResponsesDir(), currentTime + "_"
                + file.getName());
        resData.toFile(resFile);

        // The request file and its retry file are deleted only after the response has been
        // written, whether or not that write succeeded.
        FileUtils.deleteQuietly(PendingRequest.getRetryFile(file));
        if (!FileUtils.deleteQuietly(file)) {
            // NOTE: if this does happen, it will cause the responses that are
            // generated to show up again and again...
            PGLog.logf(LOG_TAG, "ERROR - Failed to delete request %s",
                    file.getAbsolutePath());
        }

        PGDHttpServiceBridge.notifyResponsesAvailable();
    }

    private static void requestTriggerAtTime(long time) {
        AlarmManager alarmManager = (AlarmManager) getContext ().getSystemService (Context. ALARM_SERVICE);
        // Every call uses the same request code and intent, so setting this alarm replaces the
        // earlier one instead of adding a second.
        PendingIntent op = PendingIntent.getBroadcast(getContext(), 0,
                new Intent(getContext(), JsonHttpService.class).setAction(
                        ACTION_TRIGGER),
                0);
        alarmManager.set(AlarmManager.RTC, time, op);
    }

    /**
     * Cancels any existing deadman switch alarm and, if delay is positive,
     * schedules a new one to fire delay milliseconds from now, so the alarm
     * manager keeps track of one and only one.
     */
    public static void setDeadmanSwitch(long delay) {
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // The category makes this PendingIntent differ from the one used by requestTriggerAtTime,
        // so cancelling the deadman alarm leaves the scheduled trigger alone.
        PendingIntent op = PendingIntent.getBroadcast(getContext(), 0,
                new Intent(getContext(), JsonHttpService.class)
                    .addCategory("trigger.category.DEADMAN_SWITCH")
                    .setAction(ACTION_TRIGGER), 
                0);
        // Remove old deadman switches
        alarmManager.cancel(op);
        // Set new deadman switch for delay ms from now
        if(delay > 0) {
            // Elapsed-realtime time is not affected by changes to the wall clock.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, 
                    SystemClock.elapsedRealtime() + delay, op);
        }
    }

    public static void trigger() {
        // send our immediate trigger broadcast
        getContext().sendBroadcast(new Intent(getContext(),
                JsonHttpService.class).setAction(
                ACTION_TRIGGER));
        // Trigger our deadman switch for 5s from now
        setDeadmanSwitch(5000);
    }
}
