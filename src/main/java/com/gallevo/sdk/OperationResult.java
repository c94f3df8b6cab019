package com.gallevo.sdk;

/**
 * Result of an SDK operation: success, or the error code and message of its failure.
 */
public class OperationResult {

  private final GallevoErrorCode errorCode;
  private final String message;

  private OperationResult(GallevoErrorCode errorCode, String message) {
    this.errorCode = errorCode;
    this.message = message;
  }

  public static OperationResult success() {
    return new OperationResult(null, null);
  }

  public static OperationResult error(GallevoErrorCode errorCode, String message) {
    return new OperationResult(errorCode, message);
  }

  public boolean isSuccess() {
    return errorCode == null;
  }

  /**
   * Null on success.
   */
  public GallevoErrorCode getErrorCode() {
    return errorCode;
  }

  /**
   * Null on success.
   */
  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return isSuccess() ? "OperationResult{success}"
        : "OperationResult{errorCode=" + errorCode + ", message='" + message + "'}";
  }
}
