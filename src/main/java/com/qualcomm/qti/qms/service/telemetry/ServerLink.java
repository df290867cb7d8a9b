/*
 * Sends one HTTP request to a server on an AsyncTask and hands the outcome to a ResponseCallbacks
 * listener. send starts a DoHttpRequest task and, when given a positive timeout, a separate timer
 * thread that cancels that task once the timeout passes. doInBackground opens the connection,
 * writes a body only for PUT, and reads the reply as text lines or raw bytes. Any exception it
 * throws is stored in the returned Response instead of escaping the task. onPostExecute then picks
 * the exception or response callback, while a cancelled task reports through onTaskTimedOut
 * instead.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.qualcomm.qti.qms.service.telemetry.utils.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

/**
 *
 * Class to exchange information with Telemetry Server
 *
 */
public class ServerLink {
    private static final String TAG = "Telemetry.ServerLink";

    public static void send(Request request, ResponseCallbacks client) {
        // A timeout of zero starts no timer, so the request ends only through the connection's own
        // connect and read timeouts.
        send(request, client, 0);
    }

    public static void send(Request request, ResponseCallbacks client,
                            int timeoutInSeconds) {
        // A new task is built on every call because an AsyncTask instance can be executed only
        // once.
        final DoHttpRequest task = new DoHttpRequest(client);
        task.execute(request);
        // The timer starts after execute, so the countdown also covers any time the task waits in
        // the executor queue.
        runTimer(timeoutInSeconds, task);
    }

