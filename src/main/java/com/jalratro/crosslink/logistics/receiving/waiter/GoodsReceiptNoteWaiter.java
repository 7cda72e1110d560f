/*
 * Serves the goods receipt note to clients: it reads, lists and saves notes and moves them through
 * their progress, each public method returning true or false with the reason in message. Every
 * step first calls advance, a conditional UPDATE of GRN.PROGRESS that also proves the stock bill
 * is live, then reads the header, checks the privilege and does the work. Any failure goes through
 * failed, which marks the transaction for rollback, so the progress change and all earlier writes
 * are undone. Receiving and its reversal share receivedData, cost, stock and held. Take-over and
 * storing compare the note with its work documents through differences. The session topics
 * OWNER_ID and USER_ID supply the owner unit and the operator.
 */
package com.jalratro.crosslink.logistics.receiving.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockCostingHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxNoteHome;
import com.jalratro.crosslink.logistics.box.homeintf.ScanTableQueueHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.DocReceivable;
import com.jalratro.crosslink.logistics.receiving.homeintf.DocReceivableEx;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.PutAwayNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.ReceivingReportHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.product.document.homeintf.ProductBxiHome;
import com.jalratro.crosslink.product.uid.homeintf.ProductUIDStockHome;
import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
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
import com.jalratro.econnect.util.ConditionExpression;
import com.jalratro.econnect.util.DateUtilities;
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
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Goods receipt note (GRN): a stock bill (STB row and lines) with its receiving part in GRN. It
 * runs PG (pending) -> CN (confirmed) -> [TI taking over -> TD taken over] -> RD (received, stock
 * in) -> [SI storing -> SD stored]. Taking over applies when acceptance (receiving reports) or
 * boxing at the receipt is required; storing applies when put-away is required. The mirror of
 * GoodsDeliveryNoteWaiter on the receiving side; the source document of the note (a DocReceivable)
 * is told when its receiving starts, stops, is done and is reversed.
 */
public class GoodsReceiptNoteWaiter implements GoodsReceiptNoteHome {
    /**
     * Package messages from ".Res" for refusals that DataModel sentences do not cover. These are
     * the invalid logical warehouse, the take-over and store differences, and the empty receive.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle(
            GoodsReceiptNoteWaiter.class.getPackage().getName() + ".Res");

    /** Header: the stock bill joined with its GRN part and the names of the units and persons. */
    private static final String HEADER = "SELECT A1.UNIT_ID, U.UNIT_CODE, U.UNIT_NAME, A1.STB_NUM, A1.DOC_DATE, A1.FSCL_DATE, "
            + "A1.WAREH_ID, WO.UNIT_NUM AS WAREH_NUM, WU.UNIT_NAME AS WAREH_NAME, A1.FSCL_UNIT_ID, FU.UNIT_CODE AS FSCL_UNIT_CODE, "
            + "FU.UNIT_NAME AS FSCL_UNIT_NAME, A1.COST_GRP_ID, CG.COST_GRP_NAME, A1.TRAN_UNIT_ID, TRO.UNIT_NUM AS TRAN_UNIT_NUM, "
            + "TRU.UNIT_NAME AS TRAN_UNIT_NAME, A1.LGC_WAREH_ID, LO.UNIT_NUM AS LGC_WAREH_NUM, LU.UNIT_NAME AS LGC_WAREH_NAME, "
            + "A1.DR_TYPE, A1.SRC_DOC_TYPE, A1.SRC_DOC_UNIT_ID, SU.UNIT_CODE AS SRC_DOC_UNIT_CODE, SU.UNIT_NAME AS SRC_DOC_UNIT_NAME, "
            + "A1.SRC_DOC_NUM, A1.CNTR_NUM, A1.LDG_STB_NUM, A1.INST_STL, A1.BRDG_MODE, A1.LOC_ADOPTED, A1.LOC_ID, L.LOC_NUM, "
            + "A1.BXI_ENABLED, A1.BOX_REQD, A1.BOX_SCHD, W.BST_ADOPTED, W.AST_ADOPTED, W.UID_ADOPTED, W.ACPT_UID_REQD, "
            + "W.PA_UID_REQD, W.BOX_UID_REQD, A1.TTL_EXPD_QTY, A1.TTL_QTY, A1.TTL_EXPD_BOX, A1.TTL_BOX, A1.TTL_PACK, A1.TTL_VAL, "
            + "A1.TTL_RWD, A1.TTL_TAX, A1.TTL_MKV, A1.TTL_COST, A1.TTL_WGT, A1.FSCL_DATE_APTD, A1.COST_CHG, A1.POST_CTRL, "
            + "A1.OPR_ID, OO.PRSNL_NUM AS OPR_NUM, OP.FULL_NAME AS OPR_NAME, A1.OP_TIME, A1.EFFECTIVE, A1.SUSPENDED, "
            + "A1.CANCELLED, A1.REMARKS, A1.REVERSED, A1.IS_REV, A1.ORG_STB_NUM, A2.GRN_NUM, A2.RCV_MODE, A2.FSCL_RCV_MODE, "
            + "A2.DISP_UNIT_ID, A2.DELIV_UNIT_ID, DU.UNIT_CODE AS DELIV_UNIT_CODE, DU.UNIT_NAME AS DELIV_UNIT_NAME, "
            + "A2.DELIV_WAREH_ID, DW.UNIT_CODE AS DELIV_WAREH_CODE, DWO.UNIT_NUM AS DELIV_WAREH_NUM, DW.UNIT_NAME AS DELIV_WAREH_NAME, "
            + "A2.DELIV_FSCL_UNIT_ID, DF.UNIT_CODE AS DELIV_FSCL_UNIT_CODE, DF.UNIT_NAME AS DELIV_FSCL_UNIT_NAME, "
            + "A2.ST_UNIT_ID, SN.UNIT_CODE AS ST_UNIT_CODE, SN.UNIT_NAME AS ST_UNIT_NAME, A2.ST_WAREH_ID, "
            + "SWO.UNIT_NUM AS ST_WAREH_NUM, SW.UNIT_NAME AS ST_WAREH_NAME, A2.ACPT_REQD, A2.PA_REQD, "
            + "A2.TKOVR_ID, KO.PRSNL_NUM AS TKOVR_NUM, KP.FULL_NAME AS TKOVR_NAME, A2.TKOV_ST_TIME, A2.TKOV_FIN_TIME, "
            + "A2.RCVR_ID, RO.PRSNL_NUM AS RCVR_NUM, RP.FULL_NAME AS RCVR_NAME, A2.RCV_TIME, "
            + "A2.STORER_ID, SO.PRSNL_NUM AS STORER_NUM, SP.FULL_NAME AS STORER_NAME, A2.STR_ST_TIME, A2.STR_FIN_TIME, A2.PROGRESS "
            + "FROM STB A1 INNER JOIN GRN A2 ON (A1.UNIT_ID = A2.UNIT_ID AND A1.STB_NUM = A2.GRN_NUM) "
            + "INNER JOIN SYS_UNIT U ON (A1.UNIT_ID = U.UNIT_ID) "
            + "LEFT OUTER JOIN WAREH W ON (A1.WAREH_ID = W.WAREH_ID) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER WO ON (W.WAREH_ID = WO.UNIT_ID AND W.OWNER_ID = WO.OWNER_ID) "
            + "LEFT OUTER JOIN SYS_UNIT WU ON (A1.WAREH_ID = WU.UNIT_ID) "
            + "LEFT OUTER JOIN SYS_UNIT FU ON (A1.FSCL_UNIT_ID = FU.UNIT_ID) "
            + "LEFT OUTER JOIN COST_GRP CG ON (A1.FSCL_UNIT_ID = CG.UNIT_ID AND A1.COST_GRP_ID = CG.COST_GRP_ID) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER TRO ON (A1.TRAN_UNIT_ID = TRO.UNIT_ID AND A1.UNIT_ID = TRO.OWNER_ID) "
            + "LEFT OUTER JOIN SYS_UNIT TRU ON (A1.TRAN_UNIT_ID = TRU.UNIT_ID) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER LO ON (A1.LGC_WAREH_ID = LO.UNIT_ID AND A1.UNIT_ID = LO.OWNER_ID) "
            + "LEFT OUTER JOIN SYS_UNIT LU ON (A1.LGC_WAREH_ID = LU.UNIT_ID) "
            + "LEFT OUTER JOIN SYS_UNIT SU ON (A1.SRC_DOC_UNIT_ID = SU.UNIT_ID) "
            + "LEFT OUTER JOIN WAREH_LOC L ON (A1.WAREH_ID = L.WAREH_ID AND A1.LOC_ID = L.LOC_ID) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER OO ON (A1.OPR_ID = OO.PRSNL_ID AND A1.UNIT_ID = OO.OWNER_ID) "
            + "LEFT OUTER JOIN SYS_PRSNL OP ON (A1.OPR_ID = OP.PRSNL_ID) "
            + "LEFT OUTER JOIN SYS_UNIT DU ON (A2.DELIV_UNIT_ID = DU.UNIT_ID) "
            + "LEFT OUTER JOIN SYS_UNIT DW ON (A2.DELIV_WAREH_ID = DW.UNIT_ID) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER DWO ON (A2.DELIV_WAREH_ID = DWO.UNIT_ID AND A2.DELIV_UNIT_ID = DWO.OWNER_ID) "
            + "LEFT OUTER JOIN SYS_UNIT DF ON (A2.DELIV_FSCL_UNIT_ID = DF.UNIT_ID) "
            + "LEFT OUTER JOIN SYS_UNIT SN ON (A2.ST_UNIT_ID = SN.UNIT_ID) "
            + "LEFT OUTER JOIN SYS_UNIT SW ON (A2.ST_WAREH_ID = SW.UNIT_ID) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER SWO ON (A2.ST_WAREH_ID = SWO.UNIT_ID AND A2.ST_UNIT_ID = SWO.OWNER_ID) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER KO ON (A2.TKOVR_ID = KO.PRSNL_ID AND A2.UNIT_ID = KO.OWNER_ID) "
            + "LEFT OUTER JOIN SYS_PRSNL KP ON (A2.TKOVR_ID = KP.PRSNL_ID) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER RO ON (A2.RCVR_ID = RO.PRSNL_ID AND A2.UNIT_ID = RO.OWNER_ID) "
            + "LEFT OUTER JOIN SYS_PRSNL RP ON (A2.RCVR_ID = RP.PRSNL_ID) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER SO ON (A2.STORER_ID = SO.PRSNL_ID AND A2.UNIT_ID = SO.OWNER_ID) "
            + "LEFT OUTER JOIN SYS_PRSNL SP ON (A2.STORER_ID = SP.PRSNL_ID) ";

    /**
     * Lines without a WHERE. get extends this over aliases B2 (class) and B1 (product) through
     * DocProductClassSQLExtender, then appends the note key and the order.
     */
    private static final String DETAIL = "SELECT B.PROD_ID, B1.PROD_CODE, B2.PROD_CLS_ID, B2.PROD_CLS_CODE, B2.PROD_NAME, "
            + "B2.UID_ADOPTED, B2.QTY_DIGIT, B1.COLOR_ID, B1.EDITION, B2.SPEC_GRP_ID, B1.SPEC_ID, B.LINE_NUM, B.ROW_NUM, "
            + "B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.EXPD_QTY, B.QTY, B.VAL, B.RWD, B.TAX, B.MK_UNIT_PRICE, "
            + "B.MKV, B.APP_PRICE, B1.INNER_BC, B1.INTL_BC, B.UNIT_COST, B.COST, B.REMARKS "
            + "FROM ((STB_DTL B LEFT OUTER JOIN PRODUCT B1 ON (B.PROD_ID = B1.PROD_ID)) "
            + "LEFT OUTER JOIN PROD_CLS B2 ON (B1.PROD_CLS_ID = B2.PROD_CLS_ID)) ";

    /** Box items; prices are the class's (one row per class of the lines, so no row repeats). */
    private static final String BXI = "SELECT B.PROD_CLS_ID, B1.PROD_CLS_CODE, B1.PROD_NAME, B1.UID_ADOPTED, B1.QTY_DIGIT, "
            + "B.COLOR_ID, B.EDITION, B1.SPEC_GRP_ID, B.EGN_STR, B.LINE_NUM, B.SAT_ID, D.SAT_NUM, B.UNIT_QTY, B.EXPD_BOX, B.BOX, "
            + "B.REMARKS, C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, C.APP_PRICE, C.UNIT_COST "
            + "FROM (((STB_BXI B LEFT OUTER JOIN PROD_CLS B1 ON (B.PROD_CLS_ID = B1.PROD_CLS_ID)) "
            + "LEFT OUTER JOIN (SELECT A.UNIT_ID, A.STB_NUM, P.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, "
            + "MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE, "
            + "MAX(A.APP_PRICE) AS APP_PRICE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, MAX(A.UNIT_COST) AS UNIT_COST "
            + "FROM STB_DTL A INNER JOIN PRODUCT P ON (A.PROD_ID = P.PROD_ID) GROUP BY A.UNIT_ID, A.STB_NUM, P.PROD_CLS_ID) C "
            + "ON (B.UNIT_ID = C.UNIT_ID AND B.STB_NUM = C.STB_NUM AND B.PROD_CLS_ID = C.PROD_CLS_ID)) "
            + "LEFT OUTER JOIN SAT D ON (B.SAT_ID = D.SAT_ID)) ";

    /**
     * The LEFT join keeps a note box even when BOX has no row for its code.
     */
    private static final String BOX = "SELECT A.BOX_CODE, A.LINE_NUM, A.EXPD_BOX, A.BOX, B.BXI_ENABLED, B.PROD_CLS_ID, "
            + "B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID FROM (STB_BOX A LEFT OUTER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) ";

    private static final String UID = "SELECT A.PROD_UID, A.PROD_ID, A.QTY FROM STB_UID A ";

    /** GRN fields written only by the steps (take over, receive, store), never by add or modify. */
    private static final String[] STEP_FIELDS = { "TKOVR_ID", "TKOV_ST_TIME", "TKOV_FIN_TIME", "RCVR_ID", "RCV_TIME",
            "STORER_ID", "STR_ST_TIME", "STR_FIN_TIME" };

    /** Source document types whose receiving nobody follows (stock documents of their own). */
    private static final String SILENT_TYPES = ";SAN;STT;ASN;DAN;RLB;GRN;GDN;RTI;RTO;RPS;RGO;*;";

    /** Listing field map: every output column of HEADER to its expression. */
    private static final HashMap<String, String> FIELDS = new HashMap<String, String>();

    static {
        // Builds FIELDS from HEADER's select list, the text between "SELECT " and " FROM ".
        // "WO.UNIT_NUM AS WAREH_NUM" maps WAREH_NUM to WO.UNIT_NUM, and "A1.UNIT_ID" maps UNIT_ID
        // to A1.UNIT_ID. This way list and enquireTodo conditions on output names become the right
        // expressions. Splitting on ", " needs every select item to be free of that sequence.
        for (String item : HEADER.substring(7, HEADER.indexOf(" FROM ")).split(", ")) {
            int as = item.indexOf(" AS ");
            FIELDS.put(as > 0 ? item.substring(as + 4) : item.substring(item.indexOf('.') + 1),
                    as > 0 ? item.substring(0, as) : item);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Prepares sql on the call's connection and binds the name, value pairs. */
    private static NamedStatement prepare(String sql, Object... params) throws Exception {
        // All statements run on the connection of the current TxUnit, so they share its
        // transaction and the rollback that failed sets.
        NamedStatement statement = new NamedStatement(TxUnit.getConnection());
        statement.prepare(sql);
        // params alternate name and value, and a trailing unpaired element is ignored. For
        // example, ("UNIT_ID", 5, "STB_NUM", "N1") binds :UNIT_ID and :STB_NUM.
        for (int i = 0; i + 1 < params.length; i += 2) {
            statement.setObject((String) params[i], params[i + 1]);
        }
        return statement;
    }

    private static int update(String sql, Object... params) throws Exception {
        NamedStatement statement = prepare(sql, params);
        try {
            return statement.executeUpdate();
        } finally {
            statement.close();
        }
    }

    private static RecordSet query(String sql, Object... params) throws Exception {
        // Reads every row of the result into memory; the callers use it for keyed queries on one
        // note.
        RecordSet rows = new RecordSet();
        NamedStatement statement = prepare(sql, params);
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), rows);
        statement.close();
        return rows;
    }

