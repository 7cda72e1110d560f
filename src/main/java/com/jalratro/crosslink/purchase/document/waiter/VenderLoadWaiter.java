/*
 * Imports or updates vendor base data in bulk, one source row at a time, through VenderHome. Each
 * row is looked up by vendor id and owner. A missing vendor starts from a blank structure, and the
 * source values are copied onto the first record. The resulting diff is passed to modify or add.
 * The VENDER_LOAD permission is checked once, a passkey is held for the whole loop, and the first
 * failing row aborts the import and rolls back the transaction.
 */
package com.jalratro.crosslink.purchase.document.waiter;

import com.jalratro.crosslink.purchase.document.homeintf.VenderHome;
import com.jalratro.crosslink.purchase.document.homeintf.VenderLoadHome;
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

public class VenderLoadWaiter implements VenderLoadHome {
	@Override
	public boolean generate(Object criteria, Object data,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			RecordSet source = (RecordSet) data;
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome.validate(null, "VENDER_LOAD",
					Global.UNKNOWN_ID, errorMessage))
				throw new Exception(errorMessage.value);

			BigDecimal venderId = null;
			RecordSet address = null;
			RecordSet venderContact = null;

			// The holder carries two record sets. Only the first, the base data, is filled from
			// the source, and the second delta sent to add and modify is always empty.
			VariantHolder venderBasicDataStructureHolder = new VariantHolder();
			venderBasicDataStructureHolder.value = new RecordSet[] {
					new TransientRecordSet(), new TransientRecordSet() };

			VariantHolder modifyResult = new VariantHolder();
			VariantHolder refreshedData = new VariantHolder();
			RecordSet oriBasedata = new RecordSet();
			DeltaRecordSet basedataDiffs = new DeltaRecordSet();

			boolean result = false;
			// Records whether a passkey was already held, so the finally block restores that state
			// instead of always revoking.
			boolean originallyGranted = sysUserPaHome.hasPasskey();
			try {
				sysUserPaHome.grantPasskey();

				for (int i = 0; i < source.recordCount(); i++) {
					// A null VENDER_ID leaves the id null, so the lookup fails and the row is
					// added as a new vendor.
					if (!source.getRecord(i).getField("VENDER_ID").isNull()) {
						venderId = source.getRecord(i).getField("VENDER_ID")
								.getNumber();
					} else {
						venderId = null;
					}

					BigDecimal ownerId = null;
					// Rows without OWNER_ID fall back to the session's owner.
					if (source.getRecord(i).getField("OWNER_ID").isNull()) {
						ownerId = (BigDecimal) WaiterFactory.getSession()
								.getContext().getTopic("OWNER_ID");
					} else {
						ownerId = source.getRecord(i).getField("OWNER_ID")
								.getNumber();
					}
								
					VenderHome venderHome = WaiterFactory.getWaiter(VenderHome.class);
					RecordSet oriBaseDate = null;
					boolean modify = false;

					if (!venderHome.get(new Object[] { venderId, ownerId },
							venderBasicDataStructureHolder, errorMessage)) {
						modify = false;
						if (!venderHome.getStructure(
								venderBasicDataStructureHolder, errorMessage))
							throw new Exception(errorMessage.value);
						oriBaseDate = ((RecordSet[]) venderBasicDataStructureHolder.value)[0];
						// After getStructure the record set is empty, so one record is appended
						// for the copy below to fill.
						oriBaseDate.append();
					} else {
						modify = true;
						oriBaseDate = ((RecordSet[]) venderBasicDataStructureHolder.value)[0];
					}
					oriBaseDate.getRecord(0).copyFrom(source.getRecord(i), null);

					// The delta is reused across rows and must be cleared each time, or the
					// previous row's changes would be sent again.
					basedataDiffs.clear(oriBaseDate.getFormat());
					RecordSetHelper.saveToDeltaRecordSet(oriBaseDate,
							basedataDiffs);

					if (modify == true) {
						if (!venderHome.modify(
								new Object[] { venderId, ownerId },
								new DeltaRecordSet[] { basedataDiffs,
										new DeltaRecordSet() }, modifyResult,
								refreshedData, errorMessage)) {
							throw new RemoteException(errorMessage.value);
						}
					} else {
						if (!venderHome.add(new Object[] { venderId, ownerId },
								new DeltaRecordSet[] { basedataDiffs,
										new DeltaRecordSet() }, modifyResult,
								refreshedData, errorMessage)) {
							throw new RemoteException(errorMessage.value);
						}
					}
				}
				// True only when every source row was saved; any throw skips this line and reaches
				// the rollback.
				result = true;
			} finally {
				if (!originallyGranted) {
					sysUserPaHome.revokePasskey();
				}
			}

			return result;
		} catch (Exception x) {
			ExceptionFormat.format(x, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}
}
