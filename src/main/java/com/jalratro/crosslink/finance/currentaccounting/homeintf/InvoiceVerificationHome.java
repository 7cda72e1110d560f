/*
 * Combines the InvoiceVerification contract with SysTodoHome into one home type and declares no
 * members of its own.
 */
package com.jalratro.crosslink.finance.currentaccounting.homeintf;

import com.jalratro.crosslink.finance.currentaccounting.intf.InvoiceVerification;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public abstract interface InvoiceVerificationHome
  extends InvoiceVerification, SysTodoHome
{}
