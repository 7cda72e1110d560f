package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

/**
 * Frame for batch-adjusting purchase contract lines. The Source tab lists existing lines with
 * editable new quantities, and the Result tab collects lines to be written. Each side has a detail
 * data set and a box-item (Bxi) data set.
 */
public class PurchaseContractBatchAdjustFrame extends FunctionFrame {
	/**
	 * The bundle is looked up by package name plus ".Res", e.g.
	 * com.jalratro.crosslink.purchase.order.client.Res. If it cannot be found, loading this
	 * class fails.
	 */
	private static ResourceBundle resources = ResourceBundle.getBundle(PurchaseContractBatchAdjustFrame.class.getPackage().getName() + ".Res");

	private JSplitPane mainSplitPane;
	private JTabbedPane tabbedPane;
	private JPanel bottomPanel;
	private JPanel bottomWestPanel;
	private JPanel bottomCenterPanel;
	private JPanel sourcePanel;
	private JPanel sourceSouthPanel;
	private JPanel sourceTotalsPanel;
	private JdbLabel sourceBxiQtyLabel;
	private JLabel sourceBxiQtyCaption;
	private JLabel sourceQtyCaption;
	private JdbLabel sourceQtyLabel;
	private JLabel sourceValCaption;
	private JdbLabel sourceValLabel;
	private JLabel sourceBxiValCaption;
	private JdbLabel sourceBxiValLabel;
	private JdbLabel sourceBoxLabel;
	private JLabel sourceBoxCaption;
	private JLabel sourceRowCountCaption;
	private JdbLabel sourceRowCountLabel;
	private JPanel resultPanel;
	private JToolBar resultToolBar;
	private JPanel resultTablePanel;
	private TableScrollPane resultScrollPane;
	private JdbTable resultTable;
	private DataSetFilterPanel resultShieldPanel;
	private JPanel resultSouthPanel;
	private JPanel resultRowCountPanel;
	private JdbLabel resultBoxLabel;
	private JLabel resultBoxCaption;
	private JdbLabel resultBxiQtyLabel;
	private JLabel resultBxiQtyCaption;
	private JLabel resultQtyCaption;
	private JdbLabel resultQtyLabel;
	private JLabel resultValCaption;
	private JdbLabel resultValLabel;
	private JLabel resultBxiValCaption;
	private JdbLabel resultBxiValLabel;
	private JLabel resultRowCountCaption;
	private JdbLabel resultRowCountLabel;
	private JButton resultNewButton;
	private JButton resultDeleteButton;
	private JButton resultClearButton;
	private JCheckBox resultShieldCheckBox;
	private JCheckBox resultSpreadCheckBox;
	private JToolBar toolBar;
	private JButton closeButton;
	private JButton executeButton;
	private JPanel sourceHeaderPanel;
	private JToolBar sourceToolBar;
	private DataSetFilterPanel sourceFilterPanel;
	private JPanel sourceTablePanel;
	private TableScrollPane sourceScrollPane;
	private JdbTable sourceTable;
	private JButton sourceRefreshButton;
	private JButton sourceApplyButton;
	private JButton sourceDiscardButton;
	private JCheckBox sourceReplaceCheckBox;
	private JCheckBox eliminateArrivedCheckBox;
	private JCheckBox sourceSpreadCheckBox;
	private JCheckBox autoActionCheckBox;
	private JCheckBox bxiCheckBox;
	private JCheckBox allProductCheckBox;
	private JPanel sourceToolBarSpacer;
	private JPanel resultToolBarSpacer;
	private JPanel resultTotalsPanel;
	private JPanel replacePanel;
	private JLabel prodClsCodeLabel;
	private JPanel prodClsCodeFieldPanel;
	private JdbTextField prodClsCodeField;
	private JdbButton prodClsCodeButton;
	private JLabel colorLabel;
	private JPanel colorFieldPanel;
	private JdbComboBox colorCombo;
	private JdbButton colorButton;
	private JLabel editionLabel;
	private JdbComboBox editionCombo;
	private JButton replaceButton;
	private JPanel spacePanel;
	private JPanel toolBarSpacer;
	private JPanel sourceRowCountPanel;

	// Data Sets
	private StorageDataSet businessTypeDataSet;
	private StorageDataSet genericBooleanYNDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet actionColorDataSet;
	private StorageDataSet actionEditionDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet sourceDataSet;
	private TdDataSet sourceTdDataSet;
	private StorageDataSet sourceBxiDataSet;
	private TdDataSet sourceBxiTdDataSet;
	private StorageDataSet resultDataSet;
	private TdDataSet resultTdDataSet;
	private StorageDataSet resultBxiDataSet;
	private TdDataSet resultBxiTdDataSet;
	private StorageDataSet actionDataSet;

	// Actions
	private CloseAction closeAction = new CloseAction();
	private ExecutAction executAction = new ExecutAction();
	private SourceRefreshButtonAction sourceRefreshAction = new SourceRefreshButtonAction();
	private SourceApplyButtonAction sourceApplyAction = new SourceApplyButtonAction();
	private SourceDiscardButtonAction sourceDiscardAction = new SourceDiscardButtonAction();
	private SourceReplaceButtonAction sourceReplaceAction = new SourceReplaceButtonAction();
	private ResulNewButtonAction resultNewAction = new ResulNewButtonAction();
	private ResultDeleteButtonAction resultDeleteAction = new ResultDeleteButtonAction();
	private ResultClearButtonAction resultClearAction = new ResultClearButtonAction();

