package com.jalratro.crosslink.logistics.receiving.waiter;

import com.jalratro.crosslink.logistics.receiving.homeintf.PutAwayNoteHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;

public class PutAwayNoteWaiter implements PutAwayNoteHome {

  private static final String panHeaderSql 
  = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.PAN_NUM, A.DOC_DATE, "
    +"A.GRN_NUM, A.ALLOC_STK_FORM,A.ACT_STK_FORM, A.TTL_ALLOC_QTY, A.TTL_ALLOC_BOX, "
    +"A.TTL_ACT_QTY, A.TTL_ACT_BOX, A.PUTTER_ID, C.PRSNL_NUM AS PUTTER_NUM, "
    +"D.FULL_NAME AS PUTTER_NAME, A.OPR_ID, E.PRSNL_NUM AS OPR_NUM, "
    +"F.FULL_NAME AS OPR_NAME, A.OP_TIME, A.PROGRESS, A.SUSPENDED, A.REMARKS " 
    +", G.LOC_ADOPTED, G.WAREH_ID, I.UNIT_NUM AS WAREH_NUM, J.UNIT_NAME AS WAREH_NAME, "
    +"W.UID_ADOPTED, W.PA_UID_REQD "  
    
    +"FROM ("
    +"(((((((((PAN A " 
    +"INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))"
    +"LEFT OUTER JOIN "
    +"SYS_PRSNL_OWNER C ON (A.PUTTER_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID)) "
    +"LEFT OUTER JOIN SYS_PRSNL D ON (A.PUTTER_ID = D.PRSNL_ID)) "
    +"LEFT OUTER JOIN "
    +"SYS_PRSNL_OWNER E ON (A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) "
    +"LEFT OUTER JOIN SYS_PRSNL F ON (A.OPR_ID = F.PRSNL_ID)) "
    +"LEFT OUTER JOIN STB G ON (A.UNIT_ID = G.UNIT_ID AND A.GRN_NUM = G.STB_NUM)) "
    +"LEFT OUTER JOIN WAREH W ON(G.WAREH_ID = W.WAREH_ID)) "
    +"LEFT OUTER JOIN SYS_UNIT_OWNER I ON (W.WAREH_ID = I.UNIT_ID AND W.OWNER_ID = I.OWNER_ID)) "
    +"LEFT OUTER JOIN SYS_UNIT J ON (G.WAREH_ID = J.UNIT_ID)) "
    +"LEFT OUTER JOIN GRN K ON (A.UNIT_ID = K.UNIT_ID AND A.GRN_NUM = K.GRN_NUM)) ";
  

  private static final String panDetailSql 
  = "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, " 
  + "C.PROD_CLS_CODE, C.PROD_NAME, C.UID_ADOPTED, C.SPEC_GRP_ID, C.QTY_DIGIT, "
  + "B.COLOR_ID, B.EDITION, B.SPEC_ID, "
  + "A.LINE_NUM, A.ROW_NUM, A.ALLOC_QTY, A.ACT_QTY, "
  + "A.REMARKS, D.WAREH_ID, A.LOC_ID, D.LOC_NUM, D.LOC_NAME FROM ("
  + "((PAN_DTL A " 
  + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
  + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))"
  +"LEFT OUTER JOIN WAREH_LOC D ON(A.LOC_ID = D.LOC_ID)) ";

  private static final String panBxiSql 
  = "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.UID_ADOPTED, " 
  + "B.QTY_DIGIT, A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID, "
  + "A.EGN_STR, A.LINE_NUM, "
  + "A.SAT_ID, E.SAT_NUM, A.UNIT_QTY, "
  + "G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, "
  + "A.ALLOC_BOX, A.ACT_BOX, "
  + "A.REMARKS, D.WAREH_ID, A.LOC_ID, D.LOC_NUM, D.LOC_NAME FROM ("
  + "(((PAN_BXI A " 
  + "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID))"
  +"LEFT OUTER JOIN WAREH_LOC D ON(A.LOC_ID = D.LOC_ID)) "
  +"LEFT OUTER JOIN SAT E ON (A.SAT_ID = E.SAT_ID)) "
  +" LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = "
  +"$IIF$($POS$(A.EGN_STR, '@') >= 1, "
  +"$STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), "
  +"NULL"
  +"))) ";
  
  private static final String panBoxSql
  ="SELECT A.BOX_CODE, A.LINE_NUM, A.ALLOC_BOX, A.ACT_BOX, "
  +"B.BXI_ENABLED, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, "
  +"A.LOC_ID, D.LOC_NUM AS LOC_NUM FROM "
  +"((PAN_BOX A LEFT OUTER JOIN BOX B ON (A.BOX_CODE= B.BOX_CODE))"
  +"LEFT OUTER JOIN WAREH_LOC D ON(A.LOC_ID = D.LOC_ID))";
  
  
