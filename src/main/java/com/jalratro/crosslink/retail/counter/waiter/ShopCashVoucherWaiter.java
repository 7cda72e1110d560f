/*
 * Serves the shop cash voucher: a header row in SCV with payment lines in SCV_PAY, each voucher
 * keyed by {SHOP_ID, SCV_NUM}. Documents move between records and callers as two-element arrays,
 * with the header set at index 0 and the payment lines at index 1. The PROGRESS column drives the
 * workflow: add and modify keep it at PG, confirm checks the document and moves PG to CN, redo
 * moves CN back to PG, and execute moves CN to EX. Execute also books card, gift-card, point and
 * cashier-cash amounts, either locally or through a remote customer-system agent when OFFLINE is
 * set. Reverse builds a negated copy and passes it to add, and abolish cancels PG or CN documents.
 * Each writing method uses the current TxUnit connection; on any exception it fills the error
 * holder, marks the TxUnit for rollback and returns false, so its partial updates are undone.
 */
package com.jalratro.crosslink.retail.counter.waiter;

import com.jalratro.crosslink.customer.card.homeintf.CardHome;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.deposit.homeintf.DepositAccountBookerHome;
import com.jalratro.crosslink.customer.deposit.intf.DepositTxGateway;
import com.jalratro.crosslink.customer.document.homeintf.CustomerHome;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.customer.point.homeintf.PointAccountBookerHome;
import com.jalratro.crosslink.customer.point.intf.PointTxGateway;
import com.jalratro.crosslink.customer.settle.homeintf.DepositOfflineTransactionHome;
import com.jalratro.crosslink.customer.settle.homeintf.PointOfflineTransactionHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.retail.config.homeintf.PaymentModeHome;
import com.jalratro.crosslink.retail.counter.homeintf.CashierCashBookerHome;
import com.jalratro.crosslink.retail.counter.homeintf.ShopCashVoucherHome;
import com.jalratro.crosslink.retail.document.homeintf.ShopHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocumentCalculator;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Agency;
import com.jalratro.econnect.client.ClientSession;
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
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.Context;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.SymbolParser;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.maintenance.homeintf.SysSubSystemHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysOtaApplyHome;
import com.jalratro.workbench.security.homeintf.SysUserHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.sms.homeintf.SmsQueueHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.DateMatcher;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;

public class ShopCashVoucherWaiter implements ShopCashVoucherHome {
	/**
	 * Messages specific to this waiter come from the "Res" bundle in this package; generic
	 * document messages come from DataModel sentences instead.
	 */
	private static final ResourceBundle resourceBundle = ResourceBundle
			.getBundle(ShopCashVoucherWaiter.class.getPackage().getName()
					+ ".Res");

	/**
	 * Base header select with no WHERE clause; callers append their own filter. It joins the
	 * owning unit, the shop and its per-owner number, the fiscal unit, and the person rows for
	 * customer, operator, executor and approver. Operator, executor and approver numbers are
	 * looked up under the voucher's UNIT_ID, while the customer number uses CUST_OWNER_ID.
	 * CARD_PSWD is selected a second time as APVR_PSWD, so the header record carries the APVR_PSWD
	 * field that add and modify read.
	 */
	private static final String voucherQuery = "SELECT A.SHOP_ID, C.UNIT_NUM AS SHOP_NUM, "
			+ "D.UNIT_NAME AS SHOP_NAME, D.TEL_NUM, A.SCV_NUM, A.DOC_DATE, "
			+ "A.FSCL_DATE, A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, "
			+ "A.FSCL_UNIT_ID, P.UNIT_CODE AS FSCL_UNIT_CODE, P.UNIT_NAME AS FSCL_UNIT_NAME, "
			+ "A.SCV_TYPE, A.SCB_TYPE, A.SRP_KIND, A.CF_CODE, A.CUST_ID, "
			+ "G.PRSNL_CODE AS CUST_CODE, G.FULL_NAME AS CUST_NAME, "
			+ "L.PRSNL_NUM AS CUST_NUM, A.CUST_OWNER_ID, A.CARD_NUM, M.CARD_PSWD, "
			+ "A.CUST_VALD, A.APV_REQD, A.APVR_ID, O.FULL_NAME AS APVR_NAME, "
			+ "N.PRSNL_NUM AS APVR_NUM, M.CARD_PSWD AS APVR_PSWD, "
			+ "A.OTA_ID, A.TTL_VAL, A.TTL_PAY_VAL, A.PAY_TH_VAL, A.OPR_ID, H.PRSNL_NUM AS OPR_NUM, "
			+ "I.FULL_NAME AS OPR_NAME, A.OP_TIME, A.EXTR_ID, J.PRSNL_NUM AS EXTR_NUM, "
			+ "K.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, A.EFFECTIVE, A.PROGRESS, "
			+ "A.CANCELLED, A.REVERSED, A.IS_REV, A.ORG_SCV_NUM, A.REMARKS, A.SYN_SN "
			+ "FROM ((((((((((((((SCV A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
			+ "LEFT OUTER JOIN SHOP E ON (A.SHOP_ID = E.SHOP_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (E.SHOP_ID = C.UNIT_ID AND E.OWNER_ID = C.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT D ON (A.SHOP_ID = D.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT P ON (A.FSCL_UNIT_ID = P.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL G ON (A.CUST_ID = G.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER L ON (A.CUST_ID = L.PRSNL_ID AND A.CUST_OWNER_ID = L.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.OPR_ID = H.PRSNL_ID AND A.UNIT_ID = H.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL I ON (A.OPR_ID = I.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER J ON (A.EXTR_ID = J.PRSNL_ID AND A.UNIT_ID = J.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL K ON (A.EXTR_ID = K.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER N ON (A.APVR_ID = N.PRSNL_ID AND A.UNIT_ID = N.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL O ON (A.APVR_ID = O.PRSNL_ID)) "
			+ "LEFT OUTER JOIN CARD M ON (A.CARD_NUM = M.CARD_NUM AND M.CARD_NUM IS NULL))";

	/**
	 * Base payment-line select with no WHERE clause. The CARD B join adds the card's CUST_ID,
	 * OWNER_ID and DA_ID to each line, so the point and deposit bookings in execute can find the
	 * accounts behind the line's CARD_NUM.
	 */
	private static final String payLineQuery = "SELECT A.LINE_NUM, A.PAY_MODE_ID, "
			+ "A.CURR_ID, A.CARD_NUM, M.CARD_PSWD, B.CUST_ID, B.OWNER_ID, B.DA_ID, A.ORG_PAY_VAL, "
			+ "A.EXCH_RATE, A.PAY_VAL, A.TH_RATE, A.REF_NUM, "
			+ "A.SWF_NUM, A.CARD_VALD "
			+ "FROM ((SCV_PAY A LEFT OUTER JOIN CARD M ON "
			+ "(A.CARD_NUM = M.CARD_NUM AND M.CARD_NUM IS NULL)) LEFT OUTER JOIN CARD B "
			+ "ON (A.CARD_NUM = B.CARD_NUM))";

