/*
 * Base for the app's HTTP calls: a subclass supplies the URL, configures each connection in
 * buildRequest and turns the stored body into its own fields in parseResultString. handleRequest
 * must run first: it connects, follows redirects, records the final status on the
 * RequestFinishedListener and keeps the body as text. parseResult then hands that text to the
 * subclass. It turns a JSONException into the listener's exception status plus a message in error.
 * The listener must be set before either call, because both failure paths write to it.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;

import uk.co.zenvovik.premierleague.utils.Log;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;
import uk.co.zenvovik.premierleague.utils.http.listeners.RequestFinishedListener;

public abstract class HttpRequest {

    public final static String EmptyResult = "";

    private static String LOG_TAG = HttpRequest.class.getName();

    private String result;
    private int httpStatus;
    private String requestUrl;
    private RequestFinishedListener requestFinishedListener;

    protected final static int MAX_REDIRECT_COUNT = 3;
    /**
     * Characters that Uri.encode leaves as they are when re-encoding a redirect Location, so
     * separators such as / ? & = survive while spaces and other characters are escaped.
     */
    protected final static String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

    /**
     * Subclasses replace this with a new HttpError when the server reports an error, and the
     * failure paths here write their message into it.
     */
    protected HttpError error = new HttpError();

    protected HttpRequest(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    /**
     * Appends data to the URL unchanged, without escaping it here, so URLEncode is the means to
     * escape a value before it is appended.
     */
    protected void addDataToRequestURL(String data) {
        requestUrl = requestUrl + data;
    }

    public boolean isHighPriorityRequest() {
        return false;
    }

    /**
     * Form-encodes the value as UTF-8, so "a b&c" becomes "a+b%26c". If encoding throws, the value
     * is returned unchanged.
     */
    public static String URLEncode(String param) {
        String encodeUrl = param;

        try {
            encodeUrl = URLEncoder.encode(param, "UTF-8");
        }
        catch (Exception e) {

        }

        return encodeUrl;
    }

    public void setRequestFinishedListener(RequestFinishedListener requestFinishedListener) {
        this.requestFinishedListener = requestFinishedListener;
    }

    public RequestFinishedListener getRequestFinishedListener() {
        return requestFinishedListener;
    }

    public abstract void parseResultString(String result) throws JSONException;

    public final void parseResult() {
        if (httpStatus != RequestFinishedListener.EXCEPTION_STATUS) {
            try {
                parseResultString(result);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "parseResultString - " + e.getMessage(), e);
                requestFinishedListener.setHttpStatus(RequestFinishedListener.EXCEPTION_STATUS);
                error.setMessage(e.getMessage());
            }
        }
    }

    public HttpError getHttpError() {
        return error;
    }

    protected abstract void buildRequest(HttpURLConnection httpConnection) throws IOException;

    public boolean shouldExecuteImmediately() {
        return false;
    }

    /**
     * Reads the entire input stream inside a string.
     */
    private void readInputStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();

        try {
            // Lines are joined with no separator, so a body "1\n2" is stored as "12".
            for (String line; (line = reader.readLine()) != null; ) {
                builder.append(line);
            }
        }
        catch (IOException ioEx) {
            // Clears the partly read body before the failure reaches handleRequest.
            result = "";
            throw ioEx;
        }
        finally {
            try {
                reader.close();
            }
            catch (IOException ex) {

            }
        }

        result = builder.toString();
    }

    public final void handleRequest() {
        HttpURLConnection httpConnection = null;

        try {
            result = EmptyResult;
            httpConnection = (HttpURLConnection) new URL(requestUrl).openConnection();
            buildRequest(httpConnection);

            int status = httpConnection.getResponseCode();
            int redirectCount = 0;

            // Follows 3xx responses (status / 100 == 3, e.g. 302 / 100 = 3) to the Location
            // header, rebuilding the request each time. After three hops a further 3xx is no
            // longer followed, and its own body is read.
            while (status / 100 == 3 && redirectCount < MAX_REDIRECT_COUNT) {
                String nextUrl = Uri.encode(httpConnection.getHeaderField("Location"), ALLOWED_URI_CHARS);
                httpConnection.disconnect();
                httpConnection = (HttpURLConnection) new URL(nextUrl).openConnection();
                buildRequest(httpConnection);

                status = httpConnection.getResponseCode();
                redirectCount++;
            }

            InputStream in;
            // Statuses of 400 and above deliver their body on the error stream, where the server's
            // error JSON is read from; getInputStream would throw for them.
            if (status >= 400) {
                in = new BufferedInputStream(httpConnection.getErrorStream());
            }
            else {
                in = new BufferedInputStream(httpConnection.getInputStream());
            }

            if (requestFinishedListener != null) {
                requestFinishedListener.setHttpStatus(httpConnection.getResponseCode());
            }

            readInputStream(in);

        }
        catch (IOException ioEx) {
            requestFinishedListener.setHttpStatus(RequestFinishedListener.EXCEPTION_STATUS);
            error.setMessage(ioEx.getMessage());
        }
        finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
    }
}
