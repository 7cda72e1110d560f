/*
 * Exposes VoucherGenerate's operations under a home interface, adding no members.
 */
package com.jalratro.crosslink.finance.generalledger.homeintf;

import com.jalratro.crosslink.finance.generalledger.intf.VoucherGenerate;

public interface VoucherGenerateHome extends VoucherGenerate {
}
