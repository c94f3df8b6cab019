/*
 * Synchronises the app with its server: each public method starts a request through an API
 * companion object and hands it one of the nested callback classes, which stores the reply in the
 * local database or preferences and, for most kinds of data, posts a local broadcast on the main
 * thread so screens can refresh. Each server callback except BitmapCallback checks a deactivated
 * flag and, when it is set, calls deactivateAndRestart instead of handling the result. The static
 * flags are shared by INSTANCE and the callbacks: fetchStatus sets syncing and ResultCallback
 * clears it, and sendReports sets reportsPending and ReportSentCallback clears it. Inspections
 * upload in two stages, answers JSON first and images second, with status 3 recorded between the
 * stages and status 4 once nothing is left to send.
 */
package com.calsatra.push.sync;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.collection.ArrayMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.calsatra.push.AnalyticsTracker;
import com.calsatra.push.AppPrefs;
import com.calsatra.push.ApplicationState;
import com.calsatra.push.BooleanCallback;
import com.calsatra.push.GeofenceManager;
import com.calsatra.push.PushActions;
import com.calsatra.push.R;
import com.calsatra.push.Smart24;
import com.calsatra.push.activity.RegistrationController;
import com.calsatra.push.global.LocationHandler;
import com.calsatra.push.global.ReportSender;
import com.calsatra.push.inspection.ActivityLog;
import com.calsatra.push.inspection.AnswerRule;
import com.calsatra.push.inspection.CheckValue;
import com.calsatra.push.inspection.Inspection;
import com.calsatra.push.inspection.InspectionForm;
import com.calsatra.push.inspection.InspectionSection;
import com.calsatra.push.api.ImageLoader;
import com.calsatra.push.api.InspectionApi;
import com.calsatra.push.api.InspectionRequests;
import com.calsatra.push.api.MessageStatusApi;
import com.calsatra.push.api.MessagesApi;
import com.calsatra.push.api.PollGeofenceApi;
import com.calsatra.push.api.PushIdApi;
import com.calsatra.push.api.QuestionsRequests;
import com.calsatra.push.api.ReportsRequests;
import com.calsatra.push.api.TemplatesApi;
import com.calsatra.push.api.UploadInspectionRequests;
import com.calsatra.push.api.VehiclesApi;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.AppUtils2;
import com.calsatra.push.utils.MixPanelManager;
import com.calsatra.push.utils.NotificationHelper;

import com.google.android.gms.tasks.Task;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton with a private constructor; all mutable state is in static fields, so the static
 * helpers and the instance methods reached through INSTANCE read and write the same values.
 */
public final class SyncManager {
  public static final SyncManager INSTANCE = new SyncManager();
  private static final String TAG = SyncManager.class.getName();
  /**
   * Captured once when the class loads and used for the enterprise flag, the accepted push token
   * and the last report time.
   */
  private static final AppPrefs prefs = AppPrefs.getInstance();
  /**
   * Changed only by setEmergency; ReportSentCallback writes it from a tracking reply only while it
   * is false, so once it becomes true later tracking replies leave it true.
   */
  private static boolean emergency;
  /**
   * Guards fetchStatus so that a new message fetch is not started while one is running;
   * ResultCallback clears it on every reply.
   */
  private static boolean syncing;
  /**
   * True from the start of sendReports until ReportSentCallback runs, whatever that reply says.
   */
  private static boolean reportsPending;

  private SyncManager() {
  }

  /**
   * Static bridges to the private post methods, so the nested callback classes can trigger a
   * broadcast by passing INSTANCE.
   */
  public static void notifyLastReportTime(SyncManager syncManager) {
    syncManager.postLastReportTime();
  }

  public static void notifyHistoryUpdated(SyncManager syncManager) {
    syncManager.postHistoryUpdate();
  }

  public static void notifyReload(SyncManager syncManager) {
    syncManager.postReload();
  }

  /**
   * Completion listener for the FCM token request. On failure the exception is reported and
   * nothing else changes; on success the token goes to registerPushToken, which uploads it only if
   * it is non-empty and the device is registered.
   */
  private static void onTokenFetched(Task<String> task) {
    if (!task.isSuccessful()) {
      AppUtils2.reportError(
          TAG, "Fetching FCM registration token failed " + task.getException());
      return;
    }
    String token = task.getResult();
    SyncManager manager = SyncManager.INSTANCE;
    manager.registerPushToken(token);
  }

  /**
   * Static, so fetchStatus and ResultCallback both reach the same flag.
   */
  public static void setSyncing(boolean flag) {
    syncing = flag;
  }

