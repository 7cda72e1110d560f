/*
 * Builds subsidy rows per product class and customer, then turns chosen rows into subsidy
 * vouchers. refresh fills the caller's record set in two steps. First an empty query fixes the
 * column layout. Then, for each product class, it runs one SQL query whose discount part and
 * quantity part are picked by parameters, and appends the rows. generate orders such rows through
 * an index chosen by the voucher form stored in SBV_TYPE, groups adjacent rows into vouchers and
 * saves each through the SubsidyVoucher waiter as delta record sets. Both methods act for the
 * session's OWNER_ID after a permission check.
 */
package com.jalratro.crosslink.finance.currentaccounting.waiter;

import com.jalratro.crosslink.document.homeintf.CompanyHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.VariableSubsidyHome;
import com.jalratro.crosslink.finance.currentaccounting.intf.SubsidyVoucher;
import com.jalratro.crosslink.finance.document.homeintf.CurrentAccountHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Keeps no per-call state in fields; every call gets its collaborators from WaiterFactory, and
 * only the message bundle is shared.
 */
public class VariableSubsidyWaiter implements VariableSubsidyHome {

    public VariableSubsidyWaiter() {
        super();
    }

    /**
     * Expects params to be a HashMap holding PROD_CLS_LIST, VENDEE_LIST, PRC_DIFF_SRC and QTY_SRC,
     * and result.value to already hold a RecordSet, which is filled in place; any exception in the
     * try makes it return false, and error then holds only what validate put there.
     */
    public boolean refresh(Object params, VariantHolder<Object> result, VariantHolder<String> error) throws RemoteException {

        HashMap paramHash = (HashMap) params;
        RecordSet prodClsSet = (RecordSet) paramHash.get("PROD_CLS_LIST");
        RecordSet vendeeList = (RecordSet) paramHash.get("VENDEE_LIST");
        // r2 drives one query per product class, while r1 is only used to build the customer id
        // list shared by all those queries.
        int r2 = prodClsSet.recordCount();
        int r1 = vendeeList.recordCount();

        // The session owner is the vendor whose quotas, discounts and unit ownerships every
        // subquery below is limited to.
        BigDecimal vendierId = (BigDecimal) (WaiterFactory.getSession().
            getContext().
            getTopic("OWNER_ID"));

        try {

            SysUserPaHome userPa = WaiterFactory.getWaiter(
                    SysUserPaHome.class);
            // A failed permission check throws, and the catch at the end turns that into a false
            // result.
            if (!userPa.validate(null, "VARIABLE_SUBSIDY", Global.UNKNOWN_ID,
                                 error)) {
                throw new RemoteException(error.value);
            };

            // WHERE 1=2 returns no rows, so this query only gives rc its columns; the per-class
            // queries below select the same column names so their rows can be appended to it.
            String header =
                "SELECT A.PROD_CLS_ID,A.PROD_CLS_CODE,A.PROD_NAME," +
                "B.VENDEE_ID, D.UNIT_NUM AS VENDEE_NUM,C.UNIT_NAME AS VENDEE_NAME, " +
                "E.ORG_UNIT_PRICE,E.CUR_UNIT_PRICE,E.CUR_DISC_RATE AS DISC_RATE,E.SB_QTY,E.SB_VAL " +
                "FROM ((((PROD_CLS A LEFT OUTER JOIN RTQ_QTA B " +
                "ON (A.PROD_CLS_ID=B.PROD_CLS_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT C ON (B.VENDEE_ID=C.UNIT_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (C.UNIT_ID=D.UNIT_ID)) " +
                "LEFT OUTER JOIN SBV_PROD E ON (D.UNIT_ID=E.UNIT_ID" +
                " )) WHERE 1=2 ";
            // One statement is prepared again for each product class query, all on the
            // transaction's connection.
            NamedStatement statement = new NamedStatement(TxUnit.
                getConnection());
            RecordSet rc = (RecordSet) result.value;
            statement.prepare(header);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), rc);
            // Tracing of rc stays off while the loop appends rows and is switched back on after
            // the last class.
            rc.setTrace(false);



