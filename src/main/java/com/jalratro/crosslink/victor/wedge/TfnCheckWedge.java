/*
 * Delegates to ExtCpTfnCheckWedge with the same parameters, ignores its result and returns true.
 * It rethrows failures as a plain Exception with the message.
 */
package com.jalratro.crosslink.victor.wedge;

import com.jalratro.econnect.util.Wedge;

/**
 * 销售退货单独立审核操作楔子
 * 
 */
public class TfnCheckWedge implements Wedge {

	@SuppressWarnings("unchecked")
	@Override
	public Object run(Object params) throws Exception {
		try {
			ExtCpTfnCheckWedge checkWedge = new ExtCpTfnCheckWedge();
			checkWedge.run(params);
			return true;
		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		} 
	}
}
