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
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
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

public class GoodsMovingNoteFrame extends MasterDetailFrame {
	private JPanel controlFillerPanel;
	private JPanel controlInfoPanel;
	private JLabel gmnNumLabel;
	private JdbTextField docNumberField;
	private JLabel statusLabel;
	private JdbTextField dateField;
	private JLabel gmnTypeLabel;
	private JdbComboBox gmnTypeCombo;
	private JLabel gmaNumLabel;
	private JdbTextField gmaNumField;
	private JLabel moverNameLabel;
	private JdbTextField moverNameField;
	private JdbButton lookupButton;
	private JdbTextField moverNumField;
	private JPanel linePanel;
	private JLabel moverNumLabel;
	private JdbTextField productField;
	private JLabel quantityLabel;
	private JdbButton clearButton;
	private JdbTextField warehNumField;
	private JPanel buttonPanel;
	private JLabel fromLabel;
	private JLabel allocStkFormLabel;
	private JdbComboBox allocStkFormCombo;
	private JLabel destStkFormLabel;
	private JdbComboBox destStkFormCombo;
	private JLabel actStkFormLabel;
	private JdbComboBox actStkFormCombo;
	private JdbLabel amountLabel;
	private JdbLabel oprNumLabel;
	private JLabel extrLabel;
	private JdbLabel extrNumLabel;
	private JdbLabel oprNameLabel;
	private JLabel operatorLabel;
	private JPanel bottomPanel;
	private JdbLabel signLabel;
	private JLabel auditLabel;
	private ProductInputPanel productInputPanel;
	private LocationInputPanel fromLocationPanel;
	private LocationInputPanel toLocationPanel;
	private ProductBxiInputPanel productBxiInputPanel;
	private JdbLabel descriptionLabel;
	private JLabel noteLabel;
	private JPanel centerPanel;
	private JPanel assistInputPanel;
	private JCheckBox autoCheckBox;
	private JPanel footerEastPanel;
	private JPanel footerWestPanel;
	private JdbLabel lengthLabel;
	private JLabel bxiHintLabel;
	private JLabel infoLabel;

	private JdbLabel allocBoxSumLabel;
	private JLabel batchLabel;
	private JdbLabel actBoxSumLabel;
	private JLabel bxiActBoxCaption;

	private JLabel bxiTtlAllocQtyCaption;
	private JdbLabel allocBoxQtySumLabel;

	private JLabel bxiTtlActQtyCaption;
	private JdbLabel actBoxQtySumLabel;

	private JLabel bxiLineCountValue;
	private JLabel bxiLineCountLabel;
	private JPanel bxiSummaryEastPanel;
	private JPanel bxiSummaryWestPanel;
	private JPanel bxiSouthPanel;
	private JPanel assortedPanel;
	private JdbTable bxiTable;
	private TableScrollPane bxiTableScrollPane;
	private JButton addButton;
	private JButton bxiDeleteButton;
	private JButton bxiBatchButton;
	private JButton batchButton;
	private JToolBar bxiToolBar;
	private JPanel boxPanel;
	private JdbTable boxTable;
	private TableScrollPane boxScrollPane;

	private JLabel boxLabel;
	private JLabel boxLineCountLabel;
	private JPanel boxLineCountPanel;
	private JPanel boxCenterPanel;
	private JPanel boxSidePanel;
	private JButton boxClearButton;
	private JButton boxBatchButton;
	private JButton boxDeleteButton;
	private JToolBar boxToolBar;
	private JPanel boxPanel2;
	private JdbTextField noteField;
	private JLabel noteCaption;
	private JPanel basicInfoPanel;
	private JPanel basicInfoFillerPanel;
	private JPanel basicInfoEastPanel;
	private JLabel extraLabel;
	private JdbTextField extraField;
	private JLabel basicTtlActQtyLabel;
	private JdbTextField dueField;
	private JLabel ownerLabel;
	private JdbTextField ownerField;
	private JLabel contactLabel;
	private JdbTextField contactField;
	private JLabel execTimeLabel;
	private JdbTextField boxCodeField;
	private JdbTextArea memoArea;
	private JScrollPane memoScrollPane;
	private JPanel memoPanel;
	private JMenuItem abolishMenuItem;
	private JMenuItem confirmMenuItem2;
	private JMenuItem redoMenuItem;
	private JMenuItem resumeMenuItem;
	private JMenuItem resumeMenuItem2;
	private JMenuItem executeMenuItem;
	private JMenuItem confirmMenuItem;
	private JLabel exportLabel;
	private JTextField searchField;
	private JPanel searchFillerPanel;
	private StorageDataSet booleanDataSet;
	private StorageDataSet gmnProgDataSet;
	private StorageDataSet stkFormDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet satDataSet;
	private StorageDataSet bxiDataSet2;
	private StorageDataSet boxDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet gmnTypeDataSet;

	private TdDataSet bxiDataSet;
	private TdDataSet boxDetailDataSet;

	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();
	private AbolishAction abolishAction = new AbolishAction();
	private ExecuteAction executeAction = new ExecuteAction();
	private ReverseExecuteAction reverseExecuteAction = new ReverseExecuteAction();
	private BxiNewAction bxiNewAction = new BxiNewAction();
	private BxiBatchAction bxiBatchAction = new BxiBatchAction();
	private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
	private BxiClearAction bxiClearAction = new BxiClearAction();
	private BoxClearAction boxClearAction = new BoxClearAction();
	private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();
	private BoxNewAction boxNewAction = new BoxNewAction();
	private JCheckBox assistInputCheckBox;
	private JPanel detailInputSouthPanel;
	private JPanel detailLocPanel;
	private JCheckBox activeCheckBox;
	private JPanel boxNorthPanel;
	private JPanel boxAssisPanel;
	private BoxInputPanel boxInputPanel;
	private LocationInputPanel boxToLocPanel;
	private JPanel bxiAssisPanel;
	private JPanel bxiLocPanel;
	private JCheckBox bxiAssisCheck;
	private LocationInputPanel bxiFromLocInputPanel;
	private LocationInputPanel bxiToLocInputPanel;

