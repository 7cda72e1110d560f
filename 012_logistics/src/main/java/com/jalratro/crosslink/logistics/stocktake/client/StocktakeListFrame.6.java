package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dbswing.JdbButton;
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
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.econnect.DataModel;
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

public class StocktakeListFrame extends MasterDetailFrame {

	private JLabel stlNumLabel;

	private JdbTextField searchField;

	private JLabel docDateLabel;

	private JdbTextField docDateField;

	private JdbButton sttNumFindButton;

	private JdbTextField sttNumField;

	private JPanel sttNumPanel;

	private JLabel linkLabel;

	private JLabel warehNameLabel;

	private JdbTextField warehNameField;

	private JdbButton warehNumButton;

	private JdbTextField warehNumField;

	private JPanel warehNumPanel;

	private JLabel warehNumLabel;

	private JLabel locAdoptedLabel;

	private JdbTextField locAdoptedField;

	private JLabel stkFormLabel;

	private ProductInputPanel productInputPanel;

	private JPanel assistInputPanel;

	private LocationInputPanel locationInputPanel;

	private JCheckBox assistInputCheckBox;

	private JLabel summaryTtlQtyLabel;

	private JPanel summaryFillerPanel;

	private JPanel footerLeftPanel;

	private JdbLabel oprNumLabel;

	private JdbLabel oprNameLabel;

	private JLabel oprLabel;

	private JLabel opTimeLabel;

	private JdbTextField opTimeField;

	private JPanel basicInfoPanel;

	private JPanel basicInfoFillerPanel;

	private JLabel stkrNameLabel;

	private JdbTextField stkrNameField;

	private JdbButton stkrNumFindButton;

	private JdbTextField stkrNumField;

	private JPanel stkrNumPanel;

	private JLabel stkrNumLabel;

	private JLabel ttlQtyLabel;

	private JdbTextField ttlQtyField;

	private JLabel ttlBoxLabel;

	private JdbTextField ttlBoxField;

	private JdbLabel progressDescLabel;

	private JLabel hintLabel;

	private JdbLabel qtySumLabel;

	private JdbLabel boxSumLabel;

	private JLabel bxiTtlBoxLabel;

	private JLabel bxiTtlQtyLabel;

	private JdbLabel boxQtySumLabel;

	private JPanel footerFillerPanel;

	private JLabel footerTtlQtyLabel;

	private JdbLabel footerTtlQtySumLabel;

	private JLabel bxiRowCountLabel;

	private JLabel bxiRowCountCaptionLabel;

	private JPanel bxiSummaryEastPanel;

	private JPanel bxiSummaryWestPanel;

	private JPanel bxiSummaryPanel;

	private JPanel assortedPanel;

	private JdbTable bxiTable;

	private TableScrollPane bxiTableScrollPane;

	private JButton bxiClearButton;

	private JButton bxiDeleteButton;

	private JButton bxiNewButton;

	private JToolBar bxiToolBar;

	private JdbTable boxTable;

	private TableScrollPane boxTableScrollPane;

	private JLabel boxRowCountLabel2;

	private JLabel boxRowCountLabel;

	private JPanel boxSummaryEastPanel;

	private JPanel boxSummaryFillerPanel;

	private JPanel boxRightPanel;

	private JButton boxClearButton;

	private JButton boxNewButton;

	private JButton boxDeleteButton;

	private JToolBar boxToolBar;

	private JPanel boxPanel;

	private JLabel uidRowCountLabel;

	private JLabel uidRowCountLabel2;

	private JPanel uidSummaryWestPanel;

	private JPanel uidSummaryEastPanel;

	private JdbTable uidTable;

	private TableScrollPane uidTableScrollPane;

	private JToolBar uidToolBar;

	private JPanel postedPanel;

	private JdbTextArea remarksTextArea;

	private JScrollPane remarksScrollPane;

	private JPanel remarksTabPanel;

	// StorageDataSet

	private StorageDataSet booleanDataSet;

	// End of StorageDataSet

	private TdDataSet bxiDataSet;

