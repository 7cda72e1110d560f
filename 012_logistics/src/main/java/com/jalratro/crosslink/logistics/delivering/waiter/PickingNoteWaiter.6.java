package com.jalratro.crosslink.logistics.delivering.waiter;
import com.jalratro.crosslink.logistics.delivering.homeintf.PickingNoteHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <p>Title: 拣货单相关业务实现</p>
 *
 */

public class PickingNoteWaiter implements PickingNoteHome {


  /**
   * Builds picking notes for one goods delivery note (GDN), matched to the stock-out bill of the
   * same unit and number. Stock rows are split by stock form, and optionally by zone and by a
   * product key, into separate notes. Each note is added, and confirmed when configured. Any
   * exception is written to errorMessage, the transaction is marked for rollback and false is
   * returned, so no note from this call survives a failure.
   */
  public boolean generateByGdn(BigDecimal unitId, String gdnNum, HashMap<String, Object> param, VariantHolder<String> errorMessage){
    int i, j;
    Record record;
    try{
      //获取拣货规则
      boolean pknSplittedByZone =
          BoolStr.getBoolean(param.get(
          "PKN_SPLITTED_BY_ZONE").toString());
      String pknSplittedBy =
          param.get("PKN_PRODUCT_SPLITTED_BY") == null ? "" :
          param.get(
          "PKN_PRODUCT_SPLITTED_BY").toString();
      boolean pickAll = BoolStr.getBoolean(param.get(
          "PKN_DEFAULT_PICK_ALL").toString());
      int prodCatLength = -1;
      // "PROD_CAT@n" splits by the first n characters of the category id. Example: "PROD_CAT@2"
      // groups by a 2-character prefix. An n of 0 or less falls back to the full category, and a
      // non-numeric n throws.
      if (pknSplittedBy.startsWith("PROD_CAT@")) {
        prodCatLength = Integer.parseInt(pknSplittedBy.substring("PROD_CAT".
            length() + 1));
        if (prodCatLength <= 0) {
          pknSplittedBy = "PROD_CAT";
        }
      }
      String pknSplittedByBrand = "";
      if(pknSplittedBy.equals("PROD_CLS")){
        pknSplittedByBrand = "PROD_CLS_ID";
      }else if(pknSplittedBy.equals("PROD_CAT")){
        pknSplittedByBrand = "PROD_CAT_ID";
      }else if(pknSplittedBy.equals("BRAND")){
        pknSplittedByBrand = "BRAND_ID";
      }else if (pknSplittedBy.startsWith("PROD_CAT@")) {
        pknSplittedByBrand = pknSplittedBy;
      }

      NamedStatement prodNs = new NamedStatement(TxUnit.getConnection());
      prodNs.prepare("SELECT A.WAREH_ID, A.BXI_ENABLED, A.BOX_REQD, A.BOX_SCHD, G.RCV_UNIT_ID, B.AST_ADOPTED, B.DELIV_LOC_ID, B.LOC_ADOPTED, C.ZONE_ID " +
                     "FROM (((STB A INNER JOIN GDN G ON (A.UNIT_ID = G.UNIT_ID AND A.STB_NUM = G.GDN_NUM)) INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) " +
                     "LEFT OUTER JOIN WAREH_LOC C ON (B.WAREH_ID = C.WAREH_ID AND B.DELIV_LOC_ID = C.LOC_ID))" +
                     "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");
      prodNs.setBigDecimal("UNIT_ID", unitId);
      prodNs.setString("STB_NUM", gdnNum);
      ResultSet rs = prodNs.executeQuery();
      // The first row is read as the stock-out header; the GDN must exist under the same unit and
      // number.
      rs.next();
      boolean boxReqd = BoolStr.getBoolean(rs.getString("BOX_SCHD"));
      boolean astAdopted = BoolStr.getBoolean(rs.getString("AST_ADOPTED"));
      boolean boxItem = BoolStr.getBoolean(rs.getString(
          "BXI_ENABLED"));
      boolean warehouseLocAdopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));
      BigDecimal warehouseId = rs.getBigDecimal("WAREH_ID");
      BigDecimal delvLocId = rs.getBigDecimal("DELIV_LOC_ID");
      BigDecimal delvZoneId = rs.getBigDecimal("ZONE_ID");
      BigDecimal rcvUnitId = rs.getBigDecimal("RCV_UNIT_ID");
      rs.close();

      // getStructure fills the four sets in this order: master, bulk detail, assortment detail,
      // boxed detail. The indexes below depend on it.
      VariantHolder grembn = new VariantHolder();
      grembn.value = new RecordSet[] {new RecordSet(), new RecordSet(),
          new RecordSet(), new RecordSet()};
      PickingNoteHome orgPickingNote = (PickingNoteHome)WaiterFactory.getWaiter(PickingNoteHome.class);
      if(!orgPickingNote.getStructure(grembn, errorMessage)){
        throw new Exception(errorMessage.value);
      }

      RecordSet orgPickingNmbRS = ( (RecordSet[])grembn.value)[0];
      RecordSet orgPickingNdlDBRRS = ( (RecordSet[])grembn.value)[1];
      RecordSet orgPickingNdlIrregularRS = ( (RecordSet[])grembn.value)[2];
      RecordSet orgPickingNdlBoxedRS = ( (RecordSet[])grembn.value)[3];
      // The clones serve as empty sets of the right layout until a note's rows replace them.
      RecordSet picknoteBulkRS = (RecordSet)orgPickingNdlDBRRS.clone();
      RecordSet picknoteAssortedRS = (RecordSet)
          orgPickingNdlIrregularRS.clone();
      RecordSet picknoteBoxedRS = (RecordSet)
          orgPickingNdlBoxedRS.clone();
      RecordSet boxItemTmpRs = new RecordSet();
      RecordSet cartonTmpRs = new RecordSet();
      RecordSet stockAll = new RecordSet();
      RecordSet allocProdRows = new RecordSet();
      SysParameterHome sysParameter = (SysParameterHome)WaiterFactory.getWaiter(SysParameterHome.class);
      String bulkBxiSupplyMode = sysParameter.getValue("PICKING_BULK_BXI_SUPPLY_MODE");
      // PICKING_BULK_BXI_SUPPLY_MODE must be set; a null value throws here and the method returns
      // false.
      bulkBxiSupplyMode = bulkBxiSupplyMode.toUpperCase();
      String progressWhenGen = sysParameter.getValue("PKN_PROGRESS_WHEN_GENERATED");

