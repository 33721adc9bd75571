package uk.co.zenvovik.premierleague.utils;

/**
 * A screen that shows a busy indicator while it waits for the update service.
 */
public interface IActivityWithBusyIndicator {

    void setBusyIndicator();

    void dismissBusyIndicator();

    /**
     * Called by the timer from WidgetsUtils.createBusyIndicatorDismissTimerTask when no answer
     * came in time. It runs on the main looper.
     */
    void dismissBusyIndicatorForInactivity();
}
