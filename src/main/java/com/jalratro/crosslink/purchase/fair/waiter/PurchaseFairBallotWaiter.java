/*
 * Serves purchase fair ballot (TFB) headers and their detail lines, scoped to the owner unit held
 * in the session topic OWNER_ID. get and list read headers through headerSql, filtered to that
 * unit, and listDetail reads lines through detailSql. vote, unvote and flushDetail each first
 * confirm that the ballot's TFR vendor is registered under the session owner. They then run a
 * guarded UPDATE that must change exactly one row, and on any failure mark the transaction for
 * rollback. vote and unvote refresh the caller's record set by calling get through WaiterFactory;
 * flushDetail saves line deltas and then checks the voted quantity against the granted quantity.
 */
package com.jalratro.crosslink.purchase.fair.waiter;

import com.jalratro.crosslink.purchase.fair.homeintf.PurchaseFairBallotHome;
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
import java.util.ResourceBundle;

/**
 * get turns every failure into a RemoteException. The other methods write the failure into
 * messageHolder and return false; vote, unvote and flushDetail also call TxUnit.setRollback first.
 */
public class PurchaseFairBallotWaiter implements PurchaseFairBallotHome {

    /**
     * Bundle named after this class's package plus ".Res"; the vote and unvote refusal texts come
     * from it. ResourceBundle.getBundle throws MissingResourceException during class
     * initialisation if the bundle cannot be found.
     */
    static private final java.util.ResourceBundle messages = java.util.ResourceBundle.getBundle(PurchaseFairBallotWaiter.class.getPackage().getName() + ".Res");

    /**
     * Has no WHERE clause, so each caller appends or composes its own filter. The INNER JOIN on
     * TFR drops ballots without a matching TFR row. Voter and operator numbers come from
     * SYS_PRSNL_OWNER matched on the ballot's vote unit, so a person not registered under that
     * unit gets a null number while the name from SYS_PRSNL still shows.
     */
    static private final String headerSql = "SELECT " + //$NON-NLS-1$
            "A.TFB_NUM, " + //$NON-NLS-1$
            "A.TFR_NUM, " + //$NON-NLS-1$
            "C.TFR_NAME, " + //$NON-NLS-1$
            "C.MULTI_COLOR, " + //$NON-NLS-1$
            "C.MULTI_EDITION, " + //$NON-NLS-1$
            "C.MULTI_SPEC, " + //$NON-NLS-1$
            "C.RVT_ENABLED, " + //$NON-NLS-1$
            "A.GNT_QTY, " + //$NON-NLS-1$
            "A.VOTED_QTY, " + //$NON-NLS-1$
            "A.WEIGHT,  " + //$NON-NLS-1$
            "A.VOTER_ID, " + //$NON-NLS-1$
            "H.PRSNL_NUM AS VOTER_NUM, " + //$NON-NLS-1$
            "I.FULL_NAME AS VOTER_NAME, " + //$NON-NLS-1$
            "A.VOTE_UNIT_ID, " + //$NON-NLS-1$
            "K.UNIT_CODE AS VOTE_UNIT_CODE, " + //$NON-NLS-1$
            "K.UNIT_NAME AS VOTE_UNIT_NAME, " + //$NON-NLS-1$
            "A.OPR_ID, " + //$NON-NLS-1$
            "D.PRSNL_NUM AS OPR_NUM, " + //$NON-NLS-1$
            "E.FULL_NAME AS OPR_NAME, " + //$NON-NLS-1$
            "A.OP_TIME, " + //$NON-NLS-1$
            "A.ISSUED, " + //$NON-NLS-1$
            "A.VOTED, " + //$NON-NLS-1$
            "A.CANCELLED " + //$NON-NLS-1$
            "FROM " + //$NON-NLS-1$
            "((((((TFB A " + //$NON-NLS-1$
            " INNER JOIN TFR C ON (A.TFR_NUM = C.TFR_NUM)) " + //$NON-NLS-1$
            "LEFT OUTER JOIN SYS_PRSNL_OWNER D ON (A.VOTE_UNIT_ID = D.OWNER_ID AND A.OPR_ID = D.PRSNL_ID)) " + //$NON-NLS-1$
            "LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) " + //$NON-NLS-1$
            "LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.VOTE_UNIT_ID = H.OWNER_ID AND A.VOTER_ID = H.PRSNL_ID)) " + //$NON-NLS-1$
            "LEFT OUTER JOIN SYS_PRSNL I ON (A.VOTER_ID = I.PRSNL_ID)) " + //$NON-NLS-1$
            "LEFT OUTER JOIN SYS_UNIT K ON (A.VOTE_UNIT_ID = K.UNIT_ID))"; //$NON-NLS-1$

