/*
 * Serializable bean for one document header: date, type, supplier and demander codes, warehouse
 * codes with their old counterparts, remarks, an array of PscItem lines, and an int check value.
 * Each of the sixteen instance fields has a plain public getter and setter with no validation, so
 * null or blank values pass through unchanged. LoggerManager.createLog reads these fields through
 * getters named "get" plus the capitalised field name, so a new field needs a matching public
 * getter to be logged.
 */
package com.jalratro.crosslink.threecolor.ci.in.types;

import java.io.Serializable;

public class Psc implements BusinessData, Serializable {

	private static final long serialVersionUID = 1L;

	protected String posNum;
	protected String dataId;
	protected String docDate; // 单据日期
	protected String docType; // 单据类型
	protected String venderCode; // 供方代码
	protected String vendeeCode; // 需方代码
	protected String vdrWarehCode; // 供方仓库代码
	protected String vdeWarehCode; // 需方仓库代码
	protected String oldVenderCode; // 供方代码
	protected String oldVdrWarehCode; // 供方仓库代码
	protected String oldVdeWarehCode; // 需方仓库代码
	protected String remarks; // 备注
	protected String oldSupplyWarehCode;
	protected String supplyWarehCode; // 供货仓库代码
	/**
	 * Line items: createLog writes one <item> element per entry and recurses into the getters of
	 * each entry.
	 */
	protected PscItem[] item;
	/**
	 * As an int this defaults to 0 and is never null; reflective logging boxes it to Integer.
	 */
	protected int check;

	public String getPosNum() {
		return posNum;
	}

	public void setPosNum(String posNum) {
		this.posNum = posNum;
	}

	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}

	public String getDocDate() {
		return docDate;
	}

	public void setDocDate(String docDate) {
		this.docDate = docDate;
	}

	public String getDocType() {
		return docType;
	}

	public void setDocType(String docType) {
		this.docType = docType;
	}

	public String getVenderCode() {
		return venderCode;
	}

	public void setVenderCode(String venderCode) {
		this.venderCode = venderCode;
	}

	public String getVendeeCode() {
		return vendeeCode;
	}

	public void setVendeeCode(String vendeeCode) {
		this.vendeeCode = vendeeCode;
	}

	public String getVdrWarehCode() {
		return vdrWarehCode;
	}

	public void setVdrWarehCode(String vdrWarehCode) {
		this.vdrWarehCode = vdrWarehCode;
	}

	public String getVdeWarehCode() {
		return vdeWarehCode;
	}

	public void setVdeWarehCode(String vdeWarehCode) {
		this.vdeWarehCode = vdeWarehCode;
	}

	public String getOldVenderCode() {
		return oldVenderCode;
	}

	public void setOldVenderCode(String oldVenderCode) {
		this.oldVenderCode = oldVenderCode;
	}

	public String getOldVdrWarehCode() {
		return oldVdrWarehCode;
	}

	public void setOldVdrWarehCode(String oldVdrWarehCode) {
		this.oldVdrWarehCode = oldVdrWarehCode;
	}

	public String getOldVdeWarehCode() {
		return oldVdeWarehCode;
	}

	public void setOldVdeWarehCode(String oldVdeWarehCode) {
		this.oldVdeWarehCode = oldVdeWarehCode;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getOldSupplyWarehCode() {
		return oldSupplyWarehCode;
	}

	public void setOldSupplyWarehCode(String oldSupplyWarehCode) {
		this.oldSupplyWarehCode = oldSupplyWarehCode;
	}

	public String getSupplyWarehCode() {
		return supplyWarehCode;
	}

	public void setSupplyWarehCode(String supplyWarehCode) {
		this.supplyWarehCode = supplyWarehCode;
	}

	/**
	 * Returns the stored array itself, so changes a caller makes to its elements show up in this
	 * object.
	 */
	public PscItem[] getItem() {
		return item;
	}

	public void setItem(PscItem[] item) {
		this.item = item;
	}

	public int getCheck() {
		return check;
	}

	public void setCheck(int check) {
		this.check = check;
	}
}
