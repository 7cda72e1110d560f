package com.jalratro.crosslink.internalbusiness.intent.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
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
import java.awt.FlowLayout;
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
 * Frame for documents with a master row, detail rows and box rows, each with its own data set and
 * totals.
 */
public class InternalIntentFrame extends MasterDetailFrame {
    private JPanel footerFillerPanel;
    private JdbLabel footerTtlValSumLabel;
    private JLabel footerTtlValLabel;
    private JdbLabel footerTtlQtySumLabel;
    private JLabel footerTtlQtyLabel;
    private JdbTextField basicTtlBoxField;
    private JdbTextField basicTtlMkvField;
    private JdbTextField basicTtlTaxField;
    private JdbTextField basicTtlValField;
    private JdbTextField basicTtlQtyField;
    private JdbTextField tfrNameField;
    private JLabel tfrNameLabel;
    private JdbButton tfrNumFindButton;
    private JdbTextField tfrNumField;
    private JPanel tfrNumPanel;
    private JLabel tfrNumLabel;
    private JLabel basicTtlBoxLabel;
    private JLabel basicTtlMkvLabel;
    private JLabel basicTtlTaxLabel;
    private JLabel basicTtlValLabel;
    private JLabel basicTtlQtyLabel;
    private JPanel basicBottomPanel;
    private JdbButton delivWarehFindButton;
    private JdbTextField delivWarehNumField;
    private JdbTextField delivWarehNameField;
    private JLabel delivWarehNameLabel;
    private JPanel delivWarehPanel;
    private JLabel delivWarehLabel;
    private JMenuItem abolishMenuItem;
    private JMenuItem resumeMenuItem;
    private JMenuItem suspendMenuItem;
    private JMenuItem menuItem;
    private JMenuItem checkMenuItem;
    private JMenuItem redoMenuItem;
    private JMenuItem confirmMenuItem;
    private JdbTextArea remarksArea;
    private JScrollPane remarksScrollPane;
    private JdbTextField chkTimeField;
    private JLabel chkTimeLabel;
    private JdbTextField opTimeField;
    private JLabel opTimeLabel;
    private JPanel remarksPanel;
    private JPanel basicInfoPanel;
    private JLabel rowCountLabel;
    private JLabel rowCountLabel2;
    private JdbLabel boxSumLabel;
    private JLabel summaryTtlBoxLabel;
    private JPanel rowCountPanel;
    private JPanel summaryTtlPanel;
    private JdbTable bxiTable;
    private JButton bxiClearButton;
    private JButton bxiDeleteButton;
    private JButton bxiNewButton;
    private JButton bxiBatchButton;
    private JPanel bottomPanel;
    private JToolBar bxiToolBar;
    private TableScrollPane bxiTableScrollPane;
    private JPanel bxiDetailPanel;
    private ProductInputPanel productInputPanel;
    private PssInfoPanel pssInfoPanel;
    private JPanel panel;
    private JLabel chkrLabel;
    private JLabel oprLabel;
    private JdbLabel chkrNameLabel;
    private JdbLabel chkrNumLabel;
    private JdbLabel oprNameLabel;
    private JdbLabel oprNumLabel;
    private JLabel cancelLabel;
    private JLabel infoLabel;
    private JdbLabel progressDescLabel;
    private JPanel buttonPanel;
    private JPanel bxiInputHolder;
    private JPanel detailFillerPanel;
    private JdbLabel detailTtlMkvValueLabel;
    private JLabel detailTtlMkvLabel;
    private JdbLabel detailTtlTaxValueLabel;
    private JLabel detailTtlTaxLabel;
    private JdbLabel detailTtlValValueLabel;
    private JLabel detailTtlValLabel;
    private JdbLabel detailTtlQtyValueLabel;
    private JLabel detailTtlQtyLabel;
    private JCheckBox classColorCheckBox;
    private JCheckBox assisInputCheckBox;
    private JCheckBox assisInfoCheckBox;
    private ProductBxiInputPanel productBxiInputPanel;
    private JPanel bxiInputHolderPanel;
    private JCheckBox checkBox;
    private JdbComboBox bxiEnabledCombo;
    private JLabel bxiEnabledLabel;
    private JdbDatePicker reqdDatePicker;
    private JLabel reqdDateLabel;
    private JdbComboBox reqdCtrlCombo;
    private JdbTextField attr2TextField;
    private JLabel rcvWarehNameLabel;
    private JdbButton rcvWarehFindButton;
    private JdbTextField textField;
    private JPanel rcvWarehPanel;
    private JdbComboBox ibiTypeCombo;
    private JLabel ibiTypeLabel;
    private JdbTextField docDateField;
    private JLabel docDateLabel;
    private JdbTextField docNumberField;
    private JLabel rqdCtrlLabel;
    private JLabel rcvWarehLabel;
    private JLabel ibiNumLabel;
    private JPanel reqdDatePanel;
    private JPanel controlInfoPanel;
    private JPanel orderPanel;
    private JPanel otherFillerPanel;
    private JLabel ordTypeLabel;
    private JdbComboBox ordTypeCombo;
    private JdbTextField prodCatNameField;
    private JLabel prodCatNameLabel;
    private JdbButton lookupButton;
    private JdbTextField ibiNumField;
    private JPanel prodCatPanel;
    private JLabel prodCatIdLabel;
    private JLabel summaryTtlQtyLabel;
    private JdbLabel boxQtySumLabel;
    private JLabel summaryTtlValLabel;
    private JdbLabel boxValSumLabel;
    private JButton detailImportButton;
    private JPanel propertiesTab;
    private PropertyListPanel propertyListPanel;
    private JPanel propertyFillerPanel;
    private StorageDataSet bxiDataSet;
    private TdDataSet detailTdDataSet;
    private TdDataSet bxiTdDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet progressDataSet;
    private StorageDataSet codeDataSet;
    private StorageDataSet ibiTypeDataSet;
    private StorageDataSet operatorDataSet;
    private StorageDataSet satDataSet;
    private StorageDataSet ordTypeDataSet;
    private StorageDataSet editionDataSet2;
    private StorageDataSet docAttrDataSet;
    private StorageDataSet editionDataSet;
    private JLabel attr1Label;
    private JdbComboBox attr1ComboBox;
    private JLabel attr2Label;
    private JdbComboBox attr2ComboBox;
    private StorageDataSet attr1PickDataSet;
    private StorageDataSet attr2PickDataSet;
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
    private DetailImportFromDcAction detailImportAction = new DetailImportFromDcAction();

