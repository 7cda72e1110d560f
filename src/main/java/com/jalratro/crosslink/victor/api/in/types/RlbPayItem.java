/*
 * Serializable record for one settlement line of a sale: payment mode, card, amount and two
 * reference strings, each kept as given through plain accessors.
 */
package com.jalratro.crosslink.victor.api.in.types;

import java.io.Serializable;

/**
 * 销售结算信息数据
 */
public class RlbPayItem  implements Serializable{

	/**
	 * Fixed at 1L; changing it breaks deserialization of instances written earlier.
	 */
	private static final long serialVersionUID = 1L;
	
	private String lineNum;
	private String payModeCode;
	private String cardNum;
	/**
	 * The amount is text, so no numeric, sign or precision check happens here.
	 */
	private String payVal;
	private String refNum;
	private String swfNum;
	
	public String getLineNum() {
		return lineNum;
	}
	public void setLineNum(String lineNum) {
		this.lineNum = lineNum;
	}
	public String getPayModeCode() {
		return payModeCode;
	}
	public void setPayModeCode(String payModeCode) {
		this.payModeCode = payModeCode;
	}
	public String getCardNum() {
		return cardNum;
	}
	public void setCardNum(String cardNum) {
		this.cardNum = cardNum;
	}
	public String getPayVal() {
		return payVal;
	}
	public void setPayVal(String payVal) {
		this.payVal = payVal;
	}
	public String getRefNum() {
		return refNum;
	}
	public void setRefNum(String refNum) {
		this.refNum = refNum;
	}
	public String getSwfNum() {
		return swfNum;
	}
	public void setSwfNum(String swfNum) {
		this.swfNum = swfNum;
	}
	
	
}
