/*
 * Serves the current-account job by listing vouchers that have come due and by closing vouchers
 * for a given owner unit. list filters the CAV table by fixed status codes and the system's
 * business date, then fills a record set the caller supplies. execute temporarily replaces the
 * session's OWNER_ID topic and grants the user's passkey around a call to the voucher service's
 * close. It restores both afterwards and marks the transaction for rollback on failure.
 */
package com.jalratro.crosslink.finance.currentaccounting.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountVoucherHome;
import com.jalratro.crosslink.finance.currentaccounting.intf.CurrentAccountJob;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 往来帐务作业服务员类实现
 */
public class CurrentAccountJobWaiter implements CurrentAccountJob {
  public CurrentAccountJobWaiter() {
  }

  /**
   * Base select only; list appends its WHERE filter to it through ProvideHelper.composeSql,
   * together with whatever the caller's condition contributes.
   */
  private static final String expiredVoucherQuery =
      "SELECT UNIT_ID, CAV_NUM "
      + "FROM CAV ";

  /**
   * 获取已到期的往来帐单据清单
   *
   * @param condition 查询条件对象
   * @param resultParam 结果参数
   * @param errorParam 错误参数
   * @return 是否获取成功
   */
  public boolean list(Object condition,
                      VariantHolder<Object> resultParam,
                      VariantHolder<String> errorParam) throws
      RemoteException {
    try {
      // The caller must place a RecordSet in resultParam.value beforehand, because rows are loaded
      // into it rather than returned; a missing or wrongly typed value fails this cast and ends in
      // the catch.
      RecordSet result = (RecordSet) resultParam.value;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      SysInformationHome sysInformationHome
          = WaiterFactory.
          getWaiter(SysInformationHome.class);

      // The cut-off is the system's business date from SysInformationHome, and with the <= test a
      // voucher expiring on that very date is included.
      Date bizDate = sysInformationHome.now();
      ProvideHelper.composeSql(stmt,
                               expiredVoucherQuery,
                               "CA_VAL_FORM IN (:CA_VAL_FORM1, :CA_VAL_FORM2)" +
                               " AND EFFECTIVE = :EFFECTIVE" +
                               " AND PROGRESS = :PROGRESS" +
                               " AND SUSPENDED = :SUSPENDED" +
                               " AND CANCELLED = :CANCELLED" +
                               " AND EXPD_DATE <= :EXPD_DATE",
                               "",
                               "",
                               "",
                               condition,
                               null);
      // Only vouchers of form AC or FZ that are effective, at progress PS, and neither suspended
      // nor cancelled are listed.
      stmt.setString("CA_VAL_FORM1", "AC");
      stmt.setString("CA_VAL_FORM2", "FZ");

      stmt.setString("EFFECTIVE", "T");
      stmt.setString("PROGRESS", "PS");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setDate("EXPD_DATE", new java.sql.Date(bizDate.getTime()));

      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), result);
      stmt.close();

      return true;
    }
    catch (Exception e) {
      // Any failure, whether a bad cast or a query error, is reported as text in errorParam and
      // signalled by false instead of an exception.
      ExceptionFormat.format(e, errorParam);
      return false;
    }
  }

  /**
   * 执行往来帐务作业
   *
   * @param parameter 作业参数
   * @param errorParam 错误参数
   * @return 是否执行成功
   */
  public boolean execute(Object parameter,
                         VariantHolder<String> errorParam) throws
      RemoteException {
    try {
      // parameter must be an Object[] whose first element is the owner unit id as a BigDecimal;
      // the whole array is passed on unchanged to close.
      Object parameterStructure[] = (Object[]) parameter;

      BigDecimal ownerId = (BigDecimal) parameterStructure[0];
      // The current owner is saved before it is overwritten so that the finally block can put it
      // back.
      BigDecimal oldOwnerId =
          (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
          "OWNER_ID");

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // Remembering whether the passkey was already held lets the finally block revoke only a
      // passkey that this method granted itself.
      boolean hasPasskey = sysUserPaHome.hasPasskey();
      try {
        sysUserPaHome.grantPasskey();
        // Switching the session's OWNER_ID makes the close call below run with ownerId as the
        // current owner.
        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
            ownerId);

        CurrentAccountVoucherHome currentAccountVoucherHome
            = WaiterFactory.getWaiter(
            CurrentAccountVoucherHome.class);
        VariantHolder resultParam = new VariantHolder();
        // close is given three empty record sets to fill; their contents are not read here.
        resultParam.value = new RecordSet[] {
            new RecordSet(),
            new RecordSet(),
            new RecordSet()
        };

        if (!currentAccountVoucherHome.close(parameter, resultParam, errorParam)) {
          throw new Exception(errorParam.value);
        }
      }
      finally {
        if (!hasPasskey) {
          sysUserPaHome.revokePasskey();
        }

        // The owner is restored even when close fails, so the session never keeps the job's owner
        // after this call; the exception then reaches the outer catch.
        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
            oldOwnerId);
      }

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorParam);
      // A failure also marks the surrounding transaction for rollback, so partial work done by
      // close is not committed.
      TxUnit.setRollback();
      return false;
    }
  }
}
