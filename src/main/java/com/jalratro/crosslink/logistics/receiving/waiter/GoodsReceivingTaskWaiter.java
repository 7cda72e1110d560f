/*
 * Keeps the warehouse receiving task list in WAREH_RCV_TASK and turns its tasks into goods receipt
 * notes. Tasks are registered for a task document, given new totals, suspended, resumed, counted,
 * listed under the caller's warehouse privileges and deleted. list and get share one joined SELECT
 * that adds unit and warehouse codes and names. generate reads each task document through the home
 * its type names, copies header, lines and box lines into note records, adds the note through
 * GoodsReceiptNoteHome, and then deletes the task or counts one more execution of it; several
 * tasks can be merged into one note that is added empty first and filled by a later modify. All
 * work runs on the TxUnit connection, and the writing methods report failure through a message
 * holder and mark the unit for rollback.
 */
package com.jalratro.crosslink.logistics.receiving.waiter;

import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.document.homeintf.ReceivingModeHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.DocBidirectional;
import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Each public method reports success as its boolean result and hands data back through
 * VariantHolder arguments. Failure text goes into the message holder, except in get, which throws
 * RemoteException, and in enquireTodo, which only returns false.
 */
public class GoodsReceivingTaskWaiter implements GoodsReceivingTaskHome {

  private static final String taskSelectSql =

      "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.TASK_DOC_TYPE, A.TASK_DOC_NUM, "
          + "A.TASK_DOC_DATE, A.RCV_MODE, A.TASK_DOC_UNIT_ID, D.UNIT_CODE AS TASK_DOC_UNIT_CODE, D.UNIT_NAME AS TASK_DOC_UNIT_NAME, "
          + "A.WAREH_ID, E.UNIT_NUM AS WAREH_NUM, F.UNIT_NAME AS WAREH_NAME, "
          + "A.DELIV_UNIT_ID, $IIF$(A.DELIV_UNIT_ID = A.UNIT_ID, '*', G.UNIT_NUM) AS DELIV_UNIT_NUM, "
          + "H.UNIT_NAME AS DELIV_UNIT_NAME, "
          + "A.DELIV_WAREH_ID, J.UNIT_NUM AS DELIV_WAREH_NUM, I.UNIT_NAME AS DELIV_WAREH_NAME, "
          + "A.MULTI_IMPL, A.IMPL_TIMES, "
          + "A.TASK_PROP_1, A.TASK_PROP_2, A.TASK_PROP_3, A.TASK_PROP_4, A.TASK_PROP_5, "
          + "A.TTL_QTY, A.TTL_VAL, A.JOIN_TIME, $DATEVALUE$(A.JOIN_TIME) AS JOIN_DATE, "
          + "A.SUSPENDED, A.REMARKS "

          // FROM
          + "FROM (((((((( "

          // [SELECT] WAREH_RCV_TASK
          + "(SELECT A.UNIT_ID, A.TASK_DOC_TYPE, A.TASK_DOC_UNIT_ID, A.TASK_DOC_NUM, "
          + "A.TASK_DOC_DATE, $IIF$(B.PHY_WAREH_ID IS NULL, A.WAREH_ID, B.PHY_WAREH_ID) AS WAREH_ID, "
          + "B.LGC_WAREH_ID, A.RCV_MODE, A.DELIV_UNIT_ID, A.DELIV_WAREH_ID, A.TASK_PROP_1, A.TASK_PROP_2, "
          + "A.TASK_PROP_3, A.TASK_PROP_4, A.TASK_PROP_5, A.TTL_QTY, A.TTL_VAL, A.MULTI_IMPL, A.IMPL_TIMES, "
          + "A.JOIN_TIME, A.SUSPENDED, A.REMARKS "
          + "FROM WAREH_RCV_TASK A LEFT OUTER JOIN WAREH_CLU_DTL B ON (A.WAREH_ID = B.LGC_WAREH_ID)) A  INNER JOIN "
          + "SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT D ON (A.TASK_DOC_UNIT_ID = D.UNIT_ID)) LEFT OUTER JOIN "
          + "SYS_UNIT_OWNER E ON (A.UNIT_ID = E.OWNER_ID AND A.WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN "
          + "SYS_UNIT F ON (A.WAREH_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.UNIT_ID = G.OWNER_ID AND A.DELIV_UNIT_ID = G.UNIT_ID)) LEFT OUTER JOIN "
          + "SYS_UNIT H ON (A.DELIV_UNIT_ID = H.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT I ON (A.DELIV_WAREH_ID = I.UNIT_ID)) LEFT OUTER JOIN "
          + "SYS_UNIT_OWNER J ON (A.DELIV_UNIT_ID = J.OWNER_ID AND A.DELIV_WAREH_ID = J.UNIT_ID))";

  /**
   * Texts for the failures that generate raises itself, such as suspended tasks, foreign
   * warehouses and mixed box modes, read from the Res bundle in this class's package.
   */
  private static final ResourceBundle messages =
      ResourceBundle.getBundle(
          GoodsReceivingTaskWaiter.class.getPackage().getName() + ".Res"); // NOI18N

  /**
   * Reads one task by its full key. A holder whose value is null gets a new TransientRecordSet
   * filled with the joined row; a null holder makes the query only check that the row exists. A
   * missing row gives false with MSG_DOC_DOES_NOT_EXIST in aMessageHolder, and any exception,
   * including a malformed key, is rethrown as RemoteException.
   */
  public boolean get(
      Object aKey, VariantHolder<Object> aObj, VariantHolder<String> aMessageHolder)
      throws RemoteException {
    try {
      // The key must be an Object[] of at least four entries: owner unit id, task document type,
      // task document unit id and task document number, in that order. A wrong type fails on the
      // cast and surfaces as RemoteException.
      BigDecimal unitId = (BigDecimal) ((Object[]) aKey)[0];
      String taskDocType = (String) ((Object[]) aKey)[1];
      BigDecimal taskDocUnitId = (BigDecimal) ((Object[]) aKey)[2];
      String taskDocNum = (String) ((Object[]) aKey)[3];

      // A record set already in the holder is used as given, and the result is loaded into it.
      if (aObj != null && aObj.value == null) {
        aObj.value = new TransientRecordSet();
      }

      RecordSet rcvTask = (aObj != null) ? (RecordSet) aObj.value : null;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
          taskSelectSql
              + "WHERE A.UNIT_ID = :UNIT_ID "
              + "AND A.TASK_DOC_TYPE = :TASK_DOC_TYPE "
              + "AND A.TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID "
              + "AND A.TASK_DOC_NUM = :TASK_DOC_NUM");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("TASK_DOC_TYPE", taskDocType);
      ns.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitId);
      ns.setString("TASK_DOC_NUM", taskDocNum);

      ResultSet rs = ns.executeQuery();
      boolean ok;
      // With a record set, the rows are loaded into it and success means it holds at least one
      // record. Without one, the cursor is read just far enough to see a first row and is then
      // closed.
      if (rcvTask != null) {
        RecordSetHelper.loadFromResultSet(rs, rcvTask);
        ok = rcvTask.recordCount() > 0;
      } else {
        ok = rs.next();
        rs.close();
      }

