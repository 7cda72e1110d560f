package com.jalratro.crosslink.sales.intent.waiter;

import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.sales.intent.homeintf.SalesIntentHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Server-side handler for sales intents: one PSI header row that is written to both the PSI and
 * SLI tables, plus PSI_DTL detail rows and PSI_BXI box rows, all saved in the current transaction.
 */
public class SalesIntentWaiter implements SalesIntentHome {

	/**
	 * Expects setsIn as a DeltaRecordSet array of {header, details, boxes}, with exactly one
	 * inserted header row. Returns false with a formatted message in error and marks the
	 * transaction for rollback on any failure.
	 */
	public boolean add(Object keys, Object setsIn,
			VariantHolder<Object> keysOut,
			VariantHolder<Object> setsOut,
			VariantHolder<String> error) throws RemoteException {
		try {
			DeltaRecordSet psi = ((DeltaRecordSet[] )setsIn)[0];
			DeltaRecordSet dtl = ((DeltaRecordSet[] )setsIn)[1];
			DeltaRecordSet bxi = ((DeltaRecordSet[] )setsIn)[2];
			
			// Only a single new header is accepted (state 1); anything else ends in the catch
			// block as a rollback.
			if (psi.recordCount() != 1 || psi.getState(0) != 1) {
				throw new IllegalArgumentException();
			}
			
			BigDecimal ownerId = (BigDecimal )WaiterFactory.getSession().getContext().getTopic("OWNER_ID"); //$NON-NLS-1$
			
			SysParameterHome parWaiter = (SysParameterHome )WaiterFactory.getWaiter(SysParameterHome.class);
			String sdpf = parWaiter.getValue("SALES_DATA_PRIVILEGE_FIELD"); //$NON-NLS-1$
			SysUserPaHome upaWaiter = (SysUserPaHome )WaiterFactory.getWaiter(SysUserPaHome.class);
			BigDecimal vendeeId = psi.getNewRecord(0).getField("VENDEE_ID").getNumber(); //$NON-NLS-1$
			BigDecimal warehId = psi.getNewRecord(0).getField("DELIV_WAREH_ID").getNumber(); //$NON-NLS-1$
			
			// The parameter picks which ids the user must hold rights on. Any value other than the
			// three named ones falls to the last branch, where passing either check is enough.
			if (sdpf.equals("VENDEE")) { //$NON-NLS-1$
				if (!upaWaiter.validate(null, "SALES_INTENT_ADD", vendeeId, error)) { //$NON-NLS-1$
					throw new Exception((String )error.value);
				}
			} else if (sdpf.equals("WAREHOUSE")) { //$NON-NLS-1$
				if (!upaWaiter.validate(null, "SALES_INTENT_ADD", warehId, error)) { //$NON-NLS-1$
					throw new Exception((String )error.value);
				}
			} else if (sdpf.equals("VENDEE AND WAREHOUSE")) { //$NON-NLS-1$
				// With ||, the warehouse check runs only when the vendee check passed, so error
				// holds the message of whichever check failed.
				if (!upaWaiter.validate(null, "SALES_INTENT_ADD", vendeeId, error) || //$NON-NLS-1$
						!upaWaiter.validate(null, "SALES_INTENT_ADD", warehId, error)) { //$NON-NLS-1$
					throw new Exception((String )error.value);
				}
			} else { // vendee or warehouse
				// With &&, the warehouse check runs only after the vendee check failed. The
				// exception is raised only when both fail, and error then holds the warehouse
				// message.
				if (!upaWaiter.validate(null, "SALES_INTENT_ADD", vendeeId, error) && //$NON-NLS-1$
					!upaWaiter.validate(null, "SALES_INTENT_ADD", warehId, error)) { //$NON-NLS-1$
					throw new Exception((String )error.value);
				}
			}
			
			String psiNum = ""; //$NON-NLS-1$
			boolean psDocumentUniquedNumbered = BoolStr.getBoolean(parWaiter.getValue("PS_DOCUMENT_UNIQUED_NUMBERED")); //$NON-NLS-1$
			
			SysRefNumberHome rnWaiter = (SysRefNumberHome )WaiterFactory.getWaiter(SysRefNumberHome.class);
			// A PSI number is always drawn from the global sequence, even when it is later
			// replaced by a caller-given SLI number.
			psiNum = (String )rnWaiter.fetch("PSI_NUM", Global.GLOBAL_ID, 1); //$NON-NLS-1$
			String sliNum;			
			// A caller-supplied SLI number in keys[1] wins. When documents are uniquely numbered,
			// PSI and SLI share one number in both directions.
			if (keys != null && ((Object[] )keys)[1] != null) {
				sliNum = (String )((Object[] )keys)[1];
				if (psDocumentUniquedNumbered) {
					psiNum = sliNum;
				}
			} else {
				if (psDocumentUniquedNumbered) {
					sliNum = psiNum;
				} else {
					sliNum = (String )rnWaiter.fetch("SLI_NUM", ownerId, 1); //$NON-NLS-1$
				}
			}
			
			keysOut.value = new Object[] { ownerId, sliNum };
			
			Date now = ((SysInformationHome )WaiterFactory.getWaiter(SysInformationHome.class)).now();
			
			// Only an empty DOC_DATE is defaulted, so a date chosen by the client is kept.
			if (psi.getNewRecord(0).getField("DOC_DATE").isNull()) { //$NON-NLS-1$
				psi.getNewRecord(0).getField("DOC_DATE").setDate(now); //$NON-NLS-1$
			}			
			psi.getNewRecord(0).getField("PSI_NUM").setString(psiNum); //$NON-NLS-1$
			
			VariantHolder<Object> cashInfo = new VariantHolder<Object>();
			cashInfo.value = null;
			boolean vdeInvd = ((SysDomainHome )WaiterFactory.getWaiter(SysDomainHome.class)).get(vendeeId, cashInfo, error);
			psi.getNewRecord(0).getField("VDE_INVD").setString(BoolStr.getString(vdeInvd)); //$NON-NLS-1$
			
			// When SysDomainHome.get reports the vendee as not invoiced, automatic PUI generation
			// and checking are switched off, whatever the client sent.
			if (!vdeInvd) {
				psi.getNewRecord(0).getField("PUI_AUTO_GEN").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
				psi.getNewRecord(0).getField("PUI_AUTO_CHK").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			psi.getNewRecord(0).getField("PUI_GEN").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
			psi.getNewRecord(0).getField("SLI_GEN").setString("T"); //$NON-NLS-1$ //$NON-NLS-2$
			
			// Totals start at zero so that a header without details or boxes is stored with zero
			// totals; they are replaced by the aggregates below.
			psi.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO); //$NON-NLS-1$
			psi.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO); //$NON-NLS-1$
			psi.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO); //$NON-NLS-1$
			psi.getNewRecord(0).getField("TTL_TAX").setNumber(BigDecimal.ZERO); //$NON-NLS-1$
			psi.getNewRecord(0).getField("TTL_MKV").setNumber(BigDecimal.ZERO); //$NON-NLS-1$
			
