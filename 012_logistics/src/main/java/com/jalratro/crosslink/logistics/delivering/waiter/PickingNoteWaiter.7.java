package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.PickingNoteHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class PickingNoteWaiter implements PickingNoteHome {

    
    /**
     * Removes every picking note of the given unit and GDN; a GDN with no picking notes succeeds
     * and changes nothing.
     */
    public boolean clearByGdn(BigDecimal unitId, String gdnNum, 
                VariantHolder<String> errorHolder) {
        try {
            // The no-op UPDATE makes the database lock every picking note row of this GDN in the
            // current transaction before they are read and removed, so concurrent writers wait
            // instead of changing them midway.
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            //Touch the picking notes of the GDN without changing their values
            stmt.prepare(
                    "UPDATE PKN SET PROGRESS = PROGRESS " +
                    "WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GDN_NUM", gdnNum);
            stmt.executeUpdate();
            
            PickingNoteHome pnh = (PickingNoteHome) WaiterFactory
                .getWaiter(PickingNoteHome.class);
            //Remove every picking note of the GDN
            stmt.prepare(
                    "SELECT PKN_NUM, ACT_STK_FORM, PROGRESS " +
                    "FROM PKN WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GDN_NUM", gdnNum);
            ResultSet rs = stmt.executeQuery();
            String pknNum;
            while (rs.next()) {
                pknNum = rs.getString("PKN_NUM");
                // Removal goes through the PickingNoteHome waiter per note rather than a bulk
                // DELETE, so each note's own checks and side effects run; the first failure aborts
                // the loop and the whole clear.
                if (!pnh.remove(new Object[] {unitId, pknNum}, errorHolder)) {
                    // Rethrowing moves control to the catch block, which rolls back the notes
                    // already removed in this loop, so the GDN is cleared completely or not at
                    // all.
                    throw new Exception(errorHolder.value);
                }
            }
            return true;
        } catch (Exception e) {
            // Failures are reported through errorHolder and a false return instead of an
            // exception, and the transaction is only marked for rollback here, not rolled back.
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }
    
    
    /**
     * Executes every picking note of the GDN one by one; any single failure rolls back the notes
     * already executed.
     */
    public boolean executeByGdn(BigDecimal unitId, String gdnNum, 
                VariantHolder<String> errorHolder) {
        try {
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            PickingNoteHome pnh = (PickingNoteHome) WaiterFactory
                .getWaiter(PickingNoteHome.class);
            stmt.prepare(
                    "SELECT PKN_NUM, PROGRESS " +
                    "FROM PKN WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GDN_NUM", gdnNum);
            ResultSet rs = stmt.executeQuery();
            String pknNum;
            while (rs.next()) {
                pknNum = rs.getString("PKN_NUM");
                // The null second argument is passed through unchanged to the per-note execute.
                if (!pnh.execute(new Object[] {unitId, pknNum}, null, 
                        errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }
    
    
    /**
     * Undoes execution for every picking note of the GDN, with the same all-or-nothing rollback as
     * executeByGdn.
     */
    public boolean reverseExecuteByGdn(BigDecimal unitId, String gdnNum, 
                VariantHolder<String> errorHolder) {
        try {
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            PickingNoteHome pnh = (PickingNoteHome) WaiterFactory
                .getWaiter(PickingNoteHome.class);
            stmt.prepare(
                    "SELECT PKN_NUM, PROGRESS " +
                    "FROM PKN WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GDN_NUM", gdnNum);
            ResultSet rs = stmt.executeQuery();
            String pknNum;
            while (rs.next()) {
                pknNum = rs.getString("PKN_NUM");
                if (!pnh.reverseExecute(new Object[] {unitId, pknNum}, null, 
                        errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }
    
    
    /**
     * Loads the unit id, number and progress of each picking note of the GDN into the caller's
     * RecordSet, which must already be in recordsHolder.value.
     */
    public boolean listByGdn(BigDecimal unitId, String gdnNum,
            VariantHolder<Object> recordsHolder, 
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            RecordSet rs = (RecordSet) recordsHolder.value;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare(
                    "SELECT UNIT_ID, PKN_NUM, PROGRESS FROM PKN " +
                    "WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GDN_NUM", gdnNum);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
            stmt.close();
            return true;
        } catch (Exception e) {
            // Unlike the other methods, a failed listing does not mark the transaction for
            // rollback, since it only reads.
            ExceptionFormat.format(e, errorHolder);
            return false;
        }
    }
    
    
    /**
     * Fills up to three caller-supplied record sets with picking totals for the GDN: per product,
     * per product class with color, edition and EGN_STR, and the boxes used.
     */
    public boolean sumUpByGdn(BigDecimal unitId, String gdnNum,
                VariantHolder<Object> recordsHolder, 
                VariantHolder<String> errorHolder) throws RemoteException {
        try {
            // recordsHolder.value must be a RecordSet array of at least three entries, in the
            // order product, class, box; a null entry skips that query and leaves its set
            // untouched.
            RecordSet prodSet = ((RecordSet[]) recordsHolder.value)[0];
            RecordSet clsSet = ((RecordSet[]) recordsHolder.value)[1];
            RecordSet boxSet = ((RecordSet[]) recordsHolder.value)[2];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            if (prodSet != null) {
                // Actual quantities are summed per product across all picking notes of the GDN;
                // the STB row whose STB_NUM equals the GDN number supplies the warehouse, so notes
                // without it are left out. The outer joins keep a product even when its catalogue
                // or stock row is missing, giving null columns.
                stmt.prepare(
                    "SELECT " +
                        "A.PROD_ID, " +
                        "B.PROD_CODE, " +
                        "C.PROD_NAME, " +
                        "B.COLOR_ID, " +
                        "B.EDITION, " +
                        "C.SPEC_GRP_ID, " +
                        "B.SPEC_ID, " +
                        "D.STK_ON_HAND, " +
                        "A.QTY " +
                    "FROM ((((" +
                            "SELECT " +
                                "A.UNIT_ID, " +
                                "A.GDN_NUM, " +
                                "C.WAREH_ID, " +
                                "B.PROD_ID, " +
                                "$IIF$(SUM(B.ACT_QTY) IS NULL, 0, " +
                                    "SUM(B.ACT_QTY)) AS QTY " +
                            "FROM ((PKN A INNER JOIN PKN_DTL B " +
                                "ON (A.UNIT_ID = B.UNIT_ID AND " +
                                    "A.PKN_NUM = B.PKN_NUM)) " +
                                    "INNER JOIN STB C " +
                                "ON (A.UNIT_ID = C.UNIT_ID AND " +
                                "A.GDN_NUM = C.STB_NUM)" +
                            ") " +
                            "GROUP BY A.UNIT_ID, A.GDN_NUM, C.WAREH_ID, " +
                                "B.PROD_ID " +
                        ") A LEFT OUTER JOIN PRODUCT B " +
                        "ON (A.PROD_ID = B.PROD_ID)) " +
                        "LEFT OUTER JOIN PROD_CLS C " +
                        "ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                        "LEFT OUTER JOIN WAREH_STK D " +
                        "ON (A.WAREH_ID = D.WAREH_ID AND " +
                            "A.PROD_ID = D.PROD_ID)) " +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :GDN_NUM " +
                    "ORDER BY B.PROD_CODE");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("GDN_NUM", gdnNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), prodSet);
            }
                
            if (clsSet != null) {
                // The $@ACCESS@ markers wrap the parenthesis that this multi-join needs in one SQL
                // dialect only; they must stay paired around the first join.
                stmt.prepare(
                    "SELECT " +
                        "A.PROD_CLS_ID, " +
                        "B.PROD_CLS_CODE, " +
                        "B.PROD_NAME, " +
                        "A.COLOR_ID, " +
                        "A.EDITION, " +
                        "A.EGN_STR, " +
                        "C.STK_ON_HAND, " +
                        "A.BOX " +
                    "FROM $@ACCESS@($ " +
                        "(SELECT " +
                            "A.UNIT_ID, " +
                            "A.GDN_NUM, " +
                            "C.WAREH_ID, " +
                            "B.PROD_CLS_ID, " +
                            "B.COLOR_ID, " +
                            "B.EDITION, " +
                            "B.EGN_STR, " +
                            "MAX(B.UNIT_QTY) AS UNIT_QTY, " +
                            "$IIF$(SUM(B.ACT_BOX) IS NULL, 0, SUM(B.ACT_BOX)) AS BOX " +
                        "FROM ((PKN A INNER JOIN PKN_BXI B " +
                            "ON (A.UNIT_ID = B.UNIT_ID AND " +
                                "A.PKN_NUM = B.PKN_NUM)) " +
                                "INNER JOIN STB C " +
                            "ON (A.UNIT_ID = C.UNIT_ID AND " +
                                "A.GDN_NUM = C.STB_NUM)" +
                        ") " +
                        "GROUP BY A.UNIT_ID, A.GDN_NUM, C.WAREH_ID, " +
                            "B.PROD_CLS_ID, " +
                            "B.COLOR_ID, " +
                            "B.EDITION, " +
                            "B.EGN_STR " +
                    ") A LEFT OUTER JOIN PROD_CLS B " +
                        "ON (A.PROD_CLS_ID = B.PROD_CLS_ID)$@ACCESS@)$ " +
                    "LEFT OUTER JOIN WAREH_AST C " +
                        "ON (A.WAREH_ID = C.WAREH_ID " +
                            "AND A.PROD_CLS_ID = C.PROD_CLS_ID " +
                            "AND A.COLOR_ID = C.COLOR_ID " +
                            "AND A.EDITION = C.EDITION " +
                            "AND A.EGN_STR = C.EGN_STR) " +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :GDN_NUM " +
                    " ORDER BY B.PROD_CLS_CODE, " +
                    "A.COLOR_ID, A.EDITION, A.EGN_STR");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("GDN_NUM", gdnNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), clsSet);
            }
                
            if (boxSet != null) {
                // One row comes out per PKN_BOX entry, so a box code recorded on several picking
                // notes of the GDN appears more than once.
                stmt.prepare(
                    "SELECT " +
                        "B.BOX_CODE, " +
                        "C.UNIT_ID, " +
                        "C.BOX_NUM " +
                    "FROM (PKN A INNER JOIN PKN_BOX B " +
                        "ON (A.UNIT_ID = B.UNIT_ID AND " +
                            "A.PKN_NUM = B.PKN_NUM)) " +
                        "INNER JOIN BOX C " +
                            "ON (B.BOX_CODE = C.BOX_CODE) " +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :GDN_NUM " +
                    " ORDER BY B.BOX_CODE");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("GDN_NUM", gdnNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), boxSet);
            }
            // A single statement is reused for all three queries and closed only after the last,
            // so an early exception leaves it unclosed.
            stmt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }
    
}
