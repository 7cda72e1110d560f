package com.jalratro.crosslink.logistics.admeasure.waiter;

import com.jalratro.crosslink.logistics.admeasure.homeintf.AdmeasureUnitHome;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class AdmeasureUnitWaiter implements AdmeasureUnitHome {

  @Override
  public boolean listJobStockByProductClass(BigDecimal warehId,
      BigDecimal prodClsId, Object props, Object options,
      VariantHolder<Object> result, VariantHolder<String> error) {
    try {
      // result.value must already hold a RecordSet array of at least two slots. Slot 0 receives
      // stock rows and slot 1 receives asset rows; a null slot skips that query.
      RecordSet[] rsa = (RecordSet[]) result.value;
      RecordSet stkRs = rsa[0];
      RecordSet astRs = rsa[1];

      NamedStatement nstmt;
      // One map is reused for both queries. It is cleared before each one so no stale entries
      // carry over.
      HashMap<String, String> fieldMap = new HashMap<>(); // Field map
                                                          // (logical field name
                                                          // to physical database
                                                          // column name
                                                          // expression)

      // Query for stock

      nstmt = new NamedStatement(TxUnit.getConnection());

      if (stkRs != null) {
        fieldMap.clear();
        fieldMap.put("PROD_ID", "A.PROD_ID");
        fieldMap.put("PROD_CODE", "A.PROD_CODE");
        fieldMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
        fieldMap.put("PROD_CLS_CODE", "B.PROD_CLS_CODE");
        fieldMap.put("PROD_NAME", "B.PROD_NAME");
        fieldMap.put("QTY_DIGIT", "B.QTY_DIGIT");
        fieldMap.put("COLOR_ID", "A.COLOR_ID");
        fieldMap.put("EDITION", "A.EDITION");
        fieldMap.put("SPEC_GRP_ID", "B.SPEC_GRP_ID");
        fieldMap.put("SPEC_ID", "A.SPEC_ID");
        fieldMap.put("STK_ON_HAND", "C.STK_ON_HAND");
        fieldMap.put("QTY_EXPD", "C.QTY_EXPD");
        fieldMap.put("STK_IN_TRAN", "C.STK_IN_TRAN");
        fieldMap.put("QTY_BKD", "C.QTY_BKD");
        fieldMap.put("QTY_CMTD", "C.QTY_CMTD");
        // The map lets filters and sorts on the logical name QTY_ACBL resolve to the expression.
        // For example, on hand 100 minus committed 30 gives 70.
        fieldMap.put("QTY_ACBL", "C.STK_ON_HAND - C.QTY_CMTD");
        // The warehouse test sits inside the ON clause rather than a WHERE. This lets the outer
        // join keep products that have no stock row in that warehouse; their stock columns come
        // back null.
        ProvideHelper.composeSql(nstmt,
            new StringBuilder(
                "SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, B.PROD_CLS_CODE,"
                    + " B.PROD_NAME, B.QTY_DIGIT, A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID,"
                    + " A.SPEC_ID, C.STK_ON_HAND, C.QTY_EXPD, C.QTY_IN_TRAN, C.QTY_BKD,"
                    + " C.QTY_CMTD, C.STK_ON_HAND - C.QTY_CMTD AS QTY_ACBL"
                    + " FROM ((PRODUCT A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID))"
                    + " LEFT OUTER JOIN WAREH_STK C ON (A.PROD_ID = C.PROD_ID AND C.WAREH_ID = ")
                        .append(warehId).append("))").toString(),
            prodClsId.compareTo(Global.UNKNOWN_ID) != 0 ? "B.PROD_CLS_ID = :PROD_CLS_ID"
                : "",
            "", "", "A.PROD_CODE", options, fieldMap);
        // Bind the parameter only when the placeholder was put into the condition above. The two
        // tests must stay in step.
        if (prodClsId.compareTo(Global.UNKNOWN_ID) != 0) {
          nstmt.setBigDecimal("PROD_CLS_ID", prodClsId);
        }
        RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), stkRs);
      }

      // Query for assets

      if (astRs != null) {
        // The same statement object is recomposed here, so its earlier SQL and parameters are
        // replaced.
        fieldMap.clear();
        fieldMap.put("PROD_CLS_ID", "B.PROD_CLS_ID");
        fieldMap.put("PROD_CLS_CODE", "B.PROD_CLS_CODE");
        fieldMap.put("PROD_NAME", "B.PROD_NAME");
        fieldMap.put("QTY_DIGIT", "B.QTY_DIGIT");
        fieldMap.put("COLOR_ID", "A.COLOR_ID");
        fieldMap.put("EDITION", "A.EDITION");
        fieldMap.put("SPEC_GRP_ID", "B.SPEC_GRP_ID");
        fieldMap.put("EGN_STR", "A.EGN_STR");
        fieldMap.put("SAT_ID", "A.SAT_ID");
        fieldMap.put("SAT_NUM", "C.SAT_NUM");
        fieldMap.put("UNIT_QTY", "A.UNIT_QTY");
        fieldMap.put("STK_ON_HAND", "A.STK_ON_HAND");
        fieldMap.put("QTY_EXPD", "A.QTY_EXPD");
        fieldMap.put("STK_IN_TRAN", "A.STK_IN_TRAN");
        fieldMap.put("QTY_BKD", "A.QTY_BKD");
        fieldMap.put("QTY_CMTD", "A.QTY_CMTD");
        fieldMap.put("QTY_ACBL", "A.STK_ON_HAND - A.QTY_CMTD");
        // This query starts from PROD_CLS and outer-joins the assets. Classes with no assets in
        // the warehouse still yield a row with null asset columns.
        ProvideHelper.composeSql(nstmt,
            new StringBuilder(
                "SELECT B.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.QTY_DIGIT,"
                    + " A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID, A.EGN_STR, A.SAT_ID, C.SAT_NUM,"
                    + " A.UNIT_QTY, A.STK_ON_HAND, A.QTY_EXPD, A.QTY_IN_TRAN, A.QTY_BKD, A.QTY_CMTD,"
                    + " A.STK_ON_HAND - A.QTY_CMTD AS QTY_ACBL FROM ((PROD_CLS B"
                    + " LEFT OUTER JOIN WAREH_AST A ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.WAREH_ID = ")
                        .append(warehId).append(")) ")
                        .append("LEFT OUTER JOIN SAT C ON (A.SAT_ID = C.SAT_ID))")
                        .toString(),
            prodClsId.compareTo(Global.UNKNOWN_ID) != 0 ? "B.PROD_CLS_ID = :PROD_CLS_ID"
                : "",
            "", "", "B.PROD_CLS_CODE, B.COLOR_ID, B.EDITION", options, fieldMap);
        // This must match the condition passed to composeSql, as in the stock query.
        if (prodClsId.compareTo(Global.UNKNOWN_ID) != 0) {
          nstmt.setBigDecimal("PROD_CLS_ID", prodClsId);
        }
        RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), astRs);
      }

      // Close once after both queries, since the same statement served both.
      nstmt.close();

      return true;
    } catch (Exception e) {
      // Failures are reported through the error holder and a false result, never thrown to the
      // caller.
      ExceptionFormat.format(e, error);
      return false;
    }
  }

  public boolean listJobDetail(BigDecimal warehId, Object[][] rightsList,
      Object criteria, VariantHolder<Object> result,
      VariantHolder<String> error) {
    // With no rights given, the criteria map drives a default listing. Otherwise the call is
    // passed to the overload that takes rights.
    if (rightsList == null || rightsList.length == 0)

    { // Default list
      HashMap<String, Object> criteriaMap = (HashMap<String, Object>) criteria;

      String prodClsCode = (String) criteriaMap.get("PROD_CLS_CODE");
      String bxiEnabled = (String) criteriaMap.get("BXI_ENABLED");
      String docType = (String) criteriaMap.get("DOC_TYPE");
      String rcvUnitNum = (String) criteriaMap.get("RCV_UNIT_NUM");
      String rcvWarehNum = (String) criteriaMap.get("RCV_WAREH_NUM");
      String isSpot = (String) criteriaMap.get("IS_SPOT");
      String fromDate = (String) criteriaMap.get("FROM_DATE");
      String toDate = (String) criteriaMap.get("TO_DATE");

      BigDecimal prodClsId = null;
      try {
        // Get the product class by its code

        ProductClassHome pch = (ProductClassHome) WaiterFactory
            .getWaiter(ProductClassHome.class);
        VariantHolder<Object> resultH = new VariantHolder<>();
        // Only slot 0 is allocated, so the class lookup fills just the main record.
        RecordSet[] rsa = new RecordSet[3];
        rsa[0] = new RecordSet();

        resultH.value = rsa;

        // A failed lookup already wrote its message into error. Rethrowing sends it through the
        // shared catch.
        if (!pch.get(prodClsCode, resultH, error))
          throw new Exception(error.value);

        // This assumes the lookup returned at least one record. An unknown code fails here and
        // ends in the catch with false.
        prodClsId = ((RecordSet[]) resultH.value)[0].getRecord(0)
            .getField("PROD_CLS_ID").getNumber();

        // Get detail list by product class

        HashMap<String, Object> itemCriteria = new HashMap<>();
        // The flag arrives as a string and is passed on as a boolean.
        itemCriteria.put("BXI_ENABLED", BoolStr.getBoolean(bxiEnabled));
        itemCriteria.put("DOC_TYPE", docType);

        ConditionTree ct = new ConditionTree();
        ConditionLeafNode cdn;

        // All optional conditions are ANDed. A criterion that is null or empty adds no node, so it
        // does not narrow the list.
        ConditionJointNode cdnroot = new ConditionJointNode("AND");
        ct.setRoot(cdnroot);
        // Field type codes: 11 for dates, 22 for strings
        if (fromDate != null && fromDate.length() > 0) {
          cdn = new ConditionLeafNode("DOC_DATE", 11, ">=");
          // Dates must be in yyyyMMdd form. A parse error is caught below and makes the method
          // return false.
          cdn.setDate(new SimpleDateFormat("yyyyMMdd")
              .parse(fromDate));
          ct.addChildLast(cdnroot, cdn);
        }
        if (toDate != null && toDate.length() > 0) {
          cdn = new ConditionLeafNode("DOC_DATE", 11, "<=");
          cdn.setDate(new SimpleDateFormat("yyyyMMdd")
              .parse(toDate));
          ct.addChildLast(cdnroot, cdn);
        }
        if (rcvUnitNum != null && rcvUnitNum.length() > 0) {
          cdn = new ConditionLeafNode("RCV_UNIT_NUM", 22, "=");
          cdn.setString(rcvUnitNum);
          ct.addChildLast(cdnroot, cdn);
        }
        if (rcvWarehNum != null && rcvWarehNum.length() > 0) {
          cdn = new ConditionLeafNode("RCV_WAREH_NUM", 22, "=");
          cdn.setString(rcvWarehNum);
          ct.addChildLast(cdnroot, cdn);
        }
        if (isSpot != null && isSpot.length() > 0) {
          cdn = new ConditionLeafNode("IS_SPOT", 22, "=");
          cdn.setString(isSpot);
          ct.addChildLast(cdnroot, cdn);
        }

        HashMap<String, Object> listOptions = new HashMap<>();
        listOptions.put("filter", ct);

        // The product class id comes from the lookup, while the remaining criteria travel as item
        // criteria and a filter option.
        return listJobDetailByProductClass(warehId, prodClsId, itemCriteria,
            listOptions, result, error);
      } catch (Exception e) {
        ExceptionFormat.format(e, error);
        return false;
      }
    } else {
      // The criteria are passed through unchanged, with null in the extra argument position.
      return this.listJobDetail(warehId, rightsList, null, criteria, result,
          error);
    }
  }
}
