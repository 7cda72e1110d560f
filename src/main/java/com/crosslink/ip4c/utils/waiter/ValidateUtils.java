/*
 * Checks a value with a lookup on the caller's statement and throws when no row matches; only the
 * result set is closed here.
 */
package com.crosslink.ip4c.utils.waiter;

import com.jalratro.econnect.db.NamedStatement;

import java.sql.ResultSet;

/**
 * Checks on the data an outside system sends; each fails with "caption [value] ...".
 */
public final class ValidateUtils {

  private ValidateUtils() {
  }

  public static void cardNumExists(NamedStatement st, String cardNum, String caption)
      throws Exception {
    st.prepare("SELECT CARD_NUM FROM CARD WHERE CARD_NUM = :CARD_NUM");
    st.setString("CARD_NUM", cardNum);
    ResultSet rs = st.executeQuery();
    // Only presence matters: with no caption, a missing 123 gives "Card number [123] does not
    // exist".
    boolean found = rs.next();
    rs.close();
    if (!found) {
      throw new Exception(String.format("%s [%s] does not exist",
          caption == null || caption.length() == 0 ? "Card number" : caption, cardNum));
    }
  }
}
