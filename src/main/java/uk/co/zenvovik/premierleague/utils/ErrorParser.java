package uk.co.zenvovik.premierleague.utils;

import android.content.Context;

import uk.co.zenvovik.premierleague.R;

/**
 * Turns the error message of a failed request (the "AnyRequest.ERROR_ID" extra) into text for the
 * user. The server sends its messages as "code|text", for example
 * "1000|You don't have permission ..."; other messages come from the connection or the parser.
 */
public class ErrorParser {

    private static final String SERVER_CODE_SEPARATOR = "|";

    /**
     * Server code for a request made with a token that is no longer valid.
     */
    private static final String NO_PERMISSION_CODE = "1000";

    /**
     * A known server code gives its own string, any other server message its text part, and a
     * message without a code is returned as it is. A missing message gives the generic request
     * error.
     */
    public static String parse(Context context, String error) {
        if (error == null || error.isEmpty()) {
            return context.getString(R.string.request_error_message);
        }

        int separator = error.indexOf(SERVER_CODE_SEPARATOR);
        if (separator > 0 && isNumber(error.substring(0, separator))) {
            String code = error.substring(0, separator);

            if (code.equals(NO_PERMISSION_CODE)) {
                return context.getString(R.string.error_no_permission);
            }

            return error.substring(separator + 1).trim();
        }

        return error;
    }

    private static boolean isNumber(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
