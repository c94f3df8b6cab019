/*
 * Renders the questions of one inspection section as RecyclerView rows and picks a row layout from
 * each question's type: 1 for yes/no, 2 and 3 for numeric values, 4 for pass/fail/N-A. Each bind
 * first fills the shared parts (title, description, type symbol, tag color and warning asterisk),
 * then wires the controls for that type. Recorded answers are read from answerMap by question
 * hash. A tap on an answer button hands the answer to the hosting InspectionController and colors
 * the status marker at once. When the controller returns an answer the question judges failed or
 * flagged, a row click is fired so the details screen opens without a second tap.
 */
package com.calsatra.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.collection.ArrayMap;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.calsatra.push.activity.InspectionController;
import com.calsatra.push.activity.InspectionDetailsController;
import com.calsatra.push.inspection.AnswerRule;
import com.calsatra.push.inspection.CheckValue;
import com.calsatra.push.inspection.ResponseInfo;

import java.util.ArrayList;

/**
 * The constructor only stores references to the caller's list and maps, so answers the controller
 * records into the same answerMap appear on the next bind.
 */
public class InspectionQuestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private InspectionController controller;
    private ArrayList<AnswerRule> questions;
    /**
     * Keyed by a question's tag; supplies the tag strip color and the tag title passed to the
     * details screen.
     */
    private ArrayMap<String, ResponseInfo> colorMap;
    /**
     * Keyed by question hash and may be null; every read here checks for null first, and a key can
     * also be present with a null value.
     */
    private ArrayMap<String, CheckValue> answerMap;
    /**
     * Remembers each swipe row's open or closed state by question hash so a recycled holder shows
     * the right state; setOpenOnlyOne in the constructor closes any other open row when one opens.
     */
    private final ViewBinderHelper viewBinder = new ViewBinderHelper();
    /**
     * Only forwarded to the details screen as the inspection_hash extra.
     */
    private String inspectionHash;

    InspectionQuestionAdapter(Context context,
                              ArrayList<AnswerRule> questions,
                              ArrayMap<String, ResponseInfo> colorMap,
                              ArrayMap<String, CheckValue> answerMap,
                              String inspectionHash) {
        // The Context must be an InspectionController, since it starts the details screen and
        // records answers; any other Context makes this cast throw ClassCastException.
        this.controller = (InspectionController)context;
        this.questions = questions;
        this.colorMap = colorMap;
        this.answerMap = answerMap;
        viewBinder.setOpenOnlyOne(true);
        this.inspectionHash = inspectionHash;
    }

    /**
     * Any failure in the lookup, such as a null map, no entry for the tag or an entry whose getter
     * throws, yields -1, which as an ARGB color int is opaque white.
     */
    private int colorOf(AnswerRule question) {
        try {
            return this.colorMap.get(question.getTag()).getColorValue();
        } catch (Exception e_1) {
            return -1;
        }
    }

    /**
     * Same lookup as colorOf, but it falls back to null, so the tag_title extra then carries null.
     */
    private String titleOf(AnswerRule question) {
        try {
            return this.colorMap.get(question.getTag()).getTitle();
        } catch (Exception e_1) {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        // Rows map one to one onto the question list, with no header or footer rows.
        return questions.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The question's own type number is the view type, so onCreateViewHolder and
        // onBindViewHolder must agree on the values 1, 2, 3 and 4.
        return questions.get(position).getType();
    }

    /**
     * Base for the three row holders; here only tagView is looked up, with the yes/no layout's id,
     * and each subclass constructor then assigns every shared view from its own layout, tagView
     * included.
     */
    public class QuestionViewHolder extends RecyclerView.ViewHolder {
       TextView titleView;
       TextView asteriskView;
       TextView descView;
       TextView typeView;
       TextView tagView;
       LinearLayout rowLayout;

       QuestionViewHolder(View itemView) {
           super(itemView);
           tagView = (TextView) itemView.findViewById(R.id.tvBoolQuestionTag);
       }

        /* Bind data to view elements */

        void bind(AnswerRule question) {
            // Runs on every bind of a possibly recycled holder, so each shared view is reset here;
            // the asterisk starts hidden and shows only for a recorded answer the question judges
            // failed or flagged.
            titleView.setText(question.getTitle());
            descView.setText(question.getDesc());
            typeView.setText(question.typeSymbol(question.getType()));
            asteriskView.setVisibility(View.GONE);

            // The containsKey test and the null check together cover an unanswered question and a
            // key stored with a null value.
            if (answerMap != null && answerMap.containsKey(question.getHash())) {
                CheckValue answer = answerMap.get(question.getHash());
                if (answer != null) {
                    if (question.isFailed(answer) || question.isFlagged(answer)) {
                        asteriskView.setVisibility(View.VISIBLE);
                    }
                }
            }

            /* Open the question details screen */

            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The answer is read when the row is tapped, not when it is bound, so an
                    // answer recorded after binding still reaches the details screen; it stays
                    // null when none exists.
                    CheckValue answer = null;
                    if (answerMap != null && answerMap.containsKey(question.getHash())) {
                        answer = answerMap.get(question.getHash());
                    }
                    Intent details = new Intent(controller, InspectionDetailsController.class);
                    details.putExtra("tag_title", titleOf(question));
                    details.putExtra("tag_color", colorOf(question));
                    details.putExtra("question", question);
                    details.putExtra("answer", answer);
                    // The can_edit extra carries controller.isCompleted(), the same flag that
                    // locks swiping in this adapter when it is false.
                    details.putExtra("can_edit", controller.isCompleted());
                    details.putExtra("inspection_hash", inspectionHash);
                    // The request code comes from the controller, so the result comes back to the
                    // controller tagged with that code.
                    controller.startActivityForResult(details, InspectionController.Companion.getRequestCode());
                }
            });
        }

       /* Make the view flash with color */

       public void flashBackground() {
           // The row turns colorEmergency now, and a Handler on the calling thread's Looper sets
           // it to colorWhite 500 ms later, whatever color it had before.
           rowLayout.setBackgroundColor(controller.getResources().getColor(R.color.colorEmergency));
           final Handler handler = new Handler();
           handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                   rowLayout.setBackgroundColor(controller.getResources().getColor(R.color.colorWhite));

               }
           },500);
       }

   }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's own view type is used; it matches this position because RecyclerView
        // created or recycled the holder for this position's type.
        int type = holder.getItemViewType();
        final AnswerRule question = questions.get(position);
        final RecyclerView.ViewHolder theHolder = holder;
        // Every holder from onCreateViewHolder is a QuestionViewHolder subclass, so this cast and
        // the shared setup below apply to all types before the switch.
        final QuestionViewHolder qholder = (QuestionViewHolder)holder;

        // A tag with no entry in colorMap gives -1 here, so the tag strip is white.
        qholder.tagView.setBackgroundColor(colorOf(question));
        qholder.bind(question);

        // Listeners are set again on every bind because holders are recycled, and each listener
        // captures the question for this position.
        switch (type) {
            case 1: {
                BoolViewHolder bholder = (BoolViewHolder)holder;
                // Yes closes the swipe row, colors the marker at once and then records the answer;
                // the marker is blue when passValue is true and grey when it is false, and sea
                // green when the question has no passValue.
                bholder.yesView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BoolViewHolder)theHolder).swipeLayout.close(true);
                        if (question.getPassValue() != null) {
                            ((BoolViewHolder)theHolder).statusView.setVisibility(View.VISIBLE);
                            ((BoolViewHolder)theHolder).statusView.setBackgroundColor(question.getPassValue() ?
                                    controller.getResources().getColor(R.color.dcYesBlue) : controller.getResources().getColor(R.color.dcNoGrey));
                        } else {
                            ((BoolViewHolder)theHolder).statusView.setVisibility(View.VISIBLE);
                            ((BoolViewHolder)theHolder).statusView.setBackgroundColor(controller.getResources().getColor(R.color.colorSeaGreen));
                        }

                        // answerBoolean returns the recorded CheckValue; if the question judges it
                        // failed or flagged, a synthetic row click opens the details screen.
                        CheckValue answer = controller.answerBoolean(true, question);
                        if ((question.isFailed(answer) || question.isFlagged(answer))) {
                            ((QuestionViewHolder)theHolder).rowLayout.performClick();
                        }
                    }
                });
                // No mirrors Yes: the marker is blue when passValue is false, grey when it is
                // true, and grey when there is no passValue.
                bholder.noView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BoolViewHolder)theHolder).swipeLayout.close(true);
                        if (question.getPassValue() != null) {
                            ((BoolViewHolder)theHolder).statusView.setVisibility(View.VISIBLE);
                            ((BoolViewHolder)theHolder).statusView.setBackgroundColor(!question.getPassValue() ?
                                    controller.getResources().getColor(R.color.dcYesBlue) : controller.getResources().getColor(R.color.dcNoGrey));
                        } else {
                            ((BoolViewHolder) theHolder).statusView.setVisibility(View.VISIBLE);
                            ((BoolViewHolder) theHolder).statusView.setBackgroundColor(controller.getResources().getColor(R.color.dcNoGrey));
                        }
                        CheckValue answer = controller.answerBoolean(false, question);
                        if ((question.isFailed(answer) || question.isFlagged(answer))) {
                            ((QuestionViewHolder)theHolder).rowLayout.performClick();
                        }
                    }
                });
                // The marker is rebuilt from the stored answer because a recycled holder may still
                // show another question's color. Example: passValue true with stored false gives
                // dcNoGrey, and passValue false with stored false gives dcYesBlue; with no
                // passValue, stored true is blue and false is grey. The stored value is cast to
                // Boolean, so a yes/no answer must hold a Boolean.
                bholder.statusView.setVisibility(View.GONE);
                if (answerMap != null && answerMap.containsKey(question.getHash())) {
                    Boolean answer = (Boolean)answerMap.get(question.getHash()).getValue();
                    if (answer != null) {
                        if (question.getPassValue() != null) {
                            bholder.statusView.setVisibility(View.VISIBLE);
                            bholder.statusView.setBackgroundColor(question.getPassValue() ? (answer ? this.controller.getResources().getColor(R.color.dcYesBlue) : this.controller.getResources().getColor(R.color.dcNoGrey)) :
                                    (answer ? this.controller.getResources().getColor(R.color.dcNoGrey) : this.controller.getResources().getColor(R.color.dcYesBlue)));
                        } else {
                            bholder.statusView.setVisibility(View.VISIBLE);
                            bholder.statusView.setBackgroundColor(!answer ? this.controller.getResources().getColor(R.color.dcNoGrey) : this.controller.getResources().getColor(R.color.dcYesBlue));
                        }
                    }
                }
                /* Bind the swipe state and lock dragging when isCompleted() is false */
                viewBinder.bind(bholder.swipeLayout, question.getHash());
                if (!controller.isCompleted()) {
                    bholder.swipeLayout.setLockDrag(true);
                }
            }
            break;

            case 2:
            case 3: {
                NumViewHolder nholder = (NumViewHolder)holder;
                // Reset to visible and empty first, so a recycled holder does not keep an earlier
                // question's value when this question has no answer.
                nholder.valueView.setVisibility(View.VISIBLE);
                nholder.valueView.setText("");

                if (answerMap != null && answerMap.containsKey(question.getHash()) &&
                        answerMap.get(question.getHash()).getValue() != null) {
                    nholder.valueView.setVisibility(View.VISIBLE);
                    // The question formats its own raw stored value for display.
                    nholder.valueView.setText(question.formatValue(answerMap.get(question.getHash()).getValue()));
                }
            }
            break;
            case 4: {
                PassViewHolder pholder = (PassViewHolder)holder;

                // Pass records pass=true with na=false; the marker is sea green when passValue is
                // true, colorEmergency when it is false, and sea green when there is no passValue.
                pholder.passButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((PassViewHolder)theHolder).swipeLayout.close(true);
                        if (question.getPassValue() != null) {
                            ((PassViewHolder)theHolder).statusView.setVisibility(View.VISIBLE);
                            ((PassViewHolder)theHolder).statusView.setBackgroundColor(question.getPassValue() ?
                                    controller.getResources().getColor(R.color.colorSeaGreen) : controller.getResources().getColor(R.color.colorEmergency));
                        } else {
                            ((PassViewHolder)theHolder).statusView.setVisibility(View.VISIBLE);
                            ((PassViewHolder)theHolder).statusView.setBackgroundColor(controller.getResources().getColor(R.color.colorSeaGreen));
                        }
                        CheckValue answer = controller.answerBooleanWithNa(true, false, question);
                        if ((question.isFailed(answer) || question.isFlagged(answer))) {
                            ((QuestionViewHolder)theHolder).rowLayout.performClick();
                        }
                    }
                });
                // Fail records pass=false with na=false; its colors are the reverse of Pass, and
                // colorEmergency when there is no passValue.
                pholder.failButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((PassViewHolder)theHolder).swipeLayout.close(true);
                        if (question.getPassValue() != null) {
                            ((PassViewHolder)theHolder).statusView.setVisibility(View.VISIBLE);
                            ((PassViewHolder)theHolder).statusView.setBackgroundColor(!question.getPassValue() ?
                                    controller.getResources().getColor(R.color.colorSeaGreen) : controller.getResources().getColor(R.color.colorEmergency));
                        } else {
                            ((PassViewHolder)theHolder).statusView.setVisibility(View.VISIBLE);
                            ((PassViewHolder)theHolder).statusView.setBackgroundColor(controller.getResources().getColor(R.color.colorEmergency));
                        }

                        CheckValue answer = controller.answerBooleanWithNa(false, false, question);
                        if (question.isFailed(answer) || question.isFlagged(answer)) {
                            ((QuestionViewHolder)theHolder).rowLayout.performClick();
                        }
                    }
                });
                // N/A records na=true with pass=false and always shows grey, whatever the
                // question's passValue is.
                pholder.naButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((PassViewHolder)theHolder).swipeLayout.close(true);
                        ((PassViewHolder)theHolder).statusView.setVisibility(View.VISIBLE);
                        ((PassViewHolder)theHolder).statusView.setBackgroundColor(controller.getResources().getColor(R.color.dcNoGrey));
                        CheckValue answer = controller.answerBooleanWithNa(false, true, question);

                        if (question.isFailed(answer) || question.isFlagged(answer)) {
                            ((QuestionViewHolder)theHolder).rowLayout.performClick();
                        }
                    }
                });

                // A stored N/A wins: na true gives grey; otherwise a stored pass of true gives sea
                // green, and false or null gives colorEmergency. Example: na null and pass null
                // shows colorEmergency. When the question has no passValue, any stored entry shows
                // sea green.
                pholder.statusView.setVisibility(View.GONE);
                if (answerMap != null && answerMap.containsKey(question.getHash())) {
                    Boolean answer = answerMap.get(question.getHash()).getPassValue();
                    Boolean na =  answerMap.get(question.getHash()).getNaValue();
                    if (question.getPassValue() != null) {
                        pholder.statusView.setVisibility(View.VISIBLE);
                        pholder.statusView.setBackgroundColor(na != null && na == true ? this.controller.getResources().getColor(R.color.dcNoGrey) :
                                (answer != null && answer ? this.controller.getResources().getColor(R.color.colorSeaGreen) : this.controller.getResources().getColor(R.color.colorEmergency)));
                    } else {
                        pholder.statusView.setVisibility(View.VISIBLE);
                        pholder.statusView.setBackgroundColor(this.controller.getResources().getColor(R.color.colorSeaGreen));
                    }
                }
                /* Bind the swipe state and lock dragging when isCompleted() is false */
                viewBinder.bind(pholder.swipeLayout, question.getHash());
                if (!controller.isCompleted()) {
                    pholder.swipeLayout.setLockDrag(true);
                }
            }
            break;
        }
    }

    /**
     * Builds the holder for the view type that getItemViewType reported; types 2 and 3 share the
     * numeric layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1: { /* Boolean question type */
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_bool_question, parent, false);
                BoolViewHolder bhholder = new BoolViewHolder(v);
                return bhholder;
            }

            case 2:
            case 3: { /* Number question type */
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_num_question, parent, false);
                NumViewHolder nhholder = new NumViewHolder(v);
                return nhholder;
            }

            case 4: { /* Pass/Fail Question Type */
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_pass_question, parent, false);
                PassViewHolder pvholder = new PassViewHolder(v);
                return pvholder;
            }
        }
        return null;
    }

    /*
	 * The number question viewholder
 	 */

    class NumViewHolder extends QuestionViewHolder {
        /**
         * Numeric rows get no answer buttons in this adapter; like the other rows, tapping them
         * opens the details screen.
         */
        private TextView valueView;

        NumViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tvNumQuestionTitle);
            asteriskView = (TextView) itemView.findViewById(R.id.tvNumQuestionTitleAsterisk);
            descView = (TextView) itemView.findViewById(R.id.tvNumQuestionDesc);
            typeView = (TextView) itemView.findViewById(R.id.tvNumQuestionType);
            tagView = (TextView) itemView.findViewById(R.id.tvNumQuestionTag);
            rowLayout = (LinearLayout) itemView.findViewById(R.id.llNumQuestionRow);
            valueView = (TextView) itemView.findViewById(R.id.tvNumQuestionValue);
        }
    }

    /*
	 * The pass/failed question viewholder
 	 */

    class PassViewHolder extends QuestionViewHolder {
        /**
         * statusView holds the pass/fail/N-A marker, and each of the three buttons closes
         * swipeLayout when tapped.
         */
        private ImageView statusView;
        private TextView passButton;
        private TextView failButton;
        private TextView naButton;
        private SwipeRevealLayout swipeLayout;

        PassViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tvPassQuestionTitle);
            asteriskView = (TextView) itemView.findViewById(R.id.tvPassQuestionTitleAsterisk);
            descView = (TextView) itemView.findViewById(R.id.tvPassQuestionDesc);
            typeView = (TextView) itemView.findViewById(R.id.tvPassQuestionType);
            tagView = (TextView) itemView.findViewById(R.id.tvPassQuestionTag);
            rowLayout = (LinearLayout) itemView.findViewById(R.id.llPassQuestionRow);
            statusView = (ImageView) itemView.findViewById(R.id.ivPassQuestionStatus);
            swipeLayout = (SwipeRevealLayout) itemView.findViewById(R.id.swipeLayoutPass);
            passButton = (TextView) itemView.findViewById(R.id.tvPass);
            failButton = (TextView) itemView.findViewById(R.id.tvFail);
            naButton = (TextView) itemView.findViewById(R.id.tvNA);

        }
    }

    /*
	 * The Boolean question viewholder
 	 */

    class BoolViewHolder extends QuestionViewHolder {
        /**
         * statusView holds the yes/no marker, and both buttons close swipeLayout when tapped.
         */
        private TextView yesView;
        private TextView noView;
        private ImageView statusView;

        private SwipeRevealLayout swipeLayout;

        BoolViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tvBoolQuestionTitle);
            asteriskView = (TextView) itemView.findViewById(R.id.tvBoolQuestionTitleAsterisk);
            descView = (TextView) itemView.findViewById(R.id.tvBoolQuestionDesc);
            typeView = (TextView) itemView.findViewById(R.id.tvBoolQuestionType);
            tagView = (TextView) itemView.findViewById(R.id.tvBoolQuestionTag);
            rowLayout = (LinearLayout) itemView.findViewById(R.id.llBoolQuestionRow);
            statusView = (ImageView) itemView.findViewById(R.id.ivBoolQuestionStatus);
            swipeLayout = (SwipeRevealLayout) itemView.findViewById(R.id.swipeLayout);
            yesView = (TextView) itemView.findViewById(R.id.tvYes);
            noView = (TextView) itemView.findViewById(R.id.tvNo);
        }
    }
}
