/*
 * Adds one isOpening query to the AccountBookReadme contract.
 */
package com.jalratro.crosslink.finance.document.homeintf;

import com.jalratro.crosslink.finance.document.intf.AccountBookReadme;

/**
 * <p>
 * Title: AccountBookReadme
 * </p>
 */
public interface AccountBookReadmeHome extends AccountBookReadme {
	
	/**
	 * Unlike AccountBookHome.precheck, it takes no book id; only the message holder is filled.
	 */
	@com.jalratro.econnect.plant.TxMode(1)
	boolean isOpening(
		com.jalratro.econnect.dataformat.VariantHolder<String> message);

}
