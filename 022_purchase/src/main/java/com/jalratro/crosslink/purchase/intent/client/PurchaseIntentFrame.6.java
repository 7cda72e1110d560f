package com.jalratro.crosslink.purchase.intent.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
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
import javax.swing.JTextField;
import javax.swing.JToolBar;

public class PurchaseIntentFrame extends MasterDetailFrame {
    private JdbLabel           bxiBoxTotalValue;
    private JLabel             bxiBoxTotalCaption;
    private JLabel             rowCountLabel;
    private JLabel             rowCountCaption;
    private JPanel             rowCountPanel;
    private JPanel             bxiSummaryPanel;
    private JPanel             bxiFooterPanel;
    private JdbTable           bxiTable;
    private TableScrollPane    bxiTableScrollPane;
    private JButton            bxiToolButtonFour;
    private JButton            bxiToolButtonThree;
    private JButton            bxiToolButtonOne;
    private JButton            batchButton;
    private JToolBar           bxiToolBar;
    private JPanel             bxiPanel;
    private JdbTextField       basicTtlTaxField;
    private JLabel             basicTtlTaxCaption;
    private JdbDatePicker      reqdDatePicker;
    private JLabel             reqdDateCaption;
    private JdbTextField       textField;
    private JLabel             tfrNameCaption;
    private JdbButton          tfrNumFindButton;
    private JdbTextField       tfrNumField;
    private JPanel             tfrNumPanel;
    private JLabel             tfrNumCaption;
    private JdbComboBox        bxiEnabledCombo;
    private JLabel             bxiEnabledCaption;
    private JdbComboBox        reqdCtrlComboBox;
    private JLabel             rqdCtrlCaption;
    private JdbTextField       venderNameField;
    private JLabel             venderNameCaption;
    private JdbButton          venderNumFindButton;
    private JdbTextField       venderNumField;
    private JPanel             venderNumPanel;
    private JLabel             venderNumCaption;
    private JdbTextField       psiNumField;
    private JLabel             psiNumCaption;
    private JdbLabel           chkrNameValue;
    private JdbLabel           oprCodeValue;
    private JPanel             oprChkrPanel;
    private JPanel             footerLeftPanel;
    private JdbLabel           progressDescLabel;
    private JLabel             cancelCaption;
    private JLabel             suspendCaption;
    private JMenuItem          abolishMenuItem;
    private JMenuItem          transferMenuItem;
    private JMenuItem          resumeMenuItem;
    private JMenuItem          suspendMenuItem;
    private JMenuItem          menuItem;
    private JMenuItem          checkMenuItem;
    private JMenuItem          redoMenuItem;
    private JMenuItem          confirmMenuItem;
    private ProductInputPanel  productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private JPanel             bxiNorthPanel;
    private JCheckBox          bxiAssisInputCheckBox;
    private PssInfoPanel pssInfoPanel;
    private JPanel             detailFooterNorthPanel;
    private JdbTextArea        remarksArea;
    private JScrollPane        remarksScrollPane;
    private JPanel             remarksPanel;
    private JCheckBox          detailCheckBox;
    private JCheckBox          assisInputCheckBox;
    private JCheckBox          assisInfoCheckBox;
    private JLabel             chkrCaption;
    private JdbLabel           oprNameValue;
    private JLabel             oprCaption;
    private JdbLabel           mkvSumValue;
    private JLabel             summaryMkvCaption;
    private JdbLabel           taxSumValue;
    private JLabel             summaryTaxCaption;
    private JdbLabel           valSumValue;
    private JLabel             summaryValCaption;
    private JdbLabel           qtySumValue;
    private JLabel             summaryQtyCaption;
    private JdbComboBox        puiTypeCombo;
    private JLabel             puiTypeCaption;
    private JdbTextField       docDateField;
    private JLabel             docDateCaption;
    private JdbTextField       docNumberField;
    private JLabel             puiNumCaption;
    private JPanel           basicInfoPanel;
    private JPanel             summaryRightPanel;
    private JdbTextField       chkTimeField;
    private JLabel             chkTimeCaption;
    private JdbTextField       opTimeField;
    private JLabel             opTimeCaption;
    private JdbTextField       basicTtlMkvField;
    private JdbTextField       basicTtlBoxField;
    private JdbTextField       basicTtlValField;
    private JdbTextField       basicTtlQtyField;
    private JLabel             basicTtlMkvCaption;
    private JLabel             basicTtlBoxCaption;
    private JLabel             basicTtlValCaption;
    private JLabel             basicTtlQtyCaption;
    private JdbTextField       puiAutoChkDescField;
    private JLabel             puiAutoChkCaption;
    private JdbTextField       puiAutoGenDescField;
    private JLabel             puiAutoGenCaption;
    private JPanel             basicSpacerPanel;
    private JdbTextField       sliAutoChkDescField;
    private JLabel             sliAutoChkCaption;
    private JdbTextField       sliGenDescField;
    private JLabel             sliGenCaption;
    private JdbTextField       sliAutoGenDescField;
    private JLabel             sliAutoGenCaption;
    private JLabel             vdrInvdCaption;
    private JdbTextField       rcvWarehNameField;
    private JLabel             rcvWarehNameCaption;
    private JdbButton          rcvWarehFindButton;
    private JdbTextField       rcvWarehField;
    private JPanel             rcvWarehPanel;
    private JLabel             rcvWarehNumCaption;
    private JdbTextField       delivWarehNameField;
    private JLabel             delivWarehNameCaption;
    private JdbButton          delivWarehButton;
    private JdbTextField       delivWarehNumField;
    private JPanel             delivWarehPanel;
    private JLabel             delivWarehLabel;
    private StorageDataSet     specDataSet;
    private StorageDataSet     colorDataSet;
    private StorageDataSet     progressDataSet;
    private StorageDataSet     sysCodeDataSet;
    private StorageDataSet     puiTypeDataSet;
    private StorageDataSet     rqdCtrlDataSet;
    private StorageDataSet     bxiDataSet2;
    private StorageDataSet     editionDataSet;
    private StorageDataSet     satDataSet;
    private StorageDataSet     srcDocTypeDataSet;
    private TdDataSet          detailTableDataSet;
    private TdDataSet          bxiDataSet;
    private JdbTextField       vdrInvdDescField;
    private JPanel             footerRightPanel;
    private JdbLabel           footerValSumValue;
    private JLabel             footerValCaption;
    private JdbLabel           footerQtySumValue;
    private JLabel             footerQtyCaption;
    private JPanel             otherInfoPanel;
    private JPanel             otherInfoFillerPanel;
    private JLabel             ordTypeCaption;
    private JdbComboBox        ordTypeCombo;
    private JdbTextField       prodCatNameField;
    private JLabel             prodCatNameCaption;
    private JdbButton          prodCatFindButton;
    private JdbTextField       prodCatIdField;
    private JPanel             prodCatPanel;
    private JLabel             prodCatIdCaption;
    private StorageDataSet     ordTypeDataSet;
    private StorageDataSet     prodCatDataSet;
    private JLabel             bxiQtyCaption;
    private JdbLabel           bxiQtyValue;
    private JLabel             bxiValCaption;
    private JdbLabel           bxiValValue;
    private JLabel             stPsiNumCaption;
    private JdbTextField       stPsiNumField;
    private JLabel             endPsiNumCaption;
    private JdbTextField       endPsiNumField;
    private JdbTextField       endUnitNameField;
    private JLabel             endUnitNameCaption;
    private JdbTextField       endUnitNumField;
    private JLabel             endUnitNumCaption;
    private JdbTextField       endWarehNameField;
    private JLabel             endWarehNameCaption;
    private JdbTextField       endWarehNumField;
    private JLabel             endWarehNumCaption;

