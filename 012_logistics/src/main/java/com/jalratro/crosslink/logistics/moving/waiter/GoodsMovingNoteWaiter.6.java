package com.jalratro.crosslink.logistics.moving.waiter;

import com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingNoteHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

public class GoodsMovingNoteWaiter implements GoodsMovingNoteHome
{
  final private static String GMN_WAREH_LOC_SELECT =
    "SELECT F.UNIT_ID, F.GMN_NUM, F.WAREH_ID, G.LOC_ID, G.LOC_NUM, G.LOC_NAME "
        + "FROM (GMN F LEFT OUTER JOIN WAREH_LOC G ON (F.WAREH_ID=G.WAREH_ID)) ";

  /**
   * arg$ is an Object[] holding the note's unit id (BigDecimal) at index 0 and the note number
   * (String) at index 1.
   */
  private void deregisterPendingLocations(Object arg$)
    throws Exception
  {
    BigDecimal UNIT_ID = (BigDecimal) ((Object[])arg$)[0];
    String GMN_NUM = (String) ((Object[])arg$)[1];
    NamedStatement statement = new NamedStatement(TxUnit.getConnection());

    // OWNER_ID is bound to the note's own UNIT_ID below. A row comes back only when that unit is
    // an owner of the note's warehouse, and WAREH_NUM is the number under that owner.
    statement.prepare("SELECT A.ALLOC_STK_FORM, A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, B.LOC_ADOPTED "
                      + "FROM ((GMN A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) "
                      + "INNER JOIN SYS_UNIT_OWNER C ON (B.WAREH_ID = C.UNIT_ID)) "
                      + "WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM AND C.OWNER_ID = :OWNER_ID");
    statement.setBigDecimal("UNIT_ID",UNIT_ID);
    statement.setString("GMN_NUM",GMN_NUM);
    statement.setBigDecimal("OWNER_ID",UNIT_ID);
    ResultSet resultSet = statement.executeQuery();
    resultSet.next();
    BigDecimal WAREH_ID = resultSet.getBigDecimal("WAREH_ID");
    String WAREH_NUM = resultSet.getString("WAREH_NUM");
    String ALLOC_STK_FORM = resultSet.getString("ALLOC_STK_FORM");
    boolean LOC_ADOPTED = BoolStr.getBoolean(resultSet.getString("LOC_ADOPTED"));
    resultSet.close();

    // Location-level pending registration only applies to warehouses with location tracking turned
    // on, so anything else is rejected before any stock home is called.
    if (!LOC_ADOPTED) {
      throw new IllogicException(
        MessageFormat.format(DataModel.getDefault().getSentence(
          "MSG_OBJECT_MUST_ENABLE_ATTRIBUTE"),DataModel.getDefault().getCaption("WAREH"),
          WAREH_NUM,DataModel.getDefault().getCaption("WAREH.LOC_ADOPTED")));
    }

    VariantHolder ERROR = new VariantHolder();
    // The branch follows the allocated stock form, while moveLocations branches on the actual
    // form. Both boxed forms go to the boxed stock home.
    if (ALLOC_STK_FORM.equals(StockForm.ASSORTED_BOXED)
        || ALLOC_STK_FORM.equals(StockForm.BULK_BOXED)) {
      BoxedStockHome stockHome = (BoxedStockHome)
        WaiterFactory.getWaiter(BoxedStockHome.class);
      // Both the "CM" and the "EP" pending registrations are cleared. A failure on the first
      // throws before the second is tried, and the message comes from the shared ERROR holder.
      if (!stockHome.deregisterLocationPending(WAREH_ID,"CM","GMN", UNIT_ID, GMN_NUM, ERROR)) {
        throw new Exception((String)ERROR.value);
      }
      if (!stockHome.deregisterLocationPending(WAREH_ID,"EP","GMN", UNIT_ID, GMN_NUM, ERROR)) {
        throw new Exception((String)ERROR.value);
      }
    }
    else if (ALLOC_STK_FORM.equals(StockForm.ASSORTED)) {
      AssortedStockHome stockHome = (AssortedStockHome)
        WaiterFactory.getWaiter(AssortedStockHome.class);
      if (!stockHome.deregisterLocationPending(WAREH_ID,"CM","GMN", UNIT_ID, GMN_NUM, ERROR)) {
        throw new Exception((String)ERROR.value);
      }
      if (!stockHome.deregisterLocationPending(WAREH_ID,"EP","GMN", UNIT_ID, GMN_NUM, ERROR)) {
        throw new Exception((String)ERROR.value);
      }
    }
    else {
      StockHome stockHome = (StockHome)
        WaiterFactory.getWaiter(StockHome.class);
      if (!stockHome.deregisterLocationPending(WAREH_ID,"CM","GMN", UNIT_ID, GMN_NUM, ERROR)) {
        throw new Exception((String)ERROR.value);
      }
      if (!stockHome.deregisterLocationPending(WAREH_ID,"EP","GMN", UNIT_ID, GMN_NUM, ERROR)) {
        throw new Exception((String)ERROR.value);
      }
    }
  }

