package com.gallevo.sdk.utilities;

/**
 * The SDK server's answer to authenticate_sdk: a status and, with OK, the SDK config as the server
 * sent it (binary Thrift).
 */
public final class AuthResult {
  public final AuthStatus status;
  public final byte[] configBytes;
  /**
   * True when the answer came from the server rather than from a failed call.
   */
  public boolean fromServer;

  public AuthResult(byte[] configBytes, AuthStatus status) {
    this.configBytes = configBytes;
    this.status = status;
  }
}
