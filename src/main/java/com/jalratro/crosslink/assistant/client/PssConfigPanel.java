/*
 * A Swing panel for editing a set of report-style options: a multi-select table of units, which
 * kinds of quantity are shown, a number of days, summary and detail visibility, which item field
 * rows are expanded by, and whether only one unit may be chosen. The caller passes a HashMap into
 * load to fill the controls and passes an empty or reused HashMap to retrieve to read them back
 * under the same keys, so a retrieve followed by load restores the same state. The constructor
 * builds the unit dataset and the whole layout once through initComponents, and load depends on
 * that already-open dataset. The close button hides whichever popup menu or window holds the
 * panel.
 */
package com.jalratro.crosslink.assistant.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * Controls are created as final fields and only wired and placed in initComponents; the panel
 * keeps no state beyond what the controls and unitDataSet hold.
 */
public class PssConfigPanel extends JPanel {
    private final JPanel tablePanel = new JPanel();

    private final JPanel sidePanel = new JPanel();

    private final JPanel dataPanel = new JPanel();

    private final JPanel uiPanel = new JPanel();

    private final JPanel buttonPanel = new JPanel();

    private final JButton closeButton = new JButton();

    private final TableScrollPane tableScrollPane = new TableScrollPane();

    private final JdbTable unitTable = new JdbTable();

    private final JCheckBox purchQtyCheckBox = new JCheckBox();

    private final JCheckBox salesQtyCheckBox = new JCheckBox();

    private final JCheckBox retailQtyCheckBox = new JCheckBox();

    private final JCheckBox marketQtyCheckBox = new JCheckBox();

    private final JCheckBox stkOnHandCheckBox = new JCheckBox();

    private final JCheckBox qtyExpdCheckBox = new JCheckBox();

    private final JCheckBox qtyInTranCheckBox = new JCheckBox();

    private final JCheckBox qtyCmtdCheckBox = new JCheckBox();

    private final JCheckBox qtyAcblCheckBox = new JCheckBox();

    private final JPanel daysPanel = new JPanel();

    private final JLabel daysLabel = new JLabel();

    /**
     * Its model is replaced in initComponents with an integer model starting at 7, so a fresh
     * panel shows 7 until load supplies "days".
     */
    private final JSpinner daysSpinner = new JSpinner();

    private final JPanel daysFillPanel = new JPanel();

    private final JCheckBox detailCheckBox = new JCheckBox();

    private final JCheckBox unitSingleSelectableCheckBox = new JCheckBox();

    private final JLabel expandedByLabel = new JLabel();

    private final JRadioButton specRadioButton = new JRadioButton();

    private final JRadioButton typeRadioButton = new JRadioButton();

    private final JRadioButton unitRadioButton = new JRadioButton();

    private final JPanel uiFillPanel = new JPanel();

    private final JCheckBox summaryCheckBox = new JCheckBox();

    private final JCheckBox qtyBkdCheckBox = new JCheckBox();

    /**
     * Groups the spec, type and unit radio buttons so that selecting one deselects the others;
     * load always selects exactly one of them.
     */
    private final ButtonGroup expandedByGroup = new ButtonGroup();

    /**
     * Backs unitTable, so a table row index is used directly as a dataset row number in both load
     * and retrieve; its columns are fixed in initComponents.
     */
    private final StorageDataSet unitDataSet = new StorageDataSet();