    /**
     * Also has no WHERE clause; listDetail adds one. Product class is an INNER JOIN, so every line
     * needs a PROD_CLS row. The product itself is matched on class, colour, edition and spec
     * together, so PROD_ID and PROD_CODE are null when no product has that exact combination.
     */
    static private final String detailSql = "SELECT " + //$NON-NLS-1$
            "A.TFB_NUM, " + //$NON-NLS-1$
            "C.PROD_ID, " + //$NON-NLS-1$
            "C.PROD_CODE, " + //$NON-NLS-1$
            "A.PROD_CLS_ID, " + //$NON-NLS-1$
            "B.PROD_CLS_CODE, " + //$NON-NLS-1$
            "B.PROD_NAME, " + //$NON-NLS-1$
            "A.COLOR_ID, " + //$NON-NLS-1$
            "A.EDITION, " + //$NON-NLS-1$
            "A.SPEC_ID, " + //$NON-NLS-1$
            "A.LINE_NUM, " + //$NON-NLS-1$
            "A.QTY " + //$NON-NLS-1$
            "FROM (" + //$NON-NLS-1$
            "(TFB_DTL A" + //$NON-NLS-1$
            " INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID)" + //$NON-NLS-1$
            ") LEFT OUTER JOIN PRODUCT C ON (" + //$NON-NLS-1$
            "A.PROD_CLS_ID = C.PROD_CLS_ID " + //$NON-NLS-1$
            "AND A.COLOR_ID = C.COLOR_ID " + //$NON-NLS-1$
            "AND A.EDITION = C.EDITION " + //$NON-NLS-1$
            "AND A.SPEC_ID = C.SPEC_ID))"; //$NON-NLS-1$

    /**
     * Returns whether the ballot exists for the session's unit. When a holder is passed, the
     * header row is also loaded into it; a null holder means only existence is tested.
     */
    @Override
    public boolean get(Object key,
            VariantHolder<Object> recordSetHolder,
            VariantHolder<String> messageHolder)
            throws RemoteException {
        try {
            String tfbNum = (String) key;

            // A null holder leaves recordSet null below and selects the existence-only branch.
            if (recordSetHolder == null) {
                // do nothing
            } else if (recordSetHolder.value == null) {
                // An empty holder gets a new TransientRecordSet so the caller can read back the
                // loaded row.
                recordSetHolder.value = new TransientRecordSet();
            }

            RecordSet recordSet = recordSetHolder != null
                    ? (RecordSet) recordSetHolder.value : null;

            // Create and prepare the statement to fetch the TFB with given number
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            // Matching on VOTE_UNIT_ID means a ballot that is unassigned (NULL unit) or assigned
            // to another unit is reported as missing.
            statement.prepare(headerSql
                    + "WHERE "
                    + "A.TFB_NUM = :TFB_NUM "
                    + "AND A.VOTE_UNIT_ID = :VOTE_UNIT_ID ");

            statement.setString("TFB_NUM", tfbNum); //$NON-NLS-1$
            // The OWNER_ID topic must hold a BigDecimal; any other type fails the cast, and the
            // catch rethrows it as a RemoteException.
            statement.setBigDecimal("VOTE_UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID")); //$NON-NLS-1$

            // Execute the query
            ResultSet resultSet = statement.executeQuery();

            // if record fetched
            boolean r;

            // With a record set, existence means at least one row was loaded into it.
            if (recordSet != null) {
                RecordSetHelper.loadFromResultSet(resultSet, recordSet);

                r = recordSet.recordCount() > 0;
            } else {
                // Without a record set only the first row is probed, and the cursor is closed here
                // because no loader consumed it.
                r = resultSet.next();

                // close cursors
                resultSet.close();
            }

            // Close statement
            statement.close();

            // messageHolder must be non-null when the ballot is not found, since the not-found
            // text is written into it.
            if (!r) {
                messageHolder.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
                        DataModel.getDefault().getCaption("TFB"), //$NON-NLS-1$
                        tfbNum); // $NON-NLS-1$
            }

