/*
 * Carries one business document header for an interface exchange: format class, processing serial,
 * document type and number, dates, shipping and receiving units and warehouses, operator, source
 * and related documents, totals, remarks and six reserved attributes. Its line items are a list of
 * DocDetailEntity. Every header value is a String with plain get and set methods and no checks, so
 * formats and consistency are left to whoever fills the object. Both classes are Serializable, so
 * a header and its items can be serialized together as one object, provided the list
 * implementation is serializable too.
 */
package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import java.io.Serializable;
import java.util.List;

public class DocEntity implements Serializable {

	/**
	 * A fixed version id that Java serialization compares when reading an object back; it must
	 * change when the fields change in a way that older serialized data cannot match.
	 */
	private static final long serialVersionUID = 1L;
	
	private String intfDict;			// 格式分类

	private String processId;			// 处理流水号
	
	private String docType;				// 业务单据类型
	
	private String docNum;				// 业务单据编号

	private String docUnitCode;			// 单据所属单位编号

	/**
	 * docDate, fsclDate and executeTime are all strings; no format is enforced or parsed here, so
	 * callers must agree on one.
	 */
	private String docDate;				// 业务单据日期

	private String fsclDate;			// 立账日期

	/**
	 * The delivery group (unit, warehouse, name, address, telephone) matches the receiving group
	 * below field by field, and each group is filled separately.
	 */
	private String delivUnitCode;			// 发货单位编号

	private String delivWarehCode;		// 发货仓库编号
	
	private String delivUnitName;			// 发货单位名称

	private String delivWarehName;				// 发货仓库名称

	private String delivWarehAddress;		// 发货仓库地址

	private String delivWarehTel;			// 发货仓库联系电话

	private String rcvUnitCode;				// 收货单位编号

	private String rcvWarehCode;			// 收货仓库编号
	
	private String rcvUnitName;				// 收货单位名称

	private String rcvWarehName;		// 收货仓库名称

	private String rcvWarehAddress;		// 收货仓库地址

	private String rcvWarehTel;		// 收货仓库联系电话

	private String docBusiType;			// 单据业务类型

	/**
	 * Stored as text, with no fixed set of values checked here.
	 */
	private String abolished;			// 作废标识
	
	private String oprNum;				// 操作员编号

	private String oprName;				// 操作员名称

	private String executeTime;				// 业务操作执行时间

	/**
	 * The src* group and the rel* group are set separately, and either or both may stay null.
	 */
	private String srcDocType;				// 来源单据类型

	private String srcDocUnitCode;			// 来源单据所属单位编号

	private String srcDocNum;				// 来源单据单据编号

	private String srcDocBusiType;				// 来源单据业务类型
	
	private String relDocType;				// 关联单据类型

	private String relDocNum;				// 关联单据编号

	/**
	 * ttlQty and ttlVal are not derived from items; nothing here keeps them equal to the sum of
	 * the lines' qty or val.
	 */
	private String ttlQty;				// 总数量

	private String ttlVal;				// 总金额

	private String remarks;				// 备注

	/**
	 * attr1 to attr6 have no fixed meaning in this class; their values are stored and returned as
	 * given.
	 */
	private String attr1;			// 预留栏位1

	private String attr2;			// 预留栏位2

	private String attr3;				// 预留栏位3

	private String attr4;			// 预留栏位4

	private String attr5;			// 预留栏位5

	private String attr6;			// 预留栏位6
	
	/**
	 * Null until setItems is called, so a caller checking for lines must treat null and an empty
	 * list as different states.
	 */
	private List<DocDetailEntity> items;

	public String getIntfDict() {
		return intfDict;
	}

