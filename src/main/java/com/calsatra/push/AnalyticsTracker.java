/*
 * Keeps a per-install Firestore record of the signed-in user's tracker id, plus a device and app
 * profile, in step with the server. listenAuthChanges signs in anonymously. On success,
 * deleteUserData reads the cached users document; if its tracker_id differs or cannot be read, it
 * sets the document and re-reads it from the server. syncAnalytics then runs the same
 * cache-compare, set and server-read steps on the analytics document named by the tracker id.
 * deleteAccount separately deletes the current Firebase user and logs the outcome. All callers go
 * through the shared companion instance.
 */
package com.calsatra.push;

import android.os.Build;

import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;
import com.calsatra.push.inspection.Smart24Analytics;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.AppUtils2;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kotlin.Unit;

/**
 * Manage Firebase analytics & usage information tracking.
 */
public final class AnalyticsTracker {
  /**
   * Single shared instance; the private constructor keeps every caller and callback on this one
   * object.
   */
  public static final TrackerActions companion = new TrackerActions();
  private static final String TAG = AnalyticsTracker.class.getSimpleName();
  /**
   * Created when the class is first loaded, so Smart24's app context must already exist by then.
   */
  private static FirebaseAnalytics analytics =
      FirebaseAnalytics.getInstance(Smart24.getAppContext());
  private static FirebaseFirestore db;

  public static final String getTag() {
    return TAG;
  }

  public static final FirebaseAnalytics getAnalytics() {
    return analytics;
  }

  public static final void setDb(FirebaseFirestore db) {
    AnalyticsTracker.db = db;
  }

  public static final class TrackerActions {
    private TrackerActions() {}

    public FirebaseAnalytics getAnalytics() {
      return AnalyticsTracker.getAnalytics();
    }

    public void initDb() {
      // Stores the default Firestore instance in the static db field; FirestoreWriter still calls
      // FirebaseFirestore.getInstance() on each request.
      AnalyticsTracker.setDb(FirebaseFirestore.getInstance());
    }

    public void listenAuthChanges() {
      // onTokenRefresh handles the sign-in result and starts the user and analytics sync only when
      // sign-in succeeded.
      FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(AnalyticsTracker.TrackerActions::onTokenRefresh);
    }

    public void deleteAccount() {
      FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
      // Without a signed-in user nothing happens, and onUserDeleted is never called.
      if (user != null) {
        Task deleteTask = user.delete();
        if (deleteTask != null) {
          deleteTask.addOnCompleteListener(AnalyticsTracker.TrackerActions::onUserDeleted);
        }
      }
    }

    private final void deleteUserData() {
      String tracker = AppUtils.helper.getTrackerId();
      FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
      // Reached only from onTokenRefresh after a successful anonymous sign-in, so a current user
      // is expected here; its uid names the users document.
      final String key = currentUser.getUid();
      HashMap<String, Object> data = new HashMap();
      data.put("tracker_id", tracker);
      // Reads from the local cache first; a cache miss makes the read fail, which reports false
      // and falls through to the set below.
      FirestoreWriter.companion.writeDocument(
          Source.CACHE,
          "users",
          key,
          (success, document) -> {
            if (Boolean.TRUE.equals(success) && document != null) {
              Map fields = document.getData();
              // A missing document yields null fields, which never equal a non-null tracker id, so
              // it is treated as changed.
              if (Objects.equals(fields != null ? fields.get("tracker_id") : null, tracker)) {
                AnalyticsTracker.TrackerActions.syncSession(AnalyticsTracker.companion);
                return Unit.INSTANCE;
              }
            }
            // set replaces the whole document with just tracker_id; if it fails, syncAnalytics is
            // skipped for this sign-in.
            FirestoreWriter.companion.updateDocument(
                "users",
                key,
                data,
                (reset) -> {
                  if (Boolean.TRUE.equals(reset)) {
                    AnalyticsTracker.TrackerActions.syncSession(AnalyticsTracker.companion);
                    // Fetches the document from the server and discards the result, so the next
                    // cache comparison sees the written value.
                    FirestoreWriter.companion.writeDocument(
                        Source.SERVER, "users", key, EmptyResultCallback.INSTANCE);
                  }

                  return Unit.INSTANCE;
                });
            return Unit.INSTANCE;
          });
    }

    private final void syncAnalytics() {
      FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
      if (firebaseUser != null) {
        String country = AppUtils2.getNetworkCountryIso();
        String andriodVersion = Build.VERSION.RELEASE;

        // Manufacturer and model joined by one space character.
        String deviceName = Build.MANUFACTURER + ' ' + Build.MODEL;
        String appVersion = AppUtils2.getAppVersionName();
        Smart24Analytics analytics =
            new Smart24Analytics(
                "fleetapp",
                country,
                andriodVersion,
                deviceName,
                "Android",
                "grid",
                "android",
                appVersion,
                firebaseUser.getUid());
        HashMap<String, Object> hData = analytics.toMap();
        // The analytics document id is the tracker id, the same value written to the users
        // document.
        String currentMonth = AppUtils.helper.getTrackerId();
        FirestoreWriter.companion.writeDocument(
            Source.CACHE,
            "analytics",
            currentMonth,
            (success, document) -> {
              // All writes are skipped only when the cached fields equal the freshly built map
              // entry for entry; null data or any changed value leads to a full set.
              if (Boolean.TRUE.equals(success)
                  && document != null
                  && Objects.equals(document.getData(), hData)) return Unit.INSTANCE;
              FirestoreWriter.companion.updateDocument(
                  "analytics",
                  currentMonth,
                  hData,
                  (saved) -> {
                    if (Boolean.TRUE.equals(saved)) {
                      FirestoreWriter.companion.writeDocument(
                          Source.SERVER, "analytics", currentMonth, EmptyResultCallback.INSTANCE);
                    }

                    return Unit.INSTANCE;
                  });
              return Unit.INSTANCE;
            });
      }
    }

    /**
     * Static bridge to the private instance method; both callers pass the companion.
     */
    private static final void syncSession(AnalyticsTracker.TrackerActions tracker) {
      tracker.syncAnalytics();
    }

    private static final void onTokenRefresh(Task it) {
      if (it.isSuccessful()) {
        companion.deleteUserData();
      } else {
        String tag = AnalyticsTracker.getTag();
        Exception error = it.getException();
        // String.valueOf turns an absent exception into the text null instead of failing.
        AppUtils2.reportError(tag, String.valueOf(error));
      }
    }

    private static final void onUserDeleted(Task task) {
      if (task.isSuccessful()) {
        AppUtils2.logDebug(AnalyticsTracker.getTag(), "User account deleted.");
      } else {
        String tag = AnalyticsTracker.getTag();
        String prefix = "Error deleting user: ";
        Exception error = task.getException();
        AppUtils2.reportError(tag, prefix + error);
      }
    }
  }
}
