/*
 * Serves a document held in table CRA, with payment lines in CRA_PPY and CRA_SPY and a step
 * history in CRA_FLOW, and moves it through its PROGRESS values with guarded UPDATE statements.
 * Each state-changing method validates the user's permission with SysUserPaHome. Apart from add,
 * each runs an UPDATE whose WHERE clause demands the expected PROGRESS, SUSPENDED and CANCELLED
 * values and treats a wrong affected-row count as a refusal; most then write an audit entry and,
 * when a record holder is given, reload the document through get. The forward path add (PG),
 * confirm (CN), check (CK), process in mode R (RP) and settle (RT) is undone by redo, uncheck,
 * unprocess and unsettle, while suspend, resume and abolish work on the flag columns. check,
 * uncheck, settle and unsettle post payment lines through bookPayments, negating amounts for
 * reversals, and all of the work runs on the TxUnit connection, with failures in the
 * state-changing methods flagging the transaction for rollback.
 */
package com.jalratro.crosslink.retail.repair.waiter;

import com.jalratro.crosslink.customer.deposit.homeintf.DepositAccountBookerHome;
import com.jalratro.crosslink.customer.point.homeintf.PointAccountBookerHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.retail.cashbook.homeintf.ShopCashBookerHome;
import com.jalratro.crosslink.retail.config.homeintf.PaymentModeHome;
import com.jalratro.crosslink.retail.counter.homeintf.CashierCashBookerHome;
import com.jalratro.crosslink.retail.document.homeintf.ShopHome;
import com.jalratro.crosslink.retail.repair.homeintf.CustomerRepairApplicationHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocumentCalculator;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;

/** 售后报修单服务端实现
 */
