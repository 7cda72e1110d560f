/*
 * Builds the option panel used to generate barcodes from four choices: a scope (the global unit or
 * the consumer's OWNER_ID), a barcode field, a type and a prefix, each list narrowed by the choice
 * before it. prepareData fetches the usable combinations from BarcodeControl.listUsable and must
 * run before prepared, which enables only the scopes that have usable rows and selects one.
 * Selecting a scope runs loadFieldCodes, a new BC_FIELD value runs loadTypes through the column
 * listener, and a type change runs loadPrefixes. generate checks that every choice is made, sends
 * the choices to the remote Barcode.generate and returns its output in the caller's holder.
 */
package com.jalratro.crosslink.product.barcode.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.barcode.intf.Barcode;
import com.jalratro.crosslink.product.barcode.intf.BarcodeControl;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.types.Global;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

public class BarcodeBuilderPanel extends JPanel {
	/**
	 * Single-row edit buffer whose hidden BC_FIELD column holds the chosen field code;
	 * bcFieldCombo edits its BC_FIELD_DESC column, and the pick list copies the matching CODE into
	 * BC_FIELD.
	 */
	public StorageDataSet dataSet;

	/**
	 * Field codes offered by bcFieldCombo's pick list; loadFieldCodes narrows it to codes that
	 * have usable rows in the selected scope.
	 */
	private StorageDataSet fieldCodeDataSet;

	private JLabel fieldLabel;

	/**
	 * Rows returned by listUsable, read through UNIT_ID, BC_FIELD, BC_TYPE, BC_PREF, DFLT_BC_TYPE
	 * and DFLT_BC_PREF; null until prepareData succeeds, and the load methods do nothing while it
	 * is null.
	 */
	private RecordSet usableRecords = null;

	/**
	 * BC_TYPE system codes, used only to turn type codes into descriptions in loadTypes.
	 */
	private RecordSet typeCodeRecords = null;

	public JdbComboBox bcFieldCombo;

	private final JLabel scopeLabel = new JLabel();
	private final JLabel typeLabel = new JLabel();
	private final JLabel prefixLabel = new JLabel();
	private final ButtonGroup scopeGroup = new ButtonGroup();
	public final JRadioButton globalRadio = new JRadioButton();
	public final JRadioButton privateRadio = new JRadioButton();
	public final JComboBox typeCombo = new JComboBox();
	public final JComboBox prefixCombo = new JComboBox();
	public final JCheckBox reuseCheck = new JCheckBox();

