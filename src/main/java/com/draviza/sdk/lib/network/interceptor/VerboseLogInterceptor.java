package com.draviza.sdk.lib.network.interceptor;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each exchange in full through java.util.logging under the given tag: at BODY the request
 * line, every request header and the body, then the response status, protocol, every response
 * header and the body; at NONE nothing. The response body is peeked, so the caller still reads
 * all of it.
 */
public class VerboseLogInterceptor implements Interceptor {

    /**
     * How much of an exchange is printed.
     */
    public enum LogVerbosity {
        NONE,
        BODY
    }

    private final Logger logger;
    private volatile LogVerbosity printLevel = LogVerbosity.NONE;
    private volatile Level logLevel = Level.INFO;

    public VerboseLogInterceptor(String tag) {
        logger = Logger.getLogger(tag);
    }

    public void setPrintLevel(LogVerbosity level) {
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
        if (printLevel == LogVerbosity.NONE) {
            return chain.proceed(request);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("request ").append(request.method()).append(' ').append(request.url()).append('\n');
        appendHeaders(sb, request.headers());
        String requestBody = HttpLogInterceptor.bodyToString(request.body());
        if (requestBody != null) {
            sb.append(requestBody).append('\n');
        }
        log(sb.toString());

        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            log("response failed " + request.url() + ": " + e);
            throw e;
        }

        sb = new StringBuilder();
        sb.append("response ").append(response.code()).append(' ').append(response.message())
                .append(' ').append(response.protocol()).append(' ').append(response.request().url()).append('\n');
        appendHeaders(sb, response.headers());
        if (response.body() != null) {
            sb.append(response.peekBody(HttpLogInterceptor.MAX_BODY_BYTES).string()).append('\n');
        }
        log(sb.toString());
        return response;
    }

    private static void appendHeaders(StringBuilder sb, Headers headers) {
        for (int i = 0; i < headers.size(); i++) {
            sb.append(headers.name(i)).append(": ").append(headers.value(i)).append('\n');
        }
    }

    private void log(String message) {
        logger.log(logLevel, message);
    }
}
