/*
 * Drives a Swing master-detail screen for card withdraw bills. Each master row is keyed by UNIT_ID
 * and CWB_NUM and carries a hold unit, a shop, totals and workflow state, while each detail row
 * holds a FROM_CARD_NUM to TO_CARD_NUM range whose QTY is computed on validation. initComponents
 * builds the dataset columns and the bound widgets, and prepareData and prepared load the code
 * tables behind the pick lists. Hold unit and shop codes can be picked in a dialog or typed, and
 * the picked record is cached so the matching validate listener can skip a second lookup. Every
 * workflow menu action goes through executeAction, which calls the matching CardWithdrawBill
 * method on a remote stub for one or several selected rows and then reloads those rows, while
 * showRowStatus enables each action from PROGRESS, the SUSPENDED and CANCELLED flags and
 * per-action privileges.
 */
package com.jalratro.crosslink.customer.card.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.customer.card.intf.CardWithdrawBill;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.CodeInRangeGenerator;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Builds on MasterDetailFrame and uses its masterDataSet, detailDataSet, listTable, worker and
 * panels, overriding its preparation, status, permission, filter, report and validation methods to
 * fit the withdraw bill entity.
 */
public class CardWithdrawBillFrame extends MasterDetailFrame {
    /**
     * Messages come from the Res bundle in this class's own package, and the only key read from it
     * is the invalid card range message in validateDetail.
     */
    private static ResourceBundle bundle = ResourceBundle
            .getBundle(CardWithdrawBillFrame.class.getPackage().getName() + ".Res");

    // =====================================================================
    // Constructor
    // =====================================================================
    public CardWithdrawBillFrame() {
        // The pack call below resizes the frame to the preferred sizes of its contents, so these
        // bounds mainly fix the position at the screen origin.
        this.setBounds(0, 0, 730, 660);
        // Initialization errors are only printed, so the frame can still open with an incomplete
        // layout.
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // pack sizes the frame from the preferred sizes given to the list and detail table panes
        // in initComponents, which are multiples of the table row height.
        this.pack();

        // The edit listener is attached after the columns are built and the datasets opened in
        // initComponents.
        this.masterDataSet.addEditListener(new MasterDataSetEditListener());
    }

