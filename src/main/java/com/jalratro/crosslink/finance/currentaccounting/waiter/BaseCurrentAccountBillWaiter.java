/*
 * Builds a current-account statement for one unit and one counterpart unit over a date range,
 * filling three record sets supplied by the caller. A single summary record gets three kinds of
 * value: current balances read from CA, opening balances found by taking away all CA_TX movement
 * since FROM_DATE, and closing balances. It also gets the period totals for each movement kind. A
 * second set gets one row per fiscal date with running balances, and a third gets the individual
 * transactions in the range. A permission check through the SysUserPaHome waiter may narrow every
 * query to a list of counterpart units, and any failure is caught and reported through errorHolder
 * with a false result.
 */
package com.jalratro.crosslink.finance.currentaccounting.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.BaseCurrentAccountBillHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Stateless implementation of BaseCurrentAccountBillHome; its only field is a constant SQL prefix,
 * so one instance can serve concurrent calls as far as this class is concerned.
 */
public class BaseCurrentAccountBillWaiter implements BaseCurrentAccountBillHome {
  /**
   * Transaction listing that the caller completes with a WHERE clause written against alias A for
   * CA_TX and B for CA. The SYS_UNIT and SYS_UNIT_OWNER joins are outer joins, so a transaction
   * still appears with null CA_UNIT_NUM or CA_UNIT_NAME when the counterpart unit has no name or
   * number row.
   */
  private static final String CA_TX_SELECT_LEFT =
      "SELECT A.UNIT_ID, A.CA_TX_ID, A.FSCL_DATE, A.TX_TIME, A.CA_ID, B.CA_UNIT_ID, " +
      " F.UNIT_NUM AS CA_UNIT_NUM, C.UNIT_NAME AS CA_UNIT_NAME, A.DOC_TYPE, A.DOC_UNIT_ID, " +
      " A.DOC_NUM, A.CA_TX_TYPE, A.CA_TX_KIND, A.CA_VAL_FORM, A.IS_MEMO, A.DB_VAL, A.CR_VAL, A.REMARKS " +
      "FROM (((CA_TX A " +
      " INNER JOIN CA B ON (A.UNIT_ID = B.UNIT_ID AND A.CA_ID = B.CA_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT C " +
      " ON (B.CA_UNIT_ID = C.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER F " +
      "ON (B.CA_UNIT_ID = F.UNIT_ID AND B.UNIT_ID = F.OWNER_ID)) ";