    /**
     * Loaded once when the class initialises from a bundle named after this package plus ".Res";
     * ResourceBundle.getBundle throws MissingResourceException if none is found, which would fail
     * class loading.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(PssConfigPanel.class.getPackage()
            .getName() + ".Res");

    public PssConfigPanel() {
        super();
        this.initComponents();
    }

    /**
     * Every key is optional: a missing or null value leaves that control as it was, except
     * "unitRs", which always replaces the table contents, and "expandedField", which falls back to
     * QTY_TYPE. A value of the wrong type throws ClassCastException from the cast.
     */
    public void load(HashMap<String, Object> input) {
        // Emptied first so that a call without "unitRs" shows no units rather than those from an
        // earlier load.
        unitDataSet.empty();
        RecordSet rs = (RecordSet) input.get("unitRs");
        if (rs != null) {
            DataSetHelper.loadFromRecordSet(unitDataSet, rs);
        }

        BigDecimal[] unitIds = (BigDecimal[]) input.get("unitIds");
        if (unitIds != null) {
            // A one-column search row over UNIT_ID, reused for every id so each pass only changes
            // the key value.
            DataRow row = new DataRow(unitDataSet, new String[] { "UNIT_ID" });
            ArrayList<Integer> rowIndexes = new ArrayList<Integer>();
            for (BigDecimal unitId : unitIds) {
                row.setBigDecimal("UNIT_ID", unitId);
                // Ids with no matching row are skipped silently; a repeated id finds the same
                // first row and adds the same index twice, which the selection model accepts
                // without change.
                if (unitDataSet.locate(row, Locate.FIRST)) {
                    rowIndexes.add(unitDataSet.getRow());
                }
            }
            // Runs only when "unitIds" is present, so the existing selection is left alone when
            // the key is absent.
            unitTable.getSelectionModel().clearSelection();
            Integer[] indexes = rowIndexes.toArray(new Integer[0]);
            // Indexes are added in ascending order, so the selection's lead ends on the highest
            // row; for ids found at rows 4, 1 and 2, rows 1, 2 and 4 are selected in that order.
            Arrays.sort(indexes);
            for (Integer index : indexes) {
                unitTable.getSelectionModel().addSelectionInterval(index, index);
            }
        }

        // Each flag is read separately so any subset of the ten checkboxes can be set while the
        // rest keep their state.
        Boolean purchQtyVisible = (Boolean) input.get("purchQtyVisible");
        Boolean salesQtyVisible = (Boolean) input.get("salesQtyVisible");
        Boolean retailQtyVisible = (Boolean) input.get("retailQtyVisible");
        Boolean marketQtyVisible = (Boolean) input.get("marketQtyVisible");
        Boolean stkOnHandVisible = (Boolean) input.get("stkOnHandVisible");
        Boolean qtyExpdVisible = (Boolean) input.get("qtyExpdVisible");
        Boolean qtyInTranVisible = (Boolean) input.get("qtyInTranVisible");
        Boolean qtyBkdVisible = (Boolean) input.get("qtyBkdVisible");
        Boolean qtyCmtdVisible = (Boolean) input.get("qtyCmtdVisible");
        Boolean qtyAcblVisible = (Boolean) input.get("qtyAcblVisible");
        if (purchQtyVisible != null) {
            purchQtyCheckBox.setSelected(purchQtyVisible);
        }
        if (salesQtyVisible != null) {
            salesQtyCheckBox.setSelected(salesQtyVisible);
        }
        if (retailQtyVisible != null) {
            retailQtyCheckBox.setSelected(retailQtyVisible);
        }
        if (marketQtyVisible != null) {
            marketQtyCheckBox.setSelected(marketQtyVisible);
        }
        if (stkOnHandVisible != null) {
            stkOnHandCheckBox.setSelected(stkOnHandVisible);
        }
        if (qtyExpdVisible != null) {
            qtyExpdCheckBox.setSelected(qtyExpdVisible);
        }
        if (qtyInTranVisible != null) {
            qtyInTranCheckBox.setSelected(qtyInTranVisible);
        }
        if (qtyBkdVisible != null) {
            qtyBkdCheckBox.setSelected(qtyBkdVisible);
        }
        if (qtyCmtdVisible != null) {
            qtyCmtdCheckBox.setSelected(qtyCmtdVisible);
        }
        if (qtyAcblVisible != null) {
            qtyAcblCheckBox.setSelected(qtyAcblVisible);
        }

        Integer days = (Integer) input.get("days");
        if (days != null) {
            // The value must be an Integer; retrieve writes back what the spinner's Integer model
            // holds, so the round trip keeps the type.
            daysSpinner.setValue(days);
        }

        Boolean summaryVisible = (Boolean) input.get("summaryVisible");
        if (summaryVisible != null) {
            summaryCheckBox.setSelected(summaryVisible);
        }

        Boolean detailVisible = (Boolean) input.get("detailVisible");
        if (detailVisible != null) {
            detailCheckBox.setSelected(detailVisible);
        }

        // Missing means the type button; the value is compared case-insensitively, so "unit" picks
        // the unit button and any unrecognised text, such as "foo", also picks the type button.
        String expandedField = (String) input.get("expandedField");
        if (expandedField == null) {
            expandedField = "QTY_TYPE";
        }

        if (expandedField.equalsIgnoreCase("SPEC")) {
            specRadioButton.setSelected(true);
        } else if (expandedField.equalsIgnoreCase("UNIT")) {
            unitRadioButton.setSelected(true);
        } else {
            typeRadioButton.setSelected(true);
        }

        Boolean unitSingleSelectable = (Boolean) input.get("unitSingleSelectable");
        if (unitSingleSelectable != null) {
            unitSingleSelectableCheckBox.setSelected(unitSingleSelectable);
        }
    }

