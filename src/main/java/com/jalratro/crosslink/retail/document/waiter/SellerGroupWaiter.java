/*
 * Reads and writes seller groups. Each SHOP_SG row ties a seller group, stored as an
 * employee/personnel record, to a shop, and SHOP_SG_DTL holds its member employees with a weight.
 * getStructure and get fill a two-slot RecordSet array, header then members, from the two SQL
 * strings with a WHERE appended. add and modify take a two-slot DeltaRecordSet array and check
 * rights against the shop. They then update the employee record, and add also updates the shop's
 * employee list, under a temporarily granted passkey. After that they reject members that are
 * themselves seller groups, stamp operator and time, save header then members, and register a
 * download entry. remove undoes the shop and employee links in the same way and audits the
 * deletion.
 */
package com.jalratro.crosslink.retail.document.waiter;

import com.jalratro.crosslink.humanresource.document.homeintf.EmployeeHome;
import com.jalratro.crosslink.retail.document.homeintf.SellerGroupHome;
import com.jalratro.crosslink.retail.document.homeintf.ShopHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.document.homeintf.SysPersonnelOwnerHome;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SellerGroupWaiter
  implements SellerGroupHome
{
  /**
   * The inner subquery keeps only SHOP_SG rows whose shop has a SYS_UNIT_OWNER row for the shop's
   * own OWNER_ID, which supplies the shop number. The outer LEFT OUTER JOINs add the shop name,
   * the owner-scoped seller group number and name, and the operator code and name, so missing
   * personnel give nulls rather than dropping the row. Callers append conditions on alias A, the
   * subquery.
   */
  private static final String sellerGroupQuery =
      "SELECT A.SHOP_ID, A.UNIT_NUM AS SHOP_NUM, B.UNIT_NAME AS SHOP_NAME, "
      + "A.SG_ID, C.PRSNL_NUM AS SG_NUM, D.FULL_NAME AS SG_NAME, "
      + "A.OPR_ID, E.PRSNL_CODE AS OPR_CODE, E.FULL_NAME AS OPR_NAME, "
      + "A.UPD_TIME, A.REMARKS FROM((((("
      + "SELECT A.*, B.OWNER_ID, C.UNIT_NUM FROM ((SHOP_SG A INNER JOIN SHOP B ON (A.SHOP_ID = B.SHOP_ID)) INNER JOIN "
      + "SYS_UNIT_OWNER C ON (B.SHOP_ID = C.UNIT_ID AND B.OWNER_ID = C.OWNER_ID)) ) A LEFT OUTER JOIN "
      + "SYS_UNIT B ON (A.SHOP_ID = B.UNIT_ID)) LEFT OUTER JOIN "
      + "SYS_PRSNL_OWNER C ON (A.SG_ID = C.PRSNL_ID AND A.OWNER_ID = C.OWNER_ID)) LEFT OUTER JOIN "
      + "SYS_PRSNL D ON (A.SG_ID = D.PRSNL_ID)) LEFT OUTER JOIN "
      + "SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) ";
  /**
   * The shop's OWNER_ID is pulled in by an inner join so the member's employee number is looked up
   * for that owner. A.SHOP_ID and A.SG_ID in callers' conditions come from SHOP_SG_DTL through
   * A1.*.
   */
  private static final String sellerGroupMemberQuery =
      "SELECT A.EMPL_ID, B.PRSNL_NUM AS EMPL_NUM, C.FULL_NAME AS EMPL_NAME, A.WEIGHT FROM (("
      + "(SELECT A1.*, A2.OWNER_ID FROM (SHOP_SG_DTL A1 INNER JOIN SHOP A2 ON (A1.SHOP_ID = A2.SHOP_ID))) A LEFT OUTER JOIN "
      + "SYS_PRSNL_OWNER B ON (A.EMPL_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) LEFT OUTER JOIN "
      + "SYS_PRSNL C ON (A.EMPL_ID = C.PRSNL_ID)) ";
  /**
   * The bundle is named "Res" in this class's package and supplies the message used when a member
   * is itself a seller group.
   */
  private static final ResourceBundle messageBundle = ResourceBundle.
      getBundle(SellerGroupWaiter.class.getPackage().getName() + ".Res");

  /**
   * Gives the caller the column layout of both queries. A null holder value gets two new
   * TransientRecordSets. A caller-supplied array may hold null in a slot to skip that query.
   * Errors go into errorMessage with a false result instead of being thrown.
   */
  public boolean getStructure(VariantHolder<Object> recordSet_s,
                              VariantHolder<String> errorMessage) throws
      RemoteException {
    try {
      if (recordSet_s.value == null) {
        recordSet_s.value = new RecordSet[] {
            new TransientRecordSet(), new TransientRecordSet()};
      }
      RecordSet sgRecordSet = ((RecordSet[])recordSet_s.value)[0];
      RecordSet sgDtlRecordSet = ((RecordSet[])recordSet_s.value)[1];
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      String sql = null;
      if (sgRecordSet != null) {
        // "1 = 2" never matches, so only the result metadata loads, giving an empty record set
        // with the query's fields.
        sql = sellerGroupQuery + " WHERE 1 = 2";
        statement.prepare(sql);
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), sgRecordSet);
      }
      if (sgDtlRecordSet != null) {
        sql = sellerGroupMemberQuery + " WHERE 1 = 2";
        statement.prepare(sql);
        RecordSetHelper.loadFromResultSet(statement.executeQuery(),
            sgDtlRecordSet);
      }
      statement.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorMessage);
      return false;
    }
  }

  /**
   * key is Object[] {shopId, sgId}. A null recordSet_s turns this into a pure existence check.
   * Returns true only when the header row exists.
   */
  public boolean get(Object key, VariantHolder<Object> recordSet_s,
                     VariantHolder<String> errorMessage) throws
      RemoteException {
    try {
      BigDecimal shopId = (BigDecimal)((Object[])key)[0];
      BigDecimal sgId = (BigDecimal)((Object[])key)[1];
      if(recordSet_s != null) {
        if (recordSet_s.value == null) {
          recordSet_s.value = new RecordSet[] {
              new TransientRecordSet(), new TransientRecordSet()};
        }
      }
      // A null holder leaves both target sets null, so no rows are loaded anywhere.
      RecordSet sgRecordSet = (recordSet_s != null) ?
                              ((RecordSet[])recordSet_s.value)[0] : null;
      RecordSet sgDtlRecordSet = (recordSet_s != null) ?
                                 ((RecordSet[])recordSet_s.value)[1] : null;
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      String sql = sellerGroupQuery +
          " WHERE A.SHOP_ID = :SHOP_ID AND A.SG_ID = :SG_ID";
      statement.prepare(sql);
      statement.setBigDecimal("SHOP_ID", shopId);
      statement.setBigDecimal("SG_ID", sgId);
      ResultSet resultSet = statement.executeQuery();
      boolean recordFound = false;
      // Without a header set, resultSet.next() decides existence and the result is closed here,
      // since nothing else reads it.
      if (sgRecordSet != null) {
        RecordSetHelper.loadFromResultSet(resultSet, sgRecordSet);
        recordFound = sgRecordSet.recordCount() > 0;
      } else {
        recordFound = resultSet.next();
        resultSet.close();
      }
      if (recordFound) {
        // Members are only queried when the header was found and the caller supplied a member
        // slot.
        if (sgDtlRecordSet != null) {
          sql = sellerGroupMemberQuery +
              " WHERE A.SHOP_ID = :SHOP_ID AND A.SG_ID = :SG_ID ";
          statement.prepare(sql);
          statement.setBigDecimal("SHOP_ID", shopId);
          statement.setBigDecimal("SG_ID", sgId);
          RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                            sgDtlRecordSet);
        }
      }
      else {
        // For a missing row the message is built from the data model's MSG_UNKNOWN_OBJECT
        // sentence, the SHOP_SG caption and both IDs, and false is returned. Exceptions in this
        // method are rethrown as RemoteException rather than reported through errorMessage.
        errorMessage.value = MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_UNKNOWN_OBJECT"),
            DataModel.getDefault().getCaption("SHOP_SG"),
            shopId, sgId);
      }
      statement.close();
      return recordFound;
    }
    catch (Exception ex) {
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }

  /**
   * Loads the caller's single RecordSet, not an array, with rows of the session owner. param and
   * the field map are handed to ProvideHelper.composeSql.
   */
  public boolean list(Object param, VariantHolder<Object> recordSet_s,
                      VariantHolder<String> errorMessage) throws
      RemoteException {
    try {
      RecordSet recordSet = (RecordSet)recordSet_s.value;
      HashMap<String, String> fieldMap = new HashMap<String, String> ();
      //create field map
      fieldMap.put("SHOP_ID", "A.SHOP_ID");
      fieldMap.put("SHOP_NUM", "A.UNIT_NUM");
      fieldMap.put("SHOP_NAME", "B.UNIT_NAME");
      fieldMap.put("SG_ID", "A.SG_ID");
      fieldMap.put("SG_NUM", "C.PRSNL_NUM");
      fieldMap.put("SG_NAME", "D.FULL_NAME");
      fieldMap.put("OPR_ID", "A.OPR_ID");
      fieldMap.put("OPR_CODE", "E.PRSNL_CODE");
      fieldMap.put("OPR_NAME", "E.FULL_NAME");
      fieldMap.put("UPD_TIME", "A.UPD_TIME");
      fieldMap.put("REMARKS", "A.REMARKS");

      //owner id
      StringBuffer sb = new StringBuffer("A.OWNER_ID = :OWNER_ID");
      VariantHolder vh_ifMuteple = new VariantHolder();
      VariantHolder vh_filter = new VariantHolder();
      SysUserPaHome sh = WaiterFactory.getWaiter(SysUserPaHome.
          class);
      // examine on "SELLER_GROUP_VIEW" fills vh_ifMuteple and vh_filter. When the first holds
      // false, the second is the array of allowed shop IDs, written straight into an IN list.
      // Example: IDs 101 and 205 give "A.OWNER_ID = :OWNER_ID AND (A.SHOP_ID IN (101,205))".
      if (!sh.examine(null, "SELLER_GROUP_VIEW", vh_ifMuteple, vh_filter, errorMessage)) {
        throw new Exception(errorMessage.value);
      }
      if (!(Boolean)vh_ifMuteple.value) {
        BigDecimal[] shopIdList = (BigDecimal[])vh_filter.value;
        if (sb.length() > 0) {
          sb.append(" AND ");
        }
        sb.append("(A.SHOP_ID IN (");

        for (int i = 0; i < shopIdList.length; i++) {
          if (i > 0) {
            sb.append(",");
          }
          sb.append(shopIdList[i]);
        }
        sb.append("))");
      }
      BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      // The base query, the built condition, two empty strings, the key column list "SHOP_ID,
      // SG_ID", param and the field map are combined into the prepared statement.
      ProvideHelper.composeSql(statement,
                               sellerGroupQuery, sb.toString(),
                               "", "", "SHOP_ID, SG_ID", param, fieldMap);
      // Bound only now because the named parameter exists once composeSql has prepared the
      // statement text.
      statement.setBigDecimal("OWNER_ID", ownerId);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet);
      statement.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorMessage);
      return false;
    }
  }

  /**
   * changes is DeltaRecordSet[] {header, members}. key's second element becomes the employee key.
   * On success keyUpdate holds {shopId, new SG_ID}, and the SG_ID comes from the employee created
   * here.
   */
  public boolean add(Object key, Object changes, VariantHolder<Object> keyUpdate, VariantHolder<Object> changesReport,
              VariantHolder<String> errorMessage) throws
      RemoteException {
    try {
      DeltaRecordSet deltaRecordSet = ( (DeltaRecordSet[]) changes)[0];
      DeltaRecordSet deltaDtlRecordSet = ( (DeltaRecordSet[]) changes)[1];
      // Exactly one header row in state 1 is accepted. Anything else throws
      // IllegalArgumentException, which the catch turns into false with rollback.
      if (deltaRecordSet.recordCount() == 1 && deltaRecordSet.getState(0) ==
          1) {
      }
      else {
        throw new IllegalArgumentException();
      }
      BigDecimal shopId = deltaRecordSet.getNewRecord(0).getField("SHOP_ID").
          getNumber();
      SysUserPaHome sh = WaiterFactory.getWaiter(SysUserPaHome.
          class);
      // Rights for "SELLER_GROUP_ADD" are checked against the shop of the new header row. A
      // refusal's message is rethrown and so ends the add.
      if (!sh.validate(null, "SELLER_GROUP_ADD", shopId, errorMessage)) {
        throw new Exception(errorMessage.value);
      }
      EmployeeHome emplHome = WaiterFactory.getWaiter(EmployeeHome.class);
      VariantHolder vh_rs = new VariantHolder();
      RecordSet emplRecordSet = new RecordSet();
      // Ten slots with only slot 0 filled match the ten-slot delta array passed to emplHome.add
      // below. getStructure gives slot 0 the employee layout.
      RecordSet[] emplRecordSets = new RecordSet[10];
      emplRecordSets[0] = emplRecordSet;
      vh_rs.value = emplRecordSets;
      if (!emplHome.
          getStructure(vh_rs, errorMessage)) {
        throw new Exception(errorMessage.value);
      }
      emplRecordSet = ((RecordSet[]) vh_rs.value)[0];
      // One blank employee row gets SG_NUM as both EMPL_CODE and EMPL_NUM and SG_NAME as
      // EMPL_NAME, with statuses "A" and SHARED "T".
      emplRecordSet.append();
      HashMap<String, String> fieldMap = new HashMap<String, String>();
      fieldMap.put("EMPL_CODE", "SG_NUM");
      fieldMap.put("EMPL_NUM", "SG_NUM");
      fieldMap.put("EMPL_NAME", "SG_NAME");
      emplRecordSet.getRecord(0).copyFrom(deltaRecordSet.getNewRecord(0),
                                          fieldMap);
      emplRecordSet.getRecord(0).getField("EMPL_STATUS").setString("A");
      emplRecordSet.getRecord(0).getField("PRSNL_STATUS").setString("A");
      emplRecordSet.getRecord(0).getField("SHARED").setString("T");
      BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");
      // The employee is keyed by the incoming key's second element paired with the session owner.
      Object emplKey = new Object[] {
          ((Object[]) key)[1], ownerId};
      DeltaRecordSet delta = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(emplRecordSet, delta);
      VariantHolder vhEmplKeyUpdate = new VariantHolder();
      // Whether a passkey was already held is remembered so the finally block revokes only one
      // granted here, leaving a caller's passkey in place.
      boolean tmpFlag = sh.hasPasskey();
      try {
            sh.grantPasskey();
            if (!emplHome.
                add(emplKey,
                    new DeltaRecordSet[] {
                    delta, new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet()}, vhEmplKeyUpdate, null, errorMessage)) {
          throw new Exception(errorMessage.value);
        }
        // The first element of the key returned by the employee add becomes SG_ID. The foreign
        // keys for SHOP_SG and SHOP_SG_DTL are later read from this value.
        keyUpdate.value = new Object[] {
            shopId, ((Object[]) vhEmplKeyUpdate.value)[0]};
        // The shop is fetched into six record sets. Slot 1 is its employee list, and a posted row
        // carrying the new employee ID is appended to it.
        ShopHome shHome = WaiterFactory.getWaiter(ShopHome.class);
        VariantHolder vhShHolderRs = new VariantHolder();
        vhShHolderRs.value = new RecordSet[] {
            new RecordSet(), new RecordSet(), new RecordSet(),
            new RecordSet(), new RecordSet(), new RecordSet()};
        if (!shHome.
            get(shopId, vhShHolderRs, errorMessage)) {
          throw new Exception(errorMessage.value);
        }
        RecordSet shEmplRecordSet = ((RecordSet[]) vhShHolderRs.value)[1];
        Record emplRecord = shEmplRecordSet.append();
        emplRecord.getField("EMPL_ID").setNumber( (BigDecimal) ( (Object[])
            keyUpdate.value)[1]);
        emplRecord.post();
        // Slot 0 holds one state-2 row whose old and new records are identical clones of the shop
        // header, so the header passes through unchanged. Slot 1 carries the employee-list changes
        // and the other slots stay empty.
        DeltaRecordSet[] shHolderDeltaRs = {
            new DeltaRecordSet(((RecordSet[])vhShHolderRs.value)[0].getFormat()),
                new DeltaRecordSet(), new DeltaRecordSet(),
                new DeltaRecordSet(), new DeltaRecordSet(),
                new DeltaRecordSet(), new DeltaRecordSet()};
        Record newRecord = (Record)((RecordSet[]) vhShHolderRs.value)[0].getRecord(0).
            clone();
        shHolderDeltaRs[0].append(0, 2, newRecord, (Record)newRecord.clone());
        RecordSetHelper.saveToDeltaRecordSet(shEmplRecordSet, shHolderDeltaRs[1]);
        if (!shHome.modify(shopId, shHolderDeltaRs, new VariantHolder(), null,
            errorMessage)) {
          throw new Exception(errorMessage.value);
        }
      }
      finally {
        if (!tmpFlag) {
          sh.revokePasskey();
        }
      }


      // For every member row not in state 3, SHOP_SG is searched for a row whose SG_ID equals the
      // member's EMPL_ID. A hit throws with the member's EMPL_NUM in the message. This runs after
      // the employee and shop calls, so a rejection reaches the catch, which sets rollback.
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      if (deltaDtlRecordSet.recordCount() > 0) {
        String sql = "SELECT * FROM " + "SHOP_SG" + " WHERE SG_ID=:SG_ID";
        statement.prepare(sql);

        for (int i = 0; i < deltaDtlRecordSet.recordCount(); i++) {
          if (deltaDtlRecordSet.getState(i) != 3) {
            statement.setBigDecimal("SG_ID", deltaDtlRecordSet.getNewRecord(i).
                                    getField(
                "EMPL_ID").getNumber());
            if (statement.executeQuery().next()) {
              throw new RemoteException(MessageFormat.format(messageBundle.getString(
                  "MSG_SELLER_GROUP_MEMBER_CAN_NOT_BE_SELLER_GROUP"),
                  deltaDtlRecordSet.getNewRecord(i).getField("EMPL_NUM").
                  getString()));
            }
          }
        }
      }

      statement.close();

      // The time comes from SysInformationHome. With the session's USER_ID, USER_CODE and
      // USER_NAME it stamps the header row before saving.
      Date now = WaiterFactory.getWaiter(
          SysInformationHome.class).now();

      deltaRecordSet.getNewRecord(0).getField("OPR_ID").setNumber( (
          BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      deltaRecordSet.getNewRecord(0).getField("OPR_CODE").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
      deltaRecordSet.getNewRecord(0).getField("OPR_NAME").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      deltaRecordSet.getNewRecord(0).getField("UPD_TIME").setTimestamp(now);
      // The header is saved to SHOP_SG with SHOP_SG_DTL as child table. The same helper is then
      // pointed at SHOP_SG_DTL with no children for the member rows. foreignKeyValues from
      // keyUpdate supply SHOP_ID and SG_ID to both saves.
      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "SHOP_SG";
      resolveHelper.childTables = new String[] {
          "SHOP_SG_DTL"};
      resolveHelper.option = 1;
      HashMap<String, Object> params = new HashMap<String, Object> ();
      params.put("SHOP_ID", ( (Object[]) keyUpdate.value)[0]);
      params.put("SG_ID", ( (Object[]) keyUpdate.value)[1]);
      resolveHelper.foreignKeyValues = params;

      resolveHelper.save(deltaRecordSet);
      resolveHelper.table = "SHOP_SG_DTL";
      resolveHelper.childTables = null;
      resolveHelper.save(deltaDtlRecordSet);

      // Only when a holder is given, it receives copies of both deltas taken after saving,
      // including the stamped operator fields.
      if (changesReport != null) {
        changesReport.value = new DeltaRecordSet[] {
            new DeltaRecordSet(), new DeltaRecordSet()};
        RecordSetHelper.saveToDeltaRecordSet(deltaRecordSet,
                                             ( (DeltaRecordSet[]) changesReport.
                                              value)[0]);
        RecordSetHelper.saveToDeltaRecordSet(deltaDtlRecordSet,
                                             ( (DeltaRecordSet[]) changesReport.
                                              value)[1]);
      }
      // SG_NUM is registered as the personnel number for the shop's unit map with mode "O".
      String personnelNum = deltaRecordSet.getNewRecord(0).getField("SG_NUM").
          getString();

      SysDataExchangePlugInHome sh2 = WaiterFactory.getWaiter(SysDataExchangePlugInHome.
          class);
      SysDownloadControlHome sh3 = WaiterFactory.getWaiter(SysDownloadControlHome.
          class);
      sh3.register(sh2.getUnitMap(shopId), ownerId,
                   "SELLER_GROUP", personnelNum, personnelNum,
                   "O");

      return true;
    }
    catch (Exception ex) {
      // Any failure, including a bad delta or refused rights, is formatted into errorMessage. The
      // transaction unit is marked for rollback and false is returned.
      ExceptionFormat.format(ex, errorMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Same flow as add, but the single header row must be in state 2. The incoming key is returned
   * unchanged as keyUpdate.
   */
  public boolean modify(Object key, Object changes, VariantHolder<Object> keyUpdate,
      VariantHolder<Object> changesReport, VariantHolder<String> errorMessage) throws
      RemoteException {
    try {
      DeltaRecordSet deltaRecordSet = ( (DeltaRecordSet[]) changes)[0];
      DeltaRecordSet deltaDtlRecordSet = ( (DeltaRecordSet[]) changes)[1];
      if (deltaRecordSet.recordCount() == 1 && deltaRecordSet.getState(0) ==
          2) {
      }
      else {
        throw new IllegalArgumentException();
      }
      BigDecimal shopId = deltaRecordSet.getNewRecord(0).getField("SHOP_ID").
          getNumber();

      SysUserPaHome sh = WaiterFactory.getWaiter(SysUserPaHome.
          class);
      if (!sh.validate(null, "SELLER_GROUP_MODIFY", shopId, errorMessage)) {
        throw new Exception(errorMessage.value);
      }
      keyUpdate.value = key;
      BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");
      // The employee record is rewritten only when SG_NUM or SG_NAME differs between the old and
      // new header. Example: renaming "North" to "North A" triggers it, while a change to REMARKS
      // alone does not.
      if (!deltaRecordSet.getNewRecord(0).getField("SG_NUM").getString().equals(
          deltaRecordSet.getOldRecord(0).getField("SG_NUM").getString()) ||
          !deltaRecordSet.getNewRecord(0).getField("SG_NAME").getString().equals(
          deltaRecordSet.getOldRecord(0).getField("SG_NAME").getString())) {
        EmployeeHome emplHome = WaiterFactory.
            getWaiter(EmployeeHome.class);
            VariantHolder vh_emplRs = new VariantHolder();
        RecordSet emplRecordSet = new RecordSet();
        RecordSet[] emplRecordSets = new RecordSet[10];
        emplRecordSets[0] = emplRecordSet;
        vh_emplRs.value = emplRecordSets;
        // The existing employee is read by {key[1], owner} into a ten-slot array. The mapped
        // fields are copied onto its row and the whole set is saved as a delta for
        // emplHome.modify.
        Object emplKey = new Object[] {
            ( (Object[]) key)[1], ownerId};
        if (!emplHome.
            get(emplKey, vh_emplRs, errorMessage)) {
          throw new Exception(errorMessage.value);
        }
        emplRecordSet = ( (RecordSet[]) vh_emplRs.value)[0];
        HashMap<String, String> fieldMap = new HashMap<String, String> ();
        fieldMap.put("EMPL_CODE", "SG_NUM");
        fieldMap.put("EMPL_NUM", "SG_NUM");
        fieldMap.put("EMPL_NAME", "SG_NAME");
        emplRecordSet.getRecord(0).copyFrom(deltaRecordSet.getNewRecord(0), fieldMap);
        DeltaRecordSet delta = new DeltaRecordSet();
        RecordSetHelper.saveToDeltaRecordSet(emplRecordSet, delta);
        VariantHolder vh = new VariantHolder();
        // The passkey is granted around the employee change and revoked afterwards only if the
        // caller did not already hold one.
        boolean tmpFlag = sh.hasPasskey();
        try {
          sh.grantPasskey();
          if (!emplHome.
              modify(emplKey,
                     new DeltaRecordSet[] {
                     delta, new DeltaRecordSet(), new DeltaRecordSet(),
                     new DeltaRecordSet(), new DeltaRecordSet(),
                     new DeltaRecordSet(), new DeltaRecordSet(),
                     new DeltaRecordSet(), new DeltaRecordSet(),
                     new DeltaRecordSet()}, vh, null, errorMessage)) {
            throw new Exception(errorMessage.value);
          }
        }
        finally {
          if (!tmpFlag) {
            sh.revokePasskey();
          }
        }
      }

      // This is the same member check as in add: a member that already heads a seller group in
      // SHOP_SG is rejected.
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      if (deltaDtlRecordSet.recordCount() > 0) {
        String sql = "SELECT * FROM " + "SHOP_SG" + " WHERE SG_ID=:SG_ID";
        statement.prepare(sql);

        for (int i = 0; i < deltaDtlRecordSet.recordCount(); i++) {
          if (deltaDtlRecordSet.getState(i) != 3) {
            statement.setBigDecimal("SG_ID", deltaDtlRecordSet.getNewRecord(i).
                                    getField(
                "EMPL_ID").getNumber());
            if (statement.executeQuery().next()) {
              throw new RemoteException(MessageFormat.format(messageBundle.getString(
                  "MSG_SELLER_GROUP_MEMBER_CAN_NOT_BE_SELLER_GROUP"),
                  deltaDtlRecordSet.getNewRecord(i).getField("EMPL_NUM").
                  getString()));
            }
          }
        }
      }

      statement.close();

      Date now = WaiterFactory.getWaiter(
          SysInformationHome.class).now();

      deltaRecordSet.getNewRecord(0).getField("OPR_ID").setNumber( (
          BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      deltaRecordSet.getNewRecord(0).getField("OPR_CODE").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
      deltaRecordSet.getNewRecord(0).getField("OPR_NAME").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      deltaRecordSet.getNewRecord(0).getField("UPD_TIME").setTimestamp(now);
      // Since keyUpdate is the incoming key, the saved header and member rows keep the original
      // SHOP_ID and SG_ID.
      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "SHOP_SG";
      resolveHelper.childTables = new String[] {
          "SHOP_SG_DTL"};
      resolveHelper.option = 1;
      HashMap<String, Object> params = new HashMap<String, Object> ();
      params.put("SHOP_ID", ( (Object[]) keyUpdate.value)[0]);
      params.put("SG_ID", ( (Object[]) keyUpdate.value)[1]);
      resolveHelper.foreignKeyValues = params;

      resolveHelper.save(deltaRecordSet);
      resolveHelper.table = "SHOP_SG_DTL";
      resolveHelper.childTables = null;
      resolveHelper.save(deltaDtlRecordSet);

      if (changesReport != null) {
        changesReport.value = new DeltaRecordSet[] {
            new DeltaRecordSet(), new DeltaRecordSet()};
        RecordSetHelper.saveToDeltaRecordSet(deltaRecordSet,
                                             ( (DeltaRecordSet[]) changesReport.
                                              value)[0]);
        RecordSetHelper.saveToDeltaRecordSet(deltaDtlRecordSet,
                                             ( (DeltaRecordSet[]) changesReport.
                                              value)[1]);
      }
      String personnelNum = deltaRecordSet.getNewRecord(0).getField("SG_NUM").getString();

      SysDataExchangePlugInHome sh2 = WaiterFactory.getWaiter(SysDataExchangePlugInHome.
          class);
      SysDownloadControlHome sh3 = WaiterFactory.getWaiter(SysDownloadControlHome.
          class);
      sh3.register(sh2.getUnitMap(shopId), ownerId,
                   "SELLER_GROUP", personnelNum, personnelNum,
                   "O");

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * key is {shopId, sgId}. Deletes the header and member rows, removes the seller group from the
   * shop's employee list, deletes the employee record, registers a "D" download entry and audits
   * the deletion.
   */
  public boolean remove(Object key, VariantHolder<String> errorMessage) throws
      RemoteException {
    try {
      BigDecimal shopId = (BigDecimal)((Object[])key)[0];
      BigDecimal emplId = (BigDecimal)((Object[])key)[1];
      SysUserPaHome sh = WaiterFactory.getWaiter(SysUserPaHome.
          class);
      if (!sh.validate(null, "SELLER_GROUP_DELETE", shopId, errorMessage)) {
        throw new Exception(errorMessage.value);
      }
      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "SHOP_SG";
      resolveHelper.childTables = new String[] {"SHOP_SG_DTL"};
      // removeByKey on SHOP_SG with SHOP_SG_DTL as child table removes the seller group by the
      // caller's key.
      resolveHelper.removeByKey(key);
      ShopHome shHome= WaiterFactory.getWaiter(ShopHome.class);
      VariantHolder vhRs= new VariantHolder();
      vhRs.value= new RecordSet[]{
        new RecordSet(), new RecordSet(), new RecordSet(),
        new RecordSet(), new RecordSet(), new RecordSet()
      };
      if (!shHome.get(shopId, vhRs, errorMessage)) {
        throw new Exception(errorMessage.value);
      };
      // Only the first employee-list row whose EMPL_ID matches is deleted. compareTo ignores
      // scale, so 7 and 7.0 match. If none matches, the list is passed on unchanged.
      RecordSet deltaShopDtlRS= ((RecordSet[])vhRs.value)[1];
      for (int i= 0; i<deltaShopDtlRS.recordCount(); i++) {
        if (deltaShopDtlRS.getRecord(i).getField("EMPL_ID").getNumber().compareTo(emplId)==0) {
          deltaShopDtlRS.delete(i);
          break;
        };
      };
      DeltaRecordSet[] deltaRs= new DeltaRecordSet[]{
        new DeltaRecordSet(((RecordSet[])vhRs.value)[0].getFormat()),
              new DeltaRecordSet(), new DeltaRecordSet(),
              new DeltaRecordSet(), new DeltaRecordSet(),
              new DeltaRecordSet(), new DeltaRecordSet()
      };
      // As in add, the shop header goes through as an unchanged state-2 row so only the employee
      // list is modified.
      Record oldRecord= (Record)((RecordSet[])vhRs.value)[0].getRecord(0).clone();
      Record newRecord= (Record)oldRecord.clone();
      deltaRs[0].append(0,2,oldRecord,newRecord);
      RecordSetHelper.saveToDeltaRecordSet(deltaShopDtlRS,deltaRs[1]);

      VariantHolder vhDelete= new VariantHolder();
      boolean tmpFlag = sh.hasPasskey();
      try {
        // The shop update and the employee removal both run under the passkey, and a refusal from
        // either rolls back through the catch.
        sh.grantPasskey();
        if (!shHome.modify(shopId, deltaRs, vhDelete, null,
            errorMessage)) {
          throw new Exception(errorMessage.value);
        }
        if (!WaiterFactory.getWaiter(EmployeeHome.class).remove(
            new Object[] {
            ( (Object[]) key)[1], (
            BigDecimal) WaiterFactory.getSession().getContext().getTopic(
            "OWNER_ID")}
            , errorMessage)) {

          throw new Exception(errorMessage.value);
        }
      }
      finally {
        if (!tmpFlag) {
          sh.revokePasskey();
        }
      }

      BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");
      // The personnel number is looked up by seller group ID and owner. It serves as the download
      // entry's number and as part of the audit key.
      String personnelNum = WaiterFactory.getWaiter(
          SysPersonnelOwnerHome.class).
          getNumber( (BigDecimal) ( (Object[]) key)[1],
                    ownerId);
      SysDataExchangePlugInHome sh2 = WaiterFactory.getWaiter(SysDataExchangePlugInHome.
          class);
      SysDownloadControlHome sh3 = WaiterFactory.getWaiter(SysDownloadControlHome.
          class);
      sh3.register(sh2.getUnitMap(shopId), ownerId,
                   "SELLER_GROUP", personnelNum, personnelNum,
                   "D");
      String shopNum =
          WaiterFactory.getWaiter(SysUnitOwnerHome.class).
          getNumber(
          shopId,
          (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
              "OWNER_ID"));
      // The audit key uses the shop number and personnel number rather than the internal IDs.
      Object objectKey = new Object[] {
          shopNum, personnelNum};
      WaiterFactory.getWaiter(SysAuditHome.class).
          audit(null, "SELLER_GROUP_DELETE", objectKey);
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorMessage);
      // Failures mark the transaction unit for rollback and return false with the formatted
      // message.
      TxUnit.setRollback();
      return false;
    }
  }

}
