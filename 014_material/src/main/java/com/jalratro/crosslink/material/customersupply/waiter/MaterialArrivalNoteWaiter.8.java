package com.jalratro.crosslink.material.customersupply.waiter;
import com.jalratro.crosslink.logistics.monitor.homeintf.TdfEventHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.material.customersupply.homeintf.MaterialArrivalNoteHome;
import com.jalratro.crosslink.material.selfsupply.homeintf.MaterialRequisitionHome;
import com.jalratro.crosslink.material.selfsupply.waiter.MaterialRequisitionWaiter;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class MaterialArrivalNoteWaiter
    implements MaterialArrivalNoteHome {
  private final static ResourceBundle resourceBundle = ResourceBundle.
      getBundle(MaterialRequisitionWaiter.class.getPackage().getName() + ".Res");

  public boolean receive(Object key, Object data,
                         VariantHolder<String> messageHolder) {
    boolean mrqGenerated; // Is there a material requisition generated for this MAV ?
    boolean delivUnitInvoiced; // Is the delivery unit invoiced ?
    BigDecimal rcvWarehId; // Goods Receiving Warehouse ID in MTU

    BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
    String mavNum = (String) ( (Object[]) key)[1]; // MAV num
    RecordSet details = ( (RecordSet[]) data)[0]; // Data
    String sysMessageKey = "MATERIAL_ARRIVAL_NOTE_RECEIVED";

    NamedStatement statement = new NamedStatement(TxUnit.getConnection());

    ResultSet rs = null;

    try {
      // The no-op update only matches a note that exists and is not suspended, so a zero count
      // rejects the receipt before anything else changes; it also takes a row lock on the note for
      // the rest of the transaction.
      statement.prepare(
          "UPDATE MAV SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("MAV_NUM", mavNum);
      statement.setString("SUSPENDED", "F");

      if (statement.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.
            getDefault().getSentence("MSG_DOC_CAN_NOT_RECEIVE"),
                                                 DataModel.getDefault().
                                                 getCaption("MAV"), mavNum));
      }

      // Query the transfer unit of this note
      statement.prepare(
          "SELECT A.MTU_NUM, B.DELIV_UNIT_INVD, B.DELIV_UNIT_ID, B.RCV_WAREH_ID, B.MRQ_GEN FROM (MAV A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))" +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("MAV_NUM", mavNum);
      rs = statement.executeQuery();
      rs.next();
      String mtuNum = rs.getString("MTU_NUM");
      delivUnitInvoiced = BoolStr.getBoolean(rs.getString("DELIV_UNIT_INVD"));
      mrqGenerated = BoolStr.getBoolean(rs.getString("MRQ_GEN"));
      rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      if (rcvWarehId == null) {
        rcvWarehId = unitId; // default warehouse ID = unit ID
      }
      rs.close();

      // Update MTU's progress
      statement.prepare(
          "UPDATE MTU SET PROGRESS = :NEW_PROGRESS WHERE MTU_NUM = :MTU_NUM AND PROGRESS = :PROGRESS" +
          " AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE ");
      statement.setString("MTU_NUM", mtuNum);
      statement.setString("PROGRESS", "RG");
      statement.setString("NEW_PROGRESS", "RD");
      statement.setString("CANCELLED", "F");
      statement.setString("EFFECTIVE", "T");
      if (statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.
            getDefault().getSentence("MSG_DOC_CAN_NOT_RECEIVE"),
                                                        DataModel.getDefault().
                                                        getCaption("MAV"),
                                                        mavNum));
      }

      SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.
          getWaiter(SysParameterHome.class);
      String productGlobalEdition = sysParameterHome.getValue("PRODUCT_GLOBAL_EDITION");
      // Global edition handling applies only when a product global edition code is configured and
      // the per-document table enables it for "MAV"; an empty edition value always turns it off.
      boolean docGlobalEditionEnabled = productGlobalEdition.length() > 0
          ? BoolStr.getBoolean(new PatternedCodeTable(
              sysParameterHome.getValue("DOC_GLOBAL_EDITION_ENABLED")).
                               get(new String[] {
                                   "MAV"}, null))
          : false;

      ResolveHelper rsvHelper = new ResolveHelper();
      HashMap hm = new HashMap();
      rsvHelper.db = TxUnit.getConnection();
      rsvHelper.table = "MTU_DTL";
      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("MTU_NUM", mtuNum);
      rsvHelper.foreignKeyValues = foreignKeyValues;
      HashMap initValues = new HashMap();
      // Handles received detail rows whose product is not yet on the transfer unit. Such a row is
      // accepted only when global editions are enabled and a line of the global edition with the
      // same class, color and spec exists; its unit price is then copied and quantity and value
      // start at zero.
      class DetailAdapter
          extends ResolveAdapter {
        NamedStatement productStatement = new NamedStatement(
            TxUnit.getConnection());
        ResultSet rs;
        RecordSet details = null;
        BigDecimal prodClsId = null;
        BigDecimal colorId = null;
        BigDecimal specId = null;

        public DetailAdapter() throws Exception {
          productStatement.prepare(
              "SELECT PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION FROM PRODUCT WHERE PROD_ID = :PROD_ID");
        }

        public boolean beforeInsert(Record r) throws DataException {
          try {
            // Any unmatched row outside global edition mode is refused, so receiving a product not
            // on the transfer unit always fails in that case.
            if (docGlobalEditionEnabled) {
              // Look up the product's class, color and spec
              productStatement.setBigDecimal("PROD_ID", r.getField("PROD_ID").
                                             getNumber());
              rs = productStatement.executeQuery();
              if (rs.next()) {
                prodClsId = rs.getBigDecimal("PROD_CLS_ID");
                colorId = rs.getBigDecimal("COLOR_ID");
                specId = rs.getBigDecimal("SPEC_ID");
              }
              else {
                // An unknown product leaves all three keys null, which then only matches a global
                // edition line whose keys are also null.
                prodClsId = null;
                colorId = null;
                specId = null;
              }
              rs.close();

              // The global edition lines of the transfer unit are loaded once, on the first
              // inserted row, and reused for the rest of the fill.
              if (details == null) {
                NamedStatement stmnt = new NamedStatement(TxUnit.
                                                          getConnection());
                stmnt.prepare(
                    "SELECT B.PROD_CLS_ID, B.COLOR_ID, B.SPEC_ID, A.UNIT_PRICE FROM MTU_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
                    "WHERE A.MTU_NUM = :MTU_NUM AND B.EDITION = :EDITION");
                stmnt.setString("MTU_NUM", mtuNum);
                stmnt.setString("EDITION", productGlobalEdition);
                ResultSet rs1 = stmnt.executeQuery();
                details = new RecordSet();
                RecordSetHelper.loadFromResultSet(rs1, details);
                stmnt.close();
              }

              int idx = details.locate(0, new String[] {
                                       "PROD_CLS_ID", "COLOR_ID", "SPEC_ID"},
                                       new Object[] {
                                       prodClsId, colorId, specId}, 0);

              if (idx >= 0) {
                Record r1 = details.getRecord(idx);
                initValues.put("UNIT_PRICE", r1.getField("UNIT_PRICE").getNumber());
                initValues.put("VAL", BigDecimal.ZERO);
                initValues.put("QTY", BigDecimal.ZERO);
              }
              else {
                throw new IllogicException(
                    MessageFormat.format(DataModel.getDefault().
                                         getSentence(
                                             "MSG_DOC_IS_NOT_SPL_ENABLED"),
                                         DataModel.getDefault().getCaption(
                                             "MAV"), mavNum));
              }
            }
            else {
              throw new IllogicException(
                  MessageFormat.format(DataModel.getDefault().getSentence(
                      "MSG_DOC_IS_NOT_SPL_ENABLED"),
                                       DataModel.getDefault().getCaption("MAV"),
                                       mavNum));
            }
          }
          catch (Exception ex) {
            throw new DataException(ex.getMessage());
          }
          // Returning false appears to let the helper go on inserting with the prepared initial
          // values.
          return false;
        }
      }

      DetailAdapter listenner = new DetailAdapter();

      rsvHelper.listener = listenner;
      rsvHelper.initValues = initValues;
      rsvHelper.map = hm;

      hm.put("RCV_QTY", "QTY");
      hm.put("RCV_VAL", "VAL");
      // Received QTY and VAL are written into RCV_QTY and RCV_VAL of the matching MTU_DTL rows;
      // the map is cleared afterwards so later helper calls use plain column names.
      rsvHelper.fillIn(details, new String[] {
                       "QTY", "VAL"}, null);
      hm.clear();

      // Totals of received quantity and value are rolled up onto the MTU header after the details
      // are filled in.
      rsvHelper.aggregate(new ResolveHelper.Aggregate[] {
                          new ResolveHelper.Aggregate(0,
          "RCV_QTY", "TTL_RCV_QTY"),
                          new ResolveHelper.Aggregate(0,
          "RCV_VAL", "TTL_RCV_VAL")}, "MTU");

      // Query whether additional material arrival is needed
      boolean materialArrivalNoteSDMREnabled = BoolStr.getBoolean(
          sysParameterHome.getValue("MATERIAL_ARRIVAL_NOTE_SDMR_ENABLED"));
      // "more" means further arrivals are still expected; with the parameter off, a single receipt
      // always completes the transfer unit.
      boolean more = materialArrivalNoteSDMREnabled;
      if (more) {
        if (docGlobalEditionEnabled && !delivUnitInvoiced) {
          // First check: any line of a non-global edition still short of its ordered quantity
          // means more is expected.
          statement.prepare(
              "SELECT COUNT(*) AS CNT FROM MTU_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
              "WHERE A.MTU_NUM = :MTU_NUM AND A.QTY > $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AND B.EDITION <> :EDITION");
          statement.setString("MTU_NUM", mtuNum);
          statement.setString("EDITION", productGlobalEdition);
          rs = statement.executeQuery();
          more = rs.next() && rs.getInt("CNT") > 0;
          rs.close();

          if (!more) {
            // Second check: a global edition line counts as still open while its quantity exceeds
            // the surplus received on other-edition lines with the same class, color and spec. For
            // example, a global line of 10 with 6 over-received on a matching line leaves it open;
            // with 10 over-received it is covered.
            statement.prepare(
                "SELECT COUNT(*) AS CNT FROM (SELECT A.PROD_ID FROM ((MTU_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))" +
                " INNER JOIN MTU_DTL A2 ON (A.MTU_NUM = A2.MTU_NUM)) INNER JOIN PRODUCT B2 ON (A2.PROD_ID = B2.PROD_ID) WHERE A.MTU_NUM = :MTU_NUM " +
                "AND B.EDITION = :EDITION AND B.PROD_CLS_ID = B2.PROD_CLS_ID AND B.COLOR_ID = B2.COLOR_ID AND B.SPEC_ID = B2.SPEC_ID " +
                "GROUP BY A.PROD_ID, A.QTY HAVING A.QTY > SUM($IIF$(B2.EDITION <> B.EDITION AND A2.RCV_QTY > A2.QTY, A2.RCV_QTY - A2.QTY, 0))) A");
            statement.setString("MTU_NUM", mtuNum);
            statement.setString("EDITION", productGlobalEdition);
            rs = statement.executeQuery();
            more = rs.next() && rs.getInt("CNT") > 0;
            rs.close();
          }
        }
        else {
          // Once the delivering unit has invoiced, the delivered quantity is the target; otherwise
          // the ordered quantity is. Null quantities count as zero.
          statement.prepare(
              "SELECT COUNT(*) AS CNT FROM MTU_DTL WHERE MTU_NUM = :MTU_NUM AND " +
              (delivUnitInvoiced
               ? "$IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY)"
               : "QTY") +
              " > $IIF$(RCV_QTY IS NULL, 0, RCV_QTY)");
          statement.setString("MTU_NUM", mtuNum);
          rs = statement.executeQuery();
          more = rs.next() && rs.getInt("CNT") > 0;
          rs.close();
        }
      }

      String stockPr;
      // The stock transaction type depends on whether the delivering unit has invoiced.
      if (delivUnitInvoiced) {
        stockPr = "IT";
      }
      else {
        stockPr = "EP";
      }

      StockHome stockHome = (StockHome) WaiterFactory.getWaiter(
          StockHome.class);
      // While more is expected the received details stay pending in stock; on the final receipt
      // the pending entry is removed and the supply balance is registered instead.
      if (more) { // Register pending transaction
        if (!stockHome.registerPending(
            rcvWarehId, stockPr, "MAV",
            unitId, mavNum, details, true, messageHolder)) {
          throw new Exception( (String) messageHolder.value);
        }
      }
      else { // Deregister pending transaction
        if (!stockHome.deregisterPending(
            rcvWarehId, stockPr, "MAV",
            unitId, mavNum, messageHolder)) {
          throw new Exception( (String) messageHolder.value);
        }
        // Register difference, may be zero length
        RecordSet rcvSupply = new RecordSet();
        // The difference is received minus ordered per product, so over-receipt is positive and
        // shortfall negative; lines with no difference are left out and the set can be empty.
        statement.prepare(
            "SELECT A.PROD_ID, $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - A.QTY AS QTY FROM MTU_DTL A " +
            "WHERE A.MTU_NUM = :MTU_NUM AND ($IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - A.QTY) <> 0");
        statement.setString("MTU_NUM", mtuNum);
        rs = statement.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, rcvSupply);
        SupplyHome supplyHome = (SupplyHome) WaiterFactory.getWaiter(
            SupplyHome.class);
        if (! (supplyHome.register(unitId, "MAV", mavNum, rcvSupply,
                                   messageHolder))) {
          throw new Exception( (String) messageHolder.value);
        }
      }

      // Notify the material requisition, or copy received amounts to delivered ones
      if (mrqGenerated) {
        MaterialRequisitionHome materialRequisitionHome = (
            MaterialRequisitionHome) WaiterFactory.getWaiter(
            MaterialRequisitionHome.class);
        if (! (materialRequisitionHome.receivingUnitReceived(mtuNum, data,
            messageHolder))) {
          throw new Exception( (String) messageHolder.value);
        }
      }
      else {
        // Copy received quantities and values of the details to delivered ones
        statement.prepare(
            "UPDATE MTU_DTL SET DELIV_QTY = RCV_QTY," +
            "DELIV_VAL = RCV_VAL " +
            "WHERE MTU_NUM = :MTU_NUM");
        statement.setString("MTU_NUM", mtuNum);
        statement.executeUpdate();
        // Copy total received quantity and value to delivered ones
        statement.prepare(
            "UPDATE MTU SET TTL_DELIV_QTY = TTL_RCV_QTY," +
            "TTL_DELIV_VAL = TTL_RCV_VAL " +
            "WHERE MTU_NUM = :MTU_NUM");
        statement.setString("MTU_NUM", mtuNum);
        statement.executeUpdate();
      }

      // Register an event when delivered and received quantities differ
      if (mrqGenerated && !more) {
        statement.prepare(
            "SELECT B.DELIV_WAREH_ID, B.RCV_WAREH_ID FROM((" +
            " MAV A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))" +
            " INNER JOIN MTU_DTL C ON (A.MTU_NUM = C.MTU_NUM))" +
            " WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM AND B.MRQ_GEN = :MRQ_GEN AND" +
            " $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY)" +
            "<> $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY)");
        statement.setBigDecimal("UNIT_ID", unitId);
        statement.setString("MAV_NUM", mavNum);
        statement.setString("MRQ_GEN", "T");
        rs = statement.executeQuery();
        if (rs.next()) {
          TdfEventHome tdfEventHome = (TdfEventHome) WaiterFactory.getWaiter(
              TdfEventHome.class);
          // The source document keys pair the peer document, by its unit, type and number, with
          // this note.
          Object[] srcDoc = new Object[] {
              (BigDecimal) ( (Object[]) getPeerKey(key))[0], getPeerType(),
              (String) ( (Object[]) getPeerKey(key))[1], unitId, "MAV", mavNum};
          HashMap warehMap = new HashMap();
          BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
          BigDecimal rcvWarehIdTmp = rs.getBigDecimal("RCV_WAREH_ID");
          BigDecimal drDiffJgd = null;
          rs.close();
          warehMap.put("DR_DIFF_JGD", drDiffJgd);
          // A missing warehouse on the transfer unit is taken from the effective stock bill of the
          // matching side: "D" for the peer document, "R" for this note. It stays null if no bill
          // is found.
          if (delivWarehId == null) { // Get default warehouse ID
            statement.prepare(
                "SELECT WAREH_ID FROM STB " +
                "WHERE SRC_DOC_UNIT_ID =:SRC_DOC_UNIT_ID AND " +
                "SRC_DOC_TYPE = :SRC_DOC_TYPE AND " +
                "SRC_DOC_NUM = :SRC_DOC_NUM AND " +
                "DR_TYPE= :DR_TYPE AND " +
                "EFFECTIVE = :EFFECTIVE ");
            statement.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal) srcDoc[0]);
            statement.setString("SRC_DOC_TYPE", (String) srcDoc[1]);
            statement.setString("SRC_DOC_NUM", (String) srcDoc[2]);
            statement.setString("DR_TYPE", "D");
            statement.setString("EFFECTIVE", "T");
            ResultSet rs1 = statement.executeQuery();
            if (rs1.next()) {
              delivWarehId = rs1.getBigDecimal("WAREH_ID");
            }
            rs1.close();
          }
          if (rcvWarehIdTmp == null) { // Get default warehouse ID
            statement.prepare(
                "SELECT WAREH_ID FROM STB " +
                "WHERE SRC_DOC_UNIT_ID =:SRC_DOC_UNIT_ID AND " +
                "SRC_DOC_TYPE = :SRC_DOC_TYPE AND " +
                "SRC_DOC_NUM = :SRC_DOC_NUM AND " +
                "DR_TYPE= :DR_TYPE AND " +
                "EFFECTIVE = :EFFECTIVE ");
            statement.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal) srcDoc[3]);
            statement.setString("SRC_DOC_TYPE", (String) srcDoc[4]);
            statement.setString("SRC_DOC_NUM", (String) srcDoc[5]);
            statement.setString("DR_TYPE", "R");
            statement.setString("EFFECTIVE", "T");
            ResultSet rs1 = statement.executeQuery();
            if (rs1.next()) {
              rcvWarehIdTmp = rs1.getBigDecimal("WAREH_ID");
            }
            rs1.close();
          }
          warehMap.put("DELIV_WAREH_ID", delivWarehId);
          warehMap.put("RCV_WAREH_ID", rcvWarehIdTmp);
          if (! (tdfEventHome.register(srcDoc, warehMap, messageHolder))) {
            throw new Exception( (String) messageHolder.value);
          }
        }
      }

      // A partial receipt reopens the transfer unit, to "DD" after invoicing or "CK" otherwise,
      // and queues a further receiving task for the same note.
      if (more) {
        statement.prepare(
            "UPDATE MTU SET PROGRESS = :NEW_PROGRESS WHERE MTU_NUM = :MTU_NUM");
        statement.setString("MTU_NUM", mtuNum);
        statement.setString("NEW_PROGRESS", delivUnitInvoiced ? "DD" : "CK");
        statement.executeUpdate();

        registerTask(key, Boolean.FALSE);
      }

      statement.close();
      ( (SysMessageHome) WaiterFactory.getWaiter(
          SysMessageHome.class)).
          broadcast(sysMessageKey,
                    unitId, Global.UNKNOWN_ID, new Object[] {mavNum},
                    "UNIT_ID=" + unitId + ";MAV_NUM=" + mavNum);
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);
      TxUnit.setRollback();
      return false;
    }
  }
}
