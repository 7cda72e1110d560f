/*
 * Serves purchase agreement requests for the session owner by forwarding each one to
 * PsAgreementHome. Incoming two-part keys of role id and role code become three-part keys with the
 * OWNER_ID session topic in the middle, and listing gets a VENDEE_ID bound set to that owner.
 * Methods that validate call SysUserPaHome.validate with a function code first, then grant a
 * passkey around the forwarded call and afterwards revoke it only if it was not held before.
 * Failures are formatted into the message holder, and add, modify and remove also mark the
 * transaction unit for rollback; get instead rethrows as RemoteException.
 */
package com.jalratro.crosslink.purchase.document.waiter;

import com.jalratro.crosslink.partner.document.homeintf.PsAgreementHome;
import com.jalratro.crosslink.purchase.document.homeintf.PurchaseAgreementHome;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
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
 * Holds no fields: each call fetches its collaborators from WaiterFactory and reads the owner from
 * the session context, so no state carries over between calls.
 */
public class PurchaseAgreementWaiter implements PurchaseAgreementHome {
    public PurchaseAgreementWaiter() {
    }
   
    /**
     * Returns the PsAgreementHome structure unchanged, with no validate call or passkey; any
     * exception is formatted into message and reported as false.
     */
    @Override
    public boolean getStructure(VariantHolder<Object> structure, VariantHolder<String> message) {
      try{
          PsAgreementHome agreeHome=WaiterFactory.getWaiter(PsAgreementHome.class);
          
          return agreeHome.getStructure(structure, message);
      }catch (Exception e) {
          ExceptionFormat.format(e, message);
        return false;
    }
    }

