/*
 * Wraps one shared SQLite database that holds outgoing and received reports, trip details,
 * geofences, vehicle and template lists, inspection questions and records, activity entries and
 * per-country alert subscriptions. Constructing an AppDatabase opens the database through
 * DatabaseOpenHelper, which creates or upgrades the schema, and stores the handle in the companion
 * object. Every instance and the static runSQL therefore work on the same connection. Most writes
 * go through runSQL, which reports a failure and returns false instead of throwing. Reads use
 * rawQuery and turn rows back into strings, JSON or model objects. Structured data is kept as JSON
 * text or JSON bytes in single columns, so each reader depends on the exact values its matching
 * saver writes.
 */
package com.calsatra.push

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.calsatra.push.global.SubscriptionLevel
import com.calsatra.push.inspection.ActivityLog
import com.calsatra.push.inspection.IncidentAlertNotification
import com.calsatra.push.inspection.Inspection
import com.calsatra.push.inspection.InspectionForm
import com.calsatra.push.inspection.PollGeofence
import com.calsatra.push.inspection.ReportItem
import com.calsatra.push.sync.SyncManager
import com.calsatra.push.utils.AppUtils
import com.calsatra.push.utils.AppUtils2
import java.sql.Timestamp
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every instance shares the companion's database handle. Creating another instance opens the
 * database again and replaces the stored handle.
 */
class AppDatabase(context: Context) {

    init {
        // writableDatabase runs onCreate when the database file is new and onUpgrade when the
        // stored version is lower than 7. The schema is therefore ready before any method below
        // runs.
        database = DatabaseOpenHelper(context).writableDatabase
    }

    companion object {
        private val tag: String = AppDatabase::class.java.simpleName
        /**
         * This is null until the first AppDatabase is constructed. Instance methods dereference it
         * with !!, while runSQL reaches it through currentDatabase.
         */
        private var database: SQLiteDatabase? = null

        /**
         * Executes one statement with the given bind arguments. The !! is inside the try, so even
         * a call made before any instance has opened the database is caught. In every failure case
         * the message is reported with the source label and false is returned. Callers that ignore
         * the result lose the failure without seeing an exception.
         */
        private fun runSQL(sql: String, source: String, bindArgs: Array<out Any?> = emptyArray()): Boolean {
            return try {
                currentDatabase!!.execSQL(sql, bindArgs)
                true
            } catch (e: Exception) {
                AppUtils2.reportError(tag, source + " - " + e.message)
                false
            }
        }

        /**
         * Read-only access to the shared handle for code outside this class. It is null before the
         * first instance exists.
         */
        val currentDatabase: SQLiteDatabase?
            get() = database


        /**
         * The database file is smart24_db at schema version 7. Raising this number is what makes
         * existing installs run onUpgrade.
         */
        private class DatabaseOpenHelper(context: Context) : SQLiteOpenHelper(context, "smart24_db", null, 7) {
            /**
             * Fresh installs get all eleven tables in their latest shape, including
             * GeoFence.safetyStatus and CountrySubscription, so none of the upgrade steps are
             * needed. If one CREATE fails, the tables after it in the list are not created and the
             * exception is only logged.
             */
            override fun onCreate(db: SQLiteDatabase) {
                try {
                    createActivityLogTable(db)
                    createTripDetailsTable(db)
                    createAccidentInfoTable(db)
                    createSmart24ReportsTable(db)
                    createGeoFenceTable(db)
                    createVehiclesTable(db)
                    createTemplatesTable(db)
                    createQuestionsTable(db)
                    createInspectionDetailsTable(db)
                    createInspectionsTable(db)
                    createCountrySubscriptionTable(db)
                } catch (e: SQLiteException) {
                    AppUtils2.logDebug(tag, "" + e)
                }
            }

            /**
             * Each block runs when the stored version is below its step and the target version is
             * at or above it. For example, an upgrade from 2 to 7 runs all five blocks, newest
             * step first. The steps touch different tables or settings. A failure is only logged,
             * and the blocks after the failing one are skipped.
             */
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                try {
                    if (oldVersion < 7 && newVersion >= 7) {
                        createCountrySubscriptionTable(db)
                    }
                    if (oldVersion < 6 && newVersion >= 6) {
                        // The version 6 step changes no schema. It only sets helper flags, once,
                        // during the upgrade. setGallevoPermitted is called only when
                        // SubscriptionLevel.getLevel() returns t3.
                        AppUtils.helper.setLocationSkipped(true)
                        AppUtils.helper.setLocationAccessed(true)
                        AppUtils.helper.setAlertGallevoSkipped(true)
                        AppUtils.helper.setAlertGallevoAccessed(true)
                        AppUtils.helper.setCallPhoneSkipped(true)
                        AppUtils.helper.setCallPhoneAccessed(true)
                        if (SubscriptionLevel.getLevel() == "t3") {
                            AppUtils.helper.setGallevoPermitted(true)
                        }
                    }
                    if (oldVersion < 5 && newVersion >= 5) {
                        createActivityLogTable(db)
                    }
                    if (oldVersion < 4 && newVersion >= 4) {
                        createVehiclesTable(db)
                        createTemplatesTable(db)
                        createQuestionsTable(db)
                        createInspectionDetailsTable(db)
                        createInspectionsTable(db)
                    }
                    if (oldVersion < 3 && newVersion >= 3) {
                        // Older GeoFence tables lack the column that onCreate now includes. SQLite
                        // table names ignore case, so Geofence and GeoFence refer to the same
                        // table.
                        db.execSQL("ALTER TABLE Geofence ADD COLUMN safetyStatus INTEGER;")
                    }
                } catch (e: SQLiteException) {
                    AppUtils2.logDebug(tag, "" + e)
                }
            }

        }

        /**
         * None of the create functions use IF NOT EXISTS, so calling one for a table that already
         * exists throws SQLiteException. getPendingSyncPayload checks tableExists before it
         * recreates Smart24Reports.
         */
        fun createActivityLogTable(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE ActivityLog (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, timestamp INTEGER, remarks TEXT);")
        }

