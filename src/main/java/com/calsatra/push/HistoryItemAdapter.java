/*
 * Feeds a RecyclerView with saved inspections, binding each one to a row. A row shows the template
 * title, the vehicle call sign and plate, a started or completed time, an optional nearest place
 * name and one coloured chip per failed item. The context passed in is cast to HistoryController,
 * which then serves as the activity for intents, resources, messages and list refreshes. Tapping a
 * row loads the inspection's form from the database and reopens it in InspectionController. The
 * row's button either removes the inspection's cached images or starts an upload through
 * SyncManager, depending on the inspection's status, and all user messages go through the
 * controller's showMessage.
 */
package com.calsatra.push;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.lankton.flowlayout.FlowLayout;

import com.calsatra.push.activity.HistoryController;
import com.calsatra.push.activity.InspectionController;
import com.calsatra.push.global.ImageCache;
import com.calsatra.push.inspection.AnalyticsEvent;
import com.calsatra.push.inspection.EventRequest;
import com.calsatra.push.inspection.FailedItem;
import com.calsatra.push.inspection.Inspection;
import com.calsatra.push.inspection.InspectionForm;
import com.calsatra.push.sync.SyncManager;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.AppUtils2;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

class HistoryItemAdapter
        extends RecyclerView.Adapter<HistoryItemAdapter.HistoryViewHolder> {
    /**
     * Request code handed to startActivityForResult so the returned result can be matched to a
     * continued inspection.
     */
    private static final int INSPECTION_CONTINUE = 10;
    private List<Inspection> items;
    private HistoryController controller;

    /**
     * The context must be a HistoryController, or the cast throws ClassCastException; the list is
     * held by reference, so later changes to it appear once the adapter is notified.
     */
    HistoryItemAdapter(Context context, List<Inspection> items) {
        this.controller = (HistoryController) context;
        this.items = items;
    }

    /**
     * Looks up the form by the inspection's hash first. Any exception from the lookup, the
     * analytics event or the activity start is caught and shown as "Unable to open inspection", so
     * a failed lookup never launches the editor.
     */
    private void openInspection(Inspection inspection, View v) {
        try {
            InspectionForm inspectionForm = Smart24.getDatabase().getInspectionDetails(inspection.getHash());

            // Sent only after the form lookup succeeds.
            new EventRequest(AnalyticsEvent.ContinuedPendingInspection, null, null).send();

            Intent intent = new Intent(controller, InspectionController.class);
            intent.putExtra("inspection", inspection);
            intent.putExtra("inspection_details", inspectionForm);

            controller.startActivityForResult(intent, INSPECTION_CONTINUE);
        } catch (Exception e) {
            e.printStackTrace();
            controller.showMessage("Unable to open inspection");
        }
    }

    /**
     * Maps the upload callback's flag to the success or failure string and shows it.
     */
    private void showUploadResult(boolean success) {
        String message = (success) ? controller.getString(R.string.inspection_upload_success) : controller.getString(R.string.inspection_upload_fail);
        controller.showMessage(message);
    }

    /**
     * Serves the status 3 image upload and shows the same two strings as showUploadResult.
     */
    private void showSendResult(boolean success) {
        String message = (success) ? controller.getString(R.string.inspection_upload_success) : controller.getString(R.string.inspection_upload_fail);
        controller.showMessage(message);
    }

    /**
     * Chooses the action by status: 1 and 4 remove the hash's cached images, refresh the list and
     * confirm, with an analytics event only for 1; 2 uploads the inspection by hash; 3 uploads the
     * files of the cached form; any other status does nothing. Both uploads require
     * Smart24.isPushEnabled(), otherwise a no-connection message is shown instead.
     */
    private void onActionClicked(Inspection inspection, View view) {
        String hash = inspection.getHash();

        if (inspection.getStatus() == 1 || inspection.getStatus() == 4) {
            if (inspection.getStatus() == 1) {
                new EventRequest(AnalyticsEvent.DeletedPendingInspection, null, null).send();
            }

            ImageCache.Companion.removeImages(hash);

            controller.refreshHistory();
            controller.showMessage(controller.getString(R.string.inspection_deleted));
        } else if (inspection.getStatus() == 2) {
            if (Smart24.isPushEnabled()) {
                // A fresh one-element list of hashes, separate from the adapter's items field,
                // because uploadInspections takes a list.
                ArrayList<String> items = new ArrayList<>();
                items.add(inspection.getHash());

                SyncManager.INSTANCE.uploadInspections(items, success -> showUploadResult(success));
            } else {
                controller.showMessage(controller.getString(R.string.no_internet_connection));
            }
        } else if (inspection.getStatus() == 3) {
            // The form comes from ImageCache rather than the database, and its files are what gets
            // sent.
            InspectionForm inspectionForm = ImageCache.Companion.findInspection(hash);

            if (Smart24.isPushEnabled()) {
                SyncManager.INSTANCE.uploadInspectionImages(inspectionForm.getFiles(), hash, success -> showSendResult(success));
            } else {
                controller.showMessage(controller.getString(R.string.no_internet_connection));
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        Inspection inspection = items.get(position);

        holder.titleView.setText(inspection.getTemplate().getTitle());
        holder.callSignView.setText(inspection.getVehicle().getCallSign());
        holder.plateView.setText(inspection.getVehicle().getPlateNumber());

        // Statuses 1 and 4 get a red delete button and every other status a green upload button,
        // matching the delete branch in onActionClicked for those two statuses.
        if (inspection.getStatus() == 1 || inspection.getStatus() == 4) {
            holder.actionButton.setText(controller.getText(R.string.delete));
            holder.actionButton.setTextColor(controller.getResources().getColor(R.color.colorEmergencyHighlight));
            holder.actionButton.setBackground(ContextCompat.getDrawable(controller, R.drawable.button_bg_red));
        } else {
            holder.actionButton.setText(controller.getText(R.string.upload));
            holder.actionButton.setTextColor(controller.getResources().getColor(R.color.colorSeaGreen));
            holder.actionButton.setBackground(ContextCompat.getDrawable(controller, R.drawable.button_bg_green));
        }

        // Hidden first because holders are recycled; it is made visible again only for a
        // non-started inspection that has a location.
        holder.geoView.setVisibility(View.GONE);
        if (inspection.getStatus() == 1) {
            // Status 1 shows the started time and every other status the completed time;
            // substring(5) drops the first five characters of the adjusted date-time string before
            // it goes into the label.
            String startedDate = AppUtils.helper.getAdjustedDateTime(inspection.getStartedDate()).substring(5);
            holder.dateView.setText(MessageFormat.format("Started time : {0}", startedDate));
        } else {
            String completedDate = AppUtils.helper.getAdjustedDateTime(inspection.getCompletedDate()).substring(5);
            holder.dateView.setText(MessageFormat.format("Completed time : {0}", completedDate));

            if (inspection.toLocation() != null) {
                holder.geoView.setVisibility(View.VISIBLE);
                holder.geoView.setText(AppUtils2.getNearestPlaceName(inspection.toLocation()));
            }
        }

        // Builds one rounded chip per failed item, showing "count title" on the item's own
        // background colour; a recycled row's chips go first.
        holder.failedItemsLayout.removeAllViews();
        if (inspection.getFailedItems().size() > 0) {
            for (int i = 0; i < inspection.getFailedItems().size(); i++) {
                FailedItem failedItem = inspection.getFailedItems().get(i);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Margins, padding and the corner radius below are raw pixel values, so chip size
                // varies with screen density.
                layoutParams.setMargins(8, 8, 8, 8);

                TextView tvItem = new TextView(controller);
                tvItem.setLayoutParams(layoutParams);
                tvItem.setGravity(Gravity.CENTER);
                // For example, a count of 2 and the title Tyres give the chip text "2 Tyres".
                tvItem.setText(MessageFormat.format("{0} {1}", failedItem.getCount(), failedItem.getTitle()));
                tvItem.setPadding(16, 8, 16, 8);
                tvItem.setTextColor(ContextCompat.getColor(controller, R.color.colorWhite));

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                String color = failedItem.getColor();
                gradientDrawable.setColor(AppUtils.helper.parseColorSafely(color));
                gradientDrawable.setCornerRadius(10);

                tvItem.setBackground(gradientDrawable);

                holder.failedItemsLayout.addView(tvItem);
            }
        }

        // Listeners are replaced on every bind and capture this row's inspection, so a recycled
        // holder acts on the item it currently shows.
        holder.inspectionLayout.setOnClickListener(view -> openInspection(inspection, view));
        holder.actionButton.setOnClickListener(view -> onActionClicked(inspection, view));
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, since RecyclerView
        // adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_history_item, parent, false);
        return new HistoryViewHolder(view);
    }

    /**
     * Caches each row's child views once at creation, so binding does no repeated findViewById
     * lookups.
     */
    class HistoryViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout inspectionLayout;
        private FlowLayout failedItemsLayout;
        private Button actionButton;
        private TextView geoView;
        private TextView titleView, callSignView, plateView, dateView;

        HistoryViewHolder(View itemView) {
            super(itemView);

            inspectionLayout = itemView.findViewById(R.id.llInspection);
            failedItemsLayout = itemView.findViewById(R.id.flFailedItems);
            titleView = itemView.findViewById(R.id.tvHTemplateTitle);
            callSignView = itemView.findViewById(R.id.tvHVehicleCallSign);
            plateView = itemView.findViewById(R.id.tvHVehiclePlateNumber);
            dateView = itemView.findViewById(R.id.tvHDate);
            geoView = itemView.findViewById(R.id.tvHGeoName);
            actionButton = itemView.findViewById(R.id.btnUpDel);
        }
    }
}
