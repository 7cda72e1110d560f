/*
 * Adds a precheck call to the AccountBook contract; it takes a book id and an accounting date.
 */
package com.jalratro.crosslink.finance.document.homeintf;

import com.jalratro.crosslink.finance.document.intf.AccountBook;

/**
 * <p>
 * Title: AccountBook
 * </p>
 */
public interface AccountBookHome extends AccountBook {

	/**
	 * Reports back through a Boolean holder and a message holder, in addition to the boolean
	 * return.
	 */
	@com.jalratro.econnect.plant.TxMode(1)
	boolean precheck(
		java.math.BigDecimal accountBookId,
		java.util.Date accountingDate,
		com.jalratro.econnect.dataformat.VariantHolder<Boolean> succeeded,
		com.jalratro.econnect.dataformat.VariantHolder<String> message);
	
}
