package com.jalratro.crosslink.logistics.moving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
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
import java.math.BigDecimal;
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
 * Title: 货物移动申请单
 */
public class GoodsMovingApplicationFrame extends MasterDetailFrame {
    private JPanel controlInfoFillPanel;
    private JPanel controlInfoPanel;
    private JPanel footerFillPanel;
    private JdbLabel ttlQtySumLabel;
    private JLabel ttlQtySumCaptionLabel;
    private JLabel gmaNumLabel;
    private JdbTextField gmaNumField;
    private JLabel docDateLabel;
    private JdbTextField docDateField;
    private JLabel gmaTypeLabel;
    private JdbComboBox gmaTypeComboBox;
    private JdbTextField warehNameField;
    private JLabel warehNameLabel;
    private JdbButton warehFindButton;
    private JdbTextField warehNumField;
    private JPanel warehNumPanel;
    private JLabel warehNumLabel;
    private JLabel mvDirLabel;
    private JdbComboBox mvDirComboBox;
    private JLabel fromStkFormLabel;
    private JdbComboBox fromStkFormComboBox;
    private JLabel toStkFormLabel;
    private JdbComboBox toStkFormComboBox;
    private JdbLabel oprNameLabel;
    private JdbLabel oprNumLabel;
    private JLabel oprLabel;
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private JdbLabel qtySumLabel;
    private JLabel qtySumCaptionLabel;
    private JPanel detailSummaryFillPanel;
    private JPanel assisInputPanel;
    private JCheckBox spreadCheckBox;
    private JPanel operatorPanel;
    private JPanel statusPanel;
    private JdbLabel progressLabel;
    private JLabel cancelledLabel;
    private JLabel suspendedLabel;
    private JdbLabel bxiTtlBoxLabel;
    private JLabel bxiTtlBoxCaptionLabel;
    private JLabel bxiLineCountLabel;
    private JLabel bxiLineCountCaptionLabel;
    private JPanel bxiLineCountPanel;
    private JPanel bxiSummaryPanel;
    private JPanel bxiFooterPanel;
    private JPanel bxiPanel;
    private JdbTable bxiTable;
    private TableScrollPane bxiTablePane;
    private JButton bxiClearButton;
    private JButton bxiDeleteButton;
    private JButton bxiNewButton;
    private JButton bxiBatchButton;
    private JToolBar bxiToolBar;
    private JPanel bxiAssisInputPanel;
    private JCheckBox bxiAssisCheckBox;
    private JdbTable boxTable;
    private TableScrollPane boxTablePane;
    private JLabel boxLineCountLabel;
    private JLabel boxLineCountCaptionLabel;
    private JPanel boxLineCountPanel;
    private JPanel boxFooterFillPanel;
    private JPanel boxFooterPanel;
    private JButton boxClearButton;
    private JButton boxNewButton;
    private JButton boxDeleteButton;
    private JToolBar boxToolBar;
    private JPanel boxPanel;
    private JdbTextField opTimeField;
    private JLabel opTimeLabel;
    private JPanel basicInfoPanel;
    private JPanel basicInfoFillPanel;
    private JPanel basicInfoEastFillPanel;
    private JLabel ttlQtyLabel;
    private JdbTextField ttlQtyField;
    private JLabel ttlBoxLabel;
    private JdbTextField ttlBoxField;
    private JLabel bxiTtlQtyCaptionLabel;
    private JdbLabel bxiTtlQtyLabel;
    private JLabel chkTimeLabel;
    private JdbTextField chkTimeField;
    private JdbTextArea remarksTextArea;
    private JScrollPane remarksScrollPane;
    private JPanel remarksPanel;
    private JMenuItem abolishMenuItem;
    private JMenuItem redoMenuItem;
    private JMenuItem uncheckMenuItem;
    private JMenuItem checkMenuItem;
    private JMenuItem resumeMenuItem;
    private JMenuItem suspendMenuItem;
    private JMenuItem confirmMenuItem;
    private JCheckBox assisInputCheckBox;
    private LocationInputPanel detailLocationPanel;
    private JCheckBox boxAssisCheckBox;
    private JPanel boxAssisInputPanel;
    private LocationInputPanel boxLocationPanel;
    private BoxInputPanel boxInputPanel;
    private LocationInputPanel bxiLocationPanel;
    private StorageDataSet boxDataSet;
    private StorageDataSet bxiDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet booleanDataSet;
    private StorageDataSet progressCodeDataSet;
    private StorageDataSet stkFormCodeDataSet;
    private StorageDataSet editionCodeDataSet;
    private StorageDataSet satDataSet;
    private StorageDataSet moveDirDataSet;
    private StorageDataSet gmaTypeDataSet;
    private TdDataSet bxiTdDataSet;
    private TdDataSet bxiTdKeysDataSet;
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
    private BoxClearAction boxClearAction = new BoxClearAction();
    private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();
    private BoxNewAction boxNewAction = new BoxNewAction();

