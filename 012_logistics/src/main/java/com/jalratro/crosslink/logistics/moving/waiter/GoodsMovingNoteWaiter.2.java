package com.jalratro.crosslink.logistics.moving.waiter;

import com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingNoteHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Server-side implementation of GoodsMovingNoteHome. It reads goods moving notes in two ways:
 * get() loads one note with all its child sets, and list() returns filtered headers. Every query
 * runs on the connection from TxUnit.getConnection().
 */
public class GoodsMovingNoteWaiter implements GoodsMovingNoteHome {

    /**
     * Loads a goods moving note into the header, detail, bulk-item and box
     * record sets held by dataio.
     * 
     * @param keyin
     *            Object[] of unit id and note number
     * @param dataio
     *            VariantHolder
     * @param errorout
     *            VariantHolder
     * @return boolean false when the note does not exist
     * @throws RemoteException
     */
    public boolean get(Object keyin, VariantHolder<Object> dataio,
            VariantHolder<String> errorout) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])keyin)[0];
            String gmnNum = (String)((Object[])keyin)[1];

            // When the caller passes a holder with no value, four empty record sets are created.
            // Their order is fixed: 0 is the header, 1 the detail, 2 the bulk items, 3 the boxes.
            // Callers read the results back by these positions.
            if (dataio != null && dataio.value == null) {
                dataio.value = new RecordSet[] {
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet()

                };
            }

            // A null dataio turns every section off. The header query still runs, but only so the
            // existence check further down has a result.
            RecordSet hData = (dataio != null) ? ((RecordSet[])dataio.value)[0]
                    : null;
            RecordSet dData = (dataio != null) ? ((RecordSet[])dataio.value)[1]
                    : null;
            RecordSet bxiData = (dataio != null) ? ((RecordSet[])dataio.value)[2]
                    : null;
            RecordSet boxData = (dataio != null) ? ((RecordSet[])dataio.value)[3]
                    : null;

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt.prepare(
                    "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.GMN_NUM, A.DOC_DATE, A.GMA_NUM, A.GMN_TYPE,"
                      + "A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, D.UNIT_NAME AS WAREH_NAME, "
                      + "A.ALLOC_STK_FORM, A.DEST_STK_FORM, A.ACT_STK_FORM, A.TTL_ALLOC_QTY, A.TTL_ACT_QTY, A.TTL_ALLOC_BOX , A.TTL_ACT_BOX , O.LOC_ADOPTED, A.MOVER_ID, E.PRSNL_NUM AS MOVER_NUM, "
                      + "F.FULL_NAME AS MOVER_NAME, A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, "
                      + "H.FULL_NAME AS OPR_NAME, A.OP_TIME, A.EXTR_ID, M.PRSNL_NUM AS EXTR_NUM, "
                      + "N.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, "
                      + "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS "
                      + "FROM ((((((((((GMN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
                      + "LEFT OUTER JOIN WAREH O ON (A.WAREH_ID = O.WAREH_ID)) "
                      + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (O.WAREH_ID = C.UNIT_ID AND O.OWNER_ID = C.OWNER_ID)) "
                      + "LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) "
                      + "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.MOVER_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) "
                      + "LEFT OUTER JOIN SYS_PRSNL F ON (A.MOVER_ID = F.PRSNL_ID))"
                      + "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID"
                      + " AND A.UNIT_ID = G.OWNER_ID)) "
                      + "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) "
                      + "LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.EXTR_ID = M.PRSNL_ID AND A.UNIT_ID = M.OWNER_ID)) "
                      + "LEFT OUTER JOIN SYS_PRSNL N ON (A.EXTR_ID = N.PRSNL_ID))" 
                      + "WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GMN_NUM", gmnNum);

            ResultSet rs = stmt.executeQuery();
            boolean rtrn = false;

            // The note exists when the header query returns at least one row. With no header
            // record set, the cursor is advanced once to test the same thing.
            if (hData != null) {
                
                RecordSetHelper.loadFromResultSet(rs, hData);
                rtrn = hData.recordCount() > 0; 
            }else{
                rtrn = rs.next();
            }

            // The detail, bulk-item and box queries run whether or not the header was found. For a
            // missing note they simply load empty sets.
            if (dData != null) {

                // The "GMN" formula from DocProductClassSQLExtender is applied to the base query.
                // The WHERE clause is appended after extend() returns, so anything the extender
                // adds comes before it. "C;B" names the aliases it may use: PROD_CLS and PRODUCT.
                stmt.prepare(DocProductClassSQLExtender
                        .extend(
                                DocProductClassSQLExtender
                                        .getFormula("GMN"),
                                "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, "
                                  + "C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, B.SPEC_ID, "
                                  + "A.LINE_NUM, A.ROW_NUM, A.ALLOC_QTY, A.ACT_QTY, A.REMARKS, A.FROM_LOC_ID, "
                                  + "D.LOC_NUM AS FROM_LOC_NUM, D.LOC_NAME AS FROM_LOC_NAME, A.TO_LOC_ID, "                                 
                                  + "E.LOC_NUM AS TO_LOC_NUM, E.LOC_NAME AS TO_LOC_NAME "
                                  + "FROM ((((GMN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
                                  + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))"
                                  + "LEFT OUTER JOIN (SELECT F.UNIT_ID, F.GMN_NUM, F.WAREH_ID, "
                                  + "G.LOC_ID, G.LOC_NUM, G.LOC_NAME FROM (GMN F LEFT OUTER JOIN WAREH_LOC G ON (F.WAREH_ID=G.WAREH_ID)) ) D"
                                  + " ON(A.UNIT_ID = D.UNIT_ID AND A.GMN_NUM = D.GMN_NUM AND A.FROM_LOC_ID = D.LOC_ID))"                               
                                  + " LEFT OUTER JOIN (SELECT F.UNIT_ID, F.GMN_NUM, F.WAREH_ID, "
                                  + "G.LOC_ID, G.LOC_NUM, G.LOC_NAME FROM (GMN F LEFT OUTER JOIN WAREH_LOC G ON (F.WAREH_ID=G.WAREH_ID)) ) E"
                                  + " ON (A.UNIT_ID = E.UNIT_ID AND A.GMN_NUM = E.GMN_NUM AND A.TO_LOC_ID = E.LOC_ID)) ",
                                "C;B")
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("GMN_NUM", gmnNum);

                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), dData);
            }

            if (bxiData != null) {

                // Bulk items have no PRODUCT join, so only alias "B" (PROD_CLS) is handed to the
                // extender.
                stmt
                        .prepare(DocProductClassSQLExtender
                                .extend(
                                        DocProductClassSQLExtender
                                                .getFormula("GMN"),
                                        "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.QTY_DIGIT,"
                                           + "B.SPEC_GRP_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.LINE_NUM, "
                                           + "A.SAT_ID, F.SAT_NUM, A.UNIT_QTY, A.ALLOC_BOX,A.ACT_BOX,A.REMARKS,"                                    
                                           + " A.FROM_LOC_ID, D.LOC_NUM AS FROM_LOC_NUM, D.LOC_NAME AS FROM_LOC_NAME,"
                                           + "A.TO_LOC_ID, E.LOC_NUM AS TO_LOC_NUM, E.LOC_NAME AS TO_LOC_NAME "
                                           + "FROM ((((GMN_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID))"
                                           + "LEFT OUTER JOIN (SELECT F.UNIT_ID, F.GMN_NUM, F.WAREH_ID, "
                                           + "G.LOC_ID, G.LOC_NUM, G.LOC_NAME FROM (GMN F LEFT OUTER JOIN WAREH_LOC G ON (F.WAREH_ID=G.WAREH_ID)) ) D"
                                           + " ON(A.UNIT_ID = D.UNIT_ID AND A.GMN_NUM = D.GMN_NUM AND A.FROM_LOC_ID = D.LOC_ID))"                               
                                           + " LEFT OUTER JOIN (SELECT F.UNIT_ID, F.GMN_NUM, F.WAREH_ID, "
                                           + "G.LOC_ID, G.LOC_NUM, G.LOC_NAME FROM (GMN F LEFT OUTER JOIN WAREH_LOC G ON (F.WAREH_ID=G.WAREH_ID)) ) E"
                                           + " ON (A.UNIT_ID = E.UNIT_ID AND A.GMN_NUM = E.GMN_NUM AND A.TO_LOC_ID = E.LOC_ID))"
                                           + " LEFT OUTER JOIN SAT F ON (A.SAT_ID = F.SAT_ID))",
                                        "B")
                                + "WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("GMN_NUM", gmnNum);

                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bxiData);
            }
            
            if (boxData != null) {

                // The box query does not go through DocProductClassSQLExtender. Box attributes
                // come from the BOX table, joined on BOX_CODE.
                stmt
                        .prepare("SELECT A.BOX_CODE, F.BXI_ENABLED, F.PROD_CLS_ID, F.COLOR_ID, F.EDITION, F.EGN_STR, "
                                  + "F.SAT_ID, A.LINE_NUM, A.FROM_LOC_ID, D.LOC_NUM AS FROM_LOC_NUM, D.LOC_NAME AS FROM_LOC_NAME, "
                                  + "A.TO_LOC_ID, E.LOC_NUM AS TO_LOC_NUM, "     
                                  + "E.LOC_NAME AS TO_LOC_NAME, A.ALLOC_BOX, A.ACT_BOX, A.REMARKS "
                                  + "FROM ((GMN_BOX A LEFT OUTER JOIN (SELECT F.UNIT_ID, F.GMN_NUM, F.WAREH_ID, "
                                  + "G.LOC_ID, G.LOC_NUM, G.LOC_NAME FROM (GMN F LEFT OUTER JOIN WAREH_LOC G ON (F.WAREH_ID=G.WAREH_ID)) ) D"
                                  + " ON(A.UNIT_ID = D.UNIT_ID AND A.GMN_NUM = D.GMN_NUM AND A.FROM_LOC_ID = D.LOC_ID))"                               
                                  + " LEFT OUTER JOIN (SELECT F.UNIT_ID, F.GMN_NUM, F.WAREH_ID, "
                                  + "G.LOC_ID, G.LOC_NUM, G.LOC_NAME FROM (GMN F LEFT OUTER JOIN WAREH_LOC G ON (F.WAREH_ID=G.WAREH_ID)) ) E"
                                  + " ON (A.UNIT_ID = E.UNIT_ID AND A.GMN_NUM = E.GMN_NUM AND A.TO_LOC_ID = E.LOC_ID))"
                                  + " LEFT OUTER JOIN BOX F ON (A.BOX_CODE= F.BOX_CODE)"
                                  + "WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("GMN_NUM", gmnNum);

                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), boxData);
            }

            // The not-found message is only set after all sections are loaded, and errorout is
            // written only in that case. errorout must not be null when the note may be missing.
            if (!rtrn) {
                errorout.value = MessageFormat
                        .format(
                                DataModel
                                        .getDefault()
                                        .getSentence(
                                                "MSG_DOC_DOES_NOT_EXIST"),
                                DataModel.getDefault().getCaption(
                                        "GMN"), gmnNum);
            }

            // The statement is closed only on the normal path. If an exception is thrown, the code
            // shown does not close it.
            stmt.close();

            return rtrn;
        } catch (Exception e) {
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * Lists the goods moving notes of the current owner that the user may
     * view, starting from the user's starting date.
     * 
     * @param filterin
     *            Object
     * @param dataout
     *            VariantHolder
     * @param errorout
     *            VariantHolder
     * @return boolean
     * @throws RemoteException
     */
    public boolean list(Object filterin, VariantHolder<Object> dataout,
            VariantHolder<String> errorout) throws RemoteException {
        try {
            // dataout.value must already hold a RecordSet. Rows are loaded into it, and it is not
            // replaced.
            RecordSet hData = (RecordSet)dataout.value;

            // This maps client filter field names to qualified SQL columns.
            // ProvideHelper.composeSql uses it to translate filterin against the aliases in the
            // FROM clause below.
            HashMap fieldMapping = new HashMap();

            fieldMapping.put("UNIT_ID", "A.UNIT_ID");
            fieldMapping.put("UNIT_CODE", "B.UNIT_CODE");
            fieldMapping.put("UNIT_NAME", "B.UNIT_NAME");
            fieldMapping.put("GMN_NUM", "A.GMN_NUM");
            fieldMapping.put("DOC_DATE", "A.DOC_DATE");
            fieldMapping.put("GMN_TYPE", "A.GMN_TYPE");
            fieldMapping.put("GMA_NUM", "A.GMA_NUM");
            fieldMapping.put("WAREH_ID", "A.WAREH_ID");
            fieldMapping.put("WAREH_NUM", "C.UNIT_NUM");
            fieldMapping.put("WAREH_NAME", "D.UNIT_NAME");
            fieldMapping.put("ALLOC_STK_FORM", "A.ALLOC_STK_FORM");
            fieldMapping.put("DEST_STK_FORM", "A.DEST_STK_FORM");
            fieldMapping.put("ACT_STK_FORM", "A.ACT_STK_FORM");
            fieldMapping.put("TTL_ALLOC_QTY", "A.TTL_ALLOC_QTY");
            fieldMapping.put("TTL_ACT_QTY", "A.TTL_ACT_QTY");
            fieldMapping.put("TTL_ALLOC_BOX", "A.TTL_ALLOC_BOX");
            fieldMapping.put("TTL_ACT_BOX", "A.TTL_ACT_BOX");
            fieldMapping.put("LOC_ADOPTED", "O.LOC_ADOPTED");
            fieldMapping.put("MOVER_ID", "A.MOVER_ID");
            fieldMapping.put("MOVER_NUM", "E.PRSNL_NUM");
            fieldMapping.put("MOVER_NAME", "F.FULL_NAME");
            fieldMapping.put("OPR_ID", "A.OPR_ID");
            fieldMapping.put("OPR_NUM", "G.PRSNL_NUM");
            fieldMapping.put("OPR_NAME", "H.FULL_NAME");
            fieldMapping.put("OP_TIME", "A.OP_TIME");
            fieldMapping.put("EXTR_ID", "A.EXTR_ID");
            fieldMapping.put("EXTR_NUM", "M.PRSNL_NUM");
            fieldMapping.put("EXTR_NAME", "N.FULL_NAME");
            fieldMapping.put("EXEC_TIME", "A.EXEC_TIME");
            fieldMapping.put("EFFECTIVE", "A.EFFECTIVE");
            fieldMapping.put("PROGRESS", "A.PROGRESS");
            fieldMapping.put("SUSPENDED", "A.SUSPENDED");
            fieldMapping.put("CANCELLED", "A.CANCELLED");
            fieldMapping.put("REMARKS", "A.REMARKS");

            // The base condition limits the list to the session owner's unit. :UNIT_ID is bound
            // from the OWNER_ID session topic once the SQL has been composed.
            StringBuffer whereStringBuffer = new StringBuffer(
                    "A.UNIT_ID = :UNIT_ID");

            VariantHolder IS_GENERAL = new VariantHolder();
            VariantHolder WAREH_ID = new VariantHolder();

            SysUserPaHome SysUserPa = (SysUserPaHome)WaiterFactory
                    .getWaiter(com.jalratro.workbench.security.homeintf.SysUserPaHome.class);

            // examine() fills IS_GENERAL with a Boolean and WAREH_ID with the warehouse ids the
            // user may view. A false result stops the listing and passes on the returned message.
            if (!SysUserPa.examine(null, "GOODS_MOVING_NOTE_VIEW", IS_GENERAL,
                    WAREH_ID, errorout))
                throw new Exception((String)errorout.value);

            // Users without general access only see their permitted warehouses
            if (!((Boolean)IS_GENERAL.value).booleanValue()) {

                BigDecimal[] wareh_id = (BigDecimal[])WAREH_ID.value;

                // The buffer always starts with the unit condition, so this check always succeeds.
                // It keeps the AND joining correct if the base condition changes.
                if (whereStringBuffer.length() > 0)
                    whereStringBuffer.append(" AND ");

                // The ids are written straight into the SQL as numbers, not bound. For example,
                // ids 3 and 7 give "(A.WAREH_ID IN (3,7))". An empty array gives "IN ()".
                whereStringBuffer.append("(A.WAREH_ID IN (");

                for (int i = 0; i < wareh_id.length; i++) {

                    if (i > 0)
                        whereStringBuffer.append(",");

                    whereStringBuffer.append(wareh_id[i]);
                }

                whereStringBuffer.append("))");
            }

            VariantHolder FROM_DATE = new VariantHolder();

            if (!SysUserPa.getStartingDate(null, FROM_DATE, errorout))
                throw new Exception((String)errorout.value);

            // A null starting date applies no date limit.
            if (FROM_DATE.value != null) {

                if (whereStringBuffer.length() > 0)
                    whereStringBuffer.append(" AND ");

                // The date is written as yyyyMMdd inside the $STRTODATE$ placeholder, which
                // composeSql resolves. For example, 5 March 2021 becomes $STRTODATE$('20210305').
                whereStringBuffer.append("(A.DOC_DATE >= $STRTODATE$('"
                        + new SimpleDateFormat("yyyyMMdd").format((Date)FROM_DATE
                                .value) + "'))");
            }

            NamedStatement stmt = new NamedStatement(TxUnit
                    .getConnection());

            // The select list and joins are the same as the header query in get(), but without a
            // WHERE clause. The composed where string and filterin supply the conditions, and
            // results are ordered by GMN_NUM. Column aliases must stay in line with fieldMapping.
            ProvideHelper
                    .composeSql(
                            stmt,
                             "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.GMN_NUM, A.DOC_DATE, A.GMA_NUM, A.GMN_TYPE,"
                             + "A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, D.UNIT_NAME AS WAREH_NAME, "
                             + "A.ALLOC_STK_FORM, A.DEST_STK_FORM, A.ACT_STK_FORM, A.TTL_ALLOC_QTY, A.TTL_ACT_QTY, A.TTL_ALLOC_BOX , A.TTL_ACT_BOX , O.LOC_ADOPTED, A.MOVER_ID, E.PRSNL_NUM AS MOVER_NUM, "
                             + "F.FULL_NAME AS MOVER_NAME, A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, "
                             + "H.FULL_NAME AS OPR_NAME, A.OP_TIME, A.EXTR_ID, M.PRSNL_NUM AS EXTR_NUM, "
                             + "N.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, "
                             + "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS "
                             + "FROM ((((((((((GMN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
                             + "LEFT OUTER JOIN WAREH O ON (A.WAREH_ID = O.WAREH_ID)) "
                             + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (O.WAREH_ID = C.UNIT_ID AND O.OWNER_ID = C.OWNER_ID)) "
                             + "LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) "
                             + "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.MOVER_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) "
                             + "LEFT OUTER JOIN SYS_PRSNL F ON (A.MOVER_ID = F.PRSNL_ID))"
                             + "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID"
                             + " AND A.UNIT_ID = G.OWNER_ID)) "
                             + "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) "
                             + "LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.EXTR_ID = M.PRSNL_ID AND A.UNIT_ID = M.OWNER_ID)) "
                             + "LEFT OUTER JOIN SYS_PRSNL N ON (A.EXTR_ID = N.PRSNL_ID))",                             
                            whereStringBuffer.toString(), "", "", "GMN_NUM",
                            filterin, fieldMapping);

            // This binds after composeSql, because the named parameter exists only once the SQL
            // has been prepared.
            stmt.setBigDecimal("UNIT_ID", (BigDecimal)(WaiterFactory
                    .getSession().getContext().getTopic(
                            "OWNER_ID")));

            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), hData);

            stmt.close();

            return true;
        
        } catch (Exception e) {
            // Failures are reported through errorout with a false return, not thrown. The
            // statement is not closed on this path.
            ExceptionFormat.format(e, errorout);

            return false;
        }
    }
}
