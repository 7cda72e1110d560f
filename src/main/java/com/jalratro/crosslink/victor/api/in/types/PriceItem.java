package com.jalratro.crosslink.victor.api.in.types;

import java.io.Serializable;

/**
 * 基础价格查询
 */
public class PriceItem implements Serializable{
	
	/**
	 * Keep this value fixed so instances already serialized still deserialize.
	 */
	private static final long serialVersionUID = -3800573143553203198L;
	
	/**
	 * Prices and rates stay strings as received; unitPrice, discRate, fnlPrice and taxRate are not
	 * checked against each other.
	 */
	private String prodClsCode;
	private String unitPrice;
	private String discRate;
	private String fnlPrice;
	private String taxRate;
	private String lineNum;
	private String remarks;
	/**
	 * @return the prodClsCode
	 */
	public String getProdClsCode() {
		return prodClsCode;
	}
	/**
	 * @return the unitPrice
	 */
	public String getUnitPrice() {
		return unitPrice;
	}
	/**
	 * @return the discRate
	 */
	public String getDiscRate() {
		return discRate;
	}
	/**
	 * @return the fnlPrice
	 */
	public String getFnlPrice() {
		return fnlPrice;
	}
	/**
	 * @return the taxRate
	 */
	public String getTaxRate() {
		return taxRate;
	}
	/**
	 * @return the lineNum
	 */
	public String getLineNum() {
		return lineNum;
	}
	/**
	 * @return the remarks
	 */
	public String getRemarks() {
		return remarks;
	}
	/**
	 * @param prodClsCode the prodClsCode to set
	 */
	public void setProdClsCode(String prodClsCode) {
		this.prodClsCode = prodClsCode;
	}
	/**
	 * @param unitPrice the unitPrice to set
	 */
	public void setUnitPrice(String unitPrice) {
		this.unitPrice = unitPrice;
	}
	/**
	 * @param discRate the discRate to set
	 */
	public void setDiscRate(String discRate) {
		this.discRate = discRate;
	}
	/**
	 * @param fnlPrice the fnlPrice to set
	 */
	public void setFnlPrice(String fnlPrice) {
		this.fnlPrice = fnlPrice;
	}
	/**
	 * @param taxRate the taxRate to set
	 */
	public void setTaxRate(String taxRate) {
		this.taxRate = taxRate;
	}
	/**
	 * @param lineNum the lineNum to set
	 */
	public void setLineNum(String lineNum) {
		this.lineNum = lineNum;
	}
	/**
	 * @param remarks the remarks to set
	 */
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
	
	
}
