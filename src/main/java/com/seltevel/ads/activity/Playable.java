/*
 * Shows a playable ad in a full-screen WebView whose page scripts reach native code through a
 * DapiBridge registered as "nativeBridge", and runs a 15-second countdown before the ad can be
 * closed without a confirm prompt. onCreate reads links and tracker events from the ad model,
 * binds the close and pop-up views, builds the bridge and WebView, and loads the playable link;
 * onPageFinished then sends the screen size and marks the bridge ready. The countdown runs only
 * after startTimer posts update_playable_timer, which then reposts itself every second on the
 * main-thread handler until the ad completes. Closing before completion shows a pop-up that
 * freezes the countdown, and the closed flag makes sendCloseEvent's teardown and close tracking
 * run once.
 */
package com.seltevel.ads.activity;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seltevel.R;
import com.seltevel.ads.models.DapiBridge;
import com.seltevel.events.EventDispatcher;
import com.seltevel.utils.Data;
import com.seltevel.utils.Logger;

import java.io.File;

public class Playable extends AdActivityBase {
    private DapiBridge dapi_bridge;
    private WebView playable_view;
    private TextView progress_text;
    private ProgressBar progress_bar;
   ImageView btn_close;
   ImageView btn_close_bg;
    private ImageView pop_up;
    private ImageView pop_up_bg;
    private ImageView pop_up_btn_close;
    private ImageView pop_up_btn_continue;

    private String link_to_playable;

    /**
     * Milliseconds of counted play time, excluding time spent paused or with the pop-up open; the
     * ad completes when this reaches 15000.
     */
    private double elapsed_time;
    /**
     * Wall-clock time of the last tick, used to measure the delta added to elapsed_time on the
     * next tick.
     */
    private long ad_last_update_timestamp;
    /**
     * Set by the first sendCloseEvent call so the bridge, WebView and close tracking are torn down
     * once even if back, the pop-up and onDestroy all reach it.
     */
    private boolean closed = false;
    /**
     * Set by onAdComplete; onClick reads it to choose between closing at once and showing the
     * confirm pop-up.
     */
    private boolean completed = false;

    private boolean paused;
    /**
     * Counts paused one-second ticks while the app is in the foreground; onPause and onResume both
     * reset it to 0.
     */
    private int current_kill_count;

    private boolean is_pop_up_visible = false;

    private Handler handler;

    /**
     * One tick of the countdown; every path that does not end the ad reposts it 1000 ms later on
     * the main-thread handler.
     */
    Runnable update_playable_timer = new Runnable() {
        @Override
        public void run() {
            // Refreshing the timestamp on every frozen tick keeps the time spent on the pop-up out
            // of elapsed_time once counting resumes.
            if(is_pop_up_visible == true){
                ad_last_update_timestamp = System.currentTimeMillis();
                handler.postDelayed(update_playable_timer, 1000);
                return;
            }

            if(paused == true){
                ad_last_update_timestamp = System.currentTimeMillis();

                // Only foreground ticks count, so a backgrounded app can stay paused indefinitely;
                // with the count starting at 0, the 151st foreground tick reports an error and
                // finishes, roughly 150 seconds after the pause.
                if(Data.inForeground(getApplicationContext()) == true){
                    if(current_kill_count >= 150){
                        EventDispatcher.playableError("Failed to resume");
                        finish();
                        return;
                    }
                    current_kill_count++;
                }
                handler.postDelayed(update_playable_timer, 1000);
                return;
            }

            // The measured wall-clock delta is added rather than a fixed 1000, so late handler
            // posts do not slow the countdown.
            elapsed_time += System.currentTimeMillis() - ad_last_update_timestamp;
            ad_last_update_timestamp = System.currentTimeMillis();

            // Fraction of the 15-second run; for example elapsed 4500 ms gives 0.3, sent to the
            // bar as 300.
            double progress = elapsed_time / 15000.0d;

            progress_bar.setProgress((int)(progress * 1000.0d));

            // The cast applies before the division, so this is integer seconds: elapsed 4500 gives
            // (15000 - 4500 + 1000) = 11500, then 11500 / 1000 = 11.
            progress_text.setText(String.valueOf((int)(15000.0d - elapsed_time + 1000 ) / 1000));

            // No repost on this path, so the timer stops for good once the ad completes.
            if(progress >= 1){
                onAdComplete();
                return;
            }
            handler.postDelayed(update_playable_timer, 1000);
        }
    };

    @Override
    public void onBackPressed() {
        // Closes the bridge and WebView and records the close before the default back handling
        // finishes the activity.
        sendCloseEvent();
        super.onBackPressed();
    }

