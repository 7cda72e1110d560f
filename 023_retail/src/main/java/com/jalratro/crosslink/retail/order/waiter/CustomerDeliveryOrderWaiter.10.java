package com.jalratro.crosslink.retail.order.waiter;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.logistics.transport.homeintf.CourierReceiptHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome;
import com.jalratro.crosslink.retail.settle.homeintf.RetailSettleHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.ResourceBundle;

public class CustomerDeliveryOrderWaiter implements
    CustomerDeliveryOrderHome {
  /**
   * Messages come from a bundle named after this class's package plus ".Res", so that bundle must
   * sit beside the class or loading fails.
   */
  private static final ResourceBundle messages = ResourceBundle
      .getBundle(CustomerDeliveryOrderWaiter.class.getPackage()
          .getName() + ".Res");

  // Delivers a customer delivery order: checks and updates the order,
  // releases pending stock, advances the courier receipt and records the
  // transport path steps between units.
  public boolean deliver(Object key, Object data,
                         VariantHolder<String> msg) {
    try {
      String cdoNum = (String) key;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      SysUserPaHome sup = (SysUserPaHome) WaiterFactory
          .getWaiter(SysUserPaHome.class);

      // This no-op update touches the row only when the order is neither suspended nor cancelled.
      // Zero rows means the order is missing or blocked, so delivery stops before any other work.
      ns
          .prepare("UPDATE CDO SET PROGRESS = PROGRESS WHERE CDO_NUM = :CDO_NUM "
              + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      ns.setString("CDO_NUM", cdoNum);
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      if (ns.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel
            .getDefault().getSentence("MSG_DOC_CAN_NOT_DELIVER"),
            new Object[] { DataModel.getDefault().getCaption("CDO"),
                          cdoNum }));
      }

      ns
          .prepare("SELECT A.FSCL_DATE, A.DELIV_UNIT_ID, A.DELIV_WAREH_ID, A.DELIV_FSCL_UNIT_ID, B.RCC_ID, B.SHOP_ID, A.CRR_NUM, A.PROGRESS, R.PROGRESS AS CRR_PROGRESS, F.OWNER_ID AS SHOP_OWNER_ID, D.UNIT_HIER_ID, D.RT_SITE, D.TRAN_UNIT_ID, E.OWNER_ID AS MAIN_STORE_OWNER_ID, D.MAIN_STORE_ID FROM (((((CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) LEFT OUTER JOIN CRR R ON (A.CRR_NUM = R.CRR_NUM)) LEFT OUTER JOIN RCC D ON (B.RCC_ID = D.RCC_ID)) LEFT OUTER JOIN SHOP F ON (B.SHOP_ID = F.SHOP_ID)) LEFT OUTER JOIN SHOP E ON (D.MAIN_STORE_ID = E.SHOP_ID)) WHERE A.CDO_NUM = :CDO_NUM");
      ns.setString("CDO_NUM", cdoNum);
      ResultSet rs = ns.executeQuery();
      // The earlier update proved the row exists, so the result of next() is not checked. The CUO
      // join is inner, so an order without its customer order would yield no row here.
      rs.next();
      Date statusDate = rs.getDate("FSCL_DATE");
      BigDecimal delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
      BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
      BigDecimal delivFsclUnitId = rs
          .getBigDecimal("DELIV_FSCL_UNIT_ID");
      String crrNum = rs.getString("CRR_NUM");
      String cdoProgress = rs.getString("PROGRESS");
      String crrProgress = rs.getString("CRR_PROGRESS");
      String rccId = rs.getString("RCC_ID");
      String rtSite = rs.getString("RT_SITE");
      String unitHierId = rs.getString("UNIT_HIER_ID");
      BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
      BigDecimal mainStoreId = rs.getBigDecimal("MAIN_STORE_ID");
      BigDecimal shopOwnerId = rs.getBigDecimal("SHOP_OWNER_ID");
      BigDecimal mainStoreOwnerId = rs
          .getBigDecimal("MAIN_STORE_OWNER_ID");
      BigDecimal shopId = rs.getBigDecimal("SHOP_ID");
      rs.close();
      // Only HO or PK orders may move on. An order already picked (PK) keeps PK and any other
      // allowed order becomes DD. Zero rows means the progress changed or the order was suspended
      // since it was read.
      ns
          .prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS WHERE CDO_NUM = :CDO_NUM AND PROGRESS IN (:PROG1, :PROG2) AND SUSPENDED = :SUSPENDED");
      ns.setString("CDO_NUM", cdoNum);
      if (!cdoProgress.equals("PK")) {
        ns.setString("NEW_PROGRESS", "DD");
      } else {
        ns.setString("NEW_PROGRESS", "PK");
      }
      ns.setString("PROG1", "HO");
      ns.setString("PROG2", "PK");
      ns.setString("SUSPENDED", "F");
      if (ns.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel
            .getDefault().getSentence("MSG_DOC_CAN_NOT_DELIVER"),
            new Object[] { DataModel.getDefault().getCaption("CDO"),
                          cdoNum }));
      }

      // Only orders still at HO get a fiscal date check. The date is taken from the latest
      // uncancelled stock bill raised from this order, falling back to the order's own fiscal date
      // and then to the system date.
      if (cdoProgress.equals("HO")) {
        ns
            .prepare("SELECT MAX(B.FSCL_DATE) AS FSCL_DATE FROM (STB_DOC A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) WHERE A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = :SRC_DOC_NUM AND B.CANCELLED = :CANCELLED");
        ns.setString("SRC_DOC_TYPE", "CDO");
        ns.setBigDecimal("SRC_DOC_UNIT_ID", delivUnitId);
        ns.setString("SRC_DOC_NUM", cdoNum);
        ns.setString("CANCELLED", "F");
        rs = ns.executeQuery();
        // MAX over no rows still gives one row with a null value, so the null check below is what
        // keeps the order's own date.
        if (rs.next()) {
          Date fsclDate = rs.getDate("FSCL_DATE");
          if (fsclDate != null)
            statusDate = fsclDate;
        }
        rs.close();

        if (statusDate == null) {
          statusDate = ((SysInformationHome) WaiterFactory
              .getWaiter(SysInformationHome.class)).date();
        }
        RetailSettleHome rsh = (RetailSettleHome) WaiterFactory
            .getWaiter(RetailSettleHome.class);

        // The settlement check must pass for the chosen date before it is written back to the
        // order, so a closed period blocks delivery.
        if (!rsh.checkStatus(rccId, delivFsclUnitId, statusDate, msg))
          throw new Exception((String) msg.value);
        ns
            .prepare("UPDATE CDO SET FSCL_DATE = :FSCL_DATE WHERE CDO_NUM = :CDO_NUM");
        ns.setString("CDO_NUM", cdoNum);
        ns
            .setDate("FSCL_DATE", new java.sql.Date(statusDate
                .getTime()));
        ns.executeUpdate();
      }

      StockHome sh = (StockHome) WaiterFactory
          .getWaiter(StockHome.class);

      // Pending stock is registered under the global unit and under the delivering unit, and both
      // entries are released. A failure in either stops the delivery.
      if (!sh.deregisterPending(delivWarehId, "CM", "CDO",
          Global.GLOBAL_ID, cdoNum, msg)) {
        throw new Exception((String) msg.value);
      }
      if (!sh.deregisterPending(delivWarehId, "CM", "CDO", delivUnitId,
          cdoNum, msg)) {
        throw new Exception((String) msg.value);
      }

      // data must be an array whose first element holds the delivered lines with PROD_ID and QTY
      // fields.
      RecordSet srcRs = ((RecordSet[]) data)[0];
      RecordSet dstRs = new RecordSet();

      ns
          .prepare("SELECT PROD_ID, DELIV_QTY AS QTY FROM CDO_DTL WHERE CDO_NUM = :CDO_NUM");
      ns.setString("CDO_NUM", cdoNum);
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), dstRs);

      // Every delivered product must match the order's delivery quantity.
      int i = -1;
      // Each delivered product must exist on the order with an equal quantity. For example, 5
      // against 5.00 passes because compareTo ignores scale. Order lines missing from the
      // delivered lines are not checked.
      for (int k = 0; k < srcRs.recordCount(); ++k) {
        BigDecimal prodId = srcRs.getRecord(k).getField("PROD_ID")
            .getNumber();
        BigDecimal qty = srcRs.getRecord(k).getField("QTY")
            .getNumber();

        i = dstRs.locate(0, "PROD_ID", prodId, 0);
        if (i < 0) {
          throw new Exception(MessageFormat.format(messages
              .getString("MSG_DELIV_QTY_NOT_EQUAL_SRC_DOC_QTY"),
              new Object[] { prodId }));
        }
        BigDecimal dQty = dstRs.getRecord(i).getField("QTY")
            .getNumber();
        if (dQty.compareTo(qty) != 0) {
          throw new Exception(MessageFormat.format(messages
              .getString("MSG_DELIV_QTY_NOT_EQUAL_SRC_DOC_QTY"),
              new Object[] { prodId }));
        }
      }

      // The courier receipt is advanced only when one is linked and is at PG, CN or CK. Other
      // states, or no receipt, leave it untouched.
      if ((crrNum == null) || (crrNum.length() <= 0)
          || ((!crrProgress.equals("PG"))
              && (!crrProgress.equals("CN")) && (!crrProgress
              .equals("CK")))) {
        ;
      } else {
        CourierReceiptHome crh = (CourierReceiptHome) WaiterFactory
            .getWaiter(CourierReceiptHome.class);
        // A passkey is granted for the receipt steps and revoked in finally only if the user did
        // not already hold one, so an existing grant survives.
        boolean hasPasskey = sup.hasPasskey();
        sup.grantPasskey();
        try {
          // Each state runs the remaining steps in order: PG runs confirm, check and pack, CN runs
          // check and pack, and CK runs pack only. The first failure stops the chain and its
          // message is raised.
          if (crrProgress.equals("PG")) {
            if ((!crh.confirm(crrNum, null, msg))
                || (!crh.check(crrNum, null, msg))
                || (!crh.pack(crrNum, null, msg)))
              throw new Exception((String) msg.value);
          } else if (crrProgress.equals("CN")) {
            if ((!crh.check(crrNum, null, msg))
                || (!crh.pack(crrNum, null, msg)))
              throw new Exception((String) msg.value);
          } else if (crrProgress.equals("CK")) {
            if (!crh.pack(crrNum, null, msg)) {
              throw new Exception((String) msg.value);
            }
          }
        } finally {
          if (!hasPasskey)
            sup.revokePasskey();
        }
      }

      // Path steps are recorded only when a unit hierarchy is set and the site type is not WH.
      if ((rtSite.equals("WH")) || (unitHierId == null)
          || (unitHierId.length() <= 0)) {
        ;
      } else {
        BigDecimal retLastUnitId = null;
        String[] delivSplitPath = null;
        String[] tranSplitPath = null;
        String[] retLastSplitPath = null;

        String delivPath = "";
        String retLastPath = "";

        String sql = "SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID";
        // For shop sites where the goods leave from a warehouse other than the shop, the shop
        // owner is the final receiver. With no configured transit unit and a different delivering
        // unit, the transit unit is worked out from the hierarchy.
        if ((rtSite.equals("SH")) && (delivWarehId.compareTo(shopId) != 0)) {
          retLastUnitId = shopOwnerId;
          if ((tranUnitId == null)
              && (delivUnitId.compareTo(shopOwnerId) != 0)) {
            ns.prepare(sql);
            ns.setString("UNIT_HIER_ID", unitHierId);
            ns.setBigDecimal("UNIT_ID", delivUnitId);
            rs = ns.executeQuery();
            if (rs.next())
              delivPath = rs.getString("HIERARCHY");
            else {
              throw new Exception(MessageFormat.format(messages
                  .getString("MSG_UNIT_IS_NOT_ENLISTED_IN_HIERARCHY"),
                  new Object[] {
                      DataModel.getDefault().getCaption(
                          "DELIV_UNIT"), delivUnitId,
                      unitHierId }));
            }
            rs.close();
            ns.setBigDecimal("UNIT_ID", shopOwnerId);
            rs = ns.executeQuery();
            if (rs.next())
              retLastPath = rs.getString("HIERARCHY");
            else {
              throw new Exception(MessageFormat.format(messages
                  .getString("MSG_UNIT_IS_NOT_ENLISTED_IN_HIERARCHY"),
                  new Object[] {
                      DataModel.getDefault().getCaption(
                          "SYS_UNIT"), shopOwnerId,
                      unitHierId }));
            }
            rs.close();
            // Hierarchy strings are "|"-separated ancestor ids. For example, "|1|5|" splits to "",
            // "1", "5", which is why empty items are skipped later.
            delivSplitPath = delivPath.split("\\|");
            retLastSplitPath = retLastPath.split("\\|");

            // The transit unit is where the two hierarchy paths meet.
            tranUnitId = findMatchingValue(
                (delivPath + delivUnitId.toString() + "|")
                    .split("\\|"), (retLastPath
                    + shopOwnerId.toString() + "|").split("\\|"));
          }
        } else if ((!rtSite.equals("MS"))
            || (delivWarehId.compareTo(mainStoreId) == 0)) {
          ;
        } else {
          // For main-store sites the main store owner is the final receiver and the shop owner
          // serves as the transit unit.
          retLastUnitId = mainStoreOwnerId;

          tranUnitId = shopOwnerId;
        }

        if (tranUnitId == null) {
          ;
        } else {
          String[] delivTranPath = null;
          String[] tranRetLastPath = null;

          // Paths are loaded here only when the shop branch above did not already load them.
          if (delivSplitPath == null) {
            ns.prepare(sql);
            ns.setString("UNIT_HIER_ID", unitHierId);
            ns.setBigDecimal("UNIT_ID", delivUnitId);
            rs = ns.executeQuery();
            if (rs.next())
              delivPath = rs.getString("HIERARCHY");
            else {
              throw new Exception(MessageFormat.format(messages
                  .getString("MSG_UNIT_IS_NOT_ENLISTED_IN_HIERARCHY"),
                  new Object[] {
                      DataModel.getDefault().getCaption(
                          "DELIV_UNIT"), delivUnitId,
                      unitHierId }));
            }
            rs.close();
            delivSplitPath = delivPath.split("\\|");
            if (retLastUnitId != null) {
              ns.setBigDecimal("UNIT_ID", retLastUnitId);
              rs = ns.executeQuery();
              if (rs.next())
                retLastPath = rs.getString("HIERARCHY");
              else {
                throw new Exception(MessageFormat.format(messages
                    .getString("MSG_UNIT_IS_NOT_ENLISTED_IN_HIERARCHY"),
                    new Object[] {
                        DataModel.getDefault().getCaption(
                            "SYS_UNIT"),
                        retLastUnitId, unitHierId }));
              }

              rs.close();
              retLastSplitPath = retLastPath.split("\\|");
            }
          }
          ns.prepare(sql);
          ns.setString("UNIT_HIER_ID", unitHierId);
          ns.setBigDecimal("UNIT_ID", tranUnitId);
          rs = ns.executeQuery();
          String tranPath;
          if (rs.next())
            tranPath = rs.getString("HIERARCHY");
          else {
            throw new Exception(MessageFormat.format(messages
                .getString("MSG_UNIT_IS_NOT_ENLISTED_IN_HIERARCHY"),
                new Object[] {
                    DataModel.getDefault().getCaption(
                        "TRAN_UNIT"), tranUnitId,
                    unitHierId }));
          }
          rs.close();
          tranSplitPath = tranPath.split("\\|");

          // With no final receiver, an empty id is appended, so the final receiver's path holds
          // only the separators.
          String retLastUnitIdStr = "";
          if (retLastUnitId != null)
            retLastUnitIdStr = retLastUnitId.toString();


          BigDecimal delivJunctionUnitId = findMatchingValue(
              (delivPath + delivUnitId.toString() + "|")
                  .split("\\|"), (tranPath
                  + tranUnitId.toString() + "|")
                  .split("\\|"));

          BigDecimal retLastJunctionUnitId = findMatchingValue(
              (tranPath + tranUnitId.toString() + "|")
                  .split("\\|"), (retLastPath
                  + retLastUnitIdStr + "|").split("\\|"));

          // When the paths share no unit, the transit unit itself is used as the junction.
          if (delivJunctionUnitId == null) {
            delivJunctionUnitId = tranUnitId;
          }
          if (retLastJunctionUnitId == null) {
            retLastJunctionUnitId = tranUnitId;
          }

          ns
              .prepare("INSERT INTO RTT_PATH (RCC_ID, DOC_TYPE, DOC_NUM, STEP_NUM, UNIT_ID, CPD_UNIT_ID, DR_TYPE, RT_TF_DIR, TX_DATE) VALUES (:RCC_ID, :DOC_TYPE, :DOC_NUM, :STEP_NUM, :UNIT_ID, :CPD_UNIT_ID, :DR_TYPE, :RT_TF_DIR, :TX_DATE)");

          boolean CN = false;

          boolean toCN = false;
          boolean fromCN = false;
          int j = 0;

          int k = 0;

          int m = 0;

          int n = 0;

          int p = 0;
          // Upward steps: from the delivering unit to the transit unit.
          if (delivUnitId.compareTo(tranUnitId) != 0) {
            BigDecimal fromId = delivUnitId;

            BigDecimal toId = delivJunctionUnitId;
            // This condition is true only when the junction equals the transit or delivering unit
            // and the delivering path is no longer than the transit path. In that case the steps
            // are walked down the transit path, starting at the delivering unit.
            if (((delivJunctionUnitId.compareTo(tranUnitId) == 0) || (delivJunctionUnitId
                .compareTo(delivUnitId) == 0))
                && (((delivJunctionUnitId.compareTo(tranUnitId) != 0) && (delivJunctionUnitId
                    .compareTo(delivUnitId) != 0))
                    || (delivSplitPath.length <= tranSplitPath.length))) {

              toCN = false;
              fromCN = false;
              for (j = 0; j < tranSplitPath.length; ++j) {
                if (tranSplitPath[j].length() == 0)
                  continue;
                fromId = new BigDecimal(tranSplitPath[j]);

                if (fromId.compareTo(delivUnitId) == 0) {
                  fromCN = true;
                }
                if (!fromCN)
                  continue;
                if (j < tranSplitPath.length - 1) {
                  if (tranSplitPath[(j + 1)].trim()
                      .length() == 0)
                    continue;
                  toId = new BigDecimal(
                      tranSplitPath[(j + 1)]);
                } else {
                  toId = tranUnitId;
                }
                if (toId.compareTo(tranUnitId) == 0) {
                  toCN = true;
                }
                // Each hop writes two rows with consecutive step numbers: a D row from sender to
                // receiver and an R row back. U marks the upward leg and D the downward leg.
                if (fromId.compareTo(toId) != 0) {
                  ++p;
                  insertStepRecord(ns, rccId, cdoNum, fromId,
                      toId, "D", "U", statusDate, p);
                  ++p;
                  insertStepRecord(ns, rccId, cdoNum, toId,
                      fromId, "R", "U", statusDate, p);
                }

                if (toCN)
                  break;
              }
            } else {
              // This climbs the delivering unit's own path from its deepest ancestor toward the
              // junction. k starts one past the end so the first hop begins at the delivering unit
              // itself.
              if (delivJunctionUnitId.compareTo(delivUnitId) != 0) {
                fromId = delivUnitId;

                CN = false;
                for (k = delivSplitPath.length; k >= 0; --k) {
                  if (k < delivSplitPath.length) {
                    if (delivSplitPath[k].length() == 0)
                      continue;
                    fromId = new BigDecimal(
                        delivSplitPath[k]);
                  }
                  if (k > 0) {
                    if (delivSplitPath[(k - 1)].trim()
                        .length() == 0)
                      continue;
                    toId = new BigDecimal(
                        delivSplitPath[(k - 1)]);
                  }
                  if (toId.compareTo(delivJunctionUnitId) == 0) {
                    CN = true;
                  }
                  if (fromId.compareTo(toId) != 0) {
                    ++p;
                    insertStepRecord(ns, rccId, cdoNum,
                        fromId, toId, "D", "U", statusDate,
                        p);
                    ++p;
                    insertStepRecord(ns, rccId, cdoNum, toId,
                        fromId, "R", "U", statusDate, p);
                  }

                  if (CN)
                    break;
                }
              }
              // Then the walk goes from the junction down the transit path until the transit unit
              // is reached.
              if (delivJunctionUnitId.compareTo(tranUnitId) != 0) {
                toCN = false;
                fromCN = false;
                for (k = 0; k < tranSplitPath.length; ++k) {
                  if (tranSplitPath[k].length() == 0)
                    continue;
                  fromId = new BigDecimal(
                      tranSplitPath[k]);

                  if (fromId.compareTo(delivJunctionUnitId) == 0) {
                    fromCN = true;
                  }
                  if (!fromCN)
                    continue;
                  if (k < tranSplitPath.length - 1) {
                    if (tranSplitPath[(k + 1)].trim()
                        .length() == 0)
                      continue;
                    toId = new BigDecimal(
                        tranSplitPath[(k + 1)]);
                  } else {
                    toId = tranUnitId;
                  }
                  if (toId.compareTo(tranUnitId) == 0) {
                    toCN = true;
                  }
                  if (fromId.compareTo(toId) != 0) {
                    ++p;
                    insertStepRecord(ns, rccId, cdoNum,
                        fromId, toId, "D", "U", statusDate,
                        p);
                    ++p;
                    insertStepRecord(ns, rccId, cdoNum, toId,
                        fromId, "R", "U", statusDate, p);
                  }

                  if (toCN)
                    break;
                }
              }
            }
          }

          // Downward steps: from the transit unit to the last receiving unit.
          if ((retLastUnitId == null)
              || (retLastUnitId.compareTo(tranUnitId) == 0)) {
            ;
          } else {
            BigDecimal fromId = Global.UNKNOWN_ID;

            BigDecimal toId = retLastJunctionUnitId;
            if (((retLastJunctionUnitId.compareTo(tranUnitId) != 0) && (retLastJunctionUnitId
                .compareTo(retLastUnitId) != 0))
                || (((retLastJunctionUnitId.compareTo(tranUnitId) == 0) || (retLastJunctionUnitId
                    .compareTo(retLastUnitId) == 0)) && (tranSplitPath.length > retLastSplitPath.length))) {

              toCN = false;
              fromCN = false;
              fromId = tranUnitId;
              // This climbs the transit path from the transit unit back up to the junction shared
              // with the final receiver's path.
              for (m = tranSplitPath.length; m >= 0; --m) {
                if (m < tranSplitPath.length) {
                  if (tranSplitPath[m].length() == 0)
                    continue;
                  fromId = new BigDecimal(
                      tranSplitPath[m]);
                }
                if (m > 0) {
                  if (tranSplitPath[(m - 1)].trim()
                      .length() == 0)
                    continue;
                  toId = new BigDecimal(
                      tranSplitPath[(m - 1)]);
                }
                if (toId.compareTo(retLastJunctionUnitId) == 0) {
                  toCN = true;
                }
                if (fromId.compareTo(toId) != 0) {
                  ++p;
                  insertStepRecord(ns, rccId, cdoNum, fromId,
                      toId, "D", "D", statusDate, p);
                  ++p;
                  insertStepRecord(ns, rccId, cdoNum, toId,
                      fromId, "R", "D", statusDate, p);
                }

                if (toCN)
                  break;
              }
            }
            // This skips the second downward walk when the junction is the transit or final unit
            // and the transit path is at least as long as the final path. Otherwise the walk goes
            // from the junction down the final receiver's path.
            if (((retLastJunctionUnitId.compareTo(tranUnitId) == 0) || (retLastJunctionUnitId
                .compareTo(retLastUnitId) == 0))
                && ((retLastJunctionUnitId.compareTo(tranUnitId) != 0) && (retLastJunctionUnitId
                    .compareTo(retLastUnitId) != 0))
                || ((retLastJunctionUnitId.compareTo(tranUnitId) == 0) || (retLastJunctionUnitId
                    .compareTo(retLastUnitId) == 0))
                && (tranSplitPath.length >= retLastSplitPath.length)) {
              ;
            } else {
              toCN = false;
              fromCN = false;
              for (m = 0; m < retLastSplitPath.length; ++m) {
                if (retLastSplitPath[m].length() == 0)
                  continue;
                fromId = new BigDecimal(
                    retLastSplitPath[m]);

                if (fromId.compareTo(retLastJunctionUnitId) == 0) {
                  fromCN = true;
                }
                if (!fromCN)
                  continue;
                if (m < retLastSplitPath.length - 1) {
                  if (retLastSplitPath[(m + 1)].trim()
                      .length() == 0)
                    continue;
                  toId = new BigDecimal(
                      retLastSplitPath[(m + 1)]);
                } else {
                  toId = retLastUnitId;
                }
                if (toId.compareTo(retLastUnitId) == 0) {
                  toCN = true;
                }
                if (fromId.compareTo(toId) != 0) {
                  ++p;
                  insertStepRecord(ns, rccId, cdoNum, fromId,
                      toId, "D", "D", statusDate, p);
                  ++p;
                  insertStepRecord(ns, rccId, cdoNum, toId,
                      fromId, "R", "D", statusDate, p);
                }

                if (toCN)
                  break;
              }
            }
          }
        }
      }
      ns.close();

      // Registered extensions run only after every step above has succeeded, and with the same
      // key.
      WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName()
          + ".deliver", key);
      return true;
    } catch (Exception e) {
      // Any failure becomes the returned message and marks the transaction for rollback, so
      // earlier updates and inserted steps are discarded.
      ExceptionFormat.format(e, msg);
      TxUnit.setRollback();
      return false;
    }
  }
}
