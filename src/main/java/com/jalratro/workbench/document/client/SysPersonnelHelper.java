/*
 * Resolves typed text to a personnel record in two steps: an exact lookup, then, if allowed, a
 * prefix search whose matches are offered in a single-choice PickDialog. Without ownerId the code
 * is matched across all personnel. With ownerId the number is matched among the owner's personnel
 * of the given kinds. showByKey opens the frame registered for a kind in personnelTypes.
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
import com.jalratro.workbench.document.intf.SysOwnerPersonnel;
import com.jalratro.workbench.document.intf.SysPersonnel;

import java.awt.Component;
import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Finds a personnel from what the user typed: the code (no owner given) or the number under ownerId
 * among the kinds; without an exact match and with choose set, those starting with the text are offered.
 */
public class SysPersonnelHelper {
    /** The frame class (by full name) of each personnel kind; modules fill it. */
    protected static final HashMap<String, String> personnelTypes = new HashMap<String, String>();

    static {
        // The application's subclass of the same name (package from workbench.application.client)
        // fills personnelTypes in its static initializer; calls through the subclass name reach
        // only this class, so it is loaded here.
        try {
            Class.forName(System.getProperty("workbench.application.client", "com.jalratro.crosslink.client")
                + ".SysPersonnelHelper", true, SysPersonnelHelper.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // no application kinds
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean get(BigDecimal ownerId, String text, Object kindList, boolean choose, Component parent,
            VariantHolder result, VariantHolder message) {
        // kindList may be any object; only its toString reaches the remote calls.
        String kinds = kindList == null ? null : kindList.toString();
        boolean found = ownerId == null ? Remote.stub(SysPersonnel.class).get(text, result, message)
            : Remote.stub(SysOwnerPersonnel.class).get(ownerId, text, kinds, result, message);
        // An exact hit is returned as it is. With choose off, a miss also ends here and keeps the
        // lookup's message.
        if (found || !choose) {
            return found;
        }
        // Builds a one-leaf AND condition on the same column as the exact lookup, matched against
        // text plus "%". Typing "10" also finds "100" and "1025".
        ConditionTree tree = new ConditionTree();
        tree.setRoot(new ConditionJointNode("AND"));
        ConditionLeafNode leaf = new ConditionLeafNode(ownerId == null ? "PRSNL_CODE" : "PRSNL_NUM", 22, "LK");
        leaf.setString(text + "%");
        tree.addChildLast(tree.getRoot(), leaf);
        // The owner search keeps valid personnel only; the all-personnel search sends kinds as a
        // condition instead.
        RecordSet rows = ownerId == null
            ? Remote.rows((records, m) -> Remote.stub(SysPersonnel.class).list(Remote.condition(tree, "kinds", kinds),
                records, m))
            : Remote.rows((records, m) -> Remote.stub(SysOwnerPersonnel.class).list(ownerId, kinds,
                Remote.condition(tree, "validOnly", Boolean.TRUE), records, m));
        // No dialog opens for zero or one match: zero gives false and a single match is taken at
        // once. Two or more matches open a single-choice pick.
        RecordSet chosen = rows.recordCount() <= 1 ? rows : PickDialog.pick(parent,
            DataModel.getDefault().getCaption("SYS_PRSNL"), rows, ownerId == null
            ? new String[] {"PRSNL_CODE", "FULL_NAME"} : new String[] {"PRSNL_NUM", "FULL_NAME", "PRSNL_CODE"}, false);
        // Covers both an empty search and a cancelled or empty pick; message then holds whatever
        // the exact lookup left in it.
        if (chosen == null || chosen.recordCount() == 0) {
            return false;
        }
        // result now holds the matched RecordSet, replacing anything the exact lookup wrote there.
        result.value = chosen;
        return true;
    }

    /** Opens the frame of the kind (see personnelTypes) on the personnel of key. */
    public static void showByKey(Component parent, String kind, Object key) {
        // An unregistered kind fails at once with IllegalArgumentException instead of reaching
        // Class.forName.
        String frame = personnelTypes.get(kind);
        if (frame == null) {
            throw new IllegalArgumentException("No frame for personnel kind " + kind);
        }
        // The frame class needs an accessible no-argument constructor and must be an EntityFrame.
        // Reflection failures are rethrown as IllegalStateException with the cause kept.
        try {
            ((EntityFrame) Class.forName(frame).getDeclaredConstructor().newInstance()).showByKey(parent, key);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot open " + frame + ": " + e, e);
        }
    }
}
