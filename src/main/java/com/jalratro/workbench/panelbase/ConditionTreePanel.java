/*
 * Lets the user build and edit a condition tree in a Swing JTree whose group nodes hold a Group
 * (the join type) and whose leaf nodes hold a Condition (item, operator, typed text and any picked
 * value). setTree turns a ConditionTree into these nodes through node(), and getTree turns them
 * back through condition(), where the typed values are parsed. The buttons and edit() change the
 * same model and root, placing new nodes under the selected group or its nearest enclosing group.
 * Call setItems first: edit() does nothing without items, and setTree looks leaves up by name
 * among them.
 */
package com.jalratro.workbench.panelbase;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Edits a condition tree: groups joined by AND or OR holding conditions "item operator value".
 * Values are typed as text (a list separated by ';' for IN and NI) or picked with the item's
 * picker, and are checked against the item's type when getTree() builds the tree.
 */
public class ConditionTreePanel extends JPanel {
    /**
     * The order shown in the operator box; ISN and INN take no value, while IN and NI take a
     * ';'-separated list.
     */
    static final String[] OPERATORS = { "=", "<>", "<", "<=", ">", ">=", "LK", "NK", "IN", "NI", "ISN", "INN" };

    /**
     * Replaced as a whole by setItems and searched by name in item(); an empty list makes edit()
     * do nothing.
     */
    private ArrayList<ConditionItem> items = new ArrayList<ConditionItem>();
    /**
     * The root always holds a Group and is never removed, since DELETE skips it; setTree may
     * change its join type, and setItems leaves it as it is.
     */
    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode(new Group("AND"));
    private final DefaultTreeModel model = new DefaultTreeModel(root);
    private final JTree tree = new JTree(model);

    /**
     * The user object of a group node; toString gives the caption the tree shows for its join
     * type.
     */
    private static final class Group {
        String joinType;

        Group(String joinType) {
            this.joinType = joinType;
        }

        public String toString() {
            return DataModel.getDefault().getCaption(joinType);
        }
    }

    /**
     * The user object of a leaf node; when picked is set, condition() uses it instead of parsing
     * text, and typing in the dialog clears it.
     */
    private static final class Condition {
        ConditionItem item;
        String operator;
        String text;
        Object picked;

        /**
         * The value is left out for ISN and INN, so a leaf reads, for example, "Qty ISN" rather
         * than "Qty ISN " followed by stale text.
         */
        public String toString() {
            return (item.label == null ? item.name : item.label) + " " + operator
                    + (operator.equals("ISN") || operator.equals("INN") ? "" : " " + text);
        }
    }

    public ConditionTreePanel() {
        super(new BorderLayout());
        add(new JScrollPane(tree), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new GridLayout(1, 5, 2, 0));
        // Both group buttons add an empty group inside the selected group, or inside the group
        // that holds the selected condition.
        buttons.add(button("AND", () -> addGroup("AND")));
        buttons.add(button("OR", () -> addGroup("OR")));
        buttons.add(button("ADD", () -> edit(null)));
        // Only condition leaves can be modified; a selected group is ignored.
        buttons.add(button("MODIFY", () -> {
            DefaultMutableTreeNode n = selected();
            if (n != null && n.getUserObject() instanceof Condition) {
                edit(n);
            }
        }));
        // Removes the selected subtree, except the root.
        buttons.add(button("DELETE", () -> {
            DefaultMutableTreeNode n = selected();
            if (n != null && n != root) {
                model.removeNodeFromParent(n);
            }
        }));
        add(buttons, BorderLayout.SOUTH);
    }

    /** The items conditions can be made on; the tree starts empty. */
    public void setItems(ArrayList<ConditionItem> items) {
        this.items = items;
        // removeAllChildren fires no model events, so reload() is needed before the JTree shows
        // the change.
        root.removeAllChildren();
        model.reload();
    }

    /** Shows a tree (its leaves must name items of this panel). */
    public void setTree(ConditionTree conditionTree) {
        root.removeAllChildren();
        // A null tree, or one without a root, leaves the panel empty.
        ConditionNode r = conditionTree == null ? null : conditionTree.getRoot();
        // A joint root is merged into the panel's root, which takes its join type; a lone leaf
        // goes under the root with its current join type.
        if (r instanceof ConditionJointNode) {
            ((Group) root.getUserObject()).joinType = ((ConditionJointNode) r).joinType;
            for (ConditionNode child : ((ConditionJointNode) r).getChildren()) {
                root.add(node(child));
            }
        } else if (r != null) {
            root.add(node(r));
        }
        model.reload();
        // reload() collapses the tree, so every row is expanded again afterwards.
        expand();
    }

    /** The tree the user built; throws when a value does not fit its item's type. */
    public ConditionTree getTree() throws Exception {
        ConditionTree result = new ConditionTree();
        // With no children the returned tree has no root set at all.
        if (root.getChildCount() > 0) {
            result.setRoot(condition(root));
            result.shear();
        }
        return result;
    }

