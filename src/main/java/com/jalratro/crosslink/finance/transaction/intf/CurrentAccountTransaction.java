package com.jalratro.crosslink.finance.transaction.intf;

import com.jalratro.econnect.plant.EntityListable;

/**
 * The Interface CurrentAccountTransaction.
 *
 */
public interface CurrentAccountTransaction extends EntityListable {
}
