/*
 * Serves courier receipts to clients: reading their column layout and rows, listing them within
 * the user's privileges, inserting and editing them, and moving them through their progress steps.
 * Every public method works on the connection from TxUnit and reports failure by returning false
 * with text in vhMessage, except get(), which throws RemoteException. Most step methods follow one
 * order: a guarded UPDATE, a privilege check through SysUserPaHome, the step's own work on
 * delivery orders, invoices, stock bills or external gateways, then WedgeManager hooks, an audit
 * entry and a re-read through get(). check() and uncheck() mirror each other on reversal receipts,
 * and pack() and unpack() do the same on stock bills.
 */
package com.jalratro.crosslink.logistics.transport.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.logistics.transport.homeintf.CourierReceiptHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerInvoiceHome;
import com.jalratro.econnect.DataModel;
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
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.device.ExSysGateway;
import com.jalratro.workbench.device.ExSysGatewayFactory;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Server-side handler for courier receipts (table CRR) and their source-document lines (CRR_DOC).
 * Every state change first runs a guarded UPDATE whose WHERE clause names the allowed starting
 * state, so a zero row count means the receipt is missing or in the wrong state. On any failure
 * the catch block calls TxUnit.setRollback(), so earlier updates in the same call are undone. The
 * progress codes move PG -> CN (confirm) -> CK (check) -> PK (pack) -> CS (consign), and redo,
 * uncheck, unpack and unconsign each step back once.
 */
public class CourierReceiptWaiter implements CourierReceiptHome {
    /**
     * Holds the texts for cases the shared DataModel sentences do not cover, such as pack, unpack,
     * consign and a source document claimed by another receipt. The bundle named Res in this
     * class's package is looked up once, when the class is initialised, so a missing bundle makes
     * class initialisation fail instead of a single call.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle
            .getBundle(CourierReceiptWaiter.class.getPackage().getName()
                    + ".Res");

    /**
     * One receipt row with display names joined in. Every join except SYS_UNIT B is an outer join,
     * so a receipt whose warehouse, forwarder or persons are unset still returns a row with nulls
     * in those columns. The string ends with a space, so callers can append "WHERE ..." directly.
     */
    private final static String receiptQuery = "SELECT A.UNIT_ID, B.UNIT_CODE, "
            + "B.UNIT_NAME, A.CRR_NUM, A.DOC_DATE, A.FSCL_DATE, A.TRK_NUM, A.WAREH_ID, "
            + "D.UNIT_NUM AS WAREH_NUM, E.UNIT_NAME AS WAREH_NAME, A.FWDR_ID, "
            + "I.UNIT_NUM AS FWDR_NUM, J.UNIT_NAME AS FWDR_NAME, A.FSCL_UNIT_ID, "
            + "F.UNIT_CODE AS FSCL_UNIT_CODE, F.UNIT_NAME AS FSCL_UNIT_NAME, A.RCC_ID, "
            + "G.RCC_NAME, "
            + "A.FREE_PSTG, "
            + "A.RCV_UNIT_ID, A.RCV_WAREH_ID, U.UNIT_NUM AS RCV_WAREH_NUM, V.UNIT_NAME AS RCV_WAREH_NAME, "
            + "A.ORIGIN, A.FROM_PSTD, A.FROM_PVN, A.FROM_CTY, A.FROM_DIST, A.FROM_ADDR, A.FROM_COM, "
            + "A.SNDR_NAME, A.SNDR_TEL_NUM, A.SNDR_MBL_NUM, A.DESTINATION, "
            + "A.TO_PSTD, A.TO_PVN, A.TO_CTY, A.TO_DIST, A.TO_ADDR, A.TO_COM, "
            + "A.RCVR_NAME, A.RCVR_TEL_NUM, A.RCVR_MBL_NUM, A.WEIGHT, A.VOLUME, "
            + "A.PIECES, A.FREIGHT, "
            + "A.CONTENT, "
            + "A.OPR_ID, K.PRSNL_NUM AS OPR_NUM, L.FULL_NAME AS OPR_NAME, OP_TIME, "
            + "A.CHKR_ID, M.PRSNL_NUM AS CHKR_NUM, N.FULL_NAME AS CHKR_NAME, A.CHK_TIME, "
            + "A.PCKR_ID, O.PRSNL_NUM AS PCKR_NUM, P.FULL_NAME AS PCKR_NAME, A.PCK_TIME, "
            + "A.CNGNR_ID, R.PRSNL_NUM AS CNGNR_NUM, S.FULL_NAME AS CNGNR_NAME, "
            + "A.CNSN_TIME, A.EFFECTIVE, "
            + "A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS, "
            + "A.REVERSED, A.IS_REV, A.ORG_CRR_NUM "
            + "FROM ((((((((((((((((((CRR A "
            + "INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
            + "LEFT OUTER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (C.WAREH_ID = D.UNIT_ID AND C.OWNER_ID = D.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT F ON (A.FSCL_UNIT_ID = F.UNIT_ID))"
            + "LEFT OUTER JOIN RCC G ON (A.RCC_ID = G.RCC_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (A.FWDR_ID = I.UNIT_ID AND A.UNIT_ID = I.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT J ON (A.FWDR_ID = J.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.OPR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL L ON (A.OPR_ID = L.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.CHKR_ID = M.PRSNL_ID AND A.UNIT_ID = M.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL N ON (A.CHKR_ID = N.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER O ON (A.PCKR_ID = O.PRSNL_ID AND A.UNIT_ID = O.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL P ON (A.PCKR_ID = P.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER R ON (A.CNGNR_ID = R.PRSNL_ID AND A.UNIT_ID = R.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL S ON (A.CNGNR_ID = S.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER U ON (A.RCV_WAREH_ID = U.UNIT_ID AND A.RCV_UNIT_ID = U.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT V ON (A.RCV_WAREH_ID = V.UNIT_ID)) ";

    /**
     * Source-document lines of a receipt. Callers append their own WHERE clause.
     */
    private final static String receiptDocQuery = "SELECT A.SRC_DOC_TYPE, A.SRC_DOC_NUM FROM CRR_DOC A ";

