/*
 * Holds a service reply that fastjson maps from the keys IsSuccess, IsNotSuccess, Message,
 * ResultNo and arguments. The nested arguments object carries the resp payload through
 * SwArguments. Each field is exposed only through a plain getter and setter pair.
 */
package com.jalratro.crosslink.victor.api.out.types;

import com.alibaba.fastjson.annotation.JSONField;

public class SwResponse {
	@JSONField(name = "IsSuccess")
	private boolean isSuccess;
	/**
	 * Stored separately from isSuccess; nothing here derives one flag from the other, so a reply
	 * may set both or neither.
	 */
	@JSONField(name = "IsNotSuccess")
	private boolean isNotSuccess;
	@JSONField(name = "Message")
	private String message;
	@JSONField(name = "ResultNo")
	private String resultNo;
	@JSONField(name = "arguments")
	private SwArguments arguments;

	public boolean getIsSuccess() {
		return isSuccess;
	}

	public void setIsSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public boolean getIsNotSuccess() {
		return isNotSuccess;
	}

	public void setIsNotSuccess(boolean isNotSuccess) {
		this.isNotSuccess = isNotSuccess;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getResultNo() {
		return resultNo;
	}

	public void setResultNo(String resultNo) {
		this.resultNo = resultNo;
	}

	public SwArguments getArguments() {
		return arguments;
	}

	public void setArguments(SwArguments arguments) {
		this.arguments = arguments;
	}
}