    /**
     * Builds the data sets, then the panels that bind to them by column name, so a column renamed
     * here must also be renamed in its bindings.
     */
    private void initComponents() throws Exception {
        ibiTypeDataSet = new StorageDataSet();
        codeDataSet = new StorageDataSet();
        progressDataSet = new StorageDataSet();
        operatorDataSet = new StorageDataSet();
        colorDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();
        satDataSet = new StorageDataSet();
        editionDataSet2 = new StorageDataSet();
        ordTypeDataSet = new StorageDataSet();
        attr1PickDataSet = new StorageDataSet();
        // The lookup sets are created first because the picklists below refer to them.
        attr2PickDataSet = new StorageDataSet();

        // Master data set columns
        Column id = new Column();
        // A visibility of 0 keeps the column out of the tables.
        id.setVisible(0);
        id.setModel("IBI.UNIT_ID");

        Column code = new Column();
        code.setVisible(0);
        code.setModel("SYS_UNIT.UNIT_CODE");

        Column name = new Column();
        name.setVisible(0);
        name.setModel("SYS_UNIT.UNIT_NAME");

        Column ibiNum = new Column();
        ibiNum.setModel("IBI.IBI_NUM");

        Column docDate = new Column();
        docDate.setModel("IBI.DOC_DATE");

        Column ibiTypeId = new Column();
        ibiTypeId.addColumnChangeListener(new MasterDataSetIbiTypeColumnChangeListener());
        ibiTypeId.setVisible(0);
        ibiTypeId.setModel("IBI.IBI_TYPE");

        Column ibiTypeDesc = new Column();
        // Looks up DESCRIPTION in ibiTypeDataSet where its IBI_TYPE equals this row's IBI_TYPE.
        ibiTypeDesc.setPickList(new PickListDescriptor(this.ibiTypeDataSet,
                new String[] {
                "IBI_TYPE"}, new String[] {
                "DESCRIPTION"}, new String[] {
                "IBI_TYPE"}, "DESCRIPTION", true));
        ibiTypeDesc.setModel("IBI_TYPE.IBI_TYPE_DESC");

        Column delivWarehId = new Column();
        delivWarehId.setVisible(0);
        delivWarehId.setModel("IBI.DELIV_WAREH_ID");

        Column delivWarehNum = new Column();
        delivWarehNum.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
        delivWarehNum.
                addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
        delivWarehNum.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

        Column delivWarehName = new Column();
        delivWarehName.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

        Column rcvWarehId = new Column();
        rcvWarehId.setVisible(0);
        rcvWarehId.setModel("IBI.RCV_WAREH_ID");

        Column rcvWarehNum = new Column();
        rcvWarehNum.
                addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
        rcvWarehNum.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
        rcvWarehNum.setModel("RCV_WAREH.RCV_WAREH_NUM");

        Column rcvWarehName = new Column();
        rcvWarehName.setModel("RCV_WAREH.RCV_WAREH_NAME");

        Column tfrNum = new Column();
        tfrNum.addColumnChangeListener(new MasterDataSetTfrNumColumnChangeListener());
        tfrNum.
                addColumnCustomEditListener(new MasterDataSetTfrNumColumnCustomEditListener());
        tfrNum.setModel("IBI.TFR_NUM");

        Column tfrName = new Column();
        tfrName.setModel("TFR.TFR_NAME");

        Column rqdCtrlId = new Column();
        rqdCtrlId.addColumnChangeListener(new MasterDataSetRqdCtrlColumnChangeListener());
        rqdCtrlId.setVisible(0);
        rqdCtrlId.setModel("IBI.RQD_CTRL");

        Column rqdCtrlDesc = new Column();
        // Takes the control description from operatorDataSet, where CODE matches this row's
        // RQD_CTRL.
        rqdCtrlDesc.setPickList(new PickListDescriptor(this.operatorDataSet,
                new String[] {
                "CODE"}, new String[] {
                "DESCRIPTION"}, new String[] {
                "RQD_CTRL"}, "DESCRIPTION", true));
        rqdCtrlDesc.setModel("SYS_CODE_DESC.RQD_CTRL_DESC");

        Column prodCatIdID = new Column();
        prodCatIdID.addColumnCustomEditListener(new MasterDataSetProdCatIdColumnCustomEditLister());
        prodCatIdID.addColumnChangeListener(new MasterDataSetProdCatIdColumnChangeLister());
        prodCatIdID.setModel("PSC.PROD_CAT_ID");

        Column prodCatIdName = new Column();
        prodCatIdName.setCalcType(3);
        prodCatIdName.setPickList(new PickListDescriptor(this.editionDataSet2,
                new String[] {
                "PROD_CAT_ID"}, new String[] {
                "PROD_CAT_NAME"}, new String[] {
                "PROD_CAT_ID"}, "PROD_CAT_NAME", true));
        prodCatIdName.setModel("PROD_CAT.PROD_CAT_NAME");

        Column ordTypeID = new Column();
        ordTypeID.setModel("PSC.ORD_TYPE");
        ordTypeID.setVisible(0);

        Column ordTypeName = new Column();
        ordTypeName.setModel("SYS_CODE_DESC.ORD_TYPE_DESC");
        ordTypeName.setPickList(new PickListDescriptor(this.ordTypeDataSet,
                new String[] {
                "CODE"}, new String[] {
                "DESCRIPTION"}, new String[] {
                "ORD_TYPE"}, "DESCRIPTION", true));

        Column reqdDate = new Column();
        reqdDate.setModel("IBI.REQD_DATE");

        Column bxiEnabledId = new Column();
        bxiEnabledId.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
        bxiEnabledId.setVisible(0);
        bxiEnabledId.setModel("IBI.BXI_ENABLED");

        Column bxiEnabledDesc = new Column();
        // Takes the description from codeDataSet, where CODE matches BXI_ENABLED; EFFECTIVE,
        // SUSPENDED and CANCELLED use the same set.
        bxiEnabledDesc.setPickList(new PickListDescriptor(this.codeDataSet,
                new String[] {
                "CODE"}, new String[] {
                "DESCRIPTION"}, new String[] {
                "BXI_ENABLED"}, "DESCRIPTION", true));
        bxiEnabledDesc.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

        Column ttlQty = new Column();
        ttlQty.setModel("IBI.TTL_QTY");

        Column ttlBox = new Column();
        ttlBox.setModel("IBI.TTL_BOX");

        Column ttlVal = new Column();
        ttlVal.setModel("IBI.TTL_VAL");

        Column ttlTax = new Column();
        ttlTax.setModel("IBI.TTL_TAX");

        Column ttlMkv = new Column();
        ttlMkv.setModel("IBI.TTL_MKV");

        Column oprId = new Column();
        oprId.setVisible(0);
        oprId.setModel("IBI.OPR_ID");

        Column oprNum = new Column();
        oprNum.setModel("OPR.OPR_NUM");

        Column oprName = new Column();
        oprName.setModel("OPR.OPR_NAME");

        Column opTime = new Column();
        opTime.setModel("IBI.OP_TIME");

        Column chkrId = new Column();
        chkrId.setVisible(0);
        chkrId.setModel("IBI.CHKR_ID");

        Column chkrNum = new Column();
        chkrNum.setModel("CHKR.CHKR_NUM");

        Column chkrName = new Column();
        chkrName.setModel("CHKR.CHKR_NAME");

        Column chkTime = new Column();
        chkTime.setModel("IBI.CHK_TIME");

        Column effectiveId = new Column();
        effectiveId.setVisible(0);
        effectiveId.setModel("IBI.EFFECTIVE");

        Column effectiveDesc = new Column();
        effectiveDesc.setPickList(new PickListDescriptor(this.codeDataSet,
                new String[] {
                "CODE"}, new String[] {
                "DESCRIPTION"}, new String[] {
                "EFFECTIVE"}, "DESCRIPTION", true));
        effectiveDesc.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

        Column progressId = new Column();
        progressId.setVisible(0);
        progressId.setModel("IBI.PROGRESS");

        Column progressDesc = new Column();
        progressDesc.setPickList(new PickListDescriptor(this.progressDataSet,
                new String[] {
                "CODE"}, new String[] {
                "DESCRIPTION"}, new String[] {
                "PROGRESS"}, "DESCRIPTION", true));
        progressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");

        Column suspendedId = new Column();
        suspendedId.setVisible(0);
        suspendedId.setModel("IBI.SUSPENDED");

        Column suspendedDesc = new Column();
        suspendedDesc.setPickList(new PickListDescriptor(this.codeDataSet,
                new String[] {
                "CODE"}, new String[] {
                "DESCRIPTION"}, new String[] {
                "SUSPENDED"}, "DESCRIPTION", true));
        suspendedDesc.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

        Column cancelledId = new Column();
        cancelledId.setVisible(0);
        cancelledId.setModel("IBI.CANCELLED");

        Column cancelledDesc = new Column();
        cancelledDesc.setPickList(new PickListDescriptor(this.codeDataSet,
                new String[] {
                "CODE"}, new String[] {
                "DESCRIPTION"}, new String[] {
                "CANCELLED"}, "DESCRIPTION", true));
        cancelledDesc.setModel("SYS_CODE_DESC.CANCELLED_DESC");

        Column remarks = new Column();
        remarks.setModel("IBI.REMARKS");

        Column ttlQtySum = new Column();
        ttlQtySum.setModel("IBI.TTL_QTY");
        // The name has to differ from TTL_QTY because both columns share a model; the footer label
        // finds this one by TTL_QTY_SUM.
        ttlQtySum.setColumnName("TTL_QTY_SUM");
        ttlQtySum.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
        // Sums TTL_QTY over every row of the master set, for the footer total. Rows with 3 and 5
        // give 8.
        ttlQtySum.setCalcType(2);

        Column ttlValSum = new Column();
        ttlValSum.setModel("IBI.TTL_VAL");
        // Shares a model with TTL_VAL, so it needs its own name; the footer label binds to
        // TTL_VAL_SUM.
        ttlValSum.setColumnName("TTL_VAL_SUM");
        ttlValSum.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
        ttlValSum.setCalcType(2);

        // Every picklist and aggregate above refers to other columns by name, so those columns
        // have to be in this list.
        this.masterDataSet.setColumns(new Column[] {
                                      id,
                                      code,
                                      name,
                                      ibiNum,
                                      docDate, ibiTypeId,
                                      ibiTypeDesc, delivWarehId, delivWarehNum,
                                       delivWarehName, rcvWarehId, rcvWarehNum,
                                       rcvWarehName, tfrNum, tfrName, rqdCtrlId,
                                      rqdCtrlDesc, prodCatIdID, prodCatIdName,
                                      ordTypeID, ordTypeName,
                                      reqdDate, bxiEnabledId, bxiEnabledDesc, ttlQty, ttlBox,
                                      ttlVal, ttlTax, ttlMkv, oprId, oprNum, oprName, opTime,
                                      chkrId, chkrNum, chkrName, chkTime, effectiveId,
                                      effectiveDesc, progressId, progressDesc, suspendedId,
                                      suspendedDesc, cancelledId, cancelledDesc, remarks,
                                      ttlQtySum, ttlValSum
        });
        // The columns have to be set before the set is opened.
        this.masterDataSet.open();

        // Detail data set columns
        Column prodId = new Column();
        prodId.setVisible(0);
        prodId.setModel("IBI_DTL.PROD_ID");

        Column prodCode = new Column();
        prodCode.setCustomEditable(true);
        prodCode.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
        prodCode.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
        prodCode.setModel("PRODUCT.PROD_CODE");

        Column prodClsId = new Column();
        prodClsId.setVisible(0);
        prodClsId.setModel("PROD_CLS.PROD_CLS_ID");

        Column prodClsCode = new Column();
        prodClsCode.setCustomEditable(true);
        prodClsCode.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
        prodClsCode.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
        prodClsCode.setVisible(0);
        prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");

        Column prodName0 = new Column();
        prodName0.setEditable(false);
        prodName0.setModel("PROD_CLS.PROD_NAME");

        Column specGrpId = new Column();
        specGrpId.setVisible(0);
        specGrpId.setModel("PROD_CLS.SPEC_GRP_ID");

        Column qtyDigitId = new Column();
        qtyDigitId.setVisible(0);
        qtyDigitId.setModel("PROD_CLS.QTY_DIGIT");

        Column colorId = new Column();
        colorId.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
        colorId.setVisible(0);
        colorId.setModel("COLOR.COLOR_ID");

        Column colorCode = new Column();
        colorCode.setCustomEditable(true);
        colorCode.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
        // Color codes typed in are stored in upper case.
        colorCode.setCharacterCase(CharacterCase.upperCase);
        // The picklist fills COLOR_CODE from colorDataSet by COLOR_ID.
        colorCode.setPickList(new PickListDescriptor(this.colorDataSet,
                new String[] {"COLOR_ID"}, new String[] {
                "COLOR_CODE"}, new String[] {"COLOR_ID"}, "COLOR_CODE", true));
        colorCode.setVisible(0);
        colorCode.setModel("COLOR.COLOR_CODE");

        Column colorName = new Column();
        colorName.setEditable(false);
        colorName.setPickList(new PickListDescriptor(this.colorDataSet,
                new String[] {"COLOR_ID"}, new String[] {
                "COLOR_NAME"}, new String[] {"COLOR_ID"}, "COLOR_NAME", true));
        colorName.setModel("COLOR.COLOR_NAME");

        Column specId = new Column();
        specId.setVisible(0);
        specId.setModel("SPEC.SPEC_ID");

        Column specCode = new Column();
        specCode.setPickList(new PickListDescriptor(this.specDataSet,
                new String [] {"SPEC_ID"}, new String [] {"SPEC_CODE"}, new String [] {"SPEC_ID"}, "SPEC_CODE", true));
        specCode.setVisible(0);
        specCode.setModel("SPEC.SPEC_CODE");

        Column specNum = new Column();
        specNum.setPickList(new PickListDescriptor(this.specDataSet,
                new String [] {"SPEC_ID"}, new String [] {"SPEC_NUM"}, new String [] {"SPEC_ID"}, "SPEC_NUM", true));
        specNum.setVisible(0);
        specNum.setModel("SPEC.SPEC_NUM");

        Column specName = new Column();
        specName.setEditable(false);
        specName.setPickList(new PickListDescriptor(this.specDataSet,
                new String [] {"SPEC_ID"}, new String [] {"SPEC_NAME"}, new String[] {"SPEC_ID"}, "SPEC_NAME", true));
        specName.setModel("SPEC.SPEC_NAME");

        Column edition = new Column();
        edition.setModel("PRODUCT.EDITION");
        edition.setCustomEditable(true);
        edition.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
        edition.setVisible(0);

        Column editionDesc = new Column();
        editionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
        editionDesc.setEditable(false);
        editionDesc.setPickList(new PickListDescriptor(this.editionDataSet,
                new String[] {"CODE"}, new String[] {
                "DESCRIPTION"}, new String[] {"EDITION"}, "DESCRIPTION",
                true));

        Column lineNum = new Column();
        lineNum.setVisible(0);
        lineNum.setModel("IBI_DTL.LINE_NUM");

        Column rowNum = new Column();
        rowNum.setVisible(0);
        rowNum.setModel("IBI_DTL.ROW_NUM");

        Column reqdDate0 = new Column();
        reqdDate0.setModel("IBI_DTL.REQD_DATE");

        Column unitPrice = new Column();
        unitPrice.
                addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
        unitPrice.setModel("IBI_DTL.UNIT_PRICE");

        Column discRate = new Column();
        discRate.
                addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
        discRate.setModel("IBI_DTL.DISC_RATE");

        Column fnlPrice = new Column();
        fnlPrice.
                addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
        fnlPrice.setModel("IBI_DTL.FNL_PRICE");

        Column taxRate = new Column();
        taxRate.
                addColumnChangeListener(new DetailDataSetTaxRateColumnChangeListener());
        taxRate.setModel("IBI_DTL.TAX_RATE");

        Column mkUnitPrice = new Column();
        mkUnitPrice.
                addColumnChangeListener(new DetailDataSetMkUnitPriceColumnChangeListener());
        mkUnitPrice.setModel("IBI_DTL.MK_UNIT_PRICE");

        Column qty = new Column();
        qty.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
        qty.setModel("IBI_DTL.QTY");

        Column val = new Column();
        val.setEditable(false);
        val.setModel("IBI_DTL.VAL");

        Column tax = new Column();
        tax.setEditable(false);
        tax.setModel("IBI_DTL.TAX");
        tax.addColumnChangeListener(new DetailDataSetTaxColumnChangeListener());

        Column mkv = new Column();
        mkv.setEditable(false);
        mkv.setModel("IBI_DTL.MKV");

        Column remarks0 = new Column();
        remarks0.setModel("IBI_DTL.REMARKS");

        Column maxLineNum = new Column();
        maxLineNum.setVisible(0);
        // Holds the largest LINE_NUM among the detail rows. Rows numbered 1, 2 and 5 give 5.
        maxLineNum.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        maxLineNum.setCalcType(2);
        maxLineNum.setScale(0);
        // Scale 0 with precision 6 keeps the maximum a whole number of at most six digits.
        maxLineNum.setPrecision(6);
        maxLineNum.setDataType(10);
        // This name keeps it apart from LINE_NUM, which it aggregates.
        maxLineNum.setColumnName("MAX_LINE_NUM");

        Column maxRowNum = new Column();
        maxRowNum.setVisible(0);
        // Holds the largest ROW_NUM among the detail rows, in the same way as MAX_LINE_NUM.
        maxRowNum.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
        maxRowNum.setCalcType(2);
        maxRowNum.setScale(0);
        maxRowNum.setPrecision(6);
        maxRowNum.setDataType(10);
        maxRowNum.setColumnName("MAX_ROW_NUM");

        Column qtySum = new Column();
        // Sums QTY over the detail rows; the QTY_SUM label in the detail summary shows it.
        qtySum.setModel("IBI_DTL.QTY");
        qtySum.setColumnName("QTY_SUM");
        qtySum.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
        qtySum.setCalcType(2);

        Column valSum = new Column();
        valSum.setModel("IBI_DTL.VAL");
        valSum.setColumnName("VAL_SUM");
        valSum.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
        valSum.setCalcType(2);

        Column taxSum = new Column();
        taxSum.setModel("IBI_DTL.TAX");
        taxSum.setColumnName("TAX_SUM");
        taxSum.setAgg(new AggDescriptor(null, "TAX", new SumAggOperator()));
        taxSum.setCalcType(2);

        Column mkvSum = new Column();
        mkvSum.setModel("IBI_DTL.MKV");
        mkvSum.setColumnName("MKV_SUM");
        mkvSum.setAgg(new AggDescriptor(null, "MKV", new SumAggOperator()));
        mkvSum.setCalcType(2);

        this.detailDataSet.setColumns(new Column[] {prodId, prodCode, prodClsId, prodClsCode,
                              specGrpId, prodName0, qtyDigitId, colorId, colorCode, colorName,
                              specId, specCode, specNum, specName, edition, editionDesc,
                              lineNum, rowNum, reqdDate0, unitPrice, discRate, fnlPrice,
                              taxRate, mkUnitPrice, qty, val, tax, mkv, remarks0, maxLineNum,
                              maxRowNum, qtySum, valSum, taxSum, mkvSum
      });
        this.detailDataSet.open();
        // The navigation listener is added after the set is opened.
        this.detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());

