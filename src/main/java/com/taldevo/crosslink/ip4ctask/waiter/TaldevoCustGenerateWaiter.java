/*
 * Turns rows of the TALDEVO_CUST_GENERATE table into customer records. receive validates an
 * incoming batch and creates one TALDEVO_CUST_GEN task per row, storing the row ID and its
 * ACT_TYPE on the task. execute later reloads that row by ID and sends ADD rows to add() and every
 * other value to update(). add() and update() fill the customer record set the same way and call
 * the customer service inside the same session setup. Both entry points log the failure, format it
 * into the caller's holder, mark the transaction for rollback and return false, so a failed row
 * undoes its writes.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.crosslink.ip4c.common.utils.Ip4cReceiveHelper;
import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.utils.econnect.RecordUtils;
import com.crosslink.ip4c.utils.waiter.GetIdUtils;
import com.jalratro.crosslink.customer.document.homeintf.CustomerHome;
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
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoCustGenerateHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Waiter behind TaldevoCustGenerateHome; it has no instance state, so each call works only from
 * its arguments and the session.
 */
public class TaldevoCustGenerateWaiter implements TaldevoCustGenerateHome {
    private final static Logger log = LoggerFactory.getLogger(TaldevoCustGenerateWaiter.class);
    /**
     * Source table, passed to the receive helper and queried again by ID in execute.
     */
    private final static String TABLE_NAME_MASTER = "TALDEVO_CUST_GENERATE";
    /**
     * Reference-number key handed to the receive helper together with the table name.
     */
    private final static String REF_NUM_ID = "TALDEVO_CUST_GENERATE_ID";

    /**
     * 接收数据
     */
    @Override
    public boolean receive(Object data, VariantHolder<Object> taskData,
                           VariantHolder<String> errMsg) throws RemoteException {

        try {
            Ip4cReceiveHelper receiveHelper = new Ip4cReceiveHelper() {
                @Override
                protected void validate() throws Exception {
                    // Only the first record set is checked; every row in it must pass, otherwise
                    // the whole batch fails.
                    RecordSet masterDs = recordSets[0];

                    for (int i = 0; i < masterDs.recordCount(); i++) {
                    String actType = masterDs.getRecord(i).getField("ACT_TYPE").getString();
                    String custCode = masterDs.getRecord(i).getField("CUST_CODE").getString();
                    String ownerCode = masterDs.getRecord(i).getField("OWNER_CODE").getString();
                    // Only the exact upper-case values ADD and UPDATE are accepted; a null or
                    // lower-case action is rejected here before any task exists.
                    if (!("ADD".equals(actType) || "UPDATE".equals(actType))) {
                        throw new Exception(String.format("ACT_TYPE ERROR:%s", actType));
                    }

                    // Element 0 of the returned array is the customer id for this code; the other
                    // elements are not used here.
                    BigDecimal custId = GetIdUtils.getCustId(st, custCode, "", false)[0];

                    if ("UPDATE".equals(actType)) {
                        // A null or zero id counts as "not found", so UPDATE needs a positive id
                        // while ADD only refuses a positive one; for example id 0 passes for ADD
                        // here, although add() later stops on any non-null id, including 0.
                        if (custId == null || custId.intValue() == 0) {
                            throw new Exception(String.format("顾客编码[%s]不存在:", custCode));
                        }
                    } else {
                        if (custId != null && custId.intValue() > 0) {
                            throw new Exception(String.format("顾客编码[%s]已存在:", custCode));
                        }
                    }

                    // The returned owner id is discarded; only the lookup of the owner code is
                    // needed at this stage.
                    GetIdUtils.getUnitId(st, ownerCode, "属主代码");
                    }
                }

                @Override
                protected void getTask() throws Exception {
                    RecordSet masterDs = recordSets[0];

                    // One task per row, with the same index as the row, so task i always describes
                    // row i.
                    taskEntities = new TaskEntity[masterDs.recordCount()];
                    for (int i = 0; i < masterDs.recordCount(); i++) {
                        Record record = masterDs.getRecord(i);

                        taskEntities[i] = new TaskEntity();

                        TaskEntity taskEntity = taskEntities[i];
                        // Type code that routes these tasks to this waiter's execute.
                        taskEntity.setTypeCode("TALDEVO_CUST_GEN");
                        // The source row ID is stored here; execute reads it back to reload the
                        // same row from TALDEVO_CUST_GENERATE.
                        taskEntity.setExtDocNum(record.getField("ID").getNumber());
                        // Readable remark built from customer code, mobile number and full name,
                        // for display only.
                        taskEntity.setRemarks(String.format("会员编码[%s]手机号码[%s]会员名称[%s]",
                                record.getField("CUST_CODE").getString(),
                                record.getField("MOBILE_NUM").getString(),
                                record.getField("FULL_NAME").getString()));
                        // The action is stored as the task parameter, but execute reads ACT_TYPE
                        // again from the reloaded row rather than from here.
                        taskEntity.setParam(record.getField("ACT_TYPE").getString());
                    }
                }
            };

            // The raw data is wrapped as a one-element array, matching the one table name, so
            // recordSets[0] in the overrides is that table's data.
            receiveHelper.execute(new Object[]{data}, new String[]{TABLE_NAME_MASTER}, REF_NUM_ID, taskData);

            return true;
        } catch (Exception e) {
            log.error("receive", e);
            ExceptionFormat.format(e, errMsg);
            // Rollback is requested as well as returning false, so anything the helper wrote for a
            // partly processed batch is not committed.
            TxUnit.setRollback();
            return false;
        }
    }

