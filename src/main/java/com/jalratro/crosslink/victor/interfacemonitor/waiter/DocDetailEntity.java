/*
 * Holds one line of a business document as plain text fields: product, quantity, pricing, line
 * number, color, spec, class, brand, category and remarks. It is the element type of DocEntity's
 * item list and is Serializable so that it can be serialized along with that list.
 */
package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import java.io.Serializable;

public class DocDetailEntity implements Serializable {
	
	/**
	 * A fixed version id that Java serialization checks when reading an object back, so it must
	 * change if the fields change incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	private String prodCode;
	
	private String prodName;
	
	/**
	 * Quantity and the price and amount fields after it are kept as strings. Nothing here parses,
	 * validates or computes them, so fnlPrice and val hold whatever the caller sets.
	 */
	private String qty;
	
	private String unitPrice;
	
    private String discRate;
    
    private String fnlPrice;
    
    private String val;
    
    /**
     * The line number is a string as well, and nothing checks that it is unique within a document.
     */
    private String lineNum;
    
    private String colorCode;
    
    private String specCode;
    
    private String prodClsCode;
    
    private String brandId;
    
    private String prodCat;
    
    private String remarks;

	/**
	 * Each accessor pair only reads or stores its field; every field may be null, and null is the
	 * default until a setter is called.
	 */
	public String getProdCode() {
		return prodCode;
	}

	public void setProdCode(String prodCode) {
		this.prodCode = prodCode;
	}

	public String getProdName() {
		return prodName;
	}

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}

	public String getQty() {
		return qty;
	}

	public void setQty(String qty) {
		this.qty = qty;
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

	public String getVal() {
		return val;
	}

	public void setVal(String val) {
		this.val = val;
	}

	public String getLineNum() {
		return lineNum;
	}

	public void setLineNum(String lineNum) {
		this.lineNum = lineNum;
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

	public String getProdClsCode() {
		return prodClsCode;
	}

	public void setProdClsCode(String prodClsCode) {
		this.prodClsCode = prodClsCode;
	}

	public String getBrandId() {
		return brandId;
	}

	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}

	public String getProdCat() {
		return prodCat;
	}

	public void setProdCat(String prodCat) {
		this.prodCat = prodCat;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
    
}
