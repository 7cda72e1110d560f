package com.jalratro.crosslink.logistics.admeasure.waiter;
import com.jalratro.crosslink.logistics.admeasure.homeintf.AdmeasureSchemeHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Serves one allocation scheme (ADM) header with its seven child lists in get, and a filtered list
 * of headers for the session's owner unit in list.
 */
public class AdmeasureSchemeWaiter
  implements AdmeasureSchemeHome
{

  // -------------------------------------------------------------------------
  // Method: get
  // -------------------------------------------------------------------------

  public boolean get(Object _in_out_, VariantHolder<Object> _out_, VariantHolder<String> _out_str)
      throws RemoteException {
    // Any failure, whether a bad cast of the arguments or an SQL error, surfaces as a
    // RemoteException carrying the formatted cause; get never returns false because of an
    // exception.
    try {

      // Translate getParameter
      BigDecimal UNIT_ID_I = (BigDecimal) ( (Object[]) _in_out_)[0];
      // The input is an Object array whose slot 0 is the unit id as a BigDecimal and whose slot 1
      // is the scheme number; a shorter array or other types fail here.
      String ADM_NUM_I = (String) ( (Object[]) _in_out_)[1];

      // Parameter declaration
      RecordSet _dataset_0_ = null;
      RecordSet _dataset_1_ = null;
      RecordSet _dataset_2_ = null;
      RecordSet _dataset_3_ = null;
      RecordSet _dataset_4_ = null;
      RecordSet _dataset_5_ = null;
      RecordSet _dataset_6_ = null;
      RecordSet _dataset_7_ = null;
      // When the caller passes a holder with no value, all eight result sets are created. A caller
      // may instead pass its own shorter array to fetch only the first few parts.
      if (_out_ != null && _out_.value == null) {
        _out_.value = new RecordSet[] {
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet()
        };
      }
      // Each slot is taken only if the caller's array reaches that index, so a two-element array
      // loads the header and warehouses and skips the queries for indexes 2 to 7.
      if (_out_ != null && ( ( (RecordSet[]) _out_.value).length > 0)) {
        _dataset_0_ = ( (RecordSet[]) _out_.value)[0];
      }

      if (_out_ != null && ( ( (RecordSet[]) _out_.value).length > 1)) {
        _dataset_1_ = ( (RecordSet[]) _out_.value)[1];
      }

      if (_out_ != null && ( ( (RecordSet[]) _out_.value).length > 2)) {
        _dataset_2_ = ( (RecordSet[]) _out_.value)[2];
      }

      if (_out_ != null && ( ( (RecordSet[]) _out_.value).length > 3)) {
        _dataset_3_ = ( (RecordSet[]) _out_.value)[3];
      }

      if (_out_ != null && ( ( (RecordSet[]) _out_.value).length > 4)) {
        _dataset_4_ = ( (RecordSet[]) _out_.value)[4];
      }

      if (_out_ != null && ( ( (RecordSet[]) _out_.value).length > 5)) {
        _dataset_5_ = ( (RecordSet[]) _out_.value)[5];
      }

      if (_out_ != null && ( ( (RecordSet[]) _out_.value).length > 6)) {
        _dataset_6_ = ( (RecordSet[]) _out_.value)[6];
      }

      if (_out_ != null && ( ( (RecordSet[]) _out_.value).length > 7)) {
        _dataset_7_ = ( (RecordSet[]) _out_.value)[7];
      }

      // Set here but never read below.
      int _dataset_index_ = 0;

      // Data retrieving
      NamedStatement _ps_ = new NamedStatement(TxUnit.getConnection());
      ResultSet _rs_ = null;
      _ps_.prepare(
          "SELECT A.UNIT_ID, A.ADM_NUM, A.ADM_DIR, A.BXI_ENABLED, A.OPR_ID, R.PRSNL_NUM AS OPR_NUM, Q.FULL_NAME AS OPR_NAME, A.OP_TIME, A.REMARKS FROM ((ADM A LEFT OUTER JOIN SYS_PRSNL Q ON (A.OPR_ID = Q.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER R ON (A.OPR_ID = R.PRSNL_ID AND A.UNIT_ID = R.OWNER_ID)) "
          + " WHERE A.UNIT_ID = :UNIT_ID AND A.ADM_NUM = :ADM_NUM ");
      _ps_.setBigDecimal("UNIT_ID", UNIT_ID_I);
      _ps_.setString("ADM_NUM", ADM_NUM_I);
      _rs_ = _ps_.executeQuery();
      // Existence is judged by the header row alone; the child queries run even when no header was
      // found and then return empty sets.
      boolean _data_exists_ = false;
      // With no header set to fill, one row is probed just to learn whether the scheme exists, and
      // the cursor is closed right away.
      if (_dataset_0_ != null) {
        RecordSetHelper.loadFromResultSet(_rs_, _dataset_0_);
        _data_exists_ = _dataset_0_.recordCount() > 0;
      }
      else {
        _data_exists_ = _rs_.next();
        _rs_.close();
      }

      // The same statement object is prepared again for every part, so the parameters must be set
      // anew after each prepare.
      if (_dataset_1_ != null) {
        _ps_.prepare(
            "SELECT A.WAREH_ID, B.UNIT_NUM AS WAREH_NUM, C.UNIT_NAME AS WAREH_NAME, A.SEQ_NUM FROM (((ADM_WAREH A INNER JOIN WAREH D ON (A.WAREH_ID = D.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER B ON (D.OWNER_ID = B.OWNER_ID AND D.WAREH_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.WAREH_ID = C.UNIT_ID)) "
            + " WHERE A.UNIT_ID = :UNIT_ID AND A.ADM_NUM = :ADM_NUM ");
        _ps_.setBigDecimal("UNIT_ID", UNIT_ID_I);
        _ps_.setString("ADM_NUM", ADM_NUM_I);
        _rs_ = _ps_.executeQuery();
        RecordSetHelper.loadFromResultSet(_rs_, _dataset_1_);
      }

      // Vendee codes are looked up under the scheme's own unit as owner, whereas warehouses and
      // shops take the owner from their master record.
      if (_dataset_2_ != null) {
        _ps_.prepare(
            "SELECT A.VENDEE_ID, B.UNIT_NUM AS VENDEE_NUM, C.UNIT_NAME AS VENDEE_NAME, A.SEQ_NUM FROM ((ADM_VDE A LEFT OUTER JOIN SYS_UNIT_OWNER B ON (A.UNIT_ID = B.OWNER_ID AND A.VENDEE_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.VENDEE_ID = C.UNIT_ID)) "
            + " WHERE A.UNIT_ID = :UNIT_ID AND A.ADM_NUM = :ADM_NUM ");
        _ps_.setBigDecimal("UNIT_ID", UNIT_ID_I);
        _ps_.setString("ADM_NUM", ADM_NUM_I);
        _rs_ = _ps_.executeQuery();
        RecordSetHelper.loadFromResultSet(_rs_, _dataset_2_);
      }

      if (_dataset_3_ != null) {
        _ps_.prepare(
            "SELECT A.SHOP_ID, B.UNIT_NUM AS SHOP_NUM, C.UNIT_NAME AS SHOP_NAME, A.SEQ_NUM FROM (((ADM_SHOP A LEFT OUTER JOIN SHOP D ON (A.SHOP_ID = D.SHOP_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER B ON (D.OWNER_ID = B.OWNER_ID AND D.SHOP_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.SHOP_ID = C.UNIT_ID)) "
            + " WHERE A.UNIT_ID = :UNIT_ID AND A.ADM_NUM = :ADM_NUM ");
        _ps_.setBigDecimal("UNIT_ID", UNIT_ID_I);
        _ps_.setString("ADM_NUM", ADM_NUM_I);
        _rs_ = _ps_.executeQuery();
        RecordSetHelper.loadFromResultSet(_rs_, _dataset_3_);
      }

      // Supplies the DOC_TYPE and DOC_NUM pairs the scheme draws on; the allocation rows below
      // carry the same keys.
      if (_dataset_4_ != null) {
        _ps_.prepare(
            "SELECT A.DOC_TYPE, A.DOC_NUM FROM ADM_TASK A "
            + " WHERE A.UNIT_ID = :UNIT_ID AND A.ADM_NUM = :ADM_NUM ");
        _ps_.setBigDecimal("UNIT_ID", UNIT_ID_I);
        _ps_.setString("ADM_NUM", ADM_NUM_I);
        _rs_ = _ps_.executeQuery();
        RecordSetHelper.loadFromResultSet(_rs_, _dataset_4_);
      }

      // The inner join drops any linked product class with no PROD_CLS row.
      if (_dataset_5_ != null) {
        _ps_.prepare(
            "SELECT A.PROD_CLS_ID, B.PROD_NAME, B.PROD_CLS_CODE, B.BRAND_ID, B.QTY_DIGIT FROM (ADM_PROD_CLS A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) "
            + " WHERE A.UNIT_ID = :UNIT_ID AND A.ADM_NUM = :ADM_NUM ");
        _ps_.setBigDecimal("UNIT_ID", UNIT_ID_I);
        _ps_.setString("ADM_NUM", ADM_NUM_I);
        _rs_ = _ps_.executeQuery();
        RecordSetHelper.loadFromResultSet(_rs_, _dataset_5_);
      }

      // Item-level allocations are matched to their source lines through a union of SLC documents
      // (via PSC and PSC_DTL) and IBC documents, both limited to those with IMPL_BY_INS = 'T'. The
      // inner join hides allocation rows with no matching source line.
      if (_dataset_6_ != null) {
        _ps_.prepare(
            "SELECT W.WAREH_PROP, A.WAREH_ID, D.UNIT_NUM AS WAREH_NUM, E.UNIT_NAME AS WAREH_NAME, A.DOC_TYPE, A.DOC_NUM, P.RCV_UNIT_ID, P.RCV_WAREH_ID, A.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, B.SPEC_ID, B.EDITION, A.QTY, P.UNIT_PRICE, P.DISC_RATE, P.FNL_PRICE, P.TAX_RATE, P.MK_UNIT_PRICE, A.REMARKS FROM ((((((ADM_DTL_ALLOC A INNER JOIN WAREH W ON (A.WAREH_ID = W.WAREH_ID)) INNER JOIN (SELECT A.UNIT_ID, A.SLC_NUM AS DOC_NUM, 'SLC' AS DOC_TYPE, B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, C.PROD_ID, C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE FROM ((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)) WHERE A.UNIT_ID = :SLC_UNIT_ID AND B.IMPL_BY_INS = 'T' UNION ALL SELECT A.UNIT_ID, A.IBC_NUM AS DOC_NUM, 'IBC' AS DOC_TYPE, A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, B.PROD_ID, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE FROM (IBC A INNER JOIN IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) WHERE A.UNIT_ID = :IBC_UNIT_ID AND A.IMPL_BY_INS = 'T') P ON (A.UNIT_ID = P.UNIT_ID AND A.DOC_TYPE = P.DOC_TYPE AND A.DOC_NUM = P.DOC_NUM AND A.PROD_ID = P.PROD_ID)) INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.UNIT_ID = D.OWNER_ID AND A.WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) "
            + " WHERE A.UNIT_ID = :UNIT_ID AND A.ADM_NUM = :ADM_NUM ");
        // The named parameter appears three times: once in the outer filter and once in each half
        // of the union. All three take the same unit id.
        _ps_.setBigDecimal("UNIT_ID", UNIT_ID_I);
        _ps_.setBigDecimal("SLC_UNIT_ID", UNIT_ID_I);
        _ps_.setBigDecimal("IBC_UNIT_ID", UNIT_ID_I);
        _ps_.setString("ADM_NUM", ADM_NUM_I);
        _rs_ = _ps_.executeQuery();
        RecordSetHelper.loadFromResultSet(_rs_, _dataset_6_);
      }

      // Box-level allocations are matched on product class, colour, edition and EGN_STR, and only
      // to sources with BXI_ENABLED = 'T'.
      if (_dataset_7_ != null) {
        // When EGN_STR holds an '@', the text after its first '@' is read as a unit id for the BXI
        // unit code and name. For example, "X@1024" gives unit 1024. With no '@', those columns
        // stay null. The $...$ functions are dialect placeholders for the statement layer to
        // resolve.
        _ps_.prepare(
            "SELECT W.WAREH_PROP, A.WAREH_ID, F.UNIT_NUM AS WAREH_NUM, G.UNIT_NAME AS WAREH_NAME, A.DOC_TYPE, A.DOC_NUM, P.RCV_UNIT_ID, P.RCV_WAREH_ID, A.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, A.COLOR_ID, A.EDITION, C.SPEC_GRP_ID, A.EGN_STR, P.SAT_ID, D.SAT_NUM, P.UNIT_QTY, A.BOX, A.REMARKS, I.UNIT_CODE AS BXI_UNIT_CODE, I.UNIT_NAME AS BXI_UNIT_NAME FROM (((((((ADM_BXI_ALLOC A INNER JOIN WAREH W ON (A.WAREH_ID = W.WAREH_ID)) INNER JOIN (SELECT A.UNIT_ID, A.SLC_NUM AS DOC_NUM, 'SLC' AS DOC_TYPE, B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, C.UNIT_QTY FROM ((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) INNER JOIN PSC_BXI C ON (B.PSC_NUM = C.PSC_NUM)) WHERE A.UNIT_ID = :SLC_UNIT_ID AND B.BXI_ENABLED = 'T' AND B.IMPL_BY_INS = 'T' UNION ALL SELECT A.UNIT_ID, A.IBC_NUM AS DOC_NUM, 'IBC' AS DOC_TYPE, A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY FROM (IBC A INNER JOIN IBC_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) WHERE A.UNIT_ID = :IBC_UNIT_ID AND A.BXI_ENABLED = 'T' AND A.IMPL_BY_INS = 'T') P ON (A.UNIT_ID = P.UNIT_ID AND A.DOC_TYPE = P.DOC_TYPE AND A.DOC_NUM = P.DOC_NUM AND A.PROD_CLS_ID = P.PROD_CLS_ID AND A.COLOR_ID = P.COLOR_ID AND A.EDITION = P.EDITION AND A.EGN_STR = P.EGN_STR)) LEFT OUTER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN SAT D ON (P.SAT_ID = D.SAT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER F ON (A.UNIT_ID = F.OWNER_ID AND A.WAREH_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT G ON (A.WAREH_ID = G.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT I ON (I.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) "
            + " WHERE A.UNIT_ID = :UNIT_ID AND A.ADM_NUM = :ADM_NUM ");
        _ps_.setBigDecimal("UNIT_ID", UNIT_ID_I);
        _ps_.setBigDecimal("SLC_UNIT_ID", UNIT_ID_I);
        _ps_.setBigDecimal("IBC_UNIT_ID", UNIT_ID_I);
        _ps_.setString("ADM_NUM", ADM_NUM_I);
        _rs_ = _ps_.executeQuery();
        RecordSetHelper.loadFromResultSet(_rs_, _dataset_7_);
      }

      // The message is filled only on a miss; on success the caller's text holder is left as it
      // was.
      if (!_data_exists_) {
        _out_str.value = MessageFormat
            .format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
                    new Object[] {
                    DataModel.getDefault().getCaption("ADM"),
                    ADM_NUM_I}
            );
      }

      // The statement is not closed if a query throws.
      _ps_.close();

      // Return output
      return _data_exists_;

    }
    catch (Exception _e_) {
      throw new RemoteException(ExceptionFormat.format(_e_));
    }
  }

  // -------------------------------------------------------------------------
  // Method: list
  // -------------------------------------------------------------------------

  public boolean list(Object condition, VariantHolder<Object> recordSet, VariantHolder<String> errorMessage)
      throws RemoteException {
    // Unlike get, failures here are reported through errorMessage with a false return and are not
    // thrown.
    try {

      // Parameter declaration
      RecordSet _dataset_0_ = (RecordSet) recordSet.value;
      // Maps the condition's field names to the SQL column expressions used in the query,
      // including the joined operator number and name.
      HashMap condStruct = new HashMap();
      condStruct.put("UNIT_ID", "A.UNIT_ID");
      condStruct.put("ADM_NUM", "A.ADM_NUM");
      condStruct.put("ADM_DIR", "A.ADM_DIR");
      condStruct.put("BXI_ENABLED", "A.BXI_ENABLED");
      condStruct.put("OPR_ID", "A.OPR_ID");
      condStruct.put("OPR_NUM", "R.PRSNL_NUM");
      condStruct.put("OPR_NAME", "Q.FULL_NAME");
      condStruct.put("OP_TIME", "A.OP_TIME");
      condStruct.put("REMARKS", "A.REMARKS");
      // This base filter always restricts rows to one unit, whatever the caller's condition says.
      StringBuffer filter = new StringBuffer("A.UNIT_ID = :UNIT_ID");

      // Data retrieving
      NamedStatement _ps_ = new NamedStatement(TxUnit.getConnection());

      // The remaining arguments, as far as they are shown: an empty fourth and fifth part,
      // "ADM_NUM" as the sort key, then the caller's condition translated through condStruct.
      ProvideHelper.composeSql(
          _ps_,
          "SELECT A.UNIT_ID, A.ADM_NUM, A.ADM_DIR, A.BXI_ENABLED, A.OPR_ID, R.PRSNL_NUM AS OPR_NUM, Q.FULL_NAME AS OPR_NAME, A.OP_TIME, A.REMARKS FROM ((ADM A LEFT OUTER JOIN SYS_PRSNL Q ON (A.OPR_ID = Q.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER R ON (A.OPR_ID = R.PRSNL_ID AND A.UNIT_ID = R.OWNER_ID)) ",
          filter.toString(),
          "",
          "",
          "ADM_NUM",
          condition,
          condStruct
      );
      // The unit comes from the session's OWNER_ID topic, not from the caller, so a condition
      // cannot widen the list to other units.
      _ps_.setBigDecimal("UNIT_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

      // Data loading
      RecordSetHelper.loadFromResultSet(_ps_.executeQuery(), _dataset_0_);
      _ps_.close();

      // Return output
      return true;

    }
    catch (Exception _e_) {
      ExceptionFormat.format(_e_, errorMessage);
      return false;
    }
  }
  

}
