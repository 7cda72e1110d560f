/*
 * Reads and writes goods receipt notes in the header table EXT_GRN and the line table EXT_GRN_DTL,
 * each exchanged as a two-slot array: header first, detail second. Reads run the two SELECT
 * constants either with a key WHERE or with an impossible one that yields only the column layout.
 * add, modify and remove each check a permission and save through one ResolveHelper whose table is
 * switched from header to detail, then run a WedgeManager hook. On any failure they write errMsg,
 * call TxUnit.setRollback and return false.
 */
package com.jalratro.crosslink.victor.api.in.waiter;

import com.jalratro.crosslink.victor.api.in.homeintf.ExtGrnHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Goods receipt notes pushed by outside systems (EXT_GRN, EXT_GRN_DTL), keyed by
 * {WAREH_CODE, GRN_NUM}: the mirror of ExtGdnWaiter with the delivering unit and warehouse in
 * place of the receiving ones. Numbers come from the series LACHA_GRN_NUM.
 */
public class ExtGrnWaiter implements ExtGrnHome {

  /**
   * Header query: each unit code on EXT_GRN is joined to its own SYS_UNIT alias, B to G, to add an
   * id and a name column. Because these are outer joins, a code with no matching unit still
   * returns the header, with that id and name null. This select list sets the header record set's
   * columns.
   */
  private static final String SQL_SELECT =
    " SELECT  A.EXT_SYS_ID, B.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.GRN_NUM, A.DOC_DATE, "
    +
    " C.UNIT_ID AS WAREH_ID, A.WAREH_CODE, C.UNIT_NAME AS WAREH_NAME, "
    + " A.SRC_DOC_TYPE, D.UNIT_ID AS SRC_DOC_UNIT_ID, A.SRC_DOC_UNIT_CODE, D.UNIT_NAME AS SRC_DOC_UNIT_NAME, "
    +
    " A.SRC_DOC_NUM, E.UNIT_ID AS DELIV_UNIT_ID, A.DELIV_UNIT_CODE, E.UNIT_NAME AS DELIV_UNIT_NAME, "
    +
    " F.UNIT_ID AS DELIV_WAREH_ID, A.DELIV_WAREH_CODE, F.UNIT_NAME AS DELIV_WAREH_NAME, A.BUSI_TYPE, A.TTL_QTY, A.TTL_BOX, A.ABOLISHED, "
    +
    " A.ORG_STB_NUM, A.OP_TIME, G.UNIT_ID AS FWDR_ID, A.FWDR_CODE, G.UNIT_NAME AS FWDR_NAME, A.TRK_NUM, "
    +
    " A.REMARKS, A.EXT_ATTR_1, A.EXT_ATTR_2, A.EXT_ATTR_3, A.EXT_ATTR_4, A.EXT_ATTR_5, A.EXT_ATTR_6, A.EXT_ATTR_7, A.EXT_ATTR_8 "
    +
    " FROM ((((((EXT_GRN A  "
    +
    " LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_CODE = B.UNIT_CODE )) "
    +
    " LEFT OUTER JOIN SYS_UNIT C ON (A.WAREH_CODE = C.UNIT_CODE )) "
    +
    " LEFT OUTER JOIN SYS_UNIT D ON (A.SRC_DOC_UNIT_CODE = D.UNIT_CODE )) "
    +
    " LEFT OUTER JOIN SYS_UNIT E ON (A.DELIV_UNIT_CODE = E.UNIT_CODE )) "
    + " LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_WAREH_CODE = F.UNIT_CODE ))"
    +
    " LEFT OUTER JOIN SYS_UNIT G ON (A.FWDR_CODE = G.UNIT_CODE ))";
  /**
   * Detail query: the product code is resolved through PRODUCT, then PROD_CLS by PROD_CLS_ID, and
   * an unknown code leaves every joined column null. The key columns are not selected; they are
   * only filtered on by the WHERE that callers append.
   */
  private static final String SQL_SELECT_DTL =
    " SELECT  C.PROD_CLS_CODE, B.PROD_ID, A.PROD_CODE, C.PROD_NAME, "
    +
    "B.COLOR_ID, B.SPEC_ID, C.SPEC_GRP_ID, "
    +
    " A.LINE_NUM, A.QTY, A.REMARKS "
    +
    " FROM ((EXT_GRN_DTL A "
    +
    " LEFT OUTER JOIN PRODUCT B ON (A.PROD_CODE = B.PROD_CODE)) "
    +
    " LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) ";

