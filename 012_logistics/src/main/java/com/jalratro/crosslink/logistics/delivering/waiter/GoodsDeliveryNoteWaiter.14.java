package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.logistics.box.homeintf.BoxNoteHome;
import com.jalratro.crosslink.logistics.box.homeintf.ScanTableQueueHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.CheckingReportHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.PickingNoteHome;
import com.jalratro.crosslink.logistics.document.homeintf.CollectionAreaHome;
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
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class GoodsDeliveryNoteWaiter implements GoodsDeliveryNoteHome {

  public boolean startFetch(Object gdnUkey, HashMap<String, Object> parameter, VariantHolder<Object> prev,
      VariantHolder<String> errorMessage) {
    try {
      // The key must be an Object[] holding the unit id (BigDecimal) then the note number
      // (String); anything else throws a ClassCastException and takes the rollback path below.
      BigDecimal unitId = (BigDecimal) ((Object[]) gdnUkey)[0];
      String gdnNum = (String) ((Object[]) gdnUkey)[1];
      // GENERATE_BOX, GENERATE_CKR, GENERATE_PKN and, when a box note is built, BOX_PROGRESS must
      // all be present; a missing key throws a NullPointerException and the whole fetch rolls
      // back.
      boolean generateBoxNote = BoolStr.getBoolean(parameter.get("GENERATE_BOX").toString());
      boolean generateCheckingReport = BoolStr.getBoolean(parameter.get("GENERATE_CKR").toString());
      boolean generatePickingNote = BoolStr.getBoolean(parameter.get("GENERATE_PKN").toString());
      Date now = ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).now();
      NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
      // Conditional update doubles as the state check: it moves the note from CN to FI only if it
      // is still CN, its stock bill is neither suspended nor cancelled, and at least one fetch
      // task (picking, checking, boxing or a collection area) applies. Zero rows means the fetch
      // cannot start.
      namedStatement.prepare(
          "UPDATE GDN SET PROGRESS = :NEW_PROGRESS, FTCH_ST_TIME = :FTCH_ST_TIME"
              + "\tWHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND PROGRESS = :PROGRESS"
              + " AND EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM"
              + " AND SUSPENDED = 'F' AND CANCELLED = 'F'"
              + " AND (GDN.PICK_REQD = 'T' OR GDN.RCK_REQD = 'T' OR (BOX_REQD = 'T' AND BOX_SCHD = 'F' OR CLN_AREA_ID IS NOT NULL)))");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setString("GDN_NUM", gdnNum);
      namedStatement.setString("PROGRESS", "CN");
      namedStatement.setString("NEW_PROGRESS", "FI");
      namedStatement.setTimestamp("FTCH_ST_TIME", new Timestamp(now.getTime()));
      // Running this update before any other work means a second concurrent start finds PROGRESS
      // already FI and stops here instead of generating documents twice.
      if (namedStatement.executeUpdate() == 0)
        throw new IllogicException(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_ACTION"),
                DataModel.getDefault().getCaption("GDN"), gdnNum, DataModel.getDefault().getCaption("FETCH")));
      namedStatement.prepare(
          "SELECT A.WAREH_ID, A.LOC_ID, A.BXI_ENABLED, A.BOX_REQD, A.BOX_SCHD, B.PICK_REQD, B.RCK_REQD,"
              + " B.RCV_UNIT_ID, B.RCV_WAREH_ID, A.LOC_ADOPTED, C.CLN_AREA_ADOPTED"
              + " FROM ((STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM)) INNER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID)) WHERE A.UNIT_ID"
              + " = :UNIT_ID AND A.STB_NUM = :STB_NUM");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setString("STB_NUM", gdnNum);
      ResultSet resultSet = namedStatement.executeQuery();
      // The next() result is not checked; the update above already proved a matching STB row
      // exists in this transaction.
      resultSet.next();
      boolean bxiEnabled = BoolStr.getBoolean(resultSet.getString("BXI_ENABLED"));
      boolean boxReqd = BoolStr.getBoolean(resultSet.getString("BOX_REQD"));
      boolean boxSchd = BoolStr.getBoolean(resultSet.getString("BOX_SCHD"));
      boolean pickReqd = BoolStr.getBoolean(resultSet.getString("PICK_REQD"));
      boolean rckReqd = BoolStr.getBoolean(resultSet.getString("RCK_REQD"));
      BigDecimal warehId = resultSet.getBigDecimal("WAREH_ID");
      BigDecimal rcvUnitId = resultSet.getBigDecimal("RCV_UNIT_ID");
      BigDecimal rcvWarehId = resultSet.getBigDecimal("RCV_WAREH_ID");
      BigDecimal locId = resultSet.getBigDecimal("LOC_ID");
      boolean locAdopted = BoolStr.getBoolean(resultSet.getString("LOC_ADOPTED"));
      boolean clnAreaAdopted = BoolStr.getBoolean(resultSet.getString("CLN_AREA_ADOPTED"));
      resultSet.close();

      // Permission is checked against the note's own warehouse, so it can only run after the
      // warehouse has been read.
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null,
          "GOODS_DELIVERY_NOTE_FETCH", warehId, errorMessage))
        throw new Exception(errorMessage.value);

      if (generatePickingNote && pickReqd) {
        if (!((PickingNoteHome) WaiterFactory.getWaiter(PickingNoteHome.class)).generateByGdn(unitId, gdnNum, parameter,
            errorMessage))
          throw new Exception(errorMessage.value);
      }

      if (generateCheckingReport && rckReqd) {
        if (!((CheckingReportHome) WaiterFactory.getWaiter(CheckingReportHome.class)).generateByGdn(unitId, gdnNum,
            parameter, errorMessage))
          throw new Exception(errorMessage.value);
      }

      // Box notes are generated directly only when box info is enabled; otherwise a note that
      // needs unscheduled boxing goes to the scan table queue. stopFetch undoes both paths under
      // the same boxReqd and !boxSchd test.
      if (generateBoxNote && bxiEnabled && boxReqd && !boxSchd) {
        HashMap<String, Object> boxParameter = new HashMap<String, Object>();
        boxParameter.put("WAREH_ID", warehId);
        boxParameter.put("LOC_ID", locId);
        boxParameter.put("LOC_ADOPTED", BoolStr.getString(locAdopted));
        boxParameter.put("BOX_RSN", "D");
        boxParameter.put("BOX_PROGRESS", parameter.get("BOX_PROGRESS").toString());
        // BOX_RSN "D" and BOX_KIND "AA" are fixed for boxes raised from a delivery note.
        boxParameter.put("BOX_KIND", "AA");

        BoxNoteHome boxNoteHome = (BoxNoteHome) WaiterFactory.getWaiter(BoxNoteHome.class);

        // The expected box count is aliased to BOX, the column name generateByRelDoc reads from
        // the key set.
        namedStatement.prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY,"
            + " EXPD_BOX AS BOX, REMARKS FROM STB_BXI WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setString("STB_NUM", gdnNum);

        RecordSet boxKey = new RecordSet();
        RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), boxKey);

        if (!boxNoteHome.generateByRelDoc("GDN", unitId, gdnNum, boxParameter, boxKey, errorMessage))
          throw new Exception(errorMessage.value);
      } else if (boxReqd && !boxSchd) {
        VariantHolder waitForActive = new VariantHolder();
        if (!((ScanTableQueueHome) WaiterFactory.getWaiter(ScanTableQueueHome.class)).queue(warehId, "GDN", unitId,
            gdnNum, rcvUnitId, rcvWarehId, waitForActive, errorMessage))
          throw new Exception(errorMessage.value);
      }

      namedStatement.prepare("SELECT COUNT(*) AS CNT FROM STB_DOC A" + " WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setString("STB_NUM", gdnNum);
      resultSet = namedStatement.executeQuery();

      boolean exist = false;

      // A collection area is taken only when the stock bill has related source documents and the
      // warehouse uses collection areas.
      if (resultSet.next() && resultSet.getInt("CNT") > 0)
        exist = true;

      resultSet.close();

      if (exist && clnAreaAdopted) {
        CollectionAreaHome collectionAreaHome = (CollectionAreaHome) WaiterFactory.getWaiter(CollectionAreaHome.class);

        VariantHolder clnAreaId = new VariantHolder();
        if (!collectionAreaHome.find(warehId, null, clnAreaId, errorMessage))
          throw new Exception(errorMessage.value);

        RecordSet relDocKey = new RecordSet();
        namedStatement.prepare(
            "SELECT SRC_DOC_TYPE AS DOC_TYPE, SRC_DOC_UNIT_ID AS DOC_UNIT_ID, SRC_DOC_NUM AS DOC_NUM FROM STB_DOC"
                + " WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setString("STB_NUM", gdnNum);
        RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), relDocKey);

        // The held area is recorded on STB so stopFetch can find it again and release it.
        if (!collectionAreaHome.hold((BigDecimal) clnAreaId.value, "GDN", unitId, gdnNum, relDocKey, errorMessage))
          throw new Exception(errorMessage.value);

        namedStatement.prepare(
            "UPDATE STB SET CLN_AREA_ID = :CLN_AREA_ID WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
        namedStatement.setBigDecimal("CLN_AREA_ID", (BigDecimal) clnAreaId.value);
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setString("STB_NUM", gdnNum);
        namedStatement.executeUpdate();
      }

      namedStatement.close();

      // When prev is null the caller does not want the refreshed note, and success is returned
      // without reloading it.
      return prev == null ? true
          : ((GoodsDeliveryNoteHome) WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class)).get(gdnUkey, prev, errorMessage);
    } catch (Exception ex) {
      // Every failure, including a false result from a called service, ends here; the transaction
      // is marked for rollback so partly generated documents are discarded with it.
      ExceptionFormat.format(ex, errorMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean stopFetch(Object gdnUkey, VariantHolder<Object> prev, VariantHolder<String> errorMessage) {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) gdnUkey)[0];
      String gdnNum = (String) ((Object[]) gdnUkey)[1];
      NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
      // No-op update: locks the note and checks that it is still in fetching progress
      namedStatement.prepare(
          "UPDATE GDN SET PROGRESS = PROGRESS"
              + "\tWHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND PROGRESS = :PROGRESS"
              + " AND EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM"
              + " AND SUSPENDED = 'F' AND CANCELLED = 'F')");
      // The key's first element must be the unit id (BigDecimal) and the second the note number
      // (String); any other shape fails the cast and ends in the catch, which rolls back.
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setString("GDN_NUM", gdnNum);
      namedStatement.setString("PROGRESS", "FI");
      if (namedStatement.executeUpdate() == 0)
        throw new IllogicException(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_ACTION"),
                DataModel.getDefault().getCaption("GDN"), gdnNum, DataModel.getDefault().getCaption("FETCH")));
      // Collection area and box flags are read from the stored bill, not from parameters, so undo
      // matches what startFetch actually did.
      namedStatement.prepare(
          "SELECT A.WAREH_ID, A.BXI_ENABLED, A.BOX_REQD, A.BOX_SCHD, A.LOC_ID, B.LOC_ADOPTED, B.AST_ADOPTED, B.BST_ADOPTED,"
              + " C.PICK_REQD, C.RCK_REQD, A.CLN_AREA_ID"
              + " FROM ((STB A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) INNER JOIN GDN C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.GDN_NUM))"
              + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setString("STB_NUM", gdnNum);
      ResultSet resultSet = namedStatement.executeQuery();
      // The lock update above guarantees this row exists, so next() is not checked.
      resultSet.next();
      BigDecimal warehId = resultSet.getBigDecimal("WAREH_ID");
      boolean pickReqd = BoolStr.getBoolean(resultSet.getString("PICK_REQD"));
      boolean rckReqd = BoolStr.getBoolean(resultSet.getString("RCK_REQD"));
      boolean boxSchd = BoolStr.getBoolean(resultSet.getString("BOX_SCHD"));
      boolean boxReqd = BoolStr.getBoolean(resultSet.getString("BOX_REQD"));
      BigDecimal clnAreaId = resultSet.getBigDecimal("CLN_AREA_ID");
      resultSet.close();
      namedStatement.close();

      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null,
          "GOODS_DELIVERY_NOTE_UNFETCH", warehId, errorMessage))
        throw new Exception(errorMessage.value);

      // Picking notes and checking reports are cleared whenever the note requires them, whether or
      // not startFetch was asked to generate them.
      if (pickReqd) {
        if (!((PickingNoteHome) WaiterFactory.getWaiter(PickingNoteHome.class)).clearByGdn(unitId, gdnNum, errorMessage))
          throw new Exception(errorMessage.value);
      }

      if (rckReqd) {
        if (!((CheckingReportHome) WaiterFactory.getWaiter(CheckingReportHome.class)).clearByGdn(unitId, gdnNum, errorMessage))
          throw new Exception(errorMessage.value);
      }

      if (boxReqd && !boxSchd) {
        // Both the direct box note and any scan queue entry are cleared, since startFetch may have
        // created either one.
        if (!((BoxNoteHome) WaiterFactory.getWaiter(BoxNoteHome.class)).clearByRelDoc("GDN", unitId, gdnNum, null,
            errorMessage))
          throw new Exception(errorMessage.value);
        if (!((ScanTableQueueHome) WaiterFactory.getWaiter(ScanTableQueueHome.class)).dequeue(warehId, "GDN", unitId,
            gdnNum, errorMessage))
          throw new Exception(errorMessage.value);
      }

      // The FI to CN move comes after all generated documents are cleared, so a failure in any
      // clear step leaves the note in FI once the rollback runs.
      namedStatement.prepare(
          "UPDATE GDN SET PROGRESS = :NEW_PROGRESS"
              + "\tWHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND PROGRESS = :PROGRESS"
              + " AND EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM"
              + " AND SUSPENDED = 'F' AND CANCELLED = 'F')");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setString("GDN_NUM", gdnNum);
      namedStatement.setString("PROGRESS", "FI");
      namedStatement.setString("NEW_PROGRESS", "CN");
      if (namedStatement.executeUpdate() == 0)
        throw new IllogicException(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_ACTION"),
                DataModel.getDefault().getCaption("GDN"), gdnNum, DataModel.getDefault().getCaption("FETCH")));

      // A null area id means startFetch held none, so there is nothing to release.
      if (clnAreaId != null) {
        CollectionAreaHome collectionAreaHome = (CollectionAreaHome) WaiterFactory.getWaiter(CollectionAreaHome.class);
        if (!collectionAreaHome.release(clnAreaId, errorMessage))
          throw new Exception(errorMessage.value);
        namedStatement
            .prepare("UPDATE STB SET CLN_AREA_ID = NULL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setString("STB_NUM", gdnNum);
        namedStatement.executeUpdate();
      }

      namedStatement.close();

      Object[] audit = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), gdnNum };
      ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(unitId, "GOODS_DELIVERY_NOTE_UNFETCH", audit);

      // Extension hooks registered under this method name run last, after the audit record, and
      // inside the same transaction.
      WedgeManager.run(GoodsDeliveryNoteWaiter.class.getName() + ".stopFetch", gdnUkey);

      return prev == null ? true
          : ((GoodsDeliveryNoteHome) WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class)).get(gdnUkey, prev, errorMessage);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorMessage);
      TxUnit.setRollback();
      return false;
    }
  }
}
