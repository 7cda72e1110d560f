package com.taldevo.crosslink.wedge;

import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.task.homeintf.InterfaceTaskHome;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.Wedge;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Runs on the retail bill execute (through victor's ExtCpRlbExecuteWedge) and queues the send of
 * the bill to SAP (TALDEVO_RLB_SEND); the key is an Object[] holding {shop id as BigDecimal, bill
 * number as String}. Bills the interface user TALDEVO_INTF_USER made (received from outside,
 * TALDEVO_RLB_GEN) are not sent back.
 */
public class RlbExecuteWedge implements Wedge {
    private static final String SQL_SELECT = "SELECT A.RLB_NUM FROM RLB A"
            + " JOIN SYS_PRSNL C ON A.OPR_ID=C.PRSNL_ID"
            + " WHERE C.PRSNL_CODE<>'TALDEVO_INTF_USER' AND A.SHOP_ID= :SHOP_ID AND A.RLB_NUM= :RLB_NUM";

    @Override
    public Object run(Object key) throws Exception {
        // Errors are rethrown with only their message added to a prefix.
        try {
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
            String rlbNum = (String) ((Object[]) key)[1];

            st.prepare(SQL_SELECT);
            st.setBigDecimal("SHOP_ID", shopId);
            st.setString("RLB_NUM", rlbNum);
            ResultSet rs = st.executeQuery();
            boolean find = rs.next();
            rs.close();
            st.close();
            if (find) {
                TaskEntity taskEntity = new TaskEntity();

                taskEntity.setTypeCode("TALDEVO_RLB_SEND");
                taskEntity.setSrcDocNum(rlbNum);
                taskEntity.setSrcDocType("RLB");
                taskEntity.setSrcDocUnitId(shopId);

                InterfaceTaskHome interfaceTaskHome = WaiterFactory.getWaiter(InterfaceTaskHome.class);
                interfaceTaskHome.register(taskEntity);
            }
            return true;
        } catch (Exception e) {
            throw new Exception("RlbExecuteWedge error:" + e.getMessage());
        }
    }
}