  /**
   * Works in two passes. The first maps each question hash in every section to its type, so that
   * an answer can be typed by its hash alone; if two questions share a hash, the later one wins.
   * The second pass turns each answer into one JSON object. An answer whose hash matches no
   * question gets only hash, percentage and comments. For example, an answer to a type-2 question
   * with value v and comment c becomes hash, numeric v, percentage v and comments c.
   */
  private final JSONArray buildAnswersJson(ArrayMap<String, CheckValue> answerArrayMap,
      ArrayList<InspectionSection> questionArrayList) {
    JSONArray jsonArray = new JSONArray();
    ArrayMap<String, Integer> hashTypeArrayMap = new ArrayMap<>();
    // The count is minus one for an empty list, and this guard keeps the do-while body, which
    // always runs once, from reading index 0.
    int lastSection = questionArrayList.size() - 1;
    if (lastSection >= 0) {
      int nextSection = 0;
      do {
        int section = nextSection;
        nextSection = nextSection + 1;
        ArrayList<AnswerRule> questions = questionArrayList.get(section).getQuestions();
        int lastQuestion = questions.size() - 1;
        if (lastQuestion >= 0) {
          int nextQuestion = 0;
          do {
            int question = nextQuestion;
            nextQuestion = nextQuestion + 1;
            hashTypeArrayMap.put(questions.get(question).getHash(), questions.get(question).getType());
          } while (nextQuestion <= lastQuestion);
        }
      } while (nextSection <= lastSection);
    }
    for (Map.Entry<String, CheckValue> entry : answerArrayMap.entrySet()) {
      String hash = entry.getKey();
      CheckValue checkValue = entry.getValue();
      // Null when the answer's hash matches no question, so none of the type branches apply.
      Integer integer = hashTypeArrayMap.get(hash);
      JSONObject answerObject = new JSONObject();
      String jsonField = null;
      try {
        answerObject.put("hash", hash);
        // Question types: 1 boolean, 2 numeric, 3 percentage, 4 pass/fail
        if (integer != null && integer == 1) {
          jsonField = "boolean";
        } else if (integer != null && integer == 2) {
          jsonField = "numeric";
        } else if (integer != null && integer == 3) {
          jsonField = "percentage";
        } else if (integer != null && integer == 4) {
          // For pass/fail questions a pass value takes priority; only when it is null is the
          // not-applicable value written, under its own key. jsonField stays null, so no extra
          // value key is added.
          if (checkValue.getPassValue() != null) {
            Boolean passValue = checkValue.getPassValue();
            answerObject.put("boolean_pass_fail", (boolean)passValue);
          } else {
            Boolean naValue = checkValue.getNaValue();
            answerObject.put("boolean_pass_fail_not_applicable", (boolean)naValue);
          }
        }
        if (jsonField != null) {
          answerObject.put(jsonField, checkValue.getValue());
        }
        // Written for every answer whatever its type. Because put replaces an existing key, a
        // type-3 answer still ends with one percentage entry.
        answerObject.put("percentage", checkValue.getValue());
        answerObject.put("comments", checkValue.getComment());
        jsonArray.put(answerObject);
      } catch (JSONException jsonException) {
        jsonException.printStackTrace();
      }
    }
    return jsonArray;
  }

  /**
   * Builds the upload body for one inspection. imagesSize tells the server how many images will
   * follow in the second stage. If a put fails, the exception is printed and the object is
   * returned with every key added before the failure.
   */
  private final JSONObject buildInspectionJson(String inspectionHash, Inspection inspection,
      InspectionForm inspectionDetails, int imagesSize) {
    JSONObject inspectionJson = new JSONObject();
    try {
      inspectionJson.put("smart24_hash", inspectionHash);
      inspectionJson.put("template", inspection.getTemplate().getHash());
      inspectionJson.put("vehicle", inspection.getVehicle().getHash());
      // Both coordinates are sent only when both are real numbers; NaN in either one leaves both
      // out.
      if (!Double.isNaN(inspection.getLatitude()) && !Double.isNaN(inspection.getLongitude())) {
        inspectionJson.put("latitude", inspection.getLatitude());
        inspectionJson.put("longitude", inspection.getLongitude());
      }
      inspectionJson.put("start", inspection.getStartedDate());
      inspectionJson.put("end", inspection.getCompletedDate());
      // With no images the count key is omitted altogether rather than sent as zero.
      if (imagesSize > 0) {
        inspectionJson.put("image_count", imagesSize);
      }
      AppUtils.Helper helper = AppUtils.helper;
      inspectionJson.put("tracker_id", helper.getTrackerId());
      // An empty email is left out of the body.
      if (helper.getEmail().length() > 0) {
        inspectionJson.put("email", helper.getEmail());
      }
      ArrayMap<String, CheckValue> answerArrayMap = inspectionDetails.getAnswers();
      ArrayList<InspectionSection> questionArrayList = inspectionDetails.getSections();
      inspectionJson.put("answers", buildAnswersJson(answerArrayMap, questionArrayList));
    } catch (JSONException jsonException) {
      jsonException.printStackTrace();
    }
    return inspectionJson;
  }

