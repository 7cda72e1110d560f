package com.jalratro.crosslink.logistics.moving.waiter;

import com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingApplicationHome;
import com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingNoteHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;

/**
 * The Class GoodsMovingNoteWaiter.
 */
public class GoodsMovingNoteWaiter implements GoodsMovingNoteHome {
  
  /** The Constant GMN_WAREH_LOC_SELECT. */
  private static final String GMN_WAREH_LOC_SELECT =
    "SELECT F.UNIT_ID, F.GMN_NUM, F.WAREH_ID, G.LOC_ID, G.LOC_NUM, "
    + "G.LOC_NAME FROM (GMN F LEFT OUTER JOIN WAREH_LOC G ON "
    + "(F.WAREH_ID=G.WAREH_ID)) ";

  /* (non-Javadoc)
 * @see com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingNoteHome#confirm(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
 */
public boolean confirm(Object params, VariantHolder<Object> result,
    VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) params)[0];
      String gmnNum = (String) ( (Object[]) params)[1];

      DataModel dataModel = DataModel.getDefault();

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // The conditional update doubles as the state check: only a note in progress PG, not
      // suspended and not cancelled moves to CN, so a concurrent or repeated confirm updates zero
      // rows and fails.
      stmt.prepare(
        "UPDATE GMN"
        + " SET PROGRESS = :NEW_PROGRESS"
        + " WHERE UNIT_ID = :UNIT_ID"
        + " AND GMN_NUM = :GMN_NUM"
        + " AND PROGRESS = :PROGRESS"
        + " AND SUSPENDED = :SUSPENDED"
        + " AND CANCELLED = :CANCELLED"
      );

      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("GMN_NUM", gmnNum);
      stmt.setString("PROGRESS", "PG");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "CN");

      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(
          MessageFormat.format(
            dataModel.getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
            dataModel.getCaption("GMN"),
            gmnNum
          )
        );
      }

      //Gets stock form
      stmt.prepare(
        "SELECT WAREH_ID, ACT_STK_FORM FROM GMN"
        + " WHERE UNIT_ID = :UNIT_ID"
        + " AND GMN_NUM = :GMN_NUM"
      );

      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("GMN_NUM", gmnNum);

      ResultSet rs = stmt.executeQuery();

      // The row is assumed present because the update above just matched it inside the same
      // transaction.
      rs.next();

      BigDecimal warehId = rs.getBigDecimal("WAREH_ID");

      String actStkForm = rs.getString("ACT_STK_FORM");

      // Box items are checked against details only for the assorted and assorted-boxed stock
      // forms.
      boolean isAssorted = (StockForm.ASSORTED.equals(actStkForm)
          || StockForm.ASSORTED_BOXED.equals(actStkForm));

      stmt.close();

      //Checks user permission of warehouse
      SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(
          SysUserPaHome.class);

      // Permission is checked after the progress update; a refusal throws and the catch block
      // marks the transaction for rollback, undoing the update.
      if (!sysUserPa.validate(null, "GOODS_MOVING_NOTE_CONFIRM", warehId,
          message)) {
        throw new Exception(message.value);
      }

      //Checks if any product belongs to the global edition
      SysParameterHome sysParameter =
        (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);

      String productGlobalEdition = sysParameter.getValue(
          "PRODUCT_GLOBAL_EDITION");

      // An empty PRODUCT_GLOBAL_EDITION turns the check off; otherwise any detail line whose
      // product has that edition blocks confirmation.
      if (productGlobalEdition.length() > 0) {
        stmt.prepare(
          "SELECT COUNT(*) AS CNT FROM GMN_DTL A"
          + " INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)"
          + " WHERE A.UNIT_ID = :UNIT_ID"
          + " AND A.GMN_NUM = :GMN_NUM"
          + " AND B.EDITION = :EDITION"
        );

        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("GMN_NUM", gmnNum);
        stmt.setString("EDITION", productGlobalEdition);

        rs = stmt.executeQuery();

        if (rs.next() && rs.getInt("CNT") > 0) {
          throw new Exception(
            MessageFormat.format(
              dataModel.getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
              dataModel.getCaption("GMN"),
              gmnNum
            )
          );
        }
      }

      //Parses parameters for "clear zero detail lines when confirmed"
      boolean clearZeroDetailsOK = BoolStr.getBoolean(new PatternedCodeTable(
          sysParameter.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED")).
        get(new String[] {
          "GMN"
      }, null));

      //Parses parameters for "empty detail check when confirmed"
      boolean emptyDetailsCheckOK = BoolStr.getBoolean(new PatternedCodeTable(
          sysParameter.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED")).
        get(new String[] {
          "GMN"
      }, null));

      //Clears zero detail lines when confirmed
      if (clearZeroDetailsOK) {
        // Zero-quantity detail lines and zero-box box items are deleted before the empty check, so
        // a note holding only zero lines counts as empty when both options are on.
        stmt.prepare(
          "DELETE FROM GMN_DTL"
          + " WHERE UNIT_ID = :UNIT_ID"
          + " AND GMN_NUM = :GMN_NUM"
          + " AND ACT_QTY = 0"
        );

        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("GMN_NUM", gmnNum);

        stmt.executeUpdate();

        stmt.prepare(
          "DELETE FROM GMN_BXI"
          + " WHERE UNIT_ID = :UNIT_ID"
          + " AND GMN_NUM = :GMN_NUM"
          + " AND ACT_BOX = 0"
        );

        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("GMN_NUM", gmnNum);

        stmt.executeUpdate();
      }

      //Checks empty details when confirmed and reports to client 
      if (emptyDetailsCheckOK) {
        stmt.prepare(
          "SELECT COUNT(*) AS CNT FROM GMN_DTL"
          + " WHERE UNIT_ID = :UNIT_ID"
          + " AND GMN_NUM = :GMN_NUM"
        );

        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("GMN_NUM", gmnNum);

        rs = stmt.executeQuery();

        // No row or a count of zero both mean the note has no detail lines.
        if (!rs.next() || rs.getInt("CNT") == 0) {
          message.value = MessageFormat.format(
              dataModel.getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
              dataModel.getCaption("GMN"),
              gmnNum
            );

          throw new Exception(message.value);
        }

        rs.close();
      }

      //Checks box items against details for assorted stock forms
      if (isAssorted) {
        // Box items and detail lines are matched per from/to location pair, comparing ACT_BOX with
        // ACT_QTY for this note.
        DocumentChecker.checkBxiAgainstDetail(
          TxUnit.getConnection(),
          "GMN_BXI",
          "GMN_DTL",
          new String[] {
          "UNIT_ID", "GMN_NUM"
        }, new Object[] {
          unitId, gmnNum
        }, new String[] {
          "FROM_LOC_ID", "TO_LOC_ID"
        }, new String[] {
          "ACT_BOX"
        }, new String[] {
          "ACT_QTY"
        });
      }

      // Re-reads the note through the registered GoodsMovingNoteHome waiter so the client gets the
      // row as confirmed; a null result skips the reload and returns true.
      return result
          == null ? true : ( (GoodsMovingNoteHome) WaiterFactory.getWaiter(
          GoodsMovingNoteHome.class)).
          get(params, result, message);
    }
    catch (Exception e) {
      // Every failure, including permission and state errors, is reported through message and
      // returns false rather than throwing; setRollback discards all changes made so far in this
      // call.
      ExceptionFormat.format(e, message);

      TxUnit.setRollback();

      return false;
    }
  }

  /* (non-Javadoc)
 * @see com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingNoteHome#redo(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
 */
