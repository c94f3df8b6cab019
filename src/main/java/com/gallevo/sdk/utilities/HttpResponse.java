package com.gallevo.sdk.utilities;

/**
 * The outcome of an SDK HTTP call: the status code, the body of a 200 and the body of a 400. Codes
 * the SDK makes up itself: 99 when network calls are blocked, 404 when the call failed.
 */
public final class HttpResponse {
  public final int statusCode;
  public byte[] body;
  public final byte[] errorBody;

  public HttpResponse(int statusCode, byte[] body, byte[] errorBody) {
    this.statusCode = statusCode;
    this.body = body;
    this.errorBody = errorBody;
  }
}
