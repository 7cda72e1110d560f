package com.jalratro.crosslink.logistics.monitor.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.document.homeintf.LocationHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.logistics.monitor.homeintf.DelivererTdfEventHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.logistics.stocktake.homeintf.StockAdjustmentNoteHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Waiter for deliverer-responsible transit difference events (RSP_UNIT = 'D'); reverseProcess
 * undoes a processed event by resetting it to check state and regenerating the documents it
 * replaced.
 */
public class DelivererTdfEventWaiter implements DelivererTdfEventHome {
    
	/**
     * 反处理交易差异事件。
     * 
     * @param key 键值：交易差异事件所属单位、单据类型、单据编号
     * @param result 返回反处理后的交易差异事件，为null时不返回
     * @param errors 错误信息
     * @return true：处理成功； false：处理失败
     * @exception 本方法不抛出异常，而是将异常信息存放于errors中。为方便描述，使用“抛出异常”指代上述操作。
     *            当交易差异事件不是已处理状态时，抛出IllogicException。
     */
    public boolean reverseProcess(Object key, VariantHolder<Object> result,
            VariantHolder<String> errors) {
        // Every failure path ends in the catch below, which formats the message into errors and
        // marks the transaction for rollback, so the status reset and all documents created here
        // are undone together.
        try {
            // The key must be a three-element array: delivering unit ID (BigDecimal), document
            // type, document number; any other shape fails with a ClassCastException that is
            // reported through errors.
            Object[] keys = (Object[]) key;
            BigDecimal unitID = (BigDecimal) keys[0];
            String docType = (String) keys[1];
            String docNum = (String) keys[2];

            // The remarks text is built once and written to both the stock adjustment note and the
            // delivery note, so both can be traced to this document type and number.
            String remarks = MessageFormat.format(bundle.getString("MSG_TRANSIT_DIFFERENCE_PROCESSING"), ((SysCodeHome) WaiterFactory
                    .getWaiter(SysCodeHome.class)).getCodeDescription("DOC_TYPE", docType), docNum);
            SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);

            // Starts as an empty string rather than null so the later equals("AD") test cannot
            // throw when the column holds a value.
            String STLMthd = "";
            BigDecimal waReID = null;
            
            NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
            // Reads the settlement method and the deliverer warehouse before the update below
            // clears the settlement method; reading after the update would lose it.
            namedStatement.prepare("SELECT TDF_STL_MTHD, DELIV_WAREH_ID FROM TRAN_DIFF_EVT WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE "
                    + "AND DELIV_DOC_NUM = :DELIV_DOC_NUM AND PROGRESS = :PROGRESS_PROCESSED AND RSP_UNIT = :RSP_UNIT");
            namedStatement.setBigDecimal("DELIV_UNIT_ID", unitID);
            namedStatement.setString("DELIV_DOC_TYPE", docType);
            namedStatement.setString("DELIV_DOC_NUM", docNum);
            namedStatement.setString("PROGRESS_PROCESSED", "PR");
            namedStatement.setString("RSP_UNIT", "D");
            ResultSet resultSet = namedStatement.executeQuery();
            // Only the first matching row is used; if several processed rows share the key, the
            // update below still resets all of them.
            if (resultSet.next()) {
                STLMthd = resultSet.getString("TDF_STL_MTHD");
                waReID = resultSet.getBigDecimal("DELIV_WAREH_ID");
            } else {
                // No processed deliverer-side event exists for this key, so there is nothing to
                // reverse.
                throw new IllogicException("The result is not found！");
            }
            resultSet.close();
            
            // Resets the event to "CK" and clears settlement method, handler and handling time;
            // the PROGRESS = 'PR' condition keeps a concurrent reverse from resetting the same
            // event twice.
            namedStatement.prepare("UPDATE TRAN_DIFF_EVT SET PROGRESS = :NEW_PROGRESS, TDF_STL_MTHD = :TDF_STL_MTHD, HDLR_ID = :HDLR_ID, "
            		+ "HDL_TIME = :HDL_TIME  WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE "
                    + "AND DELIV_DOC_NUM = :DELIV_DOC_NUM AND PROGRESS = :PROGRESS_PROCESSED AND RSP_UNIT = :RSP_UNIT");
            namedStatement.setString("NEW_PROGRESS", "CK");
            namedStatement.setString("TDF_STL_MTHD", null);
            namedStatement.setBigDecimal("HDLR_ID", null);
            namedStatement.setTimestamp("HDL_TIME", null);
            namedStatement.setBigDecimal("DELIV_UNIT_ID", unitID);
            namedStatement.setString("DELIV_DOC_TYPE", docType);
            namedStatement.setString("DELIV_DOC_NUM", docNum);
            namedStatement.setString("PROGRESS_PROCESSED", "PR");
            namedStatement.setString("RSP_UNIT", "D");
            // Zero rows updated means another transaction changed the event since the select, so
            // the reverse is refused.
            if (namedStatement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_UNPROCESSED"), DataModel.getDefault().getCaption("TRAN_DIFF_EVT"), docNum));
            }
            
            /**
			 * 重新生成交易差异事件所指向的单据。
			 */
            String envName = "REVERSING";
            // The previous REVERSING value is kept so the finally block can restore it exactly, or
            // deregister it when it was absent.
            String env = (String) WaiterFactory.getEnv(envName);
            // Records whether the user already held the passkey so the finally block revokes only
            // a passkey granted here.
            boolean hashPasskey = sysUserPa.hasPasskey();
            // From here on the session's OWNER_ID topic is switched to other units; it is restored
            // at the end of the transit branch only, not in finally.
            try {
                //设置反处理环境
            	BigDecimal _ownerID = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
                // Marks the environment as reversing while the document waiters below run.
                WaiterFactory.registerEnv(envName, "T");
                sysUserPa.grantPasskey();
                
                HashMap<String, String> fieldMap = new HashMap<String, String>();
	            Object[] keys1 = new Object[] {unitID, docNum};
	            // The original document's waiter is resolved from its type through DocIntf, so
	            // every type handled below needs a home mapping there.
	            EntityMonoReadable entityWaiter = (EntityMonoReadable) WaiterFactory.getWaiter(Class.forName(DocIntf.getHome(docType)));
	            VariantHolder orig = new VariantHolder();
	            // Four slots are expected: head, lines, batches and extras; only the first three
	            // are read from the original.
	            orig.value = (new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()});
	            if (!entityWaiter.get(keys1, orig, errors))
	                throw new Exception((String) errors.value);
	            RecordSet rsHead = ((RecordSet[]) orig.value)[0];
	            RecordSet rsLine = ((RecordSet[]) orig.value)[1];
	            RecordSet rsBatc = ((RecordSet[]) orig.value)[2];
	            // hasTransit is set only for SLC, SLO and PRC documents that reference an upstream
	            // document; every other type skips the transit documents.
	            boolean hasTransit = false;	// 是否涉及在途库
	            BigDecimal TRANUnitID = null;	// 在途单位编号
	            BigDecimal TRANWarehID = null;	// 在途库编号
	            BigDecimal TRANUnitID2 = null;	// 来源方发货单在途单位编号
	            Object[] keys2 = null;
	            
	            //获取来源方发货单在途单位
                if (docType.equals("SLC")) {
                    String saleNum = rsHead.getRecord(0).getField("ST_PSC_NUM").getString();
                    if (saleNum != null && saleNum.trim().length() > 0) {
                        hasTransit = true;
                        namedStatement.prepare("SELECT P.VENDER_ID, P.VDR_WAREH_ID, P.TRAN_UNIT_ID, S.UNIT_ID, S.SLC_NUM FROM (PSC P INNER JOIN SLC S ON (P.PSC_NUM = S.PSC_NUM)) "
                                + "WHERE P.PSC_NUM = :DOC_NUM");
                        namedStatement.setString("DOC_NUM", saleNum);
                        resultSet = namedStatement.executeQuery();
                        BigDecimal _TRANUnitID = null;
                        String _docNum = null;
                        // When no joined row is found, keys2 stays null while hasTransit is true,
                        // so the later entityWaiter.get(keys2, ...) receives a null key.
                        if(resultSet.next()) {
                        	TRANUnitID = resultSet.getBigDecimal("VENDER_ID");
                            TRANWarehID = resultSet.getBigDecimal("VDR_WAREH_ID");
                            TRANUnitID2 = resultSet.getBigDecimal("TRAN_UNIT_ID");
                            _TRANUnitID = resultSet.getBigDecimal("UNIT_ID");
                            _docNum = resultSet.getString("SLC_NUM");
                            keys2 = new Object[] {_TRANUnitID, _docNum};                            
                        }
                        resultSet.close();

                        // Fallback when the PSC has no vendor warehouse: take the warehouse of the
                        // most recent effective delivery entry in STB for the counterpart SLC.
                        if (TRANWarehID == null) {                  
                            namedStatement.prepare("SELECT WAREH_ID FROM STB WHERE SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE "
                                    + "AND SRC_DOC_NUM = :SRC_DOC_NUM AND DR_TYPE= :DR_TYPE AND EFFECTIVE = :EFFECTIVE ORDER BY OP_TIME DESC");
                            namedStatement.setBigDecimal("SRC_DOC_UNIT_ID", _TRANUnitID);
                            namedStatement.setString("SRC_DOC_TYPE", "SLC");
                            namedStatement.setString("SRC_DOC_NUM", _docNum);
                            namedStatement.setString("DR_TYPE", "D");
                            namedStatement.setString("EFFECTIVE", "T");
                            resultSet = namedStatement.executeQuery();
                            if (resultSet.next()) {
                                TRANWarehID = resultSet.getBigDecimal("WAREH_ID");
                            }
                            resultSet.close();
                        }
                    }
                }

                else if (docType.equals("SLO")) {
                    String psoNum = rsHead.getRecord(0).getField("ST_PSO_NUM").getString();
                    if (psoNum != null && psoNum.trim().length() > 0) {
                        hasTransit = true;
                        namedStatement
                                .prepare("SELECT P.VENDER_ID, O.DELIV_WAREH_ID, P.TRAN_UNIT_ID, S.UNIT_ID, S.SLO_NUM FROM ((PSO O INNER JOIN PSC P ON (P.PSC_NUM = O.PSC_NUM)) "
                                        + " INNER JOIN SLO S ON (O.PSO_NUM = S.PSO_NUM)) WHERE O.PSO_NUM = :DOC_NUM");
                        namedStatement.setString("DOC_NUM", psoNum);

                        resultSet = namedStatement.executeQuery();
                        BigDecimal _TRANUnitID = null;
                        String _docNum = null;
                        if (resultSet.next()) {
                            TRANUnitID = resultSet.getBigDecimal("VENDER_ID");
                            TRANWarehID = resultSet.getBigDecimal("DELIV_WAREH_ID");
                            TRANUnitID2 = resultSet.getBigDecimal("TRAN_UNIT_ID");
                            _TRANUnitID = resultSet.getBigDecimal("UNIT_ID");
                            _docNum = resultSet.getString("SLO_NUM");
                            keys2 = new Object[] {_TRANUnitID, _docNum};
                        }
                        resultSet.close();

                        if (TRANWarehID == null) {                     
                            namedStatement.prepare("SELECT WAREH_ID FROM STB WHERE SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE "
                                    + "AND SRC_DOC_NUM = :SRC_DOC_NUM AND DR_TYPE= :DR_TYPE AND EFFECTIVE = :EFFECTIVE ORDER BY OP_TIME DESC");
                            namedStatement.setBigDecimal("SRC_DOC_UNIT_ID", _TRANUnitID);
                            namedStatement.setString("SRC_DOC_TYPE", "SLO");
                            namedStatement.setString("SRC_DOC_NUM", _docNum);
                            namedStatement.setString("DR_TYPE", "D");
                            namedStatement.setString("EFFECTIVE", "T");
                            resultSet = namedStatement.executeQuery();
                            if (resultSet.next()) {
                                TRANWarehID = resultSet.getBigDecimal("WAREH_ID");
                            }
                            resultSet.close();
                        }
                    }
                }
                
                else if (docType.equals("PRC")) {
                    String rtcNum = rsHead.getRecord(0).getField("ST_RTC_NUM").getString();
                    if (rtcNum != null && rtcNum.trim().length() > 0) {
                        hasTransit = true;
                        namedStatement.prepare("SELECT P.VENDEE_ID, P.VDE_WAREH_ID, P.TRAN_UNIT_ID, S.UNIT_ID, S.PRC_NUM FROM (RTC P INNER JOIN PRC S ON (P.RTC_NUM = S.RTC_NUM)) "
                                + "WHERE P.RTC_NUM = :DOC_NUM");
                        namedStatement.setString("DOC_NUM", rtcNum);
                        resultSet = namedStatement.executeQuery();
                        BigDecimal _TRANUnitID = null;
                        String _docNum = null;
                        if (resultSet.next()) {
                            TRANUnitID = resultSet.getBigDecimal("VENDEE_ID");
                            TRANWarehID = resultSet.getBigDecimal("VDE_WAREH_ID");
                            TRANUnitID2 = resultSet.getBigDecimal("TRAN_UNIT_ID");
                            _TRANUnitID = resultSet.getBigDecimal("UNIT_ID");
                            _docNum = resultSet.getString("PRC_NUM");
                            keys2 = new Object[] {_TRANUnitID, _docNum};
                        }
                        resultSet.close();

                        if (TRANWarehID == null) {
                            namedStatement.prepare("SELECT WAREH_ID FROM STB WHERE SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE "
                                    + "AND SRC_DOC_NUM = :SRC_DOC_NUM AND DR_TYPE= :DR_TYPE AND EFFECTIVE = :EFFECTIVE ORDER BY OP_TIME DESC");
                            namedStatement.setBigDecimal("SRC_DOC_UNIT_ID", _TRANUnitID);
                            namedStatement.setString("SRC_DOC_TYPE", "PRC");
                            namedStatement.setString("SRC_DOC_NUM", _docNum);
                            namedStatement.setString("DR_TYPE", "D");
                            namedStatement.setString("EFFECTIVE", "T");
                            resultSet = namedStatement.executeQuery();
                            if (resultSet.next()) {
                            	TRANWarehID = resultSet.getBigDecimal("WAREH_ID");
                            }
                            resultSet.close();
                        }
                    }
                }
                
	            //生成库调单
	            if (STLMthd.equals("AD")) {//在途库存调整
	                BigDecimal warehID = null;
	                // With transit involved, the adjustment is made in the transit warehouse under
	                // the transit unit as owner.
	                if (hasTransit) {//是否涉及在途库
	                    warehID = TRANWarehID;
	                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", TRANUnitID);
	                } else {
	                    warehID = waReID;
	                }
	                
	                // The holder is reused; fresh record sets avoid mixing the original document's
	                // rows into the adjustment structure.
	                orig.value = (new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()});
	                StockAdjustmentNoteHome stockAdjustmentNoteHome = (StockAdjustmentNoteHome) WaiterFactory.getWaiter(StockAdjustmentNoteHome.class);
	                if (!stockAdjustmentNoteHome.getStructure(orig, errors))
	                    throw new Exception((String) errors.value);
	                RecordSet rsHead1 = ((RecordSet[]) orig.value)[0];
	                RecordSet rsLine1 = ((RecordSet[]) orig.value)[1];
	                RecordSet rsBatc1 = ((RecordSet[]) orig.value)[2];
	                RecordSet rsExta1 = ((RecordSet[]) orig.value)[3];
	                Record record = rsHead1.append();
	                // These head fields are skipped during the copy so the adjustment note
	                // receives its own unit, dates and status values.
	                fieldMap.clear();
	                fieldMap.put("UNIT_ID", null);
	                fieldMap.put("FSCL_UNIT_ID", null);
	                fieldMap.put("DOC_DATE", null);
	                fieldMap.put("FSCL_DATE", null);
	                fieldMap.put("PROGRESS", null);
	                fieldMap.put("EFFECTIVE", null);
	                fieldMap.put("SUSPENDED", null);
	                fieldMap.put("CANCELLED", null);
	                // The warehouse is set before copyFrom; if the source head has a WAREH_ID
	                // field that is not in the skip map, it is overwritten by the copy.
	                record.getField("WAREH_ID").setNumber(warehID);
	                record.copyFrom(rsHead.getRecord(0), fieldMap);
	                WarehouseHome warehouseHome = (WarehouseHome) WaiterFactory.getWaiter(WarehouseHome.class);
	                VariantHolder orig2 = new VariantHolder();
	                orig2.value = new RecordSet();
	                // Fiscal unit and location usage come from the warehouse rather than from the
	                // original document.
	                if(!warehouseHome.get(warehID, orig2, errors))
	                	throw new Exception((String) errors.value);
	                RecordSet rsWareh = (RecordSet) orig2.value;
	                Record record2 = rsWareh.getRecord(0);
	                record.getField("FSCL_UNIT_ID").setNumber(record2.getField("FSCL_UNIT_ID").getNumber());
	                record.getField("LOC_ADOPTED").setString(record2.getField("LOC_ADOPTED").getString());
	                record.getField("SAD_TYPE").setString("OTH");
	                record.getField("REMARKS").setString(remarks);
	                fieldMap.clear();
	                fieldMap.put("UNIT_ID", null);
	                // One adjustment line per original line whose delivered and received
	                // quantities differ; example: DELIV_QTY 10 and RCV_QTY 7 give QTY 3, and 7
	                // against 10 gives -3.
	                for (int rowIndex = 0; rowIndex < rsLine.recordCount(); rowIndex++) {
	                    double differ = rsLine.getRecord(rowIndex).getField("DELIV_QTY").getDouble()
	                            - rsLine.getRecord(rowIndex).getField("RCV_QTY").getDouble();
	                    // Comparing through BigDecimal yields the same result as differ != 0 for a
	                    // double; lines with no difference are skipped.
	                    if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
	                        Record record2_1 = rsLine1.append();
	                        record2_1.copyFrom(rsLine.getRecord(rowIndex), fieldMap);
	                        record2_1.getField("QTY").setNumber(BigDecimal.valueOf(differ));
	                        // With locations in use the first location listed for the warehouse is
	                        // taken; a warehouse with no locations makes getRecord(0) fail.
	                        if(record.getField("LOC_ADOPTED").getString().equals("T")){
	                            LocationHome locationHome = (LocationHome) WaiterFactory.getWaiter(LocationHome.class);
	            		        VariantHolder vh = new VariantHolder();
	            		        vh.value = new RecordSet();
	            		        if(!locationHome.list(warehID, null, vh, errors))
	            		        	throw new Exception((String) errors.value);
	            		        RecordSet rsLocation = (RecordSet) vh.value;
	            		        Record record3_2 = rsLocation.getRecord(0);
	            		        record2_1.getField("LOC_ID").setNumber(record3_2.getField("LOC_ID").getNumber());
	                        }else {
	            		        record2_1.getField("LOC_ID").setNumber(Global.UNKNOWN_ID);
	            		    }
	                        record2_1.post();
	                    }
	                }
	                fieldMap.clear();
	                fieldMap.put("UNIT_ID", null);
	                // Batch rows follow the same rule with DELIV_BOX minus RCV_BOX; LINE_NUM is
	                // the source row index plus 1, so skipped rows leave gaps.
	                for (int rowIndex = 0; rowIndex < rsBatc.recordCount(); rowIndex++) {
	                    double differ = rsBatc.getRecord(rowIndex).getField("DELIV_BOX").getDouble()
	                            - rsBatc.getRecord(rowIndex).getField("RCV_BOX").getDouble();
	                    if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
	                        Record record2_1 = rsBatc1.append();
	                        record2_1.copyFrom(rsBatc.getRecord(rowIndex), fieldMap);
	                        record2_1.getField("BOX").setNumber(BigDecimal.valueOf(differ));
	                        record2_1.getField("LINE_NUM").setNumber(new BigDecimal(rowIndex+1));
	                        if(record.getField("LOC_ADOPTED").getString().equals("T")){
	                            LocationHome locationHome = (LocationHome) WaiterFactory.getWaiter(LocationHome.class);
	            		        VariantHolder vh = new VariantHolder();
	            		        vh.value = new RecordSet();
	            		        if(!locationHome.list(warehID, null, vh, errors))
	            		        	throw new Exception((String) errors.value);
	            		        RecordSet rsLocation = (RecordSet) vh.value;
	            		        Record record3_2 = rsLocation.getRecord(0);
	            		        record2_1.getField("LOC_ID").setNumber(record3_2.getField("LOC_ID").getNumber());
	                        }else {
	            		        record2_1.getField("LOC_ID").setNumber(Global.UNKNOWN_ID);
	            		    }
	                        record2_1.post();
	                    }
	                }
	                
	                // Stock form is ASSORTED when any batch row was generated, otherwise BULK.
	                record.getField("STK_FORM").setString((rsBatc1.recordCount() > 0) ? StockForm.ASSORTED : StockForm.BULK);
	                record.post();
	                
	                DeltaRecordSet[] drs = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
	                RecordSetHelper.saveToDeltaRecordSet(rsHead1, drs[0]);
	                RecordSetHelper.saveToDeltaRecordSet(rsLine1, drs[1]);
	                RecordSetHelper.saveToDeltaRecordSet(rsBatc1, drs[2]);
	                RecordSetHelper.saveToDeltaRecordSet(rsExta1, drs[3]);
	                VariantHolder orig3 = new VariantHolder();
	                VariantHolder vh1 = new VariantHolder();
	                // The note is added, confirmed, checked and posted in this order; the first
	                // step that returns false stops the chain and its message is thrown.
	                if (stockAdjustmentNoteHome.add(null, drs, vh1, orig3, errors)
	                        && stockAdjustmentNoteHome.confirm(vh1.value, null, errors) 
	                        && stockAdjustmentNoteHome.check(vh1.value, null, errors) 
	                        && stockAdjustmentNoteHome.post(vh1.value, null, errors)) {
	                } else {
	                    throw new Exception((String) errors.value);
	                }
	            }

	            //生成发货单
	            orig.value = (new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()});
	            GoodsDeliveryNoteHome goodsDeliveryNoteHome1 = (GoodsDeliveryNoteHome) WaiterFactory
	                    .getWaiter(GoodsDeliveryNoteHome.class);
	            if (!goodsDeliveryNoteHome1.getStructure(orig, errors))
	                throw new Exception((String) errors.value);
	            RecordSet rsHead2 = ((RecordSet[]) orig.value)[0];
	            RecordSet rsLine2 = ((RecordSet[]) orig.value)[1];
	            RecordSet rsBatc2 = ((RecordSet[]) orig.value)[2];
	            RecordSet rsExta2 = ((RecordSet[]) orig.value)[3];
	            // rs2 holds empty copies of the delivery structure taken before any row is
	            // appended; it collects the rows for the transit delivery note.
	            RecordSet[] rs2 = new RecordSet[]{(RecordSet) rsHead2.clone(), (RecordSet) rsLine2.clone(), (RecordSet) rsBatc2.clone(),	(RecordSet) rsExta2.clone()};
	            Record record3 = rsHead2.append();
	            // Status, dates and source fields are skipped so the new delivery note does not
	            // inherit them from the original document.
	            fieldMap.clear();
	            fieldMap.put("DOC_DATE", null);
	            fieldMap.put("FSCL_UNIT_ID", null);
	            fieldMap.put("RCV_FSCL_UNIT_ID", null);
	            fieldMap.put("PROGRESS", null);
	            fieldMap.put("EFFECTIVE", null);
	            fieldMap.put("SUSPENDED", null);
	            fieldMap.put("CANCELLED", null);
	            fieldMap.put("SRC_DOC_UNIT_ID", null);
	            fieldMap.put("SRC_DOC_NUM", null);
	            fieldMap.put("TRAN_UNIT_ID", null);
	            // For sales documents the receiver is the transit unit when one is set, otherwise
	            // the vendee and its warehouse.
	            if (docType.equals("SLC")) {
	                if (!rsHead.getRecord(0).getField("TRAN_UNIT_ID").isNull()) {
	                    fieldMap.put("RCV_UNIT_ID", "TRAN_UNIT_ID");
	                    fieldMap.put("RCV_WAREH_ID", null);
	                } else {
	                    fieldMap.put("RCV_UNIT_ID", "VENDEE_ID");
	                    fieldMap.put("RCV_WAREH_ID", "VDE_WAREH_ID");
	                }
	                fieldMap.put("BRDG_MODE", "SL_BRDG_MODE");
	                // IS_CMS selects between the consignment mode pair and the plain sale pair for
	                // delivery and fiscal delivery mode.
	                boolean isCMS = BoolStr.getBoolean(rsHead.getRecord(0).getField("IS_CMS").getString());
	                record3.copyFrom(rsHead.getRecord(0), fieldMap);
	                record3.getField("DELIV_MODE").setString(isCMS ? "CMSL" : "SELL");
	                record3.getField("FSCL_DELIV_MODE").setString(isCMS ? "TRAN" : "SELL");
	                record3.post();
	                
	                fieldMap.clear();
	                // fieldMap is cleared, so line rows are copied field for field with no
	                // renaming.
	                for (int rowIndex = 0; rowIndex < rsLine.recordCount(); rowIndex++) {
	                    double differ = rsLine.getRecord(rowIndex).getField("DELIV_QTY").getDouble()
	                            - rsLine.getRecord(rowIndex).getField("RCV_QTY").getDouble();
	                    if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
	                        Record record3_2 = rsLine2.append();
	                        record3_2.copyFrom(rsLine.getRecord(rowIndex), fieldMap);
	                        record3_2.getField("QTY").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(differ));
	                        // VAL = FNL_PRICE × difference rounded half-up to 2 places; example:
	                        // 12.50 × 3 = 37.50.
	                        BigDecimal val = new BigDecimal(record3_2.getField("FNL_PRICE").getDouble() * differ) .setScale(2, BigDecimal.ROUND_HALF_UP);
	                        record3_2.getField("VAL").setNumber(val);
	                        // TAX is the tax share inside a tax-inclusive value: VAL / (1 + rate)
	                        // × rate; example: 113.00 at 0.13 gives 13.00. Zero value gives zero
	                        // tax.
	                        record3_2.getField("TAX").setNumber(val.compareTo(BigDecimal.ZERO) == 0? BigDecimal.ZERO : new BigDecimal(val.doubleValue()/ (1 + record3_2.getField("TAX_RATE").getDouble())* record3_2.getField("TAX_RATE").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP));
	                        record3_2.getField("MKV").setNumber(new BigDecimal(rsLine.getRecord(rowIndex).getField("MK_UNIT_PRICE").getDouble() * differ).setScale(2, BigDecimal.ROUND_HALF_UP));
	                        record3_2.post();
	                        // The same line is also kept for the transit delivery note; its prices
	                        // are replaced later from the counterpart document.
	                        if(hasTransit) {
	                        	Record record1 = rs2[1].append();
	                            record1.copyFrom(record3_2, fieldMap);
	                            record1.post();
	                        }
	                    }
	                }
	                
	                fieldMap.clear();
	                for (int rowIndex = 0; rowIndex < rsBatc.recordCount(); rowIndex++) {
	                    double differ = rsBatc.getRecord(rowIndex).getField("DELIV_BOX").getDouble()
	                            - rsBatc.getRecord(rowIndex).getField("RCV_BOX").getDouble();
	                    if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
	                        Record record3_2 = rsBatc2.append();
	                        record3_2.copyFrom(rsBatc.getRecord(rowIndex), fieldMap);
	                        record3_2.getField("BOX").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(differ));
	                        // LINE_NUM is the source batch index plus 1 rather than a count of
	                        // generated rows.
	                        record3_2.getField("LINE_NUM").setNumber(new BigDecimal(rowIndex+1));
	                        record3_2.post();
	                        if(hasTransit) {
	                        	Record record1 = rs2[2].append();
	                            record1.copyFrom(record3_2, fieldMap);
	                            record1.post();
	                        }
	                    }
	                }
	            } 
	            else if (docType.equals("SLO")) {
	                if (!rsHead.getRecord(0).getField("TRAN_UNIT_ID").isNull()) {
	                    fieldMap.put("RCV_UNIT_ID", "TRAN_UNIT_ID");
	                    fieldMap.put("RCV_WAREH_ID", null);
	                } else {
	                    fieldMap.put("RCV_UNIT_ID", "VENDEE_ID");
	                }
	                fieldMap.put("BRDG_MODE", "SL_BRDG_MODE");
	                boolean isCMS = BoolStr.getBoolean(rsHead.getRecord(0).getField("IS_CMS").getString());
	                record3.copyFrom(rsHead.getRecord(0), fieldMap);
	                record3.getField("DELIV_MODE").setString(isCMS ? "CMSL" : "SELL");
	                record3.getField("FSCL_DELIV_MODE").setString(isCMS ? "TRAN" : "SELL");
	                record3.post();

	                fieldMap.clear();
	                for (int rowIndex = 0; rowIndex < rsLine.recordCount(); rowIndex++) {
	                    double differ = rsLine.getRecord(rowIndex).getField("DELIV_QTY").getDouble()
	                            - rsLine.getRecord(rowIndex).getField("RCV_QTY").getDouble();
	                    if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
	                        Record record3_2 = rsLine2.append();
	                        record3_2.copyFrom(rsLine.getRecord(rowIndex), fieldMap);
	                        record3_2.getField("QTY").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(differ));
	                        BigDecimal val = new BigDecimal(record3_2.getField("FNL_PRICE").getDouble() * differ) .setScale(2, BigDecimal.ROUND_HALF_UP);
	                        record3_2.getField("VAL").setNumber(val);
	                        record3_2.getField("TAX").setNumber(val.compareTo(BigDecimal.ZERO) == 0? BigDecimal.ZERO : new BigDecimal(val.doubleValue()/ (1 + record3_2.getField("TAX_RATE").getDouble())* record3_2.getField("TAX_RATE").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP));
	                        record3_2.getField("MKV").setNumber(new BigDecimal(rsLine.getRecord(rowIndex).getField("MK_UNIT_PRICE").getDouble() * differ).setScale(2, BigDecimal.ROUND_HALF_UP));
	                        record3_2.post();
	                        if(hasTransit) {
	                        	Record record1 = rs2[1].append();
	                            record1.copyFrom(record3_2, fieldMap);
	                            record1.post();
	                        }
	                    }
	                }
	                
	                fieldMap.clear();
	                for (int rowIndex = 0; rowIndex < rsBatc.recordCount(); rowIndex++) {
	                    double differ = rsBatc.getRecord(rowIndex).getField("DELIV_BOX").getDouble()
	                            - rsBatc.getRecord(rowIndex).getField("RCV_BOX").getDouble();
	                    if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
	                        Record record3_2 = rsBatc2.append();
	                        record3_2.copyFrom(rsBatc.getRecord(rowIndex), fieldMap);
	                        record3_2.getField("BOX").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("LINE_NUM").setNumber(new BigDecimal(rowIndex+1));
	                        record3_2.post();
	                        if(hasTransit) {
	                        	Record record1 = rs2[2].append();
	                            record1.copyFrom(record3_2, fieldMap);
	                            record1.post();
	                        }
	                    }
	                }
	            } 
	            else if (docType.equals("PRC")) {
	                if (!rsHead.getRecord(0).getField("TRAN_UNIT_ID").isNull()) {
	                    fieldMap.put("RCV_UNIT_ID", "TRAN_UNIT_ID");
	                    fieldMap.put("RCV_WAREH_ID", null);
	                } else {
	                    fieldMap.put("RCV_UNIT_ID", "VENDER_ID");
	                    fieldMap.put("RCV_WAREH_ID", "VDR_WAREH_ID");
	                }
	                fieldMap.put("BRDG_MODE", "PR_BRDG_MODE");
	                boolean isCMS = BoolStr.getBoolean(rsHead.getRecord(0).getField("IS_CMS").getString());
	                record3.copyFrom(rsHead.getRecord(0), fieldMap);
	                record3.getField("DELIV_MODE").setString(isCMS ? "CDPR" : "PURT");
	                record3.getField("FSCL_DELIV_MODE").setString(isCMS ? "TRAN" : "PURT");
	                record3.post();

	                fieldMap.clear();
	                for (int rowIndex = 0; rowIndex < rsLine.recordCount(); rowIndex++) {
	                    double differ = rsLine.getRecord(rowIndex).getField("DELIV_QTY").getDouble()
	                            - rsLine.getRecord(rowIndex).getField("RCV_QTY").getDouble();
	                    if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
	                        Record record3_2 = rsLine2.append();
	                        record3_2.copyFrom(rsLine.getRecord(rowIndex), fieldMap);
	                        record3_2.getField("QTY").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(differ));
	                        BigDecimal val = new BigDecimal(record3_2.getField("FNL_PRICE").getDouble() * differ) .setScale(2, BigDecimal.ROUND_HALF_UP);
	                        record3_2.getField("VAL").setNumber(val);
	                        record3_2.getField("TAX").setNumber(val.compareTo(BigDecimal.ZERO) == 0? BigDecimal.ZERO : new BigDecimal(val.doubleValue()/ (1 + record3_2.getField("TAX_RATE").getDouble())* record3_2.getField("TAX_RATE").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP));
	                        record3_2.getField("MKV").setNumber(new BigDecimal(rsLine.getRecord(rowIndex).getField("MK_UNIT_PRICE").getDouble() * differ).setScale(2, BigDecimal.ROUND_HALF_UP));
	                        record3_2.post();
	                        if(hasTransit) {
	                        	Record record1 = rs2[1].append();
	                            record1.copyFrom(record3_2, fieldMap);
	                            record1.post();
	                        }
	                    }
	                }
	                
	                fieldMap.clear();
	                for (int rowIndex = 0; rowIndex < rsBatc.recordCount(); rowIndex++) {
	                    double differ = rsBatc.getRecord(rowIndex).getField("DELIV_BOX").getDouble()
	                            - rsBatc.getRecord(rowIndex).getField("RCV_BOX").getDouble();
	                    if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
	                        Record record3_2 = rsBatc2.append();
	                        record3_2.copyFrom(rsBatc.getRecord(rowIndex), fieldMap);
	                        record3_2.getField("BOX").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("LINE_NUM").setNumber(new BigDecimal(rowIndex+1));
	                        record3_2.post();
	                        if(hasTransit) {
	                        	Record record1 = rs2[2].append();
	                            record1.copyFrom(record3_2, fieldMap);
	                            record1.post();
	                        }
	                    }
	                }
	            }
	            else if (docType.equals("CPR")) {
	                fieldMap.put("RCV_UNIT_ID", "VENDEE_ID");
	                record3.copyFrom(rsHead.getRecord(0), fieldMap);
	                record3.getField("DELIV_MODE").setString("PRES");
	                record3.getField("FSCL_DELIV_MODE").setString("PRES");
	                record3.post();

	                fieldMap.clear();
	                for (int rowIndex = 0; rowIndex < rsLine.recordCount(); rowIndex++) {
	                    double differ = rsLine.getRecord(rowIndex).getField("DELIV_QTY").getDouble()
	                            - rsLine.getRecord(rowIndex).getField("RCV_QTY").getDouble();
	                    if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
	                        Record record3_2 = rsLine2.append();
	                        record3_2.copyFrom(rsLine.getRecord(rowIndex), fieldMap);
	                        record3_2.getField("QTY").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(differ));
	                        // VAL is taken from the source line's FNL_PRICE, since this branch
	                        // does not recompute prices.
	                        record3_2.getField("VAL").setNumber( new BigDecimal(rsLine.getRecord(rowIndex).getField("FNL_PRICE").getDouble() * differ).setScale(2, BigDecimal.ROUND_HALF_UP));
	                        record3_2.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
	                        record3_2.getField("TAX").setNumber(BigDecimal.ZERO);
	                        record3_2.post();
	                    }
	                }
	                
	                fieldMap.clear();
	                for (int rowIndex = 0; rowIndex < rsBatc.recordCount(); rowIndex++) {
	                    double differ = rsBatc.getRecord(rowIndex).getField("DELIV_BOX").getDouble()
	                            - rsBatc.getRecord(rowIndex).getField("RCV_BOX").getDouble();
	                    if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
	                        Record record3_2 = rsBatc2.append();
	                        record3_2.copyFrom(rsBatc.getRecord(rowIndex), fieldMap);
	                        record3_2.getField("BOX").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("LINE_NUM").setNumber(new BigDecimal(rowIndex+1));
	                        record3_2.post();
	                    }
	                }
	            }
	            else if (docType.equals("IBC")) {
	                record3.copyFrom(rsHead.getRecord(0), fieldMap);
	                record3.getField("DELIV_MODE").setString("ITOD");
	                record3.getField("FSCL_DELIV_MODE").setString("TRAN");
	                record3.post();

	                fieldMap.clear();
	                for (int rowIndex = 0; rowIndex < rsLine.recordCount(); rowIndex++) {
	                    double differ = rsLine.getRecord(rowIndex).getField("DELIV_QTY").getDouble()
	                            - rsLine.getRecord(rowIndex).getField("RCV_QTY").getDouble();
	                    if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
	                        Record record3_2 = rsLine2.append();
	                        record3_2.copyFrom(rsLine.getRecord(rowIndex), fieldMap);
	                        record3_2.getField("QTY").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(differ));
	                        BigDecimal val = new BigDecimal(record3_2.getField("FNL_PRICE").getDouble() * differ) .setScale(2, BigDecimal.ROUND_HALF_UP);
	                        record3_2.getField("VAL").setNumber(val);
	                        record3_2.getField("TAX").setNumber(val.compareTo(BigDecimal.ZERO) == 0? BigDecimal.ZERO : new BigDecimal(val.doubleValue()/ (1 + record3_2.getField("TAX_RATE").getDouble())* record3_2.getField("TAX_RATE").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP));
	                        record3_2.getField("MKV").setNumber(new BigDecimal(rsLine.getRecord(rowIndex).getField("MK_UNIT_PRICE").getDouble() * differ).setScale(2, BigDecimal.ROUND_HALF_UP));
	                        record3_2.post();
	                    }
	                }
	                
	                fieldMap.clear();
	                for (int rowIndex = 0; rowIndex < rsBatc.recordCount(); rowIndex++) {
	                    double differ = rsBatc.getRecord(rowIndex).getField("DELIV_BOX").getDouble()
	                            - rsBatc.getRecord(rowIndex).getField("RCV_BOX").getDouble();
	                    if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
	                        Record record3_2 = rsBatc2.append();
	                        record3_2.copyFrom(rsBatc.getRecord(rowIndex), fieldMap);
	                        record3_2.getField("BOX").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("LINE_NUM").setNumber(new BigDecimal(rowIndex+1));
	                        record3_2.post();
	                    }
	                }
	            }
	            else if (docType.equals("IBO")) {
	                record3.copyFrom(rsHead.getRecord(0), fieldMap);
	                record3.getField("DELIV_MODE").setString("ITOD");
	                record3.getField("FSCL_DELIV_MODE").setString("TRAN");
	                record3.post();

	                fieldMap.clear();
	                for (int rowIndex = 0; rowIndex < rsLine.recordCount(); rowIndex++) {
	                    double differ = rsLine.getRecord(rowIndex).getField("DELIV_QTY").getDouble()
	                            - rsLine.getRecord(rowIndex).getField("RCV_QTY").getDouble();
	                    if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
	                        Record record3_2 = rsLine2.append();
	                        record3_2.copyFrom(rsLine.getRecord(rowIndex), fieldMap);
	                        record3_2.getField("QTY").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(differ));
	                        BigDecimal val = new BigDecimal(record3_2.getField("FNL_PRICE").getDouble() * differ) .setScale(2, BigDecimal.ROUND_HALF_UP);
	                        record3_2.getField("VAL").setNumber(val);
	                        record3_2.getField("TAX").setNumber(val.compareTo(BigDecimal.ZERO) == 0? BigDecimal.ZERO : new BigDecimal(val.doubleValue()/ (1 + record3_2.getField("TAX_RATE").getDouble())* record3_2.getField("TAX_RATE").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP));
	                        record3_2.getField("MKV").setNumber(new BigDecimal(rsLine.getRecord(rowIndex).getField("MK_UNIT_PRICE").getDouble() * differ).setScale(2, BigDecimal.ROUND_HALF_UP));
	                        record3_2.post();
	                    }
	                }
	                
	                fieldMap.clear();
	                for (int rowIndex = 0; rowIndex < rsBatc.recordCount(); rowIndex++) {
	                    double differ = rsBatc.getRecord(rowIndex).getField("DELIV_BOX").getDouble()
	                            - rsBatc.getRecord(rowIndex).getField("RCV_BOX").getDouble();
	                    if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
	                        Record record3_2 = rsBatc2.append();
	                        record3_2.copyFrom(rsBatc.getRecord(rowIndex), fieldMap);
	                        record3_2.getField("BOX").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("LINE_NUM").setNumber(new BigDecimal(rowIndex+1));
	                        record3_2.post();
	                    }
	                }
	            }
	            else if (docType.equals("IRC")) {
	                record3.copyFrom(rsHead.getRecord(0), fieldMap);
	                record3.getField("DELIV_MODE").setString("ITRT");
	                record3.getField("FSCL_DELIV_MODE").setString("TRAN");
	                record3.post();

	                fieldMap.clear();
	                for (int rowIndex = 0; rowIndex < rsLine.recordCount(); rowIndex++) {
	                    double differ = rsLine.getRecord(rowIndex).getField("DELIV_QTY").getDouble()
	                            - rsLine.getRecord(rowIndex).getField("RCV_QTY").getDouble();
	                    if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
	                        Record record3_2 = rsLine2.append();
	                        record3_2.copyFrom(rsLine.getRecord(rowIndex), fieldMap);
	                        record3_2.getField("QTY").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(differ));
	                        BigDecimal val = new BigDecimal(record3_2.getField("FNL_PRICE").getDouble() * differ) .setScale(2, BigDecimal.ROUND_HALF_UP);
	                        record3_2.getField("VAL").setNumber(val);
	                        record3_2.getField("TAX").setNumber(val.compareTo(BigDecimal.ZERO) == 0? BigDecimal.ZERO : new BigDecimal(val.doubleValue()/ (1 + record3_2.getField("TAX_RATE").getDouble())* record3_2.getField("TAX_RATE").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP));
	                        record3_2.getField("MKV").setNumber(new BigDecimal(rsLine.getRecord(rowIndex).getField("MK_UNIT_PRICE").getDouble() * differ).setScale(2, BigDecimal.ROUND_HALF_UP));
	                        record3_2.post();
	                    }
	                }
	                
	                fieldMap.clear();
	                for (int rowIndex = 0; rowIndex < rsBatc.recordCount(); rowIndex++) {
	                    double differ = rsBatc.getRecord(rowIndex).getField("DELIV_BOX").getDouble()
	                            - rsBatc.getRecord(rowIndex).getField("RCV_BOX").getDouble();
	                    if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
	                        Record record3_2 = rsBatc2.append();
	                        record3_2.copyFrom(rsBatc.getRecord(rowIndex), fieldMap);
	                        record3_2.getField("BOX").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("LINE_NUM").setNumber(new BigDecimal(rowIndex+1));
	                        record3_2.post();
	                    }
	                }
	            }
	            else if (docType.equals("TFN")) {
	                record3.copyFrom(rsHead.getRecord(0), fieldMap);
	                record3.getField("DELIV_MODE").setString("TRAN");
	                record3.getField("FSCL_DELIV_MODE").setString("TRAN");
	                record3.post();

	                fieldMap.clear();
	                for (int rowIndex = 0; rowIndex < rsLine.recordCount(); rowIndex++) {
	                    double differ = rsLine.getRecord(rowIndex).getField("DELIV_QTY").getDouble()
	                            - rsLine.getRecord(rowIndex).getField("RCV_QTY").getDouble();
	                    if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
	                        Record record3_2 = rsLine2.append();
	                        record3_2.copyFrom(rsLine.getRecord(rowIndex), fieldMap);
	                        record3_2.getField("QTY").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(differ));
	                        BigDecimal val = new BigDecimal(record3_2.getField("FNL_PRICE").getDouble() * differ) .setScale(2, BigDecimal.ROUND_HALF_UP);
	                        record3_2.getField("VAL").setNumber(val);
	                        record3_2.getField("TAX").setNumber(val.compareTo(BigDecimal.ZERO) == 0? BigDecimal.ZERO : new BigDecimal(val.doubleValue()/ (1 + record3_2.getField("TAX_RATE").getDouble())* record3_2.getField("TAX_RATE").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP));
	                        record3_2.getField("MKV").setNumber(new BigDecimal(rsLine.getRecord(rowIndex).getField("MK_UNIT_PRICE").getDouble() * differ).setScale(2, BigDecimal.ROUND_HALF_UP));
	                        record3_2.post();
	                    }
	                }
	                
	                fieldMap.clear();
	                for (int rowIndex = 0; rowIndex < rsBatc.recordCount(); rowIndex++) {
	                    double differ = rsBatc.getRecord(rowIndex).getField("DELIV_BOX").getDouble()
	                            - rsBatc.getRecord(rowIndex).getField("RCV_BOX").getDouble();
	                    if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
	                        Record record3_2 = rsBatc2.append();
	                        record3_2.copyFrom(rsBatc.getRecord(rowIndex), fieldMap);
	                        record3_2.getField("BOX").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("LINE_NUM").setNumber(new BigDecimal(rowIndex+1));
	                        record3_2.post();
	                    }
	                }
	            }
	            else if (docType.equals("MRQ")) {
	                record3.copyFrom(rsHead.getRecord(0), fieldMap);
	                record3.getField("DELIV_MODE").setString("MTAP");
	                record3.getField("FSCL_DELIV_MODE").setString("MTAP");
	                record3.getField("BXI_ENABLED").setString("F");
	                record3.post();

	                fieldMap.clear();
	                fieldMap.put("FNL_PRICE", "UNIT_PRICE");
	                for (int rowIndex = 0; rowIndex < rsLine.recordCount(); rowIndex++) {
	                    double differ = rsLine.getRecord(rowIndex).getField("DELIV_QTY").getDouble()
	                            - rsLine.getRecord(rowIndex).getField("RCV_QTY").getDouble();
	                    if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
	                        Record record3_2 = rsLine2.append();
	                        record3_2.copyFrom(rsLine.getRecord(rowIndex), fieldMap);
	                        record3_2.getField("QTY").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(differ));
	                        // Value comes from the source UNIT_PRICE; example: 4.20 × 5 = 21.00.
	                        record3_2.getField("VAL").setNumber( new BigDecimal(rsLine.getRecord(rowIndex).getField("UNIT_PRICE").getDouble() * differ).setScale(2, BigDecimal.ROUND_HALF_UP));
	                        record3_2.getField("DISC_RATE").setNumber(BigDecimal.ONE);
	                        record3_2.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
	                        record3_2.getField("TAX").setNumber(BigDecimal.ZERO);
	                        record3_2.post();
	                    }
	                }
	            }
	            else if (docType.equals("MGB")) {
	                record3.copyFrom(rsHead.getRecord(0), fieldMap);
	                record3.getField("DELIV_MODE").setString("MTGB");
	                record3.getField("FSCL_DELIV_MODE").setString("MTGB");
	                record3.getField("BXI_ENABLED").setString("F");
	                record3.post();
	                
	                fieldMap.clear();
	                fieldMap.put("FNL_PRICE", "UNIT_PRICE");
	                for (int rowIndex = 0; rowIndex < rsLine.recordCount(); rowIndex++) {
	                    double differ = rsLine.getRecord(rowIndex).getField("DELIV_QTY").getDouble()
	                            - rsLine.getRecord(rowIndex).getField("RCV_QTY").getDouble();
	                    if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
	                        Record record3_2 = rsLine2.append();
	                        record3_2.copyFrom(rsLine.getRecord(rowIndex), fieldMap);
	                        record3_2.getField("QTY").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(differ));
	                        record3_2.getField("VAL").setNumber( new BigDecimal(rsLine.getRecord(rowIndex).getField("UNIT_PRICE").getDouble() * differ).setScale(2, BigDecimal.ROUND_HALF_UP));
	                        record3_2.getField("DISC_RATE").setNumber(BigDecimal.ONE);
	                        record3_2.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
	                        record3_2.getField("TAX").setNumber(BigDecimal.ZERO);
	                        record3_2.post();
	                    }
	                }
	            }
	            // These overrides run after the type branches, so they take precedence over
	            // anything copied from the original head.
	            record3.getField("UNIT_ID").setNumber(_ownerID);
	            record3.getField("WAREH_ID").setNumber(waReID);
	            record3.getField("BOX_SCHD").setString("F");
	            record3.getField("BOX_REQD").setString("F");
	            record3.getField("PICK_REQD").setString("F");
	            record3.getField("RCK_REQD").setString("F");
	            record3.getField("INST_STL").setString("F");
	            record3.getField("FSCL_DATE_APTD").setString("F");
	            record3.getField("VEH_REQD").setString("F");
	            record3.getField("CNSN_REQD").setString("F");
	            // When the warehouse ID equals the owner unit ID, no location is used; otherwise
	            // location usage and the delivery location come from WAREH.
	            if(waReID.compareTo(_ownerID) == 0){
	            	record3.getField("LOC_ADOPTED").setString("F");
	            }else {
	            	namedStatement.prepare("SELECT LOC_ADOPTED, DELIV_LOC_ID, BST_ADOPTED FROM WAREH WHERE WAREH_ID = :WAREH_ID");
		            namedStatement.setBigDecimal("WAREH_ID", waReID);
		            resultSet = namedStatement.executeQuery();
	            	if (resultSet.next()) {
	            		record3.getField("LOC_ADOPTED").setString(resultSet.getString("LOC_ADOPTED"));
	            		record3.getField("LOC_ID").setNumber(resultSet.getBigDecimal("DELIV_LOC_ID"));
	            	}
	            }
	            record3.getField("IS_REV").setString("F");
	            record3.getField("REMARKS").setString(remarks);
	            // Posted again after the overrides; the transit documents copy this head, so its
	            // values must be final at this point.
	            record3.post();
				// Transit flow: the upstream unit delivers to this owner and this owner receives,
				// before the replacement delivery note below is added.
				if(hasTransit) {
                    RecordSet[] rs1 = new RecordSet[4];
                    // Only head and lines are requested from the counterpart document, as
                    // transient record sets.
                    rs1[0] = new TransientRecordSet();
                    rs1[1] = new TransientRecordSet();
                    orig.value = rs1;
	                if(!entityWaiter.get(keys2, orig, errors))
		                throw new Exception((String) errors.value);
	                boolean isCMS = BoolStr.getBoolean(((RecordSet[]) orig.value)[0].getRecord(0).getField("IS_CMS").getString());
	                RecordSet rsLine2_1 = ((RecordSet[]) orig.value)[1];
					// Each transit line takes its prices and tax rate from the first counterpart
					// line with the same product; unmatched lines keep the prices of this
					// document.
					for(int index=0; index < rs2[1].recordCount(); index++){
						Record record_2 = rs2[1].getRecord(index);
						int rowIndex = rsLine2_1.locate(0, "PROD_ID", record_2.getField("PROD_ID").getNumber(), 0);
						if(rowIndex >= 0){
							record_2.getField("UNIT_PRICE").setNumber(rsLine2_1.getRecord(rowIndex).getField("UNIT_PRICE").getNumber());
							record_2.getField("DISC_RATE").setNumber(rsLine2_1.getRecord(rowIndex).getField("DISC_RATE").getNumber());
							record_2.getField("FNL_PRICE").setNumber(rsLine2_1.getRecord(rowIndex).getField("FNL_PRICE").getNumber());
							record_2.getField("TAX_RATE").setNumber(rsLine2_1.getRecord(rowIndex).getField("TAX_RATE").getNumber());
							record_2.getField("MK_UNIT_PRICE").setNumber(rsLine2_1.getRecord(rowIndex).getField("MK_UNIT_PRICE").getNumber());

							// VAL, TAX and MKV are recomputed from the counterpart prices with the
							// same rounding rules as above.
							record_2.getField("VAL").setNumber(new BigDecimal(record_2.getField("FNL_PRICE").getDouble() * record_2.getField("QTY").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP));
							// Unlike the lines above, a zero value is not special-cased; zero
							// value still yields zero tax.
							record_2.getField("TAX").setNumber(new BigDecimal(record_2.getField("VAL").getDouble()/ (1 + record_2.getField("TAX_RATE").getDouble())* record_2.getField("TAX_RATE").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP));
							record_2.getField("MKV").setNumber(new BigDecimal(record_2.getField("MK_UNIT_PRICE").getDouble() * record_2.getField("QTY").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP));
							record_2.post();
						}
					}
	                
					Record record1 = rs2[0].append();
					record1.copyFrom(record3, null);
					// TRANWarehID and TRANUnitID are assumed set by the lookups above; a null in
					// either fails here.
					if(TRANWarehID.compareTo(TRANUnitID) == 0){
						record1.getField("LOC_ADOPTED").setString("F");
					}else {
						namedStatement.prepare("SELECT LOC_ADOPTED, DELIV_LOC_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");
			            namedStatement.setBigDecimal("WAREH_ID", TRANWarehID);
			            resultSet = namedStatement.executeQuery();
		            	if (resultSet.next()) {
		            		record1.getField("LOC_ADOPTED").setString(resultSet.getString("LOC_ADOPTED"));
		            		record1.getField("LOC_ID").setNumber(resultSet.getBigDecimal("DELIV_LOC_ID"));
		            	}
		            }
					
					// The transit delivery note runs from the transit unit and warehouse to this
					// owner and warehouse.
					record1.getField("UNIT_ID").setNumber(TRANUnitID);
		            record1.getField("WAREH_ID").setNumber(TRANWarehID);
		            record1.getField("RCV_UNIT_ID").setNumber(_ownerID);
		            record1.getField("RCV_WAREH_ID").setNumber(waReID);
		            record1.getField("TRAN_UNIT_ID").setNumber(TRANUnitID2);
		            if (docType.equals("SLC") || docType.equals("SLO")){
		            	record1.getField("DELIV_MODE").setString(isCMS ? "CMSL" : "SELL");
		            	record1.getField("FSCL_DELIV_MODE").setString(isCMS ? "TRAN" : "SELL");
		            }else if (docType.equals("PRC")){
		            	record1.getField("DELIV_MODE").setString(isCMS ? "CDPR" : "PURT");
		            	record1.getField("FSCL_DELIV_MODE").setString(isCMS ? "TRAN" : "PURT");
		            }
		            record1.post();
					
	                DeltaRecordSet[] dRecordSets2 = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
	                RecordSetHelper.saveToDeltaRecordSet(rs2[0], dRecordSets2[0]);
	                RecordSetHelper.saveToDeltaRecordSet(rs2[1], dRecordSets2[1]);
	                RecordSetHelper.saveToDeltaRecordSet(rs2[2], dRecordSets2[2]);
	                RecordSetHelper.saveToDeltaRecordSet(rs2[3], dRecordSets2[3]);
	                VariantHolder keyHolder = new VariantHolder();
	                // The delivery note is added under the transit unit as owner; the owner topic
	                // is restored before the receipt is added.
	                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", TRANUnitID);
	                // Added, confirmed and delivered in this order; the first failing step stops
	                // the chain.
	                if (goodsDeliveryNoteHome1.add(null, dRecordSets2, keyHolder, null, errors)
	                        && goodsDeliveryNoteHome1.confirm(keyHolder.value, null, errors)
	                        && goodsDeliveryNoteHome1.deliver(keyHolder.value, null, errors)) {
	                } else {
	                    throw new Exception((String) errors.value);
	                }
	                
	                VariantHolder keyHolder1 = new VariantHolder();
	                orig.value = (new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()});
	                GoodsReceiptNoteHome goodsReceiptNoteHome = (GoodsReceiptNoteHome) WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
	                // getStructure fills keyHolder1 with the receipt structure, so the earlier
	                // reset of orig.value is not used here.
	                if (!goodsReceiptNoteHome.getStructure(keyHolder1, errors))
	                    throw new Exception((String) errors.value);
	                RecordSet[] rs3 = (RecordSet[]) keyHolder1.value;
	                Record record4 = rs3[0].append();
	                record4.copyFrom(record3, null);
					// The receipt uses the warehouse receiving location, where the delivery note
					// used the delivery location.
					if(waReID.compareTo(_ownerID) == 0){
						record4.getField("LOC_ADOPTED").setString("F");
					}else {
						namedStatement.prepare("SELECT LOC_ADOPTED, RCV_LOC_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");
			            namedStatement.setBigDecimal("WAREH_ID", waReID);
			            resultSet = namedStatement.executeQuery();
		            	if (resultSet.next()) {
		            		record4.getField("LOC_ADOPTED").setString(resultSet.getString("LOC_ADOPTED"));
		            		record4.getField("LOC_ID").setNumber(resultSet.getBigDecimal("RCV_LOC_ID"));
		            	}
		            }
					
					record4.getField("UNIT_ID").setNumber(_ownerID);
		            record4.getField("WAREH_ID").setNumber(waReID);
		            // The receipt mirrors the transit delivery note: delivered by the transit
		            // unit, received by this owner.
		            record4.getField("DELIV_UNIT_ID").setNumber(TRANUnitID);
		            record4.getField("DELIV_WAREH_ID").setNumber(TRANWarehID);
		            record4.getField("TRAN_UNIT_ID").setNumber(TRANUnitID2);
		            record4.getField("ACPT_REQD").setString("F");
		            record4.getField("PA_REQD").setString("F");
		            if (docType.equals("SLC") || docType.equals("SLO")){
		            	record4.getField("RCV_MODE").setString(isCMS ? "CDPU" : "PURC");
		            	record4.getField("FSCL_RCV_MODE").setString(isCMS ? "TRAN" : "PURC");
		            }else if (docType.equals("PRC")){
		            	record4.getField("RCV_MODE").setString(isCMS ? "CMSR" : "SLRT");
		            	record4.getField("FSCL_RCV_MODE").setString(isCMS ? "TRAN" : "SLRT");
		            }
		            record4.post();
		            
	                // Slot 0 is the head built above; lines, batches and extras are copied
	                // unchanged from the transit delivery set.
	                for(int i=1; i<rs2.length; i++){
						for(int index=0; index < rs2[i].recordCount(); index++){
							Record record_2 = rs2[i].getRecord(index);
				            Record record_3 = rs3[i].append();
				            record_3.copyFrom(record_2, null);
				            record_3.post();
						}
	                }
	                // The owner is restored before the receipt and the final delivery note so both
	                // are recorded under the caller's unit.
	                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", _ownerID);
	                DeltaRecordSet[] dRecordSets3 = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
	                RecordSetHelper.saveToDeltaRecordSet(rs3[0], dRecordSets3[0]);
	                RecordSetHelper.saveToDeltaRecordSet(rs3[1], dRecordSets3[1]);
	                RecordSetHelper.saveToDeltaRecordSet(rs3[2], dRecordSets3[2]);
	                RecordSetHelper.saveToDeltaRecordSet(rs3[3], dRecordSets3[3]);
	                VariantHolder keyHolder2 = new VariantHolder();
	                if (goodsReceiptNoteHome.add(null, dRecordSets3, keyHolder2, null, errors)
	                        && goodsReceiptNoteHome.confirm(keyHolder2.value, null, errors)
	                        && goodsReceiptNoteHome.receive(keyHolder2.value, null, errors)) {
	                } else {
	                    throw new Exception((String) errors.value);
	                }
	            }
	                
	            // The replacement delivery note is always added, confirmed and delivered, whatever
	            // the settlement method.
	            DeltaRecordSet[] dRecordSets = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
	            RecordSetHelper.saveToDeltaRecordSet(rsHead2, dRecordSets[0]);
	            RecordSetHelper.saveToDeltaRecordSet(rsLine2, dRecordSets[1]);
	            RecordSetHelper.saveToDeltaRecordSet(rsBatc2, dRecordSets[2]);
	            RecordSetHelper.saveToDeltaRecordSet(rsExta2, dRecordSets[3]);
	            VariantHolder vh = new VariantHolder();
	            VariantHolder keyHolder2 = new VariantHolder();
	            if (goodsDeliveryNoteHome1.add(null, dRecordSets, keyHolder2, vh, errors)
	                    && goodsDeliveryNoteHome1.confirm(keyHolder2.value, null, errors)
	                    && goodsDeliveryNoteHome1.deliver(keyHolder2.value, null, errors)) {
	            } else {
	                throw new Exception((String) errors.value);
	            }
            } finally {
                // Revokes only the passkey granted here and puts the REVERSING environment back as
                // it was, on success and on failure.
                if (!hashPasskey)
                    sysUserPa.revokePasskey();
                if (env == null)
                    WaiterFactory.deregisterEnv(envName);
                else {
                    WaiterFactory.registerEnv(envName, env);
                }
            }
            
            namedStatement.close();
            // With a non-null result holder the refreshed event is loaded through the waiter; null
            // skips the reload and returns true.
            return (result == null ? true : ((DelivererTdfEventHome) WaiterFactory.getWaiter(DelivererTdfEventHome.class))
                    .get(key, result, errors));
        } catch (Exception e) {
            ExceptionFormat.format(e, errors);
            // Rolling back is needed because documents may already have been added and posted
            // before the failing step.
            TxUnit.setRollback();
            return false;
        }
    }
	
	/**
	 * Resource bundle named "Res" in this class's package; supplies the remarks template used to
	 * label every document generated by reverse processing.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle(DelivererTdfEventWaiter.class.getPackage().getName() + ".Res");
}
