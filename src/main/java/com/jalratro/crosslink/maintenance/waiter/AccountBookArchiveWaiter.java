/*
 * Keeps dated archive snapshots of the account books. It can list archive records, find the latest
 * archive overall or the latest at or before a given date, create an archive and delete one.
 * Creating an archive first checks permission and two consistency rules. It then writes warehouse,
 * stock and cost snapshot rows stamped with the archive date, and records the archive in AB_ARCH
 * last. Stock and cost rows are copied from period history tables when the date ends a global
 * fiscal period; otherwise, or for units the copy leaves out, they are rolled forward from the
 * previous archive using the documents dated after it. Every statement runs on the current TxUnit
 * connection, and archive and remove mark that transaction for rollback when they fail.
 */
package com.jalratro.crosslink.maintenance.waiter;

import com.jalratro.crosslink.maintenance.homeintf.AccountBookArchiveHome;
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
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * Holds no instance state, so each call works only through the TxUnit connection and the session
 * context reached through WaiterFactory.
 */
public class AccountBookArchiveWaiter implements AccountBookArchiveHome {
    /**
     * Looked up in the Res bundle of this class's package; archive takes the text of its two check
     * failures from here.
     */
    private final static ResourceBundle messages =
            ResourceBundle.getBundle(AccountBookArchiveWaiter.class.getPackage()
            .getName() + ".Res");

    public AccountBookArchiveWaiter() {
    }

