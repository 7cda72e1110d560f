/*
 * Serializable holder for one detail line: thirteen text fields, each with its own getter and
 * setter, and no other behaviour. An instance is filled through the setters and read back
 * unchanged.
 */
package com.jalratro.crosslink.victor.api.in.types;

import java.io.Serializable;

/**
 * One line of a DocDeliv; values are text as received.
 */
public class DocDelivDtl implements Serializable {
	/**
	 * Fixed at 1, so Java serialization does not derive an id from the class shape. Adding or
	 * removing a field keeps older serialized lines readable, with any absent field left null.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Every field is stored as received text, including values such as qty, unitPrice and
	 * discRate. Nothing here parses, trims or checks them, and each stays null until its setter is
	 * called.
	 */
	private String attr_1;
	private String attr_2;
	private String attr_3;
	private String attr_4;
	private String attr_5;
	private String discRate;
	private String fnlPrice;
	private String lineNum;
	private String prodCode;
	private String qty;
	private String remarks;
	private String unitPrice;
	private String val;

	/**
	 * Each accessor assigns or returns its field directly. A setter therefore accepts null or
	 * malformed text, and a getter hands back exactly what was set.
	 */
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
	public String getDiscRate() { return discRate; }
	public void setDiscRate(String discRate) { this.discRate = discRate; }
	public String getFnlPrice() { return fnlPrice; }
	public void setFnlPrice(String fnlPrice) { this.fnlPrice = fnlPrice; }
	public String getLineNum() { return lineNum; }
	public void setLineNum(String lineNum) { this.lineNum = lineNum; }
	public String getProdCode() { return prodCode; }
	public void setProdCode(String prodCode) { this.prodCode = prodCode; }
	public String getQty() { return qty; }
	public void setQty(String qty) { this.qty = qty; }
	public String getRemarks() { return remarks; }
	public void setRemarks(String remarks) { this.remarks = remarks; }
	public String getUnitPrice() { return unitPrice; }
	public void setUnitPrice(String unitPrice) { this.unitPrice = unitPrice; }
	public String getVal() { return val; }
	public void setVal(String val) { this.val = val; }
}