  /**
   * These three send intents with no extras through LocalBroadcastManager, so they are delivered
   * only inside this app.
   */
  private static final void broadcastHistoryUpdate() {
    LocalBroadcastManager.getInstance(Smart24.getAppContext()).sendBroadcast(new Intent("update_history"));
  }

  private static final void broadcastLastReportTime() {
    LocalBroadcastManager.getInstance(Smart24.getAppContext()).sendBroadcast(new Intent("last_report_time"));
  }

  private static final void broadcastReload() {
    LocalBroadcastManager.getInstance(Smart24.getAppContext()).sendBroadcast(new Intent("reload"));
  }

  /**
   * Each post method creates a Handler on the main looper so that the broadcast is sent on the
   * main thread, whichever thread the network callback ran on.
   */
  private final void postHistoryUpdate() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        SyncManager.broadcastHistoryUpdate();
      }
    });
  }

  private final void postLastReportTime() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        SyncManager.broadcastLastReportTime();
      }
    });
  }

  private final void postReload() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        SyncManager.broadcastReload();
      }
    });
  }

  /**
   * The reply is only logged by PollAckCallback; no local state changes on either outcome.
   */
  public final void acknowledgePoll(String pollId, boolean status) {
    PollGeofenceApi.Companion.sendPollGeofence(pollId, status, new PollAckCallback(pollId));
  }

  // Clears local state and returns to registration after the server deactivated this device.
  public final void deactivateAndRestart() {
    // Location updates stop before the data is wiped. The enterprise flag is read from preferences
    // before the database is cleared and the token reset, and is handed to the registration screen
    // as an extra.
    LocationHandler.instance.stopLocationUpdates();
    AppPrefs appPrefs = prefs;
    boolean enterprise = appPrefs.getBoolean("enterprise", false);
    Smart24.getDatabase().clearDatabase();
    Smart24.resetPushToken();
    Smart24.setEmergencyActive(false);
    Smart24.setLocationActive(false);
    Smart24.stopDriveDetection();
    Intent intent = new Intent(Smart24.getAppContext(), RegistrationController.class);
    intent.putExtra("deactive", 1);
    intent.putExtra("enterprise", enterprise);
    // NEW_TASK is required to start an activity from the application context, and CLEAR_TASK
    // removes every activity already in that task, so the user cannot navigate back into the
    // deactivated session.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    Smart24.getAppContext().startActivity(intent);
    // Topic, analytics and Mixpanel cleanup runs after the registration screen has been started.
    AppUtils.helper.unsubscribeClientTopics();
    AnalyticsTracker.companion.deleteAccount();
    MixPanelManager.INSTANCE.reset();
  }

  /**
   * The handler gets true with the bitmap only when the loader reports success and a non-null
   * bitmap; in every other case it gets false and null.
   */
  public final void fetchImage(String imageURL,
      Function2<? super Boolean, ? super Bitmap, Unit> completionHandler) {
    ImageLoader.Companion.loadImage(imageURL, new BitmapCallback(completionHandler));
  }

  /**
   * The reply is broadcast but not stored, unlike fetchTemplate, whose callback also saves the
   * questions.
   */
  public static void fetchLastInspection(String lastInspectionHash, String templateHash, Boolean flag) {
    InspectionApi.Companion.fetchInspection(lastInspectionHash, templateHash, flag,
        QuestionsCallback.INSTANCE);
  }

  /**
   * Unregistered devices do not ask for a token. An Error thrown while obtaining the
   * FirebaseMessaging instance or starting the request is reported instead of propagating; the
   * token itself arrives later in onTokenFetched.
   */
  public final void fetchPushToken() {
    if (!AppUtils2.isRegistered()) {
      return;
    }
    try {
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> SyncManager.onTokenFetched(task));
    } catch (Error error) {
      AppUtils2.reportError(TAG, error.getMessage());
    }
  }

  /**
   * Returns at once while a fetch is already running; the flag set here is cleared by
   * ResultCallback when the reply comes.
   */
  public final void fetchStatus() {
    if (!syncing) {
      INSTANCE.setSyncing(true);
      MessagesApi.Companion.fetchMessages(ResultCallback.INSTANCE);
    }
  }

  /**
   * The callback stores the questions under this template hash and then broadcasts them.
   */
  public static void fetchTemplate(String templateHash) {
    QuestionsRequests.Companion.fetchQuestions(templateHash, new QuestionsStoreCallback(templateHash));
  }

  /**
   * vehicleHash only goes into the request; the templates are stored under vehicleGroupHash.
   */
  public static void fetchVehicleGroup(String vehicleHash, String vehicleGroupHash) {
    TemplatesApi.Companion.fetchVehicleTemplates(vehicleHash, vehicleGroupHash,
        new TemplatesCallback(vehicleGroupHash));
  }

  public static void fetchVehicleList() {
    VehiclesApi.Companion.fetchVehicles(VehicleListCallback.INSTANCE);
  }

  public final boolean getEmergency() {
    return emergency;
  }

  public static final AppPrefs getPrefs() {
    return prefs;
  }

  public static final String getTag() {
    return TAG;
  }

  public final boolean getReportsPending() {
    return reportsPending;
  }

  /**
   * Sends status code 3 for these ids; on success the callback updates the local rows for the same
   * ids it captured here.
   */
  public final void markMessagesArchived(List<Integer> list) {
    MessageStatusApi.Companion.sendMessageStatus(list, 3, new MessagesArchivedCallback(list));
  }

  /**
   * Sends status code 2; the callback updates the local rows only after the server accepts.
   */
  public static void markMessagesRead(List<Integer> list) {
    MessageStatusApi.Companion.sendMessageStatus(list, 2, new MessagesReadCallback(list));
  }

  /**
   * Topic subscription happens before the registration check, so it runs even for an unregistered
   * device. An empty token is never uploaded, and PushTokenCallback saves the token to preferences
   * only after the server accepts it.
   */
  public final void registerPushToken(String pushId) {
    AppUtils.Helper helper = AppUtils.helper;
    helper.subscribeClientTopics(helper.getClientId());
    if (!AppUtils2.isRegistered()) {
      return;
    }
    if (pushId.length() > 0) {
      PushIdApi.Companion.updatePushId(pushId, new PushTokenCallback(pushId));
    }
  }

  /**
   * The message ids are read from the ids array so that the matching local rows can be marked sent
   * once the upload succeeds. If that array is missing or holds a bad entry, the exception is
   * printed, ids keeps whatever was read before the failure, and the upload still goes ahead.
   */
  public final void sendReports(JSONObject reports, boolean updateLastReportTime, boolean reload)
      throws JSONException {
    reportsPending = true;
    ArrayList<Integer> ids = new ArrayList<>();
    try {
      JSONArray idsArray = reports.getJSONArray("ids");
      int count = idsArray.length();
      // This guard keeps the do-while body from running for an empty array.
      if (count > 0) {
        int next = 0;
        do {
          int id = next;
          next = next + 1;
          ids.add(idsArray.getInt(id));
        } while (next < count);
      }
    } catch (JSONException jsonException) {
      jsonException.printStackTrace();
    }
    ReportsRequests.Companion.uploadReports(reports,
        new ReportSentCallback(ids, reports, updateLastReportTime, reload));
  }

  public final void setEmergency(boolean active) {
    emergency = active;
  }

  public final void setReportsPending(boolean pending) {
    reportsPending = pending;
  }

  /**
   * Second upload stage; ImageUploadCallback sets status 4 on success and always reports back to
   * booleanCallback.
   */
  public final void uploadInspectionImages(ArrayList<File> imageFileList, String inspectionHash,
      BooleanCallback booleanCallback) {
    InspectionRequests.Companion.uploadInspection(inspectionHash, imageFileList,
        new ImageUploadCallback(inspectionHash, booleanCallback));
  }

  /**
   * Starts one upload per hash without waiting for earlier ones to finish. booleanCallback is
   * called once per inspection through whichever path it takes, unless the device is reported
   * deactivated; an empty list returns without calling it. For example, three hashes lead to three
   * calls, in whatever order the replies arrive.
   */
  public static void uploadInspections(ArrayList<String> inspectionHashes, BooleanCallback booleanCallback) {
    int lastIndex = inspectionHashes.size() - 1;
    if (lastIndex < 0) {
      return;
    }
    int i = 0;
    do {
      int index = i;
      i = i + 1;
      Inspection inspection = Smart24.getDatabase().getInspection(inspectionHashes.get(index));
      InspectionForm inspectionDetails = Smart24.getDatabase()
          .getInspectionDetails(inspectionHashes.get(index));
      ArrayList<File> imageFiles = inspectionDetails.getFiles();
      // Status 3: answers already uploaded, only the images are still pending
      if (inspection.getStatus() == 3) {
        INSTANCE.uploadInspectionImages(imageFiles, inspectionHashes.get(index), booleanCallback);
      } else {
        // Other statuses send the answers first; the image count tells the server how many images
        // to expect.
        JSONObject inspectionJson = INSTANCE.buildInspectionJson(inspectionHashes.get(index), inspection, inspectionDetails,
            imageFiles.size());
        UploadInspectionRequests.Companion.uploadInspection(inspectionJson,
            inspection.getHash(),
            new InspectionUploadCallback(imageFiles, inspectionHashes, index, booleanCallback));
      }
    } while (i <= lastIndex);
  }

  /**
   * Adapts the loader's two-argument result to the caller's completion handler; it does not check
   * for deactivation.
   */
  static final class BitmapCallback extends Lambda<Unit> implements Function2<Boolean, Bitmap, Unit> {
    final Function2<Boolean, Bitmap, Unit> completionHandler;

    BitmapCallback(Function2<? super Boolean, ? super Bitmap, Unit> completionHandler) {
      super(2);
      this.completionHandler = (Function2<Boolean, Bitmap, Unit>) completionHandler;
    }

    public final Unit onResult(Boolean success, Bitmap bitmap) {
      return success && bitmap != null
          ? this.completionHandler.invoke(Boolean.TRUE, bitmap)
          : this.completionHandler.invoke(Boolean.FALSE, null);
    }

    @Override
    public Unit invoke(Boolean success, Bitmap bitmap) {
      return onResult(success, bitmap);
    }
  }

  /**
   * Shared singleton for message fetches. The syncing flag is cleared first, so deactivation or a
   * JSON error still allows the next fetchStatus. Messages are saved only when the body's status
   * is true and the result array is non-empty, and the unread badge is given the number of
   * messages just fetched. A missing status or result key throws, is printed, and nothing is
   * saved.
   */
  static final class ResultCallback extends Lambda<Unit> implements Function3<Boolean, JSONObject, Boolean, Unit> {
    public static final ResultCallback INSTANCE = new ResultCallback();

    ResultCallback() {
      super(3);
    }

    public final Unit onResult(boolean success, JSONObject jsonObject, boolean deactivated) {
      try {
        setSyncing(false);
        if (deactivated) {
          SyncManager.INSTANCE.deactivateAndRestart();
          return null;
        }
        if (success && jsonObject != null && jsonObject.getBoolean("status")) {
          JSONArray msgJsonArray = jsonObject.getJSONArray("result");
          if (msgJsonArray.length() != 0) {
            Smart24.getDatabase().saveFetchedMessages(msgJsonArray);
            PushActions.updateUnreadBadge(msgJsonArray.length());
          }
        }
      } catch (JSONException jsonException) {
        jsonException.printStackTrace();
      }
      return null;
    }

    @Override
    public Unit invoke(Boolean success, JSONObject jsonObject, Boolean deactivated) {
      return onResult(success, jsonObject, deactivated);
    }
  }

  /**
   * Only broadcasts the inspection JSON as text in the questions extra; nothing is stored.
   * String.valueOf turns a null body into the text "null".
   */
  static final class QuestionsCallback extends Lambda<Unit> implements Function3<Boolean, JSONObject, Boolean, Unit> {
    public static final QuestionsCallback INSTANCE = new QuestionsCallback();

    QuestionsCallback() {
      super(3);
    }

    private static final void broadcastQuestionsUpdated(JSONObject jsonObject) {
      Intent intent = new Intent("update_questions");
      intent.putExtra("questions", String.valueOf(jsonObject));
      LocalBroadcastManager.getInstance(Smart24.getAppContext()).sendBroadcast(intent);
    }

    public final Unit onResult(boolean success, JSONObject jsonObject, boolean deactivated) {
      if (deactivated) {
        SyncManager.INSTANCE.deactivateAndRestart();
        return null;
      }
      if (success) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            QuestionsCallback.broadcastQuestionsUpdated(jsonObject);
          }
        });
      }
      return null;
    }

    @Override
    public Unit invoke(Boolean success, JSONObject jsonObject, Boolean deactivated) {
      return onResult(success, jsonObject, deactivated);
    }
  }

  /**
   * Saves the questions on the callback's thread before the broadcast is posted, so receivers can
   * read them from the database.
   */
  static final class QuestionsStoreCallback extends Lambda<Unit> implements Function3<Boolean, JSONObject, Boolean, Unit> {
    final String templateHash;

    QuestionsStoreCallback(String templateHash) {
      super(3);
      this.templateHash = templateHash;
    }

    private static final void broadcastQuestionsUpdated(JSONObject jsonObject) {
      Intent intent = new Intent("update_questions");
      intent.putExtra("questions", String.valueOf(jsonObject));
      LocalBroadcastManager.getInstance(Smart24.getAppContext()).sendBroadcast(intent);
    }

    public final Unit onResult(boolean success, JSONObject jsonObject, boolean deactivated) {
      if (deactivated) {
        SyncManager.INSTANCE.deactivateAndRestart();
        return null;
      }
      if (success) {
        Smart24.getDatabase().saveQuestions(templateHash, String.valueOf(jsonObject));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            QuestionsStoreCallback.broadcastQuestionsUpdated(jsonObject);
          }
        });
      }
      return null;
    }

    @Override
    public Unit invoke(Boolean success, JSONObject jsonObject, Boolean deactivated) {
      return onResult(success, jsonObject, deactivated);
    }
  }

  /**
   * Stores the template array under the vehicle group hash, then broadcasts the same text on the
   * main thread.
   */
  static final class TemplatesCallback extends Lambda<Unit> implements Function3<Boolean, JSONArray, Boolean, Unit> {
    final String vehicleGroupHash;

    TemplatesCallback(String vehicleGroupHash) {
      super(3);
      this.vehicleGroupHash = vehicleGroupHash;
    }

    private static final void broadcastTemplatesUpdated(JSONArray jsonArray) {
      Intent intent = new Intent("update_templates");
      intent.putExtra("templates", String.valueOf(jsonArray));
      LocalBroadcastManager.getInstance(Smart24.getAppContext()).sendBroadcast(intent);
    }

    public final Unit onResult(boolean success, JSONArray jsonArray, boolean deactivated) {
      if (deactivated) {
        SyncManager.INSTANCE.deactivateAndRestart();
        return null;
      }
      if (success) {
        Smart24.getDatabase().saveTemplates(vehicleGroupHash, String.valueOf(jsonArray));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            TemplatesCallback.broadcastTemplatesUpdated(jsonArray);
          }
        });
      }
      return null;
    }

    @Override
    public Unit invoke(Boolean success, JSONArray jsonArray, Boolean deactivated) {
      return onResult(success, jsonArray, deactivated);
    }
  }

  /**
   * Replaces the stored vehicle list with the reply, then broadcasts the same text on the main
   * thread.
   */
  static final class VehicleListCallback extends Lambda<Unit> implements Function3<Boolean, JSONArray, Boolean, Unit> {
    public static final VehicleListCallback INSTANCE = new VehicleListCallback();

    VehicleListCallback() {
      super(3);
    }

    private static final void broadcastVehicleListUpdated(JSONArray jsonArray) {
      Intent intent = new Intent("update_vehicle_list");
      intent.putExtra("vehicle_list", String.valueOf(jsonArray));
      LocalBroadcastManager.getInstance(Smart24.getAppContext()).sendBroadcast(intent);
    }

    public final Unit onResult(boolean success, JSONArray jsonArray, boolean deactivated) {
      if (deactivated) {
        SyncManager.INSTANCE.deactivateAndRestart();
        return null;
      }
      if (success) {
        Smart24.getDatabase().saveVehicles(String.valueOf(jsonArray));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            VehicleListCallback.broadcastVehicleListUpdated(jsonArray);
          }
        });
      }
      return null;
    }

    @Override
    public Unit invoke(Boolean success, JSONArray jsonArray, Boolean deactivated) {
      return onResult(success, jsonArray, deactivated);
    }
  }

  /**
   * Logs whether the poll acknowledgement succeeded; it changes no local state.
   */
  static final class PollAckCallback extends Lambda<Unit> implements Function2<Boolean, Boolean, Unit> {
    final String pollId;

    PollAckCallback(String pollId) {
      super(2);
      this.pollId = pollId;
    }

    public final Unit onResult(boolean success, boolean deactivated) {
      if (deactivated) {
        SyncManager.INSTANCE.deactivateAndRestart();
        return null;
      }
      if (success) {
        AppUtils2.logDebug(
            SyncManager.getTag(),
            "Poll id " + pollId + " has been successfully acknowledged.");
        return Unit.INSTANCE;
      }
      AppUtils2.logDebug(
          SyncManager.getTag(), "Poll id " + pollId + " has failed to acknowledged.");
      return Unit.INSTANCE;
    }

    @Override
    public Unit invoke(Boolean success, Boolean deactivated) {
      return onResult(success, deactivated);
    }
  }

  /**
   * The list in the reply is ignored; the local update uses the ids captured when the request was
   * made.
   */
  static final class MessagesReadCallback extends Lambda<Unit> implements Function3<Boolean, List<? extends Integer>, Boolean, Unit> {
    final List<Integer> msgIDs;

    MessagesReadCallback(List<Integer> list) {
      super(3);
      this.msgIDs = list;
    }

    public final Unit onResult(boolean success, List<? extends Integer> ignoredIds, boolean deactivated) {
      if (deactivated) {
        SyncManager.INSTANCE.deactivateAndRestart();
        return null;
      }
      if (success) {
        Smart24.getDatabase().acknowledgeMessages(msgIDs);
      }
      return null;
    }

    @Override
    public Unit invoke(Boolean success, List<? extends Integer> ignoredIds, Boolean deactivated) {
      return onResult(success, ignoredIds, deactivated);
    }
  }

  /**
   * Like MessagesReadCallback, it uses the captured ids rather than the list passed back with the
   * reply.
   */
  static final class MessagesArchivedCallback extends Lambda<Unit> implements Function3<Boolean, List<? extends Integer>, Boolean, Unit> {
    final List<Integer> msgIDs;

    MessagesArchivedCallback(List<Integer> list) {
      super(3);
      this.msgIDs = list;
    }

    public final Unit onResult(boolean success, List<? extends Integer> ignoredIds, boolean deactivated) {
      if (deactivated) {
        SyncManager.INSTANCE.deactivateAndRestart();
        return null;
      }
      if (success) {
        Smart24.getDatabase().markMessagesRead(msgIDs);
      }
      return null;
    }

    @Override
    public Unit invoke(Boolean success, List<? extends Integer> ignoredIds, Boolean deactivated) {
      return onResult(success, ignoredIds, deactivated);
    }
  }

  /**
   * Carries the request's ids, body and two follow-up flags from sendReports to the reply.
   */
  static final class ReportSentCallback extends Lambda<Unit> implements Function4<Boolean, Boolean, int[], Integer, Unit> {
    final ArrayList<Integer> ids;
    final JSONObject reports;
    final boolean updateLastReportTime;
    final boolean reload;

    ReportSentCallback(ArrayList<Integer> ids, JSONObject reports, boolean updateLastReportTime,
        boolean reload) {
      super(4);
      this.ids = ids;
      this.reports = reports;
      this.updateLastReportTime = updateLastReportTime;
      this.reload = reload;
    }

    public final void onResult(boolean success, boolean deactivated, int[] codes,
        Integer pollId) throws JSONException {
      // Cleared before anything else, so it is reset on every outcome, including deactivation and
      // a JSON failure further down.
      INSTANCE.setReportsPending(false);
      if (deactivated) {
        SyncManager.INSTANCE.deactivateAndRestart();
      } else if (success) {
        Smart24.getDatabase().updateMessageStatus(ids, "sent", true);
        // A payload or report_type key that is not there throws here; invoke rethrows it
        // unchecked, and the last-report time, reload and retry steps are skipped.
        JSONArray jsonArray = reports.getJSONArray("payload");
        // Notifications and activity events apply only to a payload with exactly one report; for
        // batches the code goes straight to the last-report-time step.
        if (jsonArray.length() == 1) {
          String report_type = jsonArray.getJSONObject(0).getString("report_type");
          ActivityLog.ActivityType type = null;
          if (report_type != null) {
            // The switch compares hash codes first, and each case confirms with equals, because
            // different strings can share a hash code.
            switch (report_type.hashCode()) {
              case 3446719:
                if (report_type.equals("poll")) {
                  NotificationHelper.INSTANCE
                      .showMessage(null,
                          Smart24.getAppContext()
                              .getString(R.string.your_current_location_was_sent_to_moni_team));
                  type = ActivityLog.ActivityType.POLL_GPS_SENT;
                }
                break;
              case 742314029:
                if (!report_type.equals("checkin")) {
                } else if (ApplicationState.instance.isInForeground()) {
                  NotificationHelper.INSTANCE
                      .showMessage(null,
                          Smart24.getAppContext().getString(R.string.check_in_successful));
                  type = ActivityLog.ActivityType.CHECK_IN_RECEIVED_BY_SERVER;
                }
                break;
              case 1270488759:
                // Example: with the flag false and a tracking report whose emergency field is
                // true, the flag becomes true and an event is logged; later tracking replies skip
                // this block.
                if (report_type.equals("tracking") && !INSTANCE.getEmergency()) {
                  INSTANCE.setEmergency(jsonArray.getJSONObject(0).getBoolean("emergency"));
                  if (INSTANCE.getEmergency()) {
                    type = ActivityLog.ActivityType.EMERGENCY_RECEIVED_BY_SERVER;
                  }
                }
                break;
              case 1887651634:
                if (report_type.equals("collision")) {
                  NotificationHelper.INSTANCE
                      .showPriorityNotification(null,
                          Smart24.getAppContext().getString(R.string.collision_sent));
                  type = ActivityLog.ActivityType.COLLISION_RECEIVED_BY_SERVER;
                }
                break;
            }
          }
          if (type != null) {
            AppUtils.Helper helper = AppUtils.helper;
            // The event time is the server time in seconds, cast to int.
            helper.postActivityEvent(type, (int)helper.getServerTimeSeconds(), null);
          }
        }
        if (updateLastReportTime) {
          // Uses server time, not device time, for the stored last send time.
          prefs.putLong("last_report_sent_time",
              AppUtils.helper.getServerTimeSeconds());
          notifyLastReportTime(INSTANCE);
        }
        if (reload) {
          notifyReload(INSTANCE);
        }
        // Pending reports are retried only after a successful send.
        ReportSender.Companion.retryPendingReports();
      } else if (pollId != null) {
        GeofenceManager.getInstance().removeGeofence(pollId.toString());
        Smart24.getDatabase().updateMessageStatus(ids, "sent", true);
      }
    }

    /**
     * Function4.invoke cannot declare the checked JSONException, so it is wrapped in an unchecked
     * RuntimeException.
     */
    @Override
    public Unit invoke(Boolean success, Boolean deactivated, int[] codes, Integer pollId) {
      try {
        onResult(success, deactivated, codes, pollId);
      } catch (JSONException jsonException) {
        throw new RuntimeException(jsonException);
      }
      return Unit.INSTANCE;
    }
  }

  /**
   * Keeps the token that was sent so it can be saved once the server confirms it.
   */
  static final class PushTokenCallback extends Lambda<Unit> implements Function2<Boolean, Boolean, Unit> {
    final String pushId;

    PushTokenCallback(String pushId) {
      super(2);
      this.pushId = pushId;
    }

    public final Unit onResult(boolean success, boolean deactivated) {
      if (deactivated) {
        SyncManager.INSTANCE.deactivateAndRestart();
        return null;
      }
      if (success) {
        prefs.putString("kS24PushToken", pushId);
      }
      return null;
    }

    @Override
    public Unit invoke(Boolean success, Boolean deactivated) {
      return onResult(success, deactivated);
    }
  }

  /**
   * On success the inspection is marked 4; the caller's callback and the history broadcast run on
   * both outcomes but not when the device is deactivated.
   */
  static final class ImageUploadCallback extends Lambda<Unit> implements Function2<Boolean, Boolean, Unit> {
    final String inspectionHash;
    final BooleanCallback callback;

    ImageUploadCallback(String string, BooleanCallback booleanCallback) {
      super(2);
      this.inspectionHash = string;
      this.callback = booleanCallback;
    }

    public final Unit onResult(boolean success, boolean deactivated) {
      if (deactivated) {
        SyncManager.INSTANCE.deactivateAndRestart();
        return null;
      }
      if (success) {
        Smart24.getDatabase().updateInspectionStatus(4, inspectionHash);
      }
      callback.onResult(success);
      notifyHistoryUpdated(INSTANCE);
      return Unit.INSTANCE;
    }

    @Override
    public Unit invoke(Boolean success, Boolean deactivated) {
      return onResult(success, deactivated);
    }
  }

  /**
   * Handles the answers stage for the inspection at index in the batch list that uploadInspections
   * received.
   */
  static final class InspectionUploadCallback extends Lambda<Unit> implements Function3<Boolean, String, Boolean, Unit> {
    final ArrayList<File> imageFiles;
    final ArrayList<String> inspectionHashes;
    final int index;
    final BooleanCallback callback;

    InspectionUploadCallback(ArrayList<File> imageFiles, ArrayList<String> inspectionHashes, int i,
        BooleanCallback booleanCallback) {
      super(3);
      this.imageFiles = imageFiles;
      this.inspectionHashes = inspectionHashes;
      this.index = i;
      this.callback = booleanCallback;
    }

    public final Unit onResult(boolean success, String hash, boolean deactivated) {
      if (deactivated) {
        SyncManager.INSTANCE.deactivateAndRestart();
        return null;
      }
      if (success) {
        // Status 3 is stored before the images are sent, so if the image upload fails, a later
        // uploadInspections call takes the status-3 path and sends only the images.
        if (imageFiles.size() > 0) {
          Smart24.getDatabase().updateInspectionStatus(3, hash);
          SyncManager syncManager = INSTANCE;
          ArrayList<File> imageFileList = imageFiles;
          String inspectionHash = inspectionHashes.get(index);
          syncManager.uploadInspectionImages(imageFileList, inspectionHash, callback);
        } else {
          // With no images the inspection is finished in one stage, so it goes straight to 4 and
          // reports success.
          Smart24.getDatabase().updateInspectionStatus(4, hash);
          callback.onResult(true);
          notifyHistoryUpdated(INSTANCE);
        }
      } else {
        // A failed answers upload leaves the status unchanged and does not broadcast a history
        // update.
        callback.onResult(false);
      }
      return Unit.INSTANCE;
    }

    @Override
    public Unit invoke(Boolean success, String hash, Boolean deactivated) {
      return onResult(success, hash, deactivated);
    }
  }

}
