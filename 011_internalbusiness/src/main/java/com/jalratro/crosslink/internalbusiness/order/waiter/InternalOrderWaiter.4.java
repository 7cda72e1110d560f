package com.jalratro.crosslink.internalbusiness.order.waiter;

import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalOrderHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.waiterutil.DocumentCalculator;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

// Modify and remove operations of the internal order waiter.
// They check the user's privileges on the warehouses, save the order with its detail,
// box and attribute records, and adjust related contracts and stock.

public class InternalOrderWaiter implements InternalOrderHome {

	@Override
	public boolean modify(Object key, Object data, VariantHolder<Object> vh,
			VariantHolder<Object> rvh, VariantHolder<String> err)
			throws RemoteException {
		try {
			DeltaRecordSet hdrSet = ((DeltaRecordSet[]) data)[0];
			DeltaRecordSet detSet = ((DeltaRecordSet[]) data)[1];
			DeltaRecordSet bxiSet = ((DeltaRecordSet[]) data)[2];
			// The attribute record set is optional and is read only when the array has a fourth
			// element.
			DeltaRecordSet atrSet = ((DeltaRecordSet[]) data).length > 3 ? ((DeltaRecordSet[]) data)[3] : null;

			// Only a single modified header record is accepted; any other count or record state is
			// rejected before anything is written.
			if (hdrSet.recordCount() != 1 || hdrSet.getState(0) != 2) {
				throw (new IllegalArgumentException());
			}
			SysParameterHome paraHome = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			SysUserPaHome spHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			BigDecimal newId, oldId;
			String IBO_DATA_PRIVILEGE = paraHome
					.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
			// The system parameter decides which warehouse the user's privilege is checked
			// against. When the warehouse changed, the old one is checked too, so the user needs
			// the right on both sides of the move.
			if(IBO_DATA_PRIVILEGE.equals("DELIVER")) {
				newId = hdrSet.getNewRecord(0).getField("DELIV_WAREH_ID").getNumber();
				oldId = hdrSet.getOldRecord(0).getField("DELIV_WAREH_ID").getNumber();
				if (!spHome.validate(null, "INTERNAL_ORDER_MODIFY", newId, err)) {
					throw new Exception(err.value);
				}
				if(!newId.equals(oldId)) {
					if(!spHome.validate(null, "INTERNAL_ORDER_MODIFY", oldId, err)) {
						throw new Exception(err.value);
					}
				}
			} else if(IBO_DATA_PRIVILEGE.equals("RECEIVER")) {
				newId = hdrSet.getNewRecord(0).getField("RCV_WAREH_ID").getNumber();
				oldId = hdrSet.getOldRecord(0).getField("RCV_WAREH_ID").getNumber();
				if (!spHome.validate(null, "INTERNAL_ORDER_MODIFY", newId, err)) {
					throw new Exception(err.value);
				}
				if(!newId.equals(oldId)) {
					if(!spHome.validate(null, "INTERNAL_ORDER_MODIFY", oldId, err)) {
						throw new Exception(err.value);
					}
				}
			} else if(IBO_DATA_PRIVILEGE.equals("DELIVER AND RECEIVER")){
				newId = hdrSet.getNewRecord(0).getField("RCV_WAREH_ID").getNumber();
				oldId = hdrSet.getOldRecord(0).getField("RCV_WAREH_ID").getNumber();
				BigDecimal newDelivId = hdrSet.getNewRecord(0).getField("DELIV_WAREH_ID").getNumber();
				BigDecimal oldDelivId = hdrSet.getOldRecord(0).getField("DELIV_WAREH_ID").getNumber();
				if (!spHome.validate(null, "INTERNAL_ORDER_MODIFY", newDelivId, err) || !spHome.validate(null, "INTERNAL_ORDER_MODIFY", newId, err)) {
					throw new Exception(err.value);
				}
				if(!newId.equals(oldId)) {
					if(!spHome.validate(null, "INTERNAL_ORDER_MODIFY", oldDelivId, err) || !spHome.validate(null, "INTERNAL_ORDER_MODIFY", oldId, err)) {
						throw new Exception(err.value);
					}
				}
			} else {
				newId = hdrSet.getNewRecord(0).getField("DELIV_WAREH_ID").getNumber();
				oldId = hdrSet.getOldRecord(0).getField("DELIV_WAREH_ID").getNumber();
				if (!spHome.validate(null, "INTERNAL_ORDER_MODIFY", newId, err) && !spHome.validate(null, "INTERNAL_ORDER_MODIFY", newId, err)) {
					throw new Exception(err.value);
				}
				if(!newId.equals(oldId)) {
					if(!spHome.validate(null, "INTERNAL_ORDER_MODIFY", oldId, err) && !spHome.validate(null, "INTERNAL_ORDER_MODIFY", oldId, err)) {
						throw new Exception(err.value);
					}
				}
			}
			
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			// vh carries the document key the caller wants to keep. When it is empty, the incoming
			// key is used unchanged.
			if (vh.value == null) {
				vh.value = key;
			} else {
				BigDecimal unitId = (BigDecimal) ((Object[]) vh.value)[0];
				String docNum = (String) ((Object[]) vh.value)[1];

				// If the requested key differs from the current one, the header and its detail and
				// box-item rows are re-keyed first. All later statements then use the new key.
				if (((BigDecimal) ((Object[]) key)[0]).compareTo(unitId) != 0
						|| !((String) ((Object[]) key)[1]).equals(docNum)) {
					rh.table = "IBO";
					rh.childTables = new String[] { "IBO_DTL", "IBO_BXI" };
					rh.changeKey(key, vh.value);
					// Child tables are cleared so the header save below does not cascade into
					// them.
					rh.childTables = null;
				}
			}

			BigDecimal unitId = (BigDecimal) ((Object[]) vh.value)[0];
			String docNum = (String) ((Object[]) vh.value)[1];
			// Only documents of the session's owning unit may be modified.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(unitId)) {
				throw (new IllegalArgumentException());
			}
			String nctNum = hdrSet.getNewRecord(0).getField("IBC_NUM").getString();
			String oldNctNum = hdrSet.getOldRecord(0).getField("IBC_NUM").getString();
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			// This no-op update locks the header row. It also confirms the order is still in
			// progress "PG" and neither suspended nor cancelled. Any row count other than one
			// means the document cannot be modified.
			ps.prepare("UPDATE IBO SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("IBO_NUM", docNum);
			ps.setString("PROGRESS", "PG");
			ps.setString("SUSPENDED", "F");
			ps.setString("CANCELLED", "F");
			if (ps.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
						DataModel.getDefault().getCaption("IBO"), docNum));
			}
			// Dates and the operation time come from the server clock, not the client.
			Date now = ((SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class)).now();
			if (hdrSet.getNewRecord(0).getField("DOC_DATE").isNull()) {
				hdrSet.getNewRecord(0).getField("DOC_DATE").setDate(now);
			}
			hdrSet.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			hdrSet.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
			hdrSet.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
			hdrSet.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			rh.table = "IBO";
			rh.option = 1;
			HashMap<String, Object> key1 = new HashMap<String, Object>();
			key1.put("UNIT_ID", unitId);
			key1.put("IBO_NUM", docNum);
			rh.foreignKeyValues = key1;
			// Totals, check fields and status fields are left out of the save. They are either
			// recomputed below or maintained by other operations, so client values for them are
			// ignored.
			rh.omitFields = new String[] {
					"TTL_QTY", "TTL_BOX", "TTL_VAL",
					"TTL_TAX", "TTL_MKV", "TTL_WGT",
					"TTL_DELIV_QTY", "TTL_DELIV_BOX", "TTL_DELIV_VAL",
					"TTL_DELIV_TAX", "TTL_DELIV_MKV", "TTL_DELIV_WGT",
					"TTL_RCV_QTY", "TTL_RCV_BOX", "TTL_RCV_VAL",
					"TTL_RCV_TAX", "TTL_RCV_MKV", "TTL_RCV_WGT",
					"CHKR_ID", "CHK_TIME", "EFFECTIVE",
					"PROGRESS", "SUSPENDED", "CANCELLED" };
			rh.save(hdrSet);
			if (detSet.recordCount() > 0) {
				rh.table = "IBO_DTL";
				rh.omitFields = new String[] { "DELIV_QTY", "DELIV_VAL",
						"DELIV_TAX", "DELIV_MKV", "RCV_QTY", "RCV_VAL",
						"RCV_TAX", "RCV_MKV" };
				rh.save(detSet);
				// Header totals are recomputed from the detail rows just saved. aggVals follows
				// the order of ags, for example aggVals[1] is the sum of VAL.
				ResolveHelper.Aggregate[] ags = new ResolveHelper.Aggregate[4];
				ags[0] = new ResolveHelper.Aggregate(
						0, "QTY", "TTL_QTY");
				ags[1] = new ResolveHelper.Aggregate(
						0, "VAL", "TTL_VAL");
				ags[2] = new ResolveHelper.Aggregate(
						0, "TAX", "TTL_TAX");
				ags[3] = new ResolveHelper.Aggregate(
						0, "MKV", "TTL_MKV");
				Object[] aggVals = rh.aggregate(ags, "IBO");
				BigDecimal weight = DocumentCalculator.weigh(
						TxUnit.getConnection(), "IBO", "IBO_DTL", new String[] {
								"UNIT_ID", "IBO_NUM" }, new Object[] { unitId,
								docNum }, "TTL_WGT", "QTY");
				// This always holds after the check at the top. The header record is updated so
				// the totals returned to the caller match the database.
				if (hdrSet.recordCount() == 1) {
					hdrSet.getNewRecord(0).getField("TTL_QTY").setNumber(
							(BigDecimal) aggVals[0]);
					hdrSet.getNewRecord(0).getField("TTL_VAL").setNumber(
							(BigDecimal) aggVals[1]);
					hdrSet.getNewRecord(0).getField("TTL_TAX").setNumber(
							(BigDecimal) aggVals[2]);
					hdrSet.getNewRecord(0).getField("TTL_MKV").setNumber(
							(BigDecimal) aggVals[3]);
					RecordField rf = hdrSet.getNewRecord(0).getField("TTL_WGT");
					// The header may have no TTL_WGT field, in which case the weight is not
					// returned.
					if (rf != null) {
						rf.setNumber(weight);
					}
				}
			}
			if (bxiSet.recordCount() > 0) {
				rh.table = "IBO_BXI";
				rh.omitFields = new String[] { "DELIV_BOX", "RCV_BOX" };
				// The box-item save needs the listener, and it is removed afterwards so later
				// saves are not affected.
				rh.listener = ((EigenStringHome) WaiterFactory
						.getWaiter(EigenStringHome.class)).getResolveListener();
				rh.save(bxiSet);
				rh.listener = null;
				ResolveHelper.Aggregate[] ags = new ResolveHelper.Aggregate[1];
				ags[0] = new ResolveHelper.Aggregate(
						0, "BOX", "TTL_BOX");
				Object[] aggVals = rh.aggregate(ags, "IBO");
				if (hdrSet.recordCount() == 1) {
					hdrSet.getNewRecord(0).getField("TTL_BOX").setNumber(
							(BigDecimal) aggVals[0]);
				}
			}
			if (atrSet != null) {
				if(atrSet.recordCount() > 0) {
					rh.table = "DOC_ATTR";
					// key1 is reused. It is cleared so the IBO key names do not remain among the
					// attribute foreign keys.
					key1.clear();
					key1.put("DOC_TYPE", "IBO");
					key1.put("DOC_UNIT_ID", unitId);
					key1.put("DOC_NUM", docNum);
					rh.foreignKeyValues = key1;
					rh.save(atrSet);
				}
			}
			// Contract admeasure calls are made only when the contract number on the header
			// changed.
			if(!oldNctNum.equals(nctNum)){
				InternalContractHome ibcHome = (InternalContractHome) WaiterFactory
						.getWaiter(InternalContractHome.class);
				if(!ibcHome.stopAdmeasure(new Object[] { unitId, nctNum }, false,err))
					throw new Exception(err.value);
				if(!ibcHome.startAdmeasure(new Object[] { unitId, oldNctNum }, false, err))
					throw new Exception(err.value);
			}
			// Registered extensions run after all writes, inside the same transaction.
			WedgeManager.run(InternalOrderWaiter.class.getName() + ".modify",
					key);
			// The saved sets are returned in a four-slot array. The attribute slot stays empty
			// when no attribute set was sent.
			if (rvh != null) {
				DeltaRecordSet[] drs = new DeltaRecordSet[] {
						new DeltaRecordSet(), new DeltaRecordSet(),new DeltaRecordSet(), new DeltaRecordSet()};
				RecordSetHelper.saveToDeltaRecordSet(hdrSet, drs[0]);
				RecordSetHelper.saveToDeltaRecordSet(detSet, drs[1]);
				RecordSetHelper.saveToDeltaRecordSet(bxiSet, drs[2]);
				if (atrSet != null) {
					RecordSetHelper.saveToDeltaRecordSet(atrSet, drs[3]);
				}
				rvh.value = drs;
			}
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, err);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes an internal order. This checks ownership, state and privilege, releases pending
	 * stock and contract quantities, then removes the order and its attributes.
	 */
	public boolean remove(Object key, VariantHolder<String> err)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String docNum = (String) ((Object[]) key)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(unitId)) {
				throw (new IllegalArgumentException());
			}
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			// This no-op update locks the row and allows deletion only while the order is in
			// progress "PG" or at "CN", not suspended and not cancelled.
			ps.prepare("UPDATE IBO SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("IBO_NUM", docNum);
			ps.setString("PROG_1", "PG");
			ps.setString("PROG_2", "CN");
			ps.setString("SUSPENDED", "F");
			ps.setString("CANCELLED", "F");
			if (ps.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
						DataModel.getDefault().getCaption("IBO"), docNum));
			}
			ps.prepare("SELECT RCV_WAREH_ID, IBC_NUM, DELIV_WAREH_ID, BXI_ENABLED, PROGRESS, IBO_KIND FROM IBO WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("IBO_NUM", docNum);
			ResultSet rs = ps.executeQuery();
			// The row is known to exist because the locking update matched exactly one row.
			rs.next();
			String ibc_num = rs.getString("IBC_NUM");
			BigDecimal rcvWH = rs.getBigDecimal("RCV_WAREH_ID");
			BigDecimal delWH = rs.getBigDecimal("DELIV_WAREH_ID");
			boolean BXI_enabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			String IBO_progress = rs.getString("PROGRESS");
			String IBO_kind = rs.getString("IBO_KIND");
			rs.close();
			SysParameterHome paraHome = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			SysUserPaHome spHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			String IBO_DATA_PRIVILEGE = paraHome
					.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
			// The privilege check uses the warehouses stored in the database, not values from the
			// client.
			if(IBO_DATA_PRIVILEGE.equals("DELIVER")) {
				if (!spHome.validate(null, "INTERNAL_ORDER_DELETE", delWH, err)) {
					throw new Exception(err.value);
				}
			} else if(IBO_DATA_PRIVILEGE.equals("RECEIVER")) {
				if (!spHome.validate(null, "INTERNAL_ORDER_DELETE", rcvWH, err)) {
					throw new Exception(err.value);
				}
			} else if(IBO_DATA_PRIVILEGE.equals("DELIVER AND RECEIVER")){
				if (!spHome.validate(null, "INTERNAL_ORDER_DELETE", delWH, err) || !spHome.validate(null, "INTERNAL_ORDER_DELETE", rcvWH, err)) {
					throw new Exception(err.value);
				}
			} else {
				if (!spHome.validate(null, "INTERNAL_ORDER_DELETE", delWH, err) && !spHome.validate(null, "INTERNAL_ORDER_DELETE", rcvWH, err)) {
					throw new Exception(err.value);
				}
			}
			// Pending stock and contract admeasure are undone only when the parameter sets the
			// registration point at "CN" and this order actually reached "CN". Otherwise nothing
			// was registered.
			if (paraHome.getValue("IBO_PENDING_STOCK_REGISTER_POINT").equals(
					"CN")&&IBO_progress.equals("CN")) {
				// Only kind "T" orders registered pending stock. The delivering warehouse is
				// released with "CM" and the receiving one with "EP", using assorted stock when
				// box items are enabled.
				if(IBO_kind .equals("T")){
					if(BXI_enabled){
						AssortedStockHome ash = (AssortedStockHome) WaiterFactory.getWaiter(AssortedStockHome.class);
						if (!ash.deregisterPending(
							delWH, "CM", "IBO", unitId, docNum, err)) {
							throw new Exception(err.value);
						}
						if (!ash.deregisterPending(
							rcvWH, "EP", "IBO", unitId, docNum, err)) {
							throw new Exception(err.value);
						}
					}else{
						StockHome sh = (StockHome) WaiterFactory.getWaiter(StockHome.class);
						if (!sh.deregisterPending(
							delWH, "CM", "IBO", unitId, docNum, err)) {
							throw new Exception(err.value);
						}
						if (!sh.deregisterPending(
							rcvWH, "EP", "IBO", unitId, docNum, err)) {
							throw new Exception(err.value);
						}
					}
				}
				// The detail, box-item and open-box rows are gathered so the contract can reverse
				// the quantities this order took. Each open box counts as 1.
				RecordSet rsProd = new RecordSet();
				ps
						.prepare(
								"SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY AS QTY, A.VAL AS VAL, A.TAX AS TAX, A.MKV AS MKV FROM ((IBO_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
				ps.setBigDecimal("UNIT_ID", unitId);
				ps.setString("IBO_NUM", docNum);
				RecordSetHelper.loadFromResultSet(ps.executeQuery(), rsProd);
				RecordSet rsBxi = new RecordSet();
				ps
						.prepare(
								"SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, " +
								"A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY FROM IBO_BXI A " +
								"INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) " +
								"WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
				ps.setBigDecimal("UNIT_ID", unitId);
				ps.setString("IBO_NUM", docNum);
				RecordSetHelper.loadFromResultSet(ps.executeQuery(), rsBxi);
				RecordSet rsBox = new RecordSet();
				ps
						.prepare(
								"SELECT DISTINCT BOX_CODE, 1 AS BOX FROM DOC_BOX WHERE DOC_TYPE = :DOC_TYPE " +
								"AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND CLOSED = :CLOSED");
				ps.setString("DOC_TYPE", "IBO");
				ps.setBigDecimal("DOC_UNIT_ID", unitId);
				ps.setString("DOC_NUM", docNum);
				ps.setString("CLOSED", "F");
				RecordSetHelper.loadFromResultSet(ps.executeQuery(), rsBox);
				InternalContractHome ibcHome = (InternalContractHome) WaiterFactory
						.getWaiter(InternalContractHome.class);
				if (!ibcHome.reverseAdmeasure(new Object[] { unitId, ibc_num },
						new RecordSet[] { rsProd, rsBxi, rsBox }, err)) {
					throw new Exception(err.value);
				}
			}
			// Attributes are not among the child tables removed below, so they are deleted
			// explicitly first.
			ps.prepare("DELETE FROM DOC_ATTR WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
			ps.setString("DOC_TYPE", "IBO");
			ps.setBigDecimal("DOC_UNIT_ID", unitId);
			ps.setString("DOC_NUM", docNum);
			ps.executeUpdate();
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			rh.table = "IBO";
			rh.childTables = new String[] { "IBO_DTL", "IBO_BXI" };
			// This removes the header together with its detail and box-item rows.
			rh.removeByKey(key);
			InternalContractHome ibcHome = (InternalContractHome) WaiterFactory
					.getWaiter(InternalContractHome.class);
			if (!ibcHome.stopAdmeasure(new Object[] { unitId, ibc_num }, false,
					err)) {
				throw new Exception(err.value);
			}
			// The audit record names the owner code and document number.
			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), docNum };
			SysAuditHome auditHome = (SysAuditHome) WaiterFactory
					.getWaiter(SysAuditHome.class);
			auditHome.audit(unitId, "INTERNAL_ORDER_DELETE", args);
			WedgeManager.run(
					InternalOrderWaiter.class.getName() + ".remove", key);
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, err);
			TxUnit.setRollback();
			return false;
		}

	}
}