        // Box (BXI) data set columns
        this.bxiDataSet = new StorageDataSet();

        Column bxiProdId = new Column();
        bxiProdId.setVisible(0);
        bxiProdId.setModel("PRODUCT.PROD_ID");

        Column bxiProdCode = new Column();
        bxiProdCode.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
        bxiProdCode.setCustomEditable(true);
        bxiProdCode.setModel("PRODUCT.PROD_CODE");

        Column bxiProdClsId = new Column();
        bxiProdClsId.setVisible(0);
        bxiProdClsId.setModel("PROD_CLS.PROD_CLS_ID");

        Column bxiProdClsCode = new Column();
        bxiProdClsCode.setCustomEditable(true);
        bxiProdClsCode.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
        bxiProdClsCode.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
        bxiProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");

        Column bxiProdName = new Column();
        bxiProdName.setEditable(false);
        bxiProdName.setModel("PROD_CLS.PROD_NAME");

        Column bxiSpecGrpId = new Column();
        bxiSpecGrpId.setVisible(0);
        bxiSpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");

        Column bxiQtyDigit = new Column();
        bxiQtyDigit.setVisible(0);
        bxiQtyDigit.setModel("PROD_CLS.QTY_DIGIT");

        Column bxiColorId = new Column();
        bxiColorId.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
        bxiColorId.setVisible(0);
        bxiColorId.setModel("COLOR.COLOR_ID");

