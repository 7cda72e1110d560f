/*
 * Reply to a registration: the result code string and the member record nested under member; both
 * stay null until set.
 */
package com.jalratro.crosslink.alistore.webservice.response;

import com.jalratro.crosslink.alistore.webservice.domain.Member;

/**
 * Response for /tmall.mei.crm.member.register; field names follow the JSON of Cust.register.
 */
public class ResRegister {
	private String register_code;
	private Member member;

	public String getRegister_code() { return register_code; }
	public void setRegister_code(String register_code) { this.register_code = register_code; }
	public Member getMember() { return member; }
	public void setMember(Member member) { this.member = member; }
}
