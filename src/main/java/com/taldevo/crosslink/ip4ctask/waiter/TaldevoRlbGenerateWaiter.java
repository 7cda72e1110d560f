/*
 * Turns incoming retail receipt data into staged tasks and later into real retail bills. receive
 * hands the master, detail and payment record sets to Ip4cReceiveHelper, whose overrides check the
 * first receipt's codes and whether it already exists, and create one task per master row. execute
 * takes one of those tasks, reloads its staged rows by the task's external document number,
 * resolves codes to ids and fills a bill structure obtained from RetailBillHome. It then calls
 * RetailBillHome.add under a temporarily switched session owner and user with a passkey granted,
 * and restores the session afterwards. On any exception, both methods log, format the message into
 * the caller's holder, mark the transaction for rollback and return false.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.crosslink.ip4c.common.utils.Ip4cReceiveHelper;
import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.utils.econnect.RecordUtils;
import com.crosslink.ip4c.utils.exception.RecordNotFindException;
import com.crosslink.ip4c.utils.waiter.GetIdUtils;
import com.crosslink.ip4c.utils.waiter.Utils;
import com.jalratro.crosslink.retail.counter.homeintf.RetailBillHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoRlbGenerateHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaldevoRlbGenerateWaiter implements TaldevoRlbGenerateHome {
    private static final Logger log = LoggerFactory.getLogger(TaldevoRlbGenerateWaiter.class);
    /**
     * Staging table names, passed to the receive helper in master, detail, payment order and read
     * back in that order by execute.
     */
    private static final String TABLE_NAME_MASTER = "TALDEVO_RLB_GENERATE";
    private static final String TABLE_NAME_DTL = "TALDEVO_RLB_GENERATE_DTL";
    private static final String TABLE_NAME_PAY ="TALDEVO_RLB_GENERATE_PAY";
    private static final String REF_NUM_ID = "TALDEVO_RLB_GENERATE_ID";

    @Override
    public boolean receive(Object data, VariantHolder<Object> taskData, VariantHolder<String> errMsg) throws RemoteException {
        try {
            Ip4cReceiveHelper receiveHelper = new Ip4cReceiveHelper() {
                @Override
                protected void validate() throws Exception {
                    // Only the first master record is checked here, even though getTask makes a
                    // task for every master record.
                    RecordSet masterDs = recordSets[0];
                    RecordSet dtlDs = recordSets[1];
                    RecordSet payDs = recordSets[2];
                    String shopCode = masterDs.getRecord(0).getField("SHOP_CODE").getString();
                    String unitCode = masterDs.getRecord(0).getField("UNIT_CODE").getString();
                    String counterCode = masterDs.getRecord(0).getField("COUNTER_CODE").getString();
                    String rlbNum = masterDs.getRecord(0).getField("RLB_NUM").getString();
                    // The unit and counter lookups below discard their results; only the shop id
                    // is used, for the duplicate query.
                    BigDecimal shopId = GetIdUtils.getShopId(st, shopCode, "");
                    if (!(unitCode == null) && unitCode.length() > 0) {
                        GetIdUtils.getUnitId(st, unitCode, "");
                    }
                    if (!(counterCode == null) && counterCode.length() > 0) {
                        GetIdUtils.getShopId(st, counterCode, "");
                    }
                    // A receipt number must be new for its shop: any existing RLB row with the
                    // same SHOP_ID and RLB_NUM rejects the whole batch.
                    st.prepare("SELECT * FROM RLB WHERE SHOP_ID = :SHOP_ID AND RLB_NUM = :RLB_NUM");
                    st.setBigDecimal("SHOP_ID", shopId);
                    st.setString("RLB_NUM", rlbNum);
                    ResultSet rs = st.executeQuery();
                    boolean find = rs.next();
                    rs.close();
                    if (find) {
                        throw new Exception(String.format("小票编码[%s,%s]已存在", shopCode, rlbNum));
                    }
                    //明细
                    if (dtlDs.recordCount() > 0) {
                        for (int i = 0; i < dtlDs.recordCount(); i++) {

                            String prodCode = dtlDs.getRecord(i).getField("PROD_CODE").getString();

                            GetIdUtils.getProdId(st, prodCode, "");
                        }
                    }
                    if (payDs.recordCount() > 0) {
                        for (int i = 0; i < payDs.recordCount(); i++) {

                            String payMode = payDs.getRecord(i).getField("PAY_MODE_CODE").getString();

                            GetIdUtils.getPayModeId(st, payMode, "");
                        }
                    }
                }
                @Override
                protected void getTask() throws Exception {
                    RecordSet masterDs = recordSets[0];
                    // One task per master row; its external document number is the row's ID, which
                    // execute later uses to load all three staging tables.
                    taskEntities = new TaskEntity[masterDs.recordCount()];
                    for (int i = 0; i < masterDs.recordCount(); i++) {
                        Record record = masterDs.getRecord(i);
                        taskEntities[i] = new TaskEntity();
                        TaskEntity taskEntity = taskEntities[i];
                        taskEntity.setTypeCode("TALDEVO_RLB_GEN");
                        taskEntity.setExtDocNum(record.getField("ID").getNumber());
                        // TTL_QTY goes through intValue, so a fractional quantity is truncated in
                        // the remark, for example 3.7 shows as 3.
                        taskEntity.setRemarks(String.format("门店代码[%s]小票号码[%s]总数量[%d]",
                                record.getField("SHOP_CODE").getString(),
                                record.getField("RLB_NUM").getString(),
                                record.getField("TTL_QTY").getNumber().intValue()));
                    }
                }
            };
            receiveHelper.execute((Object[]) data, new String[]{TABLE_NAME_MASTER, TABLE_NAME_DTL, TABLE_NAME_PAY}, REF_NUM_ID, taskData);
            return true;
        } catch (Exception e) {
            log.error("receive", e);
            // The formatted message goes to errMsg for the caller, and the rollback flag undoes
            // the staging writes made in this transaction.
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    @Override
    public boolean execute(Object key, VariantHolder<String> msg) throws RemoteException {
        try {
            TaskEntity taskEntity = (TaskEntity) key;
            BigDecimal id = taskEntity.getExtDocNum();
            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            //加载主表数据
            RecordSet masterDs = Utils.loadTempTable(st, TABLE_NAME_MASTER, id);
            // A missing master row is an error, while the detail and payment sets may be empty and
            // then produce a bill with no lines.
            if (masterDs.recordCount() == 0) {
                throw new RecordNotFindException(TABLE_NAME_MASTER, id.toString());
            }
            //加载明细表数据
            RecordSet dtlDs = Utils.loadTempTable(st, TABLE_NAME_DTL, id);
            RecordSet payDs = Utils.loadTempTable(st, TABLE_NAME_PAY, id);
            //小票单据
            RetailBillHome retailBillHome = WaiterFactory.getWaiter(RetailBillHome.class);
            // Three empty transient sets are filled by getStructure with the bill's master, detail
            // and payment layouts; the same index order is kept through the delta array and the
            // add call.
            VariantHolder<Object> rlbData = new VariantHolder<Object>(new RecordSet[] {new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet()});
            VariantHolder<String> errMsg = new VariantHolder<String>();
            if (!retailBillHome.getStructure(rlbData, errMsg)) {
                throw new Exception(errMsg.value);
            }
            RecordSet rlbDs = ((RecordSet[]) rlbData.value)[0];
            RecordSet rlbDtlDs = ((RecordSet[]) rlbData.value)[1];
            RecordSet rlbPayDs = ((RecordSet[]) rlbData.value)[2];

            // Only the first staged master record becomes a bill.
            Record masterRecord = masterDs.getRecord(0);
            String shopCode = masterRecord.getField("SHOP_CODE").getString();
            String unitCode = masterRecord.getField("UNIT_CODE").getString();
            String rlbNum = masterRecord.getField("RLB_NUM").getString();
            String custCode = masterRecord.getField("CUST_CODE").getString();
            BigDecimal shopId = GetIdUtils.getShopId(st, shopCode, "");
            BigDecimal unitId = null;
            // Without a unit code, the unit falls back to the shop's owner id; this unitId also
            // becomes the session OWNER_ID during add.
            if (!(unitCode == null) && unitCode.length() > 0) {
                unitId = GetIdUtils.getUnitId(st, unitCode, "");
            } else {
                unitId = GetIdUtils.getShopOwnerId(st, shopCode, "");
            }
            BigDecimal custId = null;
            BigDecimal custOwnerId = null;
            if(!(custCode == null) && custCode.length() > 0){
                // The customer code is matched against the personnel number in SYS_PRSNL_OWNER,
                // joined to CUST on id and owner, and the first matching row supplies both CUST_ID
                // and CUST_OWNER_ID.
                st.prepare("SELECT A.PRSNL_ID, A.OWNER_ID FROM (SYS_PRSNL_OWNER A INNER JOIN CUST B ON (A.PRSNL_ID = B.CUST_ID AND A.OWNER_ID = B.OWNER_ID))" +
                        "WHERE A.PRSNL_NUM = :PRSNL_NUM ");
                st.setString("PRSNL_NUM",custCode);
                ResultSet rs = st.executeQuery();
                // The result set is closed before throwing so the failed lookup does not leave it
                // open.
                if(!rs.next()){
                    rs.close();
                    throw new Exception(String.format("顾客编码[%s]不正确",custCode));
                }
                custId = rs.getBigDecimal("PRSNL_ID");
                custOwnerId = rs.getBigDecimal("OWNER_ID");
                rs.close();
            }
            Record record = rlbDs.append();
            RecordUtils.copyRecord(masterRecord,record,null,
                    new String[]{"DOC_DATE","FSCL_DATE","OP_TIME"},  null);
            record.getField("SHOP_ID").setNumber(shopId);
            record.getField("UNIT_ID").setNumber(unitId);
            record.getField("RLB_NUM").setString(rlbNum);
            // An empty DOC_DATE string means the current date is used; otherwise it is parsed as
            // yyyy-MM-dd, and a ParseException on other formats fails the task through the catch
            // below.
            if(masterRecord.getField("DOC_DATE").getString().length() == 0){
                record.getField("DOC_DATE").setDate(new Date());
            }else{
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                record.getField("DOC_DATE").setDate(sdf.parse(masterRecord.getField("DOC_DATE").getString()));
            }
            record.getField("APV_REQD").setString("F");
            // With no customer code, custId and custOwnerId stay null and are written as such.
            record.getField("CUST_ID").setNumber(custId);
            record.getField("CUST_OWNER_ID").setNumber(custOwnerId);
            record.post();
            //dtl
            for (int i = 0; i < dtlDs.recordCount(); i++) {
                 record = rlbDtlDs.append();
                RecordUtils.copyRecord(dtlDs.getRecord(i), record, null, null, null);
                // getProdId returns an array here and only its first element is used as PROD_ID.
                record.getField("PROD_ID").setNumber(GetIdUtils.getProdId(st, dtlDs.getRecord(i).getField("PROD_CODE").getString(), "")[0]);
                // The ORG_ fields start equal to the copied unit price, discount rate and final
                // price, so the bill begins with no change from its original values.
                record.getField("ORG_UNIT_PRICE").setNumber(record.getField("UNIT_PRICE").getNumber());
                record.getField("ORG_DISC_RATE").setNumber(record.getField("DISC_RATE").getNumber());
                record.getField("ORG_FNL_PRICE").setNumber(record.getField("FNL_PRICE").getNumber());
                record.getField("GROUP_ID").setNumber(BigDecimal.ZERO);
                record.post();
            }
            //pay
            for (int i = 0; i < payDs.recordCount(); i++) {
                record = rlbPayDs.append();
                RecordUtils.copyRecord(payDs.getRecord(i), record, null, null, null);
                record.getField("PAY_MODE_ID").setNumber(GetIdUtils.getPayModeId(st, payDs.getRecord(i).getField("PAY_MODE_CODE").getString(), ""));
                record.post();
            }
            // The deltas are built only after every record has been posted, so they contain the
            // appended master, detail and payment rows for add.
            DeltaRecordSet[] rlbDelta = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
            RecordSetHelper.saveToDeltaRecordSet(rlbDs, rlbDelta[0]);
            RecordSetHelper.saveToDeltaRecordSet(rlbDtlDs, rlbDelta[1]);
            RecordSetHelper.saveToDeltaRecordSet(rlbPayDs, rlbDelta[2]);

            // 尝试启用防串号措施
            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
            // Whether the passkey was already held is recorded before granting it, so the finally
            // block revokes only a passkey that this call granted.
            boolean hasPasskey = sysUserPa.hasPasskey();

            // 切换到权利机构中用户上下文

            BigDecimal oldOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            BigDecimal oldUserId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
            // The bill is added on behalf of the interface user found by its code, not the
            // session's current user.
            BigDecimal intfUserId = GetIdUtils.getUserId(st, "TALDEVO_INTF_USER", null);

            // The finally block restores the session context and passkey state whether add
            // succeeds or throws.
            try {
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
                WaiterFactory.getSession().getContext().registerTopic("USER_ID", intfUserId);

                sysUserPa.grantPasskey();

                // add fills newKey and backFill, but neither is read afterwards.
                VariantHolder<Object> backFill = new VariantHolder<Object>();
                VariantHolder<Object> newKey = new VariantHolder<Object>();

                // 调用小票单据方法新增小票
                if (!retailBillHome.add(new Object[]{shopId, rlbNum}, rlbDelta, newKey, backFill, errMsg))
                    throw new Exception(errMsg.value);
            } finally {
                if (!hasPasskey)
                    sysUserPa.revokePasskey();
                // 还原当前机构用户上下文
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", oldOwnerId);
                WaiterFactory.getSession().getContext().registerTopic("USER_ID", oldUserId);
            }

            // The success message and true are returned only after add succeeds and the context
            // has been restored.
            msg.value = "成功";
            st.close();
            return true;
        } catch(Exception e){
            log.error("execute", e);
            ExceptionFormat.format(e, msg);
            // Rolling back also undoes any bill rows written by add in this transaction.
            TxUnit.setRollback();
            return false;
        }
    }
}
