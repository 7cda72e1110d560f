/*
 * Delegates to ExtCpGrnReceiveWedge with the same parameters, ignores its result and returns true.
 * It rethrows failures as a plain Exception with the message.
 */
package com.jalratro.crosslink.victor.wedge;

import com.jalratro.econnect.util.Wedge;

/**
 * 收货操作楔子
 * 
 */
public class GrnReceiveWedge implements Wedge {

	@SuppressWarnings("unchecked")
	@Override
	public Object run(Object params) throws Exception {
		try {
			ExtCpGrnReceiveWedge receiveWedge = new ExtCpGrnReceiveWedge();
			receiveWedge.run(params);
			return true;

		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		} 
	}
}
