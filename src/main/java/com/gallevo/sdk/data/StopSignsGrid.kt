package com.gallevo.sdk.data

import android.util.Base64
import com.gallevo.sdk.utilities.Logger
import okhttp3.Headers
import org.cryptonode.jncryptor.AES256JNCryptor
import org.json.JSONObject
import java.util.Locale

// Represents a stop signs grid
internal class StopSignsGrid : GridKey {
    val driverId: String
    // Point the stop signs endpoint is built for; null when built from grid coordinates
    private val gps: GPS?
    override val headers: Headers
        get() = Headers.of(tokenHeader, driverId)
    private val tokenHeader = "X-Request-Token"
    val iterations = 1000
    val blobKey = "data"
    val defaultBlobJson: JSONObject = JSONObject().put(blobKey, "[]")
    override val endpoint: String
        protected get() {
            // A grid built from grid coordinates has no gps, so this branch logs and still formats
            // the path.
            if (gps == null) {
                Logger.d("StopSignsGrid", "getEndpointForGrid", "Cannot build stop sign url with null gps point")
            }
            // Longitude comes before latitude in pt, seven decimals, US locale for a '.'
            // separator: latitude 37.5, longitude -122.25 gives "pt=-122.2500000,37.5000000".
            return String.format(
                Locale.US,
                "/v1/stop_signs?pt=%.7f,%.7f",
                gps?.longitude,
                gps?.latitude
            )
        }
    override val type: String
        protected get() = "stop_sign"

    /**
     * Instantiates stop sign grid based on grid lat and long
     *
     * @param gridLat Grid latitude
     * @param gridLong Grid longitude
     * @param timestamp Timestamp
     * @param signature Signature if exists
     * @param driverId Driver Id
     */
    constructor(
        gridLat: Long,
        gridLong: Long,
        timestamp: Long,
        signature: ByteArray?,
        driverId: String
    ) : super(gridLat, gridLong, timestamp, null) {
        this.driverId = driverId
        // No gps here, so the endpoint carries no point for this grid.
        gps = null
    }

    /**
     * Instantiates a StopSignsGrid object for a given GPS position
     *
     * @param driverId Driver ID
     * @param gps GPS point
     */
    constructor(gps: GPS, driverId: String) : super(gps) {
        this.driverId = driverId
        this.gps = gps
    }

    override val body: ByteArray
        get() {
            // The plaintext is always the "[]" held under blobKey, so bodies differ only by
            // driver.
            val unencryptedBlob = defaultBlobJson.getString(blobKey).toByteArray()

            // Encrypt the blob with the driver ID as password
            val encryptor = AES256JNCryptor(iterations)
            val blobEncryptionKey: CharArray = driverId.toCharArray()
            // Base64.DEFAULT wraps lines and ends with a newline; JSONObject escapes these when
            // serialized.
            val encryptedBlob: ByteArray = Base64.encode(encryptor.encryptData(unencryptedBlob, blobEncryptionKey), Base64.DEFAULT)
            val blob = JSONObject().put(blobKey, String(encryptedBlob))
            return blob.toString().toByteArray()
        }

    override fun toString(): String {
        return "StopSignsGrid{" +
                "gridLat=" + gridLat +
                ", gridLong=" + gridLong +
                '}'
    }
}
