/*
 * Exchanges table data with offline subsystems. download answers a data name with a map from table
 * name to RecordSet, optionally paged through nextKey and lastKey. upload writes such a map back
 * through the SysDataExchangeWaiter helpers and posts bills where the branch requires it.
 * prepareCompleteEnvironment stores a SHOP subsystem's active shops and reference counters in a
 * shared HashMap under SHOP and SYS_REF_NUM_DTL, and complete later reads those keys to settle
 * shops and raise counters. getCleanList emits UNIT_ID, DOC_DATE and SYN_SN records shaped for
 * clean, remove deletes key ranges, and the get...Map methods resolve subsystem ids.
 */
package com.jalratro.crosslink.waiter;
import com.jalratro.crosslink.retail.counter.homeintf.ShopSettleHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import com.jalratro.crosslink.customer.point.homeintf.PointEncashBillHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPricingNoteHome;
import com.jalratro.crosslink.retail.counter.homeintf.CashierDrBillHome;
import com.jalratro.crosslink.retail.counter.homeintf.RetailBillHome;
import com.jalratro.crosslink.retail.counter.homeintf.ShopCashVoucherHome;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.db.DataDictionary;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.exchange.waiter.SysDataExchangeWaiter;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.util.ArrayList;
import java.util.Calendar;

// Data exchange plug-in: prepares shop and reference number data for exchange and,
// on completion, applies shop settlement and reference number updates.
public class SysDataExchangePlugInWaiter extends com.jalratro.workbench.exchange.waiter.SysDataExchangePlugInWaiter {

  /**
   * Fills environmentHolder.value, which must already hold a map, with the snapshot that complete
   * reads later under the keys SHOP and SYS_REF_NUM_DTL. For any subsystem type other than SHOP
   * nothing is added, and complete then finds both keys missing and skips both of its steps.
   */
  public void prepareCompleteEnvironment(VariantHolder<HashMap<String, Object>> environmentHolder) throws Exception {
    // SYSTEM_ID from SysParameterHome identifies the local subsystem. It is used both to look up
    // the subsystem type and, in the SHOP branch, to pick the offline units whose counters are
    // captured.
    String subsysId = WaiterFactory.getWaiter(SysParameterHome.class).getValue("SYSTEM_ID");
    NamedStatement ns;
    ResultSet rs;
    String subsysType = null;

    // One NamedStatement serves all three queries of this method. Each prepare brings in new
    // placeholders, so the parameters are bound again after every prepare.
    ns = new NamedStatement(TxUnit.getConnection());
    ns.prepare("SELECT SUBSYS_TYPE "
        + "FROM SYS_SUBSYS "
        + "WHERE SUBSYS_ID = :SUBSYS_ID");
    ns.setString("SUBSYS_ID", subsysId);
    rs = ns.executeQuery();

    // If SYS_SUBSYS has no row for this id, subsysType stays null and the fallback below applies.
    if (rs.next()) {
      subsysType = rs.getString("SUBSYS_TYPE");
    }

    rs.close();

    // A missing row, a null column and an empty string all fall back to SHOP, so an unregistered
    // subsystem is handled as a shop subsystem. complete applies exactly the same rule, so both
    // methods agree on the branch to take.
    if (subsysType == null || subsysType.length() == 0) {
      subsysType = "SHOP";
    }

    // Only the SHOP type captures anything. Any other type string leaves the environment map
    // untouched.
    if (subsysType.equals("SHOP")) {
      // Get shop id and last fiscal date
      ns.prepare("SELECT A.SHOP_ID, A.FSCL_DATE FROM SHOP A WHERE A.SHOP_TYPE IN (:SHOP_TYPE_1, :SHOP_TYPE_2) AND A.SHOP_STATUS <> :SHOP_STATUS");
        // The two shop type codes and the excluded status are bound as literals. complete binds
        // the same excluded status D when it re-reads each shop, so a shop with that status here
        // is also skipped there.
        ns.setString("SHOP_TYPE_1", "SS");
        ns.setString("SHOP_TYPE_2", "ML");
      ns.setString("SHOP_STATUS", "D");

      // complete walks these rows and takes SHOP_ID and FSCL_DATE from them as the values to
      // compare against a fresh read of the SHOP table.
      RecordSet sysShopMr = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), sysShopMr);
      (environmentHolder.value).put("SHOP", sysShopMr);

      // Selects the counters of the seven reference number ids written into the SQL text, for
      // units attached to this subsystem through SYS_OFFLINE_UNIT. Adding a counter to the
      // exchange means extending this IN list.
      ns.prepare("SELECT A.* "
          + "FROM SYS_REF_NUM_DTL A "
          + "INNER JOIN SYS_OFFLINE_UNIT B "
          + "ON (A.UNIT_ID = B.UNIT_ID) "
          + "WHERE A.REF_NUM_ID IN ('PEB_NUM', 'RLB_NUM', 'GCB_NUM', 'SCV_NUM', 'CDR_NUM', 'CSG_NUM', 'MKF_NUM') "
          + "AND B.SUBSYS_ID = :SUBSYS_ID");
      ns.setString("SUBSYS_ID", subsysId);

