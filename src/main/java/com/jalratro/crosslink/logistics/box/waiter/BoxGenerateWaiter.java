/*
 * Lists source-document lines that still need boxes, and turns chosen lines into boxes. list
 * builds one SQL query whose inner derived table reads the header and the detail or BXI lines of a
 * PUC, SRC, IBC or CPE document. It left-joins the amount already held in boxes whose progress is
 * not UP, and it keeps only effective lines whose required amount exceeds that packed amount,
 * loading them into the caller's record set. generate takes such rows with a TASK_BOX amount
 * filled in and creates boxes through BoxHome: one box per TASK_BOX unit in BXI mode, or product
 * quantities packed and merged up to a box size otherwise. It can then confirm and pack each box
 * and, for purchases with the auto-box parameter on, attach it to an outbound SLC document. Both
 * methods report failure as false plus an errmsg text.
 */
package com.jalratro.crosslink.logistics.box.waiter;

import com.jalratro.crosslink.logistics.box.homeintf.BoxGenerateHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Holds no per-call state beyond the shared message bundle; every query runs on the connection
 * from TxUnit, the same unit whose rollback flag generate sets on failure.
 */
public class BoxGenerateWaiter
        implements BoxGenerateHome
{
    /**
     * The bundle is loaded once, when the class initializes, from a resource named after this
     * package plus ".Res"; if it cannot be found, class initialization fails. generate reads
     * MSG_STD_PACK_QTY_IS_INVALID from it.
     */
    private final static ResourceBundle messages = ResourceBundle
            .getBundle(
                    BoxGenerateWaiter.class
                            .getPackage()
                            .getName()
                            + ".Res");
    /**
     * @param criteria
     *            java.util.HashMap<String, ?>
     * @param options
     *            Object
     * @param records
     *            com.jalratro.econnect.dataformat.VariantHolder<Object>
     * @param errmsg
     *            com.jalratro.econnect.dataformat.VariantHolder<String>
     * @return boolean
     */
    public boolean list(Object criteria, Object options,
                        VariantHolder<Object> records,
                        VariantHolder<String> errmsg) {
        // Every failure in building or running the query lands in the catch below and becomes a
        // false return with errmsg filled. This includes a bad cast of a criteria value, a missing
        // SRC_DOC_TYPE and an unknown document type.
        try {
            // The cast is unchecked, so a map that holds values of the wrong type fails only at
            // the individual casts that follow.
            @SuppressWarnings("unchecked")
            HashMap<String, Object> columnMap = (HashMap<String, Object>) criteria;

            // The caller must place a RecordSet in records.value before the call; the query rows
            // are loaded into that object, and the holder itself is not reassigned.
            RecordSet deliveries = (RecordSet) records.value;

            // A null SRC_DOC_TYPE makes the first equals call below throw, and the catch turns
            // that into an error message.
            String srcDocType = (String) columnMap.get("SRC_DOC_TYPE");
            BigDecimal srcDocUnitId = (BigDecimal) columnMap
                    .get("SRC_DOC_UNIT_ID");
            // The session owner serves twice: as the default document unit, and as the unit whose
            // product-class settings pick the vendor in the F join.
            BigDecimal ownerId = (BigDecimal) WaiterFactory
                    .getSession().getContext()
                    .getTopic("OWNER_ID");

            // When no unit is given, the session owner is used. A value of zero or less disables
            // the unit filter at line 232.
            if (srcDocUnitId == null) {
                srcDocUnitId = ownerId;
            }

            // The raw string is kept because it is bound as the BXI_ENABLED parameter, while the
            // parsed flag decides which tables and columns the query uses.
            String bxiEnabled = (String) columnMap.get("BXI_ENABLED");
            boolean isBxiEnabled = BoolStr.getBoolean(bxiEnabled);

            // This maps the client-side column names to the qualified SQL expressions, for
            // filtering and sorting through composeSql.
            HashMap<String, String> mapping = new HashMap<String, String>();

            mapping.put("SRC_DOC_UNIT_ID", "A.SRC_DOC_UNIT_ID");
            mapping.put("SRC_DOC_NUM", "A.SRC_DOC_NUM");
            mapping.put("DOC_DATE", "A.DOC_DATE");
            mapping.put("COLOR_ID", "A.COLOR_ID");
            mapping.put("EDITION", "A.EDITION");
            mapping.put("EGN_STR", "A.EGN_STR");
            mapping.put("SAT_ID", "A.SAT_ID");
            mapping.put("UNIT_QTY", "A.UNIT_QTY");
            mapping.put("REQD_BOX", "A.REQD_BOX");
            mapping.put("RCV_BOX", "A.RCV_BOX");

            // Class code and name come from PROD_CLS, which the outer query joins as C, so these
            // keys refer to the outer aliases and not to the tables inside the derived A.
            mapping.put("PROD_CLS_ID", "A.PROD_CLS_ID");
            mapping.put("PROD_CLS_CODE", "C.PROD_CLS_CODE");

            mapping.put("ORD_TYPE", "A.ORD_TYPE");
            mapping.put("PROD_NAME", "C.PROD_NAME");
            // Vendor and delivery-unit names resolve through the outer SYS_UNIT and SYS_UNIT_OWNER
            // aliases, so a filter on them applies to the joined result.
            mapping.put("VENDER_NUM", "R.UNIT_NUM");
            mapping.put("VENDER_NAME", "G.UNIT_NAME");
            mapping.put("DELIV_UNIT_NUM", "D.UNIT_NUM");
            mapping.put("DELIV_UNIT_NAME", "E.UNIT_NAME");
            mapping.put("BXI_ENABLED", "B.BXI_ENABLED");

            // select holds the outer SELECT list and FROM clause, and where holds the filter
            // conditions; composeSql later combines them with the GROUP BY, the ordering and the
            // caller's options.
            StringBuilder select = new StringBuilder();
            StringBuilder where = new StringBuilder();
            StringBuilder srcSelect = new StringBuilder();
            StringBuilder srcFrom = new StringBuilder();
            // docField, dtlSelect and groupBy1 are filled by the BXI branch below. docField is
            // appended to both the outer SELECT and the GROUP BY, so it may hold only plain
            // columns.
            String docField = "";
            String dtlSelect = "";
            String groupBy1 = "";
            String groupBy2 = "";

            // Each source document type joins its own header, detail and BXI tables. Each one maps
            // its columns onto the shared names SRC_DOC_UNIT_ID, SRC_DOC_NUM, DELIV_UNIT_ID and so
            // on, so that the outer query can stay the same. Any other type is rejected.
            if (srcDocType.equals("PUC")) {
                // In every branch the derived table must expose the same column names in the same
                // roles, since the outer query refers to them only through alias A. For PUC, the
                // unit and number come from the PUC row, while dates, flags and the vendor as
                // delivery unit come from the linked PSC header. A line's own REQD_DATE wins over
                // the header's when it is not null.
                srcSelect
                        .append("A.UNIT_ID AS SRC_DOC_UNIT_ID, A.PUC_NUM AS SRC_DOC_NUM, B.DOC_DATE, B.EFFECTIVE, ");
                srcSelect
                        .append("B.BXI_ENABLED, B.VENDER_ID AS DELIV_UNIT_ID, $IIF$(C.REQD_DATE IS NOT NULL, C.REQD_DATE, B.REQD_DATE) AS REQD_DATE, ");
                srcSelect.append("B.ORD_TYPE, ");

                // In BXI mode C is the header's BXI table, whose lines carry class, color, edition
                // and EGN string directly. Otherwise C is the detail table, and PRODUCT D is
                // joined to derive those attributes from each product. Each join sits in its own
                // pair of parentheses, so the count of opening parentheses must match the joins.
                if (isBxiEnabled) {
                    srcFrom.append("((");
                    srcFrom.append("PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)");
                    srcFrom.append(") INNER JOIN PSC_BXI C ON (C.PSC_NUM = B.PSC_NUM)");
                    srcFrom.append(") ");
                } else {
                    srcFrom.append("(((");
                    srcFrom.append("PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)");
                    srcFrom.append(") INNER JOIN PSC_DTL C ON (C.PSC_NUM = B.PSC_NUM)");
                    srcFrom.append(") INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)");
                    srcFrom.append(") ");
                }
            } else if (srcDocType.equals("SRC")) {
                // For SRC the vendee is the delivery unit, and ORD_TYPE is selected as NULL so
                // that the column list matches the other branches.
                srcSelect
                        .append("A.UNIT_ID AS SRC_DOC_UNIT_ID, A.SRC_NUM AS SRC_DOC_NUM, B.DOC_DATE, B.EFFECTIVE, ");
                srcSelect
                        .append("B.BXI_ENABLED, B.VENDEE_ID AS DELIV_UNIT_ID, B.REQD_DATE, NULL AS ORD_TYPE, ");

                if (isBxiEnabled) {
                    srcFrom.append("((");
                    srcFrom.append("SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)");
                    srcFrom.append(") INNER JOIN RTC_BXI C ON (C.RTC_NUM = B.RTC_NUM)");
                    srcFrom.append(") ");
                } else {
                    srcFrom.append("(((");
                    srcFrom.append("SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)");
                    srcFrom.append(") INNER JOIN RTC_DTL C ON (C.RTC_NUM = B.RTC_NUM)");
                    srcFrom.append(") INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)");
                    srcFrom.append(") ");
                }
            } else if (srcDocType.equals("IBC")) {
                // IBC has no separate header table, so B supplies both the document key and the
                // header fields, and the document's own unit doubles as the delivery unit. Its
                // lines join on unit and number together, because the key spans both.
                srcSelect
                        .append("B.UNIT_ID AS SRC_DOC_UNIT_ID, B.IBC_NUM AS SRC_DOC_NUM, B.DOC_DATE, B.EFFECTIVE, B.BXI_ENABLED, ");
                srcSelect
                        .append("B.UNIT_ID AS DELIV_UNIT_ID, B.REQD_DATE, B.ORD_TYPE, ");

                if (isBxiEnabled) {
                    srcFrom.append("(IBC B INNER JOIN IBC_BXI C ON (B.UNIT_ID = C.UNIT_ID AND B.IBC_NUM = C.IBC_NUM)");
                    srcFrom.append(") ");
                } else {
                    srcFrom.append("((IBC B INNER JOIN IBC_DTL C ON (B.UNIT_ID = C.UNIT_ID AND B.IBC_NUM = C.IBC_NUM)");
                    srcFrom.append(") INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)");
                    srcFrom.append(") ");
                }
            } else if (srcDocType.equals("CPE")) {
                // CPE follows the PUC pattern with CPN as the header, and it selects NULL for
                // ORD_TYPE as SRC does.
                srcSelect
                        .append("A.UNIT_ID AS SRC_DOC_UNIT_ID, A.CPE_NUM AS SRC_DOC_NUM, B.DOC_DATE, B.EFFECTIVE, ");
                srcSelect
                        .append("B.BXI_ENABLED, B.VENDER_ID AS DELIV_UNIT_ID, B.REQD_DATE, NULL AS ORD_TYPE, ");

                if (isBxiEnabled) {
                    srcFrom.append("((");
                    srcFrom.append("CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)");
                    srcFrom.append(")");
                    srcFrom.append("INNER JOIN CPN_BXI C ON (C.CPN_NUM = B.CPN_NUM)");
                    srcFrom.append(") ");
                } else {
                    srcFrom.append("(((");
                    srcFrom.append("CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)");
                    srcFrom.append(")");
                    srcFrom.append("INNER JOIN CPN_DTL C ON (C.CPN_NUM = B.CPN_NUM)");
                    srcFrom.append(") INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)");
                    srcFrom.append(") ");
                }
            } else {
                // The comparisons are exact and case-sensitive, so a lower-case type also ends up
                // here; the exception carries no message of its own.
                throw new IllegalArgumentException();
            }

            // With BXI enabled, demand and packed quantities are counted in boxes, grouped by
            // class, color, edition and the EGN string. Otherwise they are product quantities,
            // grouped by product. The ON clause at line 217 must use the same keys.
            if (isBxiEnabled) {
                // In BXI mode one line stands for a group of identical boxes: REQD_BOX is the
                // count of boxes ordered and RCV_BOX the count received, each read as 0 when null.
                dtlSelect = "C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, C.UNIT_QTY, $IIF$(C.BOX IS NULL,0, C.BOX) AS REQD_BOX, $IIF$(C.RCV_BOX IS NULL, 0, C.RCV_BOX) AS RCV_BOX, C.REMARKS";

                // srcSelect ends in ", ", so prefixing it yields one valid column list in which
                // the header columns come before the line columns.
                dtlSelect = srcSelect + dtlSelect;

                // TASK_BOX is returned as the constant 0. generate later reads TASK_BOX from each
                // row it receives, so the caller fills it in with the amount to box.
                docField = "A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.REQD_BOX, A.RCV_BOX";
                // The packed amount is wrapped in SUM because the outer GROUP BY folds lines that
                // share every grouped column into one row.
                groupBy1 = "SUM(B.PACK_BOX) AS PACK_BOX, 0 AS TASK_BOX";
            } else {
                // Outside BXI mode the REQD_BOX and RCV_BOX names carry product quantities taken
                // from QTY and RCV_QTY, again with null read as 0, and class, spec, color and
                // edition come from the product.
                dtlSelect = "C.PROD_ID, D.PROD_CODE, D.PROD_CLS_ID, D.SPEC_ID, D.COLOR_ID, D.EDITION, $IIF$(C.QTY IS NULL,0, C.QTY) AS REQD_BOX, " +
                        "$IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY) AS RCV_BOX, C.REMARKS";

                dtlSelect = srcSelect + dtlSelect;

                // PROD_CAT_ID and BRAND_ID come from the outer PROD_CLS alias C; generate compares
                // them for its PROD_CAT and BRAND merging levels.
                docField = "A.PROD_ID, A.PROD_CODE, A.SPEC_ID, C.PROD_CAT_ID, C.BRAND_ID, A.REQD_BOX, A.RCV_BOX";
                groupBy1 = "SUM(B.PACK_BOX) AS PACK_BOX, 0 AS TASK_BOX";
            }

            // In the outer query A is the derived source-line table, B the packed-amount subquery,
            // C PROD_CLS, D and R SYS_UNIT_OWNER, E and G SYS_UNIT, and F UNIT_PROD_CLS. The C and
            // D inside the derived table are a separate scope and do not clash with these.
            select.append("SELECT A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, A.DOC_DATE, A.REQD_DATE, ");
            select.append("A.DELIV_UNIT_ID, A.ORD_TYPE, D.UNIT_NUM AS DELIV_UNIT_NUM, E.UNIT_NAME AS DELIV_UNIT_NAME, ");
            select.append("F.VENDER_ID, G.UNIT_CODE AS VENDER_CODE, R.UNIT_NUM AS VENDER_NUM, G.UNIT_NAME AS VENDER_NAME, ");
            select.append("A.EFFECTIVE, A.REMARKS, A.COLOR_ID, A.EDITION, ");

            // STD_PACK_QTY comes from the product class, and generate uses it as the default box
            // size when no UNIT_QTY is given.
            select.append("A.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.STD_PACK_QTY, ");

            select.append(docField + ", " + groupBy1 + " FROM ");
            // These opening parentheses pair with the closing ones that follow each later join,
            // one level per join, so adding or removing a join means changing this count too.
            select.append("((((((");
            select.append("((SELECT " + dtlSelect + " FROM ");
            select.append(srcFrom);
            select.append(") A LEFT OUTER JOIN ");
            // The packed amount leaves out boxes whose PROGRESS equals the bound value UP and is
            // limited to boxes made from the same source document type. In BXI mode it counts
            // boxes per class, color, edition and EGN string; otherwise it sums BOX_DTL quantities
            // per product.
            select.append(isBxiEnabled ? "(SELECT B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, COUNT(1) AS PACK_BOX FROM BOX B WHERE B.SRC_DOC_TYPE = :SRC_DOC_TYPE AND B.PROGRESS <> :PROGRESS " +
                    "GROUP BY B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR)" : "(SELECT B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, D.PROD_ID, SUM(D.QTY) AS PACK_BOX FROM (BOX B INNER JOIN BOX_DTL D ON (B.BOX_CODE = D.BOX_CODE)) WHERE B.SRC_DOC_TYPE = :SRC_DOC_TYPE AND B.PROGRESS <> :PROGRESS " +
                    "GROUP BY B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, D.PROD_ID)");

            select.append(" B ON (");
            // The join keys equal the subquery's grouping keys, so each source line meets at most
            // one packed row and the left join never multiplies source lines.
            if (isBxiEnabled) {
                select.append("A.SRC_DOC_UNIT_ID = B.SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = B.SRC_DOC_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR");
            } else {
                select.append("A.SRC_DOC_UNIT_ID = B.SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = B.SRC_DOC_NUM AND A.PROD_ID = B.PROD_ID");
            }

            // PROD_CLS is an inner join, so a line whose class has no PROD_CLS row is dropped from
            // the list.
            select.append(")) INNER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)) ");
            // D gives the delivery unit's number as the document's own unit records it. The left
            // joins here and below keep a line even when no such unit or mapping exists.
            select.append("LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.DELIV_UNIT_ID = D.UNIT_ID AND A.SRC_DOC_UNIT_ID = D.OWNER_ID)) ");
            select.append("LEFT OUTER JOIN SYS_UNIT E ON (A.DELIV_UNIT_ID = E.UNIT_ID))");
            // F uses the session owner bound as OWNER_ID, not the document's unit, so the vendor
            // shown is the one the current owner has set for this product class.
            select.append("LEFT OUTER JOIN UNIT_PROD_CLS F ON (F.UNIT_ID = :OWNER_ID AND F.PROD_CLS_ID = A.PROD_CLS_ID)) ");
            select.append("LEFT OUTER JOIN SYS_UNIT G ON (F.VENDER_ID = G.UNIT_ID)) ");
            // R gives the vendor's number as recorded by that same owner unit.
            select.append("LEFT OUTER JOIN SYS_UNIT_OWNER R ON (F.UNIT_ID = R.OWNER_ID AND F.VENDER_ID = R.UNIT_ID)) ");

            where.append("(B.PACK_BOX IS NULL OR A.REQD_BOX > B.PACK_BOX) AND A.EFFECTIVE = :EFFECTIVE AND A.BXI_ENABLED = :BXI_ENABLED ");

            // A null or non-positive unit adds no unit condition. The same test guards the
            // SRC_DOC_UNIT_ID binding below, and the two must stay in step, or the statement gets
            // a placeholder without a value or a value without a placeholder.
            if (srcDocUnitId != null && srcDocUnitId.compareTo(BigDecimal.ZERO) > 0) {
                where.append("AND A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID ");
            }

            // The GROUP BY must repeat every non-aggregate column of the outer SELECT in the form
            // written there, so a column added to the SELECT list has to be added here as well;
            // docField is reused for the same reason.
            String groupBy = "A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, A.DOC_DATE, A.REQD_DATE, ";
            groupBy += "A.DELIV_UNIT_ID, A.ORD_TYPE, D.UNIT_NUM, E.UNIT_NAME, ";
            groupBy += "F.VENDER_ID, G.UNIT_CODE, R.UNIT_NUM, G.UNIT_NAME, ";
            groupBy += "A.EFFECTIVE, A.REMARKS, A.COLOR_ID, A.EDITION, ";

            groupBy += "A.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.STD_PACK_QTY, ";
            groupBy += docField;

            // The default ordering is by class code, then by color and edition.
            String order = "C.PROD_CLS_CODE, A.COLOR_ID, A.EDITION";
            NamedStatement statement = null;

            // The connection comes from TxUnit, so the query reads within the current transaction
            // unit.
            statement = new NamedStatement(TxUnit.getConnection());

            // composeSql assembles the final SQL from these parts and the caller's options; the
            // named parameters are bound on the statement after that.
            ProvideHelper.composeSql(statement, select.toString(),
                    where.toString(), groupBy, "", order, options, mapping);

            // UP is the progress value whose boxes the packed-amount subquery leaves out, and only
            // lines of documents whose EFFECTIVE is T are listed.
            statement.setString("PROGRESS", "UP");
            statement.setString("EFFECTIVE", "T");
            // The raw criteria string is bound, so it is compared verbatim with the stored
            // BXI_ENABLED column.
            statement.setString("BXI_ENABLED", bxiEnabled);

            statement.setString("SRC_DOC_TYPE", srcDocType);
            // OWNER_ID is bound even when there is no unit filter, because the F join always
            // refers to it.
            statement.setBigDecimal("OWNER_ID", ownerId);

            if (srcDocUnitId != null &&
                    srcDocUnitId.compareTo(BigDecimal.ZERO) > 0) {
                statement.setBigDecimal("SRC_DOC_UNIT_ID",
                        srcDocUnitId);
            }
            // The result set goes straight to loadFromResultSet, which fills the caller's set.
            RecordSetHelper.loadFromResultSet(statement
                    .executeQuery(), deliveries);
            statement.close();

        } catch (Exception e) {
            // ExceptionFormat writes the exception's text into errmsg; the caller sees only false
            // and that message.
            ExceptionFormat.format(e, errmsg);

            return false;
        }

        return true;
    }

    /**
     * @param criteria
     *            java.util.HashMap<String, Object>
     * @param source
     *            Object
     * @param boxes
     *            com.jalratro.econnect.dataformat.VariantHolder<Object>
     * @param errmsg
     *            com.jalratro.econnect.dataformat.VariantHolder<String>
     * @return boolean
     */
    public boolean generate(HashMap<String, Object> criteria, Object source,
                            VariantHolder<Object> boxes,
                            VariantHolder<String> errmsg) {
        // home is declared outside the try, so the finally block can still revoke the passkey.
        SysUserPaHome home = null;
        boolean passkey = true;

        try {
            // One SysUserPaHome waiter serves both the right check and the passkey calls.
            home = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // The caller must hold the BOX_GENERATE right, which is checked before any data is
            // read or written.
            if (!home.validate(null, "BOX_GENERATE",
                    Global.UNKNOWN_ID, errmsg)) {
                // A failed check stops the call here, before any box is made; the catch still
                // marks the transaction for rollback.
                throw new Exception(errmsg.value);
            }

            // SRC_DOC_TYPE is written into every box. The BXI path calls length() on it, so it
            // must be present there, and an empty type skips that path's per-row document-number
            // check.
            String srcDocType = (String) criteria.get("SRC_DOC_TYPE");
            String progress = (String) criteria.get("PROGRESS");
            // BXI_ENABLED picks the path: a class-level line becomes TASK_BOX boxes, or else
            // product quantities are packed and merged up to a box size.
            String bxiEnabled = (String) criteria.get("BXI_ENABLED");

            // When no PROGRESS is given, "PG" is used. Only "CN" adds a confirm step, and "PK"
            // adds both confirm and pack.
            if (progress == null) {
                progress = "PG";
            }

            // source must be a RecordSet of list-style rows with TASK_BOX set. The non-BXI path
            // deletes rows from it and lowers TASK_BOX on partly boxed rows, so the caller's set
            // is changed in place.
            RecordSet psTbl = (RecordSet) source;
            // BoxHome performs the add, confirm, pack and attach steps for each box.
            BoxHome boxHome = WaiterFactory
                    .getWaiter(BoxHome.class);

            VariantHolder<Object> boxStructure = new VariantHolder<Object>();
            // The holder must carry an array of three empty sets before getStructure is called.
            boxStructure.value = new TransientRecordSet[] {
                    new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet()
            };

            // getStructure fills in the three tables. Index 0 is the box, index 1 is the box
            // detail and index 2 is the BXI table, and every later use depends on that order.
            if (!boxHome.getStructure(boxStructure, errmsg)) {
                throw new Exception(errmsg.value);
            }

            RecordSet[] newRecordSets = ((RecordSet[]) boxStructure.value);
            RecordSet boxTbl = newRecordSets[0];
            RecordSet dtlTbl = newRecordSets[1];
            RecordSet bxiTbl = newRecordSets[2];

            // There is one delta set per working table. Each add submits the three together, and
            // they are emptied after every box.
            DeltaRecordSet[] deltas = new DeltaRecordSet[] {
                    new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet()
            };

            SysParameterHome sysParameterHome = WaiterFactory.getWaiter(
                    SysParameterHome.class);
            // This system parameter turns on attaching boxes made from a purchase (PUC) to the
            // outbound SLC documents that the purchase serves.
            boolean autoBoxWhenPurchase =
                    BoolStr.getBoolean(sysParameterHome.getValue
                            ("SALES_CONTRACT_AUTO_BOX_WHEN_PURCHASE"));


            // boxCodes gathers the code of every box created in this call. It is handed back
            // through boxes when the call succeeds.
            RecordFormat keys = new RecordFormat("@");
            keys.appendField(new RecordFieldFormat("BOX.BOX_CODE"));
            RecordSet boxCodes = new RecordSet(keys);

            NamedStatement stmt = new NamedStatement(
                    TxUnit
                            .getConnection());
            // stmt2 stays null until a PUC row needs the remaining-quantity query, and it is
            // closed at the end only if it was created.
            NamedStatement stmt2 = null;

            passkey = home.hasPasskey();
            home.grantPasskey();

            if (BoolStr.getBoolean(bxiEnabled)) {
                NamedStatement stmt3 = new NamedStatement(
                        TxUnit
                                .getConnection());

                StringBuilder select3 = new StringBuilder();

                // The detail query lists each product of the row's class, color and edition,
                // together with the quantity that its spec's EGN_TBL_DTL line holds for the row's
                // EGN string.
                select3
                        .append("SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, B.QTY "
                                + "FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) "
                                + "WHERE A.PROD_CLS_ID = :PROD_CLS_ID "
                                + "AND A.COLOR_ID = :COLOR_ID "
                                + "AND A.EDITION = :EDITION "
                                + "AND B.EGN_STR = :EGN_STR");
                RecordSet results = new RecordSet();

                // The statement is prepared once, before the loop; each row only rebinds its four
                // parameters.
                stmt3.prepare(select3.toString());

                for (int i = 0; i < psTbl.recordCount(); i++) {
                    Record cusr = psTbl.getRecord(i);
                    String srcDocNum = cusr.getField("SRC_DOC_NUM")
                            .getString();
                    BigDecimal srcDocUnitId = cusr.getField("SRC_DOC_UNIT_ID")
                            .getNumber();

                    // When a source document type is given, every row must carry a document
                    // number, and a missing one aborts the whole generation.
                    if (srcDocType.length() > 0) {
                        if ((srcDocNum == null) ||
                                (srcDocNum.length() == 0)) {
                            // The exception carries no message of its own, so the text in errmsg
                            // comes from ExceptionFormat alone.
                            throw new RemoteException();
                        }
                    }

                    // A single header row is appended per source row and reused for each of its
                    // boxes, then cleared once the row is done.
                    Record boxRecord = boxTbl.append();

                    // UID_ENABLED is F on every generated box; BXI_ENABLED is T here and F in the
                    // other path.
                    boxRecord.getField("UID_ENABLED").setString("F");
                    boxRecord.getField("BXI_ENABLED").setString("T");

                    boxRecord.getField("SRC_DOC_TYPE").setString(srcDocType);
                    boxRecord.getField("SRC_DOC_NUM").setString(srcDocNum);
                    boxRecord.getField("SRC_DOC_UNIT_ID").setNumber(srcDocUnitId);

                    BigDecimal colorId = cusr.getField("COLOR_ID").getNumber();
                    BigDecimal prodClsId = cusr.getField("PROD_CLS_ID").getNumber();
                    String edition = cusr.getField("EDITION").getString();
                    String egnstr = cusr.getField("EGN_STR").getString();

                    boxRecord.getField("COLOR_ID").setNumber(colorId);
                    boxRecord.getField("EDITION").setString(edition);

                    // SAT_ID is copied only when the source row has one; otherwise the new record
                    // keeps the value it started with.
                    if (!cusr.getField("SAT_ID").isNull()) {
                        boxRecord.getField("SAT_ID").setNumber(cusr.getField("SAT_ID").getNumber());
                    }

                    boxRecord.getField("PROD_CLS_ID").setNumber(prodClsId);
                    boxRecord.getField("EGN_STR").setString(egnstr);
                    boxRecord.getField("REMARKS").setString(cusr.getField("REMARKS").getString());

                    // fill the box detail with the matching products
                    stmt3.setBigDecimal("PROD_CLS_ID", prodClsId);
                    stmt3.setBigDecimal("COLOR_ID", colorId);
                    stmt3.setString("EDITION", edition);
                    stmt3.setString("EGN_STR", egnstr);

                    // The result set is reused across rows, so it has to be cleared first.
                    // Otherwise the products found for the previous row would also be added to
                    // this box.
                    results.clear();
                    RecordSetHelper.loadFromResultSet(stmt3.executeQuery(),
                            results);

                    for (int j = 0; j < results.recordCount(); j++) {
                        // Each matching product becomes one box-detail row that carries its EGN
                        // quantity.
                        Record bxiRecord = dtlTbl.append();
                        Record record = results.getRecord(j);

                        bxiRecord.getField("PROD_ID").setNumber(record.getField("PROD_ID").getNumber());
                        bxiRecord.getField("QTY").setNumber(record.getField("QTY").getNumber());
                        bxiRecord.post();
                    }

                    // A fresh set is used per row, so the open-box counts used for attaching come
                    // only from this row's query.
                    RecordSet pucBoxQtyRows = new RecordSet();

                    // Only purchases, and only with the parameter on, are matched to outbound
                    // documents.
                    if (autoBoxWhenPurchase && srcDocType.equals("PUC")) {
                        // The statement is prepared once, on first use, and is reused for later
                        // rows with new parameters. The two branches prepare different SQL, but
                        // only one branch runs per call.
                        if (stmt2 == null) {
                            stmt2 = new NamedStatement(
                                    TxUnit.getConnection());
                            StringBuilder sql2 = new StringBuilder();

                            sql2.append("SELECT A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, ");
                            sql2.append("A.BOX - $IIF$(C.BOX IS NULL, 0, C.BOX) AS BOX ");
                            sql2.append("FROM ((PSC_BXI_SRC A INNER JOIN PUC B ON(A.PSC_NUM = B.PSC_NUM)) ");
                            sql2.append("LEFT OUTER JOIN (SELECT A.DOC_TYPE, A.DOC_UNIT_ID, A.DOC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, COUNT(B.BOX_CODE) AS BOX FROM DOC_BOX A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE) ");
                            sql2.append("WHERE B.SRC_DOC_TYPE = :SRC_DOC_TYPE_2 AND B.SRC_DOC_UNIT_ID = :UNIT_ID_2 AND B.SRC_DOC_NUM = :PUC_NUM_2 GROUP BY A.DOC_TYPE, A.DOC_UNIT_ID, A.DOC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR) C ");
                            sql2.append("ON (A.SRC_DOC_TYPE = C.DOC_TYPE AND A.SRC_DOC_UNIT_ID = C.DOC_UNIT_ID AND A.SRC_DOC_NUM = C.DOC_NUM AND A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION AND A.EGN_STR = C.EGN_STR)) ");
                            sql2.append("WHERE A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND B.UNIT_ID = :UNIT_ID AND B.PUC_NUM = :PUC_NUM ");
                            sql2.append("AND A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND A.EGN_STR = :EGN_STR ");
                            sql2.append("AND A.BOX - $IIF$(C.BOX IS NULL, 0, C.BOX) > 0");

                            stmt2.prepare(sql2.toString());
                        }

                        // :SRC_DOC_TYPE filters the purchase's source lines that point to outbound
                        // (SLC) documents. :SRC_DOC_TYPE_2 selects the boxes already generated
                        // from this purchase (PUC). Their difference is the quantity still open
                        // for each outbound document.
                        stmt2.setString("SRC_DOC_TYPE", "SLC");
                        // The main filter binds the purchase's unit and number, and this row's
                        // class, color, edition and EGN string.
                        stmt2.setBigDecimal("UNIT_ID", srcDocUnitId);
                        stmt2.setString("PUC_NUM", srcDocNum);
                        stmt2.setBigDecimal("PROD_CLS_ID", prodClsId);
                        stmt2.setBigDecimal("COLOR_ID", colorId);
                        stmt2.setString("EDITION", edition);
                        stmt2.setString("EGN_STR", egnstr);

                        // The _2 parameters limit the inner count to boxes made from this same
                        // purchase.
                        stmt2.setString("SRC_DOC_TYPE_2", "PUC");
                        stmt2.setBigDecimal("UNIT_ID_2", srcDocUnitId);
                        stmt2.setString("PUC_NUM_2", srcDocNum);

                        // Each result row is an outbound document line whose box count exceeds the
                        // boxes from this purchase already attached to it.
                        RecordSetHelper.loadFromResultSet(stmt2
                                .executeQuery(), pucBoxQtyRows);
                    }

                    // In the BXI path, each source row yields TASK_BOX identical boxes. The same
                    // box, detail and BXI tables are saved as deltas again for every box.
                    int taskBoxCount = cusr.getField("TASK_BOX").getNumber().intValue();
                    // One holder is reused; add writes each new box's code into it before confirm,
                    // pack and attach use that code.
                    VariantHolder<Object> boxCodeHolder = new VariantHolder<Object>();

                    // TASK_BOX is truncated to an int, and a value of 0 or less makes no box,
                    // though the row's header and detail are still built and then cleared. For
                    // example, TASK_BOX 3 calls add three times with the same content.
                    for (int j = 0; j < taskBoxCount; j++) {
                        RecordSetHelper.saveToDeltaRecordSet(boxTbl, deltas[0]);
                        RecordSetHelper.saveToDeltaRecordSet(dtlTbl, deltas[1]);
                        RecordSetHelper.saveToDeltaRecordSet(bxiTbl, deltas[2]);

                        // 添加箱
                        if (!boxHome.add(null, deltas, boxCodeHolder, null,
                                errmsg)) {
                            throw new Exception(errmsg.value);
                        }

                        // 确认箱
                        if ((progress.equals("CN")) ||
                                (progress.equals("PK"))) {
                            // confirm and pack act on the code that add returned, so they can only
                            // run after add.
                            if (!boxHome.confirm(boxCodeHolder.value,
                                    null, errmsg)) {
                                throw new Exception(errmsg.value);
                            }
                        }

                        // 打包箱
                        if (progress.equals("PK")) {
                            if (!boxHome.pack(
                                    boxCodeHolder.value, null, errmsg)) {
                                throw new Exception(errmsg.value);
                            }
                        }

                        // 附加销售出库单到箱
                        if (pucBoxQtyRows.recordCount() > 0) {
                            // Boxes go to the first open outbound line. Each attach lowers that
                            // line's BOX by 1, and the line is dropped at 0. For example, with
                            // open lines of 2 and 1 boxes, three boxes attach to the first line,
                            // the first line, then the second. Once the lines run out, later boxes
                            // stay unattached.
                            Record r = pucBoxQtyRows.getRecord(0);
                            BigDecimal slcUnitId = r.getField("SRC_DOC_UNIT_ID").getNumber();
                            String slcNum = r.getField("SRC_DOC_NUM").getString();

                            if (!boxHome.attach(
                                    boxCodeHolder.value,
                                    "SLC", slcUnitId,
                                    slcNum, Global.UNKNOWN_ID,
                                    "CM", false,
                                    errmsg)) {
                                throw new Exception(errmsg.value);
                            }

                            BigDecimal box = r.getField("BOX").getNumber();
                            r.getField("BOX").setNumber(box.subtract(BigDecimal.ONE));
                            r.post();

                            if (r.getField("BOX").getNumber().compareTo(
                                    BigDecimal.ZERO) == 0) {
                                // Deleting row 0 moves the next open line to index 0 for the
                                // following box.
                                pucBoxQtyRows.delete(0);
                            }
                        }

                        // Codes are collected only when the caller passed a holder for them.
                        if (boxes != null) {
                            Record boxCode = boxCodes.append();
                            boxCode.getField("BOX_CODE").setString(
                                    boxCodeHolder.value
                                            .toString());
                            boxCode.post();
                        }

                        // The deltas are cleared after each add, so the next add does not submit
                        // this box's rows a second time.
                        deltas[0].clear();
                        deltas[1].clear();
                        deltas[2].clear();

                        boxCodes.post();
                    }
                    // Clearing here starts the next source row with empty header and detail
                    // tables.
                    boxTbl.clear();
                    dtlTbl.clear();
                    bxiTbl.clear();
                }

                stmt3.close();

            } else {
                // MERGING_RULE is optional; a missing key leaves it null, and the default level
                // applies.
                String mergingRule = null;
                if (criteria.containsKey("MERGING_RULE")) {
                    mergingRule = (String) criteria.get("MERGING_RULE");
                }

                // 按任务生成箱
                int unitQty = 0; // 默认已标准单元数量为准
                if (criteria.containsKey("UNIT_QTY")) {
                    // A UNIT_QTY of 0, or a missing UNIT_QTY, means each row's STD_PACK_QTY is
                    // used as the box size. The value must be stored as an Integer, or this cast
                    // fails.
                    unitQty = (Integer) criteria.get("UNIT_QTY");
                }

                // matchedList stores record ids, not positions, because rows are deleted while it
                // is in use and ids still find the right row through getRecordById.
                @SuppressWarnings("unchecked")
                ArrayList<Integer> matchedList = new ArrayList();

                // 合并规则，产品最小单位，产品规格，产品颜色，产品品类，产品品牌
                String[] matchedName = new String[7];

                // Each name stands for a merging level, from single rows up to the whole document;
                // the seventh, empty name is the catch-all level and has no key.
                matchedName[0] = "PRODUCT";
                matchedName[1] = "PROD_SPEC";
                matchedName[2] = "PROD_COLOR";
                matchedName[3] = "PROD_CLS";
                matchedName[4] = "PROD_CAT";
                matchedName[5] = "BRAND";
                matchedName[6] = "";

                // The keys line up with the first six names; level 6 compares no key.
                String[] matchedKey = new String[6];

                matchedKey[0] = "PROD_ID";
                matchedKey[1] = "SPEC_ID";
                matchedKey[2] = "COLOR_ID";
                matchedKey[3] = "PROD_CLS_ID";
                matchedKey[4] = "PROD_CAT_ID";
                matchedKey[5] = "BRAND_ID";

                // The default level is 6, which tries every merging level up to the catch-all. A
                // MERGING_RULE caps the loop at the index of its matching name. An unknown rule
                // name leaves the default in place.
                int level = matchedName.length - 1;

                // An empty MERGING_RULE is ignored here and keeps the default. Since the names are
                // distinct, at most one index can match.
                if ((mergingRule != null) && (mergingRule.length() > 0)) {
                    for (int i = 0; i < matchedName.length; i++) {
                        String ruleName = matchedName[i];

                        if (ruleName.equals(mergingRule)) {
                            level = i;
                        }
                    }
                }

                String prodClsCodeOfBoxParam = "";
                // boxParam is the box size for the row being handled. partBox is the amount
                // gathered for the current box run, and it is reset after every row.
                int boxParam = 0;
                int partBox = 0;

                // Each level makes one pass over the rows still left, from the strictest level to
                // the loosest, and rows boxed in one pass are gone from the next. With a rule
                // below the catch-all, the loop stops before level 6, so rows that cannot fill a
                // box alone or by merging stay unboxed in the source set.
                for (int i = 0; i <= level; i++) {
                    for (int j = 0; j < psTbl.recordCount(); j++) {
                        Record cusr = psTbl.getRecord(j);
                        int recordId = psTbl.getRecordId(j);

                        // Row j goes in first, so matchedList.get(0) always names the row that
                        // opens the run.
                        matchedList.add(recordId);

                        String srcDocNum = cusr.getField("SRC_DOC_NUM").getString();

                        // A positive UNIT_QTY overrides every row's STD_PACK_QTY. A negative one
                        // is not replaced, so it fails the check below.
                        boxParam = unitQty;

                        if (boxParam == 0) {
                            boxParam = cusr.getField("STD_PACK_QTY").
                                    getNumber().
                                    intValue();
                        }

                        // A box size that is not positive would make the division at line 704
                        // meaningless, so the row's product class is reported instead.
                        if (boxParam <= 0) {
                            // The message names the row's class code and the invalid size, and the
                            // whole generation stops.
                            throw new Exception(
                                    MessageFormat.format(messages.
                                    getString(
                                    "MSG_STD_PACK_QTY_IS_INVALID"),
                                    new Object[] {
                                    cusr.getField("PROD_CLS_CODE").
                                    getString(),
                                    boxParam
                                    }));
                        }

                        // TASK_BOX is truncated to an int, so any fractional part is ignored.
                        BigDecimal rowBox = cusr.getField(
                                "TASK_BOX").getNumber();

                        partBox += rowBox.intValue();

                        // Level 0 never merges rows, so each row is boxed on its own. From level 1
                        // on, later rows of the same source document that match at this level are
                        // added until the box is full. Only rows after j are scanned, because
                        // earlier ones were already settled or deferred.
                        if ((partBox < boxParam) && (i > 0)) {
                            for (int k = j + 1; k < psTbl.recordCount();
                                    k++) {
                                boolean matched = false;

                                Record cusr2 = psTbl.getRecord(k);
                                String srcDocNum2 = cusr2
                                        .getField("SRC_DOC_NUM")
                                        .getString();

                                // Only SRC_DOC_NUM is compared, not the unit, so rows with equal
                                // numbers count as the same document.
                                if (srcDocNum2.equals(srcDocNum)) {
                                    // The comparison key depends on the level. PROD_ID and
                                    // PROD_CLS_ID are compared as numbers. SPEC_ID and COLOR_ID
                                    // are compared as numbers and also require the same
                                    // PROD_CLS_ID. PROD_CAT_ID and BRAND_ID are compared as
                                    // strings. Level 6 matches any row of the same document. Level
                                    // 0 never reaches here, because of the i > 0 guard.
                                    switch (i) {
                                        case 0:
                                        case 3:
                                            matched = cusr
                                                    .getField(
                                                    matchedKey[i])
                                                    .getNumber()
                                                    .compareTo(
                                                    cusr2.getField(
                                                    matchedKey[i])
                                                    .getNumber()) == 0;

                                            break;

                                        case 1:
                                        case 2:
                                            matched = (cusr
                                                    .getField(
                                                    "PROD_CLS_ID").getNumber()
                                                    .compareTo(
                                                    cusr2.getField(
                                                    "PROD_CLS_ID").getNumber()) == 0) &&
                                                    (cusr.getField(
                                                    matchedKey[i])
                                                    .getNumber()
                                                    .compareTo(
                                                    cusr2.getField(
                                                    matchedKey[i])
                                                    .getNumber()) ==
                                                    0);

                                            break;

                                        case 4:
                                        case 5:
                                            matched = cusr
                                                    .getField(
                                                    matchedKey[i])
                                                    .getString()
                                                    .equals(
                                                    cusr2.getField(
                                                    matchedKey[i])
                                                    .getString());

                                            break;
                                        case 6:
                                            matched = true;
                                    }
                                }

                                // For example, with boxParam 10 and TASK_BOX values of 4, 3 and 5
                                // for row j and two later matching rows, partBox goes 4, 7, 12,
                                // and the scan stops at 12 with three ids in matchedList.
                                if (matched) {
                                    recordId = psTbl.getRecordId(k);
                                    matchedList.add(recordId);
                                    partBox += psTbl.getRecord(k).getField("TASK_BOX").getNumber().intValue();
                                    if (partBox >= boxParam) {
                                        break;
                                    }
                                }

                            }

                        }

                        // A box is built only when enough quantity has been gathered, or at the
                        // final catch-all level. Below the final level, an undersized row is left
                        // in place so that a later, looser level can merge it.
                        if ((partBox >= boxParam) ||
                                (i == matchedName.length - 1)) {
                            // The number of full boxes is partBox / boxParam, but it is never less
                            // than 1. At the last level (i == 6) an undersized remainder still
                            // gets one partial box. For example, partBox 25 with boxParam 10 gives
                            // 2 boxes, and partBox 4 gives 1.
                            int boxCount = Math.max(partBox / boxParam, 1);
                            // useBox counts what the boxes actually took, so the settling step can
                            // work out what is left on the last row.
                            int useBox = 0;

                            if (boxCount > 0) {
                                // The box header takes its document number, unit and remarks from
                                // row j.
                                Record psRcd = psTbl
                                        .getRecordById(
                                                matchedList.get(0));
                                String srcNum = psRcd
                                        .getField("SRC_DOC_NUM")
                                        .getString();
                                BigDecimal srcUnitId = psRcd.getField("SRC_DOC_UNIT_ID").getNumber();

                                // The open quantities are loaded once per run and shared by all of
                                // its boxes, which lower them as they are attached.
                                RecordSet pucBoxQtyRows = new RecordSet();

                                if (autoBoxWhenPurchase && srcDocType.equals("PUC")) {
                                    if (stmt2 == null) {
                                        stmt2 = new NamedStatement(TxUnit.getConnection());

                                        StringBuilder sb = new StringBuilder();

                                        // Each result row is a product line of an outbound
                                        // document that the purchase serves. Its quantity is
                                        // reduced by what boxes from this purchase already
                                        // attached to that document hold. Only positive remainders
                                        // are kept, ordered by document.
                                        sb.append("SELECT A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, A.PROD_ID, A.QTY - $IIF$(C.QTY IS NULL, 0, C.QTY) AS QTY ");
                                        sb.append("FROM ((PSC_DTL_SRC A INNER JOIN PUC B ON(A.PSC_NUM = B.PSC_NUM)) ");
                                        sb.append("LEFT OUTER JOIN (SELECT A.DOC_TYPE, A.DOC_UNIT_ID, A.DOC_NUM, C.PROD_ID, SUM(C.QTY) AS QTY FROM ");
                                        sb.append("((DOC_BOX A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) ");
                                        sb.append("INNER JOIN BOX_DTL C ON (B.BOX_CODE = C.BOX_CODE)) ");
                                        sb.append("WHERE B.SRC_DOC_TYPE = :SRC_DOC_TYPE_2 AND B.SRC_DOC_UNIT_ID = :UNIT_ID_2 AND B.SRC_DOC_NUM = :PUC_NUM_2 GROUP BY A.DOC_TYPE, A.DOC_UNIT_ID, A.DOC_NUM, C.PROD_ID) C ");
                                        sb.append("ON (A.SRC_DOC_TYPE = C.DOC_TYPE AND A.SRC_DOC_UNIT_ID = C.DOC_UNIT_ID AND A.SRC_DOC_NUM = C.DOC_NUM AND A.PROD_ID = C.PROD_ID)) ");
                                        sb.append("WHERE A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND B.UNIT_ID = :UNIT_ID AND B.PUC_NUM = :PUC_NUM AND A.QTY - $IIF$(C.QTY IS NULL, 0, C.QTY) > 0 ");
                                        sb.append("ORDER BY A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM");

                                        stmt2.prepare(sb.toString());

                                    }

                                    stmt2.setString("SRC_DOC_TYPE", "SLC");
                                    stmt2.setBigDecimal("UNIT_ID", srcUnitId);
                                    stmt2.setString("PUC_NUM", srcNum);
                                    stmt2.setString("SRC_DOC_TYPE_2", "PUC");
                                    stmt2.setBigDecimal("UNIT_ID_2", srcUnitId);
                                    stmt2.setString("PUC_NUM_2", srcNum);

                                    RecordSetHelper.loadFromResultSet(
                                            stmt2.executeQuery(),
                                            pucBoxQtyRows);
                                }

                                // One header serves every box of this run, while the detail is
                                // rebuilt for each box.
                                Record boxRecord = boxTbl.append();

                                boxRecord.getField("UID_ENABLED").setString("F");
                                boxRecord.getField("BXI_ENABLED").setString("F");

                                boxRecord.getField("SRC_DOC_TYPE").setString(srcDocType);
                                boxRecord.getField("SRC_DOC_NUM").setString(srcNum);
                                boxRecord.getField("SRC_DOC_UNIT_ID").setNumber(srcUnitId);
                                boxRecord.getField("REMARKS").setString(
                                        psRcd.getField(
                                                "REMARKS").getString());

                                for (int k = 0; k < boxCount; k++) {
                                    // From level 1 on, every matched row goes into each box.
                                    if (i != 0) {
                                        for (int l = 0;
                                                l < matchedList.size();
                                                l++) {
                                            Record r = psTbl
                                                    .getRecordById(
                                                            matchedList.get(l));
                                            BigDecimal qty;

                                            // Only the last matched row can have more quantity
                                            // than fits. That row contributes just enough to bring
                                            // the box up to boxParam, and the surplus stays on it
                                            // for a later box.
                                            if ((l >= matchedList.size() - 1) &&
                                                    (partBox > boxParam)) {
                                                // With rows of 4, 3 and 5 and boxParam 10, partBox
                                                // is 12, so the last row puts in 5 - (12 - 10) = 3
                                                // and the box holds exactly 10. A single row of 25
                                                // at a merging level gives boxCount 2 and puts 10
                                                // into each box.
                                                qty = r
                                                        .getField(
                                                        "TASK_BOX")
                                                        .getNumber()
                                                        .subtract(
                                                        new BigDecimal(
                                                        partBox -
                                                        boxParam));
                                            } else {
                                                qty = r.getField("TASK_BOX").getNumber();
                                            }

                                            Record dtlRecord = dtlTbl.append();

                                            dtlRecord.getField("PROD_ID").setNumber(r.getField("PROD_ID").getNumber());
                                            dtlRecord.getField("QTY").setNumber(qty);
                                            dtlRecord.post();
                                            useBox += qty.intValue();
                                        }
                                    } else {
                                        Record r = psTbl
                                                .getRecordById(
                                                        matchedList.get(0));
                                        // At level 0 a single row fills the box, capped at the box
                                        // size. For example, boxParam 10 with TASK_BOX 25 puts 10
                                        // into each of the 2 boxes.
                                        BigDecimal qty = new BigDecimal(
                                                Math.min(boxParam,
                                                        r.getField(
                                                                "TASK_BOX").
                                                                getNumber().
                                                                intValue()));
                                        Record dtlRecord = dtlTbl.append();

                                        dtlRecord.getField("PROD_ID").setNumber(r.getField("PROD_ID").getNumber());
                                        dtlRecord.getField("QTY").setNumber(qty);
                                        dtlRecord.post();
                                        useBox += qty.intValue();
                                    }

                                    // A fresh holder per box receives the code that add assigns.
                                    VariantHolder<Object> vDocNum = new VariantHolder<Object>();

                                    // bxiTbl is never filled in this path.
                                    RecordSetHelper.saveToDeltaRecordSet(
                                            boxTbl,
                                            deltas[0]);
                                    RecordSetHelper.saveToDeltaRecordSet(
                                            dtlTbl,
                                            deltas[1]);
                                    RecordSetHelper.saveToDeltaRecordSet(
                                            bxiTbl,
                                            deltas[2]);

                                    if (!boxHome.add(null, deltas, vDocNum, null,
                                            errmsg)) {
                                        throw new Exception(errmsg.value);
                                    }
                                    if ((progress
                                            .equals("CN")) ||
                                            (progress
                                                    .equals("PK"))) {
                                        if (!boxHome
                                                .confirm(
                                                        vDocNum.value,
                                                        null, errmsg)) {
                                            throw new Exception(
                                                    errmsg.value);
                                        }
                                    }
                                    if (progress
                                            .equals("PK")) {
                                        if (!boxHome.pack(
                                                vDocNum.value,
                                                null,
                                                errmsg)) {
                                            throw new Exception(
                                                    errmsg.value);
                                        }
                                    }

                                    // The remaining purchase quantities are grouped by the
                                    // outbound document they came from. A box is attached to an
                                    // outbound document only when every product in the box has a
                                    // matching remaining line whose quantity covers the box's
                                    // quantity.
                                    if (pucBoxQtyRows.recordCount() > 0) {
                                        // slcs lists each distinct outbound document once, as
                                        // "unit=number", in the order of the query rows.
                                        ArrayList<String> slcs = new ArrayList();
                                        for (int x = 0; x < pucBoxQtyRows.recordCount(); x++) {
                                            // Formatting a BigDecimal with %s uses its toString
                                            // form, which the BigDecimal constructor below parses
                                            // back to the same value.
                                            String rcd = String.format("%s=%s",
                                                    pucBoxQtyRows.getRecord(x).getField("SRC_DOC_UNIT_ID").getNumber(),
                                                    pucBoxQtyRows.getRecord(x).getField("SRC_DOC_NUM").getString());

                                            if (!slcs.contains(rcd)) {
                                                slcs.add(rcd);
                                            }
                                        }

                                        // The index groups the open lines by outbound document, so
                                        // list returns the lines of one document.
                                        Index idx = new Index(
                                                new String[] {
                                                        "SRC_DOC_UNIT_ID", "SRC_DOC_NUM"
                                                }
                                        );

                                        idx.build(pucBoxQtyRows);

                                        for (int p = 0; p < slcs.size(); p++) {
                                            // The key was built as "unit=number" at line 853, so
                                            // the split relies on the outbound document number
                                            // containing no "=".
                                            String[] parts = slcs.get(p).split("=");
                                            BigDecimal slcUnitId = new java.math.BigDecimal(parts[0]);
                                            String slcNum = parts[1];

                                            Record[] curRecords = idx
                                                                  .list(new Object[] {
                                                                            slcUnitId, slcNum
                                                                  });
                                            // allMatch starts true for each document, and any
                                            // product that is missing or not covered clears it.
                                            boolean allMatch = true;

                                            for (int x = 0; (x < dtlTbl.recordCount());
                                                    x++) {
                                                BigDecimal prodId = dtlTbl.getRecord(x).getField("PROD_ID").getNumber();
                                                BigDecimal prodQty = dtlTbl.getRecord(x).getField("QTY").getNumber();
                                                boolean matchProd = false;

                                                // A product may appear on several lines of one
                                                // document, and every such line must hold at least
                                                // the box quantity, since any smaller one clears
                                                // allMatch. The continue only moves on to the next
                                                // line.
                                                for (int y = 0;;
                                                        y++) {
                                                    if (y >= curRecords.length) {
                                                        break;
                                                    }

                                                    if (prodId.compareTo(
                                                            curRecords[y].getField("PROD_ID").getNumber()) == 0) {
                                                        matchProd = true;

                                                        if (prodQty.compareTo(curRecords[y].getField("QTY").getNumber()) <= 0) {
                                                            continue;
                                                        }
                                                        allMatch = false;
                                                    }

                                                }

                                                // A box product that is missing from the document
                                                // ends the check for that document at once.
                                                if (!matchProd) {
                                                    allMatch = false;
                                                    break;
                                                }
                                            }

                                            if (allMatch) {
                                                if (!boxHome.attach(vDocNum.value,
                                                        "SLC",
                                                        slcUnitId,
                                                        slcNum,
                                                        Global.UNKNOWN_ID,
                                                        "CM",
                                                        false, errmsg)) {
                                                    throw new Exception(errmsg.value);
                                                }

                                                // When more boxes will follow, the attached
                                                // quantities are taken off the remaining lines so
                                                // that the next box is checked against what is still
                                                // open. Rows are removed once they reach zero, but
                                                // only if some line was used up exactly.
                                                if (boxCount > 1) {
                                                    // A single box needs no bookkeeping, because no
                                                    // later box in this run reads these quantities and
                                                    // the next run reloads them.
                                                    boolean isFullEqual = false;

                                                    for (int x = 0; x < dtlTbl.recordCount();
                                                            x++) {
                                                        BigDecimal prodId = dtlTbl.getRecord(x).getField("PROD_ID").getNumber();
                                                        BigDecimal prodQty = dtlTbl.getRecord(x).getField("QTY").getNumber();

                                                        for (int y = 0; y < curRecords.length; y++) {
                                                            if (prodId.compareTo(curRecords[y].getField("PROD_ID").getNumber()) ==
                                                                    0) {
                                                                // For example, a line of 10 against a box quantity
                                                                // of 10 sets the flag and drops to 0, while a line
                                                                // of 15 drops to 5 and stays.
                                                                if (!isFullEqual &&
                                                                        (curRecords[y].getField("QTY").getNumber().compareTo(
                                                                        prodQty) ==
                                                                        0)) {
                                                                    isFullEqual = true;
                                                                }
                                                                curRecords[y].getField("QTY").setNumber(
                                                                        curRecords[y].getField("QTY").getNumber().subtract(
                                                                        prodQty));
                                                                curRecords[y].post();
                                                            }
                                                        }
                                                    }
                                                    if (isFullEqual) {
                                                        // This walks backwards so that deleting a row does
                                                        // not shift the indexes still to be visited.
                                                        for (int x = pucBoxQtyRows.recordCount() - 1;
                                                                x >= 0; x--) {
                                                            if (pucBoxQtyRows.getRecord(x).getField("QTY").getNumber()
                                                                    .compareTo(BigDecimal.ZERO) == 0) {
                                                                pucBoxQtyRows
                                                                        .delete(x);
                                                            }
                                                        }

                                                    }

                                                }

                                            }
                                        }
                                    }
                                    // The code is recorded only when the caller asked for the list
                                    // of boxes.
                                    if (boxes != null) {
                                        Record boxCode = boxCodes.append();
                                        boxCode.getField("BOX_CODE").setString(vDocNum.value.toString());

                                        boxCode.post();
                                    }
                                    deltas[0].clear();
                                    deltas[1].clear();
                                    deltas[2].clear();

                                    boxCodes.post();
                                    // Only the detail is cleared per box; the header stays for the
                                    // run's next box and is cleared after the loop.
                                    dtlTbl.clear();
                                }

                                boxTbl.clear();
                            }
                            // This settles the rows that were just boxed. When the run overshot
                            // the box size, only the last matched row is kept, and its TASK_BOX is
                            // reduced to what is still unboxed. Every other matched row is deleted
                            // from the source set.
                            for (int l = 0; l < matchedList.size(); l++) {
                                if ((l >= matchedList.size() - 1) &&
                                        (partBox > boxParam)) {
                                    // For example, with partBox 12 and useBox 10 the kept row's
                                    // TASK_BOX becomes 2, and a single row of 25 boxed as two
                                    // boxes of 10 keeps 5.
                                    psTbl.getRecordById(
                                            matchedList.get(l)).
                                            getField("TASK_BOX")
                                            .setNumber(
                                                    new BigDecimal(partBox - useBox));

                                    psTbl.getRecordById(matchedList.get(l)).post();
                                } else {
                                    psTbl.deleteById(matchedList.get(l));
                                    if (l == 0) {
                                        // Deleting the first matched row, which is row j itself,
                                        // shifts the later rows down by one. Stepping j back means
                                        // the row that moves into slot j is visited next instead
                                        // of skipped. The other matched rows all sit after j, so
                                        // deleting them does not affect j.
                                        j--;
                                    }
                                }
                            }
                        }

                        // The run is reset after every row, whether or not a box was built, so a
                        // deferred row is tried again at the next level.
                        matchedList.clear();
                        partBox = 0;
                    }
                }
            }

            // boxes is set only on success; on failure it keeps whatever value the caller gave it.
            if (boxes != null) {
                boxes.value = boxCodes;
            }
            stmt.close();

            if (stmt2 != null) {
                stmt2.close();
            }
        } catch (Exception e) {
            // Any failure marks the whole transaction for rollback, so boxes already added,
            // confirmed, packed or attached earlier in this call are undone together. No partial
            // set of boxes survives an error.
            TxUnit.setRollback();
            // errmsg receives the text of whatever failed, from the right check through to a
            // failed attach.
            ExceptionFormat.format(e, errmsg);

            return false;
        } finally {
            // The passkey state is read before it is granted for the box work, so this only revokes
            // a passkey that this call acquired; a passkey the caller already held is left in place.
            // When anything fails before the grant, passkey is still true and nothing is revoked.
            if (!passkey && home != null) {
                home.revokePasskey();
            }
        }

        return true;
    }
}
