package com.jalratro.crosslink.logistics.delivering.waiter;
import com.jalratro.crosslink.logistics.box.homeintf.BoxNoteHome;
import com.jalratro.crosslink.logistics.box.homeintf.ScanTableQueueHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.CheckingReportHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.PickingNoteHome;
import com.jalratro.crosslink.logistics.document.homeintf.CollectionAreaHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocumentCalculator;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.ResourceBundle;

public class GoodsDeliveryNoteWaiter implements GoodsDeliveryNoteHome {

  private static final ResourceBundle bundle = ResourceBundle.getBundle(
      GoodsDeliveryNoteWaiter.class.getPackage().getName() + ".Res");

  /**
   * Completes fetching of a goods delivery note. The key is an Object[] of {unit id, note number}.
   * It returns false with the message in error and the transaction marked for rollback on any
   * failure. When holder is null it returns true without reloading the note.
   */
  public boolean fetch(Object key, VariantHolder<Object> holder, VariantHolder<String> error) {
    try {
      BigDecimal unitId = (BigDecimal)((Object [])key)[0];
      String gdnNum = (String)((Object [])key)[1];
      Date now = ((SysInformationHome)WaiterFactory.getWaiter(SysInformationHome.class)).now();
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
      // update status

      ns.prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS, FTCHR_ID = :FTCHR_ID, FTCH_FIN_TIME = :FTCH_FIN_TIME"
          + "\tWHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND PROGRESS = :PROGRESS"
          + " AND EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM"
          + " AND SUSPENDED = 'F' AND CANCELLED = 'F')");
      // The PROGRESS = 'FI' condition lets only one fetch win. A second concurrent or repeated
      // call finds the note already at 'FD' and updates nothing.
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("GDN_NUM", gdnNum);
      ns.setString("PROGRESS", "FI");
      ns.setString("NEW_PROGRESS", "FD");
      // The fetcher is the user of the current session, not a caller-supplied id.
      ns.setBigDecimal("FTCHR_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      ns.setTimestamp("FTCH_FIN_TIME", new Timestamp(now.getTime()));

      // Zero rows means the note is not at 'FI', does not exist, or its STB row is suspended or
      // cancelled. All of these are reported as "cannot fetch".
      if (ns.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_ACTION"),
            DataModel.getDefault().getCaption("GDN"),
            gdnNum,
            DataModel.getDefault().getCaption("FETCH")));
      }

      //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
      // validate fetching

      VariantHolder fetchingInfo = new VariantHolder();
      VariantHolder valid = new VariantHolder();
      VariantHolder rsHolder = new VariantHolder();
      // validateFetch fills these three result sets. Only its verdict in valid is used here.
      rsHolder.value = new RecordSet[3];

