/*
 * Runs ExtWarehDelivTaskRegisterWedge on the same four-item value and returns true. Its exceptions
 * propagate unchanged because nothing is caught here.
 */
package com.jalratro.crosslink.victor.wedge;

import com.jalratro.econnect.util.Wedge;

/**
 * 给运送任务注册接口交换任务的过楔子
 */
public class WarehDelivTaskRegisterWedge implements Wedge {

	@SuppressWarnings("unchecked")
	@Override
	public Object run(Object value) throws Exception {
		ExtWarehDelivTaskRegisterWedge scalerWarehDelivTaskGenerateWedge = new ExtWarehDelivTaskRegisterWedge();
		scalerWarehDelivTaskGenerateWedge.run(value);
		return true;
	}

}
