/*
 * Reads a menu and its nodes and returns the nodes in tree order. get checks that the menu exists,
 * then loads all nodes together with their function's launch fields. It groups the nodes by parent
 * and walks them depth-first, so each node comes before its children and siblings keep their
 * SEQ_NUM order.
 */
package com.jalratro.workbench.config.waiter;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysMenuHome;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class SysMenuWaiter implements SysMenuHome {
    public boolean get(Object key, VariantHolder<Object> object, VariantHolder<String> message) {
        try {
            RecordSet[] sets = (RecordSet[]) object.value;
            RecordSet menu = Sql.load(sets[0], "SELECT * FROM SYS_MENU WHERE MENU_ID = :MENU_ID", "MENU_ID", key);
            // An unknown menu fails before any node is read.
            if (menu.recordCount() == 0) {
                message.value = Sql.unknown("SYS_MENU", key);
                return false;
            }
            // The outer join keeps folder nodes and nodes without a function; for those nodes the
            // function fields are null.
            RecordSet nodes = Sql.load(null, "SELECT A.MENU_ID, A.NODE_ID, A.PARN_NODE_ID, A.SEQ_NUM, A.NODE_NAME,"
                + " A.IS_PATH, A.FUNC_ID, B.MODULE, B.METHOD, B.PARM_STR, B.PRIV_ID, B.PRIV_SELF_CHK FROM SYS_MENU_DTL A"
                + " LEFT OUTER JOIN SYS_FUNC B ON (A.FUNC_ID = B.FUNC_ID) WHERE A.MENU_ID = :MENU_ID"
                + " ORDER BY A.SEQ_NUM, A.NODE_ID", "MENU_ID", key);
            // children by parent, then a depth-first walk from the top nodes
            HashMap<BigDecimal, ArrayList<Record>> children = new HashMap<BigDecimal, ArrayList<Record>>();
            for (int i = 0; i < nodes.recordCount(); i++) {
                Record node = nodes.getRecord(i);
                // Top nodes have a null parent, which HashMap accepts as a key. Each child list
                // keeps the query's SEQ_NUM, NODE_ID order.
                children.computeIfAbsent(node.getField("PARN_NODE_ID").getNumber(), k -> new ArrayList<Record>()).add(node);
            }
            // The caller's set is reused when one is given, and it is cleared to the query's
            // columns.
            RecordSet ordered = sets[1] == null ? new RecordSet() : sets[1];
            ordered.clear(nodes.getFormat());
            ordered.setTrace(false);
            // The walk starts from the null parent. For example, top nodes A and B with C under A
            // come out as A, C, B. A node whose parent id matches no node is never reached.
            walk(children, null, ordered);
            sets[1] = ordered;
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    private static void walk(HashMap<BigDecimal, ArrayList<Record>> children, BigDecimal parent, RecordSet ordered) {
        for (Record node : children.getOrDefault(parent, new ArrayList<Record>())) {
            ordered.append(node);
            walk(children, node.getField("NODE_ID").getNumber(), ordered);
        }
    }
}
