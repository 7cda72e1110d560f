package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;

/**
 * Supplies empty column layouts for the goods delivery note record sets, so callers can build or
 * edit a note against the same columns the queries return, without loading any rows.
 */
public class GoodsDeliveryNoteWaiter implements GoodsDeliveryNoteHome {
    
    // Fills the given record sets with the empty column structure of the
    // delivery note header, detail, box item, box, UID and attribute tables.
    public boolean getStructure(VariantHolder<Object> sets, VariantHolder<String> errorHolder) {
        // Any failure, such as an SQL error, a wrong array type or an array shorter than four, is
        // caught below and reported through errorHolder as a false return.
        try {
            if (sets.value == null) {
                // When no array is passed, seven empty sets are created, so every table below gets
                // a structure. Index 6 is never read here.
                sets.value = new RecordSet[]{new TransientRecordSet(),
                                   new TransientRecordSet(),
                                   new TransientRecordSet(),
                                   new TransientRecordSet(),
                                   new TransientRecordSet(),
                                   new TransientRecordSet(),
                                   new TransientRecordSet()};
            }
            // Callers may pass their own array. A null slot skips that table, and the array must
            // have at least four entries or indexing throws.
            RecordSet headerSet = ((RecordSet[]) sets.value)[0];
            RecordSet detailSet = ((RecordSet[]) sets.value)[1];
            RecordSet boxSet = ((RecordSet[]) sets.value)[2];
            RecordSet boxItemSet = ((RecordSet[]) sets.value)[3];
            // The UID and attribute slots are optional so that older four-element arrays still
            // work. Their structure is loaded only when the array reaches that length.
            RecordSet uidSet = ((RecordSet[]) sets.value).length >= 5
                    ? ((RecordSet[]) sets.value)[4]
                    : null;
            RecordSet attrSet = ((RecordSet[]) sets.value).length >= 6
                    ? ((RecordSet[]) sets.value)[5]
                    : null;
            // A single statement on the current transaction's connection is re-prepared for each
            // table in turn.
            NamedStatement statement = new NamedStatement(TxUnit
                    .getConnection());
            // The header joins STB with GDN on unit and number, so its columns are the shared
            // document columns followed by the delivery-specific ones. The lookup joins are left
            // outer so that a missing warehouse, person or unit leaves only that name column null.
            if (headerSet != null) {
                statement
                        .prepare("SELECT A1.UNIT_ID, A11.UNIT_CODE, A11.UNIT_NAME, "
                                + "A1.STB_NUM, A1.DOC_DATE, A1.FSCL_DATE, "
                                + "A1.WAREH_ID, A12.UNIT_NUM AS WAREH_NUM, A13.UNIT_NAME AS WAREH_NAME, "
                                + "A1.FSCL_UNIT_ID, A14.UNIT_CODE AS FSCL_UNIT_CODE, A14.UNIT_NAME AS FSCL_UNIT_NAME, "
                                + "A1.COST_GRP_ID, A1.TRAN_UNIT_ID, A33.UNIT_NUM AS TRAN_UNIT_NUM, A34.UNIT_NAME AS TRAN_UNIT_NAME, "
                                + "A1.LGC_WAREH_ID, A35.UNIT_NUM AS LGC_WAREH_NUM, A36.UNIT_NAME AS LGC_WAREH_NAME, "
                                + "A1.DR_TYPE, A1.SRC_DOC_TYPE, A1.SRC_DOC_UNIT_ID, A15.UNIT_CODE AS SRC_DOC_UNIT_CODE, "
                                + "A15.UNIT_NAME AS SRC_DOC_UNIT_NAME, A1.SRC_DOC_NUM, "
                                + "A1.CNTR_NUM, A1.LDG_STB_NUM, A1.INST_STL, A1.BRDG_MODE, A1.LOC_ADOPTED, A1.LOC_ID, A16.LOC_NUM, "
                                + "A1.CLN_AREA_ID, CA.CLN_AREA_NUM, CA.CLN_AREA_NAME, CA.OPT_ALLOC, "
                                + "A1.BXI_ENABLED, A1.BOX_REQD, A1.BOX_SCHD, A10.BST_ADOPTED, A10.AST_ADOPTED, A10.UID_ADOPTED, A10.PICK_UID_REQD, A10.RCK_UID_REQD, A10.BOX_UID_REQD, "
                                + "A1.TTL_EXPD_QTY, A1.TTL_QTY, A1.TTL_EXPD_BOX, A1.TTL_BOX, A1.TTL_PACK, A1.TTL_VAL, A1.TTL_RWD, A1.TTL_TAX, A1.TTL_MKV, A1.TTL_COST, A1.TTL_WGT, A1.FSCL_DATE_APTD, "
                                + "A1.COST_CHG, A1.POST_CTRL, "
                                + "A1.OPR_ID, A17.PRSNL_NUM AS OPR_NUM, A18.FULL_NAME AS OPR_NAME, "
                                + "A1.OP_TIME, A1.EFFECTIVE, A1.SUSPENDED, A1.CANCELLED, A1.REMARKS, "
                                + "A2.GDN_NUM, A2.DELIV_MODE, A2.FSCL_DELIV_MODE, A2.DELIV_RSN, "
                                + "A2.RCV_UNIT_ID, A21.UNIT_CODE AS RCV_UNIT_CODE, A21.UNIT_NAME AS RCV_UNIT_NAME, A2.RCV_WAREH_ID, A23.UNIT_CODE AS RCV_WAREH_CODE, B23.UNIT_NUM AS RCV_WAREH_NUM, A23.UNIT_NAME AS RCV_WAREH_NAME, A2.RCV_FSCL_UNIT_ID, A24.UNIT_CODE AS RCV_FSCL_UNIT_CODE, A24.UNIT_NAME AS RCV_FSCL_UNIT_NAME, "
                                + "A2.DELIV_MTHD, A2.DELIV_PSTD, A2.DELIV_PVN, A2.DELIV_CTY, A2.DELIV_DIST, A2.DELIV_ADDR, A2.RCVR_NAME, A2.RCVR_TEL_NUM, "
                                + "A2.PICK_REQD, A2.RCK_REQD, A2.VEH_REQD, A2.VWC_NUM, A2.CNSN_REQD, A2.CSB_NUM, "
                                + "A2.FTCHR_ID, A25.PRSNL_NUM AS FTCHR_NUM, A26.FULL_NAME AS FTCHR_NAME, A2.FTCH_ST_TIME, A2.FTCH_FIN_TIME, "
                                + "A2.DLVR_ID, A27.PRSNL_NUM AS DLVR_NUM, A28.FULL_NAME AS DLVR_NAME, A2.DELIV_TIME, "
                                + "A2.CNGNR_ID, A29.PRSNL_NUM AS CNGNR_NUM, A210.FULL_NAME AS CNGNR_NAME, A2.CNSN_TIME, "
                                + "A2.END_UNIT_ID, A30.UNIT_CODE AS END_UNIT_CODE, A30.UNIT_NAME AS END_UNIT_NAME,"
                                + "A2.END_WAREH_ID, A31.UNIT_NUM AS END_WAREH_NUM, A32.UNIT_NAME AS END_WAREH_NAME,"
                                + "A1.REVERSED, A1.IS_REV, A1.ORG_STB_NUM, A2.PROGRESS "
                                + "FROM (((((((((((((((((((((((((((((STB A1 INNER JOIN GDN A2 ON (A1.UNIT_ID = A2.UNIT_ID AND A1.STB_NUM = A2.GDN_NUM)) "
                                + "LEFT OUTER JOIN WAREH A10 ON (A1.WAREH_ID = A10.WAREH_ID)) " // WAREH
                                + "INNER JOIN SYS_UNIT A11 ON (A1.UNIT_ID = A11.UNIT_ID)) " // Unit
                                + "LEFT OUTER JOIN SYS_UNIT_OWNER A12 ON (A10.WAREH_ID = A12.UNIT_ID AND A10.OWNER_ID = A12.OWNER_ID)) " // 仓库末级号码
                                + "LEFT OUTER JOIN SYS_UNIT A13 ON (A1.WAREH_ID = A13.UNIT_ID)) " // 仓库名称
                                + "LEFT OUTER JOIN SYS_UNIT A14 ON (A1.FSCL_UNIT_ID = A14.UNIT_ID)) " // 财务单位
                                + "LEFT OUTER JOIN SYS_UNIT A15 ON (A1.SRC_DOC_UNIT_ID = A15.UNIT_ID)) " // Source
                                // Document
                                // Unit
                                + "LEFT OUTER JOIN WAREH_LOC A16 ON (A1.WAREH_ID = A16.WAREH_ID AND A1.LOC_ID = A16.LOC_ID)) " // 仓库货位编号
                                + "LEFT OUTER JOIN SYS_PRSNL_OWNER A17 ON (A1.OPR_ID = A17.PRSNL_ID AND A1.UNIT_ID = A17.OWNER_ID)) " // Operator
                                // Number
                                + "LEFT OUTER JOIN SYS_PRSNL A18 ON (A1.OPR_ID = A18.PRSNL_ID)) " // Operator
                                // Name
                                + "LEFT OUTER JOIN SYS_UNIT A21 ON (A2.RCV_UNIT_ID = A21.UNIT_ID)) " // Receiver
                                // Name
                                + "LEFT OUTER JOIN SYS_UNIT A23 ON (A2.RCV_WAREH_ID = A23.UNIT_ID)) " // A2. RCV_WAREH_ID 收货仓库                               
                                + "LEFT OUTER JOIN SYS_UNIT_OWNER B23 ON (A2.RCV_WAREH_ID = B23.UNIT_ID AND A2.RCV_UNIT_ID = B23.OWNER_ID)) " // 收货仓库末级号码                         
                                + "LEFT OUTER JOIN SYS_UNIT A24 ON (A2.RCV_FSCL_UNIT_ID = A24.UNIT_ID)) " // Receiver
                                // Fiscal
                                // Unit
                                + "LEFT OUTER JOIN SYS_PRSNL_OWNER A25 ON (A2.FTCHR_ID = A25.PRSNL_ID AND A2.UNIT_ID = A25.OWNER_ID)) " // Forwarder
                                // Number
                                + "LEFT OUTER JOIN SYS_PRSNL A26 ON (A2.FTCHR_ID = A26.PRSNL_ID)) " // Forwarder
                                // Name
                                + "LEFT OUTER JOIN SYS_PRSNL_OWNER A27 ON (A2.DLVR_ID = A27.PRSNL_ID AND A2.UNIT_ID = A27.OWNER_ID)) " // Deliverer
                                // Number
                                + "LEFT OUTER JOIN SYS_PRSNL A28 ON (A2.DLVR_ID = A28.PRSNL_ID)) " // Deliverer
                                // Name
                                + "LEFT OUTER JOIN SYS_PRSNL_OWNER A29 ON (A2.CNGNR_ID = A29.PRSNL_ID AND A2.UNIT_ID = A29.OWNER_ID)) " // Consignor
                                // Number
                                + "LEFT OUTER JOIN SYS_PRSNL A210 ON (A2.CNGNR_ID = A210.PRSNL_ID)) " // Consignor
                                // Name
                                + "LEFT OUTER JOIN SYS_UNIT A30 ON (A2.END_UNIT_ID = A30.UNIT_ID)) " // End
                                // Unit
                                + "LEFT OUTER JOIN WAREH B ON (A2.END_WAREH_ID = B.WAREH_ID)) " // WAREH
                                + "LEFT OUTER JOIN SYS_UNIT_OWNER A31 ON (B.OWNER_ID = A31.OWNER_ID AND B.WAREH_ID = A31.UNIT_ID)) " // 对方仓库末级号码
                                + "LEFT OUTER JOIN SYS_UNIT A32 ON (A2.END_WAREH_ID = A32.UNIT_ID)) " // End
                                // Warehouse
                                // Name

                                + "LEFT OUTER JOIN SYS_UNIT_OWNER A33 ON (A1.UNIT_ID = A33.OWNER_ID AND A1.TRAN_UNIT_ID = A33.UNIT_ID)) " // 运输单位数值编号
                                + "LEFT OUTER JOIN SYS_UNIT A34 ON (A1.TRAN_UNIT_ID = A34.UNIT_ID)) " // 运输单位
                                + "LEFT OUTER JOIN SYS_UNIT_OWNER A35 ON (A1.UNIT_ID = A35.OWNER_ID AND A1.LGC_WAREH_ID = A35.UNIT_ID)) " // 逻辑仓库数值编号
                                + "LEFT OUTER JOIN SYS_UNIT A36 ON (A1.LGC_WAREH_ID = A36.UNIT_ID)) " // Logical
                                // Warehouse
                                // Name          
                                + "LEFT OUTER JOIN CLN_AREA CA ON (A1.CLN_AREA_ID = CA.CLN_AREA_ID)) " // Clearance
                                // Area
                                + "WHERE 1 = 2");
                // WHERE 1 = 2 matches no row, so only the column metadata is copied into the set.
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                        headerSet);
            }
            // Detail columns come from the product and product class lookups, so the layout
            // includes codes and names next to the stored line values.
            if (detailSet != null) {
                statement
                        .prepare("SELECT B.PROD_ID, B1.PROD_CODE, B2.PROD_CLS_ID, B2.PROD_CLS_CODE, B2.PROD_NAME, B2.UID_ADOPTED, B2.QTY_DIGIT, B1.COLOR_ID, B1.EDITION, B2.SPEC_GRP_ID, B1.SPEC_ID, "
                                + " B.LINE_NUM, B.ROW_NUM, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.EXPD_QTY, B.QTY, B.VAL, B.RWD, B.TAX, B.MK_UNIT_PRICE, B.MKV, B.APP_PRICE, B1.INNER_BC, B1.INTL_BC, B.UNIT_COST, B.COST, B.REMARKS "
                                + "FROM ((STB_DTL B LEFT OUTER JOIN PRODUCT B1 ON (B.PROD_ID = B1.PROD_ID)) "
                                + "LEFT OUTER JOIN PROD_CLS B2 ON (B1.PROD_CLS_ID = B2.PROD_CLS_ID)) "
                                + "  WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                        detailSet);
            }
            // Box item rows take price columns from a per-class aggregate of the detail lines,
            // grouped by unit, note and product class, using MAX. One price row per class keeps
            // the join from multiplying box rows.
            if (boxSet != null) {
                statement
                        .prepare("SELECT B.PROD_CLS_ID, B1.PROD_CLS_CODE, B1.PROD_NAME, B1.UID_ADOPTED, B1.QTY_DIGIT, "
                                + "B.COLOR_ID, B.EDITION, B1.SPEC_GRP_ID, B.EGN_STR, B.LINE_NUM, B.SAT_ID, D.SAT_NUM, "
                                + "B.UNIT_QTY, B.EXPD_BOX, B.BOX, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, B.REMARKS, "
                                + "C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, C.APP_PRICE, C.UNIT_COST "
                                + "FROM ((((STB_BXI B LEFT OUTER JOIN PROD_CLS B1 ON (B.PROD_CLS_ID = B1.PROD_CLS_ID)) "
                                + "LEFT OUTER JOIN (SELECT A.UNIT_ID, A.STB_NUM, B.PROD_CLS_ID, "
                                + "MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE, "
                                + "MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.APP_PRICE) AS APP_PRICE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, MAX(A.UNIT_COST) AS UNIT_COST "
                                + "FROM STB_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
                                + "GROUP BY A.UNIT_ID, A.STB_NUM, B.PROD_CLS_ID) C ON (B.UNIT_ID = C.UNIT_ID AND B.STB_NUM = C.STB_NUM AND B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                                + "LEFT OUTER JOIN SAT D ON (B.SAT_ID = D.SAT_ID)) "
                                + "LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) "
                                + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                        boxSet);
            }
            // Box rows join the BOX master, so the layout carries the box's class, colour, edition
            // and assortment alongside the counted quantities.
            if (boxItemSet != null) {
                statement.prepare("SELECT A.BOX_CODE, A.LINE_NUM, A.EXPD_BOX, "
                        + "A.BOX, B.BXI_ENABLED, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID "
                        + "FROM (STB_BOX A LEFT OUTER JOIN BOX B ON (A.BOX_CODE= B.BOX_CODE)) WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                        boxItemSet);
            }
            // The UID layout holds one row per product UID with its product and quantity.
            if (uidSet != null) {
                statement.prepare("SELECT A.PROD_UID, A.PROD_ID, A.QTY "
                        + "FROM STB_UID A WHERE 1 = 2");
                 RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                         uidSet);
            }
            // Attribute rows are plain type and value pairs from DOC_ATTR.
            if(attrSet != null){
            	statement.prepare("SELECT ATTR_TYPE, ATTR_VAL FROM DOC_ATTR WHERE 1 = 2");
            	RecordSetHelper.loadFromResultSet(statement.executeQuery(),
            			attrSet);
            }
            // The statement is closed only on success. On an exception it is left unclosed.
            statement.close();
            return true;
        } catch (Exception e) {
            // The error text goes into errorHolder, and the method falls through to return false.
            ExceptionFormat.format(e, errorHolder);
        }
        return false;
    }
}
