/*
 * Records partial or full settlement of account-payable items and lists the settlements already
 * made. An item is one APY row, keyed by unit, current account and source document (type, unit and
 * number); each settlement is an APY_BLO row. singleBalanceOut applies one settlement and keeps
 * APY, APY_BLO, CA and CA_TX in step before handing the amount to the current-account booker.
 * balanceOut either takes caller-chosen items or spreads the account's available balance over open
 * items oldest first, then calls singleBalanceOut for each row. Every write shares the TxUnit
 * connection, and any failure marks the whole transaction for rollback.
 */
package com.jalratro.crosslink.finance.currentaccounting.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.AccountPayableBloHome;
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

public class AccountPayableBloWaiter implements AccountPayableBloHome {

    /**
     * Resolved once, when the class loads, from a bundle named after this package plus ".Res"; if
     * that bundle is absent, class initialisation fails.
     */
    private static final ResourceBundle messageBundle = ResourceBundle
            .getBundle(AccountPayableBloWaiter.class.getPackage().getName()
                    + ".Res");

    public AccountPayableBloWaiter() {
    }

    /**
     * Joins both the owning unit and the source-document unit to SYS_UNIT, so a settlement row
     * whose unit is absent there drops out of the result; alias C supplies the source unit's code
     * and name.
     */
    private static final String baseSelectSql = "SELECT A.UNIT_ID, A.CA_ID, A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, C.UNIT_CODE AS SRC_DOC_UNIT_CODE, C.UNIT_NAME AS SRC_DOC_UNIT_NAME, A.SRC_DOC_NUM, A.BLO_NUM, A.BLO_DATE, A.BLO_VAL FROM ((APY_BLO A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))INNER JOIN SYS_UNIT C ON (A.SRC_DOC_UNIT_ID = C.UNIT_ID))";

