package com.jalratro.crosslink.sales.fair.waiter;

import com.jalratro.crosslink.sales.fair.homeintf.SalesFairHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Server-side handlers for a trade-fair document's detail tables. Every query and update is
 * limited to documents whose VENDER_ID equals the session's OWNER_ID. Each method reports failure
 * by returning false with the message in pError, never by throwing.
 */
public class SalesFairWaiter implements SalesFairHome {
  /**
   * Loads TFR_DTL_SCP rows for document pKey into the RecordSet the caller already placed in
   * pOut.value. pIn is the filter passed to composeSql.
   */
  public boolean listDetailScope(Object pKey, Object pIn, VariantHolder<Object> pOut,
      VariantHolder<String> pError) {
    try {
      Object arg = pKey;
      Object filterSpecifier = pIn;
      RecordSet masterRecordSet = (RecordSet) (pOut.value);

      String tfrNum = (String) arg;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      //get detail records
      String sql =
          "SELECT A.TFR_NUM, C.PROD_ID, "
          + "C.PROD_CODE, A.PROD_CLS_ID, B.PROD_CLS_CODE, "
          + "B.PROD_NAME, B.SPEC_GRP_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.PROD_PGP_NUM ";

      // The join to TFR exists only so VENDER_ID can be tested. PRODUCT is outer-joined, so scope
      // rows with no matching product are still returned, with null PROD_ID and PROD_CODE.
      sql = sql + "FROM" +
          " (((TFR_DTL_SCP A INNER JOIN" +
          " TFR D" +
          " ON" +
          " (A.TFR_NUM = D.TFR_NUM))" +
          " INNER JOIN" +
          " PROD_CLS B" +
          " ON(A.PROD_CLS_ID = B.PROD_CLS_ID))" +
          " LEFT OUTER JOIN" +
          " PRODUCT C" +
          " ON (A.PROD_CLS_ID = C.PROD_CLS_ID AND"+
          " A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION AND"+
          " A.SPEC_ID = C.SPEC_ID))"+
          " ";

      // The document number and owner are bound after composeSql, so both placeholders must
      // survive in the composed statement.
      String a_ivl_master = "A.TFR_NUM = :TFR_NUM AND D.VENDER_ID = :VENDER_ID";
      String a_ivl_detail = "";
      String exclude_expr = "";
      String options = "C.PROD_CODE, B.PROD_CLS_CODE,  A.COLOR_ID, A.EDITION, A.SPEC_ID";
      ProvideHelper.composeSql(stmt, sql, a_ivl_master, a_ivl_detail,
          exclude_expr, options, filterSpecifier, null);

      stmt.setString("TFR_NUM", tfrNum);
      stmt.setBigDecimal("VENDER_ID",
                         (BigDecimal) WaiterFactory.getSession().getContext().
                         getTopic("OWNER_ID"));
      // Rows go into the caller's RecordSet, not a new one, so pOut.value must already hold a
      // RecordSet.
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                                        (RecordSet) (pOut.value));
      stmt.close();

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, pError);

