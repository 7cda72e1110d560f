package com.jalratro.crosslink.material.customersupply.waiter;

import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.material.customersupply.homeintf.MaterialArrivalNoteHome;
import com.jalratro.crosslink.material.selfsupply.homeintf.MaterialRequisitionHome;
import com.jalratro.crosslink.material.selfsupply.waiter.MaterialRequisitionWaiter;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * Checks and unchecks material arrival notes (MAV), moving the linked transfer (MTU) through its
 * progress states and keeping stock, supply, requisition and task records in step.
 */
public class MaterialArrivalNoteWaiter implements MaterialArrivalNoteHome {

	private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(
			MaterialRequisitionWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Key is an Object array of unit id then note number. Returns false with a message in
	 * messageHolder and the transaction marked for rollback on any refusal.
	 */
	@Override
	public boolean check(Object key, VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String mavNum = (String) ((Object[]) key)[1];
			Date now = ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).now();
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Locks the note row and makes sure it is not suspended
			stmt.prepare("UPDATE MAV SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID "
					+ "AND MAV_NUM = :MAV_NUM AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("MAV_NUM", mavNum);
			stmt.setString("SUSPENDED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
						DataModel.getDefault().getCaption("MAV"), mavNum));
			}
			stmt.prepare("SELECT A.MTU_NUM, B.DELIV_UNIT_INVD, B.DELIV_UNIT_ID, B.RCV_WAREH_ID, "
					+ " B.MRQ_GEN, B.MRQ_AUTO_CHK, B.PROGRESS, C.MRQ_NUM FROM ((MAV A INNER JOIN MTU B "
					+ "ON (A.MTU_NUM = B.MTU_NUM))" + "LEFT OUTER JOIN MRQ C "
					+ "ON (B.MTU_NUM = C.MTU_NUM))" + "WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("MAV_NUM", mavNum);
			ResultSet rs = stmt.executeQuery();
			// The note row was just locked by the update above, so this is expected to find it;
			// the MRQ outer join leaves mrqNum null when no requisition exists.
			rs.next();
			String mtuNum = rs.getString("MTU_NUM");
			BigDecimal delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
			boolean delivUnitInvd = BoolStr.getBoolean(rs.getString("DELIV_UNIT_INVD"));
			boolean mrqGen = BoolStr.getBoolean(rs.getString("MRQ_GEN"));
			String progress = rs.getString("PROGRESS");
			String mrqNum = rs.getString("MRQ_NUM");
			BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
			// A transfer without a receiving warehouse registers pending stock against the note's
			// own unit.
			if (rcvWarehId == null) {
				rcvWarehId = unitId;
			}
			// Reads the transfer's own warehouse and delivering unit again for the privilege test;
			// unlike rcvWarehId, warehouseId is not replaced by unitId when null.
			stmt.prepare("SELECT DELIV_UNIT_ID, RCV_WAREH_ID FROM MTU WHERE MTU_NUM = :MTU_NUM");
			stmt.setString("MTU_NUM", mtuNum);
			rs = stmt.executeQuery();
			rs.next();
			BigDecimal warehouseId = rs.getBigDecimal("RCV_WAREH_ID");
			BigDecimal vendeeId = rs.getBigDecimal("DELIV_UNIT_ID");
			rs.close();
			SysUserPaHome suph = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			SysParameterHome sph = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			String privilegeField = sph.getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
			if (privilegeField.equals("WAREHOUSE")) {
				if (!suph.validate(null, "MATERIAL_ARRIVAL_NOTE_CHECK", warehouseId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			} else if (privilegeField.equals("VENDEE")) {
				if (!suph.validate(null, "MATERIAL_ARRIVAL_NOTE_CHECK", vendeeId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			} else if (privilegeField.equals("WAREHOUSE AND VENDEE")) {
				// Both the warehouse and the vendee privilege are required; the first failure
				// refuses, and messageHolder carries its message.
				if (!suph.validate(null, "MATERIAL_ARRIVAL_NOTE_CHECK", warehouseId, messageHolder)
						|| !suph.validate(null, "MATERIAL_ARRIVAL_NOTE_CHECK", vendeeId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			} else {
				// Default rule when the parameter matches none of the named values: either the
				// warehouse or the vendee privilege is enough, and only failing both refuses the
				// check.
				if (!suph.validate(null, "MATERIAL_ARRIVAL_NOTE_CHECK", warehouseId, messageHolder)
						&& !suph.validate(null, "MATERIAL_ARRIVAL_NOTE_CHECK", vendeeId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			}
			// Locks the transfer and makes sure it is in a checkable state
			stmt.prepare("UPDATE MTU SET PROGRESS = PROGRESS WHERE MTU_NUM = :MTU_NUM "
					+ "AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
			stmt.setString("MTU_NUM", mtuNum);
			stmt.setString("PROG_1", "CN");
			stmt.setString("PROG_2", "DK");
			stmt.setString("CANCELLED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
						DataModel.getDefault().getCaption("MAV"), mavNum));
			}
			String newProgress;
			String effective;
			// A transfer still at CN whose requisition is generated moves to RK and stays not
			// effective; every other transfer moves to CK and becomes effective.
			if (progress.equals("CN") && mrqGen) {
				newProgress = "RK";
				effective = "F";
			} else {
				newProgress = "CK";
				effective = "T";
			}
			stmt.prepare(
					"UPDATE MAV SET " + "CHKR_ID = :CHKR_ID, " + "CHK_TIME = :CHK_TIME " + "WHERE UNIT_ID = :UNIT_ID " + "AND MAV_NUM = :MAV_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("MAV_NUM", mavNum);
			stmt.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			stmt.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
			stmt.executeUpdate();
			stmt.prepare("UPDATE MTU SET PROGRESS = :PROGRESS, "
					+ "EFFECTIVE = :EFFECTIVE WHERE MTU_NUM = :MTU_NUM");
			stmt.setString("MTU_NUM", mtuNum);
			stmt.setString("PROGRESS", newProgress);
			stmt.setString("EFFECTIVE", effective);
			stmt.executeUpdate();
			RecordSet lines = new RecordSet();
			// Lines are loaded once and passed to both stock and supply registration, so the two
			// see the same products and quantities.
			stmt.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM "
					+ "((MTU_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
					+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
					+ "WHERE A.MTU_NUM = :MTU_NUM");
			stmt.setString("MTU_NUM", mtuNum);
			rs = stmt.executeQuery();
			RecordSetHelper.loadFromResultSet(rs, lines);
			StockHome sh = (StockHome) WaiterFactory.getWaiter(StockHome.class);
			// Pending stock is registered before supply, and uncheck deregisters them in the same
			// order; any failure throws so the whole transaction rolls back.
			if (!sh.registerPending(rcvWarehId, "EP", "MAV", unitId, mavNum, lines, false, messageHolder)) {
				throw new Exception(messageHolder.value);
			}
			SupplyHome spsh = (SupplyHome) WaiterFactory.getWaiter(SupplyHome.class);
			if (!spsh.register(unitId, "MAV", mavNum, lines, messageHolder)) {
				throw new Exception(messageHolder.value);
			}
			// The requisition is told the receiving unit checked only when one was generated;
			// mrqNum comes from the outer join and may be null otherwise.
			if (mrqGen) {
				MaterialRequisitionHome mrh = (MaterialRequisitionHome) WaiterFactory
						.getWaiter(MaterialRequisitionHome.class);
				if (!mrh.receivingUnitChecked(new Object[] { delivUnitId, mrqNum }, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			}
			// The task is registered only when the delivering unit is not invd and the transfer
			// reached CK, so the RK path never registers one.
			if (!delivUnitInvd && newProgress.equals("CK")) {
				registerTask(key, (Boolean) null);
			}
			// Extension hooks run after all state changes so they see the checked note; the
			// message broadcast and audit follow.
			WedgeManager.run(MaterialArrivalNoteWaiter.class.getName() + ".check", key);
			((SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class)).broadcast("MATERIAL_ARRIVAL_NOTE_CHECKED",
					unitId, Global.UNKNOWN_ID, new Object[] { mavNum },
					new StringBuilder("UNIT_ID=").append(unitId).append(";MAV_NUM=").append(mavNum).toString());
			Object[] params = new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					mavNum };
			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(unitId, "MATERIAL_ARRIVAL_NOTE_CHECK",
					params);
			// With no resultHolder the caller only wants success; otherwise the refreshed note is
			// fetched through the home interface.
			return resultHolder == null ? true
					: ((MaterialArrivalNoteHome) WaiterFactory.getWaiter(MaterialArrivalNoteHome.class)).get(key,
							resultHolder, messageHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses check: same key and result contract, refused when the transfer is not at RK or CK,
	 * or when any line has moved.
	 */
	@Override
	public boolean uncheck(Object key, VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String mavNum = (String) ((Object[]) key)[1];
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Locks the note row and makes sure it is not suspended
			stmt.prepare("UPDATE MAV SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID "
					+ "AND MAV_NUM = :MAV_NUM AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("MAV_NUM", mavNum);
			stmt.setString("SUSPENDED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
						DataModel.getDefault().getCaption("MAV"), mavNum));
			}
			stmt.prepare("SELECT A.MTU_NUM, B.DELIV_UNIT_INVD, B.DELIV_UNIT_ID, B.RCV_WAREH_ID, "
					+ " B.MRQ_GEN, B.MRQ_AUTO_CHK, B.PROGRESS, C.MRQ_NUM FROM ((MAV A INNER JOIN MTU B "
					+ "ON (A.MTU_NUM = B.MTU_NUM))" + "LEFT OUTER JOIN MRQ C "
					+ "ON (B.MTU_NUM = C.MTU_NUM))" + "WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("MAV_NUM", mavNum);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			String mtuNum = rs.getString("MTU_NUM");
			BigDecimal delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
			boolean delivUnitInvd = BoolStr.getBoolean(rs.getString("DELIV_UNIT_INVD"));
			String progress = rs.getString("PROGRESS");
			String mrqNum = rs.getString("MRQ_NUM");
			BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
			boolean mrqGen = BoolStr.getBoolean(rs.getString("MRQ_GEN"));
			if (rcvWarehId == null) {
				rcvWarehId = unitId;
			}
			stmt.prepare("SELECT DELIV_UNIT_ID, RCV_WAREH_ID FROM MTU WHERE MTU_NUM = :MTU_NUM");
			stmt.setString("MTU_NUM", mtuNum);
			rs = stmt.executeQuery();
			rs.next();
			BigDecimal warehouseId = rs.getBigDecimal("RCV_WAREH_ID");
			BigDecimal vendeeId = rs.getBigDecimal("DELIV_UNIT_ID");
			rs.close();
			// Locks the transfer and makes sure it is in an uncheckable state
			stmt.prepare("UPDATE MTU SET PROGRESS = PROGRESS WHERE MTU_NUM = :MTU_NUM "
					+ "AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
			stmt.setString("MTU_NUM", mtuNum);
			stmt.setString("PROG_1", "RK");
			stmt.setString("PROG_2", "CK");
			stmt.setString("CANCELLED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
						DataModel.getDefault().getCaption("MAV"), mavNum));
			}
			String newProgress;
			// The reverse of the check mapping: CK with a generated requisition returns to DK, and
			// RK or CK without one returns to CN.
			if (progress.equals("CK") && mrqGen) {
				newProgress = "DK";
			} else {
				newProgress = "CN";
			}
			SysUserPaHome suph = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			SysParameterHome sph = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			String privilegeField = sph.getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
			if (privilegeField.equals("WAREHOUSE")) {
				if (!suph.validate(null, "MATERIAL_ARRIVAL_NOTE_UNCHECK", warehouseId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			} else if (privilegeField.equals("VENDEE")) {
				if (!suph.validate(null, "MATERIAL_ARRIVAL_NOTE_UNCHECK", vendeeId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			} else if (privilegeField.equals("WAREHOUSE AND VENDEE")) {
				if (!suph.validate(null, "MATERIAL_ARRIVAL_NOTE_UNCHECK", warehouseId, messageHolder)
						|| !suph.validate(null, "MATERIAL_ARRIVAL_NOTE_UNCHECK", vendeeId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			} else {
				if (!suph.validate(null, "MATERIAL_ARRIVAL_NOTE_UNCHECK", warehouseId, messageHolder)
						&& !suph.validate(null, "MATERIAL_ARRIVAL_NOTE_UNCHECK", vendeeId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			}
			// Refuses when any line has already been delivered or received
			stmt.prepare("SELECT COUNT(*) AS CNT FROM MTU_DTL "
					+ "WHERE MTU_NUM = :MTU_NUM AND (DELIV_QTY <> 0 OR RCV_QTY <> 0)");
			stmt.setString("MTU_NUM", mtuNum);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int cnt = rs.getInt("CNT");
				if (cnt > 0) {
					throw new Exception(MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
							DataModel.getDefault().getCaption("MAV"), mavNum));
				}
			}
			// Clears the checker and check time so the note reads as unchecked.
			stmt.prepare("UPDATE MAV SET CHKR_ID = NULL, " + "CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID "
					+ "AND MAV_NUM = :MAV_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("MAV_NUM", mavNum);
			stmt.executeUpdate();
			stmt.prepare("UPDATE MTU SET PROGRESS = :PROGRESS, "
					+ "EFFECTIVE = :EFFECTIVE WHERE MTU_NUM = :MTU_NUM");
			stmt.setString("MTU_NUM", mtuNum);
			stmt.setString("PROGRESS", newProgress);
			// An unchecked transfer is never effective, whichever progress it returns to.
			stmt.setString("EFFECTIVE", "F");
			stmt.executeUpdate();
			StockHome sh = (StockHome) WaiterFactory.getWaiter(StockHome.class);
			if (!sh.deregisterPending(rcvWarehId, "EP", "MAV", unitId, mavNum, messageHolder)) {
				throw new Exception(messageHolder.value);
			}
			SupplyHome spsh = (SupplyHome) WaiterFactory.getWaiter(SupplyHome.class);
			if (!spsh.deregister(unitId, "MAV", mavNum, messageHolder)) {
				throw new Exception(messageHolder.value);
			}
			// The task is deregistered whenever the delivering unit is not invd, even when the
			// transfer was at RK, where check registers none.
			if (!delivUnitInvd) {
				deregisterTask(key);
			}
			if (mrqGen) {
				MaterialRequisitionHome mrh = (MaterialRequisitionHome) WaiterFactory
						.getWaiter(MaterialRequisitionHome.class);
				if (!mrh.receivingUnitUnchecked(new Object[] { delivUnitId, mrqNum }, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			}
			WedgeManager.run(MaterialArrivalNoteWaiter.class.getName() + ".uncheck", key);
			Object[] params = new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					mavNum };
			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(unitId, "MATERIAL_ARRIVAL_NOTE_UNCHECK",
					params);
			return resultHolder == null ? true
					: ((MaterialArrivalNoteHome) WaiterFactory.getWaiter(MaterialArrivalNoteHome.class)).get(key,
							resultHolder, messageHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}
	}
}
