/*
 * Looks up boxes for the deliverer box query. get fetches one box by code, with its detail lines
 * if the caller wants them. list returns every effective box shipped to the session's owner unit,
 * after a permission check. Both methods run one shared joined query that links each box to its
 * STB document, the GDN with the same number and unit, product class, SAT, and unit and warehouse
 * names and numbers. Results go into caller-supplied RecordSets carried in a VariantHolder, read
 * through a NamedStatement on the TxUnit connection.
 */
package com.jalratro.crosslink.logistics.box.waiter;

import com.jalratro.crosslink.logistics.box.homeintf.DelivererBoxQueryHome;
import com.jalratro.crosslink.types.Global;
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
import java.util.HashMap;

public class DelivererBoxQueryWaiter implements com.jalratro.crosslink.logistics.box.homeintf.DelivererBoxQueryHome {
    /**
     * The three INNER joins mean a box appears only if it belongs to an STB and a GDN matches that
     * STB's number and unit. The LEFT OUTER joins only add lookup columns, which may be null.
     * SYS_UNIT is joined as G, G1 and G2 for the delivering unit, delivering warehouse and
     * receiving warehouse names. SYS_UNIT_OWNER supplies their numbers, keyed by the receiving
     * unit for H and H2 and by the delivering unit for H1.
     */
    private static final String delivererBoxQuery = "SELECT A.UNIT_ID AS DELIV_UNIT_ID, G.UNIT_NAME AS DELIV_UNIT_NAME, H.UNIT_NUM AS DELIV_UNIT_NUM, D.RCV_UNIT_ID, A.DOC_DATE, A.WAREH_ID AS DELIV_WAREH_ID, G1.UNIT_NAME AS DELIV_WAREH_NAME, H1.UNIT_NUM AS DELIV_WAREH_NUM,C.BOX_CODE, C.BOX_STD_ID, C.BXI_ENABLED,C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, C.PROD_ID, C.TTL_QTY,C.EFFECTIVE, C.PROGRESS, C.REMARKS, D.GDN_NUM, D.RCV_WAREH_ID, G2.UNIT_NAME AS RCV_WAREH_NAME, H2.UNIT_NUM AS RCV_WAREH_NUM,E.PROD_CLS_CODE, E.PROD_NAME, E.SPEC_GRP_ID, E.QTY_DIGIT, F.SAT_NUM " +
                               "FROM (((((((((((STB A " +
                               "INNER JOIN STB_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM))" +
                               "INNER JOIN BOX C ON (B.BOX_CODE = C.BOX_CODE))" +
                               "INNER JOIN GDN D ON (D.GDN_NUM = A.STB_NUM AND D.UNIT_ID = A.UNIT_ID))" +
                               "LEFT OUTER JOIN PROD_CLS E ON (E.PROD_CLS_ID = C.PROD_CLS_ID))" +
                               "LEFT OUTER JOIN SAT F ON (F.SAT_ID = C.SAT_ID))" +
                               "LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = A.UNIT_ID))" +
                               "LEFT OUTER JOIN SYS_UNIT_OWNER H ON (H.UNIT_ID = D.UNIT_ID AND H.OWNER_ID = D.RCV_UNIT_ID))" +
                               "LEFT OUTER JOIN SYS_UNIT G1 ON (G1.UNIT_ID = A.WAREH_ID))" +
                               "LEFT OUTER JOIN SYS_UNIT_OWNER H1 ON (H1.UNIT_ID = A.WAREH_ID AND H1.OWNER_ID = A.UNIT_ID))" +
                               "LEFT OUTER JOIN SYS_UNIT G2 ON (G2.UNIT_ID = D.RCV_WAREH_ID))" +
                               "LEFT OUTER JOIN SYS_UNIT_OWNER H2 ON (H2.UNIT_ID = D.RCV_WAREH_ID AND H2.OWNER_ID = D.RCV_UNIT_ID))";
    /**
     * Every join is INNER, so a BOX_DTL row whose product, class, colour or spec has no match is
     * left out. There is no WHERE clause here; get appends one.
     */
    private static final String boxDetailQuery = "SELECT B.PROD_CODE, C.PROD_NAME, D.COLOR_NAME, B.EDITION, E.SPEC_NAME, A.QTY FROM (((BOX_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) INNER JOIN COLOR D ON(D.COLOR_ID = B.COLOR_ID))" +
                               "INNER JOIN SPEC E ON(E.SPEC_ID = B.SPEC_ID)";

