/*
 * Caches the full spec group list and the full spec detail list on the client, fetching each once
 * through an RMI stub of SpecGroup and reusing it until clear drops both. Each getter loads on
 * first use. The two lookups by group id search the cached sets: one returns a single master
 * record, the other builds a new set of copied detail records.
 */
package com.jalratro.crosslink.product.config.client;

import com.jalratro.crosslink.product.config.intf.SpecGroup;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.BufferPool;

import java.text.MessageFormat;

public class SpecGroupHelper {
  
  /**
   * Each set is fetched only while it is null, so a failed detail fetch leaves an already loaded
   * master set in place; the lock is shared with clear.
   */
  public static synchronized void load(){
    if (masterRecordSet == null){
      SpecGroup specGroup=new RMIProxy(
          Consumer.getDefaultConsumer().getSession()).newStub(
          SpecGroup.class);
      VariantHolder dataHolder = new VariantHolder();
      dataHolder.value = new TransientRecordSet();
      VariantHolder exceptionHolder = new VariantHolder();
      try {
        // A false return means failure, with the message in exceptionHolder; both this and any
        // thrown exception become a RuntimeException that carries only the message, and the cache
        // stays null, so the next call tries again.
        if (!specGroup.list(null, dataHolder, exceptionHolder)) {
          throw new Exception((String) exceptionHolder.value);
        }
        
      } catch (Exception e) {
        throw new RuntimeException(e.getMessage());
      }
      masterRecordSet=(RecordSet)dataHolder.value;
    }
    if (detailRecordSet == null){
      SpecGroup specGroup=new RMIProxy(
          Consumer.getDefaultConsumer().getSession()).newStub(
          SpecGroup.class);
      VariantHolder dataHolder = new VariantHolder();
      dataHolder.value = new TransientRecordSet();
      VariantHolder exceptionHolder = new VariantHolder();
      try {
        if (!specGroup.listDetail(null, dataHolder, exceptionHolder)) {
          throw new Exception((String) exceptionHolder.value);
        }
        
      } catch (Exception e) {
        throw new RuntimeException(e.getMessage());
      }
      detailRecordSet=(RecordSet)dataHolder.value;
    }

  }
  
  static {
    // Hands BufferPool this class and the name of clear, the method that drops both cached sets.
    BufferPool.register(SpecGroupHelper.class, "clear");
  }

  public synchronized static void clear() {
    masterRecordSet = null;
    detailRecordSet = null;
  }
  
  public static RecordSet getRecordSet(){
    if (masterRecordSet==null){
      load();
    }
    return masterRecordSet;
  }
  
  public static Record getByGroupId(String groupId){
    if (masterRecordSet==null){
      load();
    }
    // A negative index means no record matched, which ends in an exception whose message is
    // formatted from MSG_UNKNOWN_OBJECT with the id caption and the id.
    int index=masterRecordSet.locate(0, "SPEC_GRP_ID", groupId, 0);
    if (index>=0){
      return masterRecordSet.getRecord(index);
    }
    throw new RuntimeException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),DataModel.getDefault().getCaption("SPEC_GRP.SPEC_GRP_ID"),groupId));
  }
  public static RecordSet getDetailRecordSet(){
    if (detailRecordSet==null){
      load();
    }
    return detailRecordSet;
 }
  public static RecordSet getDetailRecordSetByGroupId(String groupId){
    if (detailRecordSet==null){
      load();
    }
    // The result shares the cached set's format but is a new set, and each matching record is
    // appended as a clone. No match gives an empty set, and a null groupId matches nothing because
    // equals(null) is false.
    RecordSet recordSet=new RecordSet(detailRecordSet.getFormat());
 
    for(int i=0;i<detailRecordSet.recordCount();i++){
      Record record=detailRecordSet.getRecord(i);      
      if (record.getField("SPEC_GRP_ID").getString().equals(groupId)){
        recordSet.append((Record)record.clone());
      }
    }
    return recordSet; 
 }
    
 private static RecordSet masterRecordSet = null;
  private static RecordSet detailRecordSet = null;

}
