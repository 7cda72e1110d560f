/*
 * Loads vendee records in bulk: for each input row it looks up the vendee by vendee id and owner
 * id through VendeeHome, modifying it when found and adding it otherwise. The VENDEE_LOAD
 * permission is checked once up front, then a passkey is granted for the loop and revoked
 * afterwards unless the caller already held one. The first failing row stops the load, marks the
 * transaction for rollback and is reported through exceptionHolder with a false return.
 */
package com.jalratro.crosslink.sales.document.waiter;

import com.jalratro.crosslink.sales.document.homeintf.VendeeHome;
import com.jalratro.crosslink.sales.document.homeintf.VendeeLoadHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;

public class VendeeLoadWaiter implements VendeeLoadHome {

	public boolean generate(Object generateInfo, Object vendeeLoadRS,
			VariantHolder<String> exceptionHolder) throws RemoteException {
		try {
			RecordSet vendeeLoadInfoRS = (RecordSet)(vendeeLoadRS);
			SysUserPaHome sysUserPaHome= (WaiterFactory.getWaiter(SysUserPaHome.class));
			if (
					!sysUserPaHome.validate(null, "VENDEE_LOAD",Global.UNKNOWN_ID, exceptionHolder)
			) {
					throw new Exception(exceptionHolder.value);
			}

			BigDecimal vendeeId = null;
			BigDecimal ownerId = null;
						
			int STATE_RECORD = 0;
			VariantHolder vendeeRSs = new VariantHolder(); 
			// VendeeHome works on a pair of record sets; only the first is filled and saved here,
			// and the second delta passed to add and modify is always empty.
			vendeeRSs.value = new RecordSet[] {new TransientRecordSet(),new TransientRecordSet()}; 
			VariantHolder vendeeParm1 = new VariantHolder();
			VariantHolder vendeeParm2 = new VariantHolder();
			RecordSet vendeeRS = new RecordSet();
			DeltaRecordSet vendeeDelta = new DeltaRecordSet();
		
			// Remembers an existing passkey so the finally block revokes only one this method
			// granted, even when a row fails.
			boolean haspasskey = sysUserPaHome.hasPasskey();
			try {
				sysUserPaHome.grantPasskey();
				for (int i=0;i<vendeeLoadInfoRS.recordCount();i++) {
					if (!vendeeLoadInfoRS.getRecord(i).getField("VENDEE_ID").isNull()) {
						vendeeId = vendeeLoadInfoRS.getRecord(i).getField("VENDEE_ID").getNumber();
					} else {
						vendeeId = null;
					}
					// A row without OWNER_ID falls back to the session's owner; a null VENDEE_ID
					// is passed on as null.
					if (vendeeLoadInfoRS.getRecord(i).getField("OWNER_ID").isNull()) {
						ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
					} else {
						ownerId =  vendeeLoadInfoRS.getRecord(i).getField("OWNER_ID").getNumber();
					}
					VendeeHome vendeeHome = (WaiterFactory.getWaiter(VendeeHome.class));
					STATE_RECORD = 0;
					// A failed lookup is taken as not found: the structure is reloaded and one
					// blank record appended for the input row to fill.
					if (!vendeeHome.get(new Object[]{vendeeId,ownerId}, vendeeRSs, exceptionHolder)) { // 如果已存，需要修改	
						STATE_RECORD = 0;
						if (!vendeeHome.getStructure(vendeeRSs,exceptionHolder)) {
							throw new Exception(exceptionHolder.value);
						}
						vendeeRS = ((RecordSet[])(vendeeRSs.value))[0];
						vendeeRS.append();
					} else {
						STATE_RECORD = 1; 
						vendeeRS = ((RecordSet[])(vendeeRSs.value))[0];					
					}
					// Only record 0 is filled from the input row, whether it was just appended or
					// loaded by get.
					vendeeRS.getRecord(0).copyFrom(vendeeLoadInfoRS.getRecord(i), null);
					// The delta is cleared to the current format before each row so earlier rows'
					// changes are not sent again.
					vendeeDelta.clear(vendeeRS.getFormat());
					RecordSetHelper.saveToDeltaRecordSet(
							vendeeRS,
							vendeeDelta
					);
					
					if (STATE_RECORD==1) { // modify
						if ( !(vendeeHome.modify(new Object[]{vendeeId,ownerId}, new DeltaRecordSet[]{vendeeDelta,new DeltaRecordSet()}, vendeeParm1, vendeeParm2, exceptionHolder)) ) {
							throw new RemoteException(exceptionHolder.value);			
						}
					} else { 
						if ( !(vendeeHome.add(new Object[]{vendeeId,ownerId}, new DeltaRecordSet[]{vendeeDelta,new DeltaRecordSet()}, vendeeParm1, vendeeParm2, exceptionHolder)) ) {
							throw new RemoteException(exceptionHolder.value);			
						}
					} 
				}				
			} finally {
				if (!haspasskey)
					sysUserPaHome.revokePasskey();
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, exceptionHolder);
			TxUnit.setRollback();
			return false;
		}
	}

}
