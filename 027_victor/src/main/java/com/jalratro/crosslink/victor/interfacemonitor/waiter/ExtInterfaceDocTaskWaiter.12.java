package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.util.DataHelper;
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

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Waiter that handles interface document tasks.
 */
public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome {

    /**
     * This value is registered as the session USER_CODE topic while the task runs.
     */
    private String USER_CODE = "INTF_USER";

    // 执行出库指令
    private boolean excuteGdnTask(
            String tskSrcDocType, BigDecimal tskSrcDocUnitId, String tskSrcDocNum,
            BigDecimal warehId, HashMap<String, Object> optionData,
            VariantHolder<Object> backfill, VariantHolder<String> errMsg) throws Exception {
        SysUserPaHome sysUserPa = SysUserPaHome.class.cast(WaiterFactory.getWaiter(SysUserPaHome.class));
        // The caller's OWNER_ID is kept so the finally block can put it back. It is also written
        // as the unit of the box note in the BOX update below.
        BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
        // Whether the passkey was already held is read before granting it, so the finally block
        // revokes it only when this call granted it.
        boolean hasPasskey = sysUserPa.hasPasskey();
        try {
            sysUserPa.grantPasskey();
            // 这里使用仓库所属的单位
            BigDecimal docUnitId = DataHelper.getOwnerIdByWareh(warehId);
            // From here on, calls run under the unit that owns the warehouse. The same value is
            // the first part of the delivery note key.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", docUnitId);
            // USER_CODE is registered here but not restored in the finally block.
            WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);

            VariantHolder<Object> data = new VariantHolder<Object>();
            // MASTER,DTL,BOX,BOX_DTL,UID
            RecordSet masterDs = RecordSet.class.cast(optionData.get("MASTER"));
            RecordSet dtlDs = RecordSet.class.cast(optionData.get("DTL"));
            RecordSet boxDs = RecordSet.class.cast(optionData.get("BOX"));
            RecordSet boxDtlDs = RecordSet.class.cast(optionData.get("BOX_DTL"));
            RecordSet uidDs = RecordSet.class.cast(optionData.get("UID"));

            // 先生成出库通知单
            GoodsDeliveryTaskHome goodsDeliveryTaskHome = GoodsDeliveryTaskHome.class
                    .cast(WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class));
            HashMap<String, Object> options = new HashMap<>();
            options.put("WAREH_ID", warehId);
            options.put("AUTO_EXEC", "T");
            options.put("GEN_DTL", "T");
            options.put("DTL", dtlDs);
            // Boxing is done only when BOX_DTL has rows. BOX rows without box details do not start
            // the boxing steps.
            boolean boxReqd = boxDtlDs != null && boxDtlDs.recordCount() > 0;
            VariantHolder<Object> gdnNumber = new VariantHolder<>();
            if (!goodsDeliveryTaskHome.generate(tskSrcDocType, tskSrcDocUnitId, tskSrcDocNum, options, gdnNumber, errMsg)) {
                throw new Exception(errMsg.value);
            }
            // 拼单号
            Object[] gdnKey = new Object[]{docUnitId, gdnNumber.value};

            // 读取出库单
            GoodsDeliveryNoteHome goodsDeliveryNoteHome = GoodsDeliveryNoteHome.class
                    .cast(WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class));
            // The note is read into six empty record sets by position. Only indexes 0 to 4 are
            // used here, but all six slots are supplied.
            data.value = new TransientRecordSet[]{
                    new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
            if (!goodsDeliveryNoteHome.get(gdnKey, data, errMsg)) {
                throw new Exception(errMsg.value);
            }
            RecordSet gdnDs = RecordSet.class.cast(RecordSet[].class.cast(data.value)[0]);
            RecordSet gdnDtlDs = RecordSet.class.cast(RecordSet[].class.cast(data.value)[1]);
            RecordSet gdnBxiDs = RecordSet.class.cast(RecordSet[].class.cast(data.value)[2]);
            RecordSet gdnBoxDs = RecordSet.class.cast(RecordSet[].class.cast(data.value)[3]);
            RecordSet gdnUidDs = RecordSet.class.cast(RecordSet[].class.cast(data.value)[4]);

            // This assumes the note just generated has a master row.
            Record record = gdnDs.getRecord(0);
            Record r = null;
            Record r1 = null;
            int idx;

            // 取出库单信息
            String gdnNum = record.getField("GDN_NUM").getString();
            BigDecimal delivUnitId = record.getField("UNIT_ID").getNumber();
            BigDecimal delivWarehId = record.getField("WAREH_ID").getNumber();
            BigDecimal rcvUnitId = record.getField("RCV_UNIT_ID").getNumber();
            BigDecimal rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();
            BigDecimal ttlQty = record.getField("TTL_QTY").getNumber();
            BigDecimal ttlVal = record.getField("TTL_VAL").getNumber();
            String relDocType = "GDN";
            BigDecimal relDocUnitId = delivUnitId;
            String relDocNum = gdnNum;
            String relSrcDocType = record.getField("SRC_DOC_TYPE").getString();
            BigDecimal relSrcDocUnitId = record.getField("SRC_DOC_UNIT_ID").getNumber();
            String relSrcDocNum = record.getField("SRC_DOC_NUM").getString();
            String remarks = record.getField("REMARKS").getString();
            // Only a note in progress PG is confirmed, boxed and delivered. In any other state,
            // only the registration values below are returned.
            if (record.getField("PROGRESS").getString().equals("PG")) {
                if (boxReqd) {
                    // 记录要装箱
                    remarks = "GDN:" + record.getField("GDN_NUM") + "_" + record.getField("REMARKS").getString();
                    record.getField("BOX_REQD").setString("T");
                    record.getField("BOX_SCHD").setString("F");
                    record.getField("REMARKS").setString(remarks);
                    record.post();

                    // 然后是要生成装箱信息的
                    if (boxDs != null && boxDs.recordCount() > 0) {
                        // Line numbers follow the order of the BOX rows, so the third box gets
                        // line 3 whether it was found or appended.
                        BigDecimal lineNum = BigDecimal.ZERO;
                        for (int i = 0; i < boxDs.recordCount(); i++) {
                            r1 = boxDs.getRecord(i);
                            String boxCode = r1.getField("BOX_CODE").getString();

                            lineNum = lineNum.add(BigDecimal.ONE);
                            // GDN_BOX里对比修改或者新增
                            idx = gdnBoxDs.locate(0, new String[]{"BOX_CODE"}, new Object[]{boxCode}, 0);
                            if (idx >= 0) {
                                // 找到了
                                r = gdnBoxDs.getRecord(idx);
                            } else {
                                // 新增
                                r = gdnBoxDs.append();
                            }
                            r.getField("BOX_CODE").setString(boxCode);
                            r.getField("EXPD_BOX").setNumber(BigDecimal.ONE);
                            r.getField("BOX").setNumber(BigDecimal.ONE);
                            r.getField("LINE_NUM").setNumber(lineNum);
                            r.post();
                        }
                    }

                    // 保存
                    DeltaRecordSet[] delta = new DeltaRecordSet[]{
                            new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
                            new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
                    RecordSetHelper.saveToDeltaRecordSet(gdnDs, delta[0]);
                    RecordSetHelper.saveToDeltaRecordSet(gdnDtlDs, delta[1]);
                    RecordSetHelper.saveToDeltaRecordSet(gdnBxiDs, delta[2]);
                    RecordSetHelper.saveToDeltaRecordSet(gdnBoxDs, delta[3]);
                    RecordSetHelper.saveToDeltaRecordSet(gdnUidDs, delta[4]);
                    // 主表状态设为修改
                    if (delta[0].getState(0) != 2) {
                        delta[0].setState(0, 2);
                    }
                    VariantHolder<Object> newKey = new VariantHolder<>();
                    if (!goodsDeliveryNoteHome.modify(gdnKey, delta, newKey, data, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                }
                // 确认它
                if (!goodsDeliveryNoteHome.confirm(gdnKey, null, errMsg)) {
                    throw new Exception(errMsg.value);
                }

                // 可能还有箱信息
                if (boxReqd) {
                    // 先开始装箱
                    HashMap<String, Object> boxOptions = new HashMap<>();
                    // The note is told not to generate boxes or the other documents itself,
                    // because the boxes come from the interface data.
                    boxOptions.put("GENERATE_BOX", "F");
                    boxOptions.put("GENERATE_CKR", "F");
                    boxOptions.put("GENERATE_PKN", "F");
                    // Fetching must start on the confirmed note before boxes and box notes are
                    // made. fetch below closes it once every box is done.
                    if (!goodsDeliveryNoteHome.startFetch(gdnKey, boxOptions, null, errMsg)) {
                        throw new Exception(errMsg.value);
                    }

                    // 再生成箱，然后绑定信息
                    VariantHolder<Object> boxBackfill = new VariantHolder<>();
                    // The box data is passed in the fixed order BOX, BOX_DTL, UID.
                    if (!this.generateBox(new Object[] {boxDs, boxDtlDs, uidDs}, boxBackfill, errMsg)) {
                        throw new Exception(errMsg.value);
                    }

                    // 生成装箱单
                    for (int i = 0; i < boxDs.recordCount(); i++) {
                        // One box note is made, confirmed and linked for each BOX row, in the row
                        // order.
                        BoxNoteHome boxNoteHome = BoxNoteHome.class.cast(WaiterFactory.getWaiter(BoxNoteHome.class));
                        BoxHome boxHome = BoxHome.class.cast(WaiterFactory.getWaiter(BoxHome.class));
                        data.value = new TransientRecordSet[] {
                                new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
                                new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
                        // An empty structure is fetched so the new master row gets the box note's
                        // columns.
                        if (!boxNoteHome.getStructure(data, errMsg)) {
                            throw new Exception(errMsg.value);
                        }
                        RecordSet box_master = RecordSet[].class.cast(data.value)[0];
                        String boxCode = boxDs.getRecord(i).getField("BOX_CODE").getString();
                        r = box_master.append();
                        r.getField("WAREH_ID").setNumber(record.getField("WAREH_ID").getNumber());
                        r.getField("LOC_ADOPTED").setString("F");
                        r.getField("REL_DOC_TYPE").setString("GDN");
                        // The box note points back to the delivery note through the same key parts
                        // as gdnKey.
                        r.getField("REL_DOC_UNIT_ID").setNumber((BigDecimal) gdnKey[0]);
                        r.getField("REL_DOC_NUM").setString((String) gdnKey[1]);
                        r.getField("BOX_RSN").setString("D");
                        r.getField("BOX_KIND").setString("BB");
                        r.getField("BOX_CODE").setString(boxCode);
                        r.getField("BOX_PROG").setString("CN");
                        r.getField("REMARKS").setString(record.getField("REMARKS").getString());
                        r.post();
                        // 取箱信息
                        data.value = new TransientRecordSet[] {
                                new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
                                new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
                        // The box contents are read from the box just generated and saved as the
                        // details of the new note.
                        if (!boxHome.get(boxCode, data, errMsg)) {
                            throw new Exception(errMsg.value);
                        }
                        RecordSet box_detail = RecordSet[].class.cast(data.value)[1];
                        RecordSet box_exp_box = RecordSet[].class.cast(data.value)[2];
                        RecordSet box_uid = RecordSet[].class.cast(data.value)[3];
                        // 保存
                        DeltaRecordSet[] delta = new DeltaRecordSet[]{
                                new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
                                new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
                        RecordSetHelper.saveToDeltaRecordSet(box_master, delta[0]);
                        RecordSetHelper.saveToDeltaRecordSet(box_detail, delta[1]);
                        RecordSetHelper.saveToDeltaRecordSet(box_exp_box, delta[2]);
                        RecordSetHelper.saveToDeltaRecordSet(box_uid, delta[3]);
                        VariantHolder<Object> bxnNewKey = new VariantHolder<Object>();
                        // A null key makes this an add. The new key comes back in bxnNewKey.
                        if (!boxNoteHome.add(null, delta, bxnNewKey, null, errMsg)) {
                            throw new Exception(errMsg.value);
                        }
                        // 生成完确认它
                        if (!boxNoteHome.confirm(bxnNewKey.value, null, errMsg)) {
                            throw new Exception(errMsg.value);
                        }
                        // 取装箱单号
                        String bxnNum = (String) Object[].class.cast(bxnNewKey.value)[1];

                        // 把装箱单写回箱的来源单据
                        NamedStatement st = new NamedStatement(TxUnit.getConnection());
                        st.prepare("UPDATE BOX SET SRC_DOC_TYPE = :SRC_DOC_TYPE, " +
                                "SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID, SRC_DOC_NUM = :SRC_DOC_NUM " +
                                "WHERE BOX_CODE = :BOX_CODE ");
                        st.setString("SRC_DOC_TYPE", "BXN");
                        st.setBigDecimal("SRC_DOC_UNIT_ID", unitId);
                        st.setString("SRC_DOC_NUM", bxnNum);
                        st.setString("BOX_CODE", boxCode);
                        st.executeUpdate();
                        st.close();
                    }

                    // 全部装完箱，结束装箱
                    if (!goodsDeliveryNoteHome.fetch(gdnKey, null, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                }

                // 出库
                if (!goodsDeliveryNoteHome.deliver(gdnKey, null, errMsg)) {
                    throw new Exception(errMsg.value);
                }
            }

            // 返回登记参数
            HashMap<String, Object> regOptions = new HashMap<>();
            regOptions.put("DELIV_UNIT_ID", delivUnitId);
            regOptions.put("DELIV_WAREH_ID", delivWarehId);
            regOptions.put("RCV_UNIT_ID", rcvUnitId);
            regOptions.put("RCV_WAREH_ID", rcvWarehId);
            regOptions.put("TTL_QTY", ttlQty);
            regOptions.put("TTL_VAL", ttlVal);
            regOptions.put("REL_DOC_TYPE", relDocType);
            regOptions.put("REL_DOC_UNIT_ID", relDocUnitId);
            regOptions.put("REL_DOC_NUM", relDocNum);
            regOptions.put("REL_SRC_DOC_TYPE", relSrcDocType);
            regOptions.put("REL_SRC_DOC_UNIT_ID", relSrcDocUnitId);
            regOptions.put("REL_SRC_DOC_NUM", relSrcDocNum);
            regOptions.put("REMARKS", remarks);
            backfill.value = regOptions;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        } finally {
            // 如果之前没有，则处理完撤销
            if (!hasPasskey) {
                sysUserPa.revokePasskey();
            }
            // 改回来
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
        }
        return true;
    }

}
