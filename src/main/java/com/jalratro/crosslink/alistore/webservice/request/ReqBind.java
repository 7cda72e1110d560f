/*
 * Holds one bind or unbind request as four strings; the underscored property names match the
 * request's JSON keys, so renaming an accessor would change which key fills it.
 */
package com.jalratro.crosslink.alistore.webservice.request;

/**
 * Request of /tmall.mei.crm.bind: type "1" binds the member with this mobile, "2" unbinds it;
 * extend is the JSON of a MemberExtend2. Field names follow the SPI JSON.
 */
public class ReqBind {
	private String mobile;
	private String seller_name;
	/**
	 * Kept as text; a value other than the two codes is not rejected here.
	 */
	private String type;
	private String extend;

	public String getMobile() { return mobile; }
	public void setMobile(String mobile) { this.mobile = mobile; }
	public String getSeller_name() { return seller_name; }
	public void setSeller_name(String seller_name) { this.seller_name = seller_name; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getExtend() { return extend; }
	public void setExtend(String extend) { this.extend = extend; }
}