/**
 * Each PAN_UID row pairs with every PAN_DTL row of the same note, and B.LOC_ID comes from that
 * pairing.
 */
private static final String PAN_UID_LOC_SQL = "SELECT A.PROD_UID, A.PROD_ID, A.LINE_NUM, B.LOC_ID FROM PAN_UID A LEFT OUTER JOIN PAN_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.PAN_NUM = B.PAN_NUM)";

/**
 * Reserves pending location entries for the allocated quantities of a put-away note. It does this
 * only when the note's warehouse uses locations. args must be an Object[] of {unit id, note
 * number}.
 */
private void registerLocations(Object args) throws Exception {
    BigDecimal unitId = (BigDecimal) ((Object[]) args)[0];
    String panNum = (String) ((Object[]) args)[1];
    NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
    stmt.prepare("SELECT A.ALLOC_STK_FORM, B.WAREH_ID, C.LOC_ADOPTED FROM "
        + "((PAN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM))"
        + "INNER JOIN WAREH C ON (B.WAREH_ID = C.WAREH_ID))"
        + "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM");
    stmt.setBigDecimal("UNIT_ID", unitId);
    stmt.setString("PAN_NUM", panNum);
    // The inner joins mean that a note without an STB or warehouse row returns no row at all.
    ResultSet rs = stmt.executeQuery();
    rs.next();
    boolean locAdopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));
    String allocStkForm = rs.getString("ALLOC_STK_FORM");
    BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
    rs.close();
    // Warehouses without location management need no pending registration, so nothing is done.
    if (locAdopted) {
        BoxedStockHome boxedStockHome = (BoxedStockHome) WaiterFactory.getWaiter(BoxedStockHome.class);
        AssortedStockHome assortedStockHome = (AssortedStockHome) WaiterFactory.getWaiter(AssortedStockHome.class);
        StockHome stockHome = (StockHome) WaiterFactory.getWaiter(StockHome.class);
        RecordSet rs_location = new RecordSet();
        VariantHolder msg = new VariantHolder();
        if (allocStkForm.equals(StockForm.ASSORTED_BOXED)
            || allocStkForm.equals(StockForm.BULK_BOXED)) {// boxed stock 
            stmt.prepare(
                "SELECT A.BOX_CODE, A.LOC_ID, B.BXI_ENABLED, A.ALLOC_BOX AS QTY "
                    + "FROM PAN_BOX A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE) "
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PAN_NUM", panNum);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs_location);
            // The false argument and the "EP"/"PAN" source keys are passed through unchanged.
            // deregisterLocations uses the same keys to find and remove these entries.
            if (!boxedStockHome.registerLocationPending(warehId,
                "EP", "PAN", unitId, panNum, rs_location, false, msg))
                throw new Exception((String)msg.value);
        }
        else if (allocStkForm.equals(StockForm.ASSORTED)) {// assorted stock
            stmt.prepare(
                "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, "
                    + "A.EGN_STR, A.SAT_ID, A.UNIT_QTY, $IIF$(SUM(A.ALLOC_BOX) IS NULL, "
                    + "0, SUM(A.ALLOC_BOX)) AS QTY, A.LOC_ID FROM "
                    + "PAN_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) "
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM "
                    + "GROUP BY A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, "
                    + "A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.LOC_ID");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PAN_NUM", panNum);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs_location);
            if(!assortedStockHome.registerLocationPending(warehId,
                "EP", "PAN", unitId, panNum, rs_location, false, msg))
                throw new Exception((String)msg.value);
        }
        else {// unboxed stock
            stmt.prepare(
                "SELECT A.PROD_ID, C.STK_ADOPTED, A.LOC_ID, "
                    + "$IIF$(SUM(A.ALLOC_QTY) IS NULL, 0, SUM(A.ALLOC_QTY)) AS QTY "
                    + " FROM ((PAN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
                    + "INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM "
                    + "GROUP BY A.PROD_ID, C.STK_ADOPTED, A.LOC_ID");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PAN_NUM", panNum);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs_location);
            if(!stockHome.registerLocationPending(warehId, "EP", "PAN", unitId, panNum, rs_location, false, msg))
                throw new Exception((String)msg.value);               
        }
    }      
}

