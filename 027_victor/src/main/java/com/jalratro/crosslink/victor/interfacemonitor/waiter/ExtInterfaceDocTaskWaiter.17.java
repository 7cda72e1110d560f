package com.jalratro.crosslink.victor.interfacemonitor.waiter;
import com.jalratro.crosslink.logistics.stocktake.homeintf.StockAdjustmentNoteHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome{
	private String USER_CODE = "INTF_USER";
	
	/**
	 * 生成库存调整单
	 * 
	 * @param optionData     原始单据
	 * @param backfill       单据回填数据
	 */
	private boolean generateSan(HashMap<String, Object> optionData,
			VariantHolder<Object> backfill, VariantHolder<String> errMsg)
			throws Exception {
		SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory
				.getWaiter(SysUserPaHome.class);
		// The session's OWNER_ID is saved here because the method overwrites it twice: first with
		// ONE, then with the delivering warehouse's owner.
		BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
				.getContext().getTopic("OWNER_ID");
		// The passkey is revoked in the finally block only when it was not already held on entry,
		// so a caller that held it keeps it.
		boolean hasPasskey = sysUserPa.hasPasskey();
		try {
			sysUserPa.grantPasskey();
			WaiterFactory.getSession().getContext()
					.registerTopic("OWNER_ID", BigDecimal.ONE);
			WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
			RecordSet stbDs = (RecordSet) optionData.get("MASTER");
			RecordSet stbDtlDs = (RecordSet) optionData.get("DTL");
			StockAdjustmentNoteHome stockAdjustmentNoteHome = (StockAdjustmentNoteHome) WaiterFactory
					.getWaiter(StockAdjustmentNoteHome.class);
			VariantHolder<Object> data = new VariantHolder<Object>();
			data.value = new TransientRecordSet[] { new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet() };
			if (!stockAdjustmentNoteHome.getStructure(data, errMsg)) {
				throw new Exception(errMsg.value);
			}

			RecordSet ds = ((RecordSet[]) data.value)[0];
			RecordSet dtlDs = ((RecordSet[]) data.value)[1];
			RecordSet bxiDs = ((RecordSet[]) data.value)[2];
			RecordSet boxDs = ((RecordSet[]) data.value)[3];

			Record targetRecord = null, sourceRecord = null;
			BigDecimal delivUnitId = null, rcvUnitId = null, deliveWarehId = null, rcvWarehId = null;
			String extSysDocNum = "";

			// 单据
			if (stbDs != null && stbDs.recordCount() == 1) {
				sourceRecord = stbDs.getRecord(0);
				targetRecord = ds.append();

				deliveWarehId = sourceRecord.getField("DELIV_WAREH_ID")
						.getNumber();
				rcvWarehId = sourceRecord.getField("RCV_WAREH_ID").getNumber();
				delivUnitId = sourceRecord.getField("DELIV_UNIT_ID").getNumber();
				rcvUnitId = sourceRecord.getField("RCV_UNIT_ID").getNumber();

				// The DELIV_UNIT_ID read from the source is replaced by the owner of the
				// delivering warehouse, and that owner becomes OWNER_ID for the later service
				// calls.
				delivUnitId = DataHelper.getOwnerIdByWareh(deliveWarehId);
				WaiterFactory.getSession().getContext()
						.registerTopic("OWNER_ID", delivUnitId);

				String busiType = sourceRecord.getField("BUSI_TYPE").getString();
				String deftBusiType = DataHelper
						.getDefaultBusiTypeByDocType("SAN");
				// A blank or missing BUSI_TYPE falls back to the default business type for SAN.
				busiType = (busiType == null || busiType.trim().length() == 0) ? deftBusiType : busiType;
				String extDocNum = sourceRecord.getField("DOC_NUM").getString();
				extSysDocNum = extDocNum;

				targetRecord.getField("UNIT_ID").setNumber(delivUnitId);
				targetRecord.getField("FSCL_DATE").setDate(
						sourceRecord.getField("DOC_DATE").getDate());
				targetRecord.getField("SAD_TYPE").setString(busiType);
				targetRecord.getField("FSCL_UNIT_ID").setNumber(delivUnitId);
				targetRecord.getField("WAREH_ID").setNumber(deliveWarehId);
				targetRecord.getField("STK_FORM").setString(StockForm.BULK);
				targetRecord.getField("LOC_ADOPTED").setString("F");
				targetRecord.getField("TTL_QTY").setNumber(
						sourceRecord.getField("TTL_QTY").getNumber());
				String remarks = sourceRecord.getField("REMARKS").getString();
				// REMARKS becomes the external number, plus "|" and the source remarks when they
				// are not blank, e.g. "A1|late" or just "A1".
				targetRecord.getField("REMARKS").setString(extDocNum + 
						((remarks == null || remarks.trim().length() <= 0) ? "" : new StringBuilder(String.valueOf('|')).append(remarks).toString()));
				
				targetRecord.post();
			}

			if (stbDtlDs != null && stbDtlDs.recordCount() > 0) {
				// Line numbers start at 1 and follow the order of the DTL records.
				BigDecimal lineNum = new BigDecimal(0);
				for (int i = 0; i < stbDtlDs.recordCount(); i++) {
					sourceRecord = stbDtlDs.getRecord(i);
					targetRecord = dtlDs.append();

					targetRecord.getField("PROD_ID").setNumber(sourceRecord.getField("PROD_ID").getNumber());
					targetRecord.getField("LOC_ID").setNumber(Global.UNKNOWN_ID);
					lineNum = lineNum.add(BigDecimal.ONE);
					targetRecord.getField("LINE_NUM").setNumber(lineNum);
					BigDecimal qty = sourceRecord.getField("QTY").getNumber();
					targetRecord.getField("QTY").setNumber(qty);
					targetRecord.getField("REMARKS").setString(sourceRecord.getField("REMARKS").getString());

					targetRecord.post();
				}
			}

			// All four structure sets, including the two left empty, are turned into deltas in the
			// order getStructure returned them.
			DeltaRecordSet[] delta = { new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet() };
			RecordSetHelper.saveToDeltaRecordSet(ds, delta[0]);
			RecordSetHelper.saveToDeltaRecordSet(dtlDs, delta[1]);
			RecordSetHelper.saveToDeltaRecordSet(bxiDs, delta[2]);
			RecordSetHelper.saveToDeltaRecordSet(boxDs, delta[3]);

			VariantHolder<Object> newKey = new VariantHolder<Object>();
			String newDocNum = "";
			if (extSysDocNum != null && extSysDocNum.trim().length() > 0) {
				newDocNum = extSysDocNum;
			} else {
				SysRefNumberHome generator = (SysRefNumberHome) WaiterFactory
						.getWaiter(SysRefNumberHome.class);
				String docNum = (String) generator.fetch("SAN_NUM",
						delivUnitId, 1);
				newDocNum = new StringBuilder("CP_")
						.append(docNum).toString();

			}
			
			// The note key is (unit, number); when the source gave a DOC_NUM it is used as the
			// note number as is, otherwise a "CP_" prefixed number is fetched from the SAN_NUM
			// sequence.
			Object[] sanKey = new Object[] { delivUnitId, newDocNum };

			if (!stockAdjustmentNoteHome.add(sanKey, delta, newKey, null,
					errMsg)) {
				throw new Exception(errMsg.value);
			}

			// Order matters: the new note is confirmed, then checked, then posted, each using the
			// key returned by add.
			if (!stockAdjustmentNoteHome.confirm(newKey.value, null, errMsg)) {
				throw new Exception(errMsg.value);
			}

			if (!stockAdjustmentNoteHome.check(newKey.value, null, errMsg)) {
				throw new Exception(errMsg.value);
			}

			if (!stockAdjustmentNoteHome.post(newKey.value, null, errMsg)) {
				throw new Exception(errMsg.value);
			}
			
			BigDecimal sanUnitId = (BigDecimal) ((Object[]) newKey.value)[0];
			String sanNum = (String) ((Object[]) newKey.value)[1];
					
			// Posting the note yields a related GDN document; its key is looked up from the note
			// key so its totals and number can be returned.
			Object[] key = DataHelper.getGdnDocBySrcDoc("SAN", newKey.value);
			BigDecimal stbUnitId = (BigDecimal)key[0];
			String stbNum = (String)key[1];
			
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			String sql = "SELECT TTL_QTY, TTL_VAL FROM STB "+
						 " WHERE UNIT_ID = :UNIT_ID"+
						 " AND STB_NUM = :STB_NUM";
			st.prepare(sql);
			st.setBigDecimal("UNIT_ID", stbUnitId);
			st.setString("STB_NUM", stbNum);
			
			ResultSet rs = st.executeQuery();
			BigDecimal ttlQty = null;
			BigDecimal ttlVal = null;
			// If no STB row matches, TTL_QTY and TTL_VAL stay null and are passed back as null.
			if(rs.next()){
				ttlQty = rs.getBigDecimal("TTL_QTY");
				ttlVal = rs.getBigDecimal("TTL_VAL");
			}
			rs.close();
			st.close();
			
			// The backfill map carries both units and warehouses, the GDN totals, and links to the
			// GDN and its source adjustment note.
			HashMap<String, Object> regOptions = new HashMap<String, Object>();
			regOptions.put("DELIV_UNIT_ID", delivUnitId);
			regOptions.put("DELIV_WAREH_ID", deliveWarehId);
			regOptions.put("RCV_UNIT_ID", rcvUnitId);
			regOptions.put("RCV_WAREH_ID", rcvWarehId);
			regOptions.put("TTL_QTY", ttlQty);
			regOptions.put("TTL_VAL", ttlVal);
			regOptions.put("REL_DOC_TYPE", "GDN");
			regOptions.put("REL_DOC_UNIT_ID", stbUnitId);
			regOptions.put("REL_DOC_NUM", stbNum);
			regOptions.put("REL_SRC_DOC_TYPE", "SAN");
			regOptions.put("REL_SRC_DOC_UNIT_ID", sanUnitId);
			regOptions.put("REL_SRC_DOC_NUM", sanNum);
			regOptions.put("REMARKS", "CP发起的库存调整生成：【SAN_" + sanNum + "，" + "GDN" + "_" + stbNum + "】");
			backfill.value = regOptions;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		} finally {
			if (!hasPasskey) {
				sysUserPa.revokePasskey();
			}
			// OWNER_ID is put back to the value read on entry whether the method succeeds or
			// fails; USER_CODE is not restored.
			WaiterFactory.getSession().getContext()
					.registerTopic("OWNER_ID", unitId);
		}

		return true;
	}

}
