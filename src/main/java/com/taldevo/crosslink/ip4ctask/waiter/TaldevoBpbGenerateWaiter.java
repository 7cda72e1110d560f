/*
 * Turns incoming interface data into batch point adjustment bills in two stages. receive takes a
 * master and a detail record set and checks their unit, customer and card codes. It then has its
 * helper queue one TaskEntity per master row, keyed by that row's ID. execute later reloads the
 * stored rows by that ID and fills the bill structure that BatchPointAdjustmentBillHome supplies.
 * It adds and confirms the bill, and checks or executes it depending on PROGRESS, with the session
 * owner and user swapped for the duration. Any exception in either stage is logged, formatted into
 * the message holder, marks the transaction for rollback and returns false.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.crosslink.ip4c.common.utils.Ip4cReceiveHelper;
import com.crosslink.ip4c.common.utils.LogHelper;
import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.utils.econnect.RecordUtils;
import com.crosslink.ip4c.utils.exception.RecordNotFindException;
import com.crosslink.ip4c.utils.waiter.GetIdUtils;
import com.crosslink.ip4c.utils.waiter.Utils;
import com.crosslink.ip4c.utils.waiter.ValidateUtils;
import com.jalratro.crosslink.customer.point.homeintf.BatchPointAdjustmentBillHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoBpbGenerateHome;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaldevoBpbGenerateWaiter implements TaldevoBpbGenerateHome {

    private static final Logger log = LoggerFactory.getLogger(TaldevoBpbGenerateWaiter.class);

    private static final String TABLE_NAME_MASTER = "TALDEVO_BPB_GENERATE";
    private static final String TABLE_NAME_DTL = "TALDEVO_BPB_GENERATE_DTL";
    /**
     * Passed to the receive helper as the reference-id column, alongside the two table names.
     */
    private static final String REF_NUM_ID = "TALDEVO_BPB_GENERATE_ID";

    public boolean receive(Object data, VariantHolder<Object> taskData, VariantHolder<String> errMsg) throws RemoteException {
        try {
            Ip4cReceiveHelper receiveHelper = new Ip4cReceiveHelper() {
                @Override
                protected void validate() throws Exception {

                    // Index 0 is the master set and 1 the detail set, matching the order of the
                    // table-name array passed to execute at the end of receive.
                    RecordSet masterDs = recordSets[0];
                    RecordSet dtlDs = recordSets[1];

                    // 验证组织代码
                    String unitCode = masterDs.getRecord(0).getField("UNIT_CODE").getString();
                    // The returned id is discarded; the call serves only as the unit-code check,
                    // and only the first master record's code is checked.
                    GetIdUtils.getUnitId(st, unitCode, "");
                    if (dtlDs.recordCount() > 0) {
                        for (int i = 0; i < dtlDs.recordCount(); i++) {
                            // 验证客户
                            String custCode = dtlDs.getRecord(i).getField("CUST_CODE").getString();
                            GetIdUtils.getCustId(st, custCode, "");

                            //验证卡号
                            String cardNum = dtlDs.getRecord(i).getField("CARD_NUM").getString();
                            // The card number is optional: null or empty skips the existence
                            // check, while every detail row's customer code is always checked.
                            if (cardNum != null && cardNum.length() > 0) {
                                ValidateUtils.cardNumExists(st, cardNum, "");
                            }
                        }
                    }
                }

                @Override
                protected void getTask() throws Exception {

                    RecordSet masterDs = recordSets[0];

                    // One task per master row; an empty master set yields an empty task array.
                    taskEntities = new TaskEntity[masterDs.recordCount()];

                    for (int i = 0; i < masterDs.recordCount(); i++) {
                        Record record = masterDs.getRecord(i);
                        taskEntities[i] = new TaskEntity();
                        TaskEntity taskEntity = taskEntities[i];
                        taskEntity.setTypeCode("TALDEVO_BPB_GEN");
                        // The master ID travels as the external document number; execute reads it
                        // back to reload both staged tables.
                        taskEntity.setExtDocNum(record.getField("ID").getNumber());
                        taskEntity.setRemarks(String.format("组织代码[%s]清单编号[%s]", record.getField("UNIT_CODE").getString(), record.getField("BPB_NUM").getString()));
                    }
                }
            };
            receiveHelper.execute((Object[]) data, new String[]{TABLE_NAME_MASTER, TABLE_NAME_DTL}, REF_NUM_ID, taskData);
            return true;
        } catch (Exception e) {
            log.error("receive", e);
            ExceptionFormat.format(e, errMsg);
            // Rolling back discards anything the helper wrote before the failure.
            TxUnit.setRollback();
            return false;
        }
    }

    @Override
    public boolean execute(Object key, VariantHolder<String> msg) throws RemoteException {
        try {
            // The key is expected to be a TaskEntity built in getTask; any other type fails the
            // cast and is reported through the catch below.
            TaskEntity taskEntity = (TaskEntity) key;
            BigDecimal id = taskEntity.getExtDocNum();

            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            RecordSet masterDs = Utils.loadTempTable(st, TABLE_NAME_MASTER, id);
            // A missing master row raises RecordNotFindException, which the outer catch turns into
            // a false result with a message.
            if (masterDs.recordCount() == 0) {
                throw new RecordNotFindException(TABLE_NAME_MASTER, id.toString());
            }

            // The detail set may be empty, in which case the bill is built with no detail lines.
            RecordSet dtlDs = Utils.loadTempTable(st, TABLE_NAME_DTL, id);

            // 获得API结构
            BatchPointAdjustmentBillHome batchPointAdjustmentBillHome = WaiterFactory.getWaiter(BatchPointAdjustmentBillHome.class);
            VariantHolder<Object> bpbData = new VariantHolder<>();
            VariantHolder<String> errMsg = new VariantHolder<>();
            if (!batchPointAdjustmentBillHome.getStructure(bpbData, errMsg)) {
                throw new Exception(errMsg.value);
            }
            // getStructure returns an array of record sets: the first is the bill header and the
            // second its detail lines.
            RecordSet bpbDs = ((RecordSet[]) bpbData.value)[0];
            RecordSet bpbDtlDs = ((RecordSet[]) bpbData.value)[1];

            // 主表字段赋值
            Record masterRecord = masterDs.getRecord(0);
            String unitCode = masterRecord.getField("UNIT_CODE").getString();
            String progress = masterRecord.getField("PROGRESS").getString();
            // unitId is later registered as the session OWNER_ID while the bill is created.
            BigDecimal unitId = GetIdUtils.getUnitId(st, unitCode, "");

            Record record = bpbDs.append();
            // Copies the staged master row into a new bill header, passing the OP_TIME/PROGRESS
            // and DOC_DATE/FSCL_DATE name lists that copyRecord takes.
            RecordUtils.copyRecord(masterRecord, record, null,
                    new String[]{"OP_TIME", "PROGRESS"},
                    new String[]{"DOC_DATE", "FSCL_DATE"});
            record.post();

            // 循环明细表
            st.prepare("SELECT A.CUST_ID, A.OWNER_ID FROM (CUST A INNER JOIN SYS_PRSNL B ON (A.CUST_ID = B.PRSNL_ID)) WHERE B.PRSNL_CODE = :CUST_CODE");
            for (int i = 0; i < dtlDs.recordCount(); i++) {
                // 字段赋值
                record = bpbDtlDs.append();
                RecordUtils.copyRecord(dtlDs.getRecord(i), record, null, null, null);
                // 特殊字段处理
                // 顾客ID
                st.setString("CUST_CODE", dtlDs.getRecord(i).getField("CUST_CODE").getString());
                ResultSet rs = st.executeQuery();
                // A code that passed validation in receive may no longer resolve here; a missing
                // row fails the whole task with the code in the message.
                if (!rs.next()) {
                    throw new Exception(String.format("顾客编码[%s]不存在", dtlDs.getRecord(i).getField("CUST_CODE").getString()));
                }
                // Only the first matching row is read.
                record.getField("CUST_ID").setNumber(rs.getBigDecimal("CUST_ID"));
                // 顾客所有者ID
                record.getField("CUST_OWNER_ID").setNumber(rs.getBigDecimal("OWNER_ID"));
                // The result set is closed before the next iteration re-executes the same
                // statement.
                rs.close();
                record.post();
            }

            // 创建单据
            DeltaRecordSet[] bpbDelta = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet()};
            RecordSetHelper.saveToDeltaRecordSet(bpbDs, bpbDelta[0]);
            RecordSetHelper.saveToDeltaRecordSet(bpbDtlDs, bpbDelta[1]);

            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
            // Remembered so that the finally block revokes the passkey only if this call granted
            // it.
            boolean hasPasskey = sysUserPa.hasPasskey();
            // The previous owner and user are saved so the finally block can restore the session
            // context after the bill calls.
            BigDecimal oldOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            BigDecimal oldUserId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
            // The bill is created under a fixed interface user, looked up by code.
            BigDecimal intfUserId = GetIdUtils.getUserId(st, "TALDEVO_INTF_USER", null);

            try {
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
                WaiterFactory.getSession().getContext().registerTopic("USER_ID", intfUserId);

                // 开通通密
                sysUserPa.grantPasskey();

                VariantHolder<Object> newKey = new VariantHolder<>();
                VariantHolder<Object> dataBackfill = new VariantHolder<>();
                // add creates the bill from the deltas and fills newKey, which confirm, check and
                // execute all use.
                if (!batchPointAdjustmentBillHome.add(null, bpbDelta, newKey, dataBackfill, errMsg)) {
                    throw new Exception(errMsg.value);
                }
                if (!batchPointAdjustmentBillHome.confirm(newKey.value, null, errMsg)) {
                    throw new Exception(errMsg.value);
                }
                // PROGRESS selects how far the bill advances: "CK" gives confirm then check, "EX"
                // gives confirm, check and execute, and any other value stops after confirm.
                if ("CK".equals(progress)) {
                    if (!batchPointAdjustmentBillHome.check(newKey.value, null, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                }
                if ("EX".equals(progress)) {
                    if (!batchPointAdjustmentBillHome.check(newKey.value, null, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                    if (!batchPointAdjustmentBillHome.execute(newKey.value, null, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                }

                // The second element of the returned key array is the new bill number; for unit
                // U01 and number B001 the message reads 生成积分调整清单[U01,B001].
                String bpbNum = (String) ((Object[]) newKey.value)[1];
                msg.value = String.format("生成积分调整清单[%s,%s]", unitCode, bpbNum);
                // 关联单据
                LogHelper.registerDoc(msg.value, "BPB", unitId, bpbNum, taskEntity);
                log.info(msg.value);
            } finally {
                // The passkey and the session topics are restored whether bill creation succeeds
                // or throws.
                if (!hasPasskey) {
                    sysUserPa.revokePasskey();
                }
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", oldOwnerId);
                WaiterFactory.getSession().getContext().registerTopic("USER_ID", oldUserId);
            }
            st.close();
            return true;
        } catch (Exception e) {
            // Any failure, including one raised inside the inner try, marks the transaction for
            // rollback so the partly created bill is discarded.
            log.error("execute", e);
            ExceptionFormat.format(e, msg);
            TxUnit.setRollback();
            return false;
        }
    }
}