/**
 * Removes the pending entries that registerLocations created for this note, using the same
 * warehouse and source keys. It is a no-op when the warehouse does not use locations.
 */
private void deregisterLocations(Object args) throws Exception {
    BigDecimal unitId = (BigDecimal) ((Object[]) args)[0];
    String panNum = (String) ((Object[]) args)[1];
    NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
    stmt.prepare("SELECT A.ALLOC_STK_FORM, B.WAREH_ID, C.LOC_ADOPTED FROM "
        + "((PAN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM))"
        + "INNER JOIN WAREH C ON (B.WAREH_ID = C.WAREH_ID))"
        + "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM");
    stmt.setBigDecimal("UNIT_ID", unitId);
    stmt.setString("PAN_NUM", panNum);
    ResultSet rs = stmt.executeQuery();
    rs.next();
    boolean locAdopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));
    String allocStkForm = rs.getString("ALLOC_STK_FORM");
    BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
    rs.close();
    if (locAdopted) {
        BoxedStockHome boxedStockHome = (BoxedStockHome) WaiterFactory.getWaiter(BoxedStockHome.class);
        AssortedStockHome assortedStockHome = (AssortedStockHome) WaiterFactory.getWaiter(AssortedStockHome.class);
        StockHome stockHome = (StockHome) WaiterFactory.getWaiter(StockHome.class);
        VariantHolder msg = new VariantHolder();
        // The same form dispatch as registration is used, so entries are removed from the service
        // that created them.
        if (allocStkForm.equals(StockForm.ASSORTED_BOXED)
            || allocStkForm.equals(StockForm.BULK_BOXED)) {// boxed stock. 
            if(!boxedStockHome.deregisterLocationPending(warehId,
                "EP", "PAN", unitId, panNum, msg))
                throw new Exception((String)msg.value);
        }
        else if (allocStkForm.equals(StockForm.ASSORTED)) {// assorted stock. 
            if(!assortedStockHome.deregisterLocationPending(warehId,
                "EP", "PAN", unitId, panNum, msg))
                throw new Exception((String)msg.value);
        }
        else {// unboxed stock.
            if(!stockHome.deregisterLocationPending(warehId, "EP", "PAN", unitId, panNum, msg))
                throw new Exception((String)msg.value);
        }
    }      
}

/**
 * Moves put-away stock from the receiving location to the locations on the note, or back again
 * when unpost is true. It uses the actual quantities (ACT_QTY, ACT_BOX), while registerLocations
 * reserves the allocated ones. args must be an Object[] of {unit id, note number}.
 */
