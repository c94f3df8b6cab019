/*
 * Removes an inspection's image files from disk and then its database record, looked up by hash.
 * removeImages reads the inspection first and deletes its files one by one. The record goes last,
 * because the file list is read from the record. findInspection throws when no inspection has the
 * hash, so an unknown hash deletes nothing.
 */
package com.calsatra.push.global;

import com.calsatra.push.Smart24;
import com.calsatra.push.inspection.InspectionForm;
import com.calsatra.push.utils.AppUtils2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final  class ImageCache {
    private static final String TAG = ImageCache.class.getName();

    public static final Companion Companion = new Companion(null);

    public static final String getTag() {
        return ImageCache.TAG;
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Each file is deleted by its absolute path; a file that cannot be deleted is logged and
         * skipped, and the loop goes on.
         */
        private void deleteImages(final InspectionForm inspection) {
            for (File file : inspection.getFiles()) {
                String absolutePath = file.getAbsolutePath();
                Intrinsics.checkNotNullExpressionValue(absolutePath, "file.absolutePath");
                deleteImage(absolutePath);
            }
        }

        /**
         * Returns true only if the file existed and was deleted. A missing file returns false
         * without a log line, and a failed delete is logged before false is returned.
         */
        private boolean deleteImage(String path) {
            File file = new File(path);
            if (file.exists()) {
                if (file.delete()) {
                    AppUtils2.logDebug(ImageCache.getTag(), Intrinsics.stringPlus("image deleted: ", path));
                    return true;
                }
                AppUtils2.logDebug(ImageCache.getTag(), Intrinsics.stringPlus("image not deleted: ", path));
            }
            return false;
        }

        public final void removeImages(String hash) {
            Intrinsics.checkNotNullParameter(hash, "hash");
            deleteImages(Companion.findInspection(hash));
            Smart24.getDatabase().deleteInspection(hash);
        }

        public final InspectionForm findInspection(String inspectionHash) {
            Intrinsics.checkNotNullParameter(inspectionHash, "inspectionHash");
            InspectionForm inspection = Smart24.getDatabase().getInspectionDetails(inspectionHash);
            // Throws NullPointerException when the database has no inspection for the hash, so
            // callers never get null back.
            Intrinsics.checkNotNull(inspection);
            return inspection;
        }

    }
}
