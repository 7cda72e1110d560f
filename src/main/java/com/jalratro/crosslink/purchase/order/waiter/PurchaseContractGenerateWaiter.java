/*
 * Lists open demand that purchase contracts can be raised for, and turns a chosen set of those
 * rows into contracts. listRequirement reads criteria keys such as MODE, DOC_TYPE, BIZ_TYPE, the
 * dates and BXI_ENABLED, and builds SQL over either the demand tables or sales and internal
 * contract lines. It then loads the rows into the record set the caller passed in. generate takes
 * rows of that shape as its parameters record set, groups them by vendor through an index, and
 * prices each product class. It adds one contract per vendor through PurchaseContractHome, then
 * confirms, checks and binds it as the source requires. Both methods read the owner id from the
 * session and report failure as message text with a false return.
 */
package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.document.homeintf.CompanyHome;
import com.jalratro.crosslink.partner.returnable.homeintf.PsRtRateHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.purchase.config.homeintf.PucTypeHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractGenerateHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SdBindingBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SdBindingHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SdCooperatingBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SdCooperatingHome;
import com.jalratro.crosslink.sdbalance.config.homeintf.SdPolicyHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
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

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The class has no fields, so each call works only from its arguments, the session context and the
 * connection TxUnit hands out for the current transaction.
 */
public class PurchaseContractGenerateWaiter implements PurchaseContractGenerateHome {
    /**
     * Lists the open requirements that can become purchase contracts. MODE "SDB" (the default when
     * null) reads the demand tables. MODE "DOC" reads sales contracts (SLC) and internal contracts
     * (IBC). BXI_ENABLED switches from item quantities to box quantities.
     */
    public boolean listRequirement(Object criteria, Object parameters,
                                   VariantHolder<Object> result,
                                   VariantHolder<String> message) {
        // Any exception in the body is turned into message text by ExceptionFormat, followed by a
        // false return. This includes the permission refusal and a failed cast of a criteria
        // value. Unlike generate, this method does not call TxUnit.setRollback on failure.
        try {
            // One statement serves every branch. In SDB mode composeSql builds into it and the
            // named values are bound afterwards. In DOC mode composeSql is called once per part,
            // the composed text is read back each time, and the joined text is prepared on the
            // same statement at the end.
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // The cast runs before any SQL is built, so a holder value of another type fails the
            // call here, before the database is touched.
            RecordSet rs = (RecordSet) result.value;

            // OWNER_ID scopes every query that follows. SDB mode binds it as the :UNIT_ID
            // parameter. DOC mode writes its text form directly into the where clauses and the
            // already-sourced subqueries.
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().
                                 getContext().getTopic("OWNER_ID");

            // Checks the PURCHASE_CONTRACT_GENERATE right, the same one generate checks. On
            // refusal, the text validate left in message is rethrown, so it reaches the caller
            // through the catch block.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null, "PURCHASE_CONTRACT_GENERATE",
                         Global.UNKNOWN_ID, message)) {
                throw new Exception(message.value);
            }

            // criteria must be a HashMap. The keys read are MODE, DOC_TYPE, BIZ_TYPE, FROM_DATE,
            // TO_DATE and BXI_ENABLED, plus ELIMINATE_THE_GENERATED in DOC mode. Each value is
            // cast to a fixed type (String, Date or Boolean), so a value of another type fails the
            // whole call.
            HashMap param = (HashMap)criteria;
            String mode = (String)param.get("MODE");
            String docType = (String)param.get("DOC_TYPE");
            String bizType = null;
            // BIZ_TYPE is used only by the DOC queries, where it filters SLC_TYPE or IBC_TYPE. The
            // SDB queries ignore it.
            if(param.get("BIZ_TYPE") != null){
                bizType = (String)param.get("BIZ_TYPE");
            }
            Date fromDate = (Date)param.get("FROM_DATE");
            Date toDate = (Date)param.get("TO_DATE");
            // BXI_ENABLED selects the box-level tables DMD_BXI, PSC_BXI and IBC_BXI over the
            // item-level DMD, PSC_DTL and IBC_DTL, and it changes which columns the rows carry.
            // Which strings count as true is decided by BoolStr.
            boolean bxiEnabled = BoolStr.getBoolean((String)param.
                                                    get("BXI_ENABLED"));

            // A missing date leaves its string empty, and the DOC where clauses then add no bound
            // on that side. The SDB queries do not filter by date at all.
            String fromDateStr = "";
            String toDateStr = "";
            if(fromDate != null){
                // The formatter writes eight digits, year first, using the JVM default time zone.
                // The day written is therefore the local calendar day of the Date instant.
                SimpleDateFormat dtFmt = new SimpleDateFormat("yyyyMMdd");
                fromDateStr = dtFmt.format(fromDate);
            }
            if(toDate != null){
                SimpleDateFormat dtFmt = new SimpleDateFormat("yyyyMMdd");
                toDateStr = dtFmt.format(toDate);
            }

