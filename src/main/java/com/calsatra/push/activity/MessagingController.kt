/*
 * Shows a chat screen in one of two modes, chosen by the "title" extra: a message list that sends
 * reports right away, or a check-in composer that returns its text to the caller. Typed text and
 * an optional canned code from ReportCodes share the etChat field, where selectedPosition and
 * selectionStart mark the code prefix that the text watcher and onSendClick later reset or strip.
 * Sending goes through ReportSender, either at once or, when push is off and the SMS number is
 * verified, after SmsDialogFragment calls back onSmsConfirmed. The companion keeps the live
 * instance and the title so other code can reload the list or bump the unread count. The receiver
 * is registered in onResume and unregistered in onPause, so those two calls must stay paired.
 */
package com.calsatra.push.activity

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import androidx.core.app.NavUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.calsatra.push.ArimoBoldTextView
import com.calsatra.push.ArimoRegularTextView
import com.calsatra.push.ChatAdapter
import com.calsatra.push.AppPrefs
import com.calsatra.push.R
import com.calsatra.push.ReportCodes
import com.calsatra.push.Smart24
import com.calsatra.push.TypefaceLoader
import com.calsatra.push.fragment.SmsDialogFragment
import com.calsatra.push.fragment.SmsDialogListener
import com.calsatra.push.global.ReportSender
import com.calsatra.push.inspection.ActivityLog
import com.calsatra.push.inspection.AnalyticsEvent
import com.calsatra.push.inspection.EventRequest
import com.calsatra.push.inspection.ItemType
import com.calsatra.push.inspection.MapOption
import com.calsatra.push.inspection.ReportItem
import com.calsatra.push.sync.SyncManager
import com.calsatra.push.utils.AppUtils
import com.calsatra.push.utils.AppUtils2
import com.calsatra.push.utils.NotificationHelper

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

import java.util.ArrayList

class MessagingController : BaseActivity(), SmsDialogListener, ChatAdapter.ChatActionListener {

    private var adapter: ChatAdapter? = null
    /**
     * Replaced by each reloadMessages call, and scrollToBottom reads its size.
     */
    private var messages: ArrayList<ReportItem>? = null
    private var receiver: BroadcastReceiver? = null
    private var broadcastManager: LocalBroadcastManager? = null
    /**
     * Holds whichever MaterialDialog was shown last, so onDestroy can dismiss it.
     */
    private var dialog: MaterialDialog? = null
    /**
     * Index of the chosen canned code, or -1 when none is chosen; it is sent along as the report
     * position.
     */
    var selectedPosition = -1
    /**
     * Length of the canned code text, so the comma after the prefix sits at this index; -1 when no
     * code is chosen.
     */
    var selectionStart = -1
    /**
     * Set while onChoiceSelected edits the field, so the watcher does not treat that edit as the
     * user changing the prefix.
     */
    private var updatingField = false

    private fun isBlank(editText: EditText): Boolean {
        val text = editText.text.toString()
        // Trims every char up to and including the space, so control characters such as newlines
        // also count as blank.
        val trimmed = text.trim { it <= ' ' }
        return trimmed.isEmpty()
    }

    /**
     * Reloads first, so any received messages are archived before the stored unread count goes to
     * 0.
     */
    private fun clearUnreadCount() {
        reloadMessages()
        sharedPreferenceManager.putInt("unread_count", 0)
    }

    private fun onAttachClick(view: View?) {
        showCannedMessageDialog()
    }

