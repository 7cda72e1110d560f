/*
 * Posts one cash movement to an account inside the current transaction. It first checks that the
 * HA row is active and has the given currency. It then runs the account-book precheck for the
 * date, adds receipts minus payments to BALANCE, and inserts an HA_TX journal row numbered from a
 * sequence. Last, it calls each extended booker that is switched on in a properties file loaded
 * once at class initialization. Any failure fills the message, marks the transaction for rollback
 * and returns false.
 */
package com.jalratro.crosslink.finance.cashbook.waiter;

import com.jalratro.crosslink.finance.cashbook.homeintf.CashAccountBookerHome;
import com.jalratro.crosslink.finance.cashbook.homeintf.CashAccountExtendedBooker;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * <p>Title: 现金记账服务实现</p>
 *
 */

public class CashAccountBookerWaiter implements CashAccountBookerHome {

  /**
   * Bundle "<package>.Res" is loaded once; if it is missing, class initialization fails with a
   * MissingResourceException.
   */
  private static final ResourceBundle messageBundle = ResourceBundle.getBundle(
      CashAccountBookerWaiter.class.getPackage().getName() + ".Res");
  /**
   * Fully qualified class names of the enabled extended bookers, fixed at class load; empty if the
   * properties file is missing or unreadable.
   */
  private static final String[] extendedBookerNames;
  static {
    ArrayList bookerNames = new ArrayList();
    Properties bookers = new Properties();
    try {
      // The resource path is the package name with dots turned into slashes, plus the file name. A
      // missing file gives a null stream, and load then throws NullPointerException, which the
      // catch below absorbs.
      bookers.load(CashAccountBookerWaiter.class.getClassLoader().
                   getResourceAsStream(
                       (CashAccountBookerWaiter.class.getPackage().getName() +
                       ".").replace('.', '/') +
                       "CashAccountExtendedBooker.properties"));
      // Properties is a Hashtable, so key order and therefore booker call order is unspecified,
      // not file order.
      Iterator iterator = bookers.keySet().iterator();
      while (iterator.hasNext()) {
        Object key = iterator.next();
        // A key is kept only when its value reads as true to BoolStr; the key itself is the class
        // name later passed to Class.forName.
        if (BoolStr.getBoolean(bookers.getProperty(key.toString()))) {
          bookerNames.add(key.toString());
        }
      }

    }
    catch (Exception ex) {
      // Load errors are only printed, so the class still initializes with no extended bookers.
      System.out.println(ex.getMessage());

    }
    extendedBookerNames = (String[]) bookerNames.toArray(new String[0]);
  }

