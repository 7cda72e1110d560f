package com.jalratro.crosslink.purchase.fair.client;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.FunctionFrame;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The purchase fair order product frame.
 * 
 */
@SuppressWarnings("serial")
public class PurchaseFairOrderFrame extends FunctionFrame {

	/** The resources. */
	private static ResourceBundle resources = ResourceBundle
			.getBundle(PurchaseFairOrderFrame.class.getPackage().getName() + ".Res");

	private javax.swing.JToolBar mainToolBar;
	private javax.swing.JButton closeButton;
	private javax.swing.JButton queryButton;
	private javax.swing.JButton saveButton;
	private javax.swing.JButton cancelButton;
	private javax.swing.JSplitPane splitPane;
	private javax.swing.JPanel mainPanel;
	private javax.swing.JPanel lowerPanel;
	private javax.swing.JPanel productPanel;
	private javax.swing.JPanel cardPanel;
	private javax.swing.JPanel westPanel;
	private javax.swing.JLabel fairLabel;
	private com.borland.dbswing.JdbTextField warehNumField;
	private javax.swing.JLabel warehNameLabel;
	private com.borland.dbswing.JdbTextField warehNameField;
	private javax.swing.JLabel tfrNameLabel;
	private javax.swing.JComboBox fairCombo;
	private javax.swing.JLabel puiNumLabel;
	private com.borland.dbswing.JdbComboBox puiNumCombo;
	private javax.swing.JLabel ttlQtyLabel;
	private com.borland.dbswing.JdbTextField ttlQtyField;
	private javax.swing.JLabel ttlValLabel;
	private com.borland.dbswing.JdbTextField ttlValField;
	private javax.swing.JLabel fairNameLabel;
	private com.borland.dbswing.JdbTextField prodClsCodeField;
	private javax.swing.JLabel prodNameLabel;
	private com.borland.dbswing.JdbTextField prodNameField;
	private javax.swing.JLabel mkUnitPriceLabel;
	private com.borland.dbswing.JdbTextField mkUnitPriceField;
	private javax.swing.JLabel waveNumLabel;
	private com.borland.dbswing.JdbTextField waveNumField;
	private javax.swing.JLabel salesDateLabel;
	private com.borland.dbswing.JdbTextField salesDateField;
	private javax.swing.JPanel detailPanel;
	private com.borland.dbswing.TableScrollPane detailScrollPane;
	private com.borland.dbswing.JdbTable detailTable;
	private javax.swing.JPanel detailSouthPanel;
	private javax.swing.JPanel detailSumPanel;
	private javax.swing.JPanel detailCenterPanel;
	private javax.swing.JLabel detailQtySumLabel;
	private com.borland.dbswing.JdbLabel detailQtySumValue;
	private javax.swing.JLabel detailValSumLabel;
	private com.borland.dbswing.JdbLabel detailValSumValue;
	private javax.swing.JPanel warehButtonPanel;
	private com.borland.dbswing.JdbButton actionButton;
	private javax.swing.JPanel bxiPanel;
	private javax.swing.JToolBar bxiToolBar;
	private javax.swing.JButton bxiDittoButton;
	private javax.swing.JButton bxiRemoveButton;
	private com.borland.dbswing.TableScrollPane bxiScrollPane;
	private com.borland.dbswing.JdbTable bxiTable;
	private javax.swing.JPanel bxiSouthPanel;
	private javax.swing.JPanel bxiSumPanel;
	private javax.swing.JLabel bxiQtySumLabel;
	private com.borland.dbswing.JdbLabel bxiQtySumValue;
	private javax.swing.JLabel bxiValSumLabel;
	private com.borland.dbswing.JdbLabel totalValueLabel;
	private javax.swing.JLabel bxiBoxSumLabel;
	private com.borland.dbswing.JdbLabel boxCountLabel;
	private javax.swing.JPanel bxiCenterPanel;
	private javax.swing.JPanel southPanel;
	private javax.swing.JPanel inputPanel;
	private javax.swing.JLabel inputProdClsCodeLabel;
	private javax.swing.JPanel inputFieldPanel;
	private javax.swing.JTextField inputField;
	private javax.swing.JButton prodClsCodeInputButton;
	private javax.swing.JPanel bxiSatNumPanel;
	private javax.swing.JLabel bxiLabel;
	private javax.swing.JComboBox satNumCombo;
	private javax.swing.JLabel qtyLabel;
	private javax.swing.JTextField qtyField;
	private javax.swing.JLabel inputHintLabel;
	private javax.swing.JButton buildIntentButton;
	private javax.swing.JButton sumButton;
	private javax.swing.JPanel tfrPanel;
	private javax.swing.JLabel puiTypeLabel;
	private javax.swing.JComboBox puiTypeCombo;
	private javax.swing.JCheckBox spreadCheckBox;
	private javax.swing.JCheckBox focusQtyCheckBox;

	private StorageDataSet masterDataSet;
	private StorageDataSet prodClsDataSet;
	private StorageDataSet detailDataSet2;
	private TdDataSet detailDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet bxiDataSet;
	private TdDataSet bxiDataSet2;
	private StorageDataSet typeDataSet;
	private StorageDataSet puiSet;
	private StorageDataSet genderDataSet;
	private StorageDataSet specScopeDataSet;

	private CloseAction closeAction = new CloseAction();
	private RefreshAction refreshAction = new RefreshAction();
	private SaveAction saveAction = new SaveAction();
	private CancelAction cancelAction = new CancelAction();
	private BuildIntentAction buildIntentAction = new BuildIntentAction();
	private SumAction sumAction = new SumAction();
	private BxiDittoAction bxiDittoAction = new BxiDittoAction();
	private BxiRemoveAction bxiRemoveAction = new BxiRemoveAction();

