/*
 * Extends StockPolicy without declaring any members of its own.
 */
package com.jalratro.crosslink.logistics.document.homeintf;

import com.jalratro.crosslink.logistics.document.intf.StockPolicy;

public interface StockPolicyHome extends StockPolicy {
    

}
