package com.jalratro.crosslink.retail.settle.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountVoucherHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.CurrentAccountHome;
import com.jalratro.crosslink.retail.settle.homeintf.RetailSettleHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;
import java.util.ResourceBundle;

public class RetailSettleWaiter implements RetailSettleHome {
  private static final ResourceBundle messageBundle = ResourceBundle.getBundle(RetailSettleWaiter.class.getPackage().getName() + ".Res");

  public boolean post(
    String rccId,
    BigDecimal unitId,
    BigDecimal stlUnitId,
    Date[] txDateList,
    VariantHolder<String> result) {
    try {
      AttributeJudger.checkEnabled("RETAIL.SETTLE"); // NOI18N

      // Permission check
      SysUserPaHome uph = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);

      if (!uph.validate(null, "RETAIL_SETTLE_POST", Global.UNKNOWN_ID, result)) {
        throw new Exception((String) result.value);
      }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      if (txDateList.length > 0) {
        stmt.prepare("UPDATE RSL SET POSTED = :NEW_POSTED WHERE " +
          "RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID AND STL_UNIT_ID = :STL_UNIT_ID AND TX_DATE = :TX_DATE AND POSTED = :POSTED");
        stmt.setString("NEW_POSTED", "T");
        stmt.setString("RCC_ID", rccId);
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setBigDecimal("STL_UNIT_ID", stlUnitId);
        stmt.setString("POSTED", "F");

        for (Date txDate : txDateList) {
          stmt.setDate("TX_DATE", new java.sql.Date(txDate.getTime()));

          // The POSTED = 'F' filter makes a date that is missing or already posted update no row;
          // throwing here rolls back every date updated so far, so posting is all or nothing.
          if (stmt.executeUpdate() == 0) {
            throw new Exception(messageBundle.getString("MSG_RSL_CAN_NOT_BE_POSTED"));
          }
        } // for tx dates
      }

      Object[] oids = null;

      // The voucher is built after the flags are set, inside the same transaction, so a voucher
      // failure also undoes the posting.
      if ((oids = (Object[]) generateSettleVoucher(rccId, unitId, stlUnitId, txDateList,
          false)) != null) {
        // Every date of the batch links to the one voucher that covers their summed amounts.
        if (txDateList.length > 0) {
          stmt.prepare("INSERT INTO RSL_OS (" +
            "RCC_ID, UNIT_ID, TX_DATE, STL_UNIT_ID, DOC_UNIT_ID, DOC_TYPE, DOC_NUM" +
            ") VALUES (" +
            ":RCC_ID, :UNIT_ID, :TX_DATE, :STL_UNIT_ID, :DOC_UNIT_ID, :DOC_TYPE, :DOC_NUM" +
            ")");
          stmt.setBigDecimal("UNIT_ID", unitId);
          stmt.setBigDecimal("STL_UNIT_ID", stlUnitId);
          stmt.setString("RCC_ID", rccId);
          stmt.setString("DOC_TYPE", "CAV");

          for (Date txDate : txDateList) {
            stmt.setBigDecimal("DOC_UNIT_ID", (BigDecimal) oids[0]);
            stmt.setString("DOC_NUM", (String) oids[1]);
            stmt.setDate("TX_DATE", new java.sql.Date(txDate.getTime()));
            stmt.executeUpdate();
          } // for
        }
      }

      stmt.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, result);
      TxUnit.setRollback();

