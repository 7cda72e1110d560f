/*
 * Backs a scheduled shop cash return job. list returns the owner companies of active "SS" or "ML"
 * shops with CT_DEP "T", then drops any company whose SHOP_CASH_RETURN_TASK_ENABLED parameter is
 * false. execute takes one such company id and runs ShopCashReturnHome.generate for the day before
 * the system date. During that call it grants a passkey and switches OWNER_ID, and it restores
 * both in finally.
 */
package com.jalratro.crosslink.retail.counter.waiter;

import com.jalratro.crosslink.retail.counter.homeintf.ShopCashReturnHome;
import com.jalratro.crosslink.retail.counter.homeintf.ShopCashReturnJobHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ShopCashReturnJobWaiter implements ShopCashReturnJobHome {

  public ShopCashReturnJobWaiter() {
  }

  public boolean list(Object criterion, VariantHolder<Object> contents, VariantHolder<String> message) throws
      RemoteException {
    try {
      RecordSet result = (RecordSet)contents.value;
      Connection con = TxUnit.getConnection();
      NamedStatement statement = new NamedStatement(con);
      // The caller's criterion is merged by composeSql to narrow the company list further.
      ProvideHelper.composeSql(statement,
                               "SELECT DISTINCT(A.COMPANY_ID) AS COMPANY_ID " +
                               "FROM (COMPANY A INNER JOIN SHOP B ON (A.COMPANY_ID = B.OWNER_ID))",
                               "B.SHOP_TYPE IN (:SELF_SUPPORT, :MALL) AND B.CT_DEP = :CT_DEP AND B.SHOP_STATUS = :SHOP_STATUS",
                               "", "", "", criterion, null);
      statement.setString("SELF_SUPPORT", "SS");
      statement.setString("MALL", "ML");
      statement.setString("CT_DEP", "T");
      statement.setString("SHOP_STATUS", "A");
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), result);

      SysParameterHome parameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      HashMap p = new HashMap();

      // Walks backwards so that delete(i) only shifts rows already checked: with 3 rows, deleting
      // index 1 moves only the row at index 2, which was seen first.
      for(int i = result.recordCount() - 1; i >= 0; i--){
        // The map is reused, and OWNER_ID is overwritten per company so the parameter is read in
        // that company's context.
        p.put("OWNER_ID", result.getRecord(i).getField("COMPANY_ID").getNumber());
        String value = parameterHome.getValueByEnv("SHOP_CASH_RETURN_TASK_ENABLED", p);
        if(!BoolStr.getBoolean(value)){
          result.delete(i);
        }
      }


      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      return false;
    }
  }

  /**
   * argument must be a BigDecimal company id, as produced by list.
   */
  public boolean execute(Object argument, VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal ownerId = (BigDecimal)argument;
      BigDecimal origOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

      Date today = WaiterFactory.getWaiter(SysInformationHome.class).date();
      Calendar cal = Calendar.getInstance();
      cal.setTime(today);
      // FROM_DATE and TO_DATE below both get this one date, so generate covers a single day.
      cal.add(Calendar.DATE, -1);

      SysUserPaHome userHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // Remembers whether a passkey was already held, so finally revokes only one granted by this
      // call.
      boolean isPassKey = userHome.hasPasskey();
      try {
        userHome.grantPasskey();
        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);

        ShopCashReturnHome jobHome = WaiterFactory.getWaiter(ShopCashReturnHome.class);
        VariantHolder contents = new VariantHolder();
        contents.value = new RecordSet();
        HashMap retval = new HashMap();
        retval.put("FROM_DATE", cal.getTime());
        retval.put("TO_DATE", cal.getTime());
        retval.put("SHOP_IDS", ""); // every shop of the company
        // A false result is rethrown with generate's message so the catch marks the rollback.
        if(!jobHome.generate(retval, message)){
          throw new Exception(message.value);
        }
      }finally{
        if(!isPassKey)
          userHome.revokePasskey();
        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", origOwnerId);
      }

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      // Unlike list, a failure here marks the whole transaction for rollback.
      TxUnit.setRollback();
      return false;
    }
  }

}
