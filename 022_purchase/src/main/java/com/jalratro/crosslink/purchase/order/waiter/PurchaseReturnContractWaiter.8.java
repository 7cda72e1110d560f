package com.jalratro.crosslink.purchase.order.waiter;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.purchase.document.homeintf.VenderHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.sales.document.homeintf.VendeeHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

public class PurchaseReturnContractWaiter implements PurchaseReturnContractHome {
	/**
	 * add
	 * 
	 * @param keyParams
	 *            Object - [0] BigDecimal: UnitId; [1]: String: PRC_NUM
	 * @param sets
	 *            Object - RS[0]:RTC [1]:RTC_DTL [2]:RTC_BXI [3]:PRC_AC
	 * @param keyHolder
	 *            VariantHolder
	 * @param setsHolder
	 *            VariantHolder
	 * @param errorHolder
	 *            VariantHolder
	 * @return boolean
	 * @throws RemoteException
	 */
	@SuppressWarnings("unchecked")
	public boolean add(Object keyParams, Object sets,
			VariantHolder<Object> keyHolder, VariantHolder<Object> setsHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			DeltaRecordSet rsRTC = ((DeltaRecordSet[]) sets)[0]; // RTC
			DeltaRecordSet rsRTCDtl = ((DeltaRecordSet[]) sets)[1]; // RTC_DTL
			DeltaRecordSet rsRTCBxi = ((DeltaRecordSet[]) sets)[2]; // RTC_BXI
			DeltaRecordSet rsPRCAC = ((DeltaRecordSet[]) sets)[3]; // PRC_AC
			
			// Exactly one header record, in the new state (1)
			if (rsRTC.recordCount() != 1 || rsRTC.getState(0) != 1) {
				throw new IllegalArgumentException();
			}
			
			BigDecimal unitId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");	
			
			// User PA
			SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			
			BigDecimal venderId = rsRTC.getNewRecord(0).getField("VENDER_ID").getNumber();
			
			SysParameterHome parameterHome = null;
			parameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			String privilegeField = parameterHome.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
			
			BigDecimal vdeWarehId = rsRTC.getNewRecord(0).getField("VDE_WAREH_ID").getNumber();

			// privilegeField is dereferenced directly, so the PURCHASE_DATA_PRIVILEGE_FIELD
			// parameter must return a non-null value or the add fails through the catch below.
			if (privilegeField.equals("VENDER")) {
				if(!userPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_ADD", venderId, errorHolder)) {
    				throw new Exception((String)errorHolder.value);
    			}
			}
			else if (privilegeField.equals("WAREHOUSE")) {				
				if(!userPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_ADD",  vdeWarehId, errorHolder)) {
    				throw new Exception((String)errorHolder.value);
    			}
			}
			else if (privilegeField.equals("VENDER AND WAREHOUSE")) {				
				// Both must validate; if the vender check fails the warehouse check is skipped, so
				// errorHolder holds the vender's message.
				if(!userPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_ADD",  venderId, errorHolder)
					||!userPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_ADD",  vdeWarehId, errorHolder)) {
    				throw new Exception((String)errorHolder.value);
    			}
			}
			else {
				// Fallback when the parameter names no known mode: the add fails only if neither
				// the vender nor the vendee warehouse validates, so either one alone is enough;
				// the two modes above demand one or both respectively.
				if(!userPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_ADD",  venderId, errorHolder) 
					&& !userPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_ADD",  vdeWarehId, errorHolder)) {
    				throw new Exception((String)errorHolder.value);
    			}
			}
			
			String rtcNum="";
			String prcNum="";
			boolean docUnqNumbered = BoolStr.getBoolean(parameterHome.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));
			
			// 获取退货合同单号
			SysRefNumberHome refNumberHome = null;
			refNumberHome = (SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.class);
			// An RTC number is always drawn from the global counter, even when it is then replaced
			// by a supplied PRC number, so a counter value can be consumed without being stored.
			rtcNum = (String)refNumberHome.fetch("RTC_NUM", Global.GLOBAL_ID, 1);
			
