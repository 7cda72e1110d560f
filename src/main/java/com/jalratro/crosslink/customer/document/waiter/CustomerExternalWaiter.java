/*
 * Looks up a customer's discount rate through its external customer type and returns it as
 * EXT_DISC_RATE in a one-entry map. The owner is given as a unit id or as a hierarchy id that
 * resolves to that hierarchy's root unit. A customer without a usable mapping returns false with a
 * message, and any exception becomes a RemoteException.
 */
package com.jalratro.crosslink.customer.document.waiter;

import com.jalratro.crosslink.customer.document.homeintf.CustomerExternalHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * The values a customer of an external grade (parameter CUSTOMER_GRADES_EXTERNAL) takes from its
 * external customer type: the customer's EX_CUST_TYPE gives a grade through the external
 * customer brand map (EX_CUST_BM, for the customer's BRAND_ID) or else the external customer
 * definition (EX_CUST_DEF), and that grade's discount rate is the customer's EXT_DISC_RATE, which
 * CustomerWaiter.get lays over the customer record.
 */
public class CustomerExternalWaiter implements CustomerExternalHome {
	/**
	 * key: {customer (CUST_ID, or the owner's customer number), owner (unit id, or a unit
	 * hierarchy id for its root)}; data gets a map of field to value. False when the customer has
	 * no external type mapped to a grade.
	 */
	public boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> message) throws RemoteException {
		try {
			Object customer = ((Object[]) key)[0];
			Object owner = ((Object[]) key)[1];
			// A String owner is read as a hierarchy id and replaced by the UNIT_ID of its detail
			// row that has no OWNER_ID; any other owner must be a BigDecimal or the cast fails.
			BigDecimal ownerId = owner instanceof String ? Sql.number("SELECT UNIT_ID FROM SYS_UNIT_HIER_DTL WHERE "
				+ "UNIT_HIER_ID = :UNIT_HIER_ID AND OWNER_ID IS NULL", "UNIT_HIER_ID", owner) : (BigDecimal) owner;
			// COALESCE prefers the brand map's grade over the general definition, and the inner
			// join to CUST_GRD drops customers with neither; a BigDecimal customer matches
			// CUST_ID, anything else the personal number.
			RecordSet grade = Sql.load(null, "SELECT G.CUST_GRD, G.DISC_RATE FROM CUST A INNER JOIN SYS_PRSNL_OWNER Y ON "
				+ "(A.CUST_ID = Y.PRSNL_ID AND A.OWNER_ID = Y.OWNER_ID) LEFT OUTER JOIN EX_CUST_BM M ON (A.EX_CUST_TYPE = "
				+ "M.EX_CUST_TYPE AND A.BRAND_ID = M.BRAND_ID) LEFT OUTER JOIN EX_CUST_DEF D ON (A.EX_CUST_TYPE = "
				+ "D.EX_CUST_TYPE) INNER JOIN CUST_GRD G ON (G.CUST_GRD = COALESCE(M.CUST_GRD, D.CUST_GRD)) WHERE "
				+ "A.OWNER_ID = :OWNER_ID AND " + (customer instanceof BigDecimal ? "A.CUST_ID = :CUST" : "Y.PRSNL_NUM = :CUST"),
				"OWNER_ID", ownerId, "CUST", customer);
			// No row stands alike for an unknown customer, an unmapped type and an undefined
			// grade; all get the same unknown message.
			if (grade.recordCount() == 0) {
				message.value = Sql.unknown("EX_CUST_DEF", customer);
				return false;
			}
			HashMap<String, Object> values = new HashMap<String, Object>();
			// Only the first row's rate is used.
			values.put("EXT_DISC_RATE", grade.getRecord(0).getField("DISC_RATE").getNumber());
			data.value = values;
			return true;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e), e);
		}
	}
}
