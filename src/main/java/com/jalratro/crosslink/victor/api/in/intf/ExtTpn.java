/*
 * Remote contract for inbound return documents: a single COMMIT-marked batch handler that takes
 * untyped input and returns a ResultData, alongside the inherited entity contracts.
 */
package com.jalratro.crosslink.victor.api.in.intf;

import com.jalratro.crosslink.victor.interfacemonitor.types.ResultData;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 第三方退货单推送接口 -Victor
 */
public interface ExtTpn extends EntityReadable, EntityWaiter {
	
		@TxMode(TxMode.COMMIT)	
		ResultData handleData(Object inData) throws RemoteException;

}
