/*
 * Runs ExtCpGdnDeliverWedge on the same parameters, discards its result and returns true. Any
 * exception is rethrown as a plain Exception carrying only the message.
 */
package com.jalratro.crosslink.victor.wedge;

import com.jalratro.econnect.util.Wedge;

import java.util.ResourceBundle;

/**
 * 提货通知单提货操作楔子
 * 
 */
public class GdnDeliverWedge implements Wedge {

	/**
	 * Loaded from the package's Res bundle when the class initializes. A missing bundle makes
	 * class initialization fail.
	 */
	public static ResourceBundle res = ResourceBundle.getBundle(GdnDeliverWedge.class.getPackage().getName() + ".Res");

	@SuppressWarnings("unchecked")
	@Override
	public Object run(Object params) throws Exception {
		try {
			ExtCpGdnDeliverWedge deliverWedge = new ExtCpGdnDeliverWedge();
			deliverWedge.run(params);
			return true;

		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		} 
	}
}
