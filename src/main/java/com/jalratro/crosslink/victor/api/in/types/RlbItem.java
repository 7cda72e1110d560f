/*
 * Serializable line of a sales document holding product, pricing, quantity, seller and free
 * attribute fields, all kept as strings through plain accessors that do no checking or conversion.
 */
package com.jalratro.crosslink.victor.api.in.types;

import java.io.Serializable;

public class RlbItem implements Serializable {

	/**
	 * Fixed at 1L; changing it makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	
	private String lineNum;
	private String prodCode;
	/**
	 * Prices and rate are strings, so nothing here computes or enforces any relation between unit
	 * price, discount rate and final price.
	 */
	private String unitPrice;
	private String discRate;
	private String fnlPrice;
	/**
	 * Quantity and value are text too; nothing here checks they are numeric or that value matches
	 * quantity times price.
	 */
	private String qty;
	private String val;
	private String rtMode;
	/**
	 * The org-prefixed trio is a second set of unit price, discount rate and final price, stored
	 * independently with no link to the first set.
	 */
	private String orgUnitPrice;
	private String orgDiscRate;
	private String orgFnlPrice;
	private String sellerCode;
	/**
	 * Two line-level attribute slots, separate from the generic attr_1 to attr_5 slots below.
	 */
	private String rlbDtlAttr_1;
	private String rlbDtlAttr_2;
	private String remarks;
	/**
	 * Five generic attribute slots whose meaning this class does not fix.
	 */
	private String attr_1;
	private String attr_2;
	private String attr_3;
	private String attr_4;
	private String attr_5;
	/**
	 * Each getter returns the field exactly as stored, or null if it was never set.
	 */
	public String getLineNum() {
		return lineNum;
	}
	public void setLineNum(String lineNum) {
		this.lineNum = lineNum;
	}
	public String getProdCode() {
		return prodCode;
	}
	public void setProdCode(String prodCode) {
		this.prodCode = prodCode;
	}
	public String getUnitPrice() {
		return unitPrice;
	}
	public void setUnitPrice(String unitPrice) {
		this.unitPrice = unitPrice;
	}
	public String getDiscRate() {
		return discRate;
	}
	public void setDiscRate(String discRate) {
		this.discRate = discRate;
	}
	public String getFnlPrice() {
		return fnlPrice;
	}
	public void setFnlPrice(String fnlPrice) {
		this.fnlPrice = fnlPrice;
	}
	public String getQty() {
		return qty;
	}
	public void setQty(String qty) {
		this.qty = qty;
	}
	public String getVal() {
		return val;
	}
	public void setVal(String val) {
		this.val = val;
	}
	public String getRtMode() {
		return rtMode;
	}
	public void setRtMode(String rtMode) {
		this.rtMode = rtMode;
	}
	public String getOrgUnitPrice() {
		return orgUnitPrice;
	}
	public void setOrgUnitPrice(String orgUnitPrice) {
		this.orgUnitPrice = orgUnitPrice;
	}
	public String getOrgDiscRate() {
		return orgDiscRate;
	}
	public void setOrgDiscRate(String orgDiscRate) {
		this.orgDiscRate = orgDiscRate;
	}
	public String getOrgFnlPrice() {
		return orgFnlPrice;
	}
	public void setOrgFnlPrice(String orgFnlPrice) {
		this.orgFnlPrice = orgFnlPrice;
	}
	public String getSellerCode() {
		return sellerCode;
	}
	public void setSellerCode(String sellerCode) {
		this.sellerCode = sellerCode;
	}
	public String getRlbDtlAttr_1() {
		return rlbDtlAttr_1;
	}
	public void setRlbDtlAttr_1(String rlbDtlAttr_1) {
		this.rlbDtlAttr_1 = rlbDtlAttr_1;
	}
	public String getRlbDtlAttr_2() {
		return rlbDtlAttr_2;
	}
	public void setRlbDtlAttr_2(String rlbDtlAttr_2) {
		this.rlbDtlAttr_2 = rlbDtlAttr_2;
	}
	public String getRemarks() {
		return remarks;
	}
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
	public String getAttr_1() {
		return attr_1;
	}
	public void setAttr_1(String attr_1) {
		this.attr_1 = attr_1;
	}
	public String getAttr_2() {
		return attr_2;
	}
	public void setAttr_2(String attr_2) {
		this.attr_2 = attr_2;
	}
	public String getAttr_3() {
		return attr_3;
	}
	public void setAttr_3(String attr_3) {
		this.attr_3 = attr_3;
	}
	public String getAttr_4() {
		return attr_4;
	}
	public void setAttr_4(String attr_4) {
		this.attr_4 = attr_4;
	}
	public String getAttr_5() {
		return attr_5;
	}
	public void setAttr_5(String attr_5) {
		this.attr_5 = attr_5;
	}
	
	
}
