/*
 * Builds a multipart POST that uploads an inspection's image files, turning each one into a JPEG
 * part paired with a question text. The constructor builds the whole entity through
 * buildMultipartEntity, drawing tracker, device and email values from the shared helper. Volley
 * then asks getBody and getBodyContentType for the bytes and matching header, parses the reply as
 * UTF-8 text, and passes it to the listener given to the constructor.
 */
package com.calsatra.push.sync

import android.graphics.Bitmap
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.calsatra.push.AppPrefs
import com.calsatra.push.global.BitmapDecoder
import com.calsatra.push.utils.AppUtils
import org.apache.http.HttpEntity
import org.apache.http.entity.ContentType
import org.apache.http.entity.mime.MultipartEntityBuilder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * The multipart upload of an inspection's photos (api.InspectionUploadRequest adds the headers).
 * The entity is built once in the constructor, so every image is decoded and compressed before the
 * request is queued, and each body write reuses it.
 */
open class MultipartRequest(inspectionHash: String, file: ArrayList<File>, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : Request<String>(Request.Method.POST, ApiConfig.baseUrl + Endpoint.UploadInspectionImages.path, errorListener) {

    private val preferences = AppPrefs.getInstance()
    private val responseListener: Response.Listener<String> = listener
    /**
     * Property initializers run in declaration order, so the entity is built during construction;
     * buildMultipartEntity uses only its arguments and the helper, not later fields.
     */
    private val multipartEntity: HttpEntity = buildMultipartEntity(inspectionHash, file)

    private fun buildMultipartEntity(inspectionHash: String, files: ArrayList<File>): HttpEntity {

        val builder = MultipartEntityBuilder.create()

        val trackerId = AppUtils.helper.trackerId
        val deviceId = AppUtils.helper.deviceId
        val email = AppUtils.helper.email

        // Each image is sent with the name of its parent folder as its question.
        for (i in files.indices) {

            try {
                val fileUrl = files[i].absolutePath

                val bitmap = BitmapDecoder.decode(fileUrl)
                val stream = ByteArrayOutputStream()
                // Each image is re-encoded as JPEG at quality 50, whatever its original format, so
                // the uploaded bytes differ from the file on disk.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream)
                val byteArray = stream.toByteArray()

                builder.addBinaryBody("inspection[$i][image]",
                        byteArray,
                        ContentType.create("image/jpeg"),
                        files[i].absolutePath)

                // For example, "/data/x/Q1/img.jpg" splits into five segments and index 3 gives
                // "Q1"; trailing empty segments are dropped first so a trailing slash does not
                // shift the result.
                builder.addTextBody("inspection[$i][question]",  fileUrl.split("/").dropLastWhile { it.isEmpty() }[fileUrl.split("/").dropLastWhile { it.isEmpty() }.size-2])

            } catch (e: Exception) {
                // A failure skips the rest of that file's parts, but later files keep their own
                // index i, so inspection[n] numbering can have gaps.
                e.printStackTrace()
            }
        }

        builder.addTextBody("smart24_hash", inspectionHash)
        builder.addTextBody("tracker_id", trackerId)
        builder.addTextBody("device_id", deviceId)
        // An empty email is left out rather than sent as an empty field.
        if (email.isNotEmpty()) {
            builder.addTextBody("email", email)
        }

        return builder.build()
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
            // The reply is decoded as UTF-8; the fallback uses the platform default charset.
            Response.success(String(response.data, Charset.forName("UTF-8")), cacheEntry)
        } catch (e: UnsupportedEncodingException) {
            Response.success(String(response.data), cacheEntry)
        }
    }

    override fun deliverResponse(response: String) {
        responseListener.onResponse(response)
    }

    /**
     * The entity is written afresh on every call; an IOException or OutOfMemoryError makes this
     * return null.
     */
    override fun getBody(): ByteArray? {
        val bos = ByteArrayOutputStream()
        var b: ByteArray? = null
        try {
            multipartEntity.writeTo(bos)
            b = bos.toByteArray()
        } catch (e: IOException) {
        } catch (e: OutOfMemoryError) {
        }
        return b
    }

    override fun getBodyContentType(): String {
        // The value includes the boundary generated by the builder, so it must come from the same
        // entity that getBody writes.
        return multipartEntity.contentType.value
    }

}
