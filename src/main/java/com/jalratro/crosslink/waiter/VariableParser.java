/*
 * Resolves the retail variables PRIV_BRAND_LIST, USER_SHOP_ID/USER_SHOP_NUM and
 * CR_SHOP_ID/CR_SHOP_NUM from the current session's USER_ID, OWNER_ID and MACHINE_ID topics, and
 * hands every other name to the inherited parser. Names are matched without regard to case. Each
 * branch asks a home obtained from WaiterFactory for data through VariantHolder out-parameters,
 * then turns the first matching record, or a fallback value, into a string. The static initializer
 * makes an instance of this subclass the default parser.
 */
package com.jalratro.crosslink.waiter;

import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
import com.jalratro.crosslink.retail.document.homeintf.CashRegisterHome;
import com.jalratro.crosslink.retail.document.homeintf.ShopHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

public class VariableParser
    extends com.jalratro.workbench.analysis.waiter.VariableParser {
  static {
    // Assigns an instance of this subclass to the inherited defaultParser field once, when the
    // class loads.
    defaultParser = new VariableParser();
  }

  @Override
  protected String get(String variableName, String userDefined) throws Exception {
    String varValue = "";

    if (variableName.equalsIgnoreCase("PRIV_BRAND_LIST")) {
      UserBrandHome userBrandHome = WaiterFactory.getWaiter(UserBrandHome.class);
      Object[] keys = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("USER_ID"),
          WaiterFactory.getSession().getContext().getTopic("OWNER_ID")};
      VariantHolder message = new VariantHolder();
      VariantHolder allAdopted = new VariantHolder();
      VariantHolder brands = new VariantHolder();
      // A false result means the brand check failed, and its message text becomes the exception.
      if (!userBrandHome.listValidated(keys, allAdopted, brands,
                                       message)) {
          throw new Exception( (String) message.value);
      }

      // When the user may use all brands, the result is empty. Otherwise the brands are joined
      // with ';', so {"A","B"} gives "A;B", and a user with no brands gets "#", which keeps "no
      // brands" distinct from "all brands".
      if ( (Boolean) allAdopted.value) {
          varValue = "";
      }
      else {
          String[] brandList = (String[]) brands.value;
          if (brandList.length != 0) {
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < brandList.length; i++) {
                if (i > 0) {
                  result.append(';');
                }
                result.append(brandList[i]);
            }
            return result.toString();
          }
          else {
              varValue = "#";
          }
      }
    }
    else if (variableName.equalsIgnoreCase("USER_SHOP_ID") ||
             variableName.equalsIgnoreCase("USER_SHOP_NUM")) {
      ShopHome shopHome = WaiterFactory.getWaiter(ShopHome.class);
      VariantHolder records = new VariantHolder();
      VariantHolder message = new VariantHolder();
      records.value = new RecordSet();

      Record record = null;

      // Only the first shop returned for the employee is used; a failed call or an empty set
      // leaves record null.
      if (shopHome.listByEmployee(
          new Object[] {WaiterFactory.getSession().getContext().getTopic("USER_ID"),
          WaiterFactory.getSession().getContext().getTopic("OWNER_ID")},
          records, message)) {
        if (( (RecordSet) records.value).recordCount() > 0) {
          record = ( (RecordSet) records.value).getRecord(0);
        }
      }

      if (record != null) {
        if (variableName.equalsIgnoreCase("USER_SHOP_ID")) {
          varValue = record.getField("SHOP_ID").getNumber().toString();
        }
        else {
          varValue = record.getField("SHOP_NUM").getString();
        }
      }
      else {
        // Without a shop, the ID variable yields Global.UNKNOWN_ID as text, while the number
        // variable yields an empty string.
        if (variableName.equalsIgnoreCase("USER_SHOP_ID")) {
          varValue = Global.UNKNOWN_ID.toString();
        }
        else {
          varValue = "";
        }
      }
    }
    else if (variableName.equalsIgnoreCase("CR_SHOP_ID") ||
             variableName.equalsIgnoreCase("CR_SHOP_NUM")) {
      SysParameterHome sysParameterHome =
          WaiterFactory.getWaiter(SysParameterHome.class);
      CashRegisterHome cashRegisterHome = WaiterFactory.
          getWaiter(CashRegisterHome.class);

      VariantHolder records = new VariantHolder();
      VariantHolder message = new VariantHolder();
      records.value = new RecordSet();

      Record record = null;

      // The cash register is looked up by machine and owner. The current user is added as a key
      // only when the CASHIER_SHOP_EMPLOYEE_BINDING parameter is true; otherwise null is passed in
      // that position.
      if (cashRegisterHome.get(new Object[] {
                               WaiterFactory.getSession().getContext().getTopic("MACHINE_ID"),
                               WaiterFactory.getSession().getContext().getTopic("OWNER_ID"),
                               BoolStr.getBoolean(sysParameterHome.getValue(
          "CASHIER_SHOP_EMPLOYEE_BINDING"))
                               ? WaiterFactory.getSession().getContext().
                               getTopic("USER_ID")
                               : null
      }, records, message)) {
        // A successful lookup supplies the shop from its first record. A failed one falls back to
        // UNKNOWN_ID or an empty string, as for the user's shop.
        record = ( (RecordSet) records.value).getRecord(0);
        if (variableName.equalsIgnoreCase("CR_SHOP_ID")) {
          varValue = record.getField("SHOP_ID").getNumber().toString();
        }
        else {
          varValue = record.getField("SHOP_NUM").getString();
        }
      }
      else {
        if (variableName.equalsIgnoreCase("CR_SHOP_ID")) {
          varValue = Global.UNKNOWN_ID.toString();
        }
        else {
          varValue = "";
        }
      }
    }
    else {
        // Any other name is passed, with userDefined, unchanged to the parent resolver.
        varValue = super.get(variableName,
                             userDefined);
    }

    return varValue;
  }
}
