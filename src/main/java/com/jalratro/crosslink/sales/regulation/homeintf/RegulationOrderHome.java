/*
 * Declares the server-side contract for a regulation order by joining the remote RegulationOrder
 * operations and SysTodoHome, then adding unit-level callbacks. Each callback is annotated
 * TxMode.COMMIT, returns a boolean outcome and reports text through a VariantHolder<String>. This
 * is the same holder pattern SalesRtRateFrame.listEntity reads after a false return.
 */
package com.jalratro.crosslink.sales.regulation.homeintf;

import com.jalratro.crosslink.sales.regulation.intf.RegulationOrder;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * Server-side extension that also exposes to-do handling, plus per-unit callbacks for checking,
 * delivery and receipt.
 */
public interface RegulationOrderHome extends RegulationOrder, SysTodoHome {

	/**
	 * The checked and unchecked callbacks take only data and the message holder. The delivered and
	 * received callbacks further down also take a key.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean deliveryUnitChecked(Object data, VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	public boolean deliveryUnitUnchecked(Object data, VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	public boolean receivingUnitChecked(Object data, VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	public boolean receivingUnitUnchecked(Object data, VariantHolder<String> message);

	/**
	 * Every forward callback below has a reverse twin that must undo it, and both take the same
	 * key and data.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean deliveryUnitDelivered(Object key, Object data, VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	public boolean deliveryUnitReverseDelivered(Object key, Object data, VariantHolder<String> message);

	/**
	 * Transfer units get both a received pair and a delivered pair. Delivery units only deliver,
	 * and receiving units only receive.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean transferUnitReceived(Object key, Object data, VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	public boolean transferUnitReverseReceived(Object key, Object data, VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	public boolean transferUnitDelivered(Object key, Object data, VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	public boolean transferUnitReverseDelivered(Object key, Object data, VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	public boolean receivingUnitReceived(Object key, Object data, VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	public boolean receivingUnitReverseReceived(Object key, Object data, VariantHolder<String> message);

}
