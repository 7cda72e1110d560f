/*
 * Runs a point purge through a remote PointPurge stub with GLOBAL set to true; a false result
 * becomes an exception carrying the returned message, and any throwable is only logged through the
 * owner, never rethrown.
 */
package com.jalratro.crosslink.customer.point.task;

import com.jalratro.crosslink.customer.point.intf.PointPurge;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;

import java.util.HashMap;

/**
 * 顾客积分循环清除任务
 *
 */
public class PointPurgeTask extends Task {
	public PointPurgeTask() {
	}

	public void run() {
		try {
			PointPurge purge = new RMIProxy(getSession())
					.newStub(PointPurge.class);

			HashMap map = new HashMap();
			map.put("GLOBAL", true);

			VariantHolder message = new VariantHolder();
			if (!purge.purge(map, message))
				throw new Exception(((String) message.value));
		} catch (Throwable t) {
			getOwner().log(t.getMessage(), false);
		}
	}

}
