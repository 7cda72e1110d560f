/*
 * Maps codes to ids with one query each over the caller's NamedStatement. find runs the query and
 * returns the first row's columns or null; require turns that null into the exception. Each public
 * lookup then answers either the first id or the whole array. The statement is prepared anew on
 * every call and never closed here, so the caller owns it and may pass one statement through many
 * lookups.
 */
package com.crosslink.ip4c.utils.waiter;

import com.jalratro.econnect.db.NamedStatement;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Finds the ids behind the codes an outside system sends. Each lookup fails with "caption [code]
 * does not exist", the caption defaulting to what the code is.
 */
public final class GetIdUtils {

  private GetIdUtils() {
  }

  /** The first row's values of the given columns, or null when the query finds nothing. */
  private static BigDecimal[] find(NamedStatement st, String sql, String param, String code,
      String... columns) throws Exception {
    // Re-preparing replaces whatever query st held before.
    st.prepare(sql);
    st.setString(param, code);
    ResultSet rs = st.executeQuery();
    BigDecimal[] ids = null;
    // Only the first row is read, so any further matches are ignored.
    if (rs.next()) {
      ids = new BigDecimal[columns.length];
      for (int i = 0; i < columns.length; i++) {
        ids[i] = rs.getBigDecimal(columns[i]);
      }
    }
    rs.close();
    return ids;
  }

  private static BigDecimal[] require(BigDecimal[] ids, String caption, String defaultCaption,
      String code) throws Exception {
    // Null and empty captions fall back to the default: getUnitId of code X, with no caption and
    // no row, throws "Unit code [X] does not exist".
    if (ids == null) {
      throw new Exception(String.format("%s [%s] does not exist",
          caption == null || caption.length() == 0 ? defaultCaption : caption, code));
    }
    return ids;
  }

  /**
   * Plain unit lookup; unlike getShopId, it accepts any unit, whether or not it is a shop.
   */
  public static BigDecimal getUnitId(NamedStatement st, String unitCode, String caption)
      throws Exception {
    return require(find(st, "SELECT UNIT_ID FROM SYS_UNIT WHERE UNIT_CODE = :UNIT_CODE",
        "UNIT_CODE", unitCode, "UNIT_ID"), caption, "Unit code", unitCode)[0];
  }

  /** The shop (a unit with a SHOP row) of a unit code. */
  public static BigDecimal getShopId(NamedStatement st, String shopCode, String caption)
      throws Exception {
    return require(find(st, "SELECT A.SHOP_ID FROM SHOP A INNER JOIN SYS_UNIT B "
        + "ON (A.SHOP_ID = B.UNIT_ID) WHERE B.UNIT_CODE = :UNIT_CODE", "UNIT_CODE", shopCode,
        "SHOP_ID"), caption, "Shop code", shopCode)[0];
  }

  /**
   * Same join as getShopId but answers the shop's OWNER_ID, so the unit code must still belong to
   * a SHOP row.
   */
  public static BigDecimal getShopOwnerId(NamedStatement st, String shopCode, String caption)
      throws Exception {
    return require(find(st, "SELECT A.OWNER_ID FROM SHOP A INNER JOIN SYS_UNIT B "
        + "ON (A.SHOP_ID = B.UNIT_ID) WHERE B.UNIT_CODE = :UNIT_CODE", "UNIT_CODE", shopCode,
        "OWNER_ID"), caption, "Shop code", shopCode)[0];
  }

  /** {customer id, owner id} of a customer code; it must exist. */
  public static BigDecimal[] getCustId(NamedStatement st, String custCode, String caption)
      throws Exception {
    return getCustId(st, custCode, caption, true);
  }

  /** {customer id, owner id} of a customer code; {null, null} when absent and not required. */
  public static BigDecimal[] getCustId(NamedStatement st, String custCode, String caption,
      boolean required) throws Exception {
    // The code is matched on SYS_PRSNL, and the id must also have a CUST row; otherwise the result
    // is null.
    BigDecimal[] ids = find(st, "SELECT A.CUST_ID, A.OWNER_ID FROM CUST A INNER JOIN SYS_PRSNL B "
        + "ON (A.CUST_ID = B.PRSNL_ID) WHERE B.PRSNL_CODE = :CUST_CODE", "CUST_CODE", custCode,
        "CUST_ID", "OWNER_ID");
    // When not required, a missing customer gives a new two-element array of nulls, so callers can
    // still index 0 and 1.
    return required ? require(ids, caption, "Customer code", custCode)
        : ids == null ? new BigDecimal[2] : ids;
  }

  /** {product id} of a product code. */
  public static BigDecimal[] getProdId(NamedStatement st, String prodCode, String caption)
      throws Exception {
    // Returns the one-element array rather than the id itself.
    return require(find(st, "SELECT PROD_ID FROM PRODUCT WHERE PROD_CODE = :PROD_CODE",
        "PROD_CODE", prodCode, "PROD_ID"), caption, "Product code", prodCode);
  }

  public static BigDecimal getPayModeId(NamedStatement st, String payModeCode, String caption)
      throws Exception {
    return require(find(st, "SELECT PAY_MODE_ID FROM PAY_MODE WHERE PAY_MODE_CODE = :PAY_MODE_CODE",
        "PAY_MODE_CODE", payModeCode, "PAY_MODE_ID"), caption, "Payment mode code",
        payModeCode)[0];
  }

  /** The user whose personnel code this is. */
  public static BigDecimal getUserId(NamedStatement st, String userCode, String caption)
      throws Exception {
    // A personnel code matches only if a SYS_USER row shares its id.
    return require(find(st, "SELECT A.USER_ID FROM SYS_USER A INNER JOIN SYS_PRSNL B "
        + "ON (A.USER_ID = B.PRSNL_ID) WHERE B.PRSNL_CODE = :PRSNL_CODE", "PRSNL_CODE", userCode,
        "USER_ID"), caption, "User code", userCode)[0];
  }
}
