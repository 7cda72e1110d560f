/*
 * Loads a courier receipt with its stock-bill detail rows and unique-id rows, and saves the
 * results of packing it. fetch fills a three-slot RecordSet array: slot 0 comes from
 * CourierReceiptHome.get, and slots 1 and 2 come from joins of CRR, CRR_DOC, STB_DOC_DTL or
 * STB_DOC_UID, and STB. pack takes three matching DeltaRecordSets and writes recheck and unique-id
 * quantities. It can verify that those quantities agree, then copies freight fields onto the
 * receipt and calls modify, confirm, check, pack and optionally consign while a passkey is
 * granted. Both methods use TxUnit's connection; on any exception they fill exceptionMessage, mark
 * rollback and return false.
 */
package com.jalratro.crosslink.logistics.transport.waiter;

import com.jalratro.crosslink.logistics.transport.homeintf.CourierPackHome;
import com.jalratro.crosslink.logistics.transport.homeintf.CourierReceiptHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class CourierPackWaiter implements CourierPackHome {
    /**
     * Messages come from the Res bundle in this class's own package; here only the
     * quantity-mismatch message is read from it.
     */
    private static final ResourceBundle resourceBundle =
            ResourceBundle.getBundle(CourierPackWaiter.class.getPackage()
                    .getName() + ".Res");

    /**
     * Fills returned.value with the receipt, its detail rows and its unique-id rows for the
     * receipt number in key. A caller may supply its own array of three RecordSets, which is
     * filled in place. Returns true on success; otherwise the message is in exceptionMessage and
     * the transaction is marked for rollback.
     */
    public boolean fetch(Object key, VariantHolder<Object> returned,
            VariantHolder<String> exceptionMessage) {
        try {
            // Throws when LOGISTICS.SCATTERED-ORDER is not enabled, and the catch turns that into
            // a false return.
            AttributeJudger.checkEnabled("LOGISTICS.SCATTERED-ORDER");
            // The key must be a String receipt number; any other type fails the cast and ends in
            // the catch.
            String crrNum = (String) key;

            // Only a holder whose value is null gets three fresh TransientRecordSets; an array
            // that is already present is reused as it stands.
            if ((returned != null) && (returned.value == null)) {
                returned.value = new RecordSet[] {
                        new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet()
                    };
            } else {
                ;
            }

            RecordSet crrSet = ((RecordSet[]) returned.value)[0];
            RecordSet crrDocDtlSet = ((RecordSet[]) returned.value)[1];
            RecordSet crrDocUidSet = ((RecordSet[]) returned.value)[2];

            //获取CRR表数据
            CourierReceiptHome home =
                    WaiterFactory.getWaiter(CourierReceiptHome.class);
            // Slot 1 is null, so get is handed only the receipt set to fill; because crrSet is the
            // caller's slot 0, the receipt rows land there directly.
            VariantHolder<Object> crrHolder = new VariantHolder<Object>();
            crrHolder.value = new RecordSet[] { crrSet, null };

            // get reports failure through its return value and exceptionMessage; rethrowing sends
            // control to the catch so rollback is marked.
            if (!home.get(key, crrHolder, exceptionMessage)) {
                throw new Exception(exceptionMessage.value);
            }

            NamedStatement nst =
                    new NamedStatement(TxUnit.getConnection());
            //获取CrrDocDtl表数据
            nst.prepare(
                    "SELECT C.UNIT_ID, C.STB_NUM, C.SRC_DOC_TYPE, C.SRC_DOC_UNIT_ID, C.SRC_DOC_NUM, C.PROD_ID, D.PROD_CODE, E.PROD_NAME, D.COLOR_ID, D.EDITION, D.SPEC_ID, C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.EXPD_QTY, C.QTY, C.VAL, C.TAX, C.PG_QTY, C.CLT_QTY, C.RCK_QTY FROM (((((CRR A INNER JOIN CRR_DOC B ON (A.CRR_NUM = B.CRR_NUM)) LEFT OUTER JOIN STB_DOC_DTL C ON (B.SRC_DOC_TYPE = C.SRC_DOC_TYPE AND B.SRC_DOC_NUM = C.SRC_DOC_NUM)) LEFT OUTER JOIN STB F ON (F.UNIT_ID = C.UNIT_ID AND F.STB_NUM = C.STB_NUM)) LEFT OUTER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) LEFT OUTER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) WHERE A.CRR_NUM = :CRR_NUM AND B.SRC_DOC_TYPE = :SRC_DOC_TYPE AND F.CANCELLED = :CANCELLED");
            // The detail query keeps only CDO source documents whose STB row has CANCELLED = F,
            // and it joins the product code and class name for display.
            nst.setString("CRR_NUM", crrNum);
            nst.setString("SRC_DOC_TYPE", "CDO");
            nst.setString("CANCELLED", "F");

            // A null slot means the caller wants no detail rows, so the prepared query is never
            // executed.
            if (crrDocDtlSet != null) {
                RecordSetHelper.loadFromResultSet(nst.executeQuery(), crrDocDtlSet);
            } else {
                ;
            }

            //获取CrrDocUid表数据
            nst.prepare(
                    "SELECT C.UNIT_ID, C.STB_NUM, C.SRC_DOC_TYPE, C.SRC_DOC_UNIT_ID, C.SRC_DOC_NUM, C.PROD_UID, C.PROD_ID, C.QTY FROM (((CRR A INNER JOIN CRR_DOC B ON (A.CRR_NUM = B.CRR_NUM)) LEFT OUTER JOIN STB_DOC_UID C ON (B.SRC_DOC_TYPE = C.SRC_DOC_TYPE AND B.SRC_DOC_NUM = C.SRC_DOC_NUM)) LEFT OUTER JOIN STB F ON (F.UNIT_ID = C.UNIT_ID AND F.STB_NUM = C.STB_NUM)) WHERE A.CRR_NUM = :CRR_NUM AND B.SRC_DOC_TYPE = :SRC_DOC_TYPE AND F.CANCELLED = :CANCELLED");
            // The statement is reused after a new prepare, so all three parameters must be bound
            // again.
            nst.setString("CRR_NUM", crrNum);
            nst.setString("SRC_DOC_TYPE", "CDO");
            nst.setString("CANCELLED", "F");

            if (crrDocUidSet != null) {
                RecordSetHelper.loadFromResultSet(nst.executeQuery(), crrDocUidSet);
            } else {
                ;
            }

            //返回结果
            return true;
        } catch (Exception e) {
            // Turns the exception into exceptionMessage, then flags the surrounding transaction
            // for rollback so no partial write from this call survives.
            ExceptionFormat.format(e, exceptionMessage);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Saves packing input. key is the receipt number, parameter is a HashMap whose AUTO_CONSIGN
     * string decides consigning, and deltaRecordSetArray holds receipt, detail and unique-id
     * DeltaRecordSets in that order. Only the new image of each record is read.
     */
    public boolean pack(Object key, Object parameter,
            Object deltaRecordSetArray, VariantHolder<String> exceptionMessage) {
        try {
            String crrNum = (String) key;
            String autoConsign = (String) ((HashMap) parameter).get("AUTO_CONSIGN");
            // crrSet must hold at least one record; its first new record supplies the flags,
            // packer, consignor and freight values used below.
            DeltaRecordSet crrSet = ((DeltaRecordSet[]) deltaRecordSetArray)[0];
            DeltaRecordSet crrDocDtlSet = ((DeltaRecordSet[]) deltaRecordSetArray)[1];
            DeltaRecordSet crrDocUidSet = ((DeltaRecordSet[]) deltaRecordSetArray)[2];

            NamedStatement nst =
                    new NamedStatement(TxUnit.getConnection());

            //STB_DOC_DTL
            nst.prepare(
                    "UPDATE STB_DOC_DTL SET RCK_QTY = :RCK_QTY WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM AND PROD_ID = :PROD_ID");

            // Each detail row writes only RCK_QTY, matched on the full key of UNIT_ID, STB_NUM,
            // SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM and PROD_ID; a row with no match changes
            // nothing.
            for (int i = 0; i < crrDocDtlSet.recordCount(); i++) {
                nst.setBigDecimal("RCK_QTY", crrDocDtlSet.getNewRecord(i).getField("RCK_QTY").getNumber());
                nst.setBigDecimal("UNIT_ID", crrDocDtlSet.getNewRecord(i).getField("UNIT_ID").getNumber());
                nst.setString("STB_NUM", crrDocDtlSet.getNewRecord(i).getField("STB_NUM").getString());
                nst.setString("SRC_DOC_TYPE", crrDocDtlSet.getNewRecord(i).getField("SRC_DOC_TYPE")
                                                          .getString());
                nst.setBigDecimal("SRC_DOC_UNIT_ID", crrDocDtlSet.getNewRecord(i).getField("SRC_DOC_UNIT_ID")
                                                                  .getNumber());
                nst.setString("SRC_DOC_NUM", crrDocDtlSet.getNewRecord(i).getField("SRC_DOC_NUM").getString());
                nst.setBigDecimal("PROD_ID", crrDocDtlSet.getNewRecord(i).getField("PROD_ID").getNumber());
                nst.executeUpdate();
            }

            //STB_DOC_UID
            NamedStatement nst2 =
                    new NamedStatement(TxUnit.getConnection());
            // nst2 keeps the insert prepared while nst is prepared again for the update, so each
            // unique-id row can be tried as an update and then, if needed, as an insert.
            nst2.prepare(
                    "INSERT INTO STB_DOC_UID (UNIT_ID, STB_NUM, SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM, PROD_UID, PROD_ID, QTY) VALUES(:UNIT_ID, :STB_NUM, :SRC_DOC_TYPE, :SRC_DOC_UNIT_ID, :SRC_DOC_NUM, :PROD_UID, :PROD_ID, :QTY)");
            nst.prepare(
                    "UPDATE STB_DOC_UID SET QTY = :QTY WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM AND PROD_UID = :PROD_UID AND PROD_ID = :PROD_ID");

            for (int i = 0; i < crrDocUidSet.recordCount(); i++) {
                nst.setBigDecimal("QTY", crrDocUidSet.getNewRecord(i).getField("QTY").getNumber());
                nst.setBigDecimal("UNIT_ID", crrDocUidSet.getNewRecord(i).getField("UNIT_ID").getNumber());
                nst.setString("STB_NUM", crrDocUidSet.getNewRecord(i).getField("STB_NUM").getString());
                nst.setString("SRC_DOC_TYPE", crrDocUidSet.getNewRecord(i).getField("SRC_DOC_TYPE")
                                                          .getString());
                nst.setBigDecimal("SRC_DOC_UNIT_ID", crrDocUidSet.getNewRecord(i).getField("SRC_DOC_UNIT_ID")
                                                                 .getNumber());
                nst.setString("SRC_DOC_NUM", crrDocUidSet.getNewRecord(i).getField("SRC_DOC_NUM").getString());
                nst.setString("PROD_UID", crrDocUidSet.getNewRecord(i).getField("PROD_UID").getString());
                nst.setBigDecimal("PROD_ID", crrDocUidSet.getNewRecord(i).getField("PROD_ID").getNumber());

                // A count of zero means no STB_DOC_UID row has this key yet. For example, a new
                // PROD_UID updates 0 rows and is inserted with its QTY, while an existing one only
                // has its QTY overwritten.
                if (nst.executeUpdate() == 0) {
                    nst2.setBigDecimal("QTY", crrDocUidSet.getNewRecord(i).getField("QTY").getNumber());
                    nst2.setBigDecimal("UNIT_ID", crrDocUidSet.getNewRecord(i).getField("UNIT_ID").getNumber());
                    nst2.setString("STB_NUM", crrDocUidSet.getNewRecord(i).getField("STB_NUM").getString());
                    nst2.setString("SRC_DOC_TYPE", crrDocUidSet.getNewRecord(i).getField("SRC_DOC_TYPE")
                                                                .getString());
                    nst2.setBigDecimal("SRC_DOC_UNIT_ID",
                            crrDocUidSet.getNewRecord(i).getField("SRC_DOC_UNIT_ID").getNumber());
                    nst2.setString("SRC_DOC_NUM",
                            crrDocUidSet.getNewRecord(i).getField("SRC_DOC_NUM").getString());
                    nst2.setString("PROD_UID", crrDocUidSet.getNewRecord(i).getField("PROD_UID").getString());
                    nst2.setBigDecimal("PROD_ID", crrDocUidSet.getNewRecord(i).getField("PROD_ID").getNumber());
                    nst2.executeUpdate();
                } else {
                    ;
                }
            }

            // BoolStr turns the receipt's flag strings into booleans; these three flags decide
            // whether the quantity check below runs.
            boolean clnRckReqd = BoolStr.getBoolean(crrSet.getNewRecord(0)
                                                          .getField("CLN_RCK_REQD")
                                                          .getString());
            boolean warehUidReqd = BoolStr.getBoolean(crrSet.getNewRecord(0)
                                                            .getField("WAREH_UID_REQD")
                                                            .getString());
            boolean docUidReqd = BoolStr.getBoolean(crrSet.getNewRecord(0).getField("DOC_UID_REQD")
                                                          .getString());

            // Packer and consignor ids are read now but written only after the receipt workflow
            // succeeds; a null field leaves that CRR column untouched.
            BigDecimal pckrId = null;

            if (!crrSet.getNewRecord(0).getField("PCKR_ID").isNull()) {
                pckrId = crrSet.getNewRecord(0).getField("PCKR_ID").getNumber();
            } else {
                ;
            }

            BigDecimal cngnrId = null;

            if (!crrSet.getNewRecord(0).getField("CNGNR_ID").isNull()) {
                cngnrId = crrSet.getNewRecord(0).getField("CNGNR_ID").getNumber();
            } else {
                ;
            }

            //CRR_DOC_UID EQUALS
            if (clnRckReqd && (warehUidReqd || docUidReqd)) {
                nst.prepare(
                        "SELECT E.PROD_CODE FROM ((((CRR A INNER JOIN CRR_DOC B ON (A.CRR_NUM = B.CRR_NUM)) LEFT OUTER JOIN STB_DOC_DTL C ON (B.SRC_DOC_TYPE = C.SRC_DOC_TYPE AND B.SRC_DOC_NUM = C.SRC_DOC_NUM)) LEFT OUTER JOIN STB_DOC_UID D ON (C.UNIT_ID = D.UNIT_ID AND C.STB_NUM = D.STB_NUM AND C.SRC_DOC_TYPE = D.SRC_DOC_TYPE AND C.SRC_DOC_UNIT_ID = D.SRC_DOC_UNIT_ID AND C.SRC_DOC_NUM = D.SRC_DOC_NUM AND C.PROD_ID = D.PROD_ID)) LEFT OUTER JOIN PRODUCT E ON (C.PROD_ID = E.PROD_ID)) WHERE A.CRR_NUM = :CRR_NUM AND B.SRC_DOC_TYPE = :SRC_DOC_TYPE AND C.QTY <> D.QTY");
                nst.setString("CRR_NUM", crrNum);
                nst.setString("SRC_DOC_TYPE", "CDO");

                ResultSet rs = nst.executeQuery();

                if (rs.next()) {
                    throw new Exception(MessageFormat.format(resourceBundle.getString(
                                "MSG_PRODUCT_UID_QTY_NOT_EQUAL_DETAIL_QTY"),
                            rs.getString("PROD_CODE")));
                } else {
                    ;
                }

                rs.close();
            } else {
                ;
            }

            //获取CrrDoc表和CrrDocDtl表记录
            CourierReceiptHome crrOperationHome =
                    WaiterFactory.getWaiter(CourierReceiptHome.class);
            // Reloads the stored receipt and its detail lines so the modification starts from the
            // saved state rather than from the caller's delta.
            VariantHolder<Object> crrRecordSetArrayHolder =
                    new VariantHolder<Object>();
            crrRecordSetArrayHolder.value = new RecordSet[] {
                    new RecordSet(), new RecordSet()
                };

            if (!crrOperationHome.get(key, crrRecordSetArrayHolder,
                        exceptionMessage)) {
                throw new Exception(exceptionMessage.value);
            } else {
                ;
            }

            RecordSet crrRecordSet =
                    ((RecordSet[]) crrRecordSetArrayHolder.value)[0];
            RecordSet crrDocDtlRecordSet =
                    ((RecordSet[]) crrRecordSetArrayHolder.value)[1];

            //set value
            com.jalratro.econnect.dataformat.Record crrRecord =
                    crrRecordSet.getRecord(0);

            // FWDR_ID is copied only when supplied, so the stored forwarder is otherwise kept;
            // TRK_NUM, WEIGHT, VOLUME and FREIGHT are always copied.
            if (!crrSet.getNewRecord(0).getField("FWDR_ID").isNull()) {
                crrRecord.getField("FWDR_ID")
                         .setNumber(crrSet.getNewRecord(0).getField("FWDR_ID").getNumber());
            } else {
                ;
            }

            crrRecord.getField("TRK_NUM").setString(crrSet.getNewRecord(0).getField("TRK_NUM").getString());
            crrRecord.getField("WEIGHT").setNumber(crrSet.getNewRecord(0).getField("WEIGHT").getNumber());
            crrRecord.getField("VOLUME").setNumber(crrSet.getNewRecord(0).getField("VOLUME").getNumber());
            crrRecord.getField("FREIGHT").setNumber(crrSet.getNewRecord(0).getField("FREIGHT").getNumber());

            //crr updating
            crrRecord.post();

            // Both sets are converted to DeltaRecordSets because modify takes deltas; the detail
            // set goes through as it was loaded.
            DeltaRecordSet[] deltaRecordSets = new DeltaRecordSet[] {
                    new DeltaRecordSet(), new DeltaRecordSet()
                };
            RecordSetHelper.saveToDeltaRecordSet(crrRecordSet, deltaRecordSets[0]);
            RecordSetHelper.saveToDeltaRecordSet(crrDocDtlRecordSet,
                deltaRecordSets[1]);

            //与工作台交互
            SysUserPaHome userPaHome =
                    WaiterFactory.getWaiter(SysUserPaHome.class);
            // The passkey state is read just before granting, so the finally block can restore
            // exactly what the user held.
            VariantHolder<Object> postedKeyHolder = new VariantHolder<Object>();

            //获取用户获准状态
            boolean isPassKeyGranted = userPaHome.hasPasskey();

            //重新获准
            userPaHome.grantPasskey();

            // modify, confirm, check and pack run in that order and stop at the first false
            // result, whose message is rethrown. The finally block runs even when a step throws,
            // and it revokes the passkey only if the user lacked one beforehand.
            try {
                //更新数据
                if (!crrOperationHome.modify(key, deltaRecordSets,
                            postedKeyHolder, null, exceptionMessage)
                        || !crrOperationHome.confirm(key, null,
                            exceptionMessage)
                        || !crrOperationHome.check(key, null, exceptionMessage)
                        || !crrOperationHome.pack(key, null, exceptionMessage)) {
                    throw new Exception(exceptionMessage.value);
                } else {
                    ;
                }

                // Consigning is done only when BoolStr reads the AUTO_CONSIGN value as true.
                boolean isAutoConsign = BoolStr.getBoolean(autoConsign);

                if (isAutoConsign) {
                    if (!crrOperationHome.consign(crrNum, null,
                                exceptionMessage)) {
                        throw new Exception(exceptionMessage.value);
                    } else {
                        ;
                    }
                } else {
                    ;
                }

                //更新包装人和发货人
                if (pckrId != null) {
                    // The packer and consignor are written straight to CRR after the workflow
                    // calls, in the same transaction.
                    nst.prepare(
                            "UPDATE CRR SET PCKR_ID = :PCKR_ID WHERE CRR_NUM = :CRR_NUM");
                    nst.setBigDecimal("PCKR_ID", pckrId);
                    nst.setString("CRR_NUM", crrNum);
                    nst.executeUpdate();
                } else {
                }

                if (cngnrId != null) {
                    nst.prepare(
                            "UPDATE CRR SET CNGNR_ID = :CNGNR_ID WHERE CRR_NUM = :CRR_NUM");
                    nst.setBigDecimal("CNGNR_ID", cngnrId);
                    nst.setString("CRR_NUM", crrNum);
                    nst.executeUpdate();
                } else {
                }
            } finally {
                //还原用户获准状态
                if (!isPassKeyGranted) {
                    userPaHome.revokePasskey();
                } else {
                    ;
                }
            }

            // Reached only when every write and every workflow step has succeeded.
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, exceptionMessage);

            TxUnit.setRollback();

            return false;
        }
    }
}
