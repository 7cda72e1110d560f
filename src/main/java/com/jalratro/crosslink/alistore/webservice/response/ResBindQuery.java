/*
 * Reply to a bind-eligibility question: the yes/no answer, a code string and the member found.
 * bindable is a primitive, so a reply built without setting it reads false.
 */
package com.jalratro.crosslink.alistore.webservice.response;

import com.jalratro.crosslink.alistore.webservice.domain.Member;

/**
 * Response for /tmall.mei.crm.member.bind.query; field names follow the JSON of Cust.bindQuery.
 */
public class ResBindQuery {
	private boolean bindable;
	private String bind_code;
	private Member member;

	public boolean isBindable() { return bindable; }
	public void setBindable(boolean bindable) { this.bindable = bindable; }
	public String getBind_code() { return bind_code; }
	public void setBind_code(String bind_code) { this.bind_code = bind_code; }
	public Member getMember() { return member; }
	public void setMember(Member member) { this.member = member; }
}
