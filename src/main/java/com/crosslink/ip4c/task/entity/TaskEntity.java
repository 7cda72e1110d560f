/*
 * Carries one task between the callers and the queue. A caller fills the source and staged fields
 * before register, and register writes them and sets the id. The queue's execute rebuilds the
 * object from the stored row and passes it to the executor as the key.
 */
package com.crosslink.ip4c.task.entity;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One integration task (a row of IP4C_TASK): its type names the executor, the source document
 * (type, unit, number) or the staged data (extDocNum, the staging ID) tells it what to work on.
 */
public class TaskEntity implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Null on a new task until register sets it; execute sets it from the row, and a null id makes
   * LogHelper write a NULL TASK_ID.
   */
  private BigDecimal taskId;
  private String typeCode;
  /**
   * Source document key (type, unit, number), stored as given; register stores a missing unit as
   * NULL.
   */
  private String srcDocType;
  private BigDecimal srcDocUnitId;
  private String srcDocNum;
  /**
   * Numeric, unlike srcDocNum; register stores it as NULL when absent.
   */
  private BigDecimal extDocNum;
  private BigDecimal warehId;
  /**
   * Stored and handed back to the executor unchanged; the queue itself never reads it.
   */
  private String param;
  private String remarks;

  public BigDecimal getTaskId() {
    return taskId;
  }

  public void setTaskId(BigDecimal taskId) {
    this.taskId = taskId;
  }

  public String getTypeCode() {
    return typeCode;
  }

  public void setTypeCode(String typeCode) {
    this.typeCode = typeCode;
  }

  public String getSrcDocType() {
    return srcDocType;
  }

  public void setSrcDocType(String srcDocType) {
    this.srcDocType = srcDocType;
  }

  public BigDecimal getSrcDocUnitId() {
    return srcDocUnitId;
  }

  public void setSrcDocUnitId(BigDecimal srcDocUnitId) {
    this.srcDocUnitId = srcDocUnitId;
  }

  public String getSrcDocNum() {
    return srcDocNum;
  }

  public void setSrcDocNum(String srcDocNum) {
    this.srcDocNum = srcDocNum;
  }

  public BigDecimal getExtDocNum() {
    return extDocNum;
  }

  public void setExtDocNum(BigDecimal extDocNum) {
    this.extDocNum = extDocNum;
  }

  public BigDecimal getWarehId() {
    return warehId;
  }

  public void setWarehId(BigDecimal warehId) {
    this.warehId = warehId;
  }

  public String getParam() {
    return param;
  }

  public void setParam(String param) {
    this.param = param;
  }

  public String getRemarks() {
    return remarks;
  }

  public void setRemarks(String remarks) {
    this.remarks = remarks;
  }
}
