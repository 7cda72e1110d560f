/*
 * Extends Zone with getNumber, annotated TxMode.READ, which maps a zone id to a String and
 * declares Exception.
 */
package com.jalratro.crosslink.logistics.document.homeintf;

import com.jalratro.crosslink.logistics.document.intf.Zone;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public interface ZoneHome extends Zone {
    @TxMode(TxMode.READ)
    public String getNumber(BigDecimal zoneId) throws Exception;

}
