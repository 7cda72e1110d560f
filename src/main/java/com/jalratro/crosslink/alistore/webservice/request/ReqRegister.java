/*
 * Holds a registration request as four strings; the underscored accessor names match the JSON
 * keys, and extend stays unparsed text until something reads it as a MemberExtend2.
 */
package com.jalratro.crosslink.alistore.webservice.request;

/**
 * Request of /tmall.mei.crm.member.register: a new member with this mobile and Taobao nick; extend
 * is the JSON of a MemberExtend2. Field names follow the SPI JSON.
 */
public class ReqRegister {
	private String mobile;
	private String seller_name;
	/**
	 * The nick is carried as given; nothing here checks that it is present or unique.
	 */
	private String taobao_nick;
	private String extend;

	public String getMobile() { return mobile; }
	public void setMobile(String mobile) { this.mobile = mobile; }
	public String getSeller_name() { return seller_name; }
	public void setSeller_name(String seller_name) { this.seller_name = seller_name; }
	public String getTaobao_nick() { return taobao_nick; }
	public void setTaobao_nick(String taobao_nick) { this.taobao_nick = taobao_nick; }
	public String getExtend() { return extend; }
	public void setExtend(String extend) { this.extend = extend; }
}
