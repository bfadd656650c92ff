/*
 * Shows one downloaded comic episode. A background thread unpacks one archive per page into
 * `datas`, while touch input is blocked. After that, `readBook` starts reading, either in
 * full-page mode or in panel mode, which zooms into the rectangles listed in each page's commands.
 * Swipes go through `swiped` to `switchPanel` or `switchPage`, and both end in
 * `panelViewAnimation`. That method animates the active image and four mask views to targets that
 * `calulateNumbers` computes. `pageCount`, `panelCount`, `inPanelMode` and `activeImg` are the
 * shared reading position that every handler reads and changes. The position is saved as a
 * bookmark on pause, and analytics events are sent on resume and on each page change.
 */
package com.norvizo.whitemerakcomic.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.github.pwittchen.swipe.library.Swipe;
import com.github.pwittchen.swipe.library.SwipeListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataBookmark;
import com.norvizo.whitemerakcomic.data.DataComic;
import com.norvizo.whitemerakcomic.data.DataComicAnimation;
import com.norvizo.whitemerakcomic.data.DataComicCommand;
import com.norvizo.whitemerakcomic.data.DataComicSound;
import com.norvizo.whitemerakcomic.data.DataEpisode;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.lib.SpriteSheetAni;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

import rapid.decoder.BitmapDecoder;
import rapid.decoder.Quality;

public class ComicViewActivity extends AppCompatActivity {

