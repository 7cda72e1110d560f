/*
 * Posts cash receipts and payments against a shop's balance in one currency. The public
 * updateBalance first reads the SC row for the shop and currency. If that row carries an HA_ID,
 * the posting goes to that account through CashAccountBookerHome; otherwise postShopBalance
 * adjusts the SC balance, creating the row on first use, and appends a ledger row to SC_TX.
 * updateExtendedBalance works the other way: from an account id it finds the linked shop and posts
 * there, and it succeeds without writing when no shop is linked. All SQL runs on the TxUnit
 * connection, and a caught failure fills errorHolder, marks the transaction for rollback and
 * returns false.
 */
package com.jalratro.crosslink.retail.cashbook.waiter;

import com.jalratro.crosslink.finance.cashbook.homeintf.CashAccountBookerHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.retail.cashbook.homeintf.ShopCashBookerHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * 门店现金帐类
 */
public class ShopCashBookerWaiter implements ShopCashBookerHome {

    /**
     * Loaded from the Res bundle in this class's own package; MSG_DEFICIENT_BALANCE is the only
     * key read here.
     */
    private final static ResourceBundle
        messages = ResourceBundle.getBundle(ShopCashBookerWaiter.class.
                                            getPackage().getName() + ".Res");

    /**
     * 在门店的现金账户记帐
     *
     * @param unitId       单位标识
     * @param shopId       门店标识
     * @param fsclDate     财务日期
     * @param docType      帐目类型
     * @param docUnitId    单据单位标识
     * @param docNum       单据号码
     * @param currId       币别标识
     * @param rcvVal       收入金额
     * @param payVal       支出金额
     * @param remarks      本笔记帐的备注
     * @param errorHolder  出错信息输出参数
     * @return 成功返回true, 失败返回false
     */
    private boolean postShopBalance(BigDecimal unitId, BigDecimal shopId,
                              Date fsclDate, String docType, BigDecimal docUnitId,
                              String docNum, BigDecimal currId,
                              BigDecimal rcvVal, BigDecimal payVal,
                              String remarks, VariantHolder<String> errorHolder) {
        // Any exception here is turned into a false return with its message in errorHolder, and
        // the transaction is marked for rollback.
        try {
            AccountBookHome
                accountBook = WaiterFactory.getWaiter(
                    AccountBookHome.class);

            // If this check fails, the method returns false before any write and without marking
            // rollback, so errorHolder holds only what precheck put into it.
            if (!accountBook.precheck(unitId, fsclDate, new VariantHolder(),
                              errorHolder)) {
              return false;
            }

            SysParameterHome
                sysParameter = WaiterFactory.getWaiter(
                    SysParameterHome.class);

            // The parameter's string value is read through BoolStr; when the result is false, any
            // posting that would leave the balance below zero is refused.
            boolean allowNegativeBalance =
                BoolStr.getBoolean(sysParameter.getValue(
                    "NEGATIVE_SHOP_CASH_BALANCE_ALLOWED"));
            // Ends up as the balance after this posting and is stored in the BALANCE column of the
            // SC_TX ledger row.
            BigDecimal balance = BigDecimal.ZERO;

            // One statement object serves every SQL step below, and each prepare replaces the
            // previous text and parameters.
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            // 更新账目余额
            statement.prepare(
                "UPDATE SC" +
                " SET    BALANCE = BALANCE + :VAL" +
                " WHERE  SHOP_ID = :SHOP_ID AND CURR_ID = :CURR_ID"
                );

            // A missing amount counts as zero, so a pure receipt or pure payment may pass null for
            // the other side; SC_TX then stores the zero.
            if (rcvVal == null) {
                rcvVal = BigDecimal.ZERO;
            }
            if (payVal == null) {
                payVal = BigDecimal.ZERO;
            }
            // Only the net change is rounded, e.g. receipt 100.005 and payment null give 100.01,
            // while receipt 0 and payment 30 give -30.00; RCV_VAL and PAY_VAL are later stored as
            // passed.
            BigDecimal delta = rcvVal.subtract(payVal).
                setScale(2, BigDecimal.ROUND_HALF_UP);

            statement.setBigDecimal("VAL", delta);
            statement.setBigDecimal("SHOP_ID", shopId);
            statement.setBigDecimal("CURR_ID", currId);

            // Updating first and inserting only when no row matched means the first posting for a
            // shop and currency creates the row, using the delta as its opening balance.
            if (statement.executeUpdate() == 0) { // 账目不存在，创建账目
                // On a new row the balance equals the delta, so a first payment of 50 (delta
                // -50.00) is refused unless negative balances are allowed.
                if (!allowNegativeBalance &&
                    delta.compareTo(BigDecimal.ZERO) < 0) {
                    throw new IllogicException(
                        messages.getString("MSG_DEFICIENT_BALANCE"));
                }

                balance = delta;

                statement.prepare(
                    "INSERT INTO SC" +
                    "            (SHOP_ID, CURR_ID, BALANCE) " +
                    "VALUES      (:SHOP_ID, :CURR_ID, :BALANCE) "
                    );
                statement.setBigDecimal("SHOP_ID", shopId);
                statement.setBigDecimal("CURR_ID", currId);
                statement.setBigDecimal("BALANCE", delta);
                statement.executeUpdate();

            } else {
                // The balance is read back after the UPDATE, so it already includes the delta;
                // e.g. 20.00 stored plus a payment of 30 gives -10.00, which the check below
                // refuses.
                statement.prepare(
                    "SELECT BALANCE FROM SC WHERE SHOP_ID = :SHOP_ID AND CURR_ID = :CURR_ID");
                statement.setBigDecimal("SHOP_ID", shopId);
                statement.setBigDecimal("CURR_ID", currId);
                ResultSet rs = statement.executeQuery();
                rs.next();
                balance = rs.getBigDecimal("BALANCE");
                rs.close();

                // The UPDATE has already run at this point; the throw leads to the catch, which
                // marks the transaction for rollback.
                if (!allowNegativeBalance &&
                    balance.compareTo(BigDecimal.ZERO) < 0) {
                    throw new IllogicException(
                        messages.getString("MSG_DEFICIENT_BALANCE"));
                }
            }
            // The ledger row's SC_TX_ID comes from sysRefNumber.fetch, called with the key
            // SC_TX_ID and the unit.
            SysRefNumberHome
                sysRefNumber = WaiterFactory.getWaiter(
                    SysRefNumberHome.class);

            SysInformationHome
                sysInfo = WaiterFactory.getWaiter(
                    SysInformationHome.class);
            // TX_TIME records the system's current time, while FSCL_DATE keeps the fiscal date the
            // caller passed; the two can differ.
            Date now = sysInfo.now();

            // 记入帐目交易
            statement.prepare(
                "INSERT INTO SC_TX" +
                "            (UNIT_ID, SC_TX_ID," +
                "             FSCL_DATE, TX_TIME," +
                "             SHOP_ID, CURR_ID," +
                "             DOC_TYPE, DOC_UNIT_ID, DOC_NUM, " +
                "             RCV_VAL, PAY_VAL, BALANCE," +
                "             REMARKS)" +
                " VALUES     (:UNIT_ID, :SC_TX_ID," +
                "             :FSCL_DATE, :TX_TIME," +
                "             :SHOP_ID, :CURR_ID," +
                "             :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, " +
                "             :RCV_VAL, :PAY_VAL, :BALANCE," +
                "             :REMARKS) "
                );
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setBigDecimal("SC_TX_ID", (BigDecimal)
                    sysRefNumber.fetch("SC_TX_ID", unitId, 1));
            // fsclDate must not be null; a null here throws NullPointerException, which the catch
            // turns into a false return.
            statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
            statement.setTimestamp("TX_TIME", new Timestamp(now.getTime()));
            statement.setBigDecimal("SHOP_ID", shopId);
            statement.setBigDecimal("CURR_ID", currId);
            statement.setString("DOC_TYPE", docType);
            statement.setBigDecimal("DOC_UNIT_ID", docUnitId);
            statement.setString("DOC_NUM", docNum);
            statement.setBigDecimal("RCV_VAL", rcvVal);
            statement.setBigDecimal("PAY_VAL", payVal);
            statement.setBigDecimal("BALANCE", balance);
            statement.setString("REMARKS", remarks);
            statement.executeUpdate();
            statement.close();

        } catch (Exception ex) {
            // Only the exception's raw message is kept here, whereas the public methods format
            // exceptions through ExceptionFormat.
            errorHolder.value = ex.getMessage();
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    /**
     * 在门店的现金账户记帐
     *
     * @param unitId       单位标识
     * @param shopId       门店标识
     * @param fsclDate     财务日期
     * @param docType      帐目类型
     * @param docUnitId    单据单位标识
     * @param docNum       单据号码
     * @param currId       币别标识
     * @param rcvVal       收入金额
     * @param payVal       支出金额
     * @param remarks      本笔记帐的备注
     * @param errorHolder  出错信息输出参数
     * @return boolean
     */
    public boolean updateBalance(BigDecimal unitId, BigDecimal shopId,
                                 Date fsclDate, String docType,
                                 BigDecimal docUnitId, String docNum,
                                 BigDecimal currId, BigDecimal rcvVal,
                                 BigDecimal payVal, String accountRemarks,
                                 String remarks,
                                 VariantHolder<String>
                                 errorHolder) {
        try {
            NamedStatement statement = new NamedStatement(
                TxUnit.getConnection());
            // 获得现金帐户的标识
            statement.prepare(
                "SELECT HA_ID FROM SC WHERE SHOP_ID = :SHOP_ID AND CURR_ID = :CURR_ID"
                );
            statement.setBigDecimal("SHOP_ID", shopId);
            statement.setBigDecimal("CURR_ID", currId);
            ResultSet rs = statement.executeQuery();
            // haId stays null both when no SC row exists and when the row's HA_ID is null; both
            // cases go to postShopBalance, which creates the row if it is missing.
            BigDecimal haId = null;
            if (rs.next()) {
                haId = rs.getBigDecimal("HA_ID");
            }
            statement.close();

            if (haId != null) { // 记入企业现金帐户上
                CashAccountBookerHome
                    cashAccountBookerHome = WaiterFactory.getWaiter(
                    CashAccountBookerHome.class);

                // With a linked account, only the account booker is called and accountRemarks is
                // passed on to it; this method writes nothing to SC or SC_TX itself.
                return cashAccountBookerHome.updateBalance(unitId, haId,
                    fsclDate, docType, docUnitId, docNum, currId, rcvVal,
                    payVal, accountRemarks, remarks, errorHolder);
            }
            else { // 记入门店现金帐户上
                // accountRemarks is dropped on this path; only remarks reaches the SC_TX row.
                return postShopBalance(unitId, shopId, fsclDate,
                                   docType, docUnitId, docNum, currId, rcvVal,
                                   payVal, remarks, errorHolder);

            }
        }
        catch (Exception ex) {
            // Handles exceptions thrown by the lookup or by the delegates; a delegate that returns
            // false has its result passed straight back without rollback being marked here.
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * 在门店的现金账户记帐
     *
     * @param unitId       单位标识
     * @param shopId       门店标识
     * @param fsclDate     财务日期
     * @param docType      帐目类型
     * @param docUnitId    单据单位标识
     * @param docNum       单据号码
     * @param currId       币别标识
     * @param rcvVal       收入金额
     * @param payVal       支出金额
     * @param remarks      本笔记帐的备注
     * @param errorHolder  出错信息输出参数
     * @return boolean
     */
    public boolean updateBalance(BigDecimal unitId, BigDecimal shopId,
                                 Date fsclDate, String docType,
                                 BigDecimal docUnitId, String docNum,
                                 BigDecimal currId, BigDecimal rcvVal,
                                 BigDecimal payVal, String remarks,
                                 VariantHolder<String> errorHolder) {

        // Passing null accountRemarks leaves shop postings unchanged and gives linked-account
        // postings no account remarks.
        return updateBalance(unitId, shopId, fsclDate, docType, docUnitId,
                             docNum, currId, rcvVal, payVal, null,
                             remarks, errorHolder);
    }

    /**
     * 在账户的现金账户记帐
     *
     * @param unitId       单位标识
     * @param haId       企业帐户标识
     * @param fsclDate     财务日期
     * @param docType      帐目类型
     * @param docUnitId    单据单位标识
     * @param docNum       单据号码
     * @param currId       币别标识
     * @param rcvVal       收入金额
     * @param payVal       支出金额
     * @param remarks      本笔记帐的备注
     * @param errorHolder  出错信息输出参数
     * @return 成功返回true, 失败返回false
     */
    public boolean updateExtendedBalance(BigDecimal unitId, BigDecimal haId,
                                 Date fsclDate, String docType,
                                 BigDecimal docUnitId, String docNum,
                                 BigDecimal currId, BigDecimal rcvVal,
                                 BigDecimal payVal, String remarks,
                                 VariantHolder<String> errorHolder) {
        try {
            NamedStatement statement = new NamedStatement(
                TxUnit.getConnection());
            // 获得现金帐户的标识
            statement.prepare(
                "SELECT SHOP_ID FROM SC WHERE UNIT_ID = :UNIT_ID AND HA_ID = :HA_ID"
                );
            // This is the reverse of the lookup in updateBalance; if several rows match, only the
            // first returned row's shop is used.
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setBigDecimal("HA_ID", haId);
            ResultSet rs = statement.executeQuery();
            BigDecimal shopId = null;
            if (rs.next()) {
                shopId = rs.getBigDecimal("SHOP_ID");
            }
            statement.close();

            // Returning true without writing means a posting to an account that no shop row refers
            // to succeeds with no effect on shop balances.
            if (shopId == null) { // 记入企业现金帐户上
                return true;
            }
            else { // 记入门店现金帐户上
                // The posting lands on the shop's SC row for currId, which is keyed by shop and
                // currency rather than by haId.
                return postShopBalance(unitId, shopId, fsclDate,
                                   docType, docUnitId, docNum, currId, rcvVal,
                                   payVal, remarks, errorHolder);

            }
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }
}
