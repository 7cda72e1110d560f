package com.jalratro.crosslink.logistics.delivering.client;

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
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.text.MessageFormat;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * Order entry frame for the special delivery order. The master rows carry the order header and the
 * detail rows carry the product lines. A separate box dataset feeds the box info tab.
 */
public class SpecialDeliveryOrderFrame extends MasterDetailFrame {
    private JLabel orderNoLabel;
    private JdbTextField docNumberField;
    private JLabel customerLabel;
    private JdbTextField customerField;
    private JLabel multiImplLabel;
    private JdbComboBox modeCombo;
    private JLabel dateLabel;
    private JPanel delivWarehNumPanel;
    private JdbTextField dateField;
    private JdbButton delivWarehNumButton;
    private JLabel delivWarehNameLabel;
    private JdbTextField delivWarehNameField;
    private JLabel bxiEnabledLabel;
    private JdbComboBox bxiEnabledCombo;
    private JLabel carrierLabel;
    private JdbComboBox carrierComboBox;
    private JCheckBox assisInfoCheck;
    private JCheckBox assisInputCheck;
    private JCheckBox autoConfirmCheckBox;
    private JPanel bxiInfoPanel;
    private JToolBar bxiToolBar;
    private JButton bxiNewButton;
    private JButton bxiBatchButton;
    private JButton bxiDeleteButton;
    private JButton bxiClearButton;
    private JCheckBox bxiAssisCheckBox;
    private TableScrollPane detailScrollPane;
    private JdbTable bxiTable;
    private JPanel bxiPanel;
    private JPanel bxiTotalsPanel;
    private JLabel bxiTtlBoxLabel;
    private JdbLabel bxiTtlBoxValLabel;
    private JPanel lineCountPanel;
    private JLabel lineCountLabel;
    private JLabel lineCountValue;
    private JPanel footerInputPanel;
    private PssInfoPanel pssInfoPanel;
    private ProductInputPanel productInputPanel;
    private JPanel bxiInputContainer;
    private ProductBxiInputPanel productBxiInputPanel;
    private JPanel basicInfoPanel;
    private JLabel rcvUnitCodeLabel;
    private JPanel rcvUnitCodePanel;
    private JdbTextField rcvUnitCodeField;
    private JdbButton rcvUnitCodeButton;
    private JLabel colorLabel;
    private JdbTextField colorField;
    private JLabel editionLabel;
    private JPanel editionPanel;
    private JdbTextField editionField;
    private JdbButton rcvWarehNumButton;
    private JLabel egnLabel;
    private JdbTextField egnField;
    private JLabel boxLabel;
    private JdbTextField boxField;
    private JLabel priceLabel;
    private JdbTextField priceField;
    private JLabel discountLabel;
    private JdbTextField discountField;
    private JLabel hyperlinkLabel;
    private JdbTextField relDocNumField;
    private JLabel delivRsnLabel;
    private JdbComboBox currencyComboBox;
    private JLabel currencyLabel;
    private JdbTextField grossField;
    private JLabel grossLabel;
    private JdbTextField masterTtlBoxField;
    private JdbTextField masterTtlValField;
    private JLabel taxLabel;
    private JdbTextField shipDateField;
    private JLabel shipDateLabel;
    private JdbTextField receiverField;
    private JLabel receiverLabel;
    private JdbTextField ttlDelivValField;
    private JLabel opTimeLabel;
    private JdbTextField opTimeField;
    private JLabel chkTimeLabel;
    private JdbTextField chkTimeField;
    private JPanel basicFillerPanel;
    private JPanel addressPanel;
    private JdbTextArea memoArea;
    private JLabel descLabel;
    private JdbLabel descValueLabel;
    private JLabel summaryTtlValLabel;
    private JdbLabel summaryTtlValValue;
    private JLabel bxiTtlQtyLabel;
    private JdbLabel boxQtySumLabel;
    private JLabel boxValLabel;
    private JdbLabel boxValSumLabel;
    private JLabel ownerLabel;
    private JdbTextField ownerField;
    private JLabel addressLabel;
    private JdbTextField contactField;
    private JPanel notePanel;
    private JScrollPane noteScrollPane;
    private JLabel masterTtlValLabel;
    private JMenuItem abolishMenuItem2;
    private JMenuItem confirmMenuItem;
    private JMenuItem checkMenuItem;
    private JMenuItem uncheckMenuItem;
    private JMenuItem closeMenuItem;
    private JMenuItem resumeMenuItem;
    private JMenuItem reuseMenuItem;
    private JMenuItem redoMenuItem;
    private JMenuItem abolishMenuItem;
    private JPanel bottomPanel;
    private JdbLabel progressDescLabel;
    private JLabel suspendedLabel;
    private JLabel cancelledLabel;
    private JPanel conditionPanel;
    private JLabel oprLabel;
    private JdbLabel oprNumLabel;
    private JdbLabel oprNameLabel;
    private JLabel chkrLabel;
    private JdbLabel chkrNumLabel;
    private JdbLabel chkrNameLabel;
    private JPanel footerFillerPanel;
    private JdbLabel footerTtlValValue;
    private JLabel footerTtlValLabel;
    private JdbLabel footerTtlQtyValue;
    private JLabel footerTtlQtyLabel;
    private JPanel attrPanel;
    private PropertyListPanel propertyListPanel;
    private JPanel extraPanel;
    private JLabel ttlTaxLabel;
    private JdbTextField ttlTaxField;
    private JLabel ttlDelivTaxLabel;
    private JdbTextField ttlDelivTaxField;
    private JLabel summaryTtlTaxLabel;
    private JdbLabel summaryTtlTaxValue;
    private StorageDataSet batchDataSet;
    private StorageDataSet progDataSet;
    private StorageDataSet delivReasonDataSet;
    private StorageDataSet docTypeDataSet;
    private StorageDataSet delivModeCodeDataSet;
    private StorageDataSet editionCodeDataSet;
    private StorageDataSet satDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet bxiDataSet;
    private TdDataSet detailTdDataSet;
    private TdDataSet bulkDataSet;
    private StorageDataSet docAttrDataSet;
    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private CheckAction checkAction = new CheckAction();
    private UncheckAction uncheckAction = new UncheckAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private AbolishAction abolishAction = new AbolishAction();
    private CloseAction closeAction = new CloseAction();
    private ReuseAction reuseAction = new ReuseAction();
    private BxiNewAction bxiNewAction = new BxiNewAction();
    private BxiBatchAction bxiBatchAction = new BxiBatchAction();
    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
    private BxiClearAction bxiClearAction = new BxiClearAction();

