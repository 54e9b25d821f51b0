/*
 * Robolectric tests for the playable ad screen. Each test starts Playable with an AdModel whose
 * tracking links point at a local TrackingListener, so every tracking call can be read back as a
 * request path. setUp registers the app's TutoProvider, initialises the SDK with production id 42
 * on the "android" platform, and records every EventDispatcher callback in events, in order. The
 * tests then drive the page through the WebView shadow, press the screen's views, and check the
 * progress bar, pop-up, bridge messages, stored click and started activities.
 */
package com.seltevel.ads.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.seltevel.R;
import com.seltevel.TrackingListener;
import com.seltevel.ads.TutoAds;
import com.seltevel.ads.models.AdModel;
import com.seltevel.ads.models.DapiBridge;
import com.seltevel.ads.models.TrackerModel;
import com.seltevel.ads.models.VastModel;
import com.seltevel.events.EventDispatcher;
import com.seltevel.providers.TutoProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class PlayableTest {
  /**
   * STORE's id parameter, com.example.game, is the key the stored click is later looked up by; WEB
   * is the fallback that is opened when nothing resolves STORE.
   */
  private static final String PLAYABLE = "file:///ads/playable/index.html";
  private static final String STORE = "market://details?id=com.example.game";
  private static final String WEB = "https://store.example/game";

  /**
   * A new listener on a free port for each test, closed in tearDown.
   */
  private TrackingListener tracker;
  /**
   * Callback log that the assertions compare as lists, so order counts as well as content.
   */
  private final List<String> events = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    tracker = new TrackingListener();
    // The host creates the app's providers at its start
    Robolectric.setupContentProvider(TutoProvider.class, "com.seltevel.tutoprovider");
    // Production id "42" reappears as the stored click's production_app_id, and platform "android"
    // sends TutoAds.init down its trackAndroid branch.
    TutoAds.init(RuntimeEnvironment.getApplication(), "42", "android");
    EventDispatcher.setListener(new EventDispatcher.Listener() {
      public void onPlayableError(String message) { events.add("error " + message); }
      public void onPlayableCompleted() { events.add("completed"); }
      public void onPlayableClosed() { events.add("closed"); }
    });
  }

  @After
  public void tearDown() {
    tracker.close();
  }

  private ActivityController<Playable> launch() throws Exception {
    HashMap<String, String> links = new HashMap<>();
    // Each link name maps to a listener path of the same name, so the path of a request shows
    // which event fired.
    for (String name : new String[] {"base_ad_impression", "open", "close", "base_ad_error", "base_ad_click"}) {
      links.put(name, tracker.url("/" + name));
    }
    // "utm_source=seltevel" is the referrer that the store-click test expects to find stored.
    AdModel ad = new AdModel(PLAYABLE, STORE, WEB, new TrackerModel(links), new VastModel("utm_source=seltevel"));
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), Playable.class)
        .putExtra(AdActivityBase.EXTRA_AD_MODEL, ad);
    // setup() runs the lifecycle through resume, so the screen is showing when launch returns.
    ActivityController<Playable> controller = Robolectric.buildActivity(Playable.class, intent).setup();
    // Impression and open go out side by side
    assertEquals(Set.of("/base_ad_impression", "/open"), Set.of(tracker.next(5000), tracker.next(5000)));
    return controller;
  }

  /**
   * Ends loading by calling the registered WebViewClient directly, because the shadow WebView does
   * not load the page itself.
   */
  private static void finishLoading(Playable playable) {
    WebView web = playable.getWebView();
    shadowOf(web).getWebViewClient().onPageFinished(web, PLAYABLE);
  }

  @Test
  public void countsDownOnceThePageIsReadyThenTheCloseXClosesTheAd() throws Exception {
    Playable playable = launch().get();
    ShadowWebView web = shadowOf(playable.getWebView());
    assertEquals(PLAYABLE, web.getLastLoadedUrl());
    View close_x = playable.findViewById(R.id.playable_default_btn_close_x);
    ProgressBar bar = playable.findViewById(R.id.playable_default_progress_bar);

    // Three simulated seconds pass before the page finishes and the bar stays at 0, so the
    // countdown must wait for loading.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals(0, bar.getProgress());

    finishLoading(playable);
    // The timer reads the wall clock: the 15 s go by for real
    for (int i = 0; i < 25 && close_x.getVisibility() != View.VISIBLE; i++) {
      // Each round sleeps a real second and then runs one simulated second of main-looper tasks;
      // up to 25 rounds leave margin beyond the 15 s, and the loop ends as soon as the close X
      // appears.
      Thread.sleep(1000);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      // By the third round the bar must sit strictly between 0 and its maximum of 1000, which
      // shows progress moving mid-countdown.
      if (i == 2) assertTrue(bar.getProgress() > 0 && bar.getProgress() < 1000);
    }
    assertEquals(View.VISIBLE, close_x.getVisibility());
    assertEquals(1000, bar.getProgress());
    assertEquals(List.of("completed"), events);

    // The X must finish the screen, append closed after completed, and call the close link.
    close_x.performClick();
    assertTrue(playable.isFinishing());
    assertEquals(List.of("completed", "closed"), events);
    assertEquals("/close", tracker.next(5000));
  }

  @Test
  public void aTapBeforeTheEndShowsThePopUpWhichHidesOrCloses() throws Exception {
    Playable playable = launch().get();
    View pop_up_bg = playable.findViewById(R.id.playable_default_pop_up_bg);
    View pop_up_close = playable.findViewById(R.id.playable_default_pop_up_btn_close);
    assertEquals(View.INVISIBLE, pop_up_bg.getVisibility());

    // The bar background, the progress text and the bar itself should each open the pop-up; each
    // round here uses one of them.
    playable.findViewById(R.id.playable_default_progress_bar_bg).performClick();
    assertEquals(View.VISIBLE, pop_up_bg.getVisibility());
    playable.findViewById(R.id.playable_default_pop_up_btn_continue).performClick();
    // Hidden: its Close no longer answers
    pop_up_close.performClick();
    assertFalse(playable.isFinishing());

    // Second round: a tap on the dimmed background is expected to hide the pop-up as well, so
    // Close again does nothing.
    playable.findViewById(R.id.playable_default_progress_text).performClick();
    pop_up_bg.performClick();
    pop_up_close.performClick();
    assertFalse(playable.isFinishing());

    // Third round: Close on the shown pop-up finishes the screen with only a closed callback, with
    // no completed, and calls the close link.
    playable.findViewById(R.id.playable_default_progress_bar).performClick();
    pop_up_close.performClick();
    assertTrue(playable.isFinishing());
    assertEquals(List.of("closed"), events);
    assertEquals("/close", tracker.next(5000));
  }

  @Test
  public void theBridgePassesReadyVisibilityAndSizeToThePage() throws Exception {
    ActivityController<Playable> controller = launch();
    ShadowWebView web = shadowOf(controller.get().getWebView());
    // The ready message must report viewable true because the screen is resumed; the width value
    // is left unchecked.
    finishLoading(controller.get());
    assertTrue(web.getLastEvaluatedJavascript(),
        web.getLastEvaluatedJavascript().startsWith("window.dapiEvent && dapiEvent('ready', {\"viewable\":true,\"width\":"));

    // Pausing and resuming must each send one viewableChange carrying the new value.
    controller.pause();
    assertEquals("window.dapiEvent && dapiEvent('viewableChange', {\"viewable\":false});", web.getLastEvaluatedJavascript());
    controller.resume();
    assertEquals("window.dapiEvent && dapiEvent('viewableChange', {\"viewable\":true});", web.getLastEvaluatedJavascript());

    // A landscape qualifier followed by a configuration change alters the size, which must send
    // sizeChange.
    RuntimeEnvironment.setQualifiers("+land");
    controller.configurationChange();
    assertTrue(web.getLastEvaluatedJavascript().startsWith("window.dapiEvent && dapiEvent('sizeChange', {\"width\":"));
  }

  @Test
  public void aStoreClickFromThePageTracksStoresTheReferrerAndOpensTheStore() throws Exception {
    ActivityController<Playable> controller = launch();
    Playable playable = controller.get();
    finishLoading(playable);
    // The object registered under the name nativeBridge, called directly as the page would call
    // it.
    DapiBridge bridge = (DapiBridge) shadowOf(playable.getWebView()).getJavascriptInterface("nativeBridge");
    bridge.openStore();
    // Runs any tasks posted to the main looper before the effects are checked.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("/base_ad_click", tracker.next(5000));
    assertEquals(Uri.parse(STORE), shadowOf(playable).getNextStartedActivity().getData());
    // The stored click is looked up by STORE's id parameter, and production id "42" from setUp is
    // read back as the integer 42.
    try (Cursor c = playable.getContentResolver().query(TutoProvider.CONTENT_URI_AD_CLICKS, null,
        TutoProvider.TABLE_REFERRERS_ROW_BUNDLE_ID + "=?", new String[] {"com.example.game"}, null)) {
      assertTrue(c.moveToFirst());
      assertEquals("utm_source=seltevel", c.getString(c.getColumnIndex(TutoProvider.TABLE_REFERRERS_ROW_REFERRER)));
      assertEquals(42, c.getInt(c.getColumnIndex(TutoProvider.TABLE_REFERRERS_ROW_PRODUCTION_APP_ID)));
    }

    // No app takes the store link: the web link opens
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // With activity checking on, an Intent that no activity resolves throws
    // ActivityNotFoundException. Only the web link gets a resolver, so the store link fails and
    // openStore must fall back to WEB.
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "com.example.browser";
    browser.activityInfo.name = "Browser";
    shadowOf(playable.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), browser);
    bridge.openStore();
    assertEquals(Uri.parse(WEB), shadowOf(playable).getNextStartedActivity().getData());

    // Closed: the page's calls are no longer heard
    playable.onBackPressed();
    // After the back press the test expects no started activity and closed as the only callback.
    bridge.openStore();
    assertEquals(null, shadowOf(playable).getNextStartedActivity());
    assertEquals(List.of("closed"), events);

    // Closed before the end: the countdown stops with the screen while the game stays in front
    controller.pause().stop().destroy();
    // This process is listed as foreground and five simulated minutes pass; events must still hold
    // only closed, with no late completed.
    RunningAppProcessInfo game = new RunningAppProcessInfo("com.seltevel", Process.myPid(), null);
    game.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    shadowOf(playable.getSystemService(ActivityManager.class)).setProcesses(List.of(game));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
    assertEquals(List.of("closed"), events);
  }
}
