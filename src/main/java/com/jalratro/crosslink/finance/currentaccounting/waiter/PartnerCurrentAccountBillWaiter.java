/*
 * Creates partner current-account bills after checking that the user may do so and that the target
 * unit is either the session's owner unit or one it monitors. bill takes the session's OWNER_ID as
 * the unit and delegates to billMonitored, which runs the checks and hands creation to
 * BaseCurrentAccountBillHome. Every failure becomes a message in errorParam and a false result.
 */
package com.jalratro.crosslink.finance.currentaccounting.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.BaseCurrentAccountBillHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.PartnerCurrentAccountBillHome;
import com.jalratro.crosslink.finance.document.homeintf.MonitoredAccountBookHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.util.ResourceBundle;

/**
 * 往来帐务开单服务员类实现
 */
public class PartnerCurrentAccountBillWaiter implements
    PartnerCurrentAccountBillHome {
  /**
   * Messages come from the Res bundle in this class's package and are loaded once, when the class
   * is initialised.
   */
  private static final ResourceBundle messages = ResourceBundle.getBundle(
      PartnerCurrentAccountBillWaiter.class.getPackage().getName() + ".Res");

  public PartnerCurrentAccountBillWaiter() {
  }

  /**
   * 产生帐务单据
   *
   * @param partnerId 合作伙伴号
   * @param productId 业务单据的客户号
   * @param billData 业务单据数据
   * @return 是否生成成功
   */
  public boolean bill(BigDecimal partnerId,
                      String productId,
                      Object billData,
                      VariantHolder<Object> billDataParam,
                      VariantHolder<String> errorParam) throws RemoteException {
    // Because unitId then equals the owner, billMonitored skips the monitored-unit lookup on this
    // path.
    BigDecimal unitId = (BigDecimal)
        WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
    return billMonitored(unitId, partnerId, productId, billData,
                         billDataParam, errorParam);
  }

  /**
   * 产生帐务单据
   *
   * @param unitId 单位号
   * @param partnerId 合作伙伴号
   * @param productId 业务单据的客户号
   * @param billData 业务单据数据
   * @return 是否生成成功
   */
  public boolean billMonitored(BigDecimal unitId,
                               BigDecimal partnerId,
                               String productId,
                               Object billData,
                               VariantHolder<Object> billDataParam,
                               VariantHolder<String> errorParam) throws
      RemoteException {
    try {
      // Permission check for the PARTNER_CURRENT_ACCOUNT_BILL function with no specific object id;
      // the validator's own message is rethrown.
      if (! WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
          "PARTNER_CURRENT_ACCOUNT_BILL", Global.UNKNOWN_ID, errorParam)) {
        throw new Exception(errorParam.value);
      }

      BigDecimal ownerId = (BigDecimal)
          WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

      // A null unitId or owner makes compareTo throw, which ends in the catch with false. For
      // example, owner 100 with unitId 100 skips the lookup, while unitId 200 requires a monitored
      // book linking 100 to 200.
      if (unitId.compareTo(ownerId) != 0) {
        MonitoredAccountBookHome monitoredAccountBookHome
            = WaiterFactory.getWaiter(
            MonitoredAccountBookHome.class);
        VariantHolder MonitoredAccountHolder = new VariantHolder();
        MonitoredAccountHolder.value = new RecordSet();
        // Only the success flag matters and the returned record set is not read; a failed lookup
        // is reported with the localized illegal-unit message.
        if (!monitoredAccountBookHome.get(new Object[] {ownerId, unitId},
                                          MonitoredAccountHolder,
                                          errorParam)) {
          throw new Exception(messages.getString("MSG_ILLEGAL_UNIT"));
        }
      }

      BaseCurrentAccountBillHome baseCurrentAccountBillHome = WaiterFactory.getWaiter(BaseCurrentAccountBillHome.class);

      // The bill is created under the requested unit.
      if (! (baseCurrentAccountBillHome.bill(partnerId, unitId, productId,
                                             billData, billDataParam,
                                             errorParam))) {
        // Thrown as an IllogicException carrying the message the bill service wrote into
        // errorParam.
        throw new IllogicException(errorParam.value);
      }

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorParam);
      return false;
    }
  }
}