    /**
     * Lists the settlements of the unit held in the session's OWNER_ID topic, appending the rows
     * to the RecordSet the caller placed in recordSetHolder.
     */
    @Override
    public boolean list(Object condition, VariantHolder<Object> recordSetHolder, VariantHolder<String> errorHolder) throws RemoteException {
        try {
            // The owner id comes from the session context, not from the condition, so callers can
            // only see settlements of their own unit.
            BigDecimal ownerId = (BigDecimal) WaiterFactory
                    .getSession().getContext().getTopic("OWNER_ID");
            RecordSet recordSet = (RecordSet) recordSetHolder.value;
            Connection connection = TxUnit.getConnection();
            NamedStatement statement = new NamedStatement(connection);
            // ProvideHelper merges the caller's condition with the fixed unit filter; the UNIT_ID
            // parameter can only be bound after composeSql has prepared the statement.
            ProvideHelper
                    .composeSql(statement, AccountPayableBloWaiter.baseSelectSql,
                    "A.UNIT_ID = :UNIT_ID", "", "A.CA_ID",
                    "A.CA_ID", condition, null);
            statement.setBigDecimal("UNIT_ID", ownerId);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                    recordSet);
            statement.close();
            return true;
        } catch (Exception exception) {
            ExceptionFormat.format(exception, errorHolder);
            // Read-only, so a failure only reports the formatted error and does not mark the
            // transaction for rollback.
            return false;
        }
    }

    /**
     * Settles bloVal against one payable item and returns false with a message in errorHolder if
     * any step fails. Steps run in order: raise the item's settled total, check it against the
     * payable amount, reset the CLOSED flag, add a numbered APY_BLO row, lower the account's
     * PYA_BAL, write a CA_TX entry and update the booker's balance.
     */
    @Override
    public boolean singleBalanceOut(BigDecimal unitId, BigDecimal caId, Date genDate, String srcDocType, BigDecimal srcDocUnitId, String srcDocNum, BigDecimal bloVal, VariantHolder<String> errorHolder) {
        try {
            // Rounding happens before the zero test, so an amount such as 0.004 becomes 0.00 and
            // the call returns true without writing anything.
            bloVal = bloVal.setScale(2, BigDecimal.ROUND_HALF_UP);
            if (bloVal.compareTo(BigDecimal.ZERO) == 0) {
                return true;
            }
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());
            statement
                    .prepare("UPDATE APY SET BLO_VAL = BLO_VAL + :BLO_VAL WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM ");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setBigDecimal("CA_ID", caId);
            statement.setString("SRC_DOC_TYPE", srcDocType);
            statement.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
            statement.setString("SRC_DOC_NUM", srcDocNum);
            statement.setBigDecimal("BLO_VAL", bloVal);
            // No matching APY row means no item to settle; the limit message is reused for this
            // case.
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(messageBundle
                        .getString("MSG_BLO_VALUE_EXCEEDS_LIMIT"));
            }
            statement
                    .prepare("SELECT A.PYA_VAL, A.BLO_VAL FROM APY A WHERE A.UNIT_ID = :UNIT_ID AND A.CA_ID = :CA_ID AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = :SRC_DOC_NUM ");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setBigDecimal("CA_ID", caId);
            statement.setString("SRC_DOC_TYPE", srcDocType);
            statement.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
            statement.setString("SRC_DOC_NUM", srcDocNum);
            ResultSet resultSet = statement.executeQuery();
            // The row is known to exist because the update above matched it, so the result of
            // next() is not checked.
            resultSet.next();
            BigDecimal pyaVal = resultSet.getBigDecimal("PYA_VAL");
            BigDecimal bloVal0 = resultSet.getBigDecimal("BLO_VAL");
            resultSet.close();
            // The check runs after the update, so it sees the new total. Example: PYA_VAL 100,
            // previous BLO_VAL 70, bloVal 40 gives 110, which exceeds 100 and throws; the catch
            // then rolls back the increment.
            if (pyaVal.compareTo(bloVal0) < 0) {
                throw new IllogicException(messageBundle
                        .getString("MSG_BLO_VALUE_EXCEEDS_LIMIT"));
            }
            // CLOSED becomes 'T' only when the item is exactly fully settled; a negative bloVal
            // can reopen it.
            statement
                    .prepare("UPDATE APY SET CLOSED = $IIF$(PYA_VAL = BLO_VAL, 'T', 'F')  WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM ");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setBigDecimal("CA_ID", caId);
            statement.setString("SRC_DOC_TYPE", srcDocType);
            statement.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
            statement.setString("SRC_DOC_NUM", srcDocNum);
            statement.executeUpdate();
            statement
                    .prepare("SELECT MAX(A.BLO_NUM) AS BLO_NUM FROM APY_BLO A WHERE A.UNIT_ID = :UNIT_ID AND A.CA_ID = :CA_ID AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = :SRC_DOC_NUM ");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setBigDecimal("CA_ID", caId);
            statement.setString("SRC_DOC_TYPE", srcDocType);
            statement.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
            statement.setString("SRC_DOC_NUM", srcDocNum);
            ResultSet resultSet1 = statement.executeQuery();
            BigDecimal maxBloNum = null;
            if (resultSet1.next()) {
                maxBloNum = resultSet1.getBigDecimal("BLO_NUM");
            }
            resultSet1.close();
            BigDecimal bloNum = null;
            // Settlement numbers are per item: with no earlier rows MAX returns null and numbering
            // starts at 1; with a maximum of 3 the new row gets 4.
            if (maxBloNum == null) {
                bloNum = BigDecimal.ONE;
            } else {
                bloNum = maxBloNum.add(BigDecimal.ONE);
            }
            if (genDate == null) {
                genDate = WaiterFactory
                        .getWaiter(SysInformationHome.class).date();
            }
            statement
                    .prepare("INSERT INTO APY_BLO (UNIT_ID, CA_ID, SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM, BLO_NUM, BLO_DATE, BLO_VAL)VALUES(:UNIT_ID, :CA_ID, :SRC_DOC_TYPE, :SRC_DOC_UNIT_ID, :SRC_DOC_NUM, :BLO_NUM, :BLO_DATE, :BLO_VAL)");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setBigDecimal("CA_ID", caId);
            statement.setString("SRC_DOC_TYPE", srcDocType);
            statement.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
            statement.setString("SRC_DOC_NUM", srcDocNum);
            statement.setBigDecimal("BLO_NUM", bloNum);
            statement.setDate("BLO_DATE", new java.sql.Date(genDate.getTime()));
            statement.setBigDecimal("BLO_VAL", bloVal);
            statement.executeUpdate();
            // The account's payable balance falls by the same amount that was added to the item.
            statement
                    .prepare("UPDATE CA SET PYA_BAL = PYA_BAL - :PYA_BAL WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID ");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setBigDecimal("CA_ID", caId);
            statement.setBigDecimal("PYA_BAL", bloVal);
            statement.executeUpdate();
            SysRefNumberHome refHome = WaiterFactory
                    .getWaiter(SysRefNumberHome.class);
            Date now = WaiterFactory
                    .getWaiter(SysInformationHome.class).now();
            // The transaction id is taken from SysRefNumberHome with the unit id. The entry has
            // kind RV, form PG and a zero debit; the credit is the negated amount, so settling 40
            // writes CR_VAL −40.
            statement
                    .prepare("INSERT INTO CA_TX (UNIT_ID, CA_TX_ID, FSCL_DATE, TX_TIME, CA_ID, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, CA_TX_KIND, CA_TX_TYPE, CA_VAL_FORM, IS_MEMO, DB_VAL, CR_VAL, REMARKS) VALUES (:UNIT_ID, :CA_TX_ID, :FSCL_DATE, :TX_TIME, :CA_ID, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, :CA_TX_KIND, :CA_TX_TYPE, :CA_VAL_FORM, :IS_MEMO, :DB_VAL, :CR_VAL, :REMARKS)");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setBigDecimal("CA_TX_ID",
                    (BigDecimal) refHome.fetch("CA_TX_ID", unitId, 1));
            statement.setDate("FSCL_DATE", new java.sql.Date(genDate.getTime()));
            statement.setTimestamp("TX_TIME",
                    new Timestamp(now.getTime()));
            statement.setBigDecimal("CA_ID", caId);
            statement.setString("DOC_TYPE", srcDocType);
            statement.setBigDecimal("DOC_UNIT_ID", srcDocUnitId);
            statement.setString("DOC_NUM", srcDocNum);
            statement.setString("CA_TX_KIND", "RV");
            statement.setString("CA_TX_TYPE", null);
            statement.setString("CA_VAL_FORM", "PG");
            statement.setString("IS_MEMO", "F");
            statement.setBigDecimal("DB_VAL", BigDecimal.ZERO);
            statement.setBigDecimal("CR_VAL", bloVal.negate());
            statement.setString("REMARKS", null);
            statement.executeUpdate();
            statement.close();
            // This first statement is closed before the booker runs, and the booker uses its own
            // statements.
            CurrentAccountBookerHome currentAccountBookerHome = WaiterFactory
                    .getWaiter(CurrentAccountBookerHome.class);
            // BLO_PROCESSING is set only if it is not set already, and the finally block removes
            // it only in that case. A nested call therefore leaves the outer caller's flag in
            // place, and the flag is cleared even when updateBalance throws.
            boolean was = WaiterFactory.getEnv("BLO_PROCESSING") != null;
            if (!was) {
                WaiterFactory.registerEnv("BLO_PROCESSING", "T");
            }
            try {
                if (!currentAccountBookerHome
                        .updateBalance(
                        unitId,
                        caId,
                        genDate,
                        srcDocType,
                        srcDocUnitId,
                        srcDocNum,
                        "RV",
                        "",
                        BigDecimal.ZERO,
                        bloVal,
                        "", errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            } finally {
                if (!was) {
                    WaiterFactory
                            .deregisterEnv("BLO_PROCESSING");
                }
            }
            return true;
        } catch (Exception exception) {
            ExceptionFormat.format(exception, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Settles several items of one account in a single transaction, after a permission check on
     * ACCOUNT_PAYABLE_BLO. A non-null records must be a RecordSet with SRC_DOC_TYPE,
     * SRC_DOC_UNIT_ID, SRC_DOC_NUM and BLO_VAL fields. When records is null, the amounts are
     * derived from the account's balance.
     */
    @Override
    public boolean balanceOut(BigDecimal unitId, BigDecimal caId,
            Date genDate, Object records, VariantHolder<String> errorHolder)
            throws RemoteException {
        try {
            if (!WaiterFactory
                    .getWaiter(SysUserPaHome.class)
                    .validate(null,
                    "ACCOUNT_PAYABLE_BLO",
                    Global.UNKNOWN_ID, errorHolder)) {
                throw new Exception(errorHolder.value);
            }
            // The date is defaulted here as well, so every settlement in the batch carries the
            // same date.
            if (genDate == null) {
                genDate = WaiterFactory
                        .getWaiter(SysInformationHome.class).date();
            }
            RecordSet tmpRecordSet = (RecordSet) records;
            if (tmpRecordSet == null) {
                tmpRecordSet = new RecordSet();
                NamedStatement statement = new NamedStatement(TxUnit
                        .getConnection());
                statement
                        .prepare("SELECT BAL_DIR, PYA_BAL, DB_BAL FROM CA WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID");
                statement.setBigDecimal("UNIT_ID", unitId);
                statement.setBigDecimal("CA_ID", caId);
                ResultSet resultSet = statement.executeQuery();
                // If the CA row is missing, bal stays zero, nothing is allocated, and every loaded
                // record is deleted below.
                BigDecimal bal = BigDecimal.ZERO;
                if (resultSet.next()) {
                    String balDir = resultSet.getString("BAL_DIR");
                    BigDecimal pyaBal = resultSet.getBigDecimal("PYA_BAL");
                    // With BAL_DIR 'C' the whole payable balance can be used; otherwise only the
                    // smaller of DB_BAL and PYA_BAL. Example: DB_BAL 60 and PYA_BAL 90 give 60.
                    if (balDir
                            .equals("C")) {
                        bal = pyaBal;
                    } else {
                        BigDecimal dbBal = resultSet.getBigDecimal("DB_BAL");
                        bal = (dbBal.compareTo(pyaBal) < 0) ? dbBal : pyaBal;
                    }
                }
                resultSet.close();
                // BLO_VAL is selected as PYA_VAL − PYA_VAL, which makes it a zero column the loop
                // can fill in. MAX_VAL is the unsettled remainder of each open item, and GEN_DATE
                // ordering puts the oldest items first.
                statement
                        .prepare("SELECT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM, PYA_VAL - PYA_VAL AS BLO_VAL, PYA_VAL - APY.BLO_VAL AS MAX_VAL FROM APY WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID AND CLOSED = :CLOSED ORDER BY GEN_DATE");
                statement.setBigDecimal("UNIT_ID", unitId);
                statement.setBigDecimal("CA_ID", caId);
                statement.setString("CLOSED", "F");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                        tmpRecordSet);
                statement.close();
                tmpRecordSet.setTrace(false);
                int i = 0;
                // Greedy allocation: each item takes the smaller of its remainder and what is
                // left. Example: bal 150 against remainders 100 and 80 assigns 100 and then 50,
                // leaving bal 0 with i at 2.
                while (bal.compareTo(BigDecimal.ZERO) > 0 && i < tmpRecordSet.recordCount()) {
                    BigDecimal maxVal = tmpRecordSet.getRecord(i)
                            .getField("MAX_VAL").getNumber();
                    BigDecimal bloVal = (maxVal.compareTo(bal) < 0) ? maxVal
                            : bal;
                    tmpRecordSet.getRecord(i).getField("BLO_VAL")
                            .setNumber(bloVal);
                    tmpRecordSet.getRecord(i).post();
                    bal = bal.subtract(bloVal);
                    i++;
                }
                // Records past the last one that received an amount are removed. Deleting from the
                // end keeps the lower indices valid while the loop runs.
                for (int j = (tmpRecordSet.recordCount() - 1); j >= i; j--) {
                    tmpRecordSet.delete(j);
                }
            }
            // Each item goes through the waiter that WaiterFactory supplies, not a direct call on
            // this instance. The first item that fails stops the loop; singleBalanceOut has
            // already marked rollback, and its message is rethrown here.
            AccountPayableBloHome accountPayableBloHome = WaiterFactory
                    .getWaiter(AccountPayableBloHome.class);
            for (int i = 0; i < tmpRecordSet.recordCount(); i++) {
                if (!accountPayableBloHome.singleBalanceOut(
                        unitId,
                        caId,
                        genDate,
                        tmpRecordSet.getRecord(i).getField("SRC_DOC_TYPE")
                        .getString(), tmpRecordSet.getRecord(i)
                        .getField("SRC_DOC_UNIT_ID").getNumber(),
                        tmpRecordSet.getRecord(i).getField("SRC_DOC_NUM")
                        .getString(),
                        tmpRecordSet.getRecord(i).getField("BLO_VAL")
                        .getNumber(), errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }
            return true;
        } catch (Exception exception) {
            ExceptionFormat.format(exception, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Lists the settlements of a single item, using the same columns as baseSelectSql filtered on
     * the full item key, and appends them to the caller's RecordSet. Unlike list, the unit is
     * taken from the argument, not from the session.
     */
    @Override
    public boolean listByItem(BigDecimal unitId, BigDecimal caId,
            String srcDocType, BigDecimal srcDocUnitId, String srcDocNum,
            VariantHolder<Object> recordSetHolder,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            NamedStatement statement = new NamedStatement(TxUnit
                    .getConnection());
            RecordSet recordSet = (RecordSet) recordSetHolder.value;
            statement
                    .prepare("SELECT A.UNIT_ID, A.CA_ID, A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, C.UNIT_CODE AS SRC_DOC_UNIT_CODE, C.UNIT_NAME AS SRC_DOC_UNIT_NAME, A.SRC_DOC_NUM, A.BLO_NUM, A.BLO_DATE, A.BLO_VAL FROM ((APY_BLO A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))INNER JOIN SYS_UNIT C ON (A.SRC_DOC_UNIT_ID = C.UNIT_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.CA_ID = :CA_ID AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND  A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = :SRC_DOC_NUM ");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setBigDecimal("CA_ID", caId);
            statement.setString("SRC_DOC_TYPE", srcDocType);
            statement.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
            statement.setString("SRC_DOC_NUM", srcDocNum);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                    recordSet);
            statement.close();
            return true;
        } catch (Exception exception) {
            ExceptionFormat.format(exception, errorHolder);
            return false;
        }
    }
}
