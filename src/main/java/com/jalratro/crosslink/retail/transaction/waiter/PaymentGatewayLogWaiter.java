/*
 * Keeps a log of payment gateway operations in the PYG_LOG table. register inserts a new row when
 * no key is given, or otherwise overwrites only the supplied fields of an existing row, and it
 * does either only for pay modes enabled by the PAY_MODE_GATEWAY_LOG parameter. list returns rows
 * joined with unit, shop, machine and person names, limited to the units the user may view. close
 * and reopen switch PYG_STATUS between "PG" and "CL". Every method works on the TxUnit connection,
 * reports errors through the message holder and returns false; the writing methods also call
 * TxUnit.setRollback on failure.
 */
package com.jalratro.crosslink.retail.transaction.waiter;

import com.jalratro.crosslink.retail.transaction.homeintf.PaymentGatewayLogHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Every key is an Object array with the BigDecimal unit id at index 0 and the BigDecimal log id at
 * index 1. A key of any other shape throws a ClassCastException, which is caught and reported like
 * any other failure.
 */
public class PaymentGatewayLogWaiter implements PaymentGatewayLogHome {
	/**
	 * Resource bundle named after this package plus ".Res". It holds the failure texts used when
	 * close or reopen does not change exactly one row.
	 */
	private final static ResourceBundle messages = ResourceBundle
			.getBundle(PaymentGatewayLogWaiter.class.getPackage().getName() + ".Res");

	/**
	 * The log table is left outer joined nine times, so a row with no matching unit, shop,
	 * machine, operator or customer still appears, with nulls in those columns. Shop code and name
	 * come from SYS_UNIT F, which treats the shop id as a unit id. The shop number comes from the
	 * owner row G of the shop's own owner. The query has no WHERE or ORDER BY clause, because
	 * composeSql in list adds them.
	 */
	private final static String listQuery = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.PYG_LOG_ID, A.PAY_MODE_ID, A.PYG_OP, A.CARD_NUM, A.CURR_ID, "
			+ "A.ORG_PAY_VAL, A.EXCH_RATE, A.PAY_VAL, A.REF_NUM, A.SWF_NUM, A.ORG_REF_NUM, A.DOC_TYPE, A.DOC_UNIT_ID, C.UNIT_CODE AS DOC_UNIT_CODE, "
			+ "C.UNIT_NAME AS DOC_UNIT_NAME, A.DOC_NUM, A.SHOP_ID, F.UNIT_CODE AS SHOP_CODE, G.UNIT_NUM AS SHOP_NUM, F.UNIT_NAME AS SHOP_NAME, A.MACH_ID, G1.MACH_NAME, "
			+ "A.CUST_ID, A.CUST_OWNER_ID, H.PRSNL_CODE AS CUST_CODE, I.PRSNL_NUM AS CUST_NUM, H.FULL_NAME AS CUST_NAME, A.OP_ENT, A.OPR_ID, D.PRSNL_CODE AS OPR_CODE, "
			+ "D.FULL_NAME AS OPR_NAME, A.OP_TIME, A.RSP_TIME, A.REQ_DATA, A.RSP_DATA, A.RTN_CODE, A.RTN_MSG, A.PYG_STATUS, A.REMARKS, A.EXT_FLD_1, A.EXT_FLD_2, "
			+ "A.EXT_FLD_3 "
			+ "FROM (((((((((PYG_LOG A  "
			+ "LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT C ON (A.DOC_UNIT_ID = C.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL D ON (A.OPR_ID = D.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SHOP E ON (A.SHOP_ID = E.SHOP_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT F ON (E.SHOP_ID = F.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (E.SHOP_ID = G.UNIT_ID AND "
			+ "E.OWNER_ID = G.OWNER_ID)) LEFT OUTER JOIN SYS_MACHINE G1 ON (A.MACH_ID = G1.MACH_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL H ON (A.CUST_ID = H.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER I ON "
			+ "(A.CUST_ID = I.PRSNL_ID AND A.CUST_OWNER_ID = I.OWNER_ID)) ";

