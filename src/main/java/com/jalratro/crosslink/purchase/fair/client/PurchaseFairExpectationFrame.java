/*
 * Edits sales-fair expectation rows, which hold vendor-side and vendee-side kinds, quantities,
 * values, prices and ratios keyed by product category, gender, season and market grade, for one
 * fair chosen in the header. prepareData reads the factor and split-rule parameters and the code
 * lists. prepared loads those lists into the pick-list data sets and calls applyFactorSettings,
 * which sets the flags and the factors list that the insert defaults, column visibility, filter
 * rewriting and validation all read. beforeRefresh turns the filter into wildcard-aware
 * conditions. listEntity, flushEntity and the split action each pass the fair number from
 * tfrDataSet to the remote expectation service. A summary-mode check box switches selectModel,
 * locks the split column and enables splitting.
 */
package com.jalratro.crosslink.purchase.fair.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFair;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFairExpection;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Frame whose inherited dataSet holds the expectation rows. A separate one-row tfrDataSet holds
 * the fair number and name that scope every list, flush and split call.
 */
public class PurchaseFairExpectationFrame extends SingleDataSetFrame {

	/**
	 * Errors from initComponents are only printed, so the frame can open with only part of its
	 * layout built.
	 */
	public PurchaseFairExpectationFrame() {
		super();
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Force preferred size
		this.pack();
		// Enabled here because tfrNumLabel only exists once initComponents has run.
		UIHelper.enableHyperlink(this.tfrNumLabel, true);
	}

	/**
	 * Last fair fetched by the TFR_NUM validator or chosen in its picker; the validator reuses it
	 * when its number matches the entered one, which avoids a remote call.
	 */
	private Record fairRecord = null;
	/**
	 * Category chosen in the picker, handed to the PROD_CAT_ID validator and cleared by it after
	 * each use.
	 */
	private Record prodCatRecord = null;

	private JdbTextField tfrNumField;

	private JLabel tfrNumLabel;

	private JPanel tfrNumPanel;

	private JdbButton findButton;

	private JPanel titleFillerPanel;

	private JPanel filterPanel;

	/**
	 * True when the factor list holds a plain PROD_CAT_ID entry.
	 */
	private boolean hasProdCatIdFactor = false;
	/**
	 * True when a PROD_CAT_ID@n entry is present; prodCatIdLength then holds n, the number of
	 * leading ID characters to keep.
	 */
	private boolean prodCatIdRanged = false;
	/**
	 * Either form of category factor makes the category columns visible and editable.
	 */
	private boolean prodCatIdEnabled = false;
	/**
	 * Set only when the split-rule parameter names a field that also appears in the factor
	 * parameter; it gates the summary-mode check box and the split button.
	 */
	private boolean splitRuleActive = false;
	private int prodCatIdLength = 0;
	private JLabel tfrNameLabel;
	private JdbTextField tfrNameField;
	private JButton splitButton;

	/**
	 * Semicolon-separated factor list read from a system parameter, for example
	 * "PROD_CAT_ID@2{Brand};GENDER".
	 */
	private String factorsParam;
	private String splitRuleParam;
	/**
	 * Text of the split rule before its first '=', for example "GENDER" from "GENDER=...".
	 */
	private String splitField;

	/**
	 * Factor entries parsed from factorsParam by applyFactorSettings; membership tests on it
	 * decide which key columns are used.
	 */
	private ArrayList<String> factors = new ArrayList<String>();

	/**
	 * Toggles selectModel. summaryCheck, by contrast, only shows or hides the totals footer.
	 */
	private JCheckBox summaryModeCheck;

	/**
	 * SUMMARY while summaryModeCheck is selected, DETAIL otherwise.
	 */
	private enum SelectModel {
		SUMMARY, DETAIL
	}

	/**
	 * Starts as DETAIL to match the unselected check box.
	 */
	private SelectModel selectModel = SelectModel.DETAIL;
	/**
	 * Shared by the toolbar button; showStatus enables or disables it.
	 */
	private SplitAction splitAction = new SplitAction();
	private JLabel vdrKindsLabel;
	private JdbTextField ttlVdrKindsField;
	private JLabel vdrQtyLabel;
	private JdbTextField ttlVdrQtyField;
	private JLabel vdrValLabel;
	private JdbTextField ttlVdrValField;
	private JLabel vdrRtoLabel;
	private JdbTextField ttlVdrRtoField;
	private JLabel vdeKindsLabel;
	private JdbTextField ttlVdeKindsField;
	private JLabel vdeQtyLabel;
	private JdbTextField ttlVdeQtyField;
	private JLabel vdeValLabel;
	private JdbTextField ttlVdeValField;
	private JLabel vdeRtoLabel;
	private JdbTextField ttlVdeRtoField;
	private JCheckBox summaryCheck;