    /**
     * Recursive: a group becomes a ConditionJointNode with its children converted in order, and a
     * condition becomes a leaf whose values come from picked or from the parsed text.
     */
    private ConditionNode condition(DefaultMutableTreeNode n) throws Exception {
        Object o = n.getUserObject();
        if (o instanceof Group) {
            ConditionJointNode joint = new ConditionJointNode(((Group) o).joinType);
            // This wrapping tree only serves to attach the children through addChildLast; only the
            // joint is returned.
            ConditionTree t = new ConditionTree(joint);
            for (Enumeration<?> e = n.children(); e.hasMoreElements();) {
                t.addChildLast(joint, condition((DefaultMutableTreeNode) e.nextElement()));
            }
            return joint;
        }
        Condition c = (Condition) o;
        ConditionLeafNode leaf = new ConditionLeafNode(c.item.name, c.item.type, c.operator);
        if (c.operator.equals("ISN") || c.operator.equals("INN")) {
            return leaf;
        }
        boolean list = c.operator.equals("IN") || c.operator.equals("NI");
        // A picked String[] becomes a string list even for a number item or a single-value
        // operator.
        if (c.picked instanceof String[]) {
            leaf.setStringList((String[]) c.picked);
        } else if (c.picked != null && !list) {
            set(leaf, 0, c.picked);
        } else {
            // With IN on a number item, "1; 2;3" splits into three parts, and parse trims them to
            // 1, 2 and 3; a string list keeps " 2" with its space.
            String[] parts = list ? c.text.split(";") : new String[] { c.text };
            if (c.item.type == RecordFieldFormat.NUMBER) {
                BigDecimal[] numbers = new BigDecimal[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    numbers[i] = parse(c, parts[i]);
                }
                if (list) {
                    leaf.setNumberList(numbers);
                } else {
                    leaf.setNumber(numbers[0]);
                }
            } else if (list) {
                leaf.setStringList(parts);
            } else {
                set(leaf, 0, value(c, c.text));
            }
        }
        return leaf;
    }

    /**
     * Sets the value by its runtime type at the given index; the callers here pass 0.
     */
    private static void set(ConditionLeafNode leaf, int index, Object value) {
        if (value instanceof BigDecimal) {
            leaf.setNumber(index, (BigDecimal) value);
        } else if (value instanceof java.util.Date) {
            leaf.setDate(index, (java.util.Date) value);
        } else {
            leaf.setString(index, value == null ? null : value.toString());
        }
    }

    /**
     * Number and date items are trimmed and parsed; text longer than 10 characters is read as a
     * JDBC timestamp, shorter text as a JDBC date, and a parse failure becomes the invalid-value
     * exception.
     */
    private static Object value(Condition c, String text) throws Exception {
        String t = text.trim();
        switch (c.item.type) {
        case RecordFieldFormat.NUMBER:
            return parse(c, t);
        case RecordFieldFormat.DATE:
        case RecordFieldFormat.TIMESTAMP:
            try {
                return t.length() > 10 ? java.sql.Timestamp.valueOf(t) : java.sql.Date.valueOf(t);
            } catch (IllegalArgumentException e) {
                throw invalid(c, t);
            }
        default:
            // Other types return the original untrimmed text.
            return text;
        }
    }

