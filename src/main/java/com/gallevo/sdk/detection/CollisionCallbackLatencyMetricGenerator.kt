/*
 * Records how long collision callbacks take, both from the collision event to the callback start
 * and from start to end, and keeps them as JSON in the SDK file gallevo_collision_callback_delay.
 * handleIntent turns each matching broadcast into two latencies, appends them to dataJson through
 * appendLatencies and rewrites the whole file. flushMetrics returns what the file held and resets
 * both file and memory to an empty object. The init block assigns the lateinit dataJson, from the
 * file or as an empty object, before any event can arrive.
 */
package com.gallevo.sdk.detection

import android.content.Context
import android.content.Intent
import com.gallevo.sdk.utilities.Logger
import com.gallevo.sdk.utilities.SdkUtils
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class CollisionCallbackLatencyMetricGenerator(private val context: Context) : MetricGenerator() {

    private lateinit var dataJson: JSONObject
    private fun appendLatencies(
        delayTag: String,
        appProcessingDelayTag: String,
        delay: Long,
        appProcessingDelay: Long
    ) {
        // The two tags are only ever written together, so checking the delay tag stands in for
        // both.
        if (this.dataJson.has(delayTag)) {
            val delays = this.dataJson.getJSONArray(delayTag)
            delays.put(delay)
            this.dataJson.put(delayTag, delays)

            val appProcessingDelays = this.dataJson.getJSONArray(appProcessingDelayTag)
            appProcessingDelays.put(appProcessingDelay)
            this.dataJson.put(appProcessingDelayTag, appProcessingDelays)
        } else {
            this.dataJson.put(delayTag, JSONArray().put(delay))
            this.dataJson.put(appProcessingDelayTag, JSONArray().put(appProcessingDelay))
        }
    }

    private fun writeToFile() {
        // Resets memory before writing, so file and dataJson both start again from an empty
        // object; flushMetrics reads the old contents before calling this.
        dataJson = JSONObject()
        try {
            SdkUtils.writeSdkFile(
                context,
                "gallevo_collision_callback_delay",
                dataJson.toString().toByteArray(Charsets.UTF_8)
            )
        } catch (e: FileNotFoundException) {
            Logger.e(
                "CollisionCallbackLatencyMetricGenerator",
                "writeToFile",
                "Error opening metric file: ${e.message}"
            )
        } catch (e: IOException) {
            Logger.e(
                "CollisionCallbackLatencyMetricGenerator",
                "writeToFile",
                "Unable to close metric output stream: ${e.message}"
            )
        }
    }

    override fun deleteMetricFile() {
        val collisionLatencyMetricFile =
            File(SdkUtils.getSdkDir(context), "gallevo_collision_callback_delay")
        // delete returns false whether the file is missing or removal failed, and either way only
        // a warning is logged.
        val deleteFile = collisionLatencyMetricFile.delete()
        if (!deleteFile) {
            Logger.w(
                "CollisionCallbackLatencyMetricGenerator",
                "deleteMetricFile",
                "Unable to delete file: ${collisionLatencyMetricFile.name}"
            )
        }
    }

    override fun handleIntent(intent: Intent) {
        if (!intent.getAction().equals("collision_latency_callback_event")) {
            return
        }

        // Missing extras default to -1 and still feed the subtraction below; start 1250, end 1300
        // and event 1000 give delay 250 and appProcessingDelay 50.
        val callbackStartTimestamp =
            intent.getLongExtra("callback_start_timestamp", -1)
        val callbackEndTimestamp =
            intent.getLongExtra("callback_end_timestamp", -1)
        val callbackOrder = when (intent.getIntExtra("callback_type", -1)) {
            1 -> CollisionOrder.FIRST
            2 -> CollisionOrder.SECOND
            3 -> CollisionOrder.THIRD
            else -> CollisionOrder.UNKNOWN
        }
        val collisionTimestamp = intent.getLongExtra("event_timestamp", -1)
        val delay = callbackStartTimestamp - collisionTimestamp
        val appProcessingDelay = callbackEndTimestamp - callbackStartTimestamp

        // First callbacks go to the intermediate arrays, second and third share the final arrays,
        // and unknown types return without writing.
        when (callbackOrder) {
            CollisionOrder.FIRST -> appendLatencies(
                "intermediate_callback_delay",
                "intermediate_callback_app_processing_delay",
                delay,
                appProcessingDelay
            )
            CollisionOrder.SECOND, CollisionOrder.THIRD -> appendLatencies(
                "final_callback_delay",
                "final_callback_app_processing_delay",
                delay,
                appProcessingDelay
            )
            CollisionOrder.UNKNOWN -> {
                return
            }
        }

        // The whole object is rewritten each time, not just the new values; if the write fails,
        // dataJson keeps the appended values in memory.
        try {
            SdkUtils.writeSdkFile(
                context,
                "gallevo_collision_callback_delay",
                dataJson.toString().toByteArray(Charsets.UTF_8)
            )
        } catch (e: IOException) {
            Logger.e(
                "CollisionCallbackLatencyMetricGenerator",
                "handleIntent",
                "Unable to write metric file: ${e.message}"
            )
        }
    }

    /**
     * May return null when the read yields nothing; because writeToFile then resets everything,
     * each call covers only data gathered since the last flush or construction.
     */
    override fun flushMetrics(): JSONObject? {
        val metricData = SdkUtils.readJsonFromFile(
            context,
            "gallevo_collision_callback_delay"
        )
        writeToFile()
        return metricData
    }

    override fun getSupportedActions(): List<String> {
        return listOf("collision_latency_callback_event")
    }

    override fun getMetricType(): ResourceUsageType =
        ResourceUsageType.CollisionCallbackLatency

    /**
     * Runs at construction after the property declarations, and is where dataJson first gets a
     * value.
     */
    init {
        val metricFile = File(
            SdkUtils.getSdkDir(context),
            "gallevo_collision_callback_delay"
        )
        if (!metricFile.exists()) {
            writeToFile()
        } else {
            dataJson = SdkUtils.readJsonFromFile(
                context,
                "gallevo_collision_callback_delay"
            ) ?: JSONObject()
        }
    }
}
