/*
 * Shows a modal dialog that lists stock transaction rows of one quantity type in a date range,
 * loaded from the remote PssInfo service. The static show method picks an owner window, sets the
 * title, copies the caller's filter map, presets the two date pickers and opens the dialog. When
 * the window opens, the shared wireWorker first fetches code and spec lookup data and
 * applyLookupData loads it into the pick-list sets and the spread data set, then optionally starts
 * a refresh. A refresh writes the picked dates into the filter map, calls listItemTx through the
 * same worker and loads the returned rows into listDataSet. The spread checkbox switches the table
 * between the flat rows and spreadDataSet built on them, and a double-click opens the source or
 * stock document of the current row.
 */
package com.jalratro.crosslink.assistant.client;

import com.borland.dbswing.DBTableModel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.intf.PssInfo;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Both background jobs, the lookup load and each refresh, go through the one wireWorker field;
 * each hook clears itself, and a refresh is skipped while the worker is not idle.
 */
@SuppressWarnings("serial")
public class PssItemTxDialog
        extends JDialog {
    private TableScrollPane tableScrollPane;
    private JButton refreshButton;
    private JButton closeButton;
    private JPanel listPanel;
    private JPanel buttonPanel;
    private JPanel spacerPanel;
    private JdbTable listTable;
    private JLabel fromDateLabel;
    private JPanel filterPanel;
    private JDatePicker fromDatePicker;
    private JLabel toDateLabel;
    private JDatePicker toDatePicker;
    private JCheckBox spreadCheckBox;

    /**
     * Read-only flat result rows; only the refresh hook refills it, and spreadDataSet reads from
     * it while the spread view is on.
     */
    private StorageDataSet listDataSet;
    /**
     * Spread view over listDataSet, attached only while spreadCheckBox is selected; its key and
     * value columns are set in applyLookupData.
     */
    private TdDataSet spreadDataSet;
    /**
     * Pick-list source for DR_TYPE_DESC, filled from the DR_TYPE system codes when the window
     * opens.
     */
    private StorageDataSet drTypeSet;
    /**
     * Pick-list source for SRC_DOC_TYPE_DESC, filled from the DOC_TYPE system codes.
     */
    private StorageDataSet docTypeSet;
    /**
     * Pick-list source for the SPEC_NUM, SPEC_CODE and SPEC_NAME columns, matched by SPEC_ID.
     */
    private StorageDataSet specSet;

    /**
     * Single background runner shared by the lookup load and every refresh, so the worker and hook
     * are swapped before each start.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    /**
     * Quantity type passed to listItemTx on every refresh; show also uses it to choose the title
     * caption.
     */
    private String qtyType;
    /**
     * Private copy of the caller's filter map; each refresh adds FROM_DATE and TO_DATE to it
     * before sending it to the server.
     */
    private HashMap<String, Object> filterParams;
    /**
     * When true, a refresh runs once right after the lookup data is applied.
     */
    private boolean autoRefresh = false;


    private RefreshAction refreshAction = new RefreshAction();
    private CloseAction closeAction = new CloseAction();

    /**
     * Used by show when no Dialog or Frame is found above the parent component.
     */
    public PssItemTxDialog() {
        super();
        initComponents();
    }

    public PssItemTxDialog(Dialog owner) {
        super(owner);
        initComponents();
    }

    public PssItemTxDialog(Frame owner) {
        super(owner);
        initComponents();
    }

    /**
     * Lays out the components and registers the listener that starts loading only once the window
     * opens. An exception from buildContent is only printed, so the dialog may still open partly
     * built.
     */
    private void initComponents() {
        setBounds(0, 0, 600, 400);
        try {
            buildContent();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // pack resizes the window to its components' preferred sizes, so it replaces the 600 by
        // 400 size set above.
        pack();
        // Loading starts here rather than in show because show blocks inside setVisible for this
        // modal dialog until it is closed.
        addWindowListener(new WindowAdapter() {
            /**
             * windowOpened
             *
             * @param e WindowEvent
             * @override windowOpened in interface WindowListener
             */
            public void windowOpened(WindowEvent e) {
                wireWorker.attachDesktop(getTitle(), 3, spacerPanel,
                        new Component[]{filterPanel, listPanel, closeButton});
                wireWorker.setWorker(new WireWorker.Worker() {
                    /**
                     * work
                     *
                     * @override work in interface Worker
                     * @return Object
                     * @throws Throwable
                     */
                    public Object work() throws Throwable {
                        // Returns the six-element array that applyLookupData reads by index in the
                        // hook below.
                        return fetchLookupData();
                    }
                });
                wireWorker.setHook(new WireWorker.Hook() {
                    /**
                     * hook
                     *
                     * @param result Object
                     * @override hook in interface Hook
                     */
                    public void hook(Object result) {
                        // Clears this hook before handling the result, so it cannot run again when
                        // the shared worker later finishes a refresh.
                        wireWorker.setHook(null);
                        try {
                            applyLookupData(result);
                        } catch (Exception ex) {
                            // A lookup failure is shown with the dialog title and the dialog is
                            // then disposed.
                            JOptionPane.showMessageDialog(
                                    PssItemTxDialog.this,
                                    ExceptionFormat.format(ex),
                                    getTitle(),
                                    0
                            );
                            dispose();
                        }
                        if (autoRefresh) {
                            // The refresh is queued on the event thread instead of called
                            // directly, so it starts only after this hook has returned.
                            SwingUtilities.invokeLater(new Runnable() {
                                /**
                                 * run
                                 *
                                 * @override run in interface Runnable
                                 */
                                public void run() {
                                    // Fires the refresh action as if the Refresh button had been
                                    // pressed, using the action's own command key.
                                    refreshAction.actionPerformed(
                                            new ActionEvent(
                                                    refreshAction,
                                                    0,
                                                    (String) refreshAction.getValue("ActionCommandKey")
                                            )
                                    );

                                }
                            });
                        }
                    }
                });
                wireWorker.start();
            }

        });
    }

    /**
     * Fetches the lookup data in a fixed order: 0 DR_TYPE codes, 1 DOC_TYPE codes, 2 spec record
     * set, 3 spec values, 4 spec captions, 5 default spec number. applyLookupData casts each slot
     * by that position, so the two methods must be changed together.
     */
    private Object fetchLookupData() throws Exception {
        Object[] result = new Object[6];

        result[0] = SysCodeHelper.getRecordSet("DR_TYPE");
        result[1] = SysCodeHelper.getRecordSet("DOC_TYPE");
        result[2] = SpecHelper.getRecordSet();
        result[3] = SpecHelper.getSpecValues();
        result[4] = SpecHelper.getSpecCaptions();
        result[5] = SpecHelper.getDefaultSpecNumber();

        return result;
    }

    /**
     * Loads slots 0 to 2 into the pick-list sets, then sets up spreadDataSet with its key columns,
     * QTY as its value column and SPEC_NUM as its expanded key, whose values, captions and default
     * come from slots 3 to 5. A wrong type in any slot ends in a ClassCastException, which the
     * hook reports before disposing the dialog.
     */
    private void applyLookupData(Object result) throws Exception {
        Object[] lookupData = (Object[]) result;

        DataSetHelper.loadFromRecordSet(
                drTypeSet,
                (RecordSet) lookupData[0]
        );

        DataSetHelper.loadFromRecordSet(
                docTypeSet,
                (RecordSet) lookupData[1]
        );

        DataSetHelper.loadFromRecordSet(
                specSet,
                (RecordSet) lookupData[2]
        );

        spreadDataSet.setKeyColumns(new String[]{
                "UNIT_ID=",
                "STB_NUM=",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                "*=FSCL_DATE;DR_TYPE;DR_TYPE_DESC;SRC_DOC_TYPE;SRC_DOC_TYPE_DESC;SRC_DOC_UNIT_ID;SRC_DOC_NUM;WAREH_ID;WAREH_NUM;WAREH_NAME"
        });

        // QTY is the only value column and also the only enabled one.
        spreadDataSet.setValueColumns(new String[]{
                "QTY=#S"
        });

        spreadDataSet.setEnabledValueColumns(new String[]{
                "QTY"
        });

        spreadDataSet.setExpandedKeyValues((ArrayList) lookupData[3]);
        spreadDataSet.setExpandedKeyCaptions((HashMap) lookupData[4]);
        spreadDataSet.setDefaultExpandedKeyValue((Variant) lookupData[5]);
        spreadDataSet.setExpandedKeyName("SPEC_NUM");
    }

    /**
     * Opens the dialog for the given quantity type and blocks until it closes. The owner is the
     * parent itself if it is a Dialog or Frame, otherwise the nearest Dialog or Frame above it,
     * otherwise none. The parent must not be null, since getParent is called on it in the last
     * case, and qtyType must not be null either.
     */
    public static void show(Component parent, String qtyType, HashMap<String, Object> filterParams,
                            boolean autoRefresh) {
        PssItemTxDialog dialog;

        if (parent instanceof Dialog) {
            dialog = new PssItemTxDialog((Dialog) parent);
        } else if (parent instanceof Frame) {
            dialog = new PssItemTxDialog((Frame) parent);
        } else {
            Container myParent = parent.getParent();

            // Walks up the container chain and stops at the first Dialog or Frame, or at the top
            // with null.
            while (myParent != null && !(myParent instanceof Dialog)
                    && !(myParent instanceof Frame)) {
                myParent = myParent.getParent();
            }

            if (myParent != null) {
                if (myParent instanceof Dialog) {
                    dialog = new PssItemTxDialog((Dialog) myParent);
                } else {
                    dialog = new PssItemTxDialog((Frame) myParent);
                }
            } else {
                dialog = new PssItemTxDialog();
            }
        }

        dialog.setLocationRelativeTo(parent);

        // Only PU_QTY, SL_QTY, RT_QTY and MKT_QTY map to a caption; any other value leaves
        // qtyTypeName null when it is formatted into the DETAIL_OF title pattern.
        String qtyTypeName = null;
        if (qtyType.equals("PU_QTY")) {
            qtyTypeName = DataModel.getDefault().getCaption("PURCHASE");
        } else if (qtyType.equals("SL_QTY")) {
            qtyTypeName = DataModel.getDefault().getCaption("SALES");
        } else if (qtyType.equals("RT_QTY")) {
            qtyTypeName = DataModel.getDefault().getCaption("RETAIL");
        } else if (qtyType.equals("MKT_QTY")) {
            qtyTypeName = DataModel.getDefault().getCaption("SALES_AND_RETAIL");
        }

        dialog.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("DETAIL_OF"), qtyTypeName));
        dialog.qtyType = qtyType;
        // HashMap.clone is shallow, so the FROM_DATE and TO_DATE entries that refresh adds go into
        // this copy and not into the caller's map.
        dialog.filterParams = (HashMap<String, Object>) filterParams.clone();
        dialog.autoRefresh = autoRefresh;

        // With a single product given, the product code and spec name columns are hidden and the
        // spread checkbox is removed, so the spread view cannot be chosen.
        if (filterParams.get("PROD_ID") != null) {
            dialog.listDataSet.getColumn("PROD_CODE").setVisible(0);
            dialog.listDataSet.getColumn("SPEC_NAME").setVisible(0);

            dialog.spreadCheckBox.setVisible(false);
        }

        // DAYS is the number of calendar days shown, counting today; when it is absent the range
        // is today only.
        Integer days = (Integer) filterParams.get("DAYS");
        if (days == null) {
            days = 1;
        }

        Calendar calendar = Calendar.getInstance();
        dialog.toDatePicker.setDate(calendar.getTime());
        // Goes back days minus one days from today, e.g. DAYS 7 gives a from date six days before
        // today, so both ends are inclusive; DAYS 1 makes both dates today.
        calendar.add(Calendar.DATE, 1 - days);
        dialog.fromDatePicker.setDate(calendar.getTime());

        // The dialog is modal, so this call returns only after the dialog is disposed.
        dialog.setVisible(true);
    }

    /**
     * Builds the data sets, the table columns and three panels: filter panel to the north, list in
     * the centre, buttons to the south.
     */
    private void buildContent() throws Exception {
        listDataSet = new StorageDataSet();
        spreadDataSet = new TdDataSet();
        drTypeSet = new StorageDataSet();
        docTypeSet = new StorageDataSet();
        specSet = new StorageDataSet();

        this.setModal(true);

        {
            listDataSet = new StorageDataSet();
            // Rows are only loaded by the refresh hook and never edited in the table.
            listDataSet.setReadOnly(true);
            {
                // UNIT_ID
                Column unitIdColumn = new Column();
                // A visibility of 0 hides the column in the table; hidden ID columns stay in the
                // row for lookups and for opening documents.
                unitIdColumn.setVisible(0);
                unitIdColumn.setModel("STB.UNIT_ID");

                // STB_NUM
                Column stbNumColumn = new Column();
                stbNumColumn.setModel("STB.STB_NUM");

                // FSCL_DATE
                Column fsclDateColumn = new Column();
                fsclDateColumn.setModel("STB.FSCL_DATE");

                // DR_TYPE
                Column drTypeColumn = new Column();
                drTypeColumn.setVisible(0);
                drTypeColumn.setModel("STB.DR_TYPE");

                // DR_TYPE_DESC
                Column drTypeDescColumn = new Column();
                // DR_TYPE_DESC shows the DESCRIPTION of the drTypeSet row whose CODE equals this
                // row's DR_TYPE.
                drTypeDescColumn.setPickList(
                        new PickListDescriptor(
                                drTypeSet,
                                new String[]{"CODE"},
                                new String[]{"DESCRIPTION"},
                                new String[]{"DR_TYPE"},
                                "DESCRIPTION",
                                true
                        )
                );
                drTypeDescColumn.setModel("SYS_CODE_DESC.DR_TYPE_DESC");

                // SRC_DOC_TYPE
                Column srcDocTypeColumn = new Column();
                srcDocTypeColumn.setVisible(0);
                srcDocTypeColumn.setModel("STB.SRC_DOC_TYPE");

                // SRC_DOC_TYPE_DESC
                Column srcDocTypeDescColumn = new Column();
                // SRC_DOC_TYPE_DESC shows the DESCRIPTION of the docTypeSet row whose CODE equals
                // this row's SRC_DOC_TYPE.
                srcDocTypeDescColumn.setPickList(
                        new PickListDescriptor(
                                docTypeSet,
                                new String[]{"CODE"},
                                new String[]{"DESCRIPTION"},
                                new String[]{"SRC_DOC_TYPE"},
                                "DESCRIPTION",
                                true
                        )
                );
                srcDocTypeDescColumn.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");

                // SRC_DOC_UNIT_ID
                Column srcDocUnitIdColumn = new Column();
                srcDocUnitIdColumn.setVisible(0);
                srcDocUnitIdColumn.setModel("STB.SRC_DOC_UNIT_ID");

                // SRC_DOC_NUM
                Column srcDocNumColumn = new Column();
                srcDocNumColumn.setModel("STB.SRC_DOC_NUM");

                // WAREH_ID
                Column warehIdColumn = new Column();
                warehIdColumn.setVisible(0);
                warehIdColumn.setModel("STB.WAREH_ID");

                // WAREH_NUM
                Column warehNumColumn = new Column();
                warehNumColumn.setModel("WAREH.WAREH_NUM");

                // WAREH_NAME
                Column warehNameColumn = new Column();
                warehNameColumn.setModel("WAREH.WAREH_NAME");

                // PROD_ID
                Column prodIdColumn = new Column();
                prodIdColumn.setVisible(0);
                prodIdColumn.setModel("STB_DTL.PROD_ID");

                // PROD_CODE
                Column prodCodeColumn = new Column();
                prodCodeColumn.setModel("PRODUCT.PROD_CODE");

                // SPEC_GRP_ID
                Column specGrpIdColumn = new Column();
                specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
                specGrpIdColumn.setVisible(0);

                // SPEC_ID
                Column specIdColumn = new Column();
                specIdColumn.setVisible(0);
                specIdColumn.setModel("PRODUCT.SPEC_ID");

                // SPEC_NUM
                Column specNumColumn = new Column();
                specNumColumn.setModel("SPEC.SPEC_NUM");
                // SPEC_NUM, SPEC_CODE and SPEC_NAME each display a column of the specSet row
                // matching this row's SPEC_ID; only SPEC_NAME is left visible.
                specNumColumn.setPickList(
                        new PickListDescriptor(
                                specSet,
                                new String[]{"SPEC_ID"},
                                new String[]{"SPEC_NUM"},
                                new String[]{"SPEC_ID"},
                                "SPEC_NUM",
                                true
                        )
                );
                specNumColumn.setVisible(0);

                // SPEC_CODE
                Column specCodeColumn = new Column();
                specCodeColumn.setModel("SPEC.SPEC_CODE");
                specCodeColumn.setPickList(
                        new PickListDescriptor(
                                specSet,
                                new String[]{"SPEC_ID"},
                                new String[]{"SPEC_CODE"},
                                new String[]{"SPEC_ID"},
                                "SPEC_CODE",
                                true
                        )
                );
                specCodeColumn.setVisible(0);

                // SPEC_NAME
                Column specNameColumn = new Column();
                specNameColumn.setModel("SPEC.SPEC_NAME");
                specNameColumn.setPickList(
                        new PickListDescriptor(
                                specSet,
                                new String[]{"SPEC_ID"},
                                new String[]{"SPEC_NAME"},
                                new String[]{"SPEC_ID"},
                                "SPEC_NAME",
                                true
                        )
                );

                // QTY
                Column qtyColumn = new Column();
                qtyColumn.setModel("STB_DTL.QTY");

                // This array sets the column order in the table, which differs from the
                // declaration order above: the source document columns come last, after QTY.
                listDataSet.setColumns(
                        new Column[]{
                                unitIdColumn,
                                stbNumColumn,
                                fsclDateColumn,
                                drTypeColumn,
                                drTypeDescColumn,
                                warehIdColumn,
                                warehNumColumn,
                                warehNameColumn,
                                prodIdColumn,
                                prodCodeColumn,
                                specGrpIdColumn,
                                specIdColumn,
                                specNumColumn,
                                specCodeColumn,
                                specNameColumn,
                                qtyColumn,
                                srcDocTypeColumn,
                                srcDocTypeDescColumn,
                                srcDocUnitIdColumn,
                                srcDocNumColumn
                        }
                );
            }
            listDataSet.open();
        }

        {
            // The filter row holds two label and date picker pairs in grid columns 0 to 3 with the
            // Refresh button in column 4. Both pickers have weight 1, so they share the extra
            // width.
            filterPanel = new JPanel();
            this.getContentPane().add(filterPanel, BorderLayout.NORTH);
            {
                GridBagLayout layout = new GridBagLayout();
                filterPanel.setLayout(layout);
            }

            filterPanel.setBorder(
                    new TitledBorder(
                            null,
                            DataModel.getDefault().getCaption("FILTER_CONDITIONS"),
                            TitledBorder.DEFAULT_JUSTIFICATION,
                            TitledBorder.DEFAULT_POSITION,
                            null,
                            null
                    )
            );

            {
                fromDateLabel = new JLabel();
                fromDateLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));
                {
                    GridBagConstraints constraints = new GridBagConstraints();
                    constraints.gridx = 0;
                    constraints.gridy = 0;

                    constraints.anchor = GridBagConstraints.WEST;
                    constraints.weightx = 0D;
                    constraints.weighty = 0D;
                    constraints.fill = GridBagConstraints.NONE;
                    constraints.insets = new Insets(0, 5, 5, 5);
                    filterPanel.add(fromDateLabel, constraints);
                }
            }
            {
                fromDatePicker = new JDatePicker();
                GridBagConstraints constraints = new GridBagConstraints();
                constraints.gridx = 1;
                constraints.gridy = 0;

                constraints.anchor = GridBagConstraints.CENTER;
                constraints.weightx = 1D;
                constraints.weighty = 0D;
                constraints.fill = GridBagConstraints.HORIZONTAL;
                constraints.insets = new Insets(0, 0, 5, 5);
                filterPanel.add(fromDatePicker, constraints);
            }
            {
                toDateLabel = new JLabel();
                toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));
                {
                    GridBagConstraints constraints = new GridBagConstraints();
                    constraints.gridx = 2;
                    constraints.gridy = 0;

                    constraints.anchor = GridBagConstraints.WEST;
                    constraints.weightx = 0D;
                    constraints.weighty = 0D;
                    constraints.fill = GridBagConstraints.NONE;
                    constraints.insets = new Insets(0, 0, 5, 5);
                    filterPanel.add(toDateLabel, constraints);
                }
            }
            {
                toDatePicker = new JDatePicker();
                GridBagConstraints constraints = new GridBagConstraints();
                constraints.gridx = 3;
                constraints.gridy = 0;

                constraints.anchor = GridBagConstraints.CENTER;
                constraints.weightx = 1D;
                constraints.weighty = 0D;
                constraints.fill = GridBagConstraints.HORIZONTAL;
                constraints.insets = new Insets(0, 0, 5, 5);
                filterPanel.add(toDatePicker, constraints);
            }
            {
                refreshButton = new JButton();
                refreshButton.setAction(refreshAction);
                {
                    GridBagConstraints constraints = new GridBagConstraints();
                    constraints.gridx = 4;
                    constraints.gridy = 0;

                    // With weight 1 and EAST anchor the button also takes a share of extra width
                    // but sits at the right edge of its cell.
                    constraints.anchor = GridBagConstraints.EAST;
                    constraints.weightx = 1D;
                    constraints.weighty = 0D;
                    constraints.fill = GridBagConstraints.NONE;
                    constraints.insets = new Insets(0, 0, 5, 5);
                    filterPanel.add(refreshButton, constraints);
                }
            }
        }

        {
            // The table is read-only; double-clicks are handled by ListTableMouseListener.
            listTable = new JdbTable();
            listTable.addMouseListener(new ListTableMouseListener());
            listTable.setName("listTable");
            listTable.setDataSet(listDataSet);
            listTable.setEditable(false);

            tableScrollPane = new TableScrollPane();
            tableScrollPane.setViewportView(listTable);
            // Preferred size is 30 row heights wide and 15 high; with a row height of 16 that is
            // 480 by 240 pixels.
            tableScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30, listTable.getRowHeight() * 15));

            listPanel = new JPanel();
            this.getContentPane().add(listPanel, BorderLayout.CENTER);

            listPanel.setLayout(new BorderLayout());
            listPanel.setBorder(
                    new TitledBorder(
                            null,
                            DataModel.getDefault().getCaption("LIST"),
                            TitledBorder.DEFAULT_JUSTIFICATION,
                            TitledBorder.DEFAULT_POSITION,
                            null,
                            null
                    )
            );

            listPanel.add(tableScrollPane, BorderLayout.CENTER);
        }

        {
            // Button row: spacerPanel in column 0 is handed to wireWorker.attachDesktop when the
            // window opens, the checkbox takes the spare width with weight 1, and the Close button
            // sits in column 2 at the right.
            buttonPanel = new JPanel();
            {
                GridBagLayout layout = new GridBagLayout();
                buttonPanel.setLayout(layout);
            }

            {
                spacerPanel = new JPanel();
                buttonPanel.add(
                        spacerPanel,
                        new GridBagConstraints(
                                0, 0,
                                1, 1,
                                0D, 0D,
                                GridBagConstraints.CENTER,
                                GridBagConstraints.BOTH,
                                new Insets(0, 0, 0, 0),
                                0, 0
                        )
                );

                spacerPanel.setLayout(new BorderLayout(0, 0));
            }

            {
                spreadCheckBox = new JCheckBox();
                spreadCheckBox.addItemListener(new SpreadedCheckItemListener());

                spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
                buttonPanel.add(
                        spreadCheckBox,
                        new GridBagConstraints(
                                1, 0,
                                1, 1,
                                1D, 0D,
                                GridBagConstraints.WEST,
                                GridBagConstraints.NONE,
                                new Insets(5, 5, 5, 0),
                                0, 0
                        )
                );
            }

            {
                closeButton = new JButton();
                closeButton.setAction(closeAction);
                buttonPanel.add(
                        closeButton,
                        new GridBagConstraints(
                                2, 0,
                                1, 1,
                                0D, 0D,
                                GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL,
                                new Insets(5, 5, 5, 5),
                                0, 0
                        )
                );
            }

            this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        }
    }

    /**
     * Disposing the modal dialog makes the pending show call return.
     */
    private class CloseAction
            extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
        }

        /**
         * actionPerformed
         *
         * @param e ActionEvent
         * @override actionPerformed in interface ActionListener
         */
        public void actionPerformed(ActionEvent e) {
            dispose();
        }
    }

    /**
     * On a double-click, opens a document for the current row of listDataSet. A click in a source
     * document column opens that source document; any other column, or an empty SRC_DOC_TYPE,
     * opens the stock transaction itself.
     */
    private class ListTableMouseListener
            extends MouseAdapter {
        /**
         * mouseClicked
         *
         * @param e MouseEvent
         * @override mouseClicked in interface MouseListener
         */
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                if (listDataSet.getRowCount() > 0) {
                    String docType = null;
                    BigDecimal unitId = null;
                    String docNum = null;

                    int col = listTable.getSelectedColumn();
                    if (col >= 0) {
                        // The selected index is a view index, so it is turned into a model index
                        // before the column name is read; the user may have moved columns.
                        col = listTable.getColumnModel().getColumn(col).getModelIndex();
                        String colName = ((DBTableModel) listTable.getModel()).
                                getColumn(col).getColumnName();
                        if (colName.equals("SRC_DOC_TYPE") || colName.equals("SRC_DOC_TYPE_DESC")
                                || colName.equals("SRC_DOC_NUM")) {
                            docType = listDataSet.getString("SRC_DOC_TYPE");
                            unitId = listDataSet.getBigDecimal("SRC_DOC_UNIT_ID");
                            docNum = listDataSet.getString("SRC_DOC_NUM");
                        }
                    }

                    // The stock document type comes from DR_TYPE: D opens a GDN, any other value a
                    // GRN, keyed by UNIT_ID and STB_NUM.
                    if (docType == null) {
                        if (listDataSet.getString("DR_TYPE").equals("D")) {
                            docType = "GDN";
                        } else {
                            docType = "GRN";
                        }
                        unitId = listDataSet.getBigDecimal("UNIT_ID");
                        docNum = listDataSet.getString("STB_NUM");
                    }

                    // Only a source document type that is empty can stop the document from opening
                    // here, since GDN and GRN are never empty.
                    if (docType != null && docType.length() > 0) {
                        DocHelper.showByKey(PssItemTxDialog.this, docType, new Object[]{unitId, docNum});
                    }
                }
            }
        }
    }

    /**
     * Clears the list, stores the picked dates in filterParams and fetches new rows through the
     * shared worker. If the worker is still busy, it stops after clearing and storing the dates,
     * and no request is sent.
     */
    private class RefreshAction
            extends AbstractAction {
        RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);
        }

        /**
         * actionPerformed
         *
         * @param e ActionEvent
         * @override actionPerformed in interface ActionListener
         */
        public void actionPerformed(ActionEvent e) {
            listDataSet.empty();

            filterParams.put("FROM_DATE", fromDatePicker.getDate());
            filterParams.put("TO_DATE", toDatePicker.getDate());
            if (!wireWorker.isIdle()) {
                return;
            }

            class RefreshWorker
                    implements WireWorker.Worker {
                /**
                 * work
                 *
                 * @override work in interface Worker
                 * @return Object
                 * @throws Throwable
                 */
                public Object work() throws Throwable {
                    // totalCount and reason are output holders filled by listItemTx; totalCount
                    // starts as an empty TransientRecordSet and its value becomes the worker's
                    // result.
                    VariantHolder totalCount = new VariantHolder();
                    totalCount.value = new TransientRecordSet();
                    VariantHolder reason = new VariantHolder();

                    // A new stub is made from the default consumer's session on each refresh. A
                    // false return raises an exception with the text the server put into reason.
                    if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PssInfo.class).listItemTx(
                            qtyType,
                            filterParams,
                            totalCount,
                            reason
                    )) {
                        throw new Exception((String) reason.value);
                    }

                    return totalCount.value;
                }
            }

            wireWorker.setWorker(new RefreshWorker());

            class RefreshHook
                    implements WireWorker.Hook {
                /**
                 * hook
                 *
                 * @param result Object
                 * @override hook in interface Hook
                 */
                public void hook(Object result) {
                    // Clears this hook so that a later run of the shared worker does not load its
                    // result into the list again.
                    wireWorker.setHook(null);
                    DataSetHelper.loadFromRecordSet(
                            listDataSet,
                            (RecordSet) result,
                            true,
                            null
                    );
                    // Moves to the first row only when rows came back, so the table starts at the
                    // top of the new result.
                    if (!listDataSet.isEmpty()) {
                        listTable.getDataSet().first();
                    }
                }
            }
            wireWorker.setHook(new RefreshHook());
            wireWorker.start();


        }
    }

    /**
     * Switches what the table shows. When checked, spreadDataSet is attached to listDataSet and
     * shown; when unchecked it is detached and the flat rows are shown. Then, when the shown set
     * has a current row, it goes to that row again.
     */
    private class SpreadedCheckItemListener
            implements ItemListener {
        /**
         * itemStateChanged
         *
         * @param e ItemEvent
         * @override itemStateChanged in interface ItemListener
         */
        public void itemStateChanged(ItemEvent e) {
            if (spreadCheckBox.isSelected()) {
                spreadDataSet.setDataSet(listDataSet);
                listTable.setDataSet(spreadDataSet);
            } else {
                spreadDataSet.setDataSet(null);
                listTable.setDataSet(listDataSet);
            }
            if (listTable.getDataSet().getRow() >= 0) {
                listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
            }
        }
    }
}
