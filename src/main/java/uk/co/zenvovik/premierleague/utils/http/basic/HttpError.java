package uk.co.zenvovik.premierleague.utils.http.basic;

/**
 * Error of one request: the message and the status the server put in its error body. A request
 * that failed before any answer keeps the exception message and a status of 0.
 */
public class HttpError {

    private String message;
    private int acctualHttpStatus;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getAcctualHttpStatus() {
        return acctualHttpStatus;
    }

    public void setAcctualHttpStatus(int acctualHttpStatus) {
        this.acctualHttpStatus = acctualHttpStatus;
    }
}