      return false;
    }
  }

  /**
   * Saves TFR_DTL_SCP changes for document pKey after a guard update on TFR. It returns a fresh
   * DeltaRecordSet in pOut and rolls the transaction back on any error.
   */
  public boolean flushDetailScope(Object pKey, Object pIn, VariantHolder<Object> pOut,
      VariantHolder<String> pError) {
    try {
      Object arg = pKey;
      Object deltaRecordSet = pIn;

      String tfrNum = (String) arg;
      // A null parameter value makes split throw. The failure is caught and the transaction is
      // rolled back.
      String tmp = ( (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class)).getValue(
          "CHECKED_TRADE_FAIR_UPDATABLE_DATA");
      // Entries are matched exactly, with no trimming. With "TFR_WAVE; TFR_SPCT", only "TFR_WAVE"
      // matches, because the second entry is " TFR_SPCT".
      String[] arr = tmp.split(";");
      List list = new ArrayList();

      for (String s : arr) {
        list.add(s);
      }

      // tables listed in the parameter stay editable after the document is checked
      boolean contains = list.contains("TFR_DTL_SCP");
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // This update changes no data. It only proves the document exists, belongs to this owner, is
      // neither deleted nor closed, and has an allowed CHECKED state. Zero affected rows means the
      // save must not run.
      String sql1 =
          "UPDATE TFR SET CHECKED = CHECKED " +
          "WHERE TFR_NUM = :TFR_NUM AND VENDER_ID = :VENDER_ID " +
          "AND DELETED = :DELETED AND CHECKED IN (:CHECKED_1, :CHECKED_2) AND CLOSED = :CLOSED";
      stmt.prepare(sql1);
      stmt.setBigDecimal("VENDER_ID",
                         (BigDecimal) WaiterFactory.getSession().getContext().
                         getTopic("OWNER_ID"));
      stmt.setString("TFR_NUM", tfrNum);
      stmt.setString("DELETED",
                     "F");
      stmt.setString("CHECKED_1",
                     "T");
      // When the table is listed, CHECKED must be in ('T','T'), so only checked documents pass.
      // Otherwise the test is ('T','F'), so checked and unchecked documents both pass.
      stmt.setString("CHECKED_2",
                     contains ? "T" : "F");
      stmt.setString("CLOSED",
                     "F");

      // This must stay before helper.save, so an invalid document stops the save and the catch
      // marks the transaction for rollback.
      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_IS_NOT_VALID"),
            DataModel.getDefault().getCaption(
            "TFR"), tfrNum));
      }

      ResolveHelper helper = new ResolveHelper();

      helper.db = TxUnit.getConnection();

      helper.table = "TFR_DTL_SCP";

      helper.option = 1;

      DeltaRecordSet drs = (DeltaRecordSet) deltaRecordSet;

      Map keyList = new HashMap();

      keyList.put("TFR_NUM", tfrNum);
      // TFR_NUM is handed to the helper as a foreign key value, so saved rows are tied to this
      // document.
      helper.foreignKeyValues = keyList;

      // Any failure here lands in the catch, which calls setRollback, so the guard update and
      // partial saves are undone together.
      helper.save( (DeltaRecordSet) deltaRecordSet);
      stmt.close();
      DeltaRecordSet ds = new DeltaRecordSet();
      // The result is copied into a new DeltaRecordSet taken from drs after the save, and that
      // copy is what the caller receives.
      RecordSetHelper.saveToDeltaRecordSet(drs, ds);

      pOut.value = ds;
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, pError);
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Loads TFR_DTL_DVD delivery-date rows for document pKey into the RecordSet in pOut.value.
   * Ownership is filtered the same way as listDetailScope.
   */
  public boolean listDeliveryDate(Object pKey, Object pIn, VariantHolder<Object> pOut,
      VariantHolder<String> pError) {
    try {
      Object arg = pKey;
      Object filterSpecifier = pIn;
      RecordSet masterRecordSet = (RecordSet) (pOut.value);

      String tfrNum = (String) arg;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      //get detail records
      String sql =
          "SELECT A.TFR_NUM, C.PROD_ID, "
          + "C.PROD_CODE, A.PROD_CLS_ID, B.PROD_CLS_CODE, "
          + "B.PROD_NAME, A.COLOR_ID, A.EDITION, A.SPEC_ID, "
          + "A.DVD_PGP_NUM, A.DELIV_DATE, A.WAVE_NUM "
          + "FROM"
          + " (((TFR_DTL_DVD A INNER JOIN"
          + " TFR D"
          + " ON"
          + " (A.TFR_NUM = D.TFR_NUM))"
          + " INNER JOIN"
          + " PROD_CLS B"
          + " ON(A.PROD_CLS_ID = B.PROD_CLS_ID))"
          + " LEFT OUTER JOIN"
          + " PRODUCT C"
          + " ON (A.PROD_CLS_ID = C.PROD_CLS_ID AND"
          + " A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION AND"
          + " A.SPEC_ID = C.SPEC_ID))"
          + " ";

      String a_ivl_master = "A.TFR_NUM = :TFR_NUM AND D.VENDER_ID = :VENDER_ID";
      String a_ivl_detail = "";
      String exclude_expr = "";
      String options = "C.PROD_CODE, B.PROD_CLS_CODE,  A.COLOR_ID, A.EDITION, A.SPEC_ID";
      ProvideHelper.composeSql(stmt, sql, a_ivl_master, a_ivl_detail,
          exclude_expr, options, filterSpecifier, null);

      stmt.setString("TFR_NUM", tfrNum);
      stmt.setBigDecimal("VENDER_ID",
                         (BigDecimal) WaiterFactory.getSession().getContext().
                         getTopic("OWNER_ID"));
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                                        (RecordSet) (pOut.value));
      stmt.close();

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, pError);

      return false;
    }
  }

  /**
   * Saves TFR_DTL_DVD changes. The guard, the parameter check on "TFR_DTL_DVD", and the rollback
   * follow the same rules as flushDetailScope.
   */
  public boolean flushDeliveryDate(Object pKey, Object pIn, VariantHolder<Object> pOut,
      VariantHolder<String> pError) {
    try {
      Object arg = pKey;
      Object deltaRecordSet = pIn;

      String tfrNum = (String) arg;
      String tmp = ( (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class)).getValue(
          "CHECKED_TRADE_FAIR_UPDATABLE_DATA");
      String[] arr = tmp.split(";");
      List list = new ArrayList();

      for (String s : arr) {
        list.add(s);
      }

      // tables listed in the parameter stay editable after the document is checked
      boolean contains = list.contains("TFR_DTL_DVD");
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // This is a no-op update used as the validity check. Zero rows means the document is
      // missing, owned by someone else, deleted, closed, or in a CHECKED state not allowed for
      // this table.
      String sql1 =
          "UPDATE TFR SET CHECKED = CHECKED " +
          "WHERE TFR_NUM = :TFR_NUM AND VENDER_ID = :VENDER_ID " +
          "AND DELETED = :DELETED AND CHECKED IN (:CHECKED_1, :CHECKED_2) AND CLOSED = :CLOSED";
      stmt.prepare(sql1);
      stmt.setBigDecimal("VENDER_ID",
                         (BigDecimal) WaiterFactory.getSession().getContext().
                         getTopic("OWNER_ID"));
      stmt.setString("TFR_NUM", tfrNum);
      stmt.setString("DELETED",
                     "F");
      stmt.setString("CHECKED_1",
                     "T");
      // "T" limits saves to checked documents. "F" lets either state through.
      stmt.setString("CHECKED_2",
                     contains ? "T" :
                     "F");
      stmt.setString("CLOSED",
                     "F");

      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .
            getSentence("MSG_DOC_IS_NOT_VALID"),
            DataModel.getDefault().getCaption(
            "TFR"), tfrNum));
      }

      ResolveHelper helper = new ResolveHelper();

      helper.db = TxUnit.getConnection();

      helper.table = "TFR_DTL_DVD";

      helper.option = 1;

      DeltaRecordSet drs = (DeltaRecordSet) deltaRecordSet;

      Map keyList = new HashMap();

      keyList.put("TFR_NUM", tfrNum);
      helper.foreignKeyValues = keyList;
      helper.save( (DeltaRecordSet) deltaRecordSet);
      stmt.close();
      DeltaRecordSet ds = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(drs, ds);

      pOut.value = ds;
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, pError);
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Saves TFR_WAVE changes. The guard, the parameter check on "TFR_WAVE", and the rollback follow
   * the same rules as flushDetailScope.
   */
  public boolean flushWave(Object pKey, Object pIn, VariantHolder<Object> pOut,
      VariantHolder<String> pError) {
    try {
      Object arg = pKey;
      Object deltaRecordSet = pIn;

      String tfrNum = (String) arg;
      String tmp = ( (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class)).getValue(
          "CHECKED_TRADE_FAIR_UPDATABLE_DATA");
      String[] arr = tmp.split(";");
      List list = new ArrayList();

      for (String s : arr) {
        list.add(s);
      }

      // tables listed in the parameter stay editable after the document is checked
      boolean contains = list.contains("TFR_WAVE");
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // This is a no-op update used as the validity check. It must run before the save.
      String sql1 =
          "UPDATE TFR SET CHECKED = CHECKED " +
          "WHERE TFR_NUM = :TFR_NUM AND VENDER_ID = :VENDER_ID " +
          "AND DELETED = :DELETED AND CHECKED IN (:CHECKED_1, :CHECKED_2) AND CLOSED = :CLOSED";
      stmt.prepare(sql1);
      stmt.setBigDecimal("VENDER_ID",
                         (BigDecimal) WaiterFactory.getSession().getContext().
                         getTopic("OWNER_ID"));
      stmt.setString("TFR_NUM", tfrNum);
      stmt.setString("DELETED",
                     "F");
      stmt.setString("CHECKED_1",
                     "T");
      // "T" when TFR_WAVE is listed, which limits saves to checked documents. "F" otherwise, which
      // lets either state through.
      stmt.setString("CHECKED_2",
                     contains ? "T" :
                     "F");
      stmt.setString("CLOSED",
                     "F");

      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .
            getSentence("MSG_DOC_IS_NOT_VALID"),
            DataModel.getDefault().getCaption(
            "TFR"), tfrNum));
      }

      ResolveHelper helper = new ResolveHelper();

      helper.db = TxUnit.getConnection();

      helper.table = "TFR_WAVE";

      helper.option = 1;

      DeltaRecordSet drs = (DeltaRecordSet) deltaRecordSet;

      Map keyList = new HashMap();

      keyList.put("TFR_NUM", tfrNum);
      helper.foreignKeyValues = keyList;
      helper.save( (DeltaRecordSet) deltaRecordSet);
       stmt.close();
       DeltaRecordSet ds = new DeltaRecordSet();
       RecordSetHelper.saveToDeltaRecordSet(drs, ds);

       pOut.value = ds;
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, pError);
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Loads TFR_WAVE rows for document pKey into the RecordSet in pOut.value.
   */
  public boolean listWave(Object pKey, Object pIn, VariantHolder<Object> pOut,
                          VariantHolder<String> pError) {
    try {
      Object arg = pKey;
      Object filterSpecifier = pIn;
      RecordSet masterRecordSet = (RecordSet) (pOut.value);

      String tfrNum = (String) arg;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // maps field names to their qualified columns
      Map ffmap = new HashMap();
      ffmap.put("TFR_NUM", "A.TFR_NUM");
      ffmap.put("WAVE_NUM", "A.WAVE_NUM");
      ffmap.put("WAVE_PGP_NUM", "A.WAVE_PGP_NUM");
      ffmap.put("FROM_DATE", "A.FROM_DATE");
      ffmap.put("TO_DATE", "A.TO_DATE");

      String sql =
          "SELECT A.TFR_NUM, A.WAVE_NUM, A.WAVE_PGP_NUM, "
          + "A.SW_NUM, A.FROM_DATE, A.TO_DATE ";

      sql = sql + "FROM" +
          " (TFR_WAVE A INNER JOIN" +
          " TFR B" +
          " ON" +
          " (A.TFR_NUM = B.TFR_NUM))" +
          " ";

      String a_ivl_master = "A.TFR_NUM = :TFR_NUM AND B.VENDER_ID = :VENDER_ID";
      String a_ivl_detail = "";
      // WAVE_NUM and WAVE_PGP_NUM are passed as the exclude expression. This is the only list
      // method that sets one.
      String exclude_expr = "A.WAVE_NUM,A.WAVE_PGP_NUM";
      String options = "";
      ProvideHelper.composeSql(stmt, sql, a_ivl_master, a_ivl_detail,
          exclude_expr, options, filterSpecifier, ffmap);

      stmt.setString("TFR_NUM", tfrNum);
      stmt.setBigDecimal("VENDER_ID",
                         (BigDecimal) WaiterFactory.getSession().getContext().
                         getTopic("OWNER_ID"));
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                                        (RecordSet) (pOut.value));
      stmt.close();

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, pError);

      return false;
    }
  }

  /**
   * Loads TFR_SPCT rows for document pKey into the RecordSet in pOut.value.
   */
  public boolean listSpecPercentage(Object pKey, Object pIn, VariantHolder<Object> pOut,
                                    VariantHolder<String> pError) {
    try {
      Object arg = pKey;
      Object filterSpecifier = pIn;
      RecordSet masterRecordSet = (RecordSet) (pOut.value);

      String tfrNum = (String) arg;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      //get detail records
      String sql =
          "SELECT A.TFR_NUM, A.SPCT_PGP_NUM, "
          + "A.PROD_CAT_ID, A.GENDER, A.SPEC_SCP_ID, "
          + "A.SPEC_ID, A.BEST_RTO, A.MAX_RTO, "
          + "A.MIN_RTO "
          + "FROM"
          + " (TFR_SPCT A INNER JOIN"
          + " TFR B"
          + " ON"
          + " (A.TFR_NUM = B.TFR_NUM))"
          + " ";

      String a_ivl_master = "A.TFR_NUM = :TFR_NUM AND B.VENDER_ID = :VENDER_ID";
      String a_ivl_detail = "";
      String exclude_expr = "";
      String options = "A.SPCT_PGP_NUM, "+
          "A.PROD_CAT_ID, A.GENDER, A.SPEC_SCP_ID, "+"A.SPEC_ID";
      ProvideHelper.composeSql(stmt, sql, a_ivl_master, a_ivl_detail,
                               exclude_expr, options, filterSpecifier, null);

      stmt.setString("TFR_NUM", tfrNum);
      stmt.setBigDecimal("VENDER_ID",
                         (BigDecimal) WaiterFactory.getSession().getContext().
                         getTopic("OWNER_ID"));
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                                        (RecordSet) (pOut.value));
      stmt.close();

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, pError);

      return false;
    }
  }

  /**
   * Saves TFR_SPCT changes. The guard, the parameter check on "TFR_SPCT", and the rollback follow
   * the same rules as flushDetailScope.
   */
  public boolean flushSpecPercentage(Object pKey, Object pIn, VariantHolder<Object> pOut,
                                                  VariantHolder<String> pError) {
    try {
      Object arg = pKey;
      Object deltaRecordSet = pIn;

      String tfrNum = (String) arg;
      String tmp = ( (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class)).getValue(
          "CHECKED_TRADE_FAIR_UPDATABLE_DATA");
      String[] arr = tmp.split(";");
      List list = new ArrayList();

      for (String s : arr) {
        list.add(s);
      }

      // tables listed in the parameter stay editable after the document is checked
      boolean contains = list.contains("TFR_SPCT");
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // This is a no-op update used as the validity check. Zero affected rows aborts with
      // MSG_DOC_IS_NOT_VALID.
      String sql1 =
          "UPDATE TFR SET CHECKED = CHECKED " +
          "WHERE TFR_NUM = :TFR_NUM AND VENDER_ID = :VENDER_ID " +
          "AND DELETED = :DELETED AND CHECKED IN (:CHECKED_1, :CHECKED_2) AND CLOSED = :CLOSED";
      stmt.prepare(sql1);
      stmt.setBigDecimal("VENDER_ID",
                         (BigDecimal) WaiterFactory.getSession().getContext().
                         getTopic("OWNER_ID"));
      stmt.setString("TFR_NUM", tfrNum);
      stmt.setString("DELETED",
                     "F");
      stmt.setString("CHECKED_1",
                     "T");
      // "T" when TFR_SPCT is listed, which limits saves to checked documents. "F" otherwise, which
      // lets either state through.
      stmt.setString("CHECKED_2",
                     contains ? "T" :
                     "F");
      stmt.setString("CLOSED",
                     "F");

      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .
            getSentence("MSG_DOC_IS_NOT_VALID"),
            DataModel.getDefault().getCaption(
            "TFR"), tfrNum));
      }

      ResolveHelper helper = new ResolveHelper();

      helper.db = TxUnit.getConnection();

      helper.table = "TFR_SPCT";

      helper.option = 1;

      DeltaRecordSet drs = (DeltaRecordSet) deltaRecordSet;

      Map keyList = new HashMap();

      keyList.put("TFR_NUM", tfrNum);
      helper.foreignKeyValues = keyList;

      // A failure here is caught below, and setRollback also undoes the guard update.
      helper.save( (DeltaRecordSet) deltaRecordSet);
      stmt.close();
      DeltaRecordSet ds = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(drs, ds);

      pOut.value = ds;
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, pError);
      TxUnit.setRollback();

      return false;
    }
  }
}
