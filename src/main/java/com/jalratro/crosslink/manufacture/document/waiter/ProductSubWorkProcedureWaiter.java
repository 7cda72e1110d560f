/*
 * Reads and saves the links between a product class and sub work procedures in PROD_SWP, always
 * scoped to the session's OWNER_ID and joined to SWP for the procedure number and name. get checks
 * for or loads one link, list loads every link of a product class after a view permission check,
 * and flush checks add and delete permissions, writes the delta with owner and product class
 * filled in, then audits each deleted row. All statements run on the connection from TxUnit, and
 * flush marks that transaction for rollback on any failure.
 */
package com.jalratro.crosslink.manufacture.document.waiter;

import com.jalratro.crosslink.manufacture.document.homeintf.ProductSubWorkProcedureHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class ProductSubWorkProcedureWaiter implements ProductSubWorkProcedureHome {

	/**
	 * The inner join keeps only links whose procedure exists in the same unit; callers append
	 * their own WHERE or filter.
	 */
	private static final String PROD_SWP_SELECT = "SELECT A.UNIT_ID, A.PROD_CLS_ID, A.SWP_ID, B.SWP_NUM," +
												   " B.SWP_NAME, A.WORK_PNT, A.SEQ_NUM" +
												   " FROM PROD_SWP A INNER JOIN SWP B ON (A.UNIT_ID = B.UNIT_ID" +
												   " AND A.SWP_ID = B.SWP_ID)";
	
	public ProductSubWorkProcedureWaiter() {}

	@Override
	public boolean get(BigDecimal prodClsId, Object key,
			VariantHolder<Object> param, VariantHolder<String> error)
			throws RemoteException {
		try {
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			BigDecimal swpId = (BigDecimal)key;
			// A caller that passes a holder with no value gets a new TransientRecordSet back
			// holding the rows, while a null holder makes this a pure existence check.
			if(param != null && param.value == null) param.value = new TransientRecordSet();
			RecordSet recordSet = param != null ? (RecordSet)param.value : null;
			Connection db = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(db);
			stmt.prepare(PROD_SWP_SELECT +
						 " WHERE A.UNIT_ID = :UNIT_ID AND A.PROD_CLS_ID = :PROD_CLS_ID" +
						 " AND A.SWP_ID = :SWP_ID AND B.SWP_STATUS <> :SWP_STATUS");
			stmt.setBigDecimal("UNIT_ID", ownerId);
			stmt.setBigDecimal("PROD_CLS_ID", prodClsId);
			stmt.setBigDecimal("SWP_ID", swpId);
			// Procedures with status "D" are left out, so a link to a deleted procedure is
			// reported as unknown.
			stmt.setString("SWP_STATUS", "D");
			ResultSet resultSet = stmt.executeQuery();
			boolean ret = false;
			if(recordSet != null) {
				// load data into recordSet
				RecordSetHelper.loadFromResultSet(resultSet, recordSet);
				// Found means the loaded set holds at least one row.
				ret = recordSet.recordCount() > 0;
			} else {
				// Without a record set only the first row is probed, and the result set is closed
				// here because the loader is not used.
				ret = resultSet.next();
				resultSet.close();
			}
			stmt.close();
			// The error holder must be non-null on a miss, otherwise the NullPointerException is
			// caught and rethrown as RemoteException.
			if(!ret) error.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
					   DataModel.getDefault().getCaption("PROD_SWP"), swpId);
			return ret;
		} catch(Exception e) {
			// get reports failures by throwing, whereas list and flush return false with the
			// message in error.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}
	
	@Override
	public boolean list(BigDecimal prodClsId, VariantHolder<Object> param,
			VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			// param and its value must already be a RecordSet; unlike get, no record set is
			// created here.
			RecordSet recordSet = (RecordSet)param.value;
			// validate current user(or user group) own right
	 		SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
	 		// A refused permission is turned into an exception so the catch block copies the
	 		// message into error and returns false.
	 		if(!sysUserPaHome.validate(null, "PRODUCT_SUB_WORK_PROCEDURE_VIEW", Global.UNKNOWN_ID, error))
	 			throw new Exception(error.value);
			
	 		// execute
			Connection db = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(db);
			// Rows come back ordered by A.SEQ_NUM.
			ProvideHelper.composeSql(stmt,
				PROD_SWP_SELECT,
				" A.UNIT_ID = :UNIT_ID AND A.PROD_CLS_ID = :PROD_CLS_ID AND B.SWP_STATUS <> :SWP_STATUS",
				"", "", "A.SEQ_NUM", null, null);
			stmt.setBigDecimal("UNIT_ID", ownerId);
			stmt.setBigDecimal("PROD_CLS_ID", prodClsId);
			stmt.setString("SWP_STATUS", "D");
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
			stmt.close();
			return true;
		} catch(Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	@Override
	public boolean flush(BigDecimal prodClsId, Object data,
			VariantHolder<String> error) throws RemoteException {
		try {
			int addCount = 0;
			int deleteCount = 0;
			DeltaRecordSet deltaRecordSet = (DeltaRecordSet)data;
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// Each permission is checked at most once: the counters act as flags. For rows in
			// states 1, 2, 3, 3 the add check runs at index 0, the delete check at index 2, and
			// the loop stops there.
			for(int i1 = 0; i1 < deltaRecordSet.recordCount(); i1++) {
				// state 1: added record
				if(deltaRecordSet.getState(i1) == 1 && addCount == 0) {
					// validate current user(or user group) own right
					if(!sysUserPaHome.validate(null, "PRODUCT_SUB_WORK_PROCEDURE_ADD", Global.UNKNOWN_ID, error))
			 			throw new Exception(error.value);
					addCount++;
				}
				// state 3: deleted record
				if(deltaRecordSet.getState(i1) == 3 && deleteCount == 0) {
					// validate current user(or user group) own right
					if(!sysUserPaHome.validate(null, "PRODUCT_SUB_WORK_PROCEDURE_DELETE", Global.UNKNOWN_ID, error))
			 			throw new Exception(error.value);
					deleteCount++;
				}
				if(addCount != 0 && deleteCount != 0) break;
			}

			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "PROD_SWP";
			resolveHelper.option = 1;
			// UNIT_ID and PROD_CLS_ID are supplied as foreign key values so saved rows are tied to
			// the session owner and the given product class.
			HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
			foreignKeyValues.put("UNIT_ID", ownerId);
			foreignKeyValues.put("PROD_CLS_ID", prodClsId);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			resolveHelper.save(deltaRecordSet);
			
			// add log for delete rows
			SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			// Auditing runs only after save succeeds; each deleted row is logged with the owner
			// code, product class id and its SWP_NUM read from getNewRecord.
			for(int i2 = 0; i2 < deltaRecordSet.recordCount(); i2++) {
				if(deltaRecordSet.getState(i2) == 3)
					sysAuditHome.audit(null, "PRODUCT_SUB_WORK_PROCEDURE_DELETE",
						new Object[]{WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
						prodClsId, deltaRecordSet.getNewRecord(i2).getField("SWP_NUM").getString()});
			}
			return true;
		} catch(Exception e) {
			ExceptionFormat.format(e, error);
			// Marks the shared transaction for rollback, so a permission or save failure leaves no
			// partial changes committed.
			TxUnit.setRollback();
			return false;
		}
	}

}
