/*
 * Shows a read-only list of interface documents awaiting transmission, filtered by a source-system
 * combo and a checkbox for rows already marked as passed. prepareData returns the DOC_TYPE code
 * set and sets the entity class and key columns. prepared reads that array, keeps ten document
 * types and fills the system combo. listEntity queries the remote IntfUntran stub with those
 * filters. The send and mark-pass toolbar actions both go through operate, which calls the remote
 * sent method for the current row on the shared worker and drops the row locally on success.
 */
package com.jalratro.crosslink.threecolor.ci.common.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.threecolor.ci.common.intf.IntfUntran;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class IntfUntranFrame extends SingleDataSetFrame {

	/**
	 * Loaded in prepared with the document-type codes that survive the fixed filter.
	 */
	private StorageDataSet docTypeDataSet;
	private JLabel dataIdFilterLabel;
	private JComboBox dataIdFilterCombo;
	private JButton sendButton;
	private JButton isPassButton;
	private JCheckBox isPassCheck;

	/**
	 * Exceptions from initialize are printed and swallowed, so pack still runs even if setup
	 * stopped partway.
	 */
	public IntfUntranFrame() {
		try {
			initialize();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();
	}

	/**
	 * Defines the columns of the inherited dataSet, hides the editing buttons, and adds the system
	 * filter and the extra toolbar controls.
	 */
	private void initialize() throws Exception {
		docTypeDataSet = new StorageDataSet();

		Column dataSetDocType = new Column();
		dataSetDocType.setColumnName("DOC_TYPE");
		dataSetDocType.setDataType(Variant.STRING);
		dataSetDocType.setPrecision(3);
		dataSetDocType.setWidth(10);
		dataSetDocType.setCaption("单据类型");

		Column dataSetDocTypeName = new Column();
		dataSetDocTypeName.setColumnName("DOC_TYPE_NAME");
		dataSetDocTypeName.setDataType(Variant.STRING);
		dataSetDocTypeName.setPrecision(20);
		dataSetDocTypeName.setWidth(10);
		dataSetDocTypeName.setCaption("单据名称");

		Column dataSetDocUnitCode = new Column();
		dataSetDocUnitCode.setColumnName("DOC_UNIT_CODE");
		dataSetDocUnitCode.setDataType(Variant.STRING);
		dataSetDocUnitCode.setPrecision(15);
		dataSetDocUnitCode.setWidth(10);
		dataSetDocUnitCode.setCaption("组织代码");

		Column dataSetDocUnitId = new Column();
		// Has no explicit data type; its type comes from the SYS_UNIT.UNIT_ID model, and operate
		// reads it with getBigDecimal.
		dataSetDocUnitId.setModel("SYS_UNIT.UNIT_ID");
		dataSetDocUnitId.setColumnName("DOC_UNIT_ID");
		dataSetDocUnitId.setWidth(10);
		dataSetDocUnitId.setCaption("单据组织ID");

		Column dataSetDocNum = new Column();
		dataSetDocNum.setColumnName("DOC_NUM");
		dataSetDocNum.setDataType(Variant.STRING);
		dataSetDocNum.setPrecision(15);
		dataSetDocNum.setWidth(10);
		dataSetDocNum.setCaption("单据编号");

		Column dataSetDocAction = new Column();
		dataSetDocAction.setColumnName("DOC_ACTION");
		dataSetDocAction.setDataType(Variant.STRING);
		dataSetDocAction.setPrecision(3);
		dataSetDocAction.setWidth(10);
		dataSetDocAction.setCaption("发送动作");

		Column dataSetSuspended = new Column();
		dataSetSuspended.setColumnName("SUSPENDED");
		dataSetSuspended.setDataType(Variant.STRING);
		dataSetSuspended.setPrecision(1);
		dataSetSuspended.setWidth(10);
		dataSetSuspended.setCaption("是否挂起");

		Column dataSetRegTime = new Column();
		dataSetRegTime.setColumnName("REG_TIME");
		dataSetRegTime.setDataType(Variant.TIMESTAMP);
		dataSetRegTime.setPrecision(20);
		dataSetRegTime.setWidth(20);
		dataSetRegTime.setCaption("登记日期");

		Column dataSetIsPass = new Column();
		dataSetIsPass.setColumnName("IS_PASS");
		dataSetIsPass.setDataType(Variant.STRING);
		dataSetIsPass.setPrecision(15);
		dataSetIsPass.setWidth(10);
		dataSetIsPass.setCaption("是否通过");

		Column dataSetRemarks = new Column();
		dataSetRemarks.setColumnName("REMARKS");
		dataSetRemarks.setDataType(Variant.STRING);
		dataSetRemarks.setPrecision(250);
		dataSetRemarks.setWidth(100);
		dataSetRemarks.setCaption("备注");

		// Four of these names (DOC_TYPE, DOC_UNIT_ID, DOC_NUM, DOC_ACTION) are reused as
		// keyColumns in prepareData.
		dataSet.setColumns(new Column[] { dataSetDocType, dataSetDocTypeName,
				dataSetDocUnitCode, dataSetDocUnitId, dataSetDocNum,
				dataSetDocAction, dataSetSuspended, dataSetRegTime,
				dataSetIsPass, dataSetRemarks });

		this.setTitle("接口发送列表");

		// Size scales with row height; a row height of 16 gives a 720 by 320 pane.
		listPane.setPreferredSize(new Dimension(listTable.getRowHeight() * 45,
				listTable.getRowHeight() * 20));

		listTable.setEditable(false);
		newButton.setVisible(false);
		saveButton.setVisible(false);
		cancelButton.setVisible(false);
		deleteButton.setVisible(false);
		// Hides whichever toolbar component sits directly after refreshButton.
		mainToolBar.getComponent(
				mainToolBar.getComponentIndex(refreshButton) + 1).setVisible(
				false);

		GridBagLayout filterSimplePanelLayout = new GridBagLayout();
		// Sixteen columns alternating 5-pixel gaps with label and field slots; only gridx 1
		// (label) and gridx 2 (combo) are used.
		filterSimplePanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5,
				0, 0, 5, 0, 0, 5, 0, 0, 5 };
		filterSimplePanelLayout.rowHeights = new int[] { 0, 5 };
		filterSimplePanel.setLayout(filterSimplePanelLayout);
		dataIdFilterLabel = new JLabel();
		dataIdFilterLabel.setText("系统：");
		filterSimplePanel.add(dataIdFilterLabel, new GridBagConstraints(1, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		dataIdFilterCombo = new JComboBox();
		// A prototype of ten 'A' characters fixes the combo's width regardless of the system names
		// loaded later.
		dataIdFilterCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 10));
		dataIdFilterCombo
				.addItemListener(new DataIdFilterComboItemListener());
		filterSimplePanel.add(dataIdFilterCombo, new GridBagConstraints(2, 0,
				1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		sendButton = new JButton();
		sendButton.setAction(sendAction);
		// Clearing the text after setAction leaves the button icon-only; the action's
		// SHORT_DESCRIPTION still supplies the tooltip.
		sendButton.setText("");
		mainToolBar.addSeparator();
		mainToolBar.add(sendButton);

		isPassButton = new JButton();
		isPassButton.setAction(isPassAction);
		isPassButton.setText("");
		mainToolBar.add(isPassButton);

		isPassCheck = new JCheckBox();
		isPassCheck.setText("已标记为通过的单据");
		mainToolBar.add(isPassCheck);

	}

	/**
	 * isPass false sends the current row; isPass true marks it as passed. Both act on dataSet's
	 * current row and the combo's selected system code.
	 */
	private void operate(final boolean isPass) {

		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				IntfUntran intfUntran = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(IntfUntran.class);
				VariantHolder<String> errMsg = new VariantHolder<String>();
				byte[] lock = new byte[0];
				// Sending applies only to suspended rows; for any other row the job does nothing
				// and still returns true.
				if (BoolStr.getBoolean(dataSet.getString("SUSPENDED"))
						&& !isPass) {
					synchronized (lock) {
						// Arguments are the trimmed system code, document type, unit id, number
						// and action. A false result is rethrown with the server's message, so the
						// row stays in the list.
						if (!intfUntran.sent(new Object[] {
								((CodeValue) dataIdFilterCombo.getSelectedItem()).code
										.toString().trim(),
								dataSet.getString("DOC_TYPE"),
								dataSet.getBigDecimal("DOC_UNIT_ID"),
								dataSet.getString("DOC_NUM"),
								dataSet.getString("DOC_ACTION"), }, errMsg)) {
							throw new RemoteException(errMsg.value);
						}

						// Removing and posting the row locally drops it from the list without
						// another query.
						dataSet.deleteRow();
						dataSet.post();

					}
				} else if (BoolStr.getBoolean(dataSet.getString("SUSPENDED"))
						&& !BoolStr.getBoolean(dataSet.getString("IS_PASS"))
						&& isPass) {
					boolean isFlag = false;
					// Marking needs an explicit yes.
					switch (JOptionPane
							.showConfirmDialog(
									IntfUntranFrame.this,
									"是否标记单据为【通过】状态，通过状态的单据表示可以不传输。",
									IntfUntranFrame.this.getTitle(),
									JOptionPane.YES_NO_OPTION,
									JOptionPane.QUESTION_MESSAGE)) {
					case JOptionPane.YES_OPTION:
						isFlag = true;
						break;
					case JOptionPane.NO_OPTION:
						isFlag = false;
						break;
					// Closing the dialog without choosing is treated as a no, so dismissing it
					// leaves the row unmarked.
					default:
						isFlag = false;
						break;
					}

					// Same arguments as sending plus a sixth element "IS_PASS". Short-circuit
					// evaluation means the remote call is made only after a yes.
					if (isFlag
							&& !intfUntran.sent(new Object[] {
									((CodeValue) dataIdFilterCombo
											.getSelectedItem()).code.toString()
											.trim(),
									dataSet.getString("DOC_TYPE"),
									dataSet.getBigDecimal("DOC_UNIT_ID"),
									dataSet.getString("DOC_NUM"),
									dataSet.getString("DOC_ACTION"), "IS_PASS" },
									errMsg)) {
						throw new RemoteException(errMsg.value);
					}

					if (isFlag) {
						dataSet.deleteRow();
						dataSet.post();
					}
				}
				// Failures leave through the thrown exceptions, so a returned value always means
				// the job completed.
				return true;
			}
		});
		// The hook clears itself and the corrector and resumer from the shared worker so they are
		// not carried into the next job, then sets the inherited loading flag.
		worker.setHook(new WireWorker.Hook() {
			public void hook(Object feedback) {
				worker.setHook(null);
				worker.setCorrector(null);
				worker.setResumer(null);
				loading = true;
			}
		});
		worker.start();
	}

	/**
	 * Caption and tooltip come from the "SENT" entry of the default DataModel; the icon is loaded
	 * only outside design time.
	 */
	private class SendAction extends AbstractAction {
		SendAction() {
			super(DataModel.getDefault().getCaption("SENT"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/pass.png")));
			}
			putValue(SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("SENT"));
		}

		public void actionPerformed(ActionEvent e) {
			operate(false);
		}
	}

	/**
	 * Instance field initializers run before the constructor body, so this action exists when
	 * initialize calls setAction.
	 */
	private SendAction sendAction = new SendAction();

	private class ISPassAction extends AbstractAction {
		ISPassAction() {
			super("标记通过");
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/log.png")));
			}
			putValue(SHORT_DESCRIPTION, "标记通过");
		}

		public void actionPerformed(ActionEvent e) {
			operate(true);
		}
	}

	private ISPassAction isPassAction = new ISPassAction();

	/**
	 * An empty system code (the first combo entry) adds no dataId option. IS_PASS is always sent,
	 * taken from the checkbox through BoolStr.
	 */
	protected Object listEntity(Object filter) throws Exception {
		if (!isEntityListable()) {
			throw new Exception("Method listEntity should be overridden.");
		}

		String dataId = ((CodeValue) dataIdFilterCombo.getSelectedItem()).code
				.toString().trim();

		HashMap<String, Object> options = new HashMap<String, Object>();

		if (dataId != null && dataId.length() > 0) {
			options.put("dataId", dataId);
		}

		options.put("IS_PASS", BoolStr.getString(isPassCheck.isSelected()));

		VariantHolder<Object> data = new VariantHolder<Object>();
		// Pre-filled with an empty TransientRecordSet for listDoc to fill. A false result raises
		// the server's message as an exception.
		data.value = new TransientRecordSet();
		VariantHolder<String> errMsg = new VariantHolder<String>();
		// entityClass is the IntfUntran class assigned in prepareData.
		IntfUntran intfUntran = (IntfUntran) new RMIProxy(Consumer
				.getDefaultConsumer().getSession()).newStub(entityClass);
		if (!intfUntran.listDoc(options, filter, data, errMsg)) {
			throw new Exception(errMsg.value);
		}
		return data.value;
	}

	@Override
	protected void prepared(Object value) throws Exception {
		// Expects the array shape prepareData returns, with the DOC_TYPE code set at index 0.
		Object[] lookupSets = (Object[]) value;

		// Keep only the document types handled by the interface
		RecordSet srcDocType = (RecordSet) ((RecordSet) lookupSets[0]).clone();
		// Walking backwards keeps delete(i) from shifting records not yet visited. Deleting index
		// 2 of 5 moves indexes 3 and 4 down, and both have already been checked.
		for (int i = srcDocType.recordCount() - 1; i >= 0; i--) {
			String docType = srcDocType.getRecord(i).getField("CODE")
					.toString();
			if (!docType.equals("SLC") && !docType.equals("PRC")
					&& !docType.equals("SRC") && !docType.equals("GRN")
					&& !docType.equals("GDN") && !docType.equals("PUC")
					&& !docType.equals("STT") && !docType.equals("SAN")
					&& !docType.equals("RLB") && !docType.equals("SPN")) {
				srcDocType.delete(i);
			}
		}
		DataSetHelper.loadFromRecordSet(docTypeDataSet, srcDocType);
		
		Vector<CodeValue> dataIdCt = new Vector<CodeValue>();
		// Its empty code means listEntity sends no dataId, and sent receives an empty string as
		// its first argument.
		dataIdCt.add(new CodeValue("", "[Crosslink]新系统"));
		dataIdCt.add(new CodeValue("2", "[Interlink]示例甲"));
		dataIdCt.add(new CodeValue("3", "[Interlink]示例乙"));
		dataIdCt.add(new CodeValue("1", "[Interlink]示例丙"));

		dataIdFilterCombo.setModel(new DefaultComboBoxModel(dataIdCt));
	}

	@Override
	protected Object prepareData() throws Exception {
		// These four columns identify a row, matching the arguments operate passes to sent.
		entityClass = IntfUntran.class;
		keyColumns = new String[] { "DOC_TYPE", "DOC_UNIT_ID", "DOC_NUM",
				"DOC_ACTION" };
		refreshWhenOpened = true;

		RecordSet[] lookupSets = new RecordSet[1];
		lookupSets[0] = SysCodeHelper.getRecordSet("DOC_TYPE");

		return lookupSets;
	}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder<String> errMsg = new VariantHolder<String>();
		// Only canView is set here. The error message is collected but not shown.
		canView = SysUserPaHelper.validate(null, "INTERFACE_CONTROL_VIEW",
				Global.UNKNOWN_ID, errMsg);
	}

	@Override
	protected void showStatus() {
		super.showStatus();

		// When rows exist but the table has no selection, the table row at dataSet's current index
		// is selected, so operate works on a visible row.
		if (dataSet.getRowCount() > 0 && listTable.getSelectedRow() == -1) {
			listTable.getSelectionModel().setSelectionInterval(
					dataSet.getRow(), dataSet.getRow());
		}

		// Both actions are enabled only while saveButton is disabled and at least one row is
		// loaded. saveButton is hidden, but its enabled state is still read here.
		sendAction.setEnabled(saveButton.isEnabled() == false
				&& dataSet.getRowCount() > 0);
		isPassAction.setEnabled(saveButton.isEnabled() == false
				&& dataSet.getRowCount() > 0);
	}

	private class DataIdFilterComboItemListener implements ItemListener {

		/**
		 * Clicking refresh reruns listEntity with the newly chosen system. JComboBox fires this
		 * for both the deselected and the selected item.
		 */
		public void itemStateChanged(ItemEvent e) {
			refreshButton.doClick();
		}
	}

}
