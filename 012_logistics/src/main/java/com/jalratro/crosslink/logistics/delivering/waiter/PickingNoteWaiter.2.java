package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.PickingNoteHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

/**
 * Waiter for picking notes. Builds the empty record set structures of a
 * picking note and loads one note's header, detail, box item, box and
 * unique-ID data.
 */
public class PickingNoteWaiter implements PickingNoteHome {
  /**
   * Returns the empty column layout of each picking note record set; no rows are read. Each record
   * set slot that is null is skipped, and a fifth slot (unique IDs) is read only when the array
   * has at least five entries. Failures are reported through errorMessage with a false result
   * rather than thrown.
   */
  public boolean getStructure(VariantHolder<Object> recordSets,
                              VariantHolder<String> errorMessage)
      throws RemoteException {
    try {
      // A null holder value is replaced with six fresh record sets; only the first five are ever
      // filled here, so the sixth stays empty.
      if (recordSets.value == null) {

        recordSets.value = new RecordSet[] {
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet()
        };
      }

      RecordSet masterRS = ( (RecordSet[]) recordSets.value)[0];
      RecordSet detailRS = ( (RecordSet[]) recordSets.value)[1];
      RecordSet bxiRS = ( (RecordSet[]) recordSets.value)[2];
      RecordSet boxRS = ( (RecordSet[]) recordSets.value)[3];
      // Callers may pass an array of only four record sets, in which case unique-ID structure is
      // not built at all.
      RecordSet uidRS =
          ( (RecordSet[]) recordSets.value).length >= 5 ?
          ( (RecordSet[]) recordSets.value)[4] : null;

      // One statement is reused for every query below; each prepare replaces the previous SQL on
      // it.
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      if (masterRS != null) {
        // The column list must stay identical to the one in get, because callers fill records
        // built from this structure with data loaded there.
        stmt.prepare(
            "SELECT" +
            " A.UNIT_ID," +
            " B.UNIT_CODE," +
            " B.UNIT_NAME," +
            " A.PKN_NUM," +
            " A.DOC_DATE," +
            " A.GDN_NUM," +
            " A.ALLOC_STK_FORM," +
            "A.ACT_STK_FORM," +
            " A.TTL_ALLOC_QTY," +
            " A.TTL_ALLOC_BOX," +
            " A.TTL_ACT_QTY," +
            " A.TTL_ACT_BOX," +
            " A.PICKER_ID," +
            " C.PRSNL_NUM AS PICKER_NUM," +
            " D.FULL_NAME AS PICKER_NAME," +
            " A.OPR_ID," +
            " E.PRSNL_NUM AS OPR_NUM," +
            " F.FULL_NAME AS OPR_NAME," +
            " A.OP_TIME," +
            " A.PROGRESS," +
            " A.SUSPENDED," +
            " A.REMARKS " +
            ", G.LOC_ADOPTED" +
            ", G.WAREH_ID" +
            ", H.AST_ADOPTED" +
            ", H.BST_ADOPTED" +
            "," +
            "I.UNIT_NUM AS WAREH_NUM" +
            ", J.UNIT_NAME AS WAREH_NAME" +
            ", H.UID_ADOPTED" +
            ", H.PICK_UID_REQD" +
            " FROM " +
            "((((((((((PKN A" +
            " INNER JOIN" +
            " SYS_UNIT B ON" +
            " (A.UNIT_ID = B.UNIT_ID))" +
            "LEFT OUTER JOIN" +
            " SYS_PRSNL_OWNER C ON" +
            " (A.PICKER_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID)) " +
            "LEFT OUTER JOIN" +
            " SYS_PRSNL D ON" +
            " (A.PICKER_ID = D.PRSNL_ID))" +
            "LEFT OUTER JOIN" +
            " SYS_PRSNL_OWNER E ON" +
            " (A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID))" +
            " LEFT OUTER JOIN" +
            " SYS_PRSNL F ON" +
            " (A.OPR_ID = F.PRSNL_ID))" +
            " LEFT OUTER JOIN" +
            " STB G ON" +
            " (A.UNIT_ID = G.UNIT_ID AND A.GDN_NUM = G.STB_NUM))" +
            "LEFT OUTER JOIN" +
            " WAREH H ON" +
            " (G.WAREH_ID = H.WAREH_ID))" +
            " LEFT OUTER JOIN" +
            " SYS_UNIT_OWNER I ON (H.WAREH_ID = I.UNIT_ID AND H.OWNER_ID = I.OWNER_ID))" +
            " LEFT OUTER JOIN" +
            " SYS_UNIT J ON" +
            " (G.WAREH_ID = J.UNIT_ID))" +
            " LEFT OUTER JOIN" +
            " GDN K ON" +
            " (A.UNIT_ID = K.UNIT_ID AND A.GDN_NUM = K.GDN_NUM))" +
            " " +
            " WHERE 1 = 2");
        // WHERE 1 = 2 matches no row, so this call only copies the column metadata into masterRS.
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), masterRS);
      }

