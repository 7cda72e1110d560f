package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbCheckBox;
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
import javax.swing.border.TitledBorder;

/**
 * 销售合同 - 批量调整
 */
public class SalesContractBatchAdjustFrame extends FunctionFrame {

	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(SalesContractBatchAdjustFrame.class.getPackage()
					.getName()
					+ ".Res");

	private JSplitPane mainSplitPane;

	private JTabbedPane tabbedPane;

	private JPanel southPanel;

	private JPanel desktopPanel;

	private JPanel sourcePanel;

	private JPanel resultPanel;

	private JPanel filterPanel;

	private JPanel sourceSumPanel;

	private JdbLabel boxQtySumLabel;

	private JLabel statusLabel;

	private JLabel captionLabel2;

	private JdbLabel qtySumLabel;

	private JLabel captionLabel3;

	private JdbLabel sourceValLabel;

	private JLabel captionLabel4;

	private JdbLabel boxValSumLabel;

	private JdbLabel boxSumLabel;

	private JLabel captionLabel5;

	private JLabel captionLabel6;

	private JdbLabel rowCountLabel;

	private JPanel labelPanel;

	private JToolBar resultToolBar;

	private JPanel mainPanel;

	private TableScrollPane resultScrollPane;

	private JdbTable resultTable;

	private DataSetFilterPanel resultFilterPanel;

	private JPanel contentPanel;

	private JPanel resultRowCountPanel;

	private JdbLabel detailBoxSumLabel;

	private JLabel captionLabel7;

	private JdbLabel resultHiddenQtyValueLabel;

	private JLabel resultQtyCaptionLabel;

	private JLabel captionLabel9;

	private JdbLabel detailQtySumLabel;

	private JLabel resultValCaptionLabel;

	private JdbLabel detailValSumLabel;

	private JLabel captionLabel11;

	private JdbLabel resultHiddenValLabel;

	private JLabel captionLabel12;

	private JdbLabel resultCountLabel;

	private JButton refreshButton;

	private JButton applyButton;

	private JButton discardButton;

	private JCheckBox autoRefilterCheckBox;

	private JCheckBox checkBox2;

	private JToolBar frameToolBar;

	private JButton closeButton;

	private JButton executeButton2;

	private JPanel resultToolPanel;

	private JToolBar filterToolBar;

	private DataSetFilterPanel filterPanel2;

	private JPanel sourceSearchPanel;

	private TableScrollPane resultScrollPane2;

	private JdbTable sourceTable;

	private JButton resultClearButton;

	private JButton replaceButton2;

	private JButton executeButton;

	private JCheckBox sourceReplaceCheckBox;

	private JCheckBox eliminateDeliveredCheck;

	private JCheckBox sourceSpreadCheckBox;

	private JCheckBox enabledCheckBox;

	private JdbCheckBox bxiEnabledCheckBox;

	private JCheckBox checkBox;

	private JPanel spacerPanel;

	private JPanel bottomPanel;

	private JPanel resultSumPanel;

	private JPanel replaceButtonPanel;

	private JLabel captionLabel14;

	private JPanel editPanel;

	private JdbTextField replaceProdClsCodeField;

	private JdbButton replaceProdClsFindButton;

	private JLabel colorCaptionLabel;

	private JPanel comboPanel;

	private JdbComboBox colorComboBox;

	private JdbButton colorFindButton;

	private JLabel captionLabel15;

	private JdbComboBox comboBox2;

	private JButton replaceButton;

	private JPanel replaceGapPanel;

	private JPanel toolPanelHolder;

	private JPanel sourceRowCountPanel;

	private StorageDataSet batchSet;

	private StorageDataSet businessTypeSet;

	private StorageDataSet booleanSet;

	private StorageDataSet docTypeSet;

	private StorageDataSet colorDataSet;

	private StorageDataSet optionSet; // 选项数据源

	private StorageDataSet editionSet;

	private StorageDataSet configSet;

	private StorageDataSet detailDataSet;

	private StorageDataSet sourceDataSet; // 来源数据源

	private TdDataSet adjustDetailSet;

	private StorageDataSet boxDataSet; // 箱装调整数据源

	private TdDataSet boxDetailSet; // 箱装调整明细

	private StorageDataSet resultDataSet; // 结果数据源

	private TdDataSet productDetailSet;

	private StorageDataSet adjustSet; // 箱装调整结果数据源

	private TdDataSet adjustTdSet; // 箱装调整结果上数据源

	private StorageDataSet replaceDataSet; // 替换产品

	private CloseAction closeAction = new CloseAction(); // 关闭

	private ExecutAction executAction = new ExecutAction(); // 执行

	private SourceRefreshButtonAction sourceRefreshAction = new SourceRefreshButtonAction(); // 刷新（来源）

	private SourceApplyButtonAction sourceApplyAction = new SourceApplyButtonAction(); // 调整（来源）

	private SourceDiscardButtonAction sourceDiscardAction = new SourceDiscardButtonAction(); // 放弃（来源）

	private SourceReplaceButtonAction sourceReplaceAction = new SourceReplaceButtonAction(); // 替换

	private ResulNewButtonAction resultNewAction = new ResulNewButtonAction(); // 新建（结果）

	private ResultDeleteButtonAction resultDeleteAction = new ResultDeleteButtonAction(); // 删除（结果）

	private ResultClearButtonAction resultClearAction = new ResultClearButtonAction(); // 清空

