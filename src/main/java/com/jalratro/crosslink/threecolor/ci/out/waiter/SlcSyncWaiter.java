/*
 * Pushes a local SLC document, joined with its PSC purchase data, to a remote sync service and
 * mirrors it as ORD rows. synchronize is the entry point. It locks the task and loads the header,
 * detail and box rows. It remaps unit and warehouse ids, derives the destination key, then either
 * abolishes or runs generate followed by execute, and finally deletes the task. generate writes
 * ORD, ORD_DTL and ORD_BXI on the ShareSync default data source, which synchronize must set first
 * from srcKey[3]. execute and abolish call the remote OrdCheck and OrdAbolish operations, and
 * syncList builds the list of pending tasks that feed synchronize.
 */
package com.jalratro.crosslink.threecolor.ci.out.waiter;

import com.jalratro.crosslink.threecolor.ci.common.homeintf.SyncLogHome;
import com.jalratro.crosslink.threecolor.ci.common.waiter.ShareSync;
import com.jalratro.crosslink.threecolor.ci.out.homeintf.EgnStrUtilHome;
import com.jalratro.crosslink.threecolor.ci.out.homeintf.SlcSyncHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.DataMall;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.types.BoolStr;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Properties;

import org.codehaus.xfire.client.Client;

/**
 * Each method catches Throwable, formats it into errMsg and returns false instead of propagating.
 * All methods except syncList also mark the current TxUnit for rollback.
 */
public class SlcSyncWaiter implements SlcSyncHome {