    private static void runTimer(int timeoutInSeconds, final DoHttpRequest task) {
        // Zero or negative values disable cancellation entirely.
        if (timeoutInSeconds <= 0) {
            return;
        }

        // Each timed send gets its own thread, which runs until the delayed runnable quits its
        // looper, even if the request finished long before.
        HandlerThread handlerThread = new HandlerThread("Timer");
        handlerThread.start();

        final Handler handler = new Handler(handlerThread.getLooper());
        // The delay is in milliseconds: a 15 second timeout posts the runnable 15000 ms ahead.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // cancel(true) interrupts the worker and marks the task cancelled; on a
                        // task that has already completed it does nothing, so no timeout callback
                        // follows.
                        task.cancel(true);
                        // Quitting the looper lets the timer thread end after its single job.
                        handler.getLooper().quit();
                    }
                }, timeoutInSeconds * 1000);
    }

    /**
     * Records the exception so onPostExecute routes this response to onExceptionReceived instead
     * of onResponseReceived.
     */
    static void fillExceptionInResponse(Response response, String placeholder,
                                                Exception exception) {
        Log.d(TAG, placeholder + "\n" + Log.getStackTraceString(exception));
        response.mException = exception;
    }

    /**
     * Fields are read directly by DoHttpRequest; the method name is compared with "PUT" exactly,
     * so a lowercase "put" sends no body.
     */
    public static class Request {
        private String mUrl;
        private String mMethod;
        /**
         * The public constructors replace these defaults with the caller's values, so headers may
         * be null; doInBackground skips null headers.
         */
        private Map<String, String> mRequestHeaders = new HashMap<String, String>();
        private byte[] mRequestBody = new byte[0];
        /**
         * When true, the reply is kept as raw bytes rather than decoded into text lines.
         */
        private boolean mBinaryResponse = false;

        private Request() {

        }

        public Request(String url, String method,
                       Map<String, String> requestHeaders, byte[] requestBody,
                       boolean isBinaryResponse) {
            mUrl = url;
            mMethod = method;
            mRequestHeaders = requestHeaders;
            mRequestBody = requestBody;
            mBinaryResponse = isBinaryResponse;
        }

        public Request(String url, String method,
                       Map<String, String> requestHeaders, byte[] requestBody) {
            this(url, method, requestHeaders, requestBody, false);
        }

    }

    /**
     * A default instance (return code 0, empty body, null bytes) is what a failed or cancelled
     * text request returns; a non-null exception marks failure.
     */
    public static class Response {
        private int mReturnCode;
        private Map<String, List<String>> mResponseHeaders =
                new HashMap<String, List<String>>();
        private String mResponseBody = "";
        private byte[] mResponseBytes = null;
        private Exception mException = null;

        public Response() {
        }

        public Response(int returnCode,
                        Map<String, List<String>> responseHeaders,
                        String response, byte[] responseBytes) {
            mReturnCode = returnCode;
            mResponseHeaders = responseHeaders;
            mResponseBody = response;
            mResponseBytes = responseBytes;
        }

        public Response(int returnCode,
                        Map<String, List<String>> responseHeaders, String response) {
            // Text replies leave the byte array null.
            this(returnCode, responseHeaders, response, null);
        }

        public Response(int returnCode,
                        Map<String, List<String>> responseHeaders,
                        byte[] responseBytes) {
            // Binary replies leave the text body as an empty string.
            this(returnCode, responseHeaders, "", responseBytes);
        }

        public void setException(Exception exception) {
            mException = exception;
        }

        public int getReturnCode() {
            return mReturnCode;
        }

        public Map<String, List<String>> getResponseHeaders() {
            return mResponseHeaders;
        }

        public String getResponseBody() {
            return mResponseBody;
        }

        public byte[] getResponseBodyBytes() {
            return mResponseBytes;
        }

        public Exception getException() {
            return mException;
        }
    }

    /**
     * Runs the request on a background thread and delivers the result through the callbacks on the
     * task's completion or cancellation.
     */
    static class DoHttpRequest extends AsyncTask<Request, Void, Response> {
        private ResponseCallbacks mCallbacks;

        public DoHttpRequest(ResponseCallbacks client) {
            mCallbacks = client;
        }

        @SuppressWarnings("deprecation")
        protected Response doInBackground(Request... requests) {
            Request req;
            Response resp = new Response();

            HttpURLConnection connection = null;
            OutputStream ostream = null;
            BufferedReader reader = null;
            InputStream istream = null;

            try {
                // Only the first request is used; an empty argument array throws here and is
                // caught by the general Exception handler.
                req = requests[0];
                if (req == null) {
                    throw new Exception("Null Request Object");
                }

                if (req.mUrl == null) {
                    throw new Exception("Null URL in Request Object");
                }

                URL url = new URL(req.mUrl);
                boolean read = false;

                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod(req.mMethod);
                // Redirects are not followed, so a 3xx status comes back to the caller with its
                // headers.
                connection.setInstanceFollowRedirects(false);
                // 10 seconds to connect and 30 seconds per read, independent of the optional
                // cancel timer.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);

                if (req.mRequestHeaders != null) {
                    for (Map.Entry<String, String> entry : req.mRequestHeaders.entrySet()) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

                // Only PUT enables output and writes the body; any other method sends no body even
                // if one was supplied.
                if (req.mMethod.equals("PUT")) {
                    connection.setDoOutput(true);
                }

                if (req.mMethod.equals("PUT")) {
                    ostream = connection.getOutputStream();
                    ostream.write(req.mRequestBody);
                    ostream.flush();
                    ostream.close();
                }

                // Reading the status sends the request if it has not been sent yet.
                int status = connection.getResponseCode();
                Map<String, List<String>> headers = connection.getHeaderFields();
                // Integer division picks the status class: 404/100 = 4 and 503/100 = 5 read the
                // error stream, while 200 or 302 read the normal stream.
                if (status / 100 == 4 || status / 100 == 5) {
                    istream = connection.getErrorStream();
                } else {
                    istream = connection.getInputStream();
                }

                if (!req.mBinaryResponse) {
                    // readLine drops line terminators and each line gets '\n' appended, so a body
                    // "a\r\nb" becomes "a\nb\n".
                    reader = new BufferedReader(new InputStreamReader(istream));
                    StringBuilder builder = new StringBuilder();

                    String s = reader.readLine();
                    while (s != null) {
                        builder.append(s).append('\n');
                        s = reader.readLine();
                        // Cancellation is only noticed between lines, after each one has been
                        // read.
                        if (isCancelled()) {
                            read = true;
                            break;
                        }
                    }

                    // A cancelled read leaves the empty default response
                    if (!read) {
                        resp = new Response(status, headers, builder.toString());
                    }
                } else {
                    // The binary path has no cancellation check while reading.
                    byte outBinaryArray[] = FileUtils.readBinaryFromInputStream(istream);
                    resp = new Response(status, headers, outBinaryArray);
                }
            } catch (MalformedURLException e) {
                // Subclasses are caught before IOException so each gets its own log label; all end
                // up stored in the response.
                fillExceptionInResponse(resp, "MalformedURLException:", e);
            } catch (UnknownHostException e) {
                fillExceptionInResponse(resp, "UnknownHostException:", e);
            } catch (SSLHandshakeException e) {
                fillExceptionInResponse(resp, "SSLHandshakeException:", e);
            } catch (SocketTimeoutException e) {
                fillExceptionInResponse(resp, "SocketTimeoutException", e);
            } catch (IOException e) {
                fillExceptionInResponse(resp, "IOException", e);
            } catch (Exception e) {
                fillExceptionInResponse(resp, "Exception", e);
            } finally {
                // The connection is released even when an exception was thrown partway through.
                if (connection != null) {
                    connection.disconnect();
                }

                try {
                    if (ostream != null) {
                        ostream.close();
                    }
                    if (istream != null) {
                        istream.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Failed to clean up i/o streams:\n" +
                            Log.getStackTraceString(e));
                }
            }

            // resp is never null here, so onPostExecute can call getException on it directly.
            return resp;
        }

        /**
         * Runs on the main thread and only when the task was not cancelled.
         */
        protected void onPostExecute(Response feed) {
            if (mCallbacks != null) {
                if (feed.getException() != null) {
                    mCallbacks.onExceptionReceived(feed.getException());
                } else {
                    mCallbacks.onResponseReceived(feed);
                }
            } else {
                Log.d(TAG, "No callbacks setup, ignore results");
            }
        }

        /**
         * Called instead of onPostExecute once the task is cancelled; the response produced by
         * doInBackground is discarded.
         */
        protected void onCancelled(Response feed) {
            if (mCallbacks != null) {
                mCallbacks.onTaskTimedOut();
            } else {
                Log.d(TAG, "No callbacks setup, ignore cancel event");
            }
        }
    }

    /**
     * For each send with a non-null listener, exactly one of these three is called.
     */
    public interface ResponseCallbacks {
        public void onResponseReceived(Response resp);

        public void onExceptionReceived(Exception e);

        public void onTaskTimedOut();
    }
}
