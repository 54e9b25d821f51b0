/*
 * Robolectric tests for install reporting. InstallTracker is pointed at a local TrackingListener,
 * the SDK's start flag and settings are cleared before each test, and TutoAds.init starts
 * tracking. The Android path is fed through InstallReferrerClient.recordInstall, and the
 * custom-store path through clicks inserted into this app's own referrers provider. Each test
 * checks the exact report query, that a report goes out only once, or that no request arrives
 * within the wait.
 */
package com.seltevel.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.ReferrerDetails;
import com.seltevel.TrackingListener;
import com.seltevel.ads.TutoAds;
import com.seltevel.providers.TutoProvider;
import com.seltevel.utils.Data;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallTrackerTest {
  /**
   * The common start of every report: this package, com.seltevel, and production id 42.
   */
  private static final String REPORT = "/install?id=com.seltevel&production_app_id=42";

  private TrackingListener listener;
  private Context context;

  @Before
  public void setUp() throws Exception {
    listener = new TrackingListener();
    // The base ends in "?" so that the report parameters follow it directly, as REPORT shows.
    InstallTracker.setTrackingUrl(listener.url("/install?"));
    // The start flag and settings are static and outlive a test, so they are reset here.
    TutoAds.initialized = false;
    Data.setSettings(null, null);
    context = RuntimeEnvironment.getApplication();
  }

  @After
  public void tearDown() {
    listener.close();
    // Records null for this package after each test, so the next test starts with no install
    // details.
    InstallReferrerClient.recordInstall("com.seltevel", null);
  }

  /**
   * Rows use production id 7, so the 42 in a report shows that the id comes from init and not from
   * the stored click.
   */
  private void storeClick(String bundle_id, String referrer, long timestamp) {
    ContentValues values = new ContentValues();
    values.put(TutoProvider.TABLE_REFERRERS_ROW_BUNDLE_ID, bundle_id);
    values.put(TutoProvider.TABLE_REFERRERS_ROW_PRODUCTION_APP_ID, 7);
    values.put(TutoProvider.TABLE_REFERRERS_ROW_REFERRER, referrer);
    values.put(TutoProvider.TABLE_REFERRERS_ROW_TIMESTAMP, timestamp);
    context.getContentResolver().insert(Uri.parse("content://com.seltevel.tutoprovider/referrers"), values);
  }

  @Test
  public void trackAndroidReportsTheStoresInstallDetailsOnce() throws Exception {
    // The referrer holds an = and a space, the click is at 1000, the install starts at 1100 and
    // the instant flag is true; the expected query shows ref URL-encoded (= as %3D, & as %26,
    // space as +) and the flag as 1.
    InstallReferrerClient.recordInstall("com.seltevel",
        new ReferrerDetails("utm_source=ad&utm_term=a b", 1000, 1100, true));
    TutoAds.init(context, "42", "android");
    assertEquals(REPORT + "&platform=android&app_version=1.0&ad_click_timestamp=1000"
        + "&install_start_timestamp=1100&instant_experience_launched=1&ref=utm_source%3Dad%26utm_term%3Da+b",
        listener.next(5000));

    // A second init must not repeat the report within a second.
    TutoAds.init(context, "42", "android");
    assertNull(listener.next(1000));
  }

  @Test
  public void trackAndroidSendsNothingWhenTheStoreRecordedNothing() throws Exception {
    TutoAds.init(context, "42", "android");
    assertNull(listener.next(1000));
  }

  @Test
  public void aReportMadeBeforeTheStartGoesOutOnceTheSdkIsInitialised() throws Exception {
    // Tracking starts directly, before any init, with the instant flag false, so the expected
    // report carries instant_experience_launched=0.
    InstallReferrerClient.recordInstall("com.seltevel", new ReferrerDetails("r", 1000, 1100, false));
    InstallTracker.trackAndroid(context);
    // Production id "0" counts as unset: still waiting
    TutoAds.init(context, "0", "android");
    // Three simulated seconds pass and no request arrives in half a real second while the id is
    // "0".
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertNull(listener.next(500));

    // Once a real id is set, one simulated second is enough for the waiting report to go out, and
    // further time brings no repeat.
    TutoAds.init(context, "42", "android");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(REPORT + "&platform=android&app_version=1.0&ad_click_timestamp=1000"
        + "&install_start_timestamp=1100&instant_experience_launched=0&ref=r", listener.next(5000));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertNull(listener.next(500));
  }

  @Test
  public void trackCustomReportsTheNewestClickForThisAppInTheFirstSession() throws Exception {
    long now = System.currentTimeMillis() / 1000L;
    // Two clicks for this package an hour apart and a newer one for another package: only "newest"
    // should be reported, and a custom-store report carries no timestamp fields.
    storeClick("com.seltevel", "older", now - 7200);
    storeClick("com.seltevel", "newest", now - 3600);
    storeClick("com.example.other", "other app", now - 60);

    TutoAds.init(context, "42", "custom_store");
    assertEquals(REPORT + "&platform=custom_store&app_version=1.0&ref=newest", listener.next(5000));

    TutoAds.init(context, "42", "custom_store");
    assertNull(listener.next(1000));
  }

  @Test
  public void trackCustomSendsNothingForAClickOver72HoursOldOrNotInThePast() throws Exception {
    long now = System.currentTimeMillis() / 1000L;
    // A click exactly 72 hours old already counts as too old.
    storeClick("com.seltevel", "stale", now - 72 * 60 * 60);
    TutoAds.init(context, "42", "custom_store");
    assertNull(listener.next(1000));

    // A click one minute ahead is rejected too; trackCustom is called directly, not through init,
    // after this session has already been counted.
    storeClick("com.seltevel", "future", now + 60);
    InstallTracker.trackCustom(context);
    assertNull(listener.next(1000));
  }
}
