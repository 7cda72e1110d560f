/*
 * Builds a general ledger sheet for the session's unit: for each detail account, and optionally
 * each account item, it emits opening-balance, per-period and year-to-date rows with running
 * balances over a range of fiscal periods. The single method report calls
 * AttributeJudger.checkEnabled and the SysUserPaHome validation, then reads the range and flags
 * from the criteria map. It asks AccountBookHome for the current fiscal period and picks the
 * ledger period whose closing balance serves as the opening balance. Two SQL queries built with
 * ProvideHelper.composeSql load the opening balances and the per-period voucher sums, both ordered
 * by account number. A forward merge over the two result sets fills the caller's RecordSet, which
 * is then trimmed to maxRows when that option is given.
 */
package com.jalratro.crosslink.finance.generalledger.waiter;

import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.generalledger.homeintf.GeneralLedgerSheetHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * The waiter class implementation of GeneralLedgerSheetHome
 */
public class GeneralLedgerSheetWaiter implements GeneralLedgerSheetHome {
  /**
   * Returns true with the sheet in result.value, or false with the error text in message. criteria
   * must be a HashMap holding Integer FROM_YEAR, FROM_PERD, TO_YEAR and TO_PERD and Boolean
   * UNPOST_INCLUDED and AC_ITEM_EXPANDED; a missing key throws during unboxing and ends in the
   * false branch. options must be a HashMap, and result.value must already hold a RecordSet, which
   * is cleared and refilled.
   */
  public boolean report(Object criteria, Object options,
                        VariantHolder<Object> result, VariantHolder<String> message) {
    try {
      AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER");

      // A failed validation is turned into an exception carrying message.value, so it leaves
      // through the same catch as every other error.
      if (!(WaiterFactory.getWaiter(SysUserPaHome.class).
            validate(null,"GENERAL_LEDGER_SHEET",Global.UNKNOWN_ID,
                     message))) {
        throw new Exception(message.value);
      }
      // The unit comes from the session's OWNER_ID topic, not from criteria, so every query below
      // is limited to that owner.
      BigDecimal unitId = (BigDecimal)WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");
      HashMap map = (HashMap)criteria;
      BigDecimal fromFiscalYear = new BigDecimal(((Integer)map.get("FROM_YEAR")).
          intValue());
      BigDecimal fromFiscalPeriod = new BigDecimal(((Integer)map.
          get("FROM_PERD")).intValue());
      BigDecimal toFiscalYear = new BigDecimal(((Integer)map.get("TO_YEAR")).
                                               intValue());
      BigDecimal toFiscalPeriod = new BigDecimal(((Integer)map.get("TO_PERD")).
          intValue());
      boolean isUnpostIncluded = (Boolean)map.get("UNPOST_INCLUDED");
      boolean isACItemExpanded = (Boolean)map.get("AC_ITEM_EXPANDED");

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // Maps output column names to the aliased SQL columns; composeSql receives it together with
      // options.
      HashMap cm = new HashMap();

      cm.put("AC_ID","A.AC_ID");
      cm.put("AC_NUM","A.AC_NUM");
      cm.put("AC_NAME","A.AC_NAME");
      cm.put("AC_ITEM_ID","A.AC_ITEM_ID");
      cm.put("AC_ITEM_NUM","A.AC_ITEM_NUM");
      cm.put("AC_ITEM_NAME","A.AC_ITEM_NAME");

      // DATA_TYPE is defined inline, and the other fields reuse column definitions by TABLE.COLUMN
      // name. DB_BAL and CR_BAL are built from the DB_VAL and CR_VAL definitions and then renamed.
      RecordFormat rf = new RecordFormat("@");

      rf.appendField(new RecordFieldFormat("DATA_TYPE","DATA_TYPE",22,10,0));
      rf.appendField(new RecordFieldFormat("ACCOUNT.AC_ID"));
      rf.appendField(new RecordFieldFormat("ACCOUNT.AC_NUM"));
      rf.appendField(new RecordFieldFormat("ACCOUNT.AC_NAME"));
      rf.appendField(new RecordFieldFormat("AC_ITEM.AC_ITEM_ID"));
      rf.appendField(new RecordFieldFormat("AC_ITEM.AC_ITEM_NUM"));
      rf.appendField(new RecordFieldFormat("AC_ITEM.AC_ITEM_NAME"));
      rf.appendField(new RecordFieldFormat("FSCL_PERD.FSCL_YEAR"));
      rf.appendField(new RecordFieldFormat("FSCL_PERD.FSCL_PERD"));
      rf.appendField(new RecordFieldFormat("GEN_LEDG_H.DB_VAL"));
      rf.appendField(new RecordFieldFormat("GEN_LEDG_H.CR_VAL"));
      RecordFieldFormat rff = new RecordFieldFormat("GEN_LEDG_H.DB_VAL");
      rff.setName("DB_BAL");
      rff.setLabel("DB_BAL");
      rf.appendField(rff);
      rff = new RecordFieldFormat("GEN_LEDG_H.CR_VAL");
      rff.setName("CR_BAL");
      rff.setLabel("CR_BAL");
      rf.appendField(rff);

      RecordSet rs = (RecordSet)result.value;

      // clear(rf) gives the caller's set this layout, and every row the merge loop appends later
      // is shaped by it.
      rs.clear(rf);
      rs.setTrace(false);

      // maxRows is taken out of the caller's options map before composeSql sees it, so the row
      // limit is applied only after the whole sheet is built. A value of -1, or any value up to 0,
      // means no limit.
      HashMap om = (HashMap)options;
      int maxRows = -1;
      if (om.containsKey("maxRows")) {
        maxRows = ((Integer)om.get("maxRows")).intValue();
        om.remove("maxRows");
      }

      // get fills the array passed through fsecal; only slot 0 is created here and read below.
      AccountBookHome accbh = WaiterFactory
          .getWaiter(AccountBookHome.class);
      VariantHolder fsecal = new VariantHolder();
      RecordSet tempRs[] = new RecordSet[3];
      tempRs[0] = new RecordSet();
      fsecal.value = tempRs;

      if (!accbh.get(unitId, fsecal, message)) {
        throw new Exception(message.value);
      }

      // Both values are read from the first record of the first RecordSet that the account book
      // filled.
      BigDecimal currentFiscalYear = ((RecordSet[])fsecal.value)[0].getRecord(0).
          getField("CUR_FSCL_YEAR").
          getNumber();
      BigDecimal currentFiscalPeriod = ((RecordSet[])fsecal.value)[0].
          getRecord(0).
          getField("CUR_FSCL_PERD").getNumber();
      // The default opening point is the last period of the year before FROM_YEAR, found by a MAX
      // query over FSCL_PERD rows of that year with no unit filter.
      BigDecimal beginFiscalYear = fromFiscalYear.subtract(BigDecimal.ONE);
      BigDecimal beginFiscalPeriod = BigDecimal.ZERO;

      ns.prepare("SELECT MAX(A.FSCL_PERD) AS FSCL_PERD " +
                 "FROM FSCL_PERD A " +
                 "WHERE A.FSCL_YEAR = :FSCL_YEAR");

      ns.setBigDecimal("FSCL_YEAR",beginFiscalYear);

      ResultSet rss = ns.executeQuery();

      // A year without periods leaves period 0, so the opening balance is 0 and its range starts
      // at that year.
      if (rss.next() && rss.getBigDecimal("FSCL_PERD") != null) {
        beginFiscalPeriod = rss.getBigDecimal("FSCL_PERD");
      }

      rss.close();

      // Year*100+period turns a (year, period) pair into one comparable number; for example, year
      // 5 period 12 gives 512. When the book's current period is at or before the opening period,
      // such as current 510 against opening 512, the opening point moves to the book's previous
      // period. If that call returns false, it moves to period 0 of the year before the current
      // one.
      if (currentFiscalYear.intValue() * 100 + currentFiscalPeriod.intValue() <=
          beginFiscalYear.intValue() * 100 + beginFiscalPeriod.intValue()) {
        VariantHolder lastFiscalYear = new VariantHolder();
        VariantHolder lastFiscalPeriod = new VariantHolder();

        if (accbh.getPreviousPeriod(unitId, lastFiscalYear,lastFiscalPeriod,
                                    message)) {
          beginFiscalYear = (BigDecimal)lastFiscalYear.value;
          beginFiscalPeriod = (BigDecimal)lastFiscalPeriod.value;
        }
        else {
          beginFiscalYear = currentFiscalYear.subtract(BigDecimal.ONE);
          beginFiscalPeriod = BigDecimal.ZERO;
        }
      }

      RecordSet beginBalanceRs = new RecordSet();
      StringBuffer vall = new StringBuffer();

      // The opening-balance query yields one YEAR_INIT row per detail account (IS_DTL = 'T') of
      // the unit's book type, stamped with FROM_YEAR and period 0, and takes the final balances of
      // the opening period. A missing ledger row gives 0 on both sides. The opening year and
      // period are written into the SQL as literals, while the unit and the detail flag are bound.
      if (isACItemExpanded) {
        vall.append("SELECT 'YEAR_INIT' AS DATA_TYPE, A.AC_ID, A.AC_NUM, A.AC_NAME, A.BAL_DIR, ");
        vall.append("A.AC_ITEM_ID, A.AC_ITEM_NUM, A.AC_ITEM_NAME, ");
        vall.append(fromFiscalYear).append(" AS FSCL_YEAR, 0 AS FSCL_PERD, ");
        // Rows with an item take the SUB_LEDG_H final balance (alias C), and rows without one take
        // the GEN_LEDG_H balance (alias B).
        vall.append(
            "$IIF$(A.AC_ITEM_ID IS NULL, $IIF$(B.FNL_DB_BAL IS NULL, 0, B.FNL_DB_BAL), $IIF$(C.FNL_DB_BAL IS NULL, 0, C.FNL_DB_BAL))")
            .append(" AS DB_BAL, ");
        vall.append(
            "$IIF$(A.AC_ITEM_ID IS NULL, $IIF$(B.FNL_CR_BAL IS NULL, 0, B.FNL_CR_BAL), $IIF$(C.FNL_CR_BAL IS NULL, 0, C.FNL_CR_BAL))")
            .append(" AS CR_BAL ");
        vall.append("FROM $@ACCESS@($");
        vall.append("(");
        // Accounts are joined through AC_USG to every AC_ITEM of the same account type. One
        // account therefore yields one row per item, or a single row with null item columns when
        // it has none.
        vall.append("SELECT A.*, C.AC_ITEM_ID, C.AC_ITEM_NUM, C.AC_ITEM_NAME ");
        vall.append("FROM (");
        vall.append("(");
        vall.append("SELECT A.UNIT_ID, ");
        vall.append(beginFiscalYear).append(" AS FSCL_YEAR, ");
        vall.append(beginFiscalPeriod).append(" AS FSCL_PERD, ");
        vall.append("B.AC_ID, B.AC_NUM, B.AC_NAME, B.IS_DTL, B.BAL_DIR ");
        vall.append("FROM (AB_PF A INNER JOIN ACCOUNT B ON (A.AB_TYPE = B.AB_TYPE)) ");
        vall.append("WHERE A.UNIT_ID = :UNIT_ID AND B.IS_DTL = :IS_DTL");
        vall.append(") A LEFT OUTER JOIN AC_USG B ON (A.UNIT_ID = B.UNIT_ID AND A.AC_ID = B.AC_ID)) ");
        vall.append(
            "LEFT OUTER JOIN AC_ITEM C ON (B.UNIT_ID = C.UNIT_ID AND B.AC_TYPE = C.AC_TYPE) ");
        vall.append(") A ");
        vall.append(
            "LEFT OUTER JOIN GEN_LEDG_H B ");
        vall.append(
            "ON (A.UNIT_ID = B.UNIT_ID AND A.FSCL_YEAR = B.FSCL_YEAR AND A.FSCL_PERD = B.FSCL_PERD AND A.AC_ID = B.AC_ID)$@ACCESS@)$ ");
        vall.append(
            "LEFT OUTER JOIN SUB_LEDG_H C ");
        vall.append(
            "ON (A.UNIT_ID = C.UNIT_ID AND A.FSCL_YEAR = C.FSCL_YEAR AND A.FSCL_PERD = C.FSCL_PERD AND A.AC_ID = C.AC_ID AND A.AC_ITEM_ID = C.AC_ITEM_ID)");
      }
      else {
        // Without item expansion the same query reads GEN_LEDG_H only and yields one row per
        // detail account.
        vall.append("SELECT 'YEAR_INIT' AS DATA_TYPE, A.AC_ID, A.AC_NUM, A.AC_NAME, A.BAL_DIR, ");
        vall.append(fromFiscalYear).append(" AS FSCL_YEAR, 0 AS FSCL_PERD, ");
        vall.append("$IIF$(B.FNL_DB_BAL IS NULL, 0, B.FNL_DB_BAL) AS DB_BAL, ");
        vall.append("$IIF$(B.FNL_CR_BAL IS NULL, 0, B.FNL_CR_BAL) AS CR_BAL ");
        vall.append("FROM ");
        vall.append("(");
        vall.append("SELECT A.UNIT_ID, ");
        vall.append(beginFiscalYear).append(" AS FSCL_YEAR, ");
        vall.append(beginFiscalPeriod).append(" AS FSCL_PERD, ");
        vall.append("B.AC_ID, B.AC_NUM, B.AC_NAME, B.IS_DTL, B.BAL_DIR ");
        vall.append("FROM AB_PF A INNER JOIN ACCOUNT B ON (A.AB_TYPE = B.AB_TYPE)");
        vall.append("WHERE A.UNIT_ID = :UNIT_ID AND B.IS_DTL = :IS_DTL");
        vall.append(") A LEFT OUTER JOIN GEN_LEDG_H B ");
        vall.append(
            "ON (A.UNIT_ID = B.UNIT_ID AND A.FSCL_YEAR = B.FSCL_YEAR AND A.FSCL_PERD = B.FSCL_PERD AND A.AC_ID = B.AC_ID)");
      }

      // Ordered by account number, plus item number when expanded; the merge loop relies on the
      // period query using the same order.
      ProvideHelper.composeSql(ns,vall.toString(),"","","A.AC_NUM" + (isACItemExpanded ? ", A.AC_ITEM_NUM" : ""),
                "",options,cm);

      ns.setBigDecimal("UNIT_ID",unitId);
      ns.setString("IS_DTL","T");

      rss = ns.executeQuery();

      RecordSetHelper.loadFromResultSet(rss,beginBalanceRs);

      ns.close();

      RecordSet periodAccAmtRs = new RecordSet();

      vall = new StringBuffer();

      // The period query pairs every detail account (and item) with every fiscal period in range
      // and sums the unit's voucher lines per pair. A period with no vouchers still yields a row,
      // with NULL sums.
      if (isACItemExpanded) {
        vall.append("SELECT 'PERD_ACC' AS DATA_TYPE, A.AC_ID, A.AC_NUM, A.AC_NAME, A.AC_ITEM_ID, A.AC_ITEM_NUM, A.AC_ITEM_NAME, ");
        vall.append(
            "A.FSCL_YEAR, A.FSCL_PERD, SUM(B.DB_VAL) AS DB_VAL, SUM(B.CR_VAL) AS CR_VAL FROM ");
        vall.append("(SELECT * FROM ");
        vall.append(
            "(SELECT A.*, C.AC_ITEM_ID, C.AC_ITEM_NUM, C.AC_ITEM_NAME FROM ");
        vall.append("((SELECT A.UNIT_ID, B.AC_ID, B.AC_NUM, B.AC_NAME, B.IS_DTL, B.BAL_DIR ");
        vall.append(
            "FROM (AB_PF A INNER JOIN ACCOUNT B ON (A.AB_TYPE = B.AB_TYPE)) ");
        vall.append("WHERE A.UNIT_ID = :UNIT_ID AND B.IS_DTL = :IS_DTL) A LEFT OUTER JOIN AC_USG B ON (A.UNIT_ID = B.UNIT_ID AND A.AC_ID = B.AC_ID)) ");
        vall.append(
            "LEFT OUTER JOIN AC_ITEM C ON (B.UNIT_ID = C.UNIT_ID AND B.AC_TYPE = C.AC_TYPE) ");
        // Periods come from the GLOBAL_ID calendar; the unit's own FSCL_PERD row, when present,
        // overrides the from and to dates.
        vall.append(") A, (SELECT A.FSCL_YEAR AS FSCL_YEAR, ");
        vall.append(
            "A.FSCL_PERD AS FSCL_PERD, $IIF$(B.FROM_DATE IS NULL, A.FROM_DATE, B.FROM_DATE) AS FROM_DATE, ");
        vall.append(
            "$IIF$(B.TO_DATE IS NULL, A.TO_DATE, B.TO_DATE) AS TO_DATE ");
        vall.append("FROM FSCL_PERD A ");
        vall.append(
            "LEFT OUTER JOIN FSCL_PERD B ON (B.UNIT_ID = :UNIT_ID_2 AND A.FSCL_YEAR = B.FSCL_YEAR AND A.FSCL_PERD = B.FSCL_PERD) ");
        vall.append("WHERE A.UNIT_ID = ").append(Global.GLOBAL_ID);
        // The range starts just after the opening period. Opening year 5 period 12 gives 512 + 1 =
        // 513, so the first period included is 601. With opening period 0 nothing is added, so the
        // range starts at 500 and period 1 of year 5 is included.
        vall.append(
            " AND (A.FSCL_YEAR * 100 + A.FSCL_PERD) BETWEEN ").append(beginFiscalYear.
            intValue() * 100 + beginFiscalPeriod.intValue() + (beginFiscalPeriod.signum() > 0 ? 1 : 0));
        vall.append(" AND ").append(toFiscalYear.intValue() * 100 +
                                    toFiscalPeriod.intValue()).append(") B");
        vall.append(") A ");

        vall.append("LEFT OUTER JOIN ");
        vall.append("(");
        vall.append(
            "SELECT A.UNIT_ID, A.VCH_NUM, A.FSCL_DATE, B.LINE_NUM, B.AC_ID, C.AC_ITEM_ID, B.DB_VAL, B.CR_VAL ");
        vall.append("FROM ((VCH A INNER JOIN VCH_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.VCH_NUM = B.VCH_NUM)) ");
        vall.append("LEFT OUTER JOIN VCH_ITEM C ");
        vall.append("ON (B.UNIT_ID = C.UNIT_ID AND B.VCH_NUM = C.VCH_NUM AND B.LINE_NUM = C.LINE_NUM)) ");
        vall.append("WHERE ");
        // With UNPOST_INCLUDED, vouchers count when PROGRESS is CK or PS and CANCELLED is 'F';
        // otherwise only vouchers with EFFECTIVE = 'T' count.
        vall.append( (isUnpostIncluded ?
                      "A.PROGRESS IN (:PROGRESS1, :PROGRESS2) AND A.CANCELLED = :CANCELLED" :
                      "A.EFFECTIVE = :EFFECTIVE")).append(") B ");
        // A voucher line joins a row when its account and item match and its FSCL_DATE lies within
        // the period's dates.
        vall.append(
            "ON (A.UNIT_ID = B.UNIT_ID AND A.AC_ID = B.AC_ID AND A.AC_ITEM_ID = B.AC_ITEM_ID AND ");
        vall.append("B.FSCL_DATE BETWEEN A.FROM_DATE AND A.TO_DATE)");
      }
      else {
        vall.append("SELECT 'PERD_ACC' AS DATA_TYPE, A.AC_ID, A.AC_NUM, A.AC_NAME, ");
        vall.append("A.FSCL_YEAR, A.FSCL_PERD, SUM(B.DB_VAL) AS DB_VAL, SUM(B.CR_VAL) AS CR_VAL FROM ");
        vall.append("(SELECT * FROM ");
        vall.append(
            "(SELECT A.UNIT_ID, B.AC_ID, B.AC_NUM, B.AC_NAME, B.IS_DTL FROM AB_PF A INNER JOIN ACCOUNT B ON (A.AB_TYPE = B.AB_TYPE) ");
        vall.append("WHERE A.UNIT_ID = :UNIT_ID AND B.IS_DTL = :IS_DTL) A, (SELECT A.FSCL_YEAR AS FSCL_YEAR, ");
        vall.append(
            "A.FSCL_PERD AS FSCL_PERD, $IIF$(B.FROM_DATE IS NULL, A.FROM_DATE, B.FROM_DATE) AS FROM_DATE, ");
        vall.append(
            "$IIF$(B.TO_DATE IS NULL, A.TO_DATE, B.TO_DATE) AS TO_DATE ");
        vall.append("FROM FSCL_PERD A ");
        vall.append(
            "LEFT OUTER JOIN FSCL_PERD B ON (B.UNIT_ID = :UNIT_ID_2 AND A.FSCL_YEAR = B.FSCL_YEAR AND A.FSCL_PERD = B.FSCL_PERD) ");
        vall.append("WHERE A.UNIT_ID = ").append(Global.GLOBAL_ID);
        vall.append(
            " AND (A.FSCL_YEAR * 100 + A.FSCL_PERD) BETWEEN ").append(beginFiscalYear.
            intValue() * 100 + beginFiscalPeriod.intValue() + (beginFiscalPeriod.signum() > 0 ? 1 : 0));
        vall.append(" AND ").append(toFiscalYear.intValue() * 100 +
                                    toFiscalPeriod.intValue()).append(") B");
        vall.append(") A ");

        vall.append("LEFT OUTER JOIN ");
        vall.append("(");
        vall.append(
            "SELECT A.UNIT_ID, A.VCH_NUM, A.FSCL_DATE, B.LINE_NUM, B.AC_ID, B.DB_VAL, B.CR_VAL ");
        vall.append("FROM VCH A INNER JOIN VCH_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.VCH_NUM = B.VCH_NUM) ");
        vall.append("WHERE ");
        vall.append( (isUnpostIncluded ?
                      "A.PROGRESS IN (:PROGRESS1, :PROGRESS2) AND A.CANCELLED = :CANCELLED" :
                      "A.EFFECTIVE = :EFFECTIVE")).append(") B ");
        vall.append(
            "ON (A.UNIT_ID = B.UNIT_ID AND A.AC_ID = B.AC_ID AND ");
        vall.append("B.FSCL_DATE BETWEEN A.FROM_DATE AND A.TO_DATE)");
      }

      // Grouped by account, item and period, and ordered by account number, item number, year and
      // period. Each account's periods therefore arrive together and in time order.
      ProvideHelper.composeSql(ns,vall.toString(),"",
          "A.AC_ID, A.AC_NUM, A.AC_NAME"
          + (isACItemExpanded ? ", A.AC_ITEM_ID, A.AC_ITEM_NUM, A.AC_ITEM_NAME" : "")
          + ", A.FSCL_YEAR, A.FSCL_PERD",
          "A.AC_NUM" + (isACItemExpanded ? ", A.AC_ITEM_NUM" : "") + ", A.FSCL_YEAR, A.FSCL_PERD","",
          options,cm);

      // Only the placeholders present in the chosen WHERE branch are bound.
      if (isUnpostIncluded) {
        ns.setString("PROGRESS1","CK");
        ns.setString("PROGRESS2","PS");
        ns.setString("CANCELLED","F");
      }
      else {
        ns.setString("EFFECTIVE","T");
      }

      // UNIT_ID_2 binds the same unit for the override join on FSCL_PERD.
      ns.setBigDecimal("UNIT_ID",unitId);
      ns.setBigDecimal("UNIT_ID_2", unitId);
      ns.setString("IS_DTL","T");

      rss = ns.executeQuery();

      RecordSetHelper.loadFromResultSet(rss,periodAccAmtRs);

      ns.close();

      // j is the cursor into the period rows. It is declared outside the account loop, so each
      // period row is visited once across all accounts.
      int j = 0;

      for (int i = 0; i < beginBalanceRs.recordCount(); i++) {
        Record beginBalance = beginBalanceRs.getRecord(i);
        BigDecimal yearPeriodAccAmtFiscalYear = beginFiscalYear;
        String acNum = beginBalance.getField("AC_NUM").getString();
        String acItemNum = (isACItemExpanded ?
                            beginBalance.getField("AC_ITEM_NUM").getString() : "");
        String balDir = beginBalance.getField("BAL_DIR").getString();

        // The queried opening row is emitted as is only when the opening point was moved into
        // FROM_YEAR itself. Otherwise the merge writes FROM_YEAR's YEAR_INIT row when it reaches
        // the first period of that year.
        if (fromFiscalYear.intValue() == beginFiscalYear.intValue()) {
          Record yearInitBalance = rs.append();

          yearInitBalance.copyFrom(beginBalanceRs.getRecord(i), null);
          yearInitBalance.post();
        }

        // yearAccAmt holds the opening balance of the year being walked, and perdAccAmt holds the
        // year-to-date sums of that year's periods.
        BigDecimal yearAccAmtDbVal, yearAccAmtCrVal, perdAccAmtDbVal,
            perdAccAmtCrVal;

        yearAccAmtDbVal = beginBalance.getField("DB_BAL").
            getNumber();
        yearAccAmtCrVal = beginBalance.getField("CR_BAL").
            getNumber();

        perdAccAmtDbVal = perdAccAmtCrVal = BigDecimal.ZERO;

        // Both record sets are ordered by account, so the period cursor only moves forward.
        for (; j < periodAccAmtRs.recordCount(); j++) {
          Record periodAccAmt = periodAccAmtRs.getRecord(j);
          String thisAcNum = periodAccAmt.getField("AC_NUM").getString();
          String thisAcItemNum = (isACItemExpanded ?
                                  periodAccAmt.getField("AC_ITEM_NUM").getString() : "");

          BigDecimal thisFiscalYear = periodAccAmt.getField("FSCL_YEAR").
              getNumber();
          BigDecimal thisFiscalPeriod = periodAccAmt.getField("FSCL_PERD").
              getNumber();

          // Period rows for accounts that sort before the current one have no opening row and are
          // skipped. The comparison uses Java string order, which must agree with the database
          // ORDER BY for the merge to pair rows correctly.
          if (acNum.compareTo(thisAcNum) >
              0 ||
              (acNum.compareTo(thisAcNum) == 0 &&
               acItemNum.compareTo(thisAcItemNum) > 0)) {
            continue;
          }

          // The first row of a later account stops the inner loop without advancing j, so the next
          // account starts at that row.
          if (!(acNum.equals(thisAcNum) && acItemNum.equals(thisAcItemNum))) {
            break;
          }

          // A new fiscal year starts: carry the accumulated amounts into the opening balance.
          if (thisFiscalYear.intValue() > yearPeriodAccAmtFiscalYear.intValue()) {
            // Debit-direction accounts net everything onto the debit side. An opening of 100 debit
            // and 30 credit plus year sums of 50 debit and 20 credit gives 100 - 30 + 50 - 20 =
            // 100 debit and 0 credit. Credit-direction accounts mirror this.
            if (balDir.equals("D")) {
              yearAccAmtDbVal = yearAccAmtDbVal.subtract(yearAccAmtCrVal).add(
                  perdAccAmtDbVal).subtract(perdAccAmtCrVal);
              yearAccAmtCrVal = BigDecimal.ZERO;
            }
            else if (balDir.equals("C")) {
              yearAccAmtCrVal = yearAccAmtCrVal.subtract(yearAccAmtDbVal).add(
                  perdAccAmtCrVal).subtract(perdAccAmtDbVal);
              yearAccAmtDbVal = BigDecimal.ZERO;
            }
            else {
              // Any other direction keeps the two sides apart and adds each one.
              yearAccAmtDbVal = yearAccAmtDbVal.add(perdAccAmtDbVal);
              yearAccAmtCrVal = yearAccAmtCrVal.add(perdAccAmtCrVal);
            }

            perdAccAmtDbVal = perdAccAmtCrVal = BigDecimal.ZERO;

            // A YEAR_INIT row is written for each later year, and for FROM_YEAR unless the queried
            // opening row was already written above.
            if ( (thisFiscalYear.intValue() > fromFiscalYear.intValue()) ||
                (thisFiscalYear.intValue() == fromFiscalYear.intValue() &&
                 fromFiscalYear.intValue() != beginFiscalYear.intValue())) {
              Record yearInit = rs.append();
              yearInit.copyFrom(beginBalance, null);
              yearInit.getField("DATA_TYPE").
                  setString("YEAR_INIT");
              yearInit.getField("FSCL_YEAR").setNumber(
                  periodAccAmt.getField(
                  "FSCL_YEAR").getNumber());
              yearInit.getField("FSCL_PERD").setNumber(BigDecimal.ZERO);
              yearInit.getField("DB_VAL").clear();
              yearInit.getField("CR_VAL").clear();
              yearInit.getField("DB_BAL").setNumber(yearAccAmtDbVal);
              yearInit.getField("CR_BAL").setNumber(yearAccAmtCrVal);

              // Only the FROM_YEAR opening row keeps the account number and names; later years
              // leave them blank.
              if (thisFiscalYear.intValue() > fromFiscalYear.intValue()) {
                yearInit.getField("AC_NUM").clear();
                yearInit.getField("AC_NAME").clear();
                yearInit.getField("AC_ITEM_NUM").clear();
                yearInit.getField("AC_ITEM_NAME").clear();
              }

              yearInit.post();
            }
          }

          // Records the year of this row so that the next change of year for this account is
          // detected.
          yearPeriodAccAmtFiscalYear = periodAccAmt.getField("FSCL_YEAR").
              getNumber();
          // This adds the period's amounts to the year-to-date totals used by the YEAR_ACC row and
          // the balance; a period without postings sums to NULL and adds nothing.
          perdAccAmtDbVal = perdAccAmtDbVal.add(periodAccAmt.getField("DB_VAL").isNull() ?
                                                BigDecimal.ZERO : periodAccAmt.getField("DB_VAL").getNumber());
          perdAccAmtCrVal = perdAccAmtCrVal.add(periodAccAmt.getField("CR_VAL").isNull() ?
                                                BigDecimal.ZERO : periodAccAmt.getField("CR_VAL").getNumber());

          BigDecimal calcYearAccDbVal, calcYearAccCrVal;
          // The running balance after this period uses the same rule as the year roll-over, but
          // leaves the stored opening balance unchanged.
          if (balDir.equals("D")) {
            calcYearAccDbVal = yearAccAmtDbVal.subtract(yearAccAmtCrVal).add(
                perdAccAmtDbVal).subtract(perdAccAmtCrVal);
            calcYearAccCrVal = BigDecimal.ZERO;
          }
          else if (balDir.equals("C")) {
            calcYearAccCrVal = yearAccAmtCrVal.subtract(yearAccAmtDbVal).add(
                perdAccAmtCrVal).subtract(perdAccAmtDbVal);
            calcYearAccDbVal = BigDecimal.ZERO;
          }
          else {
            calcYearAccDbVal = yearAccAmtDbVal.add(perdAccAmtDbVal);
            calcYearAccCrVal = yearAccAmtCrVal.add(perdAccAmtCrVal);
          }

          // Earlier years, and periods before FROM_PERD in FROM_YEAR, only feed the accumulators.
          // From there on, each period adds a PERD_ACC row with its own sums and a YEAR_ACC row
          // with the year-to-date sums, both carrying the running balance.
          if ( (thisFiscalYear.intValue() > fromFiscalYear.intValue()) ||
              (thisFiscalYear.intValue() == fromFiscalYear.intValue() &&
               thisFiscalPeriod.intValue() >= fromFiscalPeriod.intValue())) {
            Record periodAccRecord = rs.append();
            periodAccRecord.copyFrom(periodAccAmt, null);
            periodAccRecord.getField("DB_BAL").setNumber(calcYearAccDbVal);
            periodAccRecord.getField("CR_BAL").setNumber(calcYearAccCrVal);
            // Period rows leave the account number and names blank, so these appear only on the
            // FROM_YEAR opening row.
            periodAccRecord.getField("AC_NUM").clear();
            periodAccRecord.getField("AC_NAME").clear();
            periodAccRecord.getField("AC_ITEM_NUM").clear();
            periodAccRecord.getField("AC_ITEM_NAME").clear();
            periodAccRecord.post();

            Record yearAccRecord = rs.append();
            yearAccRecord.copyFrom(periodAccAmt, null);
            yearAccRecord.getField("DATA_TYPE").setString("YEAR_ACC");
            yearAccRecord.getField("DB_VAL").setNumber(perdAccAmtDbVal);
            yearAccRecord.getField("CR_VAL").setNumber(perdAccAmtCrVal);
            yearAccRecord.getField("DB_BAL").setNumber(calcYearAccDbVal);
            yearAccRecord.getField("CR_BAL").setNumber(calcYearAccCrVal);
            yearAccRecord.getField("AC_NUM").clear();
            yearAccRecord.getField("AC_NAME").clear();
            yearAccRecord.getField("AC_ITEM_NUM").clear();
            yearAccRecord.getField("AC_ITEM_NAME").clear();
            yearAccRecord.post();
          }
        }
      }
      // Deletes from the end so that the indexes of rows still to be visited do not shift; with
      // maxRows 3 and five rows, rows 4 and 3 are deleted.
      if (maxRows > 0) {
        for (int i = rs.recordCount() - 1; i >= maxRows; i--) {
          rs.delete(i);
        }
      }
      result.value = rs;

      return true;
    }
    catch(Exception e) {
      // Any failure, including the errors thrown above, is written into message and reported as
      // false.
      ExceptionFormat.format(e,message);

      return false;
    }
  }
}
