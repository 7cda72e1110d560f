package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.customer.point.homeintf.PointAccountBookerHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;

public class CustomerDeliveryOrderWaiter implements CustomerDeliveryOrderHome {

	private static final ResourceBundle messages = ResourceBundle
	.getBundle(CustomerDeliveryOrderWaiter.class.getPackage()
			.getName()
			+ ".Res");

	// Reverses a customer delivery order, including its account, brand and point postings.
	private void reverseDelivery(String cdoNum, boolean pFuncAdmeasure,
			boolean pFuncRcofBal) throws Exception {
		NamedStatement ps = new NamedStatement(TxUnit.getConnection());
		ps
		.prepare("SELECT A.FSCL_DATE, A.DELIV_FSCL_UNIT_ID, A.CUO_NUM, A.PNT_PS, "
				+ "B.UNIT_ID AS CUO_UNIT_ID, B.CUST_ID, B.CUST_OWNER_ID, B.CARD_NUM, A.TTL_DELIV_VAL, B.AP_TH_RATE FROM "
				+ "(CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) WHERE A.CDO_NUM = :CDO_NUM");

		ps.setString("CDO_NUM", cdoNum);

		ResultSet rs = ps.executeQuery();
		// The order must exist and join a CUO row. With no row, the reads below fail rather than
		// returning defaults.
		rs.next();

		BigDecimal delivFscalUnitId = rs.getBigDecimal("DELIV_FSCL_UNIT_ID");
		String cuoNum = rs.getString("CUO_NUM");
		BigDecimal pntPs = rs.getBigDecimal("PNT_PS");
		// Customer information
		BigDecimal cuoUnitId = rs.getBigDecimal("CUO_UNIT_ID");
		BigDecimal custId = rs.getBigDecimal("CUST_ID");
		BigDecimal custOwnerId = rs.getBigDecimal("CUST_OWNER_ID");
		java.sql.Date fscalDate = rs.getDate("FSCL_DATE");
		String cardNum = rs.getString("CARD_NUM");
		BigDecimal ttlDelivVal = rs.getBigDecimal("TTL_DELIV_VAL");
		BigDecimal apThRate = rs.getBigDecimal("AP_TH_RATE");
		rs.close();

		if (pFuncRcofBal) {
			// Reverse customer purchase balance
			BigDecimal apThBal = ttlDelivVal
					.multiply((apThRate == null ? BigDecimal.ZERO : apThRate));
			// Only a non-zero product is rescaled to 2 decimals. A zero result is bound with
			// whatever scale the multiplication gave.
			if (apThBal.compareTo(BigDecimal.ZERO) != 0) {
				apThBal = apThBal
						.setScale(2, BigDecimal.ROUND_HALF_UP);
			}

			// Adds the delivered value back to both balances, undoing what the delivery took from
			// them.
			ps
			.prepare("UPDATE CUO SET AP_BAL = AP_BAL + :AP_BAL, AP_TH_BAL = AP_TH_BAL + :AP_TH_BAL WHERE CUO_NUM = :CUO_NUM ");
			ps.setString("CUO_NUM", cuoNum);
			ps.setBigDecimal("AP_BAL", ttlDelivVal);
			ps.setBigDecimal("AP_TH_BAL", apThBal);
			ps.executeUpdate();

			// Reverse take away
			RecordSet toInv = new RecordSet();
			// Quantities and values are negated so that reverseTakeAway receives reversal amounts
			// rather than delivery amounts.
			ps
			.prepare("SELECT A.PROD_ID, -A.DELIV_QTY AS QTY, -A.DELIV_VAL AS VAL FROM "
					+ "(CDO_DTL A INNER JOIN CDO B ON (A.CDO_NUM = B.CDO_NUM)) WHERE A.CDO_NUM = :CDO_NUM");
			ps.setString("CDO_NUM", cdoNum);
			RecordSetHelper.loadFromResultSet(ps.executeQuery(), toInv);

			RecordSet toInvUid = new RecordSet();
			ps
			.prepare("SELECT A.PROD_UID, A.PROD_ID, -A.QTY FROM "
					+ "(CDO_UID A INNER JOIN CDO B ON (A.CDO_NUM = B.CDO_NUM)) WHERE A.CDO_NUM = :CDO_NUM");
			ps.setString("CDO_NUM", cdoNum);
			RecordSetHelper.loadFromResultSet(ps.executeQuery(), toInvUid);

			CustomerOrderHome cuoHome = (CustomerOrderHome) WaiterFactory
			.getWaiter(CustomerOrderHome.class);
			VariantHolder errMsg = new VariantHolder();
			// The take-away reversal is skipped when the CDO has no customer order number. A false
			// return aborts the whole reversal with the returned message.
			if (cuoNum != null
					&& cuoNum.length() > 0
					&& !cuoHome.reverseTakeAway(cuoNum, new RecordSet[] {
							toInv, toInvUid }, errMsg)) {
				throw new Exception((String) errMsg.value);
			}

			// Reverse cumulative balance
			SysParameterHome sysParaHome = (SysParameterHome) WaiterFactory
			.getWaiter(SysParameterHome.class);
			boolean customerBrandControl = BoolStr.getBoolean(sysParaHome
					.getValue("CUSTOMER_BRAND_CONTROL"));
			// Cumulative totals, points and brand stats are reversed only for a real customer,
			// never for the GLOBAL_ID placeholder.
			if (custId != null && custId.compareTo(Global.GLOBAL_ID) != 0) {
				String ratingPntSrc = sysParaHome
				.getValue("CUSTOMER_RATING_POINT_SOURCE");
				Date now = ((SysInformationHome) WaiterFactory
						.getWaiter(SysInformationHome.class)).now();
				ps
				.prepare("UPDATE CUST SET CST_ADD_UP = CST_ADD_UP + :CST_ADD_UP, RATING_PNT = $IIF$(RATING_PNT IS NULL, 0, RATING_PNT) + :RATING_PNT, LAST_TX_VAL = :LAST_TX_VAL, LAST_TX_DATE = :LAST_TX_DATE WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");
				ps.setBigDecimal("CST_ADD_UP", ttlDelivVal.negate());
				// Rating points fall only when CUSTOMER_RATING_POINT_SOURCE is "CST_ADD_UP",
				// compared case-insensitively. Otherwise zero is added. A missing parameter makes
				// this call fail.
				ps.setBigDecimal("RATING_PNT",
						ratingPntSrc.equalsIgnoreCase("CST_ADD_UP") ? ttlDelivVal
								.negate()
								: BigDecimal.ZERO);
				ps.setBigDecimal("LAST_TX_VAL", ttlDelivVal.negate());
				ps.setDate("LAST_TX_DATE", new java.sql.Date(now.getTime()));
				ps.setBigDecimal("CUST_ID", custId);
				ps.setBigDecimal("OWNER_ID", custOwnerId);
				int rows = ps.executeUpdate();
				// Brand totals are touched only when exactly one customer row matched and brand
				// control is on.
				if (rows == 1 && customerBrandControl) {
					ps
					.prepare("SELECT BRAND_ID, VAL, PNT_PS FROM CDO_BRAND WHERE CDO_NUM = :CDO_NUM");
					ps.setString("CDO_NUM", cdoNum);
					RecordSet cdoBrand = new RecordSet();
					RecordSetHelper.loadFromResultSet(ps.executeQuery(),
							cdoBrand);
					if (cdoBrand.recordCount() > 0) {
						ps
						.prepare("UPDATE CUST_BRAND SET CST_ADD_UP = CST_ADD_UP + :CST_ADD_UP, RATING_PNT = $IIF$(RATING_PNT IS NULL, 0, RATING_PNT) + :RATING_PNT, LAST_TX_VAL = :LAST_TX_VAL, LAST_TX_DATE = :LAST_TX_DATE WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID AND BRAND_ID = :BRAND_ID");
						// Customer and owner are bound once and reused for every brand row in the
						// loop.
						ps.setBigDecimal("CUST_ID", custId);
						ps.setBigDecimal("OWNER_ID", custOwnerId);
						for (int i = 0; i < cdoBrand.recordCount(); i++) {
							Record rcd = cdoBrand.getRecord(i);
							BigDecimal val = rcd.getField("VAL").getNumber()
							.negate();
							// Brands with zero value are skipped, so their LAST_TX_VAL and
							// LAST_TX_DATE stay as they were.
							if (val.compareTo(BigDecimal.ZERO) != 0) {
								ps.setBigDecimal("CST_ADD_UP", val);
								ps.setBigDecimal("RATING_PNT",
										ratingPntSrc.equalsIgnoreCase("CST_ADD_UP") ? val
												: BigDecimal.ZERO);
								ps.setBigDecimal("LAST_TX_VAL", val);
								ps.setDate("LAST_TX_DATE", new java.sql.Date(
										now.getTime()));
								ps.setString("BRAND_ID", rcd
										.getField("BRAND_ID").getString());
								ps.executeUpdate();
							}
						}
					}
				}

				if (pntPs != null && pntPs.compareTo(BigDecimal.ZERO) != 0) {
					// Reverse point
					PointAccountBookerHome pabHome = (PointAccountBookerHome) WaiterFactory
					.getWaiter(PointAccountBookerHome.class);
					// The document owner comes from the session context, not from the order row.
					BigDecimal docOwnerId = (BigDecimal) WaiterFactory
							.getSession().getContext().getTopic("OWNER_ID");
					if (customerBrandControl) {
						ps
						.prepare("SELECT * FROM CDO_BRAND WHERE CDO_NUM = :CDO_NUM");
						ps.setString("CDO_NUM", cdoNum);
						RecordSet cdoBrand = new RecordSet();
						RecordSetHelper.loadFromResultSet(ps.executeQuery(),
								cdoBrand);
						ArrayList<String> brandIds = new ArrayList<String>();
						ArrayList pointPss = new ArrayList();
						for (int i = 0; i < cdoBrand.recordCount(); i++) {
							Record rcd = cdoBrand.getRecord(i);
							// Only brands with non-zero points are collected. brandIds and
							// pointPss stay index-aligned, so the nth id goes with the nth amount.
							if (rcd.getField("PNT_PS").getNumber().compareTo(
									BigDecimal.ZERO) != 0) {
								brandIds.add(rcd.getField("BRAND_ID")
										.getString());
								pointPss.add(rcd.getField("PNT_PS").getNumber()
										.negate());
							}
						}
						// With brand control on and no brand carrying points, no point booking
						// happens even though PNT_PS is non-zero.
						if (brandIds.size() > 0) {
							if (!pabHome.updateBrandsBalance(cuoUnitId, custId,
									custOwnerId, delivFscalUnitId, fscalDate,
									cardNum, "CDO", docOwnerId, cdoNum,
									(String[]) brandIds
											.toArray(new String[] {}),
											(BigDecimal[]) pointPss
											.toArray(new BigDecimal[] {}),
											null, "", errMsg)) {
								throw new Exception((String) errMsg.value);
							}
						}
					} else {
						if (!pabHome.updateBalance(cuoUnitId, custId,
								custOwnerId, null, delivFscalUnitId, fscalDate,
								cardNum, "CDO", docOwnerId, cdoNum, pntPs
								.negate(), BigDecimal.ZERO, "", errMsg)) {
							throw new Exception((String) errMsg.value);
						}
					}
				}
				// Delete sales stats for brands in the CDO
				ps.prepare("DELETE FROM CDO_BRAND WHERE CDO_NUM = :CDO_NUM");
				ps.setString("CDO_NUM", cdoNum);
				ps.executeUpdate();
			}

			// Mark exec and extr statuses as null
			ps
			.prepare("UPDATE CDO SET EXTR_ID = NULL, EXEC_TIME = NULL, STL_TH_VAL = 0 WHERE CDO_NUM = :CDO_NUM");
			ps.setString("CDO_NUM", cdoNum);
			// Zero updated rows means the CDO row is gone, so the reversal is refused.
			if (ps.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(messages
						.getString("MSG_DOC_CAN_NOT_REVERSE_COMPLETE"),
						new Object[] { DataModel.getDefault().getCaption(
								"CDO"), cdoNum }));
			}
		}

