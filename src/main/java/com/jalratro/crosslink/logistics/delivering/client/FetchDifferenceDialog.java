/*
 * Shows a modal dialog with three read-only tables for a delivery: detail lines, assorted items
 * and boxes. It reports whether the user pressed Pass. The static show method picks an owner
 * window and builds the dialog; the constructor runs initialize, which calls buildUi to create the
 * data sets, columns, pick lists, check boxes and tabs, then fills the lookup sets that the pick
 * lists read. show then loads the three record sets, hides tabs and columns and disables check
 * boxes according to its parameters, and blocks until an action disposes the dialog. Ticking two
 * stage check boxes makes CheckItemListener call computeDifference, which fills the shared
 * DIFF_QTY column in all three sets.
 */
package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.types.BoolStr;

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
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class FetchDifferenceDialog extends JDialog {
    private CancelAction cancelAction = new CancelAction();
    private PassAction passAction = new PassAction();

    /**
     * Lookup data sets read by the color, edition and spec pick lists; they are created empty in
     * buildUi and filled in initialize.
     */
    private StorageDataSet specSet;
    private StorageDataSet editionSet;
    private StorageDataSet colorSet;
    private JTabbedPane tabPane;
    private JPanel boxPanel;
    private JPanel bxiPanel;
    private JPanel detailPanel;
    private JButton cancelButton;
    private JButton passButton;
    private JdbTable boxTable;
    private TableScrollPane boxScrollPane;
    private StorageDataSet boxSet;
    private StorageDataSet detailSet;
    private JdbTable detailTable;
    private TableScrollPane detailScrollPane;
    private JdbTable bxiTable;
    private TableScrollPane bxiScrollPane;
    private StorageDataSet bxiSet;
    /**
     * Result handed back by show; only PassAction sets it to true, and closing the window or
     * pressing Cancel leaves it false.
     */
    private boolean passed = false;
    private JdbLabel differenceLabel;
    private JCheckBox delivCheckBox;
    private JCheckBox pickCheckBox;
    private JCheckBox rckCheckBox;
    private JCheckBox boxCheckBox;
    private JPanel buttonPanel;
    private JPanel spacerPanel;

    /**
     * Recomputes DIFF_QTY in all three data sets as the code1 quantity minus the code2 quantity.
     * The codes are check box names used as field prefixes, for example DELIV and PICK give
     * DELIV_QTY minus PICK_QTY, so a row with 10 and 7 gets 3.
     */
    private void computeDifference(String code1, String code2) {
        for (StorageDataSet dataSet : new StorageDataSet[]{detailSet, bxiSet, boxSet}) {
            // Shows the difference column that the listener hides whenever fewer or more than two
            // boxes are ticked.
            dataSet.getColumn("DIFF_QTY").setVisible(1);
            RecordSet rs = new RecordSet();
            // The rows are copied out to a RecordSet and the values are set there, and the set is
            // then refilled from it, instead of editing the non-editable data set directly.
            DataSetHelper.saveToRecordSet(dataSet, rs, true, null);
            for (int i = 0; i < rs.recordCount(); i++) {
                // Detail rows carry unit quantities in _QTY fields, while assorted and box rows
                // carry box counts in _BOX fields, such as DELIV_BOX minus PICK_BOX.
                if (dataSet == detailSet) {
                    rs.getRecord(i).getField("DIFF_QTY").setNumber(rs.getRecord(i).getField(code1 + "_QTY")
                            .getNumber().subtract(rs.getRecord(i).getField(code2 + "_QTY").getNumber()));
                } else {
                    rs.getRecord(i).getField("DIFF_QTY").setNumber(rs.getRecord(i).getField(code1 + "_BOX")
                            .getNumber().subtract(rs.getRecord(i).getField(code2 + "_BOX").getNumber()));
                }
            }
            // Posts the edits on the record set before it is loaded back.
            rs.post();

            // The set is emptied first so that reloading replaces the rows instead of adding the
            // recomputed copies to the old ones.
            if (!dataSet.isEmpty()) {
                dataSet.empty();
            }

            DataSetHelper.loadFromRecordSet(dataSet, rs);
        }
    }

    /**
     * Runs buildUi first, because the lookup and detail sets it creates are filled and extended
     * here; an exception from buildUi is only printed, and the steps below still run.
     */
    private void initialize() {
        try {
            buildUi();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sizes the window from the preferred sizes of the scroll panes, which are 30 by 20 row
        // heights.
        pack();
        // Registers help under the fully qualified class name.
        HelpManager.getDefault().registerHelpKey(getRootPane(), this.getClass().getName());

        // Fills the lookup sets after the pick list columns that read them exist, so the code,
        // name, edition and spec columns can resolve their ids.
        DataSetHelper.loadFromRecordSet(colorSet, ColorHelper.getRecordSet());
        DataSetHelper.loadFromRecordSet(editionSet, SysCodeHelper.getRecordSet("EDITION"));
        DataSetHelper.loadFromRecordSet(specSet, SpecHelper.getRecordSet());

        // Adds product class columns from the GDN formula to the detail and assorted sets only;
        // the box set gets none.
        DocProductClassColumnsExtender.extend(DocProductClassColumnsExtender.getFormula("GDN"), detailSet, null, null);
        DocProductClassColumnsExtender.extend(DocProductClassColumnsExtender.getFormula("GDN"), bxiSet, null, null);
    }

    /**
     * Ownerless form, used by show when the parent has no Frame or Dialog ancestor.
     */
    public FetchDifferenceDialog() {
        super();
        initialize();
    }

    public FetchDifferenceDialog(Dialog owner) {
        super(owner);
        initialize();
    }

    public FetchDifferenceDialog(Frame owner) {
        super(owner);
        initialize();
    }

    /**
     * Builds three data sets whose column order is the table column order, then lays out a button
     * row to the south and a tab per data set in the center.
     */
    private void buildUi() throws Exception {
        this.colorSet = new StorageDataSet();
        this.editionSet = new StorageDataSet();
        this.specSet = new StorageDataSet();

        detailSet = new StorageDataSet();
        // Editing is switched off both before and after open, so every table stays read-only.
        detailSet.setEditable(false);
        Column prodId = new Column();
        prodId.setVisible(0);
        prodId.setModel("STB_DTL.PROD_ID");

        Column prodCode = new Column();
        prodCode.setModel("PRODUCT.PROD_CODE");

        Column prodName = new Column();
        prodName.setModel("PROD_CLS.PROD_NAME");

        Column colorId = new Column();
        colorId.setModel("PRODUCT.COLOR_ID");
        colorId.setVisible(0);

        Column colorCode = new Column();
        colorCode.setCustomEditable(true);
        // Finds the colorSet row whose COLOR_ID equals this row's COLOR_ID and shows its
        // COLOR_CODE; the name column below works the same way with COLOR_NAME.
        PickListDescriptor descriptor = new PickListDescriptor(colorSet,
                new String[]{"COLOR_ID"},
                new String[]{"COLOR_CODE"},
                new String[]{"COLOR_ID"}, "COLOR_CODE", true);
        colorCode.setPickList(descriptor);
        colorCode.setModel("COLOR.COLOR_CODE");

        Column colorName = new Column();
        descriptor = new PickListDescriptor(colorSet,
                new String[]{"COLOR_ID"},
                new String[]{"COLOR_NAME"},
                new String[]{"COLOR_ID"}, "COLOR_NAME", true);
        colorName.setPickList(descriptor);
        colorName.setModel("COLOR.COLOR_NAME");

        Column editionCode = new Column();
        editionCode.setModel("PRODUCT.EDITION");
        editionCode.setVisible(0);

        Column edition = new Column();
        edition.setModel("SYS_CODE_DESC.EDITION_DESC");
        // Matches the lookup CODE against this row's EDITION column and displays DESCRIPTION.
        descriptor = new PickListDescriptor(editionSet,
                new String[]{"CODE"},
                new String[]{"DESCRIPTION"},
                new String[]{"EDITION"}, "DESCRIPTION", true);
        edition.setPickList(descriptor);

        Column specId = new Column();
        // Spec ids are whole numbers, so the scale is zero.
        specId.setScale(0);
        specId.setVisible(0);
        specId.setModel("PRODUCT.SPEC_ID");

        Column specCode = new Column();
        descriptor = new PickListDescriptor(specSet,
                new String[]{"SPEC_ID"},
                new String[]{"SPEC_CODE"},
                new String[]{"SPEC_ID"}, "SPEC_CODE", true);
        specCode.setPickList(descriptor);
        specCode.setVisible(0);
        specCode.setModel("SPEC.SPEC_CODE");

        Column specNum = new Column();
        descriptor = new PickListDescriptor(specSet,
                new String[]{"SPEC_ID"},
                new String[]{"SPEC_NUM"},
                new String[]{"SPEC_ID"}, "SPEC_NUM", true);
        specNum.setPickList(descriptor);
        specNum.setWidth(6);
        specNum.setVisible(0);
        specNum.setModel("SPEC.SPEC_NUM");

        Column specName = new Column();
        descriptor = new PickListDescriptor(specSet,
                new String[]{"SPEC_ID"},
                new String[]{"SPEC_NAME"},
                new String[]{"SPEC_ID"}, "SPEC_NAME", true);
        specName.setPickList(descriptor);
        specName.setModel("SPEC.SPEC_NAME");

        Column delivQty = new Column();
        delivQty.setModel("GDN_DTL.DELIV_QTY");

        Column pickQty = new Column();
        pickQty.setModel("GDN_DTL.PICK_QTY");

        Column rckQty = new Column();
        rckQty.setModel("GDN_DTL.RCK_QTY");

        Column boxQty = new Column();
        boxQty.setModel("GDN_DTL.BOX_QTY");

        // Starts hidden; CheckItemListener shows it only while exactly two stages are ticked.
        Column diffQty = new Column();
        diffQty.setVisible(0);
        diffQty.setModel("GDN_DTL.DIFF_QTY");

        Column stkOnHand = new Column();
        stkOnHand.setModel("WAREH_STK.STK_ON_HAND");

        detailSet.setColumns(new Column[]{
                prodId, prodCode, prodName,
                colorId, colorCode, colorName,
                editionCode, edition, specId,
                specCode, specNum, specName,
                delivQty, pickQty, rckQty, boxQty, diffQty, stkOnHand
        });
        detailSet.open();
        detailSet.setEditable(false);

        bxiSet = new StorageDataSet();
        bxiSet.setEditable(false);

        Column clsId = new Column();
        clsId.setVisible(0);
        clsId.setModel("STB_BXI.PROD_CLS_ID");

        Column clsCode = new Column();
        clsCode.setModel("PROD_CLS.PROD_CLS_CODE");

        Column clsName = new Column();
        clsName.setModel("PROD_CLS.PROD_NAME");

        Column bxiColorId = new Column();
        bxiColorId.setModel("STB_BXI.COLOR_ID");
        bxiColorId.setVisible(0);

        Column bxiColorCode = new Column();
        bxiColorCode.setCustomEditable(true);
        bxiColorCode.setVisible(0);
        descriptor = new PickListDescriptor(colorSet,
                new String[]{"COLOR_ID"},
                new String[]{"COLOR_CODE"},
                new String[]{"COLOR_ID"}, "COLOR_CODE", true);
        bxiColorCode.setPickList(descriptor);
        bxiColorCode.setModel("COLOR.COLOR_CODE");

        Column bxiColorName = new Column();
        descriptor = new PickListDescriptor(colorSet,
                new String[]{"COLOR_ID"},
                new String[]{"COLOR_NAME"},
                new String[]{"COLOR_ID"}, "COLOR_NAME", true);
        bxiColorName.setPickList(descriptor);
        bxiColorName.setModel("COLOR.COLOR_NAME");

        Column bxiEditionCode = new Column();
        bxiEditionCode.setModel("PRODUCT.EDITION");
        bxiEditionCode.setVisible(0);

        Column bxiEdition = new Column();
        bxiEdition.setModel("SYS_CODE_DESC.EDITION_DESC");
        descriptor = new PickListDescriptor(editionSet,
                new String[]{"CODE"},
                new String[]{"DESCRIPTION"},
                new String[]{"EDITION"}, "DESCRIPTION", true);
        bxiEdition.setPickList(descriptor);

        Column satNum = new Column();
        satNum.setModel("SAT.SAT_NUM");

        Column egnStr = new Column();
        egnStr.setModel("STB_BXI.EGN_STR");

        Column unitQty = new Column();
        unitQty.setModel("STB_BXI.UNIT_QTY");

        Column delivBox = new Column();
        delivBox.setModel("GDN_BXI.DELIV_BOX");

        Column pickBox = new Column();
        pickBox.setModel("GDN_BXI.PICK_BOX");

        Column rckBox = new Column();
        rckBox.setModel("GDN_BXI.RCK_BOX");

        Column boxBox = new Column();
        boxBox.setModel("GDN_BXI.BOX_BOX");

        // Uses the same DIFF_QTY model as the detail set, so computeDifference and the listener
        // find a DIFF_QTY column by one name in all three sets.
        Column bxiDiffQty = new Column();
        bxiDiffQty.setVisible(0);
        bxiDiffQty.setModel("GDN_DTL.DIFF_QTY");

        Column assortStkOnHand = new Column();
        assortStkOnHand.setModel("WAREH_AST.STK_ON_HAND");

        bxiSet.setColumns(new Column[]{
                clsId, clsCode, clsName,
                bxiColorId, bxiColorCode, bxiColorName,
                bxiEditionCode, bxiEdition, satNum, egnStr, unitQty,
                delivBox, pickBox, rckBox, boxBox, bxiDiffQty, assortStkOnHand
        });

        bxiSet.open();
        bxiSet.setEditable(false);

        boxSet = new StorageDataSet();
        boxSet.setEditable(false);

        Column boxCode = new Column();
        boxCode.setModel("STB_BOX.BOX_CODE");

        // The variables are reassigned to fresh Column objects, so boxSet does not reuse the
        // Column instances already placed in bxiSet.
        delivBox = new Column();
        delivBox.setModel("GDN_BOX.DELIV_BOX");

        pickBox = new Column();
        pickBox.setModel("GDN_BOX.PICK_BOX");

        rckBox = new Column();
        rckBox.setModel("GDN_BOX.RCK_BOX");

        boxBox = new Column();
        boxBox.setModel("GDN_BOX.BOX_BOX");

        Column boxDiffQty = new Column();
        boxDiffQty.setVisible(0);
        boxDiffQty.setModel("GDN_DTL.DIFF_QTY");

        Column boxStkOnHand = new Column();
        boxStkOnHand.setModel("WAREH_BST.STK_ON_HAND");

        boxSet.setColumns(new Column[]{
                boxCode,
                delivBox, pickBox, rckBox, boxBox, boxDiffQty, boxStkOnHand
        });

        boxSet.open();
        boxSet.setEditable(false);

        // Being modal makes setVisible block in show until the dialog is disposed.
        setModal(true);
        getContentPane().setLayout(new BorderLayout());
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(true);
        setTitle(MessageFormat.format(DataModel.getDefault().getCaption("DIFFERENCE_OF"), DataModel.getDefault().getCaption("DELIVER")));

        buttonPanel = new JPanel();
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        GridBagLayout gridBagLayout = new GridBagLayout();
        // Five-pixel rows above and below the controls and eleven five-pixel columns. The controls
        // use columns 1 to 7 and 9, leaving column 8 as a gap between Pass and Cancel.
        gridBagLayout.rowHeights = new int[]{5, 0, 5};
        gridBagLayout.columnWidths = new int[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        buttonPanel.setLayout(gridBagLayout);

        differenceLabel = new JdbLabel();
        differenceLabel.setText(DataModel.getDefault().getLabel("DIFFERENCE"));
        // Anchor 17 is GridBagConstraints.WEST and 10 is CENTER.
        buttonPanel.add(differenceLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        delivCheckBox = new JCheckBox();
        delivCheckBox.addItemListener(new CheckItemListener());
        // The name is the field prefix that computeDifference receives, so DELIV, PICK, RCK and
        // BOX must match the _QTY and _BOX field names.
        delivCheckBox.setName("DELIV");
        delivCheckBox.setText(DataModel.getDefault().getCaption("B_QTY_EXPD"));
        buttonPanel.add(delivCheckBox, new GridBagConstraints(2, 1, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        pickCheckBox = new JCheckBox();
        pickCheckBox.addItemListener(new CheckItemListener());
        pickCheckBox.setName("PICK");
        pickCheckBox.setText(DataModel.getDefault().getCaption("PICK"));
        buttonPanel.add(pickCheckBox, new GridBagConstraints(3, 1, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        // The constructor text is replaced by the caption set two lines below.
        rckCheckBox = new JCheckBox("RCK");
        rckCheckBox.addItemListener(new CheckItemListener());
        rckCheckBox.setName("RCK");
        rckCheckBox.setText(DataModel.getDefault().getCaption("RECHECK"));
        buttonPanel.add(rckCheckBox, new GridBagConstraints(4, 1, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        boxCheckBox = new JCheckBox();
        boxCheckBox.addItemListener(new CheckItemListener());
        boxCheckBox.setName("BOX");
        boxCheckBox.setText(DataModel.getDefault().getCaption("BOXED"));
        buttonPanel.add(boxCheckBox, new GridBagConstraints(5, 1, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        spacerPanel = new JPanel();
        // The only component with horizontal weight, so it takes the extra width and pushes Pass
        // and Cancel to the right edge.
        buttonPanel.add(spacerPanel, new GridBagConstraints(6, 1, 1, 1, 1, 0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        spacerPanel.setLayout(new BorderLayout(0, 0));

        passButton = new JButton();
        buttonPanel.add(passButton, new GridBagConstraints(7, 1, 1, 1, 0, 0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        passButton.setAction(passAction);

        cancelButton = new JButton();
        buttonPanel.add(cancelButton, new GridBagConstraints(9, 1, 1, 1, 0, 0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        cancelButton.setAction(cancelAction);

        tabPane = new JTabbedPane();
        getContentPane().add(tabPane);

        detailPanel = new JPanel();
        detailPanel.setLayout(new BorderLayout());
        // Tab titles fill the DIFFERENCE_OF pattern with the DETAIL, ASSORTED or BOXED caption.
        tabPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("DIFFERENCE_OF"), DataModel.getDefault().getCaption("DETAIL")), null, detailPanel, null);

        detailScrollPane = new TableScrollPane();
        detailPanel.add(detailScrollPane, BorderLayout.EAST);

        detailTable = new JdbTable();
        detailTable.setName("detailTable");
        detailTable.setDataSet(detailSet);
        detailScrollPane.setViewportView(detailTable);
        // Preferred size is 30 row heights wide by 20 tall, so the window scales with the table
        // font.
        detailScrollPane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 30, detailTable.getRowHeight() * 20));

        bxiPanel = new JPanel();
        bxiPanel.setLayout(new BorderLayout());
        tabPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("DIFFERENCE_OF"), DataModel.getDefault().getCaption("ASSORTED")), null, bxiPanel, null);

        bxiScrollPane = new TableScrollPane();
        bxiPanel.add(bxiScrollPane, BorderLayout.CENTER);

        bxiTable = new JdbTable();
        bxiTable.setName("bxiTable");
        bxiTable.setDataSet(bxiSet);
        bxiScrollPane.setViewportView(bxiTable);
        bxiScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 30, bxiTable.getRowHeight() * 20));

        boxPanel = new JPanel();
        boxPanel.setLayout(new BorderLayout());
        tabPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("DIFFERENCE_OF"), DataModel.getDefault().getCaption("BOXED")), null, boxPanel, null);

        boxScrollPane = new TableScrollPane();
        boxPanel.add(boxScrollPane, BorderLayout.CENTER);

        boxTable = new JdbTable();
        boxTable.setName("boxTable");
        boxTable.setDataSet(boxSet);
        boxScrollPane.setViewportView(boxTable);
        boxScrollPane.setPreferredSize(new Dimension(boxTable.getRowHeight() * 30, boxTable.getRowHeight() * 20));
    }

    /**
     * Opens the dialog and returns true only if Pass was pressed. parent must not be null.
     * recordSets holds detail, assorted and box rows at indexes 0, 1 and 2. parameters must hold
     * all six flags read below, because toString is called on each value.
     */
    public static boolean show(Component parent, HashMap<String, Object> parameters, RecordSet[] recordSets) {
        FetchDifferenceDialog dialog;

        if (parent instanceof Dialog) {
            dialog = new FetchDifferenceDialog((Dialog) parent);
        } else if (parent instanceof Frame) {
            dialog = new FetchDifferenceDialog((Frame) parent);
        } else {
            // Climbs the container tree to the nearest Dialog or Frame so the dialog is owned by
            // the enclosing window.
            Container window = parent.getParent();

            while (!(window == null || window instanceof Dialog || window instanceof Frame)) {
                window = window.getParent();
            }

            if (window != null) {
                if (window instanceof Dialog) {
                    dialog = new FetchDifferenceDialog((Dialog) window);
                } else {
                    dialog = new FetchDifferenceDialog((Frame) window);
                }
            } else {
                dialog = new FetchDifferenceDialog();
            }
        }

        // Centres the dialog over the parent component rather than over the owner window.
        dialog.setLocationRelativeTo(parent);

        RecordSet detailRs = recordSets[0];
        RecordSet bxiRs = recordSets[1];
        RecordSet boxRs = recordSets[2];
        DataSetHelper.loadFromRecordSet(dialog.detailSet, detailRs, true, null);
        DataSetHelper.loadFromRecordSet(dialog.bxiSet, bxiRs, true, null);
        DataSetHelper.loadFromRecordSet(dialog.boxSet, boxRs, true, null);

        // BXI_ENABLED and BOX_SCHD control the assorted and box tabs, PICK_REQD and RCK_REQD
        // control the pick and recheck stages, BOX_REQD controls the boxed stage, and CAN_PASS
        // controls the Pass button.
        boolean enableBxi = BoolStr.getBoolean(parameters.get("BXI_ENABLED").toString());
        boolean enableBox = BoolStr.getBoolean(parameters.get("BOX_SCHD").toString());
        boolean enablePick = BoolStr.getBoolean(parameters.get("PICK_REQD").toString());
        boolean enableRck = BoolStr.getBoolean(parameters.get("RCK_REQD").toString());
        boolean enableGdnBox = BoolStr.getBoolean(parameters.get("BOX_REQD").toString());
        boolean canPass = BoolStr.getBoolean(parameters.get("CAN_PASS").toString());

        dialog.passButton.setEnabled(canPass);

        // The index is looked up at removal time, so removing the assorted tab first does not
        // shift the lookup for the box tab.
        if (!enableBxi) {
            dialog.tabPane.removeTabAt(dialog.tabPane.indexOfComponent(dialog.bxiPanel));
        }

        if (!enableBox) {
            dialog.tabPane.removeTabAt(dialog.tabPane.indexOfComponent(dialog.boxPanel));
        }

        // A hidden stage column still exists in the set, so computeDifference can read it even
        // when it is not shown.
        dialog.bxiSet.getColumn("PICK_BOX").setVisible(enablePick ? 1 : 0);
        dialog.bxiSet.getColumn("RCK_BOX").setVisible(enableRck ? 1 : 0);
        // Box-stage counts show only when box scheduling and the boxed stage are both on; for
        // example BOX_SCHD true with BOX_REQD false hides BOX_BOX.
        dialog.bxiSet.getColumn("BOX_BOX").setVisible(enableBox && enableGdnBox ? 1 : 0);

        dialog.boxSet.getColumn("PICK_BOX").setVisible(enablePick ? 1 : 0);
        dialog.boxSet.getColumn("RCK_BOX").setVisible(enableRck ? 1 : 0);
        dialog.boxSet.getColumn("BOX_BOX").setVisible(enableBox && enableGdnBox ? 1 : 0);

        // The delivery check box is always enabled; the other three follow their stage flags.
        dialog.pickCheckBox.setEnabled(enablePick);
        dialog.rckCheckBox.setEnabled(enableRck);
        dialog.boxCheckBox.setEnabled(enableGdnBox);

        // Reset before showing; the value read after setVisible comes only from the actions.
        dialog.passed = false;
        // Blocks here because the dialog is modal, and returns after Pass, Cancel or the window
        // close disposes it.
        dialog.setVisible(true);

        return dialog.passed;
    }

    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Cancel and closing the window give the same result, false.
            FetchDifferenceDialog.this.passed = false;
            FetchDifferenceDialog.this.dispose();
        }
    }

    private class PassAction extends AbstractAction {
        PassAction() {
            super(DataModel.getDefault().getCaption("PASS"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            FetchDifferenceDialog.this.passed = true;
            FetchDifferenceDialog.this.dispose();
        }
    }

    // Keeps at most two boxes selected and shows the difference between the two selected quantities.
    private class CheckItemListener implements ItemListener {
        /**
         * Counts the ticked boxes among the visible ones. Above two, it unticks other boxes in
         * array order, keeping the one just clicked. For example, with delivery and pick ticked,
         * ticking boxed clears delivery and leaves pick and boxed. With exactly two ticked, it
         * passes their names to computeDifference; otherwise it hides every difference column.
         */
        @Override
        public void itemStateChanged(ItemEvent ie) {
            JCheckBox[] checkBoxes = new JCheckBox[]{delivCheckBox, pickCheckBox, rckCheckBox, boxCheckBox};

            int selectCount = 0;
            for (JCheckBox checkBox : checkBoxes) {
                if (checkBox.isVisible()) {
                    if (checkBox.isSelected()) {
                        selectCount++;
                    }
                }
            }

            if (selectCount > 2) {
                for (JCheckBox checkBox : checkBoxes) {
                    if (checkBox.isVisible()) {
                        if (checkBox.isSelected()) {
                            if (checkBox != ie.getSource()) {
                                // Unticking changes the state and fires a new item event, so this
                                // listener runs again, nested, before the loop goes on.
                                checkBox.setSelected(false);
                                selectCount--;
                                if (selectCount <= 2) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            if (selectCount == 2) {
                int i = 0;
                String[] selected = new String[selectCount];

                // Names are gathered in array order, so the earlier stage is always the minuend:
                // pick and recheck give PICK minus RCK, whichever was ticked first.
                for (JCheckBox checkBox : checkBoxes) {
                    if (checkBox.isSelected()) {
                        selected[i] = checkBox.getName();
                        i++;
                    }
                }

                computeDifference(selected[0], selected[1]);
            } else {
                // With no, one, or more than two boxes ticked there is no pair to compare, so the
                // difference column is hidden in every set.
                detailSet.getColumn("DIFF_QTY").setVisible(0);
                bxiSet.getColumn("DIFF_QTY").setVisible(0);
                boxSet.getColumn("DIFF_QTY").setVisible(0);
            }
        }
    }
}
