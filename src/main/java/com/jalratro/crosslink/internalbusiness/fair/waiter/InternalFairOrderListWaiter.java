/*
 * Implements the internal fair order list service with two entry points that share only the
 * session's OWNER_ID and the waiter lookups. flush takes a DeltaRecordSet of order rows and groups
 * them by IBI_NUM. It turns QTY edits that clear or fill the quantity into deletes or inserts,
 * then hands each group with its loaded header to InternalIntentHome.modify under a temporarily
 * granted passkey, and any failure marks the transaction for rollback. list builds one SQL query
 * from the DOC and PRODUCT parameters, option flags and a system parameter naming extra product
 * columns. It narrows the rows to the warehouses and brands the user may see, binds the transfer
 * number and fixed flags, and loads the rows into the caller's RecordSet.
 */
package com.jalratro.crosslink.internalbusiness.fair.waiter;

import com.jalratro.crosslink.internalbusiness.fair.homeintf.InternalFairOrderListHome;
import com.jalratro.crosslink.internalbusiness.intent.homeintf.InternalIntentHome;
import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Has no instance fields, so each call gets its waiters from WaiterFactory afresh and the two
 * methods share no state.
 */
public class InternalFairOrderListWaiter implements InternalFairOrderListHome {
  /*
   * Splits the changed order rows by IBI number and saves each group
   * through the internal intent waiter.
   */
  public boolean flush(String PARAMETERS, Object options,
      Object parameters, VariantHolder<Object> result,
      VariantHolder<String> error) {
    // who am i
    BigDecimal ownerId =
        (BigDecimal) WaiterFactory
            .getSession().getContext().getTopic(
                "OWNER_ID");

    // Declared outside the try so the finally block can reach them; hasPasskey records whether the
    // session already held a passkey before this call.
    SysUserPaHome sysUserPaHome = null;
    boolean hasPasskey = false;
    try {
      sysUserPaHome =
          WaiterFactory
              .getWaiter(SysUserPaHome.class);

      // Read before granting, so the finally block revokes only a passkey that this call added and
      // leaves one that was already held in place.
      hasPasskey = sysUserPaHome.hasPasskey();

      // Granted before any intent waiter call so that the get and modify calls below run with it;
      // it stays in force until the finally block.
      sysUserPaHome.grantPasskey();

      InternalIntentHome internalIntentHome =
          WaiterFactory
              .getWaiter(InternalIntentHome.class);

      // Reused for every IBI group: each iteration replaces its value with a fresh three-slot
      // array before calling get.
      VariantHolder sav_h = new VariantHolder();

      // Every merchPK key uses this owner, read once from the session at the start of the call.
      BigDecimal OWNER_ID = ownerId;
      String PROPERTIES = "";
      // parameters
      DeltaRecordSet dat = (DeltaRecordSet) parameters;

      // Find Numbers from IBI_DTL
      Record[] rec = null;
      Object src = null;

      // With no parameter set, rec stays null and the method returns true at once without setting
      // result.
      if (dat != null) {
        // Indexes the new-row set by IBI_NUM; the loop below drops repeated numbers whatever list
        // returns, so each IBI group is saved once.
        Index itemschi =
            new Index(new String[] { "IBI_NUM" });

        RecordSet items =
            dat.getNewRecordSet();

        itemschi.build(items);

        rec = itemschi.list();
      }
      if (rec == null) {
        return true;
      }
      // Holds the distinct IBI numbers in first-seen order, and the groups are saved in this
      // order; contains makes the de-duplication quadratic in the number of listed records.
      ArrayList<String> ibiNum = new ArrayList<String>();

      for (int i = 0; i < rec.length; i++) {
        String IBI_NUM = rec[i].getField(
            "IBI_NUM").getString();
        if (!ibiNum.contains(IBI_NUM)) {
          ibiNum.add(IBI_NUM);
        }
      }

      DeltaRecordSet groupIbiIntentIbiDtlTermsDtl = null;
      DeltaRecordSet groupIbiIntentIbiDtl = null;

      // Each pass rescans every record of dat, so the work is the number of distinct IBI numbers
      // times the row count. Example: rows with IBI numbers A, B, A give two passes, and the A
      // group collects rows 0 and 2.
      for (int num = 0; num < ibiNum.size(); num++) {
        String IBI_NUM = ibiNum.get(num);

        // QUERYING
        Object[] merchPK = new Object[] { OWNER_ID, IBI_NUM };

        // SELECTING (IBI)
        groupIbiIntentIbiDtl =
            new DeltaRecordSet(dat.getFormat());

        // Matching uses the new record's IBI_NUM, so a row is grouped by its current value.
        for (int i = 0; i < dat.recordCount(); i++) {
          if (dat.getNewRecord(i).getField(
              "IBI_NUM").getString()
              .equals(IBI_NUM)) {
            // STATE starts as the row's delta state and may be rewritten below; the copies let the
            // group hold its own records rather than those of dat.
            int STATE = dat.getState(i);
            Record item =
                new Record(dat.getFormat());

            item.copyFrom(dat.getNewRecord(i),
                null);
            Record oldItem = null;

            // Only state 2 rows get an old record here, and only they are reclassified by whether
            // QTY is null. Old 5 to new null becomes state 3, old null to new 5 becomes state 1,
            // and old 5 to new 7 stays state 2 with both records.
            if (dat.getState(i) == 2) {
              oldItem = new Record(dat
                  .getFormat());
              oldItem.copyFrom(dat.getOldRecord(i),
                  null);
              boolean OLD_NULL =
                  oldItem.getField("QTY")
                      .isNull();
              boolean QTY_NULL =
                  item.getField("QTY").isNull();
              // When both QTY values are null, or neither is, STATE stays 2 and the row is passed
              // on with its old record.
              if (OLD_NULL == false
                  && QTY_NULL == true) {
                STATE = 3;
              } else if (OLD_NULL == true
                  && QTY_NULL == false) {
                STATE = 1;
              }
            }

            // For a delete the old record is appended, so the row removed is the one that was
            // stored. For an insert the new record is appended, so an insert derived from an edit
            // keeps the entered row values.
            if (STATE == 3 || STATE == 1)
              groupIbiIntentIbiDtl.append(0,
                  STATE,
                  STATE == 3 && oldItem != null ? oldItem
                      : item, null);
            else
              groupIbiIntentIbiDtl.append(0, STATE,
                  item, oldItem);
          }
        }

        // A group with no rows is skipped without any intent call.
        if (groupIbiIntentIbiDtl.recordCount() > 0) {
          DeltaRecordSet groupIbiIntent =
              new DeltaRecordSet();
          // Passed to modify as the third set but never filled here, so it always goes in empty.
          DeltaRecordSet groupIbiIntentIbiTax =
              new DeltaRecordSet();

          // get is expected to put the loaded header rows in slot 0 of this array; slot 0 is
          // preset to an empty RecordSet, and slots 1 and 2 are left null.
          sav_h.value =
              new com.jalratro.econnect.dataformat.RecordSet[3];
          ((com.jalratro.econnect.dataformat.RecordSet[]) sav_h.value)[0] =
              new RecordSet();
          // Loads the stored intent for this owner and IBI number; a false return becomes an
          // exception so that the catch block rolls the transaction back.
          boolean ok =
              internalIntentHome.get(merchPK,
                  sav_h, error);
          if (!ok) {
            throw new Exception(
                error.value);
          }
          RecordSet saved =
              ((com.jalratro.econnect.dataformat.RecordSet[]) sav_h.value)[0];
          // Converts the loaded header rows into the delta set that is passed to modify first.
          RecordSetHelper.saveToDeltaRecordSet(
              saved, groupIbiIntent);

          // These output holders are required by modify's signature; their values are not read
          // afterwards.
          VariantHolder dbms_remainsNP_h =
              new VariantHolder();

          VariantHolder groupIbiPerm_permId_OUT =
              new VariantHolder();

          // When the converted header set is empty, one state-2 header is appended whose old and
          // new records are both clones of the first loaded row, so modify receives a header
          // alongside the detail changes. Inside this branch the detail group already holds rows,
          // so the inner test passes whenever the outer one does.
          if (groupIbiIntent.recordCount() == 0) {
            if (groupIbiIntentIbiDtl
                .recordCount() > 0
                || groupIbiIntentIbiTax
                    .recordCount() > 0) {
              // clear takes the loaded set's format so that the appended clones match the header
              // layout.
              groupIbiIntent.clear(saved
                  .getFormat());
              groupIbiIntent
                  .append(
                      0,
                      2,
                      (Record) saved
                          .getRecord(0).clone(),
                      (Record) saved
                          .getRecord(0).clone());
            }
          }

          // Saves the header, detail and tax sets together under the same key used for get; a
          // false return stops the remaining groups through the catch block.
          if (!internalIntentHome
              .modify(
                  merchPK,
                  new DeltaRecordSet[] {
                      groupIbiIntent,
                      groupIbiIntentIbiDtl,
                      groupIbiIntentIbiTax },
                  dbms_remainsNP_h,
                  groupIbiPerm_permId_OUT, error)) {
            throw new Exception(
                error.value);
          }
        }
      }
      // After every group is saved, the whole input delta set, with rows of all IBI numbers, is
      // copied into a new set and returned as the result.
      DeltaRecordSet groupPchReq_ok =
          new DeltaRecordSet();

      RecordSetHelper.saveToDeltaRecordSet(
          dat, groupPchReq_ok);

      result.value = groupPchReq_ok;
    } catch (Exception e) {
      // Any failure, including one from a single group, puts the formatted text into error, marks
      // the transaction unit for rollback and returns false.
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();
      return false;
    } finally {
      // Runs on success, on failure and on the early return alike, and revokes the passkey only
      // when it was not held before the call.
      if (!hasPasskey) {
        sysUserPaHome.revokePasskey();
      }
    }
    return true;
  }

