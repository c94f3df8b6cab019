/*
 * Wires periodic uploading. registerUploadCallback launches an UploadCallback on the given
 * scheduler and reschedules the UPLOAD work through PreferentialJobScheduler with empty input
 * data. When the scheduler delivers a coroutine Job, the callback runs UploaderTask with it and
 * stores the completion time, but only on SUCCESS.
 */
package com.gallevo.sdk.detection;

import android.content.Context;

import com.gallevo.sdk.manager.GallevoScheduler;
import com.gallevo.sdk.services.PreferentialJobScheduler;
import com.gallevo.sdk.services.GallevoWorker;
import com.gallevo.sdk.utilities.Clock;

public class CallbackRegistrar {

  public static void registerUploadCallback(Context context, GallevoScheduler scheduler) {
    scheduler.launch(new UploadCallback(context));
    int jobId = UploaderTask.JOB_ID;
    PreferentialJobScheduler.getInstance(context)
        .rescheduleJob(PreferentialJobScheduler.WorkType.UPLOAD, androidx.work.Data.EMPTY, true);
  }

  private static class UploadCallback implements DataCallback {

    private Context context;

    UploadCallback(Context context) {
      this.context = context;
    }

    @Override
    public void onResult(Object data) {
      // The cast throws ClassCastException if the scheduler delivers anything other than a Job.
      kotlinx.coroutines.Job job = (kotlinx.coroutines.Job) data;

      GallevoWorker.Result result = new UploaderTask(context).runJob(job);
      // Other results leave the last upload timestamp unchanged.
      if (result == GallevoWorker.Result.SUCCESS) {
        GallevoPreferences pref = GallevoPreferences.getInstance(context);
        long timestamp = Clock.now();
        pref.setLastUploadJobTimestamp(timestamp);
      }
    }
  }
}
