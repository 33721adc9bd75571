/*
 * Base for POST requests. Subclasses supply a body through buildRequestData, and may switch to a
 * multipart file upload by overriding isFileUpload, getFileForUpload and buildRequestDataName. The
 * final buildRequest first asks the subclass for the body and the part name, then sets up the
 * connection. It then writes either the raw body, or a multipart payload made of a text part
 * holding the body followed by a file part. buildRequestData must not return null, because the
 * body is encoded as UTF-8 and written in both modes.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import org.json.JSONException;

import uk.co.zenvovik.premierleague.utils.FileUtils;

public abstract class PostHttpRequest extends HttpRequest {

	/**
	 * Filled in by buildRequest just before writing, and null until then.
	 */
	private String data;
	private String dataName;

	public PostHttpRequest(String URLRequest) {
		super(URLRequest);
	}

	private void setRawData(String data) {
		this.data = data;
	}
	
	private void setRawDataName(String dataName) {
		this.dataName = dataName;
	}

	/**
	 * 
	 * String definition of the request JSON
	 * @return String
	 * @throws JSONException
	 */
	public abstract String buildRequestData() throws JSONException;
	
	/**
	 * Optionally you could add  String definition of the request DataName
	 * @return String
	 */
	String buildRequestDataName(){
		// Only used as the form-data name of the text part in multipart mode. With this default,
		// string concatenation writes the name as the text "null".
		return null;
	}
	/**
	 * Override this if you want to make a file upload request
	 * @return false as default
	 */
	protected boolean isFileUpload(){
		return false;
	}
	/**
	 * Override this in case you need to send different content type
	 * @return application/json as default 
	 */
	protected String getContentType(){
		return "application/json";
	}
	/**
	 * Override this to send files to the server
	 * @return empty string as default
	 */
	protected String getFileForUpload(){
		return "";
	}

	@Override
	protected final void buildRequest(HttpURLConnection connection) throws IOException {
		try {
			// The builders run on every buildRequest call, so the body reflects the subclass state
			// at send time. A JSONException is wrapped in an IOException to fit this method's
			// signature.
			this.setRawData(this.buildRequestData());
			this.setRawDataName(this.buildRequestDataName());
		} catch (JSONException e) {
			throw new IOException(e);
		}

		// The boundary is rebuilt on each call as "****" plus the current millis plus "****". The
		// same value must appear in the Content-Type header and in every delimiter written below.
		String attachmentName = "****" + System.currentTimeMillis() + "****";
		String crlf = "\r\n";
		String twoHyphens = "--";

		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false); 
		connection.setRequestMethod("POST");
		if(isFileUpload()){
			connection.setRequestProperty("Connection", "Keep-Alive");
		}
		if(!isFileUpload()){
			connection.setRequestProperty("Content-Type", getContentType());
		}
	    else{
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + attachmentName);
	    }
		if(!isFileUpload()){
			// Content-length counts UTF-8 bytes, not characters: a body "é" is 1 character but
			// sends 2. No length header is set for multipart bodies.
			connection.setRequestProperty("Content-length", data.getBytes("UTF-8").length+"");
		}
		// All request properties must be set before this call, because getOutputStream connects
		// and HttpURLConnection then rejects further header changes.
		OutputStream outputStream = connection.getOutputStream();
		
		if(isFileUpload()){
			// The first part is a delimiter ("--" plus the boundary), its headers, a blank line,
			// the body as text/plain, and then a CRLF.
			outputStream.write((twoHyphens + attachmentName + crlf)
					.getBytes("UTF-8"));
			outputStream
					.write(("Content-Disposition: form-data; name=\"" + dataName + "\"" + crlf)
							.getBytes("UTF-8"));
			outputStream.write(("Content-Type: " + "text/plain" + crlf).getBytes("UTF-8"));
			outputStream.write(crlf.getBytes("UTF-8"));
			outputStream.write(data.getBytes("UTF-8"));
			outputStream.write(crlf.getBytes("UTF-8"));
			// The second delimiter opens the file part, whose content type is guessed from the
			// file name's extension.
			outputStream.write((twoHyphens + attachmentName + crlf)
				.getBytes("UTF-8"));

			String fileName = getFileForUpload();
			String simpleFileName = FileUtils.getFileNameFromPath(fileName);
			outputStream.write(("Content-Disposition: form-data; name=\"" + "file" + "\"; filename=\""
				 	+ simpleFileName + "\"" + crlf).getBytes("UTF-8"));
			outputStream.write(("Content-Type: "
					+ URLConnection.guessContentTypeFromName(simpleFileName) + crlf).getBytes("UTF-8"));
			
			outputStream.write(crlf.getBytes("UTF-8"));
			
			// The file is copied unchanged in chunks of up to 4096 bytes, reading until read
			// returns -1.
			FileInputStream fileInputStream = new FileInputStream(fileName);
			try {
				byte[] buffer = new byte[4096];
				int bytesRead = -1;
				while ((bytesRead = fileInputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
				// The closing delimiter is "--" plus the boundary plus "--" and a CRLF, which ends
				// the multipart body.
				outputStream.write(crlf.getBytes("UTF-8"));
				outputStream.write((twoHyphens).getBytes("UTF-8"));
				outputStream.write(attachmentName.getBytes("UTF-8"));
				outputStream.write((twoHyphens).getBytes("UTF-8"));
				outputStream.write(crlf.getBytes("UTF-8"));
			
			} finally {
				// The file stream is closed in finally, even when copying throws.
				fileInputStream.close();
			}
			outputStream.flush();
		}else{
			outputStream.write(data.getBytes("UTF-8"));
		}
		 
		// Close the streams  
		outputStream.close();  
	}
}
