/*
 * Shows a modal form over a one-row StorageDataSet, loads it from the caller's map, and on confirm
 * copies the edited values back into that map. Hidden code columns hold the values, and visible
 * description columns, whose pick lists are code lists fetched in the background after the window
 * opens, set those codes. The trouble type and replacement product columns open selection dialogs,
 * and their change listeners look up a typed code and fill the dependent name and id columns.
 * execute wires these steps in order: find an owner window, load, show, then report whether the
 * user confirmed.
 */
package com.jalratro.crosslink.retail.repair.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.retail.config.client.TroubleTypeFrame;
import com.jalratro.crosslink.retail.config.intf.TroubleType;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Collects the judgement of a repair order (suggest, judge and agree): trouble kind and type,
 * judge result, settle repair kind, responsible party, repairer, replacement product, the
 * product values and remarks. It starts from the values the caller put into the map and, on
 * confirm, writes the edited values back into the same map under the same keys, which the
 * caller then sends as the action's JUDGE_DATA.
 */
public class RepairOrderJudgeDialog extends JDialog {

	/** Map keys written back on confirm, each the name of its column in the data set. */
	private static final String[] STRING_KEYS = {"TRBL_KIND", "TRBL_TYPE", "TRBL_NAME", "JDG_RSLT",
		"STL_REP_KIND", "RSP_PTY", "REPAIRER", "RPL_PROD_CODE", "REMARKS"};
	/**
	 * These columns are read from the map and written back as BigDecimal, so the caller must store
	 * BigDecimal values under these keys.
	 */
	private static final String[] NUMBER_KEYS = {"RPL_PROD_ID", "REP_PROD_VAL", "RPL_PROD_VAL"};

	/**
	 * Only ConfirmAction sets this to true. execute reads it after the modal dialog closes.
	 */
	private boolean confirmed = false;
	/**
	 * The caller's map: load reads it, and ConfirmAction overwrites every key in STRING_KEYS and
	 * NUMBER_KEYS.
	 */
	private HashMap<String, Object> params;
	/**
	 * Runs the code-list fetch. ConfirmAction checks that it is idle before accepting.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	private StorageDataSet dataSet = new StorageDataSet();
	/** Code lists: trouble kinds, judge results, repair kinds, responsible parties, repairers. */
	private StorageDataSet[] codeSets = new StorageDataSet[5];
	/** A record just picked in a selection dialog, so its validation needs no lookup. */
	private Record pickedTroubleType;
	/**
	 * The same role for the replacement product. Each change listener clears its record once used,
	 * so a later typed code triggers a fresh lookup.
	 */
	private Record pickedProduct;
	private JPanel formPanel = new JPanel(new GridBagLayout());
	/**
	 * Kept as fields so ConfirmAction can move focus to the missing required value.
	 */
	private JdbComboBox judgeResultCombo = new JdbComboBox();
	private JdbTextField rplProdCodeField = new JdbTextField();

	public RepairOrderJudgeDialog() {
		super();
		initialize();
	}

	public RepairOrderJudgeDialog(Dialog owner) {
		super(owner);
		initialize();
	}

	public RepairOrderJudgeDialog(Frame owner) {
		super(owner);
		initialize();
	}

