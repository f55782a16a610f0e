package com.draviza.sdk.lib.network.interceptor;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/**
 * Logs each exchange through java.util.logging under the given tag: at BODY the request line and
 * body, then the response status, time taken and body; at NONE nothing. The response body is
 * peeked, so the caller still reads all of it.
 */
public class HttpLogInterceptor implements Interceptor {

    /**
     * How much of an exchange is printed.
     */
    public enum LogLevel {
        NONE,
        BODY
    }

    static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * At most this much of a response body is printed.
     */
    static final long MAX_BODY_BYTES = 1024 * 1024;

    private final Logger logger;
    private volatile LogLevel printLevel = LogLevel.NONE;
    private volatile Level logLevel = Level.INFO;

    public HttpLogInterceptor(String tag) {
        logger = Logger.getLogger(tag);
    }

    public void setPrintLevel(LogLevel level) {
        printLevel = level;
    }

    /**
     * The java.util.logging level the lines are logged at.
     */
    public void setLogLevel(Level level) {
        logLevel = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (printLevel == LogLevel.NONE) {
            return chain.proceed(request);
        }

        log("--> " + request.method() + " " + request.url());
        String requestBody = bodyToString(request.body());
        if (requestBody != null) {
            log(requestBody);
        }
        log("--> END " + request.method());

        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            log("<-- HTTP FAILED: " + e);
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);

        log("<-- " + response.code() + " " + response.message() + " " + response.request().url()
                + " (" + tookMs + "ms)");
        if (response.body() != null) {
            log(response.peekBody(MAX_BODY_BYTES).string());
        }
        log("<-- END HTTP");
        return response;
    }

    private void log(String message) {
        logger.log(logLevel, message);
    }

    /**
     * The body as text in its charset (UTF-8 when none is named), or null when there is none.
     */
    static String bodyToString(RequestBody body) throws IOException {
        if (body == null) {
            return null;
        }
        Buffer buffer = new Buffer();
        body.writeTo(buffer);
        Charset charset = UTF8;
        MediaType contentType = body.contentType();
        if (contentType != null) {
            charset = contentType.charset(UTF8);
        }
        return buffer.readString(charset);
    }
}
