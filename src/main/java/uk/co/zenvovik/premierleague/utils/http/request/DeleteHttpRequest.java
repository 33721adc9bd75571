/*
 * Base for requests sent with the HTTP DELETE method; buildRequest is final, so subclasses cannot
 * change the method.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import java.io.IOException;
import java.net.HttpURLConnection;

public abstract class DeleteHttpRequest extends HttpRequest {

    public DeleteHttpRequest(String urlString) {
        super(urlString);
    }

    @Override
    protected final void buildRequest(HttpURLConnection urlConnection) throws IOException {
        urlConnection.setRequestMethod("DELETE");
    }

}
