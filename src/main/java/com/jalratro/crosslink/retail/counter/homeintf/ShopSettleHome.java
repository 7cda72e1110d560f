/*
 * Extends ShopSettle with four THROW-marked operations: locking and unlocking a shop, and carrying
 * forward or backward from a begin date.
 */
package com.jalratro.crosslink.retail.counter.homeintf;

import com.jalratro.crosslink.retail.counter.intf.ShopSettle;
import com.jalratro.econnect.plant.TxMode;

public interface ShopSettleHome extends ShopSettle {
    @TxMode(TxMode.THROW)
    public String lockShop(java.math.BigDecimal shopId) throws Exception;
    @TxMode(TxMode.THROW)
    public void unlockShop(java.math.BigDecimal shopId, String userId) throws Exception;
    
    /**
     * Unlike ShopSettle's carry methods, these return void, so a failure can only surface as the
     * declared Exception.
     */
    @TxMode(TxMode.THROW)
    public void doCarryForward(java.math.BigDecimal shopId, java.util.Date beginDate) throws Exception;
    @TxMode(TxMode.THROW)
    public void doCarryBackward(java.math.BigDecimal shopId, java.util.Date beginDate) throws Exception;

}
