/*
 * Extends Location with getNumber, annotated TxMode.READ, which maps a location id to a String and
 * declares Exception.
 */
package com.jalratro.crosslink.logistics.document.homeintf;

import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public interface LocationHome extends Location {
    @TxMode(TxMode.READ)
    public String getNumber(BigDecimal locationId) throws Exception;

}