	// 以下监听器委托给结果明细数据集中同名列的监听器
	private class ResultBxiDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Opens the same custom editor that resultDataSet registers on its COLOR_CODE column, so
		 * colour lookups behave alike in both result grids. resultDataSet's columns must be built
		 * before this listener is first called.
		 */
		public Variant customEdit(DataSet set, Column column) {
			return SalesContractBatchAdjustFrame.this.resultDataSet.getColumn(
					"COLOR_CODE").getColumnCustomEditListener().customEdit(
					set, column);
		}
	}

	private class ResultBxiDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Runs the COLOR_ID check of resultDataSet against adjustSet's row, so the box grid keeps
		 * the same rule as the detail grid. The delegate is looked up on every call, so it follows
		 * whatever listener resultDataSet holds at that time.
		 */
		public void validate(DataSet set, Column column, Variant variant)
				throws Exception {
			SalesContractBatchAdjustFrame.this.resultDataSet.getColumn(
					"COLOR_ID").getColumnChangeListener().validate(set,
					column, variant);
		}
	}

	private class ResultBxiDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Runs resultDataSet's PROD_CLS_CODE change check against the box result row. The set,
		 * column and value passed in belong to adjustSet, so the listener it calls must not assume
		 * it is reading resultDataSet.
		 */
		public void validate(DataSet set, Column column, Variant variant)
				throws Exception {
			SalesContractBatchAdjustFrame.this.resultDataSet.getColumn(
					"PROD_CLS_CODE").getColumnChangeListener().validate(set,
					column, variant);
		}
	}

	private class ResultBxiDataSetProdClsCodeColumnCustomEditListener
			implements ColumnCustomEditListener {
		/**
		 * Uses resultDataSet's PROD_CLS_CODE picker for the box result grid, so there is only one
		 * lookup to maintain.
		 */
		public Variant customEdit(DataSet set, Column column) {
			return SalesContractBatchAdjustFrame.this.resultDataSet.getColumn(
					"PROD_CLS_CODE").getColumnCustomEditListener().customEdit(
					set, column);
		}
	}

	/**
	 * Builds every dataset and the whole frame layout. Each dataset gets its columns before it is
	 * opened, and each TdDataSet gets its listeners before setDataSet and open. The delegating
	 * listeners above read resultDataSet's column listeners, so resultDataSet is filled before
	 * adjustSet.
	 */
	private void initializeComponents() throws Exception {

		optionSet = new StorageDataSet();

		businessTypeSet = new StorageDataSet();

		booleanSet = new StorageDataSet();

		sourceDataSet = new StorageDataSet();

		docTypeSet = new StorageDataSet();

		colorDataSet = new StorageDataSet();

		batchSet = new StorageDataSet();

		editionSet = new StorageDataSet();

		configSet = new StorageDataSet();

		detailDataSet = new StorageDataSet();

		resultDataSet = new StorageDataSet();

		boxDataSet = new StorageDataSet();

		adjustSet = new StorageDataSet();

		replaceDataSet = new StorageDataSet();

		{
			Column column7 = new Column();
			// A change to BXI_ENABLED goes through this listener. bxiEnabledCheckBox below writes
			// "T" or "F" into this column.
			column7.addColumnChangeListener(new OptionDataSetBxiEnabledColumnChangeListener());
			column7.setVisible(0);
			column7.setModel("PSC.BXI_ENABLED");

			optionSet.setColumns(new Column[] { column7 });
		}
		// This only asks whether optionSet is open; it does not open it.
		optionSet.isOpen();

		{
			// replaceDataSet holds the single set of values the user picks for the Replace action:
			// product class, colour and edition.
			Column column = new Column();
			column.setVisible(0);
			column.setModel("PROD_CLS.PROD_CLS_ID");

			Column column1 = new Column();
			column1.setModel("PROD_CLS.PROD_CLS_CODE");
			// Custom-editable, so the find button bound to PROD_CLS_CODE opens the registered
			// picker instead of a plain text edit.
			column1.setCustomEditable(true);
			column1
					.addColumnChangeListener(new SourceRplDataSetProdClsCodeColumnChangeListener());
			column1
					.addColumnCustomEditListener(new SourceRplDataSetProdClsCodeColumnCustomEditListener());

			Column column2 = new Column();
			column2
					.addColumnChangeListener(new SourceRplDataSetColorIdColumnChangeListener());
			column2.setVisible(0);
			column2.setModel("PRODUCT.COLOR_ID");

			Column column3 = new Column();
			// Looks up COLOR_CODE in batchSet by COLOR_ID. The other grids read colours from
			// colorDataSet, but the replace row reads them from batchSet.
			column3.setPickList(new PickListDescriptor(batchSet,
					new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
					new String[] { "COLOR_ID" }, "COLOR_CODE", true));
			column3.setModel("COLOR.COLOR_CODE");
			column3.setEditable(false);

			Column column4 = new Column();
			column4.setCustomEditable(true);
			column4
					.addColumnCustomEditListener(new SourceRplDataSetColorNameColumnCustomEditListener());
			// COLOR_NAME is both custom-editable and picked from batchSet by COLOR_ID.
			// colorComboBox and colorFindButton both write through this column.
			column4.setPickList(new PickListDescriptor(batchSet,
					new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
					new String[] { "COLOR_ID" }, "COLOR_NAME", true));
			column4.setModel("COLOR.COLOR_NAME");

			Column column5 = new Column();
			column5.setModel("PRODUCT.EDITION");
			column5.setVisible(0);
			column5.setEditable(false);

			Column column6 = new Column();
			column6.setModel("SYS_CODE_DESC.EDITION_DESC");
			// The edition description here is looked up in editionSet. The other grids look it up
			// in detailDataSet.
			column6.setPickList(new PickListDescriptor(editionSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "EDITION" }, "DESCRIPTION", true));

			replaceDataSet.setColumns(new Column[] { column, column1, column2,
					column3, column4, column5, column6 });
		}
		// Only a query; replaceDataSet is not opened by this call.
		replaceDataSet.isOpen();

		{
			// sourceDataSet lists the contract detail rows that can be adjusted. NEW_QTY is the
			// only user-editable figure, and the totals below add up the new values, not the
			// original ones.
			Column column8 = new Column();
			column8.setModel("SLC.UNIT_ID");
			column8.setVisible(0);

			Column column9 = new Column();
			column9.setModel("SLC.SLC_NUM");
			column9.setEditable(false);

			Column column10 = new Column();
			column10.setModel("PSC.DOC_DATE");
			column10.setEditable(false);

			Column column11 = new Column();
			column11.setModel("SLC.SLC_TYPE");
			column11.setEditable(false);
			column11.setVisible(0);

			Column column12 = new Column();
			column12.setModel("SLC_TYPE.PSC_TYPE");
			column12.setEditable(false);
			column12.setVisible(0);

			Column column13 = new Column();
			column13.setModel("PSC.IS_CMS");
			column13.setVisible(0);

			Column column14 = new Column();
			column14.setModel("SYS_CODE_DESC.IS_CMS_DESC");
			column14.setPickList(new PickListDescriptor(booleanSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "IS_CMS" }, "DESCRIPTION", true));
			column14.setEditable(false);
			column14.setVisible(0);

			Column column15 = new Column();
			column15.setModel("PSC.IS_SPOT");
			column15.setVisible(0);

			Column column16 = new Column();
			column16.setPickList(new PickListDescriptor(booleanSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "IS_SPOT" }, "DESCRIPTION", true));
			column16.setModel("SYS_CODE_DESC.IS_SPOT_DESC");
			column16.setEditable(false);
			column16.setVisible(0);

			Column column17 = new Column();
			column17.setVisible(0);
			column17.setModel("VENDEE.VENDEE_ID");

			Column column18 = new Column();
			column18.setModel("VENDEE.VENDEE_NUM");
			column18.setEditable(false);

			Column column19 = new Column();
			column19.setModel("VENDEE.VENDEE_NAME");
			column19.setEditable(false);

			Column column20 = new Column();
			column20.setVisible(0);
			column20.setModel("PSC.VDE_WAREH_ID");

			Column column21 = new Column();
			column21.setModel("VDE_WAREH.VDE_WAREH_NUM");
			column21.setEditable(false);
			column21.setVisible(0);

			Column column22 = new Column();
			column22.setModel("VDE_WAREH.VDE_WAREH_NAME");
			column22.setEditable(false);
			column22.setVisible(0);

			Column column23 = new Column();
			column23.setVisible(0);
			column23.setModel("PSC.VDR_WAREH_ID");

			Column column24 = new Column();
			column24.setModel("VDR_WAREH.VDR_WAREH_NUM");
			column24.setEditable(false);
			column24.setVisible(0);

			Column column25 = new Column();
			column25.setModel("VDR_WAREH.VDR_WAREH_NAME");
			column25.setEditable(false);
			column25.setVisible(0);

			Column column26 = new Column();
			column26.setVisible(0);
			column26.setModel("PRODUCT.PROD_ID");

			Column column27 = new Column();
			column27.setModel("PRODUCT.PROD_CODE");
			column27.setEditable(false);

			Column column28 = new Column();
			column28.setVisible(0);
			column28.setModel("PROD_CLS.SPEC_GRP_ID");

			Column column29 = new Column();
			column29.setVisible(0);
			column29.setModel("PROD_CLS.PROD_CLS_ID");

			Column column30 = new Column();
			column30.setModel("PROD_CLS.PROD_CLS_CODE");
			column30.setEditable(false);

			Column column31 = new Column();
			column31.setEditable(false);
			column31.setModel("PROD_CLS.PROD_NAME");

			Column column32 = new Column();
			column32.setVisible(0);
			column32.setModel("PROD_CLS.QTY_DIGIT");

			Column column33 = new Column();
			column33.setVisible(0);
			column33.setModel("PRODUCT.COLOR_ID");

			Column column34 = new Column();
			column34.setPickList(new PickListDescriptor(colorDataSet,
					new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
					new String[] { "COLOR_ID" }, "COLOR_CODE", true));
			column34.setVisible(0);
			column34.setModel("COLOR.COLOR_CODE");
			column34.setEditable(false);

			Column column35 = new Column();
			column35.setEditable(false);
			column35.setPickList(new PickListDescriptor(colorDataSet,
					new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
					new String[] { "COLOR_ID" }, "COLOR_NAME", true));
			column35.setModel("COLOR.COLOR_NAME");

			Column column36 = new Column();
			column36.setModel("PRODUCT.EDITION");
			column36.setVisible(0);
			column36.setEditable(false);

			Column column37 = new Column();
			column37.setModel("SYS_CODE_DESC.EDITION_DESC");
			column37.setPickList(new PickListDescriptor(detailDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "EDITION" }, "DESCRIPTION", true));
			column37.setEditable(false);

			Column column38 = new Column();
			column38.setVisible(0);
			column38.setModel("PRODUCT.SPEC_ID");

			Column column39 = new Column();
			column39.setPickList(new PickListDescriptor(configSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
					new String[] { "SPEC_ID" }, "SPEC_CODE", true));
			column39.setVisible(0);
			column39.setModel("SPEC.SPEC_CODE");

			Column column40 = new Column();
			column40.setPickList(new PickListDescriptor(configSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
					new String[] { "SPEC_ID" }, "SPEC_NUM", true));
			// The width is kept at 6 characters. The same setting is repeated in the box and
			// result grids.
			column40.setWidth(6);
			column40.setVisible(0);
			column40.setModel("SPEC.SPEC_NUM");

			Column column41 = new Column();
			column41.setEditable(false);
			column41.setPickList(new PickListDescriptor(configSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
					new String[] { "SPEC_ID" }, "SPEC_NAME", true));
			column41.setModel("SPEC.SPEC_NAME");

			Column column42 = new Column();
			column42.setModel("PSC_DTL.RTNA_RATE");
			column42.setEditable(false);

			Column column43 = new Column();
			column43.setModel("PSC_DTL.UNIT_PRICE");
			column43.setEditable(false);

			Column column44 = new Column();
			column44.setModel("PSC_DTL.DISC_RATE");
			column44.setEditable(false);

			Column column45 = new Column();
			column45.setModel("PSC_DTL.FNL_PRICE");
			column45.setEditable(false);

			Column column46 = new Column();
			column46.setModel("PSC_DTL.TAX_RATE");
			column46.setEditable(false);

			Column column47 = new Column();
			column47.setModel("PSC_DTL.MK_UNIT_PRICE");
			column47.setEditable(false);

			Column column48 = new Column();
			column48.setModel("PSC_DTL.QTY");
			column48.setEditable(false);

			Column column49 = new Column();
			column49.setModel("PSC_DTL.VAL");
			column49.setEditable(false);

			Column column50 = new Column();
			column50.setEditable(false);
			column50.setModel("PSC_DTL.DELIV_QTY");

			// Shares PSC_DTL.QTY's model with the original quantity column, so it has the same
			// type and format. It is renamed after setModel so it does not clash with QTY in the
			// same row.
			Column column51 = new Column();
			column51.setModel("PSC_DTL.QTY");
			column51.setColumnName("NEW_QTY");
			// Editing the new quantity goes through this listener. NEW_VAL itself is read-only, so
			// any change to it has to come from code.
			column51
					.addColumnChangeListener(new SourceDtlDataSetNewQtyColumnChangeListener());

			// Read-only. It is summed into VAL_SUM below.
			Column column52 = new Column();
			column52.setModel("PSC_DTL.VAL");
			column52.setEditable(false);
			column52.setColumnName("NEW_VAL");

			// Aggregate total over every row's NEW_QTY. For example, rows with NEW_QTY 3 and 5
			// give QTY_SUM 8. qtySumLabel is bound to this dataset.
			Column column53 = new Column();
			column53.setModel("PSC_DTL.QTY");
			column53.setColumnName("QTY_SUM");
			column53.setAgg(new AggDescriptor(null, "NEW_QTY",
					new SumAggOperator()));
			// The aggregate calc type, to go with setAgg. Without it the AggDescriptor is not
			// applied and the column would just hold stored data.
			column53.setCalcType(2);

			// Sum of NEW_VAL across rows. For example, 120.00 and 80.50 give 200.50. The column
			// name is set last, after the model and aggregate.
			Column column54 = new Column();
			column54.setModel("PSC_DTL.VAL");
			column54.setAgg(new AggDescriptor(null, "NEW_VAL",
					new SumAggOperator()));
			column54.setCalcType(2);
			column54.setColumnName("VAL_SUM");

			Column column55 = new Column();
			column55.setModel("PSC_DTL.REMARKS");
			column55.setEditable(false);

			// NEW_VAL is listed after the two sum columns. The aggregates refer to their source
			// columns by name, not by position.
			sourceDataSet.setColumns(new Column[] { column8, column9, column10,
					column11, column12, column13, column14, column15, column16,
					column17, column18, column19, column20, column21, column22,
					column23, column24, column25, column26, column27, column28,
					column29, column30, column31, column32, column33, column34,
					column35, column36, column37, column38, column39, column40,
					column41, column42, column43, column44, column45, column46,
					column47, column48, column49, column50, column51, column53,
					column54, column52, column55 });
		}
		// Opened at once so the source table and the sum labels can bind to it.
		sourceDataSet.open();

		// adjustDetailSet
		adjustDetailSet = new TdDataSet();

		{
			// boxDataSet mirrors the source rows at box level. It adds the PSC_BXI fields, the
			// editable NEW_BOX count, and derived quantity and value columns.
			Column column56 = new Column();
			column56.setModel("SLC.SLC_NUM");
			column56.setEditable(false);

			Column column57 = new Column();
			column57.setModel("PSC.DOC_DATE");
			column57.setEditable(false);

			Column column58 = new Column();
			column58.setModel("SLC.SLC_TYPE");
			column58.setEditable(false);
			column58.setVisible(0);

			Column column59 = new Column();
			column59.setModel("SLC_TYPE.PSC_TYPE");
			column59.setEditable(false);
			column59.setVisible(0);

			Column column60 = new Column();
			column60.setModel("PSC.IS_CMS");
			column60.setVisible(0);

			Column column61 = new Column();
			column61.setModel("SYS_CODE_DESC.IS_CMS_DESC");
			column61.setPickList(new PickListDescriptor(booleanSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "IS_CMS" }, "DESCRIPTION", true));
			column61.setEditable(false);
			column61.setVisible(0);

			Column column62 = new Column();
			column62.setModel("PSC.IS_SPOT");
			column62.setVisible(0);

			Column column63 = new Column();
			column63.setPickList(new PickListDescriptor(booleanSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "IS_SPOT" }, "DESCRIPTION", true));
			column63.setModel("SYS_CODE_DESC.IS_SPOT_DESC");
			column63.setEditable(false);
			column63.setVisible(0);

			Column column64 = new Column();
			column64.setVisible(0);
			column64.setModel("VENDEE.VENDEE_ID");

			Column column65 = new Column();
			column65.setModel("VENDEE.VENDEE_NUM");
			column65.setEditable(false);

			Column column66 = new Column();
			column66.setModel("VENDEE.VENDEE_NAME");
			column66.setEditable(false);

			Column column67 = new Column();
			column67.setVisible(0);
			column67.setModel("PSC.VDE_WAREH_ID");

			Column column68 = new Column();
			column68.setModel("VDE_WAREH.VDE_WAREH_NUM");
			column68.setEditable(false);
			column68.setVisible(0);

			Column column69 = new Column();
			column69.setModel("VDE_WAREH.VDE_WAREH_NAME");
			column69.setEditable(false);
			column69.setVisible(0);

			Column column70 = new Column();
			column70.setVisible(0);
			column70.setModel("PSC.VDR_WAREH_ID");

			Column column71 = new Column();
			column71.setModel("VDR_WAREH.VDR_WAREH_NUM");
			column71.setEditable(false);
			column71.setVisible(0);

			Column column72 = new Column();
			column72.setModel("VDR_WAREH.VDR_WAREH_NAME");
			column72.setEditable(false);
			column72.setVisible(0);

			Column column73 = new Column();
			column73.setVisible(0);
			column73.setModel("PSC_DTL.PROD_ID");

			Column column74 = new Column();
			column74.setModel("PRODUCT.PROD_CODE");
			column74.setEditable(false);

			Column column75 = new Column();
			column75.setVisible(0);
			column75.setModel("PROD_CLS.SPEC_GRP_ID");

			Column column76 = new Column();
			column76.setVisible(0);
			column76.setModel("PROD_CLS.QTY_DIGIT");

			Column column77 = new Column();
			column77.setVisible(0);
			column77.setModel("PROD_CLS.PROD_CLS_ID");

			Column column78 = new Column();
			column78.setModel("PROD_CLS.PROD_CLS_CODE");
			column78.setEditable(false);

			Column column79 = new Column();
			column79.setEditable(false);
			column79.setModel("PROD_CLS.PROD_NAME");

			Column column80 = new Column();
			column80.setVisible(0);
			column80.setModel("PRODUCT.COLOR_ID");

			Column column81 = new Column();
			column81.setPickList(new PickListDescriptor(colorDataSet,
					new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
					new String[] { "COLOR_ID" }, "COLOR_CODE", true));
			column81.setVisible(0);
			column81.setModel("COLOR.COLOR_CODE");
			column81.setEditable(false);

			Column column82 = new Column();
			column82.setEditable(false);
			column82.setPickList(new PickListDescriptor(colorDataSet,
					new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
					new String[] { "COLOR_ID" }, "COLOR_NAME", true));
			column82.setModel("COLOR.COLOR_NAME");

			Column column83 = new Column();
			column83.setModel("PRODUCT.EDITION");
			column83.setVisible(0);
			column83.setEditable(false);

			Column column84 = new Column();
			column84.setModel("SYS_CODE_DESC.EDITION_DESC");
			column84.setPickList(new PickListDescriptor(detailDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "EDITION" }, "DESCRIPTION", true));
			column84.setEditable(false);

			Column column85 = new Column();
			column85.setVisible(0);
			column85.setModel("PRODUCT.SPEC_ID");

			Column column86 = new Column();
			column86.setPickList(new PickListDescriptor(configSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
					new String[] { "SPEC_ID" }, "SPEC_CODE", true));
			column86.setVisible(0);
			column86.setModel("SPEC.SPEC_CODE");

			Column column87 = new Column();
			column87.setPickList(new PickListDescriptor(configSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
					new String[] { "SPEC_ID" }, "SPEC_NUM", true));
			// Kept at 6 characters, matching SPEC_NUM in the other grids.
			column87.setWidth(6);
			column87.setVisible(0);
			column87.setModel("SPEC.SPEC_NUM");

			Column column88 = new Column();
			column88.setEditable(false);
			column88.setPickList(new PickListDescriptor(configSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
					new String[] { "SPEC_ID" }, "SPEC_NAME", true));
			column88.setModel("SPEC.SPEC_NAME");

			Column column89 = new Column();
			column89.setVisible(0);
			column89.setModel("PSC_BXI.EGN_STR");

			Column column90 = new Column();
			column90.setModel("PSC_BXI.SAT_ID");
			column90.setVisible(0);

			Column column91 = new Column();
			column91.setModel("SAT.SAT_NUM");
			column91.setEditable(false);

			Column column92 = new Column();
			column92.setModel("PSC_DTL.RTNA_RATE");
			column92.setEditable(false);

			Column column93 = new Column();
			column93.setModel("PSC_DTL.UNIT_PRICE");
			column93.setEditable(false);

			Column column94 = new Column();
			column94.setModel("PSC_DTL.DISC_RATE");
			column94.setEditable(false);

			Column column95 = new Column();
			column95.setModel("PSC_DTL.FNL_PRICE");
			column95.setEditable(false);

			Column column96 = new Column();
			column96.setModel("PSC_DTL.TAX_RATE");
			column96.setEditable(false);

			Column column97 = new Column();
			column97.setModel("PSC_DTL.MK_UNIT_PRICE");
			column97.setEditable(false);

			Column column98 = new Column();
			column98.setEditable(false);
			column98.setModel("BXI_UNIT.BXI_UNIT_CODE");

			Column column99 = new Column();
			column99.setEditable(false);
			column99.setModel("BXI_UNIT.BXI_UNIT_NAME");

			Column column100 = new Column();
			column100.setModel("PSC_BXI.UNIT_QTY");
			column100.setEditable(false);

			Column column101 = new Column();
			column101.setModel("PSC_BXI.BOX");
			column101.setEditable(false);

			Column column102 = new Column();
			column102.setEditable(false);
			column102.setModel("PSC_BXI.DELIV_BOX");

			Column column103 = new Column();
			column103.setModel("PSC_DTL.QTY");
			column103.setEditable(false);

			// The only editable count in the box grid. It shares PSC_BXI.BOX's model and is
			// renamed so it does not clash with the BOX column.
			Column column104 = new Column();
			column104.setModel("PSC_BXI.BOX");
			column104.setColumnName("NEW_BOX");
			column104.setWidth(12);

			// Calculated column (calc type 1): not stored, it is worked out for each row.
			// BOX_QTY_SUM adds these up.
			Column column105 = new Column();
			column105.setModel("PSC_DTL.QTY");
			column105.setColumnName("BOX_QTY");
			column105.setEditable(false);
			column105.setCalcType(1);

			// Calculated value for each row. BOX_VAL_SUM adds it up across rows.
			Column column106 = new Column();
			column106.setModel("PSC_DTL.VAL");
			column106.setColumnName("BOX_VAL");
			column106.setEditable(false);
			column106.setCalcType(1);

			// Aggregate of NEW_BOX. For example, 2 and 4 boxes give BOX_SUM 6.
			Column column107 = new Column();
			column107.setModel("PSC_BXI.BOX");
			column107.setColumnName("BOX_SUM");
			column107.setAgg(new AggDescriptor(null, "NEW_BOX",
					new SumAggOperator()));
			column107.setCalcType(2);

			// Hidden total of the calculated BOX_QTY values. boxQtySumLabel reads from this
			// dataset.
			Column column108 = new Column();
			column108.setVisible(0);
			column108.setModel("PSC_DTL.QTY");
			column108.setColumnName("BOX_QTY_SUM");
			column108.setAgg(new AggDescriptor(null, "BOX_QTY",
					new SumAggOperator()));
			column108.setCalcType(2);

			// Hidden total of BOX_VAL across box rows. boxValSumLabel reads from boxDetailSet,
			// which wraps this dataset.
			Column column109 = new Column();
			column109.setVisible(0);
			column109.setModel("PSC_DTL.VAL");
			column109.setColumnName("BOX_VAL_SUM");
			column109.setAgg(new AggDescriptor(null, "BOX_VAL",
					new SumAggOperator()));
			column109.setCalcType(2);

			Column column110 = new Column();
			column110.setModel("PSC_BXI.REMARKS");

			boxDataSet.setColumns(new Column[] { column56, column57, column58,
					column59, column60, column61, column62, column63, column64,
					column65, column66, column67, column68, column69, column70,
					column71, column72, column73, column74, column75, column76,
					column77, column78, column79, column80, column81, column82,
					column83, column84, column85, column86, column87, column88,
					column89, column90, column91, column92, column93, column94,
					column95, column96, column97, column98, column99, column100,
					column101, column102, column103, column104, column105,
					column106, column107, column108, column109, column110 });
		}
		// Opened before boxDetailSet wraps it, so the wrapper loads from a live dataset.
		boxDataSet.open();

		// boxDetailSet
		boxDetailSet = new TdDataSet();
		// Added before setDataSet and open, so rows loaded through the wrapper already pass
		// through this listener.
		boxDetailSet
				.addLoadRowListener(new SourceBxiTdDataSetLoadRowListener());
		boxDetailSet.setDataSet(boxDataSet);
		boxDetailSet.open();

		// resultDataSet
		{
			// resultDataSet holds the new detail lines being built. Contract number, product,
			// product class, colour and quantity are editable here, unlike in the source grid.
			Column column111 = new Column();
			column111.setModel("SLC.UNIT_ID");
			column111.setVisible(0);

			Column column112 = new Column();
			column112.setModel("SLC.SLC_NUM");
			// Custom-editable so the contract number is chosen through its picker. The change
			// listener then checks the chosen value.
			column112.setCustomEditable(true);
			column112
					.addColumnCustomEditListener(new ResultDtlDataSetSlcNumColumnCustomEditListener());
			column112
					.addColumnChangeListener(new ResultDtlDataSetSlcNumColumnChangeListener());

			Column column113 = new Column();
			column113.setModel("SLC.SLC_TYPE");
			column113.setEditable(false);
			column113.setVisible(0);

			Column column114 = new Column();
			column114.setModel("SLC_TYPE.PSC_TYPE");
			column114.setEditable(false);
			column114.setVisible(0);

			Column column115 = new Column();
			column115.setModel("PSC.IS_CMS");
			column115.setVisible(0);

			Column column116 = new Column();
			column116.setModel("SYS_CODE_DESC.IS_CMS_DESC");
			column116.setPickList(new PickListDescriptor(booleanSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "IS_CMS" }, "DESCRIPTION", true));
			column116.setEditable(false);
			column116.setVisible(0);

			Column column117 = new Column();
			column117.setModel("PSC.IS_SPOT");
			column117.setVisible(0);

			Column column118 = new Column();
			column118.setPickList(new PickListDescriptor(booleanSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "IS_SPOT" }, "DESCRIPTION", true));
			column118.setModel("SYS_CODE_DESC.IS_SPOT_DESC");
			column118.setEditable(false);
			column118.setVisible(0);

			Column column119 = new Column();
			column119.setVisible(0);
			column119.setModel("VENDEE.VENDEE_ID");

			Column column120 = new Column();
			column120.setModel("VENDEE.VENDEE_NUM");
			column120.setEditable(false);

			Column column121 = new Column();
			column121.setModel("VENDEE.VENDEE_NAME");
			column121.setEditable(false);

			Column column122 = new Column();
			column122.setVisible(0);
			column122.setModel("PSC.VDE_WAREH_ID");

			Column column123 = new Column();
			column123.setModel("VDE_WAREH.VDE_WAREH_NUM");
			column123.setEditable(false);
			column123.setVisible(0);

			Column column124 = new Column();
			column124.setModel("VDE_WAREH.VDE_WAREH_NAME");
			column124.setEditable(false);
			column124.setVisible(0);

			Column column125 = new Column();
			column125.setVisible(0);
			column125.setModel("PSC.VDR_WAREH_ID");

			Column column126 = new Column();
			column126.setModel("VDR_WAREH.VDR_WAREH_NUM");
			column126.setEditable(false);
			column126.setVisible(0);

			Column column127 = new Column();
			column127.setModel("VDR_WAREH.VDR_WAREH_NAME");
			column127.setEditable(false);
			column127.setVisible(0);

			Column column128 = new Column();
			column128.setVisible(0);
			column128.setModel("PRODUCT.PROD_ID");

			Column column129 = new Column();
			column129.setModel("PRODUCT.PROD_CODE");
			// The change listener and the custom edit listener on PROD_CODE are set up before the
			// column goes into resultDataSet.
			column129
					.addColumnChangeListener(new ResultDtlDataSetProdCodeColumnChangeListener());
			column129
					.addColumnCustomEditListener(new ResultDtlDataSetProdCodeColumnCustomEditListener());
			column129.setCustomEditable(true);

			Column column130 = new Column();
			column130.setVisible(0);
			column130.setModel("PROD_CLS.SPEC_GRP_ID");

			Column column131 = new Column();
			column131.setVisible(0);
			column131.setModel("PROD_CLS.PROD_CLS_ID");

			Column column132 = new Column();
			column132.setModel("PROD_CLS.PROD_CLS_CODE");
			// Hidden, but it keeps both listeners. adjustSet's PROD_CLS_CODE calls them through
			// the delegating classes above.
			column132.setCustomEditable(true);
			column132
					.addColumnCustomEditListener(new ResultDtlDataSetProdClsCodeColumnCustomEditListener());
			column132
					.addColumnChangeListener(new ResultDtlDataSetProdClsCodeColumnChangeListener());
			column132.setVisible(0);

			Column column133 = new Column();
			column133.setEditable(false);
			column133.setModel("PROD_CLS.PROD_NAME");

			Column column134 = new Column();
			column134.setVisible(0);
			column134.setModel("PROD_CLS.QTY_DIGIT");

			// adjustSet's COLOR_ID forwards its checks to this column's listener, so removing it
			// here also affects the box result grid.
			Column column135 = new Column();
			column135.setVisible(0);
			column135
					.addColumnChangeListener(new ResultDtlDataSetColorIdColumnChangeListener());
			column135.setModel("PRODUCT.COLOR_ID");

			Column column136 = new Column();
			// Target of ResultBxiDataSetColorCodeColumnCustomEditListener, which calls the
			// listener on this column.
			column136
					.addColumnCustomEditListener(new ResultDtlDataSetColorCodeColumnCustomEditListener());
			column136.setPickList(new PickListDescriptor(colorDataSet,
					new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
					new String[] { "COLOR_ID" }, "COLOR_CODE", true));
			column136.setVisible(0);
			column136.setModel("COLOR.COLOR_CODE");
			column136.setCustomEditable(true);

			Column column137 = new Column();
			column137.setEditable(false);
			column137.setPickList(new PickListDescriptor(colorDataSet,
					new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
					new String[] { "COLOR_ID" }, "COLOR_NAME", true));
			column137.setModel("COLOR.COLOR_NAME");

			Column column138 = new Column();
			column138.setModel("PRODUCT.EDITION");
			column138.setVisible(0);

			Column column139 = new Column();
			column139.setModel("SYS_CODE_DESC.EDITION_DESC");
			column139.setPickList(new PickListDescriptor(detailDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "EDITION" }, "DESCRIPTION", true));
			column139.setEditable(false);

			Column column140 = new Column();
			column140.setVisible(0);
			column140.setModel("PRODUCT.SPEC_ID");

			Column column141 = new Column();
			column141.setPickList(new PickListDescriptor(configSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
					new String[] { "SPEC_ID" }, "SPEC_CODE", true));
			column141.setVisible(0);
			column141.setModel("SPEC.SPEC_CODE");

			Column column142 = new Column();
			column142.setPickList(new PickListDescriptor(configSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
					new String[] { "SPEC_ID" }, "SPEC_NUM", true));
			column142.setWidth(6);
			column142.setVisible(0);
			column142.setModel("SPEC.SPEC_NUM");

			Column column143 = new Column();
			column143.setEditable(false);
			column143.setPickList(new PickListDescriptor(configSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
					new String[] { "SPEC_ID" }, "SPEC_NAME", true));
			column143.setModel("SPEC.SPEC_NAME");

			Column column144 = new Column();
			column144.setModel("PSC_DTL.RTNA_RATE");
			// The return rate is editable here, unlike in the source and box grids.
			column144.setEditable(true);

			Column column145 = new Column();
			column145.setModel("PSC_DTL.UNIT_PRICE");
			column145.setEditable(false);

			Column column146 = new Column();
			column146.setModel("PSC_DTL.DISC_RATE");
			column146.setEditable(false);

			Column column147 = new Column();
			column147.setModel("PSC_DTL.FNL_PRICE");
			column147.setEditable(false);

			Column column148 = new Column();
			column148.setModel("PSC_DTL.TAX_RATE");
			column148.setEditable(false);

			Column column149 = new Column();
			column149.setModel("PSC_DTL.MK_UNIT_PRICE");

			// Edits to QTY go through this listener. VAL is read-only, so its value has to come
			// from code.
			Column column150 = new Column();
			column150.setModel("PSC_DTL.QTY");
			column150
					.addColumnChangeListener(new ResultDtlDataSetQtyColumnChangeListener());

			Column column151 = new Column();
			column151.setModel("PSC_DTL.VAL");
			column151.setEditable(false);

			// Total of QTY across the rows in resultDataSet. For example, 10 and 15 give QTY_SUM
			// 25.
			Column column152 = new Column();
			column152.setModel("PSC_DTL.QTY");
			column152.setColumnName("QTY_SUM");
			column152.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
			column152.setCalcType(2);

			// Total of VAL. detailValSumLabel reads from resultDataSet.
			Column column153 = new Column();
			column153.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
			column153.setCalcType(2);
			column153.setModel("PSC_DTL.VAL");
			column153.setColumnName("VAL_SUM");

			Column column154 = new Column();
			column154.setModel("PSC_DTL.REMARKS");
			column154.setEditable(false);

			resultDataSet.setColumns(new Column[] { column111, column112,
					column113, column114, column115, column116, column117,
					column118, column119, column120, column121, column122,
					column123, column124, column125, column126, column127,
					column128, column129, column130, column131, column132,
					column133, column134, column135, column136, column137,
					column138, column139, column140, column141, column142,
					column143, column144, column145, column146, column147,
					column148, column149, column150, column151, column152,
					column153, column154 });
		}
		// Added before open, so the result rows are filtered from the first load.
		resultDataSet.addRowFilterListener(new ResultDataSetRowFilterListener());
		resultDataSet.open();

		// productDetailSet
		productDetailSet = new TdDataSet();
		// Gets a keys-validate listener but is never given a dataset or opened here.
		productDetailSet
				.addKeysValidateListener(new ResultDtlDataSetTdKeysValidateListener());

		// adjustSet
		{
			// adjustSet holds the new box-level result lines. Its PROD_CLS_CODE, COLOR_ID and
			// COLOR_CODE listeners forward to resultDataSet's, so both grids follow the same
			// rules.
			Column column155 = new Column();
			column155.setModel("SLC.SLC_NUM");
			column155.setCustomEditable(true);
			column155
					.addColumnCustomEditListener(new ResultBxiDataSetSlcNumColumnCustomEditListener());
			column155
					.addColumnChangeListener(new ResultBxiDataSetSlcNumColumnChangeListener());

			Column column156 = new Column();
			column156.setModel("SLC.SLC_TYPE");
			column156.setEditable(false);
			column156.setVisible(0);

			Column column157 = new Column();
			column157.setModel("SLC_TYPE.PSC_TYPE");
			column157.setEditable(false);
			column157.setVisible(0);

			Column column158 = new Column();
			column158.setModel("PSC.IS_CMS");
			column158.setVisible(0);

			Column column159 = new Column();
			column159.setModel("SYS_CODE_DESC.IS_CMS_DESC");
			column159.setPickList(new PickListDescriptor(booleanSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "IS_CMS" }, "DESCRIPTION", true));
			column159.setEditable(false);

			Column column160 = new Column();
			column160.setModel("PSC.IS_SPOT");
			column160.setVisible(0);

			Column column161 = new Column();
			column161.setPickList(new PickListDescriptor(booleanSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "IS_SPOT" }, "DESCRIPTION", true));
			column161.setModel("SYS_CODE_DESC.IS_SPOT_DESC");
			column161.setEditable(false);
			column161.setVisible(0);

			Column column162 = new Column();
			column162.setVisible(0);
			column162.setModel("VENDEE.VENDEE_ID");

			Column column163 = new Column();
			column163.setModel("VENDEE.VENDEE_NUM");
			column163.setEditable(false);

			Column column164 = new Column();
			column164.setModel("VENDEE.VENDEE_NAME");
			column164.setEditable(false);

			Column column165 = new Column();
			column165.setVisible(0);
			column165.setModel("PSC.VDE_WAREH_ID");

			Column column166 = new Column();
			column166.setModel("VDE_WAREH.VDE_WAREH_NUM");
			column166.setEditable(false);
			column166.setVisible(0);

			Column column167 = new Column();
			column167.setModel("VDE_WAREH.VDE_WAREH_NAME");
			column167.setEditable(false);
			column167.setVisible(0);

			Column column168 = new Column();
			column168.setVisible(0);
			column168.setModel("PSC.VDR_WAREH_ID");

			Column column169 = new Column();
			column169.setModel("VDR_WAREH.VDR_WAREH_NUM");
			column169.setEditable(false);
			column169.setVisible(0);

			Column column170 = new Column();
			column170.setModel("VDR_WAREH.VDR_WAREH_NAME");
			column170.setEditable(false);
			column170.setVisible(0);

			Column column171 = new Column();
			column171.setVisible(0);
			// The product id comes from the SUP.PROD_ID model; the other grids use
			// PRODUCT.PROD_ID.
			column171.setModel("SUP.PROD_ID");

			Column column172 = new Column();
			column172.setModel("PRODUCT.PROD_CODE");
			column172
					.addColumnChangeListener(new ResultBxiDataSetProdCodeColumnChangeListener());
			column172
					.addColumnCustomEditListener(new ResultBxiDataSetProdCodeColumnCustomEditListener());
			column172.setCustomEditable(true);

			Column column173 = new Column();
			column173.setVisible(0);
			column173.setModel("PROD_CLS.SPEC_GRP_ID");

			Column column174 = new Column();
			column174.setVisible(0);
			column174.setModel("PROD_CLS.PROD_CLS_ID");

			Column column175 = new Column();
			column175.setModel("PROD_CLS.PROD_CLS_CODE");
			column175.setCustomEditable(true);
			// Forwards both edit and change to resultDataSet's PROD_CLS_CODE listeners.
			column175
					.addColumnCustomEditListener(new ResultBxiDataSetProdClsCodeColumnCustomEditListener());
			column175
					.addColumnChangeListener(new ResultBxiDataSetProdClsCodeColumnChangeListener());

			Column column176 = new Column();
			column176.setEditable(false);
			column176.setModel("PROD_CLS.PROD_NAME");

			Column column177 = new Column();
			column177.setVisible(0);
			column177.setModel("PROD_CLS.QTY_DIGIT");

			Column column178 = new Column();
			column178
					.addColumnChangeListener(new ResultBxiDataSetColorIdColumnChangeListener());
			column178.setVisible(0);
			column178.setModel("PRODUCT.COLOR_ID");

			Column column179 = new Column();
			column179.setCustomEditable(true);
			column179
					.addColumnCustomEditListener(new ResultBxiDataSetColorCodeColumnCustomEditListener());
			column179.setVisible(0);
			column179.setPickList(new PickListDescriptor(colorDataSet,
					new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
					new String[] { "COLOR_ID" }, "COLOR_CODE", true));
			column179.setModel("COLOR.COLOR_CODE");

			Column column180 = new Column();
			column180.setEditable(false);
			column180.setPickList(new PickListDescriptor(colorDataSet,
					new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
					new String[] { "COLOR_ID" }, "COLOR_NAME", true));
			column180.setModel("COLOR.COLOR_NAME");

			Column column181 = new Column();
			column181.setModel("PRODUCT.EDITION");
			column181.setVisible(0);

			Column column182 = new Column();
			column182.setModel("SYS_CODE_DESC.EDITION_DESC");
			column182.setPickList(new PickListDescriptor(detailDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "EDITION" }, "DESCRIPTION", true));
			column182.setEditable(false);

			Column column183 = new Column();
			column183.setVisible(0);
			column183.setModel("PRODUCT.SPEC_ID");

			Column column184 = new Column();
			column184.setPickList(new PickListDescriptor(configSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
					new String[] { "SPEC_ID" }, "SPEC_CODE", true));
			column184.setVisible(0);
			column184.setModel("SPEC.SPEC_CODE");

			Column column185 = new Column();
			column185.setPickList(new PickListDescriptor(configSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
					new String[] { "SPEC_ID" }, "SPEC_NUM", true));
			column185.setWidth(6);
			column185.setVisible(0);
			column185.setModel("SPEC.SPEC_NUM");

			Column column186 = new Column();
			column186.setEditable(false);
			column186.setPickList(new PickListDescriptor(configSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
					new String[] { "SPEC_ID" }, "SPEC_NAME", true));
			column186.setModel("SPEC.SPEC_NAME");

			Column column187 = new Column();
			column187.setVisible(0);
			column187.setModel("PSC_BXI.EGN_STR");

			Column column188 = new Column();
			column188.setModel("PSC_BXI.SAT_ID");
			column188.setVisible(0);

			Column column189 = new Column();
			column189.setModel("SAT.SAT_NUM");

			Column column190 = new Column();
			column190.setModel("PSC_DTL.RTNA_RATE");

			Column column191 = new Column();
			column191.setModel("PSC_DTL.UNIT_PRICE");
			column191.setEditable(false);

			Column column192 = new Column();
			column192.setModel("PSC_DTL.DISC_RATE");
			column192.setEditable(false);

			Column column193 = new Column();
			column193.setModel("PSC_DTL.FNL_PRICE");
			column193.setEditable(false);

			Column column194 = new Column();
			column194.setModel("PSC_DTL.TAX_RATE");
			column194.setEditable(false);

			Column column195 = new Column();
			column195.setModel("PSC_DTL.MK_UNIT_PRICE");

			Column column196 = new Column();
			column196.setEditable(false);
			column196.setModel("BXI_UNIT.BXI_UNIT_CODE");

			Column column197 = new Column();
			column197.setEditable(false);
			column197.setModel("BXI_UNIT.BXI_UNIT_NAME");

			Column column198 = new Column();
			column198.setModel("PSC_BXI.UNIT_QTY");
			column198.setEditable(false);

			Column column199 = new Column();
			column199.setModel("PSC_BXI.BOX");

			// Quantity takes its model from EGN_TBL_DTL.QTY rather than PSC_DTL.QTY. Its changes
			// go through this listener.
			Column column200 = new Column();
			column200.setModel("EGN_TBL_DTL.QTY");
			column200
					.addColumnChangeListener(new ResultBxiDataSetQtyColumnChangeListener());

			Column column201 = new Column();
			column201.setEditable(false);
			column201.setModel("PSC_DTL.VAL");

			// Aggregate of BOX across result box rows. For example, 1 and 3 give BOX_SUM 4.
			// detailBoxSumLabel reads from adjustTdSet.
			Column column202 = new Column();
			column202.setModel("PSC_BXI.BOX");
			column202.setColumnName("BOX_SUM");
			column202.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
			column202.setCalcType(2);

			Column column203 = new Column();
			column203.setModel("PSC_BXI.REMARKS");

			adjustSet.setColumns(new Column[] { column155, column156, column157,
					column158, column159, column160, column161, column162,
					column163, column164, column165, column166, column167,
					column168, column169, column170, column171, column172,
					column173, column174, column175, column176, column177,
					column178, column179, column180, column181, column182,
					column183, column184, column185, column186, column187,
					column188, column189, column190, column191, column192,
					column193, column194, column195, column196, column197,
					column198, column199, column200, column201, column202,
					column203 });
		}
		// Must be open before adjustTdSet wraps it.
		adjustSet.open();

		// adjustTdSet
		adjustTdSet = new TdDataSet();
		// Every listener is attached before setDataSet and open, so the first rows loaded are
		// already checked, filtered and processed on load.
		adjustTdSet
				.addColumnChangeListener(new ResultBxiTdDataSetColumnChangeListener());
		adjustTdSet.addLoadRowListener(new ResultBxiTdDataSetLoadRowListener());
		adjustTdSet
				.addRowFilterListener(new ResultBxiTdDataSetRowFilterListener());
		adjustTdSet
				.addKeysValidateListener(new ResultBxiTdDataSetTdKeysValidateListener());
		adjustTdSet.setDataSet(adjustSet);
		adjustTdSet.open();

		setTitle(resourceBundle.getString("SALES_CONTRACT_BATCH_ADJUST"));
		// Closing the window does nothing by itself. The frame is closed through its own action
		// code.
		setDefaultCloseOperation(javax.swing.JInternalFrame.DO_NOTHING_ON_CLOSE);
		setResizable(true);
		setIconifiable(true);
		setMaximizable(true);
		setClosable(true);
		{
			frameToolBar = new JToolBar(DataModel.getDefault().getCaption(
					"TOOL_BAR"));
			getContentPane().add(frameToolBar, BorderLayout.NORTH);
			{
				closeButton = new JButton();
				closeButton.setAction(closeAction);
				// Cleared after setAction. setAction copies the action's name into the text, and
				// clearing it leaves an icon-only toolbar button. Reversing the order would bring
				// the text back.
				closeButton.setText("");
				frameToolBar.add(closeButton);
			}
			frameToolBar.addSeparator();
			{
				executeButton2 = new JButton();
				executeButton2.setAction(executAction);
				executeButton2.setText("");
				frameToolBar.add(executeButton2);
			}
			frameToolBar.addSeparator();
			{
				enabledCheckBox = new JCheckBox();
				// The caption is the AUTO_ACTION pattern filled in with the CHECK caption.
				enabledCheckBox
						.setText(MessageFormat.format(DataModel.getDefault()
								.getCaption("AUTO_ACTION"), DataModel
								.getDefault().getCaption("CHECK")));
				frameToolBar.add(enabledCheckBox);
			}
			{
				// Empty panel that takes up toolbar space, pushing the BXI checkbox to the right
				// end.
				toolPanelHolder = new JPanel();
				frameToolBar.add(toolPanelHolder);
			}
			{
				bxiEnabledCheckBox = new JdbCheckBox();
				bxiEnabledCheckBox.setText(DataModel.getDefault().getCaption(
						"PSC.BXI_ENABLED"));
				bxiEnabledCheckBox.setDataSet(optionSet);
				bxiEnabledCheckBox.setColumnName("BXI_ENABLED");
				// Writes "T" into optionSet.BXI_ENABLED when ticked and "F" when not, so that
				// column's listener sees one of these two values.
				bxiEnabledCheckBox.setSelectedDataValue("T");
				bxiEnabledCheckBox.setUnselectedDataValue("F");
				frameToolBar.add(bxiEnabledCheckBox);
			}
		}
		{
			mainSplitPane = new JSplitPane();
			// 0 is JSplitPane.VERTICAL_SPLIT. There is no top component, so the tabs take up the
			// whole split pane.
			mainSplitPane.setOrientation(0);
			mainSplitPane.setOneTouchExpandable(true);
			getContentPane().add(mainSplitPane, BorderLayout.CENTER);
			mainSplitPane.setTopComponent(null);
			{
				tabbedPane = new JTabbedPane();
				mainSplitPane.setBottomComponent(tabbedPane);
				{
					// Despite its name, resultPanel is the SOURCE tab.
					resultPanel = new JPanel();
					resultPanel.setLayout(new BorderLayout());
					tabbedPane
							.addTab(DataModel.getDefault().getCaption("SOURCE"),
									resultPanel);
					{
						resultToolPanel = new JPanel();
						resultToolPanel.setLayout(new BorderLayout());
						resultPanel.add(resultToolPanel, BorderLayout.NORTH);
						{
							filterToolBar = new JToolBar(DataModel.getDefault()
									.getCaption("TOOL_BAR"));
							resultToolPanel.add(filterToolBar,
									BorderLayout.NORTH);
							{
								resultClearButton = new JButton();
								// resultClearButton runs the source refresh action, replaceButton2
								// runs source apply, and executeButton runs source discard. The
								// field names do not match what the buttons do.
								resultClearButton.setAction(sourceRefreshAction);
								resultClearButton.setText("");
								filterToolBar.add(resultClearButton);
							}
							filterToolBar.addSeparator();
							{
								replaceButton2 = new JButton();
								replaceButton2.setAction(sourceApplyAction);
								replaceButton2.setText("");
								filterToolBar.add(replaceButton2);
							}
							filterToolBar.addSeparator();
							{
								executeButton = new JButton();
								executeButton
										.setAction(sourceDiscardAction);
								executeButton.setText("");
								filterToolBar.add(executeButton);
							}
							filterToolBar.addSeparator();
							{
								sourceReplaceCheckBox = new JCheckBox();
								sourceReplaceCheckBox
										.setText(DataModel.getDefault()
												.getCaption("REPLACE"));
								// Toggling this checkbox goes through the listener.
								// replaceButtonPanel starts hidden.
								sourceReplaceCheckBox
										.addItemListener(new SourceReplaceCheckItemListener());
								filterToolBar.add(sourceReplaceCheckBox);
							}
							filterToolBar.addSeparator();
							{
								eliminateDeliveredCheck = new JCheckBox();
								eliminateDeliveredCheck
										.setText(resourceBundle
												.getString("ELIMINATE_THE_DELIVERED"));
								filterToolBar.add(eliminateDeliveredCheck);
							}
							{
								// Spacer that pushes the following checkboxes to the right.
								spacerPanel = new JPanel();
								filterToolBar.add(spacerPanel);
							}
							{
								checkBox = new JCheckBox();
								checkBox.setText(resourceBundle
										.getString("ALL_PRODUCT"));
								filterToolBar.add(checkBox);
							}
							{
								sourceSpreadCheckBox = new JCheckBox();
								sourceSpreadCheckBox
										.setText(DataModel.getDefault()
												.getCaption("SPREAD_OUT"));
								sourceSpreadCheckBox
										.addItemListener(new SourceSpreadedCheckItemListener());
								filterToolBar.add(sourceSpreadCheckBox);
							}
						}
						{
							filterPanel2 = new DataSetFilterPanel();
							filterPanel2.setName("dataSetFilterPanel");
							filterPanel2.setBorder(new TitledBorder(null,
									DataModel.getDefault().getCaption(
											"FILTER_CONDITIONS"),
									TitledBorder.DEFAULT_JUSTIFICATION,
									TitledBorder.DEFAULT_POSITION));
							resultToolPanel.add(filterPanel2,
									BorderLayout.CENTER);
						}
					}
					{
						sourceSearchPanel = new JPanel();
						sourceSearchPanel
								.setBorder(new TitledBorder(null, MessageFormat
										.format(DataModel.getDefault()
												.getCaption("LIST_OF"),
												DataModel.getDefault()
														.getCaption("SOURCE")),
										TitledBorder.DEFAULT_JUSTIFICATION,
										TitledBorder.DEFAULT_POSITION));
						sourceSearchPanel.setLayout(new BorderLayout());
						resultPanel.add(sourceSearchPanel, BorderLayout.CENTER);
						{
							resultScrollPane2 = new TableScrollPane();
							sourceSearchPanel.add(resultScrollPane2,
									BorderLayout.CENTER);
							{
								sourceTable = new JdbTable();
								sourceTable.setName("sourceTable");
								sourceTable.setDataSet(sourceDataSet);
								resultScrollPane2.setViewportView(sourceTable);
								// Sized in row heights so it scales with the table font: 45 rows
								// wide by 15 rows high.
								resultScrollPane2.setPreferredSize(new Dimension(
										45 * sourceTable.getRowHeight(),
										15 * sourceTable.getRowHeight()));
							}
						}
					}
					{
						filterPanel = new JPanel();
						filterPanel.setLayout(new BorderLayout());
						resultPanel.add(filterPanel, BorderLayout.SOUTH);
						{
							sourceSumPanel = new JPanel();
							GridBagLayout sourceSumPanelLayout = new GridBagLayout();
							sourceSumPanelLayout.rowHeights = new int[] { 0 };
							// Eleven columns with a 5-pixel right margin in the last one.
							sourceSumPanelLayout.columnWidths = new int[] { 0, 0,
									0, 0, 0, 0, 0, 0, 0, 0, 5 };
							sourceSumPanel.setLayout(sourceSumPanelLayout);
							filterPanel.add(sourceSumPanel, BorderLayout.WEST);
							{
								// The box total caption and label start hidden, for use when
								// box-level figures apply.
								captionLabel5 = new JLabel();
								captionLabel5.setText(DataModel.getDefault()
										.getLabel("PSC.TTL_BOX"));
								captionLabel5.setVisible(false);
								sourceSumPanel.add(captionLabel5,
										new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 5, 0, 0), 0, 0));
							}
							{
								boxSumLabel = new JdbLabel();
								sourceSumPanel.add(boxSumLabel,
										new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
								// Shows "0" until the bound data supplies a value.
								boxSumLabel.setText("0");
								boxSumLabel.setDataSet(boxDetailSet);
								boxSumLabel.setVisible(false);
							}
							{
								statusLabel = new JLabel();
								statusLabel.setText(DataModel.getDefault().getLabel(
										"TTL_QTY"));
								statusLabel.setVisible(false);
								sourceSumPanel.add(statusLabel,
										new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 5, 0, 0), 0, 0));
							}
							{
								boxQtySumLabel = new JdbLabel();
								sourceSumPanel.add(boxQtySumLabel,
										new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
								boxQtySumLabel.setDataSet(boxDetailSet);
								boxQtySumLabel.setVisible(false);
								boxQtySumLabel.setText("0");
							}
							{
								captionLabel2 = new JLabel();
								captionLabel2.setText(DataModel.getDefault()
										.getLabel("TTL_QTY"));
								sourceSumPanel.add(captionLabel2,
										new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 5, 0, 0), 0, 0));
							}
							{
								qtySumLabel = new JdbLabel();
								sourceSumPanel.add(qtySumLabel,
										new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
								qtySumLabel.setDataSet(sourceDataSet);
								qtySumLabel.setText("0");
							}
							{
								captionLabel3 = new JLabel();
								captionLabel3.setText(DataModel.getDefault()
										.getLabel("TTL_VAL"));
								sourceSumPanel.add(captionLabel3,
										new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 5, 0, 0), 0, 0));
							}
							{
								sourceValLabel = new JdbLabel();
								sourceSumPanel.add(sourceValLabel,
										new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
								sourceValLabel.setDataSet(sourceDataSet);
								sourceValLabel.setText("0");
							}
							{
								captionLabel4 = new JLabel();
								captionLabel4.setText(DataModel.getDefault()
										.getLabel("TTL_VAL"));
								// Same grid cells (6 and 7) as captionLabel3 and sourceValLabel.
								// Only one pair should be visible at a time, or they draw on top
								// of each other. This pair starts hidden.
								sourceSumPanel.add(captionLabel4,
										new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 5, 0, 0), 0, 0));
							}
							{
								// Takes the value total from boxDetailSet instead of sourceDataSet
								// and shares the cell with sourceValLabel.
								boxValSumLabel = new JdbLabel();
								sourceSumPanel.add(boxValSumLabel,
										new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
								boxValSumLabel.setDataSet(boxDetailSet);
								boxValSumLabel.setText("0");
								boxValSumLabel.setVisible(false);
							}
						}
						{
							sourceRowCountPanel = new JPanel();
							GridBagLayout sourceRowCountPanelLayout = new GridBagLayout();
							sourceRowCountPanelLayout.rowHeights = new int[] { 0 };
							sourceRowCountPanelLayout.columnWidths = new int[] { 0,
									0 };
							sourceRowCountPanel.setLayout(sourceRowCountPanelLayout);
							filterPanel.add(sourceRowCountPanel, BorderLayout.EAST);
							{
								captionLabel6 = new JLabel();
								captionLabel6.setText(DataModel.getDefault().getLabel(
										"ROW_COUNT"));
								sourceRowCountPanel.add(captionLabel6,
										new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(5, 5, 5, 0), 0, 0));
							}
							{
								rowCountLabel = new JdbLabel();
								sourceRowCountPanel.add(rowCountLabel,
										new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(5, 0, 5, 5), 0, 0));
								rowCountLabel.setText("0");
							}
						}
						{
							replaceButtonPanel = new JPanel();
							// Hidden until the Replace checkbox is used.
							replaceButtonPanel.setVisible(false);
							replaceButtonPanel.setBorder(new TitledBorder(null,
									DataModel.getDefault().getCaption("REPLACE"),
									TitledBorder.DEFAULT_JUSTIFICATION,
									TitledBorder.DEFAULT_POSITION));
							filterPanel.add(replaceButtonPanel, BorderLayout.NORTH);
							{
								GridBagLayout replaceButtonPanelLayout1 = new GridBagLayout();
								replaceButtonPanelLayout1.rowHeights = new int[] { 0,
										5 };
								// 5-pixel gap columns separate the label and field pairs: class at
								// 1–2, colour at 4–5, edition at 7–8, and the button at 10.
								replaceButtonPanelLayout1.columnWidths = new int[] {
										5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 5 };
								replaceButtonPanel.setLayout(replaceButtonPanelLayout1);
								{
									captionLabel14 = new JLabel();
									captionLabel14.setText(DataModel.getDefault()
											.getLabel("PROD_CLS.PROD_CLS_CODE"));
									replaceButtonPanel.add(captionLabel14,
											new GridBagConstraints(1, 0, 1, 1, 0.0,
													0.0, GridBagConstraints.WEST,
													GridBagConstraints.NONE,
													new Insets(0, 0, 0, 0), 0, 0));
								}
								{
									editPanel = new JPanel();
									editPanel.setLayout(new BorderLayout());
									replaceButtonPanel.add(editPanel,
											new GridBagConstraints(2, 0, 1, 1, 1.0,
													0.0, GridBagConstraints.CENTER,
													GridBagConstraints.HORIZONTAL,
													new Insets(0, 0, 0, 0), 0, 0));
									{
										replaceProdClsCodeField = new JdbTextField();
										editPanel.add(replaceProdClsCodeField);
										// Ten character columns wide.
										replaceProdClsCodeField.setColumns(10);
										replaceProdClsCodeField
												.setDataSet(replaceDataSet);
										replaceProdClsCodeField
												.setColumnName("PROD_CLS_CODE");
									}
									{
										replaceProdClsFindButton = new JdbButton();
										replaceProdClsFindButton
										.setDataSet(replaceDataSet);
										replaceProdClsFindButton
												.setColumnName("PROD_CLS_CODE");
										replaceProdClsFindButton
												.setMargin(new Insets(0, 0, 0, 0));
										// Find icon loaded from the classpath. If the resource is
										// missing, getResource returns null.
										replaceProdClsFindButton
												.setIcon(new ImageIcon(this.getClass()
														.getClassLoader()
														.getResource(
																"com/jalratro/workbench/resources/buttons/find.png")));
										editPanel.add(replaceProdClsFindButton,
												"East");
									}
								}
							}

							{
								colorCaptionLabel = new JLabel();
								colorCaptionLabel.setText(DataModel.getDefault()
										.getLabel("PROD_CLS.COLOR_ID"));
								replaceButtonPanel.add(colorCaptionLabel,
										new GridBagConstraints(4, 0, 1, 1, 0.0,
												0.0, GridBagConstraints.WEST,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
							}
							{
								comboPanel = new JPanel();
								comboPanel.setLayout(new BorderLayout());
								replaceButtonPanel.add(comboPanel,
										new GridBagConstraints(5, 0, 1, 1, 1.0,
												0.0, GridBagConstraints.CENTER,
												GridBagConstraints.HORIZONTAL,
												new Insets(0, 0, 0, 0), 0, 0));
								{
									colorComboBox = new JdbComboBox();
									comboPanel.add(colorComboBox);
									// A 10-character prototype fixes the combo box width, so it
									// does not resize to fit its longest item.
									colorComboBox
											.setPrototypeDisplayValue(StringUtilities
													.stringOfChar('A',10));
									colorComboBox.setDataSet(replaceDataSet);
									colorComboBox
											.setColumnName("COLOR_NAME");
								}
								{
									colorFindButton = new JdbButton();
									colorFindButton.setDataSet(replaceDataSet);
									colorFindButton.setColumnName("COLOR_NAME");
									colorFindButton.setMargin(new Insets(0, 0, 0,
											0));
									colorFindButton.setIcon(new ImageIcon(this
											.getClass().getClassLoader()
											.getResource(
													"com/jalratro/workbench/resources/buttons/find.png")));
									comboPanel.add(colorFindButton, "East");
								}
							}
							{
								captionLabel15 = new JLabel();
								captionLabel15.setText(DataModel.getDefault()
										.getLabel("PROD_CLS.EDITION"));
								replaceButtonPanel.add(captionLabel15,
										new GridBagConstraints(7, 0, 1, 1, 0.0,
												0.0, GridBagConstraints.WEST,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
							}
							{
								comboBox2 = new JdbComboBox();
								comboBox2.setPrototypeDisplayValue(StringUtilities
										.stringOfChar('A', 10));
								comboBox2.setDataSet(replaceDataSet);
								comboBox2.setColumnName("EDITION_DESC");
								replaceButtonPanel.add(comboBox2,
										new GridBagConstraints(8, 0, 1, 1, 1.0,
												0.0, GridBagConstraints.CENTER,
												GridBagConstraints.HORIZONTAL,
												new Insets(0, 0, 0, 0), 0, 0));
							}
							{
								// Gap column with weight 1.0 that takes the extra width, keeping
								// the Replace button at the right.
								replaceGapPanel = new JPanel();
								replaceButtonPanel
										.add(replaceGapPanel,
												new GridBagConstraints(9, 0, 1, 1,
														1.0, 0.0,
														GridBagConstraints.CENTER,
														GridBagConstraints.NONE,
														new Insets(0, 0, 0, 0), 0,
														0));
								replaceGapPanel.setLayout(new BorderLayout(0, 0));
							}
							{
								replaceButton = new JButton();
								replaceButton.setText("");
								replaceButton.setAction(sourceReplaceAction);
								replaceButtonPanel.add(replaceButton,
										new GridBagConstraints(10, 0, 1, 1, 0.0,
												0.0, GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
							}
						}
					}
				}
				{
					labelPanel = new JPanel();
					labelPanel.setLayout(new BorderLayout());
					tabbedPane.addTab(DataModel.getDefault()
							.getCaption("RESULT"), labelPanel);
					{
						resultToolBar = new JToolBar(DataModel.getDefault()
								.getCaption("TOOL_BAR"));
						labelPanel.add(resultToolBar, BorderLayout.NORTH);
						{
							refreshButton = new JButton();
							// refreshButton runs "new result", applyButton runs "delete result",
							// and discardButton runs "clear". The field names do not match the
							// actions.
							refreshButton.setAction(resultNewAction);
							refreshButton.setText("");
							resultToolBar.add(refreshButton);
						}
						{
							applyButton = new JButton();
							applyButton.setAction(resultDeleteAction);
							applyButton.setText("");
							resultToolBar.add(applyButton);
						}
						{
							discardButton = new JButton();
							discardButton.setAction(resultClearAction);
							discardButton.setText("");
							resultToolBar.add(discardButton);
						}
						resultToolBar.addSeparator();
						{
							autoRefilterCheckBox = new JCheckBox();
							// Ticking this checkbox goes through the listener. resultFilterPanel,
							// the shield conditions panel, starts hidden.
							autoRefilterCheckBox
									.addItemListener(new ResultShieldCheckItemListener());
							autoRefilterCheckBox.setText(DataModel.getDefault()
									.getCaption("SHIELD"));
							resultToolBar.add(autoRefilterCheckBox);
						}
						{
							bottomPanel = new JPanel();
							resultToolBar.add(bottomPanel);
						}
						{
							checkBox2 = new JCheckBox();
							checkBox2.setText(DataModel.getDefault().getCaption(
									"SPREAD_OUT"));
							// Uses an action listener, where the source tab's spread checkbox uses
							// an item listener.
							checkBox2
									.addActionListener(new ResultSpreadedCheckAtionListener());
							resultToolBar.add(checkBox2);
						}
					}
					{
						mainPanel = new JPanel();
						mainPanel.setLayout(new BorderLayout());
						labelPanel.add(mainPanel, BorderLayout.CENTER);
						mainPanel.setBorder(new TitledBorder(null, MessageFormat
								.format(DataModel.getDefault().getCaption(
										"LIST_OF"), DataModel.getDefault()
										.getCaption("RESULT")),
								TitledBorder.DEFAULT_JUSTIFICATION,
								TitledBorder.DEFAULT_POSITION));
						{
							resultScrollPane = new TableScrollPane();
							mainPanel
									.add(resultScrollPane, BorderLayout.CENTER);
							{
								resultTable = new JdbTable();
								resultTable.setName("resultTable");
								resultTable.setDataSet(resultDataSet);
								resultScrollPane.setViewportView(resultTable);
								// Sized in row heights, 30 wide by 12 high, so it scales with the
								// font.
								resultScrollPane
										.setPreferredSize(new Dimension(
												30 * resultTable.getRowHeight(),
												12 * resultTable.getRowHeight()));
							}
						}
						{
							resultFilterPanel = new DataSetFilterPanel();
							// Named "resultShieldPanel". The name can identify it apart from the
							// source filter panel.
							resultFilterPanel.setName("resultShieldPanel");
							mainPanel.add(resultFilterPanel, BorderLayout.SOUTH);
							resultFilterPanel.setVisible(false);
							resultFilterPanel.setBorder(new TitledBorder(null,
									DataModel.getDefault().getCaption(
											"SHIELD_CONDITIONS"),
									TitledBorder.DEFAULT_JUSTIFICATION,
									TitledBorder.DEFAULT_POSITION));
						}
					}
					{
						contentPanel = new JPanel();
						contentPanel.setLayout(new BorderLayout());
						labelPanel.add(contentPanel, BorderLayout.SOUTH);
						{
							resultSumPanel = new JPanel();
							GridBagLayout resultSumPanelLayout = new GridBagLayout();
							// A 5-pixel row above and below the one row of labels.
							resultSumPanelLayout.rowHeights = new int[] { 5, 0, 5 };
							resultSumPanelLayout.columnWidths = new int[] { 0, 0,
									0, 0, 0, 0, 0, 0, 0, 5 };
							resultSumPanel.setLayout(resultSumPanelLayout);
							contentPanel.add(resultSumPanel, BorderLayout.WEST);
							{
								captionLabel7 = new JLabel();
								captionLabel7.setText(DataModel.getDefault()
										.getLabel("PSC.TTL_BOX"));
								resultSumPanel.add(captionLabel7,
										new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 5, 0, 0), 0, 0));
								captionLabel7.setVisible(false);
							}
							{
								detailBoxSumLabel = new JdbLabel();
								resultSumPanel.add(detailBoxSumLabel,
										new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
								// Reads the box total from adjustTdSet and starts hidden, for use
								// when box-level figures apply.
								detailBoxSumLabel.setDataSet(adjustTdSet);
								detailBoxSumLabel.setText("0");
								detailBoxSumLabel.setVisible(false);
							}
							{
								resultQtyCaptionLabel = new JLabel();
								resultQtyCaptionLabel
										.setText(DataModel.getDefault().getLabel(
												"TTL_QTY"));
								resultSumPanel.add(resultQtyCaptionLabel,
										new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.WEST,
												GridBagConstraints.NONE,
												new Insets(0, 5, 0, 0), 0, 0));
								resultQtyCaptionLabel.setVisible(false);
							}
							{
								resultHiddenQtyValueLabel = new JdbLabel();
								resultSumPanel.add(resultHiddenQtyValueLabel,
										new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.WEST,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
								resultHiddenQtyValueLabel.setText("0");
								resultHiddenQtyValueLabel.setVisible(false);
							}
							{
								captionLabel9 = new JLabel();
								captionLabel9.setText(DataModel.getDefault()
										.getLabel("TTL_QTY"));
								resultSumPanel.add(captionLabel9,
										new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.WEST,
												GridBagConstraints.NONE,
												new Insets(0, 5, 0, 0), 0, 0));
							}
							{
								detailQtySumLabel = new JdbLabel();
								resultSumPanel.add(detailQtySumLabel,
										new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.WEST,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
								detailQtySumLabel.setDataSet(resultDataSet);
								detailQtySumLabel.setText("0");
							}
							{
								resultValCaptionLabel = new JLabel();
								resultValCaptionLabel
										.setText(DataModel.getDefault().getLabel(
												"TTL_VAL"));
								resultSumPanel.add(resultValCaptionLabel,
										new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.WEST,
												GridBagConstraints.NONE,
												new Insets(0, 5, 0, 0), 0, 0));
							}
							{
								detailValSumLabel = new JdbLabel();
								resultSumPanel.add(detailValSumLabel,
										new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.WEST,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
								detailValSumLabel.setDataSet(resultDataSet);
								detailValSumLabel.setText("0");
							}
							{
								// Shares grid cells 6 and 7 with resultValCaptionLabel and
								// detailValSumLabel. Only one pair should be shown at a time. This
								// pair starts hidden.
								captionLabel11 = new JLabel();
								captionLabel11.setText(DataModel.getDefault()
										.getLabel("TTL_VAL"));
								captionLabel11.setVisible(false);
								resultSumPanel.add(captionLabel11,
										new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.WEST,
												GridBagConstraints.NONE,
												new Insets(0, 5, 0, 0), 0, 0));
							}
							{
								resultHiddenValLabel = new JdbLabel();
								resultHiddenValLabel.setText("0");
								resultHiddenValLabel.setVisible(false);
								resultSumPanel.add(resultHiddenValLabel,
										new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.WEST,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
							}
						}
						{
							resultRowCountPanel = new JPanel();
							GridBagLayout resultRowCountPanelLayout = new GridBagLayout();
							resultRowCountPanelLayout.rowHeights = new int[] { 0 };
							resultRowCountPanelLayout.columnWidths = new int[] { 0,
									0};
							resultRowCountPanel.setLayout(resultRowCountPanelLayout);
							contentPanel
									.add(resultRowCountPanel, BorderLayout.EAST);
							{
								captionLabel12 = new JLabel();
								captionLabel12.setText(DataModel.getDefault()
										.getLabel("ROW_COUNT"));
								resultRowCountPanel.add(captionLabel12,
										new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(5, 5, 5, 0), 0, 0));
							}
							{
								resultCountLabel = new JdbLabel();
								resultRowCountPanel.add(resultCountLabel,
										new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(5, 0, 5, 5), 0, 0));
								resultCountLabel.setText("0");
							}
						}
					}
				}
			}
		}
		{
			southPanel = new JPanel();
			southPanel.setLayout(new BorderLayout());
			getContentPane().add(southPanel, BorderLayout.SOUTH);
			{
				// Empty placeholder panels in the south area. Nothing is added to them here.
				desktopPanel = new JPanel();
				desktopPanel.setLayout(new BorderLayout());
				southPanel.add(desktopPanel, BorderLayout.WEST);
			}
			{
				sourcePanel = new JPanel();
				sourcePanel.setLayout(new BorderLayout());
				southPanel.add(sourcePanel, BorderLayout.CENTER);
			}
		}
	}
}
