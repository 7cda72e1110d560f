package com.jalratro.crosslink.victor.interfacemonitor.waiter;
import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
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

public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome {
    private String USER_CODE = "INTF_USER";
    /**
     * 创建收货通知单任务
     */
    private boolean excuteGrnTask(String tskSrcDocType,
            BigDecimal tskSrcDocUnitId, String tskSrcDocNum,
            BigDecimal warehId, HashMap<String, Object> optionData,
            VariantHolder<Object> backfill, VariantHolder<String> errMsg)
            throws Exception {

        SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory
                .getWaiter(SysUserPaHome.class);
        // 1.获取当前单据单位ID
        BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext()
                .getTopic("OWNER_ID");

        // Remember whether the caller already held the passkey, so the finally block revokes it
        // only when this method granted it, and never strips a passkey owned by the caller.
        boolean hasPasskey = sysUserPa.hasPasskey();
        try {
            sysUserPa.grantPasskey();
            // 2.注册仓库对应的单位
            BigDecimal docUnitId = DataHelper.getOwnerIdByWareh(warehId);
            // Register the warehouse owner as OWNER_ID, so the note is generated, read and posted
            // under the unit that owns warehId.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                    docUnitId);
            WaiterFactory.getSession().getContext()
                    .registerTopic("USER_CODE", USER_CODE);

            VariantHolder<Object> data = new VariantHolder<Object>();
            RecordSet masterDs = (RecordSet) optionData.get("MASTER");
            RecordSet dtlDs = (RecordSet) optionData.get("DTL");
            RecordSet boxDs = (RecordSet) optionData.get("BOX");
            RecordSet boxDtlDs = (RecordSet) optionData.get("BOX_DTL");
            RecordSet uidDs = (RecordSet) optionData.get("UID");

            // 3.生成收货通知
            GoodsReceivingTaskHome goodsReceivingTaskHome = (GoodsReceivingTaskHome) WaiterFactory
                    .getWaiter(GoodsReceivingTaskHome.class);
            HashMap<String, Object> options = new HashMap<String, Object>();
            options.put("WAREH_ID", warehId);
            options.put("AUTO_EXEC", "T");
            options.put("GEN_DTL", "T");
            options.put("DTL", dtlDs);
            // Boxing is needed only when BOX_DTL has rows. When it is null or empty, the modify,
            // take-over and box-note steps are skipped and the note is only confirmed and
            // received.
            boolean boxReqd = boxDtlDs != null && boxDtlDs.recordCount() > 0;
            VariantHolder<Object> grnNumber = new VariantHolder<Object>();
            if (!goodsReceivingTaskHome.generate(tskSrcDocType, tskSrcDocUnitId,
                    tskSrcDocNum, options, grnNumber, errMsg)) {
                throw new Exception(errMsg.value);
            }
            // 4.确认收货通知
            Object[] grnKey = { docUnitId, grnNumber.value };
            GoodsReceiptNoteHome goodsReceiptNoteHome = (GoodsReceiptNoteHome) WaiterFactory
                    .getWaiter(GoodsReceiptNoteHome.class);

            // get fills a caller-supplied array of six record sets. Only indexes 0 to 4 are read:
            // master, detail, box item, box, UID.
            data.value = new TransientRecordSet[] { new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet() };
            if (!goodsReceiptNoteHome.get(grnKey, data, errMsg)) {
                throw new Exception(errMsg.value);
            }
            RecordSet grnDs = ((RecordSet[]) data.value)[0];
            RecordSet grnDtlDs = ((RecordSet[]) data.value)[1];
            RecordSet grnBxiDs = ((RecordSet[]) data.value)[2];
            RecordSet grnBoxDs = ((RecordSet[]) data.value)[3];
            RecordSet grnUidDs = ((RecordSet[]) data.value)[4];

            // Only the first master row is used; get is expected to return exactly one header for
            // the key.
            Record record = grnDs.getRecord(0);

            Record targetRecord = null;
            Record sourceRecord = null;
            String gdnNum = record.getField("GRN_NUM").getString();
            BigDecimal delivUnitId = record.getField("DELIV_UNIT_ID")
                    .getNumber();
            BigDecimal delivWarehId = record.getField("DELIV_WAREH_ID")
                    .getNumber();
            BigDecimal rcvUnitId = record.getField("UNIT_ID").getNumber();
            BigDecimal rcvWarehId = record.getField("WAREH_ID").getNumber();
            BigDecimal ttlQty = record.getField("TTL_QTY").getNumber();
            BigDecimal ttlVal = record.getField("TTL_VAL").getNumber();
            String relDocType = "GRN";
            BigDecimal relDocUnitId = delivUnitId;
            String relDocNum = gdnNum;
            String relSrcDocType = record.getField("SRC_DOC_TYPE").getString();
            BigDecimal relSrcDocUnitId = record.getField("SRC_DOC_UNIT_ID")
                    .getNumber();
            String relSrcDocNum = record.getField("SRC_DOC_NUM").getString();
            String remarks = record.getField("REMARKS").getString();
            // Every posting step below runs only when PROGRESS is "PG"; in any other state the
            // note is left untouched, but backfill is still filled from the values read above.
            if (record.getField("PROGRESS").getString().equals("PG")) {
                if (boxReqd) {
                    // 修改通知(需要装箱)
                    remarks = new StringBuilder().append("GRN:").append(record.getField("GRN_NUM")).append("_").append(record.getField("REMARKS").getString()).toString();
                    record.getField("BOX_REQD").setString("T");
                    record.getField("BOX_SCHD").setString("F");
                    record.getField("REMARKS").setString(remarks);
                    record.post();
                    if (boxDs != null && boxDs.recordCount() > 0) {
                        // Line numbers restart at 1 and follow boxDs order. A BOX_CODE already on
                        // the note is overwritten in place rather than duplicated. For example,
                        // three incoming boxes get LINE_NUM 1, 2 and 3.
                        BigDecimal lineNum = BigDecimal.ZERO;
                        for (int i = 0; i < boxDs.recordCount(); i++) {
                            sourceRecord = boxDs.getRecord(i);
                            String boxCode = sourceRecord.getField("BOX_CODE")
                                    .getString();
                            lineNum = lineNum.add(BigDecimal.ONE);
                            int idx = grnBoxDs.locate(0, new String[] { "BOX_CODE" }, new Object[] { boxCode }, 0);
							if (idx >= 0) {
								targetRecord = grnBoxDs.getRecord(idx);
							} else {
								targetRecord = grnBoxDs.append();
							}
                            targetRecord.getField("BOX_CODE").setString(boxCode);
                            targetRecord
                                    .getField("EXPD_BOX")
                                    .setNumber(BigDecimal.ONE);
                            targetRecord.getField("BOX").setNumber(
                                    BigDecimal.ONE);
                            targetRecord.getField("LINE_NUM").setNumber(lineNum);
                            targetRecord.post();
                        }
                    }

                    DeltaRecordSet[] delta = new DeltaRecordSet[] {
                            new DeltaRecordSet(), new DeltaRecordSet(),
                            new DeltaRecordSet(), new DeltaRecordSet(),
                            new DeltaRecordSet(), new DeltaRecordSet() };
                    RecordSetHelper.saveToDeltaRecordSet(grnDs, delta[0]);
                    RecordSetHelper.saveToDeltaRecordSet(grnDtlDs, delta[1]);
                    RecordSetHelper.saveToDeltaRecordSet(grnBxiDs, delta[2]);
                    RecordSetHelper.saveToDeltaRecordSet(grnBoxDs, delta[3]);
                    RecordSetHelper.saveToDeltaRecordSet(grnUidDs, delta[4]);

                    // 主记录标记为修改状态
                    if (delta[0].getState(0) != 2)
                        delta[0].setState(0, 2);

                    VariantHolder<Object> newKey = new VariantHolder<Object>();
                    if (!goodsReceiptNoteHome.modify(grnKey, delta, newKey,
                            data, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                }

                // 确认通知
                if (!goodsReceiptNoteHome.confirm(grnKey, null, errMsg)) {
                    throw new Exception(errMsg.value);
                }

                // 装箱
                if (boxReqd) {
                    HashMap<String, Object> boxOptions = new HashMap<String, Object>();
                    boxOptions.put("GENERATE_BOX", "F");
                    boxOptions.put("GENERATE_RCR", "F");
                    // Take-over is started with GENERATE_BOX and GENERATE_RCR set to "F", because
                    // boxes come from generateBox below using the incoming box data instead.
                    if (!goodsReceiptNoteHome.startTakeOver(grnKey, boxOptions,
                            null, errMsg)) {
                        throw new Exception(errMsg.value);
                    }

                    // 车间包装
                    VariantHolder<Object> boxBackfill = new VariantHolder<Object>();
                    if (!generateBox(new Object[] { boxDs, boxDtlDs, uidDs },
                            boxBackfill, errMsg)) {
                        throw new Exception(errMsg.value);
                    }

                    // boxDs must be non-null here. boxReqd only checks BOX_DTL, so BOX_DTL rows
                    // without a BOX set would fail at this point, and the rollback in the catch
                    // block undoes the work.
                    for (int i = 0; i < boxDs.recordCount(); i++) {
                        BoxNoteHome boxNoteHome = (BoxNoteHome) WaiterFactory
                                .getWaiter(BoxNoteHome.class);
                        BoxHome boxHome = (BoxHome) WaiterFactory
                                .getWaiter(BoxHome.class);

                        data.value = new TransientRecordSet[] { new TransientRecordSet(),
                                new TransientRecordSet(),
                                new TransientRecordSet(),
                                new TransientRecordSet(),
                                new TransientRecordSet(),
                                new TransientRecordSet() };
                        // getStructure supplies empty record sets with the box note layout, and
                        // index 0 is the header that is appended to.
                        if (!boxNoteHome.getStructure(data, errMsg)) {
                            throw new Exception(errMsg.value);
                        }

                        RecordSet bxnDs = ((RecordSet[]) data.value)[0];

                        String boxCode = boxDs.getRecord(i).getField("BOX_CODE")
                                .getString();
                        Record bxnRecord = bxnDs.append();
                        bxnRecord.getField("WAREH_ID").setNumber(
                                record.getField("WAREH_ID").getNumber());
                        bxnRecord.getField("LOC_ADOPTED").setString("F");
                        bxnRecord.getField("REL_DOC_TYPE").setString("GRN");
                        bxnRecord.getField("REL_DOC_UNIT_ID").setNumber(
                                (BigDecimal) grnKey[0]);
                        bxnRecord.getField("REL_DOC_NUM").setString(
                                (String) grnKey[1]);
                        bxnRecord.getField("BOX_RSN").setString("D");
                        bxnRecord.getField("BOX_KIND").setString("BB");
                        bxnRecord.getField("BOX_CODE").setString(boxCode);
                        // The box note is created already marked confirmed ("CN") and is also
                        // confirmed explicitly after add.
                        bxnRecord.getField("BOX_PROG").setString("CN");// 已确认
                        bxnRecord.getField("REMARKS").setString(
                                record.getField("REMARKS").getString());// 备注
                        bxnRecord.post();

                        data.value = new TransientRecordSet[] { new TransientRecordSet(),
                                new TransientRecordSet(),
                                new TransientRecordSet(),
                                new TransientRecordSet(),
                                new TransientRecordSet(),
                                new TransientRecordSet() };
                        // The box's existing detail, item and UID sets are copied into the new box
                        // note, so it carries exactly what generateBox stored for this BOX_CODE.
                        if (!boxHome.get(boxCode, data, errMsg)) {
                            throw new Exception(errMsg.value);
                        }

                        RecordSet bxnDtlDs = ((RecordSet[]) data.value)[1];
                        RecordSet bxnBxiDs = ((RecordSet[]) data.value)[2];
                        RecordSet bxnUidDs = ((RecordSet[]) data.value)[3];

                        DeltaRecordSet[] bxnDelta = new DeltaRecordSet[] {
                                new DeltaRecordSet(), new DeltaRecordSet(),
                                new DeltaRecordSet(), new DeltaRecordSet(),
                                new DeltaRecordSet(), new DeltaRecordSet() };

                        RecordSetHelper.saveToDeltaRecordSet(bxnDs, bxnDelta[0]);
                        RecordSetHelper.saveToDeltaRecordSet(bxnDtlDs,
                                bxnDelta[1]);
                        RecordSetHelper
                                .saveToDeltaRecordSet(bxnBxiDs, bxnDelta[2]);
                        RecordSetHelper
                                .saveToDeltaRecordSet(bxnUidDs, bxnDelta[3]);

                        VariantHolder<Object> bxnNewKey = new VariantHolder<Object>();
                        // add and confirm are chained. If either fails, errMsg holds that call's
                        // message.
                        if (!boxNoteHome.add(null, bxnDelta, bxnNewKey, null,
                                errMsg)
                                || !boxNoteHome.confirm(bxnNewKey.value, null,
                                        errMsg)) {
                            throw new Exception(errMsg.value);
                        }

                        // The new key is read as an Object array whose second element is the box
                        // note number.
                        String bxnNum = (String) ((Object[]) bxnNewKey.value)[1];

                        // 修改箱子来源单据
                        NamedStatement st = new NamedStatement(
                                TxUnit.getConnection());
                        st.prepare("UPDATE BOX SET SRC_DOC_TYPE = :SRC_DOC_TYPE"
                                + ", SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID"
                                + ", SRC_DOC_NUM = :SRC_DOC_NUM"
                                + " WHERE BOX_CODE = :BOX_CODE ");
                        st.setString("SRC_DOC_TYPE", "BXN");
                        // This uses the OWNER_ID saved on entry, not docUnitId, even though the
                        // box note was added while the warehouse's unit was registered.
                        st.setBigDecimal("SRC_DOC_UNIT_ID", unitId);
                        st.setString("SRC_DOC_NUM", bxnNum);
                        st.setString("BOX_CODE", boxCode);
                        st.executeUpdate();
                        st.close();

                    }
                    // takeOver runs only after every box has its own confirmed box note.
                    if (!goodsReceiptNoteHome.takeOver(grnKey, null, errMsg)) {
                        throw new Exception(errMsg.value);
                    }

                }
                // Receive runs after confirmation, and after take-over when boxing was needed, so
                // the note passes through every stage in order.
                if (!goodsReceiptNoteHome.receive(grnKey, null, errMsg)) {
                    throw new Exception(errMsg.value);
                }
            }
            HashMap<String, Object> regOptions = new HashMap<String, Object>();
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
            // Mark the transaction for rollback so that partial work is undone when a later step
            // fails: the created note, its modify and confirm, box notes and BOX updates. The
            // error text goes back through errMsg and the method returns false.
            TxUnit.setRollback();
            return false;
        } finally {
            if (!hasPasskey) {
                sysUserPa.revokePasskey();
            }
            // Put back the OWNER_ID read on entry, on success and on failure alike, because the
            // note was created under the warehouse's unit. USER_CODE is not put back and stays
            // registered in the session.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                    unitId);
        }
        return true;
    }
}
