package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.transfer.homeintf.TransferNoteHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.util.DataHelper;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

public class ExtInterfaceDocTaskWaiter implements
		ExtInterfaceDocTaskHome {
	
	private String USER_CODE = "INTF_USER";
	/**
	 *  生成调拨单 
	 * 
	 * @param option 选项
	 * 	       MASTER:DS 主表记录集
	 *         DTL:DS 明细表记录集
	 * @param backfill 回填记录集
	 * @param errMsg 错误消息
	 * @return
	 * @throws Exception
	 */

	@SuppressWarnings("unchecked")
	private boolean generateTfn(HashMap<String, Object> option, VariantHolder<Object> backfill, VariantHolder<String> errMsg)
			throws Exception {
		
		SysUserPaHome sysUserPa = (SysUserPaHome)WaiterFactory
				.getWaiter(SysUserPaHome.class);
		// The caller's OWNER_ID is captured here so the finally block can restore it; every step
		// below re-registers OWNER_ID for the unit it acts for.
		BigDecimal unitId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		// Remembering whether the passkey was already held means the finally block only revokes a
		// passkey this method granted, leaving a caller's own grant intact.
		boolean hasPasskey = sysUserPa.hasPasskey();
		try {
			sysUserPa.grantPasskey();
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", BigDecimal.ONE);
			WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
		
			RecordSet masterDs = (RecordSet) option.get("MASTER");
			RecordSet detailDs = (RecordSet) option.get("DTL");
			
			
			TransferNoteHome transferNoteHome = (TransferNoteHome) WaiterFactory
					.getWaiter(TransferNoteHome.class);
			SysParameterHome sysParameter = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			RetailPriceHome retailPriceHome = (RetailPriceHome) WaiterFactory.getWaiter(RetailPriceHome.class);

			VariantHolder<Object> vh = new VariantHolder<Object>();
			VariantHolder<Object> data = new VariantHolder<Object>();
			data.value = new TransientRecordSet[] { new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet() };
			if (!transferNoteHome.getStructure(data, errMsg)) {
				throw new Exception((String) errMsg.value);
			}
			RecordSet ds = ((RecordSet[]) data.value)[0];
			RecordSet dtlDs = ((RecordSet[]) data.value)[1];
			RecordSet bxiDs = ((RecordSet[]) data.value)[2];
			
			
			Record targetRecord = null;
			Record sourceRecord = null;
			
			BigDecimal currUnitId = null;
			BigDecimal delivUnitId = null;
			BigDecimal rcvUnitId = null;
			BigDecimal delivWarehId = null;
			BigDecimal rcvWarehId = null;
			boolean autoExec = false;
			String extSysDocNum = "";
			// The header is built only when exactly one master record is supplied; with none or
			// several, ds stays empty and only detail lines are saved.
			if (masterDs != null && masterDs.recordCount() == 1) {
				sourceRecord = masterDs.getRecord(0);
				targetRecord = ds.append();

				delivWarehId = sourceRecord.getField("DELIV_WAREH_ID")
						.getNumber();
				
				rcvWarehId = sourceRecord.getField("RCV_WAREH_ID")
						.getNumber();

				String extDocNum = sourceRecord.getField("DOC_NUM").getString();
				extSysDocNum = extDocNum;
				
				// A positive warehouse id wins and the unit is taken from the warehouse owner; a
				// null, zero or negative id falls back to the unit field on the source record.
				if (rcvWarehId != null
						&& rcvWarehId.compareTo(BigDecimal.ZERO) > 0) {
					rcvUnitId = DataHelper.getOwnerIdByWareh(rcvWarehId);
					
				} else {
					rcvUnitId = sourceRecord.getField("RCV_UNIT_ID")
							.getNumber();
				}
				
				if (delivWarehId != null
						&& delivWarehId.compareTo(BigDecimal.ZERO) > 0) {
					delivUnitId = DataHelper.getOwnerIdByWareh(delivWarehId);
					
				} else {
					delivUnitId = sourceRecord.getField("DELIV_UNIT_ID")
							.getNumber();
				}
				
				
				
				String unitHireId = sourceRecord.getField(
						"UNIT_HIER_ID").getString();
				// With no hierarchy given, the configured EXT_HQ_UNIT_HIER_ID is used and the
				// document is owned by the delivering unit; otherwise it stays with the caller's
				// unit.
				if (unitHireId == null || unitHireId.trim().length() == 0) {
					unitHireId = sysParameter.getValue("EXT_HQ_UNIT_HIER_ID");
					currUnitId = delivUnitId;
				} else {
					currUnitId = unitId;
				}
				// Registered before the structure is filled and the document is added, so
				// numbering and ownership use currUnitId rather than the temporary unit 1 set
				// above.
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", currUnitId);
				
				
				autoExec = BoolStr.getBoolean(sourceRecord.getField(
						"AUTO_EXEC").getString());

				String busiType = sourceRecord.getField("BUSI_TYPE").getString();
				String deftBusiType = DataHelper.getDefaultBusiTypeByDocType("TFN");
				busiType = busiType == null ||busiType.trim().length()==0 ? deftBusiType : busiType;
				
				targetRecord.getField("TFN_TYPE").setString(
						busiType);
				targetRecord.getField("UNIT_HIER_ID").setString(unitHireId);
				
				targetRecord.getField("FSCL_UNIT_ID").setNumber(delivUnitId);
				
				targetRecord.getField("DELIV_WAREH_ID").setNumber(
						delivWarehId);
				targetRecord.getField("DELIV_UNIT_ID").setNumber(
						delivUnitId);
				targetRecord.getField("DELIV_FSCL_UNIT_ID").setNumber(
						delivUnitId);
				
				targetRecord.getField("RCV_WAREH_ID").setNumber(
						rcvWarehId);
				targetRecord.getField("RCV_UNIT_ID").setNumber(
						rcvUnitId);
				targetRecord.getField("RCV_FSCL_UNIT_ID").setNumber(
						rcvUnitId);
				
				targetRecord.getField("DR_DIFF_JGD").setString("D");
				targetRecord.getField("BXI_ENABLED").setString("F");
				targetRecord.getField("TTL_QTY").setNumber(
						sourceRecord.getField("TTL_QTY").getNumber());
				targetRecord.getField("TFN_ATTR_1").setString(extDocNum);
				String businessType = "";
				// A null BUSI_TYPE yields "null|" here, since string concatenation renders null as
				// text; the defaulted busiType above is not used for the remark.
				businessType = sourceRecord.getField("BUSI_TYPE").getString() + '|';
				String remarks = sourceRecord.getField("REMARKS").getString();
				targetRecord.getField("REMARKS").setString(businessType + ":" + extDocNum
						+ (remarks != null && remarks.trim().length() > 0 ? "\n" + remarks
								: ""));

				targetRecord.post();
			}
			
			if (detailDs != null && detailDs.recordCount() > 0) {

				BigDecimal lineNum = new BigDecimal(0);
				HashMap<String,Object> retaleMap = new HashMap<String,Object>();
				for (int i = 0; i < detailDs.recordCount(); i++) {
					sourceRecord = detailDs.getRecord(i);
					targetRecord = dtlDs.append();
					targetRecord.getField("PROD_ID").setNumber(
							sourceRecord.getField("PROD_ID").getNumber());
					// Line numbers run 1, 2, 3 in the order the detail records arrive, independent
					// of any numbering in the source.
					lineNum = lineNum.add(BigDecimal.ONE);

					targetRecord.getField("LINE_NUM").setNumber(lineNum);

					BigDecimal qty = sourceRecord.getField("QTY").getNumber();
				
					BigDecimal unitPrice = sourceRecord.getField("UNIT_PRICE").getNumber();
					BigDecimal discRate =  sourceRecord.getField("DISC_RATE").getNumber();
					
					BigDecimal finalPrice = 	sourceRecord.getField("FNL_PRICE").getNumber();
					
						
					targetRecord.getField("UNIT_PRICE").setNumber(unitPrice);
					
					targetRecord.getField("DISC_RATE").setNumber(discRate);
					targetRecord.getField("FNL_PRICE").setNumber(
							finalPrice);
					targetRecord.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
					targetRecord.getField("MK_UNIT_PRICE").setNumber(unitPrice);				
					targetRecord.getField("QTY").setNumber(qty);
					// Line value is the final price times quantity rounded half-up to cents, e.g.
					// 19.995 x 3 = 59.985 becomes 59.99; MKV applies the same rounding to the list
					// price.
					targetRecord.getField("VAL").setNumber(
							finalPrice.multiply(qty).setScale(2,
									RoundingMode.HALF_UP));
					
					targetRecord.getField("TAX").setNumber(BigDecimal.ZERO);
					targetRecord.getField("MKV").setNumber(
							unitPrice.multiply(qty).setScale(2,
									RoundingMode.HALF_UP));
					targetRecord.getField("REMARKS").setString(sourceRecord.getField("REMARKS").getString());
					

					targetRecord.post();
					}

			}


			DeltaRecordSet[] delta = new DeltaRecordSet[] { new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet() };
			RecordSetHelper.saveToDeltaRecordSet(ds, delta[0]);
			RecordSetHelper.saveToDeltaRecordSet(dtlDs, delta[1]);
			RecordSetHelper.saveToDeltaRecordSet(bxiDs, delta[2]);

			
			VariantHolder<Object> newKey = new VariantHolder<Object>();
			String newDocNum = "";
			// An external document number is reused as the transfer note number; only when it is
			// blank is a number fetched from the TFN_NUM sequence of currUnitId and prefixed with
			// "CP_".
			if(extSysDocNum!=null&&extSysDocNum.trim().length()>0){
				newDocNum = extSysDocNum;
			}
			else{
				SysRefNumberHome generator = (SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.class);
				String docNum = (String)generator.fetch("TFN_NUM",currUnitId,1);
				newDocNum = new StringBuilder("CP_").append(docNum).toString();
			}
			Object[] docKey = new Object[] { currUnitId, newDocNum };
			// Fresh record sets are needed because check fills data with the resulting task
			// records, read as taskDs below.
			data.value = new TransientRecordSet[] { new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet() };
			if (!transferNoteHome.add(docKey, delta, newKey, null, errMsg)) {
				throw new Exception((String)errMsg.value);
			}
			
			/* 执行调拨单的审核、执行动作 */

			if (!transferNoteHome.confirm(newKey.value, null, errMsg)) {
				throw new Exception((String)errMsg.value);
			}
			if (!transferNoteHome.check(newKey.value, data, errMsg)) {
				throw new Exception((String)errMsg.value);
			}
			RecordSet taskDs = ((RecordSet[]) data.value)[0];
			
			Object tfnKey = newKey.value;
			BigDecimal tfnUnitId = (BigDecimal)(((Object[])tfnKey)[0]);
			String tfnNum = (String)(((Object[])tfnKey)[1]);
			
			Object gdnKey = new Object();
			BigDecimal gdnUnitId =null;
			String gdnNum = "";
				
			
			Object grnKey = new Object();
			BigDecimal grnUnitId =null;
			String grnNum = "";
			
			
			BigDecimal ttlQty = null;
			BigDecimal ttlVal = null;
			String relDocType = null;
			BigDecimal relDocUnitId = null;
			String relDocNum = null;
			
			String 	relSrcDocType = "";
			BigDecimal relSrcDocUnitId = null;
			String relSrcDocNum = "";
			
			String remarks = "";
			
			if(!autoExec) {// 不自动执行
				Record record = taskDs.getRecord(0);
				rcvUnitId = record.getField("RCV_UNIT_ID").getNumber();
				rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();
				ttlQty = record.getField("TTL_QTY").getNumber();
				ttlVal = record.getField("TTL_VAL").getNumber();
				
				relDocType = "TFN";
				relDocUnitId = tfnUnitId;
				relDocNum = tfnNum;
				
				relSrcDocType = null;
				relSrcDocUnitId = null;
				relSrcDocNum = null;
				
				remarks = "调拨生成：" + "【调拨单：" +relDocType+"_"+relDocNum +"】 ";
				
				
			}
			else{
				// An existing delivery note for this transfer is reused, so a retry does not ship
				// twice; a new one is created only when none is found or its key is incomplete.
				gdnKey = DataHelper.getGdnDocBySrcDoc("TFN", docKey);
				if(gdnKey == null ||( ((Object[])gdnKey)[0] == null || ((Object[])gdnKey)[1] == null)){
					// The delivery step runs as the delivering unit, and the receipt step below as
					// the receiving unit.
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", delivUnitId);
					// 出库
					if (!excuteGdnTask("TFN", tfnUnitId, tfnNum, delivWarehId, option, backfill, errMsg)) {
						throw new Exception((String)errMsg.value);
					}
					// excuteGdnTask reports the created note through backfill, which is
					// overwritten at the end with this method's own result map.
					HashMap<String, Object> map = (HashMap<String, Object>)backfill.value;
					gdnNum = (String)map.get("REL_DOC_NUM");
					gdnKey = new Object[]{delivUnitId,gdnNum};
				}
				// A goods receipt is generated only for a receiving warehouse that
				// DataHelper.isCpWareh accepts; otherwise grnNum stays empty in the remark.
				if(DataHelper.isCpWareh(rcvWarehId)){
					grnKey = DataHelper.getGrnDocBySrcDoc("TFN", docKey);
					if(grnKey == null ||( ((Object[])grnKey)[0] == null || ((Object[])grnKey)[1] == null)){
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", rcvUnitId);
						// 入库
						if (!excuteGrnTask("TFN", tfnUnitId, tfnNum,rcvWarehId, option,backfill, errMsg)) {
							throw new Exception((String)errMsg.value);
						}
						HashMap<String, Object> map = (HashMap<String, Object>)backfill.value;
						grnNum = (String)map.get("REL_DOC_NUM");
						grnKey = new Object[]{rcvUnitId,grnNum};
					}
					grnUnitId = (BigDecimal)(((Object[])grnKey)[0]);
					grnNum = (String)(((Object[])grnKey)[1]);
				}
				
				GoodsDeliveryNoteHome goodsDeliveryNoteHome = (GoodsDeliveryNoteHome) WaiterFactory
						.getWaiter(GoodsDeliveryNoteHome.class);
				
				gdnUnitId =(BigDecimal)(((Object[])gdnKey)[0]) ;
				gdnNum = (String)(((Object[])gdnKey)[1]);
				
				// Seven record sets are supplied for the delivery note fetch; only the first, its
				// header, is read.
				data.value = new TransientRecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };
				
				if(!goodsDeliveryNoteHome.get(gdnKey, data, errMsg)) {
					throw new Exception((String)errMsg.value);
				}
				RecordSet gdnDs = ((RecordSet[])data.value)[0];
				
				Record record = gdnDs.getRecord(0);
				// In auto-execute mode the totals and receiving side come from the delivery note,
				// so the result reflects what was actually shipped.
				rcvUnitId = record.getField("RCV_UNIT_ID").getNumber();
				rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();
				ttlQty = record.getField("TTL_QTY").getNumber();
				ttlVal = record.getField("TTL_VAL").getNumber();
				
				relDocType = "GDN";
				relDocUnitId = gdnUnitId;
				relDocNum = gdnNum;
				
				relSrcDocType = record.getField("SRC_DOC_TYPE").getString();
				relSrcDocUnitId = delivUnitId;
				relSrcDocNum = tfnNum;
				
				remarks = "调拨生成：" + "【调拨单：" +relSrcDocType+"_"+relSrcDocNum +"  出库单:"+relDocType+"_"+relDocNum+"  入库单:"+"GRN"+"_"+grnNum +"】 ";
			}

			
			
			
			// The result map names the last document produced: the transfer note when not
			// auto-executed, else the delivery note with the transfer note as its source.
			HashMap<String,Object> regOptions = new HashMap<String,Object>();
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
			// Failures mark the whole transaction for rollback, so a transfer note added before a
			// later step fails is not kept; the caller sees false with the formatted message in
			// errMsg.
			TxUnit.setRollback();
			return false;
		} finally {
			if (!hasPasskey) {
				sysUserPa.revokePasskey();
			}
			// Runs on success and failure alike, so the session never keeps the unit that the last
			// document step registered.
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
		}
		return true;
	}

}
