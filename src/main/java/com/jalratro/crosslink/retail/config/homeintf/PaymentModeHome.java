/*
 * Declares no members of its own and only extends PaymentMode.
 */
package com.jalratro.crosslink.retail.config.homeintf;

import com.jalratro.crosslink.retail.config.intf.PaymentMode;

public interface PaymentModeHome extends PaymentMode {
}
