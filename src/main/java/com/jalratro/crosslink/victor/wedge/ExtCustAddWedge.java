/*
 * Passes the incoming value unchanged to ExtInterfaceDocTaskHome.sendCust and turns a false result
 * into an exception carrying the reported message.
 */
package com.jalratro.crosslink.victor.wedge;

import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.Wedge;

import java.util.ResourceBundle;

public class ExtCustAddWedge implements Wedge {
	
	public static ResourceBundle res = ResourceBundle
	.getBundle(ExtCustAddWedge.class.getPackage().getName()+ ".Res");
	
	@Override
	public Object run(Object value) throws Exception {
		try {
			VariantHolder<String> errMsg = new VariantHolder<String>();
			ExtInterfaceDocTaskHome extInterfaceDocTaskHome = WaiterFactory
						.getWaiter(ExtInterfaceDocTaskHome.class);
			// sendCust reports failure by returning false and filling errMsg; that message becomes
			// the exception text, and the catch below wraps it once more.
			if (!extInterfaceDocTaskHome.sendCust(value, errMsg)) {
				throw new Exception(errMsg.value);
			}

		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		}

		return true;
	}
}
