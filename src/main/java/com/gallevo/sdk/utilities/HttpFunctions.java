package com.gallevo.sdk.utilities;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.GallevoRegion;
import com.gallevo.sdk.detection.GzipPayloadEncoder;
import com.gallevo.sdk.detection.LocalBroadcaster;
import com.gallevo.sdk.detection.TimeWindow;
import com.gallevo.sdk.detection.GallevoPreferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static entry points that forward every call to the single provider instance; each cast assumes
 * provider is an SdkHttpFunctionProvider.
 */
public class HttpFunctions {
  /**
   * API for posting logs with gzip compression
   * @param dataType label of the data, used in logs and network events
   * @param context application context
   * @param endpointUrl endpoint to upload to
   * @param dataToSend the logs to upload to the endpoint
   * @param uploadServerAuthToken needed auth header
   * @return the response from the endpoint
   */
  public static HttpResponse postLog(
      String dataType, Context context, String endpointUrl, String dataToSend,
      String uploadServerAuthToken) {
    // Unlike doPost, postLog does not consult ConnectivityChecker, so it sends even when network
    // requests are blocked.
    return ((SdkHttpFunctionProvider) provider).postLog(dataType, context, endpointUrl, dataToSend,
        uploadServerAuthToken);
  }

  /**
   * API for running HTTP get
   * @param dataType label of the data, used in logs and network events
   * @param context application context
   * @param resourcePath path to get from server
   * @param userToken user's auth token
   * @param userId user's id
   * @param region region whose server is queried
   * @return the response from the server
   */
  public static HttpResponse getWithUserId(
      String dataType, Context context, String resourcePath, String userToken, String userId,
      GallevoRegion region) {
    // userId must be non-null, since Headers.of rejects null values.
    Headers headers = Headers.of("X-User-Id", userId);
    return ((SdkHttpFunctionProvider) provider).doGet(dataType, context, resourcePath, userToken,
        headers, region);
  }

  /**
   * API for running HTTP get with some header
   * @param dataType label of the data, used in logs and network events
   * @param context application context
   * @param resourcePath path to get from server
   * @param userToken user's auth token
   * @param requestHeaders headers to include in the request's header
   * @return the response from the server
   */
  public static HttpResponse getWithHeaders(
      String dataType, Context context, String resourcePath, String userToken,
      Headers requestHeaders) {
    // A null region makes doGet use the region from the stored configuration.
    return ((SdkHttpFunctionProvider) provider).doGet(dataType, context, resourcePath, userToken,
        requestHeaders, null);
  }

  /**
   * API for running HTTP post with JSONArray as the data
   * @param dataType label of the data, used in logs and network events
   * @param context application context
   * @param resourceUrl path to post to
   * @param dataToSend arrays of data to send
   * @param uploadServerAuthToken user's auth token
   * @return the response from the server
   */
  public static HttpResponse postArray(
      String dataType, Context context, String resourceUrl, JSONArray dataToSend,
      String uploadServerAuthToken) {
    return ((SdkHttpFunctionProvider) provider).doPost(dataType, context, resourceUrl, dataToSend,
        uploadServerAuthToken, 20000);
  }

  /**
   * API for running HTTP post with JSONArray as the data, and a given timeout period
   * @param dataType label of the data, used in logs and network events
   * @param context application context
   * @param resourceUrl path to post to
   * @param dataToSend arrays of data to send
   * @param uploadServerAuthToken user's auth token
   * @param timeoutInMilis timeout period in milliseconds, passed on to the provider
   * @return the response from the server
   */
  public static HttpResponse postArrayWithTimeout(
      String dataType, Context context, String resourceUrl, JSONArray dataToSend,
      String uploadServerAuthToken, int timeoutInMilis) {
    return ((SdkHttpFunctionProvider) provider).doPost(dataType, context, resourceUrl, dataToSend,
        uploadServerAuthToken, timeoutInMilis);
  }

  /**
   * API for running HTTP post with JSONObject as the data
   * @param dataType label of the data, used in logs and network events
   * @param context application context
   * @param resourceUrl path to post to
   * @param dataToSend a JSONObject to send to server
   * @param uploadServerAuthToken user's auth token
   * @return the response from the server
   */
  public static HttpResponse postObject(
      String dataType, Context context, String resourceUrl, JSONObject dataToSend,
      String uploadServerAuthToken) {
    return ((SdkHttpFunctionProvider) provider).doPost(dataType, context, resourceUrl, dataToSend,
        uploadServerAuthToken, 20000);
  }

  /**
   * Holds one OkHttpClient for all POSTs so connections are reused; GETs go through
   * HttpsURLConnection and do not use it.
   */
  public static class SdkHttpFunctionProvider implements Marker {

