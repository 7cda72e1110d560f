/*
 * Serves reads and batch saves for rows of the AD table, each joined to the code and full name of
 * its operator from SYS_PRSNL. getStructure, get and list all run SELECT_SQL on the transaction
 * connection from TxUnit, each adding its own WHERE clause. flush checks permissions for each kind
 * of change in the delta, stamps operator and time on inserted rows, saves them, and returns a
 * copy of the delta. flush then registers the table for download control and audits deletions.
 * Errors go back as a message in aError with a false result, except in get, which throws
 * RemoteException.
 */
package com.jalratro.crosslink.retail.ad.waiter;

import com.jalratro.crosslink.retail.ad.homeintf.AdHome;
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
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class AdWaiter implements AdHome {

	/**
	 * The left outer join keeps ads whose OPR_ID has no matching SYS_PRSNL row; OPR_NUM and
	 * OPR_NAME then come back null.
	 */
	private static final String SELECT_SQL = "SELECT A.AD_ID, A.AD_NAME, A.AD_URL, A.SECONDS, A.OPR_ID, B.PRSNL_CODE AS OPR_NUM, B.FULL_NAME AS OPR_NAME, A.UPD_TIME, A.REMARKS "
			+ "FROM AD A LEFT OUTER JOIN SYS_PRSNL B ON (A.OPR_ID = B.PRSNL_ID)";

	@Override
	public boolean getStructure(VariantHolder<Object> aResult, VariantHolder<String> aError) throws RemoteException {
		try {
			// A record set is created only when the caller gave none; a non-RecordSet value fails
			// the cast and is reported through aError.
			if (aResult.value == null) {
				aResult.value = new TransientRecordSet();
			}
			RecordSet aRecordSet = (RecordSet) aResult.value;
			Connection aConnection = TxUnit.getConnection();
			NamedStatement aNamedStatement = new NamedStatement(aConnection);
			// The condition 1 = 2 matches no rows, so the record set gets the column layout of
			// SELECT_SQL with zero records.
			aNamedStatement.prepare(SELECT_SQL + " WHERE 1 = 2");
			RecordSetHelper.loadFromResultSet(aNamedStatement.executeQuery(), aRecordSet);
			aNamedStatement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, aError);
			return false;
		}
	}

	@Override
	public boolean get(Object aKey, VariantHolder<Object> aResult, VariantHolder<String> aError) throws RemoteException {
		boolean isExist;
		try {
			// aKey must be a String; any other type raises ClassCastException, which is rethrown
			// as RemoteException.
			String aAdId = (String) aKey;
			// A null aResult is allowed: then existence is only tested and no rows are loaded.
			if (aResult != null && aResult.value == null) {
				aResult.value = new TransientRecordSet();
			}
			RecordSet aRecordSet = aResult != null ? (RecordSet) aResult.value : null;
			Connection aConnection = TxUnit.getConnection();
			NamedStatement aNamedStatement = new NamedStatement(aConnection);
			aNamedStatement.prepare(SELECT_SQL + " WHERE AD_ID = :AD_ID");
			aNamedStatement.setString("AD_ID", aAdId);
			ResultSet aResultSet = aNamedStatement.executeQuery();
			if (aRecordSet != null) {
				RecordSetHelper.loadFromResultSet(aResultSet, aRecordSet);
				// With a record set, the ad exists when at least one row was loaded.
				isExist = aRecordSet.recordCount() > 0;
			} else {
				// Without a record set, one fetch is enough to test existence, and the result set
				// is closed here by hand.
				isExist = aResultSet.next();
				aResultSet.close();
			}
			aNamedStatement.close();
			if (!isExist) {
				// A miss returns false without throwing; aError must be non-null here, since it
				// gets MSG_UNKNOWN_OBJECT filled with the AD.AD_ID caption and the key.
				aError.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						new Object[] { DataModel.getDefault().getCaption("AD.AD_ID"), aAdId });
			}
			return isExist;
		} catch (Exception e) {
			// Unlike the other methods, failures here leave aError untouched and surface as
			// RemoteException.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	@Override
	public boolean list(Object aCriteria, VariantHolder<Object> aResult, VariantHolder<String> aError)
			throws RemoteException {
		try {
			// The RETAIL.AD feature check runs before any permission or query work; if it throws,
			// the catch reports the failure through aError.
			AttributeJudger.checkEnabled("RETAIL.AD");
			// No record set is created here, so the caller must supply one in aResult.
			RecordSet aRecordSet = (RecordSet) aResult.value;
			// Maps criteria field names to qualified SQL columns, so a filter on OPR_NAME becomes
			// a condition on B.FULL_NAME.
			HashMap<String, String> aColumnMap = new HashMap<String, String>();
			aColumnMap.put("AD_ID", "A.AD_ID");
			aColumnMap.put("AD_NAME", "A.AD_NAME");
			aColumnMap.put("AD_URL", "A.AD_URL");
			aColumnMap.put("SECONDS", "A.SECONDS");
			aColumnMap.put("OPR_ID", "A.OPR_ID");
			aColumnMap.put("OPR_NUM", "B.PRSNL_CODE");
			aColumnMap.put("OPR_NAME", "B.FULL_NAME");
			aColumnMap.put("UPD_TIME", "A.UPD_TIME");
			aColumnMap.put("REMARKS", "A.REMARKS");
			SysUserPaHome aSysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// A denied AD_VIEW check rethrows the message from validate, so the catch copies it
			// back into aError.
			if (!aSysUserPaHome.validate(null, "AD_VIEW", Global.UNKNOWN_ID, aError)) {
				throw new Exception(aError.value);
			}
			NamedStatement aNamedStatement = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(aNamedStatement, SELECT_SQL, "", "", "", "AD_ID", aCriteria, aColumnMap);
			RecordSetHelper.loadFromResultSet(aNamedStatement.executeQuery(), aRecordSet);
			aNamedStatement.close();
			return true;
		} catch (Exception aException) {
			ExceptionFormat.format(aException, aError);
			return false;
		}
	}

	@Override
	public boolean flush(Object aInput, VariantHolder<Object> aResult, VariantHolder<String> aError)
			throws RemoteException {
		try {
			// These flags make validate run at most once per kind of change in each flush call.
			boolean aIsAddGranted = false, aIsModifyGranted = false, aIsDeleteGranted = false;
			DeltaRecordSet aSource = (DeltaRecordSet) aInput;
			SysUserPaHome aSysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// Record states: 1 = insert, 2 = modify, 3 = delete
			for (int i = 0; i < aSource.recordCount(); i++) {
				// Example: a delta with two inserts and one delete checks AD_ADD once and
				// AD_DELETE once, and never checks AD_MODIFY.
				if (aSource.getState(i) == 1) {
					if (!aIsAddGranted) {
						if (!aSysUserPaHome.validate(null, "AD_ADD", Global.UNKNOWN_ID, aError)) {
							throw new Exception(aError.value);
						}
						aIsAddGranted = true;
					}
				}
				if (aSource.getState(i) == 2) {
					if (!aIsModifyGranted) {
						if (!aSysUserPaHome.validate(null, "AD_MODIFY", Global.UNKNOWN_ID, aError)) {
							throw new Exception(aError.value);
						}
						aIsModifyGranted = true;
					}
				}
				if (aSource.getState(i) == 3) {
					if (!aIsDeleteGranted) {
						if (!aSysUserPaHome.validate(null, "AD_DELETE", Global.UNKNOWN_ID, aError)) {
							throw new Exception(aError.value);
						}
						aIsDeleteGranted = true;
					}
				}
				// Once all three kinds are granted, later rows cannot need another check, so the
				// scan stops.
				if (aIsAddGranted && aIsModifyGranted && aIsDeleteGranted) {
					break;
				}
			}
			SysInformationHome aSysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			// One server timestamp is taken and used for every inserted row in this batch.
			Date aNow = aSysInformationHome.now();
			BigDecimal aUserId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
			ResolveHelper aResolveHelper = new ResolveHelper();
			aResolveHelper.db = TxUnit.getConnection();
			aResolveHelper.table = "AD";
			aResolveHelper.option = 1;
			// aDelta is the same object as aSource, so the stamps written below are included in
			// the save.
			DeltaRecordSet aDelta = (DeltaRecordSet) aInput;
			for (int i = 0; i < aDelta.recordCount(); i++) {
				// Only inserted rows are stamped; modified rows keep the operator fields as sent.
				if (aDelta.getState(i) == 1) {
					aDelta.getNewRecord(i).getField("OPR_ID").setNumber(aUserId);
					aDelta.getNewRecord(i).getField("OPR_NUM")
							.setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
					aDelta.getNewRecord(i).getField("OPR_NAME")
							.setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
					// 更新时间
					aDelta.getNewRecord(i).getField("UPD_TIME").setTimestamp(aNow);
					aDelta.getNewRecord(i).getField("OPR_NAME")
							.setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
				}
			}
			// The save runs only after every permission check has passed and stamping is done.
			aResolveHelper.save(aSource);
			DeltaRecordSet aDeltaRecordSet = new DeltaRecordSet();
			// The caller gets a new DeltaRecordSet filled from the stamped input, not the input
			// object itself.
			RecordSetHelper.saveToDeltaRecordSet(aDelta, aDeltaRecordSet);
			aResult.value = aDeltaRecordSet;
			SysDownloadControlHome aSysDownloadControlHome = WaiterFactory
					.getWaiter(SysDownloadControlHome.class);
			// Each successful flush registers table AD under GLOBAL_ID, whatever rows changed.
			aSysDownloadControlHome.register(null, Global.GLOBAL_ID, "AD", "*", "*", "O");
			SysAuditHome aSysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			// Each deleted row is audited under AD_DELETE with its AD_NAME, after the save has
			// succeeded.
			for (int k = 0; k < aSource.recordCount(); k++) {
				if (aSource.getState(k) == 3) {
					aSysAuditHome.audit(null, "AD_DELETE",
							aSource.getNewRecord(k).getField("AD_NAME").getString());
				}
			}
			return true;
		} catch (Exception aException) {
			ExceptionFormat.format(aException, aError);
			// Any failure, including a denied permission, marks the transaction for rollback, so a
			// partial save is not kept.
			TxUnit.setRollback();
			return false;
		}
	}

}