	private class BxiAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// The panel follows the check box state, and the Bxi input is prepared only when the
			// panel becomes visible; hiding it prepares nothing.
			bxiAssisPanel.setVisible(bxiAssisCheckBox.isSelected());
			if (bxiAssisPanel.isVisible()) {
				prepareBxiAssisInput();
			}
		}
	}

	private class BoxAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// Unlike the Bxi toggle, this one only shows or hides the box input panel and prepares
			// nothing.
			boxAssisPanel.setVisible(boxAssisCheckBox.isSelected());
		}
	}

	private ProductBxiInputPanel bxiInputPanel;
	private JPanel bxiAssisPanel;
	private LocationInputPanel bxiLocationInputPanel;
	private JPanel bxiAssisNorthPanel;
	private JCheckBox bxiAssisCheckBox;
	private BoxInputPanel boxInputPanel;
	private JPanel boxAssisPanel;
	private LocationInputPanel boxLocationPanel;
	private JPanel boxAssisNorthPanel;
	private JCheckBox boxAssisCheckBox;

	private StorageDataSet editionCodeDataSet;

	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private PostAction postAction = new PostAction();

	private BxiNewAction bxiNewAction = new BxiNewAction();

	private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

	private BxiClearAction bxiClearAction = new BxiClearAction();

	private BoxClearAction boxClearAction = new BoxClearAction();

	private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();

	private BoxNewAction boxNewAction = new BoxNewAction();

	private JMenuItem redoMenuItem;

	private JMenuItem resumeMenuItem;

	private JMenuItem suspendMenuItem;

	private JMenuItem confirmMenuItem;

	private StorageDataSet progressCodeDataSet;

	private StorageDataSet formDataSet;

	private StorageDataSet satDataSet;

	private StorageDataSet bxiDataSet2;

	private StorageDataSet boxDataSet;

	private StorageDataSet specDataSet;

	private StorageDataSet colorDataSet;

	private JCheckBox spreadCheckBox;

	private PssInfoPanel pssInfoPanel;

	private JPanel detailInfoPanel;

	private JCheckBox detailAssisInfoCheckBox;

	private StorageDataSet uidDataSet;

	private TdDataSet detailTdDataSet;

	private JPanel bottomPanel;

	private DetailImportFromDcAction detailImportAction = new DetailImportFromDcAction();

	private JButton detailImportButton;
	
	private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
	
	private UIDClearAction uidClearAction = new UIDClearAction();

	private JButton uidClearButton;

	private JButton uidDeleteButton;
	
	private JMenuItem postAccountMenuItem;

	private void initDataSetsAndLayout() throws Exception {

		// StorageDataSet
		booleanDataSet = new StorageDataSet();
		progressCodeDataSet = new StorageDataSet();
		formDataSet = new StorageDataSet();
		editionCodeDataSet = new StorageDataSet();
		satDataSet = new StorageDataSet();
		
		// MasterDataSet

		Column column = new Column();
		column.setVisible(0);
		column.setModel("STL.UNIT_ID");

		Column column1 = new Column();
		column1.setVisible(0);
		column1.setModel("SYS_UNIT.UNIT_CODE");

		Column column2 = new Column();
		column2.setVisible(0);
		column2.setModel("SYS_UNIT.UNIT_NAME");

		Column column3 = new Column();
		column3.setModel("STL.STL_NUM");

		Column column4 = new Column();
		column4.setModel("STL.DOC_DATE");

		Column column5 = new Column();
		column5.setVisible(0);
		column5.setModel("STL.WAREH_ID");

		Column column6 = new Column();
		column6
				.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
		column6
				.addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
		column6.setModel("WAREH.WAREH_NUM");

		Column column7 = new Column();
		column7.setModel("WAREH.WAREH_NAME");

		Column column8 = new Column();
		column8
				.addColumnChangeListener(new MasterDataSetSttNumColumnChangeListener());
		column8
				.addColumnCustomEditListener(new MasterDataSetSttNumColumnCustomEditListener());
		column8.setModel("STL.STT_NUM");

		Column column9 = new Column();
		column9.setVisible(0);
		column9.setModel("STL.LOC_ADOPTED");

		Column column10 = new Column();

		// The pick list maps LOC_ADOPTED onto a CODE row of booleanDataSet and shows its
		// DESCRIPTION; if booleanDataSet has no rows, the description stays empty.
		column10.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "LOC_ADOPTED" }, "DESCRIPTION", true));
		// This is the visible description of the hidden LOC_ADOPTED code; locAdoptedField is bound
		// to this column, not to the code.
		column10.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");

		Column column11 = new Column();
		column11
				.addColumnChangeListener(new MasterDataSetStkFormColumnChangeListener());
		column11.setVisible(0);
		column11.setModel("STL.STK_FORM");

		Column column12 = new Column();
		// The description shown for the hidden STK_FORM code comes from formDataSet through CODE,
		// in the same way as LOC_ADOPTED.
		column12.setPickList(new PickListDescriptor(formDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "STK_FORM" }, "DESCRIPTION", true));
		column12.setModel("SYS_CODE_DESC.STK_FORM_DESC");

		Column column13 = new Column();
		column13.setModel("STL.TTL_QTY");

		Column column14 = new Column();
		column14.setModel("STL.TTL_BOX");

		Column column15 = new Column();
		column15.setVisible(0);
		column15.setModel("STL.STKR_ID");

		Column column16 = new Column();
		column16
				.addColumnChangeListener(new MasterDataSetStkrNumColumnChangeListener());
		column16
				.addColumnCustomEditListener(new MasterDataSetStkrNumColumnCustomEditListener());
		column16.setModel("STKR.STKR_NUM");

		Column column17 = new Column();
		column17.setModel("STKR.STKR_NAME");

		Column column18 = new Column();
		column18.setVisible(0);
		column18.setModel("STL.OPR_ID");

		Column column19 = new Column();
		column19.setModel("OPR.OPR_NUM");

		Column column20 = new Column();
		column20.setModel("OPR.OPR_NAME");

		Column column21 = new Column();
		column21.setModel("STL.OP_TIME");

		Column column22 = new Column();
		column22.setVisible(0);
		column22.setModel("STL.PROGRESS");

		Column column23 = new Column();
		// The progress code maps to its text through progressCodeDataSet; the footer's
		// progressDescLabel shows PROGRESS_DESC.
		column23.setPickList(new PickListDescriptor(progressCodeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PROGRESS" }, "DESCRIPTION", true));
		column23.setModel("SYS_CODE_DESC.PROGRESS_DESC");

		Column column24 = new Column();
		column24.setVisible(0);
		column24.setModel("STL.SUSPENDED");

		Column column25 = new Column();
		// SUSPENDED reuses booleanDataSet, the same code table as LOC_ADOPTED, so both read their
		// descriptions from one set of CODE rows.
		column25.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SUSPENDED" }, "DESCRIPTION", true));
		column25.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

		Column column26 = new Column();
		column26.setModel("STL.REMARKS");

		Column column27 = new Column();
		column27.setModel("ARQ.TTL_QTY");
		// The column name has to differ from the model's TTL_QTY, because the aggregate reads
		// TTL_QTY as its source; with both named TTL_QTY it would aggregate over itself.
		column27.setColumnName("TTL_QTY_SUM");
		column27.setAgg(new AggDescriptor(null, "TTL_QTY",
				new SumAggOperator()));
		// Calc type 2 marks this as an aggregate column; it sums TTL_QTY over all master rows, and
		// the footer label binds to it as TTL_QTY_SUM.
		column27.setCalcType(2);

		// The edit listener goes on before setColumns and open, so it is already attached when the
		// data set starts taking edits.
		masterDataSet.addEditListener(new MasterDataSetEditListener());
		// The array order, not the order of construction, sets the column order in the master data
		// set, so STT_NUM, TTL_QTY and TTL_BOX come before the warehouse columns even though they
		// are built later.
		masterDataSet.setColumns(new Column[] { column, column1, column2,
				column3, column4, column8, column13, column14, column5, column6,
				column7, column9, column10, column11, column12, column18,
				column19, column20, column21, column15, column16, column17,
				column22, column23, column24, column25, column26, column27 });
		// The data set has to be open before the text fields and labels below bind to its columns
		// by name.
		masterDataSet.open();

		// End of MasterDataSet

		// DetailDataSet

		colorDataSet = new StorageDataSet();

		specDataSet = new StorageDataSet();

		Column column28 = new Column();
		column28.setVisible(0);
		column28.setModel("STL_DTL.PROD_ID");

		Column column29 = new Column();
		column29.setCustomEditable(true);
		column29
				.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
		column29
				.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
		column29.setModel("PRODUCT.PROD_CODE");

		Column column30 = new Column();
		column30.setVisible(0);
		column30.setModel("PROD_CLS.PROD_CLS_ID");

		Column column31 = new Column();
		column31.setCustomEditable(true);
		column31
				.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
		column31
				.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
		column31.setVisible(0);
		column31.setModel("PROD_CLS.PROD_CLS_CODE");

		Column column32 = new Column();
		column32.setEditable(false);
		column32.setModel("PROD_CLS.PROD_NAME");

		Column column33 = new Column();
		column33.setVisible(0);
		column33.setModel("PROD_CLS.SPEC_GRP_ID");

		Column column34 = new Column();
		column34.setVisible(0);
		column34.setModel("PROD_CLS.QTY_DIGIT");

		Column column35 = new Column();
		column35
				.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
		column35.setVisible(0);
		column35.setModel("COLOR.COLOR_ID");

		Column column36 = new Column();

		column36
				.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
		column36.setCustomEditable(true);
		// The code and name columns share colorDataSet and the key COLOR_ID, so a change to
		// COLOR_ID updates both displays together; nothing shows until colorDataSet has rows.
		column36.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		column36.setVisible(0);
		column36.setModel("COLOR.COLOR_CODE");

		Column column37 = new Column();
		column37.setEditable(false);
		column37.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		column37.setModel("COLOR.COLOR_NAME");

		Column column38 = new Column();
		column38.setVisible(0);
		column38.setModel("SPEC.SPEC_ID");

		Column column39 = new Column();

		// Code, number and name all look up through SPEC_ID in specDataSet, so a single SPEC_ID
		// value drives all three.
		column39.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		column39.setVisible(0);
		column39.setModel("SPEC.SPEC_CODE");

		Column column40 = new Column();

		column40.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		column40.setVisible(0);
		column40.setModel("SPEC.SPEC_NUM");

		Column column41 = new Column();
		column41.setEditable(false);

		column41.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		column41.setModel("SPEC.SPEC_NAME");

		Column column42 = new Column();
		column42.setModel("PRODUCT.EDITION");
		column42.setCustomEditable(true);
		column42
				.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
		column42.setVisible(0);

		Column column43 = new Column();
		column43.setModel("SYS_CODE_DESC.EDITION_DESC");
		column43.setEditable(false);

		// The edition text comes from editionCodeDataSet through the hidden EDITION code; this
		// column is read only.
		column43.setPickList(new PickListDescriptor(editionCodeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));
		Column column44 = new Column();
		column44.setVisible(0);
		column44.setModel("STL_DTL.LOC_ID");

		Column column45 = new Column();
		column45
				.addColumnChangeListener(new DetailDataSetLocNumColumnChangeListener());
		column45
				.addColumnCustomEditListener(new DetailDataSetLocNumColumnCustomEditListener());

		column45.setCustomEditable(true);
		column45.setModel("WAREH_LOC.LOC_NUM");

		Column column46 = new Column();
		column46.setVisible(0);
		column46.setModel("STL_DTL.LINE_NUM");

		Column column47 = new Column();
		column47.setVisible(0);
		column47.setModel("STL_DTL.ROW_NUM");

		Column column48 = new Column();
		column48.setEditable(false);
		column48.setModel("PROD_CLS.LST_PRICE");

		Column column49 = new Column();

		column49
				.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());

		column49.setEditable(true);
		column49.setModel("STL_DTL.QTY");

		Column column50 = new Column();
		column50.setModel("STL_DTL.REMARKS");

		Column column51 = new Column();
		// MAX_LINE_NUM holds the highest LINE_NUM over all detail rows; a new line can be numbered
		// from it. For example, with lines 1, 2 and 5 it is 5. With no rows it has no value.
		column51.setVisible(0);
		column51.setAgg(new AggDescriptor(null, "LINE_NUM",
				new MaxAggOperator()));
		column51.setCalcType(2);
		column51.setScale(0);
		column51.setPrecision(6);
		// The data type, precision 6 and scale 0 make the aggregate a whole number of up to six
		// digits; 999999 is the largest value it can hold.
		column51.setDataType(10);
		column51.setColumnName("MAX_LINE_NUM");

		Column column52 = new Column();
		// MAX_ROW_NUM does the same for ROW_NUM, giving the highest row number among the detail
		// lines.
		column52.setVisible(0);
		column52.setAgg(new AggDescriptor(null, "ROW_NUM",
				new MaxAggOperator()));
		column52.setCalcType(2);
		column52.setScale(0);
		column52.setPrecision(6);
		column52.setDataType(10);
		column52.setColumnName("MAX_ROW_NUM");

		// QTY_SUM totals the QTY of every detail row; qtySumLabel in the detail summary is bound
		// to it by name.
		Column column53 = new Column();
		column53.setModel("STL_DTL.QTY");
		column53.setColumnName("QTY_SUM");
		column53.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
		column53.setCalcType(2);

		detailDataSet.setColumns(new Column[] { column28, column29, column30,
				column31, column32, column33, column34, column35, column36,
				column37, column38, column39, column40, column41, column42,
				column43, column44, column45, column46, column47, column48,
				column49, column50, column51, column52, column53 });
		detailDataSet.open();
		// The navigation listener is added only after open, so the open call itself does not raise
		// a navigation event to it.
		detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
		// End of DetailDataSet

		// BxiDataSet

		bxiDataSet2 = new StorageDataSet();

		Column column54 = new Column();
		column54.setVisible(0);
		column54.setModel("PRODUCT.PROD_ID");

		Column column55 = new Column();

		column55
				.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());

		column55.setCustomEditable(true);

		column55.setModel("PRODUCT.PROD_CODE");

		Column column56 = new Column();
		column56.setVisible(0);
		column56.setModel("STL_BXI.PROD_CLS_ID");

		Column column57 = new Column();
		column57.setCustomEditable(true);
		column57
				.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
		column57
				.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
		column57.setModel("PROD_CLS.PROD_CLS_CODE");

		Column column58 = new Column();
		column58.setEditable(false);
		column58.setModel("PROD_CLS.PROD_NAME");

		Column column59 = new Column();
		column59.setVisible(0);
		column59.setModel("PROD_CLS.SPEC_GRP_ID");

		Column column60 = new Column();
		column60.setVisible(0);
		column60.setModel("PROD_CLS.QTY_DIGIT");

		Column column61 = new Column();
		column61
				.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
		column61.setVisible(0);
		column61.setModel("COLOR.COLOR_ID");

		Column column62 = new Column();
		column62
				.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
		column62.setCustomEditable(true);
		column62.setVisible(0);

		column62.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		column62.setModel("COLOR.COLOR_CODE");

		Column column63 = new Column();

		column63.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		column63.setModel("COLOR.COLOR_NAME");
		column63.setEditable(false);

		Column column64 = new Column();
		column64.setModel("PRODUCT.EDITION");
		column64.setCustomEditable(true);
		column64
				.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
		column64.setVisible(0);

		Column column65 = new Column();
		column65.setModel("SYS_CODE_DESC.EDITION_DESC");
		column65.setEditable(false);

		column65.setPickList(new PickListDescriptor(editionCodeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));

		Column column66 = new Column();
		column66.setVisible(0);
		column66.setModel("STL_BXI.EGN_STR");

		Column column67 = new Column();
		column67.setVisible(0);
		column67.setModel("STL_BXI.LOC_ID");

		Column column68 = new Column();

		column68
				.addColumnChangeListener(new BxiDataSetLocNumColumnChangeListener());
		column68
				.addColumnCustomEditListener(new BxiDataSetLocNumColumnCustomEditListener());
		column68.setCustomEditable(true);
		column68.setVisible(0);
		column68.setModel("WAREH_LOC.LOC_NUM");

		Column column69 = new Column();
		column69.setVisible(0);
		column69.setModel("STL_BXI.LINE_NUM");

		Column column70 = new Column();
		column70.setVisible(0);
		// This column reuses the STL_DTL.ROW_NUM model, not an STL_BXI one, so it takes its
		// caption and type from the detail row number.
		column70.setModel("STL_DTL.ROW_NUM");

		Column column71 = new Column();
		column71.setVisible(0);
		column71.setModel("STL_BXI.SAT_ID");

		Column column72 = new Column();
		column72.setModel("SAT.SAT_NUM");

		Column column73 = new Column();
		column73.setModel("SAT.SAT_NAME");

		column73.setPickList(new PickListDescriptor(satDataSet,
				new String[] { "SAT_ID" }, new String[] { "SAT_NAME" },
				new String[] { "SAT_ID" }, "SAT_NAME", true));
		column73.setEditable(false);
		column73.setVisible(0);
		
		Column column74 = new Column();
		column74.setModel("SPEC.SPEC_ID");
		// Several columns here share the SPEC.SPEC_ID model, so this one is renamed BLK_SPEC_ID to
		// keep its column name unique; the renames on the next columns do the same.
		column74.setColumnName("BLK_SPEC_ID");
		column74.setVisible(0);
		
		Column column75 = new Column();
		column75.setModel("SPEC.SPEC_NUM");
		column75.setColumnName("BLK_SPEC_NUM");
		column75.setCustomEditable(true);
		column75.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
		column75.setVisible(0);
		
		Column column76 = new Column();
		column76.setModel("SPEC.SPEC_NAME");
		column76.setColumnName("BLK_SPEC_NAME");
		column76.setEditable(false);
		
		// The name look-up is keyed on BLK_SPEC_ID, not SPEC_ID, so it follows the BLK_ spec and
		// not the spec in column79.
		column76.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "BLK_SPEC_ID" }, "SPEC_NAME", true));
		column76.setVisible(0);

		Column column77 = new Column();
		column77.setEditable(false);
		column77.setModel("BXI_UNIT.BXI_UNIT_CODE");

		Column column78 = new Column();
		column78.setEditable(false);
		column78.setModel("BXI_UNIT.BXI_UNIT_NAME");

		Column column79 = new Column();
		column79.setVisible(0);
		column79.setModel("SPEC.SPEC_ID");
		
		Column column80 = new Column();

		column80.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		column80.setVisible(0);
		column80.setModel("SPEC.SPEC_NUM");

		Column column81 = new Column();
		column81.setVisible(0);
		column81.setModel("STL_BXI.UNIT_QTY");

		Column column82 = new Column();
		column82.setEditable(false);
		column82.setModel("PROD_CLS.LST_PRICE");

		Column column83 = new Column();

		column83.setModel("STL_BXI.BOX");

		Column column84 = new Column();
		// BOX_QTY takes the detail QTY model but is renamed and read only; calc type 1 makes it a
		// calculated field, which the data set's listeners have to fill.
		column84.setModel("STL_DTL.QTY");
		column84.setColumnName("BOX_QTY");
		column84.setEditable(false);

		column84.setCalcType(1);

		Column column85 = new Column();
		column85
				.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
		column85.setModel("EGN_TBL_DTL.QTY");

		Column column86 = new Column();
		column86.setModel("STL_BXI.REMARKS");

		Column column87 = new Column();
		column87.setVisible(0);
		column87.setAgg(new AggDescriptor(null, "LINE_NUM",
				new MaxAggOperator()));
		column87.setCalcType(2);

		column87.setScale(0);

		column87.setPrecision(6);

		column87.setDataType(10);

		column87.setColumnName("MAX_LINE_NUM");

		Column column88 = new Column();
		column88.setVisible(0);
		column88.setModel("STL_BXI.BOX");

		column88.setColumnName("BOX_SUM");

		// BOX_SUM is the total of the BOX counts across the box item rows.
		column88.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));

		column88.setCalcType(2);

		Column column89 = new Column();
		column89.setVisible(0);
		column89.setModel("STL_DTL.QTY");

		column89.setColumnName("BOX_QTY_SUM");

		// BOX_QTY_SUM adds up the calculated BOX_QTY column, so it holds whatever the calculation
		// put in each row. For example, rows of 12 and 24 give 36.
		column89.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));

		column89.setCalcType(2);

		// The column order here is not the order of construction; LST_PRICE (column82) sits right
		// after EDITION_DESC, and EGN_STR (column66) comes after ROW_NUM.
		bxiDataSet2
				.setColumns(new Column[] { column54, column55, column56,
						column57, column58, column59, column60, column61,
						column62, column63, column64, column65, column82,
						column67, column68, column69, column70, column66,
						column71, column72, column73, column81, column74, column75,
						column76, column79, column80, column77, column78,
						column85, column83, column84, column86, column87,
						column88, column89 });
		bxiDataSet2.open();

		// End of BxiDataSet
		
		// BoxDataSet

		boxDataSet = new StorageDataSet();
		// This edit listener is attached to boxDataSet before setColumns and open, so it receives
		// every edit made to the box rows.
		boxDataSet
				.addEditListener(new BoxDataSetEditListener());

		Column column90 = new Column();
		column90.setModel("STL_BOX.BOX_CODE");
		column90.addColumnChangeListener(new BoxDataSetBoxCodeColumnChangeListener());
		Column column91 = new Column();
		column91.setVisible(0);
		column91.setModel("STL_BOX.LOC_ID");
		Column column92 = new Column();
		column92
				.addColumnChangeListener(new BoxDataSetLocNumColumnChangeListener());
		column92
				.addColumnCustomEditListener(new BoxDataSetLocNumColumnCustomEditListener());
		column92.setCustomEditable(true);
		column92.setModel("WAREH_LOC.LOC_NUM");
		Column column93 = new Column();
		column93.setVisible(0);
		column93.setModel("BOX.BXI_ENABLED");
		Column column94 = new Column();
		column94.setVisible(0);
		column94.setModel("BOX.PROD_CLS_ID");

		Column column95 = new Column();
		column95.setModel("BOX.COLOR_ID");
		column95.setVisible(0);

		Column column96 = new Column();
		column96.setVisible(0);
		column96.setModel("BOX.EGN_STR");
		Column column97 = new Column();
		column97.setVisible(0);
		column97.setModel("BOX.SAT_ID");
		
		Column column98 = new Column();
		column98.setVisible(0);
		column98.setModel("STL_BOX.LINE_NUM");

		Column column99 = new Column();
		column99.setVisible(0);
		column99.setAgg(new AggDescriptor(null, "LINE_NUM",
				new MaxAggOperator()));
		column99.setCalcType(2);
		column99.setScale(0);
		column99.setPrecision(6);
		column99.setDataType(10);
		column99.setColumnName("MAX_LINE_NUM");

		boxDataSet.setColumns(new Column[] { column90, column92, column91,
				column98, column93, column94, column95, column96, column97, column99});
		boxDataSet.open();
		
		// End of BoxDataSet
		
		// UidDataSet

		uidDataSet = new StorageDataSet();
		uidDataSet.addEditListener(new UidDataSetEditListener());
		// Inserting and updating are turned off, so rows are added to this data set only through
		// code; the user can remove them but cannot type them in.
		uidDataSet.setEnableInsert(false);
		uidDataSet.setEnableUpdate(false);

		Column column100 = new Column();
		column100.setModel("STL_UID.PROD_UID");

		Column column101 = new Column();
		column101.setModel("STL_UID.PROD_ID");
		column101.setVisible(0);

		Column column102 = new Column();
		column102.setModel("RLB_UID.LINE_NUM");
		column102.setVisible(0);
		
		uidDataSet.setColumns(new Column[] { column100, column101, column102 });
		uidDataSet.open();
		
		// End of UidDataSet
		
		setTitle(DataModel.getDefault().getCaption("STL"));

		formFooterPanel.setLayout(new BorderLayout());

		GridBagLayout gridbaglayout = new GridBagLayout();
		// GridBag tracks of 5 act as gaps, so content goes into the odd rows and columns, for
		// example the summary label at (1,1).
		gridbaglayout.rowHeights = new int[] { 5, 5, 5 };
		gridbaglayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
		detailSummaryExtendedPanel.setLayout(gridbaglayout);
		formPane.setResizeWeight(0.0);

		GridBagLayout gridbaglayout1 = new GridBagLayout();
		// The 5-wide columns 0, 3 and 6 are spacers, which leaves columns 1-2 and 4-5 for label
		// and field pairs; the document row is 0, and row 2 holds the warehouse.
		gridbaglayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		gridbaglayout1.rowHeights = new int[] { 0, 5, 0, 5 };
		masterPanel.setLayout(gridbaglayout1);

		// The list is sized by row height, 12 rows wide and 10 rows tall, so it grows or shrinks
		// with the font; a row height of 20 gives 240 by 200.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 12, listTable.getRowHeight() * 10));

		GridBagLayout gridbaglayout2 = new GridBagLayout();
		gridbaglayout2.columnWidths = new int[] { 5, 0, 0, 5 };
		footerExtendedPanel.setLayout(gridbaglayout2);

		// The detail table is 32 rows wide by 13 tall; a row height of 20 gives 640 by 260. The
		// Bxi, box and UID tables below use the same size.
		detailTablePane.setPreferredSize(new Dimension(detailTable
				.getRowHeight() * 32, detailTable.getRowHeight() * 13));

		stlNumLabel = new JLabel();
		stlNumLabel.setText(DataModel.getDefault().getLabel("STL.STL_NUM"));
		masterPanel.add(stlNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));

		searchField = new JdbTextField();
		// The document number field shows the value but cannot be edited; it lives in the master
		// panel grid at column 2, row 0.
		searchField.setDataSet(masterDataSet);
		searchField.setEditable(false);
		searchField.setColumnName("STL_NUM");
		searchField.setColumns(8);
		masterPanel.add(searchField, new GridBagConstraints(2, 0, 1, 1, 0.3,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		docDateLabel = new JLabel();
		docDateLabel.setText(DataModel.getDefault().getLabel("STL.DOC_DATE"));
		masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));

		docDateField = new JdbTextField();
		docDateField.setColumns(8);
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		docDateField.setEditable(false);
		masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 0.3,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		linkLabel = new JLabel();
		linkLabel.setText(DataModel.getDefault().getLabel("STL.STT_NUM"));
		// The link label, unlike the other labels, fills horizontally; it sits at column 7, past
		// the last defined column width, where GridBag adds columns as needed.
		masterPanel.add(linkLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(
						0, 0, 0, 0), 0, 0));

		sttNumPanel = new JPanel();
		sttNumPanel.setLayout(new BorderLayout());
		masterPanel.add(sttNumPanel, new GridBagConstraints(8, 0, 1, 1, 0.3,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		sttNumField = new JdbTextField();
		sttNumField.setColumns(8);
		sttNumField.setDataSet(masterDataSet);
		sttNumField.setColumnName("STT_NUM");
		sttNumField.addMouseListener(new SttNumMouseListener());
		sttNumPanel.add(sttNumField);

		sttNumFindButton = new JdbButton();
		sttNumFindButton.setDataSet(masterDataSet);
		sttNumFindButton.setColumnName("STT_NUM");
		sttNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		sttNumFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/"
						+ "buttons/find.png")));
		sttNumPanel.add(sttNumFindButton, BorderLayout.EAST);

		warehNumLabel = new JLabel();
		// The warehouse and stocktake form labels are drawn in the active caption colour, unlike
		// the plain labels.
		warehNumLabel.setForeground(SystemColor.activeCaption);
		warehNumLabel.setText(DataModel.getDefault().getLabel(
				"WAREH.WAREH_NUM"));
		masterPanel.add(warehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));

		warehNumPanel = new JPanel();
		warehNumPanel.setLayout(new BorderLayout());
		masterPanel.add(warehNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		warehNumField = new JdbTextField();
		warehNumField.setDataSet(masterDataSet);
		warehNumField.setColumnName("WAREH_NUM");
		warehNumPanel.add(warehNumField);

		warehNumButton = new JdbButton();
		warehNumButton.setDataSet(masterDataSet);
		warehNumButton.setColumnName("WAREH_NUM");
		warehNumButton.setMargin(new Insets(0, 0, 0, 0));
		warehNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/"
						+ "buttons/find.png")));
		warehNumPanel.add(warehNumButton, BorderLayout.EAST);

		warehNameLabel = new JLabel();
		warehNameLabel
				.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
		masterPanel.add(warehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));

		warehNameField = new JdbTextField();
		warehNameField.setDataSet(masterDataSet);
		warehNameField.setColumnName("WAREH_NAME");
		warehNameField.setEditable(false);
		masterPanel.add(warehNameField, new GridBagConstraints(5, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		stkFormLabel = new JLabel();
		stkFormLabel.setText(DataModel.getDefault().getLabel("STL.STK_FORM"));
		stkFormLabel.setForeground(SystemColor.activeCaption);
		masterPanel.add(stkFormLabel, new GridBagConstraints(7, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));


		detailToolBar.addSeparator();
		
		
		detailImportButton = new JButton();
		detailImportButton.setAction(detailImportAction);
		// Clearing the text after setAction leaves only the action's icon on the toolbar button;
		// the same pattern is used for every toolbar button here.
		detailImportButton.setText("");
		detailToolBar.add(detailImportButton);
		
		detailToolBar.addSeparator();

		detailAssisInfoCheckBox = new JCheckBox();
		detailAssisInfoCheckBox.setText(DataModel.getDefault().getCaption(
				"ASSISTANCE_INFO"));
		detailAssisInfoCheckBox
				.addItemListener(new DetailAssisInfoCheckItemListener());
		detailToolBar.add(detailAssisInfoCheckBox);

		assistInputCheckBox = new JCheckBox();
		assistInputCheckBox.setText(DataModel.getDefault().getCaption(
				"ASSISTANCE_INPUT"));
		assistInputCheckBox
				.addItemListener(new DetailAssisInputCheckItemListener());
		detailToolBar.add(assistInputCheckBox);

		spreadCheckBox = new JCheckBox();
		// The spread check box uses an action listener, not an item listener, so it responds only
		// to clicks by the user and not to setSelected called from code.
		spreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
		spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		detailToolBar.add(spreadCheckBox);

		detailInfoPanel = new JPanel();
		detailInfoPanel.setLayout(new BorderLayout());
		detailFooterPanel.add(detailInfoPanel, BorderLayout.NORTH);

		pssInfoPanel = new PssInfoPanel();
		detailInfoPanel.add(pssInfoPanel, BorderLayout.NORTH);

		// The info panel starts hidden; the assistance info check box listener decides when it
		// shows.
		pssInfoPanel.setVisible(false);

		assistInputPanel = new JPanel();
		// The assistance input area starts hidden and is shown by the assistance input check box.
		assistInputPanel.setVisible(false);
		assistInputPanel.setLayout(new BorderLayout());
		detailInfoPanel.add(assistInputPanel, BorderLayout.SOUTH);

		locationInputPanel = new LocationInputPanel();
		// The location input starts hidden inside the assistance panel; the product input beside
		// it is visible by default.
		locationInputPanel.setVisible(false);
		assistInputPanel.add(locationInputPanel, BorderLayout.LINE_START);

		productInputPanel = new ProductInputPanel();
		assistInputPanel.add(productInputPanel, BorderLayout.CENTER);

		summaryTtlQtyLabel = new JLabel();
		detailSummaryExtendedPanel.add(summaryTtlQtyLabel,
				new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(
								0, 0, 0, 0), 0, 0));
		summaryTtlQtyLabel.setText(DataModel.getDefault().getLabel("STL.TTL_QTY"));

		qtySumLabel = new JdbLabel();
		qtySumLabel.setDataSet(detailDataSet);
		qtySumLabel.setColumnName("QTY_SUM");
		detailSummaryExtendedPanel.add(qtySumLabel, new GridBagConstraints(2,
				1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		summaryFillerPanel = new JPanel();
		// The filler has a horizontal weight of 1.0, so it takes up spare width and keeps the
		// summary labels against the left.
		detailSummaryExtendedPanel.add(summaryFillerPanel,
				new GridBagConstraints(7, 1, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(
								0, 0, 0, 0), 0, 0));

		footerLeftPanel = new JPanel();
		formFooterPanel.add(footerLeftPanel, BorderLayout.WEST);

		progressDescLabel = new JdbLabel();
		footerLeftPanel.add(progressDescLabel);

		progressDescLabel.setDataSet(masterDataSet);
		progressDescLabel.setColumnName("PROGRESS_DESC");

		hintLabel = new JLabel();
		hintLabel.setForeground(SystemColor.RED);
		footerLeftPanel.add(hintLabel);
		// The red hint always reads the SUSPEND caption; whether it is visible is left to other
		// code.
		hintLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

		bottomPanel = new JPanel();

		GridBagLayout gridbaglayout3 = new GridBagLayout();

		gridbaglayout3.rowHeights = new int[] { 5, 5, 5 };
		gridbaglayout3.columnWidths = new int[] { 5, 5, 5, 5, 5, 5 };
		bottomPanel.setLayout(gridbaglayout3);
		formFooterPanel.add(bottomPanel, BorderLayout.EAST);

		oprLabel = new JLabel();
		bottomPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

		oprNumLabel = new JdbLabel();
		oprNumLabel.setDataSet(masterDataSet);
		oprNumLabel.setColumnName("OPR_NUM");
		bottomPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));

		oprNameLabel = new JdbLabel();
		bottomPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");

		assortedPanel = new JPanel();
		assortedPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("ASSORTED"), null,
				assortedPanel, null);

		bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
				.getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption(
				"BXI")));
		assortedPanel.add(bxiToolBar, BorderLayout.NORTH);

		bxiNewButton = new JButton();
		bxiNewButton.setAction(bxiNewAction);
		bxiNewButton.setText("");
		bxiToolBar.add(bxiNewButton);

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
		bxiAssisCheckBox.setText(DataModel.getDefault().getCaption(
				"ASSISTANCE_INPUT"));
		bxiToolBar.add(bxiAssisCheckBox);

		bxiTableScrollPane = new TableScrollPane();
		assortedPanel.add(bxiTableScrollPane);

		bxiTable = new JdbTable();
		bxiTable.setName("bxiTable");

		// TdDataSet
		detailTdDataSet = new TdDataSet();
		// These listeners go onto detailTdDataSet before any data set is attached to it, so they
		// are in place for the first rows it loads.
		detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
		detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
		
		bxiDataSet = new TdDataSet();
		bxiDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
		bxiDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
		bxiDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
		bxiDataSet.addStoreListener(new BxiTdDataSetStoreListener());
		// BxiDataSet
		bxiDataSet.setDataSet(bxiDataSet2);

		// The Bxi table binds to the TdDataSet wrapper and not to bxiDataSet2 directly, so the
		// load row, store and key checks attached above run for every row the table shows.
		bxiTableScrollPane.setViewportView(bxiTable);
		bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable
				.getRowHeight() * 32, bxiTable.getRowHeight() * 13));

		bxiTable.setDataSet(bxiDataSet);

		bxiSummaryPanel = new JPanel();
		bxiSummaryPanel.setLayout(new BorderLayout());
		assortedPanel.add(bxiSummaryPanel, BorderLayout.SOUTH);
		
		bxiAssisNorthPanel = new JPanel();
		bxiAssisNorthPanel.setLayout(new BorderLayout());
		bxiSummaryPanel
				.add(bxiAssisNorthPanel, BorderLayout.NORTH);

		bxiAssisPanel = new JPanel();
		// The Bxi assistance panel starts hidden, which matches its check box starting unselected.
		bxiAssisPanel.setVisible(false);
		bxiAssisPanel.setLayout(new BorderLayout());
		bxiAssisNorthPanel.add(bxiAssisPanel, BorderLayout.SOUTH);

		bxiLocationInputPanel = new LocationInputPanel();
		bxiAssisPanel.add(bxiLocationInputPanel, BorderLayout.LINE_START);

		bxiInputPanel = new ProductBxiInputPanel();
		bxiAssisPanel.add(bxiInputPanel, BorderLayout.CENTER);

		bxiSummaryWestPanel = new JPanel();
		GridBagLayout gridbaglayout4 = new GridBagLayout();
		gridbaglayout4.rowHeights = new int[] { 5, 5, 5 };
		gridbaglayout4.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		bxiSummaryWestPanel.setLayout(gridbaglayout4);
		bxiSummaryPanel.add(bxiSummaryWestPanel, BorderLayout.WEST);

		bxiTtlBoxLabel = new JLabel();
		bxiSummaryWestPanel
				.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
						0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("STL.TTL_BOX"));

		boxSumLabel = new JdbLabel();
		// Only the data set is bound to this label; with no column name set it keeps the text "0"
		// until code changes it.
		boxSumLabel.setDataSet(bxiDataSet);
		bxiSummaryWestPanel
				.add(boxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		boxSumLabel.setText("0");

		bxiTtlQtyLabel = new JLabel();
		bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("STL.TTL_QTY"));
		bxiSummaryWestPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		boxQtySumLabel = new JdbLabel();
		// This label is bound the same way: no column name, so it keeps "0" until code sets it.
		boxQtySumLabel.setDataSet(bxiDataSet);
		bxiSummaryWestPanel.add(boxQtySumLabel, new GridBagConstraints(5, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		boxQtySumLabel.setText("0");

		bxiSummaryEastPanel = new JPanel();
		GridBagLayout gridbaglayout5 = new GridBagLayout();
		gridbaglayout5.rowHeights = new int[] { 5, 5, 5 };
		gridbaglayout5.columnWidths = new int[] { 5, 5, 5, 5 };
		bxiSummaryEastPanel.setLayout(gridbaglayout5);
		bxiSummaryPanel.add(bxiSummaryEastPanel, BorderLayout.EAST);

		bxiRowCountCaptionLabel = new JLabel();
		bxiRowCountCaptionLabel.setText(DataModel.getDefault().getLabel(
				"ROW_COUNT"));
		bxiSummaryEastPanel.add(bxiRowCountCaptionLabel, new GridBagConstraints(
				1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		bxiRowCountLabel = new JLabel();
		// The row count starts at "0" and is not bound to any data set, so it changes only when
		// code updates it.
		bxiRowCountLabel.setText("0");
		bxiSummaryEastPanel
				.add(bxiRowCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0,
						0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		boxPanel = new JPanel();
		boxPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("BOXED"), null,
				boxPanel, null);

		boxToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
				.getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption(
				"BOX")));
		boxPanel.add(boxToolBar, BorderLayout.PAGE_START);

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
		boxAssisCheckBox.setText(DataModel.getDefault().getCaption(
				"ASSISTANCE_INPUT"));
		boxToolBar.add(boxAssisCheckBox);
		
		boxRightPanel = new JPanel();
		boxRightPanel.setLayout(new BorderLayout());
		boxPanel.add(boxRightPanel, BorderLayout.PAGE_END);
		
		boxAssisNorthPanel = new JPanel();
		boxAssisNorthPanel.setLayout(new BorderLayout());
		boxRightPanel
				.add(boxAssisNorthPanel, BorderLayout.NORTH);

		boxAssisPanel = new JPanel();
		// The box assistance panel starts hidden, which matches its unselected check box.
		boxAssisPanel.setVisible(false);
		boxAssisPanel.setLayout(new BorderLayout());
		boxAssisNorthPanel.add(boxAssisPanel, BorderLayout.SOUTH);

		boxLocationPanel = new LocationInputPanel();
		boxAssisPanel.add(boxLocationPanel, BorderLayout.LINE_START);

		boxInputPanel = new BoxInputPanel();
		boxAssisPanel.add(boxInputPanel, BorderLayout.CENTER);
		
		boxSummaryFillerPanel = new JPanel();
		boxRightPanel.add(boxSummaryFillerPanel);
		
		boxSummaryEastPanel = new JPanel();
		boxRightPanel.add(boxSummaryEastPanel, BorderLayout.EAST);

		boxRowCountLabel = new JLabel();
		boxRowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		boxSummaryEastPanel.add(boxRowCountLabel);
		
		boxRowCountLabel2 = new JLabel();
		// The box row count is a plain label that starts at "0" and is not bound to any column.
		boxRowCountLabel2.setText("0");
		boxSummaryEastPanel.add(boxRowCountLabel2);
		
		boxTableScrollPane = new TableScrollPane();
		boxPanel.add(boxTableScrollPane, BorderLayout.CENTER);

		boxTable = new JdbTable();
		boxTable.setName("boxTable");
		boxTable.setDataSet(boxDataSet);
		boxTableScrollPane.setViewportView(boxTable);
		boxTableScrollPane.setPreferredSize(new Dimension(boxTable
				.getRowHeight() * 32, boxTable.getRowHeight() * 13));
		
		// End Of Box Data Set

		postedPanel = new JPanel();
		postedPanel.setLayout(new BorderLayout());
		detailPane.addTab(MessageFormat.format(DataModel.getDefault()
				.getCaption("INFO_OF"), DataModel.getDefault().getCaption(
				"UID")), null, postedPanel, null);

		uidToolBar = new JToolBar();
		postedPanel.add(uidToolBar, BorderLayout.NORTH);
		
		uidDeleteButton = new JButton();
		uidDeleteButton.setAction(uidDeleteAction);
		uidDeleteButton.setText("");
		uidToolBar.add(uidDeleteButton);

		uidClearButton = new JButton();
		uidClearButton.setAction(uidClearAction);
		uidClearButton.setText("");
		uidToolBar.add(uidClearButton);

		uidTableScrollPane = new TableScrollPane();
		postedPanel.add(uidTableScrollPane, BorderLayout.CENTER);

		uidTable = new JdbTable();
		uidTable.setName("uidTable");
		uidTable.setDataSet(uidDataSet);
		uidTableScrollPane.setViewportView(uidTable);
		uidTableScrollPane.setPreferredSize(new Dimension(uidTable
				.getRowHeight() * 32, uidTable.getRowHeight() * 13));

		uidSummaryEastPanel = new JPanel();
		uidSummaryEastPanel.setLayout(new BorderLayout());
		postedPanel.add(uidSummaryEastPanel, BorderLayout.PAGE_END);

		uidSummaryWestPanel = new JPanel();
		GridBagLayout gridbaglayout6 = new GridBagLayout();
		gridbaglayout6.rowHeights = new int[] { 5, 0, 5 };
		gridbaglayout6.columnWidths = new int[] { 5, 0, 0, 5 };
		uidSummaryWestPanel.setLayout(gridbaglayout6);
		uidSummaryEastPanel.add(uidSummaryWestPanel, BorderLayout.EAST);

		uidRowCountLabel2 = new JLabel();
		uidRowCountLabel2.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		uidSummaryWestPanel.add(uidRowCountLabel2, new GridBagConstraints(1, 1,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		uidRowCountLabel = new JLabel();
		// The UID row count is also a plain label, starting at "0".
		uidRowCountLabel.setText("0");
		uidSummaryWestPanel.add(uidRowCountLabel, new GridBagConstraints(2, 1,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		basicInfoPanel = new JPanel();
		GridBagLayout gridbaglayout7 = new GridBagLayout();
		gridbaglayout7.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5, 5 };
		gridbaglayout7.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		basicInfoPanel.setLayout(gridbaglayout7);
		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"),
				null, basicInfoPanel, null);

		locAdoptedLabel = new JLabel();
		locAdoptedLabel.setText(DataModel.getDefault().getLabel(
				"STL.LOC_ADOPTED"));
		basicInfoPanel.add(locAdoptedLabel, new GridBagConstraints(1, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		locAdoptedField = new JdbTextField();
		locAdoptedField.setDataSet(masterDataSet);
		locAdoptedField.setEditable(false);
		locAdoptedField.setColumnName("LOC_ADOPTED_DESC");
		basicInfoPanel
				.add(locAdoptedField, new GridBagConstraints(2, 1, 1, 1, 1.0,
						0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));

		stkrNumLabel = new JLabel();
		stkrNumLabel.setText(DataModel.getDefault().getLabel(
				"STKR.STKR_NUM"));
		basicInfoPanel.add(stkrNumLabel, new GridBagConstraints(4, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		stkrNumPanel = new JPanel();
		stkrNumPanel.setLayout(new BorderLayout());
		basicInfoPanel.add(stkrNumPanel, new GridBagConstraints(5, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		stkrNumField = new JdbTextField();
		stkrNumField.setDataSet(masterDataSet);
		stkrNumField.setColumnName("STKR_NUM");
		stkrNumPanel.add(stkrNumField);

		stkrNumFindButton = new JdbButton();
		stkrNumFindButton.setDataSet(masterDataSet);
		stkrNumFindButton.setColumnName("STKR_NUM");
		stkrNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		stkrNumFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/"
						+ "buttons/find.png")));
		stkrNumPanel.add(stkrNumFindButton, BorderLayout.EAST);

		stkrNameLabel = new JLabel();
		stkrNameLabel
				.setText(DataModel.getDefault().getLabel("STKR.STKR_NAME"));
		basicInfoPanel
				.add(stkrNameLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		stkrNameField = new JdbTextField();
		stkrNameField.setColumns(10);
		stkrNameField.setDataSet(masterDataSet);
		stkrNameField.setColumnName("STKR_NAME");
		stkrNameField.setEditable(false);
		basicInfoPanel.add(stkrNameField, new GridBagConstraints(8, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		ttlQtyLabel = new JLabel();
		ttlQtyLabel.setText(DataModel.getDefault().getLabel("STL.TTL_QTY"));
		basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		ttlQtyField = new JdbTextField();
		ttlQtyField.setDataSet(masterDataSet);
		ttlQtyField.setEditable(false);
		ttlQtyField.setColumnName("TTL_QTY");
		basicInfoPanel
				.add(ttlQtyField, new GridBagConstraints(2, 3, 1, 1, 1.0,
						0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));

		ttlBoxLabel = new JLabel();
		ttlBoxLabel.setText(DataModel.getDefault().getLabel(
				"STL.TTL_BOX"));
		basicInfoPanel.add(ttlBoxLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		ttlBoxField = new JdbTextField();
		ttlBoxField.setDataSet(masterDataSet);
		ttlBoxField.setColumns(10);
		ttlBoxField.setEditable(false);
		ttlBoxField.setColumnName("TTL_BOX");
		basicInfoPanel.add(ttlBoxField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		opTimeLabel = new JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel(
				"STL.OP_TIME"));
		basicInfoPanel.add(opTimeLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		opTimeField = new JdbTextField();
		opTimeField.setEditable(false);
		opTimeField.setColumns(10);
		opTimeField.setDataSet(masterDataSet);
		opTimeField.setColumnName("OP_TIME");
		basicInfoPanel.add(opTimeField, new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		basicInfoFillerPanel = new JPanel();
		// The filler spans columns 1 to 8 with weights of 1.0, taking up the spare space so the
		// fields stay at the top.
		basicInfoPanel
				.add(basicInfoFillerPanel, new GridBagConstraints(1, 4, 8, 1,
						1.0, 1.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		footerTtlQtyLabel = new JLabel();
		footerTtlQtyLabel.setText(DataModel.getDefault().getLabel(
				"TTL_QTY"));
		footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// The label starts at "0" and then shows the TTL_QTY_SUM aggregate from the master data
		// set.
		footerTtlQtySumLabel = new JdbLabel();
		footerTtlQtySumLabel.setText("0");
		footerTtlQtySumLabel.setDataSet(masterDataSet);
		footerTtlQtySumLabel.setColumnName("TTL_QTY_SUM");
		footerExtendedPanel.add(footerTtlQtySumLabel, new GridBagConstraints(2,
				0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		footerFillerPanel = new JPanel();
		// This filler also takes up spare width, pushing the footer total to the left.
		footerExtendedPanel
				.add(footerFillerPanel, new GridBagConstraints(3, 0, 1, 1, 1.0,
						0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		remarksTabPanel = new JPanel();
		remarksTabPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("STL.REMARKS"),
				null, remarksTabPanel, null);

		remarksScrollPane = new JScrollPane();
		remarksTabPanel.add(remarksScrollPane);

		remarksTextArea = new JdbTextArea();
		remarksTextArea.setDataSet(masterDataSet);
		remarksTextArea.setColumnName("REMARKS");
		remarksScrollPane.setViewportView(remarksTextArea);

		confirmMenuItem = new JMenuItem();
		// setAction replaces the menu item's text with the action's name, so this caption takes
		// effect only if the action has none.
		confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		confirmMenuItem.setAction(confirmAction);
		extOpMenu.add(confirmMenuItem);

		redoMenuItem = new JMenuItem();
		redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		redoMenuItem.setAction(redoAction);
		extOpMenu.add(redoMenuItem);

		extOpMenu.addSeparator();

		suspendMenuItem = new JMenuItem();
		suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
		suspendMenuItem.setAction(suspendAction);
		extOpMenu.add(suspendMenuItem);

		resumeMenuItem = new JMenuItem();
		resumeMenuItem.setAction(resumeAction);
		// Here the text is set after setAction, so this caption overrides any name the action
		// gives.
		resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
		extOpMenu.add(resumeMenuItem);
		
		extOpMenu.addSeparator();
		
		postAccountMenuItem = new JMenuItem();
		// The caption comes before setAction here as well, so the action's name, if it has one,
		// wins.
		postAccountMenuItem.setText(DataModel.getDefault().getCaption("POST_ACCOUNT"));
		postAccountMenuItem.setAction(postAction);
		extOpMenu.add(postAccountMenuItem);

	}

}
