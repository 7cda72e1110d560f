package com.jalratro.crosslink.alistore.webservice.response;

import com.jalratro.crosslink.alistore.webservice.domain.Member;

/**
 * Response for /tmall.mei.crm.query, filled by parsing the JSON returned from Cust.query; field
 * names follow that JSON.
 */
public class ResQuery {
	private String query_code;
	private Member member;
	/**
	 * @return the query_code
	 */
	public String getQuery_code() {
		return query_code;
	}
	/**
	 * @param query_code the query_code to set
	 */
	public void setQuery_code(String query_code) {
		this.query_code = query_code;
	}
	/**
	 * @return the member
	 */
	public Member getMember() {
		return member;
	}
	/**
	 * @param member the member to set
	 */
	public void setMember(Member member) {
		this.member = member;
	}
}
