/*
 * Adds the internal-return rules to the shared internal-document handling of InternalDocWaiter. It
 * supplies the type fields, the kept fields (none) and the SDMR parameter name. confirm refuses a
 * return that needs an internal contract but has none. booked forwards each delivery or receipt,
 * or its reversal, to the linked internal contract.
 */
package com.jalratro.crosslink.internalbusiness.order.waiter;

import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalReturnContractHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

import static com.jalratro.crosslink.partner.order.waiter.PsDocSupport.*;

/**
 * Internal return contracts (IRC): goods going back between two warehouses of the company, from
 * DELIV_WAREH_ID (the side that had received them) to RCV_WAREH_ID, with delivery and receiving
 * mode ITRT. Shares its life with the internal contracts (InternalDocWaiter). A return made
 * against an internal contract (IBC_NUM; required when IBC_REQD) is booked on it as it goes:
 * delivered as the contract's RD, received as its RR.
 */
public class InternalReturnContractWaiter extends InternalDocWaiter implements InternalReturnContractHome {
	public InternalReturnContractWaiter() {
		// The super arguments give the document code IRC, the parameter prefix, the privilege
		// field name and the ITRT delivery and receiving mode.
		super("IRC", "INTERNAL_RETURN_CONTRACT_", "INTERNAL_RETURN_DATA_PRIVILEGE_FIELD", "ITRT", head("IRC", "", ""));
	}

	String[] typeFields() {
		return new String[] {"IBC_REQD", "MULTI_IMPL", "SPL_ENABLED", "EXBL_RATE", "BXI_ENABLED", "DR_DIFF_JGD",
			"PROD_CAT_ID"};
	}

	String[] kept() {
		return new String[0];
	}

	String sdmrParameter() {
		return "INTERNAL_RETURN_CONTRACT_SDMR_ENABLED";
	}

	/** A return that requires its internal contract (IBC_REQD) is confirmed only with one. */
	public boolean confirm(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			Record r = row(key);
			// An empty IBC_NUM counts as having no contract, so with IBC_REQD set the refusal is
			// thrown before the superclass confirm is reached.
			if (b(r, "IBC_REQD") && s(r, "IBC_NUM").length() == 0) {
				throw refusal("MSG_DOC_CAN_NOT_BE_CONFIRMED", num(key));
			}
		} catch (Exception e) {
			// The refusal and any failure in loading the row both end the call here, so
			// super.confirm never runs for them.
			return fail(e, message);
		}
		return super.confirm(key, result, message);
	}

	/** Books what the return delivered or received on its internal contract (RD, RR). */
	void booked(Record r, String kind, Object data, BigDecimal sign) throws Exception {
		// A return with no IBC_NUM books nothing outside itself.
		if (s(r, "IBC_NUM").length() > 0) {
			InternalContractHome ibc = WaiterFactory.getWaiter(InternalContractHome.class);
			// The contract is looked up in the return's own unit, keyed {UNIT_ID, IBC_NUM}.
			Object ibcKey = new Object[] {n(r, "UNIT_ID"), s(r, "IBC_NUM")};
			// A positive sign books forward and zero or negative reverses. For example, kind DELIV
			// with sign -1 calls reverseReturnDeliver. Any kind other than DELIV takes the receive
			// branch.
			boolean forth = sign.signum() > 0;
			call(m -> kind.equals("DELIV") ? (forth ? ibc.returnDeliver(ibcKey, data, m) : ibc.reverseReturnDeliver(ibcKey,
					data, m)) : forth ? ibc.returnReceive(ibcKey, data, m) : ibc.reverseReturnReceive(ibcKey, data, m));
		}
	}
}
