/*
 * Manages fetch codes for CDO orders in the CDO_FCD table, keyed by the fetching shop, and
 * resolves a shop-and-code pair back to its order. generate reads the order's FCH_SHOP_ID, removes
 * any earlier code for the order and inserts a fresh eight-digit random one. revoke deletes the
 * order's code, and get finds the CDO_NUM for a shop and code and loads that order through the
 * CustomerDeliveryOrderHome waiter. Every statement runs on the TxUnit connection. generate and
 * revoke report failures through message and mark the transaction for rollback, while get throws
 * RemoteException.
 */
package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerFetchCodeHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class CustomerFetchCodeWaiter implements CustomerFetchCodeHome {
  /**
   * Holds this package's messages, read from the Res bundle beside this class; generate uses it
   * for its failure text.
   */
  private static final ResourceBundle resourceBundle = ResourceBundle
      .getBundle(CustomerFetchCodeWaiter.class.getPackage().getName() + ".Res");

  /**
   * 获取.
   * 
   * @param conditions
   *          Object
   * @param data
   *          VariantHolder
   * @param message
   *          VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean get(Object conditions, VariantHolder<Object> data,
      VariantHolder<String> message) throws RemoteException {
    try {
      // conditions must be an Object array with the BigDecimal shop id at index 0 and the fetch
      // code at index 1.
      BigDecimal shopId = (BigDecimal) ((Object[]) conditions)[0];
      String fetchCode = (String) ((Object[]) conditions)[1];

      NamedStatement ps = new NamedStatement(TxUnit.getConnection());
      ps
          .prepare("SELECT CDO_NUM FROM CDO_FCD WHERE FCH_SHOP_ID = :FCH_SHOP_ID AND FCH_CODE = :FCH_CODE");
      ps.setBigDecimal("FCH_SHOP_ID", shopId);
      ps.setString("FCH_CODE", fetchCode);
      ResultSet rs = ps.executeQuery();

      boolean gotten = false;
      // Only the first matching row is used. With no match, message names the unknown fetch code
      // and get returns false.
      if (rs.next()) {
        String cdoNum = rs.getString("CDO_NUM");

        CustomerDeliveryOrderHome customerDeliveryOrderHome = WaiterFactory
            .getWaiter(CustomerDeliveryOrderHome.class);
        // The result and message of the order lookup become this method's result.
        gotten = customerDeliveryOrderHome.get(cdoNum, data, message);
      }
      else {
        message.value = MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
            .getCaption("CDO_FCD"), fetchCode);
      }

      rs.close();
      ps.close();

      return gotten;
    }
    catch (Exception ex) {
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }

  /**
   * 生成.
   * 
   * @param cdoNum
   *          String
   * @param code
   *          VariantHolder
   * @param message
   *          VariantHolder
   * @return boolean
   */
  public boolean generate(String cdoNum, VariantHolder<Object> code,
      VariantHolder<String> message) {
    try {
      NamedStatement ps = new NamedStatement(TxUnit.getConnection());
      ps
          .prepare("SELECT FCH_SHOP_ID FROM CDO WHERE CDO_NUM = :CDO_NUM");
      ps.setString("CDO_NUM", cdoNum);
      ResultSet rs = ps.executeQuery();
      rs.next();
      BigDecimal shopId = rs.getBigDecimal("FCH_SHOP_ID");
      rs.close();

      // Deleting the order's previous code first means a regenerated code replaces the old row
      // rather than adding a second one.
      ps.prepare("DELETE FROM CDO_FCD WHERE CDO_NUM = :CDO_NUM");
      ps.setString("CDO_NUM", cdoNum);
      ps.executeUpdate();

      // The insert is prepared once, with CDO_NUM and FCH_SHOP_ID bound here; each attempt only
      // rebinds FCH_CODE.
      ps
          .prepare("INSERT INTO CDO_FCD (CDO_NUM, FCH_SHOP_ID, FCH_CODE) VALUES (:CDO_NUM, :FCH_SHOP_ID, :FCH_CODE)");
      ps.setString("CDO_NUM", cdoNum);
      ps.setBigDecimal("FCH_SHOP_ID", shopId);

      String fetchCode;
      boolean generated = false;
      // Retry with a new random code when the insert fails, up to 10 times.
      for (int i = 0; i < 10; i++) {
        SecureRandom random = new SecureRandom();
        // Pads with eight zeros and keeps the last eight characters. For example, 4321 becomes
        // 000000004321 and then 00004321, so codes run from 00000000 to 99999998.
        fetchCode = StringUtilities.stringOfChar('0', 8)
            + String.valueOf(random.nextInt(99999999));
        fetchCode = fetchCode.substring(fetchCode.length() - 8);

        try {
          ps.setString("FCH_CODE", fetchCode);
          ps.executeUpdate();

          code.value = fetchCode;
          generated = true;
        }
        catch (Exception ex) {
          continue;
        }

        break;
      }
      // After ten failed inserts, an error naming the order is raised and handled by the catch
      // below.
      if (!generated)
        throw new Exception(MessageFormat.format(resourceBundle
            .getString("MSG_DOC_FCH_CODE_GENERATED_FAILED"), DataModel
            .getDefault().getCaption("CDO"), cdoNum));

      ps.close();

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, message);

      // The formatted error is left in message, the transaction is marked for rollback, and false
      // is returned.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * 撤消.
   * 
   * @param cdoNum
   *          String
   * @param message
   *          VariantHolder
   * @return boolean
   */
  public boolean revoke(String cdoNum, VariantHolder<String> message) {
    try {
      NamedStatement ps = new NamedStatement(TxUnit.getConnection());
      ps.prepare("DELETE FROM CDO_FCD WHERE CDO_NUM = :CDO_NUM");
      ps.setString("CDO_NUM", cdoNum);
      // An order without a code deletes no rows and still returns true.
      ps.executeUpdate();
      ps.close();

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, message);

      // On any failure the error goes into message, the transaction is marked for rollback, and
      // false is returned.
      TxUnit.setRollback();
      return false;
    }
  }
}
