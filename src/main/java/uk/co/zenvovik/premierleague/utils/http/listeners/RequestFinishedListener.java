/*
 * Holds the HTTP status of a finished request and sorts it into the 2xx, 4xx and 5xx ranges or the
 * EXCEPTION_STATUS marker; subclasses supply requestFinished, which the worker's parser thread
 * calls after parsing.
 */
package uk.co.zenvovik.premierleague.utils.http.listeners;

public abstract class RequestFinishedListener
{
    public static final int EXCEPTION_STATUS = -1;
    /**
     * Defaults to 0, which matches none of the checks until setHttpStatus is called.
     */
    private int httpStatus;


    public boolean isSuccessStatus()
    {
        return httpStatus >= 200 && httpStatus < 300;
    }

    public boolean isErrorStatus()
    {
        return httpStatus >= 400 && httpStatus < 500;
    }

    public boolean isServerErrorStatus()
    {
        return httpStatus >= 500 && httpStatus < 600;
    }

    public boolean isExceptionStatus()
    {
        return httpStatus == EXCEPTION_STATUS;
    }

    public abstract void requestFinished();


    public int getHttpStatus()
    {
        return httpStatus;
    }


    public void setHttpStatus( int httpStatus )
    {
        this.httpStatus = httpStatus;
    }

}