            // PRC_DIFF_SRC chooses the discount source (DISC or DIR) and QTY_SRC the quantity
            // source (STK, MKT_STK, RTNA or MIN); a missing key makes toString throw and refresh
            // return false.
            String prcDiffSrc = paramHash.get("PRC_DIFF_SRC").toString();
            String qtySrc = paramHash.get("QTY_SRC").toString();
            StringBuffer vendeeCnd = new StringBuffer("");

            // Joins the customer ids with commas, e.g. customers 11, 12 and 15 give "11,12,15",
            // which is pasted into every IN clause below.
            for (int i = 0; i < r1; i++) {
                if (i > 0) {
                    vendeeCnd.append(",");
                }
                ;
                vendeeCnd.append(vendeeList.getRecord(i).getField("VENDEE_ID").
                                 getNumber().toString()); //客户Id
            }
            for (int i = 0; i < r2; i++) {

                // Each class gets fresh buffers; discSql becomes the B side and stockSql the E and
                // A sides of the query assembled in tail.
                StringBuffer discSql = new StringBuffer("");
                StringBuffer stockSql = new StringBuffer("");
                BigDecimal prodClsId = prodClsSet.getRecord(i).getField(
                    "PROD_CLS_ID").getNumber(); //产品分类Id

                // DISC takes each listed customer's default discount rate from its PSA row for
                // this vendor and PSA controller, using 1 when that rate is null.
                if (prcDiffSrc.equals("DISC")) {

                    discSql.append(
                        "(SELECT $IIF$(B2.DFLT_DISC_RATE IS NULL,1,B2.DFLT_DISC_RATE) AS DISC_RATE,B1.VENDEE_ID," +
                        "B1.PSA_CTLR FROM VENDEE B1 LEFT OUTER JOIN PSA B2 ON(B1.OWNER_ID=B2.VENDER_ID AND B2.VENDER_ID=").
                        append(vendierId).append(
                            " AND B1.PSA_CTLR=B2.PSA_CTLR AND B1.VENDEE_ID=B2.VENDEE_ID AND B2.VENDEE_ID IN (").
                        append(vendeeCnd).append("))) B ");
                } else if (prcDiffSrc.equals("DIR")) {

                    // DIR applies a rate of 1 to every listed customer of this owner, so the
                    // subsidy is the full price drop.
                    discSql.append(
                        "(SELECT 1 AS DISC_RATE,B1.VENDEE_ID," +
                        "B1.PSA_CTLR FROM VENDEE B1 WHERE B1.OWNER_ID= ").
                        append(vendierId).
                        append(" AND B1.VENDEE_ID IN (").append(vendeeCnd).
                        append(")) B ");

                }
                // Adds customer number and name; the closing parentheses here close brackets
                // opened by the "((((" at the start of the FROM in tail, so the nesting spans
                // three buffers and must be edited together.
                discSql.append(
                    " LEFT OUTER JOIN SYS_UNIT_OWNER C ON (B.VENDEE_ID=C.UNIT_ID AND C.OWNER_ID=").
                    append(vendierId).append(")) LEFT OUTER JOIN SYS_UNIT D ON(C.UNIT_ID=D.UNIT_ID))");

                // STK sums on-hand stock of every product in the class over warehouses owned by
                // the listed customers, one row per owner, joined to B on customer = owner.
                if (qtySrc.equals("STK")) { //WAREH_STK
                    stockSql.append("(SELECT SUM(E2.STK_ON_HAND) AS SB_QTY,E3.OWNER_ID,E1.PROD_CLS_ID ")
                        .append("FROM  (((SELECT PROD_ID,PROD_CLS_ID FROM PRODUCT WHERE PROD_CLS_ID=")
                        .append(prodClsId).append(") E1 ")
                        .append("INNER JOIN ")
                        .append("WAREH_STK E2 ON (E1.PROD_ID=E2.PROD_ID)) ")
                        .append("INNER JOIN SYS_UNIT_OWNER E3 ")
                        .append("ON (E3.UNIT_ID=E2.WAREH_ID AND E3.OWNER_ID IN (")
                        .append(vendeeCnd).append (")")
                        .append (")) GROUP BY E3.OWNER_ID,E1.PROD_CLS_ID) E ON (B.VENDEE_ID=E.OWNER_ID)) ");
                } else if (qtySrc.equals("MKT_STK")) { //MKT_STK市场库存置于WAREH_STK,不过统计时是通过SYS_UNIT_HIER_DTL的层次中得到

                    // MKT_STK counts on-hand plus in-transit stock, and links a warehouse to a
                    // customer through SYS_UNIT_HIER_DTL by a LIKE match of the warehouse's
                    // HIERARCHY against the customer's HIERARCHY with a trailing '%'.
                    stockSql.append("(SELECT SUM(E2.STK_ON_HAND + E2.QTY_IN_TRAN) AS SB_QTY, E4.UNIT_ID AS OWNER_ID, E1.PROD_CLS_ID FROM ((((SELECT PROD_ID, PROD_CLS_ID FROM PRODUCT WHERE PROD_CLS_ID = ").
                        append(prodClsId).
                        append(") E1 ").
                        append("INNER JOIN ").
                        append("WAREH_STK E2 ON (E1.PROD_ID = E2.PROD_ID)) ").
                        append("INNER JOIN SYS_UNIT_HIER_DTL E3 ").
                        append("ON (E3.UNIT_ID = E2.WAREH_ID)) ").
                        append("INNER JOIN SYS_UNIT_HIER_DTL E4 ").
                        append("ON (E4.UNIT_ID IN (").
                        append(vendeeCnd).
                        append(") AND E3.HIERARCHY LIKE E4.HIERARCHY $+$ '%'))").
                        append(" GROUP BY E4.UNIT_ID, E1.PROD_CLS_ID) E ON (B.VENDEE_ID = E.OWNER_ID)) ");
                } else if (qtySrc.equals("RTNA")) { //RTQ_QTA
                    // RTNA uses the remaining quota, RTQ_QTA + ADJ_QTA - USED_QTY, e.g. 100 + 20 -
                    // 30 = 90, matched to B on customer and PSA controller.
                    stockSql.append(
                        "(SELECT (RTQ_QTA+ADJ_QTA-USED_QTY) AS SB_QTY,VENDEE_ID,PSA_CTLR,PROD_CLS_ID " +
                        " FROM RTQ_QTA  WHERE VENDEE_ID IN (").append(vendeeCnd).
                        append(") AND VENDER_ID=").append(vendierId).
                        append(" AND PROD_CLS_ID=").append(prodClsId).
                        append(") E ON (E.VENDEE_ID=B.VENDEE_ID AND E.PSA_CTLR=B.PSA_CTLR)) ");
                } else if (qtySrc.equals("MIN")) { //MIN(RTQ_QTA,WAREH_STK)

                    // MIN builds three derived tables: E1 for the class, E2 holding the remaining
                    // quota under the name STK_QTY, and E3 holding summed warehouse stock under
                    // the name RTQ_QTY.
                    String E1 =
                        "(SELECT PROD_CLS_ID FROM PRODUCT WHERE PROD_CLS_ID=" +
                        prodClsId + ") E1 ";
                    // The inner join to VENDEE keeps only quota rows whose PSA controller matches
                    // the customer's record for this owner.
                    String E2 = new StringBuilder(
                        "(SELECT (E11.RTQ_QTA+E11.ADJ_QTA-E11.USED_QTY) AS STK_QTY,E11.VENDEE_ID,E11.PROD_CLS_ID " +
                        "FROM ((SELECT RTQ_QTA,ADJ_QTA,USED_QTY,VENDEE_ID,PROD_CLS_ID,PSA_CTLR " +
                        "FROM RTQ_QTA WHERE VENDEE_ID IN (").append(vendeeCnd).
                        append(") AND VENDER_ID=").append(vendierId).
                        append(" AND PROD_CLS_ID=").append(prodClsId).
                        append(") E11 INNER JOIN VENDEE E12 ON(E11.VENDEE_ID=E12.VENDEE_ID ").
                        append("AND E12.OWNER_ID=").append(vendierId).
                        append(" AND E11.PSA_CTLR=E12.PSA_CTLR))) E2 ").toString();

                    // The outer join leaves stock in warehouses not owned by a listed customer
                    // under a null OWNER_ID, which never matches E2's VENDEE_ID in the join below.
                    String E3 = new StringBuilder("(SELECT SUM(E22.STK_ON_HAND) AS RTQ_QTY,E23.OWNER_ID,E21.PROD_CLS_ID " +
                        "FROM (((SELECT PROD_ID,PROD_CLS_ID FROM PRODUCT WHERE PROD_CLS_ID=").
                        append(prodClsId).append(") E21 ")
                        .append("INNER JOIN ")
                        .append("WAREH_STK E22 ON (E21.PROD_ID=E22.PROD_ID)) ")
                        .append ("LEFT OUTER JOIN SYS_UNIT_OWNER E23 ")
                        .append("ON (E23.UNIT_ID=E22.WAREH_ID AND E23.OWNER_ID IN (")
                        .append(vendeeCnd)
                        .append("))").append(") GROUP BY E23.OWNER_ID,E21.PROD_CLS_ID ) E3 ").toString();

                    // SB_QTY is the smaller of the two values, e.g. quota 90 and stock 60 give 60,
                    // and the WHERE drops customers lacking either value.
                    stockSql.append("(")
                        .append("SELECT E2.VENDEE_ID,E1.PROD_CLS_ID,$IIF$(RTQ_QTY>=STK_QTY,STK_QTY,RTQ_QTY) AS SB_QTY ")
                        .append("FROM ((").append(E1).append("LEFT OUTER JOIN ").append(E2)
                        .append(" ON (E1.PROD_CLS_ID=E2.PROD_CLS_ID)) ")
                        .append( " LEFT OUTER JOIN ").append(E3)
                        .append(" ON (E2.PROD_CLS_ID=E3.PROD_CLS_ID AND E2.VENDEE_ID=E3.OWNER_ID))")
                        .append(" WHERE STK_QTY IS NOT NULL AND RTQ_QTY IS NOT NULL ")
                        .append(") E ON (E.VENDEE_ID=B.VENDEE_ID)) ");
                }

                // Both prices come from the caller's product class row, not from the database, and
                // are written into the SQL as literals so SB_VAL can be computed in the query.
                BigDecimal orgUnitPrice = prodClsSet.getRecord(i).getField(
                    "ORG_UNIT_PRICE").getNumber();
                BigDecimal curUnitPrice = prodClsSet.getRecord(i).getField(
                    "CUR_UNIT_PRICE").getNumber();

                // A is the class's PROD_CLS row carrying the caller's prices, joined on E's class
                // id, so a customer with no quantity row has a null A.PROD_CLS_ID and is removed
                // by the final WHERE.
                stockSql.append(
                    "LEFT OUTER JOIN ")
                    .append("(SELECT PROD_CLS_ID,PROD_CLS_CODE,PROD_NAME,").append(orgUnitPrice).
                    append(" AS ORG_UNIT_PRICE,").append(curUnitPrice).append(
                        " AS CUR_UNIT_PRICE ")
                        .append("FROM PROD_CLS WHERE PROD_CLS_ID=").append(prodClsId).
                        append(") A ON (A.PROD_CLS_ID=E.PROD_CLS_ID))");

                StringBuffer tail = new StringBuffer("");

                // SB_VAL is the price drop times discount rate times quantity, e.g. (10 - 8) * 0.9
                // * 50 = 90; the WHERE limits rows to this class and the listed customers.
                tail.append("SELECT A.PROD_CLS_ID,A.PROD_CLS_CODE,A.PROD_NAME,B.VENDEE_ID,C.UNIT_NUM AS VENDEE_NUM,")
                    .append(
                    "D.UNIT_NAME AS VENDEE_NAME,B.DISC_RATE,E.SB_QTY,A.ORG_UNIT_PRICE,A.CUR_UNIT_PRICE,")
                    .append(
                        "((ORG_UNIT_PRICE - CUR_UNIT_PRICE) * B.DISC_RATE *E.SB_QTY) AS SB_VAL FROM ((((")
                    .append(discSql)
                    .append(" LEFT OUTER JOIN ").append(stockSql)
                    .append(
                        new StringBuilder(" WHERE A.PROD_CLS_ID=").append(prodClsId).append(
                        " AND B.VENDEE_ID IN (").append(vendeeCnd).append(")").
                        toString());

                //查询数据库纪录集
                statement.prepare(tail.toString());
                // Rows are appended after those of earlier classes, so rc ends grouped by class in
                // the order of PROD_CLS_LIST.
                RecordSetHelper.appendFromResultSet(statement.executeQuery(), rc);
            }

