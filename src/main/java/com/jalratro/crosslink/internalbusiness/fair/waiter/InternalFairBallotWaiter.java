/*
 * Reads, lists and updates ballot headers (TFB) and their detail lines (TFB_DTL), always scoped to
 * the session's OWNER_ID topic, which must match the fair's VENDER_ID. Every method runs on the
 * shared TxUnit connection. The write methods use conditional UPDATEs that must touch exactly one
 * row, and they mark the transaction for rollback on any failure. vote and unvote reload the
 * ballot through get once the update has run, and listDetail calls get first to check that the
 * ballot exists. Most methods report failure by filling error and returning false, while get wraps
 * failures in RemoteException.
 */
package com.jalratro.crosslink.internalbusiness.fair.waiter;

import com.jalratro.crosslink.internalbusiness.fair.homeintf.InternalFairBallotHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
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
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class InternalFairBallotWaiter implements InternalFairBallotHome {

  /**
   * The left outer joins keep a ballot even when it has no operator, voter or unit, leaving those
   * names null. D and H match personnel-owner rows by both the voting unit and the person. The
   * query ends right after the last join, so callers add their own WHERE clause.
   */
  private static final String ballotQuery =
      "SELECT A.TFB_NUM," +
      " A.TFR_NUM," +
      " C.TFR_NAME," +
      " C.MULTI_COLOR," +
      " C.MULTI_EDITION," +
      " C.MULTI_SPEC," +
      " C.RVT_ENABLED," +
      " A.GNT_QTY," +
      " A.VOTED_QTY," +
      " A.WEIGHT," +
      " A.VOTER_ID," +
      " H.PRSNL_NUM AS VOTER_NUM," +
      " I.FULL_NAME AS VOTER_NAME," +
      " A.VOTE_UNIT_ID," +
      " K.UNIT_CODE AS VOTE_UNIT_CODE," +
      " K.UNIT_NAME AS VOTE_UNIT_NAME," +
      " A.OPR_ID, D.PRSNL_NUM AS OPR_NUM," +
      " E.FULL_NAME AS OPR_NAME," +
      " A.OP_TIME," +
      " A.ISSUED," +
      " A.VOTED," +
      " A.CANCELLED" +
      " FROM ((((((TFB A " +
      " LEFT OUTER JOIN TFR C ON" +
      " (A.TFR_NUM = C.TFR_NUM))" +
      " LEFT OUTER JOIN SYS_PRSNL_OWNER D ON" +
      " (A.VOTE_UNIT_ID = D.OWNER_ID AND" +
      " A.OPR_ID = D.PRSNL_ID))" +
      " LEFT OUTER JOIN SYS_PRSNL E ON" +
      " (A.OPR_ID = E.PRSNL_ID))" +
      " LEFT OUTER JOIN SYS_PRSNL_OWNER H ON" +
      " (A.VOTE_UNIT_ID = H.OWNER_ID AND" +
      " A.VOTER_ID = H.PRSNL_ID))" +
      " LEFT OUTER JOIN SYS_PRSNL I ON" +
      " (A.VOTER_ID = I.PRSNL_ID))" +
      " LEFT OUTER JOIN SYS_UNIT K ON" +
      " (A.VOTE_UNIT_ID = K.UNIT_ID))";

  /**
   * The inner join to PROD_CLS drops detail lines whose product class is missing. PRODUCT is
   * left-joined on all four keys, so PROD_ID and PROD_CODE are null unless one exact product
   * matches the class, color, edition and spec.
   */
  private static final String ballotDetailQuery =
    "SELECT A.TFB_NUM," +
    " C.PROD_ID," +
    " C.PROD_CODE," +
    " A.PROD_CLS_ID," +
    " B.PROD_CLS_CODE," +
    " B.PROD_NAME," +
    " A.COLOR_ID," +
    " A.EDITION," +
    " B.SPEC_GRP_ID," +
    " A.SPEC_ID," +
    " A.LINE_NUM," +
    " A.QTY" +
    " FROM ((TFB_DTL A INNER JOIN PROD_CLS B" +
    " ON(A.PROD_CLS_ID = B.PROD_CLS_ID)) LEFT OUTER JOIN PRODUCT C ON" +
    " (A.PROD_CLS_ID = C.PROD_CLS_ID" +
    " AND A.COLOR_ID = C.COLOR_ID" +
    " AND A.EDITION = C.EDITION" +
    " AND A.SPEC_ID = C.SPEC_ID))";

  /**
   * Fetches one ballot by number. With io null it only checks that the ballot exists and loads
   * nothing.
   */
  public boolean get(Object in, VariantHolder<Object> io,
                     VariantHolder<String> error) throws RemoteException {
    try
    {
      String tfbNum = (String)in;

      // A caller can pass a holder with a null value and receive a fresh TransientRecordSet filled
      // with the result.
      if (io != null && io.value == null)
      {
        io.value = new TransientRecordSet();
      }

      RecordSet out = io != null ? (RecordSet)io.value : null;

      NamedStatement statement =
          new NamedStatement(TxUnit.getConnection());

      // The fair must belong to the session owner, and the voting unit must be unset or equal to
      // that same vendor. Any other ballot counts as missing.
      statement.prepare(ballotQuery
                        + "WHERE A.TFB_NUM = :TFB_NUM"
                        + " AND C.VENDER_ID = :VENDER_ID"
                        + " AND (A.VOTE_UNIT_ID IS NULL"
                        + " OR A.VOTE_UNIT_ID = C.VENDER_ID)");

      statement.setString("TFB_NUM", tfbNum);

      // If the OWNER_ID topic does not hold a BigDecimal, the cast fails and the exception leaves
      // through the catch below as a RemoteException.
      statement.setBigDecimal("VENDER_ID", (BigDecimal)WaiterFactory.
                              getSession().getContext().getTopic(
          "OWNER_ID"));

      ResultSet resultSet = statement.executeQuery();

      boolean exist;

      // With a record set, existence means at least one row was loaded. Without one, only the
      // first row of the result is tested.
      if (out != null)
      {
        RecordSetHelper.loadFromResultSet(resultSet, out);
        exist = out.recordCount() > 0;
      }
      else
      {
        exist = resultSet.next();
        resultSet.close();
      }

      statement.close();

      // A missing ballot does not throw. It sets a formatted not-exist message and returns false.
      if (!exist)
      {
        error.value = MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_DOC_DOES_NOT_EXIST"),
                                           DataModel.getDefault().getCaption(
            "TFB"), tfbNum);

      }

      return exist;
    }
    catch (Exception _e)
    {
      throw new RemoteException(ExceptionFormat.format(_e));
    }
  }

  /**
   * Lists ballots using the client's criteria in "in", ordered by A.TFB_NUM. io.value must already
   * hold a RecordSet.
   */
  public boolean list(Object in, VariantHolder<Object> io,
                      VariantHolder<String> error) throws RemoteException {
    try
    {
      // The feature switch is checked before anything else, so a disabled feature fails even
      // before the permission check.
      AttributeJudger.checkEnabled("INTERNAL-BUSIINESS.FAIR");

      RecordSet out = (RecordSet)io.value;

      // Translates client field names into qualified columns of ballotQuery, so that composeSql
      // can build criteria against the joined aliases.
      HashMap nameMap = new HashMap();

      nameMap.put("TFB_NUM", "A.TFB_NUM");
      nameMap.put("TFR_NUM", "A.TFR_NUM");
      nameMap.put("TFR_NAME", "C.TFR_NAME");
      nameMap.put("GNT_QTY", "A.GNT_QTY");
      nameMap.put("VOTED_QTY", "A.VOTED_QTY");
      nameMap.put("WEIGHT", "A.WEIGHT");
      nameMap.put("VOTER_ID", "A.VOTER_ID");
      nameMap.put("VOTER_NUM", "H.PRSNL_NUM");
      nameMap.put("VOTER_NAME", "I.FULL_NAME");
      nameMap.put("VOTE_UNIT_ID", "A.VOTE_UNIT_ID");
      nameMap.put("VOTE_UNIT_CODE", "K.UNIT_CODE");
      nameMap.put("VOTE_UNIT_NAME", "K.UNIT_NAME");
      nameMap.put("OPR_ID", "A.OPR_ID");
      nameMap.put("OPR_NUM", "D.PRSNL_NUM");
      nameMap.put("OPR_NAME", "E.FULL_NAME");
      nameMap.put("OP_TIME", "A.OP_TIME");
      nameMap.put("ISSUED", "A.ISSUED");
      nameMap.put("VOTED", "A.VOTED");
      nameMap.put("CANCELLED", "A.CANCELLED");

      // On refusal, validate leaves its message in error. Rethrowing it lets the catch block
      // format it back into error.
      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "INTERNAL_FAIR_BALLOT_VIEW", Global.UNKNOWN_ID, error))
      {
        throw new Exception(error.value);
      }

      NamedStatement statement =
          new NamedStatement(TxUnit.getConnection());

      // The fixed condition repeats get's owner scope. composeSql combines it with the criteria
      // built from "in" through nameMap.
      ProvideHelper.composeSql(statement, ballotQuery,
                               "C.VENDER_ID = :VENDER_ID"
                               + " AND (A.VOTE_UNIT_ID IS NULL"
                               + " OR A.VOTE_UNIT_ID = C.VENDER_ID)", "", "",
                               "A.TFB_NUM", in, nameMap);

      statement.setBigDecimal("VENDER_ID", (BigDecimal)WaiterFactory.
                              getSession().getContext().getTopic(
          "OWNER_ID"));

      RecordSetHelper.loadFromResultSet(statement.executeQuery(), out);

      statement.close();

      return true;
    }
    catch (Exception e)
    {
      ExceptionFormat.format(e, error);
      return false;
    }
  }

  /**
   * Marks a ballot as voted. It checks quantities, then checks that the fair belongs to the
   * session owner, then flips VOTED by a guarded update.
   */
  public boolean vote(Object in, VariantHolder<Object> io,
                      VariantHolder<String> error) throws RemoteException {
    try
    {
      String tfbNum = (String)in;

      NamedStatement statement =
          new NamedStatement(TxUnit.getConnection());

      statement.prepare("SELECT GNT_QTY, VOTED_QTY FROM TFB"
                        + " WHERE TFB_NUM = :TFB_NUM");

      statement.setString("TFB_NUM", tfbNum);

      ResultSet resultSet = statement.executeQuery();

      // Rejects a ballot whose voted quantity exceeds its granted one. For example, GNT_QTY 10
      // with VOTED_QTY 12 gives compareTo < 0 and throws, while 10 against 10 passes.
      resultSet.next();

      if (resultSet.getBigDecimal("GNT_QTY").compareTo(resultSet.getBigDecimal("VOTED_QTY")) <
          0)
      {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence(
            "MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
                                   DataModel.getDefault().getCaption(
            "TFB.VOTED_QTY"),
                                   DataModel.getDefault().getCaption(
            "TFB.GNT_QTY")));
      }

      // The same statement object is re-prepared to look up the vendor that owns the ballot's
      // fair.
      statement.prepare("SELECT B.VENDER_ID FROM"
                        + " (TFB A INNER JOIN TFR B"
                        + " ON (A.TFR_NUM = B.TFR_NUM))"
                        + " WHERE A.TFB_NUM = :TFB_NUM ");

      statement.setString("TFB_NUM", tfbNum);

      ResultSet r = statement.executeQuery();

      BigDecimal venderId = null;

      // When no fair row matches, venderId stays null and the ownership check is skipped. The
      // guarded update below then decides the outcome.
      if (r.next())
      {
        venderId = r.getBigDecimal("VENDER_ID");
      }

      if (venderId != null && !WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID").equals(venderId))
      {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_ACTION"),
                                                 DataModel.getDefault().
                                                 getCaption("TFB"),
                                                 tfbNum,
                                                 DataModel.getDefault().
                                                 getCaption(
            "VOTE")));
      }

      // Besides the ballot number, the WHERE clause holds the business rules: the ballot must be
      // issued, not cancelled and not yet voted, and unassigned or assigned to the owner. A second
      // vote therefore matches no rows.
      statement.prepare("UPDATE TFB"
                        + " SET VOTED = :NEW_VOTED"
                        + " WHERE TFB_NUM = :TFB_NUM"
                        + " AND (VOTE_UNIT_ID IS NULL"
                        + " OR VOTE_UNIT_ID = :VOTE_UNIT_ID)"
                        + " AND VOTED = :VOTED"
                        + " AND ISSUED = :ISSUED"
                        + " AND CANCELLED = :CANCELLED ");

      statement.setString("TFB_NUM", tfbNum);
      statement.setString("NEW_VOTED", "T");

      statement.setBigDecimal("VOTE_UNIT_ID", (BigDecimal)WaiterFactory.
                              getSession().getContext().getTopic(
          "OWNER_ID"));

      statement.setString("ISSUED", "T");
      statement.setString("VOTED", "F");
      statement.setString("CANCELLED", "F");

      // Any row count other than one means some guard failed, and the same cannot-vote message is
      // reported.
      if (statement.executeUpdate() != 1)
      {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_ACTION"),
                                                 DataModel.getDefault().
                                                 getCaption("TFB"),
                                                 tfbNum,
                                                 DataModel.getDefault().
                                                 getCaption(
            "VOTE")));
      }

      statement.close();

      // With io present, the ballot is re-read through the waiter factory so the caller sees the
      // updated row. get's result then becomes the return value.
      return io == null ? true :
          WaiterFactory.getWaiter(
              InternalFairBallotHome.
              class).get(in, io, error);
    }
    catch (Exception _e)
    {
      ExceptionFormat.format(_e, error);
      // Rolling back undoes the VOTED update if anything after it failed.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses a vote. Unlike vote, it does no quantity check and no ISSUED check.
   */
  public boolean unvote(Object in, VariantHolder<Object> io,
                        VariantHolder<String> error) throws RemoteException {
    try
    {
      String tfbNum = (String)in;

      NamedStatement statement =
          new NamedStatement(TxUnit.getConnection());

      statement.prepare("SELECT B.VENDER_ID FROM"
                        + " (TFB A INNER JOIN TFR B"
                        + " ON (A.TFR_NUM = B.TFR_NUM))"
                        + " WHERE A.TFB_NUM = :TFB_NUM ");

      statement.setString("TFB_NUM", tfbNum);

      ResultSet r = statement.executeQuery();

      BigDecimal venderId = null;

      if (r.next())
      {
        venderId = r.getBigDecimal("VENDER_ID");
      }

      if (venderId != null && !WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID").equals(venderId))
      {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_REVERSE_ACTION"),
                                                 DataModel.getDefault()
                                                 .
                                                 getCaption("TFB"),
                                                 tfbNum,
                                                 DataModel.getDefault().
                                                 getCaption(
            "VOTE")));
      }

      // Only a voted, uncancelled ballot whose voting unit is exactly the owner can be reverted. A
      // null VOTE_UNIT_ID never equals the bound value, so such a ballot is rejected.
      statement.prepare("UPDATE TFB"
                        + " SET VOTED = :NEW_VOTED"
                        + " WHERE TFB_NUM = :TFB_NUM"
                        + " AND VOTE_UNIT_ID = :VOTE_UNIT_ID"
                        + " AND VOTED = :VOTED"
                        + " AND CANCELLED = :CANCELLED ");

      statement.setString("TFB_NUM", tfbNum);
      statement.setString("NEW_VOTED", "F");

      statement.setBigDecimal("VOTE_UNIT_ID", (BigDecimal)WaiterFactory.
                              getSession().getContext().getTopic(
          "OWNER_ID"));

      statement.setString("VOTED", "T");
      statement.setString("CANCELLED", "F");

      if (statement.executeUpdate() != 1)
      {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_REVERSE_ACTION"),
                                                 DataModel.getDefault().
                                                 getCaption("TFB"),
                                                 tfbNum,
                                                 DataModel.getDefault().
                                                 getCaption(
            "VOTE")));
      }

      statement.close();

      return io == null ? true :
          WaiterFactory.getWaiter(
              InternalFairBallotHome.
              class).get(in, io, error);
    }
    catch (Exception _e)
    {
      ExceptionFormat.format(_e, error);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Lists the detail lines of one ballot, filtered by the criteria in cn and ordered by product
   * code. io.value must already hold a RecordSet.
   */
  public boolean listDetail(Object in, Object cn, VariantHolder<Object> io,
                            VariantHolder<String> error) throws
      RemoteException {
    try
    {
      String tfbNum = (String)in;

      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "INTERNAL_FAIR_BALLOT_VIEW", Global.UNKNOWN_ID, error))
      {
        throw new Exception(error.value);
      }

      // No ballot (the detail screen opened on its own) lists nothing, as before.
      if (tfbNum != null && !get(in, null, error))
      {
        return false;
      }

      RecordSet out = (RecordSet)io.value;

      NamedStatement statement =
          new NamedStatement(TxUnit.getConnection());

      // Before composing, the detail query is extended with the "IFB" formula, with the aliases B
      // and C passed in.
      ProvideHelper.composeSql(statement,
                               DocProductClassSQLExtender.extend(
          DocProductClassSQLExtender.
          getFormula("IFB"),
          ballotDetailQuery, "B;C"),
                               "A.TFB_NUM = :TFB_NUM", "", "",
                               "C.PROD_CODE", cn, null);

      // A null tfbNum is bound as-is. Since "A.TFB_NUM = NULL" is never true in SQL, the listing
      // comes back empty.
      statement.setString("TFB_NUM", tfbNum);

      RecordSetHelper.loadFromResultSet(statement.executeQuery(), out);

      statement.close();

      return true;
    }
    catch (Exception e)
    {
      ExceptionFormat.format(e, error);
      return false;
    }
  }

  /**
   * Saves edited detail lines. It first claims the ballot for the session's unit and user, then
   * applies the delta rows and recomputes the header quantity, all in one transaction.
   */
  public boolean flushDetail(Object in, Object cv, VariantHolder<Object> io,
                             VariantHolder<String> error) throws
      RemoteException {
    try
    {
      String tfbNum = (String)in;

      NamedStatement statement =
          new NamedStatement(TxUnit.getConnection());

      statement.prepare("SELECT B.VENDER_ID FROM"
                        + " (TFB A INNER JOIN TFR B"
                        + " ON (A.TFR_NUM = B.TFR_NUM))"
                        + " WHERE A.TFB_NUM = :TFB_NUM ");

      statement.setString("TFB_NUM", tfbNum);

      ResultSet r = statement.executeQuery();

      BigDecimal venderId = null;

      if (r.next())
      {
        venderId = r.getBigDecimal("VENDER_ID");
      }

      if (venderId != null && !WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID").equals(venderId))
      {
        // A bare IllegalArgumentException carries no message, so error gets whatever
        // ExceptionFormat derives from the exception itself.
        throw new IllegalArgumentException();
      }

      // The claim succeeds only for an issued, not-yet-voted ballot that is unassigned or already
      // the owner's. The update also records the saving user as the voter.
      statement.prepare("UPDATE TFB"
                        + " SET VOTE_UNIT_ID = :NEW_VOTE_UNIT_ID,"
                        + " VOTER_ID = :VOTER_ID"
                        + " WHERE TFB_NUM = :TFB_NUM"
                        + " AND (VOTE_UNIT_ID IS NULL"
                        + " OR VOTE_UNIT_ID = :VOTE_UNIT_ID)"
                        + " AND VOTED = :VOTED"
                        + " AND ISSUED = :ISSUED ");

      statement.setString("TFB_NUM", tfbNum);

      statement.setBigDecimal("NEW_VOTE_UNIT_ID",
                              (BigDecimal)WaiterFactory.getSession().
                              getContext().getTopic("OWNER_ID"));

      statement.setBigDecimal("VOTER_ID", (BigDecimal)WaiterFactory.getSession().
                              getContext().getTopic("USER_ID"));

      statement.setBigDecimal("VOTE_UNIT_ID",
                              (BigDecimal)WaiterFactory.getSession().
                              getContext().getTopic("OWNER_ID"));

      statement.setString("ISSUED", "T");
      statement.setString("VOTED", "F");

      if (statement.executeUpdate() != 1)
      {
        throw new IllegalArgumentException();
      }

      statement.close();

      ResolveHelper resolveHelper = new ResolveHelper();

      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "TFB_DTL";
      resolveHelper.option = 1;

      // cv must be a DeltaRecordSet of changed detail rows, otherwise the cast throws and the
      // transaction rolls back.
      DeltaRecordSet forSave = (DeltaRecordSet)cv;
      HashMap foreignKeyValues = new HashMap();

      // Each saved detail row gets the ballot number as its foreign key value, so rows cannot
      // attach to another ballot.
      foreignKeyValues.put("TFB_NUM", tfbNum);
      resolveHelper.foreignKeyValues = foreignKeyValues;
      resolveHelper.save(forSave);

      // Roll the detail quantities up into TFB.VOTED_QTY
      ResolveHelper.Aggregate[] aggregate =
          new ResolveHelper.Aggregate[1];
      aggregate[0] = new ResolveHelper.Aggregate(1,
          "TFB_NUM", "VOTED_QTY");

      // The aggregate runs after save, so the rolled-up total includes the rows just inserted,
      // changed or deleted.
      resolveHelper.aggregate(aggregate, "TFB");

      DeltaRecordSet out = new DeltaRecordSet();

      // The saved delta is copied into a new DeltaRecordSet, which is handed back through io. io
      // must therefore be non-null.
      RecordSetHelper.saveToDeltaRecordSet(forSave, out);
      io.value = out;

      return true;
    }
    catch (Exception e)
    {
      ExceptionFormat.format(e, error);
      // The rollback covers the claim update, the detail save and the aggregate together, since
      // all of them used the same TxUnit connection.
      TxUnit.setRollback();
      return false;
    }
  }
}
