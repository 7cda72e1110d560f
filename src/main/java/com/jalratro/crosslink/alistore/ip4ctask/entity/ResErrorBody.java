/*
 * Plain holder with no logic; the sub_code and sub_msg accessors keep the underscores of the field
 * names. A field the reply leaves out stays null.
 */
package com.jalratro.crosslink.alistore.ip4ctask.entity;

/**
 * Body of a JSON error reply (error_response): the error code and message, and the
 * sub-code and sub-message that detail them.
 */
public class ResErrorBody {
  private String code;
  private String msg;
  private String sub_code;
  private String sub_msg;

  public String getCode() { return code; }
  public void setCode(String code) { this.code = code; }
  public String getMsg() { return msg; }
  public void setMsg(String msg) { this.msg = msg; }
  public String getSub_code() { return sub_code; }
  public void setSub_code(String sub_code) { this.sub_code = sub_code; }
  public String getSub_msg() { return sub_msg; }
  public void setSub_msg(String sub_msg) { this.sub_msg = sub_msg; }
}
