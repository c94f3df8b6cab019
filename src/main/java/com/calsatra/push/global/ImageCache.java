package com.calsatra.push.global;

import com.calsatra.push.Smart24;
import com.calsatra.push.inspection.InspectionForm;
import com.calsatra.push.utils.AppUtils2;

import h.b0.d.j_2;
import h.b0.d.o_2;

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

        public Companion(j_2 marker) {
            this();
        }

        /**
         * Each file is tried in turn. Failures are only logged.
         */
        private void deleteImages(final InspectionForm inspection) {
            for (File file : inspection.getFiles()) {
                String absolutePath = file.getAbsolutePath();
                o_2.d(absolutePath, "file.absolutePath");
                deleteImage(absolutePath);
            }
        }

        /**
         * Returns false when the file is missing or could not be deleted.
         */
        private boolean deleteImage(String path) {
            File file = new File(path);
            if (file.exists()) {
                if (file.delete()) {
                    AppUtils2.logDebug(ImageCache.getTag(), o_2.k("image deleted: ", path));
                    return true;
                }
                AppUtils2.logDebug(ImageCache.getTag(), o_2.k("image not deleted: ", path));
            }
            return false;
        }

        public final void removeImages(String hash) {
            o_2.e(hash, "hash");
            // Images are deleted first because findInspection reads the stored inspection to list
            // its files. After deleteInspection that record is gone.
            deleteImages(Companion.findInspection(hash));
            Smart24.getGeofenceHelper().deleteInspection(hash);
        }

        public final InspectionForm findInspection(String inspectionHash) {
            o_2.e(inspectionHash, "inspectionHash");
            InspectionForm inspection = Smart24.getGeofenceHelper().getInspection(inspectionHash);
            o_2.c(inspection);
            return inspection;
        }

    }
}
