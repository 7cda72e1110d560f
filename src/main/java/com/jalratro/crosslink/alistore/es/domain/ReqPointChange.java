/*
 * Plain holder with no logic; the accessors keep the underscores of the field names. Every field
 * is a wrapper type, so a value the message leaves out stays null rather than zero.
 */
package com.jalratro.crosslink.alistore.es.domain;

/**
 * The content of an online point change message: type 1 deducts point from the member with this
 * mobile, any other type adds it; record_id is answered in the callback. Field names follow the
 * message JSON.
 */
public class ReqPointChange {
	private Long record_id;
	private String mobile;
	private String seller_name;
	private Long point;
	private Long type;

	public Long getRecord_id() { return record_id; }
	public void setRecord_id(Long record_id) { this.record_id = record_id; }
	public String getMobile() { return mobile; }
	public void setMobile(String mobile) { this.mobile = mobile; }
	public String getSeller_name() { return seller_name; }
	public void setSeller_name(String seller_name) { this.seller_name = seller_name; }
	public Long getPoint() { return point; }
	public void setPoint(Long point) { this.point = point; }
	public Long getType() { return type; }
	public void setType(Long type) { this.type = type; }
}