    /**
     * Shows the box assistance panel only while its checkbox is ticked; the panel starts hidden.
     */
    private class BoxAssisInputCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent itemEvent) {
            boxAssisInputPanel.setVisible(boxAssisCheckBox.isSelected());
        }
    }

    /**
     * Keeps each box line at one box in or one box out, so the summed BOX column counts boxes with
     * sign.
     */
    private class BoxDataSetBoxColumnChangeListener extends ColumnChangeAdapter {
        // A box count may only be 1 or -1; any other value is reset to 1.
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            // compareTo is used instead of equals so that scale is ignored: 1.00 and -1.0 are
            // accepted like 1 and -1.
            BigDecimal newBox = newValue.getBigDecimal();
            if (newBox.compareTo(BigDecimal.ONE) == 0
                    || newBox.compareTo(BigDecimal.ONE.negate()) == 0)
                return;

            // Any other value, including 0, 2 or -5, is overwritten with 1 rather than rejected,
            // so the edit never fails here.
            dataSet.setBigDecimal(column.getColumnName(), BigDecimal.ONE);
        }
    }

    /**
     * Shows the assorted-item assistance panel only while its checkbox is ticked; the panel starts
     * hidden.
     */
    private class BxiAssisInputCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent itemEvent) {
            bxiAssisInputPanel.setVisible(bxiAssisCheckBox.isSelected());
        }
    }

    /**
     * Builds the master, detail, assorted-item (bxi) and box data sets before any widget that
     * binds to them. Each data set gets its columns, then its listeners, then is opened. Widgets
     * created later bind by column name, so a renamed column must be renamed in both places.
     */
    private void initComponents() throws Exception {
        booleanDataSet = new StorageDataSet();
        moveDirDataSet = new StorageDataSet();
        progressCodeDataSet = new StorageDataSet();
        stkFormCodeDataSet = new StorageDataSet();
        editionCodeDataSet = new StorageDataSet();
        satDataSet = new StorageDataSet();
        gmaTypeDataSet = new StorageDataSet();
        // Id and code columns set invisible back a visible description or pick-list column. The
        // picked description writes its key into the hidden column.
        Column column = new Column();
        column.setModel("GMA.UNIT_ID");
        column.setVisible(0);
        Column column1 = new Column();
        column1.setModel("SYS_UNIT.UNIT_CODE");
        column1.setVisible(0);
        Column column2 = new Column();
        column2.setModel("SYS_UNIT.UNIT_NAME");
        column2.setVisible(0);
        Column column3 = new Column();
        column3.setModel("GMA.GMA_NUM");
        Column column4 = new Column();
        column4.setModel("GMA.DOC_DATE");
        Column column5 = new Column();
        column5.setModel("GMA.GMA_TYPE");
        // The change listener sits on the hidden code column, not on the description. It fires
        // whether the value comes from the combo box pick list or is set in code.
        column5.addColumnChangeListener(new MasterDataSetGmaTypeColumnChangeListener());
        column5.setVisible(0);
        Column column6 = new Column();
        // Pick list: a chosen DESCRIPTION from gmaTypeDataSet copies its GMA_TYPE into this row's
        // GMA_TYPE column.
        column6.setPickList(new PickListDescriptor(gmaTypeDataSet, new String[]{"GMA_TYPE"}, new String[]{"DESCRIPTION"},
                new String[]{"GMA_TYPE"}, "DESCRIPTION", true));
        column6.setModel("GMA_TYPE.GMA_TYPE_DESC");
        Column column7 = new Column();
        column7.setModel("GMA.WAREH_ID");
        column7.setVisible(0);
        Column column8 = new Column();
        column8.setModel("WAREH.WAREH_NUM");
        column8.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
        column8.addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
        Column column9 = new Column();
        column9.setModel("WAREH.WAREH_NAME");
        Column column10 = new Column();
        column10.setModel("GMA.MV_DIR");
        column10.addColumnChangeListener(new MasterDataSetMvDirColumnChangeListener());
        column10.setVisible(0);
        Column column11 = new Column();
        column11.setModel("SYS_CODE_DESC.MV_DIR_DESC");
        // Picking a direction description stores the matching CODE into MV_DIR, which triggers its
        // change listener.
        column11.setPickList(new PickListDescriptor(moveDirDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"MV_DIR"}, "DESCRIPTION", true));
        Column column12 = new Column();
        column12.setModel("GMA.FROM_STK_FORM");
        column12.addColumnChangeListener(new MasterDataSetFromStkFormColumnChangeListener());
        column12.setVisible(0);
        Column column13 = new Column();
        column13.setModel("SYS_CODE_DESC.FROM_STK_FORM_DESC");
        // From and to stock forms share one lookup set (stkFormCodeDataSet), but each writes to
        // its own destination column.
        column13.setPickList(new PickListDescriptor(stkFormCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"FROM_STK_FORM"}, "DESCRIPTION", true));
        Column column14 = new Column();
        column14.setModel("GMA.TO_STK_FORM");
        column14.addColumnChangeListener(new MasterDataSetToStkFormColumnChangeListener());
        column14.setVisible(0);
        Column column15 = new Column();
        column15.setModel("SYS_CODE_DESC.TO_STK_FORM_DESC");
        column15.setPickList(new PickListDescriptor(stkFormCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"TO_STK_FORM"}, "DESCRIPTION", true));
        Column column16 = new Column();
        column16.setModel("GMA.TTL_QTY");
        column16.setVisible(0);
        Column column17 = new Column();
        column17.setModel("GMA.TTL_BOX");
        column17.setVisible(0);
        Column column18 = new Column();
        column18.setModel("GMA.OPR_ID");
        column18.setVisible(0);
        Column column19 = new Column();
        column19.setModel("OPR.OPR_NUM");
        Column column20 = new Column();
        column20.setModel("OPR.OPR_NAME");
        Column column21 = new Column();
        column21.setModel("GMA.OP_TIME");
        column21.setVisible(1);
        Column column22 = new Column();
        column22.setModel("GMA.CHKR_ID");
        column22.setVisible(0);
        Column column23 = new Column();
        column23.setModel("CHKR.CHKR_NUM");
        Column column24 = new Column();
        column24.setModel("CHKR.CHKR_NAME");
        Column column25 = new Column();
        column25.setModel("GMA.CHK_TIME");
        column25.setVisible(1);
        Column column26 = new Column();
        column26.setModel("GMA.EFFECTIVE");
        column26.setVisible(0);
        Column column27 = new Column();
        column27.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
        // booleanDataSet serves EFFECTIVE, SUSPENDED and CANCELLED alike. Each pick list differs
        // only in its destination column.
        column27.setPickList(new PickListDescriptor(booleanDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"EFFECTIVE"}, "DESCRIPTION", true));
        Column column28 = new Column();
        column28.setModel("GMA.PROGRESS");
        column28.setVisible(0);
        Column column29 = new Column();
        column29.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        column29.setPickList(new PickListDescriptor(progressCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"PROGRESS"}, "DESCRIPTION", true));
        Column column30 = new Column();
        column30.setModel("GMA.SUSPENDED");
        column30.setVisible(0);
        Column column31 = new Column();
        column31.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
        column31.setPickList(new PickListDescriptor(booleanDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"SUSPENDED"}, "DESCRIPTION", true));
        Column column32 = new Column();
        column32.setModel("GMA.CANCELLED");
        column32.setVisible(0);
        Column column33 = new Column();
        column33.setModel("SYS_CODE_DESC.CANCELLED_DESC");
        column33.setPickList(new PickListDescriptor(booleanDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"CANCELLED"}, "DESCRIPTION", true));
        Column column34 = new Column();
        column34.setModel("GMA.REMARKS");
        Column column35 = new Column();
        // Second column over GMA.TTL_QTY, renamed so it can hold the aggregate. It sums TTL_QTY
        // over all master rows and feeds ttlQtySumLabel in the list footer.
        column35.setModel("GMA.TTL_QTY");
        column35.setColumnName("TTL_QTY_SUM");
        column35.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
        // Calc type 2 marks an aggregated column, matching the calc type of every AggDescriptor
        // column in this method.
        column35.setCalcType(2);
        // The edit listener is added before setColumns and open, so it is in place before the
        // first row is edited.
        this.masterDataSet.addEditListener(new MasterDataSetEditListener());
        // The array order, not the creation order, fixes the column order in the data set. For
        // example, TTL_QTY and TTL_BOX come right after the type description.
        this.masterDataSet.setColumns(new Column[]{column, column1, column2, column3, column4, column5, column6,
                column16, column17, column7, column10, column11, column8, column9, column12, column13, column14,
                column15, column18, column19, column20, column21, column22, column23, column24, column25, column26,
                column27, column28, column29, column30, column31, column32, column33, column34, column35});
        this.masterDataSet.open();
        // The local copy shadows the field of the same name. The widget bindings below use it.
        StorageDataSet masterDataSet = this.masterDataSet;
        colorDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();
        Column column36 = new Column();
        column36.setModel("GMA_DTL.PROD_ID");
        column36.setVisible(0);
        Column column37 = new Column();
        column37.setModel("PRODUCT.PROD_CODE");
        column37.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
        column37.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
        // A custom-editable column gets its value from its custom edit listener, for example a
        // lookup dialog, instead of plain typing.
        column37.setCustomEditable(true);
        Column column38 = new Column();
        column38.setModel("PROD_CLS.PROD_CLS_ID");
        column38.setVisible(0);
        Column column39 = new Column();
        column39.setModel("PROD_CLS.PROD_CLS_CODE");
        column39.setCustomEditable(true);
        column39.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
        column39.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
        column39.setVisible(0);
        Column column40 = new Column();
        column40.setModel("PROD_CLS.PROD_NAME");
        column40.setEditable(false);
        Column column41 = new Column();
        column41.setModel("PROD_CLS.SPEC_GRP_ID");
        column41.setVisible(0);
        Column column42 = new Column();
        column42.setModel("PROD_CLS.QTY_DIGIT");
        column42.setVisible(0);
        Column column43 = new Column();
        column43.setModel("PRODUCT.COLOR_ID");
        column43.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
        column43.setVisible(0);
        Column column44 = new Column();
        column44.setModel("COLOR.COLOR_CODE");
        column44.setCustomEditable(true);
        column44.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
        // Color code and color name both resolve through colorDataSet keyed by COLOR_ID. Choosing
        // either one sets the same COLOR_ID.
        column44.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"},
                new String[]{"COLOR_ID"}, "COLOR_CODE", true));
        column44.setVisible(0);
        Column column45 = new Column();
        column45.setModel("COLOR.COLOR_NAME");
        column45.setEditable(false);
        column45.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"},
                new String[]{"COLOR_ID"}, "COLOR_NAME", true));
        Column column46 = new Column();
        column46.setModel("PRODUCT.SPEC_ID");
        column46.setVisible(0);
        Column column47 = new Column();
        column47.setModel("SPEC.SPEC_CODE");
        column47.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"},
                new String[]{"SPEC_ID"}, "SPEC_CODE", true));
        column47.setVisible(0);
        Column column48 = new Column();
        column48.setModel("SPEC.SPEC_NUM");
        column48.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"},
                new String[]{"SPEC_ID"}, "SPEC_NUM", true));
        column48.setVisible(0);
        Column column49 = new Column();
        column49.setModel("SPEC.SPEC_NAME");
        column49.setEditable(false);
        column49.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"},
                new String[]{"SPEC_ID"}, "SPEC_NAME", true));
        Column column50 = new Column();
        column50.setModel("PRODUCT.EDITION");
        column50.setCustomEditable(true);
        column50.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
        column50.setVisible(0);
        Column column51 = new Column();
        column51.setModel("SYS_CODE_DESC.EDITION_DESC");
        column51.setEditable(false);
        column51.setPickList(new PickListDescriptor(editionCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"EDITION"}, "DESCRIPTION", true));
        Column column52 = new Column();
        column52.setModel("GMA_DTL.LOC_ID");
        column52.setVisible(0);
        Column column53 = new Column();
        column53.setModel("WAREH_LOC.LOC_NUM");
        column53.addColumnChangeListener(new DetailDataSetLocNumColumnChangeListener());
        column53.addColumnCustomEditListener(new DetailDataSetLocNumColumnCustomEditListener());
        column53.setCustomEditable(true);
        Column column54 = new Column();
        column54.setModel("WAREH_LOC.LOC_NAME");
        column54.setEditable(false);
        Column column55 = new Column();
        column55.setModel("GMA_DTL.LINE_NUM");
        column55.setVisible(0);
        Column column56 = new Column();
        column56.setModel("GMA_DTL.ROW_NUM");
        column56.setVisible(0);
        Column column57 = new Column();
        column57.setModel("GMA_DTL.QTY");
        column57.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
        Column column58 = new Column();
        column58.setModel("GMA_DTL.REMARKS");
        Column column59 = new Column();
        column59.setVisible(0);
        // Holds the highest LINE_NUM among detail rows, as a whole number of up to 6 digits (scale
        // 0).
        column59.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        column59.setCalcType(2);
        column59.setScale(0);
        column59.setPrecision(6);
        column59.setDataType(10);
        column59.setColumnName("MAX_LINE_NUM");
        Column column60 = new Column();
        column60.setVisible(0);
        // Holds the highest ROW_NUM among detail rows, with the same shape as MAX_LINE_NUM.
        column60.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
        column60.setCalcType(2);
        column60.setScale(0);
        column60.setPrecision(6);
        column60.setDataType(10);
        column60.setColumnName("MAX_ROW_NUM");
        Column column61 = new Column();
        // Sums QTY over the detail rows; qtySumLabel shows it under the detail table.
        column61.setModel("GMA_DTL.QTY");
        column61.setColumnName("QTY_SUM");
        column61.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
        column61.setCalcType(2);
        detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
        detailDataSet.setColumns(new Column[]{column36, column37, column38, column39, column40, column41, column42,
                column43, column44, column45, column46, column47, column48, column49, column50, column51, column52,
                column53, column54, column55, column56, column57, column58, column59, column60, column61});
        detailDataSet.open();
        bxiDataSet = new StorageDataSet();
        Column column62 = new Column();
        column62.setModel("PRODUCT.PROD_ID");
        column62.setVisible(0);
        Column column63 = new Column();
        column63.setModel("PRODUCT.PROD_CODE");
        column63.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
        column63.setCustomEditable(true);
        Column column64 = new Column();
        column64.setModel("PROD_CLS.PROD_CLS_ID");
        column64.setVisible(0);
        Column column65 = new Column();
        column65.setModel("PROD_CLS.PROD_CLS_CODE");
        column65.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
        column65.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
        column65.setCustomEditable(true);
        Column column66 = new Column();
        column66.setModel("PROD_CLS.PROD_NAME");
        column66.setEditable(false);
        Column column67 = new Column();
        column67.setModel("PROD_CLS.SPEC_GRP_ID");
        column67.setVisible(0);
        Column column68 = new Column();
        column68.setModel("PRODUCT.COLOR_ID");
        column68.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
        column68.setVisible(0);
        Column column69 = new Column();
        column69.setModel("COLOR.COLOR_CODE");
        column69.setCustomEditable(true);
        column69.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
        column69.setVisible(0);
        column69.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"},
                new String[]{"COLOR_ID"}, "COLOR_CODE", true));
        Column column70 = new Column();
        column70.setModel("COLOR.COLOR_NAME");
        column70.setEditable(false);
        column70.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"},
                new String[]{"COLOR_ID"}, "COLOR_NAME", true));
        Column column71 = new Column();
        column71.setModel("PRODUCT.EDITION");
        column71.setCustomEditable(true);
        column71.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
        column71.setVisible(0);
        Column column72 = new Column();
        column72.setModel("SYS_CODE_DESC.EDITION_DESC");
        column72.setEditable(false);
        column72.setPickList(new PickListDescriptor(editionCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"EDITION"}, "DESCRIPTION", true));
        Column column73 = new Column();
        column73.setModel("PROD_CLS.QTY_DIGIT");
        column73.setVisible(0);
        Column column74 = new Column();
        column74.setModel("GMA_BXI.EGN_STR");
        column74.setVisible(0);
        Column column75 = new Column();
        column75.setModel("GMA_BXI.LOC_ID");
        column75.setVisible(0);
        Column column76 = new Column();
        column76.setModel("WAREH_LOC.LOC_NUM");
        column76.addColumnChangeListener(new BxiDataSetLocNumColumnChangeListener());
        column76.addColumnCustomEditListener(new BxiDataSetLocNumColumnCustomEditListener());
        column76.setCustomEditable(true);
        Column column77 = new Column();
        column77.setModel("WAREH_LOC.LOC_NAME");
        Column column78 = new Column();
        column78.setModel("GMA_BXI.LINE_NUM");
        column78.setVisible(0);
        Column column79 = new Column();
        column79.setModel("GMA_BXI.SAT_ID");
        column79.setVisible(0);
        Column column80 = new Column();
        column80.setModel("SAT.SAT_NUM");
        Column column81 = new Column();
        column81.setModel("SAT.SAT_NAME");
        column81.setPickList(new PickListDescriptor(satDataSet, new String[]{"SAT_ID"}, new String[]{"SAT_NAME"},
                new String[]{"SAT_ID"}, "SAT_NAME", true));
        column81.setEditable(false);
        column81.setVisible(0);
        Column column82 = new Column();
        column82.setModel("SPEC.SPEC_ID");
        // The renamed BLK_SPEC_* columns hold a second spec beside PRODUCT.SPEC_ID. Their pick
        // list writes to BLK_SPEC_ID, so the two specs do not overwrite each other.
        column82.setColumnName("BLK_SPEC_ID");
        column82.setVisible(0);
        Column column83 = new Column();
        column83.setModel("SPEC.SPEC_NUM");
        column83.setColumnName("BLK_SPEC_NUM");
        column83.setCustomEditable(true);
        column83.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
        column83.setVisible(0);
        Column column84 = new Column();
        column84.setModel("SPEC.SPEC_NAME");
        column84.setColumnName("BLK_SPEC_NAME");
        column84.setEditable(false);
        // The destination is BLK_SPEC_ID, not SPEC_ID, to match the renamed key column above.
        column84.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"},
                new String[]{"BLK_SPEC_ID"}, "SPEC_NAME", true));
        column84.setVisible(0);
        Column column85 = new Column();
        column85.setModel("PRODUCT.SPEC_ID");
        column85.setVisible(0);
        Column column86 = new Column();
        column86.setModel("SPEC.SPEC_NUM");
        column86.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"},
                new String[]{"SPEC_ID"}, "SPEC_NUM", true));
        column86.setVisible(0);
        Column column87 = new Column();
        column87.setModel("EGN_TBL_DTL.QTY");
        column87.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
        Column column88 = new Column();
        column88.setModel("GMA_BXI.UNIT_QTY");
        column88.setVisible(0);
        Column column89 = new Column();
        column89.setModel("GMA_BXI.BOX");
        Column column90 = new Column();
        // BOX_QTY reuses the GMA_DTL.QTY model under a new name. It is read-only and has calc type
        // 1, so its value is computed per row, not entered.
        column90.setModel("GMA_DTL.QTY");
        column90.setColumnName("BOX_QTY");
        column90.setEditable(false);
        column90.setCalcType(1);
        Column column91 = new Column();
        column91.setModel("GMA_BXI.REMARKS");
        Column column92 = new Column();
        column92.setVisible(0);
        column92.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        column92.setCalcType(2);
        column92.setScale(0);
        column92.setPrecision(6);
        column92.setDataType(10);
        column92.setColumnName("MAX_LINE_NUM");
        Column column93 = new Column();
        column93.setVisible(0);
        column93.setModel("GMA_BXI.BOX");
        column93.setColumnName("BOX_SUM");
        // BOX_SUM adds the signed BOX values. Since each box line is 1 or -1, two in and one out
        // give 1.
        column93.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
        column93.setCalcType(2);
        Column column94 = new Column();
        column94.setVisible(0);
        column94.setModel("GMA_DTL.QTY");
        column94.setColumnName("BOX_QTY_SUM");
        // BOX_QTY_SUM adds the per-row computed BOX_QTY values across the assorted-item rows.
        column94.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
        column94.setCalcType(2);
        bxiDataSet.addNavigationListener(new BxiDataSetNavigationListener());
        // The array order places QTY_DIGIT right after SPEC_GRP_ID and EGN_STR after the SAT
        // columns. This order, not the creation order, is the data set's column order.
        bxiDataSet.setColumns(new Column[]{column62, column63, column64, column65, column66, column67, column73, column68,
                column69, column70, column71, column72, column75, column76, column77, column78, column79, column80,
                column81, column74, column82, column83, column84, column88, column85, column86, column87, column89,
                column90, column91, column92, column93, column94});
        bxiDataSet.open();
        boxDataSet = new StorageDataSet();
        Column column95 = new Column();
        column95.addColumnChangeListener(new BoxDataSetBoxCodeColumnChangeListener());
        column95.setModel("GMA_BOX.BOX_CODE");
        Column column96 = new Column();
        column96.setVisible(0);
        column96.setModel("BOX.BXI_ENABLED");
        Column column97 = new Column();
        column97.setVisible(0);
        column97.setModel("BOX.PROD_CLS_ID");
        Column column98 = new Column();
        column98.setModel("BOX.COLOR_ID");
        column98.setVisible(0);
        Column column99 = new Column();
        column99.setVisible(0);
        column99.setModel("BOX.EGN_STR");
        Column column100 = new Column();
        column100.setVisible(0);
        column100.setModel("BOX.SAT_ID");
        Column column101 = new Column();
        column101.setModel("GMA_BOX.LOC_ID");
        column101.setVisible(0);
        Column column102 = new Column();
        column102.setModel("WAREH_LOC.LOC_NUM");
        column102.addColumnChangeListener(new BoxDataSetLocNumColumnChangeListener());
        column102.addColumnCustomEditListener(new BoxDataSetLocNumColumnCustomEditListener());
        column102.setCustomEditable(true);
        Column column103 = new Column();
        column103.setModel("WAREH_LOC.LOC_NAME");
        Column column104 = new Column();
        column104.setModel("GMA_BXI.LINE_NUM");
        column104.setVisible(0);
        Column column105 = new Column();
        column105.setModel("SAN_BOX.BOX");
        // The change listener enforces the 1 or -1 rule for each box line.
        column105.addColumnChangeListener(new BoxDataSetBoxColumnChangeListener());
        boxDataSet.addEditListener(new BoxDataSetEditListener());
        boxDataSet.addNavigationListener(new BoxDataSetNavigationListener());
        // BOX (column105) is placed before LINE_NUM (column104), unlike the order in which they
        // were created.
        boxDataSet.setColumns(new Column[]{column95, column96, column97, column98, column99, column100, column101, column102,
                column103, column105, column104});
        boxDataSet.open();
        setTitle(DataModel.getDefault().getCaption("GMA"));
        formFooterPanel.setLayout(new BorderLayout());
        GridBagLayout layout = new GridBagLayout();
        // Small fixed rows and columns in these GridBag layouts act as margins around the cells.
        // Widgets go at index 1 and above, leaving index 0 and the outer edges as padding.
        layout.rowHeights = new int[]{5, 5, 5};
        layout.columnWidths = new int[]{5, 5, 5, 5, 5, 5, 5, 5};
        detailSummaryExtendedPanel.setLayout(layout);
        formPane.setResizeWeight(0.0);
        GridBagLayout layout1 = new GridBagLayout();
        layout1.columnWidths = new int[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        layout1.rowHeights = new int[]{5, 5, 5, 5};
        masterPanel.setLayout(layout1);
        // The size follows row height, so it scales with the font. For a 16-pixel row it is 192 by
        // 160 pixels.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12, listTable.getRowHeight() * 10));
        GridBagLayout layout2 = new GridBagLayout();
        layout2.columnWidths = new int[]{5, 0, 0, 5};
        footerExtendedPanel.setLayout(layout2);
        // The detail table is sized at 32 row heights wide by 13 tall. The assorted-item and box
        // tables below use the same size.
        detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32, detailTable.getRowHeight() * 13));
        gmaNumLabel = new JLabel();
        gmaNumLabel.setText(DataModel.getDefault().getLabel("GMA.GMA_NUM"));
        // The anchor and fill numbers are GridBagConstraints constants: 17 is WEST, 10 is CENTER,
        // 0 is NONE, 1 is BOTH, 2 is HORIZONTAL and 3 is VERTICAL.
        masterPanel.add(gmaNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        gmaNumField = new JdbTextField();
        gmaNumField.setDataSet(masterDataSet);
        gmaNumField.setEditable(false);
        gmaNumField.setColumnName("GMA_NUM");
        gmaNumField.setColumns(10);
        masterPanel.add(gmaNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        docDateLabel = new JLabel();
        docDateLabel.setText(DataModel.getDefault().getLabel("GMA.DOC_DATE"));
        masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        docDateField = new JdbTextField();
        docDateField.setColumns(10);
        docDateField.setDataSet(masterDataSet);
        docDateField.setColumnName("DOC_DATE");
        docDateField.setEditable(false);
        masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        gmaTypeLabel = new JLabel();
        gmaTypeLabel.setText(DataModel.getDefault().getLabel("GMA.GMA_TYPE"));
        masterPanel.add(gmaTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        gmaTypeComboBox = new JdbComboBox();
        gmaTypeComboBox.setDataSet(masterDataSet);
        gmaTypeComboBox.setColumnName("GMA_TYPE_DESC");
        // A prototype of ten 'A' characters fixes the combo width, so it does not resize with the
        // longest description.
        gmaTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
        masterPanel.add(gmaTypeComboBox, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        warehNumLabel = new JLabel();
        // The active-caption color marks the warehouse, direction and stock-form labels apart from
        // the other labels.
        warehNumLabel.setForeground(SystemColor.activeCaption);
        warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
        masterPanel.add(warehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, 17, 3, new Insets(0, 0, 0, 0), 0, 0));
        warehNumPanel = new JPanel();
        warehNumPanel.setLayout(new BorderLayout());
        masterPanel.add(warehNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        warehNumField = new JdbTextField();
        warehNumField.setDataSet(masterDataSet);
        warehNumField.setColumnName("WAREH_NUM");
        warehNumPanel.add(warehNumField);
        warehFindButton = new JdbButton();
        // Bound to WAREH_NUM, so a click runs that column's custom edit listener.
        warehFindButton.setDataSet(masterDataSet);
        warehFindButton.setColumnName("WAREH_NUM");
        warehFindButton.setMargin(new Insets(0, 0, 0, 0));
        warehFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        warehNumPanel.add(warehFindButton, "East");
        warehNameLabel = new JLabel();
        warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
        masterPanel.add(warehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        warehNameField = new JdbTextField();
        warehNameField.setDataSet(masterDataSet);
        warehNameField.setColumnName("WAREH_NAME");
        warehNameField.setEditable(false);
        masterPanel.add(warehNameField, new GridBagConstraints(5, 2, 4, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        detailToolBar.addSeparator();
        assisInputCheckBox = new JCheckBox();
        assisInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
        assisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        detailToolBar.add(assisInputCheckBox);
        spreadCheckBox = new JCheckBox();
        spreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
        spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        detailToolBar.add(spreadCheckBox);
        assisInputPanel = new JPanel();
        assisInputPanel.setLayout(new BorderLayout());
        detailFooterPanel.add(assisInputPanel, "North");
        assisInputPanel.setVisible(false);
        detailLocationPanel = new LocationInputPanel();
        detailLocationPanel.setVisible(true);
        // "Before", "First" and "Last" are the BorderLayout relative constants (LINE_START,
        // PAGE_START, PAGE_END). They follow the component's orientation.
        assisInputPanel.add(detailLocationPanel, "Before");
        productInputPanel = new ProductInputPanel();
        assisInputPanel.add(productInputPanel, "Center");
        qtySumCaptionLabel = new JLabel();
        detailSummaryExtendedPanel.add(qtySumCaptionLabel,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        qtySumCaptionLabel.setText(DataModel.getDefault().getLabel("GMA.TTL_QTY"));
        qtySumLabel = new JdbLabel();
        qtySumLabel.setDataSet(detailDataSet);
        qtySumLabel.setColumnName("QTY_SUM");
        detailSummaryExtendedPanel.add(qtySumLabel,
                new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        detailSummaryFillPanel = new JPanel();
        detailSummaryExtendedPanel.add(detailSummaryFillPanel,
                new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        statusPanel = new JPanel();
        formFooterPanel.add(statusPanel, "West");
        progressLabel = new JdbLabel();
        statusPanel.add(progressLabel);
        progressLabel.setDataSet(masterDataSet);
        progressLabel.setColumnName("PROGRESS_DESC");
        suspendedLabel = new JLabel();
        suspendedLabel.setForeground(SystemColor.RED);
        statusPanel.add(suspendedLabel);
        suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
        cancelledLabel = new JLabel();
        cancelledLabel.setForeground(SystemColor.RED);
        statusPanel.add(cancelledLabel);
        cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
        operatorPanel = new JPanel();
        GridBagLayout layout3 = new GridBagLayout();
        layout3.rowHeights = new int[]{5, 5, 5};
        layout3.columnWidths = new int[]{5, 5, 5, 5, 5, 5};
        operatorPanel.setLayout(layout3);
        formFooterPanel.add(operatorPanel, "East");
        oprLabel = new JLabel();
        operatorPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
        oprNumLabel = new JdbLabel();
        oprNumLabel.setDataSet(masterDataSet);
        oprNumLabel.setColumnName("OPR_NUM");
        operatorPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel = new JdbLabel();
        oprNameLabel.setDataSet(masterDataSet);
        oprNameLabel.setColumnName("OPR_NAME");
        operatorPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        bxiPanel = new JPanel();
        bxiPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("ASSORTED"), null, bxiPanel, null);
        bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                DataModel.getDefault().getCaption("BXI")));
        bxiPanel.add(bxiToolBar, "North");
        bxiNewButton = new JButton();
        bxiNewButton.setAction(bxiNewAction);
        // setAction copies the action's name into the button. Clearing the text afterward leaves a
        // toolbar button with only an icon.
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
        bxiAssisCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        bxiAssisCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
        bxiToolBar.add(bxiAssisCheckBox);
        bxiTablePane = new TableScrollPane();
        bxiPanel.add(bxiTablePane);
        bxiTable = new JdbTable();
        bxiTable.setName("bxiTable");
        bxiTdKeysDataSet = new TdDataSet();
        bxiTdKeysDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
        bxiTdDataSet = new TdDataSet();
        bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
        bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
        bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
        bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
        // The table is bound to bxiTdDataSet, which wraps bxiDataSet. Edits made through the table
        // reach the stored rows via its load and store listeners.
        bxiTdDataSet.setDataSet(bxiDataSet);
        bxiTablePane.setViewportView(bxiTable);
        bxiTablePane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32, bxiTable.getRowHeight() * 13));
        bxiTable.setDataSet(bxiTdDataSet);
        bxiFooterPanel = new JPanel();
        bxiFooterPanel.setLayout(new BorderLayout());
        bxiPanel.add(bxiFooterPanel, "South");
        bxiAssisInputPanel = new JPanel();
        bxiAssisInputPanel.setLayout(new BorderLayout());
        bxiFooterPanel.add(bxiAssisInputPanel, "North");
        bxiAssisInputPanel.setVisible(false);
        bxiLocationPanel = new LocationInputPanel();
        bxiAssisInputPanel.add(bxiLocationPanel, "Before");
        productBxiInputPanel = new ProductBxiInputPanel();
        bxiAssisInputPanel.add(productBxiInputPanel, "Center");
        bxiSummaryPanel = new JPanel();
        GridBagLayout layout4 = new GridBagLayout();
        layout4.rowHeights = new int[]{5, 5, 5};
        layout4.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
        bxiSummaryPanel.setLayout(layout4);
        bxiFooterPanel.add(bxiSummaryPanel, "West");
        bxiTtlBoxCaptionLabel = new JLabel();
        bxiSummaryPanel.add(bxiTtlBoxCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        bxiTtlBoxCaptionLabel.setText(DataModel.getDefault().getLabel("GMA.TTL_BOX"));
        bxiTtlBoxLabel = new JdbLabel();
        bxiTtlBoxLabel.setDataSet(bxiTdDataSet);
        // These labels are bound to the wrapper data set but have no column name, so the "0" text
        // stays until something sets it.
        bxiTtlBoxLabel.setText("0");
        bxiSummaryPanel.add(bxiTtlBoxLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        bxiTtlQtyCaptionLabel = new JLabel();
        bxiTtlQtyCaptionLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_QTY"));
        bxiSummaryPanel.add(bxiTtlQtyCaptionLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        bxiTtlQtyLabel = new JdbLabel();
        bxiTtlQtyLabel.setDataSet(bxiTdDataSet);
        bxiSummaryPanel.add(bxiTtlQtyLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        bxiTtlQtyLabel.setText("0");
        bxiLineCountPanel = new JPanel();
        GridBagLayout layout5 = new GridBagLayout();
        layout5.rowHeights = new int[]{5, 5, 5};
        layout5.columnWidths = new int[]{5, 5, 5, 5};
        bxiLineCountPanel.setLayout(layout5);
        bxiFooterPanel.add(bxiLineCountPanel, "East");
        bxiLineCountCaptionLabel = new JLabel();
        bxiLineCountCaptionLabel.setText(DataModel.getDefault().getCaption("LINE_COUNT"));
        bxiLineCountPanel.add(bxiLineCountCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        bxiLineCountLabel = new JLabel();
        bxiLineCountLabel.setText("0");
        bxiLineCountPanel.add(bxiLineCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        boxPanel = new JPanel();
        boxPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("BOX_PACK"), null, boxPanel, null);
        boxToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                DataModel.getDefault().getCaption("BOX")));
        boxPanel.add(boxToolBar, "First");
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
        boxAssisCheckBox = new JCheckBox();
        boxAssisCheckBox.addItemListener(new BoxAssisInputCheckItemListener());
        boxAssisCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        boxToolBar.add(boxAssisCheckBox);
        boxFooterPanel = new JPanel();
        boxFooterPanel.setLayout(new BorderLayout());
        boxPanel.add(boxFooterPanel, "Last");
        boxAssisInputPanel = new JPanel();
        boxAssisInputPanel.setLayout(new BorderLayout());
        boxFooterPanel.add(boxAssisInputPanel, "North");
        boxAssisInputPanel.setVisible(false);
        boxLocationPanel = new LocationInputPanel();
        boxAssisInputPanel.add(boxLocationPanel, "Before");
        boxInputPanel = new BoxInputPanel();
        boxAssisInputPanel.add(boxInputPanel, "Center");
        boxFooterFillPanel = new JPanel();
        boxFooterPanel.add(boxFooterFillPanel);
        boxLineCountPanel = new JPanel();
        boxFooterPanel.add(boxLineCountPanel, "East");
        boxLineCountCaptionLabel = new JLabel();
        boxLineCountCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        boxLineCountPanel.add(boxLineCountCaptionLabel);
        boxLineCountLabel = new JLabel();
        boxLineCountLabel.setText("0");
        boxLineCountPanel.add(boxLineCountLabel);
        boxTablePane = new TableScrollPane();
        boxPanel.add(boxTablePane, "Center");
        boxTable = new JdbTable();
        boxTable.setName("boxTable");
        boxTable.setDataSet(boxDataSet);
        boxTablePane.setViewportView(boxTable);
        boxTablePane.setPreferredSize(new Dimension(boxTable.getRowHeight() * 32, boxTable.getRowHeight() * 13));
        basicInfoPanel = new JPanel();
        GridBagLayout layout6 = new GridBagLayout();
        layout6.rowHeights = new int[]{5, 5, 5, 5, 5, 5};
        layout6.columnWidths = new int[]{5, 5, 5, 5, 5, 5, 5, 5, 5};
        basicInfoPanel.setLayout(layout6);
        detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
        basicInfoEastFillPanel = new JPanel();
        basicInfoPanel.add(basicInfoEastFillPanel, new GridBagConstraints(7, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        opTimeLabel = new JLabel();
        opTimeLabel.setText(DataModel.getDefault().getLabel("GMA.OP_TIME"));
        basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
        opTimeField = new JdbTextField();
        opTimeField.setEditable(false);
        opTimeField.setDataSet(masterDataSet);
        opTimeField.setColumns(12);
        opTimeField.setColumnName("OP_TIME");
        basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        ttlQtyLabel = new JLabel();
        ttlQtyLabel.setText(DataModel.getDefault().getLabel("GMA.TTL_QTY"));
        basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        ttlQtyField = new JdbTextField();
        ttlQtyField.setDataSet(masterDataSet);
        ttlQtyField.setEditable(false);
        ttlQtyField.setColumnName("TTL_QTY");
        basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2, 1, 1, 1, 0.4, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        ttlBoxLabel = new JLabel();
        ttlBoxLabel.setText(DataModel.getDefault().getLabel("GMA.TTL_BOX"));
        basicInfoPanel.add(ttlBoxLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        ttlBoxField = new JdbTextField();
        ttlBoxField.setColumns(8);
        ttlBoxField.setDataSet(masterDataSet);
        ttlBoxField.setEditable(false);
        ttlBoxField.setColumnName("TTL_BOX");
        basicInfoPanel.add(ttlBoxField, new GridBagConstraints(5, 1, 1, 1, 0.6, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        chkTimeLabel = new JLabel();
        chkTimeLabel.setText(DataModel.getDefault().getLabel("GMA.CHK_TIME"));
        basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        chkTimeField = new JdbTextField();
        chkTimeField.setEditable(false);
        chkTimeField.setColumns(8);
        chkTimeField.setDataSet(masterDataSet);
        chkTimeField.setColumnName("CHK_TIME");
        basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        basicInfoFillPanel = new JPanel();
        basicInfoPanel.add(basicInfoFillPanel, new GridBagConstraints(1, 4, 5, 1, 0.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        controlInfoPanel = new JPanel();
        GridBagLayout layout7 = new GridBagLayout();
        layout7.rowHeights = new int[]{5, 0, 5};
        layout7.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        controlInfoPanel.setLayout(layout7);
        detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlInfoPanel, null);
        mvDirLabel = new JLabel();
        controlInfoPanel.add(mvDirLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        mvDirLabel.setText(DataModel.getDefault().getLabel("GMA.MV_DIR"));
        mvDirLabel.setForeground(SystemColor.activeCaption);
        mvDirComboBox = new JdbComboBox();
        controlInfoPanel.add(mvDirComboBox, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        mvDirComboBox.setDataSet(masterDataSet);
        mvDirComboBox.setColumnName("MV_DIR_DESC");
        mvDirComboBox.setPrototypeDisplayValue("");
        fromStkFormLabel = new JLabel();
        controlInfoPanel.add(fromStkFormLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        fromStkFormLabel.setForeground(SystemColor.activeCaption);
        fromStkFormLabel.setText(DataModel.getDefault().getLabel("GMA.FROM_STK_FORM"));
        fromStkFormComboBox = new JdbComboBox();
        controlInfoPanel.add(fromStkFormComboBox, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        fromStkFormComboBox.setDataSet(masterDataSet);
        fromStkFormComboBox.setColumnName("FROM_STK_FORM_DESC");
        fromStkFormComboBox.setPrototypeDisplayValue("");
        toStkFormLabel = new JLabel();
        controlInfoPanel.add(toStkFormLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        toStkFormLabel.setForeground(SystemColor.activeCaption);
        toStkFormLabel.setText(DataModel.getDefault().getLabel("GMA.TO_STK_FORM"));
        toStkFormComboBox = new JdbComboBox();
        controlInfoPanel.add(toStkFormComboBox, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        toStkFormComboBox.setDataSet(masterDataSet);
        toStkFormComboBox.setColumnName("TO_STK_FORM_DESC");
        toStkFormComboBox.setPrototypeDisplayValue("");
        controlInfoFillPanel = new JPanel();
        controlInfoFillPanel.setLayout(new BorderLayout());
        controlInfoPanel.add(controlInfoFillPanel, new GridBagConstraints(1, 2, 1, 1, 0.0, 1.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        remarksPanel = new JPanel();
        remarksPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("GMA.REMARKS"), null, remarksPanel, null);
        remarksScrollPane = new JScrollPane();
        remarksPanel.add(remarksScrollPane);
        remarksTextArea = new JdbTextArea();
        remarksTextArea.setDataSet(masterDataSet);
        remarksTextArea.setColumnName("REMARKS");
        remarksScrollPane.setViewportView(remarksTextArea);
        confirmMenuItem = new JMenuItem();
        confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
        // setAction replaces the text set just before with the action's own name. Only the items
        // whose caption is set after setAction (resume and abolish) keep that caption.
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
        resumeMenuItem.setAction(resumeAction);
        resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
        extOpMenu.add(resumeMenuItem);
        extOpMenu.addSeparator();
        abolishMenuItem = new JMenuItem();
        abolishMenuItem.setAction(abolishAction);
        abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
        extOpMenu.add(abolishMenuItem);
        ttlQtySumCaptionLabel = new JLabel();
        ttlQtySumCaptionLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
        footerExtendedPanel.add(ttlQtySumCaptionLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        ttlQtySumLabel = new JdbLabel();
        ttlQtySumLabel.setText("0");
        // Bound to the summed TTL_QTY_SUM column, so it shows the total quantity across all listed
        // documents.
        ttlQtySumLabel.setDataSet(masterDataSet);
        ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
        footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        footerFillPanel = new JPanel();
        footerExtendedPanel.add(footerFillPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    }
}
