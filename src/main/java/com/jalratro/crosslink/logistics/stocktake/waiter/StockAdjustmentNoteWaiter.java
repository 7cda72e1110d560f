/*
 * Serves the SAN stock adjustment note through a stateless home interface. It reads the note's
 * four record sets (header, SAN_DTL detail lines, SAN_BXI lines, SAN_BOX lines), lists headers,
 * saves changes and moves a note through its states. PROGRESS moves PG to CN by confirm, CN back
 * to PG by redo, CN to CK by check, CK back to CN by uncheck, and CK to PS by post; SUSPENDED and
 * CANCELLED are separate flags that block most transitions. Each state change is a guarded UPDATE
 * whose row count proves the prior state, followed by a warehouse permission check. On any failure
 * errMsg is formatted, the shared transaction is marked for rollback and false is returned.
 */
package com.jalratro.crosslink.logistics.stocktake.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockCostHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.CommissionWarehouseHome;
import com.jalratro.crosslink.finance.document.homeintf.CommissionedWarehouseHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.PickingNoteHome;
import com.jalratro.crosslink.logistics.stocktake.homeintf.StockAdjustmentNoteHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * The class has no instance fields, so all state lives in database rows, the TxUnit transaction
 * and session context topics such as OWNER_ID and USER_ID. That is why methods can call back into
 * this class through WaiterFactory.getWaiter(StockAdjustmentNoteHome.class), as the state methods
 * and post do.
 */
public class StockAdjustmentNoteWaiter implements StockAdjustmentNoteHome {
    /**
     * Header query. It joins one SAN row to its owning unit and to its warehouse under the
     * warehouse's own owner (A31 for the number, A32 for the name). It also joins the fiscal unit
     * and the operator, checker and accountant through person-owner rows scoped to the note's
     * unit. Fiscal unit and people are outer joins because those columns may be null. The same
     * text is repeated inline in getStructure, get and list.
     */
    private static final String headerSelect = "SELECT A.UNIT_ID, A2.UNIT_CODE, A2.UNIT_NAME, A.SAN_NUM, A.DOC_DATE, A.FSCL_DATE, A.WAREH_ID, A31.UNIT_NUM AS WAREH_NUM, A32.UNIT_NAME AS WAREH_NAME, A.FSCL_UNIT_ID, A4.UNIT_CODE AS FSCL_UNIT_CODE, A4.UNIT_NAME AS FSCL_UNIT_NAME, A.LOC_ADOPTED, A.STK_FORM, A.SAD_TYPE, A.TTL_QTY, A.TTL_BOX, A.OPR_ID, A51.PRSNL_NUM AS OPR_NUM, A52.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, A61.PRSNL_NUM AS CHKR_NUM, A62.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.ACCK_ID, A71.PRSNL_NUM AS ACCK_NUM, A72.FULL_NAME AS ACCK_NAME, A.POST_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS FROM (((((((((((SAN A INNER JOIN SYS_UNIT A2 ON (A.UNIT_ID = A2.UNIT_ID)) INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) INNER JOIN SYS_UNIT_OWNER A31 ON (B.WAREH_ID = A31.UNIT_ID AND B.OWNER_ID = A31.OWNER_ID)) INNER JOIN SYS_UNIT A32 ON (A.WAREH_ID = A32.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A4 ON (A.FSCL_UNIT_ID = A4.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A51 ON (A.OPR_ID = A51.PRSNL_ID AND A.UNIT_ID = A51.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A52 ON (A.OPR_ID = A52.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A61 ON (A.CHKR_ID = A61.PRSNL_ID AND A.UNIT_ID = A61.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A62 ON (A.CHKR_ID = A62.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A71 ON (A.ACCK_ID = A71.PRSNL_ID AND A.UNIT_ID = A71.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A72 ON (A.ACCK_ID = A72.PRSNL_ID)) ";
    /**
     * Detail query over SAN_DTL with product code, class, quantity digits and location. Product
     * and class are inner joins, so a line whose product or class row is missing is not returned.
     * The location is an outer join and may be absent.
     */
    private static final String detailSelect = "SELECT B.PROD_ID, B1.PROD_CODE, B2.PROD_CLS_ID, B2.PROD_CLS_CODE, B2.PROD_NAME, B2.QTY_DIGIT, B1.COLOR_ID, B1.EDITION, B1.SPEC_ID, B2.SPEC_GRP_ID, B.LOC_ID, B6.LOC_NUM, B6.LOC_NAME, B.LINE_NUM, B.ROW_NUM, B.QTY, B.REMARKS FROM (((SAN_DTL B INNER JOIN PRODUCT B1 ON (B.PROD_ID = B1.PROD_ID)) INNER JOIN PROD_CLS B2 ON (B1.PROD_CLS_ID = B2.PROD_CLS_ID)) LEFT OUTER JOIN WAREH_LOC B6 ON (B.LOC_ID = B6.LOC_ID)) ";
    /**
     * BXI query over SAN_BXI by product class, with optional location and SAT, plus a unit
     * resolved from EGN_STR. When the string contains '@', the text after the first '@' is turned
     * into a number and matched against SYS_UNIT, so 'ABC@42' looks up unit 42. Without '@' the
     * join key is NULL and the three BXI_UNIT columns come back null.
     */
    private static final String bxiSelect = "SELECT B.PROD_CLS_ID, B1.PROD_CLS_CODE, B1.PROD_NAME, B1.QTY_DIGIT, B1.SPEC_GRP_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.LOC_ID, B6.LOC_NUM, B6.LOC_NAME, B.LINE_NUM, B.SAT_ID, E.SAT_NUM, B.UNIT_QTY, B.BOX, B.REMARKS, G.UNIT_ID AS BXI_UNIT_ID, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME FROM ((((SAN_BXI B INNER JOIN PROD_CLS B1 ON (B.PROD_CLS_ID = B1.PROD_CLS_ID)) LEFT OUTER JOIN WAREH_LOC B6 ON (B.LOC_ID = B6.LOC_ID))LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID))  LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) ";
    /**
     * Box query over SAN_BOX by BOX_CODE with optional location. It is outer-joined to BOX for
     * that box's class, color, edition, EGN_STR, SAT and BXI_ENABLED flag, so a box code with no
     * BOX row still appears with those columns null.
     */
    private static final String boxSelect = "SELECT B.BOX_CODE, B.LOC_ID, B6.LOC_NUM, B6.LOC_NAME ,B.LINE_NUM, B.BOX, D.BXI_ENABLED, D.PROD_CLS_ID, D.COLOR_ID, D.EDITION, D.EGN_STR, D.SAT_ID FROM ((SAN_BOX B LEFT OUTER JOIN WAREH_LOC B6 ON (B.LOC_ID = B6.LOC_ID))LEFT OUTER JOIN BOX D ON (B.BOX_CODE= D.BOX_CODE))";


