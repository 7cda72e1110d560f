package com.jalratro.crosslink.finance.transaction.intf;

import com.jalratro.econnect.plant.EntityListable;

/**
 * The Interface PartnerCurrentAccountTransaction.
 *
 */
public interface PartnerCurrentAccountTransaction extends EntityListable {
}
