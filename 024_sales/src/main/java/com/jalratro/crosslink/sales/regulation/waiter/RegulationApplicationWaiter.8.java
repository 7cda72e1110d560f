package com.jalratro.crosslink.sales.regulation.waiter;

import com.jalratro.crosslink.purchase.regulation.homeintf.RegulationIncomeApplicationHome;
import com.jalratro.crosslink.purchase.regulation.homeintf.RegulationOutgoApplicationHome;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationApplicationHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

/**
 * Server-side operations on regulation applications (RGA): redo, delete and resume, each running
 * in the current transaction unit and reporting failure through msg with a rollback rather than an
 * exception.
 */
public class RegulationApplicationWaiter implements RegulationApplicationHome {
	@Override
	public boolean redo(Object key, VariantHolder<Object> rtn, VariantHolder<String> msg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String rgaNum = (String) ((Object[]) key)[1];

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// The no-op update takes a row lock on the RGA and proves it exists and is not
			// suspended; zero rows means the document cannot be redone, checked before any other
			// work.
			ns.prepare("UPDATE RGA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RGA_NUM = :RGA_NUM AND SUSPENDED = :SUSPENDED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("RGA_NUM", rgaNum);
			ns.setString("SUSPENDED", "F");

			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
						DataModel.getDefault().getCaption("RGA"), rgaNum));
			}

			ns.prepare("SELECT A.GBA_NUM, B.BXI_ENABLED, B.SRC_UNIT_ID, B.DEST_UNIT_ID, B.RIA_GEN, B.RIA_AUTO_GEN, C.UNIT_ID AS RIA_UNIT_ID, C.RIA_NUM " +
					"FROM ((RGA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) LEFT OUTER JOIN RIA C ON (A.GBA_NUM = C.GBA_NUM)) " +
					"WHERE A.UNIT_ID = :UNIT_ID AND A.RGA_NUM = :RGA_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("RGA_NUM", rgaNum);

			ResultSet rs = ns.executeQuery();

			// The RGA row was just matched by the update, so next() is expected to land on a row;
			// RIA columns come from an outer join and may be null when no income application
			// exists.
			rs.next();

			String gbaNum = rs.getString("GBA_NUM");
			String riaNum = rs.getString("RIA_NUM");
			boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			BigDecimal riaUnitId = rs.getBigDecimal("RIA_UNIT_ID");

			boolean riaGen = BoolStr.getBoolean(rs.getString("RIA_GEN"));
			boolean riaAutoGen = BoolStr.getBoolean(rs.getString("RIA_AUTO_GEN"));

			BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
			BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");

			rs.close();

			SysUserPaHome sup = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			String REGULATION_DATA_PRIVILEGE_FIELD = ((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class))
					.getValue("REGULATION_DATA_PRIVILEGE_FIELD");

			if (REGULATION_DATA_PRIVILEGE_FIELD.equals("DELIVER")) {
				if (!sup.validate(null, "REGULATION_APPLICATION_REDO", srcUnitId, msg)) {
					throw new Exception(msg.value);
				}
			} else if (REGULATION_DATA_PRIVILEGE_FIELD.equals("RECEIVER")) {
				if (!sup.validate(null, "REGULATION_APPLICATION_REDO", destUnitId, msg)) {
					throw new Exception(msg.value);
				}
			} else if (REGULATION_DATA_PRIVILEGE_FIELD.equals("DELIVER AND RECEIVER")) {
				// Both units must validate; the first failure short-circuits, so msg carries that
				// failure's text.
				if (!sup.validate(null, "REGULATION_APPLICATION_REDO", srcUnitId, msg)
						|| !sup.validate(null, "REGULATION_APPLICATION_REDO", destUnitId, msg)) {
					throw new Exception(msg.value);
				}
			} else {
				// Default privilege rule: the user passes if either the source or the destination
				// unit validates; only when both fail is the call rejected, and msg then holds the
				// second failure's text.
				if (!sup.validate(null, "REGULATION_APPLICATION_REDO", srcUnitId, msg)
						&& !sup.validate(null, "REGULATION_APPLICATION_REDO", destUnitId, msg)) {
					throw new Exception(msg.value);
				}
			}

			// Redo moves the GBA from CN back to PG; the progress and cancelled guards make a
			// second redo, or a redo of a cancelled GBA, update nothing and fail.
			ns.prepare("UPDATE GBA SET PROGRESS = :NEW_PROGRESS WHERE GBA_NUM = :GBA_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
			ns.setString("GBA_NUM", gbaNum);
			ns.setString("PROGRESS", "CN");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_PROGRESS", "PG");

			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
						DataModel.getDefault().getCaption("RGA"), rgaNum));
			}

			// An income application generated automatically is removed under a granted passkey and
			// with OWNER_ID switched to its own unit; the finally block always restores OWNER_ID
			// to the caller's unit and revokes the passkey only if it was not already held, so an
			// outer grant survives.
			if (riaGen && riaAutoGen) {
				boolean hasPasskey = sup.hasPasskey();
				try {
					sup.grantPasskey();
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", riaUnitId);
					if (!((RegulationIncomeApplicationHome) WaiterFactory.getWaiter(RegulationIncomeApplicationHome.class)).remove(new Object[] { riaUnitId, riaNum }, msg)) {
						throw new Exception(msg.value);
					}
				} finally {
					if (!hasPasskey) {
						sup.revokePasskey();
					}
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
				}
			}

			ns.prepare("SELECT B.ROA_NUM, B.UNIT_ID, A.ROA_GEN, A.ROA_AUTO_GEN " +
					"FROM GBA A INNER JOIN ROA B ON (A.GBA_NUM = B.GBA_NUM) " +
					"WHERE A.GBA_NUM = :GBA_NUM");
			ns.setString("GBA_NUM", gbaNum);

			ResultSet rr = ns.executeQuery();
			// There may be no outgo application for this GBA; then nothing is removed.
			if (rr.next()) {
				String roaNum = rr.getString("ROA_NUM");
				BigDecimal roaUnitId = rr.getBigDecimal("UNIT_ID");
				boolean roaAutoGen = BoolStr.getBoolean(rr.getString("ROA_AUTO_GEN"));
				if (BoolStr.getBoolean(rr.getString("ROA_GEN")) && roaAutoGen) {
					boolean hasPasskey = sup.hasPasskey();
					try {
						sup.grantPasskey();
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", roaUnitId);
						if (!((RegulationOutgoApplicationHome) WaiterFactory.getWaiter(RegulationOutgoApplicationHome.class)).remove(new Object[] { roaUnitId, roaNum }, msg)) {
							throw new Exception(msg.value);
						}
					} finally {
						if (!hasPasskey) {
							sup.revokePasskey();
						}
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
					}
				}
			}
			rr.close();

			// 子调拨明细分摊信息
			ns.prepare("DELETE FROM GBA_DTL_ALLOC WHERE GBA_NUM = :GBA_NUM");
			ns.setString("GBA_NUM", gbaNum);

			ns.executeUpdate();

			// 子调拨金额分摊信息
			if (bxiEnabled) {
				ns.prepare("DELETE FROM GBA_BXI_ALLOC WHERE GBA_NUM = :GBA_NUM");
				ns.setString("GBA_NUM", gbaNum);

				ns.executeUpdate();
			}

			ns.close();

			// With a null rtn the caller wants no reloaded document; otherwise the refreshed RGA
			// is fetched through the home interface within the same transaction.
			return rtn == null ? true : ((RegulationApplicationHome) WaiterFactory.getWaiter(RegulationApplicationHome.class)).get(key, rtn, msg);
		} catch (Exception e) {
			// Any failure, including privilege rejections, is turned into msg and the whole
			// transaction is marked for rollback, so partial deletes and removals above are
			// undone.
			ExceptionFormat.format(e, msg);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean remove(Object key, VariantHolder<String> msg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String rgaNum = (String) ((Object[]) key)[1];

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// Deletion is allowed only for an unsuspended RGA whose GBA is in progress PG or CN
			// and not cancelled; exactly one row must match, and the self-assignment also locks
			// the row for the rest of the transaction.
			ns.prepare("UPDATE RGA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RGA_NUM = :RGA_NUM AND SUSPENDED = :SUSPENDED AND EXISTS(SELECT 1 FROM GBA WHERE GBA_NUM = RGA.GBA_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED)");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("RGA_NUM", rgaNum);
			ns.setString("PROG_1", "PG");
			ns.setString("PROG_2", "CN");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");

			if (ns.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
						DataModel.getDefault().getCaption("RGA"), rgaNum));
			}

			ns.prepare("SELECT A.GBA_NUM, B.SRC_UNIT_ID, B.DEST_UNIT_ID, B.RIA_GEN, B.RIA_AUTO_GEN, C.UNIT_ID AS RIA_UNIT_ID, C.RIA_NUM " +
					"FROM ((RGA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) LEFT OUTER JOIN RIA C ON (A.GBA_NUM = C.GBA_NUM)) " +
					"WHERE A.UNIT_ID = :UNIT_ID AND A.RGA_NUM = :RGA_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("RGA_NUM", rgaNum);

			ResultSet rs = ns.executeQuery();

			// The locking update above guarantees the row; the same join as in redo is reused
			// without BXI_ENABLED.
			rs.next();

			String gbaNum = rs.getString("GBA_NUM");
			String riaNum = rs.getString("RIA_NUM");
			BigDecimal riaUnitId = rs.getBigDecimal("RIA_UNIT_ID");

			boolean riaGen = BoolStr.getBoolean(rs.getString("RIA_GEN"));
			boolean riaAutoGen = BoolStr.getBoolean(rs.getString("RIA_AUTO_GEN"));

			BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
			BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");

			rs.close();

			SysUserPaHome sup = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			String REGULATION_DATA_PRIVILEGE_FIELD = ((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class))
					.getValue("REGULATION_DATA_PRIVILEGE_FIELD");

			if (REGULATION_DATA_PRIVILEGE_FIELD.equals("DELIVER")) {
				if (!sup.validate(null, "REGULATION_APPLICATION_DELETE", srcUnitId, msg)) {
					throw new Exception(msg.value);
				}
			} else if (REGULATION_DATA_PRIVILEGE_FIELD.equals("RECEIVER")) {
				if (!sup.validate(null, "REGULATION_APPLICATION_DELETE", destUnitId, msg)) {
					throw new Exception(msg.value);
				}
			} else if (REGULATION_DATA_PRIVILEGE_FIELD.equals("DELIVER AND RECEIVER")) {
				if (!sup.validate(null, "REGULATION_APPLICATION_DELETE", srcUnitId, msg)
						|| !sup.validate(null, "REGULATION_APPLICATION_DELETE", destUnitId, msg)) {
					throw new Exception(msg.value);
				}
			} else {
				if (!sup.validate(null, "REGULATION_APPLICATION_DELETE", srcUnitId, msg)
						&& !sup.validate(null, "REGULATION_APPLICATION_DELETE", destUnitId, msg)) {
					throw new Exception(msg.value);
				}
			}

			ns.prepare("DELETE FROM RGA WHERE UNIT_ID = :UNIT_ID AND RGA_NUM = :RGA_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("RGA_NUM", rgaNum);

			ns.executeUpdate();

			// A second statement is used so that ns stays free for the ROA query while GBA updates
			// and deletes are issued.
			NamedStatement ns1 = new NamedStatement(TxUnit.getConnection());
			// Clearing RGA_GEN marks the GBA as no longer having a regulation application after
			// the RGA row is gone.
			ns1.prepare("UPDATE GBA SET RGA_GEN = :RGA_GEN WHERE GBA_NUM = :GBA_NUM");
			ns1.setString("GBA_NUM", gbaNum);
			ns1.setString("RGA_GEN", "F");
			ns1.executeUpdate();

			if (riaGen && riaAutoGen) {
				boolean hasPasskey = sup.hasPasskey();
				try {
					sup.grantPasskey();
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", riaUnitId);
					if (!((RegulationIncomeApplicationHome) WaiterFactory.getWaiter(RegulationIncomeApplicationHome.class)).remove(new Object[] { riaUnitId, riaNum }, msg)) {
						throw new Exception(msg.value);
					}
				} finally {
					if (!hasPasskey) {
						sup.revokePasskey();
					}
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
				}
			}

			ns.prepare("SELECT B.ROA_NUM, B.UNIT_ID, A.ROA_GEN, A.ROA_AUTO_GEN " +
					"FROM GBA A INNER JOIN ROA B ON (A.GBA_NUM = B.GBA_NUM) " +
					"WHERE A.GBA_NUM = :GBA_NUM");
			ns.setString("GBA_NUM", gbaNum);

			ResultSet rg = ns.executeQuery();
			if (rg.next()) {
				String roaNum = rg.getString("ROA_NUM");
				BigDecimal roaUnitId = rg.getBigDecimal("UNIT_ID");
				boolean roaAutoGen = BoolStr.getBoolean(rg.getString("ROA_AUTO_GEN"));
				if (BoolStr.getBoolean(rg.getString("ROA_GEN")) && roaAutoGen) {
					boolean hasPasskey = sup.hasPasskey();
					try {
						sup.grantPasskey();
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", roaUnitId);
						if (!((RegulationOutgoApplicationHome) WaiterFactory.getWaiter(RegulationOutgoApplicationHome.class)).remove(new Object[] { roaUnitId, roaNum }, msg)) {
							throw new Exception(msg.value);
						}
					} finally {
						if (!hasPasskey) {
							sup.revokePasskey();
						}
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
					}
				}
			}
			rg.close();

			// The flags are reread after the dependent removals, because those removals may have
			// changed RIA_GEN or ROA_GEN on the GBA.
			ns.prepare("SELECT RIA_GEN, ROA_GEN FROM GBA WHERE GBA_NUM = :GBA_NUM");
			ns.setString("GBA_NUM", gbaNum);

			ResultSet gba = ns.executeQuery();
			if (gba.next()) {
				boolean _RIA_GEN = BoolStr.getBoolean(gba.getString("RIA_GEN"));
				boolean _ROA_GEN = BoolStr.getBoolean(gba.getString("ROA_GEN"));
				// The GBA and its detail and BXI rows are deleted only when neither an income nor
				// an outgo application still refers to it.
				if (!_RIA_GEN && !_ROA_GEN) {
					ns1.prepare("DELETE FROM GBA WHERE GBA_NUM = :GBA_NUM");
					ns1.setString("GBA_NUM", gbaNum);

					ns1.executeUpdate();

					ns1.prepare("DELETE FROM GBA_DTL WHERE GBA_NUM = :GBA_NUM");
					ns1.setString("GBA_NUM", gbaNum);

					ns1.executeUpdate();

					ns1.prepare("DELETE FROM GBA_BXI WHERE GBA_NUM = :GBA_NUM");
					ns1.setString("GBA_NUM", gbaNum);

					ns1.executeUpdate();
				}
			}
			gba.close();

			ns.close();
			ns1.close();

			// The audit text records the caller's OWNER_CODE, which the finally blocks above have
			// reset to the caller's unit, plus the RGA number.
			Object[] actText = {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					rgaNum
			};

			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(null, "REGULATION_APPLICATION_DELETE", actText);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, msg);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean resume(Object key, VariantHolder<Object> rtn, VariantHolder<String> msg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String rgaNum = (String) ((Object[]) key)[1];

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// Resume flips SUSPENDED from T to F; zero rows means the RGA is missing or not
			// suspended, and the call fails before the privilege check.
			ns.prepare("UPDATE RGA SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RGA_NUM = :RGA_NUM AND SUSPENDED = :SUSPENDED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("RGA_NUM", rgaNum);
			ns.setString("SUSPENDED", "T");
			ns.setString("NEW_SUSPENDED", "F");

			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
						DataModel.getDefault().getCaption("RGA"), rgaNum));
			}

			// The privilege check happens after the update, relying on rollback to undo the resume
			// if the user is rejected.
			ns.prepare("SELECT B.SRC_UNIT_ID, B.DEST_UNIT_ID " +
					"FROM (RGA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM))" +
					"WHERE A.UNIT_ID = :UNIT_ID AND A.RGA_NUM = :RGA_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("RGA_NUM", rgaNum);

			ResultSet rs = ns.executeQuery();

			rs.next();

			BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
			BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");

			rs.close();
			ns.close();

			SysUserPaHome sup = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			String REGULATION_DATA_PRIVILEGE_FIELD = ((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class))
					.getValue("REGULATION_DATA_PRIVILEGE_FIELD");

			if (REGULATION_DATA_PRIVILEGE_FIELD.equals("DELIVER")) {
				if (!sup.validate(null, "REGULATION_APPLICATION_RESUME", srcUnitId, msg)) {
					throw new Exception(msg.value);
				}
			} else if (REGULATION_DATA_PRIVILEGE_FIELD.equals("RECEIVER")) {
				if (!sup.validate(null, "REGULATION_APPLICATION_RESUME", destUnitId, msg)) {
					throw new Exception(msg.value);
				}
			} else if (REGULATION_DATA_PRIVILEGE_FIELD.equals("DELIVER AND RECEIVER")) {
				if (!sup.validate(null, "REGULATION_APPLICATION_RESUME", srcUnitId, msg)
						|| !sup.validate(null, "REGULATION_APPLICATION_RESUME", destUnitId, msg)) {
					throw new Exception(msg.value);
				}
			} else {
				if (!sup.validate(null, "REGULATION_APPLICATION_RESUME", srcUnitId, msg)
						&& !sup.validate(null, "REGULATION_APPLICATION_RESUME", destUnitId, msg)) {
					throw new Exception(msg.value);
				}
			}

			Object[] actText = {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					rgaNum
			};

			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(null, "REGULATION_APPLICATION_RESUME", actText);

			// Returns the reloaded document only when rtn is supplied, as in redo.
			return rtn == null ? true : ((RegulationApplicationHome) WaiterFactory.getWaiter(RegulationApplicationHome.class)).get(key, rtn, msg);
		} catch (Exception e) {
			ExceptionFormat.format(e, msg);
			TxUnit.setRollback();
			return false;
		}
	}

}
