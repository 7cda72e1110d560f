package com.jalratro.crosslink.internalbusiness.order.client;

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
import javax.swing.border.TitledBorder;

public class InternalContractBatchAdjustFrame extends FunctionFrame {

	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
			InternalContractBatchAdjustFrame.class.getPackage().getName()
					+ ".Res");

	private JSplitPane mainSplitPane;

	private JTabbedPane itemTabs;

	private JPanel southPanel;

	private JPanel southWestPanel;

	private JPanel southCenterPanel;

	//待替换情况页
	private JPanel mainPanel;

	private JPanel sourceSouthPanel;

	private JPanel sourceTotalsPanel;

	private JdbLabel boxQtySumLabel;

	private JLabel boxQtySumCaption;

	private JLabel sourceQtyCaption;

	private JdbLabel sourceQtySumLabel;

	private JLabel sourceValCaption;

	private JdbLabel sourceValSumLabel;

	private JLabel boxValSumCaption;

	private JdbLabel boxValSumLabel;

	private JdbLabel boxTotalLabel;

	private JLabel boxTotalCaption;

	private JLabel sourceRowCountCaption;

	private JdbLabel sourceCountLabel;

	//结果页
	private JPanel resultPanel;

	private JToolBar resultToolBar;

	private JPanel resultListPanel;

	private TableScrollPane resultTableScroll;

	private JdbTable resultTable;

	private DataSetFilterPanel resultShieldPanel;

	private JPanel resultSouthPanel;

	private JPanel resultRowCountPanel;

	private JdbLabel resultBoxTotalLabel;

	private JLabel resultBoxTotalCaption;

	private JdbLabel resultBoxQtyLabel;

	private JLabel resultBoxQtyCaption;

	private JLabel resultQtyCaption;

	private JdbLabel resultQtySumLabel;

	private JLabel resultValCaption;

	private JdbLabel resultValSumLabel;

	private JLabel resultBoxValCaption;

	private JdbLabel resultBoxValLabel;

	private JLabel resultRowCountCaption;

	private JdbLabel resultRowCountLabel;

	private JButton resultNewButton;

	private JButton resultDeleteButton;

	private JButton resultClearButton;

	private JCheckBox resultShieldCheckBox;

	private JCheckBox resultSpreadCheckBox;

	//工具条
	private JToolBar mainToolBar;

	private JButton closeButton;

	private JButton executeButton;

	private JPanel sourceToolBarNorthPanel;

	private JToolBar sourceToolBar;

	// 过滤器
	private DataSetFilterPanel sourceFilterPanel;

	// 待替换情况
	private JPanel sourceListPanel;

	private TableScrollPane sourceTableScroll;

	private JdbTable sourceTable;

	//待替换情况按钮
	private JButton sourceRefreshButton;

	private JButton sourceApplyButton;

	private JButton sourceDiscardButton;

	private JCheckBox sourceReplaceCheckBox;

	private JCheckBox sourceEliminateCheckBox;

	private JCheckBox sourceSpreadCheckBox;

	private JCheckBox autoActionCheckBox;

	private JCheckBox bxiEnabledCheckBox;

	private JCheckBox allProductCheckBox;

	private JPanel sourceToolBarPanel;

	private JPanel resultToolBarPanel;

	private JPanel resultTotalsPanel;

	private JPanel buttonPanel;

	private JLabel prodClsCodeLabel;

	private JPanel prodClsCodePanel;

	private JdbTextField prodClsCodeField;

	private JdbButton prodClsCodeFindButton;

	private JLabel colorLabel;

	private JPanel colorPanel;

	private JdbComboBox colorComboBox;

	private JdbButton colorButton;

	private JLabel editionCaption;

	private JdbComboBox editionComboBox;

	private JButton sourceReplaceButton;

	private JPanel replaceButtonPanel;

	private JPanel mainToolBarPanel;

	private JPanel sourceRowCountPanel;

	private StorageDataSet businessTypeDataSet;

	private StorageDataSet auxStorageDataSet;

	private StorageDataSet colorCodeDataSet;

	private StorageDataSet colorDataSet;

	private StorageDataSet editionSelectDataSet;

	private StorageDataSet specDataSet;

	private StorageDataSet editionDataSet;

	private StorageDataSet sourceDataSet;

	//待替换情况
	private TdDataSet batchTdDataSet;

	private StorageDataSet sourceDetailDataSet;

	private TdDataSet sourceBxiTdDataSet;

	//结果页
	private StorageDataSet resultDataSet;

	private TdDataSet resultTdDataSet;

	private StorageDataSet bxiResultDataSet;

	private TdDataSet resultBxiTdDataSet;

	private StorageDataSet searchDataSet;

	private CloseAction closeAction = new CloseAction();

	private ExecutAction executAction = new ExecutAction();

	private SourceRefreshButtonAction sourceRefreshAction = new SourceRefreshButtonAction();

	private SourceApplyButtonAction sourceApplyAction = new SourceApplyButtonAction();

	private SourceDiscardButtonAction sourceDiscardAction = new SourceDiscardButtonAction();

	private SourceReplaceButtonAction sourceReplaceAction = new SourceReplaceButtonAction();

	private ResulNewButtonAction resultNewAction = new ResulNewButtonAction();

	private ResultDeleteButtonAction resultDeleteAction = new ResultDeleteButtonAction();

	private ResultClearButtonAction resultClearAction = new ResultClearButtonAction();

	/**
	 * 结果情况中列IBC_NUM的自定义编辑动作，委托给结果明细数据集同名列的监听器
	 */
	private class ResultBxiDataSetIbcNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * The lookup runs on every edit, not once at setup. It always uses the listener currently
		 * on the IBC_NUM column of resultDataSet, so both result views share one editing rule.
		 */
		@Override
		public Variant customEdit(DataSet source, Column column) {
			return resultDataSet.getColumn("IBC_NUM")
					.getColumnCustomEditListener().customEdit(source, column);
		}
	}

	/**
	 * 结果情况中列IBC_NUM的校验动作，委托给结果明细数据集同名列的监听器
	 */
	private class ResultBxiDataSetIbcNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Validation uses the same rule as the result detail rows. A value rejected there is also
		 * rejected here, because any exception from the delegate reaches the caller unchanged.
		 */
		@Override
		public void validate(DataSet source, Column column, Variant value)
				throws Exception {
			resultDataSet.getColumn("IBC_NUM").getColumnChangeListener()
					.validate(source, column, value);
		}
	}

	/**
	 * 结果情况中列COLOR_ID的校验动作，委托给结果明细数据集同名列的监听器
	 */
	private class ResultBxiDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Colour changes are checked by the COLOR_ID listener of resultDataSet, so the two result
		 * views cannot drift apart in how they accept a colour.
		 */
		@Override
		public void validate(DataSet source, Column column, Variant value)
				throws Exception {
			resultDataSet.getColumn("COLOR_ID").getColumnChangeListener()
					.validate(source, column, value);
		}
	}

	/**
	 * 结果情况中列COLOR_CODE的自定义编辑动作，委托给结果明细数据集同名列的监听器
	 */
	private class ResultBxiDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * This delegates to the COLOR_CODE custom editor of resultDataSet. That column must keep a
		 * custom edit listener, or this call has nothing to delegate to.
		 */
		@Override
		public Variant customEdit(DataSet source, Column column) {
			return resultDataSet.getColumn("COLOR_CODE")
					.getColumnCustomEditListener().customEdit(source, column);
		}
	}

	/**
	 * Builds the data sets first and the Swing layout second. Labels, tables and pick lists bind
	 * to data sets that must already exist when they are wired up.
	 */
	private void jbInit() throws Exception {

		// Every StorageDataSet is created here, before any column is defined. Pick lists below
		// name colorDataSet, colorCodeDataSet, editionDataSet, editionSelectDataSet and
		// specDataSet, and those must be non-null when the descriptors are built.
		businessTypeDataSet = new StorageDataSet();
		auxStorageDataSet = new StorageDataSet();
		sourceDataSet = new StorageDataSet();
		colorCodeDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		resultDataSet = new StorageDataSet();
		sourceDetailDataSet = new StorageDataSet();
		bxiResultDataSet = new StorageDataSet();
		colorDataSet = new StorageDataSet();
		editionSelectDataSet = new StorageDataSet();
		searchDataSet = new StorageDataSet();
		{
			// 初始化searchDataSet
			//  设置searchDataSet列
			Column column0 = new Column();
			column0.setVisible(0);
			column0.setModel("PROD_CLS.PROD_CLS_ID");

			Column column1 = new Column();
			column1.setModel("PROD_CLS.PROD_CLS_CODE");
			column1.setCustomEditable(true);
			// The product class code typed in the search row is checked and looked up through
			// these listeners. The hidden PROD_CLS_ID in column0 is the value that keeps the
			// selection.
			column1.addColumnChangeListener(new SourceRplDataSetProdClsCodeColumnChangeListener());
			column1.addColumnCustomEditListener(new SourceRplDataSetProdClsCodeColumnCustomEditListener());

			Column column2 = new Column();
			column2.addColumnChangeListener(new SourceRplDataSetColorIdColumnChangeListener());
			column2.setVisible(0);
			column2.setModel("PRODUCT.COLOR_ID");

			Column column3 = new Column();
			// The search row takes its colours from colorDataSet. The source and result sets use
			// colorCodeDataSet instead, so the two lists can hold different rows.
			column3.setPickList(new PickListDescriptor(colorDataSet,
					new String[] { "COLOR_ID" },
					new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
					"COLOR_CODE", true));
			column3.setModel("COLOR.COLOR_CODE");
			column3.setEditable(false);

			Column column4 = new Column();
			column4.setCustomEditable(true);
			column4.addColumnCustomEditListener(new SourceRplDataSetColorNameColumnCustomEditListener());
			column4.setPickList(new PickListDescriptor(colorDataSet,
					new String[] { "COLOR_ID" },
					new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
					"COLOR_NAME", true));
			column4.setModel("COLOR.COLOR_NAME");

			Column column5 = new Column();
			column5.setModel("PRODUCT.EDITION");
			column5.setVisible(0);
			column5.setEditable(false);

			Column column6 = new Column();
			column6.setModel("SYS_CODE_DESC.EDITION_DESC");
			// The edition choice in the search row reads from editionSelectDataSet, not
			// editionDataSet. The code in CODE is written back into the EDITION column.
			column6.setPickList(new PickListDescriptor(editionSelectDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "EDITION" }, "DESCRIPTION", true));

			searchDataSet.setColumns(new Column[] { column0, column1, column2,
					column3, column4, column5, column6});
			searchDataSet.isOpen();
		}
		// 初始化sourceDataSet
		{
			// 设置sourceDataSet列
			Column column0 = new Column();
			column0.setModel("IBC.IBC_NUM");
			column0.setEditable(false);

			Column column1 = new Column();
			column1.setModel("IBC.IBC_TYPE");
			column1.setVisible(0);

			Column column2 = new Column();
			column2.setModel("IBC.DOC_DATE");
			column2.setEditable(false);

			Column column3 = new Column();
			column3.setVisible(0);
			column3.setModel("IBC.DELIV_WAREH_ID");

			Column column4 = new Column();
			column4.setEditable(false);
			column4.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

			Column column5 = new Column();
			column5.setEditable(false);
			column5.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

			Column column6 = new Column();
			column6.setVisible(0);
			column6.setModel("IBC.RCV_WAREH_ID");

			Column column7 = new Column();
			column7.setEditable(false);
			column7.setModel("RCV_WAREH.RCV_WAREH_NUM");

			Column column8 = new Column();
			column8.setEditable(false);
			column8.setModel("RCV_WAREH.RCV_WAREH_NAME");

			Column column9 = new Column();
			column9.setModel("IBC.PROD_CAT_ID");
			column9.setVisible(0);

			Column column10 = new Column();
			column10.setVisible(0);
			column10.setModel("IBC_DTL.PROD_ID");

			Column column11 = new Column();
			column11.setModel("PRODUCT.PROD_CODE");
			column11.setEditable(false);

			Column column12 = new Column();
			column12.setEditable(false);
			column12.setModel("PROD_CLS.PROD_NAME");

			Column column13 = new Column();
			column13.setVisible(0);
			column13.setModel("PROD_CLS.SPEC_GRP_ID");

			Column column14 = new Column();
			column14.setVisible(0);
			column14.setModel("PROD_CLS.QTY_DIGIT");

			Column column15 = new Column();
			column15.setVisible(0);
			column15.setModel("PROD_CLS.PROD_CLS_ID");

			Column column16 = new Column();
			column16.setModel("PROD_CLS.PROD_CLS_CODE");
			column16.setEditable(false);

			Column column17 = new Column();
			column17.setVisible(0);
			column17.setModel("PRODUCT.COLOR_ID");
			column17.setEditable(false);

			Column column18 = new Column();
			column18
					.setPickList(new PickListDescriptor(
							colorCodeDataSet,
							new String[] { "COLOR_ID" },
							new String[] { "COLOR_CODE" },
							new String[] { "COLOR_ID" }, "COLOR_CODE", true));
			column18.setVisible(0);
			column18.setModel("COLOR.COLOR_CODE");
			column18.setEditable(false);

			Column column19 = new Column();
			column19.setEditable(false);
			column19
					.setPickList(new PickListDescriptor(
							colorCodeDataSet,
							new String[] { "COLOR_ID" },
							new String[] { "COLOR_NAME" },
							new String[] { "COLOR_ID" }, "COLOR_NAME", true));
			column19.setModel("COLOR.COLOR_NAME");

			Column column20 = new Column();
			column20.setModel("PRODUCT.EDITION");
			column20.setVisible(0);
			column20.setEditable(false);

			Column column21 = new Column();
			column21.setModel("SYS_CODE_DESC.EDITION_DESC");
			column21.setPickList(new PickListDescriptor(editionDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "EDITION" }, "DESCRIPTION", true));
			column21.setEditable(false);

			Column column22 = new Column();
			column22.setVisible(0);
			column22.setModel("PRODUCT.SPEC_ID");

			Column column23 = new Column();
			column23.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
					new String[] { "SPEC_ID" }, "SPEC_CODE", true));
			column23.setVisible(0);
			column23.setModel("SPEC.SPEC_CODE");

			Column column24 = new Column();
			column24.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
					new String[] { "SPEC_ID" }, "SPEC_NUM", true));
			column24.setWidth(6);
			column24.setVisible(0);
			column24.setModel("SPEC.SPEC_NUM");

			Column column25 = new Column();
			column25.setEditable(false);
			column25.setVisible(0);
			column25.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
					new String[] { "SPEC_ID" }, "SPEC_NAME", true));
			column25.setModel("SPEC.SPEC_NAME");

			Column column26 = new Column();
			column26.setModel("IBC_DTL.UNIT_PRICE");
			column26.setEditable(false);

			Column column27 = new Column();
			column27.setModel("IBC_DTL.DISC_RATE");
			column27.setEditable(false);

			Column column28 = new Column();
			column28.setModel("IBC_DTL.FNL_PRICE");
			column28.setEditable(false);

			Column column29 = new Column();
			column29.setModel("IBC_DTL.TAX_RATE");
			column29.setEditable(false);

			Column column30 = new Column();
			column30.setModel("IBC_DTL.MK_UNIT_PRICE");
			column30.setEditable(false);

			Column column31 = new Column();
			column31.setModel("IBC_DTL.QTY");
			column31.setEditable(false);

			Column column32 = new Column();
			column32.setModel("IBC_DTL.VAL");
			column32.setEditable(false);

			Column column33 = new Column();
			column33.setEditable(false);
			column33.setModel("IBC_DTL.RCV_QTY");

			Column column34 = new Column();
			// NEW_QTY uses the IBC_DTL.QTY model but is renamed, so it sits beside the original
			// QTY column. It is the only editable quantity on the source rows, and its listener
			// reacts to each change.
			column34.addColumnChangeListener(new SourceDtlDataSetNewQtyColumnChangeListener());
			column34.setModel("IBC_DTL.QTY");
			column34.setColumnName("NEW_QTY");
			column34.setCaption(resourceBundle.getString("NEW_QTY"));
			column34.setWidth(8);

			// NEW_VAL is read-only. It is meant to follow NEW_QTY rather than being typed in.
			Column column35 = new Column();
			column35.setModel("IBC_DTL.VAL");
			column35.setEditable(false);
			column35.setColumnName("NEW_VAL");
			column35.setCaption(resourceBundle.getString("NEW_VAL"));
			column35.setWidth(8);

			// QTY_SUM and VAL_SUM sum NEW_QTY and NEW_VAL, not the original QTY and VAL. The
			// totals shown therefore reflect the adjusted figures. For example, two rows with new
			// quantities 3 and 5 show 8.
			Column column36 = new Column();
			column36.setModel("IBC_DTL.QTY");
			column36.setColumnName("QTY_SUM");
			column36.setAgg(new AggDescriptor(null, "NEW_QTY",
					new SumAggOperator()));
			column36.setCalcType(2);

			Column column37 = new Column();
			column37.setAgg(new AggDescriptor(null, "NEW_VAL",
					new SumAggOperator()));
			column37.setCalcType(2);
			column37.setModel("IBC_DTL.VAL");
			column37.setColumnName("VAL_SUM");

			Column column38 = new Column();
			column38.setModel("IBC_DTL.REMARKS");
			column38.setEditable(false);

			sourceDataSet.setColumns(new Column[] { column0, column1, column2,
					column3, column4, column5, column6, column7, column8,
					column9, column10, column11, column12, column13, column14,
					column15, column16, column17, column18, column19, column20,
					column21, column22, column23, column24, column25, column26,
					column27, column28, column29, column30, column31, column32,
					column33, column34, column35, column36, column37, column38 });
			// The data set is opened before inserts are turned off. Rows therefore come only from
			// loading, and the user cannot add source lines in the table.
			sourceDataSet.open();
			sourceDataSet.setEnableInsert(false);
		}
		//初始化batchTdDataSet
		batchTdDataSet = new TdDataSet();

		// 初始化sourceDetailDataSet

		{
			// 设置sourceDetailDataSet列
			Column column0 = new Column();
			column0.setModel("IBC.IBC_NUM");
			column0.setEditable(false);

			Column column1 = new Column();
			column1.setModel("IBC.DOC_DATE");
			column1.setEditable(false);

			Column column2 = new Column();
			column2.setVisible(0);
			column2.setModel("IBC.DELIV_WAREH_ID");

			Column column3 = new Column();
			column3.setEditable(false);
			column3.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

			Column column4 = new Column();
			column4.setEditable(false);
			column4.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

			Column column5 = new Column();
			column5.setVisible(0);
			column5.setModel("IBC.RCV_WAREH_ID");

			Column column6 = new Column();
			column6.setEditable(false);
			column6.setModel("RCV_WAREH.RCV_WAREH_NUM");

			Column column7 = new Column();
			column7.setEditable(false);
			column7.setModel("RCV_WAREH.RCV_WAREH_NAME");

			Column column8 = new Column();
			column8.setModel("IBC.PROD_CAT_ID");
			column8.setVisible(0);

			Column column9 = new Column();
			column9.setVisible(0);
			column9.setModel("IBC_DTL.PROD_ID");

			Column column10 = new Column();
			column10.setModel("PRODUCT.PROD_CODE");
			column10.setEditable(false);

			Column column11 = new Column();
			column11.setEditable(false);
			column11.setModel("PROD_CLS.PROD_NAME");

			Column column12 = new Column();
			column12.setVisible(0);
			column12.setModel("PROD_CLS.SPEC_GRP_ID");

			Column column13 = new Column();
			column13.setVisible(0);
			column13.setModel("PROD_CLS.QTY_DIGIT");

			Column column14 = new Column();
			column14.setVisible(0);
			column14.setModel("PROD_CLS.PROD_CLS_ID");

			Column column15 = new Column();
			column15.setModel("PROD_CLS.PROD_CLS_CODE");
			column15.setEditable(false);

			Column column16 = new Column();
			column16.setVisible(0);
			column16.setModel("PRODUCT.COLOR_ID");

			Column column17 = new Column();
			column17
					.setPickList(new PickListDescriptor(
							colorCodeDataSet,
							new String[] { "COLOR_ID" },
							new String[] { "COLOR_CODE" },
							new String[] { "COLOR_ID" }, "COLOR_CODE", true));
			column17.setVisible(0);
			column17.setModel("COLOR.COLOR_CODE");
			column17.setEditable(false);

			Column column18 = new Column();
			column18.setEditable(false);
			column18
					.setPickList(new PickListDescriptor(
							colorCodeDataSet,
							new String[] { "COLOR_ID" },
							new String[] { "COLOR_NAME" },
							new String[] { "COLOR_ID" }, "COLOR_NAME", true));
			column18.setModel("COLOR.COLOR_NAME");

			Column column19 = new Column();
			column19.setModel("PRODUCT.EDITION");
			column19.setVisible(0);
			column19.setEditable(false);

			Column column20 = new Column();
			column20.setModel("SYS_CODE_DESC.EDITION_DESC");
			column20.setPickList(new PickListDescriptor(editionDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "EDITION" }, "DESCRIPTION", true));
			column20.setEditable(false);

			Column column21 = new Column();
			column21.setVisible(0);
			column21.setModel("PRODUCT.SPEC_ID");

			Column column22 = new Column();
			column22.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
					new String[] { "SPEC_ID" }, "SPEC_CODE", true));
			column22.setVisible(0);
			column22.setModel("SPEC.SPEC_CODE");

			Column column23 = new Column();
			column23.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
					new String[] { "SPEC_ID" }, "SPEC_NUM", true));
			column23.setWidth(6);
			column23.setVisible(0);
			column23.setModel("SPEC.SPEC_NUM");

			Column column24 = new Column();
			column24.setEditable(false);
			column24.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
					new String[] { "SPEC_ID" }, "SPEC_NAME", true));
			column24.setModel("SPEC.SPEC_NAME");

			Column column25 = new Column();
			column25.setVisible(0);
			column25.setModel("IBC_BXI.EGN_STR");

			Column column26 = new Column();
			column26.setModel("IBC_BXI.SAT_ID");
			column26.setVisible(0);

			Column column27 = new Column();
			column27.setModel("SAT.SAT_NUM");
			column27.setEditable(false);

			Column column28 = new Column();
			column28.setModel("IBC_DTL.UNIT_PRICE");
			column28.setEditable(false);

			Column column29 = new Column();
			column29.setModel("IBC_DTL.DISC_RATE");
			column29.setEditable(false);

			Column column30 = new Column();
			column30.setModel("IBC_DTL.FNL_PRICE");
			column30.setEditable(false);

			Column column31 = new Column();
			column31.setModel("IBC_DTL.TAX_RATE");
			column31.setEditable(false);

			Column column32 = new Column();
			column32.setEditable(false);
			column32.setVisible(0);
			column32.setModel("IBC_DTL.TAX");

			Column column33 = new Column();
			column33.setModel("IBC_DTL.MK_UNIT_PRICE");
			column33.setEditable(false);

			Column column34 = new Column();
			column34.setEditable(false);
			column34.setVisible(0);
			column34.setModel("IBC_DTL.MKV");

			Column column35 = new Column();
			column35.setEditable(false);
			column35.setModel("BXI_UNIT.BXI_UNIT_CODE");

			Column column36 = new Column();
			column36.setEditable(false);
			column36.setModel("BXI_UNIT.BXI_UNIT_NAME");

			Column column37 = new Column();
			column37.setModel("IBC_BXI.UNIT_QTY");
			column37.setEditable(false);

			Column column38 = new Column();
			column38.setModel("IBC_BXI.BOX");
			column38.setEditable(false);

			Column column39 = new Column();
			column39.setEditable(false);
			column39.setModel("IBC_BXI.RCV_BOX");

			Column column40 = new Column();
			column40.setModel("IBC_DTL.QTY");
			column40.setEditable(false);

			// 追加新列
			Column column41 = new Column();
			column41.setModel("IBC_BXI.BOX");
			column41.setColumnName("NEW_BOX");
			column41.setCaption(resourceBundle.getString("NEW_BOX"));
			column41.setWidth(8);

			// BOX_QTY and BOX_VAL are read-only calculated columns. The hidden BOX_QTY_SUM and
			// BOX_VAL_SUM below aggregate them rather than the stored QTY and VAL.
			Column column42 = new Column();
			column42.setModel("IBC_DTL.QTY");
			column42.setColumnName("BOX_QTY");
			column42.setEditable(false);
			column42.setCalcType(1);

			Column column43 = new Column();
			column43.setModel("IBC_DTL.VAL");
			column43.setColumnName("BOX_VAL");
			column43.setEditable(false);
			column43.setCalcType(1);

			// BOX_SUM totals NEW_BOX over all rows. With rows of 2 and 4 new boxes it shows 6.
			Column column44 = new Column();
			column44.setModel("IBC_BXI.BOX");
			column44.setColumnName("BOX_SUM");
			column44.setAgg(new AggDescriptor(null, "NEW_BOX",
					new SumAggOperator()));
			column44.setCalcType(2);

			Column column45 = new Column();
			column45.setVisible(0);
			column45.setModel("IBC_DTL.QTY");
			column45.setColumnName("BOX_QTY_SUM");
			column45.setAgg(new AggDescriptor(null, "BOX_QTY",
					new SumAggOperator()));
			column45.setCalcType(2);

			Column column46 = new Column();
			column46.setVisible(0);
			column46.setModel("IBC_DTL.VAL");
			column46.setColumnName("BOX_VAL_SUM");
			column46.setAgg(new AggDescriptor(null, "BOX_VAL",
					new SumAggOperator()));
			column46.setCalcType(2);

			Column column47 = new Column();
			column47.setModel("IBC_BXI.REMARKS");

			sourceDetailDataSet.setColumns(new Column[] { column0, column1,
					column2, column3, column4, column5, column6, column7,
					column8, column9, column10, column11, column12, column13,
					column14, column15, column16, column17, column18, column19,
					column20, column21, column22, column23, column24, column25,
					column26, column27, column28, column29, column30, column31,
					column32, column33, column34, column35, column36, column37,
					column38, column39, column40, column41, column42, column43,
					column44, column45, column46, column47 });
			sourceDetailDataSet.open();
		}
		// 初始化sourceBxiTdDataSet
		{
			// The load-row listener is added before setDataSet and open(), so the rows loaded when
			// the data set opens already pass through it.
			sourceBxiTdDataSet = new TdDataSet();
			sourceBxiTdDataSet.addLoadRowListener(new SourceBxiTdDataSetLoadRowListener());
			sourceBxiTdDataSet.setDataSet(sourceDetailDataSet);
			sourceBxiTdDataSet.open();
		}
		// 初始化resultDataSet
		{
			Column column0 = new Column();
			column0.setCustomEditable(true);
			column0
					.addColumnCustomEditListener(new ResultDtlDataSetIbcNumColumnCustomEditListener());
			column0
					.addColumnChangeListener(new ResultDtlDataSetIbcNumColumnChangeListener());
			column0.setModel("IBC.IBC_NUM");

			Column column1 = new Column();
			column1.setVisible(0);
			column1.setModel("IBC.DELIV_WAREH_ID");

			Column column2 = new Column();
			column2.setEditable(false);
			column2.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
			column2.setVisible(0);

			Column column3 = new Column();
			column3.setEditable(false);
			column3.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
			column3.setVisible(0);

			Column column4 = new Column();
			column4.setVisible(0);
			column4.setModel("IBC.RCV_WAREH_ID");

			Column column5 = new Column();
			column5.setEditable(false);
			column5.setModel("RCV_WAREH.RCV_WAREH_NUM");
			column5.setVisible(0);

			Column column6 = new Column();
			column6.setEditable(false);
			column6.setModel("RCV_WAREH.RCV_WAREH_NAME");
			column6.setVisible(0);

			Column column7 = new Column();
			column7.setModel("IBC.PROD_CAT_ID");
			column7.setVisible(0);

			Column column8 = new Column();
			column8.setVisible(0);
			column8.setModel("PROD_CLS.PROD_CLS_ID");

			Column column9 = new Column();
			column9.setVisible(0);
			column9.setCustomEditable(true);
			column9
					.addColumnCustomEditListener(new ResultDtlDataSetProdClsCodeColumnCustomEditListener());
			column9
					.addColumnChangeListener(new ResultDtlDataSetProdClsCodeColumnChangeListener());
			column9.setModel("PROD_CLS.PROD_CLS_CODE");

			Column column10 = new Column();
			column10.setVisible(0);
			column10.setModel("IBC_DTL.PROD_ID");

			Column column11 = new Column();
			column11.setCustomEditable(true);
			column11
					.addColumnCustomEditListener(new ResultDtlDataSetProdCodeColumnCustomEditListener());
			column11
					.addColumnChangeListener(new ResultDtlDataSetProdCodeColumnChangeListener());
			column11.setModel("PRODUCT.PROD_CODE");

			Column column12 = new Column();
			column12.setEditable(false);
			column12.setModel("PROD_CLS.PROD_NAME");

			Column column13 = new Column();
			column13.setVisible(0);
			column13.setModel("PROD_CLS.SPEC_GRP_ID");

			Column column14 = new Column();
			column14.setVisible(0);
			column14.setModel("PROD_CLS.QTY_DIGIT");

			Column column15 = new Column();
			column15.setVisible(0);
			column15
					.addColumnChangeListener(new ResultDtlDataSetColorIdColumnChangeListener());
			column15.setModel("PRODUCT.COLOR_ID");

			Column column16 = new Column();
			column16.setCustomEditable(true);
			column16
					.addColumnCustomEditListener(new ResultDtlDataSetColorCodeColumnCustomEditListener());
			column16.setPickList(new PickListDescriptor(colorCodeDataSet,
					new String[] { "COLOR_ID" },
					new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
					"COLOR_CODE", true));
			column16.setVisible(0);
			column16.setModel("COLOR.COLOR_CODE");

			Column column17 = new Column();
			column17.setEditable(false);
			column17.setPickList(new PickListDescriptor(colorCodeDataSet,
					new String[] { "COLOR_ID" },
					new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
					"COLOR_NAME", true));
			column17.setModel("COLOR.COLOR_NAME");

			Column column18 = new Column();
			column18.setModel("PRODUCT.EDITION");
			column18.setVisible(0);

			Column column19 = new Column();
			column19.setModel("SYS_CODE_DESC.EDITION_DESC");
			column19.setPickList(new PickListDescriptor(editionDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "EDITION" }, "DESCRIPTION", true));
			column19.setEditable(false);

			Column column20 = new Column();
			column20.setVisible(0);
			column20.setModel("PRODUCT.SPEC_ID");

			Column column21 = new Column();
			column21.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
					new String[] { "SPEC_ID" }, "SPEC_CODE", true));
			column21.setVisible(0);
			column21.setModel("SPEC.SPEC_CODE");

			Column column22 = new Column();
			column22.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
					new String[] { "SPEC_ID" }, "SPEC_NUM", true));
			column22.setWidth(6);
			column22.setVisible(0);
			column22.setModel("SPEC.SPEC_NUM");

			Column column23 = new Column();
			column23.setEditable(false);
			column23.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
					new String[] { "SPEC_ID" }, "SPEC_NAME", true));
			column23.setModel("SPEC.SPEC_NAME");

			Column column24 = new Column();
			column24.setModel("IBC_DTL.UNIT_PRICE");
			column24.setEditable(false);

			Column column25 = new Column();
			column25.setModel("IBC_DTL.DISC_RATE");
			column25.setEditable(false);

			Column column26 = new Column();
			column26.setModel("IBC_DTL.FNL_PRICE");
			column26.setEditable(false);

			Column column27 = new Column();
			column27.setModel("IBC_DTL.TAX_RATE");
			column27.setEditable(false);

			Column column28 = new Column();
			column28.setModel("IBC_DTL.MK_UNIT_PRICE");
			column28.setEditable(false);

			Column column29 = new Column();
			column29.addColumnChangeListener(new ResultDtlDataSetQtyColumnChangeListener());
			column29.setModel("IBC_DTL.QTY");

			Column column30 = new Column();
			column30.setModel("IBC_DTL.VAL");
			column30.setEditable(false);

			Column column31 = new Column();
			column31.setCalcType(2);
			column31.setModel("IBC_DTL.QTY");
			column31.setColumnName("QTY_SUM");
			column31.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));

			Column column32 = new Column();
			column32.setCalcType(2);
			column32.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
			column32.setModel("IBC_DTL.VAL");
			column32.setColumnName("VAL_SUM");

			Column column33 = new Column();
			column33.setModel("IBC_DTL.REMARKS");
			column33.setEditable(false);

			resultDataSet.setColumns(new Column[] { column0, column1, column2,
					column3, column4, column5, column6, column7, column8,
					column9, column10, column11, column12, column13, column14,
					column15, column16, column17, column18, column19, column20,
					column21, column22, column23, column24, column25, column26,
					column27, column28, column29, column30, column31, column32,
					column33 });
			// The row filter is attached before any rows are loaded, so every row added later is
			// filtered from the start. The shield check box and the shield panel act on this data
			// set.
			resultDataSet.addRowFilterListener(new ResultDataSetRowFilterListener());
		}
		// 初始化resultTdDataSet
		{
			// The keys-validate listener is registered when the data set is created, so every key
			// set checked through resultTdDataSet goes through it.
			resultTdDataSet = new TdDataSet();
			resultTdDataSet
					.addKeysValidateListener(new ResultTdDataSetKeysValidateListener());
		}
		// 初始化bxiResultDataSet
		{
			// 设置bxiResultDataSet列
			Column column0 = new Column();
			column0.setCustomEditable(true);
			column0
					.addColumnCustomEditListener(new ResultBxiDataSetIbcNumColumnCustomEditListener());
			column0
					.addColumnChangeListener(new ResultBxiDataSetIbcNumColumnChangeListener());
			column0.setModel("IBC.IBC_NUM");

			Column column1 = new Column();
			column1.setVisible(0);
			column1.setModel("IBC.DELIV_WAREH_ID");

			Column column2 = new Column();
			column2.setEditable(false);
			column2.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

			Column column3 = new Column();
			column3.setEditable(false);
			column3.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

			Column column4 = new Column();
			column4.setVisible(0);
			column4.setModel("IBC.RCV_WAREH_ID");

			Column column5 = new Column();
			column5.setEditable(false);
			column5.setModel("RCV_WAREH.RCV_WAREH_NUM");

			Column column6 = new Column();
			column6.setEditable(false);
			column6.setModel("RCV_WAREH.RCV_WAREH_NAME");

			Column column7 = new Column();
			column7.setModel("IBC.PROD_CAT_ID");
			column7.setVisible(0);

			Column column8 = new Column();
			column8.setVisible(0);
			column8.setModel("PROD_CLS.PROD_CLS_ID");

			Column column9 = new Column();
			column9.setCustomEditable(true);
			column9
					.addColumnCustomEditListener(new ResultBxiDataSetProdClsCodeColumnCustomEditListener());
			column9
					.addColumnChangeListener(new ResultBxiDataSetProdClsCodeColumnChangeListener());
			column9.setModel("PROD_CLS.PROD_CLS_CODE");

			Column column10 = new Column();
			column10.setVisible(0);
			column10.setModel("SUP.PROD_ID");

			Column column11 = new Column();
			column11.setModel("PRODUCT.PROD_CODE");
			column11.setEditable(false);

			Column column12 = new Column();
			column12.setEditable(false);
			column12.setModel("PROD_CLS.PROD_NAME");

			Column column13 = new Column();
			column13.setVisible(0);
			column13.setModel("PROD_CLS.SPEC_GRP_ID");

			Column column14 = new Column();
			column14.setVisible(0);
			column14.setModel("PROD_CLS.QTY_DIGIT");

			Column column15 = new Column();
			column15.setVisible(0);
			column15
					.addColumnChangeListener(new ResultBxiDataSetColorIdColumnChangeListener());
			column15.setModel("PRODUCT.COLOR_ID");

			Column column16 = new Column();
			column16.setPickList(new PickListDescriptor(colorCodeDataSet,
					new String[] { "COLOR_ID" },
					new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
					"COLOR_CODE", true));
			column16.setVisible(0);
			column16.setCustomEditable(true);
			column16
					.addColumnCustomEditListener(new ResultBxiDataSetColorCodeColumnCustomEditListener());
			column16.setModel("COLOR.COLOR_CODE");

			Column column17 = new Column();
			column17.setEditable(false);
			column17.setPickList(new PickListDescriptor(colorCodeDataSet,
					new String[] { "COLOR_ID" },
					new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
					"COLOR_NAME", true));
			column17.setModel("COLOR.COLOR_NAME");

			Column column18 = new Column();
			column18.setModel("PRODUCT.EDITION");
			column18.setVisible(0);

			Column column19 = new Column();
			column19.setModel("SYS_CODE_DESC.EDITION_DESC");
			column19.setPickList(new PickListDescriptor(editionDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "EDITION" }, "DESCRIPTION", true));
			column19.setEditable(false);

			Column column20 = new Column();
			column20.setVisible(0);
			column20.setModel("PRODUCT.SPEC_ID");

			Column column21 = new Column();
			column21.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
					new String[] { "SPEC_ID" }, "SPEC_CODE", true));
			column21.setVisible(0);
			column21.setModel("SPEC.SPEC_CODE");

			Column column22 = new Column();
			column22.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
					new String[] { "SPEC_ID" }, "SPEC_NUM", true));
			column22.setWidth(6);
			column22.setVisible(0);
			column22.setModel("SPEC.SPEC_NUM");

			Column column23 = new Column();
			column23.setEditable(false);
			column23.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
					new String[] { "SPEC_ID" }, "SPEC_NAME", true));
			column23.setModel("SPEC.SPEC_NAME");

			Column column24 = new Column();
			column24.setVisible(0);
			column24.setModel("IBC_BXI.EGN_STR");

			Column column25 = new Column();
			column25.setModel("IBC_BXI.SAT_ID");
			column25.setVisible(0);

			Column column26 = new Column();
			column26.setModel("SAT.SAT_NUM");

			Column column27 = new Column();
			column27.setModel("IBC_DTL.UNIT_PRICE");
			column27.setEditable(false);

			Column column28 = new Column();
			column28.setModel("IBC_DTL.DISC_RATE");
			column28.setEditable(false);

			Column column29 = new Column();
			column29.setModel("IBC_DTL.FNL_PRICE");
			column29.setEditable(false);

			Column column30 = new Column();
			column30.setModel("IBC_DTL.TAX_RATE");
			column30.setEditable(false);

			Column column31 = new Column();
			column31.setEditable(false);
			column31.setVisible(0);
			column31.setModel("IBC_DTL.TAX");

			Column column32 = new Column();
			column32.setModel("IBC_DTL.MK_UNIT_PRICE");
			column32.setEditable(false);

			Column column33 = new Column();
			column33.setEditable(false);
			column33.setVisible(0);
			column33.setModel("IBC_DTL.MKV");

			Column column34 = new Column();
			column34.setEditable(false);
			column34.setModel("BXI_UNIT.BXI_UNIT_CODE");

			Column column35 = new Column();
			column35.setEditable(false);
			column35.setModel("BXI_UNIT.BXI_UNIT_NAME");

			Column column36 = new Column();
			column36.setModel("IBC_BXI.UNIT_QTY");
			column36.setEditable(false);

			Column column37 = new Column();
			column37.setModel("IBC_BXI.BOX");

			// In the box view, the quantity column uses the EGN_TBL_DTL.QTY model. Its own
			// listener reacts to quantity edits, in addition to the shared IBC_NUM and colour
			// rules.
			Column column38 = new Column();
			column38.setModel("EGN_TBL_DTL.QTY");
			column38.addColumnChangeListener(new ResultBxiDataSetQtyColumnChangeListener());

			Column column39 = new Column();
			column39.setEditable(false);
			column39.setModel("IBC_DTL.VAL");

			// BOX_SUM here sums the BOX column of the result box rows directly, because this data
			// set has no NEW_BOX column.
			Column column40 = new Column();
			column40.setModel("IBC_BXI.BOX");
			column40.setColumnName("BOX_SUM");
			column40.setAgg(new AggDescriptor(null, "BOX",
					new SumAggOperator()));
			column40.setCalcType(2);

			Column column41 = new Column();
			column41.setModel("IBC_BXI.REMARKS");

			bxiResultDataSet.setColumns(new Column[] { column0, column1,
					column2, column3, column4, column5, column6, column7,
					column8, column9, column10, column11, column12, column13,
					column14, column15, column16, column17, column18, column19,
					column20, column21, column22, column23, column24, column25,
					column26, column27, column28, column29, column30, column31,
					column32, column33, column34, column35, column36, column37,
					column38, column39, column40, column41 });
			bxiResultDataSet.open();
		}
		// 初始化resultBxiTdDataSet
		{
			// As with the source side, all listeners are attached before setDataSet and open().
			// The initial load then fires the load-row and column-change handlers.
			resultBxiTdDataSet = new TdDataSet();
			resultBxiTdDataSet
					.addKeysValidateListener(new ResultBxiTdDataSetTdKeysValidateListener());
			resultBxiTdDataSet.addLoadRowListener(new ResultBxiTdDataSetLoadRowListener());
			resultBxiTdDataSet.addColumnChangeListener(new ResultBxiTdDataSetColumnChangeListener());
			resultBxiTdDataSet.setDataSet(bxiResultDataSet);
			resultBxiTdDataSet.open();
		}

		// Each resourceBundle key used here must exist in the package's Res bundle. A missing key
		// throws MissingResourceException and stops the frame from being built.
		setTitle(resourceBundle.getString("INTERNAL_CONTRACT_BATCH_ADJUST"));
		// Closing from the window decoration does not dispose the frame by itself. Closing is left
		// to the frame's own handling, such as the close action.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setResizable(true);
		setIconifiable(true);
		setMaximizable(true);
		setClosable(true);

		{
			mainToolBar = new JToolBar(DataModel.getDefault().getCaption(
					"TOOL_BAR"));
			getContentPane().add(mainToolBar, BorderLayout.NORTH);

			closeButton = new JButton();
			// setAction copies the action's text onto the button, so the text is cleared
			// afterwards to leave an icon-only button. Reversing these two lines would bring the
			// text back.
			closeButton.setAction(closeAction);
			closeButton.setText("");
			mainToolBar.add(closeButton);
			mainToolBar.addSeparator();

			executeButton = new JButton();
			executeButton.setAction(executAction);
			executeButton.setText("");
			mainToolBar.add(executeButton);
			mainToolBar.addSeparator();

			autoActionCheckBox = new JCheckBox();
			autoActionCheckBox.setText(MessageFormat.format(DataModel
					.getDefault().getCaption("AUTO_ACTION"), DataModel
					.getDefault().getCaption("CHECK")));
			// Automatic checking starts switched on.
			autoActionCheckBox.setSelected(true);
			mainToolBar.add(autoActionCheckBox);

			mainToolBarPanel = new JPanel();
			// The empty panel takes up the spare toolbar width. The BXI check box after it is
			// pushed to the right end.
			mainToolBar.add(mainToolBarPanel);

			bxiEnabledCheckBox = new JCheckBox();
			bxiEnabledCheckBox.setText(DataModel.getDefault().getCaption(
					"IBC.BXI_ENABLED"));
			// Switching BXI on or off is handled by this listener. The box total labels below
			// start hidden, and they are bound to the BXI data sets.
			bxiEnabledCheckBox
					.addItemListener(new BxiEnabledCheckBoxItemListener());
			mainToolBar.add(bxiEnabledCheckBox);

		}

		{

			mainSplitPane = new JSplitPane();
			mainSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
			mainSplitPane.setOneTouchExpandable(true);
			getContentPane().add(mainSplitPane, BorderLayout.CENTER);

			// The split pane has no top component, so the tabs take the whole split area.
			mainSplitPane.setTopComponent(null);

			itemTabs = new JTabbedPane();
			mainSplitPane.setBottomComponent(itemTabs);

			//待替换情况页
			mainPanel = new JPanel();
			mainPanel.setLayout(new BorderLayout());
			itemTabs.addTab(DataModel.getDefault().getCaption("SOURCE"), mainPanel);
			//待替换情况页工具条
			sourceToolBarNorthPanel = new JPanel();
			sourceToolBarNorthPanel.setLayout(new BorderLayout());
			mainPanel.add(sourceToolBarNorthPanel, BorderLayout.NORTH);
			sourceToolBar = new JToolBar(DataModel.getDefault().getCaption(
					"TOOL_BAR"));
			sourceToolBarNorthPanel.add(sourceToolBar, BorderLayout.NORTH);

			sourceRefreshButton = new JButton();
			sourceRefreshButton.setAction(sourceRefreshAction);
			sourceRefreshButton.setText("");
			sourceToolBar.add(sourceRefreshButton);
			sourceToolBar.addSeparator();

			sourceApplyButton = new JButton();
			sourceApplyButton.setAction(sourceApplyAction);
			sourceApplyButton.setText("");
			sourceToolBar.add(sourceApplyButton);
			sourceToolBar.addSeparator();

			sourceDiscardButton = new JButton();
			sourceDiscardButton.setAction(sourceDiscardAction);
			sourceDiscardButton.setText("");
			sourceToolBar.add(sourceDiscardButton);
			sourceToolBar.addSeparator();

			sourceReplaceCheckBox = new JCheckBox();
			sourceReplaceCheckBox.setText(DataModel.getDefault().getCaption(
					"REPLACE"));
			sourceReplaceCheckBox
					.addItemListener(new SourceReplaceCheckItemListener());
			sourceToolBar.add(sourceReplaceCheckBox);
			sourceToolBar.addSeparator();

			sourceEliminateCheckBox = new JCheckBox();
			sourceEliminateCheckBox.setText(resourceBundle
					.getString("ELIMINATE_THE_DELIVERED"));
			sourceToolBar.add(sourceEliminateCheckBox);

			sourceToolBarPanel = new JPanel();
			// The empty panel pushes the "all product" and "spread out" boxes to the right end of
			// the source toolbar.
			sourceToolBar.add(sourceToolBarPanel);

			allProductCheckBox = new JCheckBox();
			allProductCheckBox.setText(resourceBundle.getString("ALL_PRODUCT"));
			sourceToolBar.add(allProductCheckBox);

			sourceSpreadCheckBox = new JCheckBox();
			sourceSpreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
			sourceSpreadCheckBox.addItemListener(new SourceSpreadedCheckItemListener());
			sourceToolBar.add(sourceSpreadCheckBox);


			sourceFilterPanel = new DataSetFilterPanel();
			sourceFilterPanel.setName("dataSetFilterPanel");
			sourceFilterPanel.setBorder(new TitledBorder(null, DataModel
					.getDefault().getCaption("FILTER_CONDITIONS"),
					TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, null, null));
			sourceToolBarNorthPanel.add(sourceFilterPanel, BorderLayout.CENTER);

			sourceListPanel = new JPanel();
			sourceListPanel.setBorder(new TitledBorder(
					null,
					MessageFormat.format(DataModel.getDefault().getCaption(
							"LIST_OF"), DataModel.getDefault().getCaption(
							"SOURCE")), TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, null, null));
			sourceListPanel.setLayout(new BorderLayout());
			mainPanel.add(sourceListPanel, BorderLayout.CENTER);

			sourceTableScroll = new TableScrollPane();
			sourceListPanel.add(sourceTableScroll, BorderLayout.CENTER);

			sourceTable = new JdbTable();
			sourceTable.setName("sourceTable");
			sourceTable.setDataSet(sourceDataSet);
			sourceTableScroll.setViewportView(sourceTable);
			// The preferred size follows the table's row height. With a row height of 16 it is 720
			// by 240 pixels, so the table scales with the font.
			sourceTableScroll.setPreferredSize(new Dimension(sourceTable
					.getRowHeight() * 45,
					sourceTable.getRowHeight() * 15));
			sourceSouthPanel = new JPanel();
			sourceSouthPanel.setLayout(new BorderLayout());
			mainPanel.add(sourceSouthPanel, BorderLayout.SOUTH);

			sourceTotalsPanel = new JPanel();
			GridBagLayout sourceTotalsPanelLayout = new GridBagLayout();
			sourceTotalsPanelLayout.rowHeights = new int[] { 0 };
			// Ten columns size to their content. The last column is a fixed 5-pixel gap at the
			// right edge.
			sourceTotalsPanelLayout.columnWidths = new int[] { 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 5 };
			sourceTotalsPanel.setLayout(sourceTotalsPanelLayout);
			sourceSouthPanel.add(sourceTotalsPanel, BorderLayout.WEST);

			boxTotalCaption = new JLabel();
			boxTotalCaption.setText(
					DataModel.getDefault().getLabel("IBC.TTL_BOX"));
			boxTotalCaption.setVisible(false);
			sourceTotalsPanel.add(boxTotalCaption, new GridBagConstraints(0, 0,
					1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

			boxTotalLabel = new JdbLabel();
			boxTotalLabel.setText("0");
			// The box totals bind to sourceBxiTdDataSet, not sourceDataSet. They start hidden and
			// show box-level figures only when made visible.
			boxTotalLabel.setDataSet(sourceBxiTdDataSet);
			boxTotalLabel.setVisible(false);
			sourceTotalsPanel.add(boxTotalLabel, new GridBagConstraints(1, 0, 1,
					1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			boxQtySumCaption = new JLabel();
			boxQtySumCaption.setText(DataModel.getDefault().getLabel("TTL_QTY"));
			boxQtySumCaption.setVisible(false);
			sourceTotalsPanel.add(boxQtySumCaption, new GridBagConstraints(2, 0, 1,
					1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

			boxQtySumLabel = new JdbLabel();
			boxQtySumLabel.setDataSet(sourceBxiTdDataSet);
			boxQtySumLabel.setVisible(false);
			boxQtySumLabel.setText("0");
			sourceTotalsPanel.add(boxQtySumLabel, new GridBagConstraints(3, 0,
					1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			sourceQtyCaption = new JLabel();
			sourceQtyCaption.setText(DataModel.getDefault().getLabel("TTL_QTY"));
			sourceTotalsPanel.add(sourceQtyCaption, new GridBagConstraints(4,
					0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

			sourceQtySumLabel = new JdbLabel();
			sourceQtySumLabel.setDataSet(sourceDataSet);
			sourceQtySumLabel.setText("0");
			sourceTotalsPanel.add(sourceQtySumLabel, new GridBagConstraints(5, 0, 1,
					1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			sourceValCaption = new JLabel();
			sourceValCaption.setText(DataModel.getDefault().getLabel("TTL_VAL"));
			sourceTotalsPanel.add(sourceValCaption, new GridBagConstraints(6, 0, 1,
					1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

			sourceValSumLabel = new JdbLabel();
			sourceValSumLabel.setDataSet(sourceDataSet);
			sourceValSumLabel.setText("0");
			sourceTotalsPanel.add(sourceValSumLabel, new GridBagConstraints(7, 0, 1,
					1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			boxValSumCaption = new JLabel();
			boxValSumCaption
					.setText(DataModel.getDefault().getLabel("TTL_VAL"));
			// This caption and the box value label share grid cells 6 and 7 with the plain value
			// caption and label. Visibility decides which of them is seen.
			sourceTotalsPanel.add(boxValSumCaption, new GridBagConstraints(6,
					0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

			boxValSumLabel = new JdbLabel();
			boxValSumLabel.setDataSet(sourceBxiTdDataSet);
			boxValSumLabel.setText("0");
			boxValSumLabel.setVisible(false);
			sourceTotalsPanel.add(boxValSumLabel, new GridBagConstraints(7, 0,
					1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			sourceRowCountPanel = new JPanel();
			GridBagLayout sourceRowCountPanelLayout = new GridBagLayout();
			sourceRowCountPanelLayout.rowHeights = new int[] { 0 };
			sourceRowCountPanelLayout.columnWidths = new int[] { 0, 0 };
			sourceRowCountPanel.setLayout(sourceRowCountPanelLayout);
			sourceSouthPanel.add(sourceRowCountPanel, BorderLayout.EAST);

			sourceRowCountCaption = new JLabel();
			sourceRowCountCaption.setText(DataModel.getDefault().getLabel(
					"ROW_COUNT"));
			sourceRowCountPanel.add(sourceRowCountCaption,
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.NONE,
							new Insets(5, 5, 5, 0), 0, 0));

			sourceCountLabel = new JdbLabel();
			sourceCountLabel.setText("0");
			sourceRowCountPanel.add(sourceCountLabel, new GridBagConstraints(1,
					0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));


			buttonPanel = new JPanel();
			sourceSouthPanel.add(buttonPanel, BorderLayout.NORTH);
			buttonPanel.setBorder(new TitledBorder(null,
					DataModel.getDefault().getCaption("REPLACE"),
					TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, null, null));
			GridBagLayout buttonPanelLayout = new GridBagLayout();
			buttonPanelLayout.rowHeights = new int[] { 0, 5 };
			buttonPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0,
					0, 5, 0, 5 };
			buttonPanel.setLayout(buttonPanelLayout);

			prodClsCodeLabel = new JLabel();
			prodClsCodeLabel.setText(DataModel.getDefault().getLabel(
					"PROD_CLS.PROD_CLS_CODE"));
			buttonPanel.add(prodClsCodeLabel,
					new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE,
							new Insets(0, 0, 0, 0), 0, 0));

			prodClsCodePanel = new JPanel();
			prodClsCodePanel.setLayout(new BorderLayout());
			buttonPanel.add(prodClsCodePanel, new GridBagConstraints(2, 0, 1, 1,
					1.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

			prodClsCodeField = new JdbTextField();
			prodClsCodeField.setColumns(10);
			// The replace inputs edit the single search row in searchDataSet. The PROD_CLS_CODE,
			// COLOR_NAME and EDITION_DESC listeners and pick lists defined above drive these
			// inputs.
			prodClsCodeField.setDataSet(searchDataSet);
			prodClsCodeField.setColumnName("PROD_CLS_CODE");
			prodClsCodePanel.add(prodClsCodeField);

			prodClsCodeFindButton = new JdbButton();
			prodClsCodeFindButton.setDataSet(searchDataSet);
			prodClsCodeFindButton.setColumnName("PROD_CLS_CODE");
			prodClsCodeFindButton.setMargin(new Insets(0, 0, 0, 0));
			prodClsCodeFindButton.setIcon(new ImageIcon(getClass()
					.getClassLoader().getResource(
							"com/jalratro/workbench/resources/buttons/find.png")));
			prodClsCodePanel.add(prodClsCodeFindButton, BorderLayout.EAST);
			colorLabel = new JLabel();
			colorLabel.setText(DataModel.getDefault().getLabel("COLOR"));
			buttonPanel.add(colorLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
					0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0,
							0), 0, 0));

			colorPanel = new JPanel();
			colorPanel.setLayout(new BorderLayout());
			buttonPanel.add(colorPanel, new GridBagConstraints(5, 0, 1, 1,
					1.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

			colorComboBox = new JdbComboBox();
			// Ten 'A' characters set the combo box width, so the box does not resize to its
			// longest entry.
			colorComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar(
					'A', 10));
			colorComboBox.setDataSet(searchDataSet);
			colorComboBox.setColumnName("COLOR_NAME");
			colorPanel.add(colorComboBox);

			colorButton = new JdbButton();
			colorButton.setDataSet(searchDataSet);
			colorButton.setColumnName("COLOR_NAME");
			colorButton.setMargin(new Insets(0, 0, 0, 0));
			colorButton.setIcon(new ImageIcon(getClass().getClassLoader()
					.getResource(
							"com/jalratro/workbench/resources/buttons/find.png")));
			colorPanel.add(colorButton, BorderLayout.EAST);

			editionCaption = new JLabel();
			editionCaption.setText(DataModel.getDefault().getLabel("PROD_CLS.EDITION"));
			buttonPanel.add(editionCaption, new GridBagConstraints(7, 0, 1, 1,
					0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0,
							0), 0, 0));

			editionComboBox = new JdbComboBox();
			editionComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar(
					'A', 10));
			editionComboBox.setDataSet(searchDataSet);
			editionComboBox.setColumnName("EDITION_DESC");
			buttonPanel.add(editionComboBox, new GridBagConstraints(8, 0, 1, 1,
					1.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

			replaceButtonPanel = new JPanel();
			buttonPanel.add(replaceButtonPanel, new GridBagConstraints(9, 0, 1, 1, 1.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));
			replaceButtonPanel.setLayout(new BorderLayout(0, 0));

			sourceReplaceButton = new JButton();
			sourceReplaceButton.setAction(sourceReplaceAction);
			// The text is set after setAction, which keeps the REPLACE caption on this button,
			// unlike the icon-only toolbar buttons.
			sourceReplaceButton.setText(DataModel.getDefault().getCaption("REPLACE"));
			buttonPanel.add(sourceReplaceButton, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

			// The replace panel starts hidden, so the product class, colour and edition inputs are
			// not shown until it is made visible.
			buttonPanel.setVisible(false);

			//结果页
			resultPanel = new JPanel();
			resultPanel.setLayout(new BorderLayout());
			itemTabs.addTab(DataModel.getDefault().getCaption("RESULT"), resultPanel);

			resultToolBar = new JToolBar(DataModel.getDefault().getCaption(
					"TOOL_BAR"));
			resultPanel.add(resultToolBar, BorderLayout.NORTH);

			resultNewButton = new JButton();
			resultNewButton.setAction(resultNewAction);
			resultNewButton.setText("");
			resultToolBar.add(resultNewButton);

			resultDeleteButton = new JButton();
			resultDeleteButton.setAction(resultDeleteAction);
			resultDeleteButton.setText("");
			resultToolBar.add(resultDeleteButton);

			resultClearButton = new JButton();
			resultClearButton.setAction(resultClearAction);
			resultClearButton.setText("");
			resultToolBar.add(resultClearButton);
			resultToolBar.addSeparator();

			resultShieldCheckBox = new JCheckBox();
			resultShieldCheckBox
					.addItemListener(new ResultShieldCheckItemListener());
			resultShieldCheckBox.setText(DataModel.getDefault().getCaption(
					"SHIELD"));
			resultToolBar.add(resultShieldCheckBox);

			resultToolBarPanel = new JPanel();
			resultToolBar.add(resultToolBarPanel);

			resultSpreadCheckBox = new JCheckBox();
			resultSpreadCheckBox.setText(DataModel.getDefault().getCaption(
					"SPREAD_OUT"));
			resultSpreadCheckBox.addItemListener(new ResultSpreadedCheckItemListener());
			resultToolBar.add(resultSpreadCheckBox);

			resultListPanel = new JPanel();
			resultListPanel.setLayout(new BorderLayout());
			resultPanel.add(resultListPanel, BorderLayout.CENTER);
			resultListPanel.setBorder(new TitledBorder(
					null,
					MessageFormat.format(DataModel.getDefault().getCaption(
							"LIST_OF"), DataModel.getDefault().getCaption(
							"RESULT")), TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, null, null));

			resultTableScroll = new TableScrollPane();
			resultListPanel.add(resultTableScroll, BorderLayout.CENTER);

			resultTable = new JdbTable();
			resultTable.setName("resultTable");
			resultTable.setDataSet(resultDataSet);
			resultTableScroll.setViewportView(resultTable);
			// With a row height of 16, this gives a preferred size of 480 by 192 pixels.
			resultTableScroll.setPreferredSize(new Dimension(resultTable
					.getRowHeight() * 30,
					resultTable.getRowHeight() * 12));

			resultShieldPanel = new DataSetFilterPanel();
			resultShieldPanel.setName("resultShieldPanel");
			// The shield filter panel starts hidden. The shield check box listener controls it.
			resultShieldPanel.setVisible(false);
			resultShieldPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
					.getCaption("SHIELD_CONDITIONS"),
					TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, null, null));
			resultListPanel.add(resultShieldPanel, BorderLayout.SOUTH);


			resultSouthPanel = new JPanel();
			resultSouthPanel.setLayout(new BorderLayout());
			resultPanel.add(resultSouthPanel, BorderLayout.SOUTH);

			resultTotalsPanel = new JPanel();
			GridBagLayout resultTotalsPanelLayout = new GridBagLayout();
			// The 5-pixel first and last rows pad the totals line vertically. Every label is
			// placed in row 0, so only the top padding comes before them.
			resultTotalsPanelLayout.rowHeights = new int[] { 5, 0, 5 };
			resultTotalsPanelLayout.columnWidths = new int[] { 0, 0, 0, 0, 0, 0,
					0, 0, 0, 5 };
			resultTotalsPanel.setLayout(resultTotalsPanelLayout);
			resultSouthPanel.add(resultTotalsPanel, BorderLayout.WEST);

			resultBoxTotalCaption = new JLabel();
			resultBoxTotalCaption.setText(
					DataModel.getDefault().getLabel("IBC.TTL_BOX"));
			resultBoxTotalCaption.setVisible(false);
			resultTotalsPanel.add(resultBoxTotalCaption, new GridBagConstraints(0, 0,
					1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

			resultBoxTotalLabel = new JdbLabel();
			resultBoxTotalLabel.setDataSet(resultBxiTdDataSet);
			resultBoxTotalLabel.setText("0");
			resultBoxTotalLabel.setVisible(false);
			resultTotalsPanel.add(resultBoxTotalLabel, new GridBagConstraints(1, 0, 1,
					1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			resultBoxQtyCaption = new JLabel();
			resultBoxQtyCaption.setText(DataModel.getDefault().getLabel("TTL_QTY"));
			resultBoxQtyCaption.setVisible(false);
			resultTotalsPanel.add(resultBoxQtyCaption, new GridBagConstraints(2, 0, 1, 1,
					0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

			resultBoxQtyLabel = new JdbLabel();
			resultBoxQtyLabel.setText("0");
			resultBoxQtyLabel.setVisible(false);
			resultTotalsPanel.add(resultBoxQtyLabel, new GridBagConstraints(3, 0, 1, 1,
					0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			resultQtyCaption = new JLabel();
			resultQtyCaption.setText(DataModel.getDefault().getLabel("TTL_QTY"));
			resultTotalsPanel.add(resultQtyCaption, new GridBagConstraints(4, 0, 1, 1,
					0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));


			resultQtySumLabel = new JdbLabel();
			resultQtySumLabel.setDataSet(resultDataSet);
			resultQtySumLabel.setText("0");
			resultTotalsPanel.add(resultQtySumLabel, new GridBagConstraints(5, 0, 1, 1,
					0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			resultValCaption = new JLabel();
			resultValCaption.setText(DataModel.getDefault().getLabel("TTL_VAL"));
			resultTotalsPanel.add(resultValCaption, new GridBagConstraints(6, 0, 1, 1,
					0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

			resultValSumLabel = new JdbLabel();
			resultValSumLabel.setDataSet(resultDataSet);
			resultValSumLabel.setText("0");
			resultTotalsPanel.add(resultValSumLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
					0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

			resultBoxValCaption = new JLabel();
			resultBoxValCaption.setText(
					DataModel.getDefault().getLabel("TTL_VAL"));
			resultBoxValCaption.setVisible(false);
			// The box value caption and label overlap the plain value caption and label in grid
			// cells 6 and 7. Only the visible pair shows.
			resultTotalsPanel.add(resultBoxValCaption, new GridBagConstraints(6, 0, 1,
					1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

			resultBoxValLabel = new JdbLabel();
			resultBoxValLabel.setText("0");
			resultBoxValLabel.setVisible(false);
			resultTotalsPanel.add(resultBoxValLabel, new GridBagConstraints(7, 0, 1, 1,
					0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));


			resultRowCountPanel = new JPanel();
			GridBagLayout resultRowCountPanelLayout = new GridBagLayout();
			resultRowCountPanelLayout.rowHeights = new int[] { 0 };
			resultRowCountPanelLayout.columnWidths = new int[] { 0, 0 };
			resultRowCountPanel.setLayout(resultRowCountPanelLayout);
			resultSouthPanel.add(resultRowCountPanel, BorderLayout.EAST);

			resultRowCountCaption = new JLabel();
			resultRowCountCaption.setText(DataModel.getDefault().getLabel(
					"ROW_COUNT"));
			resultRowCountPanel.add(resultRowCountCaption,
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.NONE,
							new Insets(5, 5, 5, 0), 0, 0));

			resultRowCountLabel = new JdbLabel();
			resultRowCountLabel.setText("0");
			resultRowCountPanel.add(resultRowCountLabel, new GridBagConstraints(1,
					0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));


			// The south panels are added empty, leaving room at the frame's bottom edge for other
			// content.
			southPanel = new JPanel();
			southPanel.setLayout(new BorderLayout());
			getContentPane().add(southPanel, BorderLayout.SOUTH);

			southWestPanel = new JPanel();
			southWestPanel.setLayout(new BorderLayout());
			southPanel.add(southWestPanel, BorderLayout.WEST);

			southCenterPanel = new JPanel();
			southCenterPanel.setLayout(new BorderLayout());
			southPanel.add(southCenterPanel, BorderLayout.CENTER);


		}
	}

}
