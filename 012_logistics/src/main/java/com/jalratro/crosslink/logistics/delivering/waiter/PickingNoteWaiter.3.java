package com.jalratro.crosslink.logistics.delivering.waiter;
import com.jalratro.crosslink.logistics.delivering.homeintf.PickingNoteHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class PickingNoteWaiter implements PickingNoteHome {

  public boolean list(Object region, VariantHolder<Object> recordSetHolder,
                      VariantHolder<String> exceptionHolder) throws RemoteException {
    try {
      RecordSet rs = (RecordSet)recordSetHolder.value;

      // Maps result field names to the qualified column names of the query
      HashMap columnMap = new HashMap();
      columnMap.put("UNIT_ID", "A.UNIT_ID");
      columnMap.put("UNIT_CODE", "B.UNIT_CODE");
      columnMap.put("UNIT_NAME", "B.UNIT_NAME");
      columnMap.put("PKN_NUM", "A.PKN_NUM");
      columnMap.put("DOC_DATE", "A.DOC_DATE");
      columnMap.put("GDN_NUM", "A.GDN_NUM");
      columnMap.put("ALLOC_STK_FORM", "A.ALLOC_STK_FORM");
	  columnMap.put("ACT_STK_FORM", "A.ACT_STK_FORM");
      columnMap.put("TTL_ALLOC_QTY", "A.TTL_ALLOC_QTY");
      columnMap.put("TTL_ALLOC_BOX", "A.TTL_ALLOC_BOX");
      columnMap.put("TTL_ACT_QTY", "A.TTL_ACT_QTY");
      columnMap.put("TTL_ACT_BOX", "A.TTL_ACT_BOX");
      columnMap.put("PICKER_ID", "A.PICKER_ID");
      columnMap.put("PICKER_NUM", "C.PRSNL_NUM");
      columnMap.put("PICKER_NAME", "D.FULL_NAME");
      columnMap.put("OPR_ID", "A.OPR_ID");
      columnMap.put("OPR_NUM", "E.PRSNL_NUM");
      columnMap.put("OPR_NAME", "F.FULL_NAME");
      columnMap.put("OP_TIME", "A.OP_TIME");
      columnMap.put("PROGRESS", "A.PROGRESS");
      columnMap.put("SUSPENDED", "A.SUSPENDED");
      columnMap.put("REMARKS", "A.REMARKS");
      columnMap.put("LOC_ADOPTED", "G.LOC_ADOPTED");
      columnMap.put("WAREH_ID", "G.WAREH_ID");
      columnMap.put("AST_ADOPTED", "H.AST_ADOPTED");
      columnMap.put("BST_ADOPTED", "H.BST_ADOPTED");
      columnMap.put("WAREH_NUM", "I.UNIT_NUM");
      columnMap.put("WAREH_NAME", "J.UNIT_NAME");
      columnMap.put("UID_ADOPTED", "H.UID_ADOPTED");
      columnMap.put("PICK_UID_REQD", "H.PICK_UID_REQD");
      columnMap.put("DR_TYPE", "G.DR_TYPE");
      columnMap.put("PICK_REQD", "K.PICK_REQD");
      columnMap.put("CANCELLED", "G.CANCELLED");
      columnMap.put("GDN_PROGRESS", "K.PROGRESS");

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      StringBuffer whereClause = new StringBuffer();

      // The unit condition always comes first, so every later clause is joined with " AND ". The
      // :UNIT_ID parameter is bound further down from the session's OWNER_ID topic.
      whereClause.append("A.UNIT_ID = :UNIT_ID");

      // Restrict records based on the privilege assigned to the access
      // account
      VariantHolder allHolder = new VariantHolder();
      VariantHolder idsHolder = new VariantHolder();
      SysUserPaHome sysUserPaHome = (SysUserPaHome)
          WaiterFactory.getWaiter( SysUserPaHome.class );

      if (!sysUserPaHome.examine(null, "PICKING_NOTE_VIEW", allHolder,
                                 idsHolder, exceptionHolder)) {
        // A refused examination is turned into an exception so that it leaves through the common
        // catch. The caller gets false and the message in exceptionHolder.
        throw new Exception( (String)exceptionHolder.value);
      }

      // When the account does not have access to all records, only notes whose goods document's
      // warehouse is one of the permitted ids are returned. A note with no matching STB row has a
      // null G.WAREH_ID, so it falls outside any IN list.
      if (!( (Boolean)allHolder.value).booleanValue()) {
        BigDecimal[] ids = (BigDecimal[])idsHolder.value;

        if (whereClause.length() > 0) {
          whereClause.append(" AND ");
        }

        whereClause.append("(");
        whereClause.append("G.WAREH_ID");
        whereClause.append(" IN (");
        for (int i = 0; i < ids.length; i++) {
          if (i > 0) {
            whereClause.append(",");
          }
          whereClause.append(ids[i]);
        }
        whereClause.append("))");
      }


      VariantHolder dateHolder = new VariantHolder();

      // The account's starting date is optional. When it is null, no lower bound is placed on
      // DOC_DATE.
      if (!sysUserPaHome.getStartingDate(null, dateHolder, exceptionHolder)) {
        throw new Exception( (String)exceptionHolder.value);
      }
      if (dateHolder.value != null) {
        if (whereClause.length() > 0) {
          whereClause.append(" AND ");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // The date is passed as an eight-digit yyyyMMdd string and converted by the $STRTODATE$
        // macro. The conversion therefore works at whole-day precision.
        whereClause.append("(A.DOC_DATE >= $STRTODATE$('");
        whereClause.append(format.format( (Date)dateHolder.value));
        whereClause.append("'))");
      }

      BigDecimal unitId;

      unitId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");

	  // The column map translates result field names into qualified columns, so the region filter
	  // can refer to the joined tables. Results are ordered by PKN_NUM.
	  ProvideHelper.composeSql(ns,
                               "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.PKN_NUM, A.DOC_DATE, " +
                               "A.GDN_NUM, A.ALLOC_STK_FORM,A.ACT_STK_FORM, A.TTL_ALLOC_QTY, " +
                               "A.TTL_ALLOC_BOX, A.TTL_ACT_QTY, A.TTL_ACT_BOX, A.PICKER_ID, " +
                               "C.PRSNL_NUM AS PICKER_NUM, D.FULL_NAME AS PICKER_NAME, A.OPR_ID, " +
                               "E.PRSNL_NUM AS OPR_NUM, F.FULL_NAME AS OPR_NAME, A.OP_TIME, " +
                               "A.PROGRESS, A.SUSPENDED, A.REMARKS , G.LOC_ADOPTED, G.WAREH_ID, " +
                               "H.AST_ADOPTED, H.BST_ADOPTED,I.UNIT_NUM AS WAREH_NUM, J.UNIT_NAME AS WAREH_NAME, " +
                               "H.UID_ADOPTED, H.PICK_UID_REQD " +
                               "FROM ((((((((((PKN A " +
                               "INNER JOIN SYS_UNIT B " +
                               "ON (A.UNIT_ID = B.UNIT_ID))" +
                               "LEFT OUTER JOIN SYS_PRSNL_OWNER C " +
                               "ON (A.PICKER_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID)) " +
                               "LEFT OUTER JOIN SYS_PRSNL D " +
                               "ON (A.PICKER_ID = D.PRSNL_ID))" +
                               "LEFT OUTER JOIN SYS_PRSNL_OWNER E " +
                               "ON (A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) " +
                               "LEFT OUTER JOIN SYS_PRSNL F " +
                               "ON (A.OPR_ID = F.PRSNL_ID)) " +
                               "LEFT OUTER JOIN STB G " +
                               "ON (A.UNIT_ID = G.UNIT_ID AND A.GDN_NUM = G.STB_NUM))" +
                               "LEFT OUTER JOIN WAREH H " +
                               "ON (G.WAREH_ID = H.WAREH_ID)) " +
                               "LEFT OUTER JOIN SYS_UNIT_OWNER I " +
                               "ON (H.WAREH_ID = I.UNIT_ID AND H.OWNER_ID = I.OWNER_ID)) " +
                               "LEFT OUTER JOIN SYS_UNIT J " +
                               "ON (G.WAREH_ID = J.UNIT_ID)) " +
                               "LEFT OUTER JOIN GDN K " +
                               "ON (A.UNIT_ID = K.UNIT_ID AND A.GDN_NUM = K.GDN_NUM)) ",
                               whereClause.toString(), "", "",
                               "PKN_NUM", region, columnMap);

	  ns.setBigDecimal("UNIT_ID", unitId);

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
      ns.close();

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, exceptionHolder);
      return false;
    }

  }

  public boolean add(Object owner, Object recordSets,
                     VariantHolder<Object> keyHolder, VariantHolder<Object> recordSetsHolder,
                     VariantHolder<String> exceptionHolder) throws RemoteException {
    try {
      // The record sets are expected in a fixed order: master, detail, box info, boxes, and an
      // optional fifth UID set. Callers that send only four still work, because uid is then null.
      DeltaRecordSet main = ( (DeltaRecordSet[]) recordSets)[0];
      DeltaRecordSet dtl = ( (DeltaRecordSet[]) recordSets)[1];
      DeltaRecordSet bxi = ( (DeltaRecordSet[]) recordSets)[2];
      DeltaRecordSet box = ( (DeltaRecordSet[]) recordSets)[3];
      DeltaRecordSet uid = (( (DeltaRecordSet[]) recordSets).length >= 5 ) ?
                           ( (DeltaRecordSet[]) recordSets)[4] : null;

      // The master record set must hold exactly one new record
      if (main.recordCount() != 1 || main.getState(0) != 1) {
        throw new IllegalArgumentException();
      }

      BigDecimal unitId;
      String pknNum;

      unitId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");

      SysUserPaHome sysUserPaHome = (SysUserPaHome)
          WaiterFactory.getWaiter( SysUserPaHome.class );
      // Permission to add is checked against the warehouse of the new note, not only the action
      // name.
      if (!sysUserPaHome.validate(null, "PICKING_NOTE_ADD",
                                  main.getNewRecord(0).getField("WAREH_ID").
                                  getNumber(),
                                  exceptionHolder)) {
        throw new Exception( (String)exceptionHolder.value);
      }

      // A note number supplied in the second slot of owner is used as given. Otherwise the next
      // number is fetched from the PKN_NUM sequence of the owning unit.
      if (owner != null && ( (Object[]) owner)[1] != null) {
        pknNum = (String) ( (Object[]) owner)[1];
      }
      else {
        SysRefNumberHome sysRefNumberHome = (SysRefNumberHome)
            WaiterFactory.getWaiter(SysRefNumberHome.class);

        pknNum = (String) sysRefNumberHome.
            fetch("PKN_NUM", unitId, 1);
      }
      keyHolder.value = new Object[] {
          unitId, pknNum};

      // Provide OP_TIME
      Date sysDate = ( (SysInformationHome)
                      WaiterFactory.getWaiter(SysInformationHome.class)).now();

      // DOC_DATE keeps the client value when one is set and defaults to the server time when it is
      // null. OP_TIME is always the server time.
      if (main.getNewRecord(0).getField("DOC_DATE").isNull()) {
        main.getNewRecord(0).getField("DOC_DATE").setDate(sysDate);
      }

      // The totals are reset to zero before saving and are recalculated from the saved child rows
      // below. A note with no detail or box-info rows keeps zero totals.
      main.getNewRecord(0).getField("TTL_ALLOC_QTY").setNumber(new BigDecimal(
          0));
      main.getNewRecord(0).getField("TTL_ALLOC_BOX").setNumber(new BigDecimal(
          0));
      main.getNewRecord(0).getField("TTL_ACT_QTY").setNumber(new BigDecimal(0));
      main.getNewRecord(0).getField("TTL_ACT_BOX").setNumber(new BigDecimal(0));
      // The operator fields are always overwritten from the session, so client-supplied values are
      // ignored.
      main.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
          WaiterFactory.getSession().getContext().
          getTopic("USER_ID"));
      main.getNewRecord(0).getField("OPR_NUM").setString( (String)
          WaiterFactory.getSession().getContext().
          getTopic("USER_NUMBER"));
      main.getNewRecord(0).getField("OPR_NAME").setString( (String)
          WaiterFactory.getSession().getContext().
          getTopic("USER_NAME"));
      main.getNewRecord(0).getField("OP_TIME").setTimestamp(sysDate);
      // Every new note starts with progress "PG" and is not suspended.
      main.getNewRecord(0).getField("PROGRESS").setString("PG");
      main.getNewRecord(0).getField("SUSPENDED").setString("F");

      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "PKN";
      resolveHelper.option = 1;

      {
        // These key values are applied to every table saved through this helper, so the detail,
        // box and UID rows inherit the master's UNIT_ID and PKN_NUM.
        HashMap foreignKeyValues = new HashMap();
        foreignKeyValues.put("UNIT_ID", unitId);
        foreignKeyValues.put("PKN_NUM", pknNum);
        resolveHelper.foreignKeyValues = foreignKeyValues;
      }

      // The master must be saved first so that the child rows saved afterwards refer to an
      // existing note.
      resolveHelper.save(main);

      if (dtl.recordCount() > 0) {
        resolveHelper.table = "PKN_DTL";
        resolveHelper.save(dtl);

        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[] {
            new ResolveHelper.Aggregate(0,
                                        "ALLOC_QTY", "TTL_ALLOC_QTY"),
            new ResolveHelper.Aggregate(0,
                                               "ACT_QTY", "TTL_ACT_QTY")
        };

        // The sums of the detail quantities are written to the PKN totals. They are also copied
        // into the in-memory master so that the returned record set shows the same totals.
        Object[] aggregateValues = resolveHelper.aggregate(aggregates, "PKN");
        if(main.recordCount() == 1){
          main.getNewRecord(0).getField("TTL_ALLOC_QTY").setNumber( (BigDecimal) aggregateValues[0]);
          main.getNewRecord(0).getField("TTL_ACT_QTY").setNumber( (BigDecimal) aggregateValues[1]);
        }
      }

      if (bxi.recordCount() > 0) {
        resolveHelper.table = "PKN_BXI";
        // The listener applies only to the box-info save. It is cleared straight after, so the
        // PKN_BOX and PKN_UID saves run without it.
        resolveHelper.listener = ( (EigenStringHome) WaiterFactory.getWaiter(EigenStringHome.
            class)).getResolveListener();
        resolveHelper.save(bxi);
        resolveHelper.listener = null;

        ResolveHelper.Aggregate[] aggregates =
            new ResolveHelper.Aggregate[] {
            new ResolveHelper.Aggregate(0,
                                        "ALLOC_BOX", "TTL_ALLOC_BOX"),
                                        new ResolveHelper.Aggregate(0,
                                        "ACT_BOX", "TTL_ACT_BOX")};

        // The box totals are aggregated the same way, from the PKN_BOX info rows.
        Object[] aggregateValues = resolveHelper.aggregate(aggregates, "PKN");
        if(main.recordCount() == 1){
          main.getNewRecord(0).getField("TTL_ALLOC_BOX").setNumber( (BigDecimal) aggregateValues[0]);
          main.getNewRecord(0).getField("TTL_ACT_BOX").setNumber( (BigDecimal) aggregateValues[1]);
        }
      }
      if (box.recordCount() > 0) {
        resolveHelper.table = "PKN_BOX";
        resolveHelper.save(box);
      }

      // save UID record
      if (uid != null && uid.recordCount() > 0) {
        resolveHelper.table = "PKN_UID";
        resolveHelper.save(uid);
      }

      // This runs only after every child table has been written, because it works from the stored
      // note identified by the key.
      registerStockLocations(keyHolder.value);

      // Hand the saved record sets back to the caller
      if (recordSetsHolder != null ){
        // Five record sets are always returned. The fifth stays empty when no UID set was sent.
        DeltaRecordSet[] result = new DeltaRecordSet[]{
         new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};

        RecordSetHelper.saveToDeltaRecordSet( main, result[0] );
        RecordSetHelper.saveToDeltaRecordSet( dtl, result[1] );
        RecordSetHelper.saveToDeltaRecordSet( bxi, result[2] );
        RecordSetHelper.saveToDeltaRecordSet( box, result[3] );
        if( uid != null )
          RecordSetHelper.saveToDeltaRecordSet( uid, result[4] );
        recordSetsHolder.value = result;
      }

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, exceptionHolder);
      // Any failure, including a refused permission or a bad master record, marks the whole
      // transaction for rollback. Rows that were already saved are therefore not kept.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * The outer join keeps UID rows that have no detail line for the same product. LOC_ID is null
   * for those rows.
   */
  static private final String PICKING_NOTE_UID_LOCATION_QUERY =
      "SELECT A.PROD_UID, A.PROD_ID, A.LINE_NUM, B.LOC_ID " +
      "FROM PKN_UID A " +
      "LEFT OUTER JOIN PKN_DTL B " +
      "ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM " +
      "AND A.PROD_ID = B.PROD_ID)";

}
