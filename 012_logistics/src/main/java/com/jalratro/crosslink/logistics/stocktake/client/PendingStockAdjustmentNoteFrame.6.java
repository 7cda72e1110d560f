package com.jalratro.crosslink.logistics.stocktake.client;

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
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.TooManyListenersException;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

public class PendingStockAdjustmentNoteFrame extends MasterDetailFrame {
    private JdbTextField ttlBoxField;

    private JdbTextField ttlQtyField;

    private JLabel ttlBoxLabel;

    private JLabel ttlQtyLabel;

    private JPanel bxiSummaryFillerPanel;

    private JPanel detailSummaryFillerPanel;

    private JMenuItem postMenuItem;

    private JMenuItem unpostMenuItem;

    private JdbLabel acckNameLabel;

    private TdDataSet bxiTdDataSet;

    private JPanel footerFillerPanel;

    private JdbLabel footerTtlQtyValueLabel;

    private JLabel footerTtlQtyLabel;

    private TdDataSet detailTdDataSet;

    private BxiNewAction bxiNewAction = new BxiNewAction();

    private BxiBatchAction bxiBatchAction = new BxiBatchAction();

    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

    private BxiClearAction bxiClearAction = new BxiClearAction();

    private BoxNewAction boxNewAction = new BoxNewAction();

    private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();

    private BoxClearAction boxClearAction = new BoxClearAction();

    private ConfirmAction confirmAction = new ConfirmAction();

    private RedoAction redoAction = new RedoAction();

    private CheckAction checkAction = new CheckAction();

    private UncheckAction uncheckAction = new UncheckAction();

    private SuspendAction suspendAction = new SuspendAction();

    private ResumeAction resumeAction = new ResumeAction();

    private AbolishAction abolishAction = new AbolishAction();

    private PostAction postAction = new PostAction();

    private UnpostAction unpostAction = new UnpostAction();

    private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();

    private JLabel boxLineCountLabel;

    private JLabel boxLineCountValueLabel;

    private JPanel boxLineCountPanel;

    private JPanel boxSummaryPanel;

    private JdbTable boxTable;

    private TableScrollPane boxScrollPane;

    private JButton bxiDeleteButton;

    private JButton bxiNewButton;

    private JButton bxiBatchButton;

    private JPanel boxFooterPanel;

    private JButton boxClearButton;

    private JButton boxDeleteButton;

    private JButton boxNewButton;

    private JToolBar boxToolBar;

    private JPanel boxPanel;

    private JButton bxiClearButton;

    private JToolBar bxiToolBar;

    private JLabel bxiLineCountValueLabel;

    private JLabel bxiLineCountLabel;

    private JPanel bxiLineCountPanel;

    private JPanel bxiSummaryPanel;

    private JPanel bxiFooterPanel;

    private JdbTable bxiTable;

    private TableScrollPane bxiScrollPane;

    private JMenuItem uncheckMenuItem;

    private JPanel assortedPanel;

    private JCheckBox detailSpreadCheckBox;

    private JCheckBox detailAssisInputCheckBox;

    private JCheckBox detailAssisInfoCheckBox;

    private JMenuItem abolishMenuItem;

    private JMenuItem resumeMenuItem;

    private JMenuItem checkMenuItem;

    private JMenuItem redoMenuItem;

    private JMenuItem confirmMenuItem;

    private JPanel statusPanel;

    private JPanel operatorInfoPanel;

    private JdbTextField postTimeField;

    private JLabel postTimeLabel;

    private JdbTextField chkTimeField;

    private JdbTextField opTimeField;

    private JLabel chkTimeLabel;

    private JLabel opTimeLabel;

    private JPanel basicInfoPanel;

    private JdbLabel progressLabel;

    private JLabel suspendLabel;

    private JdbButton warehButton;

    private JdbTextField warehNumField;

    private JPanel warehNumPanel;

    private JLabel cancelLabel;

    private JdbLabel acckNumLabel;

    private JLabel acckLabel;

    private JdbLabel chkrNameLabel;

    private JdbLabel oprNameLabel;

    private JdbLabel oprNumLabel;

    private JdbTextArea remarksTextArea;

    private JPanel remarksPanel;

    private JdbComboBox stkFormComboBox;

    private JdbTextField locAdoptedField;

    private JdbComboBox padTypeComboBox;

    private JLabel padTypeLabel;

    private JdbDatePicker estDatePicker;

    private JLabel estDateLabel;

    private JdbTextField warehNameField;

    private JdbComboBox stkTypeComboBox;

    private JLabel stkTypeLabel;

    private JLabel stkFormLabel;

    private JLabel locAdoptedLabel;

    private JLabel warehNameLabel;

    private JLabel warehNumLabel;

    private JdbTextField docDateField;

    private JdbTextField spaNumField;

    private JLabel docDateLabel;

    private JLabel spaNumLabel;

    private ProductInputPanel productInputPanel;

    private JPanel detailAssisInputPanel;

    private LocationInputPanel detailLocationInputPanel;

    private PssInfoPanel pssInfoPanel;

    private JPanel detailFooterInfoPanel;

    private StorageDataSet boxDataSet;

    private StorageDataSet bxiDataSet;

    private StorageDataSet specDataSet;

    private StorageDataSet editionDataSet;

    private StorageDataSet satDataSet;

    private StorageDataSet colorDataSet;

    private StorageDataSet progressDataSet;

    private StorageDataSet padTypeDataSet;

    private StorageDataSet stkFormDataSet;

    private StorageDataSet stkTypeDataSet;

    private StorageDataSet booleanDataSet;

    private JPanel basicInfoFillerPanel;

    private JScrollPane remarksScrollPane;

    private JMenuItem suspendMenuItem;

    private JLabel oprLabel;

    private JLabel chkrLabel;

    private ProductBxiInputPanel productBxiInputPanel;

    private JButton detailImportButton;

    private JPanel bxiAssisInputPanel;

    private LocationInputPanel bxiLocationInputPanel;

    private JPanel bxiInputHolderPanel;

    private JCheckBox bxiAssisInputCheckBox;

    private BoxInputPanel boxInputPanel;

    private JPanel boxAssisInputPanel;

    private LocationInputPanel boxLocationInputPanel;

    private JPanel boxInputHolderPanel;

    private JCheckBox boxAssisInputCheckBox;

    private JLabel detailTtlQtyLabel;

    private JdbLabel detailQtySumLabel;

    private JLabel bxiTtlQtyLabel;

    private JdbLabel bxiTtlQtyValueLabel;

    private JLabel bxiTtlBoxLabel;

    private JdbLabel bxiTtlBoxValueLabel;