        fun createAccidentInfoTable(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE AccidentInfo (accident_info TEXT, speed TEXT);")
        }

        /**
         * CountrySubscription has no key. insert(IncidentAlertNotification) counts existing rows
         * for the country itself to keep one row per country.
         */
        fun createCountrySubscriptionTable(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE CountrySubscription (country TEXT, slug TEXT, notify INTEGER, timestamp INTEGER);")
        }

        /**
         * latitude, longitude and radius are stored as text and parsed back by getGeofence and
         * getAllGeofences. duration holds an absolute expiry time written by saveGeoFence, not a
         * length.
         */
        fun createGeoFenceTable(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE GeoFence (id INTEGER, name TEXT, latitude TEXT, longitude TEXT, radius TEXT, duration INTEGER, safetyStatus INTEGER);")
        }

        /**
         * InspectionDetails and Inspections are keyed by the same hash. saveInspection writes both
         * rows and deleteInspection removes both.
         */
        fun createInspectionDetailsTable(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE InspectionDetails (inspection_hash TEXT PRIMARY KEY, inspection_details TEXT);")
        }

        fun createInspectionsTable(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE Inspections (hash TEXT PRIMARY KEY, uploaded_date INTEGER, inspections TEXT, status INTEGER);")
        }

        fun createQuestionsTable(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE Questions (template_hash TEXT PRIMARY KEY, questions TEXT, created_at INTEGER);")
        }

        /**
         * saveReport and saveFetchedMessages insert without a column list, so they depend on this
         * column order: id, msg_id, type, payload, payload_type, unix_time, status. The table has
         * no key, so a repeated id adds another row.
         */
        fun createSmart24ReportsTable(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE Smart24Reports (id INTEGER, msg_id INTEGER, type TEXT, payload TEXT, payload_type TEXT, unix_time INTEGER, status TEXT);")
        }

        fun createTemplatesTable(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE Templates (vehicle_hash TEXT PRIMARY KEY, templates  TEXT, created_at INTEGER);")
        }

        /**
         * TripDetails has no key. saveTrip with an existing trip_id adds a second row, and
         * updateTrip changes every row with that id.
         */
        fun createTripDetailsTable(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE TripDetails (trip_id TEXT, trip_details TEXT);")
        }