private void moveLocations(Object args, boolean unpost) throws Exception {
    BigDecimal unitId = (BigDecimal) ((Object[]) args)[0];
    String panNum = (String) ((Object[]) args)[1];
    NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
    // Unlike the register and deregister queries, these joins are outer, so a note without a
    // matching STB or warehouse still returns a row. A null LOC_ADOPTED then leads to the branch
    // below being skipped.
    stmt.prepare("SELECT A.DOC_DATE, A.ALLOC_STK_FORM, B.WAREH_ID, C.LOC_ADOPTED, "
        + "B.LOC_ID FROM "
        + "((PAN A LEFT OUTER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM))"
        + "LEFT OUTER JOIN WAREH C ON (B.WAREH_ID = C.WAREH_ID))"
        + "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM");
    stmt.setBigDecimal("UNIT_ID", unitId);
    stmt.setString("PAN_NUM", panNum);
    ResultSet rs = stmt.executeQuery();
    rs.next();
    String allocStkForm = rs.getString("ALLOC_STK_FORM");
    boolean locAdopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));
    BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
    Date opTime = rs.getDate("DOC_DATE");
    // The STB location is the fixed end of every move. Each detail row's own LOC_ID is the other
    // end.
    BigDecimal fromLocId = rs.getBigDecimal("LOC_ID");
    rs.close();    
    if (locAdopted) {
        BoxedStockHome boxedStockHome = (BoxedStockHome) WaiterFactory.getWaiter(BoxedStockHome.class);
        AssortedStockHome assortedStockHome = (AssortedStockHome) WaiterFactory.getWaiter(AssortedStockHome.class);
        StockHome stockHome = (StockHome) WaiterFactory.getWaiter(StockHome.class);
        VariantHolder msg = new VariantHolder();
        String fld_loc;
        // Unposting swaps the two ends so that the stock returns to the STB location. For example,
        // with fromLocId 7 and a row LOC_ID 12, posting moves 7 to 12 and unposting moves 12 to 7.
        if (unpost) {
            // fromLocId is written into the SQL as a literal column value. A null id becomes the
            // text null, which reads as SQL NULL.
            fld_loc = " LOC_ID AS FROM_LOC_ID, " + fromLocId + " AS TO_LOC_ID ";
        }
        else {
            fld_loc = fromLocId + " AS FROM_LOC_ID, LOC_ID AS TO_LOC_ID ";
        }             
        RecordSet rs_location = new RecordSet();
        // Both boxed forms go to the boxed stock service. Any form other than these and ASSORTED
        // is handled as unboxed stock.
        if (allocStkForm.equals(StockForm.ASSORTED_BOXED)
            || allocStkForm.equals(StockForm.BULK_BOXED)) {// boxed stock            
            stmt.prepare("SELECT A.BOX_CODE, B.BXI_ENABLED, A.ACT_BOX AS QTY, "+fld_loc+
                    "FROM PAN_BOX A "+
                    "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE) "+
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PAN_NUM", panNum);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs_location);
            if(!boxedStockHome.moveLocation(warehId, "PAN", unitId, panNum, opTime, rs_location, msg))
                 throw new Exception((String)msg.value);
        }
        else if (allocStkForm.equals(StockForm.ASSORTED)) {// assorted stock
            // The grouping leaves out SAT_ID and UNIT_QTY, so MAX picks one value per group. Rows
            // that differ only in those columns are merged into one quantity.
            stmt.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, "+
                "A.EGN_STR, MAX(A.SAT_ID) AS SAT_ID, MAX(A.UNIT_QTY) AS UNIT_QTY, $IIF$(SUM(A.ACT_BOX) IS NULL, 0, SUM(A.ACT_BOX)) AS QTY, "+fld_loc+
                " FROM PAN_BXI A "+
                "INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID) "+
                "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM "+
                "GROUP BY A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, "+
                "A.EGN_STR, A.LOC_ID");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PAN_NUM", panNum);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs_location);
            if(!assortedStockHome.moveLocation(warehId, "PAN", unitId, panNum, opTime, rs_location, msg))
                throw new Exception((String)msg.value);
        }
        else {// unboxed stock
            stmt.prepare("SELECT A.PROD_ID, C.STK_ADOPTED ,$IIF$(SUM(A.ACT_QTY) IS NULL, 0, SUM(A.ACT_QTY)) AS QTY, "+fld_loc+" "+
                "FROM ((PAN_DTL A "+
                "INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) "+
                "INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) "+
                "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM "+
                "GROUP BY A.PROD_ID, C.STK_ADOPTED, A.LOC_ID");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PAN_NUM", panNum);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs_location);
            if(!stockHome.moveLocation(warehId, "PAN", unitId, panNum, opTime, rs_location, msg))
                throw new Exception((String)msg.value);          
        }             
    }        
}

  /**
   * Rebuilds drs as a plain copy of rs, with every record appended as a new row.
   */
  private void copyToDelta(RecordSet rs, DeltaRecordSet drs) {

    // Ensure final post of record set
    //---------------------------------
    rs.post();

    // Clear the delta record set
    //----------------------------
    drs.clear();
    // Tracing is switched off while the copy is built, and the previous setting is restored at the
    // end.
    boolean trace = drs.getTrace();
    drs.setTrace(false);
    drs.clear(rs.getFormat());

    // Insert all records
    //--------------------
    for (int i = 0; i < rs.recordCount(); i++) {

      // Set record line number
      //------------------------
      rs.getRecord(i).getField("LINE_NUM").setNumber(new BigDecimal(i));

      // Insert record
      //---------------
      Record rec = (Record) rs.getRecord(i).clone();
      // Applying updates on the clone makes its current values final before it is appended. The
      // record in rs keeps its own state.
      rec.applyUpdates();
      // The record id from rs is kept, so rows in drs can be matched back to rs.
      drs.append(rs.getRecordId(i), 1, rec, null);
    }

    drs.setTrace(trace);
  }
}
