/*
 * Builds the sub-ledger report for each detail account of the session's unit and each account item
 * its usage allows. Each row holds the opening balances at the first period of the requested
 * range, the debit and credit totals over the range, and the closing balances at its last period,
 * all from SUB_LEDG_H. report checks the feature and permission, reads the book's INIT and CUR
 * periods through AccountBookHome, and rejects ranges outside them. It then runs one grouped
 * query. Any failure comes back as false with errorMsg set.
 */
package com.jalratro.crosslink.finance.generalledger.waiter;

import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.generalledger.homeintf.SubLedgerReportHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SubLedgerReportWaiter implements SubLedgerReportHome{
  /**
   * Only the period-limit message is read from this package's Res bundle.
   */
  private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.
      getBundle(SubLedgerReportWaiter.class.getPackage().getName() + ".Res");

  public SubLedgerReportWaiter() {
  }

  public boolean report(Object criteria, VariantHolder<Object> rs,
                              VariantHolder<String> errorMsg) throws
      RemoteException {
    NamedStatement sql;

    try {
      AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER");

      SysUserPaHome secHome = WaiterFactory.getWaiter(
        SysUserPaHome.class);

      if (!secHome.validate(null, "SUB_LEDGER_REPORT",
                            Global.UNKNOWN_ID, errorMsg)) {
        throw new Exception(errorMsg.value);
      }

      BigDecimal ownerID = (BigDecimal) WaiterFactory.getSession().getContext().
        getTopic("OWNER_ID");
      // criteria must be a HashMap holding Integer FROM_YEAR, TO_YEAR, FROM_PERD and TO_PERD. If
      // any is missing, unboxing fails and report returns false. AC_NUM and AC_ITEM_NUM are
      // optional prefixes.
      HashMap rptCriteria = (HashMap) criteria;

      BigDecimal fromFsclYear = new BigDecimal((Integer)rptCriteria.get("FROM_YEAR"));
      BigDecimal toFsclYear = new BigDecimal((Integer)rptCriteria.get("TO_YEAR"));
      BigDecimal fromFsclPerd = new BigDecimal((Integer)rptCriteria.get("FROM_PERD"));
      BigDecimal toFsclPerd = new BigDecimal((Integer)rptCriteria.get("TO_PERD"));
      String fromAcNum = (String)rptCriteria.get("AC_NUM");
      String fromAcItemNum = (String)rptCriteria.get("AC_ITEM_NUM");
      RecordSet result = (RecordSet) rs.value;
      AccountBookHome accountBookHome = WaiterFactory.
                                       getWaiter(AccountBookHome.class);
      VariantHolder<Object> outRecordSet = new VariantHolder<Object> ();

      // AccountBookHome.get receives a three-slot array with only slot 0 filled. The book's period
      // bounds are then read from record 0 of slot 0.
      outRecordSet.value = new RecordSet[3];
      ( (RecordSet[]) outRecordSet.value)[0] = new RecordSet();
      boolean ok = accountBookHome.get(ownerID, outRecordSet, errorMsg);

      if (!ok) {
        throw new Exception(errorMsg.value);
      }

      BigDecimal curFsclYear = ( (RecordSet[]) outRecordSet.value)[0].getRecord(
          0).getField("CUR_FSCL_YEAR").getNumber();
      BigDecimal curFsclPerd = ( (RecordSet[]) outRecordSet.value)[0].getRecord(
          0).getField("CUR_FSCL_PERD").getNumber();
      BigDecimal initFsclYear = ( (RecordSet[]) outRecordSet.value)[0].getRecord(0).
          getField("INIT_FSCL_YEAR").getNumber();
      BigDecimal initFsclPerd = ( (RecordSet[]) outRecordSet.value)[0].getRecord(0).
          getField("INIT_FSCL_PERD").getNumber();

      // Periods compare as year*100+period, which keeps order while periods stay below 100: year 5
      // period 12 gives 512, which is below 601 for year 6 period 1. The range must start at or
      // after INIT and end strictly before CUR. With INIT 501 and CUR 603, a range of 502..602
      // passes, but one ending at 603 is rejected.
      if (fromFsclYear.intValue() * 100 + fromFsclPerd.intValue() <
          initFsclYear.intValue() * 100 + initFsclPerd.intValue() ||
          toFsclYear.intValue() * 100 + toFsclPerd.intValue() >=
          curFsclYear.intValue() * 100 + curFsclPerd.intValue()) {
        throw new Exception(MESSAGE_BUNDLE.getString(
            "MSG_FISCAL_PERIOD_IN_REPORT_EXCEEDS_LIMIT"));
      }

      sql = new NamedStatement(TxUnit.getConnection());

      // INIT balances sum only rows of the from period, and FNL balances only rows of the to
      // period, with $IIF$ giving 0 for other rows. DB_VAL and CR_VAL sum every period the BETWEEN
      // join admits. For example, range 502..504 with debits 10, 20 and 30 gives DB_VAL 60. Items
      // with no history in the range still appear, through the LEFT OUTER JOIN.
      String sql1 = "SELECT A.AC_ITEM_ID, A.AC_ITEM_NUM, A.AC_ITEM_NAME, " +
          "A.AC_ID, A.AC_NUM, A.AC_NAME, SUM($IIF$(B.FSCL_YEAR = " +
          fromFsclYear.intValue() + " AND B.FSCL_PERD = " +
          fromFsclPerd.intValue() + ", B.INIT_DB_BAL, 0)) AS INIT_DB_BAL, " +
          "SUM($IIF$(B.FSCL_YEAR = " + fromFsclYear.intValue() +
          " AND B.FSCL_PERD = " + fromFsclPerd.intValue() +
          ", B.INIT_CR_BAL, 0)) AS INIT_CR_BAL, " +
          "SUM(B.DB_VAL) AS DB_VAL, SUM(B.CR_VAL) AS CR_VAL, " +
          "SUM($IIF$(B.FSCL_YEAR = " + toFsclYear.intValue() +
          " AND B.FSCL_PERD = " + toFsclPerd.intValue() +
          ", B.FNL_DB_BAL, 0)) AS FNL_DB_BAL, " +
          "SUM($IIF$(B.FSCL_YEAR = " + toFsclYear.intValue() +
          " AND B.FSCL_PERD = " + toFsclPerd.intValue() +
          ", B.FNL_CR_BAL, 0)) AS FNL_CR_BAL " +
          "FROM " +
          "(" +
          "SELECT A.*, C.AC_ITEM_ID, C.AC_ITEM_NUM, C.AC_ITEM_NAME " +
          "FROM $@ACCESS@((" +
          "$(SELECT A.UNIT_ID, A.AB_TYPE, B.AC_ID, B.AC_NUM, B.AC_NAME " +
          "FROM AB_PF A INNER JOIN ACCOUNT B ON (A.AB_TYPE = B.AB_TYPE) " +
          "WHERE A.UNIT_ID = " + ownerID + " AND B.IS_DTL = '" +
          "T" + "'" +
          ") A " +
          "INNER JOIN AC_USG B ON (A.UNIT_ID = B.UNIT_ID AND A.AC_ID = B.AC_ID)$@ACCESS@)$ " +
          "INNER JOIN AC_ITEM C ON (B.UNIT_ID = C.UNIT_ID AND B.AC_TYPE = C.AC_TYPE)$@ACCESS@)$" +
          ") A " +
          "LEFT OUTER JOIN SUB_LEDG_H B " +
          "ON (A.UNIT_ID = B.UNIT_ID AND " +
          "A.AC_ID = B.AC_ID AND " +
          "A.AC_ITEM_ID = B.AC_ITEM_ID AND " +
          "B.FSCL_YEAR * 100 + B.FSCL_PERD BETWEEN " +
          (fromFsclYear.intValue() * 100 + fromFsclPerd.intValue()) + " AND " +
          (toFsclYear.intValue() * 100 + toFsclPerd.intValue()) + ")";

      // The optional prefix conditions are joined with AND. If neither prefix is given, the query
      // gets no WHERE clause.
      String sonWhereCondition = "";
      if (fromAcNum != null && fromAcNum.length() != 0) {
        if(sonWhereCondition.length() >0) {
          sonWhereCondition += " AND ";
        }
        sonWhereCondition +=
            "A.AC_NUM LIKE :AC_NUM";
      }
      if (fromAcItemNum != null && fromAcItemNum.length() != 0) {
        if(sonWhereCondition.length() >0) {
          sonWhereCondition += " AND ";
        }
        sonWhereCondition +=
            "A.AC_ITEM_NUM LIKE :AC_ITEM_NUM";
      }
      if(sonWhereCondition.length() >0)
        sql1 += " WHERE " + sonWhereCondition;

      // GROUP BY collapses the per-period history rows into one row per account item and account.
      sql.prepare(sql1 +
                   " GROUP BY A.AC_ITEM_ID, A.AC_ITEM_NUM, " +
          "A.AC_ITEM_NAME, A.AC_ID, A.AC_NUM, A.AC_NAME " +
          "ORDER BY A.AC_NUM ");
      // Prefix filters are bound as parameters
      if (fromAcNum != null && fromAcNum.length() != 0) {
        // Appending % turns the value into a prefix match, so 11 matches 11, 110 and 1102. The
        // same tests that added each condition guard its binding, which keeps the text and the
        // parameters in step.
        sql.setString("AC_NUM", fromAcNum + "%");
      }
      if (fromAcItemNum != null && fromAcItemNum.length() != 0) {
        sql.setString("AC_ITEM_NUM", fromAcItemNum + "%");
      }
      RecordSetHelper.loadFromResultSet(sql.executeQuery(), result);
      sql.close();

      return true;
    }
    catch (Exception e) {
      // A range outside the book's periods, a refused permission or a failed query all end here as
      // false, with the message in errorMsg.
      ExceptionFormat.format(e, errorMsg);
      return false;
    }
  }
}