    private OkHttpClient httpClient;

    public SdkHttpFunctionProvider() {
      // Each timeout is 20 s and applies to every postLog call; doPost applies its own timeout
      // argument instead.
      httpClient = new OkHttpClient().newBuilder()
          .readTimeout(20000L, TimeUnit.MILLISECONDS)
          .connectTimeout(20000L, TimeUnit.MILLISECONDS)
          .writeTimeout(20000L, TimeUnit.MILLISECONDS).build();
    }

    /**
     * API for running HTTP post
     * @param dataType label of the data, used in logs and network events
     * @param context application context
     * @param resourceUrl path to post to
     * @param dataToSend data to send to the server
     * @param uploadServerAuthToken auth header
     * @param timeoutInMilis connect, read and write timeout in milliseconds for this request
     * @return the response from the server
     */
    public HttpResponse doPost(
      String dataType, Context context, String resourceUrl, Object dataToSend,
      String uploadServerAuthToken, int timeoutInMilis) {
      // A blocked network yields code 99 with both bodies null; nothing is sent and no network
      // event is broadcast.
      if (ConnectivityChecker.isNetworkBlocked(context)) {
        return new HttpResponse(99, null, null);
      }

      MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
      long startTimeInMillis = Clock.now();

      // Any object is accepted; its toString() becomes the body, so a JSONArray or JSONObject is
      // sent as its JSON text.
      String postData = dataToSend.toString();
      RequestBody body = RequestBody.create(mediaType, postData);

      okhttp3.Response httpResponse = null;
      try {
        // resourceUrl is appended directly to the configured region's base URL; a malformed result
        // throws MalformedURLException, an IOException handled below.
        Request.Builder requestBuilder =
            new Request.Builder().url(new URL(getBaseUrl(context) + resourceUrl)).post(body);
        SdkUtils.addRequestHeaders(context, requestBuilder, uploadServerAuthToken);
        Request request = requestBuilder.build();

        httpResponse = httpClient.newBuilder()
            .readTimeout(timeoutInMilis, TimeUnit.MILLISECONDS)
            .connectTimeout(timeoutInMilis, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutInMilis, TimeUnit.MILLISECONDS).build()
            .newCall(request).execute();

        // Covers connecting, sending and receiving headers, but not reading the body.
        long requestTime = Clock.now() - startTimeInMillis;

        Logger.i("HTTPHelperFunctions$SdkHttpFunctionProvider",
                 "doPost", "Payload = %s", postData);

        // Counts UTF-8 bytes, not chars: a payload of "é" is 1 char but 2 bytes.
        int requestSize = postData.getBytes(StandardCharsets.UTF_8).length;
        int responseCode = httpResponse.code();
        if (httpResponse.body() != null) {
          // parseResponse reads the body only for 200 or 400; for other codes it stays unread and
          // is closed here.
          try (InputStream responseStream = httpResponse.body().byteStream()) {
            return parseResponse(context, responseStream, responseCode,
                requestTime, requestSize, dataType, "POST");
          }
        } else {
          Logger.d("HTTPHelperFunctions$SdkHttpFunctionProvider",
                   "doPost", "HTTP POST Error=  response body is null" + " dataType= " + dataType);
          return new HttpResponse(responseCode, null, null);
        }
      } catch (final IOException e) {
        // Any transport failure, such as a timeout or unknown host, is reported as 404 with null
        // bodies, indistinguishable from a server 404.
        Logger.d("HTTPHelperFunctions$SdkHttpFunctionProvider",
                 "doPost", "HTTP POST Error=" + e.toString() + " dataType= " + dataType);
        return new HttpResponse(404, null, null);
      } finally {
        // execute() may throw before httpResponse is assigned, hence the null check; closing
        // returns the connection to the client's pool.
        if (httpResponse != null) {
          httpResponse.close();
        }
      }
    }