        /**
         * saveVehicles always writes id 1, so this table holds at most one row.
         */
        fun createVehiclesTable(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE Vehicles (id  INTEGER PRIMARY KEY,  vehicles TEXT, created_at INTEGER);")
        }
    }

    /**
     * Returns the text that saveTemplates stored for a vehicle hash. Returns an empty string when
     * no row exists.
     */
    fun getTemplates(hash: String): String {
        var templates = ""
        val cursor = database!!.rawQuery("SELECT templates FROM Templates WHERE vehicle_hash = ?;", arrayOf(hash))
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                templates = cursor.getString(cursor.getColumnIndex("templates"))
            }
            cursor.close()
        }
        return templates
    }

    /**
     * Returns the details from the first row the query yields. Returns an empty string when the
     * trip id has no row.
     */
    fun getTripDetails(driveId: String): String {
        val cursor = database!!.rawQuery("SELECT trip_details FROM TripDetails WHERE trip_id = ?;", arrayOf(driveId))
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val tripDetails: String = cursor.getString(cursor.getColumnIndex("trip_details"))
                cursor.close()
                return tripDetails
            }
            cursor.close()
        }
        return ""
    }

    /**
     * Collects every stored trip_details string in query order. An empty table gives an empty
     * list.
     */
    fun getAllTripDetails(): ArrayList<String> {
        val tripDetails = ArrayList<String>()
        val cursor = database!!.rawQuery("SELECT trip_details FROM TripDetails;", null)
        if (cursor.moveToFirst()) {
            do {
                tripDetails.add(cursor.getString(cursor.getColumnIndex("trip_details")))
            } while (cursor.moveToNext())
        }
        cursor.close()
        return tripDetails
    }

    /**
     * Reads the single row written by saveVehicles. Returns an empty string before the first save.
     */
    fun getVehicles(): String {
        var vehicles = ""
        val cursor = database!!.rawQuery("SELECT vehicles FROM Vehicles;", null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                vehicles = cursor.getString(cursor.getColumnIndex("vehicles"))
            }
            cursor.close()
        }
        return vehicles
    }

    /**
     * Upserts one row per country: a count above zero leads to an UPDATE, otherwise to an INSERT.
     * The return value is runSQL's result, so false means the statement failed, not that the
     * country was new.
     */
    fun insert(incidentAlertNotification: IncidentAlertNotification): Boolean {
        val query = "SELECT COUNT(*) FROM CountrySubscription WHERE country = ?;"
        val cursor = database!!.rawQuery(query, arrayOf(incidentAlertNotification.country))
        var exists = false
        if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0) {
            exists = true
        }
        // notify is stored as 1 or 0. getCountrySubscriptions treats only 1 as enabled.
        val notify = if (incidentAlertNotification.isNotificationEnabled) 1 else 0
        // A null unixtime falls back to AppUtils2.currentTimeSeconds().
        val timestamp = incidentAlertNotification.unixtime ?: AppUtils2.currentTimeSeconds()
        val sql: String
        val source: String
        if (exists) {
            sql = "UPDATE CountrySubscription SET slug = ?,  notify = " + notify +
                    ",  timestamp = " + timestamp + " WHERE country = ?;"
            source = "insert(incidentAlertNotification: IncidentAlertNotification): Boolean? -  update"
        } else {
            // The column list puts slug before country so that one bind array, slug then country,
            // fits both the UPDATE and the INSERT.
            sql = "INSERT INTO CountrySubscription (slug, notify, timestamp, country) VALUES  (?, " +
                    notify + ", " + timestamp + ", ?);"
            source = "insert(incidentAlertNotification: IncidentAlertNotification): Boolean? -  insert"
        }
        val result = runSQL(sql, source, arrayOf(incidentAlertNotification.slug, incidentAlertNotification.country))
        cursor.close()
        return result
    }

    /**
     * Stores the activity type as its enum ordinal, which getActivityLog maps back through
     * ActivityType.values(). Reordering the enum changes the meaning of rows already stored.
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    fun insertActivity(activity: ActivityLog): Long {
        val values = ContentValues()
        values.put("type", activity.type.ordinal)
        values.put("timestamp", activity.timestamp)
        values.put("remarks", activity.remarks)

        return database!!.insert("ActivityLog", null, values)
    }


    /**
     * True when at least one inspection row has status 1. deletePendingInspections removes rows
     * with that same status.
     */
    val hasPendingInspections: Boolean
        get() {
            var hasPending = false
            var count = 0
            val cursor = database!!.rawQuery("SELECT COUNT(*) FROM Inspections WHERE status = 1;", null)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0)
                }
                cursor.close()
            }
            if (count > 0) {
                hasPending = true
            }
            return hasPending
        }

    /**
     * Turns each fetched message into a received p2d report row. After the loop it calls
     * SyncManager.markMessagesRead once with every message id that parsed completely.
     */
    fun saveFetchedMessages(jsonArray: JSONArray) {
        val size = jsonArray.length()
        val ids = ArrayList<Int>()

        for (i in 0 until size) {
            var msgTime: String? = null
            var msgId = 0
            val msgObj = JSONObject()
            // A report id is taken for each element before parsing. An element that fails to parse
            // still uses up an id and still gets a row.
            val reportId = AppUtils2.getAndIncrementId()
            // getJSONObject is outside the try. An element that is not an object throws out of the
            // method, and then markMessagesRead is not called for any message.
            val messageObj = jsonArray.getJSONObject(i)
            try {
                msgTime = messageObj.getString("timestamp")
                msgId = messageObj.getInt("message_id")
                msgObj.put("id", reportId)
                msgObj.put("emergency", Smart24.isEmergencyActive())
                msgObj.put("report_type", "message")
                msgObj.put("battery_level", AppUtils2.getBatteryPercent())
                msgObj.put("timestamp", msgTime)

                // canned_id is read as a string. The literal text null becomes -1, and any other
                // value must parse as an integer, for example "7" gives 7. A non-numeric value
                // throws NumberFormatException, which the JSONException handler does not catch.
                val cannedId = if ("null".equals(messageObj.getString("canned_id"), ignoreCase = true))
                    -1
                else Integer.parseInt(messageObj.getString("canned_id"))

                val canMsgObj = JSONObject()
                canMsgObj.put("canned_id", cannedId)
                canMsgObj.put("message", messageObj.getString("message"))
                msgObj.put("message", canMsgObj)

                // msgId is added only after every field has parsed. If a JSONException stops
                // parsing earlier, the row is still inserted with whatever msgObj holds so far.
                // msg_id is then 0 or the parsed id.
                ids.add(msgId)

            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // Without a timestamp the row gets a NULL unix_time. The less-than comparison in
            // clearOldReports never matches NULL, so such rows are not removed there.
            val query = if (msgTime != null)
                "INSERT INTO Smart24Reports VALUES ($reportId," + msgId +
                        ",'p2d',?,'message',?,'received');"
            else
                "INSERT INTO Smart24Reports VALUES ($reportId," + msgId +
                        ",'p2d',?,'message',NULL,'received');"
            val args = if (msgTime != null) arrayOf(msgObj.toString(), msgTime) else arrayOf(msgObj.toString())

            runSQL(query, "saveFetchedMessages", args)
        }

        // This call runs even when ids is empty.
        SyncManager.markMessagesRead(ids)
    }

    /**
     * Inserts a new geofence and returns true, or updates the existing row for pollId and returns
     * false. duration is stored as an expiry: durationSeconds plus localTimeSeconds. For example,
     * 3600 saved at 1000 stores 4600.
     */
    fun saveGeoFence(geoFence: PollGeofence): Boolean {
        if (getGeofence(geoFence.pollId) == null) {
            val query = "INSERT INTO GeoFence " +
                    "VALUES (?, ?, '" + geoFence.latitude +
                    "', '" + geoFence.longitude + "', '" + geoFence.radius + "' , " +
                    (geoFence.durationSeconds + AppUtils.helper.localTimeSeconds) + ", " + geoFence.safetyStatus.ordinal + ");"

            database!!.execSQL(query, arrayOf(geoFence.pollId, geoFence.name))
            AppUtils2.logDebug(tag, "GeoFence saved to DB")
            return true

        } else {
            // The update path leaves safetyStatus as stored. Only updateGeofenceSafetyStatus
            // changes it for an existing row.
            val values = ContentValues()
            values.put("name", geoFence.name)
            values.put("latitude", geoFence.latitude.toString())
            values.put("longitude", geoFence.longitude.toString())
            values.put("radius", geoFence.radius.toString())
            values.put("duration", geoFence.durationSeconds + AppUtils.helper.localTimeSeconds)
            database!!.update("GeoFence", values, "id = ?", arrayOf(geoFence.pollId))

            AppUtils2.logDebug(tag, "GeoFence updated in DB")
        }
        return false
    }

    /**
     * Stores the inspection JSON as bytes and keeps its status in a separate column, so status
     * queries need no JSON parsing. It then saves the form details under the same hash.
     */
    fun saveInspection(hash: String, inspection: Inspection, inspectionDetails: InspectionForm) {
        val inspectionsBytes = inspection.toJsonString().toByteArray()
        val values = ContentValues()
        values.put("hash", hash)
        // uploaded_date is set to serverTimeSeconds on every save. updateInspectionStatus leaves
        // it unchanged.
        values.put("uploaded_date", AppUtils.helper.serverTimeSeconds)
        values.put("inspections", inspectionsBytes)
        values.put("status", inspection.status)
        // hash is the primary key, so a second save of the same hash replaces the row.
        database!!.replace("Inspections", null, values)

        saveInspectionDetails(hash, inspectionDetails)
    }

    /**
     * Serializes the form into four top-level keys built by the helpers below. Any existing row
     * for the hash is replaced.
     */
    fun saveInspectionDetails(inspectionHash: String, inspectionDetails: InspectionForm) {
        val jsonDetails = JSONObject()
        jsonDetails.put("mAnswerArrayMap", buildAnswerMap(inspectionDetails))
        jsonDetails.put("mFailedItemMap", buildFailedItemMap(inspectionDetails))
        jsonDetails.put("mQuestionArrayList", buildQuestionList(inspectionDetails))
        jsonDetails.put("mTagArrayMap", buildTagMap(inspectionDetails))

        val values = ContentValues()
        values.put("inspection_hash", inspectionHash)
        // getInspectionDetails passes the text to InspectionForm(JSONObject).
        values.put("inspection_details", jsonDetails.toString().toByteArray())
        database!!.replace("InspectionDetails", null, values)
    }

    /**
     * Maps each answer key to an object holding at most one value field, chosen in the order bool,
     * pass, NA, percent, float. For example, when both bool and pass are set, only mBoolValue is
     * kept. Comment and image path are added independently of the value. The count > 0 guard keeps
     * the do-while from reading index 0 of an empty collection, which yields {}.
     */
    private fun buildAnswerMap(inspectionDetails: InspectionForm): JSONObject {
        val map = JSONObject()
        val answers = inspectionDetails.answers
        val count = answers.size
        if (count > 0) {
            var i = 0
            do {
                val answerObj = JSONObject()
                val boolValue = answers.valueAt(i).boolValue
                val passValue = answers.valueAt(i).passValue
                val naValue = answers.valueAt(i).naValue
                val percentValue = answers.valueAt(i).percentValue
                val floatValue = answers.valueAt(i).floatValue
                val comment = answers.valueAt(i).comment
                val imagePath = answers.valueAt(i).imagePath
                if (boolValue != null)
                    answerObj.put("mBoolValue", boolValue)
                else if (passValue != null)
                    answerObj.put("mPassValue", passValue)
                else if (naValue != null)
                    answerObj.put("mNAValue", naValue)
                else if (percentValue != null)
                    answerObj.put("mPercentValue", percentValue)
                else if (floatValue != null)
                    answerObj.put("mFloatValue", floatValue)
                if (comment != null)
                    answerObj.put("mComment", comment)
                if (imagePath != null)
                    answerObj.put("mImagePath", imagePath)
                map.put(answers.keyAt(i), answerObj)
                i++
            } while (i < count)
        }
        return map
    }

    /**
     * Maps each failed item's hash to its count. When a hash appears twice, the later count is
     * kept, because JSONObject.put replaces the earlier value.
     */
    private fun buildFailedItemMap(inspectionDetails: InspectionForm): JSONObject {
        val map = JSONObject()
        val failedItems = inspectionDetails.collectFailedItems()
        val lastIndex = failedItems.size - 1
        if (lastIndex >= 0) {
            var i = 0
            do {
                map.put(failedItems[i].hash, failedItems[i].count)
            } while (++i <= lastIndex)
        }
        return map
    }


    /**
     * Copies five fields of each tag under the tag's key. An empty tag collection yields {}.
     */
    private fun buildTagMap(inspectionDetails: InspectionForm): JSONObject {
        val map = JSONObject()
        val tags = inspectionDetails.tags
        val count = tags.size
        if (count > 0) {
            var i = 0
            do {
                val tagObj = JSONObject()
                tagObj.put("color", tags.valueAt(i).color)
                tagObj.put("desc", tags.valueAt(i).desc)
                tagObj.put("fail_response", tags.valueAt(i).failResponse)
                tagObj.put("hash", tags.valueAt(i).hash)
                tagObj.put("title", tags.valueAt(i).title)
                map.put(tags.keyAt(i), tagObj)
            } while (++i < count)
        }
        return map
    }


    /**
     * Produces one object per section, in section order. Each object holds the section title and
     * an array of its questions, with sixteen fields per question. A section with no questions
     * still gets an empty mQuestionArrayList.
     */
    private fun buildQuestionList(inspectionDetails: InspectionForm): JSONArray {
        val array = JSONArray()
        val sections = inspectionDetails.sections
        val sLastIndex = sections.size - 1
        if (sLastIndex >= 0) {
            var i = 0
            do {
                // Each section lists only its own questions.
                val qList = JSONArray()
                val section = JSONObject()
                section.put("mSectionTitle", sections[i].title)
                val questions = sections[i].questions
                val qLastIndex = questions.size - 1
                if (qLastIndex >= 0) {
                    var j = 0
                    do {
                        val question = JSONObject()
                        question.put("hash", questions[j].hash)
                        question.put("passValue", questions[j].passValue)
                        question.put("step", questions[j].step)
                        question.put("desc", questions[j].desc)
                        question.put("mandatoryCommentFail", questions[j].mandatoryCommentFail)
                        question.put("mandatoryCommentPass", questions[j].mandatoryCommentPass)
                        question.put("mandatoryPhotoFail", questions[j].mandatoryPhotoFail)
                        question.put("mandatoryPhotoPass", questions[j].mandatoryPhotoPass)
                        question.put("max", questions[j].max)
                        question.put("min", questions[j].min)
                        question.put("maxThreshold", questions[j].maxThreshold)
                        question.put("minThreshold", questions[j].minThreshold)
                        question.put("precision", questions[j].precision)
                        question.put("tag", questions[j].tag)
                        question.put("title", questions[j].title)
                        question.put("type", questions[j].type)
                        qList.put(question)
                    } while (++j <= qLastIndex)
                }
                section.put("mQuestionArrayList", qList)
                array.put(section)
            } while (++i <= sLastIndex)
        }
        return array
    }

    /**
     * REPLACE keys on template_hash, so saving the same template again overwrites its questions
     * and created_at. The questions text goes into the statement after escapeSqlQuotes, while the
     * hash is bound as an argument.
     */
    fun saveQuestions(templateHash: String, questions: String) {
        runSQL("REPLACE INTO Questions VALUES(" + "?, " +
                "'" + AppUtils.helper.escapeSqlQuotes(questions) + "', " + AppUtils.helper.localTimeSeconds + ");", "saveQuestion",
                arrayOf(templateHash))
    }

    /**
     * Inserts one report row in table column order. id, msgId and unixTime are written into the
     * SQL text, and the four strings are bound as arguments.
     */
    fun saveReport(id: Int, msgId: Int, type: String, payload: String,
                   payloadType: String, unixTime: Int, status: String) {
        AppUtils2.logDebug(tag, "saving to db--$id, $msgId, '$type', '$payload', '$payloadType', $unixTime, '$status')")
        runSQL("INSERT INTO Smart24Reports VALUES(" + id + ", " + msgId + ", ?,"
                + "?," + "?," + " " + unixTime + "," + "?);", "saveReport",
                arrayOf(type, payload, payloadType, status))
    }

    /**
     * Removes last_inspection, last_completed and failed from each template object, then stores
     * the array for the vehicle hash, replacing any earlier one. Text that is not a JSON array of
     * objects is only logged, and nothing is stored.
     */
    fun saveTemplates(hash: String, templates: String) {
        try {
            val jsonArray = JSONArray(templates)
            val size = jsonArray.length()
            if (size > 0) {
                var i = 0
                do {
                    jsonArray.getJSONObject(i).remove("last_inspection")
                    jsonArray.getJSONObject(i).remove("last_completed")
                    jsonArray.getJSONObject(i).remove("failed")
                } while (++i < size)
            }

            runSQL("REPLACE INTO Templates VALUES(" + "?, " +
                    "'" + AppUtils.helper.escapeSqlQuotes(jsonArray.toString()) + "', " + AppUtils.helper.localTimeSeconds + ");", "saveTemplate",
                    arrayOf(hash))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * A plain insert. A trip saved twice appears twice in getAllTripDetails.
     */
    fun saveTrip(driveId: String, tripDetails: String) {
        runSQL("INSERT INTO TripDetails " +
                "VALUES(?, ?);", "saveTrip", arrayOf(driveId, tripDetails))
    }

    /**
     * Replaces the single row with id 1, so the latest list overwrites the previous one.
     */
    fun saveVehicles(vehicleList: String) {
        runSQL("REPLACE INTO Vehicles VALUES(1, " +
                "?, " + AppUtils.helper.localTimeSeconds + ");", "saveVehicleList", arrayOf(vehicleList))
    }

    /**
     * Matches on msg_id, the message id that saveFetchedMessages stores, whereas
     * updateMessageStatus matches on the local report id. The ids are joined as integers, so [4,
     * 9] gives IN (4,9).
     */
    fun acknowledgeMessages(msgIds: List<Int>) {
        runSQL("UPDATE Smart24Reports SET status = 'acknowledged' " +
                "WHERE msg_id IN (" + msgIds.joinToString(",") + ");", "statusAcknowledged")
    }

    /**
     * Uses the same msg_id filter as acknowledgeMessages but sets the status to read.
     */
    fun markMessagesRead(msgIds: List<Int>) {
        runSQL("UPDATE Smart24Reports SET status = 'read' " +
                "WHERE msg_id IN (" + msgIds.joinToString(",") + ");", "statusRead")
    }

    /**
     * Takes the handle as a parameter, so it can check any open database. Returns true when
     * sqlite_master lists a table with that name.
     */
    fun tableExists(database: SQLiteDatabase, table: String): Boolean {
        val cursor = database.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master " +
                "WHERE tbl_name = ?;", arrayOf(table))
        val exists = cursor.moveToFirst()
        cursor.close()
        return exists
    }

    /**
     * Writes the enum ordinal. toSafetyStatus reads 1, 2 and 3 back as SAFE, UNSAFE and UNSURE, so
     * the enum must keep those constants at those positions.
     */
    fun updateGeofenceSafetyStatus(id: Int, status: SafetyStatus) {
        runSQL("UPDATE Geofence SET safetyStatus = " +
                status.ordinal + " WHERE id = " + id + ";", "updateGeofenceSafetyStatus")
    }

    /**
     * Returns true whenever the UPDATE runs without error, including when no row has that country.
     */
    fun updateIncidentNotification(countryName: String, notify: Boolean): Boolean {
        return runSQL("UPDATE CountrySubscription " +
                "SET notify = " + (if (notify) 1 else 0) +
                " WHERE country = ?;", "updateIncidentNotificationStatus(countryName: String, notify: Boolean): Boolean?",
                arrayOf(countryName))
    }

    /**
     * Loads the stored inspection, sets its status, and rewrites both the JSON bytes and the
     * status column so the two agree. A hash with no row makes the !! throw.
     */
    fun updateInspectionStatus(status: Int, inspectionHash: String) {
        val inspection = getInspection(inspectionHash)!!
        inspection.status = status
        val inspectionsBytes = inspection.toJson().toString().toByteArray()

        val values = ContentValues()
        values.put("hash", inspectionHash)
        values.put("inspections", inspectionsBytes)
        values.put("status", status)
        database!!.update("Inspections", values, "hash=?", arrayOf(inspectionHash))
    }

    /**
     * With delete set, background report types among the ids are removed first. The UPDATE that
     * follows then sets the status only on rows that remain, such as messages. Both statements
     * match the local id column, not msg_id.
     */
    fun updateMessageStatus(msgIds: List<Int>, status: String, delete: Boolean) {
        val ids = msgIds.joinToString(",")
        if (delete)
            runSQL("DELETE FROM Smart24Reports WHERE " +
                    "payload_type IN ('tracking', 'checkin', 'poll', 'poll_asset', 'poll_geofence') AND " +
                    "id IN (" + ids + ");", "updateMessageStatus")
        runSQL("UPDATE Smart24Reports " +
                "SET status =  ?  " +
                "WHERE id IN (" + ids + ");", "updateMessageStatus", arrayOf(status))
    }

    /**
     * Changes every TripDetails row with this trip id. If none exists, no row is added.
     */
    fun updateTrip(driveId: String, tripDetails: String) {
        runSQL("UPDATE TripDetails " +
                "SET trip_details = ? " + "WHERE trip_id = ?;", "updateTrip", arrayOf(tripDetails, driveId))
    }

    /**
     * Returns entries newest first, with id breaking ties between equal timestamps.
     */
    fun getActivityLog(): ArrayList<ActivityLog> {
        val log = ArrayList<ActivityLog>()
        val type = ActivityLog.ActivityType.values()

        val cursor = database!!.rawQuery("SELECT * FROM ActivityLog ORDER BY timestamp DESC, id DESC;", null)
        while (cursor.moveToNext()) {

            // A stored ordinal outside ActivityType.values() throws
            // ArrayIndexOutOfBoundsException.
            val eType = type[cursor.getInt(cursor.getColumnIndex("type"))]
            // The stored seconds are formatted by getAdjustedDateTime and parsed back with the
            // same pattern, so the entry gets the adjusted time in epoch seconds. For example, a
            // parsed date of 90,500 ms becomes 90. A string that does not match the pattern drops
            // the row.
            val eTimestamp = AppUtils.helper.getAdjustedDateTime(cursor.getInt(cursor.getColumnIndex("timestamp")).toLong())
            val sdf = SimpleDateFormat("yyyy MMMM dd, HH:mm:ss", Locale.getDefault())
            var date: Date? = null
            try {
                date = sdf.parse(eTimestamp)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            if (date != null) {
                val tSdf = Timestamp(date.time)
                val eRemarks = cursor.getString(cursor.getColumnIndex("remarks"))
                val activity = ActivityLog(eType, Integer.valueOf((tSdf.time / 1000).toString()), eRemarks)
                log.add(activity)
            }
        }
        cursor.close()
        return log
    }

    /**
     * Empties ten tables but keeps the schema. Each DELETE goes through runSQL, so one failing
     * statement does not stop the others.
     */
    fun clearDatabase() {
        runSQL("DELETE FROM ActivityLog;", "clearDatabase")
        runSQL("DELETE FROM TripDetails;", "clearDatabase")
        runSQL("DELETE FROM Smart24Reports;", "clearDatabase")
        runSQL("DELETE FROM GeoFence;", "clearDatabase")
        runSQL("DELETE FROM Vehicles;", "clearDatabase")
        runSQL("DELETE FROM Templates;", "clearDatabase")
        runSQL("DELETE FROM Questions;", "clearDatabase")
        runSQL("DELETE FROM InspectionDetails;", "clearDatabase")
        runSQL("DELETE FROM Inspections;", "clearDatabase")
        runSQL("DELETE FROM CountrySubscription", "clearDatabase")
    }

    /**
     * Removes message and checkin_message rows. sms rows, which getMessageReports also lists, are
     * kept.
     */
    fun clearMessages() {
        runSQL("Delete FROM Smart24Reports WHERE " +
                "payload_type = 'message' OR payload_type = 'checkin_message';", "clearMessages")
    }

    /**
     * The cutoff is one calendar month before now, in epoch seconds. Rows whose unix_time is NULL
     * are never removed here.
     */
    fun clearOldReports() {
        val cal = Calendar.getInstance()
        cal.add(Calendar.MONTH, -1)
        val date = cal.time
        val unixTime = date.time / 1000
        runSQL("DELETE FROM Smart24Reports WHERE unix_time < $unixTime;", "clearReports")
    }

    /**
     * True when at least one row exists for the country, whatever its notify value.
     */
    fun isCountrySubscribed(countryName: String): Boolean {
        val query = "SELECT COUNT(*) FROM CountrySubscription WHERE country = ?;"
        val cursor = database!!.rawQuery(query, arrayOf(countryName))
        var isSubscribed = false

        if (cursor != null && cursor.moveToFirst()) {
            isSubscribed = cursor.getInt(0) > 0
        }

        cursor.close()
        return isSubscribed
    }

    /**
     * Returns subscriptions oldest first. notify 1 maps to enabled and any other value to
     * disabled. The two booleans after it are always passed as false.
     */
    fun getCountrySubscriptions(): List<IncidentAlertNotification> {
        val countrySubscriptions = mutableListOf<IncidentAlertNotification>()
        val cursor = database!!.rawQuery("SELECT * FROM CountrySubscription ORDER BY timestamp ASC;", null)
        var country: String
        while (cursor.moveToNext()) {
            country = cursor.getString(cursor.getColumnIndex("country"))
            val slug = cursor.getString(cursor.getColumnIndex("slug"))
            val notify = cursor.getInt(cursor.getColumnIndex("notify"))
            val unixtime = cursor.getInt(cursor.getColumnIndex("timestamp"))

            var isNotificationEnabled = false
            if (notify == 1) {
                isNotificationEnabled = true;
            }
            val incidentAlertNotification = IncidentAlertNotification(
                country,
                slug,
                isNotificationEnabled,
                false, false, unixtime
            )

            countrySubscriptions.add(incidentAlertNotification)
        }

        cursor.close()
        return countrySubscriptions
    }

    /**
     * Failures are reported under the label deletePendingInspection.
     */
    fun deleteCountrySubscription(countryName: String) {
        runSQL("DELETE FROM CountrySubscription WHERE country = ?;", "deletePendingInspection",
                arrayOf(countryName))
    }

    /**
     * Builds one placeholder per id and binds the ids; for example, two ids give IN (?,?). The
     * joined ids are used only in the log line.
     */
    fun deleteGeofences(geoFenceIds: List<String>) {
        val ids = geoFenceIds.joinToString(",")
        AppUtils2.logDebug(tag, "Geofence with id   " + ids + "   removed.......")
        runSQL("DELETE FROM GeoFence WHERE id IN (" + geoFenceIds.joinToString(",") { "?" } + ");", "deleteGeofence",
                geoFenceIds.toTypedArray())
    }

    /**
     * Removes the inspection summary and its form details.
     */
    fun deleteInspection(hash: String) {
        database!!.delete("Inspections", "hash=?", arrayOf(hash))
        database!!.delete("InspectionDetails", "inspection_hash=?", arrayOf(hash))
    }

    fun deletePendingInspections() {
        runSQL("DELETE FROM Inspections WHERE status = 1", "deletePendingInspection")
    }

    /**
     * Returns null when no row has the id. Unlike getAllGeofences, duration comes back as the
     * stored expiry, not as seconds remaining. saveGeoFence uses this method only for the null
     * check.
     */
    fun getGeofence(pollId: String): PollGeofence? {
        var geofence: PollGeofence? = null
        val cursor = database!!.rawQuery("SELECT * FROM GeoFence WHERE id = ?;", arrayOf(pollId))
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                geofence = PollGeofence(
                    cursor.getInt(cursor.getColumnIndex("id")).toString(),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getString(cursor.getColumnIndex("latitude")).toDouble(),
                    cursor.getString(cursor.getColumnIndex("longitude")).toDouble(),
                    cursor.getString(cursor.getColumnIndex("radius")).toFloat(),
                    cursor.getInt(cursor.getColumnIndex("duration")),
                    toSafetyStatus(cursor.getInt(cursor.getColumnIndex("safetyStatus")))
                )
            }
            cursor.close()
        }
        return geofence
    }

    /**
     * Deletes expired geofences first, then returns the rest with duration turned into seconds
     * remaining. For example, expiry 4600 read at 2000 gives 2600.
     */
    fun getAllGeofences(): List<PollGeofence> {
        database!!.delete("GeoFence", "duration < " + AppUtils.helper.localTimeSeconds, null)
        val geoFence = ArrayList<PollGeofence>()
        val cursor = database!!.rawQuery("SELECT * FROM GeoFence;", null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    geoFence.add(
                        PollGeofence(
                            cursor.getInt(cursor.getColumnIndex("id")).toString(),
                            cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getString(cursor.getColumnIndex("latitude")).toDouble(),
                            cursor.getString(cursor.getColumnIndex("longitude")).toDouble(),
                            cursor.getString(cursor.getColumnIndex("radius")).toFloat(),
                            cursor.getInt(cursor.getColumnIndex("duration")) - AppUtils.helper.localTimeSeconds.toInt(),
                            toSafetyStatus(cursor.getInt(cursor.getColumnIndex("safetyStatus")))
                        )
                    )
                } while (cursor.moveToNext())
            }
            cursor.close()
        }
        AppUtils2.logDebug(tag, "Geofence count: ${geoFence.size}")
        return geoFence
    }

    /**
     * Any value other than 1, 2 or 3 maps to UNKNOWN.
     */
    private fun toSafetyStatus(ordinal: Int): SafetyStatus {
        var safetyStatus = SafetyStatus.UNKNOWN
        when (ordinal) {
            1 -> safetyStatus = SafetyStatus.SAFE
            2 -> safetyStatus = SafetyStatus.UNSAFE
            3 -> safetyStatus = SafetyStatus.UNSURE
        }
        return safetyStatus
    }

    /**
     * Decodes the stored bytes with the platform default charset and parses them into an
     * Inspection. Returns null when no row has the hash.
     */
    fun getInspection(hash: String): Inspection? {
        var inspection: Inspection? = null
        val cursor = database!!.rawQuery("SELECT * FROM Inspections WHERE hash = ?;", arrayOf(hash))
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val inspectionsBytes = cursor.getBlob(cursor.getColumnIndex("inspections"))
                val inspectionsStr = String(inspectionsBytes)
                val inspectionObj = JSONObject(inspectionsStr)
                inspection = Inspection(inspectionObj)
            }
            cursor.close()
        }
        return inspection
    }

    /**
     * Reads back the bytes written by saveInspectionDetails. Returns null when no row has the
     * hash.
     */
    fun getInspectionDetails(inspectionHash: String): InspectionForm? {
        var inspectionDetails: InspectionForm? = null
        val cursor = database!!.rawQuery("SELECT * FROM InspectionDetails WHERE inspection_hash = ?;", arrayOf(inspectionHash))
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val inspectionsBytes = cursor.getBlob(cursor.getColumnIndex("inspection_details"))
                val inspectionsStr = String(inspectionsBytes)
                val inspectionObj = JSONObject(inspectionsStr)
                inspectionDetails = InspectionForm(inspectionObj)
            }
            cursor.close()
        }
        return inspectionDetails
    }

    /**
     * Groups all inspections by the status inside their JSON, folding 3 into 2. Rows are read in
     * status-column order, so the map keys appear in ascending order. For example, statuses 1, 2,
     * 3, 3 give {1: [a], 2: [b, c, d]}.
     */
    fun getInspectionsByStatus(): LinkedHashMap<Int, ArrayList<Inspection>> {
        val inspections = ArrayList<Inspection>()
        val cursor = database!!.rawQuery("SELECT * FROM Inspections ORDER BY status;", null)
        var inspectionsBytes: ByteArray
        var inspectionsStr: String
        var inspectionObj: JSONObject

        if (cursor != null) {
            while (cursor.moveToNext()) {
                inspectionsBytes = cursor.getBlob(cursor.getColumnIndex("inspections"))
                inspectionsStr = String(inspectionsBytes)
                inspectionObj = JSONObject(inspectionsStr)
                inspections.add(Inspection(inspectionObj))
            }
            cursor.close()
        }
        val hashMap = LinkedHashMap<Int, ArrayList<Inspection>>()

        for (inspection in inspections) {
            var status = inspection.status

            // status 3 is grouped together with status 2
            if (status == 3) status = 2

            if (!hashMap.containsKey(status)) {
                val list = ArrayList<Inspection>()
                list.add(inspection)
                hashMap[status] = list
            } else {
                val list = hashMap[status] ?: continue
                list.add(inspection)
            }
        }
        return hashMap
    }

    /**
     * Returns the hash from the JSON of each row with status 2 or 3. A blob that is not valid JSON
     * throws JSONException to the caller.
     */
    @Throws(JSONException::class)
    fun getSubmittableInspections(): ArrayList<String> {
        var inspectionsBytes: ByteArray
        var inspectionsStr: String
        val cursor = database!!.rawQuery("SELECT * FROM Inspections WHERE status = 2 OR status = 3;", null)
        val hashes = ArrayList<String>()
        if (cursor != null) {
            while (cursor.moveToNext()) {
                inspectionsBytes = cursor.getBlob(cursor.getColumnIndex("inspections"))
                inspectionsStr = String(inspectionsBytes)
                val inspectionObj = JSONObject(inspectionsStr)
                val inspection = Inspection(inspectionObj)
                hashes.add(inspection.hash)
            }
            cursor.close()
        }
        return hashes
    }

    /**
     * Lists message, checkin_message and sms rows in query order.
     */
    fun getMessageReports(): ArrayList<ReportItem> {
        val reports = ArrayList<ReportItem>()

        val cursor = database!!.rawQuery("SELECT id, msg_id, type, payload, payload_type, unix_time, status " +
                "FROM Smart24Reports WHERE payload_type = 'message' OR payload_type = 'checkin_message' OR payload_type = 'sms';", null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    val msgItem = ReportItem()
                    // ReportItem's fields: position the local id, count the server's message id,
                    // title the direction (d2p, p2d, sms), description the payload JSON.
                    msgItem.setPosition(cursor.getInt(cursor.getColumnIndex("id")))
                    msgItem.count = cursor.getInt(cursor.getColumnIndex("msg_id"))
                    msgItem.title = cursor.getString(cursor.getColumnIndex("type"))
                    msgItem.description = cursor.getString(cursor.getColumnIndex("payload"))
                    msgItem.setComment(cursor.getString(cursor.getColumnIndex("payload_type")))

                    // The time goes through the same adjusted-date round trip as in
                    // getActivityLog. When parsing fails, rate keeps the value ReportItem was
                    // created with.
                    val eTimestamp = AppUtils.helper.getAdjustedDateTime(cursor.getInt(cursor.getColumnIndex("unix_time")).toLong())
                    val fromSdf = SimpleDateFormat("yyyy MMMM dd, HH:mm:ss", Locale.getDefault())
                    var date: Date? = null

                    try {
                        date = fromSdf.parse(eTimestamp)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }

                    if (date != null) {
                        val tSdf = Timestamp(date.time)
                        msgItem.rate = Integer.valueOf((tSdf.time / 1000).toString())
                    }

                    // hash carries the row's status string.
                    msgItem.hash = cursor.getString(cursor.getColumnIndex("status"))
                    reports.add(msgItem)

                } while (cursor.moveToNext())
            }
            cursor.close()
        }
        return reports
    }


    /**
     * Builds the payload for the next sync from up to 100 pending rows, newest first.
     * poll_geofence rows go under poll, and the seven listed types plus message go under report.
     * Any other payload type is skipped but still takes one of the 100 places. When no row is
     * pending, the result is an empty object with none of the five keys.
     */
    fun getPendingSyncPayload(): JSONObject {
        val reports = JSONArray()
        val polls = JSONArray()
        val pollIds = ArrayList<Int>()
        val reportIds = ArrayList<Int>()
        var checkIn = false
        var reloadMessages = false
        var updateLastReport = false

        val queryResult = JSONObject()

        try {
            val cursor = database!!.rawQuery("SELECT * FROM Smart24Reports " +
                    "WHERE status = 'pending' ORDER BY unix_time DESC LIMIT 100;", null)
            if (cursor.moveToFirst()) {
                do {
                    val payLoadType = cursor.getString(cursor.getColumnIndex("payload_type"))

                    val valid = payLoadType.equals("tracking", ignoreCase = true)
                            || payLoadType.equals("checkin", ignoreCase = true)
                            || payLoadType.equals("poll", ignoreCase = true)
                            || payLoadType.equals("poll_asset", ignoreCase = true)
                            || payLoadType.equals("collision", ignoreCase = true)
                            || payLoadType.equals("checkin_message", ignoreCase = true)
                            || payLoadType.equals("emergency_reset", ignoreCase = true)

                    if (payLoadType.equals("poll_geofence", ignoreCase = true)) {
                        pollIds.add(cursor.getInt(cursor.getColumnIndex("id")))
                        try {
                            polls.put(JSONObject(cursor.getString(cursor.getColumnIndex("payload"))))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    } else if (valid || payLoadType.equals("message", ignoreCase = true)) {
                        // startsWith is case-sensitive while the equals checks ignore case.
                        // check_in is therefore set only for lowercase checkin types.
                        if (payLoadType.startsWith("checkin"))
                            checkIn = true
                        // update_last_report_time is set by any of the seven listed types, never
                        // by message alone.
                        if (valid)
                            updateLastReport = true
                        if (payLoadType.equals("message", ignoreCase = true))
                            reloadMessages = true

                        // The id is recorded before the payload parses. When a payload is not
                        // valid JSON, ids can therefore hold more entries than payload.
                        reportIds.add(cursor.getInt(cursor.getColumnIndex("id")))
                        try {
                            reports.put(JSONObject(cursor.getString(cursor.getColumnIndex("payload"))))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                } while (cursor.moveToNext())
                val pollsPayload = JSONObject()
                val reportPayload = JSONObject()

                try {
                    pollsPayload.put("ids", JSONArray(pollIds))
                    pollsPayload.put("payload", polls)
                    reportPayload.put("ids", JSONArray(reportIds))
                    reportPayload.put("payload", reports)
                    queryResult.put("poll", pollsPayload)
                    queryResult.put("report", reportPayload)
                    queryResult.put("reload_message", reloadMessages)
                    queryResult.put("check_in", checkIn)
                    queryResult.put("update_last_report_time", updateLastReport)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
            cursor.close()
        } catch (e: Exception) {
            // On any error the table is recreated only if it is missing. The returned object holds
            // whatever was put into it before the failure.
            AppUtils2.reportError(tag, e.message)
            if (!tableExists(database!!, "Smart24Reports"))
                createSmart24ReportsTable(database!!)
        }

        return queryResult
    }

    /**
     * Returns the text stored by saveQuestions, or an empty string when the template has no row.
     */
    fun getQuestions(templateHash: String): String {
        var questions = ""
        val cursor = database!!.rawQuery("SELECT questions FROM Questions WHERE template_hash = ?;", arrayOf(templateHash))
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                questions = cursor.getString(cursor.getColumnIndex("questions"))
            }
            cursor.close()
        }
        return questions
    }

}
