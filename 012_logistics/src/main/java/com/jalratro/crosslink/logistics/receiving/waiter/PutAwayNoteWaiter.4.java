package com.jalratro.crosslink.logistics.receiving.waiter;

import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.PutAwayNoteHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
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
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashSet;

public class PutAwayNoteWaiter implements PutAwayNoteHome {
	private static final String PAN_UID_LOC_SQL = 
		"SELECT A.PROD_UID, A.PROD_ID, A.LINE_NUM, B.LOC_ID " +
		"FROM PAN_UID A LEFT OUTER JOIN PAN_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.PAN_NUM = B.PAN_NUM)";

	public boolean remove(Object key, VariantHolder<String> msgHolder)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal)((Object[])key)[0];
			String panNum = (String)((Object[])key)[1];
			// Check owner unit id
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
				throw new IllegalArgumentException();
			SysUserPaHome suphome = (SysUserPaHome)WaiterFactory.
					getWaiter(SysUserPaHome.class);
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare(
					"UPDATE PAN " +
						"SET PROGRESS = PROGRESS " +
						"WHERE UNIT_ID = :UNIT_ID " +
						"AND PAN_NUM = :PAN_NUM " +
						"AND PROGRESS IN (:PROG_1, :PROG_2) " +
						"AND SUSPENDED = :SUSPENDED ");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("PAN_NUM", panNum);
			// Document can only be deleted when progress is 'PG' or 'CN'
			ns.setString("PROG_1", "PG");
			ns.setString("PROG_2", "CN");
			// Document can only be deleted when suspended is 'F'(false)
			ns.setString("SUSPENDED", "F");
			if (ns.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
						DataModel.getDefault().getCaption("PAN"), panNum));
			}
			// Check user permission for deleting from the warehouse
			ns.prepare(
					"SELECT B.WAREH_ID " +
						"FROM (PAN A INNER JOIN STB B " +
							"ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM)) " +
						"WHERE A.UNIT_ID = :UNIT_ID " +
						"AND A.PAN_NUM = :PAN_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("PAN_NUM", panNum);
			ResultSet rs = ns.executeQuery();
			rs.next();
			BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
			rs.close();
			if (!suphome.validate(null, "PUT_AWAY_NOTE_DELETE", warehId, msgHolder))
				throw new Exception(msgHolder.value);
			deregisterLocations(key);
			// Delete document
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			rh.table = "PAN";
			rh.childTables = new String[]{"PAN_DTL", "PAN_BXI", "PAN_BOX",
					"PAN_UID"};
			rh.removeByKey(key);
			// Audit
			SysAuditHome sah = (SysAuditHome)WaiterFactory.getWaiter(SysAuditHome.class);
			Object[] param = {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), panNum};
			sah.audit(unitId, "PUT_AWAY_NOTE_DELETE", param);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, msgHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean confirm(Object key, VariantHolder<Object> recHolder,
			VariantHolder<String> msgHolder) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal)((Object[])key)[0];
			String panNum = (String)((Object[])key)[1];
			SysUserPaHome suphome = (SysUserPaHome)WaiterFactory.
					getWaiter(SysUserPaHome.class);
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare(
					"UPDATE PAN " +
						"SET PROGRESS = :NEW_PROGRESS " +
						"WHERE UNIT_ID = :UNIT_ID " +
						"AND PAN_NUM = :PAN_NUM " +
						"AND PROGRESS = :PROGRESS " +
						"AND SUSPENDED = :SUSPENDED ");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("PAN_NUM", panNum);
			ns.setString("PROGRESS", "PG");
			ns.setString("SUSPENDED", "F");
			// Check document's status before confirming
			ns.setString("NEW_PROGRESS", "CN");
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
						DataModel.getDefault().getCaption("PAN"), panNum));
			}
			ns.prepare(
					"SELECT A.GRN_NUM, A.ACT_STK_FORM, B.WAREH_ID " +
						"FROM (PAN A INNER JOIN STB B " +
							"ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM))" +
						"WHERE A.UNIT_ID = :UNIT_ID " +
						"AND A.PAN_NUM = :PAN_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("PAN_NUM", panNum);
			ResultSet rs = ns.executeQuery();
			rs.next();
			String grnNum = rs.getString("GRN_NUM");
			boolean assorted = rs.getString("ACT_STK_FORM").equals(StockForm.ASSORTED);
			BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
			rs.close();
			// Check user permission for confirming the document
			if (!suphome.validate(null, "PUT_AWAY_NOTE_CONFIRM", warehId, msgHolder)) {
				throw new Exception(msgHolder.value);
			}
			SysParameterHome sph = (SysParameterHome)WaiterFactory.getWaiter(SysParameterHome.class);
			String prodGlobalEdition = sph.getValue("PRODUCT_GLOBAL_EDITION");
			if (prodGlobalEdition.length() > 0) {
				ns.prepare(
						"SELECT COUNT(*) AS CNT " +
							"FROM PAN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
							"WHERE A.UNIT_ID = :UNIT_ID " +
							"AND A.PAN_NUM = :PAN_NUM " + 
							"AND B.EDITION = :EDITION");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("PAN_NUM", panNum);
				ns.setString("EDITION", prodGlobalEdition);
				rs = ns.executeQuery();
				if (rs.next()) {
					if (rs.getInt("CNT") > 0) {
						throw new Exception(MessageFormat.format(
								DataModel.getDefault().
								getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
								DataModel.getDefault().getCaption("PAN"), panNum));
					}
				}
			}
			PatternedCodeTable pct = new PatternedCodeTable(sph.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"));
			boolean clearZero = BoolStr.getBoolean(pct.get(new String[]{"PAN"}, null));
			pct = new PatternedCodeTable(sph.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));
			boolean checkEmpty = BoolStr.getBoolean(pct.get(new String[]{"PAN"}, null));
			if (clearZero) {
				ns.prepare(
						"DELETE FROM PAN_DTL " +
							"WHERE UNIT_ID = :UNIT_ID " +
							"AND PAN_NUM = :PAN_NUM " +
							"AND ACT_QTY = 0");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("PAN_NUM", panNum);
				ns.executeUpdate();
				ns.prepare(
						"DELETE FROM PAN_BXI " +
							"WHERE UNIT_ID = :UNIT_ID " +
							"AND PAN_NUM = :PAN_NUM " +
							"AND ACT_BOX = 0");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("PAN_NUM", panNum);
				ns.executeUpdate();
			}
			if (checkEmpty) {
				ns.prepare(
						"SELECT COUNT(*) AS CNT " +
							"FROM PAN_DTL " +
							"WHERE UNIT_ID = :UNIT_ID " +
							"AND PAN_NUM = :PAN_NUM");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("PAN_NUM", panNum);
				rs = ns.executeQuery();
				if (!rs.next() || rs.getInt("CNT") == 0) {
					msgHolder.value = MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
							DataModel.getDefault().getCaption("PAN"), panNum);
					throw new Exception(msgHolder.value);
				}
				rs.close();
			}
			
			if (assorted) {
				// Compare PAN_BXI against PAN_DTL
				DocumentChecker.checkBxiAgainstDetail(TxUnit.getConnection(),
						"PAN_BXI", "PAN_DTL",
						new String[]{"UNIT_ID", "PAN_NUM"},
						new Object[]{unitId, panNum},
						new String[]{"LOC_ID"}, new String[]{"ACT_BOX"}, new String[]{"ACT_QTY"});
			}
			
			// Put away the corresponding GRN
			GoodsReceiptNoteHome grnhome = (GoodsReceiptNoteHome)
					WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
			Object[] grnKey = {unitId, grnNum};
			if (!grnhome.putAway(grnKey, panNum, msgHolder))
				throw new Exception(msgHolder.value);
			return recHolder == null ? true :
					((PutAwayNoteHome)WaiterFactory.getWaiter(PutAwayNoteHome.class)).
						get(key, recHolder, msgHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, msgHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean redo(Object key, VariantHolder<Object> recHolder,
			VariantHolder<String> msgHolder) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal)((Object[])key)[0];
			String panNum = (String)((Object[])key)[1];
			SysUserPaHome suphome = (SysUserPaHome)WaiterFactory.
					getWaiter(SysUserPaHome.class);
			// Set document progress
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare(
					"UPDATE PAN " +
						"SET PROGRESS = :NEW_PROGRESS " +
						"WHERE UNIT_ID = :UNIT_ID " +
						"AND PAN_NUM = :PAN_NUM " +
						"AND PROGRESS = :PROGRESS " +
						"AND SUSPENDED = :SUSPENDED ");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("PAN_NUM", panNum);
			ns.setString("PROGRESS", "CN");
			ns.setString("SUSPENDED", "F");
			ns.setString("NEW_PROGRESS", "PG");
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
						DataModel.getDefault().getCaption("PAN"), panNum));
			}
			// Check user permission for rolling back
			ns.prepare(
					"SELECT B.WAREH_ID " +
						"FROM (PAN A INNER JOIN STB B " +
							"ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM)) " +
						"WHERE A.UNIT_ID = :UNIT_ID " +
						"AND A.PAN_NUM = :PAN_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("PAN_NUM", panNum);
			ResultSet rs = ns.executeQuery();
			rs.next();
			BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
			rs.close();
			if (!suphome.validate(null, "PUT_AWAY_NOTE_REDO", warehId, msgHolder)) {
				throw new Exception(msgHolder.value);
			}
			return recHolder == null ? true :
					((PutAwayNoteHome)WaiterFactory.getWaiter(PutAwayNoteHome.class)).
						get(key, recHolder, msgHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, msgHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean suspend(Object key, VariantHolder<Object> recHolder,
			VariantHolder<String> msgHolder) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal)((Object[])key)[0];
			String panNum = (String)((Object[])key)[1];
			SysUserPaHome suphome = (SysUserPaHome)WaiterFactory.
					getWaiter(SysUserPaHome.class);
			// Suspending check lies in the SQL
			// The document can only be suspended when:
			// - not suspended before
			// - progress is not 'EX'
			// - no related GRN has a progress other than 'SI'
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare(
					"UPDATE PAN " +
						"SET SUSPENDED = :NEW_SUSPENDED " +
						"WHERE UNIT_ID = :UNIT_ID " +
						"AND PAN_NUM = :PAN_NUM " +
						"AND SUSPENDED = :SUSPENDED " +
						"AND PROGRESS <> :PROGRESS " +
						"AND NOT EXISTS (SELECT 1 FROM GRN WHERE PAN.UNIT_ID = GRN.UNIT_ID AND PAN.GRN_NUM = GRN.GRN_NUM " +
										"AND GRN.PROGRESS <> :GRN_PROGRESS)");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("PAN_NUM", panNum);
			ns.setString("SUSPENDED", "F");
			ns.setString("NEW_SUSPENDED", "T");
			ns.setString("PROGRESS", "EX");
			ns.setString("GRN_PROGRESS", "SI");
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
						DataModel.getDefault().getCaption("PAN"), panNum));
			}

			ns.prepare(
					"SELECT B.WAREH_ID " +
						"FROM (PAN A INNER JOIN STB B " +
							"ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM)) " +
						"WHERE A.UNIT_ID = :UNIT_ID " +
						"AND A.PAN_NUM = :PAN_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("PAN_NUM", panNum);
			ResultSet rs = ns.executeQuery();
			rs.next();
			BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
			rs.close();
			if (!suphome.validate(null, "PUT_AWAY_NOTE_SUSPEND", warehId, msgHolder)) {
				throw new Exception(msgHolder.value);
			}
			
			// Audit
			SysAuditHome sah = (SysAuditHome)WaiterFactory.getWaiter(SysAuditHome.class);
			Object[] param = {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), panNum};
			sah.audit(unitId, "PUT_AWAY_NOTE_SUSPEND", param);
			return recHolder == null ? true :
					((PutAwayNoteHome)WaiterFactory.getWaiter(PutAwayNoteHome.class)).
						get(key, recHolder, msgHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, msgHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean resume(Object key, VariantHolder<Object> recHolder,
			VariantHolder<String> msgHolder) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal)((Object[])key)[0];
			String panNum = (String)((Object[])key)[1];
			SysUserPaHome suphome = (SysUserPaHome)WaiterFactory.
					getWaiter(SysUserPaHome.class);
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// The document can only be resumed when it has been suspended
			ns.prepare(
					"UPDATE PAN " +
						"SET SUSPENDED = :NEW_SUSPENDED " +
						"WHERE UNIT_ID = :UNIT_ID " +
						"AND PAN_NUM = :PAN_NUM " +
						"AND SUSPENDED = :SUSPENDED ");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("PAN_NUM", panNum);
			ns.setString("SUSPENDED", "T");
			ns.setString("NEW_SUSPENDED", "F");
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
							DataModel.getDefault().getCaption("PAN"), panNum));
			}
			
			ns.prepare(
						"SELECT B.WAREH_ID " +
							"FROM (PAN A INNER JOIN STB B " +
								"ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM)) " +
							"WHERE A.UNIT_ID = :UNIT_ID " +
							"AND A.PAN_NUM = :PAN_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("PAN_NUM", panNum);
			ResultSet rs = ns.executeQuery();
			rs.next();
			BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
			rs.close();
			if (!suphome.validate(null, "PUT_AWAY_NOTE_RESUME", warehId, msgHolder)) {
				throw new Exception(msgHolder.value);
			}
			
			// Audit
			SysAuditHome sah = (SysAuditHome)WaiterFactory.getWaiter(SysAuditHome.class);
			Object[] param = {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), panNum};
			sah.audit(unitId, "PUT_AWAY_NOTE_RESUME", param);
			return recHolder == null ? true :
					((PutAwayNoteHome)WaiterFactory.getWaiter(PutAwayNoteHome.class)).
						get(key, recHolder, msgHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, msgHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	private void collectLocIds(HashSet<BigDecimal> locIds, RecordSet rs, String prodKind,
			BigDecimal prodClsId, BigDecimal prodId, BigDecimal colorId) {
		locIds.clear();
		int index;
		if (prodKind.equals("PROD_CLS")) {
			if (prodClsId == null)
				return;
			// Collect
			index = rs.locate(0, "PROD_CLS_ID", prodClsId, 0);
			if (index >= 0) {
				locIds.add(rs.getRecord(index).getField("LOC_ID").getNumber());
				for (index++; index < rs.recordCount() &&
					rs.getRecord(index).getField("PROD_CLS_ID").getNumber().compareTo(prodClsId) == 0; index++) {
					locIds.add(rs.getRecord(index).getField("LOC_ID").getNumber());
				}
			}
		} else if (prodKind.equals("PROD_COLOR")) {
			if (prodClsId == null || colorId == null)
				return;
			index = rs.locate(0, new String[] {"PROD_CLS_ID", "COLOR_ID"}
								,new Object[] {prodClsId, colorId}, 0);
			if (index >= 0) {
				locIds.add(rs.getRecord(index).getField("LOC_ID").getNumber());
				for (index++; index < rs.recordCount() &&
					rs.getRecord(index).getField("PROD_CLS_ID").getNumber().compareTo(prodClsId) == 0 &&
					rs.getRecord(index).getField("COLOR_ID").getNumber().compareTo(colorId) == 0; index++) {
					locIds.add(rs.getRecord(index).getField("LOC_ID").getNumber());
				}
			}
		} else if (prodKind.equals("PRODUCT")) {
			if (prodId == null)
				return;
			index = rs.locate(0, "PROD_ID", prodId, 0);
			if (index >= 0) {
				locIds.add(rs.getRecord(index).getField("LOC_ID").getNumber());
				for (index++; index < rs.recordCount() &&
					rs.getRecord(index).getField("PROD_ID").getNumber().compareTo(prodId) == 0; index++) {
					locIds.add(rs.getRecord(index).getField("LOC_ID").getNumber());
				}
			}
		}
	}
	
	private boolean checkProdKind(NamedStatement ns, Record rec, String prodKind, BigDecimal locId,
			BigDecimal prodClsId, BigDecimal prodId, BigDecimal colorId, boolean updateMulti) throws Exception {
		if (prodKind == null)
			return true;
		String pks = "";
		if (prodKind.equals("PROD_CLS")) {
			if (prodClsId == null)
				return true;
			pks = prodClsId.toString();
		} else if (prodKind.equals("PROD_COLOR")) {
			if (prodClsId == null || colorId == null)
				return true;
			pks = prodClsId.toString() + ';' + colorId.toString();
		} else if (prodKind.equals("PRODUCT")) {
			if (prodId == null)
				return true;
			pks = prodId.toString();
		} else {
			return true;
		}
		
		// Refresh 'PROD_KIND_STR' & 'PROD_KIND_CNT'
		int cnt = rec.getField("PROD_KIND_CNT").getNumber().intValue();
		int ncnt = cnt;
		if (cnt < 0) {
			// Stored count is unknown, query it
			int foundCnt = 0;
			if (prodKind.equals("PROD_CLS")) {
				ns.setBigDecimal("LOC_ID", locId);
				ns.setBigDecimal("PROD_CLS_ID", prodClsId);
				pks = prodClsId.toString();
			} else if (prodKind.equals("PROD_COLOR")) {
				ns.setBigDecimal("LOC_ID", locId);
				ns.setBigDecimal("PROD_CLS_ID", prodClsId);
				ns.setBigDecimal("COLOR_ID", colorId);
				pks = prodClsId.toString() + ';' + colorId.toString();
			} else if (prodKind.equals("PRODUCT")) {
				ns.setBigDecimal("LOC_ID", locId);
				ns.setBigDecimal("PROD_ID", prodId);
				pks = prodId.toString();
			} else {
				return true;
			}
			ResultSet rs = ns.executeQuery();
			if (rs.next())
				foundCnt = rs.getInt("CNT");
			rs.close();
			ncnt = foundCnt == 0 ? 1 : 2;
		} else if (cnt == 0)
			ncnt = 1;					// Nothing recorded yet
		else if (cnt == 1) {
			if (!pks.equals(rec.getField("PROD_KIND_STR").getString()))
				ncnt = 2;				// Means multi-value
		} else
			return false;				// Multi-value appeared already
		
		if (ncnt > cnt && (ncnt == 1 || updateMulti)) {
			rec.getField("PROD_KIND_CNT").setNumber(new BigDecimal(ncnt));
			if (ncnt == 1)
				rec.getField("PROD_KIND_STR").setString(pks);
			rec.post();
		}
		if (ncnt == 1) {
			return true;
		}
		return false;
	}
}
