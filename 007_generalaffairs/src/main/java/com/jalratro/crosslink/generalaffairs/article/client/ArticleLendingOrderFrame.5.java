package com.jalratro.crosslink.generalaffairs.article.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

public class ArticleLendingOrderFrame extends MasterDetailFrame {
    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private CheckAction checkAction = new CheckAction();
    private UncheckAction uncheckAction = new UncheckAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private AbolishAction abolishAction = new AbolishAction();
    private BxiNewAction bxiNewAction = new BxiNewAction();
    private BxiBatchAction bxiBatchAction = new BxiBatchAction();
    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
    private BxiClearAction bxiClearAction = new BxiClearAction();
    private JdbLabel chkrNameLabel;
    private JdbLabel oprNumLabel;
    private JdbTextField chkTimeField;
    private JLabel chkTimeLabel;
    private JdbTextField opTimeField;
    private JLabel opTimeLabel;
    private JPanel basicInfoPanel;
    private JPanel footerRightPanel;
    private JPanel statusPanel;
    private JdbLabel progressDescLabel;
    private JLabel cancelLabel;
    private JLabel suspendLabel;
    private JMenuItem abolishMenuItem;
    private JMenuItem resumeMenuItem;
    private JMenuItem suspendMenuItem;
    private JMenuItem uncheckMenuItem;
    private JMenuItem checkMenuItem;
    private JMenuItem redoMenuItem;
    private JMenuItem confirmMenuItem;
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private PssInfoPanel pssInfoPanel;
    private JPanel detailInputPanel;
    private JPanel bxiInputPanel;
    private JdbTextArea remarksArea;
    private JScrollPane remarksScrollPane;
    private JPanel remarksPanel;
    private JCheckBox spreadCheckBox;
    private JCheckBox assisInputCheckBox;
    private JCheckBox assisInfoCheckBox;
    private JCheckBox bxiAssisInputCheckBox;
    private JLabel lineCountValueLabel;
    private JLabel lineCountLabel;
    private JPanel bxiSummaryPanel;
    private JPanel bxiTotalPanel;
    private JPanel bxiSouthPanel;
    private JdbTable bxiTable;
    private TableScrollPane bxiTableScrollPane;
    private JButton bxiClearButton;
    private JButton bxiDeleteButton;
    private JButton bxiNewButton;
    private JButton bxiBatchButton;
    private JToolBar bxiToolBar;
    private JPanel bxiPanel;
    private JLabel chkrLabel;
    private JdbLabel oprNameLabel;
    private JLabel oprLabel;
    private JdbLabel valSumLabel;
    private JLabel detailTtlValLabel;
    private JLabel detailTtlQtyLabel;
    private JdbLabel detailQtySumLabel;
    private JdbLabel bxiTtlBoxValue;
    private JLabel bxiTtlBoxLabel;
    private JLabel bxiTtlQtyLabel;
    private JdbLabel bxiTtlQtyValue;
    private JLabel bxiTtlValLabel;
    private JdbLabel bxiTtlValValue;
    private JLabel basicTtlQtyLabel;
    private JLabel basicTtlValLabel;
    private JLabel basicTtlBoxLabel;
    private JLabel ttlDelivQtyLabel;
    private JLabel ttlDelivValLabel;
    private JLabel ttlDelivBoxLabel;
    private JLabel ttlRcvQtyLabel;
    private JLabel ttlRcvValLabel;
    private JLabel ttlRcvBoxLabel;
    private JdbTextField basicTtlQtyField;
    private JdbTextField basicTtlValField;
    private JdbTextField basicTtlBoxField;
    private JdbTextField ttlDelivQtyField;
    private JdbTextField ttlDelivValField;
    private JdbTextField ttlDelivBoxField;
    private JdbTextField ttlRcvQtyField;
    private JdbTextField ttlRcvValField;
    private JdbTextField ttlRcvBoxField;
    private JPanel basicFillerPanel;
    private JPanel controlFillerPanel;
    private JPanel controlInfoPanel;
    private JLabel bxiEnabledLabel;
    private JdbComboBox bxiEnabledCombo;
    private JLabel aldRsnLabel;
    private JdbComboBox aldRsnCombo;
    private JdbLabel footerTtlQtyValue;
    private JLabel footerTtlQtyLabel;
    private JdbLabel footerTtlValValue;
    private JLabel footerTtlValLabel;
    private JPanel footerFillerPanel;
    private JPanel detailSummaryFillerPanel;
    private JdbTextField deptNumField;
    private JdbButton deptNumButton;
    private JPanel deptNumPanel;
    private JLabel deptNumLabel;
    private JdbComboBox aloTypeCombo;
    private JLabel aloTypeLabel;
    private JdbTextField docDateField;
    private JLabel docDateLabel;
    private JdbTextField aloNumField;
    private JLabel aloNumLabel;
    private JLabel deptNameLabel;
    private JdbTextField deptNameField;
    private JLabel delivWarehNumLabel;
    private JPanel delivWarehPanel;
    private JdbTextField delivWarehNumField;
    private JdbButton delivWarehNumButton;
    private JLabel delivWarehNameLabel;
    private JdbTextField delivWarehNameField;
    private JLabel rcvWarehNumLabel;
    private JPanel rcvWarehPanel;
    private JdbTextField rcvWarehNumField;
    private JdbButton rcvWarehNumButton;
    private JLabel rcvWarehNameLabel;
    private JdbTextField rcvWarehNameField;
    private StorageDataSet bxiDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet progressDataSet;
    private StorageDataSet sysCodeDataSet;
    private StorageDataSet aloTypeDataSet;
    private StorageDataSet editionDataSet;
    private StorageDataSet satDataSet;
    private TdDataSet bxiTdDataSet;
    private TdDataSet detailTdDataSet;
    private StorageDataSet aldRsnDataSet;