            rc.setTrace(true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Messages come from the Res bundle of this package; generate uses it when the voucher type is
     * unknown.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle(
        VariableSubsidyWaiter.class.getPackage().getName() + ".Res");

    /**
     * sbvData is a RecordSet of rows with PROD_CLS_ID, VENDEE_ID, prices, DISC_RATE, SB_QTY and
     * SB_VAL, and params a HashMap with SBV_TYPE; it returns true after all vouchers are added, or
     * false with error filled and the transaction marked for rollback.
     */
    public boolean generate(Object params, Object sbvData, VariantHolder<String> error) throws
        RemoteException {
        RecordSet sbvList = (RecordSet) sbvData;
        int r1 = sbvList.recordCount();
        BigDecimal ownerId = (BigDecimal) (WaiterFactory.getSession().
                                           getContext().
                                           getTopic("OWNER_ID"));
        HashMap paramsHash = (HashMap) params;
        String sbvType = paramsHash.get("SBV_TYPE").toString();

        // rHead holds the voucher head, caLst its current-account lines and prodLst its product
        // lines; getStructure gives them their fields below.
        RecordSet rHead = new RecordSet(); // SBV

        RecordSet prodLst = new RecordSet(); //PROD
        RecordSet caLst = new RecordSet(); //CA
        SysUserPaHome userPa = null;
        boolean hasPasskey = true;
        try {
            userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
            if (!userPa.validate(null, "SUBSIDY_VOUCHER_ADD", ownerId, error)) {
                throw new Exception(error.value);
            };
            // Records whether the user already held the passkey before granting it for the voucher
            // calls, so the finally block revokes only a passkey granted here.
            hasPasskey=userPa.hasPasskey();
            userPa.grantPasskey();
            SubsidyVoucher sbvWaiter = WaiterFactory.getWaiter(
                SubsidyVoucher.class);
            // Vh is reused: first for the structure array, then as the output of every company and
            // current-account lookup.
            VariantHolder Vh = new VariantHolder();
            DeltaRecordSet headDelta = new DeltaRecordSet();
            DeltaRecordSet prodDelta = new DeltaRecordSet();
            DeltaRecordSet caDelta = new DeltaRecordSet();

            // getStructure fills these three sets in place; the array order is head, current
            // account, product, the same order as the delta arrays passed to add.
            Vh.value = new RecordSet[] {
                       rHead, caLst, prodLst};
            if (!sbvWaiter.getStructure(Vh, error)) {
                throw new RemoteException(error.value);
            }
            ;

            //根据补贴凭证类型SBV_TYPE来获取其对应的补贴凭证作废标记IS_MEMO和补贴凭证形式SBV_FORM
            String vrfSql =
                "SELECT IS_MEMO,SBV_FORM,SB_TYPE FROM SBV_TYPE WHERE SBV_TYPE='" +
                sbvType.replace("'", "''") + "'";

            // The type value is quoted with single quotes doubled, e.g. A'B becomes 'A''B'.
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            statement.prepare(vrfSql);
            ResultSet rc = statement.executeQuery();
            String isMemo = "";
            String sbvForm = "";
            String sbType = "";

            // An SBV_TYPE with no row aborts with the MSG_SBV_TYPE_NOTEXISTS message.
            if (!rc.next()) {
                throw new RemoteException(messages.getString(
                    "MSG_SBV_TYPE_NOTEXISTS"));
            } else {

                isMemo = rc.getString("IS_MEMO");
                sbvForm = rc.getString("SBV_FORM");
                sbType = rc.getString("SB_TYPE");

                //创建索引sbvList，按凭证形式决定产品分类与客户的排序先后
                String[] keyList = null;
                // Both keys sort ascending and the index is declared unique over the key pair.
                boolean[] down = {
                                 false, false};
                boolean unique = true;
                // Form A orders by class then customer, and form P by customer then class, so the
                // rows of one voucher end up adjacent.
                if (sbvForm.equals("A")) {
                    keyList = new String[] {"PROD_CLS_ID", "VENDEE_ID"};
                } else if (sbvForm.equals("P")) {
                    keyList = new String[] {"VENDEE_ID", "PROD_CLS_ID"};
                }
                sbvList.addIndex("sbvList", new Index(keyList, down, unique));
            }
            ;

            // psm numbers the lines of the current voucher from 1 and is reset when a new voucher
            // starts.
            int psm = 0;
            // The loops walk rows in index order and start a new voucher whenever the grouping key
            // changes from the previous row.
            Record[] indexList = sbvList.getIndex("sbvList").list();

            VariantHolder keys = new VariantHolder();
            VariantHolder errs = new VariantHolder();

            BigDecimal cVendee = null;
            BigDecimal vendee = null;
            BigDecimal cProd = null;
            BigDecimal prod = null;

            // Form P makes one voucher per customer, with that customer's current account on the
            // head and one product line per class.
            if (sbvForm.equals("P")) { //按客户拼单
                for (int i = 0; i < r1; i++) {
                    vendee = indexList[i].getField("VENDEE_ID").getNumber();

                    // The i == 0 test comes first, so cVendee is not read before it is set.
                    if (i == 0 || !cVendee.equals(vendee)) {

                        cVendee = new BigDecimal(vendee.longValue());
                        // A key change first posts and saves the finished voucher's sets into the
                        // deltas and adds it before the head for the new customer is built.
                        if (i != 0) { //提交上一份凭证

                            //post myDataset

                            rHead.post();
                            RecordSetHelper.saveToDeltaRecordSet(rHead, headDelta);
                            prodLst.post();
                            RecordSetHelper.saveToDeltaRecordSet(prodLst,
                                prodDelta);
                            caLst.post();
                            RecordSetHelper.saveToDeltaRecordSet(caLst,
                                caDelta);
                            if (!sbvWaiter.add(null,
                                               new DeltaRecordSet[] {headDelta,
                                               caDelta, prodDelta},
                                               keys, errs, error)) {
                                throw new RemoteException(error.value);
                            }
                            ;

                            // Clearing head and product lines lets the next customer's voucher
                            // start empty.
                            rHead.clear();
                            rHead.post();
                            prodLst.clear();
                            prodLst.post();
                            psm = 0;

                        }
                        ;
                        //根据该客户来找到该同方帐，然后记下item
                        CompanyHome unitWaiter = WaiterFactory.getWaiter(CompanyHome.class);
                        // A fresh RecordSet gives the company lookup somewhere to put the
                        // customer's record.
                        Vh.value = new RecordSet();
                        if (!unitWaiter.get(cVendee, Vh, error)) {
                            throw new Exception(error.value);
                        }
                        ;

                        // A customer with no FSCL_UNIT_ID falls back to the owner itself as the
                        // fiscal unit.
                        RecordField rr = ( (RecordSet) Vh.value).getRecord(0).
                            getField(
                                "FSCL_UNIT_ID");
                        BigDecimal fsclUnitId = null;
                        if (rr.isNull()) {
                            fsclUnitId = ownerId;
                        } else {
                            fsclUnitId = rr.getNumber();
                        }

                        CurrentAccountHome caWaiter = WaiterFactory.getWaiter(CurrentAccountHome.class);

                        // Looks up the current account between the owner and the fiscal unit; its
                        // CA_ID becomes the voucher head's account.
                        if (!caWaiter.getByUnit(ownerId, fsclUnitId, null, Vh,
                                                error)) {
                            throw new Exception(error.value);
                        }
                        ;
                        RecordSet lst = (RecordSet) Vh.value;
                        if (lst.getRecord(0).getField("CA_ID").isNull()) {
                            throw new Exception(error.value);
                        }

                        BigDecimal gCaId = lst.getRecord(0).getField("CA_ID").
                            getNumber();

                        // The head takes the type fields read from SBV_TYPE, so every voucher of
                        // this call shares them.
                        Record r = rHead.append();
                        r.getField("CA_ID").setNumber(gCaId);
                        r.getField("SBV_TYPE").setString(sbvType);
                        r.getField("IS_MEMO").setString(isMemo);
                        r.getField("SBV_FORM").setString(sbvForm);
                        r.getField("SB_TYPE").setString(sbType);
                        rHead.post();
                    }
                    // Lines get 1, 2, 3 and so on in class order within the customer;
                    // ORG_DISC_RATE is always 1 and CUR_DISC_RATE takes the row's DISC_RATE.
                    psm += 1;
                    Record r = prodLst.append();
                    r.getField("PROD_CLS_ID").setNumber(indexList[i].getField(
                        "PROD_CLS_ID").getNumber());
                    r.getField("LINE_NUM").setNumber(new BigDecimal(psm));

                    r.getField("ORG_UNIT_PRICE").setNumber(indexList[i].getField(
                        "ORG_UNIT_PRICE").getNumber());
                    r.getField("ORG_DISC_RATE").setNumber(BigDecimal.ONE);
                    r.getField("CUR_UNIT_PRICE").setNumber(indexList[i].getField(
                        "CUR_UNIT_PRICE").getNumber());
                    r.getField("CUR_DISC_RATE").setNumber(indexList[i].
                                                          getField("DISC_RATE").
                        getNumber());
                    r.getField("SB_QTY").setNumber(indexList[i].getField("SB_QTY").
                                                   getNumber());
                    r.getField("SB_VAL").setNumber(indexList[i].getField("SB_VAL").
                        getNumber());
                }

            } else if (sbvForm.equals("A")) {

                // Form A makes one voucher per product class, with the class and prices on the
                // head and one current-account line per customer.
                for (int i = 0; i < r1; i++) {
                    prod = indexList[i].getField("PROD_CLS_ID").getNumber();

                    if (i == 0 || !cProd.equals(prod)) {

                        cProd = new BigDecimal(prod.longValue());
                        if (i != 0) { //提交上一份凭证

                            //post myDataset

                            rHead.post();
                            RecordSetHelper.saveToDeltaRecordSet(rHead, headDelta);
                            prodLst.post();
                            RecordSetHelper.saveToDeltaRecordSet(prodLst,
                                prodDelta);
                            caLst.post();
                            RecordSetHelper.saveToDeltaRecordSet(caLst,
                                caDelta);
                            if (!sbvWaiter.add(null,
                                               new DeltaRecordSet[] {headDelta,
                                               caDelta, prodDelta},
                                               keys, errs, error)) {
                                throw new RemoteException(error.value);
                            }
                            ;

                            // All three sets are cleared here, including caLst, whose lines belong
                            // to the finished class.
                            rHead.clear();
                            rHead.post();
                            prodLst.clear();
                            prodLst.post();
                            caLst.clear();
                            caLst.post();

                            psm = 0;

                        }
                        ;
                        // Prices and rate on the head come from the first row of the class group;
                        // refresh gives every row of a class the same prices, since they come from
                        // the caller's row.
                        Record r = rHead.append();

                        r.getField("SBV_TYPE").setString(sbvType);
                        r.getField("IS_MEMO").setString(isMemo);
                        r.getField("SBV_FORM").setString(sbvForm);
                        r.getField("SB_TYPE").setString(sbType);
                        r.getField("PROD_CLS_ID").setNumber(cProd);
                        r.getField("ORG_UNIT_PRICE").setNumber(indexList[i].getField(
                            "ORG_UNIT_PRICE").getNumber());
                        r.getField("ORG_DISC_RATE").setNumber(BigDecimal.ONE);
                        r.getField("CUR_UNIT_PRICE").setNumber(indexList[i].getField(
                            "CUR_UNIT_PRICE").getNumber());
                        r.getField("CUR_DISC_RATE").setNumber(indexList[i].getField(
                            "DISC_RATE").getNumber());
                        rHead.post();

                    }

                    //根据该客户来找到该同方帐，然后记下item
                    CompanyHome unitWaiter = WaiterFactory.getWaiter(CompanyHome.class);
                    Vh.value = new RecordSet();
                    // The customer changes on every row in this form, so the company and account
                    // lookups run per row instead of once per voucher.
                    if (!unitWaiter.get(indexList[i].getField("VENDEE_ID").
                                        getNumber(), Vh, error)) {
                        throw new Exception(error.value);
                    }
                    ;

                    RecordField rr = ( (RecordSet) Vh.value).getRecord(0).
                        getField(
                            "FSCL_UNIT_ID");
                    BigDecimal fsclUnitId = null;
                    if (rr.isNull()) {
                        fsclUnitId = ownerId;
                    } else {
                        fsclUnitId = rr.getNumber();
                    }

                    CurrentAccountHome caWaiter = WaiterFactory.getWaiter(CurrentAccountHome.class);

                    if (!caWaiter.getByUnit(ownerId, fsclUnitId, null, Vh,
                                            error)) {
                        throw new Exception(error.value);
                    }
                    ;
                    RecordSet lst = (RecordSet) Vh.value;
                    if (lst.getRecord(0).getField("CA_ID").isNull()) {
                        throw new Exception(error.value);
                    }
                    ;
                    BigDecimal gCaId = lst.getRecord(0).getField("CA_ID").
                        getNumber();

                    // Each customer becomes a numbered line carrying its account, quantity and
                    // subsidy value.
                    psm += 1;
                    Record r = caLst.append();
                    r.getField("CA_ID").setNumber(gCaId);
                    r.getField("LINE_NUM").setNumber(new BigDecimal(psm));
                    r.getField("SB_QTY").setNumber(indexList[i].getField("SB_QTY").
                                                   getNumber());
                    r.getField("SB_VAL").setNumber(indexList[i].getField("SB_VAL").
                        getNumber());
                }
            }
            // Adds the last voucher, which no key change follows; with no input rows rHead is
            // empty and nothing is added.
            if (rHead.recordCount() > 0) {
                rHead.post();
                RecordSetHelper.saveToDeltaRecordSet(rHead, headDelta);
                prodLst.post();
                RecordSetHelper.saveToDeltaRecordSet(prodLst, prodDelta);
                caLst.post();
                RecordSetHelper.saveToDeltaRecordSet(caLst, caDelta);
                if (!sbvWaiter.add(null,
                                   new DeltaRecordSet[] {headDelta, caDelta,
                                   prodDelta}, keys, errs, error)) {
                    throw new RemoteException(error.value);
                }
                ;
            }


        } catch (Exception e) {

            // Puts the exception's message into error and marks the transaction for rollback
            // before returning false.
            ExceptionFormat.format(e, error);
             TxUnit.setRollback();
             return false;
        } finally {
            // hasPasskey stays true until it is read, so nothing is revoked when getWaiter or the
            // permission check fails.
            if(!hasPasskey){userPa.revokePasskey();}
        }
        // Reached only when every voucher was added without an exception.
        return true;
    }
}
