/*
 * Combines entity reading and flushing for current account initialization, adding no members.
 */
package com.jalratro.crosslink.finance.initialization.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface CurrentAccountInitialize extends EntityReadable, EntityFlushable{

}
