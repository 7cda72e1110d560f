/*
 * Serves deposit offline transactions, which are DA_OF_TX rows linked to DA_TX entries. list fills
 * a caller's RecordSet through a filtered query. reverse cancels every row of a reference number
 * and undoes its balance or EGC effect through DepositAccountBookerHome. check marks the rows of a
 * reference number as checked. Every method reports failure by filling message and returning
 * false. reverse and check also mark the surrounding TxUnit transaction for rollback, so their
 * flag updates are discarded together with any booking calls. All statements run on the connection
 * from TxUnit.getConnection().
 */
package com.jalratro.crosslink.customer.settle.waiter;

import com.jalratro.crosslink.customer.deposit.homeintf.DepositAccountBookerHome;
import com.jalratro.crosslink.customer.settle.homeintf.DepositOfflineTransactionHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * The shared select joins each account (A) to its transactions (B) and their offline records (C).
 * Person, owner and unit tables are outer-joined, so a missing row there leaves null columns
 * instead of dropping the transaction.
 */
public class DepositOfflineTransactionWaiter implements
		DepositOfflineTransactionHome {

	// The messages resource bundle instance
	private static final ResourceBundle offlineTxMessages = ResourceBundle
			.getBundle(DepositOfflineTransactionWaiter.class.getPackage()
					.getName()
					+ ".Res");

	// =========================================================================
	// Query SQL strings & scripts
	// =========================================================================

	private static final String offlineTxSelectSql = "SELECT A.DA_ID, A.OWNER_ID, B.UNIT_ID, B.DA_TX_ID, "
			+ "G.UNIT_CODE, G.UNIT_NAME, C.REF_NUM, B.FSCL_DATE, B.TX_TIME, B.EGC_SN, "
			+ "E.PRSNL_NUM AS CUST_NUM, B.CARD_NUM, B.DOC_TYPE, B.DOC_UNIT_ID, H.UNIT_CODE AS DOC_UNIT_CODE, "
			+ "B.DOC_NUM, B.DEP_VAL, B.PAY_VAL, B.BALANCE, C.CANCELLED, C.MDR_ID, "
			+ "D.PRSNL_CODE AS MDR_CODE, D.FULL_NAME AS MDR_NAME, C.CHECKED, B.REMARKS FROM "
			+ "((((((DA A "
			+ "INNER JOIN DA_TX B ON (A.DA_ID = B.DA_ID))"
			+ " INNER JOIN DA_OF_TX C ON (B.UNIT_ID = C.UNIT_ID AND B.DA_TX_ID = C.DA_TX_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL D ON (A.CUST_ID = D.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.CUST_ID = E.PRSNL_ID AND A.CUST_OWNER_ID = E.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT G ON (B.UNIT_ID = G.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT H ON (B.DOC_UNIT_ID = H.UNIT_ID)) ";

	// =========================================================================
	// External interface methods implementation
	// =========================================================================

	/**
	 * Query Deposit Offline Transactions. Cross Link: the
	 * implementation of DepositOfflineTransactionHome.list.
	 * 
	 * @param scartViewQuery
	 *            filter of use.
	 * @param scartViewQueryResult
	 *            result of filtrated data.
	 * @param message
	 *            error message if any.
	 * 
	 * @return the operation result is true if succeed;false if failed.
	 * 
	 * @throws RemoteException
	 *             if a communication error occurred.
	 */
	public boolean list(Object scartViewQuery, VariantHolder<Object> scartViewQueryResult,
			VariantHolder<String> message) throws RemoteException {
		try {
			
			// The return value is ignored, so only an exception from this call can stop the
			// listing; the catch turns it into a false result.
			AttributeJudger.checkEnabled("CUSTOMER.SETTLE");

			/* Check user privilege */
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			// The privilege check passes Global.UNKNOWN_ID as the owner. A failed check leaves its
			// text in message, which is rethrown so the catch can format it.
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "DEPOSIT_OFFLINE_TRANSACTION_VIEW",
							Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			// build item key map
			HashMap itemKeyMap = new HashMap();
			// Each key is an item name the filter may use, and its value is the qualified column
			// from offlineTxSelectSql. For example, CUST_NUM resolves to E.PRSNL_NUM from the
			// owner join.
			itemKeyMap.put("OWNER_ID", "A.OWNER_ID");
			itemKeyMap.put("UNIT_ID", "B.UNIT_ID");
			itemKeyMap.put("UNIT_CODE", "G.UNIT_CODE");
			itemKeyMap.put("UNIT_NAME", "G.UNIT_NAME");
			itemKeyMap.put("DA_TX_ID", "B.DA_TX_ID");
			itemKeyMap.put("REF_NUM", "C.REF_NUM");
			itemKeyMap.put("FSCL_DATE", "B.FSCL_DATE");
			itemKeyMap.put("TX_TIME", "B.TX_TIME");
			itemKeyMap.put("DA_ID", "A.DA_ID");
			itemKeyMap.put("EGC_SN", "B.EGC_SN");
			itemKeyMap.put("CUST_NUM", "E.PRSNL_NUM");
			itemKeyMap.put("CARD_NUM", "B.CARD_NUM");
			itemKeyMap.put("DOC_TYPE", "B.DOC_TYPE");
			itemKeyMap.put("DOC_UNIT_ID", "B.DOC_UNIT_ID");
			itemKeyMap.put("DOC_UNIT_CODE", "H.UNIT_CODE");
			itemKeyMap.put("DOC_NUM", "B.DOC_NUM");
			itemKeyMap.put("DEP_VAL", "B.DEP_VAL");
			itemKeyMap.put("PAY_VAL", "B.PAY_VAL");
			itemKeyMap.put("BALANCE", "B.BALANCE");
			itemKeyMap.put("CANCELLED", "C.CANCELLED");
			itemKeyMap.put("MDR_ID", "C.MDR_ID");
			itemKeyMap.put("MDR_CODE", "D.PRSNL_CODE");
			itemKeyMap.put("MDR_NAME", "D.FULL_NAME");
			itemKeyMap.put("CHECKED", "C.CHECKED");
			itemKeyMap.put("REMARKS", "B.REMARKS");

			// the where part of sql
			String sqlWhere = "A.OWNER_ID= " + ownerId;

			// the order part of sql
			String sqlOrder = "B.UNIT_ID, B.DA_TX_ID";
			// No grouping or having is needed. Rows are ordered by unit and then transaction id,
			// and the fixed where part limits them to the session's OWNER_ID, so owner 12 gives
			// A.OWNER_ID= 12.
			String sqlGroup = "";
			String sqlHaving = "";
			NamedStatement nstm = new NamedStatement(TxUnit.getConnection());
			// The caller supplies the target RecordSet inside scartViewQueryResult, and the
			// results are loaded into it in place.
			RecordSet masterRs = (RecordSet) scartViewQueryResult.value;
			// composeSql merges the base select, the fixed clauses and the translated filter into
			// nstm before it is run below.
			ProvideHelper.composeSql(nstm, offlineTxSelectSql, sqlWhere,
					sqlHaving, sqlGroup, sqlOrder, scartViewQuery, itemKeyMap);
			RecordSetHelper.loadFromResultSet(nstm.executeQuery(), masterRs);
			nstm.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;

		}

		// This line is reached only after the query ran and the caller's RecordSet was filled.
		return true;
	}

	/**
	 * Reverses the deposit offline transactions of the given reference number.
	 * Cross Link: the implementation of DepositOfflineTransactionHome.reverse.
	 * 
	 * @param offlineTxIDs
	 *            the reference number of the offline transactions to be reversed.
	 * @param message
	 *            the error message if any.
	 * 
	 * @return the operation result true if succeed; false if failed.
	 * 
	 * @throws RemoteException
	 *             if a communication error occurred.
	 */
	public boolean reverse(String offlineTxIDs, VariantHolder<String> message)
			throws RemoteException {
		/*
		 * 1). Marks the offline txs as "CANCELLED = 'T'"; if none was updated,
		 * or the update count differs from the number of cancelled txs, returns
		 * false and the error message; 2). Collects data information of the
		 * offline txs and reverses balance & egc. Returns the operation result.
		 */
		try {
			// Check user privilege
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			// Unlike list, this validates the privilege against the session's OWNER_ID.
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "DEPOSIT_OFFLINE_TRANSACTION_REVERSE",
							ownerId, message)) {
				throw new Exception(message.value);
			}
			NamedStatement nstm = new NamedStatement(TxUnit.getConnection());

			// Updates CANCELLED flag of these offline txs
			nstm
					.prepare("UPDATE DA_OF_TX SET CANCELLED = :NEW_CANCELLED WHERE CANCELLED = :CANCELLED AND REF_NUM = :REF_NUM");
			// Only rows still at CANCELLED = 'F' are flipped, so reversing the same reference
			// twice updates nothing and fails below.
			nstm.setString("REF_NUM", offlineTxIDs);
			nstm.setString("NEW_CANCELLED", "T");
			nstm.setString("CANCELLED", "F");
			int numberOfTxsUpdated = nstm.executeUpdate();

			// Checks number of rows updated
			nstm
					.prepare("SELECT COUNT(1) AS COUNT FROM DA_OF_TX WHERE CANCELLED = :CANCELLED AND REF_NUM = :REF_NUM");
			// This recounts every cancelled row of the reference number. After a first reversal of
			// 3 rows, both numbers are 3. If one row was cancelled earlier, 2 updated against 3
			// cancelled refuses the whole reversal.
			nstm.setString("REF_NUM", offlineTxIDs);
			nstm.setString("CANCELLED", "T");
			ResultSet rs = nstm.executeQuery();
			int count = 0;
			if (rs.next()) {
				count = rs.getInt("COUNT");
			}
			rs.close();
			// The error is thrown before any booking call, and the catch sets rollback so the
			// CANCELLED updates are undone.
			if (numberOfTxsUpdated == 0 || numberOfTxsUpdated != count) {
				throw new Exception(MessageFormat.format(
						offlineTxMessages.getString("MSG_FAILED_TO_REVERSE_DEPOSIT_OFFLINE_TRANSACTION"),
						new Object[] { offlineTxIDs }));
			}

			/* Loads the details of the cancelled offline transactions */
			nstm
					.prepare("SELECT A.UNIT_ID, A.REF_NUM, B.FSCL_DATE, B.CARD_NUM, B.DOC_TYPE, B.DOC_UNIT_ID, B.DOC_NUM, B.EGC_SN, B.DEP_VAL, B.PAY_VAL, B.DA_ID FROM DA_OF_TX A INNER JOIN DA_TX B ON (A.UNIT_ID = B.UNIT_ID AND A.DA_TX_ID = B.DA_TX_ID) WHERE A.REF_NUM = :REF_NUM");
			nstm.setString("REF_NUM", offlineTxIDs);

			// All rows of the reference number are loaded, now all cancelled, together with the
			// amounts needed to undo them.
			RecordSet recordSet = new RecordSet();
			RecordSetHelper.loadFromResultSet(nstm.executeQuery(), recordSet);

			VariantHolder[] outs = { new VariantHolder() }; // Output variables
			// sns gains each row's EGC serial as the loop proceeds. At row i it holds the serials
			// of rows 0 to i, with the later entries still null, and it is passed whole to
			// consumeEgc.
			BigDecimal[] sns = new BigDecimal[recordSet.recordCount()];
			for (int i = 0; i < recordSet.recordCount(); i++) {
				// Collects data information
				BigDecimal unitID = recordSet.getRecord(i).getField("UNIT_ID")
						.getNumber();
				BigDecimal daID = recordSet.getRecord(i).getField("DA_ID")
						.getNumber();
				String cardNum = recordSet.getRecord(i).getField("CARD_NUM")
						.getString();
				Date fsclDate = recordSet.getRecord(i).getField("FSCL_DATE")
						.getDate();
				String docType = recordSet.getRecord(i).getField("DOC_TYPE")
						.getString();
				BigDecimal docUnitID = recordSet.getRecord(i).getField(
						"DOC_UNIT_ID").getNumber();
				// Every reversal uses "*" as the EGC type.
				String egcType = "*";
				String docNum = recordSet.getRecord(i).getField("DOC_NUM")
						.getString();
				// A null EGC_SN marks a plain balance movement, which is handled by the first
				// branch below.
				BigDecimal egcSN = recordSet.getRecord(i).getField("EGC_SN")
						.isNull() ? null : recordSet.getRecord(i).getField(
						"EGC_SN").getNumber();
				BigDecimal depVal = recordSet.getRecord(i).getField("DEP_VAL")
						.getNumber();
				BigDecimal payVal = recordSet.getRecord(i).getField("PAY_VAL")
						.getNumber();

				sns[i] = egcSN;

				// Gets home object of DepositAccountBookerHome
				DepositAccountBookerHome booker = WaiterFactory
						.getWaiter(DepositAccountBookerHome.class);

				// Without an EGC serial, the original deposit and payment are booked again with
				// opposite signs, so DEP_VAL 100 and PAY_VAL 0 become -100 and 0.
				if (egcSN == null) {
					// Invoke updateBalance method
					if (!booker
							.updateBalance(unitID, daID, null, fsclDate,
									cardNum, docType, docUnitID, egcType,
									depVal.negate(), payVal.negate(), docNum,
									message))
						throw new Exception(message.value);
				}

				// Rows with a serial are dispatched by sign. A positive deposit with no payment
				// goes to consumeEgc with the deposit amount.
				if (egcSN != null && depVal.signum() > 0
						&& payVal.signum() == 0) {
					// Invoke consumeEgc method
					if (!booker.consumeEgc(unitID, daID, sns, null, fsclDate,
							cardNum, docType, docUnitID, egcType, depVal,
							docNum, outs[0], message))
						throw new Exception(message.value);
				}

				// A positive payment with no deposit is undone through recoverEgc.
				if (egcSN != null && depVal.signum() == 0
						&& payVal.signum() > 0) {
					// Invoke recoverEgc method
					if (!booker.recoverEgc(unitID, daID, null, fsclDate,
							cardNum, docType, docUnitID, egcType, docUnitID,
							egcType, outs[0], message))
						throw new Exception(message.value);
				}

				// A negative payment with no deposit goes to consumeEgc with that negative value.
				// A serial row matching none of the three patterns, for example one where both
				// values are nonzero, triggers no booking call.
				if (egcSN != null && depVal.signum() == 0
						&& payVal.signum() < 0) {
					// Invoke consumeEgc method
					if (!booker.consumeEgc(unitID, daID, sns, null, fsclDate,
							cardNum, docType, docUnitID, egcType, payVal,
							docNum, outs[0], message))
						throw new Exception(message.value);
				}
			}
			nstm.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			// Rollback discards the cancel flags together with any bookings made before the
			// failing row.
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

	/**
	 * Checks the deposit offline transactions of the given reference number.
	 * Cross Link: the implementation of DepositOfflineTransactionHome.check.
	 * 
	 * @param offlineTxIDs
	 *            the reference number of the offline transactions to be checked.
	 * @param message
	 *            the error message if any.
	 * 
	 * @return the operation result true if succeed; false if failed.
	 */
	public boolean check(String offlineTxIDs,
			VariantHolder<String> message) {
		try {
			// Uses the same update-then-count test as reverse, applied to the CHECKED flag.
			NamedStatement nstm = new NamedStatement(TxUnit.getConnection());

			/* Mark these offline transactions as checked */
			nstm
					.prepare("UPDATE DA_OF_TX SET CHECKED = :NEW_CHECKED WHERE REF_NUM = :REF_NUM AND CHECKED = :CHECKED");
			nstm.setString("NEW_CHECKED", "T");
			nstm.setString("REF_NUM", offlineTxIDs);
			// Only unchecked rows are set, so checking the same reference twice fails the second
			// time with zero updates.
			nstm.setString("CHECKED", "F");
			int numberOfTxsUpdated = nstm.executeUpdate();

			/* Check the number of offline transactions updated */
			nstm
					.prepare("SELECT COUNT(*) AS CNT FROM DA_OF_TX WHERE REF_NUM = :REF_NUM AND CHECKED = :CHECKED");
			// The count covers every checked row of the reference, including rows checked before.
			// A reference with 1 of 3 rows already checked gives 2 updated against 3 and fails.
			nstm.setString("REF_NUM", offlineTxIDs);
			nstm.setString("CHECKED", "T");
			ResultSet rs = nstm.executeQuery();
			int count = 0;
			if (rs.next()) {
				count = rs.getInt("CNT");
			}
			rs.close();
			nstm.close();
			// The statements are already closed at this point. On a mismatch, the catch rolls back
			// the CHECKED update.
			if (numberOfTxsUpdated == 0 || numberOfTxsUpdated != count) {
				throw new Exception(MessageFormat.format(
						offlineTxMessages.getString("MSG_FAILED_TO_CHECK_DEPOSIT_OFFLINE_TRANSACTION"),
						new Object[] { offlineTxIDs }));
			}

			return true;

		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}
}
