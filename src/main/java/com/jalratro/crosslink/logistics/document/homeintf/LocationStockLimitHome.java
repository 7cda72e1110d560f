/*
 * Extends LocationStockLimit without declaring any members of its own.
 */
package com.jalratro.crosslink.logistics.document.homeintf;

import com.jalratro.crosslink.logistics.document.intf.LocationStockLimit;

public interface LocationStockLimitHome extends LocationStockLimit {
    

}
