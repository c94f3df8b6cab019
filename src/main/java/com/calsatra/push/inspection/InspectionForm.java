/*
 * Holds an inspection form: sections of question rules, tag details, answers keyed by question
 * hash, and per-tag fail counts. It is built from a JSON object with four required keys, from a
 * Parcel, or from ready-made collections. collectFailedItems matches each answer to its question
 * rule, counts failures per tag, and turns the counts into FailedItem entries using the tag
 * details. getFiles gathers the photo paths from the answers, and writeToParcel writes sections,
 * tags, answers and counts in the order the Parcel constructor reads them.
 */
package com.calsatra.push.inspection;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.ArrayMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InspectionForm implements Parcelable {
    /**
     * Keyed by question hash; each key must match the hash of a question in sections before
     * collectFailedItems runs.
     */
    private ArrayMap<String, CheckValue> answers;
    /**
     * Keyed by tag; collectFailedItems rebuilds it on each call, and the key can be null for
     * questions that have no tag.
     */
    private Map<String, Integer> failedItemCounts;
    private ArrayList<InspectionSection> sections;
    /**
     * Keyed by tag; supplies the hash, color, title and failResponse for each failed item.
     */
    private ArrayMap<String, ResponseInfo> tags;

    public static final Parcelable.Creator<InspectionForm> CREATOR = new Parcelable.Creator<InspectionForm>() {
        @Override
        public InspectionForm createFromParcel(Parcel parcel) {
            return new InspectionForm(parcel);
        }

        @Override
        public InspectionForm[] newArray(int size) {
            return new InspectionForm[size];
        }
    };

    /**
     * All four keys are required; getJSONObject and getJSONArray throw JSONException when one is
     * missing or of the wrong type.
     */
    public InspectionForm(JSONObject obj) throws JSONException {
        JSONObject mAnswerArrayMap = obj.getJSONObject("mAnswerArrayMap");
        JSONObject mFailedItemMap = obj.getJSONObject("mFailedItemMap");
        JSONArray mQuestionArrayList = obj.getJSONArray("mQuestionArrayList");
        JSONObject mTagArrayMap = obj.getJSONObject("mTagArrayMap");

        this.sections = parseSections(mQuestionArrayList);
        this.tags = parseTags(mTagArrayMap);
        this.answers = parseAnswers(mAnswerArrayMap);
        this.failedItemCounts = parseFailedItemCounts(mFailedItemMap);
    }

    /**
     * Reads in the order writeToParcel wrote: the section list, then tags, answers and counts,
     * each preceded by its entry count.
     */
    private InspectionForm(Parcel in) {
        sections = new ArrayList<>();
        in.readList(sections, InspectionSection.class.getClassLoader());
        // sectionsSize holds the tag count written before the tag entries; each entry is a key
        // string followed by a ResponseInfo.
        int sectionsSize = in.readInt();
        tags = new ArrayMap<>(sectionsSize);
        for (int i = 0; i < sectionsSize; i++) {
            tags.put(in.readString(), in.readParcelable(ResponseInfo.class.getClassLoader()));
        }
        // questionsSize holds the answer count; each entry is a question hash followed by a
        // CheckValue.
        int questionsSize = in.readInt();
        answers = new ArrayMap<>(questionsSize);
        for (int i = 0; i < questionsSize; i++) {
            answers.put(in.readString(), in.readParcelable(CheckValue.class.getClassLoader()));
        }
        int failedItemCountSize = in.readInt();
        // Counts come back in a HashMap, so their iteration order need not match the order they
        // were written in.
        failedItemCounts = new HashMap<>(failedItemCountSize);
        for (int i = 0; i < failedItemCountSize; i++) {
            // readValue restores each count as an Integer, or null if null was written.
            failedItemCounts.put(in.readString(), (Integer) in.readValue(Integer.class.getClassLoader()));
        }
    }

    /**
     * Keeps the given collections by reference and starts with an empty count map, which
     * collectFailedItems fills.
     */
    public InspectionForm(ArrayList<InspectionSection> sections, ArrayMap<String, ResponseInfo> tags, ArrayMap<String, CheckValue> answers) {
        this.sections = sections;
        this.tags = tags;
        this.answers = answers;
        this.failedItemCounts = new ArrayMap<>();
    }

    /**
     * Walks the keys length() times, taking the next key each time; every value must be a JSON
     * object, which CheckValue parses.
     */
    private ArrayMap<String, CheckValue> parseAnswers(JSONObject answersJSON) throws JSONException {
        ArrayMap<String, CheckValue> answers = new ArrayMap<>();
        Iterator<String> answersIt = answersJSON.keys();

        for (int j = 0; j < answersJSON.length(); j++) {
            if (answersIt.hasNext()) {
                String key = answersIt.next();
                JSONObject answerObj = answersJSON.getJSONObject(key);
                CheckValue cv = new CheckValue(answerObj);
                answers.put(key, cv);
            }
        }

        return answers;
    }

    /**
     * Each value must be an int, or getInt throws JSONException.
     */
    private Map<String, Integer> parseFailedItemCounts(JSONObject obj) throws JSONException {
        Map<String, Integer> failedItemCounts = new ArrayMap<>();
        Iterator<String> it = obj.keys();

        for (int j = 0; j < obj.length(); j++) {
            if (it.hasNext()) {
                String key = it.next();
                failedItemCounts.put(key, obj.getInt(key));
            }
        }

        return failedItemCounts;
    }

    /**
     * Each section needs mQuestionArrayList and mSectionTitle; each question needs hash, step,
     * title, type, max, min and the four mandatory flags, or getX throws JSONException.
     */
    private ArrayList<InspectionSection> parseSections(JSONArray sectionsJSON) throws JSONException {
        ArrayList<InspectionSection> sections = new ArrayList<>();
        // looping through all sections
        for (int i = 0; i < sectionsJSON.length(); i++) {
            JSONObject c = sectionsJSON.getJSONObject(i);

            // Storing each json item in variable
            JSONArray qArray = c.getJSONArray("mQuestionArrayList");
            String mSectionTitle = c.getString("mSectionTitle");
            ArrayList<AnswerRule> questions = new ArrayList<>();
            for (int j = 0; j < qArray.length(); j++) {
                JSONObject q = qArray.getJSONObject(j);
                String hash = q.getString("hash");
                Boolean passValue = null;
                // opt returns null only for an absent key, so a missing passValue stays null; an
                // explicit JSON null is present, and optBoolean then gives false.
                if (q.opt("passValue") != null) {
                    passValue = q.optBoolean("passValue");
                }
                int step = q.getInt("step");
                String desc = q.optString("desc", "");
                boolean mandatoryCommentFail = q.getBoolean("mandatoryCommentFail");
                boolean mandatoryCommentPass = q.getBoolean("mandatoryCommentPass");
                boolean mandatoryPhotoFail = q.getBoolean("mandatoryPhotoFail");
                boolean mandatoryPhotoPass = q.getBoolean("mandatoryPhotoPass");
                // max and min are required. Absent thresholds stay null (no bound), an absent
                // precision becomes 0 and an absent desc becomes "".
                Double max = q.getDouble("max");
                Double min = q.getDouble("min");
                Double maxThreshold = q.isNull("maxThreshold") ? null : q.optDouble("maxThreshold");
                Double minThreshold = q.isNull("minThreshold") ? null : q.optDouble("minThreshold");
                int precision = q.optInt("precision");
                String tag = null;
                // Tag stays null for an absent key or a JSON null; failures of such questions are
                // counted under a null key that collectFailedItems later skips.
                if (!q.isNull("tag")) {
                    tag = q.optString("tag");
                }
                String title = q.getString("title");
                int type = q.getInt("type");
                // AnswerRule takes min before max and the pass flags before the fail flags, an
                // order that differs from the read order.
                questions.add(new AnswerRule(min, max, minThreshold, maxThreshold, step, hash, title, desc, tag, type, passValue, precision, mandatoryCommentPass, mandatoryCommentFail, mandatoryPhotoPass, mandatoryPhotoFail));
            }
            sections.add(new InspectionSection(mSectionTitle, questions));
        }
        return sections;
    }

    private ArrayMap<String, ResponseInfo> parseTags(JSONObject obj) throws JSONException {
        ArrayMap<String, ResponseInfo> tags = new ArrayMap<>();
        Iterator<String> tagsIt = obj.keys();
        for (int j = 0; j < obj.length(); j++) {
            if (tagsIt.hasNext()) {
                String key = tagsIt.next();
                JSONObject tagsObj = obj.getJSONObject(key);
                ResponseInfo ri = new ResponseInfo(tagsObj);
                tags.put(key, ri);
            }
        }
        return tags;
    }

    private void incrementFailCount(String tag) {
        // A tag not yet in the map starts at 1 and then gains 1 per failure, so a tag failing on
        // three answers ends at 3; a null tag is counted like any other key.
        failedItemCounts.put(tag, failedItemCounts.get(tag) != null ? failedItemCounts.get(tag) + 1 : 1);
    }

    public ArrayMap<String, CheckValue> getAnswers() {
        return answers;
    }

    /**
     * Indexes every question by hash, then evaluates each answer with its rule; a true result
     * counts one failure for that rule's tag. Counts are reset at the start of each call, so
     * repeated calls do not add up.
     */
    public ArrayList<FailedItem> collectFailedItems() {
        ArrayList<FailedItem> failedItemsList = new ArrayList<>();

        // The index associates questions by their Id, to easily find them later
        ArrayMap<String, AnswerRule> questionsIndex = new ArrayMap<>();
        // LinkedHashMap keeps tags in the order their first failure was seen, which sets the order
        // of the returned list.
        this.failedItemCounts = new LinkedHashMap<>(); // will list items according to insertion order into the map
        // Gathers all questions associating them to their Id
        for (int i = 0; i < this.sections.size(); i++) {
            ArrayList<AnswerRule> sectionQuestions = this.sections.get(i).getQuestions();
            for (int j = 0; j < sectionQuestions.size(); j++) {
                // If two questions share a hash, the one in the later section or position wins.
                questionsIndex.put(sectionQuestions.get(j).getHash(), sectionQuestions.get(j));
            }
        }



        // Get any failed item
        for (Map.Entry<String, CheckValue> answer : this.answers.entrySet()) {
            // Precondition: every answer key is the hash of an indexed question; otherwise
            // answerRule is null and the type check throws NullPointerException.
            AnswerRule answerRule = questionsIndex.get(answer.getKey());

            // Boolean answer
            if (answerRule.getType() == 1) {
                Boolean eval = answerRule.evaluateBoolean((Boolean) answer.getValue().getValue());
                // Only Boolean true counts as a failure; false and null do not.
                if (eval != null && eval) {
                    incrementFailCount(answerRule.getTag());
                }
            // Decimal answer
            } else if (answerRule.getType() == 2) {
                Float minThreshold = null;
                // Thresholds parsed from JSON are Doubles and are narrowed to float; any other
                // non-null threshold must already be a Float.
                if (answerRule.getMinThreshold() != null && answerRule.getMinThreshold() instanceof Double) {
                    minThreshold = ((Double) answerRule.getMinThreshold()).floatValue();
                } else if (answerRule.getMinThreshold() != null) {
                    minThreshold = (Float) answerRule.getMinThreshold();
                }

                Float maxThreshold = null;
                if (answerRule.getMaxThreshold() != null && answerRule.getMaxThreshold() instanceof Double) {
                    maxThreshold = ((Double) answerRule.getMaxThreshold()).floatValue();
                } else if (answerRule.getMaxThreshold() != null) {
                    maxThreshold = (Float) answerRule.getMaxThreshold();
                }

                // The stored answer value must be a Float here, or the cast throws
                // ClassCastException.
                Boolean eval = answerRule.evaluateFloat((Float) answer.getValue().getValue(), minThreshold, maxThreshold);

                if (eval != null && eval) {
                    incrementFailCount(answerRule.getTag());
                }

            // Integer answer
            } else if (answerRule.getType() == 3) {
                Integer minThreshold = null;
                if (answerRule.getMinThreshold() != null && answerRule.getMinThreshold() instanceof Double) {
                    // intValue truncates toward zero, so a threshold of 4.9 becomes 4 and -4.9
                    // becomes -4.
                    minThreshold = ((Double) answerRule.getMinThreshold()).intValue();
                } else if (answerRule.getMinThreshold() != null) {
                    minThreshold = (Integer) answerRule.getMinThreshold();
                }

                Integer maxThreshold = null;
                if (answerRule.getMaxThreshold() != null && answerRule.getMaxThreshold() instanceof Double) {
                    maxThreshold = ((Double) answerRule.getMaxThreshold()).intValue();
                }else if(answerRule.getMaxThreshold() != null){
                    maxThreshold = (Integer) answerRule.getMaxThreshold();
                }

                // The stored answer value must be an Integer for this rule type.
                Boolean eval = answerRule.evaluateInt((Integer) answer.getValue().getValue(), minThreshold, maxThreshold);

                if (eval != null && eval) {
                    incrementFailCount(answerRule.getTag());
                }
            // Boolean answer
            } else if (answerRule.getType() == 4) {
                // Type 4 is evaluated the same way as type 1.
                Boolean eval = answerRule.evaluateBoolean((Boolean) answer.getValue().getValue());

                if (eval != null && eval) {
                    incrementFailCount(answerRule.getTag());
                }
            }
        }

        // Turns each counted tag into a FailedItem carrying its count; every non-null counted tag
        // must have an entry in tags, or tags.get returns null and the getter call throws.
        Iterator<Map.Entry<String, Integer>> iterator = this.failedItemCounts.entrySet().iterator();
        Map.Entry<String, Integer> entry;
        String key;
        while (iterator.hasNext()) {
            entry = iterator.next();
            key = entry.getKey();
            // Failures counted under the null tag are dropped here.
            if (key != null) {
                failedItemsList.add(new FailedItem(
                        this.tags.get(key).getHash(),
                        entry.getValue(),
                        this.tags.get(key).getColor(),
                        this.tags.get(key).getTitle(),
                        this.tags.get(key).getFailResponse()));
            }
        }

        return failedItemsList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Will Retrieve an array of images
    public ArrayList<File> getFiles() {
        // One File per answer whose image path is non-null and non-empty; new File only wraps the
        // path, so existence is not checked.
        ArrayList<File> files = new ArrayList<File>();
        Iterator<Map.Entry<String, CheckValue>> iterator = this.answers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CheckValue> pair = iterator.next();
            CheckValue cv = pair.getValue();
            if (cv.getImagePath() != null && !cv.getImagePath().isEmpty()) {
                File photoFile = new File(cv.getImagePath());
                files.add(photoFile);
            }
        }
        return files;
    }

    public ArrayList<InspectionSection> getSections() {
        return this.sections;
    }

    public ArrayMap<String, ResponseInfo> getTags() {
        return this.tags;
    }

    public String toString() {
        // Labels use the JSON key names rather than the field names.
        return "{" +
                "mAnswerArrayMap=" + answers +
                ", mFailedItemMap=" + failedItemCounts +
                ", mQuestionArrayList=" + sections +
                ", mTagArrayMap=" + tags +
                '}';
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Each map is written as its size followed by key and value pairs, the layout the Parcel
        // constructor loops over, so both must change together.
        out.writeList(this.sections);

        out.writeInt(tags.size());
        for (Map.Entry<String, ResponseInfo> entry : tags.entrySet()) {
            out.writeString(entry.getKey());
            out.writeParcelable(entry.getValue(), flags);
        }

        out.writeInt(answers.size());
        for (Map.Entry<String, CheckValue> entry : answers.entrySet()) {
            out.writeString(entry.getKey());
            out.writeParcelable(entry.getValue(), flags);
        }

        out.writeInt(failedItemCounts.size());
        for (Map.Entry<String, Integer> entry : failedItemCounts.entrySet()) {
            out.writeString(entry.getKey());
            // writeValue lets a null count be written and read back as null.
            out.writeValue(entry.getValue());
        }
    }
}
