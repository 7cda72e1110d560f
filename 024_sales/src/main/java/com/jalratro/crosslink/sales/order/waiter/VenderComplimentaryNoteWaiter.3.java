package com.jalratro.crosslink.sales.order.waiter;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.purchase.document.homeintf.VenderHome;
import com.jalratro.crosslink.sales.document.homeintf.VendeeHome;
import com.jalratro.crosslink.sales.order.homeintf.VenderComplimentaryNoteHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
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

public class VenderComplimentaryNoteWaiter implements VenderComplimentaryNoteHome {

public boolean add(Object inKey, Object inRecord,
			VariantHolder<Object> outKey, VariantHolder<Object> outRecord,
			VariantHolder<String> error) throws RemoteException {
		try {
			DeltaRecordSet dltCPN = ((DeltaRecordSet[]) inRecord)[0];
			DeltaRecordSet dltCPTN = ((DeltaRecordSet[]) inRecord)[1];
			DeltaRecordSet dltCPNFI = ((DeltaRecordSet[]) inRecord)[2];
			
			// Add needs exactly one header row in the inserted state (1); modify below needs state
			// 2.
			if (dltCPN.recordCount() != 1 || dltCPN.getState(0) != 1)
				throw new IllegalArgumentException();
			
			BigDecimal vendeeId = dltCPN.getNewRecord(0).getField("VENDEE_ID").getNumber();
			BigDecimal warehouseId = dltCPN.getNewRecord(0).getField("DELIV_WAREH_ID").getNumber();
			
			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);			
			String dataPrivilegeField = sysParameterHome.getValue("SALES_DATA_PRIVILEGE_FIELD");
			BigDecimal currentOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			
			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			
			// The SALES_DATA_PRIVILEGE_FIELD parameter picks the privilege check: vendee only,
			// warehouse only, both required, or, for any other value, either one is enough, since
			// the exception is thrown only when both checks fail. A null parameter value throws
			// here and the call returns false.
			if (dataPrivilegeField.equals("VENDEE")) {
				if (!sysUserPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_ADD", vendeeId, error))
					throw new Exception(error.value);
			} else if (dataPrivilegeField.equals("WAREHOUSE")) {
				if (!sysUserPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_ADD", warehouseId, error))
					throw new Exception(error.value);			
			} else if (dataPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
				// With || the warehouse check runs only if the vendee check passed, so error holds
				// the message of whichever check failed.
				if (!sysUserPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_ADD", vendeeId, error)
						|| !sysUserPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_ADD", warehouseId, error))
					throw new Exception(error.value);
			} else {
				if (!sysUserPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_ADD", vendeeId, error)
						&& !sysUserPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_ADD", warehouseId, error))
					throw new Exception(error.value);
			}

			String docNumber = "";
			boolean isUniqueNumber = BoolStr.getBoolean(sysParameterHome.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));
		
			SysRefNumberHome sysRefNumber = (SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.class);
			// A CPN number is always drawn from the global sequence, even when a caller-supplied
			// number replaces it below, so that number is used up either way.
			String cpnNum = (String) sysRefNumber.fetch("CPN_NUM", Global.GLOBAL_ID, 1);

			// inKey[1] is a caller-supplied document number. With unique numbering the CPN and CPR
			// share one number; otherwise the CPR number comes from a per-owner sequence.
			if (inKey != null && ((Object[]) inKey)[1] != null) {
				docNumber = (String) ((Object[]) inKey)[1];
				
				if (isUniqueNumber) {
					cpnNum = docNumber;
				}
			} else {
				if (isUniqueNumber) {
					docNumber = cpnNum;
				} else {
					docNumber = (String) sysRefNumber.fetch("CPR_NUM", currentOwnerId, 1);
				}
			}
			
			outKey.value = new Object[] {currentOwnerId, docNumber};

			Date opTime = ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).now();
			
			if (dltCPN.getNewRecord(0).getField("DOC_DATE").isNull()) {
				dltCPN.getNewRecord(0).getField("DOC_DATE").setDate(opTime);
			}
			
			dltCPN.getNewRecord(0).getField("CPN_NUM").setString(cpnNum);
			
			// When no delivery warehouse is given, the vendee's CPD_SL_WAREH_ID is tried first and
			// the vender's DFLT_SL_WAREH_ID second. A failed vendee lookup is ignored, but a
			// failed vender lookup aborts the add.
			if (dltCPN.getNewRecord(0).getField("DELIV_WAREH_ID").isNull()) {
				VendeeHome vendeeWaiter = (VendeeHome) WaiterFactory.getWaiter(VendeeHome.class);
				VariantHolder vendeeOut = new VariantHolder();

				vendeeOut.value = new TransientRecordSet();
				Object vendeeIn[] = new Object[] { dltCPN.getNewRecord(0).getField("VENDEE_ID").getNumber(), currentOwnerId };

				Record vendeeRecord = null; 
				
				if (vendeeWaiter.get(vendeeIn, vendeeOut, error)) {
					vendeeRecord = ((RecordSet) vendeeOut.value).getRecord(0);

					if (!vendeeRecord.getField("CPD_SL_WAREH_ID").isNull()) {
						dltCPN.getNewRecord(0).getField("DELIV_WAREH_ID").setNumber(vendeeRecord.getField("CPD_SL_WAREH_ID").getNumber());
					}
				}
				
				if (vendeeRecord == null || vendeeRecord.getField("CPD_SL_WAREH_ID").isNull()) {
					VenderHome venderWaiter = (VenderHome) WaiterFactory.getWaiter(VenderHome.class);

					vendeeOut.value = new TransientRecordSet();
					Object venderIn[] = new Object[] { currentOwnerId, dltCPN.getNewRecord(0).getField("VENDEE_ID").getNumber() };

					if (venderWaiter.get(venderIn, vendeeOut, error)) {
						Record venderRecord = ((RecordSet) vendeeOut.value).getRecord(0);

						if (!venderRecord.getField("DFLT_SL_WAREH_ID").isNull()) {
							dltCPN.getNewRecord(0).getField("DELIV_WAREH_ID").setNumber(venderRecord.getField("DFLT_SL_WAREH_ID").getNumber());						
						}
					} else {
						throw new Exception(error.value);
					}
				}
			}
			
			dltCPN.getNewRecord(0).getField("CPR_AUTO_GEN").setString("F");
			dltCPN.getNewRecord(0).getField("CPR_AUTO_CHK").setString("F");
			
			VariantHolder domainHolder = new VariantHolder();
			domainHolder.value = null;
			// invoiceDomain is true only when the vendee is a registered domain. If it is not, the
			// vendee-side CPE cannot be generated or checked automatically, so those flags are
			// forced off.
			boolean invoiceDomain = ((SysDomainHome) WaiterFactory.getWaiter(SysDomainHome.class)).get(vendeeId, domainHolder, error);
			
			dltCPN.getNewRecord(0).getField("VDE_INVD").setString(BoolStr.getString(invoiceDomain));
			
			if (!invoiceDomain) {
				dltCPN.getNewRecord(0).getField("CPE_AUTO_GEN").setString("F");
				dltCPN.getNewRecord(0).getField("CPE_AUTO_CHK").setString("F");
			}

			dltCPN.getNewRecord(0).getField("VDR_INVD").setString("T");
			dltCPN.getNewRecord(0).getField("CPE_GEN").setString("F");
			
			// Totals start at zero and are overwritten only by the aggregates below, when detail
			// or box rows are present.
			dltCPN.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
			dltCPN.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
			dltCPN.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
			
			dltCPN.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			dltCPN.getNewRecord(0).getField("OPR_CODE").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
			dltCPN.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
			dltCPN.getNewRecord(0).getField("OP_TIME").setTimestamp(opTime);

			dltCPN.getNewRecord(0).getField("EFFECTIVE").setString("F");
			dltCPN.getNewRecord(0).getField("PROGRESS").setString("PG");
			dltCPN.getNewRecord(0).getField("SUSPENDED").setString("F");
			dltCPN.getNewRecord(0).getField("CANCELLED").setString("F");
			
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			HashMap foreignKey = new HashMap();

			// One header delta feeds two tables: CPN and the CPR document row. The foreign key map
			// supplies CPR's owner key and marks it as CPR_GEN. The same map object is cleared and
			// reused for the detail tables, since helper.foreignKeyValues still refers to it.
			foreignKey.put("UNIT_ID", currentOwnerId);
			foreignKey.put("CPR_NUM", docNumber);
			foreignKey.put("VENDER_ID", currentOwnerId);
			foreignKey.put("CPR_GEN", "T");
			helper.foreignKeyValues = foreignKey;
			helper.table = "CPN";
			helper.option = 1;
			helper.omitFields = new String[] {
				"TTL_DELIV_QTY", "TTL_DELIV_BOX", "TTL_DELIV_VAL",
				"TTL_RCV_QTY", "TTL_RCV_BOX", "TTL_RCV_VAL",
				"CHKR_ID", "CHK_TIME"
			};
			// CPN is saved before CPR and the detail tables, which use cpnNum as their foreign
			// key.
			helper.save(dltCPN);

			helper.table = "CPR";
			helper.save(dltCPN);

			if (dltCPTN.recordCount() > 0) {
				helper.table = "CPN_DTL";
				helper.omitFields = new String[] {"DELIV_QTY", "DELIV_VAL", "RCV_QTY", "RCV_VAL"};
				foreignKey.clear();
				foreignKey.put("CPN_NUM", cpnNum);
				helper.save(dltCPTN);

				ResolveHelper.Aggregate aggregate[] = new ResolveHelper.Aggregate[2];

				aggregate[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
				aggregate[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL");

				// The sums of the saved detail QTY and VAL are written back into the header
				// TTL_QTY and TTL_VAL. Because this happens after the header save, the new totals
				// reach the caller through outRecord.
				Object[] aggregateValues = helper.aggregate(aggregate, "CPN");

				if (dltCPN.recordCount() == 1) {
					dltCPN.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal) aggregateValues[0]);
					dltCPN.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal) aggregateValues[1]);
				}
			}

			if (dltCPNFI.recordCount() > 0) {
				helper.table = "CPN_BXI";
				helper.omitFields = new String[] {"DELIV_BOX", "RCV_BOX"};
				foreignKey.clear();
				foreignKey.put("CPN_NUM", cpnNum);
				// The box-item rows are saved with the EigenString resolve listener. It is cleared
				// afterwards so that later saves on this helper do not use it.
				helper.listener = ((EigenStringHome) WaiterFactory.getWaiter(EigenStringHome.class)).getResolveListener();
				helper.save(dltCPNFI);
				helper.listener = null;

				ResolveHelper.Aggregate aggregate[] = new ResolveHelper.Aggregate[1];

				aggregate[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX");

				Object[] aggregateValues = helper.aggregate(aggregate, "CPN");

				if (dltCPN.recordCount() == 1) {
					dltCPN.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal) aggregateValues[0]);
				}
			}
			
