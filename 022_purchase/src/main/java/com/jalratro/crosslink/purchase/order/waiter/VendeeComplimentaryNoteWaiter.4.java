package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.purchase.document.homeintf.VenderHome;
import com.jalratro.crosslink.purchase.order.homeintf.VendeeComplimentaryNoteHome;
import com.jalratro.crosslink.sales.document.homeintf.VendeeHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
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
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class VendeeComplimentaryNoteWaiter implements VendeeComplimentaryNoteHome
{
  /**
   * {@inheritDoc}
   */
  public boolean add(Object arg, Object sets, VariantHolder<Object> keyHolder,
                     VariantHolder<Object> updatedSetsHolder, VariantHolder<String> holder)
      throws RemoteException {
    try {
      DeltaRecordSet wDRSets[] = (DeltaRecordSet[]) sets;
      DeltaRecordSet wCPNSet = wDRSets[0];
      DeltaRecordSet wCPNDtlSet = wDRSets[1];
      DeltaRecordSet wCPNBxiSet = wDRSets[2];
      // The header set must hold exactly one record, in the state this method expects: 1 for add.
      if ( (wCPNSet.recordCount() != 1) ||
           (wCPNSet.getState(0) != 1)) {
        throw new IllegalArgumentException();
      }
      BigDecimal wOwnerId = (BigDecimal) WaiterFactory.getSession().
          getContext().
          getTopic("OWNER_ID");
      SysUserPaHome wSysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(
          SysUserPaHome.class);
      SysParameterHome wSysParameterHome = (SysParameterHome) WaiterFactory.
          getWaiter(SysParameterHome.class);
      String wPSDPrivilege = "";
      boolean wJoinWithVndr = BoolStr.getBoolean(wSysParameterHome.getValue(
          "PS_DOCUMENT_UNIQUED_NUMBERED"));
      SysRefNumberHome wSysRefNumberHome = (SysRefNumberHome) WaiterFactory.
          getWaiter(SysRefNumberHome.class);
      // A CPN number is always fetched from the global sequence, even when it is later replaced by
      // the CPE number.
      String wCPNNum = (String) wSysRefNumberHome.fetch("CPN_NUM",
          Global.GLOBAL_ID, 1);
      // A caller-supplied CPE number in arg[1] takes priority. Under unique numbering, CPN and CPE
      // share one number, whichever side supplies it. Otherwise the CPE number is drawn from the
      // owner's own CPE_NUM sequence.
      String wCPENum;
      if (arg != null && ( (Object[]) arg)[1] != null) {
        wCPENum = (String) ( (Object[]) arg)[1];
        if (wJoinWithVndr == true) {
          wCPNNum = wCPENum;
        }
      }
      else {
        if (wJoinWithVndr == true) {
          wCPENum = wCPNNum;
        }
        else {
          wCPENum = (String) wSysRefNumberHome.fetch("CPE_NUM", wOwnerId, 1);
        }
      }
      keyHolder.value = new Object[] {wOwnerId, wCPENum};
      Date wCurrentSysDate = ( (SysInformationHome) WaiterFactory.
                              getWaiter(SysInformationHome.class)).now();
      wPSDPrivilege = wSysParameterHome.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
      BigDecimal wVenderId = wCPNSet.getNewRecord(0).getField("VENDER_ID").
          getNumber();
      BigDecimal wReWarehId = wCPNSet.getNewRecord(0).
          getField("RCV_WAREH_ID").getNumber();
      // PURCHASE_DATA_PRIVILEGE_FIELD selects the scope check. VENDER and WAREHOUSE check one ID,
      // "VENDER AND WAREHOUSE" needs both to pass, and any other value lets either one pass.
      if (wPSDPrivilege.equals("VENDER")) {
        if (wSysUserPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_ADD",
                                    wVenderId, holder)
            == false) {
          throw new Exception( (String) holder.value);
        }
      }
      else if (wPSDPrivilege.equals("WAREHOUSE")) {
        if (wSysUserPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_ADD",
                                    wReWarehId, holder)
            == false) {
          throw new Exception( (String) holder.value);
        }
      }
      else if (wPSDPrivilege.equals("VENDER AND WAREHOUSE")) {
        if ( (wSysUserPaHome.validate(null,
                                      "VENDEE_COMPLIMENTARY_NOTE_ADD",
                                      wVenderId, holder) == false) ||
            (wSysUserPaHome.validate(null,
                                     "VENDEE_COMPLIMENTARY_NOTE_ADD",
                                     wReWarehId, holder) == false)) {
          throw new Exception( (String) holder.value);
        }
      }
      else {
        if ( (wSysUserPaHome.validate(null,
                                      "VENDEE_COMPLIMENTARY_NOTE_ADD",
                                      wVenderId, holder) == false) &&
            (wSysUserPaHome.validate(null,
                                     "VENDEE_COMPLIMENTARY_NOTE_ADD",
                                     wReWarehId, holder) == false)) {
          throw new Exception( (String) holder.value);
        }
      }
      if (wCPNSet.getNewRecord(0).getField("DOC_DATE").isNull()) {
        wCPNSet.getNewRecord(0).getField("DOC_DATE").setDate(wCurrentSysDate);
      }
      wCPNSet.getNewRecord(0).getField("CPN_NUM").setString(wCPNNum);
      wCPNSet.getNewRecord(0).getField("CPE_AUTO_GEN").setString("F");
      wCPNSet.getNewRecord(0).getField("CPE_AUTO_CHK").setString("F");
      // If no receiving warehouse was given, the vender's CPD_PU_WAREH_ID is tried first, then the
      // vendee's DFLT_PU_WAREH_ID. The vendee lookup reverses the key order to (owner, vender),
      // and a failed vendee lookup aborts the add.
      if (wCPNSet.getNewRecord(0).getField("RCV_WAREH_ID").isNull() == true) {
        VenderHome wVenderHome = (VenderHome) WaiterFactory.getWaiter(
            VenderHome.class);
        VariantHolder wRecordSetHolder = new VariantHolder();
        wRecordSetHolder.value = new TransientRecordSet();
        boolean committed = false;
        RecordSet wVenderRecordSet;
        Record wVenderRecord = null;
        Object wPK[] = new Object[] {
            wCPNSet.getNewRecord(0).getField("VENDER_ID").getNumber(),
            wOwnerId};
        committed = wVenderHome.get(wPK, wRecordSetHolder, holder);
        if (committed) {
          wVenderRecordSet = (RecordSet) wRecordSetHolder.value;
          wVenderRecord = wVenderRecordSet.getRecord(0);
          if (!wVenderRecord.getField("CPD_PU_WAREH_ID").isNull()) { //默认采购仓库
            wCPNSet.getNewRecord(0).getField(
                "RCV_WAREH_ID").setNumber(wVenderRecord.getField(
                    "CPD_PU_WAREH_ID").getNumber());
          }
        }
        if (wVenderRecord == null || wVenderRecord.getField("CPD_PU_WAREH_ID").isNull()) { //默认采购仓库
          VendeeHome wVendeeHome = (VendeeHome) WaiterFactory.getWaiter(
              VendeeHome.class);
          wRecordSetHolder.value = new TransientRecordSet();
          wPK = new Object[] {
              wOwnerId
              , wCPNSet.getNewRecord(0).getField("VENDER_ID").getNumber()
          };
          if (wVendeeHome.get(wPK, wRecordSetHolder, holder) == false) {
            throw new Exception( (String) holder.value);
          }
          RecordSet wVendeeRecordSet = (RecordSet) wRecordSetHolder.value;
          Record wVendeeRecord = wVendeeRecordSet.getRecord(0);
          if (!wVendeeRecord.getField("DFLT_PU_WAREH_ID").isNull()) { //默认采购仓库
            wCPNSet.getNewRecord(0).getField(
                "RCV_WAREH_ID").setNumber(wVendeeRecord.getField(
                    "DFLT_PU_WAREH_ID").getNumber());
          }
        }
      }
      VariantHolder wVariantHolder = new VariantHolder();
      wVariantHolder.value = null;
      // VDR_INVD records whether the vender exists as a system domain. When it does not, automatic
      // generation and checking of the vender-side CPR are switched off.
      boolean isExisted = ( (SysDomainHome) WaiterFactory.getWaiter(
          SysDomainHome.class)).get(
          wVenderId, wVariantHolder, holder);
      wCPNSet.getNewRecord(0).getField("VDR_INVD").setString(BoolStr.getString(
          isExisted));
      if (isExisted == false) {
        wCPNSet.getNewRecord(0).getField("CPR_AUTO_GEN").setString("F");
        wCPNSet.getNewRecord(0).getField("CPR_AUTO_CHK").setString("F");
      }
      wCPNSet.getNewRecord(0).getField("VDE_INVD").setString("T");
      wCPNSet.getNewRecord(0).getField("CPR_GEN").setString("F");
      // Totals start at zero and are only replaced by the aggregates when detail or box rows are
      // present, so a note without lines is saved with zero totals.
      wCPNSet.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
      wCPNSet.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
      wCPNSet.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
      wCPNSet.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
          WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      wCPNSet.getNewRecord(0).getField("OPR_CODE").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
      wCPNSet.getNewRecord(0).getField("OPR_NAME").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      wCPNSet.getNewRecord(0).getField("OP_TIME").setTimestamp(wCurrentSysDate);
      wCPNSet.getNewRecord(0).getField("EFFECTIVE").setString("F");
      wCPNSet.getNewRecord(0).getField("PROGRESS").setString("PG");
      wCPNSet.getNewRecord(0).getField("SUSPENDED").setString("F");
      wCPNSet.getNewRecord(0).getField("CANCELLED").setString("F");
      ResolveHelper wResolveHelper = new ResolveHelper();
      wResolveHelper.db = TxUnit.getConnection();
      // The same header row is written to both CPN and CPE; the foreign-key map supplies the CPE
      // key columns and marks the CPE as generated on the vendee side.
      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("UNIT_ID", wOwnerId);
      foreignKeyValues.put("CPE_NUM", wCPENum);
      foreignKeyValues.put("VENDEE_ID", wOwnerId);
      foreignKeyValues.put("CPE_GEN", "T");
      wResolveHelper.foreignKeyValues = foreignKeyValues;
      wResolveHelper.table = "CPN";
      wResolveHelper.option = 1;
      wResolveHelper.omitFields = new String[] {
          "TTL_DELIV_QTY"
          , "TTL_DELIV_BOX"
          , "TTL_DELIV_VAL"
          , "TTL_RCV_QTY"
          , "TTL_RCV_BOX"
          , "TTL_RCV_VAL"
          , "CHKR_ID"
          , "CHK_TIME"};
      wResolveHelper.save(wCPNSet);
      wResolveHelper.table = "CPE";
      wResolveHelper.save(wCPNSet);
      if (wCPNDtlSet.recordCount() > 0) {
        wResolveHelper.table = "CPN_DTL";
        wResolveHelper.omitFields = new String[] {
            "DELIV_QTY", "DELIV_VAL", "RCV_QTY", "RCV_VAL"};
        // The shared map is cleared and refilled so the detail and box rows are linked only by
        // CPN_NUM; without clearing, the header keys would be applied to them too.
        foreignKeyValues.clear();
        foreignKeyValues.put("CPN_NUM", wCPNNum);
        wResolveHelper.save(wCPNDtlSet);
        ResolveHelper.Aggregate wAggregates[] = new ResolveHelper.Aggregate[2];
        wAggregates[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
        wAggregates[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL");
        Object wTotals[] = wResolveHelper.aggregate(wAggregates,
            "CPN");
        if (wCPNSet.recordCount() == 1) {
          wCPNSet.getNewRecord(0).getField("TTL_QTY").setNumber( (BigDecimal)
              wTotals[0]);
          wCPNSet.getNewRecord(0).getField("TTL_VAL").setNumber( (BigDecimal)
              wTotals[1]);
        }
      }
      if (wCPNBxiSet.recordCount() > 0) {
        wResolveHelper.table = "CPN_BXI";
        wResolveHelper.omitFields = new String[] {
            "DELIV_BOX", "RCV_BOX"};
        foreignKeyValues.clear();
        foreignKeyValues.put("CPN_NUM", wCPNNum);
        EigenStringHome wEigenStringHome = (EigenStringHome)
            WaiterFactory.getWaiter(EigenStringHome.class);
        wResolveHelper.listener = wEigenStringHome.getResolveListener();
        wResolveHelper.save(wCPNBxiSet);
        wResolveHelper.listener = null;

        ResolveHelper.Aggregate wAggregates[] = new ResolveHelper.Aggregate[1];
        wAggregates[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX");
        Object wTotals[] = wResolveHelper.aggregate(wAggregates,
            "CPN");
        if (wCPNSet.recordCount() == 1) {
          wCPNSet.getNewRecord(0).getField("TTL_BOX").setNumber( (BigDecimal)
              wTotals[0]);

        }
      }
      // The saved sets are returned as fresh delta sets, carrying the server-assigned numbers,
      // flags and totals back to the caller.
      DeltaRecordSet wUpdatedDRSet[] = new DeltaRecordSet[] {
          new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()
      };
      RecordSetHelper.saveToDeltaRecordSet(wCPNSet, wUpdatedDRSet[0]);
      RecordSetHelper.saveToDeltaRecordSet(wCPNDtlSet, wUpdatedDRSet[1]);
      RecordSetHelper.saveToDeltaRecordSet(wCPNBxiSet, wUpdatedDRSet[2]);
      updatedSetsHolder.value = wUpdatedDRSet;
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, holder);
      TxUnit.setRollback();
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public boolean modify(Object arg, Object sets, VariantHolder<Object> keyHolder,
                        VariantHolder<Object> updatedSetsHolder, VariantHolder<String> holder) throws
      RemoteException {
    try {
      DeltaRecordSet wDRSets[] = (DeltaRecordSet[]) sets;
      DeltaRecordSet wCPNSet = wDRSets[0];
      DeltaRecordSet wCPNDtlSet = wDRSets[1];
      DeltaRecordSet wCPNBxiSet = wDRSets[2];
      // For modify, the header set must hold exactly one record in state 2.
      if ( (wCPNSet.recordCount() != 1) ||
           (wCPNSet.getState(0) != 2)) {
        throw new IllegalArgumentException();
      }
      SysUserPaHome wSysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(
          SysUserPaHome.class);
      SysParameterHome wSysParameterHome = (SysParameterHome) WaiterFactory.
          getWaiter(SysParameterHome.class);
      ResolveHelper wResolveHelper = new ResolveHelper();
      wResolveHelper.db = TxUnit.getConnection();
      BigDecimal wVenderId = wCPNSet.getNewRecord(0).getField("VENDER_ID").
          getNumber();
      Object oldKeys[] = (Object[]) arg;
      String wCPENum = (String) oldKeys[1];
      String wCPNNum = null;
      if (keyHolder.value == null) {
        keyHolder.value = arg;
      }
      else {
        Object newKeys[] = (Object[]) keyHolder.value;
        BigDecimal wUnitId = (BigDecimal) newKeys[0];
        String wSrcCPENum = (String) newKeys[1];
        // A key change is detected when either the unit ID or the CPE number differs; BigDecimal
        // is compared with compareTo so that values differing only in scale, such as 1 and 1.0,
        // count as equal.
        if (! ( ( (BigDecimal) oldKeys[0]).compareTo(wUnitId) == 0 &&
               wCPENum.equals(wSrcCPENum))) {
          wResolveHelper.table = "CPE";
          wResolveHelper.changeKey(arg, keyHolder.value);
          // When documents are uniquely numbered, the CPN number equals the CPE number, so
          // renaming the CPE must also rename the CPN and its CPR, CPN_DTL and CPN_BXI child rows
          // to stay in step.
          if (BoolStr.getBoolean(wSysParameterHome.
                                 getValue("PS_DOCUMENT_UNIQUED_NUMBERED")) ==
              true) {
            wResolveHelper.table = "CPN";
            wResolveHelper.childTables = new String[] {
                "CPR", "CPN_DTL", "CPN_BXI"};
            wResolveHelper.changeKey(wCPENum, wSrcCPENum);
            wCPNNum = wSrcCPENum;
            // childTables is cleared so that the later changeKey and save calls on this helper do
            // not cascade into the child tables.
            wResolveHelper.childTables = null;
            // The CPR rows are keyed by vender and number, so they are re-keyed separately, and
            // only when a CPR was already generated for the old record.
            if (BoolStr.getBoolean(wCPNSet.getOldRecord(0).getField("CPR_GEN").getString()) == true) {
              wResolveHelper.table = "CPR";
              wResolveHelper.changeKey(new Object[] {wVenderId, wCPENum}, new Object[] {wVenderId,wSrcCPENum});
            }
          }
        }
      }
      BigDecimal wUnitId = (BigDecimal) ( (Object[]) keyHolder.value)[0];
      String wSrcCPENum = (String) ( (Object[]) keyHolder.value)[1];
      // Without a key change under unique numbering, the existing CPN number from the old record
      // is kept.
      if (wCPNNum == null) {
        wCPNNum = wCPNSet.getOldRecord(0).getField("CPN_NUM").getString();
      }
      wCPNSet.getNewRecord(0).getField("CPN_NUM").setString(wCPNNum);
      // The session owner must match the unit in the target key, so a note can only be edited
      // under the caller's own owner ID; a foreign key is rejected before any row is locked.
      if (WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(wUnitId) == false) {
        throw new IllegalArgumentException();
      }
      // Lock the note rows and make sure they are still open for editing
      NamedStatement wNamedStatement = new NamedStatement(TxUnit.getConnection());
      // The self-assignment changes nothing but takes a row lock on the CPE header for the rest of
      // the transaction, and the SUSPENDED = 'F' filter makes a suspended note match zero rows, so
      // the update count doubles as the "still editable" check.
      wNamedStatement.prepare(
          "UPDATE CPE SET SUSPENDED = SUSPENDED WHERE " +
          "UNIT_ID = :UNIT_ID AND CPE_NUM = :CPE_NUM AND SUSPENDED = :SUSPENDED");
      wNamedStatement.setBigDecimal("UNIT_ID", wUnitId);
      wNamedStatement.setString("CPE_NUM", wSrcCPENum);
      wNamedStatement.setString("SUSPENDED", "F");
      int wRowCount = wNamedStatement.executeUpdate();
      if (wRowCount != 1) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel.
            getDefault().
            getCaption("CPE"), wSrcCPENum));
      }
      // Same locking trick on the CPN row: it must still be in progress ("PG") and not cancelled,
      // otherwise zero rows match and the edit is refused with the same message as the CPE check.
      wNamedStatement.prepare(
          "UPDATE CPN SET PROGRESS = PROGRESS WHERE " +
          "CPN_NUM = :CPN_NUM AND " +
          "PROGRESS = :PROGRESS AND " +
          "CANCELLED = :CANCELLED");
      wNamedStatement.setString("CPN_NUM", wCPNNum);
      wNamedStatement.setString("PROGRESS", "PG");
      wNamedStatement.setString("CANCELLED", "F");
      wRowCount = wNamedStatement.executeUpdate();
      if (wRowCount != 1) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel.
            getDefault().
            getCaption("CPE"), wSrcCPENum));
      }
      Date wCurrentSysDate = ( (SysInformationHome) WaiterFactory.
                              getWaiter(SysInformationHome.class)).now();
      String wPSDPrivilege = wSysParameterHome.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
      //供方单据已生成时，供方不能修改
      if (BoolStr.getBoolean(wCPNSet.getOldRecord(0).getField("CPR_GEN").getString()) == true) {
        wCPNSet.getNewRecord(0).getField("VENDER_ID").copyFrom(wCPNSet.getOldRecord(0).getField("VENDER_ID"));
      }
      BigDecimal wReWarehId = wCPNSet.getNewRecord(0).
          getField("RCV_WAREH_ID").getNumber();
      if (wPSDPrivilege.equals("VENDER")) {
        if (wSysUserPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_MODIFY",
                                    wVenderId, holder) == false) {
          throw new Exception( (String) holder.value);
        }
      }
      else if (wPSDPrivilege.equals("WAREHOUSE")) {
        if (wSysUserPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_MODIFY",
                                    wReWarehId, holder) == false) {
          throw new Exception( (String) holder.value);
        }
      }
      else if (wPSDPrivilege.equals("VENDER AND WAREHOUSE")) {
        if ( (wSysUserPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_MODIFY",
                                      wVenderId, holder) == false) ||
            (wSysUserPaHome.validate(null,
                                     "VENDEE_COMPLIMENTARY_NOTE_MODIFY",
                                     wReWarehId, holder) == false)) {
          throw new Exception( (String) holder.value);
        }
      }
      else {
        if ( (wSysUserPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_MODIFY",
                                      wVenderId, holder) == false) &&
            (wSysUserPaHome.validate(null,
                                     "VENDEE_COMPLIMENTARY_NOTE_MODIFY",
                                     wReWarehId, holder) == false)) {
          throw new Exception( (String) holder.value);
        }
      }
      if (wCPNSet.getNewRecord(0).getField("DOC_DATE").isNull()) {
        wCPNSet.getNewRecord(0).getField("DOC_DATE").setDate(wCurrentSysDate);
      }
      wCPNSet.getNewRecord(0).getField("CPN_NUM").setString(wCPNNum);
      VariantHolder wVariantHolder = new VariantHolder();
      wVariantHolder.value = null;
      boolean wOK = ( (SysDomainHome) WaiterFactory.getWaiter(
          SysDomainHome.class)).get(
          wVenderId, wVariantHolder, holder);
      wCPNSet.getNewRecord(0).getField("VDR_INVD").setString(BoolStr.getString(
          wOK));
      if (wOK == false) {
        wCPNSet.getNewRecord(0).getField("CPR_AUTO_GEN").setString("F");
        wCPNSet.getNewRecord(0).getField("CPR_AUTO_CHK").setString("F");
      }
      wCPNSet.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
          WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      wCPNSet.getNewRecord(0).getField("OPR_CODE").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
      wCPNSet.getNewRecord(0).getField("OPR_NAME").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      wCPNSet.getNewRecord(0).getField("OP_TIME").setTimestamp(wCurrentSysDate);
      wResolveHelper.table = "CPN";
      wResolveHelper.option = 1;
      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("CPN_NUM", wCPNNum);
      wResolveHelper.foreignKeyValues = foreignKeyValues;
      // The omitted fields are owned by other steps, such as status flags, delivery and receipt
      // totals and checker data, so an edit through this method never overwrites them.
      wResolveHelper.omitFields = new String[] {
          "VENDEE_ID", "VDE_INVD", "CPE_AUTO_GEN", "CPE_GEN", "CPE_AUTO_CHK"
          , "TTL_DELIV_QTY", "TTL_DELIV_BOX", "TTL_DELIV_VAL"
          , "TTL_RCV_QTY", "TTL_RCV_BOX", "TTL_RCV_VAL", "CHKR_ID", "CHK_TIME"
          , "PROGRESS", "EFFECTIVE", "SUSPENDED", "CANCELLED"};
      wResolveHelper.save(wCPNSet);
      // The same record set is saved a second time to CPE; this time the foreign keys are the unit
      // and CPE number, so the header row that matches the CPN is updated as well.
      foreignKeyValues.clear();
      foreignKeyValues.put("UNIT_ID", wUnitId);
      foreignKeyValues.put("CPE_NUM", wSrcCPENum);
      wResolveHelper.foreignKeyValues = foreignKeyValues;
      wResolveHelper.table = "CPE";
      wResolveHelper.save(wCPNSet);
      if (wCPNDtlSet.recordCount() > 0) {
        wResolveHelper.table = "CPN_DTL";
        foreignKeyValues.clear();
        foreignKeyValues.put("CPN_NUM", wCPNNum);
        wResolveHelper.save(wCPNDtlSet);
        ResolveHelper.Aggregate wAggregates[] = new ResolveHelper.Aggregate[2];
        wAggregates[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
        wAggregates[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL");
        // After the detail rows are saved, TTL_QTY and TTL_VAL are summed from CPN_DTL and written
        // back into the returned header, so the client sees the stored totals.
        Object wTotals[] = wResolveHelper.aggregate(wAggregates,
            "CPN");
        if (wCPNSet.recordCount() == 1) {
          wCPNSet.getNewRecord(0).getField("TTL_QTY").setNumber( (BigDecimal)
              wTotals[0]);
          wCPNSet.getNewRecord(0).getField("TTL_VAL").setNumber( (BigDecimal)
              wTotals[1]);
        }
      }
      if (wCPNBxiSet.recordCount() > 0) {
        wResolveHelper.table = "CPN_BXI";
        foreignKeyValues.clear();
        foreignKeyValues.put("CPN_NUM", wCPNNum);
        EigenStringHome wEigenStringHome = (EigenStringHome)
            WaiterFactory.getWaiter(EigenStringHome.class);
        // The box rows are saved through the EigenString resolve listener, which is detached right
        // after so that it does not apply to later saves on this helper.
        wResolveHelper.listener = wEigenStringHome.getResolveListener();
        wResolveHelper.save(wCPNBxiSet);
        wResolveHelper.listener = null;

        ResolveHelper.Aggregate wAggregates[] = new ResolveHelper.Aggregate[1];
        wAggregates[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX");
        Object wTotals[] = wResolveHelper.aggregate(wAggregates,
            "CPN");
        if (wCPNSet.recordCount() == 1) {
          wCPNSet.getNewRecord(0).getField("TTL_BOX").setNumber( (BigDecimal)
              wTotals[0]);

        }
      }
      DeltaRecordSet wUpdatedDRSet[] = new DeltaRecordSet[] {
          new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()
      };
      RecordSetHelper.saveToDeltaRecordSet(wCPNSet, wUpdatedDRSet[0]);
      RecordSetHelper.saveToDeltaRecordSet(wCPNDtlSet, wUpdatedDRSet[1]);
      RecordSetHelper.saveToDeltaRecordSet(wCPNBxiSet, wUpdatedDRSet[2]);
      updatedSetsHolder.value = wUpdatedDRSet;
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, holder);
      TxUnit.setRollback();
    }
    return false;
  }
}