  /**
   * Fills each non-null slot with an empty record set shaped like the query results, by running
   * the query with WHERE 1 = 2. That matches no row but still yields the columns. A caller may
   * leave a slot null to skip it, while an array shorter than two fails and returns false with
   * errMsg set.
   */
  public boolean getStructure(VariantHolder<Object> data, VariantHolder<String> errMsg) {
    try {
      if (data.value == null) {
        data.value = new RecordSet[] {
            new TransientRecordSet(), // Header
            new TransientRecordSet() // detail
        };
      }

      RecordSet stbDs = ( (RecordSet[]) data.value)[0]; // Header
      RecordSet stbDtlDs = ( (RecordSet[]) data.value)[1]; // Detail
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      if (stbDs != null) {
        st.prepare(SQL_SELECT + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(st.executeQuery(), stbDs);
      }
      if (stbDtlDs != null) {
        st.prepare(SQL_SELECT_DTL + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(st.executeQuery(), stbDtlDs);
      }
      st.close();
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errMsg);
      return false;
    }
  }

  /**
   * key is an Object[] of {WAREH_CODE, GRN_NUM}, and data may be null to test only whether the
   * header exists. Returns true when a header row matches, and detail rows are loaded only then.
   * Unlike the other methods, a failure is rethrown as RemoteException and errMsg is left
   * untouched.
   */
  public boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws
      com.jalratro.econnect.session.RemoteException {
    try {
      if (data != null &&
          data.value == null) {
        data.value = new RecordSet[] {
            new TransientRecordSet(), // Header
            new TransientRecordSet() // detail
        };
      }

      RecordSet stbDs = null;
      RecordSet stbDtlDs = null;
      // Slots are taken only when the supplied array has them, so an array of length one loads
      // just the header.
      if (data != null &&
          ( (RecordSet[]) data.value).length > 0) {
        stbDs = ( (RecordSet[]) data.value)[0]; // Header
      }
      if (data != null &&
          ( (RecordSet[]) data.value).length > 1) {
        stbDtlDs = ( (RecordSet[]) data.value)[1]; // Detail
      }
      boolean found = false;
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      String warehCode = (String) ( (Object[]) key)[0];
      String grnNum = (String) ( (Object[]) key)[1];

      st.prepare(SQL_SELECT + " WHERE A.WAREH_CODE = :WAREH_CODE AND A.GRN_NUM = :GRN_NUM ");
      st.setString("WAREH_CODE", warehCode);
      st.setString("GRN_NUM", grnNum);
      ResultSet rs = st.executeQuery();
      if (stbDs != null) {
        RecordSetHelper.loadFromResultSet(rs, stbDs);
        found = stbDs.recordCount() > 0;
      } else {
        // With no header slot, the row is only probed with next(), and the result set is closed at
        // once.
        found = rs.next();
        rs.close();
      }

      // When no header matched, the detail slot is left as it was, and no detail query runs.
      if (found && stbDtlDs != null) {
        st.prepare(SQL_SELECT_DTL +
                   " WHERE A.WAREH_CODE = :WAREH_CODE AND A.GRN_NUM = :GRN_NUM ");
        st.setString("WAREH_CODE", warehCode);
        st.setString("GRN_NUM", grnNum);

        RecordSetHelper.loadFromResultSet(st.executeQuery(), stbDtlDs);
      }
      st.close();
      return found;
    }
    catch (Exception e) {
      throw new com.jalratro.econnect.session.RemoteException(ExceptionFormat.
          format(e));
    }
  }

  /**
   * Checks EXT_GRN_VIEW passing null where add, modify and remove pass a warehouse id.
   * ProvideHelper then builds the statement from SQL_SELECT, the filter, this map and the default
   * order.
   */
  public boolean list(Object filter, VariantHolder<Object> list, VariantHolder<String> errMsg) {
    try {
      // 检测用户权限
      SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
          SysUserPaHome.class);

      if (!sysUserPa.validate(null, "EXT_GRN_VIEW", null, errMsg)) {
        throw new Exception(errMsg.value);
      }

      // Maps each result column name to the qualified expression behind it. Several names come
      // from different SYS_UNIT aliases (WAREH_NAME is C.UNIT_NAME, DELIV_UNIT_NAME is
      // E.UNIT_NAME), so a bare name would be ambiguous. A column added to SQL_SELECT should get a
      // matching entry.
      HashMap<String, String> fieldMap = new HashMap<String, String> ();

      fieldMap.put("EXT_SYS_ID", "A.EXT_SYS_ID");
      fieldMap.put("UNIT_ID", "B.UNIT_ID");
      fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
      fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
      fieldMap.put("GRN_NUM", "A.GRN_NUM");
      fieldMap.put("DOC_DATE", "A.DOC_DATE");
      fieldMap.put("WAREH_ID", "C.UNIT_ID");
      fieldMap.put("WAREH_CODE", "A.WAREH_CODE");
      fieldMap.put("WAREH_NAME", "C.UNIT_NAME");
      fieldMap.put("SRC_DOC_TYPE", "A.SRC_DOC_TYPE");
      fieldMap.put("SRC_DOC_UNIT_ID", "D.UNIT_ID");
      fieldMap.put("SRC_DOC_UNIT_CODE", "A.SRC_DOC_UNIT_CODE");
      fieldMap.put("SRC_DOC_UNIT_NAME", "D.UNIT_NAME");
      fieldMap.put("SRC_DOC_NUM", "A.SRC_DOC_NUM");
      fieldMap.put("DELIV_UNIT_ID", "E.UNIT_ID");
      fieldMap.put("DELIV_UNIT_CODE", "A.DELIV_UNIT_CODE");
      fieldMap.put("DELIV_UNIT_NAME", "E.UNIT_NAME");
      fieldMap.put("DELIV_WAREH_ID", "F.UNIT_ID");
      fieldMap.put("DELIV_WAREH_CODE", "A.DELIV_WAREH_CODE");
      fieldMap.put("DELIV_WAREH_NAME", "F.UNIT_NAME");
      fieldMap.put("BUSI_TYPE", "A.BUSI_TYPE");
      fieldMap.put("TTL_QTY", "A.TTL_QTY");
      fieldMap.put("TTL_BOX", "A.TTL_BOX");
      fieldMap.put("ABOLISHED", "A.ABOLISHED");
      fieldMap.put("ORG_STB_NUM", "A.ORG_STB_NUM");
      fieldMap.put("OP_TIME", "A.OP_TIME");
      fieldMap.put("FWDR_ID", "G.UNIT_ID");
      fieldMap.put("FWDR_CODE", "A.FWDR_CODE");
      fieldMap.put("FWDR_NAME", "G.UNIT_NAME");
      fieldMap.put("TRK_NUM", "A.TRK_NUM");
      fieldMap.put("REMARKS", "A.REMARKS");
      fieldMap.put("EXT_ATTR_1", "A.EXT_ATTR_1");
      fieldMap.put("EXT_ATTR_2", "A.EXT_ATTR_2");
      fieldMap.put("EXT_ATTR_3", "A.EXT_ATTR_3");
      fieldMap.put("EXT_ATTR_4", "A.EXT_ATTR_4");
      fieldMap.put("EXT_ATTR_5", "A.EXT_ATTR_5");
      fieldMap.put("EXT_ATTR_6", "A.EXT_ATTR_6");
      fieldMap.put("EXT_ATTR_7", "A.EXT_ATTR_7");
      fieldMap.put("EXT_ATTR_8", "A.EXT_ATTR_8");

      // list.value must already hold a RecordSet, and the rows are loaded into it rather than into
      // a new one. Any other content fails the cast and returns false.
      RecordSet ds = (RecordSet) list.value;
      Connection db = TxUnit.getConnection();
      NamedStatement st = new NamedStatement(db);
      // 定义缺省排序顺序，如果加了其它排序顺序，请在defaultOrder的定义中加入相应的字段
      String defaultOrder = " A.WAREH_CODE, A.GRN_NUM ";
      ProvideHelper.composeSql(st, SQL_SELECT, "", "", "", defaultOrder, filter, fieldMap);
      RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
      st.close();
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errMsg);
      return false;
    }
  }

  /**
   * data is {header delta, detail delta}. The header must hold exactly one record in state 1;
   * anything else throws IllegalArgumentException, which is reported through errMsg. Only key's
   * second slot, a preset number, is read, and the warehouse code always comes from the record.
   */
  public boolean add(Object key, Object data, VariantHolder<Object> newKey,
                     VariantHolder<Object> dataBackfill, VariantHolder<String> errMsg) throws
      com.jalratro.econnect.session.RemoteException {
    try {
      DeltaRecordSet delta = ( (DeltaRecordSet[]) data)[0];
      DeltaRecordSet dtlDelta = ( (DeltaRecordSet[]) data)[1];
      if ( (delta.recordCount() != 1) ||
          (delta.getState(0) != 1)) {
        throw new IllegalArgumentException();
      }
      BigDecimal unitId = null;
      BigDecimal warehId = null;
      // UNIT_CODE resolves to the id that scopes the number series, and WAREH_CODE to the id the
      // permission is checked against. A null code leaves its id null.
      SysUnitHome sysUnitHome = WaiterFactory.getWaiter(
          SysUnitHome.class);
      String unitCode = delta.getNewRecord(0).getField("UNIT_CODE").
          getString();
      if (unitCode != null) {
        unitId = sysUnitHome.getId(unitCode);
      }
      String warehCode = delta.getNewRecord(0).getField("WAREH_CODE").
          getString();
      if (warehCode != null) {
        warehId = sysUnitHome.getId(warehCode);
      }

      // 检测用户权限
      SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      if (!sysUserPa.validate(null, "EXT_GRN_ADD", warehId, errMsg)) {
        throw new Exception(errMsg.value);
      }
      String docNum = null;

      // Without a preset number, one is drawn from the series for the unit, with count 1. A preset
      // number is used as given, and nothing here checks that it is free.
      if (key == null || ( (Object[]) key)[1] == null) {

        // ======生成单据号码
        SysRefNumberHome generator = WaiterFactory.
            getWaiter(SysRefNumberHome.class);
        docNum = (String) generator.fetch("LACHA_GRN_NUM", unitId, 1);
      }
      else {
        docNum = (String) ( (Object[]) key)[1];
      }

      // Pairs the record's warehouse code with the chosen number, in the {WAREH_CODE, GRN_NUM}
      // order that get and remove read.
      newKey.value = new Object[] {
          warehCode, docNum
      };

      // ======更新主表数据
      // 查询当前日期和时间
      SysInformationHome sysInformation = WaiterFactory.
          getWaiter(SysInformationHome.class);
      java.util.Date now = sysInformation.now();

      // The number is written into the record before saving, so the stored row and newKey agree.
      // DOC_DATE keeps a supplied value and otherwise becomes now. TTL_QTY and TTL_BOX are reset
      // to zero whatever the caller sent, and OP_TIME is always now.
      delta.getNewRecord(0).getField("GRN_NUM").setString(docNum);
      if ( (delta.getNewRecord(0).getField("DOC_DATE").isNull())) {
        delta.getNewRecord(0).getField("DOC_DATE").setDate(now);
      }
      delta.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
      delta.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
      delta.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

      ResolveHelper resolver = new ResolveHelper();
      resolver.db = TxUnit.getConnection();
      // The key map is set once as foreignKeyValues and stays on the resolver when its table is
      // switched to EXT_GRN_DTL. The detail save therefore runs with the same WAREH_CODE and
      // GRN_NUM.
      HashMap<String, Object> keyValues = new HashMap<String, Object> ();
      resolver.table = "EXT_GRN";
      resolver.option = 1;
      keyValues.clear();
      keyValues.put("WAREH_CODE",
                    delta.getNewRecord(0).getField("WAREH_CODE").getString());
      keyValues.put("GRN_NUM", docNum);
      resolver.foreignKeyValues = keyValues;
      resolver.save(delta);

      // ======更新明细数据
      if (dtlDelta.recordCount() > 0) {
        // Only when detail rows were sent does the aggregate of QTY into TTL_QTY run against
        // EXT_GRN and get copied into the header record. With no detail, TTL_QTY stays zero, and
        // TTL_BOX is never recomputed.
        resolver.table = "EXT_GRN_DTL";
        resolver.save(dtlDelta);
        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[] {
            new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY")
        };
        Object[] result = resolver.aggregate(aggregates, "EXT_GRN");
        // Always true in add, given the single-record check at the top.
        if (delta.recordCount() == 1) {
          delta.getNewRecord(0).getField("TTL_QTY").setNumber( ( (BigDecimal)
              result[0]));
        }
      }
      // 执行后处理
      WedgeManager.run(ExtGrnWaiter.class.getName() + ".add",
                       newKey.value);
      
      // 回送数据
      if (dataBackfill != null) {
        // Copies both deltas, now holding the number, dates and totals, into fresh sets for the
        // caller. This runs only after the hook, so an exception from the hook rolls back the
        // whole add first.
        DeltaRecordSet[] backfill = new DeltaRecordSet[] {
            new DeltaRecordSet(), // Header
            new DeltaRecordSet() // detail
        };

        RecordSetHelper.saveToDeltaRecordSet(delta, backfill[0]); // Header
        RecordSetHelper.saveToDeltaRecordSet(dtlDelta, backfill[1]); // Detail

        dataBackfill.value = backfill;
      }

      return true;
    }
    catch (Exception e) {
      // Every failure, a refused permission included, ends here. The transaction is marked for
      // rollback and false is returned instead of throwing.
      ExceptionFormat.format(e, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * The header delta may be empty, for a change to detail lines only, or hold one record in state
   * 2. The warehouse code comes from that record, else from key[0], and EXT_GRN_MODIFY is checked
   * against that code's id.
   */
  public boolean modify(Object key, Object data, VariantHolder<Object> newKey,
                        VariantHolder<Object> dataBackfill, VariantHolder<String> errMsg) throws
      com.jalratro.econnect.session.RemoteException {
    try {
      DeltaRecordSet delta = ( (DeltaRecordSet[]) data)[0];
      DeltaRecordSet dtlDelta = ( (DeltaRecordSet[]) data)[1];
      if ( (delta.recordCount() > 1) ||
          (delta.recordCount() == 1 &&
           delta.getState(0) != 2)) {
        throw new IllegalArgumentException();
      }
      BigDecimal unitId = null;
      BigDecimal warehId = null;
      SysUnitHome sysUnitHome = WaiterFactory.getWaiter(
          SysUnitHome.class);
      String unitCode = delta.recordCount() == 1 ? delta.getNewRecord(0).getField("UNIT_CODE").
          getString() : null;
      if (unitCode != null) {
        unitId = sysUnitHome.getId(unitCode);
      }
      String warehCode = delta.recordCount() == 1 ? delta.getNewRecord(0).getField("WAREH_CODE").
          getString() : (String) ( (Object[]) key)[0];
      if (warehCode != null) {
        warehId = sysUnitHome.getId(warehCode);
      }

      // 检测用户权限
      SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      if (!sysUserPa.validate(null, "EXT_GRN_MODIFY", warehId, errMsg)) {
        throw new Exception(errMsg.value);
      }

      // 如果指定的新关键字与原关键字不同，改变关键字
      ResolveHelper resolver = new ResolveHelper();
      resolver.db = TxUnit.getConnection();

      // A null newKey keeps the old key. Otherwise, if either part differs, the key is changed
      // first on EXT_GRN alone, then again with EXT_GRN_DTL as child table. childTables is reset
      // so the saves below run without it. Both parts of key must be non-null, or the comparison
      // throws and modify returns false.
      if (newKey.value == null) {
        newKey.value = key;
      }
      else {
        String warehCode1 = (String) ( (Object[]) newKey.value)[0];
        String grnNum = (String) ( (Object[]) newKey.value)[1];
        if (! ( (String) ( (Object[]) key)[0]).equals(warehCode1) || ! ( (String)
            ( (Object[]) key)[1]).equals(grnNum)) { // 改变关键字
          resolver.table = "EXT_GRN";
          resolver.changeKey(key, newKey.value);
          resolver.childTables = new String[] {
              "EXT_GRN_DTL"};
          resolver.changeKey(key, newKey.value);
          resolver.childTables = null;
        }
      }

      // 判断当前单据是否允许修改
      warehCode = (String) ( (Object[]) newKey.value)[0];
      String grnNum = (String) ( (Object[]) newKey.value)[1];
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      // Writes ABOLISHED to itself, changing nothing, to confirm that exactly one header exists
      // under the possibly new key. Any other count refuses the change.
      st.prepare(
          "UPDATE EXT_GRN SET ABOLISHED = ABOLISHED WHERE WAREH_CODE = :WAREH_CODE AND GRN_NUM = :GRN_NUM ");
      st.setString("WAREH_CODE", warehCode);
      st.setString("GRN_NUM", grnNum);
      if (st.executeUpdate() != 1) { // 不允许修改
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel.getDefault().getCaption("EXT_GRN"), grnNum));
      }

      // 查询当前日期和时间
      SysInformationHome sysInformation = WaiterFactory.
          getWaiter(SysInformationHome.class);
      java.util.Date now = sysInformation.now();

      // A detail-only change sends no new OP_TIME.
      if (delta.recordCount() == 1) {
        delta.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
      }

      // ======更新主表数据
      resolver.table = "EXT_GRN";
      // foreignKeyValues carries the key as it stands after any change into both the header and
      // the detail save.
      resolver.option = 1;
      HashMap<String, Object> keyValues = new HashMap<String, Object> ();
      keyValues.put("WAREH_CODE", warehCode);
      keyValues.put("GRN_NUM", grnNum);
      resolver.foreignKeyValues = keyValues;
      resolver.save(delta);

      // ======更新明细数据
      if (dtlDelta.recordCount() > 0) {
        resolver.table = "EXT_GRN_DTL";
        resolver.save(dtlDelta);
        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[] {
            new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY")
        };
        Object[] result = resolver.aggregate(aggregates, "EXT_GRN");
        // Without a header record, the aggregate result is copied into no delta, so the backfill
        // carries no new total.
        if (delta.recordCount() == 1) {
          delta.getNewRecord(0).getField("TTL_QTY").setNumber( ( (BigDecimal)
              result[0]));
        }
      }

      // 执行后处理
      WedgeManager.run(ExtGrnWaiter.class.getName() + ".modify",
                       newKey.value);
      st.close();

      // 回送数据
      if (dataBackfill != null) {
        // Mirrors add: copies of both deltas taken after the stamping and totals above.
        DeltaRecordSet[] backfill = new DeltaRecordSet[] {
            new DeltaRecordSet(), // Header
            new DeltaRecordSet() // detail
        };

        RecordSetHelper.saveToDeltaRecordSet(delta, backfill[0]); // Header
        RecordSetHelper.saveToDeltaRecordSet(dtlDelta, backfill[1]); // Detail

        dataBackfill.value = backfill;
      }

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * key is {WAREH_CODE, GRN_NUM}. The existence test runs before the permission check, so a
   * missing note is reported as not deletable whatever the user's rights.
   */
  public boolean remove(Object key, VariantHolder<String> errMsg) throws
      com.jalratro.econnect.session.RemoteException {
    try {
      String warehCode = (String) ( (Object[]) key)[0];
      String grnNum = (String) ( (Object[]) key)[1];

      // 判断当前单据是否允许删除
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      // Same no-op update as in modify, here on GRN_NUM. Exactly one matching header lets the
      // delete go on.
      st.prepare(
          "UPDATE EXT_GRN SET GRN_NUM = GRN_NUM WHERE WAREH_CODE = :WAREH_CODE AND GRN_NUM = :GRN_NUM ");
      st.setString("WAREH_CODE", warehCode);
      st.setString("GRN_NUM", grnNum);
      if (st.executeUpdate() != 1) { // 不允许删除
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_DELETED"), DataModel.getDefault().getCaption("EXT_GRN"), grnNum));
      }

      // 检测用户权限
      SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      SysUnitHome sysUnitHome = WaiterFactory.getWaiter(
          SysUnitHome.class);
      if (!sysUserPa.validate(null, "EXT_GRN_DELETE", sysUnitHome.getId(warehCode), errMsg)) {
        throw new Exception(errMsg.value);
      }

      // 删除主表数据
      ResolveHelper resolver = new ResolveHelper();
      resolver.db = TxUnit.getConnection();
      resolver.table = "EXT_GRN";
      // removeByKey gets EXT_GRN_DTL as child table of EXT_GRN, the same pairing modify uses for
      // key changes. The hook then receives the removed key.
      resolver.childTables = new String[] {
          "EXT_GRN_DTL"};
      resolver.removeByKey(key);

      // 执行后处理
      WedgeManager.run(ExtGrnWaiter.class.getName() + ".remove", key);

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

}