      // All columns are loaded (A.*), but complete reads only REF_NUM_ID, UNIT_ID and LAST_NUM
      // from these rows.
      RecordSet sysRefNumDtlMr = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), sysRefNumDtlMr);
      ns.close();
      (environmentHolder.value).put("SYS_REF_NUM_DTL", sysRefNumDtlMr);
    }

  }

  /**
   * Applies the snapshot built by prepareCompleteEnvironment. For a SHOP subsystem it first
   * settles shops whose snapshot fiscal date is later than the stored one, then raises each stored
   * reference counter to at least the snapshot value. The subsystem comes from the subsysId
   * argument here, not from SYSTEM_ID.
   */
  public void complete(String subsysId, HashMap<String, Object> environment) throws Exception {
    NamedStatement ns;
    ResultSet rs;
    String subsysType = null;

    // The same statement is reused for the type lookup, the per-shop query and the counter
    // updates. It is closed once, at the end of the method.
    ns = new NamedStatement(TxUnit.getConnection());
    ns.prepare("SELECT SUBSYS_TYPE "
        + "FROM SYS_SUBSYS "
        + "WHERE SUBSYS_ID = :SUBSYS_ID");
    ns.setString("SUBSYS_ID", subsysId);
    rs = ns.executeQuery();

    if (rs.next()) {
      subsysType = rs.getString("SUBSYS_TYPE");
    }

    rs.close();

    // Same fallback as in prepareCompleteEnvironment: a missing or empty type counts as SHOP.
    if (subsysType == null || subsysType.length() == 0) {
      subsysType = "SHOP";
    }

    if (subsysType.equals("SHOP")) {
      // This is null when the environment was prepared for a non-SHOP subsystem or lacks the key.
      // In that case the settlement step is skipped, but the counter step below still runs.
      RecordSet sysShopMr = (RecordSet) environment.get("SHOP");

      if (sysShopMr != null) {
        // 搞清门店是否需要结算
        ShopSettleHome shopSettleHome = WaiterFactory.getWaiter(ShopSettleHome.class);
        // messageHolder is shared by every adjust call. Its value is read only when adjust returns
        // false.
        VariantHolder messageHolder = new VariantHolder();
        BigDecimal shopId;
        Date fsclDate2;
        java.sql.Date fsclDate;

        // Prepared once before the loop. SHOP_STATUS is bound once here, and only SHOP_ID is
        // rebound for each shop. A shop yields a row only if it is an offline unit, has a
        // SYS_UNIT_OWNER row for its own OWNER_ID, and its status is not D.
        ns.prepare("SELECT A.SHOP_ID, A.FSCL_DATE, C.OWNER_ID "
            + "FROM (SHOP A "
            + "INNER JOIN SYS_OFFLINE_UNIT B "
            + "ON (A.SHOP_ID = B.UNIT_ID)) "
            + "INNER JOIN SYS_UNIT_OWNER C "
            + "ON (A.SHOP_ID = C.UNIT_ID AND A.OWNER_ID = C.OWNER_ID) "
            + "WHERE A.SHOP_ID = :SHOP_ID AND A.SHOP_STATUS <> :SHOP_STATUS");
        ns.setString("SHOP_STATUS", "D");

        BigDecimal ownerId2;
        SysUserPaHome sysUserHome = WaiterFactory.getWaiter(SysUserPaHome.class);
        // The passkey state and the OWNER_ID session topic are captured before anything changes
        // them, so the finally block can restore both.
        boolean originalPasskey = sysUserHome.hasPasskey();
        BigDecimal originalOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

        try {
          // The passkey is granted before any adjust call. finally revokes it only if the user did
          // not hold one on entry, so a caller that already had a passkey keeps it.
          sysUserHome.grantPasskey();

          for (int i=0; i<sysShopMr.recordCount(); i++) {
            // SHOP_ID and FSCL_DATE here come from the snapshot. The query below supplies the
            // stored values that they are compared against.
            shopId = sysShopMr.getRecord(i).getField("SHOP_ID").getNumber();
            fsclDate2 = sysShopMr.getRecord(i).getField("FSCL_DATE").getDate();

            // Both values are reset for each shop, so a shop with no matching row never reuses the
            // previous shop's date or owner.
            fsclDate = null;
            ownerId2 = null;

            ns.setBigDecimal("SHOP_ID", shopId);
            rs = ns.executeQuery();

            if (rs.next()) {
              fsclDate = rs.getDate("FSCL_DATE");
              ownerId2 = rs.getBigDecimal("OWNER_ID");
            }

            rs.close();

            // adjust runs only when the stored row was found and the snapshot date is strictly
            // later. For example, a snapshot date of day 12 against a stored day 10 calls adjust
            // with day 12. Equal or earlier snapshot dates are skipped.
            if (ownerId2 != null && fsclDate != null && (fsclDate2.compareTo(fsclDate) > 0)) {
              // The OWNER_ID topic is switched to this shop's owner before adjust. It stays set to
              // the last owner used until finally puts back the original value.
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId2);
              // A false result aborts the whole loop with the message adjust left in
              // messageHolder. Shops after this one are not processed, and the counter step is
              // never reached.
              if (! shopSettleHome.adjust(shopId, fsclDate2, messageHolder)) {
                throw new Exception((String) messageHolder.value);
              }
            }
          }

        } finally {
          if (! originalPasskey) {
            sysUserHome.revokePasskey();
          }

          // Restored even if adjust threw, so the session's OWNER_ID matches its value before this
          // loop.
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", originalOwnerId);
        }
      }

      // 只能向前累计，不许倒退
      RecordSet sysRefNumDtlMr = (RecordSet) environment.get("SYS_REF_NUM_DTL");

      // When the key is missing, the counter step is skipped. Otherwise every snapshot row is
      // applied, whether or not any shop was settled.
      if (sysRefNumDtlMr != null) {
        Record record;
        String refNumId;
        BigDecimal unitId;
        BigDecimal lastNum;

        for (int i=0; i<sysRefNumDtlMr.recordCount(); i++) {
          record = sysRefNumDtlMr.getRecord(i);
          refNumId = record.getField("REF_NUM_ID").getString();
          unitId = record.getField("UNIT_ID").getNumber();
          // LAST_NUM from the snapshot is the value this unit's counter is raised to.
          lastNum = record.getField("LAST_NUM").getNumber();

          // Prepared anew on every iteration because the INSERT below replaces the statement text.
          // $IIF$ keeps the stored LAST_NUM when it exceeds the snapshot value and otherwise
          // writes the snapshot value. For example, stored 120 with snapshot 100 stays 120, and
          // stored 80 becomes 100. The value is bound under two names, one for each placeholder.
          ns.prepare("UPDATE SYS_REF_NUM_DTL "
              + "SET LAST_NUM = $IIF$(LAST_NUM > :LAST_NUM_1, LAST_NUM, :LAST_NUM_2) "
              + "WHERE REF_NUM_ID = :REF_NUM_ID "
              + "AND UNIT_ID = :UNIT_ID");
          ns.setString("REF_NUM_ID", refNumId);
          ns.setBigDecimal("UNIT_ID", unitId);
          ns.setBigDecimal("LAST_NUM_1", lastNum);
          ns.setBigDecimal("LAST_NUM_2", lastNum);

          // Zero updated rows means no counter exists yet for this REF_NUM_ID and UNIT_ID pair, so
          // one is inserted with the snapshot value.
          if (ns.executeUpdate() == 0) {
            // Otherwise create the item
            ns.prepare("INSERT INTO SYS_REF_NUM_DTL (REF_NUM_ID, UNIT_ID, LAST_NUM) VALUES (:REF_NUM_ID, :UNIT_ID, :LAST_NUM)");
            ns.setString("REF_NUM_ID", refNumId);
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setBigDecimal("LAST_NUM", lastNum);
            ns.executeUpdate();
          }
        }
      }
    }

    ns.close();
  }

  /**
   * Fills result.value for dataName, in most branches with a HashMap from table name to RecordSet.
   * The criteria record supplies UNIT_ID, FROM_KEY and TO_KEY. PRODUCT, UNIT_PRODUCT and
   * RETAIL_PRICE_LIST page through lastKey, and several bill types report a continuation point in
   * nextKey. An unknown dataName leaves result.value null.
   */
  public void download(String subsysId, String dataName, Object criteria,
    VariantHolder<Object> result, VariantHolder<String> nextKey, VariantHolder<Object> lastKey)
    throws Exception
  {
    NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			
    // criteria must be a Record carrying the UNIT_ID, FROM_KEY and TO_KEY fields. UNIT_ID is read
    // for every name, but branches that bind no UNIT_ID placeholder ignore it.
    Record criteriaRec = (Record) criteria;

    BigDecimal unitId = criteriaRec.getField("UNIT_ID").getNumber();
    String fromKey = criteriaRec.getField("FROM_KEY").getString();
    String toKey = criteriaRec.getField("TO_KEY").getString();
    // "*" marks an open bound. A flag of 0 drops that side of a SYN_SN or code comparison from the
    // query text.
    int fromFlag = fromKey.equals("*") ? 0 : 1;
    int toFlag = toKey.equals("*") ? 0 : 1;
    // rangeFlag is 1 only when both keys are "*", which drops the BETWEEN filter entirely. With
    // just one "*", rangeFlag is 0, so the BETWEEN branches still run and bind "*" as a literal
    // string bound, as with FROM_KEY "A100" and TO_KEY "*".
    int rangeFlag = fromFlag == 0 && toFlag == 0 ? 1 : 0;
		
    SysRefNumberHome refNumberHome = WaiterFactory
        .getWaiter(SysRefNumberHome.class);
		
    SysParameterHome parameterHome = WaiterFactory
      .getWaiter(SysParameterHome.class);

    // DATA_EXCHANGE_MAX_ROWS is read as a PatternedCodeTable and looked up by dataName, which
    // gives each data name its own row limit.
    PatternedCodeTable maxRowsTable = 
      new PatternedCodeTable(parameterHome.getValue("DATA_EXCHANGE_MAX_ROWS"));

    // -1 means no limit. Every paging test requires maxRows > 0, so a configured 0 disables paging
    // as well.
    int maxRows = -1;

    try
    {
      // If the table returns null or non-numeric text for this data name, parseInt throws and
      // maxRows keeps -1.
      maxRows = Integer.parseInt(maxRowsTable.get(
        new String[] { dataName }, null));
    }
    catch (Exception e)
    {
      // no valid limit configured: rows are not limited
    }

    // nextKey is cleared first, so a branch that never sets it returns null, meaning no
    // continuation key. The holder itself may be null only for branches that never write it.
    if (nextKey != null)
      nextKey.value = null;

    // Reset here so that an unmatched dataName returns null rather than a stale value.
    result.value = null;
		
    // dataSets maps output table names to their RecordSets. Branches built on fetchTables assign
    // that helper's result directly instead of using this map.
    HashMap dataSets = new HashMap();
    RecordSet dataSet;
		
    // AREA and the other fetchTables branches pass only table names, so UNIT_ID and both keys play
    // no part in them.
    if (dataName.equals("AREA"))
    {
      result.value = SysDataExchangeWaiter.fetchTables(statement,
        new String[] { "AREA", "AREA_DTL" });
    }
    else
    if (dataName.equals("COMPANY"))
    {
      // COMPANY rows are joined to SYS_UNIT so that the key range applies to SYS_UNIT.UNIT_CODE.
      // The second query returns the matching SYS_UNIT rows under the same filter, and upload
      // expects both sets.
      statement.prepare("SELECT A.* FROM (COMPANY A INNER JOIN SYS_UNIT B ON (A.COMPANY_ID = B.UNIT_ID))"
        + (rangeFlag == 1 ? "" : " WHERE B.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));

      // The keys are bound after each prepare, because each query text carries its own FROM_KEY
      // and TO_KEY placeholders.
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }

      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);

      dataSets.put("COMPANY", dataSet);
			
      // Selects B.* from the same join, giving the SYS_UNIT rows of exactly the companies returned
      // above.
      statement.prepare("SELECT B.* FROM COMPANY A INNER JOIN SYS_UNIT B ON (A.COMPANY_ID = B.UNIT_ID)"
        + (rangeFlag == 1 ? "" : " WHERE B.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));

      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }

      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);

      dataSets.put("SYS_UNIT", dataSet);
			
      result.value = dataSets;
    }
    else
    if (dataName.equals("BRAND"))
    {
      // BRAND is handed to fetchTables as a single table, with no filter from the criteria.
      result.value = SysDataExchangeWaiter.fetchTables(statement, new String[] { "BRAND" });
    }
    else
    if (dataName.equals("BRAND_GROUP"))
    {
      // Brand groups travel as the header BG and its detail BG_DTL together.
      result.value = SysDataExchangeWaiter.fetchTables(statement,
        new String[] { "BG", "BG_DTL" });
    }
    else
    if (dataName.equals("PRODUCT_CATEGORY"))
    {
      result.value = SysDataExchangeWaiter.fetchTables(statement,
          new String[] { "PROD_CAT" });
    }
    else
    if (dataName.equals("COLOR"))
    {
      result.value = SysDataExchangeWaiter.fetchTables(statement,
        new String[] { "COLOR" });
    }
    else
    if (dataName.equals("SPEC"))
    {
      // SPEC_GRP is listed before SPEC in the same call, matching the order upload passes to
      // replaceTables.
      result.value = SysDataExchangeWaiter.fetchTables(statement,
        new String[] { "SPEC_GRP", "SPEC" });
    }
    else
    if (dataName.equals("SPEC_SCOPE"))
    {
      result.value = SysDataExchangeWaiter.fetchTables(statement,
        new String[] { "SPEC_SCP", "SPEC_SCP_DTL" });
    }
    else
    if (dataName.equals("PRODUCT"))
    {
      // This is the paging key from the previous call: the SYN_SN of the last PROD_CLS row sent.
      // It is null on the first segment or when no lastKey holder is given.
      BigDecimal lastSegKey = (BigDecimal) (lastKey != null ? lastKey.value : null);
			
      // PRODUCT_EXCHANGE_OMITTED_FIELDS lists PROD_CLS columns to leave out, separated by ';'. An
      // empty value sends every column through A.*.
      String omittedFieldNames = parameterHome.getValue("PRODUCT_EXCHANGE_OMITTED_FIELDS");

      String prodClsColumnNames;
			
      if (omittedFieldNames.length() > 0)
      {
        // The trailing ';' lets each column be tested as column + ';'. That way a name that is
        // only a prefix of a listed one is kept: the list "X_AB;X_C" becomes "X_AB;X_C;", which
        // excludes X_AB but keeps X_A.
        omittedFieldNames += ';';
        prodClsColumnNames = "";

        // Column names come from the DataDictionary of PROD_CLS, so the select list follows the
        // live table definition. Each kept column is prefixed with "A." and the names are joined
        // with commas.
        for (String column : new DataDictionary(TxUnit.getConnection())
          .getColumnNames("PROD_CLS"))
        {
          if (omittedFieldNames.indexOf(column + ';') < 0)
            prodClsColumnNames += ((prodClsColumnNames.length() > 0 ? "," : "") + "A." + column);
        }
      }
      else
        prodClsColumnNames = "A.*";

      // The {TOP=n} prefix is added only when maxRows is positive. Ordering by SYN_SN and then
      // PROD_CLS_ID puts the highest SYN_SN of a page on its last row. LAST_SEG_KEY resumes
      // strictly after the previous page's SYN_SN.
      statement.prepare((maxRows > 0 ? ("{TOP=" + maxRows + "}") : "")
        + "SELECT " + prodClsColumnNames + " FROM PROD_CLS A "
        + "WHERE 1 = 1" 
        + (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY")
        + (lastSegKey != null ? " AND A.SYN_SN > :LAST_SEG_KEY" : "")
        + " ORDER BY A.SYN_SN, A.PROD_CLS_ID");

      // The SYN_SN bounds are numeric. A FROM_KEY or TO_KEY that is neither "*" nor a number
      // throws NumberFormatException from the BigDecimal constructor.
      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
			
      if (lastSegKey != null)
        statement.setBigDecimal("LAST_SEG_KEY", lastSegKey);

      dataSet = new TransientRecordSet();
      // maxRows is passed to loadFromResultSet as well as being placed in the {TOP} prefix.
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet,
        null, null, maxRows);

      // A full page means more rows may follow. With maxRows 500, 500 rows loaded and row 499 at
      // SYN_SN 1234, lastKey becomes 1234 and nextKey "1235". A short page clears lastKey and ends
      // paging. This branch writes both holders, so both are required here.
      if (maxRows > 0 && maxRows <= dataSet.recordCount())
      {
        BigDecimal curSegKey = dataSet.getRecord(maxRows - 1).getField("SYN_SN").getNumber();
        lastKey.value = curSegKey;
        nextKey.value = curSegKey.add(BigDecimal.ONE).toPlainString();
      }
      else
        lastKey.value = null;

      dataSets.put("PROD_CLS", dataSet);
			
      // PRODUCT rows are limited to the product classes of this page. The query repeats the same
      // range and, when a page was cut, adds SYN_SN <= CUR_SEG_KEY, the last SYN_SN on this page.
      statement.prepare("SELECT B.* FROM PROD_CLS A INNER JOIN PRODUCT B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)"
        + " WHERE 1 = 1" 
        + (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY")
        + (lastSegKey != null ? " AND A.SYN_SN > :LAST_SEG_KEY" : "")
        + (lastKey.value != null ? " AND A.SYN_SN <= :CUR_SEG_KEY" : "")
        + " ORDER BY A.PROD_CLS_ID");

      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
			
      if (lastSegKey != null)
        statement.setBigDecimal("LAST_SEG_KEY", lastSegKey);

      if (lastKey.value != null)
        statement.setBigDecimal("CUR_SEG_KEY", (BigDecimal) lastKey.value);

      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);

      dataSets.put("PRODUCT", dataSet);
			
      // The map now holds PROD_CLS and PRODUCT, the two names upload's PRODUCT branch reads.
      result.value = dataSets;
			
      // After the last page of an open-ended request, nextKey becomes the global PROD_CLS_SYN_SN
      // counter plus one. A counter of 900 gives "901", so the next request starts after every
      // serial issued so far.
      if (toFlag == 0 && lastKey.value == null)
        nextKey.value = ((BigDecimal) refNumberHome.inquire("PROD_CLS_SYN_SN",
          Global.GLOBAL_ID)).add(BigDecimal.ONE).toPlainString();
    }
    else
    if (dataName.equals("UNIT_PRODUCT"))
    {
      // UNIT_PRODUCT pages like PRODUCT but over this unit's UNIT_PROD_CLS rows. The paging key is
      // the joined PROD_CLS.SYN_SN, which the select list adds to every row so that the page cut
      // can read it.
      BigDecimal lastSegKey = (BigDecimal) (lastKey != null ? lastKey.value : null);
			
      statement.prepare((maxRows > 0 ? ("{TOP=" + maxRows + "}") : "")
        + "SELECT A.*, B.SYN_SN "
        + "FROM UNIT_PROD_CLS A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) "
        + "WHERE A.UNIT_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND B.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND B.SYN_SN <= :TO_KEY")
        + (lastSegKey != null ? " AND B.SYN_SN > :LAST_SEG_KEY" : "")
        + " ORDER BY B.SYN_SN, B.PROD_CLS_ID");
			
      // UNIT_ID restricts the rows to a single unit, unlike PRODUCT, which sends every product
      // class.
      statement.setBigDecimal("UNIT_ID", unitId);

      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
			
      if (lastSegKey != null)
        statement.setBigDecimal("LAST_SEG_KEY", lastSegKey);

      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet,
        null, null, maxRows);

      // The same full-page rule as PRODUCT: row maxRows - 1 supplies lastKey, and nextKey is that
      // SYN_SN plus one.
      if (maxRows > 0 && maxRows <= dataSet.recordCount())
      {
        BigDecimal curSegKey = dataSet.getRecord(maxRows - 1).getField("SYN_SN").getNumber();
        lastKey.value = curSegKey;
        nextKey.value = curSegKey.add(BigDecimal.ONE).toPlainString();
      }
      else
        lastKey.value = null;

      dataSets.put("UNIT_PROD_CLS", dataSet);
			
      result.value = dataSets;
			
      // Uses the same global PROD_CLS_SYN_SN counter as PRODUCT, because the paging key is the
      // product class serial, not a per-unit one.
      if (toFlag == 0 && lastKey.value == null)
        nextKey.value = ((BigDecimal) refNumberHome.inquire("PROD_CLS_SYN_SN",
          Global.GLOBAL_ID)).add(BigDecimal.ONE).toPlainString();
    }
    else
    if (dataName.equals("UNIT_BRAND_PRIVILEGE"))
    {
      // The first query lists the SYS_UNIT ids in the code range. upload's UNIT_BRAND_PRIVILEGE
      // branch uses this SYS_UNIT set as the key source for UNIT_BG and UNIT_BRAND.
      statement.prepare("SELECT A.UNIT_ID FROM SYS_UNIT A"
        + (rangeFlag == 1 ? "" : " WHERE A.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));

      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }

      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);

      dataSets.put("SYS_UNIT", dataSet);
			
      // Brand privileges of the same units are joined through UNIT_ID with the same code range.
      statement.prepare("SELECT B.* FROM SYS_UNIT A INNER JOIN UNIT_BRAND B ON (A.UNIT_ID = B.UNIT_ID)"
        + (rangeFlag == 1 ? "" : " WHERE A.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));

      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }

      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);

      dataSets.put("UNIT_BRAND", dataSet);
			
      // Brand group privileges follow the same join and filter as UNIT_BRAND.
      statement.prepare("SELECT B.* FROM SYS_UNIT A INNER JOIN UNIT_BG B ON (A.UNIT_ID = B.UNIT_ID)"
        + (rangeFlag == 1 ? "" : " WHERE A.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));

      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }

      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);

      dataSets.put("UNIT_BG", dataSet);
			
      result.value = dataSets;
    }
    else
    if (dataName.equals("USER_BRAND_PRIVILEGE"))
    {
      // Selects users whose OWNER_ID equals the criteria UNIT_ID, with the range applied to
      // SYS_PRSNL_OWNER.PRSNL_NUM. Only USER_ID and OWNER_ID are returned, the key pair that
      // upload passes to deleteSection for USER_BG and USER_BRAND.
      statement.prepare("SELECT A.USER_ID, A.OWNER_ID FROM SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON (A.OWNER_ID = B.OWNER_ID AND A.USER_ID = B.PRSNL_ID)"
        + " WHERE A.OWNER_ID = :UNIT_ID" + (rangeFlag == 1 ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));

      statement.setBigDecimal("UNIT_ID", unitId);

      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }

      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);

      dataSets.put("SYS_USER", dataSet);
			
      // USER_BRAND rows are joined on both USER_ID and OWNER_ID, so each one belongs to a user
      // returned above.
      statement.prepare("SELECT C.* FROM (SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON (A.OWNER_ID = B.OWNER_ID AND A.USER_ID = B.PRSNL_ID)) INNER JOIN USER_BRAND C ON (A.USER_ID = C.USER_ID AND A.OWNER_ID = C.OWNER_ID)"
        + " WHERE A.OWNER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));

      statement.setBigDecimal("UNIT_ID", unitId);

      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }

      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);

      dataSets.put("USER_BRAND", dataSet);
			
      statement.prepare("SELECT C.* FROM (SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON (A.OWNER_ID = B.OWNER_ID AND A.USER_ID = B.PRSNL_ID)) INNER JOIN USER_BG C ON (A.USER_ID = C.USER_ID AND A.OWNER_ID = C.OWNER_ID)"
        + " WHERE A.OWNER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));

      statement.setBigDecimal("UNIT_ID", unitId);

      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }

      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);

      dataSets.put("USER_BG", dataSet);
			
      result.value = dataSets;
    }
    else
    if (dataName.equals("VENDEE"))
    {
      // VENDEE rows are limited to VENDEE_ID equal to the criteria UNIT_ID, with the range applied
      // to the partner's SYS_UNIT.UNIT_CODE. The LEFT OUTER JOIN to COMPANY adds no filter, and
      // only O.* is selected.
      statement.prepare("SELECT O.* FROM (((VENDEE O INNER JOIN PARTNER A ON (O.VENDEE_ID = A.PTNR_ID AND O.OWNER_ID = A.OWNER_ID)) LEFT OUTER JOIN COMPANY B ON (A.PTNR_ID = B.COMPANY_ID)) INNER JOIN SYS_UNIT C ON (A.PTNR_ID = C.UNIT_ID))"
        + " WHERE O.VENDEE_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND C.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("VENDEE", dataSet);
			
      result.value = dataSets;
    }
    else
    if (dataName.equals("VENDER"))
    {
      // Same shape as VENDEE, applied to VENDER and VENDER_ID.
      statement.prepare("SELECT O.* FROM (((VENDER O INNER JOIN PARTNER A ON (O.VENDER_ID = A.PTNR_ID AND O.OWNER_ID = A.OWNER_ID)) LEFT OUTER JOIN COMPANY B ON (A.PTNR_ID = B.COMPANY_ID)) INNER JOIN SYS_UNIT C ON (A.PTNR_ID = C.UNIT_ID))"
        + " WHERE O.VENDER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND C.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("VENDER", dataSet);
			
      result.value = dataSets;
    }
    else
    if (dataName.equals("TRADE_FAIR"))
    {
      // TRADE_FAIR returns the TFR headers of vender UNIT_ID within the TFR_NUM range. Each detail
      // table below is joined back to TFR under the same filter, so every detail row belongs to a
      // returned header.
      statement.prepare("SELECT A.* FROM TFR A"
        + " WHERE A.VENDER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND A.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("TFR", dataSet);
			
      // The detail queries differ only in the table name and the output key, so each one repeats
      // the VENDER_ID and TFR_NUM binding.
      statement.prepare("SELECT A.* FROM TFR_DTL A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)"
        + " WHERE B.VENDER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("TFR_DTL", dataSet);
			
      statement.prepare("SELECT A.* FROM TFR_PGP A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)"
        + " WHERE B.VENDER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("TFR_PGP", dataSet);
			
      statement.prepare("SELECT A.* FROM TFR_PTP A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)"
        + " WHERE B.VENDER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("TFR_PTP", dataSet);
			
      statement.prepare("SELECT A.* FROM TFR_WAVE A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)"
        + " WHERE B.VENDER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("TFR_WAVE", dataSet);
			
      statement.prepare("SELECT A.* FROM TFR_DTL_DVD A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)"
        + " WHERE B.VENDER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("TFR_DTL_DVD", dataSet);
			
      statement.prepare("SELECT A.* FROM TFR_DTL_SCP A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)"
        + " WHERE B.VENDER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("TFR_DTL_SCP", dataSet);
			
      statement.prepare("SELECT A.* FROM TFR_SPCT A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)"
        + " WHERE B.VENDER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("TFR_SPCT", dataSet);
			
      statement.prepare("SELECT A.* FROM TFR_PTP_SPCT A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)"
        + " WHERE B.VENDER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("TFR_PTP_SPCT", dataSet);
			
      statement.prepare("SELECT A.* FROM TFR_PSE A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)"
        + " WHERE B.VENDER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("TFR_PSE", dataSet);
			
      statement.prepare("SELECT A.* FROM TFR_IBE A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)"
        + " WHERE B.VENDER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("TFR_IBE", dataSet);
			
      // TFB rows are reached through their TFR_NUM. TFB_DTL below goes through TFB and then TFR, a
      // two-level join on TFB_NUM and TFR_NUM.
      statement.prepare("SELECT A.* FROM TFB A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)"
        + " WHERE B.VENDER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("TFB", dataSet);
			
      statement.prepare("SELECT A.* FROM TFB_DTL A INNER JOIN TFB B ON (A.TFB_NUM = B.TFB_NUM) INNER JOIN TFR C ON (B.TFR_NUM = C.TFR_NUM)"
        + " WHERE C.VENDER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND C.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("TFB_DTL", dataSet);
			
      result.value = dataSets;
    }
    else
    if (dataName.equals("WAREHOUSE"))
    {
      // WAREHOUSE selects warehouses owned by UNIT_ID through SYS_UNIT_OWNER, with the range
      // applied to UNIT_NUM. Every following query reuses that join, so all eight sets cover the
      // same warehouses.
      statement.prepare("SELECT A.* FROM WAREH A INNER JOIN SYS_UNIT_OWNER B ON (A.WAREH_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)"
        + " WHERE B.OWNER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("WAREH", dataSet);
			
      // SYS_UNIT rows are joined on WAREH_ID, giving the unit record behind each selected
      // warehouse.
      statement.prepare("SELECT C.* FROM (WAREH A INNER JOIN SYS_UNIT_OWNER B ON (A.WAREH_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_UNIT C ON (A.WAREH_ID = C.UNIT_ID)"
        + " WHERE B.OWNER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("SYS_UNIT", dataSet);
			
      statement.prepare("SELECT B.* FROM (WAREH A INNER JOIN SYS_UNIT_OWNER B ON (A.WAREH_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID))"
        + " WHERE B.OWNER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("SYS_UNIT_OWNER", dataSet);
			
      // SYS_UNIT_CLSF rows are limited to the four UNIT_TYPE literals bound below, besides the
      // owner and range filter.
      statement.prepare("SELECT C.* FROM (WAREH A INNER JOIN SYS_UNIT_OWNER B ON (A.WAREH_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_UNIT_CLSF C ON (B.UNIT_ID = C.UNIT_ID AND B.OWNER_ID = C.OWNER_ID)"
        + " WHERE B.OWNER_ID = :UNIT_ID AND C.UNIT_TYPE IN (:UNIT_TYPE_1, :UNIT_TYPE_2, :UNIT_TYPE_3, :UNIT_TYPE_4)"
        + (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("UNIT_TYPE_1", "WH");
      statement.setString("UNIT_TYPE_2", "VW");
      statement.setString("UNIT_TYPE_3", "CW");
      statement.setString("UNIT_TYPE_4", "DW");
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("SYS_UNIT_CLSF", dataSet);
			
      // Zone, location and the two mode tables are all joined by WAREH_ID alone; only the owner
      // join filters them.
      statement.prepare("SELECT C.* FROM (WAREH A INNER JOIN SYS_UNIT_OWNER B ON (A.WAREH_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN WAREH_ZONE C ON (A.WAREH_ID = C.WAREH_ID)"
        + " WHERE B.OWNER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("WAREH_ZONE", dataSet);
			
      statement.prepare("SELECT C.* FROM (WAREH A INNER JOIN SYS_UNIT_OWNER B ON (A.WAREH_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN WAREH_LOC C ON (A.WAREH_ID = C.WAREH_ID)"
        + " WHERE B.OWNER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("WAREH_LOC", dataSet);
			
      statement.prepare("SELECT C.* FROM (WAREH A INNER JOIN SYS_UNIT_OWNER B ON (A.WAREH_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN WAREH_DMODE C ON (A.WAREH_ID = C.WAREH_ID)"
        + " WHERE B.OWNER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("WAREH_DMODE", dataSet);
			
      statement.prepare("SELECT C.* FROM (WAREH A INNER JOIN SYS_UNIT_OWNER B ON (A.WAREH_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN WAREH_RMODE C ON (A.WAREH_ID = C.WAREH_ID)"
        + " WHERE B.OWNER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("WAREH_RMODE", dataSet);
			
      result.value = dataSets;
    }
    else
    if (dataName.equals("CUSTOMER_GRADE"))
    {
      // Customer grades are fetched whole through fetchTables.
      result.value = SysDataExchangeWaiter.fetchTables(statement,
        new String[] { "CUST_GRD" });
    }
    else
    if (dataName.equals("CUSTOMER_MARKETING_ACTIVITY"))
    {
      // Selects the activities of retailer UNIT_ID within the CMA_NUM range. The shop, CGD and
      // customer tables below join on RETAILER_ID and CMA_NUM.
      statement.prepare("SELECT A.* FROM CMA A"
        + " WHERE A.RETAILER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND A.CMA_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("CMA", dataSet);
			
      statement.prepare("SELECT B.* FROM CMA A INNER JOIN CMA_SHOP B ON (A.RETAILER_ID = B.RETAILER_ID AND A.CMA_NUM = B.CMA_NUM)"
        + " WHERE A.RETAILER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND A.CMA_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("CMA_SHOP", dataSet);
			
      statement.prepare("SELECT B.* FROM CMA A INNER JOIN CMA_CGD B ON (A.RETAILER_ID = B.RETAILER_ID AND A.CMA_NUM = B.CMA_NUM)"
        + " WHERE A.RETAILER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND A.CMA_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("CMA_CGD", dataSet);
			
      statement.prepare("SELECT B.* FROM CMA A INNER JOIN CMA_CUST B ON (A.RETAILER_ID = B.RETAILER_ID AND A.CMA_NUM = B.CMA_NUM)"
        + " WHERE A.RETAILER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND A.CMA_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("CMA_CUST", dataSet);
			
      result.value = dataSets;
    }
    else
    if (dataName.equals("GIFT"))
    {
      // GIFT ignores UNIT_ID. The keys are compared as strings against the PROD_CLS_CODE of the
      // product class the gift maps to, and each side is open when it is "*".
      statement.prepare("SELECT A.* FROM GIFT A INNER JOIN PROD_CLS B ON (A.GIFT_ID = B.PROD_CLS_ID)"
        + " WHERE 1 = 1"
        + (fromFlag == 0 ? "" : " AND B.PROD_CLS_CODE >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND B.PROD_CLS_CODE <= :TO_KEY"));
			
      if (fromFlag != 0)
        statement.setString("FROM_KEY", fromKey);
			
      if (toFlag != 0)
        statement.setString("TO_KEY", toKey);
		
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("GIFT", dataSet);
			
      result.value = dataSets;
    }
    else
    if (dataName.equals("POINT_ENCASH_BILL"))
    {
      // Selects the point encash bills of shop UNIT_ID within a numeric SYN_SN range. PEB_DTL and
      // PEB_UID are joined back to PEB on SHOP_ID and PEB_NUM.
      statement.prepare("SELECT A.* FROM PEB A"
        + " WHERE A.SHOP_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("PEB", dataSet);
			
      statement.prepare("SELECT B.* FROM PEB A INNER JOIN PEB_DTL B ON (A.SHOP_ID = B.SHOP_ID AND A.PEB_NUM = B.PEB_NUM)"
        + "WHERE A.SHOP_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("PEB_DTL", dataSet);
			
      statement.prepare("SELECT B.* FROM PEB A INNER JOIN PEB_UID B ON (A.SHOP_ID = B.SHOP_ID AND A.PEB_NUM = B.PEB_NUM)"
        + "WHERE A.SHOP_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("PEB_UID", dataSet);
			
      result.value = dataSets;
	
      // With an open upper bound, nextKey becomes this shop's PEB_SYN_SN counter plus one; a
      // counter of 77 gives "78". A bounded request leaves nextKey null.
      if (toFlag == 0)
        nextKey.value = ((BigDecimal) refNumberHome.inquire("PEB_SYN_SN", unitId))
          .add(BigDecimal.ONE).toPlainString();
    }
    else
    if (dataName.equals("PAYMENT_MODE"))
    {
      // PAY_MODE and PAY_MODE_CURR are fetched together, the same pair upload passes to
      // replaceTables.
      result.value = SysDataExchangeWaiter.fetchTables(statement, new String[]
        { "PAY_MODE", "PAY_MODE_CURR" });
    }
    else
    if (dataName.equals("SHOP"))
    {
      // SHOP selects shops owned by UNIT_ID, with the range applied to SYS_UNIT_OWNER.UNIT_NUM.
      // The eight further queries reuse this join, so every set covers the same shops.
      statement.prepare("SELECT A.* FROM SHOP A INNER JOIN SYS_UNIT_OWNER B ON (A.SHOP_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)"
        + " WHERE B.OWNER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("SHOP", dataSet);
			
      statement.prepare("SELECT C.* FROM (SHOP A INNER JOIN SYS_UNIT_OWNER B ON (A.SHOP_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_UNIT C ON (A.SHOP_ID = C.UNIT_ID)"
        + " WHERE B.OWNER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("SYS_UNIT", dataSet);
			
      statement.prepare("SELECT B.* FROM (SHOP A INNER JOIN SYS_UNIT_OWNER B ON (A.SHOP_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID))"
        + " WHERE B.OWNER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("SYS_UNIT_OWNER", dataSet);
			
      // Classification rows are limited to the four shop UNIT_TYPE literals bound below.
      statement.prepare("SELECT C.* FROM (SHOP A INNER JOIN SYS_UNIT_OWNER B ON (A.SHOP_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_UNIT_CLSF C ON (B.UNIT_ID = C.UNIT_ID AND B.OWNER_ID = C.OWNER_ID)"
        + " WHERE B.OWNER_ID = :UNIT_ID AND C.UNIT_TYPE IN (:UNIT_TYPE_1, :UNIT_TYPE_2, :UNIT_TYPE_3, :UNIT_TYPE_4)"
        + (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("UNIT_TYPE_1", "SH");
      statement.setString("UNIT_TYPE_2", "SS");
      statement.setString("UNIT_TYPE_3", "SM");
      statement.setString("UNIT_TYPE_4", "ST");
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("SYS_UNIT_CLSF", dataSet);
			
      // Competitor, employee, pay mode, rent and SP_FML rows are joined by SHOP_ID only.
      statement.prepare("SELECT C.* FROM (SHOP A INNER JOIN SYS_UNIT_OWNER B ON (A.SHOP_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SHOP_CPTR C ON (A.SHOP_ID = C.SHOP_ID)"
        + " WHERE B.OWNER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("SHOP_CPTR", dataSet);
			
      statement.prepare("SELECT C.* FROM (SHOP A INNER JOIN SYS_UNIT_OWNER B ON (A.SHOP_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SHOP_EMP C ON (A.SHOP_ID = C.SHOP_ID)"
        + " WHERE B.OWNER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("SHOP_EMP", dataSet);
			
      statement.prepare("SELECT C.* FROM (SHOP A INNER JOIN SYS_UNIT_OWNER B ON (A.SHOP_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SHOP_PAY_MODE C ON (A.SHOP_ID = C.SHOP_ID)"
        + " WHERE B.OWNER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("SHOP_PAY_MODE", dataSet);
			
      statement.prepare("SELECT C.* FROM (SHOP A INNER JOIN SYS_UNIT_OWNER B ON (A.SHOP_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SHOP_RENT_VAL C ON (A.SHOP_ID = C.SHOP_ID)"
        + " WHERE B.OWNER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("SHOP_RENT_VAL", dataSet);
			
      statement.prepare("SELECT C.* FROM (SHOP A INNER JOIN SYS_UNIT_OWNER B ON (A.SHOP_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SHOP_SP_FML C ON (A.SHOP_ID = C.SHOP_ID)"
        + " WHERE B.OWNER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("SHOP_SP_FML", dataSet);
			
      result.value = dataSets;
    }
    else
    if (dataName.equals("DEPARTMENT_STORE"))
    {
      // DPS is filtered by OWNER_ID, and DPS_ID is compared with the string keys.
      statement.prepare("SELECT A.* FROM DPS A"
        + " WHERE A.OWNER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND A.DPS_ID BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("DPS", dataSet);
			
      result.value = dataSets;
    }
    else
    if (dataName.equals("CASH_REGISTER"))
    {
      // Selects the cash registers of shops owned by UNIT_ID, with the range applied to
      // CASH_REG_ID.
      statement.prepare("SELECT A.* FROM ((CASH_REG A INNER JOIN SHOP C ON (A.SHOP_ID = C.SHOP_ID)) INNER JOIN SYS_UNIT_OWNER B ON (C.SHOP_ID = B.UNIT_ID AND C.OWNER_ID = B.OWNER_ID))"
        + " WHERE B.OWNER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND A.CASH_REG_ID BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("CASH_REG", dataSet);
			
      result.value = dataSets;
    }
    else
    if (dataName.equals("SELLER_GROUP"))
    {
      // Derived table A pairs every unit of an owner with every person of that owner. SHOP_SG rows
      // match where that unit is the shop and that person is the group id, and the range applies
      // to PRSNL_NUM.
      statement.prepare("SELECT B.* FROM (SELECT A.OWNER_ID, A.UNIT_ID, B.PRSNL_ID, B.PRSNL_NUM FROM SYS_UNIT_OWNER A INNER JOIN SYS_PRSNL_OWNER B ON (A.OWNER_ID = B.OWNER_ID)) A INNER JOIN SHOP_SG B ON (A.UNIT_ID = B.SHOP_ID AND A.PRSNL_ID = B.SG_ID)"
        + " WHERE A.OWNER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND A.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("SHOP_SG", dataSet);
			
      // SHOP_SG_DTL is reached through the same derived pairing plus SHOP_SG, on SHOP_ID and
      // SG_ID.
      statement.prepare("SELECT C.* FROM ((SELECT A.OWNER_ID, A.UNIT_ID, B.PRSNL_ID, B.PRSNL_NUM FROM SYS_UNIT_OWNER A INNER JOIN SYS_PRSNL_OWNER B ON (A.OWNER_ID = B.OWNER_ID)) A INNER JOIN SHOP_SG B ON (A.UNIT_ID = B.SHOP_ID AND A.PRSNL_ID = B.SG_ID)) INNER JOIN SHOP_SG_DTL C ON (B.SHOP_ID = C.SHOP_ID AND B.SG_ID = C.SG_ID)"
        + " WHERE A.OWNER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND A.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("SHOP_SG_DTL", dataSet);
			
      result.value = dataSets;
    }
    else
    if (dataName.equals("COMPETITOR"))
    {
      result.value = SysDataExchangeWaiter.fetchTables(statement, new String[]
        { "COMPETITOR" });
    }
    else
    if (dataName.equals("RETAIL_BILL"))
    {
      // Selects the retail bills of shop UNIT_ID within a numeric SYN_SN range, ordered by SHOP_ID
      // and RLB_NUM. Each of the seven child tables below is joined on SHOP_ID and RLB_NUM with
      // the same filter.
      statement.prepare("SELECT A.* FROM RLB A"
        + " WHERE A.SHOP_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY")
        + " ORDER BY A.SHOP_ID, A.RLB_NUM");
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("RLB", dataSet);
			
      statement.prepare("SELECT B.* FROM RLB A INNER JOIN RLB_DTL B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)"
        + "WHERE A.SHOP_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("RLB_DTL", dataSet);
			
      statement.prepare("SELECT B.* FROM RLB A INNER JOIN RLB_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)"
        + "WHERE A.SHOP_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("RLB_PAY", dataSet);
			
      statement.prepare("SELECT B.* FROM RLB A INNER JOIN RLB_UID B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)"
        + "WHERE A.SHOP_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("RLB_UID", dataSet);
			
      statement.prepare("SELECT B.* FROM RLB A INNER JOIN RLB_SLR B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)"
        + "WHERE A.SHOP_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("RLB_SLR", dataSet);
			
      statement.prepare("SELECT B.* FROM RLB A INNER JOIN RLB_BRAND B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)"
        + "WHERE A.SHOP_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("RLB_BRAND", dataSet);
			
      statement.prepare("SELECT B.* FROM RLB A INNER JOIN RLB_CII B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)"
        + "WHERE A.SHOP_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("RLB_CII", dataSet);
			
      statement.prepare("SELECT B.* FROM RLB A INNER JOIN RLB_TPP B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)"
        + "WHERE A.SHOP_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("RLB_TPP", dataSet);
			
      result.value = dataSets;
	
      // An open-ended request returns the shop's RLB_SYN_SN counter plus one as the next starting
      // key.
      if (toFlag == 0)
        nextKey.value = ((BigDecimal) refNumberHome.inquire("RLB_SYN_SN", unitId))
          .add(BigDecimal.ONE).toPlainString();
    }
    else
    if (dataName.equals("GIFT_COUPON_BILL"))
    {
      // GIFT_COUPON_BILL follows the same SYN_SN pattern for GCB and GCB_DTL.
      statement.prepare("SELECT A.* FROM GCB A"
        + " WHERE A.SHOP_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("GCB", dataSet);
			
      statement.prepare("SELECT B.* FROM GCB A INNER JOIN GCB_DTL B ON (A.SHOP_ID = B.SHOP_ID AND A.GCB_NUM = B.GCB_NUM)"
        + "WHERE A.SHOP_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("GCB_DTL", dataSet);
			
      result.value = dataSets;
	
      // The continuation key comes from the shop's GCB_SYN_SN counter.
      if (toFlag == 0)
        nextKey.value = ((BigDecimal) refNumberHome.inquire("GCB_SYN_SN", unitId))
          .add(BigDecimal.ONE).toPlainString();
    }
    else
    if (dataName.equals("SHOP_CASH_VOUCHER"))
    {
      // SCV headers are ordered by SHOP_ID and SCV_NUM. SCV_PAY rows are joined on the same pair.
      statement.prepare("SELECT A.* FROM SCV A"
        + " WHERE A.SHOP_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY") +
        " ORDER BY A.SHOP_ID, A.SCV_NUM");
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("SCV", dataSet);
			
      statement.prepare("SELECT B.* FROM SCV A INNER JOIN SCV_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.SCV_NUM = B.SCV_NUM)"
        + "WHERE A.SHOP_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("SCV_PAY", dataSet);
			
      result.value = dataSets;
	
      // The continuation key comes from the shop's SCV_SYN_SN counter.
      if (toFlag == 0)
        nextKey.value = ((BigDecimal) refNumberHome.inquire("SCV_SYN_SN", unitId))
          .add(BigDecimal.ONE).toPlainString();
    }
    else
    if (dataName.equals("AD"))
    {
      result.value = SysDataExchangeWaiter.fetchTables(statement, new String[]
        { "AD" });
    }
    else
    if (dataName.equals("AD_SCHEDULE"))
    {
      // The ad schedule travels as ADS with its ADS_DTL detail.
      result.value = SysDataExchangeWaiter.fetchTables(statement, new String[]
        { "ADS", "ADS_DTL" });
    }
    else
    if (dataName.equals("SHOP_WEATHER"))
    {
      // SHOP_WTHR is filtered on an unqualified SHOP_ID and ranged by SYN_SN. When the upper bound
      // is open, nextKey uses the SHOP_WTHR_SYN_SN counter.
      statement.prepare("SELECT A.* FROM SHOP_WTHR A"
        + " WHERE SHOP_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("SHOP_WTHR", dataSet);
			
      result.value = dataSets;
	
      if (toFlag == 0)
        nextKey.value = ((BigDecimal) refNumberHome.inquire("SHOP_WTHR_SYN_SN", unitId))
          .add(BigDecimal.ONE).toPlainString();
    }
    else
    if (dataName.equals("SHOP_CUSTOMER_FLOW"))
    {
      // Customer flow uses the same single-table pattern, and its counter id is SHOP_CF_SYN_SN.
      statement.prepare("SELECT A.* FROM SHOP_CF A"
        + " WHERE SHOP_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("SHOP_CF", dataSet);
			
      result.value = dataSets;
	
      if (toFlag == 0)
        nextKey.value = ((BigDecimal) refNumberHome.inquire("SHOP_CF_SYN_SN", unitId))
          .add(BigDecimal.ONE).toPlainString();
    }
    else
    if (dataName.equals("MARKET_FEEDBACK_NOTE"))
    {
      // MKF uses the same single-table pattern, and its counter id is MKF_SYN_SN.
      statement.prepare("SELECT A.* FROM MKF A"
        + " WHERE SHOP_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("MKF", dataSet);
			
      result.value = dataSets;
	
      if (toFlag == 0)
        nextKey.value = ((BigDecimal) refNumberHome.inquire("MKF_SYN_SN", unitId))
          .add(BigDecimal.ONE).toPlainString();
    }
    else
    if (dataName.equals("COMPETITOR_INFORMATION_NOTE"))
    {
      // CSG headers and CSG_DTL details are ranged by the header SYN_SN, and the counter id is
      // CSG_SYN_SN.
      statement.prepare("SELECT A.* FROM CSG A"
        + " WHERE A.SHOP_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("CSG", dataSet);
			
      statement.prepare("SELECT B.* FROM CSG A INNER JOIN CSG_DTL B ON (A.SHOP_ID = B.SHOP_ID AND A.CSG_NUM = B.CSG_NUM)"
        + "WHERE A.SHOP_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("CSG_DTL", dataSet);
			
      result.value = dataSets;
	
      if (toFlag == 0)
        nextKey.value = ((BigDecimal) refNumberHome.inquire("CSG_SYN_SN", unitId))
          .add(BigDecimal.ONE).toPlainString();
    }
    else
    if (dataName.equals("CASHIER_DR_BILL"))
    {
      // CDR headers and CDR_DTL details are ranged by the header SYN_SN, and the counter id is
      // CDR_SYN_SN.
      statement.prepare("SELECT A.* FROM CDR A"
        + " WHERE A.SHOP_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("CDR", dataSet);
			
      statement.prepare("SELECT B.* FROM CDR A INNER JOIN CDR_DTL B ON (A.SHOP_ID = B.SHOP_ID AND A.CDR_NUM = B.CDR_NUM)"
        + "WHERE A.SHOP_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("CDR_DTL", dataSet);
			
      result.value = dataSets;
	
      if (toFlag == 0)
        nextKey.value = ((BigDecimal) refNumberHome.inquire("CDR_SYN_SN", unitId))
          .add(BigDecimal.ONE).toPlainString();
    }
    else
    if (dataName.equals("RETAIL_PRICE_LIST"))
    {
      // Here lastKey carries an Object[3] of SHOP_ID, TP_TYPE and PROD_CLS_ID, not the single
      // number used by PRODUCT.
      Object[] lastKeyValues = (Object[]) (lastKey != null ? lastKey.value : null);

      // The IN list starts with Global.GLOBAL_ID and gains each offline unit of subsysId, so
      // global price rows travel with the unit-specific ones. Units 101 and 102 give GLOBAL_ID
      // followed by ",101,102".
      String shopIds = String.valueOf(Global.GLOBAL_ID);
			
      statement.prepare("SELECT UNIT_ID FROM SYS_OFFLINE_UNIT WHERE SUBSYS_ID = :SUBSYS_ID");
      statement.setString("SUBSYS_ID", subsysId);

      ResultSet resultSet = statement.executeQuery();

      // The ids are written into the SQL text rather than bound. toPlainString keeps them free of
      // exponent notation.
      while (resultSet.next())
        shopIds += ("," + resultSet.getBigDecimal("UNIT_ID").toPlainString());
			
      resultSet.close();

      // paging key: (SHOP_ID, TP_TYPE, PROD_CLS_ID) of the last row of the previous segment
      statement.prepare((maxRows > 0 ? ("{TOP=" + maxRows + "}") : "")
        + "SELECT A.* FROM TPL A "
        + "WHERE A.RETAILER_ID = :UNIT_ID AND A.SHOP_ID IN (" + shopIds + ")"
        + (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY")
        + (lastKeyValues != null ? " AND ((A.SHOP_ID > :LAST_SHOP_ID_1) OR (A.SHOP_ID = :LAST_SHOP_ID_2 AND A.TP_TYPE > :LAST_TP_TYPE_2) OR (A.SHOP_ID = :LAST_SHOP_ID_3 AND A.TP_TYPE = :LAST_TP_TYPE_3 AND A.PROD_CLS_ID > :LAST_PROD_CLS_ID_3))" : "")
        + " ORDER BY A.RETAILER_ID, A.SHOP_ID, A.TP_TYPE, A.PROD_CLS_ID");

      // UNIT_ID matches A.RETAILER_ID in this query, not a shop id.
      statement.setBigDecimal("UNIT_ID", unitId);

      if (fromFlag != 0)
        statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
      if (toFlag != 0)
        statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
			
      // The keyset condition resumes strictly after the last (SHOP_ID, TP_TYPE, PROD_CLS_ID) sent,
      // in the same order as the ORDER BY. Each occurrence has its own placeholder name, all bound
      // from lastKeyValues.
      if (lastKeyValues != null)
      {
        statement.setBigDecimal("LAST_SHOP_ID_1", (BigDecimal) lastKeyValues[0]);
        statement.setBigDecimal("LAST_SHOP_ID_2", (BigDecimal) lastKeyValues[0]);
        statement.setString("LAST_TP_TYPE_2", (String) lastKeyValues[1]);
        statement.setBigDecimal("LAST_SHOP_ID_3", (BigDecimal) lastKeyValues[0]);
        statement.setString("LAST_TP_TYPE_3", (String) lastKeyValues[1]);
        statement.setBigDecimal("LAST_PROD_CLS_ID_3", (BigDecimal) lastKeyValues[2]);
      }

      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet,
        null, null, maxRows);
			
      // On a full page, lastKey takes the three key columns of row maxRows - 1, and nextKey takes
      // that row's SYN_SN unchanged. No one is added, unlike the SYN_SN-paged branches.
      if (maxRows > 0 && maxRows <= dataSet.recordCount())
      {
        lastKeyValues = new Object[3];
        lastKeyValues[0] = dataSet.getRecord(maxRows - 1).getField("SHOP_ID").getNumber();
        lastKeyValues[1] = dataSet.getRecord(maxRows - 1).getField("TP_TYPE").getString();
        lastKeyValues[2] = dataSet.getRecord(maxRows - 1).getField("PROD_CLS_ID").getNumber();
        lastKey.value = lastKeyValues;
        nextKey.value = dataSet.getRecord(maxRows - 1).getField("SYN_SN")
          .getNumber().toPlainString();
      }
      else
        lastKey.value = null;

      dataSets.put("TPL", dataSet);
			
      result.value = dataSets;
			
      // After the last page of an open-ended request, nextKey is UNIT_ID's TPL_SYN_SN counter plus
      // one.
      if (toFlag == 0 && lastKey.value == null)
        nextKey.value = ((BigDecimal) refNumberHome.inquire("TPL_SYN_SN", unitId))
          .add(BigDecimal.ONE).toPlainString();
    }
    else
    if (dataName.equals("RETAIL_PRICE_NOTE"))
    {
      // TPN is ranged on TPN_NUM with string keys and ordered by UNIT_ID and TPN_NUM. This branch
      // sets no nextKey.
      statement.prepare("SELECT A.* FROM TPN A"
        + " WHERE A.UNIT_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND A.TPN_NUM >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.TPN_NUM <= :TO_KEY")
        + " ORDER BY A.UNIT_ID, A.TPN_NUM");

      statement.setBigDecimal("UNIT_ID", unitId);

      if (fromFlag != 0)
        statement.setString("FROM_KEY", fromKey);
				
      if (toFlag != 0)
        statement.setString("TO_KEY", toKey);

      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);

      dataSets.put("TPN", dataSet);
			
      statement.prepare("SELECT B.* FROM TPN A INNER JOIN TPN_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.TPN_NUM = B.TPN_NUM)"
        + "WHERE A.UNIT_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND A.TPN_NUM >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.TPN_NUM <= :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (fromFlag != 0)
        statement.setString("FROM_KEY", fromKey);
				
      if (toFlag != 0)
        statement.setString("TO_KEY", toKey);
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("TPN_DTL", dataSet);
			
      statement.prepare("SELECT B.* FROM TPN A INNER JOIN TPN_SCP B ON (A.UNIT_ID = B.UNIT_ID AND A.TPN_NUM = B.TPN_NUM)"
        + "WHERE A.UNIT_ID = :UNIT_ID"
        + (fromFlag == 0 ? "" : " AND A.TPN_NUM >= :FROM_KEY")
        + (toFlag == 0 ? "" : " AND A.TPN_NUM <= :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (fromFlag != 0)
        statement.setString("FROM_KEY", fromKey);
				
      if (toFlag != 0)
        statement.setString("TO_KEY", toKey);
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("TPN_SCP", dataSet);
			
      result.value = dataSets;
    }
    else
    if (dataName.equals("RETAIL_PROMOTION_POLICY"))
    {
      // TPP headers of retailer UNIT_ID are ranged on TPP_NUM. The five child tables join on
      // RETAILER_ID and TPP_NUM with the same filter.
      statement.prepare("SELECT A.* FROM TPP A"
        + " WHERE A.RETAILER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND A.TPP_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("TPP", dataSet);
			
      statement.prepare("SELECT B.* FROM TPP A INNER JOIN TPP_DTL B ON (A.RETAILER_ID = B.RETAILER_ID AND A.TPP_NUM = B.TPP_NUM)"
        + " WHERE A.RETAILER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND A.TPP_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("TPP_DTL", dataSet);
			
      statement.prepare("SELECT B.* FROM TPP A INNER JOIN TPP_SHOP B ON (A.RETAILER_ID = B.RETAILER_ID AND A.TPP_NUM = B.TPP_NUM)"
        + " WHERE A.RETAILER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND A.TPP_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("TPP_SHOP", dataSet);

      statement.prepare("SELECT B.* FROM TPP A INNER JOIN TPP_CGD B ON (A.RETAILER_ID = B.RETAILER_ID AND A.TPP_NUM = B.TPP_NUM)"
        + " WHERE A.RETAILER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND A.TPP_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("TPP_CGD", dataSet);

      statement.prepare("SELECT B.* FROM TPP A INNER JOIN TPP_CUST B ON (A.RETAILER_ID = B.RETAILER_ID AND A.TPP_NUM = B.TPP_NUM)"
        + " WHERE A.RETAILER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND A.TPP_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("TPP_CUST", dataSet);

      statement.prepare("SELECT B.* FROM TPP A INNER JOIN TPP_ATTR B ON (A.RETAILER_ID = B.RETAILER_ID AND A.TPP_NUM = B.TPP_NUM)"
        + " WHERE A.RETAILER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND A.TPP_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("TPP_ATTR", dataSet);
			
      result.value = dataSets;
    }
    else
    if (dataName.equals("RETAIL_SUITE"))
    {
      // The TSU header is ranged on TSU_NUM, but its children join on TSU_ID, so they follow
      // whichever suites the range selects.
      statement.prepare("SELECT A.* FROM TSU A"
        + " WHERE A.RETAILER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND A.TSU_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("TSU", dataSet);
			
      statement.prepare("SELECT B.* FROM TSU A INNER JOIN TSU_DTL B ON (A.RETAILER_ID = B.RETAILER_ID AND A.TSU_ID = B.TSU_ID)"
        + " WHERE A.RETAILER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND A.TSU_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("TSU_DTL", dataSet);
			
      statement.prepare("SELECT B.* FROM TSU A INNER JOIN TSU_SHOP B ON (A.RETAILER_ID = B.RETAILER_ID AND A.TSU_ID = B.TSU_ID)"
        + " WHERE A.RETAILER_ID = :UNIT_ID"
        + (rangeFlag == 1 ? "" : " AND A.TSU_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("UNIT_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("TSU_SHOP", dataSet);
			
      result.value = dataSets;
    }
    else
    if (dataName.equals("CURRENCY"))
    {
      result.value = SysDataExchangeWaiter.fetchTables(statement, new String[]
        { "CURR_TYPE" });
    }
    else
    if (dataName.equals("EMPLOYEE"))
    {
      // EMPLOYEE selects the owner's employees through SYS_PRSNL_OWNER, with the range applied to
      // PRSNL_NUM. The OWNER_ID placeholder is bound with the criteria UNIT_ID.
      statement.prepare("SELECT A.* FROM (EMPLOYEE A INNER JOIN SYS_PRSNL_OWNER B ON (A.EMPL_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID))"
        + " WHERE A.OWNER_ID = :OWNER_ID"
        + (rangeFlag == 1 ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("OWNER_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("EMPLOYEE", dataSet);

      // SYS_PRSNL is joined by PRSNL_ID, so it carries the personnel record of each selected
      // employee.
      statement.prepare("SELECT C.* FROM (EMPLOYEE A INNER JOIN SYS_PRSNL_OWNER B ON (A.EMPL_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_PRSNL C ON (B.PRSNL_ID = C.PRSNL_ID)"
        + " WHERE A.OWNER_ID = :OWNER_ID"
        + (rangeFlag == 1 ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("OWNER_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("SYS_PRSNL", dataSet);

      statement.prepare("SELECT B.* FROM (EMPLOYEE A INNER JOIN SYS_PRSNL_OWNER B ON (A.EMPL_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID))"
        + " WHERE A.OWNER_ID = :OWNER_ID"
        + (rangeFlag == 1 ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      statement.setBigDecimal("OWNER_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("SYS_PRSNL_OWNER", dataSet);

      statement.prepare("SELECT C.* FROM (EMPLOYEE A INNER JOIN SYS_PRSNL_OWNER B ON (A.EMPL_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_PRSNL_CLSF C ON (B.PRSNL_ID = C.PRSNL_ID AND B.OWNER_ID = C.OWNER_ID)"
        + " WHERE C.PRSNL_TYPE = :PRSNL_TYPE AND A.OWNER_ID = :OWNER_ID"
        + (rangeFlag == 1 ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
      // SYS_PRSNL_CLSF is limited to PRSNL_TYPE EM on top of the owner and range filter.
      statement.setString("PRSNL_TYPE", "EM");
      statement.setBigDecimal("OWNER_ID", unitId);
	
      if (rangeFlag == 0)
      {
        statement.setString("FROM_KEY", fromKey);
        statement.setString("TO_KEY", toKey);
      }
	
      dataSet = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
      dataSets.put("SYS_PRSNL_CLSF", dataSet);
			
      result.value = dataSets;
    }
		
    // Closed after whichever branch ran. An unmatched dataName only opens and closes the
    // statement.
    statement.close();
  }

  /**
   * Writes dataMap, a map from table name to RecordSet, for dataType through one
   * SysDataExchangeWaiter helper or a sequence of them per type. unitCode, context and operator
   * are not read. An unknown dataType does nothing.
   */
  public void upload(String unitCode, String dataType, Object context, Object dataMap, String operator)
      throws Exception {
    NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
    // The map keys match the table names that download places in dataSets for the same data name.
    HashMap map = (HashMap) dataMap;
    if (dataType.equals("AREA")) {
      SysDataExchangeWaiter.replaceTables(namedStatement, new String[] { "AREA", "AREA_DTL" },
          new RecordSet[] { (RecordSet) map.get("AREA"), (RecordSet) map.get("AREA_DTL") });

    } else if (dataType.equals("COMPANY")) {
      // COMPANY and SYS_UNIT go through overwriteTables with a null last argument, while AREA
      // above uses replaceTables.
      SysDataExchangeWaiter.overwriteTables(namedStatement, new String[] { "COMPANY", "SYS_UNIT" },
          new RecordSet[] { (RecordSet) map.get("COMPANY"), (RecordSet) map.get("SYS_UNIT") }, null);

    } else if (dataType.equals("BRAND")) {
      SysDataExchangeWaiter.replaceTable(namedStatement, "BRAND", (RecordSet) map.get("BRAND"));

    } else if (dataType.equals("BRAND_GROUP")) {
      SysDataExchangeWaiter.replaceTables(namedStatement, new String[] { "BG", "BG_DTL" },
          new RecordSet[] { (RecordSet) map.get("BG"), (RecordSet) map.get("BG_DTL") });

    } else if (dataType.equals("PRODUCT_CATEGORY")) {
      SysDataExchangeWaiter.replaceTable(namedStatement, "PROD_CAT", (RecordSet) map.get("PROD_CAT"));

    } else if (dataType.equals("COLOR")) {
      SysDataExchangeWaiter.replaceTable(namedStatement, "COLOR", (RecordSet) map.get("COLOR"));

    } else if (dataType.equals("SPEC")) {
      SysDataExchangeWaiter.replaceTables(namedStatement, new String[] { "SPEC_GRP", "SPEC" },
          new RecordSet[] { (RecordSet) map.get("SPEC_GRP"), (RecordSet) map.get("SPEC") });

    } else if (dataType.equals("SPEC_SCOPE")) {
      SysDataExchangeWaiter.replaceTables(namedStatement, new String[] { "SPEC_SCP", "SPEC_SCP_DTL" },
          new RecordSet[] { (RecordSet) map.get("SPEC_SCP"), (RecordSet) map.get("SPEC_SCP_DTL") });

    } else if (dataType.equals("PRODUCT")) {
      // PROD_CLS is passed before PRODUCT, the same order download fills them in.
      SysDataExchangeWaiter.overwriteTables(namedStatement, new String[] { "PROD_CLS", "PRODUCT" },
          new RecordSet[] { (RecordSet) map.get("PROD_CLS"), (RecordSet) map.get("PRODUCT") }, null);

    } else if (dataType.equals("UNIT_PRODUCT")) {
      // download adds PROD_CLS.SYN_SN to each UNIT_PROD_CLS row, and SYN_SN is the column name
      // passed here as the extra argument.
      SysDataExchangeWaiter.overwriteTable(namedStatement, "UNIT_PROD_CLS", (RecordSet) map.get("UNIT_PROD_CLS"),
          new String[] { "SYN_SN" });

    } else if (dataType.equals("UNIT_BRAND_PRIVILEGE")) {
      // The deleteSection calls for UNIT_BG and UNIT_BRAND come before appendTables. Both are
      // keyed by UNIT_ID taken from the SYS_UNIT set that download built for the requested code
      // range.
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("SYS_UNIT"),
          new String[] { "UNIT_ID" }, "UNIT_BG", new String[] { "UNIT_ID" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("SYS_UNIT"),
          new String[] { "UNIT_ID" }, "UNIT_BRAND", new String[] { "UNIT_ID" });
      SysDataExchangeWaiter.appendTables(namedStatement, new String[] { "UNIT_BRAND", "UNIT_BG" },
          new RecordSet[] { (RecordSet) map.get("UNIT_BRAND"), (RecordSet) map.get("UNIT_BG") }, null);

    } else if (dataType.equals("USER_BRAND_PRIVILEGE")) {
      // Uses the same order as the unit branch, keyed by the USER_ID and OWNER_ID pair from the
      // SYS_USER set.
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("SYS_USER"),
          new String[] { "USER_ID", "OWNER_ID" }, "USER_BG", new String[] { "USER_ID", "OWNER_ID" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("SYS_USER"),
          new String[] { "USER_ID", "OWNER_ID" }, "USER_BRAND", new String[] { "USER_ID", "OWNER_ID" });
      SysDataExchangeWaiter.appendTables(namedStatement, new String[] { "USER_BRAND", "USER_BG" },
          new RecordSet[] { (RecordSet) map.get("USER_BRAND"), (RecordSet) map.get("USER_BG") }, null);

    } else if (dataType.equals("VENDEE")) {
      // VENDEE is passed to overwriteTable alone, with no deleteSection before it.
      SysDataExchangeWaiter.overwriteTable(namedStatement, "VENDEE", (RecordSet) map.get("VENDEE"), null);

    } else if (dataType.equals("VENDER")) {
      SysDataExchangeWaiter.overwriteTable(namedStatement, "VENDER", (RecordSet) map.get("VENDER"), null);

    } else if (dataType.equals("TRADE_FAIR")) {
      // Each TFR detail table and TFB goes through deleteSection keyed by TFR_NUM from the TFR
      // set, while TFB_DTL is keyed by TFB_NUM from the TFB set. The TFR header has no
      // deleteSection call before appendTables receives all thirteen sets.
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TFR"), new String[] { "TFR_NUM" },
          "TFR_DTL", new String[] { "TFR_NUM" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TFR"), new String[] { "TFR_NUM" },
          "TFR_PGP", new String[] { "TFR_NUM" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TFR"), new String[] { "TFR_NUM" },
          "TFR_PTP", new String[] { "TFR_NUM" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TFR"), new String[] { "TFR_NUM" },
          "TFR_WAVE", new String[] { "TFR_NUM" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TFR"), new String[] { "TFR_NUM" },
          "TFR_DTL_DVD", new String[] { "TFR_NUM" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TFR"), new String[] { "TFR_NUM" },
          "TFR_DTL_SCP", new String[] { "TFR_NUM" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TFR"), new String[] { "TFR_NUM" },
          "TFR_SPCT", new String[] { "TFR_NUM" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TFR"), new String[] { "TFR_NUM" },
          "TFR_PTP_SPCT", new String[] { "TFR_NUM" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TFR"), new String[] { "TFR_NUM" },
          "TFR_PSE", new String[] { "TFR_NUM" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TFR"), new String[] { "TFR_NUM" },
          "TFR_IBE", new String[] { "TFR_NUM" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TFR"), new String[] { "TFR_NUM" },
          "TFB", new String[] { "TFR_NUM" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TFB"), new String[] { "TFB_NUM" },
          "TFB_DTL", new String[] { "TFB_NUM" });
      SysDataExchangeWaiter.appendTables(namedStatement,
          new String[] { "TFR", "TFR_DTL", "TFR_PGP", "TFR_PTP", "TFR_WAVE", "TFR_DTL_DVD", "TFR_DTL_SCP",
              "TFR_SPCT", "TFR_PTP_SPCT", "TFR_PSE", "TFR_IBE", "TFB", "TFB_DTL" },
          new RecordSet[] { (RecordSet) map.get("TFR"), (RecordSet) map.get("TFR_DTL"),
              (RecordSet) map.get("TFR_PGP"), (RecordSet) map.get("TFR_PTP"),
              (RecordSet) map.get("TFR_WAVE"), (RecordSet) map.get("TFR_DTL_DVD"),
              (RecordSet) map.get("TFR_DTL_SCP"), (RecordSet) map.get("TFR_SPCT"),
              (RecordSet) map.get("TFR_PTP_SPCT"), (RecordSet) map.get("TFR_PSE"),
              (RecordSet) map.get("TFR_IBE"), (RecordSet) map.get("TFB"), (RecordSet) map.get("TFB_DTL") },
          null);

    } else if (dataType.equals("WAREHOUSE")) {
      // The four warehouse child tables go through deleteSection keyed by WAREH_ID, and then all
      // eight sets go through overwriteTables.
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("WAREH"),
          new String[] { "WAREH_ID" }, "WAREH_RMODE", new String[] { "WAREH_ID" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("WAREH"),
          new String[] { "WAREH_ID" }, "WAREH_DMODE", new String[] { "WAREH_ID" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("WAREH"),
          new String[] { "WAREH_ID" }, "WAREH_LOC", new String[] { "WAREH_ID" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("WAREH"),
          new String[] { "WAREH_ID" }, "WAREH_ZONE", new String[] { "WAREH_ID" });
      SysDataExchangeWaiter.overwriteTables(namedStatement,
          new String[] { "WAREH", "SYS_UNIT", "SYS_UNIT_OWNER", "SYS_UNIT_CLSF", "WAREH_ZONE", "WAREH_LOC",
              "WAREH_DMODE", "WAREH_RMODE" },
          new RecordSet[] { (RecordSet) map.get("WAREH"), (RecordSet) map.get("SYS_UNIT"),
              (RecordSet) map.get("SYS_UNIT_OWNER"), (RecordSet) map.get("SYS_UNIT_CLSF"),
              (RecordSet) map.get("WAREH_ZONE"), (RecordSet) map.get("WAREH_LOC"),
              (RecordSet) map.get("WAREH_DMODE"), (RecordSet) map.get("WAREH_RMODE") },
          null);

    } else if (dataType.equals("CUSTOMER_GRADE")) {
      SysDataExchangeWaiter.replaceTable(namedStatement, "CUST_GRD", (RecordSet) map.get("CUST_GRD"));

    } else if (dataType.equals("CUSTOMER_MARKETING_ACTIVITY")) {
      // The CMA children come before the CMA header itself, each keyed by RETAILER_ID and CMA_NUM.
      // The four sets are then appended with the header first.
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("CMA"),
          new String[] { "RETAILER_ID", "CMA_NUM" }, "CMA_CUST", new String[] { "RETAILER_ID", "CMA_NUM" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("CMA"),
          new String[] { "RETAILER_ID", "CMA_NUM" }, "CMA_CGD", new String[] { "RETAILER_ID", "CMA_NUM" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("CMA"),
          new String[] { "RETAILER_ID", "CMA_NUM" }, "CMA_SHOP", new String[] { "RETAILER_ID", "CMA_NUM" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("CMA"),
          new String[] { "RETAILER_ID", "CMA_NUM" }, "CMA", new String[] { "RETAILER_ID", "CMA_NUM" });
      SysDataExchangeWaiter.appendTables(namedStatement,
          new String[] { "CMA", "CMA_SHOP", "CMA_CGD", "CMA_CUST" },
          new RecordSet[] { (RecordSet) map.get("CMA"), (RecordSet) map.get("CMA_SHOP"),
              (RecordSet) map.get("CMA_CGD"), (RecordSet) map.get("CMA_CUST") },
          null);

    } else if (dataType.equals("GIFT")) {
      SysDataExchangeWaiter.overwriteTable(namedStatement, "GIFT", (RecordSet) map.get("GIFT"), null);

    } else if (dataType.equals("POINT_ENCASH_BILL")) {
      // The PEB RecordSet is edited in place before appending: EFFECTIVE becomes F, PROGRESS
      // becomes CN and SYN_SN is cleared. map.get returns the same object for appendTables, so
      // these edits are what gets written.
      RecordSet peb = (RecordSet) map.get("PEB");
      for (int i = 0; i < peb.recordCount(); i++) {
        peb.getRecord(i).getField("EFFECTIVE").setString("F");
        peb.getRecord(i).getField("PROGRESS").setString("CN");
        peb.getRecord(i).getField("SYN_SN").clear();
      }
      SysDataExchangeWaiter.appendTables(namedStatement, new String[] { "PEB", "PEB_DTL", "PEB_UID" },
          new RecordSet[] { (RecordSet) map.get("PEB"), (RecordSet) map.get("PEB_DTL"),
              (RecordSet) map.get("PEB_UID") },
          null);

      // After appending, each uploaded header is executed through PointEncashBillHome with
      // (SHOP_ID, PEB_NUM). The first false result throws with the message left in msg, and the
      // remaining bills are not executed.
      PointEncashBillHome pebWaiter = WaiterFactory.getWaiter(PointEncashBillHome.class);
      VariantHolder msg = new VariantHolder();
      for (int i = 0; i < peb.recordCount(); i++) {
        if (!(pebWaiter.execute(
            new Object[] { peb.getRecord(i).getField("SHOP_ID").getNumber(),
                peb.getRecord(i).getField("PEB_NUM").getString() },
            null, msg))) {
          throw new Exception((String) msg.value);
        }
      }

    } else if (dataType.equals("PAYMENT_MODE")) {
      SysDataExchangeWaiter.replaceTables(namedStatement, new String[] { "PAY_MODE", "PAY_MODE_CURR" },
          new RecordSet[] { (RecordSet) map.get("PAY_MODE"), (RecordSet) map.get("PAY_MODE_CURR") });

    } else if (dataType.equals("SHOP")) {
      // Five shop child tables go through deleteSection keyed by SHOP_ID, and then all nine sets
      // go through overwriteTables.
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("SHOP"), new String[] { "SHOP_ID" },
          "SHOP_CPTR", new String[] { "SHOP_ID" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("SHOP"), new String[] { "SHOP_ID" },
          "SHOP_EMP", new String[] { "SHOP_ID" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("SHOP"), new String[] { "SHOP_ID" },
          "SHOP_PAY_MODE", new String[] { "SHOP_ID" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("SHOP"), new String[] { "SHOP_ID" },
          "SHOP_RENT_VAL", new String[] { "SHOP_ID" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("SHOP"), new String[] { "SHOP_ID" },
          "SHOP_SP_FML", new String[] { "SHOP_ID" });
      SysDataExchangeWaiter.overwriteTables(namedStatement,
          new String[] { "SHOP", "SYS_UNIT", "SYS_UNIT_OWNER", "SYS_UNIT_CLSF", "SHOP_CPTR", "SHOP_EMP",
              "SHOP_PAY_MODE", "SHOP_RENT_VAL", "SHOP_SP_FML" },
          new RecordSet[] { (RecordSet) map.get("SHOP"), (RecordSet) map.get("SYS_UNIT"),
              (RecordSet) map.get("SYS_UNIT_OWNER"), (RecordSet) map.get("SYS_UNIT_CLSF"),
              (RecordSet) map.get("SHOP_CPTR"), (RecordSet) map.get("SHOP_EMP"),
              (RecordSet) map.get("SHOP_PAY_MODE"), (RecordSet) map.get("SHOP_RENT_VAL"),
              (RecordSet) map.get("SHOP_SP_FML") },
          null);

    } else if (dataType.equals("DEPARTMENT_STORE")) {
      SysDataExchangeWaiter.overwriteTable(namedStatement, "DPS", (RecordSet) map.get("DPS"), null);

    } else if (dataType.equals("CASH_REGISTER")) {
      SysDataExchangeWaiter.overwriteTable(namedStatement, "CASH_REG", (RecordSet) map.get("CASH_REG"), null);

    } else if (dataType.equals("SELLER_GROUP")) {
      // SHOP_SG_DTL is handled before SHOP_SG, both keyed by SHOP_ID and SG_ID, and then the pair
      // is appended.
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("SHOP_SG"),
          new String[] { "SHOP_ID", "SG_ID" }, "SHOP_SG_DTL", new String[] { "SHOP_ID", "SG_ID" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("SHOP_SG"),
          new String[] { "SHOP_ID", "SG_ID" }, "SHOP_SG", new String[] { "SHOP_ID", "SG_ID" });
      SysDataExchangeWaiter.appendTables(namedStatement, new String[] { "SHOP_SG", "SHOP_SG_DTL" },
          new RecordSet[] { (RecordSet) map.get("SHOP_SG"), (RecordSet) map.get("SHOP_SG_DTL") }, null);

    } else if (dataType.equals("COMPETITOR")) {
      SysDataExchangeWaiter.replaceTable(namedStatement, "COMPETITOR", (RecordSet) map.get("COMPETITOR"));

    } else if (dataType.equals("RETAIL_BILL")) {
      // Retail bills get the same in-place reset as PEB before the eight sets are appended.
      RecordSet rlb = (RecordSet) map.get("RLB");
      for (int i = 0; i < rlb.recordCount(); i++) {
        rlb.getRecord(i).getField("EFFECTIVE").setString("F");
        rlb.getRecord(i).getField("PROGRESS").setString("CN");
        rlb.getRecord(i).getField("SYN_SN").clear();
      }
      SysDataExchangeWaiter.appendTables(namedStatement,
          new String[] { "RLB", "RLB_DTL", "RLB_PAY", "RLB_UID", "RLB_SLR", "RLB_BRAND", "RLB_CII",
              "RLB_TPP" },
          new RecordSet[] { (RecordSet) map.get("RLB"), (RecordSet) map.get("RLB_DTL"),
              (RecordSet) map.get("RLB_PAY"), (RecordSet) map.get("RLB_UID"),
              (RecordSet) map.get("RLB_SLR"), (RecordSet) map.get("RLB_BRAND"),
              (RecordSet) map.get("RLB_CII"), (RecordSet) map.get("RLB_TPP") },
          null);

      // Each appended retail bill is executed by (SHOP_ID, RLB_NUM), and the first failure throws
      // its message.
      RetailBillHome rlbWaiter = WaiterFactory.getWaiter(RetailBillHome.class);
      VariantHolder msg = new VariantHolder();
      for (int i = 0; i < rlb.recordCount(); i++) {
        if (!(rlbWaiter.execute(
            new Object[] { rlb.getRecord(i).getField("SHOP_ID").getNumber(),
                rlb.getRecord(i).getField("RLB_NUM").getString() },
            null, msg))) {
          throw new Exception((String) msg.value);
        }
      }

    } else if (dataType.equals("GIFT_COUPON_BILL")) {
      // GIFT_COUPON_BILL is appended as received: no field is reset and no bill home is called.
      SysDataExchangeWaiter.appendTables(namedStatement, new String[] { "GCB", "GCB_DTL" },
          new RecordSet[] { (RecordSet) map.get("GCB"), (RecordSet) map.get("GCB_DTL") }, null);

    } else if (dataType.equals("SHOP_CASH_VOUCHER")) {
      // Cash vouchers get the same reset of EFFECTIVE, PROGRESS and SYN_SN before appending.
      RecordSet scv = (RecordSet) map.get("SCV");
      for (int i = 0; i < scv.recordCount(); i++) {
        scv.getRecord(i).getField("EFFECTIVE").setString("F");
        scv.getRecord(i).getField("PROGRESS").setString("CN");
        scv.getRecord(i).getField("SYN_SN").clear();
      }
      SysDataExchangeWaiter.appendTables(namedStatement, new String[] { "SCV", "SCV_PAY" },
          new RecordSet[] { (RecordSet) map.get("SCV"), (RecordSet) map.get("SCV_PAY") }, null);

      // Each appended voucher is executed by (SHOP_ID, SCV_NUM), and a false result stops the loop
      // with an exception.
      ShopCashVoucherHome scvWaiter = WaiterFactory.getWaiter(ShopCashVoucherHome.class);
      VariantHolder msg = new VariantHolder();
      for (int i = 0; i < scv.recordCount(); i++) {
        if (!(scvWaiter.execute(
            new Object[] { scv.getRecord(i).getField("SHOP_ID").getNumber(),
                scv.getRecord(i).getField("SCV_NUM").getString() },
            null, msg))) {
          throw new Exception((String) msg.value);
        }
      }

    } else if (dataType.equals("AD")) {
      SysDataExchangeWaiter.replaceTable(namedStatement, "AD", (RecordSet) map.get("AD"));

    } else if (dataType.equals("AD_SCHEDULE")) {
      SysDataExchangeWaiter.replaceTables(namedStatement, new String[] { "ADS", "ADS_DTL" },
          new RecordSet[] { (RecordSet) map.get("ADS"), (RecordSet) map.get("ADS_DTL") });

    } else if (dataType.equals("SHOP_WEATHER")) {
      SysDataExchangeWaiter.overwriteTable(namedStatement, "SHOP_WTHR", (RecordSet) map.get("SHOP_WTHR"), null);

    } else if (dataType.equals("SHOP_CUSTOMER_FLOW")) {
      SysDataExchangeWaiter.overwriteTable(namedStatement, "SHOP_CF", (RecordSet) map.get("SHOP_CF"), null);

    } else if (dataType.equals("MARKET_FEEDBACK_NOTE")) {
      // MKF is appended alone with appendTable, with no deleteSection before it.
      SysDataExchangeWaiter.appendTable(namedStatement, "MKF", (RecordSet) map.get("MKF"), null);

    } else if (dataType.equals("COMPETITOR_INFORMATION_NOTE")) {
      SysDataExchangeWaiter.appendTables(namedStatement, new String[] { "CSG", "CSG_DTL" },
          new RecordSet[] { (RecordSet) map.get("CSG"), (RecordSet) map.get("CSG_DTL") }, null);

    } else if (dataType.equals("CASHIER_DR_BILL")) {
      // Cashier bills get the same field reset as the other posted bills.
      RecordSet cdr = (RecordSet) map.get("CDR");
      for (int i = 0; i < cdr.recordCount(); i++) {
        cdr.getRecord(i).getField("EFFECTIVE").setString("F");
        cdr.getRecord(i).getField("PROGRESS").setString("CN");
        cdr.getRecord(i).getField("SYN_SN").clear();
      }
      SysDataExchangeWaiter.appendTables(namedStatement, new String[] { "CDR", "CDR_DTL" },
          new RecordSet[] { (RecordSet) map.get("CDR"), (RecordSet) map.get("CDR_DTL") }, null);

      CashierDrBillHome cdrWaiter = WaiterFactory.getWaiter(CashierDrBillHome.class);
      VariantHolder msg = new VariantHolder();
      for (int i = 0; i < cdr.recordCount(); i++) {
        // CashierDrBillHome is driven through post, not execute, with the same (SHOP_ID, number)
        // key array.
        if (!(cdrWaiter.post(
            new Object[] { cdr.getRecord(i).getField("SHOP_ID").getNumber(),
                cdr.getRecord(i).getField("CDR_NUM").getString() },
            null, msg))) {
          throw new Exception((String) msg.value);
        }
      }

    } else if (dataType.equals("RETAIL_PRICE_LIST")) {
      SysDataExchangeWaiter.overwriteTable(namedStatement, "TPL", (RecordSet) map.get("TPL"), null);

    } else if (dataType.equals("RETAIL_PRICE_NOTE")) {
      // TPN headers get EFFECTIVE F and PROGRESS CK. Unlike the other bills, SYN_SN is left as
      // received.
      RecordSet tpn = (RecordSet) map.get("TPN");
      for (int i = 0; i < tpn.recordCount(); i++) {
        tpn.getRecord(i).getField("EFFECTIVE").setString("F");
        tpn.getRecord(i).getField("PROGRESS").setString("CK");
      }
      // Prepared once before the loop and rebound for each row. The lookup runs before
      // appendTables, which is given the same statement.
      namedStatement.prepare("SELECT 1 FROM SYS_UNIT WHERE UNIT_ID = :UNIT_ID");
      RecordSet tpnScp = (RecordSet) map.get("TPN_SCP");
      // Drop scope rows whose unit is neither global nor known locally
      for (int i = tpnScp.recordCount() - 1; i >= 0; i--) {
        // The loop runs from the last index down, so delete(i) never shifts a row not yet visited.
        // Deleting index 3 of 5 leaves indexes 0 to 2 unchanged for the next steps.
        BigDecimal unitId = tpnScp.getRecord(i).getField("UNIT_ID").getNumber();
        boolean keep = false;
        if (!(keep)) {
          // A row whose UNIT_ID equals Global.GLOBAL_ID skips the lookup, so keep stays false and
          // that row is deleted as well. Any other unit is kept only if SYS_UNIT has a row for it.
          if (unitId.compareTo(Global.GLOBAL_ID) != 0) {
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            ResultSet rs = namedStatement.executeQuery();
            keep = rs.next();
            rs.close();
          }
        }
        if (!(keep)) {
          tpnScp.delete(i);
        }
      }
      // tpnScp is the same object as map.get("TPN_SCP"), so only the scope rows that survived the
      // filter are appended.
      SysDataExchangeWaiter.appendTables(namedStatement, new String[] { "TPN", "TPN_DTL", "TPN_SCP" },
          new RecordSet[] { (RecordSet) map.get("TPN"), (RecordSet) map.get("TPN_DTL"),
              (RecordSet) map.get("TPN_SCP") },
          null);

      RetailPricingNoteHome tpnWaiter = WaiterFactory
          .getWaiter(RetailPricingNoteHome.class);
      VariantHolder msg = new VariantHolder();
      // execute runs once per surviving scope row with (UNIT_ID, TPN_NUM), so a note with two kept
      // units is executed twice. A note whose scope rows were all dropped is appended but never
      // executed.
      for (int i = 0; i < tpnScp.recordCount(); i++) {
        if (!(tpnWaiter.execute(
            new Object[] { tpnScp.getRecord(i).getField("UNIT_ID").getNumber(),
                tpnScp.getRecord(i).getField("TPN_NUM").getString() },
            null, msg))) {
          throw new Exception((String) msg.value);
        }
      }

    } else if (dataType.equals("RETAIL_PROMOTION_POLICY")) {
      // The five TPP child tables come first, in reverse of the append order, and the TPP header
      // comes last. All are keyed by RETAILER_ID and TPP_NUM.
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TPP"),
          new String[] { "RETAILER_ID", "TPP_NUM" }, "TPP_ATTR", new String[] { "RETAILER_ID", "TPP_NUM" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TPP"),
          new String[] { "RETAILER_ID", "TPP_NUM" }, "TPP_CUST", new String[] { "RETAILER_ID", "TPP_NUM" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TPP"),
          new String[] { "RETAILER_ID", "TPP_NUM" }, "TPP_CGD", new String[] { "RETAILER_ID", "TPP_NUM" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TPP"),
          new String[] { "RETAILER_ID", "TPP_NUM" }, "TPP_SHOP", new String[] { "RETAILER_ID", "TPP_NUM" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TPP"),
          new String[] { "RETAILER_ID", "TPP_NUM" }, "TPP_DTL", new String[] { "RETAILER_ID", "TPP_NUM" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TPP"),
          new String[] { "RETAILER_ID", "TPP_NUM" }, "TPP", new String[] { "RETAILER_ID", "TPP_NUM" });
      SysDataExchangeWaiter.appendTables(namedStatement,
          new String[] { "TPP", "TPP_DTL", "TPP_SHOP", "TPP_CGD", "TPP_CUST", "TPP_ATTR" },
          new RecordSet[] { (RecordSet) map.get("TPP"), (RecordSet) map.get("TPP_DTL"),
              (RecordSet) map.get("TPP_SHOP"), (RecordSet) map.get("TPP_CGD"),
              (RecordSet) map.get("TPP_CUST"), (RecordSet) map.get("TPP_ATTR") },
          null);

    } else if (dataType.equals("RETAIL_SUITE")) {
      // TSU_SHOP and TSU_DTL come before the TSU header, all keyed by RETAILER_ID and TSU_ID.
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TSU"),
          new String[] { "RETAILER_ID", "TSU_ID" }, "TSU_SHOP", new String[] { "RETAILER_ID", "TSU_ID" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TSU"),
          new String[] { "RETAILER_ID", "TSU_ID" }, "TSU_DTL", new String[] { "RETAILER_ID", "TSU_ID" });
      SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TSU"),
          new String[] { "RETAILER_ID", "TSU_ID" }, "TSU", new String[] { "RETAILER_ID", "TSU_ID" });
      SysDataExchangeWaiter.appendTables(namedStatement, new String[] { "TSU", "TSU_DTL", "TSU_SHOP" },
          new RecordSet[] { (RecordSet) map.get("TSU"), (RecordSet) map.get("TSU_DTL"),
              (RecordSet) map.get("TSU_SHOP") },
          null);

    } else if (dataType.equals("CURRENCY")) {
      SysDataExchangeWaiter.replaceTable(namedStatement, "CURR_TYPE", (RecordSet) map.get("CURR_TYPE"));

    } else if (dataType.equals("EMPLOYEE")) {
      // Employees, personnel, ownership and classification rows go through a single
      // overwriteTables call, with no deleteSection before it.
      SysDataExchangeWaiter.overwriteTables(namedStatement,
          new String[] { "EMPLOYEE", "SYS_PRSNL", "SYS_PRSNL_OWNER", "SYS_PRSNL_CLSF" },
          new RecordSet[] { (RecordSet) map.get("EMPLOYEE"), (RecordSet) map.get("SYS_PRSNL"),
              (RecordSet) map.get("SYS_PRSNL_OWNER"), (RecordSet) map.get("SYS_PRSNL_CLSF") },
          null);

    }
  }

  /**
   * Deletes a FROM_KEY to TO_KEY range for objType, using data's UNIT_ID where the branch binds
   * it. Detail tables go before their header. The RETAIL_SUITE detail deletes find their rows
   * through EXISTS against TSU, so deleting TSU first would leave them unmatched. An unknown
   * objType deletes nothing.
   */
  public void remove(String subsysId, String objType, Object data) throws Exception {
    Record rec = (Record)data;
    BigDecimal unitId = rec.getField("UNIT_ID").getNumber();
    // The keys are bound as strings. Unlike download, "*" has no special meaning here and is
    // compared literally.
    String fromKey = rec.getField("FROM_KEY").getString();
    String toKey = rec.getField("TO_KEY").getString();

    NamedStatement ns = new NamedStatement(TxUnit.getConnection());

    if (objType.equals("CUSTOMER_MARKETING_ACTIVITY")) {
      // CMA children and then the header are deleted by RETAILER_ID and a CMA_NUM range, so every
      // child row is filtered by its own columns.
      ns.prepare("DELETE FROM CMA_CUST WHERE RETAILER_ID = :UNIT_ID AND CMA_NUM BETWEEN :FROM_KEY AND :TO_KEY");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();

      ns.prepare("DELETE FROM CMA_CGD WHERE RETAILER_ID = :UNIT_ID AND CMA_NUM BETWEEN :FROM_KEY AND :TO_KEY");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();

      ns.prepare("DELETE FROM CMA_SHOP WHERE RETAILER_ID = :UNIT_ID AND CMA_NUM BETWEEN :FROM_KEY AND :TO_KEY");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();

      ns.prepare("DELETE FROM CMA WHERE RETAILER_ID = :UNIT_ID AND CMA_NUM BETWEEN :FROM_KEY AND :TO_KEY");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();
    }
    else if (objType.equals("GIFT")) {
      // GIFT ignores UNIT_ID. Gifts are matched through the PROD_CLS_CODE of their product class.
      ns.prepare("DELETE FROM GIFT WHERE EXISTS (SELECT 1 FROM PROD_CLS WHERE PROD_CLS.PROD_CLS_ID = GIFT.GIFT_ID AND PROD_CLS_CODE BETWEEN :FROM_KEY AND :TO_KEY)");
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();
    }
    else if (objType.equals("DEPARTMENT_STORE")) {
      // DPS rows are deleted by OWNER_ID and a DPS_ID range, matching the download filter.
      ns.prepare("DELETE FROM DPS WHERE OWNER_ID = :UNIT_ID AND DPS_ID BETWEEN :FROM_KEY AND :TO_KEY");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();
    }
    else if (objType.equals("CASH_REGISTER")) {
      // CASH_REGISTER filters only on a CASH_REG_ID range, with no owner or unit condition.
      ns.prepare("DELETE FROM CASH_REG WHERE CASH_REG_ID BETWEEN :FROM_KEY AND :TO_KEY");
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();
    }
    else if (objType.equals("SELLER_GROUP")) {
      // Seller-group details are matched by shop and group through the owner's units and persons,
      // with the range applied to PRSNL_NUM. Both deletes use the same EXISTS test, so the order
      // matters only for keeping details from outliving their groups.
      ns.prepare("DELETE FROM SHOP_SG_DTL WHERE EXISTS (SELECT 1 FROM SYS_UNIT_OWNER INNER JOIN SYS_PRSNL_OWNER ON (SYS_UNIT_OWNER.OWNER_ID = SYS_PRSNL_OWNER.OWNER_ID) WHERE SHOP_SG_DTL.SHOP_ID = SYS_UNIT_OWNER.UNIT_ID AND SHOP_SG_DTL.SG_ID = SYS_PRSNL_OWNER.PRSNL_ID AND SYS_UNIT_OWNER.OWNER_ID = :UNIT_ID AND SYS_PRSNL_OWNER.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY)");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();
      ns.prepare("DELETE FROM SHOP_SG WHERE EXISTS (SELECT 1 FROM SYS_UNIT_OWNER INNER JOIN SYS_PRSNL_OWNER ON (SYS_UNIT_OWNER.OWNER_ID = SYS_PRSNL_OWNER.OWNER_ID) WHERE SHOP_SG.SHOP_ID = SYS_UNIT_OWNER.UNIT_ID AND SHOP_SG.SG_ID = SYS_PRSNL_OWNER.PRSNL_ID AND SYS_UNIT_OWNER.OWNER_ID = :UNIT_ID AND SYS_PRSNL_OWNER.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY)");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();
    }
    else if (objType.equals("RETAIL_PROMOTION_POLICY")) {
      // TPP children and then the header are deleted by RETAILER_ID and a TPP_NUM range.
      ns.prepare("DELETE FROM TPP_CUST WHERE RETAILER_ID = :UNIT_ID AND TPP_NUM BETWEEN :FROM_KEY AND :TO_KEY");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();

      ns.prepare("DELETE FROM TPP_CGD WHERE RETAILER_ID = :UNIT_ID AND TPP_NUM BETWEEN :FROM_KEY AND :TO_KEY");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();

      ns.prepare("DELETE FROM TPP_SHOP WHERE RETAILER_ID = :UNIT_ID AND TPP_NUM BETWEEN :FROM_KEY AND :TO_KEY");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();

      ns.prepare("DELETE FROM TPP_DTL WHERE RETAILER_ID = :UNIT_ID AND TPP_NUM BETWEEN :FROM_KEY AND :TO_KEY");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();

      ns.prepare("DELETE FROM TPP WHERE RETAILER_ID = :UNIT_ID AND TPP_NUM BETWEEN :FROM_KEY AND :TO_KEY");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();
    }
    else if (objType.equals("RETAIL_SUITE")) {
      // The TSU_SHOP and TSU_DTL deletes depend on TSU rows still existing, which is why the TSU
      // delete comes last.
      ns.prepare("DELETE FROM TSU_SHOP WHERE EXISTS (SELECT 1 FROM TSU WHERE TSU.RETAILER_ID = TSU_SHOP.RETAILER_ID AND TSU.TSU_ID = TSU_SHOP.TSU_ID AND TSU.RETAILER_ID = :UNIT_ID AND TSU.TSU_NUM BETWEEN :FROM_KEY AND :TO_KEY)");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();
      ns.prepare("DELETE FROM TSU_DTL WHERE EXISTS (SELECT 1 FROM TSU WHERE TSU.RETAILER_ID = TSU_DTL.RETAILER_ID AND TSU.TSU_ID = TSU_DTL.TSU_ID AND TSU.RETAILER_ID = :UNIT_ID AND TSU.TSU_NUM BETWEEN :FROM_KEY AND :TO_KEY)");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();
      ns.prepare("DELETE FROM TSU WHERE RETAILER_ID = :UNIT_ID AND TSU_NUM BETWEEN :FROM_KEY AND :TO_KEY");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();
    }

    ns.close();
  }

  /**
   * Builds one RecordSet for each of nine document types, with one record per offline unit of
   * subsysId whose DATA_DAYS is at least 0. cleanList.value receives a list of {objType,
   * RecordSet} pairs.
   */
  public void getCleanList(String subsysId,
                           VariantHolder<Object> cleanList) throws Exception {
    // The field formats are named table.column, but the records below are read and written through
    // the column part alone: UNIT_ID, DOC_DATE and SYN_SN.
    RecordFormat fmt = new RecordFormat("@");
    fmt.appendField(new RecordFieldFormat("SYS_UNIT.UNIT_ID"));
    fmt.appendField(new RecordFieldFormat("COL_MDL.DOC_DATE"));
    fmt.appendField(new RecordFieldFormat("COL_MDL.SYN_SN"));

    // The reference date comes from SysInformationHome.date(), not from the JVM clock.
    Date curDate =
        WaiterFactory.getWaiter(SysInformationHome.class).
        date();
    // One Calendar is reused for every record. setTime below resets it each time, so no day offset
    // carries over from one unit to the next.
    Calendar cal = Calendar.getInstance();

    NamedStatement ns = new NamedStatement(TxUnit.getConnection());

    // Units with a negative DATA_DAYS are excluded, so they never get a clean record.
    ns.prepare(
        "SELECT B.UNIT_ID, A.DATA_DAYS FROM SYS_SUBSYS A INNER JOIN SYS_OFFLINE_UNIT B ON (A.SUBSYS_ID = B.SUBSYS_ID) WHERE A.SUBSYS_ID = :SUBSYS_ID AND A.DATA_DAYS >= 0");
    ns.setString("SUBSYS_ID", subsysId);
    RecordSet unitList = new TransientRecordSet();
    RecordSetHelper.loadFromResultSet(ns.executeQuery(), unitList);

    ArrayList list = new ArrayList();

    // With no qualifying unit, list stays empty, and cleanList.value still receives that empty
    // list.
    if (unitList.recordCount() > 0) {
      // Prepared once. SUBSYS_ID and TO_KEY "*" stay bound, while UNIT_ID and OBJ_TYPE change for
      // each record.
      ns.prepare(
          "SELECT FROM_KEY FROM SYS_UCT WHERE SUBSYS_ID = :SUBSYS_ID AND UNIT_ID = :UNIT_ID AND OBJ_TYPE = :OBJ_TYPE AND TO_KEY = :TO_KEY");
      ns.setString("SUBSYS_ID", subsysId);
      ns.setString("TO_KEY", "*");

      // These nine names match the XmlName branches of clean one for one.
      String[] objTypeList =
          new String[] {
          "POINT_ENCASH_BILL", "RETAIL_BILL", "GIFT_COUPON_BILL", "SHOP_CASH_VOUCHER",
          "SHOP_WEATHER", "SHOP_CUSTOMER_FLOW", "MARKET_FEEDBACK_NOTE", "COMPETITOR_INFORMATION_NOTE",
          "CASHIER_DR_BILL"};

      for (int i = 0; i < objTypeList.length; i++) {
        String objType = objTypeList[i];

        // Each type gets a new RecordSet built on the shared format fmt.
        RecordSet cleanInfo = new RecordSet(fmt);

        for (int k = 0; k < unitList.recordCount(); k++) {
          Record rec = cleanInfo.append();
          BigDecimal unitId = unitList.getRecord(k).getField("UNIT_ID").getNumber();

          rec.getField("UNIT_ID").setNumber(unitId);

          // DOC_DATE is the reference date minus DATA_DAYS days. DATA_DAYS 30 gives the date 30
          // days before it, and 0 gives the reference date itself.
          cal.setTime(curDate);
          cal.add(Calendar.DAY_OF_YEAR,
                  -(unitList.getRecord(k).getField("DATA_DAYS").getNumber().intValue()));

          rec.getField("DOC_DATE").setDate(cal.getTime());

          ns.setBigDecimal("UNIT_ID", unitId);
          ns.setString("OBJ_TYPE", objType);

          ResultSet rs = ns.executeQuery();
          BigDecimal synSn;

          // SYN_SN is the FROM_KEY of the open-ended SYS_UCT row minus one, so "501" gives 500 and
          // clean only touches rows numbered below that FROM_KEY. FROM_KEY must parse as a number,
          // or the BigDecimal constructor throws.
          if (rs.next()) {
            synSn = new BigDecimal(rs.getString("FROM_KEY")).subtract(BigDecimal.
                ONE);
          }
          else {
            // With no such row, SYN_SN is 0, so clean matches only rows whose SYN_SN is 0 or less.
            synSn = BigDecimal.ZERO;
          }

          rs.close();

          rec.getField("SYN_SN").setNumber(synSn);
          rec.post();
        }

        list.add(new Object[] {objType, cleanInfo});
      }
    }

    ns.close();

    cleanList.value = list;
  }

  /*
   * Removes previously exchanged rows for a given unit, document date and sync serial,
   * choosing the delete statements by document type.
   */
  public void clean(String unitType, String XmlName, Object head) throws Exception {
    // head must be a Record with UNIT_ID, DOC_DATE and SYN_SN, the three fields getCleanList
    // fills. A row is removed only when its date is on or before DOC_DATE and its SYN_SN is at
    // most SYN_SN.
    Record Head = (Record)head;
    java.math.BigDecimal UnitID = Head.getField("UNIT_ID").getNumber();
    java.util.Date DocDate = Head.getField("DOC_DATE").getDate();
    java.math.BigDecimal SynSn = Head.getField("SYN_SN").getNumber();
    // unitType is not read. XmlName alone picks the branch, and an unknown name deletes nothing.
    NamedStatement ns = new NamedStatement(com.jalratro.econnect.plant.TxUnit.getConnection());
    // 以下删除上传时业务单据
    if (XmlName.equals("POINT_ENCASH_BILL")) { //积分兑现单
      // Child rows go first because they are found through EXISTS against PEB. Deleting PEB first
      // would leave them unmatched.
      ns.prepare("DELETE FROM PEB_DTL WHERE EXISTS (SELECT 1 FROM PEB WHERE PEB.SHOP_ID = PEB_DTL.SHOP_ID AND PEB.PEB_NUM = PEB_DTL.PEB_NUM AND PEB.SHOP_ID = :UNIT_ID AND PEB.DOC_DATE <= :DOC_DATE AND PEB.SYN_SN <= :SYN_SN)");
      ns.setBigDecimal("UNIT_ID", UnitID);
      // DocDate is converted to java.sql.Date for binding, and the same conversion is repeated for
      // each statement.
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      ns.prepare("DELETE FROM PEB_UID WHERE EXISTS (SELECT 1 FROM PEB WHERE PEB.SHOP_ID = PEB_UID.SHOP_ID AND PEB.PEB_NUM = PEB_UID.PEB_NUM AND PEB.SHOP_ID = :UNIT_ID AND PEB.DOC_DATE <= :DOC_DATE AND PEB.SYN_SN <= :SYN_SN)");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      ns.prepare("DELETE FROM PEB WHERE SHOP_ID = :UNIT_ID AND DOC_DATE <= :DOC_DATE AND SYN_SN <= :SYN_SN");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();
    } else if (XmlName.equals("RETAIL_BILL")) { //零售单
      // A retail bill qualifies only if it meets the date and SYN_SN limits, and RLB_KIND is not
      // 'B' or PROGRESS is 'CL' or REVERSED is 'T'. It also needs a null BK_RLB_NUM or no bill
      // with that number in the same shop whose PROGRESS differs from 'CL'. The test is repeated
      // in all eight deletes, so changing it means editing each one.
      ns.prepare("DELETE FROM RLB_DTL WHERE EXISTS (SELECT 1 FROM RLB WHERE RLB.SHOP_ID = RLB_DTL.SHOP_ID AND RLB.RLB_NUM = RLB_DTL.RLB_NUM AND RLB.SHOP_ID = :UNIT_ID AND RLB.DOC_DATE <= :DOC_DATE AND RLB.SYN_SN <= :SYN_SN AND (RLB.RLB_KIND <> 'B' OR RLB.PROGRESS = 'CL' OR RLB.REVERSED = 'T') AND (RLB.BK_RLB_NUM IS NULL OR NOT EXISTS (SELECT 1 FROM RLB ORG_RLB WHERE RLB.SHOP_ID = ORG_RLB.SHOP_ID AND RLB.BK_RLB_NUM = ORG_RLB.RLB_NUM AND ORG_RLB.PROGRESS <> 'CL')))");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      ns.prepare("DELETE FROM RLB_PAY WHERE EXISTS (SELECT 1 FROM RLB WHERE RLB.SHOP_ID = RLB_PAY.SHOP_ID AND RLB.RLB_NUM = RLB_PAY.RLB_NUM AND RLB.SHOP_ID = :UNIT_ID AND RLB.DOC_DATE <= :DOC_DATE AND RLB.SYN_SN <= :SYN_SN AND (RLB.RLB_KIND <> 'B' OR RLB.PROGRESS = 'CL' OR RLB.REVERSED = 'T') AND (RLB.BK_RLB_NUM IS NULL OR NOT EXISTS (SELECT 1 FROM RLB ORG_RLB WHERE RLB.SHOP_ID = ORG_RLB.SHOP_ID AND RLB.BK_RLB_NUM = ORG_RLB.RLB_NUM AND ORG_RLB.PROGRESS <> 'CL')))");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      ns.prepare("DELETE FROM RLB_UID WHERE EXISTS (SELECT 1 FROM RLB WHERE RLB.SHOP_ID = RLB_UID.SHOP_ID AND RLB.RLB_NUM = RLB_UID.RLB_NUM AND RLB.SHOP_ID = :UNIT_ID AND RLB.DOC_DATE <= :DOC_DATE AND RLB.SYN_SN <= :SYN_SN AND (RLB.RLB_KIND <> 'B' OR RLB.PROGRESS = 'CL' OR RLB.REVERSED = 'T') AND (RLB.BK_RLB_NUM IS NULL OR NOT EXISTS (SELECT 1 FROM RLB ORG_RLB WHERE RLB.SHOP_ID = ORG_RLB.SHOP_ID AND RLB.BK_RLB_NUM = ORG_RLB.RLB_NUM AND ORG_RLB.PROGRESS <> 'CL')))");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      ns.prepare("DELETE FROM RLB_SLR WHERE EXISTS (SELECT 1 FROM RLB WHERE RLB.SHOP_ID = RLB_SLR.SHOP_ID AND RLB.RLB_NUM = RLB_SLR.RLB_NUM AND RLB.SHOP_ID = :UNIT_ID AND RLB.DOC_DATE <= :DOC_DATE AND RLB.SYN_SN <= :SYN_SN AND (RLB.RLB_KIND <> 'B' OR RLB.PROGRESS = 'CL' OR RLB.REVERSED = 'T') AND (RLB.BK_RLB_NUM IS NULL OR NOT EXISTS (SELECT 1 FROM RLB ORG_RLB WHERE RLB.SHOP_ID = ORG_RLB.SHOP_ID AND RLB.BK_RLB_NUM = ORG_RLB.RLB_NUM AND ORG_RLB.PROGRESS <> 'CL')))");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      ns.prepare("DELETE FROM RLB_BRAND WHERE EXISTS (SELECT 1 FROM RLB WHERE RLB.SHOP_ID = RLB_BRAND.SHOP_ID AND RLB.RLB_NUM = RLB_BRAND.RLB_NUM AND RLB.SHOP_ID = :UNIT_ID AND RLB.DOC_DATE <= :DOC_DATE AND RLB.SYN_SN <= :SYN_SN AND (RLB.RLB_KIND <> 'B' OR RLB.PROGRESS = 'CL' OR RLB.REVERSED = 'T') AND (RLB.BK_RLB_NUM IS NULL OR NOT EXISTS (SELECT 1 FROM RLB ORG_RLB WHERE RLB.SHOP_ID = ORG_RLB.SHOP_ID AND RLB.BK_RLB_NUM = ORG_RLB.RLB_NUM AND ORG_RLB.PROGRESS <> 'CL')))");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      ns.prepare("DELETE FROM RLB_CII WHERE EXISTS (SELECT 1 FROM RLB WHERE RLB.SHOP_ID = RLB_CII.SHOP_ID AND RLB.RLB_NUM = RLB_CII.RLB_NUM AND RLB.SHOP_ID = :UNIT_ID AND RLB.DOC_DATE <= :DOC_DATE AND RLB.SYN_SN <= :SYN_SN AND (RLB.RLB_KIND <> 'B' OR RLB.PROGRESS = 'CL' OR RLB.REVERSED = 'T') AND (RLB.BK_RLB_NUM IS NULL OR NOT EXISTS (SELECT 1 FROM RLB ORG_RLB WHERE RLB.SHOP_ID = ORG_RLB.SHOP_ID AND RLB.BK_RLB_NUM = ORG_RLB.RLB_NUM AND ORG_RLB.PROGRESS <> 'CL')))");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      ns.prepare("DELETE FROM RLB_TPP WHERE EXISTS (SELECT 1 FROM RLB WHERE RLB.SHOP_ID = RLB_TPP.SHOP_ID AND RLB.RLB_NUM = RLB_TPP.RLB_NUM AND RLB.SHOP_ID = :UNIT_ID AND RLB.DOC_DATE <= :DOC_DATE AND RLB.SYN_SN <= :SYN_SN AND (RLB.RLB_KIND <> 'B' OR RLB.PROGRESS = 'CL' OR RLB.REVERSED = 'T') AND (RLB.BK_RLB_NUM IS NULL OR NOT EXISTS (SELECT 1 FROM RLB ORG_RLB WHERE RLB.SHOP_ID = ORG_RLB.SHOP_ID AND RLB.BK_RLB_NUM = ORG_RLB.RLB_NUM AND ORG_RLB.PROGRESS <> 'CL')))");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      // The header delete comes last with the same test. Its NOT EXISTS subquery reads RLB itself
      // under the alias ORG_RLB.
      ns.prepare("DELETE FROM RLB WHERE SHOP_ID = :UNIT_ID AND DOC_DATE <= :DOC_DATE AND SYN_SN <= :SYN_SN AND (RLB_KIND <> 'B' OR PROGRESS = 'CL' OR REVERSED = 'T') AND (BK_RLB_NUM IS NULL OR NOT EXISTS (SELECT 1 FROM RLB ORG_RLB WHERE RLB.SHOP_ID = ORG_RLB.SHOP_ID AND RLB.BK_RLB_NUM = ORG_RLB.RLB_NUM AND ORG_RLB.PROGRESS <> 'CL'))");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();
    }else if (XmlName.equals("SHOP_CASH_VOUCHER")) { //店铺收银凭证
      // SCV_PAY is deleted through EXISTS on SCV, before the SCV header.
      ns.prepare("DELETE FROM SCV_PAY WHERE EXISTS (SELECT 1 FROM SCV WHERE SCV.SHOP_ID = SCV_PAY.SHOP_ID AND SCV.SCV_NUM = SCV_PAY.SCV_NUM AND SCV.SHOP_ID = :UNIT_ID AND SCV.DOC_DATE <= :DOC_DATE AND SCV.SYN_SN <= :SYN_SN)");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      ns.prepare("DELETE FROM SCV WHERE SHOP_ID = :UNIT_ID AND DOC_DATE <= :DOC_DATE AND SYN_SN <= :SYN_SN");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();
    } else if (XmlName.equals("GIFT_COUPON_BILL")) { //礼券兑现单
      // GCB_DTL is deleted through EXISTS on GCB, before the GCB header.
      ns.prepare("DELETE FROM GCB_DTL WHERE EXISTS (SELECT 1 FROM GCB WHERE GCB.SHOP_ID = GCB_DTL.SHOP_ID AND GCB.GCB_NUM = GCB_DTL.GCB_NUM AND GCB.SHOP_ID = :UNIT_ID AND GCB.DOC_DATE <= :DOC_DATE AND GCB.SYN_SN <= :SYN_SN)");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      ns.prepare("DELETE FROM GCB WHERE SHOP_ID = :UNIT_ID AND DOC_DATE <= :DOC_DATE AND SYN_SN <= :SYN_SN");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();
    } else if (XmlName.equals("SHOP_WEATHER")) { //天气狀況清單
      // SHOP_WTHR and SHOP_CF have no DOC_DATE column test. REG_DATE is compared against the
      // head's DOC_DATE instead.
      ns.prepare("DELETE FROM SHOP_WTHR WHERE SHOP_ID = :UNIT_ID AND REG_DATE <= :DOC_DATE AND SYN_SN <= :SYN_SN");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();
    } else if (XmlName.equals("SHOP_CUSTOMER_FLOW")) { //客流登錄單
      ns.prepare("DELETE FROM SHOP_CF WHERE SHOP_ID = :UNIT_ID AND REG_DATE <= :DOC_DATE AND SYN_SN <= :SYN_SN");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();
    } else if (XmlName.equals("MARKET_FEEDBACK_NOTE")) { //市場部門反饋單
      // MKF is a single table, so one delete covers it.
      ns.prepare("DELETE FROM MKF WHERE SHOP_ID = :UNIT_ID AND DOC_DATE <= :DOC_DATE AND SYN_SN <= :SYN_SN");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();
    } else if (XmlName.equals("COMPETITOR_INFORMATION_NOTE")) { //競爭對手情報通報單
      // CSG_DTL goes before CSG for the same EXISTS reason as the other detail tables.
      ns.prepare("DELETE FROM CSG_DTL WHERE EXISTS (SELECT 1 FROM CSG WHERE CSG.SHOP_ID = CSG_DTL.SHOP_ID AND CSG.CSG_NUM = CSG_DTL.CSG_NUM AND CSG.SHOP_ID = :UNIT_ID AND CSG.DOC_DATE <= :DOC_DATE AND CSG.SYN_SN <= :SYN_SN)");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      ns.prepare("DELETE FROM CSG WHERE SHOP_ID = :UNIT_ID AND DOC_DATE <= :DOC_DATE AND SYN_SN <= :SYN_SN");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();
    } else if (XmlName.equals("CASHIER_DR_BILL")) { //出納單
      // CDR_DTL goes before CDR for the same EXISTS reason.
      ns.prepare("DELETE FROM CDR_DTL WHERE EXISTS (SELECT 1 FROM CDR WHERE CDR.SHOP_ID = CDR_DTL.SHOP_ID AND CDR.CDR_NUM = CDR_DTL.CDR_NUM AND CDR.SHOP_ID = :UNIT_ID AND CDR.DOC_DATE <= :DOC_DATE AND CDR.SYN_SN <= :SYN_SN)");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      ns.prepare("DELETE FROM CDR WHERE SHOP_ID = :UNIT_ID AND DOC_DATE <= :DOC_DATE AND SYN_SN <= :SYN_SN");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();
    }
    ns.close();
  }

  /**
   * Returns the distinct SUBSYS_IDs whose offline units are owned by the domain's unit, together
   * with those where the domain's unit is itself an offline unit. UNION drops duplicates between
   * the two halves, and no match returns an empty array.
   */
  public String[] getDomainMap(BigDecimal domainId) throws Exception {
    String sql =
          // 总部在一个单元内登记，并且单元挂在一个子系统中
          "SELECT DISTINCT C.SUBSYS_ID FROM ((SYS_DOMAIN A " +
          "INNER JOIN SYS_UNIT_OWNER B ON (A.UNIT_ID = B.OWNER_ID)) " +
          "INNER JOIN SYS_OFFLINE_UNIT C ON (B.UNIT_ID = C.UNIT_ID)) " +
          "WHERE A.UNIT_ID = :UNIT_ID_1 " +
          "UNION " +
          // 总部在一个单元内登记，并且直接挂在一个子系统中
          "SELECT B.SUBSYS_ID FROM SYS_DOMAIN A " +
          "INNER JOIN SYS_OFFLINE_UNIT B ON (A.UNIT_ID = B.UNIT_ID) " +
          "WHERE A.UNIT_ID = :UNIT_ID_2";
    NamedStatement ns = new NamedStatement(TxUnit.getConnection());
    ns.prepare(sql);
    // Each occurrence of the id has its own placeholder name, and both are bound to domainId.
    ns.setBigDecimal("UNIT_ID_1", domainId);
    ns.setBigDecimal("UNIT_ID_2", domainId);
    // The rows are loaded into a RecordSet before the statement is closed, then copied into a
    // String array in result order.
    RecordSet rs = new TransientRecordSet();
    RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
    ns.close();
    String[] result = new String[rs.recordCount()];
    for (int i = 0; i < rs.recordCount(); i++) {
      result[i] = rs.getRecord(i).getField("SUBSYS_ID").getString();
    }
    return result;
  }

  /**
   * Finds subsystems through either of two paths. In the first, a unit of the user's owner is an
   * offline unit and lists the user in SHOP_EMP. In the second, the owner itself is registered as
   * an offline unit.
   */
  public String[] getUserMap(BigDecimal userId, BigDecimal ownerId) throws Exception {
    String sql =
          // 用户是其业主下某一个单元的员工，并且该单元登记在子系统中
          "SELECT DISTINCT C.SUBSYS_ID FROM ((SYS_USER A " +
          "INNER JOIN SYS_UNIT_OWNER B ON (A.OWNER_ID = B.OWNER_ID)) " +
          "INNER JOIN SYS_OFFLINE_UNIT C ON (B.UNIT_ID = C.UNIT_ID)) " +
          "INNER JOIN SHOP_EMP D ON (C.UNIT_ID = D.SHOP_ID) " +
          "WHERE A.USER_ID = D.EMPL_ID AND A.USER_ID = :USER_ID_1 " +
          "AND A.OWNER_ID = :OWNER_ID_1 " +
          "UNION " +
          // 用户所属的业主直接登记在子系统中
          "SELECT B.SUBSYS_ID FROM SYS_USER A " +
          "INNER JOIN SYS_OFFLINE_UNIT B ON (A.OWNER_ID = B.UNIT_ID) " +
          "WHERE A.USER_ID = :USER_ID_2 AND A.OWNER_ID = :OWNER_ID_2";
    NamedStatement ns = new NamedStatement(TxUnit.getConnection());
    ns.prepare(sql);
    // All four placeholders are bound, two for the user id and two for the owner id, one pair for
    // each half of the UNION.
    ns.setBigDecimal("USER_ID_1", userId);
    ns.setBigDecimal("OWNER_ID_1", ownerId);
    ns.setBigDecimal("USER_ID_2", userId);
    ns.setBigDecimal("OWNER_ID_2", ownerId);
    RecordSet rs = new TransientRecordSet();
    RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
    ns.close();
    String[] result = new String[rs.recordCount()];
    for (int i = 0; i < rs.recordCount(); i++) {
      result[i] = rs.getRecord(i).getField("SUBSYS_ID").getString();
    }
    return result;
  }

  /**
   * Collects subsystems through three paths: the unit registered itself, its PARN_SHOP_ID shop
   * registered, or a unit it owns registered. UNION merges the three without duplicates.
   */
  public String[] getUnitMap(BigDecimal unitId) throws Exception {
    String sql =
          // 自己登记在子系统中
          "SELECT DISTINCT B.SUBSYS_ID FROM SYS_UNIT A " +
          "INNER JOIN SYS_OFFLINE_UNIT B ON (A.UNIT_ID = B.UNIT_ID) " +
          "WHERE A.UNIT_ID = :UNIT_ID_1 " +
          "UNION " +
          // 自己是核算部门，其挂在父核算部门登记的子系统中
          "SELECT DISTINCT C.SUBSYS_ID FROM (SYS_UNIT A " +
          "INNER JOIN SHOP B ON (A.UNIT_ID = B.SHOP_ID)) " +
          "INNER JOIN SYS_OFFLINE_UNIT C ON (B.PARN_SHOP_ID = C.UNIT_ID) " +
          "WHERE A.UNIT_ID = :UNIT_ID_2 " +
          "UNION " +
          // 自己是业主，并且其下属的某一个单元登记在子系统中
          "SELECT DISTINCT C.SUBSYS_ID FROM (SYS_UNIT A " +
          "INNER JOIN SYS_UNIT_OWNER B ON (A.UNIT_ID = B.OWNER_ID)) " +
          "INNER JOIN SYS_OFFLINE_UNIT C ON (B.UNIT_ID = C.UNIT_ID) " +
          "WHERE A.UNIT_ID = :UNIT_ID_3";
    NamedStatement ns = new NamedStatement(TxUnit.getConnection());
    ns.prepare(sql);
    // The same unitId is bound three times, once for each half of the UNION.
    ns.setBigDecimal("UNIT_ID_1", unitId);
    ns.setBigDecimal("UNIT_ID_2", unitId);
    ns.setBigDecimal("UNIT_ID_3", unitId);
    RecordSet rs = new TransientRecordSet();
    RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
    ns.close();
    String[] result = new String[rs.recordCount()];
    for (int i = 0; i < rs.recordCount(); i++) {
      result[i] = rs.getRecord(i).getField("SUBSYS_ID").getString();
    }
    return result;
  }

  /**
   * Finds subsystems where a shop that lists the person in SHOP_EMP is an offline unit, or where
   * that shop's PARN_SHOP_ID is. Neither half uses DISTINCT, but UNION still removes duplicate
   * rows.
   */
  public String[] getPersonnelMap(BigDecimal personnelId) throws Exception {
    String sql =
          // 自己属于一个核算部门，并且该核算部门登记在子系统中
          "SELECT C.SUBSYS_ID FROM (SYS_PRSNL A " +
          "INNER JOIN SHOP_EMP B ON (A.PRSNL_ID = B.EMPL_ID)) " +
          "INNER JOIN SYS_OFFLINE_UNIT C ON (B.SHOP_ID = C.UNIT_ID) " +
          "WHERE A.PRSNL_ID = :PRSNL_ID_1 " +
          "UNION " +
          // 自己属于一个核算部门，并且该核算部门的父核算部门登记在子系统中
          "SELECT D.SUBSYS_ID FROM ((SYS_PRSNL A " +
          "INNER JOIN SHOP_EMP B ON (A.PRSNL_ID = B.EMPL_ID)) " +
          "INNER JOIN SHOP C ON (B.SHOP_ID = C.SHOP_ID)) " +
          "INNER JOIN SYS_OFFLINE_UNIT D ON (C.PARN_SHOP_ID = D.UNIT_ID) " +
          "WHERE A.PRSNL_ID = :PRSNL_ID_2";
    NamedStatement ns = new NamedStatement(TxUnit.getConnection());
    ns.prepare(sql);
    ns.setBigDecimal("PRSNL_ID_1", personnelId);
    ns.setBigDecimal("PRSNL_ID_2", personnelId);
    RecordSet rs = new TransientRecordSet();
    RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
    ns.close();
    // A person found by neither path gets a zero-length array, not null.
    String[] result = new String[rs.recordCount()];
    for (int i = 0; i < rs.recordCount(); i++) {
      result[i] = rs.getRecord(i).getField("SUBSYS_ID").getString();
    }
    return result;
  }

  /**
   * A machine maps through CASH_REG, where MACH_ID equals CASH_REG_ID, to its shop's subsystem
   * registration. With neither DISTINCT nor UNION, each joined row yields one array entry.
   */
  public String[] getMachineMap(String machId) throws Exception {
    String sql =
          // 自己是一个收银机，并且该收银机所属的核算单元登记在子系统中
          "SELECT C.SUBSYS_ID FROM (SYS_MACHINE A " +
          "INNER JOIN CASH_REG B ON (A.MACH_ID = B.CASH_REG_ID)) " +
          "INNER JOIN SYS_OFFLINE_UNIT C ON (B.SHOP_ID = C.UNIT_ID) " +
          "WHERE A.MACH_ID = :MACH_ID";
    NamedStatement ns = new NamedStatement(TxUnit.getConnection());
    ns.prepare(sql);
    ns.setString("MACH_ID", machId);
    RecordSet rs = new TransientRecordSet();
    RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
    ns.close();
    // The array has one slot per loaded row, so no match gives an empty array.
    String[] result = new String[rs.recordCount()];
    for (int i = 0; i < rs.recordCount(); i++) {
      result[i] = rs.getRecord(i).getField("SUBSYS_ID").getString();
    }
    return result;
  }
}
