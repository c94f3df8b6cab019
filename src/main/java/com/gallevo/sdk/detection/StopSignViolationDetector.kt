/*
 * Watches high-frequency GPS for stop sign violations, loading stop sign data per one-degree grid
 * cell into a native DetectorSession. Each fix goes to the session if one exists, otherwise into
 * highFreqGpsBuffer, and a fix in a cell not yet in gridBlobs starts an asynchronous fetch for
 * that cell. A successful fetch creates the session on first use, decrypts the cell's data into it
 * and replays buffered fixes. A missing blob or a tick ends the session and sets active to false
 * for good.
 */
package com.gallevo.sdk.detection

import org.cryptonode.jncryptor.AES256JNCryptor
import org.cryptonode.jncryptor.CryptorException
import android.content.Context
import android.util.Base64
import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI
import com.gallevo.sdk.data.GPS
import com.gallevo.sdk.data.GridKey
import com.gallevo.sdk.data.HighFreqGps
import com.gallevo.sdk.data.Motion
import com.gallevo.sdk.data.StopSignsGrid
import com.gallevo.sdk.manager.DetectorSession
import com.gallevo.sdk.manager.GallevoScheduler
import com.gallevo.sdk.utilities.Clock
import com.gallevo.sdk.utilities.Logger
import com.gallevo.sdk.utilities.TimedPointBuffer
import org.json.JSONException
import org.json.JSONObject

internal class StopSignViolationDetector(
    private val appContext: Context,
    private val driverId: String,
    private val scheduler: GallevoScheduler,
    dataStore: DataStore,
    timestamp: Long,
    enabled: Boolean
) : EventListener(dataStore, timestamp, enabled) {

    private var detector: DetectorSession? = null
    /**
     * Holds fixes that arrive before any session exists; onGridFetch replays and then clears it.
     */
    private val highFreqGpsBuffer = TimedPointBuffer<HighFreqGps>(120, HighFreqGps::class.java)
    private val gridBlobs = ArrayList<StopSignsGrid>()
    private var active = true

    private fun log(function: String, message: String) {
        Logger.e("StopSignViolationDetector", function, message)
    }

    /**
     * Ends the session as a drive timeout and turns off all further high-frequency GPS handling.
     * active is never set back to true, so this detector stays inactive from then on.
     */
    override fun onTick(timestamp: Long) {
        detector?.finish(timestamp, null, TripStopReason.DriveTimeout)
        detector?.release()
        detector = null
        active = false

        // Since onHighFreqGps now returns early, the list is not refilled; a fetch still in flight
        // reaches onGridFetch, sees active false and calls onTick again, where the null detector
        // skips finish and release.
        gridBlobs.clear()
    }

    override fun onGps(gps: GPS) {
        // Intentional NOP
    }

    override fun onHighFreqGps(highFreqGps: HighFreqGps) {
        if (!active) {
            return
        }

        detector?.let {
            it.onHighFreqGps(highFreqGps)
        } ?: highFreqGpsBuffer.addPoint(highFreqGps)

        // Cells are keyed by floored coordinates, so latitude 37.7 and longitude -122.4 fall in
        // cell 37, -123.
        val containsGrid = gridBlobs.any { gridBlob ->
            gridBlob.gridLat == Math.floor(highFreqGps.latitude).toLong() &&
                gridBlob.gridLong == Math.floor(highFreqGps.longitude).toLong()
        }

        if (!containsGrid) {
            val gridBlob = StopSignsGrid(highFreqGps, driverId)
            // Added before the fetch starts, so further fixes in this cell start no second fetch;
            // removal on failure lets a later fix retry.
            gridBlobs.add(gridBlob)
            val prefs = GallevoPreferences.getInstance(this.appContext)
            val config = prefs.gallevoConfiguration!!
            gridBlob.fetch(
                this.appContext, this.dataStore.database, scheduler, config.sdkKey,
                object : GridKey.GridBlobCallback {
                    override fun onComplete(success: Boolean) {
                        if (success) {
                            onGridFetch(this@StopSignViolationDetector, gridBlob)
                        } else {
                            getGridBlobs(this@StopSignViolationDetector).remove(gridBlob)
                        }
                    }
                }
            )
        }
    }

    private fun onGridFetch(
        stopSignViolationDetector: StopSignViolationDetector,
        gridBlob: StopSignsGrid
    ) {
        if (active && gridBlob.blob != null) {
            // The session is created and started only on the first successful fetch; later cells
            // just add their data to it.
            if (detector == null) {
                val session = DetectorSession.create(dataStore, scheduler, appContext)
                session.configure(
                    cdetectorlibJNI.getStopSignViolationDetectorV1Id(),
                    enabled,
                    name
                )
                session.start(timestamp, EventTrigger.Auto, null, false, false, false)
                detector = session
                log("onGridFetch", "Stop sign detector started")
            }

            detector?.prepare()

            val jsonString = String(gridBlob.blob!!, Charsets.UTF_8)
            val jsonObject = JSONObject(jsonString)
            var stopSignsData: String

            try {
                // The blob is JSON whose value under blobKey is Base64 text, decrypted with the
                // driver id as password; if the key is missing or decryption fails, the matching
                // entry of defaultBlobJson is used instead.
                val encryptedBlob = jsonObject.getString(gridBlob.blobKey)
                val decryptor = AES256JNCryptor(gridBlob.iterations)
                stopSignsData = String(
                    decryptor.decryptData(
                        Base64.decode(encryptedBlob, Base64.DEFAULT),
                        gridBlob.driverId.toCharArray()
                    ),
                    Charsets.UTF_8
                )
            } catch (ex: JSONException) {
                Logger.e(
                    "StopSignsGrid",
                    "getDecryptedBlob",
                    "Cannot find 'data' key in api response"
                )
                stopSignsData = gridBlob.defaultBlobJson!!.getString(gridBlob.blobKey)
            } catch (e: CryptorException) {
                Logger.e(
                    "StopSignsGrid",
                    "getDecryptedBlob",
                    "Error in decrypting stop sign blob"
                )
                stopSignsData = gridBlob.defaultBlobJson!!.getString(gridBlob.blobKey)
            }

            detector?.addStopSignData(stopSignsData, stopSignsData.length)
            log("onGridFetch", "Stop sign data added for grid: $gridBlob")
            for (highFreqGps in highFreqGpsBuffer.snapshot()) {
                detector?.onHighFreqGps(highFreqGps)
            }
        } else {
            log("onGridFetch", "stop sign violation detector not enabled or failed to fetch blob")
            // Shuts down the same way a timeout does, ending the session and deactivating the
            // detector.
            onTick(Clock.now())
        }
        // Runs on both branches, so buffered fixes are dropped after replay or shutdown.
        highFreqGpsBuffer.clear()
    }

    override fun onMotion(point: Motion) {
        // Intentional NOP
    }

    companion object {

        /**
         * Gives the anonymous fetch callback the detector's own gridBlobs list, so its removal
         * changes the live list.
         */
        private fun getGridBlobs(stopSignViolationDetector: StopSignViolationDetector): ArrayList<StopSignsGrid> {
            return stopSignViolationDetector.gridBlobs
        }
    }
}