	public void setIntfDict(String intfDict) {
		this.intfDict = intfDict;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getDocType() {
		return docType;
	}

	public void setDocType(String docType) {
		this.docType = docType;
	}

	public String getDocNum() {
		return docNum;
	}

	public void setDocNum(String docNum) {
		this.docNum = docNum;
	}

	public String getDocUnitCode() {
		return docUnitCode;
	}

	public void setDocUnitCode(String docUnitCode) {
		this.docUnitCode = docUnitCode;
	}

	public String getDocDate() {
		return docDate;
	}

	public void setDocDate(String docDate) {
		this.docDate = docDate;
	}

	public String getFsclDate() {
		return fsclDate;
	}

	public void setFsclDate(String fsclDate) {
		this.fsclDate = fsclDate;
	}

	public String getDelivUnitCode() {
		return delivUnitCode;
	}

	public void setDelivUnitCode(String delivUnitCode) {
		this.delivUnitCode = delivUnitCode;
	}

	public String getDelivWarehCode() {
		return delivWarehCode;
	}

	public void setDelivWarehCode(String delivWarehCode) {
		this.delivWarehCode = delivWarehCode;
	}

	public String getDelivUnitName() {
		return delivUnitName;
	}

	public void setDelivUnitName(String delivUnitName) {
		this.delivUnitName = delivUnitName;
	}

	public String getDelivWarehName() {
		return delivWarehName;
	}

	public void setDelivWarehName(String delivWarehName) {
		this.delivWarehName = delivWarehName;
	}

	public String getDelivWarehAddress() {
		return delivWarehAddress;
	}

	public void setDelivWarehAddress(String delivWarehAddress) {
		this.delivWarehAddress = delivWarehAddress;
	}

	public String getDelivWarehTel() {
		return delivWarehTel;
	}

	public void setDelivWarehTel(String delivWarehTel) {
		this.delivWarehTel = delivWarehTel;
	}

	public String getRcvUnitCode() {
		return rcvUnitCode;
	}

	public void setRcvUnitCode(String rcvUnitCode) {
		this.rcvUnitCode = rcvUnitCode;
	}

	public String getRcvWarehCode() {
		return rcvWarehCode;
	}

	public void setRcvWarehCode(String rcvWarehCode) {
		this.rcvWarehCode = rcvWarehCode;
	}

	public String getRcvUnitName() {
		return rcvUnitName;
	}

	public void setRcvUnitName(String rcvUnitName) {
		this.rcvUnitName = rcvUnitName;
	}

	public String getRcvWarehName() {
		return rcvWarehName;
	}

	public void setRcvWarehName(String rcvWarehName) {
		this.rcvWarehName = rcvWarehName;
	}

	public String getRcvWarehAddress() {
		return rcvWarehAddress;
	}

	public void setRcvWarehAddress(String rcvWarehAddress) {
		this.rcvWarehAddress = rcvWarehAddress;
	}

	public String getRcvWarehTel() {
		return rcvWarehTel;
	}

	public void setRcvWarehTel(String rcvWarehTel) {
		this.rcvWarehTel = rcvWarehTel;
	}

	public String getDocBusiType() {
		return docBusiType;
	}

	public void setDocBusiType(String docBusiType) {
		this.docBusiType = docBusiType;
	}

	public String getAbolished() {
		return abolished;
	}

	public void setAbolished(String abolished) {
		this.abolished = abolished;
	}

	public String getOprNum() {
		return oprNum;
	}

	public void setOprNum(String oprNum) {
		this.oprNum = oprNum;
	}

	public String getOprName() {
		return oprName;
	}

	public void setOprName(String oprName) {
		this.oprName = oprName;
	}

	public String getExecuteTime() {
		return executeTime;
	}

	public void setExecuteTime(String executeTime) {
		this.executeTime = executeTime;
	}

	public String getSrcDocType() {
		return srcDocType;
	}

	public void setSrcDocType(String srcDocType) {
		this.srcDocType = srcDocType;
	}

	public String getSrcDocUnitCode() {
		return srcDocUnitCode;
	}

	public void setSrcDocUnitCode(String srcDocUnitCode) {
		this.srcDocUnitCode = srcDocUnitCode;
	}

	public String getSrcDocNum() {
		return srcDocNum;
	}

	public void setSrcDocNum(String srcDocNum) {
		this.srcDocNum = srcDocNum;
	}

	public String getSrcDocBusiType() {
		return srcDocBusiType;
	}

	public void setSrcDocBusiType(String srcDocBusiType) {
		this.srcDocBusiType = srcDocBusiType;
	}

	public String getRelDocType() {
		return relDocType;
	}

	public void setRelDocType(String relDocType) {
		this.relDocType = relDocType;
	}

	public String getRelDocNum() {
		return relDocNum;
	}

	public void setRelDocNum(String relDocNum) {
		this.relDocNum = relDocNum;
	}

	public String getTtlQty() {
		return ttlQty;
	}

	public void setTtlQty(String ttlQty) {
		this.ttlQty = ttlQty;
	}

	public String getTtlVal() {
		return ttlVal;
	}

	public void setTtlVal(String ttlVal) {
		this.ttlVal = ttlVal;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	/**
	 * Returns the same list object that was set, not a copy, so changes made through it show up in
	 * this entity.
	 */
	public List<DocDetailEntity> getItems() {
		return items;
	}

	/**
	 * Stores the caller's list by reference, so any later changes the caller makes to that list
	 * are seen here too.
	 */
	public void setItems(List<DocDetailEntity> items) {
		this.items = items;
	}

	/**
	 * The reserved-attribute accessors come after items but work like all the others, storing and
	 * returning the field unchanged.
	 */
	public String getAttr1() {
		return attr1;
	}

	public void setAttr1(String attr1) {
		this.attr1 = attr1;
	}

	public String getAttr2() {
		return attr2;
	}

	public void setAttr2(String attr2) {
		this.attr2 = attr2;
	}

	public String getAttr3() {
		return attr3;
	}

	public void setAttr3(String attr3) {
		this.attr3 = attr3;
	}

	public String getAttr4() {
		return attr4;
	}

	public void setAttr4(String attr4) {
		this.attr4 = attr4;
	}

	public String getAttr5() {
		return attr5;
	}

	public void setAttr5(String attr5) {
		this.attr5 = attr5;
	}

	public String getAttr6() {
		return attr6;
	}

	public void setAttr6(String attr6) {
		this.attr6 = attr6;
	}
}
