/*
 * Keeps a running cash balance in table CC, with one row for each shop, cashier, pay mode and
 * currency. updateBalance adds a rounded amount to the matching row, inserts a new row when none
 * matches, and deletes the row once an update leaves it at zero. Every statement runs on the
 * TxUnit connection. On any exception, the error is formatted into errorHolder, the transaction is
 * flagged for rollback, and false is returned.
 */
package com.jalratro.crosslink.retail.counter.waiter;

import com.jalratro.crosslink.retail.counter.homeintf.CashierCashBookerHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class CashierCashBookerWaiter implements CashierCashBookerHome {

	@Override
	public boolean updateBalance(BigDecimal shopId, BigDecimal cashierId, BigDecimal payModeId, BigDecimal currId, BigDecimal balance, VariantHolder<String> errorHolder) {
		try {
            // Rounds the amount to two decimals half-up before any check, so 10.005 becomes 10.01
            // and 10.004 becomes 10.00.
            balance = balance.setScale(2, java.math.BigDecimal.ROUND_HALF_UP);

            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            // 更新
            ps.prepare("UPDATE CC SET BALANCE = BALANCE + :BALANCE" 
            		+ " WHERE SHOP_ID = :SHOP_ID AND CASHIER_ID = :CASHIER_ID AND PAY_MODE_ID = :PAY_MODE_ID AND CURR_ID = :CURR_ID");

            if (balance == null) {
                balance = java.math.BigDecimal.ZERO;
            } else {
                // A delta of zero after rounding returns true without touching the table; for
                // example, 0.004 rounds to 0.00 and nothing is written.
                if (balance.doubleValue() == 0)
                    return true;
            }
            ps.setBigDecimal("BALANCE", balance);
            ps.setBigDecimal("SHOP_ID", shopId);
            ps.setBigDecimal("CASHIER_ID", cashierId);
            ps.setBigDecimal("PAY_MODE_ID", payModeId);
            ps.setBigDecimal("CURR_ID", currId);

            // An update count of 0 means this four-part key has no row yet, so the delta is
            // inserted as the starting balance, e.g. -20.00 becomes a balance of -20.00.
            if (ps.executeUpdate() == 0) {
            	// 插入
                ps.prepare("INSERT INTO CC (SHOP_ID, CASHIER_ID, PAY_MODE_ID, CURR_ID, BALANCE" 
                	+ " ) VALUES (:SHOP_ID, :CASHIER_ID, :PAY_MODE_ID, :CURR_ID, :BALANCE ) ");

                ps.setBigDecimal("SHOP_ID", shopId);
                ps.setBigDecimal("CASHIER_ID", cashierId);
                ps.setBigDecimal("PAY_MODE_ID", payModeId);
                ps.setBigDecimal("CURR_ID", currId);
                ps.setBigDecimal("BALANCE", balance);

                ps.executeUpdate();
            } else {
            	// 删除
                ps.prepare("SELECT BALANCE FROM CC WHERE SHOP_ID = :SHOP_ID AND CASHIER_ID = :CASHIER_ID AND PAY_MODE_ID = :PAY_MODE_ID AND CURR_ID = :CURR_ID" );
                
                ps.setBigDecimal("SHOP_ID", shopId);
                ps.setBigDecimal("CASHIER_ID", cashierId);
                ps.setBigDecimal("PAY_MODE_ID", payModeId);
                ps.setBigDecimal("CURR_ID", currId);
                
                // Re-reads the balance after the increment. A row left at exactly zero, e.g. 50.00
                // plus -50.00, is deleted so that empty balances do not stay in CC.
                java.sql.ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    java.math.BigDecimal bl = rs.getBigDecimal("BALANCE");
                    rs.close();
                    if (bl.doubleValue() == 0) {
                    	// 删除
                        ps.prepare("DELETE FROM CC WHERE SHOP_ID = :SHOP_ID AND CASHIER_ID = :CASHIER_ID AND PAY_MODE_ID = :PAY_MODE_ID AND CURR_ID = :CURR_ID" );
                        
                        ps.setBigDecimal("SHOP_ID", shopId);
                        ps.setBigDecimal("CASHIER_ID", cashierId);
                        ps.setBigDecimal("PAY_MODE_ID", payModeId);
                        ps.setBigDecimal("CURR_ID", currId);

                        ps.executeUpdate();
                    }
                } else {
                    rs.close();
                }
            }
            ps.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            // Rollback is flagged so that an update made earlier in this call is not kept when a
            // later step fails.
            TxUnit.setRollback();
            return false;
        }
	}

}
