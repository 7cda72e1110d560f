/*
 * Books units of a product against the detail rows (STB_DOC_DTL) of a staging record for a
 * scattered-order workflow. allocate finds detail rows whose collection bin is in the staging
 * record's collection area and still has spare quantity, and in the non-optimal mode books one
 * unit at once. collect books one unit into a bin the caller names. Both methods first read the
 * optimal-allocation and UID flags for the staging record through the same three-table join, and
 * both may add to a per-UID count in STB_DOC_UID. Any failure fills the error holder, flags the
 * transaction for rollback and returns false instead of throwing.
 */
package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.CollectionRegisterHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Each call works on the connection from TxUnit.getConnection and does not commit; on failure it
 * calls TxUnit.setRollback instead of undoing its own statements.
 */
public class CollectionRegisterWaiter implements CollectionRegisterHome {
  /**
   * Holds the localized error texts, loaded once from the Res bundle in this class's package.
   */
  private static final ResourceBundle messageBundle = ResourceBundle.getBundle(
      CollectionRegisterWaiter.class.getPackage().getName() + ".Res");


  /**
   * Returns true when candidate rows were found and, in the non-optimal mode, one unit was booked.
   * conf must be a HashMap holding a String under AUTO_EXEC and an Integer under MAX_CHC, or the
   * cast or unboxing throws and the call returns false. The rows found are loaded into the first
   * RecordSet of srcStbDocDtls.
   */
  public boolean allocate(BigDecimal stbUnitId, String stbNum, BigDecimal prodId,
              String prodUid,  Object conf ,
              VariantHolder<Object> srcStbDocDtls,
              VariantHolder<String> error) {

    try {
      // Any exception from this feature check is handled like the other failures: the error is
      // filled, rollback is flagged and false is returned.
      AttributeJudger.checkEnabled("LOGISTICS.SCATTERED-ORDER");
      
      // A holder with no value gets a one-element array holding an empty transient record set, so
      // element 0 can be filled below and read back by the caller.
      if (srcStbDocDtls != null) {
        if (srcStbDocDtls.value == null) {
          srcStbDocDtls.value = new RecordSet[] {new TransientRecordSet()};
        }
      }

      // Only element 0 of the holder's array is used.
      RecordSet srcStbDocDtlRds = (srcStbDocDtls != null)
          ? ( (RecordSet[]) srcStbDocDtls.value)[0] : null;

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Inner joins mean a staging record without a matching collection area or warehouse yields
      // no row, and so the no-bin error.
      stmt.prepare("SELECT A.CLN_AREA_ID, B.OPT_ALLOC, C.UID_ADOPTED FROM ((STB A INNER JOIN CLN_AREA B ON (A.CLN_AREA_ID = B.CLN_AREA_ID)) INNER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");
      stmt.setBigDecimal("UNIT_ID", stbUnitId);
      stmt.setString("STB_NUM", stbNum);
      ResultSet rs = stmt.executeQuery();
      BigDecimal clnAreaId = null;
      boolean optAlloc = false;
      boolean uidAdopted = false;
      if (rs.next()) {
        clnAreaId = rs.getBigDecimal("CLN_AREA_ID");
        uidAdopted = BoolStr.getBoolean(rs.getString("UID_ADOPTED"));
        optAlloc = BoolStr.getBoolean(rs.getString("OPT_ALLOC"));
      }
      else {
        throw new RemoteException(messageBundle.getString("MSG_NO_COLLECTION_BIN_ALLOCATED"));
      }
      rs.close();

      // MAX_CHC caps how many candidate rows the optimal mode loads. AUTO_EXEC decides, in the
      // other mode, whether the unit counts as collected or as pre-allocated.
      HashMap map=(HashMap)conf;
      String autoExec=(String)map.get("AUTO_EXEC");
      int MAX_CHC=((Integer)map.get("MAX_CHC")).intValue();
      
     boolean autoExecFlag=BoolStr.getBoolean(autoExec);


       // Optimal mode only lists candidates and writes nothing to STB_DOC_DTL or STB_DOC_UID here.
       // In this mode, collect is the method that increments CLT_QTY.
       if (optAlloc) {
        //启用最优配对时，最多取 MAX_CHC 个候选集货箱

         int topNumElement=MAX_CHC;
            // A detail row qualifies only while EXPD_QTY exceeds PG_QTY (null counted as 0) plus
            // CLT_QTY. For example, EXPD_QTY 5, PG_QTY null and CLT_QTY 4 still qualifies, with
            // one unit left.
            stmt.prepare("{TOP=" + topNumElement + "}" +
              "SELECT A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, A.PROD_ID, " +
              "B.CLN_BIN_ID, B.CLN_BIN_NUM, B.CLN_BIN_NAME, A.QTY, A.PG_QTY, A.CLT_QTY, A.RCK_QTY " +
              "FROM (STB_DOC_DTL A INNER JOIN CLN_BIN B " +
              "ON (A.SRC_DOC_TYPE = B.TASK_DOC_TYPE AND A.SRC_DOC_UNIT_ID = B.TASK_DOC_UNIT_ID " +
              "AND A.SRC_DOC_NUM = B.TASK_DOC_NUM)) " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND " +
              "A.PROD_ID = :PROD_ID AND B.CLN_AREA_ID = :CLN_AREA_ID AND " +
              "A.EXPD_QTY > $IIF$(A.PG_QTY IS NULL, 0, A.PG_QTY) + A.CLT_QTY");
              
  
        stmt.setBigDecimal("UNIT_ID", stbUnitId);
        stmt.setString("STB_NUM", stbNum);
        stmt.setBigDecimal("PROD_ID", prodId);
        stmt.setBigDecimal("CLN_AREA_ID", clnAreaId);
  
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), srcStbDocDtlRds);
  
        // Having no candidate with spare quantity is reported with the same message as a missing
        // staging record.
        if (srcStbDocDtlRds.recordCount() <= 0) {
          throw new RemoteException(messageBundle.getString("MSG_NO_COLLECTION_BIN_ALLOCATED"));
        }
  

       }else{
      //最优方式false的状态下启用单次集货锁定
        stmt.prepare("{TOP=" + 1 + "}" +
          "SELECT A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, A.PROD_ID, " +
          "B.CLN_BIN_ID, B.CLN_BIN_NUM, B.CLN_BIN_NAME, A.QTY, A.PG_QTY, A.CLT_QTY, A.RCK_QTY " +
          "FROM (STB_DOC_DTL A INNER JOIN CLN_BIN B " +
          "ON (A.SRC_DOC_TYPE = B.TASK_DOC_TYPE AND A.SRC_DOC_UNIT_ID = B.TASK_DOC_UNIT_ID " +
          "AND A.SRC_DOC_NUM = B.TASK_DOC_NUM)) " +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND " +
          "A.PROD_ID = :PROD_ID AND B.CLN_AREA_ID = :CLN_AREA_ID AND " +
          "A.EXPD_QTY > $IIF$(A.PG_QTY IS NULL, 0, A.PG_QTY) + A.CLT_QTY");

      // Only one qualifying row is fetched. The query has no ORDER BY, so the database decides
      // which row that is.
      stmt.setBigDecimal("UNIT_ID", stbUnitId);
      stmt.setString("STB_NUM", stbNum);
      stmt.setBigDecimal("PROD_ID", prodId);
      stmt.setBigDecimal("CLN_AREA_ID", clnAreaId);

      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), srcStbDocDtlRds);

      if (srcStbDocDtlRds.recordCount() <= 0) {
        throw new RemoteException(messageBundle.getString("MSG_NO_COLLECTION_BIN_ALLOCATED"));
      }

      // The WHERE clause repeats the capacity test when the update runs, so a row filled by
      // another transaction since the SELECT is left unchanged. Example: EXPD_QTY 5, PG_QTY 3 and
      // CLT_QTY 1 give 3+1+1 = 5, which passes; with CLT_QTY 2 the sum would be 6 and the update
      // would change nothing.
      if (!optAlloc) {
        //自动执行时集货数累加，否则预配数累加
        stmt.prepare(new StringBuilder()
            .append("UPDATE STB_DOC_DTL SET ")
            .append(autoExecFlag ? "CLT_QTY = CLT_QTY+1 " : "PG_QTY = $IIF$(PG_QTY IS NULL, 0, PG_QTY)+1 ")
            .append("WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND PROD_ID = :PROD_ID ")
            .append("AND SRC_DOC_TYPE = :SRC_DOC_TYPE ")
            .append("AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM ")
            .append("AND EXPD_QTY >= ($IIF$(PG_QTY IS NULL, 0, PG_QTY) + CLT_QTY +1)")
            .toString());
        stmt.setBigDecimal("UNIT_ID", stbUnitId);
        stmt.setString("STB_NUM", stbNum);
        stmt.setBigDecimal("PROD_ID", prodId);
        // The source-document key comes from record 0, the row just loaded, so the update targets
        // the detail row that was selected.
        stmt.setString("SRC_DOC_TYPE",
                       srcStbDocDtlRds.getRecord(0).getField("SRC_DOC_TYPE").
                       getString());
        stmt.setBigDecimal("SRC_DOC_UNIT_ID",
                           srcStbDocDtlRds.getRecord(0).getField("SRC_DOC_UNIT_ID").
                           getNumber());
        stmt.setString("SRC_DOC_NUM",
                       srcStbDocDtlRds.getRecord(0).getField("SRC_DOC_NUM").
                       getString());

        //调用executeUpdate,返回值为0,没有任何数据被更新，
        //表示已超出EXPD_QTY，抛出异常
        if (stmt.executeUpdate() == 0) {
          throw new IllogicException(messageBundle.getString(
              "MSG_COLLECTION_BIN_ALLOCATION_CONFLICTED"));
        }
      }
      //采用UID且自动执行时，记录产品UID
      if (uidAdopted && !optAlloc&&autoExecFlag) {

        // Only a unit counted as collected (AUTO_EXEC on) gets its UID recorded here; collect
        // records UIDs in its own path. The match leaves out PROD_ID, so an existing row for the
        // same UID under this source document is incremented whatever its product.
        stmt.prepare("UPDATE STB_DOC_UID SET QTY =QTY+1 WHERE  UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM AND PROD_UID = :PROD_UID");
        stmt.setBigDecimal("UNIT_ID", stbUnitId);
        stmt.setString("STB_NUM", stbNum);
        stmt.setBigDecimal("SRC_DOC_UNIT_ID",
                           srcStbDocDtlRds.getRecord(0).getField("SRC_DOC_UNIT_ID").getNumber());
        stmt.setString("SRC_DOC_TYPE",
                       srcStbDocDtlRds.getRecord(0).getField("SRC_DOC_TYPE").getString());
        stmt.setString("SRC_DOC_NUM",
                       srcStbDocDtlRds.getRecord(0).getField("SRC_DOC_NUM").getString());
          stmt.setString("PROD_UID", prodUid);

           int updateResult=stmt.executeUpdate();

         // No row exists yet for this UID under the source document, so a new one is inserted
         // starting at QTY 1 and carrying PROD_ID.
         if (updateResult==0) {

        stmt.prepare("INSERT INTO STB_DOC_UID(UNIT_ID, STB_NUM, SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM, PROD_UID, PROD_ID, QTY) VALUES(" + ":UNIT_ID, :STB_NUM, :SRC_DOC_TYPE, :SRC_DOC_UNIT_ID, :SRC_DOC_NUM, :PROD_UID, :PROD_ID, :QTY)");
        stmt.setBigDecimal("UNIT_ID", stbUnitId);
        stmt.setString("STB_NUM", stbNum);
        stmt.setBigDecimal("SRC_DOC_UNIT_ID",
                           srcStbDocDtlRds.getRecord(0).getField("SRC_DOC_UNIT_ID").getNumber());
        stmt.setString("SRC_DOC_TYPE",
                       srcStbDocDtlRds.getRecord(0).getField("SRC_DOC_TYPE").getString());
        stmt.setString("SRC_DOC_NUM",
                       srcStbDocDtlRds.getRecord(0).getField("SRC_DOC_NUM").getString());
        stmt.setString("PROD_UID", prodUid);
        stmt.setBigDecimal("PROD_ID", prodId);
        stmt.setBigDecimal("QTY", BigDecimal.ONE);
         stmt.executeUpdate();
          }


      }

       }//else 未启用最优配对。
      stmt.close();
      return true;
    }
    catch (Exception ex) {
      // The exception is written as text into the error holder, and the transaction is flagged so
      // the writes made earlier in this call are rolled back with it.
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
    }

    return false;
  }

  /**
   * Books one unit of prodId into bin clnBinId by finding the STB_DOC_DTL row of the source
   * document that the bin is assigned to. Returns true on success; returns false with error filled
   * on any failure.
   */
  public boolean collect(BigDecimal stbUnitId, String stbNum, BigDecimal clnBinId, BigDecimal prodId,
                         String prodUid, VariantHolder<String> error) {
    try {
      AttributeJudger.checkEnabled("LOGISTICS.SCATTERED-ORDER");
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Only OPT_ALLOC and UID_ADOPTED are used from this row. The join is the same as in
      // allocate, so both methods see the same mode.
      stmt.prepare("SELECT B.CLN_AREA_NUM, B.OPT_ALLOC, C.UID_ADOPTED FROM ((STB A INNER JOIN CLN_AREA B ON (A.CLN_AREA_ID = B.CLN_AREA_ID)) INNER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");
      stmt.setBigDecimal("UNIT_ID", stbUnitId);
      stmt.setString("STB_NUM", stbNum);
      ResultSet rs = stmt.executeQuery();
      boolean optAlloc = false;
      boolean uidAdopted = false;
      if (rs.next()) {
        uidAdopted = BoolStr.getBoolean(rs.getString("UID_ADOPTED"));
        optAlloc = BoolStr.getBoolean(rs.getString("OPT_ALLOC"));
      }
      else {
        throw new RemoteException(messageBundle.getString("MSG_NO_COLLECTION_BIN_ALLOCATED"));
      }
      //获取集货箱参考信息
      String taskDocType="";
      BigDecimal taskDocUnitId=null;
      String taskDocNum="";

      // The bin's TASK_DOC_* fields give the source-document key of the detail row, matching
      // SRC_DOC_* = TASK_DOC_* as the join in allocate does.
      stmt.prepare("SELECT A.TASK_DOC_TYPE, A.TASK_DOC_UNIT_ID, A.TASK_DOC_NUM FROM CLN_BIN A  WHERE A.CLN_BIN_ID = :CLN_BIN_ID");
      stmt.setBigDecimal("CLN_BIN_ID",clnBinId);
      ResultSet  rsCB = stmt.executeQuery();

      // An unknown bin keeps the defaults. Since SRC_DOC_UNIT_ID = NULL is never true in SQL, the
      // update below then changes no row, and the call ends with the invalid-collect message.
      if (rsCB.next()) {
        taskDocType=rsCB.getString("TASK_DOC_TYPE");
        taskDocUnitId=rsCB.getBigDecimal("TASK_DOC_UNIT_ID");
        taskDocNum= rsCB.getString("TASK_DOC_NUM");
      }
      rsCB.close();
      String sql;

      // Non-optimal mode turns a pre-allocated unit into a collected one and needs PG_QTY >= 1.
      // For example, PG_QTY 2 and CLT_QTY 1 become 1 and 2, while a PG_QTY of 0 or null matches
      // nothing.
      if (!optAlloc) {
        sql="UPDATE STB_DOC_DTL SET PG_QTY = PG_QTY-1, CLT_QTY = CLT_QTY+1 WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND PROD_ID = :PROD_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM AND PG_QTY  >= 1";

      }else{

        // Optimal mode has no pre-allocation, so it counts straight into CLT_QTY while CLT_QTY+1
        // stays within EXPD_QTY, and PG_QTY plays no part. With EXPD_QTY 3, CLT_QTY may go from 2
        // to 3 but not beyond.
        sql="UPDATE STB_DOC_DTL SET CLT_QTY = CLT_QTY+1 WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND PROD_ID = :PROD_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM AND EXPD_QTY >=  CLT_QTY +1";

      }

stmt.prepare(sql);

 stmt.setBigDecimal("UNIT_ID", stbUnitId);
 stmt.setString("STB_NUM", stbNum);
 stmt.setBigDecimal("PROD_ID", prodId);
 stmt.setString("SRC_DOC_TYPE",taskDocType);
 stmt.setBigDecimal("SRC_DOC_UNIT_ID",taskDocUnitId);
 stmt.setString("SRC_DOC_NUM",taskDocNum);

 // Zero updated rows covers several cases alike: an unknown bin, no detail row for that product,
 // no pre-allocated unit, or a row already full.
 if (stmt.executeUpdate()==0) {
   throw new IllogicException(messageBundle.getString("MSG_INVALID_COLLECT_OPERATION"));
 }


      // Unlike allocate, this UID recording depends on a non-empty prodUid rather than on
      // AUTO_EXEC, and it runs in both modes.
      if (uidAdopted && prodUid!=null&&prodUid.length()>0) {
        //UID已采纳
        stmt.prepare("UPDATE STB_DOC_UID SET QTY =QTY+1 WHERE  " +
          "UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND " +
          "SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND " +
          "SRC_DOC_NUM = :SRC_DOC_NUM AND PROD_UID = :PROD_UID");
        stmt.setBigDecimal("UNIT_ID", stbUnitId);
        stmt.setString("STB_NUM", stbNum);
        stmt.setBigDecimal("SRC_DOC_UNIT_ID",taskDocUnitId);
        stmt.setString("SRC_DOC_TYPE",taskDocType);
        stmt.setString("SRC_DOC_NUM",taskDocNum);
        stmt.setString("PROD_UID", prodUid);
     // The insert runs only when the increment matched no STB_DOC_UID row. It carries PROD_ID,
     // which the update does not match on.
     int result = stmt.executeUpdate();
     if (result == 0) {
       stmt.prepare("INSERT INTO STB_DOC_UID(" +
                    "UNIT_ID, STB_NUM, SRC_DOC_TYPE, " +
                    "SRC_DOC_UNIT_ID, SRC_DOC_NUM, " +
                    "PROD_UID, PROD_ID, QTY"+
                    ") VALUES("  +
                    ":UNIT_ID, :STB_NUM, :SRC_DOC_TYPE, :SRC_DOC_UNIT_ID, :SRC_DOC_NUM, :PROD_UID, :PROD_ID, :QTY)");
       stmt.setBigDecimal("UNIT_ID", stbUnitId);
       stmt.setString("STB_NUM", stbNum);
       stmt.setString("SRC_DOC_TYPE", taskDocType);
       stmt.setBigDecimal("SRC_DOC_UNIT_ID",
                           taskDocUnitId);
       stmt.setString("SRC_DOC_NUM",
                      taskDocNum);
       stmt.setString("PROD_UID", prodUid);
       stmt.setBigDecimal("PROD_ID", prodId);
        stmt.setBigDecimal("QTY", BigDecimal.ONE);
       stmt.executeUpdate();
     }


      }
      stmt.close();
      return true;
    }
    catch (Exception ex) {
      // Failures end the same way as in allocate, so callers read the error holder instead of
      // catching an exception.
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
    }

    return false;
  }





}