    private static BigDecimal parse(Condition c, String text) throws Exception {
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            throw invalid(c, text);
        }
    }

    /**
     * Formats the MSG_INVALID_VALUE sentence with the item's label (or its name) and the rejected
     * text as arguments.
     */
    private static Exception invalid(Condition c, String text) {
        return new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_INVALID_VALUE"),
                c.item.label == null ? c.item.name : c.item.label, text));
    }

    /**
     * The reverse of condition(): groups are rebuilt recursively, and each leaf's values are
     * joined with ';' into text, with picked left null so getTree parses that text again.
     */
    private DefaultMutableTreeNode node(ConditionNode n) {
        if (n instanceof ConditionJointNode) {
            DefaultMutableTreeNode group = new DefaultMutableTreeNode(new Group(((ConditionJointNode) n).joinType));
            for (ConditionNode child : ((ConditionJointNode) n).getChildren()) {
                group.add(node(child));
            }
            return group;
        }
        ConditionLeafNode leaf = (ConditionLeafNode) n;
        Condition c = new Condition();
        c.item = item(leaf.name);
        if (c.item == null) {
            c.item = new ConditionItem(leaf.name, leaf.name, leaf.type, 0, 0, 0, null);
        }
        c.operator = leaf.operator;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < leaf.getValueCount(); i++) {
            Object v = leaf.getValue(i);
            // toPlainString keeps numbers out of exponent form, so 1E+3 shows as 1000; a null
            // value adds an empty part.
            text.append(i > 0 ? ";" : "").append(v instanceof BigDecimal ? ((BigDecimal) v).toPlainString()
                    : v == null ? "" : v.toString());
        }
        c.text = text.toString();
        // false stops a condition from holding children.
        return new DefaultMutableTreeNode(c, false);
    }

    /**
     * The first item with the exact name, or null.
     */
    private ConditionItem item(String name) {
        for (ConditionItem i : items) {
            if (i.name.equals(name)) {
                return i;
            }
        }
        return null;
    }

    private DefaultMutableTreeNode selected() {
        TreePath p = tree.getSelectionPath();
        return p == null ? null : (DefaultMutableTreeNode) p.getLastPathComponent();
    }

    /**
     * Walks up from the selection to the nearest group; with nothing selected, the root is used.
     */
    private DefaultMutableTreeNode selectedGroup() {
        DefaultMutableTreeNode n = selected();
        while (n != null && !(n.getUserObject() instanceof Group)) {
            n = (DefaultMutableTreeNode) n.getParent();
        }
        return n == null ? root : n;
    }

    private void addGroup(String joinType) {
        DefaultMutableTreeNode parent = selectedGroup();
        DefaultMutableTreeNode group = new DefaultMutableTreeNode(new Group(joinType));
        // insertNodeInto fires the model event that plain add() would not; the group goes last,
        // and selecting it makes the next additions go inside it.
        model.insertNodeInto(group, parent, parent.getChildCount());
        tree.setSelectionPath(new TreePath(group.getPath()));
    }

    /** Asks for a condition: a new one under the selected group, or changes node. */
    private void edit(DefaultMutableTreeNode node) {
        if (items.isEmpty()) {
            return;
        }
        final Condition old = node == null ? null : (Condition) node.getUserObject();
        final JComboBox<ConditionItem> itemBox = new JComboBox<ConditionItem>(items.toArray(new ConditionItem[0]));
        JComboBox<String> operatorBox = new JComboBox<String>(OPERATORS);
        final JTextField valueField = new JTextField(20);
        // A one-element array so the lambdas and the listener can share and change the picked
        // value.
        final Object[] picked = new Object[1];
        JButton pick = new JButton("...");
        pick.addActionListener(e -> {
            ConditionItem item = (ConditionItem) itemBox.getSelectedItem();
            VariantHolder<Object> value = new VariantHolder<Object>();
            // Nothing changes unless the item has a picker that returns true with a non-null
            // value.
            if (item != null && item.picker != null && item.picker.pick(item, value) && value.value != null) {
                if (value.value instanceof Object[]) {
                    // Several values may come as an Object[] (ParameterValuePicker's multi-select).
                    value.value = java.util.Arrays.stream((Object[]) value.value).map(String::valueOf)
                            .toArray(String[]::new);
                }
                valueField.setText(value.value instanceof String[] ? String.join(";", (String[]) value.value)
                        : value.value.toString());
                // Set after setText, because setText fires the document listener, which clears
                // picked.
                picked[0] = value.value;
            }
        });
        // Any typing drops the picked value, so the typed text is what gets parsed; changedUpdate
        // reports only attribute changes, so it leaves picked alone.
        valueField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            public void insertUpdate(javax.swing.event.DocumentEvent e) {
                picked[0] = null;
            }

            public void removeUpdate(javax.swing.event.DocumentEvent e) {
                picked[0] = null;
            }

            public void changedUpdate(javax.swing.event.DocumentEvent e) {
            }
        });
        if (old != null) {
            itemBox.setSelectedItem(old.item);
            operatorBox.setSelectedItem(old.operator);
            valueField.setText(old.text);
            // Restored after setText for the same reason as in the picker.
            picked[0] = old.picked;
        }
        JPanel form = new JPanel(new GridBagLayout());
        Insets gap = new Insets(2, 2, 2, 2);
        form.add(new JLabel(DataModel.getDefault().getLabel("ITEM")), new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, gap, 0, 0));
        form.add(itemBox, new GridBagConstraints(1, 0, 2, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, gap, 0, 0));
        form.add(new JLabel(DataModel.getDefault().getLabel("OPERATOR")), new GridBagConstraints(0, 1, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, gap, 0, 0));
        form.add(operatorBox, new GridBagConstraints(1, 1, 2, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, gap, 0, 0));
        form.add(new JLabel(DataModel.getDefault().getLabel("VALUE")), new GridBagConstraints(0, 2, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, gap, 0, 0));
        form.add(valueField, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, gap, 0, 0));
        form.add(pick, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                gap, 0, 0));
        // Cancel leaves the node and the tree unchanged.
        if (JOptionPane.showConfirmDialog(this, form, DataModel.getDefault().getCaption("CONDITION"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // A modified condition keeps its Condition object, so only nodeChanged is needed to redraw
        // its label.
        Condition c = old == null ? new Condition() : old;
        c.item = (ConditionItem) itemBox.getSelectedItem();
        c.operator = (String) operatorBox.getSelectedItem();
        c.text = valueField.getText();
        c.picked = picked[0];
        if (node == null) {
            DefaultMutableTreeNode parent = selectedGroup();
            node = new DefaultMutableTreeNode(c, false);
            model.insertNodeInto(node, parent, parent.getChildCount());
        } else {
            model.nodeChanged(node);
        }
        expand();
    }

    private void expand() {
        // getRowCount grows as rows expand, so the loop also reaches nested rows.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    /**
     * The caption is looked up by key in the default DataModel.
     */
    private static JButton button(String caption, Runnable action) {
        JButton b = new JButton(DataModel.getDefault().getCaption(caption));
        b.addActionListener(e -> action.run());
        return b;
    }
}