	public BarcodeBuilderPanel() {
		super();
		this.setBounds(0, 0, 700, 200);

		// A failure while building the UI is printed and swallowed, so the constructor still
		// returns a panel that may lack its data sets or controls.
		try {
			initUi();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The listener runs on every item event, deselection included; loadPrefixes returns early
		// when no type is selected, so the extra calls only rebuild the same list.
		typeCombo.addItemListener(new TypeComboItemListener());
		// Eight-character prototypes fix the combo widths instead of sizing them to their current
		// items.
		typeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		prefixCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 8));
	}

	/**
	 * Rebuilds the field choices for the selected scope, then resets dataSet to one fresh row so
	 * that the type and prefix lists follow the new default field.
	 */
	private void loadFieldCodes() {
		if (usableRecords == null) {
			return;
		}

		fieldCodeDataSet.empty();
		fieldCodeDataSet.reset();
		
		typeCombo.removeAllItems();
		prefixCombo.removeAllItems();

		RecordSet rs = (RecordSet) SysCodeHelper.getRecordSet("BC_FIELD")
				.clone();

		// Walks backwards so that deleting index i leaves the lower, not yet visited indices in
		// place; with three codes, deleting index 2 and then 1 still reaches index 0. A code is
		// kept only when usableRecords has a row with the selected scope's unit and that code.
		for (int i = rs.recordCount() - 1; i >= 0; i--) {
			if (usableRecords.locate(
					0,
					new String[] { "UNIT_ID", "BC_FIELD" },
					new Object[] {
							globalRadio.isSelected() ? Global.GLOBAL_ID
									: (BigDecimal) Consumer.getDefaultConsumer()
											.getEnv("OWNER_ID"),
							rs.getRecord(i).getField("CODE").getString() }, 0) < 0) {
				rs.delete(i);
			}
		}

		DataSetHelper.loadFromRecordSet(fieldCodeDataSet, rs);

		dataSet.empty();
		dataSet.reset();
		// Inserting a row fires DataSetEditListener.inserted, which defaults BC_FIELD to the
		// current field code, and the BC_FIELD column listener is what calls loadTypes.
		dataSet.insertRow(false);
	}
	
	/**
	 * Lists the distinct types usable for the selected scope and BC_FIELD, showing the BC_TYPE
	 * description when one is found and the bare code otherwise.
	 */
	private void loadTypes() {
		if (usableRecords == null) {
			return;
		}

		// 加载 type
		typeCombo.removeAllItems();
		prefixCombo.removeAllItems();

		Vector items = new Vector();
		int defaultTypeIndex = -1;
		ArrayList codes = new ArrayList();

		for (int i = 0; i < usableRecords.recordCount(); i++) {
			Record r = usableRecords.getRecord(i);

			if (r.getField("UNIT_ID").getNumber().compareTo(
					globalRadio.isSelected() ? Global.GLOBAL_ID
							: ((BigDecimal) Consumer.getDefaultConsumer()
									.getEnv("OWNER_ID"))) != 0) {
				continue;
			}

			if (!r.getField("BC_FIELD").getString().equals(
					dataSet.getString("BC_FIELD"))) {
				continue;
			}

			String code = r.getField("BC_TYPE").getString();
			String desc = code;
			if (typeCodeRecords != null) {
				int pos = typeCodeRecords.locate(0, "CODE", code, 0);
				if (pos >= 0) {
					desc = typeCodeRecords.getRecord(pos).getField(
							"DESCRIPTION").getString();
				}
			}

			// Only the first row carrying a code adds it and is checked against its DFLT_BC_TYPE.
			// Example: rows A (default B), A (default A), B (default B) give items [A, B] and
			// default index 1, because the second A row is skipped.
			if (!codes.contains(code)) {
				items.add(new CodeValue(code, desc));
				codes.add(code);

				if (code.equals(r.getField("DFLT_BC_TYPE").getString())) {
					defaultTypeIndex = items.size() - 1;
				}
			}
		}

		typeCombo.setModel(new DefaultComboBoxModel(items));
		// DefaultComboBoxModel preselects its first element, so clearing to -1 first makes the
		// next selection a real change; that fires TypeComboItemListener and loads prefixes even
		// when index 0 is chosen.
		typeCombo.setSelectedIndex(-1);
		if (defaultTypeIndex >= 0) {
			typeCombo.setSelectedIndex(defaultTypeIndex);
		} else if (typeCombo.getItemCount() > 0) {
			typeCombo.setSelectedIndex(0);
		}
	}

	/**
	 * Lists the prefixes of usable rows that match the selected scope, BC_FIELD and the selected
	 * type code, and leaves the list untouched while no type is selected.
	 */
	private void loadPrefixes() {
		if (usableRecords == null || typeCombo.getSelectedIndex() < 0) {
			return;
		}

		// 加载 prefix
		prefixCombo.removeAllItems();

		Vector items = new Vector();
		int defaultItemIndex = -1;

		for (int i = 0; i < usableRecords.recordCount(); i++) {
			Record r = usableRecords.getRecord(i);

			if (r.getField("UNIT_ID").getNumber().compareTo(
					globalRadio.isSelected() ? Global.GLOBAL_ID
							: ((BigDecimal) Consumer.getDefaultConsumer()
									.getEnv("OWNER_ID"))) != 0) {
				continue;
			}

			if (!r.getField("BC_FIELD").getString().equals(
					dataSet.getString("BC_FIELD"))) {
				continue;
			}

			if (!r.getField("BC_TYPE").getString().equals(
					((CodeValue) typeCombo.getSelectedItem()).code)) {
				continue;
			}

			String prefix = r.getField("BC_PREF").getString();
			items.add(prefix);

			// Each match overwrites the index, so the last row whose prefix equals its
			// DFLT_BC_PREF wins; without one, the first prefix is chosen.
			if (prefix.equals(r.getField("DFLT_BC_PREF").getString())) {
				defaultItemIndex = items.size() - 1;
			}
		}

		prefixCombo.setModel(new DefaultComboBoxModel(items));
		if (defaultItemIndex >= 0) {
			prefixCombo.setSelectedIndex(defaultItemIndex);
		} else if (prefixCombo.getItemCount() > 0) {
			prefixCombo.setSelectedIndex(0);
		}
	}

	/**
	 * Loads the type descriptions and the usable rows, and throws with the server's message when
	 * listUsable reports failure. It must run before prepared, which reads usableRecords without a
	 * null check.
	 */
	public void prepareData() throws Exception {
		typeCodeRecords = SysCodeHelper.getRecordSet("BC_TYPE");

		VariantHolder r = new VariantHolder();
		r.value = new TransientRecordSet();
		VariantHolder msg = new VariantHolder();

		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(BarcodeControl.class).listUsable(null, r,
				msg)) {
			throw new Exception((String) msg.value);
		}

		usableRecords = (RecordSet) r.value;
	}
	
	/**
	 * Shows every BC_FIELD code at first, then enables each scope radio only if usableRecords has
	 * a row for its unit, preferring global when both qualify.
	 */
	public void prepared() {
		DataSetHelper.loadFromRecordSet(fieldCodeDataSet, SysCodeHelper
				.getRecordSet("BC_FIELD"));

		// Clearing the group first turns the later setSelected(true) into a state change, so the
		// radio's listener runs loadFieldCodes even if the same scope was selected before. If
		// neither unit has rows, both radios stay disabled and unselected, and generate refuses to
		// run.
		scopeGroup.clearSelection();
		typeCombo.removeAllItems();
		prefixCombo.removeAllItems();

		globalRadio.setEnabled(usableRecords.locate(0, "UNIT_ID",
				Global.GLOBAL_ID, 0) >= 0);

		privateRadio.setEnabled(usableRecords.locate(0, "UNIT_ID",
				(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
				0) >= 0);
		if (globalRadio.isEnabled()) {
			globalRadio.setSelected(true);
		} else if (privateRadio.isEnabled()) {
			privateRadio.setSelected(true);
		}
	}

	/**
	 * Requires a scope, a non-empty field, a type and a prefix, and otherwise throws the localized
	 * MSG_GENERATE_OPTION_IS_REQUIRED sentence.
	 */
	public void generate(VariantHolder<Object[][]> r) throws Exception {
		if (!(globalRadio.isSelected() || privateRadio.isSelected())
				|| bcFieldCombo.getSelectedItem() == null
				|| bcFieldCombo.getSelectedItem().toString().length() == 0
				|| typeCombo.getSelectedIndex() < 0
				|| prefixCombo.getSelectedIndex() < 0) {
			throw new Exception(DataModel.getDefault().getSentence(
					"MSG_GENERATE_OPTION_IS_REQUIRED"));
		}

		VariantHolder msg = new VariantHolder();
		String type = (String) ((CodeValue) typeCombo.getSelectedItem()).code;
		String prefix = (String) prefixCombo.getSelectedItem();

		// The unit sent is GLOBAL_ID for the global scope and the consumer's OWNER_ID otherwise,
		// the same rule the load methods filter by. The result arrives in r, and a false return is
		// rethrown with the server's message.
		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
				.newStub(Barcode.class).generate(
				globalRadio.isSelected() ? Global.GLOBAL_ID
						: (BigDecimal) Consumer.getDefaultConsumer().getEnv(
								"OWNER_ID"), dataSet.getString("BC_FIELD"),
				type, prefix, reuseCheck.isSelected(), r, msg)) {
			throw new Exception((String) msg.value);
		}
	}

	private void initUi() throws Exception {
		dataSet = new StorageDataSet();
		dataSet.addEditListener(new DataSetEditListener());
		fieldCodeDataSet = new StorageDataSet();
		{
			Column dsBcField = new Column();
			dsBcField.addColumnChangeListener(new DataSetBcFieldColumnChangeListener());
			dsBcField.setVisible(0);
			dsBcField.setModel("BC_CTRL.BC_FIELD");
			
			Column dsBcFieldDesc = new Column();
			// BC_FIELD is hidden; the user picks a description in BC_FIELD_DESC, and the pick list
			// copies the matching fieldCodeDataSet CODE into BC_FIELD, the column whose listener
			// rebuilds the type list.
			PickListDescriptor plBcField = new PickListDescriptor(fieldCodeDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "BC_FIELD" }, "DESCRIPTION", true);
			dsBcFieldDesc.setPickList(plBcField);
			dsBcFieldDesc.setModel("SYS_CODE_DESC.BC_FIELD_DESC");
			
			dataSet.setColumns(new Column[] { dsBcField, dsBcFieldDesc });
		}
		dataSet.open();

		setBorder(new TitledBorder(null, MessageFormat.format(DataModel
				.getDefault().getCaption("OPTION_OF"), DataModel.getDefault()
				.getCaption("BARCODE")), TitledBorder.LEADING,
				TitledBorder.TOP, null, null));

		GridBagLayout layout = new GridBagLayout();
		layout.columnWidths = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, };
		layout.rowHeights = new int[] { 0, 0, };
		layout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
				0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		layout.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
		this.setLayout(layout);

		scopeLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("SCOPE_OF"), DataModel.getDefault().getCaption(
				"PRODUCT")));
		this.add(scopeLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						0, 5, 5, 0), 0, 0));

		scopeGroup.add(globalRadio);
		globalRadio.addItemListener(new GlobalRadioItemListener());
		globalRadio.setText(DataModel.getDefault().getCaption("GLOBAL"));
		this.add(globalRadio, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						0, 0, 5, 0), 0, 0));

		scopeGroup.add(privateRadio);
		privateRadio.addItemListener(new PrivateRadioItemListener());
		privateRadio.setText(DataModel.getDefault().getCaption("PRIVATE"));
		this.add(privateRadio, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 5, 0), 0, 0));

		fieldLabel = new JLabel();
		fieldLabel
				.setText(DataModel.getDefault().getLabel("BC_CTRL.BC_FIELD"));
		this.add(fieldLabel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						5, 5, 0), 0, 0));

		bcFieldCombo = new JdbComboBox();
		bcFieldCombo.setPrototypeDisplayValue(""); //$NON-NLS-1$
		bcFieldCombo.setDataSet(dataSet);
		bcFieldCombo.setColumnName("BC_FIELD_DESC");
		bcFieldCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 8));
		this.add(bcFieldCombo, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 5, 0), 0, 0));

		typeLabel.setText(DataModel.getDefault().getLabel("BC_RES.BC_TYPE"));
		this.add(typeLabel, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						5, 5, 0), 0, 0));

		this.add(typeCombo, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 5, 0), 0, 0));

		prefixLabel.setText(DataModel.getDefault().getLabel("BC_RES.BC_PREF"));
		this.add(prefixLabel, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						5, 5, 0), 0, 0));

		this.add(prefixCombo, new GridBagConstraints(9, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 5, 5), 0, 0));

		reuseCheck.setText(DataModel.getDefault().getCaption("REUSE"));
		this.add(reuseCheck, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 5, 5), 0, 0));
	}

	/**
	 * Both radios reload only on SELECTED, so switching scope rebuilds once even though the other
	 * radio also reports DESELECTED.
	 */
	private class GlobalRadioItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				loadFieldCodes();
			}
		}
	} // GlobalRadioItemListener

	private class PrivateRadioItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				loadFieldCodes();
			}
		}
	} // PrivateRadioItemListener

	private class TypeComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			loadPrefixes();
		}
	} // TypeComboItemListener

	/**
	 * Rebuilds the type list whenever the BC_FIELD value changes, which in turn selects a type and
	 * loads its prefixes.
	 */
	private class DataSetBcFieldColumnChangeListener extends
		ColumnChangeAdapter {
		public void changed(DataSet ds, Column col, Variant val) {
			loadTypes();
		}
	} // DataSetBcFieldColumnChangeListener
	
	/**
	 * Defaults a newly inserted row to the field code at fieldCodeDataSet's current row; when no
	 * field codes are usable, BC_FIELD stays unset.
	 */
	private class DataSetEditListener extends EditAdapter {
		public void inserted(DataSet ds) {
			if (fieldCodeDataSet.rowCount() > 0) {
				ds.setString("BC_FIELD", fieldCodeDataSet.getString("CODE"));
			}
		}
	} // DataSetEditListener
} // BarcodeBuilderPanel
