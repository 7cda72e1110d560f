package com.jalratro.crosslink.purchase.application.waiter;

import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.purchase.application.homeintf.PurchaseApplicationHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class PurchaseApplicationWaiter implements PurchaseApplicationHome {

  public boolean add(Object supplement, Object recordSets, VariantHolder<Object> keys,
      VariantHolder<Object> supplementRecordSets, VariantHolder<String> errorMessage)
      throws RemoteException {
    try {
      DeltaRecordSet parentRecordSet = ((DeltaRecordSet[]) recordSets)[0];
      DeltaRecordSet childRecordSet = ((DeltaRecordSet[]) recordSets)[1];
      DeltaRecordSet childRecordSet_1 = ((DeltaRecordSet[]) recordSets)[2];
      // Only a single new record (state 1) is accepted. The parent record drives both the PSX and
      // PUA rows.
      if (parentRecordSet.recordCount() != 1 || parentRecordSet.getState(0) != 1)
        throw new IllegalArgumentException();
      SysParameterHome sysParameterHome =
          (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
      String purchaseDataPrivilegeField = sysParameterHome
          .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
      BigDecimal venderId = parentRecordSet.getNewRecord(0).getField("VENDER_ID").getNumber();
      BigDecimal rcvWarehId = parentRecordSet.getNewRecord(0).getField("RCV_WAREH_ID").getNumber();
      // The owning unit is taken from the session, not from the submitted record.
      BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      SysUserPaHome sysUserPaHome =
          (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
      if (purchaseDataPrivilegeField.equals("VENDER")) {
        if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_ADD", venderId,
            errorMessage)) {
          throw new Exception(errorMessage.value);
        }
      } else if (purchaseDataPrivilegeField.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_ADD", rcvWarehId,
            errorMessage)) {
          throw new Exception(errorMessage.value);
        }
      } else if (purchaseDataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
        // Both privileges are required. Because of short-circuiting, the warehouse is not checked
        // once the vendor check fails, so the message comes from the vendor check.
        if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_ADD", venderId,
            errorMessage)
            || !sysUserPaHome.validate(null, "PURCHASE_APPLICATION_ADD", rcvWarehId,
                errorMessage))
          throw new Exception(errorMessage.value);
      } else {
        // Default policy: the user needs privilege on either the vendor or the receiving
        // warehouse. It throws only when both checks fail, and the message is then the one left by
        // the warehouse check.
        if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_ADD", venderId,
            errorMessage)
            && !sysUserPaHome.validate(null, "PURCHASE_APPLICATION_ADD", rcvWarehId,
                errorMessage))
          throw new Exception(errorMessage.value);
      }
      String lPsxNum = "";
      boolean psUniqued = BoolStr.getBoolean(sysParameterHome
          .getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));
      SysRefNumberHome sysRefNumberHome =
          (SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.class);
      // A PSX number is always drawn from the global sequence, even if a supplied number replaces
      // it below.
      String psxNum = (String) sysRefNumberHome.fetch("PSX_NUM", Global.GLOBAL_ID, 1),
          puaNum;
      // supplement[1], when present, is a caller-chosen application number. With
      // PS_DOCUMENT_UNIQUED_NUMBERED on, the application and its purchase document share one
      // number. Otherwise the application number comes from the per-unit PUA_NUM sequence.
      if (supplement != null && ((Object[]) supplement)[1] != null) {
        puaNum = (String) (((Object[]) supplement)[1]);
        if (psUniqued) {
          psxNum = puaNum;
        }
      } else if (psUniqued) {
        puaNum = psxNum;
      } else {
        puaNum = (String) sysRefNumberHome.fetch("PUA_NUM", unitId, 1);
      }
      // The generated key is returned to the caller as {UNIT_ID, PUA_NUM}.
      keys.value = new Object[] {unitId, puaNum};
      Date sysDate = ((SysInformationHome) WaiterFactory
          .getWaiter(SysInformationHome.class)).now();
      parentRecordSet.getNewRecord(0).getField("PSX_NUM").setString(psxNum);
      parentRecordSet.getNewRecord(0).getField("PUA_AUTO_GEN").setString("F");
      parentRecordSet.getNewRecord(0).getField("PUA_AUTO_CHK").setString("F");
      VariantHolder<Object> domainValue = new VariantHolder<Object>();
      domainValue.value = null;
      boolean poider = ((SysDomainHome) WaiterFactory
          .getWaiter(SysDomainHome.class)).get(venderId, domainValue, errorMessage);
      // VDR_INVD records whether the vendor resolves to a domain. A vendor without one cannot
      // auto-generate a sales document.
      parentRecordSet.getNewRecord(0).getField("VDR_INVD").setString(BoolStr.getString(poider));
      if (!poider) {
        parentRecordSet.getNewRecord(0).getField("SLA_AUTO_GEN").setString("F");
        parentRecordSet.getNewRecord(0).getField("SLA_AUTO_GEN").setString("F");
      }
      parentRecordSet.getNewRecord(0).getField("SLA_GEN").setString("F");
      // A client-supplied document date wins. The server date is used only when it is empty.
      if (parentRecordSet.getNewRecord(0).getField("DOC_DATE").isNull()) {
        parentRecordSet.getNewRecord(0).getField("DOC_DATE").setDate(sysDate);
      }
      // Totals start at zero and are filled from detail aggregates only when detail rows are
      // present.
      parentRecordSet.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
      parentRecordSet.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
      parentRecordSet.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
      parentRecordSet.getNewRecord(0).getField("TTL_MKV").setNumber(BigDecimal.ZERO);
      parentRecordSet.getNewRecord(0).getField("OPR_ID")
          .setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      parentRecordSet.getNewRecord(0).getField("OPR_CODE")
          .setString((String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
      parentRecordSet.getNewRecord(0).getField("OPR_NAME")
          .setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      parentRecordSet.getNewRecord(0).getField("OP_TIME").setTimestamp(sysDate);
      parentRecordSet.getNewRecord(0).getField("EFFECTIVE").setString("F");
      parentRecordSet.getNewRecord(0).getField("PROGRESS").setString("PG");
      parentRecordSet.getNewRecord(0).getField("SUSPENDED").setString("F");
      parentRecordSet.getNewRecord(0).getField("CANCELLED").setString("F");
      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
      foreignKeyValues.put("UNIT_ID", unitId);
      foreignKeyValues.put("PUA_NUM", puaNum);
      foreignKeyValues.put("VENDEE_ID", unitId);
      foreignKeyValues.put("VDE_INVD", "T");
      foreignKeyValues.put("PUA_GEN", "T");
      resolveHelper.foreignKeyValues = foreignKeyValues;
      resolveHelper.table = "PSX";
      resolveHelper.option = 1;
      resolveHelper.omitFields =
          new String[] {"CHKR_ID", "CHK_TIME"};
      // The same parent record is written twice, first as the purchase document (PSX) and then as
      // the application (PUA). The foreign key values add the unit, number, vendee and generation
      // flags.
      resolveHelper.save(parentRecordSet);
      resolveHelper.table = "PUA";
      resolveHelper.save(parentRecordSet);
      if (childRecordSet.recordCount() > 0) {
        resolveHelper.table = "PSX_DTL";
        // The map is the same object the helper holds, so clearing it swaps the injected keys for
        // the detail save.
        foreignKeyValues.clear();
        foreignKeyValues.put("PSX_NUM", psxNum);
        resolveHelper.save(childRecordSet);
        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[3];
        aggregates[0] = new ResolveHelper.Aggregate(
            0, "QTY", "TTL_QTY");
        aggregates[1] = new ResolveHelper.Aggregate(
            0, "VAL", "TTL_VAL");
        aggregates[2] = new ResolveHelper.Aggregate(
            0, "MKV", "TTL_MKV");
        // Sums of QTY, VAL and MKV over the details are returned in the order of the aggregates
        // array.
        Object[] objects = resolveHelper.aggregate(aggregates, "PSX");
        if (parentRecordSet.recordCount() == 1) {
          parentRecordSet.getNewRecord(0).getField("TTL_QTY")
              .setNumber((BigDecimal) objects[0]);
          parentRecordSet.getNewRecord(0).getField("TTL_VAL")
              .setNumber((BigDecimal) objects[1]);
          parentRecordSet.getNewRecord(0).getField("TTL_MKV")
              .setNumber((BigDecimal) objects[2]);
        }
      }
      if (childRecordSet_1.recordCount() > 0) {
        resolveHelper.table = "PSX_BXI";
        foreignKeyValues.clear();
        foreignKeyValues.put("PSX_NUM", psxNum);
        // The listener is used only for box detail rows. It is reset right after so other saves do
        // not call it.
        resolveHelper.listener =
            ((EigenStringHome) WaiterFactory.getWaiter(
                EigenStringHome.class)).getResolveListener();
        resolveHelper.save(childRecordSet_1);
        resolveHelper.listener = null;
        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
        aggregates[0] = new ResolveHelper.Aggregate(
            0, "BOX", "TTL_BOX");
        Object[] objects = resolveHelper.aggregate(aggregates, "PSX");
        if (parentRecordSet.recordCount() == 1) {
          parentRecordSet.getNewRecord(0).getField("TTL_BOX")
              .setNumber((BigDecimal) objects[0]);
        }
      }
      // Five slots are returned, and only the first three are filled from the saved record sets.
      DeltaRecordSet[] newRecordSets = new DeltaRecordSet[] {new DeltaRecordSet(),
          new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
          new DeltaRecordSet()};
      RecordSetHelper.saveToDeltaRecordSet(parentRecordSet, newRecordSets[0]);
      RecordSetHelper.saveToDeltaRecordSet(childRecordSet, newRecordSets[1]);
      RecordSetHelper.saveToDeltaRecordSet(childRecordSet_1, newRecordSets[2]);
      supplementRecordSets.value = newRecordSets;
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean modify(Object supplement, Object recordSets, VariantHolder<Object> keys,
      VariantHolder<Object> supplementRecordSets, VariantHolder<String> errorMessage)
      throws RemoteException {
    try {
      DeltaRecordSet parentRecordSet = ((DeltaRecordSet[]) recordSets)[0];
      DeltaRecordSet childRecordSet = ((DeltaRecordSet[]) recordSets)[1];
      DeltaRecordSet childRecordSet_1 = ((DeltaRecordSet[]) recordSets)[2];
      // Modify accepts exactly one changed record (state 2). Its old record supplies PSX_NUM and
      // SLA_GEN.
      if (parentRecordSet.recordCount() != 1
          || parentRecordSet.getState(0) != 2)
        throw new IllegalArgumentException();
      SysUserPaHome sysUserPaHome =
          (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
      SysParameterHome sysParameterHome =
          (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
      String purchaseDataPrivilegeField = sysParameterHome
          .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
      BigDecimal venderId = parentRecordSet.getNewRecord(0).getField("VENDER_ID").getNumber();
      BigDecimal rcvWarehId = parentRecordSet.getNewRecord(0).getField("RCV_WAREH_ID").getNumber();
      if (purchaseDataPrivilegeField.equals("VENDER")) {
        if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_MODIFY", venderId,
            errorMessage)) {
          throw new Exception(errorMessage.value);
        }
      } else if (purchaseDataPrivilegeField.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_MODIFY", rcvWarehId,
            errorMessage)) {
          throw new Exception(errorMessage.value);
        }
      } else if (purchaseDataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
        if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_MODIFY", venderId,
            errorMessage)
            || !sysUserPaHome.validate(null, "PURCHASE_APPLICATION_MODIFY", rcvWarehId,
                errorMessage))
          throw new Exception(errorMessage.value);
      } else {
        if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_MODIFY", venderId,
            errorMessage)
            && !sysUserPaHome.validate(null, "PURCHASE_APPLICATION_MODIFY", rcvWarehId,
                errorMessage))
          throw new Exception(errorMessage.value);
      }
      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      String puaNum_1 = (String) (((Object[]) supplement)[1]),
          psxNum_1 = null;
      // A null keys.value means the caller kept the key. The supplement then holds the current key
      // {UNIT_ID, PUA_NUM} and is used as-is.
      if (keys.value == null) {
        keys.value = supplement;
      } else {
        // The key was changed: rename the application and, when numbers are shared, its document
        BigDecimal unitId_1 = (BigDecimal) (((Object[]) supplement)[0]),
            unitId_2 = (BigDecimal) (((Object[]) keys.value)[0]);
        String puaNum_2 = (String) (((Object[]) keys.value)[1]);
        // Renaming happens only when the unit or the number differs. BigDecimal compareTo is used
        // so that 1.0 and 1 count as equal.
        if (unitId_1.compareTo(unitId_2) != 0 || !puaNum_1.equals(puaNum_2)) {
          resolveHelper.table = "PUA";
          resolveHelper.changeKey(supplement, keys.value);
          if (BoolStr.getBoolean(sysParameterHome
              .getValue("PS_DOCUMENT_UNIQUED_NUMBERED"))) {
            resolveHelper.table = "PSX";
            resolveHelper.childTables = new String[] {"SLA",
                "PSX_DTL", "PSX_BXI"};
            // When document numbers are shared, the purchase document number equals the
            // application number. So the PSX row and its SLA, PSX_DTL and PSX_BXI children are
            // renamed to the new application number.
            resolveHelper.changeKey(puaNum_1, puaNum_2);
            psxNum_1 = puaNum_2;
            // childTables is cleared so that later changeKey and save calls on this helper do not
            // cascade.
            resolveHelper.childTables = null;
            // The SLA row, keyed by {vendor, number}, exists only if one was generated before this
            // edit, so the old record is consulted.
            if (BoolStr.getBoolean(parentRecordSet.getOldRecord(0).getField("SLA_GEN").getString())) {
              resolveHelper.table = "SLA";
              resolveHelper.changeKey(new Object[] {venderId, puaNum_1},
                  new Object[] {venderId, puaNum_2});
            }
          }
        }
      }
      BigDecimal unitId = (BigDecimal) (((Object[]) keys.value)[0]);
      String puaNum = (String) (((Object[]) keys.value)[1]);
      // If the number was not renamed, the stored PSX_NUM is kept. Any value the client sent in
      // the new record is overwritten next.
      if (psxNum_1 == null) {
        psxNum_1 = parentRecordSet.getOldRecord(0).getField("PSX_NUM").getString();
      }
      parentRecordSet.getNewRecord(0).getField("PSX_NUM").setString(psxNum_1);
      // This runs after key resolution, so a rename cannot move the application to a unit other
      // than the session's owner.
      if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
        throw new IllegalArgumentException();
      }
      NamedStatement namedStatement =
          new NamedStatement(TxUnit.getConnection());
      // This UPDATE changes nothing. It matches only when the application exists and is not
      // suspended, so an update count other than 1 means it is missing or suspended. It also makes
      // the database take the row's write lock for the rest of the transaction.
      namedStatement.prepare("UPDATE PUA" + " SET " + "SUSPENDED = SUSPENDED" + " WHERE "
          + "UNIT_ID = :UNIT_ID AND " + "PUA_NUM = :PUA_NUM AND " + "SUSPENDED = :SUSPENDED");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setString("PUA_NUM", puaNum);
      namedStatement.setString("SUSPENDED", "F");
      if (namedStatement.executeUpdate() != 1) {
        throw new IllogicException(MessageFormat
            .format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                DataModel.getDefault().getCaption("PUA"),
                puaNum));
      }
      // This is the same no-op check for the purchase document. It must be still in progress
      // ("PG") and not cancelled. The error message names the application (PUA), not the document.
      namedStatement.prepare("UPDATE PSX" + " SET " + "PROGRESS = PROGRESS" + " WHERE "
          + "PSX_NUM = :PSX_NUM AND " + "PROGRESS = :PROGRESS AND " + "CANCELLED = :CANCELLED");
      namedStatement.setString("PSX_NUM", psxNum_1);
      namedStatement.setString("PROGRESS", "PG");
      namedStatement.setString("CANCELLED", "F");
      if (namedStatement.executeUpdate() != 1) {
        throw new IllogicException(MessageFormat
            .format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                DataModel.getDefault().getCaption("PUA"),
                puaNum));
      }
      Date sysDate = ((SysInformationHome) WaiterFactory
          .getWaiter(SysInformationHome.class)).now();
      VariantHolder<Object> domainValue = new VariantHolder<Object>();
      domainValue.value = null;
      boolean poider = ((SysDomainHome) WaiterFactory
          .getWaiter(SysDomainHome.class)).get(venderId, domainValue, errorMessage);
      parentRecordSet.getNewRecord(0).getField("VDR_INVD").setString(BoolStr.getString(poider));
      if (!poider) {
        parentRecordSet.getNewRecord(0).getField("SLA_AUTO_GEN").setString("F");
        parentRecordSet.getNewRecord(0).getField("SLA_AUTO_GEN").setString("F");
      }
      if (parentRecordSet.getNewRecord(0).getField("DOC_DATE").isNull()) {
        parentRecordSet.getNewRecord(0).getField("DOC_DATE").setDate(sysDate);
      }
      parentRecordSet.getNewRecord(0).getField("OPR_ID")
          .setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      parentRecordSet.getNewRecord(0).getField("OPR_CODE")
          .setString((String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
      parentRecordSet.getNewRecord(0).getField("OPR_NAME")
          .setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      parentRecordSet.getNewRecord(0).getField("OP_TIME").setTimestamp(sysDate);
      resolveHelper.table = "PSX";
      resolveHelper.option = 1;
      HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
      foreignKeyValues.put("PSX_NUM", psxNum_1);
      resolveHelper.foreignKeyValues = foreignKeyValues;
      // Modify must not touch workflow and status flags or the vendee side. These columns keep
      // their stored values.
      resolveHelper.omitFields = new String[] {"VENDEE_ID",
          "VDE_INVD", "PUA_AUTO_GEN", "PUA_GEN", "PUA_AUTO_CHK",
          "SLA_GEN", "SLA_AUTO_CHK", "CHKR_ID", "CHK_TIME",
          "PROGRESS", "EFFECTIVE", "SUSPENDED", "CANCELLED"};
      resolveHelper.save(parentRecordSet);
      // The map is the same object held by resolveHelper, so clear/put retargets the next save
      // without reassignment.
      foreignKeyValues.clear();
      foreignKeyValues.put("UNIT_ID", unitId);
      foreignKeyValues.put("PUA_NUM", puaNum);
      resolveHelper.foreignKeyValues = foreignKeyValues;
      resolveHelper.table = "PUA";
      resolveHelper.save(parentRecordSet);
      if (childRecordSet.recordCount() > 0) {
        resolveHelper.table = "PSX_DTL";
        foreignKeyValues.clear();
        foreignKeyValues.put("PSX_NUM", psxNum_1);
        resolveHelper.save(childRecordSet);
        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[3];
        aggregates[0] = new ResolveHelper.Aggregate(
            0, "QTY", "TTL_QTY");
        aggregates[1] = new ResolveHelper.Aggregate(
            0, "VAL", "TTL_VAL");
        aggregates[2] = new ResolveHelper.Aggregate(
            0, "MKV", "TTL_MKV");
        Object[] objects = resolveHelper.aggregate(aggregates, "PSX");
        if (parentRecordSet.recordCount() == 1) {
          parentRecordSet.getNewRecord(0).getField("TTL_QTY")
              .setNumber((BigDecimal) objects[0]);
          parentRecordSet.getNewRecord(0).getField("TTL_VAL")
              .setNumber((BigDecimal) objects[1]);
          parentRecordSet.getNewRecord(0).getField("TTL_MKV")
              .setNumber((BigDecimal) objects[2]);
        }
      }
      if (childRecordSet_1.recordCount() > 0) {
        resolveHelper.table = "PSX_BXI";
        foreignKeyValues.clear();
        foreignKeyValues.put("PSX_NUM", psxNum_1);
        resolveHelper.listener =
            ((EigenStringHome) WaiterFactory.getWaiter(
                EigenStringHome.class)).getResolveListener();
        resolveHelper.save(childRecordSet_1);
        resolveHelper.listener = null;
        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
        aggregates[0] = new ResolveHelper.Aggregate(
            0, "BOX", "TTL_BOX");
        Object[] objects = resolveHelper.aggregate(aggregates, "PSX");
        if (parentRecordSet.recordCount() == 1) {
          parentRecordSet.getNewRecord(0).getField("TTL_BOX")
              .setNumber((BigDecimal) objects[0]);
        }
      }
      DeltaRecordSet[] newRecordSets = new DeltaRecordSet[] {new DeltaRecordSet(),
          new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
          new DeltaRecordSet()};
      RecordSetHelper.saveToDeltaRecordSet(parentRecordSet, newRecordSets[0]);
      RecordSetHelper.saveToDeltaRecordSet(childRecordSet, newRecordSets[1]);
      RecordSetHelper.saveToDeltaRecordSet(childRecordSet_1, newRecordSets[2]);
      supplementRecordSets.value = newRecordSets;
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorMessage);
      TxUnit.setRollback();
      return false;
    }
  }
}