      return false;
    }
  }

  public boolean unpost(
    String rccId,
    BigDecimal unitId,
    BigDecimal stlUnitId,
    Date[] txDateList,
    VariantHolder<String> result) {
    try {
      AttributeJudger.checkEnabled("RETAIL.SETTLE"); // NOI18N

      // Permission check
      SysUserPaHome uph = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);

      if (!uph.validate(null, "RETAIL_SETTLE_UNPOST", Global.UNKNOWN_ID, result)) {
        throw new Exception((String) result.value);
      }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      if (txDateList.length > 0) {
        stmt.prepare("UPDATE RSL SET POSTED = :NEW_POSTED WHERE " +
          "RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID AND STL_UNIT_ID = :STL_UNIT_ID AND TX_DATE = :TX_DATE AND POSTED = :POSTED");
        stmt.setString("NEW_POSTED", "F");
        stmt.setString("RCC_ID", rccId);
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setBigDecimal("STL_UNIT_ID", stlUnitId);
        stmt.setString("POSTED", "T");

        for (Date txDate : txDateList) {
          stmt.setDate("TX_DATE", new java.sql.Date(txDate.getTime()));

          // Only rows currently posted may be unposted; any date that fails rolls back the whole
          // batch.
          if (stmt.executeUpdate() == 0) {
            throw new Exception(messageBundle.getString("MSG_RSL_CAN_NOT_BE_UNPOSTED"));
          }
        } // for tx dates

        stmt.prepare("DELETE FROM RSL_OS WHERE RCC_ID = :RCC_ID AND " +
          "UNIT_ID = :UNIT_ID AND TX_DATE = :TX_DATE AND STL_UNIT_ID = :STL_UNIT_ID");
        stmt.setString("RCC_ID", rccId);
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setBigDecimal("STL_UNIT_ID", stlUnitId);

        for (Date txDate : txDateList) {
          stmt.setDate("TX_DATE", new java.sql.Date(txDate.getTime()));

          // Each unposted date must have had a link row; a missing one aborts and rolls back.
          if (stmt.executeUpdate() == 0) {
            throw new Exception(messageBundle.getString("MSG_RSL_CAN_NOT_BE_UNPOSTED"));
          }
        } // for
      }

      stmt.close();
      // Reversal runs after the flags are cleared; it books a voucher with negated sums instead of
      // deleting the original one.
      generateSettleVoucher(rccId, unitId, stlUnitId, txDateList, true);

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, result);
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Sums the settle rows of the given dates and, when debit and credit differ and the two units
   * belong to different fiscal units, adds, confirms, checks and posts one current-account
   * voucher. reverse negates every sum first.
   */
  private Object generateSettleVoucher(
    String rccId,
    BigDecimal unitId,
    BigDecimal stlUnitId,
    Date[] txDateList,
    boolean reverse
  ) throws Exception {
    NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
    SysParameterHome sph = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
    String caType = sph.getValue("RETAIL_SETTLE_CA_TYPE");
    String txType = sph.getValue("RETAIL_SETTLE_CA_TX_TYPE");
    BigDecimal fscTotal = BigDecimal.ZERO;
    BigDecimal tariffs = BigDecimal.ZERO;
    BigDecimal serviceFee = BigDecimal.ZERO;
    BigDecimal total = BigDecimal.ZERO;
    BigDecimal payTariffs = BigDecimal.ZERO;

    stmt.prepare("SELECT RT_VAL, RT_FEE, SV_CMS, PAY_VAL, RT_CMS FROM RSL " +
      "WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID AND STL_UNIT_ID = :STL_UNIT_ID AND TX_DATE = :TX_DATE");
    stmt.setString("RCC_ID", rccId);
    stmt.setBigDecimal("UNIT_ID", unitId);
    stmt.setBigDecimal("STL_UNIT_ID", stlUnitId);

    for (Date txDate : txDateList) {
      stmt.setDate("TX_DATE", new java.sql.Date(txDate.getTime()));

      ResultSet rs = stmt.executeQuery();

      // A date with no RSL row adds nothing; only the first row per date is read.
      if (rs.next()) {
        fscTotal = fscTotal.add(rs.getBigDecimal("RT_VAL"));
        tariffs = tariffs.add(rs.getBigDecimal("RT_FEE"));
        serviceFee = serviceFee.add(rs.getBigDecimal("SV_CMS"));
        total = total.add(rs.getBigDecimal("PAY_VAL"));
        payTariffs = payTariffs.add(rs.getBigDecimal("RT_CMS"));
      }

      rs.close();
    } // for

    if (reverse) {
      fscTotal = fscTotal.negate();
      tariffs = tariffs.negate();
      total = total.negate();
      serviceFee = serviceFee.negate();
      payTariffs = payTariffs.negate();
    }

    Object oid = null;
    // Debit is PAY_VAL + RT_CMS, credit is RT_VAL + RT_FEE + SV_CMS; e.g. 90 + 5 = 95 against 80 +
    // 10 + 3 = 93 gives a voucher for a difference of 2.
    BigDecimal db = total.add(payTariffs);
    BigDecimal cr = tariffs.add(fscTotal).add(serviceFee);

    // Equal sums, including an empty date list where both stay zero, give no voucher and a null
    // result.
    if (db.compareTo(cr) != 0) // A voucher is only needed when debit and credit differ
     {
      AccountBookHome abh = (AccountBookHome) WaiterFactory.getWaiter(AccountBookHome.class);
      VariantHolder result = new VariantHolder();
      VariantHolder rslList = new VariantHolder();
      rslList.value = new RecordSet[3];
      ((RecordSet[]) rslList.value)[0] = new RecordSet();

      if (!abh.get(unitId, rslList, result)) {
        throw new Exception((String) result.value);
      }

      BigDecimal fsclUnitId = ((RecordSet[]) rslList.value)[0].getRecord(0).getField(
          "FSCL_UNIT_ID").isNull() ? null
        : ((RecordSet[]) rslList.value)[0].getRecord(0).getField("FSCL_UNIT_ID").getNumber();
      // Without a fiscal unit on the settled unit no voucher is made.
      boolean generate = fsclUnitId != null; // The unit needs a fiscal unit

      if (generate) {
        VariantHolder pass = new VariantHolder();

        if (!abh.precheck(fsclUnitId, null, pass, result)) {
          throw new Exception((String) result.value);
        }

        // When precheck sets pass to true the voucher is skipped.
        if ((Boolean) pass.value) {
          generate = false;
        }
      }

      BigDecimal stlFsclUnitId = null;

      if (generate) {
        rslList.value = new RecordSet[3];
        ((RecordSet[]) rslList.value)[0] = new RecordSet();

        if (!abh.get(stlUnitId, rslList, result)) {
          throw new Exception((String) result.value);
        }

        // Unlike the first lookup, this field is read without a null check.
        stlFsclUnitId = ((RecordSet[]) rslList.value)[0].getRecord(0).getField(
            "FSCL_UNIT_ID").getNumber();

        // No voucher when both units share the same fiscal unit
        if (fsclUnitId.compareTo(stlFsclUnitId) == 0) {
          generate = false;
        }
      }

      if (generate) {
        SysUserPaHome uph = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
        BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
                                                       .getContext()
                                                       .getTopic("OWNER_ID");
        boolean hasPasskey = uph.hasPasskey();

        try {
          // Voucher calls run as the fiscal unit of the settled unit with a granted passkey, so
          // they pass the owner and permission checks of the caller's own unit.
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
            fsclUnitId);
          uph.grantPasskey();

          CurrentAccountVoucherHome cavh = (CurrentAccountVoucherHome) WaiterFactory.getWaiter(CurrentAccountVoucherHome.class);
          rslList.value = new RecordSet[] { new RecordSet(), new RecordSet() };

          if (!cavh.getStructure(rslList, result)) {
            throw new Exception((String) result.value);
          }

          RecordSet cav = ((RecordSet[]) rslList.value)[0];
          RecordSet dtl = ((RecordSet[]) rslList.value)[1];
          VariantHolder totalCount = new VariantHolder();
          VariantHolder saved = new VariantHolder();
          cav.clear();
          dtl.clear();

          Record cavRec = cav.append();
          cavRec.getField("CA_VAL_FORM").setString("BL");
          cavRec.getField("IS_MEMO").setString("F");
          cavRec.getField("CA_TX_TYPE").setString(txType);

          // Debit below credit books kind OI, otherwise OO; equality never reaches here.
          if (db.compareTo(cr) < 0)
           {
            cavRec.getField("CA_TX_KIND").setString("OI");
          } else {
            cavRec.getField("CA_TX_KIND").setString("OO");
          }

          cavRec.post();

          Record dtlRec = dtl.append();
          dtlRec.getField("DB_VAL").setNumber(db);
          dtlRec.getField("CR_VAL").setNumber(cr);

          VariantHolder carlList = new VariantHolder();
          RecordSet carl = new RecordSet();
          carlList.value = carl;

          if (!((CurrentAccountHome) WaiterFactory.getWaiter(CurrentAccountHome.class)).getByUnit(
              fsclUnitId, stlFsclUnitId, caType, carlList, result)) {
            throw new Exception((String) result.value);
          }

          // Assumes getByUnit returns at least one current account between the two fiscal units.
          BigDecimal caId = carl.getRecord(0).getField("CA_ID").getNumber();
          dtlRec.getField("CA_ID").setNumber(caId);
          dtlRec.post();

          DeltaRecordSet[] confirmCmds = {
            new DeltaRecordSet(),
            new DeltaRecordSet()
          };
          RecordSetHelper.saveToDeltaRecordSet(cav, confirmCmds[0]);
          RecordSetHelper.saveToDeltaRecordSet(dtl, confirmCmds[1]);

          if (!cavh.add(null, confirmCmds, totalCount, saved, result)) {
            throw new Exception((String) result.value);
          }

          if (!cavh.confirm(totalCount.value, null, result)) {
            throw new Exception((String) result.value);
          }

          if (!cavh.check(totalCount.value, null, result)) {
            throw new Exception((String) result.value);
          }

          if (!cavh.post(totalCount.value, null, result)) {
            throw new Exception((String) result.value);
          }

          // The value from add (not the header record) is returned and becomes oids in post, which
          // reads it as [unit id, document number] for RSL_OS rows; null means no voucher was
          // made.
          oid = totalCount.value;
        } finally {
          // Only revoke a passkey this method granted, so a caller that already held one keeps it;
          // restoring OWNER_ID afterwards undoes the switch to the fiscal unit even when a step
          // throws.
          if (!hasPasskey) {
            uph.revokePasskey();
          }

          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
            ownerId);
        }
      } // if generate
    }

    stmt.close();

    return oid;
  }
}
