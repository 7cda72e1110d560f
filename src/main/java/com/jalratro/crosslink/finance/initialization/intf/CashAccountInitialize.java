/*
 * Combines entity reading and flushing for cash account initialization, adding no members.
 */
package com.jalratro.crosslink.finance.initialization.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface CashAccountInitialize extends EntityReadable, EntityFlushable{
  
}
