/*
 * Runs one vehicle inspection screen, showing its questions section by section in a RecyclerView,
 * storing answers by question hash, and saving or uploading the result. onCreate picks one of
 * three modes from the intent extras: a parceled InspectionForm with saved answers, a
 * "last_inspection" hash whose questions arrive later through a local "update_questions"
 * broadcast, or a template whose questions are read from the local database. Every answer path
 * ends in saveAnswer, which writes into the shared answers map and refreshes the adapter. submit
 * first checks for failed or missing mandatory answers, then saves with status 2, and then either
 * opens FailedItemsController or uploads. The broadcast receiver is registered in onResume and
 * removed in onPause, so updates are handled only while the screen is in the foreground.
 */
package com.calsatra.push.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.collection.ArrayMap
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calsatra.push.InspectionSectionAdapter
import com.calsatra.push.R
import com.calsatra.push.Smart24
import com.calsatra.push.TypefaceLoader
import com.calsatra.push.global.LocationHandler
import com.calsatra.push.inspection.AnalyticsEvent
import com.calsatra.push.inspection.AnswerRule
import com.calsatra.push.inspection.CheckValue
import com.calsatra.push.inspection.EventRequest
import com.calsatra.push.inspection.Inspection
import com.calsatra.push.inspection.InspectionForm
import com.calsatra.push.inspection.InspectionSection
import com.calsatra.push.inspection.ResponseInfo
import com.calsatra.push.inspection.TaggedValues
import com.calsatra.push.inspection.Template
import com.calsatra.push.inspection.Vehicle
import com.calsatra.push.sync.SyncManager
import com.calsatra.push.utils.AppUtils
import com.calsatra.push.utils.AppUtils2
import com.afollestad.materialdialogs.MaterialDialog
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

class InspectionController : BaseActivity() {

    // Listeners
    private var broadcastManager: LocalBroadcastManager? = null
    /**
     * Created in onCreate and passes every broadcast it gets to handleIntent.
     */
    private var receiver: BroadcastReceiver? = null

    // Views
    private var questionList: RecyclerView? = null
    private var noInspectionsText: TextView? = null
    private var progressBar: RelativeLayout? = null
    /**
     * Stays null until details mode or parseQuestions fills it; failedItems allows null, but
     * findFirstFailed and findFirstUnanswered dereference it with !!.
     */
    private var sectionList: ArrayList<InspectionSection>? = null

    // Data
    private var adapter: InspectionSectionAdapter? = null
    /**
     * Keyed by tag hash, taken from the "hash" of each entry in the "tags" array; failedItems
     * looks up each failing rule's tag here.
     */
    private var tags: ArrayMap<String, ResponseInfo>? = null
    /**
     * Keyed by question hash; a value can be null, because parseAnswers stores null for unknown
     * question types.
     */
    private var answers: ArrayMap<String, CheckValue?>? = null
    /**
     * Snapshot taken in details mode only; onBackPressed compares it with answers to decide
     * whether to ask before leaving.
     */
    private var originalAnswers: ArrayMap<String, CheckValue?>? = null

    /**
     * Taken from the parceled inspection, from the "last_inspection" extra, or set to a new UUID
     * in template mode.
     */
    private var inspectionHash: String? = null
    /**
     * Seconds; comes from the inspection's startedDate, or from server time when the first answer
     * is saved into an empty map.
     */
    private var startTime = 0

    private var template: Template? = null
    private var vehicle: Vehicle? = null

    private var dialog: MaterialDialog? = null

    /**
     * Passed to each InspectionSectionAdapter built here.
     */
    private var questionCount = 0
    // Are we editing an inspection?
    private var hasDetails = false

    /**
     * Adds each section's question count onto the field and returns the field. In onCreate the
     * field is still zero, so sections of 3 and 4 questions give 7.
     */
    private fun countQuestions(sections: ArrayList<InspectionSection>): Int {
        sections.forEach { section ->
            questionCount += section.questions.size
        }
        AppUtils2.logDebug(TAG, "" + questionCount)
        return questionCount
    }

    /**
     * True when the opened inspection has status 1, or when the screen was opened editable from a
     * template.
     */
    val isCompleted: Boolean
        get() = completed

