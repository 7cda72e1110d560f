/*
 * Serializable holder for one points record, keeping customer, owner, card, line number, points
 * value and remarks as plain strings set and read without checks or conversion.
 */
package com.jalratro.crosslink.victor.api.in.types;

import java.io.Serializable;

/**
 * 积分数据
 */
public class BpbItem  implements Serializable{
	private static final long serialVersionUID = 1611557045427643044L;
    private String custCode;
    private String custOwnerCode;
    private String cardNum;
    private String lineNum;
    /**
     * Points value is stored as text, so callers must parse it; null or non-numeric input is kept
     * exactly as given.
     */
    private String pntVal;
    private String remarks;
    
    public String getCustCode() {
		return custCode;
	}
	public void setCustCode(String custCode) {
		this.custCode = custCode;
	}
	public String getCustOwnerCode() {
		return custOwnerCode;
	}
	public void setCustOwnerCode(String custOwnerCode) {
		this.custOwnerCode = custOwnerCode;
	}
	public String getCardNum() {
		return cardNum;
	}
	public void setCardNum(String cardNum) {
		this.cardNum = cardNum;
	}
	public String getLineNum() {
		return lineNum;
	}
	public void setLineNum(String lineNum) {
		this.lineNum = lineNum;
	}
	public String getPntVal() {
		return pntVal;
	}
	public void setPntVal(String pntVal) {
		this.pntVal = pntVal;
	}
	public String getRemarks() {
		return remarks;
	}
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
    
	
	
}
