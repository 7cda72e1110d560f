/*
 * Plain holder of one member's reply fields, all strings, read and written only through getters
 * and setters; ResBind, ResBindQuery and ResRegister each carry one as their member.
 */
package com.jalratro.crosslink.alistore.webservice.domain;

/**
 * Member data returned to the Taobao CRM calls (bind query, bind, register, query); JSON field
 * names follow the SPI reply.
 */
public class Member {
	/**
	 * Points are kept as text, so no numeric rounding or range check applies here.
	 */
	private String point;
	private String level;
	private String mobile;
	private String nick;
	private String extend;

	public String getPoint() { return point; }
	public void setPoint(String point) { this.point = point; }
	public String getLevel() { return level; }
	public void setLevel(String level) { this.level = level; }
	public String getMobile() { return mobile; }
	public void setMobile(String mobile) { this.mobile = mobile; }
	public String getNick() { return nick; }
	public void setNick(String nick) { this.nick = nick; }
	/** JSON text with more member data, e.g. {"card_no":"..."} */
	public String getExtend() { return extend; }
	public void setExtend(String extend) { this.extend = extend; }
}
