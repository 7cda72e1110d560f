/*
 * Reads, saves and splits the rows of table TFR_PSE that belong to one TFR document and to the
 * session's owner. list checks the feature switch and the view permission, then queries those
 * rows, joined to TFR, under the caller's filter. flush checks the edit permissions once per
 * change kind, writes a delta record set with TFR_NUM and VENDEE_ID as key values, and audits
 * deletions. split reads a rule from a system parameter and uses list to find the rows that share
 * a record's other keys. It requires their VDE_RTO to sum to one, rescales their VDE_VAL and
 * VDE_QTY, and saves them through flush. Each method reports failure by returning false with the
 * formatted error in message, and flush and split also mark the transaction for rollback.
 */
package com.jalratro.crosslink.purchase.fair.waiter;

import com.jalratro.crosslink.purchase.fair.homeintf.PurchaseFairExpectionHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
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
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class PurchaseFairExpectionWaiter implements PurchaseFairExpectionHome {

  /**
   * Selects the fourteen columns the client sees, and composeSql adds the WHERE part; the inner
   * join drops any TFR_PSE row that has no matching TFR row.
   */
  private final static String LIST_SQL =
      "SELECT A.PROD_CAT_ID, A.GENDER, A.SEASON, A.MKT_GRD,"
      + " A.VDR_KINDS, A.VDR_QTY, A.VDR_VAL, A.VDR_PRICE, A.VDR_RTO, A.VDE_KINDS,"
      + " A.VDE_QTY, A.VDE_VAL, A.VDE_PRICE, A.VDE_RTO FROM (TFR_PSE A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM))";
  /**
   * Loads the bundle named Res in this class's package once, when the class initialises, so a
   * missing bundle makes the class unusable.
   */
  private final static ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(
      PurchaseFairExpectionWaiter.class.getPackage().getName() + ".Res");

  /**
   * Fills the RecordSet the caller already placed in result.value with the matching rows and
   * returns true, or returns false with the error text in message.
   */
  public boolean list(String tfrNum, Object filter, VariantHolder<Object> result,
                      VariantHolder<String> message) throws RemoteException {
    try {
      AttributeJudger.checkEnabled("PURCHASE.FAIR");

      // A value of another type fails this cast and ends in the catch, so the method returns
      // false.
      RecordSet fieldRs = (RecordSet)result.value;

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Maps each field name a filter may use to its column under alias A, so that it does not
      // clash with columns of TFR in the join.
      Map columns = new HashMap();
      columns.put("PROD_CAT_ID", "A.PROD_CAT_ID");
      columns.put("GENDER", "A.GENDER");
      columns.put("SEASON", "A.SEASON");
      columns.put("MKT_GRD", "A.MKT_GRD");
      columns.put("VDR_KINDS", "A.VDR_KINDS");
      columns.put("VDR_QTY", "A.VDR_QTY");
      columns.put("VDR_VAL", "A.VDR_VAL");
      columns.put("VDR_PRICE", "A.VDR_PRICE");
      columns.put("VDR_RTO", "A.VDR_RTO");
      columns.put("VDE_KINDS", "A.VDE_KINDS");
      columns.put("VDE_QTY", "A.VDE_QTY");
      columns.put("VDE_VAL", "A.VDE_VAL");
      columns.put("VDE_PRICE", "A.VDE_PRICE");
      columns.put("VDE_RTO", "A.VDE_RTO");

      // The session owner both scopes the permission check and is bound as VENDEE_ID, so a caller
      // reads only its own owner's rows.
      BigDecimal ownerId;
      ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic(
          "OWNER_ID");

      SysUserPaHome ph = WaiterFactory.getWaiter(SysUserPaHome.
          class);
      // validate writes its refusal reason into message, and rethrowing it sends that text out
      // through the catch.
      if (!ph.validate(null, "PURCHASE_FAIR_EXPECTATION_VIEW", ownerId,
                       message)) {
        throw new Exception(message.value);
      }

      // The fixed vendee and document condition is combined with whatever the filter adds, and its
      // named parameters are bound only after composeSql has built the statement.
      ProvideHelper.composeSql(stmt, LIST_SQL,
                               "A.VENDEE_ID = :VENDEE_ID AND A.TFR_NUM = :TFR_NUM", "",
                               "", "",
                               filter, columns);

      stmt.setBigDecimal("VENDEE_ID", ownerId);
      stmt.setString("TFR_NUM", tfrNum);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), fieldRs);

      stmt.close();

      return true;
    }
    catch (Exception ex) {
      // Any failure, including a refused permission, is turned into message text; list does not
      // roll back because it only reads.
      ExceptionFormat.format(ex, message);
      return false;
    }
  }

  /**
   * records must be a DeltaRecordSet of changed rows for document tfrNum; on success resultRecords
   * receives a fresh copy of it.
   */
  public boolean flush(String tfrNum, Object records,
                       VariantHolder<Object> resultRecords, VariantHolder<String> message) throws RemoteException {

    try {

      boolean existAdd = false;
      boolean existModify = false;
      boolean existDelete = false;

      DeltaRecordSet deltaRecordSet = (DeltaRecordSet) records;

      SysUserPaHome ph = WaiterFactory.getWaiter(SysUserPaHome.
          class);

      // Each permission is checked at most once, on the first row in state 1, 2 or 3, so fifty
      // deleted rows cost one DELETE check; rows in any other state need no permission here.
      for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
        if (deltaRecordSet.getState(i) == 1) {
          if (!existAdd) {
            if (!ph.validate(null, "PURCHASE_FAIR_EXPECTATION_ADD",
                             Global.UNKNOWN_ID,
                             message)) {
              throw new Exception(message.value);
            }
            existAdd = true;
          }
        }

        if (deltaRecordSet.getState(i) == 2) {
          if (!existModify) {

            if (!ph.validate(null, "PURCHASE_FAIR_EXPECTATION_MODIFY",
                             Global.UNKNOWN_ID,
                             message)) {
              throw new Exception(message.value);
            }
            existModify = true;
          }
        }

        if (deltaRecordSet.getState(i) == 3) {
          if (!existDelete) {
            if (!ph.validate(null, "PURCHASE_FAIR_EXPECTATION_DELETE",
                             Global.UNKNOWN_ID,
                             message)) {
              throw new Exception(message.value);
            }
            existDelete = true;
          }
        }

        // Once all three kinds have been checked, later rows cannot cause another check, so the
        // scan stops early.
        if (existAdd && existModify && existDelete) {
          break;
        }

      }

      // Saves the delta into TFR_PSE on the transaction's connection, with no child tables.
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "TFR_PSE";
      rh.childTables = null;
      Map fk = new HashMap();
      // Supplies TFR_NUM from the argument and VENDEE_ID from the session, which ties the saved
      // rows to the same document and owner that list reads.
      fk.put("TFR_NUM", tfrNum);
      fk.put("VENDEE_ID", (BigDecimal) WaiterFactory.getSession().getContext().
             getTopic("OWNER_ID"));
      rh.foreignKeyValues = fk;

      rh.option = 1;
      rh.save((DeltaRecordSet) records);

      // The copy is taken after save has run and is handed back in resultRecords.
      DeltaRecordSet drec = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(deltaRecordSet, drec);
      resultRecords.value = drec;

     
      SysAuditHome sysAudit = WaiterFactory.getWaiter(
              SysAuditHome.class);
      // Auditing runs only after the save succeeded: one entry per row in state 3, with the
      // document number, the owner code and the four key fields.
      for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
          if (deltaRecordSet.getState(i) == 3) {
            sysAudit.audit(null,
                "PURCHASE_FAIR_EXPECTATION_DELETE",
                new Object[] {
                tfrNum,
                WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                deltaRecordSet.getNewRecord(i).getField("PROD_CAT_ID").getString(),
                deltaRecordSet.getNewRecord(i).getField("GENDER").getString(),
                deltaRecordSet.getNewRecord(i).getField("SEASON").getString(),
                deltaRecordSet.getNewRecord(i).getField("MKT_GRD").getString()
            });
          }
        }
     

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      // Marks the transaction for rollback before returning false, so a failed permission check,
      // save or audit reaches the caller only as false and a message.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Spreads the VDE_VAL of each row in records over its sibling rows; the first failure stops the
   * loop.
   */
  public boolean split(String tfrNum, Object records, VariantHolder<String> message) throws
      RemoteException {

    try {
      SysParameterHome sysParameter = WaiterFactory.
          getWaiter(SysParameterHome.class);
      // The parameter reads RULE=ATTR;ATTR, so GENDER=VDE_VAL gives the rule GENDER and the
      // attribute list [VDE_VAL]; a value with no '=' makes substring throw, which ends in the
      // catch.
      String sysSplitPara = sysParameter.getValue(
          "TRADE_FAIR_EXPECTATION_SPLIT_RULE");
      String splitRule = sysSplitPara.substring(0, sysSplitPara.indexOf("="));
      String splitAttr = sysSplitPara.substring(sysSplitPara.indexOf("=") + 1);
      List splitAttrLst = new ArrayList();

      // Nothing after '=' leaves the list empty, so no sibling is rescaled and nothing is saved.
      if (splitAttr.length() > 0) {
        String[] st = splitAttr.split(";");
        for (String s : st) {
          splitAttrLst.add(s);
        }
      }

      RecordSet recordSet = (RecordSet) records;

      for (int i = 0, icount = recordSet.recordCount(); i < icount; i++) {
            
        // The split field is set to "*" so that no equality condition is built for it below; the
        // other three keys are taken from the row.
        String PROD_CAT_ID = splitRule.equals("PROD_CAT_ID")?"*":recordSet.getRecord(i).getField("PROD_CAT_ID").getString();
        String GENDER = splitRule.equals("GENDER")?"*":recordSet.getRecord(i).getField("GENDER").getString();
        String SEASON = splitRule.equals("SEASON")?"*":recordSet.getRecord(i).getField("SEASON").getString();
        String MKT_GRD = splitRule.equals("MKT_GRD")?"*":recordSet.getRecord(i).getField("MKT_GRD").getString();
        BigDecimal VDE_VAL = recordSet.getRecord(i).getField("VDE_VAL").getNumber();

        // A zero value has nothing to spread, so the row skips the lookup and the ratio check
        // entirely.
        if (VDE_VAL.compareTo(BigDecimal.ZERO)==0){
           continue;
        }

        ConditionTree filter = new ConditionTree();
        ConditionJointNode rootNode =
          new ConditionJointNode("AND");
        filter.setRoot(rootNode);
        
        // The first condition excludes rows whose split field is "*", so only the detail siblings
        // are matched.
        ConditionLeafNode rootChildNode = new ConditionLeafNode(
            splitRule,
            RecordFieldFormat.STRING, "!=");

        rootChildNode.setString("*");
        filter.addChildLast(filter.getRoot(), rootChildNode);
        // A key whose value is "*" adds no condition; with rule GENDER and row C1,*,S1,G1 the
        // filter is GENDER != '*' AND PROD_CAT_ID = 'C1' AND SEASON = 'S1' AND MKT_GRD = 'G1'.
        if(!PROD_CAT_ID.equals("*")){
            rootChildNode = new ConditionLeafNode(
                 "PROD_CAT_ID",
                 RecordFieldFormat.STRING, "=");

             rootChildNode.setString(PROD_CAT_ID);
             filter.addChildLast(filter.getRoot(), rootChildNode);
        }
        if(!GENDER.equals("*")){
            rootChildNode = new ConditionLeafNode("GENDER",
                      RecordFieldFormat.STRING, "=");

             rootChildNode.setString(GENDER);
             filter.addChildLast(filter.getRoot(), rootChildNode);
        }
        if(!SEASON.equals("*")){
            rootChildNode = new ConditionLeafNode("SEASON",
                   RecordFieldFormat.STRING, "=");

             rootChildNode.setString(SEASON);
             filter.addChildLast(filter.getRoot(), rootChildNode);
        }
        if(!MKT_GRD.equals("*")){
            rootChildNode = new ConditionLeafNode("MKT_GRD",
                   RecordFieldFormat.STRING, "=");
             rootChildNode.setString(MKT_GRD);
             filter.addChildLast(filter.getRoot(), rootChildNode);
        }
        
        Map param = new HashMap();
        param.put("filter", filter);

        VariantHolder subList = new VariantHolder();
        subList.value = new TransientRecordSet();
        // Calling list through the factory applies its own feature and permission checks and
        // limits the siblings to the session owner.
        PurchaseFairExpectionHome ph = WaiterFactory.getWaiter(PurchaseFairExpectionHome.
            class);
        if (!ph.list(tfrNum, param, subList, message)) {
            throw new Exception(message.value);
        }

        RecordSet sub_rs = (RecordSet)subList.value;

        // The ratios must total exactly one; compareTo ignores scale, so 1.00 passes while 0.99
        // fails, and so does a lookup that finds no sibling, since it sums to zero.
        BigDecimal ratio = BigDecimal.ZERO;
        for (int ii = 0, iicount = sub_rs.recordCount(); ii < iicount; ii++) {
            ratio = ratio.add(sub_rs.getRecord(ii).getField("VDE_RTO").getNumber());
        }

        if (ratio.compareTo(BigDecimal.ONE)!=0){
            throw new IllogicException(RESOURCE_BUNDLE.getString("MSG_INCOMPLETE_RATIO"));
        }
        
        boolean modify = false;

        // Siblings with a zero ratio keep their values and do not count as modified.
        for (int ii = 0, iicount = sub_rs.recordCount(); ii < iicount; ii++) {
            ratio = sub_rs.getRecord(ii).getField("VDE_RTO").getNumber();

            if(ratio.compareTo(BigDecimal.ZERO)==0){
               continue;
            }

            // Only the attribute VDE_VAL triggers a change: VDE_VAL 1000 with ratio 0.4 gives 400,
            // and with VDE_PRICE 25, VDE_QTY becomes 16; a zero price leaves VDE_QTY unchanged.
            if (splitAttrLst.contains("VDE_VAL")){
               sub_rs.getRecord(ii).getField("VDE_VAL").setNumber(ratio.multiply(VDE_VAL));
               if (sub_rs.getRecord(ii).getField("VDE_PRICE").getNumber().compareTo(BigDecimal.ZERO)!=0){
                   // This divide rounds to DECIMAL64 precision, so a quotient with no exact decimal
                   // form, such as 100 / 3, is rounded rather than failing the split.
                   sub_rs.getRecord(ii).getField("VDE_QTY").setNumber(ratio.multiply(VDE_VAL).divide(sub_rs.getRecord(ii).getField("VDE_PRICE").getNumber(), MathContext.DECIMAL64));
               }
                modify = true;
                sub_rs.post();
            }
        }

        // The changed siblings are converted into a delta and saved through flush, which checks
        // the edit permissions again and audits any deletions.
        if (modify){
             DeltaRecordSet drs= new DeltaRecordSet(sub_rs.getFormat());
             RecordSetHelper.saveToDeltaRecordSet(sub_rs, drs);
              if(!ph.flush(tfrNum,  drs, new VariantHolder(), message)) {
             throw new Exception(message.value);
          }
        }
      
      }
      
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      // Marking rollback here also covers siblings that flush already saved for earlier records in
      // the same call.
      TxUnit.setRollback();
      return false;
    }

  }

}