    private var completed = false
    private var fromTemplate = false
    private var editable = true

    /**
     * Indexes every rule by question hash, checks each stored answer against its rule, and groups
     * the failed question titles by tag, giving one TaggedValues per tag. Example: answers fail
     * for questions "Tyres" and "Lights", both tagged T1, so the result is one entry, T1 with both
     * titles.
     */
    private val failedItems: ArrayList<TaggedValues>
        get() {
            val rules: ArrayMap<String, AnswerRule> = ArrayMap()

            if (sectionList != null) {
                for (section in sectionList!!) {
                    for (question in section.questions) {
                        // If two questions share a hash, the later one replaces the earlier in the
                        // index.
                        rules[question.hash!!] = question
                    }
                }
            }

            val items: HashMap<String, ArrayList<String>> = HashMap()

            if (rules.size != 0) {
                val currentAnswers = answers
                if (currentAnswers != null) {
                    for ((key, value) in currentAnswers) {
                        if (rules[key] != null) {
                            // Only a result of exactly true counts as failed. The !! requires
                            // every answer that has a rule to be non-null.
                            val isFailed = rules[key]!!.evaluate(value!!)
                            if (isFailed == true) {
                                val tag = rules[key]!!.tag
                                val questions = items[tag]
                                val question = rules[key]!!.title
                                // The first failure for a tag starts its list; if the title or tag
                                // is null, that answer is skipped.
                                if (questions == null) {
                                    val list: ArrayList<String> = ArrayList()
                                    // Ensure neither value is null
                                    if (question == null || tag == null) {
                                        continue
                                    }
                                    list.add(question)
                                    items[tag] = list

                                } else {
                                    // Later failures add the title only if it is not already
                                    // listed, so a title appears at most once per tag.
                                    if (question != null && !questions.contains(question)) {
                                        questions.add(question)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            val failedItems: ArrayList<TaggedValues> = ArrayList<TaggedValues>()

            for ((key, value) in items) {
                // Requires every failing tag to have an entry in tags, or this throws.
                val tagged = TaggedValues(tags!![key]!!, value)
                failedItems.add(tagged)
            }

            return failedItems
        }

    private fun bindViews() {
        progressBar = findViewById(R.id.rlProgressbar)
        noInspectionsText = findViewById(R.id.tvNoInspections)
        questionList = findViewById(R.id.rvQuestionSection)
        questionList?.run {
            // For better performance
            setHasFixedSize(true)
            // Lays out one section per row in a vertical list.
            layoutManager = LinearLayoutManager(this@InspectionController)
        }
    }

    private fun applyAdapter() {
        // bindViews must already have run, or questionList is null here.
        questionList!!.adapter = adapter
    }

    /**
     * An empty string shows the "no inspections" text and stops. Otherwise the JSON must hold a
     * "tags" array and a "result" array of sections, each with a "title" and "questions". A
     * question that fails to parse is logged and skipped. Any other JSON error stops the parse and
     * leaves the previous adapter in place.
     */
    private fun parseQuestions(questions: String) {
        if (questions.isEmpty()) {
            noInspectionsText?.visibility = View.VISIBLE
            questionList?.visibility = View.GONE
            return
        } else {
            questionList?.visibility = View.VISIBLE
            noInspectionsText?.visibility = View.GONE
        }

        try {

            val json = JSONObject(questions)

            // An empty object keeps the list visible but builds no adapter.
            if (json.length() == 0) {
                return
            }

            val tagsArray = json.getJSONArray("tags")

            // Replaces any earlier tags map instead of merging into it.
            tags = ArrayMap()
            for (i in 0 until tagsArray.length()) {
                tags!![tagsArray.getJSONObject(i).getString("hash")] = ResponseInfo(tagsArray.getJSONObject(i))
            }


            sectionList = ArrayList<InspectionSection>()

            var questionIndex = 0
            // questionIndex counts only questions that parsed. Example: sections of 2 and 3
            // questions where one throws give questionIndex 4, which also becomes questionCount.
            for (i in 0 until json.getJSONArray("result").length()) {

                val answers = ArrayList<AnswerRule>()
                val jsonObject = json.getJSONArray("result").getJSONObject(i)

                for (j in 0 until jsonObject.getJSONArray("questions").length()) {

                    try {
                        val question = AnswerRule(jsonObject.getJSONArray("questions").getJSONObject(j))
                        answers.add(question)
                        questionIndex += 1
                        questionCount = questionIndex
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                // A section is still added even if none of its questions parsed.
                sectionList?.add(InspectionSection(jsonObject.getString("title"), answers))

            }

            // Set the adapter
            adapter = InspectionSectionAdapter(this, sectionList, tags, this.answers, questionIndex, inspectionHash)

            // The adapter gets the answers field, not the local list above, so answers filled
            // earlier by parseAnswers are shown.
            applyAdapter()

        } catch (e: JSONException) {
            e.printStackTrace()
        }


    }

    /**
     * Returns (section, item) for the first answered question that fails, or that fails
     * needsMandatory. Unanswered questions are skipped here, and null lets submit go ahead.
     */
    private fun findFirstFailed(): Pair<Int, Int>? {
        for ((section, sectionItem) in sectionList!!.withIndex()) {
            for ((item, question) in sectionItem.questions.withIndex()) {
                val answer = answers!![question.hash]
                if (answer != null) {
                    if (question.isFailed(answer) || question.needsMandatory(answer)) {
                        return Pair(section, item)
                    }
                }
            }
        }
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inspect)
        setupToolbar()

        broadcastManager = LocalBroadcastManager.getInstance(this)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                handleIntent(intent)
            }
        }

        // Both maps exist before any mode is chosen, so saveAnswer and onBackPressed never meet a
        // null map even when no branch replaces them.
        answers = ArrayMap()
        originalAnswers = ArrayMap()

        bindViews()

        val intent = intent
        val bundle = intent.extras

        EventRequest(AnalyticsEvent.ViewedInspection).send()

        // Details mode: everything is already in the intent, so no fetch or parse is needed.
        if (bundle != null && bundle.containsKey("inspection_details")) {
            hasDetails = true

            val details = intent.getParcelableExtra<InspectionForm>("inspection_details")

            val inspection = intent.getParcelableExtra<Inspection>("inspection")!!

            inspectionHash = inspection.hash
            vehicle = inspection.vehicle
            template = inspection.template
            startTime = inspection.startedDate
            // Status 1 marks the inspection completed; other statuses leave completed false.
            if (inspection.status == 1) {
                completed = true
            }

            sectionList = details!!.sections
            tags = details.tags
            answers = details.answers
            // Copies the map's entries, so later puts into answers do not appear in this snapshot.
            originalAnswers = ArrayMap(answers)
            questionCount = countQuestions(details.sections)

            // Apply
            adapter = InspectionSectionAdapter(this, sectionList, tags, answers, questionCount, inspectionHash)
            applyAdapter()

        } else if (bundle != null && bundle.containsKey("last_inspection")) {
            // Nothing is shown until an "update_questions" broadcast arrives. fromTemplate stays
            // false, so handleIntent fills in the answers before the questions.
            inspectionHash = intent.getStringExtra("last_inspection")
            SyncManager.fetchLastInspection(inspectionHash!!, intent.getStringExtra("tag_hash"), true)

        } else {

            // Whether the inspection can be edited
            editable = intent.getBooleanExtra("editable", true)

            // Only an editable template loads questions; with editable false, no questions are
            // loaded or shown.
            if (editable) {
                fromTemplate = true
                completed = true

                // A missing extra leaves the field null, and then the template block below is
                // skipped.
                intent.getParcelableExtra<Template>("template")?.also { template = it }
                intent.getParcelableExtra<Vehicle>("vehicle")?.also { vehicle = it }

                template?.run {
                    SyncManager.fetchTemplate(hash)
                    // A fresh id marks this as a new inspection for saving and uploading.
                    inspectionHash = UUID.randomUUID().toString()

                    // Questions cached locally are shown at once; the fetch started above can
                    // resend them later through "update_questions".
                    val questions = Smart24.database.getQuestions(hash)
                    parseQuestions(questions!!)
                }
            }

        }

    }

    /**
     * "update_questions" carries the full questions JSON string; "apply_theme" only reapplies the
     * theme.
     */
    private fun handleIntent(intent: Intent) {
        when (intent.action) {
            "update_questions" -> {
                val questions = intent.getStringExtra("questions")

                // Answers must be parsed first, because parseQuestions builds the adapter from the
                // answers map as it stands.
                if (!fromTemplate) {
                    // Fill in the saved answers
                    parseAnswers(questions!!)
                }
                parseQuestions(questions!!)
            }
            "apply_theme" -> applyEmergencyTheme()
        }
    }

    /**
     * Reads each question's "answer" object and "type": 1 is a boolean, 2 is a float, 3 is a
     * percentage and 4 is pass/fail with not-applicable. Any other type stores null under the
     * hash. A JSON error stops the loop, and answers parsed so far are kept.
     */
    private fun parseAnswers(questions: String) {
        try {

            val json = JSONObject(questions)
            for (i in 0 until json.getJSONArray("result").length()) {

                val jsonObject = json.getJSONArray("result").getJSONObject(i)

                for (j in 0 until jsonObject.getJSONArray("questions").length()) {
                    val jsonAnswer = jsonObject.getJSONArray("questions").getJSONObject(j).getJSONObject("answer")
                    val type = jsonObject.getJSONArray("questions").getJSONObject(j).getInt("type")

                    val comment = jsonAnswer.optString("comment")
                    val imagePath = jsonAnswer.optString("image")

                    // Parse boolean pass or fail
                    var passFail: Boolean? = null
                    var passFailNotApplicable: Boolean? = null

                    // Example: if not_applicable is true, passFail stays null and
                    // passFailNotApplicable becomes true. If it is false or missing, passFail is
                    // read, defaulting to false, and passFailNotApplicable stays null.
                    jsonAnswer.optBoolean("boolean_pass_fail_not_applicable").also {
                        // If not applicable is true, then we don't set pass fail to anything
                        if (!it) {
                            passFail = jsonAnswer.optBoolean("boolean_pass_fail")
                        } else {
                            passFailNotApplicable = true
                        }
                    }

                    var value: CheckValue? = null
                    when (type) {
                        1 -> value = CheckValue(jsonAnswer.getBoolean("boolean"), comment, imagePath)
                        2 -> value = CheckValue(jsonAnswer.getDouble("numeric").toFloat(), comment, imagePath)
                        3 -> value = CheckValue(jsonAnswer.getInt("percentage"), comment, imagePath)
                        4 -> value = CheckValue(passFail, comment, imagePath, passFailNotApplicable)
                    }

                    // Uses the same question-hash key that the adapter, findFirstFailed and
                    // failedItems look up.
                    answers!![jsonObject.getJSONArray("questions").getJSONObject(j).getString("hash")] = value
                }
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.inspect_app_bar)
        val toolbarTitle = toolbar.findViewById<TextView>(R.id.toolbar_title)
        val tf = TypefaceLoader.boldTypeface
        toolbarTitle.typeface = tf
        toolbarTitle.setText(R.string.inspect)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Save records the inspection with status 1 and the last known location, returns RESULT_OK and
     * closes; Discard closes without saving. The dialog is kept so onDestroy can dismiss it.
     */
    private fun showExitDialog() {
        dialog = MaterialDialog.Builder(this)
                .title(getString(R.string.app_name))
                .content(getString(R.string.save_inspection))
                .positiveText(R.string.save)
                .positiveColor(ContextCompat.getColor(this, R.color.colorNormal))
                .negativeText(R.string.discard)
                .negativeColor(ContextCompat.getColor(this, R.color.colorGray))
                .onPositive { _, _ ->
                    EventRequest(AnalyticsEvent.SavedPendingInspection).send()

                    saveInspection(inspectionHash, 1, LocationHandler.lastLocation)
                    setResult(Activity.RESULT_OK, Intent())
                    finish()
                }
                .onNegative { _, _ ->
                    finish()
                }
                .build()

        dialog!!.show()
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * When push is enabled, uploads only this inspection's hash and shows the progress overlay
     * until the callback shows a result toast and finishes. Otherwise it shows a toast and
     * finishes at once.
     */
    private fun uploadInspection() {
        if (Smart24.isPushEnabled()) {
            SyncManager.uploadInspections(arrayListOf(inspectionHash!!)) {
                showToast(getString(when (it) {
                    true -> {
                        EventRequest(AnalyticsEvent.SubmittedInspection).send()
                        R.string.inspection_upload_success
                    }
                    else -> R.string.inspection_upload_fail
                }))
                finish()
            }

            progressBar?.visibility = View.VISIBLE
            // Touches are ignored from here until the callback finishes the activity, so answers
            // cannot change during the upload.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

        } else {
            showToast(getString(R.string.will_upload_later))
            finish()
        }
    }

    /**
     * Builds a form from the current sections, tags and answers, lets it collect the failed items,
     * and stores the inspection with the current server time as its second timestamp.
     * inspectionHash, vehicle and template must be non-null. Status 1 comes from the exit dialog
     * and status 2 from submit.
     */
    private fun saveInspection(inspectionHash: String?, status: Int, location: Location?) {

        //Build inspection form
        val form = InspectionForm(sectionList, tags, answers)

        // Collect all items that have failed
        val failed = form.collectFailedItems()

        // Build inspection
        val inspection = Inspection(inspectionHash!!, vehicle!!, template!!, startTime, AppUtils.helper.getServerTimeSeconds().toInt(), location, failed, status)

        Smart24.database.saveInspection(inspectionHash, inspection, form)
    }

    /**
     * Scrolls to the section first, then waits 1000 ms so its view holder exists before flashing
     * the question. The cast assumes the row at that position is a SectionViewHolder.
     */
    fun scrollToFirstUnanswered() {
        val scrollToPosition = findFirstUnanswered() ?: return
        val section = scrollToPosition.first!!
        val layoutManager = questionList!!.layoutManager!!
        layoutManager.scrollToPosition(section)
        Handler().postDelayed({
            val viewHolder = questionList!!.findViewHolderForLayoutPosition(section) as InspectionSectionAdapter.SectionViewHolder
            viewHolder.flashQuestion(scrollToPosition.second!!)
        }, 1000)

    }

    /**
     * A key with a null value counts as unanswered, the same as a missing key.
     */
    private fun findFirstUnanswered(): Pair<Int, Int>? {

        for ((section, sectionItem) in sectionList!!.withIndex()) {
            for ((item, question) in sectionItem.questions.withIndex()) {
                if (answers!![question.hash] == null) {
                    return Pair(section, item)
                }
            }
        }

        return null
    }

    /**
     * If a failing answer is found, it scrolls to it and flashes it; nothing is saved or sent in
     * that case.
     */
    fun submit() {
        val scrollToPosition = findFirstFailed()

        if (scrollToPosition == null) {
            // Save before submitting
            saveInspection(inspectionHash, 2, LocationHandler.lastLocation)
            val failedItems = failedItems
            // When failures exist, the upload waits for FailedItemsController to return RESULT_OK
            // in onActivityResult.
            if (failedItems.size > 0) {
                val intent = Intent(this, FailedItemsController::class.java)
                intent.putParcelableArrayListExtra("failed_response", failedItems)
                startActivityForResult(intent, REQUEST_FAILED_ITEMS)
            } else {
                // Submit and exit
                uploadInspection()
            }

        } else {
            val section = scrollToPosition.first!!
            val layoutManager = questionList!!.layoutManager!!
            layoutManager.scrollToPosition(section)
            Handler().postDelayed({
                val viewHolder = questionList!!.findViewHolderForLayoutPosition(section) as InspectionSectionAdapter.SectionViewHolder
                viewHolder.flashQuestion(scrollToPosition.second!!)
            }, 1000)

        }
    }

    /**
     * The start time is set only when the map is empty. A new template inspection gets it on its
     * first answer; details mode keeps startedDate, because its map already holds answers.
     */
    private fun saveAnswer(value: CheckValue?, questionHash: String) {
        if (answers!!.size == 0) {
            startTime = AppUtils.helper.getServerTimeSeconds().toInt()
        }
        answers!![questionHash] = value

        // The adapter is null when no questions have been parsed yet; otherwise the whole list is
        // redrawn.
        if (adapter == null) {
            adapter = InspectionSectionAdapter(this, sectionList, tags, answers, questionCount, inspectionHash)
            applyAdapter()
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Keeps the comment and image of any earlier answer. The !! throws if the key exists with a
     * null value.
     */
    fun answerBoolean(checked: Boolean, question: AnswerRule): CheckValue {

        var comment: String? = null
        var imagePath: String? = null
        val questionHash = question.hash

        if (answers!!.containsKey(questionHash)) {
            val existingAnswer = answers!![questionHash]!!
            comment = existingAnswer.comment
            imagePath = existingAnswer.imagePath
        }

        val value = CheckValue(checked, comment, imagePath)

        saveAnswer(value, questionHash!!)

        return value
    }

    /**
     * When not applicable is set, the pass/fail value is dropped; otherwise not-applicable is
     * stored as null.
     */
    fun answerBooleanWithNa(passFail: Boolean, passFailNotApplicable: Boolean, question: AnswerRule): CheckValue {

        var comment: String? = null
        var imagePath: String? = null
        val questionHash = question.hash

        if (answers!!.containsKey(questionHash)) {
            val existingAnswer = answers!![questionHash]!!
            comment = existingAnswer.comment
            imagePath = existingAnswer.imagePath
        }

        val value: CheckValue = if (!passFailNotApplicable) {
            CheckValue(passFail, comment, imagePath, null)
        } else {
            CheckValue(null, comment, imagePath, passFailNotApplicable)
        }

        saveAnswer(value, questionHash!!)
        return value
    }

    /**
     * REQUEST_ANSWER returns a CheckValue and its question hash from the answer screen.
     * REQUEST_FAILED_ITEMS with RESULT_OK uploads; any other result leaves the screen open, and
     * the status 2 save has already been made.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_ANSWER) {
            if (resultCode == Activity.RESULT_OK) {

                val answer = data?.getParcelableExtra<CheckValue>("answer")
                val questionHash = data?.getStringExtra("question_hash")

                if (answer != null && questionHash != null) {
                    saveAnswer(answer, questionHash)
                }
            }
        } else if (requestCode == REQUEST_FAILED_ITEMS) {
            if (resultCode == Activity.RESULT_OK) {
                // Submit and exit
                uploadInspection()
            }
        }
    }

    /**
     * Details mode asks only when answers differ from the snapshot, and template mode asks when
     * any answer exists. "last_inspection" mode sets neither flag, so it leaves directly.
     */
    override fun onBackPressed() {

        if (hasDetails) {
            // Ask before leaving if any answer has changed
            if (!AppUtils2.areFeatureMapsEqual(originalAnswers!!, answers!!)) {
                showExitDialog()
                return  // Don't call super
            }

        } else if (fromTemplate) {
            if (answers!!.isNotEmpty()) {
                showExitDialog()
                return  // Don't call super
            }
        }

        super.onBackPressed()
    }

    /**
     * Dismissing here keeps the dialog from staying attached to a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (dialog != null) {
            dialog!!.dismiss()
            dialog = null
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            when (item.itemId) {
                android.R.id.home -> {
                    // The toolbar's up button goes through the same back logic, including the save
                    // prompt.
                    onBackPressed()
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }

    override fun onPause() {
        super.onPause()
        // Paired with registration in onResume.
        broadcastManager?.unregisterReceiver(receiver!!)
    }

    override fun onResume() {
        broadcastManager?.registerReceiver(receiver!!, filter)
        applyEmergencyTheme()
        super.onResume()
    }

    companion object {
        private val TAG = InspectionController::class.java.simpleName

        /**
         * Builds a new filter with both actions each time it is read.
         */
        private val filter: IntentFilter
            get() {
                val filter = IntentFilter()
                filter.addAction("update_questions")
                filter.addAction("apply_theme")
                return filter
            }

        /**
         * Exposes the code that onActivityResult treats as a returned answer, so other screens can
         * start the answer screen with it.
         */
        val requestCode: Int
            get() = REQUEST_ANSWER
        private val REQUEST_ANSWER = 20
        private val REQUEST_FAILED_ITEMS = 30
    }

}
