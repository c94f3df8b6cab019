/*
 * Declares a supplier of tag lists with start and stop notifications.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.data.TagInfo;

import java.util.List;

public interface TagSource {

    List<TagInfo> getTags();

    void onStart();

    void onStop();
}