    /**
     * Fills record sets with column layout only. Every query ends in WHERE 1 = 2, so each result
     * carries the query's columns and no rows. A null value.value is replaced by four new
     * TransientRecordSets. A caller may pass its own array with null slots to skip those sets.
     * post uses this through the home to shape the nested adjustment notes it builds.
     */
    public boolean getStructure(VariantHolder<Object> value, VariantHolder<String> errMsg)  throws RemoteException
    {
          try {
            if(value.value == null) value.value = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};


            // Slot order is fixed throughout this class: 0 header, 1 details, 2 BXI lines, 3
            // boxes. get, add, modify and post all index the arrays this way.
            RecordSet headers = ((RecordSet[])value.value)[0];
            RecordSet details = ((RecordSet[])value.value)[1];
            RecordSet bxis = ((RecordSet[])value.value)[2];
            RecordSet boxes = ((RecordSet[])value.value)[3];
            // One NamedStatement on the TxUnit connection is re-prepared for each of the four
            // layouts and closed once at the end.
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            if(headers != null)
            {
                ns.prepare("SELECT A.UNIT_ID, A2.UNIT_CODE, A2.UNIT_NAME, A.SAN_NUM, A.DOC_DATE, A.FSCL_DATE, A.WAREH_ID, A31.UNIT_NUM AS WAREH_NUM, A32.UNIT_NAME AS WAREH_NAME, A.FSCL_UNIT_ID, A4.UNIT_CODE AS FSCL_UNIT_CODE, A4.UNIT_NAME AS FSCL_UNIT_NAME, A.LOC_ADOPTED, A.STK_FORM, A.SAD_TYPE, A.TTL_QTY, A.TTL_BOX, A.OPR_ID, A51.PRSNL_NUM AS OPR_NUM, A52.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, A61.PRSNL_NUM AS CHKR_NUM, A62.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.ACCK_ID, A71.PRSNL_NUM AS ACCK_NUM, A72.FULL_NAME AS ACCK_NAME, A.POST_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS FROM (((((((((((SAN A INNER JOIN SYS_UNIT A2 ON (A.UNIT_ID = A2.UNIT_ID)) INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) INNER JOIN SYS_UNIT_OWNER A31 ON (B.WAREH_ID = A31.UNIT_ID AND B.OWNER_ID = A31.OWNER_ID)) INNER JOIN SYS_UNIT A32 ON (A.WAREH_ID = A32.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A4 ON (A.FSCL_UNIT_ID = A4.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A51 ON (A.OPR_ID = A51.PRSNL_ID AND A.UNIT_ID = A51.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A52 ON (A.OPR_ID = A52.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A61 ON (A.CHKR_ID = A61.PRSNL_ID AND A.UNIT_ID = A61.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A62 ON (A.CHKR_ID = A62.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A71 ON (A.ACCK_ID = A71.PRSNL_ID AND A.UNIT_ID = A71.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A72 ON (A.ACCK_ID = A72.PRSNL_ID))  WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), headers);
            }
            if(details != null)
            {
                ns.prepare("SELECT B.PROD_ID, B1.PROD_CODE, B2.PROD_CLS_ID, B2.PROD_CLS_CODE, B2.PROD_NAME, B2.QTY_DIGIT, B1.COLOR_ID, B1.EDITION, B1.SPEC_ID, B2.SPEC_GRP_ID, B.LOC_ID, B6.LOC_NUM, B6.LOC_NAME, B.LINE_NUM, B.ROW_NUM, B.QTY, B.REMARKS FROM (((SAN_DTL B INNER JOIN PRODUCT B1 ON (B.PROD_ID = B1.PROD_ID)) INNER JOIN PROD_CLS B2 ON (B1.PROD_CLS_ID = B2.PROD_CLS_ID)) LEFT OUTER JOIN WAREH_LOC B6 ON (B.LOC_ID = B6.LOC_ID))  WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), details);
            }
            if(bxis != null)
            {
                ns.prepare("SELECT B.PROD_CLS_ID, B1.PROD_CLS_CODE, B1.PROD_NAME, B1.QTY_DIGIT, B1.SPEC_GRP_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.LOC_ID, B6.LOC_NUM, B6.LOC_NAME, B.LINE_NUM, B.SAT_ID, E.SAT_NUM, B.UNIT_QTY, B.BOX, B.REMARKS, G.UNIT_ID AS BXI_UNIT_ID, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME FROM ((((SAN_BXI B INNER JOIN PROD_CLS B1 ON (B.PROD_CLS_ID = B1.PROD_CLS_ID)) LEFT OUTER JOIN WAREH_LOC B6 ON (B.LOC_ID = B6.LOC_ID))LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID))  LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL)))  WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), bxis);
            }
            if(boxes != null)
            {
                ns.prepare("SELECT B.BOX_CODE, B.LOC_ID, B6.LOC_NUM, B6.LOC_NAME ,B.LINE_NUM, B.BOX, D.BXI_ENABLED, D.PROD_CLS_ID, D.COLOR_ID, D.EDITION, D.EGN_STR, D.SAT_ID FROM ((SAN_BOX B LEFT OUTER JOIN WAREH_LOC B6 ON (B.LOC_ID = B6.LOC_ID))LEFT OUTER JOIN BOX D ON (B.BOX_CODE= D.BOX_CODE)) WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), boxes);
            }
            ns.close();
            return true;
         }
        catch (Exception e)
        {
          // Only reads happen here, so failure is reported through errMsg and false and no
          // rollback is marked.
          ExceptionFormat.format(e, errMsg);
          return false;
        }
    }

    /**
     * Loads one note by key {owner, number}. The owner may be a BigDecimal unit id, written
     * straight into the SQL text, or a String unit code, bound as :UNIT_CODE and matched through
     * the A2 unit join. value may be null to test only for existence. Otherwise a null value.value
     * gets four new record sets, and any null slot in a supplied array is skipped.
     */
    public boolean get(Object key, VariantHolder<Object> value, VariantHolder<String> errMsg)  throws RemoteException
    {
          try {
            Object ownerKey = ((Object[])key)[0];
            Object sano = ((Object[])key)[1];
            // The guard on value keeps an existence-only call from allocating sets; the four
            // lookups below then read null for every slot.
            if(value != null && value.value == null) value.value = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};


            RecordSet headers = value != null ? ((RecordSet[])value.value)[0] : null;
            RecordSet details = value != null ? ((RecordSet[])value.value)[1] : null;
            RecordSet bxis = value != null ? ((RecordSet[])value.value)[2] : null;
            RecordSet boxes = value != null ? ((RecordSet[])value.value)[3] : null;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            boolean found = false;

            String sql = "SELECT A.UNIT_ID, A2.UNIT_CODE, A2.UNIT_NAME, A.SAN_NUM, A.DOC_DATE, A.FSCL_DATE, A.WAREH_ID, A31.UNIT_NUM AS WAREH_NUM, A32.UNIT_NAME AS WAREH_NAME, A.FSCL_UNIT_ID, A4.UNIT_CODE AS FSCL_UNIT_CODE, A4.UNIT_NAME AS FSCL_UNIT_NAME, A.LOC_ADOPTED, A.STK_FORM, A.SAD_TYPE, A.TTL_QTY, A.TTL_BOX, A.OPR_ID, A51.PRSNL_NUM AS OPR_NUM, A52.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, A61.PRSNL_NUM AS CHKR_NUM, A62.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.ACCK_ID, A71.PRSNL_NUM AS ACCK_NUM, A72.FULL_NAME AS ACCK_NAME, A.POST_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS FROM (((((((((((SAN A INNER JOIN SYS_UNIT A2 ON (A.UNIT_ID = A2.UNIT_ID)) INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) INNER JOIN SYS_UNIT_OWNER A31 ON (B.WAREH_ID = A31.UNIT_ID AND B.OWNER_ID = A31.OWNER_ID)) INNER JOIN SYS_UNIT A32 ON (A.WAREH_ID = A32.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A4 ON (A.FSCL_UNIT_ID = A4.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A51 ON (A.OPR_ID = A51.PRSNL_ID AND A.UNIT_ID = A51.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A52 ON (A.OPR_ID = A52.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A61 ON (A.CHKR_ID = A61.PRSNL_ID AND A.UNIT_ID = A61.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A62 ON (A.CHKR_ID = A62.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A71 ON (A.ACCK_ID = A71.PRSNL_ID AND A.UNIT_ID = A71.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A72 ON (A.ACCK_ID = A72.PRSNL_ID))  WHERE ";
            if(ownerKey instanceof BigDecimal)
                sql = sql + " A.UNIT_ID = " + ((BigDecimal)ownerKey);
            else
                if(ownerKey instanceof String)
                    sql = sql + " A2.UNIT_CODE = :UNIT_CODE";
            // The number is always bound as :SAN_NUM, after whichever owner clause was chosen
            // above.
            sql = sql + " AND A.SAN_NUM = :SAN_NUM";
            ns.prepare(sql);
            if(ownerKey instanceof String)
                ns.setString("UNIT_CODE", (String)ownerKey);
            ns.setString("SAN_NUM", (String)sano);
            ResultSet rs = ns.executeQuery();
            // With a header set, existence is judged by the loaded row count; without one (value
            // null) it is judged by rs.next(). Child sets are queried only when the header exists,
            // so a missing note leaves them empty rather than filled from some other owner's rows.
            if(headers != null) {
                RecordSetHelper.loadFromResultSet(rs, headers);
                if(headers.recordCount() > 0) {
                    found = true;
                }
            }
            else
                if(rs.next())
                    found = true;
            if(found && details != null) {
                 sql = "SELECT B.PROD_ID, B1.PROD_CODE, B2.PROD_CLS_ID, B2.PROD_CLS_CODE, B2.PROD_NAME, B2.QTY_DIGIT, B1.COLOR_ID, B1.EDITION, B1.SPEC_ID, B2.SPEC_GRP_ID, B.LOC_ID, B6.LOC_NUM, B6.LOC_NAME, B.LINE_NUM, B.ROW_NUM, B.QTY, B.REMARKS FROM (((SAN_DTL B INNER JOIN PRODUCT B1 ON (B.PROD_ID = B1.PROD_ID)) INNER JOIN PROD_CLS B2 ON (B1.PROD_CLS_ID = B2.PROD_CLS_ID)) LEFT OUTER JOIN WAREH_LOC B6 ON (B.LOC_ID = B6.LOC_ID)) ";
            // The detail SQL is passed through DocProductClassSQLExtender with the SAN formula and
            // the aliases B2;B1 before WHERE is appended, so the extended text must still accept a
            // trailing WHERE. B2 and B1 are the class and product aliases in this query.
            sql = DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("SAN"), sql, "B2;B1");
                sql = sql + " WHERE ";
                // Child filters test the child table's own UNIT_ID. The String form uses EXISTS
                // against SYS_UNIT because the child queries have no A2 join to compare UNIT_CODE
                // against.
                if(ownerKey instanceof BigDecimal)
                    sql = sql + "B.UNIT_ID = " + ((BigDecimal)ownerKey);
                else
                    if(ownerKey instanceof String)
                        sql = sql + "EXISTS (SELECT 1 FROM SYS_UNIT WHERE B.UNIT_ID = UNIT_ID AND UNIT_CODE = :UNIT_CODE)";
                sql = sql + " AND B.SAN_NUM = :SAN_NUM ";
                // Details come back ordered by LINE_NUM, then location number, then product code.
                // post re-reads through get and numbers picking lines in this order.
                sql = sql + "ORDER BY B.LINE_NUM, B6.LOC_NUM, B1.PROD_CODE";
                ns.prepare(sql);
                if(ownerKey instanceof String)
                    ns.setString("UNIT_CODE", (String)ownerKey);
                ns.setString("SAN_NUM", (String)sano);
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), details);
            }
            if(found && bxis != null) {
                 sql = "SELECT B.PROD_CLS_ID, B1.PROD_CLS_CODE, B1.PROD_NAME, B1.QTY_DIGIT, B1.SPEC_GRP_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.LOC_ID, B6.LOC_NUM, B6.LOC_NAME, B.LINE_NUM, B.SAT_ID, E.SAT_NUM, B.UNIT_QTY, B.BOX, B.REMARKS, G.UNIT_ID AS BXI_UNIT_ID, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME FROM ((((SAN_BXI B INNER JOIN PROD_CLS B1 ON (B.PROD_CLS_ID = B1.PROD_CLS_ID)) LEFT OUTER JOIN WAREH_LOC B6 ON (B.LOC_ID = B6.LOC_ID))LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID))  LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) ";
            // Only B1 is passed here, since in the BXI query B1 is the class table and there is no
            // product table.
            sql = DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("SAN"), sql, "B1");
                sql = sql + " WHERE ";
                if(ownerKey instanceof BigDecimal)
                    sql = sql + "B.UNIT_ID = " + ((BigDecimal)ownerKey);
                else
                    if(ownerKey instanceof String)
                        sql = sql + "EXISTS (SELECT 1 FROM SYS_UNIT WHERE B.UNIT_ID = UNIT_ID AND UNIT_CODE = :UNIT_CODE)";
                sql = sql + " AND B.SAN_NUM = :SAN_NUM ";
                // BXI lines are ordered by LINE_NUM, location number and class code, matching the
                // detail ordering except that class code replaces product code.
                sql = sql + "ORDER BY B.LINE_NUM, B6.LOC_NUM, B1.PROD_CLS_CODE";
                ns.prepare(sql);
                if(ownerKey instanceof String)
                    ns.setString("UNIT_CODE", (String)ownerKey);
                ns.setString("SAN_NUM", (String)sano);
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), bxis);
            }
            if(found && boxes != null) {
                 sql = "SELECT B.BOX_CODE, B.LOC_ID, B6.LOC_NUM, B6.LOC_NAME ,B.LINE_NUM, B.BOX, D.BXI_ENABLED, D.PROD_CLS_ID, D.COLOR_ID, D.EDITION, D.EGN_STR, D.SAT_ID FROM ((SAN_BOX B LEFT OUTER JOIN WAREH_LOC B6 ON (B.LOC_ID = B6.LOC_ID))LEFT OUTER JOIN BOX D ON (B.BOX_CODE= D.BOX_CODE)) WHERE ";
                if(ownerKey instanceof BigDecimal)
                    sql = sql + "B.UNIT_ID = " + ((BigDecimal)ownerKey);
                else
                    if(ownerKey instanceof String)
                        sql = sql + "EXISTS (SELECT 1 FROM SYS_UNIT WHERE B.UNIT_ID = UNIT_ID AND UNIT_CODE = :UNIT_CODE)";
                sql = sql + " AND B.SAN_NUM = :SAN_NUM ";
                // Boxes are ordered by location number and box code; their LINE_NUM is not part of
                // the ordering.
                sql = sql + "ORDER BY B6.LOC_NUM, B.BOX_CODE";
                ns.prepare(sql);
                if(ownerKey instanceof String)
                    ns.setString("UNIT_CODE", (String)ownerKey);
                ns.setString("SAN_NUM", (String)sano);
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), boxes);
            }
            ns.close();
            // A missing note is not treated as an exception. errMsg gets MSG_DOC_DOES_NOT_EXIST
            // filled with the SAN caption and the number, and false is returned.
            if(!found)
                errMsg.value = MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
                DataModel.getDefault().getCaption("SAN"),
                sano);
            return found;
        }
        catch (Exception e)
        {
          // Unlike the other methods, get rethrows failures as RemoteException. When a state
          // method or post calls it through the home inside its own try, the exception lands in
          // that caller's catch, which formats it and rolls back.
          throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * Returns headers visible to the current session. Rows are limited to notes of the session's
     * OWNER_ID, to permitted warehouses unless the user is admin, and to DOC_DATE on or after the
     * user's starting date when one is set. value.value must already hold a single RecordSet, not
     * the four-slot array. Caller conditions are merged in by ProvideHelper.composeSql using
     * fieldMap.
     */
    public boolean list(Object conditions, VariantHolder<Object> value, VariantHolder<String> errMsg)  throws RemoteException
    {
          try {
            // fieldMap translates the column names a caller uses in conditions into the qualified
            // expressions of the header query. For example, WAREH_NUM becomes A31.UNIT_NUM, so a
            // filter on a joined column hits the right alias.
            HashMap fieldMap = new HashMap();
            fieldMap.put("UNIT_ID", "A.UNIT_ID");
            fieldMap.put("UNIT_CODE", "A2.UNIT_CODE");
            fieldMap.put("UNIT_NAME", "A2.UNIT_NAME");
            fieldMap.put("SAN_NUM", "A.SAN_NUM");
            fieldMap.put("DOC_DATE", "A.DOC_DATE");
            fieldMap.put("FSCL_DATE", "A.FSCL_DATE");
            fieldMap.put("WAREH_ID", "A.WAREH_ID");
            fieldMap.put("WAREH_NUM", "A31.UNIT_NUM");
            fieldMap.put("WAREH_NAME", "A32.UNIT_NAME");
            fieldMap.put("FSCL_UNIT_ID", "A.FSCL_UNIT_ID");
            fieldMap.put("FSCL_UNIT_CODE", "A4.UNIT_CODE");
            fieldMap.put("FSCL_UNIT_NAME", "A4.UNIT_NAME");
            fieldMap.put("LOC_ADOPTED", "A.LOC_ADOPTED");
            fieldMap.put("STK_FORM", "A.STK_FORM");
            fieldMap.put("SAD_TYPE", "A.SAD_TYPE");
            fieldMap.put("TTL_QTY", "A.TTL_QTY");
            fieldMap.put("TTL_BOX", "A.TTL_BOX");
            fieldMap.put("OPR_ID", "A.OPR_ID");
            fieldMap.put("OPR_NUM", "A51.PRSNL_NUM");
            fieldMap.put("OPR_NAME", "A52.FULL_NAME");
            fieldMap.put("OP_TIME", "A.OP_TIME");
            fieldMap.put("CHKR_ID", "A.CHKR_ID");
            fieldMap.put("CHKR_NUM", "A61.PRSNL_NUM");
            fieldMap.put("CHKR_NAME", "A62.FULL_NAME");
            fieldMap.put("CHK_TIME", "A.CHK_TIME");
            fieldMap.put("ACCK_ID", "A.ACCK_ID");
            fieldMap.put("ACCK_NUM", "A71.PRSNL_NUM");
            fieldMap.put("ACCK_NAME", "A72.FULL_NAME");
            fieldMap.put("POST_TIME", "A.POST_TIME");
            fieldMap.put("EFFECTIVE", "A.EFFECTIVE");
            fieldMap.put("PROGRESS", "A.PROGRESS");
            fieldMap.put("SUSPENDED", "A.SUSPENDED");
            fieldMap.put("CANCELLED", "A.CANCELLED");
            fieldMap.put("REMARKS", "A.REMARKS");

            // The base filter always binds the session owner, and later clauses are appended with
            // AND. A non-admin with warehouses 5 and 9 and a starting date gets A.UNIT_ID =
            // :UNIT_ID AND (A.WAREH_ID IN (5,9)) AND (A.DOC_DATE >= ...).
            StringBuffer filter = new StringBuffer("A.UNIT_ID = :UNIT_ID");

            BigDecimal curOwnerKey = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
            VariantHolder isAdmin = new VariantHolder();
            VariantHolder permitedWarehouse = new VariantHolder();
            // examine answers through isAdmin and permitedWarehouse. A false return throws with
            // its own message, which the catch copies back into errMsg.
            if(!suph.examine(null, "STOCK_ADJUSTMENT_NOTE_VIEW", isAdmin, permitedWarehouse, errMsg))
               throw new Exception(errMsg.value);
            if(!((Boolean)isAdmin.value).booleanValue())
            {
                // For non-admins the permitted warehouse keys are BigDecimals written directly
                // into the IN list, comma-separated in array order.
                BigDecimal warehKeys[] = (BigDecimal[])permitedWarehouse.value;
                if(filter.length() > 0)
                  filter.append(" AND ");
                filter.append("(A.WAREH_ID IN (");
                for(int i = 0; i < warehKeys.length; i++)
                {
                    if(i > 0)
                      filter.append(",");
                    filter.append(warehKeys[i]);
                }
                filter.append("))");
            }

            VariantHolder startingDate = new VariantHolder();
            if(!suph.getStartingDate(null, startingDate, errMsg))
                throw new Exception(errMsg.value);
            if(startingDate.value != null)
            {
                if(filter.length() > 0)
                  filter.append(" AND ");
                // The starting date is formatted as yyyyMMdd and converted back by the $STRTODATE$
                // token. Only the calendar day takes part, so notes from any time on that day
                // pass.
                filter.append("(A.DOC_DATE >= $STRTODATE$('" + new SimpleDateFormat("yyyyMMdd").format((Date)startingDate.value) + "'))");
            }

            RecordSet headers = (RecordSet)value.value;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // Rows are ordered by unit code, then note number. The empty arguments leave the other
            // composeSql slots unused, and conditions and fieldMap supply the caller's extra
            // filter.
            ProvideHelper.composeSql(ns,
            "SELECT A.UNIT_ID, A2.UNIT_CODE, A2.UNIT_NAME, A.SAN_NUM, A.DOC_DATE, A.FSCL_DATE, A.WAREH_ID, A31.UNIT_NUM AS WAREH_NUM, A32.UNIT_NAME AS WAREH_NAME, A.FSCL_UNIT_ID, A4.UNIT_CODE AS FSCL_UNIT_CODE, A4.UNIT_NAME AS FSCL_UNIT_NAME, A.LOC_ADOPTED, A.STK_FORM, A.SAD_TYPE, A.TTL_QTY, A.TTL_BOX, A.OPR_ID, A51.PRSNL_NUM AS OPR_NUM, A52.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, A61.PRSNL_NUM AS CHKR_NUM, A62.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.ACCK_ID, A71.PRSNL_NUM AS ACCK_NUM, A72.FULL_NAME AS ACCK_NAME, A.POST_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS FROM (((((((((((SAN A INNER JOIN SYS_UNIT A2 ON (A.UNIT_ID = A2.UNIT_ID)) INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) INNER JOIN SYS_UNIT_OWNER A31 ON (B.WAREH_ID = A31.UNIT_ID AND B.OWNER_ID = A31.OWNER_ID)) INNER JOIN SYS_UNIT A32 ON (A.WAREH_ID = A32.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A4 ON (A.FSCL_UNIT_ID = A4.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A51 ON (A.OPR_ID = A51.PRSNL_ID AND A.UNIT_ID = A51.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A52 ON (A.OPR_ID = A52.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A61 ON (A.CHKR_ID = A61.PRSNL_ID AND A.UNIT_ID = A61.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A62 ON (A.CHKR_ID = A62.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A71 ON (A.ACCK_ID = A71.PRSNL_ID AND A.UNIT_ID = A71.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A72 ON (A.ACCK_ID = A72.PRSNL_ID)) ", 
          filter.toString(), "", "", "A2.UNIT_CODE, A.SAN_NUM", conditions, fieldMap);
            // UNIT_ID is bound after composeSql because the composed filter is what names
            // :UNIT_ID.
            ns.setBigDecimal("UNIT_ID", curOwnerKey);
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), headers);
            ns.close();
            return true;
        }
        catch (Exception e)
        {
          ExceptionFormat.format(e, errMsg);
          return false;
        }
    }

    /**
     * Inserts a new note from four DeltaRecordSets in slot order. The header delta must hold
     * exactly one record in state 1; detail, BXI and box deltas may be empty. The owner always
     * comes from the session, not from key. The number is key[1] when given, or a SAN_NUM
     * reference fetched for the owner. newKey receives {owner, number}, and a non-null returnValue
     * receives the changes after defaults and totals are filled in.
     */
    public boolean add(Object key, Object changes, VariantHolder<Object> newKey, VariantHolder<Object> returnValue, VariantHolder<String> errMsg)  throws RemoteException
    {
          try {
            DeltaRecordSet headerChanges = ((DeltaRecordSet[])changes)[0];
            DeltaRecordSet detailChanges = ((DeltaRecordSet[])changes)[1];
            DeltaRecordSet bxiChanges = ((DeltaRecordSet[])changes)[2];
            DeltaRecordSet boxChanges = ((DeltaRecordSet[])changes)[3];
            // Both checks throw a bare IllegalArgumentException, which the catch turns into errMsg
            // and a rollback. Two headers, no header, or a header in a state other than 1 are
            // refused before anything is written.
            if(headerChanges.recordCount() != 1)
                throw new IllegalArgumentException();
            if(headerChanges.getState(0) != 1)
                throw new IllegalArgumentException();

            BigDecimal ownerKey = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            // The warehouse on the new header decides which STOCK_ADJUSTMENT_NOTE_ADD permission
            // applies.
            BigDecimal accKey = headerChanges.getNewRecord(0).getField("WAREH_ID").getNumber();

            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
            if(!suph.validate(null, "STOCK_ADJUSTMENT_NOTE_ADD", accKey, errMsg))
                throw new Exception(errMsg.value);

            Object keyValidator = null;
          // key may be null, or carry a null number. Only a non-null key[1] is reused as the note
          // number; otherwise SysRefNumberHome supplies one.
          boolean existedKey = (key != null && ((Object[])key)[1] != null);
          if(existedKey) {
                 keyValidator = (String)((Object[])key)[1];
          }
          else {
            SysRefNumberHome srnh = WaiterFactory.getWaiter(SysRefNumberHome.class);
            // Obtains a SAN_NUM reference for the session owner, called with the argument 1.
            keyValidator = (String)srnh.fetch("SAN_NUM", ownerKey, 1);
          }
            newKey.value = new Object[] { ownerKey, keyValidator };

            SysInformationHome sih = WaiterFactory.getWaiter(SysInformationHome.class);
            Date now = sih.now();

            // Server time fills a blank DOC_DATE, and a blank FSCL_DATE then takes DOC_DATE. The
            // order matters: a note sent with both blank gets both set to the server date.
            if(headerChanges.getNewRecord(0).getField("DOC_DATE").isNull())
                headerChanges.getNewRecord(0).getField("DOC_DATE").setDate(now);
            if(headerChanges.getNewRecord(0).getField("FSCL_DATE").isNull())
                headerChanges.getNewRecord(0).getField("FSCL_DATE").setDate(headerChanges.getNewRecord(0).getField("DOC_DATE").getDate());
            // Operator fields always come from the session, overwriting whatever the client sent.
            headerChanges.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            headerChanges.getNewRecord(0).getField("OPR_NUM").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
            headerChanges.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            headerChanges.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            // A new note always starts not effective, at PROGRESS PG, not suspended, not cancelled
            // and with zero totals. The totals are recomputed below from the saved lines.
            headerChanges.getNewRecord(0).getField("EFFECTIVE").setString("F");
            headerChanges.getNewRecord(0).getField("PROGRESS").setString("PG");
            headerChanges.getNewRecord(0).getField("SUSPENDED").setString("F");
            headerChanges.getNewRecord(0).getField("CANCELLED").setString("F");
            headerChanges.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
            headerChanges.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
            // One ResolveHelper is reused for all four tables. Option 1 and foreignKeyValues
            // {UNIT_ID, SAN_NUM} stay set for the child saves, while table, omitFields and
            // listener are switched per table.
            ResolveHelper resolveHelper = new ResolveHelper();
            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.table = "SAN";
            resolveHelper.option = 1;
            HashMap h = new HashMap();
            h.put("UNIT_ID", ownerKey);
            h.put("SAN_NUM", keyValidator);
            resolveHelper.foreignKeyValues = h;
            // Checker and posting columns are left out, so a new note cannot arrive already
            // checked or posted.
            resolveHelper.omitFields = new String[] {"CHKR_ID", "CHK_TIME", "ACCK_ID", "POST_TIME"};
            resolveHelper.save(headerChanges);
            if(detailChanges.recordCount() > 0)
            {
                resolveHelper.table = "SAN_DTL";
                resolveHelper.omitFields = null;
                resolveHelper.save(detailChanges);
                // After the lines are saved, the helper aggregates QTY into TTL_QTY for SAN. The
                // result's first element is copied into the header delta so the returned header
                // carries the total.
                ResolveHelper.Aggregate aggregate[] = new ResolveHelper.Aggregate[1];
                aggregate[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
                Object summary[] = resolveHelper.aggregate(aggregate, "SAN");
                if(headerChanges.recordCount() == 1)
                    headerChanges.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal)summary[0]);
            }
            if(bxiChanges.recordCount() > 0)
            {
                resolveHelper.table = "SAN_BXI";
                resolveHelper.omitFields = null;
                EigenStringHome esh = WaiterFactory.getWaiter(EigenStringHome.class);
                // The EigenStringHome listener is attached only while BXI lines are saved and
                // detached straight after, so box lines are saved without it.
                resolveHelper.listener = esh.getResolveListener();
                resolveHelper.save(bxiChanges);
                resolveHelper.listener = null;
                // STK_FORM decides which lines count toward TTL_BOX: SAN_BOX BOX for BULK_BOXED,
                // SAN_BXI BOX for any other form. For example, an ASSORTED_BOXED note with BXI
                // boxes 3 and 2 gets TTL_BOX 5 even if it also has box lines. The header must
                // carry STK_FORM whenever BXI or box lines are sent.
                if(!headerChanges.getNewRecord(0).getField("STK_FORM").getString().equals(StockForm.BULK_BOXED))
                {
                    ResolveHelper.Aggregate aggregate[] = new ResolveHelper.Aggregate[1];
                    aggregate[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX");
                    Object summary[] = resolveHelper.aggregate(aggregate, "SAN");
                    if(headerChanges.recordCount() == 1)
                        headerChanges.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal)summary[0]);
                }
            }
            if(boxChanges.recordCount() > 0)
            {
                resolveHelper.table = "SAN_BOX";
                resolveHelper.omitFields = null;
                resolveHelper.save(boxChanges);
                if(headerChanges.getNewRecord(0).getField("STK_FORM").getString().equals(StockForm.BULK_BOXED))
                {
                    ResolveHelper.Aggregate aggregate[] = new ResolveHelper.Aggregate[1];
                    aggregate[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX");
                    Object summary[] = resolveHelper.aggregate(aggregate, "SAN");
                    if(headerChanges.recordCount() == 1)
                        headerChanges.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal)summary[0]);
                }
            }

            if(returnValue != null)
            {
              // The returned deltas come from the header and line deltas after defaults and totals
              // are set, in the usual four-slot order.
              DeltaRecordSet returningDelta[] = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
              RecordSetHelper.saveToDeltaRecordSet(headerChanges, returningDelta[0]);
              RecordSetHelper.saveToDeltaRecordSet(detailChanges, returningDelta[1]);
              RecordSetHelper.saveToDeltaRecordSet(bxiChanges, returningDelta[2]);
              RecordSetHelper.saveToDeltaRecordSet(boxChanges, returningDelta[3]);
              returnValue.value = returningDelta;
            }
          // The hooks registered under this class's name plus .add run last with the new key,
          // inside the same transaction. An exception from a hook reaches the catch and undoes the
          // insert.
          WedgeManager.run(StockAdjustmentNoteWaiter.class.getName() + ".add", newKey.value);
            return true;
        }
        catch (Exception e)
        {
          ExceptionFormat.format(e, errMsg);
          // setRollback marks the shared transaction so partial inserts are undone, while the
          // method itself reports false instead of throwing.
          TxUnit.setRollback();
          return false;
        }
    }

    /**
     * Applies edits to a note still at PG that is neither suspended nor cancelled. The header
     * delta may be empty when only lines change, or hold one record in state 2. When newKey
     * carries a different {owner, number} from key, the note and its three child tables are
     * re-keyed first, and everything after works on the new key. The resulting owner must equal
     * the session's OWNER_ID.
     */
    public boolean modify(Object key, Object changes, VariantHolder<Object> newKey, VariantHolder<Object> returnValue, VariantHolder<String> errMsg)  throws RemoteException
    {
          try {
          DeltaRecordSet headerChanges = ((DeltaRecordSet[])changes)[0];
          DeltaRecordSet detailChanges = ((DeltaRecordSet[])changes)[1];
          DeltaRecordSet bxiChanges = ((DeltaRecordSet[])changes)[2];
          DeltaRecordSet boxChanges = ((DeltaRecordSet[])changes)[3];
        // More than one header, or one header not in state 2, is refused before any database work.
        if(headerChanges.recordCount() > 1 || (headerChanges.recordCount() == 1 && headerChanges.getState(0) != 2))
          throw new IllegalArgumentException();

          ResolveHelper resolveHelper = new ResolveHelper();
          resolveHelper.db = TxUnit.getConnection();
            // A null newKey means the key is unchanged. newKey.value is set to key so later code
            // reads the key from one place.
            if(newKey.value == null)
                newKey.value = key;
            else
            {
                BigDecimal key0 = (BigDecimal)((Object[])newKey.value)[0];
                String key1 = (String)((Object[])newKey.value)[1];
            // The owner is compared with compareTo, which ignores BigDecimal scale, so 5 and 5.0
            // count as the same owner. The number is compared exactly.
            if(((BigDecimal)((Object[])key)[0]).compareTo(key0) != 0 || !((String)((Object[])key)[1]).equals(key1))
                {
                    resolveHelper.table = "SAN";
                    resolveHelper.childTables = new String[]{"SAN_DTL", "SAN_BXI", "SAN_BOX"};
                    // changeKey runs before the owner check, the permission check and the state
                    // lock. If any of those fails, setRollback in the catch undoes the re-key.
                    resolveHelper.changeKey(key, newKey.value);
                    resolveHelper.childTables = null;
                }
            }
            BigDecimal ownerKey = (BigDecimal)((Object[])newKey.value)[0];
            String keyValidator = (String)((Object[])newKey.value)[1];
            Object curOwnerKey = WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            // Editing is allowed only within the session's own unit; a mismatch throws and rolls
            // back.
            if(!curOwnerKey.equals(ownerKey))
                throw new IllegalArgumentException();
            // Warehouse and stock form come from the edited header when one is present, otherwise
            // from the stored note. If no stored row is found, both stay null.
            BigDecimal accKey = null;
            String stkForm = null;
            if(headerChanges.recordCount() == 1)
            {
                accKey = headerChanges.getNewRecord(0).getField("WAREH_ID").getNumber();
                stkForm = headerChanges.getNewRecord(0).getField("STK_FORM").getString();
            }
            else
            {
                NamedStatement docNs = new NamedStatement(TxUnit.getConnection());
                docNs.prepare("SELECT WAREH_ID, STK_FORM FROM SAN WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM");
                docNs.setBigDecimal("UNIT_ID", ownerKey);
                docNs.setString("SAN_NUM", keyValidator);
                ResultSet docRS = docNs.executeQuery();
                if(docRS.next())
                {
                    accKey = docRS.getBigDecimal("WAREH_ID");
                    stkForm = docRS.getString("STK_FORM");
                }
                docRS.close();
                docNs.close();
            }
            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
            if(!suph.validate(null, "STOCK_ADJUSTMENT_NOTE_MODIFY", accKey, errMsg))
                throw new Exception(errMsg.value);

          //锁定单据并校验其状态
          NamedStatement ns = new NamedStatement(TxUnit.getConnection());
          // Nothing changes, but exactly one row must match. This proves the note exists, is at
          // PG, and is neither suspended nor cancelled before any line is written.
          ns.prepare("UPDATE SAN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
          ns.setBigDecimal("UNIT_ID", ownerKey);
          ns.setString("SAN_NUM", keyValidator);
          ns.setString("PROGRESS", "PG");
          ns.setString("SUSPENDED", "F");
          ns.setString("CANCELLED", "F");
          if(ns.executeUpdate() != 1)
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                    DataModel.getDefault().getCaption("SAN"),
                    keyValidator));

          SysInformationHome sih = WaiterFactory.getWaiter(SysInformationHome.class);
          Date now = sih.now();

            // Dates and operator are refreshed only when a header record was sent. A blank
            // DOC_DATE again becomes server time, with FSCL_DATE following it, and the operator
            // becomes the session user.
            if(headerChanges.recordCount() == 1)
            {
            if(headerChanges.getNewRecord(0).getField("DOC_DATE").isNull())
                headerChanges.getNewRecord(0).getField("DOC_DATE").setDate(now);
            if(headerChanges.getNewRecord(0).getField("FSCL_DATE").isNull())
                headerChanges.getNewRecord(0).getField("FSCL_DATE").setDate(headerChanges.getNewRecord(0).getField("DOC_DATE").getDate());
            headerChanges.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            headerChanges.getNewRecord(0).getField("OPR_NUM").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
            headerChanges.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            headerChanges.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            }
            resolveHelper.table = "SAN";
            resolveHelper.option = 1;
            HashMap h = new HashMap();
            h.put("UNIT_ID", ownerKey);
            h.put("SAN_NUM", keyValidator);
            resolveHelper.foreignKeyValues = h;
            // On top of the checker and posting columns, the state columns EFFECTIVE, PROGRESS,
            // SUSPENDED and CANCELLED are omitted, so modify cannot change state that the
            // transition methods own.
            resolveHelper.omitFields = new String[] {"CHKR_ID", "CHK_TIME", "ACCK_ID", "POST_TIME", "EFFECTIVE", "PROGRESS", "SUSPENDED", "CANCELLED"};
            resolveHelper.save(headerChanges);
            if(detailChanges.recordCount() > 0)
            {
                resolveHelper.table = "SAN_DTL";
                resolveHelper.omitFields = null;
                resolveHelper.save(detailChanges);
                ResolveHelper.Aggregate aggregate[] = new ResolveHelper.Aggregate[1];
                aggregate[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
                Object summary[] = resolveHelper.aggregate(aggregate, "SAN");
                // TTL_QTY is copied back only when a header record was sent; otherwise only the
                // stored header is updated by the aggregate.
                if(headerChanges.recordCount() == 1)
                    headerChanges.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal)summary[0]);
            }
            if(bxiChanges.recordCount() > 0)
            {
                resolveHelper.table = "SAN_BXI";
                resolveHelper.omitFields = null;
                EigenStringHome esh = WaiterFactory.getWaiter(EigenStringHome.class);
                resolveHelper.listener = esh.getResolveListener();
                resolveHelper.save(bxiChanges);
                resolveHelper.listener = null;
                // stkForm is the header's value or the stored one, so the TTL_BOX rule follows the
                // same BULK_BOXED split as add.
                if(!stkForm.equals(StockForm.BULK_BOXED))
                {
                    ResolveHelper.Aggregate aggregate[] = new ResolveHelper.Aggregate[1];
                    aggregate[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX");
                    Object summary[] = resolveHelper.aggregate(aggregate, "SAN");
                    if(headerChanges.recordCount() == 1)
                        headerChanges.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal)summary[0]);
                }
            }
            if(boxChanges.recordCount() > 0)
            {
                resolveHelper.table = "SAN_BOX";
                resolveHelper.omitFields = null;
                resolveHelper.save(boxChanges);
                if(stkForm.equals(StockForm.BULK_BOXED))
                {
                    ResolveHelper.Aggregate aggregate[] = new ResolveHelper.Aggregate[1];
                    aggregate[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX");
                    Object summary[] = resolveHelper.aggregate(aggregate, "SAN");
                    if(headerChanges.recordCount() == 1)
                        headerChanges.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal)summary[0]);
                }
            }

          // The modify hooks receive the key as passed in, which is the key before any re-key.
          WedgeManager.run(StockAdjustmentNoteWaiter.class.getName() + ".modify", key);

            if(returnValue != null)
            {
              DeltaRecordSet returningDelta[] = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
              RecordSetHelper.saveToDeltaRecordSet(headerChanges, returningDelta[0]);
              RecordSetHelper.saveToDeltaRecordSet(detailChanges, returningDelta[1]);
              RecordSetHelper.saveToDeltaRecordSet(bxiChanges, returningDelta[2]);
              RecordSetHelper.saveToDeltaRecordSet(boxChanges, returningDelta[3]);
              returnValue.value = returningDelta;
            }

            return true;
        }
        catch (Exception e)
        {
          ExceptionFormat.format(e, errMsg);
          TxUnit.setRollback();
          return false;
        }
    }

    /**
     * Deletes a note of the session's owner that is at PG or CN and neither suspended nor
     * cancelled. Its SAN_DTL, SAN_BXI and SAN_BOX rows go with it, and an audit entry is written
     * afterwards.
     */
    public boolean remove(Object key, VariantHolder<String> errMsg)  throws RemoteException
    {
          try {
            BigDecimal ownerKey = (BigDecimal)((Object[])key)[0];
            String keyValidator = (String)((Object[])key)[1];

            Object curOwnerKey = WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            // The key's owner must equal the session's OWNER_ID before any row is touched.
            if(!curOwnerKey.equals(ownerKey))
                throw new IllegalArgumentException();

            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
          NamedStatement ns = new NamedStatement(TxUnit.getConnection());
          // The unchanged update gates the state: exactly one row must match before anything is
          // deleted. A CK or PS note, or a suspended or cancelled one, is refused.
          ns.prepare("UPDATE SAN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
          ns.setBigDecimal("UNIT_ID", ownerKey);
          ns.setString("SAN_NUM", keyValidator);
          ns.setString("PROG_1", "PG");
          ns.setString("PROG_2", "CN");
          ns.setString("SUSPENDED", "F");
          ns.setString("CANCELLED", "F");
          if(ns.executeUpdate() != 1)
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                    DataModel.getDefault().getCaption("SAN"),
                    keyValidator));

          // The warehouse is read after the gate because delete permission is per warehouse. The
          // row is known to exist because the update matched it.
          ns.prepare("SELECT WAREH_ID  FROM SAN WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM");
          ns.setBigDecimal("UNIT_ID", ownerKey);
          ns.setString("SAN_NUM", keyValidator);
          ResultSet accRS = ns.executeQuery();
          accRS.next();
          BigDecimal accKey = accRS.getBigDecimal("WAREH_ID");
          accRS.close();
            if(!suph.validate(null, "STOCK_ADJUSTMENT_NOTE_DELETE", accKey, errMsg))
                throw new Exception(errMsg.value);

            ResolveHelper resolveHelper = new ResolveHelper();
          resolveHelper.db = TxUnit.getConnection();
          resolveHelper.table = "SAN";
            resolveHelper.childTables = new String[] {"SAN_DTL", "SAN_BXI", "SAN_BOX"};
          // removeByKey is given the SAN table and the three child tables, so header and lines are
          // removed under the same key.
          resolveHelper.removeByKey(key);

            // The audit brief pairs the session's OWNER_CODE with the note number.
            Object brief[] = {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), keyValidator};
            SysAuditHome sah = WaiterFactory.getWaiter(SysAuditHome.class);
            sah.audit(ownerKey, "STOCK_ADJUSTMENT_NOTE_DELETE", brief);

            return true;
        }
        catch (Exception e)
        {
          ExceptionFormat.format(e, errMsg);
          TxUnit.setRollback();
          return false;
        }
    }

    /**
     * Moves PG to CN and applies confirmation rules read from system parameters: a global-edition
     * guard, optional removal of zero lines, an optional empty-note refusal, and a
     * BXI-against-detail check for assorted forms. The note's fiscal unit is reset to the
     * warehouse's. If value is not null, the note is re-read through the home into it.
     */
    public boolean confirm(Object key, VariantHolder<Object> value, VariantHolder<String> errMsg)  throws RemoteException
    {
          try {
            BigDecimal ownerKey = (BigDecimal)((Object[])key)[0];
            String keyValidator = (String)((Object[])key)[1];

            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
          NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare("UPDATE SAN SET PROGRESS = :NEW_PROGRESS\t" +
              "WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
          ns.setBigDecimal("UNIT_ID", ownerKey);
          ns.setString("SAN_NUM", keyValidator);
          ns.setString("PROGRESS", "PG");
          ns.setString("SUSPENDED", "F");
          ns.setString("CANCELLED", "F");
          ns.setString("NEW_PROGRESS", "CN");
          // Zero rows updated means the note was missing, not at PG, suspended or cancelled. The
          // error names SAN and the number.
          if(ns.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                    DataModel.getDefault().getCaption("SAN"),
                    keyValidator));

          // FSCL_UNIT_ID is taken from the WAREH row (B), not from the note, and written back onto
          // the note further down.
          ns.prepare("SELECT A.WAREH_ID, A.STK_FORM, B.FSCL_UNIT_ID FROM SAN A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.SAN_NUM = :SAN_NUM");
          ns.setBigDecimal("UNIT_ID", ownerKey);
          ns.setString("SAN_NUM", keyValidator);
          ResultSet docRS = ns.executeQuery();
          // next() is not tested because the guarded update has already proved the row exists.
          docRS.next();
          BigDecimal accKey = docRS.getBigDecimal("WAREH_ID");
          String stkForm = docRS.getString("STK_FORM");
          BigDecimal clientKey = docRS.getBigDecimal("FSCL_UNIT_ID");

             // The BXI-against-detail check applies only to the ASSORTED_BOXED and ASSORTED forms.
             boolean bxiEnabled = (stkForm.equals(StockForm.ASSORTED_BOXED) ||
               stkForm.equals(StockForm.ASSORTED));
          docRS.close();
          // The permission test runs after the state change. A refusal throws, and setRollback in
          // the catch returns the note to PG.
          if(!suph.validate(null, "STOCK_ADJUSTMENT_NOTE_CONFIRM", accKey, errMsg))
            throw new Exception(errMsg.value);
          SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);
          String edition = sph.getValue("PRODUCT_GLOBAL_EDITION");
          // When PRODUCT_GLOBAL_EDITION is non-empty, any detail line whose product carries that
          // edition blocks confirmation. For example, two lines with edition E while the parameter
          // is E give CNT 2 and the error.
          if(edition.length() > 0)
          {
                ns.prepare("SELECT COUNT(*) AS CNT FROM SAN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.SAN_NUM = :SAN_NUM AND B.EDITION = :EDITION");
                ns.setBigDecimal("UNIT_ID", ownerKey);
                ns.setString("SAN_NUM", keyValidator);
                ns.setString("EDITION", edition);
                ResultSet rs = ns.executeQuery();
                if(rs.next() && (rs.getInt("CNT") > 0))
                  throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
                                DataModel.getDefault().getCaption("SAN"),
                                keyValidator));
          }
            // Both switches are looked up with the key SAN in pattern tables held by the two
            // parameters, then read as boolean strings.
            boolean clearZero = BoolStr.getBoolean(new PatternedCodeTable(sph.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED")).get(new String[]{"SAN"}, null));
            boolean emptyCheck = BoolStr.getBoolean(new PatternedCodeTable(sph.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED")).get(new String[]{"SAN"}, null));
            if(clearZero)
            {
                // Zero-quantity detail lines and zero-box BXI lines are deleted before the empty
                // check. With both switches on, a note holding only zero lines therefore fails
                // that check.
                ns.prepare("DELETE FROM SAN_DTL WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM AND QTY = 0");
                ns.setBigDecimal("UNIT_ID", ownerKey);
                ns.setString("SAN_NUM", keyValidator);
                ns.executeUpdate();
                ns.prepare("DELETE FROM SAN_BXI WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM AND BOX = 0");
                ns.setBigDecimal("UNIT_ID", ownerKey);
                ns.setString("SAN_NUM", keyValidator);
                ns.executeUpdate();
            }
            if(emptyCheck)
            {
                // Only SAN_DTL is counted, so BXI and box lines alone do not make a note
                // non-empty.
                ns.prepare("SELECT COUNT(*) AS CNT FROM SAN_DTL WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM");
                ns.setBigDecimal("UNIT_ID", ownerKey);
                ns.setString("SAN_NUM", keyValidator);
                ResultSet rs = ns.executeQuery();
                if(!rs.next() || (rs.getInt("CNT") == 0))
                {
                    errMsg.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                        DataModel.getDefault().getCaption("SAN"),
                        keyValidator);
                    throw new Exception(errMsg.value);
                }
                rs.close();
            }
            // This write always runs, so after confirm the note's fiscal unit equals the
            // warehouse's, whatever was entered.
            ns.prepare("UPDATE SAN SET FSCL_UNIT_ID = :FSCL_UNIT_ID WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM");
            ns.setBigDecimal("FSCL_UNIT_ID", clientKey);
            ns.setBigDecimal("UNIT_ID", ownerKey);
            ns.setString("SAN_NUM", keyValidator);
            ns.executeUpdate();
            if(bxiEnabled)
            {
                // DocumentChecker receives the BXI and detail tables, the key columns UNIT_ID and
                // SAN_NUM with this note's values, LOC_ID as the shared column, and BOX on the BXI
                // side against QTY on the detail side.
                DocumentChecker.checkBxiAgainstDetail(
                TxUnit.getConnection(),
                "SAN_BXI", "SAN_DTL",
                new String[]{"UNIT_ID", "SAN_NUM",},
                new Object[]{ownerKey, keyValidator,},
                new String[]{"LOC_ID"},
                new String[]{"BOX"},
                new String[]{"QTY"});
            }
            // Confirm hooks run before the broadcast. If a hook throws, no message goes out and
            // the confirmation rolls back.
            WedgeManager.run(StockAdjustmentNoteWaiter.class.getName() + ".confirm", key);

            SysMessageHome smh = WaiterFactory.getWaiter(SysMessageHome.class);
            // The broadcast carries owner, warehouse, the number as its argument, and a
            // UNIT_ID=...;SAN_NUM=... locator string.
            smh.broadcast("STOCK_ADJUSTMENT_NOTE_CONFIRMED", ownerKey, accKey, new Object[]{keyValidator}, "UNIT_ID=" + ownerKey + ";SAN_NUM=" + keyValidator);


            if(value == null)
              return true;
            else
            {
              // The refresh goes through the home rather than calling get directly. A false from
              // get becomes this method's result; in that case no rollback is marked.
              StockAdjustmentNoteHome gnh = WaiterFactory.getWaiter(StockAdjustmentNoteHome.class);
              return gnh.get(key, value, errMsg);
            }
        }
        catch (Exception e)
        {
          ExceptionFormat.format(e, errMsg);
          TxUnit.setRollback();
          return false;
        }
    }

    /**
     * Returns a CN note to PG so it can be edited again. Only the guarded state change and the
     * REDO permission on the note's warehouse apply; there are no parameters, hooks, broadcasts or
     * audit.
     */
    public boolean redo(Object key, VariantHolder<Object> value, VariantHolder<String> errMsg)  throws RemoteException
    {
          try {
            BigDecimal ownerKey = (BigDecimal)((Object[])key)[0];
            String keyValidator = (String)((Object[])key)[1];

            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
          NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare("UPDATE SAN SET PROGRESS = :NEW_PROGRESS\t" +
              "WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
          ns.setBigDecimal("UNIT_ID", ownerKey);
          ns.setString("SAN_NUM", keyValidator);
          ns.setString("PROGRESS", "CN");
          ns.setString("SUSPENDED", "F");
          ns.setString("CANCELLED", "F");
          ns.setString("NEW_PROGRESS", "PG");
          // Zero rows means the note was not at CN, or was suspended or cancelled.
          if(ns.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                    DataModel.getDefault().getCaption("SAN"),
                    keyValidator));

          ns.prepare("SELECT WAREH_ID FROM SAN WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM");
          ns.setBigDecimal("UNIT_ID", ownerKey);
          ns.setString("SAN_NUM", keyValidator);
          ResultSet accRS = ns.executeQuery();
          // The guarded update has already proved the row exists, so next() is not tested.
          accRS.next();
          BigDecimal accKey = accRS.getBigDecimal("WAREH_ID");
          ns.close();
             if(!suph.validate(null, "STOCK_ADJUSTMENT_NOTE_REDO", accKey, errMsg))
                throw new Exception(errMsg.value);

            if(value == null)
              return true;
            else
            {
              StockAdjustmentNoteHome gnh = WaiterFactory.getWaiter(StockAdjustmentNoteHome.class);
              return gnh.get(key, value, errMsg);
            }
        }
        catch (Exception e)
        {
          ExceptionFormat.format(e, errMsg);
          TxUnit.setRollback();
          return false;
        }
    }

    /**
     * Moves CN to CK, stamping CHKR_ID with the session user and CHK_TIME with server time in the
     * same guarded update. The account book must then accept the note's fiscal date for its owner.
     */
    public boolean check(Object key, VariantHolder<Object> value, VariantHolder<String> errMsg)  throws RemoteException
    {
          try {
            BigDecimal ownerKey = (BigDecimal)((Object[])key)[0];
            String keyValidator = (String)((Object[])key)[1];

            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
          NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare("UPDATE SAN SET PROGRESS = :NEW_PROGRESS,  CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME " +
              "WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
          ns.setBigDecimal("UNIT_ID", ownerKey);
          ns.setString("SAN_NUM", keyValidator);
          ns.setString("PROGRESS", "CN");
          ns.setString("SUSPENDED", "F");
          ns.setString("CANCELLED", "F");
          ns.setString("NEW_PROGRESS", "CK");

            ns.setBigDecimal("CHKR_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            SysInformationHome sih = WaiterFactory.getWaiter(SysInformationHome.class);
            // Server time from SysInformationHome is used here, as for every timestamp in this
            // class.
            ns.setTimestamp("CHK_TIME", new Timestamp(sih.now().getTime()));
          if(ns.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                    DataModel.getDefault().getCaption("SAN"),
                    keyValidator));

          ns.prepare("SELECT FSCL_DATE, WAREH_ID FROM SAN WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM");
          ns.setBigDecimal("UNIT_ID", ownerKey);
          ns.setString("SAN_NUM", keyValidator);
          ResultSet docRS = ns.executeQuery();
          docRS.next();
            java.sql.Date fsclDate = docRS.getDate("FSCL_DATE");
            BigDecimal accKey = docRS.getBigDecimal("WAREH_ID");
          docRS.close();
          ns.close();
            if(!suph.validate(null, "STOCK_ADJUSTMENT_NOTE_CHECK", accKey, errMsg))
                throw new Exception(errMsg.value);

            AccountBookHome abh = WaiterFactory.getWaiter(AccountBookHome.class);
            VariantHolder bookKey = new VariantHolder();
          // precheck is given the owner and FSCL_DATE. A false return throws, which rolls back the
          // state change and the checker stamp.
          if(!abh.precheck(ownerKey, fsclDate, bookKey, errMsg))
                throw new Exception(errMsg.value);

          // Broadcast and audit happen only after the permission and book checks pass.
          SysMessageHome smh = WaiterFactory.getWaiter(SysMessageHome.class);
          smh.broadcast("STOCK_ADJUSTMENT_NOTE_CHECKED", ownerKey, accKey, new Object[]{keyValidator}, "UNIT_ID=" + ownerKey + ";SAN_NUM=" + keyValidator);

            Object brief[] = {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), keyValidator};
            SysAuditHome sah = WaiterFactory.getWaiter(SysAuditHome.class);
            sah.audit(ownerKey, "STOCK_ADJUSTMENT_NOTE_CHECK", brief);

            if(value == null)
              return true;
            else
            {
              StockAdjustmentNoteHome gnh = WaiterFactory.getWaiter(StockAdjustmentNoteHome.class);
              return gnh.get(key, value, errMsg);
            }
        }
        catch (Exception e)
        {
          ExceptionFormat.format(e, errMsg);
          TxUnit.setRollback();
          return false;
        }
    }

    /**
     * Reverses check: CK goes back to CN, and the checker and check time are cleared in the same
     * guarded update. Permission is checked and an audit written afterwards; there is no
     * broadcast.
     */
    public boolean uncheck(Object key, VariantHolder<Object> value, VariantHolder<String> errMsg)  throws RemoteException
    {
          try {
            BigDecimal ownerKey = (BigDecimal)((Object[])key)[0];
            String keyValidator = (String)((Object[])key)[1];

            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
          NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare("UPDATE SAN SET PROGRESS = :NEW_PROGRESS, CHKR_ID = NULL, CHK_TIME = NULL " +
              "WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
          ns.setBigDecimal("UNIT_ID", ownerKey);
          ns.setString("SAN_NUM", keyValidator);
          ns.setString("PROGRESS", "CK");
          ns.setString("SUSPENDED", "F");
          ns.setString("CANCELLED", "F");
          ns.setString("NEW_PROGRESS", "CN");
          // Zero rows means the note was not at CK, or was suspended or cancelled.
          if(ns.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                    DataModel.getDefault().getCaption("SAN"),
                    keyValidator));

          ns.prepare("SELECT WAREH_ID FROM SAN WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM");
          ns.setBigDecimal("UNIT_ID", ownerKey);
          ns.setString("SAN_NUM", keyValidator);
          ResultSet accRS = ns.executeQuery();
          accRS.next();
          BigDecimal accKey = accRS.getBigDecimal("WAREH_ID");
          ns.close();
            if(!suph.validate(null, "STOCK_ADJUSTMENT_NOTE_UNCHECK", accKey, errMsg))
                throw new Exception(errMsg.value);

            Object brief[] = {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), keyValidator};
            SysAuditHome sah = WaiterFactory.getWaiter(SysAuditHome.class);
            sah.audit(ownerKey, "STOCK_ADJUSTMENT_NOTE_UNCHECK", brief);

            if(value == null)
              return true;
            else
            {
              StockAdjustmentNoteHome gnh = WaiterFactory.getWaiter(StockAdjustmentNoteHome.class);
              return gnh.get(key, value, errMsg);
            }
        }
        catch (Exception e)
        {
          ExceptionFormat.format(e, errMsg);
          TxUnit.setRollback();
          return false;
        }
    }

    /**
     * Sets SUSPENDED to T for a note at any progress except PS that is neither suspended nor
     * cancelled, so even a checked note can be suspended. Every other guarded transition here
     * requires SUSPENDED = F, so a suspended note is frozen until resume.
     */
    public boolean suspend(Object key, VariantHolder<Object> value, VariantHolder<String> errMsg)  throws RemoteException
    {
          try {
            BigDecimal ownerKey = (BigDecimal)((Object[])key)[0];
            String keyValidator = (String)((Object[])key)[1];

            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
          NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare("UPDATE SAN SET SUSPENDED = :NEW_SUSPENDED " +
              "WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM AND PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
          ns.setBigDecimal("UNIT_ID", ownerKey);
          ns.setString("SAN_NUM", keyValidator);
          // PROGRESS is compared with <>, so this is the one transition that excludes a state
          // instead of naming the ones it accepts.
          ns.setString("PROGRESS", "PS");
          ns.setString("SUSPENDED", "F");
          ns.setString("CANCELLED", "F");
          ns.setString("NEW_SUSPENDED", "T");
          if(ns.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                    DataModel.getDefault().getCaption("SAN"),
                    keyValidator));

          ns.prepare("SELECT WAREH_ID FROM SAN WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM");
          ns.setBigDecimal("UNIT_ID", ownerKey);
          ns.setString("SAN_NUM", keyValidator);
          ResultSet accRS = ns.executeQuery();
          accRS.next();
          BigDecimal accKey = accRS.getBigDecimal("WAREH_ID");
          ns.close();
            if(!suph.validate(null, "STOCK_ADJUSTMENT_NOTE_SUSPEND", accKey, errMsg))
                throw new Exception(errMsg.value);

            Object brief[] = {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), keyValidator};
            SysAuditHome sah = WaiterFactory.getWaiter(SysAuditHome.class);
            sah.audit(ownerKey, "STOCK_ADJUSTMENT_NOTE_SUSPEND", brief);

            if(value == null)
              return true;
            else
            {
              StockAdjustmentNoteHome gnh = WaiterFactory.getWaiter(StockAdjustmentNoteHome.class);
              return gnh.get(key, value, errMsg);
            }
        }
        catch (Exception e)
        {
          ExceptionFormat.format(e, errMsg);
          TxUnit.setRollback();
          return false;
        }
    }

    /**
     * Clears SUSPENDED whatever the PROGRESS. The only other requirement is that the note is not
     * cancelled.
     */
    public boolean resume(Object key, VariantHolder<Object> value, VariantHolder<String> errMsg)  throws RemoteException
    {
          try {
            BigDecimal ownerKey = (BigDecimal)((Object[])key)[0];
            String keyValidator = (String)((Object[])key)[1];

            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
          NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare("UPDATE SAN SET SUSPENDED = :NEW_SUSPENDED " +
              "WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
          ns.setBigDecimal("UNIT_ID", ownerKey);
          ns.setString("SAN_NUM", keyValidator);
          ns.setString("SUSPENDED", "T");
          ns.setString("CANCELLED", "F");
          ns.setString("NEW_SUSPENDED", "F");
          if(ns.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                    DataModel.getDefault().getCaption("SAN"),
                    keyValidator));

          ns.prepare("SELECT WAREH_ID FROM SAN WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM");
          ns.setBigDecimal("UNIT_ID", ownerKey);
          ns.setString("SAN_NUM", keyValidator);
          ResultSet accRS = ns.executeQuery();
          accRS.next();
          BigDecimal accKey = accRS.getBigDecimal("WAREH_ID");
          ns.close();
            if(!suph.validate(null, "STOCK_ADJUSTMENT_NOTE_RESUME", accKey, errMsg))
                throw new Exception(errMsg.value);

            Object brief[] = {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), keyValidator};
            SysAuditHome sah = WaiterFactory.getWaiter(SysAuditHome.class);
            sah.audit(ownerKey, "STOCK_ADJUSTMENT_NOTE_RESUME", brief);

            if(value == null)
              return true;
            else
            {
              StockAdjustmentNoteHome gnh = WaiterFactory.getWaiter(StockAdjustmentNoteHome.class);
              return gnh.get(key, value, errMsg);
            }
        }
        catch (Exception e)
        {
          ExceptionFormat.format(e, errMsg);
          TxUnit.setRollback();
          return false;
        }
    }

    /**
     * Sets CANCELLED to T for PG, CN or CK notes that are not suspended. No method here ever
     * clears CANCELLED, and every guarded update requires CANCELLED = F, so an abolished note
     * accepts no further transition.
     */
    public boolean abolish(Object key, VariantHolder<Object> value, VariantHolder<String> errMsg)  throws RemoteException
    {
          try {
            BigDecimal ownerKey = (BigDecimal)((Object[])key)[0];
            String keyValidator = (String)((Object[])key)[1];

            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
          NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare("UPDATE SAN SET CANCELLED = :NEW_CANCELLED " +
              "WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM AND PROGRESS IN (:PROG1, :PROG2, :PROG3) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
          ns.setBigDecimal("UNIT_ID", ownerKey);
          ns.setString("SAN_NUM", keyValidator);
          ns.setString("PROG1", "PG");
          ns.setString("PROG2", "CN");
          ns.setString("PROG3", "CK");
          ns.setString("SUSPENDED", "F");
          ns.setString("CANCELLED", "F");
          ns.setString("NEW_CANCELLED", "T");
          if(ns.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                    DataModel.getDefault().getCaption("SAN"),
                    keyValidator));

          ns.prepare("SELECT WAREH_ID FROM SAN WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM");
          ns.setBigDecimal("UNIT_ID", ownerKey);
          ns.setString("SAN_NUM", keyValidator);
          ResultSet accRS = ns.executeQuery();
          accRS.next();
          BigDecimal accKey = accRS.getBigDecimal("WAREH_ID");
          ns.close();
            if(!suph.validate(null, "STOCK_ADJUSTMENT_NOTE_ABOLISH", accKey, errMsg))
                throw new Exception(errMsg.value);

            Object brief[] = {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), keyValidator};
            SysAuditHome sah = WaiterFactory.getWaiter(SysAuditHome.class);
            sah.audit(ownerKey, "STOCK_ADJUSTMENT_NOTE_ABOLISH", brief);
          // Abolish hooks run after the audit, with the original key.
          WedgeManager.run(StockAdjustmentNoteWaiter.class.getName() + ".abolish", key);

            if(value == null)
              return true;
            else
            {
              StockAdjustmentNoteHome gnh = WaiterFactory.getWaiter(StockAdjustmentNoteHome.class);
              return gnh.get(key, value, errMsg);
            }
        }
        catch (Exception e)
        {
          ExceptionFormat.format(e, errMsg);
          TxUnit.setRollback();
          return false;
        }
    }

    /**
     * Moves a CK note to PS and makes it effective, then carries its quantities into stock. It
     * builds and delivers a goods delivery note whose quantities are the negated sums of the
     * adjustment, with a picking note when locations are adopted. It then registers demand, and
     * for commissioned stock posts two nested adjustment notes. All of this shares one
     * transaction, so any failure rolls back the nested documents too.
     */
    public boolean post(Object key, VariantHolder<Object> value, VariantHolder<String> errMsg)  throws RemoteException
    {
          try {
            BigDecimal ownerKey = (BigDecimal)((Object[])key)[0];
            String keyValidator = (String)((Object[])key)[1];

            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
          NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // ACCK_ID and POST_TIME record the posting user and server time in the same guarded
            // update that sets PS and EFFECTIVE T.
            ns.prepare("UPDATE SAN SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, ACCK_ID = :ACCK_ID, POST_TIME = :POST_TIME " +
              "WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
          ns.setBigDecimal("UNIT_ID", ownerKey);
          ns.setString("SAN_NUM", keyValidator);
          ns.setString("PROGRESS", "CK");
          ns.setString("SUSPENDED", "F");
          ns.setString("CANCELLED", "F");
          ns.setString("NEW_PROGRESS", "PS");
            ns.setString("NEW_EFFECTIVE", "T");
            ns.setBigDecimal("ACCK_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            SysInformationHome sih = WaiterFactory.getWaiter(SysInformationHome.class);
            ns.setTimestamp("POST_TIME", new Timestamp(sih.now().getTime()));
          if(ns.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_POST"),
                    DataModel.getDefault().getCaption("SAN"),
                    keyValidator));

          // The outer join on WAREH_CLU_DTL yields PHY_WAREH_ID when a row lists the note's
          // warehouse as LGC_WAREH_ID, and null otherwise. Cost group, delivery location, fiscal
          // unit and property owner all come from the warehouse row, not the note.
          ns.prepare("SELECT A.WAREH_ID, C.PHY_WAREH_ID, A.LOC_ADOPTED, A.STK_FORM, B.COST_GRP_ID, B.STK_ADOPTED, B.AST_ADOPTED, B.BST_ADOPTED, A.FSCL_DATE, B.FSCL_UNIT_ID, B.DELIV_LOC_ID, B.PROP_OWNER_ID FROM ((SAN A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) LEFT OUTER JOIN WAREH_CLU_DTL C ON (A.WAREH_ID = C.LGC_WAREH_ID)) WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM");
          ns.setBigDecimal("UNIT_ID", ownerKey);
          ns.setString("SAN_NUM", keyValidator);

          ResultSet docRS = ns.executeQuery();
          // next() is not tested because the guarded update has already proved the note exists.
          docRS.next();
	  	  BigDecimal accKey = docRS.getBigDecimal("WAREH_ID");
            BigDecimal subStoreKey = docRS.getBigDecimal("PHY_WAREH_ID");
	  	  BigDecimal costGroupKey = docRS.getBigDecimal("COST_GRP_ID");
          BigDecimal locKey = docRS.getBigDecimal("DELIV_LOC_ID");
          java.sql.Date fsclDate = docRS.getDate("FSCL_DATE");
          BigDecimal clientKey = docRS.getBigDecimal("FSCL_UNIT_ID");
          boolean locAdopted = BoolStr.getBoolean(docRS.getString("LOC_ADOPTED"));
          BigDecimal propertyOwnerKey = docRS.getBigDecimal("PROP_OWNER_ID");
          String stkForm = docRS.getString("STK_FORM");
          ns.close();

          //权限校验
          if(!suph.validate(null, "STOCK_ADJUSTMENT_NOTE_POST", accKey, errMsg))
          {
                // Without the post permission, posting is still allowed when every product class
                // nets to zero over its detail lines and the user holds
                // STOCK_IN_PRODUCT_CLASS_ADJUST. For example, +4 of one product and -4 of another
                // in the same class leave no counted class; +4 and -3 give a count of 1, and the
                // original post refusal in errMsg is thrown.
                VariantHolder classAdjustMsg = new VariantHolder();
                ns.prepare("SELECT COUNT(*) AS CNT FROM (SELECT B.PROD_CLS_ID, SUM(A.QTY) AS QTY FROM SAN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.SAN_NUM = :SAN_NUM GROUP BY B.PROD_CLS_ID HAVING SUM(A.QTY) <> 0) A");
                ns.setBigDecimal("UNIT_ID", ownerKey);
                ns.setString("SAN_NUM", keyValidator);
                ResultSet rs = ns.executeQuery();
                if(rs.next() && (rs.getInt("CNT") > 0))
                throw new Exception(errMsg.value);
                // The class-adjust check writes into classAdjustMsg, so a refusal here throws its
                // own message while errMsg still holds the post refusal.
                if(!suph.validate(null, "STOCK_IN_PRODUCT_CLASS_ADJUST", accKey, classAdjustMsg))
                  throw new Exception((String)classAdjustMsg.value);
                rs.close();
          }
           // The passkey is granted for the nested document calls and revoked in finally only if
           // it was not held before. A post nested inside another post therefore leaves the outer
           // post's passkey in place.
           boolean passkeyGranted = suph.hasPasskey();
          suph.grantPasskey();
          try {

          boolean bxiEnabled = (stkForm.equals(StockForm.ASSORTED_BOXED) ||
            stkForm.equals(StockForm.ASSORTED));
             // STK_FORM drives both flags: BXI lines for ASSORTED_BOXED and ASSORTED, and a box
             // requirement for ASSORTED_BOXED and BULK_BOXED. BOX_SCHD simply mirrors BOX_REQD.
             boolean  boxReqd = (stkForm.equals(StockForm.ASSORTED_BOXED) ||
            stkForm.equals(StockForm.BULK_BOXED));
             boolean  boxSchd = boxReqd;

          RecordSet rsDtl = new RecordSet();
          // Detail quantities are summed per class and product, zero nets are dropped, and the
          // rows are ordered by class. The ordering lets the pricing loop below look up one price
          // per class.
          ns.prepare("SELECT B.PROD_CLS_ID, A.PROD_ID, SUM(A.QTY) AS QTY FROM SAN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.SAN_NUM = :SAN_NUM GROUP BY B.PROD_CLS_ID, A.PROD_ID HAVING SUM(A.QTY) <> 0 ORDER BY B.PROD_CLS_ID, A.PROD_ID ");
          ns.setBigDecimal("UNIT_ID", ownerKey);
          ns.setString("SAN_NUM", keyValidator);
          RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsDtl);

          RecordSet rsBxi = new RecordSet();
          // BXI lines collapse per class, color, edition and EGN_STR. SAT and unit quantity take
          // the minimum, boxes are summed into QTY, and groups netting zero boxes are dropped.
          ns.prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, MIN(A.SAT_ID) AS SAT_ID, MIN(A.UNIT_QTY) AS UNIT_QTY, SUM(A.BOX) AS QTY FROM SAN_BXI A WHERE A.UNIT_ID = :UNIT_ID AND A.SAN_NUM = :SAN_NUM GROUP BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR HAVING SUM(A.BOX) <> 0");
          ns.setBigDecimal("UNIT_ID", ownerKey);
          ns.setString("SAN_NUM", keyValidator);
          RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsBxi);

          RecordSet rsBox = new RecordSet();
          // Box lines collapse per BOX_CODE with boxes summed into QTY, dropping codes that net to
          // zero.
          ns.prepare("SELECT BOX_CODE, SUM(BOX) AS QTY FROM SAN_BOX WHERE UNIT_ID = :UNIT_ID AND SAN_NUM = :SAN_NUM GROUP BY BOX_CODE HAVING SUM(BOX) <> 0");
          ns.setBigDecimal("UNIT_ID", ownerKey);
          ns.setString("SAN_NUM", keyValidator);
          RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsBox);

          SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);
          // STOCKTAKE_PRICE_SOURCE picks the price for delivery lines: PP, SP, UC, TP, or any
          // other value for the retail-price branch.
          String priceSource = sph.getValue("STOCKTAKE_PRICE_SOURCE");

          //生成发货单（数量取反）
          VariantHolder docs = new VariantHolder();
          // The delivery note is assembled in record sets shaped by
          // GoodsDeliveryNoteHome.getStructure, read in the same four-slot order with the header
          // in slot 0.
          docs.value = new RecordSet[] {new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};
          GoodsDeliveryNoteHome gdnh = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
          if(!gdnh.getStructure(docs, errMsg))
          throw new Exception(errMsg.value);

          RecordSet anNotes = ((RecordSet[])docs.value)[0];
          RecordSet anItems = ((RecordSet[])docs.value)[1];
          RecordSet anBxis = ((RecordSet[])docs.value)[2];
          RecordSet anBoxes = ((RecordSet[])docs.value)[3];
          Record anNote = anNotes.append();
          anNote.getField("UNIT_ID").setNumber(ownerKey);
          anNote.getField("FSCL_UNIT_ID").setNumber(clientKey);
          // For a clustered warehouse, the physical warehouse goes into WAREH_ID and the note's
          // own warehouse into LGC_WAREH_ID. Otherwise WAREH_ID is the note's warehouse.
          if(subStoreKey != null){
            anNote.getField("WAREH_ID").setNumber(subStoreKey);
            anNote.getField("LGC_WAREH_ID").setNumber(accKey);
          }
          else
            anNote.getField("WAREH_ID").setNumber(accKey);
          anNote.getField("LOC_ADOPTED").setString(BoolStr.getString(locAdopted));
          anNote.getField("LOC_ID").setNumber(locKey);
          anNote.getField("FSCL_DATE").setDate(fsclDate);
          // The SRC_DOC fields point back to this note, and both delivery modes are ADJS.
          anNote.getField("SRC_DOC_TYPE").setString("SAN");
          anNote.getField("SRC_DOC_UNIT_ID").setNumber(ownerKey);
          anNote.getField("SRC_DOC_NUM").setString(keyValidator);
          anNote.getField("DELIV_MODE").setString("ADJS");
          anNote.getField("FSCL_DELIV_MODE").setString("ADJS");
          // Picking is required exactly when the note adopts locations, which matches the picking
          // branch further down.
          anNote.getField("PICK_REQD").setString(BoolStr.getString(locAdopted));
          anNote.getField("RCK_REQD").setString("F");
          anNote.getField("VEH_REQD").setString("F");
          anNote.getField("CNSN_REQD").setString("F");
          anNote.getField("BXI_ENABLED").setString(BoolStr.getString(bxiEnabled));
          anNote.getField("BOX_REQD").setString(BoolStr.getString(boxReqd));
            anNote.getField("BOX_SCHD").setString(BoolStr.getString(boxSchd));
          anNote.getField("FSCL_DATE_APTD").setString("T");
          anNote.getField("COST_CHG").setString("F");
          anNote.getField("POST_CTRL").setString("U");
          anNote.post();
          // classKey starts as Global.UNKNOWN_ID, so the first row triggers a price lookup unless
          // its class equals that id.
          BigDecimal classKey = Global.UNKNOWN_ID;
          PriceValue pv = null;
          VariantHolder priceHolder = new VariantHolder();
          PurchasePriceHome rph = null;
          SalesPriceHome sph2 = null;
          StockCostHome sch = null;
          VariantHolder costHolder = null;
          ProductClassHome pch = null;
          VariantHolder classHolder = null;
          RetailPriceHome rph2 = null;
          // Only the home for the configured source is fetched. The others stay null and are never
          // used, because each later branch tests the same priceSource.
          if(priceSource.equals("PP"))
            rph = WaiterFactory.getWaiter(PurchasePriceHome.class);
          else if(priceSource.equals("SP"))
            sph2 = WaiterFactory.getWaiter(SalesPriceHome.class);
          else if(priceSource.equals("UC"))
          {
            sch = WaiterFactory.getWaiter(StockCostHome.class);
            costHolder = new VariantHolder();
          }
          else if(priceSource.equals("TP"))
          {
            pch = WaiterFactory.getWaiter(ProductClassHome.class);
            classHolder = new VariantHolder();
            // For TP, ProductClassHome fills a two-slot array. Only slot 0 is created here, and
            // LST_PRICE is read from its first record.
            classHolder.value = new RecordSet[2];
            ((RecordSet[])classHolder.value)[0] = new TransientRecordSet();
          }
          else
            rph2 = WaiterFactory.getWaiter(RetailPriceHome.class);
          for(int i = 0; i < rsDtl.recordCount(); i++)
          {
            Record anItem = anItems.append();
            BigDecimal clsKey = rsDtl.getRecord(i).getField("PROD_CLS_ID").getNumber();
            // Because rows are ordered by class, pv is reused for consecutive products of one
            // class. For example, rows (class 7, A), (7, B), (9, C) cause two lookups.
            if(!classKey.equals(clsKey))
            {
              if(priceSource.equals("PP"))
              {
                // A false from any price home throws IllogicException with its message, which the
                // outer catch formats and rolls back.
                if (!rph.get(clientKey, Global.GLOBAL_ID, "SP", null, clsKey, priceHolder, errMsg))
                throw new IllogicException(errMsg.value);
                pv = (PriceValue)priceHolder.value;
              }
              else if(priceSource.equals("SP"))
              {
                if(!sph2.get(clientKey, Global.GLOBAL_ID, "SP", null, clsKey, priceHolder, errMsg))
                  throw new IllogicException(errMsg.value);
                pv = (PriceValue)priceHolder.value;
              }
              else if(priceSource.equals("UC"))
              {
                // UC turns the unit cost for the fiscal unit and the warehouse's cost group into a
                // price with discount rate 1, so unit and final price are equal.
                if(!sch.getByUnit(clientKey, costGroupKey, clsKey, costHolder, errMsg))
                  throw new IllogicException(errMsg.value);
                pv = new PriceValue();
                pv.unitPrice = (BigDecimal)costHolder.value;
                pv.discountRate = BigDecimal.ONE;
                pv.finalPrice = (BigDecimal)costHolder.value;
              }
              else if(priceSource.equals("TP"))
              {
                if(!pch.get(clsKey, classHolder, errMsg))
                  throw new IllogicException(errMsg.value);
                pv = new PriceValue();
                // TP uses the class list price as both unit and final price, again with discount
                // rate 1.
                pv.unitPrice = ((RecordSet[])classHolder.value)[0].getRecord(0).getField("LST_PRICE").getNumber();
                pv.discountRate = BigDecimal.ONE;
                pv.finalPrice = pv.unitPrice;
              }
              else
              {
                // The fallback asks RetailPriceHome with the fiscal unit, the note's warehouse and
                // the code PB.
                if(!rph2.get(clientKey, accKey, "PB", clsKey, priceHolder, errMsg))
                  throw new IllogicException(errMsg.value);
                pv = (PriceValue)priceHolder.value;
              }
              classKey = clsKey;
            }
            // The line starts as a copy of the summed row. LINE_NUM then counts 1, 2, ... in rsDtl
            // order, and QTY and EXPD_QTY are overwritten with the negated sum.
            anItem.copyFrom(rsDtl.getRecord(i), null);
            anItem.getField("LINE_NUM").setNumber(new BigDecimal(i+1));
            anItem.getField("UNIT_PRICE").setNumber(pv.unitPrice);
            anItem.getField("DISC_RATE").setNumber(pv.discountRate);
            anItem.getField("FNL_PRICE").setNumber(pv.finalPrice);
            // Tax and cost are set to zero on every generated line.
            anItem.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
            anItem.getField("TAX").setNumber(BigDecimal.ZERO);
            anItem.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
            anItem.getField("COST").setNumber(BigDecimal.ZERO);
            anItem.getField("EXPD_QTY").setNumber(rsDtl.getRecord(i).getField("QTY").getNumber().negate());
            anItem.getField("QTY").setNumber(rsDtl.getRecord(i).getField("QTY").getNumber().negate());
            // VAL is the final price times the already negated quantity, rounded half-up to two
            // places. For example, a final price of 12.5 and an adjustment of +3 give QTY -3 and
            // VAL -37.50.
            anItem.getField("VAL").setNumber(new BigDecimal(pv.finalPrice.doubleValue() *
              anItem.getField("QTY").getNumber().doubleValue()).setScale(2,BigDecimal.ROUND_HALF_UP));
            anItem.post();
          }
          for(int i = 0; i < rsBxi.recordCount(); i++)
          {
            Record anBxi = anBxis.append();
            anBxi.copyFrom(rsBxi.getRecord(i), null);
            anBxi.getField("LINE_NUM").setNumber(new BigDecimal(i+1));
            // BXI and box lines get the negated box sum in both EXPD_BOX and BOX, numbered from 1
            // within each set.
            anBxi.getField("EXPD_BOX").setNumber(rsBxi.getRecord(i).getField("QTY").getNumber().negate());
            anBxi.getField("BOX").setNumber(rsBxi.getRecord(i).getField("QTY").getNumber().negate());
            anBxi.post();
          }
          for(int i = 0; i < rsBox.recordCount(); i++)
          {
            Record anBox = anBoxes.append();
            anBox.copyFrom(rsBox.getRecord(i), null);
            anBox.getField("LINE_NUM").setNumber(new BigDecimal(i+1));
            anBox.getField("EXPD_BOX").setNumber(rsBox.getRecord(i).getField("QTY").getNumber().negate());
            anBox.getField("BOX").setNumber(rsBox.getRecord(i).getField("QTY").getNumber().negate());
            anBox.post();
          }

          // The four built sets become deltas for gdnh.add, in the same slot order.
          DeltaRecordSet anNotesDelta[] = {new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
          RecordSetHelper.saveToDeltaRecordSet(anNotes, anNotesDelta[0]);
          RecordSetHelper.saveToDeltaRecordSet(anItems, anNotesDelta[1]);
          RecordSetHelper.saveToDeltaRecordSet(anBxis, anNotesDelta[2]);
          RecordSetHelper.saveToDeltaRecordSet(anBoxes, anNotesDelta[3]);
          VariantHolder docKey = new VariantHolder();
          VariantHolder docChanges = new VariantHolder();
          // gdnh.add is called with a null key. docKey receives the created note's key, whose
          // element 1 is its number; that key is reused for confirm, fetch and deliver.
          if(!gdnh.add(null, anNotesDelta, docKey, docChanges, errMsg))
            throw new Exception(errMsg.value);

          Object anKey = docKey.value;
          String anNum = (String)((Object[])anKey)[1];
          if(!gdnh.confirm(anKey, null, errMsg))
            throw new Exception(errMsg.value);
          // With locations adopted, the delivery note is opened for fetching with GENERATE_BOX,
          // GENERATE_PKN and GENERATE_CKR all F. A picking note is then built from this adjustment
          // note's own lines.
          if(locAdopted)
          {
            HashMap deliveryOptions = new HashMap();
            deliveryOptions.put("GENERATE_BOX", "F");
            deliveryOptions.put("GENERATE_PKN", "F");
            deliveryOptions.put("GENERATE_CKR", "F");
            if(!gdnh.startFetch(anKey, deliveryOptions, null, errMsg))
              throw new Exception(errMsg.value);
            docs.value = new RecordSet[] {new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};
            StockAdjustmentNoteHome sanh = WaiterFactory.getWaiter(StockAdjustmentNoteHome.class);
            // Re-reading through get gives LOC_ID and per-line quantities, rather than the
            // per-product sums used for the delivery note.
            if(!sanh.get(key, docs, errMsg))
              throw new Exception(errMsg.value);
            RecordSet rs2 = ((RecordSet[])docs.value)[1];
            RecordSet rs3 = ((RecordSet[])docs.value)[2];
            RecordSet rs4 = ((RecordSet[])docs.value)[3];
            // The allocated and actual stock forms are both the note's own form.
            String allocStkForm = stkForm;
            String actStkForm = allocStkForm;
            docs.value = new RecordSet[] {new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};

            PickingNoteHome	pnh = WaiterFactory.getWaiter(PickingNoteHome.class);
            if(!pnh.getStructure(docs, errMsg))
                throw new Exception(errMsg.value);
            RecordSet pnNotes = ((RecordSet[])docs.value)[0];
            // These slots follow the picking note's structure. SAN slot 2 rows go into its slot 2
            // and SAN slot 3 rows into slot 3, each with BOX negated into ALLOC_BOX and ACT_BOX.
            RecordSet pnItems = ((RecordSet[])docs.value)[1];
            RecordSet pnBoxes = ((RecordSet[])docs.value)[2];
            RecordSet pnBxis = ((RecordSet[])docs.value)[3];
            Record record = pnNotes.append();
            record.getField("UNIT_ID").setNumber(ownerKey);
            record.getField("WAREH_ID").setNumber(accKey);
            record.getField("GDN_NUM").setString(anNum);
            record.getField("ALLOC_STK_FORM").setString(allocStkForm);
            record.getField("ACT_STK_FORM").setString(actStkForm);
            record.post();
            for(int i = 0; i < rs2.recordCount(); i++)
            {
              Record pnItem = pnItems.append();
              pnItem.copyFrom(rs2.getRecord(i), null);
              pnItem.getField("LINE_NUM").setNumber(new BigDecimal(i+1));
              pnItem.getField("ROW_NUM").setNumber(new BigDecimal(i+1));
              // ALLOC_QTY and ACT_QTY both take the negated line quantity, and LINE_NUM and
              // ROW_NUM restart at 1 whatever the stored numbering was.
              pnItem.getField("ALLOC_QTY").setNumber(rs2.getRecord(i).getField("QTY").getNumber().negate());
              pnItem.getField("ACT_QTY").setNumber(rs2.getRecord(i).getField("QTY").getNumber().negate());
              pnItem.post();
            }
            for(int i = 0; i < rs3.recordCount(); i++)
            {
              Record pnBox = pnBoxes.append();
              pnBox.copyFrom(rs3.getRecord(i), null);
              pnBox.getField("LINE_NUM").setNumber(new BigDecimal(i+1));
              pnBox.getField("ALLOC_BOX").setNumber(rs3.getRecord(i).getField("BOX").getNumber().negate());
              pnBox.getField("ACT_BOX").setNumber(rs3.getRecord(i).getField("BOX").getNumber().negate());
              pnBox.post();
            }
            for(int i = 0; i < rs4.recordCount(); i++)
            {
              Record pnBxi = pnBxis.append();
              pnBxi.copyFrom(rs4.getRecord(i), null);
              pnBxi.getField("LINE_NUM").setNumber(new BigDecimal(i+1));
              pnBxi.getField("ALLOC_BOX").setNumber(rs4.getRecord(i).getField("BOX").getNumber().negate());
              pnBxi.getField("ACT_BOX").setNumber(rs4.getRecord(i).getField("BOX").getNumber().negate());
              pnBxi.post();
            }
            DeltaRecordSet pnDelta[] = {new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
            RecordSetHelper.saveToDeltaRecordSet(pnNotes, pnDelta[0]);
            RecordSetHelper.saveToDeltaRecordSet(pnItems, pnDelta[1]);
            RecordSetHelper.saveToDeltaRecordSet(pnBoxes, pnDelta[2]);
            RecordSetHelper.saveToDeltaRecordSet(pnBxis, pnDelta[3]);
            // docKey and docChanges are reused. After this add, docKey holds the picking note's
            // key, which is what confirm receives, while anKey keeps the delivery note's.
            if(!pnh.add(null, pnDelta, docKey, docChanges, errMsg))
                throw new Exception(errMsg.value);
            if(!pnh.confirm(docKey.value, null, errMsg))
              throw new Exception(errMsg.value);

            // The delivery note is fetched only after the picking note is confirmed. Without
            // locations this whole block is skipped and the note goes straight to deliver.
            if(!gdnh.fetch(anKey, null, errMsg))throw new Exception(errMsg.value);
      }
          if(!gdnh.deliver(anKey, null, errMsg))
              throw new Exception(errMsg.value);
          if(bxiEnabled)
          {
            DemandBxiHome dbsh = WaiterFactory.getWaiter(DemandBxiHome.class);
            // Demand registration uses the un-negated sums: rsBxi for BXI forms, rsDtl otherwise.
            if(!dbsh.register(ownerKey, "SAN", keyValidator, rsBxi, errMsg))
                throw new Exception(errMsg.value);
          }
          else
          {
            DemandHome dsh = WaiterFactory.getWaiter(DemandHome.class);
            if(!dsh.register(ownerKey, "SAN", keyValidator, rsDtl, errMsg))
                throw new Exception(errMsg.value);
          }

          // Commissioned handling applies only when the warehouse has a property owner and
          // COMMISSIONED_STOCK_RESPONSIBLE_PARTY equals O, ignoring case.
          String procParameter = sph.getValue("COMMISSIONED_STOCK_RESPONSIBLE_PARTY");
          boolean reVendee = false;

          if((propertyOwnerKey != null) && (procParameter.equalsIgnoreCase("O")))
          {
                // rsDtl is replaced by per-product sums with LOC_ID fixed to Global.GLOBAL_ID. If
                // every product nets to zero, reVendee stays false and no nested notes are made.
                rsDtl = new RecordSet();
          ns.prepare("SELECT A.PROD_ID, " + Global.GLOBAL_ID + " AS LOC_ID, SUM(A.QTY) AS QTY " +
            "FROM SAN_DTL A " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.SAN_NUM = :SAN_NUM " +
            "GROUP BY A.PROD_ID " +
            "HAVING SUM(A.QTY) <> 0");
          ns.setBigDecimal("UNIT_ID", ownerKey);
          ns.setString("SAN_NUM", keyValidator);
          RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsDtl);
                reVendee = (rsDtl.recordCount() > 0);
          }
          //受托库存：先以产权单位身份调整其仓库，再以本单位身份反向调整受托仓库
          if(reVendee)
          {
                // Warehouses are looked up from both sides of the commission: by vendee with
                // {owner, property owner} and by vender with {property owner, owner}. Only the
                // first record of each result is used.
                VariantHolder vendeeWarehouses = new VariantHolder();
                vendeeWarehouses.value = new RecordSet();
                VariantHolder venderWarehouses = new VariantHolder();
                venderWarehouses.value = new RecordSet();

            CommissionWarehouseHome cwHome = WaiterFactory.getWaiter(CommissionWarehouseHome.class);
                if(!cwHome.getByVendee(new Object[] { ownerKey, propertyOwnerKey }, vendeeWarehouses, errMsg))
                throw new Exception(errMsg.value);
            CommissionedWarehouseHome cwHome2 = WaiterFactory.getWaiter(CommissionedWarehouseHome.class);
                if(!cwHome2.getByVender(new Object[] { propertyOwnerKey, ownerKey }, venderWarehouses, errMsg))
                throw new Exception(errMsg.value);

            BigDecimal vendeeAccountKey = ((RecordSet)vendeeWarehouses.value).getRecord(0).getField("WAREH_ID").getNumber();
            BigDecimal vendeeStoreKey = ((RecordSet)venderWarehouses.value).getRecord(0).getField("WAREH_ID").getNumber();

            StockAdjustmentNoteHome adjustmentNoteHome = WaiterFactory.getWaiter(StockAdjustmentNoteHome.class);
            VariantHolder v1 = new VariantHolder();
            v1.value = new RecordSet[] {new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};
            DeltaRecordSet change1[] = {new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
                if(!adjustmentNoteHome.getStructure(v1, errMsg))
                throw new Exception(errMsg.value);
            RecordSet sanRs = ((RecordSet[])v1.value)[0];
            RecordSet sidRs = ((RecordSet[])v1.value)[1];
            // add takes its owner from the session's OWNER_ID topic. Switching the topic makes the
            // first nested note belong to the property owner, and the finally block restores the
            // topic even on failure.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", propertyOwnerKey);
            Record sanRecord = sanRs.append();
            sanRecord.getField("WAREH_ID").setNumber(vendeeAccountKey);
            sanRecord.getField("FSCL_DATE").setDate(fsclDate);
            sanRecord.getField("FSCL_UNIT_ID").setNumber(propertyOwnerKey);
              // Nested notes are BULK with LOC_ADOPTED F, so their own post skips the picking
              // branch and registers demand from detail lines.
              sanRecord.getField("LOC_ADOPTED").setString("F");
              sanRecord.getField("STK_FORM").setString(StockForm.BULK);
            sanRecord.post();
            for(int i = 0; i < rsDtl.recordCount(); i++)
            {
                  Record sidRecord = sidRs.append();
                  sidRecord.copyFrom(rsDtl.getRecord(i), null);
              sidRecord.getField("LINE_NUM").setNumber(new BigDecimal(i+1));
              sidRecord.getField("ROW_NUM").setNumber(new BigDecimal(i+1));
              // The first nested note keeps the original signs and targets the vendee-side
              // warehouse.
              sidRecord.getField("QTY").setNumber(rsDtl.getRecord(i).getField("QTY").getNumber());
              sidRecord.post();
            }
            RecordSetHelper.saveToDeltaRecordSet(sanRs, change1[0]);
            RecordSetHelper.saveToDeltaRecordSet(sidRs, change1[1]);
            // Each nested note goes add, confirm, check and post through the home in the same
            // transaction, with the usual permission checks. A false at any step aborts the outer
            // post.
            if(!adjustmentNoteHome.add(null, change1, docKey, null, errMsg))
                throw new Exception(errMsg.value);
            if(!adjustmentNoteHome.confirm(docKey.value, null, errMsg))
                throw new Exception(errMsg.value);
            if(!adjustmentNoteHome.check(docKey.value, null, errMsg))
                throw new Exception(errMsg.value);
            if(!adjustmentNoteHome.post(docKey.value, null, errMsg))
                throw new Exception(errMsg.value);

                // The owner is switched back before the second note, so that note belongs to this
                // note's unit and targets the vender-side warehouse.
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerKey);
            sanRs.clear();
            sanRecord = sanRs.append();
            sanRecord.getField("WAREH_ID").setNumber(vendeeStoreKey);
            sanRecord.getField("FSCL_DATE").setDate(fsclDate);
            sanRecord.getField("FSCL_UNIT_ID").setNumber(ownerKey);
              sanRecord.getField("LOC_ADOPTED").setString("F");
              sanRecord.getField("STK_FORM").setString(StockForm.BULK);
            sanRecord.post();
            for(int i = 0; i < sidRs.recordCount(); i++)
            {
                  // The detail rows are negated in place, so the second note reverses the first
                  // line by line; +6 on the first becomes -6 on the second.
                  sidRs.getRecord(i).getField("QTY").setNumber(sidRs.getRecord(i).getField("QTY").getNumber().negate());
              sidRs.post();
            }
            RecordSetHelper.saveToDeltaRecordSet(sanRs, change1[0]);
            RecordSetHelper.saveToDeltaRecordSet(sidRs, change1[1]);

            if(!adjustmentNoteHome.add(null, change1, docKey, null, errMsg))
                throw new Exception(errMsg.value);
            if(!adjustmentNoteHome.confirm(docKey.value, null, errMsg))
                throw new Exception(errMsg.value);
            if(!adjustmentNoteHome.check(docKey.value, null, errMsg))
                throw new Exception(errMsg.value);
            if(!adjustmentNoteHome.post(docKey.value, null, errMsg))
                throw new Exception(errMsg.value);
          }

          SysMessageHome smh = WaiterFactory.getWaiter(SysMessageHome.class);
          // The posted broadcast is sent inside the guarded block, after all nested documents
          // succeed and before the passkey is revoked.
          smh.broadcast("STOCK_ADJUSTMENT_NOTE_POSTED", ownerKey, accKey, new Object[]{keyValidator}, "UNIT_ID=" + ownerKey + ";SAN_NUM=" + keyValidator);
          }
          finally
          {
            // OWNER_ID is always restored here, because a failure between the two registerTopic
            // calls would otherwise leave the property owner in the session.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerKey);
            if(!passkeyGranted)
          suph.revokePasskey();
          }

            // The audit and the post hooks run only after the finally block, so they see the
            // note's own owner again.
            Object brief[] = {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), keyValidator};
            SysAuditHome sah = WaiterFactory.getWaiter(SysAuditHome.class);
            sah.audit(ownerKey, "STOCK_ADJUSTMENT_NOTE_POST", brief);
          WedgeManager.run(StockAdjustmentNoteWaiter.class.getName() + ".post", key);

            if(value == null)
              return true;
            else
            {
              StockAdjustmentNoteHome gnh = WaiterFactory.getWaiter(StockAdjustmentNoteHome.class);
              return gnh.get(key, value, errMsg);
            }
        }
        catch (Exception e)
        {
          ExceptionFormat.format(e, errMsg);
          TxUnit.setRollback();
          return false;
        }
    }

  /**
   * Counts the session's pending notes for a to-do signal and returns the condition tree used,
   * marshalled, through filter. The signal's suffix picks the progress: TO_CONFIRM PG, TO_CHECK
   * CN, TO_POST CK; any other suffix uses the ISN operator on PROGRESS. Notes must be neither
   * cancelled nor suspended, dated inside the trace window, and in one of accKeys when that is not
   * empty. selection is left untouched, and any exception returns false.
   */
  public boolean enquireTodo(Object ownerKey, String signalID, BigDecimal accKeys[],
            VariantHolder<Integer> count, VariantHolder<String> filter, VariantHolder<String> selection)
  {
    try{
              // Element 1 of the ownerKey array is the value bound to :UNIT_ID in the count query.
              BigDecimal userKey = (BigDecimal)((Object[])ownerKey)[1];
              NamedStatement ns = new NamedStatement(TxUnit.getConnection());
              ConditionTree ct = new ConditionTree();
              ct.setRoot(new ConditionJointNode("AND"));
              ConditionLeafNode cln;

              if(signalID.endsWith("TO_CONFIRM"))
              {
                      cln = new ConditionLeafNode("PROGRESS", 22, "=");
                    cln.setString("PG");
                    ct.addChildLast(ct.getRoot(), cln);
              }
              else if(signalID.endsWith("TO_CHECK"))
              {
                      cln = new ConditionLeafNode("PROGRESS", 22, "=");
                    cln.setString("CN");
                    ct.addChildLast(ct.getRoot(), cln);
              }
              else if(signalID.endsWith("TO_POST"))
              {
                      cln = new ConditionLeafNode("PROGRESS", 22, "=");
                    cln.setString("CK");
                    ct.addChildLast(ct.getRoot(), cln);
              }
              else
              {
                      cln = new ConditionLeafNode("PROGRESS", 22, "ISN");
                    ct.addChildLast(ct.getRoot(), cln);
              }
              // The cancelled and suspended conditions are added for every signal, under the same
              // AND root as the progress test.
              cln = new ConditionLeafNode("CANCELLED", 22, "=");
              cln.setString("F");
              ct.addChildLast(ct.getRoot(), cln);

              cln = new ConditionLeafNode("SUSPENDED", 22, "=");
              cln.setString("F");
              ct.addChildLast(ct.getRoot(), cln);

                      // Warehouse keys form an OR group under the AND root. A null or empty array
                      // adds no warehouse condition.
                      if((accKeys != null) && (accKeys.length > 0))
              {
                      ConditionJointNode cjn = new ConditionJointNode("OR");
                    ct.addChildLast(ct.getRoot(), cjn);
                    for(int i = 0; i < accKeys.length; i++)
                    {
                            cln = new ConditionLeafNode("WAREH_ID", 1, "=");
                            cln.setNumber(accKeys[i]);
                            ct.addChildLast(cjn, cln);
                    }
              }
              SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
              Integer days = new Integer(3);
              try
              {
                days = new Integer(new PatternedCodeTable(sysParameterHome.getValue("TODO_TRACE_DAYS")).get(new String[]{"SAN"}, null));
              }catch(Exception e){}
              SysInformationHome sih = WaiterFactory.getWaiter(SysInformationHome.class);
              Date today = sih.now();
              Calendar cal = Calendar.getInstance();
              cal.setTime(today);
              // The window is counted back from server time. At noon on day 10 with 3 days,
              // DOC_DATE must be later than noon on day 7, strictly greater.
              cal.add(Calendar.DAY_OF_MONTH, -days.intValue());
              Date date = cal.getTime();
              cln = new ConditionLeafNode("DOC_DATE", 11, ">");
              cln.setDate(date);
              ct.addChildLast(ct.getRoot(), cln);

              HashMap h = new HashMap();
              h.put("filter", ct);
              // The tree is handed to composeSql under the filter key, with UNIT_ID = :UNIT_ID as
              // the fixed filter and no other clauses.
              ProvideHelper.composeSql(ns,
              "SELECT COUNT(*) AS CNT FROM SAN",
              "UNIT_ID = :UNIT_ID",
              "",
              "",
              "",
              h, null);
              ns.setBigDecimal("UNIT_ID", userKey);
              ResultSet rs = ns.executeQuery();
              // An empty result sets count to 0 rather than leaving it null.
              if(rs.next())
                    count.value = new Integer(rs.getInt("CNT"));
              else
                    count.value = new Integer(0);
              ns.close();
              // filter receives the marshalled tree as a String, so the caller gets the exact
              // conditions behind count.
              filter.value = new String(ct.marshal());
          return true;
    }
    catch(Exception e)
    {
            return false;
    }
  }
}
