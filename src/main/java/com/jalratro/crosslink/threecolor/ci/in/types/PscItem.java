/*
 * Serializable bean for one document line, holding product, price, quantity and amount fields as
 * strings with no numeric parsing. The four-argument constructor builds the product code from its
 * parts and sets price and amount to zero.
 */
package com.jalratro.crosslink.threecolor.ci.in.types;

import java.io.Serializable;

public class PscItem implements Serializable {

	private static final long serialVersionUID = 1L;
	private String prodCode; // 产品代码
	private String fnlPrice; // 单价
	private String qty; // 数量
	private String val; // 金额
	private String remarks; // 备注
	private String prodClsCode; // 产品类
	private String colorCode; // 花色代码
	private String specCode; // 规格代码

	/**
	 * Leaves every field null, unlike the four-argument form, which sets fnlPrice and val to "0".
	 */
	public PscItem() {
		super();
	}

	/*
	 * 产品代码由产品类、花色代码、规格代码拼接而成，单价和金额置为0
	 */
	public PscItem(final String prodClsCode, final String colorCode, final String specCode, final String qty) {
		super();
		this.qty = qty;
		this.prodClsCode = prodClsCode;
		this.colorCode = colorCode;
		this.specCode = specCode;
		// Each part is trimmed, and null or blank parts are skipped; for example ("A1", " 02 ",
		// null, "5") gives prodCode "A102". The three code fields keep their untrimmed arguments.
		prodCode = (prodClsCode != null) && (prodClsCode.trim().length() > 0) ? prodClsCode.trim() : "";
		prodCode += (colorCode != null) && (colorCode.trim().length() > 0) ? colorCode.trim() : "";
		prodCode += (specCode != null) && (specCode.trim().length() > 0) ? specCode.trim() : "";
		fnlPrice = "0";
		val = "0";
	}

	public String getProdCode() {
		return prodCode;
	}

	public void setProdCode(String prodCode) {
		this.prodCode = prodCode;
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

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getProdClsCode() {
		return prodClsCode;
	}

	public void setProdClsCode(String prodClsCode) {
		this.prodClsCode = prodClsCode;
	}

	public String getColorCode() {
		return colorCode;
	}

	public void setColorCode(String colorCode) {
		this.colorCode = colorCode;
	}

	public String getSpecCode() {
		return specCode;
	}

	public void setSpecCode(String specCode) {
		this.specCode = specCode;
	}

}
