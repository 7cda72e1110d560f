/*
 * Carries one point adjustment bill as plain string properties plus an array of BpbItem lines,
 * filled through setters and read back through getters with no checks or conversion in between.
 * Every field starts null, and setting one never touches another.
 */
package com.jalratro.crosslink.victor.api.in.types;

import java.io.Serializable;

/**
 * Point adjustment bill sent in by the center platform (ExtBpbWaiter.handleData); every value is
 * text as received, the waiter converts it.
 */
public class Bpb implements Serializable {
	/**
	 * Fixed at 1 so serialized bills still load after fields are added or removed; Java
	 * serialization then leaves new fields null and drops unknown ones.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The underscore stays in the accessor names, so bean tools see these properties as attr_1 to
	 * attr_8.
	 */
	private String attr_1;
	private String attr_2;
	private String attr_3;
	private String attr_4;
	private String attr_5;
	private String attr_6;
	private String attr_7;
	private String attr_8;
	private String bpbNum;
	private String brandId;
	private String docDate;
	private String extSysId;
	private String pajRsn;
	private String remarks;
	/**
	 * Stored exactly as given, so " 12.50 " keeps its spaces; nothing here recomputes it from
	 * item.
	 */
	private String ttlPntVal;
	private String unitCode;
	private String unitHireId;
	/**
	 * May be null or empty; its length is not checked against anything else in the bill.
	 */
	private BpbItem[] item;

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
	public String getBpbNum() { return bpbNum; }
	public void setBpbNum(String bpbNum) { this.bpbNum = bpbNum; }
	public String getBrandId() { return brandId; }
	public void setBrandId(String brandId) { this.brandId = brandId; }
	public String getDocDate() { return docDate; }
	public void setDocDate(String docDate) { this.docDate = docDate; }
	public String getExtSysId() { return extSysId; }
	public void setExtSysId(String extSysId) { this.extSysId = extSysId; }
	public String getPajRsn() { return pajRsn; }
	public void setPajRsn(String pajRsn) { this.pajRsn = pajRsn; }
	public String getRemarks() { return remarks; }
	public void setRemarks(String remarks) { this.remarks = remarks; }
	public String getTtlPntVal() { return ttlPntVal; }
	public void setTtlPntVal(String ttlPntVal) { this.ttlPntVal = ttlPntVal; }
	public String getUnitCode() { return unitCode; }
	public void setUnitCode(String unitCode) { this.unitCode = unitCode; }
	public String getUnitHireId() { return unitHireId; }
	public void setUnitHireId(String unitHireId) { this.unitHireId = unitHireId; }
	/**
	 * Returns the stored array itself, so writing into its slots changes this bill.
	 */
	public BpbItem[] getItem() { return item; }
	/**
	 * Keeps the caller's array reference without copying it, so later edits by that caller show
	 * through here.
	 */
	public void setItem(BpbItem[] item) { this.item = item; }
}