    private fun onSendClick(view: View?) {
        // Blank text is only rejected when no canned code is chosen.
        if (isBlank(findViewById<EditText>(R.id.etChat)) && selectedPosition == -1) {
            showEmptyMessageDialog()
            return
        }
        var msg: String = findViewById<EditText>(R.id.etChat).text.toString().trim { it <= ' ' }
        // Copied now because selectedPosition is reset to -1 before the value is used.
        val position = selectedPosition
        if (Smart24.isPushEnabled()) {
            if (selectedPosition != -1) {
                // Drops the code and its comma. For example, with code "OK" selectionStart is 2,
                // and "OK, hi" becomes the text from index 3, " hi".
                msg = msg.substring(selectionStart + 1, msg.length)
            }
            selectedPosition = -1
            selectionStart = -1
            findViewById<EditText>(R.id.etChat).text.clear()
            // In messaging mode the report goes out at once and the screen stays open.
            if (chatTitle.equals(getString(R.string.messaging), ignoreCase = true)) {
                sendCheckin(msg, position)
                return
            } else if (chatTitle.equals(getString(R.string.check_in_with_message), ignoreCase = true)) {
                val returnIntent = Intent()
                returnIntent.putExtra("message", msg)
                returnIntent.putExtra("position", position)
                setResult(RESULT_OK, returnIntent)
                AppUtils.helper.postActivityEvent(ActivityLog.ActivityType.CHECK_IN, AppUtils.helper.getServerTimeSeconds().toInt(), null)
                if (position != -1) {
                    EventRequest(AnalyticsEvent.SentCheckinWithCannedMessage).send()
                } else {
                    EventRequest(AnalyticsEvent.SentCheckinWithMessage).send()
                }
            } else {
                // Any other title sends nothing and keeps the screen open.
                return
            }
        } else {
            if (selectedPosition != -1) {
                msg = msg.substring(selectionStart + 1, msg.length)
            }
            selectedPosition = -1
            selectionStart = -1
            // With a verified number, sending waits for SmsDialogFragment. The field is not
            // cleared here; onSmsConfirmed or onSmsCancelled clears it.
            if (sharedPreferenceManager.getBoolean("sms_num_verified", false)) {
                val fm = supportFragmentManager
                val serverTimeSeconds = AppUtils.helper.getServerTimeSeconds().toInt()
                val smsDialogFragment = SmsDialogFragment.FACTORY.newInstance(msg, position, chatTitle!!, serverTimeSeconds)
                smsDialogFragment.show(fm, "SMS Dialog")
                if (chatTitle.equals(getString(R.string.check_in_with_message), ignoreCase = true)) {
                    EventRequest(AnalyticsEvent.ContinuedToSendSMS, ItemType.Feature, MapOption.CheckinWithMessage).send()
                } else if (chatTitle.equals(getString(R.string.messaging), ignoreCase = true)) {
                    EventRequest(AnalyticsEvent.ContinuedToSendSMS, ItemType.Feature, MapOption.Message).send()
                }
                return
            } else {
                // This branch matches the push branch, except that the check-in result logs no
                // activity event or analytics.
                findViewById<EditText>(R.id.etChat).text.clear()
                if (chatTitle.equals(getString(R.string.messaging), ignoreCase = true)) {
                    sendCheckin(msg, position)
                    return
                } else if (chatTitle.equals(getString(R.string.check_in_with_message), ignoreCase = true)) {
                    val returnIntent = Intent()
                    returnIntent.putExtra("message", msg)
                    returnIntent.putExtra("position", position)
                    setResult(RESULT_OK, returnIntent)
                } else {
                    return
                }
            }
        }
        // Reached only from the two check-in branches.
        finish()
    }

    private fun handleBroadcast(intent: Intent) {
        val action = intent.action
        if (action != null) {
            // These are the only two actions that broadcastFilter lets through.
            if (action == "reload") {
                reloadMessages()
            } else if (action == "apply_theme") {
                applyEmergencyTheme()
            }
        }
    }

    private fun scrollToBottom() {
        // This needs a non-empty list; reloadMessages calls it only after checking isEmpty.
        findViewById<RecyclerView>(R.id.messages_list).smoothScrollToPosition(messages!!.size - 1)
    }

    private fun markReceivedAsRead(messages: ArrayList<ReportItem>) {
        val records = ArrayList<Int>()
        for (m in messages) {
            // Only items titled "p2d" whose hash is "received" or "acknowledged" are picked, and
            // their count values are collected.
            if (m.title.equals("p2d", ignoreCase = true) &&
                    (m.hash.equals("received", ignoreCase = true) || m.hash.equals("acknowledged", ignoreCase = true))) {
                records.add(m.count)
            }
        }
        // The sync call is skipped when nothing matches.
        if (records.size > 0) {
            SyncManager.INSTANCE.markMessagesArchived(records)
        }
    }