  /**
   * arg$ has the same layout as in deregisterPendingLocations. When reversal is true, every line
   * moves from its target location back to its source.
   */
  private void moveLocations(Object arg$, boolean reversal)
    throws Exception
  {
    BigDecimal UNIT_ID = (BigDecimal) ((Object[])arg$)[0];
    String GMN_NUM = (String) ((Object[])arg$)[1];
    NamedStatement statement = new NamedStatement(TxUnit.getConnection());

    // This is the same owner-scoped lookup as in deregisterPendingLocations. It also reads
    // DOC_DATE, which is passed on as the fiscal date of the move, and ACT_STK_FORM rather than
    // ALLOC_STK_FORM.
    statement.prepare("SELECT A.ACT_STK_FORM, A.DOC_DATE AS FSCL_DATE, A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, B.LOC_ADOPTED "
                      + "FROM ((GMN A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) "
                      + "INNER JOIN SYS_UNIT_OWNER C ON (B.WAREH_ID = C.UNIT_ID)) "
                      + "WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM AND C.OWNER_ID = :OWNER_ID");
    statement.setBigDecimal("UNIT_ID",UNIT_ID);
    statement.setString("GMN_NUM",GMN_NUM);
    statement.setBigDecimal("OWNER_ID",UNIT_ID);
    ResultSet resultSet = statement.executeQuery();
    resultSet.next();
    BigDecimal WAREH_ID = resultSet.getBigDecimal("WAREH_ID");
    String WAREH_NUM = resultSet.getString("WAREH_NUM");
    String ACT_STK_FORM = resultSet.getString("ACT_STK_FORM");
    boolean LOC_ADOPTED = BoolStr.getBoolean(resultSet.getString("LOC_ADOPTED"));
    java.sql.Date FSCL_DATE = resultSet.getDate("FSCL_DATE");
    resultSet.close();

    if (!LOC_ADOPTED) {
      throw new IllogicException(
        MessageFormat.format(DataModel.getDefault().getSentence(
          "MSG_OBJECT_MUST_ENABLE_ATTRIBUTE"),DataModel.getDefault().getCaption("WAREH"),
          WAREH_NUM,DataModel.getDefault().getCaption("WAREH.LOC_ADOPTED")));
    }


    // Only one recordSet is used, and only one of the branches below fills it.
    RecordSet recordSet = new RecordSet();
    // A reversal swaps the source and target locations.
    String LOC_ID1 = " A.FROM_LOC_ID, A.TO_LOC_ID ";
    // Swapping through aliases keeps the column names FROM_LOC_ID and TO_LOC_ID, so moveLocation
    // reads the same columns either way. The reversal only changes which stored location counts as
    // the source.
    if (reversal) {
      LOC_ID1 = "A.TO_LOC_ID AS FROM_LOC_ID, A.FROM_LOC_ID AS TO_LOC_ID ";
    }
    VariantHolder ERROR = new VariantHolder();
    if (ACT_STK_FORM.equals(StockForm.ASSORTED_BOXED)
        || ACT_STK_FORM.equals(StockForm.BULK_BOXED)) {

      // The LEFT OUTER JOIN keeps box lines that have no BOX row, and for those BXI_ENABLED comes
      // back null. The quantity is aliased QTY so that all three stock homes receive the same
      // column name.
      statement.prepare(new StringBuilder()
                        .append("SELECT A.BOX_CODE, ").append(LOC_ID1)
                        .append(" , B.BXI_ENABLED, ACT_BOX AS QTY ")
                        .append("FROM (GMN_BOX  A ").append("LEFT OUTER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE))")
                        .append("WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM")
                        .toString());
      statement.setBigDecimal("UNIT_ID",UNIT_ID);
      statement.setString("GMN_NUM",GMN_NUM);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet);
      BoxedStockHome stockHome = (BoxedStockHome)
        WaiterFactory.getWaiter(BoxedStockHome.class);
      // A false return is turned into an exception carrying the stock home's error text, which
      // stops the caller's work within the current transaction connection.
      if (!stockHome.moveLocation(WAREH_ID, "GMN", UNIT_ID, GMN_NUM,
                                  FSCL_DATE, recordSet, ERROR)) {
        throw new Exception((String)ERROR.value);
      }
    }
    else if (ACT_STK_FORM.equals(StockForm.ASSORTED)) {

      // For the assorted form the quantity is the actual box count of each assortment line, not a
      // piece count. The inner join drops lines whose product class is missing.
      statement.prepare(new StringBuilder()
                        .append("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, ")
                        .append("A.EGN_STR, A.SAT_ID, A.UNIT_QTY, ")
                        .append(LOC_ID1)
                        .append(" , A.ACT_BOX AS QTY ")
                        .append("FROM GMN_BXI A ")
                        .append("INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID) ")
                        .append("WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM")
                        .toString());
      statement.setBigDecimal("UNIT_ID",UNIT_ID);
      statement.setString("GMN_NUM",GMN_NUM);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet);
      AssortedStockHome stockHome = (AssortedStockHome)
        WaiterFactory.getWaiter(AssortedStockHome.class);
      if (!stockHome.moveLocation(WAREH_ID, "GMN", UNIT_ID, GMN_NUM,
                                  FSCL_DATE, recordSet, ERROR)) {
        throw new Exception((String)ERROR.value);
      }
    }
    else {

      // For the bulk form the quantity is ACT_QTY per product. The inner joins drop lines whose
      // product or product class row is missing.
      statement.prepare(new StringBuilder()
                        .append("SELECT A.PROD_ID, C.STK_ADOPTED, ").append(LOC_ID1)
                        .append(", A.ACT_QTY AS QTY ")
                        .append("FROM ((GMN_DTL A ")
                        .append("INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) ")
                        .append("INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) ")
                        .append("WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM ")
                        .toString());
      statement.setBigDecimal("UNIT_ID",UNIT_ID);
      statement.setString("GMN_NUM",GMN_NUM);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet);
      StockHome stockHome = (StockHome)
        WaiterFactory.getWaiter(StockHome.class);
      if (!stockHome.moveLocation(WAREH_ID, "GMN", UNIT_ID, GMN_NUM,
                                  FSCL_DATE, recordSet, ERROR)) {
        throw new Exception((String)ERROR.value);
      }
    }
  }
}
