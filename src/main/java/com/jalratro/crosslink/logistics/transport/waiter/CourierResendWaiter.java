/*
 * Reissues a courier receipt. After a permission check, a consigned receipt is unconsigned, and
 * the receipt is then unpacked and abolished. Its detail lines are read back, and a new receipt is
 * built from caller-supplied header data, marked as a reissue that points to the original. The new
 * receipt is added, confirmed, checked, packed and optionally consigned through
 * CourierReceiptHome, all while the user's passkey is temporarily granted. Any failure is reported
 * through exceptionMessage, with the transaction marked for rollback.
 */
package com.jalratro.crosslink.logistics.transport.waiter;

import com.jalratro.crosslink.logistics.transport.homeintf.CourierReceiptHome;
import com.jalratro.crosslink.logistics.transport.homeintf.CourierResendHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class CourierResendWaiter implements CourierResendHome {
    /**
     * key is the original receipt number, and parameter is a HashMap with AUTO_CONSIGN.
     * newRecordSet is a RecordSet whose first record supplies the new header, and returnedKey
     * receives the key of the created receipt.
     */
    public boolean resend(Object key, Object parameter, Object newRecordSet,
            VariantHolder<Object> returnedKey,
            VariantHolder<String> exceptionMessage) {
        try {
            AttributeJudger.checkEnabled("LOGISTICS.SCATTERED-ORDER");

            String crrNum = (String) key;
            String autoConsign = (String) ((HashMap) parameter).get("AUTO_CONSIGN");

            NamedStatement nst =
                    new NamedStatement(TxUnit.getConnection());

            //校验补发权限
            SysUserPaHome userPaHome =
                    WaiterFactory.getWaiter(SysUserPaHome.class);

            // The current user must hold the COURIER_RESEND permission before any receipt is
            // changed.
            if (!userPaHome.validate(null, "COURIER_RESEND", Global.UNKNOWN_ID,
                        exceptionMessage)) {
                throw new Exception(exceptionMessage.value);
            } else {
                ;
            }

            //获取CrrWaiter实例
            CourierReceiptHome crrWaiter =
                    WaiterFactory.getWaiter(CourierReceiptHome.class);

            //检查发货单进度
            nst.prepare("SELECT PROGRESS FROM CRR WHERE CRR_NUM = :CRR_NUM");
            nst.setString("CRR_NUM", crrNum);

            ResultSet rs = nst.executeQuery();
            rs.next();

            String progress = rs.getString("PROGRESS");
            rs.close();

            // Only receipts in progress CS or PK may be reissued; any other progress raises
            // MSG_DOC_IS_NOT_VALID, naming the CRR caption and the receipt number.
            if (!(progress.equals("CS")) && !(progress.equals("PK"))) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                            "MSG_DOC_IS_NOT_VALID"),
                        DataModel.getDefault().getCaption("CRR"), crrNum));
            } else {
                ;
            }

            //获取用户获准状态
            boolean isPassKeyGranted = userPaHome.hasPasskey();

            try {
                //重新获准
                userPaHome.grantPasskey();

                //取消发运
                if (progress.equals("CS")) {
                    // Only a CS receipt goes through unconsign; a PK receipt goes straight on to
                    // unpack and then abolish.
                    if (!crrWaiter.unconsign(key, null, exceptionMessage)) {
                        throw new Exception(exceptionMessage.value);
                    } else {
                        ;
                    }
                } else {
                    ;
                }

                //取消包装
                if (!crrWaiter.unpack(key, null, exceptionMessage)) {
                    throw new Exception(exceptionMessage.value);
                } else {
                    ;
                }

                //作废发货信息
                if (!crrWaiter.abolish(key, null, exceptionMessage)) {
                    throw new Exception(exceptionMessage.value);
                } else {
                    ;
                }

                //获取发货信息和明细信息
                VariantHolder<Object> returned = new VariantHolder<Object>();
                // The abolished receipt is read back so its record format and detail lines can be
                // reused for the new receipt.
                returned.value = new RecordSet[] {
                        new RecordSet(), new RecordSet()
                    };

                if (!crrWaiter.get(key, returned, exceptionMessage)) {
                    throw new Exception(exceptionMessage.value);
                } else {
                    ;
                }

                RecordSet crrRecordSet = ((RecordSet[]) returned.value)[0];
                RecordSet crrDocDtlRecordSet =
                        ((RecordSet[]) returned.value)[1];
                RecordFormat recordSetFormat = crrRecordSet.getFormat();

                //封装CRR数据集
                RecordSet newRecordSetClone = new RecordSet(recordSetFormat);
                RecordSet parameterRecordSetClone = (RecordSet) newRecordSet;
                // Copies the caller's first record into a set with the stored CRR format and
                // clears CRR_NUM. It resets the new receipt to PG, not effective, not suspended
                // and not cancelled, and marks IS_REV with ORG_CRR_NUM pointing to the original.
                Record crrRecord = newRecordSetClone.append();
                crrRecord.copyFrom(parameterRecordSetClone.getRecord(0), null);
                crrRecord.getField("CRR_NUM").setString(null);
                crrRecord.getField("EFFECTIVE").setString("F");
                crrRecord.getField("PROGRESS").setString("PG");
                crrRecord.getField("SUSPENDED").setString("F");
                crrRecord.getField("CANCELLED").setString("F");
                crrRecord.getField("IS_REV").setString("T");
                crrRecord.getField("ORG_CRR_NUM").setString(crrNum);
                crrRecord.post();

                DeltaRecordSet[] deltaRecordSets = new DeltaRecordSet[] {
                        new DeltaRecordSet(), new DeltaRecordSet()
                    };
                RecordSetHelper.saveToDeltaRecordSet(newRecordSetClone,
                    deltaRecordSets[0]);

                //封装CRR_DOC数据集
                RecordSet crrDocDtlRecordSetClone =
                        (RecordSet) crrDocDtlRecordSet.clone();
                // Each cloned detail line is appended to a fresh delta set, so the new receipt
                // carries the same detail lines as the original.
                deltaRecordSets[1] = new DeltaRecordSet(crrDocDtlRecordSetClone.getFormat());

                for (int i = 0; i < crrDocDtlRecordSetClone.recordCount();
                        i++) {
                    deltaRecordSets[1].append(i, 1,
                        (Record) crrDocDtlRecordSetClone.getRecord(i).clone(),
                        null);
                }

                //Create
                if (!crrWaiter.add(null, deltaRecordSets, returnedKey, null,
                            exceptionMessage)
                        || !crrWaiter.confirm(returnedKey.value, null,
                            exceptionMessage)
                        || !crrWaiter.check(returnedKey.value, null,
                            exceptionMessage)
                        || !crrWaiter.pack(returnedKey.value, null,
                            exceptionMessage)) {
                    // Reached when add, confirm, check or pack returns false; every call after add
                    // uses the key that add placed in returnedKey.
                    throw new Exception(exceptionMessage.value);
                } else {
                    ;
                }

                //自动发运
                boolean isAutoConsign = BoolStr.getBoolean(autoConsign);

                // Consigning the new receipt happens only when BoolStr reads AUTO_CONSIGN as true.
                if (isAutoConsign) {
                    if (!crrWaiter.consign(returnedKey.value, null, exceptionMessage)) {
                        throw new Exception(exceptionMessage.value);
                    } else {
                        ;
                    }
                } else {
                    ;
                }
            } finally {
                //还原用户获准状态
                if (!isPassKeyGranted) {
                    // Revokes only a passkey that this method granted, so a user who already held
                    // one keeps it.
                    userPaHome.revokePasskey();
                } else {
                    ;
                }
            }

            nst.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, exceptionMessage);

            TxUnit.setRollback();

            return false;
        }
    }
}
