/*
 * Extends RetailSettle with prepare steps for settling and unsettling one unit on an enrollment
 * date, which report failure by throwing rather than through a message holder.
 */
package com.jalratro.crosslink.retail.settle.homeintf;

import com.jalratro.crosslink.retail.settle.intf.RetailSettle;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;
import java.util.Date;

public interface RetailSettleHome extends RetailSettle {
  @TxMode(TxMode.THROW)
  void prepareSettle(
    String rccId,
    BigDecimal unitId,
    Date enrollDate
  ) throws Exception;
  @TxMode(TxMode.COMMIT)
  void prepareUnsettle(
    String rccId,
    BigDecimal unitId,
    Date enrollDate
  ) throws Exception;
}