    // =====================================================================
    // Initialization
    // =====================================================================
    private void initComponents() throws Exception {
        // Created empty before any column is built, because the EFFECTIVE, SUSPENDED and CANCELLED
        // pick lists below point at this dataset; prepared fills it with the BOOLEAN code table
        // later.
        effectiveCodeSet = new StorageDataSet();

        // Also created empty first, for the PROGRESS pick list; prepared loads the CWB_PROG code
        // table into it.
        progressCodeSet = new StorageDataSet();

        // Each id column gets setVisible(0) while its code and name partners do not; the id values
        // are written by the inserted listener and by the hold unit and shop change listeners
        // rather than typed.
        Column unitIdColumn = new Column();
        unitIdColumn.setVisible(0);
        unitIdColumn.setModel("CWB.UNIT_ID");

        Column unitCodeColumn = new Column();
        unitCodeColumn.setVisible(0);
        unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

        Column unitNameColumn = new Column();
        unitNameColumn.setVisible(0);
        unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

        // CWB_NUM is the second key column named in prepareData, together with UNIT_ID.
        Column cwbNumColumn = new Column();
        cwbNumColumn.setModel("CWB.CWB_NUM");

        Column docDateColumn = new Column();
        docDateColumn.setModel("CWB.DOC_DATE");

        Column holdUnitIdColumn = new Column();
        holdUnitIdColumn.setVisible(0);
        holdUnitIdColumn.setModel("CWB.HOLD_UNIT_ID");

        // Typing into the hold unit code triggers the change listener, and the custom edit
        // listener opens the selection dialog; both fill HOLD_UNIT_ID and HOLD_UNIT_NAME from the
        // chosen unit.
        Column holdUnitCodeColumn = new Column();
        holdUnitCodeColumn
                .addColumnChangeListener(new MasterDataSetHoldUnitCodeColumnChangeListener());
        holdUnitCodeColumn
                .addColumnCustomEditListener(new MasterDataSetHoldUnitCodeColumnCustomEditListener());
        holdUnitCodeColumn.setModel("HOLD_UNIT.HOLD_UNIT_CODE");

        Column holdUnitNameColumn = new Column();
        holdUnitNameColumn.setModel("HOLD_UNIT.HOLD_UNIT_NAME");

        Column shopIdColumn = new Column();
        shopIdColumn.setVisible(0);
        shopIdColumn.setModel("CWB.SHOP_ID");

        // Same pattern as the hold unit: the custom edit listener offers a dialog, and the change
        // listener resolves the typed or picked number into SHOP_ID and SHOP_NAME.
        Column shopNumColumn = new Column();
        shopNumColumn.addColumnCustomEditListener(new MasterDataSetShopNumColumnCustomEditListener());
        shopNumColumn.addColumnChangeListener(new MasterDataSetShopNumColumnChangeListener());
        shopNumColumn.setModel("SHOP.SHOP_NUM");

        Column shopNameColumn = new Column();
        shopNameColumn.setModel("SHOP.SHOP_NAME");

        // PAR_VAL is the only master value field on the top panel left editable besides the hold
        // unit code and shop number fields.
        Column parValColumn = new Column();
        parValColumn.setModel("CWB.PAR_VAL");

        Column ttlQtyColumn = new Column();
        ttlQtyColumn.setModel("CWB.TTL_QTY");

        Column ttlParValColumn = new Column();
        ttlParValColumn.setModel("CWB.TTL_PAR_VAL");

        Column oprIdColumn = new Column();
        oprIdColumn.setVisible(0);
        oprIdColumn.setModel("CWB.OPR_ID");

        Column oprNumColumn = new Column();
        oprNumColumn.setModel("OPR.OPR_NUM");

        Column oprNameColumn = new Column();
        oprNameColumn.setModel("OPR.OPR_NAME");

        Column opTimeColumn = new Column();
        opTimeColumn.setModel("CWB.OP_TIME");

        Column chkrIdColumn = new Column();
        chkrIdColumn.setVisible(0);
        chkrIdColumn.setModel("CWB.CHKR_ID");

        Column chkrNumColumn = new Column();
        chkrNumColumn.setModel("CHKR.CHKR_NUM");

        Column chkrNameColumn = new Column();
        chkrNameColumn.setModel("CHKR.CHKR_NAME");

        Column chkTimeColumn = new Column();
        chkTimeColumn.setModel("CWB.CHK_TIME");

        Column extrIdColumn = new Column();
        extrIdColumn.setVisible(0);
        extrIdColumn.setModel("CWB.EXTR_ID");

        Column extrNumColumn = new Column();
        extrNumColumn.setModel("EXTR.EXTR_NUM");

        Column extrNameColumn = new Column();
        extrNameColumn.setModel("EXTR.EXTR_NAME");

        Column execTimeColumn = new Column();
        execTimeColumn.setModel("CWB.EXEC_TIME");

        // EFFECTIVE holds the raw code; the description column below shows its text through a pick
        // list.
        Column effectiveColumn = new Column();
        effectiveColumn.setVisible(0);
        effectiveColumn.setModel("CWB.EFFECTIVE");

        Column effectiveDescColumn = new Column();
        // The pick list matches the CODE column of effectiveCodeSet to this row's EFFECTIVE value
        // and displays that code's DESCRIPTION, so a row whose EFFECTIVE equals some CODE shows
        // the paired DESCRIPTION text.
        effectiveDescColumn.setPickList(new PickListDescriptor(effectiveCodeSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EFFECTIVE" },
                "DESCRIPTION", true));
        effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

        Column progressColumn = new Column();
        progressColumn.setVisible(0);
        progressColumn.setModel("CWB.PROGRESS");

        Column progressDescColumn = new Column();
        progressDescColumn.setPickList(new PickListDescriptor(progressCodeSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" },
                "DESCRIPTION", true));
        progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");

        Column suspendedColumn = new Column();
        suspendedColumn.setVisible(0);
        suspendedColumn.setModel("CWB.SUSPENDED");

        Column suspendedDescColumn = new Column();
        // SUSPENDED reuses effectiveCodeSet, so its description comes from the same BOOLEAN code
        // table as EFFECTIVE and CANCELLED.
        suspendedDescColumn.setPickList(new PickListDescriptor(effectiveCodeSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" },
                "DESCRIPTION", true));
        suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

        Column cancelledColumn = new Column();
        cancelledColumn.setVisible(0);
        cancelledColumn.setModel("CWB.CANCELLED");

        Column cancelledDescColumn = new Column();
        cancelledDescColumn.setPickList(new PickListDescriptor(effectiveCodeSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" },
                "DESCRIPTION", true));
        cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");

        Column remarksColumn = new Column();
        remarksColumn.setModel("CWB.REMARKS");

        // This column shares the CWB.TTL_QTY model with ttlQtyColumn, so it is given its own name
        // to keep the two apart in the dataset.
        Column ttlQtySumColumn = new Column();
        ttlQtySumColumn.setModel("CWB.TTL_QTY");
        // TTL_QTY_SUM is the name the footer label ttlQtySumLabel binds to; renaming it would
        // break that binding.
        ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
        // This is a footer total over all master rows. The calc type 2 column sums TTL_QTY, and
        // the next one sums TTL_PAR_VAL the same way.
        ttlQtySumColumn.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
        ttlQtySumColumn.setCalcType(2);

        Column ttlParValSumColumn = new Column();
        ttlParValSumColumn.setModel("CWB.TTL_PAR_VAL");
        ttlParValSumColumn.setColumnName("TTL_PAR_VAL_SUM");
        ttlParValSumColumn.setAgg(new AggDescriptor(null, "TTL_PAR_VAL", new SumAggOperator()));
        ttlParValSumColumn.setCalcType(2);

        // The column names set here are what every JdbTextField, JdbLabel and button below binds
        // to through setColumnName, so a field whose column is missing from this list has nothing
        // to show.
        masterDataSet.setColumns(new Column[] { unitIdColumn, unitCodeColumn, unitNameColumn,
                cwbNumColumn, docDateColumn, holdUnitIdColumn, holdUnitCodeColumn, holdUnitNameColumn,
                shopIdColumn, shopNumColumn, shopNameColumn, parValColumn, ttlQtyColumn,
                ttlParValColumn, oprIdColumn, oprNumColumn, oprNameColumn, opTimeColumn, chkrIdColumn,
                chkrNumColumn, chkrNameColumn, chkTimeColumn, extrIdColumn, extrNumColumn,
                extrNameColumn, execTimeColumn, effectiveColumn, effectiveDescColumn, progressColumn,
                progressDescColumn, suspendedColumn, suspendedDescColumn, cancelledColumn,
                cancelledDescColumn, remarksColumn, ttlQtySumColumn, ttlParValSumColumn });
        // The master dataset is opened after all columns are set and before any bound component is
        // created below.
        masterDataSet.open();

        // FROM_CARD_NUM and TO_CARD_NUM are the detail key columns registered in prepareData, and
        // their headers are drawn in the activeCaption colour to set them apart.
        Column fromCardNumColumn = new Column();
        fromCardNumColumn.setHeaderForeground(SystemColor.activeCaption);
        fromCardNumColumn.setModel("CWB_DTL.FROM_CARD_NUM");

        Column toCardNumColumn = new Column();
        toCardNumColumn.setHeaderForeground(SystemColor.activeCaption);
        toCardNumColumn.setModel("CWB_DTL.TO_CARD_NUM");

        // LINE_NUM is not typed; validateDetail assigns it as MAX_LINE_NUM plus one for new rows
        // or rows where it is still null.
        Column lineNumColumn = new Column();
        lineNumColumn.setVisible(0);
        lineNumColumn.setModel("CWB_DTL.LINE_NUM");

        // Worked example: with detail lines numbered 1, 2 and 3, MAX_LINE_NUM reads 3 and the next
        // new line gets 4.
        Column maxLineNumColumn = new Column();
        maxLineNumColumn.setVisible(0);
        // Holds the highest LINE_NUM among the detail rows and is used to number new detail lines.
        maxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        maxLineNumColumn.setCalcType(2);
        // Scale 0 and precision 6 make this a whole number of up to six digits, matching how
        // validateDetail adds BigDecimal.ONE to it.
        maxLineNumColumn.setScale(0);
        maxLineNumColumn.setPrecision(6);
        maxLineNumColumn.setDataType(Variant.BIGDECIMAL);
        maxLineNumColumn.setColumnName("MAX_LINE_NUM");

        // QTY cannot be edited in the grid because validateDetail overwrites it with the size of
        // the card range on every validation.
        Column qtyColumn = new Column();
        qtyColumn.setEditable(false);
        qtyColumn.setModel("CWB_DTL.QTY");

        Column detailRemarksColumn = new Column();
        detailRemarksColumn.setModel("CWB_DTL.REMARKS");

        // The detail dataset carries only the card range, its line numbers, the derived quantity
        // and remarks.
        detailDataSet.setColumns(new Column[] { fromCardNumColumn, toCardNumColumn, lineNumColumn,
                maxLineNumColumn, qtyColumn, detailRemarksColumn });

        detailDataSet.open();

        // A resize weight of 0.5 gives the two sides of mainPane equal shares of any extra space.
        mainPane.setResizeWeight(0.5D);

        setTitle(DataModel.getDefault().getCaption("CWB"));

        // Sizes are in row-height units; with a row height of 20 pixels the list pane asks for 240
        // by 200.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12,
                listTable.getRowHeight() * 10));

        // With the same 20-pixel row height the detail pane asks for 500 by 260, the larger of the
        // two panes.
        detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 25,
                detailTable.getRowHeight() * 13));

        // Rows 1, 3 and 5 and columns 0, 3, 6 and 9 are fixed 5-pixel gaps, so the label and field
        // pairs sit in columns 1-2, 4-5 and 7-8 on rows 0, 2 and 4.
        GridBagLayout masterPanelLayout = new GridBagLayout();
        masterPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
        masterPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
        masterPanel.setLayout(masterPanelLayout);

        cwbNumLabel = new JLabel();
        masterPanel.add(cwbNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        cwbNumLabel.setText(DataModel.getDefault().getLabel("CWB.CWB_NUM"));

        // This field starts read-only; prepareData registers it in masterComponents with a flag
        // taken from the DOC_NUMBER_EDITABLE parameter for CWB.
        cwbNumField = new JdbTextField();
        cwbNumField.setDataSet(masterDataSet);
        cwbNumField.setEditable(false);
        cwbNumField.setColumns(8);
        cwbNumField.setColumnName("CWB_NUM");
        // A weightx of 1.0 lets each field column stretch while the label columns keep their
        // natural width.
        masterPanel.add(cwbNumField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        docDateLabel = new JLabel();
        masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        docDateLabel.setText(DataModel.getDefault().getLabel("CWB.DOC_DATE"));

        docDateField = new JdbTextField();
        docDateField.setEditable(false);
        docDateField.setColumns(8);
        masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        docDateField.setDataSet(masterDataSet);
        docDateField.setColumnName("DOC_DATE");

        parValLabel = new JLabel();
        parValLabel.setText(DataModel.getDefault().getLabel("CWB.PAR_VAL"));
        masterPanel.add(parValLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        parValField = new JdbTextField();
        parValField.setDataSet(masterDataSet);
        parValField.setColumnName("PAR_VAL");
        parValField.setColumns(8);
        masterPanel.add(parValField, new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        holdUnitCodeLabel = new JLabel();
        holdUnitCodeLabel.setText(DataModel.getDefault().getLabel("HOLD_UNIT.HOLD_UNIT_CODE"));
        masterPanel.add(holdUnitCodeLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // The BorderLayout puts the code field in the centre and the find button on the east edge,
        // so the field takes all width the button leaves.
        holdUnitPanel = new JPanel();
        BorderLayout holdUnitPanelLayout = new BorderLayout();
        holdUnitPanel.setLayout(holdUnitPanelLayout);
        masterPanel
                .add(holdUnitPanel, new GridBagConstraints(2, 2, 1, 1, 1.0D, 0.0D,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                        0, 0));

        // The find button is bound to the same HOLD_UNIT_CODE column as the text field beside it.
        holdUnitFindButton = new JdbButton();
        holdUnitFindButton.setDataSet(masterDataSet);
        holdUnitFindButton.setColumnName("HOLD_UNIT_CODE");
        holdUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
        holdUnitFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        holdUnitPanel.add(holdUnitFindButton, BorderLayout.EAST);

        holdUnitCodeField = new JdbTextField();
        holdUnitCodeField.setColumns(8);
        holdUnitCodeField.setDataSet(masterDataSet);
        holdUnitCodeField.setColumnName("HOLD_UNIT_CODE");
        holdUnitPanel.add(holdUnitCodeField);

        holdUnitNameLabel = new JLabel();
        holdUnitNameLabel.setText(DataModel.getDefault().getLabel("HOLD_UNIT.HOLD_UNIT_NAME"));
        masterPanel.add(holdUnitNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        holdUnitNameField = new JdbTextField();
        holdUnitNameField.setDataSet(masterDataSet);
        holdUnitNameField.setColumnName("HOLD_UNIT_NAME");
        holdUnitNameField.setEditable(false);
        // The name field spans four grid columns, 5 to 8, so it reaches across under both the
        // document date and the par value pairs of row 0.
        masterPanel.add(holdUnitNameField, new GridBagConstraints(5, 2, 4, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        shopNumLabel = new JLabel();
        shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
        masterPanel.add(shopNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        shopNumPanel = new JPanel();
        shopNumPanel.setLayout(new BorderLayout());
        masterPanel
                .add(shopNumPanel, new GridBagConstraints(2, 4, 1, 1, 1.0D, 0.0D,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                        0, 0));

        shopNumField = new JdbTextField();
        shopNumField.setColumns(8);
        shopNumField.setDataSet(masterDataSet);
        shopNumField.setColumnName("SHOP_NUM");
        shopNumPanel.add(shopNumField);

        shopNumFindButton = new JdbButton();
        shopNumFindButton.setDataSet(masterDataSet);
        shopNumFindButton.setColumnName("SHOP_NUM");
        shopNumFindButton.setMargin(new Insets(0, 0, 0, 0));
        shopNumFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        shopNumPanel.add(shopNumFindButton, BorderLayout.EAST);

        shopNameLabel = new JLabel();
        shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
        masterPanel.add(shopNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        shopNameField = new JdbTextField();
        shopNameField.setDataSet(masterDataSet);
        shopNameField.setColumnName("SHOP_NAME");
        shopNameField.setEditable(false);
        masterPanel.add(shopNameField, new GridBagConstraints(5, 4, 4, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // This panel becomes the first detail tab and shows the read-only totals and workflow
        // timestamps of the current master row.
        basicInfoPanel = new JPanel();
        GridBagLayout basicInfoPanelLayout = new GridBagLayout();
        basicInfoPanelLayout.rowHeights = new int[] { 5, 0, 5, 0, 5 };
        basicInfoPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
        basicInfoPanel.setLayout(basicInfoPanelLayout);
        // The tab title comes from the BASIC_INFO caption in the data model, not from a column
        // label.
        detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);

        ttlQtyLabel = new JLabel();
        ttlQtyLabel.setText(DataModel.getDefault().getLabel("CWB.TTL_QTY"));
        basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlQtyField = new JdbTextField();
        ttlQtyField.setDataSet(masterDataSet);
        ttlQtyField.setColumnName("TTL_QTY");
        ttlQtyField.setEditable(false);
        ttlQtyField.setColumns(10);
        basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlParValLabel = new JLabel();
        ttlParValLabel.setText(DataModel.getDefault().getLabel("CWB.TTL_PAR_VAL"));
        basicInfoPanel.add(ttlParValLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlParValField = new JdbTextField();
        ttlParValField.setDataSet(masterDataSet);
        ttlParValField.setColumnName("TTL_PAR_VAL");
        ttlParValField.setEditable(false);
        ttlParValField.setColumns(10);
        basicInfoPanel.add(ttlParValField, new GridBagConstraints(5, 1, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        opTimeLabel = new JLabel();
        opTimeLabel.setText(DataModel.getDefault().getLabel("CWB.OP_TIME"));
        basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        opTimeField = new JdbTextField();
        opTimeField.setDataSet(masterDataSet);
        opTimeField.setColumnName("OP_TIME");
        opTimeField.setEditable(false);
        opTimeField.setColumns(10);
        basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 3, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        chkTimeLabel = new JLabel();
        chkTimeLabel.setText(DataModel.getDefault().getLabel("CWB.CHK_TIME"));
        basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 3, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        chkTimeField = new JdbTextField();
        chkTimeField.setDataSet(masterDataSet);
        chkTimeField.setEditable(false);
        chkTimeField.setColumnName("CHK_TIME");
        chkTimeField.setColumns(10);
        basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 3, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        execTimeLabel = new JLabel();
        execTimeLabel.setText(DataModel.getDefault().getLabel("CWB.EXEC_TIME"));
        basicInfoPanel.add(execTimeLabel, new GridBagConstraints(7, 3, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        execTimeField = new JdbTextField();
        execTimeField.setDataSet(masterDataSet);
        execTimeField.setEditable(false);
        execTimeField.setColumns(10);
        execTimeField.setColumnName("EXEC_TIME");
        basicInfoPanel.add(execTimeField, new GridBagConstraints(8, 3, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // Spanning all ten columns with weighty 1.0, the spacer takes up leftover height so the
        // fields above stay at the top of the tab.
        spacerPanel = new JPanel();
        basicInfoPanel.add(spacerPanel, new GridBagConstraints(0, 4, 10, 1, 0.0D, 1.0D,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // The remarks tab holds only a scrollable text area bound to the master REMARKS column.
        remarksPanel = new JPanel();
        remarksPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("CWB.REMARKS"), null, remarksPanel, null);

        remarksScrollPane = new JScrollPane();
        remarksPanel.add(remarksScrollPane);

        // The text area is replaced here with a new instance before it is bound, so the one bound
        // to REMARKS is the one created in this method.
        remarksArea = new JdbTextArea();
        remarksArea.setDataSet(masterDataSet);
        remarksArea.setColumnName("REMARKS");
        remarksScrollPane.setViewportView(remarksArea);

        northPanel = new JPanel();
        northPanel.setLayout(new BorderLayout());
        detailFooterPanel.add(northPanel, BorderLayout.NORTH);

        // setAction copies the action's name into the menu item, so the text set just before is
        // replaced by the ConfirmAction caption, which here is the same CONFIRM caption.
        confirmMenuItem = new JMenuItem();
        confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
        confirmMenuItem.setAction(confirmAction);
        extOpMenu.add(confirmMenuItem);

        redoMenuItem = new JMenuItem();
        redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
        redoMenuItem.setAction(redoAction);
        extOpMenu.add(redoMenuItem);

        // Separators split the menu into groups: confirm and redo, check and uncheck, suspend and
        // resume, abolish, then run.
        extOpMenu.addSeparator();

        checkMenuItem = new JMenuItem();
        checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
        checkMenuItem.setAction(checkAction);
        extOpMenu.add(checkMenuItem);

        uncheckMenuItem = new JMenuItem();
        uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
        uncheckMenuItem.setAction(uncheckAction);
        extOpMenu.add(uncheckMenuItem);

        extOpMenu.addSeparator();

        suspendMenuItem = new JMenuItem();
        suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
        suspendMenuItem.setAction(suspendAction);
        extOpMenu.add(suspendMenuItem);

        resumeMenuItem = new JMenuItem();
        resumeMenuItem.setAction(resumeAction);
        resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
        extOpMenu.add(resumeMenuItem);

        extOpMenu.addSeparator();

        abolishMenuItem = new JMenuItem();
        abolishMenuItem.setAction(abolishAction);
        abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
        extOpMenu.add(abolishMenuItem);

        extOpMenu.addSeparator();

        // Here setText follows setAction, so the item keeps the RUN caption while ExecAction's own
        // name comes from the RUN label.
        runMenuItem = new JMenuItem();
        runMenuItem.setAction(execAction);
        runMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
        extOpMenu.add(runMenuItem);

        footerWestPanel = new JPanel();
        formFooterPanel.add(footerWestPanel, BorderLayout.WEST);

        // This label shows the progress description that the pick list derives from the PROGRESS
        // code of the current master row.
        progressDescLabel = new JdbLabel();
        footerWestPanel.add(progressDescLabel);
        progressDescLabel.setDataSet(masterDataSet);
        progressDescLabel.setColumnName("PROGRESS_DESC");

        // The red suspend and cancel labels are hidden in prepared and shown again by
        // showRowStatus from the SUSPENDED and CANCELLED flags.
        suspendLabel = new JLabel();
        suspendLabel.setForeground(SystemColor.RED);
        footerWestPanel.add(suspendLabel);
        suspendLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

        // Visible only while the current row's CANCELLED flag is true, as set in showRowStatus.
        cancelLabel = new JLabel();
        cancelLabel.setForeground(SystemColor.RED);
        footerWestPanel.add(cancelLabel);
        cancelLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

        // The east footer shows operator, checker and executor, each as a caption label followed
        // by bound number and name labels.
        footerEastPanel = new JPanel();
        GridBagLayout footerEastPanelLayout = new GridBagLayout();
        footerEastPanelLayout.rowHeights = new int[] { 5, 0, 5 };
        footerEastPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
        footerEastPanel.setLayout(footerEastPanelLayout);
        formFooterPanel.add(footerEastPanel, BorderLayout.EAST);

        oprLabel = new JLabel();
        footerEastPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

        oprNumLabel = new JdbLabel();
        oprNumLabel.setDataSet(masterDataSet);
        oprNumLabel.setColumnName("OPR_NUM");
        footerEastPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        oprNameLabel = new JdbLabel();
        footerEastPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel.setDataSet(masterDataSet);
        oprNameLabel.setColumnName("OPR_NAME");

        chkrLabel = new JLabel();
        footerEastPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

        // Kept as a local variable, since no later code needs to reach the checker number label.
        JdbLabel chkrNumLabel = new JdbLabel();
        chkrNumLabel.setDataSet(masterDataSet);
        chkrNumLabel.setColumnName("CHKR_NUM");
        footerEastPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        chkrNameLabel = new JdbLabel();
        footerEastPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        chkrNameLabel.setDataSet(masterDataSet);
        chkrNameLabel.setColumnName("CHKR_NAME");

        extrLabel = new JLabel();
        footerEastPanel.add(extrLabel, new GridBagConstraints(11, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        extrLabel.setText(DataModel.getDefault().getLabel("EXTR"));

        JdbLabel extrNumLabel = new JdbLabel();
        extrNumLabel.setDataSet(masterDataSet);
        extrNumLabel.setColumnName("EXTR_NUM");
        footerEastPanel.add(extrNumLabel, new GridBagConstraints(12, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        extrNameLabel = new JdbLabel();
        footerEastPanel.add(extrNameLabel, new GridBagConstraints(14, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        extrNameLabel.setDataSet(masterDataSet);
        extrNameLabel.setColumnName("EXTR_NAME");

        // The extended footer shows the two aggregate columns, which sum TTL_QTY and TTL_PAR_VAL
        // over all master rows.
        GridBagLayout footerExtendedPanelLayout = new GridBagLayout();
        footerExtendedPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        footerExtendedPanel.setLayout(footerExtendedPanelLayout);

        footerTtlQtyLabel = new JLabel();
        footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("CWB.TTL_QTY"));
        footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // Bound to the TTL_QTY_SUM aggregate column; setText("0") gives it a starting text before
        // it is bound.
        ttlQtySumLabel = new JdbLabel();
        ttlQtySumLabel.setText("0");
        ttlQtySumLabel.setDataSet(masterDataSet);
        ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
        footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        footerTtlParValLabel = new JLabel();
        footerTtlParValLabel.setText(DataModel.getDefault().getLabel("CWB.TTL_PAR_VAL"));
        footerExtendedPanel.add(footerTtlParValLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlParValSumLabel = new JdbLabel();
        ttlParValSumLabel.setText("0");
        ttlParValSumLabel.setDataSet(masterDataSet);
        ttlParValSumLabel.setColumnName("TTL_PAR_VAL_SUM");
        footerExtendedPanel.add(ttlParValSumLabel, new GridBagConstraints(5, 0, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // The spacer column has weightx 1.0, so extra footer width goes to it and the totals stay
        // packed on the left.
        footerSpacerPanel = new JPanel();
        footerExtendedPanel.add(footerSpacerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }

    // =====================================================================
    // Private Classes
    // =====================================================================
    private class MasterDataSetEditListener extends EditAdapter {
        /**
         * Runs after a new master row is inserted and fills UNIT_ID from the session's OWNER_ID;
         * the casts mean the session environment must hold a BigDecimal and Strings under these
         * keys, or a ClassCastException is thrown.
         */
        @Override
        public void inserted(DataSet dataSet) {
            // A new bill always starts out belonging to the logged-in owner unit taken from the
            // session environment.
            dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer()
                    .getEnv("OWNER_ID"));
            // UNIT_CODE and UNIT_NAME come from the same session environment as UNIT_ID, so the
            // three always describe the same owner unit on a new row.
            dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv(
                    "OWNER_CODE"));
            dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv(
                    "OWNER_NAME"));
        }
    }

    /**
     * Supplies the shop selection dialog for the SHOP_NUM column and hands the chosen number back
     * to the column.
     */
    private class MasterDataSetShopNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * Returns the chosen UNIT_NUM as a string Variant; the change listener then sees the same
         * value and finds it matching the cached shopRecord.
         */
        @Override
        public Variant customEdit(DataSet forDataSet, Column forColumn) {
            RecordSet recordSet = null;
            // Shops are listed under the logged-in owner unless a hold unit is already set, in
            // which case HOLD_UNIT_ID replaces it.
            BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

            if (!forDataSet.isNull("HOLD_UNIT_ID")) {
                ownerId = forDataSet.getBigDecimal("HOLD_UNIT_ID");
            }

            // Only the first selected record is used. It is cached in shopRecord so that validate
            // can skip a second lookup.
            if ((recordSet = SysOwnerUnitSelectDialog.select(CardWithdrawBillFrame.this, ownerId,
                    "SH", null, false, true)) != null) {
                shopRecord = recordSet.getRecord(0);

                // return first record of searched result
                Variant result = new Variant(Variant.STRING);
                // The Variant carries UNIT_NUM; the id and name are not set here but by the change
                // listener from shopRecord.
                result.setString(shopRecord.getField("UNIT_NUM").getString());
                return result;
            } else {
                // A null return means no record came back from the dialog, and shopRecord is not
                // touched on this path.
                return null;
            }
        }
    }

    /**
     * Resolves a typed or picked shop number into SHOP_ID and SHOP_NAME, or clears all three when
     * the number is empty.
     */
    private class MasterDataSetShopNumColumnChangeListener extends ColumnChangeAdapter {
        /**
         * Worked example: picking a shop with UNIT_NUM S01 caches it, the dialog returns S01, this
         * method finds a match and skips the lookup; later typing S02 finds the cache cleared and
         * calls SysUnitHelper.get.
         */
        @Override
        public void validate(DataSet forDataSet, Column forColumn, Variant newValue) {
            // An empty shop number is stored as null and also clears the shop id and name.
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);
                forDataSet.setAssignedNull("SHOP_ID");
                forDataSet.setAssignedNull("SHOP_NAME");
            } else {
                // The lookup is skipped when the typed number matches the record just picked in
                // the dialog. Any other value is resolved through SysUnitHelper, and a failure
                // becomes a DataAwareException on the shop field.
                if (shopRecord == null
                        || !shopRecord.getField("UNIT_NUM").getString()
                                .equals(newValue.getString())) {
                    // Find shop by its number
                    VariantHolder vhRecordSet = new VariantHolder();
                    // The holder is primed with an empty TransientRecordSet for SysUnitHelper.get
                    // to return its result in; vhMessage receives the failure text.
                    vhRecordSet.value = new TransientRecordSet();
                    VariantHolder vhMessage = new VariantHolder();
                    BigDecimal holdUnitId = (BigDecimal) Consumer.getDefaultConsumer()
                            .getEnv("OWNER_ID");

                    // Shops are looked up under the chosen hold unit when there is one, and
                    // otherwise under the logged-in owner. The dialog in customEdit uses the same
                    // rule.
                    if (!forDataSet.isNull("HOLD_UNIT_ID")) {
                        holdUnitId = forDataSet.getBigDecimal("HOLD_UNIT_ID");
                    }

                    try {
                        // A false return carries its reason in vhMessage; it is rethrown as a
                        // plain Exception so the catch below turns it into the DataAwareException
                        // tied to the shop field.
                        if (!SysUnitHelper.get(holdUnitId, newValue.toString(), "SH", true,
                                CardWithdrawBillFrame.this, vhRecordSet, vhMessage)) {
                            throw new Exception((String) vhMessage.value);
                        } else {
                            // Success.
                            shopRecord = ((RecordSet) vhRecordSet.value).getRecord(0);
                            // The stored value is replaced by the UNIT_NUM of the found record, so
                            // the cell holds the number as the lookup returned it rather than as
                            // typed.
                            newValue.setString(shopRecord.getField("UNIT_NUM").getString());
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                                e.getMessage(), forColumn, shopNumField);
                    }
                }

                // By this point shopRecord is set either from the dialog pick or from the lookup
                // just above, so both paths fill the id and name the same way.
                forDataSet.setBigDecimal("SHOP_ID", shopRecord.getField("UNIT_ID").getNumber());
                forDataSet.setString("SHOP_NAME", shopRecord.getField("UNIT_NAME").getString());

                // The cached pick is cleared after use, so the next typed value is always looked
                // up again.
                shopRecord = null;
            }

        }
    }

    /**
     * Supplies the hold unit selection dialog and records whether the picked unit differs from the
     * one already shown.
     */
    private class MasterDataSetHoldUnitCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * The dialog always lists units under the session OWNER_ID with type VE, unlike the shop
         * dialog, which can follow the hold unit.
         */
        @Override
        public Variant customEdit(DataSet forDataSet, Column forColumn) {
            RecordSet recordSet = null;

            if ((recordSet = SysOwnerUnitSelectDialog.select(CardWithdrawBillFrame.this,
                    (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "VE", null,
                    false, true)) != null) {
                // The chosen record is cached in holdUnitRecord so the change listener can reuse
                // it without a second lookup.
                Variant result = new Variant(Variant.STRING);
                holdUnitRecord = recordSet.getRecord(0);
                // The change flag is set only when the picked code differs from the text now in
                // the field. Picking the same unit again keeps the current shop.
                if (!holdUnitCodeField.getText().trim()
                        .equals(holdUnitRecord.getField("UNIT_CODE").getString())) {
                    // Worked example: with V01 in the field, picking V02 sets the flag and the
                    // validate step later clears SHOP_NUM; picking V01 again clears the flag and
                    // the shop is kept.
                    holdUnitChanged = true;
                } else {
                    holdUnitChanged = false;
                }
                // The returned code is the one the change listener compares against
                // holdUnitRecord, so a dialog pick always takes the cached path there.
                result.setString(holdUnitRecord.getField("UNIT_CODE").getString());
                return result;
            } else {
                return null;
            }
        }
    }

    /**
     * Turns the hold unit code into HOLD_UNIT_ID and HOLD_UNIT_NAME from the cached pick, the
     * session owner, or a SysUnitHelper lookup, and clears the shop when the unit changes.
     */
    private class MasterDataSetHoldUnitCodeColumnChangeListener extends ColumnChangeAdapter {
        /**
         * Failures surface as a DataAwareException aimed at holdUnitCodeField, the same way shop
         * lookups report on shopNumField.
         */
        public void validate(DataSet forDataSet, Column forColumn,
                com.borland.dx.dataset.Variant newValue) {
            // Clearing the hold unit also clears the shop number, because the shop is looked up
            // under the hold unit.
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);
                forDataSet.setAssignedNull("HOLD_UNIT_ID");
                forDataSet.setAssignedNull("HOLD_UNIT_NAME");
                // SHOP_NUM is cleared, but SHOP_ID and SHOP_NAME are not assigned null on this
                // line.
                forDataSet.setAssignedNull("SHOP_NUM");
            } else {
                if (holdUnitRecord == null
                        || !holdUnitRecord.getField("UNIT_CODE").getString()
                                .equals(newValue.getString())) {
                    // if owner unit code, take the owner unit from the environment
                    if (newValue.getString().equals(
                            (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"))) {
                        forDataSet.setBigDecimal("HOLD_UNIT_ID", (BigDecimal) Consumer
                                .getDefaultConsumer().getEnv("OWNER_ID"));
                        forDataSet.setString("HOLD_UNIT_NAME", (String) Consumer
                                .getDefaultConsumer().getEnv("OWNER_NAME"));
                        holdUnitChanged = true;
                    } else {
                        // Find hold unit by its code
                        VariantHolder vhRecordSet = new VariantHolder();
                        // Hold units are looked up under the session OWNER_ID with type VE, the
                        // same scope the selection dialog uses.
                        vhRecordSet.value = new TransientRecordSet();
                        VariantHolder vhMessage = new VariantHolder();
                        BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                                "OWNER_ID");
                        try {
                            if (!SysUnitHelper.get(ownerId, newValue.toString(), "VE", true,
                                    CardWithdrawBillFrame.this, vhRecordSet, vhMessage)) {
                                throw new Exception((String) vhMessage.value);
                            } else {
                                // Success.
                                holdUnitRecord = ((RecordSet) vhRecordSet.value).getRecord(0);
                                // The cell receives UNIT_CODE from the lookup result, the same
                                // as the dialog path in customEdit.
                                newValue.setString(holdUnitRecord.getField("UNIT_CODE")
                                        .getString());
                                // A typed code that resolves through the lookup is always treated
                                // as a change, so the shop number is cleared below.
                                holdUnitChanged = true;
                            }
                        } catch (Exception e) {
                            throw new DataAwareException(
                                    1004, e.getMessage(),
                                    forColumn, holdUnitCodeField);
                        }
                    }
                }
                // holdUnitRecord is null when the owner-code branch was taken. In that case the id
                // and name were already set from the environment.
                if (holdUnitRecord != null) {
                    forDataSet.setBigDecimal("HOLD_UNIT_ID", holdUnitRecord.getField(
                            "UNIT_ID").getNumber());
                    forDataSet.setString("HOLD_UNIT_NAME", holdUnitRecord.getField("UNIT_NAME")
                            .getString());
                }
                // Any change of hold unit drops the shop number, since a shop found under the old
                // unit may not belong to the new one.
                if (holdUnitChanged) {
                    // Assigning null to SHOP_NUM goes through the dataset, so the shop number, id
                    // and name may not match each other until the shop is entered again.
                    forDataSet.setAssignedNull("SHOP_NUM");
                }
                // The pick cache and change flag are cleared, so the next edit starts fresh.
                holdUnitRecord = null;
                holdUnitChanged = false;
            }
        }
    }

    /**
     * Each workflow action class only passes its own field instance to executeAction, which picks
     * the remote method from the instance's class.
     */
    private class ConfirmAction extends AbstractAction {
        /**
         * The action name comes from the CONFIRM caption and no icon is given.
         */
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        /**
         * Always sends confirmAction, even though ae itself is not read.
         */
        public void actionPerformed(ActionEvent ae) {
            executeAction(confirmAction);
        }
    }

    /**
     * Maps to the remote redo method; showRowStatus allows it only for rows in CN progress that
     * are neither suspended nor cancelled.
     */
    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent ae) {
            executeAction(redoAction);
        }
    }


    /**
     * Maps to the remote check method; like redo it needs CN progress, so both are offered for the
     * same rows.
     */
    private class CheckAction extends AbstractAction {
        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        public void actionPerformed(final ActionEvent ae) {
            executeAction(checkAction);
        }
    }

    /**
     * Maps to the remote uncheck method, offered only for CK rows that are neither suspended nor
     * cancelled.
     */
    private class UncheckAction extends AbstractAction {
        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        public void actionPerformed(ActionEvent ae) {
            executeAction(uncheckAction);
        }
    }

    /**
     * Maps to the remote suspend method; offered for any progress except EX while the row is not
     * already suspended or cancelled.
     */
    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent ae) {
            executeAction(suspendAction);
        }
    }

    /**
     * Maps to the remote resume method; offered for suspended rows that are not cancelled,
     * whatever their progress.
     */
    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent ae) {
            executeAction(resumeAction);
        }
    }

    /**
     * The only workflow action that asks for confirmation before anything is sent to the server.
     */
    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        public void actionPerformed(ActionEvent ae) {
            // The bill caption fills the first format argument of the prompt sentence; any answer
            // other than YES returns without calling executeAction.
            if (JOptionPane.showConfirmDialog(CardWithdrawBillFrame.this, MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                    DataModel.getDefault().getCaption("CWB")), CardWithdrawBillFrame.this.getTitle(),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }
            executeAction(abolishAction);
        }
    }

    /**
     * Maps to the remote execute method, offered only for CK rows that are neither suspended nor
     * cancelled.
     */
    private class ExecAction extends AbstractAction {
        ExecAction() {
            // This action's name comes from getLabel("RUN"), whereas the other actions use
            // getCaption.
            super(DataModel.getDefault().getLabel("RUN"), null);
        }

        public void actionPerformed(ActionEvent ae) {
            executeAction(execAction);
        }
    }

    // =====================================================================
    // Private Methods
    // =====================================================================
    private void executeAction(final Action action) {
        // Collects the keys of the affected rows, has the worker call the matching remote method
        // for each, and in the hook reloads every affected row from the returned record sets
        // before showStatus refreshes the actions.
        final int[] selectedRows = listTable.getSelectedRows();
        // The internal row id, not the visible position, is saved so the cursor can return to the
        // same record after both the key scan and the reload.
        final long originalRow = masterDataSet.getInternalRow();
        // The per-row arrays exist only for a multi-row selection. A null value here is the
        // signal, used in both work and hook, that just the current row is processed.
        final long[] selectedInternalRows = (selectedRows.length > 1) ? new long[selectedRows.length]
                : null;
        // keys holds one entry per selected row, in the same order as selectedRows and
        // selectedInternalRows.
        final Object[] keys = (selectedInternalRows != null) ? new Object[selectedInternalRows.length]
                : null;
        if (selectedInternalRows != null) {
            // masterLoading is raised and dataset events are turned off while the cursor
            // moves row by row. This keeps the frame from reacting to each navigation, and
            // the finally block restores both and the original row.
            boolean masterLoading_ = masterLoading;
            masterLoading = true;
            masterDataSet.enableDataSetEvents(false);
            try {
                for (int i = 0; i < selectedInternalRows.length; i++) {
                    // Each selected view row is visited in turn so buildKey reads the key of that
                    // row.
                    masterDataSet.goToRow(selectedRows[i]);
                    // Internal row ids are recorded before the work, so the hook can return to
                    // the same records later even if the visible row order has changed.
                    selectedInternalRows[i] = masterDataSet.getInternalRow();
                    // With keyColumns set in prepareData, each key belongs to the UNIT_ID and
                    // CWB_NUM of the row the cursor is on.
                    keys[i] = buildKey();
                }
            } finally {
                // The restore runs even if buildKey throws, so the cursor, the masterLoading flag
                // and dataset events are never left changed.
                masterDataSet.goToInternalRow(originalRow);
                masterLoading = masterLoading_;
                masterDataSet.enableDataSetEvents(true);
            }
        }

        // In the multi-row case work uses only the keys built above; in the single-row case
        // buildKey is called inside work itself, so the cursor must still be on that row when work
        // runs.
        worker.setWorker(new WireWorker.Worker() {
            @Override
            public Object work() throws Throwable {
                // The remote method is chosen by the action's class. Every name must exist on
                // CardWithdrawBill with the signature (Object, VariantHolder, VariantHolder)
                // returning Boolean, or getMethod throws.
                String methodName = "";
                if (action instanceof ConfirmAction)
                    methodName = "confirm";
                else if (action instanceof RedoAction)
                    methodName = "redo";
                else if (action instanceof CheckAction)
                    methodName = "check";
                else if (action instanceof UncheckAction)
                    methodName = "uncheck";
                else if (action instanceof SuspendAction)
                    methodName = "suspend";
                else if (action instanceof ResumeAction)
                    methodName = "resume";
                else if (action instanceof AbolishAction)
                    methodName = "abolish";
                else if (action instanceof ExecAction)
                    methodName = "execute";

                // getMethod looks up a public method of the CardWithdrawBill interface by name; an
                // empty or unknown name throws NoSuchMethodException.
                Method method = CardWithdrawBill.class.getMethod(methodName, new Class[] {
                        Object.class, VariantHolder.class, VariantHolder.class });
                // One message holder is shared by every call in this run and is read only when a
                // call returns false.
                VariantHolder vhMessage = new VariantHolder();
                VariantHolder vhLog = new VariantHolder();
                // A new stub is built from the current session each time the worker runs, so no
                // stub is kept between actions.
                CardWithdrawBill entity = new RMIProxy(Consumer
                        .getDefaultConsumer().getSession()).newStub(CardWithdrawBill.class);

                // With more than one row selected, the remote method is called once per row, in
                // selection order. The first failing row throws, and the rows before it have
                // already been applied on the server.
                if (selectedInternalRows != null) {
                    Object[] obj = new Object[selectedInternalRows.length];
                    for (int i = 0; i < selectedInternalRows.length; i++) {
                        // Three record-set slots are sent, and only the first is filled, with
                        // an empty set. The remote method writes its result back through
                        // vhLog.
                        RecordSet[] reqDataSets = new RecordSet[3];
                        reqDataSets[0] = new TransientRecordSet();
                        vhLog.value = reqDataSets;
                        // Method.invoke wraps any exception thrown inside the remote method in
                        // InvocationTargetException; a false result instead becomes a
                        // RemoteException with the server's message.
                        if (!((Boolean) method.invoke(entity, new Object[] { keys[i], vhLog,
                                vhMessage }))
                                .booleanValue())
                            throw new RemoteException((String) vhMessage.value);
                        // Each row's returned record sets are kept at the same index as
                        // selectedInternalRows. The hook depends on this pairing to reload
                        // each row with its own result.
                        obj[i] = vhLog.value;
                    }
                    // The Object array is the result the hook reads for the multi-row case, one
                    // RecordSet array per selected row.
                    return obj;
                } else {
                    RecordSet[] reqDataSets = new RecordSet[3];
                    reqDataSets[0] = new TransientRecordSet();
                    vhLog.value = reqDataSets;

                    // For a single row the key is the current row's, and on success vhLog.value
                    // holds the record sets returned below.
                    if (!((Boolean) method.invoke(entity, new Object[] { buildKey(), vhLog,
                            vhMessage }))
                            .booleanValue())
                        throw new RemoteException((String) vhMessage.value);
                }

                // Only the single-row path reaches this return, handing the hook a RecordSet array
                // directly rather than wrapped in an Object array.
                return vhLog.value;
            }
        });

        // The hook reuses the same captured arrays as work, so the multi-row and single-row
        // branches always agree on the shape of result.
        worker.setHook(new WireWorker.Hook() {
            @Override
            public void hook(Object result) {
                // The hook clears itself first, so it runs only once for this start and is not
                // reused by a later worker run.
                worker.setHook(null);

                // The cursor moves to each saved internal row, so a reload lands on the record
                // whose key was sent even if sorting moved it in the list.
                if (selectedInternalRows != null) {
                    boolean masterLoading_ = masterLoading;
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);
                    try {
                        for (int i = 0; i < selectedInternalRows.length; i++) {
                            // Moving by internal row id is why the ids were saved before work
                            // started.
                            masterDataSet.goToInternalRow(selectedInternalRows[i]);

                            // For several rows, result is the Object[] built in work, one
                            // RecordSet[] per selected row.
                            loadEntity(((RecordSet[]) ((Object[]) result)[i]));
                        }
                    } finally {
                        masterDataSet.goToInternalRow(originalRow);
                        masterLoading = masterLoading_;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    // For a single row the reload goes into the current row, the one whose key was
                    // built inside work.
                    loadEntity(((RecordSet[]) result));
                }

                // Reloaded PROGRESS and flag values change which actions are allowed, so the
                // status is recomputed after the rows are refreshed.
                showStatus();
            }
        });

        // Nothing is sent to the server until start is called, after both work and hook are set.
        worker.start();
    }

    // =====================================================================
    // Overrides
    // =====================================================================
    protected Object prepareData() throws Exception {
        // entityClass names the remote interface for the bill, the same CardWithdrawBill interface
        // executeAction builds its stub from.
        entityClass = CardWithdrawBill.class;
        // A master row is identified by its owner unit and bill number; inserted fills UNIT_ID,
        // which is why it comes first here.
        keyColumns = new String[] { "UNIT_ID", "CWB_NUM" };
        // Detail rows are keyed by their card range endpoints rather than by LINE_NUM.
        detailKeyColumns.put(detailDataSet, new String[] { "FROM_CARD_NUM", "TO_CARD_NUM" });
        // A missing or unparsable parameter is ignored on purpose, which leaves docFilterDays at
        // -1.
        try {
            // Worked example: a parameter value of 7 gives docFilterDays 7, which initializeFilter
            // turns into a range from six days ago through today.
            docFilterDays = (new Integer(SysParameterHelper
                    .getValue("DEFAULT_DAYS_IN_DOC_FILTER"))).intValue();
        } catch (Exception e) {
        }

        // Both code tables are fetched here and only loaded into the pick-list datasets later, in
        // prepared.
        RecordSet rsBinCodeSet = null;
        RecordSet rsProgrssCodeSet = null;

        // load the boolean and progress code tables
        rsBinCodeSet = SysCodeHelper.getRecordSet("BOOLEAN");
        rsProgrssCodeSet = SysCodeHelper.getRecordSet("CWB_PROG");

        // The document-number field is editable only when the DOC_NUMBER_EDITABLE pattern table
        // marks CWB as true.
        masterComponents.put(cwbNumField, new Boolean(BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] { "CWB" }, null))));

        // Slot 0 holds the BOOLEAN codes and slot 1 the CWB_PROG codes. prepared reads them by
        // these same indexes.
        RecordSet[] prepareDataSet = new RecordSet[3];
        // Slot 2 of the array stays null; prepared reads only slots 0 and 1.
        prepareDataSet[0] = rsBinCodeSet;
        prepareDataSet[1] = rsProgrssCodeSet;
        return prepareDataSet;
    }

    /**
     * Receives the array returned by prepareData; a different shape or order there would load the
     * wrong table into a pick list or throw a ClassCastException here.
     */
    protected void prepared(Object data) {
        RecordSet[] rsPrepareData = ((RecordSet[]) data);
        // The BOOLEAN codes feed the pick lists of EFFECTIVE, SUSPENDED and CANCELLED. Progress
        // descriptions come from their own code set.
        DataSetHelper.loadFromRecordSet(effectiveCodeSet, rsPrepareData[0]);
        DataSetHelper.loadFromRecordSet(progressCodeSet, rsPrepareData[1]);

        // Both status labels start hidden, and showRowStatus sets them from the current row's
        // flags.
        suspendLabel.setVisible(false);
        cancelLabel.setVisible(false);
    }

    /**
     * Gives five filter fields a picker, each opening the dialog that fits its kind of value.
     */
    protected void prepareConditions() {
        // OPR_NUM, CHKR_NUM and EXTR_NUM share the personnel dialog; HOLD_UNIT_CODE and SHOP_NUM
        // each get a unit dialog.
        ConditionItemsHelper.bindPicker(conditionItems, new String[] { "OPR_NUM", "CHKR_NUM",
                "EXTR_NUM", "HOLD_UNIT_CODE", "SHOP_NUM" }, new ConditionValuePickable() {
            // Returns true and sets vhValue only when a dialog returns records; an unmatched
            // condition name also leaves value null and returns false.
            public boolean pick(ConditionItem conditionItem, VariantHolder vhValue) {
                Object value = null;
                RecordSet recordSet = null;
                if (conditionItem.name.equals("OPR_NUM") || conditionItem.name.equals("CHKR_NUM")
                        || conditionItem.name.equals("EXTR_NUM")) {
                    // This call passes true where the master field dialogs pass false, and the
                    // code below is ready for several returned records.
                    if ((recordSet = SysOwnerPersonnelSelectDialog.select(CardWithdrawBillFrame.this,
                            (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "US",
                            null, true, true)) != null) {
                        // A multi-selection passes an array of numbers as the condition value, and
                        // a single choice passes a plain string.
                        if (recordSet.recordCount() > 1) {
                            // Worked example: picking three users yields a String array of their
                            // three PRSNL_NUM values as the condition value.
                            String[] users = new String[recordSet.recordCount()];
                            for (int i = 0; i < recordSet.recordCount(); i++)
                                users[i] = recordSet.getRecord(i).getField("PRSNL_NUM").getString();
                            value = users;
                        } else {
                            value = recordSet.getRecord(0).getField("PRSNL_NUM").getString();
                        }
                    }
                } else if (conditionItem.name.equals("SHOP_NUM")) { // Choose Shop
                    // The shop filter lists shops under the session OWNER_ID only, without regard
                    // to any hold unit.
                    if ((recordSet = SysOwnerUnitSelectDialog.select(CardWithdrawBillFrame.this,
                            (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "SH",
                            null, true, true)) != null) {
                        if (recordSet.recordCount() > 1) {
                            String[] units = new String[recordSet.recordCount()];
                            for (int i = 0; i < recordSet.recordCount(); i++)
                                units[i] = recordSet.getRecord(i).getField("UNIT_NUM").getString();
                            value = units;
                        } else {
                            value = recordSet.getRecord(0).getField("UNIT_NUM").getString();
                        }
                    }
                } else if (conditionItem.name.equals("HOLD_UNIT_CODE")) { // Choose Hold Unit
                    // Unlike the master hold unit field, this dialog is not limited to the session
                    // owner and takes no owner id at all.
                    if ((recordSet = SysUnitSelectDialog.select(CardWithdrawBillFrame.this, "VE",
                            null, true, true)) != null) {
                        if (recordSet.recordCount() > 1) {
                            String[] units = new String[recordSet.recordCount()];
                            for (int i = 0; i < recordSet.recordCount(); i++)
                                units[i] = recordSet.getRecord(i).getField("UNIT_CODE").getString();
                            value = units;
                        } else {
                            value = recordSet.getRecord(0).getField("UNIT_CODE").getString();
                        }
                    }
                }
                // vhValue is left unchanged and false is returned when the dialog is cancelled.
                if (value != null)
                    vhValue.value = value;
                // The result tells the caller whether a value was chosen.
                return (value != null);
            }
        });
    }

    /**
     * Sets the four basic rights from separate privilege codes, passing Global.UNKNOWN_ID as the
     * object id.
     */
    protected void checkPrivileges() throws Exception {

        VariantHolder vhMessage = new VariantHolder();
        // vhMessage is reused for all four checks and never read, so refusal reasons are dropped.
        canView = SysUserPaHelper.validate(null, "CARD_WITHDRAW_BILL_VIEW", Global.UNKNOWN_ID,
                vhMessage);
        canInsert = SysUserPaHelper.validate(null, "CARD_WITHDRAW_BILL_ADD", Global.UNKNOWN_ID,
                vhMessage);
        canModify = SysUserPaHelper.validate(null, "CARD_WITHDRAW_BILL_MODIFY", Global.UNKNOWN_ID,
                vhMessage);
        canDelete = SysUserPaHelper.validate(null, "CARD_WITHDRAW_BILL_DELETE", Global.UNKNOWN_ID,
                vhMessage);
    }

    /**
     * The base status is applied first, so the block below can only turn actions off, never on.
     */
    protected void showStatus() {
        // Row-level enabling is left to the base status and showRowStatus; this override only adds
        // the empty-dataset case.
        super.showStatus();

        // With no rows at all and none being added, every workflow action is turned off no matter
        // what the base status allowed.
        if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
            confirmAction.setEnabled(false);
            redoAction.setEnabled(false);
            checkAction.setEnabled(false);
            uncheckAction.setEnabled(false);
            suspendAction.setEnabled(false);
            resumeAction.setEnabled(false);
            abolishAction.setEnabled(false);
            execAction.setEnabled(false);
        }
    }

    /**
     * Only a row in PG progress that is neither suspended nor cancelled can be modified; for
     * example, a PG row with SUSPENDED true returns false.
     */
    protected boolean canModifyRow() {
        boolean canModifyRow = true;

        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

        // If CWB progress is not editable, the CWB can't modify
        if (progress.equals("PG") && !suspended && !cancelled) {
            // canModifyRow is always true at this point, so the result depends on the progress and
            // flag test alone.
            return canModifyRow;
        } else {
            return false;
        }
    }

    /**
     * A row in CK or EX progress returns false here, as does any suspended or cancelled row.
     */
    protected boolean canDeleteRow() {
        boolean canDeleteRow = true;

        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

        // Only a pending or confirmed CWB that is neither suspended nor cancelled can be deleted
        if ((!progress.equals("PG") && !progress.equals("CN")) || suspended || cancelled) {
            // The local canDeleteRow stays true, so the else branch always allows the delete.
            return false;
        } else {
            return canDeleteRow;
        }
    }

    /**
     * Reads the current row's progress and flags up front; the single-row branch uses these, while
     * the multi-row branch reads each selected row again.
     */
    protected void showRowStatus() {
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

        // suspended / cancelled flags
        suspendLabel.setVisible(suspended);
        cancelLabel.setVisible(cancelled);

        // All flags start false, so when the row has unsaved changes every action is disabled by
        // the setEnabled calls at the end.
        boolean confirmable = false;
        boolean redoable = false;
        boolean checkable = false;
        boolean uncheckable = false;
        boolean suspendable = false;
        boolean resumable = false;
        boolean abolishable = false;
        boolean executable = false;


        // Shared by every privilege check below; its contents are never read.
        VariantHolder vhMessage = new VariantHolder();

        // Every action stays disabled while the current row has unsaved changes.
        if (!isModified()) {
            // For a multi-row selection, an action is enabled only if it is allowed for every
            // selected row. The flags start true and are ANDed row by row.
            if (listTable.getSelectedRowCount() > 1) {
                // The same guard as in executeAction: masterLoading is raised and events are
                // switched off while the cursor visits each selected row.
                boolean masterLoading_ = this.masterLoading;
                this.masterLoading = true;
                masterDataSet.enableDataSetEvents(false);
                // The position, not the internal row id, is saved here, unlike in executeAction.
                int originalRow = masterDataSet.getRow();
                try {

                    int[] rows = listTable.getSelectedRows();
                    // Starting every flag at true means a selection with no rows that fail a test
                    // keeps the action available.
                    confirmable = true;
                    redoable = true;
                    checkable = true;
                    uncheckable = true;
                    suspendable = true;
                    resumable = true;
                    abolishable = true;
                    executable = true;
                    for (int row : rows) {
                        masterDataSet.goToRow(row);

                        String currProgress = masterDataSet.getString("PROGRESS");
                        boolean currSuspended = BoolStr.getBoolean(masterDataSet
                                .getString("SUSPENDED"));
                        boolean currCancelled = BoolStr.getBoolean(masterDataSet
                                .getString("CANCELLED"));

                        // Because && short-circuits, once a flag turns false the later rows skip
                        // its privilege call.
                        confirmable = confirmable
                                && currProgress.equals("PG")
                                && !currSuspended
                                && !currCancelled
                                && SysUserPaHelper.validate(null, "CARD_WITHDRAW_BILL_CONFIRM",
                                        Global.UNKNOWN_ID, vhMessage);
                        // Redo and check share the same CN progress test and differ only in the
                        // privilege they need.
                        redoable = redoable
                                && currProgress.equals("CN")
                                && !currSuspended
                                && !currCancelled
                                && SysUserPaHelper.validate(null, "CARD_WITHDRAW_BILL_REDO",
                                        Global.UNKNOWN_ID, vhMessage);
                        // Worked example: selecting one PG row and one CN row disables confirm,
                        // since the CN row fails it, and disables check, since the PG row fails
                        // it.
                        checkable = checkable
                                && currProgress.equals("CN")
                                && !currSuspended
                                && !currCancelled
                                && SysUserPaHelper.validate(null, "CARD_WITHDRAW_BILL_CHECK",
                                        Global.UNKNOWN_ID, vhMessage);
                        // Uncheck and execute both require CK progress, so both are offered for
                        // the same rows.
                        uncheckable = uncheckable
                                && currProgress.equals("CK")
                                && !currSuspended
                                && !currCancelled
                                && SysUserPaHelper.validate(null, "CARD_WITHDRAW_BILL_UNCHECK",
                                        Global.UNKNOWN_ID, vhMessage);
                        // Suspend is refused once progress is EX. Resume needs only the suspended
                        // flag and no particular progress.
                        suspendable = suspendable
                                && !currSuspended
                                && !currCancelled
                                && !currProgress.equals("EX")
                                && SysUserPaHelper.validate(null, "CARD_WITHDRAW_BILL_SUSPEND",
                                        Global.UNKNOWN_ID, vhMessage);
                        resumable = resumable
                                && currSuspended
                                && !currCancelled
                                && SysUserPaHelper.validate(null, "CARD_WITHDRAW_BILL_RESUME",
                                        Global.UNKNOWN_ID, vhMessage);
                        // Abolish is allowed in PG, CN or CK, even while the bill is suspended,
                        // but never once it is cancelled.
                        abolishable = abolishable
                                && !currCancelled
                                && (currProgress.equals("PG") || currProgress.equals("CN") || currProgress
                                        .equals("CK"))
                                && SysUserPaHelper.validate(null, "CARD_WITHDRAW_BILL_ABOLISH",
                                        Global.UNKNOWN_ID, vhMessage);
                        // Execute needs CK progress, no suspend or cancel flag, and the execute
                        // privilege on every selected row.
                        executable = executable
                                && currProgress.equals("CK")
                                && !currSuspended
                                && !currCancelled
                                && SysUserPaHelper.validate(null, "CARD_WITHDRAW_BILL_EXECUTE",
                                        Global.UNKNOWN_ID, vhMessage);
                    }
                } finally {
                    // The original row is restored by position, which assumes the rows were not
                    // reordered while they were being scanned.
                    masterDataSet.goToRow(originalRow);
                    // Events are switched back on after the cursor is returned, so listeners see
                    // the original row once scanning ends.
                    masterDataSet.enableDataSetEvents(true);
                    this.masterLoading = masterLoading_;
                }
            } else {
                // With one or no selected rows the tests use the progress and flags read at the
                // top of the method.
                confirmable = progress.equals("PG")
                        && !suspended
                        && !cancelled
                        && SysUserPaHelper.validate(null, "CARD_WITHDRAW_BILL_CONFIRM",
                                Global.UNKNOWN_ID, vhMessage);
                redoable = progress.equals("CN")
                        && !suspended
                        && !cancelled
                        && SysUserPaHelper.validate(null, "CARD_WITHDRAW_BILL_REDO",
                                Global.UNKNOWN_ID, vhMessage);
                checkable = progress.equals("CN") && !suspended && !cancelled
                        && SysUserPaHelper.validate(null, "CARD_WITHDRAW_BILL_CHECK",
                                Global.UNKNOWN_ID, vhMessage);
                uncheckable = progress.equals("CK") && !suspended && !cancelled
                        && SysUserPaHelper.validate(null, "CARD_WITHDRAW_BILL_UNCHECK",
                                Global.UNKNOWN_ID, vhMessage);
                suspendable = !suspended && !cancelled && !progress.equals("EX")
                        && SysUserPaHelper.validate(null, "CARD_WITHDRAW_BILL_SUSPEND",
                                Global.UNKNOWN_ID, vhMessage);
                resumable = suspended
                        && !cancelled
                        && SysUserPaHelper.validate(null, "CARD_WITHDRAW_BILL_RESUME",
                                Global.UNKNOWN_ID, vhMessage);
                // Single-row abolish follows the same rule as the multi-row loop: any of PG, CN or
                // CK, suspended or not, while not cancelled.
                abolishable = !cancelled
                        && (progress.equals("PG") || progress.equals("CN") || progress.equals("CK"))
                        && SysUserPaHelper.validate(null, "CARD_WITHDRAW_BILL_ABOLISH",
                                Global.UNKNOWN_ID, vhMessage);
                executable = progress.equals("CK") && !suspended && !cancelled
                        && SysUserPaHelper.validate(null, "CARD_WITHDRAW_BILL_EXECUTE",
                                Global.UNKNOWN_ID, vhMessage);
            }
        }

        // Each action is flipped to the opposite state and then to the wanted one, so setEnabled
        // always sees a real change and fires its property-change event even when the value is the
        // same as before.
        confirmAction.setEnabled(!confirmable);
        confirmAction.setEnabled(confirmable);
        redoAction.setEnabled(!redoable);
        redoAction.setEnabled(redoable);
        checkAction.setEnabled(!checkable);
        checkAction.setEnabled(checkable);
        uncheckAction.setEnabled(!uncheckable);
        uncheckAction.setEnabled(uncheckable);
        suspendAction.setEnabled(!suspendable);
        suspendAction.setEnabled(suspendable);
        resumeAction.setEnabled(!resumable);
        resumeAction.setEnabled(resumable);
        abolishAction.setEnabled(!abolishable);
        abolishAction.setEnabled(abolishable);
        execAction.setEnabled(!executable);
        execAction.setEnabled(executable);
    }

    /**
     * Sets a default document date range on the filter dataset when DEFAULT_DAYS_IN_DOC_FILTER
     * gave a positive number.
     */
    protected void initializeFilter(DataSet filterDataSet) {
        // docFilterDays stays -1 when the parameter is missing or not a number, and then no
        // default date range is set.
        if (docFilterDays > 0) {
            // One Calendar serves both ends: the end date is taken first, then the same instance
            // is moved back for the start date.
            Calendar now = Calendar.getInstance();

            // Either date column may be absent from the filter dataset, and each is set only if
            // hasColumn finds it.
            String toDocDateColumn = "DOC_DATE#TO_DATE";
            if (filterDataSet.hasColumn(toDocDateColumn) != null) {
                filterDataSet.setDate(toDocDateColumn, new Date(now.getTimeInMillis()));
            }

            String fromDocDateColumn = "DOC_DATE#FROM_DATE";
            if (filterDataSet.hasColumn(fromDocDateColumn) != null) {
                // The range includes today. For example, 7 days gives from today minus 6 through
                // today.
                now.add(Calendar.DAY_OF_MONTH, -(docFilterDays - 1));
                // The java.sql.Date is built from the full millisecond time, so the start date
                // keeps the time of day from now.
                filterDataSet.setDate(fromDocDateColumn, new Date(now.getTimeInMillis()));
            }
        }
    }

    /**
     * Runs before printing and registers the print of the current row under its UNIT_ID and
     * CWB_NUM.
     */
    protected void prepareReport() {
        // Holds the server's reason when registration fails, and that reason becomes the
        // RuntimeException message.
        VariantHolder vhMessage = new VariantHolder();
        // Printing is blocked with a RuntimeException carrying the server message when
        // registration fails.
        if (!DocPrintHelper.register("CWB", masterDataSet.getBigDecimal("UNIT_ID"),
                masterDataSet.getString("CWB_NUM"), vhMessage))
            throw new RuntimeException((String) vhMessage.value);
    }

    /**
     * Integer.parseInt throws when the detailIndex property is missing or not numeric, and an
     * index of 0 or beyond the list size fails in get.
     */
    protected Object buildReportDataSource(String reportList) {
        // The report property detailIndex is 1-based, so 1 maps to the first detail dataset.
        return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("CWB", reportList,
                "detailIndex")) - 1);
    }

    /**
     * No master-level checks are added here; hold unit and shop values are resolved by their
     * column change listeners as they are entered.
     */
    protected void validateMaster(ReadWriteRow masterRow, ReadRow lastAddRow) throws Exception {
    }

    /**
     * Checks and normalises one detail row before it is saved: both card numbers required, same
     * length, in order, then QTY and LINE_NUM are filled in.
     */
    protected void validateDetail(DataSet detailDataSet, ReadWriteRow detailRow,
            ReadRow lastAddRow) throws Exception {

        // The trimmed start and end numbers are kept in these locals for the length and order
        // checks and for the range generator.
        String startCardNum;
        String endCardNum;
        // To validate Detail
        if (detailDataSet == this.detailDataSet) {
            // A blank or whitespace-only start number counts as missing and raises
            // ColumnRequiredException against the detail table.
            if ((startCardNum = detailRow.getString("FROM_CARD_NUM").trim()).length() == 0) {
                // The detail tab is brought to the front first, so the column named in the error
                // is on screen.
                if (detailPane.getSelectedComponent() != detailPanel)
                    detailPane.setSelectedComponent(detailPanel);
                throw new ColumnRequiredException(detailRow.getColumn("FROM_CARD_NUM"),
                        detailTable);
            } else {
                // The trimmed value is written back, so stored card numbers never carry
                // surrounding blanks. This happens before the length and order check below.
                detailRow.setString("FROM_CARD_NUM", startCardNum);
            }

            if ((endCardNum = detailRow.getString("TO_CARD_NUM").trim()).length() == 0) {
                if (detailPane.getSelectedComponent() != detailPanel)
                    detailPane.setSelectedComponent(detailPanel);
                throw new ColumnRequiredException(detailRow.getColumn("TO_CARD_NUM"), detailTable);
            } else {
                detailRow.setString("TO_CARD_NUM", endCardNum);
            }

            // A card range is valid only when both numbers have the same length and the start
            // sorts no later than the end. Equal length makes the string comparison agree with
            // numeric order, so "0099" to "0100" passes and "99" to "100" is rejected.
            if (startCardNum.length() != endCardNum.length()
                    || startCardNum.compareTo(endCardNum) > 0) {
                if (detailPane.getSelectedComponent() != detailPanel)
                    detailPane.setSelectedComponent(detailPanel);
                // A mismatched length or a start above the end raises this message, for example
                // 0100 to 0099.
                throw new Exception(bundle.getString("MSG_INVALID_CARD_NUMBER_FORMAT"));
            }

            // The generator is built from the trimmed, already checked endpoints, and its size
            // becomes the row's QTY.
            CodeInRangeGenerator cir = new CodeInRangeGenerator(startCardNum, endCardNum);

            // QTY is always derived from the range and is read-only in the grid. The count comes
            // from cir.size(), so it is never typed in directly.
            detailRow.setBigDecimal("QTY", new BigDecimal(cir.size()));

            // Reset Line Number
            if (detailRow.isNull("LINE_NUM") || detailDataSet.isEditingNewRow()) {
                // MAX_LINE_NUM is a MAX aggregate over the detail rows. This call relies on it
                // being non-null at this point, even for the first detail line.
                detailRow.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal(
                        "MAX_LINE_NUM").add(BigDecimal.ONE));
            }
        }
    }

    // ================================================================================
    // Data Members
    // ================================================================================
    private int docFilterDays = -1;

    // ================================================================================
    // Action class
    // ================================================================================
    private ConfirmAction confirmAction = new ConfirmAction();

    /**
     * Each action field is set before the constructor body runs, so initComponents can hand it to
     * its menu item, but it is still null while the MasterDetailFrame constructor runs.
     */
    private RedoAction redoAction = new RedoAction();

    private CheckAction checkAction = new CheckAction();

    private UncheckAction uncheckAction = new UncheckAction();

    private SuspendAction suspendAction = new SuspendAction();

    private ResumeAction resumeAction = new ResumeAction();

    private AbolishAction abolishAction = new AbolishAction();

    private ExecAction execAction = new ExecAction();

    // ================================================================================
    // Swing Component Variables
    // ================================================================================
    private JLabel cwbNumLabel;

    /**
     * Besides the top panel, prepareData refers to this field when it registers it in
     * masterComponents with its DOC_NUMBER_EDITABLE flag.
     */
    private JdbTextField cwbNumField;

    private JLabel docDateLabel;

    private JdbTextField docDateField;

    private JLabel parValLabel;

    private JdbTextField parValField;

    private JPanel basicInfoPanel;

    private JLabel opTimeLabel;

    private JdbTextField opTimeField;

    private JLabel chkTimeLabel;

    private JdbTextField chkTimeField;

    private JLabel execTimeLabel;

    private JdbTextField execTimeField;

    private JLabel ttlQtyLabel;

    private JdbTextField ttlQtyField;

    private JLabel ttlParValLabel;

    private JdbTextField ttlParValField;

    private JPanel spacerPanel;

    private JPanel remarksPanel;

    private JScrollPane remarksScrollPane;

    private JdbTextArea remarksArea = new JdbTextArea();

    private JPanel northPanel;

    private JPanel footerWestPanel;

    private JdbLabel progressDescLabel;

    /**
     * Shown or hidden in showRowStatus from the current row's SUSPENDED flag.
     */
    private JLabel suspendLabel;

    private JLabel cancelLabel;

    private JPanel footerEastPanel;

    private JLabel oprLabel;

    private JdbLabel oprNumLabel;

    private JdbLabel oprNameLabel;

    private JLabel chkrLabel;

    private JdbLabel chkrNameLabel;

    private JLabel extrLabel;

    private JdbLabel extrNameLabel;

    private JMenuItem confirmMenuItem;

    private JMenuItem suspendMenuItem;

    private JMenuItem uncheckMenuItem;

    private JMenuItem redoMenuItem;

    private JMenuItem checkMenuItem;

    private JMenuItem resumeMenuItem;

    private JMenuItem abolishMenuItem;

    private JMenuItem runMenuItem;

    /**
     * One dataset backs three pick lists, EFFECTIVE, SUSPENDED and CANCELLED, all loaded from the
     * BOOLEAN code table.
     */
    private StorageDataSet effectiveCodeSet;

    /**
     * Backs the PROGRESS pick list and holds the CWB_PROG codes loaded in prepared.
     */
    private StorageDataSet progressCodeSet;

    /**
     * Set by the shop dialog and by the shop lookup, read and then cleared by the shop change
     * listener once SHOP_ID and SHOP_NAME are written.
     */
    private Record shopRecord;

    /**
     * Set by the hold unit dialog or lookup and cleared at the end of each non-empty hold unit
     * validation.
     */
    private Record holdUnitRecord;

    /**
     * Tells the hold unit change listener whether to clear SHOP_NUM; the dialog sets it and the
     * listener resets it to false after use.
     */
    private boolean holdUnitChanged = false;

    private JLabel holdUnitCodeLabel;

    private JPanel holdUnitPanel;

    private JdbButton holdUnitFindButton;

    /**
     * Its displayed text is what the hold unit dialog compares against when deciding whether the
     * unit changed.
     */
    private JdbTextField holdUnitCodeField;

    private JLabel holdUnitNameLabel;

    private JdbTextField holdUnitNameField;

    private JLabel shopNumLabel;

    private JPanel shopNumPanel;

    /**
     * Named as the component in the DataAwareException raised when a typed shop number cannot be
     * resolved.
     */
    private JdbTextField shopNumField;

    private JdbButton shopNumFindButton;

    private JLabel shopNameLabel;

    private JdbTextField shopNameField;

    private JPanel footerSpacerPanel;

    /**
     * Bound to TTL_PAR_VAL_SUM, the aggregate column summing TTL_PAR_VAL over all master rows.
     */
    private JdbLabel ttlParValSumLabel;

    private JLabel footerTtlParValLabel;

    /**
     * Bound to TTL_QTY_SUM, which sums TTL_QTY over all master rows.
     */
    private JdbLabel ttlQtySumLabel;

    private JLabel footerTtlQtyLabel;

}