	/**
	 * Moves one log row from status "PG" to "CL". The permission check is made against the unit in
	 * the key.
	 */
	public boolean close(
		Object key,
		VariantHolder<String> message) {

		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			BigDecimal pygLogId = (BigDecimal) ((Object[]) key)[1];

			SysUserPaHome userPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!userPa.validate(
					null,
					"PAYMENT_GATEWAY_LOG_CLOSE",
					unitId,
					message)) {
				// validate has already put its reason into message. Throwing it sends that text
				// through the same catch block as every other failure.
				throw new Exception(message.value);
			}

			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());

			// Putting the current status in the WHERE clause makes the update conditional. A row
			// that is missing, or is not in "PG", matches nothing.
			statement
					.prepare("UPDATE PYG_LOG SET PYG_STATUS = :NEW_PYG_STATUS WHERE UNIT_ID = :UNIT_ID AND PYG_LOG_ID = :PYG_LOG_ID AND PYG_STATUS = :PYG_STATUS");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setBigDecimal("PYG_LOG_ID", pygLogId);
			statement.setString("PYG_STATUS", "PG");
			statement.setString("NEW_PYG_STATUS", "CL");

			// Exactly one row must change. For example, closing a row that is already "CL" updates
			// 0 rows and fails with MSG_PYG_LOG_CLOSE_FAILED.
			if (statement.executeUpdate() != 1) {
				throw new Exception(messages
						.getString("MSG_PYG_LOG_CLOSE_FAILED"));
			}

			statement.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			// Marks the transaction for rollback, so a failed close leaves the transaction flagged
			// rather than committed.
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * The reverse of close: it moves one row from "CL" back to "PG". It uses the same key shape,
	 * permission pattern and one-row rule.
	 */
	public boolean reopen(
		Object key,
		VariantHolder<String> message) {

		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			BigDecimal pygLogId = (BigDecimal) ((Object[]) key)[1];

			SysUserPaHome userPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!userPa.validate(
					null,
					"PAYMENT_GATEWAY_LOG_REOPEN",
					unitId,
					message)) {
				throw new Exception(message.value);
			}

			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());

			statement
					.prepare("UPDATE PYG_LOG SET PYG_STATUS = :NEW_PYG_STATUS WHERE UNIT_ID = :UNIT_ID AND PYG_LOG_ID = :PYG_LOG_ID AND PYG_STATUS = :PYG_STATUS");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setBigDecimal("PYG_LOG_ID", pygLogId);
			statement.setString("PYG_STATUS", "CL");
			statement.setString("NEW_PYG_STATUS", "PG");

			// Zero rows here means the log does not exist under this unit, or is not currently
			// "CL".
			if (statement.executeUpdate() != 1) {
				throw new Exception(messages
						.getString("MSG_PYG_LOG_REOPEN_FAILED"));
			}

			statement.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Fills the RecordSet that the caller has already placed in recordSetHolder. It does not
	 * create a new one, so a holder without a RecordSet fails on the cast. It only reads, so a
	 * failure here does not mark the transaction for rollback.
	 */
	public boolean list(
		Object provide,
		VariantHolder<Object> recordSetHolder,
		VariantHolder<String> message) throws RemoteException {

		try {
			RecordSet pygLog = (RecordSet) recordSetHolder.value;

			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());

			SysUserPaHome userPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// examine reports whether the user may view all units. If not, it returns the array of
			// unit ids the user may view.
			VariantHolder examineAllUnitsHolder = new VariantHolder();
			VariantHolder examineUnitIdsHolder = new VariantHolder();

			if (!userPa.examine(
					null,
					"PAYMENT_GATEWAY_LOG_VIEW",
					examineAllUnitsHolder,
					examineUnitIdsHolder,
					message)) {
				throw new Exception(message.value);
			}

			// Maps each column name a caller may filter or sort by to the qualified expression in
			// listQuery. For example, SHOP_NAME becomes F.UNIT_NAME, which lets composeSql turn
			// the criteria in provide into valid SQL.
			HashMap map = new HashMap();

			map.put("UNIT_ID", "A.UNIT_ID");
			map.put("UNIT_CODE", "B.UNIT_CODE");
			map.put("UNIT_NAME", "B.UNIT_NAME");
			map.put("PYG_LOG_ID", "A.PYG_LOG_ID");
			map.put("PAY_MODE_ID", "A.PAY_MODE_ID");
			map.put("PYG_OP", "A.PYG_OP");
			map.put("CARD_NUM", "A.CARD_NUM");
			map.put("CURR_ID", "A.CURR_ID");
			map.put("ORG_PAY_VAL", "A.ORG_PAY_VAL");
			map.put("EXCH_RATE", "A.EXCH_RATE");
			map.put("PAY_VAL", "A.PAY_VAL");
			map.put("REF_NUM", "A.REF_NUM");
			map.put("SWF_NUM", "A.SWF_NUM");
			map.put("ORG_REF_NUM", "A.ORG_REF_NUM");
			map.put("DOC_TYPE", "A.DOC_TYPE");
			map.put("DOC_UNIT_ID", "A.DOC_UNIT_ID");
			map.put("DOC_UNIT_CODE", "C.UNIT_CODE");
			map.put("DOC_UNIT_NAME", "C.UNIT_NAME");
			map.put("DOC_NUM", "A.DOC_NUM");
			map.put("SHOP_ID", "A.SHOP_ID");
			map.put("SHOP_CODE", "F.UNIT_CODE");
			map.put("SHOP_NUM", "G.UNIT_NUM");
			map.put("SHOP_NAME", "F.UNIT_NAME");
			map.put("MACH_ID", "A.MACH_ID");
			map.put("MACH_NAME", "G1.MACH_NAME");
			map.put("CUST_ID", "A.CUST_ID");
			map.put("CUST_OWNER_ID", "A.CUST_OWNER_ID");
			map.put("CUST_CODE", "H.PRSNL_CODE");
			map.put("CUST_NUM", "I.PRSNL_NUM");
			map.put("CUST_NAME", "H.FULL_NAME");
			map.put("OP_ENT", "A.OP_ENT");
			map.put("OPR_ID", "A.OPR_ID");
			map.put("OPR_CODE", "D.PRSNL_CODE");
			map.put("OPR_NAME", "D.FULL_NAME");
			map.put("OP_TIME", "A.OP_TIME");
			map.put("RSP_TIME", "A.RSP_TIME");
			map.put("REQ_DATA", "A.REQ_DATA");
			map.put("RSP_DATA", "A.RSP_DATA");
			map.put("RTN_CODE", "A.RTN_CODE");
			map.put("RTN_MSG", "A.RTN_MSG");
			map.put("PYG_STATUS", "A.PYG_STATUS");
			map.put("REMARKS", "A.REMARKS");
			map.put("EXT_FLD_1", "A.EXT_FLD_1");
			map.put("EXT_FLD_2", "A.EXT_FLD_2");
			map.put("EXT_FLD_3", "A.EXT_FLD_3");

			StringBuffer whereClause = new StringBuffer();

			// Users without access to all units are limited with an IN list. For example, allowed
			// ids 3 and 7 produce "(A.UNIT_ID IN (3,7))".
			if ((Boolean) examineAllUnitsHolder.value == false) {
				BigDecimal[] unitIds = (BigDecimal[]) examineUnitIdsHolder.value;

				if (whereClause.length() > 0) {
					whereClause.append(" AND ");
				}

				whereClause.append("(A.UNIT_ID IN (");

				for (int i = 0; i < unitIds.length; i++) {
					if (i > 0) {
						whereClause.append(",");
					}

					// Each id is written as a literal through BigDecimal.toString rather than
					// bound as a parameter.
					whereClause.append(unitIds[i]);
				}

				whereClause.append("))");
			}

			// Joins the base query, the unit restriction and the criteria from provide into one
			// statement, sorted by unit and then by log id.
			ProvideHelper.composeSql(
					statement,
					listQuery,
					whereClause.toString(),
					"",
					"",
					"A.UNIT_ID, A.PYG_LOG_ID",
					provide,
					map);

			ResultSet rs = statement.executeQuery();

			// Copies every row of the result into the caller's RecordSet.
			RecordSetHelper.loadFromResultSet(rs, pygLog);

			statement.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * book is a HashMap keyed by column name. A null key inserts a new row; a non-null key updates
	 * that row. The method also returns true without writing anything when the pay mode is not
	 * enabled for logging.
	 */
	public boolean register(
		Object key,
		Object book,
		VariantHolder<Object> nkeyHolder,
		VariantHolder<String> message) {

		try {
			HashMap pygLog = (HashMap) book;

			String payModeCode = (String) pygLog.get("PAY_MODE_CODE");
			String pygOp = (String) pygLog.get("PYG_OP");
			String cardNum = (String) pygLog.get("CARD_NUM");
			BigDecimal orgPayVal = (BigDecimal) pygLog.get("ORG_PAY_VAL");
			BigDecimal payVal = (BigDecimal) pygLog.get("PAY_VAL");
			String refNum = (String) pygLog.get("REF_NUM");
			String swfNum = (String) pygLog.get("SWF_NUM");
			String orgRefNum = (String) pygLog.get("ORG_REF_NUM");
			String docType = (String) pygLog.get("DOC_TYPE");
			BigDecimal docUnitId = (BigDecimal) pygLog.get("DOC_UNIT_ID");
			String docNum = (String) pygLog.get("DOC_NUM");
			BigDecimal shopId = (BigDecimal) pygLog.get("SHOP_ID");
			String machId = (String) pygLog.get("MACH_ID");
			BigDecimal custId = (BigDecimal) pygLog.get("CUST_ID");
			BigDecimal custOwnerId = (BigDecimal) pygLog.get("CUST_OWNER_ID");
			String opEnt = (String) pygLog.get("OP_ENT");
			Date rspTime = (Date) pygLog.get("RSP_TIME");
			String reqData = (String) pygLog.get("REQ_DATA");
			String rspData = (String) pygLog.get("RSP_DATA");
			String rtnCode = (String) pygLog.get("RTN_CODE");
			String rtnMsg = (String) pygLog.get("RTN_MSG");
			String pygStatus = (String) pygLog.get("PYG_STATUS");
			BigDecimal oprId = (BigDecimal) pygLog.get("OPR_ID");
			String remarks = (String) pygLog.get("REMARKS");
			String extFld1 = (String) pygLog.get("EXT_FLD_1");
			String extFld2 = (String) pygLog.get("EXT_FLD_2");
			String extFld3 = (String) pygLog.get("EXT_FLD_3");

			SysParameterHome parameter = WaiterFactory
					.getWaiter(SysParameterHome.class);

			// Only pay modes flagged in PAY_MODE_GATEWAY_LOG are logged
			if (BoolStr
					.getBoolean(new PatternedCodeTable(
							parameter
									.getValue("PAY_MODE_GATEWAY_LOG")).get(new String[]{
						payModeCode}, null))) {
				NamedStatement statement = new NamedStatement(
						TxUnit.getConnection());

				SysInformationHome information = WaiterFactory
						.getWaiter(SysInformationHome.class);

				// The server time from SysInformationHome is written to OP_TIME on both insert and
				// update. OP_TIME therefore records the time of the most recent write, not of the
				// original operation.
				Date pygLogOpTime = information.now();

				// Update path: only the fields present and non-null in book are written. A null
				// value leaves the column unchanged, so this path cannot set a column back to
				// null.
				if (key != null) {
					BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
					BigDecimal pygLogId = (BigDecimal) ((Object[]) key)[1];

					// The no-op UNIT_ID = UNIT_ID is followed by the OP_TIME assignment, which is
					// always set. As a result, every optional clause below can safely start with a
					// comma.
					StringBuffer updateSql = new StringBuffer(
							"UPDATE PYG_LOG SET UNIT_ID = UNIT_ID, OP_TIME = :OP_TIME");

					// Pay mode, card number, currency, exchange rate and both amounts are absent
					// from this list, so they can only be set when the row is inserted.
					if (pygOp != null) {
						updateSql.append(", PYG_OP = :PYG_OP");
					}

					if (refNum != null) {
						updateSql.append(", REF_NUM = :REF_NUM");
					}

					if (swfNum != null) {
						updateSql.append(", SWF_NUM = :SWF_NUM");
					}

					if (orgRefNum != null) {
						updateSql.append(", ORG_REF_NUM = :ORG_REF_NUM");
					}

					if (docType != null) {
						updateSql.append(", DOC_TYPE = :DOC_TYPE");
					}

					if (docUnitId != null) {
						updateSql.append(", DOC_UNIT_ID = :DOC_UNIT_ID");
					}

					if (docNum != null) {
						updateSql.append(", DOC_NUM = :DOC_NUM");
					}

					if (shopId != null) {
						updateSql.append(", SHOP_ID = :SHOP_ID");
					}

					if (machId != null) {
						updateSql.append(", MACH_ID = :MACH_ID");
					}

					if (custId != null) {
						updateSql.append(", CUST_ID = :CUST_ID");
					}

					if (custOwnerId != null) {
						updateSql.append(", CUST_OWNER_ID = :CUST_OWNER_ID");
					}

					if (opEnt != null) {
						updateSql.append(", OP_ENT = :OP_ENT");
					}

					if (rspTime != null) {
						updateSql.append(", RSP_TIME = :RSP_TIME");
					}

					if (reqData != null) {
						updateSql.append(", REQ_DATA = :REQ_DATA");
					}

					if (rspData != null) {
						updateSql.append(", RSP_DATA = :RSP_DATA");
					}

					if (rtnCode != null) {
						updateSql.append(", RTN_CODE = :RTN_CODE");
					}

					if (rtnMsg != null) {
						updateSql.append(", RTN_MSG = :RTN_MSG");
					}

					if (oprId != null) {
						updateSql.append(", OPR_ID = :OPR_ID");
					}

					if (pygStatus != null) {
						updateSql.append(", PYG_STATUS = :PYG_STATUS");
					}

					if (remarks != null) {
						updateSql.append(", REMARKS = :REMARKS");
					}

					if (extFld1 != null) {
						updateSql.append(", EXT_FLD_1 = :EXT_FLD_1");
					}

					if (extFld2 != null) {
						updateSql.append(", EXT_FLD_2 = :EXT_FLD_2");
					}

					if (extFld3 != null) {
						updateSql.append(", EXT_FLD_3 = :EXT_FLD_3");
					}

					updateSql
							.append(" WHERE UNIT_ID = :UNIT_ID AND PYG_LOG_ID = :PYG_LOG_ID");

					statement.prepare(updateSql.toString());
					// The bindings below repeat the null checks above in the same pattern, so each
					// placeholder added to the SQL gets a value and no parameter is bound that the
					// SQL lacks.
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setBigDecimal("PYG_LOG_ID", pygLogId);
					statement.setTimestamp("OP_TIME", new Timestamp(pygLogOpTime.getTime()));

					if (pygOp != null) {
						statement.setString("PYG_OP", pygOp);
					}

					if (refNum != null) {
						statement.setString("REF_NUM", refNum);
					}

					if (swfNum != null) {
						statement.setString("SWF_NUM", swfNum);
					}

					if (orgRefNum != null) {
						statement.setString("ORG_REF_NUM", orgRefNum);
					}

					if (docType != null) {
						statement.setString("DOC_TYPE", docType);
					}

					if (docUnitId != null) {
						statement.setBigDecimal("DOC_UNIT_ID", docUnitId);
					}

					if (docNum != null) {
						statement.setString("DOC_NUM", docNum);
					}

					if (shopId != null) {
						statement.setBigDecimal("SHOP_ID", shopId);
					}

					if (machId != null) {
						statement.setString("MACH_ID", machId);
					}

					if (custId != null) {
						statement.setBigDecimal("CUST_ID", custId);
					}

					if (custOwnerId != null) {
						statement.setBigDecimal("CUST_OWNER_ID", custOwnerId);
					}

					if (opEnt != null) {
						statement.setString("OP_ENT", opEnt);
					}

					if (rspTime != null) {
						statement.setTimestamp("RSP_TIME", new Timestamp(rspTime.getTime()));
					}

					if (reqData != null) {
						statement.setString("REQ_DATA", reqData);
					}

					if (rspData != null) {
						statement.setString("RSP_DATA", rspData);
					}

					if (rtnCode != null) {
						statement.setString("RTN_CODE", rtnCode);
					}

					if (rtnMsg != null) {
						statement.setString("RTN_MSG", rtnMsg);
					}

					if (oprId != null) {
						statement.setBigDecimal("OPR_ID", oprId);
					}

					if (pygStatus != null) {
						statement.setString("PYG_STATUS", pygStatus);
					}

					if (remarks != null) {
						statement.setString("REMARKS", remarks);
					}

					if (extFld1 != null) {
						statement.setString("EXT_FLD_1", extFld1);
					}

					if (extFld2 != null) {
						statement.setString("EXT_FLD_2", extFld2);
					}

					if (extFld3 != null) {
						statement.setString("EXT_FLD_3", extFld3);
					}

					// The row count is not examined. A key that matches no row changes nothing,
					// and register still returns true.
					statement.executeUpdate();
				}
				else {
					// Insert path: the new row is numbered within the unit held in the session's
					// OWNER_ID topic, not a unit taken from book.
					SysRefNumberHome refNum1 = WaiterFactory
							.getWaiter(SysRefNumberHome.class);
					BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
							.getContext().getTopic("OWNER_ID");

					// Looks up the pay mode's id, currency and exchange rate from its code,
					// skipping a deleted pay mode or a deleted currency. Pay mode id, currency and
					// exchange rate therefore come from the database, not from book.
					statement
							.prepare("SELECT A.PAY_MODE_ID, C.EXCH_RATE, B.CURR_ID FROM ((PAY_MODE A "
									+ "INNER JOIN PAY_MODE_CURR B ON (A.PAY_MODE_ID = B.PAY_MODE_ID)) INNER JOIN "
									+ "CURR_TYPE C ON (B.CURR_ID = C.CURR_ID)) WHERE A.PAY_MODE_CODE = :PAY_MODE_CODE AND "
									+ "A.DELETED = :DELETED1 AND C.DELETED = :DELETED2");

					statement.setString("PAY_MODE_CODE", payModeCode);
					statement.setString("DELETED1", "F");
					statement.setString("DELETED2", "F");

					ResultSet rs = statement.executeQuery();

					// Only the first row is read. If the pay mode is linked to several currencies,
					// the first one the database returns is the one stored.
					rs.next();

					BigDecimal payModeId = rs.getBigDecimal("PAY_MODE_ID");
					BigDecimal exchRate = rs.getBigDecimal("EXCH_RATE");
					BigDecimal currId = rs.getBigDecimal("CURR_ID");

					rs.close();

					// Takes the next single number from the PYG_LOG_ID series for this unit.
					BigDecimal pygLogId = (BigDecimal) refNum1.fetch(
							"PYG_LOG_ID",
							unitId,
							1);

					// Unlike the update path, every column is bound here, and fields missing from
					// book are stored as null.
					statement
							.prepare("INSERT INTO PYG_LOG (UNIT_ID, PYG_LOG_ID, PAY_MODE_ID, PYG_OP, CARD_NUM, "
									+ "CURR_ID, ORG_PAY_VAL, EXCH_RATE, PAY_VAL, REF_NUM, SWF_NUM, ORG_REF_NUM, DOC_TYPE, "
									+ "DOC_UNIT_ID, DOC_NUM, SHOP_ID, MACH_ID, CUST_ID, CUST_OWNER_ID, OP_ENT, RSP_TIME, "
									+ "REQ_DATA, RSP_DATA, RTN_CODE, RTN_MSG, OPR_ID, OP_TIME, PYG_STATUS, REMARKS, EXT_FLD_1, "
									+ "EXT_FLD_2, EXT_FLD_3) VALUES (:UNIT_ID, :PYG_LOG_ID, :PAY_MODE_ID, :PYG_OP, :CARD_NUM, "
									+ ":CURR_ID, :ORG_PAY_VAL, :EXCH_RATE, :PAY_VAL, :REF_NUM, :SWF_NUM, :ORG_REF_NUM, :DOC_TYPE, "
									+ ":DOC_UNIT_ID, :DOC_NUM, :SHOP_ID, :MACH_ID, :CUST_ID, :CUST_OWNER_ID, :OP_ENT, :RSP_TIME, "
									+ ":REQ_DATA, :RSP_DATA, :RTN_CODE, :RTN_MSG, :OPR_ID, :OP_TIME, :PYG_STATUS, :REMARKS, "
									+ ":EXT_FLD_1, :EXT_FLD_2, :EXT_FLD_3)");
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setBigDecimal("PYG_LOG_ID", pygLogId);
					statement.setBigDecimal("PAY_MODE_ID", payModeId);
					statement.setString("PYG_OP", pygOp);
					statement.setString("CARD_NUM", cardNum);
					statement.setBigDecimal("CURR_ID", currId);
					statement.setBigDecimal("ORG_PAY_VAL", orgPayVal);
					// The stored exchange rate is the currency's current rate. PAY_VAL is stored
					// exactly as given in book and is not computed from ORG_PAY_VAL and this rate.
					statement.setBigDecimal("EXCH_RATE", exchRate);
					statement.setBigDecimal("PAY_VAL", payVal);
					statement.setString("REF_NUM", refNum);
					statement.setString("SWF_NUM", swfNum);
					statement.setString("ORG_REF_NUM", orgRefNum);
					statement.setString("DOC_TYPE", docType);
					statement.setBigDecimal("DOC_UNIT_ID", docUnitId);
					statement.setString("DOC_NUM", docNum);
					statement.setBigDecimal("SHOP_ID", shopId);
					statement.setString("MACH_ID", machId);
					statement.setBigDecimal("CUST_ID", custId);
					statement.setBigDecimal("CUST_OWNER_ID", custOwnerId);
					statement.setString("OP_ENT", opEnt);
					// RSP_TIME is optional on insert. A null Date is bound as SQL null instead of
					// being converted.
					statement.setTimestamp("RSP_TIME", rspTime != null ? new Timestamp(
							rspTime.getTime()) : null);
					statement.setString("REQ_DATA", reqData);
					statement.setString("RSP_DATA", rspData);
					statement.setString("RTN_CODE", rtnCode);
					statement.setString("RTN_MSG", rtnMsg);
					statement.setBigDecimal("OPR_ID", oprId);
					statement.setTimestamp("OP_TIME", new Timestamp(pygLogOpTime.getTime()));
					statement.setString("PYG_STATUS", pygStatus);
					statement.setString("REMARKS", remarks);
					statement.setString("EXT_FLD_1", extFld1);
					statement.setString("EXT_FLD_2", extFld2);
					statement.setString("EXT_FLD_3", extFld3);

					statement.executeUpdate();

					// The caller may pass no holder. When one is given, it receives the new key in
					// the same {unit id, log id} shape that close, reopen and later register
					// updates expect.
					if (nkeyHolder != null) {
						nkeyHolder.value = new Object[]{unitId, pygLogId};
					}
				}

				// Reached only when the pay mode is logged, because both the statement and this
				// close exist only inside that branch.
				statement.close();
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			// Any failure during register, such as a missing pay mode row or a bad cast from book,
			// marks the transaction for rollback.
			TxUnit.setRollback();

			return false;
		}
	}
}
