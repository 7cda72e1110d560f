package com.jalratro.crosslink.retail.repair.waiter;

import com.jalratro.crosslink.retail.repair.homeintf.RepairOrderHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;

/**
 * Server-side implementation of RepairOrderHome. The shown method builds empty record-set
 * structures for the client.
 */
public class RepairOrderWaiter implements RepairOrderHome {

    /*
     * The following command lines are part of the interface methods.
     */

    // Fills in the empty record-set structures for repair orders, their two
    // payment tables and their operation steps.
    public boolean getStructure(
            VariantHolder<Object> records, VariantHolder<String> errors)
        throws RemoteException {
        try {
            // Only a null holder gets a fresh set of four record sets. A supplied array is used as
            // given, which lets a caller ask for some structures and pass null for the others.
            if (records.value == null) {
                records.value = new RecordSet[] {
                    new TransientRecordSet(),
                    new TransientRecordSet(),
                    new TransientRecordSet(),
                    new TransientRecordSet()};
            }

            // The slot order is fixed for callers: 0 holds the orders, 1 and 2 hold the two
            // payment tables (RPO_PPY, then RPO_SPY), and 3 holds the operation steps. A
            // caller-supplied array shorter than four throws an index exception and returns false.
            // A null slot skips that structure.
            RecordSet rpo = ((RecordSet [])records.value)[0];
            RecordSet ppy = ((RecordSet [])records.value)[1];
            RecordSet spy = ((RecordSet [])records.value)[2];
            RecordSet rpoOp = ((RecordSet [])records.value)[3];

            // One statement is prepared again for each structure below, so each block must prepare
            // before it executes. The connection comes from the current transaction unit.
            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            if (rpo != null) {
                // The WHERE 1 = 2 at the end means this query never returns rows. It runs only so
                // that loadFromResultSet can copy the column names and types into rpo. Every
                // column added here becomes a field of the repair-order structure, so aliases such
                // as CUST_NUM or OP_REMARKS are the field names callers will see. The inner select
                // keeps orders owned by the unit or touched by it in an RPO_OP step, and the final
                // join to RPO_OP on LAST_STEP_NUM adds that step's columns to each order.
                st.prepare("SELECT A.UNIT_ID, A.RPO_NUM, B.UNIT_NAME, "
                        + "B.UNIT_CODE, A.DOC_DATE, A.REP_KIND, A.UNIT_HIER_ID,"
                        + "E.PROD_CODE, A.RLB_NUM, A.STL_RLB_NUM, F.PROD_NAME, F.BRAND_ID, "
                        + " A.IS_CMS, A.REP_TRK_NUM, A.REP_PROD_ID, A.REP_PROD_UID, "
                        + "A.REP_PROD_VAL, A.REP_REQM, A.REQD_DATE, A.APLCT_DESC, "
                        + "A.URGENT, A.TRBL_KIND, A.TRBL_TYPE,T.TRBL_NAME, A.TRBL_DESC, A.JDG_RSLT, A.STL_REP_KIND, A.RSP_PTY, "
                        + "A.REPAIRER, A.REP_MTHD, A.REP_DESC, A.RPL_PROD_ID, "
                        + "A.RPL_PROD_UID, A.RPL_PROD_VAL, A.REP_FEE, "
                        + "A.VAL_DIFF, A.STL_VAL, A.SP_TH_VAL, A.EST_FEE, "
                        + "A.PAID_IN_ADV, A.PP_TH_VAL, A.SMT_MODE, "
                        + "A.SMT_TRK_NUM, A.CARD_NUM, A.RTN_MODE, "
                        + "A.RTN_TRK_NUM, "
                        + "A.CUST_ID, G.PRSNL_NUM AS CUST_NUM, A.CUST_NAME, "
                        + "A.CUST_OWNER_ID, A.CUST_TEL_NUM, A.DELIV_PSTD, "
                        + "A.DELIV_PVN, A.DELIV_CTY, A.DELIV_DIST, A.DELIV_ADDR, "
                        + "A.REG_WAREH_ID, C.UNIT_NUM AS REG_WAREH_NUM, D.UNIT_NAME AS REG_WAREH_NAME, "
                        + "A.RT_WAREH_ID, C2.UNIT_NUM AS RT_WAREH_NUM, R.UNIT_NAME AS RT_WAREH_NAME, "
                        + "A.STL_WAREH_ID, C3.UNIT_NUM AS STL_WAREH_NUM, S.UNIT_NAME AS STL_WAREH_NAME, "
                        + "A.JDG_WAREH_ID, A.REP_WAREH_ID, A.RCL_WAREH_ID, "
                        + "A.RIS_WAREH_ID, A.REG_FSCL_DATE, A.STL_FSCL_DATE,"
                        + "E1.PROD_CODE AS RPL_PROD_CODE, F1.PROD_NAME AS RPL_PROD_NAME, "
                        + "A.REG_FSCL_UNIT_ID, M.UNIT_CODE AS REG_FSCL_UNIT_CODE, "
                        + "M.UNIT_NAME AS REG_FSCL_UNIT_NAME, A.STL_FSCL_UNIT_ID, "
                        + "N.UNIT_CODE AS STL_FSCL_UNIT_CODE, N.UNIT_NAME AS STL_FSCL_UNIT_NAME, "
                        + "A.REP_FSCL_UNIT_ID, Q.UNIT_CODE AS REP_FSCL_UNIT_CODE, "
                        + "Q.UNIT_NAME AS REP_FSCL_UNIT_NAME, A.OPR_ID, K.PRSNL_NUM AS OPR_NUM, "
                        + "L.FULL_NAME AS OPR_NAME, A.OP_TIME, "
                        + "A.STLR_ID, O.PRSNL_NUM AS STLR_NUM, "
                        + "P.FULL_NAME AS STLR_NAME, A.STL_TIME, "
                        + "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, "
                        + "A.REMARKS, A.LAST_STEP_NUM, "
                        + "OP.OP_WAREH_ID, OP.OP_UNIT_ID, OP.CPD_UNIT_ID, OP.CPD_WAREH_ID, OP.RPO_OP, OP.IS_REV AS IS_REV,"
                        + "OP.REMARKS AS OP_REMARKS, "
                        + "A.DS_STLD, A.RT_STLD, A.FEE_STLD, A.MON_STLD, "
                        + "A.RPO_ATTR_1, A.RPO_ATTR_2 "
                        + "FROM ((((((((((((((((((((((((("
                        + "("
                        + "SELECT A1.UNIT_ID, A1.RPO_NUM, A1.DOC_DATE, A1.REP_KIND, "
                        + "A1.UNIT_HIER_ID, A1.RLB_NUM, A1.STL_RLB_NUM, "
                        + "A1.IS_CMS, A1.REP_TRK_NUM, A1.REP_PROD_ID, "
                        + "A1.REP_PROD_UID, A1.REP_PROD_VAL, A1.REP_REQM, "
                        + "A1.REQD_DATE, A1.APLCT_DESC, A1.URGENT, A1.TRBL_KIND, A1.TRBL_TYPE, A1.TRBL_DESC, "
                        + "A1.JDG_RSLT, A1.STL_REP_KIND, A1.RSP_PTY, A1.REPAIRER, "
                        + "A1.REP_MTHD, A1.REP_DESC, A1.RPL_PROD_ID, "
                        + "A1.RPL_PROD_UID, A1.RPL_PROD_VAL, A1.REP_FEE, "
                        + "A1.VAL_DIFF, A1.STL_VAL, A1.SP_TH_VAL, A1.EST_FEE, "
                        + "A1.PAID_IN_ADV, A1.PP_TH_VAL, A1.SMT_MODE, "
                        + "A1.SMT_TRK_NUM, A1.CARD_NUM, A1.RTN_MODE, "
                        + "A1.RTN_TRK_NUM,"
                        + "A1.CUST_ID, A1.CUST_NAME, "
                        + "A1.CUST_OWNER_ID, A1.CUST_TEL_NUM, A1.DELIV_PSTD, "
                        + "A1.DELIV_PVN, A1.DELIV_CTY, A1.DELIV_DIST, A1.DELIV_ADDR, "
                        + "A1.REG_WAREH_ID, "
                        + "A1.RT_WAREH_ID, "
                        + "A1.STL_WAREH_ID, "
                        + "A1.JDG_WAREH_ID, A1.REP_WAREH_ID, A1.RCL_WAREH_ID, "
                        + "A1.RIS_WAREH_ID, A1.REG_FSCL_DATE, A1.STL_FSCL_DATE, "
                        + "A1.REG_FSCL_UNIT_ID, A1.STL_FSCL_UNIT_ID, "
                        + "A1.REP_FSCL_UNIT_ID, A1.OPR_ID,"
                        + "A1.OP_TIME, A1.STLR_ID, "
                        + "A1.STL_TIME, A1.EFFECTIVE, A1.PROGRESS, A1.SUSPENDED, A1.CANCELLED, "
                        + "A1.REMARKS, A1.LAST_STEP_NUM,"
                        + "A1.DS_STLD, A1.RT_STLD, A1.FEE_STLD, A1.MON_STLD, "
                        + "A1.RPO_ATTR_1, A1.RPO_ATTR_2 "
                        + "FROM RPO A1 "
                        + "WHERE A1.UNIT_ID =:UNIT_ID "
                        + "OR EXISTS (SELECT 1 FROM RPO_OP OL "
                        + "WHERE OL.RPO_NUM= A1.RPO_NUM "
                        + "AND (OL.OP_UNIT_ID = :OP_UNIT_ID "
                        + "OR OL.CPD_UNIT_ID = :CPD_UNIT_ID))"
                        + ") A INNER JOIN SYS_UNIT B "
                        + "ON (A.UNIT_ID = B.UNIT_ID)) "
                        + "LEFT OUTER JOIN PRODUCT E ON (A.REP_PROD_ID =E.PROD_ID)) "
                        + "LEFT OUTER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) "
                        + "LEFT OUTER JOIN PRODUCT E1 ON (A.RPL_PROD_ID =E1.PROD_ID)) "
                        + "LEFT OUTER JOIN PROD_CLS F1 ON (E1.PROD_CLS_ID = F1.PROD_CLS_ID)) "
                        + "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.CUST_ID = G.PRSNL_ID "
                        + "AND A.CUST_OWNER_ID = G.OWNER_ID)) "
                        + "LEFT OUTER JOIN SYS_PRSNL H ON (A.CUST_ID = H.PRSNL_ID)) "
                        + "LEFT OUTER JOIN SYS_PRSNL_OWNER K "
                        + "ON (A.OPR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) "
                        + "LEFT OUTER JOIN SYS_PRSNL L ON (A.OPR_ID = L.PRSNL_ID)) "
                        + "LEFT OUTER JOIN SYS_PRSNL_OWNER O "
                        + "ON (A.STLR_ID = O.PRSNL_ID AND A.UNIT_ID = O.OWNER_ID)) "
                        + "LEFT OUTER JOIN SYS_PRSNL P ON (A.STLR_ID = P.PRSNL_ID)) "
                        + "LEFT OUTER JOIN WAREH D1 ON (A.REG_WAREH_ID = D1.WAREH_ID)) "
                        + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.WAREH_ID"
                        + " = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) "
                        + "LEFT OUTER JOIN SYS_UNIT D ON (A.REG_WAREH_ID = D.UNIT_ID)) "
                        + "LEFT OUTER JOIN WAREH R1 ON (A.RT_WAREH_ID = R1.WAREH_ID)) "
                        + "LEFT OUTER JOIN SYS_UNIT_OWNER C2 ON (R1.WAREH_ID"
                        + " = C2.UNIT_ID AND R1.OWNER_ID = C2.OWNER_ID)) "
                        + "LEFT OUTER JOIN SYS_UNIT R ON (A.RT_WAREH_ID = R.UNIT_ID)) "
                        + "LEFT OUTER JOIN WAREH S1 ON (A.STL_WAREH_ID = S1.WAREH_ID)) "
                        + "LEFT OUTER JOIN SYS_UNIT_OWNER C3 ON (S1.WAREH_ID"
                        + " = C3.UNIT_ID AND S1.OWNER_ID = C3.OWNER_ID)) "
                        + "LEFT OUTER JOIN SYS_UNIT S ON (A.STL_WAREH_ID = S.UNIT_ID)) "
                        + "LEFT OUTER JOIN SYS_UNIT M ON (A.REG_FSCL_UNIT_ID = M.UNIT_ID)) "
                        + "LEFT OUTER JOIN SYS_UNIT N ON (A.STL_FSCL_UNIT_ID = N.UNIT_ID)) "
                        + "LEFT OUTER JOIN SYS_UNIT Q ON (A.REP_FSCL_UNIT_ID = Q.UNIT_ID)) "
                        + "LEFT OUTER JOIN TRBL_TYPE T ON (A.TRBL_TYPE = T.TRBL_TYPE)) "
                        + "LEFT OUTER JOIN RPO_OP OP "
                        + "ON (OP.RPO_NUM = A.RPO_NUM AND OP.STEP_NUM = A.LAST_STEP_NUM)) "
                        + "WHERE 1 = 2");
                // The owner comes from the session context topic OWNER_ID. The cast expects a
                // BigDecimal, so any other type stored there throws a ClassCastException, which
                // the catch below turns into a false return.
                BigDecimal owner = (BigDecimal) WaiterFactory.getSession()
                        .getContext().getTopic("OWNER_ID");

                // All three named parameters must be bound before the query runs, even though no
                // rows can come back. Each placeholder in the SQL text needs a value at execution
                // time.
                st.setBigDecimal("UNIT_ID", owner);
                st.setBigDecimal("OP_UNIT_ID", owner);
                st.setBigDecimal("CPD_UNIT_ID", owner);
                
                // This fills rpo in place, so the structure reaches the caller through the same
                // array held in records.value.
                RecordSetHelper.loadFromResultSet(st.executeQuery(), rpo);
            }

            if (ppy != null) {
                // Structure only, because 1 = 2 returns no rows. The columns from the CARD joins
                // (B for customer, owner and DA, M for CARD_PSWD) become payment fields next to
                // the RPO_PPY columns.
                st.prepare("SELECT A.RPO_NUM, A.LINE_NUM, A.PAY_MODE_ID, "
                        + "A.CURR_ID, A.CARD_NUM, A.ORG_PAY_VAL, A.EXCH_RATE, "
                        + "A.PAY_VAL, A.TH_RATE, A.REF_NUM, A.SWF_NUM, "
                        + "A.CARD_VALD, B.CUST_ID, B.OWNER_ID, "
                        + "B.DA_ID, M.CARD_PSWD "
                        + "FROM ((RPO_PPY A "
                        + "LEFT OUTER JOIN CARD M ON (A.CARD_NUM = M.CARD_NUM "
                        + "AND M.CARD_NUM IS NULL)) "
                        + "LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM)) "
                        + "WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(st.executeQuery(), ppy);
            }

            if (spy != null) {
                // This has the same column list and joins as the RPO_PPY query, so both payment
                // tables share a field layout. Changing one without the other makes their
                // structures differ.
                st.prepare("SELECT A.RPO_NUM, A.LINE_NUM, A.PAY_MODE_ID, "
                        + "A.CURR_ID, A.CARD_NUM, A.ORG_PAY_VAL, "
                        + "A.EXCH_RATE, A.PAY_VAL, "
                        + "A.TH_RATE, A.REF_NUM, A.SWF_NUM, "
                        + "A.CARD_VALD, B.CUST_ID, B.OWNER_ID, B.DA_ID, M.CARD_PSWD "
                        + "FROM ((RPO_SPY A "
                        + "LEFT OUTER JOIN CARD M ON (A.CARD_NUM = M.CARD_NUM "
                        + "AND M.CARD_NUM IS NULL)) "
                        + "LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM)) "
                        + "WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(st.executeQuery(), spy);
            }

            if (rpoOp != null) {
                // Structure only, because 1 = 2 returns no rows. The aliased unit, warehouse,
                // product, personnel and trouble-type names become the step fields. Warehouse
                // number comes from SYS_UNIT_OWNER through WAREH, and warehouse name from
                // SYS_UNIT.
                st.prepare("SELECT A.RPO_NUM, A.STEP_NUM, A.OP_UNIT_ID, "
                        + "A.OP_WAREH_ID, B.UNIT_CODE AS OP_UNIT_NUM, "
                        + "B.UNIT_NAME AS OP_UNIT_NAME, A.RPO_OP, "
                        + "C.UNIT_NUM AS OP_WAREH_NUM, "
                        + "D.UNIT_NAME AS OP_WAREH_NAME, A.IS_REV, "
                        + "A.CPD_UNIT_ID, E.UNIT_CODE AS CPD_UNIT_NUM, "
                        + "E.UNIT_NAME AS CPD_UNIT_NAME, A.CPD_WAREH_ID, "
                        + "F.UNIT_NUM AS CPD_WAREH_NUM, "
                        + "G.UNIT_NAME AS CPD_WAREH_NAME, "
                        + "A.PROD_ID, J.PROD_CODE, K.PROD_NAME, A.REL_DOC_TYPE, "
                        + "A.REL_DOC_UNIT_ID, R.UNIT_CODE AS REL_DOC_UNIT_CODE, R.UNIT_NAME AS REL_DOC_UNIT_NAME, "
                        + "A.REL_DOC_NUM, "
                        + "A.TRBL_KIND, A.TRBL_TYPE, T.TRBL_NAME, A.JDG_RSLT, A.STL_REP_KIND, A.RSP_PTY, "
                        + "A.OPR_ID, H.PRSNL_NUM AS OPR_NUM, I.FULL_NAME AS OPR_NAME, "
                        + "A.OP_TIME, A.REMARKS  "
                        + "FROM ((((((((((((((RPO_OP A "
                        + "LEFT OUTER JOIN SYS_UNIT B ON (A.OP_UNIT_ID = B.UNIT_ID)) "
                        + "LEFT OUTER JOIN WAREH D1 ON (A.OP_WAREH_ID = D1.WAREH_ID)) "
                        + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.WAREH_ID"
                        + " = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) "
                        + "LEFT OUTER JOIN SYS_UNIT D ON (A.OP_WAREH_ID = D.UNIT_ID)) "
                        + "LEFT OUTER JOIN SYS_UNIT E ON (A.CPD_UNIT_ID = E.UNIT_ID)) "
                        + "LEFT OUTER JOIN WAREH G1 ON (A.CPD_WAREH_ID = G1.WAREH_ID)) "
                        + "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (G1.WAREH_ID"
                        + " = F.UNIT_ID AND G1.OWNER_ID = F.OWNER_ID)) "
                        + "LEFT OUTER JOIN SYS_UNIT G ON (A.CPD_WAREH_ID = G.UNIT_ID)) "
                        + "LEFT OUTER JOIN PRODUCT J ON (A.PROD_ID =J.PROD_ID)) "
                        + "LEFT OUTER JOIN PROD_CLS K ON (J.PROD_CLS_ID = K.PROD_CLS_ID)) "
                        + "LEFT OUTER JOIN SYS_PRSNL_OWNER H "
                        + "ON (A.OPR_ID = H.PRSNL_ID AND A.OP_UNIT_ID = H.OWNER_ID)) "
                        + "LEFT OUTER JOIN SYS_PRSNL I ON (A.OPR_ID = I.PRSNL_ID)) "
                        + "LEFT OUTER JOIN SYS_UNIT R ON (A.REL_DOC_UNIT_ID = R.UNIT_ID)) "
                        + "LEFT OUTER JOIN TRBL_TYPE T ON (A.TRBL_TYPE = T.TRBL_TYPE)) "
                        + "WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(st.executeQuery(), rpoOp);
            }

            // True means every non-null slot now holds its empty structure.
            return true;
        } catch (Exception ex) {
            // Any failure is written into errors and reported only through the false return. No
            // exception reaches the caller from this block.
            ExceptionFormat.format(ex, errors);

            return false;
        }
    }
}