	/**
	 * Validates a typed fair number. An empty value clears the name; otherwise the fair is
	 * fetched, or taken from the cache, and its name is copied. A failed lookup surfaces as an
	 * exception carrying the server's status text.
	 */
	private class TfrDataSetTfrNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(final DataSet dataSet, Column column,
				Variant newValue) throws Exception {
			// Trimmed, so " F01 " is looked up and compared as "F01".
			String tfrNum = newValue.getString().trim();
			if (tfrNum.length() == 0)
				dataSet.setAssignedNull("TFR_NAME");
			else {
				// Skips the remote fetch when the picker has just cached the same fair.
				if (fairRecord == null || !fairRecord.getField("TFR_NUM").getString().equals(tfrNum)) {
					PurchaseFair pf = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(PurchaseFair.class);

					// The reply set is pre-filled so the remote call has a container to fill.
					VariantHolder result = new VariantHolder();
					result.value = new TransientRecordSet();
					String fairKey = tfrNum;
					VariantHolder status = new VariantHolder();
					try {
						// get reports failure by returning false with its message in status.
						if (!pf.get(fairKey, result, status))
							throw new Exception((String) status.value);
						// The first returned record is taken as the fair.
						fairRecord = ((RecordSet) result.value).getRecord(0);
					} catch (Exception e) {
						throw new Exception((String) status.value);
					}
				}
				dataSet.setString("TFR_NAME", fairRecord.getField(
						"TFR_NAME").getString());
			}
		}
	}

	/**
	 * Double-clicking the fair number opens that fair's own frame; nothing happens while the
	 * number is empty.
	 */
	private class TfrNumFilterFieldMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2) {
				if (!tfrDataSet.getString("TFR_NUM").equals(""))
					(new PurchaseFairFrame()).showByKey(
							PurchaseFairExpectationFrame.this, tfrDataSet
									.getString("TFR_NUM"));
			}
		}
	}

	/**
	 * Picker behind the find button. It offers only fairs whose CLOSED is "F" and CHECKED is "T",
	 * joined by AND.
	 */
	private class TfrDataSetTfrNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet result;
			ConditionTree conditionTree = new ConditionTree();
			conditionTree.setRoot(new ConditionJointNode("AND"));
			ConditionLeafNode tCondition = new ConditionLeafNode("CLOSED",
					RecordFieldFormat.STRING, "=");
			tCondition.setString("F");
			conditionTree.addChildLast(conditionTree.getRoot(), tCondition);

			ConditionLeafNode t2Condition = new ConditionLeafNode(
					"CHECKED", RecordFieldFormat.STRING, "=");
			t2Condition.setString("T");
			conditionTree.addChildLast(conditionTree.getRoot(), t2Condition);
			
			if ((result = new PurchaseFairFrame().select(
					PurchaseFairExpectationFrame.this, conditionTree, false)) != null) {
				// Cached so the validator that runs on the returned number finds a match and skips
				// a fetch.
				fairRecord = result.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(fairRecord
						.getField("TFR_NUM").getString());
				return value;
			}
			// A null selection returns null, leaving the field as it was.
			return null;
		}
	}

	/**
	 * Picker for the category column. With a ranged factor the chosen ID is cut to its first
	 * prodCatIdLength characters: for length 2, "A1203" becomes "A1", and a shorter ID such as "A"
	 * is kept whole through Math.min.
	 */
	private class DataSetProdCatIdColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet result;
			if ((result = new ProductCategoryFrame().select(
					PurchaseFairExpectationFrame.this, true, false)) != null) {
				// The full record is cached even when the ID is cut. The validator then sees "A1"
				// differ from "A1203" and looks "A1" up by itself.
				prodCatRecord = result.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(prodCatIdRanged ? result.getRecord(0)
						.getField("PROD_CAT_ID").getString()
						.substring(0, Math.min(prodCatIdLength, result.getRecord(0)
						.getField("PROD_CAT_ID").getString().length())) : result.getRecord(0)
						.getField("PROD_CAT_ID").getString());
				return value;
			}
			return null;
		}
	}

	/**
	 * Validates a category value. Empty or "*" clears the name; otherwise the cached or looked-up
	 * record supplies the ID and name written back to the row.
	 */
	private class DataSetProdCatIdColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception, DataSetException {
			// "*" is the wildcard that insert defaults and filter rewriting use for factors not in
			// play, so it needs no lookup.
			if (newValue.getString().toString().length() == 0
					|| newValue.getString().equals("*"))
				dataSet.setAssignedNull("PROD_CAT_NAME");
			else {
				if (prodCatRecord == null
						|| !prodCatRecord.getField("PROD_CAT_ID")
								.getString().equals(newValue.getString())) {
					prodCatRecord = ProductCategoryHelper.get(newValue
							.getString());
				}
				dataSet.setString("PROD_CAT_ID", prodCatRecord.getField(
						"PROD_CAT_ID").getString());
				dataSet.setString("PROD_CAT_NAME", prodCatRecord
						.getField("PROD_CAT_NAME").getString());
				// Cleared so the next validation never reuses a record picked for an earlier row.
				prodCatRecord = null;
			}
		}
	}

	/**
	 * Keeps a table row selected whenever rows exist. Locks the summary-mode switch during an
	 * edit, because switching empties the data set. Enables splitting only for a saved, non-empty,
	 * modifiable set in summary mode.
	 */
	protected void showStatus() {
		super.showStatus();
		if (dataSet.getRowCount() > 0
				&& listTable.getSelectedRow() == -1)
			listTable.getSelectionModel().setSelectionInterval(
					dataSet.getRow(), dataSet.getRow());
		summaryModeCheck.setEnabled(!dataSet.isEditing());
		if (dataSet.isEditingNewRow() || dataSet.isEmpty()
				|| !canModify || !summaryModeCheck.isSelected()) {
			splitAction.setEnabled(false);
		} else {
			splitAction.setEnabled(true);
		}
	}

	/**
	 * Code lists feeding the pick lists that turn stored codes into descriptions; they are filled
	 * in prepared.
	 */
	private StorageDataSet prodCatDataSet;
	private StorageDataSet seasonDataSet;
	private StorageDataSet genderDataSet;
	private StorageDataSet mktGrdDataSet;
	private StorageDataSet tfrDataSet;

	/**
	 * Builds the header data set, the expectation columns, the toolbar additions, the option
	 * header and the hidden totals footer.
	 */
	private void initComponents() throws Exception {

		prodCatDataSet = new StorageDataSet();
		seasonDataSet = new StorageDataSet();
		genderDataSet = new StorageDataSet();
		mktGrdDataSet = new StorageDataSet();
		tfrDataSet = new StorageDataSet();

		{ // TFR data set
			Column tfrNumColumn = new Column();
			// Validation and custom-edit listeners are attached before the column gets its model
			// and joins the data set.
			tfrNumColumn.addColumnChangeListener(this.new TfrDataSetTfrNumColumnChangeListener());
			tfrNumColumn.addColumnCustomEditListener(this.new TfrDataSetTfrNumColumnCustomEditListener());
			tfrNumColumn.setModel("TFR.TFR_NUM");

			Column tfrNameColumn = new Column();
			tfrNameColumn.setModel("TFR.TFR_NAME");

			tfrDataSet.setColumns(new Column[] { tfrNumColumn, tfrNameColumn });
			tfrDataSet.open();
		}

		// Data set
		{
			// Columns set to visibility 0 stay in the row but are kept out of the table.
			Column tfrPseVendeeIdColumn = new Column();
			tfrPseVendeeIdColumn.setVisible(0);
			tfrPseVendeeIdColumn.setModel("TFR_PSE.VENDEE_ID");

			Column vendeeNumColumn = new Column();
			vendeeNumColumn.setVisible(0);
			vendeeNumColumn.setModel("VENDEE.VENDEE_NUM");

			Column vendeeNameColumn = new Column();
			vendeeNameColumn.setModel("VENDEE.VENDEE_NAME");
			vendeeNameColumn.setVisible(0);

			Column prodCatIdColumn = new Column();
			prodCatIdColumn.setModel("PROD_CLS.PROD_CAT_ID");
			// Custom-editable, so the cell offers the category picker defined above.
			prodCatIdColumn.setCustomEditable(true);
			prodCatIdColumn
					.addColumnCustomEditListener(this.new DataSetProdCatIdColumnCustomEditListener());
			prodCatIdColumn
					.addColumnChangeListener(this.new DataSetProdCatIdColumnChangeListener());
			prodCatIdColumn.setHeaderForeground(SystemColor.activeCaption);

			Column prodCatNameColumn = new Column();
			prodCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");
			// The name is looked up in prodCatDataSet by matching this row's PROD_CAT_ID, and is
			// read-only.
			prodCatNameColumn.setPickList(new PickListDescriptor(prodCatDataSet,
					new String[] { "PROD_CAT_ID" },
					new String[] { "PROD_CAT_NAME" },
					new String[] { "PROD_CAT_ID" },
					"PROD_CAT_NAME", true));
			prodCatNameColumn.setEditable(false);

			Column genderColumn = new Column();
			genderColumn.setVisible(0);
			genderColumn.setModel("PROD_CLS.GENDER");

			Column genderDescColumn = new Column();
			// Gender, season and market-grade descriptions follow the same pattern: the hidden
			// code column matches CODE in its lookup set and DESCRIPTION is shown.
			genderDescColumn.setPickList(new PickListDescriptor(genderDataSet,
					new String[] { "CODE" },
					new String[] { "DESCRIPTION" },
					new String[] { "GENDER" }, "DESCRIPTION",
					true));
			genderDescColumn.setModel("SYS_CODE_DESC.GENDER_DESC");
			// The activeCaption header colour marks the key columns the user fills in; summary
			// mode removes it from the split column.
			genderDescColumn.setHeaderForeground(SystemColor.activeCaption);

			Column seasonColumn = new Column();
			seasonColumn.setVisible(0);
			seasonColumn.setModel("PROD_CLS.SEASON");

			Column seasonDescColumn = new Column();
			seasonDescColumn.setPickList(new PickListDescriptor(seasonDataSet,
					new String[] { "CODE" },
					new String[] { "DESCRIPTION" },
					new String[] { "SEASON" }, "DESCRIPTION",
					true));
			seasonDescColumn.setModel("SYS_CODE_DESC.SEASON_DESC");
			seasonDescColumn.setHeaderForeground(SystemColor.activeCaption);

			Column mktGrdColumn = new Column();
			mktGrdColumn.setVisible(0);
			mktGrdColumn.setModel("TFR_PSE.MKT_GRD");

			Column mktGrdDescColumn = new Column();
			mktGrdDescColumn.setHeaderForeground(SystemColor.activeCaption);
			mktGrdDescColumn.setPickList(new PickListDescriptor(mktGrdDataSet,
					new String[] { "CODE" },
					new String[] { "DESCRIPTION" },
					new String[] { "MKT_GRD" }, "DESCRIPTION",
					true));
			mktGrdDescColumn.setModel("SYS_CODE_DESC.MKT_GRD_DESC");

			// Vendor-side (VDR) figures are read-only. Each figure has a TTL_ twin with the same
			// model, renamed, whose AggDescriptor sums it with no grouping columns, so the footer
			// fields show totals over all rows.
			Column vdrKindsColumn = new Column();
			vdrKindsColumn.setModel("TFR_PSE.VDR_KINDS");
			vdrKindsColumn.setEditable(false);

			Column ttlVdrKindsColumn = new Column();
			ttlVdrKindsColumn.setModel("TFR_PSE.VDR_KINDS");
			ttlVdrKindsColumn.setColumnName("TTL_VDR_KINDS");
			ttlVdrKindsColumn.setAgg(new AggDescriptor(null, "VDR_KINDS",
					new SumAggOperator()));
			ttlVdrKindsColumn.setCalcType(2);
			
			Column vdrQtyColumn = new Column();
			vdrQtyColumn.setModel("TFR_PSE.VDR_QTY");
			vdrQtyColumn.setEditable(false);
			
			Column ttlVdrQtyColumn = new Column();
			ttlVdrQtyColumn.setModel("TFR_PSE.VDR_QTY");
			ttlVdrQtyColumn.setColumnName("TTL_VDR_QTY");
			ttlVdrQtyColumn.setAgg(new AggDescriptor(null, "VDR_QTY", new SumAggOperator()));
			ttlVdrQtyColumn.setCalcType(2);
			
			Column vdrValColumn = new Column();
			vdrValColumn.setModel("TFR_PSE.VDR_VAL");
			vdrValColumn.setEditable(false);

			Column ttlVdrValColumn = new Column();
			ttlVdrValColumn.setModel("TFR_PSE.VDR_VAL");
			ttlVdrValColumn.setColumnName("TTL_VDR_VAL");
			ttlVdrValColumn.setAgg(new AggDescriptor(null, "VDR_VAL", new SumAggOperator()));
			ttlVdrValColumn.setCalcType(2);
			
			Column vdrPriceColumn = new Column();
			vdrPriceColumn.setModel("TFR_PSE.VDR_PRICE");
			vdrPriceColumn.setEditable(false);
			
			Column vdrRtoColumn = new Column();
			vdrRtoColumn.setModel("TFR_PSE.VDR_RTO");
			vdrRtoColumn.setEditable(false);
			
			Column ttlVdrRtoColumn = new Column();
			ttlVdrRtoColumn.setModel("TFR_PSE.VDR_RTO");
			ttlVdrRtoColumn.setColumnName("TTL_VDR_RTO");
			ttlVdrRtoColumn.setAgg(new AggDescriptor(null, "VDR_RTO", new SumAggOperator()));
			ttlVdrRtoColumn.setCalcType(2);
			
			// Vendee-side (VDE) figures stay editable and get the same summed TTL_ twins.
			Column vdeKindsColumn = new Column();
			vdeKindsColumn.setModel("TFR_PSE.VDE_KINDS");
			
			Column ttlVdeKindsColumn = new Column();
			ttlVdeKindsColumn.setModel("TFR_PSE.VDE_KINDS");
			ttlVdeKindsColumn.setColumnName("TTL_VDE_KINDS");
			ttlVdeKindsColumn.setAgg(new AggDescriptor(null, "VDE_KINDS", new SumAggOperator()));
			ttlVdeKindsColumn.setCalcType(2);
			
			Column vdeQtyColumn = new Column();
			vdeQtyColumn.setModel("TFR_PSE.VDE_QTY");
			
			Column ttlVdeQtyColumn = new Column();
			ttlVdeQtyColumn.setModel("TFR_PSE.VDE_QTY");
			ttlVdeQtyColumn.setColumnName("TTL_VDE_QTY");
			ttlVdeQtyColumn.setAgg(new AggDescriptor(null, "VDE_QTY", new SumAggOperator()));
			ttlVdeQtyColumn.setCalcType(2);
			
			Column vdeValColumn = new Column();
			vdeValColumn.setModel("TFR_PSE.VDE_VAL");
			
			Column ttlVdeValColumn = new Column();
			ttlVdeValColumn.setModel("TFR_PSE.VDE_VAL");
			ttlVdeValColumn.setColumnName("TTL_VDE_VAL");
			ttlVdeValColumn.setAgg(new AggDescriptor(null, "VDE_VAL", new SumAggOperator()));
			ttlVdeValColumn.setCalcType(2);
			
			Column vdePriceColumn = new Column();
			vdePriceColumn.setModel("TFR_PSE.VDE_PRICE");

			Column vdeRtoColumn = new Column();
			vdeRtoColumn.setModel("TFR_PSE.VDE_RTO");
			
			Column ttlVdeRtoColumn = new Column();
			ttlVdeRtoColumn.setModel("TFR_PSE.VDE_RTO");
			ttlVdeRtoColumn.setColumnName("TTL_VDE_RTO");
			ttlVdeRtoColumn.setAgg(new AggDescriptor(null, "VDE_RTO", new SumAggOperator()));
			ttlVdeRtoColumn.setCalcType(2);
			
			// This array order is the table's column order; the column names used elsewhere come
			// from these models.
			dataSet.setColumns(new Column[] { tfrPseVendeeIdColumn,
					vendeeNumColumn, vendeeNameColumn, prodCatIdColumn,
					prodCatNameColumn, genderColumn, genderDescColumn,
					seasonColumn, seasonDescColumn, mktGrdColumn,
					mktGrdDescColumn, vdrKindsColumn, ttlVdrKindsColumn, vdrQtyColumn, ttlVdrQtyColumn, vdrValColumn, ttlVdrValColumn,
					vdrPriceColumn, vdrRtoColumn, ttlVdrRtoColumn, vdeKindsColumn, ttlVdeKindsColumn, vdeQtyColumn, ttlVdeQtyColumn, vdeValColumn,
					ttlVdeValColumn, vdePriceColumn, vdeRtoColumn, ttlVdeRtoColumn});
			// Fills wildcard key values on each insert, depending on the mode.
			dataSet.addEditListener(this.new DataSetEditListener());
			dataSet.open();
		}

		setTitle(DataModel.getDefault().getCaption("TFR_PSE"));
		// The table is sized in row heights: with 16-pixel rows it asks for 640 by 288 pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 40, listTable.getRowHeight() * 18));

		//add split button
		mainToolBar.addSeparator();
		splitButton = new JButton();
		splitButton.setAction(splitAction);
		// Text is cleared after the action is set, so the button shows only the action's icon.
		splitButton.setText("");
		mainToolBar.add(splitButton);

		// add summary info check box
		summaryCheck = new JCheckBox();
		// Only flips footer visibility; the totals are computed whether or not they are shown.
		summaryCheck.addActionListener(this.new SummaryCheckActionListener());
		summaryCheck.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("INFO_OF"), DataModel.getDefault()
				.getCaption("SUMMARY")));
		summaryCheck.setSelected(false);
		mainToolBar.add(summaryCheck);
		
		// Options
		titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout titlePanelLayout = new GridBagLayout();
		// Columns 0, 3 and 6 are 5-pixel spacers; grid columns past the array, such as the filler
		// at 7, get no minimum width.
		titlePanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		titlePanelLayout.rowHeights = new int[] { 0, 5 };
		titlePanel.setLayout(titlePanelLayout);

		tfrNumLabel = new JLabel();
		tfrNumLabel.setForeground(SystemColor.activeCaption);
		tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
		titlePanel.add(tfrNumLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		tfrNumPanel = new JPanel();
		tfrNumPanel.setLayout(new BorderLayout());
		titlePanel.add(tfrNumPanel, new GridBagConstraints(2, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		tfrNumField = new JdbTextField();
		tfrNumField.setDataSet(tfrDataSet);
		tfrNumField.setColumnName("TFR_NUM");
		tfrNumField.setColumns(8);
		tfrNumField
				.addMouseListener(this.new TfrNumFilterFieldMouseListener());
		tfrNumPanel.add(tfrNumField);

		findButton = new JdbButton();
		findButton.setDataSet(tfrDataSet);
		findButton.setColumnName("TFR_NUM");
		findButton.setMargin(new Insets(0, 0, 0, 0));
		findButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		tfrNumPanel.add(findButton, BorderLayout.EAST);

		//TFR_NAME
		{
			tfrNameLabel = new JLabel();
			tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
			titlePanel.add(tfrNameLabel, new GridBagConstraints(4, 0, 1, 1, 0,
					0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

			tfrNameField = new JdbTextField();
			tfrNameField.setColumns(20);
			tfrNameField.setDataSet(tfrDataSet);
			tfrNameField.setColumnName("TFR_NAME");
			tfrNameField.setEditable(false);
			titlePanel.add(tfrNameField, new GridBagConstraints(5, 0, 1, 1, 0,
					0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		// summary mode check box
		summaryModeCheck = new JCheckBox();
		summaryModeCheck.addItemListener(this.new SummaryModelItemListener());
		summaryModeCheck.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("MODE_OF"), DataModel.getDefault()
				.getCaption("SUMMARY")));
		titlePanel.add(summaryModeCheck, new GridBagConstraints(6, 0, 1, 1, 0,
				0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		titleFillerPanel = new JPanel();
		// The filler is the only header cell with horizontal weight, so extra width goes to it and
		// the fields stay left-aligned.
		titlePanel.add(titleFillerPanel, new GridBagConstraints(7, 0, 1, 1, 1,
				0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// add filter panel
		filterPanel = new JPanel();
		// Added at grid column 12 of the inherited filter panel, with weight in both directions.
		filterSimplePanel.add(filterPanel, new GridBagConstraints(12, 0, 1, 1,
				1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		// Footer panel
		{
			// Layout
			GridBagLayout listFooterPanelLayout = new GridBagLayout();
			// Four label/field pairs per row, separated by 5-pixel spacer columns. Rows 0 and 2
			// hold VDR and VDE totals, and row 1 is a 5-pixel gap.
			listFooterPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0,
					5, 0, 0, 5, 0, 0, 5 };
			listFooterPanelLayout.rowHeights = new int[] { 0, 5, 0, 5 };
			listFooterPanel
					.setBorder(new TitledBorder(
							null,
							MessageFormat.format(DataModel.getDefault()
									.getCaption("INFO_OF"), DataModel
									.getDefault().getCaption("SUMMARY")),
							TitledBorder.DEFAULT_JUSTIFICATION,
							TitledBorder.DEFAULT_POSITION, null, null));
			listFooterPanel.setLayout(listFooterPanelLayout);
			// Hidden until summaryCheck is ticked.
			listFooterPanel.setVisible(false);

			vdrKindsLabel = new JLabel();
			vdrKindsLabel.setText(MessageFormat.format(DataModel.getDefault()
					.getLabel("ADD_UP_OF"), DataModel.getDefault()
					.getCaption("TFR_PSE.VDR_KINDS")));
			listFooterPanel.add(vdrKindsLabel, new GridBagConstraints(1, 0, 1, 1,
					0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

			ttlVdrKindsField = new JdbTextField();
			ttlVdrKindsField.setEditable(false);
			ttlVdrKindsField.setColumns(6);
			ttlVdrKindsField.setDataSet(dataSet);
			ttlVdrKindsField.setColumnName("TTL_VDR_KINDS");
			// Each total field binds to a TTL_ column of dataSet and shows the sum rather than the
			// current row's value.
			listFooterPanel.add(ttlVdrKindsField, new GridBagConstraints(2, 0, 1, 1,
					1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 0, 0), 0, 0));

			vdrQtyLabel = new JLabel();
			vdrQtyLabel.setText(MessageFormat.format(DataModel.getDefault()
					.getLabel("ADD_UP_OF"), DataModel.getDefault()
					.getCaption("TFR_PSE.VDR_QTY")));
			listFooterPanel.add(vdrQtyLabel, new GridBagConstraints(4, 0, 1, 1,
					0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));
			
			ttlVdrQtyField = new JdbTextField();
			ttlVdrQtyField.setEditable(false);
			ttlVdrQtyField.setColumns(6);
			ttlVdrQtyField.setDataSet(dataSet);
			ttlVdrQtyField.setColumnName("TTL_VDR_QTY");
			listFooterPanel.add(ttlVdrQtyField, new GridBagConstraints(5, 0, 1, 1,
					1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 0, 0), 0, 0));
			
			vdrValLabel = new JLabel();
			vdrValLabel.setText(MessageFormat.format(DataModel.getDefault()
					.getLabel("ADD_UP_OF"), DataModel.getDefault()
					.getCaption("TFR_PSE.VDR_VAL")));
			listFooterPanel.add(vdrValLabel, new GridBagConstraints(7, 0, 1, 1,
					0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));
			
			ttlVdrValField = new JdbTextField();
			ttlVdrValField.setEditable(false);
			ttlVdrValField.setColumns(6);
			ttlVdrValField.setDataSet(dataSet);
			ttlVdrValField.setColumnName("TTL_VDR_VAL");
			listFooterPanel.add(ttlVdrValField, new GridBagConstraints(8, 0, 1, 1,
					1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 0, 0), 0, 0));

			vdrRtoLabel = new JLabel();
			vdrRtoLabel.setText(MessageFormat.format(DataModel.getDefault()
					.getLabel("ADD_UP_OF"), DataModel.getDefault()
					.getCaption("TFR_PSE.VDR_RTO")));
			listFooterPanel.add(vdrRtoLabel, new GridBagConstraints(10, 0, 1, 1,
					0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));
			
			ttlVdrRtoField = new JdbTextField();
			ttlVdrRtoField.setEditable(false);
			ttlVdrRtoField.setColumns(6);
			ttlVdrRtoField.setDataSet(dataSet);
			ttlVdrRtoField.setColumnName("TTL_VDR_RTO");
			listFooterPanel.add(ttlVdrRtoField, new GridBagConstraints(11, 0, 1, 1,
					1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 0, 0), 0, 0));
			
			vdeKindsLabel = new JLabel();
			vdeKindsLabel.setText(MessageFormat.format(DataModel.getDefault()
					.getLabel("ADD_UP_OF"), DataModel.getDefault()
					.getCaption("TFR_PSE.VDE_KINDS")));
			listFooterPanel.add(vdeKindsLabel, new GridBagConstraints(1, 2, 1, 1,
					0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));
			
			ttlVdeKindsField = new JdbTextField();
			ttlVdeKindsField.setEditable(false);
			ttlVdeKindsField.setColumns(6);
			ttlVdeKindsField.setDataSet(dataSet);
			ttlVdeKindsField.setColumnName("TTL_VDE_KINDS");
			listFooterPanel.add(ttlVdeKindsField, new GridBagConstraints(2, 2, 1, 1,
					1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 0, 0), 0, 0));
			
			vdeQtyLabel = new JLabel();
			vdeQtyLabel.setText(MessageFormat.format(DataModel.getDefault()
					.getLabel("ADD_UP_OF"), DataModel.getDefault()
					.getCaption("TFR_PSE.VDE_QTY")));
			listFooterPanel.add(vdeQtyLabel, new GridBagConstraints(4, 2, 1, 1, 
					0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));
			
			ttlVdeQtyField = new JdbTextField();
			ttlVdeQtyField.setEditable(false);
			ttlVdeQtyField.setColumns(6);
			ttlVdeQtyField.setDataSet(dataSet);
			ttlVdeQtyField.setColumnName("TTL_VDE_QTY");
			listFooterPanel.add(ttlVdeQtyField, new GridBagConstraints(5, 2, 1, 1,
					1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 0, 0), 0, 0));
			
			vdeValLabel = new JLabel();
			vdeValLabel.setText(MessageFormat.format(DataModel.getDefault()
					.getLabel("ADD_UP_OF"), DataModel.getDefault()
					.getCaption("TFR_PSE.VDE_VAL")));
			listFooterPanel.add(vdeValLabel, new GridBagConstraints(7, 2, 1, 1,
					0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

			ttlVdeValField = new JdbTextField();
			ttlVdeValField.setEditable(false);
			ttlVdeValField.setColumns(6);
			ttlVdeValField.setDataSet(dataSet);
			ttlVdeValField.setColumnName("TTL_VDE_VAL");
			listFooterPanel.add(ttlVdeValField, new GridBagConstraints(8, 2, 1, 1,
					1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 0, 0), 0, 0));
			
			vdeRtoLabel = new JLabel();
			vdeRtoLabel.setText(MessageFormat.format(DataModel.getDefault()
					.getLabel("ADD_UP_OF"), DataModel.getDefault()
					.getCaption("TFR_PSE.VDE_RTO")));
			listFooterPanel.add(vdeRtoLabel, new GridBagConstraints(10, 2, 1, 1,
					0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));
			
			ttlVdeRtoField = new JdbTextField();
			ttlVdeRtoField.setEditable(false);
			ttlVdeRtoField.setColumns(6);
			ttlVdeRtoField.setDataSet(dataSet);
			ttlVdeRtoField.setColumnName("TTL_VDE_RTO");
			listFooterPanel.add(ttlVdeRtoField, new GridBagConstraints(11, 2, 1, 1,
					1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 0, 0), 0, 0));
		}

	}

	// Reads the factor and split-rule parameters and shows only the columns they use
	private void applyFactorSettings() {
		// For example, "PROD_CAT_ID@2{Brand};GENDER" yields two entries. An empty or null
		// parameter leaves the list empty, which hides every factor column.
		if (factorsParam != null && factorsParam.length() > 0) {
			for (String fs : factorsParam.split(";")) {
				factors.add(fs);
			}
		}

		String prodCatIdRangedFactor = null;
		for (String factor : factors) {
			if (factor.startsWith("PROD_CAT_ID@")) {
				// The length ends at "{" only when both braces exist; otherwise it runs to the end
				// of the entry, so "PROD_CAT_ID@3" gives 3.
				int offset = (factor.contains("{") && factor.contains("}")) ? factor
						.indexOf("{") : factor.length();
				// Parses the digits between "@" and offset; "PROD_CAT_ID@2{Brand}" gives 2, and
				// non-digits there throw NumberFormatException.
				prodCatIdLength = Integer.parseInt(factor.substring(factor
						.indexOf("@") + 1, offset));
				prodCatIdRangedFactor = factor;
				prodCatIdRanged = true;
			} else {
				if (factor.equals("PROD_CAT_ID")) {
					hasProdCatIdFactor = true;
				}
			}
		}
		prodCatIdEnabled = hasProdCatIdFactor || prodCatIdRanged;
		
		if (prodCatIdRanged) {
			// The text in braces renames both category columns: "{Brand}" gives captions "BrandID"
			// and "Brand".
			dataSet.getColumn("PROD_CAT_ID").setCaption(
					prodCatIdRangedFactor.substring(prodCatIdRangedFactor
							.indexOf("{") + 1, prodCatIdRangedFactor
							.indexOf("}"))
							+ "ID");
			dataSet.getColumn("PROD_CAT_NAME").setCaption(
					prodCatIdRangedFactor.substring(prodCatIdRangedFactor
							.indexOf("{") + 1, prodCatIdRangedFactor
							.indexOf("}")));
		}
		
		if (splitRuleParam != null && splitRuleParam.length() > 0) {
			splitField = splitRuleParam.substring(0, splitRuleParam.indexOf("="));
			// A substring test on the raw parameter, so a split field of PROD_CAT_ID also matches
			// a ranged entry such as "PROD_CAT_ID@2{Brand}".
			if (factorsParam != null && factorsParam.contains(splitField)) {
				splitRuleActive = true;
			}
		}

		summaryModeCheck.setVisible(splitRuleActive);
		splitButton.setVisible(splitRuleActive);
		
		dataSet.getColumn("PROD_CAT_ID").setVisible(prodCatIdEnabled ? 1 : 0);
		dataSet.getColumn("PROD_CAT_NAME").setVisible(prodCatIdEnabled ? 1 : 0);
		dataSet.getColumn("GENDER_DESC").setVisible(
				factors.contains("GENDER") ? 1 : 0);
		dataSet.getColumn("SEASON_DESC").setVisible(
				factors.contains("SEASON") ? 1 : 0);
		dataSet.getColumn("MKT_GRD_DESC").setVisible(
				factors.contains("MKT_GRD") ? 1 : 0);
		// Rebinding the table makes it pick up the new captions and visibility.
		listTable.setDataSet(null);
		listTable.setDataSet(dataSet);
	}

	/**
	 * Switching mode shows or hides the split button, discards loaded rows so they are re-read
	 * under the new mode, and locks the split field's column in summary mode. For example, with
	 * splitField GENDER, GENDER_DESC becomes read-only and loses its header colour.
	 */
	private class SummaryModelItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				splitButton.setVisible(true);
				selectModel = SelectModel.SUMMARY;
			} else if (e.getStateChange() == ItemEvent.DESELECTED) {
				splitButton.setVisible(false);
				selectModel = SelectModel.DETAIL;
			}
			if (dataSet.rowCount() > 0) {
				// Emptying, cancelling any pending edit and resetting leaves a clean set before
				// the columns change.
				dataSet.empty();
				dataSet.cancel();
				dataSet.reset();
			}
			if (splitRuleActive) {
				dataSet.getColumn("PROD_CAT_ID").setEditable(!(selectModel.equals(SelectModel.SUMMARY) && splitField.equals("PROD_CAT_ID")));
				dataSet.getColumn("PROD_CAT_ID").setHeaderForeground((selectModel.equals(SelectModel.SUMMARY) && splitField.equals("PROD_CAT_ID")) ? null : SystemColor.activeCaption);
                dataSet.getColumn("GENDER_DESC").setEditable(!(selectModel.equals(SelectModel.SUMMARY) && splitField.equals("GENDER")));
                dataSet.getColumn("GENDER_DESC").setHeaderForeground((selectModel.equals(SelectModel.SUMMARY) && splitField.equals("GENDER")) ? null : SystemColor.activeCaption);
                dataSet.getColumn("SEASON_DESC").setEditable(!(selectModel.equals(SelectModel.SUMMARY) && splitField.equals("SEASON")));
                dataSet.getColumn("SEASON_DESC").setHeaderForeground((selectModel.equals(SelectModel.SUMMARY) && splitField.equals("SEASON")) ? null : SystemColor.activeCaption);
                dataSet.getColumn("MKT_GRD_DESC").setEditable(!(selectModel.equals(SelectModel.SUMMARY) && splitField.equals("MKT_GRD")));
                dataSet.getColumn("MKT_GRD_DESC").setHeaderForeground((selectModel.equals(SelectModel.SUMMARY) && splitField.equals("MKT_GRD")) ? null : SystemColor.activeCaption);
			}
			// Vendee ratio is shown only in detail mode.
			dataSet.getColumn("VDE_RTO").setVisible(!summaryModeCheck.isSelected() ? 1 : 0);
			dataSet.getColumn("VDE_RTO").setVisible(!summaryModeCheck.isSelected() ? 1 : 0);
			listTable.setDataSet(null);
			listTable.setDataSet(dataSet);
			// Re-evaluates the split action now that the mode has changed.
			showStatus();
		}
	}

	private class SplitAction extends AbstractAction {

		public SplitAction() {
			super(DataModel.getDefault().getCaption("SPLITTED"), null);
			// The icon resource is loaded only outside design time.
			if (!Beans.isDesignTime())
				this.putValue(SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/allocate.png")));
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"SPLITTED"));
		}

		/**
		 * On the worker, the whole data set is copied to a RecordSet and sent with the fair number
		 * to the remote split. A false reply becomes an exception carrying its message. The hook
		 * then reports completion.
		 */
		public void actionPerformed(ActionEvent e) {
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					RecordSet rs = new RecordSet();
					DataSetHelper.saveToRecordSet(dataSet, rs,
							true, null);
					VariantHolder result = new VariantHolder();

					PurchaseFairExpection pfExpectation = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(PurchaseFairExpection.class);
					if (!pfExpectation.split(tfrDataSet.getString("TFR_NUM"), rs,
							result))
						throw new Exception((String) result.value);
					return null;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object o) {
					// The hook removes itself first, so later jobs on the shared worker do not
					// show this message.
					worker.setHook(null);
					JOptionPane.showMessageDialog(PurchaseFairExpectationFrame.this,
							DataModel.getDefault().getSentence("MSG_DONE"),
							getTitle(), JOptionPane.INFORMATION_MESSAGE);
				}
			});
			worker.start();
		}
	}
	private class SummaryCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			listFooterPanel.setVisible(!listFooterPanel.isVisible());
		}
	}

	/**
	 * Pre-fills key columns of a new row. In summary mode all four end up "*": the three other
	 * than splitField through the guarded lines, and splitField itself through the last line. In
	 * detail mode only factors that are not configured get "*", which lets validateData's
	 * non-empty checks pass.
	 */
	private class DataSetEditListener extends EditAdapter {
		public void inserted(DataSet dataSet) {
			if (selectModel.equals(SelectModel.SUMMARY)) {
				if (splitRuleActive && !splitField.equals("PROD_CAT_ID"))
					dataSet.setString("PROD_CAT_ID", "*");
				if (splitRuleActive && !splitField.equals("GENDER"))
					dataSet.setString("GENDER", "*");
				if (splitRuleActive && !splitField.equals("SEASON"))
					dataSet.setString("SEASON", "*");
				if (splitRuleActive && !splitField.equals("MKT_GRD"))
					dataSet.setString("MKT_GRD", "*");
				dataSet.setString(splitField, "*");
			} else if (selectModel.equals(SelectModel.DETAIL)) {
				if (!prodCatIdEnabled)
					dataSet.setString("PROD_CAT_ID", "*");
				if (!factors.contains("GENDER"))
					dataSet.setString("GENDER", "*");
				if (!factors.contains("SEASON"))
					dataSet.setString("SEASON", "*");
				if (!factors.contains("MKT_GRD"))
					dataSet.setString("MKT_GRD", "*");
			}
		}
	}

	protected Object prepareData() throws Exception {
		// The four factor codes together identify a row.
		keyColumns = new String[] { "PROD_CAT_ID", "GENDER",
				"SEASON", "MKT_GRD" };
		uniqueColumns = new String[] { "PROD_CAT_ID", "GENDER",
				"SEASON", "MKT_GRD" };
		// Both parameters are read here, so applyFactorSettings, called later from prepared, can
		// parse them.
		factorsParam = SysParameterHelper
				.getValue("TRADE_FAIR_EXPECTATION_FACTORS");
		splitRuleParam = SysParameterHelper.getValue("TRADE_FAIR_EXPECTATION_SPLIT_RULE");
		RecordSet result1 = SysCodeHelper
				.getRecordSet("MKT_GRD");
		RecordSet result2 = ProductCategoryHelper.getRecordSet();
		RecordSet result3 = SysCodeHelper
				.getRecordSet("SEASON");
		RecordSet result4 = SysCodeHelper.getRecordSet("GENDER");
		// Order matters: prepared reads index 0 as market grades, 1 as categories, 2 as seasons
		// and 3 as genders.
		return (new RecordSet[] { result1, result2, result3, result4 });
	}

	protected void prepared(Object o) {
		DataSetHelper.loadFromRecordSet(mktGrdDataSet, ((RecordSet[]) o)[0]);
		DataSetHelper.loadFromRecordSet(prodCatDataSet, ((RecordSet[]) o)[1]);
		DataSetHelper.loadFromRecordSet(seasonDataSet, ((RecordSet[]) o)[2]);
		DataSetHelper.loadFromRecordSet(genderDataSet, ((RecordSet[]) o)[3]);

		// Runs after the lookup sets are loaded and the parameters are read.
		applyFactorSettings();
	}

	/**
	 * Each privilege is checked on its own against the same message holder, with no object id.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder message = new VariantHolder();
		canView = SysUserPaHelper.validate(null,
				"PURCHASE_FAIR_EXPECTATION_VIEW", Global.UNKNOWN_ID, message);
		canInsert = SysUserPaHelper.validate(null,
				"PURCHASE_FAIR_EXPECTATION_ADD", Global.UNKNOWN_ID, message);
		canModify = SysUserPaHelper.validate(null,
				"PURCHASE_FAIR_EXPECTATION_MODIFY", Global.UNKNOWN_ID,
				message);
		canDelete = SysUserPaHelper.validate(null,
				"PURCHASE_FAIR_EXPECTATION_DELETE", Global.UNKNOWN_ID,
				message);
	}

	/**
	 * Rewrites filter leaves for the four factor columns before listing. A factor that is not
	 * configured, or the split field in summary mode, is pinned to "*". A configured factor left
	 * blank becomes "!= *", so wildcard rows are excluded; for example, a blank GENDER becomes
	 * GENDER != "*". It always returns true, so the refresh goes on.
	 */
	protected boolean beforeRefresh() {
		ArrayList<?> nodes = filterTree.getNodes();
		for (int i = 0; i < nodes.size(); i++) {
			ConditionNode node = (ConditionNode) nodes.get(i);
			if (!(node instanceof ConditionLeafNode))
				continue;

			ConditionLeafNode leafNode = (ConditionLeafNode) node;
			if (leafNode.name.equals("PROD_CAT_ID")) {
				// && binds tighter than ||, so this reads: category off, or (split rule active and
				// splitting on category and in summary mode).
				if (!prodCatIdEnabled || splitRuleActive && splitField.equals("PROD_CAT_ID") && selectModel.equals(SelectModel.SUMMARY)) {
					// Only the value changes; the leaf keeps whatever operator it had.
					leafNode.setString("*");
				} else {
					// An empty category value is replaced by "!= *". A user value is kept as
					// entered.
					if (leafNode.getString().length() == 0) {
						leafNode.operator = "!=";
						leafNode.setString("*");
					}
				}
			} else if (leafNode.name.equals("GENDER")) {
				if (!factors.contains("GENDER")
						|| splitRuleActive && splitField.equals("GENDER") && selectModel.equals(SelectModel.SUMMARY)) {
					leafNode.setString("*");
				} else {
					if (leafNode.getString().length() == 0) {
						leafNode.operator = "!=";
						leafNode.setString("*");
					}
				}
			} else if (leafNode.name.equals("SEASON")) {
				if (!factors.contains("SEASON")
						|| splitRuleActive && splitField.equals("SEASON") && selectModel.equals(SelectModel.SUMMARY)) {
					leafNode.setString("*");
				} else {
					if (leafNode.getString().length() == 0) {
						leafNode.operator = "!=";
						leafNode.setString("*");
					}
				}
			} else if (leafNode.name.equals("MKT_GRD")) {
				if (!factors.contains("MKT_GRD")
						|| splitRuleActive && splitField.equals("MKT_GRD") && selectModel.equals(SelectModel.SUMMARY)) {
					leafNode.setString("*");
				} else {
					if (leafNode.getString().length() == 0) {
						leafNode.operator = "!=";
						leafNode.setString("*");
					}
				}
			}
		}
		return true;
	}

	/**
	 * Rejects a row whose key columns are empty, checking category, gender, season and market
	 * grade in that order and reporting the first empty one against listTable.
	 */
	protected void validateData(ReadWriteRow currentRow, ReadRow oldRowBuffer)
			throws Exception {
		if (currentRow.getString("PROD_CAT_ID").length() == 0) {
			throw new ColumnRequiredException(currentRow
					.getColumn("PROD_CAT_ID"), listTable);
		}
		if (currentRow.getString("GENDER").length() == 0) {
			throw new ColumnRequiredException(currentRow
					.getColumn("GENDER"), listTable);
		}
		if (currentRow.getString("SEASON").length() == 0) {
			throw new ColumnRequiredException(currentRow
					.getColumn("SEASON"), listTable);
		}
		if (currentRow.getString("MKT_GRD").length() == 0) {
			throw new ColumnRequiredException(currentRow
					.getColumn("MKT_GRD"), listTable);
		}
	}

	/**
	 * Lists rows for the header's fair number using the filter object o. A false reply becomes a
	 * RemoteException carrying the server message.
	 */
	protected Object listEntity(Object o) throws Exception {
		VariantHolder message = new VariantHolder();
		VariantHolder result = new VariantHolder();
		result.value = new TransientRecordSet();

		PurchaseFairExpection pfExpectation = new RMIProxy(
				Consumer.getDefaultConsumer().getSession())
				.newStub(PurchaseFairExpection.class);

		if (!pfExpectation.list(tfrDataSet.getString("TFR_NUM"), o, result, message))
			throw new RemoteException((String) message.value);
		else
			return result.value;
	}

	/**
	 * Sends the pending changes, received as a DeltaRecordSet, for the current fair and returns
	 * the server's result value.
	 */
	protected Object flushEntity(Object o) throws Exception {
		DeltaRecordSet rs = (DeltaRecordSet) o;
		VariantHolder result = new VariantHolder();
		VariantHolder message = new VariantHolder();

		PurchaseFairExpection pfExpectation = new RMIProxy(
				Consumer.getDefaultConsumer().getSession())
				.newStub(PurchaseFairExpection.class);

		if (!pfExpectation.flush(tfrDataSet.getString("TFR_NUM"), rs, result, message))
			throw new RemoteException((String) message.value);
		else
			return result.value;
	}

	/**
	 * Blocks saving until a non-blank fair number is entered, showing a required-field message and
	 * moving focus to the number field.
	 */
	protected boolean beforeSave() {
		String tfrNum = tfrDataSet.getString("TFR_NUM");
		if (tfrNum == null || tfrNum.trim().length() == 0) {
			JOptionPane.showMessageDialog(this,
					MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_FIELD_IS_REQUIRED"), DataModel
							.getDefault().getCaption("TFR.TFR_NUM")),
					title, JOptionPane.ERROR_MESSAGE);
			tfrNumField.requestFocusInWindow();
			return false;
		}
		return true;
	}
	
	/**
	 * Always true, so changes are sent through flushEntity.
	 */
	protected boolean isEntityFlushable() {
		return true;
	}
}