    /**
     * Builds all datasets first and then the widgets bound to them. Each dataset gets its columns
     * and is opened before any component points at it, so the bindings find their columns.
     */
    private void initComponents() throws Exception {

        // Lookup sources for the pick lists below. They are created empty here, so each pick list
        // shows no description until its source has rows.
        batchDataSet = new StorageDataSet();
        progDataSet = new StorageDataSet();
        delivReasonDataSet = new StorageDataSet();
        docTypeDataSet = new StorageDataSet();
        delivModeCodeDataSet = new StorageDataSet();
        editionCodeDataSet = new StorageDataSet();
        satDataSet = new StorageDataSet();

        //{{INIT_MASTER_DATASET
        Column unitIdColumn = new Column();
        unitIdColumn.setVisible(0);
        unitIdColumn.setModel("SDO.UNIT_ID");
        Column unitCodeColumn = new Column();
        unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
        unitCodeColumn.setVisible(0);
        Column unitNameColumn = new Column();
        unitNameColumn.setVisible(0);
        unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
        Column sdoNumColumn = new Column();
        sdoNumColumn.setModel("SDO.SDO_NUM");
        Column docDateColumn = new Column();
        docDateColumn.setModel("SDO.DOC_DATE");
        Column delivWarehIdColumn = new Column();
        delivWarehIdColumn.setVisible(0);
        delivWarehIdColumn.setModel("SDO.DELIV_WAREH_ID");
        Column delivWarehNumColumn = new Column();
        // Custom editable, so the bound find button can open a chooser for this column. The change
        // listener reacts when the number is typed instead.
        delivWarehNumColumn.setCustomEditable(true);
        delivWarehNumColumn.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
        delivWarehNumColumn.addColumnCustomEditListener(
                new MasterDataSetDelivWarehNumColumnCustomEditListener());
        delivWarehNumColumn.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
        Column delivWarehNameColumn = new Column();
        delivWarehNameColumn.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
        Column rcvUnitIdColumn = new Column();
        rcvUnitIdColumn.setModel("SDO.RCV_UNIT_ID");
        Column rcvUnitCodeColumn = new Column();
        rcvUnitCodeColumn.setCustomEditable(true);
        rcvUnitCodeColumn.addColumnCustomEditListener(
                new MasterDataSetRcvUnitCodeColumnCustomEditListener());
        rcvUnitCodeColumn.addColumnChangeListener(
                new MasterDataSetRcvUnitCodeColumnChangeListener());
        rcvUnitCodeColumn.setModel("RCV_UNIT.RCV_UNIT_CODE");
        Column rcvUnitNameColumn = new Column();
        rcvUnitNameColumn.setModel("RCV_UNIT.RCV_UNIT_NAME");
        Column rcvWarehIdColumn = new Column();
        rcvWarehIdColumn.setVisible(0);
        rcvWarehIdColumn.setModel("SDO.RCV_WAREH_ID");
        Column rcvWarehNumColumn = new Column();
        rcvWarehNumColumn.setCustomEditable(true);
        rcvWarehNumColumn.addColumnCustomEditListener(
                new MasterDataSetRcvWarehNumColumnCustomEditListener());
        rcvWarehNumColumn.addColumnChangeListener(
                new MasterDataSetRcvWarehNumColumnChangeListener());
        rcvWarehNumColumn.setModel("RCV_WAREH.RCV_WAREH_NUM");
        Column rcvWarehNameColumn = new Column();
        rcvWarehNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");
        Column multiImplColumn = new Column();
        multiImplColumn.setVisible(0);
        multiImplColumn.setModel("SDO.MULTI_IMPL");
        // Shows the text for the hidden MULTI_IMPL code by matching it to CODE in batchDataSet.
        // The same source also serves BXI_ENABLED, EFFECTIVE, SUSPENDED and CANCELLED.
        Column multiImplDescColumn = new Column();
        multiImplDescColumn.setPickList(new PickListDescriptor(
                batchDataSet,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"MULTI_IMPL"},
                "DESCRIPTION",
                true));
        multiImplDescColumn.setModel("SYS_CODE_DESC.MULTI_IMPL_DESC");
        Column tasksInDelivColumn = new Column();
        tasksInDelivColumn.setVisible(0);
        tasksInDelivColumn.setModel("SDO.TASKS_IN_DELIV");
        Column delivModeColumn = new Column();
        // The listener sits on the hidden code column, not on its description. A choice in the
        // combo reaches it through the pick list, which writes the code.
        delivModeColumn.addColumnChangeListener(new MasterDataSetDelivModeColumnChangeListener());
        delivModeColumn.setVisible(0);
        delivModeColumn.setModel("SDO.DELIV_MODE");
        Column delivModeDescColumn = new Column();
        delivModeDescColumn.setPickList(new PickListDescriptor(
                delivModeCodeDataSet,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"DELIV_MODE"},
                "DESCRIPTION",
                true));
        delivModeDescColumn.setModel("SYS_CODE_DESC.DELIV_MODE_DESC");
        Column delivRsnColumn = new Column();
        delivRsnColumn.setVisible(0);
        delivRsnColumn.setModel("SDO.DELIV_RSN");
        Column delivRsnDescColumn = new Column();
        delivRsnDescColumn.setPickList(new PickListDescriptor(
                delivReasonDataSet,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"DELIV_RSN"},
                "DESCRIPTION",
                true));
        delivRsnDescColumn.setModel("SYS_CODE_DESC.DELIV_RSN_DESC");
        Column relDocTypeColumn = new Column();
        relDocTypeColumn.setVisible(0);
        relDocTypeColumn.setModel("SDO.REL_DOC_TYPE");
        Column relDocTypeDescColumn = new Column();
        relDocTypeDescColumn.setPickList(new PickListDescriptor(
                docTypeDataSet,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"REL_DOC_TYPE"},
                "DESCRIPTION",
                true));
        relDocTypeDescColumn.setModel("SYS_CODE_DESC.REL_DOC_TYPE_DESC");
        Column relDocUnitIdColumn = new Column();
        relDocUnitIdColumn.setVisible(0);
        relDocUnitIdColumn.setModel("SDO.REL_DOC_UNIT_ID");
        Column relDocUnitCodeColumn = new Column();
        relDocUnitCodeColumn.setModel("REL_DOC_UNIT.REL_DOC_UNIT_CODE");
        Column relDocUnitNameColumn = new Column();
        relDocUnitNameColumn.setModel("REL_DOC_UNIT.REL_DOC_UNIT_NAME");
        Column relDocNumColumn = new Column();
        relDocNumColumn.setModel("SDO.REL_DOC_NUM");
        Column bxiEnabledColumn = new Column();
        bxiEnabledColumn.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
        bxiEnabledColumn.setVisible(0);
        bxiEnabledColumn.setModel("SDO.BXI_ENABLED");
        Column bxiEnabledDescColumn = new Column();
        bxiEnabledDescColumn.setPickList(new PickListDescriptor(
                batchDataSet,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"BXI_ENABLED"},
                "DESCRIPTION",
                true));
        bxiEnabledDescColumn.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
        Column ttlQtyColumn = new Column();
        ttlQtyColumn.setModel("SDO.TTL_QTY");
        Column ttlBoxColumn = new Column();
        ttlBoxColumn.setModel("SDO.TTL_BOX");
        Column ttlValColumn = new Column();
        ttlValColumn.setModel("SDO.TTL_VAL");
        Column ttlTaxColumn = new Column();
        ttlTaxColumn.setModel("SDO.TTL_TAX");
        Column ttlWgtColumn = new Column();
        ttlWgtColumn.setModel("SDO.TTL_WGT");
        Column ttlDelivQtyColumn = new Column();
        ttlDelivQtyColumn.setModel("SDO.TTL_DELIV_QTY");
        Column ttlDelivBoxColumn = new Column();
        ttlDelivBoxColumn.setModel("SDO.TTL_DELIV_BOX");
        Column ttlDelivValColumn = new Column();
        ttlDelivValColumn.setModel("SDO.TTL_DELIV_VAL");
        Column ttlDelivTaxColumn = new Column();
        ttlDelivTaxColumn.setModel("SDO.TTL_DELIV_TAX");
        Column ttlDelivWgtColumn = new Column();
        ttlDelivWgtColumn.setModel("SDO.TTL_DELIV_WGT");
        Column oprIdColumn = new Column();
        oprIdColumn.setVisible(0);
        oprIdColumn.setModel("SDO.OPR_ID");
        Column oprNumColumn = new Column();
        oprNumColumn.setModel("OPR.OPR_NUM");
        Column oprNameColumn = new Column();
        oprNameColumn.setModel("OPR.OPR_NAME");
        Column opTimeColumn = new Column();
        opTimeColumn.setModel("SDO.OP_TIME");
        Column chkrIdColumn = new Column();
        chkrIdColumn.setVisible(0);
        chkrIdColumn.setModel("SDO.CHKR_ID");
        Column chkrNumColumn = new Column();
        chkrNumColumn.setModel("CHKR.CHKR_NUM");
        Column chkrNameColumn = new Column();
        chkrNameColumn.setModel("CHKR.CHKR_NAME");
        Column chkTimeColumn = new Column();
        chkTimeColumn.setModel("SDO.CHK_TIME");
        Column effectiveColumn = new Column();
        effectiveColumn.setVisible(0);
        effectiveColumn.setModel("SDO.EFFECTIVE");
        Column effectiveDescColumn = new Column();
        effectiveDescColumn.setPickList(new PickListDescriptor(
                batchDataSet,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"EFFECTIVE"},
                "DESCRIPTION",
                true));
        effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
        Column progressColumn = new Column();
        progressColumn.setVisible(0);
        progressColumn.setModel("SDO.PROGRESS");
        Column progressDescColumn = new Column();
        progressDescColumn.setPickList(new PickListDescriptor(
                progDataSet,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"PROGRESS"},
                "DESCRIPTION",
                true));
        progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        Column suspendedColumn = new Column();
        suspendedColumn.setVisible(0);
        suspendedColumn.setModel("SDO.SUSPENDED");
        Column suspendedDescColumn = new Column();
        suspendedDescColumn.setPickList(new PickListDescriptor(
                batchDataSet,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"SUSPENDED"},
                "DESCRIPTION",
                true));
        suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
        Column cancelledColumn = new Column();
        cancelledColumn.setVisible(0);
        cancelledColumn.setModel("SDO.CANCELLED");
        Column cancelledDescColumn = new Column();
        cancelledDescColumn.setPickList(new PickListDescriptor(
                batchDataSet,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"CANCELLED"},
                "DESCRIPTION",
                true));
        cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
        Column remarksColumn = new Column();
        remarksColumn.setModel("SDO.REMARKS");
        // Sums TTL_QTY over all master rows for the footer total. Its model matches ttlQtyColumn,
        // so the column name is changed to keep the two apart.
        Column ttlQtySumColumn = new Column();
        ttlQtySumColumn.setModel("SDO.TTL_QTY");
        ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
        ttlQtySumColumn.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
        // Calc type 2 together with setAgg makes this an aggregate column, recomputed by the
        // dataset rather than loaded.
        ttlQtySumColumn.setCalcType(2);
        Column ttlValSumColumn = new Column();
        ttlValSumColumn.setModel("SDO.TTL_VAL");
        ttlValSumColumn.setColumnName("TTL_VAL_SUM");
        ttlValSumColumn.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
        ttlValSumColumn.setCalcType(2);
        // The order of this array is the column order of the dataset. Aggregate columns come after
        // the columns they sum.
        this.masterDataSet.setColumns(new Column[] {unitIdColumn, unitCodeColumn, unitNameColumn,
            sdoNumColumn, docDateColumn, delivWarehIdColumn, delivWarehNumColumn,
            delivWarehNameColumn, rcvUnitIdColumn, rcvUnitCodeColumn, rcvUnitNameColumn,
            rcvWarehIdColumn, rcvWarehNumColumn, rcvWarehNameColumn, multiImplColumn,
            multiImplDescColumn, tasksInDelivColumn, delivModeColumn, delivModeDescColumn,
            delivRsnColumn, delivRsnDescColumn, relDocTypeColumn, relDocTypeDescColumn,
            relDocUnitIdColumn, relDocUnitCodeColumn, relDocUnitNameColumn, relDocNumColumn,
            bxiEnabledColumn, bxiEnabledDescColumn, ttlQtyColumn, ttlBoxColumn, ttlValColumn,
            ttlTaxColumn, ttlWgtColumn, ttlDelivQtyColumn, ttlDelivBoxColumn, ttlDelivValColumn,
            ttlDelivTaxColumn, ttlDelivWgtColumn, oprIdColumn, oprNumColumn, oprNameColumn,
            opTimeColumn, chkrIdColumn, chkrNumColumn, chkrNameColumn, chkTimeColumn,
            effectiveColumn, effectiveDescColumn, progressColumn, progressDescColumn,
            suspendedColumn, suspendedDescColumn, cancelledColumn, cancelledDescColumn, remarksColumn,
            ttlQtySumColumn, ttlValSumColumn});
        this.masterDataSet.open();
        //}}

        StorageDataSet masterDataSet = this.masterDataSet;
        colorDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();

        //{{INIT_DETAIL_DATASET
        Column detailProdIdColumn = new Column();
        detailProdIdColumn.setVisible(0);
        detailProdIdColumn.setModel("SRO_DTL.PROD_ID");
        Column detailProdCodeColumn = new Column();
        detailProdCodeColumn.setCustomEditable(true);
        detailProdCodeColumn.addColumnCustomEditListener(
                new DetailDataSetProdCodeColumnCustomEditListener());
        detailProdCodeColumn.addColumnChangeListener(
                new DetailDataSetProdCodeColumnChangeListener());
        detailProdCodeColumn.setModel("PRODUCT.PROD_CODE");
        Column detailProdClsIdColumn = new Column();
        detailProdClsIdColumn.setVisible(0);
        detailProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
        Column detailProdClsCodeColumn = new Column();
        detailProdClsCodeColumn.setCustomEditable(true);
        detailProdClsCodeColumn.addColumnCustomEditListener(
                new DetailDataSetProdClsCodeColumnCustomEditListener());
        detailProdClsCodeColumn.addColumnChangeListener(
                new DetailDataSetProdClsCodeColumnChangeListener());
        detailProdClsCodeColumn.setVisible(0);
        detailProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
        Column detailProdNameColumn = new Column();
        detailProdNameColumn.setEditable(false);
        detailProdNameColumn.setModel("PROD_CLS.PROD_NAME");
        Column detailSpecGrpIdColumn = new Column();
        detailSpecGrpIdColumn.setVisible(0);
        detailSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
        Column detailQtyDigitColumn = new Column();
        detailQtyDigitColumn.setVisible(0);
        detailQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
        Column detailColorIdColumn = new Column();
        detailColorIdColumn.addColumnChangeListener(
                new DetailDataSetColorIdColumnChangeListener());
        detailColorIdColumn.setVisible(0);
        detailColorIdColumn.setModel("PRODUCT.COLOR_ID");
        Column detailColorCodeColumn = new Column();
        detailColorCodeColumn.setCustomEditable(true);
        // Codes typed here are turned to upper case, so they compare with the codes held in
        // colorDataSet.
        detailColorCodeColumn.setCharacterCase(CharacterCase.upperCase);
        detailColorCodeColumn.addColumnCustomEditListener(
                new DetailDataSetColorCodeColumnCustomEditListener());
        // Calc type 3 together with the pick list lets the dataset fill this code from
        // colorDataSet by the hidden COLOR_ID.
        detailColorCodeColumn.setCalcType(3);
        detailColorCodeColumn.setPickList(new PickListDescriptor(
                colorDataSet,
                new String[] {"COLOR_ID"},
                new String[] {"COLOR_CODE"},
                new String[] {"COLOR_ID"},
                "COLOR_CODE",
                true));
        detailColorCodeColumn.setVisible(0);
        detailColorCodeColumn.setModel("COLOR.COLOR_CODE");
        Column detailColorNameColumn = new Column();
        // The color name follows COLOR_ID through the same source and is read only. It changes
        // only when the id changes.
        detailColorNameColumn.setPickList(new PickListDescriptor(
                colorDataSet,
                new String[] {"COLOR_ID"},
                new String[] {"COLOR_NAME"},
                new String[] {"COLOR_ID"},
                "COLOR_NAME",
                true));
        detailColorNameColumn.setModel("COLOR.COLOR_NAME");
        detailColorNameColumn.setEditable(false);
        // Scale 0 keeps the spec id an integer value.
        Column detailSpecIdColumn = new Column();
        detailSpecIdColumn.setScale(0);
        detailSpecIdColumn.setVisible(0);
        detailSpecIdColumn.setModel("PRODUCT.SPEC_ID");
        Column detailSpecCodeColumn = new Column();
        detailSpecCodeColumn.setPickList(new PickListDescriptor(
                specDataSet,
                new String[] {"SPEC_ID"},
                new String[] {"SPEC_CODE"},
                new String[] {"SPEC_ID"},
                "SPEC_CODE",
                true));
        detailSpecCodeColumn.setVisible(0);
        detailSpecCodeColumn.setModel("SPEC.SPEC_CODE");
        Column detailSpecNumColumn = new Column();
        detailSpecNumColumn.setPickList(new PickListDescriptor(
                specDataSet,
                new String[] {"SPEC_ID"},
                new String[] {"SPEC_NUM"},
                new String[] {"SPEC_ID"},
                "SPEC_NUM",
                true));
        detailSpecNumColumn.setWidth(6);
        detailSpecNumColumn.setVisible(0);
        detailSpecNumColumn.setModel("SPEC.SPEC_NUM");
        Column detailSpecNameColumn = new Column();
        detailSpecNameColumn.setPickList(new PickListDescriptor(
                specDataSet,
                new String[] {"SPEC_ID"},
                new String[] {"SPEC_NAME"},
                new String[] {"SPEC_ID"},
                "SPEC_NAME",
                true));
        detailSpecNameColumn.setModel("SPEC.SPEC_NAME");
        detailSpecNameColumn.setEditable(false);
        Column detailEditionColumn = new Column();
        detailEditionColumn.setModel("PRODUCT.EDITION");
        detailEditionColumn.setCustomEditable(true);
        detailEditionColumn.addColumnCustomEditListener(
                new DetailDataSetEditionColumnCustomEditListener());
        detailEditionColumn.setVisible(0);
        Column detailEditionDescColumn = new Column();
        detailEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        detailEditionDescColumn.setEditable(false);
        detailEditionDescColumn.setPickList(new PickListDescriptor(
                editionCodeDataSet,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"EDITION"},
                "DESCRIPTION",
                true));
        Column detailLineNumColumn = new Column();
        detailLineNumColumn.setVisible(0);
        detailLineNumColumn.setModel("SDO_DTL.LINE_NUM");
        Column detailRowNumColumn = new Column();
        detailRowNumColumn.setVisible(0);
        detailRowNumColumn.setModel("SDO_DTL.ROW_NUM");
        Column detailUnitPriceColumn = new Column();
        detailUnitPriceColumn.addColumnChangeListener(
                new DetailDataSetUnitPriceColumnChangeListener());
        detailUnitPriceColumn.setModel("SDO_DTL.UNIT_PRICE");
        Column detailDiscRateColumn = new Column();
        detailDiscRateColumn.addColumnChangeListener(
                new DetailDataSetDiscRateColumnChangeListener());
        detailDiscRateColumn.setModel("SDO_DTL.DISC_RATE");
        // Unit price, discount rate, final price, tax rate and quantity each have a change
        // listener. An edit to any one of them can therefore trigger work on the others on the
        // same row.
        Column detailFnlPriceColumn = new Column();
        detailFnlPriceColumn.addColumnChangeListener(
                new DetailDataSetFnlPriceColumnChangeListener());
        detailFnlPriceColumn.setModel("SDO_DTL.FNL_PRICE");
        Column detailTaxRateColumn = new Column();
        detailTaxRateColumn.addColumnChangeListener(new DetailDataSetTaxRateColumnChangeListener());
        detailTaxRateColumn.setModel("SDO_DTL.TAX_RATE");
        Column detailQtyColumn = new Column();
        detailQtyColumn.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
        detailQtyColumn.setModel("SDO_DTL.QTY");
        // Value and tax are not editable here. They can only be set from code, not typed.
        Column detailValColumn = new Column();
        detailValColumn.setEditable(false);
        detailValColumn.setModel("SDO_DTL.VAL");
        Column detailTaxColumn = new Column();
        detailTaxColumn.setEditable(false);
        detailTaxColumn.addColumnChangeListener(new DetailDataSetTaxColumnChangeListener());
        detailTaxColumn.setModel("SDO_DTL.TAX");
        Column detailDelivQtyColumn = new Column();
        detailDelivQtyColumn.setEditable(false);
        detailDelivQtyColumn.setModel("SDO_DTL.DELIV_QTY");
        Column detailDelivValColumn = new Column();
        detailDelivValColumn.setEditable(false);
        detailDelivValColumn.setModel("SDO_DTL.DELIV_VAL");
        Column detailDelivTaxColumn = new Column();
        detailDelivTaxColumn.setEditable(false);
        detailDelivTaxColumn.setModel("SDO_DTL.DELIV_TAX");
        Column detailRemarksColumn = new Column();
        detailRemarksColumn.setModel("SDO_DTL.REMARKS");
        // Tracks the highest LINE_NUM over all detail rows. It is hidden and has its own name
        // because no model field backs it.
        Column detailMaxLineNumColumn = new Column();
        detailMaxLineNumColumn.setVisible(0);
        detailMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        detailMaxLineNumColumn.setCalcType(2);
        detailMaxLineNumColumn.setScale(0);
        detailMaxLineNumColumn.setPrecision(6);
        detailMaxLineNumColumn.setDataType(10);
        detailMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
        // Same as MAX_LINE_NUM but for ROW_NUM.
        Column detailMaxRowNumColumn = new Column();
        detailMaxRowNumColumn.setVisible(0);
        detailMaxRowNumColumn.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
        detailMaxRowNumColumn.setCalcType(2);
        detailMaxRowNumColumn.setScale(0);
        detailMaxRowNumColumn.setPrecision(6);
        detailMaxRowNumColumn.setDataType(10);
        detailMaxRowNumColumn.setColumnName("MAX_ROW_NUM");
        // Sum of line tax, shown as the tax total in the summary panel.
        Column detailTaxSumColumn = new Column();
        detailTaxSumColumn.setModel("SDO_DTL.TAX");
        detailTaxSumColumn.setColumnName("TAX_SUM");
        detailTaxSumColumn.setAgg(new AggDescriptor(null, "TAX", new SumAggOperator()));
        detailTaxSumColumn.setCalcType(2);
        detailDataSet.setColumns(new Column[] {detailProdIdColumn, detailProdCodeColumn,
            detailProdClsIdColumn, detailProdClsCodeColumn, detailProdNameColumn, detailSpecGrpIdColumn,
            detailQtyDigitColumn, detailColorIdColumn, detailColorCodeColumn, detailColorNameColumn,
            detailSpecIdColumn, detailSpecCodeColumn, detailSpecNumColumn, detailSpecNameColumn,
            detailEditionColumn, detailEditionDescColumn, detailLineNumColumn, detailRowNumColumn,
            detailUnitPriceColumn, detailDiscRateColumn, detailFnlPriceColumn, detailTaxRateColumn,
            detailQtyColumn, detailValColumn, detailTaxColumn, detailDelivQtyColumn,
            detailDelivValColumn, detailDelivTaxColumn, detailRemarksColumn, detailMaxLineNumColumn,
            detailMaxRowNumColumn, detailTaxSumColumn});
        detailDataSet.open();
        // The navigation listener is added after open, so opening the dataset does not fire it.
        detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
        //}}

        bxiDataSet = new StorageDataSet();

        //{{INIT_SECOND_DETAIL_DATASET
        Column bxiProdIdColumn = new Column();
        bxiProdIdColumn.setVisible(0);
        bxiProdIdColumn.setModel("SDO_DTL.PROD_ID");
        Column bxiProdCodeColumn = new Column();
        bxiProdCodeColumn.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
        bxiProdCodeColumn.setCustomEditable(true);
        bxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");
        Column bxiProdClsIdColumn = new Column();
        bxiProdClsIdColumn.setVisible(0);
        bxiProdClsIdColumn.setModel("SDO_BXI.PROD_CLS_ID");
        Column bxiProdClsCodeColumn = new Column();
        bxiProdClsCodeColumn.setCustomEditable(true);
        bxiProdClsCodeColumn.addColumnChangeListener(
                new BxiDataSetProdClsCodeColumnChangeListener());
        bxiProdClsCodeColumn.addColumnCustomEditListener(
                new BxiDataSetProdClsCodeColumnCustomEditListener());
        bxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
        Column bxiProdNameColumn = new Column();
        bxiProdNameColumn.setEditable(false);
        bxiProdNameColumn.setModel("PROD_CLS.PROD_NAME");
        Column bxiSpecGrpIdColumn = new Column();
        bxiSpecGrpIdColumn.setVisible(0);
        bxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
        Column bxiQtyDigitColumn = new Column();
        bxiQtyDigitColumn.setVisible(0);
        bxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
        Column bxiColorIdColumn = new Column();
        bxiColorIdColumn.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
        bxiColorIdColumn.setModel("SDO_BXI.COLOR_ID");
        bxiColorIdColumn.setVisible(0);
        Column bxiColorCodeColumn = new Column();
        bxiColorCodeColumn.setCustomEditable(true);
        bxiColorCodeColumn.addColumnCustomEditListener(
                new BxiDataSetColorCodeColumnCustomEditListener());
        bxiColorCodeColumn.setPickList(new PickListDescriptor(
                colorDataSet,
                new String[] {"COLOR_ID"},
                new String[] {"COLOR_CODE"},
                new String[] {"COLOR_ID"},
                "COLOR_CODE",
                true));
        bxiColorCodeColumn.setModel("COLOR.COLOR_CODE");
        Column bxiColorNameColumn = new Column();
        bxiColorNameColumn.setPickList(new PickListDescriptor(
                colorDataSet,
                new String[] {"COLOR_ID"},
                new String[] {"COLOR_NAME"},
                new String[] {"COLOR_ID"},
                "COLOR_NAME",
                true));
        bxiColorNameColumn.setModel("COLOR.COLOR_NAME");
        bxiColorNameColumn.setEditable(false);
        Column bxiEditionColumn = new Column();
        bxiEditionColumn.setModel("PRODUCT.EDITION");
        bxiEditionColumn.setCustomEditable(true);
        bxiEditionColumn.addColumnCustomEditListener(
                new BxiDataSetEditionColumnCustomEditListener());
        bxiEditionColumn.setVisible(0);
        Column bxiEditionDescColumn = new Column();
        bxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        bxiEditionDescColumn.setEditable(false);
        bxiEditionDescColumn.setPickList(new PickListDescriptor(
                editionCodeDataSet,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"EDITION"},
                "DESCRIPTION",
                true));
        Column bxiEgnStrColumn = new Column();
        bxiEgnStrColumn.setVisible(0);
        bxiEgnStrColumn.setModel("SDO_BXI.EGN_STR");
        Column bxiLineNumColumn = new Column();
        bxiLineNumColumn.setVisible(0);
        bxiLineNumColumn.setModel("SDO_BXI.LINE_NUM");
        Column bxiSatIdColumn = new Column();
        bxiSatIdColumn.setVisible(0);
        bxiSatIdColumn.setModel("SDO_BXI.SAT_ID");
        Column bxiSatNumColumn = new Column();
        bxiSatNumColumn.setModel("SAT.SAT_NUM");
        Column bxiSatNameColumn = new Column();
        bxiSatNameColumn.setModel("SAT.SAT_NAME");
        bxiSatNameColumn.setPickList(new PickListDescriptor(
                satDataSet,
                new String[] {"SAT_ID"},
                new String[] {"SAT_NAME"},
                new String[] {"SAT_ID"},
                "SAT_NAME",
                true));
        bxiSatNameColumn.setEditable(false);
        bxiSatNameColumn.setVisible(0);
        // Bulk spec columns are renamed with a BLK_ prefix because their models match spec columns
        // that are also in this dataset. Without the prefix the names would clash.
        Column bxiBlkSpecIdColumn = new Column();
        bxiBlkSpecIdColumn.setModel("SPEC.SPEC_ID");
        bxiBlkSpecIdColumn.setColumnName("BLK_SPEC_ID");
        bxiBlkSpecIdColumn.setVisible(0);
        Column bxiBlkSpecNumColumn = new Column();
        bxiBlkSpecNumColumn.setModel("SPEC.SPEC_NUM");
        bxiBlkSpecNumColumn.setColumnName("BLK_SPEC_NUM");
        bxiBlkSpecNumColumn.setCustomEditable(true);
        bxiBlkSpecNumColumn.addColumnCustomEditListener(
                new BxiDataSetBlkSpecNumColumnCustomEditListener());
        bxiBlkSpecNumColumn.setVisible(0);
        Column bxiBlkSpecNameColumn = new Column();
        bxiBlkSpecNameColumn.setModel("SPEC.SPEC_NAME");
        bxiBlkSpecNameColumn.setColumnName("BLK_SPEC_NAME");
        bxiBlkSpecNameColumn.setEditable(false);
        // Looks up by BLK_SPEC_ID, not SPEC_ID, so the bulk spec name follows the bulk spec id.
        bxiBlkSpecNameColumn.setPickList(new PickListDescriptor(
                specDataSet,
                new String[] {"SPEC_ID"},
                new String[] {"SPEC_NAME"},
                new String[] {"BLK_SPEC_ID"},
                "SPEC_NAME",
                true));
        bxiBlkSpecNameColumn.setVisible(0);
        Column bxiUnitCodeColumn = new Column();
        bxiUnitCodeColumn.setEditable(false);
        bxiUnitCodeColumn.setModel("BXI_UNIT.BXI_UNIT_CODE");
        Column bxiUnitNameColumn = new Column();
        bxiUnitNameColumn.setEditable(false);
        bxiUnitNameColumn.setModel("BXI_UNIT.BXI_UNIT_NAME");
        Column bxiUnitQtyColumn = new Column();
        bxiUnitQtyColumn.setVisible(0);
        bxiUnitQtyColumn.setModel("SDO_BXI.UNIT_QTY");
        Column bxiBoxColumn = new Column();
        bxiBoxColumn.setModel("SDO_BXI.BOX");
        // Calc type 1 marks a calculated column. BOX_QTY and BOX_VAL are filled per row by code,
        // not loaded, and cannot be edited.
        Column bxiBoxQtyColumn = new Column();
        bxiBoxQtyColumn.setModel("SDO_DTL.QTY");
        bxiBoxQtyColumn.setColumnName("BOX_QTY");
        bxiBoxQtyColumn.setEditable(false);
        bxiBoxQtyColumn.setCalcType(1);
        Column bxiBoxValColumn = new Column();
        bxiBoxValColumn.setModel("SDO_DTL.VAL");
        bxiBoxValColumn.setColumnName("BOX_VAL");
        bxiBoxValColumn.setEditable(false);
        bxiBoxValColumn.setCalcType(1);
        Column bxiSpecIdColumn = new Column();
        bxiSpecIdColumn.setVisible(0);
        bxiSpecIdColumn.setModel("PRODUCT.SPEC_ID");
        Column bxiSpecNumColumn = new Column();
        bxiSpecNumColumn.setPickList(new PickListDescriptor(
                specDataSet,
                new String[] {"SPEC_ID"},
                new String[] {"SPEC_NUM"},
                new String[] {"SPEC_ID"},
                "SPEC_NUM",
                true));
        bxiSpecNumColumn.setVisible(0);
        bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");
        Column bxiUnitPriceColumn = new Column();
        bxiUnitPriceColumn.addColumnChangeListener(
                new BxiDataSetUnitPriceColumnChangeListener());
        bxiUnitPriceColumn.setModel("SDO_DTL.UNIT_PRICE");
        Column bxiDiscRateColumn = new Column();
        bxiDiscRateColumn.setModel("SDO_DTL.DISC_RATE");
        Column bxiFnlPriceColumn = new Column();
        bxiFnlPriceColumn.setModel("SDO_DTL.FNL_PRICE");
        Column bxiTaxRateColumn = new Column();
        bxiTaxRateColumn.addColumnChangeListener(new BxiDataSetTaxRateColumnChangeListener());
        bxiTaxRateColumn.setModel("SDO_DTL.TAX_RATE");
        Column bxiQtyColumn = new Column();
        bxiQtyColumn.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
        bxiQtyColumn.setModel("EGN_TBL_DTL.QTY");
        Column bxiValColumn = new Column();
        bxiValColumn.setEditable(false);
        bxiValColumn.setModel("SDO_DTL.VAL");
        Column bxiTaxColumn = new Column();
        bxiTaxColumn.setEditable(false);
        bxiTaxColumn.setModel("SDO_DTL.TAX");
        bxiTaxColumn.setVisible(0);
        Column bxiDelivBoxColumn = new Column();
        bxiDelivBoxColumn.setEditable(false);
        bxiDelivBoxColumn.setModel("SDO_BXI.DELIV_BOX");
        Column bxiDelivBoxQtyColumn = new Column();
        bxiDelivBoxQtyColumn.setModel("SDO_DTL.DELIV_QTY");
        bxiDelivBoxQtyColumn.setColumnName("DELIV_BOX_QTY");
        bxiDelivBoxQtyColumn.setEditable(false);
        bxiDelivBoxQtyColumn.setCalcType(1);
        Column bxiDelivBoxValColumn = new Column();
        bxiDelivBoxValColumn.setModel("SDO_DTL.DELIV_VAL");
        bxiDelivBoxValColumn.setColumnName("DELIV_BOX_VAL");
        bxiDelivBoxValColumn.setEditable(false);
        bxiDelivBoxValColumn.setCalcType(1);
        Column bxiRemarksColumn = new Column();
        bxiRemarksColumn.setModel("SDO_BXI.REMARKS");
        Column bxiMaxLineNumColumn = new Column();
        bxiMaxLineNumColumn.setVisible(0);
        bxiMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        bxiMaxLineNumColumn.setCalcType(2);
        bxiMaxLineNumColumn.setScale(0);
        bxiMaxLineNumColumn.setPrecision(6);
        bxiMaxLineNumColumn.setDataType(10);
        bxiMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
        // Aggregates over BOX, BOX_QTY and BOX_VAL give the box tab totals. They sum the
        // calculated columns by their new names.
        Column bxiBoxSumColumn = new Column();
        bxiBoxSumColumn.setVisible(0);
        bxiBoxSumColumn.setModel("SDO_BXI.BOX");
        bxiBoxSumColumn.setColumnName("BOX_SUM");
        bxiBoxSumColumn.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
        bxiBoxSumColumn.setCalcType(2);
        Column bxiBoxQtySumColumn = new Column();
        bxiBoxQtySumColumn.setVisible(0);
        bxiBoxQtySumColumn.setModel("SDO_DTL.QTY");
        bxiBoxQtySumColumn.setColumnName("BOX_QTY_SUM");
        bxiBoxQtySumColumn.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
        bxiBoxQtySumColumn.setCalcType(2);
        Column bxiBoxValSumColumn = new Column();
        bxiBoxValSumColumn.setVisible(0);
        bxiBoxValSumColumn.setModel("SDO_DTL.VAL");
        bxiBoxValSumColumn.setColumnName("BOX_VAL_SUM");
        bxiBoxValSumColumn.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
        bxiBoxValSumColumn.setCalcType(2);
        bxiDataSet.setColumns(new Column[] {bxiProdIdColumn, bxiProdCodeColumn, bxiProdClsIdColumn,
            bxiProdClsCodeColumn, bxiProdNameColumn, bxiSpecGrpIdColumn, bxiQtyDigitColumn,
            bxiColorIdColumn, bxiColorCodeColumn, bxiColorNameColumn, bxiEditionColumn,
            bxiEditionDescColumn, bxiUnitPriceColumn, bxiDiscRateColumn, bxiFnlPriceColumn,
            bxiTaxRateColumn, bxiLineNumColumn, bxiSatIdColumn, bxiSatNumColumn, bxiSatNameColumn,
            bxiUnitQtyColumn, bxiEgnStrColumn, bxiBlkSpecIdColumn, bxiBlkSpecNumColumn,
            bxiBlkSpecNameColumn, bxiUnitCodeColumn, bxiUnitNameColumn, bxiSpecIdColumn,
            bxiSpecNumColumn, bxiQtyColumn, bxiValColumn, bxiBoxColumn, bxiBoxQtyColumn,
            bxiBoxValColumn, bxiTaxColumn, bxiDelivBoxColumn, bxiDelivBoxQtyColumn,
            bxiDelivBoxValColumn, bxiRemarksColumn, bxiMaxLineNumColumn, bxiBoxSumColumn,
            bxiBoxQtySumColumn, bxiBoxValSumColumn});
        bxiDataSet.open();
        // Document attributes, with the type and the value for each row. The load listener is
        // added before open, so it sees every load.
        docAttrDataSet = new StorageDataSet();
        docAttrDataSet.addLoadListener(new DocAttrDataSetLoadListener());

        Column attrTypeColumn = new Column();
        attrTypeColumn.setModel("DOC_ATTR.ATTR_TYPE");
        Column attrValColumn = new Column();
        attrValColumn.setModel("DOC_ATTR.ATTR_VAL");
        docAttrDataSet.setColumns(new Column[] {attrTypeColumn, attrValColumn});
        docAttrDataSet.open();
        //}}

        setTitle(DataModel.getDefault().getCaption("SDO"));

        // Sizes follow the row height, so the panes grow with the font. For example, a row height
        // of 20 gives a list pane of 240 by 200.
        listTablePane.setPreferredSize(
                new Dimension(listTable.getRowHeight() * 12, listTable.getRowHeight() * 10));
        detailTablePane.setPreferredSize(
                new Dimension(detailTable.getRowHeight() * 32, detailTable.getRowHeight() * 13));

        formFooterPanel.setLayout(new BorderLayout());
        GridBagLayout summaryLayout = new GridBagLayout();
        // Entries of 5 are fixed gaps, and entries of 0 let the cell take its content's size.
        // Labels and values sit in the 0 entries between the gaps.
        summaryLayout.rowHeights = new int[] {5, 0, 5, 0};
        summaryLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        detailSummaryExtendedPanel.setLayout(summaryLayout);
        // Weight 0 gives extra height to the lower pane of the form split when the frame is
        // resized.
        formPane.setResizeWeight(0.0D);

        GridBagLayout masterLayout = new GridBagLayout();
        // Every other grid column is a 5 pixel gap. Fields use columns 1–2, 4–5 and 7–8.
        masterLayout.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        masterLayout.rowHeights = new int[] {5, 5, 5, 5, 5, 5};
        masterPanel.setLayout(masterLayout);
        orderNoLabel = new JLabel();
        orderNoLabel.setText(DataModel.getDefault().getLabel("SDO.SDO_NUM"));
        // Anchor 17 is WEST and fill 0 is NONE: labels keep their size and sit on the left. Fields
        // use fill 2 (HORIZONTAL) to stretch.
        masterPanel.add(orderNoLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        docNumberField = new JdbTextField();
        docNumberField.setDataSet(masterDataSet);
        docNumberField.setEditable(false);
        docNumberField.setColumnName("SDO_NUM");
        docNumberField.setColumns(8);
        masterPanel.add(docNumberField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 10, 2,
                new Insets(0, 0, 0, 0), 0, 0));
        customerLabel = new JLabel();
        customerLabel.setText(DataModel.getDefault().getLabel("SRO.DOC_DATE"));
        masterPanel.add(customerLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 17, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        customerField = new JdbTextField();
        customerField.setDataSet(masterDataSet);
        customerField.setColumnName("DOC_DATE");
        customerField.setEditable(false);
        customerField.setColumns(8);
        masterPanel.add(customerField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10, 2,
                new Insets(0, 0, 0, 0), 0, 0));
        multiImplLabel = new JLabel();
        multiImplLabel.setText(DataModel.getDefault().getLabel("SDO.MULTI_IMPL"));
        multiImplLabel.setForeground(SystemColor.activeCaption);
        masterPanel.add(multiImplLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, 17, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        modeCombo = new JdbComboBox();
        modeCombo.setDataSet(masterDataSet);
        modeCombo.setColumnName("MULTI_IMPL_DESC");
        // Sizes the combo for four characters, not for its longest entry.
        modeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 4));
        masterPanel.add(modeCombo, new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D, 10, 2,
                new Insets(0, 0, 0, 0), 0, 0));
        dateLabel = new JLabel();
        dateLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
        masterPanel.add(dateLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, 17, 3,
                new Insets(0, 0, 0, 0), 0, 0));
        delivWarehNumPanel = new JPanel();
        delivWarehNumPanel.setLayout(new BorderLayout());
        masterPanel.add(delivWarehNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.0D, 0.0D, 10, 2,
                new Insets(0, 0, 0, 0), 0, 0));
        dateField = new JdbTextField();
        dateField.setColumns(8);
        dateField.setDataSet(masterDataSet);
        dateField.setColumnName("DELIV_WAREH_NUM");
        delivWarehNumPanel.add(dateField);
        delivWarehNumButton = new JdbButton();
        delivWarehNumButton.setDataSet(masterDataSet);
        delivWarehNumButton.setColumnName("DELIV_WAREH_NUM");
        delivWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
        // The find icon is loaded through the class loader. If the resource is not on the class
        // path, getResource returns null.
        delivWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        delivWarehNumPanel.add(delivWarehNumButton, "East");
        delivWarehNameLabel = new JLabel();
        delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
        masterPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, 17, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        delivWarehNameField = new JdbTextField();
        delivWarehNameField.setDataSet(masterDataSet);
        delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
        delivWarehNameField.setEditable(false);
        // The name field spans four grid columns, reaching the combo column of the row above.
        masterPanel.add(delivWarehNameField, new GridBagConstraints(5, 2, 4, 1, 0.0D, 0.0D, 10, 2,
                new Insets(0, 0, 0, 0), 0, 0));
        bxiEnabledLabel = new JLabel();
        bxiEnabledLabel.setForeground(SystemColor.activeCaption);
        bxiEnabledLabel.setText(DataModel.getDefault().getLabel("SDO.BXI_ENABLED"));
        masterPanel.add(bxiEnabledLabel, new GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D, 17, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        bxiEnabledCombo = new JdbComboBox();
        bxiEnabledCombo.setDataSet(masterDataSet);
        bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
        masterPanel.add(bxiEnabledCombo, new GridBagConstraints(2, 4, 1, 1, 0.0D, 0.0D, 10, 2,
                new Insets(0, 0, 0, 0), 0, 0));
        carrierLabel = new JLabel();
        carrierLabel.setForeground(SystemColor.activeCaption);
        carrierLabel.setText(DataModel.getDefault().getLabel("SDO.DELIV_MODE"));
        masterPanel.add(carrierLabel, new GridBagConstraints(4, 4, 1, 1, 0.0D, 0.0D, 17, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        carrierComboBox = new JdbComboBox();
        carrierComboBox.setDataSet(masterDataSet);
        carrierComboBox.setColumnName("DELIV_MODE_DESC");
        masterPanel.add(carrierComboBox, new GridBagConstraints(5, 4, 1, 1, 0.0D, 0.0D, 10, 2,
                new Insets(0, 0, 0, 0), 0, 0));

        detailToolBar.addSeparator();
        assisInfoCheck = new JCheckBox();
        assisInfoCheck.addItemListener(new DetailAssisInfoCheckItemListener());
        assisInfoCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
        detailToolBar.add(assisInfoCheck);
        assisInputCheck = new JCheckBox();
        assisInputCheck.addItemListener(new DetailAssisInputCheckItemListener());
        assisInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        detailToolBar.add(assisInputCheck);
        autoConfirmCheckBox = new JCheckBox();
        autoConfirmCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        // This box uses an action listener, while the other two boxes use item listeners. The
        // listener therefore runs on a user click, not on a setSelected call from code.
        autoConfirmCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
        detailToolBar.add(autoConfirmCheckBox);

        bxiInfoPanel = new JPanel();
        bxiInfoPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiInfoPanel, null);
        bxiToolBar = new JToolBar(MessageFormat.format(
                DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                DataModel.getDefault().getCaption("BXI")));
        bxiInfoPanel.add(bxiToolBar, BorderLayout.NORTH);
        bxiNewButton = new JButton();
        // setAction overwrites the button text with the action name. Clearing the text afterwards
        // leaves an icon only button; reversing the two lines would bring the text back.
        bxiNewButton.setAction(bxiNewAction);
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
        bxiAssisCheckBox = new JCheckBox();
        bxiAssisCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
        bxiAssisCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        bxiToolBar.add(bxiAssisCheckBox);
        detailScrollPane = new TableScrollPane();
        bxiInfoPanel.add(detailScrollPane);
        // The table model over the detail rows. It has navigation and key check listeners but no
        // dataset of its own set here.
        detailTdDataSet = new TdDataSet();
        detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
        detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
        bxiTable = new JdbTable();
        bxiTable.setName("bxiTable");
        // Wraps bxiDataSet for bxiTable. Its column, load row and store listeners run between the
        // table and the box rows, so edits in the table pass through them.
        bulkDataSet = new TdDataSet();
        bulkDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
        bulkDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
        bulkDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
        bulkDataSet.addStoreListener(new BxiTdDataSetStoreListener());
        bulkDataSet.setDataSet(bxiDataSet);
        detailScrollPane.setViewportView(bxiTable);
        detailScrollPane.setPreferredSize(new Dimension(
                bxiTable.getRowHeight()*32, bxiTable.getRowHeight()*13));
        // Bound after the wrapper has its dataset, so the table finds the columns at once.
        bxiTable.setDataSet(bulkDataSet);
        bxiPanel = new JPanel();
        bxiPanel.setLayout(new BorderLayout());
        bxiInfoPanel.add(bxiPanel, BorderLayout.SOUTH);
        bxiTotalsPanel = new JPanel();
        GridBagLayout bxiTotalsLayout = new GridBagLayout();
        bxiTotalsLayout.rowHeights = new int[] {5, 0, 5};
        bxiTotalsLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        bxiTotalsPanel.setLayout(bxiTotalsLayout);
        bxiPanel.add(bxiTotalsPanel, "West");
        bxiTtlBoxLabel = new JLabel();
        bxiTotalsPanel.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_BOX"));
        bxiTtlBoxValLabel = new JdbLabel();
        bxiTtlBoxValLabel.setDataSet(bulkDataSet);
        // Shows 0 until a column is bound. No column name is set on these three labels here.
        bxiTtlBoxValLabel.setText("0");
        bxiTotalsPanel.add(bxiTtlBoxValLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        bxiTtlQtyLabel = new JLabel();
        bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("SDO.TTL_QTY"));
        bxiTotalsPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        boxQtySumLabel = new JdbLabel();
        boxQtySumLabel.setDataSet(bulkDataSet);
        bxiTotalsPanel.add(boxQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        boxQtySumLabel.setText("0");
        boxValLabel = new JLabel();
        boxValLabel.setText(DataModel.getDefault().getLabel("SDO.TTL_VAL"));
        bxiTotalsPanel.add(boxValLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        boxValSumLabel = new JdbLabel();
        boxValSumLabel.setDataSet(bulkDataSet);
        bxiTotalsPanel.add(boxValSumLabel, new GridBagConstraints(8, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        boxValSumLabel.setText("0");
        lineCountPanel = new JPanel();
        GridBagLayout lineCountLayout = new GridBagLayout();
        lineCountLayout.rowHeights = new int[] {5, 0, 5};
        lineCountLayout.columnWidths = new int[] {5, 0, 0, 5};
        lineCountPanel.setLayout(lineCountLayout);
        bxiPanel.add(lineCountPanel, "East");
        lineCountLabel = new JLabel();
        lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        lineCountPanel.add(lineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        lineCountValue = new JLabel();
        // A plain label, so the count only changes when code sets it.
        lineCountValue.setText("0");
        lineCountPanel.add(lineCountValue, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

        footerInputPanel = new JPanel();
        footerInputPanel.setLayout(new BorderLayout());
        detailFooterPanel.add(footerInputPanel, BorderLayout.NORTH);
        pssInfoPanel = new PssInfoPanel();
        // The assistance panels start hidden. The check boxes in the toolbars show and hide them.
        pssInfoPanel.setVisible(false);
        footerInputPanel.add(pssInfoPanel, BorderLayout.NORTH);
        productInputPanel = new ProductInputPanel();
        footerInputPanel.add(productInputPanel, BorderLayout.SOUTH);
        productInputPanel.setVisible(false);

        bxiInputContainer = new JPanel();
        bxiInputContainer.setLayout(new BorderLayout());
        bxiPanel.add(bxiInputContainer, BorderLayout.NORTH);
        productBxiInputPanel = new ProductBxiInputPanel();
        bxiInputContainer.add(productBxiInputPanel, BorderLayout.SOUTH);
        productBxiInputPanel.setVisible(false);

        basicInfoPanel = new JPanel();
        GridBagLayout basicLayout = new GridBagLayout();
        basicLayout.rowHeights = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        basicLayout.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        basicInfoPanel.setLayout(basicLayout);
        detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
        rcvUnitCodeLabel = new JLabel();
        rcvUnitCodeLabel.setText(DataModel.getDefault().getLabel("RCV_UNIT.RCV_UNIT_CODE"));
        basicInfoPanel.add(rcvUnitCodeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        rcvUnitCodePanel = new JPanel();
        rcvUnitCodePanel.setLayout(new BorderLayout());
        basicInfoPanel.add(rcvUnitCodePanel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        rcvUnitCodeField = new JdbTextField();
        rcvUnitCodeField.setDataSet(masterDataSet);
        rcvUnitCodeField.setColumnName("RCV_UNIT_CODE");
        rcvUnitCodePanel.add(rcvUnitCodeField);
        rcvUnitCodeButton = new JdbButton();
        rcvUnitCodeButton.setDataSet(masterDataSet);
        rcvUnitCodeButton.setColumnName("RCV_UNIT_CODE");
        rcvUnitCodeButton.setMargin(new Insets(0, 0, 0, 0));
        rcvUnitCodeButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        rcvUnitCodePanel.add(rcvUnitCodeButton, "East");
        colorLabel = new JLabel();
        colorLabel.setText(DataModel.getDefault().getLabel("RCV_UNIT.RCV_UNIT_NAME"));
        basicInfoPanel.add(colorLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        colorField = new JdbTextField();
        colorField.setDataSet(masterDataSet);
        colorField.setColumnName("RCV_UNIT_NAME");
        colorField.setEditable(false);
        basicInfoPanel.add(colorField, new GridBagConstraints(5, 1, 4, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        editionLabel = new JLabel();
        editionLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
        basicInfoPanel.add(editionLabel, new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        editionPanel = new JPanel();
        editionPanel.setLayout(new BorderLayout());
        basicInfoPanel.add(editionPanel, new GridBagConstraints(2, 3, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        editionField = new JdbTextField();
        editionField.setDataSet(masterDataSet);
        editionField.setColumnName("RCV_WAREH_NUM");
        editionPanel.add(editionField);
        rcvWarehNumButton = new JdbButton();
        rcvWarehNumButton.setDataSet(masterDataSet);
        rcvWarehNumButton.setColumnName("RCV_WAREH_NUM");
        rcvWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
        rcvWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        editionPanel.add(rcvWarehNumButton, "East");
        egnLabel = new JLabel();
        egnLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
        basicInfoPanel.add(egnLabel, new GridBagConstraints(4, 3, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        egnField = new JdbTextField();
        egnField.setDataSet(masterDataSet);
        egnField.setColumnName("RCV_WAREH_NAME");
        egnField.setEditable(false);
        basicInfoPanel.add(egnField, new GridBagConstraints(5, 3, 4, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        boxLabel = new JLabel();
        boxLabel.setText(DataModel.getDefault().getLabel("REL_DOC_UNIT.REL_DOC_UNIT_CODE"));
        basicInfoPanel.add(boxLabel, new GridBagConstraints(1, 5, 1, 1, 0.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
        boxField = new JdbTextField();
        boxField.setEditable(false);
        boxField.setDataSet(masterDataSet);
        boxField.setColumnName("REL_DOC_UNIT_CODE");
        basicInfoPanel.add(boxField, new GridBagConstraints(2, 5, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        priceLabel = new JLabel();
        priceLabel.setText(DataModel.getDefault().getLabel("REL_DOC_UNIT.REL_DOC_UNIT_NAME"));
        basicInfoPanel.add(priceLabel, new GridBagConstraints(4, 5, 1, 1, 0.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
        priceField = new JdbTextField();
        priceField.setEditable(false);
        priceField.setDataSet(masterDataSet);
        priceField.setColumnName("REL_DOC_UNIT_NAME");
        basicInfoPanel.add(priceField, new GridBagConstraints(5, 5, 4, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        discountLabel = new JLabel();
        discountLabel.setText(DataModel.getDefault().getLabel("SRO.REL_DOC_TYPE"));
        basicInfoPanel.add(discountLabel, new GridBagConstraints(1, 7, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        discountField = new JdbTextField();
        discountField.setDataSet(masterDataSet);
        discountField.setEditable(false);
        discountField.setColumnName("REL_DOC_TYPE_DESC");
        basicInfoPanel.add(discountField, new GridBagConstraints(2, 7, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        hyperlinkLabel = new JLabel();
        hyperlinkLabel.setText(DataModel.getDefault().getLabel("SRO.REL_DOC_NUM"));
        basicInfoPanel.add(hyperlinkLabel, new GridBagConstraints(4, 7, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        relDocNumField = new JdbTextField();
        relDocNumField.setDataSet(masterDataSet);
        relDocNumField.setColumnName("REL_DOC_NUM");
        relDocNumField.setEditable(false);
        relDocNumField.addMouseListener(new RelDocNumMouseListener());
        basicInfoPanel.add(relDocNumField, new GridBagConstraints(5, 7, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        delivRsnLabel = new JLabel();
        delivRsnLabel.setText(DataModel.getDefault().getLabel("SDO.DELIV_RSN"));
        basicInfoPanel.add(delivRsnLabel, new GridBagConstraints(7, 7, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        currencyComboBox = new JdbComboBox();
        currencyComboBox.setDataSet(masterDataSet);
        currencyComboBox.setColumnName("DELIV_RSN_DESC");
        basicInfoPanel.add(currencyComboBox, new GridBagConstraints(8, 7, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        currencyLabel = new JLabel();
        currencyLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_QTY"));
        basicInfoPanel.add(currencyLabel, new GridBagConstraints(1, 9, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        grossField = new JdbTextField();
        grossField.setEditable(false);
        grossField.setDataSet(masterDataSet);
        grossField.setColumnName("TTL_QTY");
        basicInfoPanel.add(grossField, new GridBagConstraints(2, 9, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
        grossLabel = new JLabel();
        grossLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_BOX"));
        basicInfoPanel.add(grossLabel, new GridBagConstraints(4, 9, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        masterTtlBoxField = new JdbTextField();
        masterTtlBoxField.setEditable(false);
        masterTtlBoxField.setDataSet(masterDataSet);
        masterTtlBoxField.setColumnName("TTL_BOX");
        basicInfoPanel.add(masterTtlBoxField, new GridBagConstraints(5, 9, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
        masterTtlValLabel = new JLabel();
        masterTtlValLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_VAL"));
        basicInfoPanel.add(masterTtlValLabel, new GridBagConstraints(7, 9, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        masterTtlValField = new JdbTextField();
        masterTtlValField.setEditable(false);
        masterTtlValField.setDataSet(masterDataSet);
        masterTtlValField.setColumnName("TTL_VAL");
        basicInfoPanel.add(masterTtlValField, new GridBagConstraints(8, 9, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
        ownerLabel = new JLabel();
        ownerLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_WGT"));
        basicInfoPanel.add(ownerLabel, new GridBagConstraints(1, 11, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        ownerField = new JdbTextField();
        ownerField.setEditable(false);
        ownerField.setDataSet(masterDataSet);
        ownerField.setColumnName("TTL_WGT");
        basicInfoPanel.add(ownerField, new GridBagConstraints(2, 11, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
        ttlTaxLabel = new JLabel();
        ttlTaxLabel.setText(DataModel.getDefault().getLabel("SDO.TTL_TAX"));
        basicInfoPanel.add(ttlTaxLabel, new GridBagConstraints(4, 11, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        ttlTaxField = new JdbTextField();
        ttlTaxField.setEditable(false);
        ttlTaxField.setDataSet(masterDataSet);
        ttlTaxField.setColumnName("TTL_TAX");
        basicInfoPanel.add(ttlTaxField, new GridBagConstraints(5, 11, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        taxLabel = new JLabel();
        taxLabel.setText(DataModel.getDefault().getLabel("SDO.TTL_DELIV_QTY"));
        basicInfoPanel.add(taxLabel, new GridBagConstraints(1, 13, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        shipDateField = new JdbTextField();
        shipDateField.setEditable(false);
        shipDateField.setDataSet(masterDataSet);
        shipDateField.setColumnName("TTL_DELIV_QTY");
        shipDateField.setColumns(8);
        basicInfoPanel.add(shipDateField, new GridBagConstraints(2, 13, 1, 1, 0.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
        shipDateLabel = new JLabel();
        shipDateLabel.setText(DataModel.getDefault().getLabel("SDO.TTL_DELIV_BOX"));
        basicInfoPanel.add(shipDateLabel, new GridBagConstraints(4, 13, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        receiverField = new JdbTextField();
        receiverField.setEditable(false);
        receiverField.setDataSet(masterDataSet);
        receiverField.setColumnName("TTL_DELIV_BOX");
        receiverField.setColumns(8);
        basicInfoPanel.add(receiverField, new GridBagConstraints(5, 13, 1, 1, 0.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
        receiverLabel = new JLabel();
        receiverLabel.setText(DataModel.getDefault().getLabel("SDO.TTL_DELIV_VAL"));
        basicInfoPanel.add(receiverLabel, new GridBagConstraints(7, 13, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        ttlDelivValField = new JdbTextField();
        ttlDelivValField.setEditable(false);
        ttlDelivValField.setDataSet(masterDataSet);
        ttlDelivValField.setColumnName("TTL_DELIV_VAL");
        ttlDelivValField.setColumns(8);
        basicInfoPanel.add(ttlDelivValField, new GridBagConstraints(8, 13, 1, 1, 0.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
        addressLabel = new JLabel();
        addressLabel.setText(DataModel.getDefault().getLabel("SDO.TTL_DELIV_WGT"));
        basicInfoPanel.add(addressLabel, new GridBagConstraints(1, 15, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        contactField = new JdbTextField();
        contactField.setEditable(false);
        contactField.setDataSet(masterDataSet);
        contactField.setColumnName("TTL_DELIV_WGT");
        contactField.setColumns(8);
        basicInfoPanel.add(contactField, new GridBagConstraints(2, 15, 1, 1, 0.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
        ttlDelivTaxLabel = new JLabel();
        ttlDelivTaxLabel.setText(DataModel.getDefault().getLabel("SDO.TTL_DELIV_TAX"));
        basicInfoPanel.add(ttlDelivTaxLabel, new GridBagConstraints(4, 15, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        ttlDelivTaxField = new JdbTextField();
        ttlDelivTaxField.setEditable(false);
        ttlDelivTaxField.setDataSet(masterDataSet);
        ttlDelivTaxField.setColumnName("TTL_DELIV_TAX");
        basicInfoPanel.add(ttlDelivTaxField, new GridBagConstraints(5, 15, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        opTimeLabel = new JLabel();
        opTimeLabel.setText(DataModel.getDefault().getLabel("SRO.OP_TIME"));
        basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 17, 1, 1, 0.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
        opTimeField = new JdbTextField();
        opTimeField.setDataSet(masterDataSet);
        opTimeField.setColumnName("OP_TIME");
        opTimeField.setEditable(false);
        basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 17, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        chkTimeLabel = new JLabel();
        chkTimeLabel.setText(DataModel.getDefault().getLabel("SRO.CHK_TIME"));
        basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 17, 1, 1, 0.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
        chkTimeField = new JdbTextField();
        chkTimeField.setDataSet(masterDataSet);
        chkTimeField.setEditable(false);
        chkTimeField.setColumnName("CHK_TIME");
        basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 17, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        basicFillerPanel = new JPanel();
        // Weight y of 1 and fill BOTH make this empty panel take all spare height, keeping the
        // fields at the top of the tab.
        basicInfoPanel.add(basicFillerPanel, new GridBagConstraints(1, 18, 8, 1, 0.0D, 1.0D, 17, 1, new Insets(0, 0, 0, 0), 0, 0));

        attrPanel = new JPanel();
        detailPane.addTab(DataModel.getDefault().getCaption("PROPERTY"), null, attrPanel, null);
        GridBagLayout propertyLayout = new GridBagLayout();
        propertyLayout.rowHeights = new int[] {5, 0, 5};
        propertyLayout.columnWidths = new int[] {5, 0, 5};
        attrPanel.setLayout(propertyLayout);
        propertyListPanel = new PropertyListPanel();
        attrPanel.add(propertyListPanel, new GridBagConstraints(1, 1, 1, 1, 1.0D, 0.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        extraPanel = new JPanel();
        // Takes the spare height below the property list, so the list keeps its own height.
        attrPanel.add(extraPanel, new GridBagConstraints(1, 2, 1, 1, 1.0D, 1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        addressPanel = new JPanel();
        addressPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("SDO.REMARKS"), null, addressPanel, null);
        noteScrollPane = new JScrollPane();
        addressPanel.add(noteScrollPane);
        memoArea = new JdbTextArea();
        memoArea.setDataSet(masterDataSet);
        memoArea.setColumnName("REMARKS");
        noteScrollPane.setViewportView(memoArea);
        descLabel = new JLabel();
        detailSummaryExtendedPanel.add(descLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        descLabel.setText(DataModel.getDefault().getLabel("SDO.TTL_QTY"));
        descValueLabel = new JdbLabel();
        descValueLabel.setDataSet(masterDataSet);
        descValueLabel.setColumnName("TTL_QTY");
        detailSummaryExtendedPanel.add(descValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        summaryTtlValLabel = new JLabel();
        detailSummaryExtendedPanel.add(summaryTtlValLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        summaryTtlValLabel.setText(DataModel.getDefault().getLabel("SDO.TTL_VAL"));
        summaryTtlTaxLabel = new JLabel();
        summaryTtlTaxLabel.setText(DataModel.getDefault().getLabel("SDO.TTL_TAX"));
        detailSummaryExtendedPanel.add(summaryTtlTaxLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        summaryTtlTaxValue = new JdbLabel();
        summaryTtlTaxValue.setDataSet(detailDataSet);
        summaryTtlTaxValue.setColumnName("TAX_SUM");
        detailSummaryExtendedPanel.add(summaryTtlTaxValue, new GridBagConstraints(8, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        notePanel = new JPanel();
        detailSummaryExtendedPanel.add(notePanel, new GridBagConstraints(9, 1, 1, 1, 1.0D, 0.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));

        detailToolBar.addSeparator();
        abolishMenuItem2 = new JMenuItem();
        // The action is set after the text, so the item shows the action's own name. Items that
        // set their text after the action keep the caption instead.
        abolishMenuItem2.setText(DataModel.getDefault().getCaption("CONFIRM"));
        abolishMenuItem2.setAction(confirmAction);
        extOpMenu.add(abolishMenuItem2);
        confirmMenuItem = new JMenuItem();
        confirmMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
        confirmMenuItem.setAction(redoAction);
        extOpMenu.add(confirmMenuItem);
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
        closeMenuItem = new JMenuItem();
        closeMenuItem.setText(DataModel.getDefault().getCaption("CLOSE"));
        closeMenuItem.setAction(closeAction);
        extOpMenu.add(closeMenuItem);
        resumeMenuItem = new JMenuItem();
        resumeMenuItem.setAction(reuseAction);
        resumeMenuItem.setText(DataModel.getDefault().getCaption("REUSE"));
        extOpMenu.add(resumeMenuItem);
        extOpMenu.addSeparator();
        reuseMenuItem = new JMenuItem();
        reuseMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
        reuseMenuItem.setAction(suspendAction);
        extOpMenu.add(reuseMenuItem);
        redoMenuItem = new JMenuItem();
        redoMenuItem.setAction(resumeAction);
        redoMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
        extOpMenu.add(redoMenuItem);
        extOpMenu.addSeparator();
        abolishMenuItem = new JMenuItem();
        abolishMenuItem.setAction(abolishAction);
        abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
        extOpMenu.add(abolishMenuItem);

        bottomPanel = new JPanel();
        formFooterPanel.add(bottomPanel, BorderLayout.WEST);
        progressDescLabel = new JdbLabel();
        bottomPanel.add(progressDescLabel);
        progressDescLabel.setDataSet(masterDataSet);
        progressDescLabel.setColumnName("PROGRESS_DESC");
        suspendedLabel = new JLabel();
        // Red marks the suspended and cancelled states on the footer.
        suspendedLabel.setForeground(SystemColor.RED);
        suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
        bottomPanel.add(suspendedLabel);
        cancelledLabel = new JLabel();
        cancelledLabel.setForeground(SystemColor.RED);
        cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
        bottomPanel.add(cancelledLabel);

        conditionPanel = new JPanel();
        GridBagLayout conditionLayout = new GridBagLayout();
        conditionLayout.rowHeights = new int[] {5, 0, 5};
        conditionLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
        conditionPanel.setLayout(conditionLayout);
        formFooterPanel.add(conditionPanel, BorderLayout.EAST);
        oprLabel = new JLabel();
        conditionPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
        oprNumLabel = new JdbLabel();
        oprNumLabel.setDataSet(masterDataSet);
        oprNumLabel.setColumnName("OPR_NUM");
        conditionPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel = new JdbLabel();
        conditionPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel.setDataSet(masterDataSet);
        oprNameLabel.setColumnName("OPR_NAME");
        chkrLabel = new JLabel();
        conditionPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
        chkrNumLabel = new JdbLabel();
        chkrNumLabel.setDataSet(masterDataSet);
        chkrNumLabel.setColumnName("CHKR_NUM");
        conditionPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        chkrNameLabel = new JdbLabel();
        conditionPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        chkrNameLabel.setDataSet(masterDataSet);
        chkrNameLabel.setColumnName("CHKR_NAME");
        summaryTtlValValue = new JdbLabel();
        summaryTtlValValue.setDataSet(masterDataSet);
        summaryTtlValValue.setColumnName("TTL_VAL");
        detailSummaryExtendedPanel.add(summaryTtlValValue, new GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        GridBagLayout footerLayout = new GridBagLayout();
        footerLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        footerExtendedPanel.setLayout(footerLayout);
        footerTtlQtyLabel = new JLabel();
        footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
        footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        footerTtlQtyValue = new JdbLabel();
        footerTtlQtyValue.setText("0");
        // Bound to the master aggregates, so these footers total all loaded orders, not the
        // current one. The 0 shows until the aggregate is first computed.
        footerTtlQtyValue.setDataSet(masterDataSet);
        footerTtlQtyValue.setColumnName("TTL_QTY_SUM");
        footerExtendedPanel.add(footerTtlQtyValue, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        footerTtlValLabel = new JLabel();
        footerTtlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
        footerExtendedPanel.add(footerTtlValLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        footerTtlValValue = new JdbLabel();
        footerTtlValValue.setText("0");
        footerTtlValValue.setDataSet(masterDataSet);
        footerTtlValValue.setColumnName("TTL_VAL_SUM");
        footerExtendedPanel.add(footerTtlValValue, new GridBagConstraints(5, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        footerFillerPanel = new JPanel();
        // Weight x of 1 takes the spare width, keeping the totals at the left.
        footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    }

}
