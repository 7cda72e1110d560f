/*
 * Resolves typed text to a unit in two steps. First comes an exact lookup: by code across all
 * units, or by number among an owner's units of the given kinds. Then, if choose is set, a prefix
 * search is offered in a single-choice PickDialog. showByKey opens the frame registered for a kind
 * in unitTypes.
 */
package com.jalratro.workbench.document.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.config.client.PickDialog;
import com.jalratro.workbench.framebase.EntityFrame;
import com.jalratro.workbench.document.intf.SysOwnerUnit;
import com.jalratro.workbench.document.intf.SysUnit;

import java.awt.Component;
import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Finds a unit from what the user typed: its code (no owner given) or its number under ownerId among
 * the kinds. When there is no exact match and choose is set, the units whose code or number starts with
 * the text are offered (a single one is taken at once).
 */
public class SysUnitHelper {
    /** The frame class (by full name) of each unit kind; modules fill it. */
    protected static final HashMap<String, String> unitTypes = new HashMap<String, String>();

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean get(BigDecimal ownerId, String text, Object kindList, boolean choose, Component parent,
            VariantHolder result, VariantHolder message) {
        // Only the toString of kindList reaches the remote calls.
        String kinds = kindList == null ? null : kindList.toString();
        boolean found = ownerId == null ? Remote.stub(SysUnit.class).get(text, result, message)
            : Remote.stub(SysOwnerUnit.class).get(ownerId, text, kinds, result, message);
        // An exact hit returns at once. With choose off, a miss also returns here and keeps the
        // lookup's message.
        if (found || !choose) {
            return found;
        }
        ConditionTree tree = new ConditionTree();
        tree.setRoot(new ConditionJointNode("AND"));
        // Matches the same column as the exact lookup against text plus "%", so "W1" also finds
        // "W10" and "W1A".
        ConditionLeafNode leaf = new ConditionLeafNode(ownerId == null ? "UNIT_CODE" : "UNIT_NUM", 22, "LK");
        leaf.setString(text + "%");
        tree.addChildLast(tree.getRoot(), leaf);
        // The owner search keeps valid units only; the all-units search sends kinds as a condition
        // instead.
        RecordSet rows = ownerId == null
            ? Remote.rows((records, m) -> Remote.stub(SysUnit.class).list(Remote.condition(tree, "kinds", kinds), records, m))
            : Remote.rows((records, m) -> Remote.stub(SysOwnerUnit.class).list(ownerId, kinds,
                Remote.condition(tree, "validOnly", Boolean.TRUE), records, m));
        // Zero matches give false and a single match is taken without a dialog; only two or more
        // open the pick.
        RecordSet chosen = rows.recordCount() <= 1 ? rows : PickDialog.pick(parent,
            DataModel.getDefault().getCaption("SYS_UNIT"), rows, ownerId == null ? new String[] {"UNIT_CODE", "UNIT_NAME"}
            : new String[] {"UNIT_NUM", "UNIT_NAME", "UNIT_CODE"}, false);
        if (chosen == null || chosen.recordCount() == 0) {
            return false;
        }
        // result now holds the chosen rows, replacing whatever the exact lookup wrote there.
        result.value = chosen;
        return true;
    }

    /** Opens the frame of the kind (see unitTypes) on the unit of key. */
    public static void showByKey(Component parent, String kind, Object key) throws Exception {
        ((EntityFrame) Class.forName(unitTypes.get(kind)).getDeclaredConstructor().newInstance()).showByKey(parent, key);
    }
}