public boolean redo(Object params, VariantHolder<Object> result,
    VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) params)[0];
      String gmnNum = (String) ( (Object[]) params)[1];

      DataModel dataModel = DataModel.getDefault();

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Redo is the inverse of confirm: only a CN note that is neither suspended nor cancelled
      // goes back to PG.
      stmt.prepare(
        "UPDATE GMN"
        + " SET PROGRESS = :NEW_PROGRESS"
        + " WHERE UNIT_ID = :UNIT_ID"
        + " AND GMN_NUM = :GMN_NUM"
        + " AND PROGRESS = :PROGRESS"
        + " AND SUSPENDED = :SUSPENDED"
        + " AND CANCELLED = :CANCELLED"
      );

      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("GMN_NUM", gmnNum);
      stmt.setString("PROGRESS", "CN");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "PG");

      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(
          MessageFormat.format(
            dataModel.getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
            dataModel.getCaption("GMN"),
            gmnNum
          )
        );
      }

      //Gets warehouse id
      stmt.prepare(
        "SELECT WAREH_ID FROM GMN"
        + " WHERE UNIT_ID = :UNIT_ID"
        + " AND GMN_NUM = :GMN_NUM"
      );

      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("GMN_NUM", gmnNum);

      ResultSet rs = stmt.executeQuery();

      rs.next();

      BigDecimal warehId = rs.getBigDecimal("WAREH_ID");

      stmt.close();

      //Checks user permission of warehouse
      SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(
          SysUserPaHome.class);

      if (!sysUserPa.validate(null, "GOODS_MOVING_NOTE_REDO", warehId,
          message)) {
        throw new Exception(message.value);
      }

      // Returns the refreshed note as in confirm, or true when result is null.
      return result
          == null ? true : ( (GoodsMovingNoteHome) WaiterFactory.getWaiter(
          GoodsMovingNoteHome.class)).
          get(params, result, message);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);

      TxUnit.setRollback();

      return false;
    }
  }

  /* (non-Javadoc)
 * @see com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingNoteHome#execute(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
 */