    @Override
    public boolean execute(Object key,
                           VariantHolder<String> msg) throws RemoteException {
        try {
            // The key must be a TaskEntity built by getTask, since its external document number is
            // the source row ID.
            TaskEntity taskEntity = (TaskEntity) key;
            BigDecimal id = taskEntity.getExtDocNum();

            // The statement runs on the current transaction's connection, so the reload, the
            // customer calls and the CUST_ATTR write commit or roll back together.
            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            RecordSet masterDs = new RecordSet();
            st.prepare("SELECT * FROM " + TABLE_NAME_MASTER + " WHERE ID = :ID ");
            st.setBigDecimal("ID", id);
            RecordSetHelper.loadFromResultSet(st.executeQuery(), masterDs);
            // A task whose source row was deleted after receive fails here with the ID in the
            // message.
            if (masterDs.recordCount() == 0) {
                throw new Exception(String.format("记录不存在:ID=%d", id.intValue()));
            }

            Record masteRecord = masterDs.getRecord(0);

            String actType = masteRecord.getField("ACT_TYPE").getString();

            // Only ADD goes to add(); validation has already limited the value to ADD or UPDATE,
            // so the else branch means UPDATE.
            if ("ADD".equals(actType)) {
                add(st, masterDs);
            } else {
                update(st, masterDs);
            }

            // The success text is set only after add() or update() returns without an exception.
            msg.value = "成功";

            st.close();

            return true;
        } catch (Exception e) {
            log.error("execute", e);
            ExceptionFormat.format(e, msg);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * 新增操作
     */
    private void add(NamedStatement st, RecordSet masterDs) throws Exception {
        // Only the first loaded row is used; the query by primary ID returns at most one.
        String custCode = masterDs.getRecord(0).getField("CUST_CODE").getString();
        String ownerCode = masterDs.getRecord(0).getField("OWNER_CODE").getString();
        String svUnitCode = masterDs.getRecord(0).getField("SV_UNIT_CODE").getString();

        // Checked again at execution time because a customer with this code may have been created
        // after validation.
        BigDecimal custId = GetIdUtils.getCustId(st, custCode, "", false)[0];

        if (custId != null) {
            throw new Exception(String.format("顾客编码[%s]已存在:", custCode));
        }
        BigDecimal ownerId = GetIdUtils.getUnitId(st, ownerCode, "属主代码");
        // Id of the TALDEVO_INTF_USER account, registered below as the acting user.
        BigDecimal intfUserId = GetIdUtils.getUserId(st, "TALDEVO_INTF_USER", null);

        BigDecimal svUnitId = null;

        // A null or empty service-unit code leaves svUnitId null, so SV_UNIT_ID is written as null
        // rather than failing.
        if (svUnitCode != null && svUnitCode.length() > 0) {
            svUnitId = GetIdUtils.getUnitId(st, svUnitCode, "服务组织代码");
        }

        CustomerHome customerHome = WaiterFactory.getWaiter(CustomerHome.class);
        SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
        SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);

        // The timestamp comes from the system information service, not from the local clock, and
        // becomes UPD_TIME.
        Date now = sysInformation.now();

        VariantHolder<Object> custData = new VariantHolder<Object>();
        VariantHolder<Object> custBackfill = new VariantHolder<Object>();
        VariantHolder<Object> newCustKey = new VariantHolder<Object>();

        RecordSet custRs = null;
        RecordSet custItemRs = null;
        RecordSet custCardRs = null;
        RecordSet custBrandRs = null;
        DeltaRecordSet custDrs = new DeltaRecordSet();
        DeltaRecordSet custItemDrs = new DeltaRecordSet();
        DeltaRecordSet custCardDrs = new DeltaRecordSet();
        DeltaRecordSet custBrandDrs = new DeltaRecordSet();

        Record masteRecord = masterDs.getRecord(0);

        // 获取会员结构数据
        VariantHolder<String> errMsg = new VariantHolder<String>();
        // getStructure returns empty record sets in a fixed order: customer, items, cards, brands;
        // the indices below depend on that order.
        if (!customerHome.getStructure(custData, errMsg)) {
            throw new Exception(errMsg.value);
        }
        custRs = ((RecordSet[]) custData.value)[0];
        custItemRs = ((RecordSet[]) custData.value)[1];
        custCardRs = ((RecordSet[]) custData.value)[2];
        custBrandRs = ((RecordSet[]) custData.value)[3];

        // 设置会员第一表数据
        Record record = custRs.append();
        // Fields are first copied across from the source row; the assignments that follow then
        // overwrite the columns whose names differ and set fixed flags.
        RecordUtils.copyRecord(masteRecord, record, null, null, new String[]{"BIRTHDAY", "REG_DATE"});
        record.getField("CUST_NAME").setString(masteRecord.getField("FULL_NAME").getString());
        record.getField("CUST_NUM").setString(masteRecord.getField("CUST_CODE").getString());
        record.getField("SV_UNIT_ID").setNumber(svUnitId);
        record.getField("OWNER_ID").setNumber(ownerId);
        record.getField("SHARED").setString("T");
        record.getField("PRSNL_STATUS").setString("A");
        record.getField("SMS_ENABLED").setString("T");

        // 按会员等级取折扣率
        String custGrd = masteRecord.getField("CUST_GRD").getString();
        st.prepare("SELECT DISC_RATE FROM CUST_GRD WHERE CUST_GRD = :CUST_GRD");
        st.setString("CUST_GRD", custGrd);
        ResultSet rs = st.executeQuery();
        if (rs.next()) {
            record.getField("DISC_RATE").setNumber(rs.getBigDecimal("DISC_RATE"));
        }
        rs.close();

        record.getField("CUST_GRD").setString(custGrd);
        record.getField("CUST_STATUS").setString("A");

        record.getField("UPD_TIME").setTimestamp(new Timestamp(now.getTime()));

        // The new record is posted so that the delta conversion below sees it as an inserted row.
        record.post();

        // All four sets are converted, including the unchanged ones, because the customer call
        // takes the full array.
        RecordSetHelper.saveToDeltaRecordSet(custRs, custDrs);
        RecordSetHelper.saveToDeltaRecordSet(custItemRs, custItemDrs);
        RecordSetHelper.saveToDeltaRecordSet(custCardRs, custCardDrs);
        RecordSetHelper.saveToDeltaRecordSet(custBrandRs, custBrandDrs);

        // The current passkey state is saved so the finally block revokes the passkey only when
        // this method granted it.
        boolean hasPasskey = sysUserPa.hasPasskey();
        try {
            // The owner and interface user are registered on the session before the customer add
            // runs, so that call runs under this owner and the TALDEVO_INTF_USER account.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
            WaiterFactory.getSession().getContext().registerTopic("USER_ID", intfUserId);
            sysUserPa.grantPasskey();
            // Flag visible to the customer service while the add runs; the inner finally removes
            // it even when the add fails.
            WaiterFactory.registerEnv("WEB_CUST_ADD", "T");

            try {
                // custId is still null here; the two extra empty delta sets fill the last
                // positions of the six-element array the call takes.
                if (!customerHome.add(new Object[]{custId, ownerId},
                        new DeltaRecordSet[]{custDrs, custItemDrs, custCardDrs, custBrandDrs, new DeltaRecordSet(), new DeltaRecordSet()},
                        newCustKey, custBackfill, errMsg)) {
                    throw new Exception(errMsg.value);
                }

                // The customer service returns the created key as [custId, ownerId], which
                // replaces the local values for the CUST_ATTR row.
                custId = (BigDecimal) ((Object[]) newCustKey.value)[0];
                ownerId = (BigDecimal) ((Object[]) newCustKey.value)[1];

                log.info(String.format("新增会员,会员id%d,%d,会员编码%s", custId.intValue(), ownerId.intValue(), custCode));

                // A VIC_PROGRAM attribute row holding USERDEFINE1 is inserted for the new customer
                // under the same owner.
                st.prepare("INSERT INTO CUST_ATTR(" +
                        "CUST_ID, " +
                        "OWNER_ID, " +
                        "ATTR_TYPE, " +
                        "ATTR_VAL) " +
                        "VALUES(" +
                        ":CUST_ID, " +
                        ":OWNER_ID, " +
                        ":ATTR_TYPE, " +
                        ":ATTR_VAL)");
                st.setBigDecimal("CUST_ID", custId);
                st.setBigDecimal("OWNER_ID", ownerId);
                st.setString("ATTR_TYPE", "VIC_PROGRAM");
                st.setString("ATTR_VAL", masteRecord.getField("USERDEFINE1").getString());
                st.executeUpdate();

                log.info(String.format("更新会员附属表,ATTR_TYPE=%s,ATTR_VAL=%s", "VIC_PROGRAM", masteRecord.getField("USERDEFINE1").getString()));

            } finally {
                WaiterFactory.deregisterEnv("WEB_CUST_ADD");
            }
        } finally {
            // Revoked only when the passkey was absent at entry, so a caller that already held it
            // keeps it.
            if (!hasPasskey) {
                sysUserPa.revokePasskey();
            }
        }
    }

    /**
     * 更新操作
     */
    private void update(NamedStatement st, RecordSet masterDs)
            throws RemoteException, Exception {
        String custCode = masterDs.getRecord(0).getField("CUST_CODE").getString();
        String svUnitCode = masterDs.getRecord(0).getField("SV_UNIT_CODE").getString();

        // The two-argument lookup gives both the customer id and its owner id; the owner is taken
        // from the existing customer, not from OWNER_CODE.
        BigDecimal[] custIds = GetIdUtils.getCustId(st, custCode, "");
        BigDecimal custId = custIds[0];
        BigDecimal ownerId = custIds[1];
        BigDecimal intfUserId = GetIdUtils.getUserId(st, "TALDEVO_INTF_USER", null);

        BigDecimal svUnitId = null;

        if (svUnitCode != null && svUnitCode.length() > 0) {
            svUnitId = GetIdUtils.getUnitId(st, svUnitCode, "服务组织代码");
        }

        CustomerHome customerHome = WaiterFactory.getWaiter(CustomerHome.class);
        SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
        SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);

        Date now = sysInformation.now();

        VariantHolder<Object> custData = new VariantHolder<Object>();
        VariantHolder<Object> custBackfill = new VariantHolder<Object>();
        VariantHolder<Object> newCustKey = new VariantHolder<Object>();

        RecordSet custRs = null;
        RecordSet custItemRs = null;
        RecordSet custCardRs = null;
        RecordSet custBrandRs = null;
        DeltaRecordSet custDrs = new DeltaRecordSet();
        DeltaRecordSet custItemDrs = new DeltaRecordSet();
        DeltaRecordSet custCardDrs = new DeltaRecordSet();
        DeltaRecordSet custBrandDrs = new DeltaRecordSet();

        Record masteRecord = masterDs.getRecord(0);

        // 获取会员基本数据
        VariantHolder<String> errMsg = new VariantHolder<String>();
        // The existing customer's data is loaded in the same four-set order as getStructure, so
        // the changes become updates rather than inserts.
        if (!customerHome.get(new Object[]{custId, ownerId}, custData, errMsg)) {
            throw new Exception(errMsg.value);
        }
        custRs = ((RecordSet[]) custData.value)[0];
        custItemRs = ((RecordSet[]) custData.value)[1];
        custCardRs = ((RecordSet[]) custData.value)[2];
        custBrandRs = ((RecordSet[]) custData.value)[3];

        // The first record is the customer's main row, which is edited in place.
        Record record = custRs.getRecord(0);
        RecordUtils.copyRecord(masteRecord, record, null, null, new String[]{"BIRTHDAY", "REG_DATE"});
        record.getField("CUST_NAME").setString(masteRecord.getField("FULL_NAME").getString());
        record.getField("CUST_NUM").setString(masteRecord.getField("CUST_CODE").getString());
        record.getField("SV_UNIT_ID").setNumber(svUnitId);
        // The owner id written here is the existing one, so this path never moves the customer to
        // another owner.
        record.getField("OWNER_ID").setNumber(ownerId);
        record.getField("SHARED").setString("T");
        record.getField("PRSNL_STATUS").setString("A");
        record.getField("SMS_ENABLED").setString("T");

        // 按会员等级取折扣率
        String custGrd = masteRecord.getField("CUST_GRD").getString();
        // Same discount-rate lookup as add(); an unknown grade leaves the existing DISC_RATE
        // unchanged.
        st.prepare("SELECT DISC_RATE FROM CUST_GRD WHERE CUST_GRD = :CUST_GRD");
        st.setString("CUST_GRD", custGrd);
        ResultSet rs = st.executeQuery();
        if (rs.next()) {
            record.getField("DISC_RATE").setNumber(rs.getBigDecimal("DISC_RATE"));
        }
        rs.close();

        record.getField("CUST_GRD").setString(custGrd);
        record.getField("CUST_STATUS").setString("A");

        record.getField("UPD_TIME").setTimestamp(new Timestamp(now.getTime()));

        // Posting records the edits, so the conversion below yields a modification of this row.
        record.post();

        RecordSetHelper.saveToDeltaRecordSet(custRs, custDrs);
        RecordSetHelper.saveToDeltaRecordSet(custItemRs, custItemDrs);
        RecordSetHelper.saveToDeltaRecordSet(custCardRs, custCardDrs);
        RecordSetHelper.saveToDeltaRecordSet(custBrandRs, custBrandDrs);

        // The passkey state is kept, and the finally block restores it as in add().
        boolean hasPasskey = sysUserPa.hasPasskey();
        try {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
            WaiterFactory.getSession().getContext().registerTopic("USER_ID", intfUserId);
            sysUserPa.grantPasskey();

            // Update counterpart of the add flag, removed in the inner finally.
            WaiterFactory.registerEnv("WEB_CUST_UPDATE", "T");
            try {
                // modify receives the same six-set layout as add and hands the key back through
                // newCustKey.
                if (!customerHome.modify(new Object[]{custId, ownerId},
                        new DeltaRecordSet[]{custDrs, custItemDrs, custCardDrs, custBrandDrs, new DeltaRecordSet(), new DeltaRecordSet()},
                        newCustKey, custBackfill, errMsg)) {
                    throw new Exception(errMsg.value);
                }

                custId = (BigDecimal) ((Object[]) newCustKey.value)[0];
                ownerId = (BigDecimal) ((Object[]) newCustKey.value)[1];

                log.info(String.format("修改会员,会员id%d,%d,会员编码%s", custId.intValue(), ownerId.intValue(), custCode));

                // This only changes an existing CUST_ATTR row of this type for the customer and
                // owner; when there is none, no rows are affected and nothing is inserted.
                st.prepare("UPDATE CUST_ATTR " +
                        "SET " +
                        "ATTR_VAL = :ATTR_VAL " +
                        "WHERE " +
                        "CUST_ID = :CUST_ID AND " +
                        "OWNER_ID = :OWNER_ID AND " +
                        "ATTR_TYPE = :ATTR_TYPE");
                st.setBigDecimal("CUST_ID", custId);
                st.setBigDecimal("OWNER_ID", ownerId);
                st.setString("ATTR_TYPE", "VIC_PROGRAM");
                st.setString("ATTR_VAL", masteRecord.getField("USERDEFINE1").getString());
                // The update result is ignored, so a missing attribute row is not reported as an
                // error.
                st.executeUpdate();

                log.info(String.format("更新会员附属表,ATTR_TYPE=%s,ATTR_VAL=%s", "VIC_PROGRAM", masteRecord.getField("USERDEFINE1").getString()));

            } finally {
                WaiterFactory.deregisterEnv("WEB_CUST_UPDATE");
            }
        } finally {
            if (!hasPasskey) {
                // The passkey is revoked only if it was granted inside this call.
                sysUserPa.revokePasskey();
            }
        }
    }
}
