/*
 * Wedge that delegates the incoming value to a new ExtCustAddWedge and returns true on success; a
 * failure is rethrown as a plain Exception carrying only the original message.
 */
package com.jalratro.crosslink.victor.wedge;

import com.jalratro.econnect.util.Wedge;

import java.util.ResourceBundle;

public class CustomerAddWedge implements Wedge{
	public static ResourceBundle res = ResourceBundle.getBundle(CustomerAddWedge.class.getPackage().getName()+".Res");
	@Override
	public Object run(Object value) throws Exception {
		try {
			ExtCustAddWedge wedge = new ExtCustAddWedge();
			wedge.run(value);
			return true;
		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		}
	}

}
