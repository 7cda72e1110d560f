/*
 * Extends CategoryStockLimit without declaring any members of its own.
 */
package com.jalratro.crosslink.logistics.document.homeintf;

import com.jalratro.crosslink.logistics.document.intf.CategoryStockLimit;

public interface CategoryStockLimitHome extends CategoryStockLimit {

}
