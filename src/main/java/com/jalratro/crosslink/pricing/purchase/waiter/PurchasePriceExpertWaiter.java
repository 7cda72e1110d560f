/*
 * Clones a source vendor's current purchase price entries into new pricing notes for a set of
 * target vendors, one note per price type. It checks the clone permission, finds the types to copy
 * and fills the header, line and vendor record sets supplied by the pricing note waiter. Each note
 * is added under a temporary passkey and then moved forward to the requested progress. Any failure
 * is written to message and rolls the transaction back.
 */
package com.jalratro.crosslink.pricing.purchase.waiter;

import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceExpertHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePricingNoteHome;
import com.jalratro.crosslink.pricing.purchase.types.PpnProgress;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PurchasePriceExpertWaiter implements PurchasePriceExpertHome {

	/**
	 * ruleProperty must hold PROGRESS. A null or empty XP_TYPE means every type still current for
	 * venderId. If no type is found, no note is added and true is returned.
	 */
	public boolean clonePriceList(BigDecimal masterId, BigDecimal venderId, BigDecimal[] defWarehIds,
            HashMap<String, Object> ruleProperty, VariantHolder<String[]> idNumber, VariantHolder<String> message)
            throws RemoteException {
	
		try {
			BigDecimal owenrId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			
			String xpType = (String)ruleProperty.get("XP_TYPE");
			String rsvUnit = (String)ruleProperty.get("RSV_UNIT");
			String prcRsn = (String)ruleProperty.get("PRC_RSN");
			Date effDate = (Date)ruleProperty.get("EFF_DATE");
			Date expdDate = (Date)ruleProperty.get("EXPD_DATE");
			String progress = (String)ruleProperty.get("PROGRESS");
		    
		    NamedStatement statement = new NamedStatement(TxUnit.getConnection());
		    	    
		    SysUserPaHome sysUserWaiter = WaiterFactory.getWaiter(SysUserPaHome.class);
		    // A refused PURCHASE_PRICE_CLONE check for the session owner aborts the call before
		    // anything is read.
		    if(!sysUserWaiter.validate(null, "PURCHASE_PRICE_CLONE", owenrId, message))
		    	throw new Exception(message.value);
			   
			Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
			Set xpTypes = new HashSet();
		    // Without a type, the set gathers each distinct XP_TYPE of the source vendor whose
		    // entry has no expiry or expires after today. The set drops duplicates.
		    if(null == xpType || xpType.length() == 0) {
		    	// Today is written into the SQL text as a yyyyMMdd literal; only the vendor id is
		    	// bound.
		    	statement.prepare("SELECT DISTINCT A.XP_TYPE FROM XPL A WHERE A.VENDER_ID = :VENDER_ID" +
		    			" AND (A.EXPD_DATE IS NULL OR A.EXPD_DATE > $STRTODATE$('" + new SimpleDateFormat("yyyyMMdd").format(now) + "'))");
		    	statement.setBigDecimal("VENDER_ID", venderId);
		    	ResultSet rs = statement.executeQuery();
		    	while(rs.next()) {
		    		xpTypes.add(rs.getString("XP_TYPE"));
		    	}
		    	rs.close();
		    } else {
		    	xpTypes.add(xpType);
		    }
		    
		    PurchasePricingNoteHome homeWaiter = WaiterFactory.getWaiter(PurchasePricingNoteHome.class);
		    VariantHolder _structure = new VariantHolder();
		    // getStructure fills these empty sets with the note layout: index 0 is the header, 1
		    // the lines and 2 the vendors. The deltas use the same order.
		    _structure.value = new TransientRecordSet[] {
		                                                      new TransientRecordSet(),
		                                                      new TransientRecordSet(),
		                                                      new TransientRecordSet()
		                                                 };
		    if (!homeWaiter.getStructure(_structure, message))
		    	throw new Exception(message.value);
		    RecordSet typeRs = ((RecordSet[]) _structure.value)[0];
		    RecordSet lineRs = ((RecordSet[]) _structure.value)[1];
		    RecordSet venderRs = ((RecordSet[]) _structure.value)[2];
		    
		    // Each id becomes a target VENDER_ID row. These rows are added once and kept for every
		    // type, so each note lists all targets. For example, two types and three ids give two
		    // notes with three vendor rows each.
		    for(int i = 0; i < defWarehIds.length; i++) {	    	
		    	Record venderRecord = venderRs.append();
		    	venderRecord.getField("VENDER_ID").setNumber(defWarehIds[i]);
		    	venderRecord.post();
	    	}
		    
		    Iterator it = xpTypes.iterator();
		    while(it.hasNext()) {
		    	String type = (String) it.next();
		    	Record typeRecord = typeRs.append();
			    typeRecord.getField("XP_TYPE").setString(type);
			    // Each header gets price scope "U" and the caller's unit, reason and validity
			    // dates.
			    typeRecord.getField("PRC_SCP").setString("U");
			    typeRecord.getField("RSV_UNIT").setString(rsvUnit);
			    typeRecord.getField("PRC_RSN").setString(prcRsn);
			    typeRecord.getField("EFF_DATE").setDate(effDate);
			    typeRecord.getField("EXPD_DATE").setDate(expdDate);
			    typeRecord.post();
			    RecordSet rs = new RecordSet();	    
			    // Reads the same current entries as above, now limited to this type.
			    statement.prepare("SELECT A.PROD_CLS_ID, A.PRC_PLCY, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.SPEC_OFR" +
			    		" FROM XPL A WHERE A.VENDER_ID = :VENDER_ID AND A.XP_TYPE = :XP_TYPE" +
			    		" AND (A.EXPD_DATE IS NULL OR A.EXPD_DATE > $STRTODATE$('" + new SimpleDateFormat("yyyyMMdd").format(now) + "'))");
			    statement.setBigDecimal("VENDER_ID", venderId);
			    statement.setString("XP_TYPE", type);			    
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
				// Lines are added to lineRs, which is cleared after each type's note is created,
				// so each note contains only the lines of its own type.
				for(int i = 0; i < rs.recordCount(); i++) {
		    		Record lineRecord = lineRs.append();
		    		lineRecord.copyFrom(rs.getRecord(i), null);
		    		lineRecord.post();
		    	}
			    
			    DeltaRecordSet deltas[] = new DeltaRecordSet[3];
	            deltas[0] = new DeltaRecordSet();
	            deltas[1] = new DeltaRecordSet();
	            deltas[2] = new DeltaRecordSet();
	            RecordSetHelper.saveToDeltaRecordSet(typeRs, deltas[0]);
	            RecordSetHelper.saveToDeltaRecordSet(lineRs, deltas[1]);
	            RecordSetHelper.saveToDeltaRecordSet(venderRs, deltas[2]);
	            
	            VariantHolder _extra = new VariantHolder();
	            VariantHolder _key = new VariantHolder();
	            
	            boolean _passkey = false;
	            try {
	            	// The passkey is granted only around the note calls. It is revoked in finally
	            	// even when add or a later step throws.
	            	sysUserWaiter.grantPasskey();
	            		
	            	// On success, _key holds the new note's key, which the progress steps use.
	            	if (!homeWaiter.add(null, deltas, _key, _extra, message))
	            		throw new Exception(message.value);
	            	// The steps are replayed in order: CONFIRMED confirms; CHECKED confirms and
	            	// checks; EXECUTED also executes. PENDING or any other code stops after add.
	            	// Because || short-circuits, a failed step skips the rest and message keeps
	            	// its error. A null PROGRESS makes equals throw, and the catch handles it.
	            	if (progress.equals(PpnProgress.CONFIRMED) && !homeWaiter.confirm(_key.value, null, message))
	            		throw new Exception(message.value);
	            	if (progress.equals(PpnProgress.CHECKED) 
	            			&& (!homeWaiter.confirm(_key.value, null, message)
	            			|| !homeWaiter.check(_key.value, null, message))
	            	)
	            		throw new Exception(message.value);
	            	if (progress.equals(PpnProgress.EXECUTED) 
	            			&& (!homeWaiter.confirm(_key.value, null, message) 
	            			|| !homeWaiter.check(_key.value, null, message) 
	            			|| !homeWaiter.execute(_key.value, null, message))
	            	)
	            		throw new Exception(message.value);	            		
	            } finally {
	            	if (!_passkey)
	            		sysUserWaiter.revokePasskey();
	            }
	            
	            // The header and lines are cleared per type, so the next iteration appends a single
	            // new type record and only its own lines.
	            typeRs.clear();
	            lineRs.clear();
		    }
		    lineRs.clear();
		    venderRs.clear();
		    
		    statement.close();
		} catch (Exception e) {
	    	// The exception text goes into message and the whole transaction is marked for
	    	// rollback, including notes added for earlier types.
	    	ExceptionFormat.format(e, message);		    	
			TxUnit.setRollback();
	    	return false;
	    }
		
		return true;
	}

}
