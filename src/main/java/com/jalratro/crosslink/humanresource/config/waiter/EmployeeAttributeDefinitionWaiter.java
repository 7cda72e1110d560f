/*
 * Reads and writes EMPL_ATTR_DEF rows on the transaction connection from TxUnit, sharing one
 * selectSql column list across every query. getStructure fetches only the column layout, get loads
 * the rows matching one ATTR_TYPE, list returns rows ordered by LINE_NUM then ATTR_TYPE, and flush
 * asks SysUserPaHome about each changed record before ResolveHelper saves the delta set. Failures
 * are formatted into messageHolder and signalled by false, and flush also requests a rollback.
 */
package com.jalratro.crosslink.humanresource.config.waiter;

import com.jalratro.crosslink.humanresource.config.homeintf.EmployeeAttributeDefinitionHome;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.sql.ResultSet;
import java.text.MessageFormat;

public class EmployeeAttributeDefinitionWaiter implements EmployeeAttributeDefinitionHome {

	/**
	 * The trailing space lets callers append a WHERE clause directly, or lets ProvideHelper
	 * compose one.
	 */
	String selectSql = "SELECT ATTR_TYPE, LINE_NUM, ATTR_NAME, DATA_TYPE, DATA_LEN, DATA_DEC," 
			+ " WIDTH, CHAR_CASE, VAL_REQD, ATTR_DFLT_SRC, DFLT_FML, EDT_FML FROM EMPL_ATTR_DEF ";

	@Override
	public boolean getStructure(VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder)
			throws RemoteException {
		try {
			// A missing record set is replaced by a new TransientRecordSet, which the caller then
			// finds in resultHolder.value.
			if (resultHolder.value == null) {
				resultHolder.value = new TransientRecordSet();
			}
			RecordSet result = (RecordSet) resultHolder.value;
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			
			// 1 = 2 matches no row, so loading the result copies the columns but no data.
			st.prepare(selectSql + " WHERE 1 = 2");

			RecordSetHelper.loadFromResultSet(st.executeQuery(), result);

			st.close();

		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			return false;
		}

		return true;
	}

	@Override
	public boolean get(Object criteria, VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder)
			throws RemoteException {
		try {
			// The first element of the criteria array is the ATTR_TYPE key; a non-array or
			// non-string value throws and is reported as false.
			String org_id = (String) ((Object[]) criteria)[0];

			boolean result = false;

			// Passing a null resultHolder asks only whether the key exists, so the else branch
			// below reads the cursor instead of filling a record set.
			if (resultHolder != null && resultHolder.value == null) {
				resultHolder.value = new TransientRecordSet();
			}
			RecordSet rs = (resultHolder != null) ? (RecordSet) resultHolder.value : null;

			// 1. Execute the SQL statement to check whether the record exists.
			NamedStatement st = new NamedStatement(TxUnit.getConnection());

			st.prepare(selectSql + " WHERE ATTR_TYPE = :ATTR_TYPE");

			st.setString("ATTR_TYPE", org_id);

			ResultSet rs0 = st.executeQuery();

			// Loaded rows decide success by recordCount() > 0, while the existence check uses the
			// result of the first next().
			if (rs != null) {

				// Load result to the recordset
				RecordSetHelper.loadFromResultSet(rs0, rs);

				// 2. Handle the result
				result = rs.recordCount() > 0;
			} else {

				// 2. Handle the result
				result = rs0.next();

				rs0.close();
			}

			st.close();

			// 3. Error message
			if (!result) {
				messageHolder.value = MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("EMPL_ATTR_DEF.ATTR_TYPE"), org_id);
			}

			// 4. Return
			return result;

		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			return false;
		}
	}

	@Override
	public boolean list(Object criteria, VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder)
			throws RemoteException {
		try {
			// The caller must supply the RecordSet in resultHolder.value; none is created here.
			RecordSet rs = (RecordSet) resultHolder.value;

			// 1. Execute the query.
			NamedStatement st = new NamedStatement(TxUnit.getConnection());

			// The criteria argument is not forwarded; null is passed in its place, so the composed
			// query is sorted by LINE_NUM then ATTR_TYPE without caller conditions.
			ProvideHelper.composeSql(st, selectSql, "", "", "", "LINE_NUM, ATTR_TYPE", null, null);

			// Load result to the recordset
			RecordSetHelper.loadFromResultSet(st.executeQuery(), rs);

			st.close();

			// 2. Return
			return true;

		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			return false;
		}
	}

	@Override
	public boolean flush(Object deltaData, VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder)
			throws RemoteException {
		// Casting before the try means an object that is not a DeltaRecordSet escapes as
		// ClassCastException rather than a false return.
		DeltaRecordSet deltaRecordSet = (DeltaRecordSet) deltaData;

		try {
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			boolean addEnabled = false;

			boolean modifyEnabled = false;

			// Each record in state 1, 2 or 3 is sent to validate with its permission name; any
			// refusal throws, and the save below does not run.
			for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
				// Add
				if (deltaRecordSet.getState(i) == 1 && !addEnabled) {
					boolean flag = sysUserPaHome.validate(null, "EMPLOYEE_ATTR_DEF_ADD", Global.UNKNOWN_ID,
							messageHolder);

					if (!flag) {
						throw new Exception(messageHolder.value);
					}
				}

				// Modify
				if (deltaRecordSet.getState(i) == 2 && !modifyEnabled) {
					boolean flag = sysUserPaHome.validate(null, "EMPLOYEE_ATTR_DEF_MODIFY", Global.UNKNOWN_ID,
							messageHolder);

					if (!flag) {
						throw new Exception(messageHolder.value);
					}
				}

				// Delete
				if (deltaRecordSet.getState(i) == 3 && !modifyEnabled) {
					boolean flag = sysUserPaHome.validate(null, "EMPLOYEE_ATTR_DEF_DELETE", Global.UNKNOWN_ID,
							messageHolder);

					if (!flag) {
						throw new Exception(messageHolder.value);
					}
				}
			}

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "EMPL_ATTR_DEF";

			helper.option = 1;

			helper.save(deltaRecordSet);

			resultHolder = null;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);

			// Rollback is requested because save may fail partway through the delta set.
			TxUnit.setRollback();

			return false;
		}
	}

}
