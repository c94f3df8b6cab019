/*
 * Binds a list of ReportItem records to chat rows in a RecyclerView. Each item's description is
 * parsed as JSON: the text comes from message.message, and an optional message.canned_id picks a
 * phrase from ReportCodes.REPORT_CODES that is put in front of the text. The item's title picks
 * the row style. "d2p" rows sit on the right with a delivery-status icon. "p2d" rows sit on the
 * left with no icon. "sms" rows sit on the right with an info icon that calls
 * ChatActionListener.onInfoClicked. Each row also shows a time built from getRate() read as epoch
 * seconds.
 */
package com.calsatra.push;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calsatra.push.inspection.ReportItem;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list is held by reference, so the adapter shows whatever the caller's list holds at bind
 * time.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {
    private ArrayList<ReportItem> messages;
    Context context;
    private ChatActionListener listener;

    public ChatAdapter(Context context, ArrayList<ReportItem> messages, ChatActionListener listener) {
        this.context = context;
        this.messages = messages;
        this.listener = listener;
    }

    /**
     * Formats with Calendar.getInstance(), so the text uses the device's default time zone and
     * locale: short month, day, year, then hour and minutes.
     */
    private String formatTime(long epochMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(epochMillis);
        return DateFormat.format("MMM d yyyy, k:mm", cal).toString();
    }

    /**
     * Adding 0.5 before truncating rounds half up. For example, 10dp at density 1.75 gives 17.5 +
     * 0.5 = 18px, and 8dp at density 1.5 gives 12.5, which truncates to 12px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * Because getItemViewType returns the position, a holder made here is only reused for that
     * same position.
     */
    @Override
    public ChatAdapter.ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chat_row, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, final int position) {
        // A parse failure leaves content null, and the row still binds. A missing "message" object
        // or "message" field throws JSONException before any canned phrase is applied.
        ReportItem message = messages.get(position);
        String content = null;
        try {
            JSONObject jsonObject = new JSONObject(message.getDescription());
            content = jsonObject.getJSONObject("message").getString("message");
            // canned_id must be an index into the 70-entry code table (0 to 69). An out-of-range
            // value throws ArrayIndexOutOfBoundsException, which the JSONException catch below
            // does not handle.
            int value = jsonObject.getJSONObject("message").optInt("canned_id", -1);

            if (value != -1) {
                // For example, canned_id 12 with text "ok" gives "Departed, ok", while canned_id
                // 13 with empty text gives just "Arrived".
                if (!content.equals("")) {
                    content = ReportCodes.REPORT_CODES.getCodes()[value] + ", " + content;
                } else {
                    content = ReportCodes.REPORT_CODES.getCodes()[value];
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String infoStr;
        // Title matching ignores case. A title that matches none of the three branches leaves the
        // row as inflated, with no text or time set.
        if (message.getTitle().equalsIgnoreCase("d2p")) { //outgoing
            holder.messageBubble.setBackgroundResource(R.drawable.message_bg_outgoing_r1);
            // contentLayout's parent must be a RelativeLayout and messageBubble's parent a
            // LinearLayout, or these casts throw ClassCastException.
            RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) holder.contentLayout.getLayoutParams();

            // Clearing the opposite rule first keeps only one alignment. A RelativeLayout child
            // aligned to both parent edges would stretch across the full width.
            contentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            contentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.contentLayout.setLayoutParams(contentParams);
            holder.contentLayout.setPadding(0, 0, dpToPx(16), 0);


            LinearLayout.LayoutParams bubbleParams = (LinearLayout.LayoutParams) holder.messageBubble.getLayoutParams();
            bubbleParams.gravity = Gravity.RIGHT;
            holder.messageBubble.setLayoutParams(bubbleParams);


            LinearLayout.LayoutParams infoBubbleParams = (LinearLayout.LayoutParams) holder.infoBubble.getLayoutParams();
            infoBubbleParams.gravity = Gravity.RIGHT;
            holder.infoBubble.setLayoutParams(infoBubbleParams);

            holder.statusIcon.setVisibility(View.VISIBLE);
            // getHash() holds the delivery state. Values other than pending, sending, sent or
            // failed keep whatever image the icon already had. Compared values must not be null.
            if (message.getHash().equalsIgnoreCase("pending") || message.getHash().equalsIgnoreCase("sending"))
                holder.statusIcon.setImageResource(R.drawable.ic_pending);
            else if (message.getHash().equalsIgnoreCase("sent"))
                holder.statusIcon.setImageResource(R.drawable.ic_send);
            if (message.getHash().equalsIgnoreCase("failed"))
                holder.statusIcon.setImageResource(R.drawable.ic_failed);
            try {
                holder.messageText.setPadding(dpToPx(8), dpToPx(8), dpToPx(10), dpToPx(8));
                holder.messageText.setTextColor(Color.WHITE);
                holder.messageText.setText(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Multiplying by 1000L keeps the seconds-to-milliseconds scaling in long arithmetic,
            // so large timestamps do not overflow int.
            infoStr = formatTime(message.getRate() * 1000L);
            // This replaces the bold typeface set in the holder constructor. Bold therefore only
            // remains on rows whose title matches no branch.
            holder.infoText.setTypeface(TypefaceLoader.getRegularTypeface());
            // infoText is given the same LayoutParams object as infoBubble, so the right gravity
            // set above applies to both.
            holder.infoText.setLayoutParams(infoBubbleParams);
            holder.infoText.setText(infoStr);
        } else if (message.getTitle().equalsIgnoreCase("p2d")) { // incoming
            holder.messageBubble.setBackgroundResource(R.drawable.message_bg_incoming_r1);
            RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) holder.contentLayout.getLayoutParams();

            // Mirrors the outgoing branch: the right-alignment rule is removed before left
            // alignment is added, and the padding moves to the left edge.
            contentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            contentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.contentLayout.setLayoutParams(contentParams);
            holder.contentLayout.setPadding(dpToPx(16), 0, 0, 0);

            LinearLayout.LayoutParams bubbleParams = (LinearLayout.LayoutParams) holder.messageBubble.getLayoutParams();
            bubbleParams.gravity = Gravity.LEFT;
            holder.messageBubble.setLayoutParams(bubbleParams);

            LinearLayout.LayoutParams infoBubbleParams = (LinearLayout.LayoutParams) holder.infoBubble.getLayoutParams();
            infoBubbleParams.gravity = Gravity.LEFT;
            holder.infoBubble.setLayoutParams(infoBubbleParams);

            // INVISIBLE rather than GONE keeps the icon's space in the layout, so incoming rows
            // keep the same geometry.
            holder.statusIcon.setVisibility(View.INVISIBLE);

            // The colour comes from Smart24.getAppContext() rather than the adapter's own context.
            holder.messageText.setTextColor(ContextCompat.getColor(Smart24.getAppContext(), R.color.colorText));
            holder.messageText.setPadding(dpToPx(10), dpToPx(8), dpToPx(8), dpToPx(8));
            holder.messageText.setText(content);

            infoStr = formatTime(message.getRate() * 1000L);

            // Only incoming rows pad the time text. Outgoing and sms rows leave infoText padding
            // as inflated.
            holder.infoText.setPadding(dpToPx(6), 0, 0, 0);
            holder.infoText.setTypeface(TypefaceLoader.getRegularTypeface());
            holder.infoText.setLayoutParams(infoBubbleParams);
            holder.infoText.setText(infoStr);
        } else if (message.getTitle().equalsIgnoreCase("sms")) { // sms
            holder.messageBubble.setBackgroundResource(R.drawable.message_bg_outgoing_r1);
            RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) holder.contentLayout.getLayoutParams();

            contentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            contentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.contentLayout.setLayoutParams(contentParams);
            holder.contentLayout.setPadding(0, 0, dpToPx(16), 0);


            LinearLayout.LayoutParams bubbleParams = (LinearLayout.LayoutParams) holder.messageBubble.getLayoutParams();
            bubbleParams.gravity = Gravity.RIGHT;
            holder.messageBubble.setLayoutParams(bubbleParams);

            LinearLayout.LayoutParams infoBubbleParams = (LinearLayout.LayoutParams) holder.infoBubble.getLayoutParams();
            infoBubbleParams.gravity = Gravity.RIGHT;
            holder.infoBubble.setLayoutParams(infoBubbleParams);

            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(R.drawable.ic_sms_info);
            // The listener is attached on every sms bind and calls the listener passed to the
            // constructor, which must not be null when the icon is tapped.
            holder.statusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onInfoClicked();
                }
            });

            try {
                holder.messageText.setPadding(dpToPx(8), dpToPx(8), dpToPx(10), dpToPx(8));
                holder.messageText.setTextColor(Color.WHITE);
                holder.messageText.setText(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.infoText.setTypeface(TypefaceLoader.getRegularTypeface());
            holder.infoText.setLayoutParams(infoBubbleParams);
            // MessageFormat joins the localized sms_processed_on label and the formatted time with
            // a single space.
            infoStr = MessageFormat.format("{0} {1}", context.getString(R.string.sms_processed_on), formatTime(message.getRate() * 1000L));
            holder.infoText.setText(infoStr);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        if (messages == null) {
            return 0;
        }
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Giving each position its own view type stops RecyclerView from recycling a holder into a
        // different position. The alignment and params changed in onBindViewHolder therefore never
        // carry over to another message.
        return position;
    }

    /**
     * Implemented by the screen hosting the chat. It is called only from the sms row's info icon.
     */
    public interface ChatActionListener {
        void onInfoClicked();
    }

    /**
     * Looks up the row's views once per inflation and sets default typefaces, which
     * onBindViewHolder may later replace.
     */
    static class ChatViewHolder extends RecyclerView.ViewHolder {
        TextView infoText, messageText;
        LinearLayout messageBubble, infoBubble;
        LinearLayout contentLayout;
        ImageView statusIcon;

        ChatViewHolder(View itemView) {
            super(itemView);
            infoText = (TextView) itemView.findViewById(R.id.txtInfo);
            infoText.setTypeface(TypefaceLoader.getBoldTypeface());
            messageText = (TextView) itemView.findViewById(R.id.txtMessage);
            messageText.setTypeface(TypefaceLoader.getRegularTypeface());
            contentLayout = (LinearLayout) itemView.findViewById(R.id.content);
            messageBubble = (LinearLayout) itemView.findViewById(R.id.messageBG);
            infoBubble = (LinearLayout) itemView.findViewById(R.id.msgInfoBG);
            // statusIcon relies on generic findViewById inference instead of an explicit cast.
            statusIcon = itemView.findViewById(R.id.ivChatStatus);
        }
    }
}
