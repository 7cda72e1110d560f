/*
 * For an SRC document in unit 1 whose customer is not BSC, suspends the sales return contract,
 * suspends the linked purchase return contract under the interface user's identity, then sends a
 * TALDEVO_SLC_SEND task at once. The key, an Object[] of a BigDecimal unit id and a String number,
 * is passed unchanged to the sales suspend call, and any failure is rethrown with a prefixed
 * message.
 */
package com.taldevo.crosslink.wedge;

import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.utils.waiter.GetIdUtils;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.Wedge;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoSlcSendToSapHome;
import com.taldevo.crosslink.ip4ctask.utils.Utils;

import java.math.BigDecimal;

public class SrcCheckWedge implements Wedge {
    /**
     * The operator filter drops documents made by the interface user, and the left join leaves
     * PRC_NUM and PRC_UNIT_ID null when no purchase return contract is linked.
     */
    private static final String SQL_SELECT = "SELECT A.VENDEE_ID, D.PRC_NUM, D.UNIT_ID AS PRC_UNIT_ID" +
            " FROM RTC A" +
            " JOIN SRC B ON A.RTC_NUM=B.RTC_NUM" +
            " JOIN SYS_PRSNL C ON A.OPR_ID=C.PRSNL_ID" +
            " LEFT OUTER JOIN PRC D ON A.RTC_NUM = D.RTC_NUM" +
            " WHERE  C.PRSNL_CODE<>'TALDEVO_INTF_USER' AND B.UNIT_ID= :UNIT_ID AND B.SRC_NUM= :SRC_NUM";

    @Override
    public Object run(Object key) throws Exception {
        try {
            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            registerSendSapTask(st, key);

            st.close();
            return true;
        } catch (Exception e) {
            throw new Exception("SrcCheckWedge error:" + e.getMessage());
        }
    }

    private void registerSendSapTask(NamedStatement st, Object key) throws Exception {
        BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
        String srcNum = (String) ((Object[]) key)[1];

        //客户
        st.prepare(SQL_SELECT);
        st.setBigDecimal("UNIT_ID", unitId);
        st.setString("SRC_NUM", srcNum);
        RecordSet ds = new RecordSet();
        // The check below needs exactly one row and unit 1; with zero or several rows, or another
        // unit, nothing is suspended or sent.
        RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);

        //客户非BSC
        if (ds.recordCount() == 1 && unitId.intValue() == 1 && !Utils.unitIsBSC(st, unitId, ds.getRecord(0).getField("VENDEE_ID").getNumber())) {

            // One error holder is shared by the sales suspend, the purchase suspend and the send;
            // each false return throws with the message it left.
            VariantHolder<String> errMsg = new VariantHolder<>();

            SalesReturnContractHome salesReturnContractHome = WaiterFactory.getWaiter(SalesReturnContractHome.class);
            if (!salesReturnContractHome.suspend(key, null, errMsg))
                throw new Exception(errMsg.value);

            final String prcNum = ds.getRecord(0).getField("PRC_NUM").getString();
            final BigDecimal prcUnitId = ds.getRecord(0).getField("PRC_UNIT_ID").getNumber();

            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
            boolean hasPasskey = sysUserPa.hasPasskey();
            // The current owner, user and passkey state are saved so the finally block can restore
            // the session after it is switched.
            BigDecimal oldOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            BigDecimal oldUserId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
            final BigDecimal intfUserId = GetIdUtils.getUserId(st, "TALDEVO_INTF_USER", null);
            //以接口用户身份挂起采购退货合同，结束后恢复原会话
            try {
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", prcUnitId);
                WaiterFactory.getSession().getContext().registerTopic("USER_ID", intfUserId);
                sysUserPa.grantPasskey();
                PurchaseReturnContractHome purchaseReturnContractHome = WaiterFactory.getWaiter(PurchaseReturnContractHome.class);
                // A null PRC_UNIT_ID, meaning no linked purchase return, skips the suspend, though
                // the owner topic has already been set to null.
                if (prcUnitId != null && !purchaseReturnContractHome.suspend(new Object[]{prcUnitId, prcNum}, null, errMsg))throw new Exception(errMsg.value);
            } finally {
                // The passkey is revoked only if it was granted here, so a caller that already
                // held one keeps it; the topics are restored even when the suspend throws.
                if (!hasPasskey) sysUserPa.revokePasskey();
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", oldOwnerId);
                WaiterFactory.getSession().getContext().registerTopic("USER_ID", oldUserId);
            }

            TaskEntity taskEntity = new TaskEntity();

            taskEntity.setTypeCode("TALDEVO_SLC_SEND");
            taskEntity.setSrcDocNum(srcNum);
            taskEntity.setSrcDocType("SRC");
            taskEntity.setSrcDocUnitId(unitId);

            final TaldevoSlcSendToSapHome taldevoSlcSendToSapHome = WaiterFactory.getWaiter(TaldevoSlcSendToSapHome.class);
            // The task is executed directly rather than registered, so a send failure throws here
            // and aborts the wedge.
            if(!taldevoSlcSendToSapHome.execute(taskEntity,errMsg))throw new Exception(errMsg.value);
        }
    }
}
