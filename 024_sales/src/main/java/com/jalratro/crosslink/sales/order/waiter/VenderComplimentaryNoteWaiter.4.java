package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.document.homeintf.CompanyHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.purchase.order.homeintf.VendeeComplimentaryNoteHome;
import com.jalratro.crosslink.sales.document.homeintf.VendeeHome;
import com.jalratro.crosslink.sales.order.homeintf.VenderComplimentaryNoteHome;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

public class VenderComplimentaryNoteWaiter implements
		VenderComplimentaryNoteHome {
	/**
	 * @param key
	 *            an Object array consists of UNIT_ID and CPR_NUM
	 */
	public boolean remove(Object key, VariantHolder<String> errorText)
			throws RemoteException {
		NamedStatement stmt;
		ResultSet rs;
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String cprNum = (String) ((Object[]) key)[1];
			stmt = new NamedStatement(TxUnit.getConnection());

			// This no-op update touches the CPR row only when it is not suspended, so exactly one
			// matching row proves the note exists and is deletable. It also makes this transaction
			// write the row before anything else is read or changed.
			stmt
					.prepare("UPDATE CPR SET SUSPENDED = SUSPENDED"
							+ " WHERE UNIT_ID = :UNIT_ID"
							+ " AND CPR_NUM = :CPR_NUM"
							+ " AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CPR_NUM", cprNum);
			stmt.setString("SUSPENDED", "F");
			if (stmt.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
						DataModel.getDefault().getCaption("CPR"), cprNum));
			}

			// The LEFT OUTER JOIN keeps the row when no CPE exists for the CPN. In that case
			// CPE_NUM comes back null.
			stmt
					.prepare("SELECT A.CPN_NUM, B.CPE_AUTO_GEN, B.CPE_GEN,"
							+ " B.VENDEE_ID, B.DELIV_WAREH_ID, C.CPE_NUM"
							+ " FROM ((CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))"
							+ "LEFT OUTER JOIN CPE C ON (B.CPN_NUM = C.CPN_NUM))"
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CPR_NUM", cprNum);
			rs = stmt.executeQuery();
			rs.next();
			String cpnNum = rs.getString("CPN_NUM");
			boolean autoGen = BoolStr.getBoolean(rs.getString("CPE_AUTO_GEN"));
			boolean cpeGen = BoolStr.getBoolean(rs.getString("CPE_GEN"));
			BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			String cpeNum = rs.getString("CPE_NUM");
			rs.close();

			String privilegeField = ((SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class))
					.getValue("SALES_DATA_PRIVILEGE_FIELD");
			SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// SALES_DATA_PRIVILEGE_FIELD picks what the delete right is checked against. "VENDEE
			// AND WAREHOUSE" needs both checks to pass. Any other value passes if either one does.
			// errorText holds the message of the last failed check.
			if (privilegeField.equals("VENDEE")) {
				if (!userPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_DELETE", vendeeId,
						errorText))
					throw new Exception((String) errorText.value);
			} else if (privilegeField.equals("WAREHOUSE")) {
				if (!userPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_DELETE", delivWarehId,
						errorText))
					throw new Exception((String) errorText.value);
			} else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
				if (!userPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_DELETE", vendeeId,
						errorText)
						|| !userPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_DELETE", delivWarehId,
								errorText))
					throw new Exception((String) errorText.value);
			} else {
				if (!userPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_DELETE", vendeeId,
						errorText)
						&& !userPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_DELETE", delivWarehId,
								errorText))
					throw new Exception((String) errorText.value);
			}

			// The CPN must be in progress PG or CN and not cancelled. Its CPR_GEN flag is reset to
			// F so a new CPR can be generated from it. Anything other than exactly one updated row
			// aborts the delete.
			stmt.prepare("UPDATE CPN SET CPR_GEN = :CPR_GEN"
							+ " WHERE CPN_NUM = :CPN_NUM"
							+ " AND (PROGRESS = :PROG1 OR PROGRESS = :PROG2)"
							+ " AND CANCELLED = :CANCELLED");
			stmt.setString("CPN_NUM", cpnNum);
			stmt.setString("PROG1", "PG");
			stmt.setString("PROG2", "CN");
			stmt.setString("CANCELLED", "F");
			stmt.setString("CPR_GEN", "F");

			if (stmt.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
						DataModel.getDefault().getCaption("CPR"), cprNum));
			}

			// The CPR row is removed only after the privilege check and the CPN update have
			// succeeded.
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "CPR";
			helper.removeByKey(key);

			// The counterpart CPE is removed only when it was generated automatically. The remove
			// runs with a passkey and with OWNER_ID switched to the vendee. The finally block
			// revokes the passkey only if this call granted it, and always restores OWNER_ID to
			// unitId, even on failure.
			if (autoGen && cpeGen) {
				boolean hasPasskey = userPaHome.hasPasskey();
				try {
					userPaHome.grantPasskey();
					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID", vendeeId);
					// The CPE key is vendee id plus CPE number, mirroring this method's unit id
					// plus CPR number key.
					Object[] cpeKey = { vendeeId, cpeNum };
					if (!((VendeeComplimentaryNoteHome) WaiterFactory
							.getWaiter(VendeeComplimentaryNoteHome.class))
							.remove(cpeKey, errorText))
						throw new Exception((String) errorText.value);
				} finally {
					if (!hasPasskey)
						userPaHome.revokePasskey();
					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID", unitId);
				}
			}
			
			// With no CPE generated, the CPN is deleted along with its lines. Detail and box lines
			// go first, then the header.
			if(!cpeGen){
				stmt.prepare("DELETE FROM CPN_DTL WHERE CPN_NUM = :CPN_NUM");
				stmt.setString("CPN_NUM", cpnNum);
				stmt.executeUpdate();
				stmt.prepare("DELETE FROM CPN_BXI WHERE CPN_NUM = :CPN_NUM");
				stmt.setString("CPN_NUM", cpnNum);
				stmt.executeUpdate();
				stmt.prepare("DELETE FROM CPN WHERE CPN_NUM = :CPN_NUM");
				stmt.setString("CPN_NUM", cpnNum);
				stmt.executeUpdate();				
			}

			// The audit arguments are the current OWNER_CODE and the CPR number.
			Object[] args = {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"),
					cprNum };
			SysAuditHome sysAuditHome = (SysAuditHome) WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null, "VENDER_COMPLIMENTARY_NOTE_DELETE", args);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorText);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean confirm(Object key, VariantHolder<Object> resultRecord,
			VariantHolder<String> errorText) throws RemoteException {
		NamedStatement stmt;
		ResultSet rs;
		boolean cpeGen;
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String cprNum = (String) ((Object[]) key)[1];
			stmt = new NamedStatement(TxUnit.getConnection());

			// This is the same lock and suspension check as in remove. Here, any nonzero count is
			// accepted.
			stmt
					.prepare("UPDATE CPR SET SUSPENDED = SUSPENDED"
							+ " WHERE UNIT_ID = :UNIT_ID"
							+ " AND CPR_NUM = :CPR_NUM"
							+ " AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CPR_NUM", cprNum);
			stmt.setString("SUSPENDED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel
						.getDefault().getCaption("CPR"), cprNum));
			}

			stmt
					.prepare("SELECT A.CPN_NUM, B.BXI_ENABLED, B.CPE_AUTO_GEN, B.CPE_GEN,"
							+ " B.VENDEE_ID,B.VENDER_ID, B.RCV_WAREH_ID, B.DELIV_WAREH_ID"
							+ " FROM (CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))"
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CPR_NUM", cprNum);
			rs = stmt.executeQuery();
			rs.next();
			String cpnNum = rs.getString("CPN_NUM");
			boolean autoGen = BoolStr.getBoolean(rs.getString("CPE_AUTO_GEN"));
			boolean bxiEnabled = BoolStr
					.getBoolean(rs.getString("BXI_ENABLED"));
			cpeGen = BoolStr.getBoolean(rs.getString("CPE_GEN"));
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
			BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
			BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
			rs.close();

			SysParameterHome sysParameter = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);

			String privilegeField = sysParameter
					.getValue("SALES_DATA_PRIVILEGE_FIELD");
			SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// This is the same privilege-mode rule as in remove, checked against the confirm
			// right.
			if (privilegeField.equals("VENDEE")) {
				if (!userPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_CONFIRM", vendeeId,
						errorText))
					throw new Exception((String) errorText.value);
			} else if (privilegeField.equals("WAREHOUSE")) {
				if (!userPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_CONFIRM", delivWarehId,
						errorText))
					throw new Exception((String) errorText.value);
			} else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
				if (!userPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_CONFIRM", vendeeId,
						errorText)
						|| !userPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_CONFIRM", delivWarehId,
								errorText))
					throw new Exception((String) errorText.value);
			} else {
				if (!userPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_CONFIRM", vendeeId,
						errorText)
						&& !userPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_CONFIRM", delivWarehId,
								errorText))
					throw new Exception((String) errorText.value);
			}
			
			// When a product edition is configured and global edition is not enabled for CPR,
			// confirmation is refused if any detail line's product has that edition.
			String productEdition = sysParameter.getValue("PRODUCT_GLOBAL_EDITION");
			boolean globalEdtionEnabled = BoolStr.getBoolean(new PatternedCodeTable(sysParameter.getValue("DOC_GLOBAL_EDITION_ENABLED"))
					.get(new String[] { "CPR" }, null));
			if(productEdition.length() > 0 && globalEdtionEnabled == false){
				stmt.prepare("SELECT COUNT(*) AS CNT FROM CPN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) WHERE A.CPN_NUM = :CPN_NUM AND B.EDITION = :EDITION");
				stmt.setString("CPN_NUM", cpnNum);
				stmt.setString("EDITION", productEdition);
				rs = stmt.executeQuery();
				if(rs.next()){
					if(rs.getInt("CNT") > 0){
						throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
								DataModel.getDefault().getCaption("CPR"), cprNum));
					}
				}
			}
			
			// Both switches are looked up in pattern tables under the document type "CPR".
			boolean clearZeroDetailWhenConfirmed = BoolStr.getBoolean(new PatternedCodeTable(sysParameter.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"))
					.get(new String[] { "CPR" }, null));
			
			boolean emptyDetailCheckWhenConfirmed = BoolStr.getBoolean(new PatternedCodeTable(sysParameter.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
					.get(new String[] { "CPR" }, null));
			// Zero-quantity detail lines and zero-box lines are dropped before the empty check. So
			// a note holding only zero lines counts as empty.
			if(clearZeroDetailWhenConfirmed){
				stmt.prepare("DELETE FROM CPN_DTL WHERE CPN_NUM = :CPN_NUM AND QTY = 0");
				stmt.setString("CPN_NUM", cpnNum);
				stmt.executeUpdate();
				
				stmt.prepare("DELETE FROM CPN_BXI WHERE CPN_NUM = :CPN_NUM AND BOX = 0");
				stmt.setString("CPN_NUM", cpnNum);
				stmt.executeUpdate();
			}
			
			if(emptyDetailCheckWhenConfirmed){
				// A missing count row is treated as zero lines.
				stmt.prepare("SELECT COUNT(*) AS CNT FROM CPN_DTL WHERE CPN_NUM = :CPN_NUM");
				stmt.setString("CPN_NUM", cpnNum);
				rs = stmt.executeQuery();
				int count = 0;
				if(rs.next()){
					count = rs.getInt("CNT");
				}
				rs.close();
				if(count <= 0){
					errorText.value = MessageFormat.format(DataModel
							.getDefault().getSentence(
									"MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"), DataModel
							.getDefault().getCaption("CPR"), cprNum);
					throw new Exception((String) errorText.value);
				}
			}

			// Confirmation moves the CPN from PG to CN. A note that is already confirmed or
			// cancelled updates no row and is refused.
			stmt
					.prepare("UPDATE CPN SET PROGRESS = :NEW_PROGRESS"
							+ " WHERE CPN_NUM = :CPN_NUM"
							+ " AND PROGRESS = :PROGRESS"
							+ " AND CANCELLED = :CANCELLED");
			stmt.setString("CPN_NUM", cpnNum);
			stmt.setString("PROGRESS", "PG");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "CN");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel
						.getDefault().getCaption("CPR"), cprNum));
			}

			// Both stay null when the source record has a null FSCL_UNIT_ID. Null is then written
			// to the CPN.
			BigDecimal vdrFsclUnitId = null;
			BigDecimal vdeFsclUnitId = null;

			// This holder is reused for every lookup below. Each lookup reads record 0 of whatever
			// the last get call put in it.
			VariantHolder rec = new VariantHolder();
			rec.value = new RecordSet();

			WarehouseHome warehouseHome = (WarehouseHome) WaiterFactory
					.getWaiter(WarehouseHome.class);

			// The vender-side fiscal unit comes from the delivery warehouse when one is set.
			// Otherwise it comes from the vender's company record.
			if (delivWarehId != null) {
				if (!warehouseHome.get(delivWarehId, rec, errorText)) {
					throw new Exception((String) errorText.value);
				} else {
					if (!((RecordSet) rec.value).getRecord(0).getField(
							"FSCL_UNIT_ID").isNull())
						vdrFsclUnitId = ((RecordSet) rec.value).getRecord(0)
								.getField("FSCL_UNIT_ID").getNumber();
				}
			} else {
				if (!((CompanyHome) WaiterFactory.getWaiter(CompanyHome.class))
						.get(venderId, rec, errorText)) {
					throw new Exception((String) errorText.value);
				} else {
					if (!((RecordSet) rec.value).getRecord(0).getField(
							"FSCL_UNIT_ID").isNull())
						vdrFsclUnitId = ((RecordSet) rec.value).getRecord(0)
								.getField("FSCL_UNIT_ID").getNumber();
				}
			}

			// The vendee-side fiscal unit comes from the receiving warehouse when one is set.
			// Otherwise it comes from the vendee record keyed by vendee and vender.
			if (rcvWarehId != null) {
				if (!warehouseHome.get(rcvWarehId, rec, errorText)) {
					throw new Exception((String) errorText.value);
				} else {
					if (!((RecordSet) rec.value).getRecord(0).getField(
							"FSCL_UNIT_ID").isNull())
						vdeFsclUnitId = ((RecordSet) rec.value).getRecord(0)
								.getField("FSCL_UNIT_ID").getNumber();
				}
			} else {
				if (!((VendeeHome) WaiterFactory.getWaiter(VendeeHome.class))
						.get(new Object[] { vendeeId, venderId }, rec,
								errorText)) {
					throw new Exception((String) errorText.value);
				} else {
					if (!((RecordSet) rec.value).getRecord(0).getField(
							"FSCL_UNIT_ID").isNull())
						vdeFsclUnitId = ((RecordSet) rec.value).getRecord(0)
								.getField("FSCL_UNIT_ID").getNumber();
				}
			}

			stmt
					.prepare("UPDATE CPN SET VDR_FSCL_UNIT_ID = :VDR_FSCL_UNIT_ID,"
							+ " VDE_FSCL_UNIT_ID = :VDE_FSCL_UNIT_ID"
							+ " WHERE CPN_NUM = :CPN_NUM ");
			stmt.setString("CPN_NUM", cpnNum);
			stmt.setBigDecimal("VDR_FSCL_UNIT_ID", vdrFsclUnitId);
			stmt.setBigDecimal("VDE_FSCL_UNIT_ID", vdeFsclUnitId);
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel
						.getDefault().getCaption("CPR"), cprNum));
			}

			// Box lines are checked against the detail quantities after zero lines were removed,
			// so both sides are compared on the same rows.
			if (bxiEnabled) {
				DocumentChecker.checkBxiAgainstDetail(TxUnit.getConnection(),
						"CPN_BXI", "CPN_DTL", new String[] { "CPN_NUM" },
						new Object[] { cpnNum }, new String[] { "BOX" },
						new String[] { "QTY" });
			}

			// The vendee-side note is confirmed only when it is set to auto-generate and has not
			// been generated yet. The passkey and OWNER_ID are handled as in remove.
			if ((!cpeGen) && autoGen) {
				boolean hasPasskey = userPaHome.hasPasskey();
				try {
					userPaHome.grantPasskey();
					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID", vendeeId);
					if (!((VendeeComplimentaryNoteHome) WaiterFactory
							.getWaiter(VendeeComplimentaryNoteHome.class))
							.confirmCandidate(cpnNum, new VariantHolder(), errorText))
						throw new IllogicException((String) errorText.value);
				} finally {
					if (!hasPasskey)
						userPaHome.revokePasskey();
					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID", unitId);
				}
			}

			((SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class))
					.broadcast("VENDER_COMPLIMENTARY_NOTE_CONFIRMED", unitId,
							vendeeId, new Object[] { cprNum }, "UNIT_ID="
									+ unitId + ";CPR_NUM=" + cprNum);

			// With no result holder, the reload of the confirmed note is skipped.
			if (resultRecord == null)
				return true;
			// The record is re-read through the waiter so the caller sees the progress and fiscal
			// unit values written above.
			return ((VenderComplimentaryNoteHome) WaiterFactory
					.getWaiter(VenderComplimentaryNoteHome.class)).get(key,
					resultRecord, errorText);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorText);
			TxUnit.setRollback();
			return false;
		}
	}
}
