/*
 * Adds markDirty, taking a BOM key and a message holder and running in commit mode, to the BOM
 * operations.
 */
package com.jalratro.crosslink.material.document.homeintf;

import com.jalratro.crosslink.material.document.intf.BOM;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

public interface BOMHome extends BOM {

	@TxMode(TxMode.COMMIT)
	public boolean markDirty(Object aBOMKey, VariantHolder<String> aMsg);
}
