/*
 * Wraps one raw-typed SwRsp under the JSON key "resp", giving fastjson a nested payload holder for
 * SwResponse.
 */
package com.jalratro.crosslink.victor.api.out.types;

import com.alibaba.fastjson.annotation.JSONField;

public class SwArguments {
	@SuppressWarnings("rawtypes")
	@JSONField(name = "resp")
	private SwRsp resp;

	@SuppressWarnings("rawtypes")
	public SwRsp getResp() {
		return resp;
	}

	@SuppressWarnings("rawtypes")
	public void setResp(SwRsp resp) {
		this.resp = resp;
	}

}