  /**
   * 更新账户余额。
   * @param unitId Unit ID
   * @param haId Ha ID
   * @param txDate 交易日期
   * @param docType 单据类型
   * @param docUnitId 单据单位ID
   * @param docNum 收付款单据号
   * @param currId 交易货币
   * @param rcvVal 收款金额
   * @param payVal 付款金额
   * @param cfCode 现金流量核算代码
   * @param remarks 记录
   * @param message VariantHolder
   * @return boolean
   */
  public boolean updateBalance(BigDecimal unitId, BigDecimal haId,
                               Date txDate, String docType,
                               BigDecimal docUnitId, String docNum,
                               BigDecimal currId, BigDecimal rcvVal,
                               BigDecimal payVal, String cfCode,
                               String remarks, VariantHolder<String> message) {
    try {
      // One statement on the transaction's connection is re-prepared for every SQL step below.
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      // Null amounts count as zero, so a pure receipt may pass payVal as null.
      if (rcvVal == null) {
        rcvVal = BigDecimal.ZERO;
      }
      if (payVal == null) {
        payVal = BigDecimal.ZERO;
      }
      // Rounds to two places half-up, so 10.005 becomes 10.01 and 10.004 becomes 10.00. These
      // rounded values feed the balance, the journal and every extended booker alike.
      BigDecimal rcvAmount = rcvVal.setScale(2, BigDecimal.ROUND_HALF_UP);
      BigDecimal payAmount = payVal.setScale(2, BigDecimal.ROUND_HALF_UP);
      // This no-op update works as an existence check: zero rows means the account is absent or
      // its status is not "A".
      statement.prepare(
          "UPDATE HA SET HA_STATUS = HA_STATUS WHERE UNIT_ID = :UNIT_ID AND HA_ID = :HA_ID AND HA_STATUS = :HA_STATUS");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setBigDecimal("HA_ID", haId);
      statement.setString("HA_STATUS", "A");
      if (statement.executeUpdate() == 0) {
        throw new IllogicException(messageBundle.getString(
            "MSG_HA_STATUS_MUST_BE_ACTIVE"));
      }
      // A second no-op check: zero rows means the account's currency differs from currId.
      statement.prepare(
          "UPDATE HA SET HA_STATUS = HA_STATUS WHERE UNIT_ID = :UNIT_ID AND HA_ID = :HA_ID AND CURR_ID = :CURR_ID");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setBigDecimal("HA_ID", haId);
      statement.setBigDecimal("CURR_ID", currId);
      if (statement.executeUpdate() == 0) {
        throw new IllogicException(messageBundle.getString(
            "MSG_UNMATCHED_HA_CURRENCY"));
      }

      //记账前预检查
      AccountBookHome accountBookHome = WaiterFactory.
                                        getWaiter(AccountBookHome.class);
      // The precheck gets null as its third argument. A false result is rethrown with its message
      // so the catch rolls back.
      if (!accountBookHome.precheck(unitId, txDate, null, message)) {
        throw new Exception(message.value);
      }

      //更新余额
      statement.prepare(
          "UPDATE HA SET BALANCE = BALANCE + :RCV_VAL - :PAY_VAL WHERE UNIT_ID = :UNIT_ID AND HA_ID = :HA_ID");
      // The balance row is selected by unitId, like the checks above and the journal row.
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setBigDecimal("HA_ID", haId);
      // Receipts add and payments subtract, so rcv 100.00 and pay 30.00 raise BALANCE by 70.00.
      statement.setBigDecimal("RCV_VAL", rcvAmount);
      statement.setBigDecimal("PAY_VAL", payAmount);
      // The row count is not checked here because the first check already proved the row exists.
      statement.executeUpdate();

      //更新流水
      SysRefNumberHome sysRefNumberHome = WaiterFactory.
          getWaiter(SysRefNumberHome.class);
      SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
      // TX_TIME comes from the system clock service, while FSCL_DATE comes from the caller's
      // txDate.
      Date txTime = sysInformationHome.now();
      statement.prepare(
          "INSERT INTO HA_TX (UNIT_ID, HA_TX_ID, FSCL_DATE, TX_TIME, HA_ID, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, CURR_ID, RCV_VAL, PAY_VAL, CF_CODE, REMARKS) VALUES(:UNIT_ID, :HA_TX_ID, :FSCL_DATE, :TX_TIME, :HA_ID, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, :CURR_ID, :RCV_VAL, :PAY_VAL, :CF_CODE, :REMARKS)");
      statement.setBigDecimal("UNIT_ID", unitId);
      // Fetches one new number from the "HA_TX_ID" sequence for this unit; the cast assumes the
      // service returns a BigDecimal.
      statement.setBigDecimal("HA_TX_ID",
                              (BigDecimal) sysRefNumberHome.fetch("HA_TX_ID",
          unitId, 1));
      // txDate must be non-null; a null one throws here and the whole posting rolls back.
      statement.setDate("FSCL_DATE", new java.sql.Date(txDate.getTime()));
      statement.setTimestamp("TX_TIME", new Timestamp(txTime.getTime()));
      statement.setBigDecimal("HA_ID", haId);
      statement.setString("DOC_TYPE", docType);
      statement.setBigDecimal("DOC_UNIT_ID", docUnitId);
      statement.setString("DOC_NUM", docNum);
      statement.setBigDecimal("CURR_ID", currId);
      statement.setBigDecimal("RCV_VAL", rcvAmount);
      statement.setBigDecimal("PAY_VAL", payAmount);
      // Null when called through the overload without a cash-flow code.
      statement.setString("CF_CODE", cfCode);
      statement.setString("REMARKS", remarks);
      statement.executeUpdate();
      statement.close();

      //扩展更新账户余额
      for (int i = 0; i < extendedBookerNames.length; i++) {
        // Each booker is resolved by class through WaiterFactory. A missing class or one not
        // implementing the interface throws, which rolls back the posting.
        CashAccountExtendedBooker cashAccountExtendedBooker = ( (
            CashAccountExtendedBooker)
            WaiterFactory.getWaiter(Class.forName(extendedBookerNames[i])));
        // A false result stops the loop and undoes the balance update and journal row as well.
        if (!cashAccountExtendedBooker.updateExtendedBalance(unitId, haId, txDate,
            docType, docUnitId, docNum, currId,
            rcvAmount, payAmount, remarks, message)) {
          throw new Exception(message.value);
        }
      }
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      // Marks the whole transaction unit for rollback, so the earlier updates in this call are
      // undone too.
      TxUnit.setRollback();
      return false;
    }
    // Reached only after the checks, the balance, the journal and every enabled booker have
    // succeeded.
    return true;
  }

  /**
   * 更新账户余额。
   * @param unitId Unit ID
   * @param haId Ha ID
   * @param txDate 交易日期
   * @param docType 单据类型
   * @param docUnitId 单据单位ID
   * @param docNum 收付款单据号
   * @param currId 交易货币
   * @param rcvVal 收款金额
   * @param payVal 付款金额
   * @param remarks 记录
   * @param message VariantHolder
   * @return boolean
   */
  public boolean updateBalance(BigDecimal unitId, BigDecimal haId,
                               Date txDate, String docType,
                               BigDecimal docUnitId, String docNum,
                               BigDecimal currId, BigDecimal rcvVal,
                               BigDecimal payVal, String remarks,
                               VariantHolder<String> message) {
    // Delegates with a null cash-flow code, so the journal row's CF_CODE is stored empty.
    return updateBalance(unitId, haId, txDate, docType, docUnitId, docNum,
                         currId, rcvVal, payVal, null, remarks, message);
  }
}