      if (detailRS != null) {
        stmt.prepare(
            "SELECT" +
            " A.PROD_ID," +
            " B.PROD_CODE," +
            " C.PROD_CLS_ID," +
            " C.PROD_CLS_CODE," +
            " C.PROD_NAME," +
            " C.UID_ADOPTED," +
            " C.QTY_DIGIT," +
            " B.COLOR_ID," + " B.EDITION," +
            " C.SPEC_GRP_ID," +
            " B.SPEC_ID," +
            " A.LINE_NUM," +
            " A.ROW_NUM," +
            " A.ALLOC_QTY," +
            " A.ACT_QTY," +
            " A.REMARKS," +
            " D.WAREH_ID," +
            " A.LOC_ID," +
            " D.LOC_NUM," +
            " D.LOC_NAME" +
            " FROM" +
            " (((PKN_DTL A" +
            " INNER JOIN" +
            " PRODUCT B ON" +
            " (A.PROD_ID = B.PROD_ID))" +
            " INNER JOIN" +
            " PROD_CLS C ON" +
            " (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
            "LEFT OUTER JOIN" +
            " WAREH_LOC D ON" +
            "(A.LOC_ID = D.LOC_ID)) " +
            " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRS);
      }

      if (bxiRS != null) {
        // The join to SYS_UNIT takes the text after the first '@' in EGN_STR as a unit ID; with no
        // '@' the join key is NULL and the unit code and name columns come back empty.
        stmt.prepare(
            "SELECT" +
            " A.PROD_CLS_ID," +
            " B.PROD_CLS_CODE," +
            " B.PROD_NAME," +
            " B.UID_ADOPTED," +
            " B.QTY_DIGIT," +
            " A.COLOR_ID," + " A.EDITION," +
            " B.SPEC_GRP_ID," +
            " A.EGN_STR," +
            " A.LINE_NUM," +
            " A.SAT_ID," +
            " E.SAT_NUM," +
            " A.UNIT_QTY," +
            " G.UNIT_CODE AS BXI_UNIT_CODE," +
            " G.UNIT_NAME AS BXI_UNIT_NAME," +
            " A.ALLOC_BOX," +
            " A.ACT_BOX," +
            " A.REMARKS," +
            " D.WAREH_ID," +
            " A.LOC_ID," +
            " D.LOC_NUM," +
            " D.LOC_NAME" +
            " FROM" +
            " ((((PKN_BXI A" +
            " INNER JOIN" +
            " PROD_CLS B ON" +
            " (A.PROD_CLS_ID = B.PROD_CLS_ID))" +
            "LEFT OUTER JOIN" +
            " WAREH_LOC D ON(A.LOC_ID = D.LOC_ID)) " +
            "LEFT OUTER JOIN" +
            " SAT E ON" + " (A.SAT_ID = E.SAT_ID)) " +
            " LEFT OUTER JOIN" +
            " SYS_UNIT G ON" +
            " (G.UNIT_ID = $IIF$(" +
            "$POS$(A.EGN_STR, '@') >= 1," +
            " $STRTONUMBER$(" +
            "$SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))" + ")," +
            " NULL" +
            ")" +
            "))" +
            " " +
            " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bxiRS);
      }

      if (boxRS != null) {
        stmt.prepare(
            "SELECT" +
            " A.BOX_CODE," +
            " A.LINE_NUM," +
            " A.ALLOC_BOX," +
            " A.ACT_BOX," +
            " B.BXI_ENABLED," +
            " B.PROD_CLS_ID," +
            " B.COLOR_ID," +
            " B.EDITION," +
            " B.EGN_STR," +
            " B.SAT_ID," +
            " B.TTL_QTY," +
            " A.LOC_ID," +
            " D.LOC_NUM AS LOC_NUM" +
            " FROM" +
            " ((PKN_BOX A" +
            " LEFT OUTER JOIN" +
            " BOX B ON" +
            " (A.BOX_CODE= B.BOX_CODE))" +
            "LEFT OUTER JOIN" +
            " WAREH_LOC D ON" +
            "(A.LOC_ID = D.LOC_ID)) " +
            "WHERE 1 = 2"
            );
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), boxRS);
      }

