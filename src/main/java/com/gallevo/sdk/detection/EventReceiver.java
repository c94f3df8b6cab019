/*
 * Gathers SDK metrics from a fixed list of metric generators and saves them as debug data. The
 * constructor registers one local broadcast filter covering every action any generator supports.
 * handleIntent first flushes when more than 86400000 ms have passed since the timestamp kept in
 * GallevoPreferences, saving one "SdkMetric" item for each generator that has metrics. It then
 * hands the intent to every generator. A stored value of -1 means the timestamp is unset.
 */
package com.gallevo.sdk.detection;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.gallevo.sdk.manager.DebugDataManager;
import com.gallevo.sdk.utilities.Clock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventReceiver extends GatedBroadcastReceiver {
  private boolean enabled = true;
  
  private final Context context;
  
  private final DataStore dispatcher;
  
  private List<MetricGenerator> handlers;
  
  private final GallevoPreferences store;
  
  public EventReceiver(Context context, DataStore dataStore) {
    this.context = context;
    this.dispatcher = dataStore;
    this.store = GallevoPreferences.getInstance(context);
    // Seeding the timestamp here makes the first flush wait a full day after the receiver is first
    // built.
    if (this.store.getLastSdkMetricTimestamp() == -1L)
      this.store.setLastSdkMetricTimestamp(Clock.now()); 
    this.handlers = createHandlers(context, dataStore);
    IntentFilter intentFilter = new IntentFilter();
    Iterator<MetricGenerator> iterator = this.handlers.iterator();
    // The filter is the union of all generators' actions, but each intent still goes to every
    // generator.
    while (iterator.hasNext()) {
      MetricGenerator metricGenerator = iterator.next();
      for (String action : metricGenerator.getSupportedActions())
        intentFilter.addAction(action); 
    } 
    register(LocalBroadcaster.getInstance(context), intentFilter);
  }
  
  /**
   * Each call builds new generators, and only ActivityUsageMetricGenerator takes the DataStore.
   */
  static List<MetricGenerator> createHandlers(Context context, DataStore dataStore) {
    ArrayList<MetricGenerator> generators = new ArrayList<>();
    generators.add(new NetworkMetricGenerator(context));
    generators.add(new InDetectionStateMetricGenerator(context));
    generators.add(new CpuMetricGenerator(context));
    generators.add(new SessionMetricGenerator(context));
    generators.add(new ActivityUsageMetricGenerator(dataStore));
    generators.add(new ClockConstants(context));
    generators.add(new TsmTransitionMetricGenerator(context));
    generators.add(new DriveResumeMetricGenerator(context));
    generators.add(new DiskUsageMetricGenerator(context));
    generators.add(new PlayApiClientSuspendedMetricGenerator(context));
    generators.add(new PublicApiMetricGenerator(context));
    generators.add(new CollisionCallbackLatencyMetricGenerator(context));
    generators.add(new SdkConstants(context));
    return generators;
  }
  
  /**
   * Builds fresh generators with no DataStore only to delete each one's metric file; a live
   * receiver's own list is left untouched.
   */
  public static void disposeHandlers(Context context) {
    Iterator<MetricGenerator> iterator = createHandlers(context, null).iterator();
    while (iterator.hasNext())
      iterator.next().deleteMetricFile(); 
  }
  
  @Override
  public void handleIntent(Context context, Intent intent) {
    if (!this.enabled)
      return; 
    long now = Clock.now();
    long storedTimestamp = this.store.getLastSdkMetricTimestamp();
    long lastTimestamp = storedTimestamp;
    if (storedTimestamp == -1L) {
      this.store.setLastSdkMetricTimestamp(now);
      lastTimestamp = now;
    } 
    // Metrics are flushed at most once per day.
    if (now - lastTimestamp > 86400000L) {
      Iterator<MetricGenerator> iterator = this.handlers.iterator();
      while (iterator.hasNext()) {
        MetricGenerator metricGenerator = iterator.next();
        JSONObject metrics = metricGenerator.flushMetrics();
        if (metrics != null) {
          ResourceUsageType resourceUsageType = metricGenerator.getMetricType();
          JSONObject baseJson = DebugDataManager.createBaseJson(this.store, lastTimestamp, now);
          // If the put fails, the item is still saved, only without metricType.
          try {
            baseJson.put("metricType", resourceUsageType.value);
          } catch (JSONException e) {}
          DebugDataStore debugDataStore = this.dispatcher.getDebugDataStore();
          DebugDataStore.DebugItem debugItem = new DebugDataStore.DebugItem("SdkMetric", baseJson, metrics);
          debugDataStore.save(debugItem);
        } 
      } 
      // Advanced even when no generator had metrics, so the next window starts at now.
      this.store.setLastSdkMetricTimestamp(now);
    } 
    Iterator<MetricGenerator> iterator1 = this.handlers.iterator();
    while (iterator1.hasNext())
      iterator1.next().handleIntent(intent); 
  }
  
  /**
   * handleIntent checks enabled, so any intent delivered after this call is dropped.
   */
  public void unregister() {
    unregister(LocalBroadcaster.getInstance(this.context));
    this.enabled = false;
  }
}
