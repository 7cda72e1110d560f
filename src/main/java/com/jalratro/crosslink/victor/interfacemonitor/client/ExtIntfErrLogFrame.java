/*
 * Builds a Swing screen that lists, filters and edits external-interface error log rows through
 * the SingleDataSetFrame base class. The constructor lays out the table columns and a one-row
 * filter bar. prepareData then names the entity and key columns and fetches the interface-code
 * lookup, and prepared loads that lookup into the pick list and the filter combo box.
 * checkPrivileges sets the four permission flags, validateData requires a code and a log text on
 * each saved row, and buildFilter turns the filter bar into an AND condition tree.
 */
package com.jalratro.crosslink.victor.interfacemonitor.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.victor.interfacemonitor.intf.ExtIntfErrLog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.util.Date;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ExtIntfErrLogFrame extends SingleDataSetFrame {
	/**
	 * Starts empty and is filled in prepared; it is the pick-list source for the description
	 * column and maps its CODE to the row's INTF_CODE.
	 */
	private StorageDataSet intfCodeDataSet;

	private JLabel logFilterLabel;

	private JTextField logFilterField;

	private JLabel intfCodeFilterLabel;

	private JComboBox intfCodeFilterCombo;

	private JLabel fromDateFilterLabel;

	private JPanel simpleFilterPaddingPanel;

	private JDatePicker fromDateFilterField;

	private JLabel toDateFilterLabel;

	private JDatePicker toDateFilterField;

	public ExtIntfErrLogFrame() {
		super();
		// If initialize throws, the trace is printed and pack still runs, so the frame can open
		// with a partly built layout.
		try {
			this.initialize();
		} catch (final Exception e) {
			e.printStackTrace();
		}

		this.pack();
	}

	private void initialize() throws Exception {
		intfCodeDataSet = new StorageDataSet();
		final Column mainDataSetLogNum = new Column();
		mainDataSetLogNum.setModel("EXT_INTF_ERR_LOG.LOG_NUM");
		mainDataSetLogNum.setEditable(false);
		final Column mainDataSetIntfCode = new Column();
		mainDataSetIntfCode.setModel("EXT_INTF_ERR_LOG.INTF_CODE");
		// Hides the raw code column, so users choose the code through the description column's
		// pick list.
		mainDataSetIntfCode.setVisible(0);
		final Column mainDataSetIntfCodeDesc = new Column();
		mainDataSetIntfCodeDesc.setHeaderForeground(SystemColor.activeCaption);
		// Picks CODE from the lookup set into INTF_CODE and shows DESCRIPTION; the final true
		// argument is the DataExpress enforce-integrity flag for the pick list.
		mainDataSetIntfCodeDesc
				.setPickList(new PickListDescriptor(intfCodeDataSet,
						new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "INTF_CODE" }, "DESCRIPTION", true));
		mainDataSetIntfCodeDesc.setModel("SYS_CODE_DESC.INTF_CODE_DESC");
		final Column mainDataSetLog = new Column();
		mainDataSetLog.setHeaderForeground(SystemColor.activeCaption);
		mainDataSetLog.setModel("EXT_INTF_ERR_LOG.LOG");
		final Column mainDataSetRegTime = new Column();
		mainDataSetRegTime.setModel("EXT_INTF_ERR_LOG.REG_TIME");
		mainDataSetRegTime.setEditable(false);
		final Column mainDataSetRegDate = new Column();
		mainDataSetRegDate.setModel("EXT_INTF_ERR_LOG.REG_DATE");
		mainDataSetRegDate.setEditable(false);

		// The order of this array is the column order of the list table.
		dataSet
				.setColumns(new Column[] { mainDataSetLogNum,
						mainDataSetIntfCode, mainDataSetIntfCodeDesc,
						mainDataSetLog, mainDataSetRegTime, mainDataSetRegDate });

		setTitle(DataModel.getDefault().getCaption("EXT_INTF_ERR_LOG"));

		final GridBagLayout filterSimplePanelLayout = new GridBagLayout();
		// The second row adds a 5-pixel gap below the filter controls.
		filterSimplePanelLayout.rowHeights = new int[] { 0, 5 };
		// Grid columns 0, 3, 6, 9 and 12 get a 5-pixel minimum width as spacers, and each
		// label/field pair sits in the two columns between them.
		filterSimplePanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5,
				0, 0, 5, 0, 0, 5 };
		filterSimplePanel.setLayout(filterSimplePanelLayout);
		// Sizes the table from its row height; for example, a 16-pixel row gives 400 by 352
		// pixels.
		listTablePane.setPreferredSize(new Dimension(
				listTable.getRowHeight() * 25, listTable.getRowHeight() * 22));

		intfCodeFilterLabel = new JLabel();
		filterSimplePanel.add(intfCodeFilterLabel, new GridBagConstraints(1, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		intfCodeFilterLabel.setText(DataModel.getDefault().getLabel("EXT_INTF_ERR_LOG.INTF_CODE"));

		intfCodeFilterCombo = new JComboBox();
		// A ten-character prototype fixes the combo's width, so long descriptions don't widen the
		// filter bar.
		intfCodeFilterCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 10));
		filterSimplePanel.add(intfCodeFilterCombo, new GridBagConstraints(2, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		fromDateFilterLabel = new JLabel();
		fromDateFilterLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));
		filterSimplePanel.add(fromDateFilterLabel, new GridBagConstraints(4, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		fromDateFilterField = new JDatePicker();
		// Starting with no date means no date condition is applied until the user picks one.
		fromDateFilterField.setDate(null);
		filterSimplePanel.add(fromDateFilterField, new GridBagConstraints(5, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		toDateFilterLabel = new JLabel();
		toDateFilterLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));
		filterSimplePanel.add(toDateFilterLabel, new GridBagConstraints(7, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		toDateFilterField = new JDatePicker();
		toDateFilterField.setDate(null);
		filterSimplePanel.add(toDateFilterField, new GridBagConstraints(8, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		logFilterLabel = new JLabel();
		logFilterLabel.setText(DataModel.getDefault().getLabel("EXT_INTF_ERR_LOG.LOG"));
		filterSimplePanel.add(logFilterLabel, new GridBagConstraints(10, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		logFilterField = new JTextField();
		logFilterField.setColumns(30);
		filterSimplePanel.add(logFilterField, new GridBagConstraints(11, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		simpleFilterPaddingPanel = new JPanel();
		simpleFilterPaddingPanel.setLayout(new BorderLayout());
		// Its weightx of 1.0 is the only nonzero weight, so it takes all spare width and keeps the
		// filter controls packed to the left.
		filterSimplePanel.add(simpleFilterPaddingPanel, new GridBagConstraints(
				12, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	}

	/**
	 * Sets the entity class and the LOG_NUM key and unique columns, then returns the
	 * interface-code record set wrapped in an array.
	 */
	protected Object prepareData() {
		entityClass = ExtIntfErrLog.class;
		keyColumns = new String[] { "LOG_NUM" };
		uniqueColumns = new String[] { "LOG_NUM" };

		final RecordSet[] lookupSets = new RecordSet[1];
		lookupSets[0] = SysCodeHelper.getRecordSet("EXT_INTF_CODE");

		return lookupSets;
	};

	protected void prepared(final Object value) {
		// Casts the value to the RecordSet array that prepareData builds, with the interface codes
		// at index 0.
		final RecordSet[] lookupSets = (RecordSet[]) value;
		DataSetHelper.loadFromRecordSet(intfCodeDataSet, lookupSets[0]);

		final Vector<CodeValue> intfCodeCt = new Vector<CodeValue>();
		// The blank first entry stands for "any interface"; buildFilter adds no code condition
		// when its empty code is selected.
		intfCodeCt.add(new CodeValue("", ""));
		for (int i = 0; i < lookupSets[0].recordCount(); i++) {
			intfCodeCt.add(new CodeValue(lookupSets[0].getRecord(i).getField(
					"CODE").getString(), lookupSets[0].getRecord(i).getField(
					"DESCRIPTION").getString()));
		}

		intfCodeFilterCombo.setModel(new DefaultComboBoxModel(intfCodeCt));
	}

	/**
	 * Each permission flag comes from its own permission name; errMsg is shared by the four calls
	 * and is not read here.
	 */
	protected void checkPrivileges() throws Exception {
		final VariantHolder<String> errMsg = new VariantHolder<String>();

		canView = SysUserPaHelper.validate(null, "EXT_INTF_ERR_LOG_VIEW",
				Global.UNKNOWN_ID, errMsg);
		canInsert = SysUserPaHelper.validate(null, "EXT_INTF_ERR_LOG_ADD",
				Global.UNKNOWN_ID, errMsg);
		canModify = SysUserPaHelper.validate(null, "EXT_INTF_ERR_LOG_MODIFY",
				Global.UNKNOWN_ID, errMsg);
		canDelete = SysUserPaHelper.validate(null, "EXT_INTF_ERR_LOG_DELETE",
				Global.UNKNOWN_ID, errMsg);
	}

	protected void validateData(final ReadWriteRow newRow, final ReadRow oldRow)
			throws Exception {
		// Rejects a save when the interface code is empty, for example when no description was
		// picked. The exception names the column and the list table.
		if (newRow.getString("INTF_CODE").length() == 0) {
			throw new ColumnRequiredException(newRow.getColumn("INTF_CODE"),
					listTable);
		}
		if (newRow.getString("LOG").length() == 0) {
			throw new ColumnRequiredException(newRow.getColumn("LOG"),
					listTable);
		}
	}

	/**
	 * Each call replaces the root with a new AND node, so conditions from the last run are
	 * discarded. Only non-empty inputs add a leaf, and with no inputs the root has no children.
	 */
	protected void buildFilter() {
		filterTree.setRoot(new ConditionJointNode("AND"));

		// Trimming makes whitespace-only input count as empty, so it adds no condition.
		String log = logFilterField.getText().trim();
		if (log.length() != 0) {
			final ConditionLeafNode node = new ConditionLeafNode("LOG",
					22, "LL");
			node.setString(log);
			filterTree.addChildLast(filterTree.getRoot(), node);
		}

		// Expects the combo model from prepared, where every item is a CodeValue.
		String intfCode = ((CodeValue) intfCodeFilterCombo.getSelectedItem()).code
				.toString().trim();
		if (intfCode.length() != 0) {
			final ConditionLeafNode node = new ConditionLeafNode("INTF_CODE",
					22, "LL");
			node.setString(intfCode);
			filterTree.addChildLast(filterTree.getRoot(), node);
		}

		final Date fromRegDate = fromDateFilterField.getDate();
		if (fromRegDate != null) {
			final ConditionLeafNode node = new ConditionLeafNode("REG_DATE",
					11, ">=");
			node.setDate(fromRegDate);
			filterTree.addChildLast(filterTree.getRoot(), node);
		}

		// With both dates set, the two REG_DATE leaves under the AND root form an inclusive range;
		// for example, choosing the same day for both matches rows registered on that date.
		final Date toRegDate = toDateFilterField.getDate();
		if (toRegDate != null) {
			final ConditionLeafNode node = new ConditionLeafNode("REG_DATE",
					11, "<=");
			node.setDate(toRegDate);
			filterTree.addChildLast(filterTree.getRoot(), node);
		}
	}

}