	// The box-item result columns delegate to the listeners of the matching result detail columns.
	private class ResultBxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			return PurchaseContractBatchAdjustFrame.this.resultDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener()
					.customEdit(dataSet, column);
		}
	}

	/**
	 * Validation of a box-item COLOR_ID runs the detail COLOR_ID check. If it throws, the change
	 * is rejected just as on the detail side.
	 */
	private class ResultBxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			PurchaseContractBatchAdjustFrame.this.resultDataSet.getColumn("COLOR_ID").getColumnChangeListener()
					.validate(dataSet, column, newValue);
		}
	}

	private class ResultBxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			PurchaseContractBatchAdjustFrame.this.resultDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener()
					.validate(dataSet, column, newValue);
		}
	}

	private class ResultBxiDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			return PurchaseContractBatchAdjustFrame.this.resultDataSet.getColumn("PROD_CLS_CODE").getColumnCustomEditListener()
					.customEdit(dataSet, column);
		}
	}

	/**
	 * Builds the data sets first and the Swing components after, because the labels, tables and
	 * fields bind to data sets that must already exist. Inside each data set, listeners are
	 * attached before the TdDataSet wrapper is opened.
	 */
	private void buildComponents() throws Exception {

		// Begin of InitStorageDataSets

		businessTypeDataSet = new StorageDataSet();
		genericBooleanYNDataSet = new StorageDataSet();
		sourceDataSet = new StorageDataSet();
		colorDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		resultDataSet = new StorageDataSet();
		sourceBxiDataSet = new StorageDataSet();
		resultBxiDataSet = new StorageDataSet();
		actionColorDataSet = new StorageDataSet();
		actionEditionDataSet = new StorageDataSet();
		actionDataSet = new StorageDataSet();

		// DataSet column definitions: actionDataSet

		Column actionProdClsIdColumn = new Column();
		actionProdClsIdColumn.setVisible(0);
		actionProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

		Column actionProdClsCodeColumn = new Column();
		actionProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		actionProdClsCodeColumn.setCustomEditable(true);
		// The Replace panel columns use the SourceRpl listeners, not the result listeners, so
		// lookups there follow their own rules.
		actionProdClsCodeColumn.addColumnChangeListener(new SourceRplDataSetProdClsCodeColumnChangeListener());
		actionProdClsCodeColumn.addColumnCustomEditListener(new SourceRplDataSetProdClsCodeColumnCustomEditListener());

		Column actionColorIdColumn = new Column();
		actionColorIdColumn.addColumnChangeListener(new SourceRplDataSetColorIdColumnChangeListener());
		actionColorIdColumn.setVisible(0);
		actionColorIdColumn.setModel("PRODUCT.COLOR_ID");

		// The color code and name pick lists read actionColorDataSet, not colorDataSet, so the
		// Replace panel can offer a different color list from the grids.
		Column actionColorCodeColumn = new Column();
		actionColorCodeColumn.setPickList(new PickListDescriptor(actionColorDataSet,
				new java.lang.String[] { "COLOR_ID" },
				new java.lang.String[] { "COLOR_CODE" },
				new java.lang.String[] { "COLOR_ID" }, "COLOR_CODE",
				true));
		actionColorCodeColumn.setModel("COLOR.COLOR_CODE");
		actionColorCodeColumn.setEditable(false);

		Column actionColorNameColumn = new Column();
		actionColorNameColumn.setCustomEditable(true);
		actionColorNameColumn.addColumnCustomEditListener(new SourceRplDataSetColorNameColumnCustomEditListener());
		actionColorNameColumn.setPickList(new PickListDescriptor(actionColorDataSet,
				new java.lang.String[] { "COLOR_ID" },
				new java.lang.String[] { "COLOR_NAME" },
				new java.lang.String[] { "COLOR_ID" },
				"COLOR_NAME", true));
		actionColorNameColumn.setModel("COLOR.COLOR_NAME");

		Column actionEditionColumn = new Column();
		actionEditionColumn.setModel("PRODUCT.EDITION");
		actionEditionColumn.setVisible(0);
		actionEditionColumn.setEditable(false);

		Column actionEditionDescColumn = new Column();
		actionEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		// The edition description maps the CODE of actionEditionDataSet back into this set's
		// EDITION column.
		actionEditionDescColumn.setPickList(new PickListDescriptor(actionEditionDataSet,
				new java.lang.String[] { "CODE" },
				new java.lang.String[] { "DESCRIPTION" },
				new java.lang.String[] { "EDITION" }, "DESCRIPTION",
				true));

		actionDataSet.setColumns(new Column[] { actionProdClsIdColumn, actionProdClsCodeColumn,
				actionColorIdColumn, actionColorCodeColumn, actionColorNameColumn,
				actionEditionColumn, actionEditionDescColumn });
		actionDataSet.isOpen();

		// DataSet column definitions: sourceDataSet

		Column sourcePucNumColumn = new Column();
		sourcePucNumColumn.setModel("PUC.PUC_NUM");
		sourcePucNumColumn.setEditable(false);

		Column sourcePucTypeColumn = new Column();
		sourcePucTypeColumn.setModel("PUC.PUC_TYPE");
		sourcePucTypeColumn.setVisible(0);

		Column sourceDocDateColumn = new Column();
		sourceDocDateColumn.setModel("PSC.DOC_DATE");
		sourceDocDateColumn.setEditable(false);

		Column sourceVenderIdColumn = new Column();
		sourceVenderIdColumn.setVisible(0);
		sourceVenderIdColumn.setModel("VENDER.VENDER_ID");

		Column sourceVenderNumColumn = new Column();
		sourceVenderNumColumn.setModel("VENDER.VENDER_NUM");

		Column sourceVenderNameColumn = new Column();
		sourceVenderNameColumn.setModel("VENDER.VENDER_NAME");

		Column sourceProdCatIdColumn = new Column();
		sourceProdCatIdColumn.setModel("PSC.PROD_CAT_ID");
		sourceProdCatIdColumn.setVisible(0);

		Column sourceProdIdColumn = new Column();
		sourceProdIdColumn.setVisible(0);
		sourceProdIdColumn.setModel("PSC_DTL.PROD_ID");

		Column sourceProdCodeColumn = new Column();
		sourceProdCodeColumn.setModel("PRODUCT.PROD_CODE");
		sourceProdCodeColumn.setEditable(false);

		Column sourceProdNameColumn = new Column();
		sourceProdNameColumn.setEditable(false);
		sourceProdNameColumn.setModel("PROD_CLS.PROD_NAME");

		Column sourceSpecGrpIdColumn = new Column();
		sourceSpecGrpIdColumn.setVisible(0);
		sourceSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");

		Column sourceQtyDigitColumn = new Column();
		sourceQtyDigitColumn.setVisible(0);
		sourceQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");

		Column sourceProdClsIdColumn = new Column();
		sourceProdClsIdColumn.setVisible(0);
		sourceProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

		Column sourceProdClsCodeColumn = new Column();
		sourceProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		sourceProdClsCodeColumn.setEditable(false);

		Column sourceColorIdColumn = new Column();
		sourceColorIdColumn.setVisible(0);
		sourceColorIdColumn.setModel("PRODUCT.COLOR_ID");
		sourceColorIdColumn.setEditable(false);

		Column sourceColorCodeColumn = new Column();
		sourceColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
				new java.lang.String[] { "COLOR_ID" },
				new java.lang.String[] { "COLOR_CODE" },
				new java.lang.String[] { "COLOR_ID" }, "COLOR_CODE",
				true));
		sourceColorCodeColumn.setVisible(0);
		sourceColorCodeColumn.setModel("COLOR.COLOR_CODE");
		sourceColorCodeColumn.setEditable(false);

		Column sourceColorNameColumn = new Column();
		sourceColorNameColumn.setEditable(false);
		sourceColorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
				new java.lang.String[] { "COLOR_ID" },
				new java.lang.String[] { "COLOR_NAME" },
				new java.lang.String[] { "COLOR_ID" }, "COLOR_NAME",
				true));
		sourceColorNameColumn.setModel("COLOR.COLOR_NAME");

		Column sourceEditionColumn = new Column();
		sourceEditionColumn.setModel("PRODUCT.EDITION");
		sourceEditionColumn.setVisible(0);
		sourceEditionColumn.setEditable(false);

		Column sourceEditionDescColumn = new Column();
		sourceEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		sourceEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
				new java.lang.String[] { "CODE" },
				new java.lang.String[] { "DESCRIPTION" },
				new java.lang.String[] { "EDITION" }, "DESCRIPTION",
				true));
		sourceEditionDescColumn.setEditable(false);

		Column sourceSpecIdColumn = new Column();
		sourceSpecIdColumn.setVisible(0);
		sourceSpecIdColumn.setModel("PRODUCT.SPEC_ID");

		Column sourceSpecCodeColumn = new Column();
		sourceSpecCodeColumn.setPickList(new PickListDescriptor(specDataSet,
				new java.lang.String[] { "SPEC_ID" },
				new java.lang.String[] { "SPEC_CODE" },
				new java.lang.String[] { "SPEC_ID" }, "SPEC_CODE",
				true));
		sourceSpecCodeColumn.setVisible(0);
		sourceSpecCodeColumn.setModel("SPEC.SPEC_CODE");

		Column sourceSpecNumColumn = new Column();
		sourceSpecNumColumn.setPickList(new PickListDescriptor(specDataSet,
				new java.lang.String[] { "SPEC_ID" },
				new java.lang.String[] { "SPEC_NUM" },
				new java.lang.String[] { "SPEC_ID" }, "SPEC_NUM",
				true));
		sourceSpecNumColumn.setWidth(6);
		sourceSpecNumColumn.setVisible(0);
		sourceSpecNumColumn.setModel("SPEC.SPEC_NUM");

		Column sourceSpecNameColumn = new Column();
		sourceSpecNameColumn.setEditable(false);
		sourceSpecNameColumn.setVisible(0);
		sourceSpecNameColumn.setPickList(new PickListDescriptor(specDataSet,
				new java.lang.String[] { "SPEC_ID" },
				new java.lang.String[] { "SPEC_NAME" },
				new java.lang.String[] { "SPEC_ID" }, "SPEC_NAME",
				true));
		sourceSpecNameColumn.setModel("SPEC.SPEC_NAME");

		Column sourceRtnaRateColumn = new Column();
		sourceRtnaRateColumn.setModel("PSC_DTL.RTNA_RATE");
		sourceRtnaRateColumn.setEditable(false);

		Column sourceUnitPriceColumn = new Column();
		sourceUnitPriceColumn.setModel("PSC_DTL.UNIT_PRICE");
		sourceUnitPriceColumn.setEditable(false);

		Column sourceDiscRateColumn = new Column();
		sourceDiscRateColumn.setModel("PSC_DTL.DISC_RATE");
		sourceDiscRateColumn.setEditable(false);

		Column sourceFnlPriceColumn = new Column();
		sourceFnlPriceColumn.setModel("PSC_DTL.FNL_PRICE");
		sourceFnlPriceColumn.setEditable(false);

		Column sourceTaxRateColumn = new Column();
		sourceTaxRateColumn.setModel("PSC_DTL.TAX_RATE");
		sourceTaxRateColumn.setEditable(false);

		Column sourceMkUnitPriceColumn = new Column();
		sourceMkUnitPriceColumn.setModel("PSC_DTL.MK_UNIT_PRICE");
		sourceMkUnitPriceColumn.setEditable(false);

		Column sourceQtyColumn = new Column();
		sourceQtyColumn.setModel("PSC_DTL.QTY");
		sourceQtyColumn.setEditable(false);

		Column sourceValColumn = new Column();
		sourceValColumn.setModel("PSC_DTL.VAL");
		sourceValColumn.setEditable(false);

		Column sourceRcvQtyColumn = new Column();
		sourceRcvQtyColumn.setEditable(false);
		sourceRcvQtyColumn.setModel("PSC_DTL.RCV_QTY");

		// NEW_QTY reuses the PSC_DTL.QTY model under its own name, so the original QTY and the
		// adjusted quantity sit side by side in one row. Only NEW_QTY is editable, and its change
		// listener drives the adjustment.
		Column sourceNewQtyColumn = new Column();
		sourceNewQtyColumn.addColumnChangeListener(new SourceDtlDataSetNewQtyColumnChangeListener());
		sourceNewQtyColumn.setModel("PSC_DTL.QTY");
		sourceNewQtyColumn.setColumnName("NEW_QTY");
		sourceNewQtyColumn.setCaption(resources.getString("NEW_QTY"));
		sourceNewQtyColumn.setWidth(8);

		// NEW_VAL is read-only, so it changes only through code, not by typing in the grid.
		Column sourceNewValColumn = new Column();
		sourceNewValColumn.setModel("PSC_DTL.VAL");
		sourceNewValColumn.setEditable(false);
		sourceNewValColumn.setColumnName("NEW_VAL");
		sourceNewValColumn.setCaption(resources.getString("NEW_VAL"));
		sourceNewValColumn.setWidth(8);

		// QTY_SUM totals NEW_QTY, not QTY, so the footer shows adjusted totals. For example, new
		// quantities of 3 and 5 give 8, whatever the original quantities were.
		Column sourceQtySumColumn = new Column();
		sourceQtySumColumn.setModel("PSC_DTL.QTY");
		sourceQtySumColumn.setColumnName("QTY_SUM");
		sourceQtySumColumn.setAgg(new AggDescriptor(null, "NEW_QTY",
				new SumAggOperator()));
		sourceQtySumColumn.setCalcType(2);

		// VAL_SUM likewise totals NEW_VAL, the adjusted values.
		Column sourceValSumColumn = new Column();
		sourceValSumColumn.setAgg(new AggDescriptor(null, "NEW_VAL",
				new SumAggOperator()));
		sourceValSumColumn.setCalcType(2);
		sourceValSumColumn.setModel("PSC_DTL.VAL");
		sourceValSumColumn.setColumnName("VAL_SUM");

		Column sourceRemarksColumn = new Column();
		sourceRemarksColumn.setModel("PSC_DTL.REMARKS");
		sourceRemarksColumn.setEditable(false);

		sourceDataSet.setColumns(new Column[] { sourcePucNumColumn, sourcePucTypeColumn,
				sourceDocDateColumn, sourceVenderIdColumn, sourceVenderNumColumn,
				sourceVenderNameColumn, sourceProdCatIdColumn, sourceProdIdColumn,
				sourceProdCodeColumn, sourceProdNameColumn, sourceSpecGrpIdColumn,
				sourceQtyDigitColumn, sourceProdClsIdColumn, sourceProdClsCodeColumn,
				sourceColorIdColumn, sourceColorCodeColumn, sourceColorNameColumn,
				sourceEditionColumn, sourceEditionDescColumn, sourceSpecIdColumn,
				sourceSpecCodeColumn, sourceSpecNumColumn, sourceSpecNameColumn,
				sourceRtnaRateColumn, sourceUnitPriceColumn, sourceDiscRateColumn,
				sourceFnlPriceColumn, sourceTaxRateColumn, sourceMkUnitPriceColumn,
				sourceQtyColumn, sourceValColumn, sourceRcvQtyColumn, sourceNewQtyColumn,
				sourceNewValColumn, sourceQtySumColumn, sourceValSumColumn,
				sourceRemarksColumn });
		sourceDataSet.open();
		// Inserts are disabled, so source rows come only from loading and never from the grid.
		sourceDataSet.setEnableInsert(false);

		// TdDataSet: sourceTdDataSet
		sourceTdDataSet = new TdDataSet();

		// DataSet column definitions: sourceBxiDataSet

		Column sourceBxiPucNumColumn = new Column();
		sourceBxiPucNumColumn.setModel("PUC.PUC_NUM");
		sourceBxiPucNumColumn.setEditable(false);

		Column sourceBxiDocDateColumn = new Column();
		sourceBxiDocDateColumn.setModel("PSC.DOC_DATE");
		sourceBxiDocDateColumn.setEditable(false);

		Column sourceBxiVenderIdColumn = new Column();
		sourceBxiVenderIdColumn.setVisible(0);
		sourceBxiVenderIdColumn.setModel("VENDER.VENDER_ID");

		Column sourceBxiVenderNumColumn = new Column();
		sourceBxiVenderNumColumn.setModel("VENDER.VENDER_NUM");

		Column sourceBxiVenderNameColumn = new Column();
		sourceBxiVenderNameColumn.setModel("VENDER.VENDER_NAME");

		Column sourceBxiProdCatIdColumn = new Column();
		sourceBxiProdCatIdColumn.setModel("PSC.PROD_CAT_ID");
		sourceBxiProdCatIdColumn.setVisible(0);

		Column sourceBxiProdIdColumn = new Column();
		sourceBxiProdIdColumn.setVisible(0);
		sourceBxiProdIdColumn.setModel("PSC_DTL.PROD_ID");

		Column sourceBxiProdCodeColumn = new Column();
		sourceBxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");
		sourceBxiProdCodeColumn.setEditable(false);

		Column sourceBxiProdNameColumn = new Column();
		sourceBxiProdNameColumn.setEditable(false);
		sourceBxiProdNameColumn.setModel("PROD_CLS.PROD_NAME");

		Column sourceBxiSpecGrpIdColumn = new Column();
		sourceBxiSpecGrpIdColumn.setVisible(0);
		sourceBxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");

		Column sourceBxiQtyDigitColumn = new Column();
		sourceBxiQtyDigitColumn.setVisible(0);
		sourceBxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");

		Column sourceBxiProdClsIdColumn = new Column();
		sourceBxiProdClsIdColumn.setVisible(0);
		sourceBxiProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

		Column sourceBxiProdClsCodeColumn = new Column();
		sourceBxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		sourceBxiProdClsCodeColumn.setEditable(false);

		Column sourceBxiColorIdColumn = new Column();
		sourceBxiColorIdColumn.setVisible(0);
		sourceBxiColorIdColumn.setModel("PRODUCT.COLOR_ID");

		Column sourceBxiColorCodeColumn = new Column();
		sourceBxiColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
				new java.lang.String[] { "COLOR_ID" },
				new java.lang.String[] { "COLOR_CODE" },
				new java.lang.String[] { "COLOR_ID" }, "COLOR_CODE",
				true));
		sourceBxiColorCodeColumn.setVisible(0);
		sourceBxiColorCodeColumn.setModel("COLOR.COLOR_CODE");
		sourceBxiColorCodeColumn.setEditable(false);

		Column sourceBxiColorNameColumn = new Column();
		sourceBxiColorNameColumn.setEditable(false);
		sourceBxiColorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
				new java.lang.String[] { "COLOR_ID" },
				new java.lang.String[] { "COLOR_NAME" },
				new java.lang.String[] { "COLOR_ID" }, "COLOR_NAME",
				true));
		sourceBxiColorNameColumn.setModel("COLOR.COLOR_NAME");

		Column sourceBxiEditionColumn = new Column();
		sourceBxiEditionColumn.setModel("PRODUCT.EDITION");
		sourceBxiEditionColumn.setVisible(0);
		sourceBxiEditionColumn.setEditable(false);

		Column sourceBxiEditionDescColumn = new Column();
		sourceBxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		sourceBxiEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
				new java.lang.String[] { "CODE" },
				new java.lang.String[] { "DESCRIPTION" },
				new java.lang.String[] { "EDITION" }, "DESCRIPTION",
				true));
		sourceBxiEditionDescColumn.setEditable(false);

		Column sourceBxiSpecIdColumn = new Column();
		sourceBxiSpecIdColumn.setVisible(0);
		sourceBxiSpecIdColumn.setModel("PRODUCT.SPEC_ID");

		Column sourceBxiSpecCodeColumn = new Column();
		sourceBxiSpecCodeColumn.setPickList(new PickListDescriptor(specDataSet,
				new java.lang.String[] { "SPEC_ID" },
				new java.lang.String[] { "SPEC_CODE" },
				new java.lang.String[] { "SPEC_ID" }, "SPEC_CODE",
				true));
		sourceBxiSpecCodeColumn.setVisible(0);
		sourceBxiSpecCodeColumn.setModel("SPEC.SPEC_CODE");

		Column sourceBxiSpecNumColumn = new Column();
		sourceBxiSpecNumColumn.setPickList(new PickListDescriptor(specDataSet,
				new java.lang.String[] { "SPEC_ID" },
				new java.lang.String[] { "SPEC_NUM" },
				new java.lang.String[] { "SPEC_ID" }, "SPEC_NUM",
				true));
		sourceBxiSpecNumColumn.setWidth(6);
		sourceBxiSpecNumColumn.setVisible(0);
		sourceBxiSpecNumColumn.setModel("SPEC.SPEC_NUM");

		Column sourceBxiSpecNameColumn = new Column();
		sourceBxiSpecNameColumn.setEditable(false);
		sourceBxiSpecNameColumn.setPickList(new PickListDescriptor(specDataSet,
				new java.lang.String[] { "SPEC_ID" },
				new java.lang.String[] { "SPEC_NAME" },
				new java.lang.String[] { "SPEC_ID" }, "SPEC_NAME",
				true));
		sourceBxiSpecNameColumn.setModel("SPEC.SPEC_NAME");

		Column sourceBxiEgnStrColumn = new Column();
		sourceBxiEgnStrColumn.setVisible(0);
		sourceBxiEgnStrColumn.setModel("PSC_BXI.EGN_STR");

		Column sourceBxiSatIdColumn = new Column();
		sourceBxiSatIdColumn.setModel("PSC_BXI.SAT_ID");
		sourceBxiSatIdColumn.setVisible(0);

		Column sourceBxiSatNumColumn = new Column();
		sourceBxiSatNumColumn.setModel("SAT.SAT_NUM");
		sourceBxiSatNumColumn.setEditable(false);

		Column sourceBxiRtnaRateColumn = new Column();
		sourceBxiRtnaRateColumn.setModel("PSC_DTL.RTNA_RATE");
		sourceBxiRtnaRateColumn.setEditable(false);

		Column sourceBxiUnitPriceColumn = new Column();
		sourceBxiUnitPriceColumn.setModel("PSC_DTL.UNIT_PRICE");
		sourceBxiUnitPriceColumn.setEditable(false);

		Column sourceBxiDiscRateColumn = new Column();
		sourceBxiDiscRateColumn.setModel("PSC_DTL.DISC_RATE");
		sourceBxiDiscRateColumn.setEditable(false);

		Column sourceBxiFnlPriceColumn = new Column();
		sourceBxiFnlPriceColumn.setModel("PSC_DTL.FNL_PRICE");
		sourceBxiFnlPriceColumn.setEditable(false);

		Column sourceBxiTaxRateColumn = new Column();
		sourceBxiTaxRateColumn.setModel("PSC_DTL.TAX_RATE");
		sourceBxiTaxRateColumn.setEditable(false);

		Column sourceBxiTaxColumn = new Column();
		sourceBxiTaxColumn.setEditable(false);
		sourceBxiTaxColumn.setVisible(0);
		sourceBxiTaxColumn.setModel("PSC_DTL.TAX");

		Column sourceBxiMkUnitPriceColumn = new Column();
		sourceBxiMkUnitPriceColumn.setModel("PSC_DTL.MK_UNIT_PRICE");
		sourceBxiMkUnitPriceColumn.setEditable(false);

		Column sourceBxiMkvColumn = new Column();
		sourceBxiMkvColumn.setEditable(false);
		sourceBxiMkvColumn.setVisible(0);
		sourceBxiMkvColumn.setModel("PSC_DTL.MKV");

		Column sourceBxiUnitCodeColumn = new Column();
		sourceBxiUnitCodeColumn.setEditable(false);
		sourceBxiUnitCodeColumn.setModel("BXI_UNIT.BXI_UNIT_CODE");

		Column sourceBxiUnitNameColumn = new Column();
		sourceBxiUnitNameColumn.setEditable(false);
		sourceBxiUnitNameColumn.setModel("BXI_UNIT.BXI_UNIT_NAME");

		Column sourceBxiUnitQtyColumn = new Column();
		sourceBxiUnitQtyColumn.setModel("PSC_BXI.UNIT_QTY");
		sourceBxiUnitQtyColumn.setEditable(false);

		Column sourceBxiBoxColumn = new Column();
		sourceBxiBoxColumn.setModel("PSC_BXI.BOX");
		sourceBxiBoxColumn.setEditable(false);

		Column sourceBxiRcvBoxColumn = new Column();
		sourceBxiRcvBoxColumn.setEditable(false);
		sourceBxiRcvBoxColumn.setModel("PSC_BXI.RCV_BOX");

		Column sourceBxiQtyColumn = new Column();
		sourceBxiQtyColumn.setModel("PSC_DTL.QTY");
		sourceBxiQtyColumn.setEditable(false);

		// NEW_BOX is the editable box count, kept next to the original BOX and RCV_BOX.
		Column sourceBxiNewBoxColumn = new Column();
		sourceBxiNewBoxColumn.setModel("PSC_BXI.BOX");
		sourceBxiNewBoxColumn.setColumnName("NEW_BOX");
		sourceBxiNewBoxColumn.setCaption(resources.getString("NEW_BOX"));
		sourceBxiNewBoxColumn.setWidth(8);

		// BOX_QTY and BOX_VAL are computed per row and feed the hidden BOX_QTY_SUM and BOX_VAL_SUM
		// totals.
		Column sourceBxiBoxQtyColumn = new Column();
		sourceBxiBoxQtyColumn.setModel("PSC_DTL.QTY");
		sourceBxiBoxQtyColumn.setColumnName("BOX_QTY");
		sourceBxiBoxQtyColumn.setEditable(false);
		sourceBxiBoxQtyColumn.setCalcType(1);

		Column sourceBxiBoxValColumn = new Column();
		sourceBxiBoxValColumn.setModel("PSC_DTL.VAL");
		sourceBxiBoxValColumn.setColumnName("BOX_VAL");
		sourceBxiBoxValColumn.setEditable(false);
		sourceBxiBoxValColumn.setCalcType(1);

		// BOX_SUM totals NEW_BOX, the adjusted box counts. For example, 2 and 4 new boxes give 6.
		Column sourceBxiBoxSumColumn = new Column();
		sourceBxiBoxSumColumn.setModel("PSC_BXI.BOX");
		sourceBxiBoxSumColumn.setColumnName("BOX_SUM");
		sourceBxiBoxSumColumn.setAgg(new AggDescriptor(null, "NEW_BOX",
				new SumAggOperator()));
		sourceBxiBoxSumColumn.setCalcType(2);

		Column sourceBxiBoxQtySumColumn = new Column();
		sourceBxiBoxQtySumColumn.setVisible(0);
		sourceBxiBoxQtySumColumn.setModel("PSC_DTL.QTY");
		sourceBxiBoxQtySumColumn.setColumnName("BOX_QTY_SUM");
		sourceBxiBoxQtySumColumn.setAgg(new AggDescriptor(null, "BOX_QTY",
				new SumAggOperator()));
		sourceBxiBoxQtySumColumn.setCalcType(2);

		Column sourceBxiBoxValSumColumn = new Column();
		sourceBxiBoxValSumColumn.setVisible(0);
		sourceBxiBoxValSumColumn.setModel("PSC_DTL.VAL");
		sourceBxiBoxValSumColumn.setColumnName("BOX_VAL_SUM");
		sourceBxiBoxValSumColumn.setAgg(new AggDescriptor(null, "BOX_VAL",
				new SumAggOperator()));
		sourceBxiBoxValSumColumn.setCalcType(2);

		Column sourceBxiRemarksColumn = new Column();
		sourceBxiRemarksColumn.setModel("PSC_BXI.REMARKS");

		sourceBxiDataSet.setColumns(new Column[] { sourceBxiPucNumColumn, sourceBxiDocDateColumn,
				sourceBxiVenderIdColumn, sourceBxiVenderNumColumn, sourceBxiVenderNameColumn,
				sourceBxiProdCatIdColumn, sourceBxiProdIdColumn, sourceBxiProdCodeColumn,
				sourceBxiProdNameColumn, sourceBxiSpecGrpIdColumn, sourceBxiQtyDigitColumn,
				sourceBxiProdClsIdColumn, sourceBxiProdClsCodeColumn, sourceBxiColorIdColumn,
				sourceBxiColorCodeColumn, sourceBxiColorNameColumn, sourceBxiEditionColumn,
				sourceBxiEditionDescColumn, sourceBxiSpecIdColumn, sourceBxiSpecCodeColumn,
				sourceBxiSpecNumColumn, sourceBxiSpecNameColumn, sourceBxiEgnStrColumn,
				sourceBxiSatIdColumn, sourceBxiSatNumColumn, sourceBxiRtnaRateColumn,
				sourceBxiUnitPriceColumn, sourceBxiDiscRateColumn, sourceBxiFnlPriceColumn,
				sourceBxiTaxRateColumn, sourceBxiTaxColumn, sourceBxiMkUnitPriceColumn,
				sourceBxiMkvColumn, sourceBxiUnitCodeColumn, sourceBxiUnitNameColumn,
				sourceBxiUnitQtyColumn, sourceBxiBoxColumn, sourceBxiRcvBoxColumn,
				sourceBxiQtyColumn, sourceBxiNewBoxColumn, sourceBxiBoxQtyColumn,
				sourceBxiBoxValColumn, sourceBxiBoxSumColumn, sourceBxiBoxQtySumColumn,
				sourceBxiBoxValSumColumn, sourceBxiRemarksColumn });
		sourceBxiDataSet.open();

		// TdDataSet: sourceBxiTdDataSet
		sourceBxiTdDataSet = new TdDataSet();
		// The load-row listener is added before setDataSet and open, so every row loaded through
		// the wrapper passes through it.
		sourceBxiTdDataSet.addLoadRowListener(new SourceBxiTdDataSetLoadRowListener());
		sourceBxiTdDataSet.setDataSet(sourceBxiDataSet);
		sourceBxiTdDataSet.open();

		// DataSet column definitions: resultDataSet

		Column resultPucNumColumn = new Column();
		// The PUC number is custom-editable on the result side, so a user can aim a new result row
		// at a chosen contract.
		resultPucNumColumn.setCustomEditable(true);
		resultPucNumColumn.addColumnCustomEditListener(new ResultDtlDataSetPucNumColumnCustomEditListener());
		resultPucNumColumn.addColumnChangeListener(new ResultDtlDataSetPucNumColumnChangeListener());
		resultPucNumColumn.setModel("PUC.PUC_NUM");

		Column resultVenderIdColumn = new Column();
		resultVenderIdColumn.setVisible(0);
		resultVenderIdColumn.setModel("VENDER.VENDER_ID");

		Column resultVenderNumColumn = new Column();
		resultVenderNumColumn.setModel("VENDER.VENDER_NUM");

		Column resultVenderNameColumn = new Column();
		resultVenderNameColumn.setModel("VENDER.VENDER_NAME");

		Column resultProdCatIdColumn = new Column();
		resultProdCatIdColumn.setModel("PSC.PROD_CAT_ID");
		resultProdCatIdColumn.setVisible(0);

		Column resultProdClsIdColumn = new Column();
		resultProdClsIdColumn.setVisible(0);
		resultProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

		// The product class code is hidden but still custom-editable, and the box-item forwarders
		// call the listeners attached here.
		Column resultProdClsCodeColumn = new Column();
		resultProdClsCodeColumn.setVisible(0);
		resultProdClsCodeColumn.setCustomEditable(true);
		resultProdClsCodeColumn.addColumnCustomEditListener(new ResultDtlDataSetProdClsCodeColumnCustomEditListener());
		resultProdClsCodeColumn.addColumnChangeListener(new ResultDtlDataSetProdClsCodeColumnChangeListener());
		resultProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

		Column resultProdIdColumn = new Column();
		resultProdIdColumn.setVisible(0);
		resultProdIdColumn.setModel("PSC_DTL.PROD_ID");

		Column resultProdCodeColumn = new Column();
		resultProdCodeColumn.setCustomEditable(true);
		resultProdCodeColumn.addColumnCustomEditListener(new ResultDtlDataSetProdCodeColumnCustomEditListener());
		resultProdCodeColumn.addColumnChangeListener(new ResultDtlDataSetProdCodeColumnChangeListener());
		resultProdCodeColumn.setModel("PRODUCT.PROD_CODE");

		Column resultProdNameColumn = new Column();
		resultProdNameColumn.setEditable(false);
		resultProdNameColumn.setModel("PROD_CLS.PROD_NAME");

		Column resultSpecGrpIdColumn = new Column();
		resultSpecGrpIdColumn.setVisible(0);
		resultSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");

		Column resultQtyDigitColumn = new Column();
		resultQtyDigitColumn.setVisible(0);
		resultQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");

		Column resultColorIdColumn = new Column();
		resultColorIdColumn.setVisible(0);
		resultColorIdColumn.addColumnChangeListener(new ResultDtlDataSetColorIdColumnChangeListener());
		resultColorIdColumn.setModel("PRODUCT.COLOR_ID");

		Column resultColorCodeColumn = new Column();
		resultColorCodeColumn.setCustomEditable(true);
		resultColorCodeColumn.addColumnCustomEditListener(new ResultDtlDataSetColorCodeColumnCustomEditListener());
		resultColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
				new java.lang.String[] { "COLOR_ID" },
				new java.lang.String[] { "COLOR_CODE" },
				new java.lang.String[] { "COLOR_ID" }, "COLOR_CODE",
				true));
		resultColorCodeColumn.setVisible(0);
		resultColorCodeColumn.setModel("COLOR.COLOR_CODE");

		Column resultColorNameColumn = new Column();
		resultColorNameColumn.setEditable(false);
		resultColorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
				new java.lang.String[] { "COLOR_ID" },
				new java.lang.String[] { "COLOR_NAME" },
				new java.lang.String[] { "COLOR_ID" }, "COLOR_NAME",
				true));
		resultColorNameColumn.setModel("COLOR.COLOR_NAME");

		Column resultEditionColumn = new Column();
		resultEditionColumn.setModel("PRODUCT.EDITION");
		resultEditionColumn.setVisible(0);

		Column resultEditionDescColumn = new Column();
		resultEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		resultEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
				new java.lang.String[] { "CODE" },
				new java.lang.String[] { "DESCRIPTION" },
				new java.lang.String[] { "EDITION" }, "DESCRIPTION",
				true));
		resultEditionDescColumn.setEditable(false);

		Column resultSpecIdColumn = new Column();
		resultSpecIdColumn.setVisible(0);
		resultSpecIdColumn.setModel("PRODUCT.SPEC_ID");

		Column resultSpecCodeColumn = new Column();
		resultSpecCodeColumn.setPickList(new PickListDescriptor(specDataSet,
				new java.lang.String[] { "SPEC_ID" },
				new java.lang.String[] { "SPEC_CODE" },
				new java.lang.String[] { "SPEC_ID" }, "SPEC_CODE",
				true));
		resultSpecCodeColumn.setVisible(0);
		resultSpecCodeColumn.setModel("SPEC.SPEC_CODE");

		Column resultSpecNumColumn = new Column();
		resultSpecNumColumn.setPickList(new PickListDescriptor(specDataSet,
				new java.lang.String[] { "SPEC_ID" },
				new java.lang.String[] { "SPEC_NUM" },
				new java.lang.String[] { "SPEC_ID" }, "SPEC_NUM",
				true));
		resultSpecNumColumn.setWidth(6);
		resultSpecNumColumn.setVisible(0);
		resultSpecNumColumn.setModel("SPEC.SPEC_NUM");

		Column resultSpecNameColumn = new Column();
		resultSpecNameColumn.setEditable(false);
		resultSpecNameColumn.setPickList(new PickListDescriptor(specDataSet,
				new java.lang.String[] { "SPEC_ID" },
				new java.lang.String[] { "SPEC_NAME" },
				new java.lang.String[] { "SPEC_ID" }, "SPEC_NAME",
				true));
		resultSpecNameColumn.setModel("SPEC.SPEC_NAME");

		Column resultRtnaRateColumn = new Column();
		resultRtnaRateColumn.setModel("PSC_DTL.RTNA_RATE");
		resultRtnaRateColumn.setEditable(false);

		Column resultUnitPriceColumn = new Column();
		resultUnitPriceColumn.setModel("PSC_DTL.UNIT_PRICE");
		resultUnitPriceColumn.setEditable(false);

		Column resultDiscRateColumn = new Column();
		resultDiscRateColumn.setModel("PSC_DTL.DISC_RATE");
		resultDiscRateColumn.setEditable(false);

		Column resultFnlPriceColumn = new Column();
		resultFnlPriceColumn.setModel("PSC_DTL.FNL_PRICE");
		resultFnlPriceColumn.setEditable(false);

		Column resultTaxRateColumn = new Column();
		resultTaxRateColumn.setModel("PSC_DTL.TAX_RATE");
		resultTaxRateColumn.setEditable(false);

		Column resultMkUnitPriceColumn = new Column();
		resultMkUnitPriceColumn.setModel("PSC_DTL.MK_UNIT_PRICE");
		resultMkUnitPriceColumn.setEditable(false);

		// Editing QTY in the result grid triggers its change listener. VAL is read-only, so it
		// changes only through code.
		Column resultQtyColumn = new Column();
		resultQtyColumn.addColumnChangeListener(new ResultDtlDataSetQtyColumnChangeListener());
		resultQtyColumn.setModel("PSC_DTL.QTY");

		Column resultValColumn = new Column();
		resultValColumn.setModel("PSC_DTL.VAL");
		resultValColumn.setEditable(false);

		// The result totals sum QTY and VAL directly, because result rows have no separate
		// new-value columns.
		Column resultQtySumColumn = new Column();
		resultQtySumColumn.setCalcType(2);
		resultQtySumColumn.setModel("PSC_DTL.QTY");
		resultQtySumColumn.setColumnName("QTY_SUM");
		resultQtySumColumn.setAgg(new AggDescriptor(null, "QTY",
				new SumAggOperator()));

		Column resultValSumColumn = new Column();
		resultValSumColumn.setCalcType(2);
		resultValSumColumn.setAgg(new AggDescriptor(null, "VAL",
				new SumAggOperator()));
		resultValSumColumn.setModel("PSC_DTL.VAL");
		resultValSumColumn.setColumnName("VAL_SUM");

		Column resultRemarksColumn = new Column();
		resultRemarksColumn.setModel("PSC_DTL.REMARKS");
		resultRemarksColumn.setEditable(false);

		resultDataSet.setColumns(new Column[] { resultPucNumColumn, resultVenderIdColumn,
				resultVenderNumColumn, resultVenderNameColumn, resultProdCatIdColumn,
				resultProdClsIdColumn, resultProdClsCodeColumn, resultProdIdColumn,
				resultProdCodeColumn, resultProdNameColumn, resultSpecGrpIdColumn,
				resultQtyDigitColumn, resultColorIdColumn, resultColorCodeColumn,
				resultColorNameColumn, resultEditionColumn, resultEditionDescColumn,
				resultSpecIdColumn, resultSpecCodeColumn, resultSpecNumColumn,
				resultSpecNameColumn, resultRtnaRateColumn, resultUnitPriceColumn,
				resultDiscRateColumn, resultFnlPriceColumn, resultTaxRateColumn,
				resultMkUnitPriceColumn, resultQtyColumn, resultValColumn,
				resultQtySumColumn, resultValSumColumn, resultRemarksColumn });
		// The row filter listener decides which result rows are shown. The Shield option works
		// through it.
		resultDataSet.addRowFilterListener(new ResultDataSetRowFilterListener());

		// TdDataSet: resultTdDataSet
		resultTdDataSet = new TdDataSet();
		// Keys are validated on the wrapper, so result rows with conflicting keys can be rejected
		// when they are written through it.
		resultTdDataSet.addKeysValidateListener(new ResultTdDataSetKeysValidateListener());

		// DataSet column definitions: resultBxiDataSet

		Column resultBxiPucNumColumn = new Column();
		resultBxiPucNumColumn.setCustomEditable(true);
		resultBxiPucNumColumn.addColumnCustomEditListener(new ResultBxiDataSetPucNumColumnCustomEditListener());
		resultBxiPucNumColumn.addColumnChangeListener(new ResultBxiDataSetPucNumColumnChangeListener());
		resultBxiPucNumColumn.setModel("PUC.PUC_NUM");

		Column resultBxiVenderIdColumn = new Column();
		resultBxiVenderIdColumn.setVisible(0);
		resultBxiVenderIdColumn.setModel("VENDER.VENDER_ID");

		Column resultBxiVenderNumColumn = new Column();
		resultBxiVenderNumColumn.setModel("VENDER.VENDER_NUM");

		Column resultBxiVenderNameColumn = new Column();
		resultBxiVenderNameColumn.setModel("VENDER.VENDER_NAME");

		Column resultBxiProdCatIdColumn = new Column();
		resultBxiProdCatIdColumn.setModel("PSC.PROD_CAT_ID");
		resultBxiProdCatIdColumn.setVisible(0);

		Column resultBxiProdClsIdColumn = new Column();
		resultBxiProdClsIdColumn.setVisible(0);
		resultBxiProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

		Column resultBxiProdClsCodeColumn = new Column();
		resultBxiProdClsCodeColumn.setCustomEditable(true);
		resultBxiProdClsCodeColumn.addColumnCustomEditListener(new ResultBxiDataSetProdClsCodeColumnCustomEditListener());
		resultBxiProdClsCodeColumn.addColumnChangeListener(new ResultBxiDataSetProdClsCodeColumnChangeListener());
		resultBxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

		Column resultBxiProdIdColumn = new Column();
		resultBxiProdIdColumn.setVisible(0);
		// Unlike the other sets, the box-item result product id is modelled on SUP.PROD_ID.
		resultBxiProdIdColumn.setModel("SUP.PROD_ID");

		Column resultBxiProdCodeColumn = new Column();
		resultBxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");
		resultBxiProdCodeColumn.setEditable(false);

		Column resultBxiProdNameColumn = new Column();
		resultBxiProdNameColumn.setEditable(false);
		resultBxiProdNameColumn.setModel("PROD_CLS.PROD_NAME");

		Column resultBxiSpecGrpIdColumn = new Column();
		resultBxiSpecGrpIdColumn.setVisible(0);
		resultBxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");

		Column resultBxiQtyDigitColumn = new Column();
		resultBxiQtyDigitColumn.setVisible(0);
		resultBxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");

		Column resultBxiColorIdColumn = new Column();
		resultBxiColorIdColumn.setVisible(0);
		resultBxiColorIdColumn.addColumnChangeListener(new ResultBxiDataSetColorIdColumnChangeListener());
		resultBxiColorIdColumn.setModel("PRODUCT.COLOR_ID");

		Column resultBxiColorCodeColumn = new Column();
		resultBxiColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
				new java.lang.String[] { "COLOR_ID" },
				new java.lang.String[] { "COLOR_CODE" },
				new java.lang.String[] { "COLOR_ID" }, "COLOR_CODE",
				true));
		resultBxiColorCodeColumn.setVisible(0);
		resultBxiColorCodeColumn.setCustomEditable(true);
		resultBxiColorCodeColumn.addColumnCustomEditListener(new ResultBxiDataSetColorCodeColumnCustomEditListener());
		resultBxiColorCodeColumn.setModel("COLOR.COLOR_CODE");

		Column resultBxiColorNameColumn = new Column();
		resultBxiColorNameColumn.setEditable(false);
		resultBxiColorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
				new java.lang.String[] { "COLOR_ID" },
				new java.lang.String[] { "COLOR_NAME" },
				new java.lang.String[] { "COLOR_ID" }, "COLOR_NAME",
				true));
		resultBxiColorNameColumn.setModel("COLOR.COLOR_NAME");

		Column resultBxiEditionColumn = new Column();
		resultBxiEditionColumn.setModel("PRODUCT.EDITION");
		resultBxiEditionColumn.setVisible(0);

		Column resultBxiEditionDescColumn = new Column();
		resultBxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		resultBxiEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
				new java.lang.String[] { "CODE" },
				new java.lang.String[] { "DESCRIPTION" },
				new java.lang.String[] { "EDITION" }, "DESCRIPTION",
				true));
		resultBxiEditionDescColumn.setEditable(false);

		Column resultBxiSpecIdColumn = new Column();
		resultBxiSpecIdColumn.setVisible(0);
		resultBxiSpecIdColumn.setModel("PRODUCT.SPEC_ID");

		Column resultBxiSpecCodeColumn = new Column();
		resultBxiSpecCodeColumn.setPickList(new PickListDescriptor(specDataSet,
				new java.lang.String[] { "SPEC_ID" },
				new java.lang.String[] { "SPEC_CODE" },
				new java.lang.String[] { "SPEC_ID" }, "SPEC_CODE",
				true));
		resultBxiSpecCodeColumn.setVisible(0);
		resultBxiSpecCodeColumn.setModel("SPEC.SPEC_CODE");

		Column resultBxiSpecNumColumn = new Column();
		resultBxiSpecNumColumn.setPickList(new PickListDescriptor(specDataSet,
				new java.lang.String[] { "SPEC_ID" },
				new java.lang.String[] { "SPEC_NUM" },
				new java.lang.String[] { "SPEC_ID" }, "SPEC_NUM",
				true));
		resultBxiSpecNumColumn.setWidth(6);
		resultBxiSpecNumColumn.setVisible(0);
		resultBxiSpecNumColumn.setModel("SPEC.SPEC_NUM");

		Column resultBxiSpecNameColumn = new Column();
		resultBxiSpecNameColumn.setEditable(false);
		resultBxiSpecNameColumn.setPickList(new PickListDescriptor(specDataSet,
				new java.lang.String[] { "SPEC_ID" },
				new java.lang.String[] { "SPEC_NAME" },
				new java.lang.String[] { "SPEC_ID" }, "SPEC_NAME",
				true));
		resultBxiSpecNameColumn.setModel("SPEC.SPEC_NAME");

		Column resultBxiEgnStrColumn = new Column();
		resultBxiEgnStrColumn.setVisible(0);
		resultBxiEgnStrColumn.setModel("PSC_BXI.EGN_STR");

		Column resultBxiSatIdColumn = new Column();
		resultBxiSatIdColumn.setModel("PSC_BXI.SAT_ID");
		resultBxiSatIdColumn.setVisible(0);

		Column resultBxiSatNumColumn = new Column();
		resultBxiSatNumColumn.setModel("SAT.SAT_NUM");

		Column resultBxiRtnaRateColumn = new Column();
		resultBxiRtnaRateColumn.setModel("PSC_DTL.RTNA_RATE");
		resultBxiRtnaRateColumn.setEditable(false);

		Column resultBxiUnitPriceColumn = new Column();
		resultBxiUnitPriceColumn.setModel("PSC_DTL.UNIT_PRICE");
		resultBxiUnitPriceColumn.setEditable(false);

		Column resultBxiDiscRateColumn = new Column();
		resultBxiDiscRateColumn.setModel("PSC_DTL.DISC_RATE");
		resultBxiDiscRateColumn.setEditable(false);

		Column resultBxiFnlPriceColumn = new Column();
		resultBxiFnlPriceColumn.setModel("PSC_DTL.FNL_PRICE");
		resultBxiFnlPriceColumn.setEditable(false);

		Column resultBxiTaxRateColumn = new Column();
		resultBxiTaxRateColumn.setModel("PSC_DTL.TAX_RATE");
		resultBxiTaxRateColumn.setEditable(false);

		Column resultBxiTaxColumn = new Column();
		resultBxiTaxColumn.setEditable(false);
		resultBxiTaxColumn.setVisible(0);
		resultBxiTaxColumn.setModel("PSC_DTL.TAX");

		Column resultBxiMkUnitPriceColumn = new Column();
		resultBxiMkUnitPriceColumn.setModel("PSC_DTL.MK_UNIT_PRICE");
		resultBxiMkUnitPriceColumn.setEditable(false);

		Column resultBxiMkvColumn = new Column();
		resultBxiMkvColumn.setEditable(false);
		resultBxiMkvColumn.setVisible(0);
		resultBxiMkvColumn.setModel("PSC_DTL.MKV");

		Column resultBxiUnitCodeColumn = new Column();
		resultBxiUnitCodeColumn.setEditable(false);
		resultBxiUnitCodeColumn.setModel("BXI_UNIT.BXI_UNIT_CODE");

		Column resultBxiUnitNameColumn = new Column();
		resultBxiUnitNameColumn.setEditable(false);
		resultBxiUnitNameColumn.setModel("BXI_UNIT.BXI_UNIT_NAME");

		Column resultBxiUnitQtyColumn = new Column();
		resultBxiUnitQtyColumn.setModel("PSC_BXI.UNIT_QTY");
		resultBxiUnitQtyColumn.setEditable(false);

		Column resultBxiBoxColumn = new Column();
		resultBxiBoxColumn.setModel("PSC_BXI.BOX");

		Column resultBxiQtyColumn = new Column();
		// The box-item result quantity takes its model from EGN_TBL_DTL.QTY and has its own change
		// listener.
		resultBxiQtyColumn.setModel("EGN_TBL_DTL.QTY");
		resultBxiQtyColumn.addColumnChangeListener(new ResultBxiDataSetQtyColumnChangeListener());

		Column resultBxiValColumn = new Column();
		resultBxiValColumn.setEditable(false);
		resultBxiValColumn.setModel("PSC_DTL.VAL");

		// BOX_SUM here totals BOX, the editable box count in result rows.
		Column resultBxiBoxSumColumn = new Column();
		resultBxiBoxSumColumn.setModel("PSC_BXI.BOX");
		resultBxiBoxSumColumn.setColumnName("BOX_SUM");
		resultBxiBoxSumColumn.setAgg(new AggDescriptor(null, "BOX",
				new SumAggOperator()));
		resultBxiBoxSumColumn.setCalcType(2);

		Column resultBxiRemarksColumn = new Column();
		resultBxiRemarksColumn.setModel("PSC_BXI.REMARKS");

		resultBxiDataSet.setColumns(new Column[] { resultBxiPucNumColumn, resultBxiVenderIdColumn,
				resultBxiVenderNumColumn, resultBxiVenderNameColumn, resultBxiProdCatIdColumn,
				resultBxiProdClsIdColumn, resultBxiProdClsCodeColumn, resultBxiProdIdColumn,
				resultBxiProdCodeColumn, resultBxiProdNameColumn, resultBxiSpecGrpIdColumn,
				resultBxiQtyDigitColumn, resultBxiColorIdColumn, resultBxiColorCodeColumn,
				resultBxiColorNameColumn, resultBxiEditionColumn, resultBxiEditionDescColumn,
				resultBxiSpecIdColumn, resultBxiSpecCodeColumn, resultBxiSpecNumColumn,
				resultBxiSpecNameColumn, resultBxiEgnStrColumn, resultBxiSatIdColumn,
				resultBxiSatNumColumn, resultBxiRtnaRateColumn, resultBxiUnitPriceColumn,
				resultBxiDiscRateColumn, resultBxiFnlPriceColumn, resultBxiTaxRateColumn,
				resultBxiTaxColumn, resultBxiMkUnitPriceColumn, resultBxiMkvColumn,
				resultBxiUnitCodeColumn, resultBxiUnitNameColumn, resultBxiUnitQtyColumn,
				resultBxiBoxColumn, resultBxiQtyColumn, resultBxiValColumn,
				resultBxiBoxSumColumn, resultBxiRemarksColumn });
		resultBxiDataSet.open();

		// TdDataSet: resultBxiTdDataSet
		resultBxiTdDataSet = new TdDataSet();
		// All three listeners are added before setDataSet and open, so they see the very first
		// load.
		resultBxiTdDataSet.addKeysValidateListener(new ResultBxiTdDataSetTdKeysValidateListener());
		resultBxiTdDataSet.addLoadRowListener(new ResultBxiTdDataSetLoadRowListener());
		resultBxiTdDataSet.addColumnChangeListener(new ResultBxiTdDataSetColumnChangeListener());
		resultBxiTdDataSet.setDataSet(resultBxiDataSet);
		resultBxiTdDataSet.open();

		// End of InitStorageDataSets

		// Begin of InitFrame

		setTitle(resources.getString("PURCHASE_CONTRACT_BATCH_ADJUST"));
		// The window close button does nothing on its own. Closing is left to code that handles
		// the close event, such as CloseAction.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setResizable(true);
		setIconifiable(true);
		setMaximizable(true);
		setClosable(true);

		// End of InitFrame

		// Begin of InitComponents

		// InitComponent: toolBar
		toolBar = new JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));
		getContentPane().add(toolBar, BorderLayout.NORTH);

		// InitComponent: closeButton
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// setAction copies the action's name into the button text, so the text is blanked to leave
		// an icon-only toolbar button. The same applies to the other toolbar buttons.
		closeButton.setText("");
		toolBar.add(closeButton);
		toolBar.addSeparator();

		// InitComponent: executeButton
		executeButton = new JButton();
		executeButton.setAction(executAction);
		executeButton.setText("");
		toolBar.add(executeButton);
		toolBar.addSeparator();

		// InitComponent: autoActionCheckBox
		autoActionCheckBox = new JCheckBox();
		// The caption is built by filling the "AUTO_ACTION" pattern with the "CHECK" caption
		// through MessageFormat.
		autoActionCheckBox.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("AUTO_ACTION"),
				new Object[] { DataModel.getDefault().getCaption("CHECK") }));
		// Auto action starts switched on.
		autoActionCheckBox.setSelected(true);
		toolBar.add(autoActionCheckBox);

		// InitComponent: toolBarSpacer
		toolBarSpacer = new JPanel();
		toolBar.add(toolBarSpacer);

		// InitComponent: bxiCheckBox
		bxiCheckBox = new JCheckBox();
		bxiCheckBox.setText(DataModel.getDefault().getCaption("PSC.BXI_ENABLED"));
		// Toggling this box fires the item listener. The Bxi total labels start hidden, which
		// matches the box starting unticked.
		bxiCheckBox.addItemListener(new BxiEnabledCheckBoxItemListener());
		toolBar.add(bxiCheckBox);

		// InitComponent: mainSplitPane
		mainSplitPane = new JSplitPane();
		mainSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		mainSplitPane.setOneTouchExpandable(true);
		getContentPane().add(mainSplitPane, BorderLayout.CENTER);

		// The top of the split pane stays empty, so the tabbed pane is the only content. The
		// one-touch arrows can still move the divider.
		mainSplitPane.setTopComponent(null);

		// InitComponent: tabbedPane
		tabbedPane = new JTabbedPane();
		mainSplitPane.setBottomComponent(tabbedPane);

		// InitComponent: sourcePanel
		sourcePanel = new JPanel();
		sourcePanel.setLayout(new BorderLayout());
		tabbedPane.addTab(DataModel.getDefault().getCaption("SOURCE"),
				sourcePanel);

		// InitComponent: sourceHeaderPanel
		sourceHeaderPanel = new JPanel();
		sourceHeaderPanel.setLayout(new BorderLayout());
		sourcePanel.add(sourceHeaderPanel, BorderLayout.NORTH);

		// InitComponent: sourceToolBar
		sourceToolBar = new JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));
		sourceHeaderPanel.add(sourceToolBar, BorderLayout.NORTH);

		// InitComponent: sourceRefreshButton
		sourceRefreshButton = new JButton();
		sourceRefreshButton.setAction(sourceRefreshAction);
		sourceRefreshButton.setText("");
		sourceToolBar.add(sourceRefreshButton);
		sourceToolBar.addSeparator();

		// InitComponent: sourceApplyButton
		sourceApplyButton = new JButton();
		sourceApplyButton.setAction(sourceApplyAction);
		sourceApplyButton.setText("");
		sourceToolBar.add(sourceApplyButton);
		sourceToolBar.addSeparator();

		// InitComponent: sourceDiscardButton
		sourceDiscardButton = new JButton();
		sourceDiscardButton.setAction(sourceDiscardAction);
		sourceDiscardButton.setText("");
		sourceToolBar.add(sourceDiscardButton);
		sourceToolBar.addSeparator();

		// InitComponent: sourceReplaceCheckBox
		sourceReplaceCheckBox = new JCheckBox();
		sourceReplaceCheckBox.setText(DataModel.getDefault().getCaption("REPLACE"));
		sourceReplaceCheckBox.addItemListener(new SourceReplaceCheckItemListener());
		sourceToolBar.add(sourceReplaceCheckBox);
		sourceToolBar.addSeparator();

		// InitComponent: eliminateArrivedCheckBox
		eliminateArrivedCheckBox = new JCheckBox();
		eliminateArrivedCheckBox.setText(resources.getString("ELIMINATE_THE_ARRIVED"));
		sourceToolBar.add(eliminateArrivedCheckBox);

		// InitComponent: sourceToolBarSpacer
		sourceToolBarSpacer = new JPanel();
		sourceToolBar.add(sourceToolBarSpacer);

		// InitComponent: allProductCheckBox
		allProductCheckBox = new JCheckBox();
		allProductCheckBox.setText(resources.getString("ALL_PRODUCT"));
		sourceToolBar.add(allProductCheckBox);

		// InitComponent: sourceSpreadCheckBox
		sourceSpreadCheckBox = new JCheckBox();
		sourceSpreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		sourceSpreadCheckBox.addItemListener(new SourceSpreadedCheckItemListener());
		sourceToolBar.add(sourceSpreadCheckBox);

		// InitComponent: sourceFilterPanel
		sourceFilterPanel = new DataSetFilterPanel();
		sourceFilterPanel.setName("dataSetFilterPanel");
		sourceFilterPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("FILTER_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		sourceHeaderPanel.add(sourceFilterPanel, BorderLayout.CENTER);

		// InitComponent: sourceTablePanel
		sourceTablePanel = new JPanel();
		sourceTablePanel.setBorder(new TitledBorder(null, MessageFormat
				.format(DataModel.getDefault().getCaption("LIST_OF"),
						new Object[] { DataModel.getDefault().getCaption(
								"SOURCE") }),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		sourceTablePanel.setLayout(new BorderLayout());
		sourcePanel.add(sourceTablePanel, BorderLayout.CENTER);

		// InitComponent: sourceScrollPane
		sourceScrollPane = new TableScrollPane();
		sourceTablePanel.add(sourceScrollPane, BorderLayout.CENTER);

		// InitComponent: sourceTable
		sourceTable = new JdbTable();
		sourceTable.setName("sourceTable");
		sourceTable.setDataSet(sourceDataSet);
		sourceScrollPane.setViewportView(sourceTable);
		// Preferred size is scaled by row height so it follows the font. With a row height of 16
		// this gives 720 by 240 pixels, i.e. 15 rows visible.
		sourceScrollPane.setPreferredSize(new Dimension(sourceTable
				.getRowHeight() * 45, sourceTable.getRowHeight() * 15));

		// InitComponent: sourceSouthPanel
		sourceSouthPanel = new JPanel();
		sourceSouthPanel.setLayout(new BorderLayout());
		sourcePanel.add(sourceSouthPanel, BorderLayout.SOUTH);

		// InitComponent: sourceTotalsPanel
		sourceTotalsPanel = new JPanel();
		GridBagLayout sourceTotalsLayout = new GridBagLayout();
		// columnWidths sets minimum widths. Only the last of the 11 columns gets a 5-pixel
		// trailing gap, and the rest size to their content.
		sourceTotalsLayout.rowHeights = new int[1];
		sourceTotalsLayout.columnWidths = new int[11];
		sourceTotalsLayout.columnWidths[10] = 5;
		sourceTotalsPanel.setLayout(sourceTotalsLayout);
		sourceSouthPanel.add(sourceTotalsPanel, BorderLayout.WEST);

		// InitComponent: sourceBoxCaption
		sourceBoxCaption = new JLabel();
		// The box total caption and label start hidden, like the other Bxi totals.
		sourceBoxCaption.setText(DataModel.getDefault().getLabel("PSC.TTL_BOX"));
		sourceBoxCaption.setVisible(false);
		sourceTotalsPanel.add(sourceBoxCaption, new GridBagConstraints(0, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 0), 0, 0));

		// InitComponent: sourceBoxLabel
		sourceBoxLabel = new JdbLabel();
		sourceBoxLabel.setText("0");
		// sourceBoxLabel, sourceBxiQtyLabel and sourceBxiValLabel bind to sourceBxiTdDataSet, so
		// they read box-item totals rather than detail totals.
		sourceBoxLabel.setDataSet(sourceBxiTdDataSet);
		sourceBoxLabel.setVisible(false);
		sourceTotalsPanel.add(sourceBoxLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// InitComponent: sourceBxiQtyCaption
		sourceBxiQtyCaption = new JLabel();
		sourceBxiQtyCaption.setText(DataModel.getDefault().getLabel("TTL_QTY"));
		sourceBxiQtyCaption.setVisible(false);
		sourceTotalsPanel.add(sourceBxiQtyCaption, new GridBagConstraints(2, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 0), 0, 0));

		// InitComponent: sourceBxiQtyLabel
		sourceBxiQtyLabel = new JdbLabel();
		sourceBxiQtyLabel.setDataSet(sourceBxiTdDataSet);
		sourceBxiQtyLabel.setVisible(false);
		sourceBxiQtyLabel.setText("0");
		sourceTotalsPanel.add(sourceBxiQtyLabel, new GridBagConstraints(3, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// InitComponent: sourceQtyCaption
		sourceQtyCaption = new JLabel();
		sourceQtyCaption.setText(DataModel.getDefault().getLabel("TTL_QTY"));
		sourceTotalsPanel.add(sourceQtyCaption, new GridBagConstraints(4, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 0), 0, 0));

		// InitComponent: sourceQtyLabel
		sourceQtyLabel = new JdbLabel();
		sourceQtyLabel.setDataSet(sourceDataSet);
		sourceQtyLabel.setText("0");
		sourceTotalsPanel.add(sourceQtyLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// InitComponent: sourceValCaption
		sourceValCaption = new JLabel();
		sourceValCaption.setText(DataModel.getDefault().getLabel("TTL_VAL"));
		sourceTotalsPanel.add(sourceValCaption, new GridBagConstraints(6, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 0), 0, 0));

		// InitComponent: sourceValLabel
		sourceValLabel = new JdbLabel();
		sourceValLabel.setDataSet(sourceDataSet);
		sourceValLabel.setText("0");
		sourceTotalsPanel.add(sourceValLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// InitComponent: sourceBxiValCaption
		sourceBxiValCaption = new JLabel();
		sourceBxiValCaption.setText(DataModel.getDefault().getLabel("TTL_VAL"));
		// The Bxi value caption and label use the same grid cells (6 and 7) as the detail value
		// pair. The Bxi pair starts hidden, so while it stays hidden only the detail value pair
		// shows in those cells.
		sourceTotalsPanel.add(sourceBxiValCaption, new GridBagConstraints(6, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 0), 0, 0));

		// InitComponent: sourceBxiValLabel
		sourceBxiValLabel = new JdbLabel();
		sourceBxiValLabel.setDataSet(sourceBxiTdDataSet);
		sourceBxiValLabel.setText("0");
		sourceBxiValLabel.setVisible(false);
		sourceTotalsPanel.add(sourceBxiValLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// InitComponent: sourceRowCountPanel
		sourceRowCountPanel = new JPanel();
		GridBagLayout sourceRowCountLayout = new GridBagLayout();
		sourceRowCountLayout.rowHeights = new int[1];
		sourceRowCountLayout.columnWidths = new int[2];
		sourceRowCountPanel.setLayout(sourceRowCountLayout);
		sourceSouthPanel.add(sourceRowCountPanel, BorderLayout.EAST);

		// InitComponent: sourceRowCountCaption
		sourceRowCountCaption = new JLabel();
		sourceRowCountCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		sourceRowCountPanel.add(sourceRowCountCaption, new GridBagConstraints(0, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 0), 0, 0));

		// InitComponent: sourceRowCountLabel
		sourceRowCountLabel = new JdbLabel();
		// The row count label starts at "0" and has no data set bound here.
		sourceRowCountLabel.setText("0");
		sourceRowCountPanel.add(sourceRowCountLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(5, 0, 5, 5), 0, 0));

		// InitComponent: replacePanel
		replacePanel = new JPanel();
		sourceSouthPanel.add(replacePanel, BorderLayout.NORTH);
		replacePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("REPLACE"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout replaceLayout = new GridBagLayout();
		// There are two rows, the second a 5-pixel gap below the fields.
		replaceLayout.rowHeights = new int[2];
		replaceLayout.rowHeights[1] = 5;
		// Columns 0, 3, 6, 9 and 11 are 5-pixel spacers between the label and field pairs. The
		// remaining columns hold product class, color, edition, the spacer panel and the button.
		replaceLayout.columnWidths = new int[12];
		replaceLayout.columnWidths[0] = 5;
		replaceLayout.columnWidths[3] = 5;
		replaceLayout.columnWidths[6] = 5;
		replaceLayout.columnWidths[9] = 5;
		replaceLayout.columnWidths[11] = 5;
		replacePanel.setLayout(replaceLayout);

		// InitComponent: prodClsCodeLabel
		prodClsCodeLabel = new JLabel();
		prodClsCodeLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_CLS_CODE"));
		replacePanel.add(prodClsCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// InitComponent: prodClsCodeFieldPanel
		prodClsCodeFieldPanel = new JPanel();
		prodClsCodeFieldPanel.setLayout(new BorderLayout());
		replacePanel.add(prodClsCodeFieldPanel, new GridBagConstraints(2, 0, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// InitComponent: prodClsCodeField
		prodClsCodeField = new JdbTextField();
		prodClsCodeField.setColumns(10);
		// The Replace fields edit actionDataSet, so their lookups use the SourceRpl listeners
		// attached to its columns.
		prodClsCodeField.setDataSet(actionDataSet);
		prodClsCodeField.setColumnName("PROD_CLS_CODE");
		prodClsCodeFieldPanel.add(prodClsCodeField);

		// InitComponent: prodClsCodeButton
		prodClsCodeButton = new JdbButton();
		prodClsCodeButton.setDataSet(actionDataSet);
		prodClsCodeButton.setColumnName("PROD_CLS_CODE");
		prodClsCodeButton.setMargin(new Insets(0, 0, 0, 0));
		prodClsCodeButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		prodClsCodeFieldPanel.add(prodClsCodeButton, BorderLayout.EAST);

		// InitComponent: colorLabel
		colorLabel = new JLabel();
		colorLabel.setText(DataModel.getDefault().getLabel("COLOR"));
		replacePanel.add(colorLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// InitComponent: colorFieldPanel
		colorFieldPanel = new JPanel();
		colorFieldPanel.setLayout(new BorderLayout());
		replacePanel.add(colorFieldPanel, new GridBagConstraints(5, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// InitComponent: colorCombo
		colorCombo = new JdbComboBox();
		colorCombo
				.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		colorCombo.setDataSet(actionDataSet);
		colorCombo.setColumnName("COLOR_NAME");
		colorFieldPanel.add(colorCombo);

		// InitComponent: colorButton
		colorButton = new JdbButton();
		colorButton.setDataSet(actionDataSet);
		colorButton.setColumnName("COLOR_NAME");
		colorButton.setMargin(new Insets(0, 0, 0, 0));
		colorButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		colorFieldPanel.add(colorButton, BorderLayout.EAST);

		// InitComponent: editionLabel
		editionLabel = new JLabel();
		editionLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.EDITION"));
		replacePanel.add(editionLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// InitComponent: editionCombo
		editionCombo = new JdbComboBox();
		editionCombo
				.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		editionCombo.setDataSet(actionDataSet);
		editionCombo.setColumnName("EDITION_DESC");
		replacePanel.add(editionCombo, new GridBagConstraints(8, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// InitComponent: spacePanel
		spacePanel = new JPanel();
		// The spacer takes extra horizontal space (weight 1.0), pushing the Replace button to the
		// right edge.
		replacePanel.add(spacePanel, new GridBagConstraints(9, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		spacePanel.setLayout(new BorderLayout(0, 0));

		// InitComponent: replaceButton
		replaceButton = new JButton();
		replaceButton.setAction(sourceReplaceAction);
		replaceButton.setText(DataModel.getDefault().getCaption("REPLACE"));
		replacePanel.add(replaceButton, new GridBagConstraints(10, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// The Replace panel starts hidden. The Replace check box has an item listener attached for
		// toggling it.
		replacePanel.setVisible(false);

		// InitComponent: resultPanel
		resultPanel = new JPanel();
		resultPanel.setLayout(new BorderLayout());
		tabbedPane.addTab(DataModel.getDefault().getCaption("RESULT"),
				resultPanel);

		// InitComponent: resultToolBar
		resultToolBar = new JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));
		resultPanel.add(resultToolBar, BorderLayout.NORTH);

		// InitComponent: resultNewButton
		resultNewButton = new JButton();
		resultNewButton.setAction(resultNewAction);
		resultNewButton.setText("");
		resultToolBar.add(resultNewButton);

		// InitComponent: resultDeleteButton
		resultDeleteButton = new JButton();
		resultDeleteButton.setAction(resultDeleteAction);
		resultDeleteButton.setText("");
		resultToolBar.add(resultDeleteButton);

		// InitComponent: resultClearButton
		resultClearButton = new JButton();
		resultClearButton.setAction(resultClearAction);
		resultClearButton.setText("");
		resultToolBar.add(resultClearButton);
		resultToolBar.addSeparator();

		// InitComponent: resultShieldCheckBox
		resultShieldCheckBox = new JCheckBox();
		resultShieldCheckBox.addItemListener(new ResultShieldCheckItemListener());
		resultShieldCheckBox.setText(DataModel.getDefault().getCaption("SHIELD"));
		resultToolBar.add(resultShieldCheckBox);

		// InitComponent: resultToolBarSpacer
		resultToolBarSpacer = new JPanel();
		resultToolBar.add(resultToolBarSpacer);

		// InitComponent: resultSpreadCheckBox
		resultSpreadCheckBox = new JCheckBox();
		resultSpreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		resultSpreadCheckBox.addItemListener(new ResultSpreadedCheckItemListener());
		resultToolBar.add(resultSpreadCheckBox);

		// InitComponent: resultTablePanel
		resultTablePanel = new JPanel();
		resultTablePanel.setLayout(new BorderLayout());
		resultPanel.add(resultTablePanel, BorderLayout.CENTER);
		resultTablePanel.setBorder(new TitledBorder(null, MessageFormat.format(
				DataModel.getDefault().getCaption("LIST_OF"), new Object[] {
						DataModel.getDefault().getCaption("RESULT") }),
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, null, null));

		// InitComponent: resultScrollPane
		resultScrollPane = new TableScrollPane();
		resultTablePanel.add(resultScrollPane, BorderLayout.CENTER);

		// InitComponent: resultTable
		resultTable = new JdbTable();
		resultTable.setName("resultTable");
		resultTable.setDataSet(resultDataSet);
		resultScrollPane.setViewportView(resultTable);
		// The result grid asks for 30 by 12 row heights, smaller than the source grid's 45 by 15.
		resultScrollPane.setPreferredSize(new Dimension(resultTable
				.getRowHeight() * 30, resultTable.getRowHeight() * 12));

		// InitComponent: resultShieldPanel
		resultShieldPanel = new DataSetFilterPanel();
		resultShieldPanel.setName("resultShieldPanel");
		// The shield conditions panel starts hidden, and the Shield check box has an item listener
		// attached.
		resultShieldPanel.setVisible(false);
		resultShieldPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("SHIELD_CONDITIONS"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
				null, null));
		resultTablePanel.add(resultShieldPanel, BorderLayout.SOUTH);

		// InitComponent: resultSouthPanel
		resultSouthPanel = new JPanel();
		resultSouthPanel.setLayout(new BorderLayout());
		resultPanel.add(resultSouthPanel, BorderLayout.SOUTH);

		// InitComponent: resultTotalsPanel
		resultTotalsPanel = new JPanel();
		GridBagLayout resultTotalsLayout = new GridBagLayout();
		// Rows 0 and 2 are 5-pixel padding above and below the totals line, and the last of the 10
		// columns is a 5-pixel trailing gap.
		resultTotalsLayout.rowHeights = new int[3];
		resultTotalsLayout.rowHeights[0] = 5;
		resultTotalsLayout.rowHeights[2] = 5;
		resultTotalsLayout.columnWidths = new int[10];
		resultTotalsLayout.columnWidths[9] = 5;
		resultTotalsPanel.setLayout(resultTotalsLayout);
		resultSouthPanel.add(resultTotalsPanel, BorderLayout.WEST);

		// InitComponent: resultBoxCaption
		resultBoxCaption = new JLabel();
		resultBoxCaption.setText(DataModel.getDefault().getLabel("PSC.TTL_BOX"));
		resultBoxCaption.setVisible(false);
		resultTotalsPanel.add(resultBoxCaption, new GridBagConstraints(0, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 0), 0, 0));

		// InitComponent: resultBoxLabel
		resultBoxLabel = new JdbLabel();
		resultBoxLabel.setDataSet(resultBxiTdDataSet);
		resultBoxLabel.setText("0");
		resultBoxLabel.setVisible(false);
		resultTotalsPanel.add(resultBoxLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// InitComponent: resultBxiQtyCaption
		resultBxiQtyCaption = new JLabel();
		resultBxiQtyCaption.setText(DataModel.getDefault().getLabel("TTL_QTY"));
		resultBxiQtyCaption.setVisible(false);
		resultTotalsPanel.add(resultBxiQtyCaption, new GridBagConstraints(2, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 0), 0, 0));

		// InitComponent: resultBxiQtyLabel
		resultBxiQtyLabel = new JdbLabel();
		// resultBxiQtyLabel and resultBxiValLabel have no data set bound here, unlike
		// resultBoxLabel.
		resultBxiQtyLabel.setText("0");
		resultBxiQtyLabel.setVisible(false);
		resultTotalsPanel.add(resultBxiQtyLabel, new GridBagConstraints(3, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// InitComponent: resultQtyCaption
		resultQtyCaption = new JLabel();
		resultQtyCaption.setText(DataModel.getDefault().getLabel("TTL_QTY"));
		resultTotalsPanel.add(resultQtyCaption, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 0), 0, 0));

		// InitComponent: resultQtyLabel
		resultQtyLabel = new JdbLabel();
		resultQtyLabel.setDataSet(resultDataSet);
		resultQtyLabel.setText("0");
		resultTotalsPanel.add(resultQtyLabel, new GridBagConstraints(5, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// InitComponent: resultValCaption
		resultValCaption = new JLabel();
		resultValCaption.setText(DataModel.getDefault().getLabel("TTL_VAL"));
		resultTotalsPanel.add(resultValCaption, new GridBagConstraints(6, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 0), 0, 0));

		// InitComponent: resultValLabel
		resultValLabel = new JdbLabel();
		resultValLabel.setDataSet(resultDataSet);
		resultValLabel.setText("0");
		resultTotalsPanel.add(resultValLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// InitComponent: resultBxiValCaption
		resultBxiValCaption = new JLabel();
		resultBxiValCaption.setText(DataModel.getDefault().getLabel("TTL_VAL"));
		resultBxiValCaption.setVisible(false);
		// The result Bxi value pair shares grid cells 6 and 7 with the detail value pair and
		// starts hidden, as on the source side.
		resultTotalsPanel.add(resultBxiValCaption, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 0), 0, 0));

		// InitComponent: resultBxiValLabel
		resultBxiValLabel = new JdbLabel();
		resultBxiValLabel.setText("0");
		resultBxiValLabel.setVisible(false);
		resultTotalsPanel.add(resultBxiValLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// InitComponent: resultRowCountPanel
		resultRowCountPanel = new JPanel();
		GridBagLayout resultRowCountLayout = new GridBagLayout();
		resultRowCountLayout.rowHeights = new int[1];
		resultRowCountLayout.columnWidths = new int[2];
		resultRowCountPanel.setLayout(resultRowCountLayout);
		resultSouthPanel.add(resultRowCountPanel, BorderLayout.EAST);

		// InitComponent: resultRowCountCaption
		resultRowCountCaption = new JLabel();
		resultRowCountCaption.setText(DataModel.getDefault()
				.getLabel("ROW_COUNT"));
		resultRowCountPanel.add(resultRowCountCaption, new GridBagConstraints(0, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));

		// InitComponent: resultRowCountLabel
		resultRowCountLabel = new JdbLabel();
		resultRowCountLabel.setText("0");
		resultRowCountPanel.add(resultRowCountLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(5, 0, 5, 5), 0, 0));

		// InitComponent: bottomPanel
		bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		getContentPane().add(bottomPanel, BorderLayout.SOUTH);

		// InitComponent: bottomWestPanel
		bottomWestPanel = new JPanel();
		bottomWestPanel.setLayout(new BorderLayout());
		bottomPanel.add(bottomWestPanel, BorderLayout.WEST);

		// InitComponent: bottomCenterPanel
		bottomCenterPanel = new JPanel();
		bottomCenterPanel.setLayout(new BorderLayout());
		bottomPanel.add(bottomCenterPanel, BorderLayout.CENTER);

		// End of InitComponents
	}
}
