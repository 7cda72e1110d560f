package com.jalratro.crosslink.logistics.delivering.waiter;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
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

public class GoodsDeliveryNoteWaiter implements GoodsDeliveryNoteHome {
  /**
   * Looks up one delivery note; key is a two-element array holding the unit (a BigDecimal id or a
   * String code) and the note number. Returns false, with a not-found message, when no header row
   * matches.
   */
  public boolean get(Object key, VariantHolder<Object> recordSets, VariantHolder<String> message) throws RemoteException {
    try {
      Object unitID = ((Object[]) key)[0];
      String gdnNum = (String) ((Object[]) key)[1];

      // A holder with no value gets six empty record sets, so every part of the note is loaded. A
      // null holder only checks whether the note exists.
      if (recordSets != null && recordSets.value == null) {
        recordSets.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
            new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
            new TransientRecordSet() };
      }
      // A caller-supplied array may be shorter than six. Slots past its end stay null, and their
      // queries are skipped below.
      RecordSet recordSet0 = (recordSets != null && ((RecordSet[]) recordSets.value).length >= 1)
          ? ((RecordSet[]) recordSets.value)[0]
          : null;
      RecordSet recordSet1 = (recordSets != null && ((RecordSet[]) recordSets.value).length >= 2)
          ? ((RecordSet[]) recordSets.value)[1]
          : null;
      RecordSet recordSet2 = (recordSets != null && ((RecordSet[]) recordSets.value).length >= 3)
          ? ((RecordSet[]) recordSets.value)[2]
          : null;
      RecordSet recordSet3 = (recordSets != null && ((RecordSet[]) recordSets.value).length >= 4)
          ? ((RecordSet[]) recordSets.value)[3]
          : null;
      RecordSet recordSet4 = (recordSets != null && ((RecordSet[]) recordSets.value).length >= 5)
          ? ((RecordSet[]) recordSets.value)[4]
          : null;
      RecordSet recordSet5 = (recordSets != null && ((RecordSet[]) recordSets.value).length >= 6)
          ? ((RecordSet[]) recordSets.value)[5]
          : null;

      NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
      // The note shares its number with its STB row (A1.STB_NUM = A2.GDN_NUM), so all detail
      // tables below are keyed by STB_NUM. The name and number lookups are outer joins, so a
      // missing referenced row yields nulls rather than dropping the note.
      String sql = "SELECT A1.UNIT_ID, A11.UNIT_CODE, A11.UNIT_NAME, A1.STB_NUM, A1.DOC_DATE, A1.FSCL_DATE, A1.WAREH_ID, A12.UNIT_NUM AS WAREH_NUM, A13.UNIT_NAME AS WAREH_NAME, A1.FSCL_UNIT_ID, A14.UNIT_CODE AS FSCL_UNIT_CODE, A14.UNIT_NAME AS FSCL_UNIT_NAME, A1.COST_GRP_ID, A1.TRAN_UNIT_ID, A33.UNIT_NUM AS TRAN_UNIT_NUM, A34.UNIT_NAME AS TRAN_UNIT_NAME, A1.LGC_WAREH_ID, A35.UNIT_NUM AS LGC_WAREH_NUM, A36.UNIT_NAME AS LGC_WAREH_NAME, A1.DR_TYPE, A1.SRC_DOC_TYPE, A1.SRC_DOC_UNIT_ID, A15.UNIT_CODE AS SRC_DOC_UNIT_CODE, A15.UNIT_NAME AS SRC_DOC_UNIT_NAME, A1.SRC_DOC_NUM, A1.CNTR_NUM, A1.LDG_STB_NUM, A1.INST_STL, A1.BRDG_MODE, A1.LOC_ADOPTED, A1.LOC_ID, A16.LOC_NUM, A1.CLN_AREA_ID, CA.CLN_AREA_NUM, CA.CLN_AREA_NAME, CA.OPT_ALLOC, A1.BXI_ENABLED, A1.BOX_REQD, A1.BOX_SCHD, A10.BST_ADOPTED, A10.AST_ADOPTED, A10.UID_ADOPTED, A10.PICK_UID_REQD, A10.RCK_UID_REQD, A10.BOX_UID_REQD, A1.TTL_EXPD_QTY, A1.TTL_QTY, A1.TTL_EXPD_BOX, A1.TTL_BOX, A1.TTL_PACK, A1.TTL_VAL, A1.TTL_RWD, A1.TTL_TAX, A1.TTL_MKV, A1.TTL_COST, A1.TTL_WGT, A1.FSCL_DATE_APTD, A1.COST_CHG, A1.POST_CTRL, A1.OPR_ID, A17.PRSNL_NUM AS OPR_NUM, A18.FULL_NAME AS OPR_NAME, A1.OP_TIME, A1.EFFECTIVE, A1.SUSPENDED, A1.CANCELLED, A1.REMARKS, A2.GDN_NUM, A2.DELIV_MODE, A2.FSCL_DELIV_MODE, A2.DELIV_RSN, A2.RCV_UNIT_ID, A21.UNIT_CODE AS RCV_UNIT_CODE, A21.UNIT_NAME AS RCV_UNIT_NAME, A2.RCV_WAREH_ID, A23.UNIT_CODE AS RCV_WAREH_CODE, B23.UNIT_NUM AS RCV_WAREH_NUM, A23.UNIT_NAME AS RCV_WAREH_NAME, A2.RCV_FSCL_UNIT_ID, A24.UNIT_CODE AS RCV_FSCL_UNIT_CODE, A24.UNIT_NAME AS RCV_FSCL_UNIT_NAME, A2.DELIV_MTHD, A2.DELIV_PSTD, A2.DELIV_PVN, A2.DELIV_CTY, A2.DELIV_DIST, A2.DELIV_ADDR, A2.RCVR_NAME, A2.RCVR_TEL_NUM, A2.PICK_REQD, A2.RCK_REQD, A2.VEH_REQD, A2.VWC_NUM, A2.CNSN_REQD, A2.CSB_NUM, A2.FTCHR_ID, A25.PRSNL_NUM AS FTCHR_NUM, A26.FULL_NAME AS FTCHR_NAME, A2.FTCH_ST_TIME, A2.FTCH_FIN_TIME, A2.DLVR_ID, A27.PRSNL_NUM AS DLVR_NUM, A28.FULL_NAME AS DLVR_NAME, A2.DELIV_TIME, A2.CNGNR_ID, A29.PRSNL_NUM AS CNGNR_NUM, A210.FULL_NAME AS CNGNR_NAME, A2.CNSN_TIME, A2.END_UNIT_ID, A30.UNIT_CODE AS END_UNIT_CODE, A30.UNIT_NAME AS END_UNIT_NAME,A2.END_WAREH_ID, A31.UNIT_NUM AS END_WAREH_NUM, A32.UNIT_NAME AS END_WAREH_NAME,A1.REVERSED, A1.IS_REV, A1.ORG_STB_NUM, A2.PROGRESS "
          + "FROM (((((((((((((((((((((((((((((STB A1 INNER JOIN GDN A2 ON (A1.UNIT_ID = A2.UNIT_ID AND A1.STB_NUM = A2.GDN_NUM)) LEFT OUTER JOIN WAREH A10 ON (A1.WAREH_ID = A10.WAREH_ID)) INNER JOIN SYS_UNIT A11 ON (A1.UNIT_ID = A11.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER A12 ON (A10.WAREH_ID = A12.UNIT_ID AND A10.OWNER_ID = A12.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT A13 ON (A1.WAREH_ID = A13.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A14 ON (A1.FSCL_UNIT_ID = A14.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A15 ON (A1.SRC_DOC_UNIT_ID = A15.UNIT_ID)) LEFT OUTER JOIN WAREH_LOC A16 ON (A1.WAREH_ID = A16.WAREH_ID AND A1.LOC_ID = A16.LOC_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A17 ON (A1.OPR_ID = A17.PRSNL_ID AND A1.UNIT_ID = A17.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A18 ON (A1.OPR_ID = A18.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT A21 ON (A2.RCV_UNIT_ID = A21.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A23 ON (A2.RCV_WAREH_ID = A23.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER B23 ON (A2.RCV_WAREH_ID = B23.UNIT_ID AND A2.RCV_UNIT_ID = B23.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT A24 ON (A2.RCV_FSCL_UNIT_ID = A24.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A25 ON (A2.FTCHR_ID = A25.PRSNL_ID AND A2.UNIT_ID = A25.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A26 ON (A2.FTCHR_ID = A26.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A27 ON (A2.DLVR_ID = A27.PRSNL_ID AND A2.UNIT_ID = A27.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A28 ON (A2.DLVR_ID = A28.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A29 ON (A2.CNGNR_ID = A29.PRSNL_ID AND A2.UNIT_ID = A29.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A210 ON (A2.CNGNR_ID = A210.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT A30 ON (A2.END_UNIT_ID = A30.UNIT_ID)) LEFT OUTER JOIN WAREH B ON (A2.END_WAREH_ID = B.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER A31 ON (B.OWNER_ID = A31.OWNER_ID AND B.WAREH_ID = A31.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A32 ON (A2.END_WAREH_ID = A32.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER A33 ON (A1.UNIT_ID = A33.OWNER_ID AND A1.TRAN_UNIT_ID = A33.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A34 ON (A1.TRAN_UNIT_ID = A34.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER A35 ON (A1.UNIT_ID = A35.OWNER_ID AND A1.LGC_WAREH_ID = A35.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A36 ON (A1.LGC_WAREH_ID = A36.UNIT_ID)) LEFT OUTER JOIN CLN_AREA CA ON (A1.CLN_AREA_ID = CA.CLN_AREA_ID)) WHERE ";
      BigDecimal p_unit_id = null;
      // The unit is given either by its id or by its code
      if (unitID instanceof BigDecimal) {
        sql += " A1.UNIT_ID = :" + "UNIT_ID";
      } else if (unitID instanceof String) {
        sql += " A11.UNIT_CODE = :" + "UNIT_CODE";
      }
      sql += " AND A1.STB_NUM = :" + "STB_NUM";
      namedStatement.prepare(sql);
      // The parameter set here must match the placeholder appended above. A String key binds
      // UNIT_CODE, not UNIT_ID.
      if (unitID instanceof BigDecimal) {
        namedStatement.setBigDecimal("UNIT_ID", (BigDecimal) unitID);
      } else {
        namedStatement.setString("UNIT_CODE", (String) unitID);
      }
      namedStatement.setString("STB_NUM", gdnNum);
      ResultSet resultSet = namedStatement.executeQuery();

      boolean exist;
      // The numeric unit id is taken from the header row, so the detail queries can bind UNIT_ID
      // even when the caller passed a unit code.
      if (recordSet0 != null) {
        RecordSetHelper.loadFromResultSet(resultSet, recordSet0);
        exist = recordSet0.recordCount() > 0;
        if (exist) {
          p_unit_id = recordSet0.getRecord(0).getField("UNIT_ID").getNumber();
        }
      } else {
        // Without a target record set, only the first row is read, to learn existence and the unit
        // id.
        exist = resultSet.next();
        if (exist) {
          p_unit_id = resultSet.getBigDecimal("UNIT_ID");
        }
        resultSet.close();
      }

      if (exist) {

        if (recordSet1 != null) {
          sql = "SELECT B.PROD_ID, B1.PROD_CODE, B2.PROD_CLS_ID, B2.PROD_CLS_CODE, B2.PROD_NAME, B2.UID_ADOPTED, B2.QTY_DIGIT, B1.COLOR_ID, B1.EDITION, B2.SPEC_GRP_ID, B1.SPEC_ID,  B.LINE_NUM, B.ROW_NUM, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.EXPD_QTY, B.QTY, B.VAL, B.RWD, B.TAX, B.MK_UNIT_PRICE, B.MKV, B.APP_PRICE, B1.INNER_BC, B1.INTL_BC, B.UNIT_COST, B.COST, B.REMARKS "
              + "FROM ((STB_DTL B LEFT OUTER JOIN PRODUCT B1 ON (B.PROD_ID = B1.PROD_ID)) LEFT OUTER JOIN PROD_CLS B2 ON (B1.PROD_CLS_ID = B2.PROD_CLS_ID))  ";

          // The extender runs before WHERE and ORDER BY are appended, so it only sees the
          // SELECT/FROM text. The aliases it may refer to are passed as "B2;B1".
          sql = DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("GDN"), sql,
              "B2;B1");

          // Ordering by line number keeps detail rows in document line order.
          sql += " WHERE B.UNIT_ID = :UNIT_ID AND B.STB_NUM = :STB_NUM ORDER BY B.LINE_NUM, B1.PROD_CODE";

          namedStatement.prepare(sql);
          namedStatement.setBigDecimal("UNIT_ID", p_unit_id);
          namedStatement.setString("STB_NUM", gdnNum);
          resultSet = namedStatement.executeQuery();
          RecordSetHelper.loadFromResultSet(resultSet, recordSet1);
        }

        if (recordSet2 != null) {
          // Subquery C collapses the detail prices to one row per product class, taking MAX of
          // each price. This lets the join attach prices without multiplying box-item rows. The
          // unit join G reads the part of EGN_STR after '@' as a unit id, e.g. "X@12" looks up
          // unit 12. With no '@' the id is NULL, so the BXI_UNIT columns are null.
          sql = "SELECT B.PROD_CLS_ID, B1.PROD_CLS_CODE, B1.PROD_NAME, B1.UID_ADOPTED, B1.QTY_DIGIT, B.COLOR_ID, B.EDITION, B1.SPEC_GRP_ID, B.EGN_STR, B.LINE_NUM, B.SAT_ID, D.SAT_NUM, B.UNIT_QTY, B.EXPD_BOX, B.BOX, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, B.REMARKS, C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, C.APP_PRICE, C.UNIT_COST "
              + "FROM ((((STB_BXI B LEFT OUTER JOIN PROD_CLS B1 ON (B.PROD_CLS_ID = B1.PROD_CLS_ID)) LEFT OUTER JOIN (SELECT A.UNIT_ID, A.STB_NUM, B.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.APP_PRICE) AS APP_PRICE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, MAX(A.UNIT_COST) AS UNIT_COST "
              + "FROM STB_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) GROUP BY A.UNIT_ID, A.STB_NUM, B.PROD_CLS_ID) C ON (B.UNIT_ID = C.UNIT_ID AND B.STB_NUM = C.STB_NUM AND B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN SAT D ON (B.SAT_ID = D.SAT_ID)) LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) ";
          // Only the class alias B1 exists in this query, so only it is passed to the extender.
          sql = DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("GDN"), sql,
              "B1");
          sql += " WHERE B.UNIT_ID = :UNIT_ID AND B.STB_NUM = :STB_NUM ORDER BY B.LINE_NUM, B1.PROD_CLS_CODE";

          namedStatement.prepare(sql);

          namedStatement.setBigDecimal("UNIT_ID", p_unit_id);
          namedStatement.setString("STB_NUM", gdnNum);
          resultSet = namedStatement.executeQuery();
          RecordSetHelper.loadFromResultSet(resultSet, recordSet2);
        }

