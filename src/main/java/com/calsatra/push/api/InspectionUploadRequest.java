/*
 * Multipart upload request that carries an inspection hash and its files, and sends the shared
 * headers from NetworkConstants in place of the base class's headers.
 */
package com.calsatra.push.api;

import com.android.volley.Response;
import com.calsatra.push.sync.MultipartRequest;
import com.calsatra.push.sync.NetworkConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public final class InspectionUploadRequest extends MultipartRequest {
    /**
     * Package-private, so it can only be constructed from inside this package.
     */
    InspectionUploadRequest(String inspectionHash, ArrayList<File> file, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        super(inspectionHash, file, successListener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        return NetworkConstants.Companion.getHeaders();
    }
}
