package com.jalratro.crosslink.retail.assistant.homeintf;

import com.jalratro.crosslink.retail.assistant.intf.RetailPricePromptQuery;

/**
 * Home interface for RetailPricePromptQuery.
 */
public interface RetailPricePromptQueryHome extends RetailPricePromptQuery {
}
