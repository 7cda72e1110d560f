/*
 * Converts one code string into a string array, in READ transaction mode.
 */
package com.jalratro.crosslink.product.document.intf;

import com.jalratro.econnect.plant.TxMode;

public interface ProductExtCodeParser {

	@TxMode(TxMode.READ)
	public String[] parse(String code) throws Exception;

}
