package com.jalratro.crosslink.sales.order.waiter;
import com.jalratro.crosslink.document.homeintf.CompanyHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.sales.document.homeintf.VendeeHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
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
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

public class SalesReturnContractWaiter implements SalesReturnContractHome {

	public boolean add(Object argKey, Object argRecordSet,
			VariantHolder<Object> argKeyrcdVh, VariantHolder<Object> argRcsVh,
			VariantHolder<String> argMsgVh) throws RemoteException {
		try {
			DeltaRecordSet vrsRtc = ((DeltaRecordSet[]) argRecordSet)[0];
			DeltaRecordSet vrsRtcDtl = ((DeltaRecordSet[]) argRecordSet)[1];
			DeltaRecordSet vrsRtcBxi = ((DeltaRecordSet[]) argRecordSet)[2];
			DeltaRecordSet vrsSrcAf = ((DeltaRecordSet[]) argRecordSet)[3];

			// Exactly one header row in the inserted state is accepted; anything else is rejected
			// before any number is fetched.
			if (vrsRtc.recordCount() != 1 || vrsRtc.getState(0) != 1) {
				throw new java.lang.IllegalArgumentException();
			}

			BigDecimal vPsOwnerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			// Operate privilege validation

			SysUserPaHome vSysUserPaWr = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			SysParameterHome vSysParameterWr = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			String vPrivilegeDataField = vSysParameterWr
					.getValue("SALES_DATA_PRIVILEGE_FIELD");
			BigDecimal vRtcWareaHId = vrsRtc.getNewRecord(0).getField(
					"VDR_WAREH_ID").getNumber();
			BigDecimal vRtcVendeeId = vrsRtc.getNewRecord(0).getField(
					"VENDEE_ID").getNumber();

			if (vPrivilegeDataField.equals("VENDEE")) {
				if (!vSysUserPaWr.validate(null, "SALES_RETURN_CONTRACT_ADD",
						vRtcVendeeId, argMsgVh)) {
					throw new Exception((String) argMsgVh.value);
				}
			} else if (vPrivilegeDataField.equals("WAREHOUSE")) {
				if (!vSysUserPaWr.validate(null, "SALES_RETURN_CONTRACT_ADD",
						vRtcWareaHId, argMsgVh)) {
					throw new Exception((String) argMsgVh.value);
				}
			} else if (vPrivilegeDataField.equals("VENDEE AND WAREHOUSE")) {
				if (!vSysUserPaWr.validate(null, "SALES_RETURN_CONTRACT_ADD",
						vRtcVendeeId, argMsgVh)
						|| !vSysUserPaWr.validate(null,
								"SALES_RETURN_CONTRACT_ADD", vRtcWareaHId,
								argMsgVh)) {
					throw new Exception((String) argMsgVh.value);
				}
			} else {

				// With no recognised setting, access to either the vendee or the warehouse is
				// enough; the combined setting above demands both.
				if (!vSysUserPaWr.validate(null, "SALES_RETURN_CONTRACT_ADD",
						vRtcVendeeId, argMsgVh)
						&& !vSysUserPaWr.validate(null,
								"SALES_RETURN_CONTRACT_ADD", vRtcWareaHId,
								argMsgVh)) {
					throw new Exception((String) argMsgVh.value);
				}
			}

			// PS document number generation .

			String vSrcNum = "";
			String vRtcNum;
			String vTMP_PARA;
			boolean vPS_DOCUMENT_UNIQUED_NUMBERED;

			vTMP_PARA = vSysParameterWr.getValue("PS_DOCUMENT_UNIQUED_NUMBERED");
			vPS_DOCUMENT_UNIQUED_NUMBERED = BoolStr.getBoolean(vTMP_PARA);

			SysRefNumberHome vSysRefNumberWr = (SysRefNumberHome) WaiterFactory
					.getWaiter(SysRefNumberHome.class);

			vRtcNum = (String) vSysRefNumberWr.fetch("RTC_NUM",
					Global.GLOBAL_ID, 1);

			// The key is an array whose second slot, if set, is the caller's source number; the
			// first slot is not read.
			if (argKey != null && ((Object[]) argKey)[1] != null) {
				vSrcNum = (String) ((Object[]) argKey)[1];
				// With unique numbering the caller-supplied source number also becomes the
				// contract number, so the RTC_NUM fetched above goes unused in that case.
				if (vPS_DOCUMENT_UNIQUED_NUMBERED) {
					vRtcNum = vSrcNum;
				}
			} else {
				// Without a caller number, unique numbering reuses the contract number as the
				// source number, otherwise a separate SRC_NUM sequence is drawn per owner.
				if (vPS_DOCUMENT_UNIQUED_NUMBERED) {
					vSrcNum = vRtcNum;
				} else {
					vSrcNum = (String) vSysRefNumberWr.fetch("SRC_NUM",
							vPsOwnerId, 1);
				}
			}

			// The returned key is the owner ID paired with the source number, matching the UNIT_ID
			// and SRC_NUM keys used when saving.
			argKeyrcdVh.value = new Object[] { vPsOwnerId, vSrcNum };

			// Default values

			Date vSrcGenTime = ((SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class)).now();

			if (vrsRtc.getNewRecord(0).getField("DOC_DATE").isNull()) {
				vrsRtc.getNewRecord(0).getField("DOC_DATE").setDate(vSrcGenTime);
			}

			vrsRtc.getNewRecord(0).getField("RTC_NUM").setString(vRtcNum);

			if (vrsRtc.getNewRecord(0).getField("VENDER_ID").isNull()) {
				vrsRtc.getNewRecord(0).getField("VENDER_ID").setNumber(
						vPsOwnerId);
			}

			// The warehouse falls back first to the vendee's CPD_RS_WAREH_ID and then to the
			// company's DFLT_RS_WAREH_ID; if both are null the field stays null.
			if (vrsRtc.getNewRecord(0).getField("VDR_WAREH_ID").isNull()) {
				VendeeHome vVendeeWr = (VendeeHome) WaiterFactory
						.getWaiter(VendeeHome.class);
				VariantHolder vRcsVhTmp = new VariantHolder();
				vRcsVhTmp.value = new TransientRecordSet();
				Object[] vVendeeKeyrcd = new Object[] {
						vrsRtc.getNewRecord(0).getField("VENDEE_ID")
								.getNumber(), vPsOwnerId };
				Record vVendeeRecord = null;

				if (vVendeeWr.get(vVendeeKeyrcd, vRcsVhTmp, argMsgVh)) {
					vVendeeRecord = ((RecordSet) vRcsVhTmp.value).getRecord(0);
					if (!vVendeeRecord.getField("CPD_RS_WAREH_ID").isNull()) {
						vrsRtc.getNewRecord(0).getField("VDR_WAREH_ID")
								.setNumber(
										vVendeeRecord.getField("CPD_RS_WAREH_ID")
												.getNumber());
					}
				}

				if (vVendeeRecord == null
						|| vVendeeRecord.getField("CPD_RS_WAREH_ID").isNull()) {
					CompanyHome vCompanyWr = (CompanyHome) WaiterFactory
							.getWaiter(CompanyHome.class);
					vRcsVhTmp.value = new TransientRecordSet();
					// A failed company lookup aborts the whole add, while a failed vendee lookup
					// above only falls through to this company default.
					if (!vCompanyWr.get(vPsOwnerId, vRcsVhTmp, argMsgVh)) {
						throw new Exception((String) argMsgVh.value);
					}
					Record vRcdCompany = ((RecordSet) vRcsVhTmp.value)
							.getRecord(0);
					if (!vRcdCompany.getField("DFLT_RS_WAREH_ID").isNull()) {
						vrsRtc.getNewRecord(0).getField("VDR_WAREH_ID")
								.setNumber(
										vRcdCompany.getField("DFLT_RS_WAREH_ID")
												.getNumber());
					}
				}
			}

			if (vrsRtc.getNewRecord(0).getField("SRC_AUTO_GEN").isNull()) {
				vrsRtc.getNewRecord(0).getField("SRC_AUTO_GEN").setString("F");
			}
			if (vrsRtc.getNewRecord(0).getField("SRC_AUTO_CHK").isNull()) {
				vrsRtc.getNewRecord(0).getField("SRC_AUTO_CHK").setString("F");
			}
			// AF_BND is "T" exactly when attachment rows are supplied.
			vrsRtc.getNewRecord(0).getField("AF_BND").setString(
					BoolStr.getString(vrsSrcAf.recordCount() > 0));
			
			
			vrsRtc.getNewRecord(0).getField("PRC_GEN").setString("F");


			VariantHolder vRcsVhDomdId = new VariantHolder();
			vRcsVhDomdId.value = null;

			SysDomainHome vSysDomainWr = (SysDomainHome) WaiterFactory
					.getWaiter(SysDomainHome.class);
			// The lookup result is used only as a flag; the returned domain record is not read.
			boolean vVendeeInvoiceDomain = vSysDomainWr.get(vRtcVendeeId,
					vRcsVhDomdId, argMsgVh);
			vrsRtc.getNewRecord(0).getField("VDE_INVD")
					.setString(BoolStr.getString(vVendeeInvoiceDomain));
			
			// When the vendee has no invoice domain the PRC flags are forced to "F"; otherwise any
			// value sent by the caller is kept.
			if (!vVendeeInvoiceDomain) {
				vrsRtc.getNewRecord(0).getField("PRC_AUTO_GEN").setString("F");
				vrsRtc.getNewRecord(0).getField("PRC_AUTO_CHK").setString("F");
			}

			vrsRtc.getNewRecord(0).getField("TASKS_IN_DELIV").setNumber(
					BigDecimal.ZERO);
			vrsRtc.getNewRecord(0).getField("TASKS_IN_RCV").setNumber(
					BigDecimal.ZERO);
			vrsRtc.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
			vrsRtc.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
			vrsRtc.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
			vrsRtc.getNewRecord(0).getField("TTL_TAX").setNumber(BigDecimal.ZERO);
			vrsRtc.getNewRecord(0).getField("TTL_MKV").setNumber(BigDecimal.ZERO);

			vrsRtc.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			vrsRtc.getNewRecord(0).getField("OPR_CODE").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_CODE"));
			vrsRtc.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			vrsRtc.getNewRecord(0).getField("OP_TIME").setTimestamp(vSrcGenTime);

			vrsRtc.getNewRecord(0).getField("EFFECTIVE").setString("F");
			vrsRtc.getNewRecord(0).getField("PROGRESS").setString("PG");
			vrsRtc.getNewRecord(0).getField("SUSPENDED").setString("F");
			vrsRtc.getNewRecord(0).getField("CANCELLED").setString("F");
			vrsRtc.getNewRecord(0).getField("PR_FWDD").setString("F");

			// Default expiration date

			if (vrsRtc.getNewRecord(0).getField("EXPD_DATE").isNull()) {
				// The parameter is trimmed and upper-cased; an empty value leaves EXPD_DATE null,
				// otherwise it is added as a span to the date part of the generation time.
				vTMP_PARA = vSysParameterWr.getValue("PSC_DEFAULT_VALID_PERIOD")
						.trim().toUpperCase();

				Object vSpanDays = null;
				if (vTMP_PARA.length() > 0) {
					java.sql.Date vDateTmp = new java.sql.Date(DateUtilities
							.skip(DateUtilities.getDateSection(vSrcGenTime),
									vTMP_PARA, true).getTime());
					vrsRtc.getNewRecord(0).getField("EXPD_DATE")
							.setDate(vDateTmp);
				}
			}

			// Save record set(s)

			ResolveHelper vResolveHelper = new ResolveHelper();
			vResolveHelper.db = TxUnit.getConnection();
			vResolveHelper.table = "RTC";
			vResolveHelper.option = 1;

			HashMap vForeignKeyValues = new HashMap();
			vForeignKeyValues.put("UNIT_ID", vPsOwnerId);
			vForeignKeyValues.put("SRC_NUM", vSrcNum);
			vForeignKeyValues.put("VENDER_ID", vPsOwnerId);
			vForeignKeyValues.put("VDR_INVD", "T");
			vForeignKeyValues.put("SRC_GEN", "T");
			vResolveHelper.foreignKeyValues = vForeignKeyValues;

			vResolveHelper.omitFields = new String[] { "TTL_DELIV_QTY",
					"TTL_DELIV_BOX", "TTL_DELIV_VAL", "TTL_DELIV_TAX",
					"TTL_DELIV_MKV", "TTL_RCV_QTY", "TTL_RCV_BOX",
					"TTL_RCV_VAL", "TTL_RCV_TAX", "TTL_RCV_MKV", "CHKR_ID",
					"CHK_TIME", "ST_RTC_NUM", "END_RTC_NUM" };

			// The same header record is saved twice, first into RTC and then into SRC; the foreign
			// key values (UNIT_ID, SRC_NUM, VENDER_ID, VDR_INVD, SRC_GEN) are applied to both
			// saves before they are cleared for the detail tables.
			vResolveHelper.save(vrsRtc);

			vResolveHelper.table = "SRC";
			vResolveHelper.save(vrsRtc);

			if (vrsRtcDtl.recordCount() > 0) {
				vResolveHelper.table = "RTC_DTL";
				vResolveHelper.omitFields = new String[] { "DELIV_QTY",
						"DELIV_VAL", "DELIV_TAX", "DELIV_MKV", "RCV_QTY",
						"RCV_VAL", "RCV_TAX", "RCV_MKV" };

				// The map is shared with the helper, so clearing it here drops the header keys;
				// detail rows are keyed only by RTC_NUM.
				vForeignKeyValues.clear();
				vForeignKeyValues.put("RTC_NUM", vRtcNum);
				vResolveHelper.save(vrsRtcDtl);
				ResolveHelper.Aggregate[] vResolveAggregates = new ResolveHelper.Aggregate[4];
				vResolveAggregates[0] = new ResolveHelper.Aggregate(
						0, "QTY", "TTL_QTY");
				vResolveAggregates[1] = new ResolveHelper.Aggregate(
						0, "VAL", "TTL_VAL");
				vResolveAggregates[2] = new ResolveHelper.Aggregate(
						0, "TAX", "TTL_TAX");
				vResolveAggregates[3] = new ResolveHelper.Aggregate(
						0, "MKV", "TTL_MKV");

				// Totals are summed from the saved detail rows into the RTC header; the results
				// come back in the order of the aggregate array, QTY, VAL, TAX, MKV.
				Object[] vResolveResults = vResolveHelper.aggregate(
						vResolveAggregates, "RTC");

				// The header defaults above set these totals to zero, so they are overwritten here
				// only with the database aggregates, keeping the returned delta set in step with
				// the stored row.
				if (vrsRtc.recordCount() == 1) {
					vrsRtc.getNewRecord(0).getField("TTL_QTY").setNumber(
							(BigDecimal) vResolveResults[0]);
					vrsRtc.getNewRecord(0).getField("TTL_VAL").setNumber(
							(BigDecimal) vResolveResults[1]);
					vrsRtc.getNewRecord(0).getField("TTL_TAX").setNumber(
							(BigDecimal) vResolveResults[2]);
					vrsRtc.getNewRecord(0).getField("TTL_MKV").setNumber(
							(BigDecimal) vResolveResults[3]);
				}
			}

			if (vrsRtcBxi.recordCount() > 0) {
				vResolveHelper.table = "RTC_BXI";
				vResolveHelper.omitFields = new String[] { "DELIV_BOX",
						"RCV_BOX" };
				vForeignKeyValues.clear();
				vForeignKeyValues.put("RTC_NUM", vRtcNum);

				EigenStringHome vEigenStringWr = (EigenStringHome) WaiterFactory
						.getWaiter(EigenStringHome.class);
				// The listener is set only for the box rows and reset to null straight after, so
				// it does not fire on the SRC_AF save that follows.
				vResolveHelper.listener = vEigenStringWr.getResolveListener();
				vResolveHelper.save(vrsRtcBxi);
				vResolveHelper.listener = null;

				ResolveHelper.Aggregate[] vResolveAggregates = new ResolveHelper.Aggregate[1];
				vResolveAggregates[0] = new ResolveHelper.Aggregate(
						0, "BOX", "TTL_BOX");

				Object[] vResolveResults = vResolveHelper.aggregate(
						vResolveAggregates, "RTC");

				if (vrsRtc.recordCount() == 1) {
					vrsRtc.getNewRecord(0).getField("TTL_BOX").setNumber(
							(BigDecimal) vResolveResults[0]);
				}
			}

			if (vrsSrcAf.recordCount() > 0) {
				vResolveHelper.table = "SRC_AF";
				vForeignKeyValues.clear();
				vForeignKeyValues.put("UNIT_ID", vPsOwnerId);
				vForeignKeyValues.put("SRC_NUM", vSrcNum);
				vResolveHelper.save(vrsSrcAf);
			}

			// Update delta record set set(s).

			if (argRcsVh != null) {
				// Four delta sets are returned in the same order as the input array: header,
				// detail, box, attachment.
				DeltaRecordSet[] vRcss = { new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet() };
				RecordSetHelper.saveToDeltaRecordSet(vrsRtc, vRcss[0]);
				RecordSetHelper.saveToDeltaRecordSet(vrsRtcDtl, vRcss[1]);
				RecordSetHelper.saveToDeltaRecordSet(vrsRtcBxi, vRcss[2]);
				RecordSetHelper.saveToDeltaRecordSet(vrsSrcAf, vRcss[3]);
				argRcsVh.value = vRcss;
			}
			
			// Extension hooks run only after every save has succeeded and receive the new key.
			WedgeManager.run(SalesReturnContractWaiter.class.getName() + ".add", argKeyrcdVh.value);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, argMsgVh);
			// Any failure marks the transaction for rollback and reports the message through
			// argMsgVh rather than rethrowing.
			TxUnit.setRollback();
			return false;
		}
	}

}
