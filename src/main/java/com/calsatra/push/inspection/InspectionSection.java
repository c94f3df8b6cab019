/*
 * Groups a titled list of AnswerRule questions, which InspectionForm walks to index questions by
 * their hash. It is parcelled as the title followed by a typed list of rules, and the private
 * Parcel constructor reads the two back in that same order.
 */
package com.calsatra.push.inspection;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class InspectionSection implements Parcelable {
    private ArrayList<AnswerRule> questions;
    private String title;

    public static final Parcelable.Creator<InspectionSection> CREATOR = new Parcelable.Creator<InspectionSection>() {
        @Override
        public InspectionSection createFromParcel(Parcel parcel) {
            return new InspectionSection(parcel);
        }

        @Override
        public InspectionSection[] newArray(int size) {
            return new InspectionSection[size];
        }
    };

    private InspectionSection(Parcel in) {
        this.title = in.readString();
        // createTypedArrayList pairs with writeTypedList below, rebuilding each rule through
        // AnswerRule.CREATOR.
        this.questions = in.createTypedArrayList(AnswerRule.CREATOR);
    }

    public InspectionSection(String title, ArrayList<AnswerRule> questions) {
        this.title = title;
        // The list is stored by reference, so getQuestions returns the same list the caller passed
        // in.
        this.questions = questions;
    }

    public ArrayList<AnswerRule> getQuestions() {
        return this.questions;
    }

    public String getTitle() {
        return this.title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String toString() {
        return "{" +
                "mSectionTitle='" + title + '\'' +
                ", mQuestionArrayList=" + questions +
                '}';
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.title);
        // Must stay after the title to match the read order in the Parcel constructor.
        out.writeTypedList(this.questions);
    }
}