    /**
     * The map is cleared first so it holds only this panel's keys afterwards; "unitIds" is written
     * only when the dataset has rows, and every other key is written on each call.
     */
    public void retrieve(HashMap<String, Object> output) {
        output.clear();

        if (!unitDataSet.isEmpty()) {
            int[] rows = unitTable.getSelectedRows();
            // With no table selection, the dataset's current row is used instead, so a non-empty
            // dataset always yields at least one id; five units with nothing selected and the
            // cursor on row 2 give a one-element array.
            if (rows == null || rows.length == 0) {
                rows = new int[] { unitDataSet.getRow() };
            }
            BigDecimal[] unitIds = new BigDecimal[rows.length];
            for (int i = 0; i < unitIds.length; i++) {
                // Moves the dataset cursor to each selected row to read its id, leaving the cursor
                // on the last selected row once the loop ends.
                unitDataSet.goToRow(rows[i]);
                unitIds[i] = unitDataSet.getBigDecimal("UNIT_ID");
            }
            output.put("unitIds", unitIds);
        }

        output.put("purchQtyVisible", purchQtyCheckBox.isSelected());
        output.put("salesQtyVisible", salesQtyCheckBox.isSelected());
        output.put("retailQtyVisible", retailQtyCheckBox.isSelected());
        output.put("marketQtyVisible", marketQtyCheckBox.isSelected());
        output.put("stkOnHandVisible", stkOnHandCheckBox.isSelected());
        output.put("qtyExpdVisible", qtyExpdCheckBox.isSelected());
        output.put("qtyInTranVisible", qtyInTranCheckBox.isSelected());
        output.put("qtyBkdVisible", qtyBkdCheckBox.isSelected());
        output.put("qtyCmtdVisible", qtyCmtdCheckBox.isSelected());
        output.put("qtyAcblVisible", qtyAcblCheckBox.isSelected());

        // Stored as the spinner model's own value object, which load casts back to Integer.
        output.put("days", daysSpinner.getValue());

        output.put("summaryVisible", summaryCheckBox.isSelected());
        output.put("detailVisible", detailCheckBox.isSelected());

        // Maps the selected radio button back to one of the three strings load accepts; if none
        // were selected, QTY_TYPE is written.
        output.put("expandedField", specRadioButton.isSelected() ? "SPEC" : unitRadioButton.isSelected() ? "UNIT"
                : "QTY_TYPE");

        output.put("unitSingleSelectable", unitSingleSelectableCheckBox.isSelected());
    }

