/*
 * Home type exposing the account-book carry operations, adding no members of its own.
 */
package com.jalratro.crosslink.finance.carry.homeintf;

import com.jalratro.crosslink.finance.carry.intf.AccountBookCarry;

public interface AccountBookCarryHome extends AccountBookCarry{
}