  /**
   * Expects params to be a HashMap holding Date values under FROM_DATE and TO_DATE, and
   * recordSets.value to be a RecordSet array of at least three entries. Returns true after posting
   * the summary record, or false with the error text placed in errorHolder.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public boolean bill(BigDecimal unitId, BigDecimal caUnitId, String caType,
                      Object params, VariantHolder<Object> recordSets,
                      VariantHolder<String> errorHolder) {
    try {
      // One NamedStatement is re-prepared for every query in turn, and each result is read or
      // loaded into a record set before the next prepare.
      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      Date fromDate = (Date) ( (HashMap) params).get("FROM_DATE");
      Date toDate = (Date) ( (HashMap) params).get("TO_DATE");
      // Index 0 receives the single summary record, index 1 the per-date balance changes and index
      // 2 the transaction detail rows.
      RecordSet balanceInfoRecSet = ( (RecordSet[]) recordSets.value)[0];
      RecordSet balChangeRecSet = ( (RecordSet[]) recordSets.value)[1];
      RecordSet currentAccountTxRecSet = ( (RecordSet[]) recordSets.value)[2];
      // Both dates become eight-digit year, month, day text, which is pasted into the $STRTODATE$
      // calls of the later SQL strings.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
      String strFromDate = sdf.format(fromDate);
      String strToDate = sdf.format(toDate);
        // The WHERE 1 = 2 filter returns no rows, so this query only gives balanceInfoRecSet its
        // column layout. Every numeric column is typed from B.DB_VAL and the two date columns from
        // B.FSCL_DATE, and the code below fills the values by hand.
        s.prepare("SELECT D.UNIT_NUM AS CA_UNIT_NUM, C.UNIT_NAME AS CA_UNIT_NAME, " +
                  "B.FSCL_DATE AS FROM_DATE, B.FSCL_DATE AS TO_DATE, " +
                  "B.DB_VAL AS INIT_DB_BAL, B.DB_VAL AS INIT_CR_BAL, " +
                  "B.DB_VAL AS INIT_DB_MEMO_BAL, B.DB_VAL AS INIT_CR_MEMO_BAL, " +
                  "B.DB_VAL AS INIT_DB_ACC_BAL, B.DB_VAL AS INIT_DB_FRZ_BAL, " +
                  "B.DB_VAL AS INIT_CR_ACC_BAL, B.DB_VAL AS INIT_CR_FRZ_BAL, " +
                  "DB_VAL AS END_DB_BAL, B.DB_VAL AS END_CR_BAL, " +
                  "B.DB_VAL AS END_DB_MEMO_BAL, B.DB_VAL AS END_CR_MEMO_BAL, " +
                  "B.DB_VAL AS END_DB_ACC_BAL, B.DB_VAL AS END_DB_FRZ_BAL, " +
                  "B.DB_VAL AS END_CR_ACC_BAL, DB_VAL AS END_CR_FRZ_BAL," +
                  "B.DB_VAL AS CUR_DB_BAL, B.DB_VAL AS CUR_CR_BAL, " +
                  "B.DB_VAL AS CUR_DB_MEMO_BAL, B.DB_VAL AS CUR_CR_MEMO_BAL, " +
                  "B.DB_VAL AS CUR_DB_ACC_BAL, B.DB_VAL AS CUR_DB_FRZ_BAL, " +
                  "B.DB_VAL AS CUR_CR_ACC_BAL, B.DB_VAL AS CUR_CR_FRZ_BAL, " +
                  // 账龄部分
                  "B.DB_VAL AS RV_VAL, B.DB_VAL AS DV_VAL, B.DB_VAL AS RI_VAL, B.DB_VAL AS RO_VAL, " +
                  "B.DB_VAL AS SI_VAL, B.DB_VAL AS SO_VAL, B.DB_VAL AS FI_VAL, B.DB_VAL AS FO_VAL, " +
                  "B.DB_VAL AS OI_VAL, B.DB_VAL AS OO_VAL, " +
                  "B.DB_VAL AS DB_ACC_VAL, B.DB_VAL AS DB_FRZ_VAL, " +
                  "B.DB_VAL AS CR_ACC_VAL, B.DB_VAL AS CR_FRZ_VAL, " +
                  "B.DB_VAL AS DB_MEMO_VAL, B.DB_VAL AS CR_MEMO_VAL, " +
                  // 预收预付
                  "B.DB_VAL AS INIT_RVA_BAL, B.DB_VAL AS CUR_RVA_BAL, B.DB_VAL AS END_RVA_BAL, B.DB_VAL AS RVA_VAL, " +
                  "B.DB_VAL AS INIT_PYA_BAL, B.DB_VAL AS CUR_PYA_BAL, B.DB_VAL AS END_PYA_BAL, B.DB_VAL AS PYA_VAL " +
                  "FROM ((CA A INNER JOIN CA_TX B ON (A.UNIT_ID = B.UNIT_ID AND A.CA_ID = B.CA_ID)) " +
                  "INNER JOIN SYS_UNIT C ON (A.CA_UNIT_ID = C.UNIT_ID)) " +
                  "INNER JOIN SYS_UNIT_OWNER D ON (A.CA_UNIT_ID = D.UNIT_ID AND A.UNIT_ID = D.OWNER_ID) " +
                  "WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(s.executeQuery(), balanceInfoRecSet);
    
        // The one summary record; every later step writes into this record, and it is only posted
        // at the end.
        Record NewRec = balanceInfoRecSet.append();
        NewRec.getField("FROM_DATE").setDate(fromDate);
        NewRec.getField("TO_DATE").setDate(toDate);
    
        s.prepare("SELECT A.UNIT_NUM, B.UNIT_NAME FROM SYS_UNIT_OWNER A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID) WHERE A.OWNER_ID = :UNIT_ID AND A.UNIT_ID = :CA_UNIT_ID");
        s.setBigDecimal("UNIT_ID", unitId);
        s.setBigDecimal("CA_UNIT_ID", caUnitId);
    
        ResultSet unitRS = s.executeQuery();
        // When the owner relation has no row, CA_UNIT_NUM and CA_UNIT_NAME keep whatever value
        // append gave them, and the bill still proceeds.
        if (unitRS.next()) {
          NewRec.getField("CA_UNIT_NUM").setString(unitRS.getString("UNIT_NUM"));
          NewRec.getField("CA_UNIT_NAME").setString(unitRS.getString("UNIT_NAME"));
        }
        unitRS.close();
    
        // Base filter shared by the four later queries. Each query names CA as B, so the same text
        // works both on CA alone and on CA_TX joined to CA. The ids are inlined through
        // BigDecimal.toString.
        StringBuffer sbCondition = new StringBuffer(" WHERE B.CA_UNIT_ID = " + caUnitId + " AND B.UNIT_ID = " + unitId);
        VariantHolder allData = new VariantHolder();
        VariantHolder ownerIds = new VariantHolder();
        // The function name checked depends on whether unitId equals the session's OWNER_ID topic.
        // If they are equal, CURRENT_ACCOUNT_BILL is checked; otherwise
        // PARTNER_CURRENT_ACCOUNT_BILL. allData and ownerIds come back filled by the waiter.
        if (!WaiterFactory.getWaiter(SysUserPaHome.class).examine(null,
            (unitId.compareTo((BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"))==0?"CURRENT_ACCOUNT_BILL":"PARTNER_CURRENT_ACCOUNT_BILL"),
            allData,
            ownerIds, errorHolder)) {
              // Turns a refused or failed check into an exception, so the catch below returns
              // false with the message the waiter left in errorHolder.
              throw new Exception(errorHolder.value);
          }
        // allData must hold a Boolean. When it is false, the permitted counterpart ids become an
        // IN list; for example, ids 5 and 9 give (B.CA_UNIT_ID IN (5,9)). This list is ANDed with
        // the fixed CA_UNIT_ID test.
        if (! ( (Boolean) allData.value)) {
          //不是管理员
          BigDecimal[] ids = (BigDecimal[]) ownerIds.value;
          // sbCondition already holds the base filter here, so the AND separator is always added.
          if (sbCondition.length() > 0) {
            sbCondition.append(" AND ");
          }
          sbCondition.append("(B.CA_UNIT_ID IN (");
          for (int i = 0; i < ids.length; ++i) {
            if (i > 0) {
              sbCondition.append(",");
            }
            sbCondition.append(ids[i]);
          }
          sbCondition.append("))");
        }
        String conditions = sbCondition.toString();
        // A null or empty caType leaves the type unfiltered. Single quotes are doubled inside the
        // literal, so A'B is written as 'A''B'.
        if (caType != null && caType.length() > 0) {
          conditions += " AND B.CA_TYPE = '" + caType.replace("'", "''") + "' ";
        }
        // Current balances are summed over every CA row that passes the filter. The HAVING clause
        // yields no row when nothing matches or when every DB_BAL is null.
        s.prepare(
            "SELECT SUM(B.DB_BAL) AS DB_BAL, SUM(B.CR_BAL) AS CR_BAL, " +
            "SUM(B.DB_MEMO_BAL) AS DB_MEMO_BAL, SUM(B.CR_MEMO_BAL) AS CR_MEMO_BAL," +
            "SUM(B.DB_ACC_BAL) AS DB_ACC_BAL, SUM(B.CR_ACC_BAL) AS CR_ACC_BAL," +
            " SUM(B.DB_FRZ_BAL) AS DB_FRZ_BAL, SUM(B.CR_FRZ_BAL) AS CR_FRZ_BAL," +
            // 预收预付
            " SUM(B.RVA_BAL) AS RVA_BAL, SUM(B.PYA_BAL) AS PYA_BAL " +
            "FROM CA B " + conditions + " HAVING SUM(B.DB_BAL) IS NOT NULL");
        ResultSet currentBalRS = s.executeQuery();
    
        // 截止当前
        BigDecimal curDbBalance = BigDecimal.ZERO, curCrBalance = BigDecimal.ZERO,
            curDbMemoBalance = BigDecimal.ZERO, curCrMemoBalance = BigDecimal.ZERO,
            curDbAccBalance = BigDecimal.ZERO, curDbFrzBalance = BigDecimal.ZERO,
            curCrAccBalance = BigDecimal.ZERO, curCrFrzBalance = BigDecimal.ZERO,
            curRvaBalance = BigDecimal.ZERO, curPyaBalance = BigDecimal.ZERO;
        // With no row, all current balances stay ZERO, and the opening and closing values below
        // are then built from zero.
        if (currentBalRS.next()) {
          // 截止当前
          curDbBalance = currentBalRS.getBigDecimal("DB_BAL");
          curCrBalance = currentBalRS.getBigDecimal("CR_BAL");
          curDbMemoBalance = currentBalRS.getBigDecimal("DB_MEMO_BAL");
          curCrMemoBalance = currentBalRS.getBigDecimal("CR_MEMO_BAL");
          curDbAccBalance = currentBalRS.getBigDecimal("DB_ACC_BAL");
          curDbFrzBalance = currentBalRS.getBigDecimal("DB_FRZ_BAL");
          curCrAccBalance = currentBalRS.getBigDecimal("CR_ACC_BAL");
          curCrFrzBalance = currentBalRS.getBigDecimal("CR_FRZ_BAL");
          // 截止当前
          curRvaBalance = currentBalRS.getBigDecimal("RVA_BAL");
          curPyaBalance = currentBalRS.getBigDecimal("PYA_BAL");
        }
        // These CUR_* fields keep the balances as of now, not as of TO_DATE.
        NewRec.getField("CUR_DB_BAL").setNumber(curDbBalance);
        NewRec.getField("CUR_CR_BAL").setNumber(curCrBalance);
        NewRec.getField("CUR_DB_MEMO_BAL").setNumber(curDbMemoBalance);
        NewRec.getField("CUR_CR_MEMO_BAL").setNumber(curCrMemoBalance);
        NewRec.getField("CUR_DB_ACC_BAL").setNumber(curDbAccBalance);
        NewRec.getField("CUR_DB_FRZ_BAL").setNumber(curDbFrzBalance);
        NewRec.getField("CUR_CR_ACC_BAL").setNumber(curCrAccBalance);
        NewRec.getField("CUR_CR_FRZ_BAL").setNumber(curCrFrzBalance);
        // 截止当前
        NewRec.getField("CUR_RVA_BAL").setNumber(curRvaBalance);
        NewRec.getField("CUR_PYA_BAL").setNumber(curPyaBalance);

        // 业务单据
        StringBuffer whereSb = new StringBuffer(conditions);
        // Both bounds are inclusive, so transactions dated exactly FROM_DATE or TO_DATE are
        // listed.
        whereSb.append(" AND A.FSCL_DATE >= $STRTODATE$('" + strFromDate + "')");
        whereSb.append(" AND A.FSCL_DATE <= $STRTODATE$('" + strToDate + "')");
        // Rows come back in CA_TX_ID order, not by date.
        String sql = CA_TX_SELECT_LEFT + whereSb.toString() + " ORDER BY A.CA_TX_ID";
        s.prepare(sql);
        RecordSetHelper.loadFromResultSet(s.executeQuery(), currentAccountTxRecSet);
    
        // 初始至日期部分
        s.prepare("SELECT SUM($IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'F', " +
                  "($IIF$(B.BAL_DIR = 'B', A.DB_VAL, $IIF$(B.BAL_DIR = 'D', A.DB_VAL - A.CR_VAL, 0))), 0)) " +
                  "AS INIT_DB_BAL, " +
                  "SUM($IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'F'," +
                  "($IIF$(B.BAL_DIR = 'B', A.CR_VAL, $IIF$(B.BAL_DIR = 'C', A.CR_VAL - A.DB_VAL, 0))), 0)) " +
                  "AS INIT_CR_BAL, " +
                  "SUM($IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'T', " +
                  "($IIF$(B.BAL_DIR = 'B', A.DB_VAL, $IIF$(B.BAL_DIR = 'D', A.DB_VAL - A.CR_VAL, 0))), 0)) " +
                  "AS INIT_DB_MEMO_BAL, " +
                  "SUM($IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'T', " +
                  "($IIF$(B.BAL_DIR = 'B', A.CR_VAL, $IIF$(B.BAL_DIR = 'C', A.CR_VAL - A.DB_VAL, 0))), 0)) " +
                  "AS INIT_CR_MEMO_BAL, " +
                  // 冻结期初
                  "SUM($IIF$(A.CA_VAL_FORM = 'FZ', " +
                  "($IIF$(B.BAL_DIR = 'B', A.DB_VAL, $IIF$(B.BAL_DIR = 'D', A.DB_VAL - A.CR_VAL, 0))), 0)) " +
                  "AS INIT_DB_FRZ_BAL, " +
                  "SUM($IIF$(A.CA_VAL_FORM = 'FZ'," +
                  "($IIF$(B.BAL_DIR = 'B', A.CR_VAL, $IIF$(B.BAL_DIR = 'C', A.CR_VAL - A.DB_VAL, 0))), 0)) " +
                  "AS INIT_CR_FRZ_BAL, " +
                  // 暂收暂付期初
                  "SUM($IIF$(A.CA_VAL_FORM = 'AC', " +
                  "($IIF$(B.BAL_DIR = 'B', A.DB_VAL, $IIF$(B.BAL_DIR = 'D', A.DB_VAL - A.CR_VAL, 0))), 0)) " +
                  "AS INIT_DB_ACC_BAL, " +
                  "SUM($IIF$(A.CA_VAL_FORM = 'AC', " +
                  "($IIF$(B.BAL_DIR = 'B', A.CR_VAL, $IIF$(B.BAL_DIR = 'C', A.CR_VAL - A.DB_VAL, 0))), 0)) " +
                  "AS INIT_CR_ACC_BAL, " +
                  // 预收预付
                  "SUM($IIF$(A.CA_VAL_FORM = 'PG', A.DB_VAL, 0)) AS INIT_RVA_BAL, " +
                  "SUM($IIF$(A.CA_VAL_FORM = 'PG', A.CR_VAL, 0)) AS INIT_PYA_BAL " +
                  "FROM (CA_TX A INNER JOIN CA B ON (A.UNIT_ID = B.UNIT_ID AND A.CA_ID = B.CA_ID)) " +
                  conditions +
                  " AND A.FSCL_DATE >= $STRTODATE$('" + strFromDate +
                  "') GROUP BY B.UNIT_ID, B.CA_UNIT_ID");
        // The filter fixes both UNIT_ID and CA_UNIT_ID, so the GROUP BY gives at most one row, and
        // only that row is read.
        ResultSet initBalRS = s.executeQuery();
        // 期初
        BigDecimal initDbBalance = curDbBalance, initCrBalance = curCrBalance,
            initDbMemoBalance = curDbMemoBalance, initCrMemoBalance = curCrMemoBalance,
            initDbFrzBalance = curDbFrzBalance, initCrFrzBalance = curCrFrzBalance,
            initDbAccBalance = curDbAccBalance, initCrAccBalance = curCrAccBalance,
            initRvaBalance = curRvaBalance, initPyaBalance = curPyaBalance;
    
        // 截止当前发生
        BigDecimal curRvVal = BigDecimal.ZERO, curDvVal = BigDecimal.ZERO,
            curRiVal = BigDecimal.ZERO, curRoVal = BigDecimal.ZERO,
            curSiVal = BigDecimal.ZERO, curSoVal = BigDecimal.ZERO,
            curFiVal = BigDecimal.ZERO, curFoVal = BigDecimal.ZERO,
            curOiVal = BigDecimal.ZERO, curOoVal = BigDecimal.ZERO,
            curDbAccVal = BigDecimal.ZERO, curDbFrzVal = BigDecimal.ZERO,
            curCrAccVal = BigDecimal.ZERO, curCrFrzVal = BigDecimal.ZERO,
            curDbMemoVal = BigDecimal.ZERO, curCrMemoVal = BigDecimal.ZERO,
            curRvaVal = BigDecimal.ZERO, curPyaVal = BigDecimal.ZERO;
    
        // Opening balance = current balance minus movement since FROM_DATE. Example: current debit
        // balance 1000 and debit movement since FROM_DATE 300 give an opening of 700. When there
        // is no movement since FROM_DATE, the init* values equal the current balances.
        if (initBalRS.next()) {
          // 1)期初=本期期末－本期发生额
          initDbBalance = curDbBalance.subtract(initBalRS.getBigDecimal("INIT_DB_BAL"));
          initCrBalance = curCrBalance.subtract(initBalRS.getBigDecimal("INIT_CR_BAL"));
          // 预收预付
          initRvaBalance = curRvaBalance.subtract(initBalRS.getBigDecimal("INIT_RVA_BAL"));
          initPyaBalance = curPyaBalance.subtract(initBalRS.getBigDecimal("INIT_PYA_BAL"));
          initDbMemoBalance = curDbMemoBalance.subtract(initBalRS.getBigDecimal("INIT_DB_MEMO_BAL"));
          initCrMemoBalance = curCrMemoBalance.subtract(initBalRS.getBigDecimal("INIT_CR_MEMO_BAL"));
          initDbFrzBalance = curDbFrzBalance.subtract(initBalRS.getBigDecimal("INIT_DB_FRZ_BAL"));
          initCrFrzBalance = curCrFrzBalance.subtract(initBalRS.getBigDecimal("INIT_CR_FRZ_BAL"));
          initDbAccBalance = curDbAccBalance.subtract(initBalRS.getBigDecimal("INIT_DB_ACC_BAL"));
          initCrAccBalance = curCrAccBalance.subtract(initBalRS.getBigDecimal("INIT_CR_ACC_BAL"));
        }
    
          // Opening balances are written before the loop below adds the in-range movement to the
          // same variables.
          NewRec.getField("INIT_DB_BAL").setNumber(initDbBalance);
          NewRec.getField("INIT_CR_BAL").setNumber(initCrBalance);
          NewRec.getField("INIT_RVA_BAL").setNumber(initRvaBalance);
          NewRec.getField("INIT_PYA_BAL").setNumber(initPyaBalance);
    
          NewRec.getField("INIT_DB_MEMO_BAL").setNumber(initDbMemoBalance);
          NewRec.getField("INIT_CR_MEMO_BAL").setNumber(initCrMemoBalance);
          NewRec.getField("INIT_DB_FRZ_BAL").setNumber(initDbFrzBalance);
          NewRec.getField("INIT_CR_FRZ_BAL").setNumber(initCrFrzBalance);
          NewRec.getField("INIT_DB_ACC_BAL").setNumber(initDbAccBalance);
          NewRec.getField("INIT_CR_ACC_BAL").setNumber(initCrAccBalance);
    
          // 2)期末=本期期末
          curDbBalance = initDbBalance;
          curCrBalance = initCrBalance;
          curRvaBalance = initRvaBalance;
          curPyaBalance = initPyaBalance;
    
          curDbMemoBalance = initDbMemoBalance;
          curCrMemoBalance = initCrMemoBalance;
          curDbFrzBalance = initDbFrzBalance;
          curCrFrzBalance = initCrFrzBalance;
          curDbAccBalance = initDbAccBalance;
          curCrAccBalance = initCrAccBalance;
        initBalRS.close();
    
        // Per-date movement between FROM_DATE and TO_DATE, grouped and ordered by FSCL_DATE. The
        // *_VAL columns are signed period amounts for each CA_TX_KIND or CA_VAL_FORM. The *_BAL
        // columns use the same BAL_DIR rule as the opening query, so each day's change fits onto
        // the opening balances.
        s.prepare("SELECT A.FSCL_DATE, " +
                  // 销售
                  " SUM($IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'F' AND A.CA_TX_KIND = 'RV', A.CR_VAL - A.DB_VAL, 0)) AS RV_VAL, " +
                  "SUM($IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'F' AND A.CA_TX_KIND = 'DV' , A.DB_VAL - A.CR_VAL, 0)) AS DV_VAL, " +
                  // 收退款
                  "SUM($IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'F' AND A.CA_TX_KIND = 'RI' ,A.CR_VAL - A.DB_VAL, 0)) AS RI_VAL, " +
                  "SUM($IIF$( A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'F' AND A.CA_TX_KIND = 'RO', A.DB_VAL - A.CR_VAL, 0)) AS RO_VAL, " +
                  // 付退款
                  "SUM($IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'F' AND A.CA_TX_KIND = 'SI', A.DB_VAL - A.CR_VAL, 0)) AS SI_VAL, " +
                  "SUM($IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'F' AND A.CA_TX_KIND = 'SO', A.CR_VAL - A.DB_VAL, 0)) AS SO_VAL, " +
                  // 借款
                  "SUM($IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'F' AND A.CA_TX_KIND = 'FI', A.DB_VAL - A.CR_VAL, 0)) AS FI_VAL, " +
                  "SUM($IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'F' AND A.CA_TX_KIND = 'FO', A.CR_VAL - A.DB_VAL, 0)) AS FO_VAL, " +
                  // 其他进账
                  "SUM($IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'F' AND A.CA_TX_KIND = 'OI', A.DB_VAL - A.CR_VAL, 0)) AS OI_VAL, " +
                  "SUM($IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'F' AND A.CA_TX_KIND = 'OO' , A.CR_VAL - A.DB_VAL, 0)) AS OO_VAL, " +
                  // 暂收
                  "SUM($IIF$(A.CA_VAL_FORM = 'AC', A.DB_VAL, 0)) AS DB_ACC_VAL, " +
                  // 冻结
                  "SUM($IIF$( A.CA_VAL_FORM = 'FZ', A.DB_VAL, 0)) AS DB_FRZ_VAL," +
                  // 暂付
                  "SUM($IIF$(A.CA_VAL_FORM = 'AC', A.CR_VAL, 0)) AS CR_ACC_VAL, " +
                  "SUM($IIF$( A.CA_VAL_FORM = 'FZ', A.CR_VAL, 0)) AS CR_FRZ_VAL, " +
                  // 期程
                  "SUM($IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'T', A.DB_VAL, 0)) AS DB_MEMO_VAL, " +
                  "SUM($IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'T', A.CR_VAL, 0)) AS CR_MEMO_VAL, " +
                  "SUM($IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'T', " +
                  "($IIF$(B.BAL_DIR = 'B', A.DB_VAL, $IIF$(B.BAL_DIR = 'D', A.DB_VAL - A.CR_VAL, 0))), 0)) AS DB_MEMO_BAL, " +
                  "SUM($IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'T', " +
                  "($IIF$(B.BAL_DIR = 'B', A.CR_VAL, $IIF$(B.BAL_DIR = 'C', A.CR_VAL - A.DB_VAL, 0))), 0)) AS CR_MEMO_BAL, " +
                  "SUM($IIF$(A.CA_VAL_FORM = 'FZ', " +
                  "($IIF$(B.BAL_DIR = 'B', A.DB_VAL, $IIF$(B.BAL_DIR = 'D', A.DB_VAL - A.CR_VAL, 0))), 0)) AS DB_FRZ_BAL, " +
                  "SUM($IIF$(A.CA_VAL_FORM = 'FZ', " +
                  "($IIF$(B.BAL_DIR = 'B', A.CR_VAL, $IIF$(B.BAL_DIR = 'C', A.CR_VAL - A.DB_VAL, 0))), 0)) AS CR_FRZ_BAL, " +
                  "SUM($IIF$(A.CA_VAL_FORM = 'AC', " +
                  "($IIF$(B.BAL_DIR = 'B', A.DB_VAL, $IIF$(B.BAL_DIR = 'D', A.DB_VAL - A.CR_VAL, 0))), 0)) AS DB_ACC_BAL, " +
                  "SUM($IIF$(A.CA_VAL_FORM = 'AC', " +
                  "($IIF$(B.BAL_DIR = 'B', A.CR_VAL, $IIF$(B.BAL_DIR = 'C', A.CR_VAL - A.DB_VAL, 0))), 0)) AS CR_ACC_BAL, " +
    
                  // 预收预付
                  "SUM($IIF$(A.CA_VAL_FORM = 'PG' , A.DB_VAL, 0)) AS RVA_VAL, " +
                  "SUM($IIF$(A.CA_VAL_FORM = 'PG' , A.CR_VAL, 0)) AS PYA_VAL, " +
    
                  // 账龄用2：用于计算日清偿合计
                  // 期初余额借方
                  "SUM($IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'F', " +
                  "($IIF$(B.BAL_DIR = 'B', A.DB_VAL, $IIF$(B.BAL_DIR = 'D', A.DB_VAL - A.CR_VAL, 0))), 0)) " +
                  "AS DB_BAL, " +
                  // 期初余额贷方
                  "SUM($IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'F', " +
                  "($IIF$(B.BAL_DIR = 'B', A.CR_VAL, $IIF$(B.BAL_DIR = 'C', A.CR_VAL - A.DB_VAL, 0))),0)) " +
                  "AS CR_BAL, " +
    
                  // 预收预付
                  // 期初预收
                  "SUM($IIF$(A.CA_VAL_FORM = 'PG' , A.DB_VAL, 0)) AS RVA_BAL, " +
                  // 期初预付
                  "SUM($IIF$(A.CA_VAL_FORM = 'PG' , A.CR_VAL, 0)) AS PYA_BAL " +
    
                  "FROM (CA_TX A INNER JOIN CA B ON (A.UNIT_ID = B.UNIT_ID AND A.CA_ID = B.CA_ID)) " +
                  conditions +
                  " AND A.FSCL_DATE >= $STRTODATE$('" + strFromDate +
                  "') AND A.FSCL_DATE <= $STRTODATE$('" + strToDate +
                  "') GROUP BY A.FSCL_DATE ORDER BY A.FSCL_DATE");
        // balChangeRecSet first holds each day's changes, and the loop below rewrites part of each
        // row in place.
        RecordSetHelper.loadFromResultSet(s.executeQuery(), balChangeRecSet);
        BigDecimal rvTotal = BigDecimal.ZERO, dvTotal = BigDecimal.ZERO,
            riTotal = BigDecimal.ZERO, roTotal = BigDecimal.ZERO,
            fiTotal = BigDecimal.ZERO, foTotal = BigDecimal.ZERO,
            siTotal = BigDecimal.ZERO, soTotal = BigDecimal.ZERO,
            oiTotal = BigDecimal.ZERO, ooTotal = BigDecimal.ZERO,
            dbAccTotal = BigDecimal.ZERO, dbFrzTotal = BigDecimal.ZERO,
            crAccTotal = BigDecimal.ZERO, crFrzTotal = BigDecimal.ZERO,
            dbMemoTotal = BigDecimal.ZERO, crMemoTotal = BigDecimal.ZERO,
            rvaTotal = BigDecimal.ZERO, pyaTotal = BigDecimal.ZERO;
    
        // Field names and totals are paired by index, so both arrays must keep the same order and
        // length. Because BigDecimal is immutable, the totals live only in bigTotal's slots, and
        // the separately named variables stay ZERO.
        String[] strCalcField = {"DV_VAL", "RV_VAL", "RI_VAL", "RO_VAL",
                                "SI_VAL", "SO_VAL", "FI_VAL", "FO_VAL",
                                "OI_VAL", "OO_VAL", "DB_ACC_VAL", "DB_FRZ_VAL",
                                "CR_ACC_VAL", "CR_FRZ_VAL", "DB_MEMO_VAL", "CR_MEMO_VAL",
                                "RVA_VAL", "PYA_VAL"};
        BigDecimal[] bigTotal = {dvTotal, rvTotal, riTotal, roTotal,
                                siTotal, soTotal, fiTotal, foTotal,
                                oiTotal, ooTotal, dbAccTotal, dbFrzTotal,
                                crAccTotal, crFrzTotal, dbMemoTotal, crMemoTotal,
                                rvaTotal, pyaTotal};
    
        Record currentAccountTxRecord = null;
        // Days are walked in date order, so each addition carries the running balance forward from
        // the opening value.
        for (int i = 0; i < balChangeRecSet.recordCount(); i++) {
          currentAccountTxRecord = balChangeRecSet.getRecord(i);
          // Running balance after this day; for example, opening debit 700 plus a day's DB_BAL of
          // 100 gives 800, and a next day of -50 gives 750.
          initDbBalance = initDbBalance.add(currentAccountTxRecord.getField("DB_BAL").getNumber());
          initCrBalance = initCrBalance.add(currentAccountTxRecord.getField("CR_BAL").getNumber());
          initRvaBalance = initRvaBalance.add(currentAccountTxRecord.getField("RVA_BAL").getNumber());
          initPyaBalance = initPyaBalance.add(currentAccountTxRecord.getField("PYA_BAL").getNumber());
    
          // 账龄部分
          for (int j = 0; j < strCalcField.length; ++j) {
            // Period total for each movement kind, summed over all days in the range.
            bigTotal[j] = bigTotal[j].add(currentAccountTxRecord.getField(strCalcField[j]).getNumber());
          }
    
          // The day's DB_BAL, CR_BAL, RVA_BAL and PYA_BAL change fields are replaced by the
          // running balance at the end of that day, then posted.
          currentAccountTxRecord.getField("DB_BAL").setNumber(initDbBalance);
          currentAccountTxRecord.getField("CR_BAL").setNumber(initCrBalance);
          currentAccountTxRecord.getField("RVA_BAL").setNumber(initRvaBalance);
          currentAccountTxRecord.getField("PYA_BAL").setNumber(initPyaBalance);
          currentAccountTxRecord.post();
    
          // The memo, FZ and AC fields are not overwritten in the row, so they still hold the
          // day's change. They feed only the closing balances, not a per-day running figure.
          initDbMemoBalance = initDbMemoBalance.add(currentAccountTxRecord.getField("DB_MEMO_BAL").getNumber());
          initCrMemoBalance = initCrMemoBalance.add(currentAccountTxRecord.getField("CR_MEMO_BAL").getNumber());
          initDbFrzBalance = initDbFrzBalance.add(currentAccountTxRecord.getField("DB_FRZ_BAL").getNumber());
          initCrFrzBalance = initCrFrzBalance.add(currentAccountTxRecord.getField("CR_FRZ_BAL").getNumber());
          initDbAccBalance = initDbAccBalance.add(currentAccountTxRecord.getField("DB_ACC_BAL").getNumber());
          initCrAccBalance = initCrAccBalance.add(currentAccountTxRecord.getField("CR_ACC_BAL").getNumber());
        }
    
        // 期初至日期计算
        for (int i = 0; i < strCalcField.length; ++i) {
          // Period totals go into the summary record under the same column names the daily query
          // used.
          NewRec.getField(strCalcField[i]).setNumber(bigTotal[i]);
        }
    
        // 期末
        NewRec.getField("END_DB_BAL").setNumber(initDbBalance);
        NewRec.getField("END_CR_BAL").setNumber(initCrBalance);
    
        // 期程
        NewRec.getField("END_DB_MEMO_BAL").setNumber(initDbMemoBalance);
        NewRec.getField("END_CR_MEMO_BAL").setNumber(initCrMemoBalance);
        NewRec.getField("END_DB_FRZ_BAL").setNumber(initDbFrzBalance);
        NewRec.getField("END_CR_FRZ_BAL").setNumber(initCrFrzBalance);
        NewRec.getField("END_DB_ACC_BAL").setNumber(initDbAccBalance);
        NewRec.getField("END_CR_ACC_BAL").setNumber(initCrAccBalance);
    
        // 预收预付
        // 期程
        NewRec.getField("END_RVA_BAL").setNumber(initRvaBalance);
        NewRec.getField("END_PYA_BAL").setNumber(initPyaBalance);
    
        // Posting is the last step, so a failure in any earlier query leaves the summary record
        // unposted.
        NewRec.post();
      s.close();
    } catch (Exception ex) {
      // Any exception from the queries, casts or permission check is turned into text in
      // errorHolder, and the caller receives false instead of an exception.
      ExceptionFormat.format(ex, errorHolder);
      return false;
    }
    return true;
  }
}
