/*
 * Process-wide singleton that shows intro overlays with the ShowcaseView library. The
 * "intro_running" preference gates all display, and the "intro_stage" counter, stored in the same
 * preferences, goes up once per step shown. An in-memory catalog of stages already shown keeps
 * each stage from repeating while the process lives. Each showIntro call hides the current overlay
 * and builds the next one. The close button or hideIntro sets "intro_running" to false, and
 * nothing in this class sets it back to true.
 */
package uk.co.zenvovik.premierleague.utils.intro;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.github.amlcurran.showcaseview.ShowcaseView;

import java.util.ArrayList;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.utils.CustomViewTarget;

public class IntroManager {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static IntroManager instance;

    /**
     * Loaded from preferences (0 when absent), raised once per shown step and written back after
     * each one.
     */
    private int mIntroStage;
    private Context mContext;
    private SharedPreferences mSharedPref;
    private ShowcaseView mView;
    /**
     * Held only in memory: it starts empty on each new process, while intro_stage persists.
     */
    private List<IntroStage> mIntroCatalog = new ArrayList<>();
    private int mButtonMargin;


    private IntroManager(Context context) {
        mContext = context;
        mSharedPref = mContext.getSharedPreferences("stickersSharedPrefs", Context.MODE_PRIVATE);
        mIntroStage = mSharedPref.getInt("intro_stage", 0);
        // intValue truncates, so 12 dp at density 2.625 is 31.5 and becomes 31.
        mButtonMargin = Float.valueOf(12*mContext.getResources().getDisplayMetrics().density).intValue();
    }

    /**
     * The context passed on the first call is the one kept. Context arguments in later calls are
     * ignored.
     */
    public static synchronized IntroManager getInstance(Context context) {
        if (instance == null) {
            instance = new IntroManager(context);
        }
        return instance;
    }

    public void showIntro(IntroData data) {
        // Defaults to false when unset, so no overlay appears until the flag is stored as true.
        boolean isIntroRunning = mSharedPref.getBoolean("intro_running", false);

        if (isIntroRunning) {
            // The check also records the stage, so the first call for a stage passes and later
            // calls for it return here.
            if (isIntroAlreadyShown(data)) {
                return;
            }

            //hide previous view
            if (mView != null) {
                // Only one overlay is kept in mView, so the previous one is hidden before it is
                // replaced.
                mView.hide();
            }

            mIntroStage++;


            showIntroView(data);

            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putInt("intro_stage", mIntroStage);
            // commit writes synchronously, so the new stage count is stored before this method
            // returns.
            editor.commit();
        }
    }


    private void showIntroView(IntroData data) {

        CustomViewTarget target;

        // A concrete view takes precedence, and the view id is used only when no view was set.
        if (data.getIntroView() != null) {
            target = new CustomViewTarget(data.getIntroView(), data.getXOffset(), data.getYOffset(), data.getIntroActivity());
        } else {
            target = new CustomViewTarget(data.getIntroViewId(), data.getXOffset(), data.getYOffset(), data.getIntroActivity());
        }

        ShowcaseView.Builder mViewBuilder = new ShowcaseView.Builder(data.getIntroActivity())
                .withHoloShowcase()
                .setStyle(R.style.CustomShowcaseTheme)
                .setTarget(target)
                .setContentText(data.getIntroTextResourceId());

        if (data.getIntroTitleResourceId() != 0) {
            mViewBuilder.setContentTitle(data.getIntroTitleResourceId());
        }

        mView = mViewBuilder.build();

        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lps.setMargins(mButtonMargin, mButtonMargin, mButtonMargin, mButtonMargin);
        // Places the close button at the top right, with the density-scaled margin on every side.
        mView.setButtonPosition(lps);
        mView.forceTextPosition(getShowcasePosition(data.getIntroStage()));
        mView.setDetailTextAlignment(Layout.Alignment.ALIGN_CENTER);
        mView.setTitleTextAlignment(Layout.Alignment.ALIGN_CENTER);
        // Closing any step clears the running flag, so later showIntro calls do nothing, even for
        // stages not yet shown.
        mView.overrideButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = mSharedPref.edit();
                editor.putBoolean("intro_running", false);
                editor.commit();
                mView.hide();
            }
        });
    }

    public void hideIntro() {
        if (mView != null) {
            mView.hide();
        }
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean("intro_running", false);
        editor.commit();
    }


    private boolean isIntroAlreadyShown(IntroData data) {
        // List.contains compares enum constants, so each stage appears at most once.
        if (mIntroCatalog.contains(data.getIntroStage())) {
            return true;
        } else {
            mIntroCatalog.add(data.getIntroStage());
        }
        return false;
    }

    // text position passed to ShowcaseView.forceTextPosition
    private int getShowcasePosition(IntroStage stage) {
        // Stages not listed, such as FRIENDS_INTRO or OFFERS_INTRO, fall to the default of 1.
        switch (stage) {
            case FRIEND_INTRO:
            case OFFER_INTRO:
            case FRIEND_BACK_INTRO:
            case OFFER_BACK_INTRO:
            case ALL_STICKERS_INTRO:
            case STICKER_INTRO:
            case PLACE_STICKER_INTRO:
            case FINISHING_INTRO:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * Counts distinct stages checked while the intro was running, including the ones that were
     * just shown.
     */
    public int getIntroCatalogSize(){
        return mIntroCatalog.size();
    }

}
