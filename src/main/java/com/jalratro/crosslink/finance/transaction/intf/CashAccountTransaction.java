package com.jalratro.crosslink.finance.transaction.intf;

import com.jalratro.econnect.plant.EntityListable;

/**
 * The Interface CashAccountTransaction.
 *
 */
public interface CashAccountTransaction extends EntityListable {
}
