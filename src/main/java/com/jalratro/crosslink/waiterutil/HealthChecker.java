/*
 * Checks a service's license limits against the database: active domains, active shops other than
 * type CT, and active cash registers. Each limit comes from a license property, and a missing or
 * empty value means -1. Only limits above zero are counted, using one statement on the current
 * transaction's connection. The first count above its limit stops the checks, puts a formatted
 * message into result.value and makes the method return false; otherwise it returns true.
 */
package com.jalratro.crosslink.waiterutil;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.server.Service;
import com.jalratro.econnect.util.Encrypter;
import com.jalratro.econnect.util.IllogicException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * <p>Title: SERVICE健康检查</p>
 *
 * <p>Description: SERVICE健康检查</p>
 */
public class HealthChecker {
  /**
   * SERVICE健康检查，返回真值时表示检查成功。
   *
   * @param service
   *          Service
   * @param result
   *          VariantHolder
   * @return boolean
   * @throws Exception
   */
  public static boolean check(Service service, VariantHolder<String> result)
      throws Exception {
    // 读取license文件中的各项限制信息，其中:
    // 域数量限制：-1不限制
    // shops：不含CT，-1不限制
    // cash_registers：-1不限制
    Properties properties = service.getLicense();
    // A non-numeric property makes parseInt throw NumberFormatException out of check. Zero and
    // negative values both skip their check, because only values above 0 are tested.
    int limitDomains = -1;
    String value = properties.getProperty("domains");
    if (value != null && value.length() > 0) {
      limitDomains = Integer.parseInt(value);
    }
    int limitShops = -1;
    value = properties.getProperty("shops");
    if (value != null && value.length() > 0) {
      limitShops = Integer.parseInt(value);
    }
    int limitCashRegisters = -1;
    value = properties.getProperty("cash_registers");
    if (value != null && value.length() > 0) {
      limitCashRegisters = Integer.parseInt(value);
    }
    boolean success = true;
    // No connection or statement is touched when every limit is 0 or below.
    if (limitDomains > 0 || limitShops > 0 || limitCashRegisters > 0) {
      int cnt;
      Connection connection = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(connection);
      try {
        if (limitDomains > 0) {
          cnt = 0;
          // The single statement is re-prepared for each count, so each query's parameters are set
          // after its own prepare.
          stmt.prepare("SELECT COUNT(*) AS CNT FROM SYS_DOMAIN"
                       + " WHERE DOMAIN_STATUS = :DOMAIN_STATUS");
          stmt.setString("DOMAIN_STATUS", "A");
          ResultSet rst = stmt.executeQuery();
          // cnt stays 0 if no row is returned. The check is strict: with domains=5, five active
          // domains pass and six fail.
          if (rst.next()) {
            cnt = rst.getInt("CNT");
          }
          rst.close();
          if (cnt > limitDomains) {
            // The message text is decrypted at run time and formatted with the limit as its only
            // argument.
            throw new IllogicException(MessageFormat
                                       .format(Encrypter
                                               .decrypt("B45994F9E968D4D026BE01DB1C56BDD9C174EDDC460639E8E7C138F99A604BC5501CC21E6D90CA86"),
                                               limitDomains));
          }
        }
        if (limitShops > 0) {
          cnt = 0;
          stmt.prepare("SELECT COUNT(*) AS CNT FROM SHOP"
                       + " WHERE SHOP_TYPE <> :SHOP_TYPE" + " AND SHOP_STATUS = :SHOP_STATUS");
          stmt.setString("SHOP_TYPE", "CT");
          stmt.setString("SHOP_STATUS", "A");
          ResultSet rst = stmt.executeQuery();
          if (rst.next()) {
            cnt = rst.getInt("CNT");
          }
          rst.close();
          if (cnt > limitShops) {
            throw new IllogicException(MessageFormat
                                       .format(Encrypter
                                               .decrypt("006793C5ECBB17176F5AFD4591B83CC517F1070388334A88DB0A43172049C3A1E44EAF9D74583609"),
                                               limitShops));
          }
        }
        if (limitCashRegisters > 0) {
          cnt = 0;
          stmt.prepare("SELECT COUNT(*) AS CNT FROM CASH_REG"
                       + " WHERE ACTIVE = :ACTIVE");
          stmt.setString("ACTIVE", "T");
          ResultSet rst = stmt.executeQuery();
          if (rst.next()) {
            cnt = rst.getInt("CNT");
          }
          rst.close();
          if (cnt > limitCashRegisters) {
            throw new IllogicException(MessageFormat
                                       .format(Encrypter
                                               .decrypt("88C1ED91E62E64D1B83BA474BBEA59899915C4F804D4F4AA3B241873249F6AF64D00F721AD02D1859C659810A0EDF0B3"),
                                               limitCashRegisters));
          }
        }
      } catch (IllogicException ex) {
        // Only IllogicException becomes a false result. SQL and other errors still propagate, and
        // the finally block closes the statement in both cases.
        success = false;
        result.value = ex.getMessage();
      } finally {
        stmt.close();
      }
    }
    return success;
  }
}
