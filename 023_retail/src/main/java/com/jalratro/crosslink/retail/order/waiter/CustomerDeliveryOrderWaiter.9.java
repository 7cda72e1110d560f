package com.jalratro.crosslink.retail.order.waiter;
import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerPaymentOrderHome;
import com.jalratro.crosslink.retail.settle.homeintf.RetailSettleHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class CustomerDeliveryOrderWaiter implements CustomerDeliveryOrderHome {

	private static final ResourceBundle messages = ResourceBundle
			.getBundle(CustomerDeliveryOrderWaiter.class.getPackage().getName()
					+ ".Res");

	/*
	 * Reverses the pick-up of a self pick-up delivery order: checks the order and
	 * the user's right, resets its progress, reverses a linked effective payment
	 * order and unlinks it.
	 */
	public boolean reversePickUp(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) {
		try {
			String cdoNum = (String) key;
			
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			// The no-op update checks the order exists as an unsuspended self pick-up order; on
			// most databases it also locks the row before it is read below.
			ns
					.prepare("UPDATE CDO SET PROGRESS = PROGRESS"
							+ " WHERE CDO_NUM = :CDO_NUM AND DELIV_WAY  = :DELIV_WAY"
							+ " AND SUSPENDED = :SUSPENDED");
			ns.setString("CDO_NUM", cdoNum);
			ns.setString("DELIV_WAY", "S");
			ns.setString("SUSPENDED", "F");

			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat
						.format(messages
								.getString("MSG_DOC_CAN_NOT_REVERSE_PICK_UP"),
								(Object[]) new Object[] {
										DataModel.getDefault().getCaption(
												"CDO"), cdoNum }));
			} else {
				ns
						.prepare("SELECT A.FSCL_DATE, A.DELIV_WAREH_ID, A.DELIV_FSCL_UNIT_ID, "
								+ "A.FCH_SHOP_ID, A.CPO_NUM, A.DELIV_WAY, B.RCC_ID FROM (CDO A INNER JOIN CUO B "
								+ "ON (A.CUO_NUM = B.CUO_NUM)) WHERE A.CDO_NUM = :CDO_NUM");
				ns.setString("CDO_NUM", cdoNum);
				ResultSet rs = ns.executeQuery();
				// The result of next() is not checked: the row was just matched by the update, but
				// an order with no CUO row would fail on the first read.
				rs.next();

				java.sql.Date fsclDate = rs.getDate("FSCL_DATE");
				String cpoNum = rs.getString("CPO_NUM");
				BigDecimal delivWarehShopId = rs.getBigDecimal("DELIV_WAREH_ID"); 
				BigDecimal fchShopId = rs.getBigDecimal("FCH_SHOP_ID"); 
				String rccId = rs.getString("RCC_ID");
				BigDecimal delivFsclUnitId = rs.getBigDecimal("DELIV_FSCL_UNIT_ID"); 
				rs.close();

				// check that the user may reverse the pick-up for the shop
				SysUserPaHome SysUserPaHome = (SysUserPaHome) WaiterFactory
						.getWaiter(SysUserPaHome.class);

				// Permission is checked against the ordering shop, not the delivering warehouse.
				if (!SysUserPaHome.validate((String) null,
						"CUSTOMER_DELIVERY_ORDER_REVERSE_PICK_UP", fchShopId,
						message)) {
					throw new Exception(message.value);
				}

				// Only an order in progress PK that is neither cancelled nor suspended can be
				// reversed; zero rows updated means another step has already moved it.
				ns
						.prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS"
								+ " WHERE CDO_NUM = :CDO_NUM AND DELIV_WAY  = :DELIV_WAY AND PROGRESS = :PROGRESS AND FCH_CNCLD = :FCH_CNCLD"
								+ " AND SUSPENDED = :SUSPENDED");
				ns.setString("CDO_NUM", cdoNum);
				ns.setString("DELIV_WAY", "S");
				ns.setString("PROGRESS", "PK");

				// The progress it returns to depends on where it shipped from: the ordering shop
				// goes back to UT or CK by the parameter, another warehouse to TA.
				if (delivWarehShopId.compareTo(fchShopId) == 0) // delivered from the ordering shop itself
				{
					SysParameterHome home = (SysParameterHome) WaiterFactory
							.getWaiter(SysParameterHome.class);

					String parmValue = home
							.getValue("CUSTOMER_DELIVERY_ORDER_UNDERTAKE_CONTROL");

					// A missing parameter, or any value other than M or O, gives CK.
					if (parmValue != null
							&& (parmValue.equals("M") || parmValue
									.equals("O")))
						ns
								.setString(
										"NEW_PROGRESS",
										"UT");
					else
						ns.setString("NEW_PROGRESS",
								"CK");
				} else
					ns.setString("NEW_PROGRESS",
							"TA");

				ns.setString("FCH_CNCLD", "F");
				ns.setString("SUSPENDED", "F");

				if (ns.executeUpdate() == 0) {
					throw new IllogicException(
							MessageFormat
									.format(
											messages
													.getString("MSG_DOC_CAN_NOT_REVERSE_PICK_UP"),
											(Object[]) new Object[] {
													DataModel.getDefault()
															.getCaption("CDO"),
													cdoNum }));
				} else {
					// The fiscal-date status is checked only when the ordering shop delivered
					// itself; on failure the thrown exception rolls back the progress change.
					if (fchShopId.compareTo(delivWarehShopId) == 0) {
						boolean fsclDateChkep = ((RetailSettleHome) WaiterFactory.
								getWaiter(RetailSettleHome.class)).
								checkStatus(rccId, delivFsclUnitId, fsclDate, message);
								
						if (fsclDateChkep == false) {
							throw new Exception(message.value);
						}
					}

					// A null or empty payment order number means there is nothing to reverse or
					// unlink.
					if (cpoNum != null && cpoNum.length() > 0) {
						CustomerPaymentOrderHome cpoHome = (CustomerPaymentOrderHome) WaiterFactory
								.getWaiter(CustomerPaymentOrderHome.class);

						// The holder is filled with two empty record sets, and the code reads
						// record 0 of the first, so the payment order must have a header record.
						VariantHolder orderObj = new VariantHolder();
						orderObj.value = new RecordSet[] { new RecordSet(),
								new RecordSet() };

						if (!cpoHome.get(cpoNum, orderObj, message)) {
							throw new Exception(message.value);
						} else {
							String effective = ((RecordSet[]) orderObj.value)[0]	
									.getRecord(0).getField("EFFECTIVE")
									.getString();

							// Only an effective payment order is reversed; either way the link is
							// cleared below.
							if (BoolStr.getBoolean(effective)
									&& !cpoHome.reverse(cpoNum,
											new HashMap<String, Object>(), null,
											new VariantHolder(), message))
								throw new Exception(message.value);
						}

						ns.prepare("UPDATE CDO SET CPO_NUM = NULL "
								+ "WHERE CDO_NUM = :CDO_NUM");
						ns.setString("CDO_NUM", cdoNum);
						ns.executeUpdate();
					}

					// The second argument is true when another warehouse delivered, matching the
					// TA branch above.
					reverseDelivery(cdoNum, fchShopId.compareTo(delivWarehShopId) != 0, true);
					ns.close();
					
					WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName()
							+ ".reversePickUp", key);
					// With no result holder it reports success without reloading the order.
					return result == null ? true
							: ((CustomerDeliveryOrderHome) WaiterFactory
									.getWaiter(CustomerDeliveryOrderHome.class))
									.get(key, result, message);
				}
			}
		} catch (Exception e) {
			// Every failure, including a permission or settle check, rolls back the whole
			// transaction and returns false with the text in message.
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}
}