  /**
   * Lists the fair order rows of a transfer, grouped by the DOC and PRODUCT
   * parameters.
   */
  public boolean list(String PARAMETERS,
      Object options, Object parameters,
      Object dummy,
      VariantHolder<Object> result, VariantHolder<String> error) {
    // Everything runs in one try block: a missing DOC parameter, a malformed category level or a
    // failed permission call all end in the catch, which returns false with the error text.
    try {
      // Checked before any other work; an exception from it skips the query.
      AttributeJudger
          .checkEnabled("INTERNAL-BUSIINESS.FAIR");

      // OUTPUT BUFFER
      RecordSet output =
          (RecordSet) result.value;

      SysParameterHome sysParameterHome =
          WaiterFactory
              .getWaiter(SysParameterHome.class);

      boolean bxi_enabled = false;

      boolean including_cancelled = false;

      // pass side options

      HashMap options_h = (HashMap) options;

      // Options arrive as a HashMap of strings that BoolStr converts; BXI_ENABLED switches between
      // the two column layouts and is also bound as a query parameter.
      bxi_enabled =
          BoolStr.getBoolean((String) options_h
              .get("BXI_ENABLED"));

      // The raw string is kept as well as its boolean, because an absent or empty value includes
      // both cancelled and uncancelled lines, while a given value selects only one of them.
      String CANCELLED_PRODUCT_INCLUDED =
          (String) options_h
              .get("CANCELLED_PRODUCT_INCLUDED");

      including_cancelled =
          BoolStr.getBoolean(CANCELLED_PRODUCT_INCLUDED);

      boolean including_absent = false;

      // Follows the same three-way rule as the cancelled option: absent or empty unions present
      // and absent products, while a given value picks one of the two queries.
      String ABSENT_PRODUCT_INCLUDED =
          (String) options_h
              .get("ABSENT_PRODUCT_INCLUDED");

      including_absent =
          BoolStr.getBoolean(ABSENT_PRODUCT_INCLUDED);

      // pass side parameters

      String DOC_I =
          (String) ((HashMap) parameters)
              .get("DOC");

      // DOC picks the document grouping and PRODUCT the product grouping; both are plain strings
      // from the parameter map.
      String PROD_I =
          (String) ((HashMap) parameters)
              .get("PRODUCT");

      // Each grouping adds three fragments: organize_DU and organize_PU for the select columns,
      // organize_DO and organize_PO for GROUP BY, and organize_DC and organize_PPU for ORDER BY.
      String organize_PU = "";

      String organize_PO = "";

      // Maps output field names to the SQL expressions that produce them; it is passed to
      // ProvideHelper.composeSql with dummy, and an entry is added below for each extra column
      // from the system parameter.
      HashMap organize_F = new HashMap();

      organize_F.put("RCV_WAREH_ID",
          "A1.RCV_WAREH_ID");
      organize_F.put("RCV_WAREH_NUM",
          "V4.UNIT_NUM");
      organize_F.put("RCV_WAREH_NAME",
          "V3.UNIT_NAME");

      organize_F.put("UNIT_ID", "A1.UNIT_ID");
      organize_F.put("IBI_NUM", "A1.IBI_NUM");
      organize_F.put("PROGRESS", "A1.PROGRESS");
      organize_F.put("PROD_ID", "A1.PROD_ID");
      organize_F.put("PROD_CODE", "E.PROD_CODE");
      organize_F.put("PROD_NAME", "F.PROD_NAME");
      organize_F.put("PROD_CLS_ID",
          "E.PROD_CLS_ID");
      organize_F.put("PROD_CLS_CODE",
          "F.PROD_CLS_CODE");
      organize_F.put("PROD_CAT_ID",
          "F.PROD_CAT_ID");
      organize_F.put("BRAND_ID", "F.BRAND_ID");
      organize_F.put("COLOR_ID", "A1.COLOR_ID");
      organize_F.put("SPEC_ID", "E.SPEC_ID");
      organize_F.put("EDITION", "A1.EDITION");
      organize_F.put("EGN_STR", "A1.EGN_STR");

      String organize_CT = "";

      String organize_PC = "";

      String organize_PN = "";

      String organize_TH = "";

      String organize_PK = "";

      String organize_TC = "";

      String organize_OC = "";

      String organize_DK = "";

      String organize_PPU = "";

      int categoryLevel = 0;

      // With BXI disabled, PRODUCT sets the product grouping; with it enabled, a fixed class,
      // color and edition grouping is used, and PRODUCT matters only for the detail test further
      // down.
      if (!bxi_enabled) {
        // Product finding
        if (PROD_I.startsWith("PROD_CAT@")) {
          // Parses the level from a value such as PROD_CAT@2{...}, taking the digits between '@'
          // and '{' to give 2, or PROD_CAT@3, taking the digits to the end to give 3. A non-number
          // raises NumberFormatException and a level of zero or less raises
          // IllegalArgumentException, and both end in the catch.
          int endIndex =
              PROD_I.contains("{")
                  && PROD_I.contains("}") ? PROD_I
                  .indexOf("{") : PROD_I.length();
          categoryLevel =
              Integer.parseInt(PROD_I.substring(
                  PROD_I.indexOf("@") + 1,
                  endIndex));
          if (categoryLevel <= 0)
            throw new IllegalArgumentException();
        }
        // The system parameter is a ';'-separated list of key=value entries; only a PROD_CLS
        // entry, in any case, is used, and a later one replaces an earlier one.
        String[] categories =
            sysParameterHome
                .getValue(
                    "TRADE_FAIR_ORDER_PROPERTY_FIELDS")
                .split(";");

        String TP_CODE = "";
        String TP_GROUP = "";
        for (String category : categories) {
          String[] params = category.split("=");
          if (params.length >= 2) {
            if (params[0]
                .equalsIgnoreCase("PROD_CLS"))
              TP_CODE = params[1];
          }
        }

        if (TP_CODE.length() > 0) {
          // The PROD_CLS value is a '+'-separated list of extra columns. Example:
          // COL+PROD_CAT_ID@2 yields TP_CODE ", F.COL, $SUBSTR$(F.PROD_CAT_ID, 1, 2) AS
          // PROD_CAT_ID_2" and TP_GROUP with the same expressions but no alias, and it adds COL
          // and PROD_CAT_ID_2 to organize_F.
          String[] params = TP_CODE.split("\\+");
          // Reset because TP_CODE held the raw parameter text and is now rebuilt as SQL.
          TP_CODE = "";
          for (String param : params) {
            if (param.startsWith("PROD_CAT_ID@")) {
              int endIndex =
                  param.contains("{")
                      && param.contains("}") ? param
                      .indexOf("{") : param
                      .length();
              // Uses the same parsing and the same positive-level rule as the PROD_CAT@ grouping
              // above.
              int TP_CATE = Integer.parseInt(param
                  .substring(
                      param.indexOf("@") + 1,
                      endIndex));
              if (TP_CATE <= 0)
                throw new IllegalArgumentException();
              // Both fragments begin with a comma because they are appended after a fixed column
              // list that ends in a space.
              TP_CODE += ", $SUBSTR$(F.PROD_CAT_ID, 1, "
                  + TP_CATE + ") AS PROD_CAT_ID_"
                  + TP_CATE;
              TP_GROUP += ", $SUBSTR$(F.PROD_CAT_ID, 1, "
                  + TP_CATE + ") ";
              organize_F.put(
                  "PROD_CAT_ID_" + TP_CATE,
                  "$SUBSTR$(F.PROD_CAT_ID, 1, "
                      + TP_CATE + ") ");
            } else {
              TP_CODE += ", F." + param;
              TP_GROUP += ", F." + param;
              organize_F.put(param, "F." + param);
            }
          }
        }

        // The extra columns are appended only to the PRODUCT, PROD_CLS, PROD_COLOR and PROD_SPEC
        // groupings; PROD_CAT, PROD_CAT@n and BRAND use fixed lists, and any other value leaves
        // the product part empty.
        if (PROD_I.equals("PRODUCT")) {
          organize_PU =
              "A1.PROD_ID, E.PROD_CODE, F.PROD_NAME, E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_CAT_ID, "
                  + "F.BRAND_ID, F.SPEC_GRP_ID, F.QTY_DIGIT, E.COLOR_ID, E.SPEC_ID, E.EDITION "
                  + TP_CODE;
          organize_PO =
              "A1.PROD_ID, E.PROD_CODE, F.PROD_NAME, E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_CAT_ID, "
                  + "F.BRAND_ID, F.SPEC_GRP_ID, F.QTY_DIGIT, E.COLOR_ID, E.SPEC_ID, E.EDITION "
                  + TP_GROUP;
          organize_PPU = "E.PROD_CODE";
        } else if (PROD_I.equals("PROD_CLS")) {
          organize_PU =
              "E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.EDITION, F.PROD_CAT_ID, F.BRAND_ID, "
                  + "F.SPEC_GRP_ID "
                  + TP_CODE;
          organize_PO =
              "E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.EDITION, F.PROD_CAT_ID, F.BRAND_ID, "
                  + "F.SPEC_GRP_ID "
                  + TP_GROUP;
          organize_PPU = "F.PROD_CLS_CODE";
        } else if (PROD_I.equals("PROD_CAT")) {
          // Groups by category alone and returns aggregate columns; the average unit price is
          // total value over total quantity, where a row with zero quantity counts as 1.
          organize_PU =
              "F.PROD_CAT_ID, "
                  + "COUNT(DISTINCT F.PROD_CLS_CODE) AS CLS_QTY, "
                  + "COUNT(DISTINCT F.PROD_CLS_CODE $+$ ($SUBSTR$(J.COLOR_CODE, 1, 3))) AS CLS_COLOR_QTY, "
                  + "SUM(A1.VAL)/SUM($IIF$(A1.QTY = 0, 1, A1.QTY)) AS AVG_UNIT_PRICE ";
          organize_PO = "F.PROD_CAT_ID";
          organize_PPU = "F.PROD_CAT_ID";
        } else if (PROD_I.startsWith("PROD_CAT@")) {
          // Groups by the first categoryLevel characters of the category; at level 2 it selects
          // $SUBSTR$(F.PROD_CAT_ID, 1, 2) AS PROD_CAT_ID_2 and groups and sorts by the same
          // prefix.
          organize_PU =
              "$SUBSTR$(F.PROD_CAT_ID, 1, "
                  + categoryLevel + ") AS PROD_CAT_ID_"
                  + categoryLevel;
          organize_PO =
              "$SUBSTR$(F.PROD_CAT_ID, 1, "
                  + categoryLevel + ")";
          organize_PPU =
              "$SUBSTR$(F.PROD_CAT_ID, 1, "
                  + categoryLevel + ")";
        } else if (PROD_I.equals("PROD_COLOR")) {
          organize_PU =
              "E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.PROD_CAT_ID, "
                  + "F.BRAND_ID, F.SPEC_GRP_ID, F.QTY_DIGIT, E.COLOR_ID "
                  + TP_CODE;
          organize_PO =
              "E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.PROD_CAT_ID, F.BRAND_ID, "
                  + "F.SPEC_GRP_ID, F.QTY_DIGIT, E.COLOR_ID "
                  + TP_GROUP;
          organize_PPU =
              "F.PROD_CLS_CODE, E.COLOR_ID";
        } else if (PROD_I.equals("PROD_SPEC")) {
          organize_PU =
              "E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.PROD_CAT_ID, F.BRAND_ID, "
                  + "F.SPEC_GRP_ID, F.QTY_DIGIT, E.SPEC_ID "
                  + TP_CODE;
          organize_PO =
              "E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.PROD_CAT_ID, F.BRAND_ID, "
                  + "F.SPEC_GRP_ID, F.QTY_DIGIT, E.SPEC_ID "
                  + TP_GROUP;
          organize_PPU =
              "F.PROD_CLS_CODE, E.SPEC_ID";
        } else if (PROD_I.equals("BRAND")) {
          organize_PU = "F.BRAND_ID";
          organize_PO = organize_PU;
          organize_PPU = "F.BRAND_ID";
        } else {
          organize_PU = "";
          organize_PO = "";
          organize_PPU = "";
        }
      } else {
        // BXI rows are grouped by the listed A1 and F columns, and the select and group lists are
        // identical.
        organize_PU =
            "A1.PROD_CLS_ID, A1.COLOR_ID, A1.EDITION, A1.EGN_STR, F.PROD_CLS_CODE, "
                + "F.PROD_CAT_ID, F.PROD_NAME, F.BRAND_ID, F.SPEC_GRP_ID, F.QTY_DIGIT, A1.UNIT_QTY, A1.SAT_ID, A1.SAT_NUM ";
        organize_PO = organize_PU;
      }

      // Document grouping
      String organize_DU;
      String organize_DO;
      String organize_DC;
      // DOC groups per IBI document with its receiving warehouse, RCV_WAREH groups per receiving
      // warehouse only, and any other value adds no document columns.
      if (DOC_I.equals("DOC")) {
        organize_DU =
            "A1.UNIT_ID, A1.IBI_NUM, A1.PROGRESS, A1.RCV_WAREH_ID, V4.UNIT_NUM AS RCV_WAREH_NUM, " +
                "V3.UNIT_NAME AS RCV_WAREH_NAME";
        organize_DO =
            "A1.UNIT_ID, A1.IBI_NUM, A1.PROGRESS, A1.RCV_WAREH_ID, V4.UNIT_NUM, " +
                "V3.UNIT_NAME";
        organize_DC =
            "A1.UNIT_ID, A1.IBI_NUM, V4.UNIT_NUM";
      } else if (DOC_I.equals("RCV_WAREH")) {
        organize_DU =
            "A1.RCV_WAREH_ID, V4.UNIT_NUM AS RCV_WAREH_NUM, V3.UNIT_NAME AS RCV_WAREH_NAME";
        organize_DO =
            "A1.RCV_WAREH_ID, V4.UNIT_NUM, V3.UNIT_NAME";
        organize_DC = "V4.UNIT_NUM";
      } else {
        organize_DU = "";
        organize_DO = "";
        organize_DC = "";
      }

      // Each non-empty prefix is followed by ", " so the measure columns can be appended. Example
      // with DOC=RCV_WAREH and PRODUCT=BRAND: the warehouse columns come first, then F.BRAND_ID,
      // then the aggregates. GROUP_BY is A1.RCV_WAREH_ID, V4.UNIT_NUM, V3.UNIT_NAME, F.BRAND_ID,
      // and ORDER_BY is V4.UNIT_NUM, F.BRAND_ID.
      String PROPERTIES =
          organize_DU
              + (organize_DU.length() == 0 ? ""
                  : ", ")
              + organize_PU
              + (organize_PU.length() == 0 ? ""
                  : ", ");

      // A comma joins the document and product fragments only when both are present, so either one
      // may be empty; ORDER_BY below is built the same way.
      String GROUP_BY = organize_DO;
      if (organize_PO.length() > 0) {
        GROUP_BY +=
            (GROUP_BY.length() == 0 ? ""
                : ", ")
                + organize_PO;
      }

      String ORDER_BY = organize_DC;
      if (organize_PPU.length() > 0) {
        ORDER_BY +=
            (ORDER_BY.length() == 0 ? ""
                : ", ")
                + organize_PPU;
      }

      // DOC with PRODUCT lists one row per detail line, so raw columns are selected and GROUP_BY
      // is cleared; every other combination aggregates, using MAX for prices and wave data and SUM
      // for amounts.
      if (DOC_I.equals("DOC") && PROD_I.equals("PRODUCT")) {
        // detail rows, no grouping
        PROPERTIES +=
            (bxi_enabled
                ? " A1.UNIT_PRICE, A1.DISC_RATE, A1.FNL_PRICE, A1.TAX_RATE, A1.MK_UNIT_PRICE, A1.TAX, A1.MKV, A1.BOX "
                : " A1.UNIT_PRICE, A1.DISC_RATE, A1.FNL_PRICE, A1.TAX_RATE, A1.MK_UNIT_PRICE, A1.VAL, A1.TAX, A1.MKV, A1.ROW_NUM, A1.QTY")
                + ", A1.WAVE_NUM, A1.WAVE_PGP_NUM, A1.PGP_NAME AS WAVE_PGP_NAME, I.FROM_DATE, I.TO_DATE, "
                + "A1.CANCELLED, A1.LINE_NUM, A1.REQD_DATE, A1.REMARKS ";
        GROUP_BY = "";
      } else {
        // The BXI aggregate list leaves out the wave, date, cancelled, value and quantity columns
        // and sums BOX instead.
        PROPERTIES +=
            bxi_enabled
                ? " MAX(A1.UNIT_PRICE) AS UNIT_PRICE, MAX(A1.DISC_RATE) AS DISC_RATE, MAX(A1.FNL_PRICE) AS FNL_PRICE, "
                    + "MAX(A1.TAX_RATE) AS TAX_RATE, MAX(A1.MK_UNIT_PRICE) AS MK_UNIT_PRICE, SUM(A1.TAX) AS TAX, "
                    + "SUM(A1.MKV) AS MKV, SUM(A1.BOX) AS BOX "
                : "MAX(A1.WAVE_NUM) AS WAVE_NUM, MAX(A1.WAVE_PGP_NUM) AS WAVE_PGP_NUM, MAX(A1.PGP_NAME) AS WAVE_PGP_NAME, "
                    + "MAX(I.FROM_DATE) AS FROM_DATE, MAX(I.TO_DATE) AS TO_DATE, MAX(A1.CANCELLED) AS CANCELLED, "
                    + "MAX(A1.UNIT_PRICE) AS UNIT_PRICE, MAX(A1.DISC_RATE) AS DISC_RATE, MAX(A1.FNL_PRICE) AS FNL_PRICE, "
                    + "MAX(A1.TAX_RATE) AS TAX_RATE, MAX(A1.MK_UNIT_PRICE) AS MK_UNIT_PRICE, SUM(A1.TAX) AS TAX, "
                    + "SUM(A1.MKV) AS MKV, SUM(A1.VAL) AS VAL, SUM(A1.QTY) AS QTY ";
      }

      String innerSQL = "";

      // The inner row source is built only when BXI is disabled.
      if (!bxi_enabled) {
        String CNL_ARRAY = "";

        // An absent or empty option gives 'T','F', so the cancelled state does not filter;
        // otherwise the single flag chosen by including_cancelled is used.
        if (CANCELLED_PRODUCT_INCLUDED != null
            && CANCELLED_PRODUCT_INCLUDED
                .length() > 0) {
          CNL_ARRAY =
              including_cancelled ? "'T'" : "'F'";
        } else {
          CNL_ARRAY = "'T','F'";
        }

        // Expands each transfer line into the products of its class. Where the transfer sets the
        // multi color, edition or spec flag, the line value must equal the product's. Otherwise
        // the line must carry the fixed value given, Global.UNKNOWN_ID or the edition literal, and
        // it then matches every product of the class on that attribute.
        String SUB_TFR_IBI_ORG =
            "(SELECT A1.TFR_NUM, A1.UNIT_ID, A1.IBI_NUM, A1.RCV_WAREH_ID, A1.WAVE_NUM, "
                + "A1.CANCELLED, A1.BXI_ENABLED, A1.PROGRESS, A1.IBI_CANCELLED, A1.SUSPENDED, B1.PROD_CLS_ID, B1.PROD_ID, B1.COLOR_ID "
                + "FROM (SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.TFR_NUM, A.WAVE_NUM, A.CANCELLED, "
                + "B.MULTI_COLOR, B.MULTI_EDITION, B.MULTI_SPEC, C.UNIT_ID, C.IBI_NUM, C.RCV_WAREH_ID, C.BXI_ENABLED, C.PROGRESS, "
                + "C.CANCELLED AS IBI_CANCELLED, C.SUSPENDED "
                + "FROM ((TFR_DTL A "
                + "INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)) "
                + "INNER JOIN IBI C ON (A.TFR_NUM = C.TFR_NUM))) A1 "
                + "INNER JOIN PRODUCT B1 ON (A1.PROD_CLS_ID = B1.PROD_CLS_ID AND A1.COLOR_ID = $IIF$(A1.MULTI_COLOR = '"
                + "T" + "', B1.COLOR_ID, "
                + Global.UNKNOWN_ID + ") " +
                "AND A1.EDITION = $IIF$(A1.MULTI_EDITION = '"
                + "T" + "', B1.EDITION, '"
                + "#" + "') " +
                "AND A1.SPEC_ID = $IIF$(A1.MULTI_SPEC = '"
                + "T" + "', B1.SPEC_ID, "
                + Global.UNKNOWN_ID
                + ")"
                + ") WHERE A1.CANCELLED IN ("
                + CNL_ARRAY + ")) A1 ";

        // Joins IBI headers to their detail lines, which carry prices, quantities and amounts per
        // product.
        String SUB_IBI_IP_ORG =
            "(SELECT A1.TFR_NUM, A1.IBI_NUM, A1.UNIT_ID, B1.PROD_ID, B1.LINE_NUM, B1.ROW_NUM, "
                + "B1.REQD_DATE, B1.UNIT_PRICE, B1.TAX_RATE, B1.FNL_PRICE, B1.DISC_RATE, "
                + "B1.MK_UNIT_PRICE, B1.QTY, B1.VAL, B1.TAX, B1.MKV, "
                + "B1.REMARKS "
                + "FROM (IBI A1 "
                + "INNER JOIN IBI_DTL B1 ON (A1.UNIT_ID = B1.UNIT_ID AND A1.IBI_NUM = B1.IBI_NUM))) B1 ";

        String LEFT_SUB_TFR_IBI_IP_ORG =
            "SELECT A1.TFR_NUM, A1.UNIT_ID, A1.IBI_NUM, A1.RCV_WAREH_ID, A1.WAVE_NUM, A1.CANCELLED, A1.BXI_ENABLED, A1.PROGRESS, "
                + "A1.IBI_CANCELLED, A1.SUSPENDED, A1.PROD_CLS_ID, A1.PROD_ID, A1.COLOR_ID, B1.LINE_NUM, B1.ROW_NUM, "
                + "B1.REQD_DATE, B1.UNIT_PRICE, B1.TAX_RATE, B1.FNL_PRICE, B1.DISC_RATE, "
                + "B1.MK_UNIT_PRICE, B1.QTY, B1.VAL, B1.TAX, B1.MKV, B1.REMARKS, D1.WAVE_PGP_NUM, D1.PGP_NUM, "
                + "D1.PGP_NAME ";

        // Closes the join of the two sources on product, transfer, unit and IBI number; its
        // trailing parenthesis pairs with an opening one in SQL_P and SQL_NP.
        String ON_SUB_TFR_IBI_IP_PSC_ORG =
            "ON (A1.PROD_ID = B1.PROD_ID AND A1.TFR_NUM = B1.TFR_NUM AND A1.UNIT_ID = B1.UNIT_ID "
                + "AND A1.IBI_NUM = B1.IBI_NUM)) ";

        // Adds the wave group of each receiving warehouse from the SH-type transfer participants;
        // the left join keeps rows that have none.
        String SUB_TFR_WAVE_PGP_ORG =
            "LEFT OUTER JOIN (SELECT A.TFR_NUM, A.PTP_ID, A.PTP_TYPE, A.WAVE_PGP_NUM, B.PGP_NUM, B.PGP_NAME "
                +
                "FROM (TFR_PTP A "
                +
                "LEFT OUTER JOIN TFR_PGP B "
                +
                "ON (A.TFR_NUM = B.TFR_NUM AND A.WAVE_PGP_NUM = B.PGP_NUM))) D1 "
                +
                "ON (A1.TFR_NUM = D1.TFR_NUM AND A1.RCV_WAREH_ID = D1.PTP_ID AND D1.PTP_TYPE = '"
                +
                "SH"
                + "') ";

        // Present products: the inner join keeps only transfer products that have an IBI detail
        // line.
        String SQL_P =
            LEFT_SUB_TFR_IBI_IP_ORG
                + "FROM (("
                + SUB_TFR_IBI_ORG
                + " INNER JOIN "
                + SUB_IBI_IP_ORG
                + ON_SUB_TFR_IBI_IP_PSC_ORG
                + SUB_TFR_WAVE_PGP_ORG
                + ")";

        String LEFT_SUB_TFR_IBI_IDT_ORG =
            "SELECT A1.TFR_NUM, A1.UNIT_ID, A1.IBI_NUM, A1.RCV_WAREH_ID, A1.WAVE_NUM, A1.CANCELLED, A1.BXI_ENABLED, A1.PROGRESS, "
                + "A1.IBI_CANCELLED, A1.SUSPENDED, A1.PROD_CLS_ID, A1.PROD_ID, A1.COLOR_ID, B1.LINE_NUM, B1.ROW_NUM, "
                + "B1.REQD_DATE, C1.LST_PRICE AS UNIT_PRICE, " +
                BigDecimal.ZERO.setScale(4, BigDecimal.ROUND_HALF_UP)
                + " AS TAX_RATE, " +
                "C1.LST_PRICE AS FNL_PRICE, "
                + BigDecimal.ONE.setScale(4, BigDecimal.ROUND_HALF_UP) + " AS DISC_RATE, "
                + "C1.LST_PRICE AS MK_UNIT_PRICE, "
                + "B1.QTY, B1.VAL, B1.TAX, B1.MKV, B1.REMARKS, D1.WAVE_PGP_NUM, D1.PGP_NUM, "
                + "D1.PGP_NAME ";

        // Absent products: the left join with WHERE B1.QTY IS NULL keeps transfer products that
        // have no detail line. Their prices come from the class list price, with the tax rate
        // fixed at 0.0000 and the discount rate at 1.0000.
        String SQL_NP =
            LEFT_SUB_TFR_IBI_IDT_ORG
                + "FROM ((("
                + SUB_TFR_IBI_ORG
                + " LEFT OUTER JOIN "
                + SUB_IBI_IP_ORG
                + ON_SUB_TFR_IBI_IP_PSC_ORG
                + SUB_TFR_WAVE_PGP_ORG
                + ") "
                + "LEFT OUTER JOIN PROD_CLS C1 ON (A1.PROD_CLS_ID = C1.PROD_CLS_ID) "
                + ") "
                + " WHERE B1.QTY IS NULL";

        // A given option of true selects only absent products, a given false only present ones,
        // and an absent or empty option joins both with UNION ALL. This is why SQL_P and SQL_NP
        // select the same columns in the same order.
        if (ABSENT_PRODUCT_INCLUDED != null
            && ABSENT_PRODUCT_INCLUDED.length() > 0) {
          if (including_absent) {
            innerSQL = SQL_NP;
          } else {
            innerSQL = SQL_P;
          }
        } else {
          innerSQL =
              SQL_P
                  + " UNION ALL "
                  + SQL_NP;
        }
      }

      // Wraps the row source as A1 and left-joins the product, class, category, wave, color and
      // warehouse tables. The category join uses the level prefix when a PROD_CAT@n grouping is
      // active, and the wave join requires SW_NUM to equal Global.GLOBAL_ID.
      String sql =
          "SELECT "
              + PROPERTIES
              + "FROM (((((((("
              + innerSQL
              + ") A1 "
              + "LEFT OUTER JOIN PRODUCT E ON (A1.PROD_ID = E.PROD_ID)) "
              + "LEFT OUTER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) "
              + "LEFT OUTER JOIN PROD_CAT G ON ("
              + (categoryLevel > 0 ? "$SUBSTR$(F.PROD_CAT_ID, 1, "
                  + categoryLevel + ")"
                  : "F.PROD_CAT_ID") + " = G.PROD_CAT_ID)) "

              + "LEFT OUTER JOIN TFR_WAVE I ON(A1.TFR_NUM = I.TFR_NUM AND A1.WAVE_NUM = I.WAVE_NUM AND A1.WAVE_PGP_NUM = I.WAVE_PGP_NUM AND I.SW_NUM = "
              + Global.GLOBAL_ID + ")) "
              + "LEFT OUTER JOIN COLOR J ON (E.COLOR_ID = J.COLOR_ID)) "
              + "LEFT OUTER JOIN SYS_UNIT V3 ON (A1.RCV_WAREH_ID = V3.UNIT_ID)) "
              + "LEFT OUTER JOIN SYS_UNIT_OWNER V4 ON (A1.UNIT_ID = V4.OWNER_ID AND A1.RCV_WAREH_ID = V4.UNIT_ID)) ";

      // The base filter covers owner unit, transfer number and three fixed PROGRESS codes, with
      // the remaining flags bound as named parameters below.
      StringBuffer oRDER =
          new StringBuffer(
              "A1.UNIT_ID = :UNIT_ID AND A1.TFR_NUM = :TFR_NUM AND A1.PROGRESS IN ('"
                  +
                  "PG"
                  +
                  "','"
                  +
                  "CN"
                  +
                  "','"
                  +
                  "CK"
                  +
                  "') AND A1.IBI_CANCELLED = :CANCELLED AND A1.SUSPENDED = :SUSPENDED AND A1.BXI_ENABLED = :BXI_ENABLED");

      // Restrict to the receiving warehouses the user may see
      VariantHolder InternalIbiPerm_m_h =
          new VariantHolder();
      VariantHolder listIbiPerm_thoumQ_h =
          new VariantHolder();

      SysUserPaHome sysUserPaHome =
          WaiterFactory
              .getWaiter(SysUserPaHome.class);

      // When examine leaves false in InternalIbiPerm_m_h, rows are restricted to the BigDecimal
      // warehouse IDs it returns in listIbiPerm_thoumQ_h; a false return from the call itself
      // becomes an exception.
      boolean ok =
          sysUserPaHome.examine(
              null, "INTERNAL_FAIR_ORDER_LIST", InternalIbiPerm_m_h,
              listIbiPerm_thoumQ_h, error);

      if (!ok) {
        throw new Exception(error.value);
      }

      if (!(Boolean) InternalIbiPerm_m_h.value) {
        BigDecimal[] InternalIbiPerm_d_OUT = (BigDecimal[]) listIbiPerm_thoumQ_h.value;
        if (oRDER.length() > 0)
          oRDER.append(" AND ");

        StringBuffer ids = new StringBuffer();

        // Builds a comma-separated list; for example, IDs 10 and 12 give A1.RCV_WAREH_ID IN
        // (10,12).
        for (int i = 0; i < InternalIbiPerm_d_OUT.length; i++) {
          if (i > 0)
            ids.append(",");
          ids.append(InternalIbiPerm_d_OUT[i]);
        }
        oRDER.append("(A1.RCV_WAREH_ID IN ("
            + ids + ")) ");
      }

      // Restrict to the brands the user may see
      VariantHolder bramdHolder =
          new VariantHolder();

      UserBrandHome userBrandHome =
          WaiterFactory
              .getWaiter(UserBrandHome.class);

      // The same flag holder is reused, so the brand filter depends on the flag that listValidated
      // writes, not on the warehouse result.
      ok =
          userBrandHome.listValidated(null,
              InternalIbiPerm_m_h, bramdHolder, error);

      if (!ok) {
        throw new Exception(error.value);
      }

      if (!(Boolean) InternalIbiPerm_m_h.value) {
        String[] BRANDS = (String[]) bramdHolder.value;

        // Rows without a brand always pass; otherwise the brand must be in the list, with single
        // quotes doubled inside each literal. An empty list leaves only rows that have no brand.
        if (BRANDS.length > 0) {
          oRDER.append(
              " AND (F.BRAND_ID IS NULL OR F.BRAND_ID IN (");
          for (int Ibrand_i = 0; Ibrand_i < BRANDS.length; Ibrand_i++) {
            if (Ibrand_i > 0)
              oRDER.append(",");
            oRDER.append("'"
                + BRANDS[Ibrand_i].replace("'", "''") + "'");
          }
          oRDER.append("))");
        } else {
          oRDER.append(" AND (F.BRAND_ID IS NULL)");
        }
      }

      // INQUERY
      NamedStatement AlabamaD =
          new NamedStatement(
              TxUnit.getConnection());

      // Combines the base SQL with the built WHERE text, GROUP_BY and ORDER_BY and passes dummy
      // and organize_F along; the parameter binding below must follow this call on the same
      // statement.
      ProvideHelper.composeSql(AlabamaD, sql,
          oRDER.toString(),
          GROUP_BY, "",
          ORDER_BY, dummy,
          organize_F);

      // UNIT_ID is bound from the session owner and TFR_NUM from the PARAMETERS string; CANCELLED
      // and SUSPENDED are fixed to "F", and BXI_ENABLED uses the same BoolStr form as the option.
      AlabamaD
          .setBigDecimal(
              "UNIT_ID",
              (BigDecimal) WaiterFactory
                  .getSession()
                  .getContext()
                  .getTopic(
                      "OWNER_ID"));
      AlabamaD.setString(
          "TFR_NUM", PARAMETERS);
      AlabamaD
          .setString("CANCELLED", "F");
      AlabamaD.setString("SUSPENDED",
          "F");
      AlabamaD.setString("BXI_ENABLED",
          BoolStr.getString(bxi_enabled));

      // Rows are loaded into the RecordSet the caller placed in result.value, and result.value
      // itself is not replaced.
      RecordSetHelper.loadFromResultSet(
          AlabamaD.executeQuery(), output);
      AlabamaD.close();

    } catch (Exception e) {
      // No rollback is requested here, unlike in flush, because this method only issues a query.
      ExceptionFormat.format(e, error);
      return false;
    }

    return true;
  }
}
