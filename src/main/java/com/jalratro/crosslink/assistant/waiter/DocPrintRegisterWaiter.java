/*
 * Records print events for documents and enforces print and reprint privileges, and reports how
 * many times a document was printed. The batch register walks parallel arrays of type, unit id and
 * number. It reloads the print-control settings from DOC_PRN_CTRL only when the type changes from
 * the previous entry. When logging is on, it reads the highest serial in DOC_PRN_LOG, checks the
 * reprint privilege if the document was already printed, and inserts a row with the next serial.
 * The operator id and time are resolved once per call and shared by every row. Any failure marks
 * the transaction for rollback, fills message and returns false.
 */
package com.jalratro.crosslink.assistant.waiter;

import com.jalratro.crosslink.assistant.homeintf.DocPrintRegisterHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

public class DocPrintRegisterWaiter implements DocPrintRegisterHome {
	/**
	 * Wraps the single document into one-element arrays so it follows the same privilege and
	 * logging path as a batch.
	 */
	public boolean register(String docType, BigDecimal docUnitId, String docNum, VariantHolder<String> message) throws RemoteException {
		return this.register(new String[] { docType }, new BigDecimal[] { docUnitId }, new String[] { docNum }, message);
	}

	@SuppressWarnings("unchecked")
	public boolean register(String[] docTypes, BigDecimal[] docUnitIds, String[] docNums, VariantHolder<String> message) {
		try {
			SysUserPaHome userPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			BigDecimal oprId = null;
			Date opTime = null;

			String docType;
			BigDecimal docUnitId;
			String docNum;

			// Holds the previous entry's type; controls are reloaded only when the current type
			// differs, so an entry whose type equals this initial value keeps the defaults set
			// just below.
			String lastDocType = "";

			boolean prnLogEnabled = false;
			boolean prnPrivCtrl = false;
			String prnPrivId = null;
			boolean rpnPrivCtrl = false;
			String rpnPrivId = null;

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			
			// Only as many entries as the shortest array are processed, e.g. 3 types, 2 unit ids
			// and 3 numbers register 2 documents.
			for(int i = 0; i < Math.min(Math.min(docTypes.length, docUnitIds.length), docNums.length); i++) {
				docType = docTypes[i];
				docUnitId = docUnitIds[i];
				docNum = docNums[i];

				// Consecutive entries of the same type reuse the settings already read, but
				// alternating types cause a fresh lookup each time.
				if (!docType.equals(lastDocType)) {
					statement.prepare("SELECT DOC_TYPE, PRN_LOG_ENABLED, "
							+ "PRN_PRIV_CTRL, PRN_PRIV_ID, "
							+ "RPN_PRIV_CTRL, RPN_PRIV_ID "
							+ "FROM DOC_PRN_CTRL "
							+ "WHERE DOC_TYPE = :DOC_TYPE");

					statement.setString("DOC_TYPE", docType);
					ResultSet resultSet = statement.executeQuery();
					if (resultSet.next()) {
						prnLogEnabled = BoolStr.getBoolean(resultSet
								.getString("PRN_LOG_ENABLED"));
						prnPrivCtrl = BoolStr.getBoolean(resultSet
								.getString("PRN_PRIV_CTRL"));
						prnPrivId = resultSet.getString("PRN_PRIV_ID");
						rpnPrivCtrl = BoolStr.getBoolean(resultSet
								.getString("RPN_PRIV_CTRL"));
						rpnPrivId = resultSet.getString("RPN_PRIV_ID");
					} else {
						prnLogEnabled = false;
						prnPrivCtrl = false;
						prnPrivId = null;
						rpnPrivCtrl = false;
						rpnPrivId = null;
					}
					resultSet.close();
				}

				// Print privilege is checked once per document type
				if (!docType.equals(lastDocType) && prnPrivCtrl
						&& prnPrivId != null && prnPrivId.length() > 0
						&& !userPa.validate(null, prnPrivId,
								Global.UNKNOWN_ID, message)) {
					// The text that validate left in message becomes the exception, which the
					// catch below formats back into message.
					throw new Exception(message.value);
				}

				if (prnLogEnabled) {
					BigDecimal prnSn = null;

					statement
							.prepare("SELECT MAX(PRN_SN) AS MAX_PRN_SN FROM DOC_PRN_LOG "
									+ "WHERE DOC_TYPE = :DOC_TYPE "
									+ "AND DOC_UNIT_ID = :DOC_UNIT_ID "
									+ "AND DOC_NUM = :DOC_NUM");

					statement.setString("DOC_TYPE", docType);
					statement.setBigDecimal("DOC_UNIT_ID", docUnitId);
					statement.setString("DOC_NUM", docNum);
					ResultSet resultSet = statement.executeQuery();
					if (resultSet.next()) {
						prnSn = resultSet.getBigDecimal("MAX_PRN_SN");
					}
					resultSet.close();

					// MAX over no rows yields null, so a never-printed document starts from serial
					// 0.
					if (prnSn == null) {
						prnSn = BigDecimal.ZERO;
					}

					// The reprint privilege is required only when at least one earlier print is
					// logged (serial above 0).
					if (prnSn.compareTo(BigDecimal.ZERO) > 0 && rpnPrivCtrl
							&& rpnPrivId != null && rpnPrivId.length() > 0
							&& !userPa.validate(null, rpnPrivId,
									Global.UNKNOWN_ID, message)) {
						throw new Exception(message.value);
					}

					// The operator is looked up once per call from the session's USER_ID topic,
					// falling back to UNKNOWN_ID when there is no session or no value.
					if (oprId == null) {
						if (WaiterFactory.getSession() != null) {
							oprId = (BigDecimal) WaiterFactory.getSession()
									.getContext().getTopic("USER_ID");
						}
						if (oprId == null) {
							oprId = Global.UNKNOWN_ID;
						}
					}

					// Fetched once so every row inserted by this call carries the same timestamp.
					if (opTime == null) {
						opTime = WaiterFactory
								.getWaiter(SysInformationHome.class).now();
					}

					statement
							.prepare("INSERT INTO DOC_PRN_LOG"
									+ " (DOC_TYPE, DOC_UNIT_ID, DOC_NUM, PRN_SN, OPR_ID, OP_TIME )"
									+ " VALUES (:DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, :PRN_SN, :OPR_ID, :OP_TIME)");

					statement.setString("DOC_TYPE", docType);
					statement.setBigDecimal("DOC_UNIT_ID", docUnitId);
					statement.setString("DOC_NUM", docNum);
					// The new serial is the previous maximum plus one, e.g. an existing maximum of
					// 2 logs this print as 3.
					statement.setBigDecimal("PRN_SN", prnSn
							.add(BigDecimal.ONE));
					statement.setBigDecimal("OPR_ID", oprId);
					statement.setTimestamp("OP_TIME", new Timestamp(opTime
							.getTime()));

					statement.executeUpdate();
				}

				lastDocType = docType;
			}

			statement.close();

			return true;
		} catch (Exception e) {
			// Marks the shared transaction for rollback, so rows inserted for earlier entries in
			// this call are undone along with the failure.
			TxUnit.setRollback();
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Returns the highest logged serial for the document as an int, which equals the number of
	 * logged prints; gives 0 when nothing is logged or when any error occurs, since exceptions are
	 * swallowed.
	 */
	@SuppressWarnings("unchecked")
	public int getPrintTimes(String docType, BigDecimal docUnitId, String docNum) {
		try {
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			BigDecimal result = null;
			
			statement.prepare("SELECT MAX(PRN_SN) AS TIMES FROM DOC_PRN_LOG "
					+ "WHERE DOC_TYPE = :DOC_TYPE "
					+ "AND DOC_UNIT_ID = :DOC_UNIT_ID "
					+ "AND DOC_NUM = :DOC_NUM");

			statement.setString("DOC_TYPE", docType);
			statement.setBigDecimal("DOC_UNIT_ID", docUnitId);
			statement.setString("DOC_NUM", docNum);
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				result = resultSet.getBigDecimal("TIMES");
			}
			statement.close();
			
			if(result == null) {
				result = BigDecimal.ZERO;
			}
			
			return result.intValue();
		} catch (Exception e) {
			return 0;
		}
	}
}
