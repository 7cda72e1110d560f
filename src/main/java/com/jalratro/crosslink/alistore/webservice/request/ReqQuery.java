/*
 * Holds the two strings of a member lookup; the seller_name accessors keep the underscore because
 * the property name has to match the JSON key.
 */
package com.jalratro.crosslink.alistore.webservice.request;

/**
 * Request of /tmall.mei.crm.query: the member with this mobile, for the seller. Field names follow
 * the SPI JSON.
 */
public class ReqQuery {
	private String mobile;
	private String seller_name;

	public String getMobile() { return mobile; }
	public void setMobile(String mobile) { this.mobile = mobile; }
	public String getSeller_name() { return seller_name; }
	public void setSeller_name(String seller_name) { this.seller_name = seller_name; }
}
