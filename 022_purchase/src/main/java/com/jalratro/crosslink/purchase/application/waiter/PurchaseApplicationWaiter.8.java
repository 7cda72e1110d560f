package com.jalratro.crosslink.purchase.application.waiter;

import com.jalratro.crosslink.purchase.application.homeintf.PurchaseApplicationHome;
import com.jalratro.crosslink.sales.application.homeintf.SalesApplicationHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

public class PurchaseApplicationWaiter implements PurchaseApplicationHome {
  public boolean resume(Object param, VariantHolder<Object> result, VariantHolder<String> error)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) param)[0];
      String puaNum = (String) ((Object[]) param)[1];

      NamedStatement nsa = new NamedStatement(TxUnit.getConnection());

      // The SUSPENDED = 'T' guard makes this a compare-and-set. A PUA that is not suspended, or
      // does not exist, updates zero rows and is rejected. Two concurrent resumes cannot both
      // succeed.
      nsa.prepare(
          "UPDATE PUA SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM AND SUSPENDED = :SUSPENDED");
      nsa.setBigDecimal("UNIT_ID", unitId);
      nsa.setString("PUA_NUM", puaNum);
      nsa.setString("SUSPENDED", "T");
      nsa.setString("NEW_SUSPENDED", "F");

      if (nsa.executeUpdate() == 0)
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                DataModel.getDefault().getCaption("PUA"),
                puaNum));

      nsa.prepare(
          "SELECT A.PSX_NUM, B.VENDER_ID, B.RCV_WAREH_ID FROM (PUA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM))"
              + "WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM");
      nsa.setBigDecimal("UNIT_ID", unitId);
      nsa.setString("PUA_NUM", puaNum);

      ResultSet rs = nsa.executeQuery();

      // The result of next() is not checked. The PUA row was just matched by the update, but if it
      // has no PSX row the inner join returns nothing and the getters below fail. The catch then
      // reports that failure and rolls back.
      rs.next();
      String psxNum = rs.getString("PSX_NUM");
      BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
      BigDecimal warehId = rs.getBigDecimal("RCV_WAREH_ID");

      rs.close();

      // The parameter value chooses which PSX identifiers are checked against the user's data
      // privileges. If getValue returns null, equals throws, and the call fails and rolls back.
      String privilegeField =
          ((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class))
              .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
      SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
      if (privilegeField.equals("VENDER")) {
        if (!sysUserPaHome.validate(
            null,
            "PURCHASE_APPLICATION_RESUME", // $NON-NLS-1$
            venderId,
            error)) {
          throw new Exception((String) error.value);
        }

      } else if (privilegeField.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(
            null,
            "PURCHASE_APPLICATION_RESUME", // $NON-NLS-1$
            warehId,
            error)) {
          throw new Exception((String) error.value);
        }

      } else if (privilegeField.equals("VENDER AND WAREHOUSE")) {
        // All three privilege branches use the same action code, and the first failed check stops
        // the chain. In this branch both the vendor and the warehouse must pass, so the error
        // holds the message from whichever check failed first.
        if (!sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_RESUME", // $NON-NLS-1$
                venderId,
                error)
            || !sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_RESUME", // $NON-NLS-1$
                warehId,
                error)) {
          throw new Exception((String) error.value);
        }
      } else {
        // This fallback covers every parameter value other than the three named ones. Here either
        // the vendor or the warehouse check is enough to pass. An exception is thrown only when
        // both fail, and the error then holds the warehouse check's message.
        if (!sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_RESUME", // $NON-NLS-1$
                venderId,
                error)
            && !sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_RESUME", // $NON-NLS-1$
                warehId,
                error)) {
          throw new Exception((String) error.value);
        }
      }

      // This is a no-op update, since PROGRESS is set to itself. It still locks the PSX row and
      // confirms it is not cancelled. If the row is already cancelled, zero rows match and the
      // resume is refused, and the PUA flag change made above is rolled back.
      nsa.prepare(
          "UPDATE PSX SET PROGRESS = PROGRESS WHERE PSX_NUM = :PSX_NUM AND CANCELLED = :CANCELLED");
      nsa.setString("PSX_NUM", psxNum);
      nsa.setString("CANCELLED", "F");

      if (nsa.executeUpdate() == 0)
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                DataModel.getDefault().getCaption("PUA"),
                puaNum));

      ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class))
          .audit(
              null,
              "PURCHASE_APPLICATION_RESUME",
              new Object[] {
                WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), puaNum
              });

      // When result is null the caller only wants success or failure. Otherwise the refreshed
      // document is reloaded through the home interface, and that call's outcome becomes this
      // method's return value.
      return result == null
          ? true
          : ((PurchaseApplicationHome) WaiterFactory.getWaiter(PurchaseApplicationHome.class))
              .get(param, result, error);
    } catch (Exception e) {
      // Every failure goes through this catch, including denied privileges and zero-row updates.
      // The message is written into error, and the whole transaction is marked for rollback, so no
      // partial state change survives.
      ExceptionFormat.format(e, error);

      TxUnit.setRollback();

      return false;
    }
  }

  public boolean abolish(Object param, VariantHolder<Object> result, VariantHolder<String> error)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) param)[0];
      String puaNum = (String) ((Object[]) param)[1];

      NamedStatement nsa = new NamedStatement(TxUnit.getConnection());

      // This is a no-op update, since SUSPENDED is set to itself. It takes a row lock and proves
      // the PUA exists and is not suspended before any further work is done. Suspended documents
      // cannot be abolished.
      nsa.prepare(
          "UPDATE PUA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM AND SUSPENDED = :SUSPENDED");
      nsa.setBigDecimal("UNIT_ID", unitId);
      nsa.setString("PUA_NUM", puaNum);
      nsa.setString("SUSPENDED", "F");

      if (nsa.executeUpdate() == 0)
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                DataModel.getDefault().getCaption("PUA"),
                puaNum));

      nsa.prepare(
          "SELECT A.PSX_NUM, B.SLA_GEN, B.VENDER_ID, B.RCV_WAREH_ID FROM (PUA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM))"
              + "WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM");
      nsa.setBigDecimal("UNIT_ID", unitId);
      nsa.setString("PUA_NUM", puaNum);

      ResultSet rs = nsa.executeQuery();

      rs.next();
      String psxNum = rs.getString("PSX_NUM");
      boolean slaGen = BoolStr.getBoolean(rs.getString("SLA_GEN"));
      BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
      BigDecimal warehId = rs.getBigDecimal("RCV_WAREH_ID");

      rs.close();

      String privilegeField =
          ((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class))
              .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
      SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
      if (privilegeField.equals("VENDER")) {
        if (!sysUserPaHome.validate(
            null,
            "PURCHASE_APPLICATION_ABOLISH", // $NON-NLS-1$
            venderId,
            error)) {
          throw new Exception((String) error.value);
        }

      } else if (privilegeField.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(
            null,
            "PURCHASE_APPLICATION_ABOLISH", // $NON-NLS-1$
            warehId,
            error)) {
          throw new Exception((String) error.value);
        }

      } else if (privilegeField.equals("VENDER AND WAREHOUSE")) {
        if (!sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_ABOLISH", // $NON-NLS-1$
                venderId,
                error)
            || !sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_ABOLISH", // $NON-NLS-1$
                warehId,
                error)) {
          throw new Exception((String) error.value);
        }
      } else {
        if (!sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_ABOLISH", // $NON-NLS-1$
                venderId,
                error)
            && !sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_ABOLISH", // $NON-NLS-1$
                warehId,
                error)) {
          throw new Exception((String) error.value);
        }
      }

      // Abolish only succeeds while PSX progress is PG, CN or RK and the document is not yet
      // cancelled. Any other progress value updates zero rows and is rejected. The update also
      // clears EFFECTIVE in the same step.
      nsa.prepare(
          "UPDATE PSX SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE WHERE PSX_NUM = :PSX_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND CANCELLED = :CANCELLED");
      nsa.setString("PSX_NUM", psxNum);
      nsa.setString("PROG_1", "PG");
      nsa.setString("PROG_2", "CN");
      nsa.setString("PROG_3", "RK");
      nsa.setString("CANCELLED", "F");
      nsa.setString("NEW_CANCELLED", "T");
      nsa.setString("NEW_EFFECTIVE", "F");

      if (nsa.executeUpdate() == 0)
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                DataModel.getDefault().getCaption("PUA"),
                puaNum));

      // Remember whether a passkey was already held before granting one. The finally block only
      // revokes a passkey this method granted itself, so a caller's existing passkey is left in
      // place.
      boolean ptx = sysUserPaHome.hasPasskey();

      try {
        sysUserPaHome.grantPasskey();

        // The sales side is notified only when SLA_GEN is set on the PSX. If that call fails, the
        // whole abolish is rolled back.
        if (slaGen) {
          if (!((SalesApplicationHome)
                  WaiterFactory.getWaiter(SalesApplicationHome.class))
              .vendeeAbolished(psxNum, error))
            throw new Exception((String) error.value);
        }
      } finally {
        // This runs even when vendeeAbolished throws, so a granted passkey is never left behind.
        if (!ptx) sysUserPaHome.revokePasskey();
      }

      ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class))
          .audit(
              null,
              "PURCHASE_APPLICATION_ABOLISH",
              new Object[] {
                WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), puaNum
              });

      return result == null
          ? true
          : ((PurchaseApplicationHome) WaiterFactory.getWaiter(PurchaseApplicationHome.class))
              .get(param, result, error);
    } catch (Exception e) {
      ExceptionFormat.format(e, error);

      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Closing requires the PUA to be unsuspended and the PSX progress to be CK; progress then moves
   * to CL. A sales notification and a broadcast follow. Unlike resume and abolish, close writes no
   * audit record.
   */
  public boolean close(Object param, VariantHolder<Object> result, VariantHolder<String> error) {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) param)[0];
      String puaNum = (String) ((Object[]) param)[1];

      NamedStatement nsa = new NamedStatement(TxUnit.getConnection());

      nsa.prepare(
          "UPDATE PUA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM AND SUSPENDED = :SUSPENDED");
      nsa.setBigDecimal("UNIT_ID", unitId);
      nsa.setString("PUA_NUM", puaNum);
      nsa.setString("SUSPENDED", "F");

      if (nsa.executeUpdate() == 0)
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
                DataModel.getDefault().getCaption("PUA"),
                puaNum));

      nsa.prepare(
          "SELECT A.PSX_NUM, B.VENDER_ID, B.RCV_WAREH_ID, B.SLA_GEN FROM (PUA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM))"
              + "WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM");
      nsa.setBigDecimal("UNIT_ID", unitId);
      nsa.setString("PUA_NUM", puaNum);

      ResultSet rs = nsa.executeQuery();

      rs.next();
      String psxNum = rs.getString("PSX_NUM");
      BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
      BigDecimal warehId = rs.getBigDecimal("RCV_WAREH_ID");
      boolean slaGen = BoolStr.getBoolean(rs.getString("SLA_GEN"));

      rs.close();

      String privilegeField =
          ((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class))
              .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
      SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
      if (privilegeField.equals("VENDER")) {
        if (!sysUserPaHome.validate(
            null,
            "PURCHASE_APPLICATION_CLOSE", // $NON-NLS-1$
            venderId,
            error)) {
          throw new Exception((String) error.value);
        }

      } else if (privilegeField.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(
            null,
            "PURCHASE_APPLICATION_CLOSE", // $NON-NLS-1$
            warehId,
            error)) {
          throw new Exception((String) error.value);
        }

      } else if (privilegeField.equals("VENDER AND WAREHOUSE")) {
        if (!sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_CLOSE", // $NON-NLS-1$
                venderId,
                error)
            || !sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_CLOSE", // $NON-NLS-1$
                warehId,
                error)) {
          throw new Exception((String) error.value);
        }
      } else {
        if (!sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_CLOSE", // $NON-NLS-1$
                venderId,
                error)
            && !sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_CLOSE", // $NON-NLS-1$
                warehId,
                error)) {
          throw new Exception((String) error.value);
        }
      }

      // This is a compare-and-set from CK to CL. A document in any other progress state, or one
      // that is cancelled, updates zero rows and is refused.
      nsa.prepare(
          "UPDATE PSX SET PROGRESS = :NEW_PROGRESS WHERE PSX_NUM = :PSX_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      nsa.setString("PSX_NUM", psxNum);
      nsa.setString("CANCELLED", "F");
      nsa.setString("NEW_PROGRESS", "CL");
      nsa.setString("PROGRESS", "CK");

      if (nsa.executeUpdate() == 0)
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
                DataModel.getDefault().getCaption("PUA"),
                puaNum));

      if (slaGen) {
        // Unlike abolish, no passkey is granted around this call.
        if (!((SalesApplicationHome) WaiterFactory.getWaiter(SalesApplicationHome.class))
            .vendeeClosed(psxNum, error))
          throw new Exception((String) error.value);
      }

      ((SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class))
          .broadcast(
              "PURCHASE_APPLICATION_CLOSED", // $NON-NLS-1$
              unitId,
              Global.UNKNOWN_ID,
              new Object[] {puaNum},
              "UNIT_ID=" + unitId + ";PUA_NUM=" + puaNum); // $NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$

      return result == null
          ? true
          : ((PurchaseApplicationHome) WaiterFactory.getWaiter(PurchaseApplicationHome.class))
              .get(param, result, error);
    } catch (Exception e) {
      ExceptionFormat.format(e, error);

      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Reuse is the reverse of close: PSX progress goes from CL back to CK. It checks privileges
   * under the PURCHASE_APPLICATION_CLOSE action code and writes no audit record.
   */
  public boolean reuse(Object param, VariantHolder<Object> result, VariantHolder<String> error) {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) param)[0];
      String puaNum = (String) ((Object[]) param)[1];

      NamedStatement nsa = new NamedStatement(TxUnit.getConnection());

      nsa.prepare(
          "UPDATE PUA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM AND SUSPENDED = :SUSPENDED");
      nsa.setBigDecimal("UNIT_ID", unitId);
      nsa.setString("PUA_NUM", puaNum);
      nsa.setString("SUSPENDED", "F");

      if (nsa.executeUpdate() == 0)
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
                DataModel.getDefault().getCaption("PUA"),
                puaNum));

      nsa.prepare(
          "SELECT A.PSX_NUM, B.VENDER_ID, B.RCV_WAREH_ID, B.SLA_GEN FROM (PUA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM))"
              + "WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM");
      nsa.setBigDecimal("UNIT_ID", unitId);
      nsa.setString("PUA_NUM", puaNum);

      ResultSet rs = nsa.executeQuery();

      rs.next();
      String psxNum = rs.getString("PSX_NUM");
      BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
      BigDecimal warehId = rs.getBigDecimal("RCV_WAREH_ID");
      boolean slaGen = BoolStr.getBoolean(rs.getString("SLA_GEN"));

      rs.close();

      String privilegeField =
          ((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class))
              .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
      SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
      if (privilegeField.equals("VENDER")) {
        if (!sysUserPaHome.validate(
            null,
            "PURCHASE_APPLICATION_CLOSE", // $NON-NLS-1$
            venderId,
            error)) {
          throw new Exception((String) error.value);
        }

      } else if (privilegeField.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(
            null,
            "PURCHASE_APPLICATION_CLOSE", // $NON-NLS-1$
            warehId,
            error)) {
          throw new Exception((String) error.value);
        }

      } else if (privilegeField.equals("VENDER AND WAREHOUSE")) {
        if (!sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_CLOSE", // $NON-NLS-1$
                venderId,
                error)
            || !sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_CLOSE", // $NON-NLS-1$
                warehId,
                error)) {
          throw new Exception((String) error.value);
        }
      } else {
        if (!sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_CLOSE", // $NON-NLS-1$
                venderId,
                error)
            && !sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_CLOSE", // $NON-NLS-1$
                warehId,
                error)) {
          throw new Exception((String) error.value);
        }
      }

      // Only a document that is currently closed (CL) and not cancelled can be reopened to CK. Any
      // other state updates zero rows and is refused.
      nsa.prepare(
          "UPDATE PSX SET PROGRESS = :NEW_PROGRESS WHERE PSX_NUM = :PSX_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      nsa.setString("PSX_NUM", psxNum);
      nsa.setString("CANCELLED", "F");
      nsa.setString("NEW_PROGRESS", "CK");
      nsa.setString("PROGRESS", "CL");

      if (nsa.executeUpdate() == 0)
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
                DataModel.getDefault().getCaption("PUA"),
                puaNum));

      if (slaGen) {
        if (!((SalesApplicationHome) WaiterFactory.getWaiter(SalesApplicationHome.class))
            .vendeeReused(psxNum, error))
          throw new Exception((String) error.value);
      }

      return result == null
          ? true
          : ((PurchaseApplicationHome) WaiterFactory.getWaiter(PurchaseApplicationHome.class))
              .get(param, result, error);
    } catch (Exception e) {
      ExceptionFormat.format(e, error);

      TxUnit.setRollback();

      return false;
    }
  }

}
