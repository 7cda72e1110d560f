/*
 * Holds static query helpers for the integration tasks; unitIsBSC prepares the caller's
 * NamedStatement anew and leaves it open, so the caller must close it.
 */
package com.taldevo.crosslink.ip4ctask.utils;

import com.jalratro.econnect.db.NamedStatement;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Helpers of the integration wedges.
 */
public final class Utils {

  private Utils() {
  }

  /**
   * Whether a partner of the unit is a BSC, i.e. a partner that runs the distribution (DRP)
   * system itself: partner level (PCR_LVL) B, where A marks the partners outside it.
   */
  public static boolean unitIsBSC(NamedStatement st, BigDecimal ownerId, BigDecimal partnerId)
      throws Exception {
    st.prepare("SELECT PCR_LVL FROM PARTNER WHERE OWNER_ID = :OWNER_ID AND PTNR_ID = :PTNR_ID "
        + "AND PCR_LVL = :PCR_LVL");
    st.setBigDecimal("OWNER_ID", ownerId);
    st.setBigDecimal("PTNR_ID", partnerId);
    st.setString("PCR_LVL", "B");
    ResultSet rs = st.executeQuery();
    // One matching PARTNER row is enough for true; because PCR_LVL is bound to B in the query, a
    // partner of level A or an unknown partner id gives false.
    boolean found = rs.next();
    rs.close();
    return found;
  }
}
