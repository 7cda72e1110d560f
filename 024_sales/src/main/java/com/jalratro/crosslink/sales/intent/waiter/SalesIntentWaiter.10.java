package com.jalratro.crosslink.sales.intent.waiter;

import com.jalratro.crosslink.sales.intent.homeintf.SalesIntentHome;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * Server-side handler for sales intents. Every method reports failure by returning false with the
 * text in errorMessage instead of throwing.
 */
public class SalesIntentWaiter implements SalesIntentHome {
    public boolean vendeeChecked(Object argument, VariantHolder<String> errorMessage) {
        try {
            String psiNum = (String) argument;
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement
                    .prepare("SELECT B.UNIT_ID, B.SLI_NUM, A.VENDEE_ID, A.SLI_AUTO_CHK, A.PROGRESS FROM (PSI A INNER JOIN SLI B ON (A.PSI_NUM = B.PSI_NUM))WHERE A.PSI_NUM = :PSI_NUM");
            statement.setString("PSI_NUM", psiNum);

            ResultSet resultSet = statement.executeQuery();

            // Assumes the PSI number matches at least one joined SLI row. If none matches, the
            // column reads that follow fail and the catch block turns that into a rollback. If
            // several match, only the first row is used.
            resultSet.next();

            boolean sliAutoCheck = BoolStr.getBoolean(resultSet.getString("SLI_AUTO_CHK"));
            String sliNum = resultSet.getString("SLI_NUM");
            String progress = resultSet.getString("PROGRESS");
            BigDecimal unitId = resultSet.getBigDecimal("UNIT_ID");
            BigDecimal vendeeId = resultSet.getBigDecimal("VENDEE_ID");

            resultSet.close();
            statement.close();

            Object[] keys = new Object[] {unitId, sliNum};

            // Acts only when the PSI progress is "EK". With auto-check set, the SLI is checked
            // straight away. Otherwise a message goes to the vendee so the SLI can be checked by
            // hand.
            if (progress.equals("EK")) {
                if (sliAutoCheck) {
                    // The check goes through the waiter factory rather than "this", so it runs
                    // through whatever wrapping the factory applies to SalesIntentHome. The keys
                    // are {UNIT_ID, SLI_NUM}.
                    boolean result = ((SalesIntentHome) WaiterFactory.getWaiter(SalesIntentHome.class)).check(keys, null,
                            errorMessage);

                    if (!result) {
                        // Rethrows so that a failed check falls into the catch block below. That
                        // block keeps the message and marks the whole transaction for rollback.
                        throw new Exception(errorMessage.value);
                    }
                } else {
                    ((SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class)).broadcast(
                            "SALES_INTENT_VENDEE_CHECKED", unitId,
                            vendeeId, new Object[] {sliNum},
                            "UNIT_ID=" + unitId + ";SLI_NUM=" + sliNum);
                }
            }

            return true;
        } catch (Exception e) {
            // The exception is formatted into errorMessage before the rollback is flagged, so the
            // caller gets both the reason and an undone transaction.
            ExceptionFormat.format(e, errorMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    public boolean vendeeUnchecked(Object argument, VariantHolder<String> errorMessage) {
        try {
            String psiNum = (String) argument;

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement
                    .prepare("SELECT B.UNIT_ID, B.SLI_NUM, A.SLI_AUTO_CHK, A.PROGRESS FROM (PSI A INNER JOIN SLI B ON (A.PSI_NUM = B.PSI_NUM))WHERE A.PSI_NUM = :PSI_NUM");
            statement.setString("PSI_NUM", psiNum);

            ResultSet resultSet = statement.executeQuery();

            resultSet.next();

            boolean sliAutoCheck = BoolStr.getBoolean(resultSet.getString("SLI_AUTO_CHK"));
            String sliNum = resultSet.getString("SLI_NUM");
            String progress = resultSet.getString("PROGRESS");
            BigDecimal unitId = resultSet.getBigDecimal("UNIT_ID");

            resultSet.close();
            statement.close();

            Object[] keys = new Object[] {unitId, sliNum};

            // Unlike vendeeChecked, no message is sent here. An uncheck only happens
            // automatically, and only when the progress is "RK".
            if (sliAutoCheck && progress.equals("RK")) {
                boolean result = ((SalesIntentHome) WaiterFactory.getWaiter(SalesIntentHome.class)).uncheck(keys, null,
                        errorMessage);

                if (!result) {
                    throw new Exception(errorMessage.value);
                }
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    public boolean vendeeClosed(Object argument, VariantHolder<String> errorMessage) {
        return true;
    }

    public boolean vendeeReused(Object argument, VariantHolder<String> errorMessage) {
        return true;
    }

    /**
     * Counts the SLI rows of one unit that match a to-do code. It also returns the filter as a
     * marshalled condition tree, so the caller can list the same rows. The unit id is read from
     * the second element of the filter array.
     */
    public boolean enquireTodo(Object filter, String todoCode, BigDecimal[] vendeeIds, VariantHolder<Integer> count, VariantHolder<String> pCondition, VariantHolder<String> errorMessage) {
        try {
            Object[] keys = (Object[]) filter;
            BigDecimal unitId = (BigDecimal) keys[1];
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            ConditionTree conditionTree = new ConditionTree();

            conditionTree.setRoot(new ConditionJointNode("AND"));


            // The code is matched by suffix, so any prefix works. For example, "XX_TO_CHECK"
            // selects progress CN or EK. A code matching neither suffix falls through to the final
            // branch with the "ISN" operator.
            if (todoCode.endsWith("TO_CONFIRM")) {
                ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS", 22, "=");

                leaf.setString("PG");
                conditionTree.addChildLast(conditionTree.getRoot(), leaf);
            } else if (todoCode.endsWith("TO_CHECK")) {
                ConditionJointNode joint = new ConditionJointNode("OR");

                conditionTree.addChildLast(conditionTree.getRoot(), joint);

                ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS", 22, "=");

                leaf.setString("CN");
                conditionTree.addChildLast(joint, leaf);
                leaf = new ConditionLeafNode("PROGRESS", 22, "=");
                leaf.setString("EK");
                conditionTree.addChildLast(joint, leaf);
            } else {
                ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS", 22, "ISN");

                conditionTree.addChildLast(conditionTree.getRoot(), leaf);
            }

            // The cancelled and suspended flags are added for every to-do code. Each one is ANDed
            // with the progress condition.
            ConditionLeafNode leaf = new ConditionLeafNode("CANCELLED", 22, "=");

            leaf.setString("F");
            conditionTree.addChildLast(conditionTree.getRoot(), leaf);
            leaf = new ConditionLeafNode("SUSPENDED", 22, "=");
            leaf.setString("F");
            conditionTree.addChildLast(conditionTree.getRoot(), leaf);

            // A null or empty vendee list adds no vendee condition at all, so every vendee is
            // counted. A non-empty list matches any one of the ids.
            if (vendeeIds != null && vendeeIds.length > 0) {
                ConditionJointNode joint = new ConditionJointNode("OR");

                conditionTree.addChildLast(conditionTree.getRoot(), joint);

                for (int i = 0; i < vendeeIds.length; i++) {
                    ConditionLeafNode valueLeaf = new ConditionLeafNode("VENDER_ID", 1, "=");

                    valueLeaf.setNumber(vendeeIds[i]);
                    conditionTree.addChildLast(joint, valueLeaf);
                }
            }

            HashMap env = new HashMap();

            env.put("filter", conditionTree);
            ProvideHelper.composeSql(statement,
                    "SELECT COUNT(*) AS CNT FROM SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)", "A.UNIT_ID = :UNIT_ID", "", "", "", env, null);
            statement.setBigDecimal("UNIT_ID", unitId);

            ResultSet resultSet = statement.executeQuery();

            // COUNT(*) always returns exactly one row, so the else branch only guards against a
            // driver that returns none.
            if (resultSet.next()) {
                count.value = resultSet.getInt("CNT");
            } else {
                count.value = 0;
            }

            statement.close();
            pCondition.value = new String(conditionTree.marshal());

            return true;
        } catch (Exception e) {
            // Unlike the other methods, this one leaves errorMessage untouched and does not flag a
            // rollback.
            return false;
        }
    }
}
