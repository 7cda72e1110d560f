/*
 * Exposes the VariableSubsidy contract as a home type and adds no members.
 */
package com.jalratro.crosslink.finance.currentaccounting.homeintf;

import com.jalratro.crosslink.finance.currentaccounting.intf.VariableSubsidy;

public abstract interface VariableSubsidyHome
  extends VariableSubsidy
{}