    private class BoxAssisInputCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent event) {
            // Shows the box assistance input panel only while its checkbox is ticked. The panel
            // starts hidden, so the checkbox starts unticked to match.
            boxAssisInputPanel.setVisible(boxAssisInputCheckBox.isSelected());
        }
    }

    // Creates the data sets and their columns, and lays out the form, tabs, toolbars, menus and footers.
    private void buildFrameContents() throws DataSetException, TooManyListenersException {
        // The lookup data sets must exist before the columns below are built, because the
        // pick-list descriptors hold references to them. booleanDataSet is shared by the
        // LOC_ADOPTED, EFFECTIVE, SUSPENDED and CANCELLED descriptions.
        booleanDataSet = new StorageDataSet();
        stkTypeDataSet = new StorageDataSet();
        stkFormDataSet = new StorageDataSet();
        padTypeDataSet = new StorageDataSet();
        progressDataSet = new StorageDataSet();
        colorDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();
        satDataSet = new StorageDataSet();
        // The master edit listener is attached before the columns are set, so it is in place for
        // every later edit of the master record.
        masterDataSet.addEditListener(new MasterDataSetEditListener());
        // Each id column below is hidden and paired with a visible code or name column, so users
        // see codes and names while the ids are kept in the row.
        Column column = new Column();
        column.setModel("SPA.UNIT_ID");
        column.setVisible(0);
        Column column1 = new Column();
        column1.setModel("SYS_UNIT.UNIT_CODE");
        column1.setVisible(0);
        Column column2 = new Column();
        column2.setModel("SYS_UNIT.UNIT_NAME");
        column2.setVisible(0);
        Column column3 = new Column();
        column3.setModel("SPA.SPA_NUM");
        column3.setVisible(1);
        Column column4 = new Column();
        column4.setModel("SPA.DOC_DATE");
        Column column5 = new Column();
        column5.setModel("SPA.WAREH_ID");
        column5.setVisible(0);
        Column column6 = new Column();
        column6.setModel("WAREH.WAREH_NUM");
        column6.setCustomEditable(true);
        // WAREH_NUM is custom-editable. Its custom-edit listener supplies the lookup used by
        // warehButton, and its change listener reacts to a typed warehouse number.
        column6.addColumnCustomEditListener(new DataSetWarehNumColumnCustomEditListener());
        column6.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
        Column column7 = new Column();
        column7.setModel("WAREH.WAREH_NAME");
        Column column8 = new Column();
        column8.setModel("SPA.LOC_ADOPTED");
        column8.setVisible(0);
        Column column9 = new Column();
        column9.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");
        // The pick list fills LOC_ADOPTED_DESC by matching this row's LOC_ADOPTED against CODE in
        // booleanDataSet and copying DESCRIPTION. The same pattern is used for every *_DESC column
        // below.
        column9.setPickList(new PickListDescriptor(booleanDataSet, new String[]{
                "CODE"}, new String[]{"DESCRIPTION"}, new String[]{"LOC_ADOPTED"},
                "DESCRIPTION", true));
        Column column10 = new Column();
        column10.setModel("SPA.STK_TYPE");
        column10.setVisible(0);
        Column column11 = new Column();
        column11.setModel("SYS_CODE_DESC.STK_TYPE_DESC");
        column11.setPickList(new PickListDescriptor(stkTypeDataSet, new String[]{
                "CODE"}, new String[]{"DESCRIPTION"}, new String[]{"STK_TYPE"},
                "DESCRIPTION", true));
        Column column12 = new Column();
        column12.setModel("SPA.STK_FORM");
        // STK_FORM has a change listener, so changing the stocktake form triggers further updates.
        column12.addColumnChangeListener(new MasterDataSetStkFormColumnChangeListener());
        column12.setVisible(0);
        Column column13 = new Column();
        column13.setModel("SYS_CODE_DESC.STK_FORM_DESC");
        column13.setPickList(new PickListDescriptor(stkFormDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"STK_FORM"}, "DESCRIPTION", true));
        Column column14 = new Column();
        column14.setModel("SPA.PAD_TYPE");
        column14.setVisible(0);
        Column column15 = new Column();
        column15.setModel("SYS_CODE_DESC.PAD_TYPE_DESC");
        column15.setPickList(new PickListDescriptor(padTypeDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"PAD_TYPE"}, "DESCRIPTION", true));
        Column column16 = new Column();
        column16.setModel("SPA.EST_DATE");
        column16.setVisible(1);
        Column column17 = new Column();
        column17.setModel("SPA.TTL_QTY");
        column17.setVisible(0);
        Column column18 = new Column();
        column18.setModel("SPA.TTL_BOX");
        column18.setVisible(0);
        Column column19 = new Column();
        column19.setModel("SPA.OPR_ID");
        column19.setVisible(0);
        Column column20 = new Column();
        column20.setModel("OPR.OPR_NUM");
        Column column21 = new Column();
        column21.setModel("OPR.OPR_NAME");
        Column column22 = new Column();
        column22.setModel("SPA.OP_TIME");
        column22.setVisible(1);
        Column column23 = new Column();
        column23.setModel("SPA.CHKR_ID");
        column23.setVisible(0);
        Column column24 = new Column();
        column24.setModel("CHKR.CHKR_NUM");
        Column column25 = new Column();
        column25.setModel("CHKR.CHKR_NAME");
        Column column26 = new Column();
        column26.setModel("SPA.CHK_TIME");
        Column column27 = new Column();
        column27.setModel("SPA.ACCK_ID");
        column27.setVisible(0);
        Column column28 = new Column();
        column28.setModel("ACCK.ACCK_NUM");
        Column column29 = new Column();
        column29.setModel("ACCK.ACCK_NAME");
        Column column30 = new Column();
        column30.setModel("SPA.POST_TIME");
        Column column31 = new Column();
        column31.setModel("SPA.EFFECTIVE");
        column31.setVisible(0);
        Column column32 = new Column();
        column32.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
        column32.setPickList(new PickListDescriptor(booleanDataSet, new String[]{
                "CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EFFECTIVE"},
                "DESCRIPTION", true));
        Column column33 = new Column();
        column33.setModel("SPA.PROGRESS");
        column33.setVisible(0);
        Column column34 = new Column();
        column34.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        column34.setPickList(new PickListDescriptor(progressDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"PROGRESS"}, "DESCRIPTION", true));
        Column column35 = new Column();
        column35.setModel("SPA.SUSPENDED");
        column35.setVisible(0);
        Column column36 = new Column();
        column36.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
        column36.setPickList(new PickListDescriptor(booleanDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"SUSPENDED"}, "DESCRIPTION", true));
        Column column37 = new Column();
        column37.setModel("SPA.CANCELLED");
        column37.setVisible(0);
        Column column38 = new Column();
        column38.setModel("SYS_CODE_DESC.CANCELLED_DESC");
        column38.setPickList(new PickListDescriptor(booleanDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"CANCELLED"}, "DESCRIPTION", true));
        Column column39 = new Column();
        column39.setModel("SPA.REMARKS");
        Column column40 = new Column();
        // TTL_QTY_SUM is an aggregate column (calc type 2) that sums TTL_QTY over all master rows.
        // The null group array means there is no grouping. For rows with 10, 5 and 0 the sum is
        // 15. footerTtlQtyValueLabel displays it.
        column40.setModel("ARQ.TTL_QTY");
        column40.setColumnName("TTL_QTY_SUM");
        column40.setAgg(new AggDescriptor((String[])null, "TTL_QTY", new SumAggOperator()));
        column40.setCalcType(2);
        // The order in this array is the column order of masterDataSet.
        masterDataSet.setColumns(new Column[]{column, column1, column2, column3,
                column4, column5, column6, column7, column8, column9, column10, column11,
                column12, column13, column14, column15, column16, column17, column18,
                column19, column20, column21, column22, column23, column24, column25,
                column26, column27, column28, column29, column30, column31, column32,
                column33, column34, column35, column36, column37, column38, column39,
                column40});
        Column column41 = new Column();
        column41.setModel("SPA_DTL.PROD_ID");
        column41.setVisible(0);
        Column column42 = new Column();
        column42.setModel("PRODUCT.PROD_CODE");
        column42.setCustomEditable(true);
        // PROD_CODE is custom-editable, so the custom-edit listener supplies the lookup and the
        // change listener reacts to a typed code.
        column42.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
        column42.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
        Column column43 = new Column();
        column43.setModel("PROD_CLS.PROD_CLS_ID");
        column43.setVisible(0);
        Column column44 = new Column();
        column44.setModel("PROD_CLS.PROD_CLS_CODE");
        column44.setCustomEditable(true);
        column44.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
        column44.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
        // PROD_CLS_CODE stays editable through its listeners even though it is hidden from the
        // grid.
        column44.setVisible(0);
        Column column45 = new Column();
        column45.setModel("PROD_CLS.PROD_NAME");
        column45.setEditable(false);
        Column column46 = new Column();
        column46.setModel("PROD_CLS.SPEC_GRP_ID");
        column46.setVisible(0);
        Column column47 = new Column();
        column47.setModel("PROD_CLS.QTY_DIGIT");
        column47.setVisible(0);
        Column column48 = new Column();
        column48.setModel("PRODUCT.COLOR_ID");
        column48.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
        column48.setVisible(0);
        Column column49 = new Column();
        column49.setModel("COLOR.COLOR_CODE");
        column49.setCustomEditable(true);
        column49.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
        // COLOR_CODE and COLOR_NAME both resolve from COLOR_ID through colorDataSet, so only
        // COLOR_ID has to be kept correct.
        column49.setPickList(new PickListDescriptor(colorDataSet, new String[]{
                "COLOR_ID"}, new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"},
                "COLOR_CODE", true));
        column49.setVisible(0);
        Column column50 = new Column();
        column50.setModel("COLOR.COLOR_NAME");
        column50.setEditable(false);
        column50.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"},
                new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));
        Column column51 = new Column();
        column51.setModel("PRODUCT.SPEC_ID");
        column51.setVisible(0);
        Column column52 = new Column();
        column52.setModel("SPEC.SPEC_CODE");
        column52.setPickList(new PickListDescriptor(specDataSet, new String[]{
                "SPEC_ID"}, new String[]{"SPEC_CODE"}, new String[]{"SPEC_ID"},
                "SPEC_CODE", true));
        column52.setVisible(0);
        Column column53 = new Column();
        column53.setModel("SPEC.SPEC_NUM");
        column53.setPickList(new PickListDescriptor(specDataSet, new String[]{
                "SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"},
                "SPEC_NUM", true));
        column53.setVisible(0);
        Column column54 = new Column();
        column54.setModel("SPEC.SPEC_NAME");
        column54.setEditable(false);
        column54.setPickList(new PickListDescriptor(specDataSet, new String[]{
                "SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"SPEC_ID"},
                "SPEC_NAME", true));
        Column column55 = new Column();
        column55.setModel("PRODUCT.EDITION");
        column55.setCustomEditable(true);
        column55.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
        column55.setVisible(0);
        Column column56 = new Column();
        column56.setModel("SYS_CODE_DESC.EDITION_DESC");
        // EDITION_DESC is read-only. It follows EDITION through editionDataSet.
        column56.setEditable(false);
        column56.setPickList(new PickListDescriptor(editionDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));
        Column column57 = new Column();
        column57.setModel("SPA_DTL.LOC_ID");
        column57.setVisible(0);
        Column column58 = new Column();
        column58.setCustomEditable(true);
        column58.setModel("WAREH_LOC.LOC_NUM");
        // LOC_NUM carries both a change listener and a custom-edit listener, so it is resolved
        // whether it is typed or picked.
        column58.addColumnChangeListener(new DetailDataSetLocNumColumnChangeListener());
        column58.addColumnCustomEditListener(new DetailDataSetLocNumColumnCustomEditListener());
        Column column59 = new Column();
        column59.setModel("SPA_DTL.LINE_NUM");
        column59.setVisible(0);
        Column column60 = new Column();
        column60.setModel("SPA_DTL.ROW_NUM");
        column60.setVisible(0);
        Column column61 = new Column();
        column61.setModel("SPA_DTL.QTY");
        column61.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
        Column column62 = new Column();
        column62.setModel("SPA_DTL.REMARKS");
        Column column63 = new Column();
        column63.setVisible(0);
        // MAX_LINE_NUM is the largest LINE_NUM among the detail rows. It is stored as an
        // integer-type column with precision 6 and scale 0. For lines 1, 2 and 5 it holds 5.
        // MAX_ROW_NUM below works the same way for ROW_NUM.
        column63.setAgg(new AggDescriptor((String[])null, "LINE_NUM", new MaxAggOperator()));
        column63.setCalcType(2);
        column63.setScale(0);
        column63.setPrecision(6);
        column63.setDataType(10);
        column63.setColumnName("MAX_LINE_NUM");
        Column column64 = new Column();
        column64.setVisible(0);
        column64.setAgg(new AggDescriptor((String[])null, "ROW_NUM", new MaxAggOperator()));
        column64.setCalcType(2);
        column64.setScale(0);
        column64.setPrecision(6);
        column64.setDataType(10);
        column64.setColumnName("MAX_ROW_NUM");
        Column column65 = new Column();
        column65.setModel("SPA_DTL.QTY");
        column65.setColumnName("QTY_SUM");
        // QTY_SUM sums QTY over all detail rows. For rows with 3, 4 and -2 it holds 5.
        // detailQtySumLabel displays it.
        column65.setAgg(new AggDescriptor((String[])null, "QTY", new SumAggOperator()));
        column65.setCalcType(2);
        detailDataSet.setColumns(new Column[]{column41, column42, column43, column44,
                column45, column46, column47, column48, column49, column50, column51, column52,
                column53, column54, column55, column56, column57, column58, column59, column60,
                column61, column62, column63, column64, column65});
        // The detail navigation listener runs on every row move within detailDataSet.
        detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
        bxiDataSet = new StorageDataSet();
        Column column66 = new Column();
        column66.setModel("PRODUCT.PROD_ID");
        column66.setVisible(0);
        Column column67 = new Column();
        column67.setModel("PRODUCT.PROD_CODE");
        // In bxiDataSet, PROD_CODE has only a change listener. Unlike the detail set, it has no
        // custom-edit lookup.
        column67.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
        Column column68 = new Column();
        column68.setModel("PROD_CLS.PROD_CLS_ID");
        column68.setVisible(0);
        Column column69 = new Column();
        column69.setModel("PROD_CLS.PROD_CLS_CODE");
        column69.setCustomEditable(true);
        column69.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
        column69.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
        Column column70 = new Column();
        column70.setModel("PROD_CLS.PROD_NAME");
        column70.setEditable(false);
        Column column71 = new Column();
        column71.setModel("PROD_CLS.SPEC_GRP_ID");
        column71.setVisible(0);
        Column column72 = new Column();
        column72.setModel("PRODUCT.COLOR_ID");
        column72.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
        column72.setVisible(0);
        Column column73 = new Column();
        column73.setModel("COLOR.COLOR_CODE");
        column73.setCustomEditable(true);
        column73.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
        column73.setVisible(0);
        column73.setPickList(new PickListDescriptor(colorDataSet, new String[]{
                "COLOR_ID"}, new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"},
                "COLOR_CODE", true));
        Column column74 = new Column();
        column74.setModel("COLOR.COLOR_NAME");
        column74.setEditable(false);
        column74.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"},
                new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));
        Column column75 = new Column();
        column75.setModel("PRODUCT.EDITION");
        column75.setCustomEditable(true);
        column75.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
        column75.setVisible(0);
        Column column76 = new Column();
        column76.setModel("SYS_CODE_DESC.EDITION_DESC");
        column76.setEditable(false);
        column76.setPickList(new PickListDescriptor(editionDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));
        Column column77 = new Column();
        column77.setModel("PROD_CLS.QTY_DIGIT");
        column77.setVisible(0);
        Column column78 = new Column();
        column78.setModel("SPA_BXI.EGN_STR");
        column78.setVisible(0);
        Column column79 = new Column();
        column79.setModel("SPA_BXI.LOC_ID");
        column79.setVisible(0);
        Column column80 = new Column();
        column80.setModel("WAREH_LOC.LOC_NUM");
        column80.addColumnChangeListener(new BxiDataSetLocNumColumnChangeListener());
        column80.addColumnCustomEditListener(new BxiDataSetLocNumColumnCustomEditListener());
        column80.setCustomEditable(true);
        Column column81 = new Column();
        column81.setModel("SPA_BXI.LINE_NUM");
        column81.setVisible(0);
        Column column82 = new Column();
        column82.setModel("SPA_BXI.SAT_ID");
        column82.setVisible(0);
        Column column83 = new Column();
        column83.setModel("SAT.SAT_NUM");
        Column column84 = new Column();
        column84.setModel("SAT.SAT_NAME");
        column84.setPickList(new PickListDescriptor(satDataSet, new String[]{
                "SAT_ID"}, new String[]{"SAT_NAME"}, new String[]{"SAT_ID"},
                "SAT_NAME", true));
        column84.setEditable(false);
        column84.setVisible(0);
        Column column85 = new Column();
        column85.setModel("SPEC.SPEC_ID");
        // BLK_SPEC_ID and its sibling columns are renamed so they do not clash with the SPEC_ID
        // and SPEC_NUM columns that come from PRODUCT.SPEC_ID and SPEC.SPEC_NUM further down. Both
        // groups share the same SPEC models.
        column85.setColumnName("BLK_SPEC_ID");
        column85.setVisible(0);
        Column column86 = new Column();
        column86.setModel("SPEC.SPEC_NUM");
        column86.setColumnName("BLK_SPEC_NUM");
        column86.setCustomEditable(true);
        column86.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
        column86.setVisible(0);
        Column column87 = new Column();
        column87.setModel("SPEC.SPEC_NAME");
        column87.setColumnName("BLK_SPEC_NAME");
        column87.setEditable(false);
        // The pick list looks up the BLK_SPEC_ID column rather than SPEC_ID. If the rename above
        // changes, this lookup must change with it.
        column87.setPickList(new PickListDescriptor(specDataSet, new String[]{
                "SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"BLK_SPEC_ID"},
                "SPEC_NAME", true));
        column87.setVisible(0);
        Column column88 = new Column();
        column88.setModel("SYS_UNIT.UNIT_ID");
        // BXI_UNIT_ID is renamed from the SYS_UNIT.UNIT_ID model and holds the unit for this row,
        // kept apart from the master's UNIT_ID.
        column88.setColumnName("BXI_UNIT_ID");
        column88.setVisible(0);
        Column column89 = new Column();
        column89.setModel("BXI_UNIT.BXI_UNIT_CODE");
        column89.setCustomEditable(true);
        column89.addColumnCustomEditListener(new MasterDataSetBxiUnitCodeColumnCustomEditListener());
        column89.addColumnChangeListener(new MasterDataSetBxiUnitCodeColumnChangeListener());
        Column column90 = new Column();
        column90.setEditable(false);
        column90.setModel("BXI_UNIT.BXI_UNIT_NAME");
        Column column91 = new Column();
        column91.setModel("PRODUCT.SPEC_ID");
        column91.setVisible(0);
        Column column92 = new Column();
        column92.setModel("SPEC.SPEC_NUM");
        column92.setPickList(new PickListDescriptor(specDataSet, new String[]{
                "SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"},
                "SPEC_NUM", true));
        column92.setVisible(0);
        Column column93 = new Column();
        column93.setModel("EGN_TBL_DTL.QTY");
        column93.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
        Column column94 = new Column();
        column94.setModel("SPA_BXI.UNIT_QTY");
        column94.setVisible(0);
        Column column95 = new Column();
        column95.setModel("SPA_BXI.BOX");
        Column column96 = new Column();
        column96.setModel("SPA_DTL.QTY");
        // BOX_QTY is a calculated column (calc type 1) and is not editable. Its value is filled by
        // calculation rather than typed, and BOX_QTY_SUM totals it.
        column96.setColumnName("BOX_QTY");
        column96.setEditable(false);
        column96.setCalcType(1);
        Column column97 = new Column();
        column97.setModel("SPA_BXI.REMARKS");
        Column column98 = new Column();
        column98.setVisible(0);
        column98.setAgg(new AggDescriptor((String[])null, "LINE_NUM", new MaxAggOperator()));
        column98.setCalcType(2);
        column98.setScale(0);
        column98.setPrecision(6);
        column98.setDataType(10);
        column98.setColumnName("MAX_LINE_NUM");
        Column column99 = new Column();
        column99.setVisible(0);
        column99.setModel("SPA_BXI.BOX");
        column99.setColumnName("BOX_SUM");
        // BOX_SUM totals BOX over all rows. For boxes 2, 3 and 1 it holds 6.
        column99.setAgg(new AggDescriptor((String[])null, "BOX", new SumAggOperator()));
        column99.setCalcType(2);
        Column column100 = new Column();
        column100.setVisible(0);
        column100.setModel("SPA_DTL.QTY");
        column100.setColumnName("BOX_QTY_SUM");
        column100.setAgg(new AggDescriptor((String[])null, "BOX_QTY", new SumAggOperator()));
        column100.setCalcType(2);
        // The array order differs from the order of creation. For example, QTY_DIGIT is placed
        // right after SPEC_GRP_ID. This array fixes the grid's column order.
        bxiDataSet.setColumns(new Column[]{column66, column67, column68, column69,
                column70, column71, column77, column72, column73, column74, column75,
                column76, column79, column80, column81, column78, column82, column83,
                column84, column85, column86, column87, column88, column89, column91,
                column92, column90, column94, column93, column95, column96, column97,
                column98, column99, column100});
        // bxiDataSet is opened only after its columns are set, and before bxiTdDataSet wraps it
        // further down.
        bxiDataSet.open();
        boxDataSet = new StorageDataSet();
        // The box edit listener is added before the columns and before open, so it sees every
        // edit.
        boxDataSet.addEditListener(new BoxDataSetEditListener());
        Column column101 = new Column();
        column101.addColumnChangeListener(new BoxDataSetBoxCodeColumnChangeListener());
        column101.setModel("SPA_BOX.BOX_CODE");
        Column column102 = new Column();
        column102.setModel("SPA_BOX.LOC_ID");
        column102.setVisible(0);
        Column column103 = new Column();
        column103.setCustomEditable(true);
        column103.setModel("WAREH_LOC.LOC_NUM");
        column103.addColumnChangeListener(new BoxDataSetLocNumColumnChangeListener());
        column103.addColumnCustomEditListener(new BoxDataSetLocNumColumnCustomEditListener());
        Column column104 = new Column();
        column104.setVisible(0);
        column104.setModel("BOX.BXI_ENABLED");
        Column column105 = new Column();
        column105.setVisible(0);
        column105.setModel("BOX.PROD_CLS_ID");
        Column column106 = new Column();
        column106.setModel("BOX.COLOR_ID");
        column106.setVisible(0);
        Column column107 = new Column();
        column107.setVisible(0);
        column107.setModel("BOX.EGN_STR");
        Column column108 = new Column();
        column108.setVisible(0);
        column108.setModel("BOX.SAT_ID");
        Column column109 = new Column();
        column109.setVisible(0);
        column109.setModel("PAN_BOX.LINE_NUM");
        Column column110 = new Column();
        column110.setVisible(0);
        column110.setAgg(new AggDescriptor((String[])null, "LINE_NUM", new MaxAggOperator()));
        column110.setCalcType(2);
        column110.setScale(0);
        column110.setPrecision(6);
        column110.setDataType(10);
        column110.setColumnName("MAX_LINE_NUM");
        Column column111 = new Column();
        column111.setModel("SPA_BOX.BOX");
        column111.addColumnChangeListener(new BoxDataSetBoxColumnChangeListener());
        // boxDataSet also has a MAX_LINE_NUM aggregate, holding the largest LINE_NUM of its rows.
        boxDataSet.setColumns(new Column[]{column101, column102, column103, column104,
                column105, column106, column107, column108, column109, column110, column111});
        boxDataSet.open();

        setTitle(DataModel.getDefault().getCaption("SPA"));
        GridBagLayout detailSummaryLayout = new GridBagLayout();
        // In the layout arrays, 5-pixel entries are fixed gutters and 0 entries let the component
        // set the size.
        detailSummaryLayout.rowHeights = new int[]{5, 0, 5};
        detailSummaryLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0,
                0, 5};

        detailSummaryExtendedPanel.setLayout(detailSummaryLayout);
        formFooterPanel.setLayout(new BorderLayout());
        formPane.setResizeWeight(0);

        GridBagLayout masterLayout = new GridBagLayout();
        masterLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        masterLayout.rowHeights = new int[]{0, 5, 0, 5, 0, 5};

        masterPanel.setLayout(masterLayout);
        // Preferred sizes are given in row heights so they scale with the font. The list is 12 by
        // 10 rows, and the detail table below is 32 by 13.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12,
                listTable.getRowHeight() * 10));
        GridBagLayout footerExtendedLayout = new GridBagLayout();
        footerExtendedLayout.columnWidths = new int[]{5, 0, 0, 5};

        footerExtendedPanel.setLayout(footerExtendedLayout);
        detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32,
                detailTable.getRowHeight() * 13));
        spaNumLabel = new JLabel();
        spaNumLabel.setText(DataModel.getDefault().getLabel("SPA.SPA_NUM"));

        masterPanel.add(spaNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        spaNumField = new JdbTextField();
        spaNumField.setDataSet(masterDataSet);
        spaNumField.setEditable(false);

        spaNumField.setColumnName("SPA_NUM");
        spaNumField.setColumns(8);
        masterPanel.add(spaNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        docDateLabel = new JLabel();
        docDateLabel.setText(DataModel.getDefault().getLabel("SPA.DOC_DATE"));

        masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        docDateField = new JdbTextField();
        docDateField.setEditable(false);
        docDateField.setDataSet(masterDataSet);

        docDateField.setColumnName("DOC_DATE");
        docDateField.setColumns(8);
        masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        estDateLabel = new JLabel();
        masterPanel.add(estDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        estDateLabel.setText(DataModel.getDefault().getLabel("SPA.EST_DATE"));

        estDatePicker = new JdbDatePicker();
        estDatePicker.setDataSet(masterDataSet);
        estDatePicker.setColumnName("EST_DATE");
        masterPanel.add(estDatePicker, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        warehNumLabel = new JLabel();
        // The activeCaption colour marks these labels apart from the plain labels, matching the
        // stock type and stock form labels.
        warehNumLabel.setForeground(SystemColor.activeCaption);

        masterPanel.add(warehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));

        warehNumPanel = new JPanel();
        warehNumPanel.setLayout(new BorderLayout());
        masterPanel.add(warehNumPanel, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        warehNumField = new JdbTextField();
        warehNumField.setDataSet(masterDataSet);

        warehNumField.setColumnName("WAREH_NUM");
        warehNumField.setColumns(8);
        warehNumPanel.add(warehNumField);

        warehButton = new JdbButton();
        warehButton.setDataSet(masterDataSet);
        warehButton.setColumnName("WAREH_NUM");
        warehButton.setIcon(new ImageIcon(getClass().getClassLoader().
                getResource("com/jalratro/workbench/resources/buttons/find.png")));
        warehButton.setMargin(new Insets(0, 0, 0, 0));
        warehNumPanel.add(warehButton, BorderLayout.EAST);

        warehNameLabel = new JLabel();
        masterPanel.add(warehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));

        warehNameField = new JdbTextField();

        masterPanel.add(warehNameField, new GridBagConstraints(5, 2, 4, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        warehNameField.setEditable(false);
        warehNameField.setDataSet(masterDataSet);

        warehNameField.setColumnName("WAREH_NAME");

        stkTypeLabel = new JLabel();
        stkTypeLabel.setForeground(SystemColor.activeCaption);

        masterPanel.add(stkTypeLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        stkTypeLabel.setText(DataModel.getDefault().getLabel("SPA.STK_TYPE"));
        stkTypeComboBox = new JdbComboBox();

        masterPanel.add(stkTypeComboBox, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        stkTypeComboBox.setDataSet(masterDataSet);
        stkTypeComboBox.setColumnName("STK_TYPE_DESC");
        // An empty prototype value stops the combo box from sizing itself to its longest item. The
        // grid-bag fill then sets its width.
        stkTypeComboBox.setPrototypeDisplayValue("");
        stkFormLabel = new JLabel();
        stkFormLabel.setForeground(SystemColor.activeCaption);

        masterPanel.add(stkFormLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        stkFormLabel.setText(DataModel.getDefault().getLabel("SPA.STK_FORM"));

        stkFormComboBox = new JdbComboBox();

        masterPanel.add(stkFormComboBox, new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        stkFormComboBox.setDataSet(masterDataSet);
        stkFormComboBox.setColumnName("STK_FORM_DESC");
        stkFormComboBox.setPrototypeDisplayValue("");
        padTypeLabel = new JLabel();

        masterPanel.add(padTypeLabel, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        padTypeLabel.setText(DataModel.getDefault().getLabel("SPA.PAD_TYPE"));

        padTypeComboBox = new JdbComboBox();

        masterPanel.add(padTypeComboBox, new GridBagConstraints(8, 4, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        padTypeComboBox.setDataSet(masterDataSet);
        padTypeComboBox.setColumnName("PAD_TYPE_DESC");
        // The prototype of eight 'A' characters gives the pad-type combo a width of about eight
        // characters.
        padTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        assortedPanel = new JPanel();
        assortedPanel.setLayout(new BorderLayout());

        detailPane.addTab(DataModel.getDefault().getCaption("ASSORTED"), null, assortedPanel, null);
        bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
        assortedPanel.add(bxiToolBar, BorderLayout.NORTH);
        bxiNewButton = new JButton();
        bxiNewButton.setAction(bxiNewAction);

        // setAction copies the action's name onto the button. Clearing the text afterwards leaves
        // an icon-only toolbar button, so the two calls must stay in this order.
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
        bxiAssisInputCheckBox.addItemListener(new BxiAssisInputCheckItemListener());

        bxiAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        bxiToolBar.add(bxiAssisInputCheckBox);
        bxiScrollPane = new TableScrollPane();
        assortedPanel.add(bxiScrollPane);
        bxiTable = new JdbTable();
        bxiTable.setName("bxiTable");
        // Both TdDataSet wrappers are created here. detailTdDataSet gets navigation and
        // key-validation listeners. bxiTdDataSet gets change, validation, load and store listeners
        // before it is bound.
        detailTdDataSet = new TdDataSet();
        detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
        detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
        bxiTdDataSet = new TdDataSet();
        bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
        bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
        bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
        bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
        // bxiTable is bound to the wrapper, not to bxiDataSet directly, so row loading and storing
        // pass through the listeners above.
        bxiTdDataSet.setDataSet(bxiDataSet);
        bxiScrollPane.setViewportView(bxiTable);
        bxiScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32,
                bxiTable.getRowHeight() * 13));

        bxiTable.setDataSet(bxiTdDataSet);
        bxiFooterPanel = new JPanel();
        bxiFooterPanel.setLayout(new BorderLayout());
        assortedPanel.add(bxiFooterPanel, BorderLayout.SOUTH);
        bxiSummaryPanel = new JPanel();
        GridBagLayout bxiSummaryLayout = new GridBagLayout();
        bxiSummaryLayout.rowHeights = new int[]{5, 0, 5};
        bxiSummaryLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
        bxiSummaryPanel.setLayout(bxiSummaryLayout);

        bxiFooterPanel.add(bxiSummaryPanel, BorderLayout.WEST);

        bxiTtlBoxLabel = new JLabel();
        bxiSummaryPanel.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("SPA.TTL_BOX"));

        bxiTtlBoxValueLabel = new JdbLabel();
        bxiTtlBoxValueLabel.setDataSet(bxiTdDataSet);

        bxiSummaryPanel.add(bxiTtlBoxValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The label shows "0" until it displays a value.
        bxiTtlBoxValueLabel.setText("0");
        bxiTtlQtyLabel = new JLabel();

        bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("SPA.TTL_QTY"));
        bxiSummaryPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiTtlQtyValueLabel = new JdbLabel();

        bxiTtlQtyValueLabel.setDataSet(bxiTdDataSet);
        bxiSummaryPanel.add(bxiTtlQtyValueLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiTtlQtyValueLabel.setText("0");
        bxiSummaryFillerPanel = new JPanel();
        // The filler has weight 1.0 and takes up spare width, so the box and quantity totals stay
        // packed together.
        bxiSummaryPanel.add(bxiSummaryFillerPanel, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiLineCountPanel = new JPanel();
        GridBagLayout bxiLineCountLayout = new GridBagLayout();
        bxiLineCountLayout.rowHeights = new int[]{5, 0, 5};
        bxiLineCountLayout.columnWidths = new int[]{5, 0, 0, 5};
        bxiLineCountPanel.setLayout(bxiLineCountLayout);

        bxiFooterPanel.add(bxiLineCountPanel, BorderLayout.EAST);

        bxiLineCountLabel = new JLabel();
        bxiLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        bxiLineCountPanel.add(bxiLineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        bxiLineCountValueLabel = new JLabel();
        bxiLineCountValueLabel.setText("0");
        bxiLineCountPanel.add(bxiLineCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        boxPanel = new JPanel();
        boxPanel.setLayout(new BorderLayout());

        detailPane.addTab(DataModel.getDefault().getCaption("BOX_PACK"), null, boxPanel, null);
        boxToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BOX")));
        boxPanel.add(boxToolBar, BorderLayout.NORTH);

        boxNewButton = new JButton();
        boxNewButton.setAction(boxNewAction);

        boxNewButton.setText("");
        boxToolBar.add(boxNewButton);

        boxDeleteButton = new JButton();
        boxDeleteButton.setAction(boxDeleteAction);

        boxDeleteButton.setText("");
        boxToolBar.add(boxDeleteButton);

        boxClearButton = new JButton();
        boxClearButton.setAction(boxClearAction);

        boxClearButton.setText("");
        boxToolBar.add(boxClearButton);
        boxToolBar.addSeparator();

        boxAssisInputCheckBox = new JCheckBox();
        boxAssisInputCheckBox.addItemListener(new BoxAssisInputCheckItemListener());

        boxAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        boxToolBar.add(boxAssisInputCheckBox);
        boxFooterPanel = new JPanel();
        boxFooterPanel.setLayout(new BorderLayout());
        boxPanel.add(boxFooterPanel, BorderLayout.SOUTH);

        boxSummaryPanel = new JPanel();
        boxSummaryPanel.setLayout(new GridBagLayout());
        boxFooterPanel.add(boxSummaryPanel);
        boxLineCountPanel = new JPanel();
        boxFooterPanel.add(boxLineCountPanel, BorderLayout.EAST);
        boxLineCountLabel = new JLabel();
        boxLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));

        boxLineCountPanel.add(boxLineCountLabel);

        boxLineCountValueLabel = new JLabel();
        boxLineCountValueLabel.setText("0");
        boxLineCountPanel.add(boxLineCountValueLabel);
        boxScrollPane = new TableScrollPane();
        boxPanel.add(boxScrollPane, BorderLayout.CENTER);
        boxTable = new JdbTable();
        boxTable.setName("boxTable");

        boxTable.setDataSet(boxDataSet);
        boxScrollPane.setViewportView(boxTable);
        boxScrollPane.setPreferredSize(new Dimension(boxTable.getRowHeight() * 32,
                boxTable.getRowHeight() * 13));

        detailToolBar.addSeparator();

        detailImportButton = new JButton();
        detailImportButton.setAction(detailImportFromDcAction);

        detailImportButton.setText("");
        detailToolBar.add(detailImportButton);
        detailToolBar.addSeparator();

        detailAssisInfoCheckBox = new JCheckBox();
        detailAssisInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());

        detailAssisInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
        detailToolBar.add(detailAssisInfoCheckBox);
        detailAssisInputCheckBox = new JCheckBox();
        detailAssisInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());

        detailAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        detailToolBar.add(detailAssisInputCheckBox);
        detailSpreadCheckBox = new JCheckBox();
        detailSpreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());

        detailSpreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        detailToolBar.add(detailSpreadCheckBox);
        basicInfoPanel = new JPanel();
        GridBagLayout basicInfoLayout = new GridBagLayout();
        basicInfoLayout.rowHeights = new int[]{5, 0, 5, 0, 5, 0, 5};
        basicInfoLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        basicInfoPanel.setLayout(basicInfoLayout);

        detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);

        locAdoptedLabel = new JLabel();

        basicInfoPanel.add(locAdoptedLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        locAdoptedLabel.setText(DataModel.getDefault().getLabel("SPA.LOC_ADOPTED"));
        locAdoptedField = new JdbTextField();
        locAdoptedField.setEditable(false);

        basicInfoPanel.add(locAdoptedField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        locAdoptedField.setDataSet(masterDataSet);
        locAdoptedField.setColumnName("LOC_ADOPTED_DESC");

        ttlQtyLabel = new JLabel();
        ttlQtyLabel.setText(DataModel.getDefault().getLabel("SPA.TTL_QTY"));
        basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlQtyField = new JdbTextField();
        ttlQtyField.setEditable(false);
        ttlQtyField.setDataSet(masterDataSet);
        ttlQtyField.setColumnName("TTL_QTY");

        basicInfoPanel.add(ttlQtyField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlBoxLabel = new JLabel();
        ttlBoxLabel.setText(DataModel.getDefault().getLabel("SPA.TTL_BOX"));

        basicInfoPanel.add(ttlBoxLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ttlBoxField = new JdbTextField();
        ttlBoxField.setEditable(false);
        ttlBoxField.setDataSet(masterDataSet);
        ttlBoxField.setColumnName("TTL_BOX");

        basicInfoPanel.add(ttlBoxField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        opTimeLabel = new JLabel();
        opTimeLabel.setText(DataModel.getDefault().getLabel("SPA.OP_TIME"));

        basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        opTimeField = new JdbTextField();
        opTimeField.setEditable(false);
        opTimeField.setDataSet(masterDataSet);
        opTimeField.setColumnName("OP_TIME");

        basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        chkTimeLabel = new JLabel();
        chkTimeLabel.setText(DataModel.getDefault().getLabel("SPA.CHK_TIME"));

        basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        chkTimeField = new JdbTextField();
        chkTimeField.setEditable(false);
        chkTimeField.setDataSet(masterDataSet);
        chkTimeField.setColumnName("CHK_TIME");

        basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        postTimeLabel = new JLabel();
        postTimeLabel.setText(DataModel.getDefault().getLabel("SPA.POST_TIME"));

        basicInfoPanel.add(postTimeLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        postTimeField = new JdbTextField();
        postTimeField.setEditable(false);
        postTimeField.setDataSet(masterDataSet);
        postTimeField.setColumnName("POST_TIME");

        basicInfoPanel.add(postTimeField, new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        basicInfoFillerPanel = new JPanel();
        // The filler spans all 10 columns with vertical weight 1.0, which pushes the info rows to
        // the top of the tab.
        basicInfoPanel.add(basicInfoFillerPanel,
                new GridBagConstraints(0, 4, 10, 1, 0.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        remarksPanel = new JPanel();
        remarksPanel.setLayout(new BorderLayout());

        detailPane.addTab(DataModel.getDefault().getCaption("SPA.REMARKS"), null, remarksPanel, null);
        remarksScrollPane = new JScrollPane();
        remarksPanel.add(remarksScrollPane);
        remarksTextArea = new JdbTextArea();

        remarksTextArea.setDataSet(masterDataSet);
        remarksTextArea.setColumnName("REMARKS");
        remarksScrollPane.setViewportView(remarksTextArea);
        detailFooterInfoPanel = new JPanel();
        detailFooterInfoPanel.setLayout(new BorderLayout());
        detailFooterPanel.add(detailFooterInfoPanel, BorderLayout.NORTH);
        pssInfoPanel = new PssInfoPanel();
        detailFooterInfoPanel.add(pssInfoPanel, BorderLayout.NORTH);
        // The assistance info and input panels start hidden and are shown through their toolbar
        // checkboxes.
        pssInfoPanel.setVisible(false);
        detailAssisInputPanel = new JPanel();
        detailAssisInputPanel.setVisible(false);
        detailAssisInputPanel.setLayout(new BorderLayout());
        detailFooterInfoPanel.add(detailAssisInputPanel, BorderLayout.SOUTH);
        detailLocationInputPanel = new LocationInputPanel();
        detailLocationInputPanel.setVisible(true);
        detailAssisInputPanel.add(detailLocationInputPanel, BorderLayout.BEFORE_LINE_BEGINS);
        productInputPanel = new ProductInputPanel();

        detailAssisInputPanel.add(productInputPanel, BorderLayout.CENTER);
        bxiInputHolderPanel = new JPanel();
        bxiInputHolderPanel.setLayout(new BorderLayout());

        bxiFooterPanel.add(bxiInputHolderPanel, BorderLayout.NORTH);
        bxiAssisInputPanel = new JPanel();
        bxiAssisInputPanel.setVisible(false);
        bxiAssisInputPanel.setLayout(new BorderLayout());

        bxiInputHolderPanel.add(bxiAssisInputPanel, BorderLayout.SOUTH);
        bxiLocationInputPanel = new LocationInputPanel();

        bxiAssisInputPanel.add(bxiLocationInputPanel, BorderLayout.BEFORE_LINE_BEGINS);
        productBxiInputPanel = new ProductBxiInputPanel();

        bxiAssisInputPanel.add(productBxiInputPanel, BorderLayout.CENTER);

        boxInputHolderPanel = new JPanel();
        boxInputHolderPanel.setLayout(new BorderLayout());
        boxFooterPanel.add(boxInputHolderPanel, BorderLayout.NORTH);
        boxAssisInputPanel = new JPanel();
        boxAssisInputPanel.setVisible(false);
        boxAssisInputPanel.setLayout(new BorderLayout());

        boxInputHolderPanel.add(boxAssisInputPanel, BorderLayout.SOUTH);
        boxLocationInputPanel = new LocationInputPanel();

        boxAssisInputPanel.add(boxLocationInputPanel, BorderLayout.BEFORE_LINE_BEGINS);
        boxInputPanel = new BoxInputPanel();

        boxAssisInputPanel.add(boxInputPanel, BorderLayout.CENTER);
        //Build the form menu
        confirmMenuItem = new JMenuItem();
        // setAction copies the action's name onto the item and may replace the text set just
        // before it. The resume and abolish items call setText after setAction instead.
        confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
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
        postMenuItem = new JMenuItem();
        postMenuItem.setText(DataModel.getDefault().getCaption("POST_ACCOUNT"));
        postMenuItem.setAction(postAction);
        extOpMenu.add(postMenuItem);
        unpostMenuItem = new JMenuItem();
        // The unpost caption is built by inserting the post caption into the REVERSE_ACTION
        // pattern.
        unpostMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("POST_ACCOUNT")));
        unpostMenuItem.setAction(unpostAction);
        extOpMenu.add(unpostMenuItem);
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
        statusPanel = new JPanel();
        formFooterPanel.add(statusPanel, BorderLayout.WEST);
        progressLabel = new JdbLabel();
        statusPanel.add(progressLabel);

        progressLabel.setDataSet(masterDataSet);
        progressLabel.setColumnName("PROGRESS_DESC");
        suspendLabel = new JLabel();
        // SystemColor inherits RED from Color, so this is the same colour as cancelLabel's.
        suspendLabel.setForeground(SystemColor.RED);

        statusPanel.add(suspendLabel);

        suspendLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
        cancelLabel = new JLabel();
        cancelLabel.setForeground(Color.RED);

        statusPanel.add(cancelLabel);

        cancelLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
        operatorInfoPanel = new JPanel();
        GridBagLayout operatorInfoLayout = new GridBagLayout();
        operatorInfoLayout.rowHeights = new int[]{5, 0, 5};
        operatorInfoLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
        operatorInfoPanel.setLayout(operatorInfoLayout);
        formFooterPanel.add(operatorInfoPanel, BorderLayout.EAST);
        oprLabel = new JLabel();

        operatorInfoPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

        oprNumLabel = new JdbLabel();
        oprNumLabel.setDataSet(masterDataSet);
        oprNumLabel.setColumnName("OPR_NUM");

        operatorInfoPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        oprNameLabel = new JdbLabel();
        operatorInfoPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel.setDataSet(masterDataSet);
        oprNameLabel.setColumnName("OPR_NAME");
        chkrLabel = new JLabel();

        operatorInfoPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
        // The checker number label is held in a local variable only. Once added, it is reachable
        // only through the panel.
        JdbLabel chkrNumLabel = new JdbLabel();
        chkrNumLabel.setDataSet(masterDataSet);
        chkrNumLabel.setColumnName("CHKR_NUM");

        operatorInfoPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        chkrNameLabel = new JdbLabel();
        operatorInfoPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        chkrNameLabel.setDataSet(masterDataSet);
        chkrNameLabel.setColumnName("CHKR_NAME");

        acckLabel = new JLabel();

        operatorInfoPanel.add(acckLabel, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        acckLabel.setText(DataModel.getDefault().getLabel("ACCK"));

        acckNumLabel = new JdbLabel();
        operatorInfoPanel.add(acckNumLabel, new GridBagConstraints(12, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        acckNumLabel.setDataSet(masterDataSet);

        acckNumLabel.setColumnName("ACCK_NUM");
        acckNameLabel = new JdbLabel();
        operatorInfoPanel.add(acckNameLabel, new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        acckNameLabel.setDataSet(masterDataSet);
        acckNameLabel.setColumnName("ACCK_NAME");

        detailTtlQtyLabel = new JLabel();
        detailSummaryExtendedPanel.add(detailTtlQtyLabel,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("SPA.TTL_QTY"));
        detailQtySumLabel = new JdbLabel();
        detailQtySumLabel.setDataSet(detailDataSet);
        detailQtySumLabel.setColumnName("QTY_SUM");
        detailSummaryExtendedPanel.add(detailQtySumLabel,
                new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        detailSummaryFillerPanel = new JPanel();
        detailSummaryExtendedPanel.add(detailSummaryFillerPanel,
                new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        footerTtlQtyLabel = new JLabel();
        footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
        footerExtendedPanel.add(footerTtlQtyLabel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        footerTtlQtyValueLabel = new JdbLabel();
        footerTtlQtyValueLabel.setText("0");
        footerTtlQtyValueLabel.setDataSet(masterDataSet);
        // The footer shows the master aggregate TTL_QTY_SUM, which totals across master rows. It
        // is not the detail QTY_SUM.
        footerTtlQtyValueLabel.setColumnName("TTL_QTY_SUM");
        footerExtendedPanel.add(footerTtlQtyValueLabel,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        footerFillerPanel = new JPanel();
        footerExtendedPanel.add(footerFillerPanel,
                new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }
}
