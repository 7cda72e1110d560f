/*
 * Declares a home interface that joins the contract, delivery, receiving and to-do interfaces and
 * adds contract operations that each take a record key, return a success flag and report failure
 * text through a VariantHolder<String>; each added method carries TxMode(1).
 */
package com.jalratro.crosslink.internalbusiness.order.homeintf;

import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.logistics.delivering.homeintf.DocDeliverable;
import com.jalratro.crosslink.logistics.receiving.homeintf.DocReceivable;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * Implementers must satisfy all four extended interfaces besides these methods.
 */
public interface InternalContractHome extends InternalContract,
		DocDeliverable, DocReceivable, SysTodoHome {
	@TxMode(1)
	boolean startAdmeasure(Object key, VariantHolder<String> errMsg);

	@TxMode(1)
	boolean stopAdmeasure(Object key, VariantHolder<String> errMsg);

	@TxMode(1)
	boolean admeasure(Object key, Object admeasureOption, VariantHolder<String> errMsg);

	/**
	 * Each reverse method takes the same parameter types as its forward counterpart.
	 */
	@TxMode(1)
	boolean reverseAdmeasure(Object key, Object admeasureOption,
			VariantHolder<String> errMsg);

	/**
	 * Three boolean switches come in addition to the option that admeasure takes.
	 */
	@TxMode(1)
	boolean postAdmeasure(Object key, Object admeasureOption, boolean check,
			boolean checkBringForward, boolean isAdmeasures, VariantHolder<String> errMsg);

	@TxMode(1)
	boolean renew(Object key, Object renewOption, VariantHolder<String> errMsg);

	@TxMode(1)
	boolean reverseRenew(Object key, Object renewOption, VariantHolder<String> errMsg);

	/**
	 * Options are typed Object, so callers must pass what the implementation expects.
	 */
	@TxMode(1)
	boolean returnDeliver(Object key, Object renewOption, VariantHolder<String> errMsg);

	@TxMode(1)
	boolean reverseReturnDeliver(Object key, Object renewOption,
			VariantHolder<String> errMsg);

	@TxMode(1)
	boolean returnReceive(Object key, Object renewOption, VariantHolder<String> errMsg);

	@TxMode(1)
	boolean reverseReturnReceive(Object key, Object renewOption,
			VariantHolder<String> errMsg);
}