      //区分库存位置和不区分库存位置型仓库提货单明细产生规则差异
      if(!warehouseLocAdopted){
        if(boxReqd){
          // Run twice: BXI_ENABLED 'T' loads box items and 'F' loads plain cartons.
          String sql = "SELECT A.BOX_CODE, C.PROD_CLS_ID, C.BRAND_ID, " +
                       (prodCatLength > 0 ?
                        "$SUBSTR$(C.PROD_CAT_ID, 1, " + prodCatLength + ") AS PROD_CAT_ID, " :
                        "C.PROD_CAT_ID, ") +
                       Global.GLOBAL_ID + " AS ZONE_ID, " + Global.GLOBAL_ID +
                       " AS LOC_ID, A.EXPD_BOX AS ALLOC_BOX " +
                       "FROM ((STB_BOX A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) " +
                       "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                       "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND " +
                       "B.BXI_ENABLED = :BXI_ENABLED " +
                       "ORDER BY A.BOX_CODE ASC";
          prodNs.prepare(sql);
          prodNs.setBigDecimal("UNIT_ID", unitId);
          prodNs.setString("STB_NUM", gdnNum);
          prodNs.setString("BXI_ENABLED", "T");
          rs = prodNs.executeQuery();
          RecordSetHelper.loadFromResultSet(rs, boxItemTmpRs);

          prodNs.prepare(sql);
          prodNs.setBigDecimal("UNIT_ID", unitId);
          prodNs.setString("STB_NUM", gdnNum);
          prodNs.setString("BXI_ENABLED", "F");
          rs = prodNs.executeQuery();
          RecordSetHelper.loadFromResultSet(rs,
                                            cartonTmpRs);

        }else if(!boxReqd && boxItem){
          prodNs.prepare(
            "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.EXPD_BOX AS ALLOC_BOX, B.BRAND_ID, " +
            (prodCatLength > 0 ?
             "$SUBSTR$(B.PROD_CAT_ID, 1, " + prodCatLength + ") AS PROD_CAT_ID, " :
             "B.PROD_CAT_ID, ") +
            Global.GLOBAL_ID + " AS ZONE_ID, " + Global.GLOBAL_ID +
            " AS LOC_ID " +
            "FROM STB_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM " +
            "ORDER BY A.PROD_CLS_ID ASC");
          prodNs.setBigDecimal("UNIT_ID", unitId);
          prodNs.setString("STB_NUM", gdnNum);
          rs = prodNs.executeQuery();
          RecordSetHelper.loadFromResultSet(rs, stockAll);
        }else if(!boxReqd && !boxItem){
          prodNs.prepare(
            "SELECT A.PROD_ID, H.PROD_CLS_ID, H.COLOR_ID, H.EDITION, H.SPEC_ID, I.BRAND_ID, " +
            (prodCatLength > 0 ?
             "$SUBSTR$(I.PROD_CAT_ID, 1, " + prodCatLength + ") AS PROD_CAT_ID, " :
             "I.PROD_CAT_ID, ") +
            " A.EXPD_QTY AS ALLOC_QTY, " + Global.GLOBAL_ID +
            " AS ZONE_ID, " + Global.GLOBAL_ID + " AS LOC_ID " +
            "FROM ((STB_DTL A " +
            "INNER JOIN PRODUCT H ON (A.PROD_ID = H.PROD_ID)) " +
            "INNER JOIN PROD_CLS I ON (H.PROD_CLS_ID = I.PROD_CLS_ID)) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM " +
            "ORDER BY A.PROD_ID ASC");
          prodNs.setBigDecimal("UNIT_ID", unitId);
          prodNs.setString("STB_NUM", gdnNum);
          rs = prodNs.executeQuery();
          RecordSetHelper.loadFromResultSet(rs, allocProdRows);
          // Loose lines may first be covered from assortment stock: "S" uses single-spec boxes per
          // product, and "M" uses mixed boxes per class, colour and edition.
          if(astAdopted && bulkBxiSupplyMode != null){
            if(bulkBxiSupplyMode.equals("S")){
              prodNs.prepare(
                "SELECT A.PROD_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.BRAND_ID, A.PROD_CAT_ID, B.EGN_STR, B.SAT_ID, B.UNIT_QTY, B.STK_ON_HAND - B.QTY_CMTD AS STK_BOX, A.EXPD_QTY AS BOX, 0 AS ALLOC_BOX, " +
                Global.GLOBAL_ID + " AS ZONE_ID, " + Global.GLOBAL_ID +
                " AS LOC_ID, 'T' AS HAS_STK " +
                "FROM $@ACCESS@($" +
                "(" +
                "SELECT " + warehouseId +
                " AS WAREH_ID, A.PROD_ID, A.EXPD_QTY, B.PROD_CLS_ID, " +
                "B.COLOR_ID, B.EDITION, B.SPEC_ID, C.BRAND_ID, " +
                (prodCatLength > 0 ?
                 "$SUBSTR$(C.PROD_CAT_ID, 1, " + prodCatLength +
                 ") AS PROD_CAT_ID " : "C.PROD_CAT_ID ") +
                "FROM $@ACCESS@((" +
                "$STB_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)" +
                "$@ACCESS@)$ " +
                "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)" +
                "$@ACCESS@)$ " +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM " +
                ") A INNER JOIN WAREH_AST B ON(A.WAREH_ID = B.WAREH_ID " +
                "AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION " +
                "AND $POS$(B.EGN_STR, '|') = 0 " +
                "AND $POS$(B.EGN_STR, $NUMBERTOSTR$(A.SPEC_ID) $+$ '=') = 1 " +
                "AND ($POS$(B.EGN_STR, '@') = 0 OR $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))) = " +
                rcvUnitId + "))" +
                "$@ACCESS@)$ WHERE B.STK_ON_HAND > B.QTY_CMTD " +
                "ORDER BY A.PROD_ID ASC, B.UNIT_QTY DESC");
              prodNs.setBigDecimal("UNIT_ID", unitId);
              prodNs.setString("STB_NUM", gdnNum);
              rs = prodNs.executeQuery();
              RecordSetHelper.loadFromResultSet(rs, stockAll);

              // "S" mode per product: rows come ordered by UNIT_QTY descending, so the largest
              // single-spec boxes are taken first. Each row takes min(stock boxes, whole boxes
              // that fit the still-open quantity). Example: BOX 25, first row UNIT_QTY 12 with 3
              // in stock gives 2 boxes and leaves 1. A next row of UNIT_QTY 6 then gets 0 boxes
              // and is deleted.
              if(stockAll.recordCount() > 0){
                BigDecimal prodId = stockAll.getRecord(0).getField("PROD_ID").getNumber();
                BigDecimal unitQty = stockAll.getRecord(0).getField("UNIT_QTY").getNumber();
                BigDecimal alloc = stockAll.getRecord(0).getField("BOX").getNumber();
                BigDecimal allocBox;
                for(i = 0; i < stockAll.recordCount(); i ++){
                  // Same product as the previous row: keep working down the open quantity carried
                  // in alloc.
                  if(prodId.equals(stockAll.getRecord(i).getField("PROD_ID").getNumber())){
                  }else{
                    prodId = stockAll.getRecord(i).getField("PROD_ID").getNumber();
                    alloc = stockAll.getRecord(i).getField("BOX").getNumber();
                    unitQty = stockAll.getRecord(i).getField("UNIT_QTY").getNumber();
                  }
                  if(alloc.compareTo(BigDecimal.ZERO) > 0){
                    // Both values are ints, so the division already truncates; floor does not
                    // change the result.
                    allocBox = new BigDecimal(Math.min(stockAll.getRecord(i).
                        getField("STK_BOX").getNumber().intValue(),
                                                       Math.floor(alloc.intValue() /
                        unitQty.intValue())));
                    stockAll.getRecord(i).getField("ALLOC_BOX").setNumber(
                        stockAll.getRecord(i).getField("ALLOC_BOX").getNumber().
                        add(allocBox));
                    alloc = alloc.subtract(allocBox.multiply(unitQty));
                    if (allocBox.compareTo(BigDecimal.ZERO) > 0) {
                      // The product is looked up in the demand rows, which come from the same
                      // stock-out detail, and its loose quantity is reduced by what the boxes now
                      // cover.
                      j = allocProdRows.locate(0, "PROD_ID", prodId, 0);
                      BigDecimal tmpQty = allocProdRows.getRecord(j).getField("ALLOC_QTY").getNumber().subtract(
                          stockAll.getRecord(i).getField("ALLOC_BOX").getNumber().
                          multiply(unitQty));
                      allocProdRows.getRecord(j).getField("ALLOC_QTY").setNumber(tmpQty);
                    }else{
                      // Deleting shifts later rows down, so the index steps back to revisit this
                      // position.
                      stockAll.delete(i);-- i;
                    }
                  }else{
                    stockAll.delete(i);-- i;
                  }
                }
              }
            }else if(bulkBxiSupplyMode.equals("M")){
              prodNs.prepare(
                "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY, B.STK_ON_HAND - B.QTY_CMTD AS STK_BOX, 0 AS BOX, 0 AS ALLOC_BOX, " +
                Global.GLOBAL_ID + " AS ZONE_ID, " + Global.GLOBAL_ID +
                " AS LOC_ID, 'T' AS HAS_STK " +
                "FROM $@ACCESS@($" +
                "(" +
                "SELECT DISTINCT " + warehouseId +
                " AS WAREH_ID, B.PROD_CLS_ID, " +
                "B.COLOR_ID, B.EDITION " +
                "FROM $@ACCESS@(" +
                "$STB_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)" +
                "$@ACCESS@)$ " +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM " +
                ") A INNER JOIN WAREH_AST B ON(A.WAREH_ID = B.WAREH_ID " +
                "AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION " +
                "AND ($POS$(B.EGN_STR, '@') = 0 OR $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))) = " +
                rcvUnitId + ")" + ")$@ACCESS@)$ " +
                "WHERE B.STK_ON_HAND > B.QTY_CMTD " +
                "ORDER BY A.PROD_CLS_ID ASC, B.COLOR_ID DESC, A.EDITION ASC ");
              prodNs.setBigDecimal("UNIT_ID", unitId);
              prodNs.setString("STB_NUM", gdnNum);
              rs = prodNs.executeQuery();
              RecordSetHelper.loadFromResultSet(rs, stockAll);
              if(stockAll.recordCount() > 0){
                // "M" mode: demand rows are indexed by class, colour and edition, so every
                // assortment row of a group sees the same per-spec demand records and reduces them
                // in place.
                Index stockAstIndex = new Index(new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION"});
                stockAstIndex.build(allocProdRows);
                int currentIdx = 0, nextIdx = 0;
                EigenStringHome eigenStringHome = (EigenStringHome)WaiterFactory.getWaiter(EigenStringHome.class);
                boolean pickCapable;
                BigDecimal pickBox;
                int maxPickBox;
                BigDecimal boxPickNum;
                int m;
                BigDecimal prodClsId = stockAll.getRecord(0).getField("PROD_CLS_ID").getNumber();
                BigDecimal colorId =stockAll.getRecord(0).getField("COLOR_ID").getNumber();
                String edition = stockAll.getRecord(0).getField("EDITION").getString();
                // Each pass handles one run of rows with equal class, colour and edition, from
                // currentIdx up to nextIdx, which excludes nextIdx. On the last run no differing
                // row is found, nextIdx stays equal to currentIdx, and the next check stretches it
                // to the end.
                for (i = 0; i < stockAll.recordCount(); i++) {
                  for (j = i; j < stockAll.recordCount(); j++) {
                    if (prodClsId.equals(stockAll.getRecord(j).getField("PROD_CLS_ID").getNumber()) &&
                        colorId.equals(stockAll.getRecord(j).getField("COLOR_ID").getNumber()) &&
                        edition.equals(stockAll.getRecord(j).getField("EDITION").getString())) {
                    }
                    else {
                      nextIdx = j;
                      prodClsId = stockAll.getRecord(j).getField("PROD_CLS_ID").getNumber();
                      colorId =stockAll.getRecord(j).getField("COLOR_ID").getNumber();
                      edition = stockAll.getRecord(j).getField("EDITION").getString();
                      break;
                    }
                  }
                  if (currentIdx == nextIdx) {
                    nextIdx = stockAll.recordCount();
                  }
                  Record[] stockAstList = stockAstIndex.list(new Object[] {
                    stockAll.getRecord(currentIdx).getField("PROD_CLS_ID").getNumber(),
                    stockAll.getRecord(currentIdx).getField("COLOR_ID").getNumber(),
                    stockAll.getRecord(currentIdx).getField("EDITION").getString()});
                  // Repeatedly picks the row in the run whose calcProportionalQty result is
                  // largest, takes as many boxes of it as demand allows, and stops once nothing
                  // more can be taken or every demand row is negative.
                  do {
                    pickCapable = false;
                    boxPickNum = BigDecimal.ZERO;
                    m = -1;
                    for (j = currentIdx; j < nextIdx; j++) {
                      if (stockAll.getRecord(j).getField("STK_BOX").getNumber().
                          compareTo(BigDecimal.ZERO) > 0) {
                        pickBox = calcProportionalQty(stockAll.getRecord(j).getField("EGN_STR").
                            getString(), stockAll.getRecord(j).getField("UNIT_QTY").getNumber(),
                            stockAstList, "ALLOC_QTY");
                        if (boxPickNum.compareTo(pickBox) < 0) {
                          boxPickNum = pickBox;
                          m = j;
                        }
                      }
                    }
                    if (boxPickNum.compareTo(BigDecimal.ZERO) > 0) {
                      // basics[n][0] is matched against SPEC_ID and basics[n][1] divides the
                      // demand, so each entry pairs a spec with its quantity per box.
                      BigDecimal[][] basics = eigenStringHome.parse(
                          stockAll.getRecord(m).getField("EGN_STR").getString());
                      maxPickBox = -1;
                      for (int n = 0; n < basics.length; n++) {
                        BigDecimal totalPickQty = BigDecimal.ZERO;
                        for (int k = 0; k < stockAstList.length; k++) {
                          if (basics[n][0].compareTo(stockAstList[k].getField(
                              "SPEC_ID").getNumber()) == 0) {
                            totalPickQty = totalPickQty.add(stockAstList[k].
                                getField("ALLOC_QTY").getNumber());
                          }
                        }
                        // The boxes possible for the row are the smallest whole result over its
                        // specs. Example: spec A needs 10 at 2 per box, giving 5; spec B needs 9
                        // at 3 per box, giving 3; so 3 boxes, then capped by STK_BOX.
                        BigDecimal pickBoxSpecScope = totalPickQty.divide(basics[n][1],
                            4, RoundingMode.FLOOR);
                        if (maxPickBox == -1) {
                          maxPickBox = pickBoxSpecScope.intValue();
                        }
                        else {
                          maxPickBox = Math.min(maxPickBox, pickBoxSpecScope.intValue());
                        }
                      }
                      if(maxPickBox > 0){
                        pickBox = new BigDecimal(Math.min(stockAll.getRecord(m).getField("STK_BOX").getNumber().intValue(), maxPickBox));
                        stockAll.getRecord(m).getField("ALLOC_BOX").setNumber(
                            stockAll.getRecord(m).getField("ALLOC_BOX").getNumber().
                            add(pickBox));
                        stockAll.getRecord(m).getField("STK_BOX").setNumber(
                            stockAll.getRecord(m).getField("STK_BOX").getNumber().
                            subtract(pickBox));
                        stockAll.getRecord(m).post();
                        // Only the first demand row of each spec is reduced (break), which can
                        // push it below zero.
                        for (int n = 0; n < basics.length; n++) {
                          for (int k = 0; k < stockAstList.length; k++) {
                            if (basics[n][0].compareTo(stockAstList[k].
                                getField("SPEC_ID").getNumber()) == 0) {
                              stockAstList[k].getField("ALLOC_QTY").setNumber(
                                  stockAstList[k].getField("ALLOC_QTY").getNumber().
                                  subtract(
                                      pickBox.multiply(basics[n][1])));
                              stockAstList[k].post();
                              break;
                            }
                          }
                        }
                        pickCapable = true;
                      }
                    }
                  }
                  while (pickCapable && !allNegative(stockAstList, "ALLOC_QTY"));
                  currentIdx = nextIdx;
                  // Set to nextIdx - 1 so the for-loop's increment lands on the start of the next
                  // run.
                  i = nextIdx - 1;
                }
              }
            }
            // Drops demand rows fully covered by boxes and assortment rows that got no box, so
            // neither becomes an empty note line.
            if(stockAll.recordCount() > 0){
              for (i = allocProdRows.recordCount() - 1; i >= 0; i --){
                if(allocProdRows.getRecord(i).getField("ALLOC_QTY").getNumber().compareTo(BigDecimal.ZERO) == 0){
                  allocProdRows.delete(i);
                }
              }
              for (i = stockAll.recordCount() - 1; i >= 0; i --){
                if(stockAll.getRecord(i).getField("ALLOC_BOX").getNumber().compareTo(BigDecimal.ZERO) == 0){
                  stockAll.delete(i);
                }
              }
            }
          }
        }
      }else{
        // Picking order by location stock: "T" sorts by available stock ascending, "F" descending,
        // and "I" by location number only. Any other value falls back to "T".
        String zonePickingRule = sysParameter.getValue("PICKING_RULE_FRAGMENT_FIRST").toUpperCase();
        if(!zonePickingRule.equals("F") && !zonePickingRule.equals("I")){
          zonePickingRule = "T";
        }
        if(boxReqd){ //按箱订货
          // For each box code, MIN picks one location holding at least one free box in an AD or AL
          // location. With no such location, the row falls back to the delivery location and zone
          // with HAS_STK 'F'.
          prodNs.prepare("SELECT A.BOX_CODE, B.PROD_CLS_ID, Z.BRAND_ID, " +
            (prodCatLength > 0 ?
            "$SUBSTR$(Z.PROD_CAT_ID, 1, " + prodCatLength +
            ") AS PROD_CAT_ID, " : "Z.PROD_CAT_ID, ") +
            "A.EXPD_BOX AS ALLOC_BOX, " +
            "$IIF$(MIN(C.ZONE_ID) IS NULL, " + delvZoneId + ", MIN(C.ZONE_ID)) AS ZONE_ID, " +
            "$IIF$(MIN(C.LOC_ID) IS NULL, " + delvLocId + ", MIN(C.LOC_ID)) AS LOC_ID, $IIF$(MIN(C.LOC_ID) IS NULL, 'F', 'T') AS HAS_STK " +
            "FROM $@ACCESS@(" +
            "(($STB_BOX A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)$@ACCESS@)$ " +
            "LEFT OUTER JOIN PROD_CLS Z ON (B.PROD_CLS_ID = Z.PROD_CLS_ID)$@ACCESS@)$ " +
            "LEFT OUTER JOIN " +
            "(" +
            "SELECT A.BOX_CODE, A.LOC_ID, B.ZONE_ID " +
            "FROM (LOC_BST A LEFT OUTER JOIN WAREH_LOC B ON (A.WAREH_ID = B.WAREH_ID AND A.LOC_ID = B.LOC_ID)) " +
            "\tWHERE A.WAREH_ID = " + warehouseId + " AND (A.STK_ON_HAND - A.QTY_CMTD) >= 1 AND B.LOC_PROP IN ('AD','AL')" +
            ") C ON (A.BOX_CODE = C.BOX_CODE)$@ACCESS@)$ " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND " +
            "B.BXI_ENABLED = :BXI_ENABLED " +
            "GROUP BY A.BOX_CODE, B.PROD_CLS_ID, Z.BRAND_ID, " +
            (prodCatLength > 0 ?
            "$SUBSTR$(Z.PROD_CAT_ID, 1, " + prodCatLength +
            "), " : "Z.PROD_CAT_ID, ") +
            "A.EXPD_BOX ");
            prodNs.setBigDecimal("UNIT_ID", unitId);
            prodNs.setString("STB_NUM", gdnNum);
            prodNs.setString("BXI_ENABLED", "T");
            rs = prodNs.executeQuery();
            RecordSetHelper.loadFromResultSet(rs, boxItemTmpRs);
            // The same prepared statement is run again with BXI_ENABLED 'F' to load the plain
            // cartons.
            prodNs.setBigDecimal("UNIT_ID", unitId);
            prodNs.setString("STB_NUM", gdnNum);
            prodNs.setString("BXI_ENABLED", "F");
            rs = prodNs.executeQuery();
            RecordSetHelper.loadFromResultSet(rs, cartonTmpRs);
        }else if(!boxReqd && boxItem){
          //按拼箱提货
          boolean supplyMakingUp = false;
          // If the stock-out already holds assortment lines, stock is computed from a combined
          // source instead of plain LOC_AST.
          prodNs.prepare("SELECT COUNT(*) AS CNT FROM STB_BXI WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
          prodNs.setBigDecimal("UNIT_ID", unitId);
          prodNs.setString("STB_NUM", gdnNum);
          rs = prodNs.executeQuery();
          if(rs.next() && rs.getInt("CNT") > 0){
            supplyMakingUp = true;
          }
          rs.close();
          String stockStr;
          if(supplyMakingUp){
            //单号直接拼入SQL，需转义单引号
            String gdnNumSql = gdnNum == null ? null : gdnNum.replace("'", "''");
            // The combined stock sums three parts per location and eigen string. The first is
            // assortment stock for lines with a known SAT_ID. The second is loose product stock
            // for lines whose SAT_ID is UNKNOWN_ID, counted per spec. The third is existing
            // assortment stock turned into single-spec strings and counted negative (0 - qty).
            // HAVING keeps only combinations where on-hand still exceeds committed.
            stockStr = "(SELECT A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SAT_ID, A.EGN_STR, A.LOC_ID, " +
            "SUM(A.STK_ON_HAND) AS STK_ON_HAND, SUM(A.QTY_CMTD) AS QTY_CMTD FROM " +
            "(SELECT B.WAREH_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.SAT_ID, B.EGN_STR, B.LOC_ID, B.STK_ON_HAND, B.QTY_CMTD " +
            "FROM STB_BXI A INNER JOIN LOC_AST B ON (B.WAREH_ID = " + warehouseId +
            " AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND " +
            "A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR) " +
            "WHERE A.UNIT_ID = " + unitId + " AND A.STB_NUM = '" + gdnNumSql + "'" +
            " AND A.SAT_ID <> " + Global.UNKNOWN_ID + " UNION ALL " +
            "SELECT C.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SAT_ID, A.EGN_STR, " +
            "C.LOC_ID, C.STK_ON_HAND, C.QTY_CMTD " +
            "FROM (" +
            "(" +
            "(SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SAT_ID, A.EGN_STR, B.SPEC_ID " +
            "FROM STB_BXI A INNER JOIN EGN_TBL_DTL B " +
            "ON (A.EGN_STR = B.EGN_STR) " +
            "WHERE UNIT_ID = " + unitId + " AND STB_NUM = '" + gdnNumSql + "'" +
            " AND SAT_ID = " + Global.UNKNOWN_ID + ") A " +
            "INNER JOIN PRODUCT B " +
            "ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND " +
            "A.EDITION = B.EDITION AND A.SPEC_ID = B.SPEC_ID)) " +
            "INNER JOIN LOC_STK C " +
            "ON (C.WAREH_ID = " + warehouseId + " AND B.PROD_ID = C.PROD_ID)" +
            ")" +
            " UNION ALL " +
            "SELECT B.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, " + Global.UNKNOWN_ID + " AS SAT_ID, " +
            "($NUMBERTOSTR$(C.SPEC_ID) $+$ '=1') AS EGN_STR, " +
            "B.LOC_ID, (0 - B.STK_ON_HAND * C.QTY) AS STK_ON_HAND, (0 - B.QTY_CMTD * C.QTY) AS QTY_CMTD " +
            "FROM (" +
            "(" +
            "(SELECT DISTINCT PROD_CLS_ID, COLOR_ID, EDITION " +
            "FROM STB_BXI " +
            "WHERE UNIT_ID = " + unitId + " AND STB_NUM = '" + gdnNumSql + "'" +
            " AND SAT_ID = " + Global.UNKNOWN_ID + ") A INNER JOIN LOC_AST B " +
            "ON (B.WAREH_ID = " + warehouseId +
            " AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND " +
            "A.EDITION = B.EDITION)) " +
            "INNER JOIN EGN_TBL_DTL C " +
            "ON (B.EGN_STR = C.EGN_STR)) " +
            ") A " +
            "GROUP BY A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SAT_ID, A.EGN_STR, A.LOC_ID " +
            "HAVING SUM(A.STK_ON_HAND) > SUM(A.QTY_CMTD))";
          }else{
            stockStr = "LOC_AST";
          }
          // Only AD and AL locations with free stock are offered. The LEFT JOIN below still
          // returns a stock-out line with no location at all, with LOC_ID null.
          stockStr = "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.LOC_ID, B.LOC_NUM, A.STK_ON_HAND, A.QTY_CMTD, B.ZONE_ID " +
                     "FROM (" + stockStr + " A INNER JOIN WAREH_LOC B ON (A.WAREH_ID = B.WAREH_ID AND A.LOC_ID = B.LOC_ID)) " +
                     "WHERE A.WAREH_ID = " + warehouseId + " AND (A.STK_ON_HAND - A.QTY_CMTD) > 0 AND B.LOC_PROP IN ('AD','AL')";
          prodNs.prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.EXPD_BOX AS BOX, 0 AS ALLOC_BOX, Z.BRAND_ID, " +
                         (prodCatLength > 0
                          ?
                          "$SUBSTR$(Z.PROD_CAT_ID, 1, " + prodCatLength + ") AS PROD_CAT_ID, "
                          : "Z.PROD_CAT_ID, ")
                         + "B.ZONE_ID, B.LOC_ID, B.LOC_NUM, (B.STK_ON_HAND - B.QTY_CMTD) AS STK_BOX, 'T' AS HAS_STK " +
                         "FROM $@ACCESS@(($STB_BXI A " +
                         "LEFT OUTER JOIN PROD_CLS Z ON (A.PROD_CLS_ID = Z.PROD_CLS_ID)$@ACCESS@)$ " +
                         "LEFT OUTER JOIN " +
                         "(" + stockStr +
                         ") B ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND " +
                         "A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR)$@ACCESS@)$ " +
                         "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND " +
                         "(B.LOC_ID IS NULL OR (B.STK_ON_HAND - B.QTY_CMTD) > 0) " +
                         "ORDER BY A.PROD_CLS_ID ASC, A.COLOR_ID ASC, A.EDITION ASC, A.EGN_STR ASC, " +
                         (zonePickingRule.equals("T") || zonePickingRule.equals("F") ?
                          "(B.STK_ON_HAND - B.QTY_CMTD) " + (zonePickingRule.equals("T") ? "ASC" : "DESC") + ", " : "") +
                         "B.LOC_NUM");
          prodNs.setBigDecimal("UNIT_ID", unitId);
          prodNs.setString("STB_NUM", gdnNum);
          rs = prodNs.executeQuery();
          RecordSetHelper.loadFromResultSet(rs, stockAll);
          // Per group of class, colour, edition and eigen string, the boxes asked for (BOX) are
          // taken from locations in the sorted order. Example: BOX 10, with locations holding 4
          // and 3, gives 4 and 3, and the remaining 3 go to a delivery-location row with HAS_STK
          // 'F'.
          if(stockAll.recordCount() > 0){
            BigDecimal prodClsId = stockAll.getRecord(0).getField("PROD_CLS_ID").getNumber();
            BigDecimal colorId =stockAll.getRecord(0).getField("COLOR_ID").getNumber();
            String edition = stockAll.getRecord(0).getField("EDITION").getString();
            String egnStr = stockAll.getRecord(0).getField("EGN_STR").getString();
            BigDecimal satId = null;
            BigDecimal unitQty;
            BigDecimal alloc;
            if(!stockAll.getRecord(0).getField("SAT_ID").isNull()){
              satId = stockAll.getRecord(0).getField("SAT_ID").getNumber();
            }
            unitQty = stockAll.getRecord(0).getField("UNIT_QTY").getNumber();
            alloc = stockAll.getRecord(0).getField("BOX").getNumber();
            i = 0;
            while(i < stockAll.recordCount()){
              if(prodClsId.equals(stockAll.getRecord(i).getField("PROD_CLS_ID").getNumber()) &&
                 colorId.equals(stockAll.getRecord(i).getField("COLOR_ID").getNumber()) &&
                 edition.equals(stockAll.getRecord(i).getField("EDITION").getString()) &&
                 egnStr.equals(stockAll.getRecord(i).getField("EGN_STR").getString())){
              }else{
                //上一组尚有未分配箱数时，补一条从发货库位提货的记录
                if(alloc.compareTo(BigDecimal.ZERO) != 0){
                  // The leftover row is inserted before the first row of the new group, so i is
                  // moved past it to keep pointing at that row.
                  record = stockAll.insert(i);
                  record.getField("PROD_CLS_ID").setNumber(prodClsId);
                  record.getField("COLOR_ID").setNumber(colorId);
                  record.getField("EDITION").setString(edition);
                  record.getField("EGN_STR").setString(egnStr);
                  record.getField("SAT_ID").setNumber(satId);
                  record.getField("UNIT_QTY").setNumber(unitQty);

                  record.getField("ZONE_ID").setNumber(delvZoneId);
                  record.getField("LOC_ID").setNumber(delvLocId);
                  record.getField("HAS_STK").setString("F");

                  record.getField("ALLOC_BOX").setNumber(alloc);
                  record.post(); i++;
                }
                prodClsId = stockAll.getRecord(i).getField("PROD_CLS_ID").getNumber();
                colorId =stockAll.getRecord(i).getField("COLOR_ID").getNumber();
                edition = stockAll.getRecord(i).getField("EDITION").getString();
                egnStr = stockAll.getRecord(i).getField("EGN_STR").getString();
                alloc = stockAll.getRecord(i).getField("BOX").getNumber();
                // SAT_ID is reset to null when the row has none, so a previous group's value does
                // not carry over.
                if(!stockAll.getRecord(i).getField("SAT_ID").isNull()){
                  satId = stockAll.getRecord(i).getField("SAT_ID").getNumber();
                }else{
                  satId = null;
                }
                unitQty = stockAll.getRecord(i).getField("UNIT_QTY").getNumber();
              }
              //仍有未分配箱数时
              if(alloc.compareTo(BigDecimal.ZERO) > 0){
                //当行无库存标志时
                if(stockAll.getRecord(i).getField("LOC_ID").isNull()){
                  //从发货库位提货
                  stockAll.getRecord(i).getField("LOC_ID").setNumber(delvLocId);
                  stockAll.getRecord(i).getField("ZONE_ID").setNumber(delvZoneId);

                  stockAll.getRecord(i).getField("ALLOC_BOX").setNumber(alloc);
                  alloc = BigDecimal.ZERO;
                  stockAll.getRecord(i).getField("HAS_STK").setString("F");
                }else{
                  //计算提货箱数
                  BigDecimal alloc1 = new BigDecimal(Math.min(alloc.intValue(), stockAll.getRecord(i).getField("STK_BOX").getNumber().intValue()));
                  stockAll.getRecord(i).getField("ALLOC_BOX").setNumber(alloc1);
                  alloc = alloc.subtract(alloc1);
                }
                // Rows after the group's demand is met are deleted without advancing i, because
                // the next row shifts into place.
                i ++;
              }else{
                //删除此记录
                stockAll.delete(i);
              }
            }
            // The last group has no following row to trigger the insert, so its remainder is
            // appended here.
            if(alloc.compareTo(BigDecimal.ZERO) != 0){
              record = stockAll.append();
              record.getField("PROD_CLS_ID").setNumber(prodClsId);
              record.getField("COLOR_ID").setNumber(colorId);
              record.getField("EDITION").setString(edition);
              record.getField("EGN_STR").setString(egnStr);
              record.getField("SAT_ID").setNumber(satId);
              record.getField("UNIT_QTY").setNumber(unitQty);

              record.getField("ZONE_ID").setNumber(delvZoneId);
              record.getField("LOC_ID").setNumber(delvLocId);
              record.getField("HAS_STK").setString("F");
              record.getField("ALLOC_BOX").setNumber(alloc);
              record.post();
            }
          }
        }else if(!boxReqd && !boxItem){
          // orgRS keeps the ordered quantities per product. allocProdRows holds candidate
          // locations per product, whose STK_QTY is net of free assortment stock (D) and free
          // plain-carton stock (E) at the same location.
          RecordSet orgRS = new RecordSet();
          //获取订货明细
          prodNs.prepare(
            "SELECT A.PROD_ID, H.PROD_CLS_ID, H.COLOR_ID, H.EDITION, H.SPEC_ID, I.BRAND_ID, " +
            (prodCatLength > 0 ?
             "$SUBSTR$(I.PROD_CAT_ID, 1, " + prodCatLength + ") AS PROD_CAT_ID, " :
             "I.PROD_CAT_ID, ") +
            " A.EXPD_QTY AS ALLOC_QTY, " + Global.GLOBAL_ID +
            " AS ZONE_ID, " + Global.GLOBAL_ID + " AS LOC_ID " +
            "FROM ((STB_DTL A " +
            "INNER JOIN PRODUCT H ON (A.PROD_ID = H.PROD_ID)) " +
            "INNER JOIN PROD_CLS I ON (H.PROD_CLS_ID = I.PROD_CLS_ID)) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM " +
            "ORDER BY A.PROD_ID ASC");
          prodNs.setBigDecimal("UNIT_ID", unitId);
          prodNs.setString("STB_NUM", gdnNum);
          rs = prodNs.executeQuery();
          RecordSetHelper.loadFromResultSet(rs, orgRS);
            //获取备货明细
            prodNs.prepare(
              "SELECT A.PROD_ID, I.PROD_CLS_ID, I.BRAND_ID, " +
              (prodCatLength > 0 ?
               "$SUBSTR$(I.PROD_CAT_ID, 1, " + prodCatLength + ") AS PROD_CAT_ID, " :
               "I.PROD_CAT_ID, ")  +
              "B.LOC_ID, B.ZONE_ID, B.LOC_NUM, " +
              "(B.STK_ON_HAND - B.QTY_CMTD - $IIF$(D.AST_QTY IS NULL, 0, D.AST_QTY) - $IIF$(E.BST_QTY IS NULL, 0, E.BST_QTY)) AS STK_QTY, " +
              "A.EXPD_QTY AS QTY, 0 AS ALLOC_QTY, 'T' AS HAS_STK " +
              "FROM $@ACCESS@((((($STB_DTL A " +
              "LEFT OUTER JOIN " +
              "(" +
              "SELECT A.PROD_ID, A.LOC_ID, B.ZONE_ID, B.LOC_NUM, A.STK_ON_HAND, A.QTY_CMTD " +
              "FROM (LOC_STK A LEFT OUTER JOIN WAREH_LOC B " +
              "ON (A.WAREH_ID = B.WAREH_ID AND A.LOC_ID = B.LOC_ID)) " +
              "\tWHERE A.WAREH_ID = " + warehouseId + " AND B.LOC_PROP IN ('AD','AL') AND (A.STK_ON_HAND - A.QTY_CMTD) > 0" +
              ") B " +
              "ON (A.PROD_ID = B.PROD_ID)$@ACCESS@)$ " +
              "LEFT OUTER JOIN " +
              "(" +
              "SELECT B.PROD_ID, A.LOC_ID, $IIF$(SUM(A.QTY) IS NULL, 0, SUM(A.QTY)) AS AST_QTY " +
              "FROM (" +
              "(" +
              "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.LOC_ID, B.SPEC_ID, (A.STK_ON_HAND - A.QTY_CMTD) * A.UNIT_QTY AS QTY " +
              "FROM LOC_AST A INNER JOIN EGN_TBL_DTL B ON (A.EGN_STR = B.EGN_STR) " +
              "WHERE A.WAREH_ID = " + warehouseId + " AND (A.STK_ON_HAND - A.QTY_CMTD) > 0" +
              ") A " +
              "INNER JOIN PRODUCT B ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.SPEC_ID = B.SPEC_ID)" +
              ")" +
              "GROUP BY A.LOC_ID, B.PROD_ID" +
              ") D " +
              "ON (B.PROD_ID = D.PROD_ID AND B.LOC_ID = D.LOC_ID)$@ACCESS@)$ " +
              "LEFT OUTER JOIN " +
              "(" +
              "SELECT A.LOC_ID, B.PROD_ID, SUM((A.STK_ON_HAND - A.QTY_CMTD) * B.QTY) AS BST_QTY " +
              "FROM LOC_BST A INNER JOIN BOX_DTL B ON (A.BOX_CODE = B.BOX_CODE) " +
              "WHERE A.WAREH_ID = " + warehouseId + " AND A.BXI_ENABLED = 'F' AND (A.STK_ON_HAND - A.QTY_CMTD) > 0 " +
              "GROUP BY A.LOC_ID, B.PROD_ID" +
              ") E " +
              "ON (B.PROD_ID = E.PROD_ID AND B.LOC_ID = E.LOC_ID)" +
              "$@ACCESS@)$ INNER JOIN PRODUCT H ON (A.PROD_ID = H.PROD_ID)$@ACCESS@)$ " +
              "INNER JOIN PROD_CLS I ON (H.PROD_CLS_ID = I.PROD_CLS_ID)$@ACCESS@)$ " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND " +
              "(B.LOC_ID IS NULL OR (B.STK_ON_HAND - B.QTY_CMTD - $IIF$(D.AST_QTY IS NULL, 0, D.AST_QTY) - $IIF$(E.BST_QTY IS NULL, 0, E.BST_QTY)) > 0)" +
              " ORDER BY A.PROD_ID ASC, " +
              (zonePickingRule.equals("T") || zonePickingRule.equals("F") ?
              "(B.STK_ON_HAND - B.QTY_CMTD - $IIF$(D.AST_QTY IS NULL, 0, D.AST_QTY) - $IIF$(E.BST_QTY IS NULL, 0, E.BST_QTY)) " + (zonePickingRule.equals("T") ? "ASC" : "DESC") + ", " : "") +
              "B.LOC_NUM");
            prodNs.setBigDecimal("UNIT_ID", unitId);
            prodNs.setString("STB_NUM", gdnNum);
            rs = prodNs.executeQuery();
            RecordSetHelper.loadFromResultSet(rs, allocProdRows);
            if(astAdopted && bulkBxiSupplyMode != null){
              // Same "S" allocation as the location-free branch, restricted to AD and AL locations
              // and ordered by the picking rule within each UNIT_QTY.
              if(bulkBxiSupplyMode.equals("S")){
                prodNs.prepare(
                  "SELECT A.PROD_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.BRAND_ID, A.PROD_CAT_ID, B.EGN_STR, B.SAT_ID, B.UNIT_QTY, B.STK_ON_HAND - B.QTY_CMTD AS STK_BOX, A.EXPD_QTY AS BOX, 0 AS ALLOC_BOX, " +
                  "D.ZONE_ID, B.LOC_ID, D.LOC_NUM, 'T' AS HAS_STK " +
                  "FROM $@ACCESS@(" +
                  "($(SELECT " + warehouseId +
                  " AS WAREH_ID, A.PROD_ID, A.EXPD_QTY, B.PROD_CLS_ID, " +
                  "B.COLOR_ID, B.EDITION, B.SPEC_ID, C.BRAND_ID, " +
                  (prodCatLength > 0 ?
                   "$SUBSTR$(C.PROD_CAT_ID, 1, " + prodCatLength + ") AS PROD_CAT_ID " :
                   "C.PROD_CAT_ID ") +
                  "FROM $@ACCESS@((" +
                  "$STB_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)" +
                  "$@ACCESS@)$ " +
                  "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)" +
                  "$@ACCESS@)$ " +
                  "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM " +
                  ") A INNER JOIN LOC_AST B ON(A.WAREH_ID = B.WAREH_ID " +
                  "AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION " +
                  "AND $POS$(B.EGN_STR, '|') = 0 " +
                  "AND $POS$(B.EGN_STR, $NUMBERTOSTR$(A.SPEC_ID) $+$ '=') = 1 " +
                  "AND ($POS$(B.EGN_STR, '@') = 0 OR $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))) = " +
                  rcvUnitId + "))" +
                  "$@ACCESS@)$ LEFT OUTER JOIN WAREH_LOC D ON (B.WAREH_ID = D.WAREH_ID AND B.LOC_ID = D.LOC_ID)$@ACCESS@)$ " +
                  "WHERE B.STK_ON_HAND > B.QTY_CMTD AND D.LOC_PROP IN (:LOC_PROP1,:LOC_PROP2)" +
                  "ORDER BY A.PROD_ID ASC, B.UNIT_QTY DESC, " +
                  (zonePickingRule.equals("T") || zonePickingRule.equals("F") ?
                  "(B.STK_ON_HAND - B.QTY_CMTD) " + (zonePickingRule.equals("T") ? "ASC" : "DESC") + ", " : "") +
                  "D.LOC_NUM");
                prodNs.setBigDecimal("UNIT_ID", unitId);
                prodNs.setString("STB_NUM", gdnNum);
                prodNs.setString("LOC_PROP1", "AD");
                prodNs.setString("LOC_PROP2", "AL");
                rs = prodNs.executeQuery();
                RecordSetHelper.loadFromResultSet(rs, stockAll);
                if(stockAll.recordCount() > 0){
                  BigDecimal prodId = stockAll.getRecord(0).getField("PROD_ID").getNumber();
                  BigDecimal unitQty = stockAll.getRecord(0).getField("UNIT_QTY").getNumber();
                  BigDecimal alloc = stockAll.getRecord(0).getField("BOX").getNumber();
                  BigDecimal allocBox;
                  for(i = 0; i < stockAll.recordCount(); i ++){
                    if(prodId.equals(stockAll.getRecord(i).getField("PROD_ID").getNumber())){
                    }else{
                      prodId = stockAll.getRecord(i).getField("PROD_ID").getNumber();
                      alloc = stockAll.getRecord(i).getField("BOX").getNumber();
                      unitQty = stockAll.getRecord(i).getField("UNIT_QTY").getNumber();
                    }
                    if(alloc.compareTo(BigDecimal.ZERO) > 0){
                      allocBox = new BigDecimal(Math.min(stockAll.getRecord(i).
                          getField("STK_BOX").getNumber().intValue(),
                                                         Math.floor(alloc.intValue() /
                          unitQty.intValue())));
                      stockAll.getRecord(i).getField("ALLOC_BOX").setNumber(
                          stockAll.getRecord(i).getField("ALLOC_BOX").getNumber().
                          add(allocBox));
                      alloc = alloc.subtract(allocBox.multiply(unitQty));
                      if (allocBox.compareTo(BigDecimal.ZERO) > 0) {
                        // Box allocation reduces the demand in orgRS. The location rows are filled
                        // from it afterwards.
                        j = orgRS.locate(0, "PROD_ID", prodId, 0);
                        BigDecimal tmpQty = orgRS.getRecord(j).getField("ALLOC_QTY").getNumber().subtract(
                            stockAll.getRecord(i).getField("ALLOC_BOX").getNumber().
                            multiply(unitQty));
                        orgRS.getRecord(j).getField("ALLOC_QTY").setNumber(tmpQty);
                      }else{
                        stockAll.delete(i);-- i;
                      }
                    }else{
                      stockAll.delete(i);-- i;
                    }
                  }
                }
              }else if(bulkBxiSupplyMode.equals("M")){
                // Same "M" allocation as the location-free branch, with rows limited to AD and AL
                // locations.
                prodNs.prepare(
                  "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY, B.STK_ON_HAND - B.QTY_CMTD AS STK_BOX, 0 AS BOX, 0 AS ALLOC_BOX, " +
                  "D.ZONE_ID, B.LOC_ID, D.LOC_NUM, 'T' AS HAS_STK " +
                  "FROM $@ACCESS@(" +
                  "($(SELECT DISTINCT " + warehouseId +
                  " AS WAREH_ID, B.PROD_CLS_ID, " +
                  "B.COLOR_ID, B.EDITION " +
                  "FROM $@ACCESS@(" +
                  "$STB_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)" +
                  "$@ACCESS@)$ " +
                  "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM " +
                  ") A INNER JOIN LOC_AST B ON(A.WAREH_ID = B.WAREH_ID " +
                  "AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION " +
                  "AND ($POS$(B.EGN_STR, '@') = 0 OR $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))) = " +
                  rcvUnitId + ")" + ")$@ACCESS@)$ " +
                  "LEFT OUTER JOIN WAREH_LOC D ON (B.WAREH_ID = D.WAREH_ID AND B.LOC_ID = D.LOC_ID)$@ACCESS@)$ " +
                  "WHERE B.STK_ON_HAND > B.QTY_CMTD AND D.LOC_PROP IN (:LOC_PROP1,:LOC_PROP2)" +
                  "ORDER BY A.PROD_CLS_ID ASC, B.COLOR_ID DESC, A.EDITION ASC, " +
                  (zonePickingRule.equals("T") || zonePickingRule.equals("F") ?
                  "(B.STK_ON_HAND - B.QTY_CMTD) " + (zonePickingRule.equals("T") ? "ASC" : "DESC") + ", " : "") +
                  "D.LOC_NUM");
                prodNs.setBigDecimal("UNIT_ID", unitId);
                prodNs.setString("STB_NUM", gdnNum);
                prodNs.setString("LOC_PROP1", "AD");
                prodNs.setString("LOC_PROP2", "AL");
                rs = prodNs.executeQuery();
                RecordSetHelper.loadFromResultSet(rs, stockAll);
                if(stockAll.recordCount() > 0){
                  Index stockAstIndex = new Index(new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION"});
                  stockAstIndex.build(orgRS);
                  int currentIdx = 0, nextIdx = 0;
                  EigenStringHome eigenStringHome = (EigenStringHome)WaiterFactory.getWaiter(EigenStringHome.class);
                  boolean pickCapable; BigDecimal pickBox, boxPickNum; int maxPickBox; int m;
                  BigDecimal prodClsId = stockAll.getRecord(0).getField("PROD_CLS_ID").getNumber();
                  BigDecimal colorId =stockAll.getRecord(0).getField("COLOR_ID").getNumber();
                  String edition = stockAll.getRecord(0).getField("EDITION").getString();
                  for(i = 0; i < stockAll.recordCount(); i ++){
                    for(j = i; j < stockAll.recordCount(); j ++){
                      if(prodClsId.equals(stockAll.getRecord(j).getField("PROD_CLS_ID").getNumber()) &&
                         colorId.equals(stockAll.getRecord(j).getField("COLOR_ID").getNumber()) &&
                         edition.equals(stockAll.getRecord(j).getField("EDITION").getString())){
                      }else{
                        nextIdx = j;
                        prodClsId = stockAll.getRecord(j).getField("PROD_CLS_ID").getNumber();
                        colorId =stockAll.getRecord(j).getField("COLOR_ID").getNumber();
                        edition = stockAll.getRecord(j).getField("EDITION").getString();
                        break;
                      }
                    }
                    if(currentIdx == nextIdx){
                      nextIdx = stockAll.recordCount();
                    }
                    Record[] stockAstList = stockAstIndex.list(new Object[] {
                      stockAll.getRecord(currentIdx).getField("PROD_CLS_ID").getNumber(),
                      stockAll.getRecord(currentIdx).getField("COLOR_ID").getNumber(),
                      stockAll.getRecord(currentIdx).getField("EDITION").getString()});
                    do{
                      pickCapable = false;
                      boxPickNum = BigDecimal.ZERO;
                      m = -1;
                      for(j = currentIdx; j < nextIdx; j ++){
                        if(stockAll.getRecord(j).getField("STK_BOX").getNumber().compareTo(BigDecimal.ZERO) > 0){
                          pickBox = calcProportionalQty(stockAll.getRecord(j).getField("EGN_STR").getString(), stockAll.getRecord(j).getField("UNIT_QTY").getNumber(),
                                                        stockAstList, "ALLOC_QTY");
                          if(boxPickNum.compareTo(pickBox) < 0){
                            boxPickNum = pickBox; m = j;
                          }
                        }
                      }
                      if(boxPickNum.compareTo(BigDecimal.ZERO) > 0){
                        BigDecimal[][] basics = eigenStringHome.parse(stockAll.getRecord(m).getField("EGN_STR").getString());
                        maxPickBox = -1;
                        for(int n = 0; n < basics.length; n ++){
                          BigDecimal totalPickQty = BigDecimal.ZERO;
                          for(int k = 0; k < stockAstList.length; k ++){
                            if(basics[n][0].compareTo(stockAstList[k].getField("SPEC_ID").getNumber()) == 0){
                              totalPickQty = totalPickQty.add(stockAstList[k].getField("ALLOC_QTY").getNumber());
                            }
                          }
                          BigDecimal pickBoxSpecScope = totalPickQty.divide(basics[n][1], 4, RoundingMode.FLOOR);
                          if(maxPickBox == -1){
                            maxPickBox = pickBoxSpecScope.intValue();
                          }else{
                            maxPickBox = Math.min(maxPickBox, pickBoxSpecScope.intValue());
                          }
                        }
                        if(maxPickBox > 0){
                          pickBox = new BigDecimal(Math.min(stockAll.getRecord(m).getField("STK_BOX").getNumber().intValue(), maxPickBox));
                          stockAll.getRecord(m).getField("ALLOC_BOX").setNumber(
                              stockAll.getRecord(m).getField("ALLOC_BOX").getNumber().
                              add(pickBox));
                          stockAll.getRecord(m).getField("STK_BOX").setNumber(
                              stockAll.getRecord(m).getField("STK_BOX").getNumber().
                              subtract(pickBox));
                          stockAll.getRecord(m).post();
                          for(int n = 0; n < basics.length; n ++){
                            for(int k = 0; k < stockAstList.length; k ++){
                              if(basics[n][0].compareTo(stockAstList[k].getField("SPEC_ID").getNumber()) == 0){
                                stockAstList[k].getField("ALLOC_QTY").setNumber(stockAstList[k].getField("ALLOC_QTY").getNumber().subtract(pickBox.multiply(basics[n][1])));
                                stockAstList[k].post();
                                break;
                              }
                            }
                          }
                          pickCapable = true;
                        }
                      }
                    }
                    while(pickCapable && !allNegative(stockAstList, "ALLOC_QTY"));
                    currentIdx = nextIdx;
                    i = nextIdx - 1;
                  }
                }
              }
              // Demand left in orgRS after whole boxes were taken is spread back over the location
              // rows in allocProdRows. It is a merge walk that relies on both sets being ordered
              // by PROD_ID ascending. Each matching row's QTY is first reset to zero, so only the
              // re-spread amount stays. A product whose demand boxes fully covered keeps QTY 0 on
              // every row, and those rows are dropped by the allocation loop below.
              if(stockAll.recordCount() > 0){
                i = 0;
                for(j = 0; j < orgRS.recordCount(); j ++){
                  BigDecimal tmpAlloc = orgRS.getRecord(j).getField("ALLOC_QTY").getNumber();
                  BigDecimal prodId = orgRS.getRecord(j).getField("PROD_ID").getNumber();
                  while(i < allocProdRows.recordCount()){
                    if(prodId.compareTo(allocProdRows.getRecord(i).getField("PROD_ID").getNumber()) == 0){
                      allocProdRows.getRecord(i).getField("QTY").setNumber(BigDecimal.ZERO);
                      if(tmpAlloc.compareTo(BigDecimal.ZERO) > 0){
                        BigDecimal alloc1 = new BigDecimal(Math.min(tmpAlloc.intValue(), allocProdRows.getRecord(i).getField("STK_QTY").getNumber().intValue()));
                        if(alloc1.compareTo(BigDecimal.ZERO) > 0){
                          allocProdRows.getRecord(i).getField("QTY").setNumber(alloc1);
                          allocProdRows.getRecord(i).post();
                          tmpAlloc = tmpAlloc.subtract(alloc1);
                        }
                      }
                    }else if(prodId.compareTo(allocProdRows.getRecord(i).getField("PROD_ID").getNumber()) < 0){
                      // The cursor steps back one row before moving to the next demand product, so
                      // the following pass begins at or before its first row. The extra row is
                      // skipped because its PROD_ID is smaller.
                      if(i != 0){
                        i --;
                      }
                      break;
                    }
                    i ++;
                  }
                }
              }
            }
            // Same walk as for assortment rows, in pieces: each product's QTY is taken from
            // locations in order, and any remainder goes to a delivery-location row with HAS_STK
            // 'F'.
            if(allocProdRows.recordCount() > 0){
              BigDecimal prodId = allocProdRows.getRecord(0).getField("PROD_ID").getNumber();
              BigDecimal alloc = allocProdRows.getRecord(0).getField("QTY").getNumber();
              i = 0;
              while(i < allocProdRows.recordCount()){
                if(prodId.equals(allocProdRows.getRecord(i).getField("PROD_ID").getNumber())){
                }else{
                  //上一产品尚有未分配数量时，补一条从发货库位提货的记录
                  if(alloc.compareTo(BigDecimal.ZERO) != 0){
                    // Inserted before the next product's first row; i++ keeps the cursor on that
                    // row.
                    record = allocProdRows.insert(i);
                    record.getField("PROD_ID").setNumber(prodId);
                    record.getField("ZONE_ID").setNumber(delvZoneId);
                    record.getField("LOC_ID").setNumber(delvLocId);
                    record.getField("ALLOC_QTY").setNumber(alloc);
                    record.getField("HAS_STK").setString("F");
                    record.post(); i++;
                  }
                  prodId = allocProdRows.getRecord(i).getField("PROD_ID").getNumber();
                  alloc = allocProdRows.getRecord(i).getField("QTY").getNumber();
                }
                //仍有未分配数量时
                if(alloc.compareTo(BigDecimal.ZERO) > 0){
                  //当行无库存标志时
                  if(allocProdRows.getRecord(i).getField("LOC_ID").isNull()){
                    //从发货库位提货
                    allocProdRows.getRecord(i).getField("LOC_ID").setNumber(delvLocId);
                    allocProdRows.getRecord(i).getField("ZONE_ID").setNumber(delvZoneId);
                    allocProdRows.getRecord(i).getField("ALLOC_QTY").setNumber(alloc);
                    allocProdRows.getRecord(i).getField("HAS_STK").setString("F");
                    alloc = BigDecimal.ZERO;
                  }else{
                    //计算提货数量
                    BigDecimal alloc1 = new BigDecimal(Math.min(alloc.intValue(), allocProdRows.getRecord(i).getField("STK_QTY").getNumber().intValue()));
                    allocProdRows.getRecord(i).getField("ALLOC_QTY").setNumber(alloc1);
                    alloc = alloc.subtract(alloc1);
                  }
                  i ++;
                }else{
                  //删除此记录
                  allocProdRows.delete(i);
                }
              }
              if(alloc.compareTo(BigDecimal.ZERO) != 0){
                record = allocProdRows.append();
                record.getField("PROD_ID").setNumber(prodId);
                record.getField("ZONE_ID").setNumber(delvZoneId);
                record.getField("LOC_ID").setNumber(delvLocId);
                record.getField("ALLOC_QTY").setNumber(alloc);
                record.getField("HAS_STK").setString("F");
                record.post();
              }
            }
        }
      }

      Record record1;
      HashMap miniNobled = new HashMap();
      ArrayList miniHeged = new ArrayList();
      String prevSplittedByStr = "";
      String currentSplittedByStr = "";
      BigDecimal prevSplittedByDec = Global.GLOBAL_ID;
      BigDecimal currentSplittedByDec = Global.GLOBAL_ID;
      boolean splittedByBrand = false;
      // The index orders rows by zone, and by the split column when one is set, so every zone or
      // split value forms one run. A change in either starts a new note.
      Index stockAstIndex = new Index(new String[]{"ZONE_ID"});
      if(pknSplittedBy != null && pknSplittedBy.trim().length() > 0){
        stockAstIndex = new Index(new String[]{"ZONE_ID", pknSplittedByBrand});
        splittedByBrand = true;
      }

      if(allocProdRows.recordCount() > 0){
        stockAstIndex.build(allocProdRows);
        Record[] stockAstList = stockAstIndex.list();
        BigDecimal prevZoneId = stockAstList[0].getField("ZONE_ID").getNumber();
        // The class split compares numbers through the Dec pair and every other split compares
        // strings through the Str pair. The pair not in use keeps its initial value on both sides,
        // so it never signals a change.
        if(pknSplittedBy.equals("PROD_CLS")){
          prevSplittedByDec = splittedByBrand ?  stockAstList[0].getField(pknSplittedByBrand).getNumber() : prevSplittedByDec;
        }else{
          prevSplittedByStr = splittedByBrand ?  stockAstList[0].getField(pknSplittedByBrand).getString() : prevSplittedByStr;
        }
        for(i = 0; i < stockAstList.length; i ++){
          BigDecimal currentZoneId = stockAstList[i].getField("ZONE_ID").getNumber();
          if(pknSplittedBy.equals("PROD_CLS")){
            currentSplittedByDec = splittedByBrand ? stockAstList[i].getField(pknSplittedByBrand).getNumber() : currentSplittedByDec;
          }else{
            currentSplittedByStr = splittedByBrand ? stockAstList[i].getField(pknSplittedByBrand).getString() : currentSplittedByStr;
          }
          if ( (pknSplittedByZone && prevZoneId.compareTo(currentZoneId) != 0) ||
              (splittedByBrand && (!prevSplittedByStr.equals(currentSplittedByStr) || prevSplittedByDec.compareTo(currentSplittedByDec) != 0))) {
            // The rows collected so far become one note; the working set is cleared and reused for
            // the next run.
            miniHeged.add((RecordSet)orgPickingNdlDBRRS.clone());
            orgPickingNdlDBRRS.clear();
            prevZoneId = new BigDecimal(currentZoneId.intValue());
            prevSplittedByStr = currentSplittedByStr;
            prevSplittedByDec = new BigDecimal(currentSplittedByDec.intValue());
          }
          record = orgPickingNdlDBRRS.append();
          record.getField("PROD_ID").setNumber(stockAstList[i].getField("PROD_ID").getNumber());
          record.getField("LOC_ID").setNumber(stockAstList[i].getField("LOC_ID").getNumber());
          record.getField("ALLOC_QTY").setNumber(stockAstList[i].getField("ALLOC_QTY").getNumber());
          // The actual quantity is prefilled only when pick-all is set, and with locations only
          // for rows that really have stock. Delivery-location fallback rows start at 0.
          record.getField("ACT_QTY").setNumber((pickAll && (!warehouseLocAdopted || (warehouseLocAdopted && BoolStr.getBoolean(stockAstList[i].getField("HAS_STK").getString())))) ?
                                               stockAstList[i].getField("ALLOC_QTY").getNumber() : BigDecimal.ZERO);
          record.post();
        }
        // The final run is closed here, because no change follows it inside the loop.
        miniHeged.add((RecordSet)orgPickingNdlDBRRS.clone());
        miniNobled.put(StockForm.BULK, (RecordSet[])miniHeged.toArray(new RecordSet[0]));
        miniHeged.clear();
      }
      if(stockAll.recordCount() > 0){
        stockAstIndex.build(stockAll);
        Record[] stockAstList = stockAstIndex.list();
        BigDecimal prevZoneId = stockAstList[0].getField("ZONE_ID").getNumber();
        if(pknSplittedBy.equals("PROD_CLS")){
          prevSplittedByDec = splittedByBrand ?  stockAstList[0].getField(pknSplittedByBrand).getNumber() : prevSplittedByDec;
        }else{
          prevSplittedByStr = splittedByBrand ?  stockAstList[0].getField(pknSplittedByBrand).getString() : prevSplittedByStr;
        }
        for(i = 0; i < stockAstList.length; i ++){
          BigDecimal currentZoneId = stockAstList[i].getField("ZONE_ID").getNumber();
          if(pknSplittedBy.equals("PROD_CLS")){
            currentSplittedByDec = splittedByBrand ? stockAstList[i].getField(pknSplittedByBrand).getNumber() : currentSplittedByDec;
          }else{
            currentSplittedByStr = splittedByBrand ? stockAstList[i].getField(pknSplittedByBrand).getString() : currentSplittedByStr;
          }
          if ( (pknSplittedByZone && prevZoneId.compareTo(currentZoneId) != 0) ||
              (splittedByBrand && (!prevSplittedByStr.equals(currentSplittedByStr)|| prevSplittedByDec.compareTo(currentSplittedByDec) != 0))) {
            miniHeged.add((RecordSet)orgPickingNdlIrregularRS.clone());
            orgPickingNdlIrregularRS.clear();
            prevZoneId = new BigDecimal(currentZoneId.intValue());
            prevSplittedByStr = currentSplittedByStr;
            prevSplittedByDec = new BigDecimal(currentSplittedByDec.intValue());
          }

          record = orgPickingNdlIrregularRS.append();
          record.getField("PROD_CLS_ID").setNumber(stockAstList[i].getField("PROD_CLS_ID").getNumber());
          record.getField("COLOR_ID").setNumber(stockAstList[i].getField("COLOR_ID").getNumber());
          record.getField("EDITION").setString(stockAstList[i].getField("EDITION").getString());
          record.getField("EGN_STR").setString(stockAstList[i].getField("EGN_STR").getString());
          if(stockAstList[i].getField("SAT_ID").isNull()){
            record.getField("SAT_ID").setNumber(null);
          }else{
            record.getField("SAT_ID").setNumber(stockAstList[i].getField("SAT_ID").getNumber());
          }
          record.getField("UNIT_QTY").setNumber(stockAstList[i].getField("UNIT_QTY").getNumber());
          record.getField("LOC_ID").setNumber(stockAstList[i].getField("LOC_ID").getNumber());
          record.getField("ALLOC_BOX").setNumber(stockAstList[i].getField("ALLOC_BOX").getNumber());
          record.getField("ACT_BOX").setNumber((pickAll && (!warehouseLocAdopted || (warehouseLocAdopted && BoolStr.getBoolean(stockAstList[i].getField("HAS_STK").getString())))) ?
                                               stockAstList[i].getField("ALLOC_BOX").getNumber() : BigDecimal.ZERO);
          record.post();
        }

        miniHeged.add((RecordSet)orgPickingNdlIrregularRS.clone());
        miniNobled.put(StockForm.ASSORTED, (RecordSet[])miniHeged.toArray(new RecordSet[0]));
        miniHeged.clear();
      }
      // Plain cartons (BXI_ENABLED 'F') become BULK_BOXED notes and box items become
      // ASSORTED_BOXED notes. Both use the boxed detail set.
      if(cartonTmpRs.recordCount() > 0){
        stockAstIndex.build(cartonTmpRs);
        Record[] stockAstList = stockAstIndex.list();
        BigDecimal prevZoneId = stockAstList[0].getField("ZONE_ID").getNumber();
        if(pknSplittedBy.equals("PROD_CLS")){
          prevSplittedByDec = splittedByBrand ?  stockAstList[0].getField(pknSplittedByBrand).getNumber() : prevSplittedByDec;
        }else{
          prevSplittedByStr = splittedByBrand ?  stockAstList[0].getField(pknSplittedByBrand).getString() : prevSplittedByStr;
        }
        for(i = 0; i < stockAstList.length; i ++){
          BigDecimal currentZoneId = stockAstList[i].getField("ZONE_ID").getNumber();
          if(pknSplittedBy.equals("PROD_CLS")){
            currentSplittedByDec = splittedByBrand ? stockAstList[i].getField(pknSplittedByBrand).getNumber() : currentSplittedByDec;
          }else{
            currentSplittedByStr = splittedByBrand ? stockAstList[i].getField(pknSplittedByBrand).getString() : currentSplittedByStr;
          }
          if ( (pknSplittedByZone && prevZoneId.compareTo(currentZoneId) != 0) ||
              (splittedByBrand && (!prevSplittedByStr.equals(currentSplittedByStr)|| prevSplittedByDec.compareTo(currentSplittedByDec) != 0))) {
            miniHeged.add((RecordSet)orgPickingNdlBoxedRS.clone());
            orgPickingNdlBoxedRS.clear();
            prevZoneId = new BigDecimal(currentZoneId.intValue());
            prevSplittedByStr = currentSplittedByStr;
            prevSplittedByDec = new BigDecimal(currentSplittedByDec.intValue());
          }
          record = orgPickingNdlBoxedRS.append();
          record.getField("BOX_CODE").setString(stockAstList[i].getField("BOX_CODE").getString());
          record.getField("LOC_ID").setNumber(stockAstList[i].getField("LOC_ID").getNumber());
          record.getField("ALLOC_BOX").setNumber(stockAstList[i].getField("ALLOC_BOX").getNumber());
          record.getField("ACT_BOX").setNumber((pickAll && (!warehouseLocAdopted || (warehouseLocAdopted && BoolStr.getBoolean(stockAstList[i].getField("HAS_STK").getString())))) ?
                                               stockAstList[i].getField("ALLOC_BOX").getNumber() : BigDecimal.ZERO);
          record.post();
        }

        miniHeged.add((RecordSet)orgPickingNdlBoxedRS.clone());
        miniNobled.put(StockForm.BULK_BOXED, (RecordSet[])miniHeged.toArray(new RecordSet[0]));
        miniHeged.clear();
      }
      if(boxItemTmpRs.recordCount() > 0){
        stockAstIndex.build(boxItemTmpRs);
        Record[] stockAstList = stockAstIndex.list();
        BigDecimal prevZoneId = stockAstList[0].getField("ZONE_ID").getNumber();
        if(pknSplittedBy.equals("PROD_CLS")){
          prevSplittedByDec = splittedByBrand ?  stockAstList[0].getField(pknSplittedByBrand).getNumber() : prevSplittedByDec;
        }else{
          prevSplittedByStr = splittedByBrand ?  stockAstList[0].getField(pknSplittedByBrand).getString() : prevSplittedByStr;
        }
        for(i = 0; i < stockAstList.length; i ++){
          BigDecimal currentZoneId = stockAstList[i].getField("ZONE_ID").getNumber();
          if(pknSplittedBy.equals("PROD_CLS")){
            currentSplittedByDec = splittedByBrand ? stockAstList[i].getField(pknSplittedByBrand).getNumber() : currentSplittedByDec;
          }else{
            currentSplittedByStr = splittedByBrand ? stockAstList[i].getField(pknSplittedByBrand).getString() : currentSplittedByStr;
          }
          if ( (pknSplittedByZone && prevZoneId.compareTo(currentZoneId) != 0) ||
              (splittedByBrand && (!prevSplittedByStr.equals(currentSplittedByStr)|| prevSplittedByDec.compareTo(currentSplittedByDec) != 0))) {
            miniHeged.add((RecordSet)orgPickingNdlBoxedRS.clone());
            orgPickingNdlBoxedRS.clear();
            prevZoneId = new BigDecimal(currentZoneId.intValue());
            prevSplittedByStr = currentSplittedByStr;
            prevSplittedByDec = new BigDecimal(currentSplittedByDec.intValue());
          }
          record = orgPickingNdlBoxedRS.append();
          record.getField("BOX_CODE").setString(stockAstList[i].getField("BOX_CODE").getString());
          record.getField("LOC_ID").setNumber(stockAstList[i].getField("LOC_ID").getNumber());
          record.getField("ALLOC_BOX").setNumber(stockAstList[i].getField("ALLOC_BOX").getNumber());
          record.getField("ACT_BOX").setNumber((pickAll && (!warehouseLocAdopted || (warehouseLocAdopted && BoolStr.getBoolean(stockAstList[i].getField("HAS_STK").getString())))) ?
                                               stockAstList[i].getField("ALLOC_BOX").getNumber() : BigDecimal.ZERO);
          record.post();
        }

        miniHeged.add((RecordSet)orgPickingNdlBoxedRS.clone());
        miniNobled.put(StockForm.ASSORTED_BOXED, (RecordSet[])miniHeged.toArray(new RecordSet[0]));
        miniHeged.clear();
      }

      // Each key is a stock form. Its array holds one RecordSet per note to create.
      Iterator iterator = miniNobled.keySet().iterator();
      String currentStockForm;

      DeltaRecordSet masterTmpDRS;
      DeltaRecordSet detailedBulkTmpDRS;
      DeltaRecordSet detailedAssortedTmpDRS;
      DeltaRecordSet detailedBoxedTmpDRS;

      // The order master, bulk, assorted, boxed must match the order getStructure returned,
      // because add receives this array positionally.
      DeltaRecordSet[] deltaRecordSets = new DeltaRecordSet[] {
          masterTmpDRS = new DeltaRecordSet(),
          detailedBulkTmpDRS = new DeltaRecordSet(),
          detailedAssortedTmpDRS = new DeltaRecordSet(),
          detailedBoxedTmpDRS = new DeltaRecordSet()};
      VariantHolder sql = new VariantHolder();
      NamedStatement bulkNs = new NamedStatement(TxUnit.
          getConnection());
      NamedStatement boxedNs1 = new NamedStatement(TxUnit.
          getConnection());
      NamedStatement boxedNs2 = new NamedStatement(TxUnit.
          getConnection());
      // With locations in use, the box queries add WAREH_LOC only to carry the row's LOC_ID.
      // Without them, LOC_ID is GLOBAL_ID.
      if (warehouseLocAdopted) {
        bulkNs.prepare(
            "SELECT A.PROD_ID, B.QTY, 0 AS ALLOC_QTY, 0 AS ACT_QTY, " +
            Global.UNKNOWN_ID + " AS LINE_NUM " +
            "FROM PRODUCT A INNER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID) " +
            "WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID " +
            "AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR ");
        // Each box-item row becomes one assortment line of one box, taking its quantity from
        // TTL_QTY. ACT_BOX is 1 only under pick-all.
        boxedNs1.prepare(
            "SELECT  A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.TTL_QTY AS UNIT_QTY, 1 AS ALLOC_BOX, " +
            (pickAll ? 1 : 0) + " AS ACT_BOX, B.LOC_ID, " + Global.UNKNOWN_ID +
            " AS LINE_NUM " +
            "FROM BOX A, WAREH_LOC B " +
            "WHERE A.BOX_CODE = :BOX_CODE AND B.LOC_ID = :LOC_ID");
        boxedNs2.prepare(
            "SELECT B.PROD_ID, B.QTY AS ALLOC_QTY," +
            (pickAll ? "B.QTY " : "0") + " AS ACT_QTY, C.LOC_ID, " +
            Global.UNKNOWN_ID + " AS LINE_NUM " +
            "FROM BOX A INNER JOIN BOX_DTL B " +
            "ON (A.BOX_CODE = B.BOX_CODE), WAREH_LOC C " +
            "WHERE A.BOX_CODE = :BOX_CODE AND C.LOC_ID = :LOC_ID");
      }else{
        bulkNs.prepare(
            "SELECT A.PROD_ID, B.QTY, 0 AS ALLOC_QTY, 0 AS ACT_QTY, " +
            Global.GLOBAL_ID + " AS LOC_ID, " +
            Global.UNKNOWN_ID + " AS LINE_NUM " +
            "FROM PRODUCT A INNER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID) " +
            "WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID " +
            "AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR ");
        boxedNs1.prepare(
            "SELECT  PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, TTL_QTY AS UNIT_QTY, 1 AS ALLOC_BOX, " +
            (pickAll ? 1 : 0) + " AS ACT_BOX, " + Global.GLOBAL_ID +
            " AS LOC_ID, " + Global.UNKNOWN_ID + " AS LINE_NUM " +
            "FROM BOX WHERE BOX_CODE = :BOX_CODE");
        boxedNs2.prepare(
            "SELECT B.PROD_ID, B.QTY AS ALLOC_QTY," +
            (pickAll ? "B.QTY " : "0") + " AS ACT_QTY, " +
            Global.GLOBAL_ID + " AS LOC_ID, " +
            Global.UNKNOWN_ID + " AS LINE_NUM " +
            "FROM BOX A INNER JOIN BOX_DTL B " +
            "ON (A.BOX_CODE = B.BOX_CODE) WHERE A.BOX_CODE = :BOX_CODE");
      }

      while(iterator.hasNext()){
        currentStockForm = iterator.next().toString();
        RecordSet[] records = (RecordSet[])miniNobled.get(currentStockForm);
        // One master row and one add call per note. The sets are cleared at the end so the next
        // note starts empty.
        for(i = 0; i < records.length; i ++){
          record = orgPickingNmbRS.append();
          record.getField("GDN_NUM").setString(gdnNum);
          record.getField("WAREH_ID").setNumber(warehouseId);
          record.getField("ALLOC_STK_FORM").setString(currentStockForm);
          record.getField("ACT_STK_FORM").setString(currentStockForm);
          record.post();
          if (currentStockForm.equals(StockForm.BULK)) {
            picknoteBulkRS = records[i];
          }
          else if (currentStockForm.equals(StockForm.ASSORTED)) {
            picknoteAssortedRS = records[i];
            // Assortment boxes are expanded to product lines: spec quantity times boxes. Example:
            // QTY 2 for a spec and ALLOC_BOX 3 gives ALLOC_QTY 6, rounded to 4 decimals.
            for (j = 0; j < picknoteAssortedRS.recordCount(); j++) {
              bulkNs.setBigDecimal("PROD_CLS_ID",
                                   picknoteAssortedRS.getRecord(j).getField(
                  "PROD_CLS_ID").getNumber());
              bulkNs.setBigDecimal("COLOR_ID",
                                   picknoteAssortedRS.getRecord(j).getField(
                  "COLOR_ID").getNumber());
              bulkNs.
                  setString("EDITION",
                            picknoteAssortedRS.getRecord(j).getField("EDITION").
                            getString());
              bulkNs.
                  setString("EGN_STR",
                            picknoteAssortedRS.getRecord(j).getField("EGN_STR").
                            getString());
              rs = bulkNs.executeQuery();
              while (rs.next()) {
                record1 = picknoteBulkRS.append();
                record1.getField("PROD_ID").setNumber(rs.getBigDecimal("PROD_ID"));
                BigDecimal qty = rs.getBigDecimal("QTY");
                record1.getField("ALLOC_QTY").setNumber(
                    new BigDecimal(qty.doubleValue() *
                                   picknoteAssortedRS.getRecord(j).getField(
                    "ALLOC_BOX").getNumber().doubleValue()).setScale(4, RoundingMode.HALF_UP));
                if (pickAll) {
                  record1.getField("ACT_QTY").setNumber(new BigDecimal(
                      qty.doubleValue() *
                      picknoteAssortedRS.getRecord(j).getField("ACT_BOX").
                      getNumber().doubleValue()).setScale(4, RoundingMode.HALF_UP));
                }
                else {
                  record1.getField("ACT_QTY").
                      setNumber(BigDecimal.ZERO);
                }
                record1.getField("LOC_ID").setNumber(picknoteAssortedRS.
                    getRecord(j).
                    getField("LOC_ID").getNumber());
                record1.getField("LINE_NUM").setNumber(rs.getBigDecimal(
                    "LINE_NUM"));
                record1.post();
              }
            }
            // Lines of the same product and location are summed into one, and LINE_NUM is kept
            // from the first.
            picknoteBulkRS = RecordSetHelper.aggregateRecordSet(picknoteBulkRS,
                new String[] {"PROD_ID", "LOC_ID"}, new String[] {"ALLOC_QTY", "ACT_QTY"},
                new String[] {"LINE_NUM"});
          } else if (currentStockForm.equals(StockForm.BULK_BOXED)) {
            picknoteBoxedRS = records[i];
            // Each plain carton is expanded into its product contents from BOX_DTL.
            for (j = 0; j < picknoteBoxedRS.recordCount(); j++) {
              boxedNs2.setString("BOX_CODE",
                                 picknoteBoxedRS.getRecord(j).getField(
                  "BOX_CODE").getString());
              if (warehouseLocAdopted) {
                boxedNs2.
                    setBigDecimal("LOC_ID",
                                  picknoteBoxedRS.getRecord(j).getField("LOC_ID").
                                  getNumber());
              }
              RecordSetHelper.appendFromResultSet(boxedNs2.executeQuery(),
                                                  picknoteBulkRS);
            }
            picknoteBulkRS = RecordSetHelper.aggregateRecordSet(picknoteBulkRS,
                new String[] {"PROD_ID", "LOC_ID"}, new String[] {"ALLOC_QTY", "ACT_QTY"},
                new String[] {"LINE_NUM"});
          } else if (currentStockForm.equals(StockForm.ASSORTED_BOXED)) {
            picknoteBoxedRS = records[i];
            // Each box item yields both an assortment line (boxedNs1) and its product contents
            // (boxedNs2).
            for (j = 0; j < picknoteBoxedRS.recordCount(); j++) {
              boxedNs1.setString("BOX_CODE",
                                 picknoteBoxedRS.getRecord(j).getField(
                  "BOX_CODE").getString());
              if (warehouseLocAdopted) {
                boxedNs1.
                    setBigDecimal("LOC_ID",
                                  picknoteBoxedRS.getRecord(j).getField("LOC_ID").
                                  getNumber());
              }
              RecordSetHelper.appendFromResultSet(boxedNs1.executeQuery(),
                                                  picknoteAssortedRS);

              boxedNs2.setString("BOX_CODE",
                                 picknoteBoxedRS.getRecord(j).getField(
                  "BOX_CODE").getString());
              if (warehouseLocAdopted) {
                boxedNs2.
                    setBigDecimal("LOC_ID",
                                  picknoteBoxedRS.getRecord(j).getField("LOC_ID").
                                  getNumber());
              }
              RecordSetHelper.appendFromResultSet(boxedNs2.executeQuery(),
                                                  picknoteBulkRS);
            }
            picknoteBulkRS = RecordSetHelper.aggregateRecordSet(picknoteBulkRS,
                new String[] {"PROD_ID", "LOC_ID"}, new String[] {"ALLOC_QTY", "ACT_QTY"},
                new String[] {"LINE_NUM"});
            picknoteAssortedRS = RecordSetHelper.aggregateRecordSet(
                picknoteAssortedRS,
                new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR", "LOC_ID"},
                new String[] {"ALLOC_BOX", "ACT_BOX"},
                new String[] {"SAT_ID", "UNIT_QTY", "LINE_NUM"});
          }

          RecordSetHelper.saveToDeltaRecordSet(orgPickingNmbRS, masterTmpDRS);
          copyRecordsToDelta(picknoteBulkRS,detailedBulkTmpDRS);
          copyRecordsToDelta(picknoteAssortedRS,detailedAssortedTmpDRS);
          copyRecordsToDelta(picknoteBoxedRS,detailedBoxedTmpDRS);
          // sql.value returned by add identifies the new note for the confirm call.
          if (!orgPickingNote.add(null, deltaRecordSets, sql, null, errorMessage)) {
            throw new Exception(errorMessage.value);
          }
          // Notes are confirmed at once only when PKN_PROGRESS_WHEN_GENERATED is "CN".
          if (progressWhenGen != null && progressWhenGen.equals("CN")) {
            if (!orgPickingNote.confirm(sql.value, null, errorMessage)) {
              throw new Exception(errorMessage.value);
            }
          }
          orgPickingNmbRS.clear();
          picknoteBulkRS.clear();
          picknoteAssortedRS.clear();
          picknoteBoxedRS.clear();
        }
      }
    }catch(Exception e){
      // The error text goes to the caller and the whole transaction is rolled back, including
      // notes added earlier in this call.
      ExceptionFormat.format(e, errorMessage);
      TxUnit.setRollback();
      return false;
    }

    return true;
  }

}
