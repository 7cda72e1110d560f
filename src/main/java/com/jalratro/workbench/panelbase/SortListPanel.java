/*
 * Keeps two list models of Entry objects, available on the left and chosen on the right, and moves
 * the same Entry instances between them, so each item's direction travels with it. The buttons act
 * on the current selections. getList reads only the chosen model, in display order, into a new
 * SortList.
 */
package com.jalratro.workbench.panelbase;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.SortItem;
import com.jalratro.econnect.condutil.SortList;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Lets the user choose the sort order of a query: the items on the left can be moved to the sort
 * list on the right, ordered there and switched between ascending and descending.
 */
public class SortListPanel extends JPanel {
    private final DefaultListModel<Entry> available = new DefaultListModel<Entry>();
    private final DefaultListModel<Entry> chosen = new DefaultListModel<Entry>();
    private final JList<Entry> availableList = new JList<Entry>(available);
    private final JList<Entry> chosenList = new JList<Entry>(chosen);

    /**
     * Holds a sortable item and its direction. toString shows the name with a down arrow for
     * descending or an up arrow for ascending.
     */
    private static final class Entry {
        final String name;
        boolean descending;

        Entry(String name, boolean descending) {
            this.name = name;
            this.descending = descending;
        }

        public String toString() {
            return name + (descending ? " \u2193" : " \u2191");
        }
    }

    public SortListPanel() {
        super(new BorderLayout());
        JPanel lists = new JPanel(new GridLayout(1, 2, 5, 0));
        lists.add(new JScrollPane(availableList));
        lists.add(new JScrollPane(chosenList));
        add(lists, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new GridLayout(1, 5, 2, 0));
        buttons.add(button("ADD", () -> move(availableList, available, chosen)));
        buttons.add(button("REMOVE", () -> move(chosenList, chosen, available)));
        buttons.add(button("MOVE_UP", () -> shift(-1)));
        buttons.add(button("MOVE_DOWN", () -> shift(1)));
        buttons.add(button("DESCENDING", () -> {
            // Flips the direction in place. The models are not notified of this, so the list is
            // repainted to show the new arrows.
            for (Entry e : chosenList.getSelectedValuesList()) {
                e.descending = !e.descending;
            }
            chosenList.repaint();
        }));
        add(buttons, BorderLayout.SOUTH);
    }

    /** The items that can be sorted on; the sort list starts empty. */
    public void setItems(ArrayList<SortItem> items) {
        // Each item keeps its own descending flag as its starting direction; earlier choices are
        // discarded.
        available.clear();
        chosen.clear();
        for (SortItem item : items) {
            available.addElement(new Entry(item.name, item.descending));
        }
    }

    /** The chosen sort order. */
    public SortList getList() {
        SortList list = new SortList();
        for (int i = 0; i < chosen.size(); i++) {
            list.add(new SortItem(chosen.get(i).name, chosen.get(i).descending));
        }
        return list;
    }

    private static JButton button(String caption, Runnable action) {
        JButton b = new JButton(DataModel.getDefault().getCaption(caption));
        b.addActionListener(e -> action.run());
        return b;
    }

    /**
     * Moves every selected entry, appending each at the end of target in selection order.
     */
    private static void move(JList<Entry> from, DefaultListModel<Entry> source, DefaultListModel<Entry> target) {
        for (Entry e : from.getSelectedValuesList()) {
            source.removeElement(e);
            target.addElement(e);
        }
    }

    /**
     * Moves the first selected chosen entry one place up (-1) or down (1) and keeps it selected.
     * At either end nothing happens; for example, index 0 with -1 returns at once.
     */
    private void shift(int by) {
        int i = chosenList.getSelectedIndex();
        if (i < 0 || i + by < 0 || i + by >= chosen.size()) {
            return;
        }
        Entry e = chosen.remove(i);
        chosen.add(i + by, e);
        chosenList.setSelectedIndex(i + by);
    }
}
