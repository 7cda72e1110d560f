package com.jalratro.crosslink.logistics.moving.waiter;

import com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingApplicationHome;
import com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingNoteHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.logistics.types.StockForm;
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
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class GoodsMovingNoteWaiter implements GoodsMovingNoteHome {

  private static final String GMN_WAREH_LOC_SELECT = "SELECT "
      + "F.UNIT_ID, F.GMN_NUM, F.WAREH_ID, G.LOC_ID, G.LOC_NUM, G.LOC_NAME "
      + "FROM (GMN F LEFT OUTER JOIN WAREH_LOC G ON (F.WAREH_ID=G.WAREH_ID)) ";

  public boolean resume(final Object msg,
      final VariantHolder<Object> resultHolder,
      final VariantHolder<String> errorHolder)
      throws RemoteException {
    try{

      // Process parameters
      BigDecimal unit_id = (BigDecimal)((Object[])msg)[0];
      String gmn_num = (String)((Object[])msg)[1];

      // verify status
      NamedStatement statement =
          new NamedStatement(TxUnit.getConnection());
      // The conditional UPDATE is both the status check and the state change: it matches only a
      // suspended, uncancelled note, so zero rows means the note is not in a resumable state (or
      // does not exist), and concurrent resumes cannot both succeed.
      statement.prepare("UPDATE GMN SET SUSPENDED = :NEW_SUSPENDED "
          + "WHERE UNIT_ID = :UNIT_ID AND GMN_NUM = :GMN_NUM "
          + "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("UNIT_ID", unit_id);
      statement.setString("GMN_NUM", gmn_num);
      statement.setString("SUSPENDED", "T");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_SUSPENDED", "F");
      if (statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"), DataModel.getDefault().
            getCaption("GMN"), gmn_num));
      }

      // get wareh_id
      String sql = "SELECT WAREH_ID FROM GMN "
          + "WHERE UNIT_ID = :UNIT_ID AND GMN_NUM = :GMN_NUM";
      statement.prepare(sql);
      statement.setBigDecimal("UNIT_ID", unit_id);
      statement.setString("GMN_NUM", gmn_num);
      ResultSet rs = statement.executeQuery();
      // The row is expected to exist because the UPDATE above just matched it; next() is not
      // checked.
      rs.next();
      BigDecimal wareh_id = rs.getBigDecimal("WAREH_ID");
      statement.close();

      // authorize
      SysUserPaHome authorizer = (SysUserPaHome)WaiterFactory.getWaiter(
          SysUserPaHome.class);
      // Authorization runs after the status UPDATE because it needs the warehouse id from the
      // note; a refusal throws and the catch block rolls the UPDATE back.
      if (!authorizer.validate(null, "GOODS_MOVING_NOTE_RESUME",
          wareh_id, errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      // audit
      Object owner_code = WaiterFactory.getSession().getContext().
          getTopic("OWNER_CODE");
      Object[] auditParams = new Object[] {owner_code, gmn_num};
      SysAuditHome auditor = (SysAuditHome)WaiterFactory.getWaiter(
          SysAuditHome.class);
      auditor.audit(unit_id, "GOODS_MOVING_NOTE_RESUME", auditParams);

      // With no result holder the caller wants only success; otherwise the updated note is
      // reloaded through the factory-obtained waiter.
      return resultHolder == null ? true :
          ((GoodsMovingNoteHome)WaiterFactory.getWaiter(
          GoodsMovingNoteHome.class)).get(msg, resultHolder, errorHolder);

    } catch(Exception ex){
      // Every failure, including authorization and state errors, is reported through errorHolder
      // and marks the transaction for rollback instead of propagating.
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }

  }

  public boolean abolish(Object msg, VariantHolder<Object> resultHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {

      // Process parameters
      BigDecimal unit_id = (BigDecimal)((Object[])msg)[0];
      String gmn_num = (String)((Object[])msg)[1];

      // verify status
      NamedStatement statement =
          new NamedStatement(TxUnit.getConnection());
      // Abolishing is allowed only while progress is PG or CN and the note is neither suspended
      // nor cancelled; the UPDATE flips CANCELLED in the same statement, so a zero count rejects
      // every other state.
      statement.prepare("UPDATE GMN SET CANCELLED = :NEW_CANCELLED "
          + "WHERE UNIT_ID = :UNIT_ID AND GMN_NUM = :GMN_NUM "
          + "AND PROGRESS IN (:PROG_1, :PROG_2) "
          + "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("UNIT_ID", unit_id);
      statement.setString("GMN_NUM", gmn_num);
      statement.setString("PROG_1", "PG");
      statement.setString("PROG_2", "CN");
      statement.setString("SUSPENDED", "F");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_CANCELLED", "T");
      if (statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel.getDefault().
            getCaption("GMN"), gmn_num));
      }

      // get gma_num and wareh_id
      statement.prepare("SELECT GMA_NUM, WAREH_ID FROM GMN "
          + "WHERE UNIT_ID = :UNIT_ID AND GMN_NUM = :GMN_NUM");
      statement.setBigDecimal("UNIT_ID", unit_id);
      statement.setString("GMN_NUM", gmn_num);
      ResultSet rs = statement.executeQuery();
      rs.next();
      String gma_num = rs.getString("GMA_NUM");
      BigDecimal wareh_id = rs.getBigDecimal("WAREH_ID");
      statement.close();

      // authorize
      SysUserPaHome authorizer = (SysUserPaHome)WaiterFactory.getWaiter(
          SysUserPaHome.class);
      if (!authorizer.validate(null, "GOODS_MOVING_NOTE_ABOLISH",
          wareh_id, errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      // reuse
      if (gma_num != null) {
        // A note created from a moving application hands that application back for reuse; notes
        // with no GMA_NUM skip this step.
        Object[] reuseParams = new Object[] {unit_id, gma_num};
        // A failed reuse throws, so the whole abolish, including the CANCELLED flag set above, is
        // rolled back in the catch block.
        if (!((GoodsMovingApplicationHome) WaiterFactory.getWaiter(
            GoodsMovingApplicationHome.class)).reuse(reuseParams, errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }

      // audit
      Object owner_code = WaiterFactory.getSession().getContext().
          getTopic("OWNER_CODE");
      Object[] auditParams = new Object[] {owner_code, gmn_num};
      SysAuditHome auditor = (SysAuditHome)WaiterFactory.getWaiter(
          SysAuditHome.class);
      auditor.audit(unit_id, "GOODS_MOVING_NOTE_ABOLISH", auditParams);

      return resultHolder == null ? true :
          ((GoodsMovingNoteHome)WaiterFactory.getWaiter(
          GoodsMovingNoteHome.class)).get(msg, resultHolder, errorHolder);


    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }


   }

  /**
   * LIMITS_TYPE "UP" releases goods; any other value, including a lower-limit type, allocates. A
   * missing LIMITS_TYPE causes a NullPointerException, which is reported as an error.
   */
  public boolean generateByLimits(BigDecimal unit_id,
        HashMap<String, Object> msgHashMap, VariantHolder<String> errorHolder)
        throws RemoteException{
    try {
      String limits_type = (String)msgHashMap.get("LIMITS_TYPE");
      if (limits_type.equals("UP")) {
        releaseGoodsMoving(unit_id, msgHashMap, errorHolder);
      }
      else {
        allocateGoodsMoving(unit_id, msgHashMap, errorHolder);
      }
      return true;
    }catch(Exception ex){
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Generation from an application requires the application's warehouse to have location
   * management enabled; inbound direction "I" allocates, every other direction releases.
   */
  public boolean generateByGma(BigDecimal unit_id, String user_lang,
      HashMap<String, Object> msgHashMap, VariantHolder<String> errorHolder)
      throws RemoteException{
    try {
      String gma_num = (String)msgHashMap.get("GMA_NUM");

      // Get mv_dir from table gma.
      NamedStatement statement =
          new NamedStatement(TxUnit.getConnection());
      String sql = "SELECT A.MV_DIR,A.FROM_STK_FORM,A.TO_STK_FORM, " +
                   "A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, "
                   + "B.LOC_ADOPTED " +
                   "FROM ((GMA A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) " +
                   "INNER JOIN SYS_UNIT_OWNER C ON (B.WAREH_ID = C.UNIT_ID)) " +
                   "WHERE A.UNIT_ID = :UNIT_ID " +
                   "AND A.GMA_NUM = :GMA_NUM " +
                   "AND C.OWNER_ID = :OWNER_ID";
      statement.prepare(sql);
      statement.setBigDecimal("UNIT_ID", unit_id);
      statement.setString("GMA_NUM", gma_num);
      // The owner id is bound to the same unit id, so the warehouse number comes from the owner
      // record of the calling unit.
      statement.setBigDecimal("OWNER_ID", unit_id);
      ResultSet rs = statement.executeQuery();
      // An unmatched application leaves the result set without a row, and reading from it fails;
      // that error surfaces through errorHolder.
      rs.next();
      String mv_dir = rs.getString("MV_DIR");
      boolean loc_adopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));
      String wareh_num = rs.getString("WAREH_NUM");
      rs.close();

      // Location-based generation is meaningful only for warehouses that adopt locations, so
      // others are rejected before anything is written.
      if (!loc_adopted) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_OBJECT_MUST_ENABLE_ATTRIBUTE"), DataModel.getDefault().getCaption("WAREH"), wareh_num,
            DataModel.getDefault().getCaption("WAREH.LOC_ADOPTED")));
      }

      if (mv_dir.equals("I")) {
        allocateGoodsMoving(unit_id, msgHashMap, errorHolder);
      } else {
        releaseGoodsMoving(unit_id, msgHashMap, errorHolder);
      }
      return true;
    }catch(Exception ex){
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Registers pending location movements for a note: quantities leave the source locations ("CM")
   * and enter the target locations ("EP"). The stock form of the allocation decides which table
   * and which stock waiter are used.
   */
  private void registerLocations(Object msg) throws Exception {
    // Process parameters
    BigDecimal unit_id = (BigDecimal)((Object[])msg)[0];
    // The second element is the note number, used as GMN_NUM in every query below.
    String storage_num = (String)((Object[])msg)[1];

    NamedStatement statement = new NamedStatement(TxUnit.getConnection());
    String sql = "SELECT A.ALLOC_STK_FORM, B.WAREH_ID, "
        + "C.UNIT_NUM AS WAREH_NUM, B.LOC_ADOPTED "
        + "FROM ((GMN A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) "
        + "INNER JOIN SYS_UNIT_OWNER C ON (B.WAREH_ID = C.UNIT_ID)) "
        + "WHERE A.UNIT_ID = :UNIT_ID "
        + "AND A.GMN_NUM = :GMN_NUM "
        + "AND C.OWNER_ID = :OWNER_ID";
    statement.prepare(sql);
    statement.setBigDecimal("UNIT_ID", unit_id);
    statement.setString("GMN_NUM", storage_num);
    statement.setBigDecimal("OWNER_ID", unit_id);
    ResultSet rs = statement.executeQuery();
    rs.next();
    BigDecimal wareh_id = rs.getBigDecimal("WAREH_ID");
    String wareh_num = rs.getString("WAREH_NUM");
    String stkFormId = rs.getString("ALLOC_STK_FORM");
    boolean loc_adopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));
    rs.close();

    // Location registration is refused for warehouses without location management.
    if (!loc_adopted) {
      // 仓库%1啟用了库位管理时分配库位才有效
      throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
          "MSG_OBJECT_MUST_ENABLE_ATTRIBUTE"), DataModel.getDefault().getCaption("WAREH"), wareh_num,
          DataModel.getDefault().getCaption("WAREH.LOC_ADOPTED")));
    }

    RecordSet fromRecordSet = new RecordSet();
    RecordSet toRecordSet = new RecordSet();
    // Shared by both registration calls; each failure throws immediately, so a stale message from
    // the first call is never read after a later success.
    VariantHolder errorHolder = new VariantHolder();

    // Boxed forms, both assorted and bulk, are tracked by box code, with quantity counted in
    // boxes.
    if(stkFormId.equals(StockForm.ASSORTED_BOXED)
       || stkFormId.equals(StockForm.BULK_BOXED)) {
      // The from and to queries differ only in which location column is aliased to LOC_ID, so both
      // record sets share one layout for the stock waiter.
      sql = "SELECT BOX_CODE, FROM_LOC_ID AS LOC_ID, ALLOC_BOX AS QTY "
          + "FROM GMN_BOX "
          + "WHERE UNIT_ID = :UNIT_ID AND GMN_NUM = :GMN_NUM";
      statement.prepare(sql);
      statement.setBigDecimal("UNIT_ID", unit_id);
      statement.setString("GMN_NUM", storage_num);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), fromRecordSet);

      sql = "SELECT BOX_CODE, TO_LOC_ID AS LOC_ID, ALLOC_BOX AS QTY "
          + "FROM GMN_BOX "
          + "WHERE UNIT_ID = :UNIT_ID AND GMN_NUM = :GMN_NUM";
      statement.prepare(sql);
      statement.setBigDecimal("UNIT_ID", unit_id);
      statement.setString("GMN_NUM", storage_num);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), toRecordSet);

      BoxedStockHome boxedStockHome = (BoxedStockHome) WaiterFactory.
          getWaiter(BoxedStockHome.class);

      // The source side is registered before the target side; if the target registration fails,
      // the exception leaves the caller to roll back both.
      if (!boxedStockHome.registerLocationPending(wareh_id,
          "CM", "GMN", unit_id, storage_num, fromRecordSet, false, errorHolder)) {
        throw new Exception((String) errorHolder.value);
      }

      if (!boxedStockHome.registerLocationPending(wareh_id,
          "EP", "GMN", unit_id, storage_num, toRecordSet, false, errorHolder)) {
        throw new Exception((String) errorHolder.value);
      }

    } else if(stkFormId.equals(StockForm.ASSORTED)) {
      sql = "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, "
          + "MIN(A.SAT_ID) AS SAT_ID, MIN(A.UNIT_QTY) AS UNIT_QTY, "
          + "A.FROM_LOC_ID AS LOC_ID, SUM(A.ALLOC_BOX) AS QTY "
          + "FROM GMN_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) "
          + "WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM "
          + "GROUP BY A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, "
          + "A.FROM_LOC_ID ";
      statement.prepare(sql);
      statement.setBigDecimal("UNIT_ID", unit_id);
      statement.setString("GMN_NUM", storage_num);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), fromRecordSet);

      sql = "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, "
          + "MIN(A.SAT_ID) AS SAT_ID, MIN(A.UNIT_QTY) AS UNIT_QTY, "
          + "A.TO_LOC_ID AS LOC_ID, SUM(A.ALLOC_BOX) AS QTY "
          + "FROM GMN_BXI A INNER JOIN PROD_CLS B ON"
          + "(A.PROD_CLS_ID = B.PROD_CLS_ID) "
          + "WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM "
          + "GROUP BY A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, "
          + "A.TO_LOC_ID";
      statement.prepare(sql);
      statement.setBigDecimal("UNIT_ID", unit_id);
      statement.setString("GMN_NUM", storage_num);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), toRecordSet);

      AssortedStockHome assortedStockHome = (AssortedStockHome) WaiterFactory.
          getWaiter(AssortedStockHome.class);

      if(!assortedStockHome.registerLocationPending(wareh_id,
          "CM", "GMN", unit_id, storage_num, fromRecordSet, false, errorHolder)){
        throw new Exception((String) errorHolder.value);
      }

      if(!assortedStockHome.registerLocationPending(wareh_id,
          "EP", "GMN", unit_id, storage_num, toRecordSet, false, errorHolder)){
        throw new Exception((String) errorHolder.value);
      }

    } else {
      // Every other stock form is handled per product and location, summing allocated quantities,
      // so several detail lines for one product at one location become a single row.
      sql = "SELECT A.PROD_ID, C.STK_ADOPTED, A.FROM_LOC_ID AS LOC_ID, SUM(A.ALLOC_QTY) AS QTY "
          + "FROM ((GMN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
          + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
          + "WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM "
          + "GROUP BY A.PROD_ID, C.STK_ADOPTED, A.FROM_LOC_ID";
      statement.prepare(sql);
      statement.setBigDecimal("UNIT_ID", unit_id);
      statement.setString("GMN_NUM", storage_num);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), fromRecordSet);

      sql = "SELECT A.PROD_ID, C.STK_ADOPTED, A.TO_LOC_ID AS LOC_ID, SUM(A.ALLOC_QTY) AS QTY "
          + "FROM ((GMN_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) "
          + "INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) "
          + "WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM "
          + "GROUP BY A.PROD_ID, C.STK_ADOPTED, A.TO_LOC_ID";
      statement.prepare(sql);
      statement.setBigDecimal("UNIT_ID", unit_id);
      statement.setString("GMN_NUM", storage_num);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), toRecordSet);

      // A false from any stock waiter carries its message in errorHolder, which is rethrown so the
      // caller's rollback covers all registrations made so far.
      StockHome stockHome = (StockHome) WaiterFactory.
          getWaiter(StockHome.class);

      if(!stockHome.registerLocationPending(wareh_id, "CM",
          "GMN", unit_id, storage_num, fromRecordSet, false, errorHolder)){
        throw new Exception((String) errorHolder.value);
      }

      if(!stockHome.registerLocationPending(wareh_id, "EP",
          "GMN", unit_id, storage_num, toRecordSet, false, errorHolder)){
        throw new Exception((String) errorHolder.value);
      }

    }

  }

}
