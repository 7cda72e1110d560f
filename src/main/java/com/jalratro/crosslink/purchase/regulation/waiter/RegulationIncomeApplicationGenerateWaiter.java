/*
 * Builds regulation income applications through RegulationIncomeApplicationHome from matched
 * supply rows, one application per source unit and delivery warehouse, and lists the open RIQ and
 * ROQ lines those rows are drawn from. generate walks the input rows in key order and builds
 * product or BXI detail rows for the current group. At each key change it fills a header, then
 * adds, confirms, allocates and optionally checks the application before clearing the shared
 * template record sets for the next group. listRiq and listRoq each compose a filtered query over
 * lines with a positive remaining quantity, bind the TRAN_UNIT_ID filter value to OWNER_ID, and
 * fill the first record set plus, when supplied, a second BXI set. expandEgnToProducts serves
 * generate only, turning BXI rows into product quantities.
 */
package com.jalratro.crosslink.purchase.regulation.waiter;

import com.jalratro.crosslink.partner.regulation.homeintf.GoodsBalancingApplicationHome;
import com.jalratro.crosslink.purchase.config.homeintf.RiaTypeHome;
import com.jalratro.crosslink.purchase.regulation.homeintf.RegulationIncomeApplicationGenerateHome;
import com.jalratro.crosslink.purchase.regulation.homeintf.RegulationIncomeApplicationHome;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class RegulationIncomeApplicationGenerateWaiter
    implements RegulationIncomeApplicationGenerateHome {

  /**
   * Returns true only after every group has been saved. On any exception the message goes into
   * error, TxUnit.setRollback is called and false is returned. option must be a HashMap and data a
   * RecordSet whose rows carry SRC_UNIT_ID and DELIV_WAREH_ID, plus PROD_ID and QTY_MATCH, or the
   * BXI columns with BOX_MATCH.
   */
  public boolean generate(Object option, Object data, VariantHolder<String> error) throws
      RemoteException {
    //检查供销通功能许可是否存在
    try {
      AttributeJudger.checkEnabled("PURCHASE.REGULATION");

      // PROGRESS must be present, because it is compared with equals after each group, and only
      // the value CK sends the confirmed application through check as well. TRAN_WAREH_ID and
      // RCV_WAREH_ID may be absent, and are then written into every header as null.
      HashMap params = (HashMap) option;
      String progress = (String) params.get("PROGRESS");
      String riaType = (String) params.get("RIA_TYPE");
      BigDecimal tranWarehId = (params.get("TRAN_WAREH_ID") == null) ? null :
          (BigDecimal) params.get("TRAN_WAREH_ID");
      BigDecimal rcvWarehId = (params.get("RCV_WAREH_ID") == null) ? null :
          (BigDecimal) params.get("RCV_WAREH_ID");
      BigDecimal tranUnitId = (BigDecimal) params.get("TRAN_UNIT_ID");
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      //调用RiaTypeHome，检查其是否存在
      RiaTypeHome riaTypeHome = WaiterFactory.getWaiter(

          RiaTypeHome.class);
      VariantHolder riqTypeRsHolder = new VariantHolder();
      riqTypeRsHolder.value = new TransientRecordSet();
      // The RIA type record supplies BXI_ENABLED, which picks the detail path for the whole call,
      // and the flag fields copied unchanged into every header below.
      if (!riaTypeHome.get(riaType, riqTypeRsHolder, error)) {
        throw new Exception(error.value);
      }
      Record riaTypeRec = ( (RecordSet) riqTypeRsHolder.value).getRecord(0);
      boolean bxiEnabled = BoolStr.getBoolean(riaTypeRec.getField("BXI_ENABLED").getString());

      //获取SysUserPaHome，并记录当前是否已有Passkey
      SysUserPaHome sysUserPaHome = WaiterFactory.
          getWaiter(SysUserPaHome.class);
      // Remembered so that the finally block revokes the passkey only when this call granted it; a
      // passkey the caller already held is left in place.
      boolean passkey = sysUserPaHome.hasPasskey();

      //获取本单位在业务系统中的UNIT_ID
      BigDecimal destUnitId = (BigDecimal) (WaiterFactory.getSession()).
          getContext().getTopic("OWNER_ID");

      try {
        RecordSet lv_rs = (RecordSet) data;
        //建立索引，这里name为源单位ID和存放仓库ID的组合索引
        Index srcUnitIndex = new Index(new String[] {
                                       "SRC_UNIT_ID", "DELIV_WAREH_ID"});
        // The grouping loop relies on list() returning rows with equal SRC_UNIT_ID and
        // DELIV_WAREH_ID next to each other; a key that shows up again after a different key would
        // start a second application.
        srcUnitIndex.build(lv_rs);
        Record[] srcUnitRecs = srcUnitIndex.list();

        //建立索引，这里name为源单位ID和存放仓库ID的组合索引
        Index allocGbaIndex = new Index(new String[] {"SRC_UNIT_ID",
                                        "DELIV_WAREH_ID"});
        // A second index over the same rows is kept only for lookup: at each flush, list(key)
        // hands the allocation exactly the input rows of the group just saved.
        allocGbaIndex.build(lv_rs);

        //授权
        sysUserPaHome.grantPasskey();

        //调用RegulationIncomeApplicationHome当中的add方法插入货源收申请单
        RegulationIncomeApplicationHome riqHome = WaiterFactory.
            getWaiter(RegulationIncomeApplicationHome.class);
        GoodsBalancingApplicationHome gbaHome = WaiterFactory.getWaiter(GoodsBalancingApplicationHome.class);
        VariantHolder resultRsHolder = new VariantHolder();
        VariantHolder confirmRsHolder = new VariantHolder();
        VariantHolder structureRsHolder = new VariantHolder();
        // Three empty templates in the order master, product detail, BXI detail; getStructure
        // shapes them, and that same order is used for the delta record sets passed to add.
        structureRsHolder.value = new TransientRecordSet[] {
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet()};

        //获取货源收申请单据的结构
        if (!riqHome.getStructure(structureRsHolder, error)) {
          throw new Exception(error.value);
        }

        //取导入货源收申请单、
        //货源收申请单商品明细模板recordSet
        //货源收申请单精盘款色模板recordSet
        RecordSet riqMasterRS = ( (RecordSet[]) structureRsHolder.value)[0];
        RecordSet riqProdDtlRS = ( (RecordSet[]) structureRsHolder.value)[1];
        RecordSet riqBxiDtlRS = ( (RecordSet[]) structureRsHolder.value)[2];

        // The pre variables hold the key of the group being built and the cur variables the key of
        // the row just read. Both start as Global.UNKNOWN_ID and are overwritten at i == 0 before
        // any comparison uses them.
        BigDecimal preSrcUnitId = Global.UNKNOWN_ID;
        BigDecimal curSrcUnitId = Global.UNKNOWN_ID;
        BigDecimal preDeliWarehId = Global.UNKNOWN_ID;
        BigDecimal curDeliWarehId = Global.UNKNOWN_ID;
        Record rsRec = null;
        Record curRec = null;
        // Counts the input rows taken into the current group. It is written as LINE_NUM on new
        // detail lines and reset to 0 after each flush.
        int num = 0;

        //检查索引建立的数据集
        for (int i = 0; i <= srcUnitRecs.length; i++) {
          if (i < srcUnitRecs.length) {
            rsRec = srcUnitRecs[i];
            curSrcUnitId = rsRec.getField("SRC_UNIT_ID").getNumber();
            curDeliWarehId = rsRec.getField("DELIV_WAREH_ID").getNumber();

            //如果是第一条数据，或者源单位和送货仓库都不发生改变
            //将记录加入货源收申请单对应的精盘/款色的recordset中
            if (i == 0 ||
                (preSrcUnitId.compareTo(curSrcUnitId) == 0 &&
                 curDeliWarehId.compareTo(preDeliWarehId) == 0)) {
              if (i == 0) {
                preSrcUnitId = rsRec.getField("SRC_UNIT_ID").getNumber();
                preDeliWarehId = rsRec.getField("DELIV_WAREH_ID").getNumber();
              }

              //循环递增，标记同一张单据中商品明细的行号
              num = num + 1;
              
              if(bxiEnabled){
                // In BXI mode one line is kept per PROD_CLS_ID, COLOR_ID, EDITION and EGN_STR: a
                // match adds BOX_MATCH to BOX, otherwise a new line is appended. The product
                // detail set stays empty here and is filled by expandEgnToProducts at flush time.
                int egnRow = riqBxiDtlRS.locate(0,  //检查EGN的记录是否已经存在
                  new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"},
                  new Object[] {
                               rsRec.getField("PROD_CLS_ID").getNumber(),
                               rsRec.getField("COLOR_ID").getNumber(),
                               rsRec.getField("EDITION").getString(),
                               rsRec.getField("EGN_STR").getString()}, 0);
               
                if (egnRow >= 0) {  //若精盘/颜色/版本已经存在
                  riqBxiDtlRS.getRecord(egnRow).getField("BOX").setNumber(
                      riqBxiDtlRS.getRecord(egnRow).getField("BOX").getNumber().
                      add(rsRec.getField("BOX_MATCH").getNumber()));
                }
                else{   //原盘品商品
                  curRec = riqBxiDtlRS.append();
                  curRec.getField("PROD_CLS_ID").setNumber(rsRec.getField(
                      "PROD_CLS_ID").getNumber());
  
                  curRec.getField("COLOR_ID").setNumber(rsRec.getField("COLOR_ID").
                                                        getNumber());
  
                  curRec.getField("SAT_ID").setNumber(rsRec.getField("SAT_ID").
                                                      getNumber());
                 
                  curRec.getField("UNIT_QTY").setNumber(rsRec.getField("UNIT_QTY").
                      getNumber());
                  
                  curRec.getField("BOX").setNumber(rsRec.getField("BOX_MATCH").
                                                   getNumber());
                  
                  curRec.getField("EDITION").setString(rsRec.getField("EDITION").
                      getString());
                  
                  curRec.getField("EGN_STR").setString(rsRec.getField("EGN_STR").
                      getString());
                  
                  curRec.getField("LINE_NUM").setNumber(new BigDecimal(num));
                  
                }
              }
              else{
                // Without BXI one line is kept per PROD_ID within the group. Repeated products sum
                // their QTY_MATCH, so rows with 2 and 3 give one line with QTY 5.
                int prodRow = riqProdDtlRS.locate(0, "PROD_ID",  //检查商品的记录是否已经存在
                   rsRec.getField("PROD_ID").getNumber(), 0);
                
                if (prodRow >= 0) {  //若商品已经存在
                  riqProdDtlRS.getRecord(prodRow).getField("QTY").setNumber(
                      riqProdDtlRS.getRecord(prodRow).getField("QTY").getNumber().
                      add(rsRec.getField("QTY_MATCH").getNumber()));

                }
                else{   //不存在
                  curRec = riqProdDtlRS.append();
                  curRec.getField("PROD_ID").setNumber(rsRec.getField("PROD_ID").
                                                       getNumber());
  
                  curRec.getField("QTY").setNumber(rsRec.getField("QTY_MATCH").
                                                   getNumber());
                 
                  curRec.getField("LINE_NUM").setNumber(new BigDecimal(num));

                }                
              }
            
              curRec.post();
            }

          }

          //如果循环到了最后一条或者中间（不包括第一条）某条记录使得其上一条记录源单位或者送货仓库发生改变
          if ( i == srcUnitRecs.length ||
              (i != 0 &&
               (preSrcUnitId.compareTo(curSrcUnitId) != 0 ||
                curDeliWarehId.compareTo(preDeliWarehId) != 0))) {
            
            //填货源收申请单单头字段
            Record riqMstRec = riqMasterRS.append();
            // Flush, reached on the extra last pass or when the row just read starts a new key.
            // The header takes the pre key, because the cur variables already hold the next
            // group's key.
            riqMstRec.getField("SRC_UNIT_ID").setNumber(preSrcUnitId);
            riqMstRec.getField("DEST_UNIT_ID").setNumber(destUnitId);
            riqMstRec.getField("TRAN_UNIT_ID").setNumber(tranUnitId);
            riqMstRec.getField("TRAN_WAREH_ID").setNumber(tranWarehId);
            // A delivery warehouse equal to Global.GLOBAL_ID is stored as null on the header.
            riqMstRec.getField("DELIV_WAREH_ID").setNumber(
                preDeliWarehId.compareTo(Global.GLOBAL_ID) == 0 ? null : preDeliWarehId);
            riqMstRec.getField("RCV_WAREH_ID").setNumber(rcvWarehId);
            // Every header in this call carries the same settings, copied from the one RIA type
            // record.
            riqMstRec.getField("GBA_TYPE").setString(riaTypeRec.getField("GBA_TYPE").getString());
            riqMstRec.getField("RIA_TYPE").setString(riaType);
            riqMstRec.getField("ROQ_BND").setString(riaTypeRec.getField("ROQ_BND").getString());
            riqMstRec.getField("ROA_AUTO_GEN").setString(riaTypeRec.getField("ROA_AUTO_GEN").getString());
            riqMstRec.getField("ROA_AUTO_CHK").setString(riaTypeRec.getField("ROA_AUTO_CHK").getString());
            riqMstRec.getField("RIQ_BND").setString(riaTypeRec.getField("RIQ_BND").getString());
            riqMstRec.getField("RGA_AUTO_GEN").setString(riaTypeRec.getField("RGA_AUTO_GEN").getString());
            riqMstRec.getField("RGA_AUTO_CHK").setString(riaTypeRec.getField("RGA_AUTO_CHK").getString());
            riqMstRec.getField("BXI_ENABLED").setString(riaTypeRec.getField("BXI_ENABLED").getString());
            riqMstRec.post();

            //对原盘品商品进行转化
            if(bxiEnabled){
              // Turns the group's BXI lines into product lines before saving, so both detail sets
              // reach add.
              expandEgnToProducts(riqBxiDtlRS, riqProdDtlRS);
            } 

            //用单据明细表建立DataSet
            DeltaRecordSet[] dataSet = {
                new DeltaRecordSet(),
                new DeltaRecordSet(),
                new DeltaRecordSet()};
            // Slot order must match the structure order: master, product detail, BXI detail.
            RecordSetHelper.saveToDeltaRecordSet(riqMasterRS,dataSet[0]);
            RecordSetHelper.saveToDeltaRecordSet(riqProdDtlRS,dataSet[1]);
            RecordSetHelper.saveToDeltaRecordSet(riqBxiDtlRS,dataSet[2]);

            //插入货源收申请单，确认货源收申请单
            if(!riqHome.add(null, dataSet, resultRsHolder, null,
                            error) ||
               !riqHome.confirm(resultRsHolder.value, confirmRsHolder, error) )
            {
              // add fills resultRsHolder, which confirm takes as input, and confirm's output
              // supplies the GBA_NUM for allocation, so these calls must keep this order. A false
              // return from either aborts the whole call through the outer catch.
              throw new Exception(error.value);
            }

            //货源收申请单建立分配
            if (!gbaHome.allocate( ( (RecordSet[]) (confirmRsHolder.value))[0].
                                  getRecord(0).getField("GBA_NUM").getString(),
                                  allocGbaIndex.list(new Object[] {
                                       preSrcUnitId,
                                       preDeliWarehId}),
                                  error)) {
              // GBA_NUM is read from the first record of the first confirm result set; the rows
              // allocated are the input rows under the pre key, that is, the group just saved.
              throw new Exception(error.value);
            }

            // Only CK runs check on the added application; any other value stops after allocation.
            if (progress.equals("CK")) {
              if ((!riqHome.check(resultRsHolder.value, null, error))) {
                throw new Exception(error.value);
              }
            }

            // Clearing the three templates and num makes the next group start empty; without this
            // the next header would be saved with the previous group's lines.
            riqMasterRS.clear();
            riqProdDtlRS.clear();
            riqBxiDtlRS.clear();
            num = 0;

            //将循环记录回退一次，以便把当前记录归入下一张单据
            if (i != srcUnitRecs.length) {
              // Steps back so the row that ended this group is read again as the first row of the
              // next one; on the final pass there is no such row.
              i--;
            }

          }

          // With more than one row, the current row's key is copied into the pre variables; right
          // after a flush this makes the re-read row match its own key and join the new group.
          if (1 == srcUnitRecs.length) {  //只有一条记录
            continue;
          }
          else {
            //将源单位、送货仓库信息保存起来
            preSrcUnitId = rsRec.getField("SRC_UNIT_ID").getNumber();
            preDeliWarehId = rsRec.getField("DELIV_WAREH_ID").getNumber();
          }
        }
      }
      finally {
        // Runs before the outer catch, so a passkey granted here is revoked even when a step
        // fails.
        if (!passkey) {
          sysUserPaHome.revokePasskey();
        }
      }

      stmt.close();

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);
      // Marks the transaction for rollback so the groups already added in this call do not stay
      // partly saved alongside the failure.
      TxUnit.setRollback();
    }

    return false;
  }

  /**
   * data.value must be a RecordSet array with at least two slots: rs[0] receives open RIQ product
   * lines and rs[1], when not null, open RIQ BXI lines. Returns false with the message in err on
   * any exception.
   */
  public boolean listRiq(Object listOption, VariantHolder<Object> data,
                          VariantHolder<String> err) throws RemoteException {
    try {
      AttributeJudger.checkEnabled("PURCHASE.REGULATION");
      RecordSet[] rs = (RecordSet[])data.value;

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      //获取用户的单位id
      BigDecimal destUnitId = (BigDecimal) ((WaiterFactory.getSession()).getContext()).
          getTopic("OWNER_ID");

      //目的单位， 其实就是自己本身的单位, 编码和名称不需要
      HashMap map = new HashMap();
      // Maps client filter fields to the SQL columns passed to composeSql along with listOption.
      map.put("DEST_UNIT_NUM", "D.UNIT_NUM");

      //送货方式id
      map.put("TRAN_UNIT_ID", null);

      //源单位，供应商
      map.put("SRC_UNIT_NUM", null);
      // SRC_UNIT_NUM and SRC_UNIT_ID map to null here, as TRAN_UNIT_ID does. The TRAN_UNIT_ID
      // value is instead read out of the filter tree below and bound to OWNER_ID.
      map.put("SRC_UNIT_ID", null);

      //货类
      map.put("PROD_CAT_ID", "Q.PROD_CAT_ID");

      //商品编码
      map.put("PROD_CODE", "B1.PROD_CODE");

      //商品系列
      map.put("PROD_CLS_CODE", "Q.PROD_CLS_CODE");

      //季节
      map.put("SEASON", "Q.SEASON");

      //年度
      map.put("YEAR_VAL", "Q.YEAR_VAL");

      //品牌
      map.put("BRAND_ID", "Q.BRAND_ID");

      // Keeps only RIQs of the caller's own unit that are effective, not suspended and not
      // cancelled, inside their date window; a null EFF_DATE or EXPD_DATE leaves that end open.
      String sqlWhere = ""
          + " A.UNIT_ID = :UNIT_ID AND "
          + "A.EFFECTIVE = :EFFECTIVE AND "
          + "A.SUSPENDED = :SUSPENDED AND "
          + "A.CANCELLED= :CANCELLED AND "
          + "(A.EFF_DATE IS NULL OR (A.EFF_DATE IS NOT NULL AND $NOW$ >= " +
          "A.EFF_DATE)) AND "
          + "(A.EXPD_DATE IS NULL OR (A.EXPD_DATE IS NOT NULL AND $NOW$ <= " +
          "A.EXPD_DATE))";

      // QTY_ACBL is QTY less ALLOC_QTY, with a null ALLOC_QTY counted as zero, and only lines with
      // a positive remainder are returned. The inner join to SYS_UNIT_OWNER drops RIQs that have
      // no entry for the bound OWNER_ID.
      ProvideHelper.composeSql(
          stmt,
          ""
          + "SELECT "
          + "A.UNIT_ID, A1.UNIT_CODE, D.UNIT_NUM, A1.UNIT_NAME, "
          + "A.RIQ_NUM, A.DOC_DATE, B.PROD_ID, B1.PROD_CODE, "
          + "B1.PROD_CLS_ID, Q.PROD_CLS_CODE, Q.PROD_NAME, Q.QTY_DIGIT, "
          + "B1.COLOR_ID, B1.EDITION, Q.SPEC_GRP_ID, B1.SPEC_ID, "
          + "Q.SEASON, Q.YEAR_VAL, Q.BRAND_ID, "
          + "B.QTY - $IIF$(B.ALLOC_QTY IS NULL, 0 , B.ALLOC_QTY) AS QTY_ACBL, " //货源数量
          + "B.LINE_NUM, B.ROW_NUM, B.REMARKS "
          + "FROM (((((RIQ A "
          + "INNER JOIN SYS_UNIT A1 ON (A.UNIT_ID = A1.UNIT_ID)) "
          + "INNER JOIN RIQ_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.RIQ_NUM = " +
          "B.RIQ_NUM)) "
          + "INNER JOIN SYS_UNIT_OWNER D ON (A.UNIT_ID = D.UNIT_ID AND D.OWNER_ID = :OWNER_ID)) "
          + "\tLEFT OUTER JOIN PRODUCT B1 ON (B.PROD_ID = B1.PROD_ID)) "
          + "LEFT OUTER JOIN PROD_CLS Q ON (B1.PROD_CLS_ID = Q.PROD_CLS_ID)) "
          ,
          sqlWhere +
          " AND B.QTY - $IIF$(B.ALLOC_QTY IS NULL, 0 , B.ALLOC_QTY) > 0"
          ,
          "",
          "",
          "A.RIQ_NUM",
          listOption, map);

      HashMap what_map = (HashMap)listOption;
      ConditionTree tree = (ConditionTree) (what_map.get("filter"));
      // Stays 0 when the filter has no TRAN_UNIT_ID leaf.
      BigDecimal tranUnitId = new BigDecimal("0");
      
      ArrayList ary = tree.getNodes();
      // Scans from the last node down to index 1, so node 0 is never examined and the last
      // TRAN_UNIT_ID leaf wins. With nodes [root, TRAN_UNIT_ID=5, X] the result is 5.
      for(int i = ary.size() - 1; i > 0; i--){
        if(ary.get(i) instanceof ConditionLeafNode){
          ConditionLeafNode leaf = (ConditionLeafNode)ary.get(i);
          if(leaf.name.equals("TRAN_UNIT_ID")){  //送货方式
            tranUnitId = leaf.getNumber();
            break;
          }
        }
      }
      
      /** 用户设定参数 */
      stmt.setBigDecimal("UNIT_ID", destUnitId);  //业务系统中的UNIT_ID
      // The delivery mode id from the filter selects which owner's D.UNIT_NUM is joined.
      stmt.setBigDecimal("OWNER_ID", tranUnitId);
      stmt.setString("EFFECTIVE",    "T");        //是否生效
      stmt.setString("SUSPENDED",    "F");        //是否暂停
      stmt.setString("CANCELLED",    "F");        //是否作废

      //执行SQL语句
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs[0]); //获得结果数据

      //如果有原盘品的结构，则list出原盘品的信息
      if(rs[1] != null){
        // Same filters over RIQ_BXI lines, keeping those whose BOX less ALLOC_BOX, with null
        // counted as zero, is positive.
        ProvideHelper.composeSql(
            stmt,
            ""
            + "SELECT "
            + "A.UNIT_ID, A1.UNIT_CODE, D.UNIT_NUM, A1.UNIT_NAME, "
            + "A.RIQ_NUM, A.DOC_DATE, "
            + "B.BOX - $IIF$(B.ALLOC_BOX IS NULL, 0 , B.ALLOC_BOX) AS BOX_ACBL, "
            + "B.PROD_CLS_ID, Q.PROD_CLS_CODE, Q.PROD_NAME, Q.QTY_DIGIT, "
            + "B.COLOR_ID, B.EDITION, "
            + "Q.BRAND_ID, Q.SPEC_GRP_ID, Q.YEAR_VAL, Q.SEASON, "
            + "B.EGN_STR, B.LINE_NUM, B.SAT_ID, B2.SAT_NUM, B.UNIT_QTY, B.BOX, B.REMARKS "
            + "FROM (((((RIQ A "
            + "INNER JOIN SYS_UNIT A1 ON (A.UNIT_ID = A1.UNIT_ID)) "
            + "INNER JOIN RIQ_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.RIQ_NUM = " +
            "B.RIQ_NUM)) "
            + "INNER JOIN SYS_UNIT_OWNER D ON (A.UNIT_ID = D.UNIT_ID AND D.OWNER_ID = :OWNER_ID)) "
            + "LEFT OUTER JOIN PROD_CLS Q ON (B.PROD_CLS_ID = Q.PROD_CLS_ID)) "
            + "LEFT OUTER JOIN SAT B2 ON (B.SAT_ID = B2.SAT_ID))"
            ,
            sqlWhere + " AND B.BOX - $IIF$(B.ALLOC_BOX IS NULL, 0 , B.ALLOC_BOX)>0",
            "",
            "",
            "A.RIQ_NUM",
            listOption, map);
            // The same values are bound again for the newly composed BXI query.
            stmt.setBigDecimal("UNIT_ID", destUnitId);
            stmt.setBigDecimal("OWNER_ID", tranUnitId);
            stmt.setString("EFFECTIVE",    "T");
            stmt.setString("SUSPENDED",    "F");
            stmt.setString("CANCELLED",    "F");
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs[1]);
        }

        stmt.close();

        return true;
    }
    catch (Exception re) {
        ExceptionFormat.format(re, err);
        return false;
    }
  }

  /**
   * Same contract as listRiq, for ROQ lines: rs[0] gets product lines and rs[1], when not null,
   * BXI lines.
   */
  public boolean listRoq(Object listOption, VariantHolder<Object> data, VariantHolder<String> err) throws RemoteException{
    try {
      AttributeJudger.checkEnabled("PURCHASE.REGULATION");
      RecordSet[] rs = (RecordSet[])data.value;
      BigDecimal destUnitId = (BigDecimal) ((WaiterFactory.getSession()).getContext()).
          getTopic("OWNER_ID");

      // Unlike listRiq there is no condition on A.UNIT_ID: ROQs of any unit classified with the
      // bound UNIT_TYPE under the bound owner qualify.
      String sqlWhere = ""
          + " D.UNIT_TYPE = :UNIT_TYPE AND "
          + "D.OWNER_ID = :OWNER_ID AND "
          + "A.EFFECTIVE = :EFFECTIVE AND "
          + "A.SUSPENDED = :SUSPENDED AND "
          + "A.CANCELLED= :CANCELLED AND "
          + "(A.EFF_DATE IS NULL OR (A.EFF_DATE IS NOT NULL AND $NOW$ >= " +
          "A.EFF_DATE)) " +
          "AND "
          + "(A.EXPD_DATE IS NULL OR (A.EXPD_DATE IS NOT NULL AND $NOW$ <= " +
          "A.EXPD_DATE)) "
          ;

      // D joins each unit's owner entry to its classification, which gives UNIT_NUM and UNIT_TYPE
      // per owner. C takes the delivery warehouse's number as registered under the ROQ's unit, and
      // W gives its name; both are outer joins, so ROQs without a warehouse are kept.
      String sqlStr =
          "SELECT " +
          "A.UNIT_ID, A1.UNIT_CODE, D.UNIT_NUM, A1.UNIT_NAME, " +
          "A.ROQ_NUM, A.DOC_DATE, A.DELIV_WAREH_ID, " +
          "C.UNIT_NUM AS DELIV_WAREH_NUM, " +
          "W.UNIT_NAME AS DELIV_WAREH_NAME, " +
          "B.PROD_ID, B1.PROD_CODE, " +
          "B1.PROD_CLS_ID, Q.PROD_CLS_CODE, Q.PROD_NAME, Q.QTY_DIGIT, " +
          "B1.COLOR_ID, B1.EDITION, Q.SPEC_GRP_ID, B1.SPEC_ID, " +
          "Q.YEAR_VAL, " +
          "Q.PROD_CAT_ID, " + //货类
          "Q.SEASON, Q.BRAND_ID, " +
          "B.QTY - $IIF$(B.ALLOC_QTY IS NULL, 0 , B.ALLOC_QTY) AS QTY_ACBL, " + //货源数量
          "B.LINE_NUM, B.ROW_NUM, B.REMARKS "
          + "FROM (((((((ROQ A INNER JOIN SYS_UNIT A1 "
          + "ON (A.UNIT_ID = A1.UNIT_ID)) "
          + "INNER JOIN (SELECT A.UNIT_ID, A.OWNER_ID, A.UNIT_NUM, E.UNIT_TYPE FROM ((SYS_UNIT_OWNER A INNER JOIN SYS_UNIT B "
          + "ON (A.UNIT_ID = B.UNIT_ID)) "
          + "INNER JOIN SYS_UNIT_CLSF E "
          + "ON (A.UNIT_ID = E.UNIT_ID AND A.OWNER_ID = E.OWNER_ID)) "
          + ") D "
          + "ON (A.UNIT_ID = D.UNIT_ID)) "

          + "INNER JOIN ROQ_DTL B "
          + "ON (A.UNIT_ID = B.UNIT_ID AND A.ROQ_NUM = B.ROQ_NUM)) "
          + "\tLEFT OUTER JOIN PRODUCT B1 "
          + "ON (B.PROD_ID = B1.PROD_ID)) "
          + "LEFT OUTER JOIN PROD_CLS Q "
          + "ON (B1.PROD_CLS_ID = Q.PROD_CLS_ID)) "
          +
          "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.UNIT_ID = C.OWNER_ID AND A.DELIV_WAREH_ID = C.UNIT_ID)) "
          + "LEFT OUTER JOIN SYS_UNIT W ON (A.DELIV_WAREH_ID = W.UNIT_ID)) "
          ;

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      //货类
      HashMap map = new HashMap();
      map.put("PROD_CAT_ID", "Q.PROD_CAT_ID");

      //商品编码
      map.put("PROD_CODE", "B1.PROD_CODE");

      //商品系列
      map.put("PROD_CLS_CODE", "Q.PROD_CLS_CODE");

      //源供应商
      map.put("SRC_UNIT_ID", "A.UNIT_ID");

      //送货方式id
      map.put("TRAN_UNIT_ID", null);

      //目的单位
      map.put("DEST_UNIT_NUM", null);
      // Here the source unit is the ROQ's own unit, so the source filters map to A.UNIT_ID and
      // D.UNIT_NUM.
      map.put("SRC_UNIT_NUM", "D.UNIT_NUM");

      //送货仓库
      map.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
      map.put("DELIV_WAREH_NUM", "C.UNIT_NUM");
      map.put("DELIV_WAREH_NAME", "W.UNIT_NAME");

      //季节
      map.put("SEASON", "Q.SEASON");

      //年度
      map.put("YEAR_VAL", "Q.YEAR_VAL");

      //品牌
      map.put("BRAND_ID", "Q.BRAND_ID");

      ProvideHelper.composeSql(
          stmt,
          sqlStr,
          sqlWhere + " AND B.QTY - $IIF$(B.ALLOC_QTY IS NULL, 0 , B.ALLOC_QTY) >0",
          "",
          "",
          "A.ROQ_NUM",
          listOption, map);

      HashMap what_map = (HashMap)listOption;
      ConditionTree tree = (ConditionTree) (what_map.get("filter"));
      // Defaults to the caller's own unit when the filter has no TRAN_UNIT_ID leaf, where listRiq
      // defaults to 0.
      BigDecimal tranUnitId = destUnitId;
      
      ArrayList ary = tree.getNodes();
      // Same backward scan as in listRiq: node 0 is skipped and the last TRAN_UNIT_ID leaf wins.
      for(int i = ary.size() - 1; i > 0; i--){
        if(ary.get(i) instanceof ConditionLeafNode){
          ConditionLeafNode leaf = (ConditionLeafNode)ary.get(i);
          if(leaf.name.equals("TRAN_UNIT_ID")){  //送货方式
            tranUnitId = leaf.getNumber();
            break;
          }
        }
      }

      stmt.setBigDecimal("OWNER_ID", tranUnitId);
      // Only units classified VE under OWNER_ID are listed.
      stmt.setString("UNIT_TYPE", "VE");
      stmt.setString("EFFECTIVE",    "T");
      stmt.setString("SUSPENDED",    "F");
      stmt.setString("CANCELLED",    "F");
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs[0]);

      if(rs[1] != null){
        // Same filters and joins over ROQ_BXI, returning BOX_ACBL and keeping rows with a positive
        // remaining box count.
        ProvideHelper.composeSql(
            stmt,
         
            "SELECT " +
            "A.UNIT_ID, A1.UNIT_CODE, D.UNIT_NUM, A1.UNIT_NAME, " +
            "A.ROQ_NUM, A.DOC_DATE, A.DELIV_WAREH_ID, " +
            "C.UNIT_NUM AS DELIV_WAREH_NUM, " +
            "W.UNIT_NAME AS DELIV_WAREH_NAME, " +
            "B.BOX - $IIF$(B.ALLOC_BOX IS NULL, 0 , B.ALLOC_BOX) AS BOX_ACBL, " + //货源盘品数量
            "B.PROD_CLS_ID, Q.PROD_CLS_CODE, Q.PROD_NAME, Q.QTY_DIGIT, " +
            "B.COLOR_ID, B.EDITION, " +
            "Q.BRAND_ID, Q.SPEC_GRP_ID, Q.SEASON, Q.YEAR_VAL, " +
            "B.EGN_STR, B.LINE_NUM, B.SAT_ID, B2.SAT_NUM, B.UNIT_QTY, B.BOX, B.REMARKS "
            + "FROM (((((((ROQ A INNER JOIN SYS_UNIT A1 "
            + "ON (A.UNIT_ID = A1.UNIT_ID)) "
            + "INNER JOIN " +
            "(SELECT A.UNIT_ID, A.OWNER_ID, A.UNIT_NUM, E.UNIT_TYPE FROM ((SYS_UNIT_OWNER A INNER JOIN SYS_UNIT B "
            + "ON (A.UNIT_ID = B.UNIT_ID)) "
            + "INNER JOIN SYS_UNIT_CLSF E "
            + "ON (A.UNIT_ID = E.UNIT_ID AND A.OWNER_ID = E.OWNER_ID)) "
            + ") D "
            + "ON (A.UNIT_ID = D.UNIT_ID)) "
            + "INNER JOIN ROQ_BXI B "
            + "ON (A.UNIT_ID = B.UNIT_ID AND A.ROQ_NUM = B.ROQ_NUM)) "
            + "LEFT OUTER JOIN PROD_CLS Q "
            + "ON (B.PROD_CLS_ID = Q.PROD_CLS_ID)) "
            + "LEFT OUTER JOIN SAT B2 ON (B.SAT_ID = B2.SAT_ID)) "
            +
            "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.UNIT_ID = C.OWNER_ID AND A.DELIV_WAREH_ID = C.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT W ON (A.DELIV_WAREH_ID = W.UNIT_ID)) "
            ,
            sqlWhere + " AND B.BOX - $IIF$(B.ALLOC_BOX IS NULL, 0 , B.ALLOC_BOX)>0",
            "",
            "",
            "A.ROQ_NUM",
            listOption, map);
            // The same values are bound again for the newly composed BXI query.
            stmt.setBigDecimal("OWNER_ID", tranUnitId);
            stmt.setString("UNIT_TYPE", "VE");
            stmt.setString("EFFECTIVE",    "T");
            stmt.setString("SUSPENDED",    "F");
            stmt.setString("CANCELLED",    "F");
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs[1]);
        }

        stmt.close();

        return true;
    }
    catch (Exception re) {
        ExceptionFormat.format(re, err);
        return false;
    }
  }
  
  /**
   * Adds product lines to riqPD from the BXI lines in riqBxi, leaving riqBxi as it is. For each
   * BXI line, every product of that class, colour and edition whose spec appears under the line's
   * EGN_STR gets that spec's QTY times BOX. Example: BOX 3 and a spec QTY of 2 give 6 for that
   * product.
   */
  private void expandEgnToProducts(RecordSet riqBxi, RecordSet riqPD) throws Exception{
    
    RecordSet erd = new RecordSet();
    NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
    
    String sqlStr = "";
    // The EGN_STR condition in WHERE drops products without a matching EGN_TBL_DTL row, so only
    // specs listed under that EGN_STR yield lines.
    sqlStr +=
        "SELECT " +
        "A.PROD_ID, B.QTY * :BOX AS QTY " +
        "FROM " +
        "(PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) " +
        "WHERE " +
        "A.PROD_CLS_ID = :PROD_CLS_ID AND " +
        "A.COLOR_ID = :COLOR_ID AND " +
        "A.EDITION = :EDITION AND " +
        "B.EGN_STR = :EGN_STR "+
        "ORDER BY A.PROD_ID"
        + "";
    
    // Prepared once; only the parameter values change for each BXI line.
    stmt.prepare(sqlStr);
    
    for(int i = 0; i < riqBxi.recordCount(); i++){
      Record bxi = riqBxi.getRecord(i);
      
      stmt.setBigDecimal("PROD_CLS_ID", bxi.getField("PROD_CLS_ID").getNumber());
      stmt.setBigDecimal("COLOR_ID", bxi.getField("COLOR_ID").getNumber());
      stmt.setString("EDITION", bxi.getField("EDITION").getString());
      stmt.setString("EGN_STR", bxi.getField("EGN_STR").getString());
      stmt.setBigDecimal("BOX", bxi.getField("BOX").getNumber());
      
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), erd);
      Record rec = null;
      
      for(int j = 0; j < erd.recordCount(); j++){
        // Merges by PROD_ID with lines already in riqPD, including those added from earlier BXI
        // lines of the same group: a product at 4 that receives 6 more ends at 10.
        int recNum = riqPD.locate(0, "PROD_ID", erd.getRecord(j).getField(
            "PROD_ID").getNumber(), 0);
        
        if(recNum >= 0){   //记录已经存在，修改数量
          rec = riqPD.getRecord(recNum);
          BigDecimal qty = rec.getField("QTY").getNumber().add(erd.getRecord(j).getField("QTY").getNumber());
          rec.getField("QTY").setNumber(qty); 
        }
        else{   //记录不存在
          rec = riqPD.append();
          // A new line starts from the BXI line's values through copyFrom, then PROD_ID and QTY
          // are set from the query row.
          rec.copyFrom(bxi, null);
          rec.getField("PROD_ID").setNumber(erd.getRecord(j).getField("PROD_ID").getNumber());
          rec.getField("QTY").setNumber(erd.getRecord(j).getField("QTY").getNumber());
        }
      }
    }
    
    stmt.close();
  }

 

}