			// A caller-supplied PRC number wins; with unique numbering both numbers become equal,
			// e.g. a supplied "P001" also becomes the RTC number.
			if(keyParams!= null && ((Object[])keyParams)[1] != null) {
				prcNum = (String)((Object[])keyParams)[1];
				if(docUnqNumbered == true) {
					rtcNum = prcNum;
				}
			}
			else {
				if(docUnqNumbered == true) {
					prcNum = rtcNum;
				}
				else {
					// Without unique numbering the PRC number comes from a counter scoped to the
					// owner unit, while the RTC number stays global.
					prcNum = (String)refNumberHome.fetch("PRC_NUM", unitId, 1);
				}
			}
			
			// Set primary key
			rsRTC.getNewRecord(0).getField("PRC_NUM").setString(prcNum);

			// The returned key is the owner unit from the session plus the PRC number, matching
			// the keyParams layout.
			keyHolder.value = new Object[] { unitId, prcNum };
			
			SysInformationHome sysInfoHome = (SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date nowDate = sysInfoHome.now();

			if (rsRTC.getNewRecord(0).getField("DOC_DATE").isNull()) {
				rsRTC.getNewRecord(0).getField("DOC_DATE").setDate(nowDate);
			}

			// Set VENDEE ID
			if (rsRTC.getNewRecord(0).getField("VENDEE_ID").isNull()) {
				rsRTC.getNewRecord(0).getField("VENDEE_ID").setNumber(unitId);
			}

			// Set VDE_WAREH_ID from the vender, else from the vendee
			if(rsRTC.getNewRecord(0).getField("VDE_WAREH_ID").isNull()) {
				// Get Vender Record
				VenderHome venderHome = (VenderHome) WaiterFactory
						.getWaiter(VenderHome.class);
				VariantHolder recordHolder = new VariantHolder();
				recordHolder.value = new TransientRecordSet();

				Object[] venderKey = { rsRTC.getNewRecord(0).getField("VENDER_ID").getNumber(), unitId };
				Record recordVender = null;
				if (venderHome.get(venderKey, recordHolder, errorHolder)) {
					recordVender = ((RecordSet) recordHolder.value).getRecord(0);
					
					//  CPD_RP_WAREH_ID
					if(!recordVender.getField("CPD_RP_WAREH_ID").isNull()){
						rsRTC.getNewRecord(0).getField("VDE_WAREH_ID").setNumber(recordVender.getField("CPD_RP_WAREH_ID").getNumber());
					}
				}
				
				// Falls through to the vendee's default warehouse when the vender lookup fails or
				// the vender has no CPD_RP_WAREH_ID; unlike the vender lookup, a failed vendee
				// lookup aborts the add.
				if(recordVender == null || recordVender.getField("CPD_RP_WAREH_ID").isNull()) {
					VendeeHome vendeeHome = (VendeeHome) WaiterFactory
							.getWaiter(VendeeHome.class);

					recordHolder.value = new TransientRecordSet();

					// The vendee key is ordered unit first, then vender, the reverse of the vender
					// key above.
					Object[] vendeeKey = {unitId, rsRTC.getNewRecord(0).getField("VENDER_ID").getNumber() };
	
					if (!vendeeHome.get(vendeeKey, recordHolder, errorHolder)) {
						throw new Exception((String) errorHolder.value);
					}
					
					Record recordVendee = ((RecordSet) recordHolder.value).getRecord(0);
					
					// DFLT_RP_WAREH_ID
					if(!recordVendee.getField("DFLT_RP_WAREH_ID").isNull()){
						rsRTC.getNewRecord(0).getField("VDE_WAREH_ID").setNumber(recordVendee.getField("DFLT_RP_WAREH_ID").getNumber());
					}
				}
			}

			rsRTC.getNewRecord(0).getField("RTC_NUM").setString(rtcNum);

			// AC_BND records whether any PRC_AC rows came with the request.
			rsRTC.getNewRecord(0).getField("AC_BND").setString(BoolStr.getString(rsPRCAC.recordCount() > 0));
			
			if (rsRTC.getNewRecord(0).getField("PRC_AUTO_GEN").isNull()) {
				rsRTC.getNewRecord(0).getField("PRC_AUTO_GEN").setString("F");
			}
			if (rsRTC.getNewRecord(0).getField("PRC_AUTO_CHK").isNull()) {
				rsRTC.getNewRecord(0).getField("PRC_AUTO_CHK").setString("F");
			}
			
			rsRTC.getNewRecord(0).getField("SRC_GEN").setString("F");
			rsRTC.getNewRecord(0).getField("SR_FWDD").setString("F");
			
			VariantHolder domain = new VariantHolder();
			domain.value = null;
			// A successful domain lookup for the vender id marks the vender as having its own
			// domain; when it has none, the SRC auto-generate and auto-check flags are forced off.
			boolean isVender = ((SysDomainHome)WaiterFactory.getWaiter(SysDomainHome.class)).get(venderId, domain, errorHolder);

			rsRTC.getNewRecord(0).getField("VDR_INVD").setString(BoolStr.getString(isVender));
			if(isVender == false) {
				rsRTC.getNewRecord(0).getField("SRC_AUTO_GEN").setString("F");
				rsRTC.getNewRecord(0).getField("SRC_AUTO_CHK").setString("F");
			}

			rsRTC.getNewRecord(0).getField("TASKS_IN_DELIV").setNumber(
					BigDecimal.ZERO);
			rsRTC.getNewRecord(0).getField("TASKS_IN_RCV").setNumber(
					BigDecimal.ZERO);
			
			// Totals start at zero and are overwritten from the detail and box aggregates below
			// only when those sets have rows.
			rsRTC.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
			rsRTC.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
			rsRTC.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
			rsRTC.getNewRecord(0).getField("TTL_TAX").setNumber(BigDecimal.ZERO);
			rsRTC.getNewRecord(0).getField("TTL_MKV").setNumber(BigDecimal.ZERO);
			
			rsRTC.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			rsRTC.getNewRecord(0).getField("OPR_CODE").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
			rsRTC.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
			rsRTC.getNewRecord(0).getField("OP_TIME").setTimestamp(nowDate);

			rsRTC.getNewRecord(0).getField("EFFECTIVE").setString("F");
			rsRTC.getNewRecord(0).getField("PROGRESS").setString("PG");
			rsRTC.getNewRecord(0).getField("SUSPENDED").setString("F");
			rsRTC.getNewRecord(0).getField("CANCELLED").setString("F");
						
			if (rsRTC.getNewRecord(0).getField("EXPD_DATE").isNull()) {
				// The parameter value is trimmed and upper-cased before use; an empty value leaves
				// EXPD_DATE null. The period is skipped forward from today's date with the time
				// part removed.
				String validPeriod = parameterHome.getValue("PSC_DEFAULT_VALID_PERIOD").trim().toUpperCase();
				Date valueDate = null;
				if(validPeriod.length() > 0) {
					valueDate = new java.sql.Date(DateUtilities.skip(DateUtilities.getDateSection(nowDate), validPeriod, true).getTime());
					rsRTC.getNewRecord(0).getField("EXPD_DATE").setDate(valueDate);
				}
			}
					
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "RTC";
			helper.option = 1;
			HashMap foreignKeyValues = new HashMap();
			foreignKeyValues.put("UNIT_ID", unitId);
			foreignKeyValues.put("PRC_NUM", prcNum);
			foreignKeyValues.put("VENDEE_ID", unitId);
			foreignKeyValues.put("VDE_INVD", "T");
			foreignKeyValues.put("PRC_GEN", "T");
			helper.foreignKeyValues = foreignKeyValues;
			helper.omitFields = new String[] { "TTL_DELIV_QTY", "TTL_DELIV_BOX", "TTL_DELIV_VAL", "TTL_DELIV_TAX", "TTL_DELIV_MKV",
					"TTL_RCV_QTY", "TTL_RCV_BOX", "TTL_RCV_VAL", "TTL_RCV_TAX", "TTL_RCV_MKV", 
					"CHKR_ID", "CHK_TIME" , "ST_RTC_NUM", "END_RTC_NUM"};
			// The same header record is written twice, first to RTC and then to PRC, sharing the
			// foreign key values and omitted fields set above.
			helper.save(rsRTC);
			helper.table = "PRC";
			helper.save(rsRTC);

			// Save RTC_DTL
			if(rsRTCDtl.recordCount() > 0){
				helper.table = "RTC_DTL";
				helper.omitFields = new String[] {	"DELIV_QTY", "DELIV_VAL", "DELIV_TAX", "DELIV_MKV",
													"RCV_QTY", "RCV_VAL", "RCV_TAX", "RCV_MKV"};
				// Clearing the map also changes the helper's foreign keys, since
				// helper.foreignKeyValues refers to this same map.
				foreignKeyValues.clear();
				foreignKeyValues.put("RTC_NUM", rtcNum);
				helper.save(rsRTCDtl);
				
				// Sums of the saved detail rows are written back into the header totals; the
				// result order follows the values array.
				ResolveHelper.Aggregate[] values = new ResolveHelper.Aggregate[4];
				values[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
				values[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL");
				values[2] = new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX");
				values[3] = new ResolveHelper.Aggregate(0, "MKV", "TTL_MKV");
				
				Object[] result = helper.aggregate(values,"RTC");
				
				if(rsRTC.recordCount() == 1) {
					rsRTC.getNewRecord(0).getField("TTL_QTY").setNumber(((BigDecimal)result[0]));
					rsRTC.getNewRecord(0).getField("TTL_VAL").setNumber(((BigDecimal)result[1]));
					rsRTC.getNewRecord(0).getField("TTL_TAX").setNumber(((BigDecimal)result[2]));
					rsRTC.getNewRecord(0).getField("TTL_MKV").setNumber(((BigDecimal)result[3]));
				}
			}
			
			// Save RTC_BXI
			if (rsRTCBxi.recordCount() > 0) {
				helper.table = "RTC_BXI";
				helper.omitFields = new String[] { "DELIV_BOX", "RCV_BOX"};
				foreignKeyValues.clear();
				foreignKeyValues.put("RTC_NUM", rtcNum);
				// The listener applies only to the box rows and is reset afterwards so later saves
				// run without it.
				helper.listener = ((EigenStringHome) WaiterFactory
						.getWaiter(EigenStringHome.class)).getResolveListener();
				helper.save(rsRTCBxi);
				helper.listener = null;
				
				ResolveHelper.Aggregate[] values = new ResolveHelper.Aggregate[1];
				values[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX");
				
				Object[] result = helper.aggregate(values, "RTC");
				
				if(rsRTC.recordCount() == 1) {
					rsRTC.getNewRecord(0).getField("TTL_BOX").setNumber(((BigDecimal)result[0]));
				}
			}

			// Save PRC_AC
			if (rsPRCAC.recordCount() > 0) {
				// PRC_AC rows are keyed by unit and PRC number, not by RTC number, and keep the
				// omitFields left from the previous save.
				helper.table = "PRC_AC";
				foreignKeyValues.clear();
				foreignKeyValues.put("UNIT_ID", unitId);
				foreignKeyValues.put("PRC_NUM", prcNum);
				helper.save(rsPRCAC);
			}

			// Build sets
			if (setsHolder != null) {
				// Returned sets follow the input order: header, detail, box, PRC_AC.
				DeltaRecordSet[] returnSets = new DeltaRecordSet[] {
						new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet() };

				RecordSetHelper.saveToDeltaRecordSet(rsRTC, returnSets[0]);
				RecordSetHelper.saveToDeltaRecordSet(rsRTCDtl, returnSets[1]);
				RecordSetHelper.saveToDeltaRecordSet(rsRTCBxi, returnSets[2]);
				RecordSetHelper.saveToDeltaRecordSet(rsPRCAC, returnSets[3]);

				setsHolder.value = returnSets;
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}
}