    /**
     * key must be a String box code. Returns true when the joined query yields a row for it. A
     * null dataHolder turns this into an existence check only. On a miss, a localised message goes
     * into errorHolder, which must then be non-null. Any exception is rethrown as RemoteException.
     */
    public boolean get(Object key, VariantHolder <Object > dataHolder,
                       VariantHolder <String > errorHolder) throws RemoteException {
        try {
            String boxCode = (String) key;

            // An empty holder gets a two-element array: index 0 takes header rows and index 1
            // detail lines. An array the caller already supplied is reused as it is and must hold
            // at least two RecordSets.
            if (dataHolder != null && dataHolder.value == null) {
                RecordSet[] dataHolders =
                        {new TransientRecordSet(), new TransientRecordSet()};
                dataHolder.value = dataHolders;
            }

            RecordSet headerRs =
                    (dataHolder != null ?
                                 ((RecordSet[]) dataHolder.value)[0] : null);
            RecordSet itemsRs =
                    (dataHolder != null ?
                                 ((RecordSet[]) dataHolder.value)[1] : null);
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare(delivererBoxQuery +
                       " WHERE B.BOX_CODE = :BOX_CODE");
            ns.setString("BOX_CODE",boxCode);
            ResultSet rs = ns.executeQuery();
            boolean existed = false;

            // Without a header set, only the first row is probed and the cursor closed, so no rows
            // are copied.
            if (headerRs != null) {
                RecordSetHelper.loadFromResultSet(rs, headerRs);
                existed = headerRs.recordCount() > 0;
            } else {
                existed = rs.next();
                rs.close();
            }

            if (existed) {
                // Details load only for an existing box and only when record sets were requested.
                // The same ns is prepared again with the detail SQL.
                if (itemsRs != null) {
                    ns.prepare(boxDetailQuery +
                                     "WHERE A.BOX_CODE = :BOX_CODE");
                    ns.setString("BOX_CODE",boxCode);
                    RecordSetHelper.loadFromResultSet(ns.executeQuery(), itemsRs);
                }
            } else {
                // The caption and the box code are passed as the first and second format arguments
                // to the message pattern.
                errorHolder.value =
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                                             DataModel.getDefault().getCaption("DELIVERER_BOX_QUERY"),
                                             boxCode);
            }
            ns.close();

            return existed;
        } catch (java.lang.Exception ex) {
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    /**
     * dataHolder.value must already be a RecordSet. Failures, a refused permission check included,
     * are reported as false plus a message in errorHolder rather than thrown.
     */
    public boolean list(Object param, VariantHolder <Object > dataHolder,
                        VariantHolder <String > errorHolder) throws RemoteException {
        try {
            BigDecimal owner_id =
                    (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            RecordSet rs = (RecordSet) dataHolder.value;
            // Maps each result column name to the qualified column it comes from in the joined
            // query. RCV_UNIT_ID and DOC_DATE's siblings are listed, but RCV_UNIT_ID itself has no
            // entry. The map is handed to composeSql together with param.
            HashMap <String , String > fieldMap =
                new HashMap <String ,
            String > ();
            fieldMap.put("BOX_CODE", "C.BOX_CODE");
            fieldMap.put("BOX_STD_ID", "C.BOX_STD_ID");
            fieldMap.put("BXI_ENABLED", "C.BXI_ENABLED");
            fieldMap.put("PROD_CLS_ID", "C.PROD_CLS_ID");
            fieldMap.put("COLOR_ID", "C.COLOR_ID");
            fieldMap.put("EDITION", "C.EDITION");
            fieldMap.put("EGN_STR", "C.EGN_STR");
            fieldMap.put("SAT_ID", "C.SAT_ID");
            fieldMap.put("PROD_ID", "C.PROD_ID");
            fieldMap.put("TTL_QTY", "C.TTL_QTY");
            fieldMap.put("EFFECTIVE", "C.EFFECTIVE");
            fieldMap.put("PROGRESS", "C.PROGRESS");
            fieldMap.put("REMARKS", "C.REMARKS");
            fieldMap.put("PROD_CLS_CODE", "E.PROD_CLS_CODE");
            fieldMap.put("PROD_NAME", "E.PROD_NAME");
            fieldMap.put("SPEC_GRP_ID", "E.SPEC_GRP_ID");
            fieldMap.put("QTY_DIGIT", "E.QTY_DIGIT");
            fieldMap.put("SAT_NUM", "F.SAT_NUM");
            fieldMap.put("DELIV_UNIT_ID", "A.UNIT_ID");
            fieldMap.put("DELIV_UNIT_NUM", "H.UNIT_NUM");
            fieldMap.put("DELIV_UNIT_NAME", "G.UNIT_NAME");
            fieldMap.put("GDN_NUM", "D.GDN_NUM");
            fieldMap.put("DOC_DATE", "A.DOC_DATE");
            fieldMap.put("DELIV_WAREH_ID", "A.WAREH_ID");
            fieldMap.put("DELIV_WAREH_NUM", "H1.UNIT_NUM");
            fieldMap.put("DELIV_WAREH_NAME", "G1.UNIT_NAME");
            fieldMap.put("RCV_WAREH_ID", "D.RCV_WAREH_ID");
            fieldMap.put("RCV_WAREH_NUM", "H2.UNIT_NUM");
            fieldMap.put("RCV_WAREH_NAME", "G2.UNIT_NAME");
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // The check for the DELIVERER_BOX_QUERY function runs before any SQL. A refusal turns
            // errorHolder's message into an exception, which the catch below writes back into
            // errorHolder.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
                    "DELIVERER_BOX_QUERY", Global.UNKNOWN_ID, errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            // The owner id is concatenated into the fixed condition. For OWNER_ID 42 it reads
            // D.RCV_UNIT_ID= 42 AND A.EFFECTIVE = 'T'. A missing topic gives the text null, and =
            // null matches no row. C.BOX_CODE, param and the field map go to composeSql with it.
            ProvideHelper.composeSql(ns, delivererBoxQuery, "D.RCV_UNIT_ID= " +
                                     owner_id + " AND A.EFFECTIVE = 'T'", "", "", "C.BOX_CODE", param,
                                     fieldMap);

            // Rows are loaded into the caller's RecordSet taken from dataHolder.
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);

            ns.close();
            return true;

        } catch (java.lang.Exception ex) {
            // Unlike get, errors are formatted into errorHolder instead of being thrown.
            ExceptionFormat.format(ex, errorHolder);
            return false;
        }
    }
}
