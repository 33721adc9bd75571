/*
 * Uploads a local image file for the user identified by a token. The base class is told this is a
 * file upload and takes the path from getFileForUpload. The token goes as a data field named by
 * buildRequestDataName, with its value from buildRequestData. A successful reply is not parsed; on
 * failure only the error message is kept.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class ChangeUserImageRequest extends PostHttpRequest {

    private final static String HTTPAddressSuffix = "uploadPhoto";

    private final static String JSON_MESSAGE_TEXT = "message";

    private String imagePath;
    private String token;

    public ChangeUserImageRequest(String token, String imagePath) {
        super("http://backend.example:8080/app/" + HTTPAddressSuffix);
        this.token = token;
        this.imagePath = imagePath;
    }

    @Override
    public String buildRequestData() throws JSONException {
        return token;
    }

    @Override
    protected String getFileForUpload() {
        return imagePath;
    }

    @Override
    protected String getContentType() {
        return "";
    }

    @Override
    protected boolean isFileUpload(){
        return true;
    }

    @Override
    String buildRequestDataName() {
        return "token";
    }

    /**
     * Only the message of an error reply is read; no status is copied into the HttpError.
     */
    @Override
    public void parseResultString(String result) throws JSONException {
        if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
            JSONObject root = new JSONObject(result);
            error = new HttpError();
            error.setMessage(root.getString(JSON_MESSAGE_TEXT));
        }
    }
}
