package com.jalratro.crosslink.logistics.receiving.waiter;
import com.jalratro.crosslink.logistics.receiving.homeintf.PutAwayNoteHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

/**
 * Server-side handler for put-away notes (PAN) and the goods receipt notes (GRN) they belong to.
 * Every method reports failure by filling errorMsg, marking the current transaction for rollback
 * and returning false, so callers must check the boolean instead of catching.
 */
public class PutAwayNoteWaiter implements PutAwayNoteHome {
	
	private static final String PAN_UID_LOC_SQL =
			"SELECT " +
			"A.PROD_UID, A.PROD_ID, A.LINE_NUM, B.LOC_ID " +
		"FROM PAN_UID A LEFT OUTER JOIN PAN_DTL B ON (" +
			"A.UNIT_ID = B.UNIT_ID AND A.PAN_NUM = B.PAN_NUM)";
	
	public boolean execute(Object key, VariantHolder<Object> _value,
			VariantHolder<String> errorMsg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal)((Object[]) key)[0];
			String panNum = (String)((Object[]) key)[1];
			
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare("UPDATE PAN SET " +
					"PROGRESS = :NEW_PROGRESS " +
				"WHERE UNIT_ID = :UNIT_ID AND PAN_NUM = :PAN_NUM AND " +
					"PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("PAN_NUM", panNum);
			ns.setString("PROGRESS", "CN");
			ns.setString("SUSPENDED", "F");
			ns.setString("NEW_PROGRESS", "EX");
			// Zero rows means the note is missing, not in progress CN, or suspended. The progress
			// guard in the WHERE clause makes execution a one-way step from CN to EX, so running
			// it twice fails instead of moving stock twice.
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault().
						  getSentence("MSG_DOC_CAN_NOT_BE_EXECUTED"),
						    DataModel.getDefault().getCaption("PAN"),
						    panNum));
			}
			
			// Execution first deregisters locations and then moves them forward. reverseExecute
			// undoes these in the opposite order (move back, then register), so keep the two
			// sequences mirrored.
			deregisterLocations(key);
			
			moveLocations(key, false);
			
			// A null _value lets batch callers such as executeByGrn skip reloading the note.
			// Otherwise the result comes from get through the factory waiter, not from this
			// instance directly.
			return _value == null ? true : ((PutAwayNoteHome) WaiterFactory.
					getWaiter(PutAwayNoteHome.class)).
					get(key, _value, errorMsg);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMsg);
			TxUnit.setRollback();
			return false;
		}
	}
	
	public boolean reverseExecute(Object key, VariantHolder<Object> _value,
			VariantHolder<String> errorMsg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal)((Object[]) key)[0];
			String panNum = (String)((Object[]) key)[1];
			
			NamedStatement ns =
			    new NamedStatement(TxUnit.getConnection());
			ns.prepare("UPDATE PAN SET " +
					"PROGRESS = :NEW_PROGRESS " +
				"WHERE UNIT_ID = :UNIT_ID AND PAN_NUM = :PAN_NUM AND " +
					"PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("PAN_NUM", panNum);
			ns.setString("PROGRESS", "EX");
			ns.setString("SUSPENDED", "F");
			ns.setString("NEW_PROGRESS", "CN");
			// Only a note in progress EX and not suspended can be reversed back to CN.
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault().
						  getSentence("MSG_DOC_CAN_NOT_BE_UNEXECUTED"),
						    DataModel.getDefault().getCaption("PAN"),
						    panNum));
			}
			
			moveLocations(key, true);
			
			registerLocations(key);
			
			return _value == null ? true : ((PutAwayNoteHome) WaiterFactory.
					getWaiter(PutAwayNoteHome.class)).
					get(key, _value, errorMsg);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMsg);
			TxUnit.setRollback();
			return false;
		}
	}
	
	public boolean clearByGrn(BigDecimal unitId, String grnNum,
			VariantHolder<String> errorMsg) {
		try {
			NamedStatement ns =
			    new NamedStatement(TxUnit.getConnection());
			// Setting PROGRESS to itself changes no data but makes the database lock every PAN row
			// of this GRN before they are read and removed.
			ns.prepare("UPDATE PAN SET " +
					"PROGRESS = PROGRESS " +
				"WHERE UNIT_ID = :UNIT_ID AND GRN_NUM = :GRN_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("GRN_NUM", grnNum);
			ns.executeUpdate();

			ns.prepare("SELECT PAN_NUM, PROGRESS FROM PAN WHERE " +
					"UNIT_ID = :UNIT_ID AND GRN_NUM = :GRN_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("GRN_NUM", grnNum);
			ResultSet rs = ns.executeQuery();
			
			PutAwayNoteHome pan =
				(PutAwayNoteHome) WaiterFactory.getWaiter(PutAwayNoteHome.class);
			// The first note that fails to remove aborts the loop. Its message is rethrown, so the
			// whole GRN clear is rolled back rather than left partly done.
			while (rs.next()) {
				if (!pan.remove(new Object[] {unitId, rs.getString("PAN_NUM")},
					errorMsg)) {
					throw new Exception(errorMsg.value);
				}
			}
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMsg);
			TxUnit.setRollback();
			return false;
		}
	}
	
	public boolean executeByGrn(BigDecimal unitId, String grnNum,
			VariantHolder<String> errorMsg) {
		try {
			NamedStatement ns =
			    new NamedStatement(TxUnit.getConnection());
			ns.prepare("SELECT PAN_NUM, PROGRESS FROM PAN WHERE " +
					"UNIT_ID = :UNIT_ID AND GRN_NUM = :GRN_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("GRN_NUM", grnNum);
			ResultSet rs = ns.executeQuery();
			
			PutAwayNoteHome pan =
				(PutAwayNoteHome) WaiterFactory.getWaiter(PutAwayNoteHome.class);
			// Every note of the GRN must be in progress CN and not suspended, otherwise the batch
			// fails. The failing note's message becomes the error.
			while (rs.next()) {
				if (!pan.execute(new Object[] {unitId, rs.getString("PAN_NUM")},
					null, errorMsg)) {
					throw new Exception(errorMsg.value);
				}
			}
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMsg);
			TxUnit.setRollback();
			return false;
		}
	}
	
	public boolean reverseExecuteByGrn(BigDecimal unitId, String grnNum,
			VariantHolder<String> errorMsg) {
		try {
			NamedStatement ns =
			    new NamedStatement(TxUnit.getConnection());
			ns.prepare("SELECT PAN_NUM, PROGRESS FROM PAN WHERE " +
					"UNIT_ID = :UNIT_ID AND GRN_NUM = :GRN_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("GRN_NUM", grnNum);
			ResultSet rs = ns.executeQuery();
			
			PutAwayNoteHome pan =
				(PutAwayNoteHome) WaiterFactory.getWaiter(PutAwayNoteHome.class);
			while (rs.next()) {
				if (!pan.reverseExecute(
					new Object[] {unitId, rs.getString("PAN_NUM")},
					null, errorMsg)) {
					throw new Exception(errorMsg.value);
				}
			}
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMsg);
			TxUnit.setRollback();
			return false;
		}
	}
	
	public boolean listByGrn(BigDecimal unitId, String grnNum,
			VariantHolder<Object> _value, VariantHolder<String> errorMsg)
	throws RemoteException {
		try {
			// _value.value must already hold a RecordSet; rows are loaded into it, not returned as
			// a new set.
			RecordSet rs = (RecordSet) _value.value;
			
			NamedStatement ns =
			    new NamedStatement(TxUnit.getConnection());
			ns.prepare("SELECT UNIT_ID, PAN_NUM, PROGRESS FROM PAN " +
					"WHERE UNIT_ID = :UNIT_ID AND GRN_NUM = :GRN_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("GRN_NUM", grnNum);
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
			ns.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMsg);
			TxUnit.setRollback();
			return false;
		}
	}
	
	public boolean sumUpByGrn(BigDecimal unitId, String grnNum,
			VariantHolder<Object> _value, VariantHolder<String> errorMsg)
	throws RemoteException {
		try {
			// _value.value must be an array of at least three RecordSets, in the order product
			// quantities, product classes, boxes. A null entry skips that query.
			RecordSet prodQty =
				((RecordSet[])_value.value)[0];
			RecordSet prodCls =
				((RecordSet[])_value.value)[1];
			RecordSet box =
				((RecordSet[])_value.value)[2];

			NamedStatement ns =
			    new NamedStatement(TxUnit.getConnection());
			if (prodQty != null) {
				ns.prepare("SELECT B.PROD_ID, C.PROD_CLS_ID, C.PROD_CODE, D.PROD_NAME, " +
						"C.COLOR_ID, C.EDITION, C.SPEC_ID, " +
						"$IIF$(SUM(B.ACT_QTY) IS NULL, " +
						"0, SUM(B.ACT_QTY)) AS QTY FROM (((PAN A INNER JOIN PAN_DTL B ON (" +
						"A.UNIT_ID = B.UNIT_ID AND A.PAN_NUM = B.PAN_NUM)) LEFT OUTER JOIN PRODUCT C ON (" +
						"B.PROD_ID = C.PROD_ID)) LEFT OUTER JOIN PROD_CLS D ON (" +
						"C.PROD_CLS_ID = D.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.GRN_NUM = :GRN_NUM " +
						"GROUP BY B.PROD_ID, C.PROD_CLS_ID, C.PROD_CODE, D.PROD_NAME, " +
						"C.COLOR_ID, C.EDITION, C.SPEC_ID " +
						"ORDER BY C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.PROD_CODE");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("GRN_NUM", grnNum);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), prodQty);
			}
			if (prodCls != null) {
				ns.prepare("SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, " +
						"B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, " +
						"MAX(B.UNIT_QTY) " +
						"AS UNIT_QTY, $IIF$(SUM(B.ACT_BOX" +
						") IS NULL, 0, SUM(B.ACT_BOX)) AS BOX FROM ((PAN A INNER JOIN PAN_BXI B " +
						"ON (A.UNIT_ID = B.UNIT_ID " +
						"AND A.PAN_NUM = B.PAN_NUM)) LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
						"WHERE A.UNIT_ID = :UNIT_ID AND A.GRN_NUM = :GRN_NUM GROUP BY B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, " +
						"B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID " +
						"ORDER BY C.PROD_CLS_CODE, B.COLOR_ID, B.EDITION, " +
						"B.EGN_STR");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("GRN_NUM", grnNum);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), prodCls);
			}
			if (box != null) {
				// Inner joins drop PAN_BOX rows whose BOX_CODE has no BOX record, so only boxes
				// known to BOX are listed.
				ns.prepare("SELECT B.BOX_CODE, C.UNIT_ID, C.BOX_NUM FROM (PAN A " +
						"INNER JOIN PAN_BOX B ON (A.UNIT_ID = B.UNIT_ID AND " +
						"A.PAN_NUM = B.PAN_NUM)) INNER JOIN BOX C ON (" +
						"B.BOX_CODE = C.BOX_CODE) WHERE A.UNIT_ID = :UNIT_ID " +
						"AND A.GRN_NUM = :GRN_NUM " +
						"ORDER BY B.BOX_CODE");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("GRN_NUM", grnNum);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), box);
			}
			ns.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMsg);
			TxUnit.setRollback();
			return false;
		}
	}
	
}
