/*
 * Reads and maintains receivable rows in ARV. Each row is keyed by unit, current account, source
 * document type, source document unit and source document number, and is joined to CA and the unit
 * tables for display. get looks up one row by that five-part key, list runs criteria-driven
 * queries limited to the session's owner unit after a feature and permission check, and listByCa
 * filters one account by its CLOSED column. register adds an amount to a row, creating the row if
 * absent, raises the account's RVA_BAL and writes a CA_TX debit. It may then call
 * singleBalanceOut, sets CLOSED, and can delete the row. Every statement runs on the connection
 * from TxUnit.
 */
package com.jalratro.crosslink.finance.currentaccounting.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.AccountReceivableBloHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.AccountReceivableHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class AccountReceivableWaiter implements AccountReceivableHome {
	/**
	 * Messages come from the Res bundle in this class's package; get reads MSG_ARV_NOT_FOUND from
	 * it.
	 */
	private final static ResourceBundle messageBundle =
		ResourceBundle.getBundle(AccountReceivableWaiter.class.getPackage().
		getName() + ".Res");

	/**
	 * Shared SELECT and FROM for list, where ProvideHelper.composeSql adds the conditions and
	 * ordering; the aliases A to F must match the columns named in list's fieldMap. Because every
	 * join is an inner join, an ARV row without matching CA, SYS_UNIT or SYS_UNIT_OWNER rows is
	 * never returned.
	 */
	private static final String receivableSelectSql =
		"SELECT A.UNIT_ID, A.CA_ID, A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, " +
		"C.UNIT_CODE AS SRC_DOC_UNIT_CODE, C.UNIT_NAME AS SRC_DOC_UNIT_NAME, " +
		"A.SRC_DOC_NUM, A.GEN_DATE, A.RVA_VAL, A.BLO_VAL, A.CLOSED, " +
		"D.CA_UNIT_ID, E.UNIT_NAME AS CA_UNIT_NAME, " +
		"F.UNIT_NUM AS CA_UNIT_NUM, D.CA_TYPE " +
		"FROM (((((ARV A " +
		"INNER JOIN CA D ON (A.UNIT_ID = D.UNIT_ID AND A.CA_ID = D.CA_ID))" +
		"INNER JOIN SYS_UNIT E ON (D.CA_UNIT_ID = E.UNIT_ID))" +
		"INNER JOIN SYS_UNIT_OWNER F ON (D.CA_UNIT_ID = F.UNIT_ID AND D.UNIT_ID = F.OWNER_ID))" +
		"INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))" +
		"INNER JOIN SYS_UNIT C ON (A.SRC_DOC_UNIT_ID = C.UNIT_ID))";

	public AccountReceivableWaiter() {
	}

	public boolean get(Object id, VariantHolder<Object> recordHolder,
					   VariantHolder<String> errorHolder)
		throws com.jalratro.econnect.session.RemoteException {
		try {
			// id must be an Object[] of at least five elements in the order unit, account, source
			// document type, source document unit, source document number; a wrong element type or
			// a short array throws and is rethrown as RemoteException.
			BigDecimal unitId = (BigDecimal) ( (Object[]) id)[0];
			BigDecimal caId = (BigDecimal) ( (Object[]) id)[1];
			String srcDocType = (String) ( (Object[]) id)[2];
			BigDecimal srcDocUnitId = (BigDecimal) ( (Object[]) id)[3];
			String srcDocNum = (String) ( (Object[]) id)[4];
			// A holder with no value receives a fresh TransientRecordSet to fill; a null holder
			// means only existence is checked.
			if (recordHolder != null && recordHolder.value == null) {
				recordHolder.value = new TransientRecordSet();
			}

			RecordSet recordSet = (recordHolder != null) ?
					  (RecordSet) recordHolder.value : null;
			boolean found;
			Connection conn = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(conn);

			stmt.
				prepare(
				"SELECT A.UNIT_ID, A.CA_ID, A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, " +
				"C.UNIT_CODE AS SRC_DOC_UNIT_CODE, C.UNIT_NAME AS SRC_DOC_UNIT_NAME, " +
				"A.SRC_DOC_NUM, A.GEN_DATE, A.RVA_VAL, A.BLO_VAL, A.CLOSED, " +
				"D.CA_UNIT_ID, E.UNIT_NAME AS CA_UNIT_NAME, " +
				"F.UNIT_NUM AS CA_UNIT_NUM, D.CA_TYPE " +
				"FROM (((((ARV A " +
				"INNER JOIN CA D ON (A.UNIT_ID = D.UNIT_ID AND A.CA_ID = D.CA_ID))" +
				"INNER JOIN SYS_UNIT E ON (D.CA_UNIT_ID = E.UNIT_ID))" +
				"INNER JOIN SYS_UNIT_OWNER F ON (D.CA_UNIT_ID = F.UNIT_ID AND D.UNIT_ID = F.OWNER_ID))" +
				"INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))" +
				"INNER JOIN SYS_UNIT C ON (A.SRC_DOC_UNIT_ID = C.UNIT_ID))" +

				" WHERE A.UNIT_ID = :UNIT_ID" +
				" AND A.CA_ID = :CA_ID" +
				" AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE" +
				" AND  A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID" +
				" AND A.SRC_DOC_NUM = :SRC_DOC_NUM ");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setBigDecimal("CA_ID", caId);
			stmt.setString("SRC_DOC_TYPE", srcDocType);
			stmt.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
			stmt.setString("SRC_DOC_NUM", srcDocNum);

			ResultSet rs = stmt.executeQuery();

			// With a record set, all matching rows are loaded and found means at least one row;
			// without one, only the first row is probed.
			if (recordSet != null) {
				RecordSetHelper.loadFromResultSet(rs, recordSet);
				found = recordSet.recordCount() > 0;
			} else {
				found = rs.next();
				rs.close();
			}
			stmt.close();
			// errorHolder is written only when no row matched.
			if (!found) {
				errorHolder.value = messageBundle.getString("MSG_ARV_NOT_FOUND");
			}
			return found;
		} catch (Exception e) {
			throw new com.jalratro.econnect.session.RemoteException(
				ExceptionFormat.format(e));
		}
	}

	public boolean list(Object criteria, VariantHolder<Object> recordHolder,
						VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// The FINANCE.ARAP feature must be enabled and the user must hold
			// ACCOUNT_RECEIVABLE_VIEW; a failed permission check turns its message into an
			// exception, which the catch writes back into errorHolder.
			AttributeJudger.checkEnabled("FINANCE.ARAP");

			if (!WaiterFactory.getWaiter(SysUserPaHome.class).
				validate(null, "ACCOUNT_RECEIVABLE_VIEW", Global.UNKNOWN_ID,
						 errorHolder)) {
				throw new Exception(errorHolder.value);
			}
			// Maps the field names used in criteria to qualified columns of receivableSelectSql,
			// so composeSql can turn filters and sorting into SQL column references.
			HashMap fieldMap = new HashMap();
			fieldMap.put("UNIT_ID", "A.UNIT_ID");
			fieldMap.put("CA_ID", "A.CA_ID");
			fieldMap.put("SRC_DOC_TYPE", "A.SRC_DOC_TYPE");
			fieldMap.put("SRC_DOC_UNIT_ID", "A.SRC_DOC_UNIT_ID");
			fieldMap.put("SRC_DOC_UNIT_CODE", "C.UNIT_CODE");
			fieldMap.put("SRC_DOC_UNIT_NAME", "C.UNIT_NAME");
			fieldMap.put("SRC_DOC_NUM", "A.SRC_DOC_NUM");
			fieldMap.put("GEN_DATE", "A.GEN_DATE");
			fieldMap.put("RVA_VAL", "A.RVA_VAL");
			fieldMap.put("BLO_VAL", "A.BLO_VAL");
			fieldMap.put("CLOSED", "A.CLOSED");
			fieldMap.put("CA_UNIT_ID", "D.CA_UNIT_ID");
			fieldMap.put("CA_UNIT_NAME", "E.UNIT_NAME");
			fieldMap.put("CA_UNIT_NUM", "F.UNIT_NUM");
			fieldMap.put("CA_TYPE", "D.CA_TYPE");
			// The owner unit is taken from the session context topic OWNER_ID and bound to
			// UNIT_ID, so results stay limited to the caller's owner unit whatever the criteria.
			BigDecimal unitOwner = (BigDecimal) WaiterFactory.getSession().
				getContext().getTopic("OWNER_ID");
			// recordHolder.value must already hold a RecordSet; unlike get, none is created here.
			RecordSet rs = (RecordSet) recordHolder.value;

			Connection conn = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(conn);
			String table = receivableSelectSql;
			String orderBy = "A.CA_ID";
			String unitWhere = "";
			String columnDef = "A.CA_ID";
			String unitStr = "A.UNIT_ID = :UNIT_ID";
			ProvideHelper.composeSql(stmt, table, unitStr, unitWhere, orderBy,
									 columnDef, criteria, fieldMap);
			// The :UNIT_ID parameter from unitStr is bound only after composeSql has built the
			// statement.
			stmt.setBigDecimal("UNIT_ID", unitOwner);
			ResultSet resultSet = stmt.executeQuery();
			RecordSetHelper.loadFromResultSet(resultSet, rs);
			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}

	public boolean listByCa(BigDecimal unitId, BigDecimal caId,
							boolean notBlo, VariantHolder<Object> recordHolder,
							VariantHolder<String> errorHolder) throws RemoteException {
		try {
			Connection conn = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(conn);
			// recordHolder.value must already hold a RecordSet to receive the rows.
			RecordSet rs = (RecordSet) recordHolder.value;

			stmt.
				prepare(
				"SELECT A.UNIT_ID, A.CA_ID, A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, " +
				"C.UNIT_CODE AS SRC_DOC_UNIT_CODE, C.UNIT_NAME AS SRC_DOC_UNIT_NAME, " +
				"A.SRC_DOC_NUM, A.GEN_DATE, A.RVA_VAL, A.BLO_VAL, A.CLOSED, " +
				"D.CA_UNIT_ID, E.UNIT_NAME AS CA_UNIT_NAME, " +
				"F.UNIT_NUM AS CA_UNIT_NUM, D.CA_TYPE " +
				"FROM (((((ARV A " +
				"INNER JOIN CA D ON (A.UNIT_ID = D.UNIT_ID AND A.CA_ID = D.CA_ID))" +
				"INNER JOIN SYS_UNIT E ON (D.CA_UNIT_ID = E.UNIT_ID))" +
				"INNER JOIN SYS_UNIT_OWNER F ON (D.CA_UNIT_ID = F.UNIT_ID AND D.UNIT_ID = F.OWNER_ID))" +
				"INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))" +
				"INNER JOIN SYS_UNIT C ON (A.SRC_DOC_UNIT_ID = C.UNIT_ID))" +
				" WHERE A.UNIT_ID = :UNIT_ID" +
				" AND A.CA_ID = :CA_ID" +
				" AND A.CLOSED = :CLOSED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setBigDecimal("CA_ID", caId);
			// The boolean is converted by BoolStr.getString and compared with the CLOSED column
			// text.
			stmt.setString("CLOSED", BoolStr.getString(notBlo));
			ResultSet resultSet = stmt.executeQuery();
			RecordSetHelper.loadFromResultSet(resultSet, rs);
			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			return false;
		}

	}

	public boolean register(BigDecimal unitId, BigDecimal caId,
							java.util.Date fsclDate, String srcDocType,
							BigDecimal srcDocUnitId, String srcDocNum,
							String caTxKind, String caTxType, BigDecimal rvaVal,
							String remarks, VariantHolder<String> errorHolder) {
		try {
			// The amount is rounded to two decimals half-up before any write, so ARV, CA and CA_TX
			// all get the same figure; for example, 10.005 becomes 10.01. A null amount throws
			// here and the call rolls back.
			rvaVal = rvaVal.setScale(2, BigDecimal.ROUND_HALF_UP);
			Connection conn = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(conn);

			stmt.
				prepare(
				"UPDATE ARV SET RVA_VAL = RVA_VAL + :RVA_VAL " +
				"WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID " +
				"AND SRC_DOC_TYPE = :SRC_DOC_TYPE " +
				"AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM ");
			stmt.setBigDecimal("UNIT_ID",unitId);
			stmt.setBigDecimal("CA_ID",caId);
			stmt.setString("SRC_DOC_TYPE",srcDocType);
			stmt.setBigDecimal("SRC_DOC_UNIT_ID",srcDocUnitId);
			stmt.setString("SRC_DOC_NUM",srcDocNum);
			stmt.setBigDecimal("RVA_VAL",rvaVal);
			// Adds to an existing row first; only when no row matches is a new one inserted, with
			// GEN_DATE from the system date, BLO_VAL zero and CLOSED 'F'.
			int updCnt = stmt.executeUpdate();
			if (updCnt == 0) {
				Date genDate = WaiterFactory.getWaiter(
					SysInformationHome.class).date();
				stmt.
					prepare(
					"INSERT INTO ARV (UNIT_ID, CA_ID, SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM, GEN_DATE, RVA_VAL, BLO_VAL, CLOSED)" +
					"VALUES" +
					"(:UNIT_ID, :CA_ID, :SRC_DOC_TYPE, :SRC_DOC_UNIT_ID, :SRC_DOC_NUM, :GEN_DATE, :RVA_VAL, :BLO_VAL, :CLOSED)");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setBigDecimal("CA_ID", caId);
				stmt.setString("SRC_DOC_TYPE", srcDocType);
				stmt.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
				stmt.setString("SRC_DOC_NUM", srcDocNum);
				stmt.setDate("GEN_DATE", new java.sql.Date(genDate.getTime()));
				stmt.setBigDecimal("RVA_VAL", rvaVal);
				stmt.setBigDecimal("BLO_VAL",BigDecimal.ZERO);
				stmt.setString("CLOSED","F");
				stmt.executeUpdate();
			}
			// The account's RVA_BAL rises by the same rounded amount whether the row was updated
			// or inserted.
			stmt.
				prepare("UPDATE CA SET RVA_BAL = RVA_BAL + :RVA_BAL " +
						"WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID ");
			stmt.setBigDecimal("UNIT_ID",unitId);
			stmt.setBigDecimal("CA_ID",caId);
			stmt.setBigDecimal("RVA_BAL",rvaVal);
			stmt.executeUpdate();

			SysRefNumberHome snh = WaiterFactory.getWaiter(
				SysRefNumberHome.class);
			Date now = WaiterFactory.getWaiter(
				SysInformationHome.class).now();

			// Each call writes one CA_TX entry: the amount as DB_VAL with CR_VAL zero, a CA_TX_ID
			// fetched from SysRefNumberHome for the unit, the caller's fiscal date, and the
			// system's current time as TX_TIME.
			stmt.
				prepare(
				"INSERT INTO CA_TX (UNIT_ID, CA_TX_ID, FSCL_DATE, TX_TIME, CA_ID, DOC_TYPE, DOC_UNIT_ID, " +
				"DOC_NUM, CA_TX_KIND, CA_TX_TYPE, CA_VAL_FORM, IS_MEMO, DB_VAL, CR_VAL, REMARKS) " +
				"VALUES " +
				"(:UNIT_ID, :CA_TX_ID, :FSCL_DATE, :TX_TIME, :CA_ID, " +
				":DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, :CA_TX_KIND, :CA_TX_TYPE, :CA_VAL_FORM, :IS_MEMO, :DB_VAL, :CR_VAL, :REMARKS)");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setBigDecimal("CA_TX_ID",
							   (BigDecimal)snh.fetch("CA_TX_ID", unitId, 1));
			stmt.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
			stmt.setTimestamp("TX_TIME", new java.sql.Timestamp(now.getTime()));
			stmt.setBigDecimal("CA_ID", caId);
			stmt.setString("DOC_TYPE", srcDocType);
			stmt.setBigDecimal("DOC_UNIT_ID", srcDocUnitId);
			stmt.setString("DOC_NUM", srcDocNum);
			stmt.setString("CA_TX_KIND", caTxKind);
			stmt.setString("CA_TX_TYPE",caTxType);
			stmt.setString("CA_VAL_FORM","PG");
			stmt.setString("IS_MEMO","F");
			stmt.setBigDecimal("DB_VAL",rvaVal);
			stmt.setBigDecimal("CR_VAL",BigDecimal.ZERO);
			stmt.setString("REMARKS",remarks);
			stmt.executeUpdate();

			// Reads the row's totals after the change, together with the account's BLO_MODE, to
			// decide on balancing and closing.
			stmt.
				prepare(
				"SELECT A.RVA_VAL, A.BLO_VAL, B.BLO_MODE " +
				"FROM ARV A " +
				"INNER JOIN CA B ON (A.UNIT_ID = B.UNIT_ID AND A.CA_ID = B.CA_ID) " +
				"WHERE A.UNIT_ID = :UNIT_ID AND A.CA_ID = :CA_ID " +
				"AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = :SRC_DOC_NUM ");
			stmt.setBigDecimal("UNIT_ID",unitId);
			stmt.setBigDecimal("CA_ID",caId);
			stmt.setString("SRC_DOC_TYPE",srcDocType);
			stmt.setBigDecimal("SRC_DOC_UNIT_ID",srcDocUnitId);
			stmt.setString("SRC_DOC_NUM",srcDocNum);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			BigDecimal rva = rs.getBigDecimal("RVA_VAL");
			BigDecimal blo =rs.getBigDecimal("BLO_VAL");
			String blo_mode = rs.getString("BLO_MODE");
			rs.close();
			// When the balanced value exceeds the received value and BLO_MODE is 'A',
			// singleBalanceOut gets rva minus blo, a negative amount; for example, RVA 80 and BLO
			// 100 pass -20. A false result becomes an exception, so the whole register rolls back.
			if (rva.compareTo(blo) < 0 && blo_mode.equals("A")) {
				AccountReceivableBloHome arbh = WaiterFactory.getWaiter(AccountReceivableBloHome.class);
				if (!arbh.singleBalanceOut(unitId,
					caId, fsclDate,
					srcDocType, srcDocUnitId, srcDocNum, rva.subtract(blo),errorHolder)) {
					throw new Exception(errorHolder.value);
				}
				// Runs the same prepared select again, still bound to this row, to pick up the
				// values changed by balancing.
				rs = stmt.executeQuery();
				rs.next();
				rva = rs.getBigDecimal("RVA_VAL");
				blo = rs.getBigDecimal("BLO_VAL");
				rs.close();
			}

			stmt.
				prepare("UPDATE ARV SET CLOSED = :CLOSED WHERE UNIT_ID = :UNIT_ID " +
						"AND CA_ID = :CA_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE " +
						"AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM ");
			// The row is closed only when received and balanced values are equal. These are the
			// values read again after any balancing above.
			stmt.setString("CLOSED",(rva.compareTo(blo))==0?"T":"F");
			stmt.setBigDecimal("UNIT_ID",unitId);
			stmt.setBigDecimal("CA_ID",caId);
			stmt.setString("SRC_DOC_TYPE",srcDocType);
			stmt.setBigDecimal("SRC_DOC_UNIT_ID",srcDocUnitId);
			stmt.setString("SRC_DOC_NUM",srcDocNum);
			stmt.executeUpdate();
			// A row whose received and balanced values are both zero is deleted, but only when no
			// ARV_BLO row refers to it. For example, registering +50 and then -50 with no
			// balancing leaves RVA 0 and BLO 0, and the row is removed.
			if (blo.compareTo(BigDecimal.ZERO) == 0 && rva.compareTo(blo) == 0) {
				stmt.
					prepare(
					"SELECT * FROM ARV_BLO " +
					"WHERE UNIT_ID = :UNIT_ID " +
					"AND CA_ID = :CA_ID " +
					"AND SRC_DOC_TYPE = :SRC_DOC_TYPE " +
					"AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM ");
				stmt.setBigDecimal("UNIT_ID",unitId);
				stmt.setBigDecimal("CA_ID",caId);
				stmt.setString("SRC_DOC_TYPE",srcDocType);
				stmt.setBigDecimal("SRC_DOC_UNIT_ID",srcDocUnitId);
				stmt.setString("SRC_DOC_NUM",srcDocNum);
				rs = stmt.executeQuery();
				boolean blo_exist = rs.next();
				rs.close();
				if (!blo_exist) {
					stmt.
						prepare("DELETE FROM ARV WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM ");
					stmt.setBigDecimal("UNIT_ID",unitId);
					stmt.setBigDecimal("CA_ID",caId);
					stmt.setString("SRC_DOC_TYPE",srcDocType);
					stmt.setBigDecimal("SRC_DOC_UNIT_ID",srcDocUnitId);
					stmt.setString("SRC_DOC_NUM",srcDocNum);
					stmt.executeUpdate();
				}
			}
			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			// Besides reporting the error, marks the surrounding TxUnit transaction for rollback.
			TxUnit.setRollback();
			return false;
		}
	}
}
