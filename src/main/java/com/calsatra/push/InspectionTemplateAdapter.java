/*
 * Binds a list of inspection templates into RecyclerView rows for the vehicle details screen. Each
 * row shows a title, a description, an underlined last-inspection label and a coloured chip per
 * failed item. Tapping the label fetches the last inspection and opens it read-only. Tapping the
 * row starts a new inspection for the template and vehicle, unless the hosting activity reports a
 * pending inspection; in that case a dialog offers to continue in history or discard. Tapping a
 * chip opens the last inspection at that item's hash.
 */
package com.calsatra.push;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.lankton.flowlayout.FlowLayout;

import com.calsatra.push.activity.HistoryController;
import com.calsatra.push.activity.InspectionController;
import com.calsatra.push.activity.VehicleDetailsController;
import com.calsatra.push.inspection.FailedItem;
import com.calsatra.push.inspection.Template;
import com.calsatra.push.inspection.Vehicle;
import com.calsatra.push.sync.SyncManager;
import com.calsatra.push.utils.AppUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Inspection templates adapter for RecyclerView
 */
public class InspectionTemplateAdapter
    extends RecyclerView.Adapter<InspectionTemplateAdapter.TemplateViewHolder> {

  /**
   * The caller's list reference is kept as is, so later changes to it need an adapter notify to
   * show.
   */
  private ArrayList<Template> items;
  private VehicleDetailsController activity;
  private Vehicle vehicle;

  public InspectionTemplateAdapter(Context context, ArrayList<Template> items, Vehicle vehicle) {
    // The cast throws ClassCastException unless the adapter is built with a
    // VehicleDetailsController.
    this.activity = (VehicleDetailsController) context;
    this.items = items;
    this.vehicle = vehicle;
  }

  private void openPreviousInspection(Template item, View v) {
    String cacheId = item.getLastInspection();
    // A null or empty cache id makes the label tap do nothing.
    if (cacheId != null && !cacheId.equals("")) {
      // Starts the fetch before the viewer opens; the intent carries only editable=false, not the
      // id.
      SyncManager.INSTANCE.fetchLastInspection(cacheId, null, null);

      Intent intent = new Intent(activity, InspectionController.class);
      intent.putExtra("editable", false);
      activity.startActivity(intent);
    }
  }

  private void openTemplate(Template item, View v) {
    // While a pending inspection exists, the new inspection is not started and the dialog is shown
    // instead.
    if (activity.getPending()) {
      showPendingDialog();
    } else {
      Intent intent = new Intent(activity, InspectionController.class);
      Template newTemplate = item;
      intent.putExtra("template", newTemplate);
      intent.putExtra("vehicle", vehicle);
      // The hosting activity receives the result under request code 40.
      activity.startActivityForResult(intent, 40);
    }
  }

  private void openInspectionTag(Template item, FailedItem tag, View v) {
    Intent intent = new Intent(activity, InspectionController.class);
    intent.putExtra("last_inspection", item.getLastInspection());
    intent.putExtra("tag_hash", tag.getHash());
    activity.startActivity(intent);
  }

  private void openHistory(MaterialDialog dialog, DialogAction which) {
    Intent historyIntent = new Intent(activity, HistoryController.class);
    activity.startActivity(historyIntent);
  }

  private void discardPending(MaterialDialog dialog, DialogAction which) {
    // Removes pending inspections through the app database, then clears the activity flag so the
    // next template tap opens directly.
    Smart24.getDatabase().deletePendingInspections();
    activity.setPending(false);
    Toast.makeText(activity, R.string.pending_inspection_deleted, Toast.LENGTH_SHORT).show();
  }

  private void showPendingDialog() {
    MaterialDialog.Builder builder =
        new MaterialDialog.Builder(activity)
            .title(activity.getString(R.string.app_name))
            .content(activity.getString(R.string.pending_inspection))
            .positiveText(R.string.txt_continue)
            .negativeText(R.string.discard)
            .onPositive(this::openHistory)
            .onNegative(this::discardPending);

    builder.build().show();
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public void onBindViewHolder(TemplateViewHolder holder, int position) {
    Template item = items.get(position);
    holder.titleView.setText(item.getTitle());
    holder.descriptionView.setText(item.getDesc());

    // Shows "-" when no completion date exists. Otherwise the year ("yyyy ") is dropped from the
    // adjusted completion time.
    SpannableString lastInspection =
        new SpannableString(
            (item.getLastCompleted() == null)
                ? MessageFormat.format(
                    "{0} {1}", activity.getString(R.string.last_inspection), "-")
                : MessageFormat.format(
                        "{0} {1}",
                        activity.getString(R.string.last_inspection),
                        AppUtils.helper.getAdjustedDateTime(item.getLastCompleted()).substring(5))
                    + "");

    // Underlines the whole label, either the dash form or the date form.
    lastInspection.setSpan(new UnderlineSpan(), 0, lastInspection.length(), 0);
    holder.lastCompletedView.setText(lastInspection);
    // Listeners are reattached on every bind so recycled rows act on their current template.
    holder.lastCompletedView.setOnClickListener((v) -> openPreviousInspection(item, v));
    holder.templateLayout.setOnClickListener((v) -> openTemplate(item, v));

    // Each failed item becomes a coloured chip in the flow layout; a recycled row's chips go first.
    holder.failedItemsLayout.removeAllViews();
    if (item.getFailedItems() != null && item.getFailedItems().size() > 0) {
      for (int index = 0; index < item.getFailedItems().size(); index++) {
        FailedItem tag = item.getFailedItems().get(index);

        // Skips null chips, null titles and titles holding the literal text null.
        if (tag != null && tag.getTitle() != null && !tag.getTitle().equals("null")) {
          LinearLayout.LayoutParams params =
              new LinearLayout.LayoutParams(
                  ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          // Margins and padding are in pixels, so chip spacing varies with screen density.
          params.setMargins(0, 8, 16, 8);
          TextView failedItem = new TextView(activity);
          // Chip text is the count, a space, then the title, for example a count of 3 and title
          // Brakes gives "3 Brakes".
          failedItem.setText(
              MessageFormat.format("{0}", tag.getCount())
                  + ' '
                  + MessageFormat.format("{0}", tag.getTitle()));
          failedItem.setLayoutParams(params);
          failedItem.setGravity(17);
          failedItem.setPadding(16, 8, 16, 8);
          failedItem.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
          GradientDrawable shape = new GradientDrawable();
          shape.setShape(0);
          String color = tag.getColor();
          // The chip colour comes from the item's colour string through the helper's safe parser.
          shape.setColor(AppUtils.helper.parseColorSafely(color));
          shape.setCornerRadius(20.0F);
          failedItem.setBackground(shape);

          // Chips stay display-only when the template has no last inspection to open.
          if (item.getLastInspection() != null) {
            failedItem.setOnClickListener((v) -> openInspectionTag(item, tag, v));
          }

          holder.failedItemsLayout.addView(failedItem);
        }
      }
    }
  }

  @Override
  public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    Context context = parent.getContext();
    LayoutInflater inflater = LayoutInflater.from(context);

    // attachToRoot is false because RecyclerView attaches the row itself.
    View contactView = inflater.inflate(R.layout.template_row_layout, parent, false);
    return new TemplateViewHolder(contactView);
  }

  /**
   * Looks up the row views once at creation so each bind only sets values.
   */
  class TemplateViewHolder extends RecyclerView.ViewHolder {

    private TextView titleView;
    private TextView descriptionView;
    private TextView lastCompletedView;
    private LinearLayout templateLayout;
    private FlowLayout failedItemsLayout;

    TemplateViewHolder(View itemView) {
      super(itemView);
      titleView = itemView.findViewById(R.id.tvTemplateTitle);
      descriptionView = itemView.findViewById(R.id.tvTemplateDescription);
      lastCompletedView = itemView.findViewById(R.id.tvLastCompleted);
      templateLayout = itemView.findViewById(R.id.llTemplate);
      failedItemsLayout = itemView.findViewById(R.id.flTemplateFailedItems);
    }
  }
}
