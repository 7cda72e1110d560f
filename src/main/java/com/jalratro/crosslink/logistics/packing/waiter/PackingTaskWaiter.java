/*
 * Builds packing notes from warehouse stock rows. For one warehouse, list loads the asset rows
 * where booked plus committed exceeds stock on hand, each with TASK_BOX fixed at 0; generate later
 * reads TASK_BOX as the box count. For each row it receives, generate creates a separate note
 * through PackingNoteHome. Each note has a header with warehouse, location, location code and
 * progress, a posting row copied from the task row, and detail rows for each matching product. The
 * three record sets and their delta sets are reused across rows and cleared after each add. Any
 * failure in generate calls TxUnit.setRollback and returns false with the message set.
 */
package com.jalratro.crosslink.logistics.packing.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.logistics.packing.homeintf.PackingNoteHome;
import com.jalratro.crosslink.logistics.packing.homeintf.PackingTaskHome;
import com.jalratro.crosslink.logistics.packing.types.PckProgress;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * 包装任务
 * 查询仓库资产档中占用数量(QTY_BKD+QTY_CMTD)大于实际存货(STK_ON_HAND)的在库品，可设定排序。
 * 根据任务列表产生包装单，传入的参数包括：仓库、库位、进度及任务列表中的资料。
 */
public class PackingTaskWaiter implements PackingTaskHome {
  /**
   * Inner select A keeps WAREH_ID so list can filter on A.WAREH_ID. It derives REQD_BOX as
   * QTY_BKD+QTY_CMTD and STK_BOX from STK_ON_HAND. :OWNER_ID appears only in the join to
   * SYS_UNIT_OWNER and is bound from the session in list.
   */
  private static final String TASK_LIST_QUERY = "SELECT A.PROD_CLS_ID, B.PROD_NAME, B.PROD_CLS_CODE, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.REQD_BOX, A.STK_BOX, A.TASK_BOX FROM ((((SELECT WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR,  SAT_ID, UNIT_QTY, (QTY_BKD+QTY_CMTD) AS REQD_BOX, STK_ON_HAND AS STK_BOX, 0 AS TASK_BOX FROM WAREH_AST) A LEFT OUTER JOIN PROD_CLS B ON (A.PROD_CLS_ID=B.PROD_CLS_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.WAREH_ID=C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.WAREH_ID=D.UNIT_ID AND D.OWNER_ID=:OWNER_ID))";