            return r;
        } catch (Exception e) {
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * Loads the header rows that key selects, always limited to the session owner's unit, into the
     * caller's record set.
     */
    @Override
    public boolean list(Object key,
            VariantHolder<Object> recordSetHolder,
            VariantHolder<String> messageHolder)
            throws RemoteException {
        try {
            // The feature check runs before the permission check and the query; an exception from
            // it ends in the catch, which returns false with the message.
            AttributeJudger.checkEnabled("PURCHASE.FAIR");

            // list does not create a record set, so the holder and its value must already be set;
            // a null holder raises NullPointerException, reported through messageHolder.
            RecordSet recordSet = (RecordSet) recordSetHolder.value;

            // Map used for ProvideHelper
            HashMap subBtFieldMap = new HashMap();

            subBtFieldMap.put("TFB_NUM", "A.TFB_NUM");
            subBtFieldMap.put("TFR_NUM", "A.TFR_NUM");
            subBtFieldMap.put("TFR_NAME", "C.TFR_NAME");
            subBtFieldMap.put("GNT_QTY", "A.GNT_QTY");
            subBtFieldMap.put("VOTED_QTY", "A.VOTED_QTY");
            subBtFieldMap.put("WEIGHT", "A.WEIGHT");
            subBtFieldMap.put("VOTER_ID", "A.VOTER_ID");
            subBtFieldMap.put("VOTER_NUM", "H.PRSNL_NUM");
            subBtFieldMap.put("VOTER_NAME", "I.FULL_NAME");
            subBtFieldMap.put("VOTE_UNIT_ID", "A.VOTE_UNIT_ID");
            subBtFieldMap.put("VOTE_UNIT_CODE", "K.UNIT_CODE");
            subBtFieldMap.put("VOTE_UNIT_NAME", "K.UNIT_NAME");
            subBtFieldMap.put("OPR_ID", "A.OPR_ID");
            subBtFieldMap.put("OPR_NUM", "D.PRSNL_NUM");
            subBtFieldMap.put("OPR_NAME", " E.FULL_NAME");
            subBtFieldMap.put("OP_TIME", "A.OP_TIME");
            subBtFieldMap.put("ISSUED", "A.ISSUED");
            subBtFieldMap.put("VOTED", "A.VOTED");
            subBtFieldMap.put("CANCELLED", "A.CANCELLED");

            // Permission check for PURCHASE_FAIR_BALLOT_VIEW. On refusal, validate's message is
            // rethrown so the catch reports it the same way as any other error.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                    .validate(null, "PURCHASE_FAIR_BALLOT_VIEW", Global.UNKNOWN_ID, messageHolder)) {
                throw new Exception(messageHolder.value);
            }

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            // The fixed condition applies the same unit restriction as get. Whatever key adds is
            // composed around it.
            ProvideHelper.composeSql(statement,
                    headerSql, //$NON-NLS-1$
                    "A.VOTE_UNIT_ID = :VOTE_UNIT_ID", //$NON-NLS-1$
                    "", // $NON-NLS-1$
                    "", // $NON-NLS-1$
                    "A.TFB_NUM", // $NON-NLS-1$
                    key, subBtFieldMap);

            // Bound only after composeSql, because the :VOTE_UNIT_ID parameter exists only once
            // the statement has been prepared.
            statement.setBigDecimal("VOTE_UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID")); //$NON-NLS-1$

            ResultSet resultSet = statement.executeQuery();

            RecordSetHelper.loadFromResultSet(resultSet, recordSet);

            statement.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            return false;
        }
    }

    /**
     * Marks an issued, uncancelled ballot as voted. When a holder is passed, it then returns get's
     * result so the caller receives the refreshed header.
     */
    @Override
    public boolean vote(Object key,
            VariantHolder<Object> recordSetHolder,
            VariantHolder<String> messageHolder)
            throws RemoteException {
        try {
            // convert from key
            String tfbNum = (String) key;

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            // A row comes back only if the ballot's TFR vendor appears in SYS_UNIT_OWNER under the
            // session owner. The condition on F.OWNER_ID excludes rows where that left join found
            // nothing.
            statement.prepare(
                    "SELECT "
                    + "C.VENDER_ID "
                    + "FROM ("
                    + "(("
                    + "TFB A "
                    + "LEFT OUTER JOIN TFR C ON (A.TFR_NUM = C.TFR_NUM)) "
                    + "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (C.VENDER_ID = F.UNIT_ID)) "
                    + "LEFT OUTER JOIN VENDER V ON (F.UNIT_ID = V.VENDER_ID AND F.OWNER_ID = V.OWNER_ID)"
                    + ") "
                    + "WHERE "
                    + "A.TFB_NUM = :TFB_NUM "
                    + "AND F.OWNER_ID = :OWNER_ID"
            );

            statement.setString("TFB_NUM", tfbNum);
            statement.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

            if (!statement.executeQuery().next()) {
                throw new Exception(MessageFormat.format(messages.getString("MSG_TFB_CAN_NOT_BE_VOTED"), tfbNum));
            }

            // Moves VOTED from F to T only while ISSUED is T, CANCELLED is F, and the ballot is
            // unassigned or assigned to this owner. For example, a ballot already voted matches
            // zero rows. VOTE_UNIT_ID is left unchanged.
            statement.prepare(
                    "UPDATE TFB SET VOTED = :NEW_VOTED "
                    + "WHERE TFB_NUM = :TFB_NUM "
                    + "AND (VOTE_UNIT_ID IS NULL OR VOTE_UNIT_ID = :VOTE_UNIT_ID) "
                    + "AND VOTED = :VOTED "
                    + "AND ISSUED = :ISSUED "
                    + "AND CANCELLED = :CANCELLED "
            );
            statement.setString("TFB_NUM", tfbNum);
            statement.setString("NEW_VOTED", "T");
            statement.setBigDecimal("VOTE_UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
            statement.setString("ISSUED", "T");
            statement.setString("VOTED", "F");
            statement.setString("CANCELLED", "F");

            // Anything other than one changed row means the ballot was not in the required state,
            // so the refusal is raised and rolled back.
            if (statement.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(messages.getString("MSG_TFB_CAN_NOT_BE_VOTED"), tfbNum));
            }

            // close statement
            statement.close();

            // if need to get returning recordset
            return recordSetHolder == null ? true : WaiterFactory.getWaiter(PurchaseFairBallotHome.class).get(key, recordSetHolder, messageHolder);
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);

            // Rolls back the transaction so no change from this call is kept.
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Reverses vote by setting VOTED back to F, then optionally refreshes through get in the same
     * way.
     */
    @Override
    public boolean unvote(Object key,
            VariantHolder<Object> recordSetHolder,
            VariantHolder<String> messageHolder)
            throws RemoteException {
        try {
            // convert from key
            String tfbNum = (String) key;

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement.prepare(
                    "SELECT "
                    + "C.VENDER_ID "
                    + "FROM ("
                    + "(("
                    + "TFB A "
                    + "LEFT OUTER JOIN TFR C ON (A.TFR_NUM = C.TFR_NUM)) "
                    + "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (C.VENDER_ID = F.UNIT_ID)) "
                    + "LEFT OUTER JOIN VENDER V ON (F.UNIT_ID = V.VENDER_ID AND V.OWNER_ID = F.OWNER_ID)"
                    + ") "
                    + "WHERE "
                    + "A.TFB_NUM = :TFB_NUM "
                    + "AND F.OWNER_ID = :OWNER_ID"
            );

            statement.setString("TFB_NUM", tfbNum);
            statement.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

            if (!statement.executeQuery().next()) {
                throw new Exception(MessageFormat.format(messages.getString("MSG_TFB_CAN_NOT_BE_UNVOTED"), tfbNum));
            }

            // Unlike vote, a NULL VOTE_UNIT_ID does not match here and ISSUED is not tested. The
            // ballot must be voted, uncancelled and assigned to the session owner.
            statement.prepare(
                    "UPDATE TFB SET VOTED = :NEW_VOTED "
                    + "WHERE "
                    + "TFB_NUM = :TFB_NUM "
                    + "AND VOTE_UNIT_ID = :VOTE_UNIT_ID "
                    + "AND VOTED = :VOTED "
                    + "AND CANCELLED = :CANCELLED "
            );

            statement.setString("TFB_NUM", tfbNum);
            statement.setString("NEW_VOTED", "F");
            statement.setBigDecimal("VOTE_UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
            statement.setString("VOTED", "T");
            statement.setString("CANCELLED", "F");

            // Zero rows, for example when the ballot is not voted or belongs to another unit,
            // raises the refusal and leads to rollback.
            if (statement.executeUpdate() != 1) {
                throw new Exception(MessageFormat.format(messages.getString("MSG_TFB_CAN_NOT_BE_UNVOTED"), tfbNum));
            }

            // close statement
            statement.close();

            // if need to get returning recordset
            return recordSetHolder == null ? true : WaiterFactory.getWaiter(PurchaseFairBallotHome.class).get(key, recordSetHolder, messageHolder);
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Loads the detail lines of one ballot into the caller's record set. range is passed to
     * ProvideHelper.composeSql in place of a field map.
     */
    @Override
    public boolean listDetail(Object key,
            Object range,
            VariantHolder<Object> recordSetHolder,
            VariantHolder<String> messageHolder)
            throws RemoteException {
        try {
            String tfbNum = (String) key;

            // As in list, the holder and its record set must be supplied by the caller.
            RecordSet recordSet = (RecordSet) recordSetHolder.value;

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            // detailSql is first passed through DocProductClassSQLExtender with formula "PFB" and
            // the product-class alias B, then composed with the ballot filter. Only the ballot
            // number restricts the rows here.
            ProvideHelper.composeSql(statement,
                    DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("PFB"), detailSql, "B"), //$NON-NLS-1$
                    "A.TFB_NUM = :TFB_NUM", // $NON-NLS-1$
                    "", // $NON-NLS-1$
                    "", // $NON-NLS-1$
                    "C.PROD_CODE", // $NON-NLS-1$
                    range, null);

            statement.setString("TFB_NUM", tfbNum); //$NON-NLS-1$

            ResultSet resultSet = statement.executeQuery();

            RecordSetHelper.loadFromResultSet(resultSet, recordSet);

            statement.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);

            return false;
        }
    }

    /**
     * Claims the ballot for the session unit and user, saves the detail deltas to TFB_DTL, and
     * checks the voted quantity against GNT_QTY. All of this happens in one transaction that is
     * rolled back on any failure.
     */
    @Override
    public boolean flushDetail(Object key,
            Object detailData,
            VariantHolder<Object> recordSetHolder,
            VariantHolder<String> messageHolder)
            throws RemoteException {
        try {
            String tfbNum = (String) key;

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement.prepare(
                    "SELECT "
                    + "C.VENDER_ID "
                    + "FROM ("
                    + "(("
                    + "TFB A "
                    + "LEFT OUTER JOIN TFR C ON (A.TFR_NUM = C.TFR_NUM)) "
                    + "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (C.VENDER_ID = F.UNIT_ID)) "
                    + "LEFT OUTER JOIN VENDER V ON (F.UNIT_ID = V.VENDER_ID AND F.OWNER_ID = V.OWNER_ID)"
                    + ") "
                    + "WHERE "
                    + "A.TFB_NUM = :TFB_NUM "
                    + "AND F.OWNER_ID = :OWNER_ID"
            );

            statement.setString("TFB_NUM", tfbNum); //$NON-NLS-1$
            statement.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

            // Stays null when the vendor check finds no row or the vendor id is null; either case
            // stops the call with a message-less IllegalArgumentException.
            java.math.BigDecimal venderId = null;

            ResultSet temp = statement.executeQuery();

            if (temp.next()) {
                venderId = temp.getBigDecimal("VENDER_ID"); //$NON-NLS-1$
            }

            temp.close();

            if (venderId == null) {
                throw new IllegalArgumentException();
            }

            // Records the session unit and user as voter, but only while the ballot is issued and
            // not yet voted, and is unassigned or already assigned to this owner. A ballot claimed
            // by another unit changes zero rows.
            statement.prepare(
                    "UPDATE TFB SET VOTE_UNIT_ID = :NEW_VOTE_UNIT_ID, VOTER_ID = :VOTER_ID "
                    + "WHERE TFB_NUM = :TFB_NUM "
                    + "AND (VOTE_UNIT_ID IS NULL OR VOTE_UNIT_ID = :VOTE_UNIT_ID) "
                    + "AND VOTED = :VOTED "
                    + "AND ISSUED = :ISSUED "
            );

            statement.setString("TFB_NUM", tfbNum); //$NON-NLS-1$
            statement.setBigDecimal("NEW_VOTE_UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
            // The USER_ID topic must also hold a BigDecimal.
            statement.setBigDecimal("VOTER_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            statement.setBigDecimal("VOTE_UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
            statement.setString("ISSUED", "T");
            statement.setString("VOTED", "F");

            // Exactly one row must change; otherwise the call fails before any detail row is
            // written.
            if (statement.executeUpdate() != 1) {
                throw new IllegalArgumentException();
            }

            // Writes the delta rows of detailData to TFB_DTL on the transaction's connection.
            ResolveHelper resolveHelper = new ResolveHelper();

            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.table = "TFB_DTL";
            resolveHelper.option = 1;

            // detailData must be a DeltaRecordSet; any other type fails the cast and is reported,
            // with rollback.
            DeltaRecordSet data = (DeltaRecordSet) detailData;
            HashMap foreignKeyValues = new HashMap();

            // Passes the ballot number under TFB_NUM as the helper's foreign key values.
            foreignKeyValues.put("TFB_NUM", tfbNum); //$NON-NLS-1$
            resolveHelper.foreignKeyValues = foreignKeyValues;

            resolveHelper.save(data);

            // A single aggregate keyed on TFB_NUM targeting VOTED_QTY of TFB; the first result is
            // read below as the ballot's voted quantity.
            ResolveHelper.Aggregate[] aggregates = {
                new ResolveHelper.Aggregate(
                        1, "TFB_NUM", //$NON-NLS-1$
                        "VOTED_QTY") }; //$NON-NLS-1$

            BigDecimal votedQty = (BigDecimal) resolveHelper.aggregate(aggregates,
                    "TFB")[0];

            // GNT_QTY is read again here. The row must exist, because the claim UPDATE above
            // changed exactly this ballot within the same transaction, so the unchecked rs.next()
            // lands on it.
            statement.prepare("SELECT GNT_QTY FROM TFB WHERE TFB_NUM = :TFB_NUM");
            statement.setString("TFB_NUM", tfbNum); //$NON-NLS-1$

            ResultSet rs = statement.executeQuery();

            rs.next();

            BigDecimal gntQty = rs.getBigDecimal("GNT_QTY"); //$NON-NLS-1$

            rs.close();

            // Equal quantities pass. For example, GNT_QTY 100 with a voted quantity of 120 gives
            // compareTo -1, so the call throws and the rollback undoes both the claim and the
            // saved lines.
            if (gntQty.compareTo(votedQty) < 0) {
                throw new IllogicException(//$NON-NLS-1$
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
                                DataModel.getDefault().getCaption("TFB.VOTED_QTY"),
                                DataModel.getDefault().getCaption("TFB.GNT_QTY")));
            }

            statement.close();

            // The saved delta set is copied into a new DeltaRecordSet and returned through
            // recordSetHolder, which therefore must be non-null.
            DeltaRecordSet result = new DeltaRecordSet();

            RecordSetHelper.saveToDeltaRecordSet(data, result);
            recordSetHolder.value = result;

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);

            // Rolls back the claim UPDATE and any TFB_DTL writes made before the failure.
            TxUnit.setRollback();

            return false;
        }
    }
}