    /**
     * Shows or hides the box-input helper panel to match the check box. The panel's data is
     * reloaded only when it becomes visible, so a hidden panel is never refreshed.
     */
    private class BxiAssisInputCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            productBxiInputPanel.setVisible(bxiAssisInputCheckBox.isSelected());
            if (productBxiInputPanel.isVisible())
                loadBxiInput();
        }
    }

    // Delegates to the custom edit listener of the detail data set's COLOR_CODE column
    private class BxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
        /**
         * Box rows edit colour codes the same way detail rows do. This only works once the detail
         * data set's COLOR_CODE column has its custom edit listener, which buildComponents adds
         * before any box column is built.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener()
                    .customEdit(dataSet, column);
        }
    }

    /**
     * Builds the three data sets (master, detail, box) and then the form around them. The order
     * matters: each lookup data set must exist before a pick list refers to it. Each data set's
     * columns must be set before it is opened, and a data set must be open before its bound
     * controls show anything.
     */
    private void buildComponents() throws Exception {
        // Data Modules
        aloTypeDataSet = new StorageDataSet();
        // One code table serves the BXI_ENABLED, EFFECTIVE, SUSPENDED and CANCELLED descriptions,
        // so all four look up the same CODE column.
        sysCodeDataSet = new StorageDataSet();
        progressDataSet = new StorageDataSet();
        aldRsnDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();
        satDataSet = new StorageDataSet();

        // masterDataSet

        Column masterColumn1 = new Column();

        // Visibility 0 hides the ID columns from tables. They still carry the keys that the
        // visible code and name columns are resolved from.
        masterColumn1.setModel("ALO.UNIT_ID");
        masterColumn1.setVisible(0);

        Column masterColumn2 = new Column();

        masterColumn2.setModel("SYS_UNIT.UNIT_CODE");
        masterColumn2.setVisible(0);

        Column masterColumn3 = new Column();

        masterColumn3.setModel("SYS_UNIT.UNIT_NAME");
        masterColumn3.setVisible(0);

        Column masterColumn4 = new Column();

        masterColumn4.setModel("ALO.ALO_NUM");

        Column masterColumn5 = new Column();

        masterColumn5.setModel("ALO.DOC_DATE");

        Column masterColumn6 = new Column();

        masterColumn6.setModel("ALO.ALO_TYPE");
        // The change listener sits on the hidden ALO_TYPE code, so it fires whether the type is
        // set directly or picked through the description combo.
        masterColumn6.addColumnChangeListener(new MasterDataSetAloTypeColumnChangeListener());
        masterColumn6.setVisible(0);

        Column masterColumn7 = new Column();

        masterColumn7.setModel("ALO_TYPE.ALO_TYPE_DESC");
        // The user picks a description from aloTypeDataSet, and its ALO_TYPE is copied into the
        // master ALO_TYPE. The final true makes the description resolve only to values in the pick
        // list.
        masterColumn7.setPickList(new PickListDescriptor(aloTypeDataSet,
                                                         new String[] {
                                                         "ALO_TYPE"},
                                                         new String[] {
                                                         "DESCRIPTION"},
                                                         new String[] {
                                                         "ALO_TYPE"},
                                                         "DESCRIPTION", true));

        Column masterColumn8 = new Column();

        masterColumn8.setModel("ALO.DEPT_ID");
        masterColumn8.setVisible(0);

        Column masterColumn9 = new Column();

        masterColumn9.setModel("DEPARTMENT.DEPT_NUM");
        // The department, delivering warehouse and receiving warehouse numbers each have a custom
        // editor for lookup and a change listener, which keep the hidden ID and the shown name
        // consistent.
        masterColumn9.addColumnCustomEditListener(new MasterDataSetDeptNumColumnCustomEditListener());
        masterColumn9.addColumnChangeListener(new MasterDataSetDeptNumColumnChangeListener());

        Column masterColumn10 = new Column();

        masterColumn10.setModel("DEPARTMENT.DEPT_NAME");

        Column masterColumn11 = new Column();

        masterColumn11.setModel("ALO.DELIV_WAREH_ID");
        masterColumn11.setVisible(0);

        Column masterColumn12 = new Column();

        masterColumn12.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
        masterColumn12.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
        masterColumn12.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());

        Column masterColumn13 = new Column();

        masterColumn13.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

        Column masterColumn14 = new Column();

        masterColumn14.setModel("ALO.RCV_WAREH_ID");
        masterColumn14.setVisible(0);

        Column masterColumn15 = new Column();

        masterColumn15.setModel("RCV_WAREH.RCV_WAREH_NUM");
        masterColumn15.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
        masterColumn15.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());

        Column masterColumn16 = new Column();

        masterColumn16.setModel("RCV_WAREH.RCV_WAREH_NAME");

        Column masterColumn17 = new Column();

        masterColumn17.setModel("ALO.ALD_RSN");
        masterColumn17.setVisible(0);

        Column masterColumn18 = new Column();

        masterColumn18.setModel("SYS_CODE_DESC.ALD_RSN_DESC");
        // The reason description is picked from aldRsnDataSet, and the matching CODE is written
        // into ALD_RSN.
        masterColumn18.setPickList(new PickListDescriptor(aldRsnDataSet,
                                                          new String[] {
                                                          "CODE"},
                                                          new String[] {
                                                          "DESCRIPTION"},
                                                          new String[] {
                                                          "ALD_RSN"},
                                                          "DESCRIPTION", true));

        Column masterColumn19 = new Column();

        masterColumn19.setModel("ALO.BXI_ENABLED");
        // The listener sits on the BXI_ENABLED code, not on its description, so any change to the
        // flag reaches it.
        masterColumn19.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
        masterColumn19.setVisible(0);

        Column masterColumn20 = new Column();

        masterColumn20.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
        // The enabled flag description comes from the shared code table: its CODE is written to
        // BXI_ENABLED.
        masterColumn20.setPickList(new PickListDescriptor(sysCodeDataSet,
                new String[] {
                "CODE"},
                new String[] {
                "DESCRIPTION"},
                new String[] {
                "BXI_ENABLED"},
                "DESCRIPTION", true));

        Column masterColumn21 = new Column();

        masterColumn21.setModel("ALO.TTL_QTY");

        Column masterColumn22 = new Column();

        masterColumn22.setModel("ALO.TTL_BOX");

        Column masterColumn23 = new Column();

        masterColumn23.setModel("ALO.TTL_VAL");

        Column masterColumn24 = new Column();

        masterColumn24.setModel("ALO.TTL_DELIV_QTY");

        Column masterColumn25 = new Column();

        masterColumn25.setModel("ALO.TTL_DELIV_BOX");

        Column masterColumn26 = new Column();

        masterColumn26.setModel("ALO.TTL_DELIV_VAL");

        Column masterColumn27 = new Column();

        masterColumn27.setModel("ALO.TTL_RCV_QTY");

        Column masterColumn28 = new Column();

        masterColumn28.setModel("ALO.TTL_RCV_BOX");

        Column masterColumn29 = new Column();

        masterColumn29.setModel("ALO.TTL_RCV_VAL");

        Column masterColumn30 = new Column();

        masterColumn30.setModel("ALO.OPR_ID");
        masterColumn30.setVisible(0);

        Column masterColumn31 = new Column();

        masterColumn31.setModel("OPR.OPR_NUM");

        Column masterColumn32 = new Column();

        masterColumn32.setModel("OPR.OPR_NAME");

        Column masterColumn33 = new Column();

        masterColumn33.setModel("ALO.OP_TIME");

        Column masterColumn34 = new Column();

        masterColumn34.setModel("ALO.CHKR_ID");
        masterColumn34.setVisible(0);

        Column masterColumn35 = new Column();

        masterColumn35.setModel("CHKR.CHKR_NUM");

        Column masterColumn36 = new Column();

        masterColumn36.setModel("CHKR.CHKR_NAME");

        Column masterColumn37 = new Column();

        masterColumn37.setModel("ALO.CHK_TIME");

        Column masterColumn38 = new Column();

        masterColumn38.setModel("ALO.EFFECTIVE");
        masterColumn38.setVisible(0);

        Column masterColumn39 = new Column();

        masterColumn39.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
        masterColumn39.setPickList(new PickListDescriptor(sysCodeDataSet,
                new String[] {
                "CODE"},
                new String[] {
                "DESCRIPTION"},
                new String[] {
                "EFFECTIVE"},
                "DESCRIPTION", true));

        Column masterColumn40 = new Column();

        masterColumn40.setModel("ALO.PROGRESS");
        masterColumn40.setVisible(0);

        Column masterColumn41 = new Column();

        masterColumn41.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        // Progress has its own code table, separate from the shared yes/no style codes.
        masterColumn41.setPickList(new PickListDescriptor(progressDataSet,
                new String[] {
                "CODE"},
                new String[] {
                "DESCRIPTION"},
                new String[] {
                "PROGRESS"},
                "DESCRIPTION", true));

        Column masterColumn42 = new Column();

        masterColumn42.setModel("ALO.SUSPENDED");
        masterColumn42.setVisible(0);

        Column masterColumn43 = new Column();

        masterColumn43.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
        masterColumn43.setPickList(new PickListDescriptor(sysCodeDataSet,
                new String[] {
                "CODE"},
                new String[] {
                "DESCRIPTION"},
                new String[] {
                "SUSPENDED"},
                "DESCRIPTION", true));

        Column masterColumn44 = new Column();

        masterColumn44.setModel("ALO.CANCELLED");
        masterColumn44.setVisible(0);

        Column masterColumn45 = new Column();

        masterColumn45.setModel("SYS_CODE_DESC.CANCELLED_DESC");
        masterColumn45.setPickList(new PickListDescriptor(sysCodeDataSet,
                new String[] {
                "CODE"},
                new String[] {
                "DESCRIPTION"},
                new String[] {
                "CANCELLED"},
                "DESCRIPTION", true));

        Column masterColumn46 = new Column();

        masterColumn46.setModel("ALO.REMARKS");

        Column masterColumn47 = new Column();

        // This reuses the TTL_QTY model but gets a new name, so it does not clash with the stored
        // ALO.TTL_QTY. Calc type 2 makes it an aggregate, and a null group means it sums over
        // every master row. For example, rows with 3 and 5 give 8.
        masterColumn47.setModel("ALO.TTL_QTY");
        masterColumn47.setColumnName("TTL_QTY_SUM");
        masterColumn47.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
        masterColumn47.setCalcType(2);

        Column masterColumn48 = new Column();

        // This is the same pattern for value: TTL_VAL_SUM totals TTL_VAL across all master rows,
        // and the footer label shows it.
        masterColumn48.setModel("ALO.TTL_VAL");
        masterColumn48.setColumnName("TTL_VAL_SUM");
        masterColumn48.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
        masterColumn48.setCalcType(2);
        // The array order sets the column order in the list table.
        masterDataSet.setColumns(new Column[] {
                                 masterColumn1, masterColumn2, masterColumn3,
                                 masterColumn4, masterColumn5, masterColumn6,
                                 masterColumn7, masterColumn8, masterColumn9,
                                 masterColumn10, masterColumn11,
                                 masterColumn12, masterColumn13, masterColumn14,
                                 masterColumn15, masterColumn17,
                                 masterColumn18, masterColumn16, masterColumn19,
                                 masterColumn20, masterColumn21,
                                 masterColumn22, masterColumn23, masterColumn24,
                                 masterColumn25, masterColumn26,
                                 masterColumn27, masterColumn28, masterColumn29,
                                 masterColumn30, masterColumn31,
                                 masterColumn32, masterColumn33, masterColumn34,
                                 masterColumn35, masterColumn36,
                                 masterColumn37, masterColumn38, masterColumn39,
                                 masterColumn40, masterColumn41,
                                 masterColumn42, masterColumn43, masterColumn44,
                                 masterColumn45, masterColumn46,
                                 masterColumn47, masterColumn48});
        // The data set is opened only after all columns are set. Bound controls created later rely
        // on it already being open.
        masterDataSet.open();

        // Data Modules
        colorDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();

        // detailDataSet

        Column detailColumn1 = new Column();

        detailColumn1.setModel("ALO_DTL.PROD_ID");
        detailColumn1.setVisible(0);

        Column detailColumn2 = new Column();

        detailColumn2.setModel("PRODUCT.PROD_CODE");
        // A custom-editable product code routes editing through its edit listener. Upper case
        // makes typed codes match however they were entered.
        detailColumn2.setCustomEditable(true);
        detailColumn2.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
        detailColumn2.setCharacterCase(CharacterCase.upperCase);
        detailColumn2.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());

        Column detailColumn3 = new Column();

        detailColumn3.setModel("PROD_CLS.PROD_CLS_ID");
        detailColumn3.setVisible(0);

        Column detailColumn4 = new Column();

        detailColumn4.setModel("PROD_CLS.PROD_CLS_CODE");
        detailColumn4.setCustomEditable(true);
        // The class code is hidden, but it keeps its editor and listener so that code paths which
        // set it still run the class change handling.
        detailColumn4.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
        detailColumn4.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
        detailColumn4.setVisible(0);

        Column detailColumn5 = new Column();

        detailColumn5.setModel("PROD_CLS.PROD_NAME");
        detailColumn5.setEditable(false);

        Column detailColumn6 = new Column();

        detailColumn6.setModel("PROD_CLS.SPEC_GRP_ID");
        detailColumn6.setVisible(0);

        Column detailColumn7 = new Column();

        detailColumn7.setModel("PROD_CLS.QTY_DIGIT");
        detailColumn7.setVisible(0);

        Column detailColumn8 = new Column();

        detailColumn8.setModel("PRODUCT.COLOR_ID");
        // The change listener sits on COLOR_ID, so it reacts whether the colour is typed as a code
        // or filled in by the pick list.
        detailColumn8.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
        detailColumn8.setVisible(0);

        Column detailColumn9 = new Column();

        detailColumn9.setModel("COLOR.COLOR_CODE");
        detailColumn9.setCustomEditable(true);
        detailColumn9.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
        // The colour code and colour name are both resolved from colorDataSet through COLOR_ID.
        // The name column is read-only, so colour is chosen only by code.
        detailColumn9.setPickList(new PickListDescriptor(colorDataSet,
                new String[] {
                "COLOR_ID"}, new String[] {"COLOR_CODE"}, new String[] {
                "COLOR_ID"}, "COLOR_CODE", true));
        detailColumn9.setVisible(0);

        Column detailColumn10 = new Column();

        detailColumn10.setModel("COLOR.COLOR_NAME");
        detailColumn10.setEditable(false);
        detailColumn10.setPickList(new PickListDescriptor(colorDataSet,
                new String[] {
                "COLOR_ID"}, new String[] {"COLOR_NAME"}, new String[] {
                "COLOR_ID"}, "COLOR_NAME", true));

        Column detailColumn11 = new Column();

        detailColumn11.setModel("PRODUCT.SPEC_ID");
        detailColumn11.setVisible(0);

        Column detailColumn12 = new Column();

        detailColumn12.setModel("SPEC.SPEC_CODE");
        // Spec codes are forced to upper case like product codes.
        detailColumn12.setCharacterCase(CharacterCase.upperCase);
        detailColumn12.setPickList(new PickListDescriptor(specDataSet,
                new String[] {
                "SPEC_ID"}, new String[] {"SPEC_CODE"}, new String[] {
                "SPEC_ID"}, "SPEC_CODE", true));
        detailColumn12.setVisible(0);

        Column detailColumn13 = new Column();

        detailColumn13.setModel("SPEC.SPEC_NUM");
        // Calc type 3 makes SPEC_NUM a lookup column. Its value comes from specDataSet through
        // SPEC_ID and is not stored on the row.
        detailColumn13.setCalcType(3);
        detailColumn13.setPickList(new PickListDescriptor(specDataSet,
                new String[] {
                "SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {
                "SPEC_ID"}, "SPEC_NUM", true));
        detailColumn13.setVisible(0);

        Column detailColumn14 = new Column();

        detailColumn14.setModel("SPEC.SPEC_NAME");
        detailColumn14.setEditable(false);
        detailColumn14.setPickList(new PickListDescriptor(specDataSet,
                new String[] {
                "SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {
                "SPEC_ID"}, "SPEC_NAME", true));

        Column detailColumn15 = new Column();

        detailColumn15.setModel("PRODUCT.EDITION");
        detailColumn15.setVisible(0);

        Column detailColumn16 = new Column();

        detailColumn16.setModel("SYS_CODE_DESC.EDITION_DESC");
        detailColumn16.setEditable(false);
        detailColumn16.setPickList(new PickListDescriptor(editionDataSet,
                new String[] {
                "CODE"},
                new String[] {
                "DESCRIPTION"},
                new String[] {
                "EDITION"},
                "DESCRIPTION", true));

        Column detailColumn17 = new Column();

        detailColumn17.setModel("ALO_DTL.UNIT_PRICE");
        // Unit price, discount rate, final price and quantity each have a change listener. VAL is
        // read-only, so it changes only through these listeners.
        detailColumn17.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());

        Column detailColumn18 = new Column();

        detailColumn18.setModel("ALO_DTL.DISC_RATE");
        detailColumn18.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());

        Column detailColumn19 = new Column();

        detailColumn19.setModel("ALO_DTL.FNL_PRICE");
        detailColumn19.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());

        Column detailColumn20 = new Column();

        detailColumn20.setModel("ALO_DTL.QTY");
        detailColumn20.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());

        Column detailColumn21 = new Column();

        detailColumn21.setModel("ALO_DTL.VAL");
        detailColumn21.setEditable(false);

        Column detailColumn22 = new Column();

        detailColumn22.setModel("ALO_DTL.DELIV_QTY");
        // Delivered and received quantities and values are read-only on this form.
        detailColumn22.setEditable(false);

        Column detailColumn23 = new Column();

        detailColumn23.setModel("ALO_DTL.DELIV_VAL");
        detailColumn23.setEditable(false);

        Column detailColumn24 = new Column();

        detailColumn24.setModel("ALO_DTL.RCV_QTY");
        detailColumn24.setEditable(false);

        Column detailColumn25 = new Column();

        detailColumn25.setModel("ALO_DTL.RCV_VAL");
        detailColumn25.setEditable(false);

        Column detailColumn26 = new Column();

        detailColumn26.setModel("ALO_DTL.REMARKS");

        Column detailColumn27 = new Column();

        // LINE_NUM and ROW_NUM are hidden numbering columns. The two MAX aggregates below track
        // the highest value of each.
        detailColumn27.setModel("ALO_DTL.LINE_NUM");
        detailColumn27.setVisible(0);

        Column detailColumn28 = new Column();

        detailColumn28.setModel("ALO_DTL.ROW_NUM");
        detailColumn28.setVisible(0);

        Column detailColumn29 = new Column();

        detailColumn29.setVisible(0);
        // This column has no model. It aggregates LINE_NUM with MAX over all detail rows.
        // Precision 6 and scale 0 hold whole numbers of up to six digits, so lines 1, 2 and 7 give
        // 7.
        detailColumn29.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        detailColumn29.setCalcType(2);
        detailColumn29.setScale(0);
        detailColumn29.setPrecision(6);
        detailColumn29.setDataType(10);
        detailColumn29.setColumnName("MAX_LINE_NUM");

        Column detailColumn30 = new Column();

        detailColumn30.setVisible(0);
        // The same rule applies to ROW_NUM, exposed as MAX_ROW_NUM.
        detailColumn30.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
        detailColumn30.setCalcType(2);
        detailColumn30.setScale(0);
        detailColumn30.setPrecision(6);
        detailColumn30.setDataType(10);
        detailColumn30.setColumnName("MAX_ROW_NUM");

        Column detailColumn31 = new Column();

        detailColumn31.setModel("ALO_DTL.QTY");
        detailColumn31.setColumnName("QTY_SUM");
        // QTY_SUM and VAL_SUM total the detail rows, and the detail summary labels are bound to
        // them. Rows with QTY 2 and 4 show 6.
        detailColumn31.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
        detailColumn31.setCalcType(2);

        Column detailColumn32 = new Column();

        detailColumn32.setModel("ALO_DTL.VAL");
        detailColumn32.setColumnName("VAL_SUM");
        detailColumn32.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
        detailColumn32.setCalcType(2);
        detailDataSet.setColumns(new Column[] {
                                 detailColumn1, detailColumn2, detailColumn3,
                                 detailColumn4, detailColumn5, detailColumn6,
                                 detailColumn7, detailColumn8, detailColumn9,
                                 detailColumn10, detailColumn11,
                                 detailColumn12, detailColumn13, detailColumn14,
                                 detailColumn15, detailColumn16,
                                 detailColumn17, detailColumn18, detailColumn19,
                                 detailColumn20, detailColumn21,
                                 detailColumn22, detailColumn23, detailColumn24,
                                 detailColumn25, detailColumn26,
                                 detailColumn27, detailColumn28, detailColumn29,
                                 detailColumn30, detailColumn31,
                                 detailColumn32});
        // The data set is opened before the navigation listener is added, so the listener takes
        // part only in navigation after the columns exist.
        detailDataSet.open();
        detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());

        // bxiDataSet
        bxiDataSet = new StorageDataSet();

        Column bxiColumn1 = new Column();

        bxiColumn1.setModel("PRODUCT.PROD_ID");
        bxiColumn1.setVisible(0);

        Column bxiColumn2 = new Column();

        bxiColumn2.setModel("PRODUCT.PROD_CODE");
        // On box rows the product code has only a change listener, with no custom editor, unlike
        // the detail row code.
        bxiColumn2.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());

        Column bxiColumn3 = new Column();

        bxiColumn3.setModel("PROD_CLS.PROD_CLS_ID");
        bxiColumn3.setVisible(0);

        Column bxiColumn4 = new Column();

        bxiColumn4.setModel("PROD_CLS.PROD_CLS_CODE");
        bxiColumn4.setCustomEditable(true);
        bxiColumn4.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
        bxiColumn4.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());

        Column bxiColumn5 = new Column();

        bxiColumn5.setModel("PROD_CLS.PROD_NAME");
        bxiColumn5.setEditable(false);

        Column bxiColumn6 = new Column();

        bxiColumn6.setModel("PROD_CLS.SPEC_GRP_ID");
        bxiColumn6.setVisible(0);

        Column bxiColumn7 = new Column();

        bxiColumn7.setModel("PROD_CLS.QTY_DIGIT");
        bxiColumn7.setVisible(0);

        Column bxiColumn8 = new Column();

        bxiColumn8.setModel("PRODUCT.COLOR_ID");
        bxiColumn8.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
        bxiColumn8.setVisible(0);

        Column bxiColumn9 = new Column();

        bxiColumn9.setModel("COLOR.COLOR_CODE");
        bxiColumn9.setCustomEditable(true);
        bxiColumn9.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
        bxiColumn9.setVisible(0);
        bxiColumn9.setPickList(new PickListDescriptor(colorDataSet,
                new String[] {
                "COLOR_ID"}, new String[] {"COLOR_CODE"}, new String[] {
                "COLOR_ID"}, "COLOR_CODE", true));

        Column bxiColumn10 = new Column();

        bxiColumn10.setModel("COLOR.COLOR_NAME");
        bxiColumn10.setEditable(false);
        bxiColumn10.setPickList(new PickListDescriptor(colorDataSet,
                new String[] {
                "COLOR_ID"}, new String[] {"COLOR_NAME"}, new String[] {
                "COLOR_ID"}, "COLOR_NAME", true));

        Column bxiEditionColumn = new Column();

        bxiEditionColumn.setModel("PRODUCT.EDITION");
        bxiEditionColumn.setVisible(0);

        Column bxiColumn11 = new Column();

        bxiColumn11.setModel("SYS_CODE_DESC.EDITION_DESC");
        bxiColumn11.setEditable(false);
        bxiColumn11.setPickList(new PickListDescriptor(editionDataSet,
                new String[] {
                "CODE"},
                new String[] {
                "DESCRIPTION"},
                new String[] {
                "EDITION"},
                "DESCRIPTION", true));

        Column bxiColumn12 = new Column();

        bxiColumn12.setModel("ALO_DTL.UNIT_PRICE");
        bxiColumn12.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());

        Column bxiColumn13 = new Column();

        bxiColumn13.setModel("ALO_DTL.DISC_RATE");
        bxiColumn13.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());

        Column bxiColumn14 = new Column();

        bxiColumn14.setModel("ALO_DTL.FNL_PRICE");
        bxiColumn14.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());

        Column bxiColumn15 = new Column();

        bxiColumn15.setModel("ALO_BXI.SAT_ID");
        bxiColumn15.setVisible(0);

        Column bxiColumn16 = new Column();

        bxiColumn16.setModel("SAT.SAT_NUM");

        Column bxiColumn17 = new Column();

        bxiColumn17.setModel("SAT.SAT_NAME");
        bxiColumn17.setPickList(new PickListDescriptor(satDataSet,
                new String[] {
                "SAT_ID"}, new String[] {"SAT_NAME"}, new String[] {
                "SAT_ID"}, "SAT_NAME", true));
        bxiColumn17.setEditable(false);
        bxiColumn17.setVisible(0);

        Column bxiColumn18 = new Column();

        bxiColumn18.setModel("ALO_BXI.EGN_STR");
        bxiColumn18.setVisible(0);

        Column bxiColumn19 = new Column();

        bxiColumn19.setModel("ALO_BXI.UNIT_QTY");
        bxiColumn19.setVisible(0);

        Column bxiColumn20 = new Column();

        bxiColumn20.setModel("SPEC.SPEC_ID");
        // This column holds a second SPEC.SPEC_ID, renamed BLK_SPEC_ID so it can sit beside
        // PRODUCT.SPEC_ID on the same row.
        bxiColumn20.setColumnName("BLK_SPEC_ID");
        bxiColumn20.setVisible(0);

        Column bxiColumn21 = new Column();

        bxiColumn21.setModel("SPEC.SPEC_NUM");
        bxiColumn21.setColumnName("BLK_SPEC_NUM");
        bxiColumn21.setCustomEditable(true);
        // The spec number for the block spec is chosen through its own editor.
        bxiColumn21.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
        bxiColumn21.setVisible(0);

        Column bxiColumn22 = new Column();

        bxiColumn22.setModel("SPEC.SPEC_NAME");
        bxiColumn22.setColumnName("BLK_SPEC_NAME");
        bxiColumn22.setEditable(false);
        // The spec name is resolved from specDataSet using BLK_SPEC_ID, not the product's SPEC_ID.
        bxiColumn22.setPickList(new PickListDescriptor(specDataSet,
                new String[] {
                "SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {
                "BLK_SPEC_ID"}, "SPEC_NAME", true));
        bxiColumn22.setVisible(0);

        Column bxiColumn23 = new Column();

        bxiColumn23.setModel("PRODUCT.SPEC_ID");
        bxiColumn23.setVisible(0);

        Column bxiColumn24 = new Column();

        bxiColumn24.setModel("SPEC.SPEC_NUM");
        // The product spec number is resolved from specDataSet through the product's SPEC_ID,
        // independently of the block spec.
        bxiColumn24.setPickList(new PickListDescriptor(specDataSet,
                new String[] {
                "SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {
                "SPEC_ID"}, "SPEC_NUM", true));
        bxiColumn24.setVisible(0);

        Column bxiColumn25 = new Column();

        bxiColumn25.setEditable(false);
        bxiColumn25.setModel("BXI_UNIT.BXI_UNIT_CODE");

        Column bxiColumn26 = new Column();

        bxiColumn26.setEditable(false);
        bxiColumn26.setModel("BXI_UNIT.BXI_UNIT_NAME");

        Column bxiColumn27 = new Column();

        bxiColumn27.setModel("EGN_TBL_DTL.QTY");
        // The per-unit quantity has a change listener. The box quantity and value columns are
        // read-only and derived from it.
        bxiColumn27.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());

        Column bxiColumn28 = new Column();

        bxiColumn28.setModel("ALO_DTL.VAL");
        bxiColumn28.setEditable(false);

        Column bxiColumn29 = new Column();

        bxiColumn29.setModel("ALO_BXI.BOX");

        Column bxiColumn30 = new Column();

        bxiColumn30.setModel("ALO_DTL.QTY");
        // BOX_QTY, BOX_VAL and the delivered and received box quantity and value columns use calc
        // type 1, so they are calculated and never typed. They get their own names so they do not
        // clash with the ALO_DTL models they reuse.
        bxiColumn30.setColumnName("BOX_QTY");
        bxiColumn30.setEditable(false);
        bxiColumn30.setCalcType(1);

        Column bxiColumn31 = new Column();

        bxiColumn31.setModel("ALO_DTL.VAL");
        bxiColumn31.setColumnName("BOX_VAL");
        bxiColumn31.setEditable(false);
        bxiColumn31.setCalcType(1);

        Column bxiColumn32 = new Column();

        bxiColumn32.setModel("ALO_BXI.DELIV_BOX");
        bxiColumn32.setEditable(false);

        Column bxiColumn33 = new Column();

        bxiColumn33.setModel("ALO_DTL.DELIV_QTY");
        bxiColumn33.setColumnName("DELIV_BOX_QTY");
        bxiColumn33.setEditable(false);
        bxiColumn33.setCalcType(1);

        Column bxiColumn34 = new Column();

        bxiColumn34.setModel("ALO_DTL.DELIV_VAL");
        bxiColumn34.setColumnName("DELIV_BOX_VAL");
        bxiColumn34.setEditable(false);
        bxiColumn34.setCalcType(1);

        Column bxiColumn35 = new Column();

        bxiColumn35.setModel("ALO_DTL.DELIV_VAL");
        bxiColumn35.setEditable(false);

        Column bxiColumn36 = new Column();

        bxiColumn36.setModel("ALO_BXI.RCV_BOX");
        bxiColumn36.setEditable(false);

        Column bxiColumn37 = new Column();

        bxiColumn37.setModel("ALO_DTL.RCV_QTY");
        bxiColumn37.setColumnName("RCV_BOX_QTY");
        bxiColumn37.setEditable(false);
        bxiColumn37.setCalcType(1);

        Column bxiColumn38 = new Column();

        bxiColumn38.setModel("ALO_DTL.RCV_VAL");
        bxiColumn38.setColumnName("RCV_BOX_VAL");
        bxiColumn38.setEditable(false);
        bxiColumn38.setCalcType(1);

        Column bxiColumn39 = new Column();

        bxiColumn39.setModel("ALO_DTL.RCV_VAL");
        bxiColumn39.setEditable(false);

        Column bxiColumn40 = new Column();

        bxiColumn40.setModel("ALO_BXI.REMARKS");

        Column bxiColumn41 = new Column();

        bxiColumn41.setModel("ALO_BXI.LINE_NUM");
        bxiColumn41.setVisible(0);

        Column bxiColumn42 = new Column();

        bxiColumn42.setVisible(0);
        // The box rows' highest LINE_NUM gets the same six-digit whole-number shape as the detail
        // maximum.
        bxiColumn42.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        bxiColumn42.setCalcType(2);
        bxiColumn42.setScale(0);
        bxiColumn42.setPrecision(6);
        bxiColumn42.setDataType(10);
        bxiColumn42.setColumnName("MAX_LINE_NUM");

        Column bxiColumn43 = new Column();

        bxiColumn43.setVisible(0);
        bxiColumn43.setModel("ALO_BXI.BOX");
        bxiColumn43.setColumnName("BOX_SUM");
        // BOX_SUM totals BOX over all box rows. Box counts of 2 and 3 give 5.
        bxiColumn43.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
        bxiColumn43.setCalcType(2);

        Column bxiColumn44 = new Column();

        bxiColumn44.setVisible(0);
        bxiColumn44.setModel("ALO_DTL.QTY");
        bxiColumn44.setColumnName("BOX_QTY_SUM");
        // These sums read the calculated BOX_QTY and BOX_VAL columns by name, so those names must
        // stay as set above.
        bxiColumn44.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
        bxiColumn44.setCalcType(2);

        Column bxiColumn45 = new Column();

        bxiColumn45.setVisible(0);
        bxiColumn45.setModel("ALO_DTL.VAL");
        bxiColumn45.setColumnName("BOX_VAL_SUM");
        bxiColumn45.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
        bxiColumn45.setCalcType(2);
        bxiDataSet.setColumns(new Column[] {
                              bxiColumn1, bxiColumn2, bxiColumn3,
                              bxiColumn4, bxiColumn5, bxiColumn6, bxiColumn7,
                              bxiColumn8, bxiColumn9, bxiColumn10,
                              bxiEditionColumn,
                              bxiColumn11, bxiColumn12, bxiColumn13,
                              bxiColumn14, bxiColumn15, bxiColumn16,
                              bxiColumn17, bxiColumn18, bxiColumn19,
                              bxiColumn20, bxiColumn21, bxiColumn22,
                              bxiColumn23, bxiColumn24, bxiColumn25,
                              bxiColumn26, bxiColumn27, bxiColumn28,
                              bxiColumn29, bxiColumn30, bxiColumn31,
                              bxiColumn32, bxiColumn33, bxiColumn34,
                              bxiColumn36, bxiColumn37,
                              bxiColumn38, bxiColumn40,
                              bxiColumn41, bxiColumn42, bxiColumn43,
                              bxiColumn44, bxiColumn45});
        // The data set is opened after its columns are set. bxiTdDataSet wraps it later, and the
        // box table shows it through that wrapper.
        bxiDataSet.open();

        this.setTitle(DataModel.getDefault().getCaption("ALO"));
        GridBagLayout gridbaglayout1 = new GridBagLayout();
        // The 5-pixel entries in these layouts are gutters. Controls sit in the zero-width cells
        // between them, which is why grid positions skip numbers.
        gridbaglayout1.rowHeights = new int[] {
                                    5, 0, 5};
        gridbaglayout1.columnWidths = new int[] {
                                      5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        detailSummaryExtendedPanel.setLayout(gridbaglayout1);
        formFooterPanel.setLayout(new BorderLayout());
        // A resize weight of 0 gives all extra height to the lower side of the split.
        formPane.setResizeWeight(0.000000000000000000000000000000D);
        GridBagLayout gridbaglayout2 = new GridBagLayout();
        gridbaglayout2.columnWidths = new int[] {
                                      5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        gridbaglayout2.rowHeights = new int[] {
                                    0, 5, 0, 5, 0, 5, 0, 5};
        masterPanel.setLayout(gridbaglayout2);
        // Preferred sizes are counted in row heights: about 10 rows for the list and 12 visible
        // rows for the detail table.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 10));
        detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 30, detailTable.getRowHeight() * 12));

        aloNumLabel = new JLabel();
        aloNumLabel.setText(DataModel.getDefault().getLabel("ALO.ALO_NUM"));
        masterPanel.add(aloNumLabel,
                        new GridBagConstraints(1, 0, 1, 1, 0, 0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));

        aloNumField = new JdbTextField();
        aloNumField.setDataSet(masterDataSet);
        aloNumField.setColumnName("ALO_NUM");
        aloNumField.setEditable(false);
        // setColumns only sets a preferred width in characters; the field stays read-only.
        aloNumField.setColumns(8);
        masterPanel.add(aloNumField,
                        new GridBagConstraints(2, 0, 1, 1, 1,
                                               0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

        docDateLabel = new JLabel();
        docDateLabel.setText(DataModel.getDefault().getLabel("ALO.DOC_DATE"));
        masterPanel.add(docDateLabel,
                        new GridBagConstraints(4, 0, 1, 1, 1,
                                               0, GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));

        docDateField = new JdbTextField();
        docDateField.setDataSet(masterDataSet);
        docDateField.setColumnName("DOC_DATE");
        docDateField.setEditable(false);
        docDateField.setColumns(10);
        masterPanel.add(docDateField,
                        new GridBagConstraints(5, 0, 1, 1, 1,
                                               0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

        aloTypeLabel = new JLabel();
        // The active caption colour marks this label among the plain ones.
        aloTypeLabel.setForeground(SystemColor.activeCaption);
        aloTypeLabel.setText(DataModel.getDefault().getLabel("ALO.ALO_TYPE"));
        masterPanel.add(aloTypeLabel,
                        new GridBagConstraints(7, 0, 1, 1, 0, 0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));

        aloTypeCombo = new JdbComboBox();
        aloTypeCombo.setDataSet(masterDataSet);
        aloTypeCombo.setColumnName("ALO_TYPE_DESC");
        // The prototype value sizes the combo to about eight characters, whatever the descriptions
        // are.
        aloTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
                'A', 8));
        masterPanel.add(aloTypeCombo,
                        new GridBagConstraints(8, 0, 1, 1, 1, 0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

        deptNumLabel = new JLabel();
        deptNumLabel.setText(DataModel.getDefault().getLabel("DEPARTMENT.DEPT_NUM"));
        masterPanel.add(deptNumLabel,
                        new GridBagConstraints(1, 2, 1, 1, 0, 0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));

        deptNumPanel = new JPanel();
        deptNumPanel.setLayout(new BorderLayout());
        masterPanel.add(deptNumPanel,
                        new GridBagConstraints(2, 2, 1, 1, 0, 0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

        deptNumField = new JdbTextField();
        deptNumField.setDataSet(masterDataSet);
        deptNumField.setColumnName("DEPT_NUM");
        deptNumPanel.add(deptNumField);

        deptNumButton = new JdbButton();
        deptNumButton.setDataSet(masterDataSet);
        deptNumButton.setColumnName("DEPT_NUM");
        deptNumButton.setMargin(new Insets(0, 0, 0, 0));
        // The find icon is loaded from the class path. The same resource is used by all three
        // lookup buttons.
        deptNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
                                            getResource(
                                                    "com/jalratro/workbench/resources/buttons/find.png")));
        // The number field fills the centre of the panel, and the lookup button sits at its right
        // edge.
        deptNumPanel.add(deptNumButton, BorderLayout.EAST);

        deptNameLabel = new JLabel();
        deptNameLabel.setText(DataModel.getDefault().getLabel("DEPARTMENT.DEPT_NAME"));
        masterPanel.add(deptNameLabel,
                        new GridBagConstraints(4, 2, 1, 1, 0, 0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));

        deptNameField = new JdbTextField();
        deptNameField.setDataSet(masterDataSet);
        deptNameField.setColumnName("DEPT_NAME");
        deptNameField.setEditable(false);
        // The name spans four grid cells, covering the gutter and label columns used by the top
        // row.
        masterPanel.add(deptNameField,
                        new GridBagConstraints(5, 2, 4, 1, 0, 0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

        delivWarehNumLabel = new JLabel();
        delivWarehNumLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
        masterPanel.add(delivWarehNumLabel,
                        new GridBagConstraints(1, 4, 1, 1, 0, 0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));

        delivWarehPanel = new JPanel();
        delivWarehPanel.setLayout(new BorderLayout());
        masterPanel.add(delivWarehPanel,
                        new GridBagConstraints(2, 4, 1, 1, 0, 0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

        delivWarehNumField = new JdbTextField();
        delivWarehNumField.setDataSet(masterDataSet);
        delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
        delivWarehPanel.add(delivWarehNumField);

        delivWarehNumButton = new JdbButton();
        delivWarehNumButton.setDataSet(masterDataSet);
        delivWarehNumButton.setColumnName("DELIV_WAREH_NUM");
        delivWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
        delivWarehNumButton.setIcon(new ImageIcon(this.getClass().
                getClassLoader().
                getResource(
                        "com/jalratro/workbench/resources/buttons/find.png")));
        delivWarehPanel.add(delivWarehNumButton, BorderLayout.EAST);

        delivWarehNameLabel = new JLabel();
        delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
        masterPanel.add(delivWarehNameLabel,
                        new GridBagConstraints(4, 4, 1, 1, 0, 0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));

        delivWarehNameField = new JdbTextField();
        delivWarehNameField.setDataSet(masterDataSet);
        delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
        delivWarehNameField.setEditable(false);
        masterPanel.add(delivWarehNameField,
                        new GridBagConstraints(5, 4, 4, 1, 0, 0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

        rcvWarehNumLabel = new JLabel();
        rcvWarehNumLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
        masterPanel.add(rcvWarehNumLabel,
                        new GridBagConstraints(1, 6, 1, 1, 0, 0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));

        rcvWarehPanel = new JPanel();
        rcvWarehPanel.setLayout(new BorderLayout());
        masterPanel.add(rcvWarehPanel,
                        new GridBagConstraints(2, 6, 1, 1, 0, 0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

        rcvWarehNumField = new JdbTextField();
        rcvWarehNumField.setDataSet(masterDataSet);
        rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
        rcvWarehPanel.add(rcvWarehNumField);

        rcvWarehNumButton = new JdbButton();
        rcvWarehNumButton.setDataSet(masterDataSet);
        rcvWarehNumButton.setColumnName("RCV_WAREH_NUM");
        rcvWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
        rcvWarehNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
                getResource(
                        "com/jalratro/workbench/resources/buttons/find.png")));
        rcvWarehPanel.add(rcvWarehNumButton, BorderLayout.EAST);

        rcvWarehNameLabel = new JLabel();
        rcvWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
        masterPanel.add(rcvWarehNameLabel,
                        new GridBagConstraints(4, 6, 1, 1, 0, 0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));

        rcvWarehNameField = new JdbTextField();
        rcvWarehNameField.setDataSet(masterDataSet);
        rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
        rcvWarehNameField.setEditable(false);
        masterPanel.add(rcvWarehNameField,
                        new GridBagConstraints(5, 6, 4, 1, 0, 0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

        detailTtlQtyLabel = new JLabel();
        detailSummaryExtendedPanel.add(detailTtlQtyLabel,
                                       new GridBagConstraints(1, 1, 1, 1, 0,
                0,
                GridBagConstraints.
                CENTER,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0,
                0));
        detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_QTY"));

        detailQtySumLabel = new JdbLabel();
        detailQtySumLabel.setDataSet(detailDataSet);
        detailQtySumLabel.setColumnName("QTY_SUM");
        detailSummaryExtendedPanel.add(detailQtySumLabel,
                                       new GridBagConstraints(2, 1, 1, 1, 0,
                0,
                GridBagConstraints.
                CENTER,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0,
                0));

        detailTtlValLabel = new JLabel();
        detailSummaryExtendedPanel.add(detailTtlValLabel,
                                       new GridBagConstraints(4, 1, 1, 1, 0,
                0,
                GridBagConstraints.
                CENTER,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0,
                0));
        detailTtlValLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_VAL"));

        valSumLabel = new JdbLabel();
        valSumLabel.setDataSet(detailDataSet);
        valSumLabel.setColumnName("VAL_SUM");
        detailSummaryExtendedPanel.add(valSumLabel,
                                       new GridBagConstraints(5, 1, 1, 1, 0,
                0,
                GridBagConstraints.
                CENTER,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0,
                0));

        bxiPanel = new JPanel();
        bxiPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().
                          getCaption("BXI_INFO"),
                          null,
                          bxiPanel,
                          null);

        // The toolbar title is built from the "toolbar of" caption with the box caption filled in.
        bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
                getCaption(
                        "TOOL_BAR_OF"), new Object[] {
                DataModel.getDefault().getCaption("BXI")}));
        bxiPanel.add(bxiToolBar, BorderLayout.NORTH);

        bxiNewButton = new JButton();
        bxiNewButton.setAction(bxiNewAction);
        // Text is cleared after setAction, because setAction would otherwise show the action's
        // name next to its icon.
        bxiNewButton.setText("");
        bxiToolBar.add(bxiNewButton);

        bxiBatchButton = new JButton();
        bxiBatchButton.setAction(bxiBatchAction);
        bxiBatchButton.setText("");
        bxiToolBar.add(bxiBatchButton);

        bxiDeleteButton = new JButton();
        bxiDeleteButton.setAction(bxiDeleteAction);
        bxiDeleteButton.setText("");
        bxiToolBar.add(bxiDeleteButton);

        bxiClearButton = new JButton();
        bxiClearButton.setAction(bxiClearAction);
        bxiClearButton.setText("");
        bxiToolBar.add(bxiClearButton);
        bxiToolBar.addSeparator();

        bxiAssisInputCheckBox = new JCheckBox();
        // Ticking this box shows and loads the box input panel; unticking it only hides the panel.
        bxiAssisInputCheckBox.addItemListener(new ArticleLendingOrderFrame.BxiAssisInputCheckItemListener());
        bxiAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        bxiToolBar.add(bxiAssisInputCheckBox);

        bxiTableScrollPane = new TableScrollPane();
        bxiPanel.add(bxiTableScrollPane);

        // bxiTable
        bxiTable = new JdbTable();
        bxiTable.setName("bxiTable");

        // detailTdDataSet
        detailTdDataSet = new TdDataSet();
        // These are wrapper data sets: the detail wrapper gets navigation and key validation
        // listeners, and the box wrapper gets change, key, load and store listeners.
        detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
        detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());

        // bxiTdDataSet
        bxiTdDataSet = new TdDataSet();
        bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
        bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
        bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
        bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
        // The box wrapper is fed from bxiDataSet. The table below binds to the wrapper, not to
        // bxiDataSet directly.
        bxiTdDataSet.setDataSet(bxiDataSet);
        bxiTableScrollPane.setViewportView(bxiTable);
        // Sized by row height like the detail table: 30 rows wide by 12 rows tall.
        bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 30, bxiTable.getRowHeight() * 12));

        bxiTable.setDataSet(bxiTdDataSet);

        bxiSouthPanel = new JPanel();
        bxiSouthPanel.setLayout(new BorderLayout());
        bxiPanel.add(bxiSouthPanel, BorderLayout.SOUTH);

        bxiTotalPanel = new JPanel();
        GridBagLayout gridbaglayout3 = new GridBagLayout();
        gridbaglayout3.columnWidths = new int[] {
                                      5, 0, 0, 5, 0, 0, 5};
        gridbaglayout3.rowHeights = new int[] {
                                    5, 0, 5};
        bxiTotalPanel.setLayout(gridbaglayout3);
        bxiSouthPanel.add(bxiTotalPanel, BorderLayout.WEST);

        bxiTtlBoxLabel = new JLabel();
        bxiTotalPanel.add(bxiTtlBoxLabel,
                          new GridBagConstraints(1, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0,
                0));
        bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_BOX"));

        bxiTtlBoxValue = new JdbLabel();
        bxiTtlBoxValue.setDataSet(bxiTdDataSet);
        bxiTotalPanel.add(bxiTtlBoxValue,
                          new GridBagConstraints(2, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0,
                0));
        // Each total starts at "0" so it shows a value before any box rows exist.
        bxiTtlBoxValue.setText("0");

        bxiTtlQtyLabel = new JLabel();
        bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_QTY"));
        bxiTotalPanel.add(bxiTtlQtyLabel,
                          new GridBagConstraints(4, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0,
                0));

        bxiTtlQtyValue = new JdbLabel();
        bxiTtlQtyValue.setDataSet(bxiTdDataSet);
        bxiTotalPanel.add(bxiTtlQtyValue,
                          new GridBagConstraints(5, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0,
                0));
        bxiTtlQtyValue.setText("0");

        bxiTtlValLabel = new JLabel();
        bxiTtlValLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_VAL"));
        bxiTotalPanel.add(bxiTtlValLabel,
                          new GridBagConstraints(7, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0,
                0));

        bxiTtlValValue = new JdbLabel();
        bxiTtlValValue.setDataSet(bxiTdDataSet);
        bxiTotalPanel.add(bxiTtlValValue,
                          new GridBagConstraints(8, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0,
                0));
        bxiTtlValValue.setText("0");

        bxiSummaryPanel = new JPanel();
        GridBagLayout gridbaglayout4 = new GridBagLayout();
        gridbaglayout4.columnWidths = new int[] {
                                      5, 0, 0, 5};
        gridbaglayout4.rowHeights = new int[] {
                                    5, 0, 5};
        bxiSummaryPanel.setLayout(gridbaglayout4);
        bxiSouthPanel.add(bxiSummaryPanel, BorderLayout.EAST);

        lineCountLabel = new JLabel();
        lineCountLabel.setText(DataModel.getDefault().getCaption("LINE_COUNT"));
        bxiSummaryPanel.add(lineCountLabel,
                            new GridBagConstraints(1, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0, 0));

        bxiInputPanel = new JPanel();
        bxiInputPanel.setLayout(new BorderLayout());
        bxiSouthPanel.add(bxiInputPanel, BorderLayout.NORTH);

        productBxiInputPanel = new ProductBxiInputPanel();
        // The input panel starts hidden and is shown only through the box assistance check box.
        productBxiInputPanel.setVisible(false);
        bxiInputPanel.add(productBxiInputPanel, BorderLayout.SOUTH);

        lineCountValueLabel = new JLabel();
        // The line count starts at "0" until rows are counted.
        lineCountValueLabel.setText("0");
        bxiSummaryPanel.add(lineCountValueLabel,
                            new GridBagConstraints(2, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0, 0));

        detailToolBar.addSeparator();

        assisInfoCheckBox = new JCheckBox();
        assisInfoCheckBox.addItemListener(new ArticleLendingOrderFrame.DetailAssisInfoCheckItemListener());
        assisInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
        detailToolBar.add(assisInfoCheckBox);

        assisInputCheckBox = new JCheckBox();
        assisInputCheckBox.addItemListener(new ArticleLendingOrderFrame.DetailAssisInputCheckItemListener());
        assisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        detailToolBar.add(assisInputCheckBox);

        spreadCheckBox = new JCheckBox();
        // This uses an action listener, unlike the two item-listener boxes above, so only user
        // clicks reach it, not programmatic state changes.
        spreadCheckBox.addActionListener(new ArticleLendingOrderFrame.DetailSpreadedCheckActionListener());
        spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        detailToolBar.add(spreadCheckBox);

        basicInfoPanel = new JPanel();
        GridBagLayout gridbaglayout5 = new GridBagLayout();
        gridbaglayout5.columnWidths = new int[] {
                                      5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        gridbaglayout5.rowHeights = new int[] {
                                    5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
        basicInfoPanel.setLayout(gridbaglayout5);
        detailPane.addTab(DataModel.getDefault().getCaption(
                "BASIC_INFO"), null,
                          basicInfoPanel, null);

        aldRsnLabel = new JLabel();
        aldRsnLabel.setText(DataModel.getDefault().getLabel("ALO.ALD_RSN"));
        basicInfoPanel.add(aldRsnLabel,
                           new GridBagConstraints(1, 1, 1, 1, 0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0, 0));

        aldRsnCombo = new JdbComboBox();
        aldRsnCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
                4));
        aldRsnCombo.setDataSet(masterDataSet);
        aldRsnCombo.setColumnName("ALD_RSN_DESC");
        basicInfoPanel.add(aldRsnCombo,
                           new GridBagConstraints(2, 1, 1, 1, 0, 0,
                GridBagConstraints.
                CENTER,
                GridBagConstraints.
                HORIZONTAL,
                new Insets(0, 0, 0, 0), 0,
                0));

        basicTtlQtyLabel = new JLabel();
        basicTtlQtyLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_QTY"));
        basicInfoPanel.add(basicTtlQtyLabel,
                           new GridBagConstraints(1, 3, 1, 1, 0, 0,
                                                  GridBagConstraints.WEST,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0, 0));

        basicTtlQtyField = new JdbTextField();
        basicTtlQtyField.setDataSet(masterDataSet);
        basicTtlQtyField.setColumnName("TTL_QTY");
        basicTtlQtyField.setEditable(false);
        basicTtlQtyField.setColumns(8);
        basicInfoPanel.add(basicTtlQtyField,
                           new GridBagConstraints(2, 3, 1, 1, 1, 0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.
                HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0, 0));

        basicTtlValLabel = new JLabel();
        basicTtlValLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_VAL"));
        basicInfoPanel.add(basicTtlValLabel,
                           new GridBagConstraints(4, 3, 1, 1, 0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0, 0));

        basicTtlValField = new JdbTextField();
        basicTtlValField.setDataSet(masterDataSet);
        basicTtlValField.setColumnName("TTL_VAL");
        basicTtlValField.setEditable(false);
        basicTtlValField.setColumns(8);
        basicInfoPanel.add(basicTtlValField,
                           new GridBagConstraints(5, 3, 1, 1, 1, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.
                HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0, 0));

        basicTtlBoxLabel = new JLabel();
        basicTtlBoxLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_BOX"));
        basicInfoPanel.add(basicTtlBoxLabel,
                           new GridBagConstraints(7, 3, 1, 1, 0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0, 0));

        basicTtlBoxField = new JdbTextField();
        basicTtlBoxField.setDataSet(masterDataSet);
        basicTtlBoxField.setColumnName("TTL_BOX");
        basicTtlBoxField.setEditable(false);
        basicTtlBoxField.setColumns(8);
        basicInfoPanel.add(basicTtlBoxField,
                           new GridBagConstraints(8, 3, 1, 1, 1, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.
                HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0, 0));

        ttlDelivQtyLabel = new JLabel();
        ttlDelivQtyLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_DELIV_QTY"));
        basicInfoPanel.add(ttlDelivQtyLabel,
                           new GridBagConstraints(1, 5, 1, 1, 0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0, 0));

        ttlDelivQtyField = new JdbTextField();
        ttlDelivQtyField.setDataSet(masterDataSet);
        ttlDelivQtyField.setColumnName("TTL_DELIV_QTY");
        ttlDelivQtyField.setEditable(false);
        basicInfoPanel.add(ttlDelivQtyField,
                           new GridBagConstraints(2, 5, 1, 1, 0, 0,
                GridBagConstraints.
                CENTER,
                GridBagConstraints.
                HORIZONTAL,
                new Insets(0, 0, 0, 0), 0,
                0));

        ttlDelivValLabel = new JLabel();
        ttlDelivValLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_DELIV_VAL"));
        basicInfoPanel.add(ttlDelivValLabel,
                           new GridBagConstraints(4, 5, 1, 1, 0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0, 0));

        ttlDelivValField = new JdbTextField();
        ttlDelivValField.setDataSet(masterDataSet);
        ttlDelivValField.setColumnName("TTL_DELIV_VAL");
        ttlDelivValField.setEditable(false);
        basicInfoPanel.add(ttlDelivValField,
                           new GridBagConstraints(5, 5, 1, 1, 0, 0,
                GridBagConstraints.
                CENTER,
                GridBagConstraints.
                HORIZONTAL,
                new Insets(0, 0, 0, 0), 0,
                0));

        ttlDelivBoxLabel = new JLabel();
        ttlDelivBoxLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_DELIV_BOX"));
        basicInfoPanel.add(ttlDelivBoxLabel,
                           new GridBagConstraints(7, 5, 1, 1, 0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0, 0));

        ttlDelivBoxField = new JdbTextField();
        ttlDelivBoxField.setDataSet(masterDataSet);
        ttlDelivBoxField.setColumnName("TTL_DELIV_BOX");
        ttlDelivBoxField.setEditable(false);
        basicInfoPanel.add(ttlDelivBoxField,
                           new GridBagConstraints(8, 5, 1, 1, 0, 0,
                GridBagConstraints.
                CENTER,
                GridBagConstraints.
                HORIZONTAL,
                new Insets(0, 0, 0, 0), 0,
                0));

        ttlRcvQtyLabel = new JLabel();
        ttlRcvQtyLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_RCV_QTY"));
        basicInfoPanel.add(ttlRcvQtyLabel,
                           new GridBagConstraints(1, 7, 1, 1, 0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0, 0));

        ttlRcvQtyField = new JdbTextField();
        ttlRcvQtyField.setDataSet(masterDataSet);
        ttlRcvQtyField.setColumnName("TTL_RCV_QTY");
        ttlRcvQtyField.setEditable(false);
        basicInfoPanel.add(ttlRcvQtyField,
                           new GridBagConstraints(2, 7, 1, 1, 0, 0,
                GridBagConstraints.
                CENTER,
                GridBagConstraints.
                HORIZONTAL,
                new Insets(0, 0, 0, 0), 0,
                0));

        ttlRcvValLabel = new JLabel();
        ttlRcvValLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_RCV_VAL"));
        basicInfoPanel.add(ttlRcvValLabel,
                           new GridBagConstraints(4, 7, 1, 1, 0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0, 0));

        ttlRcvValField = new JdbTextField();
        ttlRcvValField.setDataSet(masterDataSet);
        ttlRcvValField.setColumnName("TTL_RCV_VAL");
        ttlRcvValField.setEditable(false);
        basicInfoPanel.add(ttlRcvValField,
                           new GridBagConstraints(5, 7, 1, 1, 0, 0,
                GridBagConstraints.
                CENTER,
                GridBagConstraints.
                HORIZONTAL,
                new Insets(0, 0, 0, 0), 0,
                0));

        ttlRcvBoxLabel = new JLabel();
        ttlRcvBoxLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_RCV_BOX"));
        basicInfoPanel.add(ttlRcvBoxLabel,
                           new GridBagConstraints(7, 7, 1, 1, 0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0, 0));

        ttlRcvBoxField = new JdbTextField();
        ttlRcvBoxField.setDataSet(masterDataSet);
        ttlRcvBoxField.setColumnName("TTL_RCV_BOX");
        ttlRcvBoxField.setEditable(false);
        basicInfoPanel.add(ttlRcvBoxField,
                           new GridBagConstraints(8, 7, 1, 1, 0, 0,
                GridBagConstraints.
                CENTER,
                GridBagConstraints.
                HORIZONTAL,
                new Insets(0, 0, 0, 0), 0,
                0));

        opTimeLabel = new JLabel();
        opTimeLabel.setText(DataModel.getDefault().getLabel("ALO.OP_TIME"));
        basicInfoPanel.add(opTimeLabel,
                           new GridBagConstraints(1, 9, 1, 1, 0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0, 0));

        opTimeField = new JdbTextField();
        opTimeField.setDataSet(masterDataSet);
        opTimeField.setColumnName("OP_TIME");
        opTimeField.setEditable(false);
        basicInfoPanel.add(opTimeField,
                           new GridBagConstraints(2, 9, 1, 1, 0, 0,
                GridBagConstraints.
                CENTER,
                GridBagConstraints.
                HORIZONTAL,
                new Insets(0, 0, 0, 0), 0,
                0));

        chkTimeLabel = new JLabel();
        chkTimeLabel.setText(DataModel.getDefault().getLabel("ALO.CHK_TIME"));
        basicInfoPanel.add(chkTimeLabel,
                           new GridBagConstraints(4, 9, 1, 1, 0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0, 0));

        chkTimeField = new JdbTextField();
        chkTimeField.setDataSet(masterDataSet);
        chkTimeField.setEditable(false);
        chkTimeField.setColumnName("CHK_TIME");
        basicInfoPanel.add(chkTimeField,
                           new GridBagConstraints(5, 9, 1, 1, 0, 0,
                GridBagConstraints.
                CENTER,
                GridBagConstraints.
                HORIZONTAL,
                new Insets(0, 0, 0, 0), 0,
                0));

        basicFillerPanel = new JPanel();
        // The filler spans all ten columns of the last row with vertical weight 1. It takes up
        // spare height and keeps the fields at the top.
        basicInfoPanel.add(basicFillerPanel,
                           new GridBagConstraints(0, 10, 10, 1, 0, 1,
                GridBagConstraints.
                CENTER,
                GridBagConstraints.
                BOTH,
                new Insets(0, 0, 0, 0), 0,
                0));

        controlInfoPanel = new JPanel();
        GridBagLayout gridbaglayout6 = new GridBagLayout();
        gridbaglayout6.columnWidths = new int[] {
                                      5, 0, 0, 5};
        gridbaglayout6.rowHeights = new int[] {
                                    5, 0, 5};
        controlInfoPanel.setLayout(gridbaglayout6);
        detailPane.addTab(DataModel.getDefault().getCaption(
                "CONTROL_INFO"), null,
                          controlInfoPanel, null);

        bxiEnabledLabel = new JLabel();
        controlInfoPanel.add(bxiEnabledLabel,
                             new GridBagConstraints(1, 1, 1, 1, 0, 0,
                GridBagConstraints.
                CENTER,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0, 0));
        // The enabled label is coloured like the type label.
        bxiEnabledLabel.setForeground(SystemColor.activeCaption);
        bxiEnabledLabel.setText(DataModel.getDefault().getLabel("ALO.BXI_ENABLED"));

        bxiEnabledCombo = new JdbComboBox();
        bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
                'A', 10));
        controlInfoPanel.add(bxiEnabledCombo,
                             new GridBagConstraints(2, 1, 1, 1, 0, 0,
                GridBagConstraints.
                CENTER,
                GridBagConstraints.
                HORIZONTAL,
                new Insets(0, 0, 0, 0), 0,
                0));
        bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.
                                                 stringOfChar('A', 4));
        bxiEnabledCombo.setDataSet(masterDataSet);
        bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");

        controlFillerPanel = new JPanel();
        controlFillerPanel.setLayout(new BorderLayout());
        // With weight 1 in both directions, this filler pushes the combo to the top left of the
        // tab.
        controlInfoPanel.add(controlFillerPanel, new GridBagConstraints(3, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        remarksPanel = new JPanel();
        remarksPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("ALO.REMARKS"), null, remarksPanel, null);

        remarksScrollPane = new JScrollPane();
        remarksPanel.add(remarksScrollPane);

        remarksArea = new JdbTextArea();
        remarksArea.setDataSet(masterDataSet);
        remarksArea.setColumnName("REMARKS");
        remarksScrollPane.setViewportView(remarksArea);

        detailInputPanel = new JPanel();
        detailInputPanel.setLayout(new BorderLayout());
        detailFooterPanel.add(detailInputPanel, BorderLayout.NORTH);

        pssInfoPanel = new PssInfoPanel();
        detailInputPanel.add(pssInfoPanel, BorderLayout.NORTH);
        // The info and input panels are added first and hidden until their check boxes are ticked.
        pssInfoPanel.setVisible(false);

        productInputPanel = new ProductInputPanel();
        detailInputPanel.add(productInputPanel, BorderLayout.SOUTH);
        productInputPanel.setVisible(false);

        confirmMenuItem = new JMenuItem();
        confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
        // The caption is set before setAction, so the action's own name can replace it.
        confirmMenuItem.setAction(confirmAction);
        extOpMenu.add(confirmMenuItem);

        redoMenuItem = new JMenuItem();
        redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
        redoMenuItem.setAction(redoAction);
        extOpMenu.add(redoMenuItem);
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
        // Here setText comes after setAction, so the caption from DataModel is what shows.
        resumeMenuItem.setAction(resumeAction);
        resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
        extOpMenu.add(resumeMenuItem);
        extOpMenu.addSeparator();

        abolishMenuItem = new JMenuItem();
        abolishMenuItem.setAction(abolishAction);
        abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
        extOpMenu.add(abolishMenuItem);

        statusPanel = new JPanel();
        formFooterPanel.add(statusPanel, BorderLayout.WEST);

        progressDescLabel = new JdbLabel();
        statusPanel.add(progressDescLabel);
        progressDescLabel.setDataSet(masterDataSet);
        progressDescLabel.setColumnName("PROGRESS_DESC");

        suspendLabel = new JLabel();
        // The suspend and cancel markers are shown in red beside the progress description.
        suspendLabel.setForeground(SystemColor.RED);
        statusPanel.add(suspendLabel);
        suspendLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

        cancelLabel = new JLabel();
        cancelLabel.setForeground(SystemColor.RED);
        statusPanel.add(cancelLabel);
        cancelLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

        footerRightPanel = new JPanel();
        GridBagLayout gridbaglayout7 = new GridBagLayout();
        gridbaglayout7.rowHeights = new int[] {
                                    5, 0, 5};
        gridbaglayout7.columnWidths = new int[] {
                                      5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
        footerRightPanel.setLayout(gridbaglayout7);
        formFooterPanel.add(footerRightPanel, BorderLayout.EAST);

        oprLabel = new JLabel();
        footerRightPanel.add(oprLabel,
                             new GridBagConstraints(1, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0, 0));
        oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

        oprNumLabel = new JdbLabel();
        oprNumLabel.setDataSet(masterDataSet);
        oprNumLabel.setColumnName("OPR_NUM");
        footerRightPanel.add(oprNumLabel,
                             new GridBagConstraints(2, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0, 0));

        oprNameLabel = new JdbLabel();
        footerRightPanel.add(oprNameLabel,
                             new GridBagConstraints(4, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0, 0));
        oprNameLabel.setDataSet(masterDataSet);
        oprNameLabel.setColumnName("OPR_NAME");

        chkrLabel = new JLabel();
        footerRightPanel.add(chkrLabel,
                             new GridBagConstraints(6, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0, 0));
        chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

        // The checker number label is kept only as a local.
        JdbLabel dbLabel = new JdbLabel();
        dbLabel.setDataSet(masterDataSet);
        dbLabel.setColumnName("CHKR_NUM");
        footerRightPanel.add(dbLabel,
                             new GridBagConstraints(7, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0, 0));

        chkrNameLabel = new JdbLabel();
        footerRightPanel.add(chkrNameLabel,
                             new GridBagConstraints(9, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0, 0));
        chkrNameLabel.setDataSet(masterDataSet);
        chkrNameLabel.setColumnName("CHKR_NAME");

        detailSummaryFillerPanel = new JPanel();
        // This filler, with horizontal weight 1, pushes the detail totals to the left.
        detailSummaryExtendedPanel.add(detailSummaryFillerPanel,
                                       new GridBagConstraints(8, 1, 1, 1, 1,
                0,
                GridBagConstraints.
                CENTER,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0),
                0,
                0));

        GridBagLayout gridbaglayout9 = new GridBagLayout();
        gridbaglayout9.columnWidths = new int[] {
                                      5, 0, 0, 5, 0, 0, 5};
        footerExtendedPanel.setLayout(gridbaglayout9);
        footerTtlQtyLabel = new JLabel();
        footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
        footerExtendedPanel.add(footerTtlQtyLabel,
                                new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.
                CENTER,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0), 0,
                0));

        footerTtlQtyValue = new JdbLabel();
        // Each footer total starts at "0" and is bound to the master sum columns TTL_QTY_SUM and
        // TTL_VAL_SUM.
        footerTtlQtyValue.setText("0");
        footerTtlQtyValue.setDataSet(masterDataSet);
        footerTtlQtyValue.setColumnName("TTL_QTY_SUM");
        footerExtendedPanel.add(footerTtlQtyValue,
                                new GridBagConstraints(2, 0, 1, 1, 0, 0,
                GridBagConstraints.
                CENTER,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0), 0,
                0));

        footerTtlValLabel = new JLabel();
        footerTtlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
        footerExtendedPanel.add(footerTtlValLabel,
                                new GridBagConstraints(4, 0, 1, 1, 0, 0,
                GridBagConstraints.
                CENTER,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0), 0,
                0));

        footerTtlValValue = new JdbLabel();
        footerTtlValValue.setText("0");
        footerTtlValValue.setDataSet(masterDataSet);
        footerTtlValValue.setColumnName("TTL_VAL_SUM");
        footerExtendedPanel.add(footerTtlValValue,
                                new GridBagConstraints(5, 0, 1, 1, 0, 0,
                GridBagConstraints.
                CENTER,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0), 0,
                0));

        footerFillerPanel = new JPanel();
        // The weighted filler keeps the footer totals packed to the left.
        footerExtendedPanel.add(footerFillerPanel,
                                new GridBagConstraints(6, 0, 1, 1, 1, 0,
                GridBagConstraints.
                CENTER,
                GridBagConstraints.
                NONE,
                new Insets(0, 0, 0, 0), 0,
                0));
    }
}
