/*
 * Serves sales-agreement requests by passing each one to the PsAgreementHome waiter, scoped by the
 * session's OWNER_ID in every method except getStructure. list, add, modify and remove first check
 * a SALES_AGREEMENT_* permission through SysUserPaHome. They then grant a passkey around the
 * delegated call and revoke it in a finally block only when the caller did not already hold one.
 * add and modify copy the four incoming delta record sets (master, item, comp, bank) into fresh
 * sets, call the delegate, copy its returned rows back over the inputs, and hand the caller
 * rebuilt delta sets. In add, modify and remove, failures are formatted into error and mark the
 * transaction unit for rollback.
 */
package com.jalratro.crosslink.sales.document.waiter;

import com.jalratro.crosslink.partner.document.homeintf.PsAgreementHome;
import com.jalratro.crosslink.sales.document.homeintf.SalesAgreementHome;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * <p>Description: Entity Facade Implementation</p>
 */
public class SalesAgreementWaiter implements SalesAgreementHome {

	
	public SalesAgreementWaiter() {
	}

	/**
	 * Returns whatever structure PsAgreementHome reports; any exception is formatted into error
	 * and turned into false rather than rethrown.
	 */
	public boolean getStructure(VariantHolder<Object> dest, VariantHolder<String> error) {
		try {
			return WaiterFactory.getWaiter(PsAgreementHome.class)
				.getStructure(dest, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	public boolean get(Object keys, VariantHolder<Object> dest, VariantHolder<String> error) throws RemoteException {
		try {
			// keys must be an Object[] holding {agreementId as BigDecimal, entityName as String};
			// a different shape throws, and the catch below rethrows it as RemoteException.
			BigDecimal agreementId=(BigDecimal)((Object[])keys)[0];
			String entityName=(String)((Object[])keys)[1];

			BigDecimal ownerid=(BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");				
			// The delegate key puts the session owner first, {ownerid, agreementId, entityName},
			// so the lookup is scoped by the owner from the session context and not by anything
			// the caller passes.
			return WaiterFactory.getWaiter(PsAgreementHome.class).get(new Object[]{ownerid,agreementId,entityName},dest,error);
			
		}
		catch(Exception e){
			// Unlike the other methods here, get reports failure by throwing RemoteException
			// instead of filling error and returning false.
			throw new RemoteException(ExceptionFormat.format(e));
		}
		
}

	public boolean list(Object keys, VariantHolder<Object> dest, VariantHolder<String> error) {
		try {
			BigDecimal ownerid=(BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			SysUserPaHome sysUserPaHome=WaiterFactory.getWaiter(SysUserPaHome.class);
			// If SALES_AGREEMENT_VIEW is refused, validate has already filled error, and its text
			// becomes the exception message that the catch block passes to ExceptionFormat.format.
			if(!sysUserPaHome.validate(null,"SALES_AGREEMENT_VIEW",Global.UNKNOWN_ID,error))
			throw new Exception(error.value);
			// keys must be a HashMap; the method puts a "bound" entry into the caller's own map,
			// replacing any earlier "bound" value.
			HashMap bound=(HashMap)keys;			
			ConditionTree conditionTree = new ConditionTree();
			ConditionLeafNode conditionLeafNode = null;
			// An AND root with one leaf, VENDER_ID = ownerid, limits the delegated listing to rows
			// whose VENDER_ID equals the session owner.
			conditionTree.setRoot(new ConditionJointNode("AND"));		   
			conditionLeafNode = new ConditionLeafNode("VENDER_ID",1, "=");
			conditionLeafNode.setNumber(ownerid);
			conditionTree.addChildLast(conditionTree.getRoot(), conditionLeafNode);		   
			bound.put("bound",conditionTree);
			// Records whether a passkey was already held, so the finally block revokes only a
			// passkey granted here and an enclosing caller keeps its own.
			boolean fPasskey = sysUserPaHome.hasPasskey();
			try {
				sysUserPaHome.grantPasskey();
				return WaiterFactory.getWaiter(PsAgreementHome.class)
					.list(bound, dest, error);
			} finally {
				if (!fPasskey) {
					sysUserPaHome.revokePasskey();
				}
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

/**
 * Passes the session owner first and the caller's venderId second; unlike list, no permission is
 * checked before delegating.
 */
public boolean getByVender(BigDecimal venderId, VariantHolder<Object> dest,
		VariantHolder<String> error) throws RemoteException {
	try {
		BigDecimal ownerid=(BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		return WaiterFactory.getWaiter(PsAgreementHome.class)
			.getByVender(ownerid,venderId, dest, error);
	} catch (Exception e) {
		ExceptionFormat.format(e, error);
		return false;
	}
}

/**
 * keys is expected as an Object[] with at least two entries, and records as a DeltaRecordSet[] of
 * four sets in master, item, comp, bank order.
 */
public boolean add(Object keys, Object records, VariantHolder<Object> keys2,
		VariantHolder<Object> records2, VariantHolder<String> error) {
	try{		
		// keys2 echoes the incoming keys and is set before any check, so it is filled even when
		// the method then returns false.
		keys2.value=keys;		
		BigDecimal ownerid=(BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		SysUserPaHome sysUserPaHome=WaiterFactory.getWaiter(SysUserPaHome.class);
		if(!sysUserPaHome.validate(null,"SALES_AGREEMENT_ADD",Global.UNKNOWN_ID,error))
			throw new Exception(error.value);
		DeltaRecordSet inputMaster = ((DeltaRecordSet[])records)[0];
		DeltaRecordSet inputItem = ((DeltaRecordSet[])records)[1];
		DeltaRecordSet inputComp = ((DeltaRecordSet[])records)[2];
		DeltaRecordSet inputBank =  ((DeltaRecordSet[])records)[3];
		
		
	    PsAgreementHome vendeeHome = WaiterFactory.getWaiter(PsAgreementHome.class);
	    // New sets with the same formats receive copies of the rows, so the delegate works on
	    // copies; the caller's sets change only in the copy-back step after the delegate succeeds.
	    DeltaRecordSet[] inputRecords = new DeltaRecordSet[]{new DeltaRecordSet(inputMaster.getFormat()),new DeltaRecordSet(inputItem.getFormat()),new DeltaRecordSet(inputComp.getFormat()),new DeltaRecordSet(inputBank.getFormat())};
	    // state 1 = insert, 2 = update, 3 = delete
	    for (int i=0;i<inputMaster.recordCount();i++){
	    	if (inputMaster.getState(i)==1){
	    		Record rec = new Record(inputMaster.getFormat());
	    		rec.copyFrom(inputMaster.getNewRecord(i), null);
	    		inputRecords[0].append(i, 1, rec, null);
	    	}
	    }
	    
	    // Updates carry both the new and the old record, inserts and deletes carry only the new
	    // one with null as old, and rows in any other state are skipped; the loop index i is
	    // passed as append's first argument.
	    for (int i=0;i<inputItem.recordCount();i++){
	    	if (inputItem.getState(i)==1){
	    		Record rec = new Record(inputItem.getFormat());
	    		rec.copyFrom(inputItem.getNewRecord(i), null);
	    		inputRecords[1].append(i, 1, rec, null);
	    	}else if (inputItem.getState(i)==2){
	    		Record rec = new Record(inputItem.getFormat());
	    		Record oRec = new Record(inputItem.getFormat());
	    		rec.copyFrom(inputItem.getNewRecord(i), null);
	    		oRec.copyFrom(inputItem.getOldRecord(i), null);
	    		inputRecords[1].append(i, 2, rec,oRec);
	    	}else if (inputItem.getState(i)==3){
	    		Record rec = new Record(inputItem.getFormat());
	    		rec.copyFrom(inputItem.getNewRecord(i), null);
	    		inputRecords[1].append(i, 3, rec, null);
	    	}
	    }
	    
	    for (int i=0;i<inputComp.recordCount();i++){
	    	if (inputComp.getState(i)==1){
	    		Record rec = new Record(inputComp.getFormat());
	    		rec.copyFrom(inputComp.getNewRecord(i), null);
	    		inputRecords[2].append(i, 1, rec, null);
	    	}else if (inputComp.getState(i)==2){
	    		Record rec = new Record(inputComp.getFormat());
	    		Record oRec = new Record(inputComp.getFormat());
	    		rec.copyFrom(inputComp.getNewRecord(i), null);
	    		oRec.copyFrom(inputComp.getOldRecord(i), null);
	    		inputRecords[2].append(i, 2, rec,oRec);
	    	}else if (inputComp.getState(i)==3){
	    		Record rec = new Record(inputComp.getFormat());
	    		rec.copyFrom(inputComp.getNewRecord(i), null);
	    		inputRecords[2].append(i, 3, rec, null);
	    	}
	    }
	    
	    for (int i=0;i<inputBank.recordCount();i++){
	    	if (inputBank.getState(i)==1){
	    		Record rec = new Record(inputBank.getFormat());
	    		rec.copyFrom(inputBank.getNewRecord(i), null);
	    		inputRecords[3].append(i, 1, rec, null);
	    	}else if (inputBank.getState(i)==2){
	    		Record rec = new Record(inputBank.getFormat());
	    		Record oRec = new Record(inputBank.getFormat());
	    		rec.copyFrom(inputBank.getNewRecord(i), null);
	    		oRec.copyFrom(inputBank.getOldRecord(i), null);
	    		inputRecords[3].append(i, 2, rec,oRec);
	    	}else if (inputBank.getState(i)==3){
	    		Record rec = new Record(inputBank.getFormat());
	    		rec.copyFrom(inputBank.getNewRecord(i), null);
	    		inputRecords[3].append(i, 3, rec, null);
	    	}
	    }
	    
	    VariantHolder outputRecords = new VariantHolder();
	    outputRecords.value = new DeltaRecordSet[]{
	      new DeltaRecordSet(),new DeltaRecordSet(),new DeltaRecordSet(),new DeltaRecordSet()
	    };
	    // Delegate keys are {ownerid, keys[0], keys[1]}, so the session owner always leads the
	    // caller's two key parts.
	    Object[] outKeys = new Object[]{ownerid,((Object[])keys)[0],((Object[])keys)[1]};
	    VariantHolder out2Keys = new VariantHolder();	    
	    // Same passkey pattern as list: a passkey is granted for the delegated call and revoked
	    // afterwards only if it was not held on entry.
	    boolean fPassKey = sysUserPaHome.hasPasskey();
	    try {
	      sysUserPaHome.grantPasskey();
	      // A false return becomes IllogicException, so the catch block marks rollback and returns
	      // false with the delegate's error text.
	      if (!vendeeHome.add(outKeys,inputRecords,out2Keys,outputRecords,error))
	        throw new IllogicException(error.value);
	    } finally {
	      if (!fPassKey)
	        sysUserPaHome.revokePasskey();
	    }
	    DeltaRecordSet[] outputRec = new DeltaRecordSet[]{
	      new DeltaRecordSet(),new DeltaRecordSet(),new DeltaRecordSet(),new DeltaRecordSet()
	    };
	    // Copies returned row i of each set onto the caller's input row i, which relies on the
	    // delegate returning rows in the same order and count as the input set.
	    for (int i=0;i<((DeltaRecordSet[])outputRecords.value)[0].recordCount();i++) {
	      ((DeltaRecordSet[])outputRecords.value)[0].getNewRecord(i).copyTo(inputMaster.getNewRecord(i), null);
	    }
	    // saveToDeltaRecordSet fills outputRec[0] from the whole input set, including master rows
	    // that were not forwarded to the delegate.
	    RecordSetHelper.saveToDeltaRecordSet(inputMaster,outputRec[0]);
	    for (int i=0;i<((DeltaRecordSet[])outputRecords.value)[1].recordCount();i++) {
	      
	        ((DeltaRecordSet[])outputRecords.value)[1].getNewRecord(i).copyTo(inputItem.getNewRecord(i), null);
	    }
	    RecordSetHelper.saveToDeltaRecordSet(inputItem,outputRec[1]);
	    for (int i=0;i<((DeltaRecordSet[])outputRecords.value)[2].recordCount();i++) {
	      
	        ((DeltaRecordSet[])outputRecords.value)[2].getNewRecord(i).copyTo(inputComp.getNewRecord(i), null);
	    }
	    RecordSetHelper.saveToDeltaRecordSet(inputComp,outputRec[2]);
	    for (int i=0;i<((DeltaRecordSet[])outputRecords.value)[3].recordCount();i++) {
	      
	        ((DeltaRecordSet[])outputRecords.value)[3].getNewRecord(i).copyTo(inputBank.getNewRecord(i), null);
	    }
	    RecordSetHelper.saveToDeltaRecordSet(inputBank,outputRec[3]);
	    // records2 receives the four rebuilt sets in the same master, item, comp, bank order as
	    // the input.
	    records2.value = outputRec;	    
	    return true;	
	}
	catch(Exception e){
		// Any failure, including a refused permission or a false delegate return, formats the
		// message into error and calls TxUnit.setRollback before returning false.
		ExceptionFormat.format(e, error);
		TxUnit.setRollback();
		return false;
	}
}

/**
 * Follows the flow of add but checks SALES_AGREEMENT_MODIFY and calls the delegate's modify; dest
 * echoes keys and dest2 receives the four result sets.
 */
public boolean modify(Object keys, Object records, VariantHolder<Object> dest,
		VariantHolder<Object> dest2, VariantHolder<String> error) {
	try{		
		dest.value=keys;	
		BigDecimal ownerid=(BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		SysUserPaHome sysUserPaHome=WaiterFactory.getWaiter(SysUserPaHome.class);
		if(!sysUserPaHome.validate(null,"SALES_AGREEMENT_MODIFY",Global.UNKNOWN_ID,error))
			throw new Exception(error.value);
		DeltaRecordSet inputMaster = ((DeltaRecordSet[])records)[0];
		DeltaRecordSet inputItem = ((DeltaRecordSet[])records)[1];
		DeltaRecordSet inputComp = ((DeltaRecordSet[])records)[2];
		DeltaRecordSet inputBank =  ((DeltaRecordSet[])records)[3];
		
	    PsAgreementHome vendeeHome = WaiterFactory.getWaiter(PsAgreementHome.class);
	    // Delegate keys are {ownerid, keys[0], keys[1]}; keys must therefore be an Object[] with
	    // at least two entries.
	    Object[] outKeys = new Object[]{ownerid,((Object[])keys)[0],((Object[])keys)[1]};
	    
	    DeltaRecordSet[] inputRecords = new DeltaRecordSet[]{new DeltaRecordSet(inputMaster.getFormat()),new DeltaRecordSet(inputItem.getFormat()),new DeltaRecordSet(inputComp.getFormat()),new DeltaRecordSet(inputBank.getFormat())};
	    // state 1 = insert, 2 = update, 3 = delete
	    for (int i=0;i<inputMaster.recordCount();i++){
	    	// Only updated master rows (state 2) are forwarded, with both new and old records;
	    	// inserted or deleted master rows are not sent, while the other three sets pass in all
	    	// states.
	    	if (inputMaster.getState(i)==2){
	    		Record rec = new Record(inputMaster.getFormat());
	    		Record oRec = new Record(inputMaster.getFormat());
	    		rec.copyFrom(inputMaster.getNewRecord(i), null);
	    		oRec.copyFrom(inputMaster.getOldRecord(i), null);
	    		inputRecords[0].append(i, 2, rec, oRec);
	    	}
	    }
	    
	    for (int i=0;i<inputItem.recordCount();i++){
	    	if (inputItem.getState(i)==1){
	    		Record rec = new Record(inputItem.getFormat());
	    		rec.copyFrom(inputItem.getNewRecord(i), null);
	    		inputRecords[1].append(i, 1, rec, null);
	    	}else if (inputItem.getState(i)==2){
	    		Record rec = new Record(inputItem.getFormat());
	    		Record oRec = new Record(inputItem.getFormat());
	    		rec.copyFrom(inputItem.getNewRecord(i), null);
	    		oRec.copyFrom(inputItem.getOldRecord(i), null);
	    		inputRecords[1].append(i, 2, rec,oRec);
	    	}else if (inputItem.getState(i)==3){
	    		Record rec = new Record(inputItem.getFormat());
	    		rec.copyFrom(inputItem.getNewRecord(i), null);
	    		inputRecords[1].append(i, 3, rec, null);
	    	}
	    }
	    
	    for (int i=0;i<inputComp.recordCount();i++){
	    	if (inputComp.getState(i)==1){
	    		Record rec = new Record(inputComp.getFormat());
	    		rec.copyFrom(inputComp.getNewRecord(i), null);
	    		inputRecords[2].append(i, 1, rec, null);
	    	}else if (inputComp.getState(i)==2){
	    		Record rec = new Record(inputComp.getFormat());
	    		Record oRec = new Record(inputComp.getFormat());
	    		rec.copyFrom(inputComp.getNewRecord(i), null);
	    		oRec.copyFrom(inputComp.getOldRecord(i), null);
	    		inputRecords[2].append(i, 2, rec,oRec);
	    	}else if (inputComp.getState(i)==3){
	    		Record rec = new Record(inputComp.getFormat());
	    		rec.copyFrom(inputComp.getNewRecord(i), null);
	    		inputRecords[2].append(i, 3, rec, null);
	    	}
	    }
	    
	    for (int i=0;i<inputBank.recordCount();i++){
	    	if (inputBank.getState(i)==1){
	    		Record rec = new Record(inputBank.getFormat());
	    		rec.copyFrom(inputBank.getNewRecord(i), null);
	    		inputRecords[3].append(i, 1, rec, null);
	    	}else if (inputBank.getState(i)==2){
	    		Record rec = new Record(inputBank.getFormat());
	    		Record oRec = new Record(inputBank.getFormat());
	    		rec.copyFrom(inputBank.getNewRecord(i), null);
	    		oRec.copyFrom(inputBank.getOldRecord(i), null);
	    		inputRecords[3].append(i, 2, rec,oRec);
	    	}else if (inputBank.getState(i)==3){
	    		Record rec = new Record(inputBank.getFormat());
	    		rec.copyFrom(inputBank.getNewRecord(i), null);
	    		inputRecords[3].append(i, 3, rec, null);
	    	}
	    }
	    
	    VariantHolder outputRecords = new VariantHolder();
	    outputRecords.value = new DeltaRecordSet[]{
	      new DeltaRecordSet(),
	      new DeltaRecordSet(),
	      new DeltaRecordSet(),
	      new DeltaRecordSet()	      
	    };
	    
		VariantHolder out2Keys = new VariantHolder();
		// out2Keys is filled in advance with the same three values as outKeys, read back from
		// dest.value, which was just set to keys.
		out2Keys.value=new Object[]{ownerid,((Object[])dest.value)[0],((Object[])dest.value)[1]};
		
		// Passkey is granted only around the delegate call and revoked afterwards only if it was
		// not already held.
		boolean fPassKey = sysUserPaHome.hasPasskey();
	    try {
	      sysUserPaHome.grantPasskey();
	      if (!vendeeHome.modify(outKeys,inputRecords,out2Keys,outputRecords,error))
	        throw new IllogicException(error.value);
	    } finally {
	      if (!fPassKey)
	        sysUserPaHome.revokePasskey();
	    }
	    DeltaRecordSet[] outputRec = new DeltaRecordSet[]{
		      new DeltaRecordSet(),
		      new DeltaRecordSet(),
		      new DeltaRecordSet(),
		      new DeltaRecordSet()	      
		    };
	    // Copy-back assumes returned row i lines up with input row i in each of the four sets, as
	    // in add.
	    for (int i=0;i<((DeltaRecordSet[])outputRecords.value)[0].recordCount();i++) {
	      
	        ((DeltaRecordSet[])outputRecords.value)[0].getNewRecord(i).copyTo(inputMaster.getNewRecord(i), null);
	    }
	    // Each rebuilt delta set comes from the whole updated input set, not only from the rows
	    // sent to the delegate.
	    RecordSetHelper.saveToDeltaRecordSet(inputMaster,outputRec[0]);
	    for (int i=0;i<((DeltaRecordSet[])outputRecords.value)[1].recordCount();i++) {
	      
	        ((DeltaRecordSet[])outputRecords.value)[1].getNewRecord(i).copyTo(inputItem.getNewRecord(i), null);
	    }
	    RecordSetHelper.saveToDeltaRecordSet(inputItem,outputRec[1]);
	    for (int i=0;i<((DeltaRecordSet[])outputRecords.value)[2].recordCount();i++) {
	      
	        ((DeltaRecordSet[])outputRecords.value)[2].getNewRecord(i).copyTo(inputComp.getNewRecord(i), null);
	    }
	    RecordSetHelper.saveToDeltaRecordSet(inputComp,outputRec[2]);
	    for (int i=0;i<((DeltaRecordSet[])outputRecords.value)[3].recordCount();i++) {
	      
	        ((DeltaRecordSet[])outputRecords.value)[3].getNewRecord(i).copyTo(inputBank.getNewRecord(i), null);
	    }
	    RecordSetHelper.saveToDeltaRecordSet(inputBank,outputRec[3]);
	    // dest2 gets the four rebuilt sets in master, item, comp, bank order.
	    dest2.value = outputRec;	    
	    return true;	
	}
	catch(Exception e){
		// Failures are formatted into error and the transaction unit is marked for rollback before
		// returning false.
		ExceptionFormat.format(e, error);
		TxUnit.setRollback();
		return false;
	}
}

public boolean remove(Object keys, VariantHolder<String> error) {
	try{
		
		// keys must be an Object[] of {agreementId as BigDecimal, entityName as String}, the same
		// layout get expects.
		BigDecimal agreementId=(BigDecimal)((Object[])keys)[0];	
		String entityName=(String)((Object[])keys)[1];	
		BigDecimal ownerid=(BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		SysUserPaHome sysUserPaHome=WaiterFactory.getWaiter(SysUserPaHome.class);
		// Deletion needs SALES_AGREEMENT_DELETE; a refusal throws and reaches the catch block with
		// validate's message.
		if(!sysUserPaHome.validate(null,"SALES_AGREEMENT_DELETE",Global.UNKNOWN_ID,error))
			throw new Exception(error.value);
		boolean ret=false;
		boolean fPassKey=sysUserPaHome.hasPasskey();
		try{
			sysUserPaHome.grantPasskey();
			// ret keeps the delegate's result; a false return is not an exception, so the audit
			// below still runs and the method returns false without marking rollback.
			ret=WaiterFactory.getWaiter(PsAgreementHome.class).remove(new Object[]{ownerid,agreementId,entityName}, error);
		}finally{
			if(!fPassKey)
				sysUserPaHome.revokePasskey();
		}
		//audit log
		SysUnitOwnerHome sysUnitOwner=WaiterFactory.getWaiter(SysUnitOwnerHome.class);
		String vendorId=sysUnitOwner.getNumber(agreementId,ownerid);
		
		SysCodeHome sysCode=WaiterFactory.getWaiter(SysCodeHome.class);
		String name=sysCode.getCodeDescription("PS_ROLE",entityName);
		Object d=WaiterFactory.getSession().getContext().getTopic("OWNER_CODE");
		Object[] description=new Object[]{d,vendorId,name};
		
		SysAuditHome sysAudit=WaiterFactory.getWaiter(SysAuditHome.class);
		sysAudit.audit(null, "SALES_AGREEMENT_DELETE", description);
		// Returns the delegate's result, so the caller sees false if PsAgreementHome refused the
		// removal even though an audit entry was written.
		return ret;
	}catch(Exception e){
		// An exception from the audit steps also lands here, so a failed audit marks rollback even
		// after the delegate's removal returned.
		ExceptionFormat.format(e, error);
		TxUnit.setRollback();
		return false;
	}

}

}