        Column bxiColorCode = new Column();
        bxiColorCode.setCustomEditable(true);
        bxiColorCode.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
        bxiColorCode.setVisible(0);
        bxiColorCode.setPickList(new PickListDescriptor(this.colorDataSet,
                new String[] {"COLOR_ID"}, new String[] {
                "COLOR_CODE"}, new String[] {"COLOR_ID"}, "COLOR_CODE", true));
        bxiColorCode.setModel("COLOR.COLOR_CODE");

        Column bxiColorName = new Column();
        bxiColorName.setPickList(new PickListDescriptor(this.colorDataSet,
                new String[] {"COLOR_ID"}, new String[] {
                "COLOR_NAME"}, new String[] {"COLOR_ID"}, "COLOR_NAME", true));
        bxiColorName.setModel("COLOR.COLOR_NAME");
        bxiColorName.setEditable(false);

        Column bxiEdition = new Column();
        bxiEdition.setModel("PRODUCT.EDITION");
        bxiEdition.setCustomEditable(true);
        bxiEdition.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
        bxiEdition.setVisible(0);

        Column bxiEditionDesc = new Column();
        bxiEditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
        bxiEditionDesc.setEditable(false);
        bxiEditionDesc.setPickList(new PickListDescriptor(this.editionDataSet,
                new String[] {"CODE"}, new String[] {
                "DESCRIPTION"}, new String[] {"EDITION"}, "DESCRIPTION",
                true));

        Column bxiEgnStr = new Column();
        bxiEgnStr.setVisible(0);
        bxiEgnStr.setModel("IBI_BXI.EGN_STR");

        Column bxiMkUnitPrice = new Column();
        bxiMkUnitPrice.addColumnChangeListener(new BxiDataSetMkUnitPriceColumnChangeListener());
        bxiMkUnitPrice.setModel("IBI_DTL.MK_UNIT_PRICE");

        Column bxiSatId = new Column();
        bxiSatId.setVisible(0);
        bxiSatId.setModel("IBI_BXI.SAT_ID");

        Column bxiSatNum = new Column();
        bxiSatNum.setModel("SAT.SAT_NUM");

        Column bxiSatName = new Column();
        bxiSatName.setModel("SAT.SAT_NAME");
        bxiSatName.setPickList(new PickListDescriptor(this.satDataSet,
                new String[] {"SAT_ID"}, new String[] {
                "SAT_NAME"}, new String[] {"SAT_ID"}, "SAT_NAME", true));
        bxiSatName.setEditable(false);
        bxiSatName.setVisible(0);

        Column blkSpecId = new Column();
        blkSpecId.setModel("SPEC.SPEC_ID");
        // Renamed so it does not clash with the SPEC_ID column further down, which uses the same
        // model.
        blkSpecId.setColumnName("BLK_SPEC_ID");
        blkSpecId.setVisible(0);

        Column blkSpecNum = new Column();
        blkSpecNum.setModel("SPEC.SPEC_NUM");
        blkSpecNum.setColumnName("BLK_SPEC_NUM");
        blkSpecNum.setCustomEditable(true);
        blkSpecNum.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
        blkSpecNum.setVisible(0);

        Column blkSpecName = new Column();
        blkSpecName.setModel("SPEC.SPEC_NAME");
        blkSpecName.setColumnName("BLK_SPEC_NAME");
        blkSpecName.setEditable(false);
        // The picklist matches SPEC_ID against this row's BLK_SPEC_ID, so renaming BLK_SPEC_ID
        // would stop the name lookup.
        blkSpecName.setPickList(new PickListDescriptor(this.specDataSet,
                new String [] {"SPEC_ID"}, new String [] {"SPEC_NAME"}, new String[] {"BLK_SPEC_ID"}, "SPEC_NAME", true));
        blkSpecName.setVisible(0);

        Column bxiUnitCode = new Column();
        bxiUnitCode.setEditable(false);
        bxiUnitCode.setModel("BXI_UNIT.BXI_UNIT_CODE");

        Column bxiUnitName = new Column();
        bxiUnitName.setEditable(false);
        bxiUnitName.setModel("BXI_UNIT.BXI_UNIT_NAME");

        Column bxiUnitQty = new Column();
        bxiUnitQty.setVisible(0);
        bxiUnitQty.setModel("IBI_BXI.UNIT_QTY");

        Column bxiReqdDate = new Column();
        bxiReqdDate.setModel("IBI_BXI.REQD_DATE");

        Column bxiBox = new Column();
        bxiBox.setModel("IBI_BXI.BOX");

        Column boxQty = new Column();
        boxQty.setModel("IBI_DTL.QTY");
        // Shares a model with the box quantity column, so it gets its own name; BOX_QTY_SUM
        // aggregates it by this name.
        boxQty.setColumnName("BOX_QTY");
        boxQty.setEditable(false);
        boxQty.setCalcType(1);

        Column boxVal = new Column();
        boxVal.setModel("IBI_DTL.VAL");
        // Shares a model with the box value column; BOX_VAL_SUM aggregates it by this name.
        boxVal.setColumnName("BOX_VAL");
        boxVal.setEditable(false);
        boxVal.setCalcType(1);

        Column bxiSpecId = new Column();
        bxiSpecId.setVisible(0);
        bxiSpecId.setModel("SPEC.SPEC_ID");

        Column bxiSpecNum = new Column();
        bxiSpecNum.setPickList(new PickListDescriptor(this.specDataSet,
                new String [] {"SPEC_ID"}, new String [] {"SPEC_NUM"}, new String [] {"SPEC_ID"}, "SPEC_NUM", true));
        bxiSpecNum.setVisible(0);
        bxiSpecNum.setModel("SPEC.SPEC_NUM");

        Column bxiQty = new Column();
        bxiQty.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
        bxiQty.setModel("IBI_DTL.QTY");

        Column bxiVal = new Column();
        bxiVal.setEditable(false);
        bxiVal.setModel("IBI_DTL.VAL");

