package com.jalratro.crosslink.internalbusiness.order.waiter;

import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalOrderHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class InternalOrderWaiter implements InternalOrderHome {
  private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(InternalOrderWaiter.class.getPackage().getName() + ".Res");

  /**
   * Abolishes an internal order, given a key of {unit id, order number}. It returns true on
   * success; if resultHolder is set, it also reloads the order into it. On any failure it puts the
   * message in errorHolder, marks the transaction for rollback and returns false.
   */
  public boolean abolish(Object key, VariantHolder<Object> resultHolder,
                         VariantHolder<String> errorHolder) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal)(((Object[])key)[0]);
      String iboNum = (String)(((Object[])key)[1]);
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Cancel order
      stmt.prepare("UPDATE IBO SET CANCELLED = :NEW_CANCELLED,"
                   + " EFFECTIVE = :NEW_EFFECTIVE WHERE UNIT_ID = :UNIT_ID"
                   + " AND IBO_NUM = :IBO_NUM AND PROGRESS IN"
                   + " (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED"
                   + " AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);
      stmt.setString("PROG_1", "PG");
      stmt.setString("PROG_2", "CN");
      stmt.setString("PROG_3", "CK");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_CANCELLED", "T");
      stmt.setString("NEW_EFFECTIVE", "F");

      // Zero rows means the order is missing or is not an open, unsuspended order in progress PG,
      // CN or CK. All of these are reported with the same message.
      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
            DataModel.getDefault().getCaption("IBO"), iboNum));
      }

      // This read comes after the cancel update, so it sees the order's row inside the same
      // transaction. The inner join with IBC means an order with no matching contract row returns
      // no row.
      stmt.prepare("SELECT A.IBC_NUM, A.BXI_ENABLED, A.IBO_KIND,"
                   + " A.DELIV_WAREH_ID, A.RCV_WAREH_ID, A.PROGRESS"
                   + " FROM (IBO A INNER JOIN IBC B"
                   + " ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM))"
                   + "  WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);

      ResultSet rs = stmt.executeQuery();

      rs.next();

      BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");

      // A missing warehouse falls back to the unit itself, so the privilege checks and stock calls
      // below always get an id.
      if (delivWarehId == null) {
        delivWarehId = unitId;
      }
      if (rcvWarehId == null) {
        rcvWarehId = unitId;
      }

      String ibcNum = rs.getString("IBC_NUM");
      String progress = rs.getString("PROGRESS");
      boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
      String iboKind = rs.getString("IBO_KIND");

      rs.close();

      SysParameterHome sysParameter
          = (SysParameterHome)WaiterFactory.getWaiter(SysParameterHome.class);

      SysUserPaHome sysUserPa
          = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);

      String dataPrivilegeField = sysParameter
          .getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");

      // The parameter picks which warehouse the user must hold the abolish privilege on. Any other
      // value accepts the user if either warehouse passes.
      if (dataPrivilegeField.equals("DELIVER")) {
        if (!sysUserPa.validate(null, "INTERNAL_ORDER_ABOLISH", delivWarehId, errorHolder)) {
          throw new Exception((String)errorHolder.value);
        }
      } else
      if (dataPrivilegeField.equals("RECEIVER")) {
        if (!sysUserPa.validate(null, "INTERNAL_ORDER_ABOLISH", rcvWarehId, errorHolder)) {
          throw new Exception((String)errorHolder.value);
        }
      } else
      if (dataPrivilegeField.equals("DELIVER AND RECEIVER")) {
        // The || stops at the first failure, so errorHolder holds the message from the check that
        // failed.
        if (!sysUserPa.validate(null, "INTERNAL_ORDER_ABOLISH", delivWarehId, errorHolder)
            || !sysUserPa.validate(null, "INTERNAL_ORDER_ABOLISH", rcvWarehId, errorHolder)) {
          throw new Exception((String)errorHolder.value);
        }
      } else
      if (!sysUserPa.validate(null, "INTERNAL_ORDER_ABOLISH", delivWarehId, errorHolder)
          && !sysUserPa.validate(null, "INTERNAL_ORDER_ABOLISH", rcvWarehId, errorHolder)) {
        throw new Exception((String)errorHolder.value);
      }

      // The order itself must still be uncancelled here. Any detail line with a nonzero delivered
      // or received quantity blocks the abolish.
      stmt.prepare("SELECT COUNT(*) AS CNT FROM IBO A INNER JOIN IBO_DTL B"
                 + " ON(A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM)"
                 + " WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM"
                 + " AND A.CANCELLED = :CANCELLED"
                 + " AND (B.DELIV_QTY <> 0 OR B.RCV_QTY <> 0)");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);
      stmt.setString("CANCELLED", "F");

      ResultSet rs2 = stmt.executeQuery();

      if (rs2.next()) {
        // Throwing here undoes the cancel update only through the rollback in the catch block.
        if (rs2.getInt("CNT") > 0) {
          throw new IllogicException(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
              DataModel.getDefault().getCaption("IBO"), iboNum));
        }
      }

      rs2.close();

      // Stop admeasuring on the contract
      InternalContractHome internalContract = (InternalContractHome)
          WaiterFactory.getWaiter(InternalContractHome.class);

      Object[] contractKey = new Object[] {unitId, ibcNum};

      // The contract's admeasuring is stopped before any stock or box changes, so a failure here
      // leaves those untouched.
      if (!internalContract.stopAdmeasure(contractKey, false, errorHolder)) {
        throw new Exception((String)errorHolder.value);
      }

      // Clear pending
      String pendingRegisterPoint = sysParameter
          .getValue("IBO_PENDING_STOCK_REGISTER_POINT");

      // Pending stock exists only for kind T orders. For those, it was registered either at CK, or
      // at CN when the register point is CN. This same test guards the reversal step further down,
      // and the two must stay in sync.
      if (((pendingRegisterPoint.equals("CN") && progress.equals("CN"))
           || progress.equals("CK")) && iboKind.equals("T")) {
        // Box-item orders keep their pending stock in assorted stock, not in plain stock. Both
        // warehouses are cleared: CM on the deliver side and EP on the receive side.
        if (bxiEnabled) {
          AssortedStockHome assortedStock
              = (AssortedStockHome)WaiterFactory
              .getWaiter(AssortedStockHome.class);

          if (!assortedStock.deregisterPending(delivWarehId, "CM",
                                               "IBO", unitId, iboNum, errorHolder)) {
            throw new Exception((String)errorHolder.value);
          }

          if (!assortedStock.deregisterPending(rcvWarehId, "EP",
                                               "IBO", unitId, iboNum, errorHolder)) {
            throw new Exception((String)errorHolder.value);
          }
        } else {
          StockHome stock = (StockHome)WaiterFactory.getWaiter(StockHome.class);

          if (!stock.deregisterPending(delivWarehId, "CM",
                                       "IBO", unitId, iboNum, errorHolder)) {
            throw new Exception((String)errorHolder.value);
          }

          if (!stock.deregisterPending(rcvWarehId, "EP",
                                       "IBO", unitId, iboNum, errorHolder)) {
            throw new Exception((String)errorHolder.value);
          }
        }
      }

      // Unattach boxes
      if (progress.equals("CK") && iboKind.equals("T")) {
        BoxHome box
            = (BoxHome)WaiterFactory.getWaiter(BoxHome.class);
        if (!box.unattachByDoc("IBO", unitId, iboNum, null, "CM", errorHolder)) {
          throw new Exception((String)errorHolder.value);
        }
      }

      // Reverse the admeasure
      if (((pendingRegisterPoint.equals("CN") && progress.equals("CN"))
           || progress.equals("CK")) && iboKind.equals("T")) {
        // The contract is given three record sets in a fixed order: product lines, box-item lines,
        // and open boxes. This method does not check that any of them has rows, so empty sets are
        // passed on as they are.
        RecordSet product = new RecordSet();

        stmt.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY, A.VAL,"
                     + " A.TAX, A.MKV FROM ((IBO_DTL A INNER JOIN PRODUCT B"
                     + " ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C"
                     + " ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID"
                     + " AND A.IBO_NUM = :IBO_NUM");
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("IBO_NUM", iboNum);

        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), product);

        RecordSet bxi = new RecordSet();

        stmt.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID,"
                     + " A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY,"
                     + " A.BOX AS QTY FROM IBO_BXI A INNER JOIN PROD_CLS B"
                     + " ON (A.PROD_CLS_ID = B.PROD_CLS_ID)"
                     + " WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("IBO_NUM", iboNum);

        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bxi);

        RecordSet box = new RecordSet();

        // DISTINCT together with a constant 1 makes each open box count once, however many lines
        // it has.
        stmt.prepare("SELECT DISTINCT BOX_CODE, 1 AS BOX FROM DOC_BOX"
                     + " WHERE DOC_TYPE = :DOC_TYPE"
                     + " AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM"
                     + " AND CLOSED = :CLOSED");
        stmt.setString("DOC_TYPE", "IBO");
        stmt.setBigDecimal("DOC_UNIT_ID", unitId);
        stmt.setString("DOC_NUM", iboNum);
        stmt.setString("CLOSED", "F");

        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), box);

        if (!internalContract.reverseAdmeasure(contractKey, new RecordSet[] {
                                               product, bxi, box},
                                               errorHolder)) {
          throw new Exception((String)errorHolder.value);
        }
      }

      // This runs after every change, so it checks the final state of the order before the wedge
      // hook and the audit record.
      checkDocument(key);

      WedgeManager.run(InternalOrderWaiter.class.getName() + ".abolish",
                       key);

      // Audit log
      Object[] auditParams = new Object[] {WaiterFactory.getSession()
          .getContext().getTopic("OWNER_CODE"), iboNum};

      ((SysAuditHome)WaiterFactory.getWaiter(SysAuditHome.class))
          .audit(unitId, "INTERNAL_ORDER_ABOLISH", auditParams);

      // The reload uses a fresh waiter from WaiterFactory instead of this instance.
      return (resultHolder == null) ? true : ((InternalOrderHome)WaiterFactory.getWaiter(
          InternalOrderHome.class)).get(key, resultHolder, errorHolder);
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Moves an effective, open, unsuspended order from CK to DG and tells its contract that delivery
   * has started.
   */
  public boolean startDeliver(Object key, VariantHolder<String> errorHolder) {
    try {
      BigDecimal unitId = (BigDecimal)(((Object[])key)[0]);
      String iboNum = (String)(((Object[])key)[1]);
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Start delivering
      stmt.prepare("UPDATE IBO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID"
                   + " AND IBO_NUM = :IBO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED"
                   + " AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);
      stmt.setString("NEW_PROGRESS", "DG");
      stmt.setString("PROGRESS", "CK");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("EFFECTIVE", "T");

      // Zero rows means the order is not in the required state. This includes being in DG already,
      // so calling this twice fails the second time.
      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_DELIVER"),
            DataModel.getDefault().getCaption("IBO"), iboNum));
      }

      stmt.prepare("SELECT IBC_NUM FROM IBO  WHERE UNIT_ID = :UNIT_ID"
                   + " AND IBO_NUM = :IBO_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);

      ResultSet rs = stmt.executeQuery();

      // The update above matched this row, so the row exists and next() is not checked.
      rs.next();

      String ibcNum = rs.getString("IBC_NUM");

      rs.close();

      InternalContractHome internalContract = (InternalContractHome)
          WaiterFactory.getWaiter(InternalContractHome.class);

      if (!internalContract.startDeliver(new Object[] {unitId, ibcNum},
                                            errorHolder)) {
        throw new Exception((String)errorHolder.value);
      }

      checkDocument(key);

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * This is the reverse of startDeliver: it moves the order from DG back to CK under the same
   * state conditions, then tells the contract that delivery has stopped.
   */
  public boolean stopDeliver(Object key, VariantHolder<String> errorHolder) {
    try {
      BigDecimal unitId = (BigDecimal)(((Object[])key)[0]);
      String iboNum = (String)(((Object[])key)[1]);
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Stop delivering
      stmt.prepare("UPDATE IBO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID"
                   + " AND IBO_NUM = :IBO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED"
                   + " AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);
      stmt.setString("NEW_PROGRESS", "CK");
      stmt.setString("PROGRESS", "DG");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("EFFECTIVE", "T");

      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_DELIVER"),
            DataModel.getDefault().getCaption("IBO"), iboNum));
      }

      stmt.prepare("SELECT IBC_NUM FROM IBO  WHERE UNIT_ID = :UNIT_ID"
                   + " AND IBO_NUM = :IBO_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);

      ResultSet rs = stmt.executeQuery();

      rs.next();

      String ibcNum = rs.getString("IBC_NUM");

      rs.close();

      InternalContractHome internalContract = (InternalContractHome)
          WaiterFactory.getWaiter(InternalContractHome.class);

      if (!internalContract.stopDeliver(new Object[] {unitId, ibcNum},
                                           errorHolder)) {
        throw new Exception((String)errorHolder.value);
      }

      // Unlike startDeliver, this method ends by registering the delivery task with FALSE and does
      // not run checkDocument.
      registerDeliveryTask(key, Boolean.FALSE);

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();

      return false;
    }
  }

}
