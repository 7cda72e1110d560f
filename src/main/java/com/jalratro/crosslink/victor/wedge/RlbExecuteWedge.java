/*
 * Runs ExtCpRlbExecuteWedge on the parameters and returns true. With no catch here, its exceptions
 * reach the caller unchanged.
 */
package com.jalratro.crosslink.victor.wedge;

import com.jalratro.econnect.util.Wedge;

/**
 * 返利执行操作楔子
 * 
 */
public class RlbExecuteWedge implements Wedge {

	@SuppressWarnings("unchecked")
	@Override
	public Object run(Object params) throws Exception {
			
		ExtCpRlbExecuteWedge extVictorRlbExecuteWedge = new ExtCpRlbExecuteWedge();
		extVictorRlbExecuteWedge.run(params);
		return true;
	}
}