            // A null MODE is treated as "SDB". Any other MODE value prepares no SQL, and the
            // statement is executed as is.
            if(mode == null){
                mode = "SDB";
            }
            if (mode != null && mode.equals("SDB")) {//需求表
                // The starting value "B" remains in effect when the company or policy lookup
                // fails, or when no PUC row exists.
                String demandMode = "B";
                // The owner's company record, read from record 0, supplies SD_PLCY_ID. That id
                // names the policy whose PUC row holds the demand mode.
                CompanyHome cmpnyHome = WaiterFactory.
                                        getWaiter(CompanyHome.class);

                VariantHolder cmpnyResult = new VariantHolder();
                cmpnyResult.value = new TransientRecordSet();
                if (cmpnyHome.get(ownerId, cmpnyResult, message)) {
                    RecordSet cmpnyRS = (RecordSet)cmpnyResult.value;
                    Record cmpnyRc = cmpnyRS.getRecord(0);

                    SdPolicyHome sdPlcyHome = WaiterFactory.
                                              getWaiter(SdPolicyHome.class);

                    VariantHolder sdPlcyResult = new VariantHolder();
                    // Three empty record sets are passed for the policy's parts. Only element 1,
                    // the per-document-type rows carrying DOC_TYPE and DFLT_DMD_MODE, is read
                    // afterwards.
                    sdPlcyResult.value = new RecordSet[]{
                                         new RecordSet(), new RecordSet(),
                                         new RecordSet()};
                    if (sdPlcyHome.get(cmpnyRc.getField(
                            "SD_PLCY_ID").getString(),
                                       sdPlcyResult, message)) {

                        RecordSet subRS = ((RecordSet[])sdPlcyResult.value)[1];

                        // Only the first policy row with DOC_TYPE "PUC" sets the demand mode.
                        for (int i = 0; i < subRS.recordCount(); i++) {
                            if (subRS.getRecord(i).getField(
                                    "DOC_TYPE").getString().
                                equals("PUC")) {
                                demandMode = subRS.getRecord(i).getField(
                                        "DFLT_DMD_MODE").getString();
                                break;
                            }
                        }
                    }
                }

                // Item mode reads DMD and returns one row per demand line, with product and class
                // data. VENDER_ID comes from UNIT_PROD_CLS for the owner and class. That join is
                // outer, so a class with no such row still appears, with null vendor columns.
                if (!bxiEnabled) {
                    // The outer select reads from the derived table A built below, plus the vendor
                    // tables B, C and D. A column added to the outer list must therefore also
                    // exist in the inner select.
                    StringBuilder sqlBuf = new StringBuilder(
                            "SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, A.PROD_CAT_ID, A.BRAND_ID, A.YEAR_VAL, A.COLOR_ID, A.SPEC_ID, A.EDITION, A.SPEC_GRP_ID, B.VENDER_ID, C.UNIT_NUM AS VENDER_NUM, D.UNIT_NAME AS VENDER_NAME, A.DMD_DOC_TYPE, A.DMD_DOC_NUM, A.DMD_QTY " +
                            "FROM ((");
                    sqlBuf.append(
                            "(SELECT A.UNIT_ID, A.DMD_DOC_TYPE, A.DMD_DOC_NUM, A.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.PROD_CAT_ID, C.BRAND_ID, C.YEAR_VAL, B.COLOR_ID, B.SPEC_ID, B.EDITION, C.SPEC_GRP_ID, ");
                    // Demand mode "E" reads the expected external quantity and "B" reads the
                    // expected bound quantity. Any other value reads plain DMD_QTY. The column is
                    // aliased as DMD_QTY so the filter and the caller see one name.
                    sqlBuf.append(
                            (demandMode != null && demandMode.length() > 0) ?
                            (demandMode.equals("E") ?
                             "A.EXPD_EXT_QTY AS DMD_QTY, " : (demandMode.equals(
                                     "B") ?
                                                              "A.EXPD_BND_QTY AS DMD_QTY, " :
                                                              "A.DMD_QTY, ")) :
                            "A.DMD_QTY, ");
                    // The other quantity columns are still selected inside A, but the outer select
                    // returns only DMD_QTY and does not pass them on to the caller.
                    sqlBuf.append("A.STK_QTY, A.EXPD_EXT_QTY, A.EXT_QTY, A.EXPD_BND_QTY, A.BND_QTY, A.CLOSED ");
                    sqlBuf.append("FROM ((DMD A  ");
                    sqlBuf.append("INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) ");
                    sqlBuf.append("INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))");
                    sqlBuf.append(") A ");
                    // Each opening parenthesis written ahead of the derived table is closed by one
                    // of the join lines that follow. Adding or removing a join therefore means
                    // changing both the opening run and the closing text.
                    sqlBuf.append("LEFT OUTER JOIN UNIT_PROD_CLS B ON (A.UNIT_ID = B.UNIT_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)) ");
                    sqlBuf.append("LEFT OUTER JOIN SYS_UNIT_OWNER C ON (B.UNIT_ID = C.OWNER_ID AND B.VENDER_ID = C.UNIT_ID)) ");
                    sqlBuf.append("LEFT OUTER JOIN SYS_UNIT D ON (B.VENDER_ID = D.UNIT_ID)");

                    // Pairs each field name of the result with the qualified column it is read
                    // from, and is passed to composeSql. A, B, C and D here are the outer aliases,
                    // not the table aliases inside the derived table.
                    HashMap map = new HashMap();
                    map.put("UNIT_ID", "A.UNIT_ID");
                    map.put("DMD_DOC_TYPE", "A.DMD_DOC_TYPE");
                    map.put("DMD_DOC_NUM", "A.DMD_DOC_NUM");
                    map.put("PROD_ID", "A.PROD_ID");
                    map.put("PROD_CODE", "A.PROD_CODE");
                    map.put("PROD_CLS_ID", "A.PROD_CLS_ID");
                    map.put("PROD_CLS_CODE", "A.PROD_CLS_CODE");
                    map.put("PROD_NAME", "A.PROD_NAME");
                    map.put("PROD_CAT_ID", "A.PROD_CAT_ID");
                    map.put("BRAND_ID", "A.BRAND_ID");
                    map.put("YEAR_VAL", "A.YEAR_VAL");
                    map.put("COLOR_ID", "A.COLOR_ID");
                    map.put("SPEC_ID", "A.SPEC_ID");
                    map.put("EDITION", "A.EDITION");
                    map.put("SPEC_GRP_ID", "A.SPEC_GRP_ID");
                    // DMD_QTY maps to the aliased column of A. A filter on it therefore sees the
                    // quantity the demand mode picked, for example EXPD_BND_QTY in mode B, rather
                    // than the raw DMD.DMD_QTY.
                    map.put("DMD_QTY", "A.DMD_QTY");
                    map.put("VENDER_ID", "B.VENDER_ID");
                    map.put("VENDER_NUM", "C.UNIT_NUM");
                    map.put("VENDER_NAME", "D.UNIT_NAME");

                    // Only positive demand is listed, and only for the session owner. A blank
                    // docType means every document type.
                    String whereClause = "A.UNIT_ID = :UNIT_ID AND A.DMD_QTY > :DMD_QTY ";
                    if (docType != null && !docType.equals("") &&
                        docType.length() > 0) {
                        // Example: docType "SLC" adds this term, and the same test below binds
                        // :DMD_DOC_TYPE to "SLC". The parameter is bound exactly when the term is
                        // present.
                        whereClause += "AND A.DMD_DOC_TYPE = :DMD_DOC_TYPE ";
                    }

                    // The where clause keeps its named placeholders through composeSql, so the
                    // binds below must come after this call on the same statement. Rows are sorted
                    // by A.PROD_CODE.
                    ProvideHelper.composeSql(stmt, sqlBuf.toString(), whereClause, "", "",
                            "A.PROD_CODE",
                            parameters,
                            map);

                    // Binding zero turns the filter into A.DMD_QTY > 0 on the mode-chosen column.
                    // In mode E, a line whose EXPD_EXT_QTY is 0 is dropped even if its plain
                    // DMD_QTY is 5.
                    stmt.setBigDecimal("UNIT_ID", ownerId);
                    stmt.setBigDecimal("DMD_QTY", BigDecimal.ZERO);
                    if (docType != null && !docType.equals("") &&
                        docType.length() > 0) {
                        stmt.setString("DMD_DOC_TYPE", docType);
                    }
                } else {//BXI
                    // Box mode reads DMD_BXI, keyed by product class, color, edition and size
                    // string rather than by product, so PROD_ID and PROD_CODE are absent. UNIT_QTY
                    // and the size string's unit come along, and SAT supplies SAT_NUM.
                    StringBuilder sqlBuf = new StringBuilder(
                            "SELECT A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, A.SPEC_GRP_ID, A.SPEC_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.SAT_NUM, A.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, A.PROD_CAT_ID, A.BRAND_ID, A.YEAR_VAL, B.VENDER_ID, C.UNIT_NUM AS VENDER_NUM, D.UNIT_NAME AS VENDER_NAME, A.DMD_DOC_TYPE, A.DMD_DOC_NUM, A.DMD_BOX " +
                            "FROM ((((");
                    sqlBuf.append(
                            "(SELECT A.UNIT_ID, A.DMD_DOC_TYPE, A.DMD_DOC_NUM, A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.SPEC_GRP_ID, B.SPEC_ID, A.COLOR_ID, A.EDITION, B.PROD_CAT_ID, B.BRAND_ID, B.YEAR_VAL, A.EGN_STR, A.SAT_ID, C.SAT_NUM, A.UNIT_QTY, ");
                    // Same mode choice as the item branch, but applied to box columns and aliased
                    // as DMD_BOX.
                    sqlBuf.append(
                            (demandMode != null && demandMode.length() > 0) ?
                            (demandMode.equals("E") ?
                             "A.EXPD_EXT_BOX AS DMD_BOX, " : (demandMode.equals(
                                     "B") ?
                                                              "A.EXPD_BND_BOX AS DMD_BOX, " :
                                                              "A.DMD_BOX, ")) :
                            "A.DMD_BOX, ");
                    sqlBuf.append("A.STK_BOX, A.EXPD_EXT_BOX, A.EXT_BOX, A.EXPD_BND_BOX, A.BND_BOX, A.CLOSED ");
                    sqlBuf.append("FROM ((DMD_BXI A  ");
                    sqlBuf.append(
                            "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) ");
                    // SAT is joined outer, so a box line with no SAT_ID still appears, with a null
                    // SAT_NUM.
                    sqlBuf.append("LEFT OUTER JOIN SAT C ON (A.SAT_ID = C.SAT_ID))");
                    sqlBuf.append(") A ");
                    sqlBuf.append(
                            "LEFT OUTER JOIN UNIT_PROD_CLS B ON (A.UNIT_ID = B.UNIT_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)) ");
                    sqlBuf.append(
                            "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (B.UNIT_ID = C.OWNER_ID AND B.VENDER_ID = C.UNIT_ID)) ");
                    sqlBuf.append(
                            "LEFT OUTER JOIN SYS_UNIT D ON (B.VENDER_ID = D.UNIT_ID)) ");
                    // The size string may carry a unit id after '@'. For example, "X@12" joins
                    // unit 12. Strings without '@' join nothing.
                    sqlBuf.append(
                            "LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, ");
                    sqlBuf.append(
                            "$STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) ");

                    HashMap map = new HashMap();
                    map.put("UNIT_ID", "A.UNIT_ID");
                    map.put("DMD_DOC_TYPE", "A.DMD_DOC_TYPE");
                    map.put("DMD_DOC_NUM", "A.DMD_DOC_NUM");
                    map.put("PROD_CLS_ID", "A.PROD_CLS_ID");
                    map.put("PROD_CLS_CODE", "A.PROD_CLS_CODE");
                    map.put("PROD_NAME", "A.PROD_NAME");
                    map.put("PROD_CAT_ID", "A.PROD_CAT_ID");
                    map.put("BRAND_ID", "A.BRAND_ID");
                    map.put("YEAR_VAL", "A.YEAR_VAL");
                    map.put("SPEC_GRP_ID", "A.SPEC_GRP_ID");
                    map.put("SPEC_ID", "A.SPEC_ID");
                    map.put("COLOR_ID", "A.COLOR_ID");
                    map.put("EDITION", "A.EDITION");
                    // UNIT_QTY is a box-only field. The item query has no such column, so a caller
                    // filter on it works only in box mode.
                    map.put("UNIT_QTY", "A.UNIT_QTY");
                    // Criteria on DMD_QTY are mapped to the box column, so callers can filter by
                    // the same name in both modes.
                    map.put("DMD_QTY", "A.DMD_BOX");
                    map.put("VENDER_ID", "B.VENDER_ID");
                    map.put("VENDER_NUM", "C.UNIT_NUM");
                    map.put("VENDER_NAME", "D.UNIT_NAME");

                    // The same owner and positive-quantity rule as in item mode, now applied to
                    // the mode-chosen box column aliased as DMD_BOX. Example: DMD_BOX 0 drops the
                    // line and DMD_BOX 3 keeps it.
                    String whereClause = "A.UNIT_ID = :UNIT_ID AND A.DMD_BOX > :DMD_BOX ";
                    if (docType != null && !docType.equals("") &&
                        docType.length() > 0) {
                        whereClause += "AND A.DMD_DOC_TYPE = :DMD_DOC_TYPE ";
                    }

                    // Rows sort by class code, then color, then edition, which keeps every box
                    // line of one class and color next to each other.
                    ProvideHelper.composeSql(stmt, sqlBuf.toString(), whereClause, "", "",
							"A.PROD_CLS_CODE, A.COLOR_ID, A.EDITION",
                            parameters,
                            map);

                    stmt.setBigDecimal("UNIT_ID", ownerId);
                    stmt.setBigDecimal("DMD_BOX", BigDecimal.ZERO);
                    if (docType != null && !docType.equals("") &&
                        docType.length() > 0) {
                        stmt.setString("DMD_DOC_TYPE", docType);
                    }
                }
            } else if (mode != null && mode.equals("DOC")) {//销售合约
                // Each system parameter is read once per call. SALES_CONTRACT_PURCHASE_CONTROL
                // adds the PU_CTRL = 'P' term to the SLC parts, and
                // INTERNAL_CONTRACT_PURCHASE_CONTROL adds it to the IBC parts.
                SysParameterHome sysParamHome = WaiterFactory.
                                                getWaiter(SysParameterHome.class);
                boolean salesContractPurchaseControl = BoolStr.getBoolean(
                        sysParamHome.getValue(
                                "SALES_CONTRACT_PURCHASE_CONTROL"));

                boolean internalContractPurchaseControl = BoolStr.getBoolean(
                        sysParamHome.getValue(
                                "INTERNAL_CONTRACT_PURCHASE_CONTROL"));

                // sql collects the composed text of each part in order: SLC first, then " UNION
                // ALL " when both parts are built, then IBC.
                String sql = "";
                String reform = "";

                // ELIMINATE_THE_GENERATED must be present in the criteria. A missing value fails
                // the unboxing cast, and the whole call returns false.
                boolean eliminateTheGenerated = (Boolean)param.get(
                        "ELIMINATE_THE_GENERATED"); //是否剔除已生成供货合同的需求单据

                if (!bxiEnabled) {
                    // One map serves both the SLC and IBC parts. Both outer selects expose the
                    // same names under alias A, with vendor columns from F, G and H, so caller
                    // filters resolve the same way in each part.
                    HashMap map = new HashMap();
                    map.put("UNIT_ID", "A.UNIT_ID");
                    map.put("PROD_ID", "A.PROD_ID");
                    map.put("PROD_CODE", "A.PROD_CODE");
                    map.put("PROD_CLS_ID", "A.PROD_CLS_ID");
                    map.put("PROD_CLS_CODE", "A.PROD_CLS_CODE");
                    map.put("PROD_NAME", "A.PROD_NAME");
                    map.put("PROD_CAT_ID", "A.PROD_CAT_ID");
                    map.put("BRAND_ID", "A.BRAND_ID");
                    map.put("YEAR_VAL", "A.YEAR_VAL");
                    map.put("COLOR_ID", "A.COLOR_ID");
                    map.put("SPEC_ID", "A.SPEC_ID");
                    map.put("EDITION", "A.EDITION");
                    map.put("SPEC_GRP_ID", "A.SPEC_GRP_ID");
                    map.put("DMD_QTY", "A.DMD_QTY");
                    map.put("VENDER_ID", "F.VENDER_ID");
                    map.put("VENDER_NUM", "G.UNIT_NUM");
                    map.put("VENDER_NAME", "H.UNIT_NAME");
                    map.put("EFFECTIVE", "A.EFFECTIVE");
                    map.put("DOC_DATE", "A.DOC_DATE");
                    map.put("BXI_ENABLED", "A.BXI_ENABLED");
                    map.put("DMD_WAREH_ID", "A.DMD_WAREH_ID");
                    map.put("DMD_WAREH_NUM", "A.DMD_WAREH_NUM");
                    map.put("DMD_WAREH_NAME", "A.DMD_WAREH_NAME");
                    map.put("SUP_WAREH_ID", "A.SUP_WAREH_ID");
                    map.put("SUP_WAREH_NUM", "A.SUP_WAREH_NUM");
                    map.put("SUP_WAREH_NAME", "A.SUP_WAREH_NAME");
                    map.put("DMD_UNIT_ID", "A.DMD_UNIT_ID");
                    map.put("DMD_UNIT_NAME", "A.DMD_UNIT_NAME");
                    map.put("DMD_UNIT_NUM", "A.DMD_UNIT_NUM");
                    map.put("DMD_DOC_NUM", "A.DMD_DOC_NUM");
                    map.put("OPR_ID", "A.OPR_ID");
                    map.put("OPR_CODE", "A.OPR_CODE");
                    map.put("OPR_NAME", "A.OPR_NAME");
                    map.put("CHKR_ID", "A.CHKR_ID");
                    map.put("CHKR_NUM", "A.CHKR_NUM");
                    map.put("CHKR_NAME", "A.CHKR_NAME");

                    // A blank or null docType builds this SLC part as well as the IBC part. "SLC"
                    // builds only this one.
                    if (docType == null || docType.equals("") ||
                        docType.length() <= 0 ||
                        docType.equals("SLC")) {
                        // Each row is labelled with the literal 'SLC' as DMD_DOC_TYPE, and the IBC
                        // part uses 'IBC'. generate later reads this column to tell the two apart
                        // and to find sales contracts to finish.
                        StringBuilder sqlBuf = new StringBuilder(
                                "SELECT A.UNIT_ID, A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.PROD_CLS_CODE, A.SPEC_GRP_ID, A.PROD_NAME, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.PROD_CAT_ID, A.BRAND_ID, A.YEAR_VAL, A.REQD_DATE, A.DMD_QTY, F.VENDER_ID, H.UNIT_NAME AS VENDER_NAME, G.UNIT_NUM AS VENDER_NUM, 'SLC' AS DMD_DOC_TYPE, A.DMD_DOC_NUM, A.BXI_ENABLED, A.DOC_DATE, A.EFFECTIVE, A.DMD_UNIT_ID, A.DMD_UNIT_NUM, A.DMD_UNIT_NAME, A.DMD_WAREH_ID, A.DMD_WAREH_NUM, A.DMD_WAREH_NAME, A.SUP_WAREH_ID, A.SUP_WAREH_NUM, A.SUP_WAREH_NAME, A.OPR_ID, A.OPR_CODE, A.OPR_NAME, A.CHKR_ID, A.CHKR_NUM, A.CHKR_NAME ");
                        sqlBuf.append(" FROM (((");
                        // The middle level attaches product and class data from PRODUCT (D) and
                        // PROD_CLS (E) to each contract line. It also adds names and numbers for
                        // the demand unit and both warehouses from SYS_UNIT and SYS_UNIT_OWNER.
                        sqlBuf.append("(SELECT A.UNIT_ID, A.SLC_TYPE, A.PROD_ID, " +
                                    "D.PROD_CODE, E.PROD_CLS_ID, E.PROD_CLS_CODE, E.SPEC_GRP_ID, " +
                                    "E.PROD_NAME, D.COLOR_ID, D.EDITION, D.SPEC_ID, " +
                                    "E.PROD_CAT_ID, E.BRAND_ID, E.YEAR_VAL, A.REQD_DATE, ");
                        // When excluding generated quantities, demand is the contract quantity
                        // minus the sum already sourced into purchase contracts: for example, 10 -
                        // 4 = 6. A missing sum counts as 0.
                        sqlBuf.append(
                                eliminateTheGenerated ?
                                "A.QTY - $IIF$(RS.QTY IS NULL, 0, RS.QTY)" :
                                "A.QTY");
                        sqlBuf.append(
                                " AS DMD_QTY, A.DMD_DOC_NUM, A.BXI_ENABLED, A.EFFECTIVE, A.PU_CTRL, A.DOC_DATE,");
                        sqlBuf.append(
                                " A.DMD_UNIT_ID, G.UNIT_NAME AS DMD_UNIT_NAME, R.UNIT_NUM AS DMD_UNIT_NUM,");
                        sqlBuf.append(
                                " A.DMD_WAREH_ID, X.UNIT_NUM AS DMD_WAREH_NUM, Y.UNIT_NAME AS DMD_WAREH_NAME,");
                        sqlBuf.append(
                                " A.SUP_WAREH_ID, X1.UNIT_NUM AS SUP_WAREH_NUM, Y1.UNIT_NAME AS SUP_WAREH_NAME, ");
                        sqlBuf.append(
                                "A.OPR_ID, A.OPR_CODE, A.OPR_NAME, ");
                        sqlBuf.append(
                                "A.CHKR_ID, A.CHKR_NUM, A.CHKR_NAME ");
                        sqlBuf.append(" FROM ((((((((");
                        // The extra opening parenthesis balances the additional ")" closing the RS
                        // join added below. Both are appended under the same condition.
                        if (eliminateTheGenerated) {
                            sqlBuf.append("(");
                        }
                        // The innermost level returns one row per PSC_DTL line of the PSC that
                        // each SLC points to. Quantity, vendee, vendor and warehouses come from
                        // the PSC header and detail. SLC supplies its own number, type, PU_CTRL
                        // and checker.
                        sqlBuf.append(
                                "(SELECT B.PSC_NUM, A.UNIT_ID, A.SLC_TYPE, C.PROD_ID, C.REQD_DATE,");
                        sqlBuf.append(
                                " C.QTY, A.SLC_NUM AS DMD_DOC_NUM, B.BXI_ENABLED, B.EFFECTIVE, A.PU_CTRL, B.DOC_DATE,");
                        sqlBuf.append(
                                " B.VENDEE_ID AS DMD_UNIT_ID, B.VENDER_ID, B.VDE_WAREH_ID AS DMD_WAREH_ID, B.VDR_WAREH_ID AS SUP_WAREH_ID, ");
                        sqlBuf.append(
                                " B.OPR_ID, N.PRSNL_CODE AS OPR_CODE, N.FULL_NAME AS OPR_NAME, ");
                        sqlBuf.append(
                                " A.CHKR_ID, A1.PRSNL_NUM AS CHKR_NUM, A2.FULL_NAME AS CHKR_NAME ");
                        // SLC is joined to PSC and PSC_DTL with inner joins, so an SLC without a
                        // PSC or without detail lines yields no rows. The three person joins are
                        // outer.
                        sqlBuf.append("FROM (((((SLC A");
                        sqlBuf.append(
                                " INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM))");
                        sqlBuf.append(
                                " INNER JOIN PSC_DTL C ON (A.PSC_NUM = C.PSC_NUM))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_PRSNL N ON (B.OPR_ID = N.PRSNL_ID)) ");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_PRSNL_OWNER A1 ON (A.UNIT_ID = A1.OWNER_ID AND A.CHKR_ID = A1.PRSNL_ID)) ");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_PRSNL A2 ON (A.CHKR_ID = A2.PRSNL_ID)) ");
                        sqlBuf.append(")");
                        sqlBuf.append(" A");
                        sqlBuf.append(
                                " INNER JOIN PRODUCT D ON (A.PROD_ID = D.PROD_ID)) ");
                        sqlBuf.append(
                                " INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID))");
                        if (eliminateTheGenerated) {
                            // Sums quantities already sourced from SLC per document and product
                            // for this owner. These sums are subtracted above.
                            sqlBuf.append(
                                    " LEFT OUTER JOIN (SELECT A.SRC_DOC_NUM, A.PROD_ID, SUM(A.QTY) AS QTY FROM PSC_DTL_SRC A WHERE A.SRC_DOC_TYPE = 'SLC' AND A.SRC_DOC_UNIT_ID = ");
                            // ownerId is written as its BigDecimal text. For an owner id of 100
                            // the subquery reads SRC_DOC_UNIT_ID = 100.
                            sqlBuf.append(ownerId);
                            sqlBuf.append(
                                    " GROUP BY A.SRC_DOC_NUM, A.PROD_ID)" +
                                    "RS ON (A.PROD_ID = RS.PROD_ID AND A.DMD_DOC_NUM = RS.SRC_DOC_NUM))");
                        }
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT G ON (A.DMD_UNIT_ID = G.UNIT_ID)) ");
                        // The demand unit's number comes from SYS_UNIT_OWNER, with the PSC vendor
                        // as owner and the vendee as unit.
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT_OWNER R ON (A.VENDER_ID = R.OWNER_ID AND A.DMD_UNIT_ID = R.UNIT_ID))");
                        // Demand warehouse numbers are looked up with the demand unit as owner,
                        // while the supplier warehouse numbers (X1) are looked up with the vendor
                        // as owner.
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT_OWNER X ON (A.DMD_UNIT_ID = X.OWNER_ID AND A.DMD_WAREH_ID = X.UNIT_ID))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT Y ON (A.DMD_WAREH_ID = Y.UNIT_ID))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT_OWNER X1 ON (A.VENDER_ID = X1.OWNER_ID AND A.SUP_WAREH_ID = X1.UNIT_ID))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT Y1 ON (A.SUP_WAREH_ID = Y1.UNIT_ID))) A");
                        // F is the owner's UNIT_PROD_CLS row for the class. The outer select
                        // returns F.VENDER_ID as VENDER_ID, so the vendor offered to generate
                        // comes from this table, not from the PSC's own vendor.
                        sqlBuf.append(
                                " LEFT OUTER JOIN UNIT_PROD_CLS F ON (A.UNIT_ID = F.UNIT_ID AND A.PROD_CLS_ID = F.PROD_CLS_ID))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT_OWNER G ON (F.UNIT_ID = G.OWNER_ID AND F.VENDER_ID = G.UNIT_ID))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT H ON (F.VENDER_ID = H.UNIT_ID)) ");

                        // The owner id and the Boolean flag are inlined as literals because the
                        // joined text is prepared later as plain SQL. Named parameters are not
                        // bound in DOC mode.
                        String whereClause = "A.UNIT_ID = " + ownerId + " AND A.BXI_ENABLED = '" +
                                      BoolStr.getString(bxiEnabled) + "'" +
                                      " AND A.EFFECTIVE = '" + "T" +
                                      "'";
                        // Single quotes are doubled so the value stays inside its SQL string
                        // literal.
                        if (bizType != null) {
                            whereClause += " AND A.SLC_TYPE = '" + bizType.replace("'", "''") + "'";
                        }
                        // When SALES_CONTRACT_PURCHASE_CONTROL is on, only sales contracts marked
                        // 'P' are listed.
                        if (salesContractPurchaseControl) {
                            whereClause += " AND A.PU_CTRL = 'P'";
                        }
                        // Dates are passed as eight-digit year-month-day text, matching the
                        // yyyyMMdd format above. An empty string means no bound.
                        if(fromDateStr != null && !fromDateStr.equals("") && fromDateStr.length() > 0){
                            whereClause += " AND A.DOC_DATE >= $STRTODATE$('" + fromDateStr + "')";
                        }
                        if(toDateStr != null && !toDateStr.equals("") && toDateStr.length() > 0){
                            whereClause += " AND A.DOC_DATE <= $STRTODATE$('" + toDateStr + "')";
                        }
                        // Applies the subtraction result, so fully generated lines (0 or less
                        // remaining) drop out.
                        if (eliminateTheGenerated) {
                            whereClause += " AND A.DMD_QTY > 0";
                        }

                        // Each part receives the caller's parameters and the same map, so a caller
                        // filter is applied to each part on its own.
                        ProvideHelper.composeSql(stmt, sqlBuf.toString(), whereClause, "", "",
                                "",
                                parameters, map);
                        // The composed JDBC text is collected rather than run, so the SLC and IBC
                        // parts can be joined into one query.
                        sql += stmt.getJdbcSql();
                    }
                    if (docType == null || docType.equals("") ||
                        docType.length() <= 0 ||
                        docType.equals("IBC")) {
                        // UNION ALL is added only when both parts are built, which happens only
                        // for a blank docType. Both parts must keep the same column list in the
                        // same order. A docType other than SLC or IBC leaves the SQL empty.
                        if (docType == null || docType.equals("") ||
                            docType.length() <= 0) {
                            sql += " UNION ALL ";
                        }
                        // The IBC outer select lists the same columns in the same order as the SLC
                        // one, differing only in the 'IBC' label. That match is required for UNION
                        // ALL to line the columns up.
                        StringBuilder sqlBuf = new StringBuilder(
                                "SELECT A.UNIT_ID, A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.PROD_CLS_CODE, A.SPEC_GRP_ID, A.PROD_NAME, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.PROD_CAT_ID, A.BRAND_ID, A.YEAR_VAL, A.REQD_DATE, A.DMD_QTY, F.VENDER_ID, H.UNIT_NAME AS VENDER_NAME, G.UNIT_NUM AS VENDER_NUM, 'IBC' AS DMD_DOC_TYPE, A.DMD_DOC_NUM, A.BXI_ENABLED, A.DOC_DATE, A.EFFECTIVE, A.DMD_UNIT_ID, A.DMD_UNIT_NUM, A.DMD_UNIT_NAME, A.DMD_WAREH_ID, A.DMD_WAREH_NUM, A.DMD_WAREH_NAME, A.SUP_WAREH_ID, A.SUP_WAREH_NUM, A.SUP_WAREH_NAME, A.OPR_ID, A.OPR_CODE, A.OPR_NAME, A.CHKR_ID, A.CHKR_NUM, A.CHKR_NAME ");
                        sqlBuf.append(" FROM (((");
                        sqlBuf.append("(SELECT A.UNIT_ID, A.IBC_TYPE, A.PROD_ID, " +
                                    "D.PROD_CODE, E.PROD_CLS_ID, E.PROD_CLS_CODE, E.SPEC_GRP_ID, " +
                                    "E.PROD_NAME, D.COLOR_ID, D.EDITION, D.SPEC_ID, " +
                                    "E.PROD_CAT_ID, E.BRAND_ID, E.YEAR_VAL, A.REQD_DATE, ");
                        sqlBuf.append(
                                eliminateTheGenerated ?
                                "A.QTY - $IIF$(RS.QTY IS NULL, 0, RS.QTY)" :
                                "A.QTY");
                        sqlBuf.append(" AS DMD_QTY, ");
                        sqlBuf.append(
                                " A.DMD_DOC_NUM, A.BXI_ENABLED, A.DOC_DATE, A.EFFECTIVE, A.PU_CTRL, ");
                        // IBC rows use the contract's own unit as the demand unit, its receiving
                        // warehouse as the demand warehouse, and its delivering warehouse as the
                        // supply warehouse.
                        sqlBuf.append(
                                " A.UNIT_ID AS DMD_UNIT_ID, G.UNIT_NAME AS DMD_UNIT_NAME, R.UNIT_NUM AS DMD_UNIT_NUM, ");
                        sqlBuf.append(
                                " A.RCV_WAREH_ID AS DMD_WAREH_ID, X.UNIT_NUM AS DMD_WAREH_NUM, Y.UNIT_NAME AS DMD_WAREH_NAME, ");
                        sqlBuf.append(
                                " A.DELIV_WAREH_ID AS SUP_WAREH_ID, X1.UNIT_NUM AS SUP_WAREH_NUM, Y1.UNIT_NAME AS SUP_WAREH_NAME, ");
                        sqlBuf.append(
                                "A.OPR_ID, A.OPR_CODE, A.OPR_NAME, ");
                        sqlBuf.append(
                                "A.CHKR_ID, A.CHKR_NUM, A.CHKR_NAME ");
                        sqlBuf.append(" FROM ((((((((");
                        if (eliminateTheGenerated) {
                            sqlBuf.append("(");
                        }
                        // The innermost level returns one row per IBC_DTL line. Every header value
                        // comes from IBC itself, with no PSC involved.
                        sqlBuf.append("(SELECT A.UNIT_ID, A.IBC_TYPE, C.PROD_ID, C.REQD_DATE, C.QTY, A.IBC_NUM AS DMD_DOC_NUM, A.BXI_ENABLED, ");
                        sqlBuf.append("A.DOC_DATE, A.EFFECTIVE, A.PU_CTRL, A.RCV_WAREH_ID, A.DELIV_WAREH_ID, ");
                        sqlBuf.append("A.OPR_ID, L.PRSNL_CODE AS OPR_CODE, L.FULL_NAME AS OPR_NAME, ");
                        sqlBuf.append("A.CHKR_ID, M.PRSNL_NUM AS CHKR_NUM, N.FULL_NAME AS CHKR_NAME ");
                        sqlBuf.append("FROM ((((IBC A INNER JOIN IBC_DTL C ON (A.IBC_NUM = C.IBC_NUM))");
                        sqlBuf.append("LEFT OUTER JOIN SYS_PRSNL L ON (A.OPR_ID = L.PRSNL_ID)) ");
                        // The checker's number is read with the IBC unit as owner. The operator
                        // and checker names come from SYS_PRSNL through outer joins, so a missing
                        // person leaves nulls instead of dropping the line.
                        sqlBuf.append("LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.CHKR_ID = M.PRSNL_ID AND A.UNIT_ID = M.OWNER_ID)) ");
                        sqlBuf.append("LEFT OUTER JOIN SYS_PRSNL N ON (A.CHKR_ID = N.PRSNL_ID))");
                        sqlBuf.append(")");
                        sqlBuf.append(" A");
                        sqlBuf.append(
                                " INNER JOIN PRODUCT D ON (A.PROD_ID = D.PROD_ID))");
                        sqlBuf.append(
                                " INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID))");
                        if (eliminateTheGenerated) {
                            sqlBuf.append(
                                    " LEFT OUTER JOIN (SELECT A.SRC_DOC_NUM, A.PROD_ID, SUM(A.QTY) AS QTY FROM PSC_DTL_SRC A WHERE A.SRC_DOC_TYPE = 'IBC' AND A.SRC_DOC_UNIT_ID = ");
                            sqlBuf.append(ownerId);
                            sqlBuf.append(
                                    " GROUP BY A.SRC_DOC_NUM, A.PROD_ID)" +
                                    "RS ON (A.PROD_ID = RS.PROD_ID AND A.DMD_DOC_NUM = RS.SRC_DOC_NUM))");
                        }
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT G ON (A.UNIT_ID = G.UNIT_ID))");
                        // The unit number is looked up under the session owner here. In the SLC
                        // part it is looked up under the contract's vendor.
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT_OWNER R ON (R.UNIT_ID = A.UNIT_ID AND R.OWNER_ID = ");
                        sqlBuf.append(ownerId);
                        sqlBuf.append("))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT_OWNER X ON (A.UNIT_ID = X.OWNER_ID AND A.RCV_WAREH_ID = X.UNIT_ID))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT Y ON (A.RCV_WAREH_ID = Y.UNIT_ID))");
                        // Both warehouse numbers of an internal contract are looked up with the
                        // IBC unit as owner. In the SLC part the supplier side uses the vendor as
                        // owner.
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT_OWNER X1 ON (A.UNIT_ID = X1.OWNER_ID AND A.DELIV_WAREH_ID = X1.UNIT_ID))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT Y1 ON (A.DELIV_WAREH_ID = Y1.UNIT_ID))) A");
                        sqlBuf.append(
                                " LEFT OUTER JOIN UNIT_PROD_CLS F ON (A.UNIT_ID = F.UNIT_ID AND A.PROD_CLS_ID = F.PROD_CLS_ID))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT_OWNER G ON (F.UNIT_ID = G.OWNER_ID AND F.VENDER_ID = G.UNIT_ID))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT H ON (F.VENDER_ID = H.UNIT_ID)) ");

                        String whereClause = "A.UNIT_ID = " + ownerId + " AND A.BXI_ENABLED = '" +
                                      BoolStr.getString(bxiEnabled) + "'" +
                                      " AND A.EFFECTIVE = '" + "T" +
                                      "'";
                        if (bizType != null) {
                            whereClause += " AND A.IBC_TYPE = '" + bizType.replace("'", "''") + "'";
                        }
                        // When INTERNAL_CONTRACT_PURCHASE_CONTROL is on, the 'P' restriction
                        // applies to internal contracts instead.
                        if (internalContractPurchaseControl) {
                            whereClause += " AND A.PU_CTRL = 'P'";
                        }
                        if(fromDateStr != null && !fromDateStr.equals("") && fromDateStr.length() > 0){
                            whereClause += " AND A.DOC_DATE >= $STRTODATE$('" + fromDateStr + "')";
                        }
                        if(toDateStr != null && !toDateStr.equals("") && toDateStr.length() > 0){
                            whereClause += " AND A.DOC_DATE <= $STRTODATE$('" + toDateStr + "')";
                        }
                        if (eliminateTheGenerated) {
                            whereClause += " AND A.DMD_QTY > 0";
                        }

                        ProvideHelper.composeSql(stmt, sqlBuf.toString(), whereClause, "", "",
                                "",
                                parameters, map);
                        sql += stmt.getJdbcSql();
                    }
                } else {//BXI
                    // The box-mode map exposes the box quantity under its own name, DMD_BOX, and
                    // adds EGN_STR, SAT_ID and SAT_NUM. The demand-table box query instead maps
                    // DMD_QTY onto the box column.
                    HashMap map = new HashMap();
                    map.put("UNIT_ID", "A.UNIT_ID");
                    map.put("DMD_DOC_NUM", "A.DMD_DOC_NUM");
                    map.put("PROD_CLS_ID", "A.PROD_CLS_ID");
                    map.put("PROD_CLS_CODE", "A.PROD_CLS_CODE");
                    map.put("PROD_NAME", "A.PROD_NAME");
                    map.put("PROD_CAT_ID", "A.PROD_CAT_ID");
                    map.put("BRAND_ID", "A.BRAND_ID");
                    map.put("YEAR_VAL", "A.YEAR_VAL");
                    map.put("COLOR_ID", "A.COLOR_ID");
                    map.put("EDITION", "A.EDITION");
                    map.put("SPEC_GRP_ID", "A.SPEC_GRP_ID");
                    map.put("DMD_BOX", "A.DMD_BOX");
                    map.put("EGN_STR", "A.EGN_STR");
                    map.put("SAT_ID", "A.SAT_ID");
                    map.put("SAT_NUM", "A.SAT_NUM");
                    map.put("VENDER_ID", "F.VENDER_ID");
                    map.put("VENDER_NUM", "G.UNIT_NUM");
                    map.put("VENDER_NAME", "H.UNIT_NAME");
                    map.put("EFFECTIVE", "A.EFFECTIVE");
                    map.put("DOC_DATE", "A.DOC_DATE");
                    map.put("BXI_ENABLED", "A.BXI_ENABLED");
                    map.put("DMD_WAREH_ID", "A.DMD_WAREH_ID");
                    map.put("DMD_WAREH_NUM", "A.DMD_WAREH_NUM");
                    map.put("DMD_WAREH_NAME", "A.DMD_WAREH_NAME");
                    map.put("SUP_WAREH_ID", "A.SUP_WAREH_ID");
                    map.put("SUP_WAREH_NUM", "A.SUP_WAREH_NUM");
                    map.put("SUP_WAREH_NAME", "A.SUP_WAREH_NAME");
                    map.put("DMD_UNIT_ID", "A.DMD_UNIT_ID");
                    map.put("DMD_UNIT_NAME", "A.DMD_UNIT_NAME");
                    map.put("DMD_UNIT_NUM", "A.DMD_UNIT_NUM");
                    map.put("OPR_ID", "A.OPR_ID");
                    map.put("OPR_CODE", "A.OPR_CODE");
                    map.put("OPR_NAME", "A.OPR_NAME");
                    map.put("CHKR_ID", "A.CHKR_ID");
                    map.put("CHKR_NUM", "A.CHKR_NUM");
                    map.put("CHKR_NAME", "A.CHKR_NAME");

                    if (docType == null || docType.equals("") ||
                        docType.length() <= 0 ||
                        docType.equals("SLC")) {
                        // The SLC box outer select adds BXI_UNIT_CODE and BXI_UNIT_NAME from G1,
                        // the unit parsed out of the size string. Like the item parts, it must
                        // keep its column order identical to the IBC box select.
                        StringBuilder sqlBuf = new StringBuilder(
                                "SELECT A.UNIT_ID, A.PROD_CLS_ID, A.PROD_CLS_CODE, A.SPEC_GRP_ID, A.PROD_NAME, A.COLOR_ID, A.EDITION, A.PROD_CAT_ID, A.BRAND_ID, A.YEAR_VAL, A.REQD_DATE, A.UNIT_QTY, A.DMD_BOX, A.EGN_STR, A.SAT_ID, A.SAT_NUM, G1.UNIT_CODE AS BXI_UNIT_CODE, G1.UNIT_NAME AS BXI_UNIT_NAME, F.VENDER_ID, H.UNIT_NAME AS VENDER_NAME, G.UNIT_NUM AS VENDER_NUM, 'SLC' AS DMD_DOC_TYPE, A.DMD_DOC_NUM, A.BXI_ENABLED, A.DOC_DATE, A.EFFECTIVE, A.DMD_UNIT_ID, A.DMD_UNIT_NUM, A.DMD_UNIT_NAME, A.DMD_WAREH_ID, A.DMD_WAREH_NUM, A.DMD_WAREH_NAME, A.SUP_WAREH_ID, A.SUP_WAREH_NUM, A.SUP_WAREH_NAME, A.OPR_ID, A.OPR_CODE, A.OPR_NAME, A.CHKR_ID, A.CHKR_NUM, A.CHKR_NAME ");
                        sqlBuf.append(" FROM ((((");
                        sqlBuf.append("(SELECT A.UNIT_ID, A.SLC_TYPE, A.PROD_CLS_ID, E.PROD_CLS_CODE, E.SPEC_GRP_ID, E.PROD_NAME, " +
                                    " A.COLOR_ID, A.EDITION, E.PROD_CAT_ID, E.BRAND_ID, E.YEAR_VAL, A.REQD_DATE, A.UNIT_QTY, ");
                        // When excluding, DMD_BOX is BOX minus the matched sourced sum, for
                        // example 12 - 5 = 7. RS is null when no sourced row shares all five keys,
                        // and the full 12 then remains.
                        sqlBuf.append(
                                eliminateTheGenerated ?
                                "A.BOX - $IIF$(RS.BOX IS NULL, 0, RS.BOX)" :
                                "A.BOX");
                        sqlBuf.append(
                                " AS DMD_BOX, " +
                                " A.EGN_STR, A.SAT_ID, D.SAT_NUM,");
                        sqlBuf.append(
                                " A.DMD_DOC_NUM, A.BXI_ENABLED, A.DOC_DATE, A.EFFECTIVE, A.PU_CTRL,");
                        sqlBuf.append(
                                " A.VENDEE_ID AS DMD_UNIT_ID, G.UNIT_NAME AS DMD_UNIT_NAME, R.UNIT_NUM AS DMD_UNIT_NUM,");
                        sqlBuf.append(
                                " A.VDE_WAREH_ID AS DMD_WAREH_ID, X.UNIT_NUM AS DMD_WAREH_NUM, Y.UNIT_NAME AS DMD_WAREH_NAME,");
                        sqlBuf.append(
                                " A.VDR_WAREH_ID AS SUP_WAREH_ID, X1.UNIT_NUM AS SUP_WAREH_NUM, Y1.UNIT_NAME AS SUP_WAREH_NAME, ");
                        sqlBuf.append(
                                "A.OPR_ID, A.OPR_CODE, A.OPR_NAME, ");
                        sqlBuf.append(
                                "A.CHKR_ID, A.CHKR_NUM, A.CHKR_NAME ");
                        sqlBuf.append(" FROM ((((((((");
                        if (eliminateTheGenerated) {
                            sqlBuf.append("(");
                        }
                        // The innermost level returns one row per PSC_BXI line of the SLC's PSC.
                        // Each line carries class, color, edition, size string, SAT and box count.
                        sqlBuf.append(
                                "(SELECT A.UNIT_ID, A.SLC_TYPE, C.PROD_CLS_ID, C.REQD_DATE, C.COLOR_ID, C.EDITION, C.UNIT_QTY, ");
                        sqlBuf.append(
                                "C.EGN_STR, C.SAT_ID, C.BOX, A.SLC_NUM AS DMD_DOC_NUM, B.BXI_ENABLED, B.EFFECTIVE, A.PU_CTRL, B.DOC_DATE,");
                        // Unlike the item query, vendee and warehouse ids keep their PSC names at
                        // this level. They are renamed to DMD_UNIT_ID, DMD_WAREH_ID and
                        // SUP_WAREH_ID one level up.
                        sqlBuf.append(
                                " B.VENDEE_ID, B.VENDER_ID, B.VDE_WAREH_ID, B.VDR_WAREH_ID, ");
                        sqlBuf.append(
                                " B.OPR_ID, N.PRSNL_CODE AS OPR_CODE, N.FULL_NAME AS OPR_NAME, ");
                        sqlBuf.append(
                                " A.CHKR_ID, A1.PRSNL_NUM AS CHKR_NUM, A2.FULL_NAME AS CHKR_NAME ");
                        sqlBuf.append("FROM (((((SLC A");
                        sqlBuf.append(
                                " INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM))");
                        sqlBuf.append(
                                " INNER JOIN PSC_BXI C ON (A.PSC_NUM = C.PSC_NUM))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_PRSNL N ON (B.OPR_ID = N.PRSNL_ID)) ");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_PRSNL_OWNER A1 ON (A.UNIT_ID = A1.OWNER_ID AND A.CHKR_ID = A1.PRSNL_ID)) ");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_PRSNL A2 ON (A.CHKR_ID = A2.PRSNL_ID)) ");
                        sqlBuf.append(")");
                        sqlBuf.append(" A");
                        sqlBuf.append(
                                " INNER JOIN PROD_CLS E ON (A.PROD_CLS_ID = E.PROD_CLS_ID))");
                        if (eliminateTheGenerated) {
                            // Box-level already-sourced sums are matched on document, class,
                            // color, edition and size string. All five must match for the
                            // subtraction to apply.
                            sqlBuf.append(
                                    " LEFT OUTER JOIN (SELECT A.SRC_DOC_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, SUM(A.BOX) AS BOX FROM PSC_BXI_SRC A WHERE A.SRC_DOC_TYPE = 'SLC' AND A.SRC_DOC_UNIT_ID = ");
                            sqlBuf.append(ownerId);
                            sqlBuf.append(
                                    " GROUP BY A.SRC_DOC_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR)RS " +
                                    "ON (A.DMD_DOC_NUM = RS.SRC_DOC_NUM AND A.PROD_CLS_ID = RS.PROD_CLS_ID AND A.COLOR_ID = RS.COLOR_ID AND A.EDITION = RS.EDITION AND A.EGN_STR = RS.EGN_STR))");
                        }
                        // SAT is joined after the derived table here, so SAT_NUM is added at the
                        // middle level from the SAT_ID carried up from PSC_BXI.
                        sqlBuf.append(
                                " LEFT OUTER JOIN SAT D ON (A.SAT_ID = D.SAT_ID))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT G ON (A.VENDEE_ID = G.UNIT_ID)) ");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT_OWNER R ON (A.VENDER_ID = R.OWNER_ID AND A.VENDEE_ID = R.UNIT_ID))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT_OWNER X ON (A.VENDEE_ID = X.OWNER_ID AND A.VDE_WAREH_ID = X.UNIT_ID))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT Y ON (A.VDE_WAREH_ID = Y.UNIT_ID))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT_OWNER X1 ON (A.VENDER_ID = X1.OWNER_ID AND A.VDR_WAREH_ID = X1.UNIT_ID))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT Y1 ON (A.VDR_WAREH_ID = Y1.UNIT_ID))) A");
                        sqlBuf.append(
                                " LEFT OUTER JOIN UNIT_PROD_CLS F ON (A.UNIT_ID = F.UNIT_ID AND A.PROD_CLS_ID = F.PROD_CLS_ID))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT_OWNER G ON (F.UNIT_ID = G.OWNER_ID AND F.VENDER_ID = G.UNIT_ID))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT H ON (F.VENDER_ID = H.UNIT_ID))");
                        // Same '@' unit lookup as in demand mode. A string without '@' yields null
                        // BXI_UNIT_* columns.
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT G1 ON (G1.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, ");
                        sqlBuf.append(
                                "$STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) ");

                        // BXI_ENABLED is compared with the string form of the flag, so with box
                        // mode on only contracts stored as box-based are listed, and with it off
                        // only item-based ones.
                        String whereClause = "A.UNIT_ID = " + ownerId + " AND A.BXI_ENABLED = '" +
                                      BoolStr.getString(bxiEnabled) + "'" +
                                      " AND A.EFFECTIVE = '" + "T" +
                                      "'";
                        if (bizType != null) {
                            whereClause += " AND A.SLC_TYPE = '" + bizType.replace("'", "''") + "'";
                        }
                        if (salesContractPurchaseControl) {
                            whereClause += " AND A.PU_CTRL = 'P'";
                        }
                        if(fromDateStr != null && !fromDateStr.equals("") && fromDateStr.length() > 0){
                            whereClause += " AND A.DOC_DATE >= $STRTODATE$('" + fromDateStr + "')";
                        }
                        if(toDateStr != null && !toDateStr.equals("") && toDateStr.length() > 0){
                            whereClause += " AND A.DOC_DATE <= $STRTODATE$('" + toDateStr + "')";
                        }
                        if (eliminateTheGenerated) {
                            whereClause += " AND A.DMD_BOX > 0";
                        }

                        ProvideHelper.composeSql(stmt, sqlBuf.toString(), whereClause, "", "",
                                "",
                                parameters, map);
                        sql += stmt.getJdbcSql();
                    }
                    if (docType == null || docType.equals("") ||
                        docType.length() <= 0 ||
                        docType.equals("IBC")) {
                        if (docType == null || docType.equals("") ||
                            docType.length() <= 0) {
                            sql += " UNION ALL ";
                        }
                        // The IBC box select lists the same columns, in the same order, as the SLC
                        // box select above, with only the literal 'IBC' differing.
                        StringBuilder sqlBuf = new StringBuilder(
                                "SELECT A.UNIT_ID, A.PROD_CLS_ID, A.PROD_CLS_CODE, A.SPEC_GRP_ID, A.PROD_NAME, A.COLOR_ID, A.EDITION, A.PROD_CAT_ID, A.BRAND_ID, A.YEAR_VAL, A.REQD_DATE, A.UNIT_QTY, A.DMD_BOX, A.EGN_STR, A.SAT_ID, A.SAT_NUM,  G1.UNIT_CODE AS BXI_UNIT_CODE, G1.UNIT_NAME AS BXI_UNIT_NAME, F.VENDER_ID, H.UNIT_NAME AS VENDER_NAME, G.UNIT_NUM AS VENDER_NUM, 'IBC' AS DMD_DOC_TYPE, A.DMD_DOC_NUM, A.BXI_ENABLED, A.DOC_DATE, A.EFFECTIVE, A.DMD_UNIT_ID, A.DMD_UNIT_NUM, A.DMD_UNIT_NAME, A.DMD_WAREH_ID, A.DMD_WAREH_NUM, A.DMD_WAREH_NAME, A.SUP_WAREH_ID, A.SUP_WAREH_NUM, A.SUP_WAREH_NAME, A.OPR_ID, A.OPR_CODE, A.OPR_NAME, A.CHKR_ID, A.CHKR_NUM, A.CHKR_NAME ");
                        sqlBuf.append(" FROM ((((");
                        sqlBuf.append("(SELECT A.UNIT_ID, A.IBC_TYPE, A.PROD_CLS_ID, E.PROD_CLS_CODE, E.SPEC_GRP_ID, E.PROD_NAME, " +
                                    " A.COLOR_ID, A.EDITION, E.PROD_CAT_ID, E.BRAND_ID, E.YEAR_VAL, A.REQD_DATE, ");
                        sqlBuf.append(
                                eliminateTheGenerated ?
                                "A.BOX - $IIF$(RS.BOX IS NULL, 0, RS.BOX)" :
                                "A.BOX");
                        sqlBuf.append(
                                " AS DMD_BOX, A.EGN_STR, A.SAT_ID, D.SAT_NUM,");
                        sqlBuf.append(
                                " A.UNIT_QTY, A.DMD_DOC_NUM, A.BXI_ENABLED, A.DOC_DATE, A.EFFECTIVE, A.PU_CTRL,");
                        sqlBuf.append(
                                " A.UNIT_ID AS DMD_UNIT_ID, G.UNIT_NAME AS DMD_UNIT_NAME, R.UNIT_NUM AS DMD_UNIT_NUM, ");
                        sqlBuf.append(
                                " A.RCV_WAREH_ID AS DMD_WAREH_ID, X.UNIT_NUM AS DMD_WAREH_NUM, Y.UNIT_NAME AS DMD_WAREH_NAME,");
                        sqlBuf.append(
                                " A.DELIV_WAREH_ID AS SUP_WAREH_ID, X1.UNIT_NUM AS SUP_WAREH_NUM, Y1.UNIT_NAME AS SUP_WAREH_NAME, ");
                        sqlBuf.append(
                                "A.OPR_ID, A.OPR_CODE, A.OPR_NAME, ");
                        sqlBuf.append(
                                "A.CHKR_ID, A.CHKR_NUM, A.CHKR_NAME ");
                        sqlBuf.append(" FROM ((((((((");
                        if (eliminateTheGenerated) {
                            sqlBuf.append("(");
                        }
                        // The innermost level returns one row per IBC_BXI line, with class, color,
                        // edition, size string, SAT, units per box and box count, and header
                        // values from IBC.
                        sqlBuf.append(
                                "(SELECT A.UNIT_ID, A.IBC_TYPE, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.REQD_DATE, C.EGN_STR, C.SAT_ID, C.UNIT_QTY, C.BOX, ");
                        sqlBuf.append(
                                "A.IBC_NUM AS DMD_DOC_NUM, A.BXI_ENABLED, A.DOC_DATE, A.EFFECTIVE, A.PU_CTRL, A.RCV_WAREH_ID, A.DELIV_WAREH_ID, ");
                        sqlBuf.append(
                                "A.OPR_ID, L.PRSNL_CODE AS OPR_CODE, L.FULL_NAME AS OPR_NAME, ");
                        sqlBuf.append(
                                "A.CHKR_ID, M.PRSNL_NUM AS CHKR_NUM, N.FULL_NAME AS CHKR_NAME ");
                        sqlBuf.append("FROM ((((IBC A INNER JOIN IBC_BXI C ON (A.IBC_NUM = C.IBC_NUM))");
                        sqlBuf.append(
                                "LEFT OUTER JOIN SYS_PRSNL L ON (A.OPR_ID = L.PRSNL_ID)) ");
                        sqlBuf.append(
                                "LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.CHKR_ID = M.PRSNL_ID AND A.UNIT_ID = M.OWNER_ID)) ");
                        sqlBuf.append(
                                "LEFT OUTER JOIN SYS_PRSNL N ON (A.CHKR_ID = N.PRSNL_ID))");
                        sqlBuf.append(")");
                        sqlBuf.append(" A");
                        sqlBuf.append(
                                " INNER JOIN PROD_CLS E ON (A.PROD_CLS_ID = E.PROD_CLS_ID))");
                        if (eliminateTheGenerated) {
                            sqlBuf.append(
                                    " LEFT OUTER JOIN (SELECT A.SRC_DOC_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, SUM(A.BOX) AS BOX FROM PSC_BXI_SRC A WHERE A.SRC_DOC_TYPE = 'IBC' AND A.SRC_DOC_UNIT_ID = ");
                            sqlBuf.append(ownerId);
                            sqlBuf.append(
                                    " GROUP BY A.SRC_DOC_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR)RS ON " +
                                    "(A.DMD_DOC_NUM = RS.SRC_DOC_NUM AND A.PROD_CLS_ID = RS.PROD_CLS_ID AND A.COLOR_ID = RS.COLOR_ID AND A.EDITION = RS.EDITION AND A.EGN_STR = RS.EGN_STR))");
                        }
                        sqlBuf.append(
                                " LEFT OUTER JOIN SAT D ON (A.SAT_ID = D.SAT_ID))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT G ON (A.UNIT_ID = G.UNIT_ID)) ");
                        // As in the item IBC part, the demand unit number is looked up with the
                        // session owner as owner, inlined as text.
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT_OWNER R ON (R.UNIT_ID = A.UNIT_ID AND R.OWNER_ID = ");
                        sqlBuf.append(ownerId);
                        sqlBuf.append("))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT_OWNER X ON (A.UNIT_ID = X.OWNER_ID AND A.RCV_WAREH_ID = X.UNIT_ID))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT Y ON (A.RCV_WAREH_ID = Y.UNIT_ID))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT_OWNER X1 ON (A.UNIT_ID = X1.OWNER_ID AND A.DELIV_WAREH_ID = X1.UNIT_ID))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT Y1 ON (A.DELIV_WAREH_ID = Y1.UNIT_ID))) A");
                        sqlBuf.append(
                                " LEFT OUTER JOIN UNIT_PROD_CLS F ON (A.UNIT_ID = F.UNIT_ID AND A.PROD_CLS_ID = F.PROD_CLS_ID))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT_OWNER G ON (F.UNIT_ID = G.OWNER_ID AND F.VENDER_ID = G.UNIT_ID))");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT H ON (F.VENDER_ID = H.UNIT_ID)) ");
                        sqlBuf.append(
                                " LEFT OUTER JOIN SYS_UNIT G1 ON (G1.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, ");
                        sqlBuf.append(
                                "$STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) ");

                        String whereClause = "A.UNIT_ID = " + ownerId + " AND A.BXI_ENABLED = '" +
                                      BoolStr.getString(bxiEnabled) + "'" +
                                      " AND A.EFFECTIVE = '" + "T" +
                                      "'";
                        if (bizType != null) {
                            whereClause += " AND A.IBC_TYPE = '" + bizType.replace("'", "''") + "'";
                        }
                        if (internalContractPurchaseControl) {
                            whereClause += " AND A.PU_CTRL = 'P'";
                        }
                        if(fromDateStr != null && !fromDateStr.equals("") && fromDateStr.length() > 0){
                            whereClause += " AND A.DOC_DATE >= $STRTODATE$('" + fromDateStr + "')";
                        }
                        if(toDateStr != null && !toDateStr.equals("") && toDateStr.length() > 0){
                            whereClause += " AND A.DOC_DATE <= $STRTODATE$('" + toDateStr + "')";
                        }
                        if (eliminateTheGenerated) {
                            whereClause += " AND A.DMD_BOX > 0";
                        }

                        ProvideHelper.composeSql(stmt, sqlBuf.toString(), whereClause, "", "",
                                "",
                                parameters, map);
                        sql += stmt.getJdbcSql();
                    }
                }

                // All parts are prepared together as one statement after they have been composed.
                stmt.prepare(sql);
            }

            // Rows are loaded into the record set the caller passed in result.value. The caller
            // must supply one.
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
            stmt.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            return false;
        }
    }

    /**
     * Builds one purchase contract per vendor from the selected parameter rows. Each contract is
     * priced per product class, added, and optionally confirmed and checked, then bound back to
     * demand or its source documents. Everything runs in one transaction.
     */
    public boolean generate(Object criteria, Object parameters,
                            VariantHolder<String> message) throws
            RemoteException {
        // Set before anything can fail, so the finally block reads a defined value even when the
        // failure comes before the real passkey state is read.
        boolean hasPasskey = false;
        SysUserPaHome sysUserPaHome = null;
        try {
            sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.
                            class);

            // The owner becomes VENDEE_ID on every contract header. It is also the SRC_DOC_UNIT_ID
            // on every source row and the owner for price and return-rate lookups.
            BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().
                                 getContext().getTopic("OWNER_ID");

            // The permission check here uses the session owner. listRequirement checks against
            // Global.UNKNOWN_ID.
            if (!sysUserPaHome.validate(null,
                                        "PURCHASE_CONTRACT_GENERATE",
                                        ownerId, message)) {
                throw new Exception(message.value);
            }

            // The index key order, VENDER_ID then PROD_CLS_ID, is what the vendor grouping and
            // per-class price caching below rely on.
            Index venderProdClsidx = new Index(new String[]{"VENDER_ID",
                                               "PROD_CLS_ID"});
            RecordSet parameterRS = (RecordSet)parameters;
            // The index is built once over the full parameter set, before the vendor loop, and is
            // then only queried by vendor range.
            venderProdClsidx.build(parameterRS);

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            HashMap param = (HashMap)criteria;
            // SOURCE "DMD" enables automatic confirmation and the binding step, and "DOC" enables
            // the source-document record sets and the finish step. With any other SOURCE,
            // contracts are added without source rows or binding, and confirmation depends on
            // PROGRESS alone.
            String source = (String)param.get("SOURCE");
            String progress = (String)param.get("PROGRESS");
            String pucType = (String)param.get("PUC_TYPE");
            boolean bxiEnabled = BoolStr.getBoolean( (String) param.
                    get("BXI_ENABLED"));

            // FINISH_PURCHASE matters only when SOURCE is "DOC". It triggers finishPurchase on
            // each distinct sales contract in the parameters once all vendors are done.
            boolean finishPurchase = BoolStr.getBoolean((String)param.get("FINISH_PURCHASE"));

            // Each collaborating waiter is obtained once, before the vendor loop, and reused for
            // every vendor's contract.
            PsRtRateHome psRtRateHome = WaiterFactory.getWaiter(
                    PsRtRateHome.class);

            PurchasePriceHome purPricHome = WaiterFactory.
                                            getWaiter(PurchasePriceHome.class);
            PurchaseContractHome purConHome = WaiterFactory.getWaiter(
                    PurchaseContractHome.class);

            PucTypeHome pucTypeHome = WaiterFactory.getWaiter(PucTypeHome.class);

            SysParameterHome sysParamHome = WaiterFactory.
                                               getWaiter(SysParameterHome.
                    class);
            // Read once per call. A price lookup failure either becomes a zero-priced line or
            // aborts the whole run, depending on this flag.
            boolean purchasePriceAbsentable = BoolStr.getBoolean(sysParamHome.
                    getValue("PURCHASE_PRICE_ABSENTABLE"));

            // An unset or non-numeric DEFAULT_TAX_RATE falls back to zero instead of failing.
            BigDecimal defaultTaxRate = BigDecimal.ZERO;
            try {
                // Parsed with the BigDecimal string constructor, so "0.13" yields 0.13, while
                // "13%" or an unset value reaches the catch and leaves zero.
                defaultTaxRate = new BigDecimal(sysParamHome.getValue("DEFAULT_TAX_RATE"));
            } catch(Exception ex){
                defaultTaxRate = BigDecimal.ZERO;
            }

            VariantHolder holder = new VariantHolder();
            // Elements 4 and 5 exist only for source "DOC" and stay null otherwise. SOURCE must
            // not be null, because equals on it would throw and fail the call.
            holder.value = new TransientRecordSet[]{new TransientRecordSet(),
                           new TransientRecordSet(),
                           new TransientRecordSet(),
                           new TransientRecordSet(),
                           source.equals("DOC") ? new TransientRecordSet() :
                           null, source.equals("DOC") ? new TransientRecordSet() :
                           null};

            // getStructure fills the holder's record sets with the contract's layout. Rows
            // appended later must match the fields it defines.
            if (!purConHome.getStructure(holder, message)) {
                throw new Exception(message.value);
            }
            RecordSet main = ( (RecordSet[]) holder.value)[0];
            RecordSet dtl = ( (RecordSet[]) holder.value)[1];
            RecordSet bxi = ( (RecordSet[]) holder.value)[2];
            RecordSet mscl = ( (RecordSet[]) holder.value)[3];

            // Both stay null unless SOURCE is "DOC", and each later use is guarded by the same
            // SOURCE test or by a null check on doc. Holder element 4 is doc and element 5 is
            // dmdSrcDtl.
            RecordSet dmdSrcDtl = null;
            RecordSet doc = null;

            HashMap docMap = new HashMap();
            if (source.equals("DOC")) {
                dmdSrcDtl = ( (RecordSet[]) holder.value)[5];
                doc = ( (RecordSet[]) holder.value)[4];
                // Used with copyFrom so that a parameter row's demand document type and number
                // land in the source fields of the source-document records.
                docMap.put("SRC_DOC_TYPE", "DMD_DOC_TYPE");
                docMap.put("SRC_DOC_NUM", "DMD_DOC_NUM");
            }

            // vendor id -> "supplier warehouse id;demand warehouse id"
            HashMap wareMap = new HashMap();
            // Each row overwrites its vendor's entry, so the last row of a vendor decides its
            // warehouses. A warehouse id is used only when the matching NUM is filled. Example:
            // VDR_WAREH_NUM "W1" with VDR_WAREH_ID 7 and an empty VDE_WAREH_NUM give "7;" followed
            // by the text of Global.UNKNOWN_ID.
            for (int i = 0; i < parameterRS.recordCount(); i++) {
                wareMap.
                        put(parameterRS.getRecord(i).
                                getField("VENDER_ID").
                                getNumber(),
                            (parameterRS.getRecord(i).
                             getField("VDR_WAREH_NUM").isNull() ||
                             parameterRS.getRecord(i).
                             getField("VDR_WAREH_NUM").getString().length() <= 0 ?
                             Global.UNKNOWN_ID.toString()
                             : parameterRS.getRecord(i).
                             getField("VDR_WAREH_ID").
                             getNumber().toString()) +
                            ";" +
                            (parameterRS.getRecord(i).
                             getField("VDE_WAREH_NUM").isNull() ||
                             parameterRS.getRecord(i).
                             getField("VDE_WAREH_NUM").getString().length() <= 0 ?
                             Global.UNKNOWN_ID.toString() : parameterRS.
                             getRecord(i).
                             getField("VDE_WAREH_ID").
                             getNumber().
                             toString()));
            }

            VariantHolder vhPsTp = new VariantHolder();
            vhPsTp.value = new TransientRecordSet();
            // Reads the purchase type row. Record 0 is used both to choose the price kind and as
            // the template for every contract header.
            if(!pucTypeHome.get(pucType, vhPsTp, message)) {
                throw new Exception(message.value);
            }
            RecordSet psTpRs = (RecordSet)vhPsTp.value;

            // IS_CMS takes priority over IS_SPOT, and "FT" is used when neither is set. The result
            // selects which price applies.
            String contractKind =
                    BoolStr.getBoolean(psTpRs.getRecord(0).getField("IS_CMS").getString()) ?
                    "CM" : BoolStr.getBoolean(psTpRs.getRecord(0).getField("IS_SPOT").getString()) ?
                    "SP" : "FT";

            // eli receives the products that one box line expands into. It stays null in item
            // mode, where it is not used.
            RecordSet eli = null;

            if (bxiEnabled) {//获取合同明细的品名
                // Expands each box row into products. The quantity per product is the size-table
                // QTY times the number of boxes: for example, 2 per box and 5 boxes gives 10.
                // Because the WHERE tests B.EGN_STR, products with no matching size-table row are
                // not returned.
                stmt.prepare(
                        "SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.EDITION, A.COLOR_ID, B.EGN_STR, A.SPEC_ID, B.QTY * :BOX AS QTY FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR ORDER BY A.PROD_ID");
                // The expansion statement stays prepared for the whole run. Only its five bindings
                // change per box row, and each result is loaded into eli.
                eli = new RecordSet();
            }
            // The passkey is granted for the nested calls below. The finally block revokes it only
            // if the user did not already hold one, so a passkey held beforehand survives.
            hasPasskey = sysUserPaHome.hasPasskey();
            sysUserPaHome.grantPasskey();
            // addVh receives the return rate and vhpp the price. rc is a scratch handle for
            // whichever record was appended last.
            VariantHolder addVh = new VariantHolder();
            Record rc = null;
            VariantHolder vhpp = new VariantHolder();
            // The outer loop makes one pass per distinct VENDER_ID key in wareMap. HashMap
            // iteration order is unspecified, so contracts are added in no fixed vendor order.
            for (java.util.Iterator it = wareMap.keySet().iterator();
                                 it.hasNext(); ) {
                BigDecimal venderId = (BigDecimal) it.next();

                BigDecimal prodClsId = null;
                BigDecimal oldProdClsId = null;
                PriceValue priceValue = null;
                BigDecimal rtnaRate = null;

                // A fresh PriceValue is placed in the holder before this vendor's first lookup. If
                // the lookup fails and zero pricing applies, that object is the one filled with
                // zeros.
                vhpp.value = new PriceValue();

                // Lists every parameter row for this vendor whose PROD_CLS_ID falls between 0 and
                // Integer.MAX_VALUE inclusive. Rows with a class id outside that range are never
                // turned into contract lines. A null result means the vendor has no rows, and the
                // vendor is skipped.
                Record[] rs = venderProdClsidx.list(new Object[]{venderId,
                        new BigDecimal(0)},
                                                    new Object[]{venderId,
                        new BigDecimal(Integer.MAX_VALUE)});
                if (rs == null) {
                    continue;
                }

                // Walks this vendor's rows in class order. The price for a class is fetched on its
                // first row and reused for the following rows of the same class.
                for (int i = 0, count = rs.length; i < count; i++) {
                    // The row's VENDER_ID replaces the loop key. The index range keeps both equal
                    // in value, and the header test below compares the next row against it.
                    venderId = rs[i].getField("VENDER_ID").
                               getNumber();

                    prodClsId = rs[i].getField("PROD_CLS_ID").
                                getNumber();

                    // A price and return rate are fetched only when the class differs from the
                    // previous row's class. Rows are sorted by class within a vendor, so each
                    // class is looked up once per vendor. oldProdClsId is reset for each vendor,
                    // so the first row of a vendor always triggers a lookup.
                    if(!prodClsId.equals(oldProdClsId)) {
                        if(!purPricHome.get(ownerId,
                                            venderId,
                                            contractKind,
                                            pucType,
                                            prodClsId,
                                            vhpp,
                                            message)) {
                            // When the price lookup fails and PURCHASE_PRICE_ABSENTABLE is on, the
                            // line is priced at zero with discount rate 1 and the default tax
                            // rate, so VAL and TAX both come out as 0. When the parameter is off,
                            // the whole generation fails and is rolled back.
                            if (purchasePriceAbsentable) {
                                ( (PriceValue) vhpp.value).prodClsId =
                                        prodClsId;
                                ( (PriceValue) vhpp.value).unitPrice =
                                        BigDecimal.
                                        ZERO;
                                ( (PriceValue) vhpp.value).discountRate =
                                        BigDecimal.
                                        ONE;
                                ( (PriceValue) vhpp.value).finalPrice =
                                        BigDecimal.
                                        ZERO;
                                ( (PriceValue) vhpp.value).taxRate = defaultTaxRate;
                            } else {
                                throw new Exception(message.value);
                            }
                        }
                        // priceValue is what every following line of this class is priced with,
                        // until the class changes.
                        priceValue = ( (PriceValue) vhpp.value);

                        // Fetches the return rate for this vendor, purchase type and class. A
                        // failure here aborts the run regardless of PURCHASE_PRICE_ABSENTABLE.
                        if (!psRtRateHome.getByVender(ownerId,
                                                      venderId,
                                                      pucType,
                                                      prodClsId,                                                      addVh, message)) {
                            throw new Exception(message.value);
                        }
                        rtnaRate = (BigDecimal)addVh.value;
                    }
                    // A value of -1 means no matching line was found yet and a new record is
                    // appended. The locate calls below set these only when the target set already
                    // has rows.
                    int locateRow = -1;
                    int dmdDocLocateRow = -1;

                    int bxiLocateRow = -1;

                    // Box mode fills three sets per row: the box line in bxi, product lines in dtl
                    // from the expansion, and, for SOURCE "DOC", source rows in doc and dmdSrcDtl.
                    if (bxiEnabled) {
                        BigDecimal colorId = rs[i].getField("COLOR_ID").getNumber();
                        String edition = rs[i].getField("EDITION").getString();
                        String egnStr = rs[i].getField("EGN_STR").getString();

                        // Boxes with the same class, color, edition and size string merge into one
                        // row, and their BOX values are summed.
                        if (bxi.recordCount() > 0) {
                            bxiLocateRow = bxi.locate(0, new String[]{"PROD_CLS_ID",
                                    "COLOR_ID",
                                    "EDITION",
                                    "EGN_STR"},
                                    new Object[]{prodClsId, colorId, edition,
                                    egnStr}, 0);
                        }

                        // Example: two rows with the same class, color, edition and size string
                        // carrying 3 and 4 boxes leave one bxi line with BOX 7.
                        if (bxiLocateRow >= 0) {
                            bxi.getRecord(bxiLocateRow).getField(
                                    "BOX").setNumber(
                                    bxi.getRecord(bxiLocateRow).getField(
                                            "BOX").getNumber()
                                    .add(rs[i].getField("BOX").getNumber()));
                        } else {
                            rc = bxi.append();
                            // A new box line is a copy of the parameter row, taking its class,
                            // color, edition, size string and BOX.
                            rc.copyFrom(rs[i],null);
                            rc.post();
                        }

                        // In box mode each parameter row is also recorded in the demand source
                        // detail. SRC_DOC_TYPE and SRC_DOC_NUM are mapped from the DMD_* fields.
                        if(source.equals("DOC")) {
                            rc = dmdSrcDtl.append();
                            rc.copyFrom(rs[i], docMap);
                            rc.getField(
                                "SRC_DOC_UNIT_ID").setNumber(
                                    ownerId);
                            rc.post();
                        }

                        // Example: class C, color 2, edition "A", size string S and BOX 5, with
                        // size-table quantities 2 and 3 for two products, give eli rows with QTY
                        // 10 and 15.
                        stmt.setBigDecimal("PROD_CLS_ID", prodClsId);
                        stmt.setBigDecimal("COLOR_ID", colorId);
                        stmt.setString("EDITION", edition);
                        stmt.setString("EGN_STR", egnStr);
                        stmt.setBigDecimal("BOX", rs[i].getField("BOX").getNumber());
                        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), eli);

                        // Each expanded product becomes or extends a detail line priced with the
                        // current class's PriceValue.
                        for (int k = 0; k < eli.recordCount(); k++) {
                            Record eliRc = eli.getRecord(k);

                            if (dtl.recordCount() > 0) {
                                // Detail lines are keyed by PROD_CODE only. The same product
                                // coming from different demand rows accumulates into one line.
                                locateRow = dtl.locate(0, "PROD_CODE", eliRc.getField("PROD_CODE").getString(), 0);
                            }
                            if (locateRow >= 0) {
                                dtl.getRecord(locateRow).getField(
                                        "QTY").setNumber(
                                        dtl.getRecord(locateRow).getField(
                                        "QTY").getNumber()
                                        .
                                        add(eliRc.
                                            getField("QTY").
                                            getNumber()));
                                dtl.getRecord(locateRow).getField(
                                        "VAL").setNumber(
                                        priceValue.finalPrice.multiply(dtl.
                                        getRecord(locateRow).getField(
                                        "QTY").getNumber()));
                                // TAX is extracted from a tax-inclusive VAL as VAL × rate / (1 +
                                // rate), rounded half-up to 2 places. For example, VAL 113 at rate
                                // 0.13 gives 14.69 / 1.13 = 13.00. VAL and TAX are recomputed from
                                // the accumulated QTY, not just increased by the new amount.
                                dtl.getRecord(locateRow).getField(
                                        "TAX").setNumber(
                                        dtl.getRecord(locateRow).getField(
                                        "VAL").getNumber()
                                        .multiply(priceValue.taxRate).divide(priceValue.taxRate.add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP));

                            } else {

                                // A new detail line is copied from the expanded product, which
                                // gives it PROD_ID, PROD_CODE, class, edition, color, size string,
                                // SPEC_ID and QTY.
                                rc = dtl.append();
                                rc.copyFrom(eliRc, null);

                                // The price fields come from the current class's PriceValue.
                                // RTNA_RATE falls back to zero when the return-rate lookup gave
                                // null.
                                rc.getField("UNIT_PRICE").
                                        setNumber(priceValue.unitPrice);
                                rc.getField("DISC_RATE").
                                        setNumber(priceValue.discountRate);
                                rc.getField("FNL_PRICE").
                                        setNumber(priceValue.finalPrice);
                                rc.getField("RTNA_RATE").
                                        setNumber(rtnaRate == null ? BigDecimal.
                                                  ZERO : rtnaRate);
                                rc.getField("TAX_RATE").
                                        setNumber(priceValue.taxRate);
                                // VAL is the final price times the line's quantity, for example
                                // 2.5 × 15 = 37.5.
                                rc.getField("VAL").
                                        setNumber(priceValue.finalPrice.
                                                  multiply(rc.getField(
                                        "QTY").getNumber()));

                                // Same tax-inclusive split as for merged lines: VAL × rate / (1 +
                                // rate), rounded to 2 decimals.
                                rc.getField("TAX").
                                        setNumber(
                                        rc.getField("VAL").
                                        getNumber().multiply(priceValue.taxRate).divide(priceValue.taxRate.add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP));
                                rc.post();

                            }

                            // For SOURCE "DOC", each expanded product is also recorded against the
                            // demand document it came from, so the contract keeps per-document
                            // quantities.
                            if(source.equals("DOC")) {
                                if(doc.recordCount() > 0){
                                    // Source lines are keyed by product plus demand document type
                                    // and number. The same product from two documents stays as two
                                    // rows.
                                    dmdDocLocateRow = doc.locate(0, new String[] {
                                        "PROD_CODE",
                                        "SRC_DOC_TYPE",
                                        "SRC_DOC_NUM"
                                    }, new Object[] {
                                        eliRc.getField("PROD_CODE").getString(),
                                        rs[i].getField("DMD_DOC_TYPE").
                                        getString(),
                                        rs[i].getField("DMD_DOC_NUM").
                                        getString()
                                    }, 0);
                                }
                                // Example: products from one document in two box rows, with QTY 10
                                // and 6, end as one source row with QTY 16.
                                if (dmdDocLocateRow >= 0) {
                                    doc.getRecord(dmdDocLocateRow).getField(
                                        "QTY").
                                        setNumber(doc.getRecord(
                                            dmdDocLocateRow).getField(
                                            "QTY").
                                                  getNumber()
                                                  .add(
                                        eliRc.getField("QTY").
                                        getNumber()));

                                } else {
                                    rc = doc.append();
                                    // eliRc carries no demand document fields, so the source type
                                    // and number are set from the parameter row right after the
                                    // copy.
                                    rc.copyFrom(eliRc, docMap);
                                    rc.getField("SRC_DOC_UNIT_ID").setNumber(
                                            ownerId);
                                    rc.getField("SRC_DOC_TYPE").
                                            setString(rs[i].getField(
                                            "DMD_DOC_TYPE").getString());
                                    rc.getField("SRC_DOC_NUM").setString(rs[i].
                                            getField(
                                                    "DMD_DOC_NUM").getString());
                                }
                                rc.post();
                            }
                        }

                    } else {
                        // Item mode uses the parameter row itself as the detail line, so the row
                        // must carry PROD_CODE and QTY along with the product fields.
                        if (dtl.recordCount() > 0) {
                            locateRow = dtl.locate(0, "PROD_CODE", rs[i].getField("PROD_CODE").getString(), 0);
                        }
                        // Example: rows of 4 and 6 for one product at final price 2.5 leave QTY 10
                        // and VAL 25. TAX at rate 0.13 is 25 × 0.13 / 1.13 = 2.876…, rounded to
                        // 2.88.
                        if (locateRow >= 0) {
                            dtl.getRecord(locateRow).getField(
                                    "QTY").setNumber(
                                    dtl.getRecord(locateRow).getField(
                                            "QTY").getNumber().
                                    add(rs[i].getField("QTY").getNumber()));
                            dtl.getRecord(locateRow).getField(
                                    "VAL").setNumber(
                                    priceValue.finalPrice.multiply(dtl.getRecord(
                                    locateRow).getField("QTY").
                                                                   getNumber()));
                            dtl.getRecord(locateRow).getField(
                                    "TAX").
                                    setNumber(dtl.getRecord(
                                    locateRow).getField("VAL").
                                              getNumber()
                                              .multiply(priceValue.taxRate).divide(priceValue.taxRate.add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP));
                        } else {
                            rc = dtl.append();
                            rc.copyFrom(rs[i], null);
                            rc.getField("UNIT_PRICE").
                                    setNumber(priceValue.unitPrice);
                            rc.getField("DISC_RATE").
                                    setNumber(priceValue.discountRate);
                            rc.getField("FNL_PRICE").
                                    setNumber(priceValue.finalPrice);
                            rc.getField("RTNA_RATE").
                                    setNumber(rtnaRate == null ? BigDecimal.ZERO : rtnaRate);
                            rc.getField("TAX_RATE").
                                    setNumber(priceValue.taxRate);
                            // VAL on a new line uses the row's own QTY. A merged line recomputes
                            // it from the running total instead.
                            rc.getField("VAL").
                                    setNumber(priceValue.finalPrice.
                                              multiply(rs[i].getField("QTY").getNumber()));

                            // Tax-inclusive split, for example VAL 226 at rate 0.13 gives 26.00. A
                            // tax rate of -1 would make the divisor zero and throw, which fails
                            // the generation.
                            rc.getField("TAX").
                                    setNumber(rc.getField("VAL").
                                              getNumber().multiply(priceValue.taxRate).divide(priceValue.taxRate.add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP));

                            rc.post();
                        }

                        // In item mode each parameter row becomes its own source row, with no
                        // merging.
                        if(source.equals("DOC")) {
                            rc = doc.append();
                            rc.copyFrom(rs[i], docMap);
                            rc.getField("SRC_DOC_UNIT_ID").
                                    setNumber(ownerId);
                            rc.post();
                        }
                    }
                    // Recording the class after the row is handled lets the next row skip both
                    // lookups when its class is the same.
                    oldProdClsId = prodClsId;

                    // Rows from the index come sorted by VENDER_ID, then PROD_CLS_ID, so each
                    // vendor's rows are contiguous. The header record is appended once, on the
                    // last row of a vendor's run: either the final row or the row just before the
                    // vendor changes. If the index key order changes, one vendor could get several
                    // headers or a header could be skipped.
                    if (i == count - 1 ||
                        rs[i + 1].getField("VENDER_ID").getNumber().compareTo(
                                venderId) != 0) {
                        // The i == count - 1 test comes first, so rs[i + 1] is not read past the
                        // end of the array on the final row.
                        rc = main.append();
                        // The header starts as a copy of the purchase type record. The fields set
                        // below override what was copied.
                        rc.copyFrom(psTpRs.getRecord(0), null);
                        // VENDER_ID and VENDEE_ID override the values copied from the purchase
                        // type template.
                        rc.getField("VENDER_ID").
                                setNumber(venderId);
                        rc.getField("VENDEE_ID").
                                setNumber(ownerId);


                        // Splits the "supplier;demand" warehouse string built earlier. A value
                        // equal to Global.UNKNOWN_ID is written as null rather than as an id.
                        String[] warehIds = ( (String) wareMap.get(venderId)).
                                            split(";");
                        // Example: "7;" followed by the text of Global.UNKNOWN_ID gives
                        // VDR_WAREH_ID 7 and a null VDE_WAREH_ID. An empty part also gives null.
                        rc.getField("VDR_WAREH_ID").
                                setNumber(warehIds[0].length() > 0 ?
                                          (new BigDecimal(warehIds[0])).
                                          compareTo(Global.UNKNOWN_ID) != 0
                                          ? new BigDecimal(warehIds[0]) :
                                          null : null);

                        rc.getField("VDE_WAREH_ID").
                                setNumber(warehIds[1].length() > 0 ?
                                          (new BigDecimal(warehIds[1])).
                                          compareTo(Global.UNKNOWN_ID) != 0
                                          ? new BigDecimal(warehIds[1]) :
                                          null : null);

                        // PUC_TYPE is written from the criteria, so the header names the purchase
                        // type whose record it was copied from.
                        rc.getField("PUC_TYPE").setString(pucType);

                        // These header values are fixed for every generated contract.
                        rc.getField("PU_BRDG_MODE").setString("D");
                      rc.getField("IS_PU_ITMD").setString("F");

                        // The header records whether the contract is box-based. listRequirement's
                        // DOC queries filter on the same BXI_ENABLED flag.
                        rc.getField("BXI_ENABLED").
                                setString(BoolStr.getString(bxiEnabled));

                        rc.post();
                    }
                }

                // The six slots follow the holder layout from getStructure: header, detail, box,
                // the fourth set, source documents, and demand source detail. The last two exist
                // only for SOURCE "DOC".
                DeltaRecordSet[] sets = {
                                        new DeltaRecordSet(),
                                        new DeltaRecordSet(),
                                        new DeltaRecordSet(),
                                        new DeltaRecordSet(),
                        source.equals("DOC") ? new DeltaRecordSet() : null,
                        source.equals("DOC") ? new DeltaRecordSet() : null};

                // The working record sets are written out and added as one contract per vendor.
                // They are cleared at the end of the loop body so the next vendor starts from
                // empty sets.
                RecordSetHelper.saveToDeltaRecordSet(main, sets[0]);
                RecordSetHelper.saveToDeltaRecordSet(dtl, sets[1]);
                RecordSetHelper.saveToDeltaRecordSet(bxi, sets[2]);
                RecordSetHelper.saveToDeltaRecordSet(mscl, sets[3]);

                if (source.equals("DOC")) {
                    RecordSetHelper.saveToDeltaRecordSet(doc, sets[4]);
                    RecordSetHelper.saveToDeltaRecordSet(dmdSrcDtl, sets[5]);
                }

                VariantHolder addTempVh = new VariantHolder();
                VariantHolder vhResult = new VariantHolder();
                // add receives the delta sets of this vendor only. vhResult receives the new
                // contract's key, which confirm, check and the binding step below all use.
                if (!purConHome.add(null,
                                    sets,
                                    vhResult,
                                    addTempVh,
                                    message)) {
                    throw new Exception(message.value);
                }

                // Contracts from demand are always confirmed and then checked. Contracts from
                // documents are confirmed and checked only when PROGRESS is "CK". confirm must run
                // before check.
                if (source.equals("DMD") || (progress.equals("CK"))) {
                    // confirm and check act on the contract just added, inside the same
                    // transaction. A failure in either aborts the run and rolls back the contracts
                    // added for earlier vendors.
                    if (!purConHome.confirm(vhResult.value,
                                            null,
                                            message)) {
                        throw new Exception(message.value);
                    }

                    if (!purConHome.
                        check(vhResult.value, null, message)) {
                        throw new Exception(message.value);
                    }
                }

                if (source.equals("DMD")) {
                    // Starts at "B", so binding is the outcome unless the company's PUC policy row
                    // names another mode. The lookup runs again for each vendor.
                    String cusDmdMode = "B";//客户需求方式
                    CompanyHome cmpnyHome = WaiterFactory.getWaiter(CompanyHome.class);

                    VariantHolder cmpnyVhResult = new VariantHolder();
                    cmpnyVhResult.value = new TransientRecordSet();
                    // Reads the company's demand mode again from its policy, as listRequirement
                    // does. The first PUC row wins.
                    if(cmpnyHome.get(ownerId, cmpnyVhResult, message)){
                        RecordSet cmpnyRS = (RecordSet)cmpnyVhResult.value;
                        Record cmpnyRc = cmpnyRS.getRecord(0);

                        SdPolicyHome sdPlcyHome = WaiterFactory.getWaiter(SdPolicyHome.class);

                        VariantHolder sdPlcyResult = new VariantHolder();
                        sdPlcyResult.value = new RecordSet[] {new RecordSet(), new RecordSet(),
                        new RecordSet()};
                        if(sdPlcyHome.get(cmpnyRc.getField("SD_PLCY_ID").getString(), sdPlcyResult, message)){

                            RecordSet subRS = ((RecordSet[])sdPlcyResult.value)[1];

                            for(int i = 0; i < subRS.recordCount(); i ++){
                                if(subRS.getRecord(i).getField("DOC_TYPE").getString().equals("PUC")){//采购合同客户需求方式
                                   cusDmdMode = subRS.getRecord(i).getField("DFLT_DMD_MODE").getString();
                                   break;
                                }
                            }
                        }
                    }
                    // The binding input is a copy of the parameters, cut down to the current
                    // vendor's rows only. Deleting from the end keeps the indexes of the rows not
                    // yet visited valid.
                    RecordSet bindParameter = (RecordSet) ((RecordSet)parameters).clone();
                    for(int i = bindParameter.recordCount() - 1; i >= 0; i --) {
                        if(bindParameter.getRecord(i).getField("VENDER_ID").getNumber().compareTo(venderId) != 0) {
                            bindParameter.delete(i);
                        }
                    }

                    for(int i = 0; i < bindParameter.recordCount(); i ++) {
                        // Each remaining row is marked as supplied by a purchase contract (PUC)
                        // with the new number, so the binding waiters link that demand line to
                        // this contract.
                        bindParameter.getRecord(i).getField("SUP_DOC_TYPE").setString("PUC");
                        // Element 1 of the add result is used as the new contract number. Every
                        // bound row points at the contract just created.
                        bindParameter.getRecord(i).getField("SUP_DOC_NUM").setString((String) ( (Object[]) vhResult.value) [1]);
                    }
                    // "B" binds demand and "E" cooperates. Any other mode does neither. The
                    // default "B" applies when the company or policy lookup fails.
                    if(cusDmdMode.equals("B")){

                        // Item mode and box mode use separate waiters for binding and for
                        // cooperating. Each takes the same trimmed parameter set.
                        if(!bxiEnabled){
                            SdBindingHome sdBindingHome = WaiterFactory.
                                    getWaiter(SdBindingHome.
                                              class);
                            if(!sdBindingHome.bind(bindParameter, message)){
                                throw new Exception(message.value);
                            }
                        } else {
                            SdBindingBxiHome sdBindingBxiHome = WaiterFactory.getWaiter(SdBindingBxiHome.
                                    class);
                            if(!sdBindingBxiHome.bind(bindParameter, message)){
                                throw new Exception(message.value);
                            }
                        }

                    } else if(cusDmdMode.equals("E")){

                        if(!bxiEnabled){
                            SdCooperatingHome sdCoopHome = WaiterFactory.
                                    getWaiter(SdCooperatingHome.
                                              class);
                            if(!sdCoopHome.cooperate(bindParameter, message)){
                                throw new Exception(message.value);
                            }
                        } else {
                            SdCooperatingBxiHome sdCoopBxiHome = WaiterFactory.
                                    getWaiter(SdCooperatingBxiHome.
                                              class);
                            if(!sdCoopBxiHome.cooperate(bindParameter, message)){
                                throw new Exception(message.value);
                            }
                        }
                    }
                }

                // Clearing here is what keeps one vendor's lines out of the next vendor's
                // contract. It must stay after the add, confirm and bind steps.
                main.clear();
                dtl.clear();
                bxi.clear();
                mscl.clear();

                // doc is non-null exactly when SOURCE is "DOC", and dmdSrcDtl is assigned in the
                // same step, so both are cleared together.
                if(doc != null){
                    doc.clear();
                    dmdSrcDtl.clear();
                }

            }

            // Runs once after all vendors are done, and only for document sources when
            // FINISH_PURCHASE is set.
            if(source.equals("DOC") && finishPurchase){//合同转换完成后显示采购完成
              // The sales contracts named in the parameters are marked as finished for purchase
              // only after every vendor's contract is added, still inside the same transaction.
              SalesContractHome slcHome = WaiterFactory.getWaiter(SalesContractHome.class);
              Index index = new Index(new String[] {"DMD_DOC_TYPE"});
              // The index covers every vendor's rows, so each sales contract that contributed a
              // line to any generated contract is included.
              index.build(parameterRS);
              // Only SLC rows are finished. Document numbers are deduplicated so each sales
              // contract is finished once.
              Record[] records = index.list("SLC");
              ArrayList docNumList = new ArrayList();
              if (records != null) {
                for (int i = 0; i < records.length; i++) {
                  if(!docNumList.contains(records[i].getField("DMD_DOC_NUM").getString())){
                    docNumList.add(records[i].getField("DMD_DOC_NUM").getString());
                  }
                }
                for(int i = 0; i < docNumList.size(); i ++){
                  // Each call passes the owner id and the document number. A failure on any
                  // document aborts the run and rolls back the contracts added above.
                  if(!slcHome.finishPurchase(new Object[]{ownerId, docNumList.get(i)}, null, message)){
                    throw new Exception(message.value);
                  }
                }
              }
            }

            // The expansion statement is closed only here, after the vendor loop and the finish
            // step have both completed.
            stmt.close();
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            // Any failure marks the whole transaction for rollback, including contracts already
            // added for earlier vendors. The failure is reported through message and the method
            // returns false.
            TxUnit.setRollback();
            return false;
        } finally {
            // Runs on both success and failure. It restores the passkey state captured before
            // grantPasskey.
            if (!hasPasskey) {
                sysUserPaHome.revokePasskey();
            }
        }
    }
}
