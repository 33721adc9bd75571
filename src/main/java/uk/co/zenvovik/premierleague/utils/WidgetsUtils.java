package uk.co.zenvovik.premierleague.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;
import android.widget.ImageView;

import uk.co.zenvovik.premierleague.R;

/**
 * Small helpers for the busy indicator and animated images shared by the screens.
 */
public class WidgetsUtils {

    /**
     * Shows and returns a spinning progress dialog. Back closes it, a touch outside does not.
     */
    public static ProgressDialog createProgressDialog(Activity activity) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(activity.getString(R.string.busy_indicator_message));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Calls activity.dismissBusyIndicatorForInactivity on the main looper after the given
     * milliseconds. The returned Handler serves only this task, so passing it to
     * removeBusyIndicatorDismissTimerTask cancels it.
     */
    public static Handler createBusyIndicatorDismissTimerTask(final IActivityWithBusyIndicator activity,
                                                              int milliseconds) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.dismissBusyIndicatorForInactivity();
            }
        }, milliseconds);
        return handler;
    }

    public static void removeBusyIndicatorDismissTimerTask(Handler handler) {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Shows the drawable and starts the animation on the view. The drawable id is stored as the
     * view's tag, so callers can tell which image is shown.
     */
    public static void imageViewAnimated(ImageView imageView, int drawableId, Animation animation) {
        imageView.setImageResource(drawableId);
        imageView.setTag(drawableId);
        imageView.startAnimation(animation);
    }
}
