package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.util.ResourceBundle;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

@SuppressWarnings("serial")
public class RestockAdmeasureFrame extends FunctionFrame {

	private JPanel dynamicFillerPanel;

	private JPanel modePanel2;

	private JPanel bodyPanel2;

	private JPanel lineListPanel;

	private JPanel searchPanel;

	private JToolBar mainToolBar;

	private JButton closeButton;

	private JButton newButton;

	private JButton cancelButton2;

	private JButton allocateButton;

	private JButton cancelButton;

	private JButton allocDataSet;

	private JButton closeButton2;

	private JCheckBox detailCheckBox;

	private JPanel toolBarLayoutPanel;

	private JPanel adpNumPanel;

	private JLabel adpNumLabel;

	private JdbComboBox modeComboBox;

	private JButton perspectiveButton;

	private JPopupMenu perspectivePopupMenu;

	private ButtonGroup perspectiveGroup;

	private JMenuItem firstPerspectiveMenuItem;

	private JMenuItem menuItem;

	private JMenuItem resultMenuItem;

	private JSplitPane mainSplitPane;

	private JPanel headerPanel2;

	private JTabbedPane tabbedPane;

	private JLabel caLabel;

	private JPanel caPanel;

	private JdbTextField warehNumField;

	private JdbButton actionButton;

	private JLabel vendeeLabel;

	private JdbTextField vendeeField;

	private JLabel shopLabel;

	private JdbComboBox codeComboBox;

	private JLabel codeLabel;

	private JdbComboBox ibcTypeBox;

	private JLabel docTypeLabel;

	private JComboBox docTypeComboBox;

	private JCheckBox caCheckBox;

	private JLabel qtyLabel;

	private JdbTextField numTextField;

	private JdbButton browseButton;

	private JLabel dateLabel;

	private JdbTextField dateField;

	private JdbTextField remarkField;

	private JLabel vdeWarehNameLabel;

	private JdbButton vdeWarehNumFindButton;

	private JdbTextField codeField;

	private JPanel ratioPanel;

	private JLabel remarkLabel;

	private JPanel buttonPanel;

	private JPanel normalPanel;

	private JLabel ibcLabel;

	private JdbTextField ibcField;

	private JdbButton ibcButton;

	private JLabel ibcRemarkLabel;

	private JdbTextField ibcRemarkField;

	private CardLayout cardLayout;

	private JPanel cardPanel;

	private JPanel summaryPanel;

	private JPanel bodyPanel;

	private JToolBar toolBar;

	private JButton addRowButton;

	private JButton resultClearButton;

	private JButton suggestRefreshButton;

	private JButton addProductButton;

	private TableScrollPane detailScrollPane;

	private JdbTable vendeeTable;

	private JToolBar shopToolBar;

	private JButton shopNewButton;

	private JButton shopBatchButton;

	private JButton shopDeleteButton;

	private JButton ibcTypeButton;

	private TableScrollPane tableScrollPane;

	private JdbTable shopTable;

	private JPanel lineTabPanel;

	private JPanel secondPerspectivePanel;

	private JSplitPane suggestionSplitPane;

	private JPanel modePanel;

	private JToolBar suggestionToolBar;

	private JButton actionButton2;

	private JButton suggestionCalcButton;

	private JButton suggestionClearButton;

	private JCheckBox spreadCheckBox;

	private JPanel optionPanel;

	private DataSetFilterPanel filterPanel;

	private TableScrollPane suggestScrollPane;

	private JdbTable suggestionTable;

	private JLabel modeLabel;

	private JRadioButton dynamicModeRadio;

	private JRadioButton staticModeRadio;

	private ButtonGroup buttonGroup;

	private JLabel sellDaysLabel;

	private JSpinner sellDaysSpinner;

	private JCheckBox includeTodayCheck;

	private JPanel optionCardPanel;

	private CardLayout optionCardLayout;

	private JPanel dynamicOptionPanel;

	private JPanel staticOptionPanel;

	private JRadioButton minStockRadio;

	private JRadioButton bestStockRadio;

	private ButtonGroup sizeModeGroup;

	private JLabel intervalDaysLabel;

	private JSpinner intervalDaysSpinner;

	private JLabel maxLabel;

	private JSpinner reservedDaysSpinner;

	private JLabel stepLabel;

	private JSpinner trendSpinner;

	private JCheckBox stockAddedBox;

	private JPanel suggestionMainPanel;

	private JPanel resultTabPanel;

	private JToolBar resultToolBar;

	private JButton resultRefreshButton;

	private JButton refreshAllButton;

	private JCheckBox autoRefilterCheck;

	private JCheckBox groupByRcvUnitCheckBox;

	private JPanel lineTabPanel2;

	private DataSetFilterPanel filterPanel2;

	private TableScrollPane lineScrollPane2;

	private JdbTable resultTable;

	private JPanel footerFillerPanel;

	private JLabel lineLabel;

	private JdbLabel resultCountLabel;

	private JPanel rowCountPanel;

	private JPanel bottomPanel2;

	private JPanel summaryPanel2;

	private JdbTable adpDtlTable;

	private TableScrollPane lineScrollPane;

	private JPanel bottomPanel;

	private JCheckBox filterOnChangeCheck;

	private JSplitPane resultSplitPane;

	private JPanel recordPanel;

	private TableScrollPane resultRcvScrollPane;

	private JdbTable resultRcvTable;

	private CaInfoPanel caInfoPanel;

	private JCheckBox caSendBox;

	private StorageDataSet masterDataSet;

	private StorageDataSet vendeeDataSet;

	private StorageDataSet shopDataSet;

	private StorageDataSet resultDataSet;

	private StorageDataSet allocDataSet2;

	private TdDataSet groupedDataSet;

	private StorageDataSet suggestionDataSet;

	private TdDataSet adpDtlTdDataSet;

	private StorageDataSet tempDataSet;

	private TdDataSet adpDetailTd;

	private StorageDataSet auxDataSet;

	private StorageDataSet ibcTypeDataSet;

	private StorageDataSet brandDataSet;

	private StorageDataSet caDataSet;

	private StorageDataSet codeDataSet;

	private StorageDataSet batchDataSet;

	private StorageDataSet extraDataSet;

	private StorageDataSet historyDataSet;

