/*
 * Serializable holder for a retail bill: scalar header values plus two line arrays, RlbItem lines
 * and RlbPayItem payment lines. It has only getters and setters, so every value, flags and totals
 * included, stays exactly the text it was given. Nothing in the class checks the header against
 * its lines.
 */
package com.jalratro.crosslink.victor.api.in.types;

import java.io.Serializable;

/**
 * Retail bill sent in by the center platform (ExtRlbWaiter.handleData); values are text as received.
 */
public class Rlb implements Serializable {
	/**
	 * Fixed at 1, so Java serialization does not derive an id from the class shape. Adding or
	 * removing a field keeps older serialized bills readable, with any absent field left null.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * abolished, isRev and reversed are kept as text with no boolean form offered here. Any value,
	 * including null or an empty string, is stored as given.
	 */
	private String abolished;
	private String attr_1;
	private String attr_2;
	private String attr_3;
	private String attr_4;
	private String attr_5;
	private String attr_6;
	private String attr_7;
	private String attr_8;
	/**
	 * Several bill numbers sit side by side: bkRlbNum, orgRlbNum, rlbNum and slRlbNum. This class
	 * links none of them to another Rlb object, so resolving them falls to whoever reads the bill.
	 */
	private String bkRlbNum;
	private String cardNum;
	private String cmaNum;
	private String custCode;
	private String delivShopCode;
	/**
	 * docDate, execTime and fsclDate are plain strings. No format is enforced, and nothing checks
	 * how they relate to each other.
	 */
	private String docDate;
	private String execTime;
	private String extSysId;
	private String extrCode;
	private String fsclDate;
	private String isRev;
	private String orgRlbNum;
	private String pntEnc;
	private String pntPs;
	private String remarks;
	private String reversed;
	private String rlbAttr1;
	private String rlbAttr2;
	private String rlbNum;
	private String shopCode;
	private String slRlbNum;
	private String slShopCode;
	/**
	 * The totals are stored as given and not derived from the arrays. Nothing here sums item or
	 * payItem values into ttlQty, ttlVal or ttlPayVal, so a bill can carry totals that differ from
	 * its own lines.
	 */
	private String ttlPayVal;
	private String ttlQty;
	private String ttlVal;
	private String unitCode;
	/**
	 * Both arrays are held by reference, and each is null until its setter is called. Serializing
	 * a bill also serializes their elements, which must then be serializable themselves.
	 */
	private RlbItem[] item;
	private RlbPayItem[] payItem;

	/**
	 * Each accessor assigns or returns its field directly, without validation. A setter accepts
	 * null, empty or malformed text, and a getter returns exactly what was last set.
	 */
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
	public String getBkRlbNum() { return bkRlbNum; }
	public void setBkRlbNum(String bkRlbNum) { this.bkRlbNum = bkRlbNum; }
	public String getCardNum() { return cardNum; }
	public void setCardNum(String cardNum) { this.cardNum = cardNum; }
	public String getCmaNum() { return cmaNum; }
	public void setCmaNum(String cmaNum) { this.cmaNum = cmaNum; }
	public String getCustCode() { return custCode; }
	public void setCustCode(String custCode) { this.custCode = custCode; }
	public String getDelivShopCode() { return delivShopCode; }
	public void setDelivShopCode(String delivShopCode) { this.delivShopCode = delivShopCode; }
	public String getDocDate() { return docDate; }
	public void setDocDate(String docDate) { this.docDate = docDate; }
	public String getExecTime() { return execTime; }
	public void setExecTime(String execTime) { this.execTime = execTime; }
	public String getExtSysId() { return extSysId; }
	public void setExtSysId(String extSysId) { this.extSysId = extSysId; }
	public String getExtrCode() { return extrCode; }
	public void setExtrCode(String extrCode) { this.extrCode = extrCode; }
	public String getFsclDate() { return fsclDate; }
	public void setFsclDate(String fsclDate) { this.fsclDate = fsclDate; }
	public String getIsRev() { return isRev; }
	public void setIsRev(String isRev) { this.isRev = isRev; }
	public String getOrgRlbNum() { return orgRlbNum; }
	public void setOrgRlbNum(String orgRlbNum) { this.orgRlbNum = orgRlbNum; }
	public String getPntEnc() { return pntEnc; }
	public void setPntEnc(String pntEnc) { this.pntEnc = pntEnc; }
	public String getPntPs() { return pntPs; }
	public void setPntPs(String pntPs) { this.pntPs = pntPs; }
	public String getRemarks() { return remarks; }
	public void setRemarks(String remarks) { this.remarks = remarks; }
	public String getReversed() { return reversed; }
	public void setReversed(String reversed) { this.reversed = reversed; }
	public String getRlbAttr1() { return rlbAttr1; }
	public void setRlbAttr1(String rlbAttr1) { this.rlbAttr1 = rlbAttr1; }
	public String getRlbAttr2() { return rlbAttr2; }
	public void setRlbAttr2(String rlbAttr2) { this.rlbAttr2 = rlbAttr2; }
	public String getRlbNum() { return rlbNum; }
	public void setRlbNum(String rlbNum) { this.rlbNum = rlbNum; }
	public String getShopCode() { return shopCode; }
	public void setShopCode(String shopCode) { this.shopCode = shopCode; }
	public String getSlRlbNum() { return slRlbNum; }
	public void setSlRlbNum(String slRlbNum) { this.slRlbNum = slRlbNum; }
	public String getSlShopCode() { return slShopCode; }
	public void setSlShopCode(String slShopCode) { this.slShopCode = slShopCode; }
	public String getTtlPayVal() { return ttlPayVal; }
	public void setTtlPayVal(String ttlPayVal) { this.ttlPayVal = ttlPayVal; }
	public String getTtlQty() { return ttlQty; }
	public void setTtlQty(String ttlQty) { this.ttlQty = ttlQty; }
	public String getTtlVal() { return ttlVal; }
	public void setTtlVal(String ttlVal) { this.ttlVal = ttlVal; }
	public String getUnitCode() { return unitCode; }
	public void setUnitCode(String unitCode) { this.unitCode = unitCode; }
	/**
	 * The array accessors neither copy nor wrap their arrays. Editing a slot through a getter's
	 * result changes the bill itself, and a setter keeps the caller's array, so later edits by the
	 * caller show through.
	 */
	public RlbItem[] getItem() { return item; }
	public void setItem(RlbItem[] item) { this.item = item; }
	public RlbPayItem[] getPayItem() { return payItem; }
	public void setPayItem(RlbPayItem[] payItem) { this.payItem = payItem; }
}
