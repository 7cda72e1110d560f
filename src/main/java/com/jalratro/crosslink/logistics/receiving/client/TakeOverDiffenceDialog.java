/*
 * Builds a modal receiving-confirmation dialog that compares quantities from three record sets,
 * one row per product, per assorted item or per box, across three tabs, and reports whether the
 * user pressed Pass. The static show method finds a window owner, creates the dialog and loads the
 * three record sets. It then reads five boolean flags to hide tabs, columns and checkboxes, and
 * blocks until the dialog is disposed. While the dialog is open, ticking exactly two of the RCV,
 * ACPT and BOX checkboxes calls computeDiff. computeDiff rewrites every row of all three datasets
 * with a DIFF_QTY value and unhides that column.
 */
package com.jalratro.crosslink.logistics.receiving.client;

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

/**
 * Title: 收货差异对话框
 * Description: 用于收货确认时显示差异
 */
public class TakeOverDiffenceDialog extends JDialog {
    /**
     * Created by field initializers, which run before any constructor body, so both actions
     * already exist when buildUi attaches them to the buttons.
     */
    private TakeOverDiffenceDialog.CancelAction cancelAction = new TakeOverDiffenceDialog.CancelAction();
    private TakeOverDiffenceDialog.PassAction passAction = new TakeOverDiffenceDialog.PassAction();
    /**
     * Pick-list sources for the spec, edition and color lookup columns. buildUi creates them empty
     * and initialize fills them afterwards.
     */
    private StorageDataSet specSet;
    private StorageDataSet editionSet;
    private StorageDataSet colorSet;
    private JTabbedPane tabbedPane;
    private JPanel boxPanel;
    private JPanel assortedPanel;
    private JPanel detailPanel;
    private JButton cancelButton;
    private JButton passButton;

    /**
     * Each tab pairs a read-only JdbTable with its StorageDataSet: detailSet with product
     * quantities (_QTY columns), bxiSet with assorted items and boxSet with boxes (both _BOX
     * columns).
     */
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
     * Result returned by show; only PassAction sets it to true, and it stays false when the dialog
     * is closed or cancelled.
     */
    private boolean passed;
    private JPanel buttonPanel;
    private JdbLabel differenceLabel;
    /**
     * The three comparison checkboxes; their component names RCV, ACPT and BOX become column-name
     * prefixes in computeDiff.
     */
    private JCheckBox rcvCheckBox;
    private JCheckBox acptCheckBox;
    private JCheckBox boxCheckBox;
    private JPanel fillerPanel;
    
    /**
     * Writes DIFF_QTY = l minus r into every row of the three datasets, e.g. l "RCV", r "ACPT"
     * with RCV_QTY 10 and ACPT_QTY 8 gives 2. The datasets are read-only, so each one is copied
     * out to a RecordSet, edited there, then emptied and reloaded from the copy.
     */
    private void computeDiff(String l, String r) {
    	// All three sets carry a DIFF_QTY column, so one loop serves them; only the suffix of the
    	// compared columns differs.
    	StorageDataSet[] sets = new StorageDataSet[]{detailSet, bxiSet, boxSet};
    	for (StorageDataSet set: sets) {
    		// Unhides the result column that buildUi created hidden and that CheckItemListener
    		// hides again when fewer or more than two boxes are ticked.
    		set.getColumn("DIFF_QTY").setVisible(1);
	    	RecordSet rs = new RecordSet();
	    	// Copies the current rows into a fresh RecordSet so the quantities can be changed
	    	// outside the non-editable dataset.
	    	DataSetHelper.saveToRecordSet(set, rs, true, null);
	    	for (int i = 0; i < rs.recordCount(); i++) {
	    		if (set == detailSet) {
	    			// Detail rows hold piece counts named RCV_QTY, ACPT_QTY and BOX_QTY, so the
	    			// prefix gets the _QTY suffix.
	    			rs.getRecord(i).getField("DIFF_QTY").setNumber(
	    				rs.getRecord(i).getField(l + "_QTY").getNumber().subtract(
	    					rs.getRecord(i).getField(r + "_QTY").getNumber()));
	    		} else {
	    			// Assorted and box rows name their counts with a _BOX suffix; the BOX prefix
	    			// therefore reads BOX_BOX, e.g. ACPT and BOX ticked gives ACPT_BOX minus
	    			// BOX_BOX.
	    			rs.getRecord(i).getField("DIFF_QTY").setNumber(
	    				rs.getRecord(i).getField(l + "_BOX").getNumber().subtract(
	    					rs.getRecord(i).getField(r + "_BOX").getNumber()));
	    		}
	    	}
			// Commits the edited records before they are reloaded into the dataset.
			rs.post();
			// Clears the old rows first so that reloading replaces them instead of appending
			// duplicates.
			if (!set.isEmpty()) {
				set.empty();
			}
			DataSetHelper.loadFromRecordSet(set, rs);
    	}
    }
    