        Column bxiDiscRate = new Column();
        bxiDiscRate.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());
        bxiDiscRate.setModel("PSI_DTL.DISC_RATE");

        Column bxiFnlPrice = new Column();
        bxiFnlPrice.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());
        bxiFnlPrice.setModel("PSI_DTL.FNL_PRICE");

        Column bxiUnitPrice = new Column();
        bxiUnitPrice.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());
        bxiUnitPrice.setModel("IBI_DTL.UNIT_PRICE");

        Column bxiTax = new Column();
        bxiTax.setEditable(false);
        bxiTax.setVisible(0);
        bxiTax.setModel("IBI_DTL.TAX");

        Column bxiMkv = new Column();
        bxiMkv.setEditable(false);
        bxiMkv.setVisible(0);
        bxiMkv.setModel("IBI_DTL.MKV");

        Column bxiTaxRate = new Column();
        bxiTaxRate.addColumnChangeListener(new BxiDataSetTaxRateColumnChangeListener());
        bxiTaxRate.setModel("IBI_DTL.TAX_RATE");

        Column bxiRemarks = new Column();
        bxiRemarks.setModel("IBI_BXI.REMARKS");

        Column bxiLineNum = new Column();
        bxiLineNum.setVisible(0);
        bxiLineNum.setModel("IBI_BXI.LINE_NUM");

        Column bxiMaxLineNum = new Column();
        bxiMaxLineNum.setVisible(0);
        bxiMaxLineNum.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        bxiMaxLineNum.setCalcType(2);
        bxiMaxLineNum.setScale(0);
        bxiMaxLineNum.setPrecision(6);
        bxiMaxLineNum.setDataType(10);
        bxiMaxLineNum.setColumnName("MAX_LINE_NUM");

        Column boxSum = new Column();
        boxSum.setVisible(0);
        boxSum.setModel("IBI_BXI.BOX");
        boxSum.setColumnName("BOX_SUM");
        // Sums BOX over the box rows.
        boxSum.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
        boxSum.setCalcType(2);

        Column boxQtySum = new Column();
        boxQtySum.setVisible(0);
        boxQtySum.setModel("IBI_DTL.QTY");
        boxQtySum.setColumnName("BOX_QTY_SUM");
        // Aggregates the BOX_QTY column declared above, so that column has to stay in the set
        // under that name.
        boxQtySum.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
        boxQtySum.setCalcType(2);

        Column boxValSum = new Column();
        boxValSum.setVisible(0);
        boxValSum.setModel("IBI_DTL.VAL");
        boxValSum.setColumnName("BOX_VAL_SUM");
        // Aggregates the BOX_VAL column declared above, so that column has to stay in the set
        // under that name.
        boxValSum.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
        boxValSum.setCalcType(2);

        this.bxiDataSet.setColumns(new Column[] {bxiProdId, bxiProdCode, bxiProdClsId, bxiProdClsCode,
                              bxiProdName, bxiSpecGrpId, bxiQtyDigit, bxiColorId, bxiColorCode, bxiColorName,
                              bxiEdition, bxiEditionDesc, bxiUnitPrice, bxiDiscRate, bxiFnlPrice, bxiTax,
                              bxiTaxRate, bxiMkv, bxiReqdDate, bxiLineNum, bxiMkUnitPrice, bxiEgnStr,
                              bxiSatId, bxiSatNum, bxiSatName, bxiUnitQty, blkSpecId, blkSpecNum,
                              blkSpecName, bxiSpecId, bxiSpecNum, bxiUnitCode, bxiUnitName, bxiQty,
                              bxiVal, bxiBox, boxQty, boxVal, bxiRemarks, bxiLineNum, bxiMaxLineNum,
                              boxSum, boxQtySum, boxValSum
        });
        this.bxiDataSet.open();

        this.docAttrDataSet = new StorageDataSet();
        // The load listener is added before the set is opened.
        this.docAttrDataSet.addLoadListener(new DocAttrDataSetLoadListener());
        Column docDataType = new Column();
        docDataType.setModel("DOC_ATTR.ATTR_TYPE");
        Column docAttrVal = new Column();
        docAttrVal.setModel("DOC_ATTR.ATTR_VAL");
        this.docAttrDataSet.setColumns(new Column[] {docDataType,docAttrVal});
        this.docAttrDataSet.open();

        this.setTitle(DataModel.getDefault().getCaption("IBI"));

        GridBagLayout gridBagLayout2 = new GridBagLayout();
        // Rows and columns of 5 are fixed gaps; those of 0 size to their contents.
        gridBagLayout2.rowHeights = new int[] {5, 0, 5};
        gridBagLayout2.columnWidths = new int[] {
                5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 0};
        this.detailSummaryExtendedPanel.setLayout(gridBagLayout2);

        formPane.setResizeWeight(0);

        GridBagLayout gridBagLayout4 = new GridBagLayout();
        gridBagLayout4.columnWidths = new int[] {
                5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        gridBagLayout4.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5};
        this.masterPanel.setLayout(gridBagLayout4);

        // Sizes are counted in table rows, so they grow with the font: 12 and 10 row heights for
        // the list.
        this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 12, this.listTable.getRowHeight() * 10));
        this.detailTablePane.setPreferredSize(new Dimension(this.detailTable.getRowHeight() * 32, this.detailTable.getRowHeight() * 13));

        this.ibiNumLabel = new JLabel();
        this.ibiNumLabel.setText(DataModel.getDefault().getLabel("IBI.IBI_NUM"));
        this.masterPanel.add(this.ibiNumLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.docNumberField = new JdbTextField();
        this.docNumberField.setColumns(8);
        this.docNumberField.setDataSet(this.masterDataSet);
        this.docNumberField.setColumnName("IBI_NUM");
        this.docNumberField.setEditable(false);
        this.masterPanel.add(this.docNumberField,   new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.docDateLabel = new JLabel();
        this.docDateLabel.setText(DataModel.getDefault().getLabel("IBI.DOC_DATE"));
        this.masterPanel.add(this.docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.docDateField = new JdbTextField();
        this.docDateField.setColumns(8);
        this.docDateField.setDataSet(this.masterDataSet);
        this.docDateField.setColumnName("DOC_DATE");
        this.docDateField.setEditable(false);
        this.masterPanel.add(this.docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.ibiTypeLabel = new JLabel();
        this.ibiTypeLabel.setForeground(SystemColor.activeCaption);
        this.ibiTypeLabel.setText(DataModel.getDefault().getLabel("IBI.IBI_TYPE"));
        this.masterPanel.add(this.ibiTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.ibiTypeCombo = new JdbComboBox();
        // An eight-character prototype fixes the combo width, whatever the descriptions are.
        this.ibiTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        this.ibiTypeCombo.setDataSet(this.masterDataSet);
        this.ibiTypeCombo.setColumnName("IBI_TYPE_DESC");
        this.masterPanel.add(this.ibiTypeCombo,   new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.delivWarehLabel = new JLabel();
        this.delivWarehLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
        this.masterPanel.add(this.delivWarehLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.delivWarehPanel = new JPanel();
        this.delivWarehPanel.setLayout(new BorderLayout());
        this.masterPanel.add(this.delivWarehPanel, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.delivWarehNumField = new JdbTextField();
        this.delivWarehNumField.setColumns(8);
        this.delivWarehNumField.setDataSet(this.masterDataSet);
        this.delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
        this.delivWarehPanel.add(delivWarehNumField);

        this.delivWarehFindButton = new JdbButton();
        this.delivWarehFindButton.setDataSet(this.masterDataSet);
        this.delivWarehFindButton.setColumnName("DELIV_WAREH_NUM");
        this.delivWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        this.delivWarehFindButton.setMargin(new Insets(0,0,0,0));
        this.delivWarehPanel.add(this.delivWarehFindButton, BorderLayout.EAST);

        this.delivWarehNameLabel = new JLabel();
        this.delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
        this.masterPanel.add(this.delivWarehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.delivWarehNameField = new JdbTextField();
        this.delivWarehNameField.setColumns(24);
        this.delivWarehNameField.setDataSet(this.masterDataSet);
        this.delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
        this.delivWarehNameField.setEditable(false);
        this.masterPanel.add(this.delivWarehNameField, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.attr1Label = new JLabel();
        this.attr1Label.setVisible(false);
        this.attr1Label.setText(DataModel.getDefault().getLabel("IBI.IBC_ATTR_1"));
        this.masterPanel.add(this.attr1Label, new GridBagConstraints(7, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.attr1ComboBox = new JdbComboBox();
        this.attr1ComboBox.setVisible(false);
        this.masterPanel.add(this.attr1ComboBox,   new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.rcvWarehLabel = new JLabel();
        this.rcvWarehLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
        this.masterPanel.add(this.rcvWarehLabel, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.rcvWarehPanel = new JPanel();
        this.rcvWarehPanel.setLayout(new BorderLayout());
        this.masterPanel.add(this.rcvWarehPanel, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.textField = new JdbTextField();
        this.textField.setColumns(8);
        this.textField.setDataSet(this.masterDataSet);
        this.textField.setColumnName("RCV_WAREH_NUM");
        this.rcvWarehPanel.add(textField);

        this.rcvWarehFindButton = new JdbButton();
        this.rcvWarehFindButton.setDataSet(this.masterDataSet);
        this.rcvWarehFindButton.setColumnName("RCV_WAREH_NUM");
        this.rcvWarehFindButton.setMargin(new Insets(0,0,0,0));
        this.rcvWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        this.rcvWarehPanel.add(this.rcvWarehFindButton, BorderLayout.EAST);

        this.rcvWarehNameLabel = new JLabel();
        this.rcvWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
        this.masterPanel.add(this.rcvWarehNameLabel,   new GridBagConstraints(4, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.attr2TextField = new JdbTextField();
        this.attr2TextField.setColumns(24);
        this.attr2TextField.setDataSet(this.masterDataSet);
        this.attr2TextField.setColumnName("RCV_WAREH_NAME");
        this.attr2TextField.setEditable(false);
        this.masterPanel.add(attr2TextField, new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.attr2Label = new JLabel();
        this.attr2Label.setVisible(false);
        this.attr2Label.setText(DataModel.getDefault().getLabel("IBI.IBC_ATTR_2"));
        this.masterPanel.add(this.attr2Label, new GridBagConstraints(7, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.attr2ComboBox = new JdbComboBox();
        this.attr2ComboBox.setVisible(false);
        this.masterPanel.add(this.attr2ComboBox,  new GridBagConstraints(8, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.tfrNumLabel = new JLabel();
        this.tfrNumLabel.setText(DataModel.getDefault().getLabel("IBI.TFR_NUM"));
        this.masterPanel.add(this.tfrNumLabel, new GridBagConstraints(1, 6, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.tfrNumPanel = new JPanel();
        this.tfrNumPanel.setLayout(new BorderLayout());
        this.masterPanel.add(tfrNumPanel,  new GridBagConstraints(2, 6, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        this.tfrNumField = new JdbTextField();
        this.tfrNumField.setColumns(8);
        this.tfrNumField.setDataSet(this.masterDataSet);
        this.tfrNumField.setColumnName("TFR_NUM");
        this.tfrNumPanel.add(this.tfrNumField, BorderLayout.CENTER);

        this.tfrNumFindButton = new JdbButton();
        this.tfrNumFindButton.setDataSet(this.masterDataSet);
        this.tfrNumFindButton.setColumnName("TFR_NUM");
        this.tfrNumFindButton.setMargin(new Insets(0,0,0,0));
        this.tfrNumFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        this.tfrNumPanel.add(this.tfrNumFindButton, BorderLayout.EAST);

        this.tfrNameLabel = new JLabel();
        this.tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
        this.masterPanel.add(this.tfrNameLabel,   new GridBagConstraints(4, 6, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.tfrNameField = new JdbTextField();
        this.tfrNameField.setColumns(24);
        this.tfrNameField.setEditable(false);
        this.tfrNameField.setDataSet(this.masterDataSet);
        this.tfrNameField.setColumnName("TFR_NAME");
        // Spans four grid columns, so the name field reaches the right edge of the attribute
        // columns.
        this.masterPanel.add(this.tfrNameField,   new GridBagConstraints(5, 6, 4, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.detailTtlQtyLabel = new JLabel();
        this.detailSummaryExtendedPanel.add(this.detailTtlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("IBI.TTL_QTY"));

        this.detailTtlQtyValueLabel = new JdbLabel();
        this.detailTtlQtyValueLabel.setDataSet(this.detailDataSet);
        this.detailTtlQtyValueLabel.setColumnName("QTY_SUM");
        this.detailSummaryExtendedPanel.add(this.detailTtlQtyValueLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.detailTtlValLabel = new JLabel();
        this.detailSummaryExtendedPanel.add(this.detailTtlValLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.detailTtlValLabel.setText(DataModel.getDefault().getLabel("IBI.TTL_VAL"));

        this.detailTtlValValueLabel = new JdbLabel();
        this.detailTtlValValueLabel.setDataSet(this.detailDataSet);
        this.detailTtlValValueLabel.setColumnName("VAL_SUM");
        this.detailSummaryExtendedPanel.add(this.detailTtlValValueLabel, new GridBagConstraints(5, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.detailTtlTaxLabel = new JLabel();
        this.detailSummaryExtendedPanel.add(this.detailTtlTaxLabel, new GridBagConstraints(7, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.detailTtlTaxLabel.setText(DataModel.getDefault().getLabel("IBI.TTL_TAX"));

        this.detailTtlTaxValueLabel = new JdbLabel();
        this.detailTtlTaxValueLabel.setDataSet(this.detailDataSet);
        this.detailTtlTaxValueLabel.setColumnName("TAX_SUM");
        this.detailSummaryExtendedPanel.add(this.detailTtlTaxValueLabel, new GridBagConstraints(8, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.detailTtlMkvLabel = new JLabel();
        this.detailSummaryExtendedPanel.add(this.detailTtlMkvLabel, new GridBagConstraints(10, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.detailTtlMkvLabel.setText(DataModel.getDefault().getLabel("IBI.TTL_MKV"));

        this.detailTtlMkvValueLabel = new JdbLabel();
        this.detailTtlMkvValueLabel.setDataSet(this.detailDataSet);
        this.detailTtlMkvValueLabel.setColumnName("MKV_SUM");
        this.detailSummaryExtendedPanel.add(this.detailTtlMkvValueLabel, new GridBagConstraints(11, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.detailToolBar.addSeparator();

        this.detailImportButton = new JButton();
        this.detailImportButton.setAction(this.detailImportAction);
        // The text is cleared after setAction so the button shows only the action's icon.
        this.detailImportButton.setText("");
        this.detailToolBar.add(this.detailImportButton);

        this.detailToolBar.addSeparator();

        this.assisInfoCheckBox = new JCheckBox();
        this.assisInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
        this.assisInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
        this.detailToolBar.add(this.assisInfoCheckBox);

        this.assisInputCheckBox = new JCheckBox();
        this.assisInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
        this.assisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        this.detailToolBar.add(this.assisInputCheckBox);

        this.classColorCheckBox = new JCheckBox();
        this.classColorCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
        this.classColorCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        this.detailToolBar.add(this.classColorCheckBox);

        this.detailFillerPanel = new JPanel();
        this.detailFillerPanel.setLayout(new BorderLayout());
        this.detailSummaryExtendedPanel.add(this.detailFillerPanel, new GridBagConstraints(12, 1, 1, 2, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        this.bxiInputHolder = new JPanel();
        this.bxiInputHolder.setLayout(new FlowLayout());
        this.formFooterPanel.add(this.bxiInputHolder, BorderLayout.WEST);

        this.progressDescLabel = new JdbLabel();
        this.progressDescLabel.setDataSet(this.masterDataSet);
        this.progressDescLabel.setColumnName("PROGRESS_DESC");
        this.bxiInputHolder.add(this.progressDescLabel);

        this.infoLabel = new JLabel();
        this.infoLabel.setForeground(SystemColor.red);
        this.infoLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
        this.bxiInputHolder.add(this.infoLabel);

        this.cancelLabel = new JLabel();
        this.cancelLabel.setForeground(SystemColor.red);
        this.cancelLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
        this.bxiInputHolder.add(this.cancelLabel);

        this.buttonPanel = new JPanel();
        GridBagLayout gridBagLayout5 = new GridBagLayout();
        gridBagLayout5.rowHeights = new int[] {5, 0, 5};
        gridBagLayout5.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
        this.buttonPanel.setLayout(gridBagLayout5);
        this.formFooterPanel.add(this.buttonPanel, BorderLayout.EAST);

        this.oprLabel = new JLabel();
        this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
        this.buttonPanel.add(this.oprLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.oprNumLabel = new JdbLabel();
        this.oprNumLabel.setDataSet(this.masterDataSet);
        this.oprNumLabel.setColumnName("OPR_NUM");
        this.buttonPanel.add(this.oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.oprNameLabel = new JdbLabel();
        this.oprNameLabel.setDataSet(this.masterDataSet);
        this.oprNameLabel.setColumnName("OPR_NAME");
        this.buttonPanel.add(this.oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.chkrLabel = new JLabel();
        this.chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
        this.buttonPanel.add(this.chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.chkrNumLabel = new JdbLabel();
        this.chkrNumLabel.setDataSet(this.masterDataSet);
        this.chkrNumLabel.setColumnName("CHKR_NUM");
        this.buttonPanel.add(this.chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.chkrNameLabel = new JdbLabel();
        this.chkrNameLabel.setDataSet(this.masterDataSet);
        this.chkrNameLabel.setColumnName("CHKR_NAME");
        this.buttonPanel.add(this.chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.panel = new JPanel();
        this.panel.setLayout(new BorderLayout());
        this.detailFooterPanel.add(this.panel, BorderLayout.NORTH);

        this.pssInfoPanel = new PssInfoPanel();
        this.pssInfoPanel.setVisible(false);
        this.panel.add(pssInfoPanel, BorderLayout.NORTH);

        this.productInputPanel = new ProductInputPanel();
        this.productInputPanel.setVisible(false);
        this.panel.add(this.productInputPanel, BorderLayout.SOUTH);

        this.bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());

        bxiInputHolderPanel = new JPanel();
        bxiInputHolderPanel.setLayout(new BorderLayout());
        bottomPanel.add(bxiInputHolderPanel, BorderLayout.NORTH);

        productBxiInputPanel = new ProductBxiInputPanel();
        bxiInputHolderPanel.add(this.productBxiInputPanel, BorderLayout.SOUTH);
        this.productBxiInputPanel.setVisible(false);

        this.bxiDetailPanel = new JPanel();
        this.bxiDetailPanel.setLayout(new BorderLayout());
        // Tabs appear in the order they are added; the box tab comes first.
        this.detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),DataModel.getDefault().getCaption("BXI_INFO")), null, this.bxiDetailPanel, null);

        this.bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),DataModel.getDefault().getCaption("BXI")));
        bxiDetailPanel.add(this.bxiToolBar, BorderLayout.NORTH );

        this.bxiNewButton = new JButton();
        this.bxiNewButton.setAction(this.bxiNewAction);
        this.bxiNewButton.setText("");
        this.bxiToolBar.add(this.bxiNewButton);

        this.bxiBatchButton = new JButton();
        this.bxiBatchButton.setAction(this.bxiBatchAction);
        this.bxiBatchButton.setText("");
        this.bxiToolBar.add(this.bxiBatchButton);

        this.bxiDeleteButton = new JButton();
        this.bxiDeleteButton.setAction(this.bxiDeleteAction);
        this.bxiDeleteButton.setText("");
        this.bxiToolBar.add(this.bxiDeleteButton);

        this.bxiClearButton = new JButton();
        this.bxiClearButton.setAction(this.bxiClearAction);
        this.bxiClearButton.setText("");
        this.bxiToolBar.add(this.bxiClearButton);

        this.bxiToolBar.addSeparator();

        this.checkBox = new JCheckBox();
        this.checkBox.addItemListener(new BxiAssisInputCheckItemListener());
        this.checkBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        this.bxiToolBar.add(checkBox);

        this.bxiTableScrollPane = new TableScrollPane();
        bxiDetailPanel.add(this.bxiTableScrollPane);
        this.detailTdDataSet = new TdDataSet();
        this.detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
        this.detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());

        this.bxiTable = new JdbTable();
        this.bxiTable.setName("bxiTable");
        this.bxiTdDataSet = new TdDataSet();
        this.bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
        this.bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
        this.bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
        this.bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
        // The box table binds to this wrapper, not to bxiDataSet directly; the wrapper's listeners
        // are added first.
        this.bxiTdDataSet.setDataSet(this.bxiDataSet);
        this.bxiTableScrollPane.setViewportView(this.bxiTable);
        this.bxiTableScrollPane.setPreferredSize(new Dimension(this.bxiTable.getRowHeight() * 32, this.bxiTable.getRowHeight() * 13));
        this.bxiTable.setDataSet(this.bxiTdDataSet);

        bxiDetailPanel.add(bottomPanel, BorderLayout.SOUTH);

        this.summaryTtlPanel = new JPanel();
        GridBagLayout gridBagLayout6 = new GridBagLayout();
        gridBagLayout6.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5,  0, 0, 5};
        gridBagLayout6.rowHeights = new int[] {5, 0, 5};
        this.summaryTtlPanel.setLayout(gridBagLayout6);
        bottomPanel.add(this.summaryTtlPanel, BorderLayout.WEST);

        this.summaryTtlBoxLabel = new JLabel();
        this.summaryTtlBoxLabel.setText(DataModel.getDefault().getLabel("IBI.TTL_BOX"));
        this.summaryTtlPanel.add(this.summaryTtlBoxLabel,  new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.boxSumLabel = new JdbLabel();
        this.boxSumLabel.setDataSet(bxiTdDataSet);
        // The label shows 0 until the data set supplies a value.
        this.boxSumLabel.setText("0");
        this.summaryTtlPanel.add(this.boxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.summaryTtlQtyLabel = new JLabel();
        this.summaryTtlQtyLabel.setText(DataModel.getDefault().getLabel("IBI.TTL_QTY"));
        this.summaryTtlPanel.add(this.summaryTtlQtyLabel,  new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.boxQtySumLabel = new JdbLabel();
        this.boxQtySumLabel.setDataSet(bxiTdDataSet);
        this.summaryTtlPanel.add(this.boxQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.boxQtySumLabel.setText("0");

        this.summaryTtlValLabel = new JLabel();
        this.summaryTtlValLabel.setText(DataModel.getDefault().getLabel("IBI.TTL_VAL"));
        this.summaryTtlPanel.add(this.summaryTtlValLabel,  new GridBagConstraints(7, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.boxValSumLabel = new JdbLabel();
        this.boxValSumLabel.setDataSet(bxiTdDataSet);
        this.summaryTtlPanel.add(this.boxValSumLabel, new GridBagConstraints(8, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.boxValSumLabel.setText("0");

        this.rowCountPanel = new JPanel();
        GridBagLayout gridBagLayout7 = new GridBagLayout();
        gridBagLayout7.columnWidths = new int[] {0, 7};
        rowCountPanel.setLayout(gridBagLayout7);
        bottomPanel.add(rowCountPanel, BorderLayout.EAST);

        this.rowCountLabel2 = new JLabel();
        this.rowCountLabel2.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        this.rowCountPanel.add(this.rowCountLabel2, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.rowCountLabel = new JLabel();
        this.rowCountLabel.setText("0");
        this.rowCountPanel.add(this.rowCountLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.basicInfoPanel = new JPanel();
        GridBagLayout gridBagLayout9 = new GridBagLayout();
        gridBagLayout9.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 0};
        gridBagLayout9.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        this.basicInfoPanel.setLayout(gridBagLayout9);
        this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, this.basicInfoPanel, null);

        this.basicTtlQtyLabel = new JLabel();
        this.basicTtlQtyLabel.setText(DataModel.getDefault().getLabel("IBI.TTL_QTY"));
        this.basicInfoPanel.add(this.basicTtlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.basicTtlQtyField = new JdbTextField();
        this.basicTtlQtyField.setEditable(false);
        this.basicTtlQtyField.setDataSet(this.masterDataSet);
        this.basicTtlQtyField.setColumnName("TTL_QTY");
        this.basicInfoPanel.add(this.basicTtlQtyField,  new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.basicTtlValLabel = new JLabel();
        this.basicTtlValLabel.setText(DataModel.getDefault().getLabel("IBI.TTL_VAL"));
        this.basicInfoPanel.add(this.basicTtlValLabel, new GridBagConstraints(4, 1, 1, 1,  0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.basicTtlValField = new JdbTextField();
        this.basicTtlValField.setEditable(false);
        this.basicTtlValField.setDataSet(this.masterDataSet);
        this.basicTtlValField.setColumnName("TTL_VAL");
        this.basicInfoPanel.add(this.basicTtlValField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.basicTtlTaxLabel = new JLabel();
        this.basicTtlTaxLabel.setText(DataModel.getDefault().getLabel("IBI.TTL_TAX"));
        this.basicInfoPanel.add(this.basicTtlTaxLabel,  new GridBagConstraints(7, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.basicTtlTaxField = new JdbTextField();
        this.basicTtlTaxField.setEditable(false);
        this.basicTtlTaxField.setDataSet(this.masterDataSet);
        this.basicTtlTaxField.setColumnName("TTL_TAX");
        this.basicTtlTaxField.setColumns(10);
        this.basicInfoPanel.add(this.basicTtlTaxField,   new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.basicTtlMkvLabel = new JLabel();
        this.basicTtlMkvLabel.setText(DataModel.getDefault().getLabel("IBI.TTL_MKV"));
        this.basicInfoPanel.add(this.basicTtlMkvLabel, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.basicTtlMkvField = new JdbTextField();
        this.basicTtlMkvField.setEditable(false);
        this.basicTtlMkvField.setDataSet(this.masterDataSet);
        this.basicTtlMkvField.setColumnName("TTL_MKV");
        this.basicInfoPanel.add(this.basicTtlMkvField,   new GridBagConstraints(2, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.basicTtlBoxLabel = new JLabel();
        this.basicTtlBoxLabel.setText(DataModel.getDefault().getLabel("IBI.TTL_BOX"));
        this.basicInfoPanel.add(this.basicTtlBoxLabel, new GridBagConstraints(4, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.basicTtlBoxField = new JdbTextField();
        this.basicTtlBoxField.setEditable(false);
        this.basicTtlBoxField.setDataSet(this.masterDataSet);
        this.basicTtlBoxField.setColumnName("TTL_BOX");
        this.basicInfoPanel.add(this.basicTtlBoxField,  new GridBagConstraints(5, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.opTimeLabel = new JLabel();
        this.opTimeLabel.setText(DataModel.getDefault().getLabel("IBI.OP_TIME"));
        this.basicInfoPanel.add(this.opTimeLabel, new GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.opTimeField = new JdbTextField();
        this.opTimeField.setDataSet(this.masterDataSet);
        this.opTimeField.setColumnName("OP_TIME");
        this.opTimeField.setEditable(false);
        this.opTimeField.setColumns(10);
        this.basicInfoPanel.add(this.opTimeField,   new GridBagConstraints(2, 5, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.chkTimeLabel = new JLabel();
        this.chkTimeLabel.setText(DataModel.getDefault().getLabel("IBI.CHK_TIME"));
        this.basicInfoPanel.add(this.chkTimeLabel, new GridBagConstraints(4, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.chkTimeField = new JdbTextField();
        this.chkTimeField.setDataSet(this.masterDataSet);
        this.chkTimeField.setColumnName("CHK_TIME");
        this.chkTimeField.setEditable(false);
        this.chkTimeField.setColumns(10);
        this.basicInfoPanel.add(this.chkTimeField,  new GridBagConstraints(5, 5, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.basicBottomPanel = new JPanel();
        basicBottomPanel.setLayout(new BorderLayout());
        // A weight of 1 lets this panel take the spare height and keep the fields at the top.
        this.basicInfoPanel.add(this.basicBottomPanel, new GridBagConstraints(1, 6, 8, 1, 0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        this.controlInfoPanel = new JPanel();
        GridBagLayout gridBagLayout10 = new GridBagLayout();
        gridBagLayout10.rowHeights = new int[] {5, 0, 5};
        gridBagLayout10.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        this.controlInfoPanel.setLayout(gridBagLayout10);
        this.detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, this.controlInfoPanel, null);

        this.bxiEnabledLabel = new JLabel();
        this.bxiEnabledLabel.setForeground(SystemColor.activeCaption);
        this.bxiEnabledLabel.setText(DataModel.getDefault().getLabel("IBI.BXI_ENABLED"));
        this.controlInfoPanel.add(this.bxiEnabledLabel,  new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.bxiEnabledCombo = new JdbComboBox();
        this.bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        this.bxiEnabledCombo.setDataSet(this.masterDataSet);
        this.bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
        this.controlInfoPanel.add(this.bxiEnabledCombo,    new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.rqdCtrlLabel = new JLabel();
        this.rqdCtrlLabel.setForeground(SystemColor.activeCaption);
        this.rqdCtrlLabel.setText(DataModel.getDefault().getLabel("IBI.RQD_CTRL"));
        this.controlInfoPanel.add(this.rqdCtrlLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.reqdCtrlCombo = new JdbComboBox();
        this.reqdCtrlCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        this.reqdCtrlCombo.setDataSet(this.masterDataSet);
        this.reqdCtrlCombo.setColumnName("RQD_CTRL_DESC");
        this.controlInfoPanel.add(this.reqdCtrlCombo,  new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.reqdDateLabel = new JLabel();
        this.reqdDateLabel.setText(DataModel.getDefault().getLabel("IBI.REQD_DATE"));
        this.controlInfoPanel.add(this.reqdDateLabel, new GridBagConstraints(7, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.reqdDatePicker = new JdbDatePicker();
        this.reqdDatePicker.setDataSet(this.masterDataSet);
        this.reqdDatePicker.setColumnName("REQD_DATE");
        this.controlInfoPanel.add(this.reqdDatePicker,   new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.reqdDatePanel = new JPanel();
        this.reqdDatePanel.setLayout(new BorderLayout());
        this.controlInfoPanel.add(this.reqdDatePanel,  new GridBagConstraints(3, 2, 1, 1, 0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.orderPanel = new JPanel();
        GridBagLayout gridBagLayout3 = new GridBagLayout();
        gridBagLayout3.rowHeights = new int[] {5, 5};
        gridBagLayout3.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        this.orderPanel.setLayout(gridBagLayout3);
        this.detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null, this.orderPanel, null);

        this.prodCatIdLabel = new JLabel();
        this.prodCatIdLabel.setText(DataModel.getDefault().getLabel("PSC.PROD_CAT_ID"));
        this.orderPanel.add(this.prodCatIdLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.prodCatPanel = new JPanel();
        this.prodCatPanel.setLayout(new BorderLayout());
        this.orderPanel.add(this.prodCatPanel,  new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.ibiNumField = new JdbTextField();
        this.ibiNumField.setDataSet(this.masterDataSet);
        this.ibiNumField.setColumnName("PROD_CAT_ID");
        this.prodCatPanel.add(this.ibiNumField,  BorderLayout.CENTER);

        this.lookupButton = new JdbButton();
        this.lookupButton.setMargin(new Insets(0,0,0,0));
        this.lookupButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        this.lookupButton.setDataSet(this.masterDataSet);
        this.lookupButton.setColumnName("PROD_CAT_ID");
        this.prodCatPanel.add(this.lookupButton,  BorderLayout.EAST);

        this.prodCatNameLabel = new JLabel();
        this.prodCatNameLabel.setText(DataModel.getDefault().getLabel("PROD_CAT.PROD_CAT_NAME"));
        this.orderPanel.add(this.prodCatNameLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.prodCatNameField = new JdbTextField();
        this.prodCatNameField.setEditable(false);
        this.prodCatNameField.setDataSet(this.masterDataSet);
        this.prodCatNameField.setColumnName("PROD_CAT_NAME");
        this.orderPanel.add(this.prodCatNameField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.ordTypeLabel = new JLabel();
        this.ordTypeLabel.setText(DataModel.getDefault().getLabel("PSC.ORD_TYPE"));
        this.orderPanel.add(this.ordTypeLabel,  new GridBagConstraints(7, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.ordTypeCombo = new JdbComboBox();
        this.ordTypeCombo.setDataSet(this.masterDataSet);
        this.ordTypeCombo.setColumnName("ORD_TYPE_DESC");
        this.orderPanel.add(this.ordTypeCombo,  new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.otherFillerPanel = new JPanel();
        // Takes the spare space in both directions so the fields stay at the top left.
        this.orderPanel.add(this.otherFillerPanel,  new GridBagConstraints(1, 2, 8, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        this.propertiesTab = new JPanel();
        this.detailPane.addTab(DataModel.getDefault().getCaption("PROPERTY"), null, this.propertiesTab, null  );
        GridBagLayout gridBagLayout14 = new GridBagLayout();
        gridBagLayout14.rowHeights = new int[] {5,0, 5};
        gridBagLayout14.columnWidths = new int[] {5, 0, 5};
        this.propertiesTab.setLayout(gridBagLayout14);

        this.propertyListPanel = new PropertyListPanel();
        this.propertiesTab.add(this.propertyListPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        this.propertyFillerPanel = new JPanel();
        this.propertiesTab.add(this.propertyFillerPanel,   new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        this.remarksPanel = new JPanel();
        this.remarksPanel.setLayout(new BorderLayout());
        this.detailPane.addTab(DataModel.getDefault().getCaption("IBI.REMARKS"), null, this.remarksPanel, null);

        this.remarksScrollPane = new JScrollPane(  );
        this.remarksPanel.add(this.remarksScrollPane, BorderLayout.CENTER);
        this.remarksArea = new JdbTextArea();
        this.remarksArea.setDataSet(this.masterDataSet);
        this.remarksArea.setColumnName("REMARKS");
        this.remarksScrollPane.setViewportView(this.remarksArea);

        this.confirmMenuItem = new JMenuItem();
        this.confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
        this.confirmMenuItem.setAction(this.confirmAction);
        this.extOpMenu.add(confirmMenuItem);

        this.redoMenuItem = new JMenuItem();
        this.redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
        this.redoMenuItem.setAction(this.redoAction);
        this.extOpMenu.add(this.redoMenuItem);

        this.extOpMenu.addSeparator();

        this.checkMenuItem = new JMenuItem();
        this.checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
        this.checkMenuItem.setAction(this.checkAction);
        this.extOpMenu.add(checkMenuItem);

        this.menuItem = new JMenuItem();
        this.menuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
        this.menuItem.setAction(this.uncheckAction);
        this.extOpMenu.add(this.menuItem);

        this.extOpMenu.addSeparator();

        this.suspendMenuItem = new JMenuItem();
        this.suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
        this.suspendMenuItem.setAction(this.suspendAction);
        this.extOpMenu.add(this.suspendMenuItem);

        this.resumeMenuItem = new JMenuItem();
        // The caption is set after the action, so this text is what the item shows.
        this.resumeMenuItem.setAction(this.resumeAction);
        this.resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
        this.extOpMenu.add(this.resumeMenuItem);

        this.extOpMenu.addSeparator();

        this.abolishMenuItem = new JMenuItem();
        this.abolishMenuItem.setAction(this.abolishAction);
        this.abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
        this.extOpMenu.add(this.abolishMenuItem);

        GridBagLayout gridBagLayout1 = new GridBagLayout();
        gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        this.footerExtendedPanel.setLayout(gridBagLayout1);

        footerTtlQtyLabel = new JLabel();
        this.footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
        this.footerExtendedPanel.add(footerTtlQtyLabel,  new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        footerTtlQtySumLabel = new JdbLabel();
        this.footerTtlQtySumLabel.setText("0");
        this.footerTtlQtySumLabel.setDataSet(this.masterDataSet);
        this.footerTtlQtySumLabel.setColumnName("TTL_QTY_SUM");
        this.footerExtendedPanel.add(footerTtlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        footerTtlValLabel = new JLabel();
        this.footerTtlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
        this.footerExtendedPanel.add(footerTtlValLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        footerTtlValSumLabel = new JdbLabel();
        this.footerTtlValSumLabel.setText("0");
        this.footerTtlValSumLabel.setDataSet(this.masterDataSet);
        this.footerTtlValSumLabel.setColumnName("TTL_VAL_SUM");
        this.footerExtendedPanel.add(footerTtlValSumLabel,  new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.footerFillerPanel = new JPanel();
        // Weight 1 pushes the totals to the left of the footer.
        this.footerExtendedPanel.add(this.footerFillerPanel,  new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }
}
