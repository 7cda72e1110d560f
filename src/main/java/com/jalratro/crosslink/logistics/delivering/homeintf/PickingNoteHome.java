/*
 * Extends PickingNote with four COMMIT-mode operations that address picking notes by a gdnId and
 * gdnCode pair instead of a pk. Their signatures match the GDN-keyed methods of CheckingReportHome
 * one for one.
 */
package com.jalratro.crosslink.logistics.delivering.homeintf;

import com.jalratro.crosslink.logistics.delivering.intf.PickingNote;
import com.jalratro.econnect.plant.TxMode;

/**
 * <p>
 * Description: Component interface for bean: PickingNote
 * </p>
 */
public interface PickingNoteHome extends PickingNote {
	/**
	 * generateByGdn is the only method here that takes a params map.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean generateByGdn(java.math.BigDecimal gdnId,
			java.lang.String gdnCode,
			java.util.HashMap<String, java.lang.Object> params,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage);

	@TxMode(TxMode.COMMIT)
	public boolean clearByGdn(java.math.BigDecimal gdnId,
			java.lang.String gdnCode,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage);

	/**
	 * executeByGdn and reverseExecuteByGdn share one signature, as does clearByGdn.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean executeByGdn(java.math.BigDecimal gdnId,
			java.lang.String gdnCode,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage);

	@TxMode(TxMode.COMMIT)
	public boolean reverseExecuteByGdn(java.math.BigDecimal gdnId,
			java.lang.String gdnCode,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage);
}
