/*
 * Extends CheckingReport with four COMMIT-mode operations that address reports by a gdnId and
 * gdnCode pair rather than by a single pk. Each one returns a boolean and passes text back to the
 * caller through a String holder.
 */
package com.jalratro.crosslink.logistics.delivering.homeintf;

import com.jalratro.crosslink.logistics.delivering.intf.CheckingReport;
import com.jalratro.econnect.plant.TxMode;

/**
 * <p>
 * Description: Component interface for bean: CheckingReport
 * </p>
 */
public interface CheckingReportHome extends CheckingReport {
	/**
	 * Of the four methods, only generateByGdn takes a params map. The other three receive just the
	 * identifier pair and the error holder.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean generateByGdn(java.math.BigDecimal gdnId,
			java.lang.String gdnCode,
			java.util.HashMap<String, java.lang.Object> params,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage);

	/**
	 * clearByGdn has the same parameter list as executeByGdn and reverseExecuteByGdn.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean clearByGdn(java.math.BigDecimal gdnId,
			java.lang.String gdnCode,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage);

	/**
	 * executeByGdn and reverseExecuteByGdn share one signature, so a caller can pass identical
	 * arguments to both.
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