  public boolean generate(HashMap<String, Object> params, Object records,
      VariantHolder<String> message) throws RemoteException {
    /**
     * @各字段获值方式：
     *  @LOC_ID(库位ID)：从通传资料中获
     *  @LOC_ADOPTED(库位自编码):查询仓库档根据通传资料中WAREH_ID获
     *  @PROGRESS(进度): 从通传资料中获，若为空则默认为PG-待确认
     */
    try {
      // The cast needs a BigDecimal; any other type throws into the catch and generate returns
      // false.
      BigDecimal warehId = (BigDecimal) params.get("WAREH_ID");
      WarehouseHome warehouseHome
          = WaiterFactory.getWaiter(WarehouseHome.class);
      VariantHolder warehouseHolder = new VariantHolder();
      warehouseHolder.value = new TransientRecordSet();
      if(!warehouseHome.get(warehId, warehouseHolder, message)){
        throw new Exception(message.value);
      }
      // Only the first warehouse record is read; the code is fetched once and shared by every note
      // header.
      String locAdopted = ((RecordSet)warehouseHolder.value).getRecord(0).getField("LOC_ADOPTED").getString();

      BigDecimal locId = (BigDecimal) params.get("LOC_ID");
      String progress = (String) params.get("PROGRESS");
      progress = progress != null ? progress : PckProgress.PENDING;
      // Each record must carry the task-list columns PROD_CLS_ID, COLOR_ID, EDITION, SAT_ID,
      // EGN_STR, UNIT_QTY and TASK_BOX.
      RecordSet recordSet = (RecordSet) records;
      PackingNoteHome packingNoteHome
          = WaiterFactory.getWaiter(PackingNoteHome.class);

      VariantHolder structureHolder = new VariantHolder();
      // getStructure fills the three preset sets in the order header, detail, posting; the indexes
      // below rely on that order.
      structureHolder.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
      if(!packingNoteHome.getStructure(structureHolder, message)){
        throw new Exception(message.value);
      }

      /**
       * 包装单的档头、子档、子子档结构，及对应的增量资料
       */
      RecordSet packingNoteDataFile  = ((RecordSet[]) structureHolder.value)[0];
      RecordSet packingNoteDtlDataFile  = ((RecordSet[]) structureHolder.value)[1];
      RecordSet packingNotePostingDataFile  = ((RecordSet[]) structureHolder.value)[2];

      // Created once and reused; they are cleared after each add so every note carries only its
      // own rows.
      DeltaRecordSet packingNoteDeltaDataFile = new DeltaRecordSet();
      DeltaRecordSet packingNoteDtlDeltaDataFile = new DeltaRecordSet();
      DeltaRecordSet packingNotePostingDeltaDataFile = new DeltaRecordSet();

      /**
       * 按产品类别、色码、版别及EGN样式编码查询产品及其配码数量
       */
      NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
      // Prepared once outside the loop and rebound for each task row. The condition on B.EGN_STR
      // returns only products that have a matching EGN_TBL_DTL row.
      namedStatement.prepare("SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, B.QTY FROM " +
          "(PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) " +
          "WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR");

      // Scratch set for the product query; it is cleared before each load so products from the
      // previous task row do not remain.
      RecordSet clipFile =  new RecordSet();
      for (int i=0; i<recordSet.recordCount(); i++) {
        Record dtr = recordSet.getRecord(i);

        // One header per task row. All sets are cleared at the end of each pass, so each row
        // becomes its own note with identical header values.
        Record packingNoteDataRecord = packingNoteDataFile.append();

        /**
         * @各字段获值方式：
         *  @WAREH_ID(仓库ID)：从通传资料中获
         *  @LOC_ID(库位ID)：从通传资料中获
         *  @LOC_ADOPTED(库位自编码):查询仓库档根据通传资料中WAREH_ID获
         *  @PROGRESS(进度): 从通传资料中获，若为空则默认为PG-待确认
         */

        packingNoteDataRecord.getField("WAREH_ID").setNumber(warehId);
        packingNoteDataRecord.getField("LOC_ID").setNumber(locId);

        packingNoteDataRecord.getField("LOC_ADOPTED").setString(locAdopted);
        packingNoteDataRecord.getField("PROGRESS").setString(progress);

        // The posting (third) set gets a copy of the task row. Its BOX is TASK_BOX, so rows passed
        // on unchanged from list give BOX 0 and zero detail quantities.
        Record packingTaskDataRecord = packingNotePostingDataFile.append();
        packingTaskDataRecord.getField("PROD_CLS_ID").setNumber(dtr.getField("PROD_CLS_ID").getNumber());
        packingTaskDataRecord.getField("COLOR_ID").setNumber(dtr.getField("COLOR_ID").getNumber());
        packingTaskDataRecord.getField("EDITION").setString(dtr.getField("EDITION").getString());
        packingTaskDataRecord.getField("SAT_ID").setNumber(dtr.getField("SAT_ID").getNumber());
        packingTaskDataRecord.getField("EGN_STR").setString(dtr.getField("EGN_STR").getString());
        packingTaskDataRecord.getField("UNIT_QTY").setNumber(dtr.getField("UNIT_QTY").getNumber());
        BigDecimal box = dtr.getField("TASK_BOX").getNumber();
        packingTaskDataRecord.getField("BOX").setNumber(box);

        /**
         *  根据产品类别ID、色码、版别及EGN样式编码查询产品，按箱数累计到子档
         */
        namedStatement.setBigDecimal("PROD_CLS_ID", packingTaskDataRecord.getField("PROD_CLS_ID").getNumber());
        namedStatement.setBigDecimal("COLOR_ID", packingTaskDataRecord.getField("COLOR_ID").getNumber());
        namedStatement.setString("EDITION", packingTaskDataRecord.getField("EDITION").getString());
        namedStatement.setString("EGN_STR", packingTaskDataRecord.getField("EGN_STR").getString());

        clipFile.clear();
        RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), clipFile);
        int mainCod = 0;
        for(int k=0; k<clipFile.recordCount(); k++){
          /**
           * 子档中已有该产品则累加数量，否则新增一笔
           */

          Record record = clipFile.getRecord(k);
          BigDecimal qty = record.getField("QTY").getNumber();
          // locate gives a non-negative index when the PROD_ID is already in the detail set.
          // Example: box 5 with QTY 2 creates 10, and a second hit with QTY 3 raises it to 25. The
          // detail set is cleared per row, so merging only happens within one task row.
          if((mainCod = packingNoteDtlDataFile.locate(0, "PROD_ID", record.getField("PROD_ID").getNumber(), 0)) >= 0){
            packingNoteDtlDataFile.getRecord(mainCod).getField("QTY").setNumber( packingNoteDtlDataFile.getRecord(mainCod).getField("QTY").getNumber().add(qty.multiply(box)));
          } else {

            // A new product starts at QTY times box; only PROD_ID, COLOR_ID, EDITION, SPEC_ID and
            // QTY are set here.
            Record dtlRecord = packingNoteDtlDataFile.append();

            dtlRecord.getField("PROD_ID").setNumber(record.getField("PROD_ID").getNumber());
            dtlRecord.getField("COLOR_ID").setNumber(record.getField("COLOR_ID").getNumber());
            dtlRecord.getField("EDITION").setString(record.getField("EDITION").getString());
            dtlRecord.getField("SPEC_ID").setNumber(record.getField("SPEC_ID").getNumber());
            dtlRecord.getField("QTY").setNumber(qty.multiply(box));

            record.post();
          }
        }

        VariantHolder result = new VariantHolder();

        /**
         * 调用包装单的新增，保存档头、子档、子子档
         */
        RecordSetHelper.saveToDeltaRecordSet(packingNoteDataFile, packingNoteDeltaDataFile);
        RecordSetHelper.saveToDeltaRecordSet(packingNoteDtlDataFile, packingNoteDtlDeltaDataFile);
        RecordSetHelper.saveToDeltaRecordSet(packingNotePostingDataFile, packingNotePostingDeltaDataFile);
        // 调用单笔
        if (!packingNoteHome.add(
            null,
            new DeltaRecordSet[]{packingNoteDeltaDataFile,packingNoteDtlDeltaDataFile,packingNotePostingDeltaDataFile},
            new VariantHolder(),
            result,
            message)) {
          throw new Exception(message.value);
        }

        //清空DeltaRecordSet及RecordSet
        packingNoteDeltaDataFile.clear();
        packingNoteDtlDeltaDataFile.clear();
        packingNotePostingDeltaDataFile.clear();

        packingNoteDataFile.clear();
        packingNoteDtlDataFile.clear();
        packingNotePostingDataFile.clear();

      }

    } catch (Exception e) {
      // setRollback is called once for the whole call, not per row; the exception is then
      // formatted into message.
      TxUnit.setRollback();
      ExceptionFormat.format(e, message);
      return false;
    }
    return true;
  }

  public boolean list(Object criteriaobj, Object sortInfoobj, VariantHolder<Object> holder, VariantHolder<String> result) throws RemoteException {
    // Keys are the result column names and values are the qualified query columns; the map goes to
    // composeSql with the caller's sort info.
    HashMap<String,String> fieldMap=new HashMap<String,String>();
    /**
     * @PROD_CLS_ID(产品类别ID)
     * @PROD_NAME(产品名称)
     * @COLOR_ID(色码)
     * @EDITION(版别)
     * @EGN_STR(EGN样式编码)
     * @SAT_ID(单位ID)
     * @UNIT_QTY(配码)
     * @REQD_BOX(应出数量)
     * @STK_BOX(实际存货)
     * @TASK_BOX(任务外箱数)
     */
    fieldMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
    fieldMap.put("PROD_NAME", "B.PROD_NAME");
    fieldMap.put("COLOR_ID", "A.COLOR_ID");
    fieldMap.put("EDITION", "A.EDITION");
    fieldMap.put("EGN_STR", "A.EGN_STR");
    fieldMap.put("SAT_ID", "A.SAT_ID");
    fieldMap.put("UNIT_QTY", "A.UNIT_QTY");
    fieldMap.put("REQD_BOX", "A.REQD_BOX");
    fieldMap.put("STK_BOX", "A.STK_BOX");
    fieldMap.put("TASK_BOX", "A.TASK_BOX");
    // Example: QTY_BKD 3 plus QTY_CMTD 2 gives REQD_BOX 5. The row is listed when STK_BOX is 4 but
    // not when it is 5, since equality is excluded.
    String having = " A.REQD_BOX > A.STK_BOX AND A.WAREH_ID=:WAREH_ID";
    // Stays null when the criteria have no WAREH_ID, and is still bound to :WAREH_ID below.
    BigDecimal warehId = null;
    try {
      // If this check throws, list returns false before any query runs.
      AttributeJudger.checkEnabled("LOGISTICS.PACKING");
      // The caller must supply a RecordSet in holder; the rows are loaded into it.
      RecordSet ds=(RecordSet)holder.value;
      // A null criteria object makes cond.get throw a NullPointerException, which the catch turns
      // into a false return.
      HashMap cond = (HashMap) criteriaobj;
      if(cond.get("WAREH_ID")!=null)
        warehId = (BigDecimal) cond.get("WAREH_ID");
      // Not prepared here; composeSql builds the SQL on nstmt, so parameters are bound only after
      // that call.
      NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());

        ProvideHelper.composeSql(nstmt, TASK_LIST_QUERY, having,"","","B.PROD_CLS_CODE, A.COLOR_ID, A.EDITION",sortInfoobj,fieldMap);
      // OWNER_ID is read from the session context topics.
      nstmt.setBigDecimal("OWNER_ID", (BigDecimal)WaiterFactory
                .getSession().getContext().getTopic("OWNER_ID"));
      nstmt.setBigDecimal("WAREH_ID", warehId);
      RecordSetHelper.loadFromResultSet(nstmt.executeQuery(),ds);
    } catch (Exception e) {
      // Unlike generate, no rollback is requested here; list is declared TxMode.READ.
      ExceptionFormat.format(e, result);
      return false;
    }
    return true;

  }
}
