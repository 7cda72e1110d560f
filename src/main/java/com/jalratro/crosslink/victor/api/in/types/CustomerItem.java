/*
 * Holds one customer record as a serializable bean of string properties, each with a plain getter
 * and setter pair. No method validates, trims or converts a value, so whatever text a caller sets
 * is exactly what a later reader gets, and every property stays null until its setter is called.
 */
package com.jalratro.crosslink.victor.api.in.types;

import java.io.Serializable;

/**
 * One customer of a Customer message (CustomerXIWaiter); every value is text as received,
 * dates as yyyy-MM-dd ("00000000" for none).
 */
public class CustomerItem implements Serializable {
	/**
	 * With an explicit serialVersionUID, Java serialization keeps accepting streams after fields
	 * are added or removed: a field missing from the stream is left null, and a stream field this
	 * class lacks is ignored. Changing this value makes streams written with the old value fail to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Fields follow plain string sort order, which is why attr10 through attr19 come before attr2.
	 * Every field is a String, which is what lets default serialization write the whole object. A
	 * field of a type that is not Serializable would make serializing an instance throw
	 * NotSerializableException.
	 */
	private String acadDeg;
	private String address;
	private String area1;
	private String area2;
	/**
	 * attr1 to attr25 are generic slots; nothing in this class gives any of them a meaning, type
	 * or format beyond holding text.
	 */
	private String attr1;
	private String attr10;
	private String attr11;
	private String attr12;
	private String attr13;
	private String attr14;
	private String attr15;
	private String attr16;
	private String attr17;
	private String attr18;
	private String attr19;
	private String attr2;
	private String attr20;
	private String attr21;
	private String attr22;
	private String attr23;
	private String attr24;
	private String attr25;
	private String attr3;
	private String attr4;
	private String attr5;
	private String attr6;
	private String attr7;
	private String attr8;
	private String attr9;
	private String bhdtCal;
	private String birthday;
	private String brandId;
	private String ccrLvl;
	private String city;
	private String company;
	private String cstLvl;
	private String custCode;
	private String custGrd;
	private String custStatus;
	private String custType;
	private String day1;
	private String day2;
	private String discRate;
	private String district;
	private String emailAddr;
	private String exCustType;
	private String faxNum;
	private String gender;
	private String imId;
	private String incLvl;
	private String inputCode;
	private String itdrCode;
	private String jobPos;
	/**
	 * lastTxDate, like the other date-like fields, is kept as received text. Comparing or sorting
	 * two dates means parsing them first, and the "00000000" marker for no date has to be handled
	 * before any date parsing.
	 */
	private String lastTxDate;
	private String lastTxVal;
	private String lnrBhdt;
	private String mobileNum;
	private String occupation;
	/**
	 * Point, rate and value fields such as pntAddUp, pntVal, discRate and lastTxVal are strings
	 * too. An empty or non-numeric value is stored without complaint and only fails when a caller
	 * converts it to a number.
	 */
	private String pntAddUp;
	private String pntVal;
	private String postcode;
	private String province;
	private String prsnlName;
	private String ratingDate;
	private String ratingPnt;
	private String regDate;
	private String slpDate;
	private String smsEnabled;
	private String station;
	private String svUnitCode;
	private String txFreq;
	private String unitHireId;
	private String waiterCode;

