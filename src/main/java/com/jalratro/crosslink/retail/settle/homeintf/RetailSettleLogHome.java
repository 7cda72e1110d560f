/*
 * Home type for RetailSettleLog, declaring no methods of its own.
 */
package com.jalratro.crosslink.retail.settle.homeintf;

import com.jalratro.crosslink.retail.settle.intf.RetailSettleLog;

public interface RetailSettleLogHome extends RetailSettleLog{
}