    /**
     * Loads archive rows, each joined to its operator's full name, into the caller's RecordSet
     * after the ACCOUNT_BOOK_ARCHIVE_VIEW permission check. Any exception, including a denied
     * permission, makes it return false.
     */
    public boolean list(Object filter, VariantHolder<Object> result,
                        VariantHolder<String> message) throws
            RemoteException {
        try {
            // The inner join leaves out any archive row whose OPR_ID has no SYS_PRSNL match.
            String SQLSelect =
                    "SELECT A.FSCL_DATE,A.OPR_ID,B.FULL_NAME AS OPR_NAME," +
                    "A.OP_TIME,A.REMARKS FROM (AB_ARCH A INNER JOIN " +
                    "SYS_PRSNL B ON (A.OPR_ID = B.PRSNL_ID))";
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // result.value must already hold a RecordSet made by the caller; rows are loaded into
            // that object, not into a new one.
            RecordSet recs = (RecordSet) result.value;
            // The permission check runs before any query; on denial validate fills message, and
            // that text becomes the exception message.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null, "ACCOUNT_BOOK_ARCHIVE_VIEW", Global.UNKNOWN_ID,
                         message)) {
                throw new Exception(message.value);
            }
            // composeSql merges the filter object into the base select; A.FSCL_DATE is the only
            // column named in the call.
            ProvideHelper.composeSql(stmt, SQLSelect, "", "", "", "A.FSCL_DATE",
                                     filter, null);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recs);
            stmt.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Finds the latest archive at or before archiveDate; archive uses it as the exclusive start of
     * its roll-forward range. Example: with archives on day 10 and day 20, an archiveDate of day
     * 25 gives day 20, and an archiveDate of day 20 gives day 20 itself, because the comparison is
     * <=.
     */
    public boolean getBaseDate(Date archiveDate, VariantHolder<Date> baseDate,
                               VariantHolder<String> message) throws
            RemoteException {
        try {
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare(
                    "SELECT FSCL_DATE FROM AB_ARCH" +
                    " WHERE FSCL_DATE <= :FSCL_DATE ORDER BY FSCL_DATE DESC");
            // archiveDate must not be null: getTime would throw, and the method would return false
            // with the formatted error.
            stmt.setDate("FSCL_DATE",
                         new java.sql.Date(archiveDate.getTime()));
            ResultSet rs = stmt.executeQuery();
            // Only the first row is read; the descending order makes it the greatest FSCL_DATE
            // that is not after archiveDate.
            if (rs.next()) {
                baseDate.value = (Date) rs.getDate("FSCL_DATE");
            } else {
                // With no archive at or before archiveDate, the base falls back to a fixed early
                // date parsed from a literal, so the range starts before every archive.
                baseDate.value = (new SimpleDateFormat("yyyy-mm-dd")).
                                 parse("1970-01-01");
            }
            // The result set is closed before its statement.
            rs.close();
            stmt.close();
            return true;
        } catch (Exception e) {
            // ExceptionFormat writes the error text into message for the caller.
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    /**
     * Reports the most recent archive date in AB_ARCH. On an empty table MAX still returns one row
     * holding NULL, and JDBC getDate maps that to null; the else branch also yields null if no row
     * comes back at all.
     */
    public boolean getArchiveDate(VariantHolder<Date> archiveDate,
                                  VariantHolder<String> message) throws
            RemoteException {
        try {
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare(
                    "SELECT MAX(FSCL_DATE) AS ARCHIVEDATE FROM AB_ARCH ");
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                archiveDate.value = (Date) rs.getDate("ARCHIVEDATE");
            } else {
                archiveDate.value = null;
            }
            rs.close();
            stmt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    /**
     * Builds the archive for archiveDate in these steps: permission, the no-op update on AB_PF,
     * the stale-book check, the warehouse fiscal unit check, the warehouse snapshot, the optional
     * copies from period history, the stock and cost roll-forward, and finally the AB_ARCH row.
     * Every failed check throws rather than returning, so all failures reach the catch that marks
     * rollback.
     */
    public boolean archive(Date archiveDate, VariantHolder<String> message) throws
            RemoteException {
        try {
            // Needs the ACCOUNT_BOOK_ARCHIVE_ADD right; a denial becomes the exception and so also
            // marks rollback.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null, "ACCOUNT_BOOK_ARCHIVE_ADD", Global.UNKNOWN_ID,
                         message)) {
                throw new Exception(message.value);
            }
            // One NamedStatement is reused for every step. Each prepare loads new SQL, and all of
            // that SQL's named parameters are set after it, which is why AB_STATUS is bound again
            // further down.
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            //
            // Touch account book profile
            //
            stmt.prepare("UPDATE AB_PF SET OPR_ID = OPR_ID");
            // Rewriting every AB_PF row with its own values makes this transaction write those
            // rows before the checks below read them.
            stmt.executeUpdate();
            //
            // Account books must be current
            //
            BigDecimal currentOwnerID = (BigDecimal) WaiterFactory.getSession().
                                        getContext().getTopic("OWNER_ID");
            // Lists each active book whose current period starts on or before archiveDate; any
            // such book makes the archive fail. The current period's start comes from the
            // unit-specific FSCL_PERD row of the session owner (C) when one exists, otherwise from
            // the global row (B). Example: a book whose current period starts on day 1 fails for
            // an archiveDate of day 15. currentOwnerID and GLOBAL_ID are written into the SQL
            // text, not bound as parameters.
            stmt.prepare(
                    new StringBuilder().
                    append(
                    "SELECT D.UNIT_CODE, $IIF$(C.FROM_DATE IS NULL, B.FROM_DATE, C.FROM_DATE) AS FROM_DATE ").
                    append(
                    "FROM (((AB_PF A INNER JOIN SYS_UNIT D ON (A.UNIT_ID = D.UNIT_ID)) ").
                    append(
                    "LEFT OUTER JOIN FSCL_PERD B ON (A.CUR_FSCL_YEAR = B.FSCL_YEAR AND A.CUR_FSCL_PERD = B.FSCL_PERD AND B.UNIT_ID = ").
                    append(Global.GLOBAL_ID).append(")) ").
                    append(
                    "LEFT OUTER JOIN FSCL_PERD C ").
                    append(
                    "ON (A.CUR_FSCL_YEAR = C.FSCL_YEAR AND A.CUR_FSCL_PERD = C.FSCL_PERD AND ").
                    append(
                    "C.UNIT_ID = ").append(currentOwnerID).append(")) ").
                    append(
                    "WHERE A.AB_STATUS <> :AB_STATUS AND D.UNIT_STATUS <> :UNIT_STATUS AND ").
                    append(
                    "$IIF$(C.FROM_DATE IS NULL, B.FROM_DATE, C.FROM_DATE) <= :FROM_DATE").
                    toString());
            // Books with status 'C' and units with status 'D' are left out of the check; the same
            // codes are used again further down.
            stmt.setString("AB_STATUS", "C");
            stmt.setString("UNIT_STATUS", "D");
            stmt.setDate("FROM_DATE",
                         new java.sql.Date(archiveDate.getTime()));
            RecordSet recs = new RecordSet();
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recs);
            // Any row aborts the archive with a message that lists the unit codes of the offending
            // books.
            if (recs.recordCount() > 0) {
                String units = "";
                // Codes are joined with ", ", but a line separator takes the place of the comma
                // before every 12th entry; 25 codes give lines of 12, 12 and 1.
                for (int i = 0; i < recs.recordCount(); i++) {
                    if (i > 0) {
                        if (i % 12 == 0) {
                            units = new StringBuilder().append(units).append(
                                    System.getProperty("line.separator")).
                                    toString();
                        } else {
                            units = new StringBuilder().append(units).append(
                                    ", ").toString();
                        }
                    }
                    units = new StringBuilder().append(units).append(recs.
                            getRecord(i).getField("UNIT_CODE").getString()).
                            toString();
                }
                // The joined list is the only format argument passed to the bundle text.
                throw new Exception(MessageFormat.format(messages.getString(
                        "MSG_ACCOUNT_BOOK_HAS_NOT_BEEN_CARRIED"), units));
            }
            //
            // Warehouse fiscal control unit must be set
            //
            stmt.prepare(
                    "SELECT B.UNIT_CODE FROM WAREH A INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID) WHERE A.WAREH_STATUS <> :WAREH_STATUS AND A.FSCL_UNIT_ID IS NULL");
            // Every warehouse whose status is not 'D' must have FSCL_UNIT_ID set, because the
            // warehouse snapshot and the stock roll-forward credit stock to that unit.
            stmt.setString("WAREH_STATUS", "D");
            recs = new RecordSet();
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recs);
            // Offending warehouse codes are listed 12 per line, in the same way as the unit codes
            // above, under their own message key.
            if (recs.recordCount() > 0) {
                String warehs = "";
                for (int i = 0; i < recs.recordCount(); i++) {
                    if (i > 0) {
                        if (i % 12 == 0) {
                            warehs = new StringBuilder().append(warehs).append(
                                    System.getProperty("line.separator")).
                                    toString();
                        } else {
                            warehs = new StringBuilder().append(warehs).append(
                                    ", ").toString();
                        }
                    }
                    warehs = new StringBuilder().append(warehs).append(recs.
                            getRecord(i).getField("UNIT_CODE").getString()).
                            toString();
                }
                throw new Exception(MessageFormat.format(messages.getString(
                        "MSG_WAREHOUSE_FISCAL_UNIT_MUST_BE_SET"), warehs));
            }
            //
            // Set range
            //
            VariantHolder<Date> base = new VariantHolder<Date>();
            // The roll-forward range runs from the latest archive at or before archiveDate
            // (exclusive) up to archiveDate (inclusive).
            getBaseDate(archiveDate, base, message);
            // Both ends become yyyyMMdd strings that are spliced into the SQL and converted back
            // by $STRTODATE$, so any time of day in the Date values is dropped.
            String to = (new SimpleDateFormat("yyyyMMdd")).format(archiveDate);
            String from = (new SimpleDateFormat("yyyyMMdd")).
                          format(base.value);
            //
            // Warehouse profile fiscal archive
            //
            stmt.prepare(
                    new StringBuilder().
                    append(
                    "INSERT INTO WAREH_FSCL_A (FSCL_DATE, UNIT_ID, WAREH_ID, COST_GRP_ID) ").
                    append("SELECT $STRTODATE$('").append(to).append(
                    "') AS FSCL_DATE, ").append(
                    "$IIF$(B.UNIT_ID IS NULL, A.FSCL_UNIT_ID, B.UNIT_ID) AS UNIT_ID, ").
                    append("A.WAREH_ID, ").append(
                    "$IIF$(B.COST_GRP_ID IS NULL, A.COST_GRP_ID, B.COST_GRP_ID) AS COST_GRP_ID ").
                    append("FROM WAREH A LEFT OUTER JOIN (").append(
                    "SELECT A.WAREH_ID, A.UNIT_ID, A.COST_GRP_ID ").append(
                    "FROM WAREH_FSCL_TX A INNER JOIN (").append(
                    "SELECT A.WAREH_ID, MAX(A.FSCL_DATE) AS FSCL_DATE ").append(
                    "FROM WAREH_FSCL_TX A ").append(
                    "WHERE A.FSCL_DATE <= $STRTODATE$('").append(to).append(
                    "') AND ").append(
                    "A.UNIT_ID IS NOT NULL AND A.COST_GRP_ID IS NOT NULL ").
                    append("GROUP BY A.WAREH_ID) B ").append(
                    "ON (A.WAREH_ID = B.WAREH_ID AND A.FSCL_DATE = B.FSCL_DATE)) B ").
                    append(
                    "ON (A.WAREH_ID = B.WAREH_ID) ").append(
                    "WHERE $IIF$(B.UNIT_ID IS NULL, A.FSCL_UNIT_ID, B.UNIT_ID) IS NOT NULL AND ").
                    append(
                    "$IIF$(B.COST_GRP_ID IS NULL, A.COST_GRP_ID, B.COST_GRP_ID) IS NOT NULL").
                    toString());
            // Snapshots each warehouse's fiscal unit and cost group as of to. For each warehouse,
            // the latest WAREH_FSCL_TX row dated on or before to that has both UNIT_ID and
            // COST_GRP_ID set wins; otherwise the warehouse's own FSCL_UNIT_ID and COST_GRP_ID are
            // used. Example: with tx rows on days 5 and 12 and to on day 10, the day 5 row
            // applies. Warehouses whose resulting unit or cost group is null get no row.
            stmt.executeUpdate();
            // These stay null, and yearPerd stays -1, unless archiveDate is exactly the last day
            // of a global fiscal period.
            BigDecimal fsclYear = null;
            BigDecimal fsclPerd = null;
            int yearPerd = -1;
            stmt.prepare(
                    "SELECT FSCL_YEAR, FSCL_PERD FROM FSCL_PERD WHERE UNIT_ID = :UNIT_ID AND TO_DATE = :TO_DATE");
            // Looks for the global fiscal period whose TO_DATE equals archiveDate.
            stmt.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
            stmt.setDate("TO_DATE",
                         new java.sql.Date(archiveDate.getTime()));
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                fsclYear = rs.getBigDecimal("FSCL_YEAR");
                fsclPerd = rs.getBigDecimal("FSCL_PERD");
                // Packs year and period into one number that can be compared with the INIT and CUR
                // expressions built the same way in SQL; year 24 period 7 gives 2407.
                yearPerd = (fsclYear.intValue() * 100) + fsclPerd.intValue();
            }
            rs.close();
            //
            // Stock archive
            //
            if (fsclYear != null && fsclPerd != null) {
                stmt.prepare(
                        new StringBuilder().
                        append("INSERT INTO STK_LEDG_A (FSCL_DATE, UNIT_ID, WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN) ").
                        append("SELECT $STRTODATE$('").append(to).
                        append("') AS FSCL_DATE, ").append(
                        "A.UNIT_ID, A.WAREH_ID, A.PROD_ID, A.FNL_STK AS STK_ON_HAND, A.FNL_HLDN AS QTY_HLDN ").
                        append("FROM (STK_LEDG_H A INNER JOIN AB_PF B ON (A.UNIT_ID = B.UNIT_ID)) ").
                        append(
                        "LEFT OUTER JOIN FSCL_PERD C ON (B.UNIT_ID = C.UNIT_ID AND C.FSCL_YEAR = ").
                        append(fsclYear).append(" AND C.FSCL_PERD = ").append(
                        fsclPerd).append(") ").
                        append(
                        "WHERE A.FSCL_YEAR = :FSCL_YEAR AND A.FSCL_PERD = :FSCL_PERD AND ").
                        append("B.AB_STATUS <> :AB_STATUS AND (").append(
                        yearPerd).append(
                        " BETWEEN B.INIT_FSCL_YEAR * 100 + B.INIT_FSCL_PERD AND B.CUR_FSCL_YEAR * 100 + B.CUR_FSCL_PERD - 1) AND ").
                        append("C.UNIT_ID IS NULL").
                        toString());
                // The same year and period are bound here and also spliced into the join text
                // above.
                stmt.setBigDecimal("FSCL_YEAR", fsclYear);
                stmt.setBigDecimal("FSCL_PERD", fsclPerd);
                stmt.setString("AB_STATUS", "C");
                stmt.executeUpdate();
            }
            //
            // Stock cost archive
            //
            if (fsclYear != null && fsclPerd != null) {
                stmt.prepare(
                        new StringBuilder().
                        append("INSERT INTO STK_COST_A (FSCL_DATE, UNIT_ID, COST_GRP_ID, PROD_CLS_ID, UNIT_COST, PG_VAL) ").
                        append("SELECT $STRTODATE$('").append(to).append(
                        "') AS FSCL_DATE, ").append(
                        "A.UNIT_ID, A.COST_GRP_ID, A.PROD_CLS_ID, A.FNL_UNIT_COST AS UNIT_COST, A.FNL_PG_VAL AS PG_VAL ").
                        append("FROM (STK_COST_H A INNER JOIN AB_PF B ON (A.UNIT_ID = B.UNIT_ID)) ").
                        append("LEFT OUTER JOIN FSCL_PERD C ON (B.UNIT_ID = C.UNIT_ID AND C.FSCL_YEAR = ").
                        append(fsclYear).append(" AND C.FSCL_PERD = ").append(
                        fsclPerd).append(") ").
                        append(
                        "WHERE A.FSCL_YEAR = :FSCL_YEAR AND A.FSCL_PERD = :FSCL_PERD AND ").
                        append(
                        "B.AB_STATUS IS NOT NULL AND B.AB_STATUS <> :AB_STATUS AND (").
                        append(yearPerd).
                        append(
                        " BETWEEN B.INIT_FSCL_YEAR * 100 + B.INIT_FSCL_PERD AND B.CUR_FSCL_YEAR * 100 + B.CUR_FSCL_PERD - 1) AND ").
                        append("C.UNIT_ID IS NULL").
                        toString());
                stmt.setBigDecimal("FSCL_YEAR", fsclYear);
                stmt.setBigDecimal("FSCL_PERD", fsclPerd);
                stmt.setString("AB_STATUS", "C");
                stmt.executeUpdate();
            }
            // With no closing period these stay empty, so the roll-forward covers every unit.
            // Otherwise each roll-forward branch keeps only rows whose unit has no AB_PF row, has
            // status 'C', or falls outside its closed range, and has no FSCL_PERD row of its own
            // for that year and period. joinZ matches on UNIT_ID; joinZ2 matches on FSCL_UNIT_ID
            // for the STB document tables.
            String joinZ = "";
            String joinZ2 = "";
            String existsZ = "";
            if (yearPerd > 0) {
                joinZ = "LEFT OUTER JOIN AB_PF Z ON (A.UNIT_ID = Z.UNIT_ID) ";
                joinZ2 =
                        "LEFT OUTER JOIN AB_PF Z ON (A.FSCL_UNIT_ID = Z.UNIT_ID) ";
                existsZ =
                        new StringBuilder().
                        append("AND (Z.UNIT_ID IS NULL OR Z.AB_STATUS = 'C' OR NOT (").
                        append(yearPerd).
                        append(
                        " BETWEEN Z.INIT_FSCL_YEAR * 100 + Z.INIT_FSCL_PERD AND CUR_FSCL_YEAR * 100 + Z.CUR_FSCL_PERD - 1)) ").
                        append(
                        "AND NOT EXISTS (SELECT 1 FROM FSCL_PERD ").append(
                        "WHERE FSCL_PERD.UNIT_ID = Z.UNIT_ID AND FSCL_PERD.FSCL_YEAR = ").
                        append(fsclYear).
                        append(" AND FSCL_PERD.FSCL_PERD = ").append(fsclPerd).
                        append(") ").
                        toString();
            }
            //
            // Roll stock and cost forward from the base archive date
            //
            stmt.prepare(
                    new StringBuilder().
                    append("INSERT INTO STK_LEDG_A (FSCL_DATE, UNIT_ID, WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN) ").
                    append("SELECT $STRTODATE$('").append(to).append(
                    "') AS FSCL_DATE, ").append("A.UNIT_ID, A.WAREH_ID, A.PROD_ID, ").
                    append(
                    "SUM(A.STK_ON_HAND) AS STK_ON_HAND, SUM(A.QTY_HLDN) AS QTY_HLDN ").
                    append("FROM (").append(
                    "SELECT A.UNIT_ID, A.WAREH_ID, A.PROD_ID, A.STK_ON_HAND, A.QTY_HLDN ").
                    append("FROM STK_LEDG_A A ").append(joinZ).append(
                    "WHERE A.FSCL_DATE = $STRTODATE$('").append(from).append(
                    "') ").append(existsZ).append("UNION ALL ").append(
                    "SELECT A.FSCL_UNIT_ID AS UNIT_ID, A.WAREH_ID, B.PROD_ID, ").
                    append(
                    "$IIF$(A.DR_TYPE = '").append("R").append(
                    "', B.QTY, - B.QTY) AS STK_ON_HAND, 0 AS QTY_HLDN ").
                    append(
                    "FROM (STB A INNER JOIN STB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) ").
                    append(joinZ2).append("WHERE A.EFFECTIVE = '").append("T").
                    append("' AND (A.FSCL_DATE > $STRTODATE$('").append(from).
                    append("') AND A.FSCL_DATE <= $STRTODATE$('").append(to).
                    append("')) ").append(existsZ).append("UNION ALL ").
                    append(
                    "SELECT A.FSCL_UNIT_ID, A.HLDN_WAREH_ID AS WAREH_ID, B.PROD_ID, 0 AS STK_ON_HAND, ").
                    append(
                    "$IIF$(A.DR_TYPE = '").append("R").append(
                    "', - B.QTY, B.QTY) AS QTY_HLDN ").append(
                    "FROM (STB A INNER JOIN STB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) ").
                    append(joinZ2).append(
                    "WHERE A.HLDN_WAREH_ID IS NOT NULL AND A.EFFECTIVE = '").
                    append("T").
                    append("' AND (A.FSCL_DATE > $STRTODATE$('").append(from).
                    append("') AND A.FSCL_DATE <= $STRTODATE$('").append(to).
                    append("')) ").append(existsZ).
                    append(") A GROUP BY A.UNIT_ID, A.WAREH_ID, A.PROD_ID").
                    toString());
            // New stock per unit, warehouse and product is the sum of three parts: the base
            // archive's STK_LEDG_A row, effective ('T') STB lines dated after from up to to, and
            // the matching hold-warehouse lines. DR_TYPE 'R' adds quantity on hand and any other
            // type subtracts it, while the hold warehouse gets the opposite sign in QTY_HLDN.
            // Example: base 10 on hand, one 'R' line of 5 and one other line of 3 give 12.
            stmt.executeUpdate();
            // Rolls cost forward per unit, cost group and product class. It sums base stock (on
            // hand plus held) valued at the base unit cost, the nonzero base PG_VAL, signed STB
            // quantities and costs, CMB_DTL AMOR and CAB_DTL MARG. STB lines count toward the main
            // cost group unless a different hold warehouse is set; in that case the hold cost
            // group gets them with the opposite sign.
            stmt.prepare(
                    new StringBuilder().
                    append("INSERT INTO STK_COST_A (FSCL_DATE, UNIT_ID, COST_GRP_ID, PROD_CLS_ID, UNIT_COST, PG_VAL) ").
                    append("SELECT $STRTODATE$('").append(to).append(
                    "') AS FSCL_DATE, A.UNIT_ID, A.COST_GRP_ID, A.PROD_CLS_ID, ").
                    append(" $IIF$(SUM(A.STOCK) <> 0, $ROUND$(SUM(A.COST) / SUM(A.STOCK), ").
                    append(4).append("), 0) AS UNIT_COST, ").
                    append(
                    "$IIF$(SUM(A.STOCK) <> 0, 0, $ROUND$(SUM(A.COST), ").append(
                    2).append(")) AS PG_VAL ").
                    append("FROM (").append(
                    "SELECT A.UNIT_ID, A.COST_GRP_ID, A.PROD_CLS_ID, A.STOCK, ").
                    append("(A.STOCK * B.UNIT_COST) AS COST ").append("FROM (").
                    append(
                    "(SELECT A.FSCL_DATE, A.UNIT_ID, C.COST_GRP_ID, B.PROD_CLS_ID, ").
                    append("SUM(A.STK_ON_HAND + A.QTY_HLDN) AS STOCK ").append(
                    "FROM ((STK_LEDG_A A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) ").
                    append(
                    "INNER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID)) ").append(
                    joinZ).append("WHERE A.FSCL_DATE = $STRTODATE$('").append(
                    from).
                    append("') ").append(existsZ).append(
                    "GROUP BY A.FSCL_DATE, A.UNIT_ID, C.COST_GRP_ID, B.PROD_CLS_ID ").
                    append(") A ").append("LEFT OUTER JOIN STK_COST_A B ").
                    append(
                    "ON (A.FSCL_DATE = B.FSCL_DATE AND A.UNIT_ID = B.UNIT_ID AND ").
                    append(
                    "A.COST_GRP_ID = B.COST_GRP_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)) ").
                    append("UNION ALL ").append(
                    "SELECT A.UNIT_ID, A.COST_GRP_ID, A.PROD_CLS_ID, 0 AS STOCK, A.PG_VAL AS COST ").
                    append("FROM STK_COST_A A ").append(joinZ).append(
                    "WHERE A.FSCL_DATE = $STRTODATE$('").append(from).append(
                    "') AND A.PG_VAL <> 0 ").append(existsZ).
                    append("UNION ALL ").append(
                    "SELECT A.FSCL_UNIT_ID AS UNIT_ID, A.COST_GRP_ID, C.PROD_CLS_ID, ").
                    append("SUM($IIF$(A.DR_TYPE = '").append("R").
                    append(
                    "', B.QTY, - B.QTY)) AS STOCK, SUM($IIF$(A.DR_TYPE = '").append(
                    "R").
                    append("', B.COST, - B.COST)) AS COST ").append(
                    "FROM ((STB A INNER JOIN STB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) ").
                    append("INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) ").
                    append(joinZ2).append("WHERE A.EFFECTIVE = '").append("T").
                    append(
                    "' AND (A.HLDN_WAREH_ID IS NULL OR A.HLDN_WAREH_ID <> A.WAREH_ID) AND ").
                    append("(A.FSCL_DATE > $STRTODATE$('").append(from).append(
                    "') AND A.FSCL_DATE <= $STRTODATE$('").append(to).append(
                    "')) ").append(existsZ).
                    append("GROUP BY A.FSCL_UNIT_ID, A.COST_GRP_ID, C.PROD_CLS_ID ").
                    append("UNION ALL ").append(
                    "SELECT A.FSCL_UNIT_ID AS UNIT_ID, A.HLDN_COST_GRP_ID AS COST_GRP_ID, C.PROD_CLS_ID, ").
                    append("SUM($IIF$(A.DR_TYPE = '").append("R").
                    append(
                    "', - B.QTY, B.QTY)) AS STOCK, SUM($IIF$(A.DR_TYPE = '").append(
                    "R").
                    append("', - B.COST, B.COST)) AS COST ").append(
                    "FROM ((STB A INNER JOIN STB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) ").
                    append("INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) ").
                    append(joinZ2).append("WHERE A.EFFECTIVE = '").append("T").
                    append(
                    "' AND (A.HLDN_WAREH_ID IS NOT NULL AND A.HLDN_WAREH_ID <> A.WAREH_ID) AND ").
                    append("(A.FSCL_DATE > $STRTODATE$('").append(from).append(
                    "') AND A.FSCL_DATE <= $STRTODATE$('").append(to).append(
                    "')) ").append(existsZ).
                    append("GROUP BY A.FSCL_UNIT_ID, A.HLDN_COST_GRP_ID, C.PROD_CLS_ID ").
                    append("UNION ALL ").append(
                    "SELECT A.UNIT_ID, A.COST_GRP_ID, B.PROD_CLS_ID, 0 AS STOCK, SUM(B.AMOR) AS COST ").
                    append("FROM (CMB A INNER JOIN CMB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.CMB_NUM = B.CMB_NUM)) ").
                    append(joinZ).append("WHERE A.EFFECTIVE = '").append("T").
                    append("' AND (A.FSCL_DATE > $STRTODATE$('").append(from).
                    append("') AND A.FSCL_DATE <= $STRTODATE$('").append(to).
                    append("')) ").append(existsZ).
                    append("GROUP BY A.UNIT_ID, A.COST_GRP_ID, B.PROD_CLS_ID ").
                    append("UNION ALL ").append(
                    "SELECT A.UNIT_ID, A.COST_GRP_ID, B.PROD_CLS_ID, 0 AS STOCK, SUM(B.MARG) AS COST ").
                    append("FROM (CAB A INNER JOIN CAB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.CAB_NUM = B.CAB_NUM)) ").
                    append(joinZ).append("WHERE A.EFFECTIVE = '").append("T").
                    append("' AND (A.FSCL_DATE > $STRTODATE$('").append(from).
                    append("') AND A.FSCL_DATE <= $STRTODATE$('").append(to).
                    append("')) ").append(existsZ).
                    append("GROUP BY A.UNIT_ID, A.COST_GRP_ID, B.PROD_CLS_ID ").
                    append(") A ").append(
                    "GROUP BY A.UNIT_ID, A.COST_GRP_ID, A.PROD_CLS_ID ").
                    append("HAVING SUM(A.COST) IS NOT NULL").
                    toString());
            // A group with nonzero stock gets UNIT_COST = round(cost / stock, 4) and PG_VAL 0; a
            // group with zero stock keeps its cost as PG_VAL rounded to 2 places. Example: stock
            // 10 and cost 25 give 2.5; stock 0 and cost 3.456 give PG_VAL 3.46. HAVING drops
            // groups whose summed cost is null.
            stmt.executeUpdate();
            // The AB_ARCH row goes in last, after all snapshot rows in this transaction, which
            // makes it the base that getBaseDate finds for later archives.
            stmt.prepare(
                    "INSERT INTO AB_ARCH(FSCL_DATE, OPR_ID, OP_TIME) VALUES (:FSCL_DATE, :OPR_ID, :OP_TIME)");
            stmt.setDate("FSCL_DATE",
                         new java.sql.Date(archiveDate.getTime()));
            // The operator is the session's USER_ID and the operation time comes from
            // SysInformationHome.now.
            stmt.setBigDecimal("OPR_ID",
                               (BigDecimal) WaiterFactory.getSession().
                               getContext().getTopic("USER_ID"));
            Date now = WaiterFactory.getWaiter(
                    SysInformationHome.class).now();
            stmt.setDate("OP_TIME", new java.sql.Date(now.getTime()));
            stmt.executeUpdate();
            stmt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            // Every check failure and SQL error ends here: message is filled and the TxUnit
            // transaction is marked for rollback.
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Deletes every snapshot row in STK_LEDG_A, STK_COST_A and WAREH_FSCL_A dated archiveDate,
     * then the AB_ARCH row, and writes an audit entry. A denied ACCOUNT_BOOK_ARCHIVE_DELETE right
     * throws and marks rollback like any other failure.
     */
    public boolean remove(Date archiveDate, VariantHolder<String> message) throws
            RemoteException {
        try {
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null, "ACCOUNT_BOOK_ARCHIVE_DELETE", Global.UNKNOWN_ID,
                         message)) {
                throw new Exception(message.value);
            }
            // Converted once and bound to each delete; rows match only when their stored FSCL_DATE
            // equals this value.
            java.sql.Date archiveDate_ = new java.sql.Date(archiveDate.getTime());
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare("DELETE FROM STK_LEDG_A WHERE FSCL_DATE = :FSCL_DATE");
            stmt.setDate("FSCL_DATE", archiveDate_);
            stmt.executeUpdate();
            stmt.prepare("DELETE FROM STK_COST_A WHERE FSCL_DATE = :FSCL_DATE");
            stmt.setDate("FSCL_DATE", archiveDate_);
            stmt.executeUpdate();
            stmt.prepare(
                    "DELETE FROM WAREH_FSCL_A WHERE FSCL_DATE = :FSCL_DATE");
            stmt.setDate("FSCL_DATE", archiveDate_);
            stmt.executeUpdate();
            stmt.prepare("DELETE FROM AB_ARCH WHERE FSCL_DATE = :FSCL_DATE");
            stmt.setDate("FSCL_DATE", archiveDate_);
            stmt.executeUpdate();
            stmt.close();
            Object[] args = {
                    archiveDate};
            // The audit entry is written only after all four deletes have run, and its argument is
            // the original Date.
            WaiterFactory.getWaiter(SysAuditHome.class).audit(
                    null, "ACCOUNT_BOOK_ARCHIVE_DELETE", args);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            // Marks the TxUnit transaction for rollback after formatting the error.
            TxUnit.setRollback();
            return false;
        }
    }

}