    @Override
    @SuppressLint({"AddJavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the inherited link and event fields from the ad model before any views are set up.
        link_to_playable = this.ad_model.getPlayableLink();

        url_store = this.ad_model.getClickThroughLink();
        url_web =  this.ad_model.getClickThroughAlternativeLink();
        event_impression = this.ad_model.getTracker().getEventLink("base_ad_impression");
        event_open = this.ad_model.getTracker().getEventLink("open");
        event_close = this.ad_model.getTracker().getEventLink("close");
        event_error = this.ad_model.getTracker().getEventLink("base_ad_error");
        handler = new Handler(Looper.getMainLooper());
        event_click = ad_model.getTracker().getEventLink("base_ad_click");
        referrer = ad_model.getVastModel().getReferrer();

        if(Data.isTablet(this)) {
            setContentView(R.layout.activity_playable_phone_default);
        } else {
            setContentView(R.layout.activity_playable_phone_default);
        }

        // finish() only schedules the activity to end, so if either init step bails out, onCreate
        // still continues with the remaining setup.
        initCloseButtonViews();
        initPopUpViews();

        // The bridge must exist before initWebView, which registers it as the page's JavaScript
        // interface.
        dapi_bridge = new DapiBridge(this);

        playable_view = initWebView();

        playable_view.loadUrl(link_to_playable);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        trackEvent(1, 5);
        trackEvent(2, 5);
    }

    @Override
    protected void onDestroy() {
        // Dropping pending ticks keeps the runnable from touching views after the activity is
        // gone.
        handler.removeCallbacks(update_playable_timer);
        sendCloseEvent();

        // The playable link is treated as a local file path and deleted off the main thread at
        // minimum priority; File.delete just returns false if nothing exists at that path.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(link_to_playable);
                file.delete();
            }});
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer keeps ticking while paused but adds no time; the page is told it is no longer
        // viewable.
        paused = true;
        current_kill_count = 0;
        dapi_bridge.setViewable(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        current_kill_count = 0;
        dapi_bridge.setViewable(true);
        // Immersive full-screen flags are reapplied on every resume.
        hideUI();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Sends the new display size to the page after rotation or other configuration changes.
        sendResizeEvent();
    }

    /**
     * Any of the four close-area views: once the ad has completed this closes the activity, before
     * that it opens the confirm pop-up.
     */
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.playable_default_progress_bar_bg
                || id == R.id.playable_default_progress_bar
                || id == R.id.playable_default_btn_close_x
                || id == R.id.playable_default_progress_text){
            if(completed == true){
                sendCloseEvent();
                finish();
            } else {
                showPopUp();
            }
        }
    }

    /**
     * Delegates to the inherited openStore with the same second argument used for every trackEvent
     * call here.
     */
    public void openStoreLinkFromJavascript(){
        openStore(5);
    }

    private void initCloseButtonViews(){
        paused = false;
        btn_close = findViewById(R.id.playable_default_btn_close_x);
        btn_close_bg = findViewById(R.id.playable_default_progress_bar_bg);
        progress_bar = findViewById(R.id.playable_default_progress_bar);
        progress_text = findViewById(R.id.playable_default_progress_text);

        // Every one of the four views is required; if any is missing the ad reports an error and
        // closes.
        if(btn_close == null || btn_close_bg == null || progress_bar == null || progress_text == null){
            EventDispatcher.playableError("btn_close, btn_close_bg, progress_bar or progress_text is null");
            sendCloseEvent();
            finish();
            return;
        }

        progress_bar.setProgress(0);
        progress_text.setVisibility(View.INVISIBLE);

        // Baseline for the first delta; startTimer resets it again so setup time is not counted.
        ad_last_update_timestamp = System.currentTimeMillis();
    }

    private void initPopUpViews(){
        pop_up_bg = findViewById(R.id.playable_default_pop_up_bg);
        pop_up = findViewById(R.id.playable_default_pop_up);
        pop_up_btn_close = findViewById(R.id.playable_default_pop_up_btn_close);
        pop_up_btn_continue = findViewById(R.id.playable_default_pop_up_btn_continue);

        if(pop_up_bg == null || pop_up == null || pop_up_btn_close == null || pop_up_btn_continue == null){
            EventDispatcher.playableError("pop_up_bg, pop_up, pop_up_btn_close or pop_up_btn_continue is null");
            sendCloseEvent();
            finish();
            return;
        }

        // The pop-up starts hidden; showPopUp reveals it and hidePopUp slides it back off screen.
        pop_up_bg.setVisibility(View.INVISIBLE);
        pop_up.setVisibility(View.INVISIBLE);
        pop_up_btn_close.setVisibility(View.INVISIBLE);
        pop_up_btn_continue.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the close X in place of the countdown and flips completed so the next close tap exits
     * directly.
     */
    private void onAdComplete(){
        EventDispatcher.playableCompleted();
        progress_bar.setVisibility(View.INVISIBLE);
        progress_text.setVisibility(View.INVISIBLE);
        btn_close.setVisibility(View.VISIBLE);

        completed = true;
    }

    private void hideUI() {
        View decorView = getWindow().getDecorView();

        // Sticky immersive mode hides the status and navigation bars while keeping the layout
        // stable when they briefly reappear.
        int uiOptions =
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        decorView.setSystemUiVisibility(uiOptions);
    }

    private WebView initWebView(){
        WebView wv = findViewById(R.id.playable_web_view);

        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Routes page console output to the app log; returning true marks the message as
                // handled.
                Logger.d("TutoAds", consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId() );
                return true;
            }
        });

        wv.setWebViewClient(new WebViewClient() {
            // Once the page has loaded it first gets the current screen size, then the bridge is
            // marked ready.
            public void onPageFinished(WebView view, String url) {
                sendResizeEvent();
                dapi_bridge.setReady(true);
            }
        });

        // JavaScript, DOM storage and file access let the page run from a local path, and media
        // may autoplay without a tap.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setAllowContentAccess(true);
        wv.getSettings().setAllowFileAccess(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Exposes the bridge to page scripts as window.nativeBridge.
        wv.addJavascriptInterface(this.dapi_bridge, "nativeBridge");

        return wv;
    }

    public WebView getWebView(){
        return playable_view;
    }

    private void sendResizeEvent(){
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // Pixel size for the current orientation, so a rotation sends swapped width and height.
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        dapi_bridge.resize(width, height);
    }

    private void sendCloseEvent(){
        // Later calls do nothing, so the bridge and WebView are destroyed once.
        if(closed == false){
            closed = true;
            dapi_bridge.destroy();
            playable_view.destroy();
            EventDispatcher.playableClosed();
            trackEvent(3, 5);
        }
    }

    /**
     * Resetting the timestamp first keeps the time before the start out of elapsed_time.
     */
    public void startTimer(){
        ad_last_update_timestamp = System.currentTimeMillis();
        handler.post(update_playable_timer);
    }

    private void showPopUp(){
        // Freezes the countdown until hidePopUp clears the flag.
        is_pop_up_visible = true;

        AlphaAnimation fade_animation = new AlphaAnimation(0.0f, 1.0f);
        fade_animation.setInterpolator(new DecelerateInterpolator());
        fade_animation.setDuration(250);

        pop_up_bg.startAnimation(fade_animation);

        pop_up_bg.setVisibility(View.VISIBLE);
        pop_up.setVisibility(View.VISIBLE);
        pop_up_btn_close.setVisibility(View.VISIBLE);
        pop_up_btn_continue.setVisibility(View.VISIBLE);

        pop_up_bg.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                hidePopUp();
            }
        });

        pop_up_btn_close.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                sendCloseEvent();
                finish();
            }
        });

        pop_up_btn_continue.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                hidePopUp();
            }
        });

        // Each part slides in from one full screen height above its resting place over 300 ms.
        slideVerticalAnimation(pop_up, -Data.getScreenHeight(this), 0, 300, false);
        slideVerticalAnimation(pop_up_btn_close, -Data.getScreenHeight(this), 0, 300, false);
        slideVerticalAnimation(pop_up_btn_continue, -Data.getScreenHeight(this), 0, 300, true);

        // Makes the pop-up views receive taps while shown; hidePopUp turns this off again.
        pop_up_bg.setClickable(true);
        pop_up.setClickable(true);
        pop_up_btn_close.setClickable(true);
        pop_up_btn_continue.setClickable(true);
    }

    private void hidePopUp() {
        // Ignores repeated hide requests, for example a background tap after the continue button
        // already closed it.
        if(is_pop_up_visible == false){
            return;
        }

        AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeAnimation.setInterpolator(new DecelerateInterpolator());
        fadeAnimation.setDuration(250);
        // The background becomes invisible only after its fade ends; the other three views stay
        // visible but remain parked one screen height up because the slide keeps its end position.
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                pop_up_bg.setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        pop_up_bg.startAnimation(fadeAnimation);

        slideVerticalAnimation(pop_up, 0, -Data.getScreenHeight(this), 300, false);
        slideVerticalAnimation(pop_up_btn_close, 0, -Data.getScreenHeight(this), 300, false);
        slideVerticalAnimation(pop_up_btn_continue, 0, -Data.getScreenHeight(this), 300, false);

        pop_up.setOnClickListener(null);
        pop_up_btn_close.setOnClickListener(null);
        pop_up_btn_continue.setOnClickListener(null);
        pop_up_bg.setClickable(false);
        pop_up.setClickable(false);
        pop_up_btn_close.setClickable(false);
        pop_up_btn_continue.setClickable(false);

        is_pop_up_visible = false;
    }

    /**
     * fromX and toX are used as the vertical start and end offsets in pixels, with no horizontal
     * movement; fillAfter keeps the view at toX after the animation ends.
     */
    public void slideVerticalAnimation(View v, int fromX, int toX, int duration, boolean bounce) {
        if (v == null) return;
        TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, fromX, toX);
        anim.setDuration(duration);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });
        v.startAnimation(anim);
    }
}