    /**
     * Registered only on the close button; it changes visibility and does not dispose of or remove
     * anything.
     */
    private class CloseButtonActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Hide the nearest enclosing popup menu or window
            for (Container c = PssConfigPanel.this.getParent(); c != null; c = c.getParent()) {
                // Each ancestor is tested for a popup before a window, and the walk stops at the
                // first match, so the nearest enclosing container is hidden; if neither is found,
                // the click does nothing.
                if (c instanceof JPopupMenu) {
                    ((JPopupMenu) c).setVisible(false);
                    break;
                } else if (c instanceof Window) {
                    ((Window) c).setVisible(false);
                    break;
                }
            }
        }
    }

    /**
     * Called once from the constructor; it defines and opens the dataset before binding the table
     * to it, then builds the table area in the centre and the data, UI and button panels down the
     * east side.
     */
    private void initComponents() {
        Column column;

        column = new Column();
        // Each column is bound to a data model entry named as table and column; the ones passed
        // setVisible(0) are the ones not meant for display, while UNIT_ID stays in the dataset
        // because load and retrieve find and read units by it.
        column.setModel("SYS_UNIT.UNIT_ID");
        column.setVisible(0);
        Column unitIdColumn = column;

        column = new Column();
        column.setModel("SYS_UNIT.UNIT_CODE");
        column.setVisible(0);
        Column unitCodeColumn = column;

        column = new Column();
        column.setModel("SYS_UNIT.UNIT_NAME");
        Column unitNameColumn = column;

        column = new Column();
        column.setModel("SYS_UNIT_OWNER.OWNER_ID");
        column.setVisible(0);
        Column ownerIdColumn = column;

        column = new Column();
        column.setModel("SYS_UNIT_OWNER.UNIT_NUM");
        Column unitNumColumn = column;

        column = new Column();
        column.setModel("SYS_UNIT_CLSF.UNIT_TYPE");
        column.setVisible(0);
        Column unitTypeColumn = column;

        // The dataset column order differs from creation order, with the unit number placed before
        // the unit name; opening here lets the table bind and load fill it without a further open
        // call.
        unitDataSet.setColumns(new Column[] { unitIdColumn, unitCodeColumn, ownerIdColumn,
                unitNumColumn, unitNameColumn, unitTypeColumn });
        unitDataSet.open();

        this.setLayout(new BorderLayout());
        tablePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("SYS_UNIT"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, new Color(0, 0, 0)));
        this.add(tablePanel, BorderLayout.CENTER);

        tablePanel.setLayout(new BorderLayout());
        tablePanel.add(tableScrollPane);

        unitTable.setName("unitTable");
        // Several units can always be chosen in the table; the single-selectable checkbox is only
        // carried through load and retrieve and does not change this mode.
        unitTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The table is read-only, so the data loaded from the RecordSet cannot be edited through
        // it.
        unitTable.setEditable(false);
        unitTable.setDataSet(unitDataSet);
        tableScrollPane.setViewportView(unitTable);
        // Sized in row heights so it scales with the font: a 16-pixel row height gives a preferred
        // 160 by 240 pixels.
        tableScrollPane.setPreferredSize(new Dimension(unitTable.getRowHeight() * 10,
                unitTable.getRowHeight() * 15));
        this.add(sidePanel, BorderLayout.EAST);

        sidePanel.setLayout(new BorderLayout());
        dataPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("DATA"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        sidePanel.add(dataPanel, BorderLayout.NORTH);

        GridBagLayout gridBagLayout = new GridBagLayout();
        dataPanel.setLayout(gridBagLayout);

        // The four checkboxes in the first grid row are placed at columns 0 to 3; only the first
        // column in each row gets a left inset of 5.
        purchQtyCheckBox.setText(DataModel.getDefault().getCaption("PURCHASE"));
        dataPanel.add(purchQtyCheckBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

        salesQtyCheckBox.setText(DataModel.getDefault().getCaption("SALES"));
        dataPanel.add(salesQtyCheckBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        retailQtyCheckBox.setText(DataModel.getDefault().getCaption("RETAIL"));
        dataPanel.add(retailQtyCheckBox, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        marketQtyCheckBox.setText(DataModel.getDefault().getCaption("SALES_AND_RETAIL"));
        dataPanel.add(marketQtyCheckBox, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        // The second and third rows hold the stock quantity checkboxes, three per row except for
        // the extra fourth column in row one.
        stkOnHandCheckBox.setText(DataModel.getDefault().getCaption("B_STK_ON_HAND"));
        dataPanel.add(stkOnHandCheckBox, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

        qtyExpdCheckBox.setText(DataModel.getDefault().getCaption("B_QTY_EXPD"));
        dataPanel.add(qtyExpdCheckBox, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        qtyInTranCheckBox.setText(DataModel.getDefault().getCaption("B_QTY_IN_TRAN"));
        dataPanel.add(qtyInTranCheckBox, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        qtyBkdCheckBox.setText(DataModel.getDefault().getCaption("B_QTY_BKD"));
        dataPanel.add(qtyBkdCheckBox, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

        qtyCmtdCheckBox.setText(DataModel.getDefault().getCaption("B_QTY_CMTD"));
        dataPanel.add(qtyCmtdCheckBox, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        qtyAcblCheckBox.setText(DataModel.getDefault().getCaption("B_QTY_ACBL"));
        dataPanel.add(qtyAcblCheckBox, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        // Spans all four checkbox columns with horizontal weight so the days row stretches across
        // the whole data panel.
        dataPanel.add(daysPanel, new GridBagConstraints(0, 3, 4, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5),
                0, 0));

        GridBagLayout gridBagLayout1 = new GridBagLayout();
        daysPanel.setLayout(gridBagLayout1);

        daysLabel.setText(DataModel.getDefault().getLabel("DAYS"));
        daysPanel.add(daysLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // Starts at 7 with a minimum of 0, no maximum and a step of 1.
        daysSpinner.setModel(new SpinnerNumberModel(new Integer(7), Integer.valueOf(0), null,
                new Integer(1)));
        ((JSpinner.DefaultEditor) daysSpinner.getEditor()).getTextField().setColumns(2);
        daysPanel.add(daysSpinner, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // The only cell in this row with horizontal weight, so it takes the extra width and keeps
        // the label and spinner on the left.
        daysPanel.add(daysFillPanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        daysFillPanel.setLayout(new BorderLayout());
        uiPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("UI"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        sidePanel.add(uiPanel, BorderLayout.CENTER);

        GridBagLayout gridBagLayout2 = new GridBagLayout();
        uiPanel.setLayout(gridBagLayout2);

        summaryCheckBox.setText(DataModel.getDefault().getCaption("SUMMARY"));
        uiPanel.add(summaryCheckBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

        detailCheckBox.setText(DataModel.getDefault().getCaption("DETAIL"));
        uiPanel.add(detailCheckBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        // The caption for ITEM is substituted into the EXPANDED_BY label's MessageFormat pattern.
        expandedByLabel.setText(MessageFormat.format(
                DataModel.getDefault().getLabel("EXPANDED_BY"),
                DataModel.getDefault().getCaption("ITEM")));
        uiPanel.add(expandedByLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

        expandedByGroup.add(specRadioButton);
        specRadioButton.setText(DataModel.getDefault().getCaption("SPEC"));
        uiPanel.add(specRadioButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        expandedByGroup.add(typeRadioButton);
        typeRadioButton.setText(DataModel.getDefault().getCaption("TYPE"));
        uiPanel.add(typeRadioButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        expandedByGroup.add(unitRadioButton);
        unitRadioButton.setText(DataModel.getDefault().getCaption("SYS_UNIT"));
        uiPanel.add(unitRadioButton, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        // Unlike the other captions, this text comes from the panel's own resource bundle rather
        // than the data model.
        unitSingleSelectableCheckBox.setText(PssConfigPanel.resourceBundle
                .getString("UNIT_SINGLE_SELECTABLE"));
        // Spans the four columns of the row above so the longer caption does not widen the first
        // column.
        uiPanel.add(unitSingleSelectableCheckBox, new GridBagConstraints(0, 2, 4, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

        // Placed beyond the last used row and column with both weights at 1, so it absorbs the
        // spare space and keeps the UI controls packed at the top left.
        uiPanel.add(uiFillPanel, new GridBagConstraints(4, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        uiFillPanel.setLayout(new BorderLayout());
        ((FlowLayout) buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
        sidePanel.add(buttonPanel, BorderLayout.SOUTH);

        closeButton.addActionListener(new CloseButtonActionListener());
        closeButton.setText(DataModel.getDefault().getCaption("CLOSE"));
        buttonPanel.add(closeButton);
    }
}