			// Each returned delta mirrors the input slots: header, detail, box items.
			DeltaRecordSet newDelta[] = {
				new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()
			};
			
			RecordSetHelper.saveToDeltaRecordSet(dltCPN, newDelta[0]);
			RecordSetHelper.saveToDeltaRecordSet(dltCPTN, newDelta[1]);
			RecordSetHelper.saveToDeltaRecordSet(dltCPNFI, newDelta[2]);
			
			outRecord.value = newDelta;
			
			return true;
		} catch (Exception x) {
			ExceptionFormat.format(x, error);

			TxUnit.setRollback();
		}

		return false;
	}
	public boolean modify(Object inKey, Object inRecord,
			VariantHolder<Object> outKey, VariantHolder<Object> outRecord,
			VariantHolder<String> error) throws RemoteException {
		try {
			DeltaRecordSet dltCPN = ((DeltaRecordSet[]) inRecord)[0];
			DeltaRecordSet dltCPTN = ((DeltaRecordSet[]) inRecord)[1];
			DeltaRecordSet dltCPNFI = ((DeltaRecordSet[]) inRecord)[2];
			
			if (dltCPN.recordCount() != 1 || dltCPN.getState(0) != 2)
				throw new IllegalArgumentException();

			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			
			BigDecimal vendeeId = dltCPN.getNewRecord(0).getField("VENDEE_ID").getNumber();
			// inKey is {unitId, docNumber}: the key the caller now wants.
			String modificatedDocNumber = (String) ((Object[]) inKey)[1];
			String docNumber = null;
			// Firstly changes the order number if there is.
			if (outKey.value == null) {
				outKey.value = inKey;
			} else {
				BigDecimal originalUnitId = (BigDecimal) ((Object[]) outKey.value)[0];
				String originalDocNumber = (String) ((Object[]) outKey.value)[1];
				
				if (((BigDecimal) ((Object[]) inKey)[0]).compareTo(originalUnitId) != 0
						|| !modificatedDocNumber.equals(originalDocNumber)) {
					helper.table = "CPR";
					helper.changeKey(inKey, outKey.value);
					
					boolean isUniqueNumber = BoolStr.getBoolean(sysParameterHome.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));

					if (isUniqueNumber) {
						helper.table = "CPN";
						helper.childTables = new String[] {"CPE", "CPN_DTL", "CPN_BXI"};				
						// With unique numbering the CPN number equals the document number, so CPN
						// and its child tables are re-keyed too, and docNumber takes the value
						// used for every later CPN lookup.
						helper.changeKey(modificatedDocNumber, originalDocNumber);
						docNumber = originalDocNumber;
						helper.childTables = null;
						
						// A generated CPE row is keyed by vendee plus number, so it is re-keyed
						// separately; childTables is cleared first so this change does not cascade
						// again.
						if (BoolStr.getBoolean(dltCPN.getOldRecord(0).getField("CPE_GEN").getString())) {
							helper.table = "CPE";
							helper.changeKey(new Object[] {vendeeId, modificatedDocNumber}, new Object[] {vendeeId, originalDocNumber});
						}
					}
				}
			}

			BigDecimal unitId = (BigDecimal) ((Object[]) outKey.value)[0];
			String originalDocNumber = (String) ((Object[]) outKey.value)[1];
			
			if (docNumber == null) {
				// Without a unique-number re-key, the stored CPN number is kept, so a client
				// cannot repoint the note to another CPN.
				docNumber = dltCPN.getOldRecord(0).getField("CPN_NUM").getString();
			}
			dltCPN.getNewRecord(0).getField("CPN_NUM").setString(docNumber);
			
			// The warehouse privilege is checked against the stored warehouse, not the edited one.
			BigDecimal warehouseId = dltCPN.getOldRecord(0).getField("DELIV_WAREH_ID").getNumber();
			
			// Only the unit that owns the document may change it; this is checked against the key
			// after any re-keying.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
				throw new IllegalArgumentException();
			
			String dataPrivilegeField = sysParameterHome.getValue("SALES_DATA_PRIVILEGE_FIELD");
			
			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			
			if (dataPrivilegeField.equals("VENDEE")) {
				if (!sysUserPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_MODIFY", vendeeId, error))
					throw new Exception(error.value);
			} else if (dataPrivilegeField.equals("WAREHOUSE")) {
				if (!sysUserPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_MODIFY", warehouseId, error))
					throw new Exception(error.value);			
			} else if (dataPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
				if (!sysUserPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_MODIFY", vendeeId, error)
						|| !sysUserPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_MODIFY", warehouseId, error))
					throw new Exception(error.value);
			} else {
				if (!sysUserPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_MODIFY", vendeeId, error)
						&& !sysUserPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_MODIFY", warehouseId, error))
					throw new Exception(error.value);
			}

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			// Row-lock probe: the no-op UPDATE matches only while the CPR row is unsuspended, so a
			// count other than 1 means the document is suspended or gone and the edit is refused;
			// it also holds the row lock for the rest of the transaction.
			ns.prepare("UPDATE CPR SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CPR_NUM = :CPR_NUM AND SUSPENDED = :SUSPENDED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("CPR_NUM", originalDocNumber);
			ns.setString("SUSPENDED", "F");
			
			if (ns.executeUpdate() != 1)
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
						DataModel.getDefault().getCaption("CPR"), originalDocNumber));
			
			// Same probe on CPN: the note can be edited only while PROGRESS is still "PG" and it
			// is not cancelled. The error message still names the CPR caption and the original
			// document number.
			ns.prepare("UPDATE CPN SET PROGRESS = PROGRESS WHERE CPN_NUM = :CPN_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
			ns.setString("CPN_NUM", docNumber);
			ns.setString("PROGRESS", "PG");
			ns.setString("CANCELLED", "F");
			
			if (ns.executeUpdate() != 1)
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
						DataModel.getDefault().getCaption("CPR"), originalDocNumber));
			
			Date opTime = ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).now();

			// Once a CPE has been generated the vendee is frozen: the new record takes the old
			// vendee before the invoice domain is re-read for it.
			if (BoolStr.getBoolean(dltCPN.getOldRecord(0).getField("CPE_GEN").getString())) {
				dltCPN.getNewRecord(0).getField("VENDEE_ID").copyFrom(dltCPN.getOldRecord(0).getField("VENDEE_ID"));
			}
			
			vendeeId = dltCPN.getNewRecord(0).getField("VENDEE_ID").getNumber();
			VariantHolder domainHolder = new VariantHolder();
			domainHolder.value = null;
			boolean invoiceDomain = ((SysDomainHome) WaiterFactory.getWaiter(SysDomainHome.class)).get(vendeeId, domainHolder, error);
			
			dltCPN.getNewRecord(0).getField("VDE_INVD").setString(BoolStr.getString(invoiceDomain));
			
			if (!invoiceDomain) {
				dltCPN.getNewRecord(0).getField("CPE_AUTO_GEN").setString("F");
				dltCPN.getNewRecord(0).getField("CPE_AUTO_CHK").setString("F");
			}
			
			dltCPN.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			dltCPN.getNewRecord(0).getField("OPR_CODE").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
			dltCPN.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
			dltCPN.getNewRecord(0).getField("OP_TIME").setTimestamp(opTime);

			helper.table = "CPN";
			helper.option = 1;
			HashMap foreignKey = new HashMap();
			
			foreignKey.put("CPN_NUM", docNumber);
			helper.foreignKeyValues = foreignKey;
			// These fields belong to CPR or to workflow state and must not be written through the
			// CPN save on edit.
			helper.omitFields = new String[] {"VENDER_ID", "VDR_INVD", "CPR_GEN", "CPR_AUTO_GEN", "CPR_AUTO_CHK",
						"TTL_DELIV_QTY", "TTL_DELIV_BOX", "TTL_DELIV_VAL", "TTL_RCV_QTY", "TTL_RCV_BOX", "TTL_RCV_VAL",
						"CHKR_ID", "CHK_TIME", "PROGRESS", "EFFECTIVE", "SUSPENDED", "CANCELLED"};
			helper.save(dltCPN);

			foreignKey.clear();
			// The CPR row is addressed by the owner key after re-keying: unitId with the original
			// document number.
			foreignKey.put("UNIT_ID", unitId);
			foreignKey.put("CPR_NUM", originalDocNumber);
			helper.foreignKeyValues = foreignKey;
			helper.table = "CPR";
			helper.save(dltCPN);

			if (dltCPTN.recordCount() > 0) {
				helper.table = "CPN_DTL";
				helper.omitFields = new String[] {"DELIV_QTY", "DELIV_VAL", "RCV_QTY", "RCV_VAL"};
				foreignKey.clear();
				foreignKey.put("CPN_NUM", docNumber);
				helper.save(dltCPTN);

				ResolveHelper.Aggregate aggregate[] = new ResolveHelper.Aggregate[2];

				aggregate[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
				aggregate[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL");

				Object[] aggregateValues = helper.aggregate(aggregate, "CPN");

				if (dltCPN.recordCount() == 1) {
					dltCPN.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal) aggregateValues[0]);
					dltCPN.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal) aggregateValues[1]);
				}
			}

			if (dltCPNFI.recordCount() > 0) {
				helper.table = "CPN_BXI";
				helper.omitFields = new String[] {"DELIV_BOX", "RCV_BOX"};
				foreignKey.clear();
				foreignKey.put("CPN_NUM", docNumber);
				helper.listener = ((EigenStringHome) WaiterFactory.getWaiter(EigenStringHome.class)).getResolveListener();
				helper.save(dltCPNFI);
				helper.listener = null;

				ResolveHelper.Aggregate aggregate[] = new ResolveHelper.Aggregate[1];

				aggregate[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX");

				Object[] aggregateValues = helper.aggregate(aggregate, "CPN");

				if (dltCPN.recordCount() == 1) {
					dltCPN.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal) aggregateValues[0]);
				}
			}
			
			DeltaRecordSet newDelta[] = {
				new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()
			};
			
			RecordSetHelper.saveToDeltaRecordSet(dltCPN, newDelta[0]);
			RecordSetHelper.saveToDeltaRecordSet(dltCPTN, newDelta[1]);
			RecordSetHelper.saveToDeltaRecordSet(dltCPNFI, newDelta[2]);
			
			outRecord.value = newDelta;
		
			return true;
		} catch (Exception x) {
			ExceptionFormat.format(x, error);

			TxUnit.setRollback();
		}

		return false;
	}
}
