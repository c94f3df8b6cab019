/*
 * Lists an inspection as one row per section followed by a final submit row. Each section row
 * holds a nested vertical list driven by a new InspectionQuestionAdapter. All these adapters share
 * the same colorMap, answerMap and inspection hash. The submit row's look and click action depend
 * on controller.isCompleted() and on whether the number of answers has reached the expected
 * question count.
 */
package com.calsatra.push;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.calsatra.push.activity.InspectionController;
import com.calsatra.push.inspection.CheckValue;
import com.calsatra.push.inspection.InspectionSection;
import com.calsatra.push.inspection.ResponseInfo;

import java.util.ArrayList;

public class InspectionSectionAdapter extends RecyclerView.Adapter<InspectionSectionAdapter.SectionViewHolder> {
    private InspectionController controller;
    private ArrayList<InspectionSection> sections;
    private ArrayMap<String, ResponseInfo> colorMap;
    private ArrayMap<String, CheckValue> answerMap;
    /**
     * Expected number of answers across all sections; it is compared with answerMap.size() to
     * decide whether submitting is allowed.
     */
    private int totalQuestions;
    private String inspectionHash;

    public InspectionSectionAdapter(Context context,
                                    ArrayList<InspectionSection> sections,
                                    ArrayMap<String, ResponseInfo> colorMap,
                                    ArrayMap<String, CheckValue> answerMap,
                                    int questionCount,
                                    String inspectionHash) {
        this.controller = (InspectionController)context;
        this.sections = sections;
        this.colorMap = colorMap;
        this.answerMap = answerMap;
        this.totalQuestions = questionCount;
        this.inspectionHash = inspectionHash;
    }

    @Override
    public void onBindViewHolder(SectionViewHolder holder, int position) {
        // The extra last position is the submit row; returning early keeps the section code below
        // away from the button layout, whose section views are null.
        if (position == sections.size()) {
            holder.submitButton.setVisibility(View.VISIBLE);
            // When isCompleted() is false the submit row is hidden. Otherwise completeness is
            // judged by count only: with 12 expected questions, 12 map entries give the enabled
            // drawable and a submit click, while 11 give the disabled drawable and a tap scrolls
            // to the first unanswered question.
            if (!controller.isCompleted()) {
                holder.submitButton.setVisibility(View.GONE);
            } else if (answerMap != null && answerMap.size() == totalQuestions) {
                holder.submitButton.setBackground(ContextCompat.getDrawable(controller, R.drawable.btn_sos_enable));
                holder.submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        controller.submit();
                    }
                });
            } else {
                holder.submitButton.setBackground(ContextCompat.getDrawable(controller, R.drawable.btn_disable));
                holder.submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        controller.scrollToFirstUnanswered();
                    }
                });
            }
            return;
        }

        InspectionSection section = sections.get(position);
        holder.sectionTitle.setText(section.getTitle());
        // Fixed size and no nested scrolling leave all scrolling to the outer list.
        holder.questionList.setHasFixedSize(true);
        holder.questionList.setNestedScrollingEnabled(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(controller, LinearLayoutManager.VERTICAL, false);
        holder.questionList.setLayoutManager(layoutManager);
        // A new adapter is made on every bind, so its ViewBinderHelper starts empty and swipe
        // states for this section are not kept across rebinds.
        InspectionQuestionAdapter adapter = new InspectionQuestionAdapter(controller, section.getQuestions(), colorMap, answerMap, inspectionHash);
        // This replaces the manager set just above, so the list lays out with this default
        // vertical LinearLayoutManager.
        holder.questionList.setLayoutManager(new LinearLayoutManager(controller));
        // Holders are reused, so the divider is added only on the first bind; otherwise each
        // rebind would stack another divider.
        if (holder.questionList.getItemDecorationCount() == 0)
            holder.questionList.addItemDecoration(new DividerDecoration(controller));
        holder.questionList.setAdapter(adapter);
    }

    @Override
    public InspectionSectionAdapter.SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is a section and any other type is the submit button. Both use SectionViewHolder,
        // which leaves null any view its layout lacks.
        switch (viewType) {
            case 1: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_question_section, parent, false);
                SectionViewHolder holder = new SectionViewHolder(v);
                return holder;
            }
            default: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.button_submit, parent, false);
                SectionViewHolder holder = new SectionViewHolder(v);
                return holder;
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra item for the submit row; with zero sections the list holds only that row.
        return sections.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == sections.size())
            return 2;
        else
            return 1;
    }

    /*
	 * The section viewholder
 	 */

    public class SectionViewHolder extends RecyclerView.ViewHolder {
        private TextView sectionTitle;
        private RecyclerView questionList;
        private Button submitButton;

        SectionViewHolder(View itemView) {
            super(itemView);
            sectionTitle = (TextView) itemView.findViewById(R.id.tvQuestionSection);
            questionList = (RecyclerView) itemView.findViewById(R.id.rvQuestion);
            submitButton = (Button) itemView.findViewById(R.id.btnSubmit);
        }

        /* Flash the view with the color */

        public void flashQuestion(int row) {
            // Only rows that are currently laid out have a holder; for any other row the lookup
            // returns null and nothing flashes.
            InspectionQuestionAdapter.QuestionViewHolder holder = (InspectionQuestionAdapter.QuestionViewHolder)questionList.findViewHolderForAdapterPosition(row);
            if (holder != null)
                holder.flashBackground();
        }
    }
}