    /**
     * Fills the two record sets in vhResult with the column layout of a receipt and its lines,
     * without loading any rows. Passing null in either slot of the array skips that set.
     */
    public boolean getStructure(VariantHolder<Object> vhResult,
            VariantHolder<String> vhMessage) {
        try {
            // Only a null value gets the default pair, and that pair stays in the holder for the
            // caller to read. A caller that passes its own array keeps it, and its sets are filled
            // in place.
            if (vhResult.value == null) {
                vhResult.value = new RecordSet[] { new TransientRecordSet(),
                        new TransientRecordSet() };
            }
            // The cast expects a RecordSet[] with at least two slots. Any other value throws, and
            // the catch turns that into a false return with the exception text in vhMessage.
            RecordSet rsReceipt = ((RecordSet[]) vhResult.value)[0];
            RecordSet rsReceiptDoc = ((RecordSet[]) vhResult.value)[1];

            // One statement serves both queries. Each prepare replaces the previous SQL, and the
            // first result has already been consumed by loadFromResultSet before the second
            // prepare.
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            if (rsReceipt != null) {
                // "1 = 2" is never true, so the query returns only column metadata and no rows.
                ns.prepare(receiptQuery + " WHERE 1 = 2");
                // loadFromResultSet takes its column layout from the empty result, so the client
                // learns the receipt fields without any data being read.
                RecordSetHelper.loadFromResultSet(
                        ns.executeQuery(), rsReceipt);
            }

            // A null second slot skips the layout of the lines, just as a null first slot skips
            // the header.
            if (rsReceiptDoc != null) {
                ns.prepare(receiptDocQuery + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(
                        ns.executeQuery(), rsReceiptDoc);
            }

            ns.close();

            return true;
        } catch (Exception e) {
            // ExceptionFormat writes the exception's text into vhMessage. Nothing was written to
            // the database here, so no rollback is requested.
            ExceptionFormat.format(e, vhMessage);

            return false;
        }
    }

    /**
     * Loads receipt key into slot 0 and its lines into slot 1 of vhResult. If vhResult is null,
     * the method only tests whether the receipt exists. Returns false and sets vhMessage when no
     * receipt has that number. Errors are rethrown as RemoteException rather than reported through
     * vhMessage.
     */
    public boolean get(Object key, VariantHolder<Object> vhResult,
            VariantHolder<String> vhMessage) throws RemoteException {
        try {
            // The key must be the receipt number as a String. Any other type fails the cast and
            // comes back to the caller as a RemoteException.
            String crrNum = (String) key;
            // A holder whose value is null gets a fresh pair of sets. A non-null value must
            // already be a RecordSet[] with at least two slots.
            if (vhResult != null && vhResult.value == null) {
                vhResult.value = new RecordSet[] { new TransientRecordSet(),
                        new TransientRecordSet() };
            }

            // Without a holder, both sets stay null. The code below then takes the existence-only
            // branch and skips the line query.
            RecordSet rsReceipt = vhResult != null ? ((RecordSet[]) vhResult.value)[0]
                    : null;
            RecordSet rsReceiptDetail = vhResult != null ? ((RecordSet[]) vhResult.value)[1]
                    : null;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            ns.prepare(receiptQuery + "WHERE A.CRR_NUM = :CRR_NUM");

            ns.setString("CRR_NUM", crrNum);
            // One query serves both branches: it either fills rsReceipt or is only probed with
            // next().
            ResultSet rs = ns.executeQuery();
            boolean b;
            if (rsReceipt != null) {
                RecordSetHelper.loadFromResultSet(rs, rsReceipt);
                // CRR_NUM selects at most one receipt, so any record here means the receipt
                // exists.
                b = rsReceipt.recordCount() > 0;
            } else { // only check existence
                // next() moves onto the first row, so true means at least one receipt has this
                // number. The columns of that row are not read.
                b = rs.next();
            }

            // Lines are loaded even when the header was not found. In that case the set is simply
            // empty.
            if (rsReceiptDetail != null) {
                ns.prepare(receiptDocQuery + "WHERE A.CRR_NUM = :CRR_NUM");
                ns.setString("CRR_NUM", crrNum);
                RecordSetHelper.loadFromResultSet(ns
                        .executeQuery(), rsReceiptDetail);
            }

            // The message is set only on a miss. On success vhMessage keeps whatever it held
            // before.
            if (!b) {
                // The sentence takes two arguments, the CRR caption and the number that was asked
                // for, for example the caption and "CR0001" when no receipt has that number.
                vhMessage.value = MessageFormat.format(DataModel.getDefault()
                                .getSentence("MSG_DOC_DOES_NOT_EXIST"),
                                DataModel.getDefault().getCaption("CRR"), crrNum);
            }

            return b;
        } catch (Exception e) {
            // Failures here neither fill vhMessage nor request a rollback. The step methods that
            // re-read through the home interface call get() inside their own try, so a thrown
            // RemoteException lands in their catch, which formats the message and rolls the step
            // back.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * Lists receipts that match criteria into the record set passed in vhResult.value. Results are
     * limited to the session's owner unit, to the warehouses the user may view, and to the user's
     * starting date. Returns false with vhMessage on any failure, including the scattered-order
     * feature being disabled.
     */
    public boolean list(Object criteria, VariantHolder<Object> vhResult,
            VariantHolder<String> vhMessage) {
        try {
            // Runs before anything else, so when the feature is off no privilege lookup or query
            // takes place. The failure text comes from the exception that checkEnabled throws.
            AttributeJudger.checkEnabled("LOGISTICS.SCATTERED-ORDER");
            // The caller's record set is both the target and the only output. Rows are loaded into
            // that same object, and no new set is created.
            RecordSet rsCriteria = (RecordSet) vhResult.value;

            // Maps the field names a client may use in criteria to the qualified SQL columns in
            // receiptQuery. Fields left out of this map cannot be used as filters. OP_TIME has no
            // alias prefix because that column is unprefixed in receiptQuery as well.
            HashMap<String, String> fieldMap = new HashMap<String, String>();
            fieldMap.put("UNIT_ID", "A.UNIT_ID");
            fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
            fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
            fieldMap.put("WAREH_ID", "A.WAREH_ID");
            fieldMap.put("WAREH_NUM", "D.UNIT_NUM");
            fieldMap.put("WAREH_NAME", "E.UNIT_NAME");
            fieldMap.put("CRR_NUM", "A.CRR_NUM");
            fieldMap.put("DOC_DATE", "A.DOC_DATE");
            fieldMap.put("FSCL_DATE", "A.FSCL_DATE");
            fieldMap.put("TRK_NUM", "A.TRK_NUM");
            fieldMap.put("FWDR_ID", "A.FWDR_ID");
            fieldMap.put("FWDR_NUM", "I.UNIT_NUM");
            fieldMap.put("FWDR_NAME", "J.UNIT_NAME");
            fieldMap.put("FSCL_UNIT_ID", "A.FSCL_UNIT_ID");
            fieldMap.put("FSCL_UNIT_CODE", "F.UNIT_CODE");
            fieldMap.put("FSCL_UNIT_NAME", "F.UNIT_NAME");
            fieldMap.put("RCC_ID", "A.RCC_ID");
            fieldMap.put("RCC_NAME", "G.RCC_NAME");
            fieldMap.put("FREE_PSTG", "A.FREE_PSTG");

            fieldMap.put("ORIGIN", "A.ORIGIN");
            fieldMap.put("FROM_PSTD", "A.FROM_PSTD");
            fieldMap.put("FROM_PVN", "A.FROM_PVN");
            fieldMap.put("FROM_CTY", "A.FROM_CTY");
            fieldMap.put("FROM_DIST", "A.FROM_DIST");
            fieldMap.put("FROM_ADDR", "A.FROM_ADDR");
            fieldMap.put("FROM_COM", "A.FROM_COM");
            fieldMap.put("SNDR_NAME", "A.SNDR_NAME");
            fieldMap.put("SNDR_TEL_NUM", "A.SNDR_TEL_NUM");
            fieldMap.put("SNDR_MBL_NUM", "A.SNDR_MBL_NUM");
            fieldMap.put("DESTINATION", "A.DESTINATION");
            fieldMap.put("TO_PSTD", "A.TO_PSTD");
            fieldMap.put("TO_PVN", "A.TO_PVN");
            fieldMap.put("TO_CTY", "A.TO_CTY");
            fieldMap.put("TO_DIST", "A.TO_DIST");
            fieldMap.put("TO_ADDR", "A.TO_ADDR");
            fieldMap.put("TO_COM", "A.TO_COM");
            fieldMap.put("RCVR_NAME", "A.RCVR_NAME");
            fieldMap.put("RCVR_TEL_NUM", "A.RCVR_TEL_NUM");
            fieldMap.put("RCVR_MBL_NUM", "A.RCVR_MBL_NUM");
            fieldMap.put("WEIGHT", "A.WEIGHT");
            fieldMap.put("VOLUME", "A.VOLUME");
            fieldMap.put("PIECES", "A.PIECES");
            fieldMap.put("FREIGHT", "A.FREIGHT");

            fieldMap.put("CONTENT", "A.CONTENT");

            fieldMap.put("OPR_ID", "A.OPR_ID");
            fieldMap.put("OPR_NUM", "K.PRSNL_NUM");
            fieldMap.put("OPR_NAME", "L.FULL_NAME");
            fieldMap.put("OP_TIME", "OP_TIME");

            fieldMap.put("CHKR_ID", "A.CHKR_ID");
            fieldMap.put("CHKR_NUM", "M.PRSNL_NUM");
            fieldMap.put("CHKR_NAME", "N.FULL_NAME");
            fieldMap.put("CHK_TIME", "A.CHK_TIME");

            fieldMap.put("PCKR_ID", "A.PCKR_ID");
            fieldMap.put("PCKR_NUM", "O.PRSNL_NUM");
            fieldMap.put("PCKR_NAME", "P.FULL_NAME");
            fieldMap.put("PCK_TIME", "A.PCK_TIME");

            fieldMap.put("CNGNR_ID", "A.CNGNR_ID");
            fieldMap.put("CNGNR_NUM", "R.PRSNL_NUM");
            fieldMap.put("CNGNR_NAME", "S.FULL_NAME");
            fieldMap.put("CNSN_TIME", "A.CNSN_TIME");

            fieldMap.put("EFFECTIVE", "A.EFFECTIVE");
            fieldMap.put("PROGRESS", "A.PROGRESS");
            fieldMap.put("SUSPENDED", "A.SUSPENDED");
            fieldMap.put("CANCELLED", "A.CANCELLED");
            fieldMap.put("REMARKS", "A.REMARKS");
            fieldMap.put("REVERSED", "A.REVERSED");
            fieldMap.put("IS_REV", "A.IS_REV");
            fieldMap.put("ORG_CRR_NUM", "A.ORG_CRR_NUM");

            // The statement stays unprepared until composeSql fills it in below.
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            StringBuffer whereClause = new StringBuffer();

            // Always present, so every later clause is joined with " AND ". The :UNIT_ID parameter
            // is bound only after composeSql has prepared the statement.
            whereClause.append("A.UNIT_ID = :UNIT_ID");

            // Check user privilege, begin
            VariantHolder vhEnabled = new VariantHolder();
            // These holders are untyped, and the code below casts their values to Boolean,
            // BigDecimal[] and Date. A value of another type from the privilege service therefore
            // fails the listing.
            VariantHolder vhValueArray = new VariantHolder();
            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            // A false return becomes an exception that carries the text examine put in vhMessage,
            // so the catch writes that same text back.
            if (!sysUserPaHome.examine(null, "COURIER_RECEIPT_VIEW", vhEnabled,
                    vhValueArray, vhMessage)) {
                throw new Exception(vhMessage.value);
            }

            // When vhEnabled is false the user holds the privilege for some warehouses only, and
            // vhValueArray lists their ids. The ids are written into the SQL as literals. For
            // example, ids 3 and 7 produce "(A.WAREH_ID IN (3,7))".
            if (!(Boolean) vhEnabled.value) {
                // user has privilege, but not all
                BigDecimal[] bClsIdArray = (BigDecimal[]) vhValueArray.value;
                // The WHERE text already holds the unit condition at this point, so " AND " is
                // written every time.
                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }
                StringBuffer bufClsId = new StringBuffer();
                // Ids are joined by commas with no spaces, in the order the privilege service
                // returned them. Each BigDecimal is written through its string form.
                for (int i = 0; i < bClsIdArray.length; i++) {
                    if (i > 0) {
                        bufClsId.append(",");
                    }
                    bufClsId.append(bClsIdArray[i]);
                }
                whereClause.append("(");

                whereClause.append("A.WAREH_ID IN (");

                whereClause.append(bufClsId + ")");

                whereClause.append(")");
            }
            // Check user privilege, end

            // check data privilege, begin
            VariantHolder vhStartingDate = new VariantHolder();
            // A false return ends the listing the same way as the privilege check above.
            if (!sysUserPaHome.getStartingDate(null, vhStartingDate, vhMessage)) {
                throw new Exception(vhMessage.value);
            }

            // A null starting date means the user has no lower limit on document dates.
            if (vhStartingDate.value != null) {
                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }
                // $STRTODATE$ is expanded by the statement layer and is given the date in yyyyMMdd
                // form.
                String srtDate = new SimpleDateFormat("yyyyMMdd")
                        .format((Date) vhStartingDate.value);

                // The date reaches the SQL as a quoted literal that contains only the digits
                // produced by the format. The SimpleDateFormat is built on each call because that
                // class keeps mutable state and is not thread-safe.
                whereClause.append("(A.DOC_DATE >= $STRTODATE$('" + srtDate
                        + "'))");
            }
            // check data privilege, end

            ProvideHelper.composeSql(ns, receiptQuery, whereClause.toString(),
                    "", "", "CRR_NUM", criteria, fieldMap);
            // composeSql has prepared ns from receiptQuery, the fixed WHERE text and the client
            // criteria mapped through fieldMap. The owner id comes from the session context and
            // not from the criteria, so rows stay limited to the session's owner unit whatever a
            // client sends.
            ns.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID"));
            // Loads the matching rows into the caller's set. When nothing matches, the set is left
            // with its columns and no rows.
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsCriteria);

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, vhMessage);

            return false;
        }
    }

    /**
     * Inserts a new receipt from data, which holds two deltas: [0] is exactly one header row in
     * state 1 (new), and [1] holds its lines. key[1], when non-empty, supplies the receipt number;
     * otherwise the next CRR_NUM is drawn for the owner. The number is returned in vhResult.
     * vhList, if given, receives copies of both deltas as saved.
     */
    public boolean add(Object key, Object data,
            VariantHolder<Object> vhResult, VariantHolder<Object> vhList,
            VariantHolder<String> vhMessage) {
        try {
            // data must be a DeltaRecordSet[] with the header delta in slot 0 and the line delta
            // in slot 1. A shorter array or another type throws, and the add ends as a false
            // return with rollback.
            DeltaRecordSet[] drsReceipt = (DeltaRecordSet[]) data;
            DeltaRecordSet drsReceipt_ = drsReceipt[0];
            DeltaRecordSet drsReceiptDetail_ = drsReceipt[1];

            // Any other shape, such as several headers or an update delta, is rejected before
            // anything is written.
            if (drsReceipt_.recordCount() != 1
                    || drsReceipt_.getState(0) != 1) {
                // The exception carries no message, so vhMessage gets only what ExceptionFormat
                // makes of a bare IllegalArgumentException.
                throw new IllegalArgumentException();
            }

            // Read from the new image of the header, that is the values the client sent, before
            // any of the defaulting below.
            BigDecimal bgWarehId = drsReceipt_.getNewRecord(0)
                    .getField("WAREH_ID").getNumber();

            // Add privilege is checked against the target warehouse, so a user may add receipts
            // only for warehouses they are granted.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                    .validate(null, "COURIER_RECEIPT_ADD", bgWarehId,
                            vhMessage)) {
                throw new Exception(vhMessage.value);
            }

            // The session's owner unit is used only to draw the receipt number. It is not written
            // into the header here.
            BigDecimal bgOwnerId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");
            String txtReceiptNum = null;
            // key is read as an Object[] whose slot 1 holds the receipt number. A null or empty
            // value falls back to the generated number.
            if (null != key && null != ((Object[]) key)[1] && ((Object[]) key)[1].toString().length()!=0) {
            	// The value is cast to String, so a number of another type in the key fails the
            	// add.
            	txtReceiptNum = (String) ((Object[]) key)[1];
            } else {
                // Draws the next number from the CRR_NUM sequence kept for the owner unit.
                txtReceiptNum = (String) WaiterFactory
                        .getWaiter(SysRefNumberHome.class).fetch(
                        "CRR_NUM", bgOwnerId, 1);
            }
            // The number is placed in vhResult before anything is saved, so after a failed add
            // vhResult may hold a number even though no receipt was written.
            vhResult.value = txtReceiptNum;

            SysInformationHome sysInformationHome = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            // Server time is read once and reused for the default document date and for OP_TIME.
            // When the date is defaulted, both hold the same moment.
            Date now = sysInformationHome.now();
            if (drsReceipt_.getNewRecord(0).getField("DOC_DATE").isNull()) {
                drsReceipt_.getNewRecord(0).getField("DOC_DATE")
                        .setDate(now);
            }
            // The fiscal date defaults to the document date. This runs after the document date has
            // itself been defaulted to now, so it is never left null.
            if (drsReceipt_.getNewRecord(0).getField("FSCL_DATE").isNull()) {
                drsReceipt_
                        .getNewRecord(0)
                        .getField("FSCL_DATE")
                        .setDate(
                                drsReceipt_.getNewRecord(0).getField(
                                        "DOC_DATE").getDate());
            }
            // A new receipt is not a reversal unless the client says so. IS_REV = T together with
            // ORG_CRR_NUM is what makes check() and uncheck() act on the original receipt.
            if (drsReceipt_.getNewRecord(0).getField("REVERSED").isNull()) {
                drsReceipt_.getNewRecord(0).getField("REVERSED")
                        .setString("F");
            }
            // Defaulted alongside REVERSED. confirm() skips its shared-source test only for
            // receipts whose IS_REV is T.
            if (drsReceipt_.getNewRecord(0).getField("IS_REV").isNull()) {
                drsReceipt_.getNewRecord(0).getField("IS_REV")
                        .setString("F");
            }

            // The fiscal unit is inherited from the warehouse only when the client gave none. A
            // warehouse with no fiscal unit leaves the field null.
            if (drsReceipt_.getNewRecord(0).getField("FSCL_UNIT_ID").isNull()
                    && !drsReceipt_.getNewRecord(0).getField("WAREH_ID")
                            .isNull()) {
                WarehouseHome warehouseHome = WaiterFactory
                        .getWaiter(WarehouseHome.class);
                VariantHolder<Object> vhWarehouse = new VariantHolder<Object>();
                vhWarehouse.value = new TransientRecordSet();
                // A false return aborts the add with the message the warehouse home left in
                // vhMessage.
                if (!warehouseHome.get(drsReceipt_.getNewRecord(0)
                        .getField("WAREH_ID").getNumber(), vhWarehouse,
                        vhMessage)) {
                    throw new Exception(vhMessage.value);
                }
                RecordSet rs = ((RecordSet) vhWarehouse.value);
                // Record 0 is read directly. A true return from get is taken to mean that the
                // warehouse row is present.
                Record r = rs.getRecord(0);
                if (!r.getField("FSCL_UNIT_ID").isNull()) {
                    drsReceipt_.getNewRecord(0).getField("FSCL_UNIT_ID").setNumber(
                            r.getField("FSCL_UNIT_ID").getNumber());
                }
            }

            // Operator fields always come from the session, overwriting anything the client sent.
            drsReceipt_.getNewRecord(0).getField("OPR_ID")
                    .setNumber(
                            (BigDecimal) WaiterFactory.getSession()
                                    .getContext().getTopic("USER_ID"));
            drsReceipt_.getNewRecord(0).getField("OPR_NUM").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NUMBER"));
            drsReceipt_.getNewRecord(0).getField("OPR_NAME").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NAME"));
            drsReceipt_.getNewRecord(0).getField("OP_TIME")
                    .setTimestamp(now);

            // A new receipt always starts in progress PG, not effective, not suspended and not
            // cancelled, whatever the client supplied.
            drsReceipt_.getNewRecord(0).getField("EFFECTIVE").setString(
                    "F");
            drsReceipt_.getNewRecord(0).getField("PROGRESS").setString(
                    "PG");
            drsReceipt_.getNewRecord(0).getField("SUSPENDED").setString(
                    "F");
            drsReceipt_.getNewRecord(0).getField("CANCELLED").setString(
                    "F");

            // One helper writes the header first. After its table is switched, it writes the lines
            // with the same option, key map and omit list.
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "CRR";
            // The foreign-key map makes CRR_NUM on both header and lines the chosen receipt
            // number, which ties the lines to this header.
            rh.option = 1;

            HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
            foreignKeyValues.put("CRR_NUM", txtReceiptNum);

            rh.foreignKeyValues = foreignKeyValues;

            // Checker fields are set only by check(), so they are left out of the insert. The same
            // ResolveHelper is reused for CRR_DOC and keeps this omit list.
            rh.omitFields = new String[] { "CHKR_ID", "CHK_TIME" };

            // Inserts the header into CRR with the forced status fields and the receipt number
            // from the key map.
            rh.save(drsReceipt_);
            // An empty line delta skips the CRR_DOC save, so a receipt can be created with no
            // lines. confirm() rejects such a receipt later only when its parameter asks for that.
            if (drsReceiptDetail_.recordCount() > 0) {
                rh.table = "CRR_DOC";
                rh.save(drsReceiptDetail_);
            }


            // Take the remarks from the source delivery order when none given
            if (drsReceipt_.getNewRecord(0).getField("REMARKS").isNull()
                    || drsReceipt_.getNewRecord(0).getField("REMARKS")
                            .getString().length() == 0) {
                // Runs after the lines are saved, because the query joins the CRR_DOC rows just
                // written for this receipt.
                NamedStatement ns = new NamedStatement(TxUnit.getConnection());
                ns.prepare("SELECT B.REMARKS FROM (CRR_DOC A"
                        + " INNER JOIN CDO B"
                        + " ON (A.SRC_DOC_NUM = B.CDO_NUM))"
                        + " WHERE A.CRR_NUM = :CRR_NUM"
                        + " AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE"
                        + " AND B.REMARKS IS NOT NULL");
                ns.setString("CRR_NUM", txtReceiptNum);
                ns.setString("SRC_DOC_TYPE", "CDO");

                ResultSet rs = ns.executeQuery();

                String strSrcDocRemark = null;
                // Only the first row is used. The query has no ORDER BY, so when several delivery
                // orders on the receipt carry remarks, the one taken depends on the order the
                // database returns them in.
                if (rs.next()) {
                    strSrcDocRemark = rs.getString("REMARKS");
                }
                rs.close();

                if (strSrcDocRemark != null) {
                    // The remarks are written only to the database row. drsReceipt_ keeps its
                    // empty REMARKS, so the copies returned in vhList do not show them.
                    ns.prepare("UPDATE CRR SET REMARKS = :REMARKS"
                            + " WHERE CRR_NUM = :CRR_NUM");
                    ns.setString("CRR_NUM", txtReceiptNum);
                    ns.setString("REMARKS", strSrcDocRemark);

                    ns.executeUpdate();
                }

                ns.close();
            }

            // Extension hooks run inside the same transaction, so a failing hook rolls back the
            // insert.
            WedgeManager.run(CourierReceiptWaiter.class.getName() + ".add",
                    vhResult.value);

            // The copies are taken after the save, so they reflect the defaults and forced values
            // set above.
            if (vhList != null) {
                DeltaRecordSet[] drs = new DeltaRecordSet[] {
                        new DeltaRecordSet(), new DeltaRecordSet() };

                RecordSetHelper.saveToDeltaRecordSet(drsReceipt_, drs[0]);
                RecordSetHelper.saveToDeltaRecordSet(drsReceiptDetail_, drs[1]);

                vhList.value = drs;
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, vhMessage);
            // Marks the transaction for rollback, which undoes the header, lines and remarks
            // written above. vhResult keeps the number that was already assigned.
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Saves changes to an existing receipt. data follows the same layout as in add(), but the
     * header must be in state 2 (modified). key is the current number. A non-null vhResult.value
     * carries a new number, and the receipt and its CRR_DOC lines are renumbered before anything
     * else.
     */
    public boolean modify(Object key, Object data,
            VariantHolder<Object> vhResult, VariantHolder<Object> vhList,
            VariantHolder<String> vhMessage) {
        try {
            DeltaRecordSet[] drsReceipt = (DeltaRecordSet[]) data;
            DeltaRecordSet drsReceipt_ = drsReceipt[0];
            DeltaRecordSet drsReceiptDetail_ = drsReceipt[1];

            // Only a single header in state 2 passes. A new header, a deleted one or several rows
            // are rejected before anything is written.
            if (drsReceipt_.recordCount() != 1
                    || drsReceipt_.getState(0) != 2) {
                throw new IllegalArgumentException();
            }

            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            String receiptNum;

            // With no new number given, the key stays as passed and is echoed back in vhResult.
            if (vhResult.value == null) {
                vhResult.value = key;
            } else {
                receiptNum = (String) vhResult.value;
                // Renaming runs only when the new number differs from key, so passing the current
                // number again works the same as passing none.
                if (!((String) key).equals(receiptNum)) {
                    rh.table = "CRR";
                    // Listing CRR_DOC as a child table makes changeKey move the lines to the new
                    // number together with the header.
                    rh.childTables = new String[] { "CRR_DOC" };
                    // Renaming happens before the state guard, so the guard below and every later
                    // statement use the new number.
                    rh.changeKey(key, vhResult.value);
                    // Cleared so that later use of rh starts without child tables.
                    rh.childTables = null;
                }
            }
            // From here on, every statement and save uses this number, whether the receipt was
            // renamed or kept its number.
            String strReceiptNum = (String) vhResult.value;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // No-op update used as a guard: only an unsuspended, uncancelled receipt still in PG
            // may be edited.
            ns.prepare("UPDATE CRR SET PROGRESS = PROGRESS"
                    + " WHERE CRR_NUM = :CRR_NUM AND PROGRESS = :PROGRESS"
                    + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setString("CRR_NUM", strReceiptNum);
            ns.setString("PROGRESS", "PG");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");

            // A failing guard throws into the catch, and its rollback also undoes the renumbering
            // done above.
            if (ns.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                        DataModel.getDefault().getCaption("CRR"),
                        strReceiptNum));
            }

            // Prepare field value
            BigDecimal bgWarehId = drsReceipt_.getNewRecord(0)
                    .getField("WAREH_ID").getNumber();

            // Privilege is checked against the warehouse in the edited header, so an edit that
            // moves the receipt is judged by its new warehouse.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                    .validate(null, "COURIER_RECEIPT_MODIFY", bgWarehId,
                            vhMessage)) {
                throw new Exception(vhMessage.value);
            }

            // Server time is read once for the date defaults below and for OP_TIME. A client that
            // clears DOC_DATE gets the current server date, and FSCL_DATE follows it when that is
            // also cleared.
            SysInformationHome sysInformationHome = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            Date now = sysInformationHome.now();

            if (drsReceipt_.getNewRecord(0).getField("DOC_DATE").isNull()) {
                drsReceipt_.getNewRecord(0).getField("DOC_DATE")
                        .setDate(now);
            }
            if (drsReceipt_.getNewRecord(0).getField("FSCL_DATE").isNull()) {
                drsReceipt_
                        .getNewRecord(0)
                        .getField("FSCL_DATE")
                        .setDate(
                                drsReceipt_.getNewRecord(0).getField(
                                        "DOC_DATE").getDate());
            }

            // Each edit records the session user and time as operator, replacing the operator that
            // add() stored.
            drsReceipt_.getNewRecord(0).getField("OPR_ID")
                    .setNumber(
                            (BigDecimal) WaiterFactory.getSession()
                                    .getContext().getTopic("USER_ID"));
            drsReceipt_.getNewRecord(0).getField("OPR_NUM").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NUMBER"));
            drsReceipt_.getNewRecord(0).getField("OPR_NAME").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NAME"));
            drsReceipt_.getNewRecord(0).getField("OP_TIME")
                    .setTimestamp(now);

            // Set here because rh.table was assigned above only when the number changed.
            rh.table = "CRR";
            rh.option = 1;

            HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
            // Lines added in this edit get CRR_NUM from this map, so they are tied to the receipt
            // under its current number.
            foreignKeyValues.put("CRR_NUM", strReceiptNum);

            rh.foreignKeyValues = foreignKeyValues;

            // Status and checker columns can change only through the state methods, so client
            // values for them are ignored here.
            String[] notAllowModifyFields = new String[] { "CHKR_ID",
                    "CHK_TIME", "EFFECTIVE", "PROGRESS", "SUSPENDED",
                    "CANCELLED" };
            rh.omitFields = notAllowModifyFields;

            rh.save(drsReceipt_);
            if (drsReceiptDetail_.recordCount() > 0) {
                rh.table = "CRR_DOC";
                rh.save(drsReceiptDetail_);
            }

            // Hooks receive the final receipt number, which is the new one after a rename.
            WedgeManager.run(CourierReceiptWaiter.class.getName() + ".modify",
                    vhResult.value);

            if (vhList != null) {
                DeltaRecordSet[] drs = new DeltaRecordSet[] {
                        new DeltaRecordSet(), new DeltaRecordSet() };

                RecordSetHelper.saveToDeltaRecordSet(drsReceipt_, drs[0]);
                RecordSetHelper.saveToDeltaRecordSet(drsReceiptDetail_, drs[1]);
                vhList.value = drs;
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, vhMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Deletes receipt key and its CRR_DOC lines. Allowed only while the receipt is in PG or CN,
     * not suspended and not cancelled.
     */
    public boolean remove(Object key, VariantHolder<String> vhMessage) {
        try {
            String codReceiptNum = (String) key;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // Confirmed receipts may still be deleted, but checked, packed or consigned ones may
            // not.
            ns
                    .prepare("UPDATE CRR SET PROGRESS = PROGRESS"
                            + " WHERE CRR_NUM = :CRR_NUM AND PROGRESS IN (:PROG_1, :PROG_2)"
                            + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setString("CRR_NUM", codReceiptNum);
            ns.setString("PROG_1", "PG");
            ns.setString("PROG_2", "CN");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");

            if (ns.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                        DataModel.getDefault().getCaption("CRR"), codReceiptNum));
            }

            {
                // Validated against Global.UNKNOWN_ID because no particular warehouse is involved.
                // A refusal rolls back through the catch block.
                if (!WaiterFactory
                        .getWaiter(SysUserPaHome.class).validate(null,
                        "COURIER_RECEIPT_DELETE",
                        Global.UNKNOWN_ID, vhMessage)) {
                    throw new Exception(vhMessage.value);
                }

                // removeByKey deletes the CRR row and, through childTables, its CRR_DOC lines.
                ResolveHelper rh = new ResolveHelper();
                rh.db = TxUnit.getConnection();
                rh.table = "CRR";
                rh.childTables = new String[] { "CRR_DOC" };
                rh.removeByKey(key);

                // Hooks run after the rows are gone and receive the deleted number.
                WedgeManager.run(CourierReceiptWaiter.class.getName()
                        + ".remove", key);

                // The audit text arguments are the session's owner code and the receipt number.
                Object[] audiArgs = new Object[] {
                        WaiterFactory.getSession().getContext()
                                .getTopic("OWNER_CODE"), codReceiptNum };

                // Audited under the session's owner id, with the same privilege name that the
                // check above used.
                WaiterFactory.getWaiter(SysAuditHome.class)
                        .audit(
                                (BigDecimal) WaiterFactory.getSession()
                                        .getContext().getTopic("OWNER_ID"),
                                "COURIER_RECEIPT_DELETE",
                                audiArgs);
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, vhMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves a receipt from PG to CN after optional checks: non-empty lines, and no source document
     * shared with another uncancelled receipt. On success it re-reads the receipt into vhResult
     * when a holder is given.
     */
    public boolean confirm(Object key, VariantHolder<Object> vhResult,
            VariantHolder<String> vhMessage) {
        try {
            StringBuffer sql;
            String strReceiptNum = (String) key;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            ns
                    .prepare("UPDATE CRR SET PROGRESS = :NEW_PROGRESS"
                            + " WHERE CRR_NUM = :CRR_NUM AND PROGRESS = :PROGRESS"
                            + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setString("CRR_NUM", strReceiptNum);
            ns.setString("PROGRESS", "PG");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");

            ns.setString("NEW_PROGRESS", "CN");

            // Zero means the receipt is missing, not in PG, suspended or cancelled.
            int count = ns.executeUpdate();

            if (count == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                        DataModel.getDefault().getCaption("CRR"), strReceiptNum));
            }

            // Checked after the update, so a refusal rolls back the PG-to-CN change through the
            // catch.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                    .validate(null, "COURIER_RECEIPT_CONFIRM",
                            Global.UNKNOWN_ID, vhMessage)) {
                throw new Exception(vhMessage.value);
            }

            // The parameter value is read as a PatternedCodeTable and asked for the entry for CRR.
            // BoolStr turns that entry into the switch for the empty-receipt test.
            SysParameterHome sysParameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            // Reject an empty receipt when the parameter asks for it, Begin
            if (BoolStr.getBoolean(new PatternedCodeTable(sysParameterHome
                    .getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
                    .get(
                            new String[] { "CRR" }, null))) {

                // Counts the lines stored in the database for this receipt. Client data plays no
                // part in confirm().
                ns.prepare("SELECT COUNT(*) AS CNT FROM CRR_DOC"
                        + " WHERE CRR_NUM = :CRR_NUM");
                ns.setString("CRR_NUM", strReceiptNum);

                ResultSet rsDtlCount = ns.executeQuery();
                boolean bRsDtlCount = rsDtlCount.next();
                // COUNT(*) always returns one row, so the test reduces to CNT being 0.
                if (!bRsDtlCount
                        || (bRsDtlCount && rsDtlCount.getInt("CNT") == 0)) {

                    vhMessage.value = MessageFormat.format(DataModel
                            .getDefault().getSentence(
                                    "MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                            DataModel.getDefault().getCaption("CRR"),
                            strReceiptNum);

                    // The message is set before the throw, and the catch formats the same text
                    // back into vhMessage.
                    throw new Exception(vhMessage.value);
                }
                rsDtlCount.close();
            }
            // Reject an empty receipt when the parameter asks for it, End

            // A source document must not be in another uncancelled receipt, Begin
            sql = new StringBuffer();
            // Joins this receipt's lines (B) to every line (C) with the same source type and
            // number, and then to C's receipt (D). For example, if receipts R1 and R2 both list
            // CDO 100 and R2 is not cancelled, confirming R1 returns one row for CDO 100 and
            // fails. GROUP BY reports each shared document once, however many other receipts hold
            // it.
            sql.append("SELECT B.SRC_DOC_TYPE, B.SRC_DOC_NUM FROM");
            sql.append(" (((CRR A INNER JOIN CRR_DOC B");
            sql.append(" ON (A.CRR_NUM = B.CRR_NUM))");
            sql.append(" INNER JOIN CRR_DOC C");
            sql.append(" ON (B.SRC_DOC_TYPE = C.SRC_DOC_TYPE");
            sql.append(" AND B.SRC_DOC_NUM = C.SRC_DOC_NUM))");
            sql.append(" INNER JOIN CRR D");
            sql.append(" ON (C.CRR_NUM = D.CRR_NUM))");
            sql.append(" WHERE A.CRR_NUM = :CRR_NUM");
            // No row can match for a reversal receipt (IS_REV = T), so reversals skip this test.
            // Another receipt blocks at any progress, even PG, as long as it is not cancelled, and
            // suspension does not free its documents.
            sql.append(" AND A.IS_REV = :IS_REV AND A.CRR_NUM <> D.CRR_NUM");
            sql.append(" AND D.CANCELLED = :CANCELLED");
            sql
                    .append(" GROUP BY B.SRC_DOC_TYPE, B.SRC_DOC_NUM");

            ns.prepare(sql.toString());
            ns.setString("CRR_NUM", strReceiptNum);
            ns.setString("IS_REV", "F");
            ns.setString("CANCELLED", "F");

            ResultSet rsSrcDoc = ns.executeQuery();
            // Only the first conflict is reported.
            if (rsSrcDoc.next()) {
                SysCodeHome sysCodeHome = WaiterFactory
                        .getWaiter(SysCodeHome.class);

                // The type code is turned into its DOC_TYPE description for the message, and the
                // document number is shown as stored.
                throw new Exception(MessageFormat.format(
                        resourceBundle
                                .getString("MSG_DOC_CAN_NOT_BE_PROCESSED_BY_DIFFERENT_CRR"),
                        sysCodeHome.getCodeDescription("DOC_TYPE",
                                rsSrcDoc.getString("SRC_DOC_TYPE")), rsSrcDoc
                                .getString("SRC_DOC_NUM")));
            }
            rsSrcDoc.close();
            // A source document must not be in another uncancelled receipt, End

            ns.close();

            // Hooks run only after all checks have passed, still inside the transaction.
            WedgeManager.run(CourierReceiptWaiter.class.getName() + ".confirm",
                    key);

            // Re-reads through the home interface rather than this instance, so the caller gets
            // the row in its state after the update.
            return vhResult == null ? true
                    : WaiterFactory
                            .getWaiter(CourierReceiptHome.class).get(key,
                            vhResult, vhMessage);
        } catch (Exception e) {
            ExceptionFormat.format(e, vhMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves a confirmed receipt (CN) back to PG so that it can be edited again.
     */
    public boolean redo(Object key, VariantHolder<Object> vhResult,
            VariantHolder<String> vhMessage) {
        try {
            String strReceiptNum = (String) key;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            ns
                    .prepare("UPDATE CRR SET PROGRESS = :NEW_PROGRESS"
                            + " WHERE CRR_NUM = :CRR_NUM AND PROGRESS = :PROGRESS"
                            + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setString("CRR_NUM", strReceiptNum);
            ns.setString("PROGRESS", "CN");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "PG");

            // Zero means the receipt is not confirmed, or is suspended or cancelled. Nothing else
            // has been changed yet.
            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                        DataModel.getDefault().getCaption("CRR"), strReceiptNum));
            }

            // privilege validate of redo
            if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                    .validate(null, "COURIER_RECEIPT_REDO",
                            Global.UNKNOWN_ID, vhMessage)) {
                throw new Exception(vhMessage.value);
            }

            // redo writes no audit entry, unlike check() and the later steps.
            WedgeManager.run(CourierReceiptWaiter.class.getName() + ".redo",
                    key);

            return vhResult == null ? true
                    : WaiterFactory
                            .getWaiter(CourierReceiptHome.class).get(key,
                            vhResult, vhMessage);
        } catch (Exception e) {
            ExceptionFormat.format(e, vhMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves CN to CK and records the session user and time as checker. When the receipt is a
     * reversal, it also marks the original receipt REVERSED and reverse-dispatches the original's
     * delivery orders and invoices, using the original's CRR row.
     */
    public boolean check(Object key, VariantHolder<Object> vhResult,
            VariantHolder<String> vhMessage) {
        try {
            String strReceiptNum = (String) key;
            
            // Server time, not client time, stamps CHK_TIME.
            SysInformationHome sysInformationHome = WaiterFactory
			.getWaiter(SysInformationHome.class);
	        Date now = sysInformationHome.now();

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // The new progress, checker and check time are written in the same statement as the
            // guard, so a failed guard changes nothing.
            ns
                    .prepare("UPDATE CRR SET PROGRESS = :NEW_PROGRESS, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME"
                            + " WHERE CRR_NUM = :CRR_NUM AND PROGRESS = :PROGRESS"
                            + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setString("CRR_NUM", strReceiptNum);
            ns.setString("PROGRESS", "CN");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "CK");
            // The checker is always set to the session user, replacing whatever CHKR_ID held.
            ns.setBigDecimal("CHKR_ID",(BigDecimal) WaiterFactory
                    .getSession().getContext().getTopic("USER_ID"));
            ns.setTimestamp("CHK_TIME",new Timestamp(now.getTime()));

            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                        DataModel.getDefault().getCaption("CRR"), strReceiptNum));
            }

            // Re-read after the update to learn whether this receipt reverses another one.
            ns.prepare("SELECT REVERSED, IS_REV, ORG_CRR_NUM FROM CRR"
                    + " WHERE CRR_NUM = :CRR_NUM");
            ns.setString("CRR_NUM", strReceiptNum);
            ResultSet rs = ns.executeQuery();
            // The guarded update just matched this number, so the row exists.
            rs.next();

            // add() defaults IS_REV to F, so only receipts saved as reversals take the branch
            // below.
            boolean bRev = BoolStr.getBoolean(rs.getString("IS_REV"));
            String strOrgReceiptNum = rs.getString("ORG_CRR_NUM");

            if (bRev) {
                // The original must not already be reversed. A second reversal of the same receipt
                // fails here.
                ns.prepare("UPDATE CRR SET REVERSED = :NEW_REVERSED"
                        + " WHERE CRR_NUM = :CRR_NUM AND REVERSED = :REVERSED ");
                // A null ORG_CRR_NUM matches no row here, so a reversal without an original number
                // fails with the message.
                ns.setString("CRR_NUM", strOrgReceiptNum);
                ns.setString("REVERSED", "F");
                ns.setString("NEW_REVERSED", "T");

                if (ns.executeUpdate() == 0) {
                    throw new IllogicException(MessageFormat.format(DataModel
                            .getDefault().getSentence(
                                    "MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel
                            .getDefault().getCaption("CRR"),
                            strOrgReceiptNum));
                }

                // Loaded after REVERSED was set to T, so each reverseDispatch below receives the
                // original's header in its reversed state.
                RecordSet rsCrrRev = new RecordSet();
                ns.prepare("SELECT * FROM CRR WHERE CRR_NUM = :CRR_NUM");
                ns.setString("CRR_NUM", strOrgReceiptNum);
                RecordSetHelper.loadFromResultSet(ns
                        .executeQuery(), rsCrrRev);

                // reverse dispatch
                ns
                        .prepare("SELECT SRC_DOC_TYPE, SRC_DOC_NUM FROM CRR_DOC"
                                + " WHERE CRR_NUM = :CRR_NUM ");
                // Lines are read from the original receipt, not from this reversal, so the
                // documents that are undone are the ones the original carried.
                ns.setString("CRR_NUM", strOrgReceiptNum);
                // The same ResultSet variable now holds the line query. It is closed after the
                // branch.
                rs = ns.executeQuery();

                // Both homes are looked up once before the loop and reused for every line.
                CustomerDeliveryOrderHome cdoHome = WaiterFactory
                        .getWaiter(CustomerDeliveryOrderHome.class);
                CustomerInvoiceHome civHome = WaiterFactory
                        .getWaiter(CustomerInvoiceHome.class);

                // Lines with no source type are skipped, and types other than CDO and CIV are
                // ignored.
                while (rs.next()) {
                    String txtSrcDocType = rs.getString("SRC_DOC_TYPE");
                    if (txtSrcDocType == null) {
                        continue;
                    }
                    String txtSrcDocNum = rs.getString("SRC_DOC_NUM");

                    // Each document type goes to its own home. The first refusal aborts the check
                    // and rolls back the REVERSED flag and the progress change.
                    if (txtSrcDocType.equals("CDO")) {
                        if (!cdoHome.reverseDispatch(txtSrcDocNum, rsCrrRev,
                                vhMessage)) {
                            throw new Exception(vhMessage.value);
                        }
                    } else if (txtSrcDocType.equals("CIV")) {
                        if (!civHome.reverseDispatch(txtSrcDocNum,
                                rsCrrRev, vhMessage)) {
                            throw new Exception(vhMessage.value);
                        }
                    }
                }
            }

            rs.close();
            ns.close();

            // Validated after all the work. A refusal still undoes everything through setRollback.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                    .validate(null, "COURIER_RECEIPT_CHECK",
                            Global.UNKNOWN_ID, vhMessage)) {
                throw new Exception(vhMessage.value);
            }

            WedgeManager.run(CourierReceiptWaiter.class.getName() + ".check",
                    key);

            // audit for check process
            Object[] audiArgs = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), strReceiptNum };

            // The audit names this receipt's number, not the number of the original it reversed.
            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(
                            (BigDecimal) WaiterFactory.getSession()
                                    .getContext().getTopic("OWNER_ID"),
                            "COURIER_RECEIPT_CHECK",
                            audiArgs);

            return vhResult == null ? true
                    : WaiterFactory.getWaiter(CourierReceiptHome.class).get(
                            key, vhResult, vhMessage);
        } catch (Exception e) {
            ExceptionFormat.format(e, vhMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Inverse of check(): CK back to CN, clearing checker fields. For a reversal it clears
     * REVERSED on the original and dispatches the original's documents again, using the original's
     * CRR row.
     */
    public boolean uncheck(Object key, VariantHolder<Object> vhResult,
            VariantHolder<String> vhMessage) {
        try {
            String strReceiptNum = (String) key;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // Checker fields are cleared, so the next check() stamps a fresh checker and time.
            ns.prepare("UPDATE CRR SET PROGRESS = :NEW_PROGRESS,"
                    + " CHKR_ID = NULL, CHK_TIME = NULL"
                    + " WHERE CRR_NUM = :CRR_NUM AND PROGRESS = :PROGRESS"
                    + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setString("CRR_NUM", strReceiptNum);
            ns.setString("PROGRESS", "CK");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "CN");

            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                        DataModel.getDefault().getCaption("CRR"), strReceiptNum));
            }

            // Read into a RecordSet here, not a ResultSet as in check(). getRecord(0) relies on
            // the guarded update having matched this number.
            RecordSet rsCrrRev = new RecordSet();
            ns.prepare("SELECT REVERSED, IS_REV, ORG_CRR_NUM FROM CRR"
                    + " WHERE CRR_NUM = :CRR_NUM");
            ns.setString("CRR_NUM", strReceiptNum);
            RecordSetHelper.loadFromResultSet(ns
                    .executeQuery(), rsCrrRev);

            boolean bRev = BoolStr.getBoolean(rsCrrRev.getRecord(0).getField(
                    "IS_REV").getString());
            String strOrgReceiptNum = rsCrrRev.getRecord(0).getField(
                    "ORG_CRR_NUM").getString();

            if (bRev) {
                // Expects REVERSED = T on the original. If it is already F, the uncheck fails and
                // rolls back.
                ns.prepare("UPDATE CRR SET REVERSED = :NEW_REVERSED"
                        + " WHERE CRR_NUM = :CRR_NUM AND REVERSED = :REVERSED");
                ns.setString("CRR_NUM", strOrgReceiptNum);
                ns.setString("REVERSED", "T");
                ns.setString("NEW_REVERSED", "F");

                // Reports with the "cannot be checked" sentence, the same one check() uses.
                if (ns.executeUpdate() == 0) {
                    throw new IllogicException(MessageFormat.format(DataModel
                            .getDefault().getSentence(
                                    "MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel
                            .getDefault().getCaption("CRR"),
                            strOrgReceiptNum));
                }

                // Loaded after REVERSED went back to F, so each dispatch sees the original in its
                // unreversed state.
                RecordSet rsCrrRev_Rev = new RecordSet();
                ns.prepare("SELECT * FROM CRR WHERE CRR_NUM = :CRR_NUM");
                ns.setString("CRR_NUM", strOrgReceiptNum);
                RecordSetHelper.loadFromResultSet(ns
                        .executeQuery(), rsCrrRev_Rev);

                ns.prepare("SELECT SRC_DOC_TYPE, SRC_DOC_NUM FROM CRR_DOC"
                        + " WHERE CRR_NUM = :CRR_NUM ");
                ns.setString("CRR_NUM", strOrgReceiptNum);
                // All lines are loaded before the first dispatch call.
                RecordSet rsCrrRevDetail = new RecordSet();
                RecordSetHelper.loadFromResultSet(ns
                        .executeQuery(), rsCrrRevDetail);

                CustomerDeliveryOrderHome cdoHome = WaiterFactory
                        .getWaiter(CustomerDeliveryOrderHome.class);
                CustomerInvoiceHome civHome = WaiterFactory
                        .getWaiter(CustomerInvoiceHome.class);

                for (int i = 0; i < rsCrrRevDetail.recordCount(); i++) {
                    String txtSrcDocType = rsCrrRevDetail.getRecord(i).getField(
                            "SRC_DOC_TYPE").getString();
                    if (txtSrcDocType == null) {
                        continue;
                    }
                    if (txtSrcDocType.equals("CDO")) {
                        // dispatch re-applies, for the same documents, what check() reversed, in
                        // the order the lines were returned.
                        if (!cdoHome.dispatch(rsCrrRevDetail.getRecord(i)
                                .getField("SRC_DOC_NUM").getString(),
                                rsCrrRev_Rev, vhMessage)) {
                            throw new Exception(vhMessage.value);
                        }
                    } else if (txtSrcDocType.equals("CIV")) {
                        if (!civHome.dispatch(rsCrrRevDetail.getRecord(i)
                                .getField("SRC_DOC_NUM").getString(),
                                rsCrrRev_Rev, vhMessage)) {
                            throw new Exception(vhMessage.value);
                        }
                    }
                }

            }

            ns.close();

            // Checked after all dispatches, so a refusal undoes them through setRollback.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                    .validate(null, "COURIER_RECEIPT_UNCHECK",
                            Global.UNKNOWN_ID, vhMessage)) {
                throw new Exception(vhMessage.value);
            }

            WedgeManager.run(CourierReceiptWaiter.class.getName() + ".uncheck",
                    key);

            // audit for uncheck process
            Object[] audiArgs = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), strReceiptNum };

            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(
                            (BigDecimal) WaiterFactory.getSession()
                                    .getContext().getTopic("OWNER_ID"),
                            "COURIER_RECEIPT_UNCHECK",
                            audiArgs);

            return vhResult == null ? true
                    : WaiterFactory.getWaiter(CourierReceiptHome.class).get(
                            key, vhResult, vhMessage);
        } catch (Exception e) {
            ExceptionFormat.format(e, vhMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves CK to PK and marks the receipt effective. For each delivery-order line it settles the
     * matching stock bill: it fixes line quantities and values, requires at least one non-zero
     * quantity, then takes the goods away and dispatches the order. Invoice lines are only
     * dispatched.
     */
    public boolean pack(Object key, VariantHolder<Object> vhResult,
            VariantHolder<String> vhMessage) {
        try {
            String strReceiptNum = (String) key;
            SysInformationHome sysInformationHome = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            // Server time stamps PCK_TIME.
            Date now = sysInformationHome.now();

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // $IIF$ keeps a packer that is already recorded and writes the session user only when
            // PCKR_ID is null, while PCK_TIME is overwritten on every pack. unpack() clears
            // PCKR_ID, so a repack stamps the current user again.
            ns
                    .prepare("UPDATE CRR SET PROGRESS = :NEW_PROGRESS,"
                            + " EFFECTIVE = :NEW_EFFECTIVE,"
                            + "PCKR_ID = $IIF$(PCKR_ID IS NULL, :PCKR_ID, PCKR_ID), PCK_TIME = :PCK_TIME"
                            + " WHERE CRR_NUM = :CRR_NUM AND PROGRESS = :PROGRESS"
                            + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setString("CRR_NUM", strReceiptNum);
            ns.setString("PROGRESS", "CK");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "PK");
            ns.setString("NEW_EFFECTIVE", "T");

            ns.setBigDecimal("PCKR_ID",(BigDecimal) WaiterFactory
                    .getSession().getContext().getTopic("USER_ID"));
            
            ns.setTimestamp("PCK_TIME",new Timestamp(now.getTime()));

            // The pack texts come from this class's resource bundle, not from DataModel sentences.
            // The receipt number is their only argument.
            if (ns.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(resourceBundle
                        .getString("MSG_CRR_CANNOT_PACKED"), strReceiptNum));
            }

            // privilege validate of pack
            if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                    .validate(null, "COURIER_RECEIPT_PACK",
                            Global.UNKNOWN_ID, vhMessage)) {
                throw new Exception(vhMessage.value);
            }

            // Loaded after the update, so the dispatch calls see PROGRESS PK and EFFECTIVE T.
            RecordSet rsCrrRev = new RecordSet();
            ns.prepare("SELECT * FROM CRR WHERE CRR_NUM = :CRR_NUM");
            ns.setString("CRR_NUM", strReceiptNum);
            RecordSetHelper.loadFromResultSet(ns
                    .executeQuery(), rsCrrRev);

            RecordSet rsCrrRevDetail = new RecordSet();
            ns.prepare("SELECT SRC_DOC_TYPE, SRC_DOC_NUM FROM CRR_DOC"
                    + " WHERE CRR_NUM = :CRR_NUM ");
            ns.setString("CRR_NUM", strReceiptNum);
            RecordSetHelper.loadFromResultSet(ns
                    .executeQuery(), rsCrrRevDetail);

            CustomerDeliveryOrderHome cdoHome = WaiterFactory
                    .getWaiter(CustomerDeliveryOrderHome.class);
            CustomerInvoiceHome civHome = WaiterFactory
                    .getWaiter(CustomerInvoiceHome.class);

            // Separate statements are used for the bill queries and the delivery-order queries.
            // Each value is copied out of a result set before its statement is prepared again.
            NamedStatement nsStb = new NamedStatement(TxUnit.getConnection());
            NamedStatement nsDeliveryOrder = new NamedStatement(TxUnit
                    .getConnection());

            String txtSql;
            // A line whose type is null or is neither CDO nor CIV falls through both branches and
            // is ignored.
            for (int i = 0; i < rsCrrRevDetail.recordCount(); i++) {
                String txtSrcDocType = rsCrrRevDetail.getRecord(i).getField(
                        "SRC_DOC_TYPE").getString();

                if (txtSrcDocType != null
                        && txtSrcDocType.equals("CDO")) {

                    String strCdoNum = rsCrrRevDetail.getRecord(i).getField(
                            "SRC_DOC_NUM").getString();

                    // 1, check if exist ACTIVE STB
                    nsStb
                            .prepare("SELECT MAX(A.UNIT_ID) AS UNIT_ID, MAX(A.STB_NUM) AS STB_NUM"
                                    + " FROM STB A"
                                    + " INNER JOIN STB_DOC B"
                                    + " ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)"
                                    + " WHERE B.SRC_DOC_TYPE = :SRC_DOC_TYPE"
                                    + " AND B.SRC_DOC_NUM = :SRC_DOC_NUM"
                                    + " AND A.CANCELLED = :CANCELLED ");
                    // MAX picks one bill when several uncancelled bills list the order. For bill
                    // numbers STB-0007 and STB-0012, compared as text, it takes STB-0012. The unit
                    // id is taken by its own MAX.
                    nsStb.setString("SRC_DOC_TYPE","CDO");
                    nsStb.setString("SRC_DOC_NUM",strCdoNum);
                    nsStb.setString("CANCELLED","F");

                    ResultSet rsStb = nsStb.executeQuery();
                    if (!rsStb.next()) {
                        throw new Exception(MessageFormat.format(resourceBundle
                                .getString("MSG_CRR_CANNOT_PACKED"), strReceiptNum));
                    }

                    // Both values are copied out before nsStb is prepared again, which replaces
                    // this result.
                    String strStbNum = rsStb.getString("STB_NUM");
                    BigDecimal bgUnitId = rsStb.getBigDecimal("UNIT_ID");

                    // 2, check CLN_RCK_REQD,PICK_REQD of relative GDN/WAREH
                    // 2.1 Get PICK_REQD of relative GDN
                    // 2.2 Get CLN_RCK_REQD of relative WAREH
                    nsStb
                            .prepare("SELECT A1.PICK_REQD, B.CLN_RCK_REQD FROM "
                                    + "((STB A"
                                    + " INNER JOIN GDN A1"
                                    + " ON (A.UNIT_ID = A1.UNIT_ID AND A.STB_NUM = A1.GDN_NUM))"
                                    + " LEFT OUTER JOIN WAREH B"
                                    + " ON (A.WAREH_ID = B.WAREH_ID)) "
                                    + "WHERE A.UNIT_ID = :UNIT_ID"
                                    + " AND A.STB_NUM = :STB_NUM");
                    // PICK_REQD comes from the goods-delivery note whose number equals the bill
                    // number. CLN_RCK_REQD comes from the bill's warehouse through an outer join,
                    // so a bill without a warehouse row gives a null flag.
                    nsStb.setString("STB_NUM",strStbNum);
                    nsStb.setBigDecimal("UNIT_ID",bgUnitId);

                    ResultSet rsStbWarehPgdn = nsStb.executeQuery();
                    // Both flags stay empty when the query returns no row.
                    String strCleanRollingRequired = "";
                    String strPickRequired = "";

                    if (rsStbWarehPgdn.next()) {
                        strCleanRollingRequired = rsStbWarehPgdn
                                .getString("CLN_RCK_REQD");
                        strPickRequired = rsStbWarehPgdn
                                .getString("PICK_REQD");
                    }

                    // 3, Update STB_DOC_DTL: rack quantity if clean and rolling required,
                    // collected quantity if pick required, else only the value
                    String txtDetailRowUdtStm = "";
                    // Clean-rack takes precedence over picking. For example, RCK_QTY 3 at
                    // FNL_PRICE 12.50 gives QTY 3 and VAL 37.50, whatever CLT_QTY holds. With
                    // neither flag set, QTY is kept and only VAL is recomputed.
                    if (BoolStr.getBoolean(strCleanRollingRequired)) {
                        txtDetailRowUdtStm = "QTY = RCK_QTY, VAL = RCK_QTY * FNL_PRICE ";
                    } else if (BoolStr.getBoolean(strPickRequired)) {
                        txtDetailRowUdtStm = "QTY = CLT_QTY, VAL = CLT_QTY * FNL_PRICE ";
                    } else {
                        txtDetailRowUdtStm = "VAL = QTY * FNL_PRICE ";
                    }

                    // The SET text is chosen above and concatenated into the SQL, while the row
                    // filter is bound through parameters.
                    txtSql = "UPDATE STB_DOC_DTL SET " + txtDetailRowUdtStm
                            + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND "
                            + "SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM";
                    nsStb.prepare(txtSql);
                    nsStb.setBigDecimal("UNIT_ID",bgUnitId);
                    nsStb.setString("STB_NUM",strStbNum);
                    nsStb.setString("SRC_DOC_TYPE","CDO");
                    // SRC_DOC_UNIT_ID is bound to the bill's unit id, so only lines whose source
                    // unit equals the bill's unit are updated and counted.
                    nsStb.setBigDecimal("SRC_DOC_UNIT_ID",bgUnitId);
                    nsStb.setString("SRC_DOC_NUM",strCdoNum);
                    nsStb.executeUpdate();

                    // 3.2 Test if exist QTY not equal 0
                    txtSql = "SELECT COUNT(*) AS CNT FROM STB_DOC_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND "
                            + "SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM"
                            + " AND QTY <> 0";
                    // Counts with the same filter as the update, so it sees exactly the lines that
                    // were just recalculated.
                    nsStb.prepare(txtSql);
                    nsStb.setBigDecimal("UNIT_ID",bgUnitId);
                    nsStb.setString("STB_NUM",strStbNum);
                    nsStb.setString("SRC_DOC_TYPE","CDO");
                    nsStb.setBigDecimal("SRC_DOC_UNIT_ID",bgUnitId);
                    nsStb.setString("SRC_DOC_NUM",strCdoNum);

                    ResultSet rsStb_Dlt_Qty_Cnt = nsStb.executeQuery();
                    int iCnt = 0;
                    if (rsStb_Dlt_Qty_Cnt.next()) {
                        iCnt = rsStb_Dlt_Qty_Cnt.getInt("CNT");
                    }
                    rsStb_Dlt_Qty_Cnt.close();
                    // A bill whose lines for this order all ended at zero quantity stops the pack.
                    if (iCnt == 0) {
                        throw new Exception(
                                resourceBundle
                                        .getString("MSG_QTY_IN_CRR_CANNOT_BE_EMPTY"));
                    }

                    // 4, Takeaway
                    RecordSet rsStbDltCdo = new RecordSet();
                    // Value is recomputed from the delivery order's final price per product, not
                    // read from STB_DOC_DTL.VAL. Lines ordered by product class and product.
                    nsDeliveryOrder
                            .prepare("SELECT B.PROD_CLS_ID, A.PROD_ID, C.STK_ADOPTED, A.QTY, (A.QTY * D.FNL_PRICE) AS VAL FROM "
                                    + "(((STB_DOC_DTL A "
                                    + " INNER JOIN (SELECT 'CDO' AS DOC_TYPE, A.PROD_ID, A.FNL_PRICE, B.DELIV_UNIT_ID, B.CDO_NUM "
                                    + "FROM (CDO_DTL A INNER JOIN CDO B ON (A.CDO_NUM = B.CDO_NUM))"
                                    + " WHERE B.CDO_NUM = :CDO_NUM"
                                    + ")D ON (A.SRC_DOC_TYPE = D.DOC_TYPE AND A.SRC_DOC_UNIT_ID = D.DELIV_UNIT_ID AND A.SRC_DOC_NUM = D.CDO_NUM AND A.PROD_ID = D.PROD_ID)) "
                                    + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))"
                                    + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                                    + "WHERE A.UNIT_ID = :UNIT_ID"
                                    + " AND A.STB_NUM = :STB_NUM AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE"
                                    + " AND A.SRC_DOC_NUM = :SRC_DOC_NUM ORDER BY B.PROD_CLS_ID, A.PROD_ID");

                    // Derived table D lists the order's lines with their final price and
                    // delivering unit. A bill line joins only when type, unit, order number and
                    // product all match, so bill lines without a matching order line drop out of
                    // the takeaway. For example, QTY 4 at FNL_PRICE 2.50 gives VAL 10.00.
                    nsDeliveryOrder.setBigDecimal("UNIT_ID",bgUnitId);
                    nsDeliveryOrder.setString("STB_NUM",strStbNum);
                    nsDeliveryOrder.setString("SRC_DOC_TYPE","CDO");
                    nsDeliveryOrder.setString("SRC_DOC_NUM",strCdoNum);
                    // CDO_NUM filters inside D, and SRC_DOC_NUM filters the bill lines. Both carry
                    // the same order number.
                    nsDeliveryOrder.setString("CDO_NUM",strCdoNum);
                    RecordSetHelper.loadFromResultSet(nsDeliveryOrder.executeQuery(),
                            rsStbDltCdo);

                    // UID details for takeaway
                    RecordSet rsStbUidCdo = new RecordSet();
                    // UID lines are filtered by bill number and source only, without a unit id,
                    // and are ordered by UID.
                    nsDeliveryOrder
                            .prepare("SELECT PROD_UID, PROD_ID, QTY FROM STB_DOC_UID A "
                                    + " WHERE A.STB_NUM = :STB_NUM"
                                    + " AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.SRC_DOC_NUM = :SRC_DOC_NUM"
                                    + " ORDER BY  A.PROD_UID");
                    nsDeliveryOrder.setString("STB_NUM",strStbNum);
                    nsDeliveryOrder.setString("SRC_DOC_TYPE","CDO");
                    nsDeliveryOrder.setString("SRC_DOC_NUM",strCdoNum);

                    RecordSetHelper.loadFromResultSet(nsDeliveryOrder.executeQuery(),
                            rsStbUidCdo);

                    // Takeaway must precede dispatch for each delivery order. Either failing
                    // aborts the whole pack.
                    if (!cdoHome.takeAway(strCdoNum,
                            new RecordSet[] { rsStbDltCdo, rsStbUidCdo },
                            vhMessage)) {
                        throw new Exception(vhMessage.value);
                    }

                    // 5, Dispatch
                    if (!cdoHome.dispatch(strCdoNum, rsCrrRev,
                            vhMessage)) {
                        throw new Exception(vhMessage.value);
                    }

                } else if (txtSrcDocType != null
                        && txtSrcDocType.equals("CIV")) {
                    // Invoice lines have no stock-bill step. They are only dispatched, with the
                    // same receipt header.
                    if (!civHome.dispatch(rsCrrRevDetail.getRecord(i)
                            .getField("SRC_DOC_NUM").getString(),
                            rsCrrRev, vhMessage)) {
                        throw new Exception(vhMessage.value);
                    }
                }
            }

            ns.close();
            nsStb.close();
            nsDeliveryOrder.close();

            // audit for pack process
            Object[] audiArgs = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), strReceiptNum };

            // Here the audit entry is written before the hooks run, which is the reverse of the
            // order in check().
            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(
                            (BigDecimal) WaiterFactory.getSession().getContext().
                                    getTopic("OWNER_ID"),
                            "COURIER_RECEIPT_PACK",
                            audiArgs);

            WedgeManager.run(CourierReceiptWaiter.class.getName() + ".pack",
                    key);

            return vhResult == null ? true
                    : WaiterFactory
                            .getWaiter(CourierReceiptHome.class).get(key,
                            vhResult, vhMessage);
        } catch (Exception e) {
            ExceptionFormat.format(e, vhMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Inverse of pack(): PK back to CK, not effective, clearing the packer. It reverse-dispatches
     * each delivery order and returns its goods, and reverse-dispatches invoices. Quantities set
     * by pack are left as they are.
     */
    public boolean unpack(Object key, VariantHolder<Object> vhResult,
            VariantHolder<String> vhMessage) {
        try {
            String strReceiptNum = (String) key;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            ns
                    .prepare("UPDATE CRR SET PROGRESS = :NEW_PROGRESS,"
                            + " EFFECTIVE = :NEW_EFFECTIVE,"
                            + "PCKR_ID = NULL, PCK_TIME = NULL"
                            + " WHERE CRR_NUM = :CRR_NUM AND PROGRESS = :PROGRESS"
                            + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setString("CRR_NUM", strReceiptNum);
            ns.setString("PROGRESS", "PK");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "CK");
            ns.setString("NEW_EFFECTIVE", "F");

            // Zero means the receipt is not packed, or is suspended or cancelled.
            if (ns.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(resourceBundle
                        .getString("MSG_CRR_CANNOT_UNPACKED"), strReceiptNum));
            }

            // privilege validate of unpack
            if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                    .validate(null, "COURIER_RECEIPT_UNPACK",
                            Global.UNKNOWN_ID, vhMessage)) {
                throw new Exception(vhMessage.value);
            }

            // Loaded after the update, so reverse dispatch sees PROGRESS CK and EFFECTIVE F.
            RecordSet rsCrrRev = new RecordSet();
            ns.prepare("SELECT * FROM CRR WHERE CRR_NUM = :CRR_NUM");
            ns.setString("CRR_NUM", strReceiptNum);
            RecordSetHelper.loadFromResultSet(ns
                    .executeQuery(), rsCrrRev);

            RecordSet rsCrrRevDetail = new RecordSet();
            ns.prepare("SELECT SRC_DOC_TYPE, SRC_DOC_NUM FROM CRR_DOC"
                    + " WHERE CRR_NUM = :CRR_NUM ");
            ns.setString("CRR_NUM", strReceiptNum);
            RecordSetHelper.loadFromResultSet(ns
                    .executeQuery(), rsCrrRevDetail);

            CustomerDeliveryOrderHome cdoHome = WaiterFactory
                    .getWaiter(CustomerDeliveryOrderHome.class);
            CustomerInvoiceHome civHome = WaiterFactory
                    .getWaiter(CustomerInvoiceHome.class);

            NamedStatement nsStb = new NamedStatement(TxUnit.getConnection());
            NamedStatement nsDeliveryOrder = new NamedStatement(TxUnit
                    .getConnection());

            for (int i = 0; i < rsCrrRevDetail.recordCount(); i++) {
                String txtSrcDocType = rsCrrRevDetail.getRecord(i).getField(
                        "SRC_DOC_TYPE").getString();

                // For each delivery order, unpack undoes pack() in reverse order. pack took the
                // goods away and then dispatched, so here the dispatch is reversed first and the
                // takeaway second.
                if (txtSrcDocType != null
                        && txtSrcDocType.equals("CDO")) {

                    String strCdoNum = rsCrrRevDetail.getRecord(i).getField(
                            "SRC_DOC_NUM").getString();

                    // Selects the bill the same way pack() does, by MAX over active bills. This
                    // keeps both directions on the same bill.
                    nsStb
                            .prepare("SELECT MAX(A.STB_NUM) AS STB_NUM FROM STB A "
                                    + "INNER JOIN STB_DOC B ON "
                                    + "(A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)"
                                    + " WHERE B.SRC_DOC_TYPE = :SRC_DOC_TYPE "
                                    + " AND B.SRC_DOC_NUM = :SRC_DOC_NUM"
                                    + " AND A.CANCELLED = :CANCELLED ");
                    nsStb.setString("SRC_DOC_TYPE","CDO");
                    nsStb.setString("SRC_DOC_NUM",strCdoNum);
                    nsStb.setString("CANCELLED","F");

                    ResultSet rsStb = nsStb.executeQuery();
                    if (!rsStb.next()) {
                        throw new Exception(MessageFormat.format(resourceBundle
                                .getString("MSG_CRR_CANNOT_PACKED"), strReceiptNum));
                    }

                    // Only the bill number is read. The queries below filter bill lines without
                    // the unit id.
                    String strStbNum = rsStb.getString("STB_NUM");

                    // 1, load details for the reverse takeaway
                    RecordSet rsStbDltCdo = new RecordSet();
                    // Uses the stored VAL, which pack() already recalculated, so the reversal
                    // mirrors the amounts taken away.
                    nsDeliveryOrder
                            .prepare("SELECT B.PROD_CLS_ID, A.PROD_ID, C.STK_ADOPTED, A.QTY, A.VAL FROM "
                                    + "((STB_DOC_DTL A "
                                    + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))"
                                    + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                                    + "WHERE A.STB_NUM = :STB_NUM AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE"
                                    + " AND A.SRC_DOC_NUM = :SRC_DOC_NUM ORDER BY B.PROD_CLS_ID, A.PROD_ID");

                    nsDeliveryOrder.setString("STB_NUM",strStbNum);
                    nsDeliveryOrder.setString("SRC_DOC_TYPE","CDO");
                    nsDeliveryOrder.setString("SRC_DOC_NUM",strCdoNum);
                    RecordSetHelper.loadFromResultSet(nsDeliveryOrder.executeQuery(),
                            rsStbDltCdo);

                    // UID details for the reverse takeaway
                    RecordSet rsStbUidCdo = new RecordSet();
                    nsDeliveryOrder
                            .prepare("SELECT PROD_UID, PROD_ID, QTY FROM STB_DOC_UID A "
                                    + " WHERE A.STB_NUM = :STB_NUM"
                                    + " AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.SRC_DOC_NUM = :SRC_DOC_NUM"
                                    + " ORDER BY  A.PROD_UID");

                    nsDeliveryOrder.setString("STB_NUM",strStbNum);
                    nsDeliveryOrder.setString("SRC_DOC_TYPE","CDO");
                    nsDeliveryOrder.setString("SRC_DOC_NUM",strCdoNum);
                    RecordSetHelper.loadFromResultSet(nsDeliveryOrder.executeQuery(),
                            rsStbUidCdo);

                    // reverse dispatch comes before reverse takeaway
                    // 2, reverse dispatch of CDO
                    if (!cdoHome.reverseDispatch(strCdoNum, rsCrrRev,
                            vhMessage)) {
                        throw new Exception(vhMessage.value);
                    }

                    // 3, reverse takeaway
                    if (!cdoHome.reverseTakeAway(strCdoNum,  new RecordSet[] { rsStbDltCdo, rsStbUidCdo },  
                            vhMessage)) { 
                        // A refusal from either call aborts the unpack and rolls back the step
                        // along with every order handled earlier in the loop.
                        throw new Exception(vhMessage.value);
                    }

                } else if (txtSrcDocType != null
                        && txtSrcDocType.equals("CIV")) {
                    // Invoices are only reverse-dispatched, matching pack(), which only dispatched
                    // them.
                    if (!civHome.reverseDispatch(rsCrrRevDetail.getRecord(i)
                            .getField("SRC_DOC_NUM").getString(),
                            rsCrrRev, vhMessage)) {
                        throw new Exception(vhMessage.value);
                    }
                }
            }

            ns.close();
            nsStb.close();
            nsDeliveryOrder.close();

            // Here the hooks run before the audit, the same order as in check().
            WedgeManager.run(CourierReceiptWaiter.class.getName() + ".unpack",
                    key);

            Object[] audiArgs = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), strReceiptNum };

            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(
                            (BigDecimal) WaiterFactory.getSession()
                                    .getContext().getTopic("OWNER_ID"),
                            "COURIER_RECEIPT_UNPACK",
                            audiArgs);

            return vhResult == null ? true
                    : WaiterFactory.getWaiter(CourierReceiptHome.class).get(
                            key, vhResult, vhMessage);
        } catch (Exception e) {
            ExceptionFormat.format(e, vhMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Consigns the receipt and informs the external systems of the related
     * customer orders.
     */
    public boolean consign(Object key, VariantHolder<Object> vhResult,
            VariantHolder<String> vhMessage) {
        try {
            String strReceiptNum = (String) key;
            SysInformationHome sysInformationHome = WaiterFactory
            .getWaiter(SysInformationHome.class);
			// Server time stamps CNSN_TIME.
			Date now = sysInformationHome.now();
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
          
			// $IIF$ keeps a consigner that is already recorded and fills in the session user only
			// when CNGNR_ID is null. CNSN_TIME is overwritten on every consign.
			ns.prepare("UPDATE CRR SET PROGRESS = :NEW_PROGRESS,"
							+ " EFFECTIVE = :NEW_EFFECTIVE,"
							+ "CNGNR_ID = $IIF$(CNGNR_ID IS NULL, :CNGNR_ID, CNGNR_ID), CNSN_TIME = :CNSN_TIME"
							+ " WHERE CRR_NUM = :CRR_NUM AND PROGRESS = :PROGRESS"
							+ " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setString("CRR_NUM", strReceiptNum);
			ns.setString("PROGRESS", "PK");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_PROGRESS", "CS");
			ns.setString("NEW_EFFECTIVE", "T");
			ns.setBigDecimal("CNGNR_ID", (BigDecimal) WaiterFactory
             .getSession().getContext().getTopic("USER_ID"));
			ns.setTimestamp("CNSN_TIME", new Timestamp(now.getTime()));

			// Zero means the receipt is not packed, or is suspended or cancelled.
			if (ns.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(resourceBundle
						.getString("MSG_CRR_CANNOT_CONSIGNED"), strReceiptNum));
			}

			// privilege validate of consign
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "COURIER_RECEIPT_CONSIGN", Global.UNKNOWN_ID,
									vhMessage)) {
				throw new Exception(vhMessage.value);
			}
		
		
           StringBuffer sb = new StringBuffer();
           // Only delivery-order lines of a receipt with a tracking number, whose customer order
           // carries both an external system and an external order number, produce rows. A receipt
           // without a tracking number informs nobody.
           sb.append("SELECT A.UNIT_ID")
               .append(", A.CRR_NUM")
               .append(", C.CDO_NUM, D.CUO_NUM, D.SHOP_ID, D.EX_SYS_ID, D.EX_CUO_NUM")
               .append(", A.FWDR_ID, I.UNIT_NUM AS FWDR_NUM, J.UNIT_NAME AS FWDR_NAME")
               .append(", A.TRK_NUM")
               .append(" FROM (((((CRR A")
               .append(" INNER JOIN CRR_DOC B ON (A.CRR_NUM = B.CRR_NUM))")
               .append(" LEFT OUTER JOIN SYS_UNIT_OWNER I ON (A.FWDR_ID = I.UNIT_ID AND A.UNIT_ID = I.OWNER_ID))")
               .append(" LEFT OUTER JOIN SYS_UNIT J ON (A.FWDR_ID = J.UNIT_ID))")
               .append(" LEFT OUTER JOIN CDO C ON (B.SRC_DOC_NUM = C.CDO_NUM))")
               .append(" LEFT OUTER JOIN CUO D ON (C.CUO_NUM = D.CUO_NUM))")
               .append(" WHERE A.CRR_NUM = :CRR_NUM")
               .append(" AND A.SUSPENDED = :SUSPENDED AND A.CANCELLED = :CANCELLED")
               .append(" AND A.TRK_NUM IS NOT NULL AND B.SRC_DOC_TYPE = :SRC_DOC_TYPE AND D.EX_SYS_ID IS NOT NULL AND D.EX_CUO_NUM IS NOT NULL ");

           // The query tests SUSPENDED and CANCELLED again, which the update above already
           // required.
           ns.prepare(sb.toString());
           ns.setString("CRR_NUM", strReceiptNum);
           ns.setString("SUSPENDED", "F");
           ns.setString("CANCELLED", "F");
           ns.setString("SRC_DOC_TYPE", "CDO");
           
           // Holds one row per delivery-order line that passes the filters. A receipt with two
           // orders from the same customer order produces two rows and two notifications.
           RecordSet rsConsign = new RecordSet();        
           RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsConsign);
           
           // Gateways are cached by external system id, for this call only.
           HashMap<String, ExSysGateway> hmExSysGateway = new HashMap<String, ExSysGateway>();
           String txtExSysId;
           ExSysGateway es;
           
           // Rows are handled in the order the query returns them, and a failure stops at that
           // row.
           for (int i = 0; i < rsConsign.recordCount(); i++) {
               Record r = rsConsign.getRecord(i);
               
               txtExSysId = r.getField("EX_SYS_ID").getString();
               es = null;
               
               // Each gateway is looked up once per call. A failed lookup is stored as null, so it
               // is not retried and its orders are skipped without error.
               if (hmExSysGateway.containsKey(txtExSysId)) {
                   es = hmExSysGateway.get(txtExSysId);
               } else {
                   try {
                       // A lookup that throws leaves es null, and the exception is not reported.
                       es = ExSysGatewayFactory.getDevice(txtExSysId);
                   } catch (Exception ee) {
                   }
                   hmExSysGateway.put(txtExSysId, es);
               }
               
               if (es == null) {
                   continue;
               }
               
               VariantHolder vhC = new VariantHolder();
               // Each notification carries the receipt, the delivery order, the customer order,
               // the shop, the forwarder and the tracking number, keyed by the query's column
               // names.
               HashMap<String, Object> hmA = new HashMap<String, Object>();
               hmA.put("UNIT_ID", r.getField("UNIT_ID").getNumber());
               hmA.put("CRR_NUM", r.getField("CRR_NUM").getString());
               hmA.put("CDO_NUM", r.getField("CDO_NUM").getString());
               hmA.put("CUO_NUM", r.getField("CUO_NUM").getString());
               hmA.put("SHOP_ID", r.getField("SHOP_ID").getNumber());
               hmA.put("EX_SYS_ID", txtExSysId);
               hmA.put("EX_CUO_NUM", r.getField("EX_CUO_NUM").getString());
               hmA.put("FWDR_ID", r.getField("FWDR_ID").getNumber());
               hmA.put("FWDR_NUM", r.getField("FWDR_NUM").getString());
               hmA.put("FWDR_NAME", r.getField("FWDR_NAME").getString());
               hmA.put("TRK_NUM", r.getField("TRK_NUM").getString());
               
               // A refused notification aborts and rolls back the consign. Systems already
               // informed in earlier iterations are not told of the rollback.
               if (!es.informOrder(hmA, vhC, vhMessage)) {
                   throw new Exception(vhMessage.value);
               }
           }

            // Hooks and the audit run only after every reachable gateway has accepted its orders.
            WedgeManager.run(CourierReceiptWaiter.class.getName() + ".consign",key);
            Object[] audiArgs = new Object[] {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), strReceiptNum };
            WaiterFactory.getWaiter(SysAuditHome.class).audit(
                            (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"),"COURIER_RECEIPT_CONSIGN",audiArgs);
            return vhResult == null ? true: WaiterFactory.getWaiter(CourierReceiptHome.class).get(key, vhResult, vhMessage);
        } catch (Exception e) {
            ExceptionFormat.format(e, vhMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves CS back to PK, not effective, clearing the consigner. External systems are not
     * informed.
     */
    public boolean unconsign(Object key, VariantHolder<Object> vhResult,
            VariantHolder<String> vhMessage) {
        try {
            String strReceiptNum = (String) key;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns
                    .prepare("UPDATE CRR SET PROGRESS = :NEW_PROGRESS,"
                            + " EFFECTIVE = :NEW_EFFECTIVE,"
                            + "CNGNR_ID = NULL, CNSN_TIME = NULL"
                            + " WHERE CRR_NUM = :CRR_NUM AND PROGRESS = :PROGRESS"
                            + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setString("CRR_NUM", strReceiptNum);
            ns.setString("PROGRESS", "CS");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "PK");
            ns.setString("NEW_EFFECTIVE", "F");

            // Zero means the receipt is not consigned, or is suspended or cancelled. suspend()
            // refuses CS receipts, so no consigned receipt is suspended through this class.
            if (ns.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(resourceBundle
                        .getString("MSG_CRR_CANNOT_UNCONSIGNED"), strReceiptNum));
            }

            // privilege validate of unconsign
            if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                    .validate(null, "COURIER_RECEIPT_UNCONSIGN",
                            Global.UNKNOWN_ID, vhMessage)) {
                throw new Exception(vhMessage.value);
            }

            WedgeManager.run(CourierReceiptWaiter.class.getName() + ".unconsign",key);
            Object[] audiArgs = new Object[] {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), strReceiptNum };
            WaiterFactory.getWaiter(SysAuditHome.class).audit(
                            (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"),
                            "COURIER_RECEIPT_UNCONSIGN",
                            audiArgs);

            return vhResult == null ? true: WaiterFactory.getWaiter(CourierReceiptHome.class).get(
                            key, vhResult, vhMessage);
        } catch (Exception e) {
            ExceptionFormat.format(e, vhMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Sets SUSPENDED to T and audits the step. Unlike most step methods, it runs no WedgeManager
     * hook.
     */
    public boolean suspend(Object key, VariantHolder<Object> vhResult,
            VariantHolder<String> vhMessage) {
        try {
            String strReceiptNum = (String) key;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // A receipt may be suspended at any progress except CS. Every state method requires
            // SUSPENDED = F, so a suspended receipt is frozen until resume().
            ns.prepare("UPDATE CRR SET SUSPENDED = :NEW_SUSPENDED"
                    + " WHERE CRR_NUM = :CRR_NUM AND PROGRESS <> :PROGRESS"
                    + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setString("CRR_NUM", strReceiptNum);
            ns.setString("PROGRESS", "CS");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_SUSPENDED", "T");

            // Zero means the receipt is consigned, already suspended, cancelled or missing.
            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                        DataModel.getDefault().getCaption("CRR"), strReceiptNum));
            }

            // Checked after the flag change, so a refusal rolls the flag back.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                    .validate(null, "COURIER_RECEIPT_SUSPEND",
                            Global.UNKNOWN_ID, vhMessage)) {
                throw new Exception(vhMessage.value);
            }

            // audit for suspend process
            Object[] audiArgs = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), strReceiptNum };

            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(
                            (BigDecimal) WaiterFactory.getSession()
                                    .getContext().getTopic("OWNER_ID"),
                            "COURIER_RECEIPT_SUSPEND",
                            audiArgs);

            return vhResult == null ? true
                    : WaiterFactory.getWaiter(CourierReceiptHome.class).get(
                            key, vhResult, vhMessage);
        } catch (Exception e) {
            ExceptionFormat.format(e, vhMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Clears suspension regardless of progress. Cancelled receipts cannot be resumed.
     */
    public boolean resume(Object key, VariantHolder<Object> vhResult,
            VariantHolder<String> vhMessage) {
        try {
            String strReceiptNum = (String) key;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            ns.prepare("UPDATE CRR SET SUSPENDED = :NEW_SUSPENDED"
                    + " WHERE CRR_NUM = :CRR_NUM AND SUSPENDED = :SUSPENDED"
                    + " AND CANCELLED = :CANCELLED");
            ns.setString("CRR_NUM", strReceiptNum);
            ns.setString("SUSPENDED", "T");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_SUSPENDED", "F");

            // Zero means the receipt is not suspended, is cancelled or is missing. Like suspend(),
            // resume runs no WedgeManager hook.
            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                        DataModel.getDefault().getCaption("CRR"), strReceiptNum));
            }

            if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                    .validate(null, "COURIER_RECEIPT_RESUME",
                            Global.UNKNOWN_ID, vhMessage)) {
                throw new Exception(vhMessage.value);
            }

            // audit for resume process
            Object[] audiArgs = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), strReceiptNum };

            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(
                            (BigDecimal) WaiterFactory.getSession()
                                    .getContext().getTopic("OWNER_ID"),
                            "COURIER_RECEIPT_RESUME",
                            audiArgs);

            return vhResult == null ? true
                    : WaiterFactory.getWaiter(CourierReceiptHome.class).get(
                            key, vhResult, vhMessage);
        } catch (Exception e) {
            ExceptionFormat.format(e, vhMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Cancels a receipt in PG, CN or CK. Packed or consigned receipts must be unpacked first.
     * Cancellation has no inverse here, and a cancelled receipt no longer blocks its source
     * documents in confirm().
     */
    public boolean abolish(Object key, VariantHolder<Object> vhResult,
            VariantHolder<String> vhMessage) {
        try {
            String strReceiptNum = (String) key;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // A suspended receipt fails this guard, so it must be resumed before it can be
            // cancelled. Progress and all other fields keep their values.
            ns
                    .prepare("UPDATE CRR SET CANCELLED = :NEW_CANCELLED"
                            + " WHERE CRR_NUM = :CRR_NUM AND PROGRESS IN (:PROG_1, :PROG_2,:PROG_3)"
                            + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setString("CRR_NUM", strReceiptNum);
            ns.setString("PROG_1", "PG");
            ns.setString("PROG_2", "CN");
            ns.setString("PROG_3", "CK");
            
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_CANCELLED", "T");

            // Zero means the receipt is packed or consigned, suspended, already cancelled or
            // missing.
            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                        DataModel.getDefault().getCaption("CRR"), strReceiptNum));
            }

            if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                    .validate(null, "COURIER_RECEIPT_ABOLISH",
                            Global.UNKNOWN_ID, vhMessage)) {
                throw new Exception(vhMessage.value);
            }

            // Hooks receive the number of the cancelled receipt and run before the audit.
            WedgeManager.run(CourierReceiptWaiter.class.getName() + ".abolish",
                    key);

            // audit for abolish process
            Object[] audiArgs = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), strReceiptNum };

            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(
                            (BigDecimal) WaiterFactory.getSession()
                                    .getContext().getTopic("OWNER_ID"),
                            "COURIER_RECEIPT_ABOLISH",
                            audiArgs);

            return vhResult == null ? true
                    : WaiterFactory.getWaiter(CourierReceiptHome.class).get(
                            key, vhResult, vhMessage);
        } catch (Exception e) {
            ExceptionFormat.format(e, vhMessage);
            TxUnit.setRollback();

            return false;
        }
    }
}
