package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.CategoryStockLimtHome;

/**
 * Serves CategoryStockLimtHome (the home's own spelling) with CategoryStockLimitWaiter: both homes
 * are CategoryStockLimit.
 */
public class CategoryStockLimtWaiter extends CategoryStockLimitWaiter implements CategoryStockLimtHome {
}
