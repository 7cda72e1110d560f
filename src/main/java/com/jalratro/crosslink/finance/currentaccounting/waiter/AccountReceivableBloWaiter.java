/*
 * Records and lists balance-outs of receivable items (ARV rows), each a partial or full settlement
 * of one source document's open amount. `singleBalanceOut` applies one amount to one item: it
 * raises `BLO_VAL` on the item, rejects totals above `RVA_VAL`, flags the item closed when it is
 * fully settled, and adds a numbered `ARV_BLO` row. It then lowers the account's `RVA_BAL`, writes
 * a `CA_TX` row and asks `CurrentAccountBookerHome` to update balances. `balanceOut` checks
 * permission, optionally spreads the account's available balance over open items, and calls
 * `singleBalanceOut` once per item. All work runs on the connection of the current `TxUnit`, and
 * failures come back as `false` with a message in `error`; the writing methods also mark the
 * transaction for rollback.
 */
package com.jalratro.crosslink.finance.currentaccounting.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.AccountReceivableBloHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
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
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.ResourceBundle;

public class AccountReceivableBloWaiter implements AccountReceivableBloHome {

	/**
	 * Loaded from a `Res` bundle in this class's package; only the exceeds-limit message is read
	 * from it.
	 */
	private static final ResourceBundle messages = ResourceBundle
	.getBundle(AccountReceivableBloWaiter.class.getPackage().getName()
			+ ".Res");
	/**
	 * Base query with no WHERE clause, so each caller adds its own condition. Because the first
	 * join to `SYS_UNIT` is inner, ARV_BLO rows whose `UNIT_ID` has no unit row are dropped; alias
	 * C supplies the source document unit's code and name.
	 */
	private final static String bloListSql = "SELECT A.UNIT_ID, A.CA_ID, A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID," +
	" C.UNIT_CODE AS SRC_DOC_UNIT_CODE, C.UNIT_NAME AS SRC_DOC_UNIT_NAME," +
	" A.SRC_DOC_NUM, A.BLO_NUM, A.BLO_DATE, A.BLO_VAL" +
	" FROM ((ARV_BLO A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))" +
	"INNER JOIN SYS_UNIT C ON (A.SRC_DOC_UNIT_ID = C.UNIT_ID))";
	/**
	 * `bloList.value` must already hold a `RecordSet`, which is filled in place; `filter` goes to
	 * `composeSql` together with the fixed unit condition.
	 */
	public boolean list(Object filter, VariantHolder<Object> bloList, VariantHolder<String> error)
	throws RemoteException {
		try {
			// Rows are limited to the session's `OWNER_ID` unit, not to a unit passed by the
			// caller.
			BigDecimal operUnitId = (BigDecimal)WaiterFactory.getSession().getContext()
			.getTopic("OWNER_ID");
			RecordSet bloListRecords = (RecordSet)bloList.value;
			Connection conn = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(conn);
			ProvideHelper.composeSql(stmt,
					bloListSql,
					"A.UNIT_ID = :UNIT_ID", "", "A.CA_ID",
					"A.CA_ID", filter, null);
			stmt.setBigDecimal("UNIT_ID", operUnitId);
			ResultSet resultSet = stmt.executeQuery();
			RecordSetHelper.loadFromResultSet(resultSet, bloListRecords);
			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	public boolean singleBalanceOut(BigDecimal unitId, BigDecimal caId, Date txDate, String docType,
			BigDecimal docUnitId, String docNum, BigDecimal bloAmount,
			VariantHolder<String> error)  {
		try {
			// Rounds to two decimals, half up, so 10.005 becomes 10.01; an amount such as 0.004
			// rounds to zero and returns `true` with no writes.
			bloAmount = bloAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
			if (bloAmount.compareTo(BigDecimal.ZERO) == 0) {
				return true;
			}

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("UPDATE ARV SET BLO_VAL = BLO_VAL + :BLO_VAL WHERE "
					+ "UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID "
					+ "AND SRC_DOC_NUM = :SRC_DOC_NUM ");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setBigDecimal("CA_ID", caId);
			stmt.setString("SRC_DOC_TYPE", docType);
			stmt.setBigDecimal("SRC_DOC_UNIT_ID", docUnitId);
			stmt.setString("SRC_DOC_NUM", docNum);
			stmt.setBigDecimal("BLO_VAL", bloAmount);
			// Zero rows updated means no ARV item has this five-part key, which is reported with
			// the same exceeds-limit message.
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(messages.getString("MSG_BLO_VALUE_EXCEEDS_LIMIT"));
			}

			// Reads the totals back after the update, inside the same transaction, so the check
			// sees the new `BLO_VAL`.
			stmt.prepare("SELECT A.RVA_VAL, A.BLO_VAL FROM ARV A WHERE A.UNIT_ID = :UNIT_ID AND A.CA_ID = :CA_ID AND"
				+ " A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = :SRC_DOC_NUM ");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setBigDecimal("CA_ID", caId);
			stmt.setString("SRC_DOC_TYPE", docType);
			stmt.setBigDecimal("SRC_DOC_UNIT_ID", docUnitId);
			stmt.setString("SRC_DOC_NUM", docNum);
			ResultSet balances = stmt.executeQuery();
			balances.next();
			BigDecimal rvaVal = balances.getBigDecimal("RVA_VAL");
			BigDecimal bloVal = balances.getBigDecimal("BLO_VAL");
			balances.close();
			// Example: `RVA_VAL` 100, `BLO_VAL` 60 and an amount of 50 give a `BLO_VAL` of 110, so
			// this throws and the catch rolls the update back.
			if (rvaVal.compareTo(bloVal) < 0) {
				throw new IllogicException(messages.getString("MSG_BLO_VALUE_EXCEEDS_LIMIT"));
			}

			// `CLOSED` becomes `'T'` only when the settled total equals the receivable value,
			// otherwise `'F'`.
			stmt.prepare("UPDATE ARV SET CLOSED = $IIF$(RVA_VAL = BLO_VAL, 'T', 'F') "
					+ " WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND "
					+ "SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM ");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setBigDecimal("CA_ID", caId);
			stmt.setString("SRC_DOC_TYPE", docType);
			stmt.setBigDecimal("SRC_DOC_UNIT_ID", docUnitId);
			stmt.setString("SRC_DOC_NUM", docNum);
			stmt.executeUpdate();

			// `MAX` yields one row holding null when the item has no balance-outs yet, so the next
			// number is 1. If rows 1 and 2 exist, it is 3.
			stmt.prepare("SELECT MAX(A.BLO_NUM) AS BLO_NUM FROM ARV_BLO A WHERE A.UNIT_ID = :UNIT_ID AND A.CA_ID = :CA_ID AND A.SRC_DOC_TYPE = "
					+ ":SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = :SRC_DOC_NUM ");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setBigDecimal("CA_ID", caId);
			stmt.setString("SRC_DOC_TYPE", docType);
			stmt.setBigDecimal("SRC_DOC_UNIT_ID", docUnitId);
			stmt.setString("SRC_DOC_NUM", docNum);
			ResultSet resultSet = stmt.executeQuery();
			BigDecimal maxBloNum = null;
			if (resultSet.next()) {
				maxBloNum = resultSet.getBigDecimal("BLO_NUM");
			}
			resultSet.close();
			BigDecimal bloNum;
			if (maxBloNum == null) {
				bloNum = BigDecimal.ONE;
			} else {
				bloNum = maxBloNum.add(BigDecimal.ONE);
			}
			// A missing date falls back to the system date, which then serves as both `BLO_DATE`
			// and `FSCL_DATE`.
			if (txDate == null) {
				SysInformationHome info = WaiterFactory.getWaiter(SysInformationHome.class);
				txDate = info.date();
			}
			stmt.prepare("INSERT INTO ARV_BLO (UNIT_ID, CA_ID, SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM, " +
					"BLO_NUM, BLO_DATE, BLO_VAL)" +
					"VALUES(:UNIT_ID, :CA_ID, :SRC_DOC_TYPE, :SRC_DOC_UNIT_ID, :SRC_DOC_NUM, :BLO_NUM, :BLO_DATE, :BLO_VAL)");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setBigDecimal("CA_ID", caId);
			stmt.setString("SRC_DOC_TYPE", docType);
			stmt.setBigDecimal("SRC_DOC_UNIT_ID", docUnitId);
			stmt.setString("SRC_DOC_NUM", docNum);
			stmt.setBigDecimal("BLO_NUM", bloNum);
			stmt.setDate("BLO_DATE", new java.sql.Date(txDate.getTime()));
			stmt.setBigDecimal("BLO_VAL", bloAmount);
			stmt.executeUpdate();
			// Lowers the account's open receivable balance by the same amount; the affected row
			// count is not checked.
			stmt.prepare("UPDATE CA SET RVA_BAL = RVA_BAL - :RVA_BAL WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID ");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setBigDecimal("CA_ID", caId);
			stmt.setBigDecimal("RVA_BAL", bloAmount);
			stmt.executeUpdate();

			SysRefNumberHome refNumberHome = WaiterFactory
			.getWaiter(SysRefNumberHome.class);
			SysInformationHome info = WaiterFactory
			.getWaiter(SysInformationHome.class);
			// `TX_TIME` takes the current moment, while `FSCL_DATE` uses `txDate`.
			Date txTime = info.now();
			stmt.prepare("INSERT INTO CA_TX (UNIT_ID, CA_TX_ID, FSCL_DATE, TX_TIME, CA_ID, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, CA_TX_KIND, CA_TX_TYPE, CA_VAL_FORM, IS_MEMO, DB_VAL, CR_VAL, REMARKS)" +
				" VALUES (:UNIT_ID, :CA_TX_ID, :FSCL_DATE, :TX_TIME, :CA_ID, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, :CA_TX_KIND, :CA_TX_TYPE, :CA_VAL_FORM, :IS_MEMO, :DB_VAL, :CR_VAL, :REMARKS)");
			stmt.setBigDecimal("UNIT_ID", unitId);
			// The transaction id comes from the reference-number service, keyed by `CA_TX_ID` and
			// the unit, taking one number.
			stmt.setBigDecimal("CA_TX_ID", (BigDecimal) refNumberHome.fetch("CA_TX_ID",
					unitId, 1));
			stmt.setDate("FSCL_DATE", new java.sql.Date(txDate.getTime()));
			stmt.setTimestamp("TX_TIME", new Timestamp(txTime.getTime()));
			stmt.setBigDecimal("CA_ID", caId);
			stmt.setString("DOC_TYPE", docType);
			stmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
			stmt.setString("DOC_NUM", docNum);
			stmt.setString("CA_TX_KIND", "DV");
			stmt.setString("CA_TX_TYPE", null);
			stmt.setString("CA_VAL_FORM", "PG");
			stmt.setString("IS_MEMO", "F");
			// The amount is stored negated as the debit, with a zero credit, so 50 becomes
			// `DB_VAL` -50.
			stmt.setBigDecimal("DB_VAL", bloAmount.negate());
			stmt.setBigDecimal("CR_VAL", BigDecimal.ZERO);
			stmt.setString("REMARKS", null);
            stmt.executeUpdate();
			stmt.close();
			CurrentAccountBookerHome accountBooker = WaiterFactory
			.getWaiter(CurrentAccountBookerHome.class);

			// Only the outermost call registers (and later removes) the BLO_PROCESSING flag
			boolean isBloProcessing = WaiterFactory.getEnv("BLO_PROCESSING") != null;
			if (!isBloProcessing) {
				WaiterFactory.registerEnv("BLO_PROCESSING", "T");
			}
			try {
				// A `false` result is turned into an exception so that the outer catch marks the
				// rollback.
				if (!accountBooker.updateBalance(unitId,
						caId,
						txDate,
						docType,
						docUnitId,
						docNum,
						"DV",
						"",
						bloAmount,
						BigDecimal.ZERO,
						"",
						error)) {
					throw new Exception(error.value);
				}
			} finally {
				// Runs even when `updateBalance` fails or throws, so a failed call never leaves
				// the flag it set behind.
				if (!isBloProcessing) {
					WaiterFactory.deregisterEnv("BLO_PROCESSING");
				}
			}

			return true;
		} catch (Exception e) {
			// Marking the rollback undoes every write made above in this call, along with the rest
			// of the enclosing transaction.
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean balanceOut(BigDecimal unitId, BigDecimal caId, Date txDate,
			Object bloDtlList, VariantHolder<String> error) throws RemoteException {
		try {
			// Permission check for `ACCOUNT_RECEIVABLE_BLO`; the message filled in by `validate`
			// is rethrown.
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).
			validate(null, "ACCOUNT_RECEIVABLE_BLO", Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}
            // The date is fixed once here, so every item settled below shares it.
            if (txDate == null) {
                SysInformationHome info = WaiterFactory.getWaiter(SysInformationHome.class);
                txDate = info.date();
            }
			// A supplied list is used as is and must carry `SRC_DOC_TYPE`, `SRC_DOC_UNIT_ID`,
			// `SRC_DOC_NUM` and `BLO_VAL` fields.
			RecordSet records = (RecordSet)bloDtlList;
			if (records == null) {
				records = new RecordSet();
				NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
				stmt.prepare("SELECT BAL_DIR, RVA_BAL, CR_BAL FROM CA WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setBigDecimal("CA_ID", caId);
				ResultSet resultSet = stmt.executeQuery();
				BigDecimal total = BigDecimal.ZERO;
				// Finds the amount available. With `BAL_DIR` `"D"` it is `RVA_BAL`; otherwise it
				// is the smaller of `CR_BAL` and `RVA_BAL`, for example `CR_BAL` 80 and `RVA_BAL`
				// 120 give 80. With no CA row, `total` stays zero and nothing is settled.
				if (resultSet.next()) {
					String balDir = resultSet.getString("BAL_DIR");
					BigDecimal rvaBal = resultSet.getBigDecimal("RVA_BAL");
					if (balDir.equals("D")) {
						total = rvaBal;
					} else {
						BigDecimal crBal = resultSet.getBigDecimal("CR_BAL");
						total = crBal.compareTo(rvaBal) < 0 ? crBal : rvaBal;
					}
				}
				resultSet.close();
				// `BLO_VAL` starts at zero as a numeric column that the loop can overwrite, and
				// `MAX_VAL` is each item's unsettled remainder.
				stmt.prepare("SELECT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM, " +
						"RVA_VAL - RVA_VAL AS BLO_VAL, RVA_VAL - ARV.BLO_VAL AS MAX_VAL " +
						"FROM ARV " +
						"WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID AND CLOSED = :CLOSED " +
						"ORDER BY GEN_DATE");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setBigDecimal("CA_ID", caId);
				stmt.setString("CLOSED", "F");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), records);
				stmt.close();
				records.setTrace(false);
				// Spread the available balance over the open items in GEN_DATE order
				int i = 0;
				BigDecimal num;
				// Each item gets the smaller of its `MAX_VAL` and what is left of `total`.
				// Example: `total` 150 with remainders 100, 80 and 40 gives 100 and 50, leaves `i`
				// at 2 and stops.
				for (; total.compareTo(BigDecimal.ZERO) > 0 && i < records.recordCount(); total = total.subtract(num), i++) {
					BigDecimal maxVal = records.getRecord(i).getField("MAX_VAL").getNumber();
					num = maxVal.compareTo(total) < 0 ?
						maxVal :
						total;
					records.getRecord(i).getField("BLO_VAL").setNumber(num);
					records.getRecord(i).post();
				}

				// Removes the items from `i` onward that received nothing, so only items with an
				// assigned amount reach `singleBalanceOut`.
				for (int j = records.recordCount() - 1; j >= i; j--) {
					records.delete(j);
				}
			}

			// The per-item call goes through the waiter obtained from `WaiterFactory`, not
			// directly through this instance.
			AccountReceivableBloHome bloHome = WaiterFactory
			.getWaiter(AccountReceivableBloHome.class);
			// The first failing item stops the loop, and the rollback below also undoes the items
			// already settled.
			for (int i = 0; i < records.recordCount(); i++) {
				if (!bloHome.singleBalanceOut(unitId,
						caId,
						txDate,
						records.getRecord(i).getField("SRC_DOC_TYPE").getString(),
						records.getRecord(i).getField("SRC_DOC_UNIT_ID").getNumber(),
						records.getRecord(i).getField("SRC_DOC_NUM").getString(),
						records.getRecord(i).getField("BLO_VAL").getNumber(),
						error)) {
					throw new Exception(error.value);
				}
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Loads into `bloList.value`, in place, the balance-out rows of one item. Rows are selected by
	 * the given `unitId`, not by the session's owner unit, and no order is applied.
	 */
	public boolean listByItem(BigDecimal unitId, BigDecimal caId, String docType,
			BigDecimal docUnitId, String docNum, VariantHolder<Object> bloList, VariantHolder<String> error) throws RemoteException {
		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			RecordSet records = (RecordSet)bloList.value;
			stmt.prepare(bloListSql + " WHERE A.UNIT_ID = :UNIT_ID AND A.CA_ID = :CA_ID AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND " +
					" A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = :SRC_DOC_NUM ");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setBigDecimal("CA_ID", caId);
			stmt.setString("SRC_DOC_TYPE", docType);
			stmt.setBigDecimal("SRC_DOC_UNIT_ID", docUnitId);
			stmt.setString("SRC_DOC_NUM", docNum);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), records);
			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

}