	/**
	 * Getters return the stored reference and setters overwrite it without any check. Setting null
	 * clears a property, and setting an empty string keeps the empty string, so readers must treat
	 * null and empty as two separate cases.
	 */
	public String getAcadDeg() { return acadDeg; }
	public void setAcadDeg(String acadDeg) { this.acadDeg = acadDeg; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getArea1() { return area1; }
	public void setArea1(String area1) { this.area1 = area1; }
	public String getArea2() { return area2; }
	public void setArea2(String area2) { this.area2 = area2; }
	public String getAttr1() { return attr1; }
	public void setAttr1(String attr1) { this.attr1 = attr1; }
	public String getAttr10() { return attr10; }
	public void setAttr10(String attr10) { this.attr10 = attr10; }
	public String getAttr11() { return attr11; }
	public void setAttr11(String attr11) { this.attr11 = attr11; }
	public String getAttr12() { return attr12; }
	public void setAttr12(String attr12) { this.attr12 = attr12; }
	public String getAttr13() { return attr13; }
	public void setAttr13(String attr13) { this.attr13 = attr13; }
	public String getAttr14() { return attr14; }
	public void setAttr14(String attr14) { this.attr14 = attr14; }
	public String getAttr15() { return attr15; }
	public void setAttr15(String attr15) { this.attr15 = attr15; }
	public String getAttr16() { return attr16; }
	public void setAttr16(String attr16) { this.attr16 = attr16; }
	public String getAttr17() { return attr17; }
	public void setAttr17(String attr17) { this.attr17 = attr17; }
	public String getAttr18() { return attr18; }
	public void setAttr18(String attr18) { this.attr18 = attr18; }
	public String getAttr19() { return attr19; }
	public void setAttr19(String attr19) { this.attr19 = attr19; }
	public String getAttr2() { return attr2; }
	public void setAttr2(String attr2) { this.attr2 = attr2; }
	public String getAttr20() { return attr20; }
	public void setAttr20(String attr20) { this.attr20 = attr20; }
	public String getAttr21() { return attr21; }
	public void setAttr21(String attr21) { this.attr21 = attr21; }
	public String getAttr22() { return attr22; }
	public void setAttr22(String attr22) { this.attr22 = attr22; }
	public String getAttr23() { return attr23; }
	public void setAttr23(String attr23) { this.attr23 = attr23; }
	public String getAttr24() { return attr24; }
	public void setAttr24(String attr24) { this.attr24 = attr24; }
	public String getAttr25() { return attr25; }
	public void setAttr25(String attr25) { this.attr25 = attr25; }
	public String getAttr3() { return attr3; }
	public void setAttr3(String attr3) { this.attr3 = attr3; }
	public String getAttr4() { return attr4; }
	public void setAttr4(String attr4) { this.attr4 = attr4; }
	public String getAttr5() { return attr5; }
	public void setAttr5(String attr5) { this.attr5 = attr5; }
	public String getAttr6() { return attr6; }
	public void setAttr6(String attr6) { this.attr6 = attr6; }
	public String getAttr7() { return attr7; }
	public void setAttr7(String attr7) { this.attr7 = attr7; }
	public String getAttr8() { return attr8; }
	public void setAttr8(String attr8) { this.attr8 = attr8; }
	public String getAttr9() { return attr9; }
	public void setAttr9(String attr9) { this.attr9 = attr9; }
	public String getBhdtCal() { return bhdtCal; }
	public void setBhdtCal(String bhdtCal) { this.bhdtCal = bhdtCal; }
	public String getBirthday() { return birthday; }
	public void setBirthday(String birthday) { this.birthday = birthday; }
	public String getBrandId() { return brandId; }
	public void setBrandId(String brandId) { this.brandId = brandId; }
	public String getCcrLvl() { return ccrLvl; }
	public void setCcrLvl(String ccrLvl) { this.ccrLvl = ccrLvl; }
	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; }
	public String getCompany() { return company; }
	public void setCompany(String company) { this.company = company; }
	public String getCstLvl() { return cstLvl; }
	public void setCstLvl(String cstLvl) { this.cstLvl = cstLvl; }
	public String getCustCode() { return custCode; }
	public void setCustCode(String custCode) { this.custCode = custCode; }
	public String getCustGrd() { return custGrd; }
	public void setCustGrd(String custGrd) { this.custGrd = custGrd; }
	public String getCustStatus() { return custStatus; }
	public void setCustStatus(String custStatus) { this.custStatus = custStatus; }
	public String getCustType() { return custType; }
	public void setCustType(String custType) { this.custType = custType; }
	public String getDay1() { return day1; }
	public void setDay1(String day1) { this.day1 = day1; }
	public String getDay2() { return day2; }
	public void setDay2(String day2) { this.day2 = day2; }
	public String getDiscRate() { return discRate; }
	public void setDiscRate(String discRate) { this.discRate = discRate; }
	public String getDistrict() { return district; }
	public void setDistrict(String district) { this.district = district; }
	public String getEmailAddr() { return emailAddr; }
	public void setEmailAddr(String emailAddr) { this.emailAddr = emailAddr; }
	public String getExCustType() { return exCustType; }
	public void setExCustType(String exCustType) { this.exCustType = exCustType; }
	public String getFaxNum() { return faxNum; }
	public void setFaxNum(String faxNum) { this.faxNum = faxNum; }
	public String getGender() { return gender; }
	public void setGender(String gender) { this.gender = gender; }
	public String getImId() { return imId; }
	public void setImId(String imId) { this.imId = imId; }
	public String getIncLvl() { return incLvl; }
	public void setIncLvl(String incLvl) { this.incLvl = incLvl; }
	public String getInputCode() { return inputCode; }
	public void setInputCode(String inputCode) { this.inputCode = inputCode; }
	public String getItdrCode() { return itdrCode; }
	public void setItdrCode(String itdrCode) { this.itdrCode = itdrCode; }
	public String getJobPos() { return jobPos; }
	public void setJobPos(String jobPos) { this.jobPos = jobPos; }
	public String getLastTxDate() { return lastTxDate; }
	public void setLastTxDate(String lastTxDate) { this.lastTxDate = lastTxDate; }
	public String getLastTxVal() { return lastTxVal; }
	public void setLastTxVal(String lastTxVal) { this.lastTxVal = lastTxVal; }
	public String getLnrBhdt() { return lnrBhdt; }
	public void setLnrBhdt(String lnrBhdt) { this.lnrBhdt = lnrBhdt; }
	public String getMobileNum() { return mobileNum; }
	public void setMobileNum(String mobileNum) { this.mobileNum = mobileNum; }
	public String getOccupation() { return occupation; }
	public void setOccupation(String occupation) { this.occupation = occupation; }
	public String getPntAddUp() { return pntAddUp; }
	public void setPntAddUp(String pntAddUp) { this.pntAddUp = pntAddUp; }
	public String getPntVal() { return pntVal; }
	public void setPntVal(String pntVal) { this.pntVal = pntVal; }
	public String getPostcode() { return postcode; }
	public void setPostcode(String postcode) { this.postcode = postcode; }
	public String getProvince() { return province; }
	public void setProvince(String province) { this.province = province; }
	public String getPrsnlName() { return prsnlName; }
	public void setPrsnlName(String prsnlName) { this.prsnlName = prsnlName; }
	public String getRatingDate() { return ratingDate; }
	public void setRatingDate(String ratingDate) { this.ratingDate = ratingDate; }
	public String getRatingPnt() { return ratingPnt; }
	public void setRatingPnt(String ratingPnt) { this.ratingPnt = ratingPnt; }
	public String getRegDate() { return regDate; }
	public void setRegDate(String regDate) { this.regDate = regDate; }
	public String getSlpDate() { return slpDate; }
	public void setSlpDate(String slpDate) { this.slpDate = slpDate; }
	public String getSmsEnabled() { return smsEnabled; }
	public void setSmsEnabled(String smsEnabled) { this.smsEnabled = smsEnabled; }
	public String getStation() { return station; }
	public void setStation(String station) { this.station = station; }
	public String getSvUnitCode() { return svUnitCode; }
	public void setSvUnitCode(String svUnitCode) { this.svUnitCode = svUnitCode; }
	public String getTxFreq() { return txFreq; }
	public void setTxFreq(String txFreq) { this.txFreq = txFreq; }
	public String getUnitHireId() { return unitHireId; }
	public void setUnitHireId(String unitHireId) { this.unitHireId = unitHireId; }
	/**
	 * waiterCode closes the list of properties. A new property needs a field placed in sort order
	 * plus its own getter and setter, because no other code in this class copies, compares or
	 * lists the fields.
	 */
	public String getWaiterCode() { return waiterCode; }
	public void setWaiterCode(String waiterCode) { this.waiterCode = waiterCode; }
}