public boolean execute(Object params, VariantHolder<Object> result,
    VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) params)[0];
      String gmnNum = (String) ( (Object[]) params)[1];

      SysInformationHome sysInformation = (SysInformationHome) WaiterFactory.
        getWaiter(SysInformationHome.class);

      // The execution time comes from the system information waiter, not the local clock, so
      // EXEC_TIME follows the server's time.
      Date now = sysInformation.now();

      DataModel dataModel = DataModel.getDefault();

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      //Gets warehouse id
      stmt.prepare(
        "SELECT WAREH_ID FROM GMN"
        + " WHERE UNIT_ID = :UNIT_ID"
        + " AND GMN_NUM = :GMN_NUM"
      );

      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("GMN_NUM", gmnNum);

      ResultSet rs = stmt.executeQuery();

      rs.next();

      BigDecimal warehId = rs.getBigDecimal("WAREH_ID");

      rs.close();

      //Checks user permission of warehouse
      SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(
          SysUserPaHome.class);

      // For execute the permission check runs before any update, so a refused user changes
      // nothing.
      if (!sysUserPa.validate(null, "GOODS_MOVING_NOTE_EXECUTE", warehId,
          message)) {
        throw new Exception(message.value);
      }

      // Only a confirmed CN note can be executed; it becomes EX, effective T, and records the
      // executing user and time.
      stmt.prepare(
        "UPDATE GMN"
        + " SET PROGRESS = :NEW_PROGRESS"
        + ",EFFECTIVE = :NEW_EFFECTIVE"
        + ", EXTR_ID = :EXTR_ID"
        + ", EXEC_TIME = :EXEC_TIME"
        + " WHERE UNIT_ID = :UNIT_ID"
        + " AND GMN_NUM = :GMN_NUM"
        + " AND PROGRESS = :PROGRESS"
        + " AND SUSPENDED = :SUSPENDED"
        + " AND CANCELLED = :CANCELLED"
      );

      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("GMN_NUM", gmnNum);
      stmt.setString("PROGRESS", "CN");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "EX");
      stmt.setString("NEW_EFFECTIVE", "T");
      // The executor id is the USER_ID topic of the current session context.
      stmt.setBigDecimal("EXTR_ID",
                    (BigDecimal) (WaiterFactory.
                                            getSession().getContext().getTopic(
                "USER_ID")));
      stmt.setTimestamp("EXEC_TIME", new Timestamp(now.getTime()));

      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(
          MessageFormat.format(
            dataModel.getSentence("MSG_DOC_CAN_NOT_BE_EXECUTED"),
            dataModel.getCaption("GMN"),
            gmnNum
          )
        );
      }

      // Pending locations are deregistered before locations are moved; reverseExecute registers
      // them again and moves with the reverse flag, so the two steps must stay mirrored.
      deregisterPendingLocations(params);

      moveLocations(params, false);

      // Runs any hooks registered under this class name plus ".execute", inside the same
      // transaction, after the locations have moved.
      WedgeManager.run(GoodsMovingNoteWaiter.class.getName() + ".execute",
        params);

      stmt.close();

      //Audits record execution
      Object[] auditData = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          gmnNum
      };

      ( (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(unitId,
        "GOODS_MOVING_NOTE_EXECUTE", auditData);

      // Returns the refreshed note, or true when result is null.
      return result
          == null ? true : ( (GoodsMovingNoteHome) WaiterFactory.getWaiter(
          GoodsMovingNoteHome.class)).
          get(params, result, message);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);

      TxUnit.setRollback();

      return false;
    }
  }

  /* (non-Javadoc)
 * @see com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingNoteHome#reverseExecute(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
 */
