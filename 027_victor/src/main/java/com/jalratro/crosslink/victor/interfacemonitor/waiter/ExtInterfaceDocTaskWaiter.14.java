package com.jalratro.crosslink.victor.interfacemonitor.waiter;
import com.jalratro.crosslink.logistics.transfer.homeintf.TransferNoteHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.util.HashMap;

public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome{

	/**
	 * Registered as USER_CODE for the whole task, so the operations below run under this code.
	 */
	private String USER_CODE = "INTF_USER";

	/**
	 * execute the PurchaseContract abolish/unabolish operation
	 * @param option the task data, holding "MASTER" and "DTL"
	 * @param backfill receives the related document options
	 * @param errMsg receives the error message
	 * @return true on success, false on failure
	 * @throws Exception
	 */
	private boolean excutePuc(HashMap<String, Object> option, VariantHolder<Object> backfill, VariantHolder<String> errMsg) throws Exception {
		SysUserPaHome sysUserPa = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
		BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		// The passkey state is captured before granting so the finally block revokes it only when
		// this call granted it, leaving a passkey the caller already held in place.
		boolean hasPasskey = sysUserPa.hasPasskey();
		try{
			sysUserPa.grantPasskey();
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", BigDecimal.ONE);
			WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
			//the master data
			RecordSet masterDs = (RecordSet)option.get("MASTER");
			// the detail data
			RecordSet detailDs = (RecordSet)option.get("DTL");
			// the puc key
			BigDecimal pucUnitId = masterDs.getRecord(0).getField("SRC_DOC_UNIT_ID").getNumber();
			String pucNum = masterDs.getRecord(0).getField("SRC_DOC_NUM").getString();
			// the abolished flag
			boolean abolished = BoolStr.getBoolean(masterDs.getRecord(0).getField("ABOLISHED").getString());
			// the auto exec flag
			BoolStr.getBoolean(masterDs.getRecord(0).getField("AUTO_EXEC").getString());

			Object key[] = {pucUnitId, pucNum};
			// OWNER_ID is switched from 1 to the contract's own unit before any contract call, so
			// the homes act within that unit.
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", pucUnitId);
			PurchaseContractHome purchaseContractHome = (PurchaseContractHome) WaiterFactory.getWaiter(PurchaseContractHome.class);
			SysParameterHome sysParameter = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);

			//step 1: operate the PuContract in self system
			//step 1.1: get the data
			VariantHolder<Object> data = new VariantHolder<Object>();
			// There are eight buffers for get. Index 0 is the master, 1 the detail and 2 the bxi
			// set.
			data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
				new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
			SalesContractHome salesContractHome = (SalesContractHome)WaiterFactory.getWaiter(SalesContractHome.class);
			if(!purchaseContractHome.get(key, data, errMsg)) throw new Exception(errMsg.value);
			RecordSet ds = ((RecordSet[])data.value)[0];
			RecordSet dtlDs = ((RecordSet[])data.value)[1];
			RecordSet bxiDs = ((RecordSet[])data.value)[2];

			ds.getRecord(0).getField("PROGRESS").getString();
			String suspended = ds.getRecord(0).getField("SUSPENDED").getString();
			Record rec = null;
			Record contractRec = null;
			BigDecimal delivUnitId=null, rcvUnitId=null, delivWarehId=null, rcvWarehId=null;
			String extSysDocNum="";
			String remarks="";
			String relDocType=null;
			BigDecimal relDocUnitId=null;
			String relDocNum=null;
			// This block runs only when the master holds exactly one record. Otherwise the four
			// unit and warehouse entries in the result stay null, and only the reference and
			// remark are set.
			if(null!=masterDs && masterDs.recordCount()==1){
				contractRec = masterDs.getRecord(0);
				delivWarehId = contractRec.getField("DELIV_WAREH_ID").getNumber();
				rcvWarehId = contractRec.getField("RCV_WAREH_ID").getNumber();
				contractRec.getField("DOC_NUM").getString();
				extSysDocNum = contractRec.getField("DELIV_WAREH_CODE").getString();
				//get rcvUnitId by rcvWareh
				if(null!=rcvWarehId&&rcvWarehId.compareTo(BigDecimal.ZERO)>0){
					rcvUnitId = DataHelper.getOwnerIdByWareh(rcvWarehId);
				}else{
					rcvUnitId = contractRec.getField("RCV_UNIT_ID").getNumber();
				}
				//get delivUnitId by delivWareh
				if(null!=delivWarehId&&delivWarehId.compareTo(BigDecimal.ZERO)>0){
					delivUnitId = DataHelper.getOwnerIdByWareh(delivWarehId);
				}else{
					delivUnitId = contractRec.getField("DELIV_UNIT_ID").getNumber();
				}

				data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
				//get the key of the peer slc
				Object slcKey = purchaseContractHome.getPeerKey(key);
				// Without a peer key the unit is null and the number empty, and both reach the
				// sales contract calls unchanged.
				BigDecimal slcUnitId = (null!=slcKey)? (BigDecimal)((Object[])slcKey)[0]:null;
				String slcDocNum = (null!=slcKey)? (String)((Object[])slcKey)[1]:"";

				if("T".equals(suspended)){
					//resume puc in self system
					if(!purchaseContractHome.resume(key, null, errMsg)){
						throw new Exception(errMsg.value);
					}

					//resume slc in src system
					data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
					// The peer sales contract may belong to another unit, so OWNER_ID follows it
					// here and is set back to the contract's unit once the peer is handled.
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", slcUnitId);
					if(!salesContractHome.get(slcKey, data, errMsg)) throw new Exception(errMsg.value);
					RecordSet slcDs = ((RecordSet[])data.value)[0];
					String slcSuspended = slcDs.getRecord(0).getField("SUSPENDED").getString();
					// The peer is resumed only if it is itself suspended, so an already active
					// peer is left untouched.
					if("T".equals(slcSuspended) && !salesContractHome.resume(slcKey, null, errMsg)){
						throw new Exception(errMsg.value);
					}

					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", pucUnitId);
				}

				// Abolish runs only after any resume above, so a suspended contract is resumed
				// first.
				if(abolished){
					if(!purchaseContractHome.abolish(key, null, errMsg))	throw new Exception(errMsg.value);
				}else{
					data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()
							, new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};

					//uncheck the PUCS
					if(!purchaseContractHome.uncheck(key, data, errMsg))	throw new Exception(errMsg.value);
					//redo the puc
					if(!purchaseContractHome.redo(key, data, errMsg))	throw new Exception(errMsg.value);

					//get the puc's data
					if(!purchaseContractHome.get(key, data, errMsg))	throw new Exception(errMsg.value);
					RecordSet pucDs = ((RecordSet[])data.value)[0];
					RecordSet pucDtlDs = ((RecordSet[])data.value)[1];
					RecordSet pucBxiDs = ((RecordSet[])data.value)[2];
					//set the vdrWarehId
					rec = pucDs.getRecord(0);
					// The vendor warehouse is taken from the task's delivery warehouse, which may
					// be null if the task carries none.
					rec.getField("VDR_WAREH_ID").setNumber(delivWarehId);
					//add more remark
					remarks = rec.getField("REMARKS").getString();
					// The new text goes before any existing remarks, and null remarks count as
					// empty.
					remarks = "中台审批通过，最终发货仓库为：" + extSysDocNum + ((remarks==null)?"":remarks);
					rec.getField("REMARKS").setString(remarks);
					rec.post();
					//save PUC
					DeltaRecordSet[] input = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
							new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
					RecordSetHelper.saveToDeltaRecordSet(pucDs, input[0]);
					RecordSetHelper.saveToDeltaRecordSet(pucDtlDs, input[1]);
					RecordSetHelper.saveToDeltaRecordSet(pucBxiDs, input[2]);

					VariantHolder<Object> newKey = new VariantHolder<Object>();
			    // The check below fills this eight-set array. The result map at the end then
			    // replaces it, so a successful call always returns the map.
			    backfill.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()
			    		, new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
			    // The master delta row is forced to state 2 whatever saveToDeltaRecordSet
			    // produced, so modify receives it in that state even if the record set did not
			    // mark it.
			    if(input[0].getState(0) != 2){
			      input[0].setState(0, 2);
			    }
					if(!purchaseContractHome.modify(key, input, newKey, null, errMsg))	throw new Exception(errMsg.value);
					if(!purchaseContractHome.confirm(key, null, errMsg))	throw new Exception(errMsg.value);
					if(!purchaseContractHome.check(key, backfill, errMsg))	throw new Exception(errMsg.value);
				}
				RecordSet targetRs = ((RecordSet[])data.value)[0];
			}
			// The remark in the result is chosen only by the abolished flag and replaces the
			// remarks text built above.
			remarks = "采购合同已" + (abolished?"作废":"恢复");
			//the rel doc data
			relDocType = "PUC";
			relDocUnitId = pucUnitId;
			relDocNum = pucNum;
			HashMap<String, Object> result = new HashMap<String, Object>();
			result.put("DELIV_UNIT_ID", delivUnitId);
			result.put("DELIV_WAREH_ID", delivWarehId);
			result.put("RCV_UNIT_ID", rcvUnitId);
			result.put("RCV_WAREH_ID", rcvWarehId);
			result.put("REL_DOC_TYPE", relDocType);
			result.put("REL_DOC_UNIT_ID", relDocUnitId);
			result.put("REL_DOC_NUM", relDocNum);
			result.put("REMARKS", remarks);
			backfill.value = result;
		}catch(Exception ex){
			ExceptionFormat.format(ex, errMsg);
			// Any failure, including a false result turned into an exception, marks the
			// transaction for rollback and reports false with errMsg filled, so earlier resume,
			// uncheck or modify steps are undone together.
			TxUnit.setRollback();
			return false;
		}finally{
			if(!hasPasskey){
				sysUserPa.revokePasskey();
			}
			// This restores the OWNER_ID captured on entry on success and failure alike, because
			// the steps below repoint it to the document's unit and the peer's unit.
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
		}
		return true;
	}

	/**
	 * execute the TransferNote abolish/unabolish operation
	 * @param option the task data, holding "MASTER" and "DTL"
	 * @param backfill receives the related document options
	 * @param errMsg receives the error message
	 * @return true on success, false on failure
	 * @throws Exception
	 */
	private boolean excuteTfn(HashMap<String, Object> option, VariantHolder<Object> backfill, VariantHolder<String> errMsg) throws Exception {
		SysUserPaHome sysUserPa = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
		BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		// The passkey state is captured before granting so the finally block revokes it only when
		// this call granted it.
		boolean hasPasskey = sysUserPa.hasPasskey();
		try{
			sysUserPa.grantPasskey();
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", BigDecimal.ONE);
			WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
			//the master data
			RecordSet masterDs = (RecordSet)option.get("MASTER");
			// the detail data
			RecordSet detailDs = (RecordSet)option.get("DTL");
			// the tfn key
			BigDecimal tfnUnitId = masterDs.getRecord(0).getField("SRC_DOC_UNIT_ID").getNumber();
			String tfnNum = masterDs.getRecord(0).getField("SRC_DOC_NUM").getString();
			// the abolished flag
			boolean abolished = BoolStr.getBoolean(masterDs.getRecord(0).getField("ABOLISHED").getString());
			// the auto exec flag
			BoolStr.getBoolean(masterDs.getRecord(0).getField("AUTO_EXEC").getString());

			Object key[] = {tfnUnitId, tfnNum};
			// OWNER_ID is set to the note's own unit so that transfer note calls act within it.
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", tfnUnitId);
			TransferNoteHome transferNoteHome = (TransferNoteHome) WaiterFactory.getWaiter(TransferNoteHome.class);
			SysParameterHome sysParameter = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);

			//step 1: operate the TransferNote in self system
			//step 1.1: get the data
			VariantHolder<Object> data = new VariantHolder<Object>();
			data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
			if(!transferNoteHome.get(key, data, errMsg)) throw new Exception(errMsg.value);
			RecordSet ds = ((RecordSet[])data.value)[0];
			RecordSet dtlDs = ((RecordSet[])data.value)[1];
			RecordSet bxiDs = ((RecordSet[])data.value)[2];

			ds.getRecord(0).getField("PROGRESS").getString();
			String suspended = ds.getRecord(0).getField("SUSPENDED").getString();
			Record rec = null;
			Record contractRec = null;
			BigDecimal delivUnitId=null, rcvUnitId=null, delivWarehId=null, rcvWarehId=null;
			String extSysDocNum="";
			String remarks="";
			String relDocType=null;
			BigDecimal relDocUnitId=null;
			String relDocNum=null;
			// This block runs only when the master holds exactly one record. Otherwise the unit
			// and warehouse entries in the result stay null.
			if(null!=masterDs && masterDs.recordCount()==1){
				contractRec = masterDs.getRecord(0);
				delivWarehId = contractRec.getField("DELIV_WAREH_ID").getNumber();
				rcvWarehId = contractRec.getField("RCV_WAREH_ID").getNumber();
				contractRec.getField("DOC_NUM").getString();
				//get rcvUnitId by rcvWareh
				if(null!=rcvWarehId&&rcvWarehId.compareTo(BigDecimal.ZERO)>0){
					rcvUnitId = DataHelper.getOwnerIdByWareh(rcvWarehId);
				}else{
					rcvUnitId = contractRec.getField("RCV_UNIT_ID").getNumber();
				}
				//get delivUnitId by delivWareh
				if(null!=delivWarehId&&delivWarehId.compareTo(BigDecimal.ZERO)>0){
					delivUnitId = DataHelper.getOwnerIdByWareh(delivWarehId);
				}else{
					delivUnitId = contractRec.getField("DELIV_UNIT_ID").getNumber();
				}

				data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};

				// A suspended note is resumed before the uncheck and check round.
				if("T".equals(suspended)){
					//resume tfn in self system
					if(!transferNoteHome.resume(key, null, errMsg)){
						throw new Exception(errMsg.value);
					}
				}

				//uncheck/check
				if(transferNoteHome.uncheck(key, null, errMsg) && transferNoteHome.check(key, null, errMsg)){
				}else{
					throw new Exception(errMsg.value);
				}

				// Abolish follows the uncheck and check round. When the flag is false, that round
				// plus any resume is the whole restore.
				if(abolished){
					if(transferNoteHome.abolish(key, null, errMsg)){
					}else	throw new Exception(errMsg.value);
				}
				RecordSet targetRs = ((RecordSet[])data.value)[0];
			}
			// The remark is chosen only by the abolished flag.
			remarks = "调拨单已" + (abolished?"作废":"恢复");
			//the rel doc data
			relDocType = "TFN";
			relDocUnitId = tfnUnitId;
			relDocNum = tfnNum;
			HashMap<String, Object> result = new HashMap<String, Object>();
			result.put("DELIV_UNIT_ID", delivUnitId);
			result.put("DELIV_WAREH_ID", delivWarehId);
			result.put("RCV_UNIT_ID", rcvUnitId);
			result.put("RCV_WAREH_ID", rcvWarehId);
			result.put("REL_DOC_TYPE", relDocType);
			result.put("REL_DOC_UNIT_ID", relDocUnitId);
			result.put("REL_DOC_NUM", relDocNum);
			result.put("REMARKS", remarks);
			backfill.value = result;
		}catch(Exception ex){
			ExceptionFormat.format(ex, errMsg);
			// Failure marks the transaction for rollback and returns false with errMsg formatted
			// from the exception.
			TxUnit.setRollback();
			return false;
		}finally{
			if(!hasPasskey){
				sysUserPa.revokePasskey();
			}
			// This restores the OWNER_ID captured on entry, whether the call succeeds or fails.
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
		}
		return true;
	}
}