    /**
     * `imgComic1` and `imgComic2` take turns holding the page by parity in `displayImage`. The
     * four masks are resized to frame the current panel.
     */
    ImageView imgComic1, imgComic2, maskTop, maskBot, maskleft, maskright;
    ImageView imgPointer, imgAudio, activeImg;
    /**
     * The screen size is read at creation and again in `calulateNumbers`. `maskHeight` and
     * `maskWidth` are set in `panelViewAnimation` and read later by its update listeners and end
     * listener.
     */
    int screenWidth, screenHeight, maskHeight, maskWidth;
    ValueAnimator maskingAnimHorizontal, maskingAnimVertical;
    TextViewPlus tvLoading, tvPageIndicator;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Outputs of `calulateNumbers`: the scale and the top-left position that put the current panel
     * in the centre of the screen.
     */
    float finalWidth, finalHeight, targetScale = 1.0f, targetX, targetY;
    private Tracker gaTracker;
    private CallbackManager callbackManager;
    AppEventsLogger logger;
    ShareDialog shareDialog;
    DataEpisode epData;
    Swipe swipe;
    /**
     * Wraps this activity. `unzip` uses it to reach the app-private directory of each series.
     */
    ContextWrapper cw = new ContextWrapper(this);
    /**
     * Stream state for the archive being unpacked. `unzip` clears it to null after each archive.
     */
    File directory, zipFile;
    ZipInputStream zin;
    FileInputStream fin;
    ZipEntry ze;
    Thread thread;
    Runnable runnableUnzip;
    /**
     * One entry per page archive, added in archive order, so archive `n` ends up at index `n - 1`,
     * the same index as `pageCount`.
     */
    ArrayList<DataComic> datas = new ArrayList<>();
    /**
     * Pointer counts of up to 20 touch events since the last swipe. A swipe acts only if at least
     * one count was recorded and none of them was 2, so a pinch is not taken as a page turn.
     */
    ArrayList<Integer> pointerCoints = new ArrayList<>();
    MediaPlayer mediaPlayer;
    /**
     * `pageCount` is zero-based. `panelCount` indexes the current page's commands and is -1 before
     * the first panel. `zipCount` is the one-based number of the archive being unpacked.
     * `soundPlayCount` counts completed plays of the current sound.
     */
    int pageCount = 0, panelCount = 0, zipCount = 1, soundPlayCount;
    boolean viewForward = true, inPanelMode = false, inEnglish;
    GestureDetector gestureDetector;
    /**
     * Measured size of the active image at scale 1. It is reused until `inPortrait` differs from
     * `currentOri`.
     */
    float widthOri = 0, heightOri = 0, lastScale = 1.0f;
    DataComicCommand panelCommand;
    byte[] byteArray;
    SpriteSheetAni ssAnimator;
    AlphaAnimation alphaAni;
    ImageView imgAni;
    private String screenName = "home/collection/";
    private String fromDownload = "0";
    /**
     * Labels for the page picker, one for each page of the episode.
     */
    private String[] skipPages;
    /**
     * `inCoverView` stays true until `startReading`, and while it is true the gestures, the page
     * picker and the language toggle do nothing.
     */
    Boolean inCoverView = true, inPortrait = true, currentOri = true, audioOn = true;
    /**
     * An id of 0 means no bookmark. `onCreate` fills it from the saved list, and `saveBookMark`
     * rewrites it.
     */
    DataBookmark bookMark = new DataBookmark(0, 0, 0, "", 0);
    DataComicSound currentDataSound;
    AnimatorSet animSet;
    ObjectAnimator scaleXAnim, scaleYAnim, transXAnim, transYAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comic_view);

        // Sets up sharing and the two analytics sinks used on page changes, on resume and on
        // share.
        shareDialog = new ShareDialog(this);
        callbackManager = CallbackManager.Factory.create();
        gaTracker = ((GATrackerApp) getApplication()).getDefaultTracker();
        logger = AppEventsLogger.newLogger(this);

        tvLoading = (TextViewPlus) findViewById(R.id.tvloading);
        tvPageIndicator = (TextViewPlus) findViewById(R.id.tvpageindicator);
        // `setLanguage` runs before `loading(true)` so the loading text appears in the chosen
        // font. `loading(true)` blocks all touches until unpacking ends.
        setLanguage();
        loading(true);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // These sizes scale every page bitmap to the screen width.
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // The intent must carry "epdata", because every step below reads it. Any "fromdownload"
        // extra, whatever its value, sets the flag to "1".
        epData = (DataEpisode) getIntent().getSerializableExtra("epdata");
        if (getIntent().hasExtra("fromdownload")) fromDownload = "1";

        screenName += epData.getSerieseng().toLowerCase() + "/ep" + epData.getNumber();

        // Copies the first saved bookmark whose id matches this episode. The episode id string
        // must parse as an integer here.
        ArrayList<DataBookmark> bookMarks = SaveData.getInstance(this).loadBookmark();
        if (bookMarks != null) {
            for (int i = 0; i < bookMarks.size(); i++) {
                if (bookMarks.get(i).getId() == Integer.parseInt(epData.getId())) {
                    bookMark.setId(bookMarks.get(i).getId());
                    bookMark.setPage(bookMarks.get(i).getPage());
                    bookMark.setPanel(bookMarks.get(i).getPanel());
                    bookMark.setInPanelMode(bookMarks.get(i).getInPanelMode());
                    bookMark.setSeriesEng(bookMarks.get(i).getSeriesEng());
                    bookMark.setNumber(bookMarks.get(i).getNumber());
                    break;
                }
            }
        }

        // protected episodes block screenshots
        if (epData.getSecurity() > 0)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        imgComic1 = (ImageView) findViewById(R.id.img1);
        imgComic2 = (ImageView) findViewById(R.id.img2);
        maskTop = (ImageView) findViewById(R.id.masktop);
        maskBot = (ImageView) findViewById(R.id.maskbot);
        maskleft = (ImageView) findViewById(R.id.maskleft);
        maskright = (ImageView) findViewById(R.id.maskright);
        imgAni = (ImageView) findViewById(R.id.imgAni);
        imgPointer = (ImageView) findViewById(R.id.imgpointer);
        imgAudio = (ImageView) findViewById(R.id.imgaudio);


        // The audio toggle is shown only for episodes whose audio value is above zero.
        if (epData.getAudio() > 0)
            imgAudio.setVisibility(View.VISIBLE);

        // Scales the stored cover to the screen width and keeps its aspect ratio. Example: an
        // 800x1200 cover on a 1080-wide screen becomes 1080x1620, since 1200 * 1080 / 800 = 1620
        // in integer maths.
        Bitmap bm = LazyCode.loadImageFromStorage(this, epData.getSerieseng(), epData.getNumber() + "/cover");
        if (bm != null)
            imgComic1.setImageBitmap(Bitmap.createScaledBitmap(bm, screenWidth, bm.getHeight() * screenWidth / bm.getWidth(), true));

        // One label for each page, from "Page No: 1" to "Page No: N", where N is the episode's
        // page count.
        skipPages = new String[Integer.parseInt(epData.getPage())];
        for (int i = 0; i < Integer.parseInt(epData.getPage()); i++)
            skipPages[i] = "Page No: " + (i + 1);

        // Any saved language other than "english" makes the reader prefer the `bmMm` bitmap when a
        // page has one.
        String lan = SaveData.getInstance(this).get("language");
        if (lan.matches("english"))
            inEnglish = true;
        else
            inEnglish = false;
        swipe = new Swipe();
        gestureDetector = new GestureDetector(this, new GestureListener());
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());
        // Shows the progress for archive 1 before the thread starts.
        setLoadingText();
        // A subscription episode with no current subscription never unpacks. Only the renewal
        // dialog is shown.
        if (epData.getSubcribe() && !isSubHas()) {
            requestSubExtend();
        } else {
            // `unzip` moves on to each later archive by calling `thread.run()`, which runs this
            // same runnable again on the calling thread, nested inside the current call.
            runnableUnzip = new Runnable() {
                @Override
                public void run() {
                    unzip();
                }
            };

            // Unpacking starts one second after creation, on a new thread made in `processUnzip`.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    processUnzip();
                }
            }, 1000);
        }
    }

    /**
     * Compares whole days counted from the epoch, so the end day itself still counts. Example: end
     * day 19001 and today 19000 give 1, so true. End day 18999 gives -1, so false. With no saved
     * end date the result is false.
     */
    private Boolean isSubHas() {
        String subEndDate = SaveData.getInstance(this).get("subcribe");
        if (!subEndDate.matches("")) {
            Date dateEnd = LazyCode.StringToDate(subEndDate);
            Date dateToday = Calendar.getInstance().getTime();
            long diff = dateEnd.getTime() / 86400000 - dateToday.getTime() / 86400000;
            int diffInDays = (int) diff;
            if (diffInDays >= 0)
                return true;
            else
                return false;
        } else
            return false;
    }

    /**
     * "extend" closes this screen and opens the subscription screen. "cancel", back, or a tap
     * outside the dialog all close the reader through `quit`.
     */
    private void requestSubExtend() {
        new MaterialDialog.Builder(ComicViewActivity.this)
                .title("Expired Duration")
                .content("Please extend your subscription to continue.")
                .positiveText("extend")
                .negativeText("cancel")
                .backgroundColor(ContextCompat.getColor(ComicViewActivity.this, R.color.blackalmost))
                .contentColor(ContextCompat.getColor(ComicViewActivity.this, R.color.graylight))
                .titleColor(ContextCompat.getColor(ComicViewActivity.this, R.color.graylight))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        gotoSubcription();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        quit(null);
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        quit(null);
                    }
                })
                .show();
    }

    /**
     * Creates a new thread on each call and keeps it in `thread`, which `unzip` later uses to
     * continue or to stop.
     */
    public void processUnzip() {
        thread = new Thread(runnableUnzip);
        thread.start();
    }

    /**
     * With a bookmark, the reader asks whether to resume. In Myanmar mode the question and the
     * message use the localized text with the zawgyi.ttf face. "Yes" restores the saved page and
     * panel. "No", or dismissing the dialog, starts from the current `pageCount`, which is still 0
     * on the cover. `startReading` reads `datas`, so it needs unpacking to be finished, and touch
     * is blocked until then.
     */
    public void readBook(View view) {
        if (bookMark.getId() > 0) {
            String ques = "Check Point";
            String msg = "Do you want to continue reading from where you left?";
            String typefacePath = "centurygothic.TTF";

            if (SaveData.getInstance(this).get("language").matches("myanmar")) {
                ques = "\u1001\u103a\u1000\u1039\u1015\u102d\u103c\u1033\u1004\u1039\u1037";
                msg = "\u101e\u1004\u1039 \u1016\u1010\u1039\u101c\u1000\u1039\u1005\u1031\u1014\u101b\u102c\u1019\u103d \u1006\u1000\u1039\u101c\u1000\u1039\u1016\u1010\u1039\u1090\u1088\u108f\u102d\u102f\u102f\u1004\u1039\u1015\u102b\u101e\u100a\u1039";
                typefacePath = "zawgyi.ttf";
            }
            new MaterialDialog.Builder(ComicViewActivity.this)
                    .title(ques)
                    .content(msg)
                    .typeface(typefacePath, typefacePath)
                    .positiveText("Yes")
                    .negativeText("No")
                    .positiveColor(ContextCompat.getColor(ComicViewActivity.this, R.color.red))
                    .negativeColor(ContextCompat.getColor(ComicViewActivity.this, R.color.graymedium))
                    .backgroundColor(ContextCompat.getColor(ComicViewActivity.this, R.color.blackalmost))
                    .contentColor(ContextCompat.getColor(ComicViewActivity.this, R.color.graylight))
                    .titleColor(ContextCompat.getColor(ComicViewActivity.this, R.color.graylight))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            pageCount = bookMark.getPage();
                            panelCount = bookMark.getPanel();
                            startReading();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            startReading();
                        }
                    })
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            startReading();
                        }
                    }).show();
        } else {
            startReading();
        }
    }

    /**
     * Ends the cover view. It shows the masks, removes the touch hint that `loading(false)`
     * started, and draws the chosen page into `imgComic1` with a centred pivot for pinch zoom.
     */
    private void startReading() {
        maskTop.setVisibility(View.VISIBLE);
        maskBot.setVisibility(View.VISIBLE);
        maskright.setVisibility(View.VISIBLE);
        maskleft.setVisibility(View.VISIBLE);
        if (SaveData.getInstance(ComicViewActivity.this).get("language").matches("myanmar"))
            tvPageIndicator.setText("pmrsufESm " + (pageCount + 1));
        else
            tvPageIndicator.setText("Page " + (pageCount + 1));
        if (imgPointer != null)
            imgPointer.setVisibility(View.GONE);
        if (ssAnimator != null) {
            ssAnimator.destroy();
            ssAnimator = null;
        }
        inCoverView = false;
        System.gc();
        // Falls back to the English bitmap when the page has no `bmMm`, even in Myanmar mode.
        if (!inEnglish && datas.get(pageCount).bmMm != null)
            imgComic1.setImageBitmap(Bitmap.createScaledBitmap(datas.get(pageCount).bmMm, screenWidth, datas.get(pageCount).bmMm.getHeight() * screenWidth / datas.get(pageCount).bmMm.getWidth(), true));
        else
            imgComic1.setImageBitmap(Bitmap.createScaledBitmap(datas.get(pageCount).bmEng, screenWidth, datas.get(pageCount).bmEng.getHeight() * screenWidth / datas.get(pageCount).bmEng.getWidth(), true));
        activeImg = imgComic1;
        activeImg.setPivotX(activeImg.getWidth() / 2);
        activeImg.setPivotY(activeImg.getHeight() / 2);

        // `switchMode` flips `inPanelMode`, and on entering panel mode `switchPanel(true)` adds
        // one to `panelCount`. A bookmark saved in panel mode therefore decrements first: saved
        // panel 3 goes to 2, then back to 3. A full-page bookmark sets the flag to true so that
        // the flip lands on full page. With no bookmark, -1 becomes panel 0, so new readers start
        // in panel mode.
        if (bookMark.getId() > 0) {
            if (bookMark.getInPanelMode() == 1) {
                panelCount--;
                switchMode();
            } else {
                inPanelMode = true;
                switchMode();
            }
        } else {
            panelCount = -1;
            switchMode();
        }

        // Left and up swipes move forward. Right and down swipes move back. After every swipe the
        // pointer record is replaced with an empty list, whether or not the swipe acted.
        swipe.addListener(new SwipeListener() {
            @Override
            public void onSwipingLeft(MotionEvent event) {

            }

            @Override
            public void onSwipedLeft(MotionEvent event) {
                if (!pointerCoints.contains(2) && pointerCoints.size() > 0)
                    swiped(true);
                pointerCoints = null;
                pointerCoints = new ArrayList<Integer>();
            }

            @Override
            public void onSwipingRight(MotionEvent event) {

            }

            @Override
            public void onSwipedRight(MotionEvent event) {
                if (!pointerCoints.contains(2) && pointerCoints.size() > 0)
                    swiped(false);
                pointerCoints = null;
                pointerCoints = new ArrayList<Integer>();
            }

            @Override
            public void onSwipingUp(MotionEvent event) {

            }

            @Override
            public void onSwipedUp(MotionEvent event) {
                if (!pointerCoints.contains(2) && pointerCoints.size() > 0)
                    swiped(true);
                pointerCoints = null;
                pointerCoints = new ArrayList<Integer>();
            }

            @Override
            public void onSwipingDown(MotionEvent event) {
            }

            @Override
            public void onSwipedDown(MotionEvent event) {
                if (!pointerCoints.contains(2) && pointerCoints.size() > 0)
                    swiped(false);
                pointerCoints = null;
                pointerCoints = new ArrayList<Integer>();
            }
        });
    }

    /**
     * Panel mode steps one panel at a time and full-page mode steps one page at a time.
     * `switchPanel` falls through to `switchPage` at either end of a page.
     */
    private void swiped(Boolean forward) {
        if (inPanelMode)
            switchPanel(forward);
        else
            switchPage(forward);
    }

    /**
     * Entering panel mode resets the image to scale 1 with the pivot and position at the top-left.
     * The targets from `calulateNumbers` are measured from that origin. Leaving panel mode stops
     * the panel's animation and sound, moves the pivot back to the centre for pinch zoom, and
     * zooms out to the whole page.
     */
    private void switchMode() {
        inPanelMode = !inPanelMode;

        if (inPanelMode) {
            activeImg.setScaleX(1);
            activeImg.setScaleY(1);
            activeImg.setPivotX(0);
            activeImg.setPivotY(0);
            activeImg.setX(0);
            activeImg.setY(0);

            switchPanel(true);
        } else {
            if (ssAnimator != null) {
                ssAnimator.destroy();
                ssAnimator = null;
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            activeImg.setPivotX(activeImg.getWidth() / 2);
            activeImg.setPivotY(activeImg.getHeight() / 2);
            panelViewAnimation(false);
        }
    }

    /**
     * Stops the previous panel's sprite and sound before it moves. Example: on a page with 4
     * commands, going forward from panel 3 gives 3 + 1 >= 4, so the next page opens. Going back
     * from panel 0 opens the previous page.
     */
    private void switchPanel(Boolean forward) {
        if (ssAnimator != null) {
            ssAnimator.destroy();
            ssAnimator = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        viewForward = forward;
        if (forward) {
            if (panelCount + 1 >= datas.get(pageCount).commands.size())
                switchPage(true);
            else {
                panelCount++;
                panelCommand = datas.get(pageCount).commands.get(panelCount);
                panelViewAnimation(true);
            }
        } else {
            if (panelCount <= 0)
                switchPage(false);
            else {
                panelCount--;
                panelCommand = datas.get(pageCount).commands.get(panelCount);
                panelViewAnimation(true);
            }
        }
    }

    /**
     * Zooms out to the whole page before changing it. Forward past the last page opens the rating
     * screen and leaves `pageCount` as it was. Backward on page 0 only zooms out.
     */
    private void switchPage(Boolean forward) {
        viewForward = forward;

        activeImg.setScaleX(1);
        activeImg.setScaleY(1);
        activeImg.setPivotX(0);
        activeImg.setPivotY(0);
        activeImg.setX(0);
        activeImg.setY(0);
        panelViewAnimation(false);
        if (forward) {
            if (pageCount + 1 >= Integer.parseInt(epData.getPage())) {
                showPageEnd();
                return;
            }
            pageCount++;
            displayImage();
        } else {
            if (pageCount <= 0)
                return;
            pageCount--;
            displayImage();
        }
        if (SaveData.getInstance(ComicViewActivity.this).get("language").matches("myanmar"))
            tvPageIndicator.setText("pmrsufESm " + (pageCount + 1));
        else
            tvPageIndicator.setText("Page " + (pageCount + 1));

        // Both branches end in `switchPanel(true)`, which adds one. Forward uses -1, so the page
        // opens at panel 0. Backward uses size - 2, so with 5 commands it lands on the last panel,
        // 4.
        if (inPanelMode) {
            if (viewForward)
                panelCount = -1;
            else
                panelCount = datas.get(pageCount).commands.size() - 2;
            switchPanel(true);
        }

        // Appends a page and mode segment to `screenName`, m1 for panel mode and m2 for full page,
        // then reports the screen view and a "read_mode" event.
        if (inPanelMode)
            screenName += "/p" + (pageCount + 1) + "/m1";
        else
            screenName += "/p" + (pageCount + 1) + "/m2";

        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
        Bundle params = new Bundle();
        if (inPanelMode)
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "panel");
        else
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "full");
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, epData.getSerieseng().toLowerCase() + "-" + epData.getNumber());
        logger.logEvent("read_mode", params);
    }

    /**
     * Sets `pageCount` one step past the choice and calls `switchPage` in the direction that steps
     * back onto it. Example: choosing index 2 while on page 5 sets 3 and goes back to 2. Choosing
     * index 4 while on page 1 sets 3 and goes forward to 4. Choosing the current page goes through
     * the forward branch and reloads it.
     */
    public void showSkipPages(View view) {
        if (inCoverView) return;
        new MaterialDialog.Builder(ComicViewActivity.this)
                .title("Pages")
                .items(skipPages)
                .itemsColor(ContextCompat.getColor(ComicViewActivity.this, R.color.graylight))
                .backgroundColor(ContextCompat.getColor(ComicViewActivity.this, R.color.blackalmost))
                .contentColor(ContextCompat.getColor(ComicViewActivity.this, R.color.graylight))
                .titleColor(ContextCompat.getColor(ComicViewActivity.this, R.color.white))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                        if (pageCount > which) {
                            panelCount = -1;
                            pageCount = which + 1;
                            switchPage(false);
                        } else {
                            panelCount = -1;
                            pageCount = which - 1;
                            switchPage(true);
                        }
                    }
                })
                .show();
    }

    /**
     * Only requests the orientation. `onConfigurationChanged` adjusts the view when the activity
     * receives the change.
     */
    public void flipView(View view) {
        inPortrait = !inPortrait;
        if (!inPortrait)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Logs the share with both analytics sinks, then shares two photos through the native share
     * dialog: the episode cover and the bundled `ads` drawable.
     */
    public void shareOnFb(View view) {
        gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory("share")
                .setAction("facebook")
                .setLabel(epData.getSerieseng().toLowerCase() + "/ep" + epData.getNumber())
                .build());

        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "facebook");
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, epData.getSerieseng().toLowerCase() + "-" + epData.getNumber());
        logger.logEvent("share", params);

        SharePhoto photo1, photo2;
        Bitmap imagePhoto = LazyCode.loadImageFromStorage(ComicViewActivity.this, epData.getSerieseng(), epData.getNumber() + "/cover");
        if (imagePhoto != null)
            photo1 = new SharePhoto.Builder()
                    .setBitmap(imagePhoto).setCaption("Example Press")
                    .build();
        else {
            // Without a stored cover, it builds a URL from the `s3_link` string: the lowercase
            // series name with all whitespace removed, the episode number, then "/cover.jpg".
            // Example: series "Blue Moon", episode 3 gives "bluemoon/3/cover.jpg" after the
            // prefix.
            String coverPath = getResources().getString(R.string.s3_link) + (epData.getSerieseng().toLowerCase().replaceAll("\\s+", "")) + "/" + epData.getNumber() + "/cover.jpg";

            photo1 = new SharePhoto.Builder()
                    .setImageUrl(Uri.parse(coverPath))
                    .setCaption("Example Press")
                    .build();
        }
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ads);
        photo2 = new SharePhoto.Builder()
                .setBitmap(bitmap)
                .setCaption("Example Press")
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo1)
                .addPhoto(photo2)
                .build();
        shareDialog.show(content, ShareDialog.Mode.NATIVE);
    }

    /**
     * Changes only the language of the displayed page. The saved language setting stays the same.
     * A page with no `bmMm` shows the English bitmap either way.
     */
    public void changeLanugage(View view) {
        if (inCoverView) return;
        inEnglish = !inEnglish;
        if (!inEnglish && datas.get(pageCount).bmMm != null)
            activeImg.setImageBitmap(Bitmap.createScaledBitmap(datas.get(pageCount).bmMm, screenWidth, datas.get(pageCount).bmMm.getHeight() * screenWidth / datas.get(pageCount).bmMm.getWidth(), true));
        else
            activeImg.setImageBitmap(Bitmap.createScaledBitmap(datas.get(pageCount).bmEng, screenWidth, datas.get(pageCount).bmEng.getHeight() * screenWidth / datas.get(pageCount).bmEng.getWidth(), true));
    }

    /**
     * When `panelMode` is false, the targets are scale 1, no masks and position 0. In landscape
     * the image is shifted by half the stored `screenWidth`, matching the full-page offset in
     * `onConfigurationChanged`. When true, the targets come from `calulateNumbers`.
     */
    private void panelViewAnimation(Boolean panelMode) {
        if (!panelMode) {
            targetScale = 1f;
            maskHeight = 0;
            maskWidth = 0;
            targetY = 0;
            targetX = 0;
            if (!inPortrait)
                targetX = screenWidth / 2;
        } else {
            calulateNumbers();
            // Each mask covers half of the space the zoomed panel leaves empty. Example: a
            // 1080x1920 screen, a 1080x1620 image, a width divisor of 2, a height divisor of 3 and
            // a scale of 2 give a panel 1080 high on screen. That makes `maskHeight` (1920 - 1080)
            // / 2 = 420 and `maskWidth` 0.
            maskHeight = (int) ((screenHeight - heightOri * targetScale / panelCommand.getHeight()) / 2);
            maskWidth = (int) ((screenWidth - widthOri * targetScale / panelCommand.getWidth()) / 2);

            // Pivots in the middle of the screen keep the masks centred along their long sides.
            maskTop.setPivotX(screenWidth / 2);
            maskBot.setPivotX(screenWidth / 2);
            maskleft.setPivotY(screenHeight / 2);
            maskright.setPivotY(screenHeight / 2);
        }

        // Animates from the masks' current measured size to the target. The bottom mask ends
        // `maskHeight / 15` shorter than the top mask: 420 gives 392.
        maskingAnimVertical = ValueAnimator.ofInt(maskTop.getMeasuredHeight(), maskHeight);
        maskingAnimVertical.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                maskTop.getLayoutParams().height = val;
                maskTop.requestLayout();

                if (maskHeight >= 0) {
                    maskBot.getLayoutParams().height = val - maskHeight / 15;
                } else {
                    maskBot.getLayoutParams().height = val;
                }
                maskBot.requestLayout();
            }
        });
        // The right mask always takes the same width as the left mask.
        maskingAnimHorizontal = ValueAnimator.ofInt(maskleft.getMeasuredWidth(), maskWidth);
        maskingAnimHorizontal.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                maskleft.getLayoutParams().width = val;
                maskleft.requestLayout();
                if (maskWidth >= 0) {
                    maskright.getLayoutParams().width = val;
                } else {
                    maskright.getLayoutParams().width = val;
                }
                maskright.requestLayout();
            }
        });
        // The scale animators have only an end value, so they start from the current scale. The
        // position animators start from the current x and y.
        scaleXAnim = ObjectAnimator.ofFloat(activeImg, "scaleX", targetScale);
        scaleYAnim = ObjectAnimator.ofFloat(activeImg, "scaleY", targetScale);
        transXAnim = ObjectAnimator.ofFloat(activeImg, "x", activeImg.getX(), targetX);
        transYAnim = ObjectAnimator.ofFloat(activeImg, "y", activeImg.getY(), targetY);

        // A `getPanlmode()` of 0 gives a 400 ms move. Any other value jumps at once, and the end
        // listener then fades the image in over 100 ms.
        animSet = new AnimatorSet();
        if (epData.getPanlmode() == 0)
            animSet.setDuration(400);
        else
            animSet.setDuration(0);
        animSet.playTogether(scaleXAnim, scaleYAnim, transXAnim, transYAnim, maskingAnimVertical, maskingAnimHorizontal);
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Full-page moves end here, so panel sounds and sprites start only in panel mode.
                if (!inPanelMode) return;
                if (epData.getPanlmode() > 0) {
                    alphaAni = new AlphaAnimation(0f, 1f);
                    alphaAni.setDuration(100);
                    alphaAni.setFillAfter(true);
                    activeImg.startAnimation(alphaAni);
                }
                // With audio off, `currentDataSound` is cleared, so a tap cannot replay a sound
                // for this panel.
                if (audioOn) {
                    currentDataSound = datas.get(pageCount).checkHasSFX(panelCommand);
                    if (currentDataSound != null) {
                        playSFX(currentDataSound.temp, currentDataSound.playMode);
                    }
                } else {
                    currentDataSound = null;
                }
                // Places the sprite sheet over the panel: full screen width, top at the top mask's
                // edge, and height from the panel's aspect ratio. Example: a 540x540 panel gives
                // `aniH` = 540 * 1080 / 540 = 1080. If that is taller than the screen, the height
                // is fitted to the screen and the sprite is centred horizontally.
                DataComicAnimation currentAni = datas.get(pageCount).checkIsAni(panelCommand);
                if (currentAni != null) {
                    System.gc();
                    ssAnimator = new SpriteSheetAni(ComicViewActivity.this, imgAni, currentAni.bm, currentAni.totalFrames, currentAni.durationMs, currentAni.loop);
                    imgAni.setY(maskHeight);
                    imgAni.setX(0);
                    int aniW = screenWidth;
                    int aniH = (int) ((heightOri / panelCommand.getHeight()) * aniW / (widthOri / panelCommand.getWidth()));
                    if (aniH > screenHeight) {
                        aniH = screenHeight;
                        aniW = (int) ((widthOri / panelCommand.getWidth()) * aniH / (heightOri / panelCommand.getHeight()));
                        imgAni.setX(screenWidth / 2 - aniW / 2);
                    }
                    imgAni.getLayoutParams().width = aniW;
                    imgAni.getLayoutParams().height = aniH;
                    imgAni.requestLayout();
                    ssAnimator.play();
                } else {
                    if (ssAnimator != null) {
                        ssAnimator.destroy();
                        ssAnimator = null;
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animSet.start();
    }

    /**
     * Only swaps the icon and the flag. A sound that is already playing continues, and the flag
     * applies from the next panel's animation end.
     */
    public void switchAudio(View view) {
        audioOn = !audioOn;
        if (audioOn)
            imgAudio.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.iconcomicaudio, null));
        else
            imgAudio.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.iconcomicaudiodisable, null));
    }

    /**
     * Releases any previous player first. A `playMode` of 0 loops without end. A value `n` above 0
     * plays `n` times in total. Example: with 3, the first and second completions replay, and the
     * third releases the player and sets it to null. `onSingleTapConfirmed` needs that null before
     * it replays. If opening or preparing the file fails, no sound is played.
     */
    private void playSFX(File file, int playMode) {
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        try {
            FileInputStream inputStream = new FileInputStream(file);
            mediaPlayer.setDataSource(inputStream.getFD());
            mediaPlayer.prepare();
            mediaPlayer.start();

            if (playMode == 0) {
                mediaPlayer.setLooping(true);
            } else {
                soundPlayCount = 0;
                mediaPlayer.setLooping(false);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer player) {
                        soundPlayCount++;
                        if (soundPlayCount < playMode) {
                            try {
                                // A stopped `MediaPlayer` has to be prepared again before `start`
                                // will play it.
                                mediaPlayer.stop();
                                mediaPlayer.prepare();
                                mediaPlayer.start();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        } else {
                            if (mediaPlayer != null) {
                                mediaPlayer.setOnCompletionListener(null);
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }
                        }
                    }
                });
            }

        } catch (IOException ex) {

        }
    }

    /**
     * Runs on the UI thread. Even pages go to `imgComic1` and odd pages to `imgComic2`, and the
     * other view is handed over as the outgoing image. The transition's direction follows
     * `viewForward`, and it also receives the mode and the panel setting. In portrait both views
     * are reset to x 0, while landscape keeps its offset.
     */
    private void displayImage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView imgOld, imgNew;
                if (pageCount % 2 == 0) {
                    imgOld = imgComic2;
                    imgNew = imgComic1;
                    activeImg = imgComic1;
                } else {
                    imgOld = imgComic1;
                    imgNew = imgComic2;
                    activeImg = imgComic2;
                }

                imgNew.setVisibility(View.VISIBLE);
                if (inPortrait) {
                    imgOld.setX(0);
                    imgNew.setX(0);
                    activeImg.setX(0);
                }

                if (!inEnglish && datas.get(pageCount).bmMm != null)
                    LazyCode.ImageViewAnimatedChange(ComicViewActivity.this, imgOld, imgNew, Bitmap.createScaledBitmap(datas.get(pageCount).bmMm, screenWidth, datas.get(pageCount).bmMm.getHeight() * screenWidth / datas.get(pageCount).bmMm.getWidth(), true), viewForward, inPanelMode, epData.getPanlmode());
                else
                    LazyCode.ImageViewAnimatedChange(ComicViewActivity.this, imgOld, imgNew, Bitmap.createScaledBitmap(datas.get(pageCount).bmEng, screenWidth, datas.get(pageCount).bmEng.getHeight() * screenWidth / datas.get(pageCount).bmEng.getWidth(), true), viewForward, inPanelMode, epData.getPanlmode());
            }
        });
    }


    /**
     * Reads the screen size again, because orientation may have changed. It measures the image
     * again only on the first call or after `inPortrait` changes, and always takes the command for
     * `pageCount` and `panelCount`.
     */
    private void calulateNumbers() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        if (currentOri != inPortrait || (widthOri == 0 && heightOri == 0)) {
            widthOri = activeImg.getMeasuredWidth();
            heightOri = activeImg.getMeasuredHeight();
            currentOri = inPortrait;
        }

        panelCommand = datas.get(pageCount).commands.get(panelCount);
        // The panel's width and height in measured pixels. Example: a 1080x1620 image with
        // getWidth() 2 and getHeight() 3 gives a 540x540 panel.
        float panelWidth = widthOri / panelCommand.getWidth();
        float panelHeight = heightOri / panelCommand.getHeight();

        // Fits the panel to the screen width, then to the height if that makes it too tall.
        // Example: a 540x1080 panel on a 1080x1920 screen first gets 2160 high, which is more than
        // 1920. It is set to 1920 high and 1920 * 540 / 1080 = 960 wide.
        finalWidth = screenWidth;
        finalHeight = screenWidth * panelHeight / panelWidth;
        if (finalHeight > screenHeight) {
            finalHeight = screenHeight;
            finalWidth = screenHeight * panelWidth / panelHeight;
        }

        // Converts the fitted panel size into the size of the whole scaled image. Since panelWidth
        // is widthOri / getWidth(), this equals finalWidth * getWidth(). In the example 1080
        // becomes 2160, so targetScale is 2.
        finalWidth = finalWidth * widthOri / panelWidth;
        finalHeight = finalHeight * heightOri / panelHeight;

        targetScale = finalWidth / widthOri;

        // Centres the panel. A position of 0 puts the panel at the image's left edge. Otherwise
        // its left edge is the scaled width divided by `getPosX()`. Example: a scaled width of
        // 2160, `getPosX()` 2 and a panel 1080 wide give 540 - (1080 + 540) = -1080, so the panel
        // fills x 0 to 1080.
        if (panelCommand.getPosX() == 0) {
            targetX = screenWidth / 2 - (widthOri * targetScale / panelCommand.getWidth()) / 2;
        } else {
            targetX = screenWidth / 2 - ((widthOri * targetScale / panelCommand.getPosX()) + ((widthOri * targetScale) / panelCommand.getWidth()) / 2);
        }
        // The same rule applies vertically. In the `panelViewAnimation` example, a `getPosY()` of
        // 0 gives 960 - 540 = 420, the top mask's height, so the panel starts just under it.
        if (panelCommand.getPosY() == 0) {
            targetY = screenHeight / 2 - (heightOri * targetScale / panelCommand.getHeight()) / 2;
        } else {
            targetY = screenHeight / 2 - ((heightOri * targetScale / panelCommand.getPosY()) + ((heightOri * targetScale) / panelCommand.getHeight()) / 2);
        }
    }

    /**
     * Reads archive `zipCount` with the ".wmk" suffix from the episode's folder, inside the
     * series' private directory, and fills one `DataComic` from it. Entries are matched by
     * substring. ".txt" holds the commands. An image name with "eng" becomes the English page, and
     * one with "mm" becomes the Myanmar page; "eng" is checked first. Any other image becomes an
     * animation sheet registered under its entry name. ".mp3" is copied to a cache file. All other
     * entries are skipped.
     */
    public void unzip() {
        try {
            directory = cw.getDir(epData.getSerieseng(), Context.MODE_PRIVATE);
            zipFile = new File(directory, epData.getNumber() + "/" + zipCount + ".wmk");
            fin = new FileInputStream(zipFile.getPath());
            zin = new ZipInputStream(fin);
            ze = null;
            DataComic data = new DataComic();
            System.gc();
            while ((ze = zin.getNextEntry()) != null) {
                if (ze.getName().contains(".txt")) {
                    byteArray = IOUtils.toByteArray(zin);
                    data.setCommands(new String(byteArray, "UTF-8"));
                } else if (ze.getName().contains(".jpg") || ze.getName().contains(".jpeg") || ze.getName().contains(".png")) {
                    byteArray = IOUtils.toByteArray(zin);
                    if (ze.getName().contains("eng"))
                        data.bmEng = BitmapDecoder.from(byteArray, 0, byteArray.length).quality(Quality.MID).decode();
                    else if (ze.getName().contains("mm")) {
                        data.bmMm = BitmapDecoder.from(byteArray, 0, byteArray.length).quality(Quality.MID).decode();
                    } else {
                        data.setCommandsAni(ze.getName());
                        data.anis.add(BitmapDecoder.from(byteArray, 0, byteArray.length).quality(Quality.MID).decode());
                    }
                    // Clears the decoder's disk and memory caches after each image.
                    BitmapDecoder.clearDiskCache();
                    BitmapDecoder.destroyMemoryCache();

                } else if (ze.getName().contains(".mp3")) {
                    // The temp file's prefix is taken from characters 5 to 7 of the entry name, so
                    // a name shorter than 8 characters throws and ends in the corrupted-image
                    // alert. `deleteOnExit` removes the file only when the process exits normally.
                    File temp = File.createTempFile(ze.getName().substring(5, 8), "mp3", getCacheDir());
                    temp.deleteOnExit();
                    FileOutputStream fos = new FileOutputStream(temp);
                    int x;
                    // `ZipInputStream.read()` returns -1 at the end of the current entry, so only
                    // this entry's bytes are copied.
                    while ((x = zin.read()) != -1) {
                        fos.write(x);
                    }
                    fos.close();
                    data.setSoundData(temp);
                }
            }

            zin.closeEntry();
            zin.close();
            zin = null;
            fin.close();
            fin = null;
            byteArray = null;
            ze = null;
            directory = null;
            zipFile = null;
            datas.add(data);

            // Example: with 12 pages, archives 1 to 12 are read in order, into indices 0 to 11.
            // After the last one, `loading(false)` allows touch again.
            if (zipCount < Integer.parseInt(epData.getPage())) {
                zipCount++;
                setLoadingText();
                thread.run();
            } else {
                thread.interrupt();
                thread = null;
                loading(false);
            }
        } catch (Exception e) {
            // A missing or unreadable archive ends the unpacking; the reader is told and leaves,
            // since the remaining pages cannot be shown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing())
                        LazyCode.showAlertSimple(ComicViewActivity.this, "Image Corrupted!\nPlease Try Again!", new Runnable() {
                            @Override
                            public void run() {
                                quit(null);
                            }
                        }, false, true);
                }
            });
        }
    }

    /**
     * Posts to the UI thread, since the unpacking thread calls it. Enabling sets
     * `FLAG_NOT_TOUCHABLE` on the window, so taps reach no view until loading is disabled again.
     */
    private void loading(final Boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                    tvLoading.setVisibility(View.VISIBLE);
                } else {
                    tvLoading.setVisibility(View.GONE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    // Starts the hand-touch hint sprite on `imgPointer`, with a frame count of 6
                    // and a duration of 100 in the argument order used in `panelViewAnimation`.
                    // `startReading` destroys it.
                    ssAnimator = new SpriteSheetAni(ComicViewActivity.this, imgPointer, LazyCode.decodeBitmapFromResource(getResources(), R.drawable.sshandtouch, 80, 80), 6, Float.parseFloat("100"), 0);
                    ssAnimator.play();
                    if (SaveData.getInstance(ComicViewActivity.this).get("language").matches("myanmar"))
                        tvPageIndicator.setText("jyifqifNyD;NyD");
                    else
                        tvPageIndicator.setText("Loading Done");
                }
            }
        });
    }

    /**
     * Only the "myanmar" setting changes anything. It loads asset fonts into both text views and
     * sets their text in those fonts. Any other setting keeps the layout's fonts and text.
     */
    private void setLanguage() {
        if (SaveData.getInstance(ComicViewActivity.this).get("language").matches("myanmar")) {
            tvLoading.setCustomFont(ComicViewActivity.this, "fonts/winpinya.ttf");
            tvLoading.setText("jyifqifaeonf...");
            tvPageIndicator.setCustomFont(ComicViewActivity.this, "fonts/winsittway.ttf");
            tvPageIndicator.setText("jyifqifaeonf...");
        }
    }


    /**
     * Posted to the UI thread because `unzip` calls it from its thread. Example English text:
     * "Page: 3/12" while the third archive of twelve is being read.
     */
    private void setLoadingText() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SaveData.getInstance(ComicViewActivity.this).get("language").matches("myanmar"))
                    tvLoading.setText("jyifqifaeonf...\npmrsufESm - " + zipCount + " ^ " + epData.getPage());
                else
                    tvLoading.setText("Preparing...\nPage: " + zipCount + "/" + epData.getPage());
            }
        });
    }

    /**
     * Opens the rating screen on top of this one and leaves this one open, so back returns to the
     * last page.
     */
    private void showPageEnd() {
        Intent intent = new Intent(ComicViewActivity.this, RatingActivity.class);
        intent.putExtra("epdata", epData);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.stand_still);
    }

    /**
     * Saves only positions strictly between the first page and the last page. Any other position
     * deletes the episode's bookmark. Example: with 10 pages, `pageCount` 1 to 8 is saved, and 0
     * or 9 deletes it. `onPause` runs this even on the cover, where `pageCount` is 0.
     */
    private void saveBookMark() {
        if (pageCount < Integer.parseInt(epData.getPage()) - 1 && pageCount > 0) {
            bookMark.setId(Integer.parseInt(epData.getId()));
            bookMark.setPage(pageCount);
            bookMark.setPanel(panelCount);
            bookMark.setSeriesEng(epData.getSerieseng());
            bookMark.setNumber(Integer.parseInt(epData.getNumber()));
            if (inPanelMode)
                bookMark.setInPanelMode(1);
            else
                bookMark.setInPanelMode(0);
            SaveData.getInstance(this).saveBookmark(bookMark);
        } else {
            SaveData.getInstance(this).deleteBookmark(Integer.parseInt(epData.getId()));
        }
    }

    /**
     * When this activity is the root of its task, the book shelf for the series is started before
     * the subscription screen. The subscription screen is started last, so it is shown on top.
     */
    private void gotoSubcription() {
        ComicViewActivity.this.finish();
        Runtime.getRuntime().gc();
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MyBooksShelfActivity.class);
            intent.putExtra("series", epData.getSerieseng());
            startActivity(intent);
        }
        startActivity(new Intent(this, SubcriptionActivity.class));
    }

    /**
     * Finishes the activity in both branches, then requests garbage collection. Callers pass null
     * for the view.
     */
    public void quit(View v) {
        if (fromDownload.equals("0"))
            ComicViewActivity.this.finish();
        else
            ComicViewActivity.this.finish();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation first and quits only when the dialog's action runs.
        LazyCode.showAlertSimple(ComicViewActivity.this, "Stop Reading?", new Runnable() {
            @Override
            public void run() {
                quit(null);
            }
        }, true, false);
    }


    /**
     * Records the pointer count before the swipe library sees the event, so its callbacks can
     * reject two-finger gestures. The event is still passed on, which lets `onTouchEvent` run the
     * tap, scroll and pinch detectors.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (pointerCoints.size() < 20)
            pointerCoints.add(event.getPointerCount());

        if (!inCoverView)
            swipe.dispatchTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only two-finger events reach the pinch detector. The method always returns true, so the
        // activity keeps receiving the gesture.
        if (event.getPointerCount() == 2)
            scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return (true);
    }

    /**
     * Pinch zoom works only on a full page. Each scale callback moves the scale by a fixed 0.03 in
     * the pinch direction, whatever the factor. Shrinking snaps to 1 at or below 1. Growing stops
     * once the scale is above 2.0, so the steps from 1.0 end near 2.02.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (inPanelMode || inCoverView)
                return false;
            int mode;
            if (detector.getScaleFactor() < 1.0f) {
                mode = -1;
                if (activeImg.getScaleX() <= 1f || activeImg.getScaleY() <= 1f) {
                    activeImg.setScaleX(1);
                    activeImg.setScaleY(1);
                    return true;
                }
            } else {
                if (activeImg.getScaleX() > 2.0f || activeImg.getScaleY() > 2.0f)
                    return true;
                mode = 1;
            }
            activeImg.setScaleX((float) (activeImg.getScaleX() + (mode * 0.03)));
            activeImg.setScaleY((float) (activeImg.getScaleY() + (mode * 0.03)));
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Toggles between panel mode and full-page mode. Going from a full page into panel mode
         * picks the panel under the tap.
         */
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (inCoverView) return false;
            if (!inPanelMode) {
                panelCount = -1;
                for (int i = 0; i < datas.get(pageCount).commands.size(); i++) {
                    DataComicCommand p = datas.get(pageCount).commands.get(i);
                    // Each panel's rectangle in the view's unscaled pixels. Example: in a
                    // 1080-wide view, `getPosX()` 2 and a width divisor of 2 give a panel from x
                    // 540 to 1080.
                    float left = p.getPosX() == 0 ? 0 : (activeImg.getWidth() / p.getPosX());
                    float top = p.getPosY() == 0 ? 0 : (activeImg.getHeight() / p.getPosY());
                    float right = left + (activeImg.getWidth() / p.getWidth());
                    float bottom = top + (activeImg.getHeight() / p.getHeight());
                    if (event.getX() >= left && event.getX() <= right && event.getY() >= top && event.getY() <= bottom) {
                        // Uses i - 1 because switchMode then calls switchPanel(true), which adds
                        // one. A later matching panel overrides an earlier one, and with no match
                        // reading starts at panel 0. Panel bounds use the same divisor rule as
                        // calulateNumbers, where a position of 0 is the left or top edge.
                        panelCount = i - 1;
                    }
                }
            }
            switchMode();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (inCoverView) return false;
            if (inPanelMode) {
                if (ssAnimator != null && currentDataSound != null) {
                    if (ssAnimator.aniDone && mediaPlayer == null) {
                        ssAnimator.restart();
                        playSFX(currentDataSound.temp, currentDataSound.playMode);
                    }
                } else {
                    if (ssAnimator != null && ssAnimator.aniDone)
                        ssAnimator.restart();
                    if (currentDataSound != null && mediaPlayer == null)
                        playSFX(currentDataSound.temp, currentDataSound.playMode);
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            if (inCoverView) return false;
            if (inPanelMode) return false;
            if (activeImg.getScaleY() <= 1f || activeImg.getScaleX() <= 1f)
                return false;
            activeImg.setX(activeImg.getX() - distanceX);
            activeImg.setY(activeImg.getY() - distanceY);
            return true;
        }
    }


    @Override
    protected void onPause() {
        // Saves or deletes the bookmark each time the reader leaves the foreground.
        super.onPause();
        saveBookMark();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the sprite animation and releases the sound player so neither keeps running after
        // the screen closes.
        if (ssAnimator != null) {
            ssAnimator.destroy();
            ssAnimator = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onResume() {
        // Reports the screen view and a "read_mode" event on every resume, including the first.
        // This path tags full-page mode as m0, while `switchPage` uses m2.
        super.onResume();
        if (inPanelMode)
            screenName += "/p" + (pageCount + 1) + "/m1";
        else
            screenName += "/p" + (pageCount + 1) + "/m0";
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());

        Bundle modeParams = new Bundle();
        if (inPanelMode)
            modeParams.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "panel");
        else
            modeParams.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "full");
        modeParams.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, epData.getSerieseng().toLowerCase() + "-" + epData.getNumber());
        logger.logEvent("read_mode", modeParams);

        Bundle viewParams = new Bundle();
        viewParams.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "read");
        viewParams.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, epData.getSerieseng().toLowerCase() + "-" + epData.getNumber());
        logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, viewParams);
    }

    /**
     * On rotation in panel mode, the flag is cleared and `panelCount` is decremented, so that
     * `switchMode` re-enters panel mode on the same panel. The zoom is computed again from the new
     * display metrics. On a full page in landscape, both page views move right by half the stored
     * `screenWidth`, and in portrait they move back to 0.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (inPanelMode) {
                inPanelMode = false;
                panelCount--;
                switchMode();
            } else {
                imgComic1.setX(screenWidth / 2);
                imgComic2.setX(screenWidth / 2);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (inPanelMode) {
                inPanelMode = false;
                panelCount--;
                switchMode();
            } else {
                imgComic1.setX(0);
                imgComic2.setX(0);
            }
        }
    }

}