	private void initialize() {
		// The code sets must exist before codeColumn uses them as pick-list sources. They stay
		// empty until the fetch fills them.
		for (int i = 0; i < codeSets.length; i++) {
			codeSets[i] = new StorageDataSet();
		}
		// Only the editable flag differs between columns here. It decides visibility, so the code
		// columns are carried beside the description columns that set them.
		Column trblKind = column("RPO.TRBL_KIND", false);
		Column trblKindDesc = codeColumn("RPO_TRBL_KIND_DESC", codeSets[0], "TRBL_KIND");
		Column trblType = column("RPO.TRBL_TYPE", true);
		trblType.addColumnCustomEditListener(new TroubleTypeCustomEditListener());
		trblType.addColumnChangeListener(new TroubleTypeChangeListener());
		Column trblName = column("TRBL_TYPE.TRBL_NAME", true);
		Column jdgRslt = column("RPO.JDG_RSLT", false);
		Column jdgRsltDesc = codeColumn("RPO_JDG_RSLT_DESC", codeSets[1], "JDG_RSLT");
		Column stlRepKind = column("RPO.STL_REP_KIND", false);
		Column stlRepKindDesc = codeColumn("RPO_STL_REP_KIND_DESC", codeSets[2], "STL_REP_KIND");
		Column rspPty = column("RPO.RSP_PTY", false);
		Column rspPtyDesc = codeColumn("RPO_RSP_PTY_DESC", codeSets[3], "RSP_PTY");
		Column repairer = column("RPO.REPAIRER", false);
		Column repairerDesc = codeColumn("RPO_REPR_DESC", codeSets[4], "REPAIRER");
		Column rplProdId = column("RPO.RPL_PROD_ID", false);
		Column rplProdCode = column("RPL_PROD.RPL_PROD_CODE", true);
		// The replacement product code has its own selection editor. ProductCustomEditListener
		// supplies the picked code and ProductChangeListener resolves it.
		rplProdCode.setCustomEditable(true);
		rplProdCode.addColumnCustomEditListener(new ProductCustomEditListener());
		rplProdCode.addColumnChangeListener(new ProductChangeListener());
		Column rplProdName = column("RPL_PROD.RPL_PROD_NAME", true);
		Column repProdVal = column("RPO.REP_PROD_VAL", true);
		Column rplProdVal = column("RPO.RPL_PROD_VAL", true);
		Column remarks = column("RPO.OP_REMARKS", true);
		// Renamed so the column name matches the REMARKS key the map uses, while its model still
		// supplies the label.
		remarks.setColumnName("REMARKS");
		dataSet.setColumns(new Column[] {trblKind, trblKindDesc, trblType, trblName, jdgRslt, jdgRsltDesc,
			stlRepKind, stlRepKindDesc, rspPty, rspPtyDesc, repairer, repairerDesc, rplProdId, rplProdCode,
			rplProdName, repProdVal, rplProdVal, remarks});
		// The data set must be open before the controls below bind to its columns.
		dataSet.open();

		setTitle(DataModel.getDefault().getCaption("JUDGE"));
		setModal(true);
		getContentPane().add(formPanel, BorderLayout.CENTER);
		int row = 1;
		// Each combo binds to a description column. Picking a description writes its CODE into the
		// hidden code column named in codeColumn.
		row = addCombo(row, "RPO.TRBL_KIND", "RPO_TRBL_KIND_DESC", new JdbComboBox());
		row = addField(row, "RPO.TRBL_TYPE", "TRBL_TYPE", new JdbTextField());
		row = addField(row, "TRBL_TYPE.TRBL_NAME", "TRBL_NAME", new JdbTextField());
		row = addCombo(row, "RPO.JDG_RSLT", "RPO_JDG_RSLT_DESC", judgeResultCombo);
		row = addCombo(row, "RPO.STL_REP_KIND", "RPO_STL_REP_KIND_DESC", new JdbComboBox());
		row = addCombo(row, "RPO.RSP_PTY", "RPO_RSP_PTY_DESC", new JdbComboBox());
		row = addCombo(row, "RPO.REPAIRER", "RPO_REPR_DESC", new JdbComboBox());
		row = addField(row, "RPL_PROD.RPL_PROD_CODE", "RPL_PROD_CODE", rplProdCodeField);
		row = addField(row, "RPL_PROD.RPL_PROD_NAME", "RPL_PROD_NAME", new JdbTextField());
		row = addField(row, "RPO.REP_PROD_VAL", "REP_PROD_VAL", new JdbTextField());
		row = addField(row, "RPO.RPL_PROD_VAL", "RPL_PROD_VAL", new JdbTextField());
		JdbTextArea remarksArea = new JdbTextArea();
		remarksArea.setDataSet(dataSet);
		remarksArea.setColumnName("REMARKS");
		remarksArea.setColumns(20);
		remarksArea.setRows(3);
		addRow(row, "RPO.OP_REMARKS", remarksArea);

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(new JButton(new ConfirmAction()));
		buttonPanel.add(new JButton(new CancelAction()));
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// The code lists are fetched after the window opens; the pick lists fill in when
				// the fetch completes.
				wireWorker.setWorker(new WireWorker.Worker() {
					public Object work() throws Throwable {
						return new RecordSet[] {SysCodeHelper.getRecordSet("RPO_TRBL_KIND"),
							SysCodeHelper.getRecordSet("RPO_JDG_RSLT"), SysCodeHelper.getRecordSet("RPO_REP_KIND"),
							SysCodeHelper.getRecordSet("RPO_RSP_PTY"), SysCodeHelper.getRecordSet("RPO_REPR")};
					}
				});
				wireWorker.setHook(new WireWorker.Hook() {
					public void hook(Object data) {
						RecordSet[] recordSets = (RecordSet[]) data;
						for (int i = 0; i < codeSets.length; i++) {
							// recordSets[i] loads into codeSets[i], so the order of the fetched
							// array must match codeSets: trouble kinds, judge results, repair
							// kinds (for STL_REP_KIND), responsible parties, repairers.
							DataSetHelper.loadFromRecordSet(codeSets[i], recordSets[i]);
						}
					}
				});
				wireWorker.start();
			}
		});
	}

	/**
	 * editable only decides visibility here. It does not make a column read-only.
	 */
	private Column column(String model, boolean editable) {
		Column column = new Column();
		column.setModel(model);
		if (!editable) {
			column.setVisible(0);
		}
		return column;
	}

	/** A description column whose pick list writes the chosen CODE into codeColumn. */
	private Column codeColumn(String name, StorageDataSet codes, String codeColumn) {
		Column column = column("SYS_CODE_DESC." + name, true);
		// The pick list matches CODE in the code set against the target column and shows
		// DESCRIPTION.
		column.setPickList(new PickListDescriptor(codes, new String[] {"CODE"},
			new String[] {"DESCRIPTION"}, new String[] {codeColumn}, "DESCRIPTION", true));
		return column;
	}

	private int addCombo(int row, String model, String columnName, JdbComboBox combo) {
		combo.setDataSet(dataSet);
		combo.setColumnName(columnName);
		return addRow(row, model, combo);
	}

	private int addField(int row, String model, String columnName, JdbTextField field) {
		field.setDataSet(dataSet);
		field.setColumnName(columnName);
		field.setColumns(15);
		return addRow(row, model, field);
	}

	private int addRow(int row, String model, Component control) {
		// Labels sit in grid column 1 with no weight, and controls in column 2 take the extra
		// width, one pair per row.
		formPanel.add(new JLabel(DataModel.getDefault().getLabel(model)), new GridBagConstraints(1, row, 1, 1,
			0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
		formPanel.add(control, new GridBagConstraints(2, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 5), 0, 0));
		return row + 1;
	}

	/** Puts the caller's values into the data set; the listeners stay quiet while it loads. */
	private void load() {
		// Events are off while loading, so the change listeners do not look up the loaded trouble
		// type or product. The names and ids therefore come from the map as given.
		dataSet.enableDataSetEvents(false);
		try {
			// The dialog works on this single inserted row. The finally block turns events back on
			// even if a cast below fails.
			dataSet.insertRow(false);
			for (String key : STRING_KEYS) {
				if (params.get(key) != null) {
					dataSet.setString(key, (String) params.get(key));
				}
			}
			for (String key : NUMBER_KEYS) {
				if (params.get(key) != null) {
					dataSet.setBigDecimal(key, (BigDecimal) params.get(key));
				}
			}
			dataSet.post();
		} finally {
			dataSet.enableDataSetEvents(true);
		}
	}

	/**
	 * Shows the dialog modally with the values of params and returns true only when the user
	 * confirmed; the edited values are then written back into params.
	 */
	public static boolean execute(Component parent, HashMap<String, Object> params) {
		RepairOrderJudgeDialog dialog;
		Component owner = parent;
		// Walks up the parent chain to the nearest Dialog or Frame to own the modal dialog. With
		// neither, the dialog has no owner.
		while (owner != null && !(owner instanceof Dialog) && !(owner instanceof Frame)) {
			owner = owner.getParent();
		}
		if (owner instanceof Dialog) {
			dialog = new RepairOrderJudgeDialog((Dialog) owner);
		} else if (owner instanceof Frame) {
			dialog = new RepairOrderJudgeDialog((Frame) owner);
		} else {
			dialog = new RepairOrderJudgeDialog();
		}
		// The map must be set before load reads it, and load must run before the dialog is shown.
		dialog.params = params;
		dialog.load();
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		// Being modal, this call returns only after a button disposes the dialog, so confirmed is
		// final when read below.
		dialog.setVisible(true);
		return dialog.confirmed;
	}

	private class TroubleTypeCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet result = new TroubleTypeFrame().select(RepairOrderJudgeDialog.this, true, false);
			// A cancelled selection returns null, giving no new value.
			if (result == null) {
				return null;
			}
			// The picked record is remembered so the change listener can use it without a remote
			// lookup when the code matches.
			pickedTroubleType = result.getRecord(0);
			Variant variant = new Variant(Variant.STRING);
			variant.setString(pickedTroubleType.getField("TRBL_TYPE").getString());
			return variant;
		}
	}

	private class TroubleTypeChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
			// Clearing the type also clears its name.
			if (value.getString().length() == 0) {
				dataSet.setAssignedNull("TRBL_NAME");
				return;
			}
			// A typed code, or one that differs from the picked record, is fetched from the
			// server. A failed fetch throws its message.
			if (pickedTroubleType == null
					|| !pickedTroubleType.getField("TRBL_TYPE").getString().equals(value.getString())) {
				VariantHolder<Object> values = new VariantHolder<Object>(new TransientRecordSet());
				VariantHolder<String> message = new VariantHolder<String>();
				TroubleType troubleType = new RMIProxy(Consumer.getDefaultConsumer().getSession())
					.newStub(TroubleType.class);
				if (!troubleType.get(value.getString(), values, message)) {
					throw new Exception(message.value);
				}
				pickedTroubleType = ((RecordSet) values.value).getRecord(0);
			}
			dataSet.setString("TRBL_NAME", pickedTroubleType.getField("TRBL_NAME").getString());
			// Cleared so a later typed code cannot reuse this record.
			pickedTroubleType = null;
		}
	}

	private class ProductCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet result = ProductSelectDialog.select(RepairOrderJudgeDialog.this, null, false, false);
			if (result == null) {
				return null;
			}
			pickedProduct = result.getRecord(0);
			Variant variant = new Variant(Variant.STRING);
			variant.setString(pickedProduct.getField("PROD_CODE").getString());
			return variant;
		}
	}

	private class ProductChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
			if (value.getString().length() == 0) {
				dataSet.setAssignedNull("RPL_PROD_ID");
				dataSet.setAssignedNull("RPL_PROD_NAME");
				return;
			}
			if (pickedProduct == null || !pickedProduct.getField("PROD_CODE").getString().equals(value.getString())) {
				VariantHolder<Object> holder = new VariantHolder<Object>(new TransientRecordSet());
				VariantHolder<String> message = new VariantHolder<String>();
				// A code with no product throws the lookup's message instead of filling the id and
				// name.
				if (!ProductHelper.getByNumber(value.getString(), true, RepairOrderJudgeDialog.this, holder, message)) {
					throw new Exception(message.value);
				}
				pickedProduct = ((RecordSet) holder.value).getRecord(0);
				// The column takes the code the lookup returned rather than the text as typed.
				value.setString(pickedProduct.getField("PROD_CODE").getString());
			}
			// The hidden product id is set here. ConfirmAction requires it when the judge result
			// is "L".
			dataSet.setBigDecimal("RPL_PROD_ID", pickedProduct.getField("PROD_ID").getNumber());
			dataSet.setString("RPL_PROD_NAME", pickedProduct.getField("PROD_NAME").getString());
			pickedProduct = null;
		}
	}

	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Cancelling never touches the caller's map.
			confirmed = false;
			dispose();
		}
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Confirm waits for the code lists, so the dialog cannot close before they are filled.
			if (!wireWorker.isIdle()) {
				return;
			}
			// Posting ends any pending edit, so its listener runs and the values below reflect it.
			dataSet.post();
			// The server derives the next progress from the judge result, and a replacement ("L")
			// needs the replacement product.
			String missing = dataSet.isNull("JDG_RSLT") ? "RPO.JDG_RSLT"
				: "L".equals(dataSet.getString("JDG_RSLT")) && dataSet.isNull("RPL_PROD_ID") ? "RPO.RPL_PROD_ID" : null;
			if (missing != null) {
				JOptionPane.showMessageDialog(RepairOrderJudgeDialog.this,
					MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
					DataModel.getDefault().getCaption(missing)), getTitle(), JOptionPane.ERROR_MESSAGE);
				(missing.equals("RPO.JDG_RSLT") ? judgeResultCombo : rplProdCodeField).requestFocusInWindow();
				return;
			}
			for (String key : STRING_KEYS) {
				// Every key is written, with null for an empty column, so a value the caller sent
				// and the user cleared comes back as null.
				params.put(key, dataSet.isNull(key) ? null : dataSet.getString(key));
			}
			for (String key : NUMBER_KEYS) {
				params.put(key, dataSet.isNull(key) ? null : dataSet.getBigDecimal(key));
			}
			confirmed = true;
			dispose();
		}
	}
}