public boolean reverseExecute(Object params, VariantHolder<Object> result,
    VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) params)[0];
      String gmnNum = (String) ( (Object[]) params)[1];

      DataModel dataModel = DataModel.getDefault();

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      //Gets warehouse id
      stmt.prepare(
        "SELECT WAREH_ID FROM GMN"
        + " WHERE UNIT_ID = :UNIT_ID"
        + " AND GMN_NUM = :GMN_NUM"
      );

      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("GMN_NUM", gmnNum);

      ResultSet rs = stmt.executeQuery();

      rs.next();

      BigDecimal warehId = rs.getBigDecimal("WAREH_ID");

      rs.close();

      //Checks user permission of warehouse
      SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(
          SysUserPaHome.class);

      if (!sysUserPa.validate(null, "GOODS_MOVING_NOTE_REVERSE_EXECUTE",
          warehId, message)) {
        throw new Exception(message.value);
      }

      // Reverse execution puts an EX note back to CN, clears effectiveness and the executor and
      // time fields set by execute.
      stmt.prepare(
        "UPDATE GMN"
        + " SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, EXTR_ID = NULL, EXEC_TIME = NULL"
        + " WHERE UNIT_ID = :UNIT_ID"
        + " AND GMN_NUM = :GMN_NUM"
        + " AND PROGRESS = :PROGRESS"
        + " AND SUSPENDED = :SUSPENDED"
        + " AND CANCELLED = :CANCELLED"
      );

      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("GMN_NUM", gmnNum);
      stmt.setString("PROGRESS", "EX");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "CN");
      stmt.setString("NEW_EFFECTIVE", "F");
      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(
          MessageFormat.format(
            dataModel.getSentence("MSG_DOC_CAN_NOT_BE_UNEXECUTED"),
            dataModel.getCaption("GMN"),
            gmnNum
          )
        );
      }

      // Re-registers the pending locations and moves them back, undoing the deregister and move
      // done in execute.
      registerLocations(params);

      moveLocations(params, true);

      return result
          == null ? true : ( (GoodsMovingNoteHome) WaiterFactory.getWaiter(
          GoodsMovingNoteHome.class)).
          get(params, result, message);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);

      TxUnit.setRollback();

      return false;
    }
  }

  /* (non-Javadoc)
 * @see com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingNoteHome#suspend(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
 */
public boolean suspend(Object params, VariantHolder<Object> result,
    VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) params)[0];
      String gmnNum = (String) ( (Object[]) params)[1];

      DataModel dataModel = DataModel.getDefault();

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Suspension only needs the note not already suspended and not cancelled; progress is not
      // checked, so a note in any progress state can be suspended.
      stmt.prepare(
        "UPDATE GMN"
        + " SET SUSPENDED = :NEW_SUSPENDED"
        + " WHERE UNIT_ID = :UNIT_ID"
        + " AND GMN_NUM = :GMN_NUM"
        + " AND SUSPENDED = :SUSPENDED"
        + " AND CANCELLED = :CANCELLED"
      );

      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("GMN_NUM", gmnNum);
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_SUSPENDED", "T");

      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(
          MessageFormat.format(
            dataModel.getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
            dataModel.getCaption("GMN"),
            gmnNum
          )
        );
      }

      //Gets GMA number and warehouse id
      stmt.prepare(
        "SELECT GMA_NUM, WAREH_ID FROM GMN"
        + " WHERE UNIT_ID = :UNIT_ID"
        + " AND GMN_NUM = :GMN_NUM"
      );

      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("GMN_NUM", gmnNum);

      ResultSet rs = stmt.executeQuery();

      rs.next();

      String gmaNum = rs.getString("GMA_NUM");

      BigDecimal warehId = rs.getBigDecimal("WAREH_ID");

      stmt.close();

      //Checks user permission of warehouse
      SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(
          SysUserPaHome.class);

      if (!sysUserPa.validate(null, "GOODS_MOVING_NOTE_SUSPEND", warehId,
          message)) {
        throw new Exception(message.value);
      }

      //Closes the GMA referenced by the suspended GMN
      if (gmaNum != null) {
        Object[] closeGmaParam = new Object[] {
            unitId, gmaNum
        };

        if (!( (GoodsMovingApplicationHome) WaiterFactory.getWaiter(
            GoodsMovingApplicationHome.class)).close(closeGmaParam, message)) {
          throw new Exception(message.value);
        }
      }

      //Audits record suspension
      Object[] auditData = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          gmnNum
      };

      ( (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(unitId,
        "GOODS_MOVING_NOTE_SUSPEND", auditData);

      // Returns the refreshed note, or true when result is null.
      return result
          == null ? true : ( (GoodsMovingNoteHome) WaiterFactory.getWaiter(
          GoodsMovingNoteHome.class)).
          get(params, result, message);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);

      TxUnit.setRollback();

      return false;
    }
  }

}
