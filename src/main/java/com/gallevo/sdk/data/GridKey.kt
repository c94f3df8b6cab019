package com.gallevo.sdk.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.gallevo.sdk.detection.BaseGridDataStore
import com.gallevo.sdk.detection.DataCallback
import com.gallevo.sdk.manager.GallevoScheduler
import com.gallevo.sdk.utilities.Clock
import com.gallevo.sdk.utilities.HttpFunctions
import com.gallevo.sdk.utilities.Logger
import kotlinx.coroutines.Job
import okhttp3.Headers
import kotlin.math.floor

/**
 * A one-degree cell of the map (keyed by the floor of its latitude and longitude) whose data the
 * SDK fetches from its server and keeps in blob.
 */
internal abstract class GridKey(
    @JvmField var gridLat: Long,
    @JvmField var gridLong: Long,
    @JvmField var fetchTimestamp: Long,
    @JvmField val signature: ByteArray?
) {
    @JvmField var lastVisitTimestamp: Long = Clock.now()
    @JvmField var blob: ByteArray? = null

    /**
     * The cell a fix lies in.
     */
    constructor(gps: GPS) : this(floor(gps.latitude).toLong(), floor(gps.longitude).toLong(), 0L, null)

    /**
     * Headers of the request for the cell's data.
     */
    abstract val headers: Headers?

    /**
     * Path of the request for the cell's data.
     */
    protected abstract val endpoint: String

    /**
     * Kind of data, as the request is labelled in logs and network events.
     */
    protected abstract val type: String

    /**
     * The data a cell has until its own is fetched.
     */
    abstract val body: ByteArray

    /**
     * Store in which fetched cells of this kind are kept in the given database, or null if they
     * are not kept.
     */
    protected open fun createStore(context: Context, database: SQLiteDatabase): BaseGridDataStore? = null

    /**
     * On the scheduler, fills blob from the store if it holds the cell, else from the server, and
     * then tells the callback whether the cell has its data.
     */
    fun fetch(
        context: Context,
        database: SQLiteDatabase?,
        scheduler: GallevoScheduler,
        sdkKey: String,
        callback: GridBlobCallback
    ) {
        scheduler.launch(DataCallback<Job?> {
            val store = if (database != null) createStore(context, database) else null
            val stored = store?.touchPoint(this)
            if (stored?.blob != null) {
                blob = stored.blob
                fetchTimestamp = stored.fetchTimestamp
                callback.onComplete(true)
            } else {
                val response = HttpFunctions.getWithHeaders(type, context, endpoint, sdkKey, headers)
                if (response.statusCode == 200 && response.body != null) {
                    blob = response.body
                    fetchTimestamp = Clock.now()
                    store?.savePoint(this)
                    callback.onComplete(true)
                } else {
                    Logger.d("GridKey", "fetch", "Fetching $this failed with status ${response.statusCode}")
                    store?.maybeSaveDefault(this)
                    callback.onComplete(false)
                }
            }
        })
    }

    interface GridBlobCallback {
        fun onComplete(success: Boolean)
    }

    /**
     * Cells are equal when they are of the same kind and place.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as GridKey
        return gridLat == other.gridLat && gridLong == other.gridLong
    }

    override fun hashCode(): Int = 31 * gridLat.hashCode() + gridLong.hashCode()
}