		// This count must run before DELIV_QTY is set to NULL below. After that reset, QTY <>
		// DELIV_QTY compares against NULL, matches no line, and postAdmeasure would never be
		// triggered.
		ps
		.prepare("SELECT COUNT(*) AS CNT FROM CDO_DTL WHERE CDO_NUM = :CDO_NUM AND QTY <> DELIV_QTY");
		ps.setString("CDO_NUM", cdoNum);
		ResultSet rs1 = ps.executeQuery();
		int cnt = 0;
		if (rs1.next()) {
			cnt = rs1.getInt("CNT");
		}
		rs1.close();

		// In admeasure mode, delivered quantities, values and UID rows are kept.
		if (!pFuncAdmeasure) {
			// Reset delivered quantities, values and unique ids
			ps
			.prepare("UPDATE CDO_DTL SET DELIV_QTY = NULL, DELIV_VAL = NULL WHERE CDO_NUM = :CDO_NUM");
			ps.setString("CDO_NUM", cdoNum);
			ps.executeUpdate();

			ps.prepare("DELETE FROM CDO_UID WHERE CDO_NUM = :CDO_NUM");
			ps.setString("CDO_NUM", cdoNum);
			ps.executeUpdate();

			ps
			.prepare("UPDATE CDO SET TTL_DELIV_QTY = NULL, TTL_DELIV_VAL = NULL WHERE CDO_NUM = :CDO_NUM");
			ps.setString("CDO_NUM", cdoNum);
			// As above, a missing CDO row stops the reversal.
			if (ps.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(messages
						.getString("MSG_DOC_CAN_NOT_REVERSE_COMPLETE"),
						new Object[] { DataModel.getDefault().getCaption(
								"CDO"), cdoNum }));
			}
		}
		ps.close();

		// Re-admeasures the customer order only when at least one line had QTY different from
		// DELIV_QTY before any reset. This runs after ps is closed and uses its own error holder.
		if (cnt > 0) {
			CustomerOrderHome cuoHome = (CustomerOrderHome) WaiterFactory
			.getWaiter(CustomerOrderHome.class);
			VariantHolder errMsg = new VariantHolder();
			if (!cuoHome.postAdmeasure(cuoNum, null, false, errMsg)) {
				throw new Exception((String) errMsg.value);
			}
		}
	}

}