    @Override
    public boolean get(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws
            RemoteException {
        try{
            // The key must be an Object array with a BigDecimal role id at index 0 and a String
            // role code at index 1; any other shape fails the cast and surfaces as a
            // RemoteException.
            BigDecimal roleId=(BigDecimal)((Object[])key)[0];
            String roleCode=(String)((Object[])key)[1];
            // The owner id comes from the session context and not from the key, so the forwarded
            // key always carries the current session owner.
            BigDecimal ownerId=(BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            PsAgreementHome agreeHome=WaiterFactory.getWaiter(PsAgreementHome.class);    
           
            // The owner is inserted between role id and role code; for example, key {7, "S"} with
            // owner 100 becomes {7, 100, "S"}.
            return agreeHome.get(new Object[]{roleId,ownerId,roleCode},result,message);          
        }catch (Exception e) {
            // Unlike the other methods, get does not return false on error; it wraps the formatted
            // exception text in a RemoteException.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    @Override
    public boolean list(Object param, VariantHolder<Object> result, VariantHolder<String> message) {
        try{
          BigDecimal ownerId=(BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
          // Validate function
          SysUserPaHome supHome = WaiterFactory.getWaiter(SysUserPaHome.
              class);
          // Checks the view function code first. On failure, whatever message.value holds at that
          // point becomes the exception text, which the outer catch formats back into message.
          if (!supHome.validate(null,
                                "PURCHASE_AGREEMENT_VIEW",
                                Global.UNKNOWN_ID,
                                message)) {
              throw new Exception(message.value);
          }
          
          // param must be a HashMap, and it is changed in place: the caller's map leaves holding
          // the bound entry, and any earlier bound value is replaced by put.
          HashMap paramMap=(HashMap)param;
          ConditionTree bound=new ConditionTree();
          HashMap fields = new HashMap();
          // The bound is an AND root with a single leaf, VENDEE_ID = owner id, which limits the
          // forwarded listing to agreements whose vendee is the session owner.
          ConditionJointNode joinAnd = new ConditionJointNode("AND");
          bound.setRoot(joinAnd);
          ConditionLeafNode tppCodition = new ConditionLeafNode("VENDEE_ID", RecordFieldFormat.NUMBER, "=");
          tppCodition.setNumber(ownerId);
          bound.addChildLast(bound.getRoot(), tppCodition);
          
          paramMap.put("bound",bound);
          
          // Records whether a passkey was already held before granting one, so the finally block
          // revokes only a passkey this method granted and leaves an outer caller's passkey in
          // place.
          boolean hasPasskey = supHome.hasPasskey();
          try {
              // Grant passkey
              supHome.grantPasskey();
          

               //List record set
               PsAgreementHome agreeHome = WaiterFactory.getWaiter(
                PsAgreementHome.class);
               
                // Returning from inside try still runs the finally block, so the passkey is
                // revoked before the result reaches the caller.
                return agreeHome.list(param,result,message);
               
              } finally {
                  if (!hasPasskey) {
                  // Revoke passkey
                  supHome.revokePasskey();
                }
              }    
              
        }catch (Exception e) {
            // Validation failure, a bad param cast and delegate exceptions all end here as false
            // with a formatted message; list does not mark rollback.
            ExceptionFormat.format(e, message);
        return false;
    }
    }

    @Override
    public boolean getByVendee(BigDecimal vendee_Id, VariantHolder<Object> result,
                               VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
                getTopic("OWNER_ID");
            PsAgreementHome agreeHome=WaiterFactory.getWaiter(PsAgreementHome.class); 
            // Forwards the session owner as the first argument and the given vendee id as the
            // second; no validate call or passkey is used here.
            return agreeHome.getByVendee(ownerId, vendee_Id, result, message);
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    /**
     * Builds filtered copies of four delta sets, forwards them with the three-part key, then
     * copies the returned rows back into the input sets and saves those as output.
     */
    @Override
    public boolean add(Object key, Object input, VariantHolder<Object> outputKey,
                       VariantHolder<Object> output, VariantHolder<String> message) {
       try{
           // Set before any check, so outputKey holds the caller's key even when add later fails
           // and returns false.
           outputKey.value=key;//return old primary key value
           BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
           
           SysUserPaHome supHome = WaiterFactory.getWaiter(SysUserPaHome.class);
           // Uses the add function code; a failed check skips all copying and the delegate call.
           if(!supHome.validate(null,"PURCHASE_AGREEMENT_ADD",Global.UNKNOWN_ID,message)){
              throw new Exception(message.value);    
           }
           
           // input must be a DeltaRecordSet array of at least four sets in this order:
           // customerAddrs, shipMethod, bulletin, productWhs. modify expects a different order.
           DeltaRecordSet customerAddrs=((DeltaRecordSet[])input)[0];
           DeltaRecordSet shipMethod=((DeltaRecordSet[])input)[1];
           DeltaRecordSet bulletin=((DeltaRecordSet[])input)[2];
           DeltaRecordSet productWhs= ( (DeltaRecordSet[]) input)[3];
           
           PsAgreementHome agreeHome =
                 WaiterFactory.getWaiter(
              PsAgreementHome.class);
           
           // Fresh sets built with each input's format receive only the rows chosen below, so the
           // delegate sees no rows in other states.
           DeltaRecordSet[] inputParam=new DeltaRecordSet[]{new DeltaRecordSet(customerAddrs.
                   getFormat()), new DeltaRecordSet(shipMethod.getFormat()),new DeltaRecordSet(bulletin.getFormat()),new DeltaRecordSet(productWhs.getFormat())};
           
           
         // For customerAddrs only state 1 rows are passed on; rows in states 2 and 3 are not,
         // unlike the other three sets.
         for(int i=0;i<customerAddrs.recordCount();i++){
             if(customerAddrs.getState(i)==1){
                // Each row is copied into a new Record before appending, with i kept as its
                // position, so the delegate gets separate Record objects rather than the input's.
                Record newRecord = new Record(customerAddrs.getFormat());
                newRecord.copyFrom(customerAddrs.getNewRecord(i), null);
                inputParam[0].append(i, 1, newRecord, null);
               }
         }
         
         // States 1 and 3 carry only the new record, while state 2 also carries the old record so
         // both images reach the delegate; rows in any other state are skipped.
         for(int i=0;i<shipMethod.recordCount();i++){
           if(shipMethod.getState(i)==1){
              Record newRecord = new Record(shipMethod.getFormat());
              newRecord.copyFrom(shipMethod.getNewRecord(i), null);
              inputParam[1].append(i, 1, newRecord, null);
             }else if(shipMethod.getState(i) == 2){
                 Record newRecord = new Record(shipMethod.getFormat());
                 Record oldRecord = new Record(shipMethod.getFormat());
                 newRecord.copyFrom(shipMethod.getNewRecord(i), null);
                 oldRecord.copyFrom(shipMethod.getOldRecord(i), null);
                 inputParam[1].append(i, 2, newRecord, oldRecord);
            } else if(shipMethod.getState(i) == 3){
                 Record newRecord = new Record(shipMethod.getFormat());
                 newRecord.copyFrom(shipMethod.getNewRecord(i), null);
                 inputParam[1].append(i, 3, newRecord, null);
            }
         }
        
         // Same state 1, 2 and 3 copying as shipMethod, into slot 2.
         for(int i=0;i<bulletin.recordCount();i++){
            if(bulletin.getState(i)==1){
               Record newRecord = new Record(bulletin.getFormat());
               newRecord.copyFrom(bulletin.getNewRecord(i), null);
               inputParam[2].append(i, 1, newRecord, null);
              }else if(bulletin.getState(i) == 2){
                  Record newRecord = new Record(bulletin.getFormat());
                  Record oldRecord = new Record(bulletin.getFormat());
                  newRecord.copyFrom(bulletin.getNewRecord(i), null);
                  oldRecord.copyFrom(bulletin.getOldRecord(i), null);
                  inputParam[2].append(i, 2, newRecord, oldRecord);
             } else if(bulletin.getState(i) == 3){
                  Record newRecord = new Record(bulletin.getFormat());
                  newRecord.copyFrom(bulletin.getNewRecord(i), null);
                  inputParam[2].append(i, 3, newRecord, null);
             }
          }
         
         // Same copying again for productWhs, into slot 3.
         for(int i=0;i<productWhs.recordCount();i++){
            if(productWhs.getState(i)==1){
               Record newRecord = new Record(productWhs.getFormat());
               newRecord.copyFrom(productWhs.getNewRecord(i), null);
               inputParam[3].append(i, 1, newRecord, null);
              }else if(productWhs.getState(i) == 2){
                  Record newRecord = new Record(productWhs.getFormat());
                  Record oldRecord = new Record(productWhs.getFormat());
                  newRecord.copyFrom(productWhs.getNewRecord(i), null);
                  oldRecord.copyFrom(productWhs.getOldRecord(i), null);
                  inputParam[3].append(i, 2, newRecord, oldRecord);
             } else if(productWhs.getState(i) == 3){
                  Record newRecord = new Record(productWhs.getFormat());
                  newRecord.copyFrom(productWhs.getNewRecord(i), null);
                  inputParam[3].append(i, 3, newRecord, null);
             }
          }
         
         // Raw holder pre-filled with four empty sets, one per input slot, for the delegate to
         // fill with its returned rows.
         VariantHolder resultParam=new VariantHolder();
         resultParam.value=new DeltaRecordSet[] {
                          new DeltaRecordSet(), new DeltaRecordSet()
                          ,new DeltaRecordSet(),new DeltaRecordSet()};
         
         //Add AgreementInfo;
          Object[] inputKey = new Object[]{((Object[])key)[0],ownerId,((Object[])key)[1]};
          // The key passed below puts the owner id between key[0] and key[1], matching the layout
          // used by get and remove.
          VariantHolder newKey = new VariantHolder();
          // Same passkey pattern as list. A false result thrown inside try still runs the finally
          // revoke before the outer catch sets rollback.
          boolean hasPasskey = supHome.hasPasskey();
          try {
                    // Grant passkey
                    supHome.grantPasskey();
                    if (!agreeHome.add(inputKey,
                                       inputParam,
                                       newKey,
                                       resultParam,
                                       message)) {
                        // A false from the delegate becomes an IllogicException carrying its
                        // message, so it joins the single catch path that formats the message and
                        // sets rollback.
                        throw new IllogicException(message.value);
                    }
               
          } finally {
                    if (!hasPasskey) {
                        // Revoke passkey
                        supHome.revokePasskey();
                    }
                 }
          
          // Output sets start empty; saveToDeltaRecordSet fills each one from its input set once
          // the returned values are copied in.
          DeltaRecordSet[] result = new DeltaRecordSet[] {
              new DeltaRecordSet(), new DeltaRecordSet(),  new DeltaRecordSet(),new DeltaRecordSet()};
           
           int i=0;
           // Copy-back pairs rows by position: returned row i overwrites the new record of input
           // row i. With three input rows and two returned rows, rows 0 and 1 take the returned
           // values and row 2 keeps its own.
           for(i=0;i<((DeltaRecordSet[])resultParam.value)[0].recordCount();i++)
           {
               ((DeltaRecordSet[])resultParam.value)[0].getNewRecord(i).copyTo(customerAddrs.getNewRecord(i), null);                 
           }
           
           // Saves the updated customerAddrs into result[0], once, after its loop.
           RecordSetHelper.saveToDeltaRecordSet(customerAddrs, result[0]);
                      
            // Slots 1 and 2 index input directly instead of using the shipMethod and bulletin
            // locals, but these refer to the same sets.
            for(i=0;i<((DeltaRecordSet[])resultParam.value)[1].recordCount();i++)
             {                 
                 ((DeltaRecordSet[])resultParam.value)[1].getNewRecord(i).copyTo(((DeltaRecordSet[])input)[1].getNewRecord(i), null);
                 
             }
            
            RecordSetHelper.saveToDeltaRecordSet(((DeltaRecordSet[])input)[1], result[1]);
            
            for(i=0;i<((DeltaRecordSet[])resultParam.value)[2].recordCount();i++)
             {
                 
                 ((DeltaRecordSet[])resultParam.value)[2].getNewRecord(i).copyTo(((DeltaRecordSet[])input)[2].getNewRecord(i), null);
                 
             }
            
            RecordSetHelper.saveToDeltaRecordSet(((DeltaRecordSet[])input)[2], result[2]);
           
            
            for(i=0;i<((DeltaRecordSet[])resultParam.value)[3].recordCount();i++)
             {
                 
                 ((DeltaRecordSet[])resultParam.value)[3].getNewRecord(i).copyTo(productWhs.getNewRecord(i), null);
                 
             }
            
            // productWhs is saved into result[3] after its returned rows are copied in.
            RecordSetHelper.saveToDeltaRecordSet(productWhs, result[3]);
           
           // output receives four sets in add's input order, while outputKey still holds the
           // caller's original key.
           output.value=result;
           
           
       }catch (Exception e) {
            // Any failure, whether from casts, validation, the delegate or copy-back, is formatted
            // into message and marks the transaction unit for rollback.
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
       return false;
    }
       return true;
    }

    /**
     * Same flow as add, but for four sets led by purchaseInfo, forwarded to
     * PsAgreementHome.modify.
     */
    @Override
    public boolean modify(Object key, Object input, VariantHolder<Object> outputKey,
                          VariantHolder<Object> output, VariantHolder<String> message) {
       try{
           // As in add, outputKey keeps the caller's key, and below it is also the source of the
           // delegate's newKey.
           outputKey.value=key;//return old primary key value
           BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
           
           SysUserPaHome supHome = WaiterFactory.getWaiter(SysUserPaHome.class);
           // Uses the modify function code; a failed check ends in the catch with rollback set.
           if(!supHome.validate(null,"PURCHASE_AGREEMENT_MODIFY",Global.UNKNOWN_ID,message)){
              throw new Exception(message.value);    
           }
           
           // modify expects purchaseInfo first, then customerAddrs, shipMethod and bulletin, and
           // takes no productWhs set.
           DeltaRecordSet purchaseInfo=((DeltaRecordSet[])input)[0];
           DeltaRecordSet customerAddrs=((DeltaRecordSet[])input)[1];
           DeltaRecordSet shipMethod=((DeltaRecordSet[])input)[2];
           DeltaRecordSet bulletin=((DeltaRecordSet[])input)[3];
           
           PsAgreementHome agreeHome = WaiterFactory.getWaiter(PsAgreementHome.class);
           Object[] inputKey = new Object[]{((Object[])key)[0],ownerId,((Object[])key)[1]};
           DeltaRecordSet[] inputParam=new DeltaRecordSet[]{new DeltaRecordSet(purchaseInfo.
                                  getFormat()),new DeltaRecordSet(customerAddrs.getFormat()), 
                                  new DeltaRecordSet(shipMethod.getFormat()),new DeltaRecordSet(bulletin.getFormat())};
           
           // Only state 2 rows of purchaseInfo are passed, each with its new and old records; rows
           // in states 1 and 3 are not.
           for(int i=0;i<purchaseInfo.recordCount();i++){
              if(purchaseInfo.getState(i)==2){
                  Record newRecord = new Record(purchaseInfo.getFormat());
                  Record oldRecord = new Record(purchaseInfo.getFormat());
                  newRecord.copyFrom(purchaseInfo.getNewRecord(i), null);
                  oldRecord.copyFrom(purchaseInfo.getOldRecord(i), null);
                  inputParam[0].append(i, 2, newRecord, oldRecord);
              }
            }
           // Here customerAddrs passes states 1, 2 and 3, while add passes only state 1.
           for(int i=0;i<customerAddrs.recordCount();i++){
                 if(customerAddrs.getState(i)==1){
                    Record newRecord = new Record(customerAddrs.getFormat());
                    newRecord.copyFrom(customerAddrs.getNewRecord(i), null);
                    inputParam[1].append(i, 1, newRecord, null);
                   }else if(customerAddrs.getState(i) == 2){
                      Record newRecord = new Record(customerAddrs.getFormat());
                      Record oldRecord = new Record(customerAddrs.getFormat());
                      newRecord.copyFrom(customerAddrs.getNewRecord(i), null);
                      oldRecord.copyFrom(customerAddrs.getOldRecord(i), null);
                      inputParam[1].append(i, 2, newRecord, oldRecord);
                } else if(customerAddrs.getState(i) == 3){
                     Record newRecord = new Record(customerAddrs.getFormat());
                     newRecord.copyFrom(customerAddrs.getNewRecord(i), null);
                     inputParam[1].append(i, 3, newRecord, null);
                 }
             }
            
             // shipMethod and bulletin follow the same three-state copying, into slots 2 and 3.
             for(int i=0;i<shipMethod.recordCount();i++){
               if(shipMethod.getState(i)==1){
                  Record newRecord = new Record(shipMethod.getFormat());
                  newRecord.copyFrom(shipMethod.getNewRecord(i), null);
                  inputParam[2].append(i, 1, newRecord, null);
                 }else if(shipMethod.getState(i) == 2){
                     Record newRecord = new Record(shipMethod.getFormat());
                     Record oldRecord = new Record(shipMethod.getFormat());
                     newRecord.copyFrom(shipMethod.getNewRecord(i), null);
                     oldRecord.copyFrom(shipMethod.getOldRecord(i), null);
                     inputParam[2].append(i, 2, newRecord, oldRecord);
                } else if(shipMethod.getState(i) == 3){
                     Record newRecord = new Record(shipMethod.getFormat());
                     newRecord.copyFrom(shipMethod.getNewRecord(i), null);
                     inputParam[2].append(i, 3, newRecord, null);
                }
             }
            
             for(int i=0;i<bulletin.recordCount();i++){
                if(bulletin.getState(i)==1){
                   Record newRecord = new Record(bulletin.getFormat());
                   newRecord.copyFrom(bulletin.getNewRecord(i), null);
                   inputParam[3].append(i, 1, newRecord, null);
                  }else if(bulletin.getState(i) == 2){
                      Record newRecord = new Record(bulletin.getFormat());
                      Record oldRecord = new Record(bulletin.getFormat());
                      newRecord.copyFrom(bulletin.getNewRecord(i), null);
                      oldRecord.copyFrom(bulletin.getOldRecord(i), null);
                      inputParam[3].append(i, 2, newRecord, oldRecord);
                 } else if(bulletin.getState(i) == 3){
                      Record newRecord = new Record(bulletin.getFormat());
                      newRecord.copyFrom(bulletin.getNewRecord(i), null);
                      inputParam[3].append(i, 3, newRecord, null);
                 }
              }
             
             VariantHolder resultParam=new VariantHolder();
             // One result slot per input set; the copy-back below reads indexes 0 to 3.
             resultParam.value=new DeltaRecordSet[]{new DeltaRecordSet(),new DeltaRecordSet(),new DeltaRecordSet(),new DeltaRecordSet()};
             
             //Modify AgreementInfo;
                VariantHolder newKey=new VariantHolder();
                // newKey is built from outputKey, which equals key, so it matches inputKey; for
                // example, key {7, "S"} with owner 100 gives {7, 100, "S"} for both.
                newKey.value= new Object[]{((Object[])outputKey.value)[0],ownerId,((Object[])outputKey.value)[1]};
              // Same passkey pattern as add, and a false result becomes an IllogicException after
              // the finally revoke runs.
              boolean hasPasskey = supHome.hasPasskey();
              try {
                        // Grant passkey
                        supHome.grantPasskey();
                        if (!agreeHome.modify(inputKey,
                                              inputParam,
                                              newKey,
                                              resultParam,
                                              message)) {
                            throw new IllogicException(message.value);
                        }
                   
              } finally {
                        if (!hasPasskey) {
                            // Revoke passkey
                            supHome.revokePasskey();
                        }
                     }
              
              DeltaRecordSet[] result = new DeltaRecordSet[] {
                  new DeltaRecordSet(), new DeltaRecordSet(),  new DeltaRecordSet(),new DeltaRecordSet()};
               
               int i=0;
               // Here saveToDeltaRecordSet runs inside the loop, once per returned row. When the
               // delegate returns no purchaseInfo rows it never runs, and result[0] stays the
               // empty set created above.
               for(i=0;i<((DeltaRecordSet[])resultParam.value)[0].recordCount();i++)
               {
                   ((DeltaRecordSet[])resultParam.value)[0].getNewRecord(i).copyTo(purchaseInfo.getNewRecord(i), null);
                   RecordSetHelper.saveToDeltaRecordSet(purchaseInfo, result[0]);
               }
                 
                
                // The remaining three slots copy returned rows by position, then save once after
                // each loop, as in add.
                for(i=0;i<((DeltaRecordSet[])resultParam.value)[1].recordCount();i++)
                 {
                     
                     ((DeltaRecordSet[])resultParam.value)[1].getNewRecord(i).copyTo(customerAddrs.getNewRecord(i), null);
                     
                 }
                
                RecordSetHelper.saveToDeltaRecordSet(customerAddrs, result[1]);
             
               
               for(i=0;i<((DeltaRecordSet[])resultParam.value)[2].recordCount();i++)
                {
                    
                    ((DeltaRecordSet[])resultParam.value)[2].getNewRecord(i).copyTo(shipMethod.getNewRecord(i), null);
                    
                }
               
               RecordSetHelper.saveToDeltaRecordSet(shipMethod, result[2]);
              
               
               for(i=0;i<((DeltaRecordSet[])resultParam.value)[3].recordCount();i++)
                {
                    
                    ((DeltaRecordSet[])resultParam.value)[3].getNewRecord(i).copyTo(bulletin.getNewRecord(i), null);
                    
                }
               
               RecordSetHelper.saveToDeltaRecordSet(bulletin, result[3]);
              
               
               // output holds four sets in modify's input order, so slot 0 is purchaseInfo rather
               // than customerAddrs as in add.
               output.value=result;
           
       }catch (Exception e) {
            // Same rollback-and-false path as add, covering validation, the delegate and copy-back
            // failures.
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
       return false;
    }
       return true;
    }

    /**
     * Removes through PsAgreementHome, then writes an audit entry; both steps share one rollback
     * path.
     */
    @Override
    public boolean remove(Object key, VariantHolder<String> message) {
       try{
           // The key layout is the same as in get: a BigDecimal role id, then a String role code.
           BigDecimal roleId=(BigDecimal)((Object[])key)[0];
           String roleCode=(String)((Object[])key)[1];
           BigDecimal ownerId=(BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
           
           SysUserPaHome supHome = WaiterFactory.getWaiter(SysUserPaHome.class);
           // Uses the delete function code, which is also the audit event name used further down.
           if(!supHome.validate(null,"PURCHASE_AGREEMENT_DELETE",Global.UNKNOWN_ID,message)){
              throw new Exception(message.value);    
           }
           
           // The passkey covers only the delegate remove; it is revoked before the audit lookups
           // below run.
           boolean hasPasskey = supHome.hasPasskey();
           try {
                  // Grant passkey
                  supHome.grantPasskey();
                  PsAgreementHome agreeHome=WaiterFactory.getWaiter(PsAgreementHome.class); 
                  // A false result is turned into an exception, so the audit step is skipped and
                  // rollback is set.
                  if (!agreeHome.remove(new Object[]{roleId,ownerId,roleCode}, message)) {
                      throw new Exception(message.value);
                  }
           
            } finally {
                    // Revoke passkey
                    if (!hasPasskey) {
                      supHome.revokePasskey();
                    }
            }
             //Generate Audit Log
           String purchaserCode = WaiterFactory.getWaiter(
                   SysUnitOwnerHome.class).getNumber(roleId, ownerId);
           // The role code is turned into its description from the PS_ROLE code set; the line
           // above looks up a number by role id and owner id.
           String salerCode = WaiterFactory.getWaiter(
                   SysCodeHome.class).getCodeDescription("PS_ROLE", roleCode);
           // Log parameters are, in order, the session OWNER_CODE topic, the number looked up for
           // role and owner, and the role code description.
           Object[] logParams = new Object[] {
                     WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                     purchaserCode,salerCode
           };
           // The audit runs only after a successful remove. If it or a lookup throws, the catch
           // sets rollback and returns false even though the delegate reported success.
           WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "PURCHASE_AGREEMENT_DELETE", logParams);
           
        }catch (Exception e) {
             ExceptionFormat.format(e, message);
             TxUnit.setRollback();
       
        return false;
      }
       return true;
    }

   
    
    
}