      if (uidRS != null) {
        // Unique IDs pick up the location of the detail line with the same note and product; if
        // several detail lines share that product, one unique ID yields one row per such line.
        stmt.prepare(
            "SELECT" +
            " A.PROD_UID," +
            " A.PROD_ID," +
            " A.LINE_NUM," +
            " B.LOC_ID" +
            " FROM" +
            " PKN_UID A" +
            " LEFT OUTER JOIN" + " PKN_DTL B " +
            "ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM AND A.PROD_ID = B.PROD_ID)" +
            " WHERE 1 = 2"
            );
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), uidRS);
      }


      // The statement is closed only on success; on an exception the method returns without
      // reaching this line.
      stmt.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorMessage);
      return false;
    }
  }

  /**
   * Loads one picking note. key must be an Object array holding the unit ID as a BigDecimal at
   * index 0 and the note number as a String at index 1; any other shape fails with a
   * ClassCastException and is rethrown as a RemoteException. recordSets may be null, in which case
   * only the existence of the note is checked. Returns true only when the header row exists.
   */
  public boolean get(Object key, VariantHolder<Object> recordSets,
                     VariantHolder<String> errorMessage) throws RemoteException {
    try {
      BigDecimal unitID = (BigDecimal) ( (Object[]) key)[0];
      String pknNum = (String) ( (Object[]) key)[1];

      // A null holder value gets five record sets here, one fewer than getStructure creates, which
      // is enough for header, detail, box item, box and unique IDs.
      if (recordSets != null && recordSets.value == null) {
        recordSets.value = new RecordSet[] {
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet()
        };
      }

      // Each slot that is null is left unloaded, so a caller can ask for just the parts it needs.
      RecordSet masterRS = recordSets != null ?
          ( (RecordSet[]) recordSets.value)[0] : null;
      RecordSet detailRS = recordSets != null ?
          ( (RecordSet[]) recordSets.value)[1] : null;
      RecordSet bxiRS = recordSets != null ?
          ( (RecordSet[]) recordSets.value)[2] : null;
      RecordSet boxRS = recordSets != null ?
          ( (RecordSet[]) recordSets.value)[3] : null;
      // Unique IDs are loaded only when the array has at least five entries.
      RecordSet uidRS = recordSets != null &&
          ( (RecordSet[]) recordSets.value).length >= 5 ?
          ( (RecordSet[]) recordSets.value)[4] : null;

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      boolean result;
      ResultSet resultSet;

      // The header query must keep the same columns as in getStructure. The inner join to SYS_UNIT
      // means a note whose unit row is missing is reported as not existing.
      stmt.prepare(
          "SELECT" +
          " A.UNIT_ID," +
          " B.UNIT_CODE," +
          " B.UNIT_NAME," +
          " A.PKN_NUM," +
          " A.DOC_DATE," +
          " A.GDN_NUM," +
          " A.ALLOC_STK_FORM," +
          "A.ACT_STK_FORM," +
          " A.TTL_ALLOC_QTY," +
          " A.TTL_ALLOC_BOX," +
          " A.TTL_ACT_QTY," +
          " A.TTL_ACT_BOX," +
          " A.PICKER_ID," +
          " C.PRSNL_NUM AS PICKER_NUM," +
          " D.FULL_NAME AS PICKER_NAME," +
          " A.OPR_ID," +
          " E.PRSNL_NUM AS OPR_NUM," +
          " F.FULL_NAME AS OPR_NAME," +
          " A.OP_TIME," +
          " A.PROGRESS," +
          " A.SUSPENDED," +
          " A.REMARKS " +
          ", G.LOC_ADOPTED" +
          ", G.WAREH_ID" +
          ", H.AST_ADOPTED" +
          ", H.BST_ADOPTED" +
          "," +
          "I.UNIT_NUM AS WAREH_NUM" +
          ", J.UNIT_NAME AS WAREH_NAME" +
          ", H.UID_ADOPTED" +
          ", H.PICK_UID_REQD" +
          " FROM " +
          "((((((((((PKN A" +
          " INNER JOIN" +
          " SYS_UNIT B ON" +
          " (A.UNIT_ID = B.UNIT_ID))" +
          "LEFT OUTER JOIN" +
          " SYS_PRSNL_OWNER C ON" +
          " (A.PICKER_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID)) " +
          "LEFT OUTER JOIN" +
          " SYS_PRSNL D ON" +
          " (A.PICKER_ID = D.PRSNL_ID))" +
          "LEFT OUTER JOIN" +
          " SYS_PRSNL_OWNER E ON" +
          " (A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID))" +
          " LEFT OUTER JOIN" +
          " SYS_PRSNL F ON" +
          " (A.OPR_ID = F.PRSNL_ID))" +
          " LEFT OUTER JOIN" +
          " STB G ON" +
          " (A.UNIT_ID = G.UNIT_ID AND A.GDN_NUM = G.STB_NUM))" +
          "LEFT OUTER JOIN" +
          " WAREH H ON" +
          " (G.WAREH_ID = H.WAREH_ID))" +
          " LEFT OUTER JOIN" +
          " SYS_UNIT_OWNER I ON (H.WAREH_ID = I.UNIT_ID AND H.OWNER_ID = I.OWNER_ID))" +
          " LEFT OUTER JOIN" +
          " SYS_UNIT J ON" +
          " (G.WAREH_ID = J.UNIT_ID))" +
          " LEFT OUTER JOIN" +
          " GDN K ON" +
          " (A.UNIT_ID = K.UNIT_ID AND A.GDN_NUM = K.GDN_NUM))" +
          " WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM");
      stmt.setBigDecimal("UNIT_ID", unitID);
      stmt.setString("PKN_NUM", pknNum);
      resultSet = stmt.executeQuery();

      // With no master record set the header is not copied; next() alone decides whether the note
      // exists.
      if (masterRS != null) {
        RecordSetHelper.loadFromResultSet(resultSet, masterRS);
        // The result is fixed by the header alone; the detail, box and unique-ID queries below
        // still run and may load rows even when the header is absent.
        result = masterRS.recordCount() > 0;
      }
      else {
        result = resultSet.next();
      }

      if (detailRS != null) {
        // The product class extender rewrites the FROM clause using the formula for the PKN
        // document; the aliases "C;B" name the product class and product tables it may reference.
        // The WHERE and ORDER BY are appended after the extension so the extender only ever sees
        // the SELECT and FROM part.
        stmt.prepare(
            DocProductClassSQLExtender.extend(
            DocProductClassSQLExtender.getFormula("PKN"),
            "SELECT" +
            " A.PROD_ID," +
            " B.PROD_CODE," +
            " C.PROD_CLS_ID," +
            " C.PROD_CLS_CODE," +
            " C.PROD_NAME," +
            " C.UID_ADOPTED," +
            " C.QTY_DIGIT," +
            " B.COLOR_ID," + " B.EDITION," +
            " C.SPEC_GRP_ID," +
            " B.SPEC_ID," +
            " A.LINE_NUM," +
            " A.ROW_NUM," +
            " A.ALLOC_QTY," +
            " A.ACT_QTY," +
            " A.REMARKS," +
            " D.WAREH_ID," +
            " A.LOC_ID," +
            " D.LOC_NUM," +
            " D.LOC_NAME" +
            " FROM" +
            " (((PKN_DTL A" +
            " INNER JOIN" +
            " PRODUCT B ON" +
            " (A.PROD_ID = B.PROD_ID))" +
            " INNER JOIN" +
            " PROD_CLS C ON" +
            " (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
            "LEFT OUTER JOIN" +
            " WAREH_LOC D ON" +
            "(A.LOC_ID = D.LOC_ID)) ",
            "C;B") +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM" +
            " ORDER BY" +
            " D.LOC_NUM, B.PROD_CODE, A.LINE_NUM");
        stmt.setBigDecimal("UNIT_ID", unitID);
        stmt.setString("PKN_NUM", pknNum);
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRS);
      }

      if (bxiRS != null) {
        // Here only alias B (product class) is given to the extender, since box item rows have no
        // product row.
        stmt.prepare(
            DocProductClassSQLExtender.extend(
            DocProductClassSQLExtender.getFormula("PKN"),
            "SELECT" +
            " A.PROD_CLS_ID," +
            " B.PROD_CLS_CODE," +
            " B.PROD_NAME," +
            " B.UID_ADOPTED," +
            " B.QTY_DIGIT," +
            " A.COLOR_ID," + " A.EDITION," +
            " B.SPEC_GRP_ID," +
            " A.EGN_STR," +
            " A.LINE_NUM," +
            " A.SAT_ID," +
            " E.SAT_NUM," +
            " A.UNIT_QTY," +
            " G.UNIT_CODE AS BXI_UNIT_CODE," +
            " G.UNIT_NAME AS BXI_UNIT_NAME," +
            " A.ALLOC_BOX," +
            " A.ACT_BOX," +
            " A.REMARKS," +
            " D.WAREH_ID," +
            " A.LOC_ID," +
            " D.LOC_NUM," +
            " D.LOC_NAME" +
            " FROM" +
            " ((((PKN_BXI A" +
            " INNER JOIN" +
            " PROD_CLS B ON" +
            " (A.PROD_CLS_ID = B.PROD_CLS_ID))" +
            "LEFT OUTER JOIN" +
            " WAREH_LOC D ON(A.LOC_ID = D.LOC_ID)) " +
            "LEFT OUTER JOIN" +
            " SAT E ON" + " (A.SAT_ID = E.SAT_ID)) " +
            " LEFT OUTER JOIN" +
            " SYS_UNIT G ON" +
            " (G.UNIT_ID = $IIF$(" +
            "$POS$(A.EGN_STR, '@') >= 1," +
            " $STRTONUMBER$(" +
            "$SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))" + ")," +
            " NULL" +
            ")" +
            "))" +
            " ",
            "B") +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM" +
            " ORDER BY" +
            " D.LOC_NUM, B.PROD_CLS_CODE, A.LINE_NUM");
        stmt.setBigDecimal("UNIT_ID", unitID);
        stmt.setString("PKN_NUM", pknNum);
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bxiRS);
      }

      // This query is not passed through the extender, so product class restrictions do not apply
      // to boxes. Rows are ordered by location and then box code.
      if (boxRS != null) {
        stmt.prepare(
            "SELECT" +
            " A.BOX_CODE," +
            " A.LINE_NUM," +
            " A.ALLOC_BOX," +
            " A.ACT_BOX," +
            " B.BXI_ENABLED," +
            " B.PROD_CLS_ID," +
            " B.COLOR_ID," +
            " B.EDITION," +
            " B.EGN_STR," +
            " B.SAT_ID," +
            " B.TTL_QTY," +
            " A.LOC_ID," +
            " D.LOC_NUM AS LOC_NUM" +
            " FROM" +
            " ((PKN_BOX A" +
            " LEFT OUTER JOIN" +
            " BOX B ON" +
            " (A.BOX_CODE= B.BOX_CODE))" +
            "LEFT OUTER JOIN" +
            " WAREH_LOC D ON" +
            "(A.LOC_ID = D.LOC_ID))" +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM" +
            " ORDER BY" +
            " D.LOC_NUM, A.BOX_CODE");
        stmt.setBigDecimal("UNIT_ID", unitID);
        stmt.setString("PKN_NUM", pknNum);
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), boxRS);
      }

      if (uidRS != null) {
        stmt.prepare(
            "SELECT" +
            " A.PROD_UID," +
            " A.PROD_ID," +
            " A.LINE_NUM," +
            " B.LOC_ID" +
            " FROM" +
            " PKN_UID A" +
            " LEFT OUTER JOIN" + " PKN_DTL B " +
            "ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM AND A.PROD_ID = B.PROD_ID)" +
            " WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM" +
            " ORDER BY" +
            " A.PROD_UID"
            );
        stmt.setBigDecimal("UNIT_ID", unitID);
        stmt.setString("PKN_NUM", pknNum);
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), uidRS);
      }

      // The not-found message is set only in errorMessage; the method still returns normally with
      // false instead of throwing.
      if (!result) {
        errorMessage.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
            new Object[] {
            DataModel.getDefault().getCaption("PKN"), pknNum});
      }

      stmt.close();
      return result;
    }
    catch (Exception ex) {
      // Any failure, including a malformed key, is rethrown as a RemoteException carrying the
      // formatted message, unlike getStructure, which returns false.
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }
}
