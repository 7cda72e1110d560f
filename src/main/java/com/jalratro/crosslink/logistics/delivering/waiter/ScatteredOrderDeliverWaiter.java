/*
 * Reads, lists, delivers and reverses scattered customer delivery orders (CDO), and builds, splits
 * and restores the goods delivery notes (GDN) made from them. get loads one order's header,
 * detail, UID and consignee rows. list and listByGdn filter pending orders by session unit, user
 * warehouse rights and starting date. deliver locks the order, calls generate through the waiter
 * factory to create and confirm a note, copies the order's quantities into it, moves the linked
 * courier receipt up to pack, and delivers the note; reverseDeliver undoes these steps in reverse
 * order. split and shrink divide a merged note into retail and other notes and rejoin them, and
 * enquireTodo counts pending orders per warehouse. All SQL runs on the connection from TxUnit, the
 * session OWNER_ID stands for the working unit, and a passkey is granted around nested service
 * calls and revoked in finally when this call granted it.
 */
package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.ScatteredOrderDeliverHome;
import com.jalratro.crosslink.logistics.document.homeintf.DeliveryModeHome;
import com.jalratro.crosslink.logistics.transport.homeintf.CourierReceiptHome;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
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
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Service for scattered customer delivery orders (CDO): reading, listing, delivering and reversing
 * them, and building, splitting and restoring the goods delivery notes (GDN) made from them. Each
 * write method marks the transaction for rollback on failure and reports the error through
 * errorBlock instead of throwing.
 */
public class ScatteredOrderDeliverWaiter implements ScatteredOrderDeliverHome {

    /**
     * Messages come from the Res bundle of this class's own package, so the bundle must sit next
     * to this class.
     */
    private static final ResourceBundle messageBundle = ResourceBundle.getBundle(ScatteredOrderDeliverWaiter.class.getPackage().getName() + ".Res");

    /**
     * Header columns for one CDO joined to its customer order (CUO). The text matches the header
     * query written out in get.
     */
    private static final String HEADER_SQL =
            "SELECT A.CDO_NUM, A.DOC_DATE, A.FSCL_DATE, A.CUO_NUM, A1.RCC_ID, A1.CUST_ID, A1.CUST_OWNER_ID, "
            + "A1.CARD_NUM, A1.CUST_VALD, A1.TTL_PAY_VAL, A1.TTL_DELIV_VAL AS CUO_TTL_DELIV_VAL, A1.TTL_RTN_VAL AS CUO_TTL_RTN_VAL, " +
            "A1.BYR_MSG, A.DELIV_UNIT_ID, A.DELIV_WAREH_ID, " +
            "D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, " +
            "A.DELIV_FSCL_UNIT_ID, F.UNIT_CODE AS DELIV_FSCL_UNIT_CODE, F.UNIT_NAME AS DELIV_FSCL_UNIT_NAME, " +
            "A.REQD_DATE, A.DELIV_WAY, A.FCH_UNIT_ID, A.FCH_SHOP_ID, FC.UNIT_NUM AS FCH_SHOP_NUM, FC1.UNIT_NAME AS FCH_SHOP_NAME, " +
            "A.FWDR_ID, G.UNIT_NUM AS FWDR_NUM, H.UNIT_NAME AS FWDR_NAME, " +
            "A.CUST_PSTD, A.CUST_PVN, A.CUST_CTY, A.CUST_DIST, A.CUST_ADDR, " +
            "A.CUST_COM, A.CUST_NAME, A.CUST_TEL_NUM, A.CUST_MBL_NUM, " +
            "A1.FREE_PSTG, A.CRR_NUM, A.CIV_NUM, " +
            "A.TTL_QTY, A.TTL_VAL, A.TTL_DELIV_QTY, A.TTL_DELIV_VAL, A.TTL_RTN_QTY, A.TTL_RTN_VAL, " +
            "A.STL_TH_VAL, A.PNT_PS, " +
            "A.OPR_ID, I.PRSNL_NUM AS OPR_NUM, J.FULL_NAME AS OPR_NAME, A.OP_TIME, " +
            "A.CHKR_ID, K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, A.CHK_TIME, " +
            "A.EXTR_ID, M.PRSNL_NUM AS EXTR_NUM, N.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, " +
            "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.FCH_CNCLD, A.CPO_NUM, A.RFS_KIND, A.RFS_RSN, " +
            "A.RFS_DESC, A.FRZ_WAREH_ID, A.REMARKS " +
            "FROM (((((((((((((((CDO A " +
            "INNER JOIN CUO A1 ON (A.CUO_NUM = A1.CUO_NUM)) " +
            "LEFT OUTER JOIN WAREH C ON (A.DELIV_WAREH_ID = C.WAREH_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (C.WAREH_ID = D.UNIT_ID AND C.OWNER_ID = D.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT E ON (A.DELIV_WAREH_ID = E.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_FSCL_UNIT_ID = F.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER FC ON (A.FCH_SHOP_ID = FC.UNIT_ID AND A.FCH_UNIT_ID = FC.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT FC1 ON (A.FCH_SHOP_ID = FC1.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.FWDR_ID = G.UNIT_ID AND A.DELIV_UNIT_ID = G.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT H ON (A.FWDR_ID = H.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.OPR_ID = I.PRSNL_ID AND A.DELIV_UNIT_ID = I.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL J ON (A.OPR_ID = J.PRSNL_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.CHKR_ID = K.PRSNL_ID AND A.DELIV_UNIT_ID = K.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.EXTR_ID = M.PRSNL_ID AND A.DELIV_UNIT_ID = M.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL N ON (A.EXTR_ID = N.PRSNL_ID)) ";

    /**
     * Detail columns for one CDO with product and product class. The text matches the detail query
     * written out in get.
     */
    private static final String DETAIL_SQL =
            "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, " +
            "C.UID_ADOPTED, C.QTY_DIGIT, C.SPEC_GRP_ID, C.STK_ADOPTED, B.COLOR_ID, B.EDITION, B.SPEC_ID, " +
            "A.LINE_NUM, A.ROW_NUM, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.QTY AS EXPD_QTY, A.VAL AS EXPD_VAL, " +
            "A.DELIV_QTY, A.DELIV_VAL, A.RTN_QTY, A.RTN_VAL, A.REMARKS " +
            "FROM ((CDO_DTL A " +
            "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
            "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) ";

    /**
     * Serial number (UID) rows of one CDO. The text matches the UID query written out in get.
     */
    private static final String UID_SQL = "SELECT A.PROD_UID, A.PROD_ID, A.QTY FROM CDO_UID A";

    /**
     * Consignee columns of one CDO, with the customer address columns renamed to the TO_ and RCVR_
     * names. The text matches the consignee query written out in get.
     */
    private static final String CONSIGNEE_SQL =
            "SELECT A.CDO_NUM, A.FWDR_ID, C.UNIT_NUM AS FWDR_NUM, D.UNIT_NAME AS FWDR_NAME, A.CUST_PSTD AS TO_PSTD, "
            + "A.CUST_PVN AS TO_PVN, A.CUST_CTY AS TO_CTY, A.CUST_DIST AS TO_DIST, A.CUST_ADDR AS TO_ADDR, "
            + "A.CUST_COM AS TO_COM, A.CUST_NAME AS RCVR_NAME, A.CUST_TEL_NUM AS RCVR_TEL_NUM, A.CUST_MBL_NUM AS RCVR_MBL_NUM, "
            + "B.FREE_PSTG FROM (((CDO A "
            + "INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.FWDR_ID = C.UNIT_ID AND A.DELIV_UNIT_ID = C.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT D ON (A.FWDR_ID = D.UNIT_ID)) ";

    /**
     * 获取单据。
     *
     * @param key
     *            主键[单据类型(String), 单据所有者单位(BigDecimal), 单据编码(String)]
     * @param records
     *            记录集(依次为抬头记录、明细记录、串号记录和交货信息记录)
     * @param errorBlock
     *            错误信息
     * @return true 成功；false 失败。
     * @exception RemoteException
     */

    public boolean get(Object key, VariantHolder<Object> records, VariantHolder<String> errorBlock)
            throws RemoteException {

        // Only element 2 of the key, the CDO number, is read. The type and owner elements are
        // ignored here.
        try {
            // The number is bound as a named parameter in each of the four queries below, so it
            // never enters the SQL text itself.
            String cdoNum = (String) ((Object[]) key)[2];
            // A holder whose value is null gets four empty sets, in the order header, detail, UID,
            // consignee. A caller may pass a shorter array to skip the later sets, which the
            // length checks below allow.
            if (records != null && records.value == null) {
                // A holder that already has a value keeps the caller's own sets, which are filled
                // in place. Only a null value makes new sets here.
                records.value = new RecordSet[] {new TransientRecordSet(),
                                                 new TransientRecordSet(),
                                                 new TransientRecordSet(),
                                                 new TransientRecordSet()};
            }
            // A null holder means nothing is loaded, and the header query then serves only to test
            // whether the order exists.
            RecordSet header = records != null ? ((RecordSet[]) records.value)[0]
                               : null;
            // Index 1 is read with no length check, so a caller's array must have at least two
            // elements. A shorter one fails and comes back as a RemoteException.
            RecordSet detail = records != null ? ((RecordSet[]) records.value)[1]
                               : null;
            // The UID and consignee sets are optional and load only when the caller's array
            // reaches that index.
            RecordSet uid = records != null && ((RecordSet[]) records.value).length >= 3 ? ((RecordSet[]) records.
                                   value)[2] : null;
            // For example, an array of length 3 loads header, detail and UID, but leaves consignee
            // null, so the consignee query is skipped.
            RecordSet consignee = records != null && ((RecordSet[]) records.value).length >= 4 ?
                                  ((RecordSet[]) records.value)[3] : null;

            // One statement object serves all four queries. Each prepare replaces the previous
            // text, so CDO_NUM is bound again after every prepare.
            NamedStatement nStmt = new NamedStatement(TxUnit.getConnection());
            // The inner join to CUO means that a CDO without its customer order row counts as
            // missing. The other joins are outer, so a missing warehouse, unit or person row gives
            // null codes and names but keeps the row.
            nStmt.
                    prepare(
                            "SELECT A.CDO_NUM, A.DOC_DATE, A.FSCL_DATE, A.CUO_NUM, A1.RCC_ID, A1.CUST_ID, A1.CUST_OWNER_ID, "
                            + "A1.CARD_NUM, A1.CUST_VALD, A1.TTL_PAY_VAL, A1.TTL_DELIV_VAL AS CUO_TTL_DELIV_VAL, A1.TTL_RTN_VAL AS CUO_TTL_RTN_VAL, " +
                            "A1.BYR_MSG, A.DELIV_UNIT_ID, A.DELIV_WAREH_ID, " +
                            "D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, " +
                            "A.DELIV_FSCL_UNIT_ID, F.UNIT_CODE AS DELIV_FSCL_UNIT_CODE, F.UNIT_NAME AS DELIV_FSCL_UNIT_NAME, " +
                            "A.REQD_DATE, A.DELIV_WAY, A.FCH_UNIT_ID, A.FCH_SHOP_ID, FC.UNIT_NUM AS FCH_SHOP_NUM, FC1.UNIT_NAME AS FCH_SHOP_NAME, " +
                            "A.FWDR_ID, G.UNIT_NUM AS FWDR_NUM, H.UNIT_NAME AS FWDR_NAME, " +
                            "A.CUST_PSTD, A.CUST_PVN, A.CUST_CTY, A.CUST_DIST, A.CUST_ADDR, " +
                            "A.CUST_COM, A.CUST_NAME, A.CUST_TEL_NUM, A.CUST_MBL_NUM, " +
                            "A1.FREE_PSTG, A.CRR_NUM, A.CIV_NUM, " +
                            "A.TTL_QTY, A.TTL_VAL, A.TTL_DELIV_QTY, A.TTL_DELIV_VAL, A.TTL_RTN_QTY, A.TTL_RTN_VAL, " +
                            "A.STL_TH_VAL, A.PNT_PS, " +
                            "A.OPR_ID, I.PRSNL_NUM AS OPR_NUM, J.FULL_NAME AS OPR_NAME, A.OP_TIME, " +
                            "A.CHKR_ID, K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, A.CHK_TIME, " +
                            "A.EXTR_ID, M.PRSNL_NUM AS EXTR_NUM, N.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, " +
                            "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.FCH_CNCLD, A.CPO_NUM, A.RFS_KIND, A.RFS_RSN, " +
                            "A.RFS_DESC, A.FRZ_WAREH_ID, A.REMARKS " +
                            "FROM (((((((((((((((CDO A " +
                            "INNER JOIN CUO A1 ON (A.CUO_NUM = A1.CUO_NUM)) " +
                            "LEFT OUTER JOIN WAREH C ON (A.DELIV_WAREH_ID = C.WAREH_ID)) " +
                            "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (C.WAREH_ID = D.UNIT_ID AND C.OWNER_ID = D.OWNER_ID)) " +
                            "LEFT OUTER JOIN SYS_UNIT E ON (A.DELIV_WAREH_ID = E.UNIT_ID)) " +
                            "LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_FSCL_UNIT_ID = F.UNIT_ID)) " +
                            "LEFT OUTER JOIN SYS_UNIT_OWNER FC ON (A.FCH_SHOP_ID = FC.UNIT_ID AND A.FCH_UNIT_ID = FC.OWNER_ID)) " +
                            "LEFT OUTER JOIN SYS_UNIT FC1 ON (A.FCH_SHOP_ID = FC1.UNIT_ID)) " +
                            "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.FWDR_ID = G.UNIT_ID AND A.DELIV_UNIT_ID = G.OWNER_ID)) " +
                            "LEFT OUTER JOIN SYS_UNIT H ON (A.FWDR_ID = H.UNIT_ID)) " +
                            "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.OPR_ID = I.PRSNL_ID AND A.DELIV_UNIT_ID = I.OWNER_ID)) " +
                            "LEFT OUTER JOIN SYS_PRSNL J ON (A.OPR_ID = J.PRSNL_ID)) " +
                            "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.CHKR_ID = K.PRSNL_ID AND A.DELIV_UNIT_ID = K.OWNER_ID)) " +
                            "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) " +
                            "LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.EXTR_ID = M.PRSNL_ID AND A.DELIV_UNIT_ID = M.OWNER_ID)) " +
                            "LEFT OUTER JOIN SYS_PRSNL N ON (A.EXTR_ID = N.PRSNL_ID)) "
                            + "WHERE A.CDO_NUM = :CDO_NUM");
            nStmt.setString("CDO_NUM", cdoNum);
            ResultSet rs = nStmt.executeQuery();
            boolean result = false;
            // With no header set, rs.next() is used only to test whether the CDO exists.
            if (header != null) {
                // loadFromResultSet fills the header from the result columns, and the row count
                // then becomes the found flag. Zero rows means not found.
                RecordSetHelper.loadFromResultSet(rs, header);
                result = header.recordCount() > 0;
            } else
                result = rs.next();

            // Detail, UID and consignee are loaded only when the header was found, so a missing
            // CDO leaves them empty.
            if (result && detail != null) {
                // The extender adds product class columns, using C as the class alias and B as the
                // product alias. Those letters must keep matching the aliases in the FROM clause.
                nStmt.prepare(
                        DocProductClassSQLExtender.
                        extend(
                                DocProductClassSQLExtender.getFormula("CDO"),
                                "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, " +
                                "C.UID_ADOPTED, C.QTY_DIGIT, C.SPEC_GRP_ID, C.STK_ADOPTED, B.COLOR_ID, B.EDITION, B.SPEC_ID, " +
                                "A.LINE_NUM, A.ROW_NUM, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.QTY AS EXPD_QTY, A.VAL AS EXPD_VAL, " +
                                "A.DELIV_QTY, A.DELIV_VAL, A.RTN_QTY, A.RTN_VAL, A.REMARKS " +
                                "FROM ((CDO_DTL A " +
                                "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
                                "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) ",
                                "C;B") + "WHERE A.CDO_NUM = :CDO_NUM");
                // The same parameter name is reused for each query, so the binding has to be set
                // again after the new prepare.
                nStmt.setString("CDO_NUM", cdoNum);
                rs = nStmt.executeQuery();
                RecordSetHelper.loadFromResultSet(rs, detail);
            }

            // The UID rows come straight from CDO_UID with no product join, so every UID row of
            // the order is returned.
            if (result && uid != null) {
                nStmt.prepare("SELECT A.PROD_UID, A.PROD_ID, A.QTY " +
                              "FROM CDO_UID A " +
                              "WHERE A.CDO_NUM = :CDO_NUM");
                nStmt.setString("CDO_NUM", cdoNum);
                rs = nStmt.executeQuery();
                RecordSetHelper.loadFromResultSet(rs, uid);
            }

            // The CUO join here adds only FREE_PSTG. The other columns are the CDO's own address
            // fields under their TO_ and RCVR_ names.
            if (result && consignee != null) {
                nStmt.prepare(
                        "SELECT A.CDO_NUM, A.FWDR_ID, C.UNIT_NUM AS FWDR_NUM, D.UNIT_NAME AS FWDR_NAME, A.CUST_PSTD AS TO_PSTD, "
                        + "A.CUST_PVN AS TO_PVN, A.CUST_CTY AS TO_CTY, A.CUST_DIST AS TO_DIST, A.CUST_ADDR AS TO_ADDR, "
                        + "A.CUST_COM AS TO_COM, A.CUST_NAME AS RCVR_NAME, A.CUST_TEL_NUM AS RCVR_TEL_NUM, A.CUST_MBL_NUM AS RCVR_MBL_NUM, "
                        + "B.FREE_PSTG FROM (((CDO A "
                        + "INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) "
                        + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.FWDR_ID = C.UNIT_ID AND A.DELIV_UNIT_ID = C.OWNER_ID)) "
                        + "LEFT OUTER JOIN SYS_UNIT D ON (A.FWDR_ID = D.UNIT_ID)) "
                        + " WHERE A.CDO_NUM = :CDO_NUM");
                nStmt.setString("CDO_NUM", cdoNum);
                rs = nStmt.executeQuery();
                RecordSetHelper.loadFromResultSet(rs, consignee);
            }

