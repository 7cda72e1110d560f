/*
 * Carries the ledger balance checks into the home interface layer, adding no members.
 */
package com.jalratro.crosslink.finance.initialization.homeintf;

import com.jalratro.crosslink.finance.initialization.intf.LedgerCheck;

public interface LedgerCheckHome extends LedgerCheck{

}