    private fun setupToolbar(title: String?) {
        val toolbar = findViewById<Toolbar>(R.id.my_toolbar)
        val titleView = toolbar.findViewById<ArimoBoldTextView>(R.id.toolbar_title)
        titleView.setTypeface(TypefaceLoader.getBoldTypeface())
        titleView.text = title
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * The dialog lists the report codes. Choosing one calls onChoiceSelected, and the Cancel label
     * is the positive button with no handler. Back and outside touches are disabled below.
     */
    private fun showCannedMessageDialog() {
        val builder = MaterialDialog.Builder(this)
            .title("Waypoint Default")
            .items(
                *ReportCodes.REPORT_CODES.getCodes()
            ).itemsColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorNormal
                )
            ).typeface(
                TypefaceLoader.getRegularTypeface(),
                TypefaceLoader.getRegularTypeface()
            ).itemsCallback { materialDialog, itemView, position, text ->
                onChoiceSelected(materialDialog, itemView, position, text)
            }.positiveText(getString(R.string.cancel)).positiveColor(ContextCompat.getColor(this, R.color.colorGray))
        dialog = builder.build()
        dialog!!.setCancelable(false)
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.show()
    }

    private fun onChoiceSelected(materialDialog: MaterialDialog?, itemView: View?, position: Int, text: CharSequence?) {
        // This keeps the text watcher from clearing the field while the prefix is swapped.
        updatingField = true
        // Önceki hazır mesaj önekini kaldır
        if (selectedPosition != -1) {
            // Removes the old code and its comma. For example, with selectionStart 2, indices 0 to
            // 2 of "OK, hi" go, leaving " hi".
            findViewById<EditText>(R.id.etChat).text.replace(0, selectionStart + 1, "")
        }

        selectedPosition = position
        // Throws if the dialog passes null text. For "OK" this stores 2, the index of the comma
        // inserted next.
        selectionStart = text!!.length
        findViewById<EditText>(R.id.etChat).text.insert(0, text.toString() + ", ")
        updatingField = false
    }

    /**
     * SMS durumu için bilgilendirme dialogu
     */
    private fun showSmsStatusDialog() {
        // The positive Open button launches the SMS app through openSmsApp; Cancel only closes the
        // dialog.
        dialog = MaterialDialog.Builder(this).title("BEACONPOINT").content(R.string.check_sms_status_msg_app)
            .positiveText(R.string.open).positiveColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorGreen
                )
            ).negativeText(getString(R.string.cancel)).negativeColor(ContextCompat.getColor(this, R.color.colorGray))
            .onPositive { materialDialog, dialogAction ->
                openSmsApp(materialDialog, dialogAction)
            }.build()
        dialog!!.setCancelable(false)
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.show()
    }

    private fun openSmsApp(materialDialog: MaterialDialog, dialogAction: DialogAction) {
        // Opens a compose screen addressed to the number from AppUtils2.getTwilioNumber.
        startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + AppUtils2.getTwilioNumber())))
    }

    private fun showEmptyMessageDialog() {
        dialog = MaterialDialog.Builder(this).title(getString(R.string.app_name)).content(R.string.message_cannot_be_empty)
                .positiveText(getString(R.string.ok)).positiveColor(ContextCompat.getColor(this, R.color.colorGray)).build()
        dialog!!.setCancelable(false)
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.show()
    }

    private fun sendReloadBroadcast() {
        // Uses the application context, and "last_report_time" is not in this screen's own filter,
        // so only other receivers get it.
        LocalBroadcastManager.getInstance(Smart24.getAppContext()).sendBroadcast(Intent("last_report_time"))
    }

    private fun sendCheckin(msg: String?, position: Int) {
        // A chosen canned code picks the canned-message analytics event instead of the plain one.
        if (position != -1) {
            EventRequest(AnalyticsEvent.SentCannedMessage).send()
        } else {
            EventRequest(AnalyticsEvent.SentMessage).send()
        }
        // A null channel here differs from the "sms" channel that onSmsConfirmed passes.
        ReportSender.Companion.sendMessageReport(msg, position, null)
        reloadMessages()
    }

    private fun cancelNotifications() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Clears every notification this app has posted, not just message ones.
        notificationManager.cancelAll()
    }

    private fun createTextWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Hazır mesaj öneki düzenlenirse seçimi ve metni sıfırla
                if (!updatingField && findViewById<EditText>(R.id.etChat).length() != 0 && start <= selectionStart && count < findViewById<EditText>(R.id.etChat).length() && findViewById<EditText>(R.id.etChat).length() >= selectionStart) {
                    selectedPosition = -1
                    selectionStart = -1
                    // Clearing calls this method again with length 0, which fails the first check,
                    // so it does not loop.
                    findViewById<EditText>(R.id.etChat).text.clear()
                }
            }

            override fun afterTextChanged(s: Editable) {}
        }
    }

    private fun reloadMessages() {
        // Works only in messaging mode and needs instance set, which onCreate does before onResume
        // reaches here.
        if (chatTitle.equals(instance!!.getString(R.string.messaging), ignoreCase = true)) {
            messages = loadMessages()
            if (messages!!.isEmpty()) {
                // Shows the empty view; the list's adapter is left as it was.
                findViewById<ArimoRegularTextView>(R.id.empty_messaging).visibility = View.VISIBLE
            } else {
                findViewById<ArimoRegularTextView>(R.id.empty_messaging).visibility = View.GONE
                // A new adapter and layout manager are built on every reload, with instance as
                // both context and action listener.
                adapter = ChatAdapter(instance, messages, instance)
                adapter!!.notifyDataSetChanged()
                findViewById<RecyclerView>(R.id.messages_list).adapter = adapter
                val layoutManager = LinearLayoutManager(instance)
                findViewById<RecyclerView>(R.id.messages_list).layoutManager = layoutManager
                scrollToBottom()
                // Runs after the adapter is set, so the screen already shows the items that get
                // archived.
                markReceivedAsRead(messages!!)
            }
        }
    }

    fun loadMessages(): ArrayList<ReportItem>? {
        return Smart24.getDatabase().getMessageReports()
    }

    override fun onSmsConfirmed(message: String, position: Int, type: String) {
        // type is the chatTitle that onSendClick gave to SmsDialogFragment.
        if (type.equals(getString(R.string.messaging), ignoreCase = true)) {
            findViewById<EditText>(R.id.etChat).text.clear()
            ReportSender.Companion.sendMessageReport(message, position, "sms")
            reloadMessages()
        } else if (type.equals(getString(R.string.check_in_with_message), ignoreCase = true)) {
            ReportSender.Companion.sendMessageReport(message, position, "sms")
            sharedPreferenceManager.putLong("last_report_sent_time", AppUtils.helper.getServerTimeSeconds())
            val mainThreadHandler = Handler(Looper.getMainLooper())
            // Queued on the main looper, so the broadcast goes out after this callback returns.
            mainThreadHandler.post(Runnable { this.sendReloadBroadcast() })
            finish()
        }
    }

    override fun onSmsCancelled(type: String) {
        // Clears the text that the verified-SMS branch of onSendClick left in the field.
        findViewById<EditText>(R.id.etChat).text.clear()
    }

    override fun onInfoClicked() {
        showSmsStatusDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        // Intent'ten title'ı al
        val bundle = intent.extras
        // Throws if the activity starts with no extras. chatTitle lives in the companion, so a new
        // screen overwrites it for all code reading it.
        chatTitle = bundle!!.getString("title")

        // Toolbar'ı kur
        setupToolbar(chatTitle)

        // BroadcastManager kurulum
        broadcastManager = LocalBroadcastManager.getInstance(this)

        // Receiver kurulum
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                handleBroadcast(intent)
            }
        }

        // Must be set before onResume, because reloadMessages reads instance with !!.
        instance = this

        // TextWatcher ekle
        findViewById<EditText>(R.id.etChat).addTextChangedListener(createTextWatcher())

        // OnClick handlers
        findViewById<ImageView>(R.id.btnAttach).setOnClickListener(View.OnClickListener { view: View? -> this.onAttachClick(view) })
        findViewById<ImageView>(R.id.btnSend).setOnClickListener(View.OnClickListener { view: View? -> this.onSendClick(view) })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returns true without inflating anything, so the menu has no items.
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only clears the reference if a newer screen has not already replaced it.
        if (instance === this) {
            instance = null
        }
        if (dialog != null) {
            // Dismissed so the dialog does not outlive the activity window.
            dialog!!.dismiss()
            dialog = null
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // In messaging mode, leaving the screen marks everything as read.
        if (chatTitle.equals(getString(R.string.messaging), ignoreCase = true)) {
            sharedPreferenceManager.putInt("unread_count", 0)
        }
        super.onPause()
        val telephonyManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard opened for etChat.
        telephonyManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.etChat).getWindowToken(), 0)
        // Pairs with registerReceiver in onResume; unregistering a receiver that was never
        // registered would throw.
        broadcastManager!!.unregisterReceiver(receiver!!)
    }

    override fun onResume() {
        if (chatTitle.equals(getString(R.string.messaging), ignoreCase = true)) {
            // clearUnreadCount also reloads the list.
            clearUnreadCount()
        }
        broadcastManager!!.registerReceiver(receiver!!, broadcastFilter)
        applyEmergencyTheme()
        // Drops the queued message notifications before cancelAll removes the ones on screen.
        NotificationHelper.getPendingMessages().clear()
        cancelNotifications()

        super.onResume()
    }

    companion object {
        /**
         * The screen that is open now, or null; read by reloadMessages and cleared in onDestroy.
         */
        private var instance: MessagingController? = null

        /**
         * Keeps the last opened screen's title even after that screen is destroyed.
         */
        var chatTitle: String? = null
            private set

        /**
         * Returns a new filter on each access, with the same two actions handled by
         * handleBroadcast.
         */
        private val broadcastFilter: IntentFilter
            get() {
                val filter = IntentFilter()
                filter.addAction("reload")
                filter.addAction("apply_theme")
                return filter
            }

        /**
         * Reloads the open messaging screen, if any.
         */
        fun reloadMessages() {
            instance?.reloadMessages()
        }

        /**
         * Counts only when the last title was check-in-with-message. A null title compares as not
         * equal, so nothing is counted before any screen opens.
         */
        fun incrementUnread() {
            if (chatTitle.equals(Smart24.getAppContext().getString(R.string.check_in_with_message), ignoreCase = true)) {
                val unreadCount = AppPrefs.getInstance().getInt("unread_count", 0) + 1
                AppPrefs.getInstance().putInt("unread_count", unreadCount)
            }
        }
    }
}
