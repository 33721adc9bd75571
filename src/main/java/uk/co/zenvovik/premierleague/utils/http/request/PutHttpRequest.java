/*
 * Base for PUT requests that carry their parameters in the URL. buildRequest is final and only
 * sets the method, so subclasses cannot write a request body through it.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import java.io.IOException;
import java.net.HttpURLConnection;

public abstract class PutHttpRequest extends HttpRequest {

	public PutHttpRequest(String URLRequest) {
		super(URLRequest);
	}

	/**
	 * Build any necessary data in here
	 */
	@Override
	protected final void buildRequest(HttpURLConnection connection) throws IOException {
		connection.setRequestMethod("PUT");

	}
}
