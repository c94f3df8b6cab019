/*
 * Keeps a list of tag sources, seeded with one default TripSession, and passes start, stop and
 * save calls to each source in list order. Saving stamps every returned tag with the drive start
 * time and stores it through the DataStore. release nulls the list, the store and the default
 * source, so no other method may be called after it.
 */
package com.gallevo.sdk.detection;

import android.content.Context;

import com.gallevo.sdk.data.TagInfo;
import com.gallevo.sdk.utilities.Logger;

import java.util.ArrayList;
import java.util.List;

public class TripDetectionState {
    private List<TagSource> taggers;
    private TripSession defaultTagger;
    private DataStore tripStore;

    public TripDetectionState(Context context, DataStore tripStore) {
        this.tripStore = tripStore;
        this.defaultTagger = new TripSession(context);
        this.taggers = new ArrayList<TagSource>();
        taggers.add(defaultTagger);
    }

    public TripSession getDefaultTagger() {
        return this.defaultTagger;
    }

    public void saveTagsForDrive(long driveStartTime) {
        Logger.d("TripTaggingManager", "saveTagsForDrive", "Saving tags for trip: %d", driveStartTime);
        for (TagSource tagSource : taggers) {
            List<TagInfo> tagInfoList = tagSource.getTags();
            // A null tag list makes the whole method return, so any sources after that one are not
            // saved.
            if (tagInfoList == null) {
                return;
            }

            for (TagInfo tag : tagInfoList) {
                // The drive start time overwrites each tag's own timestamp, changing the TagInfo
                // objects that the source returned.
                tag.timestamp = driveStartTime;
                tripStore.saveTagInfo(tag);
            }
        }
    }

    public void startTagging() {
        Logger.d("TripTaggingManager", "startTagging", "Starting trip tagging");
        for (TagSource tagSource : taggers) {
            tagSource.onStart();
        }
    }

    public void release() {
        this.tripStore = null;
        this.taggers.clear();
        this.taggers = null;
        this.defaultTagger = null;
    }

    public void stopTagging() {
        Logger.d("TripTaggingManager", "stopTagging", "Stopping trip tagging");
        for (TagSource tagSource : taggers) {
            tagSource.onStop();
        }
    }
}
