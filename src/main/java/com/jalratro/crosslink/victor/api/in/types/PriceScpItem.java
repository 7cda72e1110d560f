package com.jalratro.crosslink.victor.api.in.types;

import java.io.Serializable;

/**
 * 
 * Code:VdeCode
 * Name:供应商编码
 *
 */
public class PriceScpItem implements Serializable{
	
	/**
	 * Keep this value fixed so instances already serialized still deserialize.
	 */
	private static final long serialVersionUID = -2593359314450756281L;
	/**
	 * Only vdeCode and shopCode are carried, with no validation of either.
	 */
	private String vdeCode;
	private String shopCode;
	
	/**
	 * @return the vdeCode
	 */
	public String getVdeCode() {
		return vdeCode;
	}
	/**
	 * @param vdeCode the vdeCode to set
	 */
	public void setVdeCode(String vdeCode) {
		this.vdeCode = vdeCode;
	}
	/**
	 * @return the shopCode
	 */
	public String getShopCode() {
		return shopCode;
	}
	/**
	 * @param shopCode the shopCode to set
	 */
	public void setShopCode(String shopCode) {
		this.shopCode = shopCode;
	}
	
	
}
