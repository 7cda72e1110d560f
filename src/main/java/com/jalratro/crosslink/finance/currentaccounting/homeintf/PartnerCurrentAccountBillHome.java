/*
 * Exposes the PartnerCurrentAccountBill contract as a home type and declares no members of its
 * own.
 */
package com.jalratro.crosslink.finance.currentaccounting.homeintf;

import com.jalratro.crosslink.finance.currentaccounting.intf.PartnerCurrentAccountBill;

public abstract interface PartnerCurrentAccountBillHome
  extends PartnerCurrentAccountBill
{}
