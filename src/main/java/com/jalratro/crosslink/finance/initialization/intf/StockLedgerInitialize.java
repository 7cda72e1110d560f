package com.jalratro.crosslink.finance.initialization.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 * Combines entity reading and flushing for stock ledger initialization, adding no members.
 */
public interface StockLedgerInitialize extends EntityReadable, EntityFlushable{

}