	// Builds the data sets with their columns and the frame's panels, tabs, toolbars and menu items.
	private void initComponents() throws Exception {
		booleanDataSet = new StorageDataSet();
		gmnProgDataSet = new StorageDataSet();
		stkFormDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();

		satDataSet = new StorageDataSet();
		gmnTypeDataSet = new StorageDataSet();
		Column column = new Column();
		column.setModel("GMN.UNIT_ID");
		column.setVisible(0);
		Column column1 = new Column();
		column1.setModel("SYS_UNIT.UNIT_CODE");
		column1.setVisible(0);
		Column column2 = new Column();
		column2.setModel("SYS_UNIT.UNIT_NAME");
		column2.setVisible(0);
		Column column3 = new Column();
		column3.setModel("GMN.GMN_NUM");
		Column column4 = new Column();
		column4.setModel("GMN.GMA_NUM");
		Column column5 = new Column();
		column5.setModel("GMN.DOC_DATE");
		Column column6 = new Column();
		column6.setModel("GMN.GMN_TYPE");
		column6.addColumnChangeListener(new MasterDataSetGmnTypeColumnChangeListener());
		column6.setVisible(0);
		Column column7 = new Column();
		// Pick list: GMN_TYPE is matched against gmnTypeDataSet.GMN_TYPE, and DESCRIPTION is
		// copied into this display column. The hidden code column6 holds the stored value, and
		// gmnTypeCombo edits this description column.
		column7.setPickList(new PickListDescriptor(gmnTypeDataSet, new String[] { "GMN_TYPE" }, new String[] { "DESCRIPTION" }, new String[] { "GMN_TYPE" },
			"DESCRIPTION", true));
		column7.setModel("GMN_TYPE.GMN_TYPE_DESC");
		Column column8 = new Column();
		column8.setModel("GMN.WAREH_ID");
		column8.setVisible(0);
		Column column9 = new Column();
		column9.setModel("WAREH.WAREH_NUM");
		column9.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
		column9.addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
		Column column10 = new Column();
		column10.setModel("WAREH.WAREH_NAME");
		Column column11 = new Column();
		column11.setModel("GMN.ALLOC_STK_FORM");
		column11.setVisible(0);
		Column column12 = new Column();
		column12.setModel("SYS_CODE_DESC.ALLOC_STK_FORM_DESC");
		column11.addColumnChangeListener(new MasterDataSetAllocStkFormColumnChangeListener());
		// The three stock-form description columns (alloc, dest, act) share stkFormDataSet. Each
		// one resolves through its own hidden code column, so all three lists offer the same
		// choices.
		column12.setPickList(new PickListDescriptor(stkFormDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "ALLOC_STK_FORM" },
			"DESCRIPTION", true));
		Column column13 = new Column();
		column13.setModel("GMN.DEST_STK_FORM");
		column13.addColumnChangeListener(new MasterDataSetDestStkFormColumnChangeListener());
		column13.setVisible(0);
		Column column14 = new Column();
		column14.setModel("SYS_CODE_DESC.DEST_STK_FORM_DESC");
		column14.setPickList(new PickListDescriptor(stkFormDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "DEST_STK_FORM" },
			"DESCRIPTION", true));
		Column column15 = new Column();
		column15.setModel("GMN.ACT_STK_FORM");
		column15.addColumnChangeListener(new MasterDataSetActStkFormColumnChangeListener());
		column15.setVisible(0);
		Column column16 = new Column();
		column16.setModel("SYS_CODE_DESC.ACT_STK_FORM_DESC");
		column16.setPickList(new PickListDescriptor(stkFormDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "ACT_STK_FORM" },
			"DESCRIPTION", true));
		Column column17 = new Column();
		column17.setModel("GMN.TTL_ALLOC_QTY");
		Column column18 = new Column();
		column18.setModel("GMN.TTL_ACT_QTY");
		Column column19 = new Column();
		column19.setModel("GMN.TTL_ALLOC_BOX");
		Column column20 = new Column();
		column20.setModel("GMN.TTL_ACT_BOX");
		Column column21 = new Column();
		column21.setModel("GMN.MOVER_ID");
		column21.setVisible(0);
		Column column22 = new Column();
		column22.setModel("MOVER.MOVER_NUM");
		column22.addColumnChangeListener(new MasterDataSetMoverNumColumnChangeListener());
		column22.addColumnCustomEditListener(new MasterDataSetMoverNumColumnCustomEditListener());
		Column column23 = new Column();
		column23.setModel("MOVER.MOVER_NAME");
		Column column24 = new Column();
		column24.setModel("GMN.OPR_ID");
		column24.setVisible(0);
		Column column25 = new Column();
		column25.setModel("OPR.OPR_NUM");
		Column column26 = new Column();
		column26.setModel("OPR.OPR_NAME");
		Column column27 = new Column();
		column27.setModel("GMN.OP_TIME");
		Column column28 = new Column();
		column28.setModel("GMN.EXTR_ID");
		column28.setVisible(0);
		Column column29 = new Column();
		column29.setModel("EXTR.EXTR_NUM");
		Column column30 = new Column();
		column30.setModel("EXTR.EXTR_NAME");
		Column column31 = new Column();
		column31.setModel("GMN.EXEC_TIME");
		Column column32 = new Column();
		column32.setModel("GMN.EFFECTIVE");
		column32.setVisible(0);
		Column column33 = new Column();
		column33.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		// EFFECTIVE, SUSPENDED and CANCELLED all resolve through the one booleanDataSet. Changing
		// its rows changes all three descriptions at once.
		column33.setPickList(new PickListDescriptor(booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EFFECTIVE" },
			"DESCRIPTION", true));
		Column column34 = new Column();
		column34.setModel("GMN.PROGRESS");
		column34.setVisible(0);
		Column column35 = new Column();
		column35.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		column35.setPickList(new PickListDescriptor(gmnProgDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" },
			"DESCRIPTION", true));
		Column column36 = new Column();
		column36.setModel("GMN.SUSPENDED");
		column36.setVisible(0);
		Column column37 = new Column();
		column37.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		column37.setPickList(new PickListDescriptor(booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" },
			"DESCRIPTION", true));
		Column column38 = new Column();
		column38.setModel("GMN.CANCELLED");
		column38.setVisible(0);
		Column column39 = new Column();
		column39.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		column39.setPickList(new PickListDescriptor(booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" },
			"DESCRIPTION", true));
		Column column40 = new Column();
		column40.setModel("GMN.REMARKS");
		Column column41 = new Column();
		column41.setModel("GMN.TTL_ACT_QTY");
		column41.setColumnName("TTL_QTY_SUM");
		// TTL_QTY_SUM reuses the TTL_ACT_QTY model under a new name and sums that column over all
		// master rows. For example, three notes with 10, 25 and 5 give 40. signLabel in the footer
		// is bound to it.
		column41.setAgg(new AggDescriptor(null, "TTL_ACT_QTY", new SumAggOperator()));
		column41.setCalcType(2);
		masterDataSet.addEditListener(new MasterDataSetEditListener());
		masterDataSet.setColumns(new Column[] { column, column1, column2, column3, column5, column6, column7, column4, column17, column19, column18, column20, column8,
			column9, column10, column11, column12, column13, column14, column15, column16, column24, column25, column26, column27, column21, column22, column23,
			column28, column29, column30, column31, column32, column33, column34, column35, column36, column37, column38, column39, column40, column41 });
		// Every listener is added before open(), so the first load of master rows already goes
		// through them. The order of the array, not the variable numbers, sets the column order:
		// GMA_NUM (column4) comes after the type columns, and TTL_ALLOC_BOX (column19) comes
		// before TTL_ACT_QTY (column18).
		masterDataSet.open();

		colorDataSet = new StorageDataSet();

		specDataSet = new StorageDataSet();
		Column column42 = new Column();
		column42.setModel("GMN_DTL.PROD_ID");
		column42.setVisible(0);
		Column column43 = new Column();
		column43.setModel("PRODUCT.PROD_CODE");
		column43.setCustomEditable(true);
		column43.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
		column43.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
		Column column44 = new Column();
		column44.setModel("PROD_CLS.PROD_CLS_ID");
		column44.setVisible(0);
		Column column45 = new Column();
		column45.setModel("PROD_CLS.PROD_CLS_CODE");
		column45.setCustomEditable(true);
		column45.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
		column45.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
		column45.setVisible(0);
		Column column46 = new Column();
		column46.setModel("PROD_CLS.PROD_NAME");
		column46.setEditable(false);
		Column column47 = new Column();
		column47.setModel("PROD_CLS.SPEC_GRP_ID");
		column47.setVisible(0);
		Column column48 = new Column();
		column48.setModel("PROD_CLS.QTY_DIGIT");
		column48.setVisible(0);
		Column column49 = new Column();
		column49.setModel("PRODUCT.COLOR_ID");
		column49.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
		column49.setVisible(0);
		Column column50 = new Column();
		column50.setModel("COLOR.COLOR_CODE");
		column50.setCustomEditable(true);
		column50.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
		column50.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
			"COLOR_CODE", true));
		column50.setVisible(0);
		Column column51 = new Column();
		column51.setModel("COLOR.COLOR_NAME");
		column51.setEditable(false);
		column51.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
			"COLOR_NAME", true));
		Column column52 = new Column();
		column52.setModel("PRODUCT.SPEC_ID");
		column52.setVisible(0);
		Column column53 = new Column();
		column53.setModel("SPEC.SPEC_CODE");
		column53.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" },
			"SPEC_CODE", true));
		column53.setVisible(0);
		Column column54 = new Column();
		column54.setModel("SPEC.SPEC_NUM");
		column54.setCalcType(3);
		column54.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM",
			true));
		column54.setVisible(0);
		Column column55 = new Column();
		column55.setModel("SPEC.SPEC_NAME");
		column55.setEditable(false);
		column55.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME",
			true));
		Column column56 = new Column();
		column56.setModel("PRODUCT.EDITION");
		column56.setCustomEditable(true);
		column56.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
		column56.setVisible(0);
		Column column57 = new Column();
		column57.setModel("SYS_CODE_DESC.EDITION_DESC");
		column57.setEditable(false);
		column57.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
			"DESCRIPTION", true));
		Column column58 = new Column();
		column58.setModel("GMN_DTL.LINE_NUM");
		column58.setVisible(0);
		Column column59 = new Column();
		column59.setModel("GMN_DTL.ROW_NUM");
		column59.setDataType(10);
		column59.setVisible(0);
		Column column60 = new Column();
		column60.setModel("GMN_DTL.FROM_LOC_ID");
		column60.setVisible(0);
		Column column61 = new Column();
		column61.setModel("FROM_LOC.FROM_LOC_NUM");
		column61.addColumnChangeListener(new DetailDataSetFromLocNumColumnChangeListener());
		column61.addColumnCustomEditListener(new DetailDataSetFromLocNumColumnCustomEditListener());
		column61.setCustomEditable(true);
		Column column62 = new Column();
		column62.setModel("GMN_DTL.TO_LOC_ID");
		column62.setVisible(0);
		Column column63 = new Column();
		column63.setModel("TO_LOC.TO_LOC_NUM");
		column63.addColumnChangeListener(new DetailDataSetToLocNumColumnChangeListener());
		column63.addColumnCustomEditListener(new DetailDataSetToLocNumColumnCustomEditListener());
		column63.setCustomEditable(true);
		Column column64 = new Column();
		column64.setModel("GMN_DTL.ALLOC_QTY");
		column64.setEditable(false);
		Column column65 = new Column();
		column65.addColumnChangeListener(new DetailDataSetActQtyColumnChangeListener());
		column65.setModel("GMN_DTL.ACT_QTY");
		column65.setEditable(true);
		Column column66 = new Column();
		column66.setModel("GMN_DTL.REMARKS");

		Column column67 = new Column();
		column67.setVisible(0);
		// MAX_LINE_NUM keeps the highest LINE_NUM among the detail rows. For example, lines 1, 2
		// and 5 give 5, even with the gaps. Scale 0 and precision 6 keep it a whole number of up
		// to six digits.
		column67.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		column67.setCalcType(2);
		column67.setScale(0);
		column67.setPrecision(6);
		column67.setDataType(10);
		column67.setColumnName("MAX_LINE_NUM");

		Column column68 = new Column();
		column68.setVisible(0);
		// MAX_ROW_NUM works the same way over ROW_NUM, which has its own data type set on
		// column59.
		column68.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
		column68.setCalcType(2);
		column68.setScale(0);
		column68.setPrecision(6);
		column68.setDataType(10);
		column68.setColumnName("MAX_ROW_NUM");

		Column column69 = new Column();
		column69.setModel("GMN_DTL.ACT_QTY");
		column69.setColumnName("ACT_QTY_SUM");
		// ACT_QTY_SUM totals ACT_QTY over the detail rows. For example, 2, 4 and 6 give 12.
		// descriptionLabel in the detail summary shows it.
		column69.setAgg(new AggDescriptor(null, "ACT_QTY", new SumAggOperator()));
		column69.setCalcType(2);
		detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
		// Like the master set, listeners are attached before setColumns and open(). The aggregate
		// columns go last in the array; they are hidden and only feed labels.
		detailDataSet.setColumns(new Column[] { column42, column43, column44, column45, column46, column47, column48, column49, column50, column51, column52,
			column53, column54, column55, column56, column57, column58, column59, column60, column61, column62, column63, column64, column65, column66, column67,
			column68, column69 });
		detailDataSet.open();

		bxiDataSet2 = new StorageDataSet();
		Column column70 = new Column();
		column70.setModel("PRODUCT.PROD_ID");
		column70.setVisible(0);
		Column column71 = new Column();
		column71.setModel("PRODUCT.PROD_CODE");
		column71.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());

		Column column72 = new Column();
		column72.setModel("PROD_CLS.PROD_CLS_ID");
		column72.setVisible(0);
		Column column73 = new Column();
		column73.setModel("PROD_CLS.PROD_CLS_CODE");
		column73.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
		column73.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
		column73.setCustomEditable(true);

		Column column74 = new Column();
		column74.setModel("PROD_CLS.PROD_NAME");
		column74.setEditable(false);
		Column column75 = new Column();
		column75.setModel("PROD_CLS.SPEC_GRP_ID");
		column75.setVisible(0);

		Column column76 = new Column();
		column76.setModel("PROD_CLS.QTY_DIGIT");
		column76.setVisible(0);
		Column column77 = new Column();
		column77.setModel("PRODUCT.COLOR_ID");
		column77.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
		column77.setVisible(0);
		Column column78 = new Column();
		column78.setModel("COLOR.COLOR_CODE");
		column78.setCustomEditable(true);
		column78.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
		column78.setVisible(0);
		column78.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
			"COLOR_CODE", true));
		Column column79 = new Column();
		column79.setModel("COLOR.COLOR_NAME");
		column79.setEditable(false);
		column79.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
			"COLOR_NAME", true));
		Column column80 = new Column();
		column80.setModel("PRODUCT.EDITION");
		column80.setCustomEditable(true);
		column80.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
		column80.setVisible(0);
		Column column81 = new Column();
		column81.setModel("SYS_CODE_DESC.EDITION_DESC");
		column81.setEditable(false);
		column81.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
			"DESCRIPTION", true));
		Column column82 = new Column();
		column82.setModel("PRODUCT.SPEC_ID");
		column82.setVisible(0);
		Column column83 = new Column();
		column83.setModel("SPEC.SPEC_NUM");
		column83.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM",
			true));
		column83.setVisible(0);
		Column column84 = new Column();
		column84.setModel("GMN_BXI.EGN_STR");
		column84.setVisible(0);
		Column column85 = new Column();
		column85.setModel("GMN_BXI.LINE_NUM");
		column85.setVisible(0);
		Column column86 = new Column();
		column86.setModel("GMN_BXI.SAT_ID");
		column86.setVisible(0);
		Column column87 = new Column();
		column87.setModel("SAT.SAT_NUM");
		Column column88 = new Column();
		column88.setModel("SAT.SAT_NAME");
		column88.setPickList(new PickListDescriptor(satDataSet, new String[] { "SAT_ID" }, new String[] { "SAT_NAME" }, new String[] { "SAT_ID" }, "SAT_NAME",
			true));
		column88.setEditable(false);
		column88.setVisible(0);
		Column column89 = new Column();
		column89.setModel("SPEC.SPEC_ID");
		// SPEC.SPEC_ID, SPEC_NUM and SPEC_NAME appear twice in this data set, since column82 and
		// column83 also use SPEC. Renaming them with the BLK_ prefix keeps column names unique.
		column89.setColumnName("BLK_SPEC_ID");
		column89.setVisible(0);
		Column column90 = new Column();
		column90.setModel("SPEC.SPEC_NUM");
		column90.setColumnName("BLK_SPEC_NUM");
		column90.setCustomEditable(true);
		column90.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
		column90.setVisible(0);
		Column column91 = new Column();
		column91.setModel("SPEC.SPEC_NAME");
		column91.setColumnName("BLK_SPEC_NAME");
		column91.setEditable(false);
		// This pick list is keyed on BLK_SPEC_ID, not SPEC_ID. The block spec name therefore
		// follows the block spec and not the product's own spec.
		column91.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "BLK_SPEC_ID" },
			"SPEC_NAME", true));
		column91.setVisible(0);
		Column column92 = new Column();
		column92.setModel("GMN_BXI.FROM_LOC_ID");
		column92.setVisible(0);
		Column column93 = new Column();
		column93.setModel("FROM_LOC.FROM_LOC_NUM");
		column93.addColumnChangeListener(new BxiDataSetFromLocNumColumnChangeListener());
		column93.addColumnCustomEditListener(new BxiDataSetFromLocNumColumnCustomEditListener());
		column93.setCustomEditable(true);
		Column column94 = new Column();
		column94.setModel("GMN_BXI.TO_LOC_ID");
		column94.setVisible(0);
		Column column95 = new Column();
		column95.setModel("TO_LOC.TO_LOC_NUM");
		column95.addColumnChangeListener(new BxiDataSetToLocNumColumnChangeListener());
		column95.addColumnCustomEditListener(new BxiDataSetToLocNumColumnCustomEditListener());
		column95.setCustomEditable(true);
		Column column96 = new Column();
		column96.setModel("GMN_BXI.UNIT_QTY");
		column96.setVisible(0);
		Column column97 = new Column();
		column97.setModel("GMN_BXI.ALLOC_BOX");
		column97.setEditable(false);
		// ALLOC_BOX_QTY takes the ALLOC_QTY model under a new name and is marked read-only. It is
		// a separate column from the real ALLOC_QTY (column101) in the same set.
		Column column98 = new Column();
		column98.setModel("GMN_DTL.ALLOC_QTY");
		column98.setColumnName("ALLOC_BOX_QTY");
		column98.setEditable(false);
		column98.setCalcType(1);
		Column column99 = new Column();
		column99.setModel("GMN_BXI.ACT_BOX");
		Column column100 = new Column();
		// ACT_BOX_QTY follows the same pattern for ACT_QTY and stays apart from column102.
		column100.setModel("GMN_DTL.ACT_QTY");
		column100.setColumnName("ACT_BOX_QTY");
		column100.setEditable(false);
		column100.setCalcType(1);
		Column column101 = new Column();
		column101.setModel("GMN_DTL.ALLOC_QTY");
		column101.setEditable(false);
		// ALLOC_QTY, ACT_QTY and EGN_TBL_DTL.QTY each get a separate instance of the same quantity
		// listener. A change to any one of them goes through the same logic.
		column101.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
		Column column102 = new Column();
		column102.setModel("GMN_DTL.ACT_QTY");
		column102.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
		Column column103 = new Column();
		column103.setModel("GMN_BXI.REMARKS");

		Column column104 = new Column();
		column104.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
		column104.setModel("EGN_TBL_DTL.QTY");

		Column column105 = new Column();
		column105.setVisible(0);
		column105.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		column105.setCalcType(2);
		column105.setScale(0);
		column105.setPrecision(6);
		column105.setDataType(10);
		column105.setColumnName("MAX_LINE_NUM");

		Column column106 = new Column();
		column106.setVisible(0);
		column106.setModel("GMN_BXI.ALLOC_BOX");
		// The four sums below feed the box summary: ALLOC_BOX, ALLOC_BOX_QTY, ACT_BOX and
		// ACT_BOX_QTY over every box row. For example, boxes with ACT_BOX 3 and 4 give ACT_BOX_SUM
		// 7.
		column106.setColumnName("ALLOC_BOX_SUM");
		column106.setAgg(new AggDescriptor(null, "ALLOC_BOX", new SumAggOperator()));
		column106.setCalcType(2);

		Column column107 = new Column();
		column107.setVisible(0);
		column107.setModel("GMN_DTL.ALLOC_QTY");
		column107.setColumnName("ALLOC_BOX_QTY_SUM");
		column107.setAgg(new AggDescriptor(null, "ALLOC_BOX_QTY", new SumAggOperator()));
		column107.setCalcType(2);

		Column column108 = new Column();
		column108.setVisible(0);
		column108.setModel("GMN_BXI.ACT_BOX");
		column108.setColumnName("ACT_BOX_SUM");
		column108.setAgg(new AggDescriptor(null, "ACT_BOX", new SumAggOperator()));
		column108.setCalcType(2);

		Column column109 = new Column();
		column109.setVisible(0);
		column109.setModel("GMN_DTL.ACT_QTY");
		column109.setColumnName("ACT_BOX_QTY_SUM");
		column109.setAgg(new AggDescriptor(null, "ACT_BOX_QTY", new SumAggOperator()));
		column109.setCalcType(2);

		bxiDataSet2.addNavigationListener(new BxiDataSetNavigationListener());
		// In the array, the color id (column77) comes before QTY_DIGIT (column76), and the
		// location columns come before LINE_NUM. The quantity columns go before the box columns,
		// and the aggregates go last.
		bxiDataSet2.setColumns(new Column[] { column70, column71, column72, column73, column74, column75, column77, column76, column78, column79, column80,
			column81, column92, column93, column94, column95, column85, column86, column87, column88, column96, column84, column89, column90, column91, column82,
			column83, column101, column102, column104, column97, column98, column99, column100, column103, column105, column106, column107, column108, column109 });
		bxiDataSet2.open();
		boxDataSet = new StorageDataSet();
		Column column110 = new Column();
		column110.addColumnChangeListener(new BoxDataSetBoxCodeColumnChangeListener());
		column110.setModel("GMN_BOX.BOX_CODE");
		Column column111 = new Column();
		column111.setVisible(0);
		column111.setModel("BOX.BXI_ENABLED");
		Column column112 = new Column();
		column112.setVisible(0);
		column112.setModel("BOX.PROD_CLS_ID");
		Column column113 = new Column();
		column113.setModel("BOX.COLOR_ID");
		column113.setVisible(0);
		Column column114 = new Column();
		column114.setVisible(0);
		column114.setModel("BOX.EGN_STR");
		Column column115 = new Column();
		column115.setVisible(0);
		column115.setModel("BOX.SAT_ID");
		Column column116 = new Column();
		column116.setModel("GMN_BOX.ALLOC_BOX");
		column116.setEditable(false);
		Column column117 = new Column();
		column117.setModel("GMN_BOX.ACT_BOX");
		column117.addColumnChangeListener(new BoxDataSetActBoxColumnChangeListener());
		Column column118 = new Column();
		column118.setModel("GMN_BOX.FROM_LOC_ID");
		column118.setVisible(0);
		Column column119 = new Column();
		column119.setModel("FROM_LOC.FROM_LOC_NUM");
		column119.setEditable(false);
		Column column120 = new Column();
		column120.setModel("GMN_BOX.TO_LOC_ID");
		column120.setVisible(0);
		Column column121 = new Column();
		column121.setModel("TO_LOC.TO_LOC_NUM");
		column121.addColumnChangeListener(new BoxDataSetToLocNumColumnChangeListener());
		column121.addColumnCustomEditListener(new BoxDataSetToLocNumColumnCustomEditListener());
		column121.setCustomEditable(true);
		Column column122 = new Column();
		column122.setModel("GMN_BOX.LINE_NUM");
		column122.setVisible(0);

		Column column123 = new Column();
		column123.setVisible(0);
		// The box set keeps its own MAX_LINE_NUM, with the same whole-number, six-digit shape as
		// the detail one.
		column123.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		column123.setCalcType(2);
		column123.setScale(0);
		column123.setPrecision(6);
		column123.setDataType(10);
		column123.setColumnName("MAX_LINE_NUM");

		Column column124 = new Column();
		column124.setModel("GMN_BOX.REMARKS");
		boxDataSet.addEditListener(new BoxDataSetEditListener());
		boxDataSet.addNavigationListener(new BoxDataSetNavigationListener());
		// Edit and navigation listeners are added before the columns are set and the set is
		// opened.
		boxDataSet.setColumns(new Column[] { column110, column111, column112, column113, column114, column115, column116, column117, column118, column119,
			column120, column121, column122, column123, column124 });
		boxDataSet.open();
		setTitle(DataModel.getDefault().getCaption("GMN"));
		formFooterPanel.setLayout(new BorderLayout());

		GridBagLayout gbl_detailSummaryExtendedPanel = new GridBagLayout();
		// Rows and columns of 5 pixels act as margin and gap cells. Components sit in the cells
		// between them, for example columns 1, 3 and 5, and those cells size to their content.
		gbl_detailSummaryExtendedPanel.rowHeights = new int[] { 5, 5, 5 };
		gbl_detailSummaryExtendedPanel.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5 };
		detailSummaryExtendedPanel.setLayout(gbl_detailSummaryExtendedPanel);

		formPane.setResizeWeight(0);
		GridBagLayout gbl_masterPanel = new GridBagLayout();
		// Columns 0, 3, 6 and 9 stay empty as 5-pixel spacers. The label and field pairs sit at
		// 1–2, 4–5 and 7–8.
		gbl_masterPanel.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
		gbl_masterPanel.rowHeights = new int[] { 5, 5, 5, 5 };
		masterPanel.setLayout(gbl_masterPanel);
		// The list pane is 12 row heights wide and 10 high. For example, a 16-pixel row gives 192
		// by 160 pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12, listTable.getRowHeight() * 10));

		GridBagLayout gbl_footerExtendedPanel = new GridBagLayout();
		gbl_footerExtendedPanel.columnWidths = new int[] { 5, 0, 0, 5 };
		footerExtendedPanel.setLayout(gbl_footerExtendedPanel);
		// The detail table pane is 32 by 13 row heights. With 16-pixel rows that is 512 by 208.
		// The bxi and box tables below use the same factors.
		detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32, detailTable.getRowHeight() * 13));
		gmnNumLabel = new JLabel();
		gmnNumLabel.setText(DataModel.getDefault().getLabel("GMN.GMN_NUM"));
		masterPanel.add(gmnNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		docNumberField = new JdbTextField();
		docNumberField.setColumns(10);
		docNumberField.setDataSet(masterDataSet);
		docNumberField.setEditable(false);
		docNumberField.setColumnName("GMN_NUM");
		masterPanel.add(docNumberField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
			0, 0));
		statusLabel = new JLabel();
		statusLabel.setText(DataModel.getDefault().getLabel("GMN.DOC_DATE"));
		masterPanel.add(statusLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		dateField = new JdbTextField();
		dateField.setColumns(10);
		dateField.setDataSet(masterDataSet);
		dateField.setColumnName("DOC_DATE");
		dateField.setEditable(false);
		masterPanel.add(dateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		gmnTypeLabel = new JLabel();
		gmnTypeLabel.setText(DataModel.getDefault().getLabel("GMN.GMN_TYPE"));
		masterPanel.add(gmnTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		gmnTypeCombo = new JdbComboBox();
		// A prototype of ten A characters fixes the combo width, so it does not resize with the
		// type descriptions.
		gmnTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		gmnTypeCombo.setDataSet(masterDataSet);
		gmnTypeCombo.setColumnName("GMN_TYPE_DESC");
		masterPanel.add(gmnTypeCombo, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
			0));

		fromLabel = new JLabel();
		fromLabel.setForeground(SystemColor.activeCaption);
		fromLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
		masterPanel.add(fromLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		buttonPanel = new JPanel();
		buttonPanel.setLayout(new BorderLayout());
		masterPanel.add(buttonPanel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
			0));
		warehNumField = new JdbTextField();
		warehNumField.setDataSet(masterDataSet);
		warehNumField.setColumnName("WAREH_NUM");
		buttonPanel.add(warehNumField);
		clearButton = new JdbButton();
		clearButton.setDataSet(masterDataSet);
		clearButton.setColumnName("WAREH_NUM");
		clearButton.setMargin(new Insets(0, 0, 0, 0));
		// The icon is loaded through this class's class loader. If the resource path is not found,
		// getResource returns null.
		clearButton.setIcon(new ImageIcon(GoodsMovingNoteFrame.this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		buttonPanel.add(clearButton, BorderLayout.EAST);
		quantityLabel = new JLabel();
		quantityLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
		masterPanel.add(quantityLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		productField = new JdbTextField();
		productField.setDataSet(masterDataSet);
		productField.setColumnName("WAREH_NAME");
		productField.setEditable(false);
		// WAREH_NAME spans four grid columns, 5 through 8, so it lines up under the date and type
		// fields.
		masterPanel.add(productField, new GridBagConstraints(5, 2, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
			0));
		detailToolBar.addSeparator();
		assistInputCheckBox = new JCheckBox();
		assistInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
		assistInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		detailToolBar.add(assistInputCheckBox);
		autoCheckBox = new JCheckBox();
		autoCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
		autoCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		detailToolBar.add(autoCheckBox);
		assistInputPanel = new JPanel();
		// The assist-input area starts hidden. Only the item listener on assistInputCheckBox is
		// attached to it here.
		assistInputPanel.setVisible(false);
		assistInputPanel.setLayout(new BorderLayout());
		detailFooterPanel.add(assistInputPanel, BorderLayout.NORTH);

		detailInputSouthPanel = new JPanel();
		detailInputSouthPanel.setLayout(new BorderLayout());
		assistInputPanel.add(detailInputSouthPanel, BorderLayout.SOUTH);

		productInputPanel = new ProductInputPanel();
		detailInputSouthPanel.add(productInputPanel, BorderLayout.CENTER);

		detailLocPanel = new JPanel();
		detailInputSouthPanel.add(detailLocPanel, BorderLayout.NORTH);
		GridBagLayout gbl_detailLocPanel = new GridBagLayout();
		detailLocPanel.setLayout(gbl_detailLocPanel);

		fromLocationPanel = new LocationInputPanel();
		// INPUTTER_OF is a MessageFormat pattern. The FROM_LOC or TO_LOC caption fills its first
		// placeholder.
		fromLocationPanel.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"), DataModel.getDefault().getCaption("FROM_LOC")));
		detailLocPanel.add(fromLocationPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
			0));

		toLocationPanel = new LocationInputPanel();
		toLocationPanel.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"), DataModel.getDefault().getCaption("TO_LOC")));
		toLocationPanel.setVisible(true);
		detailLocPanel.add(toLocationPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
			0, 0));

		noteLabel = new JLabel();
		detailSummaryExtendedPanel.add(noteLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
			0), 0, 0));
		noteLabel.setText(DataModel.getDefault().getLabel("GMN.TTL_ACT_QTY"));
		descriptionLabel = new JdbLabel();
		descriptionLabel.setDataSet(detailDataSet);
		descriptionLabel.setColumnName("ACT_QTY_SUM");
		detailSummaryExtendedPanel.add(descriptionLabel, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
			0, 0), 0, 0));
		centerPanel = new JPanel();
		detailSummaryExtendedPanel.add(centerPanel, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
			0), 0, 0));
		footerWestPanel = new JPanel();
		formFooterPanel.add(footerWestPanel, BorderLayout.WEST);
		lengthLabel = new JdbLabel();
		footerWestPanel.add(lengthLabel);
		lengthLabel.setDataSet(masterDataSet);
		lengthLabel.setColumnName("PROGRESS_DESC");
		infoLabel = new JLabel();
		infoLabel.setForeground(SystemColor.RED);
		footerWestPanel.add(infoLabel);
		// The suspend and cancel hints are red and are always filled with their captions here. Any
		// hiding depends on other code.
		infoLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
		bxiHintLabel = new JLabel();
		bxiHintLabel.setForeground(SystemColor.RED);
		footerWestPanel.add(bxiHintLabel);
		bxiHintLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
		footerEastPanel = new JPanel();
		GridBagLayout gbl_footerEastPanel = new GridBagLayout();
		gbl_footerEastPanel.rowHeights = new int[] { 5, 5, 5 };
		gbl_footerEastPanel.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
		footerEastPanel.setLayout(gbl_footerEastPanel);
		formFooterPanel.add(footerEastPanel, BorderLayout.EAST);

		operatorLabel = new JLabel();
		footerEastPanel.add(operatorLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
			0));
		operatorLabel.setText(DataModel.getDefault().getLabel("OPR"));
		oprNumLabel = new JdbLabel();
		oprNumLabel.setDataSet(masterDataSet);
		oprNumLabel.setColumnName("OPR_NUM");
		footerEastPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel = new JdbLabel();
		footerEastPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");
		extrLabel = new JLabel();
		footerEastPanel.add(extrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		extrLabel.setText(DataModel.getDefault().getLabel("EXTR"));
		extrNumLabel = new JdbLabel();
		extrNumLabel.setDataSet(masterDataSet);
		extrNumLabel.setColumnName("EXTR_NUM");
		footerEastPanel.add(extrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		amountLabel = new JdbLabel();
		footerEastPanel.add(amountLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		amountLabel.setDataSet(masterDataSet);
		amountLabel.setColumnName("EXTR_NAME");

		assortedPanel = new JPanel();
		assortedPanel.setLayout(new BorderLayout());
		// The detail tabs are added in this order: assorted, box pack, basic info, control info,
		// remarks. Any code that selects tabs by index depends on this order.
		detailPane.addTab(DataModel.getDefault().getCaption("ASSORTED"), null, assortedPanel, null);
		bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
		assortedPanel.add(bxiToolBar, BorderLayout.NORTH);
		bxiBatchButton = new JButton();
		// bxiBatchButton runs bxiNewAction, batchButton runs bxiBatchAction, and addButton runs
		// bxiClearAction. The field names do not match the actions.
		bxiBatchButton.setAction(bxiNewAction);
		// setAction gives the button its text from the action. Clearing the text afterwards leaves
		// only the icon on the toolbar. The same applies to every toolbar button below.
		bxiBatchButton.setText("");
		bxiToolBar.add(bxiBatchButton);
		batchButton = new JButton();
		batchButton.setAction(bxiBatchAction);
		batchButton.setText("");
		bxiToolBar.add(batchButton);
		bxiDeleteButton = new JButton();
		bxiDeleteButton.setAction(bxiDeleteAction);
		bxiDeleteButton.setText("");
		bxiToolBar.add(bxiDeleteButton);
		addButton = new JButton();
		addButton.setAction(bxiClearAction);
		addButton.setText("");
		bxiToolBar.add(addButton);
		bxiToolBar.addSeparator();
		bxiAssisCheck = new JCheckBox();
		bxiAssisCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		bxiAssisCheck.addItemListener(new BxiAssisInputCheckItemListener());
		bxiToolBar.add(bxiAssisCheck);

		bxiTableScrollPane = new TableScrollPane();
		assortedPanel.add(bxiTableScrollPane);
		bxiTable = new JdbTable();
		bxiTable.setName("bxiTable");

		// boxDetailDataSet only gets a key-validation listener here; no table or underlying set is
		// bound to it in this method.
		boxDetailDataSet = new TdDataSet();
		boxDetailDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());

		// bxiDataSet wraps bxiDataSet2. Its column-change, key-validation, load-row and store
		// listeners are added before setDataSet and open(), so the first rows loaded from
		// bxiDataSet2 pass through them.
		bxiDataSet = new TdDataSet();
		bxiDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
		bxiDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
		bxiDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
		bxiDataSet.addStoreListener(new BxiTdDataSetStoreListener());
		bxiDataSet.setDataSet(bxiDataSet2);

		bxiTableScrollPane.setViewportView(bxiTable);
		bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32, bxiTable.getRowHeight() * 13));
		// The table binds to the wrapper bxiDataSet, not to bxiDataSet2. Edits in the grid
		// therefore reach the wrapper's listeners.
		bxiTable.setDataSet(bxiDataSet);

		bxiDataSet.open();

		bxiSouthPanel = new JPanel();
		bxiSouthPanel.setLayout(new BorderLayout());
		assortedPanel.add(bxiSouthPanel, BorderLayout.SOUTH);

		boxPanel = new JPanel();
		boxPanel.setLayout(new BorderLayout());
		bxiSouthPanel.add(boxPanel, BorderLayout.NORTH);
		bxiAssisPanel = new JPanel();
		bxiAssisPanel.setVisible(false);
		bxiAssisPanel.setLayout(new BorderLayout());
		boxPanel.add(bxiAssisPanel, BorderLayout.SOUTH);
		GridBagLayout gbl_bxiLocPanel = new GridBagLayout();
		bxiLocPanel = new JPanel();
		bxiLocPanel.setLayout(gbl_bxiLocPanel);
		bxiAssisPanel.add(bxiLocPanel, BorderLayout.NORTH);
		bxiFromLocInputPanel = new LocationInputPanel();
		bxiFromLocInputPanel.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"), DataModel.getDefault().getCaption("FROM_LOC")));
		bxiLocPanel.add(bxiFromLocInputPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0,
			0), 0, 0));
		bxiToLocInputPanel = new LocationInputPanel();
		bxiToLocInputPanel.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"), DataModel.getDefault().getCaption("TO_LOC")));
		bxiLocPanel.add(bxiToLocInputPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
			0, 0));
		productBxiInputPanel = new ProductBxiInputPanel();
		bxiAssisPanel.add(productBxiInputPanel, BorderLayout.SOUTH);

		bxiSummaryWestPanel = new JPanel();
		GridBagLayout gbl_bxiSummaryWestPanel = new GridBagLayout();
		gbl_bxiSummaryWestPanel.rowHeights = new int[] { 5, 5, 5 };
		gbl_bxiSummaryWestPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		bxiSummaryWestPanel.setLayout(gbl_bxiSummaryWestPanel);
		bxiSouthPanel.add(bxiSummaryWestPanel, BorderLayout.WEST);
		batchLabel = new JLabel();
		bxiSummaryWestPanel.add(batchLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
			0));
		batchLabel.setText(DataModel.getDefault().getLabel("GMN.TTL_ACT_BOX"));
		allocBoxSumLabel = new JdbLabel();
		allocBoxSumLabel.setDataSet(bxiDataSet);
		bxiSummaryWestPanel.add(allocBoxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
			0), 0, 0));
		// These summary labels have a data set but no column name here, so they start with the
		// literal text 0.
		allocBoxSumLabel.setText("0");
		bxiTtlAllocQtyCaption = new JLabel();
		bxiTtlAllocQtyCaption.setText(DataModel.getDefault().getLabel("GMN.TTL_ALLOC_QTY"));
		bxiSummaryWestPanel.add(bxiTtlAllocQtyCaption, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
			0, 0, 0), 0, 0));
		allocBoxQtySumLabel = new JdbLabel();
		allocBoxQtySumLabel.setDataSet(bxiDataSet);
		bxiSummaryWestPanel.add(allocBoxQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
			0, 0), 0, 0));
		allocBoxQtySumLabel.setText("0");
		bxiActBoxCaption = new JLabel();
		bxiSummaryWestPanel.add(bxiActBoxCaption, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
			0), 0, 0));
		bxiActBoxCaption.setText(DataModel.getDefault().getLabel("GMN.TTL_ACT_BOX"));
		actBoxSumLabel = new JdbLabel();
		actBoxSumLabel.setDataSet(bxiDataSet);
		bxiSummaryWestPanel.add(actBoxSumLabel, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
			0), 0, 0));
		actBoxSumLabel.setText("0");
		bxiTtlActQtyCaption = new JLabel();
		// This caption comes from the PKN label key, not from a GMN one.
		bxiTtlActQtyCaption.setText(DataModel.getDefault().getLabel("PKN.TTL_ACT_QTY"));
		bxiSummaryWestPanel.add(bxiTtlActQtyCaption, new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
			0, 0), 0, 0));
		actBoxQtySumLabel = new JdbLabel();
		actBoxQtySumLabel.setDataSet(bxiDataSet);
		bxiSummaryWestPanel.add(actBoxQtySumLabel, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
			0, 0), 0, 0));
		actBoxQtySumLabel.setText("0");

		bxiSummaryEastPanel = new JPanel();
		GridBagLayout gbl_bxiSummaryEastPanel = new GridBagLayout();
		gbl_bxiSummaryEastPanel.rowHeights = new int[] { 5, 5, 5 };
		gbl_bxiSummaryEastPanel.columnWidths = new int[] { 5, 5, 5, 5 };
		bxiSummaryEastPanel.setLayout(gbl_bxiSummaryEastPanel);
		bxiSouthPanel.add(bxiSummaryEastPanel, BorderLayout.EAST);
		bxiLineCountLabel = new JLabel();
		bxiLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		bxiSummaryEastPanel.add(bxiLineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
			0), 0, 0));
		bxiLineCountValue = new JLabel();
		bxiLineCountValue.setText("0");
		bxiSummaryEastPanel.add(bxiLineCountValue, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
			0), 0, 0));

		boxPanel2 = new JPanel();
		boxPanel2.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("BOX_PACK"), null, boxPanel2, null);
		boxToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BOX")));
		boxPanel2.add(boxToolBar, BorderLayout.PAGE_START);
		boxBatchButton = new JButton();
		boxBatchButton.setAction(boxNewAction);
		boxBatchButton.setText("");
		boxToolBar.add(boxBatchButton);
		boxDeleteButton = new JButton();
		boxDeleteButton.setAction(boxDeleteAction);
		boxDeleteButton.setText("");
		boxToolBar.add(boxDeleteButton);
		boxClearButton = new JButton();
		boxClearButton.setAction(boxClearAction);
		boxClearButton.setText("");
		boxToolBar.add(boxClearButton);
		boxToolBar.addSeparator();
		activeCheckBox = new JCheckBox();
		activeCheckBox.addItemListener(new BoxAssisInputCheckItemListener());
		activeCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		boxToolBar.add(activeCheckBox);
		boxSidePanel = new JPanel();
		boxSidePanel.setLayout(new BorderLayout());
		boxPanel2.add(boxSidePanel, BorderLayout.PAGE_END);
		boxNorthPanel = new JPanel();
		boxNorthPanel.setLayout(new BorderLayout());
		boxSidePanel.add(boxNorthPanel, BorderLayout.NORTH);
		boxAssisPanel = new JPanel();
		boxAssisPanel.setVisible(false);
		boxAssisPanel.setLayout(new BorderLayout());
		boxNorthPanel.add(boxAssisPanel, BorderLayout.SOUTH);
		boxToLocPanel = new LocationInputPanel();
		boxToLocPanel.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"), DataModel.getDefault().getCaption("TO_LOC")));
		boxAssisPanel.add(boxToLocPanel, BorderLayout.LINE_START);
		boxInputPanel = new BoxInputPanel();
		boxAssisPanel.add(boxInputPanel, BorderLayout.CENTER);
		boxCenterPanel = new JPanel();
		GridBagLayout gbl_boxCenterPanel = new GridBagLayout();
		gbl_boxCenterPanel.rowHeights = new int[] { 5, 5, 5, 5, 5 };
		gbl_boxCenterPanel.columnWidths = new int[] { 5, 5, 5, 5, 5 };
		boxCenterPanel.setLayout(gbl_boxCenterPanel);
		boxSidePanel.add(boxCenterPanel);
		boxLineCountPanel = new JPanel();
		boxSidePanel.add(boxLineCountPanel, BorderLayout.EAST);
		boxLineCountLabel = new JLabel();
		boxLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		boxLineCountPanel.add(boxLineCountLabel);
		boxLabel = new JLabel();
		boxLabel.setText("0");
		boxLineCountPanel.add(boxLabel);
		boxScrollPane = new TableScrollPane();
		boxPanel2.add(boxScrollPane, BorderLayout.CENTER);
		boxTable = new JdbTable();
		boxTable.setName("boxTable");
		boxTable.setDataSet(boxDataSet);
		boxScrollPane.setViewportView(boxTable);
		boxScrollPane.setPreferredSize(new Dimension(boxTable.getRowHeight() * 32, boxTable.getRowHeight() * 13));

		basicInfoPanel = new JPanel();
		GridBagLayout gbl_basicInfoPanel = new GridBagLayout();
		gbl_basicInfoPanel.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
		gbl_basicInfoPanel.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5 };
		basicInfoPanel.setLayout(gbl_basicInfoPanel);
		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
		basicInfoEastPanel = new JPanel();
		basicInfoPanel.add(basicInfoEastPanel, new GridBagConstraints(7, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0,
			0, 0), 0, 0));
		gmaNumLabel = new JLabel();
		gmaNumLabel.setText(DataModel.getDefault().getLabel("GMN.GMA_NUM"));
		basicInfoPanel.add(gmaNumLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		gmaNumField = new JdbTextField();
		gmaNumField.setDataSet(masterDataSet);
		gmaNumField.setColumnName("GMA_NUM");
		// The GMA number field is read-only, and a mouse listener is its only interaction.
		gmaNumField.addMouseListener(new GmaNumMouseListener());
		gmaNumField.setEditable(false);
		basicInfoPanel.add(gmaNumField, new GridBagConstraints(2, 1, 1, 1, 0.3, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
			0, 0));
		moverNumLabel = new JLabel();
		basicInfoPanel.add(moverNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
			0));
		moverNumLabel.setText(DataModel.getDefault().getLabel("MOVER.MOVER_NUM"));
		linePanel = new JPanel();
		linePanel.setLayout(new BorderLayout());
		basicInfoPanel.add(linePanel, new GridBagConstraints(2, 3, 1, 1, 0.2, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
			0));
		moverNumField = new JdbTextField();
		moverNumField.setDataSet(masterDataSet);
		moverNumField.setColumnName("MOVER_NUM");
		linePanel.add(moverNumField);
		lookupButton = new JdbButton();
		lookupButton.setDataSet(masterDataSet);
		lookupButton.setColumnName("MOVER_NUM");
		lookupButton.setMargin(new Insets(0, 0, 0, 0));
		lookupButton.setIcon(new ImageIcon(GoodsMovingNoteFrame.this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		linePanel.add(lookupButton, BorderLayout.EAST);
		moverNameLabel = new JLabel();
		basicInfoPanel.add(moverNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
			0));
		moverNameLabel.setText(DataModel.getDefault().getLabel("MOVER.MOVER_NAME"));
		moverNameField = new JdbTextField();
		basicInfoPanel.add(moverNameField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0,
			0), 0, 0));
		moverNameField.setDataSet(masterDataSet);
		moverNameField.setColumnName("MOVER_NAME");
		moverNameField.setEditable(false);
		extraLabel = new JLabel();
		extraLabel.setText(DataModel.getDefault().getLabel("GMN.TTL_ALLOC_QTY"));
		basicInfoPanel.add(extraLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		extraField = new JdbTextField();
		extraField.setDataSet(masterDataSet);
		extraField.setEditable(false);
		extraField.setColumnName("TTL_ALLOC_QTY");
		basicInfoPanel.add(extraField, new GridBagConstraints(2, 5, 1, 1, 0.4, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
			0, 0));
		basicTtlActQtyLabel = new JLabel();
		basicTtlActQtyLabel.setText(DataModel.getDefault().getLabel("GMN.TTL_ACT_QTY"));
		basicInfoPanel.add(basicTtlActQtyLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
			0, 0));
		dueField = new JdbTextField();
		dueField.setDataSet(masterDataSet);
		dueField.setEditable(false);
		dueField.setColumnName("TTL_ACT_QTY");
		basicInfoPanel.add(dueField, new GridBagConstraints(5, 5, 1, 1, 0.4, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
			0));
		ownerLabel = new JLabel();
		ownerLabel.setText(DataModel.getDefault().getLabel("GMN.TTL_ALLOC_BOX"));
		basicInfoPanel.add(ownerLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ownerField = new JdbTextField();
		ownerField.setColumns(8);
		ownerField.setDataSet(masterDataSet);
		ownerField.setEditable(false);
		ownerField.setColumnName("TTL_ALLOC_BOX");
		basicInfoPanel.add(ownerField, new GridBagConstraints(2, 7, 1, 1, 0.6, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
			0, 0));
		contactLabel = new JLabel();
		contactLabel.setText(DataModel.getDefault().getLabel("GMN.TTL_ACT_BOX"));
		basicInfoPanel.add(contactLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		contactField = new JdbTextField();
		contactField.setColumns(8);
		contactField.setDataSet(masterDataSet);
		contactField.setEditable(false);
		contactField.setColumnName("TTL_ACT_BOX");
		basicInfoPanel.add(contactField, new GridBagConstraints(5, 7, 1, 1, 0.6, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
			0, 0));
		noteCaption = new JLabel();
		noteCaption.setText(DataModel.getDefault().getLabel("GMN.OP_TIME"));
		basicInfoPanel.add(noteCaption, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
			0));
		noteField = new JdbTextField();
		noteField.setEditable(false);
		noteField.setDataSet(masterDataSet);
		noteField.setColumns(12);
		noteField.setColumnName("OP_TIME");
		basicInfoPanel.add(noteField, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
			0));
		execTimeLabel = new JLabel();
		execTimeLabel.setText(DataModel.getDefault().getLabel("GMN.EXEC_TIME"));
		basicInfoPanel.add(execTimeLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		boxCodeField = new JdbTextField();
		boxCodeField.setEditable(false);
		boxCodeField.setColumns(8);
		boxCodeField.setDataSet(masterDataSet);
		boxCodeField.setColumnName("EXEC_TIME");
		basicInfoPanel.add(boxCodeField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
			0, 0));
		basicInfoFillerPanel = new JPanel();
		// This filler spans five columns with weighty 1.0 and pushes the basic-info fields to the
		// top.
		basicInfoPanel.add(basicInfoFillerPanel, new GridBagConstraints(1, 10, 5, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0,
			0), 0, 0));

		auditLabel = new JLabel();
		auditLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
		footerExtendedPanel.add(auditLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
			0));
		signLabel = new JdbLabel();
		signLabel.setText("0");
		signLabel.setDataSet(masterDataSet);
		signLabel.setColumnName("TTL_QTY_SUM");
		footerExtendedPanel.add(signLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
			0));
		bottomPanel = new JPanel();
		footerExtendedPanel.add(bottomPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
			0));

		controlInfoPanel = new JPanel();
		GridBagLayout gbl_controlInfoPanel = new GridBagLayout();
		gbl_controlInfoPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		gbl_controlInfoPanel.rowHeights = new int[] { 5, 0, 5 };
		controlInfoPanel.setLayout(gbl_controlInfoPanel);
		detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlInfoPanel, null);
		allocStkFormLabel = new JLabel();
		controlInfoPanel.add(allocStkFormLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
			0, 0));
		allocStkFormLabel.setText(DataModel.getDefault().getLabel("GMN.ALLOC_STK_FORM"));
		allocStkFormLabel.setForeground(SystemColor.activeCaption);
		allocStkFormCombo = new JdbComboBox();
		// An empty prototype lets the three stock-form combos take their width from the grid's
		// horizontal fill instead of their content.
		allocStkFormCombo.setPrototypeDisplayValue("");
		controlInfoPanel.add(allocStkFormCombo, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0,
			0, 0), 0, 0));
		allocStkFormCombo.setDataSet(masterDataSet);
		allocStkFormCombo.setColumnName("ALLOC_STK_FORM_DESC");
		actStkFormLabel = new JLabel();
		controlInfoPanel.add(actStkFormLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
			0));
		actStkFormLabel.setText(DataModel.getDefault().getLabel("GMN.ACT_STK_FORM"));
		actStkFormLabel.setForeground(SystemColor.activeCaption);
		actStkFormCombo = new JdbComboBox();
		actStkFormCombo.setPrototypeDisplayValue("");
		controlInfoPanel.add(actStkFormCombo, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0,
			0), 0, 0));
		actStkFormCombo.setDataSet(masterDataSet);
		actStkFormCombo.setColumnName("ACT_STK_FORM_DESC");
		destStkFormLabel = new JLabel();
		controlInfoPanel.add(destStkFormLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
			0, 0));
		destStkFormLabel.setText(DataModel.getDefault().getLabel("GMN.DEST_STK_FORM"));
		destStkFormLabel.setForeground(SystemColor.activeCaption);
		destStkFormCombo = new JdbComboBox();
		destStkFormCombo.setPrototypeDisplayValue("");
		controlInfoPanel.add(destStkFormCombo, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0,
			0, 0), 0, 0));
		destStkFormCombo.setDataSet(masterDataSet);
		destStkFormCombo.setColumnName("DEST_STK_FORM_DESC");
		controlFillerPanel = new JPanel();
		controlFillerPanel.setLayout(new BorderLayout());
		// The filler panel has weighty 1.0. It takes the spare height, so the combos stay at the
		// top of the tab.
		controlInfoPanel.add(controlFillerPanel, new GridBagConstraints(1, 2, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
			0), 0, 0));

		memoPanel = new JPanel();
		memoPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("GMN.REMARKS"), null, memoPanel, null);
		memoScrollPane = new JScrollPane();
		memoPanel.add(memoScrollPane);
		memoArea = new JdbTextArea();
		memoArea.setDataSet(masterDataSet);
		memoArea.setColumnName("REMARKS");
		memoScrollPane.setViewportView(memoArea);

		confirmMenuItem = new JMenuItem();
		confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		// setAction replaces the text with the action's own properties. A caption set before it
		// stays only if the action supplies none. The same applies to the redo, suspend, run and
		// reverse items.
		confirmMenuItem.setAction(confirmAction);
		extOpMenu.add(confirmMenuItem);
		confirmMenuItem2 = new JMenuItem();
		confirmMenuItem2.setText(DataModel.getDefault().getCaption("REDO"));
		confirmMenuItem2.setAction(redoAction);
		extOpMenu.add(confirmMenuItem2);
		extOpMenu.addSeparator();
		executeMenuItem = new JMenuItem();
		// executeMenuItem carries the SUSPEND caption and suspendAction.
		executeMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
		executeMenuItem.setAction(suspendAction);
		extOpMenu.add(executeMenuItem);
		resumeMenuItem2 = new JMenuItem();
		// Here the text is set after setAction, so this caption wins over the action's name. The
		// same holds for the abolish item.
		resumeMenuItem2.setAction(resumeAction);
		resumeMenuItem2.setText(DataModel.getDefault().getCaption("RESUME"));
		extOpMenu.add(resumeMenuItem2);
		extOpMenu.addSeparator();
		abolishMenuItem = new JMenuItem();
		abolishMenuItem.setAction(abolishAction);
		abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		extOpMenu.add(abolishMenuItem);
		extOpMenu.addSeparator();
		redoMenuItem = new JMenuItem();
		// redoMenuItem carries the RUN caption and executeAction. The REDO caption and redoAction
		// are on confirmMenuItem2 above.
		redoMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
		redoMenuItem.setAction(executeAction);
		extOpMenu.add(redoMenuItem);
		resumeMenuItem = new JMenuItem();
		// The reverse caption is the REVERSE_ACTION pattern filled with the RUN caption.
		resumeMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("RUN")));
		resumeMenuItem.setAction(reverseExecuteAction);
		extOpMenu.add(resumeMenuItem);

		GridBagLayout gbl_searchPanel = new GridBagLayout();
		gbl_searchPanel.rowHeights = new int[] { 0, 5 };
		gbl_searchPanel.columnWidths = new int[] { 5, 0, 0, 5 };
		searchPanel.setLayout(gbl_searchPanel);
		exportLabel = new JLabel();
		exportLabel.setText(DataModel.getDefault().getLabel("GMN.GMN_NUM"));
		searchPanel.add(exportLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		searchField = new JTextField();
		searchField.setColumns(10);
		// searchField has no data set and no listener here. Its text is only read elsewhere, if at
		// all.
		searchPanel.add(searchField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		searchFillerPanel = new JPanel();
		searchFillerPanel.setLayout(new BorderLayout());
		// The search filler has weightx 1.0, which keeps the label and field at the left.
		searchPanel.add(searchFillerPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
			0));
	}
}
