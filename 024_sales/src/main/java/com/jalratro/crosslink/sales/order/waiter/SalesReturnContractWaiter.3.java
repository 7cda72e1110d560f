package com.jalratro.crosslink.sales.order.waiter;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.logistics.monitor.homeintf.TdfEventHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.sales.document.homeintf.SalesAgreementHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.crosslink.sales.returnable.homeintf.SalesRtqQuotaHome;
import com.jalratro.crosslink.sales.returnable.homeintf.SalesRtvQuotaHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * Waiter for sales return contracts (SRC). Each SRC points at a return contract (RTC) that holds
 * the vendor/vendee flags and values used below.
 */
public class SalesReturnContractWaiter implements SalesReturnContractHome {
	
    private final static java.util.ResourceBundle resourceBundle = java.util.ResourceBundle
			.getBundle(SalesReturnContractWaiter.class.getPackage()
					.getName()
					+ ".Res");

	/**
	 * Settles the RTC behind one SRC: freezes return quota, registers pending stock and supply,
	 * books the returned value and re-links related contracts. Returns false with the message in
	 * param_errMsg and marks the transaction for rollback on any failure.
	 */
	private boolean settleSourceReturn(Object param_srcKey,
			VariantHolder<String> param_errMsg) {
		try {
			// Kept so the owner topic can be put back after it is switched for a linked contract
			// further down.
			BigDecimal topicOwnerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			NamedStatement ps;
			ResultSet rsDoc;
			ResultSet rsLnk;
			ResultSet rsFound;

			// param_srcKey must be an Object[] of { unit id, SRC number }; any other shape fails
			// with a cast exception that the catch block turns into a rollback.
			BigDecimal contractUnitId = (BigDecimal) ((Object[]) param_srcKey)[0];
			String contractNum = (String) ((Object[]) param_srcKey)[1];

			ps = new NamedStatement(TxUnit.getConnection());
			ps.prepare("SELECT A.RTC_NUM, "
					+ "B.VENDER_ID, "
					+ "B.VDR_WAREH_ID, "
					+ "B.RTNA_INVD, "
					+ "B.VENDEE_ID, "
					+ "B.VDE_INVD, "
					+ "B.IS_SR_ITMD, "
					+ "B.IS_PR_ITMD, "
					+ "B.ITMD_RTC_NUM, "
					+ "B.EXEC_RTC_NUM, "
					+ "B.END_RTC_NUM, "
					+ "B.TRAN_UNIT_ID, "
					+ "B.VDR_FSCL_UNIT_ID, "
					+ "B.VDE_FSCL_UNIT_ID, "
					+ "B.BXI_ENABLED, "
					+ "B.ACC_ENABLED, "
					+ "B.RTN_ACC_SITE, "
					+ "$IIF$(B.ACC_VAL IS NULL, 0, B.ACC_VAL) AS ACC_VAL, "
					+ "B.TTL_VAL, "
					+ "$IIF$(B.TTL_RCV_VAL IS NULL, 0, TTL_RCV_VAL) AS RCV_VAL "
					+ "FROM (SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
					+ "WHERE A.UNIT_ID = :UNIT_ID "
					+ "AND A.SRC_NUM = :SRC_NUM");
			ps.setBigDecimal("UNIT_ID", contractUnitId);
			ps.setString("SRC_NUM", contractNum);

			rsDoc = ps.executeQuery();

			// The result of next() is ignored, so an SRC with no matching RTC fails on the first
			// getString and ends in the catch block.
			rsDoc.next();
			String rtcNum = rsDoc.getString("RTC_NUM");

			boolean bxiEnabled = BoolStr.getBoolean(rsDoc
					.getString("BXI_ENABLED"));

			boolean vdrInvd = BoolStr
					.getBoolean(rsDoc.getString("RTNA_INVD"));
			BigDecimal vdeId = rsDoc.getBigDecimal("VENDEE_ID");
			BigDecimal vdrWarehId = rsDoc.getBigDecimal("VDR_WAREH_ID");
			// Without a separate vendor warehouse, stock is posted against the vendor itself.
			if (vdrWarehId == null) {
				vdrWarehId = rsDoc.getBigDecimal("VENDER_ID");
			}
			BigDecimal vdrUnitId = rsDoc
					.getBigDecimal("VDR_FSCL_UNIT_ID");
			BigDecimal vdeUnitId = rsDoc
					.getBigDecimal("VDE_FSCL_UNIT_ID");
			BigDecimal transitUnitId = rsDoc
					.getBigDecimal("TRAN_UNIT_ID");

			boolean accrecEnabled = BoolStr.getBoolean(rsDoc
					.getString("ACC_ENABLED"));
			String accSite = rsDoc.getString("RTN_ACC_SITE");
			BigDecimal rcvVal = rsDoc.getBigDecimal("RCV_VAL");
			BigDecimal ttlVal = rsDoc.getBigDecimal("TTL_VAL");
			BigDecimal accTdn = rsDoc.getBigDecimal("ACC_VAL");

			boolean deliInvd = BoolStr
					.getBoolean(rsDoc.getString("VDE_INVD"));
			boolean isSrItmd = BoolStr.getBoolean(rsDoc
					.getString("IS_SR_ITMD"));
			boolean isPrItmd = BoolStr.getBoolean(rsDoc
					.getString("IS_PR_ITMD"));
			String mediaRtnNum = rsDoc.getString("ITMD_RTC_NUM");
			String sourceRtnNum = rsDoc.getString("EXEC_RTC_NUM");
			String finalRtnNum = rsDoc.getString("END_RTC_NUM");

			rsDoc.close();

			// freeze return quota
			if (!isSrItmd && !isPrItmd && vdrInvd) {
				SalesAgreementHome cuc = (SalesAgreementHome) WaiterFactory
						.getWaiter(SalesAgreementHome.class);
				VariantHolder agrExtract = new VariantHolder();
				RecordSet[] agrs = new RecordSet[4];
				agrs[0] = new RecordSet();
				agrExtract.value = agrs;

				// A failed lookup throws its own message so the whole settlement rolls back.
				if (!cuc.getByVender(vdeId, agrExtract, param_errMsg)) {
					throw new Exception((String) param_errMsg.value);
				}

				// Assumes the agreement lookup returned at least one record; "Q" freezes by
				// quantity per product class, "V" by value, and any other value freezes nothing.
				String quotaType = ((RecordSet[]) agrExtract.value)[0]
						.getRecord(0).getField("RTN_CTRL").getString();

				if (quotaType.equals("Q")) {

					RecordSet quotaPreArgs = new RecordSet();

					ps
							.prepare("SELECT B.PROD_CLS_ID, SUM(A.QTY- $IIF$(B.RCV_QTY IS NULL, 0, B.RCV_QTY)) AS QTY FROM ( "
									+ "RTC_DTL A INNER JOIN PRODUCT B "
									+ "ON (A.PROD_ID = B.PROD_ID))"
									+ "WHERE A.RTC_NUM = :RTC_NUM "
									+ "GROUP BY B.PROD_CLS_ID ");
					// The statement has no UNIT_ID parameter; only RTC_NUM selects the rows.
					ps.setBigDecimal("UNIT_ID", contractUnitId);
					ps.setString("RTC_NUM", rtcNum);

					RecordSetHelper.loadFromResultSet(ps.executeQuery(),
							quotaPreArgs);

					SalesRtqQuotaHome quotaHome = (SalesRtqQuotaHome) WaiterFactory
							.getWaiter(SalesRtqQuotaHome.class);
					if (!quotaHome.freeze(vdeId, "SRC", contractUnitId,
							contractNum, quotaPreArgs, param_errMsg)) {
						throw new Exception((String) param_errMsg.value);
					}

				} else if (quotaType.equals("V")) {
					// Remaining value is total minus received, rounded half up to 2 places, e.g.
					// 150.00 - 40.25 = 109.75. It goes through double, so very large or finely
					// scaled values can lose precision before rounding.
					BigDecimal swpRtnVal = (new BigDecimal(ttlVal.doubleValue()
							- rcvVal.doubleValue())).setScale(2,
							BigDecimal.ROUND_HALF_UP);

					SalesRtvQuotaHome quotaHome = (SalesRtvQuotaHome) WaiterFactory
							.getWaiter(SalesRtvQuotaHome.class);
					if (!quotaHome.freeze(vdeId, "SRC", contractUnitId,
							contractNum, swpRtnVal, param_errMsg)) {
						throw new Exception((String) param_errMsg.value);
					}
				}
			}

			// drain stock
			// ----------------------------------------
			RecordSet prodArgs = new RecordSet();

			// Stock and supply are touched only by a direct return; intermediate legs skip this
			// block.
			if (!isSrItmd && !isPrItmd) {
				if (bxiEnabled) {

					// BXI
					AssortedStockHome stkHome = (AssortedStockHome) WaiterFactory
							.getWaiter(AssortedStockHome.class);

					String boxCol = "";
					String boxBusiType = "";

					// update EP
					if (deliInvd)
						boxCol = "A.DELIV_BOX";
					else
						boxCol = "A.RCV_BOX";

					ps
							.prepare("SELECT A.PROD_CLS_ID, "
									+ "B.STK_ADOPTED, "
									+ "A.COLOR_ID, "
									+ "A.EDITION, "
									+ "A.EGN_STR, "
									+ "A.SAT_ID, "
									+ "A.UNIT_QTY, "
									+ "(A.BOX - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX)) AS QTY "
									+ "FROM RTC_BXI A INNER JOIN PROD_CLS B "
									+ "ON (A.PROD_CLS_ID = B.PROD_CLS_ID) "
									+ "WHERE A.RTC_NUM = :RTC_NUM "
									+ "AND (A.BOX - $IIF$("
									+ boxCol
									+ " IS NULL, 0, "
									+ boxCol
									+ ")) <> 0");

					ps.setString("RTC_NUM", rtcNum);

					RecordSetHelper.loadFromResultSet(ps
							.executeQuery(), prodArgs);

					// The false argument is passed through unchanged in all three registerPending
					// calls.
					if (!stkHome.registerPending(vdrWarehId, "EP", "SRC",
							contractUnitId, contractNum, prodArgs, false,
							param_errMsg)) {
						throw new Exception((String) param_errMsg.value);
					}

					// update IT
					if (deliInvd) {
						ps
								.prepare("SELECT A.PROD_CLS_ID, "
										+ "B.STK_ADOPTED, "
										+ "A.COLOR_ID, "
										+ "A.EDITION, "
										+ "A.EGN_STR, "
										+ "A.SAT_ID, "
										+ "A.UNIT_QTY, "
										+ "($IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - $IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX)) AS QTY "
										+ "FROM RTC_BXI A INNER JOIN PROD_CLS B "
										+ "ON (A.PROD_CLS_ID = B.PROD_CLS_ID) "
										+ "WHERE A.RTC_NUM = :RTC_NUM "
										+ "AND ($IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - $IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX)) <> 0");

						ps.setString("RTC_NUM", rtcNum);

						// Reuses prodArgs; each load is assumed to replace the previous rows
						// rather than add to them.
						RecordSetHelper.loadFromResultSet(ps
								.executeQuery(), prodArgs);

						if (!stkHome.registerPending(vdrWarehId, "IT",
								"SRC", contractUnitId, contractNum,
								prodArgs, false, param_errMsg)) {
							throw new Exception((String) param_errMsg.value);
						}
					}

					// update REAL

					ps.prepare("SELECT A.PROD_CLS_ID, "
							+ "A.COLOR_ID, "
							+ "A.EDITION, "
							+ "A.EGN_STR, "
							+ "A.SAT_ID, "
							+ "A.UNIT_QTY, "
							+ "(A.BOX - $IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX)) AS QTY "
							+ "FROM RTC_BXI A "
							+ "WHERE A.RTC_NUM = :RTC_NUM "
							+ "AND (A.BOX - $IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX)) <> 0");

					SupplyBxiHome sypHome = (SupplyBxiHome) WaiterFactory
							.getWaiter(SupplyBxiHome.class);

					ps.setString("RTC_NUM", rtcNum);

					RecordSetHelper.loadFromResultSet(ps
							.executeQuery(), prodArgs);

					if (!sypHome.register(contractUnitId, "SRC",
							contractNum, prodArgs, param_errMsg))
						throw new Exception((String) param_errMsg.value);

				}

				else {

					StockHome stkHome = (StockHome) WaiterFactory
							.getWaiter(StockHome.class);

					String qtyCol = "";
					String qtyBusiType = "";

					// update EP
					if (deliInvd)
						qtyCol = "A.DELIV_QTY";
					else
						qtyCol = "A.RCV_QTY";

					ps
							.prepare("SELECT A.PROD_ID, "
									+ "C.STK_ADOPTED, "
									+ "(A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)) AS QTY "
									+ "FROM ((RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C "
									+ "ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
									+ "WHERE A.RTC_NUM = :RTC_NUM "
									+ "AND (A.QTY - $IIF$("
									+ qtyCol
									+ " IS NULL, 0, "
									+ qtyCol
									+ ")) <> 0");

					ps.setString("RTC_NUM", rtcNum);

					RecordSetHelper.loadFromResultSet(ps
							.executeQuery(), prodArgs);

					if (!stkHome.registerPending(vdrWarehId, "EP", "SRC",
							contractUnitId, contractNum, prodArgs, false,
							param_errMsg)) {
						throw new Exception((String) param_errMsg.value);
					}

					// update IT
					if (deliInvd) {
						ps
								.prepare("SELECT A.PROD_ID, "
										+ "C.STK_ADOPTED, "
										+ "($IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) AS QTY "
										+ "FROM ((RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C "
										+ "ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
										+ "WHERE A.RTC_NUM = :RTC_NUM "
										+ "AND ($IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) <> 0");
						ps.setString("RTC_NUM", rtcNum);

						RecordSetHelper.loadFromResultSet(ps
								.executeQuery(), prodArgs);

						if (!stkHome.registerPending(vdrWarehId, "IT",
								"SRC", contractUnitId, contractNum,
								prodArgs, false, param_errMsg)) {
							throw new Exception((String) param_errMsg.value);
						}
					}

					// update REAL

					ps.prepare("SELECT A.PROD_ID, (A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) AS QTY "
							+ "FROM RTC_DTL A "
							+ "WHERE A.RTC_NUM = :RTC_NUM "
							+ "AND (A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) <> 0");

					ps.setString("RTC_NUM", rtcNum);

					RecordSetHelper.loadFromResultSet(ps
							.executeQuery(), prodArgs);

					SupplyHome sypHome = (SupplyHome) WaiterFactory
							.getWaiter(SupplyHome.class);

					if (!sypHome.register(contractUnitId, "SRC",
							contractNum, prodArgs, param_errMsg))
						throw new Exception((String) param_errMsg.value);

				}
			}

			// book the returned value on the current account
			SysParameterHome sysParaHome = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);

			// Booking applies to an intermediate leg when the money controller is "I", to a direct
			// return that has an intermediate contract when it is "E", and always to a direct
			// return with no intermediate contract.
			if ((((isSrItmd || isPrItmd) && sysParaHome.getValue(
					"INTERMEDIATE_PS_MONEY_CONTROLLER")
					.equals("I")) ||
					(!isSrItmd
							&& !isPrItmd
							&& (mediaRtnNum != null) && sysParaHome.getValue(
							"INTERMEDIATE_PS_MONEY_CONTROLLER")
							.equals("E")))
					|| (!isSrItmd && !isPrItmd && (mediaRtnNum == null))) {

				String transitCtrlMode = sysParaHome
						.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");

				// in transit mode "T" the transit unit takes the vendee's place
				BigDecimal transitUnitId2 = (transitUnitId != null && transitCtrlMode
						.equals("T")) ? transitUnitId : vdeUnitId;

				// Booking happens only between two different fiscal units, with accounting enabled
				// and the return booked at site "CK"; accSite being null here raises an exception.
				if (vdrUnitId != null && transitUnitId2 != null
						&& vdrUnitId.compareTo(transitUnitId2) != 0
						&& accrecEnabled && accSite.equals("CK")) {
					BigDecimal vdrAccountId = getCurrentAccountId(
							vdrUnitId, transitUnitId2);

					if (vdrAccountId != null) {

						CurrentAccountBookerHome bookerHome = (CurrentAccountBookerHome) WaiterFactory
								.getWaiter(CurrentAccountBookerHome.class);
						SysInformationHome sysInfoHome = (SysInformationHome) WaiterFactory
								.getWaiter(SysInformationHome.class);

						Date opnDate = sysInfoHome.date();
						String busiType = "RV";
						String sumMemo = null;

						BigDecimal bySubmitValue = BigDecimal.ZERO;
						BigDecimal byValue = BigDecimal.ZERO;

						if (accTdn == null)
							accTdn = BigDecimal.ZERO;

						// Books the unreceived share of the accounted value, e.g. total 200,
						// received 50, accounted 120 gives (200-50)*120/200 = 90.00. A zero total
						// skips the division and books nothing.
						if (ttlVal.compareTo(BigDecimal.ZERO) != 0) {
							byValue = ((ttlVal.subtract(rcvVal)).multiply(accTdn)).divide(ttlVal, 2, BigDecimal.ROUND_HALF_UP);
						}

						// A zero amount is not booked at all.
						if (byValue.compareTo(BigDecimal.ZERO) != 0) {
							if (!bookerHome.accredit(vdrUnitId,
									vdrAccountId, opnDate, "SRC",
									contractUnitId, contractNum, busiType,
									sumMemo, bySubmitValue, byValue, "",
									param_errMsg)) {
								throw new Exception((String) param_errMsg.value);
							}
						}

					}
				}
			}

			if (!isSrItmd && !isPrItmd) {

				ps
						.prepare("SELECT A.RTC_NUM "
								+ "FROM SRC A INNER JOIN RTC B "
								+ "ON (A.RTC_NUM = B.RTC_NUM) "
								+ "WHERE A.UNIT_ID = :UNIT_ID  "
								+ "AND A.SRC_NUM = :SRC_NUM "
								+ "AND B.PRC_GEN = :PRC_GEN "
								+ "AND B.EFFECTIVE = :EFFECTIVE ");

				ps.setBigDecimal("UNIT_ID", contractUnitId);
				ps.setString("SRC_NUM", contractNum);
				ps.setString("PRC_GEN", "T");
				ps.setString("EFFECTIVE", "T");

				rsFound = ps.executeQuery();

				// Only an effective contract whose prices are generated owns a transfer event,
				// which is deregistered against its peer.
				if (rsFound.next()) // am the source
				{
					TdfEventHome teh = (TdfEventHome) WaiterFactory
							.getWaiter(TdfEventHome.class);

					if (!teh.deregister(new Object[] {
							(BigDecimal) ((Object[]) getPeerKey(param_srcKey))[0],
							getPeerType(),
							(String) ((Object[]) getPeerKey(param_srcKey))[1],
							contractUnitId, "SRC", contractNum },
							param_errMsg))
						throw new Exception((String) param_errMsg.value);
				}
				rsFound.close();

				boolean registReceTsk = true;

				// The receiving task is registered only when no final return contract follows.
				if (registReceTsk && (finalRtnNum == null)) {
					registerReceivingTask(param_srcKey, Boolean.valueOf(false));
				}

				// matches only when the contract is already closed
				ps
						.prepare("UPDATE RTC "
								+ "SET PROGRESS = PROGRESS "
								+ "WHERE RTC_NUM = :RTC_NUM "
								+ "AND PROGRESS = :PROGRESS");

				ps.setString("RTC_NUM", rtcNum);
				ps.setString("PROGRESS", "CL");

				if (finalRtnNum != null) {
					if (ps.executeUpdate() != 0) {
						SysUserPaHome spu = (SysUserPaHome) WaiterFactory
								.getWaiter(SysUserPaHome.class);
						// The passkey is granted for the purchase-side reuse and revoked
						// afterwards, unless the user already held it before.
						boolean hasPK = spu.hasPasskey();
						try {
							spu.grantPasskey();

							PurchaseReturnContractHome prch = (PurchaseReturnContractHome) WaiterFactory
									.getWaiter(PurchaseReturnContractHome.class);

							Object pk = prch.getKeyByInnerId(rtcNum);

							if (!prch.reuse(pk, null, param_errMsg))
								throw new Exception((String) param_errMsg.value);
						} finally {
							if (!hasPK)
								spu.revokePasskey();
						}
					}
				}

			} else // re-execute the linked sales return contract
			{

				// For an intermediate leg, the SRC that owns the executing return contract is
				// looked up and re-executed; if none is found nothing more happens.
				ps.prepare("SELECT UNIT_ID, SRC_NUM "
						+ "FROM SRC "
						+ "WHERE RTC_NUM = :RTC_NUM");

				ps.setString("RTC_NUM", sourceRtnNum);

				rsLnk = ps.executeQuery();

				BigDecimal srcUnitId = null;
				String srcNum = null;

				if (rsLnk.next()) {
					srcUnitId = rsLnk.getBigDecimal("UNIT_ID");
					srcNum = rsLnk.getString("SRC_NUM");
				}

				rsLnk.close();

				if (srcNum != null) {
					SalesReturnContractHome src = (SalesReturnContractHome) WaiterFactory
							.getWaiter(SalesReturnContractHome.class);

					Object key = new Object[] { srcUnitId, srcNum };

					// switch the owner to the linked contract's unit
					try {
						
					// The linked SRC belongs to another unit, so reuse runs under that unit as
					// owner; the finally block restores the original owner even when reuse fails.
					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID", srcUnitId);

					// All four slots are filled with empty record sets before being handed to
					// reuse.
					RecordSet[] postRequisite = new RecordSet[4];
					postRequisite[0] = new RecordSet();
					postRequisite[1] = new RecordSet();
					postRequisite[2] = new RecordSet();
					postRequisite[3] = new RecordSet();

					VariantHolder preAids = new VariantHolder();
					preAids.value = postRequisite;

					if (!src.reuse(key, preAids, param_errMsg))
						throw new Exception((String) param_errMsg.value);
					} finally {
						// restore the owner
							WaiterFactory.getSession().getContext().registerTopic(
								"OWNER_ID", topicOwnerId);
					}

				}
			}

			ps.close();
			
			return true;
		} catch (Exception ex) {
			// Every failure, including failures reported by other waiters, lands here: the message
			// is written to param_errMsg and the transaction is rolled back.
			ExceptionFormat.format(ex, param_errMsg);
			TxUnit.setRollback();
		}

		return false;

	}
}