      // aMessageHolder is written only on this path, when no row matched the key.
      if (!ok) {
        aMessageHolder.value =
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
                DataModel.getDefault().getCaption("WAREH_RCV_TASK"),
                taskDocNum);
      }
      ns.close();
      return ok;
    } catch (Exception e) {
      // Unlike the other methods, get converts any failure into a RemoteException instead of
      // returning false.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * Fills aList.value, which must already hold a RecordSet, with the owner's tasks ordered by
   * JOIN_TIME. aKey carries the caller's filter and goes to ProvideHelper.composeSql together with
   * namedFieldMap. Rows are limited by the user's GOODS_RECEIVING_TASK privilege or, when that
   * check fails and GOODS_RECEIPT_NOTE_PRIVILEGE_BY_MODE is set, by the per-mode privileges.
   * Errors come back as false with the formatted message, and the transaction is not marked for
   * rollback.
   */
  public boolean list(
      Object aKey, VariantHolder<Object> aList, VariantHolder<String> aMessageHolder) {
    try {
      // The cast fails, and list returns false, when the holder does not carry a RecordSet.
      RecordSet recordSet = (RecordSet) aList.value;

      NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

      // Maps the field names a caller can filter or sort on to SQL expressions over the joined
      // tables, because the column aliases of the SELECT list cannot be used inside its WHERE.
      // JOIN_DATE is filtered on the raw JOIN_TIME column.
      HashMap<String, Object> namedFieldMap = new HashMap<String, Object>();
      namedFieldMap.put("TASK_DOC_UNIT_CODE", "D.UNIT_CODE");
      namedFieldMap.put("TASK_DOC_UNIT_NAME", "D.UNIT_NAME");
      namedFieldMap.put("JOIN_TIME", "A.JOIN_TIME");
      namedFieldMap.put("JOIN_DATE", "A.JOIN_TIME");
      namedFieldMap.put("WAREH_NUM", "A.WAREH_ID IS NULL OR E.UNIT_NUM");
      namedFieldMap.put("WAREH_NAME", "F.UNIT_NAME");
      namedFieldMap.put("DELIV_UNIT_NUM", "G.UNIT_NUM");
      namedFieldMap.put("DELIV_UNIT_NAME", "H.UNIT_NAME");
      namedFieldMap.put("DELIV_WAREH_NUM", "J.UNIT_NUM");
      namedFieldMap.put("DELIV_WAREH_NAME", "I.UNIT_NAME");
      namedFieldMap.put("RCV_MODE", "A.RCV_MODE");
      namedFieldMap.put("TASK_DOC_NUM", "A.TASK_DOC_NUM");
      namedFieldMap.put("SUSPENDED", "A.SUSPENDED");
      namedFieldMap.put("REMARKS", "A.REMARKS");

      // The owner is the OWNER_ID topic of the session context, not anything in aKey, so a caller
      // sees only the tasks of the unit the session works for.
      BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

      SysParameterHome sysParameter =
          WaiterFactory.getWaiter(SysParameterHome.class);
      // Decides whether a failed GOODS_RECEIVING_TASK check may fall back to per-mode privileges.
      boolean privilegeByMode =
          BoolStr.getBoolean(
              sysParameter.getValue("GOODS_RECEIPT_NOTE_PRIVILEGE_BY_MODE")); // NOI18N

      // The clause always starts with the owner condition; the privilege branches below only
      // append to it.
      StringBuffer whereClause = new StringBuffer("A.UNIT_ID = :UNIT_ID");
      VariantHolder<Object> privileges = new VariantHolder<Object>();
      VariantHolder<Object> objList = new VariantHolder<Object>();
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

      // examine fills privileges with a Boolean and objList with a BigDecimal[] of object ids;
      // when the Boolean is true, no warehouse limit is added.
      if (sysUserPaHome.examine(
          null, "GOODS_RECEIVING_TASK", (VariantHolder) privileges, (VariantHolder) objList, aMessageHolder)) { // NOI18N
        if (!((Boolean) privileges.value).booleanValue()) {
          StringBuffer objListContent = new StringBuffer("");
          BigDecimal[] objects = (BigDecimal[]) objList.value;

          if (whereClause.length() > 0) {
            whereClause.append(" AND ");
          }

          whereClause.append("(A.WAREH_ID IN (");

          // Example: objects {101, 205} with owner 205 give "A.UNIT_ID = :UNIT_ID AND (A.WAREH_ID
          // IN (101,205) OR A.WAREH_ID IS NULL)". Only the owner's own id in the list also admits
          // tasks without a warehouse.
          boolean appendIdNull = false;

          for (int i = 0; i < objects.length; i++) {
            if (i > 0) {
              objListContent.append(",");
            }
            objListContent.append(objects[i]);
            if (objects[i].compareTo(unitId) == 0) {
              appendIdNull = true;
            }
          }

          // An empty id list still needs a value inside IN (...), so Global.UNKNOWN_ID is written
          // there instead.
          if (objListContent.length() == 0) {
            objListContent.append(Global.UNKNOWN_ID);
          }

          whereClause.append(objListContent);
          whereClause.append(")");
          if (appendIdNull) {
            whereClause.append(" OR A.WAREH_ID IS NULL");
          }
          whereClause.append(")");
        }
      } else {
        // The examine message is kept so that it can be thrown if the per-mode fallback yields no
        // usable mode.
        boolean ok = false;
        String message = aMessageHolder.value;

        // fall back to the privileges granted per receiving mode
        if (privilegeByMode) {
          // The privilege summary is asked for every PRIV_ID that the "LL" leaf matches against
          // "GOODS_RECEIVING_TASK@".
          ConditionTree tree = new ConditionTree();
          tree.setRoot(new ConditionJointNode("AND"));

          ConditionLeafNode node = new ConditionLeafNode("PRIV_ID", RecordFieldFormat.STRING, "LL");
          node.setString("GOODS_RECEIVING_TASK@");
          tree.addChildLast(tree.getRoot(), node);

          HashMap<String, Object> bound = new HashMap<String, Object>();
          bound.put("bound", tree);

          VariantHolder<Object> result = new VariantHolder<Object>();
          result.value = new TransientRecordSet();

          // listSummary fills the TransientRecordSet in result with one record per matching
          // privilege, read through its PRIV_ID field.
          if (sysUserPaHome.listSummary(null, bound, result, aMessageHolder)) {
            RecordSet list = (RecordSet) result.value;
            
            int privCount = 0;
            if (list.recordCount() > 0) {
              if (whereClause.length() > 0) {
                whereClause.append(" AND ");
              }

              whereClause.append("(");
              
              for (int i = 0; i < list.recordCount(); i++) {
                String priv = list.getRecord(i).getField("PRIV_ID").getString();
                // Each PRIV_ID is split on '@', and the second piece becomes an RCV_MODE value. An
                // id with nothing after the '@' gives a single piece and adds no group.
                String[] temp = priv.split("@");
                if (temp.length > 1) {
                  // privCount numbers the mode groups written so far, so the first group gets no
                  // leading OR.
                  if (privCount++ > 0) {
                    whereClause.append(" OR ");
                  }
                  // Each mode gives one group, closed below, that holds the warehouse limit of
                  // that mode's own privilege. Example: X unrestricted and Y limited to {7} yield
                  // "A.UNIT_ID = :UNIT_ID AND ((A.RCV_MODE = 'X') OR (A.RCV_MODE = 'Y' AND
                  // (A.WAREH_ID IN (7))))".
                  whereClause.append("(A.RCV_MODE = '" + temp[1] + "'");
                  // examine runs again for the full PRIV_ID and overwrites privileges and objList;
                  // the warehouse limit is added only when it succeeds with a false flag.
                  if (sysUserPaHome.examine(null, priv, (VariantHolder) privileges, (VariantHolder) objList, aMessageHolder) && !((Boolean) privileges.value).booleanValue()) {
                    StringBuffer objListContent = new StringBuffer("");
                    BigDecimal[] objects = (BigDecimal[]) objList.value;

                    if (whereClause.length() > 0) {
                      whereClause.append(" AND ");
                    }

                    whereClause.append("(A.WAREH_ID IN (");

                    boolean appendIdNull = false;

                    for (int j = 0; j < objects.length; j++) {
                      if (j > 0) {
                        objListContent.append(",");
                      }
                      objListContent.append(objects[j]);
                      if (objects[j].compareTo(unitId) == 0) {
                        appendIdNull = true;
                      }
                    }

                    if (objListContent.length() == 0) {
                      objListContent.append(Global.UNKNOWN_ID);
                    }

                    whereClause.append(objListContent);
                    whereClause.append(")");
                    if (appendIdNull) {
                      whereClause.append(" OR A.WAREH_ID IS NULL");
                    }
                    whereClause.append(")");
                  }
                  whereClause.append(")");
                }
              }
              whereClause.append(")");
              // The fallback counts as granted only when at least one mode group was written;
              // otherwise the kept examine message is thrown below.
              ok = (privCount > 0);
            }
          } else {
            // A failing listSummary aborts with its own message rather than the examine one.
            throw new Exception(aMessageHolder.value);
          }
        }
        if (!ok) {
          throw new Exception(message);
        }
      }

      // composeSql assembles taskSelectSql, the privilege clause, aKey resolved through
      // namedFieldMap and the JOIN_TIME ordering into the prepared statement.
      ProvideHelper.composeSql(
          namedStatement,
          taskSelectSql,
          whereClause.toString(),
          "",
          "",
          "A.JOIN_TIME",
          aKey,
          namedFieldMap);

      // UNIT_ID can be bound only after composing, because the :UNIT_ID parameter exists only once
      // the clause is in the statement.
      namedStatement.setBigDecimal("UNIT_ID", unitId);

      ResultSet rs = namedStatement.executeQuery();
      RecordSetHelper.loadFromResultSet(rs, recordSet);
      namedStatement.close();

      return true;
    } catch (Exception e) {
      // The exception is formatted into the holder; list does not write, so no rollback is
      // requested.
      ExceptionFormat.format(e, aMessageHolder);
      return false;
    }
  }

  /**
   * Builds goods receipt notes from tasks passed as three parallel arrays of task document type,
   * unit id and number. With one task, or with MERGE set in map, each task gets its own note, and
   * several tasks also get one merged note that is added first and later given the summed lines.
   * Without MERGE, several tasks are generated one by one and their note numbers joined. map may
   * carry WAREH_ID, FSCL_DATE, AUTO_EXEC, GEN_DTL and entered DTL, BXI and BOX record sets.
   * keyHolder receives the note number, or the full key array for a note of another unit. Any
   * failure marks the transaction for rollback.
   */
  public boolean generate(
      String[] taskDocType,
      BigDecimal[] taskDocUnitId,
      String[] taskDocNum,
      HashMap<String, Object> map,
      VariantHolder<Object> keyHolder,
      VariantHolder<String> messageHolder) {
    try {
      NamedStatement namedStatement;
      // Tasks are looked up and notes are added for the session's OWNER_ID unit.
      BigDecimal unitId =
          (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

      BigDecimal warehId = (BigDecimal) map.get("WAREH_ID");
      // Without a WAREH_ID, the owner unit stands in as warehouse. Wherever warehId equals unitId,
      // neither the WAREH row nor the receiving mode settings are read, so the box and requirement
      // flags are not taken from them.
      if (warehId == null) {
        warehId = unitId;
      }
      // MERGE selects the merged path for several tasks; a single task takes that path regardless.
      boolean consolidated = BoolStr.getBoolean((String) map.get("MERGE"));

      namedStatement = new NamedStatement(TxUnit.getConnection());
      // Setting SUSPENDED to itself changes nothing; the update count only shows whether the task
      // row exists with SUSPENDED 'T'.
      namedStatement.prepare(
          "UPDATE WAREH_RCV_TASK SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND TASK_DOC_TYPE "
              + "= :TASK_DOC_TYPE AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = "
              + ":TASK_DOC_NUM AND SUSPENDED = :SUSPENDED");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setString("SUSPENDED", "T");

      // Every task is checked before anything is built, so one suspended task stops the whole
      // call.
      for (int i = 0; i < taskDocNum.length; i++) {
        namedStatement.setString("TASK_DOC_TYPE", taskDocType[i]);
        namedStatement.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitId[i]);
        namedStatement.setString("TASK_DOC_NUM", taskDocNum[i]);

        if (namedStatement.executeUpdate() == 1) {
          throw new Exception(messages.getString("MSG_RCV_TASK_HAS_BEEN_SUSPENDED"));
        }
      }

      // One task, or a merge, is built here; several tasks without MERGE go to the else branch,
      // which calls generate once per task.
      if (consolidated || taskDocNum.length <= 1) {

        // A given FSCL_DATE is written into every per-task header, which then counts as having its
        // fiscal date set, so none is derived from delivering stock bills.
        Date firstDate = (Date) map.get("FSCL_DATE");

        // AUTO_EXEC marks a preliminary note: it forces lines to be built, clears ACPT_REQD and
        // PA_REQD, and has the note confirmed and received at the end.
        boolean preliminary = BoolStr.getBoolean((String) map.get("AUTO_EXEC")); // NOI18N

        boolean dtlGen = BoolStr.getBoolean((String) map.get("GEN_DTL")); // NOI18N

        if (preliminary) {
          dtlGen = true;
        }

        // Entered record sets from the caller; any may be null. All three are replaced by
        // BoxHome.sumUpByDoc results when boxes are scheduled and none were entered.
        RecordSet rcvDtl = (RecordSet) map.get("DTL");
        RecordSet rcvBxi = (RecordSet) map.get("BXI");
        RecordSet rcvBox = (RecordSet) map.get("BOX");

        // descard records whether lines were entered by the caller and keeps that value even when
        // rcvDtl is later filled from scheduled boxes. In a merge it gives products missing from
        // the entered lines a zero quantity instead of the task's remaining quantity.
        boolean descard = rcvDtl != null;

        BoxHome boxHome = WaiterFactory.getWaiter(BoxHome.class);
        VariantHolder<Object> dataHolder = new VariantHolder<Object>();
        // byDocsBox maps a box code to its {lines, box lines} contents, which are consumed while
        // sharing boxes out among merged tasks.
        HashMap<String, RecordSet[]> byDocsBox =
            new HashMap<String, RecordSet[]>(); // NOI18N
        // docWithBox maps a peer document key "type,number,unitId" to the comma-joined codes of
        // boxes delivered for it. The key layout must match the one built for each task when boxes
        // are shared out.
        HashMap<String, String> docWithBox = new HashMap<String, String>(); // NOI18N

        String lastDocTypeNumUnitId = "";
        String BoxCodes = "";
        BigDecimal lastUnitId = new BigDecimal(0);

        // The pre-scan runs only for a merge of several tasks with entered boxes and considers
        // only boxes whose DOC_TYPE is "GDN".
        if (consolidated && taskDocNum.length > 1 && rcvBox != null && rcvBox.recordCount() > 0) {
          // Prepared once and rebound per box. For each box, the stock bills of the box's
          // DOC_UNIT_ID whose LDG_STB_NUM equals the box's DOC_NUM give the source documents the
          // box was delivered for.
          namedStatement.prepare(
              "SELECT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM FROM STB WHERE UNIT_ID = :UNIT_ID AND LDG_STB_NUM = :LDG_STB_NUM");

          for (int i = 0; i < rcvBox.recordCount(); i++) {
            Record box = rcvBox.getRecord(i);
            if (box.getField("DOC_TYPE") != null
                && box.getField("DOC_TYPE").getString().equals("GDN")) {
              String boxCode = box.getField("BOX_CODE").getString();
              BigDecimal ldgDocUnitId = box.getField("DOC_UNIT_ID").getNumber();
              String ldgStbNum = box.getField("DOC_NUM").getString();

              namedStatement.setBigDecimal("UNIT_ID", ldgDocUnitId);
              namedStatement.setString("LDG_STB_NUM", ldgStbNum);

              ResultSet ldgStbSrcDocSet = namedStatement.executeQuery();

              while (ldgStbSrcDocSet.next()) {
                String srcDocType = ldgStbSrcDocSet.getString("SRC_DOC_TYPE");
                BigDecimal srcDocUnitId = ldgStbSrcDocSet.getBigDecimal("SRC_DOC_UNIT_ID");
                String srcDocNum = ldgStbSrcDocSet.getString("SRC_DOC_NUM");

                // A stock bill without a source document type is passed over.
                if (srcDocType == null) {
                  continue;
                }

                Object receiving =
                    WaiterFactory.getWaiter(Class.forName(DocIntf.getHome(srcDocType)));

                // Only sources whose home is DocBidirectional are recorded, under the type, number
                // and unit of their peer document. Only keys equal to a task's own key later take
                // part in sharing boxes out.
                if (receiving instanceof DocBidirectional) {
                  DocBidirectional receivingBidirectional = (DocBidirectional) receiving;

                  Object[] keys = new Object[] {srcDocUnitId, srcDocNum};

                  Object poKey = receivingBidirectional.getPeerKey(keys);

                  srcDocType = receivingBidirectional.getPeerType();

                  srcDocUnitId = (BigDecimal) ((Object[]) poKey)[0];
                  srcDocNum = (String) ((Object[]) poKey)[1];

                  // Example: peer type "PUO", number "N1" and unit 12 give "PUO,N1,12"; a second
                  // box "B2" for the same peer turns the value "B1" into "B1,B2".
                  String key =
                      srcDocType + "," + ((String) ((Object[]) poKey)[1]) + "," + srcDocUnitId;

                  // collect the box codes delivered for each peer document
                  if (!docWithBox.containsKey(key)) {
                    docWithBox.put(key, boxCode);
                  } else {
                    BoxCodes = docWithBox.get(key);
                    docWithBox.put(key, BoxCodes + "," + boxCode);
                  }
                }
              }

              // The size check is on the whole map, so once an earlier box has matched a peer,
              // every later GDN box also has its contents loaded and stored, even if it matched
              // nothing itself.
              if (docWithBox.size() > 0) {
                RecordSet dtl = null;
                RecordSet bxi = null;

                if (dtlGen || taskDocNum.length > 1) {
                  dataHolder.value = new RecordSet[3];
                  ((RecordSet[]) dataHolder.value)[1] = new TransientRecordSet();
                  ((RecordSet[]) dataHolder.value)[2] = new TransientRecordSet();

                  // The box contents are loaded whenever lines are built, which every merge does.
                  if (!boxHome.get(boxCode, dataHolder, messageHolder)) {
                    throw new Exception(messageHolder.value);
                  }
                  dtl = ((RecordSet[]) dataHolder.value)[1];
                  bxi = ((RecordSet[]) dataHolder.value)[2];
                }

                // One entry per box code; a code scanned twice keeps the pair loaded last.
                byDocsBox.put(boxCode, new RecordSet[] {dtl, bxi});
              }
            }
          }
        }

        SysParameterHome sysParameter =
            WaiterFactory.getWaiter(SysParameterHome.class);
        boolean privilegeByMode =
            BoolStr.getBoolean(
                sysParameter.getValue("GOODS_RECEIPT_NOTE_PRIVILEGE_BY_MODE")); // NOI18N

        SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
        // The user must hold GOODS_RECEIVING_TASK for the target warehouse. Otherwise, with
        // GOODS_RECEIPT_NOTE_PRIVILEGE_BY_MODE set, holding at least one privilege that the "LL"
        // leaf matches on "GOODS_RECEIVING_TASK@" is enough here.
        if (!sysUserPaHome.validate(null, "GOODS_RECEIVING_TASK", warehId, messageHolder)) { // NOI18N
          boolean ok = false;
          String message = messageHolder.value;

          // fall back to the privileges granted per receiving mode
          if (privilegeByMode) {
            ConditionTree tree = new ConditionTree();
            tree.setRoot(new ConditionJointNode("AND"));

            ConditionLeafNode node =
                new ConditionLeafNode("PRIV_ID", RecordFieldFormat.STRING, "LL");
            node.setString("GOODS_RECEIVING_TASK@");
            tree.addChildLast(tree.getRoot(), node);

            HashMap<String, Object> bound = new HashMap<String, Object>();
            bound.put("bound", tree);

            VariantHolder<Object> result = new VariantHolder<Object>();
            result.value = new TransientRecordSet();

            if (sysUserPaHome.listSummary(null, bound, result, messageHolder)) {
              ok = ((RecordSet) result.value).recordCount() > 0;
            } else {
              // A failing listSummary aborts with its own message; when no per-mode privilege is
              // found, the validate message is thrown instead.
              throw new Exception(messageHolder.value);
            }
          }

          if (!ok) {
            throw new Exception(message);
          }
        }

        // Modes listed in this semicolon-separated value get scheduled boxes when the task
        // document has DOC_BOX rows; an empty value turns the rule off.
        String boxSchedModes = sysParameter.getValue("BOX_SCHEDULED_TRYING_RECEIVE_MODES");
        String[] schedModes =
            boxSchedModes.length() > 0 ? boxSchedModes.split(String.valueOf(';')) : null;

        // Lookup table keyed by task document type; a true entry makes the fiscal date come from
        // the latest delivering stock bill when none was set.
        PatternedCodeTable codeTable =
            new PatternedCodeTable(
                sysParameter.getValue("GOODS_RECEIPT_NOTE_FISCAL_DATE_DERIVES_FROM_DELIVER"));
        // A non-empty value enables MK_UNIT_PRICE lookups. "D" prices at DELIV_UNIT_ID and
        // DELIV_WAREH_ID when the header has a DELIV_UNIT_ID; any other value prices at the
        // receiving unit and warehouse.
        String rtlPrcUnit = sysParameter.getValue("GOODS_RECEIPT_NOTE_RETAIL_PRICE_UNIT");

        // When set, entered boxes do not force box scheduling.
        boolean ignoreBox =
            BoolStr.getBoolean(sysParameter.getValue("GOODS_RECEIVING_TASK_BOX_IGNORABLE"));

        // Price source for isCrossDeliver lines: "TP" uses the product class LST_PRICE, "ZR"
        // writes the zero that lstPrc holds because only "TP" changes it, and the default "NM"
        // keeps the copied prices.
        String bp =
            sysParameter.getValue("EXTERNAL_VIRTUAL_STOCK_BILL_PRICE_SOURCE"); // NOI18N

        if (bp == null || bp.length() == 0) {
          bp = "NM";
        }

        // Prepared once and rebound per product class.
        NamedStatement prodClsRetailPriceStmt = new NamedStatement(TxUnit.getConnection());
        prodClsRetailPriceStmt.prepare("SELECT LST_PRICE FROM PROD_CLS WHERE PROD_CLS_ID = :PROD_CLS_ID");

        // Per-task copies of the task document: header, lines, box lines and the set whose
        // APP_COST feeds APP_PRICE. Index i matches the task arrays.
        RecordSet[] hdrSet = new RecordSet[taskDocNum.length];
        RecordSet[] dtlSet = new RecordSet[taskDocNum.length];
        RecordSet[] bxiSet = new RecordSet[taskDocNum.length];
        RecordSet[] aprPrcSet = new RecordSet[taskDocNum.length];

        // getStructure fills four empty sets with the note's header, line, box-line and box
        // formats. These working sets are emptied and reused for every task.
        dataHolder.value =
            new RecordSet[] {
                new RecordSet(),
              new RecordSet(),
              new RecordSet(),
              new RecordSet()
          };

        GoodsReceiptNoteHome receiptNoteHome =
            WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);

        if (!receiptNoteHome.getStructure(dataHolder, messageHolder)) {
          throw new Exception(messageHolder.value);
        }

        RecordSet hdr = ((RecordSet[]) dataHolder.value)[0];
        RecordSet itm = ((RecordSet[]) dataHolder.value)[1];
        RecordSet itmBx = ((RecordSet[]) dataHolder.value)[2];
        RecordSet box = ((RecordSet[]) dataHolder.value)[3];

        // Clones with the same formats hold the merged note: one header, one line per PROD_ID, one
        // box line per product class, colour, edition and EGN_STR, and one record per box code.
        RecordSet mgHdr = (RecordSet) hdr.clone();
        RecordSet mgItm = (RecordSet) itm.clone();
        RecordSet mgItmBx = (RecordSet) itmBx.clone();
        RecordSet mgBox = (RecordSet) box.clone();

        boolean locAdopted = false;
        BigDecimal rcvLocId = null;

        // LOC_ADOPTED and RCV_LOC_ID come from the WAREH row only for a real warehouse; otherwise
        // the headers get false and a null LOC_ID.
        if (warehId != null && warehId.compareTo(unitId) != 0) {

          namedStatement.prepare(
              "SELECT LOC_ADOPTED, RCV_LOC_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");
          namedStatement.setBigDecimal("WAREH_ID", warehId);

          ResultSet rs3 = namedStatement.executeQuery();
          if (rs3.next()) {
            locAdopted = BoolStr.getBoolean(rs3.getString("LOC_ADOPTED"));
            rcvLocId = rs3.getBigDecimal("RCV_LOC_ID");
          }
          rs3.close();
        }

        // The flags are declared outside the task loop, so a value that is not set again for a
        // task keeps the previous task's. lastBxi and lastBoxSchd hold the previous task's values
        // for the mixing checks.
        boolean bxiEnabled = false;
        boolean boxReqd = false;
        boolean boxSchd = false;
        boolean acptReqd = false;
        boolean paReqd = false;
        boolean instStl = false;
        boolean lastBxi = false;
        boolean lastBoxSchd = false;

        // Number of the merged note, set when it is added during the first task and written as
        // LDG_STB_NUM into every per-task header; it stays null for a single task.
        String ldgStbNum = null;

        int itmLineNum = 1;

        // (0. copy fields pre-preparation)
        for (int i = 0; i < taskDocNum.length; i++) {
          // All task documents are read before any record is built, because the merged header
          // built during the first task is compared with every other header.
          EntityMonoReadable purchasedComm =
              (EntityMonoReadable)
                  WaiterFactory.getWaiter(Class.forName(DocIntf.getHome(taskDocType[i])));

          dataHolder.value =
              new RecordSet[] {new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};

          // Task document homes take {unit id, number} as key and return four sets; a failed read
          // aborts with the home's message.
          if (!purchasedComm.get(
              new Object[] {taskDocUnitId[i], taskDocNum[i]}, dataHolder, messageHolder)) {
            throw new Exception(messageHolder.value);
          }

          hdrSet[i] = ((RecordSet[]) dataHolder.value)[0];
          dtlSet[i] = ((RecordSet[]) dataHolder.value)[1];
          bxiSet[i] = ((RecordSet[]) dataHolder.value)[2];
          aprPrcSet[i] = ((RecordSet[]) dataHolder.value)[3];
        }

        // (1. prepare records of receiving document and detail)

        for (int i = 0; i < taskDocNum.length; i++) {
          // The home is fetched again here because the fiscal date step checks whether it is
          // DocBidirectional.
          EntityMonoReadable purchasedComm =
              (EntityMonoReadable)
                  WaiterFactory.getWaiter(Class.forName(DocIntf.getHome(taskDocType[i])));

          // Setting IMPL_TIMES to itself changes nothing; an update count other than 1 means the
          // task no longer exists.
          namedStatement.prepare(
              "UPDATE WAREH_RCV_TASK SET IMPL_TIMES = IMPL_TIMES WHERE UNIT_ID = "
                  + ":UNIT_ID AND TASK_DOC_TYPE = :TASK_DOC_TYPE "
                  + "AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = :TASK_DOC_NUM");

          namedStatement.setBigDecimal("UNIT_ID", unitId);
          namedStatement.setString("TASK_DOC_TYPE", taskDocType[i]);
          namedStatement.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitId[i]);
          namedStatement.setString("TASK_DOC_NUM", taskDocNum[i]);

          // check if task exists and lock task
          if (namedStatement.executeUpdate() != 1) {
            throw new Exception(
                MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                    DataModel.getDefault().getCaption("WAREH_RCV_TASK"),
                    taskDocNum[i]));
          }

          // whether the receipt note of this task is posted
          boolean isBxiNull = docWithBox.size() == 0 ? true : false;

          // validate task warehouse
          namedStatement.prepare(
              "SELECT $IIF$(B.PHY_WAREH_ID IS NULL, A.WAREH_ID, B.PHY_WAREH_ID) AS WAREH_ID, B.LGC_WAREH_ID, A.RCV_MODE, A.MULTI_IMPL FROM WAREH_RCV_TASK A LEFT OUTER JOIN WAREH_CLU_DTL B ON (A.WAREH_ID = B.LGC_WAREH_ID) "
                  + "WHERE A.UNIT_ID = :UNIT_ID AND A.TASK_DOC_TYPE = :TASK_DOC_TYPE "
                  + "AND A.TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID "
                  + "AND A.TASK_DOC_NUM = :TASK_DOC_NUM");

          namedStatement.setBigDecimal("UNIT_ID", unitId);
          namedStatement.setString("TASK_DOC_TYPE", taskDocType[i]);
          namedStatement.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitId[i]);
          namedStatement.setString("TASK_DOC_NUM", taskDocNum[i]);

          RecordSet rs = new RecordSet();

          RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), rs);

          // A task without a warehouse passes; otherwise its physical warehouse must be the target
          // one. The row is known to exist from the update above.
          if (!rs.getRecord(0).getField("WAREH_ID").isNull()
              && rs.getRecord(0).getField("WAREH_ID").getNumber().compareTo(warehId) != 0) { // NOI18N
            throw new Exception(
                messages.getString("MSG_RCV_TASK_DOES_NOT_BELONG_TO_THE_WAREH")); // NOI18N
          }

          // Set when the task's warehouse is a logical one inside a cluster. It then goes into
          // LGC_WAREH_ID, selects the warehouse for scheduled boxes and rules out isCrossDeliver.
          BigDecimal lgcWarehId =
              rs.getRecord(0).getField("LGC_WAREH_ID").isNull()
                  ? null
                  : rs.getRecord(0).getField("LGC_WAREH_ID").getNumber();

          // The task's own RCV_MODE selects the mode settings, and MULTI_IMPL decides whether the
          // task is deleted or counted after posting.
          String rcvMode = rs.getRecord(0).getField("RCV_MODE").getString();
          boolean multiImpl = BoolStr.getBoolean(rs.getRecord(0).getField("MULTI_IMPL").getString());

          // Header mapping for copyFrom: a key names a note field and a non-null value the task
          // document field it comes from; the fixed keys are given null. The type branches below
          // add sources for DELIV_UNIT_ID, DELIV_WAREH_ID and BRDG_MODE.
          HashMap<String, String> fieldMap = new HashMap<String, String>();
          fieldMap.put("DOC_DATE", null);
          fieldMap.put("FSCL_UNIT_ID", null);
          fieldMap.put("DELIV_FSCL_UNIT_ID", null);
          fieldMap.put("PROGRESS", null);
          fieldMap.put("EFFECTIVE", null);
          fieldMap.put("SUSPENDED", null);
          fieldMap.put("CANCELLED", null);
          // Line mapping of the same kind, filled only where note prices and amounts come from
          // DELIV_* fields.
          HashMap<String, String> prcNameMap = new HashMap<String, String>();
          // The qtyFields are added up and the expdQtyFields subtracted to get each line's
          // remaining quantity; the box fields do the same for box lines. A type without a branch
          // leaves them null, so its lines get quantity 0 unless entered.
          String[] qtyFields = null;
          String[] expdQtyFields = null;
          String[] boxQtyFields = null;
          String[] expdBoxQtyFields = null;

          // For "PUC", "PUO" and "SRC", a true VDR_INVD or VDE_INVD takes quantities, boxes and
          // amounts from the DELIV_* fields, and prices as well when PRC_SITE is "DL"; otherwise
          // QTY and BOX are used.
          if (taskDocType[i].equals("PUC")) {

            fieldMap.put("DELIV_UNIT_ID", "VENDER_ID");
            fieldMap.put("DELIV_WAREH_ID", "VDR_WAREH_ID");
            fieldMap.put("BRDG_MODE", "PU_BRDG_MODE");

            boolean vdrInvd =
                BoolStr.getBoolean(
                    hdrSet[i].getRecord(0).getField("VDR_INVD").getString()); // NOI18N

            // delivery prices when priced at the delivery site
            if (hdrSet[i].getRecord(0).getField("PRC_SITE").getString().equals("DL") // NOI18N
                && vdrInvd) {
              prcNameMap.put("UNIT_PRICE", "DELIV_UNIT_PRICE");
              prcNameMap.put("DISC_RATE", "DELIV_DISC_RATE");
              prcNameMap.put("FNL_PRICE", "DELIV_FNL_PRICE");
            }

            if (vdrInvd) {
              prcNameMap.put("VAL", "DELIV_VAL");
              prcNameMap.put("TAX", "DELIV_TAX");
              prcNameMap.put("MKV", "DELIV_MKV");
              qtyFields = new String[] {"DELIV_QTY"};
              boxQtyFields = new String[] {"DELIV_BOX"};
            } else {
              qtyFields = new String[] {"QTY"};
              boxQtyFields = new String[] {"BOX"};
            }
            expdQtyFields = new String[] {"RCV_QTY"};
            expdBoxQtyFields = new String[] {"RCV_BOX"};

          } else if (taskDocType[i].equals("PUO")) {
            // "PUO" follows "PUC" except that it gives no DELIV_WAREH_ID source.
            fieldMap.put("DELIV_UNIT_ID", "VENDER_ID");
            fieldMap.put("BRDG_MODE", "PU_BRDG_MODE");

            boolean vdrInvd =
                BoolStr.getBoolean(
                    hdrSet[i].getRecord(0).getField("VDR_INVD").getString()); // NOI18N

            // delivery prices when priced at the delivery site
            if (hdrSet[i].getRecord(0).getField("PRC_SITE").getString().equals("DL") // NOI18N
                && vdrInvd) {
              prcNameMap.put("UNIT_PRICE", "DELIV_UNIT_PRICE");
              prcNameMap.put("DISC_RATE", "DELIV_DISC_RATE");
              prcNameMap.put("FNL_PRICE", "DELIV_FNL_PRICE");
            }

            if (vdrInvd) {
              prcNameMap.put("VAL", "DELIV_VAL");
              prcNameMap.put("TAX", "DELIV_TAX");
              prcNameMap.put("MKV", "DELIV_MKV");
              qtyFields = new String[] {"DELIV_QTY"};
              boxQtyFields = new String[] {"DELIV_BOX"};
            } else {
              qtyFields = new String[] {"QTY"};
              boxQtyFields = new String[] {"BOX"};
            }
            expdQtyFields = new String[] {"RCV_QTY"};
            expdBoxQtyFields = new String[] {"RCV_BOX"};

          } else if (taskDocType[i].equals("SRC")) {

            // "SRC" uses VENDEE_ID, VDE_WAREH_ID and SR_BRDG_MODE as its sources.
            fieldMap.put("DELIV_UNIT_ID", "VENDEE_ID");
            fieldMap.put("DELIV_WAREH_ID", "VDE_WAREH_ID");

            fieldMap.put("BRDG_MODE", "SR_BRDG_MODE");

            boolean vdeInvd =
                BoolStr.getBoolean(
                    hdrSet[i].getRecord(0).getField("VDE_INVD").getString()); // NOI18N

            // delivery prices when priced at the delivery site
            if (hdrSet[i].getRecord(0).getField("PRC_SITE").getString().equals("DL") // NOI18N
                && vdeInvd) {
              prcNameMap.put("UNIT_PRICE", "DELIV_UNIT_PRICE");
              prcNameMap.put("DISC_RATE", "DELIV_DISC_RATE");
              prcNameMap.put("FNL_PRICE", "DELIV_FNL_PRICE");
            }

            if (vdeInvd) {
              prcNameMap.put("VAL", "DELIV_VAL");
              prcNameMap.put("TAX", "DELIV_TAX");
              prcNameMap.put("MKV", "DELIV_MKV");
              qtyFields = new String[] {"DELIV_QTY"};
              boxQtyFields = new String[] {"DELIV_BOX"};
            } else {
              qtyFields = new String[] {"QTY"};
              boxQtyFields = new String[] {"BOX"};
            }
            expdQtyFields = new String[] {"RCV_QTY"};
            expdBoxQtyFields = new String[] {"RCV_BOX"};

          } else if (taskDocType[i].equals("CPE")) {

            // "CPE" switches its quantity fields on VDR_INVD but keeps the document's own price
            // fields.
            fieldMap.put("DELIV_UNIT_ID", "VENDER_ID");

            boolean vdrInvd =
                BoolStr.getBoolean(
                    hdrSet[i].getRecord(0).getField("VDR_INVD").getString()); // NOI18N

            if (vdrInvd) {
              qtyFields = new String[] {"DELIV_QTY"};
              boxQtyFields = new String[] {"DELIV_BOX"};
            } else {
              qtyFields = new String[] {"QTY"};
              boxQtyFields = new String[] {"BOX"};
            }
            expdQtyFields = new String[] {"RCV_QTY"};
            expdBoxQtyFields = new String[] {"RCV_BOX"};

          } else if (taskDocType[i].equals("IBC")) {

            // "IBC" and "IBO" take DELIV_UNIT_ID from DELIV_WAREH_OWNER_ID and count DELIV_QTY and
            // DELIV_BOX.
            fieldMap.put("DELIV_UNIT_ID", "DELIV_WAREH_OWNER_ID");

            qtyFields = new String[] {"DELIV_QTY"};
            boxQtyFields = new String[] {"DELIV_BOX"};
            expdQtyFields = new String[] {"RCV_QTY"};
            expdBoxQtyFields = new String[] {"RCV_BOX"};

          } else if (taskDocType[i].equals("IBO")) {

            fieldMap.put("DELIV_UNIT_ID", "DELIV_WAREH_OWNER_ID");

            qtyFields = new String[] {"DELIV_QTY"};
            boxQtyFields = new String[] {"DELIV_BOX"};
            expdQtyFields = new String[] {"RCV_QTY"};
            expdBoxQtyFields = new String[] {"RCV_BOX"};

          } else if (taskDocType[i].equals("IRC")) {

            // "IRC" takes DELIV_UNIT_ID from the document's own UNIT_ID.
            fieldMap.put("DELIV_UNIT_ID", "UNIT_ID");

            qtyFields = new String[] {"DELIV_QTY"};
            boxQtyFields = new String[] {"DELIV_BOX"};
            expdQtyFields = new String[] {"RCV_QTY"};
            expdBoxQtyFields = new String[] {"RCV_BOX"};

          } else if (taskDocType[i].equals("TFN")) {

            fieldMap.put("DELIV_UNIT_ID", "DELIV_UNIT_ID");

            qtyFields = new String[] {"DELIV_QTY"};
            boxQtyFields = new String[] {"DELIV_BOX"};
            expdQtyFields = new String[] {"RCV_QTY"};
            expdBoxQtyFields = new String[] {"RCV_BOX"};

          } else if (taskDocType[i].equals("ALO")) {

            // "ALO" and "ARN" give no DELIV_UNIT_ID source and set only their quantity fields.
            qtyFields = new String[] {"DELIV_QTY"};
            boxQtyFields = new String[] {"DELIV_BOX"};
            expdQtyFields = new String[] {"RCV_QTY"};
            expdBoxQtyFields = new String[] {"RCV_BOX"};

          } else if (taskDocType[i].equals("ARN")) {

            qtyFields = new String[] {"QTY"};
            boxQtyFields = new String[] {"BOX"};
            expdQtyFields = new String[] {"RCV_QTY"};
            expdBoxQtyFields = new String[] {"RCV_BOX"};

          } else if (taskDocType[i].equals("MAV")) {

            // "MAV" and "MRN" choose the quantity field by DELIV_UNIT_INVD and set no box fields.
            boolean dlvInvd =
                BoolStr.getBoolean(
                    hdrSet[i].getRecord(0).getField("DELIV_UNIT_INVD").getString()); // NOI18N
            if (dlvInvd) {
              qtyFields = new String[] {"DELIV_QTY"};
            } else {
              qtyFields = new String[] {"QTY"};
            }
            expdQtyFields = new String[] {"RCV_QTY"};

          } else if (taskDocType[i].equals("MRN")) {

            boolean dlvInvd =
                BoolStr.getBoolean(
                    hdrSet[i].getRecord(0).getField("DELIV_UNIT_INVD").getString()); // NOI18N
            if (dlvInvd) {
              qtyFields = new String[] {"DELIV_QTY"};
            } else {
              qtyFields = new String[] {"QTY"};
            }
            expdQtyFields = new String[] {"RCV_QTY"};

          } else if (taskDocType[i].equals("MFO")) {

            // "MFO" counts two quantities, e.g. FIN_QTY 8 + RWK_QTY 2 - RCV_QTY 4 = 6 still to
            // receive.
            qtyFields = new String[] {"FIN_QTY", "RWK_QTY"};
            expdQtyFields = new String[] {"RCV_QTY"};
          } else if (taskDocType[i].equals("SRO")) {
            qtyFields = new String[] {"QTY"};
            boxQtyFields = new String[] {"BOX"};
            expdQtyFields = new String[] {"RCV_QTY"};
            expdBoxQtyFields = new String[] { "RCV_BOX" };
          }

          // receiving mode settings of the warehouse
          if (warehId != null && warehId.compareTo(unitId) != 0) {
            // Settings of the task's mode at the target warehouse; a mode that cannot be read
            // aborts the call.
            ReceivingModeHome receivingModeHome =
                WaiterFactory.getWaiter(ReceivingModeHome.class);
            dataHolder.value = new RecordSet();

            if (!receivingModeHome.get(warehId, rcvMode, dataHolder, messageHolder)) {
              throw new Exception(messageHolder.value); // NOI18N
            }

            Record rcdRsvMode = ((RecordSet) dataHolder.value).getRecord(0);
            boxSchd = BoolStr.getBoolean(rcdRsvMode.getField("BOX_SCHD").getString());

            // Example: with BOX_SCHEDULED_TRYING_RECEIVE_MODES "M1;M2" and a task in mode M2 whose
            // document has at least one DOC_BOX row, boxes become scheduled although the mode's
            // BOX_SCHD is false.
            if (!boxSchd && schedModes != null) {
              for (String mode : schedModes) {
                if (mode.equals(rcvMode)) {
                  // boxes are scheduled when the task document has boxes
                  namedStatement.prepare(
                      "SELECT COUNT(1) AS CNT FROM DOC_BOX WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
                  namedStatement.setString("DOC_TYPE", taskDocType[i]);
                  namedStatement.setBigDecimal("DOC_UNIT_ID", taskDocUnitId[i]);
                  namedStatement.setString("DOC_NUM", taskDocNum[i]);

                  RecordSet ds = new RecordSet();

                  RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), ds);

                  if (ds.getRecord(0).getField("CNT").getNumber().compareTo(BigDecimal.ZERO) > 0) {
                    boxSchd = true;
                  }
                  break;
                }
              }
            }

            // Scheduled boxes imply BOX_REQD; otherwise the mode's own BOX_REQD applies.
            if (boxSchd) {
              boxReqd = true;
            } else {
              boxReqd = BoolStr.getBoolean(rcdRsvMode.getField("BOX_REQD").getString());
            }

            // Entered boxes switch both box flags on unless GOODS_RECEIVING_TASK_BOX_IGNORABLE is
            // set.
            if (rcvBox != null && !ignoreBox) {
              boxSchd = true;
              boxReqd = true;
            }

            // ACPT_REQD, PA_REQD and INST_STL are copied from the mode and may be cleared below
            // for preliminary or merged notes.
            acptReqd = BoolStr.getBoolean(rcdRsvMode.getField("ACPT_REQD").getString());

            paReqd = BoolStr.getBoolean(rcdRsvMode.getField("PA_REQD").getString());

            instStl = BoolStr.getBoolean(rcdRsvMode.getField("INST_STL").getString());
          }

          // BXI_ENABLED is read only when the task document header has that field; otherwise
          // bxiEnabled keeps the previous task's value.
          if (hdrSet[i].getRecord(0).getField("BXI_ENABLED") != null) {
            bxiEnabled =
                BoolStr.getBoolean(hdrSet[i].getRecord(0).getField("BXI_ENABLED").getString());

            // A document in boxes delivered by piece lines has no box lines delivered (its box
            // quantity fields are empty); its receipt takes the pieces.
            if (bxiEnabled && boxQtyFields != null) {
              bxiEnabled = false;
              for (int m = 0; bxiSet[i] != null && m < bxiSet[i].recordCount(); m++) {
                for (String boxQtyFld : boxQtyFields) {
                  bxiEnabled = bxiEnabled || bxiSet[i].getRecord(m).getField(boxQtyFld).getDouble() != 0;
                }
              }
            }
          }

          // entry box validation
          if (i > 0) {

            // Merged tasks must agree on box-line use, and on box scheduling when the pre-scan
            // matched boxes.
            if (bxiEnabled != lastBxi) {
              throw new Exception(messages.getString("MSG_MIXED_BUSINESS_MODE_IS_NOT_ALLOWED"));
            }

            if (docWithBox.size() > 0 && boxSchd != lastBoxSchd) {
              throw new Exception(
                  messages.getString("MSG_MIXED_BOX_SCHEDULED_MODE_IS_NOT_ALLOWED"));
            }
          } else {
            // For the first task, entered box lines must accompany entered lines when box lines
            // are enabled and must be absent when they are not, and scheduled boxes need entered
            // boxes.
            if (descard) {
              if (bxiEnabled && rcvDtl != null && rcvBxi == null) {
                throw new Exception(messages.getString("MSG_BXI_IS_REQUIRED"));
              }
              if (!bxiEnabled && rcvBxi != null) {
                throw new Exception(messages.getString("MSG_BXI_IS_NOT_REQUIRED"));
              }

              if (boxSchd && rcvDtl != null && rcvBox == null) {
                throw new Exception(messages.getString("MSG_BOX_IS_REQUIRED"));
              }

              // Repeats the entered-box override so that it also holds when no warehouse settings
              // were read.
              if (rcvBox != null && !ignoreBox) {
                boxSchd = true;
                boxReqd = true;
              }
            }
          }

          // Stored for comparison with the next task's flags.
          lastBxi = bxiEnabled;
          lastBoxSchd = boxSchd;

          // load the scheduled boxes of the task document
          if (boxSchd && rcvBox == null) {

            dataHolder.value = new RecordSet[] {new RecordSet(), new RecordSet(), new RecordSet()};

            // With scheduled boxes and none entered, BoxHome sums the task document's boxes, in
            // the logical warehouse if there is one, into expected lines, box lines and boxes.
            if (!boxHome.sumUpByDoc(
                taskDocType[i],
                taskDocUnitId[i],
                taskDocNum[i],
                lgcWarehId != null ? lgcWarehId : warehId,
                "IT", // NOI18N
                "F", // NOI18N
                dataHolder,
                messageHolder)) {
              throw new Exception(messageHolder.value);
            }
            // These replace rcvDtl, rcvBxi and rcvBox for this task and, because rcvBox is then
            // non-null, for every later task too.
            rcvDtl = ((RecordSet[]) dataHolder.value)[0];
            rcvBxi = ((RecordSet[]) dataHolder.value)[1];
            rcvBox = ((RecordSet[]) dataHolder.value)[2];
          }

          // A preliminary note needs boxes only when they are scheduled and never ACPT_REQD or
          // PA_REQD.
          if (preliminary) {
            boxReqd = boxSchd ? boxReqd : false;
            acptReqd = false;
            paReqd = false;
          }

          // mapping records of doc and detail
          if (taskDocNum.length > 1) {
            // During the first task of a merge, the merged header is built and added before any
            // per-task note, so its number can be written into every per-task header as
            // LDG_STB_NUM.
            if (i == 0) {
              Record rcdHdr = mgHdr.append();
              rcdHdr.copyFrom(hdrSet[i].getRecord(0), fieldMap);

              if (firstDate != null) {
                rcdHdr.getField("FSCL_DATE").setDate(firstDate);
              }

              // keep only the header values shared by all task documents
              for (int m = 1; m < hdrSet.length; m++) {

                // Example: REMARKS "x" in the first document and "y" in another clears REMARKS; a
                // field null in the first document stays null.
                Record rcdHdrCmpr = new Record(rcdHdr.getFormat());
                rcdHdrCmpr.copyFrom(hdrSet[m].getRecord(0), fieldMap);

                for (int n = 0; n < rcdHdr.getFormat().fieldCount(); n++) {
                  if (!rcdHdr.getField(n).isNull()
                      && !rcdHdr.getField(n).isSameAs(rcdHdrCmpr.getField(n))) {
                    rcdHdr.getField(n).clear();
                  }
                }
              }

              // The merged header takes the first task's mode and flags; ACPT_REQD and PA_REQD
              // follow the mode here, while per-task headers in a merge get "F".
              rcdHdr.getField("UNIT_ID").setNumber(unitId);
              rcdHdr.getField("WAREH_ID").setNumber(warehId);
              rcdHdr.getField("RCV_MODE").setString(rcvMode);
              rcdHdr.getField("FSCL_RCV_MODE").setString(rcvMode);
              rcdHdr.getField("BXI_ENABLED").setString(BoolStr.getString(bxiEnabled));

              rcdHdr.getField("BOX_REQD").setString(BoolStr.getString(boxReqd));

              rcdHdr.getField("BOX_SCHD").setString(BoolStr.getString(boxSchd));

              rcdHdr.getField("ACPT_REQD").setString(BoolStr.getString(acptReqd));

              rcdHdr.getField("PA_REQD").setString(BoolStr.getString(paReqd));

              rcdHdr.getField("INST_STL").setString(BoolStr.getString(instStl));

              // The merged note's source is "GRN" with number "*" and the owner unit, and its
              // fiscal date does not count as set.
              rcdHdr.getField("FSCL_DATE_APTD").setString("F");
              rcdHdr.getField("SRC_DOC_TYPE").setString("GRN");
              rcdHdr.getField("SRC_DOC_UNIT_ID").setNumber(unitId);
              rcdHdr.getField("SRC_DOC_NUM").setString("*");

              rcdHdr.getField("LOC_ADOPTED").setString(BoolStr.getString(locAdopted));

              rcdHdr.getField("LOC_ID").setNumber(rcvLocId);

              // Only the header record exists so far, so the note is added without lines; lines,
              // box lines and boxes are sent later through modify.
              rcdHdr.post();

              DeltaRecordSet[] deltaRecordSetArray =
                  new DeltaRecordSet[] {
                      new DeltaRecordSet(),
                    new DeltaRecordSet(),
                    new DeltaRecordSet(),
                    new DeltaRecordSet()
                };

              RecordSetHelper.saveToDeltaRecordSet(mgHdr, deltaRecordSetArray[0]);
              RecordSetHelper.saveToDeltaRecordSet(mgItm, deltaRecordSetArray[1]);
              RecordSetHelper.saveToDeltaRecordSet(mgItmBx, deltaRecordSetArray[2]);
              RecordSetHelper.saveToDeltaRecordSet(mgBox, deltaRecordSetArray[3]);

              VariantHolder<Object> deltaAddResult = new VariantHolder<Object>();
              VariantHolder<Object> keyAddResult = new VariantHolder<Object>();

              if (!receiptNoteHome.add(
                  null, deltaRecordSetArray, keyAddResult, deltaAddResult, messageHolder)) {
                throw new Exception(messageHolder.value);
              }

              // Values assigned by the note home during add are copied back into mgHdr, whose
              // DELIV_UNIT_ID and warehouse fields are read for retail prices.
              RecordSetHelper.backfillFromDeltaRecordSet(
                  mgHdr, ((DeltaRecordSet[]) deltaAddResult.value)[0]);

              // The returned key is {unit id, number}; the number goes into ldgStbNum and, for the
              // owner's own note, into keyHolder.
              ldgStbNum = (String) ((Object[]) keyAddResult.value)[1];
              // a note of another unit is returned with its full key
              if (unitId.compareTo((BigDecimal) ((Object[]) keyAddResult.value)[0]) != 0) {
                keyHolder.value = keyAddResult.value;
              } else {
                keyHolder.value = ldgStbNum;
              }
            }

            // A task whose DELIV_UNIT_ID source differs from the first task's clears the merged
            // DELIV_UNIT_ID, so retail prices of later merged lines fall back to the receiving
            // unit and warehouse.
            if (mgHdr.recordCount() > 0
                && !mgHdr.getRecord(0).getField("DELIV_UNIT_ID").isNull()
                && fieldMap.get("DELIV_UNIT_ID") != null
                && fieldMap.get("DELIV_UNIT_ID").length() > 0
                && hdrSet[i]
                    .getRecord(0)
                    .getField(fieldMap.get("DELIV_UNIT_ID"))
                    .getNumber()
                    .compareTo(
                        hdrSet[0]
                            .getRecord(0)
                            .getField(fieldMap.get("DELIV_UNIT_ID"))
                            .getNumber())
                    != 0) {
              mgHdr.getRecord(0).getField("DELIV_UNIT_ID").setNumber(null);

              mgHdr.getRecord(0).getField("DELIV_UNIT_ID").setNumber(null);

              mgHdr.getRecord(0).post();
            }
          }

          boolean isCrossDeliver = false;

          // isCrossDeliver holds when the mode is not "CDPU" or "CMSR", the warehouse is not
          // logical, the type is none of "GDN", "GRN", "RTI" or "RTO", and the task document
          // belongs to a unit other than the owner. Only such lines get the
          // EXTERNAL_VIRTUAL_STOCK_BILL_PRICE_SOURCE pricing.
          if (!rcvMode.equals("CDPU")
              && !rcvMode.equals("CMSR")
              && // NOI18N
              lgcWarehId == null
              && taskDocType[i] != null
              && !taskDocType[i].equals("GDN")
              && !taskDocType[i].equals("GRN")
              && !taskDocType[i].equals("RTI")
              && !taskDocType[i].equals("RTO")
              && // NOI18N
              taskDocUnitId[i] != null
              && unitId.compareTo(taskDocUnitId[i]) != 0) {

            isCrossDeliver = true;
          }

          // The per-task header is the task document's header mapped through fieldMap and then
          // overridden with owner, warehouse, mode and flags.
          Record rcdHdr = hdr.append();
          rcdHdr.copyFrom(hdrSet[i].getRecord(0), fieldMap);

          if (firstDate != null) {
            rcdHdr.getField("FSCL_DATE").setDate(firstDate);
          }

          rcdHdr.getField("UNIT_ID").setNumber(unitId);
          rcdHdr.getField("WAREH_ID").setNumber(warehId);
          if (lgcWarehId != null) {
            rcdHdr.getField("LGC_WAREH_ID").setNumber(lgcWarehId);
          }
          rcdHdr.getField("RCV_MODE").setString(rcvMode);
          rcdHdr.getField("FSCL_RCV_MODE").setString(rcvMode);
          rcdHdr.getField("BXI_ENABLED").setString(BoolStr.getString(bxiEnabled));

          rcdHdr.getField("BOX_SCHD").setString(BoolStr.getString(boxSchd));

          // Inside a merge, a per-task note needs boxes only when scheduled and carries no
          // ACPT_REQD or PA_REQD.
          if (taskDocNum.length > 1) {
            rcdHdr.getField("BOX_REQD").setString(boxSchd ? BoolStr.getString(boxReqd) : "F");

            rcdHdr.getField("ACPT_REQD").setString("F");

            rcdHdr.getField("PA_REQD").setString("F");
          } else {
            rcdHdr.getField("BOX_REQD").setString(BoolStr.getString(boxReqd));

            rcdHdr.getField("ACPT_REQD").setString(BoolStr.getString(acptReqd));

            rcdHdr.getField("PA_REQD").setString(BoolStr.getString(paReqd));
          }

          rcdHdr.getField("INST_STL").setString(BoolStr.getString(instStl));

          // "T" when FSCL_DATE was copied from the document or given in map.
          rcdHdr.getField("FSCL_DATE_APTD").setString(rcdHdr.getField("FSCL_DATE").isNull() ? "F" : "T");

          // Example: with the table true for the task type and no date set yet, a document whose
          // peer has two non-cancelled "D" stock bills on different days gets the later day and
          // FSCL_DATE_APTD "T".
          if (BoolStr.getBoolean(codeTable.get(new String[] {taskDocType[i]}, null))
              && !BoolStr.getBoolean(rcdHdr.getField("FSCL_DATE_APTD").getString())) {

            String docType = taskDocType[i];
            BigDecimal docUnitId = taskDocUnitId[i];
            String docNum = taskDocNum[i];

            // A DocBidirectional home points the lookup at its peer document; a peer key that is
            // not two entries long drops the lookup entirely.
            if (purchasedComm instanceof DocBidirectional) {
              DocBidirectional purchasedCommBidi = (DocBidirectional) purchasedComm;
              String dtFromType = ((DocBidirectional) purchasedComm).getPeerType();
              Object[] dtFromKey =
                  (Object[])
                      purchasedCommBidi.getPeerKey(new Object[] {taskDocUnitId[i], taskDocNum[i]});

              if (dtFromKey != null && dtFromKey.length == 2) {
                docType = dtFromType;
                docUnitId = (BigDecimal) dtFromKey[0];
                docNum = (String) dtFromKey[1];
              } else {
                docType = null;
                docUnitId = null;
                docNum = null;
              }
            }

            if (docType != null && docUnitId != null && docNum != null) {
              // fiscal date of the latest delivering stock bill
              namedStatement.prepare(
                  "SELECT MAX(A.FSCL_DATE) AS FSCL_DATE FROM STB A WHERE A.SRC_DOC_TYPE = "
                      + ":SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND "
                      + "A.SRC_DOC_NUM = :SRC_DOC_NUM AND A.CANCELLED = :CANCELLED AND A.DR_TYPE = :DR_TYPE");
              namedStatement.setString("SRC_DOC_TYPE", docType);
              namedStatement.setBigDecimal("SRC_DOC_UNIT_ID", docUnitId);
              namedStatement.setString("SRC_DOC_NUM", docNum);
              namedStatement.setString("CANCELLED", "F");
              namedStatement.setString("DR_TYPE", "D"); // NOI18N

              ResultSet rs2 = namedStatement.executeQuery();
              java.sql.Date maxStbDate = null;
              if (rs2.next()) {
                maxStbDate = rs2.getDate("FSCL_DATE"); // NOI18N
              }
              rs2.close();

              // Without a matching stock bill the fiscal date stays empty and FSCL_DATE_APTD stays
              // "F".
              if (maxStbDate != null) {
                rcdHdr.getField("FSCL_DATE").setDate(maxStbDate);
                rcdHdr.getField("FSCL_DATE_APTD").setString("T");
              }
            }
          }

          // The per-task note points back at its task document and, in a merge, at the merged note
          // through LDG_STB_NUM.
          rcdHdr.getField("SRC_DOC_TYPE").setString(taskDocType[i]);
          rcdHdr.getField("SRC_DOC_UNIT_ID").setNumber(taskDocUnitId[i]);
          rcdHdr.getField("SRC_DOC_NUM").setString(taskDocNum[i]);
          rcdHdr.getField("LDG_STB_NUM").setString(ldgStbNum);

          rcdHdr.getField("LOC_ADOPTED").setString(BoolStr.getString(locAdopted));

          rcdHdr.getField("LOC_ID").setNumber(rcvLocId);

          // contract number of the purchase order
          if (taskDocType[i].equals("PUO")) {
            rcdHdr
                .getField("CNTR_NUM")
                .setString(
                    hdrSet[i]
                        .getRecord(0)
                        .getField("PSC_NUM")
                        .getString());
          }

          // The header must be posted before lines are built, because retail pricing below reads
          // its unit and warehouse.
          rcdHdr.post();

          // Lines are built when GEN_DTL or AUTO_EXEC asked for them and in every merge; otherwise
          // the note has a header only.
          if (dtlGen || taskDocNum.length > 1) {

            Record rcd;
            int rcdPos = -1;
            VariantHolder<Object> prcRes = new VariantHolder<Object>();

            // prcRes caches the retail price of the product class looked up last, so a lookup runs
            // only when the class changes.
            prcRes.value = new PriceValue();

            // lstPrc and lastProdClsId cache LST_PRICE the same way per task; starting from
            // Global.UNKNOWN_ID, the first real class id triggers a query.
            BigDecimal lstPrc = BigDecimal.ZERO;
            BigDecimal lastProdClsId = Global.UNKNOWN_ID;

            Index index = new Index(new String[] {"PROD_CLS_ID", "PROD_ID"});

            index.build(dtlSet[i]);
            Record[] rcds = index.list();

            for (int m = 0; m < rcds.length; m++) {

              BigDecimal ProdClsId = rcds[m].getField("PROD_CLS_ID").getNumber();
              double entryQty = 0.0;

              // rcdPos is this product's position in the entered lines, or -1 when it was not
              // entered.
              if (descard || rcvDtl != null) {
                rcdPos =
                    rcvDtl.locate(0, "PROD_ID", rcds[m].getField("PROD_ID").getNumber(), 0); // NOI18N
              }

              // entered quantity of a single task, otherwise the remaining quantity of the task
              if (taskDocNum.length <= 1 && rcvDtl != null || descard && rcdPos < 0) {
                if (taskDocNum.length == 1 && rcvDtl != null) {
                  if (rcdPos >= 0) {
                    entryQty = rcvDtl.getRecord(rcdPos).getField("QTY").getDouble();
                  }
                }
              } else {
                if (qtyFields != null) {
                  for (String qtyFld : qtyFields) {
                    entryQty = entryQty + rcds[m].getField(qtyFld).getDouble();
                  }
                }
                if (expdQtyFields != null) {
                  for (String qtyFld : expdQtyFields) {
                    entryQty = entryQty - rcds[m].getField(qtyFld).getDouble();
                  }
                }
              }
              // accumulate into the merged note
              if (taskDocNum.length > 1 && (descard && rcdPos >= 0 || entryQty != 0)) {
                rcd = null;

                // The merged note keeps one line per PROD_ID: the first task line for a product
                // creates it from the copied line with QTY cleared, and later ones add to it.
                int mgPos = mgItm.locate(0, "PROD_ID", rcds[m].getField("PROD_ID").getNumber(), 0);

                if (mgPos >= 0) {
                  rcd = mgItm.getRecord(mgPos);
                } else {
                  rcd = mgItm.append();

                  rcd.copyFrom(rcds[m], prcNameMap);

                  rcd.getField("QTY").clear();

                  // retail price
                  if (rtlPrcUnit != null && rtlPrcUnit.length() > 0) {
                    // The price site is the merged header's unit and warehouse, or with "D" its
                    // DELIV_UNIT_ID and DELIV_WAREH_ID.
                    BigDecimal unitId1 = mgHdr.getRecord(0).getField("UNIT_ID").getNumber();

                    BigDecimal warehId1 = mgHdr.getRecord(0).getField("WAREH_ID").getNumber();

                    if (rtlPrcUnit.equals("D")
                        && !mgHdr.getRecord(0).getField("DELIV_UNIT_ID").isNull()) {
                      unitId1 = mgHdr.getRecord(0).getField("DELIV_UNIT_ID").getNumber();
                      warehId1 = mgHdr.getRecord(0).getField("DELIV_WAREH_ID").getNumber();
                    }

                    // A failed lookup still records the class with a null price, so that class is
                    // not asked for again and MK_UNIT_PRICE stays null.
                    if (!ProdClsId.equals(((PriceValue) prcRes.value).prodClsId)) {
                      RetailPriceHome rtlHome =
                          WaiterFactory.getWaiter(RetailPriceHome.class);

                      if (!rtlHome.get(
                          unitId1, warehId1, "PB", ProdClsId, (VariantHolder) prcRes, messageHolder)) {

                        ((PriceValue) prcRes.value).prodClsId = ProdClsId;
                        ((PriceValue) prcRes.value).finalPrice = null;
                      }
                    }
                    rcd.getField("MK_UNIT_PRICE").setNumber(((PriceValue) prcRes.value).finalPrice);
                  }
                }

                // EXPD_QTY follows QTY, so the merged line expects the summed quantity.
                rcd.getField("QTY").setNumber(rcd.getField("QTY").getNumber().add(new BigDecimal(entryQty)));

                rcd.getField("EXPD_QTY").setNumber(rcd.getField("QTY").getNumber());

                // Only a repeated product adds to VAL, TAX and MKV; a new merged line keeps the
                // amounts copied from its first task line. Posting later divides VAL by QTY, e.g.
                // copied VAL 60 for 6, then 4 more at FNL_PRICE 10, gives VAL 100, QTY 10 and unit
                // price 10.00.
                if (mgPos >= 0) {
                  rcd.getField("VAL")
                      .setNumber(
                          rcd.getField("VAL")
                              .getNumber()
                              .add(
                                  new BigDecimal(rcd.getField("FNL_PRICE").getDouble() * entryQty)
                                      .setScale(2, BigDecimal.ROUND_HALF_UP)));

                  rcd.getField("TAX")
                      .setNumber(
                          rcd.getField("TAX")
                              .getNumber()
                              .add(
                                  new BigDecimal(
                                          rcd.getField("VAL").getDouble()
                                              / (1.0 + rcd.getField("TAX_RATE").getDouble())
                                              * rcd.getField("TAX_RATE").getDouble())
                                      .setScale(2, BigDecimal.ROUND_HALF_UP)));

                  rcd.getField("MKV")
                      .setNumber(
                          rcd.getField("MKV")
                              .getNumber()
                              .add(
                                  new BigDecimal(
                                          rcd.getField("MK_UNIT_PRICE").getDouble() * entryQty)
                                      .setScale(2, BigDecimal.ROUND_HALF_UP)));
                }

                rcd.post();
              }

              // The task's own note gets a line for each product with a nonzero quantity, and for
              // each entered product even at zero.
              if (descard && rcdPos >= 0 || entryQty != 0) {
                rcd = itm.append();

                rcd.copyFrom(rcds[m], prcNameMap);

                if (rtlPrcUnit != null && rtlPrcUnit.length() > 0) {
                  BigDecimal unitId1 = hdr.getRecord(0).getField("UNIT_ID").getNumber();
                  BigDecimal warehId1 = hdr.getRecord(0).getField("WAREH_ID").getNumber();

                  if (rtlPrcUnit.equals("D") && !hdr.getRecord(0).getField("DELIV_UNIT_ID").isNull()) {
                    unitId1 = hdr.getRecord(0).getField("DELIV_UNIT_ID").getNumber();
                    warehId1 = hdr.getRecord(0).getField("DELIV_WAREH_ID").getNumber();
                  }

                  if (!ProdClsId.equals(((PriceValue) prcRes.value).prodClsId)) {
                    RetailPriceHome rtlHome =
                        WaiterFactory.getWaiter(RetailPriceHome.class);

                    if (!rtlHome.get(
                        unitId1, warehId1, "PB", ProdClsId, (VariantHolder) prcRes, messageHolder)) {

                      ((PriceValue) prcRes.value).prodClsId = ProdClsId;
                      ((PriceValue) prcRes.value).finalPrice = null;
                    }
                  }
                  rcd.getField("MK_UNIT_PRICE").setNumber(((PriceValue) prcRes.value).finalPrice);
                }

                // EXPD_QTY keeps the quantity due; in a merge QTY is then set to 0, so received
                // quantities are carried by the merged note.
                rcd.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(entryQty));

                if (taskDocNum.length > 1) {
                  entryQty = 0;
                }

                if (isCrossDeliver) {
                  // "TP" reads LST_PRICE only when the product class differs from the one fetched
                  // last.
                  if (bp.equals("TP") && !lastProdClsId.equals(ProdClsId)) {
                    // get price from production class
                    prodClsRetailPriceStmt.setBigDecimal("PROD_CLS_ID", ProdClsId);
                    ResultSet rs1 = prodClsRetailPriceStmt.executeQuery();
                    rs1.next();
                    lstPrc = rs1.getBigDecimal("LST_PRICE");
                    rs1.close();
                    lastProdClsId = ProdClsId;
                  }

                  // Both "TP" and "ZR" replace the copied prices: UNIT_PRICE and FNL_PRICE become
                  // lstPrc, DISC_RATE becomes 1.
                  if (bp.equals("TP") || bp.equals("ZR") ){
                    rcd.getField("UNIT_PRICE").setNumber(lstPrc);
                    rcd.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                    rcd.getField("FNL_PRICE").setNumber(lstPrc);
                  }
                }

                rcd.getField("QTY").setNumber(BigDecimal.valueOf(entryQty));

                // Defaults: DISC_RATE 1 and FNL_PRICE = UNIT_PRICE × DISC_RATE, e.g. 20 × 0.9 =
                // 18.
                if (rcd.getField("DISC_RATE").isNull()) {
                  rcd.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                }

                if (rcd.getField("FNL_PRICE").isNull()) {
                  rcd.getField("FNL_PRICE")
                      .setNumber(
                          new BigDecimal(
                              rcd.getField("UNIT_PRICE").getDouble()
                                  * rcd.getField("DISC_RATE").getDouble()));
                }

                // VAL = FNL_PRICE × quantity, rounded half up to two places, e.g. 18 × 6 = 108.00;
                // in a merge the quantity is 0 here, so VAL is 0.
                rcd.getField("VAL").setNumber(new BigDecimal(rcd.getField("FNL_PRICE").getDouble() * entryQty).setScale(2, BigDecimal.ROUND_HALF_UP));

                if (rcd.getField("TAX_RATE").isNull()) {
                  rcd.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
                }

                // TAX is taken out of a tax-inclusive VAL as VAL / (1 + rate) × rate, e.g. 113 at
                // 0.13 gives 13.00; a null TAX_RATE is stored as 0 first.
                rcd.getField("TAX")
                    .setNumber(
                        new BigDecimal(
                                rcd.getField("VAL").getDouble()
                                    / (1.0 + rcd.getField("TAX_RATE").getDouble())
                                    * rcd.getField("TAX_RATE").getDouble())
                            .setScale(2, BigDecimal.ROUND_HALF_UP));

                // MKV = MK_UNIT_PRICE × quantity, rounded half up to two places.
                rcd.getField("MKV")
                    .setNumber(
                        new BigDecimal(rcd.getField("MK_UNIT_PRICE").getDouble() * entryQty)
                            .setScale(2, BigDecimal.ROUND_HALF_UP));

                // pre-sale price
                if (aprPrcSet[i] != null
                    && aprPrcSet[i].recordCount() > 0
                    && aprPrcSet[i].getFormat().getField("APP_COST") != null) { // NOI18N

                  // APP_PRICE comes from the APP_COST of the same product class, when the task
                  // document's fourth set has rows and an APP_COST field.
                  int aprPos = aprPrcSet[i].locate(0, "PROD_CLS_ID", rcds[m].getField("PROD_CLS_ID").getNumber(), 0);
                  if (aprPos >= 0) {
                    rcd.getField("APP_PRICE").setNumber(aprPrcSet[i].getRecord(aprPos).getField("APP_COST").getNumber());
                  }
                }


                rcd.post();
              }
            }

            // Box lines follow the same scheme with integer counts, matched on PROD_CLS_ID,
            // COLOR_ID, EDITION and EGN_STR.
            if (bxiSet[i] != null) {
              for (int m = 0; m < bxiSet[i].recordCount(); m++) {
                int entryQty = 0;

                rcdPos = -1;
                if (rcvBxi != null) {
                  rcdPos =
                      rcvBxi.locate(
                          0,
                          new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"}, // NOI18N
                          new Object[] {
                              bxiSet[i].getRecord(m).getField("PROD_CLS_ID").getNumber(),
                            bxiSet[i].getRecord(m).getField("COLOR_ID").getNumber(),
                            bxiSet[i].getRecord(m).getField("EDITION").getString(),
                            bxiSet[i].getRecord(m).getField("EGN_STR").getString()
                        },
                        0);
                }

                // Same three cases as for lines, using the entered box line's QTY.
                if (taskDocNum.length <= 1 && rcvBxi != null || descard && rcdPos < 0) {
                  if (taskDocNum.length == 1 && rcvBxi != null) {
                    if (rcdPos >= 0) {
                      entryQty = rcvBxi.getRecord(rcdPos).getField("QTY").getInt();
                    }
                  }
                } else {
                  if (boxQtyFields != null) {
                    for (String boxQtyFld : boxQtyFields) {
                      entryQty =
                          entryQty + bxiSet[i].getRecord(m).getField(boxQtyFld).getInt();
                    }
                  }
                  if (expdQtyFields != null) {
                    for (String expdBoxQtyFld : expdBoxQtyFields) {
                      entryQty =
                          entryQty - bxiSet[i].getRecord(m).getField(expdBoxQtyFld).getInt();
                    }
                  }
                }

                // accumulate into the merged note
                if (taskDocNum.length > 1 && (descard && rcdPos >= 0 || entryQty != 0)) {
                  rcd = null;

                  // The merged box line for the same product class, colour, edition and EGN_STR is
                  // created once and its BOX summed; EXPD_BOX follows BOX.
                  int mgPos =
                      mgItmBx.locate(
                          0,
                          new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"}, // NOI18N
                          new Object[] {
                              bxiSet[i].getRecord(m).getField("PROD_CLS_ID").getNumber(),
                            bxiSet[i].getRecord(m).getField("COLOR_ID").getNumber(),
                            bxiSet[i].getRecord(m).getField("EDITION").getString(),
                            bxiSet[i].getRecord(m).getField("EGN_STR").getString()
                        },
                        0);

                  if (mgPos >= 0) {
                    rcd = mgItmBx.getRecord(mgPos);
                  } else {
                    rcd = mgItmBx.append();

                    // A null mapping copies the box line's fields unrenamed.
                    rcd.copyFrom(bxiSet[i].getRecord(m), null);

                    rcd.getField("BOX").clear();
                  }

                  rcd
                      .getField("BOX")
                      .setNumber(rcd.getField("BOX").getNumber().add(new BigDecimal(entryQty)));

                  rcd.getField("EXPD_BOX").setNumber(rcd.getField("BOX").getNumber());
                  rcd.post();
                }

                if (descard && rcdPos >= 0 || entryQty != 0) {

                  rcd = itmBx.append();

                  rcd.copyFrom(bxiSet[i].getRecord(m), null);

                  // EXPD_BOX keeps the count due, and in a merge BOX becomes 0 for the per-task
                  // note.
                  rcd.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(entryQty));

                  if (taskDocNum.length > 1) {
                    entryQty = 0;
                  }

                  rcd.getField("BOX").setNumber(BigDecimal.valueOf(entryQty));

                  // LINE_NUM is the position in the task document's box lines, so skipped lines
                  // leave gaps, e.g. 1 and 3 when the second has nothing due.
                  rcd.getField("LINE_NUM").setNumber(new BigDecimal(m + 1));
                  rcd.post();
                }
              }
            }

            // collect and cumulate batch of boxes
            if (rcvBox != null && boxReqd) {
              // Boxes are written only when box data exists and boxes are required.
              for (int m = 0; m < rcvBox.recordCount(); m++) {
                Record rcd2 = rcvBox.getRecord(m);
                String boxCode = rcd2.getField("BOX_CODE").getString();

                // In a merge each box code appears once in the merged note with BOX and EXPD_BOX
                // 1, however many tasks list it.
                if (taskDocNum.length > 1) {
                  rcd = null;

                  int mgPos = mgBox.locate(0, "BOX_CODE", boxCode, 0);

                  if (mgPos >= 0) {
                    rcd = mgBox.getRecord(mgPos);
                  } else {
                    rcd = mgBox.append();
                  }

                  rcd.getField("BOX_CODE").setString(boxCode);

                  rcd.getField("BOX").setNumber(BigDecimal.ONE);

                  rcd.getField("EXPD_BOX").setNumber(BigDecimal.ONE);

                  rcd.post();
                }

                boolean isUsedBox = true;

                // A box belongs to this task when its DOC_TYPE, DOC_NUM and DOC_UNIT_ID are the
                // task's; a box set without a DOC_TYPE field assigns every box to every task.
                if (rcd2.getField("DOC_TYPE") != null) {
                  isUsedBox = rcd2.getField("DOC_TYPE").getString().equals(taskDocType[i])
                      && rcd2.getField("DOC_NUM").getString().equals(taskDocNum[i])
                      && rcd2.getField("DOC_UNIT_ID").getNumber().compareTo(taskDocUnitId[i]) == 0;
                }
                if (isUsedBox) {

                  rcd = box.append();

                  rcd.getField("BOX_CODE").setString(boxCode);

                  rcd.getField("EXPD_BOX").setNumber(BigDecimal.ONE);

                  // In a merge a per-task box is expected but not received, so BOX is 0.
                  rcd.getField("BOX")
                      .setNumber(taskDocNum.length > 1 ? BigDecimal.ZERO : BigDecimal.ONE);

                  rcd.post();
                }
              }

              // share the delivered boxes out among the merged task documents
              if (consolidated && taskDocNum.length > 1) {
                // Built in the same "type,number,unitId" layout as the pre-scan keys.
                String docKey = taskDocType[i] + "," + taskDocNum[i] + "," + taskDocUnitId[i];
                if (docWithBox.get(docKey) != null) {
                  // A task with pre-scanned boxes gets neither BOX_SCHD nor BOX_REQD on its own
                  // note; its expected quantities are cut down to what its boxes still hold.
                  rcdHdr.getField("BOX_SCHD").setString("F");
                  rcdHdr.getField("BOX_REQD").setString("F");
                  rcdHdr.post();
                  String[] boxCodes = docWithBox.get(docKey).split(",");
                  for (int n = 0; n < itm.recordCount(); n++) {
                    // Box contents are consumed in the order of the box codes, so what this task
                    // uses is gone for later tasks sharing those boxes. Example: EXPD_QTY 10 with
                    // boxes holding 6 and 3 uses 6, then 3, leaves remain 1 and sets EXPD_QTY to
                    // 9.
                    int remain = itm.getRecord(n).getField("EXPD_QTY").getNumber().intValue();
                    BigDecimal prodId = itm.getRecord(n).getField("PROD_ID").getNumber();
                    for (int k = 0; k < boxCodes.length; k++) {
                      // Every box code in docWithBox was put into byDocsBox by the pre-scan, so
                      // this lookup returns a pair with the box contents loaded.
                      RecordSet boxItm = byDocsBox.get(boxCodes[k])[0];
                      int boxPos = boxItm.locate(0, "PROD_ID", prodId, 0);
                      if (boxPos >= 0) {
                        int boxQty = boxItm.getRecord(boxPos).getField("QTY").getNumber().intValue();
                        if (boxQty > 0) {
                          // Finding box content left for any line is what lets this task's note be
                          // posted.
                          isBxiNull = true;
                          int min = Math.min(boxQty, remain);
                          boxItm.getRecord(boxPos).getField("QTY").setNumber(new BigDecimal(boxQty - min));
                          remain -= min;
                          if (remain == 0) {
                            break;
                          }
                        }
                      }
                    }
                    if (remain != 0) {
                      itm.getRecord(n).getField("EXPD_QTY")
                          .setNumber(itm.getRecord(n).getField("EXPD_QTY").getNumber()
                              .subtract(new BigDecimal(remain)));
                    }
                  }
                  if (itmBx.recordCount() > 0) {
                    for (int n = 0; n < itmBx.recordCount(); n++) {
                      // Box lines are cut down the same way, consuming the BOX counts of matching
                      // box lines in the loaded box contents.
                      int remain = itmBx.getRecord(n).getField("EXPD_BOX").getNumber().intValue();
                      BigDecimal prodClsId = itmBx.getRecord(n).getField("PROD_CLS_ID").getNumber();
                      BigDecimal colorId = itmBx.getRecord(n).getField("COLOR_ID").getNumber();
                      String egnStr = itmBx.getRecord(n).getField("EGN_STR").getString();
                      String edition = itmBx.getRecord(n).getField("EDITION").getString();
                      for (int k = 0; k < boxCodes.length; k++) {
                        RecordSet boxBxi = byDocsBox.get(boxCodes[k])[1];
                        int boxPos = boxBxi.locate(0,
                            new String[] {"PROD_CLS_ID", "COLOR_ID", "EGN_STR", "EDITION"},
                            new Object[] {prodClsId, colorId, egnStr, edition}, 0);
                        if (boxPos >= 0) {
                          int boxQty = boxBxi.getRecord(boxPos).getField("BOX").getNumber().intValue();
                          if (boxQty > 0) {
                            int min = Math.min(boxQty, remain);
                            boxBxi.getRecord(boxPos).getField("BOX").setNumber(new BigDecimal(boxQty - min));
                            remain -= min;
                            if (remain == 0) {
                              break;
                            }
                          }
                        }
                      }
                      if (remain != 0) {
                        itmBx.getRecord(n).getField("EXPD_BOX")
                            .setNumber(itmBx.getRecord(n).getField("EXPD_BOX").getNumber()
                                .subtract(new BigDecimal(remain)));
                      }
                    }
                  }
                } else {
                  // A task without pre-scanned boxes is posted; its expected quantities are zeroed
                  // and then rebuilt as the summed contents of the boxes assigned to its note.
                  isBxiNull = true;
                  for (int n = 0; n < itm.recordCount(); n++) {
                    itm.getRecord(n).getField("EXPD_QTY").setNumber(BigDecimal.ZERO);
                  }
                  for (int n = 0; n < itmBx.recordCount(); n++) {
                    itmBx.getRecord(n).getField("EXPD_BOX").setNumber(BigDecimal.ZERO);
                  }
                  // expected quantities are the contents of the boxes of this note
                  for (int n = 0; n < box.recordCount(); n++) {
                    dataHolder.value = new RecordSet[3];
                    ((RecordSet[]) dataHolder.value)[1] = new TransientRecordSet();
                    ((RecordSet[]) dataHolder.value)[2] = new TransientRecordSet();
                    if (!boxHome.get(box.getRecord(n).getField("BOX_CODE").getString(),
                        dataHolder, messageHolder)) {
                      throw new Exception(messageHolder.value);
                    }
                    RecordSet boxDtl = ((RecordSet[]) dataHolder.value)[1];
                    RecordSet boxBxi = ((RecordSet[]) dataHolder.value)[2];
                    for (int k = 0; k < boxDtl.recordCount(); k++) {
                      BigDecimal prodId = boxDtl.getRecord(k).getField("PROD_ID").getNumber();
                      BigDecimal qty = boxDtl.getRecord(k).getField("QTY").getNumber();
                      // Box contents for products or box lines the note does not have are passed
                      // over.
                      int itmPos = itm.locate(0, "PROD_ID", prodId, 0);
                      if (itmPos >= 0) {
                        itm.getRecord(itmPos).getField("EXPD_QTY")
                            .setNumber(itm.getRecord(itmPos).getField("EXPD_QTY").getNumber().add(qty));
                      }
                    }
                    for (int k = 0; k < boxBxi.recordCount(); k++) {
                      BigDecimal prodClsId = boxBxi.getRecord(k).getField("PROD_CLS_ID").getNumber();
                      BigDecimal colorId = boxBxi.getRecord(k).getField("COLOR_ID").getNumber();
                      String egnStr = boxBxi.getRecord(k).getField("EGN_STR").getString();
                      BigDecimal boxQty = boxBxi.getRecord(k).getField("BOX").getNumber();
                      int itmBxPos = itmBx.locate(0,
                          new String[] {"PROD_CLS_ID", "COLOR_ID", "EGN_STR", "EDITION"},
                          new Object[] {prodClsId, colorId, egnStr,
                              boxBxi.getRecord(k).getField("EDITION").getString()}, 0);
                      if (itmBxPos >= 0) {
                        itmBx.getRecord(itmBxPos).getField("EXPD_BOX")
                            .setNumber(itmBx.getRecord(itmBxPos).getField("EXPD_BOX").getNumber().add(boxQty));
                      }
                    }
                  }
                }
              }
            }
          }

          // post the receipt note of this task
          if (isBxiNull) {

            // The note is added from the working sets; add returns its key and the stored records.
            DeltaRecordSet[] deltaRecordSetArray;

            deltaRecordSetArray =
                new DeltaRecordSet[] {
                    new DeltaRecordSet(),
                  new DeltaRecordSet(),
                  new DeltaRecordSet(),
                  new DeltaRecordSet()
              };

            RecordSetHelper.saveToDeltaRecordSet(hdr, deltaRecordSetArray[0]);
            RecordSetHelper.saveToDeltaRecordSet(itm, deltaRecordSetArray[1]);
            RecordSetHelper.saveToDeltaRecordSet(itmBx, deltaRecordSetArray[2]);
            RecordSetHelper.saveToDeltaRecordSet(box, deltaRecordSetArray[3]);

            VariantHolder<Object> deltaAddResult = new VariantHolder<Object>();
            VariantHolder<Object> keyAddResult = new VariantHolder<Object>();

            if (!receiptNoteHome.add(
                null, deltaRecordSetArray, keyAddResult, deltaAddResult, messageHolder)) {
              throw new Exception(messageHolder.value);
            }

            // For a single task its key goes to keyHolder; in a merge keyHolder keeps the merged
            // note's key.
            if (taskDocNum.length == 1) {
              // a note of another unit is returned with its full key
              if (unitId.compareTo((BigDecimal) ((Object[]) keyAddResult.value)[0]) != 0) {
                keyHolder.value = keyAddResult.value;
              } else {
                keyHolder.value = (String) ((Object[]) keyAddResult.value)[1];
              }
            }

            // count the execution of a multiple task, otherwise remove the task
            if (multiImpl) {

              // A multi-execution task stays and counts one more execution; any other task is
              // deleted once its note exists.
              namedStatement.prepare(
                  "UPDATE WAREH_RCV_TASK SET IMPL_TIMES = IMPL_TIMES + 1 WHERE UNIT_ID = :UNIT_ID AND "
                      + "TASK_DOC_TYPE = :TASK_DOC_TYPE AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND "
                      + "TASK_DOC_NUM = :TASK_DOC_NUM");
            } else {

              namedStatement.prepare(
                  "DELETE FROM WAREH_RCV_TASK WHERE UNIT_ID = :UNIT_ID AND TASK_DOC_TYPE = "
                      + ":TASK_DOC_TYPE AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = "
                      + ":TASK_DOC_NUM");
            }

            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("TASK_DOC_TYPE", taskDocType[i]);
            namedStatement.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitId[i]);
            namedStatement.setString("TASK_DOC_NUM", taskDocNum[i]);

            namedStatement.executeUpdate();


            // Runs whatever is registered under the class name plus ".generate", with the key
            // returned by add.
            WedgeManager.run(
                GoodsReceivingTaskWaiter.class.getName() + ".generate",
                keyAddResult.value);
          }

          // The working sets are reused for the next task: tracing is off while they are emptied
          // and back on before the next task appends records.
          hdr.setTrace(false);
          itm.setTrace(false);
          itmBx.setTrace(false);
          box.setTrace(false);

          hdr.clear();
          itm.clear();
          itmBx.clear();
          box.clear();

          hdr.setTrace(true);
          itm.setTrace(true);
          itmBx.setTrace(true);
          box.setTrace(true);
        }

        // posting (consolidated)
        if (taskDocNum.length > 1) {
          // post to receiving document and detail
          for (int i = 0; i < mgItm.recordCount(); i++) {

            // The merged unit price is the summed VAL over the summed QTY, rounded to two places,
            // or 0 for a zero quantity.
            BigDecimal qty = mgItm.getRecord(i).getField("QTY").getNumber();
            BigDecimal val = mgItm.getRecord(i).getField("VAL").getNumber();

            if (qty.compareTo(BigDecimal.ZERO) != 0) {
              mgItm.getRecord(i).getField("UNIT_PRICE").setNumber(val.divide(qty, 2, BigDecimal.ROUND_HALF_UP));
            } else {
              mgItm.getRecord(i).getField("UNIT_PRICE").setNumber(BigDecimal.ZERO);
            }

            // The discount is folded into the average, so FNL_PRICE equals UNIT_PRICE.
            mgItm.getRecord(i).getField("DISC_RATE").setNumber(BigDecimal.ONE);
            mgItm.getRecord(i).getField("FNL_PRICE").setNumber(mgItm.getRecord(i).getField("UNIT_PRICE").getNumber());

            if (mgItm.getRecord(i).getField("TAX_RATE").isNull()) {
              mgItm.getRecord(i).getField("TAX_RATE").setNumber(BigDecimal.ZERO);
            }

            // entered quantity
            if (null != rcvDtl) {
              // With entered lines, the received quantity is the entered one, 0 for products not
              // entered; otherwise the summed quantity due stays.
              int rcdPos =
                  rcvDtl.locate(0, "PROD_ID", mgItm.getRecord(i).getField("PROD_ID").getNumber(), 0); // NOI18N
              qty = BigDecimal.ZERO;
              if (rcdPos >= 0) {
                qty = rcvDtl.getRecord(rcdPos).getField("QTY").getNumber();
              }
            }

            mgItm.getRecord(i).getField("QTY").setNumber(qty);

            mgItm.getRecord(i).getField("EXPD_QTY").setNumber(qty);

            // Amounts are recomputed in BigDecimal, e.g. unit price 12.50 (VAL 100 over 8) and 5
            // entered give VAL 62.50 and, at TAX_RATE 0.13, TAX 62.50 × 0.13 / 1.13 = 7.19.
            mgItm.getRecord(i).getField("VAL").setNumber(mgItm.getRecord(i).getField("FNL_PRICE").getNumber().multiply(qty).setScale(2, BigDecimal.ROUND_HALF_UP));

            mgItm.getRecord(i).getField("TAX").setNumber(mgItm.getRecord(i).getField("VAL").getNumber().multiply(mgItm.getRecord(i).getField("TAX_RATE").getNumber()).divide(BigDecimal.ONE.add(mgItm.getRecord(i).getField("TAX_RATE").getNumber()), 2, BigDecimal.ROUND_HALF_UP));

            mgItm.getRecord(i).getField("MKV").setNumber(mgItm.getRecord(i).getField("MK_UNIT_PRICE").getNumber().multiply(qty).setScale(2, BigDecimal.ROUND_HALF_UP));

            mgItm.post();
          }

          // With entered box lines, merged counts come from BOX, from QTY when the entered set has
          // no BOX field, and 0 for box lines not entered; without them the summed counts stay.
          if (rcvBxi != null) {
            for (int i = 0; i < mgItmBx.recordCount(); i++) {
              int rcdPos =
                  rcvBxi.locate(
                      0,
                      new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"}, // NOI18N
                      new Object[] {
                          mgItmBx.getRecord(i).getField("PROD_CLS_ID").getNumber(),
                        mgItmBx.getRecord(i).getField("COLOR_ID").getNumber(),
                        mgItmBx.getRecord(i).getField("EDITION").getString(),
                        mgItmBx.getRecord(i).getField("EGN_STR").getString()
                    },
                    0);

              BigDecimal boxQty = BigDecimal.ZERO;

              if (rcdPos >= 0) {
                if (rcvBxi.getRecord(rcdPos).getField("BOX") != null) {
                  boxQty = rcvBxi.getRecord(rcdPos).getField("BOX").getNumber();
                } else if (rcvBxi.getRecord(rcdPos).getField("QTY") != null) {
                  boxQty = rcvBxi.getRecord(rcdPos).getField("QTY").getNumber();
                }
              }

              mgItmBx.getRecord(i).getField("BOX").setNumber(boxQty);

              mgItmBx.getRecord(i).getField("EXPD_BOX").setNumber(boxQty);

              mgItmBx.post();
            }
          }

          // The merged header is read back as stored; OPR_ID is cleared before it goes to modify.
          dataHolder.value = new RecordSet[4];
          ((RecordSet[]) dataHolder.value)[0] = new RecordSet();

          // ldgStbNum was set when the merged note was added during the first task.
          if (!receiptNoteHome.get(
              new Object[] {unitId, ldgStbNum}, dataHolder, messageHolder)) {
            throw new Exception(messageHolder.value);
          }

          RecordSet rdHdr = ((RecordSet[]) dataHolder.value)[0];

          rdHdr.getRecord(0).getField("OPR_ID").clear();

          VariantHolder<Object> keyAddResult = new VariantHolder<Object>();

          DeltaRecordSet[] deltaRecordSetArray =
              new DeltaRecordSet[] {
                  new DeltaRecordSet(),
                new DeltaRecordSet(),
                new DeltaRecordSet(),
                new DeltaRecordSet()
            };

          RecordSetHelper.saveToDeltaRecordSet(rdHdr, deltaRecordSetArray[0]);

          RecordSetHelper.saveToDeltaRecordSet(mgItm, deltaRecordSetArray[1]);

          RecordSetHelper.saveToDeltaRecordSet(mgItmBx, deltaRecordSetArray[2]);

          RecordSetHelper.saveToDeltaRecordSet(mgBox, deltaRecordSetArray[3]);

          VariantHolder<Object> messageAddHolder = new VariantHolder<Object>();

          // modify sends the stored header with every merged line, box line and box to the note
          // added earlier.
          if (!receiptNoteHome.modify(
              new Object[] {unitId, ldgStbNum},
              deltaRecordSetArray,
              keyAddResult,
              messageAddHolder,
              messageHolder)) {
            throw new Exception(messageHolder.value);
          }


          // The same hook as after each task note, here given the merged note's key.
          WedgeManager.run(
              GoodsReceivingTaskWaiter.class.getName() + ".generate",
                  new Object[] {unitId, ldgStbNum});
        }

        // automatic goods receipt sheet
        Object[] noteKey;
        // A returned key array is used as is, and a bare number is paired with the owner unit.
        if (keyHolder.value.getClass().isArray()) {
          noteKey = (Object[]) keyHolder.value;
        } else {
          noteKey = new Object[] {unitId, keyHolder.value};
        }

        // A preliminary note is confirmed and then received at once; either failing aborts with
        // its message.
        if (preliminary) {
          if (!receiptNoteHome.confirm(noteKey, null, messageHolder)
              || !receiptNoteHome.receive(noteKey, null, messageHolder)) {
            throw new Exception(messageHolder.value);
          }
        }

        return true;

      } else {

        // splicing and cumulating

        String keys = "";

        // Going through WaiterFactory calls the three-value generate, which wraps each task in
        // one-element arrays, so each comes back here as a single task.
        GoodsReceivingTaskHome self =
            WaiterFactory.getWaiter(GoodsReceivingTaskHome.class);

        for (int i = 0; i < taskDocNum.length; i++) {
          if (!self.generate(
              taskDocType[i], taskDocUnitId[i], taskDocNum[i], map, keyHolder, messageHolder)) {
            throw new Exception(messageHolder.value);
          }
          // Example: notes "N1" and "N2" leave keyHolder.value as "N1;N2"; a full key array
          // contributes its number.
          if (keys.length() > 0) {
            keys += ";";
          }
          if (keyHolder.value.getClass().isArray()) {
            keys += (String) ((Object[]) keyHolder.value)[1];
          } else {
            keys += keyHolder.value;
          }
        }
        keyHolder.value = keys;
        return true;
      }

    } catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);
      // Marks the transaction for rollback, so that tasks already handled in this call are not
      // committed with the failure.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Records a receiving task for a task document, or updates the totals of an existing one, and
   * may generate its note at once. aDtl supplies WAREH_ID, RCV_MODE, TTL_QTY and TTL_VAL, and for
   * new rows TASK_DOC_DATE, DELIV_UNIT_ID, DELIV_WAREH_ID, MULTI_IMPL and REMARKS; AUTO_EXEC
   * overrides the automatic choice. A new task that is not generated at once is broadcast as
   * GOODS_RECEIPT_TASK_ARRIVED.
   */
  public boolean register(
      BigDecimal aUnitId,
      String aTaskDocType,
      BigDecimal aTaskDocUnitId,
      String aTaskDocNum,
      HashMap<String, Object> aDtl,
      VariantHolder<String> aMessageHolder) {
    try {
      boolean autoGeneration = false;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // The server time from SysInformationHome becomes JOIN_TIME of a new task.
      Date now =
          WaiterFactory.getWaiter(SysInformationHome.class).now();

      boolean isInsert = true;

      SysParameterHome sysParameter =
          WaiterFactory.getWaiter(SysParameterHome.class);

      BigDecimal warehId = (BigDecimal) aDtl.get("WAREH_ID");
      String rcvMode = (String) aDtl.get("RCV_MODE");

      ns.prepare(
          "UPDATE WAREH_RCV_TASK SET TTL_QTY = :TTL_QTY, TTL_VAL = :TTL_VAL WHERE UNIT_ID = :UNIT_ID AND TASK_DOC_TYPE = :TASK_DOC_TYPE "
              + "AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = :TASK_DOC_NUM");
      ns.setBigDecimal("UNIT_ID", aUnitId);
      ns.setString("TASK_DOC_TYPE", aTaskDocType);
      ns.setBigDecimal("TASK_DOC_UNIT_ID", aTaskDocUnitId);
      ns.setString("TASK_DOC_NUM", aTaskDocNum);
      ns.setBigDecimal("TTL_QTY", (BigDecimal) aDtl.get("TTL_QTY"));
      ns.setBigDecimal("TTL_VAL", (BigDecimal) aDtl.get("TTL_VAL"));

      // An existing row only gets new totals; when no row matched, a new one is inserted carrying
      // the same totals.
      isInsert = 0 == ns.executeUpdate();

      if (isInsert) {
        // extra task columns taken from fields of the task document
        HashMap<String, String> exgs = new HashMap<String, String>();
        // WAREHOUSE_RECEIVING_TASK_DOC_MAP gives, per task document type, a "+"-separated list of
        // "field:column" pairs; exgs maps each task column to its document field, e.g.
        // "A:TASK_PROP_1+B:TASK_PROP_2" fills TASK_PROP_1 from A and TASK_PROP_2 from B.
        String rcvTaskDocExgs =
            new PatternedCodeTable(sysParameter.getValue("WAREHOUSE_RECEIVING_TASK_DOC_MAP"))
                .get(new String[] {aTaskDocType}, null);

        if (rcvTaskDocExgs != null && rcvTaskDocExgs.length() > 0) {
          for (String exg : rcvTaskDocExgs.split("\\+")) {
            String[] exgPart = exg.split(":");
            // A pair without ':' is passed over; a column named twice keeps its last field.
            if (exgPart.length >= 2) {
              exgs.put(exgPart[1], exgPart[0]);
            }
          }
        }

        // The extra columns go into the INSERT in this order, in the column list and as named
        // parameters alike.
        String[] fldExgKeys = exgs.keySet().toArray(new String[0]);

        Record rcd = null;

        // The task document is read only when extra columns exist; if it cannot be read, the
        // columns are inserted as NULL.
        if (fldExgKeys.length > 0) {
          // get source doc from pointed receiving task document
          EntityMonoReadable rcvTaskDoc =
              (EntityMonoReadable)
                  WaiterFactory.getWaiter(
                      Class.forName(DocIntf.getHome(aTaskDocType)));

          VariantHolder<Object> rcvTaskDocDataHolder = new VariantHolder<Object>();

          rcvTaskDocDataHolder.value = new RecordSet[4];
          ((RecordSet[]) rcvTaskDocDataHolder.value)[0] = new RecordSet();

          if (rcvTaskDoc.get(
              new Object[] {aTaskDocUnitId, aTaskDocNum},
              rcvTaskDocDataHolder,
              aMessageHolder)) {
            rcd = ((RecordSet[]) rcvTaskDocDataHolder.value)[0].getRecord(0);
          }
        }

        StringBuffer qryStr = new StringBuffer();

        qryStr.append("INSERT INTO WAREH_RCV_TASK ");
        qryStr.append(
            "(UNIT_ID, TASK_DOC_TYPE, TASK_DOC_UNIT_ID, TASK_DOC_NUM, TASK_DOC_DATE, WAREH_ID, RCV_MODE, ");
        qryStr.append(
            "DELIV_UNIT_ID, DELIV_WAREH_ID, MULTI_IMPL, IMPL_TIMES, TTL_QTY, TTL_VAL, JOIN_TIME, SUSPENDED, REMARKS");
        for (String key : fldExgKeys) {
          qryStr.append(", " + key);
        }
        qryStr.append(") VALUES ");

        qryStr.append(
            "(:UNIT_ID, :TASK_DOC_TYPE, :TASK_DOC_UNIT_ID, :TASK_DOC_NUM, :TASK_DOC_DATE, :WAREH_ID, :RCV_MODE, ");
        qryStr.append(
            ":DELIV_UNIT_ID, :DELIV_WAREH_ID, :MULTI_IMPL, :IMPL_TIMES, :TTL_QTY, :TTL_VAL, :JOIN_TIME, :SUSPENDED, :REMARKS");
        for (String key : fldExgKeys) {
          qryStr.append(", :" + key);
        }
        qryStr.append(")");
        ns.prepare(qryStr.toString());

        ns.setBigDecimal("UNIT_ID", aUnitId);
        ns.setString("TASK_DOC_TYPE", aTaskDocType);
        ns.setBigDecimal("TASK_DOC_UNIT_ID", aTaskDocUnitId);
        ns.setString("TASK_DOC_NUM", aTaskDocNum);

        // TASK_DOC_DATE must be a java.sql.Date in aDtl, or the cast fails and register returns
        // false.
        ns.setDate("TASK_DOC_DATE", (java.sql.Date) aDtl.get("TASK_DOC_DATE"));
        ns.setBigDecimal("WAREH_ID", warehId);

        if (aDtl.containsKey("DELIV_UNIT_ID") && aDtl.get("DELIV_UNIT_ID") != null) {
          ns.setBigDecimal("DELIV_UNIT_ID", (BigDecimal) aDtl.get("DELIV_UNIT_ID"));
        } else {
          ns.setBigDecimal("DELIV_UNIT_ID", null);
        }

        if (aDtl.containsKey("DELIV_WAREH_ID") && aDtl.get("DELIV_WAREH_ID") != null) {
          ns.setBigDecimal("DELIV_WAREH_ID", (BigDecimal) aDtl.get("DELIV_WAREH_ID"));
        } else {
          ns.setBigDecimal("DELIV_WAREH_ID", null);
        }

        ns.setString("RCV_MODE", rcvMode);

        // MULTI_IMPL defaults to "F"; a given value is stored as its toString text.
        if (!aDtl.containsKey("MULTI_IMPL")) {
          ns.setString("MULTI_IMPL", "F");
        } else {
          ns.setString("MULTI_IMPL", aDtl.get("MULTI_IMPL").toString());
        }

        // A new task starts with IMPL_TIMES 0 and SUSPENDED "F".
        ns.setBigDecimal("IMPL_TIMES", BigDecimal.ZERO);

        ns.setBigDecimal("TTL_QTY", (BigDecimal) aDtl.get("TTL_QTY"));

        ns.setBigDecimal("TTL_VAL", (BigDecimal) aDtl.get("TTL_VAL"));

        ns.setTimestamp("JOIN_TIME", new Timestamp(now.getTime()));

        ns.setString("SUSPENDED", "F");

        ns.setString("REMARKS", (String) aDtl.get("REMARKS"));

        for (String key : fldExgKeys) {

          // Each extra column gets the document field's value as text, or a VARCHAR NULL when the
          // field is missing or null.
          RecordField recordField = rcd != null ? rcd.getField(exgs.get(key)) : null;

          String value = null;

          if (recordField != null && !recordField.isNull()) {
            value = recordField.getAsObject().toString();
          }
          if (value != null) {
            ns.setString(key, value);
          } else {
            ns.setNull(key, Types.VARCHAR);
          }
        }

        ns.executeUpdate();
      }

      // An explicit AUTO_EXEC wins. Otherwise a task whose warehouse is the unit itself is
      // generated at once, a task in a real warehouse follows the AUTO_EXEC of its receiving mode,
      // and a task without warehouse is not generated.
      if (aDtl.get("AUTO_EXEC") != null) {
        autoGeneration = BoolStr.getBoolean((String) aDtl.get("AUTO_EXEC"));
      } else {
        if (warehId != null) {
          if (aUnitId.compareTo(warehId) == 0) {
            autoGeneration = true;
          } else {
            ReceivingModeHome rcvModeHome =
                WaiterFactory.getWaiter(ReceivingModeHome.class);

            VariantHolder<Object> rcvModeHolder = new VariantHolder<Object>();
            rcvModeHolder.value = new RecordSet();

            if (!rcvModeHome.get(warehId, rcvMode, rcvModeHolder, aMessageHolder)) {
              throw new Exception(aMessageHolder.value);
            }

            Record rcdRsvMode = ((RecordSet) rcvModeHolder.value).getRecord(0);

            autoGeneration = BoolStr.getBoolean(rcdRsvMode.getField("AUTO_EXEC").getString());
          }
        }
      }

      // Automatic generation runs for an existing task with updated totals as well as for a new
      // one.
      if (autoGeneration) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // As in generate, a missing warehouse stands for the unit itself.
        if (warehId == null) {
          warehId = aUnitId;
        }

        // physical warehouse of a logical one
        ns.prepare(
            "SELECT PHY_WAREH_ID FROM WAREH_CLU_DTL WHERE LGC_WAREH_ID = :LGC_WAREH_ID");
        ns.setBigDecimal("LGC_WAREH_ID", warehId);

        // A logical warehouse is replaced by its physical one, since generate compares each task
        // with its physical warehouse.
        ResultSet rs = ns.executeQuery();
        if (rs.next()) {
          warehId = rs.getBigDecimal("PHY_WAREH_ID");
        }
        rs.close();

        map.put("WAREH_ID", warehId);
        map.put("AUTO_EXEC", "T"); // NOI18N
        map.put("GEN_DTL", "T"); // NOI18N

        // While the STOCK_TASK_DAM environment entry holds a list, the request is queued as {unit,
        // "R", type, unit id, number, options} instead of run now.
        ArrayList<Object[]> tasks = (ArrayList<Object[]>) WaiterFactory.getEnv("STOCK_TASK_DAM");

        if (tasks != null) {
          tasks.add(new Object[] {aUnitId, "R", aTaskDocType, aTaskDocUnitId, aTaskDocNum, map});
        } else {
          SysUserPaHome sysUserPaHome =
              WaiterFactory.getWaiter(SysUserPaHome.class);
          // Whether the passkey was held before decides whether the finally block revokes it.
          boolean hasPassKey = sysUserPaHome.hasPasskey();

          BigDecimal unitID =
              (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
          try {
            sysUserPaHome.grantPasskey();

            // generate takes its owner from the session's OWNER_ID, so that topic is switched to
            // the task's unit for the call.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", aUnitId);

            // The new VariantHolder discards the note key; a failure aborts register with
            // generate's message.
            if (!WaiterFactory.getWaiter(GoodsReceivingTaskHome.class)
                .generate(
                    aTaskDocType,
                    aTaskDocUnitId,
                    aTaskDocNum,
                    map,
                    new VariantHolder<Object>(),
                    aMessageHolder)) {
              throw new Exception(aMessageHolder.value);
            }
          } finally {
            if (!hasPassKey) {
              sysUserPaHome.revokePasskey();
            }

            // OWNER_ID is restored even when generate fails.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitID);
          }
        }
      } else if (isInsert) {
        // Only a newly inserted task without automatic generation is announced, to the task's
        // unit.
        WaiterFactory.getWaiter(SysMessageHome.class)
            .broadcast(
                "GOODS_RECEIPT_TASK_ARRIVED",
                aUnitId,
                Global.UNKNOWN_ID,
                new Object[] {aTaskDocType, aTaskDocNum},
                "UNIT_ID=" + aUnitId + ";TASK_DOC_TYPE=" + aTaskDocType + ";TASK_DOC_NUM=" + aTaskDocNum); // NOI18N
      }

      // Runs the hooks registered under the class name plus ".register" after every successful
      // call, with the task key.
      WedgeManager.run(
          GoodsReceivingTaskWaiter.class.getName() + ".register",
          new Object[] {aUnitId, aTaskDocType, aTaskDocUnitId, aTaskDocNum});

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, aMessageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Deletes the task row, where a missing row is not an error, and then runs the hooks registered
   * under the class name plus ".deregister".
   */
  public boolean deregister(
      BigDecimal aUnitId,
      String aTaskDocType,
      BigDecimal aTaskDocUnitId,
      String aTaskDocNum,
      VariantHolder<String> aMessageHolder) {

    try {
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns.prepare(
          "DELETE FROM WAREH_RCV_TASK WHERE UNIT_ID = :UNIT_ID AND TASK_DOC_TYPE = :TASK_DOC_TYPE "
              + "AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = :TASK_DOC_NUM ");
      ns.setBigDecimal("UNIT_ID", aUnitId);
      ns.setString("TASK_DOC_TYPE", aTaskDocType);
      ns.setBigDecimal("TASK_DOC_UNIT_ID", aTaskDocUnitId);
      ns.setString("TASK_DOC_NUM", aTaskDocNum);
      ns.executeUpdate();


      WedgeManager.run(
          GoodsReceivingTaskWaiter.class.getName() + ".deregister",
          new Object[] {aUnitId, aTaskDocType, aTaskDocUnitId, aTaskDocNum});


      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, aMessageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Marks the task suspended, which makes generate refuse it until resume. A missing row is not an
   * error.
   */
  public boolean suspend(
      BigDecimal aUnitId,
      String aTaskDocType,
      BigDecimal aTaskDocUnitId,
      String aTaskDocNum,
      HashMap<String, Object> overrides,
      VariantHolder<String> aMessageHolder) {
    try {
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns.prepare(
          "UPDATE WAREH_RCV_TASK SET SUSPENDED = :SUSPENDED WHERE UNIT_ID = :UNIT_ID AND TASK_DOC_TYPE "
              + "= :TASK_DOC_TYPE AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = "
              + ":TASK_DOC_NUM");
      ns.setString("SUSPENDED", "T");
      ns.setBigDecimal("UNIT_ID", aUnitId);
      ns.setString("TASK_DOC_TYPE", aTaskDocType);
      ns.setBigDecimal("TASK_DOC_UNIT_ID", aTaskDocUnitId);
      ns.setString("TASK_DOC_NUM", aTaskDocNum);
      ns.executeUpdate();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, aMessageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Clears the suspended mark so that generate accepts the task again; a missing row is not an
   * error.
   */
  public boolean resume(
      BigDecimal aUnitId,
      String aTaskDocType,
      BigDecimal aTaskDocUnitId,
      String aTaskDocNum,
      VariantHolder<String> aMessageHolder) {

    try {
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns.prepare(
          "UPDATE WAREH_RCV_TASK SET SUSPENDED = :SUSPENDED WHERE UNIT_ID = :UNIT_ID AND TASK_DOC_TYPE "
              + "= :TASK_DOC_TYPE AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = "
              + ":TASK_DOC_NUM");
      ns.setString("SUSPENDED", "F");
      ns.setBigDecimal("UNIT_ID", aUnitId);
      ns.setString("TASK_DOC_TYPE", aTaskDocType);
      ns.setBigDecimal("TASK_DOC_UNIT_ID", aTaskDocUnitId);
      ns.setString("TASK_DOC_NUM", aTaskDocNum);
      ns.executeUpdate();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, aMessageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Takes back one execution of a task whose MULTI_IMPL is "T", e.g. IMPL_TIMES 3 becomes 2; any
   * other task is left as it is.
   */
  public boolean terminate(
      BigDecimal aUnitId,
      String aTaskDocType,
      BigDecimal aTaskDocUnitId,
      String aTaskDocNum,
      VariantHolder<String> aMessageHolder) {

    try {
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns.prepare(
          "UPDATE WAREH_RCV_TASK SET IMPL_TIMES = IMPL_TIMES - 1 WHERE MULTI_IMPL = :MULTI_IMPL "
              + "AND UNIT_ID = :UNIT_ID AND TASK_DOC_TYPE = :TASK_DOC_TYPE AND TASK_DOC_UNIT_ID = "
              + ":TASK_DOC_UNIT_ID AND TASK_DOC_NUM = :TASK_DOC_NUM ");

      ns.setString("MULTI_IMPL", "T");
      ns.setBigDecimal("UNIT_ID", aUnitId);
      ns.setString("TASK_DOC_TYPE", aTaskDocType);
      ns.setBigDecimal("TASK_DOC_UNIT_ID", aTaskDocUnitId);
      ns.setString("TASK_DOC_NUM", aTaskDocNum);

      ns.executeUpdate();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, aMessageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Counts the unsuspended tasks of the caller's unit, restricted to the given warehouses when any
   * are passed. The count goes to aCount and the marshalled condition to aCt. Any exception gives
   * false without a message.
   */
  public boolean enquireTodo(
      Object aObj,
      String aSn,
      BigDecimal[] aWarehId,
      VariantHolder<Integer> aCount,
      VariantHolder<String> aCt,
      VariantHolder<String> aMessageHolder) {
    try {
      boolean ok;

      // aObj must be an Object[] whose second element is the unit id as a BigDecimal.
      Object CallerObj = ((Object[]) aObj)[1];

      BigDecimal CallerId = (BigDecimal) CallerObj;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ConditionTree conditionTree = new ConditionTree();

      conditionTree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode conditionLeafNode;
      conditionLeafNode = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "="); // NOI18N
      conditionLeafNode.setString("F"); // NOI18N
      conditionTree.addChildLast(conditionTree.getRoot(), conditionLeafNode);

      // Example: warehouses {3, 4} give SUSPENDED = 'F' AND (WAREH_ID = 3 OR WAREH_ID = 4).
      if (aWarehId != null && aWarehId.length > 0) {
        ConditionJointNode node = new ConditionJointNode("OR");

        conditionTree.addChildLast(conditionTree.getRoot(), node);

        for (int i = 0; i < aWarehId.length; i++) {
          conditionLeafNode =
              new ConditionLeafNode("WAREH_ID", RecordFieldFormat.NUMBER, "=");
          conditionLeafNode.setNumber(aWarehId[i]);
          conditionTree.addChildLast(node, conditionLeafNode);
        }
      }

      conditionTree.shear();

      HashMap<String, Object> filter = new HashMap<String, Object>();
      filter.put("filter", conditionTree);

      // composeSql adds the owner condition and the condition tree passed under "filter".
      ProvideHelper.composeSql(
          ns,
          "SELECT COUNT(*) AS CNT FROM WAREH_RCV_TASK",
          "UNIT_ID = :UNIT_ID",
          "",
          "",
          "",
          filter,
          null);

      ns.setBigDecimal("UNIT_ID", CallerId);

      ResultSet rs = ns.executeQuery();

      // A query that returns no row reports 0.
      if (rs.next()) {
        aCount.value = rs.getInt("CNT"); // NOI18N
      } else {
        aCount.value = 0;
      }

      ns.close();

      // aCt gets the condition tree as ConditionTree.marshal produces it.
      aCt.value = new String(conditionTree.marshal());
      ok = true;

      return ok;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Accepts ';'-separated task document numbers that all share one type and one unit id, e.g.
   * "N1;N2" becomes two tasks, and hands the arrays to the main generate, whose MERGE and error
   * rules apply.
   */
  public boolean generate(
      String aTaskDocList,
      BigDecimal aTaskDocUnitId,
      String aTaskDocNumList,
      HashMap<String, Object> aCriterionMap,
      VariantHolder<Object> aKeyHolder,
      VariantHolder<String> aMessageHolder)
      throws RemoteException {

    // A list without ';' yields a single task.
    String[] taskDocNumList = aTaskDocNumList.split(String.valueOf(';'));
    String[] taskDocList = new String[taskDocNumList.length];

    for (int i = 0; i < taskDocList.length; i++) {
      taskDocList[i] = aTaskDocList;
    }

    BigDecimal[] taskDocUnitIdList = new BigDecimal[taskDocNumList.length];

    for (int i = 0; i < taskDocUnitIdList.length; i++) {
      taskDocUnitIdList[i] = aTaskDocUnitId;
    }

    return generate(
        taskDocList, taskDocUnitIdList, taskDocNumList, aCriterionMap, aKeyHolder, aMessageHolder);
  }
}
