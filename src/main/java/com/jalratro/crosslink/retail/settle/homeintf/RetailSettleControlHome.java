/*
 * Home type for RetailSettleControl, adding no methods of its own.
 */
package com.jalratro.crosslink.retail.settle.homeintf;

import com.jalratro.crosslink.retail.settle.intf.RetailSettleControl;

public interface RetailSettleControlHome extends RetailSettleControl {
}
