/*
 * Checks a delivery document keyed by unit id and number, rejects it when every detail line has
 * zero quantity, and otherwise registers up to two interface tasks. The key must be an Object[]
 * with a BigDecimal unit id at index 0 and a String number at index 1, and the same number
 * identifies both the GDN and its STB row. All steps reuse one NamedStatement, preparing it again
 * each time, and any failure is rethrown with a prefixed message, which skips the remaining steps.
 */
package com.taldevo.crosslink.wedge;

import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.task.homeintf.InterfaceTaskHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.Wedge;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class GdnDeliverWedge implements Wedge {
    /**
     * Joins the GDN header to its STB row on the same number and unit to get the delivery mode and
     * the source warehouse.
     */
    private static final String SQL_SELECT_ADJS = "SELECT A.DELIV_MODE, B.WAREH_ID"
            +" FROM (GDN A INNER JOIN STB B ON (A.GDN_NUM = B.STB_NUM AND A.UNIT_ID = B.UNIT_ID))"
            +"WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :GDN_NUM ";

    //出库标志
    private static final String SQL_SELECT ="select c.wareh_prop,b.DELIV_MODE from stb a"+
        " join gdn b on a.unit_id=b.unit_id and a.stb_num=b.gdn_num"+
        " join wareh c on a.wareh_id=c.wareh_id"+
        " where wareh_prop='DP'"+
        " and b.DELIV_MODE in ('SELL','PURT','TRAN')"+
        " and a.unit_id=:UNIT_ID and a.stb_num=:STB_NUM";

    @Override
    public Object run(Object key) throws Exception {
        try {
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            // Validation runs before any task is registered, so a document with only zero-quantity
            // lines registers nothing.
            validate(st, key);

            registerAdjsSendSapTask(st, key);
            registerSendSapTask(st,key);

            st.close();
            return true;
        } catch(Exception ex) {
            // Only the message is carried into the new exception, so callers see "GdnDeliverWedge
            // error:" followed by, for example, the validation text.
            throw new Exception("GdnDeliverWedge error:" + ex.getMessage());
        }

    }

    private void validate(NamedStatement st, Object key) throws Exception{
        BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
        String stbNum = (String) ((Object[]) key)[1];

        RecordSet stbDtlDs = new RecordSet();
        st.prepare("SELECT QTY FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND QTY <> 0");
        st.setBigDecimal("UNIT_ID", unitId);
        st.setString("STB_NUM", stbNum);
        RecordSetHelper.loadFromResultSet(st.executeQuery(), stbDtlDs);

        // The query already excludes lines with QTY 0, so an empty result means either no detail
        // lines or all of them zero; both are rejected.
        if (stbDtlDs.recordCount() == 0) throw new Exception("明细数量全为0不能出库");
    }

    /**
     * Registers a TALDEVO_ADJS_SEND task when the delivery mode is ADJS and the unit is a partner
     * of owner 1 with pcr_lvl 'A'.
     */
    private void registerAdjsSendSapTask(NamedStatement st, Object key) throws Exception{
        BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
        String stbNum = (String) ((Object[]) key)[1];

        //调拨，供应商类型=非DRP
        st.prepare(SQL_SELECT_ADJS);
        st.setBigDecimal("UNIT_ID", unitId);
        st.setString("GDN_NUM", stbNum);
        RecordSet ds = new RecordSet();
        RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
        // Only the first row of the join is read; its warehouse id is copied onto the ADJS task
        // below.
        String delivMode = ds.getRecord(0).getField("DELIV_MODE").getString();
        BigDecimal warehId = ds.getRecord(0).getField("WAREH_ID").getNumber();

        //如果delivmode==ADJS，且供应商类型=非DRP，往接口数据表上推一条数据
        if("ADJS".equals(delivMode)){
            //查看是否是DRP
            //注意：查询用的是需要校验的DRP供应商（非DRP为A，DRP为B）
            st.prepare("select pcr_lvl from partner where owner_id= 1 and ptnr_id= :UNIT_ID AND pcr_lvl = 'A'");
            st.setBigDecimal("UNIT_ID", unitId);
            ResultSet rs = st.executeQuery();
            // Only whether a matching partner row exists matters; the result set is closed before
            // the statement is prepared again.
            boolean find = rs.next();
            rs.close();
            if(find){
                //推送数据
                TaskEntity taskEntity = new TaskEntity();

                taskEntity.setTypeCode("TALDEVO_ADJS_SEND");
                taskEntity.setSrcDocNum(stbNum);
                taskEntity.setSrcDocType("GDN");
                taskEntity.setSrcDocUnitId(unitId);
                taskEntity.setWarehId(warehId);

                InterfaceTaskHome interfaceTaskHome = WaiterFactory.getWaiter(InterfaceTaskHome.class);
                interfaceTaskHome.register(taskEntity);
            }
        }
    }

    /**
     * Registers a TALDEVO_STB_SEND task when the source warehouse has property DP and the delivery
     * mode is SELL, PURT or TRAN.
     */
    private void registerSendSapTask(NamedStatement st, Object key) throws Exception{
        BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
        String stbNum = (String) ((Object[]) key)[1];

        //商品出库标志
        st.prepare(SQL_SELECT);
        st.setBigDecimal("UNIT_ID", unitId);
        st.setString("STB_NUM", stbNum);
        RecordSet ds = new RecordSet();
        RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);

        // A task is registered only when exactly one row matches; zero rows, or several rows from
        // the joins, register nothing, and unlike the ADJS task no warehouse id is set.
        if(ds.recordCount()==1){
            TaskEntity taskEntity = new TaskEntity();

            taskEntity.setTypeCode("TALDEVO_STB_SEND");
            taskEntity.setSrcDocNum(stbNum);
            taskEntity.setSrcDocType("GDN");
            taskEntity.setSrcDocUnitId(unitId);

            InterfaceTaskHome interfaceTaskHome = WaiterFactory.getWaiter(InterfaceTaskHome.class);
            interfaceTaskHome.register(taskEntity);
        }
    }
}
