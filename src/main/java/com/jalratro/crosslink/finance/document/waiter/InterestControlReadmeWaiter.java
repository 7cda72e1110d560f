/*
 * Reads and saves the interest control settings of the unit stored under the session's OWNER_ID.
 * refresh checks the FINANCE.INTEREST feature and the view right, then hands the read to
 * InterestControlHome.get. store takes a delta record set holding exactly one record and treats it
 * as an insert when the old OPR_ID is null, otherwise as an update. It checks the matching add or
 * modify right, stamps the operator fields, and saves the record to IN_CTRL bound to the owner
 * unit. Failures are formatted into message and return false, and store also marks the transaction
 * for rollback.
 */
package com.jalratro.crosslink.finance.document.waiter;

import com.jalratro.crosslink.finance.document.homeintf.InterestControlHome;
import com.jalratro.crosslink.finance.document.homeintf.InterestControlReadmeHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class InterestControlReadmeWaiter implements InterestControlReadmeHome {
	public boolean refresh(VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			// Any exception from the feature check or the rights check below ends up in the catch,
			// so the caller only sees false plus a formatted message.
			AttributeJudger.checkEnabled("FINANCE.INTEREST");
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			// On refusal validate leaves its reason in message, and that reason is rethrown so the
			// catch formats it back into message.
			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(null,"INTEREST_CONTROL_README_VIEW",Global.UNKNOWN_ID,message)) {
	               throw new Exception(message.value);
	            }
			InterestControlHome iControlHome = WaiterFactory
					.getWaiter(InterestControlHome.class);
			// The record set is filled into result by get, and get's boolean is returned
			// unchanged.
			return (iControlHome.get(ownerId, result, message));
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	public boolean store(Object obj, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			// A non-DeltaRecordSet argument fails this cast and is reported through the catch,
			// which also sets rollback.
			DeltaRecordSet inDrs_ = (DeltaRecordSet) obj;
			// exactly one modified record is expected
			if ((inDrs_.recordCount() != 1)
					|| (inDrs_.getState(0) != 2)) {
				// This exception carries no text, so the reported message comes only from
				// ExceptionFormat.
				throw new IllegalArgumentException();
			}

			SysInformationHome sysIH = WaiterFactory
					.getWaiter(SysInformationHome.class);
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			BigDecimal uId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("USER_ID");
			String operateNumber = (String) WaiterFactory.getSession()
					.getContext().getTopic("USER_NUMBER");
			String operateName = (String) WaiterFactory.getSession()
					.getContext().getTopic("USER_NAME");
			java.sql.Timestamp startTime = new java.sql.Timestamp(sysIH.now()
					.getTime());

			ResolveHelper iResolveHelper = new ResolveHelper();
			iResolveHelper.db = TxUnit.getConnection();
			// get left-joins IN_CTRL, so a unit with no settings row yet arrives with a null
			// OPR_ID; switching the state to 1 makes the helper insert instead of update.
			if (inDrs_.getOldRecord(0).getField("OPR_ID").isNull()) { // 新增
				inDrs_.setState(0, 1);
				if (!WaiterFactory
						.getWaiter(SysUserPaHome.class).validate(
						null, "INTEREST_CONTROL_README_ADD", Global.UNKNOWN_ID, message)) {
					throw new Exception(message.value);
				}
				// A new row always starts with empty last-date columns, whatever values the client
				// sent.
				inDrs_.getNewRecord(0).getField("DB_LAST_IB_DATE").setTimestamp(null);
				inDrs_.getNewRecord(0).getField("CR_LAST_IB_DATE").setTimestamp(null);
				inDrs_.getNewRecord(0).getField("DB_LAST_IS_DATE").setTimestamp(null);
				inDrs_.getNewRecord(0).getField("CR_LAST_IS_DATE").setTimestamp(null);
			} else { // 修改
				if (!WaiterFactory
						.getWaiter(SysUserPaHome.class).validate(null, "INTEREST_CONTROL_README_MODIFY", Global.UNKNOWN_ID,
								message)) {
					throw new Exception(message.value);
				}
			}
			// Both branches reach this point, so client-supplied operator fields are always
			// overwritten with the session user and the time taken from sysIH.
			inDrs_.getNewRecord(0).getField("OP_TIME").setTimestamp(startTime);
			inDrs_.getNewRecord(0).getField("OPR_ID").setNumber(uId);
			inDrs_.getNewRecord(0).getField("OPR_NUM").setString(operateNumber);
			inDrs_.getNewRecord(0).getField("OPR_NAME").setString(operateName);

			//--------Resolve Foreign Keys value----------------
			Map fkvMap = new HashMap();
			// UNIT_ID is filled from the session owner rather than from the record, tying the row
			// to that unit.
			fkvMap.put("UNIT_ID", ownerId);
			iResolveHelper.foreignKeyValues = fkvMap;
			
			iResolveHelper.table = "IN_CTRL";
			iResolveHelper.save(inDrs_);
			DeltaRecordSet drs = new DeltaRecordSet();
			// obj is the same object as inDrs_, so the copy returned in result includes the state
			// and field changes made above.
			RecordSetHelper.saveToDeltaRecordSet((DeltaRecordSet)obj, drs);
			result.value = drs;
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			// Rollback covers the whole transaction, including a save that failed partway.
			TxUnit.setRollback();
			return false;
		}
	}
}
