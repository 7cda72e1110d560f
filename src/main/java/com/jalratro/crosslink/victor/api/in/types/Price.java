/*
 * Text-only holder for a price notice: scalar header values plus two arrays of PriceItem and
 * PriceScpItem lines. It has only getters and setters, with no checks or conversions between the
 * header and its lines.
 */
package com.jalratro.crosslink.victor.api.in.types;

import java.io.Serializable;

/**
 * Price notice sent in by the center platform (ExtTpnWaiter.handleData); values are text as received.
 */
public class Price implements Serializable {
	/**
	 * Fixed at 1, so Java serialization does not derive an id from the class shape. Adding or
	 * removing a field keeps older serialized notices readable, with absent fields left null.
	 */
	private static final long serialVersionUID = 1L;

	private String attr_1;
	private String attr_2;
	private String attr_3;
	private String attr_4;
	private String attr_5;
	private String attr_6;
	private String attr_7;
	private String attr_8;
	/**
	 * docDate, effDate and expdDate are plain strings. No format is enforced here, and nothing
	 * checks that one date comes before another.
	 */
	private String docDate;
	private String effDate;
	private String expdDate;
	private String extSysId;
	private String prcScp;
	private String remarks;
	private String tpType;
	private String tpnNum;
	private String unitCode;
	/**
	 * Both arrays are stored and returned by reference, not copied. Changing a slot in a getter's
	 * result changes this object, and either array is null until its setter runs. Serializing a
	 * Price also serializes the array elements, which must then be serializable themselves.
	 */
	private PriceItem[] item;
	private PriceScpItem[] scpItem;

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
	public String getDocDate() { return docDate; }
	public void setDocDate(String docDate) { this.docDate = docDate; }
	public String getEffDate() { return effDate; }
	public void setEffDate(String effDate) { this.effDate = effDate; }
	public String getExpdDate() { return expdDate; }
	public void setExpdDate(String expdDate) { this.expdDate = expdDate; }
	public String getExtSysId() { return extSysId; }
	public void setExtSysId(String extSysId) { this.extSysId = extSysId; }
	public String getPrcScp() { return prcScp; }
	public void setPrcScp(String prcScp) { this.prcScp = prcScp; }
	public String getRemarks() { return remarks; }
	public void setRemarks(String remarks) { this.remarks = remarks; }
	public String getTpType() { return tpType; }
	public void setTpType(String tpType) { this.tpType = tpType; }
	public String getTpnNum() { return tpnNum; }
	public void setTpnNum(String tpnNum) { this.tpnNum = tpnNum; }
	public String getUnitCode() { return unitCode; }
	public void setUnitCode(String unitCode) { this.unitCode = unitCode; }
	/**
	 * Passing null clears the lines. An empty array and null are kept apart, since nothing here
	 * turns one into the other.
	 */
	public PriceItem[] getItem() { return item; }
	public void setItem(PriceItem[] item) { this.item = item; }
	public PriceScpItem[] getScpItem() { return scpItem; }
	public void setScpItem(PriceScpItem[] scpItem) { this.scpItem = scpItem; }
}