      // The status change above already happened inside this transaction, so validation runs
      // against the 'FD' state. Any failure from here on rolls it back.
      if (!((GoodsDeliveryNoteHome)WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class)).validateFetch(key, fetchingInfo, valid, rsHolder, error)) {
        throw new Exception(error.value);
      }

      // Validation ran successfully but found a mismatch between expected and fetched goods, so
      // the fetch is refused.
      if (!((Boolean)valid.value).booleanValue()) {
        throw new IllogicException(MessageFormat.format(
            bundle.getString("MSG_FETCH_DIFFERENCE"), gdnNum));
      }

      //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
      // fetch

      // delivering
      ns.prepare("SELECT A.WAREH_ID, A.BXI_ENABLED, A.BOX_REQD, A.BOX_SCHD, A.LOC_ID, B.LOC_ADOPTED, B.AST_ADOPTED, B.BST_ADOPTED, B.UID_ADOPTED, B.BOX_UID_REQD, B.PICK_UID_REQD, B.RCK_UID_REQD, C.PICK_REQD, C.RCK_REQD, C.DELIV_MODE, C.RCV_UNIT_ID, A.CLN_AREA_ID "
          + "FROM ((STB A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) INNER JOIN GDN C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.GDN_NUM)) "
          + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STB_NUM", gdnNum);

      ResultSet stbRs = ns.executeQuery();
      // The result of next() is not checked. The update above already required a matching STB row,
      // so one is expected here.
      stbRs.next();
      String delivMode = stbRs.getString("DELIV_MODE");
      BigDecimal rcvUnitId = stbRs.getBigDecimal("RCV_UNIT_ID");
      BigDecimal warehId = stbRs.getBigDecimal("WAREH_ID");
      boolean rckReqd = BoolStr.getBoolean(stbRs.getString("RCK_REQD"));
      boolean pickReqd = BoolStr.getBoolean(stbRs.getString("PICK_REQD"));
      boolean boxReqd = BoolStr.getBoolean(stbRs.getString("BOX_REQD"));
      boolean boxSchd = BoolStr.getBoolean(stbRs.getString("BOX_SCHD"));
      boolean locAdopted = BoolStr.getBoolean(stbRs.getString("LOC_ADOPTED"));
      BigDecimal locId = stbRs.getBigDecimal("LOC_ID");
      boolean uidAdopted = BoolStr.getBoolean(stbRs.getString("UID_ADOPTED"));
      boolean pickUidReqd = BoolStr.getBoolean(stbRs.getString("PICK_UID_REQD"));
      boolean rckUidReqd = BoolStr.getBoolean(stbRs.getString("RCK_UID_REQD"));
      boolean boxUidReqd = BoolStr.getBoolean(stbRs.getString("BOX_UID_REQD"));
      BigDecimal clnAreaId = stbRs.getBigDecimal("CLN_AREA_ID");

      stbRs.close();
      ns.close();

      // user permission
      if (!((SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class)).validate(
          null, "GOODS_DELIVERY_NOTE_FETCH", warehId, error)) {
        throw new Exception(error.value);
      }

      // When the warehouse adopts locations, a delivery location is mandatory. Otherwise every
      // later step uses the global id as the location.
      if (locAdopted) {
        if (locId == null) {
          throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_ITEM_HAS_NOT_BEEN_SET"),
                                                          DataModel.getDefault().getCaption("DELIV_LOC")));
        }
      }
      else {
        locId = Global.GLOBAL_ID;
      }

      // picking note
      if (pickReqd) {
        // The picking, checking and box-note steps must finish before the box, ingredient and
        // detail queries below read their rows.
        if (!((PickingNoteHome)WaiterFactory.getWaiter(PickingNoteHome.class)).executeByGdn(unitId, gdnNum, error)) {
          throw new Exception(error.value);
        }
      }

      // check report
      if (rckReqd) {
        if (!((CheckingReportHome)WaiterFactory.getWaiter(CheckingReportHome.class)).executeByGdn(unitId, gdnNum, error)) {
          throw new Exception(error.value);
        }
      }

      // package bill
      if (boxReqd && !boxSchd) {
        // A box note is produced here only when boxes are required but not scheduled. Scheduled
        // boxing is assumed to exist already.
        if (!((BoxNoteHome)WaiterFactory.getWaiter(BoxNoteHome.class)).packByRelDoc("GDN", unitId, gdnNum, error)) {
          throw new Exception(error.value);
        }
      }

      // box
      String querySql = "";

      // The source of the actual figures follows a fixed priority: the checking report if
      // required, else the box note, else the picking note. The same priority is repeated for
      // ingredients, details and UIDs below, so keep all four branches consistent.
      if (rckReqd) {
        querySql = "SELECT B.BOX_CODE, 1 AS BOX FROM (CKR A INNER JOIN CKR_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.CKR_NUM = B.CKR_NUM)) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :STB_NUM ";
      }
      else if (boxReqd && !boxSchd) {
        // Every box from the box note counts as one box. Picking notes supply the actual box count
        // instead.
        querySql = "SELECT A.BOX_CODE, 1 AS BOX FROM BXN A WHERE A.REL_DOC_TYPE = 'GDN" +
            "' AND A.REL_DOC_UNIT_ID = :UNIT_ID AND A.REL_DOC_NUM = :STB_NUM AND A.CANCELLED = '" +
            "F" + "' ";
      }
      else {
        querySql = "SELECT B.BOX_CODE, B.ACT_BOX AS BOX FROM (PKN A INNER JOIN PKN_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM)) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :STB_NUM ";
      }

      ns.prepare(querySql);
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STB_NUM", gdnNum);

      RecordSet boxRs = new RecordSet();
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), boxRs);

      // All existing box lines are zeroed rather than deleted. Boxes no longer delivered stay with
      // BOX 0, and their EXPD_BOX values survive.
      ns.prepare("UPDATE STB_BOX SET BOX = 0 WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STB_NUM", gdnNum);
      ns.executeUpdate();

      int lineNum = 0;

      // New lines are numbered after the current maximum. On an empty table MAX returns NULL, and
      // getInt reads that as 0, so numbering starts at 1.
      ns.prepare("SELECT MAX(LINE_NUM) AS MAX_LINE_NUM FROM STB_BOX WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STB_NUM", gdnNum);

      ResultSet mRs = ns.executeQuery();

      if (mRs.next()) {
        lineNum = mRs.getInt("MAX_LINE_NUM");
      }

      mRs.close();

      // Each source box first updates its existing line. A new line is inserted only when no row
      // matched (update count 0).
      ns.prepare("UPDATE STB_BOX SET BOX = :BOX WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND BOX_CODE = :BOX_CODE");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STB_NUM", gdnNum);

      NamedStatement insertNs = new NamedStatement(TxUnit.getConnection());

      insertNs.prepare(
          "INSERT INTO STB_BOX ("
          + "UNIT_ID, "
          + "STB_NUM, "
          + "BOX_CODE, "
          + "LINE_NUM, "
          + "EXPD_BOX, "
          + "BOX) VALUES ("
          + ":UNIT_ID, "
          + ":STB_NUM, "
          + ":BOX_CODE, "
          + ":LINE_NUM, "
          + "0, "
          + ":BOX)");

      insertNs.setBigDecimal("UNIT_ID", unitId);
      insertNs.setString("STB_NUM", gdnNum);

      // Inserted boxes get EXPD_BOX 0, since they were not on the expected list.
      for (int i = 0; i < boxRs.recordCount(); i++) {
        Record rec = boxRs.getRecord(i);

        ns.setString("BOX_CODE", rec.getField("BOX_CODE").getString());
        ns.setBigDecimal("BOX", rec.getField("BOX").getNumber());

        if (ns.executeUpdate() == 0) {
          insertNs.setString("BOX_CODE", rec.getField("BOX_CODE").getString());
          insertNs.setBigDecimal("BOX", rec.getField("BOX").getNumber());
          insertNs.setBigDecimal("LINE_NUM", new BigDecimal(++lineNum));
          insertNs.executeUpdate();
        }
      }

      // box by ingredients
      if (rckReqd) {
        // Ingredient rows are grouped by product class, colour, edition and EGN_STR. SAT_ID and
        // UNIT_QTY take the MIN within the group. Groups netting to zero are dropped.
        querySql = "SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, MIN(B.SAT_ID) AS SAT_ID, MIN(B.UNIT_QTY) AS UNIT_QTY, SUM(B.BOX) AS BOX "
            + "FROM (CKR A INNER JOIN CKR_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.CKR_NUM = B.CKR_NUM)) "
            + "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :STB_NUM "
            + "GROUP BY B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR "
            + "HAVING SUM(B.BOX) <> 0";
      }
      else if (boxReqd && !boxSchd) {
        // Only boxes with BXI_ENABLED 'T' are taken here, and each box row counts as one.
        querySql = "SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, MIN(B.SAT_ID) AS SAT_ID, MIN(B.TTL_QTY) AS UNIT_QTY, SUM(1) AS BOX "
            + "FROM (BXN A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE))"
            + "WHERE A.REL_DOC_TYPE = 'GDN' AND A.REL_DOC_UNIT_ID = :UNIT_ID " +
            "AND A.REL_DOC_NUM = :STB_NUM AND B.BXI_ENABLED = '" +
            "T" + "' AND A.CANCELLED = '" + "F" + "' "
            + "GROUP BY B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR ";
      }
      else {
        querySql = "SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, MIN(B.SAT_ID) AS SAT_ID, MIN(B.UNIT_QTY) AS UNIT_QTY, SUM(B.ACT_BOX) AS BOX "
            + "FROM (PKN A INNER JOIN PKN_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM)) "
            + "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :STB_NUM "
            + "GROUP BY B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR "
                + "HAVING SUM(B.ACT_BOX) <> 0";
      }

      ns.prepare(querySql);
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STB_NUM", gdnNum);

      RecordSet bxiRs = new RecordSet();
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), bxiRs);

      // Ingredient lines are zeroed before being refilled, so absent groups end at 0 rather than
      // disappearing.
      ns.prepare("UPDATE STB_BXI SET BOX = 0 WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STB_NUM", gdnNum);
      ns.executeUpdate();

      lineNum = 0;

      ns.prepare("SELECT MAX(LINE_NUM) AS MAX_LINE_NUM FROM STB_BXI WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STB_NUM", gdnNum);

      mRs = ns.executeQuery();

      if (mRs.next()) {
        lineNum = mRs.getInt("MAX_LINE_NUM");
      }

      mRs.close();
      ns.close();

      // Unlike the box lines, BOX is added onto the zeroed value, not assigned.
      ns.prepare("UPDATE STB_BXI SET BOX = BOX + :BOX "
                 + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND PROD_CLS_ID = :PROD_CLS_ID AND "
                 + "COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STB_NUM", gdnNum);

      insertNs.prepare(
          "INSERT INTO STB_BXI ("
          + "UNIT_ID, "
          + "STB_NUM, "
          + "PROD_CLS_ID, "
          + "COLOR_ID, "
          + "EDITION, "
          + "EGN_STR, "
          + "LINE_NUM, "
          + "SAT_ID, "
          + "UNIT_QTY, "
          + "EXPD_BOX, "
          + "BOX) VALUES ("
          + ":UNIT_ID, "
          + ":STB_NUM, "
          + ":PROD_CLS_ID, "
          + ":COLOR_ID, "
          + ":EDITION, "
          + ":EGN_STR, "
          + ":LINE_NUM, "
          + ":SAT_ID, "
          + ":UNIT_QTY, "
          + "0, "
          + ":BOX)");

      insertNs.setBigDecimal("UNIT_ID", unitId);
      insertNs.setString("STB_NUM", gdnNum);

      for (int i = 0; i < bxiRs.recordCount(); i++) {
        Record rec = bxiRs.getRecord(i);

        ns.setBigDecimal("PROD_CLS_ID", rec.getField("PROD_CLS_ID").getNumber());
        ns.setBigDecimal("COLOR_ID", rec.getField("COLOR_ID").getNumber());
        ns.setString("EDITION", rec.getField("EDITION").getString());
        ns.setString("EGN_STR", rec.getField("EGN_STR").getString());
        ns.setBigDecimal("BOX", rec.getField("BOX").getNumber());

        if (ns.executeUpdate() == 0) {
          insertNs.setBigDecimal("PROD_CLS_ID", rec.getField("PROD_CLS_ID").getNumber());
          insertNs.setBigDecimal("COLOR_ID", rec.getField("COLOR_ID").getNumber());
          insertNs.setString("EDITION", rec.getField("EDITION").getString());
          insertNs.setString("EGN_STR", rec.getField("EGN_STR").getString());
          insertNs.setBigDecimal("LINE_NUM", new BigDecimal(++lineNum));
          insertNs.setBigDecimal("SAT_ID", rec.getField("SAT_ID").getNumber());
          insertNs.setBigDecimal("UNIT_QTY", rec.getField("UNIT_QTY").getNumber());
          insertNs.setBigDecimal("BOX", rec.getField("BOX").getNumber());
          insertNs.executeUpdate();
        }
      }

      // Total boxes = ingredient boxes from STB_BXI plus boxes with BXI_ENABLED 'F'. Boxes flagged
      // 'T' are already counted through STB_BXI, so they are left out here. For example, 4
      // ingredient boxes plus 3 plain boxes gives TTL_BOX 7.
      ns.prepare("SELECT $IIF$(SUM(BOX) IS NULL, 0, SUM(BOX)) AS TTL_BOX "
          + "FROM STB_BXI WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STB_NUM", gdnNum);

      ResultSet bRs = ns.executeQuery();
      BigDecimal ttlBox = BigDecimal.ZERO;

      if (bRs.next()) {
        ttlBox = bRs.getBigDecimal("TTL_BOX");
      }

      bRs.close();

      // $IIF$ turns an empty sum into 0, so add() below never receives null.
      ns.prepare("SELECT $IIF$(SUM(A.BOX) IS NULL, 0, SUM(A.BOX)) AS TTL_BOX "
          + "FROM STB_BOX A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)"
          + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND B.BXI_ENABLED = :BXI_ENABLED ");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STB_NUM", gdnNum);
      ns.setString("BXI_ENABLED", "F");

      bRs = ns.executeQuery();

      if (bRs.next()) {
        ttlBox = ttlBox.add(bRs.getBigDecimal("TTL_BOX"));
      }

      bRs.close();

      ns.prepare("UPDATE STB SET TTL_BOX = :TTL_BOX WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STB_NUM", gdnNum);
      ns.setBigDecimal("TTL_BOX", ttlBox);
      ns.executeUpdate();

      // details
      if (rckReqd) {
        querySql = "SELECT C.PROD_CLS_ID, B.PROD_ID, SUM(B.QTY) AS QTY FROM ((CKR A INNER JOIN CKR_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.CKR_NUM = B.CKR_NUM)) "
        + "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "
        + "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :STB_NUM "
        + "GROUP BY C.PROD_CLS_ID, B.PROD_ID "
        + "HAVING SUM(B.QTY) <> 0";
      }
      else if (boxReqd && !boxSchd) {
        // This is the only detail query that has a :DOC_TYPE parameter. The condition at 410 must
        // match this branch choice.
        querySql = "SELECT C.PROD_CLS_ID, B.PROD_ID, SUM(B.QTY) AS QTY FROM ((BXN A INNER JOIN BOX_DTL B ON (A.BOX_CODE = B.BOX_CODE)) "
        + "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "
        + "WHERE A.REL_DOC_TYPE = :DOC_TYPE AND A.REL_DOC_UNIT_ID = :UNIT_ID AND A.REL_DOC_NUM = :STB_NUM AND A.CANCELLED = 'F' "
        + "GROUP BY C.PROD_CLS_ID, B.PROD_ID "
        + "HAVING SUM(B.QTY) <> 0";
      }
      else {
        querySql = "SELECT C.PROD_CLS_ID, B.PROD_ID, SUM(B.ACT_QTY) AS QTY FROM ((PKN A INNER JOIN PKN_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM)) "
        + "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "
        + "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :STB_NUM "
        + "GROUP BY C.PROD_CLS_ID, B.PROD_ID "
        + "HAVING SUM(B.ACT_QTY) <> 0";
      }

      ns.prepare(querySql);

      if (!rckReqd && boxReqd && !boxSchd) {
        ns.setString("DOC_TYPE", "GDN");
      }

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STB_NUM", gdnNum);

      RecordSet dtlRs = new RecordSet();
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), dtlRs);

      // Detail lines are zeroed, values included, so products no longer delivered keep their
      // prices but carry no quantity.
      ns.prepare("UPDATE STB_DTL SET QTY = 0, VAL = 0, TAX = 0, MKV = 0, COST = 0 WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STB_NUM", gdnNum);
      ns.executeUpdate();

      lineNum = 0;

      ns.prepare("SELECT MAX(LINE_NUM) AS MAX_LINE_NUM FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STB_NUM", gdnNum);

      mRs = ns.executeQuery();

      if (mRs.next()) {
        lineNum = mRs.getInt("MAX_LINE_NUM");
      }

      mRs.close();

      // The same quantity is bound under five names, one for each placeholder. Amounts are rounded
      // to 2 decimals. TAX is the tax part of a tax-inclusive value: for quantity 2, price 113 and
      // rate 0.13, that is 2*113*0.13/1.13 = 26.00.
      ns.prepare("UPDATE STB_DTL SET "
          + "QTY = :QTY_1, "
          + "VAL = $ROUND$((:QTY_2 * FNL_PRICE),2), "
          + "TAX = $ROUND$((:QTY_3 * FNL_PRICE * TAX_RATE / (1 + TAX_RATE)),2), "
          + "MKV = $ROUND$((:QTY_4 * MK_UNIT_PRICE),2), "
          + "COST = $ROUND$((:QTY_5 * UNIT_COST),2) "
          + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND PROD_ID = :PROD_ID");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STB_NUM", gdnNum);

      insertNs.prepare(
          "INSERT INTO STB_DTL ("
          + "UNIT_ID, "
          + "STB_NUM, "
          + "PROD_ID, "
          + "LINE_NUM, "
          + "UNIT_PRICE, "
          + "DISC_RATE, "
          + "FNL_PRICE, "
          + "TAX_RATE, "
          + "EXPD_QTY, "
          + "QTY, "
          + "VAL, "
          + "TAX) VALUES ("
          + ":UNIT_ID, "
          + ":STB_NUM, "
          + ":PROD_ID, "
          + ":LINE_NUM, "
          + ":UNIT_PRICE, "
          + ":DISC_RATE, "
          + ":FNL_PRICE, "
          + "0, "
          + "0, "
          + ":QTY, "
          + ":VAL, "
          + "0)");

      insertNs.setBigDecimal("UNIT_ID", unitId);
      insertNs.setString("STB_NUM", gdnNum);

      // One PriceValue is reused across rows. A price is looked up only when the product class
      // differs from the last one looked up; otherwise the previous price is applied again.
      PriceValue priceValue = new PriceValue();

      for (int i = 0; i < dtlRs.recordCount(); i++) {
        Record rec = dtlRs.getRecord(i);

        ns.setBigDecimal("PROD_ID", rec.getField("PROD_ID").getNumber());
        ns.setBigDecimal("QTY_1", rec.getField("QTY").getNumber());
        ns.setBigDecimal("QTY_2", rec.getField("QTY").getNumber());
        ns.setBigDecimal("QTY_3", rec.getField("QTY").getNumber());
        ns.setBigDecimal("QTY_4", rec.getField("QTY").getNumber());
        ns.setBigDecimal("QTY_5", rec.getField("QTY").getNumber());

        if (ns.executeUpdate() == 0) {
          VariantHolder priceHolder = null;
          BigDecimal prodClsId = rec.getField("PROD_CLS_ID").getNumber();

          // Only new products that failed the update reach this point, so existing lines keep
          // their stored prices.
          if (!prodClsId.equals(priceValue.prodClsId)) {
            priceHolder = new VariantHolder();
            priceHolder.value = priceValue;

            // The delivery mode picks the price source. PURT, DIPR and MFRT use purchase prices.
            // SELL and DISL use sales prices. Every other mode uses retail prices. A null
            // receiving unit falls back to the global id.
            if (delivMode.equals("PURT") ||
                delivMode.equals("DIPR") ||
                delivMode.equals("MFRT")) {
              if (!((PurchasePriceHome)WaiterFactory.getWaiter(PurchasePriceHome.class)).get(null,
                  rcvUnitId == null ? Global.GLOBAL_ID : rcvUnitId,
                  "SP", null,
                  prodClsId, priceHolder, error)) {
                throw new Exception(error.value);
              }
            }
            else if (delivMode.equals("SELL") ||
                delivMode.equals("DISL")) {
              if (!((SalesPriceHome)WaiterFactory.getWaiter(SalesPriceHome.class)).get(null,
                  rcvUnitId == null ? Global.GLOBAL_ID : rcvUnitId,
                  "SP",
                  null,
                  prodClsId, priceHolder, error)) {
                throw new Exception(error.value);
              }
            }
            else {
              if (!((RetailPriceHome)WaiterFactory.getWaiter(RetailPriceHome.class)).get(rcvUnitId,
                  Global.GLOBAL_ID,
                  "PB",
                  prodClsId, priceHolder, error)) {
                throw new Exception(error.value);
              }
            }
          }

          insertNs.setBigDecimal("PROD_ID", rec.getField("PROD_ID").getNumber());
          insertNs.setBigDecimal("LINE_NUM", new BigDecimal(++lineNum));
          insertNs.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
          insertNs.setBigDecimal("DISC_RATE", priceValue.discountRate);
          insertNs.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
          insertNs.setBigDecimal("QTY", rec.getField("QTY").getNumber());
          // The value is quantity times final price, rounded half-up to 2 places. For example, 3 *
          // 19.99 = 59.97. Inserted lines get 0 for tax rate, expected quantity and tax.
          insertNs.setBigDecimal("VAL", new BigDecimal(rec.getField("QTY").getDouble() * priceValue.finalPrice.doubleValue()).setScale(2,
              BigDecimal.ROUND_HALF_UP));
          insertNs.executeUpdate();
        }
      }

      // update total

      ns.prepare("SELECT SUM(QTY) AS TTL_QTY, SUM(VAL) AS TTL_VAL, SUM(TAX) AS TTL_TAX, SUM(COST) AS TTL_COST, "
                 + "SUM(MKV) AS TTL_MKV FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STB_NUM", gdnNum);

      ResultSet ttlRs = ns.executeQuery();

      BigDecimal[] ttls = new BigDecimal[5];

      // An aggregate query always returns one row. The sums are NULL when STB_DTL has no rows for
      // the note.
      ttlRs.next();

      BigDecimal ttl = ttlRs.getBigDecimal("TTL_QTY");

      // A NULL quantity sum means no detail rows, so every total is set to 0 instead of NULL.
      if (ttl == null) {
        ttls[0] = BigDecimal.ZERO;
        ttls[1] = BigDecimal.ZERO;
        ttls[2] = BigDecimal.ZERO;
        ttls[3] = BigDecimal.ZERO;
        ttls[4] = BigDecimal.ZERO;
      }
      else {
        ttls[0] = ttl;
        ttls[1] = ttlRs.getBigDecimal("TTL_VAL");
        ttls[2] = ttlRs.getBigDecimal("TTL_TAX");
        ttls[3] = ttlRs.getBigDecimal("TTL_COST");
        ttls[4] = ttlRs.getBigDecimal("TTL_MKV");
      }

      ttlRs.close();

      ns.prepare(
          "UPDATE STB SET "
          + "TTL_QTY = :TTL_QTY, "
          + "TTL_VAL = :TTL_VAL, "
          + "TTL_TAX = :TTL_TAX,"
          + "TTL_MKV = :TTL_MKV, "
          + "TTL_COST = :TTL_COST "
          + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
      ns.setBigDecimal("TTL_QTY", ttls[0]);
      ns.setBigDecimal("TTL_VAL", ttls[1]);
      ns.setBigDecimal("TTL_TAX", ttls[2]);
      ns.setBigDecimal("TTL_COST", ttls[3]);
      ns.setBigDecimal("TTL_MKV", ttls[4]);
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STB_NUM", gdnNum);
      ns.executeUpdate();

      // Recomputes TTL_WGT on STB from the detail quantities.
      DocumentCalculator.weigh(TxUnit.getConnection(), "STB", "STB_DTL",
          new String[] {
          "UNIT_ID",
          "STB_NUM"}
          , new Object[] {
          unitId,
          gdnNum}, "TTL_WGT", "QTY");

      // document UID
      SysParameterHome sysParameterHome = (SysParameterHome)
          WaiterFactory.getWaiter(SysParameterHome.class);

      // A warehouse that does not adopt UIDs can still require them through the per-document-type
      // DOC_UID_ENABLED parameter, looked up under "GDN".
      if (!uidAdopted) { // fall back to the DOC_UID_ENABLED parameter
        PatternedCodeTable pct = new PatternedCodeTable(sysParameterHome.getValue("DOC_UID_ENABLED"));
        uidAdopted = BoolStr.getBoolean(
            pct.get(new String[] {
                          "GDN"}
                          , null));
      }

      // UID lines are rebuilt from scratch on every fetch.
      if (uidAdopted) {
        ns.prepare("DELETE FROM STB_UID WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("STB_NUM", gdnNum);
        ns.executeUpdate();

        if (rckReqd && rckUidReqd) {
          ns.prepare("INSERT INTO STB_UID (UNIT_ID, STB_NUM, PROD_UID, PROD_ID, QTY) "
                  + "SELECT A.UNIT_ID, A.GDN_NUM, B.PROD_UID, B.PROD_ID, COUNT(*) AS QTY "
                  + "FROM CKR A INNER JOIN CKR_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.CKR_NUM = B.CKR_NUM) "
                  + "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :STB_NUM "
                  + "GROUP BY A.UNIT_ID, A.GDN_NUM, B.PROD_UID, B.PROD_ID");

        }
        else if (boxReqd && boxUidReqd) {
          // Here a UID's quantity is the sum of the box counts of the boxes holding it. The other
          // branches count scanned rows.
          ns.prepare("INSERT INTO STB_UID (UNIT_ID, STB_NUM, PROD_UID, PROD_ID, QTY) "
                  + "SELECT A.UNIT_ID, A.STB_NUM, B.PROD_UID, B.PROD_ID, SUM(A.BOX) AS QTY "
                  + "FROM (STB_BOX A INNER JOIN BOX_UID B ON (A.BOX_CODE = B.BOX_CODE)) "
                  + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM "
                  + "GROUP BY A.UNIT_ID, A.STB_NUM, B.PROD_UID, B.PROD_ID");
        }
        else if (pickReqd && pickUidReqd) {
          ns.prepare("INSERT INTO STB_UID (UNIT_ID, STB_NUM, PROD_UID, PROD_ID, QTY) "
                  + "SELECT A.UNIT_ID, A.GDN_NUM, B.PROD_UID, B.PROD_ID, COUNT(*) AS QTY "
                  + "FROM PKN A INNER JOIN PKN_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM) "
                  + "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :STB_NUM "
                  + "GROUP BY A.UNIT_ID, A.GDN_NUM, B.PROD_UID, B.PROD_ID");
        }
        else {
          // When no source supplies UIDs, only ADJS deliveries may proceed without them. With ADJS
          // the prepared statement is still the earlier DELETE, and it executes again below.
          if (!delivMode.equals("ADJS")) {
            throw new Exception(bundle.getString("MSG_UID_IS_REQUIRED"));
          }
        }

        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("STB_NUM", gdnNum);
        ns.executeUpdate();
      }

      ns.close();
      insertNs.close();

      // lock location
      if (locAdopted) {
        // The sets come back in a fixed order: plain stock, assorted stock, boxed stock. Each is
        // registered as pending at the location only when it has rows.
        RecordSet[] rss = loadStbDataSets(unitId, gdnNum);
        RecordSet stbRs2 = rss[0];
        RecordSet astRs = rss[1];
        RecordSet bstRs = rss[2];

        if (bstRs.recordCount() > 0) {
          if (!((BoxedStockHome)WaiterFactory.getWaiter(BoxedStockHome.class)).registerLocationPending(warehId,
              "CM", "GDN", unitId, gdnNum, bstRs, false, error)) {
            throw new Exception(error.value);
          }
        }

        if (astRs.recordCount() > 0) {
          if (!((AssortedStockHome)WaiterFactory.getWaiter(AssortedStockHome.class)).registerLocationPending(warehId,
              "CM", "GDN", unitId, gdnNum, astRs, false, error)) {
            throw new Exception(error.value);
          }
        }

        if (stbRs2.recordCount() > 0) {
          if (!((StockHome)WaiterFactory.getWaiter(StockHome.class)).registerLocationPending(warehId,
              "CM", "GDN", unitId, gdnNum, stbRs2, false, error)) {
            throw new Exception(error.value);
          }
        }
      }

      // dequeue scan table
      if (!((ScanTableQueueHome)WaiterFactory.getWaiter(ScanTableQueueHome.class)).dequeue(warehId,
          "GDN", unitId, gdnNum, error)) {
        throw new Exception(error.value);
      }

      // collection area
      if (clnAreaId != null) {
        // The collection area is released only when the note was assigned one.
        if (!((CollectionAreaHome)WaiterFactory.getWaiter(CollectionAreaHome.class)).release(clnAreaId, error)) {
          throw new Exception(error.value);
        }
      }

      // audit log

      Object [] objs = {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          gdnNum};

      ((SysAuditHome)WaiterFactory.getWaiter(SysAuditHome.class)).audit(unitId,
          "GOODS_DELIVERY_NOTE_FETCH",
          objs);

      //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
      // fire event

      WedgeManager.run(GoodsDeliveryNoteWaiter.class.getName() + ".fetch", key);

      //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
      // get data

      return holder == null ? true : ((GoodsDeliveryNoteHome)WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class)).get(key, holder, error);
    }
    catch (Exception ex) {
      // Any failure, including one from a called waiter, rolls back the whole transaction, status
      // change included.
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
      return false;
    }
  }

}
