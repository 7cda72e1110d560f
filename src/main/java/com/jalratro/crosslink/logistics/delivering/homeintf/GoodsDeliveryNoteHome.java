/*
 * Combines the GoodsDeliveryNote operations with SysTodoHome and adds eleven COMMIT-mode steps on
 * an untyped record. By name, the steps form three groups: boxUp, pick and recheck; a
 * startVehicle, stopVehicle, vehicle and reverseVehicle set; and a matching consign set. Every
 * step returns a boolean and writes text into a String holder.
 */
package com.jalratro.crosslink.logistics.delivering.homeintf;

import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * <p>
 * Description: Component interface for bean: GoodsDeliveryNote
 * </p>
 */
public interface GoodsDeliveryNoteHome extends GoodsDeliveryNote, SysTodoHome {
	/**
	 * Only boxUp takes the batch flag. Like pick, recheck and the two start methods, it also takes
	 * a unitCode.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean boxUp(java.lang.Object record, java.lang.String unitCode,
			boolean batch, VariantHolder<String> errorMessage);

	@TxMode(TxMode.COMMIT)
	public boolean pick(java.lang.Object record, java.lang.String unitCode,
			VariantHolder<String> errorMessage);

	/**
	 * recheck has the same parameters as pick.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean recheck(java.lang.Object record, java.lang.String unitCode,
			VariantHolder<String> errorMessage);

	/**
	 * startVehicle takes a unitCode, while stopVehicle, vehicle and reverseVehicle take only the
	 * record, so only the start call receives a unit code.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean startVehicle(java.lang.Object record,
			java.lang.String unitCode, VariantHolder<String> errorMessage);

	@TxMode(TxMode.COMMIT)
	public boolean stopVehicle(java.lang.Object record,
			VariantHolder<String> errorMessage);

	@TxMode(TxMode.COMMIT)
	public boolean vehicle(java.lang.Object record,
			VariantHolder<String> errorMessage);

	@TxMode(TxMode.COMMIT)
	public boolean reverseVehicle(java.lang.Object record,
			VariantHolder<String> errorMessage);

	/**
	 * The consign set mirrors the vehicle set parameter for parameter, with the unitCode again
	 * appearing only on the start method.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean startConsign(java.lang.Object record,
			java.lang.String unitCode, VariantHolder<String> errorMessage);

	@TxMode(TxMode.COMMIT)
	public boolean stopConsign(java.lang.Object record,
			VariantHolder<String> errorMessage);

	@TxMode(TxMode.COMMIT)
	public boolean consign(java.lang.Object record,
			VariantHolder<String> errorMessage);

	@TxMode(TxMode.COMMIT)
	public boolean reverseConsign(java.lang.Object record,
			VariantHolder<String> errorMessage);
}