			psi.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal )WaiterFactory.getSession().getContext().getTopic("USER_ID")); //$NON-NLS-1$ //$NON-NLS-2$
			psi.getNewRecord(0).getField("OPR_CODE").setString((String )WaiterFactory.getSession().getContext().getTopic("USER_CODE")); //$NON-NLS-1$ //$NON-NLS-2$
			psi.getNewRecord(0).getField("OPR_NAME").setString((String )WaiterFactory.getSession().getContext().getTopic("USER_NAME")); //$NON-NLS-1$ //$NON-NLS-2$
			psi.getNewRecord(0).getField("OP_TIME").setTimestamp(now); //$NON-NLS-1$
			
			psi.getNewRecord(0).getField("EFFECTIVE").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
			psi.getNewRecord(0).getField("PROGRESS").setString("PG"); //$NON-NLS-1$ //$NON-NLS-2$
			psi.getNewRecord(0).getField("SUSPENDED").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
			psi.getNewRecord(0).getField("CANCELLED").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
			
			ResolveHelper rsh = new ResolveHelper();
			rsh.db = TxUnit.getConnection();
			HashMap<String, Object> fkv = new HashMap<String, Object>();
			fkv.put("UNIT_ID", ownerId); //$NON-NLS-1$
			fkv.put("SLI_NUM", sliNum); //$NON-NLS-1$
			fkv.put("VENDER_ID", ownerId); //$NON-NLS-1$
			// The same foreign-key map serves both the PSI and SLI saves. It fixes the unit, SLI
			// number and vender to the session owner instead of the client values.
			fkv.put("VDR_INVD", "T"); //$NON-NLS-1$ //$NON-NLS-2$
			rsh.foreignKeyValues = fkv;
			
			rsh.table = "PSI"; //$NON-NLS-1$
			rsh.option = 1;
			rsh.omitFields = new String[] { "CHKR_ID", "CHK_TIME" }; //$NON-NLS-1$ //$NON-NLS-2$
			// The header record set is saved twice, first into PSI and then into SLI, with the
			// same options and omitted fields.
			rsh.save(psi);
			
			rsh.table = "SLI"; //$NON-NLS-1$
			rsh.save(psi);
			
			if (dtl.recordCount() > 0) {
				rsh.table = "PSI_DTL"; //$NON-NLS-1$
				// Child rows are keyed only by PSI_NUM, so the map is cleared before use. This
				// also means later saves no longer see the SLI keys.
				fkv.clear();
				fkv.put("PSI_NUM", psiNum); //$NON-NLS-1$
				rsh.save(dtl);
				
				ResolveHelper.Aggregate[] a = new ResolveHelper.Aggregate[4];
				a[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"); //$NON-NLS-1$ //$NON-NLS-2$
				a[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL"); //$NON-NLS-1$ //$NON-NLS-2$
				a[2] = new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX"); //$NON-NLS-1$ //$NON-NLS-2$
				a[3] = new ResolveHelper.Aggregate(0, "MKV", "TTL_MKV"); //$NON-NLS-1$ //$NON-NLS-2$
				// Sums the detail columns into the PSI header totals in the database. The values
				// are copied back into the returned header as well.
				Object[] sums = rsh.aggregate(a, "PSI"); //$NON-NLS-1$
				if (psi.recordCount() == 1) {
					psi.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal )sums[0]); //$NON-NLS-1$
					psi.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal )sums[1]); //$NON-NLS-1$
					psi.getNewRecord(0).getField("TTL_TAX").setNumber((BigDecimal )sums[2]); //$NON-NLS-1$
					psi.getNewRecord(0).getField("TTL_MKV").setNumber((BigDecimal )sums[3]); //$NON-NLS-1$
				}
			}
			
			if (bxi.recordCount() > 0) {
				rsh.table = "PSI_BXI"; //$NON-NLS-1$
				fkv.clear();
				fkv.put("PSI_NUM", psiNum); //$NON-NLS-1$
				// The listener applies only to the box save and is removed right after, so later
				// saves on this helper do not use it.
				rsh.listener = ((EigenStringHome )WaiterFactory.getWaiter(EigenStringHome.class)).getResolveListener();
				rsh.save(bxi);
				rsh.listener = null;
				
				ResolveHelper.Aggregate[] a = new ResolveHelper.Aggregate[1];
				a[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX"); //$NON-NLS-1$ //$NON-NLS-2$
				Object[] sums = rsh.aggregate(a, "PSI"); //$NON-NLS-1$
				if (psi.recordCount() == 1) {
					psi.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal )sums[0]); //$NON-NLS-1$
				}
			}
			
			// Callers that pass null for setsOut get no record sets back; the keys are still
			// returned through keysOut.
			if (setsOut != null) {
				DeltaRecordSet[] rss = new DeltaRecordSet[] {
						new DeltaRecordSet(),
						new DeltaRecordSet(),
						new DeltaRecordSet()
				};
				
				RecordSetHelper.saveToDeltaRecordSet(psi, rss[0]);
				RecordSetHelper.saveToDeltaRecordSet(dtl, rss[1]);
				RecordSetHelper.saveToDeltaRecordSet(bxi, rss[2]);
				
				setsOut.value = rss;
			}
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Updates an existing intent. keys holds the new {unit id, SLI number}. keysOut, when not null
	 * on entry, holds the old key, and any difference between them renames the document first.
	 */
	public boolean modify(Object keys, Object setsIn,
			VariantHolder<Object> keysOut, VariantHolder<Object> setsOut,
			VariantHolder<String> error) throws RemoteException {
		try {
			DeltaRecordSet psi = ((DeltaRecordSet[] )setsIn)[0];
			DeltaRecordSet dtl = ((DeltaRecordSet[] )setsIn)[1];
			DeltaRecordSet bxi = ((DeltaRecordSet[] )setsIn)[2];
			
			// Only a single modified header is accepted (state 2).
			if (psi.recordCount() != 1 ||
					psi.getState(0) != 2) {
				throw new IllegalArgumentException();
			}
			
			SysParameterHome parWaiter = (SysParameterHome )WaiterFactory.getWaiter(SysParameterHome.class);
			
			ResolveHelper rsh = new ResolveHelper();
			rsh.db = TxUnit.getConnection();
			
			BigDecimal vendeeId = psi.getNewRecord(0).getField("VENDEE_ID").getNumber(); //$NON-NLS-1$
			String newSliNum = (String )((Object[] )keys)[1];
			String psiNum = null;
			if (keysOut.value == null) {
				keysOut.value = keys;
			} else {
				BigDecimal oldUnitId = (BigDecimal )((Object[] )keysOut.value)[0];
				String oldSliNum = (String )((Object[] )keysOut.value)[1];
				
				// Key comparison: the unit id is compared with compareTo so a different BigDecimal
				// scale does not count as a change, while the SLI number uses equals.
				if (((BigDecimal )((Object[] )keys)[0]).compareTo(oldUnitId) != 0 ||
						!newSliNum.equals(oldSliNum)) {
					//Key updated
					rsh.table = "SLI"; //$NON-NLS-1$
					rsh.changeKey(keys, keysOut.value);
					
					boolean psDocumentUniquedNumbered = BoolStr.getBoolean(parWaiter.getValue("PS_DOCUMENT_UNIQUED_NUMBERED")); //$NON-NLS-1$
					
					if (psDocumentUniquedNumbered) {
						rsh.table = "PSI"; //$NON-NLS-1$
						rsh.childTables = new String[] { "PUI", "PSI_DTL", "PSI_BXI" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						// With unique numbering, the PSI key follows the SLI number and is
						// cascaded to PUI, PSI_DTL and PSI_BXI. childTables is reset so later
						// changeKey calls do not cascade.
						rsh.changeKey(newSliNum, oldSliNum);
						psiNum = oldSliNum;
						rsh.childTables = null;
						
						// The PUI key is changed only if the stored header says a PUI was
						// generated, using the record's old values.
						if (BoolStr.getBoolean(
								psi.getOldRecord(0).getField("PUI_GEN").getString())) { //$NON-NLS-1$
							rsh.table = "PUI"; //$NON-NLS-1$
							rsh.changeKey(new Object[] { vendeeId, newSliNum },
									      new Object[] { vendeeId, oldSliNum });
						}
					}
				}
			}
			
			// From here on the key comes from keysOut, which is either the unchanged keys or the
			// old key after a rename.
			BigDecimal unitId = (BigDecimal )((Object[] )keysOut.value)[0];
			String sliNum = (String )((Object[] )keysOut.value)[1];
			
			if (psiNum == null) {
				psiNum = psi.getOldRecord(0).getField("PSI_NUM").getString(); //$NON-NLS-1$
			}
			psi.getNewRecord(0).getField("PSI_NUM").setString(psiNum); //$NON-NLS-1$
			
			// Only documents of the session owner may be modified. This check runs after any key
			// change; a failure rolls the change back through the catch.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) { //$NON-NLS-1$
				throw new IllegalArgumentException();
			}
			
			BigDecimal warehId = psi.getNewRecord(0).getField("DELIV_WAREH_ID").getNumber(); //$NON-NLS-1$
			
			String sdpf = parWaiter.getValue("SALES_DATA_PRIVILEGE_FIELD"); //$NON-NLS-1$
			SysUserPaHome upaWaiter = (SysUserPaHome )WaiterFactory.getWaiter(SysUserPaHome.class);
			if (sdpf.equals("VENDEE")) { //$NON-NLS-1$
				if (!upaWaiter.validate(null, "SALES_INTENT_MODIFY", vendeeId, error)) { //$NON-NLS-1$
					throw new Exception((String )error.value);
				}
			} else if (sdpf.equals("WAREHOUSE")) { //$NON-NLS-1$
				if (!upaWaiter.validate(null, "SALES_INTENT_MODIFY", warehId, error)) { //$NON-NLS-1$
					throw new Exception((String )error.value);
				}
			} else if (sdpf.equals("VENDEE AND WAREHOUSE")) { //$NON-NLS-1$
				if (!upaWaiter.validate(null, "SALES_INTENT_MODIFY", vendeeId, error) || //$NON-NLS-1$
						!upaWaiter.validate(null, "SALES_INTENT_MODIFY", warehId, error)) { //$NON-NLS-1$
					throw new Exception((String )error.value);
				}
			} else { // vendee or warehouse
				if (!upaWaiter.validate(null, "SALES_INTENT_MODIFY", vendeeId, error) && //$NON-NLS-1$
					!upaWaiter.validate(null, "SALES_INTENT_MODIFY", warehId, error)) { //$NON-NLS-1$
					throw new Exception((String )error.value);
				}
			}
			
			// These no-op updates lock the row and confirm its state in one step. If no row
			// matches, either the SLI is suspended or the PSI has moved past PG or was cancelled,
			// so the document may not be modified.
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			ns.prepare("UPDATE SLI SET SUSPENDED = SUSPENDED "+ //$NON-NLS-1$
							  "WHERE UNIT_ID = :UNIT_ID AND SLI_NUM = :SLI_NUM "+ //$NON-NLS-1$
							    "AND SUSPENDED = :SUSPENDED"); //$NON-NLS-1$
			ns.setBigDecimal("UNIT_ID", unitId); //$NON-NLS-1$
			ns.setString("SLI_NUM", sliNum); //$NON-NLS-1$
			ns.setString("SUSPENDED", "F"); //$NON-NLS-1$ //$NON-NLS-2$
			
			if (ns.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), //$NON-NLS-1$
						DataModel.getDefault().getCaption("SLI"), //$NON-NLS-1$
						sliNum));
			}
			
			ns.prepare("UPDATE PSI SET PROGRESS = PROGRESS "+ //$NON-NLS-1$
							 "WHERE PSI_NUM = :PSI_NUM AND PROGRESS = :PROGRESS "+ //$NON-NLS-1$
							   "AND CANCELLED = :CANCELLED"); //$NON-NLS-1$
			ns.setString("PSI_NUM", psiNum); //$NON-NLS-1$
			ns.setString("PROGRESS", "PG"); //$NON-NLS-1$ //$NON-NLS-2$
			ns.setString("CANCELLED", "F"); //$NON-NLS-1$ //$NON-NLS-2$
			
			if (ns.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), //$NON-NLS-1$
						DataModel.getDefault().getCaption("SLI"), //$NON-NLS-1$
						sliNum));
			}
			
			Date now = ((SysInformationHome )WaiterFactory.getWaiter(SysInformationHome.class)).now();
			
			if (psi.getNewRecord(0).getField("DOC_DATE").isNull()) { //$NON-NLS-1$
				psi.getNewRecord(0).getField("DOC_DATE").setDate(now); //$NON-NLS-1$
			}
			
			psi.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal )WaiterFactory.getSession().getContext().getTopic("USER_ID")); //$NON-NLS-1$ //$NON-NLS-2$
			psi.getNewRecord(0).getField("OPR_CODE").setString((String )WaiterFactory.getSession().getContext().getTopic("USER_CODE")); //$NON-NLS-1$ //$NON-NLS-2$
			psi.getNewRecord(0).getField("OPR_NAME").setString((String )WaiterFactory.getSession().getContext().getTopic("USER_NAME")); //$NON-NLS-1$ //$NON-NLS-2$
			psi.getNewRecord(0).getField("OP_TIME").setTimestamp(now); //$NON-NLS-1$
			
			VariantHolder<Object> cashInfo = new VariantHolder<Object>();
			cashInfo.value = null;			
			boolean vdeInvd = ((SysDomainHome )WaiterFactory.getWaiter(SysDomainHome.class)).get(vendeeId, cashInfo, error);
			psi.getNewRecord(0).getField("VDE_INVD").setString(BoolStr.getString(vdeInvd)); //$NON-NLS-1$
			
			if (!vdeInvd) {
				psi.getNewRecord(0).getField("PUI_AUTO_GEN").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
				psi.getNewRecord(0).getField("PUI_AUTO_CHK").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			rsh.table = "PSI"; //$NON-NLS-1$
			rsh.option = 1;
			HashMap<String, Object> fkv = new HashMap<String, Object>();
			fkv.put("PSI_NUM", psiNum); //$NON-NLS-1$
			rsh.foreignKeyValues = fkv;
			// Status, generation and checker fields are omitted so a client edit cannot change
			// workflow state through this save.
			rsh.omitFields = new String[] { "VENDER_ID", "VDR_INVD", "PUI_GEN", "PUI_AUTO_CHK", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					 "SLI_GEN", "SLI_AUTO_GEN", "SLI_AUTO_CHK", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					 "CHKR_ID", "CHK_TIME", //$NON-NLS-1$ //$NON-NLS-2$
					 "PROGRESS", "EFFECTIVE", "SUSPENDED", "CANCELLED" } ; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			rsh.save(psi);
			
			// The SLI save uses the unit and SLI number as fixed key values, in place of the
			// PSI_NUM used for the PSI save.
			fkv.clear();
			fkv.put("UNIT_ID", unitId); //$NON-NLS-1$
			fkv.put("SLI_NUM", sliNum); //$NON-NLS-1$
			rsh.foreignKeyValues = fkv;
			rsh.table = "SLI"; //$NON-NLS-1$
			rsh.save(psi);
			
			if (dtl.recordCount() > 0) {
				rsh.table = "PSI_DTL"; //$NON-NLS-1$
				fkv.clear();
				fkv.put("PSI_NUM", psiNum); //$NON-NLS-1$
				rsh.save(dtl);
				
				ResolveHelper.Aggregate[] a = new ResolveHelper.Aggregate[4];
				a[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"); //$NON-NLS-1$ //$NON-NLS-2$
				a[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL"); //$NON-NLS-1$ //$NON-NLS-2$
				a[2] = new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX"); //$NON-NLS-1$ //$NON-NLS-2$
				a[3] = new ResolveHelper.Aggregate(0, "MKV", "TTL_MKV"); //$NON-NLS-1$ //$NON-NLS-2$
				Object[] sums = rsh.aggregate(a, "PSI"); //$NON-NLS-1$
				if (psi.recordCount() == 1) {
					psi.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal )sums[0]); //$NON-NLS-1$
					psi.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal )sums[1]); //$NON-NLS-1$
					psi.getNewRecord(0).getField("TTL_TAX").setNumber((BigDecimal )sums[2]); //$NON-NLS-1$
					psi.getNewRecord(0).getField("TTL_MKV").setNumber((BigDecimal )sums[3]); //$NON-NLS-1$
				}
			}
			
			if (bxi.recordCount() > 0) {
				rsh.table = "PSI_BXI"; //$NON-NLS-1$
				fkv.clear();
				fkv.put("PSI_NUM", psiNum); //$NON-NLS-1$
				rsh.listener = ((EigenStringHome )WaiterFactory.getWaiter(EigenStringHome.class)).getResolveListener();
				rsh.save(bxi);
				rsh.listener = null;
				
				ResolveHelper.Aggregate[] a = new ResolveHelper.Aggregate[1];
				a[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX"); //$NON-NLS-1$ //$NON-NLS-2$
				Object[] sums = rsh.aggregate(a, "PSI"); //$NON-NLS-1$
				if (psi.recordCount() == 1) {
					psi.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal )sums[0]); //$NON-NLS-1$
				}
			}
			
			if (setsOut != null) {
				DeltaRecordSet[] rss = new DeltaRecordSet[] {
						new DeltaRecordSet(),
						new DeltaRecordSet(),
						new DeltaRecordSet()
				};
				
				RecordSetHelper.saveToDeltaRecordSet(psi, rss[0]);
				RecordSetHelper.saveToDeltaRecordSet(dtl, rss[1]);
				RecordSetHelper.saveToDeltaRecordSet(bxi, rss[2]);
				
				setsOut.value = rss;
			}
			
			// The statement is closed only on the success path.
			ns.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

}
