/*
 * Base for GET requests: buildRequest is final and only sets the method, so subclasses carry all
 * their parameters in the address.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import java.io.IOException;
import java.net.HttpURLConnection;

public abstract class GetHttpRequest extends HttpRequest {

    public GetHttpRequest(final String address) {
        super(address);
    }

    @Override
    protected final void buildRequest(final HttpURLConnection connection)
            throws IOException {
        connection.setRequestMethod("GET");
    }
}