public class CustomerRepairApplicationWaiter implements
		CustomerRepairApplicationHome {

	/** 本包的资源包
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle(CustomerRepairApplicationWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Inserts a new document from three delta sets: the header, the CRA_PPY lines and the CRA_SPY
	 * lines. The (shopId, craNum) pair it settles on is handed back in foreignDeltas so the client
	 * learns the assigned key. The saved sets are returned in savedDeltas.
	 */
	public boolean add(Object key, Object deltas,
			VariantHolder<Object> foreignDeltas,
			VariantHolder<Object> savedDeltas,
			VariantHolder<String> diagnosis) throws RemoteException {
		try {
			// deltas must be a DeltaRecordSet array with at least three slots. Slot 1 is
			// dereferenced without a null check, while slot 2 may be null and is then skipped.
			DeltaRecordSet header = ((DeltaRecordSet[]) deltas)[0];
			DeltaRecordSet ppy = ((DeltaRecordSet[]) deltas)[1];
			DeltaRecordSet spy = ((DeltaRecordSet[]) deltas)[2];

			// The header must hold exactly one record in state 1. Otherwise the
			// IllegalArgumentException lands in the catch below, so the call returns false rather
			// than throwing.
			if (header.recordCount() != 1
					|| header.getState(0) != 1)
				throw new IllegalArgumentException();

			// The shop is taken from the header record, not from the key, and it drives both the
			// permission check and the number sequence.
			BigDecimal shopId = header.getNewRecord(0).getField("SHOP_ID")
					.getNumber();

			// validate fills diagnosis when it refuses. Rethrowing that text sends the refusal
			// through the common catch, which also flags rollback.
			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(null,
					"CUSTOMER_REPAIR_APPLICATION_ADD", shopId,
					diagnosis)) {
				throw new Exception(diagnosis.value);
			}

			// Only element 1 of the key is read. Example: a null key, or a key whose element 1 is
			// null or "", fetches a fresh number from SysRefNumberHome for this shop, while {x,
			// "A7"} keeps "A7".
			String craNum = key != null && ((Object[]) key)[1] != null
					&& ((Object[]) key)[1].toString().length() != 0 ? (String) ((Object[]) key)[1]
					: (String) WaiterFactory
							.getWaiter(SysRefNumberHome.class).fetch(
							"CRA_NUM",
							shopId, 1);

			foreignDeltas.value = new Object[] { shopId, craNum };

			// A single server-side timestamp feeds DOC_DATE, OPEN_FSCL_DATE and OP_TIME so that
			// they agree. The two dates are filled only when the client left them null.
			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();

			if (header.getNewRecord(0).getField("DOC_DATE").isNull())
				header.getNewRecord(0).getField("DOC_DATE").setDate(now);

			if (header.getNewRecord(0).getField("OPEN_FSCL_DATE").isNull())
				header.getNewRecord(0).getField("OPEN_FSCL_DATE").setDate(now);

			// A new document starts at step 0, where no CRA_FLOW row matches, so the header query
			// treats the creating unit as the one on duty. The operator columns are overwritten
			// from the session context whatever the client sent.
			header.getNewRecord(0).getField("CUR_STEP_NUM").setNumber(
					BigDecimal.ZERO);
			header.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			header
					.getNewRecord(0)
					.getField("OPR_NUM")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NUMBER"));
			header.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			header.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			// These are the initial flags: not effective, PROGRESS PG, not suspended and not
			// cancelled. PG is the state that confirm and modify require.
			header.getNewRecord(0).getField("EFFECTIVE").setString("F");
			header.getNewRecord(0).getField("PROGRESS").setString("PG");
			header.getNewRecord(0).getField("SUSPENDED").setString("F");
			header.getNewRecord(0).getField("CANCELLED").setString("F");

			// One ResolveHelper is reused for all three saves. Only table and childTables are
			// switched between saves, so the foreignKeyValues map set below stays in place for the
			// detail saves as well.
			ResolveHelper resolve = new ResolveHelper();
			resolve.db = TxUnit.getConnection();
			resolve.table = "CRA";
			resolve.childTables = new String[] { "CRA_PPY",
					"CRA_SPY" };
			resolve.option = 1;

			HashMap<String, Object> fkvs = new HashMap<String, Object>();
			fkvs.put("SHOP_ID", shopId);
			fkvs.put("CRA_NUM", craNum);
			resolve.foreignKeyValues = fkvs;

			// The omitted columns are the ones later steps write: CHKR_ID and CHK_TIME in check,
			// the REP_ columns in process, and CLS_FSCL_DATE, STL_VAL, STLR_ID and STL_TIME in
			// settle.
			resolve.omitFields = new String[] { "CLS_FSCL_DATE", "REP_RSLT",
					"REP_TYPE", "REP_DESC", "REP_FEE", "STL_VAL", "CHKR_ID",
					"CHK_TIME", "STLR_ID", "STL_TIME" };

			resolve.save(header);

			// Each detail set is saved only when it has records, and always after the header save.
			if (ppy.recordCount() > 0) {
				resolve.table = "CRA_PPY";
				resolve.childTables = null;

				resolve.save(ppy);
			}

			if (spy != null && spy.recordCount() > 0) {
				resolve.table = "CRA_SPY";
				resolve.childTables = null;

				resolve.save(spy);
			}

			// The saved sets are copied into fresh DeltaRecordSets in input order. Slot 2 stays an
			// empty set when spy is null, so the caller always receives three non-null slots.
			DeltaRecordSet[] sd = new DeltaRecordSet[] { new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet() };

			RecordSetHelper.saveToDeltaRecordSet(header, sd[0]);
			RecordSetHelper.saveToDeltaRecordSet(ppy, sd[1]);
			if (spy != null)
				RecordSetHelper.saveToDeltaRecordSet(spy, sd[2]);
			savedDeltas.value = sd;

			return true;
		} catch (Exception e) {
			// Every failure ends here, including the IllegalArgumentException for a malformed
			// header. The message is formatted into diagnosis, the transaction unit is flagged for
			// rollback, and false is returned.
			ExceptionFormat.format(e, diagnosis);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a confirmed document from CN to CK and makes it effective. It stamps the current user
	 * as checker and copies the shop's FSCL_UNIT_ID onto the document. It then posts the CRA_PPY
	 * lines through bookPayments using the stored OPEN_FSCL_DATE, recalculates PP_TH_VAL and
	 * writes an audit entry.
	 */
	public boolean check(Object key, VariantHolder<Object> record,
			VariantHolder<String> diagnosis) throws RemoteException {
		try {
			// key is an Object array {SHOP_ID, CRA_NUM}. Every method that takes a key reads it
			// this way except add, which takes the shop from the header record.
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String craNum = (String) ((Object[]) key)[1];

			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(null,
					"CUSTOMER_REPAIR_APPLICATION_CHECK",
					shopId, diagnosis))
				throw new Exception(diagnosis.value);

			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			// The session's OWNER_ID is the booking unit that bookPayments passes to precheck and
			// to every balance service.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			VariantHolder<Object> shop = new VariantHolder<Object>();
			// Only slot 0 of the six-slot array gets a RecordSet. After ShopHome.get succeeds,
			// FSCL_UNIT_ID is read from the first record of that slot.
			RecordSet[] shopSets = new RecordSet[6];
			shopSets[0] = new RecordSet();
			shop.value = shopSets;
			if (!WaiterFactory.getWaiter(ShopHome.class).get(shopId,
					shop, diagnosis))
				throw new Exception(diagnosis.value);
			BigDecimal fsclUnitId = ((RecordSet[]) shop.value)[0].getRecord(0)
					.getField("FSCL_UNIT_ID").getNumber();

			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			// The WHERE clause carries the precondition. If the document is missing, suspended,
			// cancelled or not in CN, no row matches, and the zero count below becomes
			// MSG_DOC_CAN_NOT_BE_CHECKED.
			st.prepare("UPDATE CRA"
					+ " SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME, FSCL_UNIT_ID = :FSCL_UNIT_ID"
					+ " WHERE SHOP_ID = :SHOP_ID AND CRA_NUM = :CRA_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED"
					+ " AND CANCELLED = :CANCELLED");
			st.setBigDecimal("SHOP_ID", shopId);
			st.setString("CRA_NUM", craNum);
			st.setString("PROGRESS", "CN");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");

			st.setString("NEW_PROGRESS", "CK");
			st.setString("NEW_EFFECTIVE", "T");

			st.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("USER_ID"));
			// CHK_TIME comes from the same SysInformationHome time used elsewhere in this call,
			// converted to a Timestamp.
			st.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
			st.setBigDecimal("FSCL_UNIT_ID", fsclUnitId);
			if (st.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
						DataModel.getDefault().getCaption("CRA"),
						craNum));

			// These values are read after the update so that bookPayments gets the stored
			// OPEN_FSCL_DATE, creator OPR_ID and REMARKS. The result of rs.next() is not tested
			// because the update above has already matched the row.
			st
					.prepare("SELECT A.OPEN_FSCL_DATE, A.OPR_ID, A.REMARKS FROM CRA"
							+ " A WHERE A.SHOP_ID = :SHOP_ID AND A.CRA_NUM = :CRA_NUM");
			st.setBigDecimal("SHOP_ID", shopId);
			st.setString("CRA_NUM", craNum);
			ResultSet rs = st.executeQuery();
			rs.next();
			java.sql.Date openFsclDate = rs.getDate("OPEN_FSCL_DATE");
			BigDecimal oprId = rs.getBigDecimal("OPR_ID");
			String remarks = rs.getString("REMARKS");
			rs.close();

			// With isUncheck false, amounts post with their stored sign. The OPR_ID passed is the
			// document's creator, which bookPayments hands to the cashier book as the cashier.
			bookPayments(shopId, craNum, ownerId, fsclUnitId, openFsclDate,
					oprId, remarks, "CRA_PPY", false);

			// Runs after bookPayments has written TH_RATE onto the deposit lines of CRA_PPY. The
			// header column PP_TH_VAL is named as the target.
			DocumentCalculator.paymentTakeHome(TxUnit.getConnection(), shopId,
					"CRA",
					"CRA_PPY", new String[] { "SHOP_ID", "CRA_NUM" },
					new Object[] { shopId, craNum }, "PP_TH_VAL");

			// The audit arguments are the unit number that SysUnitOwnerHome returns for the shop
			// under the session's OWNER_ID, followed by the document number. The other audited
			// methods build them the same way.
			String unitNum = WaiterFactory
					.getWaiter(SysUnitOwnerHome.class).getNumber(shopId,
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("OWNER_ID"));

			Object[] al = new Object[] { unitNum, craNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "CUSTOMER_REPAIR_APPLICATION_CHECK",
					al);

			// A null record means the caller wants only the success flag. Otherwise the document
			// is reloaded through the interface, and if that load fails the method returns false
			// with get's diagnosis.
			return record == null ? true
					: WaiterFactory
							.getWaiter(CustomerRepairApplicationHome.class).get(
							key, record, diagnosis);
		} catch (Exception e) {
			ExceptionFormat.format(e, diagnosis);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses check. Only a CK document whose CUR_STEP_NUM is still 0 returns to CN; it becomes
	 * not effective and its checker stamp is cleared. The CRA_PPY postings are then reversed by
	 * calling bookPayments with isUncheck true, which multiplies each posted amount by -1.
	 * PP_TH_VAL is not recalculated here.
	 */
	public boolean uncheck(Object key, VariantHolder<Object> record,
			VariantHolder<String> diagnosis) throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String craNum = (String) ((Object[]) key)[1];

			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(null,
					"CUSTOMER_REPAIR_APPLICATION_UNCHECK",
					shopId, diagnosis))
				throw new Exception(diagnosis.value);

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st.prepare("UPDATE CRA"
					+ " SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = NULL, CHK_TIME = NULL"
					+ " WHERE SHOP_ID = :SHOP_ID AND CRA_NUM = :CRA_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED"
					+ " AND CANCELLED = :CANCELLED AND CUR_STEP_NUM = :CUR_STEP_NUM");
			st.setBigDecimal("SHOP_ID", shopId);
			st.setString("CRA_NUM", craNum);
			st.setString("PROGRESS", "CK");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");
			st.setBigDecimal("CUR_STEP_NUM", BigDecimal.ZERO);

			st.setString("NEW_PROGRESS", "CN");
			st.setString("NEW_EFFECTIVE", "F");
			if (st.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
						DataModel.getDefault().getCaption("CRA"),
						craNum));

			// FSCL_UNIT_ID is read back from the document, where check stored it. The reversal
			// therefore posts to the same fiscal unit and OPEN_FSCL_DATE as the original posting
			// did.
			st
					.prepare("SELECT A.FSCL_UNIT_ID, A.OPEN_FSCL_DATE, A.OPR_ID, A.REMARKS FROM CRA"
							+ " A WHERE A.SHOP_ID = :SHOP_ID AND A.CRA_NUM = :CRA_NUM");
			st.setBigDecimal("SHOP_ID", shopId);
			st.setString("CRA_NUM", craNum);
			ResultSet rs = st.executeQuery();
			rs.next();
			BigDecimal fsclUnitId = rs.getBigDecimal("FSCL_UNIT_ID");
			java.sql.Date openFsclDate = rs.getDate("OPEN_FSCL_DATE");
			BigDecimal oprId = rs.getBigDecimal("OPR_ID");
			String remarks = rs.getString("REMARKS");
			rs.close();

			bookPayments(shopId, craNum, ownerId, fsclUnitId, openFsclDate,
					oprId, remarks, "CRA_PPY", true);

			String unitNum = WaiterFactory
					.getWaiter(SysUnitOwnerHome.class).getNumber(shopId,
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("OWNER_ID"));

			Object[] al = new Object[] { unitNum, craNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "CUSTOMER_REPAIR_APPLICATION_UNCHECK",
					al);

			return record == null ? true
					: WaiterFactory
							.getWaiter(CustomerRepairApplicationHome.class).get(
							key, record, diagnosis);
		} catch (Exception e) {
			ExceptionFormat.format(e, diagnosis);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a PG document to CN. The guarded update runs before the permission check, and a
	 * refusal there still goes through the catch with rollback. Two checks driven by system
	 * parameters may then reject the document: an empty-detail check and a brand check on point
	 * payments.
	 */
	public boolean confirm(Object key, VariantHolder<Object> record,
			VariantHolder<String> diagnosis) throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String craNum = (String) ((Object[]) key)[1];

			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st
					.prepare("UPDATE CRA"
							+ " SET PROGRESS = :NEW_PROGRESS WHERE SHOP_ID = :SHOP_ID AND CRA_NUM = :CRA_NUM"
							+ " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			st.setBigDecimal("SHOP_ID", shopId);
			st.setString("CRA_NUM", craNum);
			st.setString("PROGRESS", "PG");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");
			st.setString("NEW_PROGRESS", "CN");
			if (st.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
						DataModel.getDefault().getCaption("CRA"),
						craNum));

			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(null,
					"CUSTOMER_REPAIR_APPLICATION_CONFIRM",
					shopId, diagnosis))
				throw new Exception(diagnosis.value);

			// DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED is read as a PatternedCodeTable and looked up
			// with the key "CRA". When the lookup yields true, the CRA_PPY and CRA_SPY line counts
			// are tested.
			SysParameterHome sph = WaiterFactory
					.getWaiter(SysParameterHome.class);
			PatternedCodeTable doceb = new PatternedCodeTable(sph
					.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));
			if (BoolStr.getBoolean(doceb
					.get(new String[] { "CRA" }
							, null))) {
				st.prepare("SELECT COUNT(*) AS PPY_CNT FROM CRA_PPY"
						+ " WHERE SHOP_ID = :SHOP_ID AND CRA_NUM = :CRA_NUM");
				st.setBigDecimal("SHOP_ID", shopId);
				st.setString("CRA_NUM", craNum);
				ResultSet rs = st.executeQuery();
				int ppyCount = 0;
				if (rs.next())
					ppyCount = rs.getInt("PPY_CNT");

				st.prepare("SELECT COUNT(*) AS SPY_CNT FROM CRA_SPY"
						+ " WHERE SHOP_ID = :SHOP_ID AND CRA_NUM = :CRA_NUM");
				st.setBigDecimal("SHOP_ID", shopId);
				st.setString("CRA_NUM", craNum);
				rs = st.executeQuery();
				int spyCount = 0;
				if (rs.next())
					spyCount = rs.getInt("SPY_CNT");

				// Both counts must be zero to refuse. Example: 0 CRA_PPY lines and 2 CRA_SPY lines
				// pass, while 0 and 0 raise MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED.
				if (ppyCount == 0 && spyCount == 0) {
					diagnosis.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("CRA"), craNum);
					throw new Exception(diagnosis.value);
				}

				rs.close();
			}

			// Under CUSTOMER_BRAND_CONTROL, the product's brand is read through PRODUCT and
			// PROD_CLS, and every CRA_PPY line paid in the point pay mode must carry that brand in
			// SWF_NUM. Example: with brand B5, a point line with SWF_NUM B5 passes, while one with
			// B6 or a null SWF_NUM raises MSG_ILLEGAL_POINT_ENCASHMENT.
			if (BoolStr.getBoolean(sph
					.getValue("CUSTOMER_BRAND_CONTROL"))) {
				st
						.prepare("SELECT C.BRAND_ID FROM (CRA"
								+ " A LEFT OUTER JOIN PRODUCT"
								+ " B ON (A.PROD_ID = B.PROD_ID)) LEFT OUTER JOIN PROD_CLS"
								+ " C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) WHERE A.SHOP_ID = :SHOP_ID AND A.CRA_NUM = :CRA_NUM");
				st.setBigDecimal("SHOP_ID", shopId);
				st.setString("CRA_NUM", craNum);
				ResultSet rs = st.executeQuery();
				rs.next();
				String brandId = rs.getString("BRAND_ID");
				rs.close();

				// If POINT_PAY_MODE_CODE is empty, pmid stays Global.UNKNOWN_ID, and only lines
				// with that PAY_MODE_ID are counted. If the left joins find no product class,
				// brandId is null; SQL never evaluates <> against null as true, so only null
				// SWF_NUM lines count.
				BigDecimal pmid = Global.UNKNOWN_ID;
				String pmc = sph.getValue("POINT_PAY_MODE_CODE");
				if (pmc.length() > 0) {
					PaymentModeHome pmhome = WaiterFactory
							.getWaiter(PaymentModeHome.class);
					VariantHolder<Object> pm = new VariantHolder<Object>();
					pm.value = new RecordSet[] { new RecordSet(), null };
					if (!pmhome.get(pmc, pm, diagnosis))
						throw new Exception(diagnosis.value);
					pmid = ((RecordSet[]) pm.value)[0].getRecord(0).getField(
							"PAY_MODE_ID").getNumber();
				}

				st.prepare("SELECT COUNT(*) AS CNT FROM CRA_PPY"
						+ " A"
						+ " WHERE A.SHOP_ID = :SHOP_ID AND A.CRA_NUM = :CRA_NUM"
						+ " AND A.PAY_MODE_ID = :PAY_MODE_ID AND (A.SWF_NUM IS NULL OR A.SWF_NUM <> :BRAND_ID)");
				st.setBigDecimal("SHOP_ID", shopId);
				st.setString("CRA_NUM", craNum);
				st.setBigDecimal("PAY_MODE_ID", pmid);
				st.setString("BRAND_ID", brandId);

				rs = st.executeQuery();
				if (rs.next())
					if (rs.getInt("CNT") > 0)
						throw new Exception(bundle
								.getString("MSG_ILLEGAL_POINT_ENCASHMENT"));
				rs.close();
			}

			st.close();
			return record == null ? true : WaiterFactory
					.getWaiter(CustomerRepairApplicationHome.class).get(key,
					record, diagnosis);
		} catch (Exception e) {
			ExceptionFormat.format(e, diagnosis);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Loads the header, CRA_PPY lines and CRA_SPY lines for the key into the three RecordSets of
	 * record, creating TransientRecordSets when record.value is null. With a null record, the
	 * header query only tests whether the document exists. A null slot skips loading that part.
	 * When no header row is found, it returns false with MSG_DOC_DOES_NOT_EXIST, and the detail
	 * queries still run. Errors are rethrown as RemoteException instead of being written to
	 * diagnosis.
	 */
	public boolean get(Object key, VariantHolder<Object> record,
			VariantHolder<String> diagnosis) throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String craNum = (String) ((Object[]) key)[1];

			if (record != null && record.value == null)
				record.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };
			RecordSet header = record != null ? ((RecordSet[]) record.value)[0]
					: null;
			RecordSet ppy = record != null ? ((RecordSet[]) record.value)[1]
					: null;
			RecordSet spy = record != null ? ((RecordSet[]) record.value)[2]
					: null;
			boolean success;

			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			// headerQuery ends with a closing parenthesis, so the WHERE appended here needs no
			// leading space.
			st.prepare(headerQuery + "WHERE A.SHOP_ID = :SHOP_ID AND A.CRA_NUM = :CRA_NUM");
			st.setBigDecimal("SHOP_ID", shopId);
			st.setString("CRA_NUM", craNum);
			ResultSet rs = st.executeQuery();
			if (header != null) {
				RecordSetHelper.loadFromResultSet(rs, header);
				success = header.recordCount() > 0;
			} else {
				success = rs.next();
			}

			if (ppy != null) {
				st.prepare(ppyQuery + "WHERE A.SHOP_ID = :SHOP_ID AND A.CRA_NUM = :CRA_NUM");
				st.setBigDecimal("SHOP_ID", shopId);
				st.setString("CRA_NUM", craNum);
				RecordSetHelper.loadFromResultSet(st.executeQuery(), ppy);
			}

			if (spy != null) {
				st.prepare(spyQuery + "WHERE A.SHOP_ID = :SHOP_ID AND A.CRA_NUM = :CRA_NUM");
				st.setBigDecimal("SHOP_ID", shopId);
				st.setString("CRA_NUM", craNum);
				RecordSetHelper.loadFromResultSet(st.executeQuery(), spy);
			}
			if (!success) {
				diagnosis.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_DOES_NOT_EXIST"),
						DataModel.getDefault().getCaption("CRA"),
						craNum);
			}

			return success;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Fills record with the column layouts of the three queries but no rows. The predicate 1 = 2
	 * is never true, so each load gets an empty result that still carries the columns. record
	 * itself must not be null, and a slot the caller set to null is skipped.
	 */
	public boolean getStructure(VariantHolder<Object> record,
			VariantHolder<String> diagnosis) throws RemoteException {
		try {
			if (record.value == null)
				record.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };
			RecordSet header = ((RecordSet[]) record.value)[0];
			RecordSet ppy = ((RecordSet[]) record.value)[1];
			RecordSet spy = ((RecordSet[]) record.value)[2];

			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			if (header != null) {
				st.prepare(headerQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), header);
			}

			if (ppy != null) {
				st.prepare(ppyQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), ppy);
			}

			if (spy != null) {
				st.prepare(spyQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), spy);
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, diagnosis);
			return false;
		}
	}

	/**
	 * Lists the documents visible to the session's owner unit: those it created (A.UNIT_ID) and
	 * those that the CRA_FLOW row at the current step passes to it (S.NEXT_UNIT_ID).
	 * AttributeJudger.checkEnabled runs first with RETAIL.REPAIR. The shop scope comes from
	 * SysUserPaHome.examine and a lower date bound from getStartingDate. record.value must already
	 * hold the RecordSet to fill.
	 */
	public boolean list(Object criteria, VariantHolder<Object> record,
			VariantHolder<String> diagnosis) throws RemoteException {
		try {
			AttributeJudger.checkEnabled("RETAIL.REPAIR");
			RecordSet rs = (RecordSet) record.value;
			// Maps each field name a client may use in criteria to the SQL expression in
			// headerQuery that produces it; the map is passed to composeSql together with
			// criteria. DUTY_UNIT_ID and DUTY_WAREH_ID map to the same $IIF$ expressions as in the
			// select list.
			HashMap<String, String> fieldName2ColumnNameMap = new HashMap<String, String>();
			fieldName2ColumnNameMap.put("UNIT_ID", "A.UNIT_ID");
			fieldName2ColumnNameMap.put("UNIT_CODE", "B.UNIT_CODE");
			fieldName2ColumnNameMap.put("UNIT_NAME", "B.UNIT_NAME");
			fieldName2ColumnNameMap.put("FSCL_UNIT_ID", "A.FSCL_UNIT_ID");
			fieldName2ColumnNameMap.put("FSCL_UUNIT_CODE", "AA.UNIT_CODE");
			fieldName2ColumnNameMap.put("FSCL_UUNIT_NAME", "AA.UNIT_NAME");
			fieldName2ColumnNameMap.put("CRA_NUM", "A.CRA_NUM");
			fieldName2ColumnNameMap.put("DOC_DATE", "A.DOC_DATE");
			fieldName2ColumnNameMap.put("OPEN_FSCL_DATE", "A.OPEN_FSCL_DATE");
			fieldName2ColumnNameMap.put("CLS_FSCL_DATE", "A.CLS_FSCL_DATE");
			fieldName2ColumnNameMap.put("SHOP_ID", "A.SHOP_ID");
			fieldName2ColumnNameMap.put("SHOP_NUM", "C.UNIT_NUM");
			fieldName2ColumnNameMap.put("SHOP_CODE", "D.UNIT_CODE");
			fieldName2ColumnNameMap.put("SHOP_NAME", "D.UNIT_NAME");
			fieldName2ColumnNameMap.put("PROD_ID", "A.PROD_ID");
			fieldName2ColumnNameMap.put("PROD_CODE", "E.PROD_CODE");
			fieldName2ColumnNameMap.put("PROD_NAME", "F.PROD_NAME");
			fieldName2ColumnNameMap.put("CUST_ID", "A.CUST_ID");
			fieldName2ColumnNameMap.put("CUST_NUM", "G.PRSNL_NUM");
			fieldName2ColumnNameMap.put("CUST_NAME", "A.CUST_NAME");
			fieldName2ColumnNameMap.put("CUST_TEL_NUM","A.CUST_TEL_NUM");
			fieldName2ColumnNameMap.put("CUST_OWNER_ID", "A.CUST_OWNER_ID");
			fieldName2ColumnNameMap.put("CUST_OWNER_NUM", "I.UNIT_NUM");
			fieldName2ColumnNameMap.put("CUST_OWNER_NAME", "J.UNIT_NAME");
			fieldName2ColumnNameMap.put("CARD_NUM", "A.CARD_NUM");
			fieldName2ColumnNameMap.put("CRA_RCV_MODE", "A.CRA_RCV_MODE");
			fieldName2ColumnNameMap.put("CRA_DELIV_MODE", "A.CRA_DELIV_MODE");
			fieldName2ColumnNameMap.put("DELIV_PSTD", "A.DELIV_PSTD");
			fieldName2ColumnNameMap.put("DELIV_PVN", "A.DELIV_PVN");
			fieldName2ColumnNameMap.put("DELIV_CTY", "A.DELIV_CTY");
			fieldName2ColumnNameMap.put("DELIV_DIST", "A.DELIV_DIST");
			fieldName2ColumnNameMap.put("DELIV_ADDR", "A.DELIV_ADDR");
			fieldName2ColumnNameMap.put("TRBL_KIND", "A.TRBL_KIND");
			fieldName2ColumnNameMap.put("TRBL_TYPE", "A.TRBL_TYPE");
			fieldName2ColumnNameMap.put("TRBL_DESC", "A.TRBL_DESC");
			fieldName2ColumnNameMap.put("EST_FEE", "A.EST_FEE");
			fieldName2ColumnNameMap.put("PAID_IN_ADV", "A.PAID_IN_ADV");
			fieldName2ColumnNameMap.put("PP_TH_VAL", "A.PP_TH_VAL");
			fieldName2ColumnNameMap.put("REP_RSLT", "A.REP_RSLT");
			fieldName2ColumnNameMap.put("REP_TYPE", "A.REP_TYPE");
			fieldName2ColumnNameMap.put("REP_DESC", "A.REP_DESC");
			fieldName2ColumnNameMap.put("REP_FEE", "A.REP_FEE");
			fieldName2ColumnNameMap.put("STL_VAL", "A.STL_VAL");
			fieldName2ColumnNameMap.put("SP_TH_VAL", "A.SP_TH_VAL");
			fieldName2ColumnNameMap.put("CUR_STEP_NUM", "A.CUR_STEP_NUM");
			fieldName2ColumnNameMap.put("DUTY_UNIT_ID", "$IIF$(S.NEXT_UNIT_ID IS NULL, A.UNIT_ID, S.NEXT_UNIT_ID)");
			fieldName2ColumnNameMap.put("DUTY_UNIT_NUM", "U.UNIT_CODE");
			fieldName2ColumnNameMap.put("DUTY_UNIT_NAME", "U.UNIT_NAME");
			fieldName2ColumnNameMap.put("DUTY_WAREH_ID", "$IIF$(S.NEXT_WAREH_ID IS NULL, A.SHOP_ID, S.NEXT_WAREH_ID)");
			fieldName2ColumnNameMap.put("OPR_ID", "A.OPR_ID");
			fieldName2ColumnNameMap.put("OPR_NUM", "K.PRSNL_NUM");
			fieldName2ColumnNameMap.put("OPR_NAME", "L.FULL_NAME");
			fieldName2ColumnNameMap.put("OP_TIME", "A.OP_TIME");
			fieldName2ColumnNameMap.put("CHKR_ID", "A.CHKR_ID");
			fieldName2ColumnNameMap.put("CHKR_NUM", "M.PRSNL_NUM");
			fieldName2ColumnNameMap.put("CHKR_NAME", "N.FULL_NAME");
			fieldName2ColumnNameMap.put("CHK_TIME", "A.CHK_TIME");
			fieldName2ColumnNameMap.put("STLR_ID", "A.STLR_ID");
			fieldName2ColumnNameMap.put("STLR_NUM", "O.PRSNL_NUM");
			fieldName2ColumnNameMap.put("STLR_NAME", "P.FULL_NAME");
			fieldName2ColumnNameMap.put("STL_TIME", "A.STL_TIME");
			fieldName2ColumnNameMap.put("EFFECTIVE", "A.EFFECTIVE");
			fieldName2ColumnNameMap.put("PROGRESS", "A.PROGRESS");
			fieldName2ColumnNameMap.put("SUSPENDED", "A.SUSPENDED");
			fieldName2ColumnNameMap.put("CANCELLED", "A.CANCELLED");
			fieldName2ColumnNameMap.put("REMARKS", "A.REMARKS");
			fieldName2ColumnNameMap.put("DSCLK_ID", "A.DSCLK_ID");
			fieldName2ColumnNameMap.put("DSCLK_NUM", "Q.PRSNL_NUM");
			fieldName2ColumnNameMap.put("DSCLK_NAME", "R.FULL_NAME");

			// The predicate never starts empty, so each length check below is true and every added
			// condition is joined with AND. Both named parameters receive the session's OWNER_ID
			// after the SQL is composed.
			StringBuffer predicate = new StringBuffer("(A.UNIT_ID = :UNIT_ID OR S.NEXT_UNIT_ID = :NEXT_UNIT_ID)");

			VariantHolder<Object> allshops = new VariantHolder<Object>();
			VariantHolder<Object> shops = new VariantHolder<Object>();
			SysUserPaHome supah = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!supah
					.examine(null, "CUSTOMER_REPAIR_APPLICATION_VIEW", (VariantHolder) allshops, (VariantHolder) shops, diagnosis)) {
				throw new Exception(diagnosis.value);
			}

			// When the user may not see every shop, the permitted shop ids are written straight
			// into the SQL text. Example: shops 101 and 205 give (A.SHOP_ID IN (101,205)).
			if (!((Boolean) allshops.value).booleanValue()) {
				BigDecimal[] _shops = (BigDecimal[]) shops.value;
				if (predicate.length() > 0) {
					predicate.append(" AND ");
				}
				predicate.append("(A.SHOP_ID IN (");
				for (int i = 0; i < _shops.length; i++) {
					if (i > 0) {
						predicate.append(",");
					}
					predicate.append(_shops[i]);
				}
				predicate.append("))");
			}

			VariantHolder<Object> start5date = new VariantHolder<Object>();
			if (!supah.getStartingDate(null, (VariantHolder) start5date, diagnosis)) {
				throw new Exception(diagnosis.value);
			}
			// When a starting date is set, it becomes a literal formatted as yyyyMMdd inside
			// $STRTODATE$ and excludes documents dated earlier. A null value leaves the dates
			// unbounded.
			if (start5date.value != null) {
				if (predicate.length() > 0) {
					predicate.append(" AND ");
				}
				predicate.append("(A.DOC_DATE >= $STRTODATE$('")
						.append(new SimpleDateFormat("yyyyMMdd").format((Date) start5date.value))
						.append("'))");
			}

			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			// st is not prepared anywhere else, so composeSql must prepare it before the two
			// parameters are bound below.
			ProvideHelper.composeSql(st, headerQuery, predicate.toString(), "", "", "A.CRA_NUM", criteria, fieldName2ColumnNameMap);

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
			.getContext().getTopic("OWNER_ID");
			st.setBigDecimal("UNIT_ID", ownerId);
			st.setBigDecimal("NEXT_UNIT_ID", ownerId);

			RecordSetHelper.loadFromResultSet(st.executeQuery(), rs);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, diagnosis);
			return false;
		}
	}

	/**
	 * Returns every CRA_FLOW step row of one document into the RecordSet held by record.value,
	 * with names for the units, warehouses and operator. criteria is passed as null, so only the
	 * fixed key predicate restricts the rows.
	 */
	public boolean listFlow(Object foreignKey, VariantHolder<Object> record,
			VariantHolder<String> diagnosis) throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) foreignKey)[0];
			String craNum = (String) ((Object[]) foreignKey)[1];
			RecordSet rs = (RecordSet) record.value;

			HashMap<String, String> fieldName2ColumnNameMap = new HashMap<String, String>();
			fieldName2ColumnNameMap.put("SHOP_ID", "A.SHOP_ID");
			fieldName2ColumnNameMap.put("CRA_NUM", "A.CRA_NUM");
			fieldName2ColumnNameMap.put("STEP_NUM", "A.STEP_NUM");
			fieldName2ColumnNameMap.put("DUTY_UNIT_ID", "A.DUTY_UNIT_ID");
			fieldName2ColumnNameMap.put("DUTY_UNIT_NUM", "B.UNIT_CODE");
			fieldName2ColumnNameMap.put("DUTY_UNIT_NAME", "B.UNIT_NAME");
			fieldName2ColumnNameMap.put("DUTY_WAREH_ID", "A.DUTY_WAREH_ID");
			fieldName2ColumnNameMap.put("DUTY_WAREH_NUM", "C.UNIT_NUM");
			fieldName2ColumnNameMap.put("DUTY_WAREH_NAME", "D.UNIT_NAME");
			fieldName2ColumnNameMap.put("CRA_PROC_MODE", "A.CRA_PROC_MODE");
			fieldName2ColumnNameMap.put("NEXT_UNIT_ID", "A.NEXT_UNIT_ID");
			fieldName2ColumnNameMap.put("NEXT_UNIT_NUM", "E.UNIT_CODE");
			fieldName2ColumnNameMap.put("NEXT_UNIT_NAME", "E.UNIT_NAME");
			fieldName2ColumnNameMap.put("NEXT_WAREH_ID", "A.NEXT_WAREH_ID");
			fieldName2ColumnNameMap.put("NEXT_WAREH_NUM", "F.UNIT_NUM");
			fieldName2ColumnNameMap.put("NEXT_WAREH_NAME", "G.UNIT_NAME");
			fieldName2ColumnNameMap.put("OPR_ID", "A.OPR_ID");
			fieldName2ColumnNameMap.put("OPR_NUM", "H.PRSNL_NUM");
			fieldName2ColumnNameMap.put("OPR_NAME", "I.FULL_NAME");
			fieldName2ColumnNameMap.put("OP_TIME", "A.OP_TIME");
			fieldName2ColumnNameMap.put("REMARKS", "A.REMARKS");


			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(st, flowQuery, "A.SHOP_ID = :SHOP_ID AND CRA_NUM = :CRA_NUM", "", "", "CRA_NUM", null, fieldName2ColumnNameMap);

			st.setBigDecimal("SHOP_ID", shopId);
			st.setString("CRA_NUM", craNum);

			RecordSetHelper.loadFromResultSet(st.executeQuery(), rs);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, diagnosis);
			return false;
		}
	}

	/**
	 * Saves edits to a document that is still PG, optionally under a new key. The header must hold
	 * exactly one record in state 2. When foreignDeltas carries a key that differs from key,
	 * changeKey first moves the header and its CRA_PPY and CRA_SPY rows to the new key, and every
	 * later step uses the new key.
	 */
	public boolean modify(Object key, Object deltas,
			VariantHolder<Object> foreignDeltas,
			VariantHolder<Object> savedDeltas,
			VariantHolder<String> diagnosis) throws RemoteException {
		try {
			// Permission is validated against the shop in the old key, even when the key changes.
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			DeltaRecordSet header = ((DeltaRecordSet[]) deltas)[0];
			DeltaRecordSet ppy = ((DeltaRecordSet[]) deltas)[1];
			DeltaRecordSet spy = ((DeltaRecordSet[]) deltas)[2];

			if (header.recordCount() != 1
					|| header.getState(0) != 2)
				throw new IllegalArgumentException();

			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(null,	"CUSTOMER_REPAIR_APPLICATION_MODIFY", shopId, diagnosis))
				throw new Exception(diagnosis.value);

			ResolveHelper resolve = new ResolveHelper();
			resolve.db = TxUnit.getConnection();

			// A null foreignDeltas keeps the key, and key itself is handed back as the result key.
			// Example: key {7, "A1"} with foreignDeltas {7, "A2"} renames the document to A2
			// before saving.
			if (foreignDeltas.value == null)
				foreignDeltas.value = key;
			else {
				BigDecimal sid = (BigDecimal) ((Object[]) foreignDeltas.value)[0];
				String dn = (String) ((Object[]) foreignDeltas.value)[1];
				// compareTo treats shop ids that differ only in scale, such as 7 and 7.0, as
				// equal, so they do not trigger a key change.
				if (((BigDecimal) ((Object[]) key)[0]).compareTo(sid) != 0
						|| !((String) ((Object[]) key)[1]).equals(dn)) {
					resolve.table = "CRA";
					resolve.childTables = new String[] { "CRA_PPY", "CRA_SPY" };
					resolve.changeKey(key, foreignDeltas.value);
					resolve.childTables = null;
				}
			}

			BigDecimal shopId_ = (BigDecimal) ((Object[]) foreignDeltas.value)[0];
			String craNum = (String) ((Object[]) foreignDeltas.value)[1];
			// The UNIT_ID in the incoming header record must equal the session's OWNER_ID,
			// otherwise IllegalArgumentException ends the call through the catch.
			BigDecimal unitId = header.getNewRecord(0).getField("UNIT_ID").getNumber();
			if (((BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID")).compareTo(unitId) != 0)
				throw new IllegalArgumentException();

			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			// SET PROGRESS = PROGRESS changes nothing; it only counts rows that match the state.
			// Any count other than 1, such as a document that is not PG, refuses the edit with
			// MSG_DOC_CAN_NOT_BE_MODIFIED.
			st.prepare("UPDATE CRA"
					+ " SET PROGRESS = PROGRESS WHERE SHOP_ID = :SHOP_ID AND CRA_NUM = :CRA_NUM"
							+ " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			st.setBigDecimal("SHOP_ID", shopId_);
			st.setString("CRA_NUM", craNum);
			st.setString("PROGRESS", "PG");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");

			if (st.executeUpdate() != 1)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel
						.getDefault().getCaption("CRA"), craNum));

			// Unlike add, OPEN_FSCL_DATE is not defaulted here. The operator columns are restamped
			// from the session on every edit.
			Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
			if (header.getNewRecord(0).getField("DOC_DATE").isNull())
				header.getNewRecord(0).getField("DOC_DATE").setDate(now);

			header.getNewRecord(0).getField("CUR_STEP_NUM").setNumber(BigDecimal.ZERO);
			header.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			header.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
			header.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
			header.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

			resolve.table = "CRA";
			resolve.childTables = new String[] { "CRA_PPY", "CRA_SPY" };
			resolve.option = 1;

			HashMap<String, Object> fkvs = new HashMap<String, Object>();
			fkvs.put("SHOP_ID", shopId_);
			fkvs.put("CRA_NUM", craNum);
			resolve.foreignKeyValues = fkvs;
			// This list extends add's list with CUR_STEP_NUM and the four state columns, so a
			// modify save leaves the document's step and state as they were.
			resolve.omitFields = new String[] { "CLS_FSCL_DATE", "REP_RSLT", "REP_TYPE", "REP_DESC", "REP_FEE", "REP_FEE", "STL_VAL",
					"CUR_STEP_NUM", "CHKR_ID", "CHK_TIME", "STLR_ID", "STL_TIME",
					"EFFECTIVE", "PROGRESS", "SUSPENDED", "CANCELLED" };

			resolve.save(header);

			if (ppy.recordCount() > 0) {
				resolve.table = "CRA_PPY";
				resolve.childTables = null;

				resolve.save(ppy);
			}

			if (spy != null && spy.recordCount() > 0) {
				resolve.table = "CRA_SPY";
				resolve.childTables = null;

				resolve.save(spy);
			}

			DeltaRecordSet[] sd = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };

			RecordSetHelper.saveToDeltaRecordSet(header, sd[0]);
			RecordSetHelper.saveToDeltaRecordSet(ppy, sd[1]);
			if (spy != null) {
				RecordSetHelper.saveToDeltaRecordSet(spy, sd[2]);
			}
			savedDeltas.value = sd;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, diagnosis);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Records one handling step for a checked document. deltas is a RecordSet array: the first
	 * record of slot 0 supplies the REP_ fields, and the first record of slot 1 is the step, whose
	 * CRA_PROC_MODE selects the branch. Modes R and T advance CUR_STEP_NUM by one, mode R also
	 * sets PROGRESS RP, and every mode inserts a CRA_FLOW row numbered CUR_STEP_NUM + 1. Only the
	 * current duty unit may process.
	 */
	public boolean process(Object key, Object deltas,
			VariantHolder<Object> record, VariantHolder<String> diagnosis)
			throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String craNum = (String) ((Object[]) key)[1];

			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(null,
					"CUSTOMER_REPAIR_APPLICATION_PROCESS",
					shopId, diagnosis))
				throw new Exception(diagnosis.value);

			RecordSet cra = ((RecordSet[]) deltas)[0];
			RecordSet craFlow = ((RecordSet[]) deltas)[1];

			BigDecimal repFee = cra.getRecord(0).getField("REP_FEE").getNumber();
			// CRA_PROC_MODE must be present in the first flow record, because it is compared with
			// equals below.
			String craProcType = craFlow.getRecord(0).getField("CRA_PROC_MODE").getString();

			Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
			NamedStatement st2 = new NamedStatement(TxUnit.getConnection());
			st2.prepare("UPDATE CRA"
					+ " SET PROGRESS = PROGRESS WHERE SHOP_ID = :SHOP_ID AND CRA_NUM = :CRA_NUM"
					+ " AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			st2.setBigDecimal("SHOP_ID", shopId);
			st2.setString("CRA_NUM", craNum);
			// For mode R both IN slots get CK, so R needs PROGRESS CK; other modes accept CK or
			// RP. Example: a document already in RP can take a T step but not another R step.
			st2.setString("PROG_1", "CK");
			if (craProcType.equals("R")) {
				st2.setString("PROG_2", "CK");
			} else {
				st2.setString("PROG_2", "RP");
			}
			st2.setString("SUSPENDED", "F");
			st2.setString("CANCELLED", "F");
			if (st2.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_PROCESSED"), DataModel.getDefault().getCaption("CRA"),
						craNum));

			// The current duty unit is the NEXT_UNIT_ID of the CRA_FLOW row at CUR_STEP_NUM. It
			// falls back to the creating UNIT_ID when there is no such row or that row has no next
			// unit, and the duty warehouse falls back to SHOP_ID in the same way. Example: at step
			// 0 no flow row matches, so the creator unit and its shop are on duty.
			st2.prepare("SELECT A.CUR_STEP_NUM, $IIF$(B.NEXT_UNIT_ID IS NULL, A.UNIT_ID, B.NEXT_UNIT_ID) AS DUTY_UNIT_ID"
					+ ", $IIF$(B.NEXT_WAREH_ID IS NULL, A.SHOP_ID, B.NEXT_WAREH_ID) AS DUTY_WAREH_ID FROM CRA"
					+ " A LEFT OUTER JOIN CRA_FLOW"
					+ " B"
					+ " ON (A.SHOP_ID = B.SHOP_ID AND A.CRA_NUM = B.CRA_NUM AND A.CUR_STEP_NUM = B.STEP_NUM)"
					+ " WHERE A.SHOP_ID = :SHOP_ID AND A.CRA_NUM = :CRA_NUM ");
			st2.setBigDecimal("SHOP_ID", shopId);
			st2.setString("CRA_NUM", craNum);
			RecordSet rs2 = new RecordSet();
			RecordSetHelper.loadFromResultSet(st2.executeQuery(), rs2);

			BigDecimal curStepNum = rs2.getRecord(0).getField("CUR_STEP_NUM").getNumber();
			BigDecimal dutyUnitId = rs2.getRecord(0).getField("DUTY_UNIT_ID").getNumber();
			BigDecimal dutyWarehId = rs2.getRecord(0).getField("DUTY_WAREH_ID").getNumber();

			// The caller's OWNER_ID must be the current duty unit, otherwise
			// MSG_OWNER_MUST_BE_DUTY_UNIT is raised.
			if (dutyUnitId.compareTo((BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID")) != 0)
				throw new Exception(bundle.getString("MSG_OWNER_MUST_BE_DUTY_UNIT"));

			// A step with no explicit next unit or warehouse keeps the current ones. These values
			// become the new row's NEXT_ columns and therefore the next duty holder, so the
			// document stays where it is.
			if (craFlow.getRecord(0).getField("NEXT_UNIT_ID").isNull())
				craFlow.getRecord(0).getField("NEXT_UNIT_ID").setNumber(dutyUnitId);

			if (craFlow.getRecord(0).getField("NEXT_WAREH_ID").isNull())
				craFlow.getRecord(0).getField("NEXT_WAREH_ID").setNumber(dutyWarehId);

			if (craProcType.equals("R")) {
				st2
				.prepare("UPDATE CRA"
						+ " SET PROGRESS = :NEW_PROGRESS, CUR_STEP_NUM = :CUR_STEP_NUM, REP_RSLT = :REP_RSLT, REP_TYPE = :REP_TYPE, REP_DESC = :REP_DESC, REP_FEE = :REP_FEE WHERE SHOP_ID = :SHOP_ID AND CRA_NUM = :CRA_NUM");
				st2.setBigDecimal("SHOP_ID", shopId);
				st2.setString("CRA_NUM", craNum);
				st2.setString("NEW_PROGRESS", "RP");
				// Example: at step 2, an R step writes step 3 to the header and the new flow row
				// gets STEP_NUM 3, so the header join finds that row as the current step.
				st2.setBigDecimal("CUR_STEP_NUM", curStepNum.add(BigDecimal.ONE));
				st2.setString("REP_TYPE", cra.getRecord(0).getField("REP_TYPE").getString());
				st2.setString("REP_RSLT", cra.getRecord(0).getField("REP_RSLT").getString());
				st2.setString("REP_DESC", cra.getRecord(0).getField("REP_DESC").getString());
				st2.setBigDecimal("REP_FEE", repFee);
				st2.executeUpdate();
			}else if(craProcType.equals("T")){
				st2.prepare("UPDATE CRA SET CUR_STEP_NUM = :CUR_STEP_NUM WHERE SHOP_ID = :SHOP_ID AND CRA_NUM = :CRA_NUM");
				st2.setBigDecimal("SHOP_ID", shopId);
				st2.setString("CRA_NUM", craNum);
				st2.setBigDecimal("CUR_STEP_NUM", curStepNum.add(BigDecimal.ONE));
				st2.executeUpdate();
			}

			// The new row records who held the document (DUTY_) and to whom it passes (NEXT_),
			// together with the session user, the server time and the step's REMARKS.
			st2
					.prepare("INSERT INTO CRA_FLOW"
							+ " (SHOP_ID, CRA_NUM, STEP_NUM, DUTY_UNIT_ID, DUTY_WAREH_ID, CRA_PROC_MODE,"
							+ " NEXT_UNIT_ID, NEXT_WAREH_ID, OPR_ID, OP_TIME, REMARKS)"
							+ " VALUES (:SHOP_ID, :CRA_NUM, :STEP_NUM, :DUTY_UNIT_ID, :DUTY_WAREH_ID, :CRA_PROC_MODE,"
							+ " :NEXT_UNIT_ID,  :NEXT_WAREH_ID,  :OPR_ID,  :OP_TIME,  :REMARKS )");
			st2.setBigDecimal("SHOP_ID", shopId);
			st2.setString("CRA_NUM", craNum);
			st2.setBigDecimal("STEP_NUM", curStepNum.add(BigDecimal.ONE));
			st2.setBigDecimal("DUTY_UNIT_ID", dutyUnitId);
			st2.setBigDecimal("DUTY_WAREH_ID", dutyWarehId);
			st2.setString("CRA_PROC_MODE", craFlow.getRecord(0).getField("CRA_PROC_MODE").getString());
			st2.setBigDecimal("NEXT_UNIT_ID", craFlow.getRecord(0).getField("NEXT_UNIT_ID").getNumber());
			st2.setBigDecimal("NEXT_WAREH_ID", craFlow.getRecord(0).getField("NEXT_WAREH_ID").getNumber());
			st2.setBigDecimal("OPR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			st2.setTimestamp("OP_TIME", new Timestamp(now.getTime()));
			st2.setString("REMARKS", craFlow.getRecord(0).getField("REMARKS").getString());
			st2.executeUpdate();

			String unitNum = WaiterFactory
					.getWaiter(SysUnitOwnerHome.class).getNumber(shopId,
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("OWNER_ID"));

			Object[] al = new Object[] { unitNum, craNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "CUSTOMER_REPAIR_APPLICATION_PROCESS", al);

			return record == null ? true
					: WaiterFactory
							.getWaiter(CustomerRepairApplicationHome.class).get(
							key, record, diagnosis);
		} catch (Exception e) {
			ExceptionFormat.format(e, diagnosis);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Returns a document from CN to PG, the state modify requires. The state update runs before
	 * the permission check, and no audit entry is written.
	 */
	public boolean redo(Object key, VariantHolder<Object> record,	VariantHolder<String> diagnosis) throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String craNum = (String) ((Object[]) key)[1];

			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st
					.prepare("UPDATE CRA"
							+ " SET PROGRESS = :NEW_PROGRESS WHERE SHOP_ID = :SHOP_ID AND CRA_NUM = :CRA_NUM"
							+ " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			st.setBigDecimal("SHOP_ID", shopId);
			st.setString("CRA_NUM", craNum);
			st.setString("PROGRESS", "CN");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");

			st.setString("NEW_PROGRESS", "PG");

			if (st.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel
						.getDefault().getCaption("CRA"), craNum));

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(
							null,
							"CUSTOMER_REPAIR_APPLICATION_REDO",
							shopId, diagnosis))
				throw new Exception(diagnosis.value);

			return record == null ? true
					: WaiterFactory
							.getWaiter(CustomerRepairApplicationHome.class).get(
							key, record, diagnosis);
		} catch (Exception e) {
			ExceptionFormat.format(e, diagnosis);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes a document that is PG or CN, not suspended and not cancelled, together with its
	 * CRA_FLOW, CRA_PPY and CRA_SPY rows, then audits the deletion. The no-op update must hit
	 * exactly one row.
	 */
	public boolean remove(Object key, VariantHolder<String> diagnosis) throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String craNum = (String) ((Object[]) key)[1];

			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(null,
					"CUSTOMER_REPAIR_APPLICATION_DELETE",
					shopId, diagnosis))
				throw new Exception(diagnosis.value);

			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st.prepare("UPDATE CRA"
					+ " SET PROGRESS = PROGRESS" + " WHERE SHOP_ID = :SHOP_ID"
					+ " AND CRA_NUM = :CRA_NUM"
					+ " AND PROGRESS IN (:PROG_1, :PROG_2)"
					+ " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			st.setBigDecimal("SHOP_ID", shopId);
			st.setString("CRA_NUM", craNum);
			st.setString("PROG_1", "PG");
			st.setString("PROG_2", "CN");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");

			if (st.executeUpdate() != 1)
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
						DataModel.getDefault().getCaption("CRA"), craNum));

			st.prepare("SELECT UNIT_ID FROM CRA"
					+ " WHERE SHOP_ID = :SHOP_ID AND CRA_NUM = :CRA_NUM");
			st.setBigDecimal("SHOP_ID", shopId);
			st.setString("CRA_NUM", craNum);
			ResultSet rs = st.executeQuery();
			// checkerId holds the document's UNIT_ID. If no row is read it stays null and the test
			// fails with IllegalArgumentException. Object.equals is used, so the session value
			// must match in type and, for BigDecimal, also in scale.
			BigDecimal checkerId = null;
			if (rs.next())
				checkerId = rs.getBigDecimal("UNIT_ID");
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(checkerId))
				throw new IllegalArgumentException();

			ResolveHelper resolve = new ResolveHelper();
			resolve.db = TxUnit.getConnection();
			resolve.table = "CRA";
			resolve.childTables = new String[] { "CRA_FLOW",
					"CRA_PPY", "CRA_SPY" };
			resolve.removeByKey(key);

			String unitNum = WaiterFactory
					.getWaiter(SysUnitOwnerHome.class).getNumber(shopId,
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("OWNER_ID"));

			Object[] al = new Object[] { unitNum, craNum };

			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "CUSTOMER_REPAIR_APPLICATION_DELETE",
					al);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, diagnosis);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Sets SUSPENDED to T on an unsuspended, uncancelled document whose PROGRESS is not RT. While
	 * it is suspended, every other guarded update in this class finds no row except resume,
	 * because each of them requires SUSPENDED = F.
	 */
	public boolean suspend(Object key, VariantHolder<Object> record,
			VariantHolder<String> diagnosis) throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String craNum = (String) ((Object[]) key)[1];

			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(null, "CUSTOMER_REPAIR_APPLICATION_SUSPEND", shopId, diagnosis))
				throw new Exception(diagnosis.value);

			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st.prepare("UPDATE CRA"
					+ " SET SUSPENDED = :NEW_SUSPENDED"
					+ " WHERE SHOP_ID = :SHOP_ID"
					+ " AND CRA_NUM = :CRA_NUM AND PROGRESS <> :PROGRESS"
					+ " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			st.setBigDecimal("SHOP_ID", shopId);
			st.setString("CRA_NUM", craNum);
			st.setString("PROGRESS", "RT");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");
			st.setString("NEW_SUSPENDED", "T");

			if (st.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
						DataModel.getDefault().getCaption("CRA"),
						craNum));

			String unitNum = WaiterFactory
					.getWaiter(SysUnitOwnerHome.class).getNumber(shopId,
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("OWNER_ID"));

			Object[] al = new Object[] { unitNum, craNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null,
					"CUSTOMER_REPAIR_APPLICATION_SUSPEND", al);

			return record == null ? true
					: WaiterFactory
							.getWaiter(CustomerRepairApplicationHome.class).get(
							key, record, diagnosis);
		} catch (Exception e) {
			ExceptionFormat.format(e, diagnosis);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Cancels a document in PG, CN or CK that is neither suspended nor cancelled, and marks it not
	 * effective. All guarded updates here require CANCELLED = F, so none of them matches the
	 * document afterwards. bookPayments is not called here.
	 */
	public boolean abolish(Object key, VariantHolder<Object> record,
			VariantHolder<String> diagnosis) throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String craNum = (String) ((Object[]) key)[1];

			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(null,
					"CUSTOMER_REPAIR_APPLICATION_ABOLISH",
					shopId, diagnosis))
				throw new Exception(diagnosis.value);

			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st.prepare("UPDATE CRA"
					+ " SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE"
					+ " WHERE SHOP_ID = :SHOP_ID"
					+ " AND CRA_NUM = :CRA_NUM"
					+ " AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3)"
					+ " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			st.setBigDecimal("SHOP_ID", shopId);
			st.setString("CRA_NUM", craNum);
			st.setString("PROG_1", "PG");
			st.setString("PROG_2", "CN");
			st.setString("PROG_3", "CK");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");
			st.setString("NEW_CANCELLED", "T");
			st.setString("NEW_EFFECTIVE", "F");

			if (st.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel
						.getDefault().getCaption("CRA"), craNum));
			}

			String unitNum = WaiterFactory
					.getWaiter(SysUnitOwnerHome.class).getNumber(shopId,
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("OWNER_ID"));

			Object[] al = new Object[] { unitNum, craNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "CUSTOMER_REPAIR_APPLICATION_ABOLISH",
					al);

			return record == null ? true
					: WaiterFactory
							.getWaiter(CustomerRepairApplicationHome.class).get(
							key, record, diagnosis);
		} catch (Exception e) {
			ExceptionFormat.format(e, diagnosis);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Clears SUSPENDED on a suspended, uncancelled document without testing PROGRESS. The document
	 * therefore returns to the state it was suspended in.
	 */
	public boolean resume(Object key, VariantHolder<Object> record,
			VariantHolder<String> diagnosis) throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String craNum = (String) ((Object[]) key)[1];

			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(null,
					"CUSTOMER_REPAIR_APPLICATION_RESUME",
					shopId, diagnosis))
				throw new Exception(diagnosis.value);

			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st
					.prepare("UPDATE CRA"
							+ " SET SUSPENDED = :NEW_SUSPENDED"
							+ " WHERE SHOP_ID = :SHOP_ID"
							+ " AND CRA_NUM = :CRA_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			st.setBigDecimal("SHOP_ID", shopId);
			st.setString("CRA_NUM", craNum);
			st.setString("SUSPENDED", "T");
			st.setString("CANCELLED", "F");
			st.setString("NEW_SUSPENDED", "F");

			if (st.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"), DataModel
						.getDefault().getCaption("CRA"), craNum));

			String unitNum = WaiterFactory
					.getWaiter(SysUnitOwnerHome.class).getNumber(shopId,
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("OWNER_ID"));

			Object[] al = new Object[] { unitNum, craNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "CUSTOMER_REPAIR_APPLICATION_RESUME",
					al);

			return record == null ? true
					: WaiterFactory
							.getWaiter(CustomerRepairApplicationHome.class).get(
							key, record, diagnosis);
		} catch (Exception e) {
			ExceptionFormat.format(e, diagnosis);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Undoes the latest handling step. The document must be CK or RP with CUR_STEP_NUM above 0.
	 * The CRA_FLOW row at the current step is deleted and the step counter drops by one. The REP_
	 * columns written by process are left unchanged.
	 */
	public boolean unprocess(Object key, VariantHolder<Object> record, VariantHolder<String> diagnosis) throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String craNum = (String) ((Object[]) key)[1];
			RecordSet rs2 = new RecordSet();

			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(null,
					"CUSTOMER_REPAIR_APPLICATION_UNPROCESS",
					shopId, diagnosis))
				throw new Exception(diagnosis.value);
			NamedStatement st2 = new NamedStatement(TxUnit.getConnection());
			st2.prepare("UPDATE CRA"
					+ " SET PROGRESS = PROGRESS"
					+ " WHERE SHOP_ID = :SHOP_ID AND CRA_NUM = :CRA_NUM"
					+ " AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"
					+ " AND CUR_STEP_NUM > :CUR_STEP_NUM");
			st2.setBigDecimal("SHOP_ID", shopId);
			st2.setString("CRA_NUM", craNum);
			st2.setString("PROG_1", "CK");
			st2.setString("PROG_2", "RP");
			st2.setString("SUSPENDED", "F");
			st2.setString("CANCELLED", "F");
			st2.setBigDecimal("CUR_STEP_NUM", BigDecimal.ZERO);

			if (st2.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_UNPROCESSED"), DataModel.getDefault().getCaption("CRA"),
						craNum));

			// Reads the CRA_PROC_MODE of the row at the current step, which decides below whether
			// PROGRESS goes back, together with the stored PROGRESS and the unit used for the duty
			// check.
			st2.prepare("SELECT A.CUR_STEP_NUM, $IIF$(B.DUTY_UNIT_ID IS NULL, A.UNIT_ID, B.NEXT_UNIT_ID) AS DUTY_UNIT_ID, A.PROGRESS, B.CRA_PROC_MODE FROM CRA"
									+ " A LEFT OUTER JOIN CRA_FLOW"
									+ " B"
									+ " ON (A.SHOP_ID = B.SHOP_ID AND A.CRA_NUM = B.CRA_NUM AND A.CUR_STEP_NUM = B.STEP_NUM)"
									+ " WHERE A.SHOP_ID = :SHOP_ID AND A.CRA_NUM = :CRA_NUM ");
			st2.setBigDecimal("SHOP_ID", shopId);
			st2.setString("CRA_NUM", craNum);
			RecordSetHelper.loadFromResultSet(st2.executeQuery(), rs2);

			BigDecimal curStepNum = rs2.getRecord(0).getField("CUR_STEP_NUM").getNumber();
			BigDecimal dutyUnitId = rs2.getRecord(0).getField("DUTY_UNIT_ID").getNumber();
			String progress = rs2.getRecord(0).getField("PROGRESS").getString();
			String craProcMode = rs2.getRecord(0).getField("CRA_PROC_MODE").getString();

			if (dutyUnitId.compareTo((BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID")) != 0)
				throw new Exception(bundle.getString("MSG_OWNER_MUST_BE_DUTY_UNIT"));

			st2.prepare("DELETE FROM CRA_FLOW"
					+ " WHERE SHOP_ID = :SHOP_ID AND CRA_NUM = :CRA_NUM AND STEP_NUM =:STEP_NUM");
			st2.setBigDecimal("SHOP_ID", shopId);
			st2.setString("CRA_NUM", craNum);
			st2.setBigDecimal("STEP_NUM", curStepNum);
			st2.executeUpdate();

			// Example: at step 3 with PROGRESS RP and mode R, flow row 3 is deleted, CUR_STEP_NUM
			// becomes 2 and PROGRESS becomes CK; with mode T only the step drops to 2.
			// NEW_PROGRESS is bound only when the SQL contains it.
			st2.prepare("UPDATE CRA"
					+ " SET CUR_STEP_NUM =:CUR_STEP_NUM "
					+ (progress.equals("RP") && "R".equals(craProcMode) ? ", PROGRESS = :NEW_PROGRESS "
							: "")
					+ "WHERE SHOP_ID = :SHOP_ID"
					+ "\tAND CRA_NUM = :CRA_NUM");
			st2.setBigDecimal("CUR_STEP_NUM", curStepNum.subtract(BigDecimal.ONE));
			st2.setBigDecimal("SHOP_ID", shopId);
			st2.setString("CRA_NUM", craNum);
			if (progress.equals("RP") && "R".equals(craProcMode))
				st2.setString("NEW_PROGRESS", "CK");
			st2.executeUpdate();

			String unitNum = WaiterFactory.getWaiter(SysUnitOwnerHome.class).getNumber(shopId,
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

			Object[] al = new Object[] { unitNum, craNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "CUSTOMER_REPAIR_APPLICATION_UNPROCESS", al);
			return record == null ? true
					: WaiterFactory
							.getWaiter(CustomerRepairApplicationHome.class).get(
							key, record, diagnosis);
		} catch (Exception e) {
			ExceptionFormat.format(e, diagnosis);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Settles a repaired document: RP becomes RT, and the settler, time and STL_VAL are taken from
	 * the first record of deltas[0]. The CRA_SPY delta set in deltas[1] is saved under the
	 * document key, and then the caller must be the current duty unit. The CRA_SPY lines are
	 * posted through bookPayments, SP_TH_VAL is recalculated, and the call is audited as
	 * CUSTOMER_REPAIR_APPLICATION_RETURN.
	 */
	public boolean settle(Object key, Object deltas, VariantHolder<Object> record, VariantHolder<String> diagnosis) throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String craNum = (String) ((Object[]) key)[1];
			RecordSet cra = (RecordSet) ((Object[]) deltas)[0];
			// Here deltas is an Object array holding a RecordSet and a DeltaRecordSet, unlike
			// process, where it is a RecordSet array.
			DeltaRecordSet spy = (DeltaRecordSet) ((Object[]) deltas)[1];
			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(null,
					"CUSTOMER_REPAIR_APPLICATION_RETURN",
							shopId, diagnosis))
				throw new Exception(diagnosis.value);

			SysInformationHome sih = WaiterFactory.getWaiter(SysInformationHome.class);
			Date now = sih.now();
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st
					.prepare("UPDATE CRA"
							+ " SET PROGRESS = :NEW_PROGRESS, STLR_ID = :STLR_ID, STL_TIME = :STL_TIME, STL_VAL = :STL_VAL"
							+ " WHERE SHOP_ID = :SHOP_ID AND CRA_NUM = :CRA_NUM"
							+ " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			st.setBigDecimal("SHOP_ID", shopId);
			st.setString("CRA_NUM", craNum);
			st.setString("PROGRESS", "RP");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");

			st.setString("NEW_PROGRESS", "RT");
			st.setBigDecimal("STLR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			st.setTimestamp("STL_TIME", new Timestamp(now.getTime()));
			st.setBigDecimal("STL_VAL", cra.getRecord(0).getField("STL_VAL").getNumber());
			if (st.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SETTLED"), DataModel.getDefault().getCaption("CRA"), craNum));
			}

			ResolveHelper resolve = new ResolveHelper();
			resolve.db = TxUnit.getConnection();
			resolve.table = "CRA_SPY";
			resolve.childTables = null;
			resolve.option = 1;
			HashMap<String, Object> fkvs = new HashMap<String, Object>();
			fkvs.put("SHOP_ID", shopId);
			fkvs.put("CRA_NUM", craNum);
			resolve.foreignKeyValues = fkvs;

			// The lines are saved before the duty-unit and brand checks. A refusal from those
			// checks relies on the rollback flagged in the catch.
			resolve.save(spy);

			st.prepare("SELECT $IIF$(B.NEXT_UNIT_ID IS NULL, A.UNIT_ID, B.NEXT_UNIT_ID) AS DUTY_UNIT_ID"
					+ " FROM CRA"
					+ " A"
					+ " LEFT OUTER JOIN CRA_FLOW"
					+ " B ON (A.SHOP_ID = B.SHOP_ID AND A.CRA_NUM = B.CRA_NUM AND A.CUR_STEP_NUM = B.STEP_NUM)"
					+ " WHERE A.SHOP_ID = :SHOP_ID AND A.CRA_NUM = :CRA_NUM ");
			st.setBigDecimal("SHOP_ID", shopId);
			st.setString("CRA_NUM", craNum);
			ResultSet rs = st.executeQuery();
			rs.next();
			BigDecimal dutyUnitId = rs.getBigDecimal("DUTY_UNIT_ID");
			rs.close();

			if (dutyUnitId.compareTo(ownerId) != 0)
				throw new Exception(bundle.getString("MSG_OWNER_MUST_BE_DUTY_UNIT"));

			// The INNER JOINs to PRODUCT and PROD_CLS return no row for a document without a
			// product class. rs.next() is not tested, so reading the columns then fails with an
			// SQLException that the catch reports.
			st.prepare("SELECT A.FSCL_UNIT_ID, A.CLS_FSCL_DATE, A.OPR_ID, C.BRAND_ID, A.REMARKS"
					+ " FROM (CRA"
					+ " A INNER JOIN PRODUCT"
					+ " B ON (A.PROD_ID = B.PROD_ID))"
					+ " INNER JOIN PROD_CLS"
					+ " C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)"
					+ " WHERE A.SHOP_ID = :SHOP_ID AND A.CRA_NUM = :CRA_NUM");
			st.setBigDecimal("SHOP_ID", shopId);
			st.setString("CRA_NUM", craNum);
			rs = st.executeQuery();
			rs.next();
			BigDecimal fsclUnitId = rs.getBigDecimal("FSCL_UNIT_ID");
			Date clsFsclDate = rs.getDate("CLS_FSCL_DATE");
			// Example: a document whose CLS_FSCL_DATE is null gets SysInformationHome.date(). The
			// date is written back so that unsettle can read it and reverse on the same date.
			if (clsFsclDate == null)
				clsFsclDate = sih.date();
			String brandId = rs.getString("BRAND_ID");
			BigDecimal oprId = rs.getBigDecimal("OPR_ID");
			String remarks = rs.getString("REMARKS");
			rs.close();

			st
					.prepare("UPDATE CRA"
							+ " SET CLS_FSCL_DATE = :CLS_FSCL_DATE "
							+ " WHERE SHOP_ID = :SHOP_ID AND CRA_NUM = :CRA_NUM ");
			st.setBigDecimal("SHOP_ID", shopId);
			st.setString("CRA_NUM", craNum);
			st.setDate("CLS_FSCL_DATE", new java.sql.Date(clsFsclDate.getTime()));
			st.executeUpdate();

			SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);
			// Applies the same brand rule as confirm, here to the CRA_SPY lines and using the
			// brand from the inner-joined product class.
			if (BoolStr.getBoolean(sph
					.getValue("CUSTOMER_BRAND_CONTROL"))) {
				BigDecimal pmid = Global.UNKNOWN_ID;
				String pmc = sph
						.getValue("POINT_PAY_MODE_CODE");
				if (pmc.length() > 0) {
					PaymentModeHome pmhome = WaiterFactory
							.getWaiter(PaymentModeHome.class);
					VariantHolder<Object> pm = new VariantHolder<Object>();
					pm.value = new RecordSet[] { new RecordSet(), null };
					if (!pmhome.get(pmc, pm, diagnosis))
						throw new Exception(diagnosis.value);
					pmid = ((RecordSet[]) pm.value)[0].getRecord(0).getField(
							"PAY_MODE_ID").getNumber();
				}

				st.prepare("SELECT COUNT(*) AS CNT FROM CRA_SPY"
						+ " A"
						+ " WHERE A.SHOP_ID = :SHOP_ID AND A.CRA_NUM = :CRA_NUM"
						+ " AND A.PAY_MODE_ID = :PAY_MODE_ID AND (A.SWF_NUM IS NULL OR A.SWF_NUM <> :BRAND_ID)");
				st.setBigDecimal("SHOP_ID", shopId);
				st.setString("CRA_NUM", craNum);
				st.setBigDecimal("PAY_MODE_ID", pmid);
				st.setString("BRAND_ID", brandId);

				rs = st.executeQuery();
				if (rs.next())
					if (rs.getInt("CNT") > 0)
						throw new Exception(bundle.getString("MSG_ILLEGAL_POINT_ENCASHMENT"));
				rs.close();
			}

			// Posts the CRA_SPY lines on the closing fiscal date, whereas check posts CRA_PPY on
			// the opening date.
			bookPayments(shopId, craNum, ownerId, fsclUnitId, clsFsclDate,
					oprId, remarks, "CRA_SPY", false);

			DocumentCalculator
					.paymentTakeHome(TxUnit.getConnection(), shopId,
							"CRA",
							"CRA_SPY", new String[] { "SHOP_ID",
									"CRA_NUM" }, new Object[] { shopId, craNum },
							"SP_TH_VAL");

			st.close();

			String unitNum = WaiterFactory
					.getWaiter(SysUnitOwnerHome.class).getNumber(shopId,
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("OWNER_ID"));
			Object[] al = new Object[] { unitNum, craNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null,
					"CUSTOMER_REPAIR_APPLICATION_RETURN", al);

			return record == null ? true
					: WaiterFactory
							.getWaiter(CustomerRepairApplicationHome.class).get(
							key, record, diagnosis);
		} catch (Exception e) {
			ExceptionFormat.format(e, diagnosis);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses settle. RT goes back to RP, the CRA_SPY postings are reversed through bookPayments
	 * with isUncheck true, the CRA_SPY lines are deleted, and CLS_FSCL_DATE and STL_VAL are
	 * cleared. STLR_ID, STL_TIME and SP_TH_VAL keep their values.
	 */
	public boolean unsettle(Object key, VariantHolder<Object> record, VariantHolder<String> diagnosis) throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String craNum = (String) ((Object[]) key)[1];

			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(null,
					"CUSTOMER_REPAIR_APPLICATION_UNRETURN",
					shopId, diagnosis))
				throw new Exception(diagnosis.value);

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			NamedStatement st2 = new NamedStatement(TxUnit.getConnection());
			// 结算日期在冲回收付款之后才清空
			st2
					.prepare("UPDATE CRA"
							+ " SET PROGRESS = :NEW_PROGRESS"
							+ " WHERE SHOP_ID = :SHOP_ID"
							+ " AND CRA_NUM = :CRA_NUM"
							+ " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			st2.setBigDecimal("SHOP_ID", shopId);
			st2.setString("CRA_NUM", craNum);
			st2.setString("PROGRESS", "RT");
			st2.setString("SUSPENDED", "F");
			st2.setString("CANCELLED", "F");

			st2.setString("NEW_PROGRESS", "RP");

			if (st2.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_UNSETTLED"),
						DataModel.getDefault().getCaption("CRA"),
						craNum));

			// CLS_FSCL_DATE is read before it is cleared, so the reversal posts on the same fiscal
			// date and fiscal unit that settle used.
			st2.prepare("SELECT A.FSCL_UNIT_ID, A.CLS_FSCL_DATE, A.OPR_ID, A.REMARKS"
					+ " FROM CRA"
					+ " A"
					+ " WHERE A.SHOP_ID = :SHOP_ID AND A.CRA_NUM = :CRA_NUM");
			st2.setBigDecimal("SHOP_ID", shopId);
			st2.setString("CRA_NUM", craNum);
			ResultSet rs = st2.executeQuery();
			rs.next();
			BigDecimal fsclUnitId = rs.getBigDecimal("FSCL_UNIT_ID");
			java.sql.Date clsFsclDate = rs.getDate("CLS_FSCL_DATE");
			String remarks = rs.getString("REMARKS");
			BigDecimal oprId = rs.getBigDecimal("OPR_ID");
			rs.close();

			bookPayments(shopId, craNum, ownerId, fsclUnitId, clsFsclDate,
					oprId, remarks, "CRA_SPY", true);

			// The lines are deleted only after bookPayments has reversed them, because
			// bookPayments reads them from CRA_SPY to know what to post.
			st2.prepare("DELETE FROM CRA_SPY"
					+ " WHERE SHOP_ID = :SHOP_ID AND CRA_NUM = :CRA_NUM");
			st2.setBigDecimal("SHOP_ID", shopId);
			st2.setString("CRA_NUM", craNum);

			st2.executeUpdate();

			st2.prepare("UPDATE CRA"
					+ " SET CLS_FSCL_DATE = NULL, STL_VAL = NULL"
					+ " WHERE SHOP_ID = :SHOP_ID AND CRA_NUM = :CRA_NUM");
			st2.setBigDecimal("SHOP_ID", shopId);
			st2.setString("CRA_NUM", craNum);

			st2.executeUpdate();

			String unitNum = WaiterFactory
					.getWaiter(SysUnitOwnerHome.class).getNumber(shopId,
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("OWNER_ID"));
			Object[] al = new Object[] { unitNum, craNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null,
					"CUSTOMER_REPAIR_APPLICATION_UNRETURN", al);

			return record == null ? true
					: WaiterFactory
							.getWaiter(CustomerRepairApplicationHome.class).get(
							key, record, diagnosis);
		} catch (Exception e) {
			ExceptionFormat.format(e, diagnosis);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * 登记收付款
	 *
	 * @param shopId	门店
	 * @param craNum	单号
	 * @param ownerId 	登记单位
	 * @param fsclUnitId	财务核算单位
	 * @param openFsclDate	财务日期
	 * @param oprId		收银员
	 * @param remarks	备注
	 * @param table		所登记的表（收款表或付款表）
	 * @param isUncheck 是否反审核
	 * @throws Exception 异常
	 */
	@SuppressWarnings("unused")
	private void bookPayments(BigDecimal shopId, String craNum,
			BigDecimal ownerId, BigDecimal fsclUnitId, Date openFsclDate,
			BigDecimal oprId, String remarks, String table, boolean isUncheck)
			throws Exception {

		// Posts every line of the named table for one document, multiplying amounts by -1 when
		// isUncheck is true. It first validates the posting date with AccountBookHome.precheck and
		// resolves the configured point, deposit and EGC pay mode ids. It then makes separate
		// passes over the lines for deposit balances, EGC cards and points, and, depending on shop
		// flags, for cashier and shop cash totals.
		NamedStatement st = new NamedStatement(TxUnit.getConnection());
		// This holder is local. Any service refusal becomes the text of the thrown Exception,
		// which the caller's catch copies into its own diagnosis.
		VariantHolder<String> diagnosis = new VariantHolder<String>();

		if (!WaiterFactory
				.getWaiter(AccountBookHome.class).precheck(ownerId,
				openFsclDate, (VariantHolder) new VariantHolder<Object>(), diagnosis))
			throw new Exception(diagnosis.value);

		SysParameterHome sph = WaiterFactory
				.getWaiter(SysParameterHome.class);

		PaymentModeHome pmh = WaiterFactory
				.getWaiter(PaymentModeHome.class);

		VariantHolder<Object> pms = new VariantHolder<Object>();
		// pmcs collects each configured code, and HashSet.add returns false on a repeat. Example:
		// code A configured as the point mode and again in the deposit list makes right false and
		// raises MSG_ERROR_IN_PAY_MODE_SETTING.
		HashSet<String> pmcs = new HashSet<String>();
		boolean right = true;

		BigDecimal pointPayModeId = Global.UNKNOWN_ID;
		String pointPayModeCode = sph
				.getValue("POINT_PAY_MODE_CODE");
		if (pointPayModeCode.length() > 0) {
			pms.value = new RecordSet[] { new RecordSet(), null };
			if (!pmh.get(pointPayModeCode, pms, diagnosis))
				throw new Exception(diagnosis.value);
			pointPayModeId = ((RecordSet[]) pms.value)[0].getRecord(0)
					.getField("PAY_MODE_ID").getNumber();
			right = right && pmcs.add(pointPayModeCode);
		}

		String depositPayModeCode = sph
				.getValue("DEPOSIT_PAY_MODE_CODE");
		ArrayList<BigDecimal> dpmids = new ArrayList<BigDecimal>();
		// DEPOSIT_PAY_MODE_CODE is a semicolon list whose entries may carry an = suffix. Only the
		// trimmed part before = is used, and blank entries are skipped. Example: "D1=x; D2" yields
		// codes D1 and D2.
		String[] dpms = depositPayModeCode.split(";");
		for (String dpm : dpms) {
			dpm = dpm.split("=")[0].trim();
			if (dpm.length() != 0) {
				if (!pmh.get(dpm, pms, diagnosis))
					throw new Exception(diagnosis.value);
				dpmids.add(((RecordSet[]) pms.value)[0].getRecord(0).getField(
						"PAY_MODE_ID").getNumber());
				right = right && pmcs.add(dpm);
			}
		}

		BigDecimal egcPayModeId = Global.UNKNOWN_ID;
		String egcPayModeCode = sph
				.getValue("EGC_PAY_MODE_CODE");
		if (egcPayModeCode.length() > 0) {
			if (!pmh.get(egcPayModeCode, pms, diagnosis))
				throw new Exception(diagnosis.value);
			egcPayModeId = ((RecordSet[]) pms.value)[0].getRecord(0).getField(
					"PAY_MODE_ID").getNumber();
			right = right && pmcs.add(egcPayModeCode);
		}

		if (right == false)
			throw new Exception(bundle.getString(
					"MSG_ERROR_IN_PAY_MODE_SETTING"));

		// Every line is loaded once, with CUST_ID, OWNER_ID and DA_ID taken from the CARD row
		// whose CARD_NUM matches. Lines without a matching card get nulls in those columns.
		RecordSet rs = new RecordSet();
		st.prepare("SELECT A.*, B.CUST_ID, B.OWNER_ID, B.DA_ID FROM (" + table + " A"
				+ " LEFT OUTER JOIN CARD"
				+ " B ON (A.CARD_NUM = B.CARD_NUM)) "
				+ "WHERE A.SHOP_ID = :SHOP_ID AND A.CRA_NUM = :CRA_NUM");
		st.setBigDecimal("SHOP_ID", shopId);
		st.setString("CRA_NUM", craNum);
		RecordSetHelper.loadFromResultSet(st.executeQuery(), rs);

		// 反审核时各项按相反方向记账
		BigDecimal sign = isUncheck ? BigDecimal.ONE.negate() : BigDecimal.ONE;

		// 存款账户
		DepositAccountBookerHome dabh = WaiterFactory
				.getWaiter(DepositAccountBookerHome.class);
		// Deposit pass: a line is posted when its PAY_MODE_ID equals any configured deposit id
		// under compareTo, and right is reset for each line. Example: ORG_PAY_VAL 50 posts 50, or
		// -50 when reversing.
		for (int i = 0; i < rs.recordCount(); ++i) {
			Record pp = rs.getRecord(i);

			right = false;
			BigDecimal pmid = pp.getField("PAY_MODE_ID").getNumber();
			for (BigDecimal dpmid : dpmids) {
				if (dpmid.compareTo(pmid) == 0) {
					right = true;
					break;
				}
			}

			if (right) {
				VariantHolder<Object> bal = new VariantHolder<Object>();
				if (!dabh.updateBalance(ownerId, pp.getField("DA_ID").getNumber()
						, fsclUnitId, openFsclDate, pp.getField("CARD_NUM").getString()
						, "CRA", shopId, craNum
						, BigDecimal.ZERO, null, pp.getField("ORG_PAY_VAL").getNumber().multiply(sign)
						, remarks, (VariantHolder) bal, diagnosis))
					throw new Exception(diagnosis.value);
				// The value the deposit service returns in bal is stored as TH_RATE on the same
				// line, found by LINE_NUM. The two branches differ only in the table name, which
				// the table argument selects.
				if (table.equals("CRA_PPY")) {
					st
							.prepare("UPDATE CRA_PPY"
									+ " SET TH_RATE = :TH_RATE WHERE SHOP_ID = :SHOP_ID AND CRA_NUM = :CRA_NUM AND LINE_NUM = :LINE_NUM");
					st.setBigDecimal("TH_RATE", (BigDecimal) bal.value);
					st.setBigDecimal("SHOP_ID", shopId);
					st.setString("CRA_NUM", craNum);
					st.setBigDecimal("LINE_NUM", rs.getRecord(i).getField(
							"LINE_NUM").getNumber());
					st.executeUpdate();
				} else {
					st
							.prepare("UPDATE CRA_SPY"
									+ " SET TH_RATE = :TH_RATE WHERE SHOP_ID = :SHOP_ID AND CRA_NUM = :CRA_NUM AND LINE_NUM = :LINE_NUM");
					st.setBigDecimal("TH_RATE", (BigDecimal) bal.value);
					st.setBigDecimal("SHOP_ID", shopId);
					st.setString("CRA_NUM", craNum);
					st.setBigDecimal("LINE_NUM", rs.getRecord(i).getField(
							"LINE_NUM").getNumber());
					st.executeUpdate();
				}
			}
		}

		// 购物卡
		for (int i = 0; i < rs.recordCount(); ++i) {
			Record pp = rs.getRecord(i);

			// EGC pass: the sign of ORG_PAY_VAL together with isUncheck picks one of four calls,
			// and zero amounts are skipped. For CRA_PPY lines the document number gets a trailing
			// *, so document A1 posts as A1* from CRA_PPY and as A1 from CRA_SPY.
			if (pp.getField("PAY_MODE_ID").getNumber().compareTo(egcPayModeId) == 0) {
				VariantHolder<Object> bal = new VariantHolder<Object>();
				int cmp = pp.getField("ORG_PAY_VAL").getNumber().compareTo(
						BigDecimal.ZERO);
				String docNum = craNum + (table.equals("CRA_PPY") ? "*" : "");
				// Forward posting consumes positive amounts and recovers negative ones, the latter
				// only when craNum is non-empty. Reversal does the opposite: it recovers positive
				// lines under docNum and consumes again the negated amount of negative lines under
				// the plain craNum. A non-empty SWF_NUM is parsed into a one-element BigDecimal
				// array, so a non-numeric value aborts with NumberFormatException.
				if (cmp > 0 && isUncheck) {
					// 冲回消费：恢复本单消费的购物卡
					if (!dabh.recoverEgc(ownerId, pp.getField("DA_ID").getNumber(),
							fsclUnitId, openFsclDate, pp.getField("CARD_NUM").getString(),
							"CRA", shopId, docNum, shopId, docNum, (VariantHolder) bal, diagnosis))
						throw new Exception(diagnosis.value);
				} else if (cmp < 0 && isUncheck) {
					// 冲回补偿：重新消费所恢复的购物卡
					if (!dabh.consumeEgc(ownerId, pp.getField("DA_ID").getNumber(),
							pp.getField("SWF_NUM").getString().length() == 0 ? null
									: new BigDecimal[] { new BigDecimal(pp
											.getField("SWF_NUM").getString()) },
							fsclUnitId, openFsclDate, pp.getField("CARD_NUM").getString(),
							"CRA", shopId, craNum, pp.getField("ORG_PAY_VAL").getNumber().negate(),
							remarks, (VariantHolder) bal, diagnosis))
						throw new Exception(diagnosis.value);
				} else if (cmp > 0) {
					// 消费
					if (!dabh.consumeEgc(ownerId, pp.getField("DA_ID").getNumber(),
							pp.getField("SWF_NUM").getString().length() == 0 ? null
									: new BigDecimal[] { new BigDecimal(pp
											.getField("SWF_NUM").getString()) },
							fsclUnitId, openFsclDate, pp.getField("CARD_NUM").getString(),
							"CRA", shopId, craNum
									+ (table.equals("CRA_PPY") ? "*" : ""),
							pp.getField("ORG_PAY_VAL").getNumber(), remarks
									, (VariantHolder) bal, diagnosis))
						throw new Exception(diagnosis.value);
				} else if (cmp < 0) {
					// 补偿
					if (craNum.length() > 0)
						if (!dabh.recoverEgc(ownerId, pp.getField("DA_ID").getNumber(),
								fsclUnitId, openFsclDate, pp.getField("CARD_NUM").getString(),
								"CRA", shopId, craNum
										+ (table.equals("CRA_PPY") ? "*" : ""),
								shopId, craNum, (VariantHolder) bal, diagnosis))
							throw new Exception(diagnosis.value);
				}
			}
		}

		// 积分
		boolean branded = BoolStr.getBoolean(sph
				.getValue("CUSTOMER_BRAND_CONTROL"));
		// Point pass: only lines in the configured point pay mode are posted. The brand argument
		// is the line's SWF_NUM under CUSTOMER_BRAND_CONTROL and null otherwise; customer and card
		// owner come from the CARD join, and the amount is ORG_PAY_VAL times sign.
		PointAccountBookerHome pabk = WaiterFactory
				.getWaiter(PointAccountBookerHome.class);
		for (int i = 0; i < rs.recordCount(); ++i) {
			Record pp = rs.getRecord(i);

			if (pp.getField("PAY_MODE_ID").getNumber().compareTo(pointPayModeId) == 0)
				if (!pabk.updateBalance(ownerId, pp.getField("CUST_ID").getNumber(),
						pp.getField("OWNER_ID").getNumber(), branded ? pp.getField(
								"SWF_NUM").getString() : null, fsclUnitId, openFsclDate,
						pp.getField("CARD_NUM").getString(), "CRA",
						shopId, craNum, BigDecimal.ZERO, pp.getField("ORG_PAY_VAL").getNumber().multiply(sign),
						remarks, diagnosis))
					throw new Exception(diagnosis.value);
		}

		// 收银员收款
		boolean ccc = false;
		// Cashier and shop cash postings depend on the shop's CC_ENABLED and CT_DEP flags. A
		// missing SHOP row leaves both false and skips both passes.
		boolean ctdep = false;

		st.prepare("SELECT CC_ENABLED, CT_DEP FROM SHOP WHERE SHOP_ID = :SHOP_ID");
		st.setBigDecimal("SHOP_ID", shopId);
		ResultSet shopRs = st.executeQuery();
		if (shopRs.next()) {
			ccc = BoolStr.getBoolean(shopRs.getString("CC_ENABLED"));
			ctdep = BoolStr.getBoolean(shopRs.getString("CT_DEP"));
		}

		// CASHIER_CASH_EXCLUDED_PAY_MODES is a semicolon list of codes. Each code is resolved to
		// its id, and the ids are joined into a NOT IN list. Example: codes A;B with ids 3 and 9
		// give AND A.PAY_MODE_ID NOT IN (3,9).
		if (ccc) {
			String excludedPayModeIds = "";
			String excludedPayModeCodes = sph
					.getValue("CASHIER_CASH_EXCLUDED_PAY_MODES");
			if (excludedPayModeCodes.length() > 0) {
				String[] excludedPayModeCodesArr = excludedPayModeCodes
						.split(";");
				pms.value = new RecordSet[] { new RecordSet(), null };
				for (String excludedPayModeCode : excludedPayModeCodesArr) {
					if (!pmh.get(excludedPayModeCode, pms, diagnosis))
						throw new Exception(diagnosis.value);
					BigDecimal excludedPayModeId = ((RecordSet[]) pms.value)[0]
							.getRecord(0).getField("PAY_MODE_ID").getNumber();
					if (excludedPayModeIds.length() > 0)
						excludedPayModeIds += ",";
					excludedPayModeIds += excludedPayModeId;
				}
			}

			CashierCashBookerHome ccbh = WaiterFactory
					.getWaiter(CashierCashBookerHome.class);

			// Amounts are summed per pay mode and currency, and each group gets one cashier
			// update, with the document's oprId as the cashier. Example: lines (mode 1, 30), (mode
			// 1, 20) and (mode 2, 10) in one currency post 50 and 10, or -50 and -10 when
			// reversing.
			st
					.prepare("SELECT A.PAY_MODE_ID, A.CURR_ID, SUM(A.ORG_PAY_VAL) AS PAY_VAL FROM "
							+ table
							+ " A "
							+ "WHERE A.SHOP_ID = :SHOP_ID AND A.CRA_NUM = :CRA_NUM "
							+ (excludedPayModeIds.length() > 0 ? "AND A.PAY_MODE_ID NOT IN ("
									+ excludedPayModeIds + ") "
									: "")
							+ "GROUP BY A.PAY_MODE_ID, A.CURR_ID");
			st.setBigDecimal("SHOP_ID", shopId);
			st.setString("CRA_NUM", craNum);
			ResultSet payRs = st.executeQuery();
			while (payRs.next()) {
				if (!ccbh.updateBalance(shopId, oprId, payRs
						.getBigDecimal("PAY_MODE_ID"), payRs.getBigDecimal("CURR_ID"),
						payRs.getBigDecimal("PAY_VAL").multiply(sign), diagnosis))
					throw new Exception(diagnosis.value);
			}
			payRs.close();
		}

		// 门店现金
		if (ctdep) {
			// Shop cash uses its own exclusion parameter and sums per currency only. Example: the
			// same three lines post a single 60. Unlike the EGC pass, the plain craNum is used for
			// both tables.
			String excludedPayModeIds = "";
			String excludedPayModeCodes = sph
					.getValue("SHOP_CASH_EXCLUDED_PAY_MODES");
			if (excludedPayModeCodes.length() > 0) {
				String[] excludedPayModeCodesArr = excludedPayModeCodes
						.split(";");
				pms.value = new RecordSet[] { new RecordSet(), null };
				for (String excludedPayModeCode : excludedPayModeCodesArr) {
					if (!pmh.get(excludedPayModeCode, pms, diagnosis))
						throw new Exception(diagnosis.value);
					BigDecimal excludedPayModeId = ((RecordSet[]) pms.value)[0]
							.getRecord(0).getField("PAY_MODE_ID").getNumber();
					if (excludedPayModeIds.length() > 0)
						excludedPayModeIds += ",";
					excludedPayModeIds += excludedPayModeId;
				}
			}
			ShopCashBookerHome scbh = WaiterFactory
					.getWaiter(ShopCashBookerHome.class);

			st
					.prepare("SELECT A.CURR_ID, SUM(A.ORG_PAY_VAL) AS PAY_VAL FROM "
							+ table
							+ " A "
							+ "WHERE A.SHOP_ID = :SHOP_ID AND A.CRA_NUM = :CRA_NUM "
							+ (excludedPayModeIds.length() > 0 ? "AND A.PAY_MODE_ID NOT IN ("
									+ excludedPayModeIds + ") "
									: "") + "GROUP BY A.CURR_ID");
			st.setBigDecimal("SHOP_ID", shopId);
			st.setString("CRA_NUM", craNum);
			ResultSet payRs = st.executeQuery();
			while (payRs.next()) {
				if (!scbh
						.updateBalance(ownerId, shopId, openFsclDate,
								"CRA", ownerId,
								craNum, payRs.getBigDecimal("CURR_ID"), payRs
										.getBigDecimal("PAY_VAL").multiply(sign), BigDecimal.ZERO,
								null, remarks, diagnosis))
					throw new Exception(diagnosis.value);
			}
			payRs.close();
		}
	}

	/**
	 * Header select shared by get, getStructure and list. CRA_FLOW S is joined at the document's
	 * current step, so DUTY_UNIT_ID is S.NEXT_UNIT_ID when that step set one and otherwise the
	 * creating A.UNIT_ID. DUTY_WAREH_ID falls back to SHOP_ID in the same way, and U supplies the
	 * duty unit's code and name. The inner join to SYS_UNIT leaves out documents whose UNIT_ID has
	 * no SYS_UNIT row. The string has no WHERE clause, so callers append one.
	 */
	private static final String headerQuery = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.CRA_NUM, A.DOC_DATE, A.OPEN_FSCL_DATE, A.CLS_FSCL_DATE, A.SHOP_ID, C.UNIT_NUM AS SHOP_NUM, D.UNIT_CODE AS SHOP_CODE, D.UNIT_NAME AS SHOP_NAME, A.FSCL_UNIT_ID, AA.UNIT_CODE AS FSCL_UNIT_CODE, AA.UNIT_NAME AS FSCL_UNIT_NAME, A.PROD_ID, E.PROD_CODE, F.PROD_NAME, F.BRAND_ID, A.CUST_ID, G.PRSNL_NUM AS CUST_NUM,A.CUST_NAME,A.CUST_TEL_NUM, A.CUST_OWNER_ID,I.UNIT_NUM AS CUST_OWNER_NUM, J.UNIT_NAME AS CUST_OWNER_NAME, A.CARD_NUM, A.CRA_RCV_MODE, A.CRA_DELIV_MODE, A.DELIV_PSTD, A.DELIV_PVN, A.DELIV_CTY, A.DELIV_DIST, A.DELIV_ADDR, A.TRBL_KIND, A.TRBL_TYPE, A.TRBL_DESC, A.EST_FEE, A.PAID_IN_ADV, A.PP_TH_VAL, A.REP_RSLT, A.REP_TYPE, A.REP_DESC, A.REP_FEE, A.STL_VAL, A.SP_TH_VAL, A.CUR_STEP_NUM, $IIF$(S.NEXT_UNIT_ID IS NULL, A.UNIT_ID, S.NEXT_UNIT_ID) AS DUTY_UNIT_ID, U.UNIT_CODE AS DUTY_UNIT_NUM, U.UNIT_NAME AS DUTY_UNIT_NAME, $IIF$(S.NEXT_WAREH_ID IS NULL, A.SHOP_ID, S.NEXT_WAREH_ID) AS DUTY_WAREH_ID, A.OPR_ID, K.PRSNL_NUM AS OPR_NUM, L.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, M.PRSNL_NUM AS CHKR_NUM, N.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.STLR_ID, O.PRSNL_NUM AS STLR_NUM, P.FULL_NAME AS STLR_NAME, A.STL_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS, A.DSCLK_ID,Q.PRSNL_NUM AS DSCLK_NUM,R.FULL_NAME AS DSCLK_NAME FROM ((((((((((((((((((((((CRA A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN SHOP D1 ON (A.SHOP_ID = D1.SHOP_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.SHOP_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT D ON (A.SHOP_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT AA ON (A.FSCL_UNIT_ID = AA.UNIT_ID)) LEFT OUTER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) LEFT OUTER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.CUST_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL H ON (A.CUST_ID = H.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER I ON (A.CUST_OWNER_ID = I.UNIT_ID AND A.UNIT_ID = I.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT J ON(A.CUST_OWNER_ID = J.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.OPR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL L ON (A.OPR_ID = L.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.CHKR_ID = M.PRSNL_ID AND A.UNIT_ID = M.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL N ON (A.CHKR_ID = N.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER O ON (A.STLR_ID = O.PRSNL_ID AND A.UNIT_ID = O.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL P ON (A.STLR_ID = P.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER Q ON (A.DSCLK_ID=Q.PRSNL_ID AND A.UNIT_ID=Q.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL R ON (A.DSCLK_ID=R.PRSNL_ID))LEFT OUTER JOIN CRA_FLOW S ON (A.SHOP_ID = S.SHOP_ID AND A.CRA_NUM = S.CRA_NUM AND A.CUR_STEP_NUM = S.STEP_NUM)) LEFT OUTER JOIN TRBL_TYPE T ON (A.TRBL_TYPE = T.TRBL_TYPE)) LEFT OUTER JOIN SYS_UNIT U ON($IIF$(S.NEXT_UNIT_ID IS NULL, A.UNIT_ID, S.NEXT_UNIT_ID) = U.UNIT_ID))";

	/**
	 * Flow rows for listFlow. Warehouse numbers come from SYS_UNIT_OWNER through each WAREH row's
	 * OWNER_ID, and the operator's number is looked up under the step's duty unit. The trailing
	 * space lets composeSql append its clauses.
	 */
	private static final String flowQuery = "SELECT A.SHOP_ID, A.CRA_NUM, A.STEP_NUM, A.DUTY_UNIT_ID, B.UNIT_CODE AS DUTY_UNIT_NUM, B.UNIT_NAME AS DUTY_UNIT_NAME, A.DUTY_WAREH_ID, C.UNIT_NUM AS DUTY_WAREH_NUM, D.UNIT_NAME AS DUTY_WAREH_NAME, A.CRA_PROC_MODE,  A.NEXT_UNIT_ID, E.UNIT_CODE AS NEXT_UNIT_NUM, E.UNIT_NAME AS NEXT_UNIT_NAME, A.NEXT_WAREH_ID, F.UNIT_NUM AS NEXT_WAREH_NUM, G.UNIT_NAME AS NEXT_WAREH_NAME, A.OPR_ID, H.PRSNL_NUM AS OPR_NUM, I.FULL_NAME AS OPR_NAME, A.OP_TIME, A.REMARKS  FROM ((((((((((CRA_FLOW A LEFT OUTER JOIN SYS_UNIT B ON (A.DUTY_UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN WAREH D1 ON (A.DUTY_WAREH_ID = D1.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.WAREH_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT D ON (A.DUTY_WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.NEXT_UNIT_ID = E.UNIT_ID)) LEFT OUTER JOIN WAREH G1 ON (A.NEXT_WAREH_ID = G1.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER F ON (G1.WAREH_ID = F.UNIT_ID AND G1.OWNER_ID = F.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT G ON (A.NEXT_WAREH_ID = G.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.OPR_ID = H.PRSNL_ID AND A.DUTY_UNIT_ID = H.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL I ON (A.OPR_ID = I.PRSNL_ID)) ";

	/**
	 * Line select for CRA_PPY. Its column list matches spyQuery's, so get and getStructure give
	 * both detail sets the same layout, with CUST_ID, OWNER_ID and DA_ID taken from each line's
	 * card.
	 */
	private static final String ppyQuery = "SELECT A.LINE_NUM, A.PAY_MODE_ID, A.CURR_ID, A.CARD_NUM, M.CARD_PSWD, B.CUST_ID, B.OWNER_ID, B.DA_ID, A.ORG_PAY_VAL, A.EXCH_RATE, A.PAY_VAL, A.TH_RATE, A.REF_NUM,A.SWF_NUM, A.CARD_VALD FROM ((CRA_PPY A LEFT OUTER JOIN CARD M ON (A.CARD_NUM = M.CARD_NUM AND M.CARD_NUM IS NULL)) LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM))";
	/**
	 * The CRA_SPY counterpart of ppyQuery. The column lists of the two queries must stay identical
	 * so that both detail sets keep the same layout.
	 */
	private static final String spyQuery = "SELECT A.LINE_NUM, A.PAY_MODE_ID, A.CURR_ID, A.CARD_NUM, M.CARD_PSWD, B.CUST_ID, B.OWNER_ID, B.DA_ID, A.ORG_PAY_VAL, A.EXCH_RATE, A.PAY_VAL, A.TH_RATE, A.REF_NUM, A.SWF_NUM, A.CARD_VALD FROM ((CRA_SPY A LEFT OUTER JOIN CARD M ON (A.CARD_NUM = M.CARD_NUM AND M.CARD_NUM IS NULL)) LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM))";
}
