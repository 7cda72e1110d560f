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
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;

// Redo and check operations for internal orders, which update the order's progress and
// register or deregister pending stock and box data.
// Used here, declared elsewhere in the class:
//   private void registerDeliveryTask(Object args, Boolean flag) throws Exception
//   public boolean get(Object args, VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder) throws RemoteException
public class InternalOrderWaiter implements InternalOrderHome {

  /**
   * Moves an internal order from progress "CN" back to "PG". It then checks privileges and, when
   * pending stock is registered at "CN", deregisters it and reverses the contract allocation. Any
   * failure rolls back the whole transaction, including the progress update.
   */
  public boolean redo(Object args,
                      VariantHolder<Object> resultHolder,
                      VariantHolder<String> messageHolder) throws
      RemoteException {
    try {
      BigDecimal iboUnitId = (BigDecimal) ( (Object[]) args)[0];
      String iboNum = (String) ( (Object[]) args)[1];
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      // The guard columns make this a conditional state change. Only an order at "CN" that is
      // neither suspended nor cancelled is updated, so a second or concurrent redo matches no row.
      st.prepare("UPDATE IBO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      st.setBigDecimal("UNIT_ID", iboUnitId);
      st.setString("IBO_NUM", iboNum);
      st.setString("PROGRESS", "CN");
      st.setString("SUSPENDED", "F");
      st.setString("CANCELLED", "F");
      st.setString("NEW_PROGRESS", "PG");
      // Zero rows updated means the order is missing or in another state, and it is reported as
      // "cannot be redone".
      if (st.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
            DataModel.getDefault().getCaption("IBO"), iboNum));
      }

      st.prepare("SELECT RCV_WAREH_ID, DELIV_WAREH_ID, BXI_ENABLED, IBO_KIND, IBC_NUM FROM IBO WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM");
      st.setBigDecimal("UNIT_ID", iboUnitId);
      st.setString("IBO_NUM", iboNum);

      ResultSet rs = st.executeQuery();
      // The return of next() is not checked. The row exists because the update above just matched
      // it in the same transaction.
      rs.next();

      // Unlike check, null warehouse ids are passed on unchanged here, with no fallback to the
      // unit id.
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
      boolean bxiEnabled = BoolStr.getBoolean(
          rs.getString("BXI_ENABLED"));
      String iboKind = rs.getString("IBO_KIND");
      String ibcNum = rs.getString("IBC_NUM");
      st.close();

      SysParameterHome shp = (SysParameterHome) WaiterFactory.getWaiter(
          SysParameterHome.class);
      SysUserPaHome suph = (SysUserPaHome) WaiterFactory.getWaiter(
          SysUserPaHome.class);
      String privilegeField = shp.getValue(
          "INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
      // A null parameter value throws NullPointerException here. It is caught below and turned
      // into a rollback.
      if (privilegeField.equals("DELIVER")) {
        if (! (suph.validate(null,
                             "INTERNAL_ORDER_REDO",
                             delivWarehId, messageHolder))) {
          throw new Exception( (String) messageHolder.value);
        }
      }
      else if (privilegeField.equals("RECEIVER")) {
        if (! (suph.validate(null,
                             "INTERNAL_ORDER_REDO", rcvWarehId,
                             messageHolder))) {
          throw new Exception( (String) messageHolder.value);
        }
      }
      else if (privilegeField.equals("DELIVER AND RECEIVER")) {
        // Both warehouses must pass. The && short-circuits, so if the deliver side fails the
        // receiver is never validated and messageHolder holds the deliver-side message.
        if (! (suph.validate(null,
                             "INTERNAL_ORDER_REDO",
                             delivWarehId, messageHolder) &&
               suph.validate(null,
                             "INTERNAL_ORDER_REDO", rcvWarehId,
                             messageHolder))) {
          throw new Exception( (String) messageHolder.value);
        }
      }
      else { //"DELIVER AND/OR RECEIVER"
        // Either warehouse is enough. If the deliver side fails but the receiver passes, the
        // deliver-side message may remain in messageHolder even though nothing is thrown. If both
        // fail, the receiver-side message is thrown.
        if (! (suph.validate(null,
                             "INTERNAL_ORDER_REDO",
                             delivWarehId, messageHolder) ||
               suph.validate(null,
                             "INTERNAL_ORDER_REDO", rcvWarehId,
                             messageHolder))) {
          throw new Exception( (String) messageHolder.value);
        }
      }

      // Pending stock is deregistered only when the register point is "CN", and only for kind "T"
      // orders. The contract reversal below runs for every kind under this setting.
      if (shp.getValue("IBO_PENDING_STOCK_REGISTER_POINT").equals("CN")) {
        if (iboKind.equals("T")) {
          // Box-item orders keep pending stock in the assorted store, other orders in the plain
          // stock store. The deliver warehouse is handled first with "CM", then the receiver with
          // "EP".
          if (bxiEnabled) {
            if (! ( (AssortedStockHome) WaiterFactory.getWaiter(
                AssortedStockHome.class)).
                deregisterPending(delivWarehId, "CM",
                                  "IBO", iboUnitId,
                                  iboNum, messageHolder)) {
              throw new Exception( (String) messageHolder.value);
            }

            if (! ( (AssortedStockHome) WaiterFactory.getWaiter(
                AssortedStockHome.class)).
                deregisterPending(rcvWarehId, "EP",
                                  "IBO", iboUnitId,
                                  iboNum, messageHolder)) {
              throw new Exception( (String) messageHolder.value);
            }

          }
          else {
            if (! ( (StockHome) WaiterFactory.getWaiter(
                StockHome.class)).
                deregisterPending(delivWarehId, "CM",
                                  "IBO", iboUnitId,
                                  iboNum, messageHolder)) {
              throw new Exception( (String) messageHolder.value);
            }

            if (! ( (StockHome) WaiterFactory.getWaiter(
                StockHome.class)).
                deregisterPending(rcvWarehId, "EP",
                                  "IBO", iboUnitId,
                                  iboNum, messageHolder)) {
              throw new Exception( (String) messageHolder.value);
            }

          }
        }

        // These three record sets are passed to reverseAdmeasure in a fixed order: details, box
        // items, cartons.
        RecordSet iboDtls = new RecordSet();
        st.prepare(
            "SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY AS QTY, A.VAL AS VAL, A.TAX AS TAX, A.MKV AS MKV FROM ((IBO_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
        st.setBigDecimal("UNIT_ID", iboUnitId);
        st.setString("IBO_NUM", iboNum);
        rs = st.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, iboDtls);

        RecordSet iboBxis = new RecordSet();
        // BOX is aliased to QTY so box-item rows carry their quantity under the same column name
        // as detail rows.
        st.prepare(
            "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY FROM IBO_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
        st.setBigDecimal("UNIT_ID", iboUnitId);
        st.setString("IBO_NUM", iboNum);
        rs = st.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, iboBxis);

        RecordSet ibcCtns = new RecordSet();
        // Only open boxes (CLOSED = "F") are taken here. Each distinct box code counts as one box
        // through the constant 1.
        st.prepare(
            "SELECT DISTINCT BOX_CODE, 1 AS BOX FROM DOC_BOX WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND CLOSED = :CLOSED");
        st.setString("DOC_TYPE", "IBO");
        st.setBigDecimal("DOC_UNIT_ID", iboUnitId);
        st.setString("DOC_NUM", iboNum);
        st.setString("CLOSED", "F");
        rs = st.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, ibcCtns);

        if (!( (InternalContractHome) WaiterFactory.getWaiter(
            InternalContractHome.class)).
            reverseAdmeasure(new Object[] {iboUnitId, ibcNum},
                             new RecordSet[] {iboDtls, iboBxis, ibcCtns},
                             messageHolder)) {
          throw new Exception( (String) messageHolder.value);
        }
      }
      // Extension hooks run after the main work and inside the try, so a failing hook also rolls
      // everything back.
      WedgeManager.run(
          InternalOrderWaiter.class.getName() + ".redo", args);

      // With no result holder the call just reports success. Otherwise the refreshed order is
      // loaded through get, and that call's own result is returned.
      return resultHolder == null ? true : ( (InternalOrderHome)
                                            WaiterFactory.getWaiter(
          InternalOrderHome.class)).get(args, resultHolder, messageHolder);
    }
    catch (Exception ex) {
      // Every failure is turned into a message, the transaction is marked for rollback, and the
      // method returns false instead of throwing.
      ExceptionFormat.format(ex, messageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves an internal order from "CN" to "CK" and marks it effective, stamping the current user
   * and the server time as checker and check time. It then checks privileges and, unless the
   * register point is "CN", allocates against the contract and registers pending stock. Finally it
   * reattaches boxes, registers delivery tasks, notifies both warehouses, runs hooks and writes an
   * audit entry.
   */
  public boolean check(Object args,
                       VariantHolder<Object> resultHolder,
                       VariantHolder<String> messageHolder) throws
      RemoteException {
    try {
      BigDecimal iboUnitId = (BigDecimal) ( (Object[]) args)[0];
      String iboNum = (String) ( (Object[]) args)[1];

      // Time comes from the system information service, not the local clock, so the check time
      // matches server time.
      Date now = ((SysInformationHome) WaiterFactory.getWaiter(
          SysInformationHome.class)).now();

      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      // This uses the same conditional update as redo. Only an order at "CN" that is neither
      // suspended nor cancelled can be checked, so a repeated check matches no row.
      st.prepare("UPDATE IBO SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      st.setBigDecimal("UNIT_ID", iboUnitId);
      st.setString("IBO_NUM", iboNum);
      st.setString("PROGRESS", "CN");
      st.setString("SUSPENDED", "F");
      st.setString("CANCELLED", "F");
      st.setString("NEW_PROGRESS", "CK");
      st.setString("NEW_EFFECTIVE", "T");
      // The checker id is taken from the session context's USER_ID topic.
      st.setBigDecimal("CHKR_ID",
                       (BigDecimal) WaiterFactory.getSession().getContext().
                       getTopic("USER_ID"));
      st.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
      if (st.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
            DataModel.getDefault().getCaption("IBO"), iboNum));
      }

      // The inner join with IBC means an order whose contract row is missing returns no row here.
      st.prepare("SELECT A.IBC_NUM, A.BXI_ENABLED, B.SPL_ENABLED, A.IBO_KIND, A.DELIV_WAREH_ID, A.RCV_WAREH_ID FROM (IBO A INNER JOIN IBC B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM))  WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
      st.setBigDecimal("UNIT_ID", iboUnitId);
      st.setString("IBO_NUM", iboNum);
      ResultSet rs = st.executeQuery();
      rs.next();

      BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      // A missing warehouse falls back to the order's unit id, so later privilege checks, stock
      // registration and broadcasts always get a non-null target. For example, a null deliver
      // warehouse on unit 100 is handled as warehouse 100.
      if (delivWarehId == null) {
        delivWarehId = iboUnitId;
      }
      if (rcvWarehId == null) {
        rcvWarehId = iboUnitId;
      }
      String ibcNum = rs.getString("IBC_NUM");
      boolean bxiEnabled = BoolStr.getBoolean(
          rs.getString("BXI_ENABLED"));
      String iboKind = rs.getString("IBO_KIND");
      rs.close();

      SysParameterHome shp = (SysParameterHome) WaiterFactory.getWaiter(
          SysParameterHome.class);
      SysUserPaHome suph = (SysUserPaHome) WaiterFactory.getWaiter(
          SysUserPaHome.class);
      String privilegeField = shp.getValue(
          "INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
      if (privilegeField.equals("DELIVER")) {
        if (! (suph.validate(null,
                             "INTERNAL_ORDER_CHECK",
                             delivWarehId, messageHolder))) {
          throw new Exception( (String) messageHolder.value);
        }
      }
      else if (privilegeField.equals("RECEIVER")) {
        if (! (suph.validate(null,
                             "INTERNAL_ORDER_CHECK", rcvWarehId,
                             messageHolder))) {
          throw new Exception( (String) messageHolder.value);
        }
      }
      else if (privilegeField.equals("DELIVER AND RECEIVER")) {
        // As in redo, the deliver side is validated first and a failure skips the receiver side.
        if (! (suph.validate(null,
                             "INTERNAL_ORDER_CHECK",
                             delivWarehId, messageHolder) &&
               suph.validate(null,
                             "INTERNAL_ORDER_CHECK", rcvWarehId,
                             messageHolder))) {
          throw new Exception( (String) messageHolder.value);
        }
      }
      else { //"DELIVER AND/OR RECEIVER"
        if (! (suph.validate(null,
                             "INTERNAL_ORDER_CHECK",
                             delivWarehId, messageHolder) ||
               suph.validate(null,
                             "INTERNAL_ORDER_CHECK", rcvWarehId,
                             messageHolder))) {
          throw new Exception( (String) messageHolder.value);
        }
      }

      // This is the mirror of redo's condition. Allocation and pending registration happen here
      // only when the register point is not "CN".
      if (!shp.getValue("IBO_PENDING_STOCK_REGISTER_POINT").equals("CN")) {
        RecordSet iboDtls = new RecordSet();
        // This detail query fetches only product, stock flag and quantity. The value, tax and
        // market-value columns read in redo are not used here.
        st.prepare(
            "SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((IBO_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
        st.setBigDecimal("UNIT_ID", iboUnitId);
        st.setString("IBO_NUM", iboNum);
        rs = st.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, iboDtls);

        RecordSet iboBxis = new RecordSet();
        st.prepare(
            "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY FROM IBO_BXI A INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
        st.setBigDecimal("UNIT_ID", iboUnitId);
        st.setString("IBO_NUM", iboNum);
        rs = st.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, iboBxis);

        RecordSet ibcCtns = new RecordSet();
        // Only closed boxes (CLOSED = "T") are counted here, one per distinct box code.
        st.prepare(
            "SELECT DISTINCT BOX_CODE, 1 AS BOX FROM DOC_BOX WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND CLOSED = :CLOSED");
        st.setString("DOC_TYPE", "IBO");
        st.setBigDecimal("DOC_UNIT_ID", iboUnitId);
        st.setString("DOC_NUM", iboNum);
        st.setString("CLOSED", "T");
        rs = st.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, ibcCtns);

        // The contract allocation is done before pending stock is registered, so a failed
        // allocation stops the check before any stock is touched.
        if (!( (InternalContractHome) WaiterFactory.getWaiter(
            InternalContractHome.class)).
            admeasure(new Object[] {iboUnitId, ibcNum},
                      new RecordSet[] {iboDtls, iboBxis, ibcCtns},
                      messageHolder)) {
          throw new Exception( (String) messageHolder.value);
        }

        // Kind "T" orders register the same rows at both ends: "CM" at the deliver warehouse and
        // "EP" at the receiver. Box-item orders pass box items, other orders pass details.
        if (iboKind.equals("T")) {
          if (bxiEnabled) {
            if (! ( (AssortedStockHome) WaiterFactory.getWaiter(
                AssortedStockHome.class)).
                registerPending(delivWarehId, "CM",
                                "IBO", iboUnitId,
                                iboNum, iboBxis,
                                false,
                                messageHolder)) {
              throw new Exception( (String) messageHolder.value);
            }

            if (! ( (AssortedStockHome) WaiterFactory.getWaiter(
                AssortedStockHome.class)).
                registerPending(rcvWarehId, "EP",
                                "IBO", iboUnitId,
                                iboNum, iboBxis,
                                false,
                                messageHolder)) {
              throw new Exception( (String) messageHolder.value);
            }

          }
          else {
            if (! ( (StockHome) WaiterFactory.getWaiter(
                StockHome.class)).
                registerPending(delivWarehId, "CM",
                                "IBO", iboUnitId,
                                iboNum, iboDtls,
                                false,
                                messageHolder)) {
              throw new Exception( (String) messageHolder.value);
            }

            if (! ( (StockHome) WaiterFactory.getWaiter(
                StockHome.class)).
                registerPending(rcvWarehId, "EP",
                                "IBO", iboUnitId,
                                iboNum, iboDtls,
                                false,
                                messageHolder)) {
              throw new Exception( (String) messageHolder.value);
            }
          }
        }
      }

      // Box reattachment and delivery task registration run whatever the register point is.
      if (!( (BoxHome) WaiterFactory.getWaiter(BoxHome.class))
          .reattachByDoc("IBO", iboUnitId, iboNum, null, "CM", messageHolder)) {
        throw new Exception( (String) messageHolder.value);
      }

      registerDeliveryTask(args, null);

      SysMessageHome sysMessageHome = (SysMessageHome)
          WaiterFactory.
          getWaiter(SysMessageHome.class);

      // The receiving warehouse is notified first, then the delivering one. Both messages carry
      // the same order key string, for example "UNIT_ID=100;IBO_NUM=A1".
      sysMessageHome.broadcast("INTERNAL_ORDER_CHECKED", iboUnitId,
                               rcvWarehId,
                               new Object[] {iboNum},
                               "UNIT_ID=" + iboUnitId + ";IBO_NUM=" + iboNum); //公告商品調撥單已確認

      sysMessageHome.broadcast("INTERNAL_ORDER_CHECKED", iboUnitId,
                               delivWarehId,
                               new Object[] {iboNum},
                               "UNIT_ID=" + iboUnitId + ";IBO_NUM=" + iboNum); //公告商品調撥單已確認


      // Hooks run before the audit. If a hook fails, no audit entry is written and the check is
      // rolled back.
      WedgeManager.run(
          InternalOrderWaiter.class.getName() + ".check", args);

      // The audit entry records the session's OWNER_CODE and the order number.
      Object[] auditArgs = new Object[2];
      auditArgs[0] = WaiterFactory.getSession().getContext().getTopic(
          "OWNER_CODE");
      auditArgs[1] = iboNum;
      ( (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).
          audit(iboUnitId, "INTERNAL_ORDER_CHECK", auditArgs);

      return resultHolder == null ? true : ( (InternalOrderHome)
                                            WaiterFactory.getWaiter(
          InternalOrderHome.class)).get(args, resultHolder, messageHolder);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, messageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

}
