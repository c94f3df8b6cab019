/*
 * Mutable holder for one report line: hash, title, description, comment, rate, count and position.
 * There is no constructor, so the strings start as null and the ints as zero until a setter runs.
 * comment and position can be set but have no getters here.
 */
package com.calsatra.push.inspection;

public class ReportItem {
    private String hash, title, description, comment;
    private int rate, count, position;

    public int getCount() {
        return count;
    }

    public String getDescription() {
        return description;
    }

    public String getHash() {
        return hash;
    }

    public String getTitle() {
        return title;
    }

    public int getRate() {
        return rate;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }
}