  /**
   * key is Object[] {destination unit id, destination doc number}. The remote reply is a string
   * whose first character "F" means failure; the message is taken from index 2 onward, so "F:no
   * stock" becomes "no stock". Any other first character returns true, while an empty reply makes
   * substring throw and ends in the catch with false.
   */
  @Override
  public boolean execute(Object key, VariantHolder<String> errMsg)
      throws RemoteException {
    try {
      BigDecimal uid = (BigDecimal) (((Object[]) key)[0]);
      String docNum = (String) (((Object[]) key)[1]);

      Properties prop = new Properties();
      FileInputStream fis = new FileInputStream(System
          .getProperty("user.dir")
          + "/interlink.cfg");
      // The finally block closes the config stream even when load throws, before the exception
      // reaches the outer catch.
      try {
        prop.load(fis);
      } finally {
        fis.close();
      }
      // The host is read from interlink.cfg under the key returned by ShareSync.getDataId(), so
      // the data id must already be set for the right endpoint to be chosen.
      Client client = new Client(new URL("http://" + prop.getProperty(ShareSync.getDataId())
          + "/HqtSyncSvc.dll/wsdl/IHqtSync"));
      // The first argument is a session token built as "IN$" + the cfg Session value + "$1",
      // followed by the destination unit id and number.
      Object[] s1 = client.invoke("OrdCheck", new Object[] {
          "IN$" + prop.getProperty("Session") + "$1", uid, docNum });

      String rs = (String) (s1[0]);
      if (rs.substring(0, 1).equals("F")) {
        throw new Exception(rs.substring(2, rs.length()));
      }
      return true;
    } catch (Throwable e) {
      ExceptionFormat.format(e, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * destKey names the remote order to abolish, and srcKey {unit id, SLC number} names the local
   * log row to remove. The remote call runs first, so an "F" reply throws before the log row is
   * touched.
   */
  @Override
  public boolean abolish(Object srcKey, Object destKey,
      VariantHolder<String> errMsg) throws RemoteException {
    try {
      BigDecimal uid = (BigDecimal) (((Object[]) destKey)[0]);
      String docNum = (String) (((Object[]) destKey)[1]);

      Properties prop = new Properties();
      FileInputStream fis = new FileInputStream(System
          .getProperty("user.dir")
          + "/interlink.cfg");
      try {
        prop.load(fis);
      } finally {
        fis.close();
      }
      Client client = new Client(new URL("http://" + prop.getProperty(ShareSync.getDataId())
          + "/HqtSyncSvc.dll/wsdl/IHqtSync"));
      Object[] s1 = client.invoke("OrdAbolish", new Object[] {
          "IN$" + prop.getProperty("Session") + "$1", uid, docNum });

      String rs = (String) (s1[0]);
      if (rs.substring(0, 1).equals("F")) {
        throw new Exception(rs.substring(2, rs.length()));
      }

      // Runs on the TxUnit connection, so the delete is rolled back with the transaction if a
      // later step marks rollback.
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      st
          .prepare("DELETE FROM INTF_DOC_SYN_LOG "
              + "WHERE DATA_DICT = :DATA_DICT AND DATA_ID = :DATA_ID "
              + "AND SRC_DOC_TYPE = :SRC_DOC_TYPE "
              + "AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID "
              + "AND SRC_DOC_NUM = :SRC_DOC_NUM");
      st.setString("DATA_DICT", "CI");
      st.setString("DATA_ID", ShareSync.getDataId());
      st.setString("SRC_DOC_TYPE", "SLC");
      st.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal) (((Object[]) srcKey)[0]));
      st.setString("SRC_DOC_NUM", (String) (((Object[]) srcKey)[1]));
      st.executeUpdate();
      st.close();
      return true;
    } catch (Throwable e) {
      ExceptionFormat.format(e, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * srcKey is Object[] {unit id, SLC number, action, data source name}. Action "A" abolishes; any
   * other action generates and then executes. On success destKey.value holds {mapped vendee unit
   * id, "@" + SLC number}.
   */
  @Override
  public boolean synchronize(Object srcKey, VariantHolder<Object> destKey,
      VariantHolder<String> errMsg) throws RemoteException {
    try {
      // This must happen before generate and the cleanup code, because both open connections on
      // ShareSync.getDefaultDs().
      ShareSync.setDefaultDs((String) (((Object[]) srcKey)[3]));
      
      BigDecimal uid = (BigDecimal) (((Object[]) srcKey)[0]);
      String docNum = (String) (((Object[]) srcKey)[1]);
      String docAction = (String) (((Object[]) srcKey)[2]);
      SyncLogHome SyncLog = WaiterFactory
          .getWaiter(SyncLogHome.class);
      // If the document task cannot be locked, the method stops here with the lock's message,
      // before anything is read or written.
      if (!SyncLog.lockDocTask("SLC", srcKey, "CI", errMsg)) {
        throw new Exception(errMsg.value);
      }
      
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      // Calls go through the factory's SlcSyncHome waiter rather than directly on this instance.
      SlcSyncHome slcSync = WaiterFactory
          .getWaiter(SlcSyncHome.class);

      // The header row joins SLC with its PSC; the code below reads getRecord(0), so the SLC must
      // match at least one PSC row.
      st
          .prepare("SELECT A.UNIT_ID, A.SLC_NUM, B.* "
              + "FROM SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) "
              + "WHERE A.UNIT_ID = :UNIT_ID AND A.SLC_NUM = :SLC_NUM");
      st.setBigDecimal("UNIT_ID", uid);
      st.setString("SLC_NUM", docNum);
      RecordSet srcDs = new RecordSet();
      RecordSetHelper.loadFromResultSet(st.executeQuery(), srcDs);
      // The original vendee and vender ids are captured before any field is overwritten, because
      // the warehouse lookups below need the source unit paired with its warehouse.
      BigDecimal vendeeId = srcDs.getRecord(0).getField("VENDEE_ID")
          .getNumber();
      BigDecimal destUnitId = ShareSync.getMapUnit(vendeeId);
      BigDecimal venderId = srcDs.getRecord(0).getField("VENDER_ID").getNumber();
      BigDecimal destVenderId = ShareSync.getMapUnit(venderId);
      BigDecimal destVdrWarehId = ShareSync.getMapUnit(new BigDecimal[] {
          venderId,
          srcDs.getRecord(0).getField("VDR_WAREH_ID").getNumber() });
      BigDecimal destVdeWarehId = ShareSync.getMapUnit(new BigDecimal[] {
          vendeeId,
          srcDs.getRecord(0).getField("VDE_WAREH_ID").getNumber() });
      // Overwriting the ids in srcDs means generate copies the destination ids, for example into
      // ADM_WAREH_ID and RCV_WAREH_ID through its column map.
      srcDs.getRecord(0).getField("VENDEE_ID").setNumber(destUnitId);
      srcDs.getRecord(0).getField("VENDER_ID").setNumber(destVenderId);
      srcDs.getRecord(0).getField("VDR_WAREH_ID").setNumber(destVdrWarehId);
      srcDs.getRecord(0).getField("VDE_WAREH_ID").setNumber(destVdeWarehId);
      // Example: SLC number "S0012" becomes destination order number "@S0012". destKey is set
      // before branching so that abolish and generate both see it.
      String destDocNum = new StringBuilder("@").append(docNum).toString();
      destKey.value = new Object[] { destUnitId, destDocNum };

      
      if (docAction.equals("A")) {
        if (!slcSync.abolish(srcKey, destKey.value, errMsg)) {
          throw new Exception(errMsg.value);
        }
      } else {
        // Any failure inside this block calls abolish to undo the remote order and the log row. It
        // then rethrows with only the original message, which the outer catch formats into errMsg.
        try {
          
          st
              .prepare("SELECT B.* "
                  + "FROM SLC A INNER JOIN PSC_DTL B ON (A.PSC_NUM = B.PSC_NUM) "
                  + "WHERE A.UNIT_ID = :UNIT_ID AND A.SLC_NUM = :SLC_NUM");
          st.setBigDecimal("UNIT_ID", uid);
          st.setString("SLC_NUM", docNum);
          RecordSet srcDtlDs = new RecordSet();
          RecordSetHelper.loadFromResultSet(st.executeQuery(), srcDtlDs);
          // Detail rows pass through ShareSync.parseMapProduct before generate copies them into
          // ORD_DTL.
          ShareSync.parseMapProduct(srcDtlDs);
          
          st
              .prepare("SELECT B.* "
                  + "FROM SLC A INNER JOIN PSC_BXI B ON (A.PSC_NUM = B.PSC_NUM) "
                  + "WHERE A.UNIT_ID = :UNIT_ID AND A.SLC_NUM = :SLC_NUM");
          st.setBigDecimal("UNIT_ID", uid);
          st.setString("SLC_NUM", docNum);
          RecordSet srcBxiDs = new RecordSet();
          RecordSetHelper.loadFromResultSet(st.executeQuery(), srcBxiDs);
          
          // data is passed as {header, detail, box} in the order generate indexes it.
          if (!slcSync.generate(srcKey,
              new RecordSet[] { srcDs, srcDtlDs, srcBxiDs }, destKey, errMsg)) {
            throw new Exception(errMsg.value);
          }
          
          // When the remote check fails, the rows generate inserted are deleted directly. ORD,
          // ORD_DTL and ORD_BXI are removed on the default data source, and the log row on the
          // session's default_data_source. Cleanup errors are only printed, and the check's
          // message is then thrown into the inner catch.
          if (!slcSync.execute(destKey.value, errMsg)) {
            try {
              NamedStatement delSt = new NamedStatement(DataMall
                  .getConnection(ShareSync.getDefaultDs()));
              NamedStatement crSt = new NamedStatement(DataMall
                  .getConnection(WaiterFactory.getSession().getOwner()
                      .getParameters().getProperty("default_data_source")));
              delSt.prepare("DELETE FROM ORD "
                  + "WHERE UNIT_ID = :UNIT_ID AND ORD_NUM = :ORD_NUM");
              delSt.setBigDecimal("UNIT_ID", destUnitId);
              delSt.setString("ORD_NUM", destDocNum);
              delSt.executeUpdate();
              delSt.prepare("DELETE FROM ORD_DTL "
                  + "WHERE UNIT_ID = :UNIT_ID AND ORD_NUM = :ORD_NUM");
              delSt.setBigDecimal("UNIT_ID", destUnitId);
              delSt.setString("ORD_NUM", destDocNum);
              delSt.executeUpdate();
              delSt.prepare("DELETE FROM ORD_BXI "
                  + "WHERE UNIT_ID = :UNIT_ID AND ORD_NUM = :ORD_NUM");
              delSt.setBigDecimal("UNIT_ID", destUnitId);
              delSt.setString("ORD_NUM", destDocNum);
              delSt.executeUpdate();
              delSt.close();
              crSt
                  .prepare("DELETE FROM INTF_DOC_SYN_LOG "
                      + "WHERE DATA_DICT = :DATA_DICT AND DATA_ID = :DATA_ID "
                      + "AND SRC_DOC_TYPE = :SRC_DOC_TYPE "
                      + "AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID "
                      + "AND SRC_DOC_NUM = :SRC_DOC_NUM");
              crSt.setString("DATA_DICT", "CI");
              crSt.setString("DATA_ID", ShareSync.getDataId());
              crSt.setString("SRC_DOC_TYPE", "SLC");
              crSt.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal) (((Object[]) srcKey)[0]));
              crSt.setString("SRC_DOC_NUM", (String) (((Object[]) srcKey)[1]));
              crSt.executeUpdate();
              crSt.close();
            } catch (Exception e) {
              e.printStackTrace();
            }
            throw new Exception(errMsg.value);
          }
        } catch (Throwable e) {
          // The result of abolish is ignored and it may overwrite errMsg, but the rethrown message
          // keeps the original cause.
          slcSync.abolish(srcKey, destKey.value, errMsg);
          throw new Exception(e.getMessage());
        }
      }

      
      // The task is deleted only after every step succeeded, so a failed document keeps its task
      // for a later pass.
      if (!SyncLog.deleteDocTask("SLC", srcKey, "CI", errMsg)) {
        throw new Exception(errMsg.value);
      }
      
      st.close();
      return true;
    } catch (Throwable e) {
      ExceptionFormat.format(e, errMsg);
      TxUnit.setRollback();
      // Besides errMsg, the failure is appended through ShareSync.regErrorLog to
      // log/SlcSyncError.log under the working directory.
      ShareSync.regErrorLog(e, new StringBuilder(String.valueOf(System.getProperty("user.dir")))
          .append("/log/SlcSyncError.log").toString());
      return false;
    }
  }

  /**
   * data must be RecordSet[] {header, detail, box}, and destKey.value must already hold
   * {destination unit id, destination order number}. All inserts share one statement on the
   * default data source connection.
   */
  @Override
  public boolean generate(Object srcKey, Object data,
      VariantHolder<Object> destKey, VariantHolder<String> errMsg)
      throws RemoteException {
    try {
      
      RecordSet srcDs = ((RecordSet[]) data)[0];
      RecordSet srcDtlDs = ((RecordSet[]) data)[1];
      RecordSet srcBxiDs = ((RecordSet[]) data)[2];
      BigDecimal destUnitId = (BigDecimal) (((Object[]) (destKey.value))[0]);
      String destDocNum = (String) (((Object[]) (destKey.value))[1]);
      NamedStatement st = new NamedStatement(TxUnit.getConnection(ShareSync
          .getDefaultDs()));

      
      // The header's ORD_TYPE is used as a personnel number. hdlrId stays null when ORD_TYPE is
      // empty or no SYS_PRSNL row matches, and HDLR_ID is then left unset.
      BigDecimal hdlrId = null;
      String ordKind = srcDs.getRecord(0).getField("ORD_TYPE").getString();
      if (ordKind != null && ordKind.length() > 0) {
        st.prepare("SELECT PRSNL_ID FROM SYS_PRSNL WHERE PRSNL_NUM = :PRSNL_NUM");
        st.setString("PRSNL_NUM", ordKind);
        ResultSet rs = st.executeQuery();
        if (rs.next()) {
          hdlrId = (rs.getBigDecimal("PRSNL_ID"));
        }
        rs.close();
      }

      
      // WHERE 1 = 2 returns no rows; the query only loads ORD's column format for setParameters.
      st.prepare("SELECT * FROM ORD WHERE 1 = 2");
      RecordSet destDs = new RecordSet();
      RecordSetHelper.loadFromResultSet(st.executeQuery(), destDs);
      // Keys are destination ORD columns and values are the source columns copied into them, so
      // EXP_DATE is filled from EXPD_DATE.
      HashMap<String, String> map = new HashMap<String, String>();
      
      map.put("ADM_WAREH_ID", "VDR_WAREH_ID");
      map.put("RCV_WAREH_ID", "VDE_WAREH_ID");
      map.put("EXP_DATE", "EXPD_DATE");
      
      map.put("TTL_ORD_QTY", "TTL_QTY");
      map.put("TTL_ORD_VAL", "TTL_VAL");
      map.put("TTL_ORD_TAX", "TTL_TAX");
      map.put("TTL_ORD_MKV", "TTL_MKV");
      ShareSync.buildInsertSql(st, "ORD", new String[] {
          "TTL_DELIV_QTY",
          "TTL_DELIV_VAL",
          "TTL_DELIV_TAX",
          "TTL_DELIV_MKV",
          "TTL_DELIV_BOX",
          "TTL_RCV_QTY",
          "TTL_RCV_VAL",
          "TTL_RCV_TAX",
          "TTL_RCV_MKV",
          "TTL_RCV_BOX"});
      ShareSync.setParameters(st, srcDs.getRecord(0), null, null, true, null,
          destDs.getFormat(), map);
      
      // These values are set after setParameters, so they replace whatever was copied from the
      // source row for the same names.
      st.setBigDecimal("UNIT_ID", destUnitId);
      st.setString("ORD_NUM", destDocNum);
      st.setString("ORD_TYPE", "A");
      // ORD_PROP is "A" for spot documents and "D" otherwise, and OR_TYPE defaults to "N"; both
      // may be replaced by the PSC type mapping below.
      if (BoolStr.getBoolean(srcDs.getRecord(0).getField("IS_SPOT").getString())) {
        st.setString("ORD_PROP", "A");
      } else {
        st.setString("ORD_PROP", "D");
      }
      st.setString("OR_TYPE", "N");
      
      // A mapped value of the form "P+T" overrides both fields, so "B+R" gives ORD_PROP "B" and
      // OR_TYPE "R". A null value, or one that does not split into exactly two parts, keeps the
      // defaults.
      String docType = ShareSync.getPscDocType(srcDs.getRecord(0).getField("PSC_TYPE").getString());
      if (docType != null) {
        String[] ss = docType.split("\\+");
        if (ss.length == 2) {
          st.setString("ORD_PROP", ss[0]);
          st.setString("OR_TYPE", ss[1]);
        }
      }

      if (hdlrId != null) {
        st.setBigDecimal("HDLR_ID", hdlrId);
      }
      st.setBigDecimal("ADM_CNT", BigDecimal.ZERO);
      // RWD_ENABLED, OPR_ID and CHKR_ID are set only when their placeholder appears in the
      // generated SQL, which lets the insert work whether or not ORD has those columns.
      if (st.getSql().indexOf(":RWD_ENABLED") > 0) {
        st.setString("RWD_ENABLED", "F");
      }
      st.setString("EFFICIENT", "F");
      st.setString("PROGRESS", "PG");
      st.setString("SUSPENDED", "F");
      st.setString("CANCELLED", "F");
      st.setString("FORWARDED", "F");
      if (st.getSql().indexOf(":OPR_ID") > 0) {
        st.setBigDecimal("OPR_ID", ShareSync.getIntfUser());
      }
      if (st.getSql().indexOf(":CHKR_ID") > 0) {
        st.setBigDecimal("CHKR_ID", ShareSync.getIntfUser());
      }
      st.executeUpdate();

      
      // Detail rows are inserted only when present. Each row reuses the same prepared insert, with
      // MK_DISC_RATE forced to 1 and the destination key overriding the source.
      if (srcDtlDs.recordCount() > 0) {
        st.prepare("SELECT * FROM ORD_DTL WHERE 1 = 2");
        RecordSet destDtlDs = new RecordSet();
        RecordSetHelper.loadFromResultSet(st.executeQuery(), destDtlDs);
        
        map.clear();
        // The map is cleared first so header mappings do not leak into ORD_DTL. CR_RATE is filled
        // from RTNA_RATE and the ORD_* amounts from the source QTY, VAL, TAX and MKV.
        map.put("CR_RATE", "RTNA_RATE");
        
        map.put("ORD_QTY", "QTY");
        
        
        map.put("ORD_VAL", "VAL");
        
        map.put("ORD_TAX", "TAX");
        
        map.put("ORD_MKV", "MKV");
        ShareSync.buildInsertSql(st, "ORD_DTL", new String[] {
            "DELIV_QTY",
            "DELIV_VAL",
            "DELIV_TAX",
            "DELIV_MKV",
            "RCV_QTY",
            "RCV_VAL",
            "RCV_TAX",
            "RCV_MKV"});
        for (int i = 0; i < srcDtlDs.recordCount(); i++) {
          ShareSync.setParameters(st, srcDtlDs.getRecord(i), null, null, true,
              null, destDtlDs.getFormat(), map);
          st.setBigDecimal("UNIT_ID", destUnitId);
          st.setString("ORD_NUM", destDocNum);
          st.setBigDecimal("MK_DISC_RATE", BigDecimal.ONE);
          st.executeUpdate();
        }
      }

      
      // INS_NUM numbers box rows 1, 2, 3… in source order; the counter is pre-incremented, so the
      // first row gets 1.
      int insNum = 0;
      if (srcBxiDs.recordCount() > 0) {
        EgnStrUtilHome egnStrUtil = WaiterFactory
            .getWaiter(EgnStrUtilHome.class);
        st.prepare("SELECT * FROM ORD_BXI WHERE 1 = 2");
        RecordSet destBxiDs = new RecordSet();
        RecordSetHelper.loadFromResultSet(st.executeQuery(), destBxiDs);
        
        map.clear();
        
        map.put("EIGEN_STR", "EGN_STR");
        
        map.put("ORD_QTY", "BOX");
        ShareSync.buildInsertSql(st, "ORD_BXI", new String[] {
            "DELIV_QTY",
            "RCV_QTY"});
        for (int i = 0; i < srcBxiDs.recordCount(); i++) {
          ShareSync.setParameters(st, srcBxiDs.getRecord(i), null, null, true,
              null, destBxiDs.getFormat(), map);
          st.setBigDecimal("UNIT_ID", destUnitId);
          st.setString("ORD_NUM", destDocNum);
          st.setBigDecimal("INS_NUM", new BigDecimal(++insNum));
          
          // A box row with a null SAT_ID is stored with Global.GLOBAL_ID instead.
          if (srcBxiDs.getRecord(i).getField("SAT_ID").isNull()) {
            st.setBigDecimal("SAT_ID", Global.GLOBAL_ID);
          }
          st.executeUpdate();
          // Each box row's EGN_STR is registered with EgnStrUtilHome after its insert succeeds.
          egnStrUtil.register(srcBxiDs.getRecord(i).getField("EGN_STR").getString());
        }
      }
      
      SyncLogHome syncLog = WaiterFactory
          .getWaiter(SyncLogHome.class);
      // The log entry links source type "SLC" and srcKey to destination type "AOR" and destKey. A
      // failure throws, so all the inserts above are marked for rollback.
      if (!syncLog.regDocLog("SLC", srcKey, "AOR", destKey.value, "CI", errMsg)) {
        throw new Exception(errMsg.value);
      }
      st.close();
      return true;
    } catch (Throwable e) {
      ExceptionFormat.format(e, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * data.value must already be a RecordSet; it is filled with pending, non-suspended SLC tasks
   * ordered by REG_TIME, with columns DOC_UNIT_ID, DOC_NUM, DOC_ACTION and DATA_ID. Unlike the
   * other methods, a failure here does not mark rollback.
   */
  @Override
  public boolean syncList(VariantHolder<Object> data, VariantHolder<String> errMsg)
      throws RemoteException {
    try {
      RecordSet listRs = (RecordSet) data.value;
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      // With data-id mapping enabled, DATA_ID comes from the UNIT row matching the PSC vender and
      // vendor warehouse. The inner joins drop tasks that have no such SLC, PSC or UNIT row.
      if (ShareSync.enableDataIdMap()) {
        st
            .prepare("SELECT A.DOC_UNIT_ID, A.DOC_NUM, A.DOC_ACTION, D.DATA_ID "
                + "FROM (((INTF_DOC_SYN_TASK A INNER JOIN SLC B ON (A.DOC_UNIT_ID = B.UNIT_ID AND A.DOC_NUM = B.SLC_NUM)) "
                + "INNER JOIN PSC C ON (B.PSC_NUM = C.PSC_NUM)) "
                + "INNER JOIN UNIT D ON (C.VENDER_ID = D.N_UNIT_ID AND C.VDR_WAREH_ID = D.N_SHOP_ID)) "
                + "WHERE A.DOC_TYPE = :DOC_TYPE AND A.SUSPENDED = :SUSPENDED "
                + "ORDER BY A.REG_TIME");
        st.setString("DOC_TYPE", "SLC");
        st.setString("SUSPENDED", "F");
        RecordSetHelper.loadFromResultSet(st.executeQuery(), listRs);
        st.close();
      } else {
        // Without mapping, DATA_ID is first filled from DOC_NUM only to create the column; the
        // loop below replaces it or removes the row.
        st
            .prepare("SELECT DOC_UNIT_ID, DOC_NUM, DOC_ACTION, DOC_NUM AS DATA_ID "
                + "FROM INTF_DOC_SYN_TASK "
                + "WHERE DOC_TYPE = :DOC_TYPE AND SUSPENDED = :SUSPENDED "
                + "ORDER BY REG_TIME");
        st.setString("DOC_TYPE", "SLC");
        st.setString("SUSPENDED", "F");
        RecordSetHelper.loadFromResultSet(st.executeQuery(), listRs);
        if (listRs != null && listRs.recordCount() > 0) {
          // Walk backwards so deleting a record keeps the remaining indices valid
          for (int i = listRs.recordCount() - 1; i >= 0; i--) {
            String dataId = null;
            // Only the first joined detail row is read. Its brand DESCRIPTION is preferred and
            // BRAND_ID is used when the description is null or blank, so a task whose SLC has no
            // detail row gets no data id.
            st
                .prepare("{TOP = 1}SELECT A.UNIT_ID, A.SLC_NUM, F.BRAND_ID, F.DESCRIPTION "
                    + "FROM (((((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) "
                    + "INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)) "
                    + "LEFT OUTER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) "
                    + "LEFT OUTER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) "
                    + "LEFT OUTER JOIN BRAND F ON (E.BRAND_ID = F.BRAND_ID)) "
                    + "WHERE A.UNIT_ID = :DOC_UNIT_ID AND A.SLC_NUM = :DOC_NUM");
            st.setBigDecimal("DOC_UNIT_ID", listRs.getRecord(i).getField(
                "DOC_UNIT_ID").getNumber());
            st.setString("DOC_NUM", listRs.getRecord(i).getField("DOC_NUM")
                .getString());
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
              dataId = rs.getString("DESCRIPTION");
              if (dataId == null || dataId.trim().length() == 0) {
                dataId = rs.getString("BRAND_ID");
              }
            }
            rs.close();
            // Tasks with no usable data id are removed from the list rather than reported as
            // errors.
            if (dataId == null || dataId.length() == 0) {
              listRs.delete(i);
            } else {
              listRs.getRecord(i).getField("DATA_ID").setString(dataId);
            }
          }
          // post is called once after the loop to apply the deletions and DATA_ID changes made on
          // listRs.
          listRs.post();
        }
        st.close();
      }
    } catch (Throwable e) {
      ExceptionFormat.format(e, errMsg);
      return false;
    }
    return true;
  }
}