	/**
	 * Returns the column layout of the header and line record sets without any data, because the
	 * appended "WHERE 1 = 2" matches no rows. If result.value is null, two empty
	 * TransientRecordSets are allocated. A caller that passes its own array can leave a slot null
	 * to skip that set.
	 */
	@Override
	public boolean getStructure(VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			if (result.value == null) {
				result.value = new RecordSet[2];

				((RecordSet[]) result.value)[0] = new TransientRecordSet();
				((RecordSet[]) result.value)[1] = new TransientRecordSet();
			}

			RecordSet recordSet = ((RecordSet[]) result.value)[0];
			RecordSet lineSet = ((RecordSet[]) result.value)[1];
			// A single statement serves both queries, because each prepare replaces the previous
			// SQL.
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			ResultSet retrieved;

			if (recordSet != null) {
				statement.prepare(ShopCashVoucherWaiter.voucherQuery
						+ " WHERE 1 = 2");
				retrieved = statement.executeQuery();
				RecordSetHelper.loadFromResultSet(retrieved, recordSet);
			}

			if (lineSet != null) {
				statement.prepare(ShopCashVoucherWaiter.payLineQuery
						+ " WHERE 1 = 2");
				retrieved = statement.executeQuery();
				RecordSetHelper.loadFromResultSet(retrieved, lineSet);
			}

			statement.close();

			return true;
		} catch (Exception e) {
			// Failures are reported through the error holder and a false return, never as an
			// exception.
			ExceptionFormat.format(e, error);

			return false;
		}
	}

	/**
	 * Loads one voucher by its key, an Object[] of {shop ID as BigDecimal, SCV_NUM as String}. It
	 * returns true only when the header row exists. The other workflow methods call it at their
	 * end to hand the refreshed document back to their caller.
	 */
	@Override
	public boolean get(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String scvNum = (String) ((Object[]) key)[1];

			// A null result means the call only tests whether the voucher exists. A holder with a
			// null value receives a fresh two-set array.
			if (result != null && result.getValue() == null) {
				result.setValue(new RecordSet[2]);
				((RecordSet[]) result.getValue())[0] = new TransientRecordSet();
				((RecordSet[]) result.getValue())[1] = new TransientRecordSet();
			}

			RecordSet recordSet = result != null ? ((RecordSet[]) result
					.getValue())[0] : null;
			RecordSet lineSet = result != null ? ((RecordSet[]) result
					.getValue())[1] : null;

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			ResultSet documentSet;

			statement.prepare(ShopCashVoucherWaiter.voucherQuery
					+ " WHERE A.SHOP_ID = :SHOP_ID AND A.SCV_NUM = :SCV_NUM");
			statement.setBigDecimal("SHOP_ID", shopId);
			statement.setString("SCV_NUM", scvNum);
			documentSet = statement.executeQuery();

			boolean exists;

			// With a header set, existence is judged by the number of loaded rows. Without one,
			// the cursor is advanced once and closed.
			if (recordSet != null) {
				RecordSetHelper.loadFromResultSet(documentSet, recordSet);
				exists = recordSet.recordCount() > 0;
			} else {
				exists = documentSet.next();
				documentSet.close();
			}

			// The lines are loaded even when no header row was found, so the line set is filled
			// before the existence result is acted on.
			if (lineSet != null) {
				statement.prepare(ShopCashVoucherWaiter.payLineQuery
						+ " WHERE A.SHOP_ID = :SHOP_ID AND A.SCV_NUM = :SCV_NUM");
				statement.setBigDecimal("SHOP_ID", shopId);
				statement.setString("SCV_NUM", scvNum);
				RecordSetHelper.loadFromResultSet(statement
						.executeQuery(), lineSet);
			}

			// The missing-document message goes into the error holder, but the statement is still
			// closed and false is returned normally, without an exception.
			if (!exists) {
				error.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_DOES_NOT_EXIST"),
						DataModel.getDefault().getCaption("SCV"), scvNum);
			}

			statement.close();

			return exists;

		} catch (Exception ex) {
			// Unlike the other methods here, get rethrows failures as RemoteException rather than
			// returning false with the error text in the holder.
			throw new RemoteException(ExceptionFormat.format(ex));
		}
	}

	/**
	 * Passing a null hierarchy makes listLower filter by the session's own unit instead of a
	 * hierarchy subtree.
	 */
	@Override
	public boolean list(Object criteria, VariantHolder<Object> results,
			VariantHolder<String> voHolder) throws RemoteException {
		return listLower(null, criteria, results, voHolder);
	}

	/**
	 * Lists voucher headers the user may view into the RecordSet held by results. It combines four
	 * filters: either the session unit or its subtree in hierarchy upperUnitHierID, the user's
	 * permitted shops, the user's starting date, and the caller's criteria. The criteria are
	 * turned into SQL by ProvideHelper.composeSql through fieldMap.
	 */
	@Override
	public boolean listLower(String upperUnitHierID, Object criteria,
			VariantHolder<Object> results, VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
			// This check runs first, so an exception from it ends the call with false before any
			// query is made.
			AttributeJudger.checkEnabled("RETAIL.SHOP-CASHIER");

			VariantHolder isAllHolder = new VariantHolder();
			VariantHolder unitIDsHolder = new VariantHolder();

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// examine puts a Boolean into isAllHolder and, when that is false, a BigDecimal[] of
			// permitted shop IDs into unitIDsHolder; both are read further down.
			if (!sysUserPaHome.examine(null,
					"SHOP_CASH_VOUCHER_VIEW", isAllHolder, unitIDsHolder,
					errorHolder))
				throw new Exception(errorHolder.value);

			RecordSet recordSet = (RecordSet) results.getValue();
			// Maps each record field name a criterion may use to the aliased column of commonArea,
			// because the SELECT aliases (SHOP_NUM, CUST_NAME, ...) cannot be used in a WHERE
			// clause.
			HashMap<String, String> fieldMap = new HashMap<String, String>();
			fieldMap.put("SHOP_ID", "A.SHOP_ID");
			fieldMap.put("SHOP_NUM", "C.UNIT_NUM");
			fieldMap.put("SHOP_NAME", "D.UNIT_NAME");
			fieldMap.put("FSCL_UNIT_ID", "A.FSCL_UNIT_ID");
			fieldMap.put("FSCL_UNIT_CODE", "P.UNIT_CODE");
			fieldMap.put("FSCL_UNIT_NAME", "P.UNIT_NAME");
			fieldMap.put("SCV_NUM","A.SCV_NUM");
			fieldMap.put("DOC_DATE","A.DOC_DATE");
			fieldMap.put("FSCL_DATE","A.FSCL_DATE");
			fieldMap.put("UNIT_ID","A.UNIT_ID");
			fieldMap.put("UNIT_CODE","B.UNIT_CODE");
			fieldMap.put("UNIT_NAME","B.UNIT_NAME");
			fieldMap.put("SCV_TYPE","A.SCV_TYPE");
			fieldMap.put("SCB_TYPE","A.SCB_TYPE");
			fieldMap.put("SRP_KIND","A.SRP_KIND");
			fieldMap.put("CF_CODE","A.CF_CODE");
			fieldMap.put("CUST_ID","A.CUST_ID");
			fieldMap.put("CUST_CODE","G.PRSNL_CODE");
			fieldMap.put("CUST_NAME","G.FULL_NAME");
			fieldMap.put("CUST_NUM","L.PRSNL_NUM");
			fieldMap.put("CUST_OWNER_ID","A.CUST_OWNER_ID");
			fieldMap.put("CARD_NUM","A.CARD_NUM");
			fieldMap.put("CUST_VALD","A.CUST_VALD");
			fieldMap.put("APV_REQD","A.APV_REQD");
			fieldMap.put("APVR_ID","A.APVR_ID");
			fieldMap.put("APVR_NAME","O.FULL_NAME");
			fieldMap.put("APVR_NUM","N.PRSNL_NUM");
			fieldMap.put("TTL_VAL","A.TTL_VAL");
			fieldMap.put("TTL_PAY_VAL","A.TTL_PAY_VAL");
			fieldMap.put("PAY_TH_VAL","A.PAY_TH_VAL");
			fieldMap.put("OPR_ID","A.OPR_ID");
			fieldMap.put("OPR_NUM","H.PRSNL_NUM");
			fieldMap.put("OPR_NAME","I.FULL_NAME");
			fieldMap.put("OP_TIME","A.OP_TIME");
			fieldMap.put("EXTR_ID","A.EXTR_ID");
			fieldMap.put("EXTR_NUM","J.PRSNL_NUM");
			fieldMap.put("EXTR_NAME","K.FULL_NAME");
			fieldMap.put("EXEC_TIME","A.EXEC_TIME");
			fieldMap.put("EFFECTIVE","A.EFFECTIVE");
			fieldMap.put("PROGRESS","A.PROGRESS");
			fieldMap.put("CANCELLED","A.CANCELLED");
			fieldMap.put("REVERSED","A.REVERSED");
			fieldMap.put("IS_REV","A.IS_REV");
			fieldMap.put("ORG_SCV_NUM","A.ORG_SCV_NUM");
			fieldMap.put("REMARKS","A.REMARKS");
			fieldMap.put("SYN_SN","A.SYN_SN");

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			// The session's OWNER_ID is either compared directly with A.UNIT_ID, or used as the
			// node whose subtree bounds the search.
			BigDecimal condUnitID = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			// Same select as voucherQuery. When a hierarchy is given, it also joins
			// SYS_UNIT_HIER_DTL Z on the shop, so the path of each voucher's shop can be matched
			// with LIKE. Z may have rows for several hierarchies, so the condition below pins
			// Z.UNIT_HIER_ID.
			String commonArea = "SELECT A.SHOP_ID, C.UNIT_NUM AS SHOP_NUM, "
					+ "D.UNIT_NAME AS SHOP_NAME, D.TEL_NUM, A.SCV_NUM, A.DOC_DATE, "
					+ "A.FSCL_DATE, A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, "
					+ "A.FSCL_UNIT_ID, P.UNIT_CODE AS FSCL_UNIT_CODE, P.UNIT_NAME AS FSCL_UNIT_NAME, "
					+ "A.SCV_TYPE, A.SCB_TYPE, A.SRP_KIND, A.CF_CODE, A.CUST_ID, "
					+ "G.PRSNL_CODE AS CUST_CODE, G.FULL_NAME AS CUST_NAME, "
					+ "L.PRSNL_NUM AS CUST_NUM, A.CUST_OWNER_ID, A.CARD_NUM, M.CARD_PSWD, "
					+ "A.CUST_VALD, A.APV_REQD, A.APVR_ID, O.FULL_NAME AS APVR_NAME, "
					+ "N.PRSNL_NUM AS APVR_NUM, M.CARD_PSWD AS APVR_PSWD, "
					+ "A.OTA_ID, A.TTL_VAL, A.TTL_PAY_VAL, A.PAY_TH_VAL, A.OPR_ID, H.PRSNL_NUM AS OPR_NUM, "
					+ "I.FULL_NAME AS OPR_NAME, A.OP_TIME, A.EXTR_ID, J.PRSNL_NUM AS EXTR_NUM, "
					+ "K.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, A.EFFECTIVE, A.PROGRESS, "
					+ "A.CANCELLED, A.REVERSED, A.IS_REV, A.ORG_SCV_NUM, A.REMARKS, A.SYN_SN "
					+ "FROM ((((((((((((((SCV A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
					+ "LEFT OUTER JOIN SHOP E ON (A.SHOP_ID = E.SHOP_ID)) "
					+ "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (E.SHOP_ID = C.UNIT_ID AND E.OWNER_ID = C.OWNER_ID)) "
					+ "LEFT OUTER JOIN SYS_UNIT D ON (A.SHOP_ID = D.UNIT_ID)) "
					+ "LEFT OUTER JOIN SYS_UNIT P ON (A.FSCL_UNIT_ID = P.UNIT_ID)) "
					+ "LEFT OUTER JOIN SYS_PRSNL G ON (A.CUST_ID = G.PRSNL_ID)) "
					+ "LEFT OUTER JOIN SYS_PRSNL_OWNER L ON (A.CUST_ID = L.PRSNL_ID AND A.CUST_OWNER_ID = L.OWNER_ID)) "
					+ "LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.OPR_ID = H.PRSNL_ID AND A.UNIT_ID = H.OWNER_ID)) "
					+ "LEFT OUTER JOIN SYS_PRSNL I ON (A.OPR_ID = I.PRSNL_ID)) "
					+ "LEFT OUTER JOIN SYS_PRSNL_OWNER J ON (A.EXTR_ID = J.PRSNL_ID AND A.UNIT_ID = J.OWNER_ID)) "
					+ "LEFT OUTER JOIN SYS_PRSNL K ON (A.EXTR_ID = K.PRSNL_ID)) "
					+ "LEFT OUTER JOIN SYS_PRSNL_OWNER N ON (A.APVR_ID = N.PRSNL_ID AND A.UNIT_ID = N.OWNER_ID)) "
					+ "LEFT OUTER JOIN SYS_PRSNL O ON (A.APVR_ID = O.PRSNL_ID)) "
					+ "LEFT OUTER JOIN CARD M ON (A.CARD_NUM = M.CARD_NUM AND M.CARD_NUM IS NULL))"
					+ (upperUnitHierID == null ? "" :
						" INNER JOIN SYS_UNIT_HIER_DTL Z ON (A.SHOP_ID = Z.UNIT_ID)");

			StringBuffer conditionArea = new StringBuffer();

			// Path of the session unit inside upperUnitHierID. It stays null when the unit has no
			// row in that hierarchy.
			String hierarchy = null;
			if (upperUnitHierID == null)
				conditionArea.append("A.UNIT_ID = :UNIT_ID");
			else {
				statement
						.prepare("SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
				statement.setString("UNIT_HIER_ID", upperUnitHierID);
				statement.setBigDecimal("UNIT_ID", condUnitID);
				ResultSet retrieved = statement.executeQuery();
				if (retrieved.next())
					hierarchy = retrieved.getString("HIERARCHY");
				retrieved.close();
				// The :HIERARCHY pattern is bound later as hierarchy + condUnitID + "|%". For
				// example, a stored path P and unit 7 give "P7|%", which matches every shop whose
				// path continues below unit 7.
				conditionArea
						.append("Z.UNIT_HIER_ID = :UNIT_HIER_ID AND Z.HIERARCHY LIKE :HIERARCHY");
			}

			// Users without the all-shops right are limited to their permitted shop IDs. The
			// opening "(" started here is closed at the end of this block, so the hierarchy OR
			// terms stay inside one group ANDed with the earlier condition.
			if (!(Boolean) isAllHolder.getValue()) {
				BigDecimal[] ids = (BigDecimal[]) unitIDsHolder
						.getValue();
				if (conditionArea.length() > 0)
					conditionArea.append(" AND ");
				conditionArea.append("(A.SHOP_ID IN (");

				// IDs are written into the SQL as numbers, not bound as parameters. For example,
				// IDs 3 and 8 give "(A.SHOP_ID IN (3,8)".
				for (int i = 0; i < ids.length; i++) {
					if (i > 0)
						conditionArea.append(",");

					conditionArea.append(ids[i]);
				}

				conditionArea.append(")");

				// Inside a hierarchy, a permitted unit also grants every shop below it. This query
				// finds the permitted units that own other units in the hierarchy, together with
				// their paths.
				if (upperUnitHierID != null) {
					StringBuffer sql = new StringBuffer();
					sql.append("SELECT A.UNIT_ID, A.HIERARCHY ");
					sql.append("FROM SYS_UNIT_HIER_DTL A ");
					sql
							.append("WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.UNIT_ID IN (");

					for (int i = 0; i < ids.length; i++) {
						if (i > 0)
							sql.append(",");
						sql.append(ids[i]);
					}

					sql.append(")");
					// The EXISTS clause keeps a permitted unit only if some row in the same
					// hierarchy names it as OWNER_ID, so units with nothing below them add no OR
					// term.
					sql.append(" AND EXISTS (");
					sql.append("SELECT 1 FROM SYS_UNIT_HIER_DTL B ");
					sql
							.append("WHERE A.UNIT_HIER_ID = B.UNIT_HIER_ID AND A.UNIT_ID = B.OWNER_ID)");

					statement.prepare(sql.toString());
					statement.setString("UNIT_HIER_ID", upperUnitHierID);

					RecordSet hrs = new RecordSet();
					RecordSetHelper.loadFromResultSet(statement
							.executeQuery(), hrs);

					// Each such unit adds " OR Z.HIERARCHY LIKE '<path><id>|%'". For example, unit
					// 8 with path P adds OR Z.HIERARCHY LIKE 'P8|%', which brings its whole
					// subtree into the IN group.
					for (int i = 0; i < hrs.recordCount(); i++) {
						conditionArea.append(" OR Z.HIERARCHY LIKE '"
								+ hrs.getRecord(i).getField("HIERARCHY")
										.getString()
								+ hrs.getRecord(i).getField("UNIT_ID")
										.getNumber() + '|'
								+ "%'");
					}
				}

				conditionArea.append(")");
			}

			// A non-null starting date from the permission service hides documents dated before
			// it.
			VariantHolder startingHolder = new VariantHolder();
			if (!sysUserPaHome.getStartingDate(null, startingHolder,
					errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			if (startingHolder.getValue() != null) {
				if (conditionArea.length() > 0)
					conditionArea.append(" AND ");
				// The date is written as an eight-digit yyyyMMdd string inside the $STRTODATE$
				// placeholder, not bound as a parameter.
				conditionArea.append("(A.DOC_DATE >= $STRTODATE$('"
						+ new SimpleDateFormat("yyyyMMdd")
								.format((Date) startingHolder.getValue()) + "'))");
			}

			// composeSql prepares the statement from the base select, the accumulated condition
			// and the criteria. The named parameters are therefore bound only afterwards, and
			// their set must match the branch that wrote the condition.
			ProvideHelper.composeSql(statement, commonArea, conditionArea
					.toString(), "", "", "A.SCV_NUM", criteria, fieldMap);

			if (upperUnitHierID == null)
				statement.setBigDecimal("UNIT_ID", condUnitID);
			else {
				statement.setString("UNIT_HIER_ID", upperUnitHierID);
				statement.setString("HIERARCHY", hierarchy + condUnitID
						+ '|' + "%");
			}

			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					recordSet);

			statement.close();

			return true;
		} catch (Exception ex) {
			// Errors, including denied permission, go into errorHolder and yield false.
			ExceptionFormat.format(ex, errorHolder);

			return false;
		}
	}

	/**
	 * Creates a voucher from deltas[0], which must hold exactly one header in state 1, and
	 * deltas[1], its payment lines. It fills numbering and defaults, validates the cards and
	 * approver, saves both tables and recomputes TTL_PAY_VAL. If the client asked for PROGRESS CN
	 * or EX, it then runs confirm and execute. The new key goes into key, and the stored rows are
	 * returned as deltas in resultDeltas.
	 */
	@Override
	public boolean add(Object criteria, Object deltas, VariantHolder<Object> key,
			VariantHolder<Object> resultDeltas, VariantHolder<String> error)
			throws RemoteException {
		try {
			DeltaRecordSet header, details;
			header = ((DeltaRecordSet[]) deltas)[0];
			details = ((DeltaRecordSet[]) deltas)[1];

			// State 1 is also the state reverse gives every copied row before passing it here; any
			// other count or state is rejected with IllegalArgumentException.
			if (header.recordCount() != 1
					|| header.getState(0) != 1)
				throw new IllegalArgumentException();

			BigDecimal shopId = header.getNewRecord(0).getField("SHOP_ID")
					.getNumber();
			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			// OFFLINE decides two things: whether the shop's subsystem must be online-enabled, and
			// later whether card checks go through the remote agent.
			boolean offline = BoolStr.getBoolean(sysParameterHome.getValue("OFFLINE"));

			if (!offline) {
				SysSubSystemHome sysSubSystemHome = WaiterFactory
						.getWaiter(SysSubSystemHome.class);

				if (!sysSubSystemHome.isOnlineEnabled(shopId, error)) {
					throw new Exception(error.getValue());
				}
			}

			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null,
					"SHOP_CASH_VOUCHER_ADD", shopId, error))
				throw new Exception(error.value);

			String scvNum;

			// A missing number is taken from the "SCV_NUM" reference sequence of the shop. It is
			// written into the record so the header insert and the key agree.
			if (header.getNewRecord(0).getField("SCV_NUM").isNull()) {
				SysRefNumberHome numberHome = WaiterFactory
						.getWaiter(SysRefNumberHome.class);
				scvNum = (String) numberHome.fetch("SCV_NUM", shopId, 1);
				header.getNewRecord(0).getField("SCV_NUM").setString(
						scvNum);
			} else
				scvNum = header.getNewRecord(0).getField("SCV_NUM").getString();

			// The key is published before saving, because confirm and execute below are called
			// with key.getValue().
			key.setValue(new Object[] { shopId, scvNum });

			Date sysDate = WaiterFactory
					.getWaiter(SysInformationHome.class).now();

			// Default values
			ShopHome shopHome = WaiterFactory.getWaiter(ShopHome.class);
			// ShopHome.get takes a six-slot array; only slot 0, the shop header, is allocated
			// here.
			VariantHolder shopQueryHolder = new VariantHolder();
			shopQueryHolder.setValue(new RecordSet[6]);
			((RecordSet[]) shopQueryHolder.getValue())[0] = new RecordSet();

			if (!shopHome.get(shopId, shopQueryHolder, error))
				throw new Exception(error.getValue());

			// The shop's current FSCL_DATE becomes the voucher's fiscal date when the client left
			// that field empty.
			Date fisclDate = ((RecordSet[]) shopQueryHolder
					.getValue())[0].getRecord(0).getField("FSCL_DATE")
					.getDate();

			if (header.getNewRecord(0).getField("DOC_DATE").isNull())
				header.getNewRecord(0).getField("DOC_DATE").setDate(
						sysDate);

			if (header.getNewRecord(0).getField("FSCL_DATE").isNull())
				header.getNewRecord(0).getField("FSCL_DATE").setDate(
						fisclDate);

			// The client's total is discarded; it is rebuilt from the saved lines after the
			// insert.
			header.getNewRecord(0).getField("TTL_PAY_VAL").setNumber(
					BigDecimal.ZERO);
			// Operator ID, number, name and time always come from the session and the server
			// clock, overwriting whatever the client sent.
			header.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			header.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NUMBER"));
			header.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NAME"));
			header.getNewRecord(0).getField("OP_TIME").setTimestamp(
					sysDate);
			header.getNewRecord(0).getField("EFFECTIVE").setString(
					"F");
			// The requested progress is remembered before PROGRESS is forced to PG. It decides
			// later whether confirm, or confirm and execute, run after the insert.
			String progress = header.getNewRecord(0).getField("PROGRESS")
					.getString();
			header.getNewRecord(0).getField("PROGRESS").setString("PG");
			header.getNewRecord(0).getField("CANCELLED").setString(
					"F");
			header.getNewRecord(0).getField("REVERSED").setString("F");

			// IS_REV defaults to F. An ordinary voucher has its ORG_SCV_NUM cleared, while a
			// reversal must name the voucher it reverses.
			if (header.getNewRecord(0).getField("IS_REV").isNull())
				header.getNewRecord(0).getField("IS_REV").setString("F");

			if (header.getNewRecord(0).getField("IS_REV")
					.getString().equals("F"))
				header.getNewRecord(0).getField("ORG_SCV_NUM").setString(
						null);
			else if (header.getNewRecord(0).getField("ORG_SCV_NUM")
					.isNull()) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption(
								"SCV.ORG_SCV_NUM")));
			}

			// CUST_VALD starts as F and becomes T only after a successful card password check, so
			// any failure leaves it F without aborting. Confirm later refuses F when
			// VIP_PASSWORD_VALIDATION is on.
			header.getNewRecord(0).getField("CUST_VALD").setString("F");
			// The card service is created once, on first need. When offline it is an RMI stub over
			// a session borrowed from the agent pool; otherwise it is the local CardHome waiter.
			// The finally block returns the borrowed session.
			Card cardHome = null;
			String agentName = null;
			ClientSession session = null;

			try {
				// The customer's card password is checked only when a customer is set and
				// VIP_PASSWORD_VALIDATION is on.
				if (!header.getNewRecord(0).getField("CUST_ID").isNull()
						&& BoolStr.getBoolean(sysParameterHome
								.getValue("VIP_PASSWORD_VALIDATION"))) {
					String password = header.getNewRecord(0).getField(
							"CARD_PSWD").getString();
					String cardNum = header.getNewRecord(0).getField(
							"CARD_NUM").getString();
					if (cardHome == null) {
						if (offline) {
							agentName = sysParameterHome
									.getValue("CUSTOMER_SYSTEM_AGENT_NAME");
							session = Agency.getSession(agentName);
							cardHome = new RMIProxy(session)
									.newStub(Card.class);
						} else
							cardHome = (Card) WaiterFactory
									.getWaiter(CardHome.class);
					}
					if (cardHome.validatePassword(cardNum, password, error)) {
						header.getNewRecord(0).getField("CUST_VALD")
								.setString("T");
					}
				}

				// When APV_REQD is set, the approver's number and password must validate under the
				// session owner, and the approver must hold SHOP_CASH_VOUCHER_APPROVE for the
				// shop. Either failure aborts the add.
				if (BoolStr.getBoolean(header.getNewRecord(0).getField(
						"APV_REQD").getString())) {
					String approverPSWD = header.getNewRecord(0).getField(
							"APVR_PSWD").getString();
					BigDecimal approverID = header.getNewRecord(0).getField(
							"APVR_ID").getNumber();
					String approverNum = header.getNewRecord(0).getField(
							"APVR_NUM").getString();
					BigDecimal ownerId = (BigDecimal) WaiterFactory
							.getSession().getContext().getTopic("OWNER_ID");

					SysUserHome sysUserHome = WaiterFactory
							.getWaiter(SysUserHome.class);

					if (!sysUserHome.validatePassword(new Object[] {
							approverNum, ownerId }, approverPSWD, error))
						throw new Exception(error.getValue());

					if (!sysUserPaHome.validate(new Object[] {
							approverID, ownerId },
							"SHOP_CASH_VOUCHER_APPROVE", shopId, error))
						throw new Exception(error.getValue());
				}

				// Every line's CARD_VALD is reset to F. It becomes T only when the line's CARD_NUM
				// (held in the variable named password) is non-blank, is not "*" after trimming,
				// and validates against the line's CARD_PSWD.
				String password = null;
				for (int i = 0; i < details.recordCount(); i++) {
					password = details.getNewRecord(i).getField("CARD_NUM")
							.getString();
					details.getNewRecord(i).getField("CARD_VALD").setString(
							"F");
					if (password != null && password.trim().length() > 0
							&& !password.trim().equals("*")) {
						if (cardHome == null) {
							if (offline) {
								agentName = sysParameterHome
										.getValue("CUSTOMER_SYSTEM_AGENT_NAME");
								session = Agency.getSession(agentName);
								cardHome = new RMIProxy(session)
										.newStub(Card.class);
							} else
								cardHome = (Card) WaiterFactory
										.getWaiter(CardHome.class);
						}
						if (cardHome.validatePassword(password, details
								.getNewRecord(i)
								.getField("CARD_PSWD").getString(), error)) {
							details.getNewRecord(i).getField("CARD_VALD")
									.setString("T");
						}
					}
				}

			} finally {
				// The agent session is returned even if a validation call threw.
				if (agentName != null && session != null) {
					Agency.returnSession(agentName, session);
				}
			}

			// Save effected data

			ResolveHelper resolver = new ResolveHelper();
			// ResolveHelper writes the delta rows into SCV, with SHOP_ID and SCV_NUM supplied
			// through foreignKeyValues. SYN_SN, EXTR_ID and EXEC_TIME are omitted because only
			// execute sets them.
			resolver.db = TxUnit.getConnection();
			resolver.table = "SCV";
			resolver.option = 1;
			HashMap<String, Object> foreignKeys = new HashMap<String, Object>();
			foreignKeys.put("SHOP_ID", shopId);
			foreignKeys.put("SCV_NUM", scvNum);
			resolver.foreignKeyValues = foreignKeys;
			resolver.omitFields = new String[] { "SYN_SN", "EXTR_ID",
					"EXEC_TIME" };

			resolver.save(header);

			// The lines go to SCV_PAY through the same resolver and keys. The lines' PAY_VAL
			// values are then aggregated into the header's TTL_PAY_VAL, and the result is copied
			// into the header record so the returned delta matches the table.
			if (details.recordCount() > 0) {
				resolver.table = "SCV_PAY";
				resolver.save(details);
				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
				aggregates[0] = new ResolveHelper.Aggregate(
						0, "PAY_VAL", "TTL_PAY_VAL");
				Object[] aggrs = resolver.aggregate(aggregates, "SCV");
				if (header.recordCount() == 1)
					header.getNewRecord(0).getField("TTL_PAY_VAL").setNumber(
							(BigDecimal) aggrs[0]);
			}

			// Confirm and execute are reached through the waiter obtained from WaiterFactory, not
			// by direct calls. Their result record replaces the header, so the returned header
			// carries the final PROGRESS and the other updated fields.
			if (progress != null
					&& (progress.equals("CN") || progress.equals("EX"))) {
				VariantHolder confirmedHolder = new VariantHolder();
				confirmedHolder.setValue(new RecordSet[2]);
				((RecordSet[]) confirmedHolder.getValue())[0] = new RecordSet();

				ShopCashVoucherHome shopCashVoucherHome = WaiterFactory
						.getWaiter(ShopCashVoucherHome.class);

				if (!shopCashVoucherHome
						.confirm(key.getValue(), confirmedHolder, error))
					throw new Exception(error.getValue());

				if (progress.equals("EX")) {
					if (!shopCashVoucherHome.execute(key.getValue(),
							confirmedHolder, error))
						throw new Exception(error.getValue());
				}

				header.getNewRecord(0).copyFrom(
						((RecordSet[]) confirmedHolder
								.getValue())[0]
								.getRecord(0), null);
			}

			// The returned deltas are built from the records as they are after saving, including
			// the assigned number and the recomputed totals.
			DeltaRecordSet[] result = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet() };
			RecordSetHelper.saveToDeltaRecordSet(header, result[0]);
			RecordSetHelper.saveToDeltaRecordSet(details, result[1]);

			resultDeltas.value = result;

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);

			// Rolling back discards the header and line rows written above, along with any
			// progress change made by confirm or execute.
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Updates a voucher that is still at PG. deltas[0] must be one header in state 2, and
	 * deltas[1] holds the changed lines. Cards and approver are validated again and the rows
	 * saved, without touching workflow columns; a requested CN or EX progress then runs confirm
	 * and execute, as in add.
	 */
	@Override
	public boolean modify(Object key, Object deltas, VariantHolder<Object> result,
			VariantHolder<Object> resultDeltas, VariantHolder<String> error)
			throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String scvNum = (String) ((Object[]) key)[1];
			DeltaRecordSet header, details;
			header = ((DeltaRecordSet[]) deltas)[0];
			details = ((DeltaRecordSet[]) deltas)[1];

			if (header.recordCount() != 1
					|| header.getState(0) != 2)
				throw new IllegalArgumentException();
			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome.validate(null,
					"SHOP_CASH_VOUCHER_MODIFY", shopId, error)) {
				throw new Exception(error.value);
			}

			// The key never changes on modify, so it is returned as is and reused for the confirm
			// and execute calls below.
			result.value = key;

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			// This update changes nothing, but it affects exactly one row only when the voucher
			// exists at PG. A count other than 1 reports that the document cannot be modified.
			statement
					.prepare("UPDATE SCV SET PROGRESS = PROGRESS WHERE SHOP_ID = :SHOP_ID AND SCV_NUM = :SCV_NUM AND PROGRESS = :PROGRESS");
			statement.setBigDecimal("SHOP_ID", shopId);
			statement.setString("SCV_NUM", scvNum);
			statement.setString("PROGRESS", "PG");

			if (statement.executeUpdate() != 1)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
						DataModel.getDefault().getCaption("SCV"), scvNum));

			Date sysDate = WaiterFactory
					.getWaiter(SysInformationHome.class).now();

			// Default values
			ShopHome shopHome = WaiterFactory.getWaiter(ShopHome.class);
			VariantHolder shopQueryHolder = new VariantHolder();
			shopQueryHolder.setValue(new RecordSet[6]);
			((RecordSet[]) shopQueryHolder.getValue())[0] = new RecordSet();

			if (!shopHome.get(shopId, shopQueryHolder, error))
				throw new Exception(error.getValue());

			Date fisclDate = ((RecordSet[]) shopQueryHolder
					.getValue())[0].getRecord(0).getField("FSCL_DATE")
					.getDate();

			// Unlike add, only FSCL_DATE is defaulted; DOC_DATE is saved as sent.
			if (header.getNewRecord(0).getField("FSCL_DATE").isNull())
				header.getNewRecord(0).getField("FSCL_DATE").setDate(
						fisclDate);

			header.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			header.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NUMBER"));
			header.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NAME"));
			header.getNewRecord(0).getField("OP_TIME").setTimestamp(
					sysDate);
			if (header.getNewRecord(0).getField("IS_REV")
					.getString().equals("F"))
				header.getNewRecord(0).getField("ORG_SCV_NUM").setString(
						null);
			else if (header.getNewRecord(0).getField("ORG_SCV_NUM")
					.isNull()) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption(
								"SCV.ORG_SCV_NUM")));
			}

			Card cardHome = null;
			String agentName = null;
			ClientSession session = null;
			// The card service and agent session are handled as in add: created once, on first
			// need, and the session returned in finally.
			boolean offline = BoolStr.getBoolean(sysParameterHome
					.getValue("OFFLINE"));

			try {
				// Unlike add, CUST_VALD is set to T or F explicitly when the check runs. When the
				// check does not run, the field is left as the client sent it.
				if (!header.getNewRecord(0).getField("CUST_ID").isNull()
						&& BoolStr.getBoolean(sysParameterHome
								.getValue("VIP_PASSWORD_VALIDATION"))) {
					String password = header.getNewRecord(0).getField(
							"CARD_PSWD").getString();
					String cardNum = header.getNewRecord(0).getField(
							"CARD_NUM").getString();
					if (cardHome == null) {
						if (offline) {
							agentName = sysParameterHome
									.getValue("CUSTOMER_SYSTEM_AGENT_NAME");
							session = Agency.getSession(agentName);
							cardHome = new RMIProxy(session)
									.newStub(Card.class);
						} else
							cardHome = (Card) WaiterFactory
									.getWaiter(CardHome.class);
					}
					if (!cardHome.validatePassword(cardNum, password, error)) {
						header.getNewRecord(0).getField("CUST_VALD")
								.setString("F");
					} else {
						header.getNewRecord(0).getField("CUST_VALD")
								.setString("T");
					}
				}

				if (BoolStr.getBoolean(header.getNewRecord(0).getField(
						"APV_REQD").getString())) {
					String approverPSWD = header.getNewRecord(0).getField(
							"APVR_PSWD").getString();
					BigDecimal approverID = header.getNewRecord(0).getField(
							"APVR_ID").getNumber();
					String approverNum = header.getNewRecord(0).getField(
							"APVR_NUM").getString();

					BigDecimal ownerId = (BigDecimal) WaiterFactory
							.getSession().getContext().getTopic("OWNER_ID");

					SysUserHome sysUserHome = WaiterFactory
							.getWaiter(SysUserHome.class);

					if (!sysUserHome.validatePassword(new Object[] {
							approverNum, ownerId }, approverPSWD, error))
						throw new Exception(error.getValue());

					if (!sysUserPaHome.validate(new Object[] {
							approverID, ownerId },
							"SHOP_CASH_VOUCHER_APPROVE", shopId, error))
						throw new Exception(error.getValue());
				}

				String password = null;
				for (int i = 0; i < details.recordCount(); i++) {
					// Lines in state 3 are skipped entirely. The others are reset to CARD_VALD F
					// and validated when CARD_NUM is non-blank and not exactly "*"; here the "*"
					// test is made on the untrimmed value.
					if (details.getState(i) != 3) {
						password = details.getNewRecord(i).getField(
								"CARD_NUM").getString();
						details.getNewRecord(i).getField("CARD_VALD")
								.setString("F");
						if (password != null
								&& password.trim().length() > 0
								&& !password.equals("*")) {
							if (cardHome == null) {
								if (offline) {
									agentName = sysParameterHome
											.getValue("CUSTOMER_SYSTEM_AGENT_NAME");
									session = Agency.getSession(agentName);
									cardHome = new RMIProxy(session)
											.newStub(Card.class);
								} else
									cardHome = (Card) WaiterFactory
											.getWaiter(CardHome.class);
							}
							if (cardHome.validatePassword(password, details
									.getNewRecord(i).getField(
											"CARD_PSWD").getString(), error)) {
								details.getNewRecord(i).getField(
										"CARD_VALD").setString("T");
							}
						}
					}
				}
			} finally {
				if (agentName != null && session != null) {
					Agency.returnSession(agentName, session);
				}
			}

			// Save effected data

			ResolveHelper resolver = new ResolveHelper();
			resolver.db = TxUnit.getConnection();
			resolver.table = "SCV";
			resolver.option = 1;
			HashMap<String, Object> foreignKeys = new HashMap<String, Object>();
			foreignKeys.put("SHOP_ID", shopId);
			foreignKeys.put("SCV_NUM", scvNum);
			resolver.foreignKeyValues = foreignKeys;
			// EFFECTIVE, PROGRESS and REVERSED are omitted along with the execution fields, so a
			// modify never changes workflow state directly; only the confirm and execute calls
			// below do.
			resolver.omitFields = new String[] { "EXTR_ID", "EXEC_TIME",
					"EFFECTIVE", "PROGRESS", "REVERSED", "SYN_SN" };

			resolver.save(header);

			if (details.recordCount() > 0) {
				resolver.table = "SCV_PAY";
				resolver.save(details);
				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
				aggregates[0] = new ResolveHelper.Aggregate(
						0, "PAY_VAL", "TTL_PAY_VAL");
				Object[] aggrs = resolver.aggregate(aggregates, "SCV");
				if (header.recordCount() == 1)
					header.getNewRecord(0).getField("TTL_PAY_VAL").setNumber(
							(BigDecimal) aggrs[0]);
			}

			// The client's PROGRESS is read after saving; CN or EX triggers the same confirm and
			// execute steps as in add.
			String progress = header.getNewRecord(0).getField("PROGRESS")
					.getString();

			if (progress != null
					&& (progress.equals("CN") || progress.equals("EX"))) {
				VariantHolder confirmedHolder = new VariantHolder();
				confirmedHolder.setValue(new RecordSet[2]);
				((RecordSet[]) confirmedHolder.getValue())[0] = new RecordSet();

				ShopCashVoucherHome shopCashVoucherHome = WaiterFactory
						.getWaiter(ShopCashVoucherHome.class);

				if (!shopCashVoucherHome
						.confirm(result.value, confirmedHolder, error))
					throw new Exception(error.getValue());

				if (progress.equals("EX")) {
					if (!shopCashVoucherHome.execute(result.value,
							confirmedHolder, error))
						throw new Exception(error.getValue());
				}

				header.getNewRecord(0).copyFrom(
						((RecordSet[]) confirmedHolder
								.getValue())[0]
								.getRecord(0), null);
			}

			DeltaRecordSet[] modifiedDeltas = new DeltaRecordSet[2];
			modifiedDeltas[0] = new DeltaRecordSet();
			modifiedDeltas[1] = new DeltaRecordSet();

			RecordSetHelper.saveToDeltaRecordSet(header, modifiedDeltas[0]);
			RecordSetHelper.saveToDeltaRecordSet(details, modifiedDeltas[1]);

			resultDeltas.value = modifiedDeltas;

			return true;

		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Deletes a voucher that is at PG or CN, together with its SCV_PAY lines, and audits the
	 * deletion when online.
	 */
	@Override
	public boolean remove(Object key, VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal shopID = (BigDecimal) ((Object[]) key)[0];
			String voucherNo = (String) ((Object[]) key)[1];

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome.validate(null,
					"SHOP_CASH_VOUCHER_DELETE", shopID, error))
				throw new Exception(error.value);

			// This guard changes nothing; it updates one row only when the voucher exists at PG or
			// CN, so executed vouchers cannot be deleted.
			statement
					.prepare("UPDATE SCV SET PROGRESS = PROGRESS WHERE SHOP_ID = :SHOP_ID AND SCV_NUM = :SCV_NUM AND PROGRESS IN (:PROG_1, :PROG_2)");
			statement.setBigDecimal("SHOP_ID", shopID);
			statement.setString("SCV_NUM", voucherNo);
			statement.setString("PROG_1", "PG");
			statement.setString("PROG_2", "CN");

			if (statement.executeUpdate() != 1)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
						DataModel.getDefault().getCaption("SCV"), voucherNo));

			ResolveHelper resolver = new ResolveHelper();
			resolver.db = TxUnit.getConnection();
			resolver.table = "SCV";
			// Naming SCV_PAY as a child table makes removeByKey delete the lines together with the
			// header for the same key.
			resolver.childTables = new String[] { "SCV_PAY" };
			resolver.removeByKey(key);
			boolean offline = BoolStr.getBoolean(sysParameterHome
					.getValue("OFFLINE"));
			// Audit the deletion
			if (!offline) {
				SysUnitOwnerHome sysUnitOwnerHome = WaiterFactory
						.getWaiter(SysUnitOwnerHome.class);
				// The audit entry records the shop's number under the session owner, together with
				// the voucher number.
				String ownerNumber = sysUnitOwnerHome.getNumber(shopID,
						(BigDecimal) WaiterFactory.getSession().getContext()
								.getTopic("OWNER_ID"));
				Object[] param = new Object[] { ownerNumber, voucherNo };
				SysAuditHome sysAuditHome = WaiterFactory
						.getWaiter(SysAuditHome.class);
				sysAuditHome.audit(null, "SHOP_CASH_VOUCHER_DELETE", param);
			}

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Moves a voucher from PG to CN, then applies the confirmation rules: an optional non-empty
	 * check, approval, customer validation, service range, card validation for card-type lines,
	 * and the payment total. If SCV_PAY_CHANGE_SAVED is off, it folds the change line into a
	 * payment line. Any failure rolls the progress change back, and a non-null result receives the
	 * reloaded document.
	 */
	@Override
	public boolean confirm(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String scvNum = (String) ((Object[]) key)[1];

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			statement
					.prepare("UPDATE SCV SET PROGRESS = :NEW_PROGRESS WHERE SHOP_ID = :SHOP_ID AND SCV_NUM = :SCV_NUM AND PROGRESS = :PROGRESS");
			statement.setBigDecimal("SHOP_ID", shopId);
			statement.setString("SCV_NUM", scvNum);
			statement.setString("PROGRESS", "PG");
			statement.setString("NEW_PROGRESS", "CN");

			// The state change comes first. The permission and rule checks that follow rely on the
			// rollback in the catch block to undo it.
			if (statement.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
						DataModel.getDefault().getCaption("SCV"), scvNum));
			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome.validate(null,
					"SHOP_CASH_VOUCHER_CONFIRM", shopId, error)) {
				throw new Exception(error.value);
			}

			// DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED is a patterned code table looked up for "SCV".
			// When it yields true, a voucher without payment lines cannot be confirmed.
			if (BoolStr.getBoolean(new PatternedCodeTable(sysParameterHome
					.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED")).get(
					new String[] { "SCV" }, null))) {
				statement
						.prepare("SELECT COUNT(*) AS CNT FROM SCV_PAY WHERE SHOP_ID = :SHOP_ID AND SCV_NUM = :SCV_NUM");
				statement.setBigDecimal("SHOP_ID", shopId);
				statement.setString("SCV_NUM", scvNum);
				ResultSet retrieved = statement.executeQuery();

				if (!retrieved.next() || retrieved.getInt("CNT") == 0) {
					error.value = MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
							DataModel.getDefault().getCaption("SCV"), scvNum);
					throw new Exception(error.value);
				}

				retrieved.close();
			}

			// next() is not tested, because the update above already proved the row exists.
			statement
					.prepare("SELECT FSCL_DATE, CUST_ID, CUST_OWNER_ID, CUST_VALD, APV_REQD, IS_REV, APVR_ID, TTL_VAL, TTL_PAY_VAL FROM SCV WHERE SHOP_ID = :SHOP_ID AND SCV_NUM = :SCV_NUM");
			statement.setBigDecimal("SHOP_ID", shopId);
			statement.setString("SCV_NUM", scvNum);

			ResultSet documentSet = statement.executeQuery();
			documentSet.next();

			Date fscl_date = new Date(documentSet.getDate("FSCL_DATE")
					.getTime());
			BigDecimal p_id = documentSet.getBigDecimal("CUST_ID");
			BigDecimal p_own_id = documentSet.getBigDecimal("CUST_OWNER_ID");
			String cust_vald = documentSet.getString("CUST_VALD");
			String is_rev = documentSet.getString("IS_REV");
			String cust_apv_reqd = documentSet.getString("APV_REQD");
			BigDecimal cust_apvr_id = documentSet.getBigDecimal("APVR_ID");
			BigDecimal cust_ttl_val = documentSet.getBigDecimal("TTL_VAL");
			BigDecimal cust_ttl_pay_val = documentSet.getBigDecimal("TTL_PAY_VAL");

			documentSet.close();

			// Approval and customer checks apply only to ordinary vouchers. A reversal with IS_REV
			// T passes even without an approver or a validated customer.
			if (!BoolStr.getBoolean(is_rev) && cust_apvr_id == null
					&& BoolStr.getBoolean(cust_apv_reqd))
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_MUST_BE_APPROVED"),
						DataModel.getDefault().getCaption("SCV"), scvNum));

			if (!BoolStr.getBoolean(is_rev) && p_id != null
					&& !BoolStr.getBoolean(cust_vald)
					&& BoolStr.getBoolean(sysParameterHome.getValue("VIP_PASSWORD_VALIDATION")))
				throw new Exception(resourceBundle
						.getString("MSG_CUSTOMER_MUST_BE_VALIDATED"));

			// Hierarchical authority checking
			BigDecimal unit_id = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			// The service-range check needs the customer record: read remotely through the agent
			// when offline, or locally otherwise, from slot 0 of a four-slot array.
			if (p_id != null && p_own_id != null) {
				VariantHolder qt_holder = new VariantHolder();

				Customer customerHome = null;
				String agentName = null;
				ClientSession session = null;
				boolean offline = BoolStr.getBoolean(sysParameterHome
						.getValue("OFFLINE"));

				try {
					if (offline) {
						agentName = sysParameterHome
								.getValue("CUSTOMER_SYSTEM_AGENT_NAME");
						session = Agency.getSession(agentName);
						customerHome = new RMIProxy(session)
								.newStub(Customer.class);
					} else
						customerHome = (Customer) WaiterFactory
								.getWaiter(CustomerHome.class);
					qt_holder.setValue(new TransientRecordSet[4]);
					((TransientRecordSet[]) qt_holder.getValue())[0] = new TransientRecordSet();

					if (!customerHome.get(new Object[] { p_id, p_own_id },
							qt_holder, error))
						throw new Exception(error.getValue());
				} finally {
					if (agentName != null && session != null) {
						Agency.returnSession(agentName, session);
					}
				}

				Record qt_record = ((RecordSet) ((TransientRecordSet[]) qt_holder
						.getValue())[0]).getRecord(0);
				String customerHierarchy = qt_record.getField(
						"UNIT_HIER_ID").getString();

				// Anniversary dates of the customer, nearest to the fiscal date
				HashMap<String, Date> picks = new HashMap<String, Date>();
				// 1. Has birthday.
				if (!qt_record.getField("BIRTHDAY").isNull()) {
					// 1.1 Judge the birthday is this year, or if not, choose
					// the nearest anniversary date
					Date nearestDate = DateMatcher.getNearestAnnualDate(
							qt_record.getField("BIRTHDAY").getDate(), fscl_date);
					picks.put("BIRTHDAY", nearestDate);
				}

				// 2. Compile the anniversary day1,day2
				if (!qt_record.getField("DAY_1").isNull()) {
					Date nearestDate = DateMatcher.getNearestAnnualDate(
							qt_record.getField("DAY_1").getDate(), fscl_date);
					picks.put("DAY_1", nearestDate);
				}
				if (!qt_record.getField("DAY_2").isNull()) {
					Date nearestDate = DateMatcher.getNearestAnnualDate(
							qt_record.getField("DAY_2").getDate(), fscl_date);
					picks.put("DAY_2", nearestDate);
				}

				// Check service range authority
				if (p_own_id.compareTo(unit_id) != 0 && customerHierarchy != null
						&& customerHierarchy.length() > 0) {
					SysUnitHierarchyHome unitHierarchyHome = WaiterFactory
							.getWaiter(SysUnitHierarchyHome.class);
					qt_holder.value = new RecordSet();
					qt_record = null;

					if (!unitHierarchyHome.listJoined(unit_id, qt_holder, error))
						throw new Exception(error.getValue());

					RecordSet recordSet = (RecordSet) qt_holder
							.getValue();
					int index = -1;

					// Find service unit.
					if (recordSet.locate(0, new String[] { "UNIT_HIER_ID" },
							new Object[] { customerHierarchy }, 0) < 0)
						throw new Exception(
								resourceBundle
										.getString("MSG_OPERATION_EXCEEDS_SERVICE_RANGE"));

				}
			}

			// check card[vald]
			if (!BoolStr.getBoolean(is_rev)) {
				// Collects the PAY_MODE_IDs of the point, deposit and gift-card payment modes
				// named by the system parameters. An empty point or gift-card code is skipped.
				ArrayList<BigDecimal> vipCodesList = new ArrayList<BigDecimal>();
				String goldPointCode = sysParameterHome
						.getValue("POINT_PAY_MODE_CODE");
				String postCardCode = sysParameterHome.getValue("DEPOSIT_PAY_MODE_CODE");

				String ECGCode = sysParameterHome.getValue("EGC_PAY_MODE_CODE");

				VariantHolder goldPointVH = new VariantHolder();
				goldPointVH.value = new RecordSet[2];
				((RecordSet[]) goldPointVH.value)[0] = new RecordSet();
				PaymentModeHome paymentModeHome = WaiterFactory
						.getWaiter(PaymentModeHome.class);

				if (goldPointCode.length() > 0) {
					if (!paymentModeHome.get(goldPointCode, goldPointVH, error)) {
						throw new Exception(error.value);
					}
					BigDecimal gpId = ((RecordSet[]) goldPointVH.value)[0]
							.getRecord(0).getField("PAY_MODE_ID").getNumber();
					vipCodesList.add(gpId);
				}

				// DEPOSIT_PAY_MODE_CODE holds ';'-separated entries, each with the code before an
				// optional '='. For example "D1=a;D2" yields the codes D1 and D2, and blank
				// entries are skipped.
				String[] cardCodes = postCardCode.split(";");
				for (String code : cardCodes) {
					String postCode = code.split("=")[0].trim();
					if (postCode.length() == 0) {
						continue;
					}
					if (!paymentModeHome.get(postCode, goldPointVH, error)) {
						throw new Exception(error.value);
					}
					BigDecimal cardId = ((RecordSet[]) goldPointVH.value)[0]
							.getRecord(0).getField("PAY_MODE_ID").getNumber();
					vipCodesList.add(cardId);
				}

				if (ECGCode.length() > 0) {
					if (!paymentModeHome.get(ECGCode, goldPointVH, error)) {
						throw new Exception(error.value);
					}
					BigDecimal ecgCard = ((RecordSet[]) goldPointVH.value)[0]
							.getRecord(0).getField("PAY_MODE_ID").getNumber();
					vipCodesList.add(ecgCard);
				}

				// Any line of these modes whose CARD_VALD is not T blocks confirmation. The mode
				// IDs are written into the IN list as numbers.
				if (vipCodesList.size() > 0) {
					String vipCodes = "";
					for (BigDecimal vipId : vipCodesList) {
						if (vipCodes.length() > 0) {
							vipCodes += ",";
						}
						vipCodes += vipId;
					}

					statement
							.prepare("SELECT LINE_NUM FROM SCV_PAY "
									+ "WHERE SHOP_ID = :SHOP_ID AND SCV_NUM = :SCV_NUM AND "
									+ " PAY_MODE_ID IN (" + vipCodes + ") AND "
									+ "CARD_VALD <> :CARD_VALD");
					statement.setBigDecimal("SHOP_ID", shopId);
					statement.setString("SCV_NUM", scvNum);
					statement.setString("CARD_VALD", "T");
					ResultSet cardSet = statement.executeQuery();

					if (cardSet.next()) {
						throw new Exception(
								resourceBundle.getString("MSG_SCV_CARD_MUST_BE_VALIDATED"));
					}

					cardSet.close();
				}
			}

			// Payment value
			if (!BoolStr.getBoolean(is_rev)
					&& (cust_ttl_val.signum() * cust_ttl_pay_val.signum() < 0 || cust_ttl_pay_val
							.abs().compareTo(cust_ttl_val.abs()) < 0))
				throw new Exception(resourceBundle
						.getString("MSG_INVALID_PAY_VAL"));

			// Merge payment means lines

			if (!BoolStr.getBoolean(sysParameterHome
					.getValue("SCV_PAY_CHANGE_SAVED"))
					&& cust_ttl_pay_val.compareTo(BigDecimal.ZERO) != 0) {
				String sql = "SELECT LINE_NUM, PAY_MODE_ID, CURR_ID, ORG_PAY_VAL, PAY_VAL FROM SCV_PAY "
						+ "WHERE SHOP_ID = :SHOP_ID AND SCV_NUM = :SCV_NUM";

				if (cust_ttl_pay_val.compareTo(BigDecimal.ZERO) > 0)
					sql += " AND PAY_VAL < 0";
				else
					sql += " AND PAY_VAL > 0";

				statement.prepare(sql);
				statement.setBigDecimal("SHOP_ID", shopId);
				statement.setString("SCV_NUM", scvNum);
				ResultSet merge_set_1 = statement.executeQuery();

				BigDecimal th_pmt_line = null;
				BigDecimal pmt_mode_id = null;
				BigDecimal curr_id = null;
				BigDecimal new_org_pay_val = null;
				BigDecimal new_pay_val = null;

				if (merge_set_1.next()) {
					th_pmt_line = merge_set_1.getBigDecimal("LINE_NUM");
					pmt_mode_id = merge_set_1.getBigDecimal("PAY_MODE_ID");
					curr_id = merge_set_1.getBigDecimal("CURR_ID");
					new_org_pay_val = merge_set_1.getBigDecimal("ORG_PAY_VAL");
					new_pay_val = merge_set_1.getBigDecimal("PAY_VAL");
				}

				merge_set_1.close();

				sql = "SELECT LINE_NUM FROM SCV_PAY WHERE SHOP_ID = :SHOP_ID AND SCV_NUM = :SCV_NUM AND PAY_MODE_ID = :PAY_MODE_ID AND CURR_ID = :CURR_ID";

				if (cust_ttl_pay_val.compareTo(BigDecimal.ZERO) > 0)
					sql += " AND PAY_VAL > 0";
				else
					sql += " AND PAY_VAL < 0";

				statement.prepare(sql);
				statement.setBigDecimal("SHOP_ID", shopId);
				statement.setString("SCV_NUM", scvNum);
				statement.setBigDecimal("PAY_MODE_ID", pmt_mode_id);
				statement.setBigDecimal("CURR_ID", curr_id);

				RecordSet merge_set_2 = new RecordSet();
				RecordSetHelper.loadFromResultSet(statement
						.executeQuery(), merge_set_2);

				if (merge_set_2.recordCount() > 0) {
					// Merge lines
					sql = "UPDATE SCV_PAY SET ORG_PAY_VAL = ORG_PAY_VAL + :ORG_PAY_VAL, PAY_VAL = PAY_VAL + :PAY_VAL "
							+ " WHERE SHOP_ID = :SHOP_ID AND SCV_NUM = :SCV_NUM AND LINE_NUM = :LINE_NUM";
					statement.prepare(sql);
					statement.setBigDecimal("ORG_PAY_VAL", new_org_pay_val);
					statement.setBigDecimal("PAY_VAL", new_pay_val);
					statement.setBigDecimal("SHOP_ID", shopId);
					statement.setString("SCV_NUM", scvNum);
					statement.setBigDecimal("LINE_NUM", merge_set_2
							.getRecord(0).getField("LINE_NUM").getNumber());
					statement.executeUpdate();

					// Remove lines
					sql = "DELETE FROM SCV_PAY WHERE SHOP_ID = :SHOP_ID AND SCV_NUM = :SCV_NUM AND LINE_NUM = :LINE_NUM";
					statement.prepare(sql);
					statement.setBigDecimal("SHOP_ID", shopId);
					statement.setString("SCV_NUM", scvNum);
					statement.setBigDecimal("LINE_NUM", th_pmt_line);
					statement.executeUpdate();
				}
			}

			// The return value is that of get, so a confirm that succeeds but cannot reload
			// reports false.
			if (result != null)
				return WaiterFactory
						.getWaiter(ShopCashVoucherHome.class).get(key, result, error);

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Moves a voucher from CN back to PG so it can be modified again. The permission check runs
	 * after the update and relies on rollback when it fails.
	 */
	@Override
	public boolean redo(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String scvNum = (String) ((Object[]) key)[1];

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			statement
					.prepare("UPDATE SCV SET PROGRESS = :NEW_PROGRESS WHERE SHOP_ID = :SHOP_ID AND SCV_NUM = :SCV_NUM AND PROGRESS = :PROGRESS");
			statement.setBigDecimal("SHOP_ID", shopId);
			statement.setString("SCV_NUM", scvNum);
			statement.setString("PROGRESS", "CN");
			statement.setString("NEW_PROGRESS", "PG");

			if (statement.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
						DataModel.getDefault().getCaption("SCV"), scvNum));

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome.validate(null,
					"SHOP_CASH_VOUCHER_REDO", shopId, error))
				throw new Exception(error.value);

			if (result != null)
				return WaiterFactory
						.getWaiter(ShopCashVoucherHome.class).get(key, result, error);

			return true;

		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a voucher from CN to EX, marks it effective, and stamps the executor and time. It then
	 * checks the fiscal date and shop, and books every card, gift-card and point payment line,
	 * either locally or through the remote agent. Online it also books cashier cash, fills
	 * PAY_TH_VAL and may queue a customer message; offline it assigns SYN_SN. The audit entries
	 * come last, and any failure rolls everything back.
	 */
	@Override
	public boolean execute(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		// offline is declared outside the try block and starts as false until the parameter is
		// read.
		boolean offline = false;
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String scvNum = (String) ((Object[]) key)[1];

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null,
					"SHOP_CASH_VOUCHER_EXECUTE", shopId, error))
				throw new Exception(error.value);

			Date sysDate = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			offline = BoolStr.getBoolean(sysParameterHome.getValue("OFFLINE"));

			// The progress update is the guard: zero rows means the voucher is not at CN.
			statement
					.prepare("UPDATE SCV SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, EXTR_ID = :EXTR_ID, EXEC_TIME = :EXEC_TIME WHERE SHOP_ID = :SHOP_ID AND SCV_NUM = :SCV_NUM AND PROGRESS = :PROGRESS");
			statement.setBigDecimal("SHOP_ID", shopId);
			statement.setString("SCV_NUM", scvNum);
			statement.setString("PROGRESS", "CN");
			statement.setString("NEW_PROGRESS", "EX");
			statement.setString("NEW_EFFECTIVE", "T");
			statement.setBigDecimal("EXTR_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("USER_ID"));
			statement.setTimestamp("EXEC_TIME", new Timestamp(sysDate
					.getTime()));

			if (statement.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_EXECUTED"),
						DataModel.getDefault().getCaption("SCV"), scvNum));

			statement
					.prepare(ShopCashVoucherWaiter.voucherQuery
							+ "WHERE A.SHOP_ID = :SHOP_ID AND A.SCV_NUM = :SCV_NUM");
			statement.setBigDecimal("SHOP_ID", shopId);
			statement.setString("SCV_NUM", scvNum);
			ResultSet documentSet = statement.executeQuery();
			documentSet.next();

			BigDecimal unitId = documentSet.getBigDecimal("UNIT_ID");
			Date fisclDate = documentSet.getDate("FSCL_DATE");
			String remarks = documentSet.getString("REMARKS");
			BigDecimal customerId = documentSet.getBigDecimal("CUST_ID");
			BigDecimal custOwnerId = documentSet.getBigDecimal("CUST_OWNER_ID");
			BigDecimal ttlVal = documentSet.getBigDecimal("TTL_VAL");
			boolean apvReqd = BoolStr.getBoolean(documentSet
					.getString("APV_REQD"));
			BigDecimal otaId = documentSet.getBigDecimal("OTA_ID");
			BigDecimal oprId = documentSet.getBigDecimal("OPR_ID");
			String orgScvNum = documentSet.getString("ORG_SCV_NUM");
			documentSet.close();

			// A voucher linked to an OTA_ID closes that entry in SysOtaApplyHome. The close call
			// is given "SCV" and a "SHOP_ID=...;SCV_NUM=..." string naming the voucher.
			if (otaId != null) {
				SysOtaApplyHome sysOtaApplyHome = WaiterFactory
						.getWaiter(SysOtaApplyHome.class);
				if (!sysOtaApplyHome.close(otaId, "SCV", "SHOP_ID="+shopId+";SCV_NUM="+
						scvNum, error))
					throw new Exception(error.value);
			}

			ShopHome shopHome = WaiterFactory.getWaiter(ShopHome.class);
			VariantHolder holder = new VariantHolder();
			holder.setValue(new RecordSet[6]);
			((RecordSet[]) holder.getValue())[0] = new RecordSet();

			if (!shopHome.get(shopId, holder, error)) {
				throw new Exception(error.value);
			}

			// A voucher's fiscal date may not be earlier than the shop's current FSCL_DATE.
			if (fisclDate.compareTo(((RecordSet[]) holder
					.getValue())[0].getRecord(0).getField("FSCL_DATE")
					.getDate()) < 0) {
				throw new Exception(resourceBundle
						.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"));
			}

			// SHOP_FISCAL_DATE_RANGE holds two day offsets "a,b" from today's date. The fiscal
			// date must fall between today+a and today+b. For example, "-3,1" allows from three
			// days before to one day after; a value with fewer than two parts disables the check.
			String fiscalDateRange = sysParameterHome.getValue("SHOP_FISCAL_DATE_RANGE");

			if (fiscalDateRange != null && fiscalDateRange.trim().length() > 0) {
				String[] range = fiscalDateRange.trim().split(",");

				if (range.length > 1) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(DateUtilities.getDateSection(sysDate));
					calendar.add(Calendar.DATE, Integer.parseInt(range[0]));
					Date before = calendar.getTime();
					calendar.setTime(DateUtilities.getDateSection(sysDate));
					calendar.add(Calendar.DATE, Integer.parseInt(range[1]));
					Date after = calendar.getTime();

					if (fisclDate.compareTo(before) < 0
							|| fisclDate.compareTo(after) > 0) {
						throw new Exception(resourceBundle
								.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"));
					}
				}
			}

			// Only a shop whose SHOP_STATUS is "A" can execute vouchers.
			if (!((RecordSet[]) holder.getValue())[0].getRecord(0).getField("SHOP_STATUS")
					.getString().equals("A"))
				throw new Exception(resourceBundle
						.getString("MSG_SHOP_MUST_BE_ACTIVE"));

			// The shop's fiscal unit is written onto the voucher at execution time, replacing any
			// value saved earlier, and is the fiscal unit given to every booking below.
			BigDecimal fisclUnitId = ((RecordSet[]) holder
					.getValue())[0].getRecord(0).getField("FSCL_UNIT_ID")
					.getNumber();

			// set shop fscl_unit_id
			statement
					.prepare("UPDATE SCV SET FSCL_UNIT_ID = :FSCL_UNIT_ID WHERE SHOP_ID = :SHOP_ID AND SCV_NUM = :SCV_NUM");
			statement.setBigDecimal("FSCL_UNIT_ID", fisclUnitId);
			statement.setBigDecimal("SHOP_ID", shopId);
			statement.setString("SCV_NUM", scvNum);
			statement.executeUpdate();

			AccountBookHome accountBookHome = WaiterFactory
					.getWaiter(AccountBookHome.class);

			if (!accountBookHome.precheck(unitId, fisclDate,
					new VariantHolder(), error))
				throw new Exception(error.value);

			// ownerIdMap scopes the customer notification parameters to the customer's owner.
			HashMap<String, Object> ownerIdMap = new HashMap<String, Object>();
			ownerIdMap.put("OWNER_ID", custOwnerId);

			VariantHolder payModeHolder = new VariantHolder();
			payModeHolder.value = new RecordSet[2];
			((RecordSet[]) payModeHolder.value)[0] = new RecordSet();
			PaymentModeHome paymentModeHome = WaiterFactory
					.getWaiter(PaymentModeHome.class);

			// Check pmt code validation.
			HashSet<String> codeSet = new HashSet<String>();
			// Each configured payment-mode code must be distinct; codeSet.add returns false on a
			// repeat, which fails the execution with MSG_ERROR_IN_PAY_MODE_SETTING.
			boolean checkValid = true;

			// pmtModeId and ecgPMCode keep Global.UNKNOWN_ID when their parameter is empty, and
			// the line loops compare every PAY_MODE_ID against them.
			BigDecimal pmtModeId = Global.UNKNOWN_ID;
			String goldPointCode = sysParameterHome
					.getValue("POINT_PAY_MODE_CODE");
			if (goldPointCode.length() > 0) {
				if (!paymentModeHome.get(goldPointCode, payModeHolder, error)) {
					throw new Exception(error.value);
				}
				pmtModeId = ((RecordSet[]) payModeHolder.value)[0]
						.getRecord(0).getField("PAY_MODE_ID").getNumber();
				checkValid = checkValid && codeSet.add(goldPointCode);
			}

			boolean brandControl = BoolStr.getBoolean(sysParameterHome
					.getValue("CUSTOMER_BRAND_CONTROL"));

			String postCardCode = sysParameterHome
					.getValue("DEPOSIT_PAY_MODE_CODE");
			ArrayList<BigDecimal> cardIds = new ArrayList<BigDecimal>();
			String[] cardCodes = postCardCode
					.split(";");
			for (String code : cardCodes) {
				String postCode = code.split("=")[0].trim();
				if (postCode.length() == 0) {
					continue;
				}
				if (!paymentModeHome.get(postCode, payModeHolder, error)) {
					throw new Exception(error.value);
				}
				BigDecimal cardId = ((RecordSet[]) payModeHolder.value)[0]
						.getRecord(0).getField("PAY_MODE_ID").getNumber();
				cardIds.add(cardId);

				checkValid = checkValid && codeSet.add(postCode);
			}

			BigDecimal ecgPMCode = Global.UNKNOWN_ID;
			String ECGCode = sysParameterHome.getValue("EGC_PAY_MODE_CODE");
			if (ECGCode.length() > 0) {
				if (!paymentModeHome.get(ECGCode, payModeHolder, error)) {
					throw new Exception(error.value);
				}
				ecgPMCode = ((RecordSet[]) payModeHolder.value)[0].getRecord(
						0).getField("PAY_MODE_ID").getNumber();
				checkValid = checkValid && codeSet.add(ECGCode);
			}

			if (!checkValid) {
				throw new Exception(resourceBundle
						.getString("MSG_ERROR_IN_PAY_MODE_SETTING"));
			}

			// The lines are reloaded with the CUST_ID, OWNER_ID and DA_ID of the card named on
			// each line, for the local bookings.
			String sql = "SELECT A.*, B.CUST_ID, B.OWNER_ID, B.DA_ID FROM (SCV_PAY A LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM)) WHERE A.SHOP_ID = :SHOP_ID AND A.SCV_NUM = :SCV_NUM";
			statement.prepare(sql);
			statement.setBigDecimal("SHOP_ID", shopId);
			statement.setString("SCV_NUM", scvNum);
			RecordSet payment_set = new RecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					payment_set);

			if (!offline) {
				PointAccountBookerHome pointAccountBookerHome = WaiterFactory
						.getWaiter(PointAccountBookerHome.class);
				DepositAccountBookerHome depositAccountBookerHome = WaiterFactory
						.getWaiter(DepositAccountBookerHome.class);

				// Online deposit lines: a line with a REF_NUM was already booked through the agent
				// and is only checked for existence. Otherwise the deposit account's balance is
				// updated and the returned rate is stored in the line's TH_RATE.
				for (int i = 0; i < payment_set.recordCount(); i++) {
					Record payline = payment_set.getRecord(i);
					boolean csflag = false;
					BigDecimal pmtId = payline.getField("PAY_MODE_ID")
							.getNumber();

					// Card pay mode
					for (BigDecimal cardId : cardIds) {
						if (cardId.compareTo(pmtId) == 0) {
							csflag = true;
							break;
						}
					}
					if (csflag) {
						String refNum = payline.getField("REF_NUM").getString();
						if (refNum != null && refNum.length() != 0) {
							// Server agent reference number, check exist
							if (!WaiterFactory
									.getWaiter(DepositOfflineTransactionHome.class)
									.check(refNum, error)) {
								throw new Exception(error.value);
							}
						} else {
							VariantHolder bookerHolder = new VariantHolder();
							if (!depositAccountBookerHome.updateBalance(
									unitId, payline.getField("DA_ID")
											.getNumber(), fisclUnitId, fisclDate,
									payline.getField("CARD_NUM").getString(),
									"SCV", shopId, scvNum, BigDecimal.ZERO,
									null, payline.getField("ORG_PAY_VAL")
											.getNumber(), remarks,
									bookerHolder, error)) {
								throw new Exception(error.value);
							}
							String update_th_pmt = "UPDATE SCV_PAY SET TH_RATE = :TH_RATE WHERE SHOP_ID = :SHOP_ID AND SCV_NUM = :SCV_NUM AND LINE_NUM = :LINE_NUM";
							statement.prepare(update_th_pmt);
							statement.setBigDecimal("TH_RATE",
									(BigDecimal) bookerHolder.value);
							statement.setBigDecimal("SHOP_ID", shopId);
							statement.setString("SCV_NUM", scvNum);
							statement.setBigDecimal("LINE_NUM", payment_set
									.getRecord(i).getField("LINE_NUM")
									.getNumber());
							statement.executeUpdate();
						}
					}
				}

				// Online gift-card lines: a positive ORG_PAY_VAL consumes with SWF_NUM parsed as a
				// BigDecimal serial. A negative one, as produced by reverse, recovers against
				// ORG_SCV_NUM of the same shop. Zero books nothing.
				for (int i = 0; i < payment_set.recordCount(); i++) {
					Record payline = payment_set.getRecord(i);
					// egc check
					if (payline.getField("PAY_MODE_ID").getNumber().compareTo(
							ecgPMCode) == 0) {
						String refNum = payline.getField("REF_NUM").getString();
						if (refNum != null && refNum.length() != 0) {
							// Server agent reference number, check exist
							if (!WaiterFactory
									.getWaiter(DepositOfflineTransactionHome.class)
									.check(refNum, error)) {
								throw new Exception(error.value);
							}
						} else {
							VariantHolder bookerHolder = new VariantHolder();
							int pmtValueSignum = payline.getField("ORG_PAY_VAL")
									.getNumber().compareTo(BigDecimal.ZERO);
							if (pmtValueSignum > 0) {
								if (!depositAccountBookerHome.consumeEgc(
										unitId, payline.getField("DA_ID")
												.getNumber(),
										new BigDecimal[] { new BigDecimal(
												payline.getField("SWF_NUM")
														.getString()) },
										fisclUnitId, fisclDate, payline
												.getField("CARD_NUM")
												.getString(), "SCV", shopId,
										scvNum, payline.getField("ORG_PAY_VAL")
												.getNumber(), remarks,
										bookerHolder, error)) {
									throw new Exception(error.value);
								}
							} else if (pmtValueSignum < 0) {
								if (!depositAccountBookerHome.recoverEgc(
										unitId, payline.getField("DA_ID")
												.getNumber(), fisclUnitId,
										fisclDate, payline.getField("CARD_NUM")
												.getString(), "SCV", shopId,
										scvNum, shopId, orgScvNum, bookerHolder,
										error)) {
									throw new Exception(error.value);
								}
							}
						}
					}
				}

				// Online point lines update the balance of the card's customer and owner; SWF_NUM
				// is passed only when CUSTOMER_BRAND_CONTROL is on.
				for (int i = 0; i < payment_set.recordCount(); i++) {
					Record payline = payment_set.getRecord(i);
					// gold point pmt check
					if (payline.getField("PAY_MODE_ID").getNumber()
							.compareTo(pmtModeId) == 0) {
						String refNum = payline.getField("REF_NUM").getString();
						if (refNum != null && refNum.length() != 0) {
							// Server agent reference number, check exist
							if (!WaiterFactory
									.getWaiter(PointOfflineTransactionHome.class)
									.check(refNum, error)) {
								throw new Exception(error.value);
							}
						} else {
							// Online booking
							if (!pointAccountBookerHome.updateBalance(
									unitId, payline.getField("CUST_ID")
											.getNumber(), payline.getField(
											"OWNER_ID").getNumber(),
									brandControl ? payline
											.getField("SWF_NUM").getString()
											: null, fisclUnitId, fisclDate,
									payline.getField("CARD_NUM").getString(),
									"SCV", shopId, scvNum, BigDecimal.ZERO,
									payline.getField("ORG_PAY_VAL").getNumber(),
									remarks, error)) {
								throw new Exception(error.value);
							}
						}
					}
				}
				// check for shop is cc
				boolean isCC = false;
				// Cashier cash is booked only for shops with CC_ENABLED set.
				statement
						.prepare("SELECT CC_ENABLED FROM SHOP WHERE SHOP_ID = :SHOP_ID");
				statement.setBigDecimal("SHOP_ID", shopId);
				ResultSet finalSet = statement.executeQuery();
				if (finalSet.next()) {
					String ccString = finalSet.getString("CC_ENABLED");
					isCC = BoolStr.getBoolean(ccString);
				}
				finalSet.close();

				if (isCC) {
					String exclude_codes = "";
					String cash_pmt_codes = sysParameterHome
							.getValue("CASHIER_CASH_EXCLUDED_PAY_MODES");
					// CASHIER_CASH_EXCLUDED_PAY_MODES is a ';'-separated list of codes. Each is
					// resolved to its PAY_MODE_ID and joined with commas into a NOT IN list.
					if (cash_pmt_codes.length() > 0) {
						String cashier_cash_codes[] = cash_pmt_codes
								.split(";");
						payModeHolder.value = new RecordSet[2];
						((RecordSet[]) payModeHolder.value)[0] = new RecordSet();

						for (String cashierCashCode : cashier_cash_codes) {
							if (!paymentModeHome.get(cashierCashCode, payModeHolder, error))
							{
								throw new Exception(error.value);
							}
							BigDecimal mode_id = ((RecordSet[]) payModeHolder
									.getValue())[0].getRecord(0).getField(
									"PAY_MODE_ID").getNumber();
							if (exclude_codes.length() > 0) {
								exclude_codes += ",";
							}
							exclude_codes += mode_id;
						}
					}

					CashierCashBookerHome cashierCashBookerHome = WaiterFactory
							.getWaiter(CashierCashBookerHome.class);

					// Sums ORG_PAY_VAL per payment mode and currency. Each sum is booked to the
					// voucher's operator in the shop, so for example two cash lines of 50 and 30
					// in one currency book 80 once.
					sql = "SELECT A.PAY_MODE_ID, A.CURR_ID, SUM(A.ORG_PAY_VAL) AS PAY_VAL FROM SCV_PAY A "
							+ "WHERE A.SHOP_ID = :SHOP_ID AND A.SCV_NUM = :SCV_NUM "
							+ (exclude_codes.length() > 0 ? ("AND A.PAY_MODE_ID NOT IN ("
									+ exclude_codes + ") ")
									: "")
							+ "GROUP BY A.PAY_MODE_ID, A.CURR_ID";
					statement.prepare(sql);
					statement.setBigDecimal("SHOP_ID", shopId);
					statement.setString("SCV_NUM", scvNum);
					ResultSet cashier_cash = statement.executeQuery();
					while (cashier_cash.next()) {
						if (!cashierCashBookerHome.updateBalance(shopId,
								oprId, cashier_cash
										.getBigDecimal("PAY_MODE_ID"),
								cashier_cash.getBigDecimal("CURR_ID"),
								cashier_cash.getBigDecimal("PAY_VAL"), error))
							throw new Exception(error.value);
					}
					cashier_cash.close();
				}
			} else {
				// Offline, all bookings go to the remote gateways. They use one agent session,
				// borrowed on first need, and a context map carrying the session's domain, user
				// number and password.
				String customerSyetemAgent = sysParameterHome
						.getValue("CUSTOMER_SYSTEM_AGENT_NAME");
				HashMap context = new HashMap();
				Context sessionContext = WaiterFactory.getSession()
						.getContext();
				context.put("domain", sessionContext.getTopic("DOMAIN_ID"));
				context.put("user", sessionContext.getTopic("USER_NUMBER"));
				context.put("password", sessionContext
						.getTopic("USER_PASSWORD"));
				VariantHolder holder3 = new VariantHolder();
				ClientSession clientSession = null;
				DepositTxGateway cardGatewayHome = null;
				Card cardHome = null;
				PointTxGateway pointGatewayHome = null;

				try {
					for (int i = 0; i < payment_set.recordCount(); i++) {
						Record payline = payment_set.getRecord(i);
						boolean csflag = false;
						BigDecimal pmtId = payline.getField("PAY_MODE_ID")
								.getNumber();

						for (BigDecimal cardId : cardIds) {
							if (cardId.compareTo(pmtId) == 0) {
								csflag = true;
								break;
							}
						}
						// Deposit lines read the card remotely to get its DA_ID, book the balance,
						// then store the returned reference number and rate on the line.
						if (csflag) {
							if (clientSession == null)
								clientSession = Agency
										.getSession(customerSyetemAgent);
							if (cardGatewayHome == null) {
								cardGatewayHome = new RMIProxy(
										clientSession)
										.newStub(DepositTxGateway.class);
							}
							if (cardHome == null)
								cardHome = new RMIProxy(clientSession)
										.newStub(Card.class);

							VariantHolder cardHolder = new VariantHolder();
							cardHolder.setValue(new TransientRecordSet());
							if (!cardHome.get(payline.getField("CARD_NUM")
									.getString(), cardHolder, error))
								throw new Exception(error.value);
							BigDecimal DA_ID = ((RecordSet) cardHolder
									.getValue()).getRecord(0).getField("DA_ID")
									.getNumber();
							VariantHolder bookerHolder = new VariantHolder();
							if (!cardGatewayHome.updateBalance(context,
									unitId, DA_ID, fisclUnitId, fisclDate,
									payline.getField("CARD_NUM").getString(),
									"SCV", shopId, scvNum, BigDecimal.ZERO,
									null,
									payline.getField("ORG_PAY_VAL")
											.getNumber(), remarks,
									bookerHolder, holder3, error))
								throw new Exception(error.value);
							// holder3 is shared by every gateway call, so each line reads the
							// reference number right after its own call.
							String refNum = (String) holder3.getValue();
							String update_ref = "UPDATE SCV_PAY SET REF_NUM = :REF_NUM, TH_RATE = :TH_RATE WHERE SHOP_ID = :SHOP_ID AND SCV_NUM = :SCV_NUM AND LINE_NUM = :LINE_NUM";
							statement.prepare(update_ref);
							statement.setString("REF_NUM", refNum);
							statement.setBigDecimal("TH_RATE",
									(BigDecimal) bookerHolder.getValue());
							statement.setBigDecimal("SHOP_ID", shopId);
							statement.setString("SCV_NUM", scvNum);
							statement.setBigDecimal("LINE_NUM", payline
									.getField("LINE_NUM").getNumber());
							statement.executeUpdate();
						}
					}

					// Remote gift-card lines follow the online sign rule, except that consumption
					// passes null serials. Each line's reference number is stored back as well.
					for (int i = 0; i < payment_set.recordCount(); i++) {
						Record payline = payment_set.getRecord(i);
						// egc check
						if (payline.getField("PAY_MODE_ID").getNumber()
								.compareTo(ecgPMCode) == 0) {
							if (clientSession == null)
								clientSession = Agency
										.getSession(customerSyetemAgent);
							if (cardGatewayHome == null) {
								cardGatewayHome = new RMIProxy(
										clientSession)
										.newStub(DepositTxGateway.class);
							}
							if (cardHome == null)
								cardHome = new RMIProxy(clientSession)
										.newStub(Card.class);

							VariantHolder cardHolder = new VariantHolder();
							cardHolder.setValue(new TransientRecordSet());
							if (!cardHome.get(payline.getField("CARD_NUM")
									.getString(), cardHolder, error)) {
								throw new Exception(error.value);
							}
							BigDecimal da_id = ((RecordSet) cardHolder
									.getValue()).getRecord(0).getField("DA_ID")
									.getNumber();
							VariantHolder bookerHolder = new VariantHolder();
							int pmtValueSignum = payline.getField("ORG_PAY_VAL")
									.getNumber().compareTo(BigDecimal.ZERO);
							if (pmtValueSignum > 0) {
								if (!cardGatewayHome
										.consumeEgc(
												context,
												unitId,
												da_id,
												null,
												fisclUnitId,
												fisclDate,
												payline.getField("CARD_NUM")
														.getString(),
												"SCV",
												shopId,
												scvNum,
												payline.getField("ORG_PAY_VAL")
														.getNumber(),
												remarks, bookerHolder,
												holder3, error)) {
									throw new Exception(error
											.getValue());
								}
							} else if (pmtValueSignum < 0) {
								if (!cardGatewayHome
										.recoverEgc(
												context,
												unitId,
												da_id,
												fisclUnitId,
												fisclDate,
												payline.getField("CARD_NUM")
														.getString(),
												"SCV", shopId, scvNum, shopId,
												orgScvNum, bookerHolder,
												holder3, error)) {
									throw new Exception(error
											.getValue());
								}
							}
							String refNum = (String) holder3.getValue();
							String update_ref = "UPDATE SCV_PAY SET REF_NUM = :REF_NUM WHERE SHOP_ID = :SHOP_ID AND SCV_NUM = :SCV_NUM AND LINE_NUM = :LINE_NUM";

							statement.prepare(update_ref);
							statement.setString("REF_NUM", refNum);
							statement.setBigDecimal("SHOP_ID", shopId);
							statement.setString("SCV_NUM", scvNum);
							statement.setBigDecimal("LINE_NUM", payline
									.getField("LINE_NUM").getNumber());
							statement.executeUpdate();
						}
					}

					// Remote point lines take the customer and owner from the remote card record,
					// and always pass null where online booking may pass SWF_NUM.
					for (int i = 0; i < payment_set.recordCount(); i++) {
						Record payline = payment_set.getRecord(i);
						// gold point check
						if (payline.getField("PAY_MODE_ID").getNumber()
								.compareTo(pmtModeId) == 0) {
							if (clientSession == null)
								clientSession = Agency
										.getSession(customerSyetemAgent);
							if (pointGatewayHome == null) {
								pointGatewayHome = new RMIProxy(
										clientSession)
										.newStub(PointTxGateway.class);
							}
							if (cardHome == null)
								cardHome = new RMIProxy(clientSession)
										.newStub(Card.class);

							VariantHolder cardHolder = new VariantHolder();
							cardHolder.setValue(new TransientRecordSet());
							String cardCode = payline.getField("CARD_NUM")
									.getString();
							if (!cardHome.get(cardCode, cardHolder, error)) {
								throw new Exception(error.value);
							}
							BigDecimal cust_id, owner_id;
							cust_id = ((RecordSet) cardHolder.getValue())
									.getRecord(0).getField("CUST_ID").getNumber();
							owner_id = ((RecordSet) cardHolder.getValue())
									.getRecord(0).getField("OWNER_ID")
									.getNumber();
							if (!pointGatewayHome.updateBalance(context,
									unitId, cust_id, owner_id, null,
									fisclUnitId, fisclDate,
									payline.getField("CARD_NUM").getString(),
									"SCV", shopId, scvNum, BigDecimal.ZERO,
									payline.getField("ORG_PAY_VAL").getNumber(),
									remarks, holder3, error)) {
								throw new Exception(error.value);
							}
							String refNum = (String) holder3.getValue();
							String update_ref = "UPDATE SCV_PAY SET REF_NUM = :REF_NUM WHERE SHOP_ID = :SHOP_ID AND SCV_NUM = :SCV_NUM AND LINE_NUM = :LINE_NUM";
							statement.prepare(update_ref);
							statement.setString("REF_NUM", refNum);
							statement.setBigDecimal("SHOP_ID", shopId);
							statement.setString("SCV_NUM", scvNum);
							statement.setBigDecimal("LINE_NUM", payline
									.getField("LINE_NUM").getNumber());
							statement.executeUpdate();
						}
					}

				} finally {
					// The agent session is returned whether or not a booking threw.
					if (clientSession != null) {
						Agency.returnSession(customerSyetemAgent,
								clientSession);
					}
				}
				SysRefNumberHome sysRefNumberHome = WaiterFactory
						.getWaiter(SysRefNumberHome.class);
				// Offline-executed vouchers get a SYN_SN from the shop's "SCV_SYN_SN" sequence; no
				// other method here sets that column.
				statement
						.prepare("UPDATE SCV SET SYN_SN = :SYN_SN WHERE SHOP_ID = :SHOP_ID AND SCV_NUM = :SCV_NUM");
				statement.setBigDecimal("SYN_SN", (BigDecimal) sysRefNumberHome
						.fetch("SCV_SYN_SN", shopId, 1));
				statement.setBigDecimal("SHOP_ID", shopId);
				statement.setString("SCV_NUM", scvNum);
				statement.executeUpdate();
			}

			// paymentTakeHome is given the header and line tables, the key columns and values, and
			// PAY_TH_VAL as its target column; it runs only online.
			if (!offline) {
				DocumentCalculator.paymentTakeHome(
						TxUnit.getConnection(), shopId, "SCV",
						"SCV_PAY", new String[]{"SHOP_ID",
								"SCV_NUM"}, new Object[]{
								shopId, scvNum}, "PAY_TH_VAL");
			}
			// Customer notification
			if (!offline && customerId != null && custOwnerId != null) {

				// The trigger list is upper-cased and given a trailing ';' so that "CASHIER;" is a
				// whole-entry match. For example "cashier;deposit" becomes "CASHIER;DEPOSIT;" and
				// matches.
				String customerSMSTrigPoints = sysParameterHome.getValueByEnv(
						"CUSTOMER_SMS_TRIGGER_POINTS", ownerIdMap).toUpperCase()
						+ ';';
				String transportReason = "CASHIER";

				if (customerSMSTrigPoints.indexOf(transportReason + ';') >= 0) {
					PatternedCodeTable patternedCodeTable = new PatternedCodeTable(
							sysParameterHome.getValueByEnv("CUSTOMER_SMS_WAYS",
									ownerIdMap));
					// The delivery ways for CASHIER default to "SMS" and are split on '+'. For
					// example "SMS+MAIL" yields the ways SMS and MAIL.
					String fpstr = patternedCodeTable.get(
							new String[]{transportReason}, null);
					if (fpstr == null || fpstr.length() == 0)
						fpstr = "SMS";
					String[] fps = fpstr.split("\\+");

					statement
							.prepare("SELECT A.SMS_ENABLED, A.REG_UNIT_ID, A.PNT_AVL, A.RATING_PNT, B.MOBILE_NUM, C.PRSNL_NUM AS CUST_NUM, "
									+ "B.FULL_NAME AS CUST_NAME, D.UNIT_CODE AS SV_UNIT_CODE, D.TEL_NUM AS SV_TEL_NUM FROM ((CUST A "
									+ "LEFT OUTER JOIN SYS_PRSNL B ON (A.CUST_ID = B.PRSNL_ID)) "
									+ "LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.CUST_ID = C.PRSNL_ID AND A.OWNER_ID = C.OWNER_ID)) "
									+ "LEFT OUTER JOIN SYS_UNIT D ON (A.SV_UNIT_ID = D.UNIT_ID) "
									+ "WHERE A.CUST_ID = :CUST_ID AND A.OWNER_ID = :OWNER_ID");
					statement.setBigDecimal("CUST_ID", customerId);
					statement.setBigDecimal("OWNER_ID", custOwnerId);

					ResultSet customerSet = statement.executeQuery();
					String customerMobileNumber = null;
					String customerSN = null;
					String customerName = null;
					BigDecimal balance = null;
					BigDecimal rating = null;
					BigDecimal regId = null;
					String serviceUnitCode = null;
					String serviceUnitTel = null;
					String serviceUnitName = null;

					StringBuffer toNum = new StringBuffer();
					// A mobile number is kept only when SMS_ENABLED is set, so the SMS way adds no
					// recipient otherwise.
					if (customerSet.next()) {
						if (BoolStr.getBoolean(customerSet
								.getString("SMS_ENABLED")))
							customerMobileNumber = customerSet
									.getString("MOBILE_NUM");
						customerSN = customerSet.getString("CUST_NUM");
						customerName = customerSet.getString("CUST_NAME");
						balance = customerSet.getBigDecimal("PNT_AVL");
						rating = customerSet.getBigDecimal("RATING_PNT");
						regId = customerSet.getBigDecimal("REG_UNIT_ID");
						serviceUnitCode = customerSet
								.getString("SV_UNIT_CODE");
						serviceUnitTel = customerSet.getString("SV_TEL_NUM");
					}
					customerSet.close();

					RecordSet ea_set = new RecordSet();
					statement
							.prepare("SELECT EA_TYPE, EA_ID FROM CUST_EA WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");
					statement.setBigDecimal("CUST_ID", customerId);
					statement.setBigDecimal("OWNER_ID", custOwnerId);
					RecordSetHelper.loadFromResultSet(statement
							.executeQuery(), ea_set);

					int EAIndex = -1;
					// Recipients are joined with ';'. SMS adds the mobile number, and any other
					// way adds "WAY:id" from the customer's CUST_EA row of that type; ways with no
					// row are skipped.
					for (String fp : fps) {
						if (fp.equals("SMS")) {
							if (customerMobileNumber != null
									&& customerMobileNumber.length() > 0) {
								toNum.append(toNum.length() > 0 ? ";" : "");
								toNum.append(customerMobileNumber);
							}
						} else {
							EAIndex = ea_set.locate(0, "EA_TYPE", fp, 0);
							if (EAIndex >= 0) {
								String ea_id = ea_set.getRecord(EAIndex)
										.getField("EA_ID").getString();
								toNum.append(toNum.length() > 0 ? ";" : "");
								toNum.append(fp + ":" + ea_id);
							}
						}
					}

					if (toNum != null && toNum.toString().length() > 0) {
						patternedCodeTable = new PatternedCodeTable(sysParameterHome
								.getValueByEnv("CUSTOMER_SMS_SENDER", ownerIdMap));
						String senderType = patternedCodeTable.get(
								new String[]{transportReason}, null);

						// Only REG_UNIT_SA and BIZ_UNIT_SA are recognised; anything else becomes
						// OWNER_SA. The sender is then the voucher's unit, the customer's
						// registration unit (falling back to the owner), or the owner.
						if (senderType == null || !senderType.equalsIgnoreCase("REG_UNIT_SA")
								&& !senderType.equalsIgnoreCase("BIZ_UNIT_SA")) {
							senderType = "OWNER_SA";
						}

						if (regId == null) {
							regId = custOwnerId;
						}

						BigDecimal senderId = senderType
								.equalsIgnoreCase("BIZ_UNIT_SA") ? unitId
								: senderType.equalsIgnoreCase("REG_UNIT_SA") ? regId
								: custOwnerId;

						SmsQueueHome smsQueueHome = WaiterFactory
								.getWaiter(SmsQueueHome.class);

						// insert
						Map<String, Object> resultMap = new HashMap<String, Object>();
						VariantHolder newHolder = new VariantHolder();
						resultMap.put("UNIT_ID", senderId);
						resultMap.put("SNDR_ID", null);
						resultMap.put("TO_NUM", toNum.toString());

						// "kk" formats the hour as 1 to 24.
						DateFormat tk = new SimpleDateFormat(
								"yyyy-MM-dd kk:mm:ss");
						String endShow = tk.format(sysDate);

						Map totalMap = new HashMap();
						totalMap.put("CUST_NUM", customerSN);
						totalMap.put("CUST_NAME", customerName);
						totalMap.put("SV_UNIT_CODE", serviceUnitCode);
						totalMap.put("SV_TEL_NUM", serviceUnitTel);
						totalMap.put("TX_TIME", endShow);
						// CST_VAL is TTL_VAL rounded half-up to two decimals, so 12.345 shows as
						// 12.35.
						totalMap.put("CST_VAL", ttlVal.setScale(2,
								BigDecimal.ROUND_HALF_UP));
						totalMap.put("PNT_AVL", balance);
						totalMap.put("RATING_PNT", rating);

						SysCodeHome codeHome = WaiterFactory.getWaiter(SysCodeHome.class);
						String tmpterStr = codeHome.getCodeDescription("CUST_SMS_TEMPLET", transportReason);
						// Each {NAME} token in the template is replaced by its totalMap value, and
						// unknown or null tokens vanish. For example "Hi {CUST_NAME} {X}" becomes
						// "Hi Ann " when CUST_NAME is "Ann".
						SymbolParser parser = new SymbolParser(
								tmpterStr, '{', '}');
						String packetStr = "";
						int index = 0;
						while (parser.find()) {
							packetStr += tmpterStr.substring(index, parser
									.getBeginIndex());

							Object objects = totalMap.get(parser.getNet());
							if (objects != null)
								packetStr += objects;
							index = parser.getEndIndex();
						}
						packetStr += tmpterStr.substring(index);

						resultMap.put("CONTENT", packetStr);
						smsQueueHome.post((HashMap) resultMap, newHolder, error);
					}
				}
			}
			// WedgeManager.run is called with this class's name plus ".execute" and the voucher
			// key, after all bookings and notifications.
			WedgeManager.run(
					ShopCashVoucherWaiter.class.getName() + ".execute", key);
			// Audit the approval and execution
			if (!offline) {
				SysUnitOwnerHome sysUnitOwnerHome = WaiterFactory
						.getWaiter(SysUnitOwnerHome.class);
				String ownerNumber = sysUnitOwnerHome.getNumber(shopId, unitId);
				Object[] param = new Object[] { ownerNumber, scvNum };
				SysAuditHome sysAuditHome = WaiterFactory
						.getWaiter(SysAuditHome.class);
				// The owner number here is looked up for the voucher's UNIT_ID, not the session
				// owner. The approval is audited only for vouchers that required it.
				if (apvReqd)
					sysAuditHome.audit(null, "SHOP_CASH_VOUCHER_APPROVE", param);
				sysAuditHome.audit(null, "SHOP_CASH_VOUCHER_EXECUTE", param);
			}

			if (result != null)
				return WaiterFactory
						.getWaiter(ShopCashVoucherHome.class).get(key, result, error);

			return true;

		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Marks an effective, unreversed voucher as REVERSED. It then creates its mirror image through
	 * add with PROGRESS EX, so the copy is confirmed and executed at once, and audits the reversal
	 * when online.
	 */
	@Override
	public boolean reverse(Object key, VariantHolder<Object> newKey,
			VariantHolder<Object> resultDeltas, VariantHolder<String> error)
			throws RemoteException {
		try {
			BigDecimal shopID = (BigDecimal) ((Object[]) key)[0];
			String scvNum = (String) ((Object[]) key)[1];
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome.validate(null,
					"SHOP_CASH_VOUCHER_REVERSE", shopID, error))
				throw new Exception(error.value);

			// Zero rows means the voucher is not effective or is already reversed, so a voucher
			// can be reversed only once.
			statement
					.prepare("UPDATE SCV SET REVERSED = :NEW_REVERSED WHERE SHOP_ID = :SHOP_ID AND SCV_NUM = :SCV_NUM AND REVERSED = :REVERSED AND EFFECTIVE = :EFFECTIVE");
			statement.setBigDecimal("SHOP_ID", shopID);
			statement.setString("SCV_NUM", scvNum);
			statement.setString("NEW_REVERSED", "T");
			statement.setString("REVERSED", "F");
			statement.setString("EFFECTIVE", "T");

			if (statement.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_REVERSED"),
						DataModel.getDefault().getCaption("SCV"), scvNum));
			}

			ShopCashVoucherHome shopCashVoucherHome = WaiterFactory
					.getWaiter(ShopCashVoucherHome.class);

			VariantHolder queryHolder = new VariantHolder();
			queryHolder.setValue(new RecordSet[2]);
			((RecordSet[]) queryHolder.getValue())[0] = new RecordSet();
			((RecordSet[]) queryHolder.getValue())[1] = new RecordSet();

			if (shopCashVoucherHome.get(key, queryHolder, error)) {
				RecordSet header = ((RecordSet[]) queryHolder
						.getValue())[0];
				RecordSet details = ((RecordSet[]) queryHolder
						.getValue())[1];

				// Empty primary key and auto fields
				header.getRecord(0).getField("SCV_NUM").clear();
				header.getRecord(0).getField("DOC_DATE").clear();
				header.getRecord(0).getField("FSCL_DATE").clear();

				// Reverse values
				header.getRecord(0).getField("TTL_VAL").setNumber(
						header.getRecord(0).getField("TTL_VAL")
								.getNumber().negate());
				header.getRecord(0).getField("TTL_PAY_VAL")
						.setNumber(
								header.getRecord(0).getField(
										"TTL_PAY_VAL").getNumber().negate());
				if (!header.getRecord(0).getField("PAY_TH_VAL").isNull())
					header.getRecord(0).getField("PAY_TH_VAL").setNumber(
							BigDecimal.ZERO);

				header.getRecord(0).getField("REVERSED").setString("F");

				// IS_REV T with ORG_SCV_NUM makes confirm skip the approval, customer, card and
				// payment-value rules, and gives recoverEgc the original number.
				header.getRecord(0).getField("IS_REV").setString("T");
				header.getRecord(0).getField("ORG_SCV_NUM").setString(
						scvNum);

				// PROGRESS EX makes add run confirm and execute. SYN_SN is cleared so the copy
				// only gets one if execute runs offline.
				header.getRecord(0).getField("PROGRESS").setString("EX");
				header.getRecord(0).getField("SYN_SN").setNumber(null);

				String refNum = null;
				// Each line's amounts are negated and REF_NUM cleared, so execute books every line
				// anew instead of only checking an earlier reference; post() commits the edited
				// record.
				for (int i = 0; i < details.recordCount(); i++) {
					Record pmtLine = details.getRecord(i);
					pmtLine.getField("ORG_PAY_VAL").setNumber(
							pmtLine.getField("ORG_PAY_VAL").getNumber()
									.negate());
					pmtLine.getField("PAY_VAL").setNumber(
							pmtLine.getField("PAY_VAL").getNumber()
									.negate());
					pmtLine.getField("REF_NUM").clear();
					pmtLine.post();
				}

				DeltaRecordSet[] deltas = new DeltaRecordSet[2];
				deltas[0] = new DeltaRecordSet();
				deltas[1] = new DeltaRecordSet();
				RecordSetHelper.saveToDeltaRecordSet(header, deltas[0]);
				// State 1 is what add requires of its header, and every line is given the same
				// state.
				deltas[0].setState(0, 1);

				RecordSetHelper.saveToDeltaRecordSet(details, deltas[1]);
				for (int i = 0; i < deltas[1].recordCount(); i++)
					deltas[1].setState(i, 1);

				// resultDeltas sits in add's key position, so that holder receives the new
				// {SHOP_ID, SCV_NUM} key, while add's own result deltas go to a throwaway holder.
				if (!shopCashVoucherHome.add(null, deltas, resultDeltas,
						new VariantHolder(), error))
					throw new Exception(error.value);

				boolean offline = BoolStr.getBoolean(sysParameterHome
						.getValue("OFFLINE"));
				// Audit the reversal
				if (!offline) {
					SysUnitOwnerHome sysUnitOwnerHome = WaiterFactory
							.getWaiter(SysUnitOwnerHome.class);
					String ownerNumber = sysUnitOwnerHome.getNumber(shopID,
							(BigDecimal) WaiterFactory.getSession()
									.getContext().getTopic("OWNER_ID"));
					Object[] param = new Object[] { ownerNumber, scvNum };
					SysAuditHome sysAuditHome = WaiterFactory
							.getWaiter(SysAuditHome.class);
					sysAuditHome.audit(null, "SHOP_CASH_VOUCHER_REVERSE", param);
				}

				// newKey is filled by get with the original voucher's key, which now reads as
				// REVERSED.
				if (newKey != null)
					return WaiterFactory
							.getWaiter(ShopCashVoucherHome.class).get(key,
									newKey, error);
				else
					return true;

			} else
				throw new Exception(error.value);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Cancels a voucher still at PG or CN: CANCELLED becomes T and EFFECTIVE F. The cancellation
	 * is always audited, whether or not the system is offline.
	 */
	@Override
	public boolean abolish(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		BigDecimal shopID;
		String voucherNo;

		try {
			shopID = (BigDecimal) ((Object[]) key)[0];
			voucherNo = (String) ((Object[]) key)[1];

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// The permission is checked against Global.UNKNOWN_ID rather than the voucher's shop.
			if (!sysUserPaHome.validate(null,
					"SHOP_CASH_VOUCHER_ABOLISH", Global.UNKNOWN_ID, error))
				throw new Exception(error.value);

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			// The update matches only uncancelled vouchers at PG or CN, so executed or already
			// cancelled ones yield zero rows and an error.
			statement
					.prepare("UPDATE SCV SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE "
							+ " WHERE SHOP_ID = :SHOP_ID AND SCV_NUM = :SCV_NUM "
							+ " AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("SHOP_ID", shopID);
			statement.setString("SCV_NUM", voucherNo);
			statement.setString("CANCELLED", "F");
			statement.setString("PROG_1", "PG");
			statement.setString("PROG_2", "CN");
			statement.setString("NEW_CANCELLED", "T");
			statement.setString("NEW_EFFECTIVE", "F");

			if (statement.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						DataModel.getDefault().getCaption("SCV"), voucherNo));

			// The audit records the session's OWNER_CODE with the voucher number.
			Object[] param = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), voucherNo };
			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null, "SHOP_CASH_VOUCHER_ABOLISH", param);

			if (result != null)
				return WaiterFactory
						.getWaiter(ShopCashVoucherHome.class).get(key, result, error);
			else
				return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
			return false;
		}
	}

}