    private static void load(RecordSet target, String sql, Object... params) throws Exception {
        // A null target is skipped without running the query. This lets get and getStructure leave
        // a slot out.
        if (target != null) {
            NamedStatement statement = prepare(sql, params);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), target);
            statement.close();
        }
    }

    private static IllogicException refusal(String sentence, String grnNum, String action) {
        // Sentences take the GRN caption as {0} and the note number as {1}. When an action is
        // given, its caption is {2}.
        return new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(sentence),
                DataModel.getDefault().getCaption("GRN"), grnNum,
                action == null ? null : DataModel.getDefault().getCaption(action)));
    }

    private static boolean flag(Record record, String field) {
        // Flag columns hold T or F strings, read through BoolStr.
        return BoolStr.getBoolean(record.getField(field).getString());
    }

    private static Object topic(String name) {
        // Session topics carry the caller's OWNER_ID, USER_ID, USER_NUMBER, USER_NAME and
        // OWNER_CODE, used throughout.
        return WaiterFactory.getSession().getContext().getTopic(name);
    }

    private static Date now() {
        // Times come from SysInformationHome rather than the local clock.
        return WaiterFactory.getWaiter(SysInformationHome.class).now();
    }

    private static String parameter(String id) {
        return WaiterFactory.getWaiter(SysParameterHome.class).getValue(id);
    }

    /** The note's header row: STB and GRN columns with the warehouse flags (W_*). */
    private static Record header(BigDecimal unitId, String grnNum) throws Exception {
        // Unlike HEADER, this reads STB with A.*, so HLDN_WAREH_ID and the other stock bill
        // columns are present. It adds the warehouse flags as W_* for receive, cost, stock and
        // held.
        RecordSet rows = query("SELECT A.*, B.RCV_MODE, B.FSCL_RCV_MODE, B.DELIV_UNIT_ID, B.DELIV_WAREH_ID, "
                + "B.DELIV_FSCL_UNIT_ID, B.ACPT_REQD, B.PA_REQD, B.PROGRESS, C.STK_ADOPTED AS W_STK_ADOPTED, "
                + "C.LOC_ADOPTED AS W_LOC_ADOPTED, C.UID_ADOPTED AS W_UID_ADOPTED, C.RCV_LOC_ID AS W_RCV_LOC_ID, "
                + "C.FSCL_UNIT_ID AS W_FSCL_UNIT_ID, C.COST_GRP_ID AS W_COST_GRP_ID, C.OWNER_ID AS W_OWNER_ID "
                + "FROM (STB A INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GRN_NUM)) "
                + "LEFT OUTER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM",
                "UNIT_ID", unitId, "STB_NUM", grnNum);
        // No row means the unit and number name no note.
        if (rows.recordCount() == 0) {
            throw refusal("MSG_DOC_DOES_NOT_EXIST", grnNum, null);
        }
        return rows.getRecord(0);
    }

    /** Take-over applies when receiving reports or boxing at the receipt are required. */
    private static boolean takeOverRequired(Record header) {
        // && binds before ||, so ACPT_REQD = T alone needs a take-over, while BOX_REQD = T needs
        // it only with BOX_SCHD = F. For example, ACPT_REQD F, BOX_REQD T and BOX_SCHD T give
        // false.
        return flag(header, "ACPT_REQD") || flag(header, "BOX_REQD") && !flag(header, "BOX_SCHD");
    }

    /**
     * Moves the note from one of the given progresses to newProgress (null keeps it: a lock) when
     * its stock bill is live (not suspended, not cancelled, not led by another note); extra is an
     * SQL list of more GRN assignments.
     */
    private static boolean advance(BigDecimal unitId, String grnNum, String[] from, String newProgress, String extra,
            Object... params) throws Exception {
        // Room for the caller's pairs, three fixed pairs and one pair per allowed progress. Two
        // caller pairs and from {PG, CN} make 4 + 6 + 4 = 14 slots.
        Object[] all = new Object[params.length + 6 + from.length * 2];
        System.arraycopy(params, 0, all, 0, params.length);
        int p = params.length;
        all[p++] = "UNIT_ID";
        all[p++] = unitId;
        all[p++] = "GRN_NUM";
        all[p++] = grnNum;
        all[p++] = "NEW_PROGRESS";
        all[p++] = newProgress;
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < from.length; i++) {
            // Names each allowed progress :P0, :P1 and so on, so from {PG, CN} gives "PROGRESS IN
            // (:P0, :P1)".
            in.append(i > 0 ? ", :P" : ":P").append(i);
            all[p++] = "P" + i;
            all[p++] = from[i];
        }
        // One conditional UPDATE both tests and moves the note. It changes a row only when the
        // note is at an allowed progress and its stock bill is not suspended, not cancelled and
        // not led by another note (LDG_STB_NUM null). For a note in any other state the result is
        // false, which callers turn into a refusal. extra may use the caller's parameter names,
        // such as :TKOV_ST_TIME.
        return update("UPDATE GRN SET PROGRESS = " + (newProgress == null ? "PROGRESS" : ":NEW_PROGRESS")
                + (extra == null ? "" : ", " + extra) + " WHERE UNIT_ID = :UNIT_ID AND GRN_NUM = :GRN_NUM AND PROGRESS IN ("
                + in + ") AND EXISTS (SELECT 1 FROM STB WHERE UNIT_ID = GRN.UNIT_ID AND STB_NUM = GRN.GRN_NUM "
                + "AND SUSPENDED = 'F' AND CANCELLED = 'F' AND LDG_STB_NUM IS NULL)", all) > 0;
    }

    private static void validate(String privilege, BigDecimal warehId, VariantHolder<String> message) throws Exception {
        // Fails with the message SysUserPaHome returns; used by steps that have no receiving-mode
        // alternative.
        if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, privilege, warehId, message)) {
            throw new Exception(message.value);
        }
    }

    /**
     * The privilege on the warehouse; with GOODS_RECEIPT_NOTE_PRIVILEGE_BY_MODE the privilege of
     * the receiving mode (privilege@mode) on the warehouse also passes.
     */
    private static void validate(String privilege, BigDecimal warehId, String rcvMode, VariantHolder<String> message)
            throws Exception {
        SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
        if (!userPa.validate(null, privilege, warehId, message)) {
            // Kept because the mode check below writes its own result into message, and the first
            // denial is what the user should see.
            String denial = message.value;
            // For example, with the parameter on and RCV_MODE P, a user denied
            // GOODS_RECEIPT_NOTE_ADD still passes with GOODS_RECEIPT_NOTE_ADD@P on the same
            // warehouse.
            if (!(BoolStr.getBoolean(parameter("GOODS_RECEIPT_NOTE_PRIVILEGE_BY_MODE")) && rcvMode != null
                    && userPa.validate(null, privilege + "@" + rcvMode, warehId, message))) {
                throw new Exception(denial);
            }
        }
    }

    private static void audit(BigDecimal unitId, String auditId, String grnNum) throws Exception {
        // Audit entries carry the owner code and the note number.
        WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId, auditId,
                new Object[] { topic("OWNER_CODE"), grnNum });
    }

    private static Object[] key(Object key) {
        // Public keys are Object[] {unit id, note number}; get also accepts a unit code as element
        // 0.
        return (Object[]) key;
    }

    /** Reloads the note into result when the caller asked for it. */
    private boolean reload(Object key, VariantHolder<Object> result, VariantHolder<String> message) {
        // With no result holder there is nothing to reload, and the step reports success.
        return result == null || get(key, result, message);
    }

    private static boolean failed(Exception e, VariantHolder<String> message) {
        // Puts the exception's text into message and marks the whole transaction for rollback.
        // This undoes the progress change made by advance and every write before the failure.
        ExceptionFormat.format(e, message);
        TxUnit.setRollback();
        return false;
    }

    /** The source documents of a merged note (STB_DOC), else its own source, as rows. */
    private static RecordSet sources(BigDecimal unitId, String grnNum) throws Exception {
        // Empty for a note without STB_DOC rows; callers then fall back to the note's own
        // SRC_DOC_* columns.
        return query("SELECT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM FROM STB_DOC "
                + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM", "UNIT_ID", unitId, "STB_NUM", grnNum);
    }

    /**
     * Tells a source document of the note that its receiving starts ("start"), stops ("stop"), is
     * done ("receive"), is reversed ("reverse"), or is followed up ("post", "postReverse").
     * Documents that follow no receiving, or whose home is not receivable, are left alone.
     */
    private static void tell(String step, String docType, BigDecimal docUnitId, String docNum, Object data,
            VariantHolder<String> message) throws Exception {
        // Nothing is told when the source is missing, is the leading marker "*", or has a type in
        // SILENT_TYPES. The ';' padding makes only whole codes match, so "GD" does not hit
        // ";GDN;".
        if (docType == null || docNum == null || docNum.length() == 0 || docNum.equals("*")
                || SILENT_TYPES.indexOf(";" + docType.trim() + ";") >= 0) {
            return;
        }
        // The home interface comes from DocIntf by type. post and postReverse need DocReceivableEx
        // and the other steps DocReceivable; a home that lacks the needed one is skipped.
        Class<?> homeClass = Class.forName(DocIntf.getHome(docType));
        boolean post = step.startsWith("post");
        if (!(post ? DocReceivableEx.class : DocReceivable.class).isAssignableFrom(homeClass)) {
            return;
        }
        // The call runs as the source's owner unit. The old OWNER_ID is put back in finally, even
        // when the source fails.
        Object oldOwner = topic("OWNER_ID");
        try {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", docUnitId);
            // CDO documents are keyed by number alone; every other type is keyed by {unit id,
            // number}.
            Object docKey = docType.equals("CDO") ? docNum : new Object[] { docUnitId, docNum };
            DocReceivable home = (DocReceivable) WaiterFactory.getWaiter(homeClass);
            boolean done;
            switch (step) {
            case "start":
                done = home.startReceive(docKey, message);
                break;
            case "stop":
                done = home.stopReceive(docKey, message);
                break;
            case "receive":
                done = home.receive(docKey, data, message);
                break;
            case "reverse":
                done = home.reverseReceive(docKey, data, message);
                break;
            case "post":
                done = ((DocReceivableEx) home).postReceive(docKey, data, message);
                break;
            default:
                done = ((DocReceivableEx) home).postReverseReceive(docKey, data, message);
            }
            // A source's refusal becomes an exception here, so the caller's step fails and rolls
            // back.
            if (!done) {
                throw new Exception(message.value);
            }
        } finally {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", oldOwner);
        }
    }

    /** Tells every source of the note (STB_DOC rows, else the note's own source). */
    private static void tellAll(String step, BigDecimal unitId, String grnNum, Record header, Object[] data,
            VariantHolder<String> message) throws Exception {
        RecordSet docs = sources(unitId, grnNum);
        // When data is given, it is indexed like the STB_DOC rows, since receivedData builds it
        // from the same sources query.
        if (docs.recordCount() > 0) {
            for (int i = 0; i < docs.recordCount(); i++) {
                Record doc = docs.getRecord(i);
                tell(step, doc.getField("SRC_DOC_TYPE").getString(), doc.getField("SRC_DOC_UNIT_ID").getNumber(),
                        doc.getField("SRC_DOC_NUM").getString(), data == null ? null : data[i], message);
            }
        } else if (header.getField("SRC_DOC_UNIT_ID").getNumber() != null) {
            tell(step, header.getField("SRC_DOC_TYPE").getString(), header.getField("SRC_DOC_UNIT_ID").getNumber(),
                    header.getField("SRC_DOC_NUM").getString(), data == null ? null : data[0], message);
        }
    }

    /**
     * What a source document receives: per STB_DOC row its lines (STB_DOC_DTL); without STB_DOC,
     * one entry of the note's lines, box items (BOX as QTY) and boxes. Taken back (negate), the
     * quantities, values and taxes come negated, as the sources add them up.
     */
    private static Object[] receivedData(BigDecimal unitId, String grnNum, boolean negate) throws Exception {
        RecordSet docs = sources(unitId, grnNum);
        // Negation is a SQL prefix: "- A.QTY AS QTY" returns -5 for a line of 5, so the sources
        // subtract on reversal.
        String n = negate ? "- " : "";
        String lines = "SELECT B.PROD_CLS_ID, A.PROD_ID, B.COLOR_ID, B.SPEC_ID, B.EDITION, C.STK_ADOPTED, " + n + "A.QTY AS QTY, "
                + n + "A.VAL AS VAL, " + n + "A.TAX AS TAX";
        if (docs.recordCount() > 0) {
            // One entry per STB_DOC row, each a one-element RecordSet array with that source's
            // STB_DOC_DTL lines, ordered by class and product.
            Object[] data = new Object[docs.recordCount()];
            for (int i = 0; i < data.length; i++) {
                Record doc = docs.getRecord(i);
                data[i] = new RecordSet[] { query(lines + " FROM ((STB_DOC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
                        + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID "
                        + "AND A.STB_NUM = :STB_NUM AND A.SRC_DOC_TYPE = :T AND A.SRC_DOC_UNIT_ID = :U AND A.SRC_DOC_NUM = :N "
                        + "ORDER BY B.PROD_CLS_ID, A.PROD_ID", "UNIT_ID", unitId, "STB_NUM", grnNum,
                        "T", doc.getField("SRC_DOC_TYPE").getString(), "U", doc.getField("SRC_DOC_UNIT_ID").getNumber(),
                        "N", doc.getField("SRC_DOC_NUM").getString()) };
            }
            return data;
        }
        // Without STB_DOC, the single entry holds three sets: the lines with market value, the box
        // items with BOX as QTY, and the boxes.
        Object[] key = { "UNIT_ID", unitId, "STB_NUM", grnNum };
        return new Object[] { new RecordSet[] {
                query(lines + ", " + n + "A.MKV AS MKV FROM ((STB_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
                        + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID "
                        + "AND A.STB_NUM = :STB_NUM ORDER BY B.PROD_CLS_ID, A.PROD_ID", key),
                query("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, " + n + "A.BOX AS QTY "
                        + "FROM STB_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.UNIT_ID = :UNIT_ID "
                        + "AND A.STB_NUM = :STB_NUM ORDER BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR", key),
                query("SELECT BOX_CODE, " + n + "BOX AS BOX FROM STB_BOX WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM ORDER BY BOX_CODE", key) } };
    }

    /** Rewrites the totals of the stock bill from its lines, box items and boxes. */
    private static void total(BigDecimal unitId, String grnNum) throws Exception {
        // Quantities come from the lines, and box totals from box items plus boxes. Box items of 3
        // and 2 boxes and one STB_BOX row of 4 give TTL_BOX 9. Every sum but TTL_MKV falls back to
        // 0 when there are no rows, so TTL_MKV stays null when no line has a market value.
        update("UPDATE STB SET TTL_EXPD_QTY = (SELECT COALESCE(SUM(EXPD_QTY), 0) FROM STB_DTL D WHERE D.UNIT_ID = STB.UNIT_ID AND D.STB_NUM = STB.STB_NUM), "
                + "TTL_QTY = (SELECT COALESCE(SUM(QTY), 0) FROM STB_DTL D WHERE D.UNIT_ID = STB.UNIT_ID AND D.STB_NUM = STB.STB_NUM), "
                + "TTL_VAL = (SELECT COALESCE(SUM(VAL), 0) FROM STB_DTL D WHERE D.UNIT_ID = STB.UNIT_ID AND D.STB_NUM = STB.STB_NUM), "
                + "TTL_TAX = (SELECT COALESCE(SUM(TAX), 0) FROM STB_DTL D WHERE D.UNIT_ID = STB.UNIT_ID AND D.STB_NUM = STB.STB_NUM), "
                + "TTL_MKV = (SELECT SUM(MKV) FROM STB_DTL D WHERE D.UNIT_ID = STB.UNIT_ID AND D.STB_NUM = STB.STB_NUM), "
                + "TTL_EXPD_BOX = (SELECT COALESCE(SUM(EXPD_BOX), 0) FROM STB_BXI D WHERE D.UNIT_ID = STB.UNIT_ID AND D.STB_NUM = STB.STB_NUM), "
                + "TTL_BOX = (SELECT COALESCE(SUM(BOX), 0) FROM STB_BXI D WHERE D.UNIT_ID = STB.UNIT_ID AND D.STB_NUM = STB.STB_NUM) "
                + "+ (SELECT COALESCE(SUM(BOX), 0) FROM STB_BOX D WHERE D.UNIT_ID = STB.UNIT_ID AND D.STB_NUM = STB.STB_NUM) "
                + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM", "UNIT_ID", unitId, "STB_NUM", grnNum);
    }

    /** Saves header (GRN and STB) and the line sets of add and modify, and rewrites the totals. */
    private static void save(BigDecimal unitId, String grnNum, DeltaRecordSet[] sets, boolean adding) throws Exception {
        // The header is the first new record of sets[0]; add and modify have already checked that
        // there is exactly one.
        Record head = sets[0].getNewRecord(0);
        ResolveHelper helper = new ResolveHelper();
        helper.db = TxUnit.getConnection();
        helper.option = 1;
        HashMap<String, Object> keys = new HashMap<String, Object>();
        keys.put("UNIT_ID", unitId);
        keys.put("GRN_NUM", grnNum);
        // foreignKeyValues supplies the note's unit and number to the rows being saved. It is set
        // per table, as GRN_NUM and then STB_NUM.
        helper.foreignKeyValues = keys;
        helper.table = "GRN";
        // Step fields are never written from the client. On modify, PROGRESS is left out too, so
        // only the steps move it.
        String[] stepFields = STEP_FIELDS;
        if (!adding) {
            stepFields = java.util.Arrays.copyOf(STEP_FIELDS, STEP_FIELDS.length + 1);
            stepFields[STEP_FIELDS.length] = "PROGRESS";
        }
        helper.omitFields = stepFields;
        // GRN and STB are both saved from the same header set, each taking the columns of its own
        // table.
        helper.save(sets[0]);
        keys.clear();
        keys.put("UNIT_ID", unitId);
        keys.put("STB_NUM", grnNum);
        helper.table = "STB";
        // On modify the totals, cost, posting and state columns keep their stored values; total
        // below rewrites the totals from the saved lines.
        helper.omitFields = adding ? null : new String[] { "TTL_EXPD_QTY", "TTL_EXPD_BOX", "TTL_QTY", "TTL_BOX",
                "TTL_PACK", "TTL_VAL", "TTL_TAX", "TTL_MKV", "TTL_WGT", "TTL_COST", "COST_CHG", "POST_CTRL", "EFFECTIVE",
                "SUSPENDED", "CANCELLED", "IS_REV", "DR_TYPE" };
        helper.save(sets[0]);
        helper.omitFields = null;
        // A null or missing set leaves that table untouched.
        if (sets.length > 1 && sets[1] != null) {
            helper.table = "STB_DTL";
            helper.save(sets[1]);
        }
        // Box items are saved only for a note with BXI_ENABLED. The eigen string resolve listener
        // is attached for this table alone.
        if (sets.length > 2 && sets[2] != null && flag(head, "BXI_ENABLED")) {
            helper.table = "STB_BXI";
            helper.listener = WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();
            helper.save(sets[2]);
            helper.listener = null;
        }
        // Boxes are saved only when the note schedules or requires boxes.
        if (sets.length > 3 && sets[3] != null && (flag(head, "BOX_SCHD") || flag(head, "BOX_REQD"))) {
            helper.table = "STB_BOX";
            helper.save(sets[3]);
        }
        // UIDs are saved when the header says UID_ADOPTED or DOC_UID_ENABLED enables them for GRN.
        // The null test covers a header set without that field.
        boolean uid = head.getField("UID_ADOPTED") != null && flag(head, "UID_ADOPTED")
                || BoolStr.getBoolean(new PatternedCodeTable(parameter("DOC_UID_ENABLED")).get(new String[] { "GRN" }, null));
        if (sets.length > 4 && sets[4] != null && uid) {
            helper.table = "STB_UID";
            helper.save(sets[4]);
        }
        // Totals are rewritten last, from the lines just saved.
        total(unitId, grnNum);
    }

    // ---------------------------------------------------------------- entity

    /**
     * The empty sets of a note: [0] header, [1] lines, [2] box items, [3] boxes, [4] product UIDs.
     * A null holder value gets all five; a null slot is skipped.
     */
    public boolean getStructure(VariantHolder<Object> sets, VariantHolder<String> message) {
        try {
            // The slot order matches the sql array below: header, lines, box items, boxes, UIDs.
            if (sets.value == null) {
                sets.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet() };
            }
            RecordSet[] rs = (RecordSet[]) sets.value;
            String[] sql = { HEADER, DETAIL, BXI, BOX, UID };
            for (int i = 0; i < rs.length && i < sql.length; i++) {
                // The always-false condition returns no rows, so each set gets only its columns.
                load(rs[i], sql[i] + "WHERE 1 = 2");
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    /**
     * key = {unit id (BigDecimal) or unit code (String), note number}; fills the sets given in
     * the holder (as getStructure). False with a message when the note does not exist.
     */
    public boolean get(Object key, VariantHolder<Object> sets, VariantHolder<String> message) throws RemoteException {
        try {
            Object unit = key(key)[0];
            String grnNum = (String) key(key)[1];
            RecordSet[] rs = (RecordSet[]) sets.value;
            // A missing header slot still gets a scratch set, since the note's UNIT_ID is read
            // from it.
            RecordSet head = rs.length > 0 && rs[0] != null ? rs[0] : new RecordSet();
            // A String unit is matched by unit code, anything else by unit id.
            load(head, HEADER + (unit instanceof String ? "WHERE U.UNIT_CODE = :UNIT" : "WHERE A1.UNIT_ID = :UNIT")
                    + " AND A1.STB_NUM = :STB_NUM", "UNIT", unit, "STB_NUM", grnNum);
            if (head.recordCount() == 0) {
                message.value = refusal("MSG_DOC_DOES_NOT_EXIST", grnNum, null).getMessage();
                return false;
            }
            // The child sets are keyed by the unit id just found, so a key given by unit code
            // works the same way.
            Object[] params = { "UNIT_ID", head.getRecord(0).getField("UNIT_ID").getNumber(), "STB_NUM", grnNum };
            // The GRN formula of DocProductClassSQLExtender is applied to the lines (B2 class, B1
            // product) and the box items (B1 class).
            String formula = DocProductClassSQLExtender.getFormula("GRN");
            if (rs.length > 1) {
                load(rs[1], DocProductClassSQLExtender.extend(formula, DETAIL, "B2;B1")
                        + " WHERE B.UNIT_ID = :UNIT_ID AND B.STB_NUM = :STB_NUM ORDER BY B.LINE_NUM, B1.PROD_CODE", params);
            }
            if (rs.length > 2) {
                load(rs[2], DocProductClassSQLExtender.extend(formula, BXI, "B1")
                        + " WHERE B.UNIT_ID = :UNIT_ID AND B.STB_NUM = :STB_NUM ORDER BY B.LINE_NUM, B1.PROD_CLS_CODE", params);
            }
            if (rs.length > 3) {
                load(rs[3], BOX + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM ORDER BY A.LINE_NUM, A.BOX_CODE", params);
            }
            if (rs.length > 4) {
                load(rs[4], UID + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM ORDER BY A.PROD_UID", params);
            }
            return true;
        } catch (Exception e) {
            // Unlike the other methods, errors here are thrown as RemoteException instead of being
            // returned as false.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /** Notes of the calling owner unit (condition as ProvideHelper takes it) into the holder's set. */
    public boolean list(Object condition, VariantHolder<Object> rows, VariantHolder<String> message) {
        // The owner is matched on the note's unit, and the date limit applies to its document
        // date.
        return listBy("A1.UNIT_ID", "A1.DOC_DATE", condition, rows, message);
    }

    /** Notes whose fiscal unit is the calling owner unit. */
    public boolean listByFiscalUnit(Object condition, VariantHolder<Object> rows, VariantHolder<String> message) {
        // The owner is matched on the fiscal unit, and the date limit applies to the fiscal date.
        return listBy("A1.FSCL_UNIT_ID", "A1.FSCL_DATE", condition, rows, message);
    }

    /**
     * Lists within the user's view privilege: GOODS_RECEIPT_NOTE_VIEW limits the warehouses (or,
     * by STOCK_BILL_DATA_PRIVILEGE_FIELD, the delivering units); by mode, the
     * GOODS_RECEIPT_NOTE_VIEW@mode privileges add their modes' notes. The user's starting date
     * limits the dates.
     */
    private boolean listBy(String ownerField, String dateField, Object condition, VariantHolder<Object> rows,
            VariantHolder<String> message) {
        try {
            SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
            // Every listing is bound to the caller's OWNER_ID topic.
            StringBuilder where = new StringBuilder(ownerField + " = :OWNER_ID");
            // A granted view privilege adds its warehouse or unit limit. A missing one falls back
            // to receiving-mode privileges.
            String scope = scope(userPa, "GOODS_RECEIPT_NOTE_VIEW", message);
            if (scope == null) {
                String denial = message.value;
                StringBuilder modes = new StringBuilder();
                if (BoolStr.getBoolean(parameter("GOODS_RECEIPT_NOTE_PRIVILEGE_BY_MODE"))) {
                    // Asks for the user's privileges matching GOODS_RECEIPT_NOTE_VIEW@% through an
                    // LK leaf.
                    ConditionTree bound = new ConditionTree(new ConditionJointNode("AND"));
                    ConditionLeafNode leaf = new ConditionLeafNode("PRIV_ID", RecordFieldFormat.STRING, "LK");
                    leaf.setString("GOODS_RECEIPT_NOTE_VIEW@%");
                    bound.addChildLast(bound.getRoot(), leaf);
                    HashMap<String, Object> boundMap = new HashMap<String, Object>();
                    boundMap.put("bound", bound);
                    VariantHolder<Object> privileges = new VariantHolder<Object>(new TransientRecordSet());
                    if (!userPa.listSummary(null, boundMap, privileges, message)) {
                        throw new Exception(message.value);
                    }
                    RecordSet list = (RecordSet) privileges.value;
                    for (int i = 0; i < list.recordCount(); i++) {
                        String privilege = list.getRecord(i).getField("PRIV_ID").getString();
                        String modeScope = scope(userPa, privilege, message);
                        // Each mode privilege the user holds adds one alternative. Unlimited
                        // GOODS_RECEIPT_NOTE_VIEW@P gives "(A2.RCV_MODE = 'P')"; when limited it
                        // gives "(A2.RCV_MODE = 'P' AND (A1.WAREH_ID IN (...)))". Quotes in the
                        // mode are doubled.
                        if (privilege.indexOf('@') > 0 && modeScope != null) {
                            modes.append(modes.length() > 0 ? " OR " : "").append("(A2.RCV_MODE = '")
                                    .append(privilege.substring(privilege.indexOf('@') + 1).replace("'", "''"))
                                    .append("'").append(modeScope).append(")");
                        }
                    }
                }
                // With no mode alternative, the original denial of GOODS_RECEIPT_NOTE_VIEW is
                // reported.
                if (modes.length() == 0) {
                    throw new Exception(denial);
                }
                where.append(" AND (").append(modes).append(")");
            } else {
                where.append(scope);
            }
            VariantHolder<Date> start = new VariantHolder<Date>();
            if (!userPa.getStartingDate(null, start, message)) {
                throw new Exception(message.value);
            }
            // A user starting date keeps older notes out; the date goes in as yyyyMMdd text.
            if (start.value != null) {
                where.append(" AND ").append(dateField).append(" >= $STRTODATE$('")
                        .append(new SimpleDateFormat("yyyyMMdd").format(start.value)).append("')");
            }
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            // HEADER without its trailing space is the base query. The caller's condition is
            // mapped through FIELDS, and rows come ordered by unit code and note number.
            ProvideHelper.composeSql(statement, HEADER.substring(0, HEADER.length() - 1), where.toString(), "", "",
                    "U.UNIT_CODE, A1.STB_NUM", condition, FIELDS);
            statement.setBigDecimal("OWNER_ID", (BigDecimal) topic("OWNER_ID"));
            // Rows go into the set the caller passed in rows.value.
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), (RecordSet) rows.value);
            statement.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    /**
     * The SQL limit a privilege puts on the listing ("" when unlimited), or null when the user
     * lacks it.
     */
    private static String scope(SysUserPaHome userPa, String privilege, VariantHolder<String> message) {
        VariantHolder<Boolean> unlimited = new VariantHolder<Boolean>();
        VariantHolder<BigDecimal[]> unitIds = new VariantHolder<BigDecimal[]>();
        // A failed examine counts as not holding the privilege.
        if (!userPa.examine(null, privilege, unlimited, unitIds, message)) {
            return null;
        }
        // Unlimited adds no condition.
        if (unlimited.value.booleanValue()) {
            return "";
        }
        // The list starts with Global.UNKNOWN_ID, so it is never empty. With units 5 and 7 it
        // becomes UNKNOWN_ID,5,7.
        StringBuilder ids = new StringBuilder(Global.UNKNOWN_ID.toString());
        for (BigDecimal id : unitIds.value) {
            ids.append(",").append(id);
        }
        String field = parameter("STOCK_BILL_DATA_PRIVILEGE_FIELD");
        String deliv = "A2.DELIV_UNIT_ID IN (" + ids + ")", wareh = "A1.WAREH_ID IN (" + ids + ")";
        // STOCK_BILL_DATA_PRIVILEGE_FIELD picks the limited column. CPD_UNIT limits delivering
        // units, the AND and OR forms combine both limits, and any other value limits warehouses.
        return " AND (" + (field.equals("CPD_UNIT") ? deliv
                : field.equals("CPD_UNIT AND WAREHOUSE") ? deliv + " AND " + wareh
                : field.equals("CPD_UNIT OR WAREHOUSE") ? deliv + " OR " + wareh : wareh) + ")";
    }

    /**
     * Adds a note: sets = DeltaRecordSet[] {header (one added row), lines, box items, boxes, UIDs}
     * (the last three optional). key {unit, number} with a number keeps that number, else the
     * number comes from STB_NUM. newKey = {owner unit, number}; newSets the saved sets.
     */
    public boolean add(Object key, Object sets, VariantHolder<Object> newKey, VariantHolder<Object> newSets,
            VariantHolder<String> message) {
        try {
            DeltaRecordSet[] deltas = (DeltaRecordSet[]) sets;
            // Exactly one header row in state 1 is required, where modify requires state 2.
            // Anything else is refused as an argument error.
            if (deltas[0].recordCount() != 1 || deltas[0].getState(0) != 1) {
                throw new IllegalArgumentException();
            }
            Record head = deltas[0].getNewRecord(0);
            BigDecimal ownerId = (BigDecimal) topic("OWNER_ID");
            // The privilege is checked before a number is drawn.
            validate("GOODS_RECEIPT_NOTE_ADD", head.getField("WAREH_ID").getNumber(), head.getField("RCV_MODE").getString(),
                    message);
            // A key with a number keeps that number; otherwise the owner's next STB_NUM is
            // fetched.
            String grnNum = key != null && key(key)[1] != null ? (String) key(key)[1]
                    : (String) WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("STB_NUM", ownerId, 1);
            newKey.value = new Object[] { ownerId, grnNum };
            Date now = now();
            // Sets dates, location and operator before the fixed values below.
            prepareHeader(head, now);
            head.getField("UNIT_ID").setNumber(ownerId);
            head.getField("STB_NUM").setString(grnNum);
            head.getField("GRN_NUM").setString(grnNum);
            // Whatever the client sent, a new note starts pending, unposted, not effective, not
            // suspended, not cancelled and not reversed.
            head.getField("COST_CHG").setString("F");
            head.getField("DR_TYPE").setString("R");
            head.getField("POST_CTRL").setString("U");
            head.getField("REVERSED").setString("F");
            head.getField("EFFECTIVE").setString("F");
            head.getField("PROGRESS").setString("PG");
            head.getField("SUSPENDED").setString("F");
            head.getField("CANCELLED").setString("F");
            // Optional flags left null become F, so later BoolStr checks and SQL comparisons with
            // 'F' see a value.
            for (String f : new String[] { "IS_REV", "ACPT_REQD", "PA_REQD", "BXI_ENABLED", "BOX_REQD", "BOX_SCHD" }) {
                if (head.getField(f).isNull()) {
                    head.getField(f).setString("F");
                }
            }
            // BRDG_MODE defaults to D.
            if (head.getField("BRDG_MODE").isNull()) {
                head.getField("BRDG_MODE").setString("D");
            }
            // The fiscal receiving mode defaults to the receiving mode.
            if (head.getField("FSCL_RCV_MODE").isNull()) {
                head.getField("FSCL_RCV_MODE").setString(head.getField("RCV_MODE").getString());
            }
            // The same number is used for STB_NUM and GRN_NUM, which is what ties the two rows
            // together.
            save(ownerId, grnNum, deltas, true);
            // A reversal note tells no source. Other notes tell only their own SRC_DOC_* here,
            // since STB_DOC sources are told at confirm.
            if (!flag(head, "IS_REV")) {
                tell("start", head.getField("SRC_DOC_TYPE").getString(), head.getField("SRC_DOC_UNIT_ID").getNumber(),
                        head.getField("SRC_DOC_NUM").getString(), null, message);
            }
            // Extension point named after the class and method, given the new key.
            WedgeManager.run(GoodsReceiptNoteWaiter.class.getName() + ".add", newKey.value);
            if (newSets != null) {
                // Built after save, so the returned header carries the totals just written.
                newSets.value = savedSets(ownerId, grnNum, deltas);
            }
            return true;
        } catch (Exception e) {
            return failed(e, message);
        }
    }

    /** Defaults of a header being saved: dates, location, operator. */
    private static void prepareHeader(Record head, Date now) throws Exception {
        // Without locations the location is set to Global.GLOBAL_ID; with locations one must be
        // given.
        if (!flag(head, "LOC_ADOPTED")) {
            head.getField("LOC_ID").setNumber(Global.GLOBAL_ID);
        } else if (head.getField("LOC_ID").isNull()) {
            throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_ITEM_HAS_NOT_BEEN_SET"),
                    DataModel.getDefault().getCaption("RCV_LOC")));
        }
        if (head.getField("DOC_DATE").isNull()) {
            head.getField("DOC_DATE").setDate(now);
        }
        if (head.getField("INST_STL").isNull()) {
            head.getField("INST_STL").setString("F");
        }
        // An applied fiscal date defaults to the document date.
        if (flag(head, "FSCL_DATE_APTD") && head.getField("FSCL_DATE").isNull()) {
            head.getField("FSCL_DATE").setDate(head.getField("DOC_DATE").getDate());
        }
        // The operator and time are rewritten from the session on every save, replacing any client
        // values.
        head.getField("OPR_ID").setNumber((BigDecimal) topic("USER_ID"));
        head.getField("OPR_NUM").setString((String) topic("USER_NUMBER"));
        head.getField("OPR_NAME").setString((String) topic("USER_NAME"));
        head.getField("OP_TIME").setTimestamp(now);
    }

    /** The saved sets as deltas of their own records, the header with the totals written. */
    private static DeltaRecordSet[] savedSets(BigDecimal unitId, String grnNum, DeltaRecordSet[] deltas) throws Exception {
        // Reads the totals that total() wrote and copies them into the header record handed back.
        Record totals = query("SELECT TTL_EXPD_QTY, TTL_QTY, TTL_EXPD_BOX, TTL_BOX, TTL_VAL, TTL_TAX, TTL_MKV FROM STB "
                + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM", "UNIT_ID", unitId, "STB_NUM", grnNum).getRecord(0);
        if (deltas[0].recordCount() == 1) {
            deltas[0].getNewRecord(0).copyFrom(totals, null);
        }
        // Always five sets, with the missing ones empty, so callers can index them as they index
        // getStructure's.
        DeltaRecordSet[] saved = new DeltaRecordSet[5];
        for (int i = 0; i < saved.length; i++) {
            saved[i] = new DeltaRecordSet();
            if (i < deltas.length && deltas[i] != null) {
                RecordSetHelper.saveToDeltaRecordSet(deltas[i], saved[i]);
            }
        }
        return saved;
    }

    /**
     * Changes a pending note (sets as add; header row modified). changedKey.value, when set, is
     * the note's new key.
     */
    public boolean modify(Object key, Object sets, VariantHolder<Object> changedKey, VariantHolder<Object> changedSets,
            VariantHolder<String> message) {
        try {
            DeltaRecordSet[] deltas = (DeltaRecordSet[]) sets;
            if (deltas[0].recordCount() != 1 || deltas[0].getState(0) != 2) {
                throw new IllegalArgumentException();
            }
            Record head = deltas[0].getNewRecord(0);
            validate("GOODS_RECEIPT_NOTE_MODIFY", head.getField("WAREH_ID").getNumber(),
                    head.getField("RCV_MODE").getString(), message);
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            // No new key given: the note keeps its key, and changedKey reports it.
            if (changedKey.value == null) {
                changedKey.value = key;
            } else if (!(((BigDecimal) key(key)[0]).compareTo((BigDecimal) key(changedKey.value)[0]) == 0
                    && key(key)[1].equals(key(changedKey.value)[1]))) {
                helper.table = "GRN";
                helper.changeKey(key, changedKey.value);
                helper.table = "STB";
                helper.childTables = new String[] { "STB_DTL", "STB_BXI", "STB_BOX", "STB_UID", "STB_DOC", "STB_DOC_DTL",
                        "STB_DOC_UID" };
                helper.changeKey(key, changedKey.value);
            }
            BigDecimal unitId = (BigDecimal) key(changedKey.value)[0];
            String grnNum = (String) key(changedKey.value)[1];
            // Only the caller's own owner unit may change a note, checked on the resulting key.
            if (!unitId.equals(topic("OWNER_ID"))) {
                throw new IllegalArgumentException();
            }
            // The update makes no progress change; it only confirms the note is still pending and
            // live.
            if (!advance(unitId, grnNum, new String[] { "PG" }, null, null)) {
                throw refusal("MSG_DOC_CAN_NOT_BE_MODIFIED", grnNum, null);
            }
            // The header's defaults are refreshed before saving.
            prepareHeader(head, now());
            save(unitId, grnNum, deltas, false);
            WedgeManager.run(GoodsReceiptNoteWaiter.class.getName() + ".modify", changedKey.value);
            if (changedSets != null) {
                changedSets.value = savedSets(unitId, grnNum, deltas);
            }
            return true;
        } catch (Exception e) {
            return failed(e, message);
        }
    }

    /**
     * Deletes a pending or confirmed note of the calling owner: its sources stop receiving, its
     * box notes go, its receiving task counts one execution less.
     */
    public boolean remove(Object key, VariantHolder<String> message) {
        try {
            BigDecimal unitId = (BigDecimal) key(key)[0];
            String grnNum = (String) key(key)[1];
            // Only the caller's own owner unit may delete a note.
            if (!unitId.equals(topic("OWNER_ID"))) {
                throw new IllegalArgumentException();
            }
            // Only pending and confirmed notes can be deleted.
            if (!advance(unitId, grnNum, new String[] { "PG", "CN" }, null, null)) {
                throw refusal("MSG_DOC_CAN_NOT_BE_DELETED", grnNum, null);
            }
            // Read after the check, so the progress release sees is PG or CN.
            Record head = header(unitId, grnNum);
            validate("GOODS_RECEIPT_NOTE_DELETE", head.getField("WAREH_ID").getNumber(), message);
            // Sources and led notes are dealt with first, while STB_DOC and the led rows still
            // exist.
            release(unitId, grnNum, head, true, message);
            // For boxing at the receipt, the note's box notes are cleared and then abolished.
            if (flag(head, "BOX_REQD") && !flag(head, "BOX_SCHD")) {
                BoxNoteHome boxNote = WaiterFactory.getWaiter(BoxNoteHome.class);
                if (!boxNote.clearByRelDoc("GRN", unitId, grnNum, null, message)
                        || !boxNote.abolishByRelDoc("GRN", unitId, grnNum, message)) {
                    throw new Exception(message.value);
                }
            }
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            helper.table = "STB";
            helper.childTables = new String[] { "STB_DTL", "STB_BXI", "STB_BOX", "STB_UID", "STB_DOC", "STB_DOC_DTL",
                    "STB_DOC_UID" };
            // STB goes with every child table, then GRN on the same key.
            helper.removeByKey(key);
            helper.table = "GRN";
            helper.childTables = null;
            helper.removeByKey(key);
            audit(unitId, "GOODS_RECEIPT_NOTE_DELETE", grnNum);
            WedgeManager.run(GoodsReceiptNoteWaiter.class.getName() + ".remove", key);
            return true;
        } catch (Exception e) {
            return failed(e, message);
        }
    }

    /**
     * Lets go of the note's sources (remove, abolish): a confirmed merged note stops its STB_DOC
     * sources, any other its own source; a leading note ("*") takes its led notes along, else the
     * receiving task of the source counts one execution less.
     */
    private void release(BigDecimal unitId, String grnNum, Record head, boolean removing, VariantHolder<String> message) throws Exception {
        String srcDocType = head.getField("SRC_DOC_TYPE").getString();
        BigDecimal srcDocUnitId = head.getField("SRC_DOC_UNIT_ID").getNumber();
        String srcDocNum = head.getField("SRC_DOC_NUM").getString();
        RecordSet docs = sources(unitId, grnNum);
        // Merged STB_DOC sources are told to start at confirm, so they are stopped only from CN. A
        // note without STB_DOC always stops its own source.
        if (docs.recordCount() == 0 || head.getField("PROGRESS").getString().equals("CN")) {
            tellAll("stop", unitId, grnNum, head, null, message);
        }
        // A note with no own source has nothing more to release.
        if (srcDocType == null || srcDocUnitId == null || srcDocNum == null || srcDocNum.length() == 0) {
            return;
        }
        // A leading note carries source GRN with number "*".
        if (srcDocType.equals("GRN") && srcDocNum.equals("*")) {
            RecordSet led = query("SELECT STB_NUM FROM STB WHERE UNIT_ID = :UNIT_ID AND LDG_STB_NUM = :LDG_STB_NUM",
                    "UNIT_ID", unitId, "LDG_STB_NUM", grnNum);
            for (int i = 0; i < led.recordCount(); i++) {
                String ledNum = led.getRecord(i).getField("STB_NUM").getString();
                Object[] ledKey = { unitId, ledNum };
                // The led note is unlinked first, because advance and abolish both require
                // LDG_STB_NUM to be null. It is linked again after its removal or cancellation.
                update("UPDATE STB SET LDG_STB_NUM = NULL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM",
                        "UNIT_ID", unitId, "STB_NUM", ledNum);
                if (!(removing ? remove(ledKey, message) : abolish(ledKey, null, message))) {
                    throw new Exception(message.value);
                }
                update("UPDATE STB SET LDG_STB_NUM = :LDG_STB_NUM WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM",
                        "UNIT_ID", unitId, "STB_NUM", ledNum, "LDG_STB_NUM", grnNum);
            }
        } else if (!WaiterFactory.getWaiter(GoodsReceivingTaskHome.class)
                .terminate(unitId, srcDocType, srcDocUnitId, srcDocNum, message)) {
            throw new Exception(message.value);
        }
    }

    // ---------------------------------------------------------------- document states

    /**
     * PG -> CN: checks the lines (global edition, empty note, box items against lines), settles
     * the logical warehouse and starts receiving at the merged sources.
     */
    public boolean confirm(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
        try {
            BigDecimal unitId = (BigDecimal) key(key)[0];
            String grnNum = (String) key(key)[1];
            // The note moves to CN first. Any check below that fails rolls the move back through
            // failed.
            if (!advance(unitId, grnNum, new String[] { "PG" }, "CN", null)) {
                throw refusal("MSG_DOC_CAN_NOT_BE_CONFIRMED", grnNum, null);
            }
            Record head = header(unitId, grnNum);
            BigDecimal warehId = head.getField("WAREH_ID").getNumber();
            validate("GOODS_RECEIPT_NOTE_CONFIRM", warehId, head.getField("RCV_MODE").getString(), message);
            Object[] params = { "UNIT_ID", unitId, "STB_NUM", grnNum };
            // When set, PRODUCT_GLOBAL_EDITION names an edition that no line may carry.
            String edition = parameter("PRODUCT_GLOBAL_EDITION");
            if (edition.length() > 0 && query("SELECT 1 FROM STB_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND B.EDITION = :EDITION",
                    "UNIT_ID", unitId, "STB_NUM", grnNum, "EDITION", edition).recordCount() > 0) {
                throw refusal("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED", grnNum, null);
            }
            // When enabled for GRN, zero-quantity lines and zero-box box items are dropped and the
            // totals rewritten.
            if (BoolStr.getBoolean(new PatternedCodeTable(parameter("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"))
                    .get(new String[] { "GRN" }, null))) {
                update("DELETE FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND QTY = 0", params);
                update("DELETE FROM STB_BXI WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND BOX = 0", params);
                total(unitId, grnNum);
            }
            // The checking points are a ';' list, so "CN;RD" checks here and at receive. A note
            // counts as empty when no line has a quantity and no box item has boxes.
            if ((";" + parameter("GOODS_RECEIPT_NOTE_EMPTY_CHECKING_POINTS") + ";").indexOf(";CN;") >= 0
                    || BoolStr.getBoolean(new PatternedCodeTable(parameter("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
                            .get(new String[] { "GRN" }, null))) {
                if (query("SELECT 1 FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND QTY <> 0 UNION ALL "
                        + "SELECT 1 FROM STB_BXI WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND BOX <> 0", params)
                        .recordCount() == 0) {
                    throw refusal("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED", grnNum, null);
                }
            }
            BigDecimal lgcWarehId = head.getField("LGC_WAREH_ID").getNumber();
            // A logical warehouse other than Global.UNKNOWN_ID must be linked to the physical
            // warehouse in WAREH_CLU_DTL.
            if (lgcWarehId != null && lgcWarehId.compareTo(Global.UNKNOWN_ID) != 0
                    && query("SELECT 1 FROM WAREH_CLU_DTL WHERE PHY_WAREH_ID = :PHY_WAREH_ID AND LGC_WAREH_ID = :LGC_WAREH_ID",
                            "PHY_WAREH_ID", warehId, "LGC_WAREH_ID", lgcWarehId).recordCount() == 0) {
                throw new IllogicException(bundle.getString("MSG_INVALID_LOGICAL_WAREHOUSE"));
            }
            String srcDocType = head.getField("SRC_DOC_TYPE").getString();
            // Box items are matched against the lines, BOX against QTY, unless boxes are required
            // or the source is STT.
            if (flag(head, "BXI_ENABLED") && !flag(head, "BOX_REQD") && (srcDocType == null || !srcDocType.equals("STT"))) {
                DocumentChecker.checkBxiAgainstDetail(TxUnit.getConnection(), "STB_BXI", "STB_DTL",
                        new String[] { "UNIT_ID", "STB_NUM" }, new Object[] { unitId, grnNum }, new String[] { "BOX" },
                        new String[] { "QTY" });
            }
            // Merged sources start receiving here; the note's own source was told at add.
            RecordSet docs = sources(unitId, grnNum);
            for (int i = 0; i < docs.recordCount(); i++) {
                Record doc = docs.getRecord(i);
                tell("start", doc.getField("SRC_DOC_TYPE").getString(), doc.getField("SRC_DOC_UNIT_ID").getNumber(),
                        doc.getField("SRC_DOC_NUM").getString(), null, message);
            }
            WedgeManager.run(GoodsReceiptNoteWaiter.class.getName() + ".confirm", key);
            return reload(key, data, message);
        } catch (Exception e) {
            return failed(e, message);
        }
    }

    /** CN -> PG: the merged sources stop receiving and the merged lines go. */
    public boolean redo(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
        try {
            BigDecimal unitId = (BigDecimal) key(key)[0];
            String grnNum = (String) key(key)[1];
            // Only a confirmed note goes back to pending.
            if (!advance(unitId, grnNum, new String[] { "CN" }, "PG", null)) {
                throw refusal("MSG_DOC_CAN_NOT_BE_REDONE", grnNum, null);
            }
            Record head = header(unitId, grnNum);
            validate("GOODS_RECEIPT_NOTE_REDO", head.getField("WAREH_ID").getNumber(), head.getField("RCV_MODE").getString(),
                    message);
            RecordSet docs = sources(unitId, grnNum);
            // After stopping its sources, a merged note drops its merged lines and UIDs. A note
            // without STB_DOC keeps its lines.
            if (docs.recordCount() > 0) {
                for (int i = 0; i < docs.recordCount(); i++) {
                    Record doc = docs.getRecord(i);
                    tell("stop", doc.getField("SRC_DOC_TYPE").getString(), doc.getField("SRC_DOC_UNIT_ID").getNumber(),
                            doc.getField("SRC_DOC_NUM").getString(), null, message);
                }
                Object[] params = { "UNIT_ID", unitId, "STB_NUM", grnNum };
                update("DELETE FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM", params);
                update("DELETE FROM STB_UID WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM", params);
                total(unitId, grnNum);
            }
            WedgeManager.run(GoodsReceiptNoteWaiter.class.getName() + ".redo", key);
            return reload(key, data, message);
        } catch (Exception e) {
            return failed(e, message);
        }
    }

    /** Cancels a pending or confirmed note (see release for its sources). */
    public boolean abolish(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
        try {
            BigDecimal unitId = (BigDecimal) key(key)[0];
            String grnNum = (String) key(key)[1];
            // abolish sets CANCELLED instead of moving the progress. It uses the same live
            // conditions as advance and accepts only PG or CN notes.
            if (update("UPDATE STB SET CANCELLED = 'T' WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM "
                    + "AND SUSPENDED = 'F' AND CANCELLED = 'F' AND LDG_STB_NUM IS NULL AND EXISTS (SELECT 1 FROM GRN "
                    + "WHERE UNIT_ID = STB.UNIT_ID AND GRN_NUM = STB.STB_NUM AND PROGRESS IN ('PG', 'CN'))",
                    "UNIT_ID", unitId, "STB_NUM", grnNum) == 0) {
                throw refusal("MSG_DOC_CAN_NOT_BE_ABOLISHED", grnNum, null);
            }
            Record head = header(unitId, grnNum);
            // The privilege is checked after the update, so a denial rolls the cancellation back.
            validate("GOODS_RECEIPT_NOTE_ABOLISH", head.getField("WAREH_ID").getNumber(), message);
            release(unitId, grnNum, head, false, message);
            // Box notes made for boxing at the receipt are abolished with the note.
            if (flag(head, "BOX_REQD") && !flag(head, "BOX_SCHD")
                    && !WaiterFactory.getWaiter(BoxNoteHome.class).abolishByRelDoc("GRN", unitId, grnNum,
                            message)) {
                throw new Exception(message.value);
            }
            audit(unitId, "GOODS_RECEIPT_NOTE_ABOLISH", grnNum);
            WedgeManager.run(GoodsReceiptNoteWaiter.class.getName() + ".abolish", key);
            return reload(key, data, message);
        } catch (Exception e) {
            return failed(e, message);
        }
    }

    /** Suspends a live note that is not yet received. */
    public boolean suspend(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
        return suspend(key, true, data, message);
    }

    public boolean resume(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
        return suspend(key, false, data, message);
    }

    private boolean suspend(Object key, boolean suspending, VariantHolder<Object> data, VariantHolder<String> message) {
        try {
            BigDecimal unitId = (BigDecimal) key(key)[0];
            String grnNum = (String) key(key)[1];
            Record head = header(unitId, grnNum);
            validate(suspending ? "GOODS_RECEIPT_NOTE_SUSPEND" : "GOODS_RECEIPT_NOTE_RESUME",
                    head.getField("WAREH_ID").getNumber(), message);
            // The row must be in the opposite state. Suspending needs SUSPENDED = F and a note not
            // yet received (not RD, SI or SD); resuming needs SUSPENDED = T at any progress.
            // Cancelled notes never change.
            if (update("UPDATE STB SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM "
                    + "AND SUSPENDED = :SUSPENDED AND CANCELLED = 'F'" + (suspending ? " AND EXISTS (SELECT 1 FROM GRN "
                            + "WHERE UNIT_ID = STB.UNIT_ID AND GRN_NUM = STB.STB_NUM AND PROGRESS NOT IN ('RD', 'SI', 'SD'))" : ""),
                    "UNIT_ID", unitId, "STB_NUM", grnNum, "NEW_SUSPENDED", BoolStr.getString(suspending),
                    "SUSPENDED", BoolStr.getString(!suspending)) == 0) {
                throw refusal(suspending ? "MSG_DOC_CAN_NOT_BE_SUSPENDED" : "MSG_DOC_CAN_NOT_BE_RESUMED", grnNum, null);
            }
            audit(unitId, suspending ? "GOODS_RECEIPT_NOTE_SUSPEND" : "GOODS_RECEIPT_NOTE_RESUME", grnNum);
            WedgeManager.run(GoodsReceiptNoteWaiter.class.getName() + (suspending ? ".suspend" : ".resume"), key);
            return reload(key, data, message);
        } catch (Exception e) {
            return failed(e, message);
        }
    }

    // ---------------------------------------------------------------- taking over

    /**
     * CN -> TI for a note that needs taking over. context: GENERATE_RCR ("T": receiving reports
     * from the note, with RCR_DEFAULT_ACCEPT_ALL), GENERATE_BOX ("T": box notes from the box items,
     * with BOX_PROGRESS); boxing at the receipt without box notes queues the note at a scan table.
     */
    public boolean startTakeOver(Object key, HashMap<String, Object> context, VariantHolder<Object> data,
            VariantHolder<String> message) {
        try {
            BigDecimal unitId = (BigDecimal) key(key)[0];
            String grnNum = (String) key(key)[1];
            Record head = header(unitId, grnNum);
            // Refused when no take-over applies, or when the note is not confirmed and live. The
            // start time is written by the same update.
            if (!takeOverRequired(head) || !advance(unitId, grnNum, new String[] { "CN" }, "TI",
                    "TKOV_ST_TIME = :TKOV_ST_TIME", "TKOV_ST_TIME", now())) {
                throw refusal("MSG_DOC_CAN_NOT_START_ACTION", grnNum, "TAKE_OVER");
            }
            BigDecimal warehId = head.getField("WAREH_ID").getNumber();
            validate("GOODS_RECEIPT_NOTE_TAKE_OVER", warehId, message);
            // Receiving reports are generated only when acceptance is required and the context
            // asks for them.
            if (flag(head, "ACPT_REQD") && option(context, "GENERATE_RCR")
                    && !WaiterFactory.getWaiter(ReceivingReportHome.class).generateByGrn(unitId, grnNum,
                            context, message)) {
                throw new Exception(message.value);
            }
            if (flag(head, "BOX_REQD") && !flag(head, "BOX_SCHD")) {
                // When asked, and when the note has box items, box notes are made from the box
                // items. Otherwise the note is queued at a scan table of the warehouse, with the
                // delivering unit and warehouse.
                if (option(context, "GENERATE_BOX") && flag(head, "BXI_ENABLED")) {
                    HashMap<String, Object> boxParameter = new HashMap<String, Object>();
                    boxParameter.put("WAREH_ID", warehId);
                    boxParameter.put("LOC_ID", head.getField("LOC_ID").getNumber());
                    boxParameter.put("LOC_ADOPTED", head.getField("LOC_ADOPTED").getString());
                    boxParameter.put("BOX_RSN", "R");
                    boxParameter.put("BOX_KIND", "AA");
                    boxParameter.put("BOX_PROGRESS", String.valueOf(context.get("BOX_PROGRESS")));
                    // Each box item asks for its expected boxes (EXPD_BOX given as BOX) of its
                    // class, color, edition, eigen string, sat and unit quantity.
                    RecordSet boxKey = query("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, EXPD_BOX AS BOX, "
                            + "REMARKS FROM STB_BXI WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM",
                            "UNIT_ID", unitId, "STB_NUM", grnNum);
                    if (!WaiterFactory.getWaiter(BoxNoteHome.class).generateByRelDoc("GRN", unitId, grnNum,
                            boxParameter, boxKey, message)) {
                        throw new Exception(message.value);
                    }
                } else if (!WaiterFactory.getWaiter(ScanTableQueueHome.class).queue(warehId, "GRN",
                        unitId, grnNum, head.getField("DELIV_UNIT_ID").getNumber(), head.getField("DELIV_WAREH_ID").getNumber(),
                        new VariantHolder<String>(), message)) {
                    throw new Exception(message.value);
                }
            }
            audit(unitId, "GOODS_RECEIPT_NOTE_TAKE_OVER", grnNum);
            WedgeManager.run(GoodsReceiptNoteWaiter.class.getName() + ".startTakeOver", key);
            return reload(key, data, message);
        } catch (Exception e) {
            return failed(e, message);
        }
    }

    /**
     * True only for a present value that BoolStr reads as true.
     */
    private static boolean option(HashMap<String, Object> context, String name) {
        return context != null && context.get(name) != null && BoolStr.getBoolean(context.get(name).toString());
    }

    /** TI -> CN: the receiving reports and box notes of the take-over go. */
    public boolean stopTakeOver(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
        try {
            BigDecimal unitId = (BigDecimal) key(key)[0];
            String grnNum = (String) key(key)[1];
            // Going back to CN clears the start time in the same update.
            if (!advance(unitId, grnNum, new String[] { "TI" }, "CN", "TKOV_ST_TIME = NULL")) {
                throw refusal("MSG_DOC_CAN_NOT_STOP_ACTION", grnNum, "TAKE_OVER");
            }
            Record head = header(unitId, grnNum);
            BigDecimal warehId = head.getField("WAREH_ID").getNumber();
            validate("GOODS_RECEIPT_NOTE_UNTAKE_OVER", warehId, message);
            // Receiving reports made for acceptance are cleared.
            if (flag(head, "ACPT_REQD")
                    && !WaiterFactory.getWaiter(ReceivingReportHome.class).clearByGrn(unitId, grnNum,
                            message)) {
                throw new Exception(message.value);
            }
            // Box notes are cleared and the note leaves the scan table; either failing fails the
            // step.
            if (flag(head, "BOX_REQD") && !flag(head, "BOX_SCHD")
                    && (!WaiterFactory.getWaiter(BoxNoteHome.class).clearByRelDoc("GRN", unitId, grnNum, null,
                            message)
                            || !WaiterFactory.getWaiter(ScanTableQueueHome.class).dequeue(warehId,
                                    "GRN", unitId, grnNum, message))) {
                throw new Exception(message.value);
            }
            audit(unitId, "GOODS_RECEIPT_NOTE_UNTAKE_OVER", grnNum);
            WedgeManager.run(GoodsReceiptNoteWaiter.class.getName() + ".stopTakeOver", key);
            return reload(key, data, message);
        } catch (Exception e) {
            return failed(e, message);
        }
    }

    /**
     * The differences of the take-over: data = RecordSet[3] {products (RCV_QTY the note's
     * expected quantity, ACPT_QTY accepted by its receiving reports, BOX_QTY packed in its boxes),
     * box items (RCV_BOX, ACPT_BOX, BOX_BOX), boxes (RCV_BOX, ACPT_BOX, BOX_BOX)}, each holding the
     * rows where a required step differs from the note. differing: whether any row came back;
     * passable: whether the note may still be taken over (TAKING_OVER_DIFFERENCE_FORBIDDEN unset).
     */
    public boolean validateTakeOver(Object key, VariantHolder<Boolean> differing, VariantHolder<Boolean> passable,
            VariantHolder<Object> data, VariantHolder<String> message) {
        try {
            BigDecimal unitId = (BigDecimal) key(key)[0];
            String grnNum = (String) key(key)[1];
            Record head = header(unitId, grnNum);
            boolean acpt = flag(head, "ACPT_REQD");
            // Box notes count only for boxing at the receipt, not for scheduled boxes.
            boolean box = flag(head, "BOX_REQD") && !flag(head, "BOX_SCHD");
            // In both templates %s picks the RCR or BXN detail table. They cover all rows of the
            // note's receiving reports, or of its uncancelled box notes.
            String rcr = "FROM RCR A INNER JOIN RCR_%s B ON (A.UNIT_ID = B.UNIT_ID AND A.RCR_NUM = B.RCR_NUM) "
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.GRN_NUM = :STB_NUM";
            String bxn = "FROM BXN A INNER JOIN %s B ON (A.BOX_CODE = B.BOX_CODE) WHERE A.REL_DOC_TYPE = 'GRN' "
                    + "AND A.REL_DOC_UNIT_ID = :UNIT_ID AND A.REL_DOC_NUM = :STB_NUM AND A.CANCELLED = 'F'";
            // For each level the note's own rows come first and name the columns. Receiving
            // reports and box notes follow, with zeros in the other columns, and a part that is
            // not required is null and left out. A box note counts 1 box per box-item-enabled box,
            // with its TTL_QTY as the unit quantity.
            String[][] parts = {
                    { "SELECT PROD_ID, EXPD_QTY AS RCV_QTY, 0 AS ACPT_QTY, 0 AS BOX_QTY FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM",
                            acpt ? "SELECT B.PROD_ID, 0, B.ACPT_QTY, 0 " + String.format(rcr, "DTL") : null,
                            box ? "SELECT B.PROD_ID, 0, 0, B.QTY " + String.format(bxn, "BOX_DTL") : null },
                    { "SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, EXPD_BOX AS RCV_BOX, 0 AS ACPT_BOX, "
                            + "0 AS BOX_BOX FROM STB_BXI WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM",
                            acpt ? "SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY, 0, B.ACPT_BOX, 0 "
                                    + String.format(rcr, "BXI") : null,
                            box && flag(head, "BXI_ENABLED") ? "SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, "
                                    + "B.TTL_QTY, 0, 0, 1 " + String.format(bxn, "BOX") + " AND B.BXI_ENABLED = 'T'" : null },
                    { "SELECT BOX_CODE, EXPD_BOX AS RCV_BOX, 0 AS ACPT_BOX, 0 AS BOX_BOX FROM STB_BOX WHERE UNIT_ID = :UNIT_ID "
                            + "AND STB_NUM = :STB_NUM",
                            acpt && flag(head, "BOX_SCHD") ? "SELECT B.BOX_CODE, 0, B.ACPT_BOX, 0 " + String.format(rcr, "BOX") : null,
                            null } };
            // compared[level][i] says whether columns[level][i + 1] is tested against the note's
            // column. Boxes are never compared with box notes, since that part is absent.
            boolean[][] compared = { { acpt, box }, { acpt, box }, { acpt, false } };
            String[][] columns = { { "RCV_QTY", "ACPT_QTY", "BOX_QTY" }, { "RCV_BOX", "ACPT_BOX", "BOX_BOX" },
                    { "RCV_BOX", "ACPT_BOX", "BOX_BOX" } };
            // Null slots in data are only counted, which is how takeOver calls this.
            differing.value = differences(unitId, grnNum, parts, compared, columns, (RecordSet[]) data.value);
            // Differences are reported either way; the parameter only decides whether they block
            // the take-over.
            passable.value = !BoolStr.getBoolean(parameter("TAKING_OVER_DIFFERENCE_FORBIDDEN"));
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    /**
     * Compares the note at three levels (products, box items, boxes): parts[level] are the UNION
     * parts (the note's own first), columns[level] the summed columns (the note's first); a row is
     * kept where a compared column differs from the note's. Fills the given sets (null: counted
     * only) and tells whether any level has a row.
     */
    private static boolean differences(BigDecimal unitId, String grnNum, String[][] parts, boolean[][] compared,
            String[][] columns, RecordSet[] sets) throws Exception {
        // Group keys are the product, the box item (class, color, edition, eigen string) and the
        // box code. At the box item level, SAT_ID and UNIT_QTY are not grouped on but taken as
        // MIN.
        String[] keys = { "A.PROD_ID", "A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR", "A.BOX_CODE" };
        String[] outer = {
                "SELECT A1.PROD_ID, P.PROD_CODE, C.PROD_NAME, P.COLOR_ID, P.EDITION, P.SPEC_ID, A1.%s FROM (%s) A1 "
                        + "LEFT OUTER JOIN PRODUCT P ON (A1.PROD_ID = P.PROD_ID) "
                        + "LEFT OUTER JOIN PROD_CLS C ON (P.PROD_CLS_ID = C.PROD_CLS_ID)",
                "SELECT A1.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, A1.COLOR_ID, A1.EDITION, A1.EGN_STR, A1.SAT_ID, S.SAT_NUM, "
                        + "A1.UNIT_QTY, A1.%s FROM (%s) A1 LEFT OUTER JOIN PROD_CLS C ON (A1.PROD_CLS_ID = C.PROD_CLS_ID) "
                        + "LEFT OUTER JOIN SAT S ON (A1.SAT_ID = S.SAT_ID)",
                "SELECT A1.BOX_CODE, A1.%s FROM (%s) A1" };
        String[] order = { " ORDER BY P.PROD_CODE", " ORDER BY C.PROD_CLS_CODE, A1.COLOR_ID, A1.EDITION, A1.EGN_STR",
                " ORDER BY A1.BOX_CODE" };
        boolean any = false;
        for (int level = 0; level < 3; level++) {
            StringBuilder union = new StringBuilder(), having = new StringBuilder(), sums = new StringBuilder();
            // Null parts are skipped, so the UNION holds only the parts in use.
            for (String part : parts[level]) {
                if (part != null) {
                    union.append(union.length() > 0 ? " UNION ALL " : "").append(part);
                }
            }
            for (int i = 0; i < columns[level].length; i++) {
                sums.append(", SUM(A.").append(columns[level][i]).append(") AS ").append(columns[level][i]);
                // Each compared column adds a HAVING test against the note's column. With
                // acceptance and boxing, level 0 gets "HAVING SUM(A.RCV_QTY) <> SUM(A.ACPT_QTY) OR
                // SUM(A.RCV_QTY) <> SUM(A.BOX_QTY)". A product expected 10 and accepted 9 is then
                // kept.
                if (i > 0 && compared[level][i - 1]) {
                    having.append(having.length() > 0 ? " OR " : " HAVING ").append("SUM(A.").append(columns[level][0])
                            .append(") <> SUM(A.").append(columns[level][i]).append(")");
                }
            }
            // With nothing compared, the level returns no rows.
            if (having.length() == 0) {
                having.append(" HAVING 1 = 0");
            }
            String inner = "SELECT " + keys[level] + (level == 1 ? ", MIN(A.SAT_ID) AS SAT_ID, MIN(A.UNIT_QTY) AS UNIT_QTY" : "")
                    + sums + " FROM (" + union + ") A GROUP BY " + keys[level] + having;
            // The outer query names every summed column. String.join gives "RCV_QTY, A1.ACPT_QTY,
            // A1.BOX_QTY" after the "A1." already in the template.
            String sql = String.format(outer[level], String.join(", A1.", columns[level]), inner);
            if (level < 2) {
                // The product levels pass through the GRN class formula (C class, P product); the
                // box level does not.
                sql = DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("GRN"), sql, level == 0 ? "C;P" : "C");
            }
            // Rows come back ordered by product code, by class code and keys, or by box code.
            RecordSet rows = query(sql + order[level], "UNIT_ID", unitId, "STB_NUM", grnNum);
            any = any || rows.recordCount() > 0;
            if (sets != null && sets.length > level && sets[level] != null) {
                RecordSetHelper.loadFromRecordSet(sets[level], rows);
            }
        }
        return any;
    }

    /**
     * TI -> TD: executes the receiving reports (and packs the box notes); the note then holds the
     * accepted quantities (or, without acceptance, what was boxed) and the boxes packed at it.
     */
    public boolean takeOver(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
        try {
            BigDecimal unitId = (BigDecimal) key(key)[0];
            String grnNum = (String) key(key)[1];
            // Moves TI to TD and stamps the take-over operator and finish time in one update.
            if (!advance(unitId, grnNum, new String[] { "TI" }, "TD", "TKOVR_ID = :TKOVR_ID, TKOV_FIN_TIME = :TKOV_FIN_TIME",
                    "TKOVR_ID", topic("USER_ID"), "TKOV_FIN_TIME", now())) {
                throw refusal("MSG_DOC_CAN_NOT_ACTION", grnNum, "TAKE_OVER");
            }
            Record head = header(unitId, grnNum);
            BigDecimal warehId = head.getField("WAREH_ID").getNumber();
            validate("GOODS_RECEIPT_NOTE_TAKE_OVER", warehId, message);
            VariantHolder<Boolean> differing = new VariantHolder<Boolean>(), passable = new VariantHolder<Boolean>();
            // A RecordSet[3] of nulls, so differences only counts the rows.
            if (!validateTakeOver(key, differing, passable, new VariantHolder<Object>(new RecordSet[3]), message)) {
                throw new Exception(message.value);
            }
            // A difference stops the take-over only when TAKING_OVER_DIFFERENCE_FORBIDDEN is set.
            if (differing.value && !passable.value) {
                throw new IllogicException(MessageFormat.format(bundle.getString("MSG_TAKE_OVER_DIFFERENCE"), grnNum));
            }
            boolean acpt = flag(head, "ACPT_REQD");
            boolean box = flag(head, "BOX_REQD") && !flag(head, "BOX_SCHD");
            // Receiving reports are executed before the note's quantities are rewritten from them.
            if (acpt && !WaiterFactory.getWaiter(ReceivingReportHome.class).executeByGrn(unitId,
                    grnNum, message)) {
                throw new Exception(message.value);
            }
            // Box notes are packed and the note leaves the scan table.
            if (box && (!WaiterFactory.getWaiter(BoxNoteHome.class).packByRelDoc("GRN", unitId, grnNum, message)
                    || !WaiterFactory.getWaiter(ScanTableQueueHome.class).dequeue(warehId, "GRN",
                            unitId, grnNum, message))) {
                throw new Exception(message.value);
            }
            Object[] params = { "UNIT_ID", unitId, "STB_NUM", grnNum };
            // Correlated templates: T is the row being updated, and the caller adds the matching
            // condition after the trailing AND.
            String rcr = "FROM RCR A INNER JOIN RCR_%s B ON (A.UNIT_ID = B.UNIT_ID AND A.RCR_NUM = B.RCR_NUM) "
                    + "WHERE A.UNIT_ID = T.UNIT_ID AND A.GRN_NUM = T.STB_NUM AND ";
            String bxn = "FROM BXN A INNER JOIN %s B ON (A.BOX_CODE = B.BOX_CODE) WHERE A.REL_DOC_TYPE = 'GRN' "
                    + "AND A.REL_DOC_UNIT_ID = T.UNIT_ID AND A.REL_DOC_NUM = T.STB_NUM AND A.CANCELLED = 'F' AND ";
            String bxiKey = "B.PROD_CLS_ID = T.PROD_CLS_ID AND B.COLOR_ID = T.COLOR_ID AND B.EDITION = T.EDITION "
                    + "AND B.EGN_STR = T.EGN_STR";
            String where = " WHERE T.UNIT_ID = :UNIT_ID AND T.STB_NUM = :STB_NUM";
            if (acpt || box) {
                // Each line's quantity becomes the accepted sum for its product over the receiving
                // reports. Without acceptance it is the packed quantity over the box notes. A
                // product with neither gets 0.
                update("UPDATE STB_DTL T SET QTY = COALESCE((SELECT SUM(" + (acpt ? "B.ACPT_QTY) " + String.format(rcr, "DTL")
                        : "B.QTY) " + String.format(bxn, "BOX_DTL")) + "B.PROD_ID = T.PROD_ID), 0)" + where, params);
                // Values follow the new quantity, with tax taken out of a tax-inclusive price.
                // FNL_PRICE 11.00, QTY 2 and TAX_RATE 0.10 give VAL 22.00 and TAX 22.00 * 0.10 /
                // 1.10 = 2.00.
                update("UPDATE STB_DTL T SET VAL = ROUND(COALESCE(FNL_PRICE, 0) * QTY, 2), "
                        + "TAX = ROUND(COALESCE(FNL_PRICE, 0) * QTY * COALESCE(TAX_RATE, 0) / (1 + COALESCE(TAX_RATE, 0)), 2), "
                        + "MKV = ROUND(MK_UNIT_PRICE * QTY, 2)" + where, params);
                if (flag(head, "BXI_ENABLED")) {
                    // Box item boxes become the accepted boxes. Without acceptance they become the
                    // count of box-item-enabled box notes with the same class, color, edition and
                    // eigen string.
                    update("UPDATE STB_BXI T SET BOX = COALESCE((SELECT " + (acpt ? "SUM(B.ACPT_BOX) " + String.format(rcr, "BXI")
                            : "COUNT(*) " + String.format(bxn, "BOX") + "B.BXI_ENABLED = 'T' AND ") + bxiKey + "), 0)" + where,
                            params);
                }
            }
            // Scheduled boxes take their accepted counts from the receiving reports.
            if (acpt && flag(head, "BOX_SCHD")) {
                update("UPDATE STB_BOX T SET BOX = COALESCE((SELECT SUM(B.ACPT_BOX) " + String.format(rcr, "BOX")
                        + "B.BOX_CODE = T.BOX_CODE), 0)" + where, params);
            }
            // Boxing at the receipt replaces STB_BOX with one row per distinct box code of the
            // live box notes. The rows are numbered by box code, each expecting 1 box and
            // receiving 1.
            if (box) {
                update("DELETE FROM STB_BOX WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM", params);
                update("INSERT INTO STB_BOX (UNIT_ID, STB_NUM, LINE_NUM, BOX_CODE, EXPD_BOX, BOX) "
                        + "SELECT :UNIT_ID, :STB_NUM, ROW_NUMBER() OVER (ORDER BY BOX_CODE), BOX_CODE, 1, 1 FROM BXN "
                        + "WHERE REL_DOC_TYPE = 'GRN' AND REL_DOC_UNIT_ID = :UNIT_ID AND REL_DOC_NUM = :STB_NUM "
                        + "AND CANCELLED = 'F' GROUP BY BOX_CODE", params);
            }
            // Totals follow the rewritten lines, box items and boxes.
            total(unitId, grnNum);
            audit(unitId, "GOODS_RECEIPT_NOTE_TAKE_OVER", grnNum);
            WedgeManager.run(GoodsReceiptNoteWaiter.class.getName() + ".takeOver", key);
            return reload(key, data, message);
        } catch (Exception e) {
            return failed(e, message);
        }
    }

    /** TD -> TI: the receiving reports are executed back and the note waits for boxing again. */
    public boolean reverseTakeOver(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
        try {
            BigDecimal unitId = (BigDecimal) key(key)[0];
            String grnNum = (String) key(key)[1];
            // Going back to TI clears the take-over operator and finish time.
            if (!advance(unitId, grnNum, new String[] { "TD" }, "TI", "TKOVR_ID = NULL, TKOV_FIN_TIME = NULL")) {
                throw refusal("MSG_DOC_CAN_NOT_REVERSE_ACTION", grnNum, "TAKE_OVER");
            }
            Record head = header(unitId, grnNum);
            BigDecimal warehId = head.getField("WAREH_ID").getNumber();
            validate("GOODS_RECEIPT_NOTE_UNTAKE_OVER", warehId, message);
            if (flag(head, "ACPT_REQD") && !WaiterFactory.getWaiter(ReceivingReportHome.class)
                    .reverseExecuteByGrn(unitId, grnNum, message)) {
                throw new Exception(message.value);
            }
            if (flag(head, "BOX_REQD") && !flag(head, "BOX_SCHD")) {
                // The boxes built by takeOver are deleted, the totals follow, and the note is
                // queued at the scan table again.
                update("DELETE FROM STB_BOX WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM", "UNIT_ID", unitId,
                        "STB_NUM", grnNum);
                total(unitId, grnNum);
                if (!WaiterFactory.getWaiter(ScanTableQueueHome.class).queue(warehId, "GRN", unitId,
                        grnNum, head.getField("DELIV_UNIT_ID").getNumber(), head.getField("DELIV_WAREH_ID").getNumber(),
                        new VariantHolder<String>(), message)) {
                    throw new Exception(message.value);
                }
            }
            audit(unitId, "GOODS_RECEIPT_NOTE_UNTAKE_OVER", grnNum);
            WedgeManager.run(GoodsReceiptNoteWaiter.class.getName() + ".reverseTakeOver", key);
            return reload(key, data, message);
        } catch (Exception e) {
            return failed(e, message);
        }
    }

    // ---------------------------------------------------------------- receiving

    /**
     * CN (nothing to take over) or TD -> RD: the goods enter the warehouse's stock on the fiscal
     * date, at the note's location when the warehouse keeps locations; the cost comes in; the
     * sources are told what was received. A leading note ("GRN" "*") receives through the notes it
     * leads: its quantities are shared out over them in number order, each taking up to what it
     * expects and the last the rest.
     */
    public boolean receive(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
        try {
            BigDecimal unitId = (BigDecimal) key(key)[0];
            String grnNum = (String) key(key)[1];
            Record head = header(unitId, grnNum);
            String progress = head.getField("PROGRESS").getString();
            // A confirmed note that needs a take-over is refused before any update. Otherwise CN
            // or TD moves to RD, stamping the receiver and time.
            if (progress.equals("CN") && takeOverRequired(head) || !advance(unitId, grnNum, new String[] { "CN", "TD" },
                    "RD", "RCVR_ID = :RCVR_ID, RCV_TIME = :RCV_TIME", "RCVR_ID", topic("USER_ID"), "RCV_TIME", now())) {
                throw refusal("MSG_DOC_CAN_NOT_RECEIVE", grnNum, null);
            }
            // Runs after the move to RD and before the privilege check and the stock work.
            WedgeManager.run(GoodsReceiptNoteWaiter.class.getName() + ".beforeReceive", key);
            BigDecimal warehId = head.getField("WAREH_ID").getNumber();
            validate("GOODS_RECEIPT_NOTE_RECEIVE", warehId, head.getField("RCV_MODE").getString(), message);
            boolean isRev = flag(head, "IS_REV");
            Object[] params = { "UNIT_ID", unitId, "STB_NUM", grnNum };
            // Reversal notes skip the empty check; other notes check it only when RD is among the
            // checking points.
            if (!isRev && (";" + parameter("GOODS_RECEIPT_NOTE_EMPTY_CHECKING_POINTS") + ";").indexOf(";RD;") >= 0
                    && query("SELECT 1 FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND QTY <> 0 UNION ALL "
                            + "SELECT 1 FROM STB_BXI WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND BOX <> 0", params)
                            .recordCount() == 0) {
                throw new IllogicException(MessageFormat.format(bundle.getString("MSG_RECEIVE_NOTE_EMPTY_IS_FORBIDDEN"),
                        DataModel.getDefault().getCaption("RECEIVE")));
            }
            // An applied fiscal date is kept; otherwise the date part of the current time is used.
            Date fsclDate = flag(head, "FSCL_DATE_APTD") && !head.getField("FSCL_DATE").isNull()
                    ? head.getField("FSCL_DATE").getDate() : DateUtilities.getDateSection(now());
            // Fiscal unit and cost group: the logical warehouse's when one is set, else the warehouse's.
            Record fiscal = head;
            BigDecimal lgcWarehId = head.getField("LGC_WAREH_ID").getNumber();
            // With a logical warehouse set (not Global.UNKNOWN_ID), its fiscal unit, cost group
            // and owner replace the physical warehouse's. If it has no WAREH row, the note's own
            // warehouse values stay.
            if (lgcWarehId != null && lgcWarehId.compareTo(Global.UNKNOWN_ID) != 0) {
                RecordSet lgc = query("SELECT FSCL_UNIT_ID AS W_FSCL_UNIT_ID, COST_GRP_ID AS W_COST_GRP_ID, OWNER_ID AS W_OWNER_ID "
                        + "FROM WAREH WHERE WAREH_ID = :WAREH_ID", "WAREH_ID", lgcWarehId);
                fiscal = lgc.recordCount() > 0 ? lgc.getRecord(0) : head;
            }
            // The fiscal unit is the warehouse's fiscal unit, else its owner, else the note's own
            // unit.
            BigDecimal fsclUnitId = fiscal.getField("W_FSCL_UNIT_ID").getNumber() != null
                    ? fiscal.getField("W_FSCL_UNIT_ID").getNumber() : fiscal.getField("W_OWNER_ID").getNumber();
            if (fsclUnitId == null) {
                fsclUnitId = unitId;
            }
            BigDecimal costGrpId = fiscal.getField("W_COST_GRP_ID").getNumber();
            // A leading note has source GRN and number "*".
            boolean leading = "GRN".equals(head.getField("SRC_DOC_TYPE").getString())
                    && "*".equals(head.getField("SRC_DOC_NUM").getString());
            // A leading note stays not effective, because its stock moves through the notes it
            // leads.
            update("UPDATE STB SET EFFECTIVE = :EFFECTIVE, FSCL_DATE = :FSCL_DATE, FSCL_UNIT_ID = :FSCL_UNIT_ID, "
                    + "COST_GRP_ID = :COST_GRP_ID WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM", "UNIT_ID", unitId,
                    "STB_NUM", grnNum, "EFFECTIVE", BoolStr.getString(!leading), "FSCL_DATE", new java.sql.Date(fsclDate.getTime()),
                    "FSCL_UNIT_ID", fsclUnitId, "COST_GRP_ID", costGrpId);
            // A missing delivering fiscal unit is filled from the delivering warehouse (its fiscal
            // unit, else its owner), else from the delivering unit.
            update("UPDATE GRN SET DELIV_FSCL_UNIT_ID = COALESCE(DELIV_FSCL_UNIT_ID, (SELECT COALESCE(W.FSCL_UNIT_ID, W.OWNER_ID) "
                    + "FROM WAREH W WHERE W.WAREH_ID = GRN.DELIV_WAREH_ID), DELIV_UNIT_ID) "
                    + "WHERE UNIT_ID = :UNIT_ID AND GRN_NUM = :GRN_NUM", "UNIT_ID", unitId, "GRN_NUM", grnNum);
            if (leading) {
                // Shares out and receives the led notes instead of moving any stock itself.
                receiveLed(unitId, grnNum, head, message);
            } else {
                // UID stock is updated when the warehouse keeps UIDs.
                if (flag(head, "W_UID_ADOPTED") && !WaiterFactory.getWaiter(ProductUIDStockHome.class)
                        .update("GRN", unitId, grnNum, false, message)) {
                    throw new Exception(message.value);
                }
                // What the sources receive is read once and passed to both the receive and the
                // post step.
                Object[] received = receivedData(unitId, grnNum, false);
                // Reversal notes tell no source.
                if (!isRev) {
                    tellAll("receive", unitId, grnNum, head, received, message);
                }
                // Cost, stock and held goods follow in this order, between telling the sources and
                // their post step.
                cost(unitId, grnNum, head, fsclUnitId, costGrpId, fsclDate, false, message);
                stock(unitId, grnNum, head, fsclDate, false, message);
                held(unitId, grnNum, head, fsclDate, false, message);
                if (!isRev) {
                    tellAll("post", unitId, grnNum, head, received, message);
                }
            }
            audit(unitId, "GOODS_RECEIPT_NOTE_RECEIVE", grnNum);
            WedgeManager.run(GoodsReceiptNoteWaiter.class.getName() + ".receive", key);
            // Broadcast to the note's unit and warehouse, with the key as UNIT_ID=..;GRN_NUM=...
            WaiterFactory.getWaiter(SysMessageHome.class).broadcast("GOODS_RECEIPT_NOTE_RECEIVED", unitId,
                    warehId, new Object[] { grnNum }, "UNIT_ID=" + unitId + ";GRN_NUM=" + grnNum);
            return reload(key, data, message);
        } catch (Exception e) {
            return failed(e, message);
        }
    }

    /** Shares the leading note's quantities out over the notes it leads and receives them. */
    private void receiveLed(BigDecimal unitId, String grnNum, Record head, VariantHolder<String> message) throws Exception {
        // Led notes are served in note-number order.
        RecordSet led = query("SELECT STB_NUM FROM STB WHERE UNIT_ID = :UNIT_ID AND LDG_STB_NUM = :LDG_STB_NUM ORDER BY STB_NUM",
                "UNIT_ID", unitId, "LDG_STB_NUM", grnNum);
        // The pool: the leading note's quantity per product.
        RecordSet lines = query("SELECT PROD_ID, SUM(QTY) AS QTY FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM "
                + "GROUP BY PROD_ID", "UNIT_ID", unitId, "STB_NUM", grnNum);
        GoodsReceiptNoteHome self = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
        for (int i = 0; i < led.recordCount(); i++) {
            String ledNum = led.getRecord(i).getField("STB_NUM").getString();
            Object[] ledKey = { unitId, ledNum };
            // The last led note takes whatever is left.
            boolean last = i == led.recordCount() - 1;
            RecordSet ledLines = query("SELECT LINE_NUM, PROD_ID, EXPD_QTY FROM STB_DTL WHERE UNIT_ID = :UNIT_ID "
                    + "AND STB_NUM = :STB_NUM ORDER BY LINE_NUM", "UNIT_ID", unitId, "STB_NUM", ledNum);
            for (int j = 0; j < ledLines.recordCount(); j++) {
                Record line = ledLines.getRecord(j);
                // A product the leading note lacks gives 0 to that line.
                int at = lines.locate(0, "PROD_ID", line.getField("PROD_ID").getNumber(), 0);
                BigDecimal left = at < 0 ? BigDecimal.ZERO : lines.getRecord(at).getField("QTY").getNumber();
                BigDecimal expected = line.getField("EXPD_QTY").getNumber() == null ? BigDecimal.ZERO
                        : line.getField("EXPD_QTY").getNumber();
                // Each line takes its expected quantity while the pool has it, else what is left,
                // and the last note takes the rest. A pool of 10 over two notes expecting 6 each
                // gives 6 then 4; a pool of 15 gives 6 then 9.
                BigDecimal qty = last || left.compareTo(expected) < 0 ? left : expected;
                if (at >= 0) {
                    lines.getRecord(at).getField("QTY").setNumber(left.subtract(qty));
                }
                // Value, tax and market value are recomputed from the shared quantity, as in
                // takeOver.
                update("UPDATE STB_DTL SET QTY = :QTY, VAL = ROUND(COALESCE(FNL_PRICE, 0) * :QTY, 2), "
                        + "TAX = ROUND(COALESCE(FNL_PRICE, 0) * :QTY * COALESCE(TAX_RATE, 0) / (1 + COALESCE(TAX_RATE, 0)), 2), "
                        + "MKV = ROUND(MK_UNIT_PRICE * :QTY, 2) WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM "
                        + "AND LINE_NUM = :LINE_NUM", "QTY", qty, "UNIT_ID", unitId, "STB_NUM", ledNum,
                        "LINE_NUM", line.getField("LINE_NUM").getNumber());
            }
            total(unitId, ledNum);
            // The led note is unlinked, since advance demands LDG_STB_NUM null, and it takes the
            // leading note's fiscal date settings.
            update("UPDATE STB SET LDG_STB_NUM = NULL, FSCL_DATE_APTD = :APTD, FSCL_DATE = :FSCL_DATE WHERE UNIT_ID = :UNIT_ID "
                    + "AND STB_NUM = :STB_NUM", "UNIT_ID", unitId, "STB_NUM", ledNum, "APTD", head.getField("FSCL_DATE_APTD").getString(),
                    "FSCL_DATE", head.getField("FSCL_DATE").getDate());
            String ledProgress = header(unitId, ledNum).getField("PROGRESS").getString();
            // A pending led note is confirmed first, then received through the
            // GoodsReceiptNoteHome waiter. A confirmed led note that needs a take-over is refused
            // by receive.
            if (ledProgress.equals("PG") && !self.confirm(ledKey, null, message) || !self.receive(ledKey, null, message)) {
                throw new Exception(message.value);
            }
            // The link is put back after the led note is received.
            update("UPDATE STB SET LDG_STB_NUM = :LDG_STB_NUM WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM",
                    "UNIT_ID", unitId, "STB_NUM", ledNum, "LDG_STB_NUM", grnNum);
        }
    }

    /**
     * Books the note's cost: per product class the costing of the fiscal unit's cost group gives
     * the unit cost (outgoing for a reversal), written to the lines; without stock, or with the
     * account book not taking it, the costs are cleared.
     */
    private static void cost(BigDecimal unitId, String grnNum, Record head, BigDecimal fsclUnitId, BigDecimal costGrpId,
            Date fsclDate, boolean outgoing, VariantHolder<String> message) throws Exception {
        Object[] params = { "UNIT_ID", unitId, "STB_NUM", grnNum };
        VariantHolder<Boolean> closed = new VariantHolder<Boolean>();
        // precheck tells whether the fiscal unit's account book is closed on the fiscal date.
        if (!WaiterFactory.getWaiter(AccountBookHome.class).precheck(fsclUnitId, fsclDate, closed, message)) {
            throw new Exception(message.value);
        }
        // A closed or unknown book, or a warehouse that keeps no stock, books no cost. On receipt
        // the line costs are cleared and COST_CHG is set to F; on reversal nothing is done.
        if (closed.value == null || closed.value.booleanValue() || !flag(head, "W_STK_ADOPTED")) {
            if (!outgoing) {
                update("UPDATE STB_DTL SET UNIT_COST = NULL, COST = NULL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM", params);
                update("UPDATE STB SET COST_CHG = 'F', TTL_COST = 0 WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM", params);
            }
            return;
        }
        // Costing input: one row per product class that keeps stock, with summed quantity, value,
        // tax, reward and application value.
        RecordSet items = query("SELECT B.PROD_CLS_ID, SUM(A.QTY) AS QTY, SUM(A.VAL) AS VAL, SUM(A.TAX) AS TAX, "
                + "SUM(A.RWD) AS RWD, SUM(A.APP_PRICE * A.QTY) AS APP_VAL, SUM(A.UNIT_COST - A.UNIT_COST) AS UNIT_COST "
                + "FROM (STB_DTL A LEFT OUTER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
                + "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) WHERE A.UNIT_ID = :UNIT_ID "
                + "AND A.STB_NUM = :STB_NUM AND C.STK_ADOPTED = 'T' GROUP BY B.PROD_CLS_ID ORDER BY B.PROD_CLS_ID", params);
        VariantHolder<Boolean> changed = new VariantHolder<Boolean>();
        // Costing runs for the fiscal unit's cost group with type R and the fiscal receiving mode,
        // as outgoing on reversal. The UNIT_COST of items is read back afterwards.
        if (!WaiterFactory.getWaiter(StockCostingHome.class).instantCalculate(fsclUnitId, costGrpId,
                "R", head.getField("FSCL_RCV_MODE").getString(), items, outgoing, changed, message)) {
            throw new Exception(message.value);
        }
        // On reversal the cost only goes out, and the lines keep their costs.
        if (outgoing) {
            return;
        }
        // Costs are cleared first, so lines of classes without a unit cost end with none.
        update("UPDATE STB_DTL SET UNIT_COST = NULL, COST = NULL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM", params);
        for (int i = 0; i < items.recordCount(); i++) {
            Record item = items.getRecord(i);
            if (!item.getField("UNIT_COST").isNull()) {
                // The class's unit cost is applied to each of its lines: a unit cost of 3.125 and
                // QTY 4 give COST 12.50.
                update("UPDATE STB_DTL SET UNIT_COST = :UNIT_COST, COST = ROUND(:UNIT_COST * QTY, 2) WHERE UNIT_ID = :UNIT_ID "
                        + "AND STB_NUM = :STB_NUM AND PROD_ID IN (SELECT PROD_ID FROM PRODUCT WHERE PROD_CLS_ID = :PROD_CLS_ID)",
                        "UNIT_ID", unitId, "STB_NUM", grnNum, "UNIT_COST", item.getField("UNIT_COST").getNumber(),
                        "PROD_CLS_ID", item.getField("PROD_CLS_ID").getNumber());
            }
        }
        // TTL_COST sums the line costs, and COST_CHG records whether costing reported a change.
        update("UPDATE STB SET COST_CHG = :COST_CHG, TTL_COST = (SELECT COALESCE(SUM(COST), 0) FROM STB_DTL D "
                + "WHERE D.UNIT_ID = STB.UNIT_ID AND D.STB_NUM = STB.STB_NUM) WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM",
                "UNIT_ID", unitId, "STB_NUM", grnNum, "COST_CHG", BoolStr.getString(Boolean.TRUE.equals(changed.value)));
    }

    /**
     * Moves the note's goods into (or, cancelling, out of) the warehouse stock: boxes, box items
     * and loose products, at the note's location when the warehouse keeps locations.
     */
    private static void stock(BigDecimal unitId, String grnNum, Record head, Date fsclDate, boolean cancelling,
            VariantHolder<String> message) throws Exception {
        // A warehouse without stock keeping moves nothing.
        if (!flag(head, "W_STK_ADOPTED")) {
            return;
        }
        RecordSet[] sets = stockSets(unitId, grnNum);
        BigDecimal warehId = head.getField("WAREH_ID").getNumber();
        BoxedStockHome boxed = WaiterFactory.getWaiter(BoxedStockHome.class);
        AssortedStockHome assorted = WaiterFactory.getWaiter(AssortedStockHome.class);
        StockHome plain = WaiterFactory.getWaiter(StockHome.class);
        // Moves boxes, then box items, then loose products, using the location-keeping calls when
        // the warehouse keeps locations. && stops at the first failure.
        boolean done = flag(head, "W_LOC_ADOPTED")
                ? boxed.updateLocation(warehId, "GRN", unitId, grnNum, fsclDate, sets[2], cancelling, message)
                        && assorted.updateLocation(warehId, "GRN", unitId, grnNum, fsclDate, sets[1], cancelling, message)
                        && plain.updateLocation(warehId, "GRN", unitId, grnNum, fsclDate, sets[0], cancelling, message)
                : boxed.update(warehId, "GRN", unitId, grnNum, fsclDate, sets[2], cancelling, message)
                        && assorted.update(warehId, "GRN", unitId, grnNum, fsclDate, sets[1], cancelling, message)
                        && plain.update(warehId, "GRN", unitId, grnNum, fsclDate, sets[0], cancelling, message);
        if (!done) {
            throw new Exception(message.value);
        }
    }

    /**
     * Releases the goods in transit that the delivery of the note's source held (the delivery
     * note's HLDN_WAREH_ID, GoodsDeliveryNoteWaiter.deliver): the note records the held warehouse
     * and lowers its held quantity; cancelling (reverse receive) holds them again.
     */
    private static void held(BigDecimal unitId, String grnNum, Record head, Date fsclDate, boolean cancelling,
            VariantHolder<String> message) throws Exception {
        // On reversal this is the warehouse recorded by the earlier receive; on receive it may
        // already be set as well.
        BigDecimal hldnWarehId = head.getField("HLDN_WAREH_ID").getNumber();
        if (!cancelling) {
            RecordSet docs = sources(unitId, grnNum);
            if (docs.recordCount() == 0) {
                // Without STB_DOC rows, the note's own source is searched.
                docs = query("SELECT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM FROM STB WHERE UNIT_ID = :UNIT_ID "
                        + "AND STB_NUM = :STB_NUM", "UNIT_ID", unitId, "STB_NUM", grnNum);
            }
            // Stops at the first source whose delivery held goods.
            for (int i = 0; i < docs.recordCount() && hldnWarehId == null; i++) {
                Record doc = docs.getRecord(i);
                // Looks for an effective delivery note (GDN) with a held warehouse that matches
                // the source. It may match through its own source, by being that GDN itself, or
                // through an STB_DOC row. :GDN is bound to 'GDN' and :EFFECTIVE to 'T'.
                RecordSet held = query("SELECT A.HLDN_WAREH_ID, A.HLDN_COST_GRP_ID FROM STB A INNER JOIN GDN B ON "
                        + "(A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM) WHERE A.HLDN_WAREH_ID IS NOT NULL "
                        + "AND A.EFFECTIVE = :EFFECTIVE AND (A.SRC_DOC_TYPE = :T AND A.SRC_DOC_UNIT_ID = :U AND A.SRC_DOC_NUM = :N "
                        + "OR :T = :GDN AND A.UNIT_ID = :U AND A.STB_NUM = :N OR EXISTS (SELECT 1 FROM STB_DOC D WHERE "
                        + "D.UNIT_ID = A.UNIT_ID AND D.STB_NUM = A.STB_NUM AND D.SRC_DOC_TYPE = :T AND D.SRC_DOC_UNIT_ID = :U "
                        + "AND D.SRC_DOC_NUM = :N))", "EFFECTIVE", "T", "GDN", "GDN",
                        "T", doc.getField("SRC_DOC_TYPE").getString(), "U", doc.getField("SRC_DOC_UNIT_ID").getNumber(),
                        "N", doc.getField("SRC_DOC_NUM").getString());
                if (held.recordCount() > 0) {
                    hldnWarehId = held.getRecord(0).getField("HLDN_WAREH_ID").getNumber();
                    // The held warehouse and cost group are stored on this note, so the reversal
                    // finds them without searching.
                    update("UPDATE STB SET HLDN_WAREH_ID = :HLDN_WAREH_ID, HLDN_COST_GRP_ID = :HLDN_COST_GRP_ID "
                            + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM", "UNIT_ID", unitId, "STB_NUM", grnNum,
                            "HLDN_WAREH_ID", hldnWarehId, "HLDN_COST_GRP_ID", held.getRecord(0).getField("HLDN_COST_GRP_ID").getNumber());
                }
            }
        }
        if (hldnWarehId == null) {
            return;
        }
        // All lines are released, each with its class's stock flag.
        RecordSet lines = query("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM (STB_DTL A INNER JOIN PRODUCT B "
                + "ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) "
                + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM", "UNIT_ID", unitId, "STB_NUM", grnNum);
        // !cancelling is true on receipt, lowering the held quantity, and false on reversal,
        // holding the goods again.
        if (!WaiterFactory.getWaiter(StockHome.class).updateHolden(hldnWarehId, "GRN", unitId, grnNum,
                fsclDate, lines, !cancelling, message)) {
            throw new Exception(message.value);
        }
    }

    /**
     * The stock movement of the note: [0] loose products (lines less what box items and boxes
     * hold), [1] box items (less the boxes of box items), [2] boxes; quantities negated when the
     * note is received back, with the note's location where the warehouse keeps locations.
     */
    private static RecordSet[] stockSets(BigDecimal unitId, String grnNum) throws Exception {
        // The note's location flags and the warehouse's box stock (BST) and box item stock (AST)
        // flags decide which sets are filled.
        Record flags = query("SELECT A.LOC_ADOPTED, A.LOC_ID, B.BST_ADOPTED, B.AST_ADOPTED FROM STB A INNER JOIN WAREH B "
                + "ON (A.WAREH_ID = B.WAREH_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM",
                "UNIT_ID", unitId, "STB_NUM", grnNum).getRecord(0);
        boolean bst = flag(flags, "BST_ADOPTED"), ast = flag(flags, "AST_ADOPTED");
        // The location id goes into the SQL as a literal. Without locations, boxes get
        // Global.GLOBAL_ID and the other sets have no LOC_ID column.
        String loc = flag(flags, "LOC_ADOPTED") && !flags.getField("LOC_ID").isNull() ? flags.getField("LOC_ID").getNumber().toPlainString()
                : null;
        Object[] params = { "UNIT_ID", unitId, "STB_NUM", grnNum };
        // Boxes stay empty unless the warehouse keeps box stock.
        RecordSet boxes = query("SELECT A.BOX_CODE, " + (loc == null ? Global.GLOBAL_ID : loc) + " AS LOC_ID, B.BXI_ENABLED, "
                + "A.BOX AS QTY FROM STB_BOX A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE) WHERE A.UNIT_ID = :UNIT_ID "
                + "AND A.STB_NUM = :STB_NUM" + (bst ? "" : " AND 1 = 2") + " ORDER BY A.BOX_CODE", params);
        // Box items less the box-item-enabled boxes: 5 boxes on the note, 2 of them received as
        // box codes, leave 3 as box items. The set is empty unless the warehouse keeps box item
        // stock, and zero groups are dropped.
        RecordSet items = query("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, C.STK_ADOPTED, A.SAT_ID, A.UNIT_QTY, "
                + (loc == null ? "" : loc + " AS LOC_ID, ") + "SUM(A.BOX) AS QTY FROM (SELECT PROD_CLS_ID, COLOR_ID, EDITION, "
                + "EGN_STR, SAT_ID, UNIT_QTY, BOX FROM STB_BXI WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM"
                + (bst ? " UNION ALL SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.TTL_QTY, -A.BOX "
                        + "FROM STB_BOX A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE) WHERE A.UNIT_ID = :UNIT_ID "
                        + "AND A.STB_NUM = :STB_NUM AND B.BXI_ENABLED = 'T'" : "")
                + ") A INNER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)" + (ast ? "" : " WHERE 1 = 2")
                + " GROUP BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, C.STK_ADOPTED, A.SAT_ID, A.UNIT_QTY "
                + "HAVING SUM(A.BOX) <> 0", params);
        // Loose products are the lines less the contents of box items (boxes times the eigen
        // string's quantity per spec) and of boxes. When box items are kept, only boxes without
        // box items count here. For example, 30 of a product with 2 box items holding 6 each leave
        // 18 loose.
        RecordSet products = query("SELECT A.PROD_ID, C.STK_ADOPTED, " + (loc == null ? "" : loc + " AS LOC_ID, ")
                + "SUM(A.QTY) AS QTY FROM (SELECT PROD_ID, QTY FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM"
                + (ast ? " UNION ALL SELECT C.PROD_ID, -A.BOX * B.QTY FROM (STB_BXI A INNER JOIN EGN_TBL_DTL B "
                        + "ON (A.EGN_STR = B.EGN_STR)) INNER JOIN PRODUCT C ON (A.PROD_CLS_ID = C.PROD_CLS_ID "
                        + "AND A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION AND B.SPEC_ID = C.SPEC_ID) "
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM" : "")
                + (bst ? " UNION ALL SELECT C.PROD_ID, -A.BOX * C.QTY FROM (STB_BOX A INNER JOIN BOX B "
                        + "ON (A.BOX_CODE = B.BOX_CODE)) INNER JOIN BOX_DTL C ON (B.BOX_CODE = C.BOX_CODE) "
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM" + (ast ? " AND B.BXI_ENABLED = 'F'" : "") : "")
                + ") A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) "
                + "GROUP BY A.PROD_ID, C.STK_ADOPTED HAVING SUM(A.QTY) <> 0", params);
        return new RecordSet[] { products, items, boxes };
    }

    /**
     * RD -> CN (nothing was taken over) or TD: the goods leave the stock again, the cost goes out,
     * the sources take the receiving back. A leading note takes back the notes it leads.
     */
    public boolean reverseReceive(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
        try {
            BigDecimal unitId = (BigDecimal) key(key)[0];
            String grnNum = (String) key(key)[1];
            Record head = header(unitId, grnNum);
            // Goes back to TD when a take-over applies, else to CN; the receiver and time are
            // cleared.
            if (!advance(unitId, grnNum, new String[] { "RD" }, takeOverRequired(head) ? "TD" : "CN",
                    "RCVR_ID = NULL, RCV_TIME = NULL")) {
                throw refusal("MSG_DOC_CAN_NOT_REVERSE_RECEIVE", grnNum, null);
            }
            validate("GOODS_RECEIPT_NOTE_UNRECEIVE", head.getField("WAREH_ID").getNumber(), head.getField("RCV_MODE").getString(),
                    message);
            boolean isRev = flag(head, "IS_REV");
            // The note stops being effective before its stock is undone.
            update("UPDATE STB SET EFFECTIVE = 'F' WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM", "UNIT_ID", unitId,
                    "STB_NUM", grnNum);
            // A leading note reverses each led note, unlinking it for advance and linking it again
            // afterwards.
            if ("GRN".equals(head.getField("SRC_DOC_TYPE").getString()) && "*".equals(head.getField("SRC_DOC_NUM").getString())) {
                RecordSet led = query("SELECT STB_NUM FROM STB WHERE UNIT_ID = :UNIT_ID AND LDG_STB_NUM = :LDG_STB_NUM",
                        "UNIT_ID", unitId, "LDG_STB_NUM", grnNum);
                for (int i = 0; i < led.recordCount(); i++) {
                    String ledNum = led.getRecord(i).getField("STB_NUM").getString();
                    Object[] p = { "UNIT_ID", unitId, "STB_NUM", ledNum, "LDG_STB_NUM", grnNum };
                    update("UPDATE STB SET LDG_STB_NUM = NULL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM", p);
                    if (!reverseReceive(new Object[] { unitId, ledNum }, null, message)) {
                        throw new Exception(message.value);
                    }
                    update("UPDATE STB SET LDG_STB_NUM = :LDG_STB_NUM WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM", p);
                }
            } else {
                // The reversal uses the fiscal date, unit and cost group that receive wrote to
                // STB.
                Date fsclDate = head.getField("FSCL_DATE").getDate();
                // Negated quantities for the sources.
                Object[] received = receivedData(unitId, grnNum, true);
                if (!isRev) {
                    tellAll("reverse", unitId, grnNum, head, received, message);
                }
                cost(unitId, grnNum, head, head.getField("FSCL_UNIT_ID").getNumber(), head.getField("COST_GRP_ID").getNumber(),
                        fsclDate, true, message);
                stock(unitId, grnNum, head, fsclDate, true, message);
                held(unitId, grnNum, head, fsclDate, true, message);
                // UID stock is taken back after the stock moves, the reverse of receive's order.
                if (flag(head, "W_UID_ADOPTED") && !WaiterFactory.getWaiter(ProductUIDStockHome.class)
                        .update("GRN", unitId, grnNum, true, message)) {
                    throw new Exception(message.value);
                }
                if (!isRev) {
                    tellAll("postReverse", unitId, grnNum, head, received, message);
                }
            }
            audit(unitId, "GOODS_RECEIPT_NOTE_UNRECEIVE", grnNum);
            WedgeManager.run(GoodsReceiptNoteWaiter.class.getName() + ".reverseReceive", key);
            return reload(key, data, message);
        } catch (Exception e) {
            return failed(e, message);
        }
    }

    // ---------------------------------------------------------------- storing

    /**
     * RD -> SI for a note that needs putting away; context GENERATE_PAN ("T") makes the put-away
     * notes (with the put-away dialog's other keys).
     */
    public boolean startStore(Object key, HashMap<String, Object> context, VariantHolder<Object> data,
            VariantHolder<String> message) {
        try {
            BigDecimal unitId = (BigDecimal) key(key)[0];
            String grnNum = (String) key(key)[1];
            Record head = header(unitId, grnNum);
            // Only a note that needs put-away can start storing, and only from RD. The start time
            // is written in the same update.
            if (!flag(head, "PA_REQD") || !advance(unitId, grnNum, new String[] { "RD" }, "SI", "STR_ST_TIME = :STR_ST_TIME",
                    "STR_ST_TIME", now())) {
                throw refusal("MSG_DOC_CAN_NOT_START_ACTION", grnNum, "STORE");
            }
            validate("GOODS_RECEIPT_NOTE_STORE", head.getField("WAREH_ID").getNumber(), message);
            // Put-away notes are generated only when the context asks for them.
            if (option(context, "GENERATE_PAN") && !WaiterFactory.getWaiter(PutAwayNoteHome.class)
                    .generateByGrn(unitId, grnNum, context, message)) {
                throw new Exception(message.value);
            }
            audit(unitId, "GOODS_RECEIPT_NOTE_STORE", grnNum);
            WedgeManager.run(GoodsReceiptNoteWaiter.class.getName() + ".startStore", key);
            return reload(key, data, message);
        } catch (Exception e) {
            return failed(e, message);
        }
    }

    /** SI -> RD: the put-away notes go. */
    public boolean stopStore(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
        return storeStep(key, "SI", "RD", "STR_ST_TIME = NULL", "MSG_DOC_CAN_NOT_STOP_ACTION", "GOODS_RECEIPT_NOTE_UNSTORE",
                ".stopStore", data, message);
    }

    /** SI -> SD: the put-away notes are executed (the goods go to their locations). */
    public boolean store(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
        return storeStep(key, "SI", "SD", "STORER_ID = :STORER_ID, STR_FIN_TIME = :STR_FIN_TIME", "MSG_DOC_CAN_NOT_ACTION",
                "GOODS_RECEIPT_NOTE_STORE", ".store", data, message);
    }

    /**
     * RD -> SD in one step, without put-away notes: the goods stay where they were received (a
     * note that needs putting away, stored as it stands).
     */
    public boolean putStore(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
        return storeStep(key, "RD", "SD", "STORER_ID = :STORER_ID, STR_ST_TIME = :STR_FIN_TIME, STR_FIN_TIME = :STR_FIN_TIME",
                "MSG_DOC_CAN_NOT_ACTION", "GOODS_RECEIPT_NOTE_STORE", ".putStore", data, message);
    }

    /** SD -> SI: the put-away notes are executed back. */
    public boolean reverseStore(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
        return storeStep(key, "SD", "SI", "STORER_ID = NULL, STR_FIN_TIME = NULL", "MSG_DOC_CAN_NOT_REVERSE_ACTION",
                "GOODS_RECEIPT_NOTE_UNSTORE", ".reverseStore", data, message);
    }

    private boolean storeStep(Object key, String from, String to, String extra, String refusal, String privilege,
            String point, VariantHolder<Object> data, VariantHolder<String> message) {
        try {
            BigDecimal unitId = (BigDecimal) key(key)[0];
            String grnNum = (String) key(key)[1];
            Record head = header(unitId, grnNum);
            // Every step passes STORER_ID and STR_FIN_TIME; extra decides which of them it writes.
            if (!flag(head, "PA_REQD") || !advance(unitId, grnNum, new String[] { from }, to, extra, "STORER_ID",
                    topic("USER_ID"), "STR_FIN_TIME", now())) {
                throw refusal(refusal, grnNum, "STORE");
            }
            validate(privilege, head.getField("WAREH_ID").getNumber(), message);
            PutAwayNoteHome putAway = WaiterFactory.getWaiter(PutAwayNoteHome.class);
            // Only the SI to SD step checks the put-away differences first.
            if (from.equals("SI") && to.equals("SD")) {
                VariantHolder<Boolean> differing = new VariantHolder<Boolean>(), passable = new VariantHolder<Boolean>();
                if (!validateStore(key, differing, passable, new VariantHolder<Object>(new RecordSet[3]), message)) {
                    throw new Exception(message.value);
                }
                if (differing.value && !passable.value) {
                    throw new IllogicException(MessageFormat.format(bundle.getString("MSG_STORE_DIFFERENCE"), grnNum));
                }
            }
            // SI to RD clears the put-away notes, SI to SD executes them, and SD to SI reverses
            // them. From RD (putStore) no put-away note is touched.
            boolean done = from.equals("SI") && to.equals("RD") ? putAway.clearByGrn(unitId, grnNum, message)
                    : from.equals("SI") ? putAway.executeByGrn(unitId, grnNum, message)
                    : from.equals("SD") ? putAway.reverseExecuteByGrn(unitId, grnNum, message) : true;
            if (!done) {
                throw new Exception(message.value);
            }
            audit(unitId, privilege, grnNum);
            WedgeManager.run(GoodsReceiptNoteWaiter.class.getName() + point, key);
            return reload(key, data, message);
        } catch (Exception e) {
            return failed(e, message);
        }
    }

    /**
     * The differences of the put-away, as validateTakeOver: products (RCV_QTY received, PA_QTY
     * put away), box items (RCV_BOX, PA_BOX), boxes (RCV_BOX, PA_BOX); passable unless
     * STORING_DIFFERENCE_FORBIDDEN.
     */
    public boolean validateStore(Object key, VariantHolder<Boolean> differing, VariantHolder<Boolean> passable,
            VariantHolder<Object> data, VariantHolder<String> message) {
        try {
            BigDecimal unitId = (BigDecimal) key(key)[0];
            String grnNum = (String) key(key)[1];
            String pan = "FROM PAN A INNER JOIN PAN_%s B ON (A.UNIT_ID = B.UNIT_ID AND A.PAN_NUM = B.PAN_NUM) "
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.GRN_NUM = :STB_NUM";
            // The note's received quantities against the ACT_QTY and ACT_BOX of its put-away
            // notes, at every level.
            String[][] parts = {
                    { "SELECT PROD_ID, QTY AS RCV_QTY, 0 AS PA_QTY FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM",
                            "SELECT B.PROD_ID, 0, B.ACT_QTY " + String.format(pan, "DTL") },
                    { "SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, BOX AS RCV_BOX, 0 AS PA_BOX FROM STB_BXI "
                            + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM",
                            "SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY, 0, B.ACT_BOX "
                                    + String.format(pan, "BXI") },
                    { "SELECT BOX_CODE, BOX AS RCV_BOX, 0 AS PA_BOX FROM STB_BOX WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM",
                            "SELECT B.BOX_CODE, 0, B.ACT_BOX " + String.format(pan, "BOX") } };
            // Put-away is always compared.
            boolean[][] compared = { { true }, { true }, { true } };
            String[][] columns = { { "RCV_QTY", "PA_QTY" }, { "RCV_BOX", "PA_BOX" }, { "RCV_BOX", "PA_BOX" } };
            differing.value = differences(unitId, grnNum, parts, compared, columns, (RecordSet[]) data.value);
            passable.value = !BoolStr.getBoolean(parameter("STORING_DIFFERENCE_FORBIDDEN"));
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    // ---------------------------------------------------------------- work documents of the note

    /**
     * A box note packs box code for the note: the note must be taking over; unless unchecked, the
     * box must be scheduled on the note (BOX_SCHD), its box item and its products on the note.
     */
    public boolean boxUp(Object key, String boxCode, boolean unchecked, VariantHolder<String> message) {
        // from lists, in order, where the box's code, its box item and its products come from.
        // unchecked passes null, so only the progress is checked.
        return fits(key, "TI", unchecked ? null : new String[] { "BOX A WHERE A.BOX_CODE = :DOC_NUM",
                "BOX A WHERE A.BOX_CODE = :DOC_NUM AND A.BXI_ENABLED = 'T'", "BOX_DTL A WHERE A.BOX_CODE = :DOC_NUM" },
                boxCode, message);
    }

    /** A receiving report of the note is confirmed: the note must be taking over and hold what it accepts. */
    public boolean accept(Object key, String rcrNum, VariantHolder<String> message) {
        // Receiving report boxes, box items and lines, in the order fits checks them.
        return fits(key, "TI", new String[] { "RCR_BOX A WHERE A.UNIT_ID = :UNIT_ID AND A.RCR_NUM = :DOC_NUM",
                "RCR_BXI A WHERE A.UNIT_ID = :UNIT_ID AND A.RCR_NUM = :DOC_NUM",
                "RCR_DTL A WHERE A.UNIT_ID = :UNIT_ID AND A.RCR_NUM = :DOC_NUM" }, rcrNum, message);
    }

    /** A put-away note of the note is confirmed: the note must be storing and hold what it puts away. */
    public boolean putAway(Object key, String panNum, VariantHolder<String> message) {
        return fits(key, "SI", new String[] { "PAN_BOX A WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :DOC_NUM",
                "PAN_BXI A WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :DOC_NUM",
                "PAN_DTL A WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :DOC_NUM" }, panNum, message);
    }

    /**
     * Checks that the unsuspended note is at progress and that the boxes (when it schedules
     * boxes), box items (when it has box items) and products of the work document (from[0..2])
     * are on it; from null checks the progress only.
     */
    private boolean fits(Object key, String progress, String[] from, String docNum, VariantHolder<String> message) {
        try {
            BigDecimal unitId = (BigDecimal) key(key)[0];
            String grnNum = (String) key(key)[1];
            // The note must exist at the given progress and not be suspended.
            RecordSet note = query("SELECT A.BXI_ENABLED, A.BOX_SCHD FROM STB A INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID "
                    + "AND A.STB_NUM = B.GRN_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND A.SUSPENDED = 'F' "
                    + "AND B.PROGRESS = :PROGRESS", "UNIT_ID", unitId, "STB_NUM", grnNum, "PROGRESS", progress);
            if (note.recordCount() == 0) {
                throw refusal("MSG_DOC_IS_NOT_VALID", grnNum, null);
            }
            if (from != null) {
                Object[] params = { "UNIT_ID", unitId, "STB_NUM", grnNum, "DOC_NUM", docNum };
                String onNote = " AND NOT EXISTS (SELECT 1 FROM %s B WHERE B.UNIT_ID = :UNIT_ID AND B.STB_NUM = :STB_NUM AND %s)";
                // Boxes are checked only for a note with scheduled boxes; the first box missing
                // from STB_BOX is reported.
                RecordSet missing = flag(note.getRecord(0), "BOX_SCHD") ? query("SELECT A.BOX_CODE FROM " + from[0]
                        + String.format(onNote, "STB_BOX", "B.BOX_CODE = A.BOX_CODE"), params) : new RecordSet();
                if (missing.recordCount() > 0) {
                    throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_BOX_NOT_FOUND_IN_DOC"),
                            DataModel.getDefault().getCaption("GRN"), grnNum, missing.getRecord(0).getField("BOX_CODE").getString()));
                }
                // Box items are checked only when the note has box items, matched on class, color,
                // edition and eigen string.
                missing = flag(note.getRecord(0), "BXI_ENABLED") ? query("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR FROM "
                        + from[1] + String.format(onNote, "STB_BXI", "B.PROD_CLS_ID = A.PROD_CLS_ID AND B.COLOR_ID = A.COLOR_ID "
                                + "AND B.EDITION = A.EDITION AND B.EGN_STR = A.EGN_STR"), params) : new RecordSet();
                if (missing.recordCount() > 0) {
                    Record r = missing.getRecord(0);
                    throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_BXI_NOT_FOUND_IN_DOC"),
                            DataModel.getDefault().getCaption("GRN"), grnNum,
                            WaiterFactory.getWaiter(ProductBxiHome.class).getDescription(new Object[] {
                                    r.getField("PROD_CLS_ID").getNumber(), r.getField("COLOR_ID").getNumber(),
                                    r.getField("EDITION").getString(), r.getField("EGN_STR").getString() })));
                }
                // The product part is joined to PRODUCT so the message can show the product code.
                missing = query("SELECT C.PROD_CODE FROM " + from[2].replace("A WHERE", "A LEFT OUTER JOIN PRODUCT C "
                        + "ON (A.PROD_ID = C.PROD_ID) WHERE") + String.format(onNote, "STB_DTL", "B.PROD_ID = A.PROD_ID"), params);
                if (missing.recordCount() > 0) {
                    throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"),
                            DataModel.getDefault().getCaption("GRN"), grnNum, missing.getRecord(0).getField("PROD_CODE").getString()));
                }
            }
            return true;
        } catch (Exception e) {
            return failed(e, message);
        }
    }

    // ---------------------------------------------------------------- to do

    /**
     * Counts the owner's live notes of the last TODO_TRACE_DAYS days (3 by default) that wait for
     * todoType (its ending: TO_CONFIRM, TO_START_TAKE_OVER, TO_TAKE_OVER, TO_RECEIVE,
     * TO_START_STORE, TO_STORE) in the given warehouses; filter is the encoded condition.
     */
    public boolean enquireTodo(Object context, String todoType, BigDecimal[] warehIds, VariantHolder<Integer> count,
            VariantHolder<String> filter, VariantHolder<String> message) {
        try {
            // The same rule as takeOverRequired, written in SQL.
            String takeOver = "(ACPT_REQD = 'T' OR BOX_REQD = 'T' AND BOX_SCHD = 'F')";
            // TO_RECEIVE covers TD notes and CN notes that need no take-over.
            String waiting = todoType.endsWith("TO_CONFIRM") ? "PROGRESS = 'PG'"
                    : todoType.endsWith("TO_START_TAKE_OVER") ? "PROGRESS = 'CN' AND " + takeOver
                    : todoType.endsWith("TO_TAKE_OVER") ? "PROGRESS = 'TI'"
                    : todoType.endsWith("TO_RECEIVE") ? "(PROGRESS = 'TD' OR PROGRESS = 'CN' AND ACPT_REQD = 'F' "
                            + "AND (BOX_REQD = 'F' OR BOX_SCHD = 'T'))"
                    : todoType.endsWith("TO_START_STORE") ? "PROGRESS = 'RD' AND PA_REQD = 'T'"
                    : todoType.endsWith("TO_STORE") ? "PROGRESS = 'SI'" : "PROGRESS ISN";
            StringBuilder text = new StringBuilder(waiting).append(" AND CANCELLED = 'F' AND SUSPENDED = 'F'");
            if (warehIds != null && warehIds.length > 0) {
                text.append(" AND WAREH_ID IN (");
                for (int i = 0; i < warehIds.length; i++) {
                    text.append(i > 0 ? ", " : "").append(warehIds[i].toPlainString());
                }
                text.append(")");
            }
            ConditionTree waitingTree = ConditionExpression.buildConditionTree(ConditionExpression.parse(text.toString()));
            ConditionTree tree = new ConditionTree(new ConditionJointNode("AND"));
            tree.addChildLast(tree.getRoot(), waitingTree, waitingTree.getRoot());
            int days = 3;
            try {
                days = Integer.parseInt(new PatternedCodeTable(parameter("TODO_TRACE_DAYS")).get(new String[] { "GRN" }, null));
            } catch (Exception e) {
                // no trace days for GRN: the default
            }
            Calendar since = Calendar.getInstance();
            since.setTime(now());
            // Counts notes whose document date is after now minus the days; with 3, those of the
            // last three days.
            since.add(Calendar.DATE, -days);
            ConditionLeafNode date = new ConditionLeafNode("DOC_DATE", RecordFieldFormat.DATE, ">");
            date.setDate(since.getTime());
            tree.addChildLast(tree.getRoot(), date);
            HashMap<String, Object> condition = new HashMap<String, Object>();
            condition.put("filter", tree);
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            ProvideHelper.composeSql(statement, "SELECT COUNT(*) AS CNT FROM GRN A2 INNER JOIN STB A1 "
                    + "ON (A2.UNIT_ID = A1.UNIT_ID AND A2.GRN_NUM = A1.STB_NUM)", "A2.UNIT_ID = :OWNER_ID", "", "", "",
                    condition, FIELDS);
            // The owner comes from context[1].
            statement.setBigDecimal("OWNER_ID", (BigDecimal) key(context)[1]);
            ResultSet rs = statement.executeQuery();
            // No row gives 0.
            count.value = rs.next() ? rs.getInt("CNT") : 0;
            statement.close();
            // The encoded condition lets the caller list the same notes.
            filter.value = tree.encode();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }
}