            // A missing CDO is not an exception. The method returns false and puts a formatted
            // "does not exist" message in errorBlock.
            if (!result) {
                // The sentence template gets the CDO caption as argument 0 and the order number as
                // argument 1.
                errorBlock.value = MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_DOES_NOT_EXIST"),
                                                        DataModel.getDefault().
                                                        getCaption("CDO"),
                                                        cdoNum);
            }
            // The statement is closed on both the found and the not-found paths before the result
            // is returned.
            nStmt.close();
            return result;
        }
        catch (Exception ex) {
            // Any failure, including a bad key cast, reaches the caller as a RemoteException
            // carrying the formatted cause.
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    /**
     * 列出单据。
     *
     * @param docType
     *            单据类型
     * @param condition
     *            条件。
     * @param recordSet
     *            记录集。
     * @param errorBlock
     *            错误信息。
     * @return true 成功；false 失败。
     */

    public boolean list(String docType, Object condition,
                        VariantHolder<Object> recordSet,
                        VariantHolder<String> errorBlock) {

        // Builds a WHERE clause in filterBuf step by step, then wraps the CDO query as derived
        // table A. composeSql adds the caller's condition through fieldNameMap and the ORDER BY.
        try {

            // 检验功能是否开放
            AttributeJudger.checkEnabled("LOGISTICS.SCATTERED-ORDER");

            // The caller's holder must already hold a RecordSet, which the query result fills in
            // place.
            RecordSet result = (RecordSet) recordSet.value;
            NamedStatement nStmt = new NamedStatement(TxUnit.getConnection());
            // All rows are limited to the delivering unit of the current session owner.
            java.math.BigDecimal unitId = (java.math.BigDecimal) WaiterFactory.
                                          getSession().getContext().getTopic(
                                                  "OWNER_ID");
            // The user permission service supplies both the warehouse restriction and the starting
            // date used below.
            SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

            //根据操作员权限得到分拣库房，增加条件
            StringBuffer filterBuf = new StringBuffer(
                    "WHERE A.DELIV_UNIT_ID = :UNIT_ID AND A.RFS_KIND IS NULL");
            VariantHolder rightRestricted = new VariantHolder();
            VariantHolder rightExamineFilter = new VariantHolder();
            // Permission check for this user. rightRestricted and rightExamineFilter are filled in
            // as output values.
            boolean right = userPaHome.examine(null, "SCATTERED_ORDER_DELIVER",
                    rightRestricted,
                    rightExamineFilter, errorBlock);
            // The message from examine is rethrown so that the catch block writes it back into
            // errorBlock, and the method returns false.
            if (!right) {
                throw new Exception(errorBlock.value);
            }
            // A false rightRestricted means the user may see only some warehouses. The ids arrive
            // as an array of BigDecimal and are inlined as a literal IN list. For example, [101,
            // 102] becomes "IN (101,102)".
            if (!( (Boolean) rightRestricted.value).booleanValue()) {
                // The ids go into the SQL through their string form, joined by commas, rather than
                // as bound parameters.
                java.math.BigDecimal[] filter = (java.math.BigDecimal[]) rightExamineFilter.
                        value;
                // filterBuf already holds the WHERE clause at this point, so the warehouse
                // restriction is joined to it with AND.
                if (filterBuf.length() > 0) {
                    filterBuf.append(" AND ");
                }
                //库房增加
                StringBuffer warehBuf = new StringBuffer();
                for (int i = 0; i < filter.length; i++) {
                    if (i > 0) {
                        warehBuf.append(",");
                    }
                    warehBuf.append(filter[i]);
                }
                filterBuf.append("(");
                // A logical warehouse that belongs to a cluster is matched by its physical
                // warehouse (W.PHY_WAREH_ID). Other warehouses are matched by DELIV_WAREH_ID.
                filterBuf.append("$IIF$(W.PHY_WAREH_ID IS NULL, A.DELIV_WAREH_ID, W.PHY_WAREH_ID) IN (");
                filterBuf.append(warehBuf + ")");
                filterBuf.append(")");
            }

            //根据起始日期，判断只读取到起始日期后的数据
            VariantHolder var = new VariantHolder();
            // The user's starting date, when one is set, hides older documents. It is inlined as
            // yyyyMMdd, so 5 March 2024 becomes '20240305'.
            boolean result1 = userPaHome.getStartingDate(null, var, errorBlock);
            if (!result1) {
                throw new Exception(errorBlock.value);
            }
            // A null starting date adds no date condition, so older documents stay visible.
            if (var.value != null) {
                // The formatted date is written into the filter as text inside the $STRTODATE$
                // call rather than bound as a parameter.
                String sDate = new SimpleDateFormat("yyyyMMdd").format( (Date) var.
                        value);
                filterBuf.append(" AND (A.DOC_DATE >= $STRTODATE$('" + sDate +
                                 "'))");
            }

            // 页面中的字段名字，在本方法内用到的SQL中的字段名字
            HashMap fieldNameMap = new HashMap();

            // constraints holds the PROGRESS test text. Its form depends on the undertake control
            // parameter read below, and the bindings further down must match it.
            String constraints = "";
            // Only the CDO type builds and runs a query. Any other docType returns true and leaves
            // the result set untouched.
            if (docType.equals("CDO")) {
                // fieldNameMap maps each column name a caller may use in condition to the alias of
                // the outer query. For example, DOC_NUM becomes A.DOC_NUM and WAREH_NAME becomes
                // E1.UNIT_NAME, so conditions apply to the wrapped result.
                fieldNameMap.put("DOC_NUM", "A.DOC_NUM");
                fieldNameMap.put("DOC_TYPE", "A.DOC_TYPE");
                fieldNameMap.put("DOC_DATE", "A.DOC_DATE");
                fieldNameMap.put("DOC_UNIT_ID", "A.DOC_UNIT_ID");
                fieldNameMap.put("DOC_UNIT_CODE", "B.UNIT_CODE");
                fieldNameMap.put("DOC_UNIT_NAME", "B.UNIT_NAME");
                fieldNameMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
                fieldNameMap.put("WAREH_NUM", "D1.UNIT_NUM");
                fieldNameMap.put("WAREH_NAME", "E1.UNIT_NAME");
                fieldNameMap.put("DELIV_FSCL_UNIT_ID", "A.DELIV_FSCL_UNIT_ID");
                fieldNameMap.put("DELIV_FSCL_UNIT_CODE", "F.UNIT_CODE");
                fieldNameMap.put("DELIV_FSCL_UNIT_NAME", "F.UNIT_NAME");
                fieldNameMap.put("SHOP_ID", "A.SHOP_ID");
                fieldNameMap.put("SHOP_NUM", "S1.UNIT_NUM");
                fieldNameMap.put("SHOP_NAME", "S2.UNIT_NAME");
                fieldNameMap.put("RCC_ID", "A.RCC_ID");
                fieldNameMap.put("RCC_NAME", "A.RCC_NAME");
                fieldNameMap.put("EX_SYS_ID", "A.EX_SYS_ID");
                fieldNameMap.put("DELIV_WAY", "A.DELIV_WAY");
                fieldNameMap.put("TTL_QTY", "A.TTL_QTY");
                fieldNameMap.put("TTL_VAL", "A.TTL_VAL");
                fieldNameMap.put("TTL_DELIV_QTY", "A.TTL_DELIV_QTY");
                fieldNameMap.put("TTL_DELIV_VAL", "A.TTL_DELIV_VAL");
                fieldNameMap.put("TTL_RTN_QTY", "A.TTL_RTN_QTY");
                fieldNameMap.put("TTL_RTN_VAL", "A.TTL_RTN_VAL");
                fieldNameMap.put("REMARKS", "A.REMARKS");
                fieldNameMap.put("FWDR_ID", "A.FWDR_ID");
                fieldNameMap.put("FWDR_NUM", "W.UNIT_NUM");
                fieldNameMap.put("FWDR_NAME", "V.UNIT_NAME");
                fieldNameMap.put("OPR_ID", "A.OPR_ID");
                fieldNameMap.put("OPR_NUM", "H.PRSNL_NUM");
                fieldNameMap.put("OPR_NAME", "I.FULL_NAME");
                fieldNameMap.put("OP_TIME", "A.OP_TIME");

                //CDO 采货 控制
                String pmt = WaiterFactory.getWaiter(SysParameterHome.
                        class).getValue("CUSTOMER_DELIVERY_ORDER_UNDERTAKE_CONTROL");
                // With "O" the test becomes PROGRESS IN (:PROG1, :PROG12). Any other value,
                // including a missing parameter, gives PROGRESS = :PROG1.
                if (pmt != null && pmt.equals("O"))
                    constraints = " IN (:PROG1, :PROG12) ";
                else
                    constraints = " = :PROG1 ";
                // source is the inner query, and filterBuf is appended to it as its WHERE clause.
                // Its WAREH_ID column maps a clustered logical warehouse to its physical warehouse
                // with the same expression the warehouse filter uses, so the filter and the listed
                // warehouse agree.
                String source =
                                "SELECT 'CDO' AS DOC_TYPE, A.DELIV_UNIT_ID AS DOC_UNIT_ID, " +
                                "A.CDO_NUM AS DOC_NUM, A.DOC_DATE, A.CUO_NUM, A.REQD_DATE, A.DELIV_WAY, " +
                                "A.FCH_UNIT_ID, A.FCH_SHOP_ID, A.DELIV_FSCL_UNIT_ID, " +
                                "$IIF$(W.PHY_WAREH_ID IS NULL, A.DELIV_WAREH_ID, W.PHY_WAREH_ID) AS WAREH_ID, " + //WAREHOUSE_ID
                                "A.DELIV_WAREH_ID, C1.SHOP_ID, C1.RCC_ID, RC.RCC_NAME, C1.EX_SYS_ID, C1.FWDR_ID, A.TTL_QTY, A.TTL_VAL, " +
                                "A.TTL_DELIV_QTY, A.TTL_DELIV_VAL, A.TTL_RTN_QTY, A.TTL_RTN_VAL, A.OPR_ID, A.OP_TIME, A.REMARKS " +
                                "FROM (((CDO A " +
                                "INNER JOIN CUO C1 ON (A.CUO_NUM = C1.CUO_NUM)) " +
                                "LEFT OUTER JOIN RCC RC ON (C1.RCC_ID = RC.RCC_ID)) " +
                                "LEFT OUTER JOIN WAREH_CLU_DTL W ON (A.DELIV_WAREH_ID = W.LGC_WAREH_ID)) ";
                // A CDO qualifies if its delivery way is D, or if its effective warehouse differs
                // from its fetch shop. Only orders that are neither suspended nor cancelled are
                // kept.
                filterBuf.append(
                        " AND (A.DELIV_WAY = :DELIV_WAY OR $IIF$(W.PHY_WAREH_ID IS NULL, A.DELIV_WAREH_ID, W.PHY_WAREH_ID) <> A.FCH_SHOP_ID) AND A.PROGRESS" +
                        constraints +
                        "AND A.SUSPENDED = :SUSPENDED AND A.CANCELLED = :CANCELLED");
                // The CDO subquery is wrapped as derived table A, so the outer joins and the
                // caller's condition can use the DOC_ aliases. Rows are sorted by type, unit and
                // number.
                ProvideHelper.
                        composeSql(nStmt,
                                   "SELECT A.DOC_TYPE, A.DOC_UNIT_ID, B.UNIT_CODE AS DOC_UNIT_CODE, B.UNIT_NAME AS DOC_UNIT_NAME, " +
                                   "A.DOC_NUM, A.DOC_DATE, A.CUO_NUM, A.REQD_DATE, A.DELIV_WAY, " +
                                   "A.WAREH_ID, D1.UNIT_NUM AS WAREH_NUM, E1.UNIT_NAME AS WAREH_NAME, " +
                                   "A.DELIV_WAREH_ID, D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, " +
                                   "A.DELIV_FSCL_UNIT_ID, F.UNIT_CODE AS DELIV_FSCL_UNIT_CODE, F.UNIT_NAME AS DELIV_FSCL_UNIT_NAME, " +
                                   "A.FCH_UNIT_ID, A.FCH_SHOP_ID, FC.UNIT_NUM AS FCH_SHOP_NUM, FC1.UNIT_NAME AS FCH_SHOP_NAME, " +
                                   "A.FWDR_ID, W.UNIT_NUM AS FWDR_NUM, V.UNIT_NAME AS FWDR_NAME, " +
                                   "A.SHOP_ID, S1.UNIT_NUM AS SHOP_NUM, S2.UNIT_NAME AS SHOP_NAME, " +
                                   "A.RCC_ID, A.RCC_NAME, A.EX_SYS_ID, " +
                                   "A.TTL_QTY, A.TTL_VAL, A.TTL_DELIV_QTY, A.TTL_DELIV_VAL, A.TTL_RTN_QTY, A.TTL_RTN_VAL, " +
                                   "A.OPR_ID, H.PRSNL_NUM AS OPR_NUM, " +
                                   "I.FULL_NAME AS OPR_NAME, A.OP_TIME, A.REMARKS " +
                                   "FROM (((((((((((((((((" + source + filterBuf.toString() + ") A " +
                                   "INNER JOIN SYS_UNIT B ON (A.DOC_UNIT_ID = B.UNIT_ID)) " +
                                   "LEFT OUTER JOIN WAREH C ON (A.DELIV_WAREH_ID = C.WAREH_ID)) " +
                                   "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (C.WAREH_ID = D.UNIT_ID AND C.OWNER_ID = D.OWNER_ID)) " +
                                   "LEFT OUTER JOIN SYS_UNIT E ON (A.DELIV_WAREH_ID = E.UNIT_ID)) " +
                                   "LEFT OUTER JOIN SYS_UNIT_OWNER D1 ON (A.WAREH_ID = D1.UNIT_ID AND A.DOC_UNIT_ID = D1.OWNER_ID)) " +
                                   "LEFT OUTER JOIN SYS_UNIT E1 ON (A.WAREH_ID = E1.UNIT_ID)) " +
                                   "LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_FSCL_UNIT_ID = F.UNIT_ID)) " +
                                   "LEFT OUTER JOIN SHOP S ON (A.SHOP_ID = S.SHOP_ID)) " +
                                   "LEFT OUTER JOIN SYS_UNIT_OWNER S1 ON (S.SHOP_ID = S1.UNIT_ID AND S.OWNER_ID = S1.OWNER_ID)) " +
                                   "LEFT OUTER JOIN SYS_UNIT S2 ON (A.SHOP_ID = S2.UNIT_ID)) " +
                                   "LEFT OUTER JOIN SYS_UNIT_OWNER FC ON (A.FCH_SHOP_ID = FC.UNIT_ID AND A.FCH_UNIT_ID = FC.OWNER_ID)) " +
                                   "LEFT OUTER JOIN SYS_UNIT FC1 ON (A.FCH_SHOP_ID = FC1.UNIT_ID)) " +
                                   "LEFT OUTER JOIN SYS_UNIT V ON (A.FWDR_ID = V.UNIT_ID)) " +
                                   "LEFT OUTER JOIN SYS_UNIT_OWNER W ON (A.FWDR_ID = W.UNIT_ID AND A.DOC_UNIT_ID = W.OWNER_ID)) " +
                                   "LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.OPR_ID = H.PRSNL_ID AND A.DOC_UNIT_ID = H.OWNER_ID)) " +
                                   "LEFT OUTER JOIN SYS_PRSNL I ON (A.OPR_ID = I.PRSNL_ID)) ",

                                   "", "", "",
                                   "A.DOC_TYPE, A.DOC_UNIT_ID, A.DOC_NUM",
                                   condition, fieldNameMap);

                nStmt.setBigDecimal("UNIT_ID", unitId);
                // An order qualifies by delivery way only when DELIV_WAY is D. Otherwise it must
                // fall under the warehouse and fetch shop test.
                nStmt.setString("DELIV_WAY", "D");
                // The bindings must match the placeholders chosen above. PROG12 exists only in the
                // "O" branch.
                if (pmt != null && pmt.equals("M"))
                    nStmt.setString("PROG1", "UT");
                else if (pmt != null && pmt.equals("O")) {
                    // Traced: parameter M binds PROG1 to UT, O binds PROG1 to CK and PROG12 to UT,
                    // and any other value binds PROG1 to CK.
                    nStmt.setString("PROG1", "CK");
                    nStmt.setString("PROG12", "UT");
                }
                else
                    nStmt.setString("PROG1", "CK");
                // F is the false flag for SUSPENDED and for CANCELLED, so only active orders are
                // listed.
                nStmt.setString("SUSPENDED", "F");
                nStmt.setString("CANCELLED", "F");
                // The rows go straight into the caller's set. Nothing else is returned apart from
                // the true result.
                RecordSetHelper.loadFromResultSet(nStmt.executeQuery(), result);
            }
            nStmt.close();
            return true;
        }
        catch (Exception ex) {
            // Errors, including a denied permission, are reported through errorBlock with a false
            // return. No rollback is marked, because this method only reads.
            ExceptionFormat.format(ex, errorBlock);
            return false;
        }
    }

    /**
     * 返回指定周转单的信息。
     *
     * @param unitId
     *            周转单所有单位编号
     * @param gdnNum
     *            周转单号
     * @param condition
     *            附加条件
     * @param holder
     *            返回的结果记录集
     * @param errorBlock
     *            返回的出错信息
     * @return 是否成功
     */
    public boolean listByGdn(BigDecimal unitId, String gdnNum, Object condition,
                             VariantHolder<Object> holder,
                             VariantHolder<String> errorBlock) {
        // The unitId argument is not used. Both the delivering unit and the GDN owner are taken
        // from the session owner.
        try {

            // 检验功能是否开放
            AttributeJudger.checkEnabled("LOGISTICS.SCATTERED-ORDER");

            // holder.value must already be a RecordSet, which is filled in place as in list.
            RecordSet result = (RecordSet) holder.value;
            NamedStatement nStmt = new NamedStatement(TxUnit.getConnection());
            // ownerId is bound to both UNIT_ID, which filters the orders, and UNIT_ID1, which
            // filters the note.
            BigDecimal ownerId = (java.math.BigDecimal) WaiterFactory.
                                 getSession().getContext().getTopic(
                                         "OWNER_ID");
            SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

            // 根据操作员权限得到分拣库房，增加条件
            StringBuffer filterBuf = new StringBuffer(
                    "WHERE A.DELIV_UNIT_ID = :UNIT_ID");
            VariantHolder rightRestricted = new VariantHolder();
            VariantHolder rightExamineFilter = new VariantHolder();
            boolean right = userPaHome.examine(null, "SCATTERED_ORDER_DELIVER",
                    rightRestricted,
                    rightExamineFilter, errorBlock);
            // A denied permission is rethrown with the examine message and reported through
            // errorBlock by the catch.
            if (!right)
                throw new Exception(errorBlock.value);
            // Same warehouse restriction as in list: the permitted ids are inlined as an IN list
            // matched against the effective warehouse.
            if (!( (Boolean) rightRestricted.value).booleanValue()) {
                // The allowed warehouse ids are joined with commas and matched against the
                // cluster-resolved warehouse, the same way as in list.
                java.math.BigDecimal[] filter = (java.math.BigDecimal[]) rightExamineFilter.
                        value;
                if (filterBuf.length() > 0)
                    filterBuf.append(" AND ");
                //库房增加
                StringBuffer warehBuf = new StringBuffer();
                for (int i = 0; i < filter.length; i++) {
                    if (i > 0)
                        warehBuf.append(",");
                    warehBuf.append(filter[i]);
                }
                filterBuf.append("(");
                filterBuf.append("$IIF$(W.PHY_WAREH_ID IS NULL, A.DELIV_WAREH_ID, W.PHY_WAREH_ID) IN (");
                filterBuf.append(warehBuf + ")");
                filterBuf.append(")");
            }

            //根据起始日期，判断只读取到起始日期后的数据
            VariantHolder var = new VariantHolder();
            // The starting date rule is the same as in list. A null date adds nothing. Otherwise
            // DOC_DATE must be on or after that day.
            boolean result1 = userPaHome.getStartingDate(null, var, errorBlock);
            if (!result1)
                throw new Exception(errorBlock.value);
            if (var.value != null) {
                String sDate = new SimpleDateFormat("yyyyMMdd").format( (Date) var.
                        value);
                filterBuf.append(" AND (A.DOC_DATE >= $STRTODATE$('" + sDate +
                                 "'))");
            }

            //页面中的字段名字，在本方法内用到的SQL中的字段名字
            HashMap fieldNameMap = new HashMap();
            // The map adds GDN_NUM, mapped to G.GDN_NUM. It also maps RCC_ID, RCC_NAME and
            // EX_SYS_ID to the outer CUO and RCC aliases C1 and RC, because this inner source
            // query carries no CUO columns.
            fieldNameMap.put("DOC_NUM", "A.DOC_NUM");
            fieldNameMap.put("DOC_TYPE", "A.DOC_TYPE");
            fieldNameMap.put("DOC_DATE", "A.DOC_DATE");
            fieldNameMap.put("GDN_NUM", "G.GDN_NUM");
            fieldNameMap.put("DOC_UNIT_ID", "A.DOC_UNIT_ID");
            fieldNameMap.put("DOC_UNIT_CODE", "B.UNIT_CODE");
            fieldNameMap.put("DOC_UNIT_NAME", "B.UNIT_NAME");
            fieldNameMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
            fieldNameMap.put("DELIV_WAREH_NUM", "D.UNIT_NUM");
            fieldNameMap.put("DELIV_WAREH_NAME", "E.UNIT_NAME");
            fieldNameMap.put("WAREH_NUM", "D1.UNIT_NUM");
            fieldNameMap.put("WAREH_NAME", "E1.UNIT_NAME");
            fieldNameMap.put("DELIV_FSCL_UNIT_ID", "A.DELIV_FSCL_UNIT_ID");
            fieldNameMap.put("DELIV_FSCL_UNIT_CODE", "F.UNIT_CODE");
            fieldNameMap.put("DELIV_FSCL_UNIT_NAME", "F.UNIT_NAME");
            fieldNameMap.put("SHOP_ID", "A.SHOP_ID");
            fieldNameMap.put("SHOP_NUM", "S1.UNIT_NUM");
            fieldNameMap.put("SHOP_NAME", "S2.UNIT_NAME");
            fieldNameMap.put("RCC_ID", "C1.RCC_ID");
            fieldNameMap.put("RCC_NAME", "RC.RCC_NAME");
            fieldNameMap.put("EX_SYS_ID", "C1.EX_SYS_ID");
            fieldNameMap.put("DELIV_WAY", "A.DELIV_WAY");
            fieldNameMap.put("TTL_QTY", "A.TTL_QTY");
            fieldNameMap.put("TTL_VAL", "A.TTL_VAL");
            fieldNameMap.put("TTL_DELIV_QTY", "A.TTL_DELIV_QTY");
            fieldNameMap.put("TTL_DELIV_VAL", "A.TTL_DELIV_VAL");
            fieldNameMap.put("TTL_RTN_QTY", "A.TTL_RTN_QTY");
            fieldNameMap.put("TTL_RTN_VAL", "A.TTL_RTN_VAL");
            fieldNameMap.put("REMARKS", "A.REMARKS");
            fieldNameMap.put("OPR_ID", "A.OPR_ID");
            fieldNameMap.put("OPR_NUM", "H.PRSNL_NUM");
            fieldNameMap.put("OPR_NAME", "I.FULL_NAME");
            fieldNameMap.put("OP_TIME", "A.OP_TIME");

            // Unlike list, this filter has no PROGRESS or RFS_KIND test, so linked orders in any
            // progress state are listed. Shop, channel and external system ids come from the outer
            // join to CUO as C1.
            String source =
                            "SELECT 'CDO' AS DOC_TYPE, A.DELIV_UNIT_ID AS DOC_UNIT_ID, " +
                            "A.CDO_NUM AS DOC_NUM, A.DOC_DATE, A.CUO_NUM, A.REQD_DATE, A.DELIV_WAY, " +
                            "$IIF$(W.PHY_WAREH_ID IS NULL, A.DELIV_WAREH_ID, W.PHY_WAREH_ID) AS WAREH_ID, " + //WAREHOUSE_ID
                            "A.DELIV_WAREH_ID, A.DELIV_FSCL_UNIT_ID, A.TTL_QTY, A.TTL_VAL, " +
                            "A.TTL_DELIV_QTY, A.TTL_DELIV_VAL, A.TTL_RTN_QTY, A.TTL_RTN_VAL, A.OPR_ID, A.OP_TIME, A.REMARKS " +
                            "FROM (CDO A " +
                "LEFT OUTER JOIN WAREH_CLU_DTL W ON (A.DELIV_WAREH_ID = W.LGC_WAREH_ID)) ";
            // This compares DELIV_WAREH_ID directly with the fetch shop, not the cluster-resolved
            // warehouse that list uses.
            filterBuf.append(
                    " AND (A.DELIV_WAY = :DELIV_WAY OR A.DELIV_WAREH_ID <> FCH_SHOP_ID) AND A.SUSPENDED = :SUSPENDED AND A.CANCELLED = :CANCELLED");
            // The query starts from STB_DOC links of the note, so only CDOs attached to the given
            // GDN come back. A CDO that the filter excludes drops out through the inner join.
            ProvideHelper.
                    composeSql(nStmt,
                    "SELECT SD.STB_NUM AS GDN_NUM, A.DOC_TYPE, A.DOC_UNIT_ID, B.UNIT_CODE AS DOC_UNIT_CODE, B.UNIT_NAME AS DOC_UNIT_NAME, " +
                    "A.DOC_NUM, A.DOC_DATE, A.CUO_NUM, A.REQD_DATE, A.DELIV_WAY, " +
                    "A.WAREH_ID, D1.UNIT_NUM AS WAREH_NUM, E1.UNIT_NAME AS WAREH_NAME, " +
                    "A.DELIV_WAREH_ID, D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, " +
                    "A.DELIV_FSCL_UNIT_ID, F.UNIT_CODE AS DELIV_FSCL_UNIT_CODE, F.UNIT_NAME AS DELIV_FSCL_UNIT_NAME, " +
                    "C1.SHOP_ID, S1.UNIT_NUM AS SHOP_NUM, S2.UNIT_NAME AS SHOP_NAME, " +
                    "C1.RCC_ID, RC.RCC_NAME, C1.EX_SYS_ID, A.TTL_QTY, A.TTL_VAL, " +
                    "A.TTL_DELIV_QTY, A.TTL_DELIV_VAL, A.TTL_RTN_QTY, A.TTL_RTN_VAL, " +
                    "A.OPR_ID, H.PRSNL_NUM AS OPR_NUM, I.FULL_NAME AS OPR_NAME, A.OP_TIME, A.REMARKS " +
                    "FROM ((((((((((((((((STB_DOC SD " +
                    "INNER JOIN GDN G ON (SD.UNIT_ID = G.UNIT_ID AND SD.STB_NUM = G.GDN_NUM)) " +
                    "INNER JOIN (" + source + filterBuf.toString() + ") A ON (A.DOC_TYPE = SD.SRC_DOC_TYPE AND A.DOC_UNIT_ID = SD.SRC_DOC_UNIT_ID AND A.DOC_NUM = SD.SRC_DOC_NUM))" +
                    "INNER JOIN SYS_UNIT B ON (A.DOC_UNIT_ID = B.UNIT_ID)) " +
                    "INNER JOIN CUO C1 ON (A.CUO_NUM = C1.CUO_NUM)) " +
                    "LEFT OUTER JOIN WAREH C ON (A.DELIV_WAREH_ID = C.WAREH_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (C.WAREH_ID = D.UNIT_ID AND C.OWNER_ID = D.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT E ON (A.DELIV_WAREH_ID = E.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT_OWNER D1 ON (A.WAREH_ID = D1.UNIT_ID AND A.DOC_UNIT_ID = D1.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT E1 ON (A.WAREH_ID = E1.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_FSCL_UNIT_ID = F.UNIT_ID)) " +
                    "LEFT OUTER JOIN SHOP S ON (C1.SHOP_ID = S.SHOP_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT_OWNER S1 ON (S.SHOP_ID = S1.UNIT_ID AND S.OWNER_ID = S1.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT S2 ON (C1.SHOP_ID = S2.UNIT_ID)) " +
                    "LEFT OUTER JOIN RCC RC ON (C1.RCC_ID = RC.RCC_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.OPR_ID = H.PRSNL_ID AND A.DOC_UNIT_ID = H.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL I ON (A.OPR_ID = I.PRSNL_ID)) ",
                    "G.UNIT_ID = :UNIT_ID1 AND G.GDN_NUM = :GDN_NUM", "", "",
                    "A.DOC_TYPE, A.DOC_UNIT_ID, A.DOC_NUM", condition,
                    fieldNameMap);
            // UNIT_ID filters the CDOs and UNIT_ID1 filters the GDN. Both are bound to the session
            // owner.
            nStmt.setBigDecimal("UNIT_ID", ownerId);
            nStmt.setBigDecimal("UNIT_ID1", ownerId);
            nStmt.setString("DELIV_WAY", "D");
            nStmt.setString("SUSPENDED", "F");
            nStmt.setString("CANCELLED", "F");

            // GDN_NUM, together with UNIT_ID1, limits the STB_DOC links to the one note asked for.
            nStmt.setString("GDN_NUM", gdnNum);

            // Rows are sorted by type, unit and number and loaded into the caller's set.
            RecordSetHelper.loadFromResultSet(nStmt.executeQuery(), result);
            nStmt.close();
            return true;
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, errorBlock);
            return false;
        }
    }

    /**
     * 派送单据。<BR>
     * <p>
     * 此方法的参数中包含收货方信息等信息。<BR>
     *
     * @param key
     *            主键[单据类型(String), 单据所有者单位(BigDecimal), 单据编码(String)]
     * @param option
     *            选项
     * @param recordSets
     *            记录集(依次为抬头记录、明细记录、串号记录和交货信息记录)
     * @param holder
     *            返回码 [周转单所有单位编码(BigDecimal), 周转单编码(String)]
     * @param errorBlock
     *            错误信息
     * @return 是否派送成功
     */
    public boolean deliver(Object key, Object option, Object recordSets,
                           VariantHolder<Object> holder,
                           VariantHolder<String> errorBlock) {
        // The steps run in a fixed order: lock and check the order, run the before hook, check
        // warehouse rights and a nonzero total, store the UIDs, generate the note, copy quantities
        // into it, handle the courier receipt, then deliver the note.
        try {
            // The key is [type, owner, CDO number]. Only the number and type are used in the SQL.
            // The owner is passed on only to the final wedge.
            String docType = (String) ( (Object[]) key)[0];
            BigDecimal owner = (BigDecimal) ( (Object[]) key)[1];
            String cdoReserve = (String) ( (Object[]) key)[2];
            // option must be a HashMap. FSCL_DATE, when present, is passed on unchanged to
            // generate.
            HashMap option1 = (HashMap) option;
            // AUTO_CONSIGN is read as a boolean string. When it is true, the linked courier
            // receipt is also consigned.
            String autoCon = (String) option1.get("AUTO_CONSIGN");
            // recordSets must hold four sets, in the order header, detail, UID, consignee, and
            // header and detail must each have rows.
            RecordSet[] rss = (RecordSet[]) recordSets;
            // Only the first header record is read, for its DELIV_WAREH_ID.
            RecordSet cdo = rss[0];
            RecordSet cdoDtl = rss[1];
            RecordSet cdoUid = rss[2];
            RecordSet consignee = rss[3];
            // The session unit filters the order in the lock check. It also fills UNIT_ID and
            // SRC_DOC_UNIT_ID in the note detail and UID updates below.
            java.math.BigDecimal unitId = (java.math.BigDecimal) WaiterFactory.
                                          getSession().getContext().getTopic(
                                                  "OWNER_ID");
            SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

            // nStmt is re-prepared for several different statements in this method. Each prepare
            // clears the earlier text, so bindings are set after every prepare.
            NamedStatement nStmt = new NamedStatement(TxUnit.getConnection());
            // This no-op update (PROGRESS = PROGRESS) locks the CDO row and checks its state in
            // one step. Zero rows affected means the order is not this unit's, not in CK or UT,
            // suspended, cancelled, refused, or not a delivery order, and delivery is refused.
            nStmt.prepare(
                    "UPDATE CDO SET PROGRESS = PROGRESS WHERE CDO_NUM = :CDO_NUM AND " +
                    "DELIV_UNIT_ID = :UNIT_ID AND (DELIV_WAY = :DELIV_WAY OR DELIV_WAREH_ID <> FCH_SHOP_ID) AND PROGRESS IN (:PROG1, :PROG2) " +
                    "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND RFS_KIND IS NULL");
            nStmt.setString("CDO_NUM", cdoReserve);
            nStmt.setBigDecimal("UNIT_ID", unitId);
            nStmt.setString("DELIV_WAY", "D");
            nStmt.setString("PROG1", "CK");
            nStmt.setString("PROG2", "UT");
            nStmt.setString("SUSPENDED", "F");
            nStmt.setString("CANCELLED", "F");
            // executeUpdate returns the number of rows that matched the WHERE clause. For one
            // order number, 1 means it qualifies and 0 means it is refused.
            if (nStmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().
                        getSentence(
                                "MSG_DOC_CAN_NOT_DELIVER"),
                        DataModel.getDefault().
                        getCaption("CDO"),
                        cdoReserve));
            }

            // Extension hook that runs after the state check and before any data changes. It
            // receives the original key.
            WedgeManager.run(ScatteredOrderDeliverWaiter.class.getName() +
                             ".beforeDeliver", key);

            //检验库房提示派送单据数量, 此处增加代发库房的验证
            BigDecimal warehId = cdo.getRecord(0).getField("DELIV_WAREH_ID").
                                 getNumber();
            // The warehouse checked here comes from the caller's header record, not from the
            // stored order row.
            if (!userPaHome.validate(null, "SCATTERED_ORDER_PROMPT_DELIVER",
                                     warehId, errorBlock)) {
                throw new Exception(errorBlock.value);
            }

            //不接收零出库申请
            BigDecimal qty = BigDecimal.ZERO;
            // Line quantities are summed over all detail records of the caller's set. For example,
            // lines of 2 and -2 total 0 and are refused, just like all-zero lines.
            for (int i = 0; i < cdoDtl.recordCount(); i++) {
                Record rec = cdoDtl.getRecord(i);
                qty = qty.add(rec.getField("QTY").getNumber());
            }
            // compareTo is used, so 0 and 0.00 both count as zero.
            if (qty.compareTo(BigDecimal.ZERO) == 0)
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().
                        getSentence(
                                "MSG_DOC_CAN_NOT_DELIVER"),
                        DataModel.getDefault().
                        getCaption("CDO"),
                        cdoReserve));

            //Append 串号信息
            if (cdoUid != null && cdoUid.recordCount() > 0) {
                // A second statement is needed because the update and the insert are both prepared
                // at the same time and used in turn for each UID.
                NamedStatement nStmt2 = new NamedStatement(TxUnit.
                        getConnection());
                nStmt2.prepare(
                        "UPDATE CDO_UID SET QTY = :QTY WHERE CDO_NUM = :CDO_NUM AND PROD_UID = :PROD_UID");
                nStmt2.setString("CDO_NUM", cdoReserve);

                nStmt.prepare(
                        "INSERT INTO CDO_UID (CDO_NUM, PROD_UID, PROD_ID, QTY) VALUES " +
                        "(:CDO_NUM, :PROD_UID, :PROD_ID, :QTY)");
                nStmt.setString("CDO_NUM", cdoReserve);

                // Each UID is updated first and inserted only when no row matched. Sending the
                // same UID again therefore overwrites its quantity instead of adding a second row.
                for (int i = 0; i < cdoUid.recordCount(); i++) {
                    String prodUid = cdoUid.getRecord(i).getField("PROD_UID").
                                     getString();
                    BigDecimal prodId = cdoUid.getRecord(i).getField("PROD_ID").
                                        getNumber();
                    BigDecimal quantity = cdoUid.getRecord(i).getField("QTY").
                                          getNumber();

                    nStmt2.setBigDecimal("QTY", quantity);
                    nStmt2.setString("PROD_UID", prodUid);
                    if (nStmt2.executeUpdate() == 0) {
                        nStmt.setString("PROD_UID", prodUid);
                        nStmt.setBigDecimal("PROD_ID", prodId);
                        nStmt.setBigDecimal("QTY", quantity);
                        nStmt.executeUpdate();
                    }
                }
                nStmt2.close();
            }

            //生成周转单, 更新周转单信息
            BigDecimal stblockId = null;
            // stblockId and stbNum receive the note key once generate returns. Any failure before
            // that goes to the catch, so they are never used while null.
            String stbNum = null;

            // The passkey is revoked in finally only if this call granted it. A caller that
            // already held one keeps it after this method returns.
            boolean keepPasskey = userPaHome.hasPasskey();
            try {
                // Every nested service call from here to the end of the try runs while the passkey
                // is held.
                userPaHome.grantPasskey();

                // generate is called through the waiter factory rather than directly, so it runs
                // as a normal service call.
                ScatteredOrderDeliverHome home = (WaiterFactory.
                        getWaiter(ScatteredOrderDeliverHome.class));

                // h carries the generate parameters: WAREH_ID from the caller's header, PROGRESS,
                // and FSCL_DATE only when the option contains it.
                HashMap h = new HashMap();
                h.put("WAREH_ID", warehId);
                // PROGRESS "CN" keeps generate from running its courier and delivery branch, which
                // runs only for "DD". This method does those steps itself further down.
                h.put("PROGRESS", "CN");
                if (option1.containsKey("FSCL_DATE"))
                    h.put("FSCL_DATE", option1.get("FSCL_DATE"));

                // Only this one order is passed, so the new note has a single source order and one
                // STB_DOC link.
                if (!home.generate(docType, new String[] {cdoReserve}, h,
                                   holder, errorBlock)) {
                    throw new Exception(errorBlock.value);
                }
                // generate leaves [GDN owner unit, GDN number] in holder. The same holder is
                // returned to the caller and later passed to gdnHome.deliver.
                stblockId = (BigDecimal) ( (Object[]) holder.value)[0];
                stbNum = (String) ( (Object[]) holder.value)[1];

                //更新数量和价格
                nStmt.prepare(
                        "UPDATE STB_DOC_DTL SET QTY = :QTY, VAL = :VAL, CLT_QTY = :CLT_QTY, RCK_QTY = :RCK_QTY WHERE UNIT_ID = :UNIT_ID " +
                        "AND STB_NUM = :STB_NUM AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND " +
                        "SRC_DOC_NUM = :SRC_DOC_NUM AND PROD_ID = :PROD_ID");
                // The shared key bindings are set once. Inside the loop only QTY, VAL, CLT_QTY,
                // RCK_QTY and PROD_ID change for each line.
                nStmt.setBigDecimal("UNIT_ID", unitId);
                nStmt.setString("STB_NUM", stbNum);
                nStmt.setString("SRC_DOC_TYPE", docType);
                nStmt.setBigDecimal("SRC_DOC_UNIT_ID", unitId);
                nStmt.setString("SRC_DOC_NUM", cdoReserve);

                // Each caller detail line updates the note line of the same product. A null QTY or
                // VAL is written as 0, and CLT_QTY and RCK_QTY are set to the same quantity as
                // QTY.
                for (int i = 0; i < cdoDtl.recordCount(); i++) {
                    BigDecimal number = BigDecimal.ZERO;
                    BigDecimal val = BigDecimal.ZERO;
                    if (!cdoDtl.getRecord(i).getField("QTY").isNull()) {
                        number = cdoDtl.getRecord(i).getField("QTY").
                                 getNumber();
                    }
                    if (!cdoDtl.getRecord(i).getField("VAL").isNull()) {
                        val = cdoDtl.getRecord(i).getField("VAL").
                              getNumber();
                    }
                    BigDecimal pri = cdoDtl.getRecord(i).getField("PROD_ID").
                                     getNumber();
                    nStmt.setBigDecimal("QTY", number);
                    nStmt.setBigDecimal("VAL", val);
                    nStmt.setBigDecimal("CLT_QTY", number);
                    nStmt.setBigDecimal("RCK_QTY", number);
                    nStmt.setBigDecimal("PROD_ID", pri);
                    nStmt.executeUpdate();

                }

                //写入周转单串号信息
                if (cdoUid != null && cdoUid.recordCount() > 0) {
                    nStmt.prepare(
                            "UPDATE STB_DOC_UID SET QTY = :QTY WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM " +
                            "AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM " +
                            "AND PROD_UID = :PROD_UID");
                    nStmt.setBigDecimal("UNIT_ID", unitId);
                    nStmt.setString("STB_NUM", stbNum);
                    nStmt.setString("SRC_DOC_TYPE", docType);
                    nStmt.setBigDecimal("SRC_DOC_UNIT_ID", unitId);
                    nStmt.setString("SRC_DOC_NUM", cdoReserve);

                    // Each caller UID row sets the quantity of the note UID row with the same
                    // PROD_UID.
                    for (int i = 0; i < cdoUid.recordCount(); i++) {
                        BigDecimal quantity = cdoUid.getRecord(i).getField(
                                "QTY").getNumber();
                        String prodUid = cdoUid.getRecord(i).getField("PROD_UID").
                                         getString();
                        nStmt.setBigDecimal("QTY", quantity);
                        nStmt.setString("PROD_UID", prodUid);
                        nStmt.executeUpdate();
                    }
                }

                //更新出库单库存和价格信息
                nStmt.prepare("SELECT A.PICK_REQD FROM GDN A WHERE " +
                              "A.UNIT_ID = :UNIT_ID AND " +
                              "A.GDN_NUM = :GDN_NUM");
                // The GDN is looked up by the unit that generate returned, not by the session
                // unit.
                nStmt.setBigDecimal("UNIT_ID", stblockId);
                nStmt.setString("GDN_NUM", stbNum);
                ResultSet rs = nStmt.executeQuery();
                // The row is expected to exist, because generate added this note earlier in the
                // same transaction.
                rs.next();
                String pickReqd = rs.getString("PICK_REQD");
                rs.close();

                // When picking is not required, the stock detail (STB_DTL, STB_UID) is synced to
                // the requested quantities now, because no picking step will set them later.
                if (!BoolStr.getBoolean(pickReqd)) {
                    // Only QTY and VAL of the stock lines change, matched by product within this
                    // note.
                    nStmt.prepare(
                            "UPDATE STB_DTL SET QTY = :QTY, VAL = :VAL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM " +
                            "AND PROD_ID = :PROD_ID");
                    nStmt.setBigDecimal("UNIT_ID", stblockId);
                    nStmt.setString("STB_NUM", stbNum);
                    // The same zero defaults for null QTY and VAL as in the note detail update
                    // apply here.
                    for (int i = 0; i < cdoDtl.recordCount(); i++) {
                        BigDecimal number = BigDecimal.ZERO;
                        BigDecimal val = BigDecimal.ZERO;
                        if (!cdoDtl.getRecord(i).getField("QTY").isNull()) {
                            number = cdoDtl.getRecord(i).getField("QTY").
                                     getNumber();
                        }
                        if (!cdoDtl.getRecord(i).getField("VAL").isNull()) {
                            val = cdoDtl.getRecord(i).getField("VAL").
                                  getNumber();
                        }

                        BigDecimal pri = cdoDtl.getRecord(i).getField("PROD_ID").
                                         getNumber();
                        nStmt.setBigDecimal("QTY", number);
                        nStmt.setBigDecimal("VAL", val);
                        nStmt.setBigDecimal("PROD_ID", pri);
                        nStmt.executeUpdate();

                    }

                    if (cdoUid != null && cdoUid.recordCount() > 0) {
                        nStmt.prepare(
                                "UPDATE STB_UID SET QTY = :QTY WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM " +
                                "AND PROD_UID = :PROD_UID");
                        nStmt.setBigDecimal("UNIT_ID", stblockId);
                        nStmt.setString("STB_NUM", stbNum);
                        // Each UID quantity is written to the note's stock UID row with the same
                        // PROD_UID.
                        for (int i = 0; i < cdoUid.recordCount(); i++) {
                            BigDecimal quantity = cdoUid.getRecord(i).getField(
                                    "QTY").getNumber();
                            String prodUid = cdoUid.getRecord(i).getField(
                                    "PROD_UID").getString();
                            nStmt.setBigDecimal("QTY", quantity);
                            nStmt.setString("PROD_UID", prodUid);
                            nStmt.executeUpdate();
                        }
                    }
                }

                //出库申请与快递缺省关联
                nStmt.prepare("SELECT A.CRR_NUM FROM (CRR_DOC A INNER JOIN CRR B ON (A.CRR_NUM = B.CRR_NUM))" +
                              "WHERE A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.SRC_DOC_NUM = :SRC_DOC_NUM AND B.CANCELLED = :CANCELLED");
                // Only receipts that are not cancelled are considered. If several are linked, only
                // the first row returned is handled.
                nStmt.setString("SRC_DOC_TYPE", docType);
                nStmt.setString("SRC_DOC_NUM", cdoReserve);
                nStmt.setString("CANCELLED", "F");
                ResultSet rs1 = nStmt.executeQuery();
                String crrNum = null;
                if (rs1.next()) {
                    crrNum = rs1.getString("CRR_NUM");
                }
                rs1.close();

                // A missing or empty receipt number skips every courier step, and delivery goes on
                // to the note.
                if (crrNum != null && crrNum.length() > 0) {
                    CourierReceiptHome courierHome = WaiterFactory.
                            getWaiter(CourierReceiptHome.class);

                    //重新设定收件信息
                    //FWDR_ID, TRK_NUM, WEIGHT, VOLUME, FREIGHT, PCKR_ID, CNGNR_ID
                    if (consignee != null && consignee.recordCount() > 0) {
                        // get fills two sets, and the receipt header is the first. Only that
                        // header is edited here.
                        VariantHolder vh2 = new VariantHolder();
                        vh2.value = new RecordSet[] {new RecordSet(),
                                                     new RecordSet()};
                        if (!courierHome.get(crrNum, vh2, errorBlock)) {
                            throw new Exception(errorBlock.value);
                        }
                        RecordSet courier = ((RecordSet[]) vh2.value)[0];
                        // The first receipt record is edited in place and later saved back as a
                        // delta.
                        Record crr = courier.getRecord(0);
                        // FWDR_ID, PCKR_ID and CNGNR_ID are copied only when the consignee gives
                        // them, so the receipt keeps its own values otherwise. TRK_NUM, WEIGHT,
                        // VOLUME and FREIGHT are copied without a null check.
                        if (!consignee.getRecord(0).getField("FWDR_ID").isNull()) {
                            crr.getField("FWDR_ID").setNumber(consignee.
                                    getRecord(0).
                                    getField("FWDR_ID").getNumber());
                        }
                        crr.getField("TRK_NUM").setString(consignee.getRecord(0).
                                getField("TRK_NUM").getString());
                        crr.getField("WEIGHT").setNumber(consignee.getRecord(0).
                                getField("WEIGHT").getNumber());
                        crr.getField("VOLUME").setNumber(consignee.getRecord(0).
                                getField("VOLUME").getNumber());
                        crr.getField("FREIGHT").setNumber(consignee.getRecord(0).
                                getField("FREIGHT").getNumber());
                        if (!consignee.getRecord(0).getField("PCKR_ID").isNull()) {
                            crr.getField("PCKR_ID").setNumber(consignee.
                                    getRecord(0).
                                    getField("PCKR_ID").getNumber());
                        }
                        if (!consignee.getRecord(0).getField("CNGNR_ID").isNull()) {
                            crr.getField("CNGNR_ID").setNumber(consignee.
                                    getRecord(0).getField("CNGNR_ID").
                                    getNumber());
                        }
                        // The edited receipt is posted, turned into a delta and saved through the
                        // courier service, so that service's own checks apply.
                        crr.post();

                        // Only delta[0] is filled, from the edited header. The second delta set is
                        // passed empty.
                        DeltaRecordSet[] delta = new DeltaRecordSet[] {
                                                 new DeltaRecordSet(),
                                                 new DeltaRecordSet()};
                        RecordSetHelper.saveToDeltaRecordSet(courier, delta[0]);
                        // A new holder receives the result of modify, and that result is not read
                        // afterwards.
                        if (!courierHome.modify(crrNum, delta, new VariantHolder(),
                                                null, errorBlock)) {
                            throw new Exception(errorBlock.value);
                        }
                    }

                    // Confirm, check and pack run in that order and stop at the first failure,
                    // whose message is left in errorBlock.
                    if (!courierHome.confirm(crrNum, null, errorBlock) ||
                        !courierHome.check(crrNum, null, errorBlock) ||
                        !courierHome.pack(crrNum, null, errorBlock)) {
                        throw new Exception(errorBlock.value);
                    }
                    // AUTO_CONSIGN controls only the consign step. Confirm, check and pack always
                    // run when a receipt is linked.
                    if (BoolStr.getBoolean(autoCon)) {
                        if (!courierHome.consign(crrNum, null, errorBlock)) {
                            throw new Exception(errorBlock.value);
                        }
                    }
                }

                //周转单尚未出库时进行出库
                GoodsDeliveryNoteHome gdnHome = WaiterFactory.
                                                getWaiter(GoodsDeliveryNoteHome.
                        class);
                // The GDN is delivered only when its PROGRESS is not already DD. No row found
                // means no delivery is attempted.
                nStmt.prepare(
                        "SELECT PROGRESS FROM GDN WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
                nStmt.setBigDecimal("UNIT_ID", stblockId);
                nStmt.setString("GDN_NUM", stbNum);
                ResultSet rst = nStmt.executeQuery();
                if (rst.next()) {
                    // generate was given PROGRESS CN, so it did not deliver the note. The note is
                    // normally delivered at this step.
                    if (!rst.getString("PROGRESS").equals("DD")) {
                        // holder.value is the [unit, number] pair from generate and serves
                        // directly as the note key.
                        if (!gdnHome.deliver(holder.value, null, errorBlock)) {
                            throw new Exception(errorBlock.value);
                        }
                    }
                }
                rst.close();
            }
            finally {
                // The revoke runs in finally, so a grant made by this call does not outlive it
                // even when a step throws.
                if (!keepPasskey) {
                    userPaHome.revokePasskey();
                }
            }

            // Success hook that receives [type, owner, CDO number, GDN unit, GDN number].
            WedgeManager.run(ScatteredOrderDeliverWaiter.class.getName() +
                             ".deliver",
                             new Object[] {docType, owner, cdoReserve,
                             stblockId, stbNum});

            nStmt.close();
            return true;
        }
        catch (Exception ex) {
            // The formatted cause goes into errorBlock before the rollback mark, so the caller
            // sees why delivery failed.
            ExceptionFormat.format(ex, errorBlock);
            // Any failure rolls back the whole transaction, including the generated GDN and the
            // courier changes.
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * 回滚派送服务。
     *
     * @param key
     *            主键[单据类型(String), 单据所有单位(BigDecimal), 单据编号(String)]
     * @param errorBlock
     *            返回的错误信息
     * @return 成功
     */

    public boolean reverseDeliver(Object key, VariantHolder<String> errorBlock) {
        // Reversal runs in this order: lock and check the order, check warehouse rights, make sure
        // at most one note link exists, reverse the note's delivery, undo the courier receipt,
        // abolish the note, and run the hook.
        try {
            //验证CDO状态
            String docType = (String) ( (Object[]) key)[0];
            // Element 1 of the key is not read. The session unit stands for the owner in every
            // query.
            String cdoReserve = (String) ( (Object[]) key)[2];
            java.math.BigDecimal unitId = (java.math.BigDecimal) WaiterFactory.
                                          getSession().getContext().getTopic(
                                                  "OWNER_ID");
            SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            NamedStatement nStmt = new NamedStatement(TxUnit.getConnection());
            // The same lock-and-check update as in deliver, but here the CDO must be in PROGRESS
            // DD to be reversed.
            nStmt.prepare(
                    "UPDATE CDO SET PROGRESS = PROGRESS WHERE CDO_NUM = :CDO_NUM AND " +
                    "DELIV_UNIT_ID = :UNIT_ID AND (DELIV_WAY = :DELIV_WAY OR DELIV_WAREH_ID <> FCH_SHOP_ID) AND " +
                    "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND RFS_KIND IS NULL");
            nStmt.setString("CDO_NUM", cdoReserve);
            nStmt.setBigDecimal("UNIT_ID", unitId);
            nStmt.setString("DELIV_WAY", "D");
            nStmt.setString("PROGRESS", "DD");
            nStmt.setString("SUSPENDED", "F");
            nStmt.setString("CANCELLED", "F");
            // Zero rows means the order is not delivered (DD), not this unit's, suspended,
            // cancelled, refused, or not a delivery order.
            if (nStmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().
                        getSentence(
                                "MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
                        DataModel.getDefault().
                        getCaption("CDO"),
                        cdoReserve));
            }

            //检验库房提示派送单据数量
            nStmt.prepare("SELECT A.DELIV_WAREH_ID FROM CDO A WHERE A.CDO_NUM = :CDO_NUM");
            // The warehouse is read from the stored order, because no records are passed in. The
            // row exists, since the update above matched it.
            nStmt.setString("CDO_NUM", cdoReserve);
            ResultSet rs = nStmt.executeQuery();
            rs.next();
            BigDecimal warehId = rs.getBigDecimal("DELIV_WAREH_ID");
            rs.close();
            if (!userPaHome.validate(null, "SCATTERED_ORDER_PROMPT_DELIVER",
                                     warehId, errorBlock)) {
                throw new Exception(errorBlock.value);
            }

            //判断是否能够进行回滚
            nStmt.prepare(
                    "SELECT COUNT(*) AS CNT FROM STB_DOC WHERE " +
                    "SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM");
            // The links from this order to notes are counted. For example, a count of 1 passes,
            // while 2 or more refuses the reversal.
            nStmt.setString("SRC_DOC_TYPE", docType);
            nStmt.setBigDecimal("SRC_DOC_UNIT_ID", unitId);
            nStmt.setString("SRC_DOC_NUM", cdoReserve);
            rs = nStmt.executeQuery();
            if (rs.next()) {
                if (rs.getInt("CNT") >= 2) {
                    throw new IllogicException(MessageFormat.format(DataModel.
                            getDefault().
                            getSentence(
                                    "MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
                            DataModel.getDefault().
                            getCaption("CDO"),
                            cdoReserve));
                }
            }
            rs.close();

            //回滚
            nStmt.prepare("SELECT UNIT_ID, STB_NUM FROM STB_DOC WHERE " +
                          "SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM");
            nStmt.setString("SRC_DOC_TYPE", docType);
            nStmt.setBigDecimal("SRC_DOC_UNIT_ID", unitId);
            nStmt.setString("SRC_DOC_NUM", cdoReserve);
            // With no link row, the unit stays zero and the number stays empty, and
            // gdnHome.reverseDeliver receives those values.
            BigDecimal stbUnit = BigDecimal.ZERO;
            String stbNum = "";
            rs = nStmt.executeQuery();
            // Only the first link row is read, and the count check above allows at most one.
            if (rs.next()) {
                stbUnit = rs.getBigDecimal("UNIT_ID");
                stbNum = rs.getString("STB_NUM");
            }
            rs.close();

            // The same passkey rule as in deliver applies: the grant is revoked in finally only if
            // this call made it.
            boolean keepPasskey = userPaHome.hasPasskey();
            try {
                userPaHome.grantPasskey();

                GoodsDeliveryNoteHome gdnHome = WaiterFactory.
                                                getWaiter(GoodsDeliveryNoteHome.
                        class);
                // The GDN delivery is reversed first. Only then are the courier receipt and the
                // note itself undone.
                if (!gdnHome.reverseDeliver(new Object[] {stbUnit, stbNum},
                                            null, errorBlock)) {
                    // A failure in the note reversal stops the method before any courier or
                    // abolish step runs.
                    throw new Exception(errorBlock.value);
                }

                //回滚快递
                //如果已经出库又没有发货 就做发货回滚
                nStmt.prepare(
                        "SELECT A.CRR_NUM, B.PROGRESS FROM (CDO A LEFT OUTER JOIN CRR B ON (A.CRR_NUM = B.CRR_NUM)) WHERE " +
                        "A.CDO_NUM = :CDO_NUM");
                // The receipt is found through CDO.CRR_NUM here, whereas deliver found it through
                // CRR_DOC links.
                nStmt.setString("CDO_NUM", cdoReserve);
                rs = nStmt.executeQuery();
                // The order row was locked above, so next() finds it. The outer join leaves the
                // receipt number and PROGRESS null when no receipt row matches.
                rs.next();
                String crrNum = rs.getString("CRR_NUM");
                String crrStatus = rs.getString("PROGRESS");
                rs.close();
                if (crrNum != null && crrNum.length() > 0) {
                    CourierReceiptHome courierHome = WaiterFactory.
                            getWaiter(CourierReceiptHome.class);
                    // A receipt in CS is unconsigned first. Any linked receipt is then unpacked
                    // and abolished, in that order.
                    if (crrStatus.equals("CS")) {
                        if (!courierHome.unconsign(crrNum, null, errorBlock)) {
                            throw new Exception(errorBlock.value);
                        }
                    }
                    // unpack runs before abolish, and abolish is skipped if unpack fails.
                    if (!courierHome.unpack(crrNum, null, errorBlock) ||
                        !courierHome.abolish(crrNum, null, errorBlock)) {
                        throw new Exception(errorBlock.value);
                    }
                }

                // The note is abolished last, after its delivery and courier state have been
                // unwound.
                if (!gdnHome.abolish(new Object[] {stbUnit, stbNum},
                                     null, errorBlock)) {
                    throw new Exception(errorBlock.value);
                }
            }
            finally {
                if (!keepPasskey) {
                    userPaHome.revokePasskey();
                }
            }

            // Reversal hook that receives the original key.
            WedgeManager.run(ScatteredOrderDeliverWaiter.class.getName() +
                             ".reverseDeliver", key);

            nStmt.close();
            return true;
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, errorBlock);
            // setRollback marks the current transaction, and the method still returns normally
            // with false.
            TxUnit.setRollback();
            return false;
        }
    }

    //生成周转单(合并单据)
    public boolean generate(String docType, Object[] keys, Object params,
                            VariantHolder<Object> holder,
                            VariantHolder<String> errorBlock) {

        // Merges one or more orders into one note. It checks the user's warehouse right, resolves
        // a cluster, locks the orders, builds the header and adds the note, links the sources,
        // inserts priced detail and UID rows, and confirms the note. With PROGRESS DD it also
        // packs courier receipts and delivers the note.
        try {
            BigDecimal unitId = (BigDecimal) WaiterFactory.
                                getSession().getContext().getTopic(
                                        "OWNER_ID");
            // keys must be a String array. cdos and keys are the same array, read by the same
            // index.
            String[] cdos = (String[]) keys;
            HashMap reg = (HashMap) params;
            // WAREH_ID is required. PROGRESS is later compared with equals, so it must be present
            // too.
            BigDecimal warehouse = (BigDecimal) reg.get("WAREH_ID");
            String progress = (String) reg.get("PROGRESS");
            // When LGC_WAREH_ID is given, the cluster lookup below is skipped and the given
            // warehouse is used as delivered.
            BigDecimal lgcWarehouseId = null;
            if (reg.get("LGC_WAREH_ID") != null) {
                lgcWarehouseId = (BigDecimal) reg.get("LGC_WAREH_ID");
            }

            //fiscal date of gdn
            Date fiscalDate = null;
            // A missing or null FSCL_DATE leaves the note's fiscal date null and leaves the
            // orders' fiscal dates as they are.
            if (reg.containsKey("FSCL_DATE")) {
                fiscalDate = (Date) reg.get("FSCL_DATE");
            }

            SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            // The user must be allowed to deliver from the warehouse as given, before any cluster
            // mapping below.
            if (!userPaHome.validate(null, "SCATTERED_ORDER_DELIVER", warehouse,
                                     errorBlock)) {
                throw new Exception(errorBlock.value);
            }

            GoodsDeliveryNoteHome gdnHome = WaiterFactory.
                                            getWaiter(GoodsDeliveryNoteHome.
                    class);

            // vh2 receives the new note key from add. It is later handed to confirm, to deliver
            // and to the caller.
            VariantHolder vh2 = new VariantHolder();
            VariantHolder structure = new VariantHolder();
            // getStructure fills only the slots that are non-null, so here only the header layout
            // is requested.
            structure.value = new RecordSet[5];
            ( (RecordSet[]) structure.value)[0] = new RecordSet();
            if (!gdnHome.getStructure(structure, errorBlock)) {
                throw new Exception(errorBlock.value);
            }
            // sb holds the empty header layout, and one record is appended to it further down.
            RecordSet sb = ( (RecordSet[]) structure.value)[0];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            {
                //检查是否存在连锁库, 若存在则库存用逻辑库, 发货用实体库
                if (lgcWarehouseId == null) {
                    stmt.prepare(
                            "SELECT PHY_WAREH_ID FROM WAREH_CLU_DTL WHERE LGC_WAREH_ID = :LGC_WAREH_ID");
                    stmt.setBigDecimal("LGC_WAREH_ID", warehouse);
                    ResultSet rs = stmt.executeQuery();
                    // For example, with WAREH_ID 10 listed as the logical warehouse of physical
                    // warehouse 20, lgcWarehouseId becomes 10 and warehouse becomes 20 for every
                    // step after this.
                    if (rs.next()) {
                        //logical warehouse
                        lgcWarehouseId = warehouse;

                        //physical warehouse
                        warehouse = rs.getBigDecimal("PHY_WAREH_ID");
                    }
                    rs.close();
                }

                // Only CDO is handled. Other types skip everything and return true with holder
                // unchanged.
                if (docType.equals("CDO")) {

                    String whereSQL = "";
                    String rpstr = "";
                    // One numbered placeholder per order. For keys A and B this gives "(CDO_NUM =
                    // :CDO_NUM0 OR CDO_NUM = :CDO_NUM1)", with "A,B" as the text for the error
                    // message.
                    if (keys.length != 1) {
                        whereSQL += "(";
                        for (int i = 0; i < keys.length; i++) {
                            whereSQL += "CDO_NUM = :CDO_NUM" + i;
                            rpstr += cdos[i];
                            if (i != keys.length - 1) {
                                whereSQL += " OR ";
                                rpstr += ",";
                            }
                        }
                        whereSQL += ")";
                    }
                    else {
                        whereSQL += "CDO_NUM = :CDO_NUM0";
                        rpstr = cdos[0];
                    }

                    // Lock-and-check over all the orders. The call fails only when none qualifies,
                    // so a batch in which some orders are ineligible is still accepted.
                    stmt.prepare(
                            "UPDATE CDO SET PROGRESS = PROGRESS WHERE " + whereSQL +
                            " AND (DELIV_WAY = :DELIV_WAY OR DELIV_WAREH_ID <> FCH_SHOP_ID) AND PROGRESS IN (:PROG1, :PROG2) " +
                            "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
                    // 单据编号作为参数绑定
                    for (int i = 0; i < keys.length; i++) {
                        // Each CDO_NUMi placeholder is bound to the order at the same index, so
                        // the placeholder names match the text built above.
                        stmt.setString("CDO_NUM" + i, cdos[i]);
                    }
                    stmt.setString("DELIV_WAY", "D");
                    stmt.setString("PROG1", "CK");
                    stmt.setString("PROG2", "UT");
                    stmt.setString("SUSPENDED", "F");
                    stmt.setString("CANCELLED", "F");
                    // This check, unlike the one in deliver, has no DELIV_UNIT_ID or RFS_KIND
                    // condition.
                    if (stmt.executeUpdate() == 0) {
                        throw new IllogicException(MessageFormat.format(
                                DataModel.getDefault().
                                getSentence("MSG_DOC_CAN_NOT_DELIVER"),
                                DataModel.getDefault().getCaption("CDO"),
                                rpstr));
                    }

                    //获得仓库相关数据
                    stmt.prepare(
                            "SELECT OWNER_ID, FSCL_UNIT_ID, UID_ADOPTED, LOC_ADOPTED, DELIV_LOC_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");
                    // The warehouse row is read for the warehouse as it stands after cluster
                    // mapping, which may be the physical one.
                    stmt.setBigDecimal("WAREH_ID", warehouse);
                    ResultSet rs = stmt.executeQuery();
                    BigDecimal oId = null;
                    BigDecimal fiscalUnit = null;
                    String uidControl = null;
                    String wareHouseLocAdopted = null;
                    BigDecimal wareHouseLocID = null;
                    // An unknown warehouse ends the call with IllegalArgumentException, which the
                    // catch reports with a rollback.
                    if (rs.next()) {
                        // oId, the warehouse owner, becomes SRC_DOC_UNIT_ID of every link, detail
                        // and UID row this method writes.
                        oId = rs.getBigDecimal("OWNER_ID");
                        fiscalUnit = rs.getBigDecimal("FSCL_UNIT_ID");
                        uidControl = rs.getString("UID_ADOPTED");
                        wareHouseLocAdopted = rs.getString("LOC_ADOPTED");
                        wareHouseLocID = rs.getBigDecimal("DELIV_LOC_ID");
                    }
                    else
                        throw new IllegalArgumentException();
                    rs.close();

                    //Order_Uid 使用记录: 文档码表控制 或 仓库控制
                    SysParameterHome param = WaiterFactory.
                                             getWaiter(SysParameterHome.class);
                    // DOC_UID_ENABLED is parsed as a patterned code table and asked for the GDN
                    // entry.
                    PatternedCodeTable docUIDPermission = new PatternedCodeTable(
                            param.getValue("DOC_UID_ENABLED"));
                    String uid = docUIDPermission.get(new String[] {"GDN"},
                            null);
                    // UIDs are tracked if either the warehouse or the GDN entry of the document
                    // UID code table enables them.
                    boolean uidAdopted = BoolStr.getBoolean(uidControl) ||
                                         BoolStr.getBoolean(uid);

                    //获取出库流程设置
                    DeliveryModeHome gdeliverymode = WaiterFactory.getWaiter(DeliveryModeHome.class);
                    VariantHolder deliveryMode = new VariantHolder();
                    // Delivery flow settings come from the warehouse's RETL delivery mode. The
                    // first record must exist, because its BOX, RCK and PICK flags are copied to
                    // the header.
                    if (!gdeliverymode.get(warehouse, "RETL",
                                           deliveryMode, errorBlock)) {
                        throw new Exception(errorBlock.value);
                    }
                    RecordSet DeliveryMode =
                            (RecordSet) deliveryMode.value;
                    // Only the first delivery mode record is read. An empty result fails the call
                    // through the catch.
                    Record deliveryModes = DeliveryMode.getRecord(0);

                    //构建周转单抬头
                    Record stb = sb.append();
                    // The header is owned by the session unit, and its fiscal unit comes from the
                    // warehouse row.
                    stb.getField("UNIT_ID").setNumber(unitId);
                    stb.getField("FSCL_UNIT_ID").setNumber(fiscalUnit);
                    stb.getField("WAREH_ID").setNumber(warehouse);
                    if (lgcWarehouseId != null) {
                        stb.getField("LGC_WAREH_ID").setNumber(lgcWarehouseId);
                    }
                    // setDate receives the fiscal date as given, which may be null.
                    stb.getField("FSCL_DATE").setDate(fiscalDate);
                    // A location is set only when the warehouse uses locations. Otherwise the
                    // location is null.
                    stb.getField("LOC_ID").setNumber(BoolStr.getBoolean(
                            wareHouseLocAdopted) ? wareHouseLocID : null);
                    stb.getField("LOC_ADOPTED").setString(wareHouseLocAdopted);

                    // The combined UID rule above is stored back as a flag string through BoolStr.
                    stb.getField("UID_ADOPTED").setString(BoolStr.
                            getString(uidAdopted));
                    stb.getField("BOX_REQD").setString(deliveryModes.getField(
                            "BOX_REQD").getString());
                    stb.getField("BOX_SCHD").setString(deliveryModes.getField(
                            "BOX_SCHD").getString());
                    stb.getField("RCK_REQD").setString(deliveryModes.getField(
                            "RCK_REQD").getString());
                    stb.getField("PICK_REQD").setString(deliveryModes.getField(
                            "PICK_REQD").getString());

                    // Invoice, vehicle and consignment flags are fixed to F and the delivery mode
                    // to RETL for every generated note.
                    stb.getField("BXI_ENABLED").setString("F");
                    stb.getField("VEH_REQD").setString("F");
                    stb.getField("CNSN_REQD").setString("F");
                    stb.getField("DELIV_MODE").setString("RETL");
                    stb.getField("SRC_DOC_TYPE").setString("CDO");
                    // GLOBAL_ID and "*" as the source mark a note that stands for several source
                    // documents. The real links go into STB_DOC below, and shrink relies on this
                    // "*" marker.
                    stb.getField("SRC_DOC_UNIT_ID").setNumber(Global.GLOBAL_ID);
                    stb.getField("SRC_DOC_NUM").setString("*");
                    stb.getField("FSCL_DATE_APTD").setString("T");
                    // The record is posted before the set is saved into a delta, as with every
                    // edited record in this class.
                    stb.post();

                    DeltaRecordSet[] drs = new DeltaRecordSet[] {
                                           new DeltaRecordSet(),
                                           new DeltaRecordSet(),
                                           new DeltaRecordSet(),
                                           new DeltaRecordSet(),
                                           new DeltaRecordSet()};
                    // Only the header delta is filled. Detail and UID rows are inserted by SQL
                    // after add has returned the note number.
                    RecordSetHelper.saveToDeltaRecordSet(sb, drs[0]);

                    boolean keepPasskey = userPaHome.hasPasskey();
                    try {
                        userPaHome.grantPasskey();

                        //调用周转单Add
                        if (!gdnHome.add(null, drs, vh2, null, errorBlock)) {
                            // add reports its own error through errorBlock, which is rethrown so
                            // the catch marks a rollback.
                            throw new Exception(errorBlock.value);
                        }

                        // gdnHome.add returns [unit, number]. The number is used for every detail
                        // and link row that follows.
                        String stbNum = (String) ( (Object[]) vh2.value)[1];

                        //Update cdo receive fiscal date
                        if (fiscalDate != null) {
                            // Only orders whose FSCL_DATE is still null get the note's fiscal
                            // date. An order that already has one keeps it.
                            stmt.prepare(
                                    "UPDATE CDO SET FSCL_DATE = :FSCL_DATE WHERE CDO_NUM = :CDO_NUM AND " +
                                    "FSCL_DATE IS NULL");
                            for (int i = 0; i < keys.length; i++) {
                                stmt.setString("CDO_NUM", cdos[i]);
                                // The java.util.Date is wrapped as java.sql.Date so it is bound as
                                // a SQL DATE.
                                stmt.setDate("FSCL_DATE", new java.sql.Date(fiscalDate.getTime()));
                                stmt.executeUpdate();
                            }
                        }

                        //更新源单据关系
                        stmt.prepare(
                                "INSERT INTO STB_DOC (UNIT_ID, STB_NUM, SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM) VALUES " +
                                "(:UNIT_ID, :STB_NUM, :SRC_DOC_TYPE, :SRC_DOC_UNIT_ID, :SRC_DOC_NUM)");
                        // One STB_DOC row per order links the note to its sources. reverseDeliver,
                        // listByGdn, split and shrink all read these links.
                        for (int i = 0; i < keys.length; i++) {
                            stmt.setBigDecimal("UNIT_ID", unitId);
                            stmt.setString("STB_NUM", stbNum);
                            // The source unit of each link is the warehouse owner (oId), not the
                            // session unit.
                            stmt.setBigDecimal("SRC_DOC_UNIT_ID", oId);
                            stmt.setString("SRC_DOC_TYPE", "CDO");
                            stmt.setString("SRC_DOC_NUM", cdos[i]);
                            stmt.executeUpdate();
                        }

                        //取得税率
                        BigDecimal taxRate = null;
                        // A missing or non-numeric default tax rate becomes 0.
                        try {
                            // DEFAULT_TAX_RATE becomes TAX_RATE on every detail row. The value is
                            // inlined into the insert text.
                            taxRate = new BigDecimal(param.
                                    getValue("DEFAULT_TAX_RATE"));
                        }
                        catch (Exception ex) {
                            taxRate = BigDecimal.ZERO;
                        }

                        // stmt1 holds the shop lookup while stmt is re-prepared for each insert,
                        // so two statements are needed.
                        NamedStatement stmt1 = new NamedStatement(TxUnit.
                                getConnection());
                        // The retail site of the customer channel selects the reference shop. SH
                        // uses the order's shop, MS uses the channel's main store, and anything
                        // else uses the delivery warehouse. The inner join on RCC_WAREH returns no
                        // row when the channel is not bound to the warehouse.
                        stmt1.prepare(
                                "SELECT $IIF$(A.RT_SITE = :RT_SITE, B.SHOP_ID, $IIF$(A.RT_SITE = :RT_SITE1, A.MAIN_STORE_ID, C.DELIV_WAREH_ID)) AS RT_SHOP_ID, " +
                                "$IIF$(RW.RO_DISC_FML IS NULL, A.RO_DISC_FML, RW.RO_DISC_FML) AS RO_DISC_FML FROM " +
                                "(((CDO C INNER JOIN CUO B ON (B.CUO_NUM = C.CUO_NUM)) " +
                                "INNER JOIN RCC A ON (A.RCC_ID = B.RCC_ID)) " +
                                "INNER JOIN RCC_WAREH RW ON (B.RCC_ID = RW.RCC_ID AND RW.WAREH_ID = :WAREH_ID)) WHERE C.CDO_NUM = :CDO_NUM");
                        // The channel binding is matched on the logical warehouse when there is
                        // one.
                        stmt1.setBigDecimal("WAREH_ID",
                                            lgcWarehouseId == null ?
                                            warehouse : lgcWarehouseId);
                        // SH and MS are the two retail site values that pick the order's shop and
                        // the channel's main store.
                        stmt1.setString("RT_SITE", "SH");
                        stmt1.setString("RT_SITE1", "MS");

                        //检验零售站点设置 然后构造出出库单明细
                        for (int i = 0; i < keys.length; i++) {
                            stmt1.setString("CDO_NUM", cdos[i]);

                            ResultSet rssst = stmt1.executeQuery();
                            // No row means the channel is not bound to the warehouse. The call
                            // then fails with a message that names the order and the warehouse
                            // code.
                            if (rssst.next()) {
                                BigDecimal rtshop = rssst.
                                                    getBigDecimal("RT_SHOP_ID");
                                String discControl = rssst.getString(
                                        "RO_DISC_FML");
                                // With an empty RO_DISC_FML the factor is 1, so the order's final
                                // price and value are copied unchanged. Any price type other than
                                // LST_PRICE, TX_PRICE included, prices from the order's FNL_PRICE
                                // and VAL.
                                BigDecimal discount = BigDecimal.ONE;
                                String finalPriceType = "TX_PRICE";
                                // RO_DISC_FML takes the form "<factor>" or "<factor>@<price
                                // type>". For example, "0.8@LST_PRICE" gives discount 0.8 on the
                                // list price, while "0.9" alone gives 0.9 on TX_PRICE. An "@" in
                                // the first position is not treated as a separator, so the whole
                                // text is parsed as the factor.
                                if (discControl != null &&
                                    discControl.trim().length() > 0) {
                                    int index = discControl.indexOf("@");
                                    if (index > 0) {
                                        finalPriceType = discControl.substring(
                                                index + 1);
                                        discControl = discControl.substring(0,
                                                index);
                                    }
                                    // A factor that is not a number throws NumberFormatException
                                    // and fails the whole generation with a rollback.
                                    discount = new BigDecimal(discControl);
                                }

                                rssst.close();

                                //构造明细信息，零售站点为发货库房时取原单价格，否则按折扣公式计算
                                stmt.prepare(
                                        "INSERT INTO STB_DOC_DTL (UNIT_ID, STB_NUM, SRC_DOC_TYPE, " +
                                        "SRC_DOC_UNIT_ID, SRC_DOC_NUM, PROD_ID, TAX_RATE, EXPD_QTY, " +
                                        "QTY, UNIT_PRICE, DISC_RATE, FNL_PRICE, VAL, TAX, CLT_QTY, RCK_QTY) " +
                                        "SELECT " + unitId + " AS UNIT_ID, :STB_NUM AS STB_NUM, '" +
                                        "CDO" + "' AS SRC_DOC_TYPE, " + oId +
                                        " AS SRC_DOC_UNIT_ID, A.CDO_NUM AS SRC_DOC_NUM, A.PROD_ID, " +
                                        taxRate + " AS TAX_RATE, A.QTY AS EXPD_QTY, A.QTY, " +
                                        (rtshop.compareTo(warehouse) == 0 ?
                                   "A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.VAL" :
                                   ( (finalPriceType.equals("LST_PRICE") ?
                                      "F.LST_PRICE * " + discount +
                                      " AS UNIT_PRICE, 1 AS DISC_RATE, F.LST_PRICE * " + discount +
                                      " AS FNL_PRICE, F.LST_PRICE * A.QTY * " +
                                      discount + " AS VAL" :
                                      "A.FNL_PRICE * " + discount +
                                      " AS UNIT_PRICE, 1 AS DISC_RATE, A.FNL_PRICE * " +
                                      discount + " AS FNL_PRICE, A.VAL * " +
                                      discount + " AS VAL")))
                                        + ", 0 AS TAX, 0 AS CLT_QTY, 0 AS RCK_QTY " +
                                        "FROM ((CDO_DTL A INNER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) " +
                                        "INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) " +
                                        "WHERE A.CDO_NUM = :CDO_NUM");
                                // When the reference shop equals the warehouse, price, discount
                                // and value are copied from the order line. Otherwise, with
                                // 0.8@LST_PRICE, list price 50 and QTY 3 give UNIT_PRICE and
                                // FNL_PRICE 40, DISC_RATE 1 and VAL 120. With 0.9 alone, FNL_PRICE
                                // 20 and VAL 60 give 18 and 54. TAX, CLT_QTY and RCK_QTY start at
                                // 0, and QTY starts equal to EXPD_QTY.
                                stmt.setString("STB_NUM", stbNum);
                                stmt.setString("CDO_NUM", cdos[i]);
                                stmt.executeUpdate();
                                if (keys.length > 1)
                                    stmt.close();
                            }
                            else {

                                // The warehouse code in the message is that of the logical
                                // warehouse when there is one.
                                SysUnitHome Iunit = WaiterFactory.
                                        getWaiter(SysUnitHome.class);

                                throw new Exception(MessageFormat.format(
                                        messageBundle.getString(
                                                "MSG_DOC_CAN_NOT_BE_DELIVERED"),
                                        DataModel.getDefault().
                                        getCaption("CDO"),
                                        cdos[i],
                                        Iunit.getCode(lgcWarehouseId == null ?
                                        warehouse : lgcWarehouseId)));
                            }
                        }
                        stmt1.close();

                        //插入串号信息
                        if (uidAdopted) {
                            // The UIDs of every order are copied into the note only when UID
                            // tracking is on.
                            stmt.prepare(
                                    "INSERT INTO STB_DOC_UID (UNIT_ID, STB_NUM, SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM, " +
                                    "PROD_UID, PROD_ID, QTY) SELECT " + unitId + " AS UNIT_ID, :STB_NUM AS STB_NUM, '" +
                                    "CDO" + "' AS SRC_DOC_TYPE, " + oId +
                                    " AS SRC_DOC_UNIT_ID, CDO_NUM AS SRC_DOC_NUM, " +
                                    "PROD_UID, PROD_ID, QTY " +
                                    "FROM CDO_UID WHERE CDO_NUM = :CDO_NUM");
                            // The UID insert copies every CDO_UID row of each order with its
                            // quantity as stored.
                            stmt.setString("STB_NUM", stbNum);
                            for (int i = 0; i < keys.length; i++) {
                                stmt.setString("CDO_NUM", cdos[i]);
                                stmt.executeUpdate();
                            }
                        }

                        // The note is confirmed only after all its detail and UID rows exist.
                        if (!gdnHome.confirm(vh2.value, null, errorBlock)) {
                            // confirm receives the same [unit, number] pair that add returned.
                            throw new Exception(errorBlock.value);
                        }

                        //处理快递并出库
                        if (progress.equals("DD")) {
                            // mailCond follows the same pattern as whereSQL, using SRC_DOC_NUMi
                            // placeholders against the CRR_DOC links.
                            String mailCond = "";
                            if (keys.length != 1) {
                                for (int i = 0, length = keys.length; i < length;
                                             i++) {
                                    mailCond += "B.SRC_DOC_NUM = :SRC_DOC_NUM" + i;
                                    if (i != keys.length - 1) {
                                        mailCond += " OR ";
                                    }
                                }
                                mailCond = "(" + mailCond + ")";
                            }
                            else {
                                mailCond = "B.SRC_DOC_NUM = :SRC_DOC_NUM0";
                            }

                            //根据 发货和订单关系 将快递号不重复列出
                            stmt.prepare(
                                    "SELECT DISTINCT A.CRR_NUM, A.PROGRESS FROM (CRR A " +
                                    "INNER JOIN CRR_DOC B ON (A.CRR_NUM = B.CRR_NUM)) " +
                                    "WHERE A.CANCELLED = :CANCELLED AND A.PROGRESS IN (:PROG1, :PROG2, :PROG3) AND " +
                                    "B.SRC_DOC_TYPE = :SRC_DOC_TYPE AND " + mailCond);
                            // 单据编号作为参数绑定
                            for (int i = 0; i < keys.length; i++) {
                                stmt.setString("SRC_DOC_NUM" + i, cdos[i]);
                            }
                            stmt.setString("SRC_DOC_TYPE", "CDO");
                            stmt.setString("CANCELLED", "F");
                            stmt.setString("PROG1", "PG");
                            stmt.setString("PROG2", "CK");
                            // Only receipts that are not cancelled and are in PG, CK or CN are
                            // selected. DISTINCT keeps a receipt shared by several orders from
                            // being processed twice.
                            stmt.setString("PROG3", "CN");

                            //进行操作
                            RecordSet rcs = new RecordSet();
                            RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                                    rcs);
                            if (rcs.recordCount() > 0) {

                                CourierReceiptHome courierHome = WaiterFactory.getWaiter(CourierReceiptHome.
                                        class);

                                for (int i = 0, length = rcs.recordCount();
                                             i < length; i++) {
                                    String cNum = rcs.getRecord(i).
                                            getField("CRR_NUM").getString();
                                    String status = rcs.getRecord(i).
                                            getField("PROGRESS").getString();

                                    // Each receipt is brought up to pack. PG is confirmed and
                                    // checked, CN is only checked, and CK goes straight to pack.
                                    if (status.equals("PG")) {
                                        if (!courierHome.confirm(cNum, null,
                                                errorBlock) ||
                                            !courierHome.check(cNum, null,
                                                               errorBlock)) {
                                            throw new Exception(errorBlock.value);
                                        }
                                    }

                                    if (status.equals("CN")) {
                                        if (!courierHome.check(cNum, null,
                                                               errorBlock)) {
                                            throw new Exception(errorBlock.value);
                                        }
                                    }

                                    // pack runs for every selected receipt, after whatever steps
                                    // its status needed.
                                    if (!courierHome.pack(cNum, null,
                                                          errorBlock)) {
                                        throw new Exception(errorBlock.value);
                                    }
                                }
                            }

                            //周转单尚未出库时进行出库
                            stmt.prepare(
                                    "SELECT PROGRESS FROM GDN WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
                            // The note key is read from vh2, as add returned it.
                            stmt.setBigDecimal("UNIT_ID", (BigDecimal)
                                               ( (Object[]) vh2.value)[0]);
                            stmt.setString("GDN_NUM", (String)
                                           ( (Object[]) vh2.value)[1]);
                            ResultSet rst = stmt.executeQuery();
                            if (rst.next()) {
                                // This delivery runs only for PROGRESS DD. deliver passes CN and
                                // delivers the note itself.
                                if (!rst.getString("PROGRESS").equals("DD")) {
                                    if (!gdnHome.deliver(vh2.value, null,
                                                         errorBlock)) {
                                        throw new Exception(errorBlock.value);
                                    }
                                }
                            }
                            rst.close();
                        }
                    }
                    finally {
                        if (!keepPasskey) {
                            userPaHome.revokePasskey();
                        }
                    }

                    // The caller receives the same [unit, number] pair that add returned.
                    if (holder != null && vh2 != null)
                        holder.value = vh2.value;
                }
            }

            stmt.close();
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, errorBlock);
            TxUnit.setRollback();
            return false;
        }
        // This line is reached only when no exception occurred. A non-CDO type also reaches it.
        return true;
    }

    /**
     * 拆分单据。
     *
     * @param key
     *            主键[单据所有者单位(BigDecimal), 周转单编码(String)]
     * @param errorBlock 错误信息
     * @return true 成功；false 失败。
     */
    public boolean split(Object key, VariantHolder<String> errorBlock) {
        // Sorts the source orders of a note by whether their reference shop equals the delivery
        // warehouse. It then relabels the note, or for a mixed note adds one retail and one other
        // note that point back through LDG_STB_NUM.
        try {
            BigDecimal owner = (BigDecimal) ( (Object[]) key)[0];
            String stbNum = (String) ( (Object[]) key)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            GoodsDeliveryNoteHome gdnHome =
                    WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
            VariantHolder vh = new VariantHolder();
            // Only slot 0 is set, so get returns the note header alone.
            vh.value = new RecordSet[5];
            ( (RecordSet[]) vh.value)[0] = new RecordSet();
            // Slot 0 of the result is the note header. Its warehouse and fiscal unit drive pricing
            // below.
            if (!gdnHome.get(key, vh, errorBlock)) {
                throw new Exception(errorBlock.value);
            }

            //提取周转单的信息，确定仓库和价格栏，然后插入新的周转单明细
            RecordSet rs = ( ( (RecordSet[]) vh.value)[0]);
            // The header must exist. Its WAREH_ID and FSCL_UNIT_ID are read from record 0.
            Record stblock = rs.getRecord(0);
            BigDecimal warehouse = stblock.getField("WAREH_ID").getNumber();
            BigDecimal fiscalUnit = stblock.getField("FSCL_UNIT_ID").
                                    getNumber();

            // The holder is reset so that getStructure returns empty layouts for detail (slot 1)
            // and UID (slot 4) only.
            vh.value = new RecordSet[5];
            ( (RecordSet[]) vh.value)[1] = new RecordSet(); //周转单明细
            ( (RecordSet[]) vh.value)[4] = new RecordSet(); //周转单串号
            if (!gdnHome.getStructure(vh, errorBlock)) {
                throw new Exception(errorBlock.value);
            }

            RecordSet rsDtl = ( ( (RecordSet[]) vh.value)[1]);
            RecordSet rsUid = ( ( (RecordSet[]) vh.value)[4]);

            RetailPrice retailpirce = WaiterFactory.getWaiter(
                    RetailPrice.class);
            SysParameterHome sph = WaiterFactory.getWaiter(
                    SysParameterHome.class);
            PatternedCodeTable pct = new PatternedCodeTable(sph.getValue(
                    "DOC_UID_ENABLED"));

            stmt.prepare(
                    "SELECT UID_ADOPTED FROM WAREH WHERE WAREH_ID = :WAREH_ID");
            stmt.setBigDecimal("WAREH_ID", warehouse);
            ResultSet rs1 = stmt.executeQuery();
            // The warehouse row is expected to exist for the note's warehouse.
            rs1.next();
            String uidNum = rs1.getString("UID_ADOPTED");
            rs1.close();
            // Unlike generate, UIDs are carried over only when both the code table and the
            // warehouse enable them.
            boolean uidNeeded =
                    ( (BoolStr.getBoolean(pct.get(
                    new String[] {"GDN"}, null)) &&
                       BoolStr.getBoolean(uidNum))) ? true : false;

            //检测单据类型, 通过源单据多表连接检测
            RecordSet rsRetail = new RecordSet();
            RecordSet rsOther = new RecordSet();

            // rsRetail gets the source orders whose reference shop (chosen as in generate) is the
            // delivery warehouse. rsOther gets those where the shop differs. An order whose shop
            // expression is null falls into neither.
            stmt.prepare(
                    "SELECT D.SRC_DOC_UNIT_ID, D.SRC_DOC_NUM FROM ((" +
                    "(STB_DOC D " +
                    "INNER JOIN CDO A ON (D.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.DELIV_UNIT_ID = D.SRC_DOC_UNIT_ID AND A.CDO_NUM = D.SRC_DOC_NUM)) " +
                    "INNER JOIN CUO B ON(A.CUO_NUM = B.CUO_NUM)) " +
                    "INNER JOIN RCC C ON(B.RCC_ID = C.RCC_ID)) " +
                    "WHERE D.UNIT_ID = :UNIT_ID AND " +
                    "D.STB_NUM = :STB_NUM AND " +
                    "$IIF$(C.RT_SITE = :RT_SITE, B.SHOP_ID, $IIF$(C.RT_SITE = :RT_SITE1, C.MAIN_STORE_ID, A.DELIV_WAREH_ID)) = A.DELIV_WAREH_ID");
            stmt.setString("SRC_DOC_TYPE", "CDO");
            stmt.setBigDecimal("UNIT_ID", owner);
            stmt.setString("STB_NUM", stbNum);
            stmt.setString("RT_SITE", "SH");
            stmt.setString("RT_SITE1", "MS");
            // Each of the two result sets holds SRC_DOC_UNIT_ID and SRC_DOC_NUM pairs. Later they
            // drive both the OR lists and bindSourceDocs.
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rsRetail);

            stmt.prepare(
                    "SELECT D.SRC_DOC_UNIT_ID, D.SRC_DOC_NUM FROM ((" +
                    "(STB_DOC D " +
                    "INNER JOIN CDO A ON (D.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.DELIV_UNIT_ID = D.SRC_DOC_UNIT_ID AND A.CDO_NUM = D.SRC_DOC_NUM)) " +
                    "INNER JOIN CUO B ON(A.CUO_NUM = B.CUO_NUM)) " +
                    "INNER JOIN RCC C ON(B.RCC_ID = C.RCC_ID)) " +
                    "WHERE D.UNIT_ID = :UNIT_ID AND " +
                    "D.STB_NUM = :STB_NUM AND " +
                    "$IIF$(C.RT_SITE = :RT_SITE, B.SHOP_ID, $IIF$(C.RT_SITE = :RT_SITE1, C.MAIN_STORE_ID, A.DELIV_WAREH_ID)) <> A.DELIV_WAREH_ID");
            stmt.setString("SRC_DOC_TYPE", "CDO");
            stmt.setBigDecimal("UNIT_ID", owner);
            stmt.setString("STB_NUM", stbNum);
            stmt.setString("RT_SITE", "SH");
            stmt.setString("RT_SITE1", "MS");
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rsOther);

            // When all orders are retail, the note is only relabelled RETL and its receiver fields
            // are cleared. No new note is made.
            if (rsRetail.recordCount() > 0 && rsOther.recordCount() == 0) {
                // If all orders are retail, only the mode changes and the receiver fields are
                // cleared. The same clearing happens in the all-other case.
                stmt.prepare(
                        "UPDATE GDN SET DELIV_MODE = :DELIV_MODE, FSCL_DELIV_MODE = :FSCL_DELIV_MODE, RCV_UNIT_ID = NULL, " +
                        "RCV_WAREH_ID = NULL WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
                stmt.setBigDecimal("UNIT_ID", owner);
                stmt.setString("GDN_NUM", stbNum);
                stmt.setString("DELIV_MODE", "RETL");
                stmt.setString("FSCL_DELIV_MODE", "RETL");
                stmt.executeUpdate();
            }
            else if (rsRetail.recordCount() == 0 && rsOther.recordCount() > 0) {
                // If all orders are other, the note is marked OTHR and its STB row gets CNTR_NUM
                // RT_STL.
                stmt.prepare(
                        "UPDATE GDN SET DELIV_MODE = :DELIV_MODE, FSCL_DELIV_MODE = :FSCL_DELIV_MODE, RCV_UNIT_ID = NULL, " +
                        "RCV_WAREH_ID = NULL WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
                stmt.setBigDecimal("UNIT_ID", owner);
                stmt.setString("GDN_NUM", stbNum);
                stmt.setString("DELIV_MODE", "OTHR");
                stmt.setString("FSCL_DELIV_MODE", "OTHR");
                stmt.executeUpdate();

                //设置零售结算标志
                stmt.prepare("UPDATE STB SET CNTR_NUM = :CNTR_NUM WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                stmt.setBigDecimal("UNIT_ID", owner);
                stmt.setString("STB_NUM", stbNum);
                stmt.setString("CNTR_NUM", "RT_STL");
                stmt.executeUpdate();
            }
            else if (rsRetail.recordCount() > 0 && rsOther.recordCount() > 0) {
                // 当既含有零售单据又含有其他时，进行拆分 零售、其他分别如下
                //修改原单据单据
                stmt.prepare(
                        "UPDATE STB SET SRC_DOC_TYPE = :SRC_DOC_TYPE, SRC_DOC_NUM = :SRC_DOC_NUM WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                // The original note's STB row becomes source GDN with number *. shrink tests for
                // this pair to find notes split by this method.
                stmt.setBigDecimal("UNIT_ID", owner);
                stmt.setString("STB_NUM", stbNum);
                stmt.setString("SRC_DOC_TYPE", "GDN");
                stmt.setString("SRC_DOC_NUM", "*");
                stmt.executeUpdate();

                String req = "";
                Record recn = null;
                Record recd = null;
                // pv keeps the last retail price lookup across both groups, so a product class
                // repeated in the second group reuses it.
                PriceValue pv = null;
                VariantHolder protoPriceValue = new VariantHolder();

                // protoQuery ends with AND, so the OR list built for each group completes its
                // WHERE clause.
                String protoQuery =
                        "SELECT B.PROD_ID, D.PROD_CLS_ID, SUM(B.EXPD_QTY) AS EXPD_QTY, SUM(B.QTY) AS QTY, SUM(B.VAL) AS VAL, SUM(B.TAX) AS TAX " +
                        "FROM (((STB_DOC A " +
                        "INNER JOIN STB_DOC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM AND A.SRC_DOC_TYPE = B.SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = B.SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = B.SRC_DOC_NUM)) " +
                        "INNER JOIN PRODUCT C ON(B.PROD_ID = C.PROD_ID)) " +
                        "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) " +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND ";

                String protoQuery1 =
                        "SELECT B.PROD_UID, B.PROD_ID, B.QTY " +
                        "FROM (STB_DOC A " +
                        "INNER JOIN STB_DOC_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM AND A.SRC_DOC_TYPE = B.SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = B.SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = B.SRC_DOC_NUM)) " +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND ";

                // "R" makes retail prices come from the fiscal unit, used as both unit and
                // warehouse. Any other value uses the note owner and warehouse. A null value ends
                // in an exception.
                String priceUnit = sph.getValue("GOODS_DELIVERY_NOTE_RETAIL_PRICE_UNIT");
                // rsIn uses the original header's format, so copyFrom can fill it from stblock.
                RecordSet rsIn = new RecordSet(rs.getFormat());
                RecordSet rsQuery = new RecordSet();
                // i = 0 builds the retail note and i = 1 builds the other note. The set chosen for
                // each must match the one used for binding below.
                for (int i = 0; i < 2; i++) {
                    // The OR list is wrapped in parentheses only when there is more than one
                    // order. Its placeholder names SRC_UNIT_IDj and SRC_NUMj must match
                    // bindSourceDocs.
                    if ( (i == 0 ? rsRetail : rsOther).recordCount() == 1) {
                        // For one order, req is (A.SRC_DOC_UNIT_ID = :SRC_UNIT_ID0 AND
                        // A.SRC_DOC_NUM = :SRC_NUM0). For two orders, both such terms are joined
                        // by OR inside an extra pair of parentheses.
                        req = "";
                    }
                    else {
                        req = "(";
                    }
                    for (int j = 0; j < (i == 0 ? rsRetail : rsOther).recordCount(); j++) {
                        req += "(A.SRC_DOC_UNIT_ID = :SRC_UNIT_ID" + j +
                                " AND A.SRC_DOC_NUM = :SRC_NUM" + j + ")";
                        if (j != (i == 0 ? rsRetail : rsOther).recordCount() - 1) {
                            req += " OR ";
                        }
                    }
                    req += ( (i == 0 ? rsRetail : rsOther).recordCount() == 1) ?
                            "" : ")";

                    // Quantities, values and taxes are summed per product across the group's
                    // orders.
                    stmt.prepare(protoQuery + req +
                                 " GROUP BY B.PROD_ID, D.PROD_CLS_ID");
                    bindSourceDocs(stmt, i == 0 ? rsRetail : rsOther);
                    stmt.setBigDecimal("UNIT_ID", owner);
                    stmt.setString("STB_NUM", stbNum);
                    stmt.setString("SRC_DOC_TYPE", "CDO");

                    // rsQuery is cleared because it is reused for both groups and for the UID
                    // query.
                    rsQuery.clear();
                    RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rsQuery);
                    for (int k = 0; k < rsQuery.recordCount(); k++) {

                        Record rec = rsQuery.getRecord(k);

                        //taxRate将出库单明细中的价格、发票价、税率进行处理
                        BigDecimal clsID = rec.getField("PROD_CLS_ID").getNumber();

                        // price holds the summed VAL of the product across the group, not a unit
                        // price.
                        BigDecimal price = rec.getField("VAL").getNumber();
                        BigDecimal qty = rec.getField("QTY").getNumber();
                        // The unit price is the summed value divided by the summed quantity,
                        // rounded half-up to 2 places. For example, 250 / 3 gives 83.33.
                        BigDecimal pric = qty.compareTo(BigDecimal.ZERO) == 0 ?
                                BigDecimal.ZERO :
                                new BigDecimal(price.doubleValue() /
                                                         qty.
                                                         doubleValue()).setScale(
                                2, BigDecimal.ROUND_HALF_UP);
                        // The tax rate is tax divided by the value net of tax. For example, VAL
                        // 113 with TAX 13 gives 13 / 100 = 0.13. When the value equals the tax,
                        // the rate is 0.
                        BigDecimal taxRate =
                                ( (price.subtract(rec.getField("TAX").getNumber()).
                                   compareTo(BigDecimal.ZERO) == 0) ?
                                 BigDecimal.ZERO :
                                 new BigDecimal(rec.getField("TAX").getNumber().
                                                doubleValue() /
                                                price.subtract(rec.getField("TAX").
                                getNumber()).doubleValue()));

                        //modify stb dtl in new stblock.
                        recd = rsDtl.append();

                        // The new line starts with zero QTY, VAL, TAX and MKV. Only the price, tax
                        // rate and line numbers carry over. LINE_NUM and ROW_NUM are numbered from
                        // 0.
                        recd.copyFrom(rec, null);
                        recd.getField("QTY").setNumber(BigDecimal.ZERO);
                        recd.getField("VAL").setNumber(BigDecimal.ZERO);
                        recd.getField("TAX").setNumber(BigDecimal.ZERO);
                        recd.getField("MKV").setNumber(BigDecimal.ZERO);

                        recd.getField("TAX_RATE").setNumber(taxRate);
                        recd.getField("FNL_PRICE").setNumber(pric);
                        recd.getField("UNIT_PRICE").setNumber(pric);
                        recd.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                        recd.getField("LINE_NUM").setNumber(new BigDecimal(k));
                        recd.getField("ROW_NUM").setNumber(new BigDecimal(k));

                        //参考零售价格群
                        //没有取到 或者 跟以前数据不同的时候，要重新取
                        protoPriceValue.value = new PriceValue();
                        // The last looked-up price is reused while the product class stays the
                        // same. A failed lookup clears it and leaves MK_UNIT_PRICE at 0.
                        if (pv == null ||
                            clsID.compareTo(pv.prodClsId) != 0) {
                            BigDecimal unitId1 = owner;
                            BigDecimal warehouse1 = warehouse;
                            if (priceUnit.equals("R")) {
                                unitId1 = fiscalUnit;
                                warehouse1 = fiscalUnit;
                            }
                            // The lookup uses price kind PB and the product class id, so all
                            // products of one class get the same reference price.
                            if (retailpirce.get(unitId1, warehouse1, "PB", clsID,
                                                protoPriceValue, errorBlock)) {
                                pv = (PriceValue) protoPriceValue.value;
                            }
                            else
                                pv = null;
                        }

                        if (pv != null) {
                            recd.getField("MK_UNIT_PRICE").setNumber(pv.
                                    finalPrice);
                        }
                        else {
                            recd.getField("MK_UNIT_PRICE").setNumber(BigDecimal.
                                    ZERO);
                        }

                        recd.post();
                    }

                    // UIDs are copied from the note's STB_DOC_UID rows for the group's orders,
                    // with their quantities unchanged.
                    if (uidNeeded) {
                        stmt.prepare(protoQuery1 + req);
                        bindSourceDocs(stmt, i == 0 ? rsRetail : rsOther);
                        stmt.setBigDecimal("UNIT_ID", owner);
                        stmt.setString("STB_NUM", stbNum);
                        stmt.setString("SRC_DOC_TYPE", "CDO");

                        rsQuery.clear();
                        RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                                rsQuery);
                        for (int k = 0; k < rsQuery.recordCount(); k++) {
                            Record rec = rsUid.append();
                            rec.copyFrom(rsQuery.getRecord(k), null);
                            rec.post();
                        }
                    }

                    //新周转单
                    recn = rsIn.append();
                    // The new header starts as a copy of the original, then its mode, links and
                    // flags are overridden.
                    recn.copyFrom(stblock, null);
                    recn.getField("DELIV_MODE").setString(i == 0 ?
                            "RETL" : "OTHR");
                    recn.getField("FSCL_DELIV_MODE").setString(i == 0 ?
                            "RETL" : "OTHR");
                    // Only the other note is marked RT_STL.
                    if (i == 1)
                        recn.getField("CNTR_NUM").
                                setString("RT_STL"); //拆分的其他单据，脱离结算关系，把自己变成了零售的结算单
                    // LDG_STB_NUM points back to the original note, and shrink finds the split
                    // notes through it.
                    recn.getField("LDG_STB_NUM").setString(stbNum);
                    recn.getField("RCV_UNIT_ID").setNumber(null);
                    recn.getField("RCV_WAREH_ID").setNumber(null);

                    //出库申请 来源单据信息
                    recn.getField("SRC_DOC_TYPE").setString("CDO");
                    recn.getField("SRC_DOC_UNIT_ID").setNumber(Global.GLOBAL_ID);
                    recn.getField("SRC_DOC_NUM").setString("*");
                    // UID, picking and rack steps are switched off on the new notes.
                    recn.getField("UID_ADOPTED").setString("F");
                    recn.getField("PICK_REQD").setString("F");
                    recn.getField("RCK_REQD").setString("F");
                    recn.getField("FSCL_DATE_APTD").setString("T");
                    recn.post();

                    DeltaRecordSet[] drs = new DeltaRecordSet[] {
                                           new DeltaRecordSet(),
                                           new DeltaRecordSet(),
                                           new DeltaRecordSet(),
                                           new DeltaRecordSet(),
                                           new DeltaRecordSet()};
                    // Delta slots 0, 1 and 4 carry header, detail and UID. Slots 2 and 3 stay
                    // empty.
                    RecordSetHelper.saveToDeltaRecordSet(rsIn, drs[0]);
                    RecordSetHelper.saveToDeltaRecordSet(rsDtl, drs[1]);
                    RecordSetHelper.saveToDeltaRecordSet(rsUid, drs[4]);

                    VariantHolder vhn = new VariantHolder();
                    // The new note key returned in vhn is not read further.
                    if (!gdnHome.add(null, drs, vhn, null, errorBlock)) {
                        throw new Exception(errorBlock.value);
                    }

                    // These sets are cleared so the second note does not also get the first note's
                    // header, lines and UIDs.
                    rsIn.clear();
                    rsDtl.clear();
                    rsUid.clear();
                }
            }

            // Split hook that receives the original key. It also runs when none of the three cases
            // applied.
            WedgeManager.run(ScatteredOrderDeliverWaiter.class.getName() + ".split", key);
            stmt.close();
            return true;
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, errorBlock);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Binds SRC_UNIT_IDj and SRC_NUMj for each row of docs. The row order must be the same as when
     * the OR list was built.
     */
    private static void bindSourceDocs(NamedStatement stmt, RecordSet docs) throws Exception {
        // For row j, SRC_UNIT_IDj gets SRC_DOC_UNIT_ID and SRC_NUMj gets SRC_DOC_NUM. With two
        // rows it binds SRC_UNIT_ID0, SRC_NUM0, SRC_UNIT_ID1 and SRC_NUM1.
        for (int j = 0; j < docs.recordCount(); j++) {
            stmt.setBigDecimal("SRC_UNIT_ID" + j, docs.getRecord(j).getField("SRC_DOC_UNIT_ID").getNumber());
            stmt.setString("SRC_NUM" + j, docs.getRecord(j).getField("SRC_DOC_NUM").getString());
        }
    }

    /**
     * 还原拆分的周转单。
     *
     * @param key 主键[单据所有者单位(BigDecimal), 周转单号(String)]
     * @param errorBlock 错误信息
     * @return true 成功；false 失败。
     */
    public boolean shrink(Object key, VariantHolder<String> errorBlock) {
        // Restores a note that split changed. It resets an OTHR mode to RETL. For a note marked
        // GDN with *, it detaches and abolishes the notes split from it and sets the source type
        // back to CDO.
        try {
            BigDecimal oid = (BigDecimal) ((Object[]) key)[0];
            String stbNum = (String) ((Object[]) key)[1];

            NamedStatement nStmt = new NamedStatement(TxUnit.getConnection());

            //检验周转单是否和单据关联
            nStmt.prepare("SELECT COUNT(*) AS CNT FROM STB_DOC WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            nStmt.setBigDecimal("UNIT_ID", oid);
            nStmt.setString("STB_NUM", stbNum);
            ResultSet rs = nStmt.executeQuery();
            boolean stb = false;
            if (rs.next()) {
                if (rs.getInt("CNT") > 0)
                    stb = true;
            }
            rs.close();

            // A note with no STB_DOC links is left alone. The call succeeds without running the
            // shrink hook.
            if (!stb) {
                nStmt.close();
                return true;
            }

            // 获得周转单信息
            nStmt.prepare("SELECT A.SRC_DOC_TYPE, A.SRC_DOC_NUM, B.DELIV_MODE FROM (STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :SRC_DOC_TYPE");
            // The STB row is joined with its GDN row, so the delivery mode is read together with
            // the source fields.
            nStmt.setBigDecimal("UNIT_ID", oid);
            nStmt.setString("SRC_DOC_TYPE", stbNum);
            rs = nStmt.executeQuery();
            // The note row is expected, because the link count above found links for it.
            rs.next();
            String mode = rs.getString("DELIV_MODE");
            String type = rs.getString("SRC_DOC_TYPE");
            String num = rs.getString("SRC_DOC_NUM");
            rs.close();

            // An OTHR note is set back to RETL and its settlement mark is cleared.
            if (mode.equals("OTHR")) {
                // This undoes the OTHR relabel that split made, and the next update clears the
                // settlement mark.
                nStmt.prepare("UPDATE GDN SET DELIV_MODE = :DELIV_MODE, FSCL_DELIV_MODE = :FSCL_DELIV_MODE WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
                nStmt.setBigDecimal("UNIT_ID", oid);
                nStmt.setString("GDN_NUM", stbNum);
                nStmt.setString("DELIV_MODE", "RETL");
                nStmt.setString("FSCL_DELIV_MODE", "RETL");
                nStmt.executeUpdate();

                //修正结算关系
                nStmt.prepare("UPDATE STB SET CNTR_NUM = NULL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                nStmt.setBigDecimal("UNIT_ID", oid);
                nStmt.setString("STB_NUM", stbNum);
                nStmt.executeUpdate();
            }

            //对于多张源单据合并的单据
            if (type != null && type.equals("GDN")
                && num != null && num.equals("*")) {

                //拆分出的周转单
                nStmt.prepare("SELECT A.STB_NUM FROM STB A WHERE A.UNIT_ID = :UNIT_ID AND A.LDG_STB_NUM = :LDG_STB_NUM");
                // Only notes marked GDN with * by split reach this point. Their split notes are
                // found by LDG_STB_NUM.
                nStmt.setBigDecimal("UNIT_ID", oid);
                nStmt.setString("LDG_STB_NUM", stbNum);

                RecordSet rse = new RecordSet();
                RecordSetHelper.loadFromResultSet(nStmt.executeQuery(), rse);

                if (rse.recordCount() > 0) {

                    GoodsDeliveryNoteHome gdnHome = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);

                    // Each split note's LDG_STB_NUM is cleared before that note is abolished.
                    nStmt.prepare("UPDATE STB SET LDG_STB_NUM = NULL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                    nStmt.setBigDecimal("UNIT_ID", oid);

                    for (int i = 0; i < rse.recordCount(); i++) {
                        nStmt.setString("STB_NUM", rse.getRecord(i).getField("STB_NUM").getString());
                        nStmt.executeUpdate();

                        if (!gdnHome.abolish(new Object[] {oid, rse.getRecord(i).getField("STB_NUM").getString()}, null, errorBlock)) {
                            throw new Exception(errorBlock.value);
                        }
                    }
                }

                // The source type goes back to CDO, the value generate wrote. SRC_DOC_NUM is
                // already *.
                nStmt.prepare("UPDATE STB SET SRC_DOC_TYPE = :SRC_DOC_TYPE WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                nStmt.setBigDecimal("UNIT_ID", oid);
                nStmt.setString("STB_NUM", stbNum);
                nStmt.setString("SRC_DOC_TYPE", "CDO");
                nStmt.executeUpdate();
            }

            // The shrink hook runs for every note that has links, whether or not any update
            // applied.
            WedgeManager.run(ScatteredOrderDeliverWaiter.class.getName()
                             + ".shrink", key);

            nStmt.close();
            return true;
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, errorBlock);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * 查询指定库房中单据待办数量。
     *
     * @param key
     *            操作键, 第二个元素为发货单位。
     * @param docType
     *            单据类型: 销售出库申请单CDO
     * @param warehouseIds
     *            指定库房地点编号的集合, 如没有传递则为所有库房。
     * @param scalar
     *            输出, 单据待办数量
     * @param filter
     *            输出, 待办单据列表的查询条件
     * @param errorBlock
     *            错误信息
     * @return true 成功；false 失败。
     */
    public boolean enquireTodo(Object key, String docType, BigDecimal[] warehouseIds,
                               VariantHolder<Integer> scalar,
                               VariantHolder<String> filter,
                               VariantHolder<String> errorBlock) {
        // Any failure returns false without filling errorBlock, and no rollback is marked.
        boolean result = false;
        // Counts pending orders per delivery warehouse and returns the total, plus a filter string
        // built from the warehouse list and the encoded condition tree.
        try {
            // Element 1 of the key is the delivering unit.
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            ConditionTree tree = new ConditionTree();
            // The root AND node collects the warehouse OR group and the date leaf added below.
            tree.setRoot(new ConditionJointNode("AND"));
            // The given warehouse ids become one OR group of DELIV_WAREH_ID equality tests. With
            // none given, all warehouses count.
            if (warehouseIds != null && warehouseIds.length > 0) {
                ConditionJointNode child1 =
                        new ConditionJointNode("OR");
                tree.addChildLast(tree.getRoot(), child1);
                for (int i = 0; i < warehouseIds.length; i++) {
                    ConditionLeafNode child2 =
                            new ConditionLeafNode("DELIV_WAREH_ID",
                                                  RecordFieldFormat.NUMBER, "=");
                    child2.setNumber(warehouseIds[i]);
                    tree.addChildLast(child1, child2);
                }
            }
            tree.shear();

            SysParameterHome sph = WaiterFactory.getWaiter(
                    SysParameterHome.class);

            // The look-back window defaults to 3 days. It stays at 3 if the parameter is missing
            // or its CDO entry is not a number.
            Integer traceDays = 3;
            try {
                PatternedCodeTable patternedcodetable = new PatternedCodeTable(
                        sph.
                        getValue("TODO_TRACE_DAYS"));
                traceDays = new Integer(patternedcodetable.get(new
                        String[] {"CDO"}, null));
            }
            catch (Exception ex) {
            }

            SysInformationHome sin = WaiterFactory.
                                     getWaiter(SysInformationHome.class);
            // The current time comes from the system information service, not from the local
            // clock.
            java.util.Date now = sin.now();

            // 计算基准时间
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(now);
            // With the default of 3 days, dt is three days before now at the same time of day, and
            // DOC_DATE must be later than that.
            calendar.add(Calendar.DATE, -traceDays.intValue());
            java.util.Date dt = calendar.getTime();

            // 追加以基准时间为起始时间的搜索条件
            ConditionLeafNode leaf3 = new ConditionLeafNode("DOC_DATE",
                    RecordFieldFormat.DATE, ">");
            leaf3.setDate(dt);
            tree.addChildLast(tree.getRoot(), leaf3);

            HashMap fieldNameMap = new HashMap();
            // The condition tree is passed to composeSql under the key "filter".
            fieldNameMap.put("filter", tree);

            String constraints = "";
            //CDO 采货 控制
            String pmt = sph.getValue("CUSTOMER_DELIVERY_ORDER_UNDERTAKE_CONTROL");
            // Same progress rules as in list: "O" accepts CK and UT, "M" accepts only UT, and
            // otherwise only CK.
            if (pmt != null && pmt.equals("O"))
                constraints = " IN (:PROG1, :PROG12) ";
            else
                constraints = " = :PROG1 ";

            //按发货库房分组统计
            ProvideHelper.composeSql(stmt,
                                     "SELECT C.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, " +
                                     "COUNT(*) AS CNT FROM (CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) " +
                                     "INNER JOIN SYS_UNIT C ON (A.DELIV_WAREH_ID = C.UNIT_ID)",
                                     "A.DELIV_UNIT_ID = :DELIV_UNIT_ID AND (A.DELIV_WAY = :DELIV_WAY OR A.DELIV_WAREH_ID <> A.FCH_SHOP_ID) " +
                                     "AND A.RFS_KIND IS NULL AND A.PROGRESS " +
                                     constraints +
                                     " AND A.SUSPENDED = :SUSPENDED AND A.CANCELLED = :CANCELLED",
                                     "C.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME", "",
                                     "", "C.UNIT_CODE", fieldNameMap, null);
            // The delivering unit comes from the key, not from the session.
            stmt.setBigDecimal("DELIV_UNIT_ID", unitId);
            stmt.setString("DELIV_WAY", "D");
            if (pmt != null && pmt.equals("M"))
                stmt.setString("PROG1", "UT");
            else if (pmt != null && pmt.equals("O")) {
                // These bindings follow the same parameter rules as the constraints text above.
                stmt.setString("PROG1", "CK");
                stmt.setString("PROG12", "UT");
            }
            else
                stmt.setString("PROG1", "CK");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            RecordSet rs = new RecordSet();
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);

            stmt.close();

            // With no rows, the count is 0 and the filter is only the encoded tree.
            if (rs.recordCount() == 0) {
                scalar.value = 0;
                filter.value = tree.encode();
                result = true;
            }

            else if (rs.recordCount() == 1) {
                // With one warehouse, the filter is its unit id in angle brackets followed by the
                // tree, for example <101> and then the encoded tree.
                Record rec = rs.getRecord(0);
                scalar.value = rs.getRecord(0).getField("CNT").getInt();
                filter.value = "<" + rec.getField("UNIT_ID").getNumber() +
                               ">" + tree.encode();
                result = true;
            }
            else {
                // With several warehouses, entries of the form id=[code]name,count are joined by
                // semicolons inside braces, followed by the tree. For example, units 101 and 102
                // with 4 and 6 orders give a total of 10.
                int total = 0;
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < rs.recordCount(); i++) {
                    Record rec = rs.getRecord(i);
                    int cnt = rec.getField("CNT").getInt();
                    total += cnt;
                    if (i > 0)
                        sb.append(';');
                    sb.append(rec.getField("UNIT_ID").getNumber().toString());
                    sb.append('=');
                    sb.append('[');
                    sb.append(rec.getField("UNIT_CODE").getString());
                    sb.append(']');
                    sb.append(rec.getField("UNIT_NAME").getString());
                    sb.append(',');
                    sb.append(cnt);
                }
                scalar.value = total;
                filter.value = "{" +
                               sb.toString() +
                               "}" + tree.encode();
                result = true;
            }
        }

        catch (Exception ex) {
            // The exception is dropped, errorBlock keeps its earlier value, and the method returns
            // false.
            result = false;
        }
        return result;

    }
}
