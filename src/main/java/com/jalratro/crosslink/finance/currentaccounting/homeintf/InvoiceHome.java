/*
 * Combines the Invoice contract with SysTodoHome into one home type and adds no members.
 */
package com.jalratro.crosslink.finance.currentaccounting.homeintf;

import com.jalratro.crosslink.finance.currentaccounting.intf.Invoice;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public abstract interface InvoiceHome
  extends Invoice, SysTodoHome
{}
