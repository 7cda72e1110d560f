/*
 * Exposes the CurrentAccountJob contract as a home type and adds no members.
 */
package com.jalratro.crosslink.finance.currentaccounting.homeintf;

import com.jalratro.crosslink.finance.currentaccounting.intf.CurrentAccountJob;

public abstract interface CurrentAccountJobHome
  extends CurrentAccountJob
{}
