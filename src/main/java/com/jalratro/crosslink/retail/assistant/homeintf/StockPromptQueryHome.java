package com.jalratro.crosslink.retail.assistant.homeintf;

import com.jalratro.crosslink.retail.assistant.intf.StockPromptQuery;

/**
 * Home interface for StockPromptQuery.
 */
public interface StockPromptQueryHome extends StockPromptQuery {
}