	private class BxiDataSetBoxColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// A null box value always passes. Otherwise, unless allowNegative is set, zero and
			// negative box counts are rejected, so 0 fails just like -1. Throwing from validate
			// stops the value from being stored.
			if (!newValue.isNull() && !allowNegative && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) <= 0)
				throw new DataSetException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
						DataModel.getDefault().getCaption("PSI_BXI.BOX"), 0));
		}
	}

	private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			// This runs after the new quantity has been stored, so updateQtyAgg sees the value
			// that passed validation.
			updateQtyAgg(column);
		}

		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (!newValue.isNull()) {
				// The quantity is rounded half-up (rounding mode 4) to the QTY_DIGIT scale of the
				// row being edited, before the sign check. With QTY_DIGIT 0, 2.5 becomes 3 and 0.4
				// becomes 0, which is then rejected. The rounded value replaces the typed one, so
				// the stored quantity always has the product's scale.
				newValue.setBigDecimal(
						newValue.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), 4));
				// This check is on the rounded value and ignores allowNegative, so box-line
				// quantities must be strictly positive whatever mode the box column is in. A null
				// quantity skips both rounding and the check.
				if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) <= 0)
					throw new DataSetException(MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
							DataModel.getDefault().getCaption("PSI_DTL.QTY"), 0));
			}
		}
	}

	private class DetailDataSetLoadRowListener implements LoadRowListener {
		public void loadRow(int rowIndex, ReadWriteRow readWriteRow) {
			// Every row loaded into the detail set gets HLDR = 1. A row that is added without
			// loading does not get this value.
			readWriteRow.setBigDecimal("HLDR", BigDecimal.ONE);
		}
	}

	/**
	 * Initializes the user interface components.
	 * 
	 * @throws Exception
	 */
	private void initUi() throws Exception {
		// //////////////////////////////////////////////////////////////////////////
		// Instantiate needed DataSets:
		// //////////////////////////////////////////////////////////////////////////
		masterDataSet = new com.borland.dx.dataset.StorageDataSet();
		// Columns are built first and handed to each set through setColumns before open(). Adding
		// them after open would restructure a live set.
		puiSet = new com.borland.dx.dataset.StorageDataSet();
		typeDataSet = new com.borland.dx.dataset.StorageDataSet();
		com.borland.dx.dataset.Column Column10 = new com.borland.dx.dataset.Column();
		// Columns given setVisible(0) stay in the data set and in reads and writes; they are only
		// left out of bound tables. The same pattern recurs below for ids and codes that back pick
		// lists.
		Column10.setModel("WAREH.WAREH_ID");
		Column10.setVisible(0);
		com.borland.dx.dataset.Column Column11 = new com.borland.dx.dataset.Column();
		// The warehouse number is edited through a custom edit listener rather than typed freely.
		// Its change listener reacts to each accepted number, including numbers chosen through the
		// lookup.
		Column11.setCustomEditable(true);
		Column11.addColumnCustomEditListener(new OptionDataSetWarehNumColumnCustomEditListener());
		Column11.addColumnChangeListener(new OptionDataSetWarehNumColumnChangeListener());
		Column11.setModel("WAREH.WAREH_NUM");
		com.borland.dx.dataset.Column Column12 = new com.borland.dx.dataset.Column();
		Column12.setEditable(false);
		Column12.setModel("WAREH.WAREH_NAME");
		com.borland.dx.dataset.Column Column13 = new com.borland.dx.dataset.Column();
		// Choosing a purchase number drives the change listener on this column. The combo further
		// down is bound to it.
		Column13.addColumnChangeListener(new OptionDataSetPuiNumColumnChangeListener());
		Column13.setModel("PUI.PUI_NUM");
		com.borland.dx.dataset.Column Column14 = new com.borland.dx.dataset.Column();
		Column14.setModel("PSI.TTL_QTY");
		com.borland.dx.dataset.Column Column15 = new com.borland.dx.dataset.Column();
		Column15.setModel("PSI.TTL_VAL");
		masterDataSet.setColumns(new com.borland.dx.dataset.Column[] { Column10, Column11, Column12, Column13, Column14,
				Column15 });
		masterDataSet.open();
		prodClsDataSet = new com.borland.dx.dataset.StorageDataSet();
		com.borland.dx.dataset.Column Column16 = new com.borland.dx.dataset.Column();
		Column16.setVisible(0);
		Column16.setModel("PROD_CLS.PROD_CLS_ID");
		com.borland.dx.dataset.Column Column17 = new com.borland.dx.dataset.Column();
		Column17.setEditable(false);
		Column17.setModel("PROD_CLS.PROD_CLS_CODE");
		com.borland.dx.dataset.Column Column18 = new com.borland.dx.dataset.Column();
		Column18.setEditable(false);
		Column18.setModel("PROD_CLS.PROD_NAME");
		com.borland.dx.dataset.Column Column19 = new com.borland.dx.dataset.Column();
		Column19.setEditable(false);
		Column19.setModel("PSI_DTL.MK_UNIT_PRICE");
		com.borland.dx.dataset.Column Column20 = new com.borland.dx.dataset.Column();
		Column20.setEditable(false);
		Column20.setModel("TFR_WAVE.WAVE_NUM");
		com.borland.dx.dataset.Column Column21 = new com.borland.dx.dataset.Column();
		Column21.setEditable(false);
		Column21.setModel("PROD_CLS.SALES_DATE");
		// These product columns are read-only and are filled by code, not by the user. The text
		// fields in the product panel bind to them by column name.
		prodClsDataSet.setColumns(new com.borland.dx.dataset.Column[] { Column16, Column17, Column18, Column19, Column20,
				Column21 });
		prodClsDataSet.open();
		detailDataSet2 = new com.borland.dx.dataset.StorageDataSet();
		colorDataSet = new com.borland.dx.dataset.StorageDataSet();
		specDataSet = new com.borland.dx.dataset.StorageDataSet();
		editionDataSet = new com.borland.dx.dataset.StorageDataSet();
		genderDataSet = new com.borland.dx.dataset.StorageDataSet();
		specScopeDataSet = new com.borland.dx.dataset.StorageDataSet();
		com.borland.dx.dataset.Column Column22 = new com.borland.dx.dataset.Column();
		Column22.setVisible(0);
		Column22.setModel("PSI_DTL.PROD_ID");
		com.borland.dx.dataset.Column Column23 = new com.borland.dx.dataset.Column();
		Column23.setEditable(false);
		Column23.setModel("PRODUCT.PROD_CODE");
		com.borland.dx.dataset.Column Column231 = new com.borland.dx.dataset.Column();
		Column231.setVisible(0);
		Column231.setModel("PROD_CLS.PROD_CLS_ID");
		Column231.setEditable(false);
		com.borland.dx.dataset.Column Column232 = new com.borland.dx.dataset.Column();
		Column232.setVisible(0);
		Column232.setModel("PROD_CLS.PROD_CLS_CODE");
		Column232.setEditable(false);
		com.borland.dx.dataset.Column Column233 = new com.borland.dx.dataset.Column();
		Column233.setEditable(false);
		Column233.setVisible(0);
		Column233.setModel("PROD_CLS.PROD_NAME");

		com.borland.dx.dataset.Column Column234 = new com.borland.dx.dataset.Column();
		Column234.setVisible(0);
		Column234.setModel("PROD_CLS.GENDER");
		com.borland.dx.dataset.Column Column235 = new com.borland.dx.dataset.Column();
		Column235.setVisible(0);
		// The gender code in the row is matched to CODE in genderDataSet, and DESCRIPTION is shown
		// here. The lookup only resolves once genderDataSet holds rows.
		Column235.setPickList(new com.borland.dx.dataset.PickListDescriptor(genderDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "GENDER" }, "DESCRIPTION", true));
		Column235.setModel("SYS_CODE_DESC.GENDER_DESC");
		com.borland.dx.dataset.Column Column236 = new com.borland.dx.dataset.Column();
		Column236.setVisible(0);
		Column236.setModel("PROD_CLS.SPEC_SCP_ID");
		com.borland.dx.dataset.Column Column237 = new com.borland.dx.dataset.Column();
		Column237.setVisible(0);
		// The spec scope id is resolved to its name through specScopeDataSet.
		Column237.setPickList(new com.borland.dx.dataset.PickListDescriptor(specScopeDataSet, new String[] { "SPEC_SCP_ID" },
				new String[] { "SPEC_SCP_NAME" }, new String[] { "SPEC_SCP_ID" }, "SPEC_SCP_NAME", true));
		Column237.setModel("SPEC_SCP.SPEC_SCP_NAME");
		com.borland.dx.dataset.Column Column238 = new com.borland.dx.dataset.Column();
		Column238.setVisible(0);
		Column238.setEditable(false);
		Column238.setModel("PROD_CLS.PROD_CAT_ID");
		com.borland.dx.dataset.Column Column239 = new com.borland.dx.dataset.Column();
		Column239.setVisible(0);
		Column239.setEditable(false);
		Column239.setModel("PROD_CAT.PROD_CAT_NAME");
		com.borland.dx.dataset.Column Column24 = new com.borland.dx.dataset.Column();
		Column24.setVisible(0);
		Column24.setModel("PROD_CLS.SPEC_GRP_ID");
		com.borland.dx.dataset.Column Column24_QTY = new com.borland.dx.dataset.Column();
		Column24_QTY.setVisible(0);
		Column24_QTY.setModel("PROD_CLS.QTY_DIGIT");
		com.borland.dx.dataset.Column Column25 = new com.borland.dx.dataset.Column();
		Column25.setVisible(0);
		Column25.setModel("COLOR.COLOR_ID");
		Column25.setEditable(false);
		com.borland.dx.dataset.Column Column26 = new com.borland.dx.dataset.Column();
		// Color code and color name are both looked up by the row's COLOR_ID in colorDataSet. The
		// id column must be filled for either of them to show anything.
		Column26.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
				new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		Column26.setVisible(0);
		Column26.setModel("COLOR.COLOR_CODE");
		Column26.setEditable(false);
		com.borland.dx.dataset.Column Column27 = new com.borland.dx.dataset.Column();
		Column27.setEditable(false);
		Column27.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
				new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		Column27.setModel("COLOR.COLOR_NAME");
		com.borland.dx.dataset.Column Column28 = new com.borland.dx.dataset.Column();
		Column28.setVisible(0);
		Column28.setModel("PRODUCT.SPEC_ID");
		com.borland.dx.dataset.Column Column29 = new com.borland.dx.dataset.Column();
		// Spec code, number and name are all resolved from specDataSet by the same SPEC_ID key. If
		// SPEC_ID changes, all three change together.
		Column29.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		Column29.setVisible(0);
		Column29.setModel("SPEC.SPEC_CODE");
		com.borland.dx.dataset.Column Column30 = new com.borland.dx.dataset.Column();
		Column30.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		Column30.setVisible(0);
		Column30.setModel("SPEC.SPEC_NUM");
		com.borland.dx.dataset.Column Column31 = new com.borland.dx.dataset.Column();
		Column31.setEditable(false);
		Column31.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		Column31.setModel("SPEC.SPEC_NAME");
		com.borland.dx.dataset.Column Column32 = new com.borland.dx.dataset.Column();
		Column32.setModel("PRODUCT.EDITION");
		Column32.setVisible(0);
		Column32.setEditable(false);
		com.borland.dx.dataset.Column Column33 = new com.borland.dx.dataset.Column();
		Column33.setModel("SYS_CODE_DESC.EDITION_DESC");
		Column33.setEditable(false);
		// The edition code is matched to CODE in editionDataSet, and its DESCRIPTION is shown.
		Column33.setPickList(new com.borland.dx.dataset.PickListDescriptor(editionDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
		com.borland.dx.dataset.Column Column34 = new com.borland.dx.dataset.Column();
		Column34.setVisible(0);
		Column34.setModel("PSI_DTL.LINE_NUM");
		com.borland.dx.dataset.Column Column35 = new com.borland.dx.dataset.Column();
		Column35.setVisible(0);
		Column35.setModel("PSI_DTL.ROW_NUM");
		com.borland.dx.dataset.Column Column36 = new com.borland.dx.dataset.Column();
		Column36.setVisible(0);
		Column36.setEditable(false);
		Column36.setModel("PSI_DTL.REQD_DATE");
		com.borland.dx.dataset.Column Column37 = new com.borland.dx.dataset.Column();
		Column37.setEditable(false);
		Column37.setModel("PSI_DTL.UNIT_PRICE");
		com.borland.dx.dataset.Column Column38 = new com.borland.dx.dataset.Column();
		Column38.setEditable(false);
		Column38.setModel("PSI_DTL.DISC_RATE");
		com.borland.dx.dataset.Column Column39 = new com.borland.dx.dataset.Column();
		Column39.setEditable(false);
		Column39.setModel("PSI_DTL.FNL_PRICE");
		com.borland.dx.dataset.Column Column40 = new com.borland.dx.dataset.Column();
		Column40.setEditable(false);
		Column40.setModel("PSI_DTL.TAX_RATE");
		com.borland.dx.dataset.Column Column401 = new com.borland.dx.dataset.Column();
		Column401.setEditable(false);
		Column401.setModel("PSI_DTL.MK_UNIT_PRICE");
		Column401.setVisible(0);
		com.borland.dx.dataset.Column Column41 = new com.borland.dx.dataset.Column();
		// Only the quantity is editable among the detail price and amount columns. Its change
		// listener reacts to each accepted quantity.
		Column41.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
		Column41.setModel("PSI_DTL.QTY");
		com.borland.dx.dataset.Column Column42 = new com.borland.dx.dataset.Column();
		Column42.setEditable(false);
		Column42.setModel("PSI_DTL.VAL");
		com.borland.dx.dataset.Column Column43 = new com.borland.dx.dataset.Column();
		Column43.setEditable(false);
		Column43.setModel("PSI_DTL.TAX");
		com.borland.dx.dataset.Column Column49 = new com.borland.dx.dataset.Column();
		Column49.setEditable(false);
		Column49.setModel("PSI_DTL.MKV");
		com.borland.dx.dataset.Column Column44 = new com.borland.dx.dataset.Column();
		Column44.setVisible(0);
		Column44.setModel("PSI_DTL.REMARKS");
		com.borland.dx.dataset.Column Column45 = new com.borland.dx.dataset.Column();
		Column45.setModel("PSI_DTL.QTY");
		// HLDR shares the QTY column model but is hidden. It holds the value 1 that the load-row
		// listener writes into every loaded row.
		Column45.setColumnName("HLDR");
		Column45.setVisible(0);
		com.borland.dx.dataset.Column Column46 = new com.borland.dx.dataset.Column();
		Column46.setModel("PSI_DTL.QTY");
		Column46.setColumnName("QTY_SUM");
		// An aggregate with no grouping columns sums QTY over all rows in the set, so the figure
		// is the grand total. Example: rows of 3 and 5 give QTY_SUM 8. The detail quantity label
		// below is bound to this column.
		Column46.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "QTY", new com.borland.dx.dataset.SumAggOperator()));
		Column46.setCalcType(2);
		com.borland.dx.dataset.Column Column47 = new com.borland.dx.dataset.Column();
		Column47.setModel("PSI_DTL.VAL");
		Column47.setColumnName("VAL_SUM");
		// VAL_SUM is a grand total of VAL over all rows in the same way. Rows with VAL 10.00 and
		// 2.50 give 12.50.
		Column47.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "VAL", new com.borland.dx.dataset.SumAggOperator()));
		Column47.setCalcType(2);
		detailDataSet2.setColumns(new com.borland.dx.dataset.Column[] { Column22, Column23, Column231, Column232, Column233,
				Column234, Column235, Column236, Column237, Column238, Column239, Column24, Column24_QTY, Column25, Column26,
				Column27, Column28, Column29, Column30, Column31, Column32, Column33, Column34, Column35, Column36, Column37,
				Column38, Column39, Column40, Column401, Column41, Column42, Column43, Column49, Column44, Column45, Column46,
				Column47 });
		detailDataSet2.open();
		// Rows cannot be deleted from the detail set through the data set. Deletion has to go
		// through some other path, or rows stay in the set.
		detailDataSet2.setEnableDelete(false);
		// The load-row listener is attached after open() and before any data is loaded, so every
		// loaded row receives HLDR.
		detailDataSet2.addLoadRowListener(new DetailDataSetLoadRowListener());
		detailDataSet = new com.borland.dx.dataset.TdDataSet();
		bxiDataSet = new com.borland.dx.dataset.StorageDataSet();
		com.borland.dx.dataset.Column Column48 = new com.borland.dx.dataset.Column();
		Column48.setVisible(0);
		Column48.setModel("PRODUCT.PROD_ID");
		com.borland.dx.dataset.Column Column50 = new com.borland.dx.dataset.Column();
		Column50.setEditable(false);
		// The product code is not user-editable, but its change listener still fires when code
		// sets the value.
		Column50.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
		Column50.setModel("PRODUCT.PROD_CODE");
		com.borland.dx.dataset.Column Column5001 = new com.borland.dx.dataset.Column();
		Column5001.setVisible(0);
		// The box line carries its own class id and color id (PSI_BXI.*) alongside the looked-up
		// codes and names. The pick lists resolve from those ids.
		Column5001.setModel("PSI_BXI.PROD_CLS_ID");
		com.borland.dx.dataset.Column Column5002 = new com.borland.dx.dataset.Column();
		Column5002.setEditable(false);
		Column5002.setModel("PROD_CLS.PROD_CLS_CODE");
		com.borland.dx.dataset.Column Column5003 = new com.borland.dx.dataset.Column();
		Column5003.setEditable(false);
		Column5003.setModel("PROD_CLS.PROD_NAME");

		com.borland.dx.dataset.Column Column5004 = new com.borland.dx.dataset.Column();
		Column5004.setVisible(0);
		Column5004.setModel("PROD_CLS.GENDER");
		com.borland.dx.dataset.Column Column5005 = new com.borland.dx.dataset.Column();
		Column5005.setVisible(0);
		Column5005.setEditable(false);
		Column5005.setPickList(new com.borland.dx.dataset.PickListDescriptor(genderDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "GENDER" }, "DESCRIPTION", true));
		Column5005.setModel("SYS_CODE_DESC.GENDER_DESC");
		com.borland.dx.dataset.Column Column5006 = new com.borland.dx.dataset.Column();
		Column5006.setVisible(0);
		Column5006.setModel("PROD_CLS.SPEC_SCP_ID");
		com.borland.dx.dataset.Column Column5007 = new com.borland.dx.dataset.Column();
		Column5007.setVisible(0);
		Column5007.setPickList(new com.borland.dx.dataset.PickListDescriptor(specScopeDataSet, new String[] { "SPEC_SCP_ID" },
				new String[] { "SPEC_SCP_NAME" }, new String[] { "SPEC_SCP_ID" }, "SPEC_SCP_NAME", true));
		Column5007.setModel("SPEC_SCP.SPEC_SCP_NAME");
		com.borland.dx.dataset.Column Column5008 = new com.borland.dx.dataset.Column();
		Column5008.setVisible(0);
		Column5008.setEditable(false);
		Column5008.setModel("PROD_CLS.PROD_CAT_ID");
		com.borland.dx.dataset.Column Column5009 = new com.borland.dx.dataset.Column();
		Column5009.setVisible(0);
		Column5009.setEditable(false);
		Column5009.setModel("PROD_CAT.PROD_CAT_NAME");
		com.borland.dx.dataset.Column Column5010 = new com.borland.dx.dataset.Column();
		Column5010.setVisible(0);
		Column5010.setModel("PROD_CLS.SPEC_GRP_ID");
		com.borland.dx.dataset.Column Column5011 = new com.borland.dx.dataset.Column();
		Column5011.setVisible(0);
		Column5011.setModel("PROD_CLS.QTY_DIGIT");
		com.borland.dx.dataset.Column Column5012 = new com.borland.dx.dataset.Column();
		Column5012.setVisible(0);
		Column5012.setModel("PSI_BXI.COLOR_ID");
		com.borland.dx.dataset.Column Column5013 = new com.borland.dx.dataset.Column();
		Column5013.setVisible(0);
		Column5013.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
				new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		Column5013.setModel("COLOR.COLOR_CODE");
		Column5013.setEditable(false);
		com.borland.dx.dataset.Column Column5014 = new com.borland.dx.dataset.Column();
		Column5014.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
				new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		Column5014.setModel("COLOR.COLOR_NAME");
		Column5014.setEditable(false);
		com.borland.dx.dataset.Column Column5015 = new com.borland.dx.dataset.Column();
		Column5015.setModel("PROD_CLS.EDITION");
		Column5015.setVisible(0);
		Column5015.setEditable(false);
		com.borland.dx.dataset.Column Column5016 = new com.borland.dx.dataset.Column();
		Column5016.setModel("SYS_CODE_DESC.EDITION_DESC");
		Column5016.setEditable(false);
		Column5016.setPickList(new com.borland.dx.dataset.PickListDescriptor(editionDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
		com.borland.dx.dataset.Column Column5017 = new com.borland.dx.dataset.Column();
		Column5017.setVisible(0);
		Column5017.setModel("PSI_BXI.EGN_STR");
		com.borland.dx.dataset.Column Column5018 = new com.borland.dx.dataset.Column();
		Column5018.setVisible(0);
		Column5018.setModel("PSI_BXI.LINE_NUM");
		com.borland.dx.dataset.Column Column5019 = new com.borland.dx.dataset.Column();
		Column5019.setEditable(false);
		Column5019.setModel("PSI_DTL.MK_UNIT_PRICE");
		com.borland.dx.dataset.Column Column5020 = new com.borland.dx.dataset.Column();
		Column5020.setVisible(0);
		Column5020.setModel("PSI_BXI.SAT_ID");
		com.borland.dx.dataset.Column Column5021 = new com.borland.dx.dataset.Column();
		Column5021.setModel("SAT.SAT_NUM");
		com.borland.dx.dataset.Column Column5022 = new com.borland.dx.dataset.Column();
		Column5022.setEditable(false);
		Column5022.setModel("BXI_UNIT.BXI_UNIT_CODE");
		com.borland.dx.dataset.Column Column5023 = new com.borland.dx.dataset.Column();
		Column5023.setEditable(false);
		Column5023.setModel("BXI_UNIT.BXI_UNIT_NAME");
		com.borland.dx.dataset.Column Column5024 = new com.borland.dx.dataset.Column();
		Column5024.setVisible(0);
		Column5024.setModel("PSI_BXI.UNIT_QTY");
		com.borland.dx.dataset.Column Column51 = new com.borland.dx.dataset.Column();
		Column51.setEditable(false);
		Column51.setVisible(0);
		Column51.setModel("PSI_BXI.REQD_DATE");
		com.borland.dx.dataset.Column Column52 = new com.borland.dx.dataset.Column();
		Column52.setModel("PSI_BXI.BOX");
		// Box-count validation is attached to PSI_BXI.BOX. Whether zero or negative counts are
		// allowed depends on allowNegative.
		Column52.addColumnChangeListener(new BxiDataSetBoxColumnChangeListener());
		com.borland.dx.dataset.Column Column53 = new com.borland.dx.dataset.Column();
		Column53.setVisible(0);
		Column53.setModel("PRODUCT.SPEC_ID");
		com.borland.dx.dataset.Column Column54 = new com.borland.dx.dataset.Column();
		Column54.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		Column54.setVisible(0);
		Column54.setModel("SPEC.SPEC_CODE");
		com.borland.dx.dataset.Column Column55 = new com.borland.dx.dataset.Column();
		Column55.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		Column55.setVisible(0);
		Column55.setModel("SPEC.SPEC_NUM");
		com.borland.dx.dataset.Column Column56 = new com.borland.dx.dataset.Column();
		Column56.setEditable(false);
		Column56.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		Column56.setModel("SPEC.SPEC_NAME");
		com.borland.dx.dataset.Column Column57 = new com.borland.dx.dataset.Column();
		// Box-line quantities are rounded to QTY_DIGIT and must be positive. Every accepted change
		// also updates the quantity aggregate.
		Column57.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
		Column57.setModel("PSI_DTL.QTY");
		com.borland.dx.dataset.Column Column58 = new com.borland.dx.dataset.Column();
		Column58.setEditable(false);
		Column58.setModel("PSI_DTL.VAL");
		com.borland.dx.dataset.Column Column59000 = new com.borland.dx.dataset.Column();
		Column59000.setEditable(false);
		Column59000.setModel("PSI_DTL.UNIT_PRICE");
		com.borland.dx.dataset.Column Column60 = new com.borland.dx.dataset.Column();
		Column60.setEditable(false);
		Column60.setModel("PSI_DTL.DISC_RATE");
		com.borland.dx.dataset.Column Column61 = new com.borland.dx.dataset.Column();
		Column61.setEditable(false);
		Column61.setModel("PSI_DTL.FNL_PRICE");
		com.borland.dx.dataset.Column Column611 = new com.borland.dx.dataset.Column();
		Column611.setEditable(false);
		Column611.setModel("PSI_DTL.TAX");
		com.borland.dx.dataset.Column Column612 = new com.borland.dx.dataset.Column();
		Column612.setEditable(false);
		Column612.setModel("PSI_DTL.MKV");
		com.borland.dx.dataset.Column Column62 = new com.borland.dx.dataset.Column();
		Column62.setEditable(false);
		Column62.setModel("PSI_DTL.TAX_RATE");
		com.borland.dx.dataset.Column Column63 = new com.borland.dx.dataset.Column();
		Column63.setVisible(0);
		Column63.setModel("PSI_BXI.REMARKS");
		com.borland.dx.dataset.Column Column64 = new com.borland.dx.dataset.Column();
		Column64.setVisible(0);
		// MAX_LINE_NUM is the largest LINE_NUM across all box rows. Rows numbered 1, 2 and 4 give
		// 4. The type is set to precision 6 and scale 0, which holds up to 999999. The column is
		// hidden.
		Column64.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "LINE_NUM", new com.borland.dx.dataset.MaxAggOperator()));
		Column64.setCalcType(2);
		Column64.setScale(0);
		Column64.setPrecision(6);
		Column64.setDataType(10);
		Column64.setColumnName("MAX_LINE_NUM");
		bxiDataSet.setColumns(new com.borland.dx.dataset.Column[] { Column48, Column50, Column5001, Column5002, Column5003,
				Column5004, Column5005, Column5006, Column5007, Column5008, Column5009, Column5010, Column5011, Column5012,
				Column5013, Column5014, Column5015, Column5016, Column5017, Column5018, Column5019, Column5020, Column5021,
				Column5022, Column5023, Column5024, Column59000, Column60, Column61, Column62, Column51, Column52, Column53, Column54,
				Column55, Column56, Column57, Column58, Column611, Column612, Column63, Column64 });
		bxiDataSet.open();
		// The wrapper's listeners are registered before setDataSet, so they are already in place
		// when it binds to bxiDataSet. The box table shows this wrapper, not bxiDataSet directly.
		bxiDataSet2 = new com.borland.dx.dataset.TdDataSet();
		bxiDataSet2.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
		bxiDataSet2.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
		bxiDataSet2.addLoadRowListener(new BxiTdDataSetLoadRowListener());
		bxiDataSet2.setDataSet(bxiDataSet);

		// //////////////////////////////////////////////////////////////////////////
		// Set frame's properties:
		// //////////////////////////////////////////////////////////////////////////
		this.setTitle(resources.getString("PURCHASE_FAIR_ORDER"));
		this.setResizable(true);
		this.setIconifiable(true);
		this.setMaximizable(true);
		this.setClosable(true);
		// Closing through the title bar does nothing by itself. The internal frame listener added
		// below decides whether and how the frame closes.
		this.setDefaultCloseOperation(javax.swing.JInternalFrame.DO_NOTHING_ON_CLOSE);
		// //////////////////////////////////////////////////////////////////////////
		// Add event listeners:
		addInternalFrameListener(new ThisInternalFrameListener());

		// //////////////////////////////////////////////////////////////////////////
		// Compose all components of this frame:
		// //////////////////////////////////////////////////////////////////////////

		// Get the default content pane of this frame:
		java.awt.Container parent = getContentPane();

		// Initialize frame's components:
		mainToolBar = new javax.swing.JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		parent.add(mainToolBar, "North");
		closeButton = new javax.swing.JButton();
		closeButton.setAction(closeAction);
		// The action gives the button its icon and behavior. Clearing the text afterwards leaves a
		// toolbar button that shows only the icon, because setAction would otherwise copy the
		// action's name into the text.
		closeButton.setText("");
		mainToolBar.add(closeButton);
		mainToolBar.addSeparator();
		queryButton = new javax.swing.JButton();
		queryButton.setAction(refreshAction);
		queryButton.setText("");
		mainToolBar.add(queryButton);
		mainToolBar.addSeparator();
		saveButton = new javax.swing.JButton();
		saveButton.setAction(saveAction);
		saveButton.setText("");
		mainToolBar.add(saveButton);
		cancelButton = new javax.swing.JButton();
		cancelButton.setAction(cancelAction);
		cancelButton.setText("");
		mainToolBar.add(cancelButton);
		mainToolBar.addSeparator();
		buildIntentButton = new javax.swing.JButton();
		buildIntentButton.setAction(buildIntentAction);
		buildIntentButton.setText("");
		mainToolBar.add(buildIntentButton);
		mainToolBar.addSeparator();
		sumButton = new javax.swing.JButton();
		sumButton.setAction(sumAction);
		sumButton.setText("");
		mainToolBar.add(sumButton);
		mainToolBar.addSeparator();
		tfrNameLabel = new javax.swing.JLabel();
		tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
		mainToolBar.add(tfrNameLabel);
		fairCombo = new javax.swing.JComboBox();
		fairCombo.addItemListener(new TfrNameComboItemListener());
		// The prototype value sizes the combo to about twenty 'A' characters wide, whatever items
		// it holds. The other combos use 10 and 8 in the same way.
		fairCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 20));
		mainToolBar.add(fairCombo);
		tfrPanel = new javax.swing.JPanel();
		mainToolBar.add(tfrPanel);
		tfrPanel.setLayout(new java.awt.BorderLayout(0, 0));
		// Both check boxes act through their item listeners, which fire on every change of the
		// checked state.
		spreadCheckBox = new javax.swing.JCheckBox();
		mainToolBar.add(spreadCheckBox);
		spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		spreadCheckBox.addItemListener(new SpreadedCheckItemListener());
		focusQtyCheckBox = new javax.swing.JCheckBox();
		mainToolBar.add(focusQtyCheckBox);
		focusQtyCheckBox
				.setText(MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"), DataModel.getDefault().getCaption("QUANTITY")));
		focusQtyCheckBox.addItemListener(new QtyInputFieldCheckItemListener());
		splitPane = new javax.swing.JSplitPane();
		splitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
		splitPane.setOneTouchExpandable(true);
		parent.add(splitPane, "Center");
		mainPanel = new javax.swing.JPanel();
		mainPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption("OPTION"), 0, 0, null, null));
		splitPane.setTopComponent(mainPanel);
		java.awt.GridBagLayout layoutMgr12 = new java.awt.GridBagLayout();
		// The odd-indexed or spacer rows and columns get fixed 5 pixel gaps. Entries left at 0
		// size to their components. Array length must cover every grid index used below: 10
		// columns for x up to 8, plus the margin column.
		layoutMgr12.rowHeights = new int[4];
		layoutMgr12.rowHeights[1] = 5;
		layoutMgr12.rowHeights[3] = 5;
		layoutMgr12.columnWidths = new int[10];
		layoutMgr12.columnWidths[0] = 5;
		layoutMgr12.columnWidths[3] = 5;
		layoutMgr12.columnWidths[6] = 5;
		layoutMgr12.columnWidths[9] = 5;
		mainPanel.setLayout(layoutMgr12);
		fairLabel = new javax.swing.JLabel();
		fairLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
		// Anchor 17 is WEST and fill 0 is NONE, so labels sit left at their natural size. Fields
		// use anchor 10 (CENTER) with fill 2 (HORIZONTAL) and weight 1.0, so they take up the
		// spare width.
		mainPanel
				.add(fairLabel, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		warehButtonPanel = new javax.swing.JPanel();
		warehButtonPanel.setLayout(new java.awt.BorderLayout());
		mainPanel.add(warehButtonPanel, new java.awt.GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		warehNumField = new com.borland.dbswing.JdbTextField();
		warehNumField.setColumns(8);
		warehNumField.setDataSet(masterDataSet);
		warehNumField.setColumnName("WAREH_NUM");
		warehButtonPanel.add(warehNumField);
		// The button is bound to the same WAREH_NUM column as the text field next to it, and opens
		// the lookup for that column.
		actionButton = new com.borland.dbswing.JdbButton();
		actionButton.setDataSet(masterDataSet);
		actionButton.setColumnName("WAREH_NUM");
		actionButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		actionButton.setIcon(new javax.swing.ImageIcon(getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		warehButtonPanel.add(actionButton, "East");
		warehNameLabel = new javax.swing.JLabel();
		warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
		mainPanel.add(warehNameLabel, new java.awt.GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		warehNameField = new com.borland.dbswing.JdbTextField();
		warehNameField.setDataSet(masterDataSet);
		warehNameField.setColumnName("WAREH_NAME");
		warehNameField.setColumns(16);
		// Anchor 16 is SOUTHWEST, unlike the CENTER anchor used by the other fields in this row.
		mainPanel.add(warehNameField, new java.awt.GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 16, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		puiTypeLabel = new javax.swing.JLabel();
		puiTypeLabel.setText(DataModel.getDefault().getLabel("PUI.PUI_TYPE"));
		mainPanel.add(puiTypeLabel, new java.awt.GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		puiTypeCombo = new javax.swing.JComboBox();
		puiTypeCombo.addItemListener(new PuiTypeComboItemListener());
		puiTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		mainPanel.add(puiTypeCombo, new java.awt.GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		puiNumLabel = new javax.swing.JLabel();
		puiNumLabel.setText(DataModel.getDefault().getLabel("PUI.PUI_NUM"));
		mainPanel.add(puiNumLabel, new java.awt.GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		puiNumCombo = new com.borland.dbswing.JdbComboBox();
		puiNumCombo.setDataSet(masterDataSet);
		puiNumCombo.setColumnName("PUI_NUM");
		puiNumCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		mainPanel.add(puiNumCombo, new java.awt.GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		ttlQtyLabel = new javax.swing.JLabel();
		mainPanel.add(ttlQtyLabel, new java.awt.GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		ttlQtyLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_QTY"));
		ttlQtyField = new com.borland.dbswing.JdbTextField();
		ttlQtyField.setColumns(8);
		// The totals fields are display-only. Their values are written into masterDataSet by code.
		ttlQtyField.setEditable(false);
		ttlQtyField.setDataSet(masterDataSet);
		ttlQtyField.setColumnName("TTL_QTY");
		mainPanel.add(ttlQtyField, new java.awt.GridBagConstraints(5, 2, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		ttlValLabel = new javax.swing.JLabel();
		mainPanel.add(ttlValLabel, new java.awt.GridBagConstraints(7, 2, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		ttlValLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_VAL"));
		ttlValField = new com.borland.dbswing.JdbTextField();
		ttlValField.setColumns(12);
		ttlValField.setEditable(false);
		ttlValField.setDataSet(masterDataSet);
		ttlValField.setColumnName("TTL_VAL");
		mainPanel.add(ttlValField, new java.awt.GridBagConstraints(8, 2, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));

		lowerPanel = new javax.swing.JPanel();
		lowerPanel.setLayout(new java.awt.BorderLayout());
		splitPane.setBottomComponent(lowerPanel);

		productPanel = new javax.swing.JPanel();
		productPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption("PRODUCT"), 0, 0, null, null));
		java.awt.GridBagLayout layoutMgr16 = new java.awt.GridBagLayout();
		layoutMgr16.rowHeights = new int[2];
		layoutMgr16.rowHeights[1] = 5;
		// Sixteen column widths cover five label and field pairs, at x values 1 to 14. Columns 0,
		// 3, 6, 9, 12 and 15 are 5 pixel gaps.
		layoutMgr16.columnWidths = new int[16];
		layoutMgr16.columnWidths[0] = 5;
		layoutMgr16.columnWidths[3] = 5;
		layoutMgr16.columnWidths[6] = 5;
		layoutMgr16.columnWidths[9] = 5;
		layoutMgr16.columnWidths[12] = 5;
		layoutMgr16.columnWidths[15] = 5;
		productPanel.setLayout(layoutMgr16);
		lowerPanel.add(productPanel, "North");
		fairNameLabel = new javax.swing.JLabel();
		fairNameLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_CLS_CODE"));
		productPanel.add(fairNameLabel, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		prodClsCodeField = new com.borland.dbswing.JdbTextField();
		prodClsCodeField.setDataSet(prodClsDataSet);
		prodClsCodeField.setColumnName("PROD_CLS_CODE");
		prodClsCodeField.setColumns(15);
		productPanel
				.add(prodClsCodeField, new java.awt.GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		prodNameLabel = new javax.swing.JLabel();
		prodNameLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_NAME"));
		productPanel.add(prodNameLabel, new java.awt.GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		prodNameField = new com.borland.dbswing.JdbTextField();
		prodNameField.setDataSet(prodClsDataSet);
		prodNameField.setColumnName("PROD_NAME");
		prodNameField.setColumns(16);
		productPanel.add(prodNameField, new java.awt.GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		mkUnitPriceLabel = new javax.swing.JLabel();
		mkUnitPriceLabel.setText(DataModel.getDefault().getLabel("PSI_DTL.MK_UNIT_PRICE"));
		productPanel.add(mkUnitPriceLabel, new java.awt.GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		mkUnitPriceField = new com.borland.dbswing.JdbTextField();
		mkUnitPriceField.setColumns(8);
		mkUnitPriceField.setDataSet(prodClsDataSet);
		mkUnitPriceField.setColumnName("MK_UNIT_PRICE");
		productPanel.add(mkUnitPriceField, new java.awt.GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		waveNumLabel = new javax.swing.JLabel();
		waveNumLabel.setText(DataModel.getDefault().getLabel("TFR_WAVE.WAVE_NUM"));
		productPanel.add(waveNumLabel, new java.awt.GridBagConstraints(10, 0, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		waveNumField = new com.borland.dbswing.JdbTextField();
		waveNumField.setColumns(10);
		waveNumField.setDataSet(prodClsDataSet);
		waveNumField.setColumnName("WAVE_NUM");
		productPanel.add(waveNumField, new java.awt.GridBagConstraints(11, 0, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		salesDateLabel = new javax.swing.JLabel();
		salesDateLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.SALES_DATE"));
		productPanel.add(salesDateLabel, new java.awt.GridBagConstraints(13, 0, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		salesDateField = new com.borland.dbswing.JdbTextField();
		salesDateField.setColumns(10);
		salesDateField.setDataSet(prodClsDataSet);
		salesDateField.setColumnName("SALES_DATE");
		productPanel.add(salesDateField, new java.awt.GridBagConstraints(14, 0, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		cardPanel = new javax.swing.JPanel();
		// The card layout switches between the detail list and the box list. Each card is keyed by
		// its panel name, so those names must match whatever string is later passed to show.
		cardPanel.setLayout(new java.awt.CardLayout());
		lowerPanel.add(cardPanel, "Center");
		detailPanel = new javax.swing.JPanel();
		detailPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption("LIST"), 0, 0, null, null));
		detailPanel.setLayout(new java.awt.BorderLayout());
		detailPanel.setName("detailPanel");
		cardPanel.add(detailPanel, detailPanel.getName());
		detailScrollPane = new com.borland.dbswing.TableScrollPane();
		detailPanel.add(detailScrollPane);
		detailTable = new com.borland.dbswing.JdbTable() {
			// rendering is non-null only while a cell is being prepared. During that time hasFocus
			// reports true, so cells are drawn as they would be in a focused table, even when
			// focus is elsewhere.
			private Boolean rendering = null;

			@Override
			public boolean hasFocus() {
				// Outside rendering, the real focus state is returned, so keyboard and focus
				// handling elsewhere are not affected.
				if (rendering != null)
					return rendering.booleanValue();

				return super.hasFocus();
			}

			@Override
			public java.awt.Component prepareRenderer(javax.swing.table.TableCellRenderer renderer, int row, int col) {
				rendering = Boolean.TRUE;
				try {
					return super.prepareRenderer(renderer, row, col);
				} finally {
					rendering = null;
				}
			}
		};
		detailTable.addKeyListener(new DetailTableKeyListener());
		detailTable.setName("detailTable");
		detailTable.setDataSet(detailDataSet2);
		detailScrollPane.setViewportView(detailTable);
		detailScrollPane
				.setPreferredSize(new java.awt.Dimension(detailTable.getRowHeight() * 35, detailTable.getRowHeight() * 10));
		detailSouthPanel = new javax.swing.JPanel();
		detailSouthPanel.setLayout(new java.awt.BorderLayout());
		detailPanel.add(detailSouthPanel, "South");
		detailSumPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout layoutMgr38 = new java.awt.GridBagLayout();
		layoutMgr38.rowHeights = new int[1];
		layoutMgr38.columnWidths = new int[2];
		detailSumPanel.setLayout(layoutMgr38);
		detailSouthPanel.add(detailSumPanel, "East");
		detailQtySumLabel = new javax.swing.JLabel();
		// Sum labels add the model's prompt symbol after the resource text.
		detailQtySumLabel.setText(resources.getString("MSG_QTY_SUM").concat(DataModel.getDefault().promptSymbol));
		detailSumPanel.add(detailQtySumLabel,
				new java.awt.GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 10, 0, new java.awt.Insets(5, 5, 5, 0), 0, 0));
		detailQtySumValue = new com.borland.dbswing.JdbLabel();
		// This label is bound to the QTY_SUM aggregate, so it updates by itself as detail rows
		// change.
		detailQtySumValue.setDataSet(detailDataSet2);
		detailQtySumValue.setColumnName("QTY_SUM");
		detailSumPanel.add(detailQtySumValue, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 10, 0, new java.awt.Insets(5, 0, 5, 5),
				0, 0));
		detailValSumLabel = new javax.swing.JLabel();
		detailValSumLabel.setText(resources.getString("MSG_VAL_SUM").concat(DataModel.getDefault().promptSymbol));
		detailSumPanel.add(detailValSumLabel,
				new java.awt.GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 10, 0, new java.awt.Insets(5, 5, 5, 0), 0, 0));
		detailValSumValue = new com.borland.dbswing.JdbLabel();
		detailValSumValue.setDataSet(detailDataSet2);
		detailValSumValue.setColumnName("VAL_SUM");
		detailSumPanel.add(detailValSumValue, new java.awt.GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, 10, 0, new java.awt.Insets(5, 0, 5, 5),
				0, 0));
		detailCenterPanel = new javax.swing.JPanel();
		detailSouthPanel.add(detailCenterPanel, "Center");
		bxiPanel = new javax.swing.JPanel();
		bxiPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption("LIST"), 0, 0, null, null));
		bxiPanel.setLayout(new java.awt.BorderLayout());
		bxiPanel.setName("bxiPanel");
		cardPanel.add(bxiPanel, bxiPanel.getName());
		bxiToolBar = new javax.swing.JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		bxiPanel.add(bxiToolBar, "North");
		bxiDittoButton = new javax.swing.JButton();
		bxiDittoButton.setAction(bxiDittoAction);
		bxiDittoButton.setText("");
		bxiToolBar.add(bxiDittoButton);
		bxiRemoveButton = new javax.swing.JButton();
		bxiRemoveButton.setAction(bxiRemoveAction);
		bxiRemoveButton.setText("");
		bxiToolBar.add(bxiRemoveButton);
		bxiScrollPane = new com.borland.dbswing.TableScrollPane();
		bxiPanel.add(bxiScrollPane);
		// This table uses the same render-time focus override as the detail table.
		bxiTable = new com.borland.dbswing.JdbTable() {
			private Boolean rendering = null;

			@Override
			public boolean hasFocus() {
				if (rendering != null)
					return rendering.booleanValue();

				return super.hasFocus();
			}

			@Override
			public java.awt.Component prepareRenderer(javax.swing.table.TableCellRenderer renderer, int row, int col) {
				rendering = Boolean.TRUE;
				try {
					return super.prepareRenderer(renderer, row, col);
				} finally {
					rendering = null;
				}
			}
		};
		bxiTable.setName("bxiTable");
		// The box table is bound to the wrapper set bxiDataSet2, so the wrapper's key validation,
		// load and change listeners apply to its edits.
		bxiTable.setDataSet(bxiDataSet2);
		bxiScrollPane.setViewportView(bxiTable);
		bxiScrollPane.setPreferredSize(new java.awt.Dimension(bxiTable.getRowHeight() * 35, bxiTable.getRowHeight() * 10));
		bxiSouthPanel = new javax.swing.JPanel();

		bxiSouthPanel.setLayout(new java.awt.BorderLayout());
		bxiPanel.add(bxiSouthPanel, "South");

		bxiSumPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout layoutMgr39 = new java.awt.GridBagLayout();
		layoutMgr39.rowHeights = new int[1];
		layoutMgr39.columnWidths = new int[2];
		bxiSumPanel.setLayout(layoutMgr39);
		bxiSouthPanel.add(bxiSumPanel, "East");

		bxiQtySumLabel = new javax.swing.JLabel();
		bxiQtySumLabel.setText(resources.getString("MSG_QTY_SUM").concat(DataModel.getDefault().promptSymbol));
		bxiSumPanel.add(bxiQtySumLabel,
				new java.awt.GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 10, 0, new java.awt.Insets(5, 5, 5, 0), 0, 0));

		bxiQtySumValue = new com.borland.dbswing.JdbLabel();
		// The box-list sums are not bound to any column. They start at "0" and only change when
		// code sets their text.
		bxiQtySumValue.setText("0");
		bxiSumPanel.add(bxiQtySumValue, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 10, 0, new java.awt.Insets(5, 0, 5, 5), 0, 0));

		bxiValSumLabel = new javax.swing.JLabel();
		bxiValSumLabel.setText(resources.getString("MSG_VAL_SUM").concat(DataModel.getDefault().promptSymbol));
		bxiSumPanel.add(bxiValSumLabel,
				new java.awt.GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 10, 0, new java.awt.Insets(5, 5, 5, 0), 0, 0));

		totalValueLabel = new com.borland.dbswing.JdbLabel();
		totalValueLabel.setText("0");
		bxiSumPanel.add(totalValueLabel, new java.awt.GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, 10, 0, new java.awt.Insets(5, 0, 5, 5), 0, 0));

		bxiBoxSumLabel = new javax.swing.JLabel();
		bxiBoxSumLabel.setText(resources.getString("MSG_BOX_SUM").concat(DataModel.getDefault().promptSymbol));
		bxiSumPanel.add(bxiBoxSumLabel,
				new java.awt.GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 10, 0, new java.awt.Insets(5, 5, 5, 0), 0, 0));

		boxCountLabel = new com.borland.dbswing.JdbLabel();
		boxCountLabel.setText("0");
		bxiSumPanel.add(boxCountLabel, new java.awt.GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, 10, 0, new java.awt.Insets(5, 0, 5, 5), 0, 0));

		bxiCenterPanel = new javax.swing.JPanel();
		bxiSouthPanel.add(bxiCenterPanel, "Center");

		southPanel = new javax.swing.JPanel();
		southPanel.setLayout(new java.awt.BorderLayout());
		parent.add(southPanel, "South");

		westPanel = new javax.swing.JPanel();
		westPanel.setLayout(new java.awt.BorderLayout());
		southPanel.add(westPanel, "West");

		inputPanel = new javax.swing.JPanel();
		inputPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption("INPUT"), 0, 0, null, null));
		java.awt.GridBagLayout layoutMgr5 = new java.awt.GridBagLayout();
		// Eleven column widths cover the label, code field, box panel, quantity label and field,
		// and hint, at x values 1 to 9. The rows are padded above and below by 5 pixels.
		layoutMgr5.columnWidths = new int[11];
		layoutMgr5.columnWidths[0] = 5;
		layoutMgr5.columnWidths[3] = 5;
		layoutMgr5.columnWidths[5] = 5;
		layoutMgr5.columnWidths[8] = 5;
		layoutMgr5.columnWidths[10] = 5;
		layoutMgr5.rowHeights = new int[3];
		layoutMgr5.rowHeights[0] = 5;
		layoutMgr5.rowHeights[2] = 5;
		inputPanel.setLayout(layoutMgr5);
		southPanel.add(inputPanel, "Center");
		inputProdClsCodeLabel = new javax.swing.JLabel();
		inputProdClsCodeLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_CLS_CODE"));
		inputPanel.add(inputProdClsCodeLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		inputFieldPanel = new javax.swing.JPanel();
		inputFieldPanel.setLayout(new java.awt.BorderLayout());
		inputPanel.add(inputFieldPanel, new java.awt.GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		inputField = new javax.swing.JTextField();
		// Key handling on the code field, the box combo and the quantity field drives
		// keyboard-only entry. The hint label next to them describes the arrow-key use.
		inputField.addKeyListener(new ProdClsCodeInputFieldKeyListener());
		inputField.setColumns(20);
		inputFieldPanel.add(inputField);
		prodClsCodeInputButton = new javax.swing.JButton();
		// The find button next to the code field offers a lookup as an alternative to typing the
		// code.
		prodClsCodeInputButton.addActionListener(new ProdClsCodeInputButtonActionListener());
		prodClsCodeInputButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		prodClsCodeInputButton.setIcon(new javax.swing.ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		inputFieldPanel.add(prodClsCodeInputButton, "East");
		bxiSatNumPanel = new javax.swing.JPanel();
		bxiSatNumPanel.setLayout(new java.awt.BorderLayout());
		inputPanel.add(bxiSatNumPanel, new java.awt.GridBagConstraints(4, 1, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		bxiLabel = new javax.swing.JLabel();
		bxiLabel.setText(DataModel.getDefault().getLabel("BXI"));
		bxiSatNumPanel.add(bxiLabel, "West");
		satNumCombo = new javax.swing.JComboBox();
		satNumCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		satNumCombo.addKeyListener(new BxiSatNumComboKeyListener());
		bxiSatNumPanel.add(satNumCombo, "Center");
		qtyLabel = new javax.swing.JLabel();
		qtyLabel.setText(DataModel.getDefault().getLabel("PSI_DTL.QTY"));
		inputPanel.add(qtyLabel, new java.awt.GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		qtyField = new javax.swing.JTextField();
		qtyField.setColumns(10);
		qtyField.addKeyListener(new QtyFieldKeyListener());
		inputPanel.add(qtyField, new java.awt.GridBagConstraints(7, 1, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		inputHintLabel = new javax.swing.JLabel();
		inputHintLabel.setText(resources.getString("MSG_CAN_USER_ARROW"));
		inputPanel.add(inputHintLabel, new java.awt.GridBagConstraints(9, 1, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
	}

}
