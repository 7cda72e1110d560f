/*
 * Reads and saves vendor attribute definitions in the VDR_ATTR_DEF table for the remote home
 * interface, with every query sharing baseSelectSql as its column list. getStructure, get and list
 * run a query on the transaction connection from TxUnit and load the rows into a RecordSet held by
 * the caller. flush checks per-record permissions through SysUserPaHome and then writes the delta
 * with ResolveHelper. Each method reports errors by returning false with the formatted exception
 * text in message, not by throwing.
 */
package com.jalratro.crosslink.purchase.config.waiter;

import com.jalratro.crosslink.purchase.config.homeintf.VenderAttributeDefinitionHome;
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

import java.text.MessageFormat;

public class VenderAttributeDefinitionWaiter implements
		VenderAttributeDefinitionHome {

	/**
	 * Column list with no WHERE clause, so each method appends its own condition or lets
	 * ProvideHelper compose one.
	 */
	String baseSelectSql = "SELECT " + "ATTR_TYPE, "
			+ "LINE_NUM, "
			+ "ATTR_NAME, "
			+ "DATA_TYPE, "
			+ "DATA_LEN, "
			+ "DATA_DEC, "
			+ "WIDTH, "
			+ "CHAR_CASE, "
			+ "VAL_REQD, "
			+ "ATTR_DFLT_SRC, "
			+ "DFLT_FML, "
			+ "EDT_FML " + "FROM VDR_ATTR_DEF ";

	@Override
	public boolean getStructure(VariantHolder<Object> dataHolder,
			VariantHolder<String> message) throws RemoteException {
		try {
			if (dataHolder.value == null)
				dataHolder.value = new TransientRecordSet();

			RecordSet rs = (RecordSet) dataHolder.value;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// The WHERE 1 = 2 condition matches no row, so loadFromResultSet takes only the column
			// layout and the caller gets an empty record set with the table's structure.
			stmt.prepare(baseSelectSql + " WHERE 1 = 2");

			java.sql.ResultSet rsView = stmt.executeQuery();
			RecordSetHelper.loadFromResultSet(rsView, rs);
			stmt.close();
		} catch (Exception _ex) {
			ExceptionFormat.format(_ex, message);
			return false;
		}
		return true;
	}

	@Override
	public boolean get(Object conditionSet, VariantHolder<Object> dataHolder,
			VariantHolder<String> message) throws RemoteException {
		try {
			// conditionSet must be an Object array whose first element is the ATTR_TYPE key; any
			// other shape raises a cast error that ends in the catch block.
			Object[] _cs = (Object[]) conditionSet;
			String attrType = (String) _cs[0];

			if (dataHolder != null && dataHolder.value == null)
				dataHolder.value = new TransientRecordSet();

			RecordSet rs = dataHolder != null ? (RecordSet) dataHolder.value
					: null;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare(baseSelectSql + " WHERE ATTR_TYPE = :ATTR_TYPE");
			stmt.setString("ATTR_TYPE", attrType);

			java.sql.ResultSet rsView = stmt.executeQuery();

			boolean found = false;

			// With no holder the method only tests whether a row exists, reading one row and
			// closing the result set itself.
			if (rs != null) {
				RecordSetHelper.loadFromResultSet(rsView, rs);
				found = rs.recordCount() > 0;
			} else {
				found = rsView.next();
				rsView.close();
			}
			stmt.close();
			// A missing row is not a failure: the method still returns true and only fills message
			// with the unknown-object sentence, naming the ATTR_TYPE caption and the value
			// searched for.
			if (!found)
				message.value = MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption(
								"VDR_ATTR_DEF.ATTR_TYPE"),
						attrType);
		} catch (Exception _ex) {
			ExceptionFormat.format(_ex, message);
			return false;
		}
		return true;
	}

	public boolean list(Object conditionSet, VariantHolder<Object> recordSet,
			VariantHolder<String> message) throws RemoteException {
		try {
			// Unlike get, no record set is created here, so recordSet.value must already hold a
			// RecordSet.
			RecordSet rs = (RecordSet) recordSet.value;

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(stmt, baseSelectSql, "", "", "",
					"LINE_NUM, ATTR_TYPE", conditionSet, null);

			java.sql.ResultSet rsView = stmt.executeQuery();
			RecordSetHelper.loadFromResultSet(rsView, rs);
			stmt.close();
		} catch (Exception _ex) {
			ExceptionFormat.format(_ex, message);
			return false;
		}
		return true;
	}

	@Override
	public boolean flush(Object data, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		DeltaRecordSet drs = (DeltaRecordSet) data;
		boolean addGranted = false;
		boolean changeGranted = false;

		try {
			com.jalratro.workbench.security.homeintf.SysUserPaHome sysUserHome = WaiterFactory
					.getWaiter(com.jalratro.workbench.security.homeintf.SysUserPaHome.class);

			// Every permission check runs before any write, so one denied record stops the whole
			// save and nothing reaches ResolveHelper.
			for (int i = 0; i < drs.recordCount(); i++) {
				// 1 = inserted, 2 = modified, 3 = deleted
				if ((drs.getState(i) == 1)
						&& (!addGranted))
					if (!sysUserHome.validate(null, "VENDER_ATTR_DEF_ADD",
							Global.UNKNOWN_ID, message))
						throw new Exception(message.value);

				if ((drs.getState(i) == 2)
						&& (!changeGranted))
					if (!sysUserHome.validate(null, "VENDER_ATTR_DEF_MODIFY",
							Global.UNKNOWN_ID, message))
						throw new Exception(message.value);

				if ((drs.getState(i) == 3)
						&& (!changeGranted))
					if (!sysUserHome.validate(null, "VENDER_ATTR_DEF_DELETE",
							Global.UNKNOWN_ID, message))
						throw new Exception(message.value);
			}

			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "VDR_ATTR_DEF";
			resolveHelper.option = 1;
			resolveHelper.save(drs);

			result = null;
		} catch (Exception _ex) {
			ExceptionFormat.format(_ex, message);

			// Marks the surrounding transaction for rollback so that rows already written by
			// ResolveHelper in this call are not committed.
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

}