        if (recordSet3 != null) {
          namedStatement.prepare("SELECT A.BOX_CODE, A.LINE_NUM, A.EXPD_BOX, A.BOX, B.BXI_ENABLED, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID "
              + "FROM (STB_BOX A LEFT OUTER JOIN BOX B ON (A.BOX_CODE= B.BOX_CODE)) WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM " + "ORDER BY A.LINE_NUM, A.BOX_CODE");
          namedStatement.setBigDecimal("UNIT_ID", p_unit_id);
          namedStatement.setString("STB_NUM", gdnNum);
          resultSet = namedStatement.executeQuery();
          RecordSetHelper.loadFromResultSet(resultSet, recordSet3);
        }

        if (recordSet4 != null) {
          // No ORDER BY here, so UID rows come back in whatever order the database returns them.
          namedStatement.prepare("SELECT A.PROD_UID, A.PROD_ID, A.QTY FROM STB_UID A WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM ");
          namedStatement.setBigDecimal("UNIT_ID", p_unit_id);
          namedStatement.setString("STB_NUM", gdnNum);
          resultSet = namedStatement.executeQuery();
          RecordSetHelper.loadFromResultSet(resultSet, recordSet4);
        }

        if (recordSet5 != null) {
          // Document attributes are shared across document types, so the type "GDN" is part of the
          // key.
          namedStatement.prepare("SELECT ATTR_TYPE, ATTR_VAL FROM DOC_ATTR WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
          namedStatement.setString("DOC_TYPE", "GDN");
          namedStatement.setBigDecimal("DOC_UNIT_ID", p_unit_id);
          namedStatement.setString("DOC_NUM", gdnNum);
          resultSet = namedStatement.executeQuery();
          RecordSetHelper.loadFromResultSet(resultSet, recordSet5);
        }
      }

      // Closed on both paths, after all record sets are loaded.
      namedStatement.close();

      // The message is written only when the note is missing, so callers may pass a null message
      // holder only when they expect a hit.
      if (!exist) {
        message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
            DataModel.getDefault().getCaption("GDN"), gdnNum);
      }

      return exist;
    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * Lists delivery notes by unit id. The key, holder and message handling are the same as in the
   * shared loader.
   */
  public boolean list(Object key, VariantHolder<Object> recordSets, VariantHolder<String> message) {
    return loadDeliveryNotes("UNIT_ID", key, recordSets, message);
  }

}
