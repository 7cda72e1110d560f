/*
 * Runs ExtCpPucCheckWedge with the given parameters and returns true whatever it returns.
 * Exceptions are rethrown as a plain Exception carrying only the message.
 */
package com.jalratro.crosslink.victor.wedge;

import com.jalratro.econnect.util.Wedge;

import java.util.ResourceBundle;

/**
 * 采购合同独立审核操作楔子
 * 
 */
public class PucCheckWedge implements Wedge {

	/**
	 * Loaded from the package's Res bundle at class initialization, which fails without it.
	 */
	public static ResourceBundle res = ResourceBundle.getBundle(PucCheckWedge.class.getPackage().getName() + ".Res");

	@SuppressWarnings("unchecked")
	@Override
	public Object run(Object params) throws Exception {
		try {
			ExtCpPucCheckWedge checkWedge = new ExtCpPucCheckWedge();
			checkWedge.run(params);
			return true;

		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		} 
	}
}