    /**
     * Builds every data set, column and widget of the frame. Column lists must be set before each
     * data set is opened, and the widgets bind to those data sets by column name, so the data-set
     * section has to run before the layout section.
     */
    private void initComponents() throws Exception {
        sysCodeDataSet                 = new StorageDataSet();
        puiTypeDataSet                 = new StorageDataSet();
        progressDataSet                = new StorageDataSet();
        editionDataSet                 = new StorageDataSet();
        srcDocTypeDataSet              = new StorageDataSet();
        ordTypeDataSet                 = new StorageDataSet();
        prodCatDataSet                 = new StorageDataSet();
        rqdCtrlDataSet                 = new StorageDataSet();
        satDataSet                     = new StorageDataSet();

        // Columns with setVisible(0) stay in the data set but are hidden from bound tables. They
        // carry ids and codes that their visible description or name columns depend on.
        Column column1                 = new Column();

        column1.setVisible(0);
        column1.setModel("PUI.UNIT_ID");

        Column column2 = new Column();

        column2.setVisible(0);
        column2.setModel("SYS_UNIT.UNIT_CODE");

        Column column3 = new Column();

        column3.setVisible(0);
        column3.setModel("SYS_UNIT.UNIT_NAME");

        Column column4 = new Column();

        column4.setModel("PUI.PUI_NUM");

        Column column5 = new Column();

        column5.setModel("PSI.DOC_DATE");

        Column column6 = new Column();

        // This listener is attached to the hidden PUI_TYPE code column, so it fires when the code
        // changes, including when the combo box changes it through column7's pick list.
        column6.addColumnChangeListener(
                new PurchaseIntentFrame.MasterDataSetPuiTypeColumnChangeListener());
        column6.setVisible(0);
        column6.setModel("PUI.PUI_TYPE");

        Column column7 = new Column();

        // Pick-list lookup: the DESCRIPTION of the puiTypeDataSet row whose PUI_TYPE matches this
        // row's PUI_TYPE is shown here. Choosing a description in the combo writes the matching
        // code back into PUI_TYPE.
        column7.setPickList(new PickListDescriptor(puiTypeDataSet, new String[] { "PUI_TYPE" },
                new String[] { "DESCRIPTION" }, new String[] { "PUI_TYPE" },
                "DESCRIPTION", true));
        column7.setModel("PUI_TYPE.PUI_TYPE_DESC");

        Column column8 = new Column();

        column8.setVisible(0);
        column8.setModel("PSI.PSI_TYPE");

        Column column9 = new Column();

        column9.setModel("PUI.PSI_NUM");

        Column column10 = new Column();

        column10.setVisible(0);
        column10.setModel("PSI.RCV_WAREH_ID");

        Column column11 = new Column();

        column11.addColumnCustomEditListener(
                new PurchaseIntentFrame.MasterDataSetRcvWarehNumColumnCustomEditListener());
        column11.addColumnChangeListener(
                new PurchaseIntentFrame.MasterDataSetRcvWarehNumColumnChangeListener());
        column11.setModel("RCV_WAREH.RCV_WAREH_NUM");

        Column column12 = new Column();

        column12.setModel("RCV_WAREH.RCV_WAREH_NAME");

        Column column13 = new Column();

        column13.setVisible(0);
        column13.setModel("PSI.PUI_AUTO_GEN");

        Column column14 = new Column();

        // The same sysCodeDataSet backs several pick lists. Each one matches CODE against a
        // different master column (here PUI_AUTO_GEN), so the lists only differ in the target
        // column named in the fourth array.
        column14.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PUI_AUTO_GEN" },
                "DESCRIPTION", true));
        column14.setModel("SYS_CODE_DESC.PUI_AUTO_GEN_DESC");

        Column column15 = new Column();

        column15.setVisible(0);
        column15.setModel("PSI.PUI_AUTO_CHK");

        Column column16 = new Column();

        column16.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PUI_AUTO_CHK" },
                "DESCRIPTION", true));
        column16.setModel("SYS_CODE_DESC.PUI_AUTO_CHK_DESC");

        Column column17 = new Column();

        column17.setVisible(0);
        column17.setModel("PSI.VENDER_ID");

        Column column18 = new Column();

        column18.setVisible(0);
        column18.setModel("PSI.VENDEE_ID");

        Column column19 = new Column();

        column19.addColumnCustomEditListener(
                new PurchaseIntentFrame.MasterDataSetVenderNumColumnCustomEditListener());
        column19.addColumnChangeListener(
                new PurchaseIntentFrame.MasterDataSetVenderNumColumnChangeListener());
        column19.setModel("VENDER.VENDER_NUM");

        Column column20 = new Column();

        column20.setModel("VENDER.VENDER_NAME");

        Column column21 = new Column();

        column21.setVisible(0);
        column21.setModel("PSI.VDR_INVD");

        Column column22 = new Column();

        column22.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "VDR_INVD" },
                "DESCRIPTION", true));
        column22.setModel("SYS_CODE_DESC.VDR_INVD_DESC");

        Column column23 = new Column();

        column23.setVisible(0);
        column23.setModel("PSI.DELIV_WAREH_ID");

        Column column24 = new Column();

        column24.addColumnCustomEditListener(
                new PurchaseIntentFrame.MasterDataSetDelivWarehNumColumnCustomEditListener());
        column24.addColumnChangeListener(
                new PurchaseIntentFrame.MasterDataSetDelivWarehNumColumnChangeListener());
        column24.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

        Column column25 = new Column();

        column25.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

        Column column26 = new Column();

        column26.setModel("PSC.TRAN_UNIT_ID");

        Column column27 = new Column();

        column27.addColumnChangeListener(
                new PurchaseIntentFrame.MasterDataSetTranUnitNumColumnChangeListener());
        column27.addColumnCustomEditListener(
                new PurchaseIntentFrame.MasterDataSetTranUnitNumColumnCustomEditListener());
        // Custom-editable means the cell editor raises the custom-edit listener, a lookup dialog,
        // instead of only accepting typed text.
        column27.setCustomEditable(true);
        column27.setModel("TRAN_UNIT.TRAN_UNIT_NUM");

        Column column28 = new Column();

        column28.setModel("TRAN_UNIT.TRAN_UNIT_NAME");

        Column column29 = new Column();

        column29.setVisible(0);
        column29.setModel("PSI.PUI_GEN");

        Column column30 = new Column();

        column30.setVisible(0);
        column30.setModel("PSI.SLI_GEN");

        Column column31 = new Column();

        column31.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SLI_GEN" },
                "DESCRIPTION", true));
        column31.setModel("SYS_CODE_DESC.SLI_GEN_DESC");

        Column column32 = new Column();

        column32.setVisible(0);
        column32.setModel("PSI.SLI_AUTO_GEN");

        Column column33 = new Column();

        column33.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SLI_AUTO_GEN" },
                "DESCRIPTION", true));
        column33.setModel("SYS_CODE_DESC.SLI_AUTO_GEN_DESC");

        Column column34 = new Column();

        column34.setVisible(0);
        column34.setModel("PSI.SLI_AUTO_CHK");

        Column column35 = new Column();

        column35.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SLI_AUTO_CHK" },
                "DESCRIPTION", true));
        column35.setModel("SYS_CODE_DESC.SLI_AUTO_CHK_DESC");

        Column column36 = new Column();

        column36.addColumnChangeListener(
                new PurchaseIntentFrame.MasterDataSetTfrNumColumnChangeListener());
        column36.addColumnCustomEditListener(
                new PurchaseIntentFrame.MasterDataSetTfrNumColumnCustomEditListener());
        column36.setModel("PSI.TFR_NUM");

        Column column37 = new Column();

        column37.setModel("TFR.TFR_NAME");

        Column column38 = new Column();

        column38.addColumnChangeListener(
                new PurchaseIntentFrame.MasterDataSetRqdCtrlColumnChangeListener());
        column38.setVisible(0);
        column38.setModel("PSI.RQD_CTRL");

        Column column39 = new Column();

        // RQD_CTRL draws its descriptions from rqdCtrlDataSet rather than the shared
        // sysCodeDataSet, so its codes are resolved in a separate table.
        column39.setPickList(new PickListDescriptor(rqdCtrlDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "RQD_CTRL" },
                "DESCRIPTION", true));
        column39.setModel("SYS_CODE_DESC.RQD_CTRL_DESC");

        Column column40 = new Column();

        column40.setModel("PSI.REQD_DATE");

        Column column41 = new Column();

        column41.setVisible(0);
        column41.setModel("PSI.SRC_DOC_TYPE");

        Column column42 = new Column();

        column42.setPickList(new PickListDescriptor(srcDocTypeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SRC_DOC_TYPE" },
                "DESCRIPTION", true));
        column42.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");

        Column column43 = new Column();

        column43.setVisible(0);
        column43.setModel("PSI.SRC_DOC_UNIT_ID");

        Column column44 = new Column();

        column44.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE");

        Column column45 = new Column();

        column45.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");

        Column column46 = new Column();

        column46.setModel("PSI.SRC_DOC_NUM");

        Column column47 = new Column();

        column47.addColumnCustomEditListener(
                new PurchaseIntentFrame.MasterDataSetProdCatIdColumnCustomEditLister());
        column47.addColumnChangeListener(
                new PurchaseIntentFrame.MasterDataSetProdCatIdColumnChangeLister());
        column47.setModel("PSC.PROD_CAT_ID");

        Column column48 = new Column();

        // This name column is filled by the pick list below from PROD_CAT_ID, not typed by the
        // user.
        column48.setCalcType(3);
        column48.setPickList(new PickListDescriptor(prodCatDataSet, new String[] {
                    "PROD_CAT_ID"
                }, new String[] {
                    "PROD_CAT_NAME"
                }, new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));
        column48.setModel("PROD_CAT.PROD_CAT_NAME");

        Column column49 = new Column();

        column49.setModel("PSC.ORD_TYPE");
        column49.setVisible(0);

        Column column50 = new Column();

        column50.setModel("SYS_CODE_DESC.ORD_TYPE_DESC");
        column50.setPickList(new PickListDescriptor(ordTypeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "ORD_TYPE" },
                "DESCRIPTION", true));

        Column column51 = new Column();

        column51.setModel("PSI.TTL_QTY");

        Column column52 = new Column();

        column52.setModel("PSI.TTL_BOX");

        Column column53 = new Column();

        column53.setModel("PSI.TTL_VAL");

        Column column54 = new Column();

        column54.setModel("PSI.TTL_TAX");

        Column column55 = new Column();

        column55.setModel("PSI.TTL_MKV");

        Column column56 = new Column();

        column56.setVisible(0);
        column56.setModel("PSI.OPR_ID");

        Column column57 = new Column();

        column57.setModel("OPR.OPR_CODE");

        Column column58 = new Column();

        column58.setModel("OPR.OPR_NAME");

        Column column59 = new Column();

        column59.setModel("PSI.OP_TIME");

        Column column60 = new Column();

        column60.setVisible(0);
        column60.setModel("PUI.CHKR_ID");

        Column column61 = new Column();

        column61.setModel("CHKR.CHKR_NUM");

        Column column62 = new Column();

        column62.setModel("CHKR.CHKR_NAME");

        Column column63 = new Column();

        column63.setModel("PUI.CHK_TIME");

        Column column64 = new Column();

        column64.setVisible(0);
        column64.setModel("PSI.EFFECTIVE");

        Column column65 = new Column();

        column65.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "EFFECTIVE" },
                "DESCRIPTION", true));
        column65.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

        Column column66 = new Column();

        column66.setVisible(0);
        column66.setModel("PSI.PROGRESS");

        Column column67 = new Column();

        column67.setPickList(new PickListDescriptor(progressDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" },
                "DESCRIPTION", true));
        column67.setModel("SYS_CODE_DESC.PROGRESS_DESC");

        Column column68 = new Column();

        column68.setVisible(0);
        column68.setModel("PUI.SUSPENDED");

        Column column69 = new Column();

        column69.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" },
                "DESCRIPTION", true));
        column69.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

        Column column70 = new Column();

        column70.setVisible(0);
        column70.setModel("PSI.CANCELLED");

        Column column71 = new Column();

        column71.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" },
                "DESCRIPTION", true));
        column71.setModel("SYS_CODE_DESC.CANCELLED_DESC");

        Column column72 = new Column();

        column72.addColumnChangeListener(
                new PurchaseIntentFrame.MasterDataSetBxiEnabledColumnChangeListener());
        column72.setVisible(0);
        column72.setModel("PSI.BXI_ENABLED");

        Column column73 = new Column();

        column73.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "BXI_ENABLED" },
                "DESCRIPTION", true));
        column73.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

        Column column74 = new Column();

        column74.setEditable(false);
        column74.setModel("PSI.ST_PSI_NUM");

        Column column75 = new Column();

        column75.setVisible(0);
        column75.setModel("PSC.ST_UNIT_ID");

        Column column76 = new Column();

        column76.setModel("ST_UNIT.ST_UNIT_NUM");

        Column column77 = new Column();

        column77.setModel("ST_UNIT.ST_UNIT_NAME");

        Column column78 = new Column();

        column78.setVisible(0);
        column78.setModel("PSC.ST_WAREH_ID");

        Column column79 = new Column();

        column79.setModel("ST_WAREH.ST_WAREH_NUM");

        Column column80 = new Column();

        column80.setModel("ST_WAREH.ST_WAREH_NAME");

        Column column81 = new Column();

        column81.setEditable(false);
        column81.setModel("PSI.END_PSI_NUM");

        Column column82 = new Column();

        column82.setVisible(0);
        column82.setModel("PSC.END_UNIT_ID");

        Column column83 = new Column();

        column83.setModel("END_UNIT.END_UNIT_NUM");

        Column column84 = new Column();

        column84.setModel("END_UNIT.END_UNIT_NAME");

        Column column85 = new Column();

        column85.setVisible(0);
        column85.setModel("PSC.END_WAREH_ID");

        Column column86 = new Column();

        column86.setModel("END_WAREH.END_WAREH_NUM");

        Column column87 = new Column();

        column87.setModel("END_WAREH.END_WAREH_NAME");

        Column column88 = new Column();

        column88.setModel("PSI.REMARKS");

        Column column89 = new Column();

        column89.setModel("PSI.TTL_QTY");
        column89.setColumnName("TTL_QTY_SUM");
        // A null group list sums over every master row. For example, rows with TTL_QTY 3, 5 and 2
        // give 10. calcType 2 marks it as an aggregate, so it is never edited directly.
        column89.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
        column89.setCalcType(2);

        Column column90 = new Column();

        column90.setModel("PSI.TTL_VAL");
        column90.setColumnName("TTL_VAL_SUM");
        column90.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
        column90.setCalcType(2);
        // The order of this array, not the numbering of the variables, sets the column order of
        // masterDataSet. For example, column23 to column28 come right after column9. Keep that in
        // mind when inserting a column.
        masterDataSet.setColumns(new Column[] {
                column1, column2, column3, column4, column5, column6, column7, column8, column9, column23, column24, column25, column26,
                column27, column28, column13, column14, column15, column16, column17, column18, column19, column20, column10, column11, column12, column21, column22, column32, column33,
                column29, column30, column31, column34,
                column35, column36, column37, column38, column39, column40, column41, column42, column43, column44, column45, column46, column47, column48, column49, column50, column51, column52, column53,
                column54, column55, column56, column57, column58, column59, column60, column61, column62, column63, column64, column65, column66, column67, column68, column69, column70, column71,
                column72, column73, column74, column75, column76, column77, column78, column79, column80, column81, column82, column83, column84, column85, column86, column87, column88, column89,
                column90
            });
        // The data set is opened only after its full column list is set. Widgets bound to
        // masterDataSet later in this method rely on these columns existing.
        masterDataSet.open();

        colorDataSet  = new StorageDataSet();
        specDataSet   = new StorageDataSet();

        Column column91 = new Column();

        column91.setVisible(0);
        column91.setModel("PSI_DTL.PROD_ID");

        Column column92 = new Column();

        column92.addColumnChangeListener(
                new PurchaseIntentFrame.DetailDataSetProdCodeColumnChangeListener());
        column92.addColumnCustomEditListener(
                new PurchaseIntentFrame.DetailDataSetProdCodeColumnCustomEditListener());
        column92.setCustomEditable(true);
        column92.setModel("PRODUCT.PROD_CODE");

        Column column93 = new Column();

        column93.setVisible(0);
        column93.setModel("PROD_CLS.PROD_CLS_ID");

        Column column94 = new Column();

        column94.setCustomEditable(true);
        column94.addColumnChangeListener(
                new PurchaseIntentFrame.DetailDataSetProdClsCodeColumnChangeListener());
        column94.addColumnCustomEditListener(
                new PurchaseIntentFrame.DetailDataSetProdClsCodeColumnCustomEditListener());
        column94.setVisible(0);
        column94.setModel("PROD_CLS.PROD_CLS_CODE");

        Column column95 = new Column();

        column95.setEditable(false);
        column95.setModel("PROD_CLS.PROD_NAME");

        Column column96 = new Column();

        column96.setVisible(0);
        column96.setModel("PROD_CLS.SPEC_GRP_ID");

        Column column97 = new Column();

        column97.setVisible(0);
        column97.setModel("PROD_CLS.QTY_DIGIT");

        Column column98 = new Column();

        column98.addColumnChangeListener(
                new PurchaseIntentFrame.DetailDataSetColorIdColumnChangeListener());
        column98.setVisible(0);
        column98.setModel("COLOR.COLOR_ID");

        Column column99 = new Column();

        column99.setCustomEditable(true);
        column99.addColumnCustomEditListener(
                new PurchaseIntentFrame.DetailDataSetColorCodeColumnCustomEditListener());
        // Code and name both look up colorDataSet by COLOR_ID. So changing COLOR_ID, for example
        // through the custom-edit dialog, refreshes both displayed values together.
        column99.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
                "COLOR_CODE", true));
        column99.setVisible(0);
        column99.setModel("COLOR.COLOR_CODE");

        Column column100 = new Column();

        column100.setEditable(false);
        column100.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
                "COLOR_NAME", true));
        column100.setModel("COLOR.COLOR_NAME");

        Column column101 = new Column();

        column101.setVisible(0);
        column101.setModel("PRODUCT.SPEC_ID");

        Column column102 = new Column();

        column102.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" },
                "SPEC_CODE", true));
        column102.setVisible(0);
        column102.setModel("SPEC.SPEC_CODE");

        Column column103 = new Column();

        column103.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM",
                true));
        column103.setVisible(0);
        column103.setModel("SPEC.SPEC_NUM");

        Column column104 = new Column();

        column104.setEditable(false);
        column104.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" },
                "SPEC_NAME", true));
        column104.setModel("SPEC.SPEC_NAME");

        Column column105 = new Column();

        column105.setModel("PRODUCT.EDITION");
        column105.setVisible(0);

        Column column106 = new Column();

        column106.setModel("SYS_CODE_DESC.EDITION_DESC");
        column106.setEditable(false);
        column106.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
                "DESCRIPTION", true));

        // No column107 is created; the numbering skips it.
        Column column108 = new Column();

        column108.setVisible(0);
        column108.setModel("PSI_DTL.LINE_NUM");

        Column column109 = new Column();

        column109.setVisible(0);
        column109.setModel("PSI_DTL.ROW_NUM");

        Column column110 = new Column();

        column110.setModel("PSI_DTL.REQD_DATE");

        Column column111 = new Column();

        column111.addColumnChangeListener(
                new PurchaseIntentFrame.DetailDataSetUnitPriceColumnChangeListener());
        column111.setModel("PSI_DTL.UNIT_PRICE");

        Column column112 = new Column();

        column112.addColumnChangeListener(
                new PurchaseIntentFrame.DetailDataSetDiscRateColumnChangeListener());
        column112.setModel("PSI_DTL.DISC_RATE");

        Column column113 = new Column();

        column113.addColumnChangeListener(
                new PurchaseIntentFrame.DetailDataSetFnlPriceColumnChangeListener());
        column113.setModel("PSI_DTL.FNL_PRICE");

        Column column114 = new Column();

        column114.addColumnChangeListener(
                new PurchaseIntentFrame.DetailDataSetTaxRateColumnChangeListener());
        column114.setModel("PSI_DTL.TAX_RATE");

        Column column115 = new Column();

        column115.addColumnChangeListener(
                new PurchaseIntentFrame.DetailDataSetMkUnitPriceColumnChangeListener());
        column115.setModel("PSI_DTL.MK_UNIT_PRICE");

        Column column116 = new Column();

        column116.addColumnChangeListener(
                new PurchaseIntentFrame.DetailDataSetQtyColumnChangeListener());
        column116.setModel("PSI_DTL.QTY");

        Column column117 = new Column();

        column117.setEditable(false);
        column117.setModel("PSI_DTL.VAL");

        Column column118 = new Column();

        column118.setEditable(false);
        column118.setModel("PSI_DTL.TAX");
        // The TAX column is read-only in the grid, but a change listener is still attached. Its
        // value is set programmatically, for example from the price and rate listeners, and
        // reactions to that still fire.
        column118.addColumnChangeListener(
                new PurchaseIntentFrame.DetailDataSetTaxColumnChangeListener());

        Column column119 = new Column();

        column119.setEditable(false);
        column119.setModel("PSI_DTL.MKV");

        Column column120 = new Column();

        column120.setModel("PSI_DTL.REMARKS");

        Column column121 = new Column();

        column121.setVisible(0);
        // Hidden aggregate holding the largest LINE_NUM among the detail rows. For example, rows
        // numbered 1, 2 and 5 give 5. Precision 6 and scale 0 make it a whole number of up to six
        // digits.
        column121.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        column121.setCalcType(2);
        column121.setScale(0);
        column121.setPrecision(6);
        column121.setDataType(10);
        column121.setColumnName("MAX_LINE_NUM");

        Column column122 = new Column();

        column122.setVisible(0);
        // Same as MAX_LINE_NUM, but for ROW_NUM.
        column122.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
        column122.setCalcType(2);
        column122.setScale(0);
        column122.setPrecision(6);
        column122.setDataType(10);
        column122.setColumnName("MAX_ROW_NUM");

        Column column123 = new Column();

        column123.setModel("PSI_DTL.QTY");
        column123.setColumnName("QTY_SUM");
        // Detail totals shown in detailSummaryExtendedPanel. They bind by the names QTY_SUM,
        // VAL_SUM, TAX_SUM and MKV_SUM, so renaming any of them breaks the matching label.
        column123.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
        column123.setCalcType(2);

        Column column124 = new Column();

        column124.setModel("PSI_DTL.VAL");
        column124.setColumnName("VAL_SUM");
        column124.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
        column124.setCalcType(2);

        Column column125 = new Column();

        column125.setModel("PSI_DTL.TAX");
        column125.setColumnName("TAX_SUM");
        column125.setAgg(new AggDescriptor(null, "TAX", new SumAggOperator()));
        column125.setCalcType(2);

        Column column126 = new Column();

        column126.setModel("PSI_DTL.MKV");
        column126.setColumnName("MKV_SUM");
        column126.setAgg(new AggDescriptor(null, "MKV", new SumAggOperator()));
        column126.setCalcType(2);
        // This array sets the column order of detailDataSet in the same way as the master list.
        detailDataSet.setColumns(new Column[] {
                column91, column92, column93, column94, column95, column96, column97, column98, column99, column100, column101, column102, column103, column104, column105, column106, column108,
                column109, column110, column111, column112, column113, column114, column115, column116, column117, column118, column119, column120, column121, column122, column123, column124,
                column125, column126
            });
        detailDataSet.open();
        // The navigation listener is added after open(), so it reacts only to row moves made after
        // construction.
        detailDataSet.addNavigationListener(
                new PurchaseIntentFrame.DetailDataSetNavigationListener());
        bxiDataSet2 = new StorageDataSet();

        Column column127 = new Column();

        column127.setVisible(0);
        column127.setModel("PRODUCT.PROD_ID");

        Column column128 = new Column();

        column128.addColumnChangeListener(
                new PurchaseIntentFrame.BxiDataSetProdCodeColumnChangeListener());
        column128.setModel("PRODUCT.PROD_CODE");

        Column column129 = new Column();

        column129.setVisible(0);
        column129.setModel("PSI_BXI.PROD_CLS_ID");

        Column column130 = new Column();

        column130.addColumnCustomEditListener(
                new PurchaseIntentFrame.BxiDataSetProdClsCodeColumnCustomEditListener());
        column130.addColumnChangeListener(
                new PurchaseIntentFrame.BxiDataSetProdClsCodeColumnChangeListener());
        column130.setCustomEditable(true);
        column130.setModel("PROD_CLS.PROD_CLS_CODE");

        Column column131 = new Column();

        column131.setEditable(false);
        column131.setModel("PROD_CLS.PROD_NAME");

        Column column132 = new Column();

        column132.setVisible(0);
        column132.setModel("PROD_CLS.SPEC_GRP_ID");

        Column column133 = new Column();

        column133.setVisible(0);
        column133.setModel("PROD_CLS.QTY_DIGIT");

        Column column134 = new Column();

        column134.addColumnChangeListener(
                new PurchaseIntentFrame.BxiDataSetColorIdColumnChangeListener());
        column134.setVisible(0);
        column134.setModel("PSI_BXI.COLOR_ID");

        Column column135 = new Column();

        column135.setCustomEditable(true);
        column135.addColumnCustomEditListener(
                new PurchaseIntentFrame.BxiDataSetColorCodeColumnCustomEditListener());
        column135.setVisible(0);
        column135.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
                "COLOR_CODE", true));
        column135.setModel("COLOR.COLOR_CODE");

        Column column136 = new Column();

        column136.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
                "COLOR_NAME", true));
        column136.setModel("COLOR.COLOR_NAME");
        column136.setEditable(false);

        Column column137 = new Column();

        column137.setModel("PROD_CLS.EDITION");
        column137.setVisible(0);

        Column column138 = new Column();

        column138.setModel("SYS_CODE_DESC.EDITION_DESC");
        column138.setEditable(false);
        column138.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
                "DESCRIPTION", true));

        Column column139 = new Column();

        column139.setVisible(0);
        column139.setModel("PSI_BXI.EGN_STR");

        Column column140 = new Column();

        column140.setVisible(0);
        column140.setModel("PSI_BXI.LINE_NUM");

        Column column141 = new Column();

        column141.addColumnChangeListener(
                new PurchaseIntentFrame.BxiDataSetMkUnitPriceColumnChangeListener());
        // Several box-input price and value columns borrow PSI_DTL models for their type and
        // format. They are still columns of bxiDataSet2, not of the detail data set.
        column141.setModel("PSI_DTL.MK_UNIT_PRICE");

        Column column142 = new Column();

        column142.setVisible(0);
        column142.setModel("PSI_BXI.SAT_ID");

        Column column143 = new Column();

        column143.setModel("SAT.SAT_NUM");

        Column column144 = new Column();

        column144.setModel("SAT.SAT_NAME");
        column144.setPickList(new PickListDescriptor(satDataSet, new String[] { "SAT_ID" },
                new String[] { "SAT_NAME" }, new String[] { "SAT_ID" }, "SAT_NAME",
                true));
        column144.setEditable(false);
        column144.setVisible(0);

        Column column145 = new Column();

        column145.setModel("SPEC.SPEC_ID");
        // Renamed to BLK_SPEC_ID so it does not clash with the SPEC_ID column built from
        // PRODUCT.SPEC_ID (column155). column147's pick list targets this renamed column.
        column145.setColumnName("BLK_SPEC_ID");
        column145.setVisible(0);

        Column column146 = new Column();

        column146.setModel("SPEC.SPEC_NUM");
        column146.setColumnName("BLK_SPEC_NUM");
        column146.setCustomEditable(true);
        column146.addColumnCustomEditListener(
                new PurchaseIntentFrame.BxiDataSetBlkSpecNumColumnCustomEditListener());
        column146.setVisible(0);

        Column column147 = new Column();

        column147.setModel("SPEC.SPEC_NAME");
        column147.setColumnName("BLK_SPEC_NAME");
        column147.setEditable(false);
        // The name is resolved from BLK_SPEC_ID, not from SPEC_ID, so it follows the spec chosen
        // through BLK_SPEC_NUM.
        column147.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_NAME" }, new String[] { "BLK_SPEC_ID" },
                "SPEC_NAME", true));
        column147.setVisible(0);

        Column column148 = new Column();

        column148.setEditable(false);
        column148.setModel("BXI_UNIT.BXI_UNIT_CODE");

        Column column149 = new Column();

        column149.setEditable(false);
        column149.setModel("BXI_UNIT.BXI_UNIT_NAME");

        Column column150 = new Column();

        column150.setVisible(0);
        column150.setModel("PSI_BXI.UNIT_QTY");

        Column column151 = new Column();

        column151.setModel("PSI_BXI.REQD_DATE");

        Column column152 = new Column();

        column152.setModel("PSI_BXI.BOX");
        column152.addColumnChangeListener(
                new PurchaseIntentFrame.BxiDataSetBoxColumnChangeListener());

        Column column153 = new Column();

        column153.setModel("PSI_DTL.QTY");
        column153.setColumnName("BOX_QTY");
        column153.setEditable(false);
        // calcType 1 makes BOX_QTY and BOX_VAL calculated per row rather than stored. The
        // aggregates BOX_QTY_SUM and BOX_VAL_SUM are built on these names.
        column153.setCalcType(1);

        Column column154 = new Column();

        column154.setModel("PSI_DTL.VAL");
        column154.setColumnName("BOX_VAL");
        column154.setEditable(false);
        column154.setCalcType(1);

        Column column155 = new Column();

        column155.setVisible(0);
        column155.setModel("PRODUCT.SPEC_ID");

        Column column156 = new Column();

        column156.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM",
                true));
        column156.setVisible(0);
        column156.setModel("SPEC.SPEC_NUM");

        Column column157 = new Column();

        column157.addColumnChangeListener(
                new PurchaseIntentFrame.BxiDataSetQtyColumnChangeListener());
        column157.setModel("EGN_TBL_DTL.QTY");

        Column column158 = new Column();

        column158.setEditable(false);
        column158.setModel("PSI_DTL.VAL");

        Column column159 = new Column();

        column159.addColumnChangeListener(
                new PurchaseIntentFrame.BxiDataSetUnitPriceColumnChangeListener());
        column159.setModel("PSI_DTL.UNIT_PRICE");

        Column column160 = new Column();

        column160.addColumnChangeListener(
                new PurchaseIntentFrame.BxiDataSetDiscRateColumnChangeListener());
        column160.setModel("PSI_DTL.DISC_RATE");

        Column column161 = new Column();

        column161.addColumnChangeListener(
                new PurchaseIntentFrame.BxiDataSetFnlPriceColumnChangeListener());
        column161.setModel("PSI_DTL.FNL_PRICE");

        Column column162 = new Column();

        column162.setEditable(false);
        column162.setModel("PSI_DTL.TAX");

        Column column163 = new Column();

        column163.setEditable(false);
        column163.setModel("PSI_DTL.MKV");

        Column column164 = new Column();

        column164.addColumnChangeListener(
                new PurchaseIntentFrame.BxiDataSetTaxRateColumnChangeListener());
        column164.setModel("PSI_DTL.TAX_RATE");

        Column column165 = new Column();

        column165.setModel("PSI_BXI.REMARKS");

        Column column166 = new Column();

        column166.setVisible(0);
        column166.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        column166.setCalcType(2);
        column166.setScale(0);
        column166.setPrecision(6);
        column166.setDataType(10);
        column166.setColumnName("MAX_LINE_NUM");

        Column column167 = new Column();

        column167.setVisible(0);
        column167.setModel("PSI_BXI.BOX");
        column167.setColumnName("BOX_SUM");
        // Sums over all box rows. For example, BOX values of 2, 3 and 1 give BOX_SUM 6.
        column167.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
        column167.setCalcType(2);

        Column column168 = new Column();

        column168.setVisible(0);
        column168.setModel("PSI_DTL.QTY");
        column168.setColumnName("BOX_QTY_SUM");
        column168.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
        column168.setCalcType(2);

        Column column169 = new Column();

        column169.setVisible(0);
        column169.setModel("PSI_DTL.VAL");
        column169.setColumnName("BOX_VAL_SUM");
        column169.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
        column169.setCalcType(2);
        // This array sets the column order of bxiDataSet2. The order is not the variable
        // numbering: for example, column145 to column147 come before column148, and column152 sits
        // near the end.
        bxiDataSet2.setColumns(new Column[] {
                column127, column128, column129, column130, column131, column132, column133, column134, column135, column136, column137, column138, column139, column140, column141, column145,
                column146, column147, column148, column149, column150, column159, column160, column161, column164,
                column151, column142, column143, column144, column155, column156, column157, column158, column162, column163, column152, column153, column154, column165, column166, column167, column168,
                column169
            });
        bxiDataSet2.open();

        // The list and detail tables are sized in row heights. The list is 10 rows square, and the
        // detail table is 25 wide by 13 high, so both scale with the font.
        this.setTitle(DataModel.getDefault().getCaption("PUI"));
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10,
                listTable.getRowHeight() * 10));
        detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 25,
                detailTable.getRowHeight() * 13));

        GridBagLayout gridBagLayout3 = new GridBagLayout();

        // The zero entries are content rows and columns sized by their components. The 5 entries
        // are fixed 5-pixel gutters, so components are placed at the odd or non-gutter indices.
        gridBagLayout3.rowHeights    = new int[] { 5, 0, 5 };
        gridBagLayout3.columnWidths  = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 0 };
        detailSummaryExtendedPanel.setLayout(gridBagLayout3);
        formFooterPanel.setLayout(new BorderLayout());
        formPane.setResizeWeight(0D);

        GridBagLayout layout = new GridBagLayout();

        layout.rowHeights    = new int[] { 0, 5, 0, 5, 0, 5, 0, 5 };
        layout.columnWidths  = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
        masterPanel.setLayout(layout);

        puiNumCaption = new JLabel();
        puiNumCaption.setText(DataModel.getDefault().getLabel("PUI.PUI_NUM"));
        masterPanel.add(puiNumCaption,
                new GridBagConstraints(1, 0, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        docNumberField = new JdbTextField();
        docNumberField.setDataSet(masterDataSet);
        docNumberField.setEditable(false);
        docNumberField.setColumnName("PUI_NUM");
        docNumberField.setColumns(8);
        masterPanel.add(docNumberField,
                new GridBagConstraints(2, 0, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        docDateCaption = new JLabel();
        docDateCaption.setText(DataModel.getDefault().getLabel("PSI.DOC_DATE"));
        masterPanel.add(docDateCaption,
                new GridBagConstraints(4, 0, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        docDateField = new JdbTextField();
        docDateField.setDataSet(masterDataSet);
        docDateField.setColumnName("DOC_DATE");
        docDateField.setEditable(false);
        docDateField.setColumns(8);
        masterPanel.add(docDateField,
                new GridBagConstraints(5, 0, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        puiTypeCaption = new JLabel();
        puiTypeCaption.setForeground(SystemColor.activeCaption);
        puiTypeCaption.setText(DataModel.getDefault().getLabel("PUI.PUI_TYPE"));
        masterPanel.add(puiTypeCaption,
                new GridBagConstraints(7, 0, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        puiTypeCombo = new JdbComboBox();
        puiTypeCombo.setDataSet(masterDataSet);
        puiTypeCombo.setColumnName("PUI_TYPE_DESC");
        // An 8-character prototype fixes the combo width, instead of letting the longest
        // description set it.
        puiTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        masterPanel.add(puiTypeCombo,
                new GridBagConstraints(8, 0, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        venderNumCaption = new JLabel();
        venderNumCaption.setForeground(SystemColor.activeCaption);
        venderNumCaption.setText(DataModel.getDefault().getLabel("VENDER.VENDER_NUM"));
        masterPanel.add(venderNumCaption,
                new GridBagConstraints(1, 2, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        venderNumPanel = new JPanel();
        venderNumPanel.setLayout(new BorderLayout());
        masterPanel.add(venderNumPanel,
                new GridBagConstraints(2, 2, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        venderNumField = new JdbTextField();
        venderNumField.setColumns(8);
        venderNumField.setDataSet(masterDataSet);
        venderNumField.setColumnName("VENDER_NUM");
        venderNumPanel.add(venderNumField, BorderLayout.CENTER);

        venderNumFindButton = new JdbButton();
        venderNumFindButton.setDataSet(masterDataSet);
        venderNumFindButton.setColumnName("VENDER_NUM");
        venderNumFindButton.setMargin(new Insets(0, 0, 0, 0));
        venderNumFindButton.setIcon(
            new ImageIcon(this.getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/find.png")));
        venderNumPanel.add(venderNumFindButton, BorderLayout.EAST);
        venderNameCaption = new JLabel();
        venderNameCaption.setText(DataModel.getDefault().getLabel("VENDER.VENDER_NAME"));
        masterPanel.add(venderNameCaption,
                new GridBagConstraints(4, 2, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        venderNameField = new JdbTextField();
        venderNameField.setEditable(false);
        venderNameField.setColumns(24);
        venderNameField.setDataSet(masterDataSet);
        venderNameField.setColumnName("VENDER_NAME");
        masterPanel.add(venderNameField,
                new GridBagConstraints(5, 2, 4, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        rcvWarehNumCaption = new JLabel();
        rcvWarehNumCaption.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
        masterPanel.add(rcvWarehNumCaption,
                new GridBagConstraints(1, 4, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        rcvWarehPanel = new JPanel();
        rcvWarehPanel.setLayout(new BorderLayout());
        masterPanel.add(rcvWarehPanel,
                new GridBagConstraints(2, 4, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        rcvWarehField = new JdbTextField();
        rcvWarehField.setColumns(8);
        rcvWarehField.setDataSet(masterDataSet);
        rcvWarehField.setColumnName("RCV_WAREH_NUM");
        rcvWarehPanel.add(rcvWarehField);
        rcvWarehFindButton = new JdbButton();
        rcvWarehFindButton.setDataSet(masterDataSet);
        rcvWarehFindButton.setColumnName("RCV_WAREH_NUM");
        rcvWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
        rcvWarehFindButton.setIcon(
            new ImageIcon(this.getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/find.png")));
        rcvWarehPanel.add(rcvWarehFindButton, BorderLayout.LINE_END);
        rcvWarehNameCaption = new JLabel();
        rcvWarehNameCaption.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
        masterPanel.add(rcvWarehNameCaption,
                new GridBagConstraints(4, 4, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        rcvWarehNameField = new JdbTextField();
        rcvWarehNameField.setColumns(24);
        rcvWarehNameField.setDataSet(masterDataSet);
        rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
        rcvWarehNameField.setEditable(false);
        masterPanel.add(rcvWarehNameField,
                new GridBagConstraints(5, 4, 4, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tfrNumCaption = new JLabel();
        tfrNumCaption.setText(DataModel.getDefault().getLabel("PSI.TFR_NUM"));
        masterPanel.add(tfrNumCaption,
                new GridBagConstraints(1, 6, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        tfrNumPanel = new JPanel();
        tfrNumPanel.setLayout(new BorderLayout());
        masterPanel.add(tfrNumPanel,
                new GridBagConstraints(2, 6, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        tfrNumField = new JdbTextField();
        tfrNumField.setColumns(8);
        tfrNumField.setDataSet(masterDataSet);
        tfrNumField.setColumnName("TFR_NUM");
        tfrNumPanel.add(tfrNumField, BorderLayout.CENTER);
        tfrNumFindButton = new JdbButton();
        tfrNumFindButton.setDataSet(masterDataSet);
        tfrNumFindButton.setColumnName("TFR_NUM");
        tfrNumFindButton.setMargin(new Insets(0, 0, 0, 0));
        tfrNumFindButton.setIcon(
            new ImageIcon(this.getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/find.png")));
        tfrNumPanel.add(tfrNumFindButton, BorderLayout.EAST);
        tfrNameCaption = new JLabel();
        tfrNameCaption.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
        masterPanel.add(tfrNameCaption,
                new GridBagConstraints(4, 6, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        textField = new JdbTextField();
        textField.setEditable(false);
        textField.setDataSet(masterDataSet);
        textField.setColumnName("TFR_NAME");
        masterPanel.add(textField,
                new GridBagConstraints(5, 6, 4, 1, 1D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        summaryQtyCaption = new JLabel();
        detailSummaryExtendedPanel.add(summaryQtyCaption,
                new GridBagConstraints(1, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        summaryQtyCaption.setText(DataModel.getDefault().getLabel("PSI.TTL_QTY"));
        qtySumValue = new JdbLabel();
        qtySumValue.setDataSet(detailDataSet);
        qtySumValue.setColumnName("QTY_SUM");
        detailSummaryExtendedPanel.add(qtySumValue,
                new GridBagConstraints(2, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        summaryValCaption = new JLabel();
        detailSummaryExtendedPanel.add(summaryValCaption,
                new GridBagConstraints(4, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        summaryValCaption.setText(DataModel.getDefault().getLabel("PSI.TTL_VAL"));
        valSumValue = new JdbLabel();
        valSumValue.setDataSet(detailDataSet);
        valSumValue.setColumnName("VAL_SUM");
        detailSummaryExtendedPanel.add(valSumValue,
                new GridBagConstraints(5, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        summaryTaxCaption = new JLabel();
        detailSummaryExtendedPanel.add(summaryTaxCaption,
                new GridBagConstraints(7, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        summaryTaxCaption.setText(DataModel.getDefault().getLabel("PSI.TTL_TAX"));
        taxSumValue = new JdbLabel();
        taxSumValue.setDataSet(detailDataSet);
        taxSumValue.setColumnName("TAX_SUM");
        detailSummaryExtendedPanel.add(taxSumValue,
                new GridBagConstraints(8, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        summaryMkvCaption = new JLabel();
        detailSummaryExtendedPanel.add(summaryMkvCaption,
                new GridBagConstraints(10, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        summaryMkvCaption.setText(DataModel.getDefault().getLabel("PSI.TTL_MKV"));
        mkvSumValue = new JdbLabel();
        mkvSumValue.setDataSet(detailDataSet);
        mkvSumValue.setColumnName("MKV_SUM");
        detailSummaryExtendedPanel.add(mkvSumValue,
                new GridBagConstraints(11, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        detailToolBar.addSeparator();

        detailToolButton = new JButton();
        detailToolButton.setAction(detailToolAction);
        // setAction copies the action's name onto the button. Clearing the text afterwards leaves
        // an icon-only toolbar button, and doing it in the other order would lose the blank text.
        detailToolButton.setText("");
        detailToolBar.add(detailToolButton);
        this.detailToolBar.addSeparator();

        assisInfoCheckBox = new JCheckBox();
        assisInfoCheckBox.addItemListener(
                new PurchaseIntentFrame.DetailAssisInfoCheckItemListener());
        assisInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
        detailToolBar.add(assisInfoCheckBox);
        // The assistance checkboxes only toggle the input and info panels created further down,
        // which start hidden.
        this.assisInputCheckBox = new JCheckBox();
        assisInputCheckBox.addItemListener(
                new PurchaseIntentFrame.DetailAssisInputCheckItemListener());
        assisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        detailToolBar.add(assisInputCheckBox);
        detailCheckBox = new JCheckBox();
        detailCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        detailCheckBox.addActionListener(
                new PurchaseIntentFrame.DetailSpreadedCheckActionListener());
        detailToolBar.add(detailCheckBox);

        bxiPanel = new JPanel();
        bxiPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiPanel, null);

        bxiToolBar = new JToolBar(MessageFormat.format(
                    DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                    DataModel.getDefault().getCaption("BXI")));
        bxiPanel.add(bxiToolBar, BorderLayout.NORTH);

        bxiToolButtonOne = new JButton();
        bxiToolButtonOne.setAction(bxiNewAction);
        bxiToolButtonOne.setText("");
        bxiToolBar.add(bxiToolButtonOne);

        batchButton = new JButton();
        batchButton.setAction(bxiBatchAction);
        batchButton.setText("");
        bxiToolBar.add(batchButton);
        bxiToolButtonThree = new JButton();
        bxiToolButtonThree.setAction(bxiDeleteAction);
        bxiToolButtonThree.setText("");
        bxiToolBar.add(bxiToolButtonThree);
        bxiToolButtonFour = new JButton();
        bxiToolButtonFour.setAction(bxiClearAction);
        bxiToolButtonFour.setText("");
        bxiToolBar.add(bxiToolButtonFour);
        bxiToolBar.addSeparator();
        bxiAssisInputCheckBox = new JCheckBox();
        bxiAssisInputCheckBox.addItemListener(
                new PurchaseIntentFrame.BxiAssisInputCheckItemListener());
        bxiAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        bxiToolBar.add(bxiAssisInputCheckBox);

        bxiTableScrollPane = new TableScrollPane();
        bxiPanel.add(bxiTableScrollPane);
        detailTableDataSet = new TdDataSet();
        // These listeners are registered on detailTableDataSet before it is given any source data
        // set.
        detailTableDataSet.addNavigationListener(
                new PurchaseIntentFrame.DetailTdDataSetNavigationListener());
        detailTableDataSet.addKeysValidateListener(
                new PurchaseIntentFrame.DetailTdDataSetTdKeysValidateListener());

        bxiTable = new JdbTable();
        bxiTable.setName("bxiTable");

        bxiDataSet = new TdDataSet();
        // Listeners are attached before setDataSet links bxiDataSet to bxiDataSet2. That way the
        // load-row and store hooks are in place when rows first flow through.
        bxiDataSet.addColumnChangeListener(
                new PurchaseIntentFrame.BxiTdDataSetColumnChangeListener());
        bxiDataSet.addKeysValidateListener(
                new PurchaseIntentFrame.BxiTdDataSetTdKeysValidateListener());
        bxiDataSet.addLoadRowListener(
                new PurchaseIntentFrame.BxiTdDataSetLoadRowListener());
        bxiDataSet.addStoreListener(
                new PurchaseIntentFrame.BxiTdDataSetStoreListener());
        bxiDataSet.setDataSet(bxiDataSet2);
        bxiTableScrollPane.setViewportView(bxiTable);
        bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 25,
                bxiTable.getRowHeight() * 13));
        // The box table shows bxiDataSet, the wrapper, not bxiDataSet2 directly.
        bxiTable.setDataSet(bxiDataSet);

        bxiFooterPanel = new JPanel();
        bxiFooterPanel.setLayout(new BorderLayout());
        bxiPanel.add(bxiFooterPanel, BorderLayout.SOUTH);
        bxiSummaryPanel = new JPanel();

        GridBagLayout gridBagLayout1 = new GridBagLayout();

        gridBagLayout1.rowHeights   = new int[] { 5, 0, 5 };
        gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        bxiSummaryPanel.setLayout(gridBagLayout1);
        bxiFooterPanel.add(bxiSummaryPanel, BorderLayout.WEST);
        bxiBoxTotalCaption = new JLabel();
        bxiSummaryPanel.add(bxiBoxTotalCaption,
                new GridBagConstraints(1, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiBoxTotalCaption.setText(DataModel.getDefault().getLabel("PSI.TTL_BOX"));
        bxiBoxTotalValue = new JdbLabel();
        // These labels have a data set but no column name. Their text stays what code sets,
        // starting at "0" until it is updated.
        bxiBoxTotalValue.setDataSet(bxiDataSet);
        bxiSummaryPanel.add(bxiBoxTotalValue,
                new GridBagConstraints(2, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiBoxTotalValue.setText("0");
        bxiQtyCaption = new JLabel();
        bxiQtyCaption.setText(DataModel.getDefault().getLabel("PSI.TTL_QTY"));
        bxiSummaryPanel.add(bxiQtyCaption,
                new GridBagConstraints(4, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiQtyValue = new JdbLabel();
        bxiQtyValue.setDataSet(bxiDataSet);
        bxiSummaryPanel.add(bxiQtyValue,
                new GridBagConstraints(5, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiQtyValue.setText("0");
        bxiValCaption = new JLabel();
        bxiValCaption.setText(DataModel.getDefault().getLabel("PSI.TTL_VAL"));
        bxiSummaryPanel.add(bxiValCaption,
                new GridBagConstraints(7, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiValValue = new JdbLabel();
        bxiValValue.setDataSet(bxiDataSet);
        bxiSummaryPanel.add(bxiValValue,
                new GridBagConstraints(8, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiValValue.setText("0");

        rowCountPanel = new JPanel();

        GridBagLayout gridBagLayout2 = new GridBagLayout();

        gridBagLayout2.rowHeights   = new int[] { 5, 0, 5 };
        gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5 };
        rowCountPanel.setLayout(gridBagLayout2);
        bxiFooterPanel.add(rowCountPanel, BorderLayout.EAST);

        rowCountCaption = new JLabel();
        rowCountCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        rowCountPanel.add(rowCountCaption,
                new GridBagConstraints(1, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        rowCountLabel = new JLabel();
        // The row count starts at "0" and is not bound to any data set.
        rowCountLabel.setText("0");
        rowCountPanel.add(rowCountLabel,
                new GridBagConstraints(2, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        basicInfoPanel = new JPanel();

        GridBagLayout basicInfoLayout = new GridBagLayout();

        // Eight content rows, each with a 5-pixel gutter. The spacer at row 14 takes the extra
        // height.
        basicInfoLayout.rowHeights   = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
        basicInfoLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
        basicInfoPanel.setLayout(basicInfoLayout);
        detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, this.basicInfoPanel,
                null);

        delivWarehLabel = new JLabel();
        delivWarehLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
        basicInfoPanel.add(delivWarehLabel,
                new GridBagConstraints(1, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehPanel = new JPanel();
        delivWarehPanel.setLayout(new BorderLayout());
        basicInfoPanel.add(delivWarehPanel,
                new GridBagConstraints(2, 1, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehNumField = new JdbTextField();
        delivWarehNumField.setColumns(8);
        delivWarehNumField.setDataSet(masterDataSet);
        delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
        delivWarehPanel.add(delivWarehNumField);

        delivWarehButton = new JdbButton();
        delivWarehButton.setDataSet(masterDataSet);
        delivWarehButton.setColumnName("DELIV_WAREH_NUM");
        delivWarehButton.setMargin(new Insets(0, 0, 0, 0));
        delivWarehButton.setIcon(
            new ImageIcon(this.getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/find.png")));
        delivWarehPanel.add(delivWarehButton, BorderLayout.EAST);

        delivWarehNameCaption = new JLabel();
        delivWarehNameCaption.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
        basicInfoPanel.add(delivWarehNameCaption,
                new GridBagConstraints(4, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehNameField = new JdbTextField();
        delivWarehNameField.setDataSet(masterDataSet);
        delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
        delivWarehNameField.setEditable(false);
        basicInfoPanel.add(delivWarehNameField,
                new GridBagConstraints(5, 1, 4, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tranUnitNumCaption = new JLabel();
        tranUnitNumCaption.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NUM"));
        basicInfoPanel.add(tranUnitNumCaption,
                new GridBagConstraints(1, 3, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        tranUnitPanel = new JPanel();
        tranUnitPanel.setLayout(new BorderLayout());
        basicInfoPanel.add(tranUnitPanel,
                new GridBagConstraints(2, 3, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tranUnitNumField = new JdbTextField();
        tranUnitPanel.add(tranUnitNumField);
        tranUnitNumField.setDataSet(masterDataSet);
        tranUnitNumField.setColumnName("TRAN_UNIT_NUM");
        tranUnitFindButton = new JdbButton();
        tranUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
        tranUnitFindButton.setIcon(
            new ImageIcon(this.getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/find.png")));
        tranUnitFindButton.setDataSet(masterDataSet);
        tranUnitFindButton.setColumnName("TRAN_UNIT_NUM");
        tranUnitPanel.add(tranUnitFindButton, BorderLayout.EAST);

        tranUnitNameCaption = new JLabel();
        tranUnitNameCaption.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NAME"));
        basicInfoPanel.add(tranUnitNameCaption,
                new GridBagConstraints(4, 3, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        tranUnitNameField = new JdbTextField();
        tranUnitNameField.setEditable(false);
        tranUnitNameField.setDataSet(masterDataSet);
        tranUnitNameField.setColumnName("TRAN_UNIT_NAME");
        basicInfoPanel.add(tranUnitNameField,
                new GridBagConstraints(5, 3, 4, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        srcDocUnitCodeCaption = new JLabel();
        srcDocUnitCodeCaption.setText(
            DataModel.getDefault().getLabel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE"));
        basicInfoPanel.add(srcDocUnitCodeCaption,
                new GridBagConstraints(1, 5, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        srcDocUnitCodeField = new JdbTextField();
        srcDocUnitCodeField.setColumns(8);
        srcDocUnitCodeField.setEditable(false);
        srcDocUnitCodeField.setDataSet(masterDataSet);
        srcDocUnitCodeField.setColumnName("SRC_DOC_UNIT_CODE");
        basicInfoPanel.add(srcDocUnitCodeField,
                new GridBagConstraints(2, 5, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        srcDocUnitNameCaption = new JLabel();
        srcDocUnitNameCaption.setText(DataModel.getDefault().getLabel(
                "SRC_DOC_UNIT.SRC_DOC_UNIT_NAME"));
        basicInfoPanel.add(srcDocUnitNameCaption,
                new GridBagConstraints(4, 5, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        srcDocUnitNameField = new JdbTextField();
        srcDocUnitNameField.setColumns(24);
        srcDocUnitNameField.setEditable(false);
        srcDocUnitNameField.setDataSet(masterDataSet);
        srcDocUnitNameField.setColumnName("SRC_DOC_UNIT_NAME");
        basicInfoPanel.add(srcDocUnitNameField,
                new GridBagConstraints(5, 5, 4, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        srcDocTypeCaption = new JLabel();
        srcDocTypeCaption.setText(DataModel.getDefault().getLabel("PSI.SRC_DOC_TYPE"));
        basicInfoPanel.add(srcDocTypeCaption,
                new GridBagConstraints(1, 7, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        srcDocTypeCombo = new JdbComboBox();
        srcDocTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        // The source-document type and find button are disabled. The source document is shown, not
        // chosen, here.
        srcDocTypeCombo.setEnabled(false);
        srcDocTypeCombo.setDataSet(masterDataSet);
        srcDocTypeCombo.setColumnName("SRC_DOC_TYPE_DESC");
        basicInfoPanel.add(srcDocTypeCombo,
                new GridBagConstraints(2, 7, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        srcDocNumCaption = new JLabel();
        srcDocNumCaption.setText(DataModel.getDefault().getLabel("PSI.SRC_DOC_NUM"));
        basicInfoPanel.add(srcDocNumCaption,
                new GridBagConstraints(4, 7, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        srcDocNumPanel = new JPanel();
        srcDocNumPanel.setLayout(new BorderLayout());
        basicInfoPanel.add(srcDocNumPanel,
                new GridBagConstraints(5, 7, 4, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        srcDocNumField = new JdbTextField();
        srcDocNumField.setDataSet(masterDataSet);
        srcDocNumField.setColumnName("SRC_DOC_NUM");
        srcDocNumField.setEditable(false);
        srcDocNumPanel.add(srcDocNumField);

        // The field is read-only, so this mouse listener is the only user interaction attached to
        // it.
        srcDocNumField.addMouseListener(new PurchaseIntentFrame.PuiDocNumMouseListener());
        srcDocNumFindButton = new JdbButton();
        srcDocNumFindButton.setDataSet(masterDataSet);
        srcDocNumFindButton.setColumnName("SRC_DOC_NUM");
        srcDocNumFindButton.setEnabled(false);
        srcDocNumFindButton.setMargin(new Insets(0, 0, 0, 0));
        srcDocNumFindButton.setIcon(
            new ImageIcon(this.getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/find.png")));
        srcDocNumPanel.add(srcDocNumFindButton, BorderLayout.EAST);

        reqdDateCaption = new JLabel();
        reqdDateCaption.setText(DataModel.getDefault().getLabel("PSI.REQD_DATE"));
        basicInfoPanel.add(reqdDateCaption,
                new GridBagConstraints(1, 9, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        reqdDatePicker = new JdbDatePicker();
        reqdDatePicker.setDataSet(masterDataSet);
        reqdDatePicker.setColumnName("REQD_DATE");
        ((JTextField) reqdDatePicker.getTextEditor()).setColumns(8);
        basicInfoPanel.add(reqdDatePicker,
                new GridBagConstraints(2, 9, 1, 1, 1D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        basicTtlQtyCaption = new JLabel();
        basicTtlQtyCaption.setText(DataModel.getDefault().getLabel("PSI.TTL_QTY"));
        basicInfoPanel.add(basicTtlQtyCaption,
                new GridBagConstraints(4, 9, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        basicTtlQtyField = new JdbTextField();
        basicTtlQtyField.setColumns(8);
        basicTtlQtyField.setDataSet(masterDataSet);
        basicTtlQtyField.setColumnName("TTL_QTY");
        basicTtlQtyField.setEditable(false);
        basicInfoPanel.add(basicTtlQtyField,
                new GridBagConstraints(5, 9, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        basicTtlBoxCaption = new JLabel();
        basicTtlBoxCaption.setText(DataModel.getDefault().getLabel("PSI.TTL_BOX"));
        basicInfoPanel.add(basicTtlBoxCaption,
                new GridBagConstraints(7, 9, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        basicTtlBoxField = new JdbTextField();
        basicTtlBoxField.setColumns(8);
        basicTtlBoxField.setDataSet(masterDataSet);
        basicTtlBoxField.setColumnName("TTL_BOX");
        basicTtlBoxField.setEditable(false);
        basicInfoPanel.add(basicTtlBoxField,
                new GridBagConstraints(8, 9, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        basicTtlValCaption = new JLabel();
        basicTtlValCaption.setText(DataModel.getDefault().getLabel("PSI.TTL_VAL"));
        basicInfoPanel.add(basicTtlValCaption,
                new GridBagConstraints(1, 11, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        basicTtlValField = new JdbTextField();
        basicTtlValField.setDataSet(masterDataSet);
        basicTtlValField.setColumnName("TTL_VAL");
        basicTtlValField.setEditable(false);
        basicTtlValField.setColumns(8);
        basicInfoPanel.add(basicTtlValField,
                new GridBagConstraints(2, 11, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        basicTtlTaxCaption = new JLabel();
        basicTtlTaxCaption.setText(DataModel.getDefault().getLabel("PSI.TTL_TAX"));
        basicInfoPanel.add(basicTtlTaxCaption,
                new GridBagConstraints(4, 11, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        basicTtlTaxField = new JdbTextField();
        basicTtlTaxField.setEditable(false);
        basicTtlTaxField.setDataSet(masterDataSet);
        basicTtlTaxField.setColumnName("TTL_TAX");
        basicTtlTaxField.setColumns(8);
        basicInfoPanel.add(basicTtlTaxField,
                new GridBagConstraints(5, 11, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        basicTtlMkvCaption = new JLabel();
        basicTtlMkvCaption.setText(DataModel.getDefault().getLabel("PSI.TTL_MKV"));
        basicInfoPanel.add(basicTtlMkvCaption,
                new GridBagConstraints(7, 11, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        basicTtlMkvField = new JdbTextField();
        basicTtlMkvField.setColumns(8);
        basicTtlMkvField.setDataSet(masterDataSet);
        basicTtlMkvField.setColumnName("TTL_MKV");
        basicTtlMkvField.setEditable(false);
        basicInfoPanel.add(basicTtlMkvField,
                new GridBagConstraints(8, 11, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        opTimeCaption = new JLabel();
        opTimeCaption.setText(DataModel.getDefault().getLabel("PSI.OP_TIME"));
        basicInfoPanel.add(opTimeCaption,
                new GridBagConstraints(1, 13, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        opTimeField = new JdbTextField();
        opTimeField.setDataSet(masterDataSet);
        opTimeField.setEditable(false);
        opTimeField.setColumns(8);
        opTimeField.setColumnName("OP_TIME");
        basicInfoPanel.add(opTimeField,
                new GridBagConstraints(2, 13, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        chkTimeCaption = new JLabel();
        chkTimeCaption.setText(DataModel.getDefault().getLabel("PUI.CHK_TIME"));
        basicInfoPanel.add(chkTimeCaption,
                new GridBagConstraints(4, 13, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        chkTimeField = new JdbTextField();
        chkTimeField.setColumns(8);
        chkTimeField.setDataSet(masterDataSet);
        chkTimeField.setEditable(false);
        chkTimeField.setColumnName("CHK_TIME");
        basicInfoPanel.add(chkTimeField,
                new GridBagConstraints(5, 13, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        basicSpacerPanel = new JPanel();
        // Weights of 1 in both directions let this empty panel absorb the free space, keeping the
        // fields packed at the top of the tab.
        basicInfoPanel.add(basicSpacerPanel,
                new GridBagConstraints(1, 14, 10, 1, 1D, 1D, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        this.controlInfoPanel = new JPanel();

        GridBagLayout gridBagLayout4 = new GridBagLayout();

        gridBagLayout4.rowHeights     = new int[] { 5, 0, 5, 0, 5, 0, 5, 5 };
        gridBagLayout4.columnWidths   = new int[] { 5, 5, 0, 5, 5, 0, 5, 5, 0, 5 };
        this.controlInfoPanel.setLayout(gridBagLayout4);
        this.detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null,
                this.controlInfoPanel, null);

        this.vdrInvdCaption = new JLabel();
        this.vdrInvdCaption.setForeground(SystemColor.activeCaption);
        this.vdrInvdCaption.setText(DataModel.getDefault().getLabel("PSI.VDR_INVD"));
        this.controlInfoPanel.add(this.vdrInvdCaption,
                new GridBagConstraints(1, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        vdrInvdDescField = new JdbTextField();
        vdrInvdDescField.setColumns(8);
        vdrInvdDescField.setEditable(false);
        vdrInvdDescField.setDataSet(masterDataSet);
        vdrInvdDescField.setColumnName("VDR_INVD_DESC");
        this.controlInfoPanel.add(vdrInvdDescField,
                new GridBagConstraints(2, 1, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.rqdCtrlCaption = new JLabel();
        this.rqdCtrlCaption.setForeground(SystemColor.activeCaption);
        this.rqdCtrlCaption.setText(DataModel.getDefault().getLabel("PSI.RQD_CTRL"));
        this.controlInfoPanel.add(this.rqdCtrlCaption,
                new GridBagConstraints(4, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        reqdCtrlComboBox = new JdbComboBox();
        reqdCtrlComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        reqdCtrlComboBox.setDataSet(masterDataSet);
        reqdCtrlComboBox.setColumnName("RQD_CTRL_DESC");
        this.controlInfoPanel.add(reqdCtrlComboBox,
                new GridBagConstraints(5, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.bxiEnabledCaption = new JLabel();
        this.bxiEnabledCaption.setForeground(SystemColor.activeCaption);
        this.bxiEnabledCaption.setText(DataModel.getDefault().getLabel("PSI.BXI_ENABLED"));
        this.controlInfoPanel.add(this.bxiEnabledCaption,
                new GridBagConstraints(7, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.bxiEnabledCombo = new JdbComboBox();
        bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        bxiEnabledCombo.setDataSet(masterDataSet);
        bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
        this.controlInfoPanel.add(bxiEnabledCombo,
                new GridBagConstraints(8, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        psiNumCaption = new JLabel();
        psiNumCaption.setText(DataModel.getDefault().getLabel("PSI.PSI_NUM"));
        this.controlInfoPanel.add(psiNumCaption,
                new GridBagConstraints(1, 3, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        psiNumField = new JdbTextField();
        psiNumField.setColumns(8);
        psiNumField.setDataSet(masterDataSet);
        psiNumField.setEditable(false);
        psiNumField.setColumnName("PSI_NUM");
        this.controlInfoPanel.add(psiNumField,
                new GridBagConstraints(2, 3, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        sliAutoGenCaption = new JLabel();
        sliAutoGenCaption.setText(DataModel.getDefault().getLabel("PSI.SLI_AUTO_GEN"));
        this.controlInfoPanel.add(sliAutoGenCaption,
                new GridBagConstraints(4, 3, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        sliAutoGenDescField = new JdbTextField();
        sliAutoGenDescField.setColumns(8);
        sliAutoGenDescField.setEditable(false);
        sliAutoGenDescField.setDataSet(masterDataSet);
        sliAutoGenDescField.setColumnName("SLI_AUTO_GEN_DESC");
        this.controlInfoPanel.add(sliAutoGenDescField,
                new GridBagConstraints(5, 3, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        sliAutoChkCaption = new JLabel();
        sliAutoChkCaption.setText(DataModel.getDefault().getLabel("PSI.SLI_AUTO_CHK"));
        this.controlInfoPanel.add(sliAutoChkCaption,
                new GridBagConstraints(7, 3, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        sliAutoChkDescField = new JdbTextField();
        sliAutoChkDescField.setColumns(8);
        sliAutoChkDescField.setEditable(false);
        sliAutoChkDescField.setDataSet(masterDataSet);
        sliAutoChkDescField.setColumnName("SLI_AUTO_CHK_DESC");
        this.controlInfoPanel.add(sliAutoChkDescField,
                new GridBagConstraints(8, 3, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        sliGenCaption = new JLabel();
        sliGenCaption.setText(DataModel.getDefault().getLabel("PSI.SLI_GEN"));
        this.controlInfoPanel.add(sliGenCaption,
                new GridBagConstraints(1, 5, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        sliGenDescField = new JdbTextField();
        sliGenDescField.setColumns(8);
        sliGenDescField.setDataSet(masterDataSet);
        sliGenDescField.setColumnName("SLI_GEN_DESC");
        sliGenDescField.setEditable(false);
        this.controlInfoPanel.add(sliGenDescField,
                new GridBagConstraints(2, 5, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        puiAutoGenCaption = new JLabel();
        puiAutoGenCaption.setText(DataModel.getDefault().getLabel("PSI.PUI_AUTO_GEN"));
        this.controlInfoPanel.add(puiAutoGenCaption,
                new GridBagConstraints(4, 5, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        puiAutoGenDescField = new JdbTextField();
        puiAutoGenDescField.setColumns(8);
        puiAutoGenDescField.setDataSet(masterDataSet);
        puiAutoGenDescField.setColumnName("PUI_AUTO_GEN_DESC");
        puiAutoGenDescField.setEditable(false);
        this.controlInfoPanel.add(puiAutoGenDescField,
                new GridBagConstraints(5, 5, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        puiAutoChkCaption = new JLabel();
        puiAutoChkCaption.setText(DataModel.getDefault().getLabel("PSI.PUI_AUTO_CHK"));
        this.controlInfoPanel.add(puiAutoChkCaption,
                new GridBagConstraints(7, 5, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        puiAutoChkDescField = new JdbTextField();
        puiAutoChkDescField.setColumnName("PUI_AUTO_CHK_DESC");
        puiAutoChkDescField.setColumns(8);
        puiAutoChkDescField.setDataSet(masterDataSet);
        puiAutoChkDescField.setEditable(false);
        this.controlInfoPanel.add(puiAutoChkDescField,
                new GridBagConstraints(8, 5, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.controlInfoBottomPanel = new JPanel();
        this.controlInfoBottomPanel.setLayout(new BorderLayout());
        this.controlInfoPanel.add(this.controlInfoBottomPanel,
                new GridBagConstraints(1, 6, 10, 1, 1D, 1D, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        otherInfoPanel = new JPanel();

        GridBagLayout otherInfoLayout = new GridBagLayout();

        otherInfoLayout.rowHeights   = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
        // All entries are 5 pixels, so the column widths come only from the components placed in
        // them.
        otherInfoLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
        otherInfoPanel.setLayout(otherInfoLayout);
        detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null,
                this.otherInfoPanel, null);

        prodCatIdCaption = new JLabel();
        prodCatIdCaption.setText(DataModel.getDefault().getLabel("PSC.PROD_CAT_ID"));
        otherInfoPanel.add(prodCatIdCaption,
                new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        prodCatPanel = new JPanel();
        prodCatPanel.setLayout(new BorderLayout());
        otherInfoPanel.add(prodCatPanel,
                new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        prodCatIdField = new JdbTextField();
        prodCatIdField.setDataSet(masterDataSet);
        prodCatIdField.setColumnName("PROD_CAT_ID");
        prodCatPanel.add(prodCatIdField, BorderLayout.CENTER);

        prodCatFindButton = new JdbButton();
        prodCatFindButton.setMargin(new Insets(0, 0, 0, 0));
        prodCatFindButton.setIcon(
            new ImageIcon(this.getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/find.png")));
        prodCatFindButton.setDataSet(masterDataSet);
        prodCatFindButton.setColumnName("PROD_CAT_ID");
        prodCatPanel.add(prodCatFindButton, BorderLayout.EAST);

        prodCatNameCaption = new JLabel();
        prodCatNameCaption.setText(DataModel.getDefault().getLabel("PROD_CAT.PROD_CAT_NAME"));
        otherInfoPanel.add(prodCatNameCaption,
                new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        prodCatNameField = new JdbTextField();
        prodCatNameField.setEditable(false);
        prodCatNameField.setDataSet(masterDataSet);
        prodCatNameField.setColumnName("PROD_CAT_NAME");
        otherInfoPanel.add(prodCatNameField,
                new GridBagConstraints(5, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ordTypeCaption = new JLabel();
        ordTypeCaption.setText(DataModel.getDefault().getLabel("PSC.ORD_TYPE"));
        otherInfoPanel.add(ordTypeCaption,
                new GridBagConstraints(7, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ordTypeCombo = new JdbComboBox();
        ordTypeCombo.setDataSet(masterDataSet);
        ordTypeCombo.setColumnName("ORD_TYPE_DESC");
        otherInfoPanel.add(ordTypeCombo,
                new GridBagConstraints(8, 1, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        stPsiNumCaption = new JLabel();
        stPsiNumCaption.setText(DataModel.getDefault().getLabel("PSI.ST_PSI_NUM"));
        otherInfoPanel.add(stPsiNumCaption,
                new GridBagConstraints(1, 3, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        stPsiNumField = new JdbTextField();
        stPsiNumField.setColumns(8);
        stPsiNumField.setDataSet(masterDataSet);
        stPsiNumField.setColumnName("ST_PSI_NUM");
        otherInfoPanel.add(stPsiNumField,
                new GridBagConstraints(2, 3, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        stUnitNumCaption = new JLabel();
        stUnitNumCaption.setText(DataModel.getDefault().getLabel("ST_UNIT.ST_UNIT_NUM"));
        otherInfoPanel.add(stUnitNumCaption,
                new GridBagConstraints(1, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        stUnitNumField = new JdbTextField();
        stUnitNumField.setColumns(8);
        stUnitNumField.setDataSet(masterDataSet);
        stUnitNumField.setEditable(false);
        stUnitNumField.setColumnName("ST_UNIT_NUM");
        otherInfoPanel.add(stUnitNumField,
                new GridBagConstraints(2, 5, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        stUnitNameCaption = new JLabel();
        stUnitNameCaption.setText(DataModel.getDefault().getLabel("ST_UNIT.ST_UNIT_NAME"));
        otherInfoPanel.add(stUnitNameCaption,
                new GridBagConstraints(4, 5, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        stUnitNameField = new JdbTextField();
        stUnitNameField.setDataSet(masterDataSet);
        stUnitNameField.setColumnName("ST_UNIT_NAME");
        stUnitNameField.setEditable(false);
        otherInfoPanel.add(stUnitNameField,
                new GridBagConstraints(5, 5, 4, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        stWarehNumCaption = new JLabel();
        stWarehNumCaption.setText(DataModel.getDefault().getLabel("ST_WAREH.ST_WAREH_NUM"));
        otherInfoPanel.add(stWarehNumCaption,
                new GridBagConstraints(1, 7, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        stWarehNumField = new JdbTextField();
        stWarehNumField.setDataSet(masterDataSet);
        stWarehNumField.setColumnName("ST_WAREH_NUM");
        stWarehNumField.setEditable(false);
        otherInfoPanel.add(stWarehNumField,
                new GridBagConstraints(2, 7, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        stWarehNameCaption = new JLabel();
        stWarehNameCaption.setText(DataModel.getDefault().getLabel("ST_WAREH.ST_WAREH_NAME"));
        otherInfoPanel.add(stWarehNameCaption,
                new GridBagConstraints(4, 7, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        stWarehNameField = new JdbTextField();
        stWarehNameField.setDataSet(masterDataSet);
        stWarehNameField.setColumnName("ST_WAREH_NAME");
        stWarehNameField.setEditable(false);
        otherInfoPanel.add(stWarehNameField,
                new GridBagConstraints(5, 7, 4, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        endUnitNumCaption = new JLabel();
        endUnitNumCaption.setText(DataModel.getDefault().getLabel("END_UNIT.END_UNIT_NUM"));
        otherInfoPanel.add(endUnitNumCaption,
                new GridBagConstraints(1, 11, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        endUnitNumField = new JdbTextField();
        endUnitNumField.setDataSet(masterDataSet);
        endUnitNumField.setColumnName("END_UNIT_NUM");
        endUnitNumField.setEditable(false);
        otherInfoPanel.add(endUnitNumField,
                new GridBagConstraints(2, 11, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        endUnitNameCaption = new JLabel();
        endUnitNameCaption.setText(DataModel.getDefault().getLabel("END_UNIT.END_UNIT_NAME"));
        otherInfoPanel.add(endUnitNameCaption,
                new GridBagConstraints(4, 11, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        endUnitNameField = new JdbTextField();
        endUnitNameField.setDataSet(masterDataSet);
        endUnitNameField.setColumnName("END_UNIT_NAME");
        endUnitNameField.setEditable(false);
        otherInfoPanel.add(endUnitNameField,
                new GridBagConstraints(5, 11, 4, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        endWarehNumCaption = new JLabel();
        endWarehNumCaption.setText(DataModel.getDefault().getLabel("END_WAREH.END_WAREH_NUM"));
        otherInfoPanel.add(endWarehNumCaption,
                new GridBagConstraints(1, 13, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        endWarehNumField = new JdbTextField();
        endWarehNumField.setDataSet(masterDataSet);
        endWarehNumField.setColumnName("END_WAREH_NUM");
        endWarehNumField.setEditable(false);
        otherInfoPanel.add(endWarehNumField,
                new GridBagConstraints(2, 13, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        endWarehNameCaption = new JLabel();
        endWarehNameCaption.setText(DataModel.getDefault().getLabel("END_WAREH.END_WAREH_NAME"));
        otherInfoPanel.add(endWarehNameCaption,
                new GridBagConstraints(4, 13, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        endWarehNameField = new JdbTextField();
        endWarehNameField.setDataSet(masterDataSet);
        endWarehNameField.setColumnName("END_WAREH_NAME");
        endWarehNameField.setEditable(false);
        otherInfoPanel.add(endWarehNameField,
                new GridBagConstraints(5, 13, 4, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        endPsiNumCaption = new JLabel();
        endPsiNumCaption.setText(DataModel.getDefault().getLabel("PSI.END_PSI_NUM"));
        otherInfoPanel.add(endPsiNumCaption,
                new GridBagConstraints(1, 9, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        endPsiNumField = new JdbTextField();
        endPsiNumField.setColumns(8);
        endPsiNumField.setDataSet(masterDataSet);
        endPsiNumField.setColumnName("END_PSI_NUM");
        otherInfoPanel.add(endPsiNumField,
                new GridBagConstraints(2, 9, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // The filler at row 14 takes the remaining space so the rows above keep their natural
        // height.
        this.otherInfoFillerPanel = new JPanel();
        otherInfoPanel.add(this.otherInfoFillerPanel,
                new GridBagConstraints(1, 14, 8, 1, 1D, 1D, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        remarksPanel = new JPanel();
        remarksPanel.setLayout(new BorderLayout());
        // The remarks tab edits the master REMARKS column, even though its caption key is
        // PSI_DTL.REMARKS.
        detailPane.addTab(DataModel.getDefault().getCaption("PSI_DTL.REMARKS"), null, this.remarksPanel,
                null);
        remarksScrollPane = new JScrollPane();
        remarksPanel.add(remarksScrollPane);
        remarksArea = new JdbTextArea();
        remarksArea.setDataSet(masterDataSet);
        remarksArea.setColumnName("REMARKS");
        remarksScrollPane.setViewportView(remarksArea);
        detailFooterNorthPanel = new JPanel();
        detailFooterNorthPanel.setLayout(new BorderLayout());
        this.detailFooterPanel.add(this.detailFooterNorthPanel,
                BorderLayout.NORTH);
        // Both panels start hidden and are toggled by the assistance checkboxes. Their order in
        // the BorderLayout places the info panel above the input panel.
        pssInfoPanel = new PssInfoPanel();
        detailFooterNorthPanel.add(pssInfoPanel, BorderLayout.NORTH);
        pssInfoPanel.setVisible(false);
        productInputPanel = new ProductInputPanel();
        detailFooterNorthPanel.add(productInputPanel, BorderLayout.SOUTH);
        productInputPanel.setVisible(false);

        bxiNorthPanel = new JPanel();
        bxiNorthPanel.setLayout(new BorderLayout());
        bxiFooterPanel.add(bxiNorthPanel, BorderLayout.NORTH);
        productBxiInputPanel = new ProductBxiInputPanel();
        bxiNorthPanel.add(productBxiInputPanel, BorderLayout.SOUTH);
        productBxiInputPanel.setVisible(false);

        //菜单
        confirmMenuItem = new JMenuItem();
        // setText here is followed by setAction, which replaces the text with the action's name
        // when the action has one. The resume, abolish and transfer items set the text after the
        // action so their caption stays.
        confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
        confirmMenuItem.setAction(confirmAction);
        this.extOpMenu.add(confirmMenuItem);
        redoMenuItem = new JMenuItem();
        redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
        redoMenuItem.setAction(redoAction);
        extOpMenu.add(redoMenuItem);
        extOpMenu.addSeparator();
        checkMenuItem = new JMenuItem();
        checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
        checkMenuItem.setAction(checkAction);
        extOpMenu.add(checkMenuItem);
        menuItem = new JMenuItem();
        menuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
        menuItem.setAction(uncheckAction);
        extOpMenu.add(menuItem);
        extOpMenu.addSeparator();
        suspendMenuItem = new JMenuItem();
        suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
        suspendMenuItem.setAction(suspendAction);
        extOpMenu.add(suspendMenuItem);
        resumeMenuItem = new JMenuItem();

        resumeMenuItem.setAction(resumeAction);
        resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
        extOpMenu.add(this.resumeMenuItem);
        extOpMenu.addSeparator();
        abolishMenuItem = new JMenuItem();
        abolishMenuItem.setAction(abolishAction);
        abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
        extOpMenu.add(abolishMenuItem);
        extOpMenu.addSeparator();
        transferMenuItem = new JMenuItem();
        transferMenuItem.setAction(turnToSalesAction);
        // The caption is composed from the TRANSFER_TO pattern with the SLI caption filled in as
        // its argument.
        transferMenuItem.setText(MessageFormat.format(
                DataModel.getDefault().getCaption("TRANSFER_TO"), DataModel.getDefault().getCaption("SLI")));
        extOpMenu.add(this.transferMenuItem);
        footerLeftPanel = new JPanel();
        formFooterPanel.add(this.footerLeftPanel, BorderLayout.WEST);
        progressDescLabel = new JdbLabel();
        footerLeftPanel.add(progressDescLabel);
        progressDescLabel.setDataSet(masterDataSet);
        progressDescLabel.setColumnName("PROGRESS_DESC");
        suspendCaption = new JLabel();
        // Shown in red next to the progress description. Both labels are always added here; their
        // visibility is not set in this method.
        suspendCaption.setForeground(SystemColor.RED);
        footerLeftPanel.add(suspendCaption);
        suspendCaption.setText(DataModel.getDefault().getCaption("SUSPEND"));
        cancelCaption = new JLabel();
        cancelCaption.setForeground(SystemColor.RED);
        footerLeftPanel.add(cancelCaption);
        cancelCaption.setText(DataModel.getDefault().getCaption("CANCEL"));

        oprChkrPanel = new JPanel();

        GridBagLayout gridBagLayout5 = new GridBagLayout();

        gridBagLayout5.rowHeights   = new int[] { 5, 0, 5 };
        gridBagLayout5.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
        oprChkrPanel.setLayout(gridBagLayout5);
        formFooterPanel.add(oprChkrPanel, BorderLayout.EAST);
        oprCaption = new JLabel();
        oprChkrPanel.add(oprCaption,
                new GridBagConstraints(1, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprCaption.setText(DataModel.getDefault().getLabel("OPR"));
        oprCodeValue = new JdbLabel();
        oprCodeValue.setDataSet(masterDataSet);
        oprCodeValue.setColumnName("OPR_CODE");
        oprChkrPanel.add(oprCodeValue,
                new GridBagConstraints(2, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprNameValue = new JdbLabel();
        oprChkrPanel.add(oprNameValue,
                new GridBagConstraints(4, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprNameValue.setDataSet(masterDataSet);
        oprNameValue.setColumnName("OPR_NAME");
        chkrCaption = new JLabel();
        oprChkrPanel.add(chkrCaption,
                new GridBagConstraints(6, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        chkrCaption.setText(DataModel.getDefault().getLabel("CHKR"));

        // The checker number label is a local variable, so no field keeps a reference to it after
        // construction.
        JdbLabel jdbLabel2 = new JdbLabel();

        jdbLabel2.setDataSet(masterDataSet);
        jdbLabel2.setColumnName("CHKR_NUM");
        oprChkrPanel.add(jdbLabel2,
                new GridBagConstraints(7, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        chkrNameValue = new JdbLabel();
        oprChkrPanel.add(chkrNameValue,
                new GridBagConstraints(9, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        chkrNameValue.setDataSet(masterDataSet);
        chkrNameValue.setColumnName("CHKR_NAME");
        summaryRightPanel = new JPanel();
        detailSummaryExtendedPanel.add(summaryRightPanel,
                new GridBagConstraints(11, 1, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        GridBagLayout gridBagLayout6 = new GridBagLayout();

        gridBagLayout6.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        footerExtendedPanel.setLayout(gridBagLayout6);
        footerQtyCaption = new JLabel();
        footerQtyCaption.setText(DataModel.getDefault().getLabel("TTL_QTY"));
        footerExtendedPanel.add(footerQtyCaption,
                new GridBagConstraints(1, 0, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        footerQtySumValue = new JdbLabel();
        // Starts at "0" and is then bound to the master aggregate TTL_QTY_SUM, which sums TTL_QTY
        // across all listed documents.
        footerQtySumValue.setText("0");
        footerQtySumValue.setDataSet(masterDataSet);
        footerQtySumValue.setColumnName("TTL_QTY_SUM");
        footerExtendedPanel.add(footerQtySumValue,
                new GridBagConstraints(2, 0, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        footerValCaption = new JLabel();
        footerValCaption.setText(DataModel.getDefault().getLabel("TTL_VAL"));
        footerExtendedPanel.add(footerValCaption,
                new GridBagConstraints(4, 0, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        footerValSumValue = new JdbLabel();
        footerValSumValue.setText("0");
        // Bound to TTL_VAL_SUM, the sum of TTL_VAL across all master rows.
        footerValSumValue.setDataSet(masterDataSet);
        footerValSumValue.setColumnName("TTL_VAL_SUM");
        footerExtendedPanel.add(footerValSumValue,
                new GridBagConstraints(5, 0, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        footerRightPanel = new JPanel();
        // The right panel takes the horizontal weight, which pushes the total labels to the left
        // of the footer.
        footerExtendedPanel.add(footerRightPanel,
                new GridBagConstraints(6, 0, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }
}
