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

	@TxMode(1)
	public boolean deliveryUnitChecked(Object data, VariantHolder<String> message);

	@TxMode(1)
	public boolean deliveryUnitUnchecked(Object data, VariantHolder<String> message);

	@TxMode(1)
	public boolean receivingUnitChecked(Object data, VariantHolder<String> message);

	@TxMode(1)
	public boolean receivingUnitUnchecked(Object data, VariantHolder<String> message);

	/**
	 * Every forward callback below has a reverse twin that must undo it, and both take the same
	 * key and data.
	 */
	@TxMode(1)
	public boolean deliveryUnitDelivered(Object key, Object data, VariantHolder<String> message);

	@TxMode(1)
	public boolean deliveryUnitReverseDelivered(Object key, Object data, VariantHolder<String> message);

	@TxMode(1)
	public boolean transferUnitReceived(Object key, Object data, VariantHolder<String> message);

	@TxMode(1)
	public boolean transferUnitReverseReceived(Object key, Object data, VariantHolder<String> message);

	@TxMode(1)
	public boolean transferUnitDelivered(Object key, Object data, VariantHolder<String> message);

	@TxMode(1)
	public boolean transferUnitReverseDelivered(Object key, Object data, VariantHolder<String> message);

	@TxMode(1)
	public boolean receivingUnitReceived(Object key, Object data, VariantHolder<String> message);

	@TxMode(1)
	public boolean receivingUnitReverseReceived(Object key, Object data, VariantHolder<String> message);

}