    /**
     * API for running HTTP get
     * @param dataType label of the data, used in logs and network events; "auth" requests
     *                 are sent even when network requests are blocked
     * @param context application context
     * @param resourceUrl path to get from server
     * @param userToken auth header
     * @param requestHeaders request header
     * @param region region whose server is queried, or null for the configured one
     * @return the response from the server
     */
    public HttpResponse doGet(String dataType, Context context, String resourceUrl,
        String userToken, Headers requestHeaders, GallevoRegion region) {
      // Only "auth" requests get through a blocked network; dataType must be non-null here because
      // equals is called on it.
      if (ConnectivityChecker.isNetworkBlocked(context)) {
        if (!dataType.equals("auth")) {
          return new HttpResponse(99, null, null);
        }
      }
      HttpsURLConnection urlConnection = null;
      InputStream responseStream;

      try {
        long startTime = Clock.now();
        if (region != null) {
         // The cast requires an https base URL; otherwise it throws ClassCastException, which the
         // IOException handler does not catch.
         urlConnection = (HttpsURLConnection) new URL(SdkUtils.getBaseUrl(region) + resourceUrl).
             openConnection();
        } else {
          urlConnection = (HttpsURLConnection) new URL(getBaseUrl(context) + resourceUrl).
              openConnection();
        }
        // Headers and timeouts must be set before getResponseCode, which opens the connection.
        SdkUtils.setRequestHeaders(context, urlConnection, userToken, requestHeaders);
        urlConnection.setConnectTimeout(20000);
        urlConnection.setReadTimeout(20000);
        // getResponseCode caches its result, so the repeated calls below do not resend the
        // request.
        int responseCode = urlConnection.getResponseCode();
        long requestTime = Clock.now() - startTime;

        // Only 200 and 400 bodies are read; for other codes responseStream stays null, which
        // try-with-resources accepts by skipping close.
        if (urlConnection.getResponseCode() == 200) {
          responseStream = urlConnection.getInputStream();
        } else if (urlConnection.getResponseCode() == 400) {
          responseStream = urlConnection.getErrorStream();
        } else {
          responseStream = null;
        }

        try (InputStream stream = responseStream) {
          // GETs report a request size of 0, so their network events count only response bytes.
          return parseResponse(
              context, stream, responseCode, requestTime, 0, dataType, "GET");
        }
      } catch (final IOException e) {
        Logger.d("HTTPHelperFunctions$SdkHttpFunctionProvider", "get",
                 "HTTP GET Error=" + e.toString());
        return new HttpResponse(404, null, null);
      } finally {
        if (urlConnection != null) {
          urlConnection.disconnect();
        }
      }
    }

    /**
     * Reads the body and broadcasts exactly one network event. 200 fills responseData and counts
     * as success; 400 fills errorData and counts as failure; any other code reads nothing, leaves
     * both null and counts as failure. A read failure throws IOException, which callers turn into
     * 404.
     */
    private static HttpResponse parseResponse(
        Context context, InputStream responseStream, int responseCode,
        long requestTime, int requestSize, String dataType, String httpMethod) throws IOException {
      byte[] responseData = null;
      byte[] errorData = null;
      if (200 == responseCode) {
        // For 200 and 400 the stream must be non-null; doGet passes null only for other codes.
        responseStream = new BufferedInputStream(responseStream);
        responseData = SdkUtils.readInputStreamAsByteArray(responseStream);
        int responseSize = responseData.length;
        Logger.d("HTTPHelperFunctions$SdkHttpFunctionProvider",
                 "getResponse", "From HTTP " + httpMethod + " connection: code="
            + responseCode + " length=" + responseSize + " dataType= " + dataType);

        // Size is request plus response bytes, e.g. 120 sent and 30 received gives 150.
        sendNetworkEvent(context, dataType, true, requestTime, requestSize + responseSize);
      } else if (400 == responseCode) {
        responseStream = new BufferedInputStream(responseStream);
        errorData = SdkUtils.readInputStreamAsByteArray(responseStream);
        Logger.d("HTTPHelperFunctions$SdkHttpFunctionProvider",
                 "getResponse", "From HTTP " + httpMethod + " connection: code="
            + responseCode + " length=" + errorData.length + " dataType= " + dataType);
        sendNetworkEvent(context, dataType, false, requestTime, requestSize + errorData.length);
      } else {
        Logger.d("HTTPHelperFunctions$SdkHttpFunctionProvider",
                 "getResponse", "From HTTP " + httpMethod + " connection: code="
            + responseCode + " dataType= " + dataType);
        sendNetworkEvent(context, dataType, false, requestTime, requestSize);
      }
      return new HttpResponse(responseCode, responseData, errorData);
    }

    private static String getBaseUrl(Context context) {
      return SdkUtils.getBaseUrl(
          GallevoPreferences.getInstance(context).getGallevoConfiguration().getRegion());
    }

    private static void sendNetworkEvent(Context context, String dataType, boolean status,
        long timeTaken, long size) {
      // Whether the network is unmetered is sampled now, after the request finished.
      TimeWindow timeWindow = new TimeWindow(
          dataType,
          status,
          SdkUtils.isUnmeteredNetwork(context),
          size,
          timeTaken
      );
      Intent intent = new Intent();
      intent.setAction("network_event");
      intent.putExtra("network_event", timeWindow);
      // Delivered in-process under action "network_event"; receivers read the TimeWindow from the
      // extra of the same name.
      LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }

    /**
     * API for creating HTTP post with gzip compression
     * @param dataType label of the data, used in logs and network events
     * @param context application context
     * @param endpointUrl path to post to
     * @param dataToSend data to send to the server
     * @param uploadServerAuthToken auth header
     * @return the response from the server
     */
    public HttpResponse postLog(String dataType, Context context, String endpointUrl,
        String dataToSend, String uploadServerAuthToken) {
      GzipPayloadEncoder encoder = new GzipPayloadEncoder();
      MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
      long startTimeInMillis = Clock.now();
      okhttp3.Response httpResponse = null;
      try {
        RequestBody body = RequestBody.create(mediaType, encoder.compressString(dataToSend));

        // The Content-Encoding header must stay in step with the gzip body from compressString;
        // dropping either one leaves the server unable to decode it.
        Request.Builder requestBuilder =
            new Request.Builder().url(new URL(getBaseUrl(context) + endpointUrl))
                .addHeader("Content-Encoding", "gzip")
                .post(body);
        SdkUtils.addRequestHeaders(context, requestBuilder, uploadServerAuthToken);
        Request request = requestBuilder.build();

        httpResponse = httpClient.newCall(request).execute();

        long requestTime = Clock.now() - startTimeInMillis;

        Logger.i("HTTPHelperFunctions$SdkHttpFunctionProvider",
                 "postLog", "Payload = %s", dataToSend);

        // The size uses the uncompressed text, so network events report more bytes than went over
        // the wire when compression shrinks the payload.
        int requestSize = dataToSend.getBytes(StandardCharsets.UTF_8).length;
        int responseCode = httpResponse.code();
        if (httpResponse.body() != null) {
          try (InputStream responseStream = httpResponse.body().byteStream()) {
            return parseResponse(context, responseStream, responseCode,
                requestTime, requestSize, dataType, "POST");
          }
        } else {
          Logger.d("HTTPHelperFunctions$SdkHttpFunctionProvider",
                   "postLog", "HTTP POST Error=  response body is null"
              + " dataType= " + dataType);
          return new HttpResponse(responseCode, null, null);
        }
      } catch (final IOException e) {
        Logger.d("HTTPHelperFunctions$SdkHttpFunctionProvider",
                 "postLog", "HTTP POST Error=" + e.toString() + " dataType= " + dataType);
        return new HttpResponse(404, null, null);
      } finally {
        if (httpResponse != null) {
          httpResponse.close();
        }
      }
    }

    public boolean uploadFile(
        Context context,
        File file,
        String endpointUrl,
        String userId,
        String token,
        GallevoRegion region) {
      // A blocked network returns false without sending, the same result as a failed upload.
      if (ConnectivityChecker.isNetworkBlocked(context)) {
        return false;
      }
      // No write timeout, so that large files can finish uploading
      OkHttpClient fileUploadClient = httpClient.newBuilder()
          .readTimeout(10000L, TimeUnit.MILLISECONDS)
          .connectTimeout(10000L, TimeUnit.MILLISECONDS)
          .writeTimeout(0L, TimeUnit.MILLISECONDS).build();
      // The derived client shares the base client's connection pool; its 10 s connect and read
      // timeouts replace the 20 s ones only for this upload.
      try {
        // The file is read from disk while the request is written, so it must exist and stay
        // readable until execute returns.
        RequestBody body = RequestBody.create(
            MediaType.parse("application/octet-stream"), file);
        Request.Builder requestBuilder =
            new Request.Builder().url(new URL(SdkUtils.getBaseUrl(region) + endpointUrl))
                .post(body);
        SdkUtils.addHeaders(context, requestBuilder, token, userId);
        okhttp3.Response httpResponse = fileUploadClient.newCall(requestBuilder.build()).execute();
        // Any non-2xx status, like every caught exception, ends as false; callers get no status
        // code.
        if (httpResponse.isSuccessful()) {
          httpResponse.close();
          Logger.d("HTTPHelperFunctions$SdkHttpFunctionProvider",
              "uploadFile", "File uploaded");
          return true;
        }
        httpResponse.close();
        Logger.d("HTTPHelperFunctions$SdkHttpFunctionProvider",
                "uploadFile", "Failed to upload file");
        return false;
      } catch (UnknownHostException | UnsupportedEncodingException e) {
        Logger.error("HTTPHelperFunctions$SdkHttpFunctionProvider",
                 "uploadFile", "Error: " + e.getLocalizedMessage());
        return false;
      } catch (Exception e) {
        Logger.error("HTTPHelperFunctions$SdkHttpFunctionProvider",
                 "uploadFile", "Other Error: " + e.getLocalizedMessage());
        return false;
      }
    }
  }
  /**
   * Created during class initialisation, so every static API above shares this one provider and
   * its client.
   */
  private static Marker provider = new SdkHttpFunctionProvider();
}
