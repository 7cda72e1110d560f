/*
 * Bean wrapping a single ResErrorBody under the property error_response, with a no-argument
 * constructor and accessors.
 */
package com.jalratro.crosslink.alistore.ip4ctask.entity;

public class ResError {

  public ResError() {}

  /**
   * 错误信息体
   */
  private ResErrorBody error_response;

  public ResErrorBody getError_response() {
    return error_response;
  }

  public void setError_response(ResErrorBody error_response) {
    this.error_response = error_response;
  }
}
