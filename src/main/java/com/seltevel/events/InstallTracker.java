/*
 * Reports an app install to a tracking endpoint as one fire-and-forget HTTP GET. trackAndroid
 * takes its data from the Play install referrer service, and trackCustom takes the newest stored
 * referrer if its timestamp falls within the last 72 hours. Both paths end in trackInstall.
 * trackInstall waits until the core reports ready, then builds the query string and hands it to
 * callUrl on a background thread. The static tracking_url and handler are shared by every call,
 * and setTrackingUrl changes the base URL for all later sends.
 */
package com.seltevel.events;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.seltevel.ads.TutoAds;
import com.seltevel.tools.providers.TutoAdsPrefsManager;
import com.seltevel.tools.utils.DataStructures.TutoAds.Referrer;
import com.seltevel.utils.Data;
import com.seltevel.utils.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class InstallTracker {
  /**
   * Ends in "?" so that callUrl can append the parameter string directly with no separator.
   */
  private static String tracking_url = "https://tracker.example/v3/install?";

  /**
   * Milliseconds between readiness checks in trackInstallOnInit.
   */
  private static final int POST_DELAY = 1000;
  /**
   * The no-argument Handler constructor binds to the Looper of the thread that first loads this
   * class, so the readiness retries run on that thread.
   */
  private static final Handler handler = new Handler();
  /**
   * In seconds: 3 * 24 * 60 * 60 = 259200, compared in trackCustom with differences of timestamps
   * in seconds.
   */
  private static final long TIME_LIMIT = 3 * 24 * 60 * 60;

  /**
   * Joins base and params as they are and sends the request on a new thread, so the caller returns
   * at once and never learns whether the send worked.
   */
  public static void callUrl(String _base_url, String _params) {
    final String url_str = _base_url + _params;
    Logger.d("TutoAds", "InstallTracker::callUrl: Tracking URL: " + url_str);
    Thread thread = new Thread(
        () -> {
          try {
            URL url = new URL(url_str);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            // Reading the status code makes the request actually go out and wait for the reply;
            // the response body is ignored.
            con.getResponseCode();
            con.disconnect();
          } catch (MalformedURLException e) {
            Logger.d("TutoAds", "InstallTracker::callUrl:MalformedURLException");
            e.printStackTrace();
          } catch (IOException e) {
            Logger.d("TutoAds", "InstallTracker::callUrl:IOException");
            e.printStackTrace();
          } catch (Exception e) {
            Logger.d("TutoAds", "InstallTracker::callUrl:Exception");
            e.printStackTrace();
          }
        });

    thread.setPriority(Thread.MAX_PRIORITY);
    thread.start();
  }

  /**
   * Returns false if the production ID is null, empty or "0", if the platform name is null or
   * empty, or if TutoAds is not yet initialized.
   */
  private static boolean isCoreInitialized() {
    if (Data.getProductionID() == null || Data.getProductionID().isEmpty() ||
        Data.getProductionID().equals("0") ||
        Data.getPlatformName() == null ||
        Data.getPlatformName().isEmpty()) {
      return false;
    }
    if (!TutoAds.initialized) return false;
    return true;
  }

  public static void setTrackingUrl(String _url) {
    tracking_url = _url;
  }

  public static void trackAndroid(Context _context) {
    try {
      // The flag is only written on the OK path, so an unsupported or unavailable referrer service
      // leaves it false and a later call tries again.
      if (!Data.getBooleanValue(_context, "app_install_tracked", false)) {
        InstallReferrerClient _referrer_client =
            InstallReferrerClient.newBuilder(_context).build();
        // Setup finishes asynchronously, so this method returns before any referrer data has been
        // read.
        _referrer_client.startConnection(new InstallReferrerStateListener() {
          public void onInstallReferrerSetupFinished(int responseCode) {
            switch (responseCode) {
              case InstallReferrerClient.InstallReferrerResponse.OK:
                // Connection established.
                try {
                  ReferrerDetails response = _referrer_client.getInstallReferrer();

                  String bundle_id = Data.getBundleID(_context);
                  String app_version = Data.getAppVersion(_context);
                  String install_referrer = response.getInstallReferrer();
                  String referrer_click_timestamp_seconds =
                      String.valueOf(response.getReferrerClickTimestampSeconds());
                  String install_begin_timestamp_seconds =
                      String.valueOf(response.getInstallBeginTimestampSeconds());
                  String google_play_instant =
                      response.getGooglePlayInstantParam() ? "1" : "0";

                  InstallTracker.trackInstall(_context, bundle_id, app_version,
                      install_referrer, referrer_click_timestamp_seconds,
                      install_begin_timestamp_seconds, google_play_instant);

                  // Written as soon as trackInstall returns, even when that call only began
                  // polling for the core and has not sent anything yet.
                  Data.setKeyValue(_context, "app_install_tracked", true);
                } catch (RemoteException e) {
                  Logger.d("TutoAds", "InstallTracker::startTracker: Error " +
                      Log.getStackTraceString(e));
                }

                break;
              case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                // API not available on the current Play Store app.
                Logger.d("TutoAds", "InstallTracker::startTracker: Error " +
                    "API not available on the current Play Store app.");
                break;
              case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                // Connection couldn't be established.
                Logger.d("TutoAds", "InstallTracker::startTracker: Error " +
                    "Connection couldn't be established.");
                break;
            }
            // Runs for every response code, including codes the switch does not list, so the
            // client is released after a single attempt.
            _referrer_client.endConnection();
          }

          // A disconnect triggers no reconnect or retry.
          public void onInstallReferrerServiceDisconnected() {
          }
        });
      }
    } catch (Exception e) {
      Logger.d("TutoAds", "InstallTracker::trackAndroid: Error " + Log.getStackTraceString(e));
    }
  }

  /**
   * Sends at most one report per call, and only on a custom platform during the first session.
   */
  public static void trackCustom(Context context) {
    Logger.d("TutoAds", "InstallTracker::trackCustom Trying to track install");

    String platform = Data.getPlatformName();
    if (!Data.isCustomPlatform()) {
      Logger.d("TutoAds", "InstallTracker::trackCustom" + platform +
          ": On Android Install Tracker is disabled");
      return;
    }

    if (!Data.isFirstSession(context)) {
      Logger.d("TutoAds", "InstallTracker::trackCustom" + platform +
          ": This is not first session");
      return;
    }

    ArrayList<Referrer> referrers = TutoAdsPrefsManager.getReferrers(context);
    if (referrers.size() == 0) {
      Logger.d("TutoAds", "InstallTracker::trackCustom" + platform +
          ": Missing referrers");
      return;
    }

    // Keeps the referrer with the largest timestamp; on a tie the earlier entry in the list wins.
    Referrer last = referrers.get(0);
    for (Referrer referrer : referrers) {
      if (referrer.getTimestamp() > last.getTimestamp()) {
        last = referrer;
      }
    }

    // Current time converted from milliseconds to seconds, the unit that TIME_LIMIT uses.
    long now = System.currentTimeMillis() / 1000L;
    long diff = now - last.getTimestamp();

    // Rejects a referrer timestamp equal to or later than now, for example click 5000 and now 5000
    // gives diff 0.
    if (diff <= 0) {
      Logger.d("TutoAds", "InstallTracker::trackCustom" + platform +
          ": App was installed before user clicked on ad");
      return;
    }

    // The bound is exclusive: diff 259199 is still tracked, but 259200 is dropped.
    if (diff >= TIME_LIMIT) {
      Logger.d("TutoAds", "InstallTracker::trackCustom" + platform +
          ": App was installed after 72hours limit");
      return;
    }

    // The three nulls make trackInstall leave out the click timestamp, install start and instant
    // parameters.
    InstallTracker.trackInstall(context, Data.getBundleID(context),
        Data.getAppVersion(context), last.getReferrer(),
        null, null, null);
  }

  /**
   * If the core is not ready, the same arguments go to the polling path and this method returns;
   * once the core is ready, the poll calls this method again and the request is sent.
   */
  private static void trackInstall(final Context _context,
                                   final String _bundle_id,
                                   final String _app_version,
                                   final String _install_referrer,
                                   final String _ad_click_timestamp,
                                   final String _install_start_timestamp,
                                   final String _instant_experience_launched) {
    if (!InstallTracker.isCoreInitialized()) {
      InstallTracker.trackInstallOnInit(_context, _bundle_id, _app_version,
          _install_referrer, _ad_click_timestamp,
          _install_start_timestamp, _instant_experience_launched);
      return;
    }

    // These three parameters are always sent and are not URL-encoded, unlike ref.
    String params =
        "id=" + _bundle_id +
            "&production_app_id=" + Data.getProductionID() +
            "&platform=" + Data.getPlatformName();

    if (_app_version != null) {
      params += "&app_version=" + _app_version;
    }

    if (_ad_click_timestamp != null) {
      params += "&ad_click_timestamp=" + _ad_click_timestamp;
    }

    if (_install_start_timestamp != null) {
      params += "&install_start_timestamp=" + _install_start_timestamp;
    }

    if (_instant_experience_launched != null) {
      params += "&instant_experience_launched=" + _instant_experience_launched;
    }

    // Only the referrer is encoded; if the charset is rejected, the ref parameter is left out
    // entirely rather than sent raw.
    if (_install_referrer != null) {
      try {
        String referrer_encoded = URLEncoder.encode(_install_referrer, "utf-8");
        params += "&ref=" + referrer_encoded;
      } catch (UnsupportedEncodingException e) {
        Logger.d("TutoAds", "InstallTracker::trackInstall:UnsupportedEncodingException");
        e.printStackTrace();
      }
    } else {
      // A missing referrer is sent as the literal text "null".
      params += "&ref=null";
    }
    InstallTracker.callUrl(InstallTracker.tracking_url, params);
  }

  /**
   * The first check runs at once on the caller's thread. Later checks repeat every POST_DELAY ms
   * on the shared handler, with no limit on attempts, until the core is ready.
   */
  private static void trackInstallOnInit(Context _context,
                                         String _bundle_id, String _app_version,
                                         String _install_referrer,
                                         String _ad_click_timestamp,
                                         String _install_start_timestamp,
                                         String _instant_experience_launched) {
    // Polls until the core is initialized, then tracks the install
    (new Runnable() {
      @Override
      public void run() {
        if (!InstallTracker.isCoreInitialized()) {
          // Posting this same Runnable again keeps the loop going with the arguments it captured.
          handler.postDelayed(this, POST_DELAY);
        } else {
          InstallTracker.trackInstall(
              _context, _bundle_id, _app_version,
              _install_referrer, _ad_click_timestamp,
              _install_start_timestamp, _instant_experience_launched
          );
        }
      }
    }).run();
  }
}
