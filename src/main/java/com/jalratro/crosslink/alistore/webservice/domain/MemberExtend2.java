/*
 * Plain holder for the fields parsed out of a bind or register request's extend text. Every field
 * is a string, so the dates and the sex code stay unparsed here, and any check of their format
 * falls to whoever reads them.
 */
package com.jalratro.crosslink.alistore.webservice.domain;

/**
 * The JSON carried in the extend field of a bind or register request: the store and employee
 * that made the link and the member's own data.
 */
public class MemberExtend2 {
	/**
	 * Store and employee ids arrive as text and are not checked against any store or employee
	 * here.
	 */
	private String storeId;
	private String employeeNo;
	private String name;
	private String sex;
	private String email;
	private String birthDate;
	private String babyBirthday;

	public String getStoreId() { return storeId; }
	public void setStoreId(String storeId) { this.storeId = storeId; }
	public String getEmployeeNo() { return employeeNo; }
	public void setEmployeeNo(String employeeNo) { this.employeeNo = employeeNo; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	/** "1" for male, anything else for female */
	public String getSex() { return sex; }
	public void setSex(String sex) { this.sex = sex; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	/** yyyy-MM-dd */
	public String getBirthDate() { return birthDate; }
	public void setBirthDate(String birthDate) { this.birthDate = birthDate; }
	/** yyyy-MM-dd */
	public String getBabyBirthday() { return babyBirthday; }
	public void setBabyBirthday(String babyBirthday) { this.babyBirthday = babyBirthday; }
}
