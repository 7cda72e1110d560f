/*
 * Empty interface carrying every Currency method under another type name.
 */
package com.jalratro.crosslink.finance.config.homeintf;

import com.jalratro.crosslink.finance.config.intf.Currency;

public interface CurrencyHome extends Currency {
}
