/*
 * Uploads stored debug items to the debug-data endpoint as one JSON array. Only items whose type
 * appears in the names taken from the upload config are included. The SDK key from the saved
 * configuration authenticates the request. The job is checked for cancellation while the payload
 * is built and again before posting. On HTTP 200 the store's deleteBefore is called with the
 * newest uploaded timestamp; any other status leaves the store untouched.
 */
package com.gallevo.sdk.detection;

import android.content.Context;

import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.utilities.HttpFunctions;
import com.gallevo.sdk.utilities.Logger;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlinx.coroutines.Job;

public class DebugDataUploader {
    private final Context context;
    private final DebugDataStore debugDataStore;

    DebugDataUploader(Context context, DebugDataStore debugDataStore) {
        this.context = context;
        this.debugDataStore = debugDataStore;
    }

    /**
     * Uploads the stored debug data items whose type is enabled in the given config.
     */
    void uploadDebugData(UploadSdkConfig sdkConfig, Job job) {
        Set<String> debugDataNames = SdkHelper.getNames(sdkConfig);
        List<DebugDataStore.DebugItem> itemsToBeUploaded = debugDataStore.getAll();
        if (itemsToBeUploaded.isEmpty()) {
            return;
        }

        GallevoConfiguration configuration =
                GallevoPreferences
                        .getInstance(context).getGallevoConfiguration();
        if (configuration == null) {
            return;
        }

        String authKey = configuration.getSdkKey();
        JSONArray payload = new JSONArray();

        // Tracks the newest timestamp among items actually added, so items stamped 100, 250 and
        // 180 give 250, which later bounds deleteBefore; items of skipped types never move it.
        long timestamp = 0;
        for (DebugDataStore.DebugItem item : itemsToBeUploaded) {
            String itemType = item.getType();
            if (!debugDataNames.contains(itemType))
                continue;

            try {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("type", item.getType());
                jsonItem.put("key", item.getKeyJson());
                jsonItem.put("value", item.getValueJson());

                timestamp = Math.max(timestamp, item.getTimestamp());
                payload.put(jsonItem);
                // Cancelling mid-build drops the partial payload, so nothing is posted or deleted.
                if (job.isCancelled())
                    return;
            } catch (JSONException e) {
                Logger.d("DebugDataUploader", "upload",
                        "UploadDebugData error:" + e.getMessage());
            }
        }

        if (payload.length() == 0)
            return;

        if (job.isCancelled()) {
            return;
        }

        int status =
                HttpFunctions
                        .postArray("debugData", context, "/v1/debug_data?encoding_format=json", payload, authKey).statusCode;
        // Deletion happens only after a 200, so a failed upload leaves every item stored for a
        // later call.
        if (status == 200) {
            debugDataStore.deleteBefore(timestamp);
            Logger.d("DebugDataUploader", "upload", "Uploaded debug data: %d points", payload.length());
        } else {
            Logger.d("DebugDataUploader", "upload",
                    "Debug data upload failed with status: %d", status);
        }
    }
}