	/**
	 * Loaded once per class from the "Res" bundle in this class's package; if that bundle is
	 * absent, class initialization fails with a MissingResourceException, so no frame can be
	 * built.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(RestockAdmeasureFrame.class.getPackage().getName()
					+ ".Res");

	private CloseAction closeAction = new CloseAction();

	private RefreshAction refreshAction = new RefreshAction();

	private NewAction newAction = new NewAction();

	private SaveAction saveAction = new SaveAction();

	private CancelAction cancelAction = new CancelAction();

	private RemoveAction removeAction = new RemoveAction();

	private GenerateAction generateAction = new GenerateAction();

	// Builds the frame's data sets and lays out its toolbars, panels and tables.
	private void initComponents() throws Exception {
		// These data sets get no columns here. They serve only as pick-list sources: auxDataSet
		// for SLC_TYPE, ibcTypeDataSet for IBC_TYPE, brandDataSet for brands, caDataSet for
		// colors, batchDataSet for specs and codeDataSet for edition codes. They must exist before
		// any PickListDescriptor that names them is constructed.
		auxDataSet = new com.borland.dx.dataset.StorageDataSet();
		ibcTypeDataSet = new com.borland.dx.dataset.StorageDataSet();
		brandDataSet = new com.borland.dx.dataset.StorageDataSet();
		caDataSet = new com.borland.dx.dataset.StorageDataSet();
		codeDataSet = new com.borland.dx.dataset.StorageDataSet();
		batchDataSet = new com.borland.dx.dataset.StorageDataSet();
		extraDataSet = new com.borland.dx.dataset.StorageDataSet();

		// Header of the document being edited. The fields in the "Content" panel and the code and
		// type combo boxes are bound to this data set.
		masterDataSet = new com.borland.dx.dataset.StorageDataSet();
		{
			Column c_unitId1 = new com.borland.dx.dataset.Column();
			c_unitId1.setModel("ADP.UNIT_ID");
			Column c_admId1 = new com.borland.dx.dataset.Column();
			c_admId1.setModel("ADP.ADP_NUM");
			Column c_admType1 = new com.borland.dx.dataset.Column();
			c_admType1.setModel("ADP.ADP_KIND");
			Column c_warehId1 = new com.borland.dx.dataset.Column();
			c_warehId1.setModel("WAREH.WAREH_ID");

			Column c_warehNum1 = new com.borland.dx.dataset.Column();
			c_warehNum1.setModel("WAREH.WAREH_NUM");
			// The custom edit listener opens a lookup when the warehouse number cell is edited.
			// The change listener reacts to a value that has been entered, so both must stay
			// attached to the same column.
			c_warehNum1.addColumnCustomEditListener(new AdpDataSetWarehNumColumnCustomEditListener());
			c_warehNum1.addColumnChangeListener(new AdpDataSetWarehNumColumnChangeListener());
			Column c_warehName1 = new com.borland.dx.dataset.Column();
			c_warehName1.setModel("WAREH.WAREH_NAME");
			Column c_siloMode1 = new com.borland.dx.dataset.Column();
			c_siloMode1.setModel("ADP.SLC_TYPE");
			c_siloMode1.addColumnChangeListener(new AdpDataSetSlcTypeColumnChangeListener());
			Column c_siloModeDesc1 = new com.borland.dx.dataset.Column();
			c_siloModeDesc1.setModel("SLC_TYPE.SLC_TYPE_DESC");
			// Shows the DESCRIPTION whose SLC_TYPE in auxDataSet equals this row's SLC_TYPE. The
			// final true makes the pick list enforce integrity, so only values present in
			// auxDataSet can be chosen.
			c_siloModeDesc1
					.setPickList(new com.borland.dx.dataset.PickListDescriptor(
							auxDataSet, new String[] { "SLC_TYPE" },
							new String[] { "DESCRIPTION" },
							new String[] { "SLC_TYPE" }, "DESCRIPTION", true));
			Column c_ibcMode1 = new com.borland.dx.dataset.Column();
			c_ibcMode1.setModel("ADP.IBC_TYPE");
			c_ibcMode1.addColumnChangeListener(new AdpDataSetIbcTypeColumnChangeListener());
			Column c_ibcModeDesc1 = new com.borland.dx.dataset.Column();
			c_ibcModeDesc1.setModel("IBC_TYPE.IBC_TYPE_DESC");
			// Same lookup pattern as the SLC_TYPE description, resolved against ibcTypeDataSet by
			// IBC_TYPE.
			c_ibcModeDesc1
					.setPickList(new com.borland.dx.dataset.PickListDescriptor(
							ibcTypeDataSet, new String[] { "IBC_TYPE" },
							new String[] { "DESCRIPTION" },
							new String[] { "IBC_TYPE" }, "DESCRIPTION", true));
			Column c_isBmp1 = new com.borland.dx.dataset.Column();
			c_isBmp1.setModel("ADP.BXI_ENABLED");
			Column c_clerk1 = new com.borland.dx.dataset.Column();
			c_clerk1.setModel("ADP.OPR_ID");
			Column c_admDate1 = new com.borland.dx.dataset.Column();
			c_admDate1.setModel("ADP.OP_TIME");
			Column c_remark1 = new com.borland.dx.dataset.Column();
			c_remark1.setModel("ADP.REMARKS");

			// The order of this array sets the column order in the data set and in any default
			// table view.
			masterDataSet.setColumns(new Column[] { c_unitId1, c_admId1,
					c_admType1, c_warehId1, c_warehNum1, c_warehName1,
					c_siloMode1, c_siloModeDesc1, c_ibcMode1, c_ibcModeDesc1,
					c_isBmp1, c_clerk1, c_admDate1, c_remark1 });
			masterDataSet.open();
			// Rows are posted even when no field changed, so a new header that the user leaves
			// untouched is still posted and not silently dropped.
			masterDataSet.setPostUnmodifiedRow(true);
			// This listener is attached only after open(), so it does not see any edits made
			// during setup. The vendee and shop sets attach theirs before open().
			masterDataSet.addEditListener(new AdpDataSetEditListener());
		}
		// Receivers (vendees) of the document, one row per vendee with its own warehouse and
		// weight.
		vendeeDataSet = new com.borland.dx.dataset.StorageDataSet();
		{
			Column c_unitId2 = new com.borland.dx.dataset.Column();
			c_unitId2.setModel("ADP_VDE.UNIT_ID");
			c_unitId2.setVisible(0);
			Column c_admId2 = new com.borland.dx.dataset.Column();
			c_admId2.setModel("ADP_VDE.ADP_NUM");
			c_admId2.setVisible(0);
			Column c_vendeeId2 = new com.borland.dx.dataset.Column();
			c_vendeeId2.setModel("ADP_VDE.VENDEE_ID");
			c_vendeeId2.setVisible(0);
			Column c_vendeeNum2 = new com.borland.dx.dataset.Column();
			c_vendeeNum2.setModel("VENDEE.VENDEE_NUM");
			// Custom-editable: editing the cell goes through the column's custom edit listener,
			// which is how the find-style lookup is wired in.
			c_vendeeNum2.setCustomEditable(true);
			c_vendeeNum2.addColumnCustomEditListener(new AdpVdeDataSetVendeeNumColumnCustomEditListener());
			c_vendeeNum2.addColumnChangeListener(new AdpVdeDataSetVendeeNumColumnChangeListener());
			Column c_vendeeName2 = new com.borland.dx.dataset.Column();
			c_vendeeName2.setModel("VENDEE.VENDEE_NAME");
			// The name is filled from the number lookup, so direct editing is blocked.
			c_vendeeName2.setEditable(false);
			Column c_vdeWarehId2 = new com.borland.dx.dataset.Column();
			c_vdeWarehId2.setModel("ADP_VDE.VDE_WAREH_ID");
			c_vdeWarehId2.setVisible(0);
			Column c_warehNum2 = new com.borland.dx.dataset.Column();
			c_warehNum2.setModel("VDE_WAREH.VDE_WAREH_NUM");
			c_warehNum2.setCustomEditable(true);
			c_warehNum2.addColumnCustomEditListener(new AdpVdeDataSetVdeWarehNumColumnCustomEditListener());
			c_warehNum2.addColumnChangeListener(new AdpVdeDataSetVdeWarehNumColumnChangeListener());
			Column c_warehName2 = new com.borland.dx.dataset.Column();
			c_warehName2.setModel("VDE_WAREH.VDE_WAREH_NAME");
			c_warehName2.setEditable(false);
			Column c_admWgt2 = new com.borland.dx.dataset.Column();
			c_admWgt2.setModel("ADP_VDE.WEIGHT");
			// Reacts to weight changes; the same listener class also handles the shop WEIGHT
			// column.
			c_admWgt2.addColumnChangeListener(new AdpVdeDataSetAdmWgtColumnChangeListener());
			// Second column on the same model with a distinct name, TTL_WEIGHT. It keeps a running
			// total without touching the per-row WEIGHT values.
			Column c_admWgt2T = new com.borland.dx.dataset.Column();
			c_admWgt2T.setModel("ADP_VDE.WEIGHT");
			c_admWgt2T.setColumnName("TTL_WEIGHT");
			// The null grouping columns mean the sum runs over every row. For example, weights 3,
			// 5 and 2 give TTL_WEIGHT 10 on each row. Deleting a row or changing a weight updates
			// the total.
			c_admWgt2T.setAgg(new com.borland.dx.dataset.AggDescriptor(
					null, "WEIGHT",
					new com.borland.dx.dataset.SumAggOperator()));
			// Calc type 2 marks the column as aggregated, so the engine fills it from the
			// AggDescriptor above and it is never stored from input.
			c_admWgt2T.setCalcType(2);
			c_admWgt2T.setEditable(false);
			vendeeDataSet.setColumns(new Column[] { c_unitId2, c_admId2,
					c_vendeeId2, c_vendeeNum2, c_vendeeName2, c_vdeWarehId2,
					c_warehNum2, c_warehName2, c_admWgt2, c_admWgt2T });
			vendeeDataSet.addEditListener(new AdpVdeDataSetEditListener());
			vendeeDataSet.open();
		}

		// Shops of the document, in the same shape as the vendee set but without a warehouse. The
		// local names mirror the vendee block, so c_vendeeNum2 here is the SHOP_NUM column.
		shopDataSet = new com.borland.dx.dataset.StorageDataSet();
		{
			Column c_unitId2 = new com.borland.dx.dataset.Column();
			c_unitId2.setModel("ADP_SHOP.UNIT_ID");
			c_unitId2.setVisible(0);
			Column c_admId2 = new com.borland.dx.dataset.Column();
			c_admId2.setModel("ADP_SHOP.ADP_NUM");
			c_admId2.setVisible(0);
			Column c_vendeeId2 = new com.borland.dx.dataset.Column();
			c_vendeeId2.setModel("ADP_SHOP.SHOP_ID");
			c_vendeeId2.setVisible(0);
			Column c_vendeeNum2 = new com.borland.dx.dataset.Column();
			c_vendeeNum2.setModel("SHOP.SHOP_NUM");
			c_vendeeNum2.setCustomEditable(true);
			c_vendeeNum2.addColumnCustomEditListener(new AdpShopNumColumnCustomEditListener());
			c_vendeeNum2.addColumnChangeListener(new AdpShopNumColumnChangeListener());
			Column c_vendeeName2 = new com.borland.dx.dataset.Column();
			c_vendeeName2.setModel("SHOP.SHOP_NAME");
			c_vendeeName2.setEditable(false);
			Column c_admWgt2 = new com.borland.dx.dataset.Column();
			c_admWgt2.setModel("ADP_SHOP.WEIGHT");
			// Shares the weight change listener used by the vendee set, so weight edits are
			// handled the same way in both.
			c_admWgt2.addColumnChangeListener(new AdpVdeDataSetAdmWgtColumnChangeListener());
			Column c_admWgt2T = new com.borland.dx.dataset.Column();
			c_admWgt2T.setModel("ADP_SHOP.WEIGHT");
			c_admWgt2T.setColumnName("TTL_WEIGHT");
			// Grand total of shop WEIGHT over all rows, in the same way as TTL_WEIGHT on the
			// vendee set.
			c_admWgt2T.setAgg(new com.borland.dx.dataset.AggDescriptor(
					null, "WEIGHT",
					new com.borland.dx.dataset.SumAggOperator()));
			c_admWgt2T.setCalcType(2);
			c_admWgt2T.setEditable(false);
			shopDataSet.setColumns(new Column[] { c_unitId2, c_admId2,
					c_vendeeId2, c_vendeeNum2, c_vendeeName2, c_admWgt2,
					c_admWgt2T });
			shopDataSet.addEditListener(new AdpShopDataSetEditListener());
			shopDataSet.open();
		}

		// One row per receiving unit and product with stock figures and a recommended quantity.
		// Rows come only from code, because insert and delete are disabled below.
		suggestionDataSet = new com.borland.dx.dataset.StorageDataSet();
		{
			Column c_unitId7 = new com.borland.dx.dataset.Column();
			c_unitId7.setModel("GDN.RCV_UNIT_ID");
			c_unitId7.setVisible(0);
			Column c_admId7 = new com.borland.dx.dataset.Column();
			c_admId7.setModel("RCV_UNIT.RCV_UNIT_NUM");
			Column c_vendeeId7 = new com.borland.dx.dataset.Column();
			c_vendeeId7.setModel("RCV_UNIT.RCV_UNIT_NAME");
			Column c_prodId7 = new com.borland.dx.dataset.Column();
			c_prodId7.setVisible(0);
			c_prodId7.setModel("PRODUCT.PROD_ID");
			Column c_prodCode7 = new com.borland.dx.dataset.Column();
			c_prodCode7.setModel("PRODUCT.PROD_CODE");
			Column c_prodClsId7 = new com.borland.dx.dataset.Column();
			c_prodClsId7.setVisible(0);
			c_prodClsId7.setModel("PROD_CLS.PROD_CLS_ID");
			Column c_prodClsCode7 = new com.borland.dx.dataset.Column();
			c_prodClsCode7.setModel("PROD_CLS.PROD_CLS_CODE");
			c_prodClsCode7.setVisible(0);
			Column c_prodClsName7 = new com.borland.dx.dataset.Column();
			c_prodClsName7.setModel("PROD_CLS.PROD_NAME");
			Column c_qtyDigit7 = new com.borland.dx.dataset.Column();
			c_qtyDigit7.setModel("PROD_CLS.QTY_DIGIT");
			c_qtyDigit7.setVisible(0);

			Column c_prodCatId7 = new com.borland.dx.dataset.Column();
			c_prodCatId7.setModel("PROD_CAT.PROD_CAT_ID");
			c_prodCatId7.setVisible(0);
			Column c_prodCatName7 = new com.borland.dx.dataset.Column();
			c_prodCatName7.setModel("PROD_CAT.PROD_CAT_NAME");
			c_prodCatName7.setVisible(0);
			Column c_brandId7 = new com.borland.dx.dataset.Column();
			c_brandId7.setModel("BRAND.BRAND_ID");
			c_brandId7.setVisible(0);
			Column c_brandName7 = new com.borland.dx.dataset.Column();
			c_brandName7.setModel("BRAND.BRAND_NAME");
			// Brand name is resolved from brandDataSet by BRAND_ID; the true flag restricts
			// choices to ids present there.
			c_brandName7.setPickList(new com.borland.dx.dataset.PickListDescriptor(
					brandDataSet, new String[] { "BRAND_ID" },
					new String[] { "BRAND_NAME" }, new String[] { "BRAND_ID" },
					"BRAND_NAME", true));
			c_brandName7.setVisible(0);
			Column c_sectionGrpId7 = new com.borland.dx.dataset.Column();
			c_sectionGrpId7.setModel("PROD_CLS.SPEC_GRP_ID");
			c_sectionGrpId7.setVisible(0);
			Column c_yearVal7 = new com.borland.dx.dataset.Column();
			c_yearVal7.setModel("PROD_CLS.YEAR_VAL");
			c_yearVal7.setVisible(0);
			Column c_colorId7 = new com.borland.dx.dataset.Column();
			c_colorId7.setModel("PRODUCT.COLOR_ID");
			c_colorId7.setVisible(0);
			Column c_colorCode7 = new com.borland.dx.dataset.Column();
			c_colorCode7.setModel("COLOR.COLOR_CODE");
			// Color code and name both resolve by COLOR_ID against caDataSet, so both stay
			// consistent with that one key.
			c_colorCode7.setPickList(new com.borland.dx.dataset.PickListDescriptor(
					caDataSet, new String[] { "COLOR_ID" },
					new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
					"COLOR_CODE", true));
			c_colorCode7.setVisible(0);
			Column c_colorName7 = new com.borland.dx.dataset.Column();
			c_colorName7.setModel("COLOR.COLOR_NAME");
			c_colorName7.setPickList(new com.borland.dx.dataset.PickListDescriptor(
					caDataSet, new String[] { "COLOR_ID" },
					new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
					"COLOR_NAME", true));
			Column c_specId7 = new com.borland.dx.dataset.Column();
			c_specId7.setModel("PRODUCT.SPEC_ID");
			c_specId7.setVisible(0);
			Column c_specCode7 = new com.borland.dx.dataset.Column();
			c_specCode7.setModel("SPEC.SPEC_CODE");
			// Spec code, number and name all resolve by SPEC_ID against batchDataSet.
			c_specCode7.setPickList(new com.borland.dx.dataset.PickListDescriptor(
					batchDataSet, new String[] { "SPEC_ID" },
					new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" },
					"SPEC_CODE", true));
			c_specCode7.setVisible(0);
			Column c_specNum7 = new com.borland.dx.dataset.Column();
			c_specNum7.setModel("SPEC.SPEC_NUM");
			c_specNum7.setPickList(new com.borland.dx.dataset.PickListDescriptor(
					batchDataSet, new String[] { "SPEC_ID" },
					new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" },
					"SPEC_NUM", true));
			c_specNum7.setVisible(0);
			Column c_specName7 = new com.borland.dx.dataset.Column();
			c_specName7.setModel("SPEC.SPEC_NAME");
			c_specName7.setPickList(new com.borland.dx.dataset.PickListDescriptor(
					batchDataSet, new String[] { "SPEC_ID" },
					new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" },
					"SPEC_NAME", true));
			Column c_edition7 = new com.borland.dx.dataset.Column();
			c_edition7.setModel("PRODUCT.EDITION");
			c_edition7.setVisible(0);
			Column c_editionDesc7 = new com.borland.dx.dataset.Column();
			c_editionDesc7.setModel("SYS_CODE_DESC.EDITION_DESC");
			// The lookup matches codeDataSet.CODE to this row's EDITION column. The key names
			// differ on the two sides, so the descriptor maps them explicitly.
			c_editionDesc7
					.setPickList(new com.borland.dx.dataset.PickListDescriptor(
							codeDataSet, new String[] { "CODE" },
							new String[] { "DESCRIPTION" },
							new String[] { "EDITION" }, "DESCRIPTION", true));

			// Four quantity columns share the COL_MDL.DEC_QTY model for type and format. They are
			// told apart only by the column names set next, so each name must stay unique within
			// the set.
			Column c_stkQty7 = new com.borland.dx.dataset.Column();
			c_stkQty7.setModel("COL_MDL.DEC_QTY");
			c_stkQty7.setColumnName("SELL_QTY");
			// The caption is set explicitly because the shared model would otherwise give all four
			// columns the same heading.
			c_stkQty7.setCaption(DataModel.getDefault().getCaption("B_SELL_QTY"));
			Column c_ttlStk7 = new com.borland.dx.dataset.Column();
			c_ttlStk7.setModel("COL_MDL.DEC_QTY");
			c_ttlStk7.setColumnName("STK_ON_HAND");
			c_ttlStk7.setCaption(DataModel.getDefault().getCaption("B_STK_ON_HAND"));
			Column c_acbStk7 = new com.borland.dx.dataset.Column();
			c_acbStk7.setModel("COL_MDL.DEC_QTY");
			c_acbStk7.setColumnName("QTY_ACBL");
			c_acbStk7.setCaption(DataModel.getDefault().getCaption("B_QTY_ACBL"));
			Column c_synStk7 = new com.borland.dx.dataset.Column();
			c_synStk7.setModel("COL_MDL.DEC_QTY");
			c_synStk7.setColumnName("SYN_QTY");
			c_synStk7.setCaption(DataModel.getDefault().getCaption("B_QTY_SYN"));

			Column c_rcmdQty7 = new com.borland.dx.dataset.Column();
			c_rcmdQty7.setModel("COL_MDL.DEC_QTY");
			c_rcmdQty7.setColumnName("RCMD_QTY");
			c_rcmdQty7.setCaption(DataModel.getDefault().getCaption("RCMD_QTY"));
			// Edits to RCMD_QTY are the one user-driven change in this set; the listener reacts to
			// them.
			c_rcmdQty7.addColumnChangeListener(new SuggestionDataSetRcmdQtyColumnChangeListener());

			suggestionDataSet.setColumns(new Column[] { c_unitId7, c_admId7,
					c_vendeeId7, c_prodId7, c_prodCode7, c_prodClsId7,
					c_prodClsCode7, c_prodClsName7, c_qtyDigit7, c_prodCatId7,
					c_prodCatName7, c_brandId7, c_brandName7, c_sectionGrpId7,
					c_yearVal7, c_colorId7, c_colorCode7, c_colorName7,
					c_specId7, c_specCode7, c_specNum7, c_specName7, c_edition7,
					c_editionDesc7, c_stkQty7, c_ttlStk7, c_acbStk7, c_synStk7,
					c_rcmdQty7 });
			// With insert and delete off, the grid cannot add or remove suggestion rows; only
			// values in existing rows can change.
			suggestionDataSet.setEnableInsert(false);
			suggestionDataSet.setEnableDelete(false);
			suggestionDataSet.open();
		}

		// Created without columns here; its structure is supplied later, outside this method.
		adpDtlTdDataSet = new com.borland.dx.dataset.TdDataSet();

		// Same shape as suggestionDataSet, but most columns are read-only or hidden. Its
		// recommended quantity is edited through a custom editor and has its own change listener.
		tempDataSet = new com.borland.dx.dataset.StorageDataSet();
		{
			Column c_unitId8 = new com.borland.dx.dataset.Column();
			c_unitId8.setModel("GDN.RCV_UNIT_ID");
			c_unitId8.setVisible(0);
			Column c_admId8 = new com.borland.dx.dataset.Column();
			c_admId8.setModel("RCV_UNIT.RCV_UNIT_NUM");
			c_admId8.setEditable(false);
			Column c_vendeeId8 = new com.borland.dx.dataset.Column();
			c_vendeeId8.setModel("RCV_UNIT.RCV_UNIT_NAME");
			c_vendeeId8.setEditable(false);
			Column c_prodId8 = new com.borland.dx.dataset.Column();
			c_prodId8.setVisible(0);
			c_prodId8.setModel("PRODUCT.PROD_ID");
			Column c_prodCode8 = new com.borland.dx.dataset.Column();
			c_prodCode8.setModel("PRODUCT.PROD_CODE");
			c_prodCode8.setEditable(false);
			Column c_prodClsId8 = new com.borland.dx.dataset.Column();
			c_prodClsId8.setVisible(0);
			c_prodClsId8.setModel("PROD_CLS.PROD_CLS_ID");
			Column c_prodClsCode8 = new com.borland.dx.dataset.Column();
			c_prodClsCode8.setModel("PROD_CLS.PROD_CLS_CODE");
			c_prodClsCode8.setVisible(0);
			Column c_prodCatId8 = new com.borland.dx.dataset.Column();
			c_prodCatId8.setModel("PROD_CAT.PROD_CAT_ID");
			c_prodCatId8.setVisible(0);
			Column c_prodCatName8 = new com.borland.dx.dataset.Column();
			c_prodCatName8.setModel("PROD_CAT.PROD_CAT_NAME");
			c_prodCatName8.setVisible(0);
			Column c_brandId8 = new com.borland.dx.dataset.Column();
			c_brandId8.setModel("BRAND.BRAND_ID");
			c_brandId8.setVisible(0);
			Column c_brandName8 = new com.borland.dx.dataset.Column();
			c_brandName8.setModel("BRAND.BRAND_NAME");
			c_brandName8
					.setPickList(new com.borland.dx.dataset.PickListDescriptor(
							brandDataSet, new String[] { "BRAND_ID" },
							new String[] { "BRAND_NAME" },
							new String[] { "BRAND_ID" }, "BRAND_NAME", true));
			c_brandName8.setVisible(0);
			Column c_prodClsName8 = new com.borland.dx.dataset.Column();
			c_prodClsName8.setModel("PROD_CLS.PROD_NAME");
			c_prodClsName8.setEditable(false);
			Column c_qtyDigit8 = new com.borland.dx.dataset.Column();
			c_qtyDigit8.setModel("PROD_CLS.QTY_DIGIT");
			c_qtyDigit8.setVisible(0);
			Column c_specGrpId8 = new com.borland.dx.dataset.Column();
			c_specGrpId8.setModel("PROD_CLS.SPEC_GRP_ID");
			c_specGrpId8.setVisible(0);
			Column c_yearVal8 = new com.borland.dx.dataset.Column();
			c_yearVal8.setModel("PROD_CLS.YEAR_VAL");
			c_yearVal8.setVisible(0);
			Column c_colorId8 = new com.borland.dx.dataset.Column();
			c_colorId8.setModel("PRODUCT.COLOR_ID");
			c_colorId8.setVisible(0);
			Column c_colorCode8 = new com.borland.dx.dataset.Column();
			c_colorCode8.setModel("COLOR.COLOR_CODE");
			c_colorCode8
					.setPickList(new com.borland.dx.dataset.PickListDescriptor(
							caDataSet, new String[] { "COLOR_ID" },
							new String[] { "COLOR_CODE" },
							new String[] { "COLOR_ID" }, "COLOR_CODE", true));
			c_colorCode8.setVisible(0);
			Column c_colorName8 = new com.borland.dx.dataset.Column();
			c_colorName8.setModel("COLOR.COLOR_NAME");
			c_colorName8
					.setPickList(new com.borland.dx.dataset.PickListDescriptor(
							caDataSet, new String[] { "COLOR_ID" },
							new String[] { "COLOR_NAME" },
							new String[] { "COLOR_ID" }, "COLOR_NAME", true));
			c_colorName8.setEditable(false);
			Column c_specId8 = new com.borland.dx.dataset.Column();
			c_specId8.setModel("PRODUCT.SPEC_ID");
			c_specId8.setVisible(0);
			Column c_specCode8 = new com.borland.dx.dataset.Column();
			c_specCode8.setModel("SPEC.SPEC_CODE");
			c_specCode8
					.setPickList(new com.borland.dx.dataset.PickListDescriptor(
							batchDataSet, new String[] { "SPEC_ID" },
							new String[] { "SPEC_CODE" },
							new String[] { "SPEC_ID" }, "SPEC_CODE", true));
			c_specCode8.setVisible(0);
			Column c_specNum8 = new com.borland.dx.dataset.Column();
			c_specNum8.setModel("SPEC.SPEC_NUM");
			c_specNum8
					.setPickList(new com.borland.dx.dataset.PickListDescriptor(
							batchDataSet, new String[] { "SPEC_ID" },
							new String[] { "SPEC_NUM" },
							new String[] { "SPEC_ID" }, "SPEC_NUM", true));
			c_specNum8.setVisible(0);
			Column c_specName8 = new com.borland.dx.dataset.Column();
			c_specName8.setModel("SPEC.SPEC_NAME");
			c_specName8
					.setPickList(new com.borland.dx.dataset.PickListDescriptor(
							batchDataSet, new String[] { "SPEC_ID" },
							new String[] { "SPEC_NAME" },
							new String[] { "SPEC_ID" }, "SPEC_NAME", true));
			c_specName8.setEditable(false);
			Column c_edition8 = new com.borland.dx.dataset.Column();
			c_edition8.setModel("PRODUCT.EDITION");
			c_edition8.setVisible(0);
			Column c_editionDesc8 = new com.borland.dx.dataset.Column();
			c_editionDesc8.setModel("SYS_CODE_DESC.EDITION_DESC");
			c_editionDesc8
					.setPickList(new com.borland.dx.dataset.PickListDescriptor(
							codeDataSet, new String[] { "CODE" },
							new String[] { "DESCRIPTION" },
							new String[] { "EDITION" }, "DESCRIPTION", true));
			c_editionDesc8.setEditable(false);

			// Add stock part column.
			Column c_stkQty8 = new com.borland.dx.dataset.Column();
			c_stkQty8.setModel("COL_MDL.DEC_QTY");
			c_stkQty8.setColumnName("SELL_QTY");
			c_stkQty8.setCaption(DataModel.getDefault().getCaption("B_SELL_QTY"));
			c_stkQty8.setEditable(false);
			c_stkQty8.setVisible(0);
			Column c_ttlStk8 = new com.borland.dx.dataset.Column();
			c_ttlStk8.setModel("COL_MDL.DEC_QTY");
			c_ttlStk8.setColumnName("STK_ON_HAND");
			c_ttlStk8.setCaption(DataModel.getDefault().getCaption("B_STK_ON_HAND"));
			c_ttlStk8.setEditable(false);
			c_ttlStk8.setVisible(0);
			Column c_acbStk8 = new com.borland.dx.dataset.Column();
			c_acbStk8.setModel("COL_MDL.DEC_QTY");
			c_acbStk8.setColumnName("QTY_ACBL");
			c_acbStk8.setCaption(DataModel.getDefault().getCaption("B_QTY_ACBL"));
			c_acbStk8.setEditable(false);
			Column c_synStk8 = new com.borland.dx.dataset.Column();
			c_synStk8.setModel("COL_MDL.DEC_QTY");
			// A column keeps only its last name, so this column ends up named SYN_QTY.
			c_synStk8.setColumnName("STK_ON_HAND");
			c_synStk8.setColumnName("SYN_QTY");
			c_synStk8.setCaption(DataModel.getDefault().getCaption("B_QTY_SYN"));
			c_synStk8.setEditable(false);
			c_synStk8.setVisible(0);

			Column c_rcmdQty8 = new com.borland.dx.dataset.Column();
			c_rcmdQty8.setModel("COL_MDL.DEC_QTY");
			c_rcmdQty8.setColumnName("RCMD_QTY");
			c_rcmdQty8.setCaption(DataModel.getDefault().getCaption("RCMD_QTY"));
			c_rcmdQty8.addColumnChangeListener(new DtlAllocDataSetRcmdQtyColumnChangeListener());
			// Custom-editable: edits pass through a custom editor rather than plain text entry.
			c_rcmdQty8.setCustomEditable(true);
			c_rcmdQty8.setVisible(0);

			tempDataSet.setColumns(new Column[] { c_unitId8, c_admId8,
					c_vendeeId8, c_prodId8, c_prodCode8, c_prodClsId8,
					c_prodClsCode8, c_prodCatId8, c_prodCatName8, c_brandId8,
					c_brandName8, c_prodClsName8, c_qtyDigit8, c_specGrpId8,
					c_yearVal8, c_colorId8, c_colorCode8, c_colorName8,
					c_specId8, c_specCode8, c_specNum8, c_specName8,
					c_edition8, c_editionDesc8, c_stkQty8, c_ttlStk8,
					c_acbStk8, c_synStk8, c_rcmdQty8 });
			// Same rule as the suggestion set: rows come only from code.
			tempDataSet.setEnableInsert(false);
			tempDataSet.setEnableDelete(false);
			tempDataSet.open();
		}

		adpDetailTd = new com.borland.dx.dataset.TdDataSet();
		// Allocation lines per receiving unit and product. This set backs the result table and is
		// filtered by the row filter listener added after it opens.
		allocDataSet2 = new com.borland.dx.dataset.StorageDataSet();
		{
			Column c_unitId10 = new com.borland.dx.dataset.Column();
			c_unitId10.setModel("ADP_DTL_ALLOC.UNIT_ID");
			c_unitId10.setVisible(0);
			Column c_prodId10 = new com.borland.dx.dataset.Column();
			c_prodId10.setModel("PRODUCT.PROD_ID");
			c_prodId10.setVisible(0);
			Column c_prodCode10 = new com.borland.dx.dataset.Column();
			c_prodCode10.setModel("PRODUCT.PROD_CODE");
			Column c_prodClsId10 = new com.borland.dx.dataset.Column();
			c_prodClsId10.setModel("PROD_CLS.PROD_CLS_ID");
			c_prodClsId10.setVisible(0);
			Column c_prodClsCode10 = new com.borland.dx.dataset.Column();
			c_prodClsCode10.setModel("PROD_CLS.PROD_CLS_CODE");
			c_prodClsCode10.setVisible(0);
			Column c_prodClsName10 = new com.borland.dx.dataset.Column();
			c_prodClsName10.setModel("PROD_CLS.PROD_NAME");
			Column c_qtyDigit10 = new com.borland.dx.dataset.Column();
			c_qtyDigit10.setModel("PROD_CLS.QTY_DIGIT");
			c_qtyDigit10.setVisible(0);
			Column c_prodCatId10 = new com.borland.dx.dataset.Column();
			c_prodCatId10.setVisible(0);
			c_prodCatId10.setModel("PROD_CAT.PROD_CAT_ID");
			Column c_prodCatName10 = new com.borland.dx.dataset.Column();
			c_prodCatName10.setModel("PROD_CAT.PROD_CAT_NAME");
			c_prodCatName10.setVisible(0);
			Column c_brandId10 = new com.borland.dx.dataset.Column();
			c_brandId10.setModel("BRAND.BRAND_ID");
			c_brandId10.setVisible(0);
			Column c_brandName10 = new com.borland.dx.dataset.Column();
			c_brandName10.setModel("BRAND.BRAND_NAME");
			c_brandName10
					.setPickList(new com.borland.dx.dataset.PickListDescriptor(
							brandDataSet, new String[] { "BRAND_ID" },
							new String[] { "BRAND_NAME" },
							new String[] { "BRAND_ID" }, "BRAND_NAME", true));
			c_brandName10.setVisible(0);
			Column c_colorId10 = new com.borland.dx.dataset.Column();
			c_colorId10.setModel("PROD_CLS.COLOR_ID");
			c_colorId10.setVisible(0);
			Column c_colorCode10 = new com.borland.dx.dataset.Column();
			c_colorCode10
					.setPickList(new com.borland.dx.dataset.PickListDescriptor(
							caDataSet, new String[] { "COLOR_ID" },
							new String[] { "COLOR_CODE" },
							new String[] { "COLOR_ID" }, "COLOR_CODE", true));
			c_colorCode10.setVisible(0);
			// The model is set after the pick list. The pick list still applies to whichever model
			// the column ends up with.
			c_colorCode10.setModel("COLOR.COLOR_CODE");
			Column c_colorName10 = new com.borland.dx.dataset.Column();
			c_colorName10.setModel("COLOR.COLOR_NAME");
			c_colorName10
					.setPickList(new com.borland.dx.dataset.PickListDescriptor(
							caDataSet, new String[] { "COLOR_ID" },
							new String[] { "COLOR_NAME" },
							new String[] { "COLOR_ID" }, "COLOR_NAME", true));
			Column c_productCatId10 = new com.borland.dx.dataset.Column();
			c_productCatId10.setModel("PRODUCT.EDITION");
			c_productCatId10.setVisible(0);
			Column c_productCatName10 = new com.borland.dx.dataset.Column();
			c_productCatName10.setModel("SYS_CODE_DESC.EDITION_DESC");
			c_productCatName10
					.setPickList(new com.borland.dx.dataset.PickListDescriptor(
							codeDataSet, new String[] { "CODE" },
							new String[] { "DESCRIPTION" },
							new String[] { "EDITION" }, "DESCRIPTION", true));
			Column c_zsId10 = new com.borland.dx.dataset.Column();
			c_zsId10.setModel("PROD_CLS.SPEC_ID");
			c_zsId10.setVisible(0);
			Column c_zsCode10 = new com.borland.dx.dataset.Column();
			c_zsCode10.setVisible(0);
			c_zsCode10.setModel("SPEC.SPEC_CODE");
			c_zsCode10
					.setPickList(new com.borland.dx.dataset.PickListDescriptor(
							batchDataSet, new String[] { "SPEC_ID" },
							new String[] { "SPEC_CODE" },
							new String[] { "SPEC_ID" }, "SPEC_CODE", true));
			Column c_zsNum10 = new com.borland.dx.dataset.Column();
			c_zsNum10.setModel("SPEC.SPEC_NUM");
			c_zsNum10
					.setPickList(new com.borland.dx.dataset.PickListDescriptor(
							batchDataSet, new String[] { "SPEC_ID" },
							new String[] { "SPEC_NUM" },
							new String[] { "SPEC_ID" }, "SPEC_NUM", true));
			c_zsNum10.setVisible(0);
			Column c_zsName10 = new com.borland.dx.dataset.Column();
			c_zsName10.setModel("SPEC.SPEC_NAME");
			c_zsName10
					.setPickList(new com.borland.dx.dataset.PickListDescriptor(
							batchDataSet, new String[] { "SPEC_ID" },
							new String[] { "SPEC_NAME" },
							new String[] { "SPEC_ID" }, "SPEC_NAME", true));
			Column c_admId10 = new com.borland.dx.dataset.Column();
			c_admId10.setModel("ADP_DTL_ALLOC.RCV_UNIT_ID");
			c_admId10.setVisible(0);
			Column c_admName10 = new com.borland.dx.dataset.Column();
			c_admName10.setModel("RCV_UNIT.RCV_UNIT_NUM");
			Column c_admUnit10 = new com.borland.dx.dataset.Column();
			c_admUnit10.setModel("RCV_UNIT.RCV_UNIT_NAME");
			Column c_seqNum10 = new com.borland.dx.dataset.Column();
			c_seqNum10.setModel("ADP_DTL_ALLOC.ADP_NUM");
			c_seqNum10.setVisible(0);
			Column c_admId10S = new com.borland.dx.dataset.Column();
			// QTY is the editable allocation quantity. Its change listener reacts to every edit of
			// it in the result table.
			c_admId10S.setModel("ADP_DTL_ALLOC.QTY");
			c_admId10S
					.addColumnChangeListener(new ResultDataSetQtyColumnChangeListener());

			Column c_rcmdQty10 = new com.borland.dx.dataset.Column();
			c_rcmdQty10.setModel("COL_MDL.DEC_QTY");
			c_rcmdQty10.setColumnName("RCMD_QTY");
			c_rcmdQty10
					.setCaption(DataModel.getDefault().getCaption("RCMD_QTY"));
			c_rcmdQty10.setVisible(0);

			allocDataSet2.setColumns(new Column[] { c_unitId10, c_admId10,
					c_admName10, c_admUnit10, c_prodId10, c_prodCode10,
					c_prodClsId10, c_prodClsCode10, c_prodClsName10,
					c_qtyDigit10, c_prodCatId10, c_prodCatName10, c_brandId10,
					c_brandName10, c_colorId10, c_colorCode10, c_colorName10,
					c_zsId10, c_zsCode10, c_zsNum10, c_zsName10, c_productCatId10,
					c_productCatName10, c_seqNum10, c_admId10S, c_rcmdQty10 });
			// Insert is disabled but delete is not, so result rows can be removed from the grid
			// but never added there.
			allocDataSet2.setEnableInsert(false);
			allocDataSet2.open();
		}
		groupedDataSet = new com.borland.dx.dataset.TdDataSet();

		// The filter listener decides row visibility for the result table. It is attached after
		// open(), so the filter applies to rows loaded afterwards.
		allocDataSet2.addRowFilterListener(new AdpDtlAllocDataSetRowFilterListener());
		allocDataSet2.addEditListener(new AdpDtlAllocDataSetEditListener());
		// Planned quantity per product for the document, shown in adpDtlTable.
		resultDataSet = new com.borland.dx.dataset.StorageDataSet();
		{
			Column c_unitId12 = new com.borland.dx.dataset.Column();
			c_unitId12.setModel("ADP_DTL.UNIT_ID");
			c_unitId12.setVisible(0);
			Column c_seqNum12 = new com.borland.dx.dataset.Column();
			c_seqNum12.setModel("ADP_DTL.ADP_NUM");
			c_seqNum12.setVisible(0);
			Column c_prodId12 = new com.borland.dx.dataset.Column();
			c_prodId12.setModel("ADP_DTL.PROD_ID");
			c_prodId12.setVisible(0);
			Column c_prodCode12 = new com.borland.dx.dataset.Column();
			c_prodCode12.setModel("PRODUCT.PROD_CODE");
			Column c_prodClsId12 = new com.borland.dx.dataset.Column();
			c_prodClsId12.setVisible(0);
			c_prodClsId12.setModel("PROD_CLS.PROD_CLS_ID");
			Column c_prodClsCode12 = new com.borland.dx.dataset.Column();
			c_prodClsCode12.setModel("PROD_CLS.PROD_CLS_CODE");
			c_prodClsCode12.setVisible(0);
			Column c_prodClsName12 = new com.borland.dx.dataset.Column();
			c_prodClsName12.setModel("PROD_CLS.PROD_NAME");
			Column c_qtyDigit12 = new com.borland.dx.dataset.Column();
			c_qtyDigit12.setModel("PROD_CLS.QTY_DIGIT");
			c_qtyDigit12.setVisible(0);
			Column c_brandId12 = new com.borland.dx.dataset.Column();
			c_brandId12.setModel("PROD_CLS.SPEC_GRP_ID");
			c_brandId12.setVisible(0);
			Column c_prodId12A = new com.borland.dx.dataset.Column();
			c_prodId12A.setModel("PRODUCT.COLOR_ID");
			c_prodId12A.setVisible(0);
			Column c_prodCode12A = new com.borland.dx.dataset.Column();
			c_prodCode12A.setModel("COLOR.COLOR_CODE");
			c_prodCode12A
					.setPickList(new com.borland.dx.dataset.PickListDescriptor(
							caDataSet, new String[] { "COLOR_ID" },
							new String[] { "COLOR_CODE" },
							new String[] { "COLOR_ID" }, "COLOR_CODE", true));
			c_prodCode12A.setVisible(0);
			Column c_prodClsCode12A = new com.borland.dx.dataset.Column();
			c_prodClsCode12A.setModel("COLOR.COLOR_NAME");
			c_prodClsCode12A
					.setPickList(new com.borland.dx.dataset.PickListDescriptor(
							caDataSet, new String[] { "COLOR_ID" },
							new String[] { "COLOR_NAME" },
							new String[] { "COLOR_ID" }, "COLOR_NAME", true));
			Column c_zsId12A = new com.borland.dx.dataset.Column();
			c_zsId12A.setModel("PRODUCT.SPEC_ID");
			c_zsId12A.setVisible(0);
			Column c_zsCode12A = new com.borland.dx.dataset.Column();
			c_zsCode12A.setModel("SPEC.SPEC_CODE");
			c_zsCode12A
					.setPickList(new com.borland.dx.dataset.PickListDescriptor(
							batchDataSet, new String[] { "SPEC_ID" },
							new String[] { "SPEC_CODE" },
							new String[] { "SPEC_ID" }, "SPEC_CODE", true));
			c_zsCode12A.setVisible(0);
			Column c_zsNum12A = new com.borland.dx.dataset.Column();
			c_zsNum12A.setModel("SPEC.SPEC_NUM");
			c_zsNum12A
					.setPickList(new com.borland.dx.dataset.PickListDescriptor(
							batchDataSet, new String[] { "SPEC_ID" },
							new String[] { "SPEC_NUM" },
							new String[] { "SPEC_ID" }, "SPEC_NUM", true));
			c_zsNum12A.setVisible(0);
			Column c_zsName12 = new com.borland.dx.dataset.Column();
			c_zsName12.setModel("SPEC.SPEC_NAME");
			c_zsName12
					.setPickList(new com.borland.dx.dataset.PickListDescriptor(
							batchDataSet, new String[] { "SPEC_ID" },
							new String[] { "SPEC_NAME" },
							new String[] { "SPEC_ID" }, "SPEC_NAME", true));
			Column c_edition12 = new com.borland.dx.dataset.Column();
			c_edition12.setModel("PRODUCT.EDITION");
			c_edition12.setVisible(0);
			Column c_editionDesc12 = new com.borland.dx.dataset.Column();
			c_editionDesc12.setModel("SYS_CODE_DESC.EDITION_DESC");
			c_editionDesc12
					.setPickList(new com.borland.dx.dataset.PickListDescriptor(
							codeDataSet, new String[] { "CODE" },
							new String[] { "DESCRIPTION" },
							new String[] { "EDITION" }, "DESCRIPTION", true));
			Column c_planQty12 = new com.borland.dx.dataset.Column();
			c_planQty12.setModel("ADP_DTL.PLAN_QTY");
			Column c_remark12 = new com.borland.dx.dataset.Column();
			c_remark12.setModel("ADP_DTL.REMARKS");
			resultDataSet.setColumns(new Column[] { c_unitId12, c_seqNum12,
					c_prodId12, c_prodCode12, c_prodClsId12, c_prodClsCode12,
					c_prodClsName12, c_qtyDigit12, c_brandId12, c_prodId12A,
					c_prodCode12A, c_prodClsCode12A, c_zsId12A, c_zsCode12A,
					c_zsNum12A, c_zsName12, c_edition12, c_editionDesc12,
					c_planQty12, c_remark12 });
			resultDataSet.open();
		}
		// Per-receiving-unit summary shown beside the result list. The navigation listener reacts
		// when the current row moves in this set.
		historyDataSet = new com.borland.dx.dataset.StorageDataSet();
		historyDataSet.addNavigationListener(new ResultRcvDataSetNavigationListener());
		{
			Column c_unitId13 = new com.borland.dx.dataset.Column();
			c_unitId13.setModel("ADP_DTL_ALLOC.RCV_UNIT_ID");
			c_unitId13.setVisible(0);
			Column c_admId13 = new com.borland.dx.dataset.Column();
			c_admId13.setModel("RCV_UNIT.RCV_UNIT_NUM");
			c_admId13.setCustomEditable(true);
			c_admId13
					.addColumnCustomEditListener(new AdpAllocDataSetRcvUnitNumColumnCustomEditListener());
			c_admId13
					.addColumnChangeListener(new AdpAllocDataSetRcvUnitNumColumnChangeListener());
			Column c_vendeeId13 = new com.borland.dx.dataset.Column();
			c_vendeeId13.setModel("RCV_UNIT.RCV_UNIT_NAME");
			c_vendeeId13.setEditable(false);
			Column c_ibcId13 = new com.borland.dx.dataset.Column();
			c_ibcId13.setVisible(0);
			c_ibcId13.setModel("PSC.VDE_FSCL_UNIT_ID");
			// Both sums come from the PSC model but are renamed, so they cannot clash with other
			// TTL_ columns. The box total is hidden and the quantity total is shown.
			Column c_rcvQtySum13 = new com.borland.dx.dataset.Column();
			c_rcvQtySum13.setModel("PSC.TTL_BOX");
			c_rcvQtySum13.setColumnName("RCV_BOX_SUM");
			c_rcvQtySum13.setVisible(0);
			Column c_adpQtySum13 = new com.borland.dx.dataset.Column();
			c_adpQtySum13.setModel("PSC.TTL_QTY");
			c_adpQtySum13.setColumnName("RCV_QTY_SUM");
			Column c_rate13 = new com.borland.dx.dataset.Column();
			c_rate13.setModel("CA.CR_BAL");
			historyDataSet.setColumns(new Column[] { c_unitId13, c_admId13,
					c_vendeeId13, c_ibcId13, c_rcvQtySum13, c_adpQtySum13,
					c_rate13 });
			// Fully read-only to the user: no insert, no delete and no edit through the grid.
			historyDataSet.setEnableInsert(false);
			historyDataSet.setEnableDelete(false);
			historyDataSet.setEditable(false);
			historyDataSet.open();
		}

		setTitle(DataModel.getDefault().getCaption("RESTOCK_ADMEASURE"));
		setIconifiable(true);
		setResizable(true);
		setMaximizable(true);
		setClosable(true);

		mainToolBar = new javax.swing.JToolBar(DataModel.getDefault()
				.getCaption("TOOL_BAR"));
		this.getContentPane().add(mainToolBar, BorderLayout.NORTH);

		closeButton = new javax.swing.JButton();
		closeButton.setAction(closeAction);
		// The action supplies icon, tooltip and behaviour. Clearing the text afterwards makes the
		// button icon-only, and the order matters: setAction would restore the text.
		closeButton.setText("");
		mainToolBar.add(closeButton);
		mainToolBar.addSeparator();

		cancelButton2 = new javax.swing.JButton();
		cancelButton2.setAction(refreshAction);
		cancelButton2.setText("");
		mainToolBar.add(cancelButton2);
		mainToolBar.addSeparator();

		newButton = new javax.swing.JButton();
		newButton.setAction(newAction);
		newButton.setText("");
		mainToolBar.add(newButton);

		allocateButton = new javax.swing.JButton();
		allocateButton.setAction(saveAction);
		allocateButton.setText("");
		mainToolBar.add(allocateButton);

		cancelButton = new javax.swing.JButton();
		cancelButton.setAction(cancelAction);
		cancelButton.setText("");
		mainToolBar.add(cancelButton);
		mainToolBar.addSeparator();

		// Despite the field name, this is a toolbar button bound to removeAction.
		allocDataSet = new javax.swing.JButton();
		allocDataSet.setAction(removeAction);
		allocDataSet.setText("");
		mainToolBar.add(allocDataSet);
		mainToolBar.addSeparator();

		closeButton2 = new javax.swing.JButton();
		closeButton2.setAction(generateAction);
		closeButton2.setText("");
		mainToolBar.add(closeButton2);
		mainToolBar.addSeparator();

		detailCheckBox = new JCheckBox();
		// Selected by default, so the automatic action it labels is on unless the user turns it
		// off.
		detailCheckBox.setSelected(true);
		// The caption is a MessageFormat pattern; the CHECK caption fills its {0} placeholder.
		detailCheckBox.setText(java.text.MessageFormat.format(
				DataModel.getDefault().getCaption("AUTO_ACTION"),
				DataModel.getDefault().getCaption("CHECK")));
		mainToolBar.add(detailCheckBox);

		toolBarLayoutPanel = new javax.swing.JPanel();
		GridBagLayout gridBagToolBarLayout = new GridBagLayout();
		gridBagToolBarLayout.rowWeights = new double[] { 1 };
		gridBagToolBarLayout.columnWeights = new double[] { 0, 0, 0 };
		// A fixed 5-pixel first column acts as a spacer before the number panel.
		gridBagToolBarLayout.columnWidths = new int[] { 5, 0, 0 };
		toolBarLayoutPanel.setLayout(gridBagToolBarLayout);
		mainToolBar.add(toolBarLayoutPanel);

		adpNumPanel = new javax.swing.JPanel();
		// A weight of 1 lets this empty panel take the spare toolbar width, which pushes the label
		// and combo to the right.
		toolBarLayoutPanel.add(adpNumPanel, new GridBagConstraints(0, 0, 1, 1,
				1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 5), 0, 0));
		adpNumPanel.setLayout(new BorderLayout(0, 0));

		adpNumLabel = new javax.swing.JLabel();
		adpNumLabel.setText(DataModel.getDefault().getLabel("ADP.ADP_NUM"));
		toolBarLayoutPanel.add(adpNumLabel, new GridBagConstraints(1, 0, 1, 1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 5), 0, 0));

		modeComboBox = new JdbComboBox();
		// A prototype of ten 'A's fixes the combo's preferred width, so it does not resize with
		// its contents.
		modeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				10));
		modeComboBox.addActionListener(new AdpNumLookupActionListener());
		toolBarLayoutPanel.add(modeComboBox, new GridBagConstraints(2, 0, 1, 1,
				0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		perspectiveButton = new javax.swing.JButton();
		perspectiveButton.setAction(perspectiveAction);
		perspectiveButton.setText("");
		mainToolBar.add(perspectiveButton);

		perspectivePopupMenu = new javax.swing.JPopupMenu();

		firstPerspectiveMenuItem = new javax.swing.JMenuItem();
		firstPerspectiveMenuItem.setText(DataModel.getDefault().getCaption(
				"RCV_UNIT"));
		perspectivePopupMenu.add(firstPerspectiveMenuItem);
		firstPerspectiveMenuItem
				.addActionListener(new PerspectiveMenuItemActionListener());

		menuItem = new javax.swing.JMenuItem();
		menuItem.setText(DataModel.getDefault().getCaption("SUGGESTION"));
		perspectivePopupMenu.add(menuItem);
		menuItem.addActionListener(new PerspectiveMenuItemActionListener());

		resultMenuItem = new javax.swing.JMenuItem();
		resultMenuItem.setText(DataModel.getDefault().getCaption("RESULT"));
		perspectivePopupMenu.add(resultMenuItem);
		resultMenuItem.addActionListener(new PerspectiveMenuItemActionListener());

		// Grouping the menu items makes them mutually exclusive, so only one perspective is marked
		// at a time.
		perspectiveGroup = new javax.swing.ButtonGroup();
		perspectiveGroup.add(firstPerspectiveMenuItem);
		perspectiveGroup.add(menuItem);
		perspectiveGroup.add(resultMenuItem);

		mainSplitPane = new javax.swing.JSplitPane();
		mainSplitPane.setOneTouchExpandable(true);
		mainSplitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
		this.getContentPane().add(mainSplitPane, java.awt.BorderLayout.CENTER);

		headerPanel2 = new javax.swing.JPanel();
		headerPanel2.setBorder(new javax.swing.border.TitledBorder(null,
				DataModel.getDefault().getCaption("CONTENT"),
				javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
				javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		// The 5-pixel entries are gaps between label and field pairs. The components use the
		// columns between them, such as 1-2, 4-5, 7-8, 10-11 and 13.
		gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5,
				0, 0, 5, 0, 5 };
		gridBagLayout1.rowHeights = new int[] { 0, 0, 0, 5 };
		headerPanel2.setLayout(gridBagLayout1);
		mainSplitPane.setTopComponent(headerPanel2);

		caLabel = new javax.swing.JLabel();
		caLabel.setForeground(java.awt.SystemColor.activeCaption);
		caLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
		headerPanel2.add(caLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
				java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
				0, 0));

		caPanel = new javax.swing.JPanel();
		caPanel.setLayout(new BorderLayout());
		headerPanel2.add(caPanel, new GridBagConstraints(2, 0, 1, 1, 0, 0,
				java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
				0, 0));

		warehNumField = new JdbTextField();
		warehNumField.setColumns(8);
		caPanel.add(warehNumField);
		warehNumField.setDataSet(masterDataSet);
		warehNumField.setColumnName("WAREH_NUM");

		actionButton = new JdbButton();
		actionButton.setDataSet(masterDataSet);
		actionButton.setColumnName("WAREH_NUM");
		actionButton.setMargin(new Insets(0, 0, 0, 0));
		// If the icon resource is absent, getResource returns null and the ImageIcon constructor
		// throws, which stops frame construction.
		actionButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		caPanel.add(actionButton, BorderLayout.EAST);

		vendeeLabel = new JLabel();
		vendeeLabel
				.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
		// Shows the warehouse name, which is looked up from the number; hence the read-only field
		// below.
		headerPanel2.add(vendeeLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
				java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		vendeeField = new JdbTextField();
		vendeeField.setColumns(16);
		vendeeField.setEditable(false);
		vendeeField.setDataSet(masterDataSet);
		vendeeField.setColumnName("WAREH_NAME");
		headerPanel2.add(vendeeField, new GridBagConstraints(5, 0, 1, 1, 1, 0,
				java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
				0, 0));

		docTypeLabel = new JLabel();
		docTypeLabel.setText(java.text.MessageFormat.format(DataModel
				.getDefault().getLabel("TYPE_OF"), DataModel.getDefault()
				.getCaption("DOCUMENT")));
		headerPanel2.add(docTypeLabel,
				new GridBagConstraints(7, 0, 1, 1, 0, 0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		docTypeComboBox = new JComboBox();
		docTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 10));
		docTypeComboBox.addItemListener(new DocTypeComboItemListener());
		headerPanel2.add(docTypeComboBox,
				new GridBagConstraints(8, 0, 1, 1, 0, 0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		shopLabel = new JLabel();
		shopLabel.setText(DataModel.getDefault().getLabel("SLC.SLC_TYPE"));
		shopLabel.setForeground(SystemColor.activeCaption);
		headerPanel2.add(shopLabel, new GridBagConstraints(10, 0, 1, 1, 0, 0,
				java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		codeComboBox = new JdbComboBox();
		codeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				10));
		codeComboBox.setDataSet(masterDataSet);
		codeComboBox.setColumnName("SLC_TYPE_DESC");
		headerPanel2.add(codeComboBox, new GridBagConstraints(11, 0, 1, 1, 0, 0,
				java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
				0, 0));

		// This label and the IBC type combo use the same grid cells, 10 and 11 of row 0, as the
		// SLC type pair. They start hidden, so only the SLC pair shows; showing both pairs at once
		// would overlap them.
		codeLabel = new JLabel();
		codeLabel.setText(DataModel.getDefault().getLabel("IBC.IBC_TYPE"));
		codeLabel.setForeground(SystemColor.activeCaption);
		codeLabel.setVisible(false);
		headerPanel2.add(codeLabel, new GridBagConstraints(10, 0, 1, 1, 0, 0,
				java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		ibcTypeBox = new JdbComboBox();
		ibcTypeBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				10));
		ibcTypeBox.setDataSet(masterDataSet);
		ibcTypeBox.setColumnName("IBC_TYPE_DESC");
		ibcTypeBox.setVisible(false);
		headerPanel2.add(ibcTypeBox, new GridBagConstraints(11, 0, 1, 1, 0, 0,
				java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
				0, 0));

		caCheckBox = new JCheckBox();
		caCheckBox.setText(resourceBundle.getString("SINGLE_RECEIVER"));
		caCheckBox.addActionListener(new SingleReceiverCheckActionListener());
		headerPanel2.add(caCheckBox, new GridBagConstraints(13, 0, 1, 1, 0, 0,
				java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
				0, 0));
		// An empty, hidden placeholder in row 1 with 5 pixels of internal vertical padding. It
		// gives that row height only when it is made visible.
		bottomPanel = new JPanel();
		headerPanel2.add(bottomPanel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 5));
		bottomPanel.setLayout(new BorderLayout(0, 0));
		bottomPanel.setVisible(false);

		// Rows 2 and 3 hold the vendee, vendee warehouse and shop fields. All of them start hidden
		// and appear only when code elsewhere makes them visible.
		qtyLabel = new JLabel();
		qtyLabel.setText(DataModel.getDefault().getLabel("VENDEE.VENDEE_NUM"));
		headerPanel2.add(qtyLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		qtyLabel.setVisible(false);

		normalPanel = new JPanel();
		normalPanel.setLayout(new BorderLayout());
		normalPanel.setVisible(false);

		headerPanel2.add(normalPanel, new GridBagConstraints(2, 2, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		// Bound to the current vendeeDataSet row, so these header fields follow whichever vendee
		// row is current in the table.
		numTextField = new JdbTextField();
		numTextField.setDataSet(vendeeDataSet);
		numTextField.setColumnName("VENDEE_NUM");

		normalPanel.add(numTextField, BorderLayout.CENTER);

		browseButton = new JdbButton();
		browseButton.setDataSet(vendeeDataSet);
		browseButton.setColumnName("VENDEE_NUM");
		browseButton.setMargin(new Insets(0, 0, 0, 0));
		browseButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		normalPanel.add(browseButton, BorderLayout.EAST);

		dateLabel = new JLabel();
		dateLabel.setText(DataModel.getDefault().getLabel("VENDEE.VENDEE_NAME"));
		dateLabel.setVisible(false);
		headerPanel2.add(dateLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0,
				java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		dateField = new JdbTextField();
		dateField.setEditable(false);
		dateField.setDataSet(vendeeDataSet);
		dateField.setColumnName("VENDEE_NAME");
		dateField.setVisible(false);
		headerPanel2.add(dateField, new GridBagConstraints(5, 2, 1, 1, 1, 0,
				java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
				0, 0));

		remarkLabel = new JLabel();
		remarkLabel.setText(DataModel.getDefault().getLabel(
				"VDE_WAREH.VDE_WAREH_NUM"));
		remarkLabel.setVisible(false);
		headerPanel2.add(remarkLabel, new GridBagConstraints(7, 2, 1, 1, 0, 0,
				java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ratioPanel = new JPanel();
		ratioPanel.setLayout(new BorderLayout());
		ratioPanel.setVisible(false);
		headerPanel2.add(ratioPanel, new GridBagConstraints(8, 2, 1, 1, 0, 0,
				java.awt.GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		codeField = new JdbTextField();
		codeField.setDataSet(vendeeDataSet);
		codeField.setColumnName("VDE_WAREH_NUM");
		ratioPanel.add(codeField);

		vdeWarehNumFindButton = new JdbButton();
		vdeWarehNumFindButton.setDataSet(vendeeDataSet);
		vdeWarehNumFindButton.setColumnName("VDE_WAREH_NUM");
		vdeWarehNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		vdeWarehNumFindButton.setIcon(new ImageIcon(this.getClass()
				.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		ratioPanel.add(vdeWarehNumFindButton, BorderLayout.EAST);

		vdeWarehNameLabel = new JLabel();
		vdeWarehNameLabel.setText(DataModel.getDefault().getLabel(
				"VDE_WAREH.VDE_WAREH_NAME"));
		vdeWarehNameLabel.setVisible(false);
		headerPanel2.add(vdeWarehNameLabel, new GridBagConstraints(10, 2, 1, 1,
				0, 0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		remarkField = new JdbTextField();
		remarkField.setDataSet(vendeeDataSet);
		remarkField.setColumnName("VDE_WAREH_NAME");
		remarkField.setEditable(false);
		remarkField.setVisible(false);

		headerPanel2.add(remarkField, new GridBagConstraints(11, 2, 1, 1, 0, 0,
				java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
				0, 0));

		ibcLabel = new JLabel();
		ibcLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
		ibcLabel.setVisible(false);
		headerPanel2.add(ibcLabel, new GridBagConstraints(1, 3, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		buttonPanel = new JPanel();
		buttonPanel.setLayout(new BorderLayout());
		buttonPanel.setVisible(false);
		headerPanel2.add(buttonPanel, new GridBagConstraints(2, 3, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// Bound to the current shopDataSet row, in the same way as the vendee fields.
		ibcField = new JdbTextField();
		ibcField.setDataSet(shopDataSet);
		ibcField.setColumnName("SHOP_NUM");
		buttonPanel.add(ibcField);

		ibcButton = new JdbButton();
		ibcButton.setDataSet(shopDataSet);
		ibcButton.setColumnName("SHOP_NUM");
		ibcButton.setMargin(new Insets(0, 0, 0, 0));
		ibcButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		buttonPanel.add(ibcButton, BorderLayout.EAST);

		ibcRemarkLabel = new JLabel();
		ibcRemarkLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
		ibcRemarkLabel.setVisible(false);
		headerPanel2.add(ibcRemarkLabel, new GridBagConstraints(4, 3, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		ibcRemarkField = new JdbTextField();
		ibcRemarkField.setEditable(false);
		ibcRemarkField.setDataSet(shopDataSet);
		ibcRemarkField.setColumnName("SHOP_NAME");
		ibcRemarkField.setVisible(false);
		headerPanel2.add(ibcRemarkField, new GridBagConstraints(5, 3, 1, 1, 1,
				0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
				0, 0));

		lineTabPanel = new JPanel();
		lineTabPanel.setLayout(new BorderLayout());
		// Placed in row 4 with vertical weight 1, so it absorbs any extra height in the header.
		headerPanel2.add(lineTabPanel, new GridBagConstraints(1, 4, 1, 1, 0, 1,
				java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 5), 0, 0));

		tabbedPane = new javax.swing.JTabbedPane();
		mainSplitPane.setBottomComponent(tabbedPane);

		// The cards are named "vendeePanel" and "shopPanel". Switching between them must use
		// exactly these names, because CardLayout looks cards up by string.
		cardLayout = new java.awt.CardLayout();

		cardPanel = new javax.swing.JPanel();
		cardPanel.setLayout(cardLayout);
		tabbedPane.addTab(DataModel.getDefault().getCaption("RCV_UNIT"), null,
				cardPanel, null);

		summaryPanel = new javax.swing.JPanel();
		summaryPanel.setLayout(new BorderLayout());
		cardPanel.add(summaryPanel, "vendeePanel");

		toolBar = new javax.swing.JToolBar(DataModel.getDefault().getCaption(
				"VENDEE"));
		summaryPanel.add(toolBar, java.awt.BorderLayout.NORTH);

		addRowButton = new javax.swing.JButton();
		addRowButton.setAction(vendeeNewAction);
		addRowButton.setText("");
		toolBar.add(addRowButton);

		resultClearButton = new javax.swing.JButton();
		resultClearButton.setAction(vendeeBatchAction);
		resultClearButton.setText("");
		toolBar.add(resultClearButton);

		suggestRefreshButton = new javax.swing.JButton();
		suggestRefreshButton.setAction(vendeeDeleteAction);
		suggestRefreshButton.setText("");
		toolBar.add(suggestRefreshButton);

		addProductButton = new javax.swing.JButton();
		addProductButton.setAction(vendeeClearAction);
		addProductButton.setText("");
		toolBar.add(addProductButton);

		detailScrollPane = new TableScrollPane();
		summaryPanel.add(detailScrollPane);

		vendeeTable = new JdbTable();
		vendeeTable.setName("vendeeTable");
		// Sized from the row height: 35 rows wide and 5 rows high. With a 16-pixel row that gives
		// 560 by 80 pixels.
		detailScrollPane.setPreferredSize(new java.awt.Dimension(vendeeTable
				.getRowHeight() * 35, vendeeTable.getRowHeight() * 5));
		detailScrollPane.setViewportView(vendeeTable);
		vendeeTable.setDataSet(vendeeDataSet);

		bodyPanel = new javax.swing.JPanel();
		bodyPanel.setLayout(new BorderLayout());
		cardPanel.add(bodyPanel, "shopPanel");

		shopToolBar = new javax.swing.JToolBar(DataModel.getDefault()
				.getCaption("SHOP"));
		bodyPanel.add(shopToolBar, java.awt.BorderLayout.NORTH);

		shopNewButton = new javax.swing.JButton();
		shopNewButton.setAction(shopNewAction);
		shopNewButton.setText("");
		shopToolBar.add(shopNewButton);

		shopBatchButton = new javax.swing.JButton();
		shopBatchButton.setAction(shopBatchAction);
		shopBatchButton.setText("");
		shopToolBar.add(shopBatchButton);

		shopDeleteButton = new javax.swing.JButton();
		shopDeleteButton.setAction(shopDeleteAction);
		shopDeleteButton.setText("");
		shopToolBar.add(shopDeleteButton);

		ibcTypeButton = new javax.swing.JButton();
		ibcTypeButton.setAction(shopClearAction);
		ibcTypeButton.setText("");
		shopToolBar.add(ibcTypeButton);

		tableScrollPane = new TableScrollPane();
		bodyPanel.add(tableScrollPane);

		shopTable = new JdbTable();
		shopTable.setName("shopTable");
		shopTable.setDataSet(shopDataSet);
		tableScrollPane
				.setPreferredSize(new java.awt.Dimension(shopTable
						.getRowHeight() * 35, shopTable.getRowHeight() * 5));
		tableScrollPane.setViewportView(shopTable);

		secondPerspectivePanel = new javax.swing.JPanel();
		secondPerspectivePanel.setLayout(new BorderLayout());
		tabbedPane.addTab(DataModel.getDefault().getCaption("SUGGESTION"), null,
				secondPerspectivePanel, null);

		suggestionToolBar = new javax.swing.JToolBar(DataModel.getDefault().getCaption(
				"SUGGESTION"));
		secondPerspectivePanel.add(suggestionToolBar, java.awt.BorderLayout.NORTH);

		actionButton2 = new javax.swing.JButton();
		actionButton2.setAction(suggestionRefreshAction);
		actionButton2.setText("");
		suggestionToolBar.add(actionButton2);
		suggestionToolBar.addSeparator();

		suggestionCalcButton = new javax.swing.JButton();
		suggestionCalcButton.setAction(suggestionSelectAction);
		suggestionCalcButton.setText("");
		suggestionToolBar.add(suggestionCalcButton);

		suggestionClearButton = new javax.swing.JButton();
		suggestionClearButton.setAction(suggestionSelectAllAction);
		suggestionClearButton.setText("");
		suggestionToolBar.add(suggestionClearButton);
		suggestionToolBar.addSeparator();

		spreadCheckBox = new JCheckBox();
		spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		spreadCheckBox
				.addActionListener(new SuggestionSpreadedCheckActionListener());
		suggestionToolBar.add(spreadCheckBox);

		suggestionMainPanel = new JPanel();
		suggestionMainPanel.setLayout(new BorderLayout());
		secondPerspectivePanel.add(suggestionMainPanel);

		suggestionSplitPane = new javax.swing.JSplitPane();
		suggestionSplitPane.setOneTouchExpandable(true);
		// The option and filter split sits at the top and the list panel fills the centre, so
		// extra height goes to the list.
		suggestionMainPanel.add(suggestionSplitPane, BorderLayout.NORTH);

		optionPanel = new JPanel();
		optionPanel.setLayout(new BorderLayout());
		suggestionSplitPane.setLeftComponent(optionPanel);
		optionPanel.setBorder(new javax.swing.border.TitledBorder(null,
				DataModel.getDefault().getCaption("OPTION"),
				javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
				javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));

		modePanel = new JPanel();
		GridBagLayout modePanelLayout = new GridBagLayout();
		modePanel.setLayout(modePanelLayout);
		optionPanel.add(modePanel, BorderLayout.NORTH);
		((GridBagLayout) modePanel.getLayout()).columnWidths = new int[] { 5,
				0, 0, 0, 5, 0, 0, 5, 0, 5 };

		modeLabel = new JLabel();
		modePanel.add(modeLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		modeLabel.setText(DataModel.getDefault().getLabel("MODE"));

		// Dynamic mode is the initial choice. Both radios share a listener class, which receives
		// deselect as well as select events.
		dynamicModeRadio = new JRadioButton();
		dynamicModeRadio.setSelected(true);
		dynamicModeRadio.addItemListener(new ModeItemListener());
		modePanel.add(dynamicModeRadio,
				new GridBagConstraints(2, 0, 1, 1, 0, 0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		dynamicModeRadio.setText(DataModel.getDefault().getCaption("DYNAMIC"));

		staticModeRadio = new JRadioButton();
		staticModeRadio.addItemListener(new ModeItemListener());
		modePanel.add(staticModeRadio,
				new GridBagConstraints(3, 0, 1, 1, 0, 0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));
		staticModeRadio.setText(DataModel.getDefault().getCaption("STATIC"));

		buttonGroup = new ButtonGroup();
		buttonGroup.add(dynamicModeRadio);
		buttonGroup.add(staticModeRadio);

		sellDaysLabel = new JLabel();
		modePanel.add(sellDaysLabel, new GridBagConstraints(5, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		sellDaysLabel.setText(resourceBundle.getString("SELL_DAYS")
				+ DataModel.getDefault().promptSymbol);

		sellDaysSpinner = new JSpinner();
		// Starts at 1. reservedDaysSpinner is left at the default spinner model value of 0.
		sellDaysSpinner.setValue(1);
		modePanel.add(sellDaysSpinner, new GridBagConstraints(6, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		includeTodayCheck = new JCheckBox();
		modePanel.add(includeTodayCheck,
				new GridBagConstraints(8, 0, 1, 1, 0, 0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		includeTodayCheck.setText(resourceBundle.getString("TODAY_INCLUDED"));

		modePanel2 = new JPanel();
		modePanel2.setLayout(new BorderLayout());
		modePanel.add(modePanel2, new GridBagConstraints(9, 0, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// The cards are named "dynamicOptionPanel" and "staticOptionPanel"; switching between them
		// must use these exact names.
		optionCardPanel = new JPanel();
		optionCardLayout = new CardLayout();
		optionCardPanel.setLayout(optionCardLayout);
		optionPanel.add(optionCardPanel);

		dynamicOptionPanel = new JPanel();
		GridBagLayout dynamicOptionPanelLayout = new GridBagLayout();
		dynamicOptionPanel.setLayout(dynamicOptionPanelLayout);
		optionCardPanel.add(dynamicOptionPanel, "dynamicOptionPanel");
		((GridBagLayout) dynamicOptionPanel.getLayout()).columnWidths = new int[] {
				5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 5 };

		intervalDaysLabel = new JLabel();
		intervalDaysLabel.setText(resourceBundle.getString("INTERVAL_DAYS")
				+ DataModel.getDefault().promptSymbol);
		dynamicOptionPanel.add(intervalDaysLabel, new GridBagConstraints(1, 0,
				1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		intervalDaysSpinner = new JSpinner();
		intervalDaysSpinner.setValue(1);
		dynamicOptionPanel.add(intervalDaysSpinner, new GridBagConstraints(2,
				0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		maxLabel = new JLabel();
		maxLabel.setText(resourceBundle.getString("RESERVED_DAYS")
				+ DataModel.getDefault().promptSymbol);

		dynamicOptionPanel.add(maxLabel, new GridBagConstraints(4, 0, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		reservedDaysSpinner = new JSpinner();
		dynamicOptionPanel.add(reservedDaysSpinner, new GridBagConstraints(5,
				0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		stepLabel = new JLabel();
		stepLabel.setText(resourceBundle.getString("TREND")
				+ DataModel.getDefault().promptSymbol);
		dynamicOptionPanel.add(stepLabel, new GridBagConstraints(7, 0, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		trendSpinner = new JSpinner();
		trendSpinner.setValue(1);
		dynamicOptionPanel.add(trendSpinner, new GridBagConstraints(8, 0, 1, 1,
				0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		stockAddedBox = new JCheckBox();
		stockAddedBox.setSelected(true);
		stockAddedBox.setText(resourceBundle.getString("STOCK_ADDED"));
		dynamicOptionPanel.add(stockAddedBox, new GridBagConstraints(10, 0, 1,
				1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		dynamicFillerPanel = new JPanel();
		dynamicFillerPanel.setLayout(new BorderLayout());
		// A weight of 1 makes this empty panel absorb spare width, which keeps the option controls
		// packed to the left.
		dynamicOptionPanel.add(dynamicFillerPanel, new GridBagConstraints(11,
				0, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		staticOptionPanel = new JPanel();
		GridBagLayout staticOptionPanelLayout = new GridBagLayout();
		staticOptionPanel.setLayout(staticOptionPanelLayout);
		optionCardPanel.add(staticOptionPanel, "staticOptionPanel");
		((GridBagLayout) staticOptionPanel.getLayout()).columnWidths = new int[] {
				0, 0, 7 };

		minStockRadio = new JRadioButton();
		minStockRadio.setText(DataModel.getDefault().getCaption(
				"WAREH_STK_LMT.MIN_STK"));
		// Minimum stock is the initial choice for static mode.
		minStockRadio.setSelected(true);
		staticOptionPanel.add(minStockRadio, new GridBagConstraints(0, 0, 1, 1,
				0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		bestStockRadio = new JRadioButton();
		bestStockRadio.setText(DataModel.getDefault().getCaption(
				"WAREH_STK_LMT.BEST_STK"));
		staticOptionPanel.add(bestStockRadio, new GridBagConstraints(1, 0, 1,
				1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		sizeModeGroup = new ButtonGroup();
		sizeModeGroup.add(minStockRadio);
		sizeModeGroup.add(bestStockRadio);

		bodyPanel2 = new JPanel();
		bodyPanel2.setLayout(new BorderLayout());
		staticOptionPanel.add(bodyPanel2, new GridBagConstraints(2, 0, 1, 1, 1,
				0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		filterPanel = new DataSetFilterPanel();
		filterPanel.setName("filterPanel");
		filterPanel.setBorder(new javax.swing.border.TitledBorder(null,
				DataModel.getDefault().getCaption("FILTER_CONDITIONS"),
				javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
				javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
		suggestionSplitPane.setRightComponent(filterPanel);
		searchPanel = new javax.swing.JPanel();
		searchPanel.setBorder(new javax.swing.border.TitledBorder(null,
				DataModel.getDefault().getCaption("LIST"),
				javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
				javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
		searchPanel.setLayout(new java.awt.BorderLayout());
		suggestionMainPanel.add(searchPanel);
		suggestScrollPane = new TableScrollPane();
		searchPanel.add(suggestScrollPane);
		suggestScrollPane.setName("sourcePane");

		suggestionTable = new JdbTable();
		suggestionTable.setName("suggestionTable");
		suggestionTable.setDataSet(suggestionDataSet);
		// Sized to 45 by 13 rows, larger than the other grids, because this is the main list of
		// the suggestion tab.
		suggestScrollPane.setPreferredSize(new java.awt.Dimension(
				suggestionTable.getRowHeight() * 45, suggestionTable
						.getRowHeight() * 13));
		suggestScrollPane.setViewportView(suggestionTable);
		// adpDtlTable is built here with resultDataSet as its data.
		summaryPanel2 = new javax.swing.JPanel();
		summaryPanel2.setLayout(new BorderLayout());
		lineScrollPane = new TableScrollPane();
		summaryPanel2.add(lineScrollPane);
		adpDtlTable = new JdbTable();
		adpDtlTable.setName("adpDtlTable");
		lineScrollPane.setViewportView(adpDtlTable);
		adpDtlTable.setDataSet(resultDataSet);

		resultTabPanel = new javax.swing.JPanel();
		resultTabPanel.setLayout(new BorderLayout());
		tabbedPane.addTab(DataModel.getDefault().getCaption("RESULT"), null,
				resultTabPanel, null);

		resultToolBar = new javax.swing.JToolBar(DataModel.getDefault()
				.getCaption("RESULT"));
		resultTabPanel.add(resultToolBar, java.awt.BorderLayout.NORTH);

		resultRefreshButton = new javax.swing.JButton();
		resultRefreshButton.setAction(resultDeleteAction);
		resultRefreshButton.setText("");
		resultToolBar.add(resultRefreshButton);

		refreshAllButton = new javax.swing.JButton();
		refreshAllButton.setAction(resultClearAction);
		refreshAllButton.setText("");
		resultToolBar.add(refreshAllButton);
		resultToolBar.addSeparator();

		autoRefilterCheck = new JCheckBox();
		autoRefilterCheck.setText(DataModel.getDefault()
				.getCaption("SHIELD"));
		// Toggling the shield check is handled by its item listener; the shield condition panel
		// below starts hidden.
		autoRefilterCheck.addItemListener(new ResultShieldCheckItemListener());
		resultToolBar.add(autoRefilterCheck);

		caSendBox = new JCheckBox();
		caSendBox.setText(DataModel.getDefault().getCaption("CA"));
		caSendBox.addItemListener(new ResultCaCheckItemListener());
		resultToolBar.add(caSendBox);
		// The CA check starts hidden and becomes usable only when code elsewhere shows it.
		caSendBox.setVisible(false);

		groupByRcvUnitCheckBox = new JCheckBox();
		groupByRcvUnitCheckBox
				.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		groupByRcvUnitCheckBox
				.addActionListener(new ResultSpreadedCheckActionListener());
		resultToolBar.add(groupByRcvUnitCheckBox);
		resultToolBar.addSeparator();

		filterOnChangeCheck = new JCheckBox();
		// The caption is a MessageFormat pattern whose {0} placeholder is filled with the
		// receiving unit caption.
		filterOnChangeCheck.setText(java.text.MessageFormat.format(
				DataModel.getDefault().getCaption("GROUP_BY"),
				DataModel.getDefault().getCaption("RCV_UNIT")));
		filterOnChangeCheck
				.addActionListener(new ResultGroupByRcvCheckActionListener());
		resultToolBar.add(filterOnChangeCheck);

		resultSplitPane = new javax.swing.JSplitPane();
		resultSplitPane.setOneTouchExpandable(true);
		resultSplitPane.setOrientation(javax.swing.JSplitPane.HORIZONTAL_SPLIT);
		resultTabPanel.add(resultSplitPane, java.awt.BorderLayout.CENTER);
		// A zero divider size hides the divider, so the user cannot drag it. The left
		// receiving-unit panel is also hidden at first.
		resultSplitPane.setDividerSize(0);

		recordPanel = new javax.swing.JPanel();
		recordPanel.setLayout(new BorderLayout());
		recordPanel.setVisible(false);
		recordPanel
				.setBorder(new javax.swing.border.TitledBorder(null,
						DataModel.getDefault().getCaption("RCV_UNIT"),
						javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
						javax.swing.border.TitledBorder.DEFAULT_POSITION, null,
						null));
		resultSplitPane.setLeftComponent(recordPanel);
		resultRcvScrollPane = new TableScrollPane();
		recordPanel.add(resultRcvScrollPane);
		resultRcvTable = new JdbTable();
		resultRcvTable.setName("resultRcvTable");
		resultRcvTable.setDataSet(historyDataSet);
		resultRcvScrollPane.setViewportView(resultRcvTable);
		// Sized to 10 by 8 rows as a narrow side list.
		resultRcvScrollPane.setPreferredSize(new java.awt.Dimension(
				resultRcvTable.getRowHeight() * 10, resultRcvTable
						.getRowHeight() * 8));
		caInfoPanel = new CaInfoPanel();
		caInfoPanel.setVisible(false);
		recordPanel.add(caInfoPanel, BorderLayout.SOUTH);

		lineListPanel = new javax.swing.JPanel();
		lineListPanel
				.setBorder(new javax.swing.border.TitledBorder(null,
						DataModel.getDefault().getCaption("LIST"),
						javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
						javax.swing.border.TitledBorder.DEFAULT_POSITION, null,
						null));
		lineListPanel.setLayout(new java.awt.BorderLayout());
		resultSplitPane.setRightComponent(lineListPanel);
		lineScrollPane2 = new TableScrollPane();
		lineListPanel.add(lineScrollPane2);

		resultTable = new JdbTable();
		resultTable.setName("resultTable");
		resultTable.setDataSet(allocDataSet2);
		lineScrollPane2.setViewportView(resultTable);
		// Sized to 25 by 15 rows for the result list.
		lineScrollPane2.setPreferredSize(new java.awt.Dimension(resultTable
				.getRowHeight() * 25, resultTable.getRowHeight() * 15));

		filterPanel2 = new DataSetFilterPanel();
		filterPanel2.setName("resultShieldPanel");
		filterPanel2
				.setBorder(new javax.swing.border.TitledBorder(
						null,
						DataModel.getDefault().getCaption("SHIELD_CONDITIONS"),
						javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
						javax.swing.border.TitledBorder.DEFAULT_POSITION, null,
						null));
		filterPanel2.setVisible(false);
		lineListPanel.add(filterPanel2, java.awt.BorderLayout.SOUTH);

		lineTabPanel2 = new javax.swing.JPanel();
		lineTabPanel2.setLayout(new BorderLayout());
		resultTabPanel.add(lineTabPanel2, java.awt.BorderLayout.SOUTH);
		footerFillerPanel = new javax.swing.JPanel();
		lineTabPanel2.add(footerFillerPanel);
		rowCountPanel = new javax.swing.JPanel();
		lineTabPanel2.add(rowCountPanel, java.awt.BorderLayout.EAST);
		lineLabel = new javax.swing.JLabel();
		rowCountPanel.add(lineLabel);
		lineLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		resultCountLabel = new JdbLabel();
		rowCountPanel.add(resultCountLabel);
		// Shows "0" as its initial text.
		resultCountLabel.setText("0");
		bottomPanel2 = new javax.swing.JPanel();
		bottomPanel2.setLayout(new BorderLayout());
		this.getContentPane().add(bottomPanel2, java.awt.BorderLayout.SOUTH);
	}
}