    /**
     * Shared by all three constructors: builds the components, sizes the window, then fills the
     * lookup sources and extends the detail and assorted sets.
     */
    private void initialize() {
        try {
            // An exception from buildUi is only printed; construction continues with whatever
            // components were created before it.
            buildUi();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Sizes the window from the preferred sizes set in buildUi, which follow each table's row
        // height.
        pack();

        /* Register HelpKey */
        HelpManager.getDefault().registerHelpKey(getRootPane(),
               getClass().getName());
        
        //
        // Load pickList datasets
        //
        DataSetHelper.loadFromRecordSet(colorSet, ColorHelper.getRecordSet());
        // Edition descriptions come from the EDITION system-code list and feed the EDITION_DESC
        // pick list through its CODE column.
        DataSetHelper.loadFromRecordSet(editionSet, SysCodeHelper.getRecordSet(
            "EDITION"));
        DataSetHelper.loadFromRecordSet(specSet, SpecHelper.getRecordSet());
        
        // Adds product-class columns to the detail and assorted sets using the "GRN" formula;
        // boxSet does not get them.
        DocProductClassColumnsExtender.extend(
        	DocProductClassColumnsExtender.getFormula("GRN"),
        	detailSet, null, null);
        DocProductClassColumnsExtender.extend(
            	DocProductClassColumnsExtender.getFormula("GRN"),
            	bxiSet, null, null);
    }

    /**
     * Construct a new dialog.
     */
    public TakeOverDiffenceDialog() {
        // The ownerless form; show uses it only when no enclosing Dialog or Frame can be found.
        initialize();
    }
    
    /**
     * Owned by another dialog so that this modal dialog stays above it.
     */
    public TakeOverDiffenceDialog(Dialog owner) {
        super(owner);
        initialize();
    }
    
    /**
     * Owned by a frame; like the other constructors it calls initialize after super.
     */
    public TakeOverDiffenceDialog(Frame owner) {
    	super(owner);
        initialize();
    }
    
    /**
     * Build component tree.
     *
     * @throws java.lang.Exception
     */
    private void buildUi() throws Exception {
        // Reused as a scratch variable: each column is configured through it, then kept in one of
        // col1 to col36 for setColumns.
        Column column;

        //
        // Client datasets
        //
        editionSet = new StorageDataSet();
        colorSet = new StorageDataSet();
        specSet = new StorageDataSet();

        //
        // Detail data set
        //
        detailSet = new StorageDataSet();
        // Detail set: product ID, code and name, color, edition and spec lookups, then the
        // received, accepted and boxed counts and the hidden DIFF_QTY.
        detailSet.setEditable(false);

        // STB_DTL.PROD_ID
        column = new Column();
        // ID columns are hidden (visible 0) and exist only as keys for the lookup columns that
        // follow.
        column.setVisible(0);
        column.setModel("STB_DTL.PROD_ID");

        Column col1 = column;

        // PRODUCT.PROD_CODE
        column = new Column();
        column.setModel("PRODUCT.PROD_CODE");

        Column col2 = column;

        // PROD_CLS.PROD_NAME
        column = new Column();
        column.setModel("PROD_CLS.PROD_NAME");

        Column col3 = column;

        // PRODUCT.COLOR_ID
        column = new Column();
        column.setModel("PRODUCT.COLOR_ID");
        column.setVisible(0);

        Column col4 = column;

        // COLOR.COLOR_CODE
        column = new Column();
        column.setCustomEditable(true);
        // Fills COLOR_CODE by matching this row's COLOR_ID against COLOR_ID in colorSet; the final
        // true argument enforces that a matching entry exists.
        column.setPickList(new PickListDescriptor(colorSet,
            new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
            new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        column.setModel("COLOR.COLOR_CODE");

        Column col5 = column;

        // COLOR.COLOR_NAME
        column = new Column();
        column.setPickList(new PickListDescriptor(colorSet,
            new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
            new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        column.setModel("COLOR.COLOR_NAME");
        column.setEditable(false);

        Column col6 = column;

        // PRODUCT.EDITION
        column = new Column();
        column.setModel("PRODUCT.EDITION");
        column.setVisible(0);

        Column col7 = column;

        // SYS_CODE_DESC.EDITION_DESC
        column = new Column();
        column.setModel("SYS_CODE_DESC.EDITION_DESC");
        column.setEditable(false);
        // Matches the row's EDITION value to CODE in editionSet and shows that entry's
        // DESCRIPTION.
        column.setPickList(new PickListDescriptor(editionSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "EDITION" }, "DESCRIPTION", true));

        Column col8 = column;

        // PRODUCT.SPEC_ID
        column = new Column();
        // Scale 0 keeps SPEC_ID a whole number, since it is used as the lookup key against
        // specSet.
        column.setScale(0);
        column.setVisible(0);
        column.setModel("PRODUCT.SPEC_ID");

        Column col9 = column;

        // SPEC.SPEC_CODE
        column = new Column();
        column.setPickList(new PickListDescriptor(specSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
                new String[] { "SPEC_ID" }, "SPEC_CODE", true));
        column.setVisible(0);
        column.setModel("SPEC.SPEC_CODE");

        Column col10 = column;

        // SPEC.SPEC_NUM
        column = new Column();
        column.setPickList(new PickListDescriptor(specSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        column.setWidth(6);
        column.setVisible(0);
        column.setModel("SPEC.SPEC_NUM");

        Column col11 = column;

        // SPEC.SPEC_NAME
        column = new Column();
        column.setPickList(new PickListDescriptor(specSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        column.setModel("SPEC.SPEC_NAME");
        column.setEditable(false);

        Column col12 = column;

        // GRN_DTL.RCV_QTY
        column = new Column();
        column.setModel("GRN_DTL.RCV_QTY");

        Column col13 = column;

        // GRN_DTL.ACPT_QTY
        column = new Column();
        column.setModel("GRN_DTL.ACPT_QTY");

        Column col14 = column;

        // GRN_DTL.BOX_QTY
        column = new Column();
        column.setModel("GRN_DTL.BOX_QTY");

        Column col15 = column;
        
        // GRN_DTL.DIFF_QTY
        column = new Column();
        // DIFF_QTY starts hidden and is only filled and shown by computeDiff.
        column.setVisible(0);
        column.setModel("GRN_DTL.DIFF_QTY");
        
        Column col16 = column;
        
        // The array order is the table's column order.
        detailSet.setColumns(new Column[] {
                 col1, col2, col3, col4, col5, col6, col7, col8, col9, col10,
                 col11, col12, col13, col14, col15, col16
             });
        // The set is opened with its column list fixed and made read-only again; rows are only
        // replaced wholesale by show and computeDiff.
        detailSet.open();
        detailSet.setEditable(false);

        //
        // BXI data set
        //
        bxiSet = new StorageDataSet();
        // Assorted set: product-class, color, edition, SAT_NUM, EGN_STR and unit-quantity columns,
        // plus box counts named RCV_BOX, ACPT_BOX and BOX_BOX.
        bxiSet.setEditable(false);

        // STB_BXI.PROD_CLS_ID
        column = new Column();
        column.setVisible(0);
        column.setModel("STB_BXI.PROD_CLS_ID");

        Column col17 = column;

        // PROD_CLS.PROD_CLS_CODE
        column = new Column();
        column.setModel("PROD_CLS.PROD_CLS_CODE");

        Column col18 = column;

        // PROD_CLS.PROD_NAME
        column = new Column();
        column.setModel("PROD_CLS.PROD_NAME");

        Column col19 = column;

        // STB_BXI.COLOR_ID
        column = new Column();
        column.setModel("STB_BXI.COLOR_ID");
        column.setVisible(0);

        Column col20 = column;

        // COLOR.COLOR_CODE
        column = new Column();
        column.setCustomEditable(true);
        // Unlike the detail set, the color code is hidden here and only the color name is shown.
        column.setVisible(0);
        column.setPickList(new PickListDescriptor(colorSet,
            new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
            new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        column.setModel("COLOR.COLOR_CODE");

        Column col21 = column;

        // COLOR.COLOR_NAME
        column = new Column();
        column.setPickList(new PickListDescriptor(colorSet,
            new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
            new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        column.setModel("COLOR.COLOR_NAME");
        column.setEditable(false);

        Column col22 = column;

        // PRODUCT.EDITION
        column = new Column();
        column.setModel("PRODUCT.EDITION");
        column.setVisible(0);

        Column col23 = column;

        // SYS_CODE_DESC.EDITION_DESC
        column = new Column();
        column.setModel("SYS_CODE_DESC.EDITION_DESC");
        column.setEditable(false);
        column.setPickList(new PickListDescriptor(editionSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "EDITION" }, "DESCRIPTION", true));

        Column col24 = column;

        // SAT.SAT_NUM
        column = new Column();
        column.setModel("SAT.SAT_NUM");

        Column col25 = column;

        // STB_BXI.EGN_STR
        column = new Column();
        column.setModel("STB_BXI.EGN_STR");

        Column col26 = column;

        // STB_BXI.UNIT_QTY
        column = new Column();
        column.setModel("STB_BXI.UNIT_QTY");

        Column col27 = column;

        // GRN_BXI.RCV_BOX
        column = new Column();
        // These three counts carry the _BOX suffix that computeDiff uses for this set and boxSet,
        // and that show addresses as ACPT_BOX and BOX_BOX.
        column.setModel("GRN_BXI.RCV_BOX");

        Column col28 = column;
        
        // GRN_BXI.ACPT_BOX
        column = new Column();
        column.setModel("GRN_BXI.ACPT_BOX");
        
        Column col29 = column;
        
        // GRN_BXI.BOX_BOX
        column = new Column();
        column.setModel("GRN_BXI.BOX_BOX");
        
        Column col30 = column;
        
        // GRN_DTL.DIFF_QTY
        column = new Column();
        column.setVisible(0);
        column.setModel("GRN_DTL.DIFF_QTY");
        
        Column col31 = column;

        bxiSet.setColumns(new Column[] {
                 col17, col18, col19, col20, col21, col22, col23, col24, col25,
                 col26, col27, col28, col29, col30, col31
             });
        bxiSet.open();
        bxiSet.setEditable(false);

        //
        // Box data set
        //
        boxSet = new StorageDataSet();
        // Box set: a box code with received, accepted and boxed counts per box and a hidden
        // DIFF_QTY.
        boxSet.setEditable(false);

        // STB_BOX.BOX_CODE
        column = new Column();
        column.setModel("STB_BOX.BOX_CODE");

        Column col32 = column;

        // GRN_BOX.RCV_BOX
        column = new Column();
        column.setModel("GRN_BOX.RCV_BOX");

        Column col33 = column;

        // GRN_BOX.ACPT_BOX
        column = new Column();
        column.setModel("GRN_BOX.ACPT_BOX");

        Column col34 = column;

        // GRN_BOX.BOX_BOX
        column = new Column();
        column.setModel("GRN_BOX.BOX_BOX");

        Column col35 = column;
        
        // GRN_DTL.DIFF_QTY
        column = new Column();
        column.setVisible(0);
        column.setModel("GRN_DTL.DIFF_QTY");
        
        Column col36 = column;

        boxSet.setColumns(new Column[] { 
        		col32, col33, col34, col35, col36});
        boxSet.open();
        boxSet.setEditable(false);

        // Modal, so setVisible(true) in show blocks until PassAction, CancelAction or closing the
        // window disposes the dialog.
        setModal(true);
        getContentPane().setLayout(new BorderLayout());
        // Closing the window disposes it without touching passed, so show returns false in that
        // case.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(true);

        // The DIFFERENCE_OF caption is a MessageFormat pattern; the title and each tab title fill
        // its first argument with another caption.
        setTitle(MessageFormat.format(
                DataModel.getDefault().getCaption("DIFFERENCE_OF"),
                DataModel.getDefault().getCaption("ACCEPT")));
        buttonPanel = new JPanel();
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        GridBagLayout gridBagLayout = new GridBagLayout();
        // The 5-pixel first and last rows pad the single content row 1 above and below.
        gridBagLayout.rowHeights = new int[] { 5, 0, 5 };
        // The 5-pixel minimum widths keep empty grid columns such as 0 and 7 as gaps between the
        // components.
        gridBagLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
        buttonPanel.setLayout(gridBagLayout);

        differenceLabel = new JdbLabel();
        differenceLabel.setText(DataModel.getDefault().getLabel("DIFFERENCE"));
        buttonPanel.add(differenceLabel,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.WEST,
                                      GridBagConstraints.NONE,
                                      new Insets(0, 0, 0, 0), 0, 0));

        rcvCheckBox = new JCheckBox();
        // Each checkbox gets its own CheckItemListener, but all of them inspect the same three
        // boxes, so the result does not depend on which box fired.
        rcvCheckBox.addItemListener(new CheckItemListener());
        // The name is used as a column prefix in computeDiff, so it must match the RCV_, ACPT_ and
        // BOX_ column names.
        rcvCheckBox.setName("RCV");
        rcvCheckBox.setText(DataModel.getDefault().getCaption("B_QTY_EXPD"));
        buttonPanel.add(rcvCheckBox,
                new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.WEST,
                                      GridBagConstraints.NONE,
                                      new Insets(0, 0, 0, 0), 0, 0));

        acptCheckBox = new JCheckBox();
        acptCheckBox.addItemListener(new CheckItemListener());
        acptCheckBox.setName("ACPT");
        acptCheckBox.setText(DataModel.getDefault().getCaption("ACCEPT"));
        buttonPanel.add(acptCheckBox,
                new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.WEST,
                                      GridBagConstraints.NONE,
                                      new Insets(0, 0, 0, 0), 0, 0));

        boxCheckBox = new JCheckBox();
        boxCheckBox.addItemListener(new CheckItemListener());
        boxCheckBox.setName("BOX");
        boxCheckBox.setText(DataModel.getDefault().getCaption("BOXED"));
        buttonPanel.add(boxCheckBox,
                new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.WEST,
                                      GridBagConstraints.NONE,
                                      new Insets(0, 0, 0, 0), 0, 0));

        fillerPanel = new JPanel();
        // The filler's weightx of 1.0 takes all extra width, keeping the label and checkboxes on
        // the left and the buttons on the right.
        buttonPanel.add(fillerPanel,
                new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.NONE,
                                      new Insets(0, 0, 0, 0), 0, 0));

        fillerPanel.setLayout(new BorderLayout(0, 0));

        passButton = new JButton();
        buttonPanel.add(passButton,
                new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.NONE,
                                      new Insets(0, 0, 0, 0), 0, 0));
        passButton.setAction(passAction);

        cancelButton = new JButton();
        // gridx 8 leaves column 7 empty as a 5-pixel gap between Pass and Cancel.
        buttonPanel.add(cancelButton,
                new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.NONE,
                                      new Insets(0, 0, 0, 0), 0, 0));
        cancelButton.setAction(cancelAction);

        tabbedPane = new JTabbedPane();
        getContentPane().add(tabbedPane);

        // detailPanel
        detailPanel = new JPanel();
        detailPanel.setLayout(new BorderLayout());
        tabbedPane.addTab(
                MessageFormat.format(
                        DataModel.getDefault()
                        .getCaption("DIFFERENCE_OF"), DataModel.getDefault()
                        .getCaption("DETAIL")), null, detailPanel, null);

        detailScrollPane = new TableScrollPane();
        detailPanel.add(detailScrollPane, BorderLayout.CENTER);

        detailTable = new JdbTable();
        detailTable.setName("detailTable");
        detailTable.setDataSet(detailSet);

        detailScrollPane.setViewportView(detailTable);
        // Preferred size is 30 by 20 row heights, so it follows the table's font size rather than
        // fixed pixels.
        detailScrollPane.setPreferredSize(new Dimension(
                                          detailTable.getRowHeight() * 30,
                                          detailTable.getRowHeight() * 20));

        // bxiPanel
        assortedPanel = new JPanel();
        assortedPanel.setLayout(new BorderLayout());
        tabbedPane.addTab(
                MessageFormat.format(
                        DataModel.getDefault()
                        .getCaption("DIFFERENCE_OF"), DataModel.getDefault()
                        .getCaption("ASSORTED")), null, assortedPanel, null);

        bxiScrollPane = new TableScrollPane();
        assortedPanel.add(bxiScrollPane, BorderLayout.CENTER);

        bxiTable = new JdbTable();
        bxiTable.setName("bxiTable");
        bxiTable.setDataSet(bxiSet);
        bxiScrollPane.setViewportView(bxiTable);
        bxiScrollPane.setPreferredSize(new Dimension(
                                       bxiTable.getRowHeight() * 30,
                                       bxiTable.getRowHeight() * 20));
        
        // boxPanel
        boxPanel = new JPanel();
        boxPanel.setLayout(new BorderLayout());
        tabbedPane.addTab(
                MessageFormat.format(
                        DataModel.getDefault()
                        .getCaption("DIFFERENCE_OF"), DataModel.getDefault()
                        .getCaption("BOXED")), null, boxPanel, null);

        boxScrollPane = new TableScrollPane();
        boxPanel.add(boxScrollPane, BorderLayout.CENTER);

        boxTable = new JdbTable();
        boxTable.setName("boxTable");
        boxTable.setDataSet(boxSet);
        boxScrollPane.setViewportView(boxTable);
        boxScrollPane.setPreferredSize(new Dimension(
                                       boxTable.getRowHeight() * 30,
                                       boxTable.getRowHeight() * 20));
    }
    
    /**
     * Shows the dialog modally and returns true only if Pass was pressed. sets must hold the
     * detail, assorted and box record sets at indexes 0 to 2. parms must contain BXI_ENABLED,
     * BOX_SCHD, BOX_REQD, ACPT_REQD and CAN_PASS, since toString is called on each of them.
     */
    public static boolean show(Component owner, 
    		HashMap<String, Object> parms, RecordSet[] sets) {
    	TakeOverDiffenceDialog dlg;
    	if (owner instanceof Dialog) {
    		dlg = new TakeOverDiffenceDialog((Dialog) owner);
    	} else if (owner instanceof Frame) {
    		dlg = new TakeOverDiffenceDialog((Frame) owner);
    	} else {
    		// For a plain component, walks up the parent chain to the nearest Dialog or Frame and
    		// uses it as owner, so the modal dialog stays above that window.
    		Container c = owner.getParent();
    		while (c != null && !(c instanceof Dialog || c instanceof Frame)) {
    			c = c.getParent();
    		}
    		if (c != null) {
    			if (c instanceof Dialog) {
    				dlg = new TakeOverDiffenceDialog((Dialog) c);
    			}else {
    				dlg = new TakeOverDiffenceDialog((Frame) c);
    			}
    		}else {
    			dlg = new TakeOverDiffenceDialog();
    		}
    	}
    	// Centres the dialog over the component passed in, not over the owner that was found.
    	dlg.setLocationRelativeTo(owner);
    	
    	// Each record set goes to its own dataset: detail, assorted, then box.
    	RecordSet recordSet1 = sets[0];
    	RecordSet recordSet2 = sets[1];
    	RecordSet recordSet3 = sets[2];
    	DataSetHelper.loadFromRecordSet(dlg.detailSet, recordSet1, true, null);
        DataSetHelper.loadFromRecordSet(dlg.bxiSet, recordSet2, true, null);
        DataSetHelper.loadFromRecordSet(dlg.boxSet, recordSet3, true, null);
        
    	//Process
        boolean bxiEnabled = BoolStr.getBoolean(
        		parms.get("BXI_ENABLED").toString());
    	// Each flag is converted from its string form by BoolStr.
    	boolean boxSched = BoolStr.getBoolean(parms.get("BOX_SCHD").toString());
    	boolean boxReqd = BoolStr.getBoolean(parms.get("BOX_REQD").toString());
    	boolean acptReqd = BoolStr.getBoolean(parms.get("ACPT_REQD").toString());
    	boolean canPass = BoolStr.getBoolean(parms.get("CAN_PASS").toString());
    	
    	// Tabs are removed by locating their panels, so the removals do not depend on tab
    	// positions; with both flags false only the detail tab remains.
    	if (!bxiEnabled) {
    		dlg.tabbedPane.removeTabAt(
    			dlg.tabbedPane.indexOfComponent(dlg.assortedPanel));
    	}
    	if (!boxSched) {
    		dlg.tabbedPane.removeTabAt(
    			dlg.tabbedPane.indexOfComponent(dlg.boxPanel));
    	}
    	
    	// The accepted-box column shows only when acceptance is required, and the boxed column
    	// only when boxing is both scheduled and required. The detail set's quantity columns are
    	// not changed here.
    	dlg.bxiSet.getColumn("ACPT_BOX").setVisible(
    		acptReqd? 1 : 0);
    	dlg.bxiSet.getColumn("BOX_BOX").setVisible(
    		boxSched && boxReqd ? 1 : 0);
    	
    	dlg.boxSet.getColumn("ACPT_BOX").setVisible(
    		acptReqd? 1 : 0);
    	dlg.boxSet.getColumn("BOX_BOX").setVisible(
    		boxSched && boxReqd ? 1 : 0);
    	
    	// The RCV checkbox stays enabled; the other two are enabled only when their step is
    	// required.
    	dlg.acptCheckBox.setEnabled(acptReqd);
    	dlg.boxCheckBox.setEnabled(boxReqd);
    	
    	// Without CAN_PASS the user can only cancel, so show returns false.
    	dlg.passButton.setEnabled(canPass);
    	
    	// Resets the result before blocking, so any close other than Pass returns false.
    	dlg.passed = false;
    	dlg.setVisible(true);
    	
    	return dlg.passed;
    }

    /**
     * Records a positive answer and disposes the dialog, which ends the modal setVisible call in
     * show.
     */
    private class PassAction extends AbstractAction {
        PassAction() {
            super(DataModel.getDefault().getCaption("PASS"), null);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // Must be set before dispose so the value is in place when show returns it.
            passed = true;
            dispose();
        }
    }

    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // Same disposal path as closing the window; show then returns false.
            passed = false;
            dispose();
        }
    }
    
    /**
     * Keeps at most two comparison boxes ticked and recomputes or hides DIFF_QTY after each
     * change.
     */
    private class CheckItemListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) {
        	// Array order decides which column is subtracted from which: the earlier ticked box is
        	// the left operand.
        	JCheckBox[] controls = new JCheckBox[]{rcvCheckBox, acptCheckBox, boxCheckBox};
        	int cnt = 0;
        	for (JCheckBox control: controls) {
        		// Counts ticked boxes that are visible; enablement is not checked.
        		if (control.isVisible() && control.isSelected()) {
        			cnt ++;
        		}
        	}
        	// On a third tick, the other ticked boxes are cleared in array order until two remain,
        	// so the box just clicked stays ticked. E.g. RCV and ACPT ticked, then BOX ticked: RCV
        	// is cleared, leaving ACPT and BOX.
        	if (cnt > 2) {
        		for (JCheckBox control: controls) {
            		if (control.isVisible() && control.isSelected()
            				&& control != e.getSource()) {
            			// setSelected(false) raises a nested item event, so this listener runs
            			// again with two boxes ticked before this loop continues.
            			control.setSelected(false);
            			cnt --;
            			if (cnt <= 2) break;
            		}
            	}
        	}
        	// Exactly two ticked boxes give one pair to compare; with zero, one or three the
        	// difference column is hidden instead.
        	if (cnt == 2) {
        		int i2 = 0;
        		String[] cols = new String[cnt];
        		for (JCheckBox control: controls) {
            		// Collects names in array order, so cols[0] is the earlier box, e.g. RCV
            		// before BOX gives RCV minus BOX.
            		if (control.isSelected()) {
            			cols[i2 ++] = control.getName();
            		}
            	}
        		// Recomputes all three datasets on every qualifying change, even when the same
        		// pair stays ticked.
        		computeDiff(cols[0], cols[1]);
        	}else {
        		// Only hides the column; the DIFF_QTY values from the last computation stay in the
        		// rows until the next computeDiff overwrites them.
        		detailSet.getColumn("DIFF_QTY").setVisible(0);
        		bxiSet.getColumn("DIFF_QTY").setVisible(0);
                boxSet.getColumn("DIFF_QTY").setVisible(0);
        	}
        }

    }

}
