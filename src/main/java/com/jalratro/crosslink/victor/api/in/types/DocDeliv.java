/*
 * Carries one delivery document as string properties plus an array of DocDelivDtl lines, each
 * filled by its setter and returned by its getter unchanged. Fields start null, and nothing here
 * checks required values, formats or relations between fields, so a document with only docNum set
 * is still a complete object.
 */
package com.jalratro.crosslink.victor.api.in.types;

import java.io.Serializable;

/**
 * Delivery document sent in by the center platform (ExtDocDelivWaiter.handleData); values are text
 * as received.
 */
public class DocDeliv implements Serializable {
	/**
	 * Fixed at 1 so stored documents keep loading after fields are added; those new fields come
	 * back null.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Held as text rather than a boolean, so which values mark a document abolished is decided by
	 * whoever reads it; autoExec works the same way.
	 */
	private String abolished;
	/**
	 * Accessors keep the underscore, so bean tools see attr_1 to attr_8, the same names as on Bpb.
	 */
	private String attr_1;
	private String attr_2;
	private String attr_3;
	private String attr_4;
	private String attr_5;
	private String attr_6;
	private String attr_7;
	private String attr_8;
	private String autoExec;
	private String busiType;
	/**
	 * delivUnitCode, delivWarehCode, rcvUnitCode and rcvWarehCode are four separate strings;
	 * nothing here checks that the deliv and rcv pairs differ or match.
	 */
	private String delivUnitCode;
	private String delivWarehCode;
	private String docDate;
	private String docNum;
	private String docType;
	private String docUnitCode;
	private String extSysId;
	private String rcvUnitCode;
	private String rcvWarehCode;
	private String remarks;
	/**
	 * The three src fields are set independently, so a document can carry some and not others;
	 * nothing here checks them against docNum, docType or docUnitCode.
	 */
	private String srcDocNum;
	private String srcDocType;
	private String srcDocUnitCode;
	/**
	 * ttlBox, ttlQty and ttlVal are stored as set and never recomputed from details, so adding or
	 * removing a detail leaves them unchanged.
	 */
	private String ttlBox;
	private String ttlQty;
	private String ttlVal;
	private String unitHireId;
	/**
	 * May be null or empty, and it is kept by reference rather than copied.
	 */
	private DocDelivDtl[] details;

	public String getAbolished() { return abolished; }
	public void setAbolished(String abolished) { this.abolished = abolished; }
	public String getAttr_1() { return attr_1; }
	public void setAttr_1(String attr_1) { this.attr_1 = attr_1; }
	public String getAttr_2() { return attr_2; }
	public void setAttr_2(String attr_2) { this.attr_2 = attr_2; }
	public String getAttr_3() { return attr_3; }
	public void setAttr_3(String attr_3) { this.attr_3 = attr_3; }
	public String getAttr_4() { return attr_4; }
	public void setAttr_4(String attr_4) { this.attr_4 = attr_4; }
	public String getAttr_5() { return attr_5; }
	public void setAttr_5(String attr_5) { this.attr_5 = attr_5; }
	public String getAttr_6() { return attr_6; }
	public void setAttr_6(String attr_6) { this.attr_6 = attr_6; }
	public String getAttr_7() { return attr_7; }
	public void setAttr_7(String attr_7) { this.attr_7 = attr_7; }
	public String getAttr_8() { return attr_8; }
	public void setAttr_8(String attr_8) { this.attr_8 = attr_8; }
	public String getAutoExec() { return autoExec; }
	public void setAutoExec(String autoExec) { this.autoExec = autoExec; }
	public String getBusiType() { return busiType; }
	public void setBusiType(String busiType) { this.busiType = busiType; }
	public String getDelivUnitCode() { return delivUnitCode; }
	public void setDelivUnitCode(String delivUnitCode) { this.delivUnitCode = delivUnitCode; }
	public String getDelivWarehCode() { return delivWarehCode; }
	public void setDelivWarehCode(String delivWarehCode) { this.delivWarehCode = delivWarehCode; }
	public String getDocDate() { return docDate; }
	public void setDocDate(String docDate) { this.docDate = docDate; }
	public String getDocNum() { return docNum; }
	public void setDocNum(String docNum) { this.docNum = docNum; }
	public String getDocType() { return docType; }
	public void setDocType(String docType) { this.docType = docType; }
	public String getDocUnitCode() { return docUnitCode; }
	public void setDocUnitCode(String docUnitCode) { this.docUnitCode = docUnitCode; }
	public String getExtSysId() { return extSysId; }
	public void setExtSysId(String extSysId) { this.extSysId = extSysId; }
	public String getRcvUnitCode() { return rcvUnitCode; }
	public void setRcvUnitCode(String rcvUnitCode) { this.rcvUnitCode = rcvUnitCode; }
	public String getRcvWarehCode() { return rcvWarehCode; }
	public void setRcvWarehCode(String rcvWarehCode) { this.rcvWarehCode = rcvWarehCode; }
	public String getRemarks() { return remarks; }
	public void setRemarks(String remarks) { this.remarks = remarks; }
	public String getSrcDocNum() { return srcDocNum; }
	public void setSrcDocNum(String srcDocNum) { this.srcDocNum = srcDocNum; }
	public String getSrcDocType() { return srcDocType; }
	public void setSrcDocType(String srcDocType) { this.srcDocType = srcDocType; }
	public String getSrcDocUnitCode() { return srcDocUnitCode; }
	public void setSrcDocUnitCode(String srcDocUnitCode) { this.srcDocUnitCode = srcDocUnitCode; }
	public String getTtlBox() { return ttlBox; }
	public void setTtlBox(String ttlBox) { this.ttlBox = ttlBox; }
	public String getTtlQty() { return ttlQty; }
	public void setTtlQty(String ttlQty) { this.ttlQty = ttlQty; }
	public String getTtlVal() { return ttlVal; }
	public void setTtlVal(String ttlVal) { this.ttlVal = ttlVal; }
	public String getUnitHireId() { return unitHireId; }
	public void setUnitHireId(String unitHireId) { this.unitHireId = unitHireId; }
	/**
	 * Hands out the stored array itself, so writing into a slot changes this document's details.
	 */
	public DocDelivDtl[] getDetails() { return details; }
	/**
	 * Stores the caller's array without copying, so later edits by the caller show through.
	 */
	public void setDetails(DocDelivDtl[] details) { this.details = details; }
}
